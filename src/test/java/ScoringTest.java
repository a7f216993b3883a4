/*
 * Drives the canvas's score bookkeeping directly: each test writes pin counts into the roll
 * tables, then calls recordRoll as the game would. Most checks read frameScores, where -1 marks a
 * frame still waiting for rolls; rollCount, which reaches 10 only once the tenth frame is over;
 * and totalScores. The last test instead runs the real throw on a game resumed in the tenth frame.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ten-pin rules that recordRoll keeps in the score tables.
 */
public class ScoringTest {
    private GameCanvas canvas;

    @Before
    public void setUp() {
        this.canvas = Phone.start();
        // Set before prepareGame, so the game is readied for a single player and only index 0 of
        // each table is used.
        this.canvas.playerCount = 1;
        this.canvas.prepareGame();
    }

    @After
    public void tearDown() {
        // The record store lives in files and outlasts a restart, so a game saved here would
        // otherwise change the next test's menu.
        RecordStorage.deleteStore();
        Phone.stop();
    }

    // Records one roll as endTurn does: the tenth frame's third roll goes to tenthBonus.
    private void roll(int frame, int index, int pins) {
        if (index < 2) {
            this.canvas.rollScores[0][frame][index] = (byte) pins;
        } else {
            this.canvas.tenthBonus[0] = (byte) pins;
        }
        this.canvas.recordRoll();
    }

    private void openFrames(int count) {
        // Each frame gets two gutter balls, so every frame scores 0 and the frames after it start
        // from a total of 0.
        for (int f = 0; f < count; ++f) {
            roll(f, 0, 0);
            roll(f, 1, 0);
        }
    }

    @Test
    public void openFramesAddUpAndMarksWaitForTheirBonus() {
        roll(0, 0, 3);
        assertEquals(-1, this.canvas.frameScores[0][0]);
        roll(0, 1, 4);
        assertEquals(7, this.canvas.frameScores[0][0]);
        // A spare waits for one roll, a strike for two.
        roll(1, 0, 6);
        roll(1, 1, 4);
        assertEquals(-1, this.canvas.frameScores[0][1]);
        roll(2, 0, 10);
        // The spare in frame 1 takes frame 2's first ball: 6 + 4 + 10 = 20, added to frame 0's 7
        // gives 27.
        assertEquals(27, this.canvas.frameScores[0][1]);
        roll(3, 0, 3);
        assertEquals(-1, this.canvas.frameScores[0][2]);
        roll(3, 1, 4);
        // The strike takes the next two balls: 10 + 3 + 4 = 17, so 27 + 17 = 44; open frame 3 then
        // adds its 7 for 51.
        assertEquals(44, this.canvas.frameScores[0][2]);
        assertEquals(51, this.canvas.frameScores[0][3]);
        assertEquals(4, this.canvas.rollCount[0]);
        assertEquals(51, this.canvas.totalScores[0]);
        // A 0 then 10 is a spare.
        roll(4, 0, 0);
        roll(4, 1, 10);
        roll(5, 0, 5);
        // 0 + 10 + 5 = 15, so 51 + 15 = 66.
        assertEquals(66, this.canvas.frameScores[0][4]);
    }

    @Test
    public void theTenthFrameEndsAfterItsBonusBall() {
        openFrames(9);
        roll(9, 0, 7);
        roll(9, 1, 3);
        assertEquals(9, this.canvas.rollCount[0]);
        assertEquals(-1, this.canvas.frameScores[0][9]);
        roll(9, 2, 5);
        assertEquals(10, this.canvas.rollCount[0]);
        // The spare and its bonus give 7 + 3 + 5 = 15 on nine frames of 0.
        assertEquals(15, this.canvas.totalScores[0]);
    }

    @Test
    public void anOpenTenthFrameEndsAfterTwoRolls() {
        openFrames(9);
        roll(9, 0, 10);
        roll(9, 1, 3);
        assertEquals(9, this.canvas.rollCount[0]);
        // Starts a fresh game in the same test, so the second set of rolls counts from frame 0
        // again.
        this.canvas.prepareGame();
        openFrames(9);
        roll(9, 0, 4);
        assertEquals(9, this.canvas.rollCount[0]);
        roll(9, 1, 5);
        assertEquals(10, this.canvas.rollCount[0]);
        // Neither ball was a mark, so 4 + 5 = 9 closes the tenth frame with no bonus.
        assertEquals(9, this.canvas.totalScores[0]);
    }

    @Test
    public void twelveStrikesMake300() {
        for (int f = 0; f < 9; ++f) {
            roll(f, 0, 10);
        }
        roll(9, 0, 10);
        roll(9, 1, 10);
        assertEquals(9, this.canvas.rollCount[0]);
        roll(9, 2, 10);
        assertEquals(10, this.canvas.rollCount[0]);
        // Each frame scores 10 + 10 + 10 = 30, and ten of them make 300.
        assertEquals(300, this.canvas.totalScores[0]);
        assertEquals(30, this.canvas.frameScores[0][0]);
    }

    @Test
    public void theLastBonusBallOpensTheScoreScreen() {
        // A game taken up in the tenth frame after a spare: the bonus ball is next.
        Phone.press(this.canvas, Phone.FIRE);
        final GameCanvas canvas = this.canvas;
        Phone.waitForState(canvas, 14);
        // The tables are changed while holding the canvas's lock, in the same way MultiPlayerTest
        // locks it to change the scene's state.
        synchronized (canvas) {
            openFrames(9);
            roll(9, 0, 7);
            roll(9, 1, 3);
            canvas.frameNo[0] = 9;
            canvas.rollIndex = 2;
        }
        // Position, aim and power: the third fire throws the ball.
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.FIRE);
        Phone.waitForState(canvas, 17);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return canvas.scene.currentState != 17;
            }
        }, 20000);
        // State 16 is the score table, which follows once the last ball of the game has been
        // rolled.
        assertEquals(16, canvas.scene.currentState);
        assertEquals(10, canvas.rollCount[0]);
    }
}
