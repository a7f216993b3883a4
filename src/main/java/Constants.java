/**
 * Holds the game's fixed tables and layout values, all set once by the static initializer when the
 * class is first used. Screen positions are computed from Screen.screenWidth and
 * Screen.screenHeight at that moment, so Screen's sizes must be set before any Constants field is
 * read, and later changes to them are not seen here. Image IDs are numbered in step with
 * imageNames, so each ID indexes its own name. SoundPlayer reads soundFormats to pick each sound's
 * file type.
 */
public final class Constants {
    public static final int hudOffsetX;

    public static final int hudOffsetY;

    public static final byte[] shadowOffsets;

    public static final byte[] shadowSizes;

    public static final int boxBottom;

    public static final int[] labelHeights;

    public static final int[] pinRowX;

    public static final int[] pinRowY;

    public static final char[] digitChars;

    public static final byte[][] keyLetters;

    public static char[] punctuationChars;

    public static final int[] xOffsets;

    public static final int[] powerLevels;

    public static final String[] imageNames;

    private static int nextId;

    public static final int bg1Id;

    public static final int bg2Id;

    public static final int bg3Id;

    public static final int ballHandId;

    public static final int bottleId;

    public static final int shadowId;

    public static final int kuang1Id;

    public static final int kuang2Id;

    public static final int kuang3Id;

    public static final int poundId;

    public static final int starId;

    public static final int bowlingId;

    public static final int lightId;

    public static final int light2Id;

    public static final int cueFoulId;

    public static final int roundId;

    public static final int processPositionId;

    public static final int processThrowId;

    public static final int energy1Id;

    public static final int energy2Id;

    public static final int stickId;

    public static final int touch2Id;

    public static int[] soundFormats;

    public static String[] animationNames;

    public static int[] animationIds;

    public static final byte[] animationTypes;

    public static final int[] rowStarts;

    public static final int buttonY;

    public static final int powerBarY;

    public static final int powerBarX;

    public static final int[] stageOffsets;

    public static final int[] spinRates;

    public static final byte[] spinSteps;

    public static final int[] sinTable;

    public static final int[] cosTable;

