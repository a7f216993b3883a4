/*
 * Lays out marked-up text for a fixed box and draws it either by page or by scroll position.
 * setText first runs parseMarkup, which swaps substitution markers for their text and strips color
 * markers into a list of color runs. layout then measures words with the font, records where each
 * line starts and ends, and records which line starts each page. drawPage reads those tables back
 * and splits each line into pieces at color-run borders. Line and page break markers stay in the
 * text, and the line bounds skip over them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapping text block. Markup: %n% breaks the line, %p% breaks the page,
 * %kN% inserts substitution N, %cN% switches to palette color N and %c% restores the default color.
 */
public final class TextLayout {
    private StringBuffer text;
    private String segment;
    private char currentChar;
    private int textLength;
    private int width;
    public int height;
    private Font font;
    private int linesPerPage;
    private int lineWidth;
    private int pageCount;
    private int[] pageStarts;
    private int[] lineBounds;
    private int lineX;
    private int scanLength;
    private int scanValue;
    private int pos;
    private int pageLines;
    private int lineCount;
    private int boundIndex;
    private int pageIndex;
    private int defaultColor;
    private int currentColor;
    private String[] substitutions;
    private int[] palette;
    private int colorCount;
    private int colorIndex;
    private int[] colorValues;
    private int[] colorStarts;
    private int drawX;
    private int segmentStart;
    private int segmentEnd;
    private int segmentLength;

    public TextLayout() {
        // Uses a proportional, plain, small font (64, 0 and 8 in MIDP's Font constants); every
        // measurement below uses it.
        this.font = Font.getFont(64, 0, 8);
        // width and height start at 0, so this call always runs updateSize; with no text yet, it
        // only sets the line width and the lines per page.
        setSize(24, 22);
        // The default color is 0xFFFFFF (white), and both palette entries are 0xFF0000 (red).
        this.defaultColor = 16777215;
        this.palette = new int[2];
        this.palette[0] = 16711680;
        this.palette[1] = 16711680;
        resetColors();
    }

    private void updateSize() {
        // Leaves a 2-pixel margin on each side, matching drawX = 2 in drawPage.
        this.lineWidth = this.width - 4;
        // Each line takes the font height plus a 2-pixel gap, and the last line needs no gap,
        // hence the + 2; a box 22 high with a 10-pixel font holds (22 + 2) / 12 = 2 lines.
        this.linesPerPage = (this.height + 2) / (this.font.getHeight() + 2);
        if (this.text != null) {
            layout();
        }
    }

    /**
     * lineBounds holds two entries per line: its first and its last character index, inclusive.
     * This writes the end of the current line as pos - skip and the start of the next as pos + 1 +
     * 2 * skip. With skip 1 and pos at a %n% marker, the line ends just before the marker and the
     * next line starts after its three characters. With skip 0, callers step pos back first so the
     * line ends before the character that wraps. A full page stores the index of its first line in
     * pageStarts.
     */
    private void breakLine(int skip) {
        ++this.pageLines;
        this.lineX = 0;
        this.lineBounds[++this.boundIndex] = this.pos - skip;
        this.lineBounds[++this.boundIndex] = this.pos + 1 + (skip << 1);
        if (this.pageLines == this.linesPerPage) {
            ++this.pageCount;
            this.lineCount += this.pageLines;
            this.pageStarts[++this.pageIndex] = this.lineCount;
            this.pageLines = 0;
        }
    }

    public final void setText(String value) {
        this.text = new StringBuffer(value);
        parseMarkup();
        this.textLength = this.text.length();
        layout();
        // -2 matches neither a page number nor the scroll mode's -1, so the next drawPage call
        // resets pos to its first line.
        this.pageIndex = -2;
        this.pos = 0;
    }

    private void resetColors() {
        // Entry 0 is the default color (-1) starting at index 0, so every character has a run and
        // the backward search in drawPage stops at 0 at the latest.
        this.colorCount = 1;
        this.colorValues = new int[5];
        this.colorStarts = new int[5];

        for (int index = 4; index >= 0; --index) {
            if (index == 0) {
                this.colorValues[index] = -1;
                this.colorStarts[index] = 0;
            } else {
                this.colorValues[index] = -1;
                this.colorStarts[index] = -1;
            }
        }

        this.colorIndex = 0;
    }

