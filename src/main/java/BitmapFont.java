/*
 * Draws text from a font sheet image, using a table of per-character source position, size and
 * vertical offset to cut each glyph out of the sheet. Each draw method places the whole sheet so
 * the glyph's source rectangle lands at the pen position, narrows the clip to that rectangle, and
 * then moves the pen by the glyph width plus charSpacing. It returns the new x. The sheet is
 * either loaded by the constructor or, for a negative image id, fetched from ImageCache on every
 * draw. Measuring reads the same table, so alignment shifts match what is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * A negative value means the sheet is the ImageCache image with id -imageId, requested again
     * on each draw rather than held here.
     */
    private int imageId;
    private Image image;
    private int lineHeight;
    private int red;
    private int green;
    private int blue;
    private int charSpacing = 1; // added to each glyph advance
    /**
     * The entry for character c starts at 5*(c-32); computeLineHeight reads 224 entries, so the
     * table must cover codes 32 to 255.
     */
    private byte[] charData;     // 5 bytes per char: srcX,srcY,w,h,yOffset
    /**
     * Shared by all instances; each constructor writes its packed colour into slot 1 before
     * passing the buffer to the image loader.
     */
    private static int[] colorBuffer = new int[]{0, 0};

    public BitmapFont(int imageId, int dataId, int red, int green, int blue) {
        this.imageId = imageId;
        this.red = red;
        this.green = green;
        this.blue = blue;

        // Any exception is swallowed, so a failed load leaves image or charData unset.
        try {
            // Packs the components as 0xRRGGBB, e.g. red 255, green 128, blue 0 gives 0xFF8000.
            colorBuffer[1] = this.red << 16 | this.green << 8 | this.blue;
            if (imageId >= 0) {
                this.image = ResourceLoader.loadImage(imageId, colorBuffer);
            }

            this.charData = ResourceLoader.readBytes(dataId, null, 0, 0, 0);
            this.computeLineHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Draws from index 0 (count characters when count is positive, otherwise the whole string),
     * with each glyph box intersected with the given clip rectangle. If the band y to y+lineHeight
     * misses the clip vertically, nothing is drawn and x comes back unchanged. The graphics clip
     * is left as the last drawn glyph set it.
     */
    public final int drawClipped(String text, int x, int y, int reserved, int count,
                                 int clipX, int clipY, int clipW, int clipH) {
        Graphics g = Engine.graphics;
        int clipBottom = clipY + clipH;

        if (y < clipBottom && y + this.lineHeight > clipY) {
            int clipRight = clipX + clipW;

            int length;
            if (count > 0) {
                length = count;
            } else {
                length = text.length();
            }

            Image img = this.imageId < 0 ? ImageCache.getImage(-this.imageId) : this.image;
            byte[] data = this.charData;

            for (int idx = 0; idx < length; ++idx) {
                int offset = 5 * (text.charAt(idx) - 32);
                byte advance = data[offset + 2];
                // Character 32 gives offset 0, so it is never drawn but still advances the pen.
                if (offset > 0) {
                    // Horizontal intersection, e.g. x 10, advance 6, clipX 12 gives left 12, right
                    // 16 and a visible width of 4.
                    int left = x < clipX ? clipX : x;
                    int right;
                    if ((right = x + advance) > clipRight) {
                        right = clipRight;
                    }

                    int visibleW;
                    if ((visibleW = right - left) > 0) {
                        byte glyphH = data[offset + 3];
                        int top;
                        int visibleTop = (top = y - data[offset + 4]) < clipY ? clipY : top;
                        int visibleBottom;
                        if ((visibleBottom = top + glyphH) > clipBottom) {
                            visibleBottom = clipBottom;
                        }

                        int visibleH;
                        if ((visibleH = visibleBottom - visibleTop) > 0) {
                            int srcX = data[offset] & 255;
                            int srcY = data[offset + 1] & 255;
                            g.setClip(left, visibleTop, visibleW, visibleH);
                            // Anchor 0 counts as TOP|LEFT; drawing the sheet at x-srcX, top-srcY
                            // puts the source pixel (srcX, srcY) at (x, top).
                            g.drawImage(img, x - srcX, top - srcY, 0);
                        }
                    }
                }

                // The pen advances even for skipped or fully clipped glyphs, so later characters
                // keep their positions.
                x += advance + this.charSpacing;
            }
        }

        return x;
    }

    /**
     * Draws length characters from start. The caller's clip is saved first and restored at the
     * end, so each glyph can set its own clip. Glyphs with width zero or less, and character 32,
     * advance without drawing.
     */
    public final int drawText(String text, int x, int y, int start, int length) {
        Graphics g = Engine.graphics;
        Image img = this.imageId < 0 ? ImageCache.getImage(-this.imageId) : this.image;
        byte[] data = this.charData;
        int index = length + start;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int i = start; i < index; ++i) {
            int offset = 5 * (text.charAt(i) - 32);
            int srcX = data[offset] & 255;
            int srcY = data[offset + 1] & 255;
            int glyphW = data[offset + 2];
            int glyphH = data[offset + 3];
            int yOffset = data[offset + 4];
            if (offset > 0 && glyphW > 0) {
                g.setClip(x, y - yOffset, glyphW, glyphH);
                g.drawImage(img, x - srcX, y - srcY - yOffset, 0);
            }

            x += glyphW + this.charSpacing;
        }

        g.setClip(clipX, clipY, clipW, clipH);
        return x;
    }

    public final int drawTextById(int textId, int x, int y, int anchor) {
        return this.drawAligned(ResourceLoader.getString(textId), x, y, anchor);
    }

    /**
     * Shifts x and y by the MIDP anchor bits before drawing; only HCENTER, RIGHT, VCENTER and
     * BOTTOM move the text, so any other bits draw as TOP|LEFT. For example, a width of 41 centred
     * at x 100 starts at 80, because 41/2 is 20.
     */
    public final int drawAligned(String text, int x, int y, int anchor) {
        int length = text.length();
        // TOP|LEFT needs no shift, so measuring the width is skipped.
        if (anchor != (Graphics.TOP | Graphics.LEFT)) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= this.measureRange(text, 0, length) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= this.measureRange(text, 0, length);
            }

            if ((anchor & Graphics.VCENTER) != 0) {
                y -= this.lineHeight / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.lineHeight;
            }
        }

        return this.drawText(text, x, y, 0, length);
    }

    /**
     * Same anchor handling as drawAligned, but both measuring and drawing cover only the
     * start..start+length substring.
     */
    public final int drawAlignedRange(String text, int x, int y, int start, int length, int anchor) {
        if (anchor != (Graphics.TOP | Graphics.LEFT)) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= this.measureRange(text, start, length) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= this.measureRange(text, start, length);
            }

            if ((anchor & Graphics.VCENTER) != 0) {
                y -= this.lineHeight / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.lineHeight;
            }
        }

        return this.drawText(text, x, y, start, length);
    }

    /**
     * Draws a single character code and returns the x for the next one. It reads the width byte
     * unsigned, and it calls Engine.resetClip afterwards rather than restoring the previous clip.
     */
    public final int drawGlyph(int charCode, int x, int y) {
        byte[] data = this.charData;
        int offset;
        if ((offset = 5 * (charCode - 32)) > 0) {
            Image img = this.imageId < 0 ? ImageCache.getImage(-this.imageId) : this.image;
            y -= data[offset + 4];
            Graphics g = Engine.graphics;
            g.setClip(x, y, data[offset + 2], data[offset + 3]);
            g.drawImage(img, x - (data[offset] & 255), y - (data[offset + 1] & 255), 0);
            Engine.resetClip();
        }
        x += data[offset + 2] & 255;

        return x + this.charSpacing;
    }

    public final int getTextWidth(String text) {
        return this.measureRange(text, 0, -1);
    }

    /**
     * Sums width plus charSpacing over the range; a negative length measures to the end of the
     * string. The spacing after the last character is counted, matching how far the draw methods
     * move the pen, e.g. widths 4 and 5 with spacing 1 give 11.
     */
    private int measureRange(String text, int start, int length) {
        int end = start + length;
        if (length < 0) {
            end = text.length();
        }

        int width = 0;

        while (start < end) {
            int charIndex = text.charAt(start) - 32;
            width += this.charData[charIndex * 5 + 2] + this.charSpacing;
            ++start;
        }

        return width;
    }

    public final int getCharWidth(char ch) {
        return this.charData[(ch - 32) * 5 + 2] + this.charSpacing;
    }

    public final int getHeight() {
        return this.lineHeight;
    }

    /**
     * Takes the largest height minus yOffset over the 224 entries, which is how far any glyph's
     * lower edge reaches below y; e.g. height 10 with yOffset -2 gives 12.
     */
    private void computeLineHeight() {
        this.lineHeight = 0;
        for (int i = 0; i < 224; ++i) {
            int h = this.charData[i * 5 + 3] - this.charData[i * 5 + 4];
            if (h > this.lineHeight) {
                this.lineHeight = h;
            }
        }
    }
}
