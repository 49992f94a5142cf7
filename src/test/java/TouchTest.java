/*
 * Plays the game through pointer events only: menu items are reached by computing their centres on
 * the screen, fixed points serve as soft-key corners and pad buttons, and after each tap the test
 * waits for the screen, state or play that the tap should bring.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest extends GameTestBase {
    // The centre of item i of the open menu, laid out as GameEngine draws it
    void tapItem(int arg) throws InterruptedException {
        int count = this.game.actionArgs.length;
        // Items are 20 pixels tall and the list is centred on a 320-pixel-high screen: with 5
        // items it starts at (320 - 100) / 2 = 110, so position 2 is tapped at 110 + 40 + 10 =
        // 160.
        tap(120, (320 - count * 20) / 2 + indexOf(arg) * 20 + 10);
    }

    void toMainMenuByTouch() throws InterruptedException {
        waitForScreen(8);
        tapItem(0);
        waitForScreen(6);
        tapItem(16);
        waitForScreen(0);
    }

    @Test
    public void menuItemsAndDialogsAnswerTaps() throws Exception {
        toMainMenuByTouch();
        assertEquals(0, this.game.volume);
        tapItem(4);
        waitForState(91);
        tap(120, 100);
        waitForScreen(0);
        tapItem(2);
        waitUntilPlaying();
        assertEquals(4, this.game.currentLevel);
    }

    @Test
    public void softKeyCornersPauseAndGoBack() throws Exception {
        toMainMenuByTouch();
        tapItem(2);
        waitUntilPlaying();
        tap(230, 312);
        waitForScreen(1);
        tapItem(11);
        waitForScreen(3);
        tap(230, 312);
        waitForScreen(2);
        tap(230, 312);
        waitForScreen(0);
        tapItem(9);
        waitUntilPlaying();
    }

    @Test
    public void directionPadWalksAndButtonsAttackAndChangeWeapon() throws Exception {
        toMainMenuByTouch();
        tapItem(2);
        waitUntilPlaying();
        int x = World.intOf(World.player(), "posX");
        this.game.pointerPressed(88, 248);
        frames(8);
        this.game.pointerReleased(88, 248);
        // The position is read only after the release has cleared the key mask.
        waitUntil("the pad let go", () -> this.game.m_keyMask == 0);
        assertTrue(World.intOf(World.player(), "posX") > x + 12);
        this.game.pointerPressed(208, 240);
        waitUntil("the sword swing", () -> World.intOf(World.player(), "scriptStep") == 2);
        this.game.pointerReleased(208, 240);
        this.game.flags |= 4;
        tap(168, 272);
        assertEquals(44, this.game.currentWeapon());
    }
}
