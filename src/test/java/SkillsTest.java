/*
 * Answers the first start with sound off, then works on the skills screen (state 5). It spends
 * points, undoes them, runs out of coins, and checks each value against the labels shown. Leaving
 * to menu 6 saves record 0, which is read back byte by byte.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillsTest {
    @Test
    public void pointsRaiseTheChancesUntilSpentAndAreSavedOnLeaving() throws Exception {
        Game game = Game.started(false);
        game.open(1, 6);
        game.press(Game.DOWN);
        game.pressToState(Game.FIRE, 5);
        assertEquals(3, GameScreen.coins);
        assertEquals("30", GameScreen.statLabels[1]);
        game.press(Game.RIGHT, 2);
        assertEquals(2, GameScreen.statValues[0]);
        assertEquals("36", GameScreen.statLabels[1]);
        // undo gives a point back, but not below what the skill had on entering
        game.press(Game.LEFT, 3);
        // Two of the three LEFTs give back the points spent, and the third is refused, so melee
        // returns to 0 and coins to 3.
        assertEquals(0, GameScreen.statValues[0]);
        assertEquals(3, GameScreen.coins);
        game.press(Game.DOWN, 3);
        assertEquals("Initiative", GameScreen.statLabels[0]);
        assertEquals("0", GameScreen.statLabels[1]);
        // Four RIGHTs with 3 coins spend only three, so the fourth skill reaches 3 and coins reach
        // 0.
        game.press(Game.RIGHT, 4);
        assertEquals(3, GameScreen.statValues[3]);
        assertEquals(0, GameScreen.coins);
        assertEquals("9", GameScreen.statLabels[1]);
        game.pressTo(Game.RIGHT_SOFT, 6);
        // the record: flags, experience (4 bytes), rank, points, then the five skills
        byte[] record = BaseCanvas.loadRecord(0);
        assertEquals(166, record.length);
        // Byte 6 is the points byte, now 0. Byte 7 + 3 = 10 is the fourth skill, which holds 3.
        assertEquals(0, record[6]);
        assertEquals(3, record[7 + 3]);
    }
}
