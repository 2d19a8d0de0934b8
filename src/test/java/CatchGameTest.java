import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tile (16,17) and the catch game it starts. U (12,8) runs catch.s: the tips (`w`), the labels
 * (`v`), the item images and the success script (`u`). The tile counts the player's visits by the
 * point 10 px below the feet; the catch game takes the cell at the feet. The player is put in
 * place through its fields (walking there would be slow), then steps with the arrows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatchGameTest extends GameTestBase {
    @Test
    public void a_theTileShowsTipsThenLabelsThenStartsTheCatchGame() {
        startNewGame();
        // The hit box centre just above U, down-right into it and up-left out: catch.s starts on
        // that second step.
        Character p = GameScreen.player;
        p.posX = 12 * 16 + 4 - p.hitX - p.hitWidth / 2;
        p.posY = 8 * 16 - 2 - p.hitY - p.hitHeight / 2;
        MapTest.step(RIGHT);
        MapTest.step(LEFT);
        waitIdle();
        // Just above the tile, then down-right onto it.
        p.posX = 16 * 16 + 4 - p.frameWidth / 2;
        p.posY = 17 * 16 - 1 - p.frameHeight - 10;
        MapTest.step(RIGHT);
        waitForState(14);
        assertEquals("first visit: the tips", "来回走上标记格。", game.dialogPanel.items[0]);
        waitForState(11);
        MapTest.step(LEFT);
        MapTest.step(RIGHT);
        waitForState(14);
        assertEquals("second visit: the labels", "一号", game.dialogPanel.items[0]);
        assertNotNull("with their icons", game.dialogPanel.icons);
        waitForState(11);
        MapTest.step(LEFT);
        MapTest.step(RIGHT);
        waitUntil("the third visit starts the catch game", () -> game.catchActive);
    }

    @Test
    public void b_catchingAllSevenRunsTheirScript() {
        Character p = GameScreen.player;
        // Each item lands on its own cell of the path, and a pass takes one key press, so one
        // catch: the items that land last in a pass go first.
        int[] order = {5, 4, 0, 6, 1, 2, 3};
        for (int n = 0; n < order.length; n++) {
            final int item = order[n], cell = game.catchCells[item];
            p.posX = game.gridX[cell] * 16 + 8 - p.frameWidth / 2;
            p.posY = game.gridY[cell] * 16 + 8 - p.frameHeight;
            waitUntil("item " + item + " landing", () -> game.canCatch && game.itemCells[item] == cell);
            press(FIRE);
            assertEquals("caught " + item, 6 - n, game.itemsLeft);
        }
        waitForMessage("全部接住了！");
        assertFalse(game.catchActive);
        assertNull(game.itemIcons);
    }
}
