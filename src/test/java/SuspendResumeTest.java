/*
 * Checks three ways play can be interrupted during mission one: a pauseApp call, hideNotify, and
 * another screen taking the display. While paused the clock must stand still and the screen must
 * match a pause screen drawn here, and only fire resumes. The last part checks that startApp
 * called on another thread returns promptly and brings the canvas back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SuspendResumeTest {
    @Test
    public void suspendShowsThePauseScreenAndFireResumes() throws Exception {
        playMission();
        MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
        int time = GameMenu.minuteOfDay;
        // Twenty frames while paused must not advance minuteOfDay.
        Device.frames(20);
        assertTrue(MainCanvas.paused);
        assertEquals(time, GameMenu.minuteOfDay);
        assertArrayEquals(pixels(pauseScreen()), pixels(Device.screen));
        // startApp alone does not resume; a direction key keeps the pause and fire ends it.
        MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
        Device.key(Device.RIGHT);
        assertTrue(MainCanvas.paused);
        Device.key(Device.FIRE);
        assertFalse(MainCanvas.paused);
        assertEquals(3, Device.get(GameMenu.class, "menuState"));
        assertTrue(GameMenu.minuteOfDay > time);

        Device.canvas.hideNotify();
        Device.frames(20);
        assertTrue(MainCanvas.paused);
        Device.canvas.showNotify();
        Device.key(Device.FIRE);
        assertFalse(MainCanvas.paused);
        assertEquals(1, GameMidlet.state);

        Device.release(true);
        Display display = Display.getDisplay(GameMidlet.instance);
        display.setCurrent(new Form("call"));
        // Waits at most 40 times 50 ms for the form to replace the canvas.
        for (int wait = 0; display.getCurrent() == Device.canvas && wait < 40; wait++) {
            Thread.sleep(50);
        }
        // startApp runs on its own thread, so a call that blocks shows up as a live thread after
        // two seconds instead of hanging the test.
        Thread resume = new Thread(GameMidlet.instance::startApp);
        resume.start();
        resume.join(2000);
        assertFalse(resume.isAlive());
        for (int wait = 0; display.getCurrent() != Device.canvas && wait < 40; wait++) {
            Thread.sleep(50);
        }
        assertEquals(Device.canvas, display.getCurrent());
    }

    /**
     * Draws the expected pause screen off-screen as a fill in colour 0 plus the text box for
     * string 21 in the menu font, then unsets Engine.graphics.
     */
    private static Image pauseScreen() {
        Image image = Image.createImage(240, 320);
        Engine.graphics = image.getGraphics();
        Engine.fillRect(0, 0, 240, 320, 0);
        Engine.drawTextBox(Engine.menuFont, null, 21, null, 0, 0, 240, 320, 0);
        Engine.graphics = null;
        return image;
    }

    private static int[] pixels(Image image) {
        // Reads all 240 by 320 pixels as ARGB ints with a scanline length of 240.
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    private static void playMission() throws Exception {
        Device.mainMenu();
        Device.keys(Device.FIRE, Device.FIRE, Device.FIRE);
        Device.closePopups();
        assertEquals(3, Device.get(GameMenu.class, "menuState"));
    }
}
