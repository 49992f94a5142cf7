import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game half of the canvas: the world's tables, the saved game state, the menus, the play
 * phases, the conversations, shop and healer, the HUD and the touch controls of play.
 */
public abstract class GameCore extends MultiTouchCanvas {
    // Rooms: the start room of levels 0..3 and of the overworld (4), each dungeon's boss room
    // and the overworld room that holds dungeon n's entrance.
    static final int[] ROOM_START = {13, 23, 33, 43, 0};
    static final int[] ORIGIN_X = {3, 3, 3, 3};
    static final int[] ORIGIN_Y = {0, 0, 0, 0};
    static final int[] FINAL_ROOM = {0, 1, 2, 3};
    // Overworld room id to the art region of /overworld.bin
    static final int[] ROOM_IDS = {0, 1, 2, 3};
    static final int[] REGION_IDS = {0, 0, 0, 0};
    // Direction 0 up, 1 down, 2 right, 3 left
    static final int[] DIR_DX = {0, 0, 1, -1};
    static final int[] DIR_DY = {-1, 1, 0, 0};
    // flags held at the end of dungeon n: bracelet, bombs, thrown weapon, shot
    static final int[] LEVEL_ITEMS = {2, 6, 14, 30};
    // Weapon flag masks and the actor types they use: sword, bombs, thrown weapon, shot, strong
    // sword, potion
    static final int[] WEAPON_MASKS = {1, 4, 8, 16, 64, 128};
    static final int[] WEAPON_KINDS = {42, 44, 46, 47, 48, 50};
    // The shop: heart container, strong sword, armour, potion
    static final int[] ITEM_COSTS = {10, 20, 20, 5};
    static final int[] ITEM_REWARDS = {35, 48, 49, 50};
    // The chest content of script type 13 per level: the boss keys
    static final int[] BOSS_KEYS = {51, 52, 53, 54};
    // Text ids of "off" and "on"
    static final int[] OFF_ON_TEXTS = {23, 24};
    // The dungeon map (1 where a room is) and its room ids, 7 wide
    static final byte[] MAP_TABLE = new byte[49];
    static final byte[] ID_TABLE = new byte[49];
    // Text ids
    static final int EVENT_TEXT = 28;
    static final int EVENT_COUNT = 10;
    static final int GAME_OVER_TEXT = 38;
    static final int POINTS_TEXT = 39;
    static final int HEAL_TEXT = 40;
    static final int NO_POINTS_TEXT = 41;
    static final int ENDING_TEXT = 42;
    static final int ITEM_TEXT = 44;
    static final int HEAL_COST = 5;
    static final int HUD_HEIGHT = 24;
    // The touch controls of play: x, y above the bottom edge, slot state and value
    private static final int[][] CONTROLS = {{40, 120, 1, KEY_UP}, {40, 56, 1, KEY_DOWN}, {8, 88, 1, KEY_LEFT},
        {72, 88, 1, KEY_RIGHT}, {-48, 96, 2, KEY_NUM5}, {-88, 64, 2, KEY_NUM0}};

    protected AppLoader midlet;
    protected LevelBoard board;
    protected int currentLevel;
    protected int unlockedLevels;
    protected int[] keyCounts = new int[5];
    protected int[] levelFlags = new int[5];
    protected int[] roomFlags = new int[100];
    protected int score;
    protected int health;
    protected int maxHealth;
    protected int flags;
    protected int powerFlags;
    protected int weaponIndex;
    protected int posX;
    protected int posY;
    protected int roomId;
    protected int startSide;
    protected int startTile;
    protected boolean firstVisit;
    protected boolean finalVisited;
    protected boolean cheatsUnlocked;
    protected int selectedItem;
    // A game is loaded: the main menu offers Resume and play shows behind the menus.
    protected boolean gameLoaded;

    public GameCore(AppLoader midlet, Display display) {
        super(display);
        this.midlet = midlet;
    }

    // Implemented by DungeonGame
    public abstract int currentWeapon();

    public abstract boolean hasRoomFlag(int room, int bit);

    public abstract void ensureWeaponAvailable();

