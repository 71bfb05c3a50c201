import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1, cols 384-447: popup zone, scripted zone, door pair, level end. */
public class ZonesDoorsLevelEndTest {
    /**
     * Negative MIDP key codes are device-specific, and -5 is the code this test presses as FIRE.
     */
    private static final int FIRE = -5;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.init();
    }

    // walks right until a popup opens, then closes it with 5
    private static void walkIntoPopupAndClose(int maxTicks) {
        GameCanvas.app.keyPressed(Canvas.KEY_NUM6);
        // Bounded by maxTicks, so a missing zone fails the assertion instead of looping forever.
        for (int i = 0; i < maxTicks && !GameCanvas.isPopupOpen(); i++) {
            Phone.tick(1);
        }
        assertTrue("a zone opened its popup", GameCanvas.isPopupOpen());
        int x = GameCanvas.hero.posX;
        Phone.tick(10);
        GameCanvas.app.keyReleased(Canvas.KEY_NUM6);
        assertTrue("the game waits for the player", GameCanvas.isPopupOpen());
        // The arrow key was held ten ticks with the popup open, so an unchanged x shows the hero
        // stays frozen.
        assertEquals(x, GameCanvas.hero.posX);
        Phone.press(Canvas.KEY_NUM5, 1);
        assertFalse(GameCanvas.isPopupOpen());
    }

    @Test
    public void zonesPopUpAndRunScriptsDoorsLinkAndTheLevelEndLoadsTheNext() {
        new GloftSTTH();
        Sprite hero = GameCanvas.hero;
        // setPosition takes 8 fractional bits, so 3088 << 8 = 790528 reads back as posX 3088.
        hero.setPosition(3088 << 8, 120 << 8);
        GameCanvas.positionChanged = true;
        Phone.tick(3);
        // zone 500 takes FIRE: the popup opens, and FIRE, then the FIRE that closes it, are used up
        GameCanvas.app.keyPressed(FIRE);
        Phone.tick(1);
        assertTrue(GameCanvas.isPopupOpen());
        Phone.tick(8);
        GameCanvas.app.keyReleased(FIRE);
        Phone.press(FIRE, 10);
        assertFalse(GameCanvas.isPopupOpen());
        assertEquals("the hero has not dashed", 3088, hero.posX);
        // zone 501's popup starts script 501, which lifts block 520
        walkIntoPopupAndClose(30);
        Phone.tick(3);
        assertEquals(80, GameCanvas.findSpriteById(520).posY);
        // DOWN on floor door 510 leads through the wall to ceiling door 511
        hero.setPosition(3296 << 8, 100 << 8);
        GameCanvas.positionChanged = true;
        Phone.tick(3);
        Phone.press(Canvas.KEY_NUM8, 1);
        Phone.tick(30);
        assertEquals(3400, hero.posX);
        assertEquals(120, hero.posY);
        assertEquals(0, Sprite.currentMode);
        // a jump UP into door 511 leads back onto door 510
        Phone.press(Canvas.KEY_NUM2, 4);
        Phone.tick(30);
        assertEquals(3296, hero.posX);
        assertEquals(100, hero.posY);
        // back through, then on to the level end; the next level costs no life
        Phone.press(Canvas.KEY_NUM8, 1);
        Phone.tick(30);
        int lives = hero.getCount();
        walkIntoPopupAndClose(30);
        Phone.tick(13);
        assertEquals(2, GameCanvas.levelNo);
        // Reads GameCanvas.hero afresh rather than the local, so the count comes from whatever
        // hero the new level uses.
        assertEquals(lives, GameCanvas.hero.getCount());
    }
}
