import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class CarryThrowTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    @Test
    public void heroPicksUpCarriesAndThrowsTheCrateAtAnEnemy() {
        new GloftSTTH();
        Sprite hero = GameCanvas.hero;
        Sprite crate = GameCanvas.findSpriteById(300);
        // setPosition takes 8-bit fixed point (1550 << 8 = 396800), while posX and bounds read
        // whole pixels.
        hero.setPosition(1550 << 8, 120 << 8);
        GameCanvas.centerView();
        Phone.tick(3);
        Phone.press(Canvas.KEY_NUM5, 1);
        Phone.tick(6);
        // picked up: the crate keeps its carry animation and box, the hero its carry idle
        assertSame(crate, Sprite.target);
        assertEquals(4, crate.action);
        assertEquals(8, crate.bounds[3] - crate.bounds[1]);
        assertEquals(31, hero.action);
        Phone.press(Canvas.KEY_NUM6, 12);
        assertTrue(hero.posX > 1580);
        // A carried crate keeps exactly the hero's x.
        assertEquals(hero.posX, crate.posX);
        // thrown at the enemy 301 (x 1650) from 80 px away: the crate flies on out of view
        hero.setPosition(1570 << 8, 120 << 8);
        Phone.tick(10);
        Phone.press(Canvas.KEY_NUM5, 1);
        assertEquals(5, crate.phase);
        Phone.tick(8);
        Sprite enemy = GameCanvas.findSpriteById(301);
        assertTrue("the enemy is hit", enemy == null || enemy.phase == 1);
        // the crate vanishes and comes back home
        Phone.tick(40);
        assertEquals(1560, crate.posX);
        assertEquals(120, crate.posY);
        // Both bits of 0xa0 must be set; one of them alone fails.
        assertEquals(0xa0, crate.flags & 0xa0);
    }
}
