/*
 * Checks dying on level 1. The hero starts just left of the checkpoint and walks into the kill
 * tiles until health (stat 3) reaches zero. After a pause it must be back at the checkpoint with
 * one life fewer and stat 3 equal to stat 7. With no lives left, the game starts again at level 1
 * from its opening state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeathRespawnTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    // Level 1: checkpoint 207 (type 79) at x 1420, kill tiles at x 1472..1495.
    @Test
    public void respawnAtTheCheckpointWithALifeLessThenGameOver() {
        new GloftSTTH();
        GameCanvas.hero.setPosition(1390 << 8, 120 << 8);
        GameCanvas.centerView();
        // The hero starts with 2 lives, so the expected count after each death runs 1, then 0.
        for (int lives = 1; lives >= 0; lives--) {
            walkIntoTheKillTiles();
            Sprite hero = GameCanvas.hero;
            assertTrue("at the checkpoint: " + hero.posX, hero.posX > 1390 && hero.posX < 1440);
            assertEquals(lives, hero.getCount());
            assertEquals(GameCanvas.getStat(7), GameCanvas.getStat(3));
        }
        // no lives left: game over, the game starts again at the first level
        walkIntoTheKillTiles();
        assertEquals(1, GameCanvas.levelNo);
        assertEquals(40, GameCanvas.hero.posX);
        assertEquals(2, GameCanvas.hero.getCount());
    }

    /**
     * Thirty ticks of RIGHT reach the tiles from either start point; the 60 idle ticks let the
     * respawn finish.
     */
    private static void walkIntoTheKillTiles() {
        Phone.press(Canvas.KEY_NUM6, 30);
        assertEquals(0, GameCanvas.getStat(3));
        Phone.tick(60);
    }
}
