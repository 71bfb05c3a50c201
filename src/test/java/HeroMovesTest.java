import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The hero walks, is stopped by a wall, jumps onto it and lands; drops through a thin platform. */
public class HeroMovesTest {
    private Sprite hero;

    @Before
    public void start() throws Exception {
        // Runs before each test, but Phone.init returns at once after its first call.
        Phone.init();
        new GloftSTTH();
        hero = GameCanvas.hero;
    }

    /** Holds the key n ticks and returns the highest point (least y) the hero's feet reach. */
    private int hold(int key, int n) {
        GameCanvas.app.keyPressed(key);
        // posY is the feet, and a smaller y is higher.
        int top = hero.posY;
        for (int i = 0; i < n; i++) {
            Phone.tick(1);
            top = Math.min(top, hero.posY);
        }
        // Released with no extra tick, unlike Phone.press.
        GameCanvas.app.keyReleased(key);
        return top;
    }

    @Test
    public void walksIntoTheWallThenJumpsOntoIt() {
        GameCanvas.app.keyPressed(Canvas.KEY_NUM6);
        Phone.tick(12);
        assertEquals(1, Sprite.currentMode);
        assertTrue("walks right: " + hero.posX, hero.posX > 70);
        assertTrue("camera follows", GameCanvas.viewX > 64);
        // 30 more ticks are enough for the walk to reach the wall.
        hold(Canvas.KEY_NUM6, 30);
        // the wall at columns 20-21 (x 160) stops the hero's box
        assertEquals(160, hero.bounds[2]);
        assertEquals(120, hero.posY);
        Phone.tick(6);
        assertEquals(0, Sprite.currentMode);
        // a held jump (3: up and right) clears the 24-px wall and lands on its top
        int top = hold(Canvas.KEY_NUM3, 14);
        assertEquals(3, Sprite.currentMode);
        assertTrue("held jump height: " + top, top < 90);
        Phone.tick(10);
        // 96 = 120 minus the 24-px wall.
        assertEquals(96, hero.posY);
        assertTrue(hero.posX > 160);
        assertEquals(0, Sprite.currentMode);
    }

    @Test
    public void jumpsUpThroughTheThinPlatformAndDropsWithDown() {
        hero.setPosition(220 << 8, 120 << 8);
        Phone.tick(2);
        // 2 jumps straight up. Held for 14 ticks, the jump passes up through the thin platform.
        hold(Canvas.KEY_NUM2, 14);
        Phone.tick(6);
        // Feet at 88 stand on the platform, 32 px above the ground at 120.
        assertEquals(88, hero.posY);
        boolean pounded = false;
        GameCanvas.app.keyPressed(Canvas.KEY_NUM8);
        for (int i = 0; i < 12; i++) {
            Phone.tick(1);
            pounded |= Sprite.currentMode == 7;
        }
        GameCanvas.app.keyReleased(Canvas.KEY_NUM8);
        Phone.tick(2);
        assertFalse("holding DOWN crouches and drops, no ground-pound", pounded);
        assertEquals(120, hero.posY);
    }

    @Test
    public void scrollingLevelCarriesTheHeroAndAHitStartsTheAutoRun() {
        GameCanvas.loadLevel(6);
        hero = GameCanvas.hero;
        for (int i = 0; i < 100 && hero.posX < 210; i++) {
            Phone.tick(1);
        }
        // the idle hero rides the view's left edge (as the view was before its step of 3 px);
        // a jump with 2 clears the hurt strip at x 240-263
        assertEquals(0, Sprite.currentMode);
        assertEquals(GameCanvas.viewX - 3 - 58, hero.posX);
        int health = GameCanvas.getStat(3);
        hold(Canvas.KEY_NUM2, 12);
        Phone.tick(20);
        assertEquals(0, Sprite.currentMode);
        assertTrue("landed past the strip: " + hero.posX, hero.posX > 264);
        assertEquals(health, GameCanvas.getStat(3));
        Phone.tick(60);
        // the strip at x 440 hurts: the hero lands in the auto-run, 5 px a tick with RIGHT held
        assertEquals(17, Sprite.currentMode);
        assertEquals(health - 1, GameCanvas.getStat(3));
        int x = hero.posX;
        hold(Canvas.KEY_NUM6, 10);
        // 10 ticks at 5 px make 50 px, while the view moves 30 over them.
        assertTrue("ahead of the view's 30 px: " + (hero.posX - x), hero.posX - x > 40);
        // on by itself to the level end; the view never goes back
        int view = GameCanvas.viewX;
        for (int i = 0; i < 300 && !GameCanvas.isPopupOpen(); i++) {
            Phone.tick(1);
            // Checked every tick: the view may stand still but never moves left.
            assertTrue(GameCanvas.viewX >= view);
            view = GameCanvas.viewX;
        }
        // At the end the view's centre stops half the game area, 64 px, short of the map's width.
        assertEquals(GameCanvas.mapWidth - 64, view);
        assertTrue(GameCanvas.isPopupOpen());
    }
}
