/*
 * Runs a first start to the main menu through the shared test base, then checks the finished
 * startup state, the menu texts, zero volume, that an actor icon draws, and that the down key
 * selects item 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTestBase {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        toMainMenu();
        assertTrue(this.game.startupDone);
        assertEquals(9, this.game.initStep);
        assertEquals("New game", this.game.getMenuText(0));
        assertEquals(0, this.game.volume);
        // The actor data is loaded: the HUD icon of the sword is drawn from it.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        Actor.drawIcon(image.getGraphics(), 42, 0, 0);
        press(DOWN);
        assertEquals(1, this.game.menuIndex);
        assertEquals("Help", this.game.getMenuText(1));
    }
}