    /**
     * Opens menu n with its items; each item's action argument is also its text id.
     */
    public void openMenu(int n) {
        int[] args;
        switch (n) {
            case 0: {
                int[] all = new int[8];
                int k = 0;
                if (this.gameLoaded) {
                    all[k++] = 9;
                }
                all[k++] = 2;
                // Continue needs a saved level.
                if (this.currentLevel >= 0) {
                    all[k++] = 3;
                }
                all[k++] = 4;
                all[k++] = 5;
                all[k++] = 6;
                if (this.cheatsUnlocked) {
                    all[k++] = 7;
                }
                all[k++] = 8;
                args = new int[k];
                System.arraycopy(all, 0, args, 0, k);
                break;
            }
            case 1:
                args = new int[] {9, 10, 11, 12, 13, 14};
                break;
            case 2:
                args = new int[] {11, 12, 13, 14};
                break;
            case 3:
                args = new int[] {this.volume > 0 ? 15 : 16, this.vibration ? 17 : 18};
                break;
            case 6:
                args = new int[] {15, 16};
                break;
            case 7:
                args = new int[] {19, 20, 21, 22};
                break;
            case 8:
                args = new int[this.langs.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = i;
                }
                break;
            default:
                // 4 and 5: the exit and reset confirmations
                args = new int[] {0, 1};
                break;
        }
        openMenu(n, args);
    }

    /**
     * Enters play phase p (0 play, 4 game over, 60 new game, 61 ending) with its touch controls.
     */
    public void setPhase(int p) {
        enterScreen(p);
        this.m_keyMask = 0;
        releaseAllSlots();
        addSoftKeys();
        if (p == 0) {
            addPlaySlots();
        } else if (p == 4) {
            showDialog(this.texts[GAME_OVER_TEXT], 2, 2, true);
        } else if (p == 61) {
            showDialog(this.texts[ENDING_TEXT], 0, 0, true);
        }
    }

    // A direction pad held through currentKey, then fire and weapon change as keypad keys.
    private void addPlaySlots() {
        for (int i = 0; i < CONTROLS.length; i++) {
            int[] control = CONTROLS[i];
            int slot = addSlot(controlX(control), getHeight() - control[1], 32, 32);
            setSlotState(slot, control[2], control[3]);
            activateSlot(slot);
        }
    }

    // Negative x counts from the right edge.
    private int controlX(int[] control) {
        return control[0] < 0 ? getWidth() + control[0] : control[0];
    }

    protected void enterScreen(int s) {
        // Back in play, the speaking actor stops talking.
        if (s == 0) {
            LevelBoard.setHighlight(-1);
        }
        super.enterScreen(s);
    }

    /**
     * Starts conversation event (-1 for none): its text, with the speaking actor animated, and
     * board.executeState once it is closed.
     */
    public void startConversation(int event) {
        enterScreen(1);
        if (event >= 0 && event < EVENT_COUNT) {
            LevelBoard.setHighlight(this.board.direction);
            showDialog(this.texts[EVENT_TEXT + event], 0, 0, true);
        }
    }

    // The healer (type 3, board state 1): the world goes on while the offer is up.
    public void openHealer() {
        enterScreen(2);
        boolean affordable = this.score >= HEAL_COST;
        showDialog(this.texts[affordable ? HEAL_TEXT : NO_POINTS_TEXT], affordable ? 1 : 4, 4, false);
    }

    // The shop (type 2, board state 2): left and right choose an item, the left soft key buys it.
    public void openShop() {
        enterScreen(3);
        this.selectedItem = ITEM_COSTS.length - 1;
        moveCursor(1);
    }

    // Moves the shop cursor by d, past the items already bought.
    public void moveCursor(int d) {
        int n = ITEM_COSTS.length;
        for (int i = 0; i < n; i++) {
            this.selectedItem = (this.selectedItem + d + n) % n;
            if ((this.powerFlags & 1 << this.selectedItem) == 0) {
                break;
            }
        }
        showShop();
    }

    public void finishPurchase() {
        showShop();
    }

