/*
 * Starts the opening, opens the command menu with the pound key and walks through its items in
 * order. For each panel it clears any popups, checks the phase and both soft keys against the
 * table, then backs out and expects the command menu again with the cursor on the same item,
 * moving down before the next one. After the last panel the cursor rests on Close, and fire there
 * returns to the running park in phase 3.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PanelsTest {
    @Test
    public void eachCommandOpensItsPanelAndBackReturnsToTheCommandMenu() throws Exception {
        Device.mainMenu();
        Device.keys(Device.FIRE, Device.FIRE, Device.FIRE); // Opening
        Device.closePopups();
        Device.key(Canvas.KEY_POUND);
        assertEquals(Arrays.asList("Build", "Hire staff", "Park status", "Objectives", "News", "Close"), Device.menu());

        // phase, left and right soft key: Build/Back, (staff locked)/Done, Back, Back, Back
        int[][] panels = {{6, 89, 85}, {10, Engine.emptySoftkey, 92}, {13, Engine.emptySoftkey, 85},
                {12, Engine.emptySoftkey, 85}, {15, Engine.emptySoftkey, 85}};
        for (int item = 0; item < panels.length; item++) {
            Device.key(Device.FIRE);
            // A panel can open with popups in front of it, and these must be cleared before the
            // phase and soft keys are read.
            while (GameMenu.popupId != -1) {
                Device.key(Device.FIRE);
            }
            assertEquals(panels[item][0], battle("phase"));
            assertEquals(panels[item][1], Engine.leftSoftkey);
            assertEquals(panels[item][2], Engine.rightSoftkey);
            if (item == 2) {
                // Park status has a second page: RIGHT turns it to Finances, phase 14.
                Device.key(Device.RIGHT); // Park status -> Finances
                assertEquals(14, battle("phase"));
            }
            if (item == 3) {
                assertEquals("Build swings.", ResourceLoader.getString(((int[]) battle("objectiveTexts"))[0]));
            }
            Device.key(Device.RIGHT_SOFT);
            assertEquals(2, Device.get(GameMenu.class, "menuState"));
            // Backing out keeps selectedIndex on the item just used, so DOWN then moves on to the
            // next command.
            assertEquals(item, Engine.selectedIndex);
            Device.key(Device.DOWN);
        }
        Device.key(Device.FIRE);
        assertEquals(3, Device.get(GameMenu.class, "menuState"));
        assertEquals(3, battle("phase"));
    }

    private static Object battle(String field) throws Exception {
        return Device.get(BattleScreen.class, field);
    }
}
