import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The hero falls into the pool of level 1, swims, is carried by the current, jumps out. */
public class SwimmingTest {

    @Test
    public void swimsIsCarriedByTheCurrentAndJumpsOut() throws Exception {
        // Called inside the test; init returns at once if the device is already set up.
        Phone.init();
        new GloftSTTH();
        Sprite hero = GameCanvas.hero;
        // on the bank left of the pool (columns 336-359), walk in
        hero.setPosition(2676 << 8, 120 << 8);
        GameCanvas.app.keyPressed(Canvas.KEY_NUM6);
        Phone.tick(12);
        assertEquals(13, Sprite.currentMode);
        assertTrue(Sprite.isSwimming());
        // Feet past 130 are more than 10 px below the bank's ground at 120.
        assertTrue("sinks below the surface: " + hero.posY, hero.posY > 130);
        // swimming right into the current (rows 17-19, columns 340-351), which carries the hero
        Phone.tick(6);
        GameCanvas.app.keyReleased(Canvas.KEY_NUM6);
        Phone.tick(1);
        int x = hero.posX;
        Phone.tick(4);
        // At least 24 px in 4 ticks, 6 px a tick, with no key held.
        assertTrue("carried right: " + x + " -> " + hero.posX, hero.posX - x >= 24);
        Phone.tick(10);
        // 3 swims up and, at the surface, jumps out up and right onto the far bank
        GameCanvas.app.keyPressed(Canvas.KEY_NUM3);
        GameCanvas.app.keyPressed(Canvas.KEY_NUM6);
        // Both keys are held together: 3 swims up, and 6 keeps the hero heading right.
        Phone.tick(24);
        GameCanvas.app.keyReleased(Canvas.KEY_NUM3);
        GameCanvas.app.keyReleased(Canvas.KEY_NUM6);
        Phone.tick(12);
        assertFalse(Sprite.isSwimming());
        // Feet back at 120 mean the hero stands on the far bank.
        assertEquals(120, hero.posY);
        assertTrue(hero.posX >= 2880);
    }
}
