import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: game thread, keys, level loading, camera, painting and the shared state that
 * Sprite reads. Everything Sprite touches is static and reached as GameCanvas.member.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static MIDlet midlet;
    static GameCanvas app;

    // 12 ticks a second
    static final int TICK_MS = 83;
    // live level objects, plus one spare slot for the hero during resolveCollisions
    static final int MAX_OBJECTS = 192;

    private static Thread thread;
    private static boolean running;
    private static boolean paused;
    static int tickNo;

    // ---------------------------------------------------------------- keys
    // Bit n = KEY_NUMn, 12 LEFT, 13 RIGHT, 14 UP, 15 DOWN, 16 FIRE.
    static final int K_LEFT = 1 << 12;
    static final int K_RIGHT = 1 << 13;
    static final int K_UP = 1 << 14;
    static final int K_DOWN = 1 << 15;
    static final int K_FIRE = 1 << 16;

    // written by the event thread
    private static int keysHeld;
    private static int keysDown;
    private static int keysUp;
    // keys that clearKeyState used up: they count as up until pressed again
    private static int keysUsed;
    // latched at the start of a tick
    private static int held;
    private static int pressed;
    private static int released;

    // ---------------------------------------------------------------- stats
    // 0 counter, 1 collectible bits, 2 power-up, 3 health, 5 lives, 6 hit timer, 7 max health
    private static final int[] stats = new int[8];
    private static final int[] statsAtCheckpoint = new int[8];
    static int[] tallies = new int[10];
    private static final int[] talliesAtCheckpoint = new int[10];
    // 0 easy, 1 normal, 2 hard
    static int difficulty = 1;
    static int hitCount;
    // ticks left of the checkpoint banner
    static int bannerTicks;
    private static int hudFlash;
    private static int hudFlashStat;
    private static int startLives = 3;
    private static int startHealth = 6;

    // ---------------------------------------------------------------- sound state
    // There is no sound API or data: these keep the state the code reads and go no further.
    static int musicTrack = -1;
    static int soundCooldown;
    static int maxVolume = 99;

    // ---------------------------------------------------------------- objects
    static Sprite hero;
    static Sprite activeBoss;
    // hero mode an item is handed to when picked up (onPickedUp: 13, 26): 19 has no handler or animation, so the item keeps its carry animation
    static int crateCarryMode = 19, throwableCarryMode = 19;
    static Sprite[] sceneSprites = new Sprite[MAX_OBJECTS + 1];
    static int sceneSpriteCount;
    static int[] anchorRect = new int[4];
    private static final int[] frameBox = new int[4];
    private static final Hashtable sheets = new Hashtable();
    private static Sprite bossShown;
    private static int bossMax;

    // ---------------------------------------------------------------- map and camera
    static int mapWidth;
    static int mapHeight;
    static int mapRows;
    private static int mapCols;
    // -1 empty, 0..31 tile kind, +32 mirrored, 0x4000|id cell held by object id
    private static short[] cells;
    private static short[] levelCells;
    static boolean mirrorMode;
    static int viewX;
    static int viewY;
    static int deltaX;
    static int deltaY;
    static int shakeOffset;
    static int climbY;
    static int climbSide;
    static int controlFlags = 9;
    static int deadZoneY;
    static int scrollSpeed;
    static boolean positionChanged;
    static int[] arenaBox = new int[4];
    private static boolean arenaSet;
    private static int shakeTicks;
    private static boolean cameraHeld;
    private static int savedViewX;
    private static int savedViewY;
    private static boolean checkpointTaken;
    private static final int[] parallaxX = new int[16];
    private static final int[] parallaxY = new int[16];
    private static int skyColor;
    static Graphics graphics;

    // ---------------------------------------------------------------- level tables
    static int levelNo;
    static int[] jumpCurve;
    static byte[][] animationFrames;
    static short[][] recordTable;
    static int[] animTypes;
    static int[] rainCounts;
    static int[] rainPercents;
    private static Vector records = new Vector();

    // ---------------------------------------------------------------- flow
    static int flagsBits;
    static boolean scriptRunning;
    static boolean secondaryEnabled;
    private static int[] popupKeys = new int[16];
    private static int[] popupActions = new int[16];
    private static int popupCount;
    private static int popup = -1;
    private static int popupTicks;
    private static int[] scheduled = new int[16];
    private static int scheduledCount;
    private static int[] scriptIds = new int[16];
    private static int[][][] scripts = new int[16][][];
    private static int scriptCount;
    private static int script = -1;
    private static int scriptStep;
    private static int scriptWait;
    private static int selectedScript = -1;
    private static int transition;
    private static int afterTransition;
    private static final int T_RESPAWN = 1;
    private static final int T_GAMEOVER = 2;
    private static final int T_NEXT = 3;
    // persistent flags: namespace 1 = level records, 2 = hidden items (hiddenItemFlags)
    private static int[] objectFlags = new int[0];
    private static int[] objectFlagsSaved = new int[0];
    static int[] hiddenItemFlags = new int[64];
    private static final int[] hiddenItemFlagsSaved = new int[64];

    private static final Random random = new Random();
    // sine of 0..90 degrees, scaled by 16384
    private static final int[] SIN = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // Adding 0.5 rounds to the nearest value instead of truncating.
            SIN[i] = (int) (Math.sin(i * Math.PI / 180) * 16384 + 0.5);
        }
    }

    public GameCanvas() {
        app = this;
        setFullScreenMode(true);
        loadGameData();
        newGame();
    }

    // ================================================================ lifecycle

    /** Shows the canvas; the thread is started once, later calls resume. */
    void start() {
        Display d = Display.getDisplay(midlet);
        // setting the current canvas again would hide it once more
        if (d.getCurrent() != this) {
            d.setCurrent(this);
        }
        paused = false;
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    void pause() {
        paused = true;
        // Held keys are dropped on pause, as their release may never arrive while hidden.
        clearKeys();
    }

    void destroy() {
        running = false;
        thread = null;
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        // Resumes only once start has made the thread.
        if (thread != null) {
            paused = false;
        }
    }

    public void run() {
        while (running) {
            long t0 = System.currentTimeMillis();
            if (!paused) {
                tick();
                repaint();
                serviceRepaints();
            }
            long wait = TICK_MS - (System.currentTimeMillis() - t0);
            try {
                // At least 5 ms sleep lets the event thread run even after an overlong tick.
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    // ================================================================ one tick

    /** One tick of game logic: latch keys, objects, effects, camera, timers, transitions. */
    void tick() {
        tickNo++;
        // A used key stays used only while it is still held and was not pressed again since the
        // last tick. Releasing it, or pressing it anew, makes it count again.
        keysUsed &= keysHeld & ~keysDown;
        held = keysHeld & ~keysUsed;
        // The event-thread values are latched, then zeroed, so each press is seen in exactly one
        // tick.
        pressed = keysDown;
        released = keysUp;
        keysDown = 0;
        keysUp = 0;
        if (soundCooldown > 0) {
            soundCooldown--;
        }
        if (transition > 0) {
            if (--transition == 0) {
                endTransition();
            }
        } else if (popup >= 0) {
            // The world waits while a popup is up; 5 or FIRE closes it.
            popupTicks++;
            // The popup ignores presses for its first 6 ticks, about half a second. This keeps a
            // press made just as it opens from closing it at once. Bit 32 is KEY_NUM5.
            if (popupTicks > 6 && (pressed & (K_FIRE | 32)) != 0) {
                finishPopup();
            }
        } else {
            runScript();
            // Flag bit 1 mirrors whether a script is running.
            flagsBits = script >= 0 ? flagsBits | 1 : flagsBits & ~1;
            scriptRunning = script >= 0;
            updateObjects();
            Sprite.resolveCollisions();
            Sprite.updateAll();
            updateCamera();
            if (shakeTicks > 0) {
                shakeTicks--;
                // The offset alternates between +2 and -2 each tick and returns to 0 when the
                // shake ends.
                shakeOffset = shakeTicks == 0 ? 0 : (shakeTicks & 1) == 0 ? 2 : -2;
            }
            if (bannerTicks > 0) {
                bannerTicks--;
            }
            if (hudFlash > 0) {
                hudFlash--;
            }
        }
        // Presses are dropped at the end of every tick. A press made during a transition or an
        // open popup does not reach the world later.
        pressed = 0;
        released = 0;
    }

    private static void updateObjects() {
        Sprite h = hero;
        // Objects go first: a zone can take a key press before the hero reads it, and the hero
        // reads the candidates they offer this tick.
        Sprite.clearCandidate();
        for (int i = 0; i < sceneSpriteCount; i++) {
            Sprite s = sceneSprites[i];
            s.updateRangeState();
            // 0x20 active; it updates in view, up to a screen beyond (classifyDistance) and in the
            // margin past its table's range (classifyHit), where a body out of range is released
            // and a thrown crate flies on; 0x10 updates even further
            // a sprite in recovery (behavior 12) plays its vanish animation while its respawn timer runs;
            // a grapple opponent (behavior 24) held by the hero runs its button-mash meter
            if ((s.flags & 0x20) != 0 && (s.layer <= 1 || (s.flags & 0x10) != 0 || Sprite.classifyDistance(s.typeId, s.posX, 0, s.action) == 0 || Sprite.classifyHit(s.typeId, s.bounds, s.flags, s.drawLayer) < 3) && (!s.isSuspended() || s.behavior == 12 || s.behavior == 24)) {
                if (s.behavior < 16 || s.behavior > 23 || !s.updateBehavior2()) {
                    s.updateSprite();
                }
            }
            // Releasing a sprite shifts the later ones down a slot. If slot i no longer holds s,
            // index i is visited again so the sprite that moved into it is not skipped. A
            // surviving sprite settles right after its own update.
            if (i < sceneSpriteCount && sceneSprites[i] == s) {
                s.settle();
            } else {
                // released during its own update
                i--;
            }
        }
        if (h != null) {
            h.updateRangeState();
            // updateBehavior2 is for modes 16-23; both advance the animation, so only one runs
            if (h.behavior < 16 || h.behavior > 23 || !h.updateBehavior2()) {
                h.updateSprite();
            }
            h.settle();
        }
        // The hero may be replaced during its own update. The arena flag is set only on the hero
        // that was just updated.
        if (h != null && hero == h) {
            // The hero keeps to the boss arena while a boss is about; a beaten one (no health
            // left) opens it again.
            if (arenaSet && activeBoss != null && (activeBoss.stats == null || activeBoss.stats[2] > 0) && stats[3] > 0) {
                // clampView reads hero flag 2 to keep the view inside arenaBox.
                h.flags |= 2;
            } else {
                h.flags &= ~2;
            }
        }
    }

    private static void updateCamera() {
        if (hero == null || hero.behavior == 16) {
            // the flying stage moves the view in Sprite.moveStep
            return;
        }
        int oldX = viewX;
        int oldY = viewY;
        int tx = hero.posX;
        // The view centre sits 20 px above the hero.
        int ty = hero.posY - 20;
        if (positionChanged) {
            positionChanged = false;
            viewX = tx;
            viewY = ty;
        } else if (!cameraHeld) {
            if ((controlFlags & 16) != 0) {
                // sliding: look ahead
                tx += hero.facingLeft ? -24 : 24;
            }
            if (scrollSpeed > 0) {
                // forced scrolling: the view only moves on, up to the level's end (clampView)
                viewX += scrollSpeed;
            } else if ((controlFlags & 1) != 0) {
                // Horizontal follow moves at most 12 px a tick.
                viewX += clampValue(tx - viewX, -12, 12);
            }
            int dy = ty - viewY;
            // The view moves only once the hero is more than deadZoneY from its centre, and only
            // by the excess. For example, with deadZoneY 10 and dy 25 the excess is 15, capped at
            // 8 per tick, or at 3 when controlFlags bit 32 is set.
            if ((controlFlags & 8) != 0 && (dy > deadZoneY || dy < -deadZoneY)) {
                dy -= dy > 0 ? deadZoneY : -deadZoneY;
                viewY += clampValue(dy, (controlFlags & 32) != 0 ? -3 : -8, (controlFlags & 32) != 0 ? 3 : 8);
            }
        }
        clampView();
        deltaX = viewX - oldX;
        deltaY = viewY - oldY;
    }

    private static void clampView() {
        int minX = 64;
        int maxX = mapWidth - 64;
        if (hero != null && ((hero.flags & 2) != 0 || (controlFlags & 2) != 0)) {
            minX = Math.max(minX, arenaBox[0] + 64);
            maxX = Math.min(maxX, arenaBox[2] - 64);
        }
        // A map narrower than the 128 px view, or an arena narrower than the view, is centred. For
        // example, mapWidth 96 gives minX 64 and maxX 32, so viewX is 48.
        viewX = maxX < minX ? (minX + maxX) >> 1 : clampValue(viewX, minX, maxX);
        // The view is 108 px high, so 54 is half its height. Math.max keeps maps shorter than the
        // view pinned at the top.
        viewY = clampValue(viewY, 54, Math.max(54, mapHeight - 54));
    }

    /** Snaps the view onto the hero. */
    static void centerView() {
        if (hero != null) {
            viewX = hero.posX;
            viewY = hero.posY - 20;
            clampView();
        }
    }

    /** The hero died: the camera holds still until the respawn. */
    static void holdCamera() {
        cameraHeld = true;
        // 9 sets bits 1 and 8: horizontal follow and vertical dead-zone follow.
        controlFlags = 9;
        deadZoneY = 0;
    }

    /** World x of the view centre for draw layer `layer` (parallax 256 = moves with the world). */
    static int layerCenterX(int layer) {
        // Parallax is in 1/256 steps. For example, with parallax 128 and viewX 264 the layer
        // centre is 64 + (200 * 128 >> 8) = 164, so the layer moves at half speed.
        return 64 + ((viewX - 64) * parallaxX[layer & 15] >> 8);
    }

    static int layerCenterY(int layer) {
        return 54 + ((viewY - 54) * parallaxY[layer & 15] >> 8);
    }

    /** Left edge of the view of a layer. */
    static int layerLeftX(int layer) {
        return layerCenterX(layer) - 64;
    }

    /** Top (or bottom) edge of the view of a layer. */
    static int layerEdgeY(int layer, boolean top) {
        return top ? layerCenterY(layer) - 54 : layerCenterY(layer) + 54;
    }

    /** Screen shake for `ticks` ticks; shakeOffset is the offset. */
    static void shakeScreen(int ticks) {
        // A shorter shake never cuts a longer one short.
        if (ticks > shakeTicks) {
            shakeTicks = ticks;
        }
    }

    static void setControlFlags(int f) {
        controlFlags = f;
    }

    /** Forced scrolling of a platform stage. */
    static boolean isScrolling() {
        // Scrolling stops once the view reaches the level's end.
        return scrollSpeed > 0 && hero != null && hero.behavior != 16 && viewX < mapWidth - 64;
    }

    // ================================================================ keys

    public void keyPressed(int keyCode) {
        int m = keyMask(keyCode);
        keysHeld |= m;
        keysDown |= m;
    }

    public void keyReleased(int keyCode) {
        int m = keyMask(keyCode);
        keysHeld &= ~m;
        keysUp |= m;
    }

    private int keyMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digit keys take bits 0..9.
            return 1 << (keyCode - KEY_NUM0);
        }
        int action = 0;
        // getGameAction throws for a key code that is not valid. Such a key maps to nothing.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return K_LEFT;
            case RIGHT:
                return K_RIGHT;
            case UP:
                return K_UP;
            case DOWN:
                return K_DOWN;
            case FIRE:
                return K_FIRE;
            default:
                return 0;
        }
    }

    private static void clearKeys() {
        keysHeld = 0;
        keysDown = 0;
        keysUp = 0;
        held = 0;
        pressed = 0;
        released = 0;
    }

    static boolean isKeyHeld(int mask) {
        return (held & mask) != 0;
    }

    /** A press since the last tick, kept until the end of the tick or clearKeyState. */
    static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    static boolean isKeyReleased(int mask) {
        return (released & mask) != 0;
    }

    /** The keys have been used: they count as up, held or pressed, until pressed again. */
    static void clearKeyState() {
        // Used keys stay masked by tick() until released or pressed again.
        keysUsed |= held | pressed;
        held = 0;
        pressed = 0;
    }

    // ================================================================ stats

    static int getStat(int i) {
        return stats[i];
    }

    /** With `limit` (pickups) the value is kept within 0..max. */
    static void setStat(int i, int v, boolean limit) {
        if (limit) {
            if (v < 0) {
                v = 0;
            }
            // With limit set, health caps at the max health in stats[7] and lives cap at 9.
            if (i == 3 && v > stats[7]) {
                v = stats[7];
            }
            if (i == 5 && v > 9) {
                v = 9;
            }
        }
        stats[i] = v;
    }

    /** Damage grows and healing shrinks with the difficulty. */
    static int scaleByDifficulty(int amount, boolean isDamage) {
        // The factor is 1..3 and the result is halved with rounding up. Normal (factor 2) keeps
        // the amount. For example, damage 3 becomes 2 on easy and 5 on hard, and healing 3 becomes
        // 5 on easy and 2 on hard. A positive amount never drops below 1.
        int d = isDamage ? difficulty + 1 : 3 - difficulty;
        int v = (amount * d + 1) >> 1;
        return amount > 0 && v < 1 ? 1 : v;
    }

    /** Counts the hero's hit timer down, once per hero update. */
    static void decayTimer() {
        if (stats[6] > 0) {
            stats[6]--;
        }
    }

    /** Flashes a HUD item: 3 the health bar (health pickup), 1 the lives (an extra life, which adds one). */
    static void flashHud(int n) {
        if (n == 1) {
            setStat(5, stats[5] + 1, true);
        }
        hudFlashStat = n;
        hudFlash = 12;
    }

    // A hidden item of `kind` is placed in this level; nothing shows the tally, so it is not kept.
    static void countEvent(int kind) {
    }

    // ================================================================ sound stand-ins

    // Stand-in: plays sound `id` (no sound here).
    static void playSoundSlot(int id) {
    }

    // Stand-in: sets the music slot (no sound here).
    static void resetMainSound(int id) {
    }

    // Stand-in: starts music `track` (to be replayed on respawn); the two play values are dropped.
    static void playMusic(int track, int a, int b) {
        musicTrack = track;
    }

    // Stand-in: stops every sound slot; nothing is replayed on respawn.
    static void stopSounds() {
        musicTrack = -1;
    }

    // Stand-in: a volume change over a time (no sound here).
    static void fadeVolume(int level, int millis) {
    }

    // ================================================================ objects

    /** Builds a level object from a record, adds it to the scene and returns it. */
    static Sprite addObject(short[] rec, int len) {
        Sprite s = new Sprite(rec, len, 0);
        addVisible(s);
        s.prepare();
        return s;
    }

    /** Makes sure the sprite is in the scene (updated, drawn and collision-checked). */
    static void addVisible(Sprite s) {
        for (int i = 0; i < sceneSpriteCount; i++) {
            if (sceneSprites[i] == s) {
                return;
            }
        }
        // The hero is never listed. Once MAX_OBJECTS is reached, further objects are not added.
        if (s != hero && sceneSpriteCount < MAX_OBJECTS) {
            sceneSprites[sceneSpriteCount++] = s;
        }
    }

    /** Takes a level object out of the scene. */
    static void releaseSprite(Sprite s) {
        if (s == null || s == hero) {
            return;
        }
        for (int i = 0; i < sceneSpriteCount; i++) {
            if (sceneSprites[i] == s) {
                // The shift keeps the list order, which is both the update order and the draw
                // order within a layer.
                System.arraycopy(sceneSprites, i + 1, sceneSprites, i, sceneSpriteCount - i - 1);
                sceneSprites[--sceneSpriteCount] = null;
                break;
            }
        }
        // Releasing the boss removes its HUD bar.
        if (activeBoss == s) {
            activeBoss = null;
        }
        s.release();
    }

    /** The level object with record id `id`, or null. */
    static Sprite findSpriteById(int id) {
        if (hero != null && hero.attackFlags == id) {
            return hero;
        }
        for (int i = 0; i < sceneSpriteCount; i++) {
            if (sceneSprites[i].attackFlags == id) {
                return sceneSprites[i];
            }
        }
        return null;
    }

    /** True if a solid object overlaps the box. */
    static boolean solidObjectOverlaps(short[] box) {
        for (int i = 0; i < sceneSpriteCount; i++) {
            Sprite s = sceneSprites[i];
            short[] b = s.bounds;
            // Both 0x80 and 0x1000000 must be set.
            if ((s.flags & 0x1000080) == 0x1000080 && b[0] < box[2] && b[2] > box[0] && b[1] < box[3] && b[3] > box[1]) {
                return true;
            }
        }
        return false;
    }

    /** The sprite sheet `id` in `variant`, loaded once. */
    static Sprite2 getSheet(int id, int variant) {
        if (id < 0) {
            return null;
        }
        // Only the low 8 bits of the variant go into the key. For example, id 3 with variant 2
        // gives key 0x302.
        Integer key = new Integer(id << 8 | variant & 0xff);
        Sprite2 sheet = (Sprite2) sheets.get(key);
        if (sheet == null) {
            sheet = new Sprite2(id, variant);
            sheets.put(key, sheet);
        }
        return sheet;
    }

    /** Fills anchorRect with {offX, offY, w, h} of a frame's box. */
    static void fillBoundsFromSprite(Sprite2 sheet, int anim, int frame) {
        if (sheet == null) {
            anchorRect[0] = anchorRect[1] = anchorRect[2] = anchorRect[3] = 0;
            return;
        }
        sheet.apply(frameBox, anim, frame, 0, 0, 0, 0, 0);
        // frameBox comes back in 1/256 px. The shifts give whole pixels, and the width and height
        // come from the edge differences.
        anchorRect[0] = frameBox[0] >> 8;
        anchorRect[1] = frameBox[1] >> 8;
        anchorRect[2] = (frameBox[2] - frameBox[0]) >> 8;
        anchorRect[3] = (frameBox[3] - frameBox[1]) >> 8;
    }

    // ================================================================ collision map

    /**
     * Layer 0: id of the object holding the cell, or -1. Other layers: the tile kind (-1 empty);
     * mirrorMode tells whether that tile is mirrored. A cell held by an object reads as solid 6.
     */
    static int cellValue(int cx, int cy, int layer) {
        int v;
        // Columns left and right of the map read as solid kind 6. Rows above the map read as
        // empty. Rows below the map read as kind 16, the kill tile.
        if (cx < 0 || cx >= mapCols) {
            v = 6;
        } else if (cy < 0) {
            v = -1;
        } else if (cy >= mapRows) {
            v = 16;
        } else {
            v = cells[cy * mapCols + cx];
        }
        // mirrorMode describes only the value this call returns. Read it before the next cellValue
        // call.
        mirrorMode = false;
        if (layer == 0) {
            // A held cell stores 0x4000|id and is positive. The value -1 also has bit 0x4000 set,
            // since all its bits are set, so the v > 0 test is what keeps empty cells from reading
            // as held.
            return (v & 0x4000) != 0 && v > 0 ? v & 0x3fff : -1;
        }
        if ((v & 0x4000) != 0 && v > 0) {
            return 6;
        }
        if (v >= 32) {
            mirrorMode = true;
            return v - 32;
        }
        return v;
    }

    /** True if an object holds the cell. */
    static boolean isCellHeld(int cx, int cy) {
        if (cx < 0 || cy < 0 || cx >= mapCols || cy >= mapRows) {
            return false;
        }
        int v = cells[cy * mapCols + cx];
        return v > 0 && (v & 0x4000) != 0;
    }

    /** Writes `value` (a tile kind, id|0x4000, or -1) into every cell the box touches. */
    static void markTiles(int layers, int value, short[] box) {
        // Only layers bits 1 and 2 write to the cell map.
        if ((layers & 3) == 0 || cells == null) {
            return;
        }
        // The box is in pixels with exclusive right and bottom edges, hence the -1. For example,
        // box x 8..16 touches column 1 only. The range is clipped to the map.
        int c0 = Math.max(0, box[0] >> 3);
        int c1 = Math.min(mapCols - 1, (box[2] - 1) >> 3);
        int r0 = Math.max(0, box[1] >> 3);
        int r1 = Math.min(mapRows - 1, (box[3] - 1) >> 3);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                cells[r * mapCols + c] = (short) value;
            }
        }
    }

    // ================================================================ flags kept across respawns

    private static int[] flagArray(int key, boolean saved) {
        // The top byte of a key picks the array and the low 24 bits are the index. An index out of
        // range is ignored by readFlag and writeFlag.
        switch (key >>> 24) {
            case 1:
                return saved ? objectFlagsSaved : objectFlags;
            case 2:
                return saved ? hiddenItemFlagsSaved : hiddenItemFlags;
            default:
                return null;
        }
    }

    /** Flags of a level record (key 0x1000000|n) or hidden item (0x2000000|n). */
    static int readFlag(int key, int mask) {
        int[] a = flagArray(key, false);
        int i = key & 0xffffff;
        return a != null && i < a.length ? a[i] & mask : 0;
    }

    /** Sets flags; `permanent` ones survive a respawn, the others only once a checkpoint is taken. */
    static void writeFlag(int key, int bits, boolean permanent) {
        int[] a = flagArray(key, false);
        int i = key & 0xffffff;
        if (a != null && i < a.length) {
            a[i] |= bits;
            if (permanent) {
                // A permanent flag goes into the saved copy as well, so a respawn before the next
                // checkpoint keeps it.
                flagArray(key, true)[i] |= bits;
            }
        }
    }

    /** True if hidden item `n` has none of `mask` set (not taken yet). */
    static boolean isFlagClear(int[] flags, int n, int mask) {
        return n < 0 || n >= flags.length || (flags[n] & mask) == 0;
    }

    /** Checkpoint: the flags set so far are kept. */
    static void saveFlags() {
        System.arraycopy(objectFlags, 0, objectFlagsSaved, 0, objectFlags.length);
        System.arraycopy(hiddenItemFlags, 0, hiddenItemFlagsSaved, 0, hiddenItemFlags.length);
        checkpointTaken = true;
    }

    /** Checkpoint: counters to go back to on respawn. */
    static void saveCounters() {
        System.arraycopy(stats, 0, statsAtCheckpoint, 0, stats.length);
        System.arraycopy(tallies, 0, talliesAtCheckpoint, 0, tallies.length);
    }

    /** Checkpoint: the view to respawn with. */
    static void saveView() {
        savedViewX = viewX;
        savedViewY = viewY;
    }

    // ================================================================ popups and scripts

    /** Popup index for a trigger zone's popup key, or -1. */
    static int findPopup(int key) {
        for (int i = 0; i < popupCount; i++) {
            if (popupKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    static void openPopup(int i) {
        if (i >= 0 && i < popupCount && popup < 0) {
            popup = i;
            popupTicks = 0;
        }
    }

    static void closePopup(int i) {
        if (i >= 0 && popup == i) {
            finishPopup();
        }
    }

    static boolean isPopupOpen() {
        return popup >= 0;
    }

    /** Wakes object `id` with `bits` once the popup is closed. */
    static void scheduleEvent(int id, int bits) {
        // Entries are stored as id, bits pairs. When the buffer is full, new events are dropped.
        if (scheduledCount + 2 <= scheduled.length) {
            scheduled[scheduledCount++] = id;
            scheduled[scheduledCount++] = bits;
        }
    }

    private static void finishPopup() {
        // The action is read before popup is cleared.
        int action = popupActions[popup];
        popup = -1;
        for (int i = 0; i < scheduledCount; i += 2) {
            Sprite s = findSpriteById(scheduled[i]);
            if (s != null) {
                s.flags |= scheduled[i + 1];
            }
        }
        scheduledCount = 0;
        // The press that closed the popup counts as used, so it does not also jump or attack in
        // the world.
        clearKeyState();
        int i = findScriptIndex(action);
        // Action 1 always ends the level, even if a script has id 1. Any other action starts the
        // script with that id, if one exists.
        if (action == 1) {
            finishLevel();
        } else if (i >= 0) {
            // a zone's script (it moves sprites through onInput) starts once its popup is closed
            selectScript(i);
            startScript(i);
        }
    }

    static int findScriptIndex(int id) {
        for (int i = 0; i < scriptCount; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Selects script i. */
    static void selectScript(int i) {
        if (i >= 0 && i < scriptCount) {
            selectedScript = i;
        }
    }

    /** Runs the selected script from its first step. */
    static void startScript(int i) {
        // Only the script chosen by selectScript can start.
        if (i == selectedScript && scripts[i].length > 0) {
            script = i;
            scriptStep = 0;
            scriptWait = scripts[i][0][0];
        }
    }

    static boolean hasActiveScript() {
        return script >= 0;
    }

    /** True if the running script still drives this sprite. */
    static boolean usesSprite(Sprite s) {
        if (script < 0) {
            return false;
        }
        int[][] steps = scripts[script];
        for (int i = scriptStep; i < steps.length; i++) {
            if (steps[i][1] == s.attackFlags) {
                return true;
            }
        }
        return false;
    }

    // A step is {delay, objectId, code, type, v1, v2}; it calls onInput(type, v1, v2, code).
    private static void runScript() {
        // The wait is decremented before it is tested. A delay of n runs its step on the n-th tick
        // after the previous one, and a delay of 0 or 1 runs it on the next tick.
        if (script < 0 || --scriptWait > 0) {
            return;
        }
        int[][] steps = scripts[script];
        // The first step due always runs. Every step after it with a delay of 0 or less runs in
        // the same tick.
        do {
            int[] p = steps[scriptStep++];
            Sprite s = findSpriteById(p[1]);
            if (s != null) {
                s.onInput(p[3], p[4], p[5], p[2]);
            }
        } while (scriptStep < steps.length && steps[scriptStep][0] <= 0);
        if (scriptStep >= steps.length) {
            script = -1;
        } else {
            scriptWait = steps[scriptStep][0];
        }
    }

    /** True while the world stands still for a script or a transition. */
    static boolean isWorldHeld() {
        return transition > 0 || script >= 0;
    }

    static boolean isTransitioning() {
        return transition > 0;
    }

    /** Timed drops advance only while the hero is alive and nothing is scripted. */
    static boolean isDragPending() {
        return !isWorldHeld() && stats[3] > 0;
    }

    /** True when `level` is the running level and it is the flying stage. */
    static boolean isFlyingStage(int level) {
        return level == levelNo && hero != null && hero.behavior == 16;
    }

    // ================================================================ screens

    /** Screen 18: the hero is dead; respawn while lives remain, else game over. */
    static void replaceScreen(int screenId) {
        if (screenId == 18 && transition == 0 && hero != null) {
            // With lives left the hero respawns after 18 ticks. Otherwise game over follows after
            // 36 ticks.
            beginTransition(hero.getCount() > 0 ? T_RESPAWN : T_GAMEOVER, hero.getCount() > 0 ? 18 : 36);
        }
    }

    /** The stage is over: go on to the next level. */
    static void finishLevel() {
        if (transition == 0) {
            beginTransition(T_NEXT, 12);
        }
    }

    private static void beginTransition(int what, int ticks) {
        afterTransition = what;
        transition = ticks;
        clearKeys();
    }

    private static void endTransition() {
        if (afterTransition == T_NEXT) {
            // the hero's entry into the next level (onEnter) takes a life: finishing one costs none
            stats[5]++;
        }
        if (afterTransition == T_RESPAWN) {
            respawn();
        } else if (afterTransition == T_NEXT && loadLevel(levelNo + 1)) {
            return;
        } else {
            // game over, or the last level is done: start again from the first level
            newGame();
        }
    }

    /** Starts the game at the first level with fresh stats. */
    static void newGame() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        for (int i = 0; i < tallies.length; i++) {
            tallies[i] = 0;
        }
        stats[5] = startLives;
        stats[7] = startHealth;
        stats[3] = startHealth;
        musicTrack = -1;
        loadLevel(1);
    }

    private static void respawn() {
        // A respawn rolls back the flags, the counter, the collectible bits and the tallies to the
        // last checkpoint. The other stats keep their current values.
        System.arraycopy(objectFlagsSaved, 0, objectFlags, 0, objectFlags.length);
        System.arraycopy(hiddenItemFlagsSaved, 0, hiddenItemFlags, 0, hiddenItemFlags.length);
        stats[0] = statsAtCheckpoint[0];
        stats[1] = statsAtCheckpoint[1];
        System.arraycopy(talliesAtCheckpoint, 0, tallies, 0, tallies.length);
        secondaryEnabled = false;
        startObjects(false);
        if (checkpointTaken) {
            viewX = savedViewX;
            viewY = savedViewY;
            clampView();
        }
    }

    // ================================================================ level loading

    /*
     * Level files are /level<n>.txt, plain text, one row per line, numbers in decimal, "//" starts
     * a comment line:
     *   size <cols> <rows>           map size in 8-px cells
     *   sky <rrggbb>                 background colour
     *   map                          then <rows> lines of <cols> tile characters (TILES below):
     *                                '.' empty, the character at index k of TILES is kind k, an
     *                                upper-case letter is the mirrored slope of its lower case
     *   obj <type> <id> <x> <y> <0> <action> <flags> [slots...]   object record (Sprite.load)
     *   slot <a> <b> <c> <d> <key>            Sprite.addSlotRow
     *   rec <x> <y> <next> <type> <key>       Sprite.addRecord (hidden items)
     *   row <x> <y> <nextKey> <type> <param> <key>   Sprite.addTableRow (paths)
     *   table <v...>                 next recordTable row (rows count from 0)
     *   steps <b...>                 animationFrames list of this level
     *   drop <n>                     animTypes entry of this level
     *   rain <count> <percent>       rainCounts / rainPercents entries of this level
     *   arena <x0> <y0> <x1> <y1>    arenaBox (boss arena)
     *   scroll <px>                  forced scrolling, px per tick
     *   layer <l> <rx> <ry>          parallax of draw layer l (256 = moves with the world)
     *   popup <key> <action>         popup for trigger zones; on close action 1 ends the level,
     *                                another action is the id of a script to run
     *   script <id>                  starts a script; its steps follow as
     *   step <delay> <objId> <code> <type> <v1> <v2>
     * /game.txt holds: jump <v...> (jumpCurve), start <lives> <maxHealth>.
     */
    // Tile kinds by index: 0-3 a-d gentle slope down to the right, 4-5 e-f steep slope, 6 # solid,
    // 7 = half block, 8 _ floor only, 9 ~ water, 10-13 ^ v > < water currents (the way they push:
    // handleSwimState pushes kind 12 right, 13 left), 15 ! pit: the hero drops through it and
    // dies six updates later, 16 x kill, 17 w hurts, 18-19 g-h steep slide, 22 - one-way platform,
    // 25-28 p-s gentle slide, 29 *, 30 + one-way platform; '?' marks unused kinds.
    static final String TILES = "abcdef#=_~^v><%!xwgh??-??pqrs*+";

    private static void loadGameData() {
        Vector lines = readLines("/game.txt");
        for (int n = 0; lines != null && n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            int[] v = numbers(line);
            if (line.startsWith("jump ")) {
                jumpCurve = v;
            } else if (line.startsWith("start ") && v.length >= 2) {
                // A start line needs both numbers, or it is ignored.
                startLives = v[0];
                startHealth = v[1];
            }
        }
    }

    /** Loads level n and enters it; false if there is no such level. */
    static boolean loadLevel(int n) {
        Vector lines = readLines("/level" + n + ".txt");
        if (lines == null) {
            return false;
        }
        levelNo = n;
        records.removeAllElements();
        Vector rows = new Vector();
        popupCount = 0;
        scriptCount = 0;
        scrollSpeed = 0;
        arenaSet = false;
        skyColor = 0x80c0ff;
        // These tables are sized by the level number and only the level's own entry, n - 1, is
        // filled. Entries for earlier levels stay empty or 0.
        animationFrames = new byte[n][];
        animTypes = new int[n];
        rainCounts = new int[n];
        rainPercents = new int[n];
        for (int i = 0; i < 16; i++) {
            parallaxX[i] = 256;
            parallaxY[i] = 256;
        }
        Sprite.clearSlots();
        Sprite.resetRecords();
        Sprite.resetTable();
        for (int li = 0; li < lines.size(); li++) {
            String line = (String) lines.elementAt(li);
            int sp = line.indexOf(' ');
            String word = sp < 0 ? line : line.substring(0, sp);
            int[] v = numbers(line);
            if (word.equals("size")) {
                mapCols = v[0];
                mapRows = v[1];
                mapWidth = mapCols << 3;
                mapHeight = mapRows << 3;
                levelCells = new short[mapCols * mapRows];
            } else if (word.equals("sky")) {
                // The colour is read as hex after the four characters "sky ".
                skyColor = Integer.parseInt(line.substring(4).trim(), 16);
            } else if (word.equals("map")) {
                for (int r = 0; r < mapRows; r++) {
                    // Rows missing from the file read as empty cells.
                    readMapRow(li + 1 + r < lines.size() ? (String) lines.elementAt(li + 1 + r) : "", r);
                }
                // The map rows were read here, so they are skipped by the outer loop.
                li += mapRows;
            } else if (word.equals("obj")) {
                short[] rec = new short[v.length];
                for (int i = 0; i < v.length; i++) {
                    rec[i] = (short) v[i];
                }
                records.addElement(rec);
            } else if (word.equals("slot")) {
                Sprite.addSlotRow(v[0], v[1], v[2], v[3], v[4]);
            } else if (word.equals("rec")) {
                Sprite.addRecord((short) v[0], (short) v[1], (short) v[2], (short) v[3], (short) v[4]);
            } else if (word.equals("row")) {
                Sprite.addTableRow(v[0], v[1], v[2], v[3], v[4], v[5]);
            } else if (word.equals("table")) {
                short[] row = new short[v.length];
                for (int i = 0; i < v.length; i++) {
                    row[i] = (short) v[i];
                }
                rows.addElement(row);
            } else if (word.equals("steps")) {
                byte[] b = new byte[v.length];
                for (int i = 0; i < v.length; i++) {
                    b[i] = (byte) v[i];
                }
                animationFrames[n - 1] = b;
            } else if (word.equals("drop")) {
                animTypes[n - 1] = v[0];
            } else if (word.equals("rain")) {
                rainCounts[n - 1] = v[0];
                rainPercents[n - 1] = v[1];
            } else if (word.equals("arena")) {
                System.arraycopy(v, 0, arenaBox, 0, 4);
                arenaSet = true;
            } else if (word.equals("scroll")) {
                scrollSpeed = v[0];
            } else if (word.equals("layer")) {
                // The layer number wraps to the 16 parallax slots.
                parallaxX[v[0] & 15] = v[1];
                parallaxY[v[0] & 15] = v[2];
            } else if (word.equals("popup") && popupCount < popupKeys.length) {
                popupKeys[popupCount] = v[0];
                popupActions[popupCount++] = v[1];
            } else if (word.equals("script") && scriptCount < scriptIds.length) {
                scriptIds[scriptCount] = v[0];
                scripts[scriptCount++] = new int[0][];
            } else if (word.equals("step") && scriptCount > 0) {
                int[][] old = scripts[scriptCount - 1];
                // The steps array grows by one for each step line.
                int[][] st = new int[old.length + 1][];
                System.arraycopy(old, 0, st, 0, old.length);
                st[old.length] = v;
                scripts[scriptCount - 1] = st;
            }
        }
        recordTable = new short[rows.size()][];
        rows.copyInto(recordTable);
        // Without an arena line the arena is the whole map.
        if (!arenaSet) {
            arenaBox[0] = 0;
            arenaBox[1] = 0;
            arenaBox[2] = mapWidth;
            arenaBox[3] = mapHeight;
        }
        // objectFlags is resized to the record count, so flags never carry over from the previous
        // level.
        objectFlags = new int[records.size()];
        objectFlagsSaved = new int[records.size()];
        for (int i = 0; i < hiddenItemFlags.length; i++) {
            hiddenItemFlags[i] = 0;
            hiddenItemFlagsSaved[i] = 0;
        }
        Sprite.clearIdTable();
        Sprite.initIdTable();
        // lift headings kept across respawns (Sprite.saveDirection)
        Sprite.mapShorts = new short[32];
        Sprite.mapBytes = new byte[32];
        Sprite.mapCursor = 0;
        // the once-only event flags start clear in every level
        Sprite.selectedY = 0;
        stats[1] = 0;
        secondaryEnabled = true;
        checkpointTaken = false;
        transition = 0;
        startObjects(true);
        // the level start counts as the first checkpoint
        saveFlags();
        checkpointTaken = false;
        saveCounters();
        saveView();
        return true;
    }

    private static void readMapRow(String s, int r) {
        for (int c = 0; c < mapCols; c++) {
            char ch = c < s.length() ? s.charAt(c) : '.';
            // '.' and space are empty, and so is any character not in TILES. '?' reads as kind 20,
            // its first index in TILES.
            int k = ch == '.' || ch == ' ' ? -1 : TILES.indexOf(ch);
            if (k < 0 && ch >= 'A' && ch <= 'Z') {
                // An upper-case letter gives the kind of its lower case plus 32, the mirrored
                // flag. For example, 'B' gives 1 + 32 = 33.
                k = TILES.indexOf((char) (ch + 32));
                if (k >= 0) {
                    k += 32;
                }
            }
            levelCells[r * mapCols + c] = (short) k;
        }
    }

    /** (Re)creates the level objects; the hero keeps its checkpoint when `fresh` is false. */
    private static void startObjects(boolean fresh) {
        // the old objects leave the scene: block grids keep their broken cells (saveMarks)
        for (int i = 0; i < sceneSpriteCount; i++) {
            // Sprites are released before the pool is reset.
            sceneSprites[i].release();
        }
        Sprite.resetPool();
        Sprite.clearTarget();
        Sprite.clearLocks();
        Sprite.clearCandidate();
        // Each start copies the map from the level as loaded. Cells marked or held during play
        // reset on respawn.
        cells = new short[levelCells.length];
        System.arraycopy(levelCells, 0, cells, 0, cells.length);
        for (int i = 0; i < sceneSpriteCount; i++) {
            sceneSprites[i] = null;
        }
        sceneSpriteCount = 0;
        activeBoss = null;
        popup = -1;
        script = -1;
        selectedScript = -1;
        scheduledCount = 0;
        flagsBits = 0;
        scriptRunning = false;
        // On respawn the new hero takes over the old hero's animFrames once it is prepared.
        int[] heroSave = !fresh && hero != null ? hero.animFrames : null;
        hero = null;
        // the hero first, so the others can refer to it while loading
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < records.size(); i++) {
                short[] r = (short[]) records.elementAt(i);
                boolean isHero = r[0] == 0 || r[0] == 31;
                // Pass 0 builds only hero records (type 0 or 31) and pass 1 builds the rest. A
                // level record whose objectFlags entry has bit 1 set is gone for good and is not
                // rebuilt. The hero is rebuilt whatever its flags say.
                if (isHero != (pass == 0) || !isHero && (objectFlags[i] & 1) != 0) {
                    continue;
                }
                Sprite s = new Sprite();
                if (isHero) {
                    hero = s;
                }
                s.load(r, r.length, 0);
                // The record index is the key into objectFlags, which holds one entry per obj line
                // in file order.
                s.setFlagBits(0x1000000, i);
                addVisible(s);
            }
        }
        // prepare wakes flying-stage objects near the view: the view must be this level's
        centerView();
        // The hero is prepared before the other objects and gets onEnter after them.
        hero.prepare();
        for (int i = 0; i < sceneSpriteCount; i++) {
            sceneSprites[i].prepare();
        }
        if (heroSave != null) {
            hero.animFrames = heroSave;
        }
        Sprite.resetMapState();
        hero.onEnter();
        if (fresh || !checkpointTaken) {
            Sprite.clearFocus();
        }
        if (scrollSpeed > 0 || hero.behavior == 16) {
            // keep the hero on screen
            hero.flags |= 0x200;
        }
        // Inverted is on only for forced-scrolling levels.
        Sprite.inverted = scrollSpeed > 0;
        controlFlags = 9;
        deadZoneY = 0;
        shakeTicks = 0;
        shakeOffset = 0;
        cameraHeld = false;
        positionChanged = false;
        deltaX = 0;
        deltaY = 0;
        // On the flying stage Sprite.moveStep places the view.
        if (hero.behavior != 16) {
            centerView();
        }
    }

    private static Vector readLines(String name) {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        try {
            int ch;
            while (true) {
                ch = in.read();
                if (ch == '\n' || ch < 0) {
                    String s = sb.toString();
                    if (s.endsWith("\r")) {
                        s = s.substring(0, s.length() - 1);
                    }
                    // Blank lines and lines starting with "//" are dropped before parsing.
                    if (!s.startsWith("//") && s.length() > 0) {
                        lines.addElement(s);
                    }
                    sb.setLength(0);
                    if (ch < 0) {
                        break;
                    }
                } else {
                    // Each byte becomes one char, so only single-byte text reads correctly.
                    sb.append((char) ch);
                }
            }
            in.close();
        } catch (Exception e) {
            // A read error is treated like a missing file.
            return null;
        }
        return lines;
    }

    // the integers after the first word of a line
    private static int[] numbers(String line) {
        // Each number takes at least one character plus a separating space, so line.length() slots
        // are always enough.
        int[] tmp = new int[line.length()];
        int n = 0;
        // Numbers are read from after the first space, so the keyword is skipped. A line with no
        // space gives no numbers.
        int i = line.indexOf(' ');
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) != ' ') {
                j++;
            }
            if (j > i) {
                try {
                    tmp[n++] = Integer.parseInt(line.substring(i, j));
                } catch (NumberFormatException e) {
                    // words such as hex colours are read by their own rows
                }
            }
            i = j;
        }
        int[] v = new int[n];
        System.arraycopy(tmp, 0, v, 0, n);
        return v;
    }

    // ================================================================ math

    static int clampValue(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    static int nextRandom(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    static int integerSqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // Newton's method from n downwards gives the floor of the root. For example, n = 10 steps
        // 10, 5, 3 and returns 3.
        int x = n;
        int y = (x + 1) >> 1;
        while (y < x) {
            x = y;
            y = (x + n / x) >> 1;
        }
        return x;
    }

    /** Sine of an angle in degrees, scaled by 16384. */
    static int sineDegrees(int a) {
        // Java's % keeps the sign, so a negative angle is lifted into 0..359.
        a %= 360;
        if (a < 0) {
            a += 360;
        }
        if (a <= 90) {
            return SIN[a];
        }
        if (a <= 180) {
            return SIN[180 - a];
        }
        if (a <= 270) {
            return -SIN[a - 180];
        }
        return -SIN[360 - a];
    }

    static int cosineDegrees(int a) {
        return sineDegrees(a + 90);
    }

    /** Angle of (dx, dy) in degrees, 0..359, y pointing down the screen. */
    static int atan2Degrees(int dx, int dy) {
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int a = 90;
        // Each angle is tested by cross-multiplying, so no division is needed. For example, dx =
        // dy gives 45, dx = 0 gives 90, and (0, 0) gives 0.
        for (int i = 0; i <= 90; i++) {
            // first angle whose tangent reaches ay / ax
            if (ax * SIN[i] >= ay * SIN[90 - i]) {
                a = i;
                break;
            }
        }
        // The first-quadrant angle is mirrored for negative dx. Negative dy (up the screen) gives
        // 360 - a, and % 360 folds 360 back to 0.
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    // ================================================================ painting

    public void paint(Graphics g) {
        int sw = getWidth();
        int sh = getHeight();
        g.setClip(0, 0, sw, sh);
        g.setColor(0);
        g.fillRect(0, 0, sw, sh);
        // The game area is 128x128, centred with black bars on the rest of the screen.
        int ox = (sw - 128) >> 1;
        int oy = (sh - 128) >> 1;
        g.translate(ox, oy);
        graphics = g;
        Sprite.graphics = g;
        // During the game-over transition only the black background shows.
        if (!(transition > 0 && afterTransition == T_GAMEOVER) && cells != null) {
            // The top 20 px hold the HUD. The world is drawn in the 128x108 view below it.
            g.setClip(0, 20, 128, 108);
            g.setColor(skyColor);
            g.fillRect(0, 20, 128, 108);
            drawMap(g);
            // Layers are drawn 0..15. Within a layer, scene sprites draw in list order, then the
            // hero, then pooled sprites.
            for (int layer = 0; layer < 16; layer++) {
                for (int i = 0; i < sceneSpriteCount; i++) {
                    if (sceneSprites[i].drawLayer == layer) {
                        sceneSprites[i].draw();
                        // a sprite may leave a narrower clip behind
                        g.setClip(0, 20, 128, 108);
                    }
                }
                // the hero blinks while the hit timer runs
                if (hero != null && hero.drawLayer == layer && (stats[6] == 0 || (tickNo & 2) == 0)) {
                    hero.draw();
                    g.setClip(0, 20, 128, 108);
                }
                Sprite.drawPooled(layer);
                g.setClip(0, 20, 128, 108);
            }
            setClipRegion(g);
            drawHud(g);
            if (bannerTicks > 0) {
                // checkpoint banner
                g.setColor(0xffffff);
                g.fillRect(34, 52, 60, 10);
            }
            if (popup >= 0) {
                // the game ships no text: a blank box over the top of the view
                g.setColor(0xffffff);
                g.fillRect(0, 20, 128, 24);
                g.setColor(0);
                g.drawRect(1, 21, 125, 21);
            }
        }
        g.translate(-ox, -oy);
    }

    private static void drawMap(Graphics g) {
        int x0 = viewX - 64;
        int y0 = viewY - 54;
        // The loops run one cell past the view so partly visible cells at the far edges are drawn.
        for (int r = y0 >> 3; r <= (y0 + 108) >> 3; r++) {
            for (int c = x0 >> 3; c <= (x0 + 128) >> 3; c++) {
                if (r < 0 || c < 0 || r >= mapRows || c >= mapCols) {
                    continue;
                }
                int v = cells[r * mapCols + c];
                // Held cells are drawn by the object holding them, not as tiles.
                if (v < 0 || (v & 0x4000) != 0) {
                    continue;
                }
                // The low 5 bits are the kind and 32 marks mirroring. Shake moves the map only
                // vertically.
                drawCell(g, v & 31, v >= 32, (c << 3) - x0, (r << 3) - y0 + 20 + shakeOffset);
            }
        }
    }

    // flat-coloured cell of a tile kind
    private static void drawCell(Graphics g, int k, boolean mirrored, int x, int y) {
        if (k <= 5 || k == 18 || k == 19 || (k >= 25 && k <= 28)) {
            g.setColor(k >= 18 ? 0x9a7040 : 0x8b5a2b);
            int yl = y + slopeY(k, mirrored, 0);
            int yr = y + slopeY(k, mirrored, 8);
            // The two triangles fill the area below the line from (x, yl) to (x+8, yr), down to
            // the bottom of the cell.
            g.fillTriangle(x, yl, x + 8, yr, x + 8, y + 8);
            g.fillTriangle(x, yl, x + 8, y + 8, x, y + 8);
            return;
        }
        switch (k) {
            case 7:
                g.setColor(0x8b5a2b);
                g.fillRect(x, y + 4, 8, 4);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                g.setColor(0x3366cc);
                break;
            case 16:
                g.setColor(0xcc2222);
                break;
            case 17:
                g.setColor(0x992222);
                break;
            case 22:
            case 30:
                g.setColor(0xc8a060);
                g.fillRect(x, y, 8, 2);
                return;
            default:
                g.setColor(0x8b5a2b);
                break;
        }
        g.fillRect(x, y, 8, 8);
    }

    // floor height inside a slope cell at in-cell x (as Sprite's floor test reads it)
    private static int slopeY(int k, boolean mirrored, int offX) {
        if (mirrored) {
            offX = 8 - offX;
        }
        if (k <= 3 || k >= 25) {
            // Gentle slopes (0-3, 25-28) drop 2 px per cell over four cells. For example, kind 1
            // goes from y 2 at offX 0 to y 4 at offX 8. Steep slopes (4-5, 18-19) drop 4 px per
            // cell over two cells. Mirroring flips offX.
            return (((k - (k <= 3 ? 0 : 25)) << 3) + offX) / 4;
        }
        return (((k - (k <= 5 ? 4 : 18)) << 3) + offX) / 2;
    }

    private static void drawHud(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, 128, 20);
        boolean flash = hudFlash > 0 && (tickNo & 2) != 0;
        drawBar(3, 3, 44, 7, stats[7], stats[3], flash && hudFlashStat == 3 ? 0xffffff : 0x00cc00, 0xffffff);
        int lives = hero != null ? hero.getCount() : stats[5];
        g.setColor(flash && hudFlashStat == 1 ? 0xffffff : 0xffcc00);
        // At most 5 lives are drawn.
        for (int i = 0; i < lives && i < 5; i++) {
            g.fillRect(51 + i * 6, 4, 4, 5);
        }
        for (int i = 0; i < 3; i++) {
            g.setColor((stats[1] & (1 << i)) != 0 ? 0x66ccff : 0x404040);
            g.fillRect(83 + i * 5, 4, 3, 5);
        }
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(String.valueOf(stats[0]), 126, 1, Graphics.TOP | Graphics.RIGHT);
        Sprite boss = activeBoss;
        if (boss != null) {
            // Without stats, the boss's delay value fills the bar.
            int v = boss.stats != null ? boss.stats[2] : boss.delay;
            // The boss's maximum is taken from the first value seen and raised if health rises.
            // The bar therefore starts full.
            if (boss != bossShown) {
                bossShown = boss;
                bossMax = v;
            }
            if (v > bossMax) {
                bossMax = v;
            }
            drawBar(3, 13, 122, 5, bossMax, v, 0xff0000, 0xffffff);
        }
    }

    /** A bar of `value` out of `max`, filled with rgb inside an rgb2 frame. */
    static void drawBar(int x, int y, int w, int h, int max, int value, int rgb, int rgb2) {
        Graphics g = graphics;
        if (g == null || w < 3 || h < 3) {
            return;
        }
        g.setColor(rgb2);
        g.drawRect(x, y, w - 1, h - 1);
        // Integer fill. For example, w 44, max 6 and value 3 give 42 * 3 / 6 = 21 px.
        int fill = max > 0 ? (w - 2) * clampValue(value, 0, max) / max : 0;
        g.setColor(rgb);
        g.fillRect(x + 1, y + 1, fill, h - 2);
    }

    /** Clips drawing to a rectangle, within the game area. */
    static void setClipRect(int x, int y, int w, int h) {
        if (graphics != null) {
            // clipRect only narrows the clip, so the clip is reset to the whole area first.
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(x, y, w, h);
        }
    }

    /** Back to the whole game area. */
    static void setClipRegion(Graphics g) {
        if (g != null) {
            g.setClip(0, 0, 128, 128);
        }
    }

    /** Back to the whole game area (true) or to the view below the HUD (false). */
    static void setClipRegion(boolean whole) {
        if (graphics != null) {
            graphics.setClip(0, whole ? 0 : 20, 128, whole ? 128 : 108);
        }
    }
}
