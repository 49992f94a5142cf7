import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The overworld: its rooms and entrances, the people in it (healer, shop, old man), the
 * weapons the shop sells, dying and continuing, and the HUD drawn over play.
 */
public class OverworldTest extends GameTestBase {
    @Test
    public void theCompanionFollowsRoundTheRoomsAndEntrancesOpenOnceTheDungeonBeforeIsBeaten() throws Exception {
        toMainMenu();
        newGame();
        assertEquals(4, this.game.currentLevel);
        assertEquals(0, this.game.roomId);
        assertEquals(3, tile(3, 2));
        // No friend is rescued yet.
        assertNull(World.find(5));
        final Actor companion = World.find(1);
        int startX = World.intOf(companion, "posX");
        // Along row 2, the row of the entrances
        walkTo(210, 120);
        walkUntil(RIGHT, "the player at the right", () -> World.intOf(World.player(), "posX") > 290);
        frames(3);
        // The companion has come along behind the player.
        assertTrue(World.intOf(companion, "posX") > startX + 60);
        assertTrue(distance(companion, World.player()) < 48);

        walkUntil(RIGHT, "room 1", () -> this.game.roomId == 1);
        arrive();
        assertEquals(1, this.game.posX);
        assertNotNull(World.find(1));
        // Level 1's entrance is locked: the player stops in front of it.
        assertEquals(20, tile(3, 2));
        walkUntil(RIGHT, "the player at the entrance", () -> World.intOf(World.player(), "posX") > 124);
        hold(RIGHT, 6);
        assertEquals(4, this.game.currentLevel);
        assertTrue(World.intOf(World.player(), "posX") < 144);

        // Dungeon 0 beaten: the rooms show it when they are entered again, here by Continue.
        this.game.unlockedLevels = 1;
        press(SOFT_LEFT);
        waitForScreen(1);
        choose(10);
        waitForScreen(0);
        choose(3);
        arrive();
        assertEquals(1, this.game.roomId);
        assertEquals(3, tile(3, 2));

        // The old man of room 1 talks (event 3); fire closes his dialog and the walk goes on.
        talkTo(World.find(4));
        assertTrue(dialogText().startsWith("Old man"));
        press(FIRE);
        waitForState(0);
        walkTo(120, 238);
        walkUntil(DOWN, "room 3", () -> this.game.roomId == 3);
        arrive();
        assertEquals(1, this.game.posY);
        hold(DOWN, 8);
        walkUntil(LEFT, "room 2", () -> this.game.roomId == 2);
        arrive();
        assertEquals(0, this.game.posX);
        walkTo(216, World.intOf(World.player(), "posY"));
        walkUntil(UP, "room 0", () -> this.game.roomId == 0);
        arrive();
        assertEquals(0, this.game.posY);
        assertNotNull(World.find(1));
        assertEquals(21, tile(3, 2));
        assertNotNull(World.find(5));
    }

    @Test
    public void facingAPersonMarksItAndTheHealerHealsForFivePoints() throws Exception {
        toMainMenu();
        newGame();
        Actor healer = World.find(3);
        assertFalse(marked(healer));
        walkTo(168, 238);
        walkTo(72, 238);
        hold(UP, 1);
        waitUntil("the healer faced", () -> World.get(null, "targetActor") == healer);
        // The HUD marks the person the player faces.
        assertTrue(marked(healer));
        press(FIRE);
        waitForState(1);
        assertTrue(dialogText().startsWith("I am the healer"));
        press(FIRE);
        waitForState(2);
        assertEquals("You need more points.", dialogText());
        press(SOFT_LEFT);
        waitForState(0);
        assertEquals(0, this.game.score);

        this.game.score = 7;
        this.game.health = 2;
        talkTo(healer);
        press(FIRE);
        waitForState(2);
        assertEquals("Heal for 5 points?", dialogText());
        press(SOFT_LEFT);
        waitForState(0);
        assertEquals(this.game.maxHealth, this.game.health);
        assertEquals(2, this.game.score);
    }

    @Test
    public void theShopSellsWhatTheScoreAffordsAndSkipsWhatIsBought() throws Exception {
        toMainMenu();
        newGame();
        this.game.score = 15;
        talkTo(World.find(2));
        press(FIRE);
        waitForState(3);
        assertEquals(0, this.game.selectedItem);
        press(RIGHT);
        assertEquals(1, this.game.selectedItem);
        // The strong sword costs 20: no sale.
        press(SOFT_LEFT);
        assertEquals(15, this.game.score);
        assertEquals(0, this.game.powerFlags);
        press(LEFT);
        press(SOFT_LEFT);
        assertEquals(5, this.game.score);
        assertEquals(8, this.game.maxHealth);
        assertEquals(8, this.game.health);
        press(LEFT);
        assertEquals(3, this.game.selectedItem);
        press(SOFT_LEFT);
        assertEquals(0, this.game.score);
        assertEquals(0x80, this.game.flags & 0x80);

        this.game.score = 40;
        // Right from the potion skips the heart container.
        press(RIGHT);
        assertEquals(1, this.game.selectedItem);
        press(SOFT_LEFT);
        assertEquals(48, this.game.currentWeapon());
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(0x20, this.game.flags & 0x20);
        assertEquals(0, this.game.score);
        assertEquals(15, this.game.powerFlags);
        press(SOFT_RIGHT);
        waitForState(0);
    }

