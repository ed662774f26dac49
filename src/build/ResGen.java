/*
 * Reads resources.txt from the source directory and, for each line, builds one resource's bytes by
 * kind: map, string table, sprite table, PNG image, font sheet with metrics, or MIDI. Each result
 * is stored by id in the shared res array through put, which refuses a second value for an id.
 * Afterwards main packs the array in id order into res.dat1 and writes the matching offset and
 * size table to res.dat0. The static src path must be set before lines or any builder that reads a
 * file is called, and main sets it first.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource file from the readable sources in src/main/res.
 * Usage: java -Djava.awt.headless=true src/build/ResGen.java SRC_DIR OUT_DIR
 * Writes OUT_DIR/res.dat0 (index: s32 count, then count x (s32 offset, s32 size, s32 bin))
 * and OUT_DIR/res.dat1 (every entry, packed in id order). See resources.txt for what each id holds.
 */
public class ResGen {
    /**
     * Fixes the index length; an id of 94 or more in resources.txt makes put throw
     * ArrayIndexOutOfBoundsException.
     */
    static final int COUNT = 94;             // ids 0..93
    /**
     * Filled by put and font; slots still null when packing become empty entries.
     */
    static final byte[][] res = new byte[COUNT][];
    static Path src;

    public static void main(String[] args) throws Exception {
        src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        // Each line is "ID KIND args...", and f[0] is always the id.
        for (String line : lines("resources.txt")) {
            String[] f = line.split("\\s+");
            int id = Integer.parseInt(f[0]);
            switch (f[1]) {
                case "map" -> put(id, map(f[2]));
                case "strings" -> put(id, strings(f[2]));
                case "sprites" -> put(id, sprites(f[2]));
                case "tiles" -> put(id, png(tiles()));
                // Arguments are width, height, hex RGB and an optional decimal alpha; "5 image 16
                // 8 ff0000 128" gives a 16x8 red image at alpha 128, while a sixth field that is
                // not all digits is ignored and alpha stays 255.
                case "image" -> put(id, png(flat(num(f[2]), num(f[3]), Integer.parseInt(f[4], 16),
                        f.length > 5 && f[5].matches("[0-9]+") ? num(f[5]) : 255)));
                // Font stores two ids itself, the glyph sheet at id and the metrics at f[2], so it
                // does not go through the put call of the other cases.
                case "font" -> font(id, num(f[2]), f[3], f[4].equals("bold") ? Font.BOLD : Font.PLAIN, num(f[5]));
                case "midi" -> put(id, midi(f));
                default -> throw new IllegalArgumentException("unknown kind: " + line);
            }
        }
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(idx);
        // Index size is 4 + 94 * 12 = 1132 bytes, big-endian as DataOutputStream writes.
        index.writeInt(COUNT);
        // Offsets accumulate: a 10-byte entry 0 gets offset 0, an empty entry 1 gets offset 10
        // with size 0, and entry 2 also starts at 10.
        for (byte[] b : res) {
            b = b == null ? new byte[0] : b;  // unused ids: empty entries
            index.writeInt(bin.size());
            index.writeInt(b.length);
            index.writeInt(1);                // everything in bin 1
            bin.write(b);
        }
        Files.createDirectories(out);
        Files.write(out.resolve("res.dat0"), idx.toByteArray());
        Files.write(out.resolve("res.dat1"), bin.toByteArray());
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static void put(int id, byte[] data) {
        // Catches the same id on two lines, or a font whose metrics id clashes with another entry.
        if (res[id] != null) throw new IllegalStateException("id " + id + " given twice");
        res[id] = data;
    }

    /** Non-blank lines of a source file, without the lines that start with '#'. */
    static List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            // Comment lines are recognised even with leading spaces, and kept lines are stripped
            // at both ends.
            if (!l.isBlank() && !l.stripLeading().startsWith("#")) out.add(l.strip());
        }
        return out;
    }

    /** Strings "ID text": id order, ISO-8859-1, each ended by a 0 byte; missing ids are empty. */
    static byte[] strings(String name) throws IOException {
        // Fixed at 386 slots, so the output always holds 386 terminated strings; an id of 386 or
        // more throws.
        String[] text = new String[386];
        for (String l : lines(name)) {
            int sp = l.indexOf(' ');
            // A line holding only an id gives an empty string.
            int id = num(sp < 0 ? l : l.substring(0, sp));
            String s = sp < 0 ? "" : l.substring(sp + 1).strip();
            // Quotes let a string keep leading or trailing spaces despite the stripping; "7 \" OK
            // \"" yields " OK ".
            if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
            if (text[id] != null) throw new IllegalStateException("string " + id + " given twice");
            for (char c : s.toCharArray()) {
                // Limiting chars to 32..255 keeps each one a single ISO-8859-1 byte and keeps 0
                // out, since a 0 byte would end the string early.
                if (c < 32 || c > 255) throw new IllegalStateException("string " + id + ": bad char " + (int) c);
            }
            text[id] = s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : text) {
            out.writeBytes((s == null ? "" : s).getBytes(StandardCharsets.ISO_8859_1));
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * Map: key lines (cash, rating, visitors, building TYPE X Y) and grid rows of
     * '.' grass (tile 0), '~' water (tile 60), '=' path on grass.
     * Bytes: W, H, W*H tiles, s32 n, n x (x, y) paths, s32 cash, rating, visitors, 0, 0, s8 p, p x (type, x, y).
     */
    static byte[] map(String name) throws IOException {
        List<String> rows = new ArrayList<>();
        List<int[]> buildings = new ArrayList<>();
        int cash = 0, rating = 50, visitors = 0;
        for (String l : lines(name)) {
            String[] f = l.split("\\s+");
            // A line made only of '.', '~' and '=' is a grid row; anything else must be a key line
            // or the build stops.
            if (l.matches("[.~=]+")) rows.add(l);
            else if (f[0].equals("cash")) cash = num(f[1]);
            else if (f[0].equals("rating")) rating = num(f[1]);
            else if (f[0].equals("visitors")) visitors = num(f[1]);
            else if (f[0].equals("building")) buildings.add(new int[]{num(f[1]), num(f[2]), num(f[3])});
            else throw new IllegalArgumentException(name + ": " + l);
        }
        // Width comes from the first row, so a map with no rows throws here; w and h are written
        // as single bytes and wrap above 255.
        int w = rows.get(0).length(), h = rows.size();
        ByteArrayOutputStream paths = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(w);
        out.write(h);
        for (int y = 0; y < h; y++) {
            if (rows.get(y).length() != w) throw new IllegalArgumentException(name + ": row " + y + " length");
            for (int x = 0; x < w; x++) {
                char c = rows.get(y).charAt(x);
                // '=' is written as tile 0 like grass; its position is recorded separately below.
                out.write(c == '~' ? 60 : 0);
                if (c == '=') {
                    paths.write(x);
                    paths.write(y);
                }
            }
        }
        // Each path adds two bytes, so half the size is the count; row "..=" at y 1 records the
        // path (2, 1).
        out.writeInt(paths.size() / 2);
        out.write(paths.toByteArray());
        out.writeInt(cash);
        out.writeInt(rating);
        out.writeInt(visitors);
        out.writeInt(0);
        out.writeInt(0);
        // The building count is a single byte, as are type, x and y.
        out.write(buildings.size());
        for (int[] b : buildings) {
            out.write(b[0]);
            out.write(b[1]);
            out.write(b[2]);
        }
        return bytes.toByteArray();
    }

    /** Sprite table: lines "FIRST[-LAST] image srcX srcY w h ox oy" -> 619 records of seven s16. */
    static byte[] sprites(String name) throws IOException {
        // Every one of the 619 frames must be defined or the build stops; each record is 14 bytes,
        // 8666 in total.
        short[][] rec = new short[619][];
        for (String l : lines(name)) {
            String[] f = l.split("\\s+");
            String[] range = f[0].split("-");
            // "10-13" covers frames 10 to 13 and "7" covers only 7; all frames in a range get the
            // same seven values.
            int first = num(range[0]), last = num(range[range.length - 1]);
            for (int i = first; i <= last; i++) {
                if (rec[i] != null) throw new IllegalStateException("frame " + i + " given twice");
                rec[i] = new short[7];
                // Values are cast to short, so numbers outside the s16 range wrap.
                for (int k = 0; k < 7; k++) rec[i][k] = (short) num(f[k + 1]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < rec.length; i++) {
            if (rec[i] == null) throw new IllegalStateException("frame " + i + " missing");
            for (short v : rec[i]) out.writeShort(v);
        }
        return bytes.toByteArray();
    }

    /** One-colour palette image (alpha 0..255 through tRNS). */
    static BufferedImage flat(int w, int h, int rgb, int alpha) {
        // The shifts pick out the red, green and blue bytes; 0x336699 gives 0x33, 0x66 and 0x99.
        byte[] r = {(byte) (rgb >> 16)}, g = {(byte) (rgb >> 8)}, b = {(byte) rgb}, a = {(byte) alpha};
        // At alpha 255 no alpha array is passed, so the colour model is opaque.
        IndexColorModel cm = alpha == 255 ? new IndexColorModel(1, 1, r, g, b) : new IndexColorModel(1, 1, r, g, b, a);
        // With one palette entry and a new raster of zeros, every pixel shows that single colour.
        return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
    }

    /** Tile sheet 192x384: tile t (0..127) at ((t&7)*24, (t>>3)*24), coloured by its kind; paths 108..123 show their shape. */
    static BufferedImage tiles() {
        // Indexed by a neighbour mask with north 1, east 2, south 4 and west 8; mask 5 (north and
        // south) maps to tile 116.
        int[] pathTile = {113, 123, 120, 114, 122, 116, 108, 117, 121, 115, 110, 118, 109, 112, 111, 119};
        BufferedImage img = new BufferedImage(192, 384, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int t = 0; t < 128; t++) {
            // Eight tiles per row, so tile 13 sits at (120, 24).
            int x = (t & 7) * 24, y = (t >> 3) * 24;
            int c = 0x4a6a8a;                                            // not buildable: water/rock
            // The branches are tested in order, so the first match sets the colour and later
            // ranges only apply to tiles not already matched.
            if (t < 20 || t == 68 || t == 69 || t == 78 || t == 79 || t == 82 || t == 83 || t == 90 || t == 91) c = 0x5da84a;
            else if (t >= 20 && t <= 35 && !(t >= 26 && t <= 29)) c = 0x8db85a; // buildable, lighter
            else if (t >= 26 && t <= 59) c = 0x2f6b2f;                  // not buildable: woods
            // Runs after the chain and overrides its choice for tile 24 and the path tiles.
            if (t == 24 || t >= 108 && t <= 123) c = 0x5da84a;          // bare ground, path background
            g.setColor(new Color(c));
            g.fillRect(x, y, 24, 24);
            // Each tile appears at most once in pathTile, so at most one mask draws on it.
            for (int mask = 0; mask < 16; mask++) {
                if (pathTile[mask] != t) continue;
                g.setColor(new Color(0xd8c090));
                g.fillRect(x + 6, y + 6, 12, 12);
                if ((mask & 1) != 0) g.fillRect(x + 6, y, 12, 6);       // north
                if ((mask & 2) != 0) g.fillRect(x + 18, y + 6, 6, 12);  // east
                if ((mask & 4) != 0) g.fillRect(x + 6, y + 18, 12, 6);  // south
                if ((mask & 8) != 0) g.fillRect(x, y + 6, 6, 12);       // west
            }
        }
        g.dispose();
        return img;
    }

    /** Image resource: s16 width, s16 height, then the PNG. */
    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer exists for the image.
        if (!ImageIO.write(img, "png", png)) throw new IOException("no PNG writer");
        byte[] p = png.toByteArray();
        // ResourceLoader.loadImage recolours the first "PLTE" it finds: it must be the real chunk (or none)
        int at = new String(p, StandardCharsets.ISO_8859_1).indexOf("PLTE");
        boolean palette = img.getColorModel() instanceof IndexColorModel;
        // Offset 37 is the type of the chunk right after the 8-byte signature and 25-byte IHDR
        // chunk, so a palette image must have PLTE there; any other image must not contain those
        // bytes at all.
        if (palette ? at != 37 : at >= 0) throw new IllegalStateException("PLTE found at " + at);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(img.getWidth());
        out.writeShort(img.getHeight());
        out.write(p);
        return bytes.toByteArray();
    }

    /**
     * Font: glyph sheet (id) and metrics (metricsId) for chars 32..255, 5 bytes each:
     * srcX, srcY, width (= advance), height, yOffset. Chars 33..126 are drawn from a standard font,
     * black on transparent in a palette PNG (BitmapFont recolours the black palette entry); others are empty.
     */
    static void font(int id, int metricsId, String family, int style, int size) throws IOException {
        Font font = new Font(family, style, size);
        // A square four sizes wide with the pen at (2*size, 2*size) leaves room for ascenders,
        // descenders and overhangs.
        BufferedImage tmp = new BufferedImage(4 * size, 4 * size, BufferedImage.TYPE_INT_ARGB);
        int base = 2 * size;
        int[][] box = new int[127][];                      // per char: minX, maxX, minY, maxY of the ink
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int c = 33; c < 127; c++) {
            Graphics2D g = glyph(tmp, font, c, base);
            g.dispose();
            // Starts as an empty box, with minima at MAX_VALUE and maxima at -1, widened by each
            // inked pixel.
            int[] b = {Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1};
            for (int y = 0; y < tmp.getHeight(); y++) {
                for (int x = 0; x < tmp.getWidth(); x++) {
                    if ((tmp.getRGB(x, y) >>> 24) != 0) {
                        b[0] = Math.min(b[0], x);
                        b[1] = Math.max(b[1], x);
                        b[2] = Math.min(b[2], y);
                        b[3] = Math.max(b[3], y);
                    }
                }
            }
            box[c] = b;
            top = Math.min(top, b[2]);
            bottom = Math.max(bottom, b[3]);
        }
        // One height for every glyph: the band from the highest ink to the lowest, so top 20 and
        // bottom 45 give 26.
        int h = bottom - top + 1;
        // Chars 32..255 at 5 bytes each, char c at (c - 32) * 5; entries never written stay zero,
        // and so does byte 4 of every entry.
        byte[] metrics = new byte[224 * 5];
        // Palette entry 0 is fully transparent and entry 1 is opaque black; a new raster is all
        // entry 0.
        IndexColorModel cm = new IndexColorModel(1, 2, new byte[]{(byte) 255, 0}, new byte[]{0, 0},
                new byte[]{(byte) 255, 0}, new byte[]{0, (byte) 255});
        // The extra 2*size columns let a glyph that starts at x 255 run past 256.
        BufferedImage sheet = new BufferedImage(256 + 2 * size, 256 + h, BufferedImage.TYPE_BYTE_BINARY, cm);
        WritableRaster raster = sheet.getRaster();
        int sx = 0, sy = 0, usedH = 0;
        // Space at offset 0 gets source (0, 0), a width of a third of the size with a minimum of
        // 2, and the common height; size 12 gives width 4.
        metrics[2] = (byte) Math.max(2, font.getSize() / 3);          // space: width only
        metrics[3] = (byte) h;
        for (int c = 33; c < 127; c++) {
            int[] b = box[c];
            int w = b[1] - b[0] + 1;
            // Source x is stored as a byte, so a new row starts once x passes 255.
            if (sx > 255) {
                sx = 0;
                sy += h;
            }
            // Source y is also a byte, so rows may not start past 255.
            if (sy > 255) throw new IllegalStateException("font sheet too small");
            Graphics2D g = glyph(tmp, font, c, base);
            g.dispose();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Copies only the ink columns and the shared band, so every glyph keeps the
                    // same baseline row in the sheet.
                    if ((tmp.getRGB(b[0] + x, top + y) >>> 24) != 0) raster.setSample(sx + x, sy + y, 0, 1);
                }
            }
            int m = (c - 32) * 5;
            metrics[m] = (byte) sx;
            metrics[m + 1] = (byte) sy;
            metrics[m + 2] = (byte) w;
            metrics[m + 3] = (byte) h;
            // Leaves a one-pixel gap between neighbouring glyphs.
            sx += w + 1;
            usedH = sy + h;
        }
        // Crops off the rows below the last used row.
        put(id, png(sheet.getSubimage(0, 0, 256 + 2 * size, usedH)));
        put(metricsId, metrics);
    }

    /** Draws char c (no anti-aliasing) on a cleared tmp image, baseline at y = base, x = base. */
    static Graphics2D glyph(BufferedImage tmp, Font font, int c, int base) {
        Graphics2D g = tmp.createGraphics();
        // Clear sets every pixel, alpha included, to zero before SrcOver is restored for drawing.
        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fillRect(0, 0, tmp.getWidth(), tmp.getHeight());
        g.setComposite(java.awt.AlphaComposite.SrcOver);
        // With anti-aliasing off each pixel is either ink or empty, so the alpha test in font
        // copies glyphs exactly.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(Color.BLACK);
        g.setFont(font);
        // The caller must dispose the returned Graphics2D.
        g.drawString(String.valueOf((char) c), base, base);
        return g;
    }

    /** "ID midi PROGRAM TICKS NOTE..." -> format-0 Standard MIDI file, one note per TICKS (96 per quarter). */
    static byte[] midi(String[] f) throws IOException {
        int program = num(f[2]), ticks = num(f[3]);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then program change on channel 0.
        track.writeBytes(new byte[]{0, (byte) 0xC0, (byte) program});
        // Notes stop at the first field that is not all digits.
        for (int i = 4; i < f.length && f[i].matches("[0-9]+"); i++) {
            int note = num(f[i]);
            // Note on at delta 0 with velocity 100, then note off after ticks, so the notes play
            // back to back.
            track.writeBytes(new byte[]{0, (byte) 0x90, (byte) note, 100});
            vlq(track, ticks);
            track.writeBytes(new byte[]{(byte) 0x80, (byte) note, 0});
        }
        // Delta 0, then the end-of-track meta event.
        track.writeBytes(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * MIDI variable-length number: 7-bit groups, most significant first, with the high bit set on
     * every group except the last; 200 becomes 0x81 0x48 and 96 becomes 0x60.
     */
    static void vlq(ByteArrayOutputStream out, int v) {
        if (v >= 128) vlq7(out, v >> 7);
        out.write(v & 0x7F);
    }

    /**
     * Writes the leading groups, each with the continuation bit set.
     */
    static void vlq7(ByteArrayOutputStream out, int v) {
        if (v >= 128) vlq7(out, v >> 7);
        out.write(0x80 | (v & 0x7F));
    }
}
