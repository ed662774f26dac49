/*
 * Checks Engine's text helpers against the black bitmap font: wrapText line breaking, glyph
 * drawing advance, thousands grouping in formatNumber and marker filling in formatText. The device
 * starts once before all tests, since the font and the resource strings come from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
    private static BitmapFont font;

    @BeforeClass
    public static void start() throws Exception {
        Device.start();
        font = Engine.fontBlack;
    }

    /**
     * Passes a lines array of size max and no ranges; wrapText returns the line count, so copyOf
     * trims the unused null slots.
     */
    private static String[] wrap(String text, int width, int max) {
        String[] lines = new String[max];
        return Arrays.copyOf(lines, Engine.wrapText(text, font, width, lines, null));
    }

    @Test
    public void wrapBreaksAtTheLastSpaceThatFits() {
        int[] ranges = new int[8];
        assertEquals(2, Engine.wrapText("aaa bbb  ccc", font, font.getTextWidth("aaa bbb "), null, ranges));
        // Ranges are start and length pairs: "aaa bbb" at 0 for 7, then "ccc" at 9 for 3, skipping
        // both spaces at the break.
        assertArrayEquals(new int[] {0, 7, 9, 3, 0, 0, 0, 0}, ranges);
        assertArrayEquals(new String[] {"aaa", "bbb"}, wrap("aaa   bbb", font.getTextWidth("aaa"), 4));
        for (int id = 65; id <= 71; id++) {
            String text = ResourceLoader.getString(id);
            String[] lines = wrap(text, 176, 10);
            assertTrue(lines.length > 1);
            for (String line : lines) {
                assertTrue(line, font.getTextWidth(line) <= 176);
            }
            // Joining with one space rebuilds the text, so each break drops exactly one space.
            assertEquals(text, String.join(" ", lines));
        }
    }

    @Test
    public void wrapCutsAWordLongerThanTheWidth() {
        int w = font.getTextWidth("mmmm");
        // The long word is cut at the width: ten m's become 4, 4 and 2.
        assertArrayEquals(new String[] {"ab", "mmmm", "mmmm", "mm"}, wrap("ab mmmmmmmmmm", w, 8));
        // Even a width of one pixel takes one character per line, so wrapping still advances.
        assertArrayEquals(new String[] {"a", "b", "c"}, wrap("abc", 1, 8));
    }

    @Test
    public void wrapBreaksAtNewlinesAndStopsAtTheLastLine() {
        assertArrayEquals(new String[] {"ab", "", "cd"}, wrap("ab\n\ncd", 176, 8));
        // With room for only two lines, the rest ("c") is dropped.
        assertArrayEquals(new String[] {"a", "b"}, wrap("a\nb\nc", 176, 2));
    }

    @Test
    public void glyphsDrawnOneByOneAdvanceAsTheTextMeasures() {
        // drawGlyph returns the x for the next glyph and needs Engine.graphics set; it is cleared
        // afterwards so later tests see it null.
        Engine.graphics = Image.createImage(240, 320).getGraphics();
        assertEquals(font.getTextWidth("a b"), font.drawGlyph('b', font.drawGlyph(' ', font.drawGlyph('a', 0, 10), 10), 10));
        Engine.graphics = null;
    }

    @Test
    public void formatNumberGroupsThousands() {
        assertEquals("0", Engine.formatNumber(0));
        assertEquals("999", Engine.formatNumber(999));
        assertEquals("1,000", Engine.formatNumber(1000));
        assertEquals("100,000", Engine.formatNumber(100000));
        assertEquals("1,234,567", Engine.formatNumber(1234567));
        assertEquals("-999", Engine.formatNumber(-999));
        assertEquals("-15,000", Engine.formatNumber(-15000));
        // MIN_VALUE has no positive int counterpart, so this checks the sign edge.
        assertEquals("-2,147,483,648", Engine.formatNumber(Integer.MIN_VALUE));
    }

    @Test
    public void formatTextFillsEachMarkerFromTheArguments() {
        Engine.textArgs[0] = 7;
        Engine.textArgs[1] = 5;
        assertEquals("7:05", Engine.formatText("%d:%02d"));
        Engine.textArgs[1] = 30;
        assertEquals("7:30", Engine.formatText("%d:%02d"));
        Engine.textArgs[0] = 3;
        assertEquals("3 visitors have arrived.", Engine.formatText(ResourceLoader.getString(238)));
        // A percent sign that forms no marker is kept as it is.
        assertEquals("100% sure %", Engine.formatText("100% sure %"));
    }
}
