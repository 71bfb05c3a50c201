/*
 * Builds the MIDlet and checks level 1's opening state: hero position, full stat 3, two lives, a
 * still camera and a drawn screen. It then runs the game's own thread through pause, resume and
 * destroy. tickNo shows whether that thread is still ticking.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStartTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    @Test
    public void midletStartsTheFirstLevelAndTicks() {
        new GloftSTTH();
        GameCanvas game = GameCanvas.app;
        assertNotNull(game);
        Sprite hero = GameCanvas.hero;
        assertEquals(0, hero.typeId);
        assertEquals(40, hero.posX);
        assertEquals(120, hero.posY);
        assertEquals(GameCanvas.getStat(7), GameCanvas.getStat(3));
        assertEquals(2, hero.getCount());
        Phone.tick(24);
        // standing still on the ground, camera on the hero
        assertEquals(40, hero.posX);
        assertEquals(120, hero.posY);
        assertEquals(0, Sprite.currentMode);
        // The view stays at 64 and does not follow the hero to x 40.
        assertEquals(64, GameCanvas.viewX);
        Image screen = Image.createImage(176, 176);
        game.paint(screen.getGraphics());
        int[] px = new int[176 * 176];
        screen.getRGB(px, 0, 176, 0, 0, 176, 176);
        assertTrue("the hero's box is drawn", countColours(px) > 3);
    }

    @Test
    public void pauseStopsTheTickingStartResumesAndExitEndsIt() throws Exception {
        GloftSTTH midlet = new GloftSTTH();
        GameCanvas.app.start();
        // Each sleep gives the running thread time to tick. After pauseApp, the count must not
        // move at all.
        Thread.sleep(300);
        midlet.pauseApp();
        int ticks = GameCanvas.tickNo;
        Thread.sleep(300);
        assertEquals(ticks, GameCanvas.tickNo);
        GameCanvas.app.start();
        Thread.sleep(300);
        assertTrue(GameCanvas.tickNo + " " + ticks, GameCanvas.tickNo > ticks);
        GameCanvas.app.destroy();
        // the thread ends: no more ticks
        Thread.sleep(200);
        ticks = GameCanvas.tickNo;
        Thread.sleep(300);
        assertEquals(ticks, GameCanvas.tickNo);
    }

    /**
     * Counts the distinct pixel values on the whole screen. A blank or single-fill screen gives
     * very few.
     */
    private static int countColours(int[] px) {
        java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
        for (int p : px) {
            set.add(p);
        }
        return set.size();
    }
}
