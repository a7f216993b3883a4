import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

/**
 * The banner endTurn picks and the marks drawHud draws for a throw, given the pins it knocked.
 */
public class BannerTest {
    private GameCanvas canvas;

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
        TextRecorder recorder = new TextRecorder();
        call(this.canvas.scene, "drawHud", new Class<?>[]{Graphics.class}, new Object[]{recorder});
        // The marks row of the frame boxes.
        return recorder.row(Constants.boxBottom - 32 + 3);
    }

    @Test
    public void bannersAndMarksFollowTheRolls() throws Exception {
        this.canvas = Phone.start();
        Phone.press(this.canvas, Phone.FIRE);
        final GameCanvas canvas = this.canvas;
        Phone.waitForState(canvas, 14);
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

    @Test
    public void eachPlayerKeepsHisOwnStrikeStreak() throws Exception {
        this.canvas = Phone.start();
        Phone.startTwoPlayers(this.canvas);
        synchronized (this.canvas) {
            assertEquals(4, knock(10));
            assertEquals(1, this.canvas.currentPlayer);
            assertEquals(4, knock(10));
            assertEquals(4, knock(10));
            assertEquals(2, this.canvas.strikeCount[0]);
            assertEquals(1, this.canvas.strikeCount[1]);
            knock(0);
            knock(0);
            assertEquals(0, this.canvas.strikeCount[1]);
            // Player 1's third strike in a row.
            assertEquals(5, knock(10));
        }
    }
}