    // Only an item not yet bought and within the score can be bought.
    private void showShop() {
        int cost = ITEM_COSTS[this.selectedItem];
        boolean owned = (this.powerFlags & 1 << this.selectedItem) != 0;
        String text = "< " + this.texts[ITEM_TEXT + this.selectedItem] + " " + cost + " > "
                + replaceToken(this.texts[POINTS_TEXT], "%n%", this.score);
        if (!owned && this.score < cost) {
            text += " " + this.texts[NO_POINTS_TEXT];
        }
        showDialog(text, owned || this.score < cost ? -1 : 1, 3, true);
    }

    // The entry walk ended with nothing queued: play simply goes on in state 0.
    public void finishTurn() {
    }

    // Play starts after the reveal, with the music of the place.
    public void beginRound() {
        this.changePending = false;
        playSound(Actor.bossPresent ? 5 : this.currentLevel == 4 ? 4 : 3, -1);
    }

    // Ready once the sound setting is known; until then it asks for it.
    public boolean isReady() {
        if (this.volume < 0) {
            openMenu(6);
            return false;
        }
        return true;
    }

    // Per-frame upkeep of the HUD: a weapon in hand once the potion is used up.
    public void updateWeapon() {
        if (this.state < 90 && this.gameLoaded) {
            ensureWeaponAvailable();
        }
    }

    protected void initGraphics() {
        this.m_viewWidth = getWidth();
        this.viewHeight = getHeight() - HUD_HEIGHT;
    }

    // Marks the actor the player would talk to.
    public void drawMarker(Graphics g, int x, int y) {
        g.setColor(0xffff00);
        g.fillTriangle(x - 5, y - 9, x + 5, y - 9, x, y - 2);
    }

    protected void drawPlay(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (!this.gameLoaded) {
            return;
        }
        g.translate(0, HUD_HEIGHT);
        g.setClip(0, 0, this.m_viewWidth, this.viewHeight);
        this.board.paint(g);
        g.translate(0, -HUD_HEIGHT);
        g.setClip(0, 0, w, h);
        drawHud(g, w);
        if (this.touch && this.state == 0) {
            drawControls(g, w, h);
        }
    }

    // Health, score, weapon, keys and the dungeon map
    private void drawHud(Graphics g, int w) {
        drawPanel(g, 0, 0, w, HUD_HEIGHT);
        g.setColor(0x602020);
        g.fillRect(4, 4, this.maxHealth * 4, 6);
        g.setColor(0xff3030);
        g.fillRect(4, 4, this.health * 4, 6);
        drawText(g, String.valueOf(this.score), 4, 11, Graphics.TOP | Graphics.LEFT);
        Actor.drawIcon(g, currentWeapon(), 96, 3);
        if (this.currentLevel < 4) {
            drawText(g, "K" + this.keyCounts[this.currentLevel], 124, 6, Graphics.TOP | Graphics.LEFT);
            drawMap(g, w - 28, 2);
        }
    }

    // A room shows once visited, or all of them with the map (level flag 1).
    private void drawMap(Graphics g, int x, int y) {
        boolean all = (this.levelFlags[this.currentLevel] & 1) != 0;
        for (int i = 0; i < 49; i++) {
            int cx = i % 7;
            int cy = i / 7;
            if (MAP_TABLE[i] != 0 && (all || hasRoomFlag(ID_TABLE[i] & 0xff, 31))) {
                g.setColor(cx == this.posX && cy == this.posY ? 0xffff00 : 0x80a0ff);
                g.fillRect(x + cx * 3, y + cy * 3, 2, 2);
            }
        }
    }

    private void drawControls(Graphics g, int w, int h) {
        g.setColor(0xc0c0c0);
        for (int i = 0; i < CONTROLS.length; i++) {
            int[] control = CONTROLS[i];
            if (control[2] == 1) {
                g.drawRect(controlX(control), h - control[1], 31, 31);
            } else {
                g.drawArc(controlX(control), h - control[1], 31, 31, 0, 360);
            }
        }
        g.drawRect(0, h - SOFT_HEIGHT, SOFT_WIDTH - 1, SOFT_HEIGHT - 1);
        g.drawRect(w - SOFT_WIDTH, h - SOFT_HEIGHT, SOFT_WIDTH - 1, SOFT_HEIGHT - 1);
    }
}
