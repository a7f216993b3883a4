import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 帮助, and the TextLayout rules its pages rest on: wrapping at the width, page breaks, %n% and
 * colour runs.
 */
public class HelpTest {
    private GameCanvas canvas;
    private Font font;

    @Before
    public void setUp() {
        // Fonts come from the phone.
        this.canvas = Phone.start();
        this.font = Font.getFont(64, 0, 8);
    }

    @After
    public void tearDown() {
        Phone.stop();
    }

    private static TextRecorder draw(TextLayout layout, int page) {
        TextRecorder recorder = new TextRecorder();
        layout.draw(recorder, 0, 0, page, 20);
        return recorder;
    }

    // The texts the canvas draws now.
    private List<String> screen() {
        TextRecorder recorder = new TextRecorder();
        this.canvas.paint(recorder);
        return recorder.texts;
    }

    @Test
    public void helpShowsATipAPageAndGoesBack() {
        // 帮助 is the fourth item with no saved game.
        Phone.press(this.canvas, Phone.DOWN);
        Phone.press(this.canvas, Phone.DOWN);
        Phone.press(this.canvas, Phone.DOWN);
        Phone.press(this.canvas, Phone.FIRE);
        TextRecorder page = new TextRecorder();
        this.canvas.paint(page);
        assertEquals("摆放球", page.texts.get(0));
        // Every line of the tip, drawn before the soft-key labels (the left one empty), stands
        // inside the panel.
        for (int i = 0; !page.texts.get(i).isEmpty(); ++i) {
            assertTrue(page.ys.get(i) >= 50 && page.ys.get(i) + this.font.getHeight() <= 270);
        }
        Phone.press(this.canvas, Phone.FIRE);
        assertEquals("力量", screen().get(0));
        Phone.press(this.canvas, Phone.RIGHT_SOFT);
        assertTrue(screen().contains("帮助"));
    }

    @Test
    public void wordsWrapWholeAtTheWidth() {
        TextLayout layout = new TextLayout();
        // The lines are width - 4 wide: "abcdefgh" fills one.
        layout.setSize(this.font.stringWidth("abcdefgh") + 4, 200);
        layout.setText("ab abcdefgh%n%abcdefghabcd");
        // A word that fits a line of its own moves there whole; one wider than a line breaks
        // where the line is full.
        assertEquals("[ab , abcdefgh, abcdefgh, abcd]", draw(layout, 0).texts.toString());
    }

    @Test
    public void pagesBreakWhenFullAndAtTheirMarker() {
        TextLayout layout = new TextLayout();
        // Two lines to a page.
        layout.setSize(200, 2 * this.font.getHeight() + 2);
        layout.setText("one%n%two%n%three%p%four");
        assertEquals("[one, two]", draw(layout, 0).texts.toString());
        assertEquals("[three]", draw(layout, 1).texts.toString());
        assertEquals("[four]", draw(layout, 2).texts.toString());
        // An empty text has no lines.
        layout.setText("");
        assertEquals("[]", draw(layout, -1).texts.toString());
    }

    @Test
    public void aColourRunChangesTheColourWithinALine() {
        TextLayout layout = new TextLayout();
        layout.setSize(200, 200);
        layout.setText("ab%c0%cd%c%ef%n%gh");
        TextRecorder recorder = draw(layout, 0);
        assertEquals("[ab, cd, ef, gh]", recorder.texts.toString());
        assertEquals("[16777215, 16711680, 16777215, 16777215]", recorder.colors.toString());
        // %n% starts a new row.
        assertEquals(recorder.ys.get(0), recorder.ys.get(2));
        assertEquals(recorder.ys.get(0) + this.font.getHeight() + 2, (int) recorder.ys.get(3));
        // A run that starts on a line's last character still draws it.
        layout.setText("ab%c0%c");
        assertEquals("[ab, c]", draw(layout, 0).texts.toString());
    }

    @Test
    public void alignedLinesAreMeasuredWhole() {
        TextLayout layout = new TextLayout();
        layout.setSize(200, 200);
        layout.setText("abc");
        int width = this.font.stringWidth("abc");
        TextRecorder recorder = new TextRecorder();
        // 24 is Graphics.TOP | Graphics.RIGHT, 17 TOP | HCENTER.
        layout.draw(recorder, 0, 0, 0, 24);
        layout.draw(recorder, 0, 0, 0, 17);
        assertEquals("[" + (198 - width) + ", " + ((196 - width) >> 1) + "]", recorder.xs.toString());
    }
}
