/*
 * Checks that free play is refused with a message until GameMenu.freePlayUnlocked is set. It then
 * checks that choosing the second map opens a park: after 30 frames, map 11 is loaded, it is 24
 * wide, money is 15000 and the phase is 3.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FreePlayTest {
    @Test
    public void freePlayIsLockedUntilMissionEightIsDoneThenAParkStarts() throws Exception {
        Device.mainMenu();
        Device.keys(Device.FIRE, Device.DOWN, Device.FIRE);
        assertEquals("Finish the campaign to unlock free play.", ResourceLoader.getString(Engine.messageId));
        Device.key(Device.FIRE);
        assertEquals(0, Engine.messageId);
        assertEquals(Arrays.asList("Campaign", "Free play", "Back"), Device.menu());
        // With the flag set directly, the same FIRE now opens the list of maps.
        GameMenu.freePlayUnlocked = 1;
        Device.key(Device.FIRE);
        assertEquals(Arrays.asList("Green Valley", "Lakeside", "Hilltop", "Back"), Device.menu());
        Device.keys(Device.DOWN, Device.FIRE);
        Device.frames(30);
        assertEquals(11, Device.get(BattleScreen.class, "currentMapId"));
        assertEquals(24, BattleScreen.mapWidth);
        assertEquals(15000, GameMenu.money);
        assertEquals(3, Device.get(BattleScreen.class, "phase"));
    }
}
