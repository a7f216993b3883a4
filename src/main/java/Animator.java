/*
 * Loads and draws a set of animations from .anj resources, keyed by short type ids that Constants
 * maps to a resource id and a file name. load moves the current set into the old fields, keeps any
 * old AnimData whose type and resource id both match, parses the rest through the shared stream
 * field, then drops the old set; images of types left out of the new set are released to
 * ImageCache first. indexOfType and actionIndex turn ids into the indices that paint takes.
 * frameIdx, partIdx, partCount, spriteIdx, drawX and drawY are scratch fields that only paint
 * uses.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public
final class Animator {
    /**
     * Open only while one AnimData parses; AnimData reads it through getStream.
     */
    private DataInputStream stream;
    private String animName;
    private int resourceCount;
    private short[] typeIds;
    private int[] resourceIds;
    private AnimData[] animations;
    /**
     * The previous set, kept during load so loadAnimations can reuse matching entries; clearOld
     * empties it.
     */
    private int oldCount;
    private short[] oldTypeIds;
    private int[] oldResourceIds;
    private AnimData[] oldAnimations;
    private String lastName;
    private int frameIdx;
    private int partIdx;
    private int partCount;
    private int spriteIdx;
    private int drawX;
    private int drawY;
    private Runtime runtime;
    /**
     * Only feed the printed memory report.
     */
    private long memUsed;
    private long memFree;

    /**
     * types must hold at least count entries. Images of types that stay in the set are not
     * released, so their reference counts and decoded images survive the reload.
     */
    public final void load(int count, short[] types) {
        int i;
        if (this.animations != null) {
            for(i = this.resourceCount - 1; i >= 0; --i) {
                boolean found = false;

                int j;
                for(j = count - 1; j >= 0; --j) {
                    if (this.typeIds[i] == types[j]) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // Drops one reference per image of a type that is leaving the set.
                    for(j = AnimData.getImageCount(this.animations[i]) - 1; j >= 0; --j) {
                        ImageCache.release(AnimData.getImageIds(this.animations[i])[j]);
                    }
                }
            }
        }

        // After swapOut the fields for the new set start empty, and the old set is still reachable
        // for reuse.
        this.swapOut();
        this.resourceCount = count;
        this.typeIds = new short[count];
        this.resourceIds = new int[count];
        this.animations = new AnimData[count];

        // Filled from the end, but every entry is independent, so order does not matter.
        for(i = count - 1; i >= 0; --i) {
            this.typeIds[i] = types[i];
            // The type must appear in Constants.animationTypes. Otherwise typeIndex returns -1, and
            // indexing with -1 throws.
            this.resourceIds[i] = Constants.animationIds[typeIndex(types[i])];
        }

        // Free memory after a collection, printed as the total available before any animation
        // loads.
        this.runtime = Runtime.getRuntime();
        System.gc();
        this.memFree = this.runtime.freeMemory();
        System.out.println(new StringBuffer("total:").append(this.memFree).append("B (").append(this.memFree >> 10).append("KB)").toString());
        System.out.println("//===========================================//");
        System.out.println("//             ANJ Memory State              //");
        System.out.println("//===========================================//");
        // loadAnimations must run before clearOld, because it reads the old fields.
        this.loadAnimations();
        this.clearOld();
    }

    /**
     * Releases one reference for every image of every loaded animation, the counterpart of the
     * references taken when each AnimData parsed.
     */
    public final void unload() {
        for(int i = this.resourceCount - 1; i >= 0; --i) {
            for(int j = AnimData.getImageCount(this.animations[i]) - 1; j >= 0; --j) {
                ImageCache.release(AnimData.getImageIds(this.animations[i])[j]);
            }
        }

        this.animations = null;
        this.typeIds = null;
        this.resourceIds = null;
        System.gc();
    }

    /**
     * Reads exactly len bytes and keeps the decoded string in lastName.
     */
    private String readString(int len) throws Exception {
        byte[] bytes = new byte[len];

        for(int i = 0; i < len; ++i) {
            bytes[i] = this.stream.readByte();
        }

        this.lastName = new String(bytes, 0, len);
        return this.lastName;
    }

    /**
     * Returns the position of type in Constants.animationTypes, or -1 after printing a message.
     */
    private static int typeIndex(short type) {
        // The do-while compares the first entry before any length check, so the table must not be
        // empty.
        int i = 0;

        do {
            if (type == Constants.animationTypes[i]) {
                return i;
            }

            ++i;
        } while(i != Constants.animationTypes.length);

        System.out.println(new StringBuffer("Type Key Error:").append(type).append(" doesn't exit in type table.").toString());
        return -1;
    }

    /**
     * With nothing loaded, the old fields keep what clearOld left, so no entry can be reused.
     */
    private void swapOut() {
        if (this.animations == null) {
            return;
        }

        this.oldCount = this.resourceCount;
        this.oldTypeIds = this.typeIds;
        this.oldResourceIds = this.resourceIds;
        this.oldAnimations = this.animations;
        this.typeIds = null;
        this.resourceIds = null;
        this.animations = null;
        this.resourceCount = 0;
    }

    private void clearOld() {
        this.oldCount = 0;
        this.oldTypeIds = null;
        this.oldResourceIds = null;
        this.oldAnimations = null;
    }

    /**
     * The first pass reuses matching old entries; the second parses every slot still null from its
     * own .anj file.
     */
    private void loadAnimations() {
        int j;
        int i;
        // Reuse animations already loaded for the same type and resource.
        for(i = 0; i < this.resourceCount; ++i) {
            for(j = 0; j < this.oldCount; ++j) {
                if (this.typeIds[i] == this.oldTypeIds[j] && this.resourceIds[i] == this.oldResourceIds[j]) {
                    this.animations[i] = this.oldAnimations[j];
                    break;
                }
            }
        }

        // Reused objects are now held by animations, so the old array is no longer needed for
        // them.
        this.oldAnimations = null;

        for(i = 0; i < this.resourceCount; ++i) {
            if (this.animations[i] == null) {
                // The resource id becomes the AnimData typeId and thus the image variant used for
                // palette lookup.
                this.animations[i] = new AnimData(this, this.resourceIds[i], null);
                this.animName = Constants.animationNames[typeIndex(this.typeIds[i])];

                try {
                    // The file name is the type's animationNames entry plus ".anj".
                    this.stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer(String.valueOf(this.animName)).append(".anj").toString()));
                } catch (Exception e) {
                    System.out.println(new StringBuffer(String.valueOf(this.animName)).append(".anj not exist!").toString());
                    this.animations[i] = null;
                }

                // Header magic of the .anj format version.
                try {
                    if (this.stream.readInt() != 1634349568) {
                        System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");
                        return;
                    }
                } catch (IOException e) {
                }

                // Free memory is sampled before and after parsing with a collection each time, so
                // memUsed is the bytes the parse kept: 500000 before and 480000 after gives
                // 20000B, printed as 19KB by the shift.
                System.gc();
                this.memUsed = this.runtime.freeMemory();
                if (this.animations[i] != null) {
                    try {
                        // A parse failure is caught, and the entry keeps whatever fields were read
                        // before it.
                        AnimData.loadFrom(this.animations[i]);
                    } catch (Exception e) {
                    }
                }

                System.gc();
                this.memUsed -= this.runtime.freeMemory();

                System.out.println(new StringBuffer(String.valueOf(this.animName)).append(".anj used ").append(this.memUsed).append("B (").append(this.memUsed >> 10).append("KB)").toString());
                try {
                    // The stream is closed and cleared after each file, so getStream only returns
                    // an open stream during a parse.
                    this.stream.close();
                    this.stream = null;
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Returns the slot of a loaded type, or -1 after printing a message; like typeIndex it needs
     * at least one loaded resource.
     */
    public final int indexOfType(short type) {
        int i = 0;

        do {
            if (type == this.typeIds[i]) {
                return i;
            }

            ++i;
        } while(i != this.resourceCount);

        System.out.println(new StringBuffer("Resource Type ").append(type).append(" haven't load.").toString());
        return -1;
    }

    /**
     * Returns the position of an action id within a resource's actions; a miss prints a message
     * and returns 0, so the first action is used instead.
     */
    public final int actionIndex(int resource, int action) {
        int i = 0;

        do {
            if (action == AnimData.getActionIds(this.animations[resource])[i]) {
                return i;
            }

            ++i;
        } while(i != AnimData.getActionCount(this.animations[resource]));

        System.out.println(new StringBuffer("Action ").append(action).append(" not found in ").append(Constants.animationNames[typeIndex(this.typeIds[resource])]).toString());
        return 0;
    }

    public final void paint(Graphics g, int x, int y, int resource, int action, int frame) {
        // Steps at or past the action's step count wrap to 0: with 4 steps, frame 4 draws step 0.
        if (frame >= AnimData.getActionFrameCounts(this.animations[resource])[action]) {
            frame = 0;
        }

        this.frameIdx = AnimData.getSeqTimes(this.animations[resource])[action][frame];
        this.partCount = AnimData.getPartCounts(this.animations[resource])[this.frameIdx];

        for(int i = 0; i < this.partCount; ++i) {
            this.partIdx = AnimData.getPartImageIdx(this.animations[resource])[this.frameIdx][i];
            // Part indices are stored as signed bytes; adding 256 restores 128..255, so a stored
            // -2 becomes sprite 254.
            if (this.partIdx < 0) {
                this.partIdx += 256;
            }

            // Sprite to image index to ImageCache slot.
            this.spriteIdx = AnimData.getImageIds(this.animations[resource])[AnimData.getImageMap(this.animations[resource])[this.partIdx]];
            // Position is the caller's point plus the frame origin plus the part offset: x 100,
            // origin -8 and offset 3 draw at 95.
            this.drawX = x + AnimData.getOriginX(this.animations[resource])[this.frameIdx] + AnimData.getPartOffsetX(this.animations[resource])[this.frameIdx][i];
            this.drawY = y + AnimData.getOriginY(this.animations[resource])[this.frameIdx] + AnimData.getPartOffsetY(this.animations[resource])[this.frameIdx][i];
            // High nibble mirrors horizontally, low nibble flips vertically.
            int trans = 0;
            // Flags 0x10 give 2, 0x01 give 1 and 0x11 give 3, the transform passed to drawRegion.
            if ((AnimData.getPartFlags(this.animations[resource])[this.frameIdx][i] & 240) != 0) {
                trans = 2;
            }

            if ((AnimData.getPartFlags(this.animations[resource])[this.frameIdx][i] & 15) != 0) {
                trans |= 1;
            }

            // Images still queued but not decoded are null and skipped. The clip is left set to
            // the last part's rectangle, and anchor 20 is Graphics.TOP | Graphics.LEFT.
            if (ImageCache.images[this.spriteIdx] != null) {
                g.setClip(this.drawX, this.drawY, AnimData.getClipW(this.animations[resource])[this.partIdx], AnimData.getClipH(this.animations[resource])[this.partIdx]);
                g.drawRegion(ImageCache.images[this.spriteIdx], AnimData.getSrcX(this.animations[resource])[this.partIdx], AnimData.getSrcY(this.animations[resource])[this.partIdx], AnimData.getClipW(this.animations[resource])[this.partIdx], AnimData.getClipH(this.animations[resource])[this.partIdx], trans, this.drawX, this.drawY, 20);
            }
        }

    }

    /**
     * Both accessors exist for AnimData.parse, which reads through the owner's stream.
     */
    public static DataInputStream getStream(Animator animator) {
        return animator.stream;
    }

    public static String readStringFrom(Animator animator, int len) throws Exception {
        return animator.readString(len);
    }
}
