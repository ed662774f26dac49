/*
 * Plays mission one up to building swings and saves from the pause menu. It then lets the park run
 * on and quits, continues from Play, and checks that money, the building count and the clock match
 * the moment of the save.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SaveContinueTest {
    @Test
    public void continueRestoresTheSavedPark() throws Exception {
        Device.mainMenu();
        Device.keys(Device.FIRE);
        assertEquals(Arrays.asList("Campaign", "Free play", "Back"), Device.menu());
        Device.keys(Device.FIRE, Device.FIRE);
        closePopups();
        // Pound opens the command menu and fire picks Build.
        Device.keys('#', Device.FIRE);
        closePopups();
        // swings (third build page), placed beside the path
        Device.keys(Device.RIGHT, Device.RIGHT, Device.FIRE, Device.RIGHT, Device.RIGHT, Device.DOWN, Device.FIRE);
        // Mission one's 5000, less 1000 for the swings.
        assertEquals(4000, GameMenu.money);
        assertEquals(2, units());

        Device.keys(Device.RIGHT_SOFT, Device.DOWN, Device.FIRE, Device.FIRE);
        assertEquals("Game saved.", ResourceLoader.getString(Engine.messageId));
        int savedTime = GameMenu.minuteOfDay;
        Device.key(Device.FIRE);
        Device.frames(50); // the park goes on after the save, then quit to the main menu
        // Right soft key, UP to Main menu, fire, and fire again to confirm the quit.
        Device.keys(Device.RIGHT_SOFT, Device.UP, Device.FIRE, Device.FIRE);

        Device.key(Device.FIRE);
        // Now that a save exists, Continue heads the Play list.
        assertEquals(Arrays.asList("Continue", "Campaign", "Free play", "Back"), Device.menu());
        Device.key(Device.FIRE);
        assertEquals(3, Device.get(GameMenu.class, "menuState"));
        assertEquals(4000, GameMenu.money);
        assertEquals(2, units());
        // With a delta the ints are compared as doubles, so the clocks may differ by up to two
        // minutes.
        assertEquals(savedTime, GameMenu.minuteOfDay, 2);
    }

    /**
     * Runs at most 100 steps of ten frames each, pressing fire whenever a popup is up, until no
     * popup remains and the phase is 3 or 6.
     */
    private static void closePopups() throws Exception {
        for (int i = 0; i < 100 && (GameMenu.popupId != -1 || !Device.get(BattleScreen.class, "phase").equals(3)
                && !Device.get(BattleScreen.class, "phase").equals(6)); i++) {
            Device.frames(10);
            if (GameMenu.popupId != -1) {
                Device.key(Device.FIRE);
            }
        }
    }

    /**
     * Counts the used building slots, meaning those whose type is not -1.
     */
    private static int units() throws Exception {
        int count = 0;
        for (byte type : (byte[]) Device.get(BattleScreen.class, "buildingType")) {
            count += type != -1 ? 1 : 0;
        }
        return count;
    }
}
