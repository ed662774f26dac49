/*
 * Drives the game through Device taps: it picks menu rows and soft keys, starts a battle, then
 * drags the map and checks that the view scrolls with the drag and stays put after release.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TouchTest {
    @Test
    public void tapMenuRowsAndSoftKeyThenDragTheMap() throws Exception {
        Device.mainMenu();
        Device.tap(120, 108); // row "Play"
        assertEquals(Arrays.asList("Campaign", "Free play", "Back"), Device.menu());
        Device.tap(120, 128);
        assertEquals(Arrays.asList("Opening", "Back"), Device.menu());
        Device.tap(210, 308); // right soft key "Back"
        assertEquals(Arrays.asList("Campaign", "Free play", "Back"), Device.menu());
        Device.tap(120, 128);
        Device.tap(30, 308); // left soft key "Select" on "Opening"
        assertEquals(3, Device.get(GameMenu.class, "menuState"));
        Device.closePopups();
        assertEquals(3, Device.get(BattleScreen.class, "phase"));
        int viewX = BattleScreen.viewX, viewY = BattleScreen.viewY;
        Device.canvas.pointerPressed(100, 240);
        Device.frames(1);
        Device.canvas.pointerDragged(80, 220);
        Device.frames(1);
        Device.canvas.pointerDragged(40, 180);
        Device.frames(10);
        // The finger moved 60 pixels left and up in total, and the view moved by 60 on each axis.
        assertEquals(viewX + 60, BattleScreen.viewX);
        assertEquals(viewY + 60, BattleScreen.viewY);
        Device.canvas.pointerReleased(40, 180);
        // Ten more frames after release leave the view where the drag put it.
        Device.frames(10);
        assertEquals(viewX + 60, BattleScreen.viewX);
    }
}
