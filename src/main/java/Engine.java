/*
 * Keeps the game's shared drawing, input and text state in static fields and draws through
 * graphics, which must be set before any draw call. Each frame runs beginFrame, then the screen's
 * drawing and addTouchArea calls, then endFrame, which paints the softkey labels on top and adds
 * their touch areas. hitTest sees only the areas added since the last beginFrame. Sprites come
 * from spriteTable and are drawn by clipping a sheet image to one rectangle, and tiles, frames and
 * panels are built on that. Text is wrapped into textLines or boxRanges, scrolled per slot and
 * filled in from textArgs, and save data is packed into int arrays.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Engine {
    /**
     * Default anchor: drawImage treats an anchor of 0 as this, and sprite and region draws place
     * their image from the top-left.
     */
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int STRING_TABLE = 13; // resource id of the first string table
    /**
     * Frames a label too wide for its box holds still before it scrolls, and again once its end is
     * reached, in drawMenuLabel.
     */
    private static final int SCROLL_PAUSE = 15;

    /**
     * Marks a softkey with no label. beginFrame resets both softkeys to it, so a screen must set
     * them again every frame to show them.
     */
    static final int emptySoftkey = -1;

    /**
     * resetClip, fillScreen and the softkey placement in endFrame all read this size, so the clip
     * and the softkeys follow whatever is set here.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int centerX = 120;
    static int centerY = 160;
    /**
     * Target of every drawing helper; it must be set before the first beginFrame, which already
     * calls resetClip on it.
     */
    static Graphics graphics;
    static byte[] spriteTable; // sprite table: 7 s16 per sprite (image, srcX, srcY, w, h, ox, oy)

    static BitmapFont fontBlack;
    static BitmapFont fontWhite;
    static BitmapFont fontLargeWhite;
    static BitmapFont fontLargeBlack;
    static BitmapFont fontSymbols;
    static BitmapFont textFont;
    static BitmapFont textFontLight;
    static BitmapFont menuFont;
    static BitmapFont titleFont;

    static int frameCounter;
    static int halfFrame;
    static int quarterFrame;
    static boolean blinkOn;
    static int bounceOffset;
    /**
     * Set from System.currentTimeMillis by init and each beginFrame; the int cast keeps only the
     * low 32 bits, so the value wraps.
     */
    static int millis;

    /**
     * -1 in pressedKey and swipeDirection and 0 in pointerMode mean nothing is pending; clearInput
     * restores these values.
     */
    static int pressedKey = -1;
    static int pointerStartX;
    static int pointerStartY;
    static int swipeDirection = -1;
    static int pointerMode;
    static int pointerX;
    static int pointerY;
    static int dragViewX;
    static int dragViewY;

    /**
     * Text ids of the current frame's softkey labels, drawn by endFrame.
     */
    static int leftSoftkey = emptySoftkey;
    static int rightSoftkey = emptySoftkey;

    /**
     * Text ids of the current menu; only the first itemCount entries count, and at most 16 fit.
     */
    static int[] menuItems = new int[16];
    static int itemCount;
    static int selectedIndex;
    static int messageId;
    static int lastChoice;
    static boolean exitAfterRequest;
    static String moreGamesUrl;

    /**
     * Filled by wrapText and drawn by drawTextArea from textScroll onward; textLineCount entries
     * are valid, up to 64.
     */
    static String[] textLines = new String[64];
    static int textLineCount;
    static int textScroll;
    /**
     * Values that formatText consumes in order, one per placeholder.
     */
    static int[] textArgs = new int[4];

    static int soundLevel;
    static int speedLevel;
    static int language;

    /**
     * Room for 32 areas, 5 ints each.
     */
    private static int[] touchAreas = new int[32 * 5]; // x, y, w, h, id
    private static int touchCount;
    /**
     * Per-slot state for drawMenuLabel: the text id the slot last showed and its scroll counter;
     * 16 slots.
     */
    private static int[] scrollTextId = new int[16];
    private static int[] scrollOffset = new int[16];
    private static Random random = new Random();
    /**
     * The font last used to wrap into textLines, so drawTextArea draws with the same font that
     * measured the widths.
     */
    private static BitmapFont textLinesFont;
    /**
     * Holds start and length pairs, so drawTextBox wraps at most 32 lines.
     */
    private static int[] boxRanges = new int[64];

    static void init(int language) {
        millis = (int) System.currentTimeMillis();
        setLanguage(language);
    }

    /**
     * Loads string table STRING_TABLE + index, so language 2 uses table 15.
     */
    static void setLanguage(int index) {
        language = index;
        ResourceLoader.loadStringTable(STRING_TABLE + index);
    }

    /**
     * Must run before the frame's drawing. It empties the touch list and clears both softkeys, so
     * areas and labels from the last frame do not carry over, and it restores the full-screen
     * clip.
     */
    static void beginFrame() {
        millis = (int) System.currentTimeMillis();
        touchCount = 0;
        leftSoftkey = emptySoftkey;
        rightSoftkey = emptySoftkey;
        resetClip();
    }

    /**
     * Runs after the frame's drawing so the labels sit on top. Each label gets a 60x24 touch area
     * in its bottom corner, id 0 on the left and 1 on the right. These areas are added last, so
     * hitTest prefers them over any overlapping area added earlier.
     */
    static void endFrame() {
        resetClip();
        int y = screenHeight - 2;
        if (leftSoftkey != emptySoftkey) {
            drawSoftkey(leftSoftkey, 2, y, Graphics.BOTTOM | Graphics.LEFT);
            addTouchArea(0, screenHeight - 24, 60, 24, 0);
        }
        if (rightSoftkey != emptySoftkey) {
            drawSoftkey(rightSoftkey, screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
            addTouchArea(screenWidth - 60, screenHeight - 24, 60, 24, 1);
        }
    }

    private static void drawSoftkey(int textId, int x, int y, int anchor) {
        String s = ResourceLoader.getString(textId);
        // The shadow goes first, one pixel down and right in the large black font, then the label
        // in menuFont over it.
        fontLargeBlack.drawAligned(s, x + 1, y + 1, anchor);
        menuFont.drawAligned(s, x, y, anchor);
    }

    static void addTouchArea(int x, int y, int w, int h, int id) {
        // Areas past the 32nd are dropped without notice.
        if (touchCount < 32) {
            int p = touchCount++ * 5;
            touchAreas[p] = x;
            touchAreas[p + 1] = y;
            touchAreas[p + 2] = w;
            touchAreas[p + 3] = h;
            touchAreas[p + 4] = id;
        }
    }

    /**
     * Scans from the newest area back, so the last-added area that holds the point wins. Bounds
     * are half-open: a point at x = ax + w is outside. With no areas, p starts at -5 and the
     * method returns -1.
     */
    static int hitTest(int x, int y) {
        for (int p = (touchCount - 1) * 5; p >= 0; p -= 5) {
            int ax = touchAreas[p];
            int ay = touchAreas[p + 1];
            if (x >= ax && x < ax + touchAreas[p + 2] && y >= ay && y < ay + touchAreas[p + 3]) {
                return touchAreas[p + 4];
            }
        }
        return -1;
    }

    static void clearInput() {
        pressedKey = -1;
        pointerMode = 0;
        swipeDirection = -1;
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Helpers that set their own clip end with this call, which also drops any clip the caller had
     * set.
     */
    static void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void fillRect(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /**
     * The outline uses w - 1 and h - 1 because drawRect covers w + 1 by h + 1 pixels; this keeps
     * the border inside the filled area.
     */
    static void fillRectOutlined(int x, int y, int w, int h, int fill, int border) {
        fillRect(x, y, w, h, fill);
        graphics.setColor(border);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    static void fillScreen(int rgb) {
        // The clip is reset first so that an earlier clip cannot limit the fill.
        resetClip();
        fillRect(0, 0, screenWidth, screenHeight, rgb);
    }

    static void drawLine(int x1, int y1, int x2, int y2, int rgb) {
        graphics.setColor(rgb);
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawImage(int imageId, int x, int y, int anchor) {
        graphics.drawImage(ImageCache.getImage(imageId), x, y, anchor == 0 ? TOP_LEFT : anchor);
    }

    static void drawImage(int imageId, int x, int y) {
        drawImage(imageId, x, y, TOP_LEFT);
    }

    /**
     * Clips to the target rectangle and shifts the whole image so that (srcX, srcY) lands at (x,
     * y). For example, srcX 16 with x 100 draws the image from x 84. The clip is reset to the full
     * screen afterwards.
     */
    static void drawImageRegion(int imageId, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(ImageCache.getImage(imageId), x - srcX, y - srcY, TOP_LEFT);
        resetClip();
    }

    /**
     * Reads field 0 to 6 of sprite id as a big-endian 16-bit value at byte id * 14 + field * 2.
     * The high byte keeps its sign and the low byte is masked, so values range from -32768 to
     * 32767. Sprite 2's width sits at bytes 34 and 35.
     */
    private static int spriteValue(int id, int field) {
        int p = id * 14 + field * 2;
        return (spriteTable[p] << 8) | (spriteTable[p + 1] & 0xFF);
    }

    static int getSpriteWidth(int id) {
        return spriteValue(id, 3);
    }

    static int getSpriteHeight(int id) {
        return spriteValue(id, 4);
    }

    /**
     * Moves (x, y) from the anchor point to the top-left. HCENTER is checked before RIGHT and
     * VCENTER before BOTTOM: a 30-wide sprite at x 100 with HCENTER starts at 85. The sprite's own
     * offset fields are not applied on this path.
     */
    static void drawSprite(int id, int x, int y, int anchor) {
        int w = spriteValue(id, 3);
        int h = spriteValue(id, 4);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        drawSpriteRegion(id, x, y, 0, 0, w, h);
    }

    // top-left draw: the sprite's own offset applies (figures are drawn from their foot point - (54, 50))
    static void drawSprite(int id, int x, int y) {
        drawSprite(id, x + spriteValue(id, 5), y + spriteValue(id, 6), TOP_LEFT);
    }

    /**
     * Draws the w x h part at (srcX, srcY) of sprite id. The clip limits drawing to the target.
     * The sheet image from field 0 is moved back by the sprite's sheet position (fields 1 and 2)
     * and by srcX, srcY, so that part lands at (x, y).
     */
    static void drawSpriteRegion(int id, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(ImageCache.getImage(spriteValue(id, 0)),
                x - srcX - spriteValue(id, 1), y - srcY - spriteValue(id, 2), TOP_LEFT);
        resetClip();
    }

    // fills (x, y, w, h) with copies of the cw x ch part at (srcX, srcY) of a sprite
    private static void tileSprite(int id, int srcX, int srcY, int cw, int ch, int x, int y, int w, int h) {
        // A zero or negative tile size would never advance the loops, so nothing is drawn.
        if (cw <= 0 || ch <= 0) {
            return;
        }
        for (int ty = 0; ty < h; ty += ch) {
            for (int tx = 0; tx < w; tx += cw) {
                // Tiles at the right and bottom edges are cut to what is left. For example, w 50
                // with cw 16 gives tiles at 0, 16 and 32, then a last one 2 wide at 48.
                drawSpriteRegion(id, x + tx, y + ty, srcX, srcY, w - tx < cw ? w - tx : cw, h - ty < ch ? h - ty : ch);
            }
        }
    }

    /**
     * Nine-slice box: the sprite is cut into 3 x 3 cells, corners are drawn once and edges are
     * tiled between them. The centre is tiled only when mode is 1. A 48 x 48 sprite in a 100-wide
     * box gives 16-wide cells, a middle column at x + 16 that is 68 wide, and a right column at x
     * + 84. A box narrower than two cells gets no middle column.
     */
    static void drawFrame(int x, int y, int w, int h, int id, int mode) {
        int cw = getSpriteWidth(id) / 3;
        int ch = getSpriteHeight(id) / 3;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (row == 1 && col == 1 && mode != 1) {
                    continue;
                }
                tileSprite(id, col * cw, row * ch, cw, ch,
                        col == 0 ? x : col == 1 ? x + cw : x + w - cw,
                        row == 0 ? y : row == 1 ? y + ch : y + h - ch,
                        col == 1 ? w - 2 * cw : cw,
                        row == 1 ? h - 2 * ch : ch);
            }
        }
    }

    /**
     * Horizontal bar with optional left and right caps (-1 skips one). The middle sprite is tiled
     * across the rest at its own height. With x 10, w 200 and 8-wide caps, 184 pixels are tiled
     * from x 18 and the right cap goes at 202.
     */
    static void drawPanel(int x, int y, int w, int leftId, int midId, int rightId) {
        if (leftId != -1) {
            drawSprite(leftId, x, y, TOP_LEFT);
            int lw = getSpriteWidth(leftId);
            x += lw;
            w -= lw;
        }
        if (rightId != -1) {
            int rw = getSpriteWidth(rightId);
            w -= rw;
            drawSprite(rightId, x + w, y, TOP_LEFT);
        }
        int mh = getSpriteHeight(midId);
        tileSprite(midId, 0, 0, getSpriteWidth(midId), mh, x, y, w, mh);
    }

    /**
     * Greedy word wrap into at most max lines, the smaller capacity of lines and ranges (either
     * may be null); returns the line count. A line ends at a control character, or when the next
     * character would pass width, in which case it falls back to the last space. With 1-unit
     * characters and width 8, "hello world" overflows at the r and breaks at the space into
     * "hello" and "world".
     */
    static int wrapText(String text, BitmapFont f, int width, String[] lines, int[] ranges) {
        int max = lines != null ? lines.length : Integer.MAX_VALUE;
        if (ranges != null && ranges.length / 2 < max) {
            max = ranges.length / 2;
        }
        if (lines == textLines) {
            textLinesFont = f;
        }
        int len = text.length();
        int start = 0;
        int n = 0;
        while (start < len && n < max) {
            int end = start;
            int lineW = 0;
            int space = -1;
            while (end < len) {
                char c = text.charAt(end);
                // A character below 32 ends the line, and the step after the line skips one such
                // character, so a newline starts a new line.
                if (c < 32) {
                    break;
                }
                int cw = f.getCharWidth(c);
                // The end > start test makes each line take at least one character, so a word
                // wider than width is cut mid-word and the loop always moves on.
                if (lineW + cw > width && end > start) {
                    // The break falls back to the last space only if one lies past the line's
                    // first character; otherwise the word is cut where it overflows.
                    if (c != ' ' && space > start) {
                        end = space;
                    }
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                lineW += cw;
                end++;
            }
            int last = end;
            // Trailing spaces are left out of the stored line and range, while start still moves
            // on from end.
            while (last > start && text.charAt(last - 1) == ' ') {
                last--;
            }
            if (lines != null) {
                lines[n] = text.substring(start, last);
            }
            if (ranges != null) {
                ranges[n << 1] = start;
                ranges[(n << 1) + 1] = last - start;
            }
            n++;
            start = end;
            if (start < len && text.charAt(start) < 32) {
                start++;
            }
            // Leading spaces of the next line are skipped.
            while (start < len && text.charAt(start) == ' ') {
                start++;
            }
        }
        return n;
    }

    /**
     * Draws textLines in 17-pixel rows centred in w, as many rows as fit in h. textScroll is
     * clamped to 0..textLineCount - fit, with the lower bound last, so a text shorter than the
     * page scrolls to 0. For example, h 187 fits 11 rows, so 20 lines allow scroll 0 to 9.
     * textLines must have been wrapped first, because drawing uses the font wrapText recorded.
     */
    static void drawTextArea(int x, int y, int w, int h, int flags) {
        int fit = h / 17;
        int maxScroll = textLineCount - fit;
        if (textScroll > maxScroll) {
            textScroll = maxScroll;
        }
        if (textScroll < 0) {
            textScroll = 0;
        }
        for (int i = textScroll; i < textLineCount && i < textScroll + fit; i++) {
            textLinesFont.drawAligned(textLines[i], x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += 17;
        }
    }

    /**
     * Draws each wrapped range straight from text, with no substrings, and a 2-pixel gap between
     * lines. Flag 2 centres the block vertically when it fits and flag 1 centres each line. A line
     * that would pass y + h is not drawn. A null text means the string of textId.
     */
    static void drawTextBox(BitmapFont f, BitmapFont shadow, int textId, String text,
                            int x, int y, int w, int h, int flags) {
        if (text == null) {
            text = ResourceLoader.getString(textId);
        }
        // boxRanges limits this to 32 lines.
        int n = wrapText(text, f, w, null, boxRanges);
        int lineH = f.getHeight();
        int bottom = y + h;
        // The block is n lines of lineH with gaps only between them. With lineH 14, 3 lines and h
        // 60, the block is 46 pixels and y moves down (60 - 48 + 2) / 2 = 7.
        if ((flags & 2) != 0 && n * (lineH + 2) - 2 < h) {
            y += (h - n * (lineH + 2) + 2) / 2;
        }
        int anchor = TOP_LEFT;
        if ((flags & 1) != 0) {
            x += w / 2;
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        for (int i = 0; i < n && y + lineH <= bottom; i++) {
            if (shadow != null) {
                shadow.drawAlignedRange(text, x + 1, y + 1, boxRanges[i << 1], boxRanges[(i << 1) + 1], anchor);
            }
            f.drawAlignedRange(text, x, y, boxRanges[i << 1], boxRanges[(i << 1) + 1], anchor);
            y += lineH + 2;
        }
    }

    // One line in a w-wide box. flags: 1 centre, 16 y is the line centre, 32 never scroll,
    // 64|128|256 ticker (returns 1 when the text has passed). Scrolling state is kept per slot.
    static int drawMenuLabel(BitmapFont f, BitmapFont shadow, int x, int y, int w, int textId, String text,
                             int slot, int flags) {
        if (text == null) {
            text = ResourceLoader.getString(textId);
        }
        int h = f.getHeight();
        if ((flags & 16) != 0) {
            y -= h / 2;
        }
        int tw = f.getTextWidth(text);
        int px = x;
        int result = 0;
        // The label scrolls when a ticker flag is set, or when the text is wider than the box and
        // flag 32 is clear; otherwise a narrower text may be centred.
        if ((flags & 448) != 0 || ((flags & 32) == 0 && tw > w)) {
            // A new text id in the slot restarts its scroll from 0.
            if (scrollTextId[slot] != textId) {
                scrollTextId[slot] = textId;
                scrollOffset[slot] = 0;
            }
            if ((flags & 448) != 0) {
                // The ticker moves 2 pixels a frame leftward from the box's right edge. Once the
                // offset passes w + tw the text has left the box, so the slot restarts and 1 is
                // returned. With w 100 and tw 60 that happens on the 81st frame, at offset 162.
                int offset = scrollOffset[slot] += 2;
                px = x + w - offset;
                if (offset > w + tw) {
                    scrollOffset[slot] = 0;
                    result = 1;
                }
            } else {
                // The counter starts at -SCROLL_PAUSE, so the text holds still for 15 frames, then
                // moves 1 pixel a frame until its right end meets the box's, holds again, and
                // restarts. For tw 150 in w 100, the stop offset 50 is reached on the 66th frame
                // and the counter resets once the raw offset passes 65.
                int offset = scrollOffset[slot]++ - SCROLL_PAUSE;
                if (offset > tw - w + SCROLL_PAUSE) {
                    scrollOffset[slot] = 0;
                }
                if (offset > tw - w) {
                    offset = tw - w;
                }
                if (offset > 0) {
                    px = x - offset;
                }
            }
        } else if ((flags & 1) != 0 && tw < w) {
            // A text that fits is centred only with flag 1; otherwise it starts at x.
            px = x + (w - tw) / 2;
        }
        if (shadow != null) {
            // Both passes get the box's x and width, and a band three lines tall starting one line
            // above y, as their clip; the clip is reset afterwards.
            shadow.drawClipped(text, px + 1, y + 1, 0, 0, x, y - h, w, 3 * h);
        }
        f.drawClipped(text, px, y, 0, 0, x, y - h, w, 3 * h);
        resetClip();
        return result;
    }

    /**
     * Puts the slot back to an unscrolled start, for when it will show a different label.
     */
    static void resetScroll(int slot) {
        scrollTextId[slot] = -1;
        scrollOffset[slot] = 0;
    }

    static void drawTitle(BitmapFont f, int textId, int x, int y, int a, int b) {
        f.drawTextById(textId, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    static void drawString(String s, int x, int y, int anchor) {
        textFont.drawAligned(s, x, y, anchor);
    }

    static void drawString(int textId, int x, int y, int anchor) {
        drawString(ResourceLoader.getString(textId), x, y, anchor);
    }

    static void drawNumber(int value, int x, int y, int anchor) {
        fontSymbols.drawAligned(String.valueOf(value), x, y, anchor);
    }

    /**
     * Puts a comma before each digit whose count of remaining digits is a multiple of three:
     * -1234567 becomes -1,234,567, and 999 gets no comma.
     */
    static String formatNumber(long value) {
        String digits = String.valueOf(value < 0 ? -value : value);
        StringBuffer sb = new StringBuffer();
        if (value < 0) {
            sb.append('-');
        }
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            if (i > 0 && (len - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    // replaces each "%d" or "%0Nd" by the next value of textArgs
    static String formatText(String pattern) {
        // N is a minimum width filled with leading zeros, so %03d with 7 gives 007. A % not
        // followed by digits and d is copied as it is. The pattern may hold at most
        // textArgs.length placeholders.
        StringBuffer sb = new StringBuffer();
        int len = pattern.length();
        int arg = 0;
        for (int i = 0; i < len; i++) {
            char c = pattern.charAt(i);
            if (c == '%') {
                int j = i + 1;
                int digits = 0;
                while (j < len && pattern.charAt(j) >= '0' && pattern.charAt(j) <= '9') {
                    digits = digits * 10 + pattern.charAt(j++) - '0';
                }
                if (j < len && pattern.charAt(j) == 'd') {
                    String num = String.valueOf(textArgs[arg++]);
                    for (int k = num.length(); k < digits; k++) {
                        sb.append('0');
                    }
                    sb.append(num);
                    i = j;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns lo to hi - 1, so (3, 7) gives 3, 4, 5 or 6; an empty or reversed range gives lo.
     */
    static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo);
    }

    // angle in 16.16 fixed-point radians, result scaled by 65536
    static int sin(int angle) {
        // The cast truncates toward zero, so results lie in -65536..65536 and angle 0 gives 0.
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    static int computeScale(int lo, int hi) {
        return hi;
    }

    // save-game packing: 4 bytes or 2 shorts per int
    static int packArray(byte[] src, int[] data, int pos, int n) {
        // Byte i goes into bits (i % 4) * 8 of data[pos + i / 4], low byte first. Each word is
        // zeroed when its first byte arrives, so earlier contents do not mix in. Returns the next
        // free index: 5 bytes from pos 10 fill words 10 and 11 and return 12.
        for (int i = 0; i < n; i++) {
            int p = pos + (i >> 2);
            int shift = (i & 3) << 3;
            if (shift == 0) {
                data[p] = 0;
            }
            data[p] |= (src[i] & 0xFF) << shift;
        }
        return pos + ((n + 3) >> 2);
    }

    static int packArray(short[] src, int[] data, int pos, int n) {
        // Two shorts per word, the first in the low half: 3 shorts from pos 0 use words 0 and 1
        // and return 2.
        for (int i = 0; i < n; i++) {
            int p = pos + (i >> 1);
            int shift = (i & 1) << 4;
            if (shift == 0) {
                data[p] = 0;
            }
            data[p] |= (src[i] & 0xFFFF) << shift;
        }
        return pos + ((n + 1) >> 1);
    }

    static int packArray(int[] src, int[] data, int pos, int n) {
        System.arraycopy(src, 0, data, pos, n);
        return pos + n;
    }

    static int unpackArray(int[] data, byte[] dst, int pos, int n) {
        // Reverses the byte packing; the cast keeps the low 8 bits of the shifted word. It returns
        // the same next index as packArray, so unpack calls must run in the same order and with
        // the same counts as the pack calls.
        for (int i = 0; i < n; i++) {
            dst[i] = (byte) (data[pos + (i >> 2)] >> ((i & 3) << 3));
        }
        return pos + ((n + 3) >> 2);
    }

    static int unpackArray(int[] data, short[] dst, int pos, int n) {
        // The cast keeps the low 16 bits, so each short comes back with its sign as packed.
        for (int i = 0; i < n; i++) {
            dst[i] = (short) (data[pos + (i >> 1)] >> ((i & 1) << 4));
        }
        return pos + ((n + 1) >> 1);
    }

    static int unpackArray(int[] data, int[] dst, int pos, int n) {
        System.arraycopy(data, pos, dst, 0, n);
        return pos + n;
    }
}
