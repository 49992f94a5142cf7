import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * The engine half of the game canvas: keys and their queue, menu overlays and text dialogs,
 * screen transitions, resource packs, the record store, texts, sounds and random numbers.
 * GameCore fills in the menus, play and the HUD; DungeonGame runs the loop.
 */
public abstract class GameEngine extends SoftKeyCanvas {
    // Logical key bits: bit n is keypad digit n, then the directions and fire.
    static final int KEY_UP = 0x400;
    static final int KEY_DOWN = 0x800;
    static final int KEY_LEFT = 0x1000;
    static final int KEY_RIGHT = 0x2000;
    static final int KEY_FIRE = 0x4000;
    // Text ids of the pages shown by openDialog and of the soft key labels
    static final int PAGE_TEXT = 25;
    static final int LOADING_TEXT = 43;
    static final int OK_TEXT = 48;
    static final int BACK_TEXT = 49;
    // Entered on any menu, this sequence unlocks the cheats menu.
    private static final int[] CHEAT_CODE = {KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9};
    private static final int COVER_STEPS = 6;
    private static final int ROW_HEIGHT = 20;
    static final int SOFT_WIDTH = 48;
    static final int SOFT_HEIGHT = 20;
    /**
     * Sounds 0..7 as note and duration pairs for the tone device: click, hit, pickup, dungeon
     * tune, overworld tune, boss tune, level unlocked, player defeated.
     */
    private static final byte[][] SOUNDS = {
        {76, 2}, {60, 4, 55, 4}, {72, 4, 76, 4, 79, 4},
        {57, 8, 60, 8, 64, 8, 60, 8, 55, 8, 59, 8, 62, 16},
        {60, 8, 64, 8, 67, 8, 72, 8, 67, 8, 64, 8},
        {45, 4, 46, 4, 45, 4, 44, 4, 45, 8, ToneControl.SILENCE, 8},
        {72, 4, 76, 4, 79, 4, 84, 16}, {67, 8, 64, 8, 60, 8, 55, 24}};
    private static final Random RANDOM = new Random();

    protected int state = -1;
    protected int screen = -1;
    protected boolean justEntered;
    private boolean stateChanged;
    protected boolean m_paused;
    protected int[] actionArgs = new int[0];
    private String[] menuItems = new String[0];
    protected int choice;
    protected int menuIndex;
    protected int menuRefresh;
    protected int initStep;
    protected boolean startupDone;
    protected boolean gcPending;
    protected boolean showLoadingText;
    protected String[] texts;
    protected String[] langs;
    protected String[] locales;
    protected String locale;
    protected int m_keyMask;
    int currentKey = -1;
    int lastKey = -1;
    // A text dialog with one outcome is up: a tap anywhere answers it (answerDialog).
    boolean singleAnswer;
    protected long m_lastTickMillis;
    protected int frameElapsed;
    protected int frameDelta;
    protected int timer;
    protected int m_viewWidth;
    protected int viewHeight;
    // Sound volume, 0 or 100; -1 until the player has chosen.
    protected int volume = -1;
    protected boolean vibration;
    protected boolean changePending;
    protected boolean touch;
    protected BitmapFont font;
    private String[] dialogLines;
    private int dialogOk;
    private int dialogBack;
    private int coverDir;
    private int coverPos;
    private int coverSide;
    private final int[] keyQueue = new int[16];
    private int queueHead;
    private int queueTail;
    private int touchHeld;
    private int codePos;
    // A pause that waits for the change under way (pause)
    private boolean pauseAsked;
    private DataInputStream in;
    private Player player;

    public GameEngine(Display display) {
        super(display);
        setFullScreenMode(true);
    }

    // Implemented by DungeonGame
    public abstract void handleAction(int type, int arg);

    public abstract void onKeyPressed(int key);

    public abstract boolean pauseIfPlaying();

    public abstract String getMenuText(int index);

    // Implemented by MultiTouchCanvas
    public abstract void updateSlots();

    public abstract void clearSlots();

    public abstract void releaseAllSlots();

    public abstract int addSlot(int x, int y, int w, int h);

    public abstract void setSlotState(int idx, int state, int value);

    public abstract void activateSlot(int idx);

    // Draws play under the overlays; GameCore
    protected abstract void drawPlay(Graphics g);

