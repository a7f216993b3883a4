import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts MidMain in MicroEmulator's headless host, as the phone does, and drives its canvas
 * with key codes and taps.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int CLEAR = -8;

    interface Condition {
        boolean holds();
    }

    // Starts the MIDlet; the record store lives in files under user.home, so it outlasts a restart.
    static GameCanvas start() {
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "MidMain"});
        waitFor(new Condition() {
            public boolean holds() {
                return MidMain.display != null && MidMain.display.getCurrent() instanceof GameCanvas;
            }
        }, 10000);
        return (GameCanvas) MidMain.display.getCurrent();
    }

    static void stop() {
        if (MidMain.instance != null) {
            MidMain.instance.destroyApp(true);
        }
    }

    static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    // Presses the keys named by characters: digits, * and #, whose key codes are their own.
    static void type(GameCanvas canvas, String keys) {
        for (int i = 0; i < keys.length(); ++i) {
            press(canvas, keys.charAt(i));
        }
    }

    static void tap(GameCanvas canvas, int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void waitForState(final GameCanvas canvas, final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                GameScene scene = canvas.scene;
                return scene != null && scene.currentState == state;
            }
        }, 20000);
    }

    // From the lane: position, aim, power, the third fire throws; back on the lane after the pins.
    static void throwBall(GameCanvas canvas) {
        press(canvas, FIRE);
        press(canvas, FIRE);
        press(canvas, FIRE);
        waitForState(canvas, 17);
        waitForState(canvas, 14);
    }

    // Presses fire as a player who always goes on would, until the condition holds.
    static void playUntil(GameCanvas canvas, Condition condition) {
        long end = System.currentTimeMillis() + 240000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game stalled");
            }
            press(canvas, FIRE);
            sleep(100);
        }
    }

    // From the main menu with no saved game: 多人游戏, two players named "a" and "e".
    static void startTwoPlayers(GameCanvas canvas) {
        press(canvas, DOWN);
        press(canvas, FIRE);
        press(canvas, FIRE);
        type(canvas, "2");
        press(canvas, FIRE);
        type(canvas, "33");
        press(canvas, FIRE);
        waitForState(canvas, 14);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // What the canvas shows now, as the phone's screen would.
    static Image screen(GameCanvas canvas) {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int[] pixels(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }
}
