import javax.microedition.lcdui.Display;

public abstract class SoftKeyCanvas extends BaseCanvas {
    public SoftKeyCanvas(Display display) {
        super(display);
    }

    public void pointerPressed(int x, int y) {
        // Only the bottom eighth of the screen acts: the left half sends -6, the right half -7. A
        // height of 320 means y > 280.
        if (y > (getHeight() * 7) >> 3) {
            if (x < getWidth() >> 1) {
                keyPressed(-6);
            } else {
                keyPressed(-7);
            }
        }
    }

    /**
     * Releases both codes, whichever one was pressed.
     */
    public void pointerReleased(int x, int y) {
        keyReleased(-6);
        keyReleased(-7);
    }

    public void pointerDragged(int x, int y) {
    }
}
