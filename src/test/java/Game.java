import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the real MIDlet in MicroEmulator's Headless mode and plays it through its keys. */
final class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final GameScreen screen;

    private Game(GameScreen screen) {
        this.screen = screen;
    }

    /** Starts the game and waits until its first menu is shown. */
    static Game start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 10000;
        while (!(Display.getDisplay(midlet).getCurrent() instanceof GameScreen) && System.currentTimeMillis() < end)
            Thread.sleep(5);
        Game game = new Game((GameScreen) Display.getDisplay(midlet).getCurrent());
        game.until("the first menu", () -> GameScreen.screenState == 4);
        game.screen.tickInterval = 5;
        return game;
    }

    interface Check {
        boolean holds();
    }

    void until(String what, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screenState " + GameScreen.screenState
                        + ", menu " + GameScreen.currentScreen + ")");
            Thread.sleep(5);
        }
    }

    /** Presses and releases a key, then waits until the game has read it. */
    void press(int keyCode) throws InterruptedException {
        synchronized (screen) {
            screen.keyPressed(keyCode);
            screen.keyReleased(keyCode);
        }
        settle();
    }

    /** Waits for a few frames. */
    void settle() throws InterruptedException {
        Thread.sleep(80);
    }

    /** Presses a key and waits until the menu shown is the one given. */
    void pressTo(int keyCode, int menu) throws InterruptedException {
        press(keyCode);
        until("menu " + menu, () -> GameScreen.screenState == 4 && GameScreen.currentScreen == menu);
    }
}
