import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheJadAddressAndIsAbsentWithoutIt() throws Exception {
        // Checks that a gmg_url application property adds a More games entry to the main menu,
        // that choosing it requests that address and asks whether to exit, and that the entry is
        // gone once the address is cleared.
        Device.mainMenu("gmg_url: http://localhost/");
        assertEquals(Arrays.asList("Play", "Options", "Help", "About", "More games", "Exit"), Device.menu());
        // From Play, two presses of UP wrap past Exit to More games.
        Device.keys(Device.UP, Device.UP, Device.FIRE);
        assertEquals("http://localhost/", Device.requestedUrl);
        assertEquals("Exit the game?", ResourceLoader.getString(Engine.messageId));
        Device.key(Device.RIGHT_SOFT);

        Engine.moreGamesUrl = null;
        Device.keys(Device.DOWN, Device.DOWN, Device.FIRE, Device.RIGHT_SOFT);
        assertFalse(Device.menu().contains("More games"));
    }
}
