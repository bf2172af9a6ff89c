import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsLoadsAndAsksForTheLanguage() throws Exception {
        Game game = Game.start();
        assertTrue(GameScreen.loadStep >= 11);
        assertEquals(36, GameScreen.currentScreen);
    }
}
