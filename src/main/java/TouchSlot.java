/**
 * Represents one rectangular touch target owned by a MultiTouchCanvas. press records whether the
 * point lies within the rectangle plus its hit margin. It points the owner's activeSlot at this
 * slot while pressed and clears it when the press moves out. release and consumeToggled set and
 * take the one-shot toggled flag that updateSlots turns into key events, and pendingRelease marks
 * a fresh tap rather than a drag. hitDistance gives 0 inside, otherwise the larger of the x and y
 * distances, or -1 beyond the margin. For example, with originX 10, width 20 and margin 16, x=35
 * gives 35+1-30 = 6.
 */
public final class TouchSlot {
    int originX;
    int originY;
    int width;
    int height;
    public boolean pressed;
    private int slotIndex;
    int state;
    int value;
    boolean active;
    boolean enabled;
    boolean pendingRelease;
    boolean toggled;
    int hitSlopX;
    int hitSlopY;
    private final MultiTouchCanvas owner;

    TouchSlot(MultiTouchCanvas owner, int index) {
        this.owner = owner;
        this.slotIndex = index;
    }

    void reset() {
        this.state = -1;
        this.value = -1;
        this.active = false;
        this.enabled = false;
        this.pressed = false;
        this.pendingRelease = false;
        this.toggled = false;
    }

    // Distance of the point outside the slot rectangle, or -1 when it lies beyond the hit slop
    int hitDistance(int x, int y) {
        if (!this.active) {
            return -1;
        }
        int dx = 0;
        int dy = 0;
        if (x < this.originX) {
            dx = this.originX - x;
            if (dx > this.hitSlopX) {
                dx = -1;
            }
        } else if (x >= this.originX + this.width && (dx = (x + 1) - (this.originX + this.width)) > this.hitSlopX) {
            dx = -1;
        }
        if (dx < 0) {
            return -1;
        }
        if (y < this.originY) {
            dy = this.originY - y;
            if (dy > this.hitSlopY) {
                dy = -1;
            }
        } else if (y >= this.originY + this.height && (dy = (y + 1) - (this.originY + this.height)) > this.hitSlopY) {
            dy = -1;
        }
        if (dy < 0) {
            return -1;
        }
        return dx > dy ? dx : dy;
    }

    void press(int x, int y, boolean isDrag) {
        if (!isDrag) {
            this.pendingRelease = true;
        }
        this.toggled = false;
        this.pressed = hitDistance(x, y) >= 0;
        if (this.pressed) {
            this.owner.activeSlot = this.slotIndex;
        } else if (this.owner.activeSlot == this.slotIndex) {
            this.owner.activeSlot = -1;
        }
    }

    static boolean consumeToggled(TouchSlot s) {
        boolean wasToggled = s.toggled;
        if (wasToggled) {
            s.toggled = false;
        }
        return wasToggled;
    }

    static void release(TouchSlot s, boolean cancel) {
        if (!s.active || !s.pressed) {
            return;
        }
        if (s.owner.activeSlot == s.slotIndex) {
            s.owner.activeSlot = -1;
        }
        s.toggled = s.state == 2 || !cancel;
        s.pressed = false;
    }
}
