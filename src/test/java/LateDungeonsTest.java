import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Dungeons 2 and 3 of the shipped world, reached with the cheats: the thrown weapon and the
 * crystal switch, the turret room, boss 22, the shot weapon and the levers, the ambush and the
 * splitting enemy, boss 23 and the ending.
 */
public class LateDungeonsTest extends GameTestBase {
    @Test
    public void dungeon2EntryAndTurretRoom() throws Exception {
        toMainMenu();
        cheat(20, 2);
        // The plate at (3,3) removes the wall tile at (5,5) and a pickup appears.
        assertEquals(7, tile(5, 5));
        walkTo(168, 168);
        waitUntil("the plate's record", () -> World.find(36) != null);
        assertEquals(0, tile(5, 5));
        assertTrue(this.game.hasRoomFlag(33, 20));
        // The chest gives the thrown weapon.
        walkTo(72, 168);
        walkUntil(UP, "the chest", () -> y(World.player()) <= 92);
        press(FIRE);
        waitUntil("the thrown weapon", () -> (this.game.flags & 8) != 0);
        assertEquals(46, this.game.currentWeapon());
        // Thrown at the crystal, it flips the switch blocks; the sword flips them back.
        walkTo(200, 72);
        hold(RIGHT, 1);
        press(FIRE);
        waitUntil("the thrown weapon flies", () -> World.find(55) != null);
        waitUntil("the crystal is struck", () -> (this.game.levelFlags[2] & 4) != 0);
        waitUntil("the switch blocks flip", () -> this.game.board.isCellFree(9, 17));
        assertFalse(this.game.board.isCellFree(17, 17));
        assertEquals(1, World.intOf(World.find(32), "scriptStep"));
        weapon(42);
        walkTo(236, 72);
        press(FIRE);
        waitUntil("the crystal is struck again", () -> (this.game.levelFlags[2] & 4) == 0);
        waitUntil("the switch blocks flip back", () -> !this.game.board.isCellFree(9, 17));
        assertTrue(this.game.board.isCellFree(17, 17));

        // The enemy room: the turret's shots hurt.
        walkTo(168, 72);
        toRoom(UP, 32);
        assertNotNull(World.find(13));
        assertNotNull(World.find(14));
        // Walking up the turret's column meets its shot.
        walkTo(264, 277);
        hurtBy(57, UP);
        strike(World.find(13));
        strike(World.find(14));
        final Actor turret = World.find(19);
        walkTo(168, 250);
        waitUntil("the turret is off", () -> World.intOf(turret, "scriptStep") == 8);
        assertTrue(this.game.hasRoomFlag(32, 30));
        // It stays off when the room is entered again.
        toRoom(DOWN, 33);
        toRoom(UP, 32);
        final Actor again = World.find(19);
        assertTrue(((Boolean) World.get(again, "done")).booleanValue());
        waitUntil("play", () -> Actor.started);
        frames(3);
        // No countdown to its next shot
        assertEquals(28, World.intOf(again, "timer"));
        assertNull(World.find(57));
    }

    @Test
    public void boss22FallsToTheThrownWeaponAndItsShotHurts() throws Exception {
        toMainMenu();
        cheat(21, 2);
        weapon(46);
        toRoom(UP, 30);
        hurtBy(59, UP);
        Actor boss = World.find(22);
        long end = System.currentTimeMillis() + 40000;
        while (World.intOf(boss, "health") > 0) {
            assertTrue("boss 22 still stands: " + World.describe(), System.currentTimeMillis() < end);
            this.game.health = this.game.maxHealth;
            int mode = World.intOf(boss, "mode");
            if (((Boolean) World.get(boss, "bossHidden")).booleanValue() || mode == 80 || mode == 81) {
                frames(1);
            } else {
                aimAndFire(boss, 14, 400);
            }
        }
        // Beaten only by 55: the next level is unlocked.
        waitUntil("the next level", () -> this.game.unlockedLevels == 3);
    }

