import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Dungeons 0 and 1 of the shipped world, played with the keys: entry rooms, items, enemy rooms,
 * doors, the bosses and their epilogue, and the ways back to the overworld.
 */
public class EarlyDungeonsTest extends GameTestBase {
    // Text id of dialog event 0
    static final int EVENT_TEXT = 28;

    @Test
    public void dungeonZeroIsEnteredFromTheOverworldAndItsChestGivesTheBraceletThatShovesTheRock() throws Exception {
        toMainMenu();
        newGame();
        assertEquals(0, this.game.roomId);
        // The entrance at tile (3,2) lies straight up from the start.
        walkUntil(UP, "dungeon 0", () -> this.game.currentLevel == 0);
        waitUntilPlaying();
        assertEquals(13, this.game.roomId);
        assertEquals(312, World.intOf(World.player(), "posY"));
        // Without the bracelet the rock (type 29) stays.
        walkTo(World.intOf(World.player(), "posX"), 216);
        walkTo(240, 216);
        assertTrue(World.describe(), World.intOf(World.player(), "posX") >= 234);
        hold(RIGHT, 1);
        press(FIRE);
        frames(8);
        assertNotNull(World.find(29));
        // The chest at (1,1), opened facing up, gives the bracelet (flags bit 2).
        walkTo(72, 216);
        openChest();
        waitUntil("the bracelet", () -> (this.game.flags & 2) != 0);
        waitUntilPlaying();
        walkTo(72, 216);
        walkTo(240, 216);
        hold(RIGHT, 1);
        press(FIRE);
        waitUntil("the rock shoved away", () -> World.find(29) == null);
        // Its cell is free again.
        walkTo(264, 216);
        assertTrue(World.describe(), World.intOf(World.player(), "posX") >= 256);
    }

    @Test
    public void passageToTheEnemyRoomThatShutsUntilClearedThenKeyDoorAndBossDoor() throws Exception {
        toMainMenu();
        cheat(20, 0);
        // Up the passage into the enemy room (the spike on row 2 may knock the player aside)
        passUp(12);
        assertEquals(2, this.game.posY);
        assertEquals(16, tile(3, 6));
        waitUntil("the shutters close", () -> tile(3, 6) == 26);
        assertEquals(2, World.count(9));
        assertEquals(1, World.count(10));
        // An enemy hurts on contact.
        touch(World.find(9));
        // Beaten with the sword, the room counts as cleared and the shutters reopen.
        beatAll();
        waitUntil("room cleared", () -> hasRoomFlag(12, 30));
        waitUntil("the shutters open", () -> tile(3, 6) == 16);
        // Beaten enemies leave nothing or a drop: 39 health or 40 a point.
        assertTrue(World.describe(), onlyPickups(37, 38, 39, 40));
        // The key (type 38) falls from the sky at tile (3,3).
        waitUntil("the key", () -> World.find(38) != null);
        Actor key = World.find(38);
        assertEquals(50, World.intOf(key, "mode"));
        assertEquals(168, World.intOf(key, "posX"));
        walkTo(168, 168);
        waitUntil("the key", () -> this.game.keyCounts[0] == 1);
        assertEquals(21, tile(3, 0));
        walkUntil(UP, "room 11", () -> this.game.roomId == 11);
        assertEquals(0, this.game.keyCounts[0]);
        assertTrue(hasRoomFlag(12, 29));
        waitUntilPlaying();
        // The antechamber's chest holds the boss key, which opens the boss door.
        assertEquals(20, tile(3, 0));
        openChest();
        waitUntil("the boss key", () -> (this.game.levelFlags[0] & 2) != 0);
        waitUntilPlaying();
        walkTo(168, 160);
        walkUntil(UP, "the boss room", () -> this.game.roomId == 10);
        assertTrue(hasRoomFlag(11, 29));
    }

