import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The flying stage (level 3): the view follows the path, shots kill, the path's end ends it. */
public class ShooterStageTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    private static Sprite start() {
        new GloftSTTH();
        GameCanvas.loadLevel(3);
        // loadLevel makes a new hero, so the hero is read after it.
        return GameCanvas.hero;
    }

    @Test
    public void scrollsAlongThePathShootsAndEndsWhereThePathEnds() {
        Sprite hero = start();
        // Here the hero is type 31, not the walking hero's type 0.
        assertEquals(31, hero.typeId);
        // on the path's first row, the view centred on it
        assertEquals(64, hero.posX);
        assertEquals(96, hero.posY);
        assertEquals(64, GameCanvas.viewX);
        Sprite enemy = GameCanvas.findSpriteById(10);
        Phone.tick(25);
        assertTrue("the view scrolls", GameCanvas.viewX > 150);
        Phone.tick(30);
        // the auto-fire shots took the enemy's 2 hp, it exploded and is gone
        assertEquals(0, enemy.delay);
        assertNull(GameCanvas.findSpriteById(10));
        Phone.press(Canvas.KEY_NUM2, 5);
        // Within 5 ticks UP lifts the hero more than 10 px above viewY.
        assertTrue("UP flies up", hero.posY < GameCanvas.viewY - 10);
        int lastX = 0;
        // Capped at 600 ticks; the loop stops as soon as the level changes.
        for (int t = 0; t < 600 && GameCanvas.levelNo == 3; t++) {
            // Read before each tick, so lastX is the view's last x while still in level 3.
            lastX = GameCanvas.viewX;
            Phone.tick(1);
        }
        assertTrue("the view reached the path's end: " + lastX, lastX >= 1670);
        assertTrue(GameCanvas.levelNo != 3);
    }

    @Test
    public void respawnStartsThePathAgainAndLeavesObjectsAheadAsleep() {
        Sprite hero = start();
        // Scrolls to 1060, short of the health pickup at 1180.
        while (GameCanvas.viewX < 1060) {
            Phone.tick(1);
        }
        GameCanvas.setStat(3, 0, false);
        Phone.tick(30);
        // Respawning makes a new hero sprite.
        assertNotSame(hero, GameCanvas.hero);
        assertEquals(3, GameCanvas.levelNo);
        assertTrue(GameCanvas.viewX < 200);
        // the health pickup far ahead waits for the view instead of flying to the hero at once
        assertEquals(1180, GameCanvas.findSpriteById(41).posX);
    }

    // the life (36, id 40) and the health pickup (id 41) fly to the hero and are taken (action 1 / 3)
    @Test
    public void pickupsTakenAtFullHealthAndNineLivesKeepThemWithinTheirLimits() {
        start();
        Sprite life = GameCanvas.findSpriteById(40);
        Sprite health = GameCanvas.findSpriteById(41);
        int max = GameCanvas.getStat(7);
        boolean lifeTaken = false;
        for (int t = 0; t < 800 && health.action != 3; t++) {
            // Health is reset to its maximum and lives to 9 every tick, so both pickups are taken
            // at their limits.
            GameCanvas.setStat(3, max, false);
            GameCanvas.setStat(5, 9, false);
            Phone.tick(1);
            lifeTaken |= life.action == 1;
            if (lifeTaken) {
                // Once the life is taken, lives must stay at 9.
                assertEquals(9, GameCanvas.getStat(5));
            }
        }
        assertTrue(lifeTaken);
        assertEquals(3, health.action);
        assertEquals(max, GameCanvas.getStat(3));
    }
}