    @Test
    public void dungeon3EntryLeversAndAmbush() throws Exception {
        toMainMenu();
        cheat(20, 3);
        assertEquals(25, tile(3, 0));
        // The blinking hazard hurts while hot.
        final Actor blink = World.find(31);
        walkTo(264, 272);
        hurtWhile("the hazard is hot", () -> ((Boolean) World.get(blink, "toggle")).booleanValue(), DOWN);
        // The chest gives the shot weapon.
        walkTo(96, 272);
        walkTo(96, 92);
        walkTo(72, 92);
        hold(UP, 2);
        press(FIRE);
        waitUntil("the shot weapon", () -> (this.game.flags & 16) != 0);
        assertEquals(47, this.game.currentWeapon());
        // Shots light both levers, and room flag 25 opens the top shutter.
        hold(DOWN, 1);
        press(FIRE);
        waitUntil("a shot", () -> World.find(56) != null);
        walkTo(264, 100);
        hold(DOWN, 1);
        press(FIRE);
        walkTo(168, 100);
        waitUntil("the levers' flag", () -> this.game.hasRoomFlag(43, 25));
        waitUntil("the top shutter opens", () -> tile(3, 0) == 15);
        assertEquals(2, lit());

        // The ambush: hidden enemies drop in once the plate sets flag 21.
        toRoom(UP, 42);
        assertTrue(Actor.ambushHeld);
        Actor splitter = World.find(15);
        assertTrue(World.intOf(splitter, "stunTimer") > 0);
        walkTo(72, 277);
        walkTo(72, 168);
        assertTrue(this.game.hasRoomFlag(42, 21));
        assertFalse(Actor.ambushHeld);
        waitUntil("the enemies drop in", () -> World.intOf(splitter, "stunTimer") <= 0);
        // Type 15 splits into four type 16, also when it drops an item.
        assertTrue(World.count(16) <= 1);
        ((byte[][]) World.get(null, "scripts"))[15][10] = 1;
        weapon(42);
        strike(splitter);
        waitUntil("the split", () -> World.count(16) >= 4);
        assertEquals(40, World.intOf(splitter, "actorType"));
    }

    @Test
    public void boss23StunnedByShotsBombedAndTheEnding() throws Exception {
        toMainMenu();
        cheat(21, 3);
        weapon(47);
        toRoom(UP, 40);
        Actor boss = World.find(23);
        hurtBy(60, UP);
        int expected = 3;
        long end = System.currentTimeMillis() + 50000;
        while (expected > 0) {
            assertTrue("boss 23 still stands: " + World.describe(), System.currentTimeMillis() < end);
            this.game.health = this.game.maxHealth;
            if (World.intOf(boss, "mode") != 84) {
                aimAndFire(boss, 14, 80);
                continue;
            }
            // Stunned by the shot, not hurt by it
            assertEquals(4, World.intOf(boss, "scriptStep"));
            assertEquals(expected, World.intOf(boss, "health"));
            // A bomb beside it, then out of the blast
            if (!approach(boss, 28)) {
                weapon(44);
                press(FIRE);
                hold(y(boss) > y(World.player()) ? UP : DOWN, 8);
                final int now = --expected;
                waitUntil("the blast", () -> World.intOf(boss, "health") == now);
                weapon(47);
            }
        }
        // The epilogue, then the friend; the top exit leads to the ending the first time.
        walkTo(120, 76);
        waitUntil("the epilogue", () -> this.game.state == 1 && this.game.m_paused);
        assertEquals(4, this.game.unlockedLevels);
        press(FIRE);
        waitUntil("the friend speaks", () -> this.game.state == 1 && this.game.m_paused);
        press(FIRE);
        assertEquals(15, tile(3, 0));
        // The friend stands in the exit column: go round it.
        walkTo(168, 76);
        walkUntil(UP, "the ending", () -> this.game.state == 61);
        assertTrue(this.game.m_paused);
        assertEquals(this.game.texts[42], dialogText());
        press(SOFT_LEFT);
        waitForScreen(0);
        assertFalse(offers(9));
        assertTrue(this.game.finalVisited);
    }

