import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Level 1, cols 256-319: the hero rides a moving platform, a spring launches it, a charge slides the lift. */
public class PlatformsTest {

    private Sprite hero;

    @Before
    public void start() throws Exception {
        Phone.init();
        new GloftSTTH();
        hero = GameCanvas.hero;
    }

    private void warp(int x, int y) {
        hero.setPosition(x << 8, y << 8);
        // Flags the hand-made move before the one tick that settles it.
        GameCanvas.positionChanged = true;
        Phone.tick(1);
    }

    @Test
    public void heroRidesTheMovingPlatformAndASpringLaunchesIt() {
        // jump from the pit's left bank onto platform 401
        warp(2118, 120);
        Phone.press(Canvas.KEY_NUM3, 10);
        Phone.tick(12);
        Sprite platform = GameCanvas.findSpriteById(401);
        // Bit 0x10000000 of the hero's flags marks it as carried by a platform.
        assertTrue("owned by the platform", (hero.flags & 0x10000000) != 0);
        assertEquals("feet on its top", platform.bounds[1], hero.posY);
        int hx = hero.posX, px = platform.posX;
        Phone.tick(20);
        assertTrue(platform.posX > px);
        // Over 20 ticks the hero's x moves exactly as far as the platform's.
        assertEquals("carried along", platform.posX - px, hero.posX - hx);
        assertEquals(platform.bounds[1], hero.posY);

        // on the pit floor, walk into spring 408: launched out of the 24-px pit, back over its bank
        warp(2166, 144);
        GameCanvas.app.keyPressed(Canvas.KEY_NUM4);
        int top = 144;
        for (int i = 0; i < 20; i++) {
            Phone.tick(1);
            top = Math.min(top, hero.posY);
        }
        GameCanvas.app.keyReleased(Canvas.KEY_NUM4);
        // Above 100 means at least 20 px higher than the ground at 120, out of the 24-px pit.
        assertTrue("launched to " + top, top < 100);
        assertTrue("back over the bank", hero.posX < 2128);
    }

    @Test
    public void chargedLiftSlidesToItsOtherEnd() {
        warp(2406, 120);
        Phone.press(Canvas.KEY_NUM5, 3);
        Phone.tick(20);
        // 3 ticks of FIRE charge the lift, and 20 ticks let it slide to its end at x 2464.
        assertEquals(2464, GameCanvas.findSpriteById(406).posX);
    }
}
