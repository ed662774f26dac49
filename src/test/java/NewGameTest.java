/*
 * Opens the level list with four levels unlocked and starts the level under the cursor, then
 * checks its level index, map, width, money, running phase and first popup.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void playMenuListsUnlockedLevelsAndTheChosenMissionStarts() throws Exception {
        Device.mainMenu();
        Device.keys(Device.FIRE);
        assertEquals(Arrays.asList("Campaign", "Free play", "Back"), Device.menu());
        // Set after Play opens but before Campaign, so the level list reflects the count at the
        // moment it opens.
        GameMenu.unlockedLevels = 4;
        Device.key(Device.FIRE);
        assertEquals(Arrays.asList("Opening", "Park 1", "Park 2", "Park 3", "Park 4", "Back"), Device.menu());
        // The cursor starts on the highest unlocked level, index 4 here, so the next fire starts
        // Park 4.
        assertEquals(4, Engine.selectedIndex);
        Device.key(Device.FIRE);
        Device.frames(30);
        assertEquals(4, Device.get(BattleScreen.class, "levelIndex"));
        // Level 4 loads map id 3, so the level index and the map id are not the same number.
        assertEquals(3, Device.get(BattleScreen.class, "currentMapId"));
        assertEquals(24, BattleScreen.mapWidth);
        assertEquals(15000, GameMenu.money);
        assertEquals(3, Device.get(BattleScreen.class, "phase"));
        assertEquals("A bigger park this time.", ResourceLoader.getString(GameMenu.popupId));
    }
}
