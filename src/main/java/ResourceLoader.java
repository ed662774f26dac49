import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class ResourceLoader {
    private static String baseName;

    /**
     * Three ints per resource: offset within its bin, size, and bin number.
     */
    private static int[] resourceData;
    private static int resourceCount;
    private static int loadedBin;
    /**
     * Holds the bytes of the one bin named by loadedBin.
     */
    private static byte[] cacheData;
    private static int[] binSizes;
    private static int bufferSize;
    public static int accessCount;
    private static int[] crcTable;

    private static int requests = 0;

    private static byte[] stringTable;
    private static int[] stringStart;


    private static String[] stringLRU = new String[40];
    private static short[] stringItems = new short[40];
    private static int oldestString;

    /**
     * Slot in stringLRU for each string id, or -1 when the string is not cached.
     */
    private static short[] stringSlot;

    private static String[] staticStringBuffer = new String[50];




    /**
     * Open a resource
     * @param file, the base name of the resource files to open
     */
    static void open(String file) {
        // -1 forces the next access to load a bin from the newly opened files.
        loadedBin = -1;
        baseName = file;
        try {
            DataInputStream in;

            in = new DataInputStream(openResource(baseName + 0));
            //first int is resourceCount
            resourceCount = in.readInt();
            //read all resource descriptors
            int lastBin = 0;
            resourceData = new int[resourceCount * 3];
            for (int i = 0; i < resourceCount; i++) {
                // read each info
                resourceData[i * 3] = in.readInt(); //offest
                resourceData[i * 3 + 1] = in.readInt(); //size
                resourceData[i * 3 + 2] = in.readInt(); //binNO
                // Descriptors must be ordered by bin with the highest bin last, because lastBin
                // takes the bin of the final descriptor and sizes binSizes from it.
                lastBin = resourceData[i * 3 + 2];
            }
            in.close();

            //one size per bin; bin 0 holds the descriptors
            binSizes = new int[lastBin + 1];
            // Offsets in bin 0 count from the start of the file, so its size starts with the
            // 4-byte count plus 12 bytes per descriptor; 10 resources give 124 bytes.
            binSizes[0] =4 + 12 * resourceCount;//read the space need by the resource descriptor
            //read and get all bin sizes
            for (int i = 0; i < resourceCount; i++) {
                //save the binSize
                binSizes[resourceData[i * 3 + 2]] += resourceData[i * 3 + 1];
                //save the max bin size
                if(binSizes[resourceData[i * 3 + 2]] > bufferSize){
                	// bufferSize is never reset, so it only grows across calls to open.
                	bufferSize = binSizes[resourceData[i * 3 + 2]];
                }
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Open a file from the package as a stream
     * @param file, the file name
     * @return the stream, or null if it cannot be opened
     */
    private static InputStream openResource(String file) {
        try {
            return file.getClass().getResourceAsStream(file);
        } catch (Exception ex) {
        }
        return null;

    }

    /**
     * Open the resource stream (as InputStream) by its resource ID.
     * This open also check the resource is loaded from the package
     * @param resID, the resource ID
     */
    synchronized static InputStream openEntryStream(int resID) {
        //check the loaded file
        ensureBinLoaded(resID);
        //point to the resource ID, now we have the
        //binNO, offset, and size
        return new ByteArrayInputStream(cacheData,
                                        resourceData[resID * 3],
                                        getEntrySize(resID));
    }

    /**
     * Make sure the resource is loaded. If the resource is not loaded, this method tries to
     * read it from the package
     * @param resID, the resource ID
     * @return  true - the resource is loaded or has been loaded
     *          false - fail in loadning the resource to memory
     */
    private synchronized static boolean ensureBinLoaded(int resID) {
        boolean loaded = false;
        //the access
        accessCount++;

        //get the binNO
        int binNO = resourceData[resID * 3 + 2];

        //if the data is loaded, does not load again
        if (loadedBin == binNO) {
            // Only one bin is held at a time, so alternating between bins reloads each of them.
            return true;
        }
        try {
            InputStream inStream;
            //get the size of the bin we are interested in
            int binSize = binSizes[binNO];
            //reallocate the buffer if it is missing, too small or larger than 10000 bytes
            if (cacheData == null || cacheData.length < binSize || cacheData.length > 10000) {
                // Dropping the reference before System.gc() lets the old buffer be collected
                // before the new one is allocated; buffers over 10000 bytes are shrunk to the bin
                // size.
                cacheData = null;
                System.gc();
                cacheData = new byte[binSize];
            }
            //open the binNO
            inStream = openResource(baseName + binNO);
            //continue to read binary size
            int offset = 0;
            int len = 0;
            // read may return fewer bytes than asked, so keep reading until the bin is full or the
            // stream ends.
            while (offset < binSize && len >= 0) {
                //read all the byte in the open binNO
                len = inStream.read(cacheData, offset, binSize - offset);
                //to the next offset
                offset = len + offset;
            }
            inStream.close();
            // The bin is marked loaded only after a full read; an exception resets loadedBin so a
            // partial buffer is reloaded next time.
            loadedBin = binNO;
            loaded = true; //true means success for loading to memory
        } catch (Exception ex) {
            loadedBin = -1;
        }
        return loaded;
    }

    /**
     * read the size of the resource (by its resource ID)
     * @param resourceID, the resource ID
     * @return, the size of the specific resource
     */
    private static int getEntrySize(int resID) {
        return resourceData[resID * 3 + 1];
    }

    /**
     * Read a byte from the resource
     * @param resID, the resource ID
     * @param offset, the offset of the byte in the resource
     * @return  The wanted byte
     */
    static byte readByte(int resID, int offset) {
        ensureBinLoaded(resID);
        // The offset is relative to the start of the resource and is not checked against its size.
        return cacheData[resourceData[resID * 3] + offset];
    }

    /**
     * Read an interger from the resource (by resource ID)
     * @param resID, the resource ID
     * @param offset, the offset of the interger in the resource
     * @return the integer value
     */
    static int readInt(int resID, int offset) {
        int offs;
        int value = 0;
        ensureBinLoaded(resID);
        offs = offset + resourceData[resID * 3];
        // Big-endian: the first byte is the most significant.
        value = (cacheData[offs++] & 0xff) << 24;
        value |= (cacheData[offs++] & 0xff) << 16;
        value |= (cacheData[offs++] & 0xff) << 8;
        value |= cacheData[offs] & 0xff;
        return value;
    }

    /**
     * Read bytes
     * @param resID, the resource id, whose data we want
     * @param bytes, byte to store content, allocated if null
     * @param dstOffset, not used; the data is always copied to the start of bytes
     * @param resOffset, the offset in the resource we want to start to read
     * @param len, the length data we want to read
     * @return the filled array, or null on failure
     */
    synchronized static byte[] readBytes(int resID, byte[] bytes, int dstOffset, int resOffset, int len) {


        try {
            //if the resource is not loaded, try to load
            ensureBinLoaded(resID);
            if (bytes == null) {
                bytes = new byte[getEntrySize(resID)];
            }
            if (bytes == null) {
                return null;
            }
            // A len of zero or less means the rest of the resource from resOffset.
            if (len <= 0) {
                len = getEntrySize(resID) - resOffset;
            }
            // Data is always copied to index 0 of bytes, and len is clamped to its length.
            if (len > bytes.length) {
                len = bytes.length;
            }
            System.arraycopy(cacheData, resourceData[resID * 3] + resOffset, bytes, 0, len);

        } catch (Exception ex) {

            // Any out-of-range copy ends here and yields null.
            return null;
        }
        return bytes;
    }

    /**
    * Read the width and height stored at the start of the resource
    * @param resID, the resource ID 
    * @param dims, an int array, which has only 2 elements, the width and height
    * */
    synchronized static void readDimensions(int resID, int[] dims) {
        int pos;
        if (!ensureBinLoaded(resID)) {
            return;
        }
        pos = resourceData[resID * 3];
        // The high byte is not masked, so each value is read as a signed 16-bit number.
        dims[0] = (cacheData[pos] << 8) + (cacheData[pos + 1] & 0xff);
        dims[1] = (cacheData[pos + 2] << 8) + (cacheData[pos + 3] & 0xff);

    }

    /**
     * Load the images
     * @param resID, the resource ID
     * @param paletteSwap, color replacements for the palette, or null
     * @return the image, or null on failure
     */
    static Image loadImage(int resID, int[] paletteSwap) {


        // The resource holds a 4-byte header before the PNG data; an entry of 1004 bytes gives
        // 1000 PNG bytes.
        int imgLen = getEntrySize(resID) - 4;
        //the PNG data follows a 4-byte header; check its signature
        byte[] header = new byte[4];
        // Reads resource bytes 4 to 7, the start of the PNG signature, so header[1] and header[2]
        // are 'P' and 'N'.
        readBytes(resID, header, 0, 4, 4);
        byte[] buf = null;
        if (header[1] == 'P' && header[2] == 'N') {
            buf = new byte[imgLen];
            readBytes(resID, buf, 0, 4, imgLen);
        } else {
            return null;
        }
        int startOffset = 0, length = 0;
        //BigEndian, 4-bytes
        byte[] key = new byte[4];
        //this is the ASCII code of PLTE
        key[0] = (byte) (5 * 16 + 0);
        key[1] = (byte) (4 * 16 + 12);
        key[2] = (byte) (5 * 16 + 4);
        key[3] = (byte) (4 * 16 + 5);

        // Find start of key pattern:
        for (int i = 0; i < imgLen - 4; i++) {
            // startOffset 0 means no match; a match at index 0 cannot occur because the PNG
            // signature comes first.
            startOffset = i;
            for (int j = 0; j < 4; j++) {
                if (buf[i + j] != key[j]) {
                    startOffset = 0;
                }
            }

            // Abort if start is found:
            if (startOffset != 0) {
                //the palette length precedes the chunk type
                length = ((buf[startOffset - 1] & 0xff) + ((buf[startOffset - 2] & 0xff) << 8));
                break;
            }
        }
        if (startOffset > 0) {
            // Skip the chunk type; the palette entries follow as 3-byte RGB triples.
            startOffset += 4;
            int rgb = 0;
            int c = 0;
            for (int pos = startOffset; pos < startOffset + length; pos += 3) {
                rgb = buf[pos] & 0xff;
                c = rgb << 16;
                rgb = buf[pos + 1] & 0xff;
                c = c | (rgb << 8);
                rgb = buf[pos + 2] & 0xff;
                c = c | (rgb);
                if (paletteSwap != null) {
                    if (paletteSwap[0] == -1) { //if first integer is -1, paletteSwap[1] replaces every color
                        c = paletteSwap[1];
                    } else {
                        //paletteSwap holds pairs of (old color, new color)
                        for (int p = 0, size = paletteSwap.length; p < size; p = p + 2) {

                            if (paletteSwap[p] == c) {
                                // Keys are compared with the plain 0xRRGGBB value and the first
                                // matching pair wins; the replacement is cut to 24 bits.
                                c = paletteSwap[p + 1] & 0xffffff;
                                break;
                            }

                        }
                    }

                }
                buf[pos] = (byte) (c >> 16);
                buf[pos + 1] = (byte) (c >> 8);
                buf[pos + 2] = (byte) c;
            }
            // Recalculate CRC of the palette chunk (type and data):
            int crc = 0xffffffff;
            // The CRC covers the chunk type and data, starting at the type; a 16-colour palette of
            // 48 bytes gives 52 bytes.
            int crcLen = length + 4;
            // Declear table and initial it only once
            int cnt = 0;
            int i = 0;
            // The table is built once and kept for later calls.
            if (crcTable == null) {
                //Make a crc table for fast encoing
                crcTable = new int[256];
                for (cnt = 0; cnt < 256; cnt++) {
                    i = cnt;
                    for (int n = 8; --n >= 0;) {
                        if ((i & 1) != 0) {
                            i = (0xedb88320 ^ (i >>> 1));
                        } else {
                            i = i >>> 1;
                        }
                    }
                    crcTable[cnt] = i;
                }

            }

            // Do calculation:
            cnt = startOffset - 4;
            while (--crcLen >= 0) {
                crc = crcTable[(crc ^ buf[cnt++]) & 0xff] ^ (crc >>> 8);
            }
            // The CRC is complemented and stored big-endian directly after the palette data,
            // replacing the old chunk CRC so the decoder accepts the edited palette.
            long crcValue = (~crc) & 0xffffffffL;
            cnt = startOffset + (length);
            buf[cnt++] = (byte) ((crcValue >>> 24) & 0xFF);
            buf[cnt++] = (byte) ((crcValue >>> 16) & 0xFF);
            buf[cnt++] = (byte) ((crcValue >>> 8) & 0xFF);
            buf[cnt] = (byte) (crcValue & 0xFF);
        }


        try {

            // The image is decoded from the edited copy; any decoding failure yields null.
            return Image.createImage(buf, 0, imgLen);
        } catch (Exception ex) {
            return null;
        }
    }

    static final int[] readRecordStore(String label) {
        accessCount++;
        RecordStore rs = null;
        RecordEnumeration re = null;
        int[] values = null;
        try {
            rs = RecordStore.openRecordStore(label, false);
            re = rs.enumerateRecords(null, null, false);
            byte buffer[] = re.nextRecord();
            // Records written by writeRecordStore are whole ints; 12 bytes give 3 values.
            values = new int[1 + ((buffer.length - 1) / 4)];
            int position = 0;
            for (int i = 0; i < values.length; i++) {
                values[i] = (buffer[position++] & 0xFF) << 24;
                values[i] |= (buffer[position++] & 0xFF) << 16;
                values[i] |= (buffer[position++] & 0xFF) << 8;
                values[i] |= buffer[position++] & 0xFF;
            }
        } catch (Exception e) {
        } finally {
            try {
                re.destroy();
                rs.closeRecordStore();
            } catch (Exception ex1) {
            }
        }
        return values;
    }

    static final int writeRecordStore(String label, int[] values) {
        accessCount++;
        try {
            // The store is deleted first so it holds only the new record; an exception from a
            // missing store is ignored.
            RecordStore.deleteRecordStore(label);
        } catch (Exception ex) {
        }
        RecordStore rs = null;
        int ID = 0;
        try {
            rs = RecordStore.openRecordStore(label, true);
            byte buf[] = null;
            try {
                buf = new byte[values.length << 2];
                int position = 0;
                for (int i = 0; i < values.length; i++) {
                    int val = values[i];
                    buf[position++] = (byte) (val >>> 24);
                    buf[position++] = (byte) (val >>> 16);
                    buf[position++] = (byte) (val >>> 8);
                    buf[position++] = (byte) val;
                }
                ID = rs.addRecord(buf, 0, buf.length);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex1) {
            }
        }
        // RMS record ids start at 1, so 0 means the record was not added.
        return ID;
    }

    /**
     * MAX_IDS is twice MAX_STRINGS because stringStart holds an offset and a length for each
     * string.
     */
    public static final int MAX_IDS = 778, MAX_STRINGS = 389, MAX_LRU_SIZE = 40;

    public static String getString(int id) {
      
        // Bit 30 selects staticStringBuffer; the mask clears that bit, so the remaining index must
        // be below 50.
        if ((id & 0x40000000) != 0) {
            return staticStringBuffer[id & 0xBFFFFFFF];
        }

        if (stringSlot == null) {
            // Before loadStringTable has run, every table id yields an empty string.
            return "";
        }

       
        requests++;

        int pos;

        // string not in the LRU cache?
        if ((pos = stringSlot[id]) == -1) {
            
            // Slots are reused in insertion order; a cache hit does not change which slot is
            // replaced next.
            pos = oldestString;

            // evict the string currently held in this slot
            short oldId;
            if ((oldId = stringItems[pos]) != -1) {
                // Unmap the evicted id so its next lookup is a miss instead of returning another
                // string.
                stringSlot[oldId] = -1;
            }

            // insert string id to LRU cache
            stringItems[pos] = (short) id;

            // get pointer to and length of the zero terminated
            // string in the table
            int strOff = stringStart[id << 1];
            int strLen = stringStart[(id << 1) + 1];

            // now decode the string from the character table
            StringBuffer sb = new StringBuffer(strLen +1);

            while (strLen > 0) {
                // Each byte becomes one char from 0 to 255; no multi-byte decoding is done.
                sb.append((char) (stringTable[strOff++] & 0x00FF));
                strLen--;
            }

            // insert the string into the LRU cache
            stringLRU[pos] = sb.toString();

            // record position of the string in the LRU cache
            stringSlot[id] = (short) (pos);
            
            // make sure that a new string takes place next time
            // when we got a cache miss
            if (++oldestString >= MAX_LRU_SIZE) {
                oldestString = 0;
            }
        }

        return stringLRU[pos];
    }

    public static void loadStringTable(int resID) {
        // invalidate the string cache
        for (int i = 0; i < MAX_LRU_SIZE; i++) {
            // Resetting stringItems to -1 keeps a later eviction from clearing entries in the new
            // stringSlot with ids from the old table.
            stringLRU[i] = null;
            stringItems[i] = -1;
        }

        // The whole resource is copied, so the table stays valid after another bin is loaded.
        stringTable = readBytes(resID, null, 0, 0, -1);

        stringStart = new int[MAX_IDS];
        stringSlot = new short[MAX_STRINGS];

        for (int i = 0; i < MAX_STRINGS; i++) {
            stringSlot[i] = -1;
        }

        int n = 0;

        int startPos = 0;

        // parse the zero-terminated strings of the table:
        // - stringStart[] holds offset and length of each string
        // - stringSlot[] maps a string id to its slot in the LRU cache

        int j = 0;
        // Stops after MAX_STRINGS strings or at the end of the table; a last string without a
        // terminator keeps its final byte, so "ab\0c" gives (0,2) and (3,1).
        while (j < MAX_STRINGS && n < stringTable.length) {
            // count string tokens from the string array (by
            // counting the terminators)
            if (((stringTable[n++] & 0x00FF) == 0) || n == stringTable.length) {
                // store the current string
                stringStart[(j << 1)] = startPos;

                // exclude the length of the string terminator
                // from the total string length
                stringStart[(j << 1) + 1] = n - startPos - (stringTable[n - 1] == 0 ? 1 : 0);

                // next string candidate token
                startPos = n;

                j++;
            }
        }
    }
}
