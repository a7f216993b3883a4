import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/**
 * 多人游戏: the player count, names typed on the keypad, turns and the score table.
 */
public class MultiPlayerTest {
    private GameCanvas canvas;

    @After
    public void tearDown() {
        RecordStorage.deleteStore();
        Phone.stop();
    }

    @Test
    public void twoNamedPlayersTakeTurnsAndShareTheScoreTable() {
        this.canvas = Phone.start();
        Phone.startTwoPlayers(this.canvas);
        final GameCanvas canvas = this.canvas;
        assertEquals(1, canvas.playerMode);
        assertArrayEquals(new String[]{"a", "e"}, canvas.playerNames);
        assertEquals(0, canvas.currentPlayer);
        Phone.playUntil(this.canvas, new Phone.Condition() {
            public boolean holds() {
                return canvas.currentPlayer == 1;
            }
        });
        assertEquals(1, canvas.frameNo[0]);
        assertEquals(0, canvas.frameNo[1]);
        Phone.playUntil(this.canvas, new Phone.Condition() {
            public boolean holds() {
                return canvas.currentPlayer == 0;
            }
        });
        assertEquals(1, canvas.frameNo[1]);

        synchronized (canvas) {
            canvas.scene.nextState = 16;
        }
        Phone.waitForState(canvas, 16);
        TextRecorder table = new TextRecorder();
        canvas.paint(table);
        int first = table.ys.get(table.texts.indexOf("a"));
        int second = table.ys.get(table.texts.indexOf("e"));
        assertEquals(table.row(first).toString(), "[玩家1, a, " + canvas.totalScores[0] + "]");
        assertEquals(table.row(second).toString(), "[玩家2, e, " + canvas.totalScores[1] + "]");
        // Rows stand a font height and more apart.
        assertEquals(canvas.font.getHeight() + 6, second - first);
    }

    @Test
    public void namesAreTypedAsOnAPhoneKeypad() {
        this.canvas = Phone.start();
        Phone.press(this.canvas, Phone.DOWN);
        Phone.press(this.canvas, Phone.FIRE);
        // Up from 2 players: 3.
        Phone.press(this.canvas, Phone.UP);
        Phone.press(this.canvas, Phone.FIRE);
        // An empty name is refused.
        Phone.press(this.canvas, Phone.FIRE);
        assertNull(this.canvas.playerNames[0]);
        // Repeats cycle a key's letters, right or another key starts a new one, 0 types itself,
        // * cycles the punctuation and clear deletes.
        Phone.type(this.canvas, "44");
        Phone.press(this.canvas, Phone.RIGHT);
        Phone.type(this.canvas, "4500**");
        Phone.press(this.canvas, Phone.CLEAR);
        Phone.type(this.canvas, "9999");
        Phone.press(this.canvas, Phone.FIRE);
        assertEquals("hgj00z", this.canvas.playerNames[0]);
        // After the letters comes the digit, then the first letter again; eight characters at most.
        Phone.type(this.canvas, "2222222220000000001");
        Phone.press(this.canvas, Phone.LEFT_SOFT);
        assertEquals("a0000000", this.canvas.playerNames[1]);
        Phone.type(this.canvas, "77777");
        Phone.press(this.canvas, Phone.FIRE);
        assertArrayEquals(new String[]{"hgj00z", "a0000000", "7"}, this.canvas.playerNames);
        Phone.waitForState(this.canvas, 14);
        assertEquals(3, this.canvas.playerCount);
    }
}