    /**
     * Scans left to right. A recognized marker is deleted in place and pos stays put, so whatever
     * moves into its place, including inserted substitution text, is scanned next. Unrecognized or
     * unterminated markers stay in the text as literal characters.
     */
    private void parseMarkup() {
        resetColors();
        this.pos = 0;

        while (this.pos < this.text.length()) {
            if (this.text.charAt(this.pos) == '%') {
                if (this.pos < this.text.length() - 3 && this.text.charAt(this.pos + 1) == 'k') {
                    this.scanLength = 2;
                    parseNumber();
                    if (this.substitutions != null && this.scanValue >= 0 && this.scanValue < this.substitutions.length) {
                        if (this.pos + this.scanLength < this.text.length() && this.text.charAt(this.pos + this.scanLength) == '%') {
                            this.text.delete(this.pos, this.pos + this.scanLength + 1);
                            this.text.insert(this.pos, this.substitutions[this.scanValue]);
                            continue;
                        }
                    }

                    ++this.pos;
                } else if (this.pos >= this.text.length() - 2 || this.text.charAt(this.pos + 1) != 'c') {
                    ++this.pos;
                } else if (this.text.charAt(this.pos + 2) == '%') {
                    // -1 stands for the default color; the run starts at pos, which after the
                    // deletion is the first character the marker preceded.
                    this.addColor(-1, this.pos);
                    this.text.delete(this.pos, this.pos + 3);
                } else {
                    // Handles %cN% with N a valid palette index. For %c1%, N is 1 and scanLength
                    // ends at 3, so the four characters from pos are deleted.
                    this.scanLength = 2;
                    parseNumber();
                    if (this.scanValue >= 0 && this.scanValue < this.palette.length) {
                        if (this.pos + this.scanLength < this.text.length() && this.text.charAt(this.pos + this.scanLength) == '%') {
                            this.addColor(this.palette[this.scanValue], this.pos);
                            this.text.delete(this.pos, this.pos + this.scanLength + 1);
                            continue;
                        }
                    }

                    ++this.pos;
                }
            } else {
                ++this.pos;
            }
        }

    }

    /**
     * Records a run that begins at start, but drops a color equal to the previous run's, so
     * back-to-back markers of one color make a single run. Full arrays grow by five slots, and the
     * new slots are set to -1. For "%c0%ab%c%" the runs are default at 0, red at 0 and default at
     * 2.
     */
    private void addColor(int color, int start) {
        if (this.colorCount <= 0 || this.colorValues[this.colorCount - 1] != color) {
            if (this.colorCount == this.colorValues.length) {
                int[] old = this.colorValues;
                this.colorValues = new int[old.length + 5];

                for (int index = this.colorValues.length - 1; index >= 0; --index) {
                    if (index >= old.length) {
                        this.colorValues[index] = -1;
                    } else {
                        this.colorValues[index] = old[index];
                    }
                }

                old = this.colorStarts;
                this.colorStarts = new int[old.length + 5];

                for (int index = this.colorStarts.length - 1; index >= 0; --index) {
                    if (index >= old.length) {
                        this.colorStarts[index] = -1;
                    } else {
                        this.colorStarts[index] = old[index];
                    }
                }
            }

            this.colorValues[this.colorCount] = color;
            this.colorStarts[this.colorCount] = start;
            ++this.colorCount;
        }
    }