    @Test
    public void theStrongSwordReplacesTheSwordAndThePotionHealsOnce() throws Exception {
        toMainMenu();
        cheat(20, 1);
        // Bought in the shop: the strong sword and a potion.
        this.game.flags |= 0x40 | 0x80;
        press(key('0'));
        assertEquals(48, this.game.currentWeapon());
        press(key('0'));
        assertEquals(50, this.game.currentWeapon());
        press(key('0'));
        assertEquals(48, this.game.currentWeapon());
        press(key('0'));
        this.game.health = 2;
        press(FIRE);
        waitUntil("the potion used", () -> this.game.currentWeapon() == 48);
        assertEquals(this.game.maxHealth, this.game.health);
        assertEquals(0, this.game.flags & 0x80);

        walkTo(168, 250);
        walkUntil(UP, "the enemy room", () -> this.game.roomId == 22);
        waitUntilPlaying();
        Actor enemy = World.find(12);
        assertEquals(2, World.intOf(enemy, "health"));
        strikeOnce(enemy);
        assertEquals(0, World.intOf(enemy, "health"));
    }

    @Test
    public void dyingEndsTheGameAndOkContinuesAtTheLevelStartOrBeforeTheBoss() throws Exception {
        toMainMenu();
        cheat(20, 0);
        // The spikes that cross the entry room
        this.game.health = 1;
        runInto(4);
        assertEquals("Game over. OK to continue.", dialogText());
        press(SOFT_LEFT);
        waitUntilPlaying();
        assertEquals(13, this.game.roomId);
        assertEquals(this.game.maxHealth, this.game.health);

        press(SOFT_LEFT);
        waitForScreen(1);
        choose(10);
        waitForScreen(0);
        cheat(21, 0);
        // The boss key from the antechamber's chest
        this.game.levelFlags[0] |= 2;
        walkTo(168, 100);
        walkUntil(UP, "the boss room", () -> this.game.roomId == 10);
        arrive();
        this.game.health = 1;
        runInto(5);
        press(SOFT_LEFT);
        waitUntilPlaying();
        assertEquals(11, this.game.roomId);
        assertEquals(this.game.maxHealth, this.game.health);
    }

    @Test
    public void theHudMapsTheVisitedRoomsOrAllOnceTheMapIsHeld() throws Exception {
        toMainMenu();
        newGame();
        // Level 0's entrance is open from the start.
        walkUntil(UP, "dungeon 0", () -> this.game.currentLevel == 0);
        arrive();
        // The map (7x7 cells of 3 pixels at the top right): only the entry room (3,3) is visited.
        int[] px = paint();
        assertEquals(0xffff00, px[mapPixel(3, 3)] & 0xffffff);
        assertFalse((px[mapPixel(3, 2)] & 0xffffff) == 0x80a0ff);
        walkTo(168, 72);
        walkTo(264, 72);
        waitUntil("the map item", () -> (this.game.levelFlags[0] & 1) != 0);
        px = paint();
        for (int row = 0; row < 3; row++) {
            assertEquals(0x80a0ff, px[mapPixel(3, row)] & 0xffffff);
        }
    }

    static final int HUD_HEIGHT = 24;

    // ---- helpers ----

    // Waits for play in the new room and for the player's walk in to end.
    void arrive() throws InterruptedException {
        waitUntilPlaying();
        waitUntil("the walk in", () -> World.intOf(World.player(), "mode") != 30);
    }

    // Stands below a person (who faces down), waits to be its target and strikes: its dialog opens.
    void talkTo(final Actor person) throws InterruptedException {
        int y = World.intOf(person, "posY") + 22;
        walkTo(World.intOf(World.player(), "posX"), y);
        walkTo(World.intOf(person, "posX"), y);
        hold(UP, 1);
        waitUntil("facing " + World.intOf(person, "actorType"), () -> World.get(null, "targetActor") == person);
        press(FIRE);
        waitForState(1);
    }

    // Lines up with the target, closes in and swings until it is hurt.
    void strikeOnce(Actor target) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (World.intOf(target, "health") == 2 && System.currentTimeMillis() < end) {
            swingAt(target);
        }
    }

    // Runs into the first actor of a kind until the game is over.
    void runInto(int kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (this.game.state == 0 && System.currentTimeMillis() < end) {
            Actor target = World.findKind(kind);
            int dx = World.intOf(target, "posX") - World.intOf(World.player(), "posX");
            int dy = World.intOf(target, "posY") - World.intOf(World.player(), "posY");
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 1);
        }
        waitForState(4);
    }

    static int distance(Actor a, Actor b) {
        return Math.abs(World.intOf(a, "posX") - World.intOf(b, "posX"))
                + Math.abs(World.intOf(a, "posY") - World.intOf(b, "posY"));
    }

    // Paints the game as the phone would, into a 240x320 image, and returns its pixels.
    int[] paint() {
        Image image = Image.createImage(240, 320);
        this.game.paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    // The marker's yellow shows just above the person (a few paints, as the game thread runs on).
    boolean marked(Actor person) {
        LevelBoard board = this.game.board;
        int x = board.toViewX(World.intOf(person, "screenX"));
        int y = board.toViewY(World.intOf(person, "screenY")) + HUD_HEIGHT;
        for (int i = 0; i < 5; i++) {
            if (hasColour(paint(), 0xffff00, x - 8, y - 40, x + 8, y)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasColour(int[] pixels, int rgb, int x0, int y0, int x1, int y1) {
        for (int y = Math.max(0, y0); y <= Math.min(319, y1); y++) {
            for (int x = Math.max(0, x0); x <= Math.min(239, x1); x++) {
                if ((pixels[x + y * 240] & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    // The HUD map's cell for room (cx, cy): 28 from the right edge, 2 from the top.
    static int mapPixel(int cx, int cy) {
        return 240 - 28 + cx * 3 + (2 + cy * 3) * 240;
    }
}
