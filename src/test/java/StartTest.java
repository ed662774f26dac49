/*
 * Starts the game and follows its opening screens: the splash as menuType 0, the sound question
 * after 50 frames, where the left soft key turns sound on and leads to menuType 3, and fire from
 * there to the main menu with a left soft key set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundQuestionThenPressAnyKeyThenMainMenu() throws Exception {
        Device.start();
        assertEquals(0, Device.get(GameMenu.class, "menuType"));
        Device.frames(50);
        assertEquals(2, Device.get(GameMenu.class, "menuType"));
        assertEquals("Turn sound on?", Engine.textLines[0]);
        Device.key(Device.LEFT_SOFT);
        assertEquals(1, Engine.soundLevel);
        assertEquals(3, Device.get(GameMenu.class, "menuType"));
        Device.key(Device.FIRE);
        assertEquals(Arrays.asList("Play", "Options", "Help", "About", "Exit"), Device.menu());
        assertTrue(Engine.leftSoftkey != Engine.emptySoftkey);
    }
}
