import static org.junit.Assert.assertEquals;

/** Test helper: the steps of a career fight as a player takes them. */
final class Fights {
    private Fights() {
    }

    /** From the career menu's first entry to the equipment screen of the fight. */
    static void toEquipment(Game game) throws InterruptedException {
        game.press(Game.FIRE);
        // After the first press the state may be 18 or 17 before the fight's own screens: from 18
        // the left soft key leads to 17 on level 0 and to 9 otherwise, and from 17 it leads to 9.
        if (GameScreen.screenState == 18)
            game.pressToState(Game.LEFT_SOFT, GameScreen.level == 0 ? 17 : 9);
        if (GameScreen.screenState == 17)
            game.pressToState(Game.LEFT_SOFT, 9);
        game.pressToState(Game.LEFT_SOFT, 10);
        game.pressToState(Game.LEFT_SOFT, 11);
    }

    /** Wears the first item of each group in every empty slot. */
    static void equipAll(Game game) throws InterruptedException {
        for (int slot = 0; slot < 4; slot++) {
            if (GameScreen.equippedSlots[slot] != -1)
                continue;
            // Only presses down, so each empty slot must be reachable below the cursor.
            while (GameScreen.cursor != slot)
                game.press(Game.DOWN);
            game.pressToState(Game.FIRE, 13);
            game.pressToState(Game.FIRE, 11);
        }
    }

    /** Picks the moves given, one a round, as the list offers them. */
    static void pickMoves(Game game, int... moves) throws InterruptedException {
        game.until("the move list", () -> GameScreen.screenState == 12);
        for (int round = 0; round < 5; round++) {
            int move = moves[round];
            // Searches up to 12 rows down, then up to 12 up; a move the list does not offer fails
            // the assertion. moves needs at least five entries.
            for (int i = 0; i < 12 && GameScreen.candidates[GameScreen.cursor] != move; i++)
                game.press(Game.DOWN);
            for (int i = 0; i < 12 && GameScreen.candidates[GameScreen.cursor] != move; i++)
                game.press(Game.UP);
            assertEquals(move, GameScreen.candidates[GameScreen.cursor]);
            // A fresh final copy, since the lambda cannot capture the changing round.
            int next = round + 1;
            game.press(Game.FIRE);
            game.until("round " + next, () -> GameScreen.round == next);
        }
    }

    /** Starts the fight picked and watches it to its result. */
    static void fight(Game game) throws InterruptedException {
        game.pressToState(Game.LEFT_SOFT, 0);
        watch(game);
    }

    /** Watches the fight to its result, going on at the end of each turn. */
    static void watch(Game game) throws InterruptedException {
        // FIRE is pressed whenever a turn holds at its end. Check.holds declares no checked
        // exceptions, hence the wrapping. Two minutes allow a whole fight.
        game.until("the result", () -> {
            if (GameScreen.holdingFinal) {
                try {
                    game.press(Game.FIRE);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return GameScreen.screenState == 2;
        }, 120000);
    }
}
