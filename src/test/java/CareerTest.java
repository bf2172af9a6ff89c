/*
 * Plays one career through GameScreen and checks its static state after each step. The tests share
 * one static game and run in name order, and each starts where the previous one left the screens.
 * Reordering them, renaming them or running one alone changes what it sees. Fights are made
 * repeatable by replacing GameScreen.rng with a seeded Random.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A career played through: the tests run in name order, each going on from where the last left the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        // Created once; every test drives this same game.
        game = Game.started(false);
    }

    /**
     * Position of a move id in typeIdMap, or -1 when absent; the fight test compares these
     * positions to know which side acts first.
     */
    private static int indexOf(int move) {
        for (int i = 0; i < GameScreen.typeIdMap.length; i++)
            if (GameScreen.typeIdMap[i] == move)
                return i;
        return -1;
    }

    @Test
    public void a_equipmentAsksForEveryWornSlotAndRefusesAnItemTwice() throws Exception {
        game.pressTo(Game.FIRE, 8);
        Fights.toEquipment(game);
        game.pressTo(Game.LEFT_SOFT, 21);
        game.pressToState(Game.LEFT_SOFT, 11);
        game.pressToState(Game.FIRE, 13);
        game.pressToState(Game.FIRE, 11);
        game.pressToState(Game.FIRE, 13);
        game.pressTo(Game.FIRE, 29);
        game.pressToState(Game.LEFT_SOFT, 13);
        game.pressToState(Game.RIGHT_SOFT, 11);
        Fights.equipAll(game);
        // Each equipped slot holds its group in the top two bits, with the low bits zero here.
        for (int group = 0; group < 4; group++)
            assertEquals(group << 30, GameScreen.equippedSlots[group]);
        game.pressToState(Game.LEFT_SOFT, 12);
        // the starting items offer strike, heavy strike, shot, spell, focus and counter; no shield at level 1
        assertEquals("[0, 1, 2, 5, 9, 10]", java.util.Arrays.toString(java.util.Arrays.copyOf(GameScreen.candidates, 6)));
        // lastIndex is 5, which matches the six candidates checked above.
        assertEquals(5, GameScreen.lastIndex);
    }

    @Test
    public void b_aDrawnFightIsRetriedAndItsLogShowsBothSides() throws Exception {
        // Seed 1 gives a fight that ends in phase 1, with no experience and no new level.
        GameScreen.rng = new Random(1);
        game.backTo(8);
        Fights.toEquipment(game);
        game.pressToState(Game.LEFT_SOFT, 12);
        Fights.pickMoves(game, 2, 2, 2, 2, 2);
        game.pressToState(Game.LEFT_SOFT, 0);
        // the faster move acts first: the order of typeIdMap
        int opponent = GameScreen.pickedIds[5];
        // True exactly when the player's move 2 comes no later in typeIdMap than the opponent's
        // move.
        assertEquals(indexOf(2) <= indexOf(opponent), GameScreen.playerOnLeft);
        game.until("the end of the first turn", () -> GameScreen.holdingFinal, 60000);
        game.pressToState(Game.LEFT_SOFT, 14);
        assertTrue(GameScreen.textCount > 3);
        String mine = GameScreen.titleText;
        // RIGHT switches the log to the other side, so the title must change.
        game.press(Game.RIGHT);
        assertFalse(mine.equals(GameScreen.titleText));
        game.pressToState(Game.RIGHT_SOFT, 0);
        Fights.watch(game);
        assertEquals(1, GameScreen.phase);
        game.pressToState(Game.LEFT_SOFT, 5);
        game.pressTo(Game.LEFT_SOFT, 17);
        assertEquals(0, GameScreen.experience);
        // entryTable[29 * 5] is 77 here and 65 after the win in the next test.
        assertEquals(77, GameScreen.entryTable[29 * 5]);
        game.pressToState(Game.FIRE, 10);
        assertEquals(0, GameScreen.level);
    }

    @Test
    public void c_aWonFightGivesExperienceRankPointsAndAnItemAndOpensTheNextLevel() throws Exception {
        // Seed 2 gives a win: phase 2, one experience point, rank 2, three coins and one awarded
        // item.
        GameScreen.rng = new Random(2);
        game.backTo(8);
        Fights.toEquipment(game);
        game.pressToState(Game.LEFT_SOFT, 12);
        Fights.pickMoves(game, 2, 2, 2, 2, 2);
        Fights.fight(game);
        assertEquals(2, GameScreen.phase);
        int coins = GameScreen.coins;
        int owned = Integer.bitCount(GameScreen.ownedSets[0]) + Integer.bitCount(GameScreen.ownedSets[3]);
        game.pressToState(Game.LEFT_SOFT, 5);
        assertEquals(1, GameScreen.experience);
        assertEquals(2, GameScreen.rank);
        assertEquals(coins + 3, GameScreen.coins);
        int item = GameScreen.awardedItem;
        // An item id keeps its set number in the top two bits and its bit number in the low 30
        // bits.
        assertTrue((GameScreen.ownedSets[item >>> 30] & 1 << (item & 0x3FFFFFFF)) != 0);
        assertEquals(owned + 1, Integer.bitCount(GameScreen.ownedSets[0]) + Integer.bitCount(GameScreen.ownedSets[3]));
        // saveData[44] is 1 after the first win; the next test sets it directly.
        assertEquals(1, GameScreen.saveData[44]);
        game.pressTo(Game.LEFT_SOFT, 17);
        assertEquals(65, GameScreen.entryTable[29 * 5]);
        game.pressToState(Game.FIRE, 9);
        assertEquals(1, GameScreen.level);
        game.backTo(8);
    }

    @Test
    public void d_afterTheLastLevelTheEndingShowsAndACareerIsCounted() throws Exception {
        // Jumps straight to 20 instead of winning each fight. After the ending, saveData[44] is
        // back to 0 and saveData[46] counts one career.
        GameScreen.saveData[44] = 20;
        game.pressToState(Game.FIRE, 16);
        game.pressTo(Game.LEFT_SOFT, 8);
        assertEquals(1, GameScreen.saveData[46]);
        assertEquals(0, GameScreen.saveData[44]);
        assertEquals(66, GameScreen.entryTable[14 * 5]);
        game.pressTo(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void e_theRecordsCountCareersAndItems() throws Exception {
        game.open(1, 6);
        game.press(Game.DOWN, 2);
        game.pressToState(Game.FIRE, 15);
        // Row 1 shows the one career from the previous test, and row 3 shows items as owned/total.
        assertEquals("1", GameScreen.rowLabels[1]);
        assertEquals("5/80", GameScreen.rowLabels[3]);
        game.backTo(0);
    }

    @Test
    public void f_aRandomFightStartsPausesWhenHiddenAndIsQuitBehindAQuestion() throws Exception {
        game.open(0, 8);
        game.press(Game.DOWN, 2);
        game.pressToState(Game.FIRE, 9);
        assertTrue(GameScreen.randomFight);
        assertEquals(" Random fight", GameScreen.titleText);
        game.pressToState(Game.LEFT_SOFT, 10);
        game.pressToState(Game.LEFT_SOFT, 11);
        game.pressToState(Game.LEFT_SOFT, 12);
        Fights.pickMoves(game, 0, 0, 0, 0, 0);
        game.pressToState(Game.LEFT_SOFT, 0);
        // 60000 bounds the wait for the first turn to end.
        game.until("the end of the first turn", () -> GameScreen.holdingFinal, 60000);
        // the log names the player in the third person: "Player loses", not "You loses"
        for (String line : GameScreen.textLines)
            assertFalse(line, line != null && line.startsWith("You "));
        // Called directly, as the system does when the canvas is covered; it must bring up the
        // pause menu.
        game.screen.hideNotify();
        game.until("the pause menu", () -> GameScreen.screenState == 4 && GameScreen.currentScreen == 22);
        game.pressToState(Game.FIRE, 0);
        game.pressTo(Game.RIGHT_SOFT, 22);
        game.press(Game.DOWN, 3);
        game.pressTo(Game.FIRE, 23);
        game.press(Game.DOWN);
        game.pressTo(Game.FIRE, 22);
        game.press(Game.DOWN, 3);
        game.pressTo(Game.FIRE, 23);
        game.pressTo(Game.FIRE, 8);
    }
}
