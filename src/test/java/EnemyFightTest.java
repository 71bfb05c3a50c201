import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero kills enemies by a combo and by a stomp, and they stay dead on re-entry. */
public class EnemyFightTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    @Test
    public void comboAndStompKillAndTheDeadStayDead() {
        new GloftSTTH();
        Sprite hero = GameCanvas.hero;
        // next to the 3-hit enemy 41 (id 100): FIRE, again and again, chains the combo
        hero.setPosition(584 << 8, 120 << 8);
        Phone.tick(45);
        Sprite brute = GameCanvas.findSpriteById(100);
        // Capped at 12 presses so a combo that never kills fails the assert. Each press takes 2
        // ticks: the hold and the release tick.
        for (int i = 0; i < 12 && brute.phase != 1; i++) {
            Phone.press(Canvas.KEY_NUM5, 1);
        }
        assertEquals("the combo killed it", 1, brute.phase);
        assertTrue(brute.stats[2] <= 0);
        // its body stays while in view and just beyond, in its table's wider range (128 px); once
        // the hero is more than a screen away it is released
        Phone.tick(20);
        assertNotNull(GameCanvas.findSpriteById(100));
        // 74 px left of the body at 584: beyond the 64-px half view but within its 128-px range.
        hero.setPosition(510 << 8, 120 << 8);
        Phone.tick(20);
        assertNotNull("out of view, in its wider range", GameCanvas.findSpriteById(100));
        // 144 px away, past the 128-px range, so the body is released.
        hero.setPosition(440 << 8, 120 << 8);
        Phone.tick(20);
        assertNull(GameCanvas.findSpriteById(100));
        // jump up and right onto the spawner 12 (id 105)
        hero.setPosition(615 << 8, 120 << 8);
        Phone.tick(20);
        Sprite hive = GameCanvas.findSpriteById(105);
        assertEquals(3, hive.stats[2]);
        Phone.press(Canvas.KEY_NUM3, 16);
        Phone.tick(6);
        assertEquals("the stomp killed it", 1, hive.phase);
        // a checkpoint keeps the kills; die and enter again
        Sprite checkpoint = null;
        // Takes the last type-21 sprite in the scene; the test needs at least one.
        for (int i = 0; i < GameCanvas.sceneSpriteCount; i++) {
            if (GameCanvas.sceneSprites[i].typeId == 21) {
                checkpoint = GameCanvas.sceneSprites[i];
            }
        }
        hero.setPosition(checkpoint.posX << 8, 120 << 8);
        Phone.tick(70);
        // Zeroing health kills the hero, and 80 ticks cover the death and the re-entry at the
        // checkpoint.
        GameCanvas.setStat(3, 0, false);
        Phone.tick(80);
        assertEquals("entered again", GameCanvas.getStat(7), GameCanvas.getStat(3));
        assertNull(GameCanvas.findSpriteById(100));
        assertNull(GameCanvas.findSpriteById(105));
        // An enemy that was not killed comes back, so the checkpoint keeps only the kills.
        assertNotNull(GameCanvas.findSpriteById(101));
    }
}
