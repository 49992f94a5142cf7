import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * The game's canvas keeps the Display it is shown on, for vibration.
 */
public abstract class BaseCanvas extends Canvas {
    protected final Display display;

    public BaseCanvas(Display display) {
        this.display = display;
    }
}
