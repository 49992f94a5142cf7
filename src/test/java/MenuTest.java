/*
 * Drives the game's menus through the shared GameTestBase helpers: each test starts at the main
 * menu, picks entries by number with choose, and waits for the screen or state that should follow
 * before pressing the next key, so every step is checked against what the game shows. The
 * assertions read the game's fields directly (choice, volume, flags, currentLevel). Tests that
 * call quit and then launch check what survives a restart, so they depend on saved data outliving
 * the first MIDlet within one test. Cheat entries only exist after the key code that openCheats
 * types.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestBase {
    @Test
    public void helpAndAboutPagesOpenAndCloseWithFire() throws Exception {
        toMainMenu();
        choose(4);
        waitForState(91);
        // The help and about pages share state 91; only choice tells them apart, 2 for help and 0
        // for about.
        assertEquals(2, this.game.choice);
        press(FIRE);
        waitForScreen(0);
        choose(6);
        waitForState(91);
        assertEquals(0, this.game.choice);
        press(FIRE);
        waitForScreen(0);
    }

    @Test
    public void settingsFlipSoundAndVibrationInPlaceAndBackReturns() throws Exception {
        toMainMenu();
        choose(5);
        waitForScreen(2);
        choose(11);
        waitForScreen(3);
        assertEquals("Sound: off", this.game.getMenuText(0));
        // The settings entry changes its own label in place: the screen stays 3 while volume goes
        // to 100.
        press(FIRE);
        assertEquals(100, this.game.volume);
        assertEquals("Sound: on", this.game.getMenuText(0));
        press(DOWN);
        press(FIRE);
        assertTrue(this.game.vibration);
        assertEquals("Vibration: on", this.game.getMenuText(1));
        // SOFT_RIGHT backs out one level, from screen 3 to 2, and later from 2 to the main menu.
        press(SOFT_RIGHT);
        waitForScreen(2);
        choose(14);
        waitForState(91);
        press(FIRE);
        waitForScreen(2);
        press(SOFT_RIGHT);
        waitForScreen(0);
    }

    @Test
    public void languageChoiceReloadsTheTextsAndIsSaved() throws Exception {
        toMainMenu();
        choose(5);
        waitForScreen(2);
        choose(12);
        waitForScreen(8);
        choose(1);
        waitForScreen(2);
        // The German label shows at once, so the texts are reloaded on choice; after the restart
        // the main menu is still German, which proves the choice was saved.
        assertEquals("Tonoptionen", this.game.getMenuText(0));
        quit();
        launch();
        waitForScreen(0);
        assertEquals("Neues Spiel", this.game.getMenuText(0));
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        toMainMenu();
        choose(8);
        waitForScreen(4);
        // Entry 1 declines and returns to screen 0; entry 0 confirms.
        choose(1);
        waitForScreen(0);
        choose(8);
        waitForScreen(4);
        choose(0);
        // MicroEmu.emu.destroyed only rises when notifyDestroyed reaches Emu.startLauncher, so
        // this waits for the MIDlet itself to end.
        waitUntil("the MIDlet ended", new Condition() {
            public boolean holds() {
                return MicroEmu.emu.destroyed > 0;
            }
        });
    }

    @Test
    public void pauseMenuOpensBySoftKeyAndResumeGoesBackToPlay() throws Exception {
        toMainMenu();
        newGame();
        press(SOFT_LEFT);
        waitForScreen(1);
        assertTrue(this.game.m_paused);
        choose(9);
        waitUntilPlaying();
        // hideNotify, as when the phone interrupts play, opens the same pause screen as the soft
        // key.
        this.game.hideNotify();
        waitForScreen(1);
        choose(10);
        waitForScreen(0);
        assertEquals(9, this.game.actionArgs[0]);
    }

    @Test
    public void aPauseWhileTheViewCoversForARoomChangeWaitsUntilThePlayerArrives() throws Exception {
        toMainMenu();
        newGame();
        // Pausing while a room change is pending must not drop the change: the room still reads 1
        // while paused, and after resuming, holding RIGHT moves the player, so input is not left
        // blocked.
        walkUntil(RIGHT, "the view covering", () -> this.game.isBusy() && this.game.changePending);
        this.game.hideNotify();
        waitForScreen(1);
        assertEquals(1, this.game.roomId);
        choose(9);
        waitUntilPlaying();
        int x = World.intOf(World.player(), "posX");
        hold(RIGHT, 3);
        assertTrue(World.intOf(World.player(), "posX") > x);
    }

    @Test
    public void continueAfterARestartRestoresTheSavedGame() throws Exception {
        toMainMenu();
        // With nothing saved, entry 3 (continue) is not offered.
        assertFalse(offers(3));
        newGame();
        this.game.score = 42;
        quit();
        launch();
        waitForScreen(0);
        choose(3);
        waitUntilPlaying();
        // newGame starts at level 4; the score of 42 set by hand is restored, so play state is
        // saved on quit.
        assertEquals(4, this.game.currentLevel);
        assertEquals(42, this.game.score);
        assertEquals(0, this.game.volume);
    }

    @Test
    public void resetProgressAsksFirstAndClearsTheGame() throws Exception {
        toMainMenu();
        newGame();
        press(SOFT_LEFT);
        waitForScreen(1);
        choose(10);
        waitForScreen(0);
        choose(5);
        waitForScreen(2);
        choose(13);
        waitForScreen(5);
        // Entry 1 declines the reset and leaves the settings screen; only entry 0 clears the game.
        choose(1);
        waitForScreen(2);
        choose(13);
        waitForScreen(5);
        choose(0);
        waitForScreen(0);
        assertEquals(-1, this.game.currentLevel);
        assertFalse(this.game.gameLoaded);
        assertEquals(2, this.game.actionArgs[0]);
    }

    @Test
    public void secretCodeUnlocksCheatsThatStartAtALevel() throws Exception {
        toMainMenu();
        openCheats();
        assertTrue(this.game.cheatsUnlocked);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        // Row 1 starts below level 2, so two RIGHT presses reach it; FIRE starts play at that
        // level.
        assertEquals("Start at level 2", this.game.getMenuText(1));
        press(FIRE);
        waitUntilPlaying();
        assertEquals(2, this.game.currentLevel);
        // The items of dungeons 0 and 1: bracelet and bombs
        assertEquals(1 | 2 | 4, this.game.flags);
        assertNotNull(this.game.board);
    }

    /**
     * The code 1, 3, 7, 9 typed on the main menu makes entry 7 available, which leads to screen 7.
     */
    void openCheats() throws InterruptedException {
        press(key('1'));
        press(key('3'));
        press(key('7'));
        press(key('9'));
        choose(7);
        waitForScreen(7);
    }

    @Test
    public void cheatsPlayTheSoundTestAndGodModeIgnoresDamage() throws Exception {
        toMainMenu();
        openCheats();
        for (int i = 0; i < 8; i++) {
            press(RIGHT);
        }
        assertEquals("Sound test: 7", this.game.getMenuText(0));
        press(FIRE);
        // UP from the first row wraps to row 3, the god mode row.
        press(UP);
        press(RIGHT);
        assertEquals("God mode: on", this.game.getMenuText(3));
        press(FIRE);
        assertEquals(7, this.game.screen);
        int health = this.game.health;
        // With god mode on, takeDamage reports no hit and leaves health as it was.
        assertFalse(this.game.takeDamage(3));
        assertEquals(health, this.game.health);
    }

    @Test
    public void cheatJumpsToABossAntechamberWithThatLevelsItems() throws Exception {
        toMainMenu();
        openCheats();
        // Row 2 jumps to a boss antechamber: one RIGHT selects level 1, which puts the player in
        // room 21.
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        waitUntilPlaying();
        assertEquals(1, this.game.currentLevel);
        assertEquals(21, this.game.roomId);
        assertEquals(1 | 2 | 4, this.game.flags);
    }
}
