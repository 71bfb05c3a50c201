import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BossFightTest {

    /**
     * Raw key code these tests press as FIRE.
     */
    private static final int FIRE = -5;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    // pixels of the boss health bar's red fill on the painted screen
    private static int redInBar() {
        Image screen = Image.createImage(176, 176);
        GameCanvas.app.paint(screen.getGraphics());
        int[] px = new int[176 * 176];
        screen.getRGB(px, 0, 176, 0, 0, 176, 176);
        int n = 0;
        for (int p : px) {
            // Counts every pure-red pixel on the screen, not only the bar's; getRGB gives ARGB,
            // hence the mask.
            n += (p & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void bossBTakesHitsDownToZeroIsBeatenWithItsBarDrawnAndTheArenaOpens() {
        new GloftSTTH();
        GameCanvas.loadLevel(2);
        Sprite hero = GameCanvas.hero;
        Sprite boss = GameCanvas.findSpriteById(2);
        hero.setPosition(306 << 8, 120 << 8);
        Phone.tick(20);
        assertSame(boss, GameCanvas.activeBoss);
        assertTrue("kept in the arena", (hero.flags & 2) != 0);
        // A full bar is 360 red pixels.
        assertEquals(3 * 120, redInBar());
        // At most eight rounds, ended early once stats[2] drops to zero; every wait below is
        // capped so a boss stuck in one phase fails an assert instead of hanging.
        for (int round = 0; round < 8 && boss.stats[2] > 0; round++) {
            // it stands still for a while each time it comes back to phase 2
            for (int t = 0; t < 400 && boss.phase == 2; t++) {
                Phone.tick(1);
            }
            for (int t = 0; t < 400 && boss.phase != 2; t++) {
                Phone.tick(1);
            }
            GameCanvas.setStat(3, 6, false);
            // the boss on the plank's far end, the hero on its near end: pound it
            boss.setPosition(336 << 8, 120 << 8);
            // moveBy takes an 8.8 delta; this one lands the hero on exactly (306, 120).
            hero.moveBy((306 - hero.posX) << 8, (120 - hero.posY) << 8);
            GameCanvas.app.keyPressed(Canvas.KEY_NUM8);
            for (int t = 0; t < 30 && Sprite.currentMode != 7; t++) {
                Phone.tick(1);
                if (Sprite.currentMode == 4) {
                    // NUM8 is pressed again on each tick the mode is 4, until mode 7 or 30 ticks.
                    GameCanvas.app.keyPressed(Canvas.KEY_NUM8);
                }
            }
            GameCanvas.app.keyReleased(Canvas.KEY_NUM8);
            for (int t = 0; t < 100 && boss.phase != 21; t++) {
                Phone.tick(1);
            }
            assertEquals("stunned by the plank", 21, boss.phase);
            // The hero stands 14 pixels left of the stunned boss and dashes up to eight times
            // while it stays stunned.
            hero.moveBy((boss.posX - 14 - hero.posX) << 8, 0);
            for (int i = 0; i < 8 && boss.phase == 21; i++) {
                Phone.press(Canvas.KEY_NUM5, 1);
                Phone.tick(2);
            }
            // The bar shows 3 * (120 * hp / 15) pixels with integer division: hp 7 gives 168;
            // Math.max keeps it at 0 below zero.
            assertEquals(3 * (120 * Math.max(boss.stats[2], 0) / 15), redInBar());
        }
        Phone.tick(20);
        assertTrue(boss.stats[2] <= 0);
        assertEquals("beaten", 30, boss.phase);
        assertEquals("the arena opens", 0, hero.flags & 2);
        // on past the arena to the grapple fighter: it sends a grapple opponent (44)
        Sprite fighter = GameCanvas.findSpriteById(4);
        Sprite grip = null;
        GameCanvas.app.keyPressed(Canvas.KEY_NUM6);
        for (int t = 0; t < 100 && grip == null; t++) {
            Phone.tick(1);
            for (int i = 0; i < GameCanvas.sceneSpriteCount; i++) {
                // Keeps the last type-44 sprite found.
                grip = GameCanvas.sceneSprites[i].typeId == 44 ? GameCanvas.sceneSprites[i] : grip;
            }
        }
        GameCanvas.app.keyReleased(Canvas.KEY_NUM6);
        assertNotNull(grip);
        for (int t = 0; t < 60 && Sprite.currentMode != 16; t++) {
            Phone.press(FIRE, 1);
        }
        assertEquals("grappling", 16, Sprite.currentMode);
        // a held FIRE pumps the meter from 128 once, then it drains
        int meter = grip.stats[3];
        Phone.press(FIRE, 12);
        assertTrue("held FIRE: " + grip.stats[3], grip.stats[3] < meter);
        // mashing FIRE fills the meter; at 255 the fighter is stunned
        for (int t = 0; t < 30 && grip.stats[3] < 255; t++) {
            Phone.press(FIRE, 1);
        }
        // One more tick lets the full meter take effect before the fighter's phase is read.
        Phone.tick(1);
        assertEquals(8, fighter.phase);
    }

    @Test
    public void aCrateThrownAtBossAWhileItsArmIsDownStunsIt() {
        new GloftSTTH();
        GameCanvas.loadLevel(4);
        Sprite hero = GameCanvas.hero;
        Sprite boss = GameCanvas.findSpriteById(2);
        Sprite crate = GameCanvas.findSpriteById(4);
        // the boss runs off, rolls rocks, walks back and sends its arm down: then the crate shows
        for (int t = 0; t < 600 && (boss.phase != 10 || (crate.flags & 0x20) == 0); t++) {
            Phone.tick(1);
            GameCanvas.setStat(3, 6, false);
        }
        assertEquals(10, boss.phase);
        // onto the crate (it offers itself on the next tick), pick it up, throw it to the right
        hero.moveBy((crate.posX - 4 - hero.posX) << 8, 0);
        Phone.tick(2);
        Phone.press(FIRE, 1);
        Phone.tick(8);
        Phone.press(FIRE, 1);
        for (int t = 0; t < 20 && boss.phase != 8; t++) {
            Phone.tick(1);
        }
        assertEquals("stunned by the crate", 8, boss.phase);
    }
}
