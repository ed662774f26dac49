/*
 * Runs hand-built scripts through runScript in the shared mission one park. Each script here opens
 * with 50, and up to four threads read it; their positions live in threadPositions, where -1 marks
 * a free slot. The tests check the condition codes one by one, how each condition group gates the
 * actions after it, forking and ending threads across frames, and the actions that change levels,
 * building locks, objectives and the timer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
    @BeforeClass
    public static void mission1() throws Exception {
        Device.mission1();
    }

    @Test
    public void eachConditionPassesOnlyWhenItsStateHolds() throws Exception {
        int[] counts = (int[]) Device.get(BattleScreen.class, "buildingCounts");
        GameMenu.money = 500;
        // Condition 0 passes when money is at least its argument, so 500 passes at 500 and 501
        // fails; codes 1 and 2 check visitorCount and parkRating the same way.
        assertTrue(passes(0, 500) && !passes(0, 501));
        Device.set(BattleScreen.class, "visitorCount", 3);
        assertTrue(passes(1, 3) && !passes(1, 4));
        Device.set(BattleScreen.class, "parkRating", 256);
        assertTrue(passes(2, 256) && !passes(2, 257));
        assertTrue(passes(3));
        // Condition 3 fails while a popup is queued; the two fire presses clear that popup again.
        GameMenu.queuePopup(1);
        assertFalse(passes(3));
        Device.keys(Device.FIRE, Device.FIRE);
        // Condition 4 reads buildingCounts at type + 2, here entry 4 for type 2.
        counts[2 + 2] = 1;
        assertTrue(passes(4, 2, 1) && !passes(4, 2, 2));
        assertTrue(passes(5, 2, 1) && !passes(5, 2, 0));
        // Condition 6 reads the upper part of buildingCounts at 36 + type, here entry 38.
        counts[36 + 2] = 1;
        assertTrue(passes(6, 2, 1) && !passes(6, 2, 2));
        Device.set(BattleScreen.class, "missionFlags", 2);
        // Condition 7 tests missionFlags bits: flags 2 share a bit with 3 but none with 1.
        assertTrue(passes(7, 3) && !passes(7, 1));
        int phase = (Integer) Device.get(BattleScreen.class, "phase");
        assertTrue(passes(8, phase) && !passes(8, phase + 1));
        Device.set(BattleScreen.class, "litterCount", 2);
        // With litterCount 2, an argument of 2 passes and 1 fails, so this is not an at-least
        // check.
        assertTrue(passes(9, 2) && !passes(9, 1));
        assertTrue(passes(10, 1, 0) && !passes(10, 2, 0) && !passes(10, 1, 1));
        counts[0] = 5;
        assertTrue(passes(11, 5) && !passes(11, 6));
        counts[2 + 6] = 1;
        counts[2 + 8] = 1;
        assertTrue(passes(12, 2, 2) && !passes(12, 2, 3));
        Device.set(BattleScreen.class, "timeLeft", 0);
        // With timeLeft 0 only argument 0 passes, and with timeLeft 1 only argument 1.
        assertTrue(passes(13, 0) && !passes(13, 1));
        Device.set(BattleScreen.class, "timeLeft", 1);
        assertTrue(passes(13, 1) && !passes(13, 0));
        GameMenu.minuteOfDay = 120;
        BattleScreen.minuteOfHour = 30;
        // The first argument picks the clock, 0 for minuteOfDay and 1 for minuteOfHour; all four
        // cases hold only if the second is tested for equality.
        assertTrue(passes(14, 0, 120) && !passes(14, 0, 30) && passes(14, 1, 30) && !passes(14, 1, 120));
    }

    @Test
    public void eachConditionGroupGatesItsOwnActionsAnd40KeepsTheThreadWaiting() throws Exception {
        GameMenu.money = 0;
        Device.set(BattleScreen.class, "visitorCount", 0);
        // Three groups: money at least 1 adds 10, visitors at least 0 adds 1000, and after 40,
        // visitors at least 1 adds 100. First run: money 0 skips the 10, the 1000 is added, and
        // the last group fails, so the thread stays at 0.
        int[] script = {50, 0, 1, 23, 10, 1, 0, 23, 1000, 40, 1, 1, 23, 100, 50};
        run(script);
        assertEquals(1000, GameMenu.money);
        assertEquals(0, threads()[0]);
        // Same array, so the thread resumes at 0; money 1000 now passes, adding 10 and 1000 for
        // 2010.
        run(script);
        assertEquals(2010, GameMenu.money);
        Device.set(BattleScreen.class, "visitorCount", 1);
        // With one visitor every group passes, 2010 + 10 + 1000 + 100 = 3120, and the thread moves
        // on to the closing 50 at index 14.
        run(script);
        assertEquals(3120, GameMenu.money);
        assertEquals(14, threads()[0]);
    }

    @Test
    public void threadsWaitAtTheirBlockForkAt51AndEndAt52() throws Exception {
        // 51 forks a thread for the block that ends at its 52, which ends that thread; 8 tests for
        // phase 4, 7 tests flags 2 or 4, and 29 sets the flag bit it is given.
        int[] script = {50, 51, 50, 8, 4, 29, 2, 52, 51, 50, 7, 4, 29, 8, 52, 50, 7, 2, 29, 4, 50};
        Device.set(BattleScreen.class, "currentScript", script);
        Device.set(BattleScreen.class, "threadPositions", new int[] {0, -1, -1, -1});
        Device.set(BattleScreen.class, "missionFlags", 0);
        BattleScreen.setPhase(3);
        Device.frames(1);
        // Thread 0 forks at index 1, giving thread 1 the block at 2, and stops at the matching 52
        // at index 7 for this frame.
        assertArrayEquals(new int[] {7, 2, -1, -1}, threads());
        Device.frames(1);
        // Thread 0 forks again at 8, giving thread 2 the block at 9, and waits at 15 for flag 2;
        // thread 1 waits at 2 for phase 4.
        assertArrayEquals(new int[] {15, 2, 9, -1}, threads());
        Device.frames(1);
        assertArrayEquals(new int[] {15, 2, 9, -1}, threads());
        BattleScreen.setPhase(4);
        Device.frames(1);
        // Phase 4 lets thread 1 set flag 2 and end at its 52; thread 0 still shows 15, so it was
        // checked before that flag was set.
        assertArrayEquals(new int[] {15, -1, 9, -1}, threads());
        Device.frames(1);
        // Thread 0 sees flag 2, sets 4 and reaches 20; thread 2 then sees 4, sets 8 and ends,
        // leaving flags 2 | 4 | 8 = 14.
        assertArrayEquals(new int[] {20, -1, -1, -1}, threads());
        assertEquals(14, Device.get(BattleScreen.class, "missionFlags"));
        Device.frames(1);
        // Reaching the final 50 ends thread 0, which frees every slot.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, threads());
        // Puts phase 3 back for the other tests that share this park.
        BattleScreen.setPhase(3);
    }

    @Test
    public void actionsUnlockLevelsLockBuildingsListObjectivesAndArmTheTimer() throws Exception {
        GameMenu.unlockedLevels = 1;
        Device.set(BattleScreen.class, "levelIndex", 3);
        // With levelIndex 3 the run raises the unlock count to 4 and saves it. Among the types
        // checked, only type 2 is left without lock bit 4; objectives 299 and 296 are listed with
        // the later one first; and timeLeft is set to 120 with the time limit on.
        run(new int[] {50, 35, 25, -1, 26, 2, 30, 296, 30, 299, 39, 2, 50});
        assertEquals(4, GameMenu.unlockedLevels);
        assertEquals(4, ResourceLoader.readRecordStore("options.cfg")[3]);
        byte[] locks = (byte[]) Device.get(BattleScreen.class, "typeFlags");
        assertTrue((locks[2] & 4) == 0 && (locks[1] & 4) != 0 && (locks[33] & 4) != 0);
        assertEquals(299, ((int[]) Device.get(BattleScreen.class, "objectiveTexts"))[0]);
        assertEquals(296, ((int[]) Device.get(BattleScreen.class, "objectiveTexts"))[1]);
        assertEquals(120, Device.get(BattleScreen.class, "timeLeft"));
        assertEquals(1, Device.get(BattleScreen.class, "timeLimited"));
        Device.set(BattleScreen.class, "levelIndex", 1);
        // With levelIndex 1 the unlock count stays at 4, and this script clears the objectives,
        // the time limit and type 1's lock bit.
        run(new int[] {50, 35, 31, 26, -1, 50});
        assertEquals(4, GameMenu.unlockedLevels);
        assertEquals(0, Device.get(BattleScreen.class, "objectiveCount"));
        assertEquals(0, Device.get(BattleScreen.class, "timeLimited"));
        assertEquals(0, locks[1] & 4);
    }

    private static boolean passes(int... condition) throws Exception {
        // Builds 50, the condition, 29 with argument 0 and a closing 50, then reports whether the
        // thread left index 0.
        int[] script = new int[condition.length + 4];
        script[0] = 50;
        System.arraycopy(condition, 0, script, 1, condition.length);
        script[condition.length + 1] = 29;
        script[condition.length + 3] = 50;
        run(script);
        return threads()[0] != 0;
    }

    private static void run(int[] script) throws Exception {
        // This is an identity check: a new array resets every thread, while running the same array
        // again continues from the stored positions.
        if (Device.get(BattleScreen.class, "currentScript") != script) {
            Device.set(BattleScreen.class, "currentScript", script);
            Device.set(BattleScreen.class, "threadPositions", new int[] {0, -1, -1, -1});
        }
        Device.call("runScript");
    }

    private static int[] threads() throws Exception {
        return (int[]) Device.get(BattleScreen.class, "threadPositions");
    }
}
