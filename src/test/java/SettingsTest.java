/*
 * Drives the settings screen with simulated keys on one game started once in toTheMap, so the
 * tests run in name order and each ends back on the map (state 11) where the next one expects the
 * player. The first checks that held keys move the alpha and red colour bars and that the defaults
 * entry restores them. The second toggles sound, reading the stored flag from RMS record store
 * "ST" and the MIDI player's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings screen (system menu, 游戏设置) opened from the first map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends GameTestBase {
    @BeforeClass
    public static void toTheMap() {
        startNewGame();
    }

    @Test
    public void a_colourBarsFollowTheHeldKeyAndDefaultsRestoreThem() {
        openSettings();
        // Holding RIGHT lifts alpha above 133, the value the defaults entry restores below.
        hold(RIGHT, () -> GameScreen.alpha > 133);
        int alpha = GameScreen.alpha;
        // No key is held for these three frames, so an unchanged alpha shows the bar stops on
        // release.
        waitFrames(3);
        assertEquals("releasing the key stops the bar", alpha, GameScreen.alpha);

        press(DOWN);
        // The red bar is the row below alpha; its level sits in bits 16 to 23 of packedColor.
        hold(RIGHT, () -> (GameScreen.packedColor >> 16 & 0xFF) > 0);
        int red = GameScreen.packedColor >> 16 & 0xFF;
        // Alpha is in the top byte and red in the next, with green and blue zero: alpha 134 and
        // red 4 give 0x86040000.
        assertEquals(alpha << 24 | red << 16, GameScreen.packedColor);

        // From the red row, four DOWNs reach the defaults entry.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(133, GameScreen.alpha);
        assertEquals(0, GameScreen.redLevel);
        // One RSK leaves settings, the next leaves the system menu.
        press(RSK, RSK);
        waitForState(11);
    }

    @Test
    public void b_soundOffIsStoredAndHoldsWhenTheMusicRestarts() throws Exception {
        assertEquals(Player.STARTED, GameScreen.soundPlayer.player.getState());
        openSettings();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        // The first byte of record 1 in "ST" is the sound flag: 0 off, 1 on.
        assertEquals(0, storedSettings()[0]);
        assertTrue(GameScreen.soundPlayer.player.getState() != Player.STARTED);

        // A pause and resume builds a new player and plays it: MidiPlayer.play must keep it silent.
        press(RSK, RSK);
        waitForState(11);
        game.hideNotify();
        press(LSK);
        // Checked right after the resume and before the menu opens, when the new player has just
        // been played.
        assertTrue(GameScreen.soundPlayer.player.getState() != Player.STARTED);
        waitForMenu(18, () -> game.pauseMenu);

        press(DOWN, DOWN, FIRE);
        waitForMenu(75, () -> game.settingsMenu);
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, storedSettings()[0]);
        assertEquals(Player.STARTED, GameScreen.soundPlayer.player.getState());
    }

    /** System menu, then its third entry; the menus take keys once they have opened. */
    static void openSettings() {
        press(LSK);
        waitForMenu(18, () -> game.pauseMenu);
        press(DOWN, DOWN, FIRE);
        waitForMenu(75, () -> game.settingsMenu);
    }

    /**
     * Opening with false does not create the store, so this throws if the settings were never
     * stored; closing keeps the opens and closes balanced.
     */
    static byte[] storedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ST", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