    @Test
    public void bossZeroFallsToTheSwordThenTheFriendComesAndTheTopExitLeadsOut() throws Exception {
        toMainMenu();
        // The jump arrives in the antechamber through the boss door, which it opens.
        cheat(21, 0);
        assertEquals(11, this.game.roomId);
        walkUntil(UP, "the boss room", () -> this.game.roomId == 10);
        waitUntilPlaying();
        assertEquals(29, tile(3, 0));
        Actor boss = World.find(20);
        // One blow from the end; the swing (state 7) lands while it is at home (modes 2 and 10).
        World.field(Actor.class, boss, "health", 1);
        // Waits below its home while it hops; it comes back there to shoot and rest.
        int x = World.intOf(boss, "specialX");
        int y = World.intOf(boss, "specialY") + 34;
        long end = System.currentTimeMillis() + 30000;
        while (World.intOf(boss, "health") > 0) {
            assertTrue("boss 20 still stands: " + World.describe(), System.currentTimeMillis() < end);
            this.game.health = this.game.maxHealth;
            int mode = World.intOf(boss, "mode");
            Actor p = World.player();
            boolean placed = Math.abs(World.intOf(p, "posX") - x) <= 6 && Math.abs(World.intOf(p, "posY") - y) <= 6;
            if (!placed && mode != 4) {
                walkTo(x, y);
            } else if (placed && (mode == 2 || mode == 10)) {
                hold(UP, 1);
                press(FIRE);
            } else {
                frames(1);
            }
        }
        waitUntil("the epilogue", () -> this.game.state == 1 && dialogText() != null);
        assertEquals(this.game.texts[EVENT_TEXT + 5], dialogText());
        assertEquals(1, this.game.unlockedLevels);
        press(FIRE);
        // The top shutter opens and the friend (type 5) walks in.
        waitUntil("the friend", () -> World.find(5) != null);
        assertEquals(15, tile(3, 0));
        waitUntil("the friend's arrival", () -> this.game.state == 1 && dialogText() != null);
        press(FIRE);
        waitUntilPlaying();
        // Spoken to, the friend says its line (event 4).
        walkTo(168, 150);
        hold(UP, 1);
        waitUntil("facing the friend", () -> World.get(null, "targetActor") != null);
        press(FIRE);
        waitUntil("the friend's line", () -> this.game.state == 1 && dialogText() != null);
        assertEquals(this.game.texts[EVENT_TEXT + 4], dialogText());
        press(FIRE);
        waitUntilPlaying();
        // Around the friend to the open top exit
        walkTo(136, 150);
        walkTo(136, 60);
        walkTo(168, 60);
        walkUntil(UP, "the overworld", () -> this.game.currentLevel == 4);
        waitUntilPlaying();
        assertEquals(0, this.game.roomId);
        // The entrance now shows dungeon 0 as completed, and the progress survives a restart.
        assertEquals(21, tile(3, 2));
        quit();
        launch();
        waitForScreen(0);
        assertEquals(1, this.game.unlockedLevels);
    }

    @Test
    public void theEntryStairsLeadBackBelowTheDungeonsEntrance() throws Exception {
        toMainMenu();
        cheat(20, 1);
        assertEquals(23, this.game.roomId);
        assertEquals(19, tile(3, 6));
        walkUntil(DOWN, "the overworld", () -> this.game.currentLevel == 4);
        waitUntilPlaying();
        assertEquals(1, this.game.roomId);
        Actor player = World.player();
        assertEquals(168, World.intOf(player, "posX"));
        assertEquals(168, World.intOf(player, "posY"));
    }

    @Test
    public void dungeonOneEntryRoomHeartTripLineBombsAndCrawlerThenItsEnemies() throws Exception {
        toMainMenu();
        cheat(20, 1);
        // The heart container (type 35) raises maxHealth.
        int max = this.game.maxHealth;
        walkTo(World.intOf(World.player(), "posX"), 264);
        walkTo(72, 264);
        waitUntil("the heart container", () -> this.game.maxHealth > max);
        // Crossing row 2 drops a pickup (type 37) at tile (3,3).
        assertNull(World.find(37));
        openChest();
        Actor pickup = World.find(37);
        assertNotNull(pickup);
        assertEquals(168, World.intOf(pickup, "posX"));
        assertEquals(168, World.intOf(pickup, "posY"));
        // The chest gives the bombs (flags bit 4), selected at once.
        waitUntil("the bombs", () -> (this.game.flags & 4) != 0);
        assertEquals(44, this.game.currentWeapon());
        waitUntilPlaying();
        // A bomb (actor 45) breaks the bomb block (type 28).
        walkTo(World.intOf(World.player(), "posX"), 216);
        walkTo(228, 216);
        press(FIRE);
        assertNotNull(World.find(45));
        walkTo(168, 216);
        waitUntil("the block broken", () -> World.find(28) == null);
        // The wall crawler (type 18) hurts on contact.
        touch(World.find(18));
        // With the sword again, up to the enemy room: types 11 and 12
        press(key('0'));
        assertEquals(42, this.game.currentWeapon());
        passUp(22);
        waitUntilPlaying();
        assertEquals(1, World.count(11));
        assertEquals(2, World.count(12));
        beatAll();
        waitUntil("room cleared", () -> hasRoomFlag(22, 30));
    }

