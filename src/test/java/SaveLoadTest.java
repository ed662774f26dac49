/*
 * Checks saving at two levels. packArray and unpackArray must carry bytes, shorts and ints through
 * an int array and back unchanged. A saved free play park must also come back field by field on
 * Continue: every listed BattleScreen field, plus money, clock and daily stats, is snapshotted
 * right after saving, the park is left to change, and after reloading each value is compared, with
 * the field named in any failure.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;

public class SaveLoadTest {
    /**
     * BattleScreen field names read for the snapshot; the position of each name in the list also
     * labels the failure message for that index.
     */
    private static final String[] FIELDS = ("mapWidth mapHeight groundTiles cellOccupant tileFlags buildingType buildingState buildingLevel"
            + " buildingX buildingY buildingCell buildingTicks buildingSpare buildingCondition buildingVisitors buildingSeats typeFlags typeResearchHours"
            + " personKind personSpare1 personMode personTimer personX personY personStepX personStepY personFrame"
            + " personFirstFrame personLastFrame personBuilding personStayHours personFood personRides personFun personComfort personExpectation"
            + " personSpare2 buildingCounts gateCol gateRow parkRating litterCount viewX viewY cursorCol cursorRow"
            + " currentMapId historyBuf historyCount tickerEntry levelIndex missionFlags threadPositions scriptSpare objectiveCount"
            + " objectiveStates objectiveTexts timeLeft timeLimit timeLimited minuteOfHour coins litterChance coinLimit coinMinValue"
            + " coinMaxValue coinJackpot").split(" ");

    @Test
    public void packedArraysUnpackToTheSameValues() {
        byte[] bytes = {-128, -1, 0, 1, 127, -50, 33};
        short[] shorts = {-32768, 32767, -1, 0, -300};
        int[] ints = {Integer.MIN_VALUE, -1, Integer.MAX_VALUE};
        int[] data = new int[12];
        Arrays.fill(data, -1);
        // Each call's returned next index feeds the following call. 7 bytes take 2 ints at four
        // per int, 5 shorts take 3 ints at two per int, and 3 ints take 3, so starting from 1 the
        // end is 9.
        int end = Engine.packArray(ints, data, Engine.packArray(shorts, data, Engine.packArray(bytes, data, 1, 7), 5), 3);
        assertEquals(1 + 2 + 3 + 3, end);
        // The slot just past the end still holds -1, so packing wrote nothing beyond it.
        assertEquals(-1, data[end]);
        byte[] b = new byte[7];
        short[] s = new short[5];
        int[] i = new int[3];
        // Unpacking with the same order and sizes must reach the same end index.
        assertEquals(end, Engine.unpackArray(data, i, Engine.unpackArray(data, s, Engine.unpackArray(data, b, 1, 7), 5), 3));
        assertArrayEquals(bytes, b);
        assertArrayEquals(shorts, s);
        assertArrayEquals(ints, i);
    }

    @Test
    public void continueRestoresTheParkAsItWasSaved() throws Exception {
        Device.mainMenu();
        GameMenu.freePlayUnlocked = 1; // free play unlocked: Green Valley, where visitors come
        Device.keys(Device.FIRE, Device.DOWN, Device.FIRE, Device.FIRE);
        // 800 frames let the park fill up before saving.
        Device.frames(800);
        Device.keys(Device.RIGHT_SOFT, Device.DOWN, Device.FIRE, Device.FIRE);
        assertEquals("Game saved.", ResourceLoader.getString(Engine.messageId));
        Object[] saved = snapshot();
        Device.key(Device.FIRE);
        Device.frames(300);
        // The park must have changed since the save; otherwise matching values would not prove
        // that anything was loaded.
        assertFalse(Arrays.deepEquals(saved, snapshot()));
        // Pause, Main menu, confirm, then Play, which opens the list headed by Continue.
        Device.keys(Device.RIGHT_SOFT, Device.UP, Device.FIRE, Device.FIRE, Device.FIRE);
        assertEquals("Continue", Device.menu().get(0));
        Device.canvas.keyPressed(Device.FIRE); // loads at once; compared before a frame moves the park
        Object[] loaded = snapshot();
        for (int f = 0; f < saved.length; f++) {
            // Indexes past the field list are the three GameMenu values and are named by their
            // index.
            assertTrue(f < FIELDS.length ? FIELDS[f] : "GameMenu " + f, Objects.deepEquals(saved[f], loaded[f]));
        }
        assertEquals(3, Device.get(GameMenu.class, "menuState"));
        assertEquals(3, Device.get(BattleScreen.class, "phase"));
    }

    private static Object[] snapshot() throws Exception {
        // Three extra slots hold money, minuteOfDay and a copy of dailyStats.
        Object[] values = new Object[FIELDS.length + 3];
        for (int f = 0; f < FIELDS.length; f++) {
            Object v = Device.get(BattleScreen.class, FIELDS[f]);
            if (v.getClass().isArray()) {
                // buildingCounts: the 71 building counts are saved; the upper half is the count being made
                int n = FIELDS[f].equals("buildingCounts") ? 71 : Array.getLength(v);
                // Each array is copied so that later frames cannot change the snapshot.
                Object copy = Array.newInstance(v.getClass().getComponentType(), n);
                System.arraycopy(v, 0, copy, 0, n);
                v = copy;
            }
            values[f] = v;
        }
        values[FIELDS.length] = GameMenu.money;
        values[FIELDS.length + 1] = GameMenu.minuteOfDay;
        values[FIELDS.length + 2] = GameMenu.dailyStats.clone();
        return values;
    }
}
