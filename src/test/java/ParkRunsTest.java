import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParkRunsTest {
    private static final int HASH = 35, STAR = 42;

    @Test
    public void visitorsComeToANewRidePayAndDropLitterWhileTheDaysPass() throws Exception {
        Device.start();
        Device.frames(50);
        Device.keys(Device.RIGHT_SOFT, Device.FIRE);
        GameMenu.unlockedLevels = 4;
        Device.keys(Device.FIRE, Device.FIRE, Device.FIRE); // Play, Campaign, Park 4 (litter on)
        closePopups();
        assertEquals(2, battle("liveUnits"));
        assertEquals(0, battle("elapsed"));
        // command menu, Build, Rides: swings, placed beside the paths
        Device.keys(HASH, Device.FIRE, Device.RIGHT, Device.RIGHT, Device.FIRE, Device.RIGHT, Device.DOWN, Device.FIRE);
        assertEquals(14000, GameMenu.totalScore);

        Device.canvas.keyPressed(STAR); // hold * to speed up time
        Device.frames(720);
        Device.canvas.keyReleased(STAR);

        assertTrue(GameMenu.hitsLanded >= 4);
        assertTrue((Integer) battle("liveUnits") > 2);
        assertTrue(GameMenu.recordStats[1] > 0);
        assertTrue(GameMenu.totalScore != 14000);
        assertTrue((Integer) battle("elapsed") > 0);
    }

    private static Object battle(String field) throws Exception {
        return Device.get(BattleScreen.class, field);
    }

    /** Fire through the adviser's popups and the objectives until the park has run 20 quiet frames. */
    private static void closePopups() throws Exception {
        for (int i = 0, quiet = 0; quiet < 20 && i < 2000; i++) {
            Device.frames(1);
            if (GameMenu.popupId != -1 || !battle("phase").equals(3)) {
                Device.key(Device.FIRE);
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }
}
