/*
 * Changes sound and speed in the options menu and checks their side effects on the sound played
 * and on the frame rate. It then proves the speed was saved by zeroing it and building a new
 * GameMenu, which reads it back from the options record.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndSpeedChangeAndSpeedIsSavedAndReadBackAtTheNextStart() throws Exception {
        Device.mainMenu();
        Device.keys(Device.DOWN, Device.FIRE);
        assertEquals(Arrays.asList("Sound", "Speed"), Device.menu());
        assertEquals(0, Engine.soundLevel);
        Device.key(Device.FIRE);
        assertEquals(1, Engine.soundLevel);
        // Turning sound on plays sound 93 at once; turning it off leaves currentSound at -1.
        assertEquals(93, Device.get(GameMenu.class, "currentSound"));
        Device.key(Device.LEFT);
        assertEquals(0, Engine.soundLevel);
        assertEquals(-1, Device.get(GameMenu.class, "currentSound"));

        Device.keys(Device.DOWN, Device.FIRE, Device.RIGHT);
        assertEquals(2, Engine.speedLevel);
        assertEquals(16, MainCanvas.frameRate);
        Device.key(Device.RIGHT_SOFT);
        assertEquals("Options", Device.menu().get(Engine.selectedIndex));
        // Leaving the options menu writes the speed to index 5 of the options record.
        assertEquals(2, ResourceLoader.readRecordStore("options.cfg")[5]);

        // Zeroed first, so the check below passes only if the constructor reloads the saved value.
        Engine.speedLevel = 0;
        new GameMenu();
        assertEquals(2, Engine.speedLevel);
    }
}