    // ---- helpers ----

    // Walks on until play resumes in the room.
    void toRoom(int keyCode, final int room) throws Exception {
        walkUntil(keyCode, "room " + room, () -> this.game.roomId == room && this.game.state == 0
                && !this.game.isBusy() && !this.game.changePending);
    }

    void weapon(int kind) throws Exception {
        for (int i = 0; i < 6 && this.game.currentWeapon() != kind; i++) {
            final int old = this.game.currentWeapon();
            press(key('0'));
            waitUntil("a weapon change", () -> this.game.currentWeapon() != old);
        }
        assertEquals(kind, this.game.currentWeapon());
    }

    static int x(Actor a) {
        return World.intOf(a, "posX");
    }

    static int y(Actor a) {
        return World.intOf(a, "posY");
    }

    // Walks on until the player is hurt by a shot of the type that reaches it.
    void hurtBy(final int type, int keyCode) throws Exception {
        hurtWhile("a shot " + type + " beside", () -> nearest(type) <= 24, keyCode);
    }

    // Holds a key until the player is hurt while the cause holds just before.
    void hurtWhile(String cause, Condition condition, int keyCode) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        boolean held = false;
        int last = this.game.health;
        this.game.keyPressed(keyCode);
        try {
            while (true) {
                assertTrue("never hurt with " + cause + ": " + World.describe(), System.currentTimeMillis() < end);
                boolean holds = condition.holds();
                int now = this.game.health;
                if (now < last && (held || holds)) {
                    return;
                }
                last = now;
                held = holds;
                Thread.sleep(5);
            }
        } finally {
            this.game.keyReleased(keyCode);
        }
    }

    // Distance (larger axis) from the player to the nearest actor of the type
    static int nearest(int type) {
        Actor[] pool = (Actor[]) World.get(null, "actorPool");
        Actor p = World.player();
        int near = 999;
        for (int i = World.intOf(null, "poolCount"); --i >= 0;) {
            if (!((Boolean) World.get(pool[i], "remove")).booleanValue() && World.intOf(pool[i], "actorType") == type) {
                near = Math.min(near, Math.max(Math.abs(x(pool[i]) - x(p)), Math.abs(y(pool[i]) - y(p))));
            }
        }
        return near;
    }

    // One step toward the target until within reach on both axes; false once there.
    boolean approach(Actor target, int reach) throws Exception {
        int dx = x(target) - x(World.player());
        int dy = y(target) - y(World.player());
        if (Math.abs(dx) <= reach && Math.abs(dy) <= reach) {
            return false;
        }
        hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 1);
        return true;
    }

    // Lines up with the target on one axis (within slack and range) and fires; true if fired.
    boolean aimAndFire(Actor target, int slack, int range) throws Exception {
        Actor p = World.player();
        int dx = x(target) - x(p);
        int dy = y(target) - y(p);
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        int xKey = dx > 0 ? RIGHT : LEFT;
        int yKey = dy > 0 ? DOWN : UP;
        if (adx <= slack && ady <= range || ady <= slack && adx <= range) {
            hold(adx > ady ? xKey : yKey, 1);
            press(FIRE);
            return true;
        }
        // Closes the smaller offset first; the larger one once in line or when both are out of range.
        boolean far = adx > range && ady > range || Math.min(adx, ady) <= slack;
        hold(adx < ady != far ? xKey : yKey, 1);
        return false;
    }

    // Levers (type 25) in their lit state
    static int lit() {
        Actor[] pool = (Actor[]) World.get(null, "actorPool");
        int n = 0;
        for (int i = World.intOf(null, "poolCount"); --i >= 0;) {
            if (World.intOf(pool[i], "actorType") == 25 && World.intOf(pool[i], "scriptStep") == 1) {
                n++;
            }
        }
        return n;
    }
}
