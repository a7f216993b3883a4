/**
 * Holds fixed 240 by 320 screen metrics, whose centre initScreen sets to 120, 160, and maps device
 * key codes to the game's key indices.
 */
public
final class Screen {
    static private final int[] SCREEN_STRATEGY_DEFAULT = new int[]{0, 383, 500, 707, 866, 924, 1000};
    static private final int[] SCREEN_STRATEGY_EXACT = new int[]{0, 414, 577, 1000, 1732, 2414, -1};
    static public int screenWidth;
    static public int screenHeight;
    static public int centerX;
    static public int centerY;
    static public int reservedE = 0;
    static public int fontHeight = 0;
    static public int phase = 0;

    static public void initScreen() {
        screenWidth = 240;
        screenHeight = 320;
        phase = 0;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    // Maps a raw key code to the game's key index; digit keys become 10..19.
    static public int mapKeyCode(int keyCode) {
        // Codes not handled below give 0.
        int key = 0;
        if (keyCode >= 48 && keyCode <= 57) {
            // Key code 53 maps to 15.
            key = 10 + (keyCode - 48);
        } else {
            if (keyCode == -8) {
                key = 38;
                return key;
            }

            // The codes for '*' (42) and '#' (35) map to themselves.
            if (keyCode == 42) {
                key = 42;
                return key;
            }

            if (keyCode == 35) {
                key = 35;
                return key;
            }

            // Each negative code from -1 to -7 gets its own index, and -8 gives 38.
            switch(keyCode) {
            case -7:
                key = 3;
                break;
            case -6:
                key = 7;
                break;
            case -5:
                key = 5;
                break;
            case -4:
                key = 6;
                break;
            case -3:
                key = 4;
                break;
            case -2:
                key = 8;
                break;
            case -1:
                key = 2;
            }
        }

        return key;
    }
}
