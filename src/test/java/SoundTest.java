import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
    /** This machine has no audio device: GameScreen's sound calls, on and off, must let the game go on. */
    @Test
    public void withoutAnAudioDeviceTheSoundCallsReturnAndTheGameGoesOn() throws Exception {
        Game game = Game.started(true);
        // Ids are bank * 1024 + index: 18432 + slot is bank 18, entries 0 to 10, and 19456 is
        // entry 0 of bank 19.
        SoundManager sound = new SoundManager(game.screen, 12);
        for (int slot = 0; slot < 11; slot++)
            sound.load(slot, 18432 + slot, 1, slot % 4);
        sound.load(11, 19456, -1, 0);
        sound.play(11);
        sound.play(3);
        sound.setEnabled(false);
        sound.play(2);
        sound.setEnabled(true);
        sound.play(2);
        sound.stop();
        game.pressTo(Game.FIRE, 8);
        game.pressTo(Game.RIGHT_SOFT, 0);
        assertEquals(0, GameScreen.currentScreen);
    }
}
