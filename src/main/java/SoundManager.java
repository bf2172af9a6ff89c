import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds over MMAPI: one player a slot, one sound at a time. A sound of lower
 * priority does not cut one of higher priority that is still playing. Where the phone has no
 * audio, a sound that cannot be made stays silent and the game goes on.
 */
public final class SoundManager {
    private final BaseCanvas owner;
    private final Player[] players;
    private final int[] priorities;
    private boolean enabled = true;
    private int current = -1;

    public SoundManager(BaseCanvas owner, int slots) {
        this.owner = owner;
        players = new Player[slots];
        priorities = new int[slots];
    }

    /** loopCount -1 loops until stopped. */
    public void load(int slot, int resourceId, int loopCount, int priority) {
        // The priority is stored even when no player can be made.
        priorities[slot] = priority;
        byte[] data = owner.loadResource(resourceId);
        try {
            // Any failure, such as no audio or null data, leaves the slot null, and play then
            // ignores it.
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            player.setLoopCount(loopCount);
            player.prefetch();
            players[slot] = player;
        } catch (Exception e) {
            players[slot] = null;
        }
    }

    public void play(int slot) {
        if (!enabled || players[slot] == null)
            return;
        // A lower priority gives way only while the higher sound is still STARTED; equal priority
        // cuts it.
        if (current >= 0 && current != slot && priorities[current] > priorities[slot]
                && players[current] != null && players[current].getState() == Player.STARTED)
            return;
        stop();
        try {
            // Rewound so a replay starts from the beginning.
            players[slot].setMediaTime(0);
            players[slot].start();
            current = slot;
        } catch (Exception e) {
            current = -1;
        }
    }

    public void stop() {
        if (current >= 0 && players[current] != null) {
            try {
                players[current].stop();
            } catch (Exception e) {
                // it has stopped already
            }
        }
        current = -1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean on) {
        // Stopped before disabling, so a looping sound does not go on playing.
        if (!on)
            stop();
        enabled = on;
    }
}
