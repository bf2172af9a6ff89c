import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the game screen, shows it and turns the life cycle into its events. */
public final class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // The first start creates and starts the screen; a later start after a pause shows it
        // again and posts event 5.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.postEvent(5);
        }
    }

    protected void pauseApp() {
        // A pause posts 1, the same event hideNotify posts.
        if (screen != null)
            screen.postEvent(1);
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null)
            screen.stop();
    }
}
