import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    @Test
    public void levelObjectGetsItsSheetBoxAnimationAndIsDrawn() {
        new GloftSTTH();
        // a health pickup (type 8): its template leaves width and height to the frame box
        Sprite item = GameCanvas.addObject(new short[] {8, 900, 72, 120, 0, 0, 160}, 7);
        assertNotNull(item.animation);
        assertSame(item.animation, GameCanvas.getSheet(6, 2));
        // The 12 x 12 box comes from the sheet's frame.
        assertEquals(12, item.bounds[2] - item.bounds[0]);
        assertEquals(12, item.bounds[3] - item.bounds[1]);
        // the idle hero plays its idle extra every 120 ticks, then returns to the idle animation
        Sprite hero = GameCanvas.hero;
        int idle = hero.action;
        // 121 ticks, one past the 120-tick idle wait.
        Phone.tick(121);
        assertEquals(1, hero.action);
        // One tick more than the extra's frame count lets it finish and return to idle.
        Phone.tick(hero.animation.frameCount(1) + 1);
        assertEquals(idle, hero.action);
        Image screen = Image.createImage(176, 176);
        // Painting with the new object in the scene must not throw.
        GameCanvas.app.paint(screen.getGraphics());
    }
}