    private void layout() {
        // pageStarts[p] is the first line of page p and pageStarts[p + 1] is the line after its
        // last, so a page spans the lines between them.
        this.pageStarts = new int[this.textLength + 1];
        // Room for one line even when the text is empty.
        this.lineBounds = new int[(this.textLength + 1) << 1];
        this.pos = 0;
        this.scanLength = 0;
        this.scanValue = 0;
        this.lineX = 0;
        this.pageLines = 0;
        this.lineCount = 0;
        this.pageIndex = 0;
        this.boundIndex = 0;
        this.pageStarts[this.pageIndex] = 0;
        this.lineBounds[this.boundIndex] = 0;
        this.pageCount = 0;

        int handled;
        // Each pass handles a %n% or %p% marker, a whole word or a single space.
        while (this.pos < this.textLength) {
            this.currentChar = this.text.charAt(this.pos);
            handled = 0;
            if (this.currentChar == '%' && this.pos < this.textLength - 2) {
                char marker;
                if ((marker = this.text.charAt(this.pos + 1)) == 'n') {
                    if (this.text.charAt(this.pos + 2) == '%') {
                        // A marker at the very end is dropped rather than opening an empty line or
                        // page.
                        if (this.pos == this.textLength - 3) {
                            break;
                        }

                        this.breakLine(1);
                        this.pos += 3;
                        handled = 1;
                    }
                } else if (marker == 'p' && this.text.charAt(this.pos + 2) == '%') {
                    if (this.pos == this.textLength - 3) {
                        break;
                    }

                    // Closes the line the way breakLine(1) does, then closes the page even if it
                    // is not full.
                    ++this.pageLines;
                    this.lineX = 0;
                    this.lineBounds[++this.boundIndex] = this.pos - 1;
                    this.lineBounds[++this.boundIndex] = (this.pos += 3);
                    ++this.pageCount;
                    this.lineCount += this.pageLines;
                    this.pageStarts[++this.pageIndex] = this.lineCount;
                    this.pageLines = 0;
                    handled = 1;
                }
            }

            if (handled == 0) {
                if (this.currentChar != ' ') {
                    // Measures the word: scanLength counts the characters up to the next space, %
                    // or end of text, and scanValue holds their width in pixels.
                    this.scanLength = 1;
                    this.scanValue = this.font.charWidth(this.currentChar);

                    do {
                        if (this.pos + this.scanLength >= this.textLength) {
                            break;
                        }

                        char next;
                        if ((next = this.text.charAt(this.pos + this.scanLength)) == ' ' || next == '%') {
                            break;
                        }

                        this.scanValue += this.font.charWidth(next);
                        ++this.scanLength;
                    } while (this.pos + this.scanLength < this.textLength);

                    if (this.scanValue > this.lineWidth) {
                        // word wider than a line: wrap it character by character
                        for (int index = 0; index < this.scanLength; ++index) {
                            this.currentChar = this.text.charAt(this.pos);
                            this.scanValue = this.font.charWidth(this.currentChar);
                            // Breaks before each character that would overflow: --pos lets
                            // breakLine(0) end the line at the previous character and start the
                            // new one at this character.
                            if (this.lineX + this.scanValue > this.lineWidth) {
                                --this.pos;
                                this.breakLine(0);
                                // This character starts the new line.
                                this.lineX = this.scanValue;
                            } else {
                                this.lineX += this.scanValue;
                            }

                            ++this.pos;
                        }
                    } else if (this.lineX + this.scanValue > this.lineWidth) {
                        --this.pos;
                        this.breakLine(0);
                        // Past the word, undoing the step back for breakLine.
                        this.pos += this.scanLength + 1;
                        this.lineX = this.scanValue;
                    } else {
                        this.pos += this.scanLength;
                        this.lineX += this.scanValue;
                    }
                } else {
                    // A space that overflows moves to the start of the next line without its width
                    // being counted; a space that exactly fills the line ends it.
                    this.lineX += this.font.charWidth(this.currentChar);
                    if (this.lineX > this.lineWidth) {
                        --this.pos;
                        this.breakLine(0);
                    } else if (this.lineX == this.lineWidth) {
                        this.breakLine(0);
                    }

                    ++this.pos;
                }
            }
        }

        // Closes the last open line and page, with + 1 counting that open line. Empty text leaves
        // pageCount and lineCount at 0. A line whose start passes its end is empty, and drawPage
        // skips it.
        if (this.pageLines != 0 || this.lineX != 0) {
            ++this.pageCount;
            this.lineCount += this.pageLines + 1;
            this.lineBounds[++this.boundIndex] = this.pos - 1;
            this.pageStarts[++this.pageIndex] = this.lineCount;
        }

    }

    /**
     * Reads decimal digits from pos + scanLength into scanValue and moves scanLength past them;
     * for "%k12%" with scanLength 2 this gives 12 and 4. With no digit there, scanValue becomes -1
     * and scanLength stays as it was.
     */
    private void parseNumber() {
        if (this.pos + this.scanLength < this.text.length() && Character.isDigit(this.text.charAt(this.pos + this.scanLength))) {
            for (this.scanValue = 0; this.pos + this.scanLength < this.text.length() && Character.isDigit(this.text.charAt(this.pos + this.scanLength)); ++this.scanLength) {
                this.scanValue = this.scanValue * 10 + Character.digit(this.text.charAt(this.pos + this.scanLength), 10);
            }
        } else {
            this.scanValue = -1;
        }

    }

