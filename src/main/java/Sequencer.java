/**
 * Steps through a byte pattern at a fixed tick period. Set pattern and patternLength before start,
 * because setRepeatLimit derives finished from patternLength. Each tick counts down ticksLeft and,
 * when it reaches zero, advances the index and wraps to 0. Once repeatLimit passes have finished,
 * it stays on the last entry and sets finished; a limit of 0 repeats forever. Without a pattern,
 * value is the index itself. lastChange holds the new value only on a tick where value changed,
 * and -1 otherwise.
 */
public class Sequencer {
    public byte[] pattern;
    private int patternIndex;
    public int patternLength;
    public int value;
    public int lastChange;
    private int period;
    private int ticksLeft;
    private int repeatCount;
    private int repeatLimit;
    public boolean finished;

    public final void start(int speed) {
        this.period = speed;
        this.value = this.pattern != null ? this.pattern[0] : 0;
        this.lastChange = -1;
        this.patternIndex = 0;
        this.ticksLeft = speed;
        setRepeatLimit(0);
    }

    public final void setRepeatLimit(int limit) {
        this.repeatCount = 0;
        this.repeatLimit = limit;
        this.finished = this.patternLength == 0;
    }

    public final void tick() {
        this.lastChange = -1;
        if (this.finished) {
            return;
        }
        int oldValue = this.value;
        if (this.ticksLeft > 0) {
            this.ticksLeft--;
        }
        if (this.ticksLeft <= 0) {
            this.patternIndex++;
            if (this.patternIndex == this.patternLength) {
                int i = this.repeatCount + 1;
                this.repeatCount = i;
                if (i >= this.repeatLimit && this.repeatLimit != 0) {
                    this.patternIndex--;
                    this.finished = true;
                } else {
                    this.patternIndex = 0;
                }
            }
            this.ticksLeft += this.period;
            if (this.pattern == null) {
                this.value = this.patternIndex;
            } else {
                this.value = this.pattern[this.patternIndex];
            }
            if (this.value != oldValue) {
                this.lastChange = this.value;
            }
        }
    }
}
