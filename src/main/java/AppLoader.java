import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game once, shows it and starts its loop.
 */
public class AppLoader extends MIDlet {
    private DungeonGame game;

    protected void startApp() {
        if (this.game == null) {
            this.game = new DungeonGame(this, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(this.game);
        this.game.startLoop();
    }

    // Pausing is taken as hiding the canvas: the pause menu opens when a game is being played.
    protected void pauseApp() {
        this.game.hideNotify();
    }

    // The loop saves progress on its way out.
    protected void destroyApp(boolean unconditional) {
        this.game.stopLoop();
    }
}
