import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The banner endTurn picks and the marks drawHud draws for a throw, given the pins it knocked.
 */
public class BannerTest {
    private GameCanvas canvas;

    // Keeps the texts drawn on the marks row of the frame boxes, left to right.
    static final class MarkRecorder extends Graphics {
        final List<String> marks = new ArrayList<String>();

        public void drawString(String text, int x, int y, int anchor) {
            if (y == Constants.ballOffsetY - 32 + 3) {
                this.marks.add(text);
            }
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipWidth() {
            return 240;
        }

        public int getClipHeight() {
            return 320;
        }

        public void setColor(int color) {
        }

        public void setFont(Font font) {
        }
    }

    @After
    public void tearDown() {
        RecordStorage.deleteStore();
        Phone.stop();
    }

    private static Object call(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = GameScene.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private static Field field(String name) throws Exception {
        Field field = GameScene.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // One throw that knocks the given number of pins, ended as updateBounce ends it; the banner.
    private byte knock(int pins) throws Exception {
        GameScene scene = this.canvas.scene;
        field("resultType").setByte(scene, (byte) -1);
        field("hitIndexes").set(scene, pins == 0 ? null : new int[pins]);
        field("hitCount").setByte(scene, (byte) 0);
        call(scene, "endTurn", new Class<?>[0], new Object[0]);
        return field("resultType").getByte(scene);
    }

    private List<String> marks() throws Exception {
        MarkRecorder recorder = new MarkRecorder();
        call(this.canvas.scene, "drawHud", new Class<?>[]{Graphics.class}, new Object[]{recorder});
        return recorder.marks;
    }

    @Test
    public void bannersAndMarksFollowTheRolls() throws Exception {
        this.canvas = Phone.start();
        Phone.press(this.canvas, Phone.FIRE);
        final GameCanvas canvas = this.canvas;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return canvas.scene.currentState == 14;
            }
        }, 20000);
        synchronized (canvas) {
            // Three strikes: STRIKE, STRIKE, TURKEY.
            assertEquals(4, knock(10));
            assertEquals(4, knock(10));
            assertEquals(5, knock(10));
            // 0 then 10 is a spare, not a strike, and feeds no streak.
            assertEquals(-1, knock(0));
            assertEquals(2, knock(10));
            assertEquals(0, canvas.strikeCount[0]);
            // The boxes now show frames 4–8.
            assertEquals("[0, /]", marks().toString());

            // X, 0, 5 in the tenth frame: no spare.
            for (int f = 4; f < 9; ++f) {
                canvas.rollScores[0][f][0] = 0;
                canvas.rollScores[0][f][1] = 0;
            }
            canvas.frameNo[0] = 9;
            canvas.rollIndex = 0;
            assertEquals(4, knock(10));
            assertEquals(-1, knock(0));
            assertEquals(-1, knock(5));
            List<String> marks = marks();
            assertEquals("[X, 0, 5]", marks.subList(marks.size() - 3, marks.size()).toString());
        }
    }
}
