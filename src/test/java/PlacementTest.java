/*
 * Both tests share one mission one park and call placeBuilding, getUpgradeCost and
 * setBuildingState by name. The first checks that every refusal shows its popup and leaves money
 * untouched, and that a paid placement takes its ground. The second checks upgrade prices for each
 * level and that selling refunds money and frees the cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlacementTest {
    @BeforeClass
    public static void mission1() throws Exception {
        Device.mission1();
    }

    @Test
    public void buildingNeedsFreeGroundInsideTheMapAndTheMoneyForIt() throws Exception {
        select(2);
        GameMenu.money = 5000;
        refused(9, 8, 241); // path
        refused(8, 1, 241); // gate
        refused(17, 10, 241); // water edge
        // Type 2 costs 1000, so 5000 drops to 4000; the returned slot indexes the per-building
        // arrays.
        int slot = (Integer) Device.call("placeBuilding", 12, 9, -1);
        assertEquals(2, ((byte[]) Device.get(BattleScreen.class, "buildingType"))[slot]);
        assertEquals(4000, GameMenu.money);
        // cellOccupant is row-major with width 20, so 14 + 11 * 20 is column 14, row 11, two cells
        // right of and below the placement point, and the building covers that cell.
        assertEquals(slot, ((byte[]) Device.get(BattleScreen.class, "cellOccupant"))[14 + 11 * 20]);
        refused(14, 11, 241);
        GameMenu.money = 999;
        // With 999, one short of the 1000 price, the refusal shows text 242 instead of 241.
        refused(3, 9, 242);
    }

    @Test
    public void upgradeCostRoundsUpAndSellingRefundsHalfTheValueAndFreesTheGround() throws Exception {
        select(21);
        int slot = (Integer) Device.call("placeBuilding", 3, 13, -1);
        byte[] level = (byte[]) Device.get(BattleScreen.class, "buildingLevel");
        int[] upgrade = new int[3];
        // The level is written directly, so each pass reads the upgrade price from that level:
        // 250, 400 and 600 for levels 0 to 2.
        for (level[slot] = 0; level[slot] < 3; level[slot]++) {
            upgrade[level[slot]] = (Integer) Device.call("getUpgradeCost", slot);
        }
        assertEquals("[250, 400, 600]", java.util.Arrays.toString(upgrade));
        level[slot] = 2;
        int money = GameMenu.money;
        Device.call("setBuildingState", slot, 6);
        // Selling plays out over frames; the loop waits at most 200 frames for the slot type to
        // become -1.
        for (int i = 0; i < 200 && ((byte[]) Device.get(BattleScreen.class, "buildingType"))[slot] != -1; i++) {
            Device.frames(1);
        }
        // At level 2 the sale is expected to refund exactly 900.
        assertEquals(money + 900, GameMenu.money);
        // A second placement on the same spot succeeds only if selling freed the ground.
        assertTrue((Integer) Device.call("placeBuilding", 3, 13, -1) >= 0);
    }

    private static void select(int type) throws Exception {
        // Sets the type to build before entering placement phase 5.
        Device.set(BattleScreen.class, "buildType", type);
        BattleScreen.setPhase(5);
    }

    private static void refused(int x, int y, int text) throws Exception {
        int money = GameMenu.money;
        assertEquals(-1, Device.call("placeBuilding", x, y, -1));
        assertEquals(text, GameMenu.popupId);
        assertEquals(money, GameMenu.money);
        // Two fire presses dismiss the refusal popup before the next call.
        Device.keys(Device.FIRE, Device.FIRE);
    }
}
