/*
 * Tests the reach marking of path cells in mission 1's park, with phase 4 set once for the class.
 * Each edit calls BattleScreen's private editPath with buildType 0 to lay path and 1 to remove it.
 * Frames are then run, and each check reads the reach bit of tileFlags and the reachablePathCells
 * count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FloodFillTest {
    @BeforeClass
    public static void mission1() throws Exception {
        Device.mission1();
        BattleScreen.setPhase(4);
    }

    @Test
    public void pathsJoinedToTheEntranceAreReachedWhateverTheirSizeAndCutOffPathsAreNot() throws Exception {
        assertTrue(reached(2, 7) && reached(10, 17));
        assertEquals(26, Device.get(BattleScreen.class, "reachablePathCells"));
        // Only (11, 12) ends up reached, so the count rises by one, from 26 to 27; the lone cell
        // at (3, 12) adds nothing.
        editPath(0, 11, 12);
        editPath(0, 3, 12); // on its own
        Device.frames(40);
        assertTrue(reached(11, 12));
        assertFalse(reached(3, 12));
        assertEquals(27, Device.get(BattleScreen.class, "reachablePathCells"));
        editPath(1, 10, 8); // removes the path below the entrance row
        Device.frames(40);
        assertFalse(reached(10, 9) || reached(11, 12));
        assertTrue(reached(17, 7));
        assertEquals(16, Device.get(BattleScreen.class, "reachablePathCells"));
        // Money is raised so that all 198 edits in rows 8 to 18, columns 1 to 18, can be paid for.
        // Each of them ends up reached, giving 16 + 11 * 18 cells.
        GameMenu.money = 10000;
        for (int y = 8; y < 19; y++) for (int x = 1; x < 19; x++) editPath(0, x, y);
        Device.frames(150);
        assertEquals(16 + 11 * 18, Device.get(BattleScreen.class, "reachablePathCells"));
    }

    private static void editPath(int action, int x, int y) throws Exception {
        Device.set(BattleScreen.class, "buildType", action);
        Device.call("editPath", x, y);
    }

    private static boolean reached(int x, int y) throws Exception {
        // tileFlags is indexed x + y * 20.
        return (((int[]) Device.get(BattleScreen.class, "tileFlags"))[x + y * 20] & 0x1000000) != 0;
    }
}
