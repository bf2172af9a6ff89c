/*
 * Drives one shared game, started once on a memory record store, through the menus of a first
 * start, and checks what each key press changes in GameScreen's static fields. The tests depend on
 * one another: NAME_ASCENDING runs them from a_ to g_, and each test after the first begins on the
 * main menu (menu 0) that the one before it left. g_ ends the MIDlet, so it must stay last. Menu
 * and screen-state numbers are the values that Game.pressTo and pressToState wait for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The menus from a first start, in name order; each test leaves the game at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Shared by every test, so a test that fails midway can leave the game off the main menu, and
     * then the later tests fail too.
     */
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
    }

    /**
     * Reads GameScreen's private soundPlayer field by reflection and asks that SoundManager
     * whether sound is on.
     */
    private static boolean soundOn() throws Exception {
        Field field = GameScreen.class.getDeclaredField("soundPlayer");
        field.setAccessible(true);
        return ((SoundManager) field.get(game.screen)).isEnabled();
    }

    @Test
    public void a_theFirstStartAsksTheLanguageAndTheSound() throws Exception {
        // A fresh memory store opens on menu 36 with footerRight 4. FIRE there leads to menu 24
        // and sets bit 8 of saveData[0], and LEFT_SOFT on menu 24 turns sound on before the main
        // menu shows.
        assertEquals(36, GameScreen.currentScreen);
        assertEquals(4, GameScreen.footerRight);
        game.pressTo(Game.FIRE, 24);
        assertEquals(8, GameScreen.saveData[0] & 8);
        game.pressTo(Game.LEFT_SOFT, 16);
        assertTrue(soundOn());
        game.pressTo(Game.LEFT_SOFT, 0);
    }

    @Test
    public void b_careerAndCharacterMenusAreEnteredAndLeft() throws Exception {
        // Rows count from 0, so open(0, 8) takes the first main-menu row and open(1, 6) the
        // second. The three rows of menu 6 lead to screen states 11, 5 and 15, and RIGHT_SOFT
        // returns from each of them to menu 6.
        game.open(0, 8);
        game.pressTo(Game.RIGHT_SOFT, 0);
        game.open(1, 6);
        game.pressToState(Game.FIRE, 11);
        game.pressTo(Game.RIGHT_SOFT, 6);
        game.press(Game.DOWN);
        game.pressToState(Game.FIRE, 5);
        game.pressTo(Game.RIGHT_SOFT, 6);
        game.press(Game.DOWN, 2);
        game.pressToState(Game.FIRE, 15);
        game.pressTo(Game.RIGHT_SOFT, 6);
        game.pressTo(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void c_optionsSwitchSoundAndFastFightsAndChangeTheLanguage() throws Exception {
        // In menu 7 the first row toggles sound and the second toggles bit 4 of saveData[0]. Each
        // row is pressed twice, so both values end as they began for the later tests.
        game.open(2, 7);
        game.press(Game.FIRE);
        assertFalse(soundOn());
        game.press(Game.FIRE);
        assertTrue(soundOn());
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(4, GameScreen.saveData[0] & 4);
        game.press(Game.FIRE);
        assertEquals(0, GameScreen.saveData[0] & 4);
        game.press(Game.DOWN);
        // The third row opens menu 36 again. Coming from the options it shows footerRight 2, not
        // the 4 seen on a first start.
        game.pressTo(Game.FIRE, 36);
        assertEquals(2, GameScreen.footerRight);
        game.pressTo(Game.RIGHT_SOFT, 7);
        game.press(Game.DOWN, 2);
        game.pressTo(Game.FIRE, 36);
        game.pressTo(Game.FIRE, 7);
        game.pressTo(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void d_resettingProgressAsksFirstAndKeepsTheLanguage() throws Exception {
        // Spending one point in state 5 raises statValues[0] to 1. Menu 35, answered with its
        // second row, keeps that value. Answered with its first row, it resets skills to 0 and
        // coins to 3, and bit 8 of saveData[0] stays set.
        game.open(1, 6);
        game.press(Game.DOWN);
        game.pressToState(Game.FIRE, 5);
        game.press(Game.RIGHT);
        game.pressTo(Game.RIGHT_SOFT, 6);
        assertEquals(1, GameScreen.statValues[0]);
        game.pressTo(Game.RIGHT_SOFT, 0);
        game.open(2, 7);
        game.press(Game.DOWN, 3);
        game.pressTo(Game.FIRE, 35);
        game.press(Game.DOWN);
        game.pressTo(Game.FIRE, 7);
        assertEquals(1, GameScreen.statValues[0]);
        game.press(Game.DOWN, 3);
        game.pressTo(Game.FIRE, 35);
        game.pressTo(Game.FIRE, 6);
        assertEquals(0, GameScreen.statValues[0]);
        assertEquals(3, GameScreen.coins);
        assertEquals(8, GameScreen.saveData[0] & 8);
        game.pressTo(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void e_helpPagesWrapIntoTheListAndAboutShowsTheVersion() throws Exception {
        game.open(3, 18);
        assertTrue(GameScreen.listMode);
        // The help text must wrap into more than 93 - 90 + 1 = 4 lines, and every wrapped line
        // must measure at most 122 pixels with the screen's stringWidth.
        assertTrue(GameScreen.textCount > 93 - 90 + 1);
        for (int i = 0; i < GameScreen.textCount; i++)
            assertTrue(GameScreen.textLines[i], game.screen.stringWidth(GameScreen.textLines[i]) <= 122);
        // the page is drawn down the whole panel, not one line of it
        assertEquals(GameScreen.panelHeight, GameScreen.visibleRows);
        game.pressTo(Game.LEFT_SOFT, 19);
        game.pressTo(Game.RIGHT_SOFT, 0);
        // The fifth main-menu row opens menu 20. Its first two lines and its last line are fixed
        // texts.
        game.open(4, 20);
        assertEquals("Version 1.0.0", GameScreen.textLines[0]);
        assertEquals("A duel of five rounds.", GameScreen.textLines[1]);
        assertEquals("Thanks for playing.", GameScreen.textLines[GameScreen.textCount - 1]);
        game.pressTo(Game.RIGHT_SOFT, 0);
        // "More games" shows, since the JAD names a page
        assertEquals(3, GameScreen.entryTable[5 * 5 + 4] & 3);
    }

    @Test
    public void f_aFailedSaveShowsANoticeThatReturnsToTheMenus() throws Exception {
        // Clearing the static initialized flag is enough to bring up menu 32. The test waits for
        // it without pressing any key.
        GameScreen.initialized = false;
        game.until("the notice", () -> GameScreen.currentScreen == 32);
        game.pressTo(Game.LEFT_SOFT, 0);
    }

    @Test
    public void g_exitAsksFirstAndThenEndsTheMidlet() throws Exception {
        // The seventh row opens menu 28. Its second row returns to menu 0. FIRE on its first row
        // ends the MIDlet, which shows up as MIDletBridge reporting a different current MIDlet.
        game.open(6, 28);
        game.press(Game.DOWN);
        game.pressTo(Game.FIRE, 0);
        game.open(6, 28);
        game.press(Game.FIRE);
        game.until("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
