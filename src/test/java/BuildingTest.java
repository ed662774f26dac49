/*
 * Plays mission 1 through the device harness. It opens the park's action menu, chooses Build and
 * the swings, and places them. It then checks the money taken and the cells the building occupies.
 * Finally it checks that a refused cell and too little money both leave the money and the cells
 * unchanged. Private BattleScreen state is read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BuildingTest {
    private static final int RIGHT_SOFT = Device.RIGHT_SOFT, FIRE = Device.FIRE, LEFT = Device.LEFT,
            RIGHT = Device.RIGHT, UP = Device.UP, DOWN = Device.DOWN;

    @Test
    public void placeABuildingOnFreeGroundRefuseBlockedGroundAndTooLittleMoney() throws Exception {
        Device.mainMenu();
        Device.keys(FIRE, FIRE, FIRE);
        Device.closePopups();
        // 3 is the phase closePopups waits for, with no popup open.
        assertEquals(3, phase());
        assertEquals(-1, GameMenu.popupId);
        assertEquals(5000, GameMenu.money);
        assertEquals(Arrays.asList(9, 7), cursor());

        Device.key(FIRE);
        assertEquals(Arrays.asList("Build", "Hire staff", "Park status", "Objectives", "News", "Close"), Device.menu());
        Device.keys(FIRE, FIRE, FIRE); // Build, then the mission's hint popup
        assertEquals(6, phase());
        // Two steps right in the type list, then FIRE enters phase 5, where FIRE places the chosen
        // type at the cursor.
        Device.keys(RIGHT, RIGHT, FIRE);
        assertEquals(5, phase());
        assertEquals("Swings", name());

        Device.keys(DOWN, LEFT, LEFT, LEFT);
        assertEquals(Arrays.asList(6, 8), cursor());
        Device.key(FIRE);
        assertEquals(3, phase());
        // The placement cost 1000 of the starting 5000.
        assertEquals(4000, GameMenu.money);
        // Cells are indexed col + row * 20; the same occupant at (6, 8) and (8, 10) shows one
        // building covers both.
        byte[] occupant = (byte[]) Device.get(BattleScreen.class, "cellOccupant");
        assertTrue(occupant[6 + 8 * 20] != -1 && occupant[8 + 10 * 20] == occupant[6 + 8 * 20]);

        Device.keys(DOWN, DOWN, DOWN, FIRE, FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(5, phase());
        Device.keys(UP, FIRE);
        assertEquals(Arrays.asList(6, 10), cursor());
        assertEquals("You cannot build here.", popup());
        assertEquals(4000, GameMenu.money);
        // Money is then lowered below the 1000 the building cost, so the next FIRE at row 11 is
        // refused and that cell stays empty.
        Device.keys(RIGHT_SOFT, DOWN);
        GameMenu.money = 900;
        Device.key(FIRE);
        assertEquals("Not enough money.", popup());
        assertEquals(900, GameMenu.money);
        assertEquals(-1, occupant[6 + 11 * 20]);
    }

    private static int phase() throws Exception {
        return (Integer) Device.get(BattleScreen.class, "phase");
    }

    private static Object cursor() throws Exception {
        return Arrays.asList(Device.get(BattleScreen.class, "cursorCol"), Device.get(BattleScreen.class, "cursorRow"));
    }

    private static String name() throws Exception {
        int type = (Integer) Device.get(BattleScreen.class, "buildType");
        // typeStats holds 20 ints per building type; entry 16 is the text id of its name.
        return ResourceLoader.getString(((int[]) Device.get(BattleScreen.class, "typeStats"))[type * 20 + 16]);
    }

    private static String popup() {
        return GameMenu.popupId == -1 ? null : ResourceLoader.getString(GameMenu.popupId);
    }
}
