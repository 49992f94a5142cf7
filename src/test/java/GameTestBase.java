import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the game as the phone does (AppLoader.startApp on the emulator) and plays it with keys
 * and taps, frame by frame on the game's own loop.
 */
public abstract class GameTestBase {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    AppLoader midlet;
    DungeonGame game;

    @Before
    public void setUp() throws Exception {
        MicroEmu.setUp();
        // Each run of the phone loads the classes afresh; here the language choice is static.
        World.field(DungeonGame.class, null, "langIndex", -1);
        launch();
    }

    @After
    public void tearDown() throws Exception {
        if (this.midlet != null) {
            MicroEmu.destroy(this.midlet);
        }
    }

    void launch() throws Exception {
        this.midlet = MicroEmu.create(AppLoader.class);
        MicroEmu.start(this.midlet);
        Display display = Display.getDisplay(this.midlet);
        MicroEmu.flush(display);
        this.game = (DungeonGame) display.getCurrent();
    }

    // Ends the MIDlet as the phone does; the loop saves on its way out.
    void quit() throws Exception {
        MicroEmu.destroy(this.midlet);
        this.midlet = null;
    }

    void waitUntil(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + this.game.state + ", screen "
                        + this.game.screen + ")");
            }
            Thread.sleep(10);
        }
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 70L);
    }

    void press(int keyCode) throws InterruptedException {
        this.game.keyPressed(keyCode);
        frames(2);
        this.game.keyReleased(keyCode);
        frames(1);
    }

    void hold(int keyCode, int ticks) throws InterruptedException {
        this.game.keyPressed(keyCode);
        frames(ticks);
        this.game.keyReleased(keyCode);
    }

    void tap(int x, int y) throws InterruptedException {
        this.game.pointerPressed(x, y);
        frames(2);
        this.game.pointerReleased(x, y);
        frames(2);
    }

    void waitForScreen(final int screen) throws InterruptedException {
        waitUntil("screen " + screen, new Condition() {
            public boolean holds() {
                return GameTestBase.this.game.screen == screen;
            }
        });
    }

    void waitForState(final int state) throws InterruptedException {
        waitUntil("state " + state, new Condition() {
            public boolean holds() {
                return GameTestBase.this.game.state == state && GameTestBase.this.game.screen < 0;
            }
        });
    }

    // First start: English, sound off, then the main menu.
    void toMainMenu() throws InterruptedException {
        waitForScreen(8);
        press(FIRE);
        waitForScreen(6);
        choose(16);
        waitForScreen(0);
    }

    // Selects the item of the open menu whose action is arg, with the keys.
    void choose(int arg) throws InterruptedException {
        int item = indexOf(arg);
        while (this.game.menuIndex != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    int indexOf(int arg) {
        int[] args = this.game.actionArgs;
        for (int i = 0; i < args.length; i++) {
            if (args[i] == arg) {
                return i;
            }
        }
        fail("menu " + this.game.screen + " has no item " + arg);
        return -1;
    }

    boolean offers(int arg) {
        for (int i = 0; i < this.game.actionArgs.length; i++) {
            if (this.game.actionArgs[i] == arg) {
                return true;
            }
        }
        return false;
    }

    // New game from the main menu, until the overworld is in play.
    void newGame() throws InterruptedException {
        choose(2);
        waitUntilPlaying();
    }

    void waitUntilPlaying() throws InterruptedException {
        waitUntil("play", new Condition() {
            public boolean holds() {
                DungeonGame g = GameTestBase.this.game;
                return g.state == 0 && g.screen < 0 && !g.changePending && !g.isBusy();
            }
        });
    }

    static int key(char digit) {
        return Canvas.KEY_NUM0 + digit - '0';
    }

    // Walks to (x, y) in world units, one axis after the other, holding each key down until the
    // spot is reached.
    void walkTo(final int x, final int y) throws InterruptedException {
        final int fromX = World.intOf(World.player(), "posX");
        if (Math.abs(x - fromX) > 3) {
            walkUntil(x > fromX ? RIGHT : LEFT, "x " + x, () -> (World.intOf(World.player(), "posX") - x) * (x - fromX) >= -3);
        }
        final int fromY = World.intOf(World.player(), "posY");
        if (Math.abs(y - fromY) > 3) {
            walkUntil(y > fromY ? DOWN : UP, "y " + y, () -> (World.intOf(World.player(), "posY") - y) * (y - fromY) >= -3);
        }
    }

    // Holds a direction until the condition holds.
    void walkUntil(int keyCode, String what, Condition condition) throws InterruptedException {
        this.game.keyPressed(keyCode);
        try {
            waitUntil(what, condition);
        } finally {
            this.game.keyReleased(keyCode);
        }
    }

    // Steps toward the actor and strikes at it with the current weapon until it is gone.
    void strike(Actor target) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) World.get(target, "remove")).booleanValue() && World.intOf(target, "health") > 0) {
            if (System.currentTimeMillis() > end) {
                fail("could not beat " + World.describe());
            }
            swingAt(target);
        }
    }

    // One step of a fight at full health: line up on the short axis, close in, then swing.
    void swingAt(Actor target) throws InterruptedException {
        this.game.health = this.game.maxHealth;
        Actor player = World.player();
        int dx = World.intOf(target, "posX") - World.intOf(player, "posX");
        int dy = World.intOf(target, "posY") - World.intOf(player, "posY");
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        int along = adx > ady ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
        if (Math.min(adx, ady) > 8) {
            hold(adx > ady ? (dy > 0 ? DOWN : UP) : (dx > 0 ? RIGHT : LEFT), 1);
        } else if (Math.max(adx, ady) > 36) {
            hold(along, 1);
        } else {
            hold(along, 1);
            press(FIRE);
        }
    }

    // Presses and lets go of a key n times at once: the game takes them all on its next frame.
    void queue(int keyCode, int n) {
        for (int i = 0; i < n; i++) {
            this.game.keyPressed(keyCode);
            this.game.keyReleased(keyCode);
        }
    }

    // From the main menu: the secret code, Cheats, then item arg (20 start at level, 21 boss of
    // level) with level n.
    void cheat(int arg, int level) throws InterruptedException {
        for (char c : "1379".toCharArray()) {
            queue(key(c), 1);
        }
        frames(2);
        queue(DOWN, indexOf(7));
        queue(FIRE, 1);
        waitForScreen(7);
        queue(DOWN, indexOf(arg));
        queue(RIGHT, level);
        queue(FIRE, 1);
        waitUntilPlaying();
    }

    int tile(int col, int row) {
        return ((byte[]) World.field(LevelBoard.class, this.game.board, "tiles"))[col + row * 7];
    }

    // The open dialog's lines joined, or null
    String dialogText() {
        String[] lines = (String[]) World.field(GameEngine.class, this.game, "dialogLines");
        if (lines == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            s.append(i > 0 ? " " : "").append(lines[i]);
        }
        return s.toString();
    }
}
