import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PickupTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    // Level 1 from x 1060: counter 200, collectible 201, health 202, life 203, invulnerability 204,
    // checkpoint 205, float 206, checkpoint 207, kill tiles at x 1472.
    @Test
    public void walkingIntoPickupsChangesTheStatsAndTheyStayTaken() {
        new GloftSTTH();
        GameCanvas.hero.setPosition(1030 << 8, 120 << 8);
        GameCanvas.centerView();
        // hurt, so that the health pickup shows
        GameCanvas.setStat(3, 2, false);
        GameCanvas.app.keyPressed(Canvas.KEY_NUM6);
        boolean floated = false;
        int invulnerable = 0;
        // Stops at x 1440, past checkpoint 207 but short of the kill tiles at 1472. Capped at 200
        // ticks.
        for (int i = 0; i < 200 && GameCanvas.hero.posX < 1440; i++) {
            Phone.tick(1);
            floated |= Sprite.currentMode == 12;
            // Keeps the peak, since stat 6 is checked only after the walk.
            invulnerable = Math.max(invulnerable, GameCanvas.getStat(6));
        }
        GameCanvas.app.keyReleased(Canvas.KEY_NUM6);
        assertEquals(1, GameCanvas.getStat(0));
        assertEquals(1, GameCanvas.getStat(1));
        // Health went from 2, set above, up to 4.
        assertEquals(4, GameCanvas.getStat(3));
        // 2 starting lives plus the life pickup.
        assertEquals(3, GameCanvas.hero.getCount());
        assertTrue(invulnerable >= 47);
        assertTrue("the float power-up", floated);
        assertItemsGone();
        // the HUD: collectible 0 lit, three lives
        Image screen = Image.createImage(GameCanvas.app.getWidth(), GameCanvas.app.getHeight());
        GameCanvas.app.paint(screen.getGraphics());
        assertEquals(0x66ccff, pixel(screen, 84, 6));
        assertEquals(0xffcc00, pixel(screen, 64, 6));
        assertEquals(0x202020, pixel(screen, 70, 6));
        // die on the kill tiles: back at the checkpoint the items are still taken
        Phone.press(Canvas.KEY_NUM6, 30);
        Phone.tick(60);
        // The death costs the life the pickup gave: 3 down to 2.
        assertEquals(2, GameCanvas.hero.getCount());
        assertEquals(1, GameCanvas.getStat(0));
        assertItemsGone();
    }

    // Level 1's grid 320 (map cells 220-222, row 10) hides a life of amount 1: a jump bumps it out,
    // the next jump takes it.
    @Test
    public void aLifeBumpedOutOfABlockAddsOneLife() {
        new GloftSTTH();
        GameCanvas.hero.setPosition(1766 << 8, 120 << 8);
        GameCanvas.centerView();
        Phone.tick(3);
        Phone.press(Canvas.KEY_NUM2, 20);
        // The bumped block's cell reads -1.
        assertEquals(-1, GameCanvas.cellValue(220, 10, 0));
        assertEquals(3, GameCanvas.hero.getCount());
    }

    private static void assertItemsGone() {
        for (int id = 200; id <= 206; id++) {
            // 205 is a checkpoint and stays in the scene.
            if (id != 205) {
                assertNull("item " + id, GameCanvas.findSpriteById(id));
            }
        }
    }

    // a pixel of the 128x128 game area, centred on the screen
    private static int pixel(Image screen, int x, int y) {
        int[] px = new int[1];
        // In Java, - binds tighter than >>, so this adds the margin (176 - 128) >> 1 = 24 on a
        // 176-px screen.
        screen.getRGB(px, 0, 1, x + (screen.getWidth() - 128 >> 1), y + (screen.getHeight() - 128 >> 1), 1, 1);
        // Drops the alpha byte so plain RGB values compare.
        return px[0] & 0xffffff;
    }
}
