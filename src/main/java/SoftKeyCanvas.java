import javax.microedition.lcdui.Display;

public abstract class SoftKeyCanvas extends BaseCanvas {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    public SoftKeyCanvas(Display display) {
        super(display);
    }

    public void pointerPressed(int x, int y) {
        // Only the bottom eighth of the screen acts: the left half sends SOFT_LEFT, the right half
        // SOFT_RIGHT. A height of 320 means y > 280.
        if (y > (getHeight() * 7) >> 3) {
            if (x < getWidth() >> 1) {
                keyPressed(SOFT_LEFT);
            } else {
                keyPressed(SOFT_RIGHT);
            }
        }
    }

    /**
     * Releases both codes, whichever one was pressed.
     */
    public void pointerReleased(int x, int y) {
        keyReleased(SOFT_LEFT);
        keyReleased(SOFT_RIGHT);
    }

    public void pointerDragged(int x, int y) {
    }
}