    protected void keyPressed(int keyCode) {
        this.m_keyMask |= keyBit(keyCode);
        synchronized (this.keyQueue) {
            this.keyQueue[this.queueTail] = keyCode;
            this.queueTail = (this.queueTail + 1) & 15;
            // A full queue drops its oldest key.
            if (this.queueTail == this.queueHead) {
                this.queueHead = (this.queueHead + 1) & 15;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        this.m_keyMask &= ~keyBit(keyCode);
    }

    protected void hideNotify() {
        // A hidden canvas pauses play; an open menu stays as it is.
        if (this.screen < 0) {
            pause();
        }
    }

    /**
     * Opens the pause menu in play; asked for while the view covers for a room, level or death
     * change, it waits until the change is done (pollInput), as the menu's Resume would drop it.
     */
    private void pause() {
        this.pauseAsked = isBusy();
        if (!this.pauseAsked) {
            pauseIfPlaying();
        }
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return KEY_UP;
            case KEY_NUM8:
                return KEY_DOWN;
            case KEY_NUM4:
                return KEY_LEFT;
            case KEY_NUM6:
                return KEY_RIGHT;
            case KEY_NUM5:
                return KEY_FIRE;
            case SOFT_LEFT:
            case SOFT_RIGHT:
                return 0;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
        }
        return 0;
    }

    /**
     * Runs on the game thread: touch slots first, then the keys queued since the last frame.
     */
    protected void pollInput() {
        updateSlots();
        if (this.pauseAsked) {
            pause();
        }
        if (this.lastKey >= 0) {
            int key = this.lastKey;
            this.lastKey = -1;
            onKeyPressed(key);
        }
        while (true) {
            int keyCode;
            synchronized (this.keyQueue) {
                if (this.queueHead == this.queueTail) {
                    return;
                }
                keyCode = this.keyQueue[this.queueHead];
                this.queueHead = (this.queueHead + 1) & 15;
            }
            dispatchKey(keyCode);
        }
    }

    private void dispatchKey(int keyCode) {
        int bit = keyBit(keyCode);
        if (this.screen >= 0) {
            checkCode(keyCode);
            if (keyCode == SOFT_LEFT || bit == KEY_FIRE) {
                fireEvent(5, this.menuIndex);
            } else if (keyCode == SOFT_RIGHT) {
                // The first-run prompts have no way back.
                if (this.screen != 6 && (this.screen != 8 || this.startupDone)) {
                    fireEvent(7, this.menuIndex);
                }
            } else if (bit == KEY_UP) {
                fireEvent(0, this.menuIndex);
            } else if (bit == KEY_DOWN) {
                fireEvent(1, this.menuIndex);
            } else if (bit == KEY_LEFT) {
                fireEvent(2, this.menuIndex);
            } else if (bit == KEY_RIGHT) {
                fireEvent(3, this.menuIndex);
            }
        } else if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            if (this.dialogLines == null && this.state != 91) {
                pause();
            } else if (keyCode == SOFT_LEFT) {
                confirmMenu();
            } else {
                cancelMenu();
            }
        } else if (bit != 0) {
            onKeyPressed(bit);
        }
    }

    private void checkCode(int keyCode) {
        if (keyCode != CHEAT_CODE[this.codePos]) {
            this.codePos = keyCode == CHEAT_CODE[0] ? 1 : 0;
        } else if (++this.codePos == CHEAT_CODE.length) {
            this.codePos = 0;
            handleAction(20, 0);
        }
    }

    /**
     * Menu events: 0/1 up/down, 2/3 left/right, 4 highlight, 5 select, 7 back. Without a menu,
     * touch slots send 4 with the held key (or -1) and 5 with the key tapped.
     */
    void fireEvent(int type, int value) {
        if (this.screen < 0) {
            if (type == 4) {
                int held = value > 0 ? value : 0;
                this.m_keyMask = (this.m_keyMask & ~this.touchHeld) | held;
                this.touchHeld = held;
            } else if (type == 5) {
                onKeyPressed(value);
            }
            return;
        }
        int n = this.actionArgs.length;
        if (type == 0) {
            this.menuIndex = (this.menuIndex + n - 1) % n;
        } else if (type == 1) {
            this.menuIndex = (this.menuIndex + 1) % n;
        } else if (type == 4 || type == 5) {
            if (value < 0) {
                return;
            }
            this.menuIndex = value;
        }
        handleAction(type, this.menuIndex);
        // Left and right change values shown in the items.
        if (type == 2 || type == 3) {
            this.menuRefresh = 1;
        }
    }

    // A tap while a one-answer dialog is up answers it.
    void answerDialog() {
        confirmMenu();
    }

    protected void enterScreen(int s) {
        this.screen = -1;
        this.m_paused = false;
        this.dialogLines = null;
        this.singleAnswer = false;
        this.state = s;
        this.stateChanged = true;
        this.justEntered = false;
    }

