/*
 * Drives a GameCanvas the way a player would, through Phone's start, press, tap and wait helpers,
 * and then checks the canvas's public score tables, saveSlot and screen pixels. Each test starts
 * its own canvas, and tearDown removes the store after it, so a test never inherits another test's
 * saved game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The single-player game as a player meets it: the menu, a throw, a whole game, leaving and
 * continuing, and exit.
 */
public class GameTest {
    private GameCanvas canvas;

    @After
    public void tearDown() {
        // The constructor reads saveSlot from record 1. A game left there would add 继续游戏 as the
        // first menu item, and a first FIRE would then continue that game instead of starting a
        // single-player one.
        RecordStorage.deleteStore();
        Phone.stop();
    }

    /**
     * closeScene nulls the scene as it reopens the menu, so a null scene marks the return to the
     * menu.
     */
    private void waitForMenu(final GameCanvas canvas) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return canvas.scene == null;
            }
        }, 5000);
    }

    /**
     * Counts the pixels whose colour, with the top byte masked off by 16777215, differs from the
     * background. A count of 0 means the box is still empty.
     */
    private static int inkIn(Image screen, int x, int y, int w, int h, int background) {
        int ink = 0;
        int[] rgb = Phone.pixels(screen, x, y, w, h);
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 16777215) != background) {
                ++ink;
            }
        }
        return ink;
    }

    @Test
    public void startShowsTheMainMenu() {
        this.canvas = Phone.start();
        assertNull(this.canvas.scene);
        // 单人游戏 is the first item, highlighted, and no saved game offers 继续游戏.
        assertEquals(608371, Phone.pixels(Phone.screen(this.canvas), 75, 112, 1, 1)[0] & 16777215);
        // A tap chooses an item.
        Phone.tap(this.canvas, 120, 115);
        // The tap's item is (115 - 110) / 28 = 0. With no save, that is id 1, so newGame(0, 1)
        // runs and gives a one-player scene.
        assertNotNull(this.canvas.scene);
        assertEquals(1, this.canvas.playerCount);
    }

    @Test
    public void oneThrowIsScoredInTheFirstBox() {
        this.canvas = Phone.start();
        Phone.press(this.canvas, Phone.FIRE);
        Phone.waitForState(this.canvas, 14);
        Image before = Phone.screen(this.canvas);
        assertEquals(0, inkIn(before, 10, 281, 16, 13, 15790304));
        Phone.throwBall(this.canvas);
        assertTrue(this.canvas.rollScores[0][0][0] >= 0);
        assertTrue(inkIn(Phone.screen(this.canvas), 10, 281, 16, 13, 15790304) > 0);
    }

    @Test
    public void aWholeGameEndsOnTheScoreScreenAndReturnsToTheMenu() {
        this.canvas = Phone.start();
        Phone.press(this.canvas, Phone.FIRE);
        Phone.waitForState(this.canvas, 14);
        Phone.playUntil(this.canvas, new Phone.Condition() {
            public boolean holds() {
                return canvas.scene.nextState == 16;
            }
        });
        Phone.waitForState(this.canvas, 16);
        // recordRoll counts each settled frame and copies its running total into totalScores. A
        // finished game therefore shows 10 settled frames, and the tenth frame's score equals the
        // total.
        assertEquals(10, this.canvas.rollCount[0]);
        assertEquals(this.canvas.frameScores[0][9], this.canvas.totalScores[0]);
        // The score panel covers the lane.
        assertEquals(5930920, Phone.pixels(Phone.screen(this.canvas), 120, 100, 1, 1)[0] & 16777215);
        // Once the score screen clears holdOn, tick sets started to false, drops the save and goes
        // back to the menu.
        Phone.press(this.canvas, Phone.FIRE);
        waitForMenu(this.canvas);
        assertFalse(this.canvas.started);
        assertNull(GameCanvas.saveSlot);
    }

    @Test
    public void leftSoftKeyLeavesAndContinueTakesTheGameUpAgain() {
        this.canvas = Phone.start();
        Phone.press(this.canvas, Phone.FIRE);
        Phone.waitForState(this.canvas, 14);
        Phone.playUntil(this.canvas, new Phone.Condition() {
            public boolean holds() {
                return canvas.frameNo[0] == 1;
            }
        });
        Phone.waitForState(this.canvas, 14);
        // Fire takes the banner away; only then does the left soft key leave.
        Phone.press(this.canvas, Phone.FIRE);
        Phone.press(this.canvas, Phone.LEFT_SOFT);
        waitForMenu(this.canvas);
        assertTrue(this.canvas.started);
        assertNotNull(GameCanvas.saveSlot);
        // Continuing calls prepareGame, which allocates new tables, so the values are kept in a
        // clone.
        byte[] firstFrame = this.canvas.rollScores[0][0].clone();

        // 继续游戏 is now the first item: from memory.
        Phone.press(this.canvas, Phone.FIRE);
        Phone.waitForState(this.canvas, 14);
        assertEquals(1, this.canvas.frameNo[0]);
        assertArrayEquals(firstFrame, this.canvas.rollScores[0][0]);

        // And from the record store once the MIDlet starts again.
        Phone.stop();
        this.canvas = Phone.start();
        // A fresh canvas starts with started false, so 继续游戏 goes through readSave and startRound
        // from the record.
        assertFalse(this.canvas.started);
        assertNotNull(GameCanvas.saveSlot);
        Phone.press(this.canvas, Phone.FIRE);
        Phone.waitForState(this.canvas, 14);
        assertEquals(1, this.canvas.frameNo[0]);
        assertArrayEquals(firstFrame, this.canvas.rollScores[0][0]);
        // Frame 0 counts as settled only if its score is known; a strike or spare still waiting
        // for its bonus leaves it at -1 and the count at 0.
        assertEquals(this.canvas.frameScores[0][0] >= 0 ? 1 : 0, this.canvas.rollCount[0]);
    }

    @Test
    public void exitDestroysTheMidlet() {
        this.canvas = Phone.start();
        // 退出 is the last item: up from the first reaches it.
        Phone.press(this.canvas, Phone.UP);
        Phone.press(this.canvas, Phone.FIRE);
        assertNull(MidMain.instance);
    }
}