    @Test
    public void bossOneFallsToBombs() throws Exception {
        toMainMenu();
        cheat(21, 1);
        press(key('0'));
        assertEquals(44, this.game.currentWeapon());
        walkUntil(UP, "the boss room", () -> this.game.roomId == 20);
        waitUntilPlaying();
        Actor boss = World.find(21);
        World.field(Actor.class, boss, "health", 1);
        // It jumps at the player: a bomb left on the spot meets it when it lands.
        long end = System.currentTimeMillis() + 30000;
        while (World.intOf(boss, "health") > 0) {
            assertTrue("boss 21 still stands: " + World.describe(), System.currentTimeMillis() < end);
            this.game.health = this.game.maxHealth;
            if (World.intOf(boss, "mode") == 4 && World.get(null, "bomb") == null) {
                press(FIRE);
                int x = World.intOf(World.player(), "posX");
                walkTo(x < 168 ? x + 60 : x - 60, World.intOf(World.player(), "posY"));
            } else {
                frames(1);
            }
        }
        waitUntil("the epilogue", () -> this.game.state == 1 && dialogText() != null);
        assertEquals(this.game.texts[EVENT_TEXT + 5], dialogText());
        assertEquals(2, this.game.unlockedLevels);
    }

    // ---- helpers ----

    // Opens the room's chest from below, facing up; retried when something gets in the way.
    void openChest() throws InterruptedException {
        Actor chest = World.find(27);
        int x = World.intOf(chest, "posX");
        int y = World.intOf(chest, "posY");
        long end = System.currentTimeMillis() + 15000;
        while (!((Boolean) World.get(chest, "done")).booleanValue()) {
            assertTrue("chest not opened: " + World.describe(), System.currentTimeMillis() < end);
            this.game.health = this.game.maxHealth;
            walkTo(World.intOf(World.player(), "posX"), y + 36);
            walkTo(x, y + 36);
            hold(UP, 3);
            press(FIRE);
            frames(2);
        }
    }

    // Walks up column 3 into the room above; a hit that knocks the player out of line is undone.
    void passUp(int room) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (this.game.roomId != room) {
            assertTrue("not in room " + room + ":" + World.describe(), System.currentTimeMillis() < end);
            if (this.game.roomId < 0) {
                // on the way between the rooms
                Thread.sleep(10);
                continue;
            }
            walkTo(168, World.intOf(World.player(), "posY"));
            this.game.keyPressed(UP);
            long stop = System.currentTimeMillis() + 3000;
            while (this.game.roomId != room && System.currentTimeMillis() < stop) {
                Thread.sleep(10);
            }
            this.game.keyReleased(UP);
        }
    }

    // Walks into the actor until the player is hurt.
    void touch(Actor actor) throws InterruptedException {
        int health = this.game.health;
        long end = System.currentTimeMillis() + 15000;
        while (this.game.health >= health) {
            assertTrue("not hurt by " + World.describe(), System.currentTimeMillis() < end);
            Actor p = World.player();
            int dx = World.intOf(actor, "posX") - World.intOf(p, "posX");
            int dy = World.intOf(actor, "posY") - World.intOf(p, "posY");
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 1);
        }
    }

    // Beats every enemy with the sword.
    void beatAll() throws InterruptedException {
        Actor target;
        while ((target = World.findKind(3)) != null) {
            strike(target);
        }
    }

    boolean onlyPickups(int... types) {
        Actor[] pool = (Actor[]) World.get(null, "actorPool");
        for (int i = 0; i < World.intOf(null, "poolCount"); i++) {
            Actor a = pool[i];
            if (!((Boolean) World.get(a, "remove")).booleanValue() && World.intOf(a, "kind") == 6) {
                boolean listed = false;
                for (int type : types) {
                    listed |= World.intOf(a, "actorType") == type;
                }
                if (!listed) {
                    return false;
                }
            }
        }
        return true;
    }

    boolean hasRoomFlag(int room, int bit) {
        return (this.game.roomFlags[room] & 1 << bit) != 0;
    }
}
