/*
 * Keeps a reference-counted table of image slots, keyed by name and variant, whose decoding is
 * deferred through two queues. loadImage finds or claims a slot and queues it for loading; release
 * lowers the count and queues the slot for unloading, and a pending entry in one queue cancels the
 * other. loadNow and loadQueued decode queued slots into images, and flushUnloadList frees
 * unloaded slots. decodeImage reads a .rsp resource into the shared fileData buffer, restores its
 * image header, optionally patches the palette from a .pal file, then builds an Image. All state
 * is static, and the constructor allocates the slot arrays, so an instance must be created before
 * any other call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public
final class ImageCache {
    /**
     * Shared decode state: decodeImage and applyPalette both work on fileData in place, with
     * dataLen as its length and readPos as the read cursor.
     */
    private static InputStream resStream;
    private static InputStream palStream;
    private static int dataLen;
    private static byte[] fileData;
    private static int readPos = 0;
    /**
     * Copied over the first 16 bytes of every decoded buffer.
     */
    private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    /**
     * Parallel slot arrays of length capacity; a null name marks a free slot, and count is the
     * number of slots with a name.
     */
    public static int capacity;
    public static int count;
    public static Image[] images;
    public static String[] names;
    public static int[] variants;
    public static byte[] refCounts;
    /**
     * Pending slot indices; each list grows by 10 when full and never holds the same index twice.
     */
    public static int loadCount;
    public static int[] loadList;
    public static int unloadCount;
    public static int[] unloadList;

    /**
     * Allocates 200 empty slots and empty queues of 10.
     */
    public ImageCache() {
        readPos = 0;
        capacity = 200;
        count = 0;
        images = new Image[capacity];
        names = new String[capacity];
        variants = new int[capacity];
        refCounts = new byte[capacity];

        for(int i = capacity - 1; i >= 0; --i) {
            refCounts[i] = 0;
        }

        loadCount = 0;
        loadList = new int[10];
        unloadCount = 0;
        unloadList = new int[10];
    }

    // Reads a little-endian int from fileData.
    private static int readInt() {
        // Adding 256 and masking yields each byte as 0..255: bytes 01 02 00 00 give 513.
        return (fileData[readPos++] + 256 & 255) + ((fileData[readPos++] + 256 & 255) << 8) + ((fileData[readPos++] + 256 & 255) << 16) + ((fileData[readPos++] + 256 & 255) << 24);
    }

    /**
     * Nulls the buffers and slot arrays; slot calls made afterwards need a new ImageCache to
     * recreate them.
     */
    static public void reset() {
        readPos = 0;
        dataLen = 0;
        fileData = null;
        images = null;
        names = null;
        variants = null;
        refCounts = null;
    }

    // A pending unload cancels out; otherwise the slot is queued for loading once.
    static private void queueLoad(int index) {
        int i;
        boolean found;
        if (unloadCount > 0) {
            found = false;

            for(i = unloadCount - 1; i >= 0; --i) {
                if (unloadList[i] == index) {
                    found = true;
                    break;
                }
            }

            // With unloadList [3, 5, 7], loading 5 shifts it to [3, 7] and returns without
            // queueing a load, since slot 5 still holds its image.
            if (found) {
                while(i < unloadCount - 1) {
                    unloadList[i] = unloadList[i + 1];
                    ++i;
                }

                --unloadCount;
                return;
            }
        }

        for(i = loadCount - 1; i >= 0; --i) {
            if (loadList[i] == index) {
                return;
            }
        }

        // Grows by 10 slots, copying only the used entries.
        if (loadCount == loadList.length) {
            int[] tmp = new int[loadCount + 10];
            System.arraycopy(loadList, 0, tmp, 0, loadCount);
            loadList = tmp;
        }

        loadList[loadCount++] = index;
    }

    /**
     * Variant -1 means no palette file is applied.
     */
    static public int load(String name) {
        return loadImage(name, -1);
    }

    /**
     * Returns a slot index with its reference taken, or -1 when all 200 slots are taken by other
     * images.
     */
    static public int loadImage(String name, int variant) {
        int j = 0;
        int i = 0;
        int firstEmpty = -1;

        // j walks slots and i counts named slots seen; the scan ends on a match, after all count
        // named slots are seen, or at capacity. The first free slot passed on the way is
        // remembered.
        while (i < count && (names[j] == null || !name.equals(names[j]) || variant != variants[j])) {
            if (names[j] == null) {
                if (firstEmpty == -1) {
                    firstEmpty = j;
                }
            } else {
                ++i;
            }

            ++j;
            if (j == capacity) {
                break;
            }
        }

        // Reaching capacity only happens without a match, so the name goes to the first free slot
        // found, if any.
        if (j == capacity) {
            if (firstEmpty != -1) {
                names[firstEmpty] = name;
                variants[firstEmpty] = variant;
                refCounts[firstEmpty] = 1;
                ++count;
                queueLoad(firstEmpty);
                return firstEmpty;
            } else {
                System.out.println("Error: Image buffer overflow.");
                return -1;
            }
        } else if (i == count) {
            if (firstEmpty != -1) {
                names[firstEmpty] = name;
                variants[firstEmpty] = variant;
                refCounts[firstEmpty] = 1;
                queueLoad(firstEmpty);
                ++count;
                return firstEmpty;
            } else {
                // No free slot was passed, so j equals i and the slot right after the named ones
                // is free: with slots 0..2 named and count 3, the name goes into slot 3.
                names[i] = name;
                variants[i] = variant;
                refCounts[i] = 1;
                queueLoad(i);
                ++count;
                return i;
            }
        } else {
            // A matching slot with no references is waiting in the unload queue; queueLoad cancels
            // that instead of queueing a decode.
            if (refCounts[j] == 0) {
                queueLoad(j);
            }

            ++refCounts[j];
            return j;
        }
    }

    // A pending load cancels out and frees the slot; otherwise the slot is queued for unloading
    // once.
    static private void queueUnload(int index) {
        int i;
        boolean found;
        if (loadCount > 0) {
            found = false;

            for(i = loadCount - 1; i >= 0; --i) {
                if (loadList[i] == index) {
                    found = true;
                    break;
                }
            }

            if (found) {
                while(i < loadCount - 1) {
                    loadList[i] = loadList[i + 1];
                    ++i;
                }

                --loadCount;
                // Nothing else would free the slot, so it is cleared here as flushUnloadList does.
                --count;
                images[index] = null;
                names[index] = null;
                return;
            }
        }

        for(i = unloadCount - 1; i >= 0; --i) {
            if (unloadList[i] == index) {
                return;
            }
        }

        if (unloadCount == unloadList.length) {
            int[] tmp = new int[unloadCount + 10];
            System.arraycopy(unloadList, 0, tmp, 0, unloadCount);
            unloadList = tmp;
        }

        unloadList[unloadCount++] = index;
    }

    /**
     * Indices outside the array, including the -1 from a failed loadImage, are ignored.
     */
    static public void release(int index) {
        if (index >= 0 && index < refCounts.length) {
            --refCounts[index];
            // Unless its load was still pending, the slot keeps its image and name until
            // flushUnloadList runs.
            if (refCounts[index] <= 0) {
                queueUnload(index);
            }
        }
    }

    public final void loadQueued(int limit) {
        if (limit <= loadCount && limit >= 0) {
            // A limit of 0 only frees the slots waiting in the unload queue.
            if (limit == 0) {
                flushUnloadList();
                return;
            }

            --limit;
            images[loadList[limit]] = this.decodeImage(names[loadList[limit]], variants[loadList[limit]]);
            if (limit == loadCount - 1) {
                loadCount = 0;
            }
        }

    }

    /**
     * Decodes one slot at once and removes it from the load queue; a slot not in the queue only
     * prints an error.
     */
    public final void loadNow(int index) {
        if (loadCount == 0) {
            System.out.println(new StringBuffer("Error: image ").append(names[index]).append(" not found in load list.").toString());
        } else {
            int i = loadCount - 1;

            while(i >= 0) {
                if (loadList[i] == index) {
                    images[index] = this.decodeImage(names[index], variants[index]);

                    while(i < loadCount - 1) {
                        loadList[i] = loadList[i + 1];
                        ++i;
                    }

                    --loadCount;
                    break;
                }

                if (i == 0) {
                    System.out.println(new StringBuffer("Error: image ").append(names[index]).append(" not found in load list.").toString());
                    break;
                }

                --i;
            }

        }
    }

    /**
     * Frees every queued slot: image, name and count are cleared, and the unload queue is emptied.
     */
    static public void flushUnloadList() {
        for(int i = unloadCount - 1; i >= 0; --i) {
            --count;
            images[unloadList[i]] = null;
            names[unloadList[i]] = null;
            refCounts[unloadList[i]] = 0;
        }

        unloadCount = 0;
    }

    /**
     * Strips the extension from the name, so "hero.png" reads "hero.rsp" and a variant of 3 uses
     * "/pal/hero_3.pal". Returns null when the resource is missing, its header fails the check or
     * a read fails.
     */
    private Image decodeImage(String shortName, int variant) {
        int idx = shortName.indexOf(".");
        String name = shortName;
        if (idx > -1) {
            name = shortName.substring(0, idx);
        }

        try {
            resStream = this.openStream(new StringBuffer(String.valueOf(name)).append(".rsp").toString());
            if (resStream == null) {
                System.out.println(new StringBuffer(String.valueOf(name)).append(".rsp not exist!").toString());
                return null;
            }

            // 8-byte header: format magic, then the payload length.
            fileData = new byte[8];
            // A stream may return fewer bytes than asked for in one read.
            DataInputStream in = new DataInputStream(resStream);
            in.readFully(fileData, 0, 8);
            readPos = 0;
            if (readInt() != 808594993) {
                System.out.println("RSPacker version error.Please update your RSPacker.exe to version 1.20.");
                resStream.close();
                return null;
            }

            // The payload goes in after 16 free bytes that the header copy fills later: a length
            // of 1000 gives a 1016-byte buffer with bytes 16..1015 read from the stream.
            dataLen = 16 + readInt();
            fileData = null;
            fileData = new byte[dataLen];
            in.readFully(fileData, 16, dataLen - 16);
            readPos = 0;
            resStream.close();
        } catch (IOException e) {
            System.out.println(new StringBuffer("Resource() error:").append(e).toString());
            try {
                resStream.close();
            } catch (IOException closeError) {
            }
            // A failed read leaves no whole image to build.
            return null;
        }

        // Every eighth byte is scrambled; the PNG signature and IHDR header are restored afterwards.
        int i;
        // Only payload bytes are touched: indices 16, 24, 32 and on.
        for(i = 16; i < dataLen; i += 8) {
            fileData[i] = (byte)~(fileData[i] - 170);
        }

        for(i = 0; i < 16; ++i) {
            fileData[i] = pngHeader[i];
        }

        // load passes -1, so only images registered with a variant of zero or more get a palette.
        if (variant >= 0) {
            this.applyPalette(new StringBuffer(String.valueOf(name)).append("_").append(variant).toString());
        }

        Image img = null;
        System.gc();
        // Image.createImage throws IllegalArgumentException when the bytes do not form a decodable
        // image.
        return img = Image.createImage(fileData, 0, dataLen);
    }

    // Overwrites the PLTE chunk data and its CRC with the contents of a palette file.
    private void applyPalette(String palName) {
        int palStart = 0;

        for(int i = 0; i < dataLen; ++i) {
            if (fileData[i] == 80 && fileData[i + 1] == 76 && fileData[i + 2] == 84 && fileData[i + 3] == 69) {
                palStart = i;
                break;
            }
        }

        if (palStart == 0) {
            return;
        }

        // The chunk length is the big-endian int before the type, plus 4 for the CRC after the
        // data: a length of 48 copies 52 bytes starting 4 bytes past the type.
        int chunkSize = ((fileData[palStart - 4] & 255) << 24 | (fileData[palStart - 3] & 255) << 16 | (fileData[palStart - 2] & 255) << 8 | (fileData[palStart - 1] & 255)) + 4;
        byte[] pal = null;

        try {
            palStream = this.openStream(new StringBuffer("/pal/").append(palName).append(".pal").toString());
            if (palStream == null) {
                return;
            }

            pal = new byte[chunkSize];
            palStream.read(pal, 0, chunkSize);
            palStream.close();
        } catch (IOException e) {
            System.out.println(new StringBuffer("Resource() error:").append(e).toString());
            // The image keeps its own palette, as when the file is missing.
            return;
        }

        for(int i = 0; i < chunkSize; ++i) {
            fileData[palStart + 4 + i] = pal[i];
        }

    }

    /**
     * Returns null when the resource does not exist.
     */
    private synchronized InputStream openStream(String path) {
        return this.getClass().getResourceAsStream(path);
    }

}