    static {
        // These are computed once at class initialization; a screen 240 wide and 320 high, for
        // example, gives 222 and 184.
        hudOffsetX = Screen.screenWidth - 18;
        hudOffsetY = Screen.screenHeight - 76 - 60;

        shadowOffsets = new byte[]{
            9,
            7
        };
        shadowSizes = new byte[]{
            12,
            10
        };
        boxBottom = Screen.screenHeight - 10;
        // [0] is the height of the bold small font that writes the frame scores, which sit this
        // far above the bottom of their box.
        labelHeights = new int[]{
            13
        };

        pinRowX = new int[]{
            48,
            69,
            90,
            112
        };
        pinRowY = new int[]{
            132,
            146,
            158,
            170
        };
        // Each key's letters come first and its digit right after them, so key 2's group is 'a',
        // 'b', 'c' at indices 2 to 4 with '2' at index 5; keys 0 and 1 have a digit only.
        digitChars = new char[]{
            '0',
            '1',
            'a',
            'b',
            'c',
            '2',
            'd',
            'e',
            'f',
            '3',
            'g',
            'h',
            'i',
            '4',
            'j',
            'k',
            'l',
            '5',
            'm',
            'n',
            'o',
            '6',
            'p',
            'q',
            'r',
            's',
            '7',
            't',
            'u',
            'v',
            '8',
            'w',
            'x',
            'y',
            'z',
            '9'
        };
        // Row k is {start, count} into digitChars for key k, with the digit at start + count: {2,
        // 3} gives 'a' to 'c' and then '2' at index 5, while {0, 0} and {1, 0} give the bare
        // digits '0' and '1'.
        keyLetters = new byte[][]{
            new byte[]{
                0,
                0
            },
            new byte[]{
                1,
                0
            },
            new byte[]{
                2,
                3
            },
            new byte[]{
                6,
                3
            },
            new byte[]{
                10,
                3
            },
            new byte[]{
                14,
                3
            },
            new byte[]{
                18,
                3
            },
            new byte[]{
                22,
                4
            },
            new byte[]{
                27,
                3
            },
            new byte[]{
                31,
                4
            }
        };
        punctuationChars = new char[]{
            '.',
            ',',
            '/',
            '?',
            '!',
            '"',
            ':',
            '$',
            '@',
            '(',
            ')'
        };
        // Fifteen offsets mirrored around the middle entry, index 7, which is 0; entry 7 - k is
        // the negation of entry 7 + k.
        xOffsets = new int[]{
            -530,
            -450,
            -364,
            -290,
            -212,
            -140,
            -69,
            0,
            69,
            140,
            212,
            290,
            364,
            450,
            530
        };

        // Rises from 0 to 1000 in four steps.
        powerLevels = new int[]{
            0,
            391,
            809,
            1000
        };
        // The order here fixes the image IDs assigned below; inserting, removing or moving a name
        // shifts every later ID.
        imageNames = new String[]{
            "bg1",
            "bg2",
            "bg3",
            "ball_hand",
            "bottle",
            "shadow",
            "kuang1",
            "kuang2",
            "kuang3",
            "pound",
            "star",
            "bowling",
            "light",
            "light2",
            "cue_foul",
            "cue_gutter",
            "cue_spare",
            "cue_split",
            "cue_strike",
            "cue_turkey",
            "round",
            "process_position",
            "process_throw",
            "energy1",
            "energy2",
            "stick",
            "touch1",
            "touch2"
        };
        nextId = 0;
        // Each ID is the index of its name in imageNames, so bg1Id is 0 and cueFoulId is 14.
        bg1Id = nextId++;
        bg2Id = nextId++;
        bg3Id = nextId++;
        ballHandId = nextId++;
        bottleId = nextId++;
        shadowId = nextId++;
        kuang1Id = nextId++;
        kuang2Id = nextId++;
        kuang3Id = nextId++;
        poundId = nextId++;
        starId = nextId++;
        bowlingId = nextId++;
        lightId = nextId++;
        light2Id = nextId++;
        cueFoulId = nextId++;
        // These five steps pass over cue_gutter, cue_spare, cue_split, cue_strike and cue_turkey
        // (indices 15 to 19), which get no constant, so roundId lands on 20 to match "round".
        nextId++;
        nextId++;
        nextId++;
        nextId++;
        nextId++;
        roundId = nextId++;
        processPositionId = nextId++;
        processThrowId = nextId++;
        energy1Id = nextId++;
        energy2Id = nextId++;
        stickId = nextId++;
        // Steps over touch1 at index 26, leaving touch2Id at 27.
        nextId++;
        touch2Id = nextId++;
        // SoundPlayer.loadSound indexes this by sound number minus one, and there 1 selects MIDI
        // and 2 WAV, so sound 1 loads /1.mid and sounds 2 to 4 load .wav files.
        soundFormats = new int[]{
            1,
            2,
            2,
            2
        };

        animationNames = new String[]{
            "qiu",
            "qiuping"
        };
        animationIds = new int[]{
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1
        };
        animationTypes = new byte[]{
            0,
            1
        };

        // Descending, with gaps of 3, 2 and 1 between neighbours.
        rowStarts = new int[]{
            6,
            3,
            1,
            0
        };

        // The same 76 appears in hudOffsetY, buttonY and powerBarY, so moving that band means
        // changing all three; a screen 320 high gives buttonY 246 and powerBarY 154.
        buttonY = Screen.screenHeight - 76 + 2;
        powerBarY = Screen.screenHeight - 80 - 76 - 10;
        powerBarX = Screen.screenWidth - 20 - 2;
        // [0] puts a launched ball where it was held (screenHeight - 66). [1]–[15] are the ball's
        // half width at each stage, negated, so the lane clamps keep the whole ball inside.
        stageOffsets = new int[]{
            -66,
            -12,
            -12,
            -11,
            -11,
            -10,
            -10,
            -9,
            -9,
            -8,
            -8,
            -7,
            -7,
            -6,
            -6,
            -5
        };

        spinRates = new int[]{
            15,
            14,
            13,
            12,
            11,
            10,
            9,
            9,
            8,
            8,
            7,
            6,
            5,
            5,
            4
        };
        // One swing from 0 up to 2, down to -2 and back to 0, starting and ending at 0.
        spinSteps = new byte[]{
            0,
            1,
            2,
            1,
            0,
            -1,
            -2,
            -1,
            0
        };
        // Sine in thousandths at steps of 22.5 degrees, starting one step in: entry i is 1000 *
        // sin((i + 1) * 22.5°), so entry 0 is 383 for 22.5° and entry 15 is 0 for 360°.
        sinTable = new int[]{
            383,
            707,
            924,
            1000,
            924,
            707,
            383,
            0,
            -383,
            -707,
            -924,
            -1000,
            -924,
            -707,
            -383,
            0
        };
        // Cosine on the same steps as sinTable: entry 3 is 0 for 90° and entry 15 is 1000 for
        // 360°, so the two tables at one index give a point on a circle of radius 1000.
        cosTable = new int[]{
            924,
            707,
            383,
            0,
            -383,
            -707,
            -924,
            -1000,
            -924,
            -707,
            -383,
            0,
            383,
            707,
            924,
            1000
        };

    }
}