    /**
     * Opens menu n over the current state, which stays frozen until the menu is closed.
     */
    protected void openMenu(int n, int[] args) {
        this.screen = n;
        this.actionArgs = args;
        this.menuIndex = 0;
        this.m_paused = true;
        this.dialogLines = null;
        this.singleAnswer = false;
        this.menuRefresh = 1;
        refreshMenu();
        releaseAllSlots();
        int top = menuTop(args.length);
        for (int i = 0; i < args.length; i++) {
            int slot = addSlot(16, top + i * ROW_HEIGHT, getWidth() - 32, ROW_HEIGHT);
            setSlotState(slot, 1, i);
            activateSlot(slot);
        }
        addSoftKeys();
    }

    // The soft keys by touch: the two bottom corners send -6 and -7.
    protected void addSoftKeys() {
        int y = getHeight() - SOFT_HEIGHT;
        int left = addSlot(0, y, SOFT_WIDTH, SOFT_HEIGHT);
        setSlotState(left, 2, SOFT_LEFT);
        activateSlot(left);
        int right = addSlot(getWidth() - SOFT_WIDTH, y, SOFT_WIDTH, SOFT_HEIGHT);
        setSlotState(right, 2, SOFT_RIGHT);
        activateSlot(right);
    }

    private int menuTop(int count) {
        return (getHeight() - count * ROW_HEIGHT) >> 1;
    }

    private void refreshMenu() {
        String[] items = new String[this.actionArgs.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getMenuText(i);
        }
        this.menuItems = items;
        this.menuRefresh = 0;
    }

    protected void setMenuArg(int item, int arg) {
        this.actionArgs[item] = arg;
        this.menuRefresh = 1;
    }

    // Acknowledges a selection; the menu stays open until the action changes it.
    protected void prepareAction() {
        this.m_keyMask = 0;
        clearSlots();
        playSound(0, 1);
    }

    protected void openDialog(int id) {
        this.choice = id;
        enterScreen(91);
        showDialog(this.texts[PAGE_TEXT + id], 0, 0, false);
    }

    protected void backMenu() {
        this.dialogLines = null;
        this.singleAnswer = false;
        handleAction(12, this.choice);
    }

    /**
     * Shows a text box. ok and back are the handleAction(30, …) commands of the left and right
     * soft keys: 0 only closes it, -1 is not offered. A modal dialog freezes the state below.
     */
    protected void showDialog(String text, int ok, int back, boolean modal) {
        this.dialogLines = wrap(text, getWidth() - 24);
        this.dialogOk = ok;
        this.dialogBack = back;
        this.m_paused = modal;
        this.singleAnswer = ok == back;
    }

    protected void confirmMenu() {
        if (this.screen >= 0) {
            handleAction(5, this.menuIndex);
        } else if (this.state == 91) {
            backMenu();
        } else if (this.dialogLines != null) {
            closeDialog(this.dialogOk);
        }
    }

    protected void cancelMenu() {
        if (this.screen >= 0) {
            handleAction(7, this.menuIndex);
        } else if (this.state == 91) {
            backMenu();
        } else if (this.dialogLines != null) {
            closeDialog(this.dialogBack);
        }
    }

    private void closeDialog(int command) {
        if (command < 0) {
            return;
        }
        this.dialogLines = null;
        this.singleAnswer = false;
        this.m_paused = false;
        if (command > 0) {
            handleAction(30, command);
        }
    }

    protected void tickLogic() {
        // Start-up buffers are dropped once the main menu takes over.
        if (this.gcPending) {
            this.gcPending = false;
            System.gc();
        }
        if (this.menuRefresh == 1 && this.screen >= 0) {
            refreshMenu();
        }
        repaint();
    }

    /**
     * Moves the transition on, and raises justEntered on the first frame after a state change
     * that no transition or modal dialog holds back.
     */
    protected void updateScreen() {
        if (this.coverDir > 0 && this.coverPos < COVER_STEPS) {
            this.coverPos++;
        } else if (this.coverDir < 0 && this.coverPos > 0) {
            this.coverPos--;
        }
        this.justEntered = this.stateChanged && !isBusy();
        if (this.justEntered) {
            this.stateChanged = false;
        }
    }

    /**
     * dir 1 covers the view, dir -1 reveals it from fully covered; side is the wipe direction
     * 0..3, or -1 for a box closing on the centre.
     */
    protected void startCover(int dir, int side) {
        this.coverDir = dir;
        this.coverSide = side;
        if (dir < 0) {
            this.coverPos = COVER_STEPS;
        }
        this.changePending = true;
    }

    protected boolean isBusy() {
        return this.coverDir > 0 ? this.coverPos < COVER_STEPS : this.coverPos > 0;
    }

