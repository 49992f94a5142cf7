/*
 * Draws frames from a sheet whose frames are stacked vertically, each frameWidth by frameHeight.
 * Every draw method subtracts the anchor point, so (x, y) marks the anchor. drawFrame and
 * drawFrameAligned go through drawFrameMirrored, which skips frames out of range.
 * drawFrameTransformed maps a small index through FRAME_ORDER to a drawRegion transform and does
 * not check the frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Indexes 0 to 4 map to drawRegion transforms: none, rotate 180, rotate 90, rotate 270 and
     * mirror.
     */
    public static final int[] FRAME_ORDER = {0, 3, 5, 6, 2};
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    public int anchorX;
    public int anchorY;

    public Sprite(Image sheet, int width, int height) {
        this.image = sheet;
        this.frameWidth = width;
        this.frameHeight = height;
        // Integer division drops a partial frame at the bottom. For example, a 100-pixel sheet
        // with 24-pixel frames gives 4 frames.
        this.frameCount = sheet.getHeight() / height;
    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    public final int getFrameHeight() {
        return this.frameHeight;
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    public final void setAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        drawFrameMirrored(g, x, y, frame, false);
    }

    public final void drawFrameAligned(Graphics g, int x, int y, int frame, int align) {
        // The bits follow the Graphics anchors: RIGHT wins over HCENTER, and BOTTOM wins over
        // VCENTER. The sprite anchor is still subtracted afterwards.
        if ((align & Graphics.RIGHT) > 0) {
            // For example, a 20-wide frame with HCENTER at x=50 moves to 40 before the anchor is
            // subtracted.
            x -= this.frameWidth;
        } else if ((align & Graphics.HCENTER) > 0) {
            x -= this.frameWidth >> 1;
        }
        if ((align & Graphics.BOTTOM) > 0) {
            y -= this.frameHeight;
        } else if ((align & Graphics.VCENTER) > 0) {
            y -= this.frameHeight >> 1;
        }
        drawFrameMirrored(g, x, y, frame, false);
    }

    public final void drawFrameMirrored(Graphics g, int x, int y, int frame, boolean flipH) {
        int drawX;
        if (frame < 0 || frame >= this.frameCount) {
            return;
        }
        // When mirrored, the anchor is measured from the right edge so it stays at x. For example,
        // width 20, anchorX 6 and x 50 give drawX 36.
        if (flipH) {
            drawX = x + (this.anchorX - this.frameWidth);
        } else {
            drawX = x - this.anchorX;
        }
        int drawY = y - this.anchorY;
        // Transform 2 mirrors the frame horizontally, and 0 leaves it unchanged.
        g.drawRegion(this.image, 0, frame * this.frameHeight, this.frameWidth, this.frameHeight, flipH ? 2 : 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * transform must be 0 to 4 to index FRAME_ORDER.
     */
    public final void drawFrameTransformed(Graphics g, int x, int y, int frame, int transform) {
        int drawX = x - this.anchorX;
        int drawY = y - this.anchorY;
        g.drawRegion(this.image, 0, frame * this.frameHeight, this.frameWidth, this.frameHeight, FRAME_ORDER[transform], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }
}
