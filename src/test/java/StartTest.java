/*
 * Checks what a fresh start on a memory store leaves behind: all 11 load steps done, menu 36
 * shown, and the item and text tables filled. It also checks BaseCanvas's record helpers: saving
 * to an index replaces what was there, null deletes it, and other indexes stay untouched.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void theMidletLoadsEveryStepAndAsksForTheLanguage() {
        assertEquals(11, GameScreen.loadStep);
        assertEquals(4, GameScreen.screenState);
        assertEquals(36, GameScreen.currentScreen);
        assertTrue(GameScreen.itemTable.length > 0 && GameScreen.interfaceTexts.length > 0);
    }

    @Test
    public void recordsAreKeptApartByIndexAndNullDeletesOne() {
        // Record 0, the game's save, is read first so that the writes to index 1 can be shown to
        // leave it unchanged.
        byte[] game = BaseCanvas.loadRecord(0);
        assertTrue(BaseCanvas.saveRecord(1, new byte[] {1, 2, 3}));
        assertTrue(BaseCanvas.saveRecord(1, new byte[] {4}));
        assertArrayEquals(new byte[] {4}, BaseCanvas.loadRecord(1));
        assertTrue(BaseCanvas.saveRecord(1, null));
        assertNull(BaseCanvas.loadRecord(1));
        assertArrayEquals(game, BaseCanvas.loadRecord(0));
        assertEquals(166, game.length);
    }
}
