/*
 * Turns pointer input into virtual key input through a fixed pool of 32 TouchSlot rectangles.
 * addSlot claims the first inactive slot, and the pointer handlers find the nearest slot within
 * its hit margin and then press, drag or release it. activeSlot tracks the one slot currently
 * held. updateSlots reads each slot's flags and, depending on the slot's state, records lastKey,
 * changes currentKey with events 4 and 5, or forwards keyPressed and keyReleased to the
 * superclass. lastX and lastY hold the latest pointer position, or -1 once the pointer is lifted.
 */
import javax.microedition.lcdui.Display;

public abstract class MultiTouchCanvas extends GameEngine {
    private TouchSlot[] slots;
    int activeSlot;
    int lastX = -1;
    int lastY = -1;

    public MultiTouchCanvas(Display display) {
        super(display);
        // The slots are created once and then reused. Each slot stores its own index so it can set
        // activeSlot.
        this.slots = new TouchSlot[32];
        for (int i = 31; i >= 0; i--) {
            this.slots[i] = new TouchSlot(this, i);
        }
    }

    public final void updateSlots() {
        int oldKey = this.currentKey;
        for (int i = 31; i >= 0; i--) {
            TouchSlot s = this.slots[i];
            // State 0 reacts only to a finished toggle, which records the slot's value in lastKey.
            if (s.state == 0) {
                if (TouchSlot.consumeToggled(s)) {
                    this.lastKey = s.value;
                }
            } else if (s.state == 1) {
                if (TouchSlot.consumeToggled(s)) {
                    // Setting oldKey too keeps the comparison after the loop from firing event 4
                    // for a change already reported by event 5.
                    this.currentKey = oldKey = s.value;
                    fireEvent(5, this.currentKey);
                } else if (s.pressed) {
                    this.currentKey = s.value;
                } else if (oldKey == s.value) {
                    this.currentKey = -1;
                }
            } else if (s.state == 2) {
                boolean releasePending = s.pendingRelease;
                s.pendingRelease = false;
                if (releasePending) {
                    super.keyPressed(s.value);
                } else if (TouchSlot.consumeToggled(s)) {
                    super.keyReleased(s.value);
                }
            }
        }
        // Event 4 fires at most once per call, and only when currentKey ended up different.
        if (this.currentKey != oldKey) {
            fireEvent(4, this.currentKey);
        }
    }

    public void pointerPressed(int x, int y) {
        this.lastX = x;
        this.lastY = y;
        // While a single-answer dialog is up, a tap only calls answerDialog and presses no slot.
        if (this.singleAnswer) {
            answerDialog();
            return;
        }
        // Passing false makes every active slot a candidate, whether it is enabled or not.
        int hit = findSlot(x, y, false);
        if (hit >= 0) {
            this.slots[hit].press(x, y, false);
        }
    }

    /**
     * A non-cancelling release sets toggled on every pressed slot, so the next updateSlots reports
     * the release.
     */
    public void pointerReleased(int x, int y) {
        this.lastX = -1;
        this.lastY = -1;
        for (int i = 31; i >= 0; i--) {
            TouchSlot.release(this.slots[i], false);
        }
    }

    /**
     * Each held slot is pressed again with the new point, so pressed reflects whether the finger
     * is still within the margin. A state-2 slot that the finger has left gets toggled, which
     * later sends keyReleased. Moving onto a new slot takes two drags: the first cancels the old
     * active slot, and the next presses the new one once activeSlot is -1.
     */
    public void pointerDragged(int x, int y) {
        this.lastX = x;
        this.lastY = y;
        for (int i = 31; i >= 0; i--) {
            TouchSlot s = this.slots[i];
            if (s.active && s.pressed) {
                s.press(x, y, true);
                if (s.state == 2) {
                    s.toggled = !s.pressed;
                }
            }
        }
        if (this.activeSlot >= 0) {
            if (!this.slots[this.activeSlot].enabled) {
                return;
            }
        }
        int hit = findSlot(x, y, true);
        if (hit < 0) {
            return;
        }
        if (this.activeSlot >= 0) {
            if (hit != this.activeSlot) {
                TouchSlot.release(this.slots[this.activeSlot], true);
                return;
            }
            return;
        }
        this.slots[hit].press(x, y, false);
    }

    /**
     * Returns the slot with the smallest hitDistance, where 0 means the point is inside, or -1 if
     * no slot is in reach. Only a strictly smaller distance replaces the current best, so a tie
     * keeps the higher index.
     */
    private int findSlot(int x, int y, boolean enabledOnly) {
        int result = -1;
        int bestDist = 0;
        for (int i = 31; i >= 0; i--) {
            TouchSlot s = this.slots[i];
            if (!enabledOnly || s.enabled) {
                int dist = s.hitDistance(x, y);
                if (dist >= 0 && (result < 0 || dist < bestDist)) {
                    result = i;
                    bestDist = dist;
                }
            }
        }
        return result;
    }

    /**
     * Resets every slot to inactive so addSlot can claim it again. clearSlots, by contrast, only
     * cancels presses and keeps the slots.
     */
    public final void releaseAllSlots() {
        for (int i = 31; i >= 0; i--) {
            this.slots[i].reset();
        }
        this.activeSlot = -1;
    }

    public final void clearSlots() {
        for (int i = 31; i >= 0; i--) {
            // A cancelling release sets toggled only on state-2 slots, so those still receive
            // keyReleased.
            TouchSlot.release(this.slots[i], true);
        }
        this.activeSlot = -1;
    }

    /**
     * Returns the claimed index, or -1 when all 32 slots are active. A new slot starts with state
     * and value -1 and stays disabled until activateSlot is called.
     */
    public final int addSlot(int x, int y, int w, int h) {
        int freeIdx = -1;
        int i = 0;
        while (true) {
            if (i >= 32) {
                break;
            }
            if (this.slots[i].active) {
                i++;
            } else {
                freeIdx = i;
                break;
            }
        }
        if (freeIdx >= 0) {
            TouchSlot s2 = this.slots[freeIdx];
            s2.reset();
            s2.originX = x;
            s2.originY = y;
            s2.width = w;
            s2.height = h;
            s2.hitSlopX = 16;
            s2.hitSlopY = 16;
            // Small slots get a wider touch margin
            if (w < 32) {
                // Each side gains half the shortfall from 32. For example, a width of 20 gives 16
                // + (12 >> 1) = 22.
                s2.hitSlopX += (32 - w) >> 1;
            }
            if (h < 32) {
                s2.hitSlopY += (32 - h) >> 1;
            }
            s2.active = true;
        }
        return freeIdx;
    }

    /**
     * updateSlots acts only on states 0, 1 and 2. A slot with any other state is never reported.
     */
    public final void setSlotState(int idx, int state, int value) {
        TouchSlot s = this.slots[idx];
        s.state = state;
        s.value = value;
    }

    public final void activateSlot(int idx) {
        this.slots[idx].enabled = true;
    }

    public final boolean isSlotPressed(int idx) {
        return this.slots[idx].pressed;
    }
}
