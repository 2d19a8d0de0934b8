/*
 * Drives a new game onto cell W and then cell A, and checks that each effect their scripts start
 * shows up in the fields of game and GameScreen. Each stage waits for the timed message that
 * follows an effect and then asserts, so the asserts follow the scripts' order. A last script line
 * starts a particle wave directly, and the test looks for it in the effect list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cells W (/wea.s: rain, snow, clear) and A (/amb.s: shake, radar, darkening and moon, darkness
 * with a light hole, flash, particles, music), each followed by a timed message naming it.
 */
public class AmbientTest extends GameTestBase {
    @Test
    public void weatherAndEffectCellsRunTheirEffects() throws Exception {
        startNewGame();
        MapTest.walkTo(14, 5);
        MapTest.walkTo(14, 6);
        MapTest.step(MapTest.K3);
        waitForMessage("下雨了。");
        assertEquals(1, game.weatherKind);
        assertNotNull("rain drops", game.weatherFrames[0]);
        waitUntil("drops falling", () -> game.effectList.count > 0);
        waitForMessage("下雪了。");
        assertEquals(2, game.weatherKind);
        waitForMessage("天晴了。");
        assertEquals("no new drops", 0, game.weatherKind);
        waitIdle();

        // Kept so that the music cell can be seen to have replaced it with another player object.
        MidiPlayer fieldMusic = GameScreen.soundPlayer;
        MapTest.walkTo(16, 5);
        MapTest.walkTo(16, 6);
        MapTest.step(MapTest.K3);
        waitForMessage("震动");
        waitUntil("the screen shaking", () -> game.shakeOn && game.shakeTick > 0);
        waitForMessage("雷达");
        assertTrue(game.radarOn);
        assertEquals(5, game.radarTargetX);
        waitForMessage("夜色与月亮");
        // Each new message also ends the effect before it, so the earlier flag is checked off
        // before the new one is checked on.
        assertFalse("radar off again", game.radarOn);
        assertTrue("moon", game.moonShown);
        // The darkening rises over frames, so it is polled instead of asserted at once.
        waitUntil("the night darkening", () -> game.nightAlpha > 60);
        waitForMessage("黑暗中的光圈");
        assertEquals("darkening off again", 0, game.nightAlphaMax);
        assertTrue(game.spotlightOn);
        assertNotNull(game.holeCornerImage);
        waitForMessage("闪光");
        assertFalse("light hole off again", game.spotlightOn);
        waitUntil("the flash", () -> game.whiteFlashTick > 0);
        waitForMessage("粒子");
        assertTrue(game.wavesOn);
        waitForMessage("音乐");
        assertNotSame("/t1.o plays", fieldMusic, GameScreen.soundPlayer);
        waitForMessage("音乐停止");
        waitIdle();

        // a wave line: x 40, y 60, then 5 particles living up to 999 frames
        script("j 40,60,5,1000");
        // The wave is picked out by its 5 particles, because effectList can hold other particle
        // systems, such as the rain drops from earlier.
        waitUntil("a wave of 5", () -> {
            for (int i = 0; i < game.effectList.count; i++) {
                if (((ParticleSystem) game.effectList.getAt(i)).particles.length == 5) {
                    return true;
                }
            }
            return false;
        });
    }
}
