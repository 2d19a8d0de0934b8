import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu as the class boot leaves it: the splash has passed and no game is saved. Each test
 * starts and ends on the menu's first entry, except the exit, which is run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {
    @Test
    public void a_loadIsRefusedWithoutASave() {
        press(DOWN, FIRE);
        assertEquals("load without a save in S1 must keep the menu", 101, GameScreen.screenState);
        press(UP);
    }

    @Test
    public void b_helpScrollsAndTheRightSoftKeyGoesBack() {
        press(DOWN, DOWN, FIRE);
        waitForState(102);
        assertEquals("- 游戏描述 -", game.helpPanel.items[1]);
        waitUntil("the help text to scroll a line", () -> game.helpPanel.topRow > 0);
        press(RSK);
        assertEquals(101, GameScreen.screenState);
        press(UP, UP);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        press(UP);
        // Sent as the window sends it, on the emulator's event thread: keyPressed repaints after
        // quit, and serviceRepaints from any other thread waits forever once the MIDlet is gone.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        waitUntil("GameMidlet.quit to run onDestroy, which drops the canvas", () -> GameMidlet.gameCanvas == null);
    }
}
