/*
 * Walks the exit option from the main menu. The confirm message appears, RIGHT_SOFT clears it and
 * leaves state 1, and FIRE with LEFT_SOFT leads to state 3 while the MIDlet context still exists.
 * After the host is released, the test waits up to about five seconds for that context to be
 * removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksToConfirmThenTheHostDestroysTheMidlet() throws Exception {
        Device.mainMenu();
        Device.keys(Device.UP, Device.FIRE);
        assertEquals("Exit the game?", ResourceLoader.getString(Engine.messageId));
        Device.key(Device.RIGHT_SOFT);
        assertEquals(0, Engine.messageId);
        assertEquals(1, GameMidlet.state);

        Device.keys(Device.FIRE, Device.LEFT_SOFT);
        assertEquals(3, GameMidlet.state);
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        // The host's repaint requests have been held by Device since start; releasing them lets
        // its threads go on.
        Device.release(true);
        for (int wait = 0; wait < 100 && MIDletBridge.getMIDletContext(GameMidlet.instance) != null; wait++) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
    }
}
