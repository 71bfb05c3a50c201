/*
 * Breaks a block with a dash and checks that the block's item appears. It then enters the screen
 * again through replaceScreen(18) and checks that the hero is back at x 40 and that the block's
 * cell still reads -1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BlockGridTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    @Test
    public void dashBreaksABlockItsItemAppearsAndItStaysBroken() {
        new GloftSTTH();
        GameCanvas.hero.setPosition(1700 << 8, 120 << 8);
        GameCanvas.centerView();
        Phone.tick(3);
        // the grid 310 holds map cells 216-217, rows 13-14
        assertEquals(310, GameCanvas.cellValue(216, 13, 0));
        // KEY_NUM5 is held for one tick, and four more ticks pass before the cell is read again.
        Phone.press(Canvas.KEY_NUM5, 1);
        Phone.tick(4);
        assertEquals(-1, GameCanvas.cellValue(216, 13, 0));
        boolean item = false;
        for (int i = 0; i < GameCanvas.sceneSpriteCount; i++) {
            Sprite s = GameCanvas.sceneSprites[i];
            // The |= keeps item true once any scene sprite of type 2 lies within 8 pixels of x
            // 1732.
            item |= s.typeId == 2 && Math.abs(s.posX - 1732) < 8;
        }
        assertTrue("the hidden counter item appears", item);
        // the hero dies and the level is entered again
        GameCanvas.replaceScreen(18);
        Phone.tick(20);
        assertEquals(40, GameCanvas.hero.posX);
        assertEquals(-3, GameCanvas.findSpriteById(310).frameData[0][0]);
        // After re-entry the cell must read -1 at both third-argument indices, 0 and 1.
        assertEquals(-1, GameCanvas.cellValue(216, 13, 0));
        assertEquals(-1, GameCanvas.cellValue(216, 13, 1));
    }
}
