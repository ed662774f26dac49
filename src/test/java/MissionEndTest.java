/*
 * Plays the opening from the main menu and checks how it ends: its popup, the next level being
 * unlocked and saved, mission one starting with its map width and money, and the Park 1 entry that
 * the level list then shows.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MissionEndTest {
    @Test
    public void openingDoneUnlocksAndSavesTheNextLevelAndStartsMissionOne() throws Exception {
        Device.mainMenu();
        Device.keys(Device.FIRE, Device.FIRE, Device.FIRE);
        Device.frames(5);
        assertEquals("You are now the owner of an amusement park!", ResourceLoader.getString(GameMenu.popupId));
        closePopups();
        assertEquals(1, GameMenu.unlockedLevels);
        // Index 3 of the options record holds the unlocked level count, so the unlock is stored as
        // well as held in GameMenu.
        assertEquals(1, ResourceLoader.readRecordStore("options.cfg")[3]);
        Device.frames(30);
        assertEquals(1, Device.get(BattleScreen.class, "levelIndex"));
        assertEquals(20, BattleScreen.mapWidth);
        assertEquals(5000, GameMenu.money);
        assertEquals("This is your park. Visitors come in at the gate.", ResourceLoader.getString(GameMenu.popupId));
        closePopups();
        // Goes through the pause menu to the main menu, confirms the quit, then opens Play and
        // Campaign again.
        Device.keys(Device.RIGHT_SOFT, Device.UP, Device.FIRE, Device.FIRE, Device.FIRE, Device.FIRE);
        assertEquals(Arrays.asList("Opening", "Park 1", "Back"), Device.menu());
    }

    private static void closePopups() {
        // At most 40 fire presses, so a popup that never closes fails the next assert instead of
        // looping forever.
        for (int i = 0; i < 40 && GameMenu.popupId != -1; i++) {
            Device.key(Device.FIRE);
        }
    }
}
