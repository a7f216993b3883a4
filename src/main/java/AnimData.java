/**
 * Holds one parsed animation resource: the images it draws from, sprite rectangles cut from those
 * images, frames built from positioned parts and boxes, and actions that are sequences of frame
 * steps. Animator constructs it with a resource id, opens the matching stream, then calls
 * loadFrom. parse pulls the tables from the owner's stream in one fixed order, so that stream must
 * sit just past the file header. The static getters hand the internal arrays to Animator, whose
 * lookups and paint index them by action, frame, part and sprite.
 */
public
final class AnimData {
    /**
     * Read as a signed byte; sizes imageIds.
     */
    private byte imageCount;
    /**
     * ImageCache slot numbers returned by loadImage, one per image name, which paint uses to reach
     * ImageCache.images.
     */
    private int[] imageIds;
    /**
     * Passed as the variant to ImageCache.loadImage, where a value of zero or more makes decoding
     * apply a palette file; Animator passes a resource id here.
     */
    private int typeId;
    private short spriteCount;
    /**
     * Per sprite, an index into imageIds naming the image the sprite is cut from.
     */
    private byte[] imageMap;
    /**
     * srcX, srcY, clipW and clipH give each sprite's source rectangle, each read as an unsigned
     * byte in 0..255.
     */
    private short[] srcX;
    private short[] srcY;
    private short[] clipW;
    private short[] clipH;
    private short frameCount;
    private byte[] originX;
    private byte[] originY;
    /**
     * Per frame, the part count and, per part, a sprite index, an offset from the frame origin and
     * transform flags that paint decodes.
     */
    private byte[] partCounts;
    private byte[][] partImageIdx;
    private byte[][] partOffsetX;
    private byte[][] partOffsetY;
    private byte[][] partFlags;
    /**
     * Per frame, the box count and per box its type, position and size; a frame's box arrays stay
     * null when its count is zero or less.
     */
    private byte[] boxCount;
    private byte[][] boxType;
    private byte[][] boxX;
    private byte[][] boxY;
    private short[][] boxW;
    private short[][] boxH;
    /**
     * Actions are looked up by id in actionIds; actionFrameCounts gives each action's step count,
     * and each step stores two shorts, one in seqFrameIdx and one in seqTimes.
     */
    private int actionCount;
    private short[] actionIds;
    private short[] actionFrameCounts;
    private short[][] seqFrameIdx;
    private short[][] seqTimes;
    public final Animator owner;

    /**
     * Only stores the owner and id; every table stays null until parse runs.
     */
    private AnimData(Animator owner, int typeId) {
        this.owner = owner;
        this.typeId = typeId;
    }

