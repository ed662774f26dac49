/*
 * Starts Park 4, builds swings and holds the star key for 720 frames. It then checks that days
 * have passed and that the visitor count, the second monthly statistic, money and litter have all
 * moved from their starting values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ParkRunsTest {
    @Test
    public void visitorsComeToANewRidePayAndDropLitterWhileTheDaysPass() throws Exception {
        Device.mainMenu();
        GameMenu.unlockedLevels = 4;
        // The level list opens on the highest unlocked level, so the third fire starts Park 4.
        Device.keys(Device.FIRE, Device.FIRE, Device.FIRE); // Play, Campaign, Park 4 (litter on)
        Device.closePopups();
        assertEquals(2, battle("visitorCount"));
        assertEquals(0, battle("litterCount"));
        // command menu, Build, Rides: swings, placed beside the paths
        Device.keys(Canvas.KEY_POUND, Device.FIRE, Device.RIGHT, Device.RIGHT, Device.FIRE, Device.RIGHT, Device.DOWN, Device.FIRE);
        // Park 4 starts with 15000, and the swings cost 1000.
        assertEquals(14000, GameMenu.money);

        Device.canvas.keyPressed(Canvas.KEY_STAR); // hold * to speed up time
        Device.frames(720);
        Device.canvas.keyReleased(Canvas.KEY_STAR);

        // Only bounds are checked, so the exact number of visitors and the amounts spent can vary
        // without failing the test.
        assertTrue(GameMenu.day >= 4);
        assertTrue((Integer) battle("visitorCount") > 2);
        assertTrue(GameMenu.monthlyStats[1] > 0);
        assertTrue(GameMenu.money != 14000);
        assertTrue((Integer) battle("litterCount") > 0);
    }

    private static Object battle(String field) throws Exception {
        return Device.get(BattleScreen.class, field);
    }
}