    // Shows loading progress between the blocking start-up steps.
    protected void finishFrame() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        if (this.state == 92 && !this.startupDone) {
            drawLoading(g, w, h);
        } else {
            drawPlay(g);
        }
        if (this.coverPos > 0) {
            drawCover(g, w, h);
        }
        // The game thread may close the dialog meanwhile.
        String[] lines = this.dialogLines;
        if (lines != null) {
            drawDialog(g, w, h, lines);
        }
        if (this.screen >= 0) {
            drawMenu(g, w, h);
        }
    }

    private void drawLoading(Graphics g, int w, int h) {
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        // The loading look (its title) shows from step 3 on.
        if (this.showLoadingText && this.texts != null) {
            drawText(g, this.texts[LOADING_TEXT], w >> 1, (h >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawRect(20, h >> 1, w - 41, 8);
        g.fillRect(22, (h >> 1) + 2, (w - 44) * this.initStep / 8, 5);
    }

    private void drawCover(Graphics g, int w, int h) {
        g.setColor(0);
        int cw = w * this.coverPos / COVER_STEPS;
        int ch = h * this.coverPos / COVER_STEPS;
        switch (this.coverSide) {
            case 0:
                g.fillRect(0, h - ch, w, ch);
                break;
            case 1:
                g.fillRect(0, 0, w, ch);
                break;
            case 2:
                g.fillRect(0, 0, cw, h);
                break;
            case 3:
                g.fillRect(w - cw, 0, cw, h);
                break;
            default:
                g.fillRect(0, 0, w, ch >> 1);
                g.fillRect(0, h - (ch >> 1), w, ch >> 1);
                g.fillRect(0, 0, cw >> 1, h);
                g.fillRect(w - (cw >> 1), 0, cw >> 1, h);
                break;
        }
    }

    private void drawDialog(Graphics g, int w, int h, String[] lines) {
        int lineHeight = this.font.lineHeight;
        int boxH = lines.length * lineHeight + 12;
        // Pages fill the screen; other dialogs sit above the soft keys.
        int top = this.state == 91 ? 8 : h - SOFT_HEIGHT - boxH - 4;
        if (this.state == 91) {
            boxH = h - SOFT_HEIGHT - 16;
        }
        drawPanel(g, 6, top, w - 12, boxH);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], 12, top + 6 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(g, w, h, this.dialogOk >= 0, this.dialogBack != this.dialogOk);
    }

    private void drawMenu(Graphics g, int w, int h) {
        String[] items = this.menuItems;
        int top = menuTop(items.length);
        drawPanel(g, 12, top - 6, w - 24, items.length * ROW_HEIGHT + 12);
        for (int i = 0; i < items.length; i++) {
            if (i == this.menuIndex) {
                g.setColor(0x3060c0);
                g.fillRect(16, top + i * ROW_HEIGHT, w - 32, ROW_HEIGHT);
            }
            drawText(g, items[i], w >> 1, top + i * ROW_HEIGHT + 4, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys(g, w, h, true, this.screen != 6 && (this.screen != 8 || this.startupDone));
    }

    private void drawSoftKeys(Graphics g, int w, int h, boolean ok, boolean back) {
        // The language menu of the first start comes before the texts.
        if (this.texts == null) {
            return;
        }
        int y = h - SOFT_HEIGHT;
        if (ok) {
            drawPanel(g, 0, y, SOFT_WIDTH, SOFT_HEIGHT);
            drawText(g, this.texts[OK_TEXT], SOFT_WIDTH >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (back) {
            drawPanel(g, w - SOFT_WIDTH, y, SOFT_WIDTH, SOFT_HEIGHT);
            drawText(g, this.texts[BACK_TEXT], w - (SOFT_WIDTH >> 1), y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x182848);
        g.fillRect(x, y, w, h);
        g.setColor(0xa0b0d0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    protected void drawText(Graphics g, String s, int x, int y, int anchor) {
        this.font.drawString(g, s, x, y, anchor);
    }

    // Breaks text into lines no wider than width, at spaces.
    private String[] wrap(String text, int width) {
        String[] lines = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            while (this.font.measureWidth(text.substring(start, end)) > width) {
                int space = text.lastIndexOf(' ', end - 1);
                if (space <= start) {
                    break;
                }
                end = space;
            }
            lines[count++] = text.substring(start, end);
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    protected String replaceToken(String s, String token, int value) {
        return replaceToken(s, token, String.valueOf(value));
    }

    protected String replaceToken(String s, String token, String value) {
        int at;
        while ((at = s.indexOf(token)) >= 0) {
            s = s.substring(0, at) + value + s.substring(at + token.length());
        }
        return s;
    }

    /**
     * Opens a resource pack for the readers below, closing one left open.
     */
    protected void openResource(String path) throws IOException {
        finishLoad();
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            throw new IOException(path);
        }
        this.in = new DataInputStream(stream);
    }

    protected void finishLoad() {
        if (this.in != null) {
            try {
                this.in.close();
            } catch (IOException e) {
            }
            this.in = null;
        }
    }

    // Room records carry no marker of their own: a record starts with its id.
    protected void beginRecord() {
    }

    // One byte of a room header; throws at the end of the pack.
    protected int readField() throws IOException {
        return this.in.readUnsignedByte();
    }

    // Skips n raw bytes.
    protected void skipBytes(int n) throws IOException {
        this.in.readFully(new byte[n]);
    }

    // Skips k blocks, each a length and that many bytes.
    protected void skipBlocks(int k) throws IOException {
        while (--k >= 0) {
            skipBytes(readCount());
        }
    }

    void readBytes(byte[] data) {
        try {
            this.in.readFully(data);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // The byte length of the block that follows
    int readCount() {
        try {
            return this.in.readUnsignedShort();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    int readByte() {
        try {
            return this.in.readByte();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    byte[] readScript() {
        byte[] data = new byte[readCount()];
        readBytes(data);
        return data;
    }

    protected void readTable(byte[] table) {
        readBytes(table);
    }

    Image loadImage() {
        byte[] png = readScript();
        return Image.createImage(png, 0, png.length);
    }

    Sprite createSprite(int w, int h) {
        return new Sprite(loadImage(), w, h);
    }

    byte[][] loadScripts(int count) {
        byte[][] scripts = new byte[count][];
        for (int i = 0; i < count; i++) {
            scripts[i] = readScript();
        }
        return scripts;
    }

    /**
     * The per-level art is replaced by the next load, so only the collector has work to do.
     */
    static void freeStageResources() {
        System.gc();
    }

    /**
     * A string table on its own stream: a count, then the strings; null when it is missing.
     */
    protected String[] readResource(String path) {
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        DataInputStream data = new DataInputStream(stream);
        try {
            String[] strings = new String[data.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = data.readUTF();
            }
            data.close();
            return strings;
        } catch (IOException e) {
            return null;
        }
    }

    // One font serves every language, so the language menu can be drawn before the texts load.
    protected void loadFont() {
        this.font = new BitmapFont("/font.bin");
    }

    protected void loadSettings() {
        this.touch = hasPointerEvents();
    }

    // The texts of the current locale
    protected void loadTexts() throws IOException {
        String[] strings = readResource("/texts-" + this.locale + ".bin");
        if (strings == null) {
            throw new IOException(this.locale);
        }
        this.texts = strings;
    }

    private static final String STORE = "progress";

    protected byte[] loadRecord(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                return store.getNumRecords() > index ? store.getRecord(index + 1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    protected boolean writeRecord(int index, byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() > index) {
                    store.setRecord(index + 1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Plays sound id loops times (-1 for ever); silent while the sound is off.
    protected void playSound(int id, int loops) {
        stopSound();
        if (this.volume <= 0) {
            return;
        }
        byte[] notes = SOUNDS[id];
        byte[] sequence = new byte[notes.length + 4];
        sequence[0] = ToneControl.VERSION;
        sequence[1] = 1;
        sequence[2] = ToneControl.TEMPO;
        sequence[3] = 30;
        System.arraycopy(notes, 0, sequence, 4, notes.length);
        try {
            Player tones = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            tones.realize();
            ((ToneControl) tones.getControl("ToneControl")).setSequence(sequence);
            tones.setLoopCount(loops);
            tones.start();
            this.player = tones;
        } catch (Exception e) {
            // Without a tone player, a sound (not a tune) gives its first note as a single tone;
            // without sound, silence.
            try {
                if (loops > 0) {
                    Manager.playTone(notes[0], notes[1] * 16, this.volume);
                }
            } catch (Exception silent) {
            }
        }
    }

    // Stops all sound.
    protected void stopSound() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    // A one-shot sound, with a buzz when vibration is on.
    protected void playCue(int id) {
        if (this.vibration) {
            this.display.vibrate(300);
        }
        playSound(id, 1);
    }

    protected void soundOff() {
        stopSound();
    }

    // Sound back on: a click to hear it.
    protected void soundOn() {
        playSound(0, 1);
    }

    static int random(int n) {
        return n <= 0 ? 0 : RANDOM.nextInt(n);
    }

    static boolean randomBool() {
        return RANDOM.nextInt(2) == 0;
    }
}
