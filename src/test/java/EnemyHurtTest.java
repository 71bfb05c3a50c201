import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Touching an enemy costs health and knocks back; a touch within the grace is free. */
public class EnemyHurtTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    @Test
    public void touchCostsHealthAndKnocksBackThenGrace() {
        new GloftSTTH();
        Sprite hero = GameCanvas.hero;
        hero.setPosition(575 << 8, 120 << 8);
        Phone.tick(45);
        int full = GameCanvas.getStat(3);
        Sprite brute = GameCanvas.findSpriteById(100);
        // walk right into the enemy 41 (id 100) and keep pushing
        GameCanvas.app.keyPressed(Canvas.KEY_NUM6);
        int t = 0;
        // At most 20 ticks, so a touch that never happens fails the assert below instead of
        // looping on.
        while (Sprite.currentMode != 9 && t++ < 20) {
            Phone.tick(1);
        }
        assertEquals("knocked back (mode 9)", 9, Sprite.currentMode);
        // The touch costs 1 point of health, scaled by difficulty.
        assertEquals(full - GameCanvas.scaleByDifficulty(1, true), GameCanvas.getStat(3));
        int hitX = hero.posX;
        Phone.tick(4);
        assertTrue("pushed away", hero.posX < hitX);
        // back against it within the 30-tick grace: no cost
        boolean touched = false;
        for (int i = 0; i < 20; i++) {
            Phone.tick(1);
            // The hero's right edge at or past the enemy's left edge means the boxes meet in x.
            touched |= hero.bounds[2] >= brute.bounds[0];
        }
        assertTrue(touched);
        assertEquals(full - GameCanvas.scaleByDifficulty(1, true), GameCanvas.getStat(3));
        // once the grace is over the next touch costs again
        Phone.tick(15);
        GameCanvas.app.keyReleased(Canvas.KEY_NUM6);
        assertTrue(GameCanvas.getStat(3) < full - GameCanvas.scaleByDifficulty(1, true));
    }

    @Test
    public void inWaterAHitFromBelowPushesTheHeroClearAboveIt() {
        new GloftSTTH();
        Sprite hero = GameCanvas.hero;
        // swimming in the pool of level 1
        hero.setPosition(2676 << 8, 120 << 8);
        Phone.press(Canvas.KEY_NUM6, 12);
        Phone.tick(19);
        assertTrue(Sprite.isSwimming());
        // the chasing carrier 47 (id 109) comes up under the hero, 6 px into its feet
        Sprite carrier = GameCanvas.findSpriteById(109);
        // y + 8 puts the carrier's top into the hero's feet, which sit on posY.
        carrier.setPosition(hero.posX << 8, (hero.posY + 8) << 8);
        carrier.phase = 7;
        Phone.tick(1);
        assertEquals("knocked back (mode 9)", 9, Sprite.currentMode);
        Phone.tick(10);
        assertTrue("pushed up clear of it: feet " + hero.bounds[3] + ", its top " + carrier.bounds[1],
                hero.bounds[3] < carrier.bounds[1]);
    }

    // Level 1: zone 150 (x 968-1000) sends carrier 47 (id 109) in on each entry. It holds each bomb
    // (type 46) for 6 ticks before the drop (0x800), and holds the next 12 ticks later.
    @Test
    public void theCarrierSentInAgainWhileItHoldsABombBombsOn() {
        new GloftSTTH();
        // the ground enemies of this stretch are beaten
        for (int id = 101; id <= 107; id++) {
            // With them gone, no ground enemy can hit the hero before zone 150.
            GameCanvas.releaseSprite(GameCanvas.findSpriteById(id));
        }
        GameCanvas.hero.setPosition(955 << 8, 120 << 8);
        GameCanvas.positionChanged = true;
        Phone.tick(1);
        walkIntoZone150();
        // Walks left, out of the zone, after the popup has been closed.
        Phone.press(Canvas.KEY_NUM5, 1);
        Phone.press(Canvas.KEY_NUM4, 5);
        // bomb(0x800) finds a dropped bomb and bomb(0) a held one. The loop is capped at 200
        // ticks.
        for (int t = 0; t < 200 && bomb(0x800) == null; t++) {
            // Health is held at 6 every tick so that bomb hits cannot end the run while it waits.
            GameCanvas.setStat(3, 6, false);
            Phone.tick(1);
        }
        // 9 ticks after a drop, the 6-tick walk back in meets the next bomb held
        Phone.tick(9);
        walkIntoZone150();
        assertNotNull("the carrier holds a bomb", bomb(0));
        Phone.press(Canvas.KEY_NUM5, 1);
        // it comes in again and bombs on: once the bomb dropped before is gone, a new one drops
        boolean gone = false;
        boolean droppedAgain = false;
        for (int t = 0; t < 60; t++) {
            Phone.tick(1);
            gone |= bomb(0x800) == null;
            // A drop counts only after a tick with no dropped bomb, so the first bomb still
            // falling does not pass the test.
            droppedAgain |= gone && bomb(0x800) != null;
        }
        assertTrue(droppedAgain);
    }

    private static Sprite bomb(int dropped) {
        for (int i = 0; i < GameCanvas.sceneSpriteCount; i++) {
            Sprite s = GameCanvas.sceneSprites[i];
            // Passing 0x800 matches dropped bombs; passing 0 matches held ones.
            if (s.typeId == 46 && (s.flags & 0x800) == dropped) {
                return s;
            }
        }
        return null;
    }

    // walks right into zone 150 and its popup opens; 5 closes it, which sends the carrier in
    private static void walkIntoZone150() {
        GameCanvas.app.keyPressed(Canvas.KEY_NUM6);
        // Up to 30 ticks. The assert below fails if the popup never opens.
        for (int t = 0; t < 30 && !GameCanvas.isPopupOpen(); t++) {
            Phone.tick(1);
        }
        GameCanvas.app.keyReleased(Canvas.KEY_NUM6);
        assertTrue(GameCanvas.isPopupOpen());
        // Closes the popup; the 10 ticks let the carrier start in.
        Phone.tick(10);
    }
}
