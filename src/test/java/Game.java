import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the real MIDlet in MicroEmulator's Headless mode and plays it through its keys. */
final class Game {
    /**
     * Key codes handed straight to the screen's keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final MIDlet midlet;
    final GameScreen screen;

    private Game(MIDlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    /** Starts the game, with the JAD's properties, and waits until its first menu is shown. */
    static Game start(String rms) throws Exception {
        // The system class loader makes the test's GameScreen the game's own, so the statics read
        // here are live. rms picks the record store, "memory" or "file".
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms,
            "--propertiesjad", new java.io.File("target/duel.jad").getAbsolutePath(), "GameMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Waits at most 10 s for the game's screen to show.
        long end = System.currentTimeMillis() + 10000;
        while (!(Display.getDisplay(midlet).getCurrent() instanceof GameScreen) && System.currentTimeMillis() < end)
            Thread.sleep(5);
        Game game = new Game(midlet, (GameScreen) Display.getDisplay(midlet).getCurrent());
        game.until("the first menu", () -> GameScreen.screenState == 4);
        game.screen.tickInterval = 5;
        return game;
    }

    static Game start() throws Exception {
        return start("memory");
    }

    /** Starts the game and answers the first start's questions: English, and sound on or off. */
    static Game started(boolean sound) throws Exception {
        Game game = start();
        // First start: FIRE on the language menu leads to the sound question, where the left soft
        // key turns sound on and the right one leaves it off.
        game.pressTo(FIRE, 24);
        game.pressTo(sound ? LEFT_SOFT : RIGHT_SOFT, 16);
        game.pressTo(LEFT_SOFT, 0);
        return game;
    }

    interface Check {
        boolean holds();
    }

    void until(String what, Check check) throws InterruptedException {
        until(what, check, 30000);
    }

    /**
     * Polls every 5 ms. On timeout the error names what was awaited, with the current screen state
     * and menu.
     */
    void until(String what, Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screenState " + GameScreen.screenState
                        + ", menu " + GameScreen.currentScreen + ")");
            Thread.sleep(5);
        }
    }

    /** Presses and releases a key, then waits a few frames for the game to read it. */
    void press(int keyCode) throws InterruptedException {
        // The press and its release go in as one pair under the screen's monitor.
        synchronized (screen) {
            screen.keyPressed(keyCode);
            screen.keyReleased(keyCode);
        }
        // 120 ms lets the game read the key before the next one.
        Thread.sleep(120);
    }

    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /** Presses a key and waits until the menu shown is the one given. */
    void pressTo(int keyCode, int menu) throws InterruptedException {
        press(keyCode);
        // A menu counts only in screen state 4, the state the first menu is also awaited in.
        until("menu " + menu, () -> GameScreen.screenState == 4 && GameScreen.currentScreen == menu);
    }

    /** Presses a key and waits until the game is in the screen state given. */
    void pressToState(int keyCode, int state) throws InterruptedException {
        press(keyCode);
        until("screen state " + state, () -> GameScreen.screenState == state);
    }

    /** Presses the right soft key (back) until the menu given shows. */
    void backTo(int menu) throws InterruptedException {
        // At most 8 presses, and none if the menu already shows.
        for (int i = 0; i < 8 && !(GameScreen.screenState == 4 && GameScreen.currentScreen == menu); i++)
            press(RIGHT_SOFT);
        until("menu " + menu, () -> GameScreen.screenState == 4 && GameScreen.currentScreen == menu);
    }

    /** From the main menu, opens the entry `down` rows below the first. */
    void open(int down, int menu) throws InterruptedException {
        // Assumes the cursor is on the first entry.
        press(DOWN, down);
        pressTo(FIRE, menu);
    }
}
