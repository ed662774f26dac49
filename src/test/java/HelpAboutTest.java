/*
 * Starts with a JAD version line, opens the Keys help topic, and checks its text and that LEFT and
 * RIGHT scroll it. It then writes a long text straight into Engine's textLines to show that
 * scrolling stops at textLineCount - 11. Going back leaves Keys selected. About shows the version
 * from the JAD.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpTopicShowsItsTextAndScrollsAndAboutShowsTheJadVersion() throws Exception {
        Device.mainMenu("MIDlet-Version: 2.5.1");
        Device.keys(Device.DOWN, Device.DOWN, Device.FIRE);
        assertEquals("Keys", Device.menu().get(6));
        Device.keys(Device.UP, Device.UP, Device.FIRE);
        assertTrue(page().startsWith("2 4 6 8 move the cursor, 5 acts,"));
        Device.keys(Device.RIGHT, Device.LEFT, Device.LEFT);
        assertEquals(0, Engine.textScroll);

        // a text longer than the page (11 lines) scrolls a line a key and stops at its last line
        String longText = new String(new char[40]).replace("\0", "Visitors like clean parks. ");
        // Besides filling textLines, wrapText records fontBlack as the font drawTextArea will use.
        Engine.textLineCount = Engine.wrapText(longText, Engine.fontBlack, 176, Engine.textLines, null);
        Device.keys(Device.RIGHT, Device.RIGHT);
        assertEquals(2, Engine.textScroll);
        // There are more RIGHT presses than lines, so the scroll has to stop at its clamp.
        for (int i = 0; i < Engine.textLineCount; i++) {
            Device.key(Device.RIGHT);
        }
        assertEquals(Engine.textLineCount - 11, Engine.textScroll);
        Device.key(Device.LEFT);
        assertEquals(Engine.textLineCount - 12, Engine.textScroll);

        Device.key(Device.RIGHT_SOFT);
        assertEquals("Keys", Device.menu().get(Engine.selectedIndex));
        Device.keys(Device.RIGHT_SOFT, Device.DOWN, Device.FIRE);
        assertEquals("Theme Park, version 2.5.1. Thanks for playing!", page());
    }

    /**
     * Joins the lines with single spaces, restoring the spaces wrapText dropped at its breaks.
     */
    private static String page() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Engine.textLineCount; i++) {
            text.append(i > 0 ? " " : "").append(Engine.textLines[i]);
        }
        return text.toString();
    }
}
