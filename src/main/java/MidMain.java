/*
 * Starts the game as a MIDlet: the constructor records the instance and the Display and builds the
 * GameCanvas, and startApp makes that canvas current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MidMain extends MIDlet {
    private GameCanvas canvas;
    static public MidMain instance = null;
    static public Display display = null;

    public MidMain()
    {
        instance = this;
        display = Display.getDisplay(this);
        this.canvas = new GameCanvas(display);
    }
    /**
     * Releases the scene before the canvas, ignoring any exception, then clears the references and
     * reports the MIDlet destroyed.
     */
    public void destroyApp(boolean unconditional)
    {
        try {
            if (this.canvas != null) {
                try {
                    if (this.canvas.scene != null) {
                        this.canvas.scene.release();
                    }
                    this.canvas.scene = null;
                    this.canvas.release();
                } catch (Exception e) {
                }
            }

            this.canvas = null;
            instance = null;
            this.notifyDestroyed();
        } catch (Exception e) {
        }
    }
    public void pauseApp() {}
    public void startApp() throws MIDletStateChangeException
    {
        display.setCurrent(this.canvas);
    }


}
