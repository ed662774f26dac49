/*
 * Opens the pause menu during mission one and checks each entry. Resume returns to the park, Help
 * and Options open their submenus and back out onto Options, and Main menu asks for confirmation
 * first: declining stays in the pause menu and confirming reaches the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void resumesOpensOptionsAndHelpAndQuitsAfterConfirming() throws Exception {
        playMission();
        // The right soft key opens the pause menu with the cursor on Resume, so the next fire
        // resumes the park.
        Device.key(Device.RIGHT_SOFT);
        assertEquals(Arrays.asList("Resume", "Save game", "Help", "Options", "Main menu"), Device.menu());
        Device.key(Device.FIRE);
        assertEquals(3, Device.get(GameMenu.class, "menuState"));

        // Reopens the pause menu and moves two entries down to Help.
        Device.keys(Device.RIGHT_SOFT, Device.DOWN, Device.DOWN, Device.FIRE);
        assertEquals(Arrays.asList("Goal", "Building", "Paths", "Visitors", "Staff", "Money", "Keys", "Back"),
                Device.menu());
        Device.keys(Device.RIGHT_SOFT, Device.DOWN, Device.FIRE);
        assertEquals(Arrays.asList("Sound", "Speed"), Device.menu());
        Device.key(Device.RIGHT_SOFT);
        assertEquals("Options", Device.menu().get(Engine.selectedIndex));

        // DOWN from Options lands on Main menu; the right soft key then declines, which clears
        // messageId and stays in menuState 2.
        Device.keys(Device.DOWN, Device.FIRE);
        assertEquals("Quit to the main menu? Unsaved progress is lost.", ResourceLoader.getString(Engine.messageId));
        Device.key(Device.RIGHT_SOFT);
        assertEquals(0, Engine.messageId);
        assertEquals(2, Device.get(GameMenu.class, "menuState"));
        // Fire picks Main menu again and a second fire confirms, leading to menuState 1.
        Device.keys(Device.FIRE, Device.FIRE);
        assertEquals(1, Device.get(GameMenu.class, "menuState"));
        assertEquals(Arrays.asList("Play", "Options", "Help", "About", "Exit"), Device.menu());
    }

    private static void playMission() throws Exception {
        Device.mainMenu();
        Device.keys(Device.FIRE, Device.FIRE, Device.FIRE);
        Device.closePopups();
        assertEquals(3, Device.get(GameMenu.class, "menuState"));
    }
}
