/*
 * Drawable game object painted through an Animator. setRenderer stores renderer.indexOfType(type)
 * as the frame set, setFrame turns a frame number into an action index within that set, and draw
 * paints it at its position plus an offset. setRenderer must run before setFrame or draw, since
 * both use the renderer.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public Animator renderer;

    private int frameSet;

    private int frameIndex;

    public int posX;

    public int posY;

    public int anchorX;

    public int anchorY;

    public byte state;

    public boolean settled;

    public int timer;

    public boolean knocked;

    public short drawFlags;

    public int frame;

    public short type;

    public int repeat;

    public int subFrame;

    public int index;

    // The pin's place in GameScene's pins, for its per-pin tables.
    public int id;

    public Sprite(short type) {
        this.posX = -1;
        this.posY = -1;
        this.anchorX = -1;
        this.anchorY = -1;
        this.settled = false;
        this.index = -1;
        this.subFrame = 0;
        this.type = type;
        this.drawFlags = 0;
        this.state = 0;
    }

    public final void clearRenderer() {
        this.renderer = null;
    }

    public final void setRenderer(Animator renderer) {
        this.renderer = renderer;
        this.frameSet = this.renderer.indexOfType(this.type);
    }

    /**
     * For type 1, frames 2 to 49 split into groups of three: frame 5 gives index 1 and subFrame 1,
     * and frame 49 gives index 15 and subFrame 3. Other frames give -1 and 0. Resetting state to 0
     * also makes a hidden sprite drawable again.
     */
    public final void setFrame(int frame, boolean restart) {
        if (this.type == 1) {
            if (frame >= 2 && frame < 50) {
                this.index = (frame - 2) / 3;
                this.subFrame = frame - 2 - this.index * 3 + 1;
            } else {
                this.index = -1;
                this.subFrame = 0;
            }
        }

        this.frame = frame;
        this.state = 0;
        this.drawFlags = 0;
        this.frameIndex = this.renderer.actionIndex(this.frameSet, this.frame);
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        if (this.state < 0) {
            return;
        }
        this.renderer.paint(graphics, this.posX + offsetX, this.posY + offsetY, this.frameSet, this.frameIndex, this.drawFlags);
    }
}