    /**
     * Reads, in order, the image list, the sprite table, the frames with their boxes and parts,
     * then the actions; any change to this order breaks every field read after it.
     */
    private void parse() throws Exception {
        this.imageCount = Animator.getStream(this.owner).readByte();
        this.imageIds = new int[this.imageCount];

        int i;
        for(i = 0; i < this.imageCount; ++i) {
            // Each name is preceded by a short that is 3 more than the byte count, so a stored 12
            // reads a 9-byte name. Registering a name only raises its slot's reference count and
            // queues it; no image is decoded here.
            this.imageIds[i] = ImageCache.loadImage(Animator.readStringFrom(this.owner, Animator.getStream(this.owner).readShort() - 3), this.typeId);
        }

        // Read unsigned, so up to 255 sprites.
        this.spriteCount = (short)Animator.getStream(this.owner).readUnsignedByte();
        this.imageMap = new byte[this.spriteCount];
        this.srcX = new short[this.spriteCount];
        this.srcY = new short[this.spriteCount];
        this.clipW = new short[this.spriteCount];
        this.clipH = new short[this.spriteCount];

        for(i = 0; i < this.spriteCount; ++i) {
            this.imageMap[i] = Animator.getStream(this.owner).readByte();
            this.srcX[i] = (short)Animator.getStream(this.owner).readUnsignedByte();
            this.srcY[i] = (short)Animator.getStream(this.owner).readUnsignedByte();
            this.clipW[i] = (short)Animator.getStream(this.owner).readUnsignedByte();
            this.clipH[i] = (short)Animator.getStream(this.owner).readUnsignedByte();
        }

        this.frameCount = Animator.getStream(this.owner).readShort();
        this.originX = new byte[this.frameCount];
        this.originY = new byte[this.frameCount];
        this.boxCount = new byte[this.frameCount];
        this.boxType = new byte[this.frameCount][];
        this.boxX = new byte[this.frameCount][];
        this.boxY = new byte[this.frameCount][];
        this.boxW = new short[this.frameCount][];
        this.boxH = new short[this.frameCount][];
        this.partCounts = new byte[this.frameCount];
        this.partImageIdx = new byte[this.frameCount][];
        this.partOffsetX = new byte[this.frameCount][];
        this.partOffsetY = new byte[this.frameCount][];
        this.partFlags = new byte[this.frameCount][];

        for(i = 0; i < this.frameCount; ++i) {
            this.originX[i] = Animator.getStream(this.owner).readByte();
            this.originY[i] = Animator.getStream(this.owner).readByte();
            this.boxCount[i] = Animator.getStream(this.owner).readByte();
            int j;
            // Box arrays are only allocated for a positive count.
            if (this.boxCount[i] > 0) {
                this.boxType[i] = new byte[this.boxCount[i]];
                this.boxX[i] = new byte[this.boxCount[i]];
                this.boxY[i] = new byte[this.boxCount[i]];
                this.boxW[i] = new short[this.boxCount[i]];
                this.boxH[i] = new short[this.boxCount[i]];

                for(j = 0; j < this.boxCount[i]; ++j) {
                    this.boxType[i][j] = Animator.getStream(this.owner).readByte();
                    this.boxX[i][j] = Animator.getStream(this.owner).readByte();
                    this.boxY[i][j] = Animator.getStream(this.owner).readByte();
                    this.boxW[i][j] = (short)Animator.getStream(this.owner).readUnsignedByte();
                    this.boxH[i][j] = (short)Animator.getStream(this.owner).readUnsignedByte();
                }
            }

            // Part arrays are allocated even for a count of zero, giving empty arrays that paint
            // can loop over without a null check.
            this.partCounts[i] = Animator.getStream(this.owner).readByte();
            this.partImageIdx[i] = new byte[this.partCounts[i]];
            this.partOffsetX[i] = new byte[this.partCounts[i]];
            this.partOffsetY[i] = new byte[this.partCounts[i]];
            this.partFlags[i] = new byte[this.partCounts[i]];

            for(j = 0; j < this.partCounts[i]; ++j) {
                this.partImageIdx[i][j] = Animator.getStream(this.owner).readByte();
                this.partOffsetX[i][j] = Animator.getStream(this.owner).readByte();
                this.partOffsetY[i][j] = Animator.getStream(this.owner).readByte();
                this.partFlags[i][j] = Animator.getStream(this.owner).readByte();
            }
        }

        // Read as a signed byte, unlike the short counts of frames and steps.
        this.actionCount = Animator.getStream(this.owner).readByte();
        this.actionIds = new short[this.actionCount];
        this.actionFrameCounts = new short[this.actionCount];
        this.seqFrameIdx = new short[this.actionCount][];
        this.seqTimes = new short[this.actionCount][];

        for(i = 0; i < this.actionCount; ++i) {
            this.actionIds[i] = Animator.getStream(this.owner).readShort();
            this.actionFrameCounts[i] = Animator.getStream(this.owner).readShort();
            this.seqFrameIdx[i] = new short[this.actionFrameCounts[i]];
            this.seqTimes[i] = new short[this.actionFrameCounts[i]];

            for(int j = 0; j < this.actionFrameCounts[i]; ++j) {
                this.seqFrameIdx[i][j] = Animator.getStream(this.owner).readShort();
                this.seqTimes[i][j] = Animator.getStream(this.owner).readShort();
            }
        }

    }

    /**
     * All getters return the internal arrays themselves, so a caller that writes into one changes
     * this animation for every later draw.
     */
    public static byte getImageCount(AnimData a) {
        return a.imageCount;
    }

    public static int[] getImageIds(AnimData a) {
        return a.imageIds;
    }

    /**
     * The third argument is never read.
     */
    public AnimData(Animator owner, int typeId, AnimData unused) {
        this(owner, typeId);
    }

    /**
     * Throws whatever the stream throws, such as an EOFException when the data ends early; the
     * fields read before that point stay set.
     */
    public static void loadFrom(AnimData a) throws Exception {
        a.parse();
    }

    public static short[] getActionIds(AnimData a) {
        return a.actionIds;
    }

    public static int getActionCount(AnimData a) {
        return a.actionCount;
    }

    public static short[] getActionFrameCounts(AnimData a) {
        return a.actionFrameCounts;
    }

    public static short[][] getSeqTimes(AnimData a) {
        return a.seqTimes;
    }

    public static byte[] getOriginX(AnimData a) {
        return a.originX;
    }

    public static byte[] getPartCounts(AnimData a) {
        return a.partCounts;
    }

    public static byte[][] getPartImageIdx(AnimData a) {
        return a.partImageIdx;
    }

    public static byte[] getImageMap(AnimData a) {
        return a.imageMap;
    }

    public static byte[][] getPartOffsetX(AnimData a) {
        return a.partOffsetX;
    }

    public static byte[] getOriginY(AnimData a) {
        return a.originY;
    }

    public static byte[][] getPartOffsetY(AnimData a) {
        return a.partOffsetY;
    }

    public static byte[][] getPartFlags(AnimData a) {
        return a.partFlags;
    }

    public static short[] getClipW(AnimData a) {
        return a.clipW;
    }

    public static short[] getClipH(AnimData a) {
        return a.clipH;
    }

    public static short[] getSrcX(AnimData a) {
        return a.srcX;
    }

    public static short[] getSrcY(AnimData a) {
        return a.srcY;
    }
}
