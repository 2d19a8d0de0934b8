/*
 * Plays a MIDI resource packed with the application through the MMAPI Player. The constructor
 * creates, realizes and prefetches the player with its loop count, so a later start can begin
 * quickly. play starts it only when the first entry of GameScreen.recordData is nonzero. rewind
 * and close stop it first, and any failure is swallowed, so player can remain null and later calls
 * then do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    public Player player;

    public MidiPlayer(String songname, int loopCount) {
        try {
            this.player = Manager.createPlayer(
                    "0".getClass().getResourceAsStream(songname),
                    "audio/midi");
            this.player.realize();
            // Per MMAPI, a count of -1 loops forever.
            this.player.setLoopCount(loopCount);
            this.player.prefetch();
        } catch (Exception e) {
        }
    }

    public final void setVolume(int volume) {
        try {
            VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100.
            volumeControl.setLevel(volume);
        } catch (Exception e) {
        }
    }

    public final void play() {
        if (GameScreen.recordData[0] == 0) {
            return;
        }
        try {
            this.player.start();
        } catch (Exception e) {
        }
    }

    public final void rewind() {
        try {
            // Playback is stopped before the position is reset.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }

            // Moves back to the start so the next play begins from the beginning.
            this.player.setMediaTime(0L);
        } catch (Exception e) {
        }

    }

    public final void close() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }

            this.player.deallocate();
            this.player.close();
            // After close the player is gone; later calls on this object fail inside their own
            // catch blocks and have no effect.
            this.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
