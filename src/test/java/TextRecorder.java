/*
 * Stands in for a screen in the tests: the canvas or a TextLayout draws onto it, and the tests
 * then compare the texts it kept, their positions and colours, or pick out one row by its y.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that keeps the texts drawn on it, in order, with their x, y and colour, and draws
 * nothing.
 */
final class TextRecorder extends Graphics {
    final List<String> texts = new ArrayList<String>();
    final List<Integer> xs = new ArrayList<Integer>();
    final List<Integer> ys = new ArrayList<Integer>();
    final List<Integer> colors = new ArrayList<Integer>();
    /**
     * Whatever colour was set last; drawString stamps it onto each text.
     */
    private int color;

    // The texts drawn at row y.
    List<String> row(int y) {
        List<String> row = new ArrayList<String>();
        // Texts are matched by exact y, so two texts belong to one row only when they were drawn
        // at the same y.
        for (int i = 0; i < this.texts.size(); ++i) {
            if (this.ys.get(i) == y) {
                row.add(this.texts.get(i));
            }
        }
        return row;
    }

    public void drawString(String text, int x, int y, int anchor) {
        this.texts.add(text);
        this.xs.add(x);
        this.ys.add(y);
        this.colors.add(this.color);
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
        // The clip reports the full 240 by 320 screen that Phone opens, so nothing gets clipped
        // away before it is drawn.
        return 240;
    }

    public int getClipHeight() {
        return 320;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFont(Font font) {
    }

    public void fillRect(int x, int y, int w, int h) {
    }
}