    public final void setSize(int width, int height) {
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            updateSize();
        }
    }

    /**
     * Draws a whole page at once; a negative page draws the lines that meet the clip instead.
     */
    public final void draw(Graphics graphics, int x, int y, int page, int anchor) {
        drawPage(graphics, x, y, anchor, page, true);
    }

    private boolean drawPage(Graphics graphics, int x, int y, int anchor, int page, boolean complete) {
        boolean finished = true;
        graphics.setFont(this.font);
        int firstLine;
        int lastLine;
        int offsetY;
        if (page >= 0) {
            firstLine = this.pageStarts[page];
            lastLine = this.pageStarts[page + 1];
            // Shift binds looser than minus, so this centers the page's lines vertically; a box 22
            // high showing one line of a 10-pixel font gets (22 - 10) >> 1 = 6.
            offsetY = this.height - ((lastLine - firstLine) * (this.font.getHeight() + 2) - 2) >> 1;
        } else {
            // In scroll mode the text runs down from y with no paging, and only the lines crossing
            // the clip rectangle are drawn.
            firstLine = Math.max(0, (graphics.getClipY() - y + 2) / (this.font.getHeight() + 2));
            if (firstLine > this.lineCount) {
                return true;
            }

            lastLine = Math.min(this.lineCount, (graphics.getClipY() + graphics.getClipHeight() - y + this.font.getHeight() + 1) / (this.font.getHeight() + 2));
            if (lastLine < 0) {
                return true;
            }

            offsetY = 0;
        }

        if (page != this.pageIndex) {
            this.pos = this.lineBounds[firstLine << 1] + 1;
            this.pageIndex = page;
        }

        this.colorIndex = this.colorCount - 1;

        // Finds the last color run that starts at or before the first drawn line.
        while (this.colorIndex >= 0 && this.colorStarts[this.colorIndex] > this.lineBounds[firstLine << 1]) {
            --this.colorIndex;
        }

        if (this.colorValues[this.colorIndex] != -1) {
            this.currentColor = this.colorValues[this.colorIndex];
        } else {
            this.currentColor = this.defaultColor;
        }

        graphics.setColor(this.currentColor);

        for (int line = firstLine; line < lastLine; ++line) {
            this.segmentStart = this.lineBounds[line << 1];
            this.segmentEnd = this.lineBounds[(line << 1) + 1];
            if (this.segmentStart <= this.segmentEnd) {
                // 8 and 1 are Graphics.RIGHT and HCENTER; any other anchor leaves the line
                // left-aligned at the 2-pixel margin.
                if ((anchor & 8) == 8) {
                    this.drawX = this.width - 2 - this.font.stringWidth(this.text.toString().substring(this.segmentStart, this.segmentEnd + 1));
                } else if ((anchor & 1) == 1) {
                    this.drawX = this.width - 4 - this.font.stringWidth(this.text.toString().substring(this.segmentStart, this.segmentEnd + 1)) >> 1;
                } else {
                    this.drawX = 2;
                }

                // A run that starts at or before the line start becomes current, and the piece
                // ends where the next run begins or at the line end.
                if (this.colorIndex + 1 < this.colorCount && this.colorStarts[this.colorIndex + 1] - 1 < this.segmentStart) {
                    ++this.colorIndex;
                }

                if (this.colorIndex + 1 < this.colorCount && this.colorStarts[this.colorIndex + 1] <= this.segmentEnd) {
                    this.segmentLength = this.colorStarts[this.colorIndex + 1] - this.segmentStart;
                } else {
                    this.segmentLength = this.segmentEnd - this.segmentStart + 1;
                }

                // draw the line piece by piece, one piece per color run
                while (true) {
                    if (this.colorValues[this.colorIndex] != -1) {
                        if (this.currentColor != this.colorValues[this.colorIndex]) {
                            this.currentColor = this.colorValues[this.colorIndex];
                            graphics.setColor(this.currentColor);
                        }
                    } else if (this.currentColor != this.defaultColor) {
                        this.currentColor = this.defaultColor;
                        graphics.setColor(this.currentColor);
                    }

                    if (!complete && this.pos <= this.segmentStart + this.segmentLength) {
                        this.segment = this.text.toString().substring(this.segmentStart, this.pos);
                        ++this.pos;
                        finished = false;
                    } else {
                        this.segment = this.text.toString().substring(this.segmentStart, this.segmentStart + this.segmentLength);
                    }

                    if (page >= 0) {
                        // 20 is Graphics.TOP | LEFT, so y is the top of the line.
                        graphics.drawString(this.segment, x + this.drawX, y + offsetY + (line - firstLine) * (this.font.getHeight() + 2), 20);
                    } else {
                        graphics.drawString(this.segment, x + this.drawX, y + line * (this.font.getHeight() + 2), 20);
                    }

                    if (!finished) {
                        return finished;
                    }

                    // Stops once the piece has reached the line's last character; otherwise the
                    // next piece follows it on the same line in the next run's color. For a line
                    // "ab cd" with red starting at index 3, the pieces are "ab " in the default
                    // color and "cd" in red.
                    if (this.segmentEnd - this.segmentStart - this.segmentLength < 0) {
                        break;
                    }

                    this.drawX += this.font.stringWidth(this.segment);
                    this.segmentStart += this.segmentLength;
                    if (this.colorIndex + 1 < this.colorCount && this.colorStarts[this.colorIndex + 1] - 1 < this.segmentStart) {
                        ++this.colorIndex;
                    }

                    if (this.colorIndex + 1 < this.colorCount && this.colorStarts[this.colorIndex + 1] <= this.segmentEnd) {
                        this.segmentLength = this.colorStarts[this.colorIndex + 1] - this.segmentStart;
                    } else {
                        this.segmentLength = this.segmentEnd - this.segmentStart + 1;
                    }
                }
            }
        }

        return finished;
    }

    public final int getTextHeight() {
        // Each line is the font height plus a 2-pixel gap, less the gap after the last line; three
        // lines of a 10-pixel font give 34.
        return this.lineCount * (this.font.getHeight() + 2) - 2;
    }
}
