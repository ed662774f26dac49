/*
 * Tests ResourceLoader directly after one start of the game: entries found by id, offset and size,
 * the string table and its cache, and int record stores. One test also passes through Continue on
 * the main menu with no save present, driving the menus from the splash screen onward.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Device.start();
    }

    @Test
    public void indexFindsEachEntryByIdOffsetAndSize() throws Exception {
        int[] dims = new int[2];
        // Entry 86 is a 240 by 320 image, and its first four bytes are the PNG signature.
        ResourceLoader.readDimensions(86, dims);
        assertArrayEquals(new int[] {240, 320}, dims);
        ResourceLoader.readDimensions(31, dims);
        assertArrayEquals(new int[] {192, 384}, dims);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, ResourceLoader.readBytes(86, new byte[4], 0, 4, 4));
        // A null buffer makes readBytes return a new array holding the whole entry, 619 * 14 bytes
        // for entry 25.
        assertEquals(619 * 14, ResourceLoader.readBytes(25, null, 0, 0, 0).length);
        assertEquals(24, ResourceLoader.readByte(3, 0));
        assertEquals(23, ResourceLoader.readByte(3, 1));
        byte[] water = new byte[20];
        Arrays.fill(water, (byte) 60);
        assertArrayEquals(water, ResourceLoader.readBytes(0, new byte[20], 0, 2, 20));
        // An int at offset 402 gives a count; the int that follows two bytes per counted item is
        // 5000, the money mission one starts with.
        int paths = ResourceLoader.readInt(0, 402);
        assertEquals(5000, ResourceLoader.readInt(0, 406 + 2 * paths));
        InputStream midi = ResourceLoader.openEntryStream(89);
        byte[] head = new byte[4];
        assertEquals(4, midi.read(head));
        // Entry 89 opens as a stream that begins with the standard MIDI file header.
        assertEquals("MThd", new String(head, "ISO-8859-1"));
        // An id outside the index, and an entry that cannot load as an image, each give null
        // rather than an exception.
        assertNull(ResourceLoader.readBytes(1000, null, 0, 0, 0));
        assertNull(ResourceLoader.loadImage(13, null));
    }

    @Test
    public void stringTableGivesEachIdItsTextAndEmptyOutsideIt() {
        assertEquals("Play", ResourceLoader.getString(23));
        assertEquals("Theme Park, version ", ResourceLoader.getString(43));
        assertEquals("%d visitors have arrived.", ResourceLoader.getString(238));
        assertEquals("Enjoy your parks!", ResourceLoader.getString(385));
        // Both id 0 and id 388 give an empty string.
        assertEquals("", ResourceLoader.getString(0));
        assertEquals("", ResourceLoader.getString(388));
    }

    @Test
    public void stringCacheKeepsTextsRightAfterEvictions() {
        String[] first = new String[60];
        // Reads 60 ids forward and then backward, so any entries that fell out of the cache in
        // between must be reloaded with the same text.
        for (int id = 116; id < 176; id++) {
            first[id - 116] = ResourceLoader.getString(id);
        }
        assertEquals("Park gate", first[0]);
        assertEquals("Statue", first[59]);
        for (int id = 175; id >= 116; id--) {
            assertEquals(first[id - 116], ResourceLoader.getString(id));
        }
    }

    @Test
    public void recordStoreKeepsTheLastValuesWrittenAndNullWhenMissing() throws Exception {
        // The extremes and 0x01020304 expose sign errors and byte order errors in the int
        // encoding.
        int[] values = {1, -2, Integer.MAX_VALUE, Integer.MIN_VALUE, 0x01020304};
        assertTrue(ResourceLoader.writeRecordStore("test.rs", values) > 0);
        assertArrayEquals(values, ResourceLoader.readRecordStore("test.rs"));
        // A second write replaces the contents, and the store keeps a single record rather than
        // adding one.
        ResourceLoader.writeRecordStore("test.rs", new int[] {7});
        assertArrayEquals(new int[] {7}, ResourceLoader.readRecordStore("test.rs"));
        RecordStore store = RecordStore.openRecordStore("test.rs", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // A store that was never written reads back as null.
        assertNull(ResourceLoader.readRecordStore("missing.rs"));
    }

    @Test
    public void continueWithoutASavedGameSaysNoneFound() throws Exception {
        // Fifty frames reach the sound question; the right soft key answers it and fire leaves the
        // press-any-key screen.
        Device.frames(50);
        Device.keys(Device.RIGHT_SOFT, Device.FIRE);
        ((int[]) Device.get(GameMenu.class, "settings"))[0] = 1;
        Device.key(Device.FIRE);
        assertEquals("Continue", Device.menu().get(0));
        Device.key(Device.FIRE);
        assertEquals("No saved game found.", ResourceLoader.getString(Engine.messageId));
        Device.key(Device.FIRE);
        assertEquals(Arrays.asList("Play", "Options", "Help", "About", "Exit"), Device.menu());
        // After the failed load, Play no longer lists Continue.
        Device.key(Device.FIRE);
        assertEquals(Arrays.asList("Campaign", "Free play", "Back"), Device.menu());
    }
}
