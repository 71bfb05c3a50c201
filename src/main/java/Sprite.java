import javax.microedition.lcdui.Graphics;

/**
 * Holds per-sprite state in instance fields and shared state in static fields and tables. Static
 * fields are shared by all sprites, so a change to one affects every instance.
 * A game object: the hero as well as platforms, trigger zones and other sprites share this class.
 * A game object whose per-tick behaviour is chosen by typeId and phase. posX and posY are whole
 * pixels, while velocity and stats bounds are compared in 8.8 fixed point.
 * Bounds are kept as short[4] boxes: {left, top, right, bottom}.
 */
public final class Sprite {

    static Sprite instance;
    /**
     * These scratch arrays are static and shared by all sprites. A value left in one is only good
     * until the next code writes to it.
     */
    static short[] tmpShorts = new short[4];
    static short[] scratchShorts = new short[4];
    static short[] scratchShortsC = new short[4];

    public int       hitPoints;
    public int       layer  = 3;
    public int       posX, posY;
    /**
     * 0: x1
     * 1: y1
     * 2: x2
     * 3: y2
     */
    public short[]   bounds = new short[4];
    public short[]   altBounds;
    // [0..1] acceleration, [2..3] speed, [4..5] position in 1/256 pixel, [6..9] speed limits
    /**
     * Indices 0 to 3, 6 and 7 are used in this class, so the array needs at least eight entries.
     */
    public int[]     velocity;
    /**
     * Bits used here: 1 facing left on load; 2 or 0x200 clamp in moveBy; 16/32 last move clamped
     * on x/y; 0x40 free or paused; 0x400 skip screen conversion; 0x800 scroll with deltaX; 0x1000
     * freed since last update; 0x100000 add shakeOffset to y; 0x400000 create motion state on load.
     */
    public int       flags;
    public boolean   facingLeft;
    public static boolean swimming;
    public int       attackFlags;
    public int       speed;
    public int       typeId;
    public int       behavior;
    public static short  idCounter = 9999;
    public int       drawLayer;

    private short[]  extraData;
    private int      targetIndex;

    public int[]     stats  = null;
    public Sprite[]  children = null;
    public int       phase;
    public int       cooldown;
    /**
     * Ticks left until update recycles the sprite; -1 disables this.
     */
    public int       cooldown2  = 0;
    private int      counter = 0;
    private int      moveDir;
    private Sprite   owner;
    public int       pendingFlags  = 1;
    static int       globalFlags;
    static int       clock = 0;
    public int       startX, targetX;
    public int       animFrame2;
    public int       endY;
    // [6..9] only for mode 16.
    public int[]     animFrames;

    static int[] moveParams = new int[6];
    static int currentMode = -1, modeTicks, inputBits, lockedInputs;
    static int frameCounter2 = 0;
    static int pitDeathTimer = -1;
    static Sprite target;
    static int targetKind = 6;
    static Sprite candidate;
    static int candidateKind, jumpSpeedBonus, jumpStep;
    static int jumpLength;
    static int[] jumpCurve;
    static boolean boostedX;
    static boolean boostedY;
    static boolean jumpReleased;
    static int floatTicks = -1;
    static int lastKey = -1;
    static int pendingAnim, pendingMode, comboStage;
    static int lastComboStage = -1;
    static boolean comboQueued;
    static boolean inverted  = false;

    private static int       moveFixedX;
    private static int       freezeTimer;
    private short[]          bodyBoxes = new short[4];
    private static short[]   pathBufferStatic = new short[4];
    private static boolean   clampEnabled;
    private int              behaviorFlags;
    private static int       contactFlags;
    private static int       lastPlatformId;
    private static Sprite    playerRef;
    private static Sprite    cachedActor;
    private static int[]     scratchInts = new int[4];
    private static int[]     spareInts = new int[4];
    private static short[]   spareShorts = new short[4];

    int               animIndex  = -1;
    /**
     * Bits used here: 1 mirror, 0x2000 free after one loop, 0x20000 skip screen conversion,
     * 0x40000 clip to frame, 0x80000 hold last frame.
     */
    int               animFlags;
    int               nextAction;
    int               elapsed;
    /**
     * frameIndex is the frame index in action, frameTick the tick within that frame, elapsed the ticks
     * since the loop started, and cycleCount the finished loops.
     */
    int               frameIndex;
    int               frameTick;
    int               cycleCount;
    int               action = -1;
    boolean           followPath;
    Sprite2           animation;
    Sprite            parent;
    static short[]    bobOffset;
    /**
     * Fixed pool of 32 slots, created lazily and never released.
     */
    private static Sprite[] actorPool = new Sprite[32];
    // number of pool slots allocated so far
    private static int poolCount = 0;
    static Graphics graphics;
    private static int scanIndex;
    private static final short[] unitBox = {1, 1, 0, 0};
    private static int stepIndex = 0;
    private static int stepLimit = 3;
    static int selectedIndex = -1;
    static int selectedX;
    static int selectedY;
    /**
     * Holds 12 entries, the same count as waveFrames.
     */
    public static int[] waveSteps = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    public int waveIndex = 0;
    private static int[] waveFrames = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
    byte[][] frameData;
    private static short[] pathShorts;
    private static int[] pathInts;
    private static int pathLength = 0;
    static short[] mapShorts;
    static byte[] mapBytes;
    static int mapCursor = 0;
    private static int[] queue = new int[64];
    // Four shorts per slot; queue holds each slot's key.
    private static short[] shortQueue = new short[128];
    private static int queueSize;
    public static short[] sharedBox = new short[4];
    private static int bufferPos = 0;
    // Four shorts per record; intBuffer holds each record's key.
    private static short[] shortBuffer = new short[256];
    private static int[] intBuffer = new int[64];
    private static int[] largeBuffer = new int[256];
    // Five ints per row; largeBuffer holds each row's key.
    // Waypoint rows of five ints: x, y, unused here, type, parameter
    private static int[] cellBuffer = new int[1280];
    private static int cellCount;
    // x, y and next node index of the last loaded table row
    private static int[] resultSlots = new int[5];
    /**
     * typeAnimIds, typeAltAnimIds and typeFlags each have 18 entries, one per index.
     */
    /**
     * typeAnimIds, typeAltAnimIds and typeFlags are parallel and indexed by mode. applyModeAnim checks
     * only typeAnimIds.length, so all three must keep the same length.
     */
    static int[] typeAnimIds = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static int[] typeAltAnimIds = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] typeFlags = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * comboAnimIds, comboEffectIds and comboHitTicks each have 3 entries, one per index.
     */
    static int[] comboAnimIds = {25, 26, 27};
    static final int[] comboEffectIds = {-1, -1, 29};
    static int[] comboHitTicks = {2, 2, 1};
    static final int[][] scriptTable = {new int[0], new int[0],
            {33555327, 23, 33556609, 20, 33663, 26, 34945, 21, 8389439, 18, 8390024, 282, 16642, 255, 8265, 3},
            new int[0], new int[0],
            {33555327, 23, 33556609, 20, 33663, 26, 34945, 21, 8389439, 18, 8390024, 282, 16645, 255, 131074, 0},
            new int[0], new int[0],
            {8390024, 282, 33555327, 23, 33556609, 20, 33663, 26, 34945, 21, 133186, 0, 16648, 256},
            {33555327, 23, 33556609, 20, 33663, 26, 34945, 21, 8389439, 18, 8390024, 282, 16649, 0, 131845, 50},
            new int[0]};
    static final int[][] eventTable = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
            {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
    static final int[][] reactionTable = {new int[0], new int[0], new int[0], {524291, 0, 9023, 72, 8711, 0, 134218051, 0},
            new int[0], new int[0], new int[0],
            {49535, -1, 49983, 24, 49471, 511, 49731, 0, 16777225, 0, 131903, 24, 131651, 0}, new int[0],
            {8711, 0, 4927, 24, 4675, 0}};
    static final int[][] triggerTable = {new int[0], new int[0], {50242, -1, 8575, -1, 11071, -1, 8964, 5, 33554433, 0},
            new int[0], {131903, 65546, 132102, -1, 11012, -1},
            {134015, -1, 131074, -1, 50245, -1, 33557375, -1, 33554433, 0, 11013, -1},
            {268436351, 8, 268437695, 13, 268436287, 65566, 268436232, 60, 264639, 2097157, 262918, 98303, 50246, -1,
            33557375, -1, 33554433, 0, 11014, -1}, new int[0],
            {262975, 98303, 264584, 8388615, 536873727, -1, 536873855, -1, 536871361, 8, 33544, 24, 133887, -1, 134015,
            -1, 132226, -1, 33554433, 0, 11016, -1}};
    static final int[][] responseTable = {new int[0], new int[0], new int[0], {9095, -1}, new int[0], new int[0], new int[0],
            {67109833, -8}, new int[0], {33588673, 0, 16777226, 0, 82186, 511}, {67110337, 0}};
    static final int[][] routineTable = {new int[0], new int[0],
            {33555327, 27, 33556609, 5, 33663, 26, 34945, 21, 8389439, 18, 8390024, 0, 16644, 282, 8516, 0},
            {33555327, 27, 33556609, 5, 33663, 26, 34945, 21, 8389439, 18, 8390024, 0, 16644, 282, 8516, 0},
            {33555327, 27, 33556609, 5, 33663, 26, 34945, 21, 8389439, 18, 8390024, 0, 16644, 282, 524292, 0, 8518, 0,
            4194306, 0, 4099, 0}, new int[0],
            {33555327, 27, 33556609, 5, 33663, 26, 34945, 21, 8389439, 18, 8390024, 0, 16646, 282, 4873, 18},
            new int[0], {8390024, 282, 33555327, 27, 33556609, 5, 131078, 0, 33663, 26, 34945, 21, 16648, 282},
            {33555327, 27, 33556609, 5, 33663, 26, 34945, 21, 8389439, 18, 8390024, 0, 16649, 282, 524297, 0, 4927, 6,
            5322, 0},
            {33555327, 27, 33556609, 5, 33663, 26, 34945, 21, 8389439, 18, 8390024, 0, 16650, 282, 524298, 0, 4868, 18}};
    static final int[][] sequenceTable = {new int[0], new int[0],
            {11263, -1, 9087, 3, 8972, 18, 525823, 0, 524671, 0, 526015, 0, 525119, 96, 525130, 0, 7167, -1, 4991, 3,
            4876, 18}, {35139, 0, 18755, 0, 4867, 100}, new int[0], new int[0], new int[0],
            {67110399, 0, 67111231, -1, 67111305, 1048588}, {131074, 0}, {-2147480641, -1, -2147483069, -1},
            {35146, 0, 18762, 0, 33556223, 0, 33557119, 0, 33555263, 32772, 33555327, 11, 33556616, 14, 268436298, 6,
            132863, 0, 133759, 0, 131074, 0}, new int[0], {132607, 65536, 131967, 10, 131975, -1}, new int[0]};
    static final int[][] patternTable = {new int[0], new int[0],
            {8575, 0, 9727, 0, 9087, 17, 8966, 13, 33555327, 25, 33556609, 18, 33663, 24, 34945, 22, 16767, 0, 16514, 1},
            {8575, 0, 9727, 0, 9087, 17, 8966, 13, 33555327, 25, 33556609, 18, 33663, 24, 34945, 22, 16767, 0, 16515, 1},
            new int[0], new int[0],
            {131455, 0, 131083, 0, 33555327, 25, 33556609, 18, 33663, 24, 34945, 22, 8388991, 0, 8390406, 0, 16767, 0,
            18182, 0}, new int[0], new int[0],
            {131455, 0, 131967, 17, 131846, 13, 33555327, 25, 33556609, 18, 33663, 24, 34945, 22, 8388991, 0, 8390409,
            0, 16767, 0, 18185, 0, 8201, 0, 4194306, 0, 4099, 0},
            {131455, 0, 131849, 24, 33555327, 25, 33556609, 18, 33663, 24, 34945, 22},
            {8575, 0, 10111, 0, 8970, 2, 4479, 0, 4874, 2}};
    static final int[][] procedureTable = {new int[0], new int[0], {8575, 0, 8711, 0, 32898, 1, 17986, 0}, {8575, 0, 8711, 0},
            new int[0], new int[0], {32902, 1, 8390534, 60, 18310, 0, 524294, 0, 10239, 0, 8970, 3, 4874, 3},
            {1073743359, 0, 1073742719, 4, 1073742601, 6, 32903, 1, 16777735, 0, 10247, 0},
            {32904, 1, 8390536, 0, 17992, 0, 524296, 0, 4196418, 0, 6211, 0},
            {131967, 1, 131846, 18, 32905, 1, 18623, 3, 17993, 0, 10249, 0, 4194306, 0, 4099, 0},
            {131967, 2, 131849, 6, 32906, 1, 17994, 0}};
    static final int[][] programTable = {new int[0], new int[0],
            {33555327, 13, 33556609, 7, 32900, 1, 8389439, 18, 8390024, 0, 16644, 282, 8516, 0},
            {33555327, 13, 33556609, 7, 32900, 1, 8389439, 18, 8390024, 0, 16644, 282, 8516, 0},
            {33555327, 13, 33556609, 7, 32900, 1, 8389439, 18, 8390024, 0, 16644, 282, 524292, 0, 8518, 0, 4194306, 0,
            4099, 0}, new int[0], {33555327, 13, 33556609, 7, 32902, 1, 8389439, 18, 8390024, 0, 16646, 282, 4873, 21},
            new int[0], {8390024, 282, 33555327, 13, 33556609, 7, 32904, 1, 133188, 0, 16648, 282},
            {33555327, 13, 33556609, 7, 32905, 1, 8389439, 18, 8390024, 0, 16649, 282, 524297, 0, 4927, 4, 6346, 0},
            {33555327, 13, 33556609, 7, 32906, 1, 8389439, 18, 8390024, 0, 16650, 282, 524298, 0, 4868, 48}};
    /**
     * Rows differ in length, from 11 to 15 entries, so a column index valid in one row can be out
     * of range in another.
     */
    static final int[][] stateMap = {{-1, -1, 11, -1, -1, 11, 11, -1, -1, 12, -1, -1},
            {-1, 14, 13, -1, 13, -1, -1, -1, -1, -1, -1}, {0, 3, 0, 0, 0, 0, 2, 2, -1, 2, 2, 2},
            {-1, 7, 0, -1, 1, 0, 2, -1, -1, -1, -1}, {-1, 3, 5, 5, 5, 5, 5, -1, -1, 0, 0},
            {-1, -1, 0, 1, 0, 0, 0, -1, -1, 2, -1, -1}, {-1, 9, 0, 2, 1, -1, 3, 10, -1, -1, -1, -1, -1, -1},
            {-1, -1, 15, 16, 16, -1, -1, 16, -1, -1, -1, -1, -1, -1},
            {-1, -1, 0, 0, 0, -1, -1, 0, 6, -1, -1, -1, -1, -1, -1}, {-1, -1, 4, 0, 4, 4, 4, -1, -1, 9, -1, -1}};
    // Packed definition records; definitionOffsets holds the start index of each record.
    static final int[] definitions = {64, 54, 0, 3, 0, 0, 19, 22, 13631504, 10, -1, 10, 64, 54, -1, -1, -1, 10, 32, 32, 1048576,
            10, -1, 10, 64, 54, 2, 2, 0, 2, 12, 12, 0, 11, 3, 10, 0, 0, 64, 54, 7, 4, 0, 4, 8, 8, 9437184, 2, -1, 2, -1,
            64, 54, 0, 0, 0, 1, -1, -1, 1048576, 10, -1, 10, 64, 54, 4, 2, 0, 8, 32, 4, 89178112, 10, -1, 10, 64, 54, 5,
            2, 0, 2, 12, 12, 1048576, 10, -1, 10, 1, -1, 64, 54, 27, 4, 0, 2, 10, 8, 9437184, 10, 3, 10, 2, 2, 64, 54,
            6, 2, 0, 2, -1, -1, 1048576, 11, -1, 10, 3, 1, 64, 54, 3, 2, 0, 9, 12, 12, 1048576, 10, -1, 10, 64, 54, 8,
            2, 0, 11, 24, 20, 17858560, 10, -1, 10, 64, 54, 11, 4, 0, 6, 11, 11, 5242896, 11, -1, 10, 64, 54, 11, 4, 0,
            6, 10, 12, -2125463552, 10, -1, 10, 64, 54, 7, 2, 0, 2, 10, 8, 13631488, 11, -1, 11, 4, -1, 64, 54, 4, 4, 0,
            1, -1, -1, 1048576, 2, -1, 2, 64, 54, 9, 2, 0, 7, 24, 24, 1048576, 2, -1, 2, 64, 54, 0, 0, 0, 1, -1, -1,
            1048576, 10, -1, 10, 64, 54, 3, 4, 0, 1, -1, -1, 0, 0, -1, 10, 64, 54, 1, 6, 0, 1, -1, -1, 1048576, 11, -1,
            11, 64, 54, 11, 2, 0, 2, 12, 12, 1048576, 10, -1, 10, 5, -1, 64, 54, 15, 4, 0, 38, 16, 40, 5767168, 10, -1,
            10, 64, 54, 12, 2, 0, 13, 14, 25, 1048576, 2, 4, 2, 64, 54, 16, 4, 0, 7, -1, -1, 1048576, 2, -1, 2, 64, 54,
            5, 4, 0, 14, 48, 8, 22069248, 10, -1, 10, 64, 54, 7, 4, 0, 4, 8, 8, 1048576, 2, -1, 2, 9, 64, 54, 13, 2, 0,
            1, -1, -1, 0, 10, -1, 10, 64, 54, 11, 4, 0, 2, 37, 28, 5242880, 10, -1, 10, 4, -1, 128, 108, 1, 4, 0, 6, 35,
            14, 22020096, 10, -1, 10, 64, 54, 6, 2, 1, 2, -1, -1, 1048576, 10, -1, 10, 6, -1, 128, 108, 0, 4, 0, 6, 30,
            40, 156237824, 10, -1, 10, 128, 108, 2, 4, 0, 6, 24, 20, 5242880, 10, -1, 10, 64, 54, 0, 5, 0, 16, 23, 26,
            550502416, 10, -1, 10, 64, 54, 1, 5, 0, 17, 33, 30, 536870912, 10, -1, 10, 64, 54, 1, 5, 0, 18, 17, 15,
            558891008, 10, -1, 10, 64, 54, 2, 5, 0, 19, 20, 22, 558891008, 10, -1, 10, 64, 54, 3, 5, 0, 20, 20, 22,
            558891008, 10, -1, 10, 64, 54, 4, 5, 0, 21, 20, 22, 558891008, 10, -1, 10, 64, 54, 3, 5, 0, 22, 20, 22,
            536870912, 11, -1, 10, 64, 54, 6, 4, 0, 15, 0, 0, 16, 12, -1, 12, 64, 54, 7, 4, 0, 4, 8, 8, 1048576, 2, -1,
            2, -1, 64, 54, 8, 4, 0, 5, -1, -1, 1048576, 11, -1, 10, 128, 108, 11, 4, 0, 6, 17, 15, -2125463552, 10, -1,
            10, 128, 108, 11, 4, 0, 6, 17, 15, 22020096, 10, -1, 10, 128, 108, 13, 4, 0, 6, 17, 20, 22544400, 10, -1,
            10, 64, 54, 0, 4, 0, 24, 20, 16, 13631504, 11, -1, 11, 64, 54, 10, 4, 0, 1, -1, -1, 1048576, 2, -1, 2, 64,
            54, 11, 4, 0, 25, 10, 12, 5242896, 10, -1, 10, 64, 54, 1, 4, 0, 28, 35, 14, 22020112, 10, -1, 10, 64, 54, 5,
            5, 0, 23, 17, 15, 558891008, 11, -1, 11, 64, 54, 2, 4, 0, 28, 15, 12, 5242880, 10, -1, 10, 64, 54, 0, 6, 0,
            30, 17, 108, 5242896, 11, -1, 11, 64, 54, 2, 4, 0, 1, -1, -1, 0, 0, -1, 10, 64, 54, 11, 4, 0, 1, -1, -1,
            1048576, 10, -1, 10, 64, 54, 18, 4, 0, 8, 26, 4, 88178688, 10, -1, 10, 64, 54, 10, 4, 0, 31, -1, -1,
            1048576, 2, -1, 2, 128, 108, 11, 4, 0, 6, 17, 20, -2125463552, 10, -1, 10, 64, 54, 17, 4, 0, 4, 16, 16,
            1048576, 10, -1, 10, -1, 128, 108, 12, 4, 0, 6, 17, 20, -2125463552, 10, -1, 10, 64, 54, 19, 4, 0, 33, -1,
            -1, 13631488, 10, -1, 10, 64, 54, 20, 4, 0, 32, -1, -1, 88080400, 10, -1, 10, 64, 54, 4, 2, 0, 8, 26, 4,
            122732544, 10, -1, 10, 64, 54, 21, 4, 0, 9, -1, 24, 1048576, 10, -1, 10, 64, 54, 0, 0, 0, 8, 26, 4,
            1195376640, 11, -1, 11, 64, 54, 22, 4, 0, 34, 23, 22, 88080384, 10, -1, 10, 128, 108, 12, 4, 0, 6, 17, 20,
            -2125463552, 10, -1, 10, 64, 54, 12, 4, 0, 26, 10, 12, 5242896, 10, -1, 10, 64, 54, 16, 4, 0, 35, 17, 40,
            22544400, 10, -1, 10, 64, 54, 16, 4, 0, 27, 10, 12, 5242896, 10, -1, 10, 64, 54, 16, 4, 0, 36, 29, 16,
            22020112, 10, -1, 10, 64, 54, 11, 4, 0, 37, 10, 12, 5242896, 10, -1, 10, 64, 54, 14, 4, 0, 39, 40, 8,
            1572864, 10, -1, 10, 64, 54, 23, 4, 0, 1, -1, -1, 1048576, 11, -1, 11, 64, 54, 24, 4, 0, 1, -1, -1, 1048576,
            12, -1, 12, 64, 54, 25, 4, 0, 1, -1, -1, 0, 0, -1, 10, 64, 54, 26, 4, 0, 1, -1, -1, 1048576, 2, -1, 2, 64,
            54, 2, 6, 0, 1, 17, 15, 5242896, 11, -1, 11, 64, 54, 3, 6, 0, 1, 17, 15, 5242896, 11, -1, 11, 64, 54, 28, 4,
            0, 1, -1, -1, 1048576, 2, -1, 2, 64, 54, 2, 4, 0, 1, -1, -1, 0, 0, -1, 10, 64, 54, 12, 2, 0, 13, 27, 50,
            262144, 10, 4, 10, 64, 54, 25, 4, 0, 1, -1, -1, 0, 10, -1, 10};
    /**
     * Records differ in length, so a record ends where the next offset starts. Record 2 starts at
     * 24 and record 3 at 38, giving 14 values. Offsets must stay ascending. final fixes only the
     * array reference; its elements can still be written.
     */
    public static final int[] definitionOffsets = {0, 12, 24, 38, 51, 63, 75, 89, 103, 117, 129, 141, 153, 165, 179, 191, 203, 215,
            227, 239, 253, 265, 277, 289, 301, 314, 326, 340, 352, 366, 378, 390, 402, 414, 426, 438, 450, 462, 474,
            486, 499, 511, 523, 535, 547, 559, 571, 583, 595, 607, 619, 631, 643, 655, 667, 679, 691, 704, 716, 728,
            740, 752, 764, 776, 788, 800, 812, 824, 836, 848, 860, 872, 884, 896, 908, 920, 932, 944, 956, 968, 980};
    /**
     * Every value in these five boxes is a multiple of 256.
     */
    static final int[] boxSmall = {-1536, -1536, 1536, 512};
    static final int[] boxWide = {-256, -1536, 1792, 768};
    static final int[] boxLow = {-768, -2304, 256, 256};
    static final int[] boxForward = {0, -1024, 2816, 1024};
    static final int[] boxLarge = {-5376, -5120, 5376, 3072};
    private Sprite linkedSprite;
    private int viewOffsetX;
    private int viewOffsetY;
    private static int pathSpeed;
    private static int pathMode;
    private static Sprite firstMarked;
    private static Sprite secondMarked;
    private static int enemyCount;
    private static boolean enemiesInView;
    private static boolean contactPenalized;
    int delay = 0;
    private int delayTimer = 0;
    private int delayLimit;
    private static int chainTimer = 0;
    private static int[] sideOffsets = {-32, 0, 32};
    private int sideIndex;
    private int baseY;
    private int arcAngle;
    private static int[] cornerBuffer = new int[4];
    private int collisionGroup = -1;
    private static boolean hitboxInside;

    private boolean hasMotionState() { return velocity != null; }
    /**
     * Allocates only when velocity is null, so an existing array and its values are kept.
     */
    private void ensureMotionState() { if (!hasMotionState()) velocity = new int[10]; }

    // Moves with a temporary velocity, then restores the previous velocity and flags.
    public final void setMotion(int vx, int vy) {
        // contactFlags is static and shared by every sprite. It is saved here with this sprite's
        // flags and velocity and put back at the end, so the caller sees them unchanged after a
        // normal return.
        int savedContactFlags = contactFlags;
        int savedBehaviorFlags    = behaviorFlags;
        // Indexes 2 and 3 are read without a null check, so velocity must already be allocated,
        // for example by ensureMotionState. Otherwise this throws NullPointerException.
        int savedVx = velocity[2];
        int savedVy = velocity[3];
        // Bits 0x200 and 1 are off only while this move runs; the restore below sets them back.
        behaviorFlags &= ~0x200;
        behaviorFlags &= ~1;
        velocity[2] = vx;
        velocity[3] = vy;
        // Nonzero speeds are at least 256 in magnitude.
        if (vx != 0 && Math.abs(vx) < 256) velocity[2] = (vx < 0) ? -256 : 256;
        if (vy != 0 && Math.abs(vy) < 256) velocity[3] = (vy < 0) ? -256 : 256;
        applyMovement();
        // contactFlags is tested as it stands after applyMovement, not as saved in savedContactFlags.
        if (contactFlags == 0) {
            // Passes the caller's vx and vy, not the values raised to 256 above. The raised values
            // reach only velocity[2] and velocity[3].
            moveBy(vx, vy);
        } else {
            // Bit 4 replaces the x distance with moveFixedX and bit 8 replaces the y distance with
            // freezeTimer, each axis on its own. With contactFlags of 4 the call is
            // moveBy(moveFixedX, vy). Flags with neither bit set move by vx and vy, as in the
            // branch above.
            int mx = ((contactFlags & 4) != 0) ? moveFixedX  : vx;
            int my = ((contactFlags & 8) != 0) ? freezeTimer : vy;
            moveBy(mx, my);
        }
        // There is no finally block, so if applyMovement or moveBy throws, the temporary flags
        // and velocity stay in place.
        contactFlags   = savedContactFlags;
        behaviorFlags  = savedBehaviorFlags;
        velocity[2]    = savedVx;
        velocity[3]    = savedVy;
    }

    public final void moveBy(int x, int y) {
        int oldX = posX;
        int oldY = posY;
        if (hasMotionState()) {
            // Resyncs the fixed-point position with posX/posY, which setPositionDirect can change
            // on its own, and keeps the 1/256 fraction. Example: velocity[4] = 2688 (10.5 px) and
            // posX = 12 adds 512, giving 3200 (12.5 px).
            velocity[4] += (posX - (velocity[4] >> 8)) << 8;
            velocity[5] += (posY - (velocity[5] >> 8)) << 8;

            velocity[4] += x;
            velocity[5] += y;
            posX = velocity[4] >> 8;
            posY = velocity[5] >> 8;
            if ((flags & 0x202) != 0) {
                // Flags 16 and 32 are cleared first, so after the call they tell only whether this
                // move hit the x or y limit.
                takePendingFlag(16);
                takePendingFlag(32);
                // The x limits are inset by half the width, and the y limits by the full height at
                // the top only. So posX acts as the horizontal center and posY as the bottom edge.
                int hw = getWidth() >> 1;
                int height = getHeight();
                int newx;
                int newy;
                if ((flags & 2) != 0) {
                    newx = GameCanvas.clampValue(posX, GameCanvas.arenaBox[0] + hw, GameCanvas.arenaBox[2] - hw);
                    newy = GameCanvas.clampValue(posY, GameCanvas.arenaBox[1] + height, GameCanvas.arenaBox[3]);
                } else {
                    // keep inside the visible screen around the view center
                    newx = GameCanvas.clampValue(posX, GameCanvas.viewX - 64 + hw, GameCanvas.viewX + 64 - hw);
                    newy = GameCanvas.clampValue(posY, GameCanvas.viewY - 54 + height, GameCanvas.viewY + 54);
                }

                if (newx != posX) {
                    addPendingFlag(16);
                    posX = newx;
                    // Snapping to the limit drops the sub-pixel fraction.
                    velocity[4] = newx << 8;
                }
                if (newy != posY) {
                    addPendingFlag(32);
                    posY = newy;
                    velocity[5] = newy << 8;
                }
            }
        } else {
            // Without motion state the fraction is lost on every call. Because >> rounds down, a
            // delta of 1..255 does not move at all, while -1..-255 moves one pixel left.
            posX += (x >> 8);
            posY += (y >> 8);
        }
        // Bounds move by the whole-pixel change only, so they stay in step with posX/posY.
        if (oldX != posX || oldY != posY) {
            offsetBounds(bounds, posX - oldX, posY - oldY);
        }
    }

    private void resetVelocity() {
        if (hasMotionState()) {
            velocity[1] = velocity[3] = velocity[2] = velocity[0] = 0;
        }
    }

    final void setPosition(int x, int y) {
        // Reaches the absolute position x, y, in 1/256 pixel, through relative moves, so the
        // bounds are shifted along with it.
        moveBy(-(hasMotionState() ? velocity[4] : posX << 8), -(hasMotionState() ? velocity[5] : posY << 8));
        moveBy(x, y);
    }

    private void setRangeX(int min, int max) {
        velocity[6] = min;
        velocity[7] = max;
    }

    private void setRangeY(int min, int max) {
        velocity[8] = min;
        velocity[9] = max;
    }

    private void clampVelocity() {
        // Acceleration is added before clamping, so speed never ends outside [6..7] for x or
        // [8..9] for y. This needs a motion state.
        velocity[2] += velocity[0];
        velocity[2] = GameCanvas.clampValue(velocity[2], velocity[6], velocity[7]);
        velocity[3] += velocity[1];
        velocity[3] = GameCanvas.clampValue(velocity[3], velocity[8], velocity[9]);
    }

    final void clearAnimation() {
        animation = null;
        action = -1;
    }

    final boolean setAnimation(int id) {
        // Only a different id resets playback. Asking for the playing id again leaves frame and
        // timing untouched and returns false.
        if (id != action) {
            followPath = false;
            action = id;
            nextAction = -1;
            frameIndex = 0;
            elapsed = 0;
            frameTick = 0;
            cycleCount = 0;
            // Clearing 0x40 lets advanceFrame run again. The same bit marks a pool slot as free.
            flags &= ~0x40;
            animFlags &= ~0x20;
            if ((flags & 0x20000000) != 0 && animation != null) {
                updateBoundsFromFrame();
            }
            return true;
        }
        return false;
    }

    private void deactivate() {
        action = -1;
        nextAction = -1;
        frameIndex = 0;
        elapsed = 0;
        frameTick = 0;
        cycleCount = 0;
        flags &= ~0x40;
        animFlags &= ~0x20;
    }

    final void setPositionDirect(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    private static void setBobOffset(short[] offsets) {
        bobOffset = offsets;
    }

    final boolean queueAnimation(int id, int next, boolean walk) {
        // next starts when the current animation reaches its end, and walk turns on the bobOffset
        // path. If id is already playing, only next changes and followPath keeps its value.
        if (id != action) {
            setAnimation(id);
            nextAction = next;
            this.followPath = walk;
            return true;
        }
        nextAction = next;
        return false;
    }

    final boolean hasCycled() {
        // True only after at least one full loop, and only while back on the first tick of frame
        // 0. Chaining to nextAction restarts cycleCount at 0 instead of counting.
        if (cycleCount >= 1 && frameIndex == 0 && frameTick == 0) {
            return true;
        }
        return false;
    }

    final boolean isOnLastFrame() {
        if (animation != null && frameIndex >= animation.frameCount(action) - 1) {
            return true;
        }
        return false;
    }

    final void drawFrame(int xPos, int yPos, int drawFlags) {
        if (animation == null) {
            return;
        }
        int index = frameIndex;
        if (action == 30 && typeId == 33) {
            animation.paintFrame(graphics, action, index, xPos, 6, drawFlags, 0, 0);
            return;
        }
        animation.paintFrame(graphics, action, index, xPos, yPos, drawFlags, 0, 0);
    }

    final void draw(boolean toScreen) {
        if (animation == null) {
            return;
        }
        int xC = posX;
        int yC = posY;

        // Converts world to screen coordinates. The view centre of drawLayer minus (64, 54) becomes
        // the origin, and 20 pixels are added downward. Example: corner (200, 100) with posX 210
        // and posY 120 draws at (74, 94).
        if (toScreen) {
            int xor = GameCanvas.layerCenterX(drawLayer);
            int yor = GameCanvas.layerCenterY(drawLayer);
            int x = xor - 64;
            int y = yor - 54;

            xC -= x;
            yC -= y;
            xC += 0;
            yC += 20;
        }
        // animFlags is passed as the paint flags, which is why bit 1 carries facingLeft.
        drawFrame(xC, yC + ((flags & 0x100000) != 0 ? GameCanvas.shakeOffset : 0), animFlags);
    }

    final void advanceFrame() {
        if ((flags & 0x40) != 0) {
            return;
        }
        if (animation == null) {
            return;
        }
        int indexTemp;
        int duration = animation.frameDuration(action, frameIndex);
        // A duration of 0 holds the current frame indefinitely.
        if (duration == 0) {
            return;
        }
        frameTick++;
        elapsed++;
        if (frameTick < duration) {
            return;
        }
        frameTick = 0;

        frameIndex++;
        // After the last frame, either the queued action starts or the loop restarts at frame 0
        // and cycleCount grows.
        if (frameIndex >= animation.frameCount(action)) {
            if (nextAction >= 0) {
                setAnimation(nextAction);
            } else {
                frameIndex = 0;
                elapsed = 0;
                cycleCount++;
            }
        }

        // optional per-frame movement path, mirrored by facing
        if (followPath && bobOffset != null && (indexTemp = elapsed << 1) + 1 < bobOffset.length) {
            // bobOffset holds (dx, dy) pairs in pixels, one pair per tick, indexed by elapsed. The
            // path stops once a queued action starts, because setAnimation clears followPath.
            int moveX = bobOffset[indexTemp] << 8;
            int moveY = bobOffset[indexTemp + 1] << 8;
            // Mirroring follows the hero's facing, not this sprite's. The path is flipped when the
            // hero faces right for melee types, or faces left for the others.
            if (!GameCanvas.hero.facingLeft && isMeleeType() || GameCanvas.hero.facingLeft && !isMeleeType()) {
                moveX = -moveX;
            }

            moveBy(moveX, moveY);
        }
    }

    static final Sprite create(Sprite2 ref, int actionId, int posX, int posY, int drawLayer) {
        return create(ref, actionId, posX, posY, drawLayer, 0, 0);
    }

    static final Sprite createWithFlags(Sprite2 ref, int actionId, int posX, int posY, int drawLayer, int animFlags) {
        return create(ref, actionId, posX, posY, drawLayer, animFlags, 0);
    }

    private static Sprite create(Sprite2 ref, int actionId, int posX, int posY, int drawLayer, int animFlags, int pendingFlags) {
        Sprite sprite;
        sprite = allocate();
        // 0x800 would make the sprite scroll with GameCanvas.deltaX in drawPooled.
        sprite.flags &= ~0x800;
        sprite.animation = ref;
        // After recycle the action is -1, so this always resets playback unless actionId is -1.
        sprite.setAnimation(actionId);
        sprite.posX = posX;
        sprite.posY = posY;
        sprite.drawLayer = drawLayer;
        sprite.animFlags = animFlags;
        sprite.pendingFlags = pendingFlags;
        sprite.cooldown2 = -1;
        sprite.animIndex = 0;
        return sprite;
    }

    final void recycle() {
        // A nonzero pendingFlags is handed to setPersistentFlag once and then zeroed, so a repeated
        // recycle does not pass it again.
        if (pendingFlags != 0) {
            setPersistentFlag(pendingFlags);
            pendingFlags = 0;
        }
        flags = 0;
        animFlags = 0;
        deactivate();
        removeChild();
        facingLeft = false;
        // markFree must come after flags = 0, or the free bits would be cleared again.
        markFree(this);
    }

    static final void resetPool() {
        for (int i = 0; i < poolCount; i++) {
            actorPool[i].recycle();
            // Clearing 0x1000 makes every slot reusable at once instead of after the next update.
            actorPool[i].flags &= ~0x1000;
        }
    }

    private static Sprite allocate() {
        int i;

        for (i = 0; i < actorPool.length; i++) {
            if (actorPool[i] == null) {
                actorPool[i] = new Sprite();
                // Ids are drawn only when a slot is first created; a reused slot keeps its id.
                actorPool[i].attackFlags = nextId();
                // This count never decreases, so the update and draw loops also visit freed slots.
                poolCount++;
                break;
            }
            // A freed slot is reused only after update has cleared 0x1000, so never within the
            // frame in which it was recycled.
            if ((actorPool[i].flags & 0x40) != 0 && (actorPool[i].flags & 0x1000) == 0) {
                actorPool[i].flags &= ~0x40;
                break;
            }
        }
        // If the loop finds no slot, i equals actorPool.length and this access throws
        // ArrayIndexOutOfBoundsException, so at most 32 sprites can be live.
        return actorPool[i];
    }

    private static void markFree(Sprite sprite) {
        sprite.flags |= 0x40;
        sprite.flags |= 0x1000;
    }

    static final void updateAll() {
        for (int i = 0; i < poolCount; i++) {
            actorPool[i].update();
        }
    }

    private void update() {
        // From here on, allocate may hand this slot out again.
        if ((flags & 0x1000) != 0) {
            flags &= ~0x1000;
        }
        if ((animFlags & 0x80000) == 0 || !isOnLastFrame()) {
            advanceFrame();
        }
        // A value n recycles the sprite after n updates. A value of 0 becomes -1 without
        // recycling, and -1 stays off.
        if (cooldown2 >= 0) {
            cooldown2--;
            if (cooldown2 == 0) {
                recycle();
                cooldown2 = -1;
            }
        }
        // A one-shot sprite is freed after its first full loop.
        if ((animFlags & 0x2000) != 0 && hasCycled()) {
            recycle();
        }
    }

    static final void updateGroup(int layer) {
        Sprite mo;
        for (int i = 0; i < poolCount; i++) {
            mo = actorPool[i];
            if (mo.drawLayer != layer) {
                continue;
            }
            mo.update();
        }
    }

    static final void drawPooled(int layer) {
        Sprite mo;
        for (int i = 0; i < poolCount; i++) {
            mo = actorPool[i];
            // Free slots are skipped here. The update loops do visit them, but advanceFrame
            // returns early on 0x40.
            if (mo.drawLayer != layer || (mo.flags & 0x40) != 0) {
                continue;
            }
            if (mo.facingLeft) {
                mo.animFlags |= 1;
            } else {
                mo.animFlags &= ~1;
            }

            // Finished one-shot sprites are not drawn while they wait for update to free them.
            if (mo.hasCycled() && (mo.animFlags & 0x2000) != 0) {
                continue;
            }

            if ((mo.animFlags & 0x40000) != 0) {
                // Clips to the current frame's box, centered on posX and reaching up from posY.
                // The clip is reset after drawing.
                GameCanvas.fillBoundsFromSprite(mo.animation, mo.action, actorPool[i].frameIndex);
                GameCanvas.setClipRect(
                        mo.posX - (GameCanvas.anchorRect[2] >> 1),
                        mo.posY - GameCanvas.anchorRect[3],
                        GameCanvas.anchorRect[2] + 1,
                        GameCanvas.anchorRect[3]);
            }

            boolean toScreen = (mo.animFlags & 0x20000) == 0 && (mo.flags & 0x400) == 0;
            if ((mo.flags & 0x800) != 0) {
                // deltaX is in pixels, shifted into the 1/256 units moveBy takes.
                mo.moveBy(GameCanvas.deltaX << 8, 0);
            }

            mo.animation.selectPalette(mo.animIndex);
            mo.draw(toScreen);
            if ((mo.animFlags & 0x40000) != 0) {
                GameCanvas.setClipRegion(GameCanvas.graphics);
            }
        }
    }

    final void refresh(boolean toScreen) {
        if ((flags & 0x40) != 0) {
            return;
        }
        if (facingLeft) {
            animFlags |= 1;
        } else {
            animFlags &= ~1;
        }

        // Requires animation to be non-null; only the 0x40 check comes before this call.
        animation.selectPalette(animIndex);

        if (!hasCycled() || (animFlags & 0x2000) == 0) {
            draw(toScreen);
        }
    }

    private static void enableFlag() {
        frameCounter2 |= 1;
    }

    private static void disableFlag() {
        frameCounter2 &= ~1;
    }

    // maps pressed and held keys to action bits, minus the locked ones
    private static void collectInput() {
        // Rebuilt from nothing on every call, so a bit is set only while its key is down.
        clearInputs();
        if ((frameCounter2 & 2) != 0) {
            addInput(2);
        }
        // A fresh press sets only 1024, and holding also sets 1. Key 8768 works the same way with
        // 2048 and 2.
        if (GameCanvas.isKeyPressed(4240)) {
            addInput(1024);
        } else if (GameCanvas.isKeyHeld(4240)) {
            addInput(1025);
        }
        if (GameCanvas.isKeyPressed(8768)) {
            addInput(2048);
        } else if (GameCanvas.isKeyHeld(8768)) {
            addInput(2050);
        }
        if (GameCanvas.isKeyHeld(GameCanvas.K_UP)) {
            addInput(524288);
        }
        if (GameCanvas.isKeyHeld(4)) {
            addInput(4);
        }
        if (GameCanvas.isKeyHeld(2)) {
            // Bit 0 of frameCounter2, set by enableFlag, makes these keys also raise 1 and 2.
            if ((frameCounter2 & 1) != 0) {
                addInput(1);
            }
            addInput(8);
        }
        if (GameCanvas.isKeyHeld(8)) {
            if ((frameCounter2 & 1) != 0) {
                addInput(2);
            }
            addInput(16);
        }
        if (GameCanvas.isKeyHeld(33024)) {
            addInput(32);
        }
        if (GameCanvas.isKeyHeld(65568)) {
            addInput(128);
        }
        if (GameCanvas.isKeyHeld(13008)) {
            addInput(256);
        }
        // 512 (pound from a crouch) and 64 (air move) take a fresh press, as the roll's stand-up
        // does: held, they would pre-empt the drop/roll of DOWN and the higher jump of UP.
        if (GameCanvas.isKeyPressed(33024)) {
            addInput(512);
        }
        if (GameCanvas.isKeyPressed(16398)) {
            addInput(64);
        }
        if (GameCanvas.isKeyHeld(16398)) {
            addInput(4096);
        }
        if (GameCanvas.isKeyHeld(33664)) {
            addInput(8192);
        }
        if (GameCanvas.isKeyHeld(4242)) {
            addInput(16384);
        }
        if (GameCanvas.isKeyHeld(8776)) {
            addInput(32768);
        }
        if (GameCanvas.isKeyHeld(33664)) {
            addInput(65536);
        }
        if (GameCanvas.isKeyHeld(128)) {
            addInput(131072);
        }
        if (GameCanvas.isKeyHeld(512)) {
            addInput(262144);
        }
        // Locked bits from addLock are removed last, so no key can set them.
        inputBits &= ~lockedInputs;
        if ((GameCanvas.flagsBits & 1) != 0 || GameCanvas.isTransitioning()) {
            inputBits = 0;
        }
    }

    static final boolean isLocked() {
        if ((GameCanvas.flagsBits & 1) != 0) {
            return true;
        }
        // Counts as locked only when lockedInputs is exactly Integer.MAX_VALUE, meaning bits 0..30 are
        // all locked. A partial lock returns false.
        if (lockedInputs == Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    static final void addLock(int b) {
        lockedInputs |= b;
    }

    static final void removeLock(int b) {
        lockedInputs &= ~b;
    }

    static final void clearLocks() {
        lockedInputs = 0;
    }

    private static void addInput(int b) {
        inputBits |= b;
    }

    private static boolean hasInput(int b) {
        if ((inputBits & b) != 0) {
            return true;
        }
        return false;
    }

    private static void clearInputs() {
        inputBits = 0;
    }

    final int getBottomY() {
        // Average of bounds[1] and bounds[3] less 18. Example: 40 and 80 give 42.
        return ((bounds[1] + bounds[3]) >> 1) - 18;
    }

    final boolean isPathClear(int y) {
        // Probes only when currentMode is 2 and modeTicks is at least 2, otherwise returns false.
        // Ground is checked at posX and 8 pixels further in the facing direction, and the result
        // is false if newY - y is under 104 at either point.
        if (currentMode == 2 && modeTicks >= 2) {
            int offsetX = 0;
            for (int i = 0; i < 2; i++) {
                int newY = findGround(posX + offsetX, posY, 8388616);
                if (newY - y < 104) {
                    return false;
                }

                offsetX += facingLeft ? -8 : +8;
            }
            return true;
        }
        return false;
    }

    public Sprite() {
    }

    private void resetToHome() {
        GameCanvas.fillBoundsFromSprite(animation, action, 0);
        resizeBounds(GameCanvas.anchorRect[2], GameCanvas.anchorRect[3]);
    }

    public Sprite(short[] data, int len, int start) {
        load(data, len, start);
    }

    /**
     * Record layout: [0] typeId, [1] id, [2]/[3] position in pixels, [5] animation, [6] flags,
     * [7..len-1] extra values. [4] is not read here.
     */
    final void load(short[] data, int len, int start) {
        typeId = data[start + 0];
        attackFlags = data[start + 1];
        flags = 0;
        // & 0xffff keeps a negative short from setting the upper 16 bits, which come only from the
        // template.
        flags |= data[start + 6] & 0xffff;
        flags |= getTemplateValue(8);
        facingLeft = (flags & 1) != 0;
        behavior = getTemplateValue(5);
        if ((flags & 0x400000) != 0) {
            // The motion state must exist before setPosition, so the position is stored in 1/256
            // pixel units.
            ensureMotionState();
        }
        resizeBounds(getTemplateValue(6), getTemplateValue(7));
        // setPosition shifts the existing bounds by the position change, which is why they are
        // sized first.
        setPosition(data[start + 2] << 8, data[start + 3] << 8);
        setAnimation(data[start + 5]);
        drawLayer = getTemplateValue(9);
        // Records of 7 or fewer values leave extraData as it was.
        int extraCount = len - 7;
        if (extraCount > 0) {
            extraData = new short[extraCount];
            for (int i = 0; i < extraCount; i++) {
                extraData[i] = data[start + 7 + i];
            }
        }
        if (isMeleeType() && typeId != 11) {
            setHitBox(getParam(3), getParam(4), getParam(1), getParam(2));
        } else if (behavior == 14) {
            short heading;
            heading = (short) (moveDir = getParam(1)); // -1 means moving left
            startX = posX;
            // Example: slot 0 = 5 with moveDir -1 gives targetX = posX - 40.
            targetX = posX + 8 * ((moveDir == -1) ? -getParam(0) : getParam(0));
            restoreDirection();
            // If restoreKeyState leaves moveDir different from the loaded heading, the sprite
            // turns around.
            if (heading != moveDir) {
                reverseLift();
            }
        } else if (behavior == 28) {
            startX = posX;
            animFrame2 = posY;
        }
        if ((flags & 0x1000000) != 0) {
            behaviorFlags |= 4;
        }
        if ((flags & 0x800000) != 0) {
            saveState(posX, posY, data[start + 5]);
        }
        if (behavior == 10) {
            initArea();
        }
        phase = 0;
        // Types not listed here leave stats and children untouched.
        switch (typeId) {
            case 0:
                stats = new int[9];
                resizeBounds(12, 28);
                setMode(0);
                return;
            case 12:
            case 41:
            case 55:
            case 64:
                stats = new int[9];
                stats[2] = 3;
                return;
            case 20:
                stats = new int[9];
                stats[2] = getStartHealth();
                break;
            case 27:
            case 30:
            case 68:
                stats = new int[9];
                children = new Sprite[1];
                return;
            case 29:
            case 44:
            case 50:
                stats = new int[9];
                children = new Sprite[3];
                return;
            case 43:
                stats = new int[10];
                stats[2] = getStartHealth();
                children = new Sprite[7];
                return;
            case 57:
                stats = new int[9];
                stats[2] = 3;
                return;
            case 66:
                stats = new int[31];
                stats[2] = getStartHealth();
                children = new Sprite[2];
                return;
            case 67:
                stats = new int[9];
                return;
            case 69:
                children = new Sprite[1];
                return;
            default:
                break;
        }
    }

    final void release() {
        removeChild();
        animation = null;
        if (behavior == 4) {
            saveMarks();
        }
    }

    final void reset() {
        // facingLeft, hitPoints, typeId, behavior, drawLayer and attackFlags are not cleared here.
        removeChild();
        layer = 3;
        animFrames = null;
        targetIndex = 0;
        behaviorFlags = 0;
        posX = 0;
        posY = 0;
        bounds[3] = 0;
        bounds[2] = 0;
        bounds[1] = 0;
        bounds[0] = 0;
        altBounds = null;
        velocity = null;
        flags = 0;
        extraData = null;
        stats = null;
        children = null;
        cooldown2 = 0;
        counter = 0;
        owner = null;
        // A zero pendingFlags keeps a later recycle from calling setPersistentFlag.
        pendingFlags = 0;
        moveDir = 0;
        phase = 0;
        cooldown = 0;
        speed = 0;
        animIndex = -1;
        action = -1;
        frameIndex = 0;
        frameTick = 0;
        elapsed = 0;
        animFlags = 0;
        nextAction = 0;
        cycleCount = 0;
        collisionGroup = -1;
        linkedSprite = null;
        viewOffsetX = 0;
        viewOffsetY = 0;
        delay = 0;
        delayTimer = 0;
        delayLimit = 0;
        sideIndex = 0;
        baseY = 0;
        arcAngle = 0;
        animation = null;
    }

    private static short nextId() {
        // Pre-increment, so the first id is 10000. Past 32767 the short wraps to -32768.
        return ++idCounter;
    }

    // builds a template record for a spawned object and hands it to the game
    private static Sprite createObject(int type, int x, int y) {
        short[] ss;
        switch (type) {
            case 2:
                ss = new short[10];
                ss[0] = 2;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 0;
                ss[6] = 160;
                ss[7] = 1;
                return GameCanvas.addObject(ss, ss.length);
            case 7:
                ss = new short[10];
                ss[0] = 7;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 0;
                ss[6] = 160;
                ss[7] = 3;
                ss[8] = 1;
                ss[9] = 10;
                return GameCanvas.addObject(ss, ss.length);
            case 8:
                ss = new short[10];
                ss[0] = 8;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 0;
                ss[6] = 160;
                ss[7] = 1;
                return GameCanvas.addObject(ss, ss.length);
            case 11:
                ss = new short[12];
                ss[0] = 11;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 13;
                ss[6] = 160;
                ss[11] = -1;
                return GameCanvas.addObject(ss, ss.length);
            case 13:
                ss = new short[10];
                ss[0] = 13;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 0;
                ss[6] = 160;
                ss[7] = 3;
                ss[8] = 0;
                ss[9] = 0;
                return GameCanvas.addObject(ss, ss.length);
            case 19:
                ss = new short[10];
                ss[0] = 19;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 0;
                ss[6] = 160;
                ss[7] = 1;
                return GameCanvas.addObject(ss, ss.length);
            case 26:
                ss = new short[10];
                ss[0] = 26;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 6;
                ss[6] = 160;
                ss[7] = 3;
                ss[8] = 0;
                ss[9] = -1;
                return GameCanvas.addObject(ss, ss.length);
            case 44:
                ss = new short[11];
                ss[0] = 44;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 4;
                ss[6] = 160;
                ss[7] = 50;
                ss[8] = 30;
                ss[9] = -40;
                ss[10] = -30;
                return GameCanvas.addObject(ss, ss.length);
            case 46:
                ss = new short[12];
                ss[0] = 46;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 10;
                ss[6] = 160;
                ss[7] = 10;
                ss[8] = 10;
                ss[9] = -5;
                ss[10] = -10;
                return GameCanvas.addObject(ss, ss.length);
            case 50:
                ss = new short[11];
                ss[0] = 50;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 0;
                ss[6] = 160;
                ss[7] = 100;
                ss[8] = 20;
                ss[9] = -50;
                ss[10] = -20;
                return GameCanvas.addObject(ss, ss.length);
            case 65:
                ss = new short[12];
                ss[0] = 65;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 8;
                ss[6] = 160;
                ss[7] = 10;
                ss[8] = 10;
                ss[9] = -5;
                ss[10] = -10;
                return GameCanvas.addObject(ss, ss.length);
            case 67:
                ss = new short[12];
                ss[0] = 67;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 12;
                ss[6] = 160;
                ss[7] = 10;
                ss[8] = 10;
                ss[9] = -5;
                ss[10] = -10;
                return GameCanvas.addObject(ss, ss.length);
            case 69:
                ss = new short[11];
                ss[0] = 69;
                ss[1] = nextId();
                ss[2] = (short) x;
                ss[3] = (short) y;
                ss[5] = 10;
                ss[6] = 160;
                ss[7] = 10;
                ss[8] = 10;
                ss[9] = -5;
                ss[10] = -10;
                return GameCanvas.addObject(ss, ss.length);
            default:
                return null;
        }
    }

    final int getTemplateValue(int offset) {
        // Each typeId owns a row of definitions starting at definitionOffsets[typeId]; offset picks the
        // field within that row.
        return definitions[definitionOffsets[typeId] + offset];
    }

    // Saved state: [0]=marker, [1..3]=position and layer, [4]=mode, [5]=facing,

    /**
     * Writes this type's row of the flat definitions; getTemplateValueOf reads any row.
     */
    private void setTemplateValue(int slot, int value) {
        definitions[definitionOffsets[typeId] + slot] = value;
    }

    static final int getTemplateValueOf(int type, int slot) {
        return definitions[definitionOffsets[type] + slot];
    }

    /**
     * The array is sized only on first use: 10 slots when behavior is 16, otherwise 6. Slot 0 is
     * written last.
     */
    private void saveState(int x, int y, int actionId) {
        int slotCount = 6;
        int special = behavior == 16 ? 1 : 0;
        if (animFrames == null) {
            if (special != 0) {
                slotCount = 10;
            }
            animFrames = new int[slotCount];
        }
        animFrames[1] = x;
        animFrames[2] = y;
        animFrames[3] = actionId;
        animFrames[5] = facingLeft ? 1 : 0;
        animFrames[4] = behavior;
        animFrames[0] = -1;
        if (special != 0) {
            animFrames[6] = baseY;
            animFrames[7] = targetIndex;
            animFrames[8] = pathSpeed;
            animFrames[9] = pathMode;
        }
    }

    /**
     * Follows a chain of records from key getParam(5), linked through recordNextKey. Each record index
     * at or above bufferPos is skipped.
     */
    private void fillTileMap() {
        int recordIndex = findRecordByKey(getParam(5));
        int tileW = getTemplateValue(6);
        int tileH = getTemplateValue(7);
        if (recordIndex > -1) {
            do {
                if (recordIndex < bufferPos) {
                    // Record coordinates relative to the bounds corner become cells. For example,
                    // x 70 with bounds[0] 30 and tileW 20 gives column 2. Cells beyond frameData's
                    // size are ignored.
                    int col = (recordX(recordIndex) - bounds[0]) / tileW;
                    int row = (recordY(recordIndex) - bounds[1]) / tileH;
                    if (col < frameData.length && row < frameData[col].length) {
                        frameData[col][row] = (byte) recordIndex;
                    }
                }
            } while ((recordIndex = findRecordByKey(recordNextKey(recordIndex))) > -1);
        }
    }

    final void prepare() {
        int animId;
        if ((animId = getTemplateValue(2)) >= 0) {
            animation = GameCanvas.getSheet(animId, getTemplateValue(3));
        }
        if (getWidth() < 0 || getHeight() < 0) {
            resetToHome();
        }
        updateRangeState();
        if ((flags & 0x20000000) != 0 && animation != null) {
            updateBoundsFromFrame();
        }
        if (behavior == 4) {
            layoutGrid(true);
            fillTileMap();
            registerId(attackFlags);
            restoreMarks();
            return;
        } else if (typeId == 6) {
            checkWeapon();
        }
    }

    /**
     * Kinds other than 0, 1 and 5 are ignored.
     */
    private static void tallyEvent(int kind) {
        switch (kind) {
            case 0:
                GameCanvas.tallies[7]++;
                return;
            case 1:
                GameCanvas.tallies[9]++;
                break;
            case 5:
                GameCanvas.tallies[8]++;
                return;
            default:
                break;
        }
    }

    private void alignToFloor() {
        int height = getHeight();
        int midY = posY - (height >> 1);
        int delta;
        // Starts from the sprite's vertical middle and snaps only when the ground is 1 to 3 pixels
        // away. moveBy takes 8.8 fixed point, so 3 becomes 768.
        if ((delta = findGround(posX, midY, 8388616) - posY) != 0 && Math.abs(delta) < 4) {
            moveBy(0, delta << 8);
        }
    }

    /**
     * candidateKind holds the lowest kind seen so far, so callers must seed it before a search.
     */
    private static void considerCandidate(Sprite found, int kind) {
        if (kind < candidateKind) {
            candidateKind = kind;
            candidate = found;
        }
    }

    static final boolean isTargetKindTwo() {
        if (targetKind == 2) {
            return true;
        }
        return false;
    }

    private static boolean hasTarget() {
        if (target != null) {
            return true;
        }
        return false;
    }

    static final void clearTarget() {
        targetKind = 6;
        target = null;
    }

    private static void adoptCandidate() {
        targetKind = candidateKind;
        target = candidate;
    }

    static final void clearTargetOfKindTwo() {
        switch (targetKind) {
            case 2:
                clearTarget();
                break;
            default:
                break;
        }
    }

    final void draw() {
        // action is shifted by 20 for facing-left type 66 and restored before draw returns.
        int savedAction = action;
        if (typeId == 66 && facingLeft) {
            action += 20;
        }
        if (behavior == 0xF) {
            // A zero template size is measured from the current frame once and cached through
            // setTemplateValue.
            if (getTemplateValue(6) == 0 && getTemplateValue(7) == 0) {
                GameCanvas.fillBoundsFromSprite(animation, action, frameIndex);
                setTemplateValue(6, GameCanvas.anchorRect[2]);
                setTemplateValue(7, GameCanvas.anchorRect[3]);
            }
            // Parallax: the view left is scaled by getParam(1)/getParam(2). For example, viewX 164
            // with ratio 1/2 gives shift 50.
            int shift = (GameCanvas.viewX - 64) * getParam(1) / getParam(2);
            int x0 = posX - shift;
            int y0 = posY - (GameCanvas.viewY - 54);
            short step = getParam(0);
            int halfW = getTemplateValue(6) >> 1;
            // Java % keeps the sign of x0, so start can be negative. Copies lying wholly left of 0
            // are skipped.
            int start = x0 % step;
            int end = 128 + halfW;
            // Repeat the frame across the view width
            for (; start < end; start += step) {
                if (start + halfW >= 0) {
                    drawFrame(start, y0, animFlags);
                }
            }
        } else if (layer <= 0 && (flags & 0x80) != 0) {
            if (animation == null) {
                action = savedAction;
                return;
            }
            int drawX;
            int drawY;
            // Scrolls with the world's per-frame deltaX, converted to 8.8.
            if ((flags & 0x800) != 0) {
                moveBy(GameCanvas.deltaX << 8, 0);
            }
            if ((flags & 0x40000) != 0) {
                this.posY = GameCanvas.layerCenterY(drawLayer);
                GameCanvas.fillBoundsFromSprite(animation, action, frameIndex);
                this.posY += GameCanvas.anchorRect[3] >> 1;
            }
            drawX = posX;
            drawY = posY;
            if ((flags & 0x400) == 0) {
                int layerIdx;
                // Type 51 always uses layer 2's corner.
                int cornerX = GameCanvas.layerCenterX(layerIdx = typeId == 51 ? 2 : drawLayer);
                int cornerY = GameCanvas.layerCenterY(layerIdx);
                drawX = drawX - (cornerX - 64) + 0;
                drawY = drawY - (cornerY - 54) + 20;
            }
            int paintY = drawY + ((flags & 0x100000) != 0 ? GameCanvas.shakeOffset : 0);
            int frame;
            if ((frame = animIndex) < 0) {
                frame = getTemplateValue(4);
            }
            if (frame != -1) {
                animation.selectPalette(frame);
            }
            if ((flags & 0x200000) != 0) {
                int clipTop = GameCanvas.climbY - (GameCanvas.viewY - 54);
                int clipHeight;
                if (GameCanvas.climbSide == 0) {
                    clipHeight = clipTop;
                    clipTop = 20;
                    if (GameCanvas.isPopupOpen()) {
                        clipTop = 44;
                        clipHeight -= 24;
                    }
                } else {
                    clipHeight = 108 - clipTop;
                    clipTop += 20;
                }
                GameCanvas.setClipRect(0, clipTop, 128, clipHeight);
            }
            if (behavior == 0x4) {
                drawGrid();
            } else {
                drawFrame(drawX, paintY, animFlags);
            }
            if ((flags & 0x2000) != 0) {
                // "- -60" adds 60.
                GameCanvas.drawBar(drawX - 25, paintY - getTemplateValue(7) - -60,
                        50, 10,
                        10,
                        stats[2], 16711680, 0);
                GameCanvas.setClipRegion(GameCanvas.graphics);
            }
            if (stats != null && stats[3] > 0) {
                int barValue;
                // Values from 128 draw green (0x00FF00), lower ones red.
                int barColor = (barValue = stats[3]) >= 128 ? 65280 : 16711680;
                GameCanvas.drawBar(drawX - 25, paintY - getTemplateValue(7) - -60 - 35,
                        50, 10, 255,
                        barValue, barColor, 0);
                GameCanvas.setClipRegion(GameCanvas.graphics);
            }
        }
        if (GameCanvas.isFlyingStage(GameCanvas.levelNo) && typeId == 35 && action == 9) {
            if (phase == 101 && delay < 80) {
                GameCanvas.activeBoss = this;
            } else {
                GameCanvas.activeBoss = null;
            }
        }
        action = savedAction;
    }

    private boolean tryInteract(int x, int y) {
        if (GameCanvas.findSpriteById(GameCanvas.cellValue(x, y, 0))
                .checkCollision(this, x, y)) {
            return true;
        }
        return false;
    }

    private void applyPowerUp(Sprite source, Sprite target) {
        if (source == GameCanvas.hero) {
            if (currentMode == 5) {
                target.addPendingFlag(1048576);
                return;
            }
            if (currentMode == 15) {
                target.addPendingFlag(4194304);
                return;
            }
            target.markContactSide();
            if (target.takePendingFlag(8)) {
                if (currentMode == 7) {
                    target.addPendingFlag(131072);
                    return;
                }
                target.addPendingFlag(2097152);
            }
        }
    }

    /**
     * Only sprites with flag 0x80 block, and any nonzero result stores the blocker in playerRef
     * for releaseBlocker.
     */
    private int collide(Sprite other, short[] box) {
        int result = 0;
        if ((other.flags & 0x80) != 0) {
            if (other == GameCanvas.hero) {
                switch (behavior) {
                    case 8: {
                        checkBlock(other, this, box);
                        break;
                    }
                    default:
                        break;
                }
            }
            switch (other.behavior) {
                case 6:
                case 37:
                    if (this == GameCanvas.hero) {
                        if (other.isSpecialType()) {
                            applyPowerUp(this, other);
                        } else {
                            other.markContactSide();
                        }
                    }
                    result = defaultFlags();
                    break;
                case 8:
                    result = checkBlock(this, other, box);
                    break;
                case 11:
                    result = defaultFlags();
                    break;
                case 14:
                    result = blockFlags();
                    break;
                case 29:
                    if (this == GameCanvas.hero && other.posY < GameCanvas.hero.posY - (GameCanvas.hero.getHeight() >> 1)) {
                        other.enterRecovery(true);
                    }
                    break;
                case 32:
                    result = passableFlags();
                    break;
                case 33:
                    if (this != GameCanvas.hero) {
                        result = defaultFlags();
                    }
                    break;
                case 35:
                case 38:
                    applyPowerUp(this, other);
                    break;
                default:
                    result = defaultFlags();
                    break;
            }
        }
        if (result != 0) {
            playerRef = other;
        }
        return result;
    }

    /**
     * Landing is refused if the mover rises faster than the platform, sits below the platform's y
     * less its per-frame step, or cannot claim it. A refused landing also releases the occupant.
     */
    private int checkBlock(Sprite mover, Sprite platform, short[] box) {
        if (mover.velocity[3] < 0 && mover.velocity[3] < platform.velocity[3]
                || mover.posY > platform.posY - (platform.velocity[3] >> 8)
                || !platform.tryClaim()) {
            platform.releaseOccupant();
            return 0;
        }
        return 1056;
    }

    private int passableFlags() {
        return 1056;
    }

    /**
     * Passes through while moving up.
     */
    private int blockFlags() {
        if (velocity[3] < 0) {
            return 0;
        }
        return defaultFlags();
    }

    private int defaultFlags() {
        return 1072;
    }

    private void releaseBlocker() {
        switch (playerRef.behavior) {
            case 14:
                if (playerRef.phase == 2
                        && !isFlankingTarget(playerRef)) {
                    playerRef.checkLiftRide(contactFlags);
                    playerRef = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Iterator over sceneSprites through the static scanIndex. It is not reentrant, and reset=true
     * restarts it. Every scanned platform (behavior 8) that is not returned has its occupant
     * released.
     */
    private Sprite findOverlap(boolean reset, short[] box) {
        if (reset) {
            scanIndex = 0;
        }
        if ((behaviorFlags & 0x100) != 0 && GameCanvas.hero.overlapsBox(box)) {
            return GameCanvas.hero;
        }
        if ((behaviorFlags & 0x200) != 0) {
            while (scanIndex < GameCanvas.sceneSpriteCount) {
                Sprite found = GameCanvas.sceneSprites[scanIndex];
                scanIndex++;
                if (found != null && found != this) {
                    if ((found.behaviorFlags & 4) != 0 && found.overlapsBox(box)) {
                        return found;
                    }
                    if (found.behavior == 8) {
                        found.releaseOccupant();
                    }
                }
            }
        }
        return null;
    }

    private void copyBoundsTo(short[] box) {
        box[0] = bounds[0];
        box[1] = bounds[1];
        box[2] = bounds[2];
        box[3] = bounds[3];
    }

    /**
     * Clears the static per-move state before snapshotting bounds, because computeMovement and its
     * helpers share it between sprites.
     */
    private void applyMovement() {
        if ((behaviorFlags & 0x1000000) != 0) {
            playerRef = null;
            cachedActor = null;
            moveFixedX = 0;
            freezeTimer = 0;
            copyBoundsTo(bodyBoxes);
            computeMovement();
        }
    }

    /**
     * Edge indices are 0=left, 1=top, 2=right, 3=bottom. axisA is 2 when moving right and 0 when
     * moving left; axisB is 3 when moving down and 1 when moving up.
     */
    private int resolveAxis(short[] box, short[] target, int axisA, int axisB) {
        int hitFlags = 0;
        if (target[axisA] == box[axisA] && target[axisB] == box[axisB]) {
            return 0;
        } else {
            // Out-of-range targets are pinned to the pathBufferStatic limit on the moving edge and
            // reported as contact (4 horizontal, 8 vertical).
            if (clampEnabled) {
                if (target[axisA] < pathBufferStatic[0]
                        || target[axisA] > pathBufferStatic[2]) {
                    target[axisA] = pathBufferStatic[axisA];
                    hitFlags = 4;
                }
                if (target[axisB] < pathBufferStatic[1]
                        || target[axisB] > pathBufferStatic[3]) {
                    target[axisB] = pathBufferStatic[axisB];
                    hitFlags |= 8;
                }
            }
            // half is 1 for right and down moves, because those edges are exclusive. lo is then
            // the leading pixel row or column and hi the trailing one.
            int halfA = axisA >> 1;
            int halfB = axisB >> 1;
            int loA = box[axisA] - halfA;
            int loB = box[axisB] - halfB;
            int hiA = box[2 - axisA] - 1 + halfA;
            int hiB = box[4 - axisB] - 1 + halfB;
            int newLoA = target[axisA] - halfA;
            int newLoB = target[axisB] - halfB;
            // Cells are 8 pixels. For example, moving the right edge from 40 to 50 gives leading
            // pixel 39 (cell 4) and new pixel 49 (cell 6), so cells 5 and 6 are tested.
            int cellLoA = loA >> 3;
            int cellHiA = hiA >> 3;
            int newCellLoA = newLoA >> 3;
            int cellLoB = loB >> 3;
            int cellHiB = hiB >> 3;
            int newCellLoB = newLoB >> 3;
            // step is +1 for right or down and -1 for left or up, so endA and endB sit one cell
            // past the destination.
            int stepA = axisA - 1;
            int stepB = axisB - 2;
            int lastBlock = -1;
            int edgeFlag;
            // Walk the 8-pixel cells swept by the move until a blocking cell is found
            int cellA = (edgeFlag = cellLoB == newCellLoB ? 1 : 0) != 0 ? cellLoA + stepA : cellHiA;
            int endA = newCellLoA + stepA;
            int endB = newCellLoB + stepB;
            for (; cellA != endA; cellA += stepA) {
                if (edgeFlag == 0) {
                    edgeFlag = cellA == cellLoA + stepA ? 1 : 0;
                }
                int edge2 = edgeFlag == 0 ? 1 : 0;
                int cellB = edgeFlag != 0 ? cellHiB : cellLoB + stepB;
                while (cellB != endB) {
                    if (edge2 == 0) {
                        edge2 = cellB == cellLoB + stepB ? 1 : 0;
                    }
                    int cellBits = cellFlags(cellA, cellB);
                    // While rising, cells with bit 0x40000000 lose their vertical block, so they
                    // can be passed from below.
                    if (velocity[3] < 0) {
                        if ((cellBits & 0x40000000) != 0) {
                            cellBits &= -9;
                        }
                    }
                    int masked = cellBits & -1048577;
                    if (edge2 == 0 || (masked & 8) == 0) {
                        if (edgeFlag != 0 && (masked & 4) != 0) {
                            int outFlags;
                            if ((masked & 0x40000) != 0
                                    && (behaviorFlags & 0x8000) != 0) {
                                if (tryInteract(cellA, cellB)) {
                                    hitFlags |= 0x40000;
                                    cellB += stepB;
                                    continue;
                                } else {
                                    outFlags = hitFlags | 4;
                                }
                            } else {
                                outFlags = hitFlags | 4;
                            }
                            // unitBox snaps to the near face of the blocking cell. Moving right
                            // into cell 6 gives 48; moving left into cell 6 gives 56.
                            target[axisA] = (short) (cellA + unitBox[axisA] << 3);
                            return outFlags;
                        }
                        cellB += stepB;
                        continue;
                    } else if ((masked & 0x80000) != 0
                            && (behaviorFlags & 0x8000) != 0) {
                        if (cellB == cellLoB + stepB) {
                            if (tryInteract(cellA, cellB)) {
                                hitFlags |= 0x80000;
                                if (velocity[3] < 0) {
                                    hitFlags |= 8;
                                } else if (lastBlock != cellB && velocity[3] > 0) {
                                    cellB += stepB;
                                }
                            } else {
                                hitFlags |= 8;
                            }
                        }
                    } else {
                        lastBlock = cellB;
                        hitFlags |= 8;
                    }
                    // After a vertical hit, endB shrinks so later columns stop at the same row.
                    target[axisB] = (short) (cellB + unitBox[axisB] << 3);
                    endB = cellB + stepB;
                    break;
                }
            }
            return hitFlags;
        }
    }

    /**
     * Second pass over sprites. It runs on the target that resolveAxis already clipped, so tile
     * and sprite limits combine.
     */
    private int resolveSweep(short[] box, short[] target, int axisA, int axisB) {
        int hit = 0;
        int dA = target[axisA] - box[axisA];
        int dB = target[axisB] - box[axisB];
        lastPlatformId = -1;
        // A zero move is still checked when behaviorFlags has 0x100000.
        if (dA == 0 && dB == 0 && (behaviorFlags & 0x100000) == 0) {
            return 0;
        } else {
            Sprite blocker = findOverlap(true, target);
            while (blocker != null) {
                int result;
                // collide results: 0x400 blocks, 0x20 allows a vertical clamp, 0x10 allows a
                // horizontal clamp. 1072 (0x430) clamps both axes; 1056 (0x420) clamps only
                // vertically.
                if (((result = collide(blocker, target)) & 0x400) != 0) {
                    int gapB;
                    // Clamp the vertical move to the blocker's edge
                    if ((result & 0x20) != 0 && dB != 0
                            && ((gapB = blocker.bodyBoxes[4 - axisB] - box[axisB]) < dB && gapB >= 0
                            || gapB > dB && gapB <= 0
                            || (result & 0x20000) != 0)) {
                        dB = gapB;
                        target[axisB] = (short) (box[axisB] + dB);
                        hit |= 0x28;
                        // Recording the blocker here stops the horizontal clamp below from also
                        // firing against the same sprite.
                        lastPlatformId = blocker.attackFlags;
                    }
                    int gapA;
                    if (lastPlatformId != blocker.attackFlags && (result & 0x10) != 0 && dA != 0
                            && ((gapA = blocker.bodyBoxes[2 - axisA] - box[axisA]) < dA && gapA >= 0
                            || gapA > dA && gapA <= 0)) {
                        dA = gapA;
                        target[axisA] = (short) (box[axisA] + dA);
                        hit |= 0x14;
                    }
                    if ((result & 0x2000) != 0) {
                        hit |= 0x2000;
                    }
                } else if ((result & 0x200) != 0) {
                    hit |= 0x200;
                }
                // findOverlap tests the hero before resuming its scan, so asking again after the
                // hero would return the hero forever.
                if (blocker != GameCanvas.hero) {
                    blocker = findOverlap(false, target);
                } else {
                    blocker = null;
                }
            }
            return hit;
        }
    }

    /**
     * Velocity is 8.8 fixed point; >>8 gives whole pixels. Boxes with zero width or height are not
     * moved at all.
     */
    private void computeMovement() {
        contactFlags = 0;
        if (bodyBoxes[0] != bodyBoxes[2] && bodyBoxes[1] != bodyBoxes[3]) {
            int dx = velocity[2];
            int dy = velocity[3];
            // With behaviorFlags bit 1 and no upward speed, the move becomes a 6-pixel (1536 >> 8)
            // downward probe for ground.
            if (velocity[3] >= 0 && (behaviorFlags & 1) != 0) {
                contactFlags |= 1;
                dy = 1536;
            }
            int leadEdgeX = dx >= 0 ? 2 : 0;
            int leadEdgeY = dy >= 0 ? 3 : 1;
            int stepX = Math.abs(dx) >> 8;
            int stepY = Math.abs(dy) >> 8;
            if (leadEdgeX == 0) {
                stepX = -stepX;
            }
            if (leadEdgeY == 1) {
                stepY = -stepY;
            }
            System.arraycopy(bodyBoxes,  0, spareShorts,  0, 4);
            spareShorts[leadEdgeX] += stepX;
            spareShorts[leadEdgeY] += stepY;
            int axisHit = resolveAxis(bodyBoxes, spareShorts, leadEdgeX, leadEdgeY);
            contactFlags |= axisHit;
            scratchInts[0] = spareShorts[0];
            scratchInts[1] = spareShorts[1];
            scratchInts[2] = spareShorts[2];
            scratchInts[3] = spareShorts[3];
            if ((behaviorFlags & 0x300) != 0) {
                int sweepHit = resolveSweep(bodyBoxes, spareShorts, leadEdgeX, leadEdgeY);
                contactFlags |= sweepHit;
            }
            if (playerRef != null) {
                releaseBlocker();
            }
            spareInts[0] = bodyBoxes[0];
            spareInts[1] = bodyBoxes[1];
            spareInts[2] = bodyBoxes[2];
            spareInts[3] = bodyBoxes[3];
            scratchInts[0] = spareShorts[0];
            scratchInts[1] = spareShorts[1];
            scratchInts[2] = spareShorts[2];
            scratchInts[3] = spareShorts[3];
            int dA = scratchInts[leadEdgeX] - spareInts[leadEdgeX];
            int dB = scratchInts[leadEdgeY] - spareInts[leadEdgeY];
            // If the probe ran its full length nothing was hit. With flag 8 the move is cancelled
            // and contact bit 1 is swapped for bit 2. If the probe was cut short, bit 1 is
            // cleared.
            int onFloor = (contactFlags & 1) != 0 ? 1 : 0;
            if (onFloor != 0) {
                if (dB == dy >> 8) {
                    if ((behaviorFlags & 0x8) != 0) {
                        dA = 0;
                        dB = 0;
                        contactFlags &= -2;
                        contactFlags |= 2;
                    }
                } else {
                    contactFlags &= -2;
                }
            }
            if (velocity[3] >= 0) {
                // << 8 >> 8 keeps the low 24 bits, sign-extended from bit 23.
                int probeX = (posX << 8 >> 8) + dA;
                int probeY = (posY << 8 >> 8) + dB;
                int floorY;
                // With bit 1 the sprite snaps to the slope floor both up and down. Without it, the
                // sprite is only pulled up onto a floor above the probe point.
                if ((floorY = findFloorY(probeX, probeY)) >= 0
                        && ((behaviorFlags & 1) != 0
                        || (behaviorFlags & 1) == 0 && floorY < probeY)) {
                    dB += floorY - probeY;
                    contactFlags |= 8;
                }
            }
            // Results are stored back in 8.8 fixed point for the caller.
            if (behaviorFlags != 0) {
                moveFixedX = dA << 8;
                freezeTimer = dB << 8;
            }
            if ((contactFlags & 8) != 0 && dy > 0) {
                contactFlags |= 0x100000;
            }
            return;
        }
    }

    /**
     * Scans down one 8-pixel cell at a time until a cell matches mask or mapRows. Only a mask of
     * exactly 8 is refined to a slope surface, so alignToFloor's 0x800008 returns a cell top.
     */
    private int findGround(int x, int y, int mask) {
        int cellX = x >> 3;
        int cellY = y >> 3;
        for (; cellY < GameCanvas.mapRows && (cellFlags(cellX, cellY) & mask) == 0;
                cellY++) { }
        int groundY = cellY << 3;
        int floorY;
        if (mask == 8 && (floorY = findFloorY(cellX << 3, cellY << 3)) != -1) {
            groundY = floorY;
        }
        return groundY;
    }

    /**
     * Refreshes bodyBoxes from bounds as a side effect. Strict comparisons mean boxes that only
     * touch do not overlap.
     */
    private boolean overlapsBox(short[] box) {
        copyBoundsTo(bodyBoxes);
        if (bodyBoxes[0] < box[2] && bodyBoxes[1] < box[3]
                && bodyBoxes[2] > box[0] && bodyBoxes[3] > box[1]) {
            return true;
        }
        return false;
    }

    private int flagsForCell(int x, int y) {
        Sprite blocker;
        cachedActor = blocker = GameCanvas.findSpriteById(GameCanvas.cellValue(x, y, 0));
        switch (blocker.behavior) {
            case 4:
                behaviorFlags |= 0x8000;
                // 2883596 is 0x2C000C: both block bits (12) plus 0x40000, 0x80000 and 0x200000.
                // Setting behaviorFlags 0x8000 lets resolveAxis call tryInteract on these cells.
                return 2883596;
            case 14:
                return 12;
            default:
                return 12;
        }
    }

    private int cellFlags(int x, int y) {
        int probe = 1;
        if (this == GameCanvas.hero && isSwimming()) {
            probe = 3;
        }
        int cellVal = GameCanvas.cellValue(x, y, probe);
        // Java uses only the low 5 bits of an int shift count, so cellVal wraps modulo 32. Only 31
        // yields a non-positive bit.
        int bit = 1 << cellVal;
        int flagsOut = 0;
        // Cells that cellValue reports as enabled take their flags from the sprite occupying them
        // instead of the tile masks.
        if (GameCanvas.isCellHeld(x, y) && bit > 0) {
            return flagsForCell(x, y);
        }
        if ((bit & 0) != 0) {
            flagsOut = 0 | 0x80000 | 0x40000;
        }
        if ((bit & 0x380c0) != 0) {
            flagsOut |= 4;
        }
        // Cell value 15 blocks vertically only for the hero.
        if ((bit & 0x38140) != 0 && (this == GameCanvas.hero || cellVal != 15)) {
            flagsOut |= 8;
        }
        if ((bit & 0x40400000) != 0) {
            flagsOut |= 0x40000008;
        }
        if ((bit & 0x20000000) != 0) {
            flagsOut |= 4194304;
        }
        if ((bit & 0x3e00) != 0) {
            flagsOut |= 8388608;
        }
        return flagsOut;
    }

    // Returns the floor surface y under (x, y), following slopes, or -1 if none.
    private static int findFloorY(int x, int y) {
        int cellX = x >> 3;
        int cellY = y - 1 >> 3;
        int cellVal = GameCanvas.cellValue(cellX, cellY, 1);
        int bit;
        if (((bit = 1 << cellVal) & 0x1e0c01bf) == 0) {
            int subY;
            if ((subY = y & 7) > 1 && subY < 7) {
                return -1;
            }
            cellY = y + 1 >> 3;
            cellVal = GameCanvas.cellValue(cellX, cellY, 1);
            if (((bit = 1 << cellVal) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((bit & 0x100) != 0) {
            cellY--;
            cellVal = GameCanvas.cellValue(cellX, cellY, 1);
            if (((bit = 1 << cellVal) & 0x1e0c01bf) == 0) {
                cellY++;
                cellVal = GameCanvas.cellValue(cellX, cellY, 1);
                bit = 1 << cellVal;
            }
        }
        int resultY;
        if ((bit & 0x1e0c00bf) != 0) {
            int offX = x & 7;
            // Mirror mode reflects the in-cell x to 8 - offX, so offX then runs 1..8.
            if (GameCanvas.mirrorMode) {
                offX = 8 - offX;
                contactFlags |= 0x40;
            } else {
                contactFlags |= 0x80;
            }
            if ((bit & 0x1e00000f) != 0) {
                // Worked example: cellVal 2 at cellY 10 with offX 4 gives 80 + (16 + 4) / 4 = 85.
                resultY = (cellY << 3)
                        + ((cellVal
                        - ((bit & 0xf) != 0 ? 0 : 25) << 3)
                        + offX) / 4;
            } else if ((bit & 0xc0030) != 0) {
                resultY = (cellY << 3)
                        + ((cellVal
                        - ((bit & 0x30) != 0 ? 4 : 18) << 3)
                        + offX) / 2;
                contactFlags |= 0x100;
            } else {
                resultY = (cellY << 3) + 4;
            }
        } else {
            resultY = cellY << 3;
        }
        return resultY;
    }

    /**
     * Returns an 8-pixel cell index from bounds[1] and bounds[3]. With 40 and 72: side 0 gives 4,
     * side 1 gives 7, side 2 gives 9.
     */
    private int getEdgeRow(int side) {
        int edgeY;
        if (side == 0) {
            edgeY = bounds[1] - 4;
        } else if (side == 1) {
            edgeY = bounds[1] + (bounds[3] - bounds[1] >> 1);
        } else {
            edgeY = bounds[3];
        }
        return edgeY >> 3;
    }

    /**
     * Picks the x used for tile lookups. Dir 1 takes the bounds edge on the facing side, dir -1
     * the edge behind, and any other value takes posX. The result is divided by 8 (x >> 3) before
     * it goes to GameCanvas.cellValue, so pixel 100 becomes column 12.
     */
    private int getEdgeColumn(int dir) {
        int x = this.posX;
        if (dir == 1) {
            x = this.facingLeft ? this.bounds[0] : this.bounds[2];
        } else if (dir == -1) {
            x = this.facingLeft ? this.bounds[2] : this.bounds[0];
        }

        return x >> 3;
    }

    private int cellAtEdge(int dir, int side) {
        return GameCanvas.cellValue(getEdgeColumn(dir), getEdgeRow(side), 1);
    }

    private int cellAtFeet(int dir) {
        return cellAtEdge(dir, 2);
    }

    /**
     * Per-frame update for modes 16 to 23. It returns false for any other mode so the caller can
     * handle it. When GameCanvas.usesSprite claims this sprite, its link is dropped and both velocity
     * components are zeroed instead.
     */
    final boolean updateBehavior2() {
        if (!GameCanvas.scriptRunning) {
            this.advanceFrame();
        }

        // Bit 0 of animFlags mirrors facingLeft. It is synced again after the handler because
        // handlers can change facing.
        if (this.facingLeft) {
            this.animFlags |= 1;
        } else {
            this.animFlags &= -2;
        }

        if (GameCanvas.usesSprite(this)) {
            this.linkedSprite = null;
            this.velocity[3] = 0;
            this.velocity[2] = 0;
            return true;
        } else {
            switch(this.behavior) {
                case 16:
                    this.updateFlyingHero();
                    break;
                case 17:
                    this.initBounds();
                    break;
                case 18:
                    this.updateState4();
                    break;
                case 19:
                    this.updateFollower();
                    break;
                case 20:
                    this.updateAi();
                    break;
                case 21:
                    this.updatePickup();
                    break;
                case 22:
                    this.triggerIfClose();
                    break;
                case 23:
                    this.updateMovement2();
                    break;
                default:
                    return false;
            }

            if (this.facingLeft) {
                this.animFlags |= 1;
            } else {
                this.animFlags &= -2;
            }

            // released once it has scrolled far enough off the left edge of the view
            if (this.posX + (this.bounds[2] - this.bounds[0] >> 8) - GameCanvas.viewX < -128) {
                // The sprite is released as the last step, so nothing below touches it; the method
                // still returns true.
                GameCanvas.releaseSprite(this);
            }

            return true;
        }
    }

    /**
     * Timers tick before the facing bit is synced and the chain is updated. The chain gets this
     * sprite's layer as its depth.
     */
    final void settle() {
        this.tickSavedState();
        this.tickWait();
        if (this.facingLeft) {
            this.animFlags |= 1;
        } else {
            this.animFlags &= -2;
        }

        this.updateChain(this.layer);
    }

    final void updateSprite() {
        if (!GameCanvas.scriptRunning) {
            this.advanceFrame();
        }

        if (this.hasMotionState()) {
            boolean useAlt = false;
            // contactFlags is static and is cleared only on this motion path. When there is no
            // motion state, the check at the end of the method sees whatever value it last held.
            contactFlags = 0;
            this.clampVelocity();
            this.applyMovement();
            int vx;
            int vy;
            int prevX;
            int prevY;
            // With behaviorFlags bit 16777216 set and bit 64 clear, the move comes from the static
            // moveFixedX/freezeTimer instead of velocity. Both statics are zeroed right after, so
            // a value set there applies to one move only.
            if ((useAlt = (this.behaviorFlags & 16777216) != 0 && (this.behaviorFlags & 64) == 0)) {
                vx = moveFixedX;
            } else {
                vx = this.velocity[2];
            }

            if (useAlt) {
                vy = freezeTimer;
            } else {
                vy = this.velocity[3];
            }

            freezeTimer = 0;
            moveFixedX = 0;
            prevX = this.posX;
            prevY = this.posY;
            this.moveBy(vx, vy);
            // With flags 16 or 32, the step passed on to the owner is what was actually moved, in
            // 8.8 fixed point. Subtraction binds before <<, so a 3 px move gives 768.
            if (this.hasPendingFlag(16)) {
                vx = this.posX - prevX << 8;
            }

            if (this.hasPendingFlag(32)) {
                vy = this.posY - prevY << 8;
            }

            // Mode 32 tests contact with the hero first with the plain box, then with the adjusted
            // box. The first contact makes the hero the owner and marks the hero's flags.
            if (this.behavior == 32) {
                boolean ovl = false;
                GameCanvas.fillBoundsFromSprite(this.animation, this.action, this.frameIndex);
                if (!(ovl = this.isAbove(this)) && !this.intersects(this.bounds, GameCanvas.hero.bounds) && !this.hasCycled()) {
                    GameCanvas.fillBoundsFromSprite(this.animation, this.action, this.frameIndex);
                    this.resizeBounds(GameCanvas.anchorRect[2], GameCanvas.anchorRect[3]);
                    ovl = this.intersects(this.bounds, GameCanvas.hero.bounds);
                }

                if (ovl) {
                    if (this.owner == null) {
                        this.owner = GameCanvas.hero;
                        GameCanvas.hero.flags |= 268435456;
                    }

                    if (!this.hasCycled()) {
                        GameCanvas.fillBoundsFromSprite(this.animation, this.action, this.frameIndex);
                        this.resizeBounds(GameCanvas.anchorRect[2], GameCanvas.anchorRect[3] - 4);
                    }

                    vx = 0;
                    // Gap that puts the owner on top of this sprite, in 8.8. Example: posY 100,
                    // height 20, owner.posY 78 gives 2 << 8 = 512.
                    vy = this.posY - this.getHeight() - this.owner.posY << 8;
                }

                if (!this.hasCycled()) {
                    GameCanvas.fillBoundsFromSprite(this.animation, this.action, this.frameIndex);
                    this.resizeBounds(GameCanvas.anchorRect[2], GameCanvas.anchorRect[3] - 4);
                }
            }

            if (this.owner != null) {
                if (this.owner == GameCanvas.hero) {
                    // The hero is moved with pushBy, any other owner with moveBy.
                    this.owner.setMotion(vx, vy);
                    // Compares what velocity[4]/[5] hold beyond the pixel position for each
                    // sprite. A nonzero difference is pushed onto the owner so the two stay in
                    // step.
                    int dx = this.velocity[4] - (this.posX << 8) - (this.owner.velocity[4] - (this.owner.posX << 8));
                    int dy;
                    if (this.behavior == 32) {
                        dy = this.velocity[5] - (this.posY << 8) - (this.owner.velocity[5] - (this.owner.posY << 8));
                    } else {
                        // the owner's feet go onto this sprite's top (8.8)
                        int footY = this.velocity[5] - (this.getHeight() << 8);
                        dy = footY - this.owner.velocity[5];
                    }

                    if (dx != 0 || dy != 0) {
                        this.owner.setMotion(dx, dy);
                    }
                } else {
                    this.owner.moveBy(vx, vy);
                    int dx = this.velocity[4] - (this.posX << 8) - (this.owner.velocity[4] - (this.owner.posX << 8));
                    int dy = this.velocity[5] - (this.posY << 8) - (this.owner.velocity[5] - (this.owner.posY << 8));
                    if (dx != 0 || dy != 0) {
                        this.owner.moveBy(dx, dy);
                    }
                }
            }
        }

        switch(this.behavior) {
            case 0:
                this.updateBattle();
                break;
            case 2:
                this.updateMoving();
                break;
            case 3:
                this.releaseWhenCycled();
                break;
            case 4:
                this.propagateFill();
                break;
            case 5:
            case 7:
            case 15:
            default:
                break;
            case 6:
                this.updateState();
                break;
            case 8:
                this.updateMovingPlatform();
                break;
            case 9:
                this.updateBouncer();
                break;
            case 10:
                this.updateTriggerZone();
                break;
            case 11:
                this.checkGrab();
                break;
            case 12:
                this.restoreModeWhenCycled();
                break;
            case 13:
                this.updateIdle();
                break;
            case 14:
                this.updateLift();
                break;
            case 24:
                this.updateStateMachine();
                break;
            case 25:
            case 26:
            case 27:
            case 29:
            case 37:
                this.updateBehavior();
                break;
            case 28:
                this.updateChase();
                break;
            case 30:
                this.updateGrab();
                break;
            case 31:
                this.updateWaiting();
                break;
            case 32:
                this.updateWaveCycle();
                break;
            case 33:
                this.updateSpawn();
                break;
            case 34:
                this.updateCycle();
                break;
            case 35:
                this.updateState3();
                break;
            case 36:
                this.updateState5();
                break;
            case 38:
                this.updateMovement();
                break;
            case 39:
                this.updateCombat();
        }

        if (this.facingLeft) {
            this.animFlags |= 1;
        } else {
            this.animFlags &= -2;
        }

        // The owner copies this sprite's facing unless flags bit 67108864 is set. Outside mode 8
        // it also requires contactFlags bit 1 to be clear.
        if (this.owner != null && (this.behavior == 8 || (contactFlags & 1) == 0) && (this.flags & 67108864) == 0) {
            this.owner.followFacing(this.facingLeft);
        }

    }

    private void followFacing(boolean flip) {
        this.setFacing(flip);
        if (flip) {
            this.animFlags |= 1;
        } else {
            this.animFlags &= -2;
        }

    }

    private int getChildAction() {
        return this.parent != null ? this.parent.action : -1;
    }

    /**
     * Walks the linked sprites held in parent. At depth 1 or less, or with flags 131088: an effect
     * is spawned from template values 10/11 when nothing is linked and flag 128 is set. Otherwise
     * a linked sprite flagged 4096 without animFlags 524288 is removed. Otherwise the linked sprite
     * follows position and facing unless its animFlags has 16384. At greater depth the link is
     * dropped.
     */
    private void updateChain(int depth) {
        int effectId;
        if (depth <= 1 || (this.flags & 131088) != 0) {
            if ((effectId = this.getTemplateValue(10)) != -1 && this.parent == null && (this.flags & 128) != 0) {
                this.spawnEffect(effectId, this.getTemplateValue(11), 0);
            } else if (this.parent != null && (this.parent.flags & 4096) != 0 && (this.parent.animFlags & 524288) == 0) {
                this.removeChild();
            } else if (this.parent != null && (this.parent.animFlags & 16384) == 0) {
                this.parent.posX = this.posX;
                this.parent.posY = this.posY;
                this.parent.setFacing(this.facingLeft);
            }
        } else if (this.parent != null) {
            this.removeChild();
        }

        // Recursion stops at the first link that has no link of its own.
        if (this.parent != null && this.parent.parent != null) {
            this.parent.updateChain(depth);
        }

    }

    final void spawnEffect(int effectId, int drawLayer, int animFlags) {
        this.spawnChild(GameCanvas.getSheet(10, 2), effectId, 0, this.posX, this.posY, drawLayer, animFlags);
    }

    final void spawnEffectAt(int effectId, int x, int y, int drawLayer, int animFlags) {
        this.spawnChild(GameCanvas.getSheet(10, 2), effectId, 0, x, y, drawLayer, animFlags);
    }

    /**
     * Only one linked sprite is kept. The old one is recycled before the new one replaces it, and
     * nothing happens when canSpawnChild refuses.
     */
    final void spawnChild(Sprite2 image, int actionId, int palette, int x, int y, int drawLayer, int animFlags) {
        if (this.canSpawnChild()) {
            this.removeChild();
            this.parent = createWithFlags(image, actionId, x, y, drawLayer, animFlags);
            this.parent.animIndex = palette;
            this.parent.setFacing(this.facingLeft);
        }

    }

    final void removeChild() {
        if (this.parent != null) {
            this.parent.recycle();
            this.parent = null;
        }

    }

    /**
     * Replacing is allowed when nothing is linked, the linked animation has cycled, its animFlags has
     * 2097152, or its animFlags lacks 32768.
     */
    private boolean canSpawnChild() {
        return this.parent == null || (this.parent.hasCycled() || (this.parent.animFlags & 2097152) != 0 || (this.parent.animFlags & 32768) == 0);
    }

    private void updateWaiting() {
        switch(this.phase) {
            case 0:
                this.phase = 2;
                break;
            case 1:
            default:
                break;
            case 2:
                // Runs every frame the boxes overlap, not once.
                if (this.intersects(tmpShorts, this.bounds)) {
                    this.attachGraphic(GameCanvas.getSheet(11, 4), 14);
                }
        }

    }

    /**
     * Frozen while a script runs. Both countdowns drop before the switch, so a cooldown2 of 20 set
     * in phase 0 makes phase 2 wait 20 frames. The normal order is 0, 2, 22, 19, 6, then 1. Phase
     * 10 is entered through beginCharge and also ends in phase 1.
     */
    private void updateStateMachine() {
        if (!GameCanvas.hasActiveScript()) {
            int childX;
            int childY;
            Sprite2 image;
            int halfWidth;
            this.setHitBox(this.getParam(2), this.getParam(3), this.getParam(0), this.getParam(1));
            this.cooldown2--;
            this.counter--;
            switch(this.phase) {
                case 0:
                    this.behaviorFlags = 16777218;
                    this.setAnimation(4);
                    this.cooldown2 = 20;
                    this.phase = 2;
                    break;
                case 1:
                    // Phase 1 reads the meter: 255 or more takes the first branch, anything lower
                    // the second.
                    if (this.stats[3] >= 255) {
                        this.facingLeft = this.posX < GameCanvas.hero.posX;
                        this.enterState(6);
                        GameCanvas.hero.addPendingFlag(4);
                        childX = this.children[0].posX;
                        childY = this.children[0].posY - 35;
                        image = GameCanvas.getSheet(13, 2);
                        GameCanvas.fillBoundsFromSprite(image, 18, 0);
                        // The two new sprites sit symmetrically around childX. A frame width of 30
                        // puts them 15 px to either side.
                        halfWidth = GameCanvas.anchorRect[2] >> 1;
                        this.children[0].children[1] = create(image, 18, childX - halfWidth - 0, childY, 2);
                        this.children[0].children[2] = create(image, 20, childX + halfWidth + 0, childY, 2);
                    } else {
                        this.enterState(16);
                        GameCanvas.hero.addPendingFlag(2);
                        this.children[0].setAnimation(0);
                        this.children[0].cooldown2 = 12;
                        this.children[0].phase = 5;
                    }

                    // The shared prompt made in checkPlayerContact is recycled whenever phase 1
                    // resolves.
                    if (instance != null) {
                        instance.recycle();
                        instance = null;
                    }
                    break;
                case 2:
                    if (this.cooldown2 <= 0) {
                        this.queueAnimation(12, 9, false);
                        this.setParam(0, 100);
                        this.setParam(1, 30);
                        this.setParam(2, -50);
                        this.setParam(3, -30);
                        this.cooldown2 = 8;
                        this.phase = 22;
                    }
                    break;
                case 6:
                    if (this.cooldown2 <= 0) {
                        this.phase = 1;
                    }

                    this.checkPlayerContact();
                    break;
                case 10:
                    // charge meter: each press of the key pumps it up, otherwise it drains
                    this.children[0].cooldown2 = 5;
                    if (GameCanvas.isKeyHeld(65568)) {
                        GameCanvas.clearKeyState();
                        stepIndex = 0;
                        if (this.stats[3] <= 255) {
                            this.stats[4] += 4;
                        } else {
                            this.stats[4] = 6;
                        }
                    } else {
                        // stepLimit idle frames pass before draining starts, then it drains every
                        // frame until the key is pressed again. stepLimit is static and starts at 3.
                        ++stepIndex;
                        if (stepIndex >= stepLimit) {
                            if (this.stats[3] <= 255) {
                                --this.stats[4];
                            } else {
                                this.stats[4] = 0;
                            }
                        }
                    }

                    // The step is clamped to -10..100 before it is added. Pressing from 128 with
                    // step 0 on three frames in a row gives steps 4, 8, 12 and a meter of 152.
                    this.stats[4] = GameCanvas.clampValue(this.stats[4], -10, 100);
                    this.stats[3] += this.stats[4];
                    // Above 192 draining starts after 1 idle frame instead of 2.
                    stepLimit = this.stats[3] > 192 ? 1 : 2;
                    if (this.stats[3] >= 255) {
                        this.phase = 1;
                        this.children[0].addPendingFlag(65536);
                        this.children[0].resizeBounds(48, 7);
                    } else if (this.stats[3] <= 0) {
                        this.phase = 1;
                    }
                    break;
                case 19:
                    if (this.cooldown2 <= 0) {
                        this.queueAnimation(11, 3, false);
                        this.cooldown2 = 36;
                        this.phase = 6;
                        if (this.isAbilityClear(64) && this.children[0].tryConsume(6)) {
                            this.setAbility(64);
                        }
                    } else if (this.intersects(GameCanvas.hero)) {
                        GameCanvas.hero.startTargetedMove(this, 1, false);
                    }

                    this.checkPlayerContact();
                    break;
                case 22:
                    if (this.cooldown2 <= 0) {
                        this.setAnimation(10);
                        this.cooldown2 = 10;
                        this.phase = 19;
                    } else if (this.intersects(GameCanvas.hero)) {
                        GameCanvas.hero.startTargetedMove(this, 1, false);
                    }

                    this.checkPlayerContact();
            }

            this.facingLeft = this.posX < GameCanvas.hero.posX;
            this.updateBounds();
        }
    }

    private void updateBounds() {
        if (this.animation != null) {
            GameCanvas.fillBoundsFromSprite(this.animation, this.action, this.frameIndex);
            int x = GameCanvas.anchorRect[0];
            if (this.facingLeft) {
                // Mirrors the frame box around posX. With offset -10 and width 30, facing right
                // covers posX-10..posX+20 and facing left covers posX-20..posX+10. The values are
                // stored as shorts.
                x = -(GameCanvas.anchorRect[0] + GameCanvas.anchorRect[2]);
            }

            this.bounds[0] = (short)(x + this.posX);
            this.bounds[1] = (short)(GameCanvas.anchorRect[1] + this.posY);
            this.bounds[2] = (short)(this.bounds[0] + GameCanvas.anchorRect[2]);
            this.bounds[3] = (short)(this.bounds[1] + GameCanvas.anchorRect[3]);
        }

    }

    private void checkPlayerContact() {
        // Counts only while the hero faces this sprite. The hero's facingLeft must equal "this
        // sprite is left of the hero".
        if (this.intersects(GameCanvas.hero.bounds, this.altBounds) && GameCanvas.hero.facingLeft == this.posX - GameCanvas.hero.posX < 0) {
            this.considerCandidate(this, 0);
            if (instance == null) {
                // Only one prompt exists at a time, because instance is static.
                instance = create(GameCanvas.getSheet(13, 2), 12, this.posX, this.posY - 35, 2);
            }
        }

    }

    private void beginCharge() {
        this.phase = 10;
        this.setAnimation(5);
        this.stats[3] = 128;
        this.stats[4] = 0;
        this.children[0].setAnimation(14);
    }

    /**
     * Each GameCanvas.recordTable row holds pairs. counter is the pair index and cooldown2 gets the pair's
     * first entry, so sequence 3 reads element 6.
     */
    private void setSequence(int index, int sequence) {
        short[] ss = GameCanvas.recordTable[index];
        this.counter = sequence;
        this.cooldown2 = ss[(this.counter << 1) + 0];
    }

    private static Sprite spawnFlash(int x, int lifetime, boolean screenFixed) {
        Sprite2 image = GameCanvas.getSheet(13, 2);
        // Returns null without spawning when the image is missing.
        if (image == null) {
            return null;
        } else {
            GameCanvas.fillBoundsFromSprite(image, 0, 0);
            int y = GameCanvas.anchorRect[3] + 5;
            int spawnX;
            if (screenFixed) {
                spawnX = x - (GameCanvas.viewX - 64);
                y += 20;
            } else {
                spawnX = x;
                y += GameCanvas.viewY - 54;
            }

            Sprite la = create(image, 0, spawnX, y, 12, 0, 0);
            if (screenFixed) {
                la.flags |= 1024;
            }

            la.cooldown2 = lifetime;
            return la;
        }
    }

    private void waitFrames(int frames) {
        if (frames > 0) {
            this.pauseFor(frames);
        }

    }

    private Sprite spawnAt(int x, int y, int type) {
        // Returns the linked sprite after the call. If spawnChild refused, that is the previous
        // one.
        this.spawnEffectAt(type, x, y, 13, 540672);
        return this.parent;
    }

    private void spawnPattern(int type, Sprite2 image, int anim) {
        int offsetX = this.computeDropX(type);
        int baseY = GameCanvas.viewY - 54;
        int ground = this.findGround(offsetX, baseY, 8);
        Sprite spawned = createObject(46, offsetX, baseY + 20);
        spawned.drawLayer = 10;
        spawned.behavior = 29;
        spawned.flags |= 131072;
        spawnFlash(offsetX, 24, true);
        spawned.waitFrames(6);
        spawned.spawnAt(offsetX, ground, 20);
        spawned.behaviorFlags |= 260;
        spawned.animation = image;
        spawned.setAnimation(anim);
        spawned.beginAttack(offsetX, ground, 256, 1280);
    }

    private void resetAttack() {
        this.counter = 24;
        this.phase = 2;
        this.setAnimation(0);
    }

    private void startSleep() {
        this.behaviorFlags |= 4;
        this.takePendingFlag(65536);
        this.resetVelocity();
        this.cooldown2 = 180;
        selectedX = 0;
        this.resetAttack();
    }

    // wraps back to the start index stored in the first byte
    private int nextPathIndex(byte[] path, int index) {
        int length = path.length;
        byte first = path[0];
        // With length 4 and first byte 1, index 3 wraps to 1. Starting from -1 gives 0.
        ++index;
        if (index >= length) {
            index = first;
        }

        return index;
    }

    private void startNextPath() {
        this.setSequence(GameCanvas.animationFrames[GameCanvas.levelNo - 1][selectedIndex], 0);
        this.resetVelocity();
        this.phase = 24;
    }

    private void endAttack() {
        this.behaviorFlags &= -5;
        this.removeChild();
        int slot = 7;
        // The first call, with selectedIndex still -1, uses slot 9 and sets selectedIndex to 1.
        if (selectedIndex == -1) {
            slot = 9;
            selectedIndex = 1;
        }

        this.tryConsumeNow(slot);
        this.phase = 12;
    }

    private void moveToFarEdge() {
        // Moves 30 px inside the arena edge farther from the hero. setPosition takes 8.8 values.
        if (GameCanvas.hero.posX - GameCanvas.arenaBox[0] > GameCanvas.arenaBox[2] - GameCanvas.hero.posX) {
            this.setPosition(GameCanvas.arenaBox[0] + 30 << 8, this.posY << 8);
        } else {
            this.setPosition(GameCanvas.arenaBox[2] - 30 << 8, this.posY << 8);
        }

        this.faceTowardPlayer();
        this.tryConsumeNow(8);
        this.phase = 9;
    }

    private int getPunchCount() {
        return comboStage == 2 ? 3 : 1;
    }

    private void faceTowardPlayer() {
        this.facingLeft = this.posX < GameCanvas.hero.posX;
    }

    private void startLeap() {
        this.setAnimation(2);
        this.phase = 20;
        this.strikeHero(1);
    }

    /**
     * Points from this sprite toward and past the hero. The direction is reversed when the hero is
     * under 50 px from the arena edge that way.
     */
    private int getChaseDirection() {
        int dir = this.posX < GameCanvas.hero.posX ? 1 : -1;
        int dist = 0;
        if (dir == -1) {
            dist = GameCanvas.hero.posX - GameCanvas.arenaBox[0];
        } else {
            dist = GameCanvas.arenaBox[2] - GameCanvas.hero.posX;
        }

        if (dist < 50) {
            dir = dir == -1 ? 1 : -1;
        }

        return dir;
    }

    /**
     * True when this sprite is within 40 px of the arena edge on the hero's side.
     */
    private boolean isNearArenaEdge() {
        int dir = this.posX < GameCanvas.hero.posX ? 1 : -1;
        int dist = 0;
        if (dir == -1) {
            dist = this.posX - GameCanvas.arenaBox[0];
        } else {
            dist = GameCanvas.arenaBox[2] - this.posX;
        }

        return dist <= 40;
    }

    private void strikeHero(int damage) {
        if (GameCanvas.hero.isStatDepleted()) {
            return;
        }

        if (damage == 0) {
            GameCanvas.hero.launchJump(this.getChaseDirection(), 16, 1024, 1536, 0, 256);
        } else {
            this.applyCost(damage, 30);
            // Mode 0 always launches. Other modes apply a cost first and skip the launch while
            // currentMode is 10.
            if (currentMode != 10) {
                GameCanvas.hero.launchJump(this.getChaseDirection(), 9, 1024, 2048, 64, 256);
            }
        }

    }

    /**
     * True when a new phase or animation was chosen and the caller should stop. The leap at the
     * top does not return, so the checks below still run.
     */
    private boolean updateChase3() {
        this.checkOpponentHit();
        this.faceTowardPlayer();
        if (this.isNearArenaEdge()) {
            if (this.isMoving()) {
                this.endAttack();
                return true;
            }

            this.startLeap();
        }

        --this.cooldown2;
        // The timeout fires only on the frame the count reaches exactly 0.
        if (this.cooldown2 == 0) {
            this.endAttack();
            return true;
        } else if (this.takePendingFlag(65536)) {
            this.tryConsumeNow(6);
            this.phase = 5;
            selectedY |= 4096;
            return true;
        } else if (this.intersects(this.altBounds, GameCanvas.hero.bounds)) {
            this.markContactSide();
            if (this.takePendingFlag(8)) {
                this.strikeHero(0);
                return true;
            } else if (!this.isStrikeMode()) {
                this.startLeap();
                return true;
            } else if (currentMode != 7) {
                this.startLeap();
                return true;
            } else if (GameCanvas.hero.bounds[2] >= this.bounds[0] && GameCanvas.hero.bounds[0] <= this.bounds[2]) {
                this.startLeap();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void clearActions() {
        selectedX = 0;
        this.takePendingFlag(131072);
        this.takePendingFlag(2097152);
        this.takePendingFlag(1048576);
        this.takePendingFlag(2048);
    }

    /**
     * Only the first flag found in the chain counts. Each flag test runs before matches, so it is
     * evaluated even when the action differs. Returns true only after switching to phase 1.
     */
    private boolean tryAction(int activeAction, int defeatAnim, int hurtAnim, int multiHitAnim) {
        boolean matches = this.action == activeAction;
        int hits = 0;
        int pick;
        if (this.takePendingFlag(2048)) {
            hits = this.getPunchCount();
        } else if (this.takePendingFlag(131072) && matches) {
            GameCanvas.hero.startSlide(this.getChaseDirection());
            hits = 1;
        } else if (this.takePendingFlag(2097152) && matches) {
            GameCanvas.hero.startSlide(this.getChaseDirection());
            hits = 1;
        } else if (this.takePendingFlag(1048576) && matches) {
            hits = 1;
            GameCanvas.hero.launchJump(GameCanvas.hero.facingLeft ? 1 : -1, 16, 1024, 1280, 64, 256);
        } else if (this.takePendingFlag(4194304) && matches) {
            hits = 1;
            GameCanvas.hero.launchJump(GameCanvas.hero.facingLeft ? 1 : -1, 16, 1024, 1280, 64, 256);
        }

        if (hits > 0) {
            this.facingLeft = this.posX < GameCanvas.hero.posX;
            selectedX += hits;
            if (this.consumeHealth(hits)) {
                this.removeChild();
                this.setAnimation(defeatAnim);
                this.phase = 1;
                return true;
            }

            pick = hurtAnim;
            // More than one hit picks the i3 animation instead of i2.
            if (hits > 1) {
                pick = multiHitAnim;
            }

            this.queueAnimation(pick, activeAction, false);
        }

        return false;
    }

    private void updateMovement() {
        this.setHitBox(this.getParam(3), this.getParam(4), this.getParam(1), this.getParam(2));
        GameCanvas.activeBoss = this;
        // Phase 30, set by startStrike, ends all further updates here.
        if (this.phase != 30 && !GameCanvas.hasActiveScript()) {
            Sprite2 image;
            byte pattern;
            if (this.phase == 24) {
                if (this.counter < 0) {
                    --this.cooldown2;
                    if (this.cooldown2 == 0) {
                        selectedIndex = this.nextPathIndex(GameCanvas.animationFrames[GameCanvas.levelNo - 1], selectedIndex);
                        this.moveToFarEdge();
                        return;
                    }
                } else {
                    image = GameCanvas.getSheet(23, 4);
                    --this.cooldown2;

                    // a zero delay in the sequence spawns the next pattern in the same frame
                    while(this.cooldown2 == 0) {
                        pattern = GameCanvas.animationFrames[GameCanvas.levelNo - 1][selectedIndex];
                        this.spawnPattern(pattern, image, 1);
                        // setSequence reloads cooldown2 from the next pair, so each zero entry
                        // spawns another pattern. The loop stops at the first nonzero entry.
                        this.setSequence(pattern, this.counter + 1);
                    }

                    // A -1 entry ends the sequence. A 36-frame wait follows, with counter held at
                    // -1.
                    if (this.cooldown2 == -1) {
                        this.counter = -1;
                        this.cooldown2 = 36;
                    }
                }
            } else {
                int scriptIndex;
                switch(this.phase) {
                    case 0:
                        this.flags |= 131072;
                        this.behaviorFlags = 16777222;
                        selectedIndex = -1;

                        // Script ids in slots 5 to 10 are replaced by their indices when found.
                        for(int i = 5; i <= 10; ++i) {
                            if ((scriptIndex = GameCanvas.findScriptIndex(this.getParam(i))) != -1) {
                                this.setParam(i, scriptIndex);
                            }
                        }

                        this.startSleep();
                        // Overrides the 180 set by startSleep, so the next frame acts at once.
                        this.cooldown2 = 1;
                        return;
                    case 1:
                        if (this.hasCycled()) {
                            this.startStrike();
                            return;
                        }

                        return;
                    case 2:
                        if (this.action != 0 && this.hasCycled()) {
                            this.setAnimation(0);
                        }

                        if (!this.updateChase3()) {
                            this.resetVelocity();
                            this.setRangeX(0, 0);
                            --this.counter;
                            if (this.counter == 0) {
                                this.counter = 6;
                                this.phase = 7;
                                return;
                            }
                        }

                        return;
                    case 5:
                        if (!GameCanvas.hasActiveScript()) {
                            this.setAnimation(6);
                            this.clearActions();
                            this.spawnEffect(10, 11, 0);
                            this.cooldown2 = 60;
                            this.phase = 21;
                            return;
                        }

                        return;
                    case 7:
                        this.setAnimation(1);
                        if (!this.updateChase3()) {
                            --this.counter;
                            if (this.counter == 0) {
                                this.resetAttack();
                                this.setAnimation(11);
                                return;
                            }

                            this.setRangeX(-768, 768);
                            boolean away = GameCanvas.hero.posX < this.posX;
                            this.velocity[0] = away ? -256 : 256;
                            // velocity[2] is zeroed only when it points against velocity[0].
                            if ((this.velocity[0] >= 0 || this.velocity[2] <= 0) && (this.velocity[0] <= 0 || this.velocity[2] >= 0)) {
                                return;
                            }

                            this.velocity[2] = 0;
                        }

                        return;
                    case 9:
                        if (!GameCanvas.hasActiveScript()) {
                            this.startSleep();
                            if ((selectedY & 4096) == 0) {
                                this.tryConsume(10);
                            }

                            if (this.intersects(this.altBounds, GameCanvas.hero.bounds)) {
                                this.startLeap();
                            }
                        }

                        return;
                    case 12:
                        if (!GameCanvas.hasActiveScript()) {
                            this.startNextPath();
                            return;
                        }

                        return;
                    case 20:
                        this.resetVelocity();
                        if (this.hasCycled()) {
                            this.resetAttack();
                            return;
                        }

                        return;
                    case 21:
                        // After more than 2 hits no more are taken. If the action is still 6, the
                        // timer is forced to end.
                        if (selectedX > 2) {
                            if (this.action == 6) {
                                this.cooldown2 = 0;
                            }
                        } else if (this.tryAction(6, 10, 8, 9)) {
                            return;
                        }

                        if (this.cooldown2 > 0) {
                            this.checkOpponentHit();
                        }

                        --this.cooldown2;
                        if (this.cooldown2 <= 0 && this.action == 6) {
                            this.endAttack();
                        }

                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void startStrike() {
        this.setGlobalFlag(32);
        this.removeChild();
        GameCanvas.stopSounds();
        this.resetVelocity();
        this.phase = 30;
    }

    
    private void updateCombat() {
        switch (this.phase) {
            case 0:
                // Snaps the box to the tile row under posY. posY 37 gives y 5, so bounds rows 32
                // to 40.
                int y = (posY >> 3) + 1;
                this.bounds[1] = (short)((y + 0 << 3) - 8);
                this.bounds[3] = (short)(y + 0 << 3);
                GameCanvas.markTiles(3, attackFlags | 0x4000, this.bounds);
                this.phase = 2;
                break;
            case 2:
                if ((this.action == 0 || this.action == 4 || this.action == 5) && GameCanvas.activeBoss != null) {
                    // Side checks only count when the active boss is within 2 px of this box's
                    // top, or below it.
                    boolean flag = this.bounds[1] - GameCanvas.activeBoss.posY < 2;
                    if (flag && GameCanvas.activeBoss.bounds[0]>= this.posX && GameCanvas.activeBoss.bounds[0] <= this.bounds[2]) {
                        setAnimation(5);
                    } else if (flag && GameCanvas.activeBoss.bounds[2] <= this.posX && GameCanvas.activeBoss.bounds[2] >= this.bounds[0]) {
                        setAnimation(4);
                    } else {
                        setAnimation(0);
                    }

                    // Phase 30 on the active boss freezes this sprite too. updateState3 skips all
                    // work while in phase 30.
                    if (GameCanvas.activeBoss.phase == 30) {
                        setAnimation(0);
                        this.phase = 30;
                    }
                }

                // takePendingFlag consumes a one-shot signal, so each signal plays its animation
                // only once.
                if (takePendingFlag(65536)) {
                    queueAnimation(3, 0, false);
                }

                if (takePendingFlag(131072)) {
                    if (GameCanvas.hero.bounds[2] <= this.posX && GameCanvas.hero.bounds[2] >= this.bounds[0]) {
                        queueAnimation(1, 0, false);
                        // The signal is forwarded to the active boss only when it stands on the
                        // opposite edge from the hero.
                        if (GameCanvas.activeBoss != null && GameCanvas.activeBoss.bounds[0] >= this.posX && GameCanvas.activeBoss.bounds[0] <= this.bounds[2]) {
                            GameCanvas.activeBoss.addPendingFlag(65536);
                        }
                    } else if (GameCanvas.hero.bounds[0] >= this.posX && GameCanvas.hero.bounds[0] <= this.bounds[2]) {
                        queueAnimation(2, 0, false);
                        if (GameCanvas.activeBoss != null && GameCanvas.activeBoss.bounds[2] <= this.posX && GameCanvas.activeBoss.bounds[2] >= this.bounds[0]) {
                            GameCanvas.activeBoss.addPendingFlag(65536);
                        }
                    }
                }
        }
    }
    
    private void updateGrab() {
        setHitBox(getParam(2), getParam(3), getParam(0), getParam(1));
        // cooldown2 decreases every frame before the switch. The 96 set in case 6 lasts 97 frames
        // before case 4 sees a value below zero.
        --this.cooldown2;
        switch (this.phase) {
            case 0:
                if (this.children == null || this.children[0] == null) {
                    this.flags |= 0;
                } else {
                    this.behaviorFlags = 16777219;
                    // The grabber appears 35 px to one side of children[0] and 150 px above it.
                    // The side is -1 when viewX is left of the child.
                    int side = (GameCanvas.viewX < this.children[0].posX) ? -1 : 1;
                    this.setPosition(this.children[0].posX + side * 35 << 8, this.children[0].posY - 150 << 8);
                    this.facingLeft = (posX > this.children[0].posX);
                    this.resetVelocity();
                    this.queueAnimation(0, 2, false);
                    if (this.isAbilityClear(1)) {
                        this.setAbility(1);
                        this.children[0].tryConsume(8);
                    } else if (this.isAbilityClear(4)) {
                        this.setAbility(4);
                        this.children[0].tryConsume(10);
                    }
                    this.phase = 9;
                }
                break;
            case 9:
                if (!GameCanvas.hasActiveScript() && this.hasLanded()) {
                    this.resetVelocity();
                    this.children[0].facingLeft = (posX > this.children[0].posX);
                    if (this.isAbilityClear(2)) {
                        this.setAbility(2);
                        this.children[0].tryConsume(9);
                    }
                    if (this.intersects(GameCanvas.hero)) {
                        this.strikeHero(0);
                    }
                    this.behaviorFlags = 16777223;
                    this.phase = 6;
                    this.setGlobalFlag(32);
                    this.children[0].addPendingFlag(65536);
                    break;
                }
                break;
            case 6:
                if (!GameCanvas.hasActiveScript() && this.hasCycled()) {
                    this.children[0].clearActions();
                    this.setAnimation(2);
                    this.cooldown2 = 96;
                    this.children[0].executeAction(1, 40, 0);
                    if (this.isAbilityClear(8)) {
                        this.setAbility(8);
                        GameCanvas.playMusic(19, 36, 2);
                    }
                    Sprite2 image = GameCanvas.getSheet(0, 6);
                    GameCanvas.fillBoundsFromSprite(image, 5, 0);
                    // Centres the new sprite on x 64 using half the width filled into anchorRect.
                    // Width 40 gives x 44.
                    this.children[1] = createWithFlags(image, 5, 64 - (GameCanvas.anchorRect[2] >> 1), 21 + GameCanvas.anchorRect[3] - 1, 12, 655360);
                    this.phase = 4;
                    break;
                }
                break;
            case 4:
                if (this.cooldown2 < 0) {
                    this.setAnimation(1);
                    if (this.children[1] != null) {
                        this.children[1].recycle();
                    }
                    this.phase = 12;
                    break;
                }
                break;
            case 12:
                if (this.hasCycled()) {
                    // Clears bits 0x80 and 0x20.
                    this.flags &= ~0xA0;
                    this.phase = 1;
                    break;
                }
                break;
        }
    }

    private void knockBack(Sprite sprite, int amount) {
        this.applyCost(amount, 30);
        // The hero is pushed away from sprite: -1 when the hero is to its left.
        final int direction = (GameCanvas.hero.posX < sprite.posX) ? -1 : 1;
        GameCanvas.hero.launchJump(direction, 9, 1024, 2048, 64, 256);
    }
    
    private void updateBehavior() {
        if (hasGlobalFlag(16)) {
            this.animation = GameCanvas.getSheet(10, 2);
            this.enterState(7);
        } else if (!GameCanvas.hasActiveScript()) {
            this.setHitBox(getParam(2), getParam(3), getParam(0), getParam(1));
            --this.cooldown2;
            switch (this.phase) {
                case 0:
                    this.behaviorFlags |= 0x1000000;
                    this.behaviorFlags |= 0x2;
                    this.setRangeX(-25600, 25600);
                    this.setRangeY(-25600, 25600);
                    if (this.behavior == 25) {
                        // Solves for flight time under launch speed -768 and gravity 128 set
                        // below. When velocity[5] equals the hero's, the root is 768, so
                        // flightTime = (768 + 768 + 128) * 256 / 128 = 3328. The horizontal gap is
                        // divided by it, so a gap clamped to 32768 gives a speed of about 2520.
                        final int flightTime = (768 + GameCanvas.integerSqrt(-768 * -768 - 256 * (this.velocity[5] - GameCanvas.hero.velocity[5])) + 128 << 8) / 128;
                        // The clamp to ±32768 keeps gapX << 8 inside int range before the
                        // division.
                        final int gapX = GameCanvas.clampValue(GameCanvas.hero.velocity[4] - this.velocity[4], -32768, 32768);
                        this.velocity[2] = (gapX << 8) / flightTime;
                        this.velocity[3] = -768;
                        if (this.facingLeft != GameCanvas.hero.posX > this.posX) {
                            this.velocity[2] = -this.velocity[2];
                        }
                        this.velocity[1] = 128;
                        this.setParam(4, 0);
                        this.cooldown2 = 30;
                        this.phase = 6;
                    } else if (this.behavior == 37) {
                        this.behaviorFlags |= 0x4;
                        int stepIndex = this.children[0].stats[5];
                        // The parent's stats[6] counts the live sprites of this chain. Case 1
                        // decrements it and signals the parent when it reaches zero.
                        ++this.children[0].stats[6];
                        final int levelIndex = GameCanvas.levelNo - 1;
                        // Only the first sprite of a chain picks the step row. It stores the row
                        // in the parent's stats[5] so every later sprite in the chain reads the
                        // same row.
                        if (this.counter == 0) {
                            stepIndex = nextPathIndex(GameCanvas.animationFrames[levelIndex], stepIndex);
                            this.children[0].stats[5] = stepIndex;
                        }
                        final short[] steps = GameCanvas.recordTable[GameCanvas.animationFrames[levelIndex][stepIndex]];
                        // A step record is laid out as delay, flags, x speed, and then a y speed
                        // only when flags bit 0 is set. After this read, counter points at the
                        // flags entry, which case 4 reads later.
                        this.cooldown2 = steps[this.counter++];
                        // nextDelayIndex becomes the index of the next record's delay: two entries
                        // past flags, or three when a y speed is present.
                        int nextDelayIndex = this.counter + 2;
                        if ((steps[this.counter] & 0x1) != 0x0) {
                            ++nextDelayIndex;
                        }
                        // A positive delay in the next record chains one more sprite, which starts
                        // reading at that record. A delay of zero or less ends the chain.
                        if (steps[nextDelayIndex] > 0) {
                            final Sprite nextLink = createObject(69, this.posX, this.posY);
                            nextLink.children[0] = this.children[0];
                            nextLink.counter = nextDelayIndex;
                        }
                        this.phase = 4;
                    } else if (this.behavior == 27) {
                        this.velocity[2] = 0;
                        this.velocity[3] = 512;
                        this.velocity[1] = 33;
                        this.setParam(4, 0);
                        final int groundY = findGround(this.posX, this.posY, 8);
                        this.spawnFlash(this.posX, 24, false);
                        this.waitFrames(0);
                        this.spawnAt(this.posX, groundY, 20);
                        this.phase = 6;
                    } else if (this.behavior == 26) {
                        // Same solve with launch speed -1280 and an extra 7680 term. When
                        // velocity[5] is 7680 less than the hero's, the root is 1280 and
                        // flightTime = 2560 * 256 / 128 = 5120.
                        final int flightTime = (1280 + GameCanvas.integerSqrt(-1280 * -1280 - 256 * (this.velocity[5] - GameCanvas.hero.velocity[5] + 7680)) << 8) / 128;
                        final int gapX = GameCanvas.clampValue(GameCanvas.hero.velocity[4] - this.velocity[4], -32768, 32768);
                        this.velocity[2] = (gapX << 8) / flightTime;
                        this.velocity[3] = -1280;
                        if (this.facingLeft != GameCanvas.hero.posX > this.posX) {
                            this.velocity[2] = -this.velocity[2];
                        }
                        this.velocity[0] = 0;
                        this.velocity[1] = 128;
                        this.phase = 6;
                    } else {
                        this.phase = 2;
                    }
                    break;
                case 1:
                    // The last sprite of a chain to finish sets flag 524288 on the parent.
                    if (this.children != null && this.children[0] != null && --this.children[0].stats[6] == 0) {
                        this.children[0].addPendingFlag(524288);
                    }
                    GameCanvas.releaseSprite(this);
                    break;
                case 4:
                    if (this.cooldown2 <= 0) {
                        final int stepIndex = this.children[0].stats[5];
                        final short[] steps = GameCanvas.recordTable[GameCanvas.animationFrames[GameCanvas.levelNo - 1][stepIndex]];
                        if ((steps[this.counter] & 0x1) == 0x0) {
                            this.setPosition(this.children[0].posX << 8, this.children[0].posY << 8);
                            this.velocity[2] = steps[this.counter + 1];
                            this.velocity[3] = 0;
                            this.velocity[1] = 0;
                        } else {
                            this.setPosition(this.children[0].posX << 8, this.children[0].posY - 47 << 8);
                            this.velocity[2] = steps[this.counter + 1];
                            this.velocity[3] = steps[this.counter + 2];
                            this.velocity[1] = 256;
                        }
                        // The table gives only the magnitude. The sign is always forced toward the
                        // hero.
                        this.velocity[2] = Math.abs(this.velocity[2]) * ((posX < GameCanvas.hero.posX) ? 1 : -1);
                        // Bit 0x80 stays set for the flight. Case 11 clears it again when the mode
                        // 37 sprite finishes.
                        this.flags |= 0x80;
                        this.setAnimation(13);
                        this.phase = 6;
                    }
                    break;
                case 5:
                    this.velocity[0] = 512;
                    this.velocity[1] = -1024;
                    this.setRangeX(0, 1536);
                    this.setRangeY(-3072, 0);
                    break;
                case 6:
                    if (this.behavior == 25) {
                        if (this.cooldown2 < 0) {
                            this.phase = 11;
                            this.resetVelocity();
                        } else {
                            // A hit lands only once the sprite has stopped. setParam(4, 1) records
                            // it so case 11 does not hit again.
                            if (!this.isMoving() && intersects(GameCanvas.hero.bounds, this.bounds)) {
                                this.phase = 11;
                                this.knockBack(this, 1);
                                this.setParam(4, 1);
                                this.resetVelocity();
                                return;
                            }
                            if (this.hasLanded()) {
                                // Bounce with damping, or stop once too slow
                                if (Math.abs(this.velocity[2]) >= 384 && Math.abs(this.velocity[3]) >= 384) {
                                    this.velocity[2] *= 102;
                                    this.velocity[2] >>= 8;
                                    this.velocity[3] *= 76;
                                    // The shift comes before the negation, so a negative value
                                    // rounds toward minus infinity first and the result is then
                                    // flipped.
                                    this.velocity[3] = -(this.velocity[3] >> 8);
                                } else {
                                    this.resetVelocity();
                                }
                            }
                        }
                    } else if (this.behavior == 37) {
                        final int offsetX = this.posX - GameCanvas.viewX;
                        boolean outOfRange;
                        if (this.children[0].posX > GameCanvas.hero.posX) {
                            outOfRange = (offsetX < -64);
                        }
                        else {
                            outOfRange = (offsetX > 64);
                        }
                        boolean retreat = false;
                        boolean hitHero = false;
                        if (takePendingFlag(2048)) {
                            retreat = true;
                        }
                        if (outOfRange) {
                            this.phase = 1;
                        }
                        else if (this.intersects(GameCanvas.hero) || (this.pendingFlags & 0x4) != 0x0 || (this.pendingFlags & 0x8) != 0x0) {
                            this.markContactSide();
                            retreat = true;
                            if ((this.pendingFlags & 0x8) != 0x0) {
                                GameCanvas.hero.executeAction(1, 25, 0);
                            }
                            else if (!this.isAttackMode() || GameCanvas.hero.facingLeft != this.posX < GameCanvas.hero.posX) {
                                hitHero = true;
                                this.knockBack(this, 1);
                            }
                        }
                        else if (this.hasLanded()) {
                            // Small vertical speeds are zeroed first, so the scaling below cannot
                            // keep a tiny bounce alive.
                            if (Math.abs(this.velocity[3]) < 384) {
                                this.velocity[3] = 0;
                            }
                            // Softer damping than mode 25: x keeps 230/256 and y keeps 179/256
                            // with y reversed. For example, y -1000 becomes 699.
                            this.velocity[2] *= 230;
                            this.velocity[2] >>= 8;
                            this.velocity[3] *= 179;
                            this.velocity[3] = -(this.velocity[3] >> 8);
                        }
                        if (retreat) {
                            if (this.posX > GameCanvas.hero.posX) {
                                this.setRangeX(0, 0);
                            }
                            this.velocity[3] = 1024;
                            this.setRangeY(0, 1024);
                            this.phase = 11;
                            if (!hitHero) {
                                final int stepIndex = this.children[0].stats[5];
                                // Flags bit 0x2 of the current record spawns a follower, but only
                                // when retreating without having hit the hero.
                                boolean spawnsFollower = (GameCanvas.recordTable[GameCanvas.animationFrames[GameCanvas.levelNo - 1][stepIndex]][this.counter] & 0x2) != 0x0;
                                if (spawnsFollower) {
                                    final Sprite follower = createObject(8, this.posX, this.posY);
                                    follower.ensureMotionState();
                                    follower.behaviorFlags = 16777217;
                                }
                            }
                        }
                        if (this.phase == 6 && Sprite.target != this) {
                            this.checkOpponentHit();
                            break;
                        }
                    } else if (this.behavior == 27) {
                        if (this.intersects(GameCanvas.hero.bounds, this.bounds)) {
                            this.phase = 1;
                            this.knockBack(this, 1);
                            this.clearTarget();
                        }
                        else if (this.hasLanded()) {
                            this.removeChild();
                            this.resetVelocity();
                            this.phase = 11;
                            break;
                        }
                    } else if (this.behavior == 26) {
                        if (this.intersects(GameCanvas.hero.bounds, this.bounds)) {
                            this.phase = 1;
                            GameCanvas.hero.startTargetedMove(this, 1, false);
                        }
                        else if (this.hasLanded()) {
                            this.phase = 1;
                        }
                    }
                    else if (this.hasLanded()) {
                        this.enterRecovery(Sprite.playerRef == GameCanvas.hero);
                    }
                    break;
                case 11:
                    if (this.behavior == 25 || this.behavior == 27) {
                        // Slot 4 limits the hero to one hit per sprite. Action 26 is the exit
                        // animation, which never hits.
                        if (!this.isMoving() && intersects(GameCanvas.hero.bounds, this.altBounds) && this.getParam(4) == 0 && this.action != 26) {
                            this.knockBack(this, 1);
                            this.setParam(4, 1);
                        }
                        if (this.action == 25) {
                            if (this.hasCycled()) {
                                this.setAnimation(26);
                                // Mode 27 spawns at most three extras in total, counted in the
                                // active boss's stats[29].
                                if (this.behavior == 27 && this.stats[6] == 1 && GameCanvas.activeBoss.stats[29] < 3) {
                                    ++GameCanvas.activeBoss.stats[29];
                                    createObject(8, this.posX, this.posY);
                                }
                            }
                        }
                        else if (this.action == 26) {
                            if (this.hasCycled()) {
                                GameCanvas.releaseSprite(this);
                            }
                        }
                        else {
                            this.animation = GameCanvas.getSheet(10, 2);
                            this.setAnimation(25);
                        }
                    }
                    else if (this.behavior == 37) {
                        if (this.hasLanded()) {
                            this.resetVelocity();
                        }
                        if (this.action != 14) {
                            this.setAnimation(14);
                        }
                        else if (this.hasCycled()) {
                            // Clears the 0x80 bit set when the flight began.
                            this.flags &= 0xFFFFFF7F;
                            this.phase = 1;
                        }
                    }
                    else {
                        this.resetVelocity();
                        if (this.action != 2) {
                            copyBounds(this.bounds, Sprite.tmpShorts);
                            if (this.intersects(GameCanvas.hero.bounds, this.bounds)) {
                                GameCanvas.hero.tryStartMove(5120, 0, 1, false);
                            }
                        }
                        if (this.hasCycled()) {
                            this.phase = 1;
                        }
                    }
                    // Clears the 0x4 bit that mode 37 sets in phase 0.
                    this.behaviorFlags &= 0xFFFFFFFB;
                    break;
            }
        }
    }

    private void enterRecovery(boolean playDeath) {
        this.removeChild();
        boolean returnToIdle = this.action == 1;
        this.phase = 11;
        if (returnToIdle) {
            if (playDeath) {
                this.phase = 1;
            }
            else {
                this.setAnimation(2);
            }
            if (Sprite.cachedActor != null) {
                Sprite.cachedActor.addPendingFlag(65536);
            }
        }
        else {
            this.animation = GameCanvas.getSheet(10, 2);
            this.setAnimation(8);
            GameCanvas.playSoundSlot(13);
        }
        if (playDeath) {
            GameCanvas.hero.startTargetedMove(this, 1, true);
        }
        this.flags &= 0xFFFFF7FF;
    }
    
    private void beginAttack(int targetX, int targetY, int accel, int maxSpeed) {
        // A sprite still in phase 0 runs its setup once first, so phase 0 is not skipped when this
        // forces phase 6.
        if (this.phase == 0) {
            this.updateBehavior();
        }
        this.resetVelocity();
        this.phase = 6;
        this.setVelocityTowards(targetX, targetY, accel, maxSpeed);
    }
    
    private void checkOpponentHit() {
        if (GameCanvas.hero.altBounds != null && intersects(this.bounds, GameCanvas.hero.altBounds)) {
            considerCandidate(this, 1);
        }
    }
    
    // Follows the chain of table rows and stores each node as packed (x << 16) + y in stats[12..]
    private void readMoveList() {
        this.setTarget(findTableIndex(this.getParam(0)));
        int count = 0;
        int tableIndex;
        do {
            loadTableRow(this.targetIndex);
            this.stats[12 + count] = (Sprite.resultSlots[0] << 16) + Sprite.resultSlots[1];
            ++count;
            tableIndex = findTableIndex(Sprite.resultSlots[2]);
            if (tableIndex != -1) {
                this.setTarget(tableIndex);
            }
        } while (tableIndex != -1);
        this.stats[9] = count;
    }
    
    /**
     * stats[30] keeps the starting value so that stats[30] - cooldown2 gives the frames elapsed
     * since the last call.
     */
    private void setCountdown(int frames) {
        this.cooldown2 = frames;
        this.stats[30] = frames;
    }
    
    private void startSpecial() {
        this.cooldown2 = 60;
        this.clearActions();
        this.queueAnimation(6, 7, false);
        spawnEffect(12, 11, 57344);
    }

    private void updateState3() {
        if (this.phase != 30 && !GameCanvas.hasActiveScript()) {
            --this.cooldown2;
            // counter ticks down every frame. After counter = -10000 it is already below -10000 on
            // the next frame, so "counter < -10000" and "counter > -10000" distinguish that mode
            // from normal countdowns.
            --this.counter;
            // b is true once posX is 76 or more away from stats[5], which case 0 sets to the spawn
            // x minus 153. b chooses the side: children[1] versus children[0] and the walk
            // direction.
            final boolean farFromLeftLimit = Math.abs(this.posX - this.stats[5]) >= 76;

            this.checkOpponentHit();
            switch (this.phase) {
                case 0:
                    GameCanvas.activeBoss = this;
                    this.behaviorFlags = 16777222;
                    this.resetVelocity();
                    this.stats[28] = 0;
                    this.readMoveList();
                    // This loop body runs only for slot 5.
                    for (int i = 5; i <= 5; ++i) {
                        final int scriptIndex;
                        if ((scriptIndex = GameCanvas.findScriptIndex(this.getParam(i))) != -1) {
                            this.setParam(i, scriptIndex);
                        }
                    }
                    if (this.children[0] == null) {
                        this.stats[5] = this.posX - 153;
                        this.stats[6] = this.posX;
                        this.children[0] = GameCanvas.findSpriteById(this.getParam(6));
                        this.children[1] = GameCanvas.findSpriteById(this.getParam(7));
                        this.children[0].behaviorFlags = 4;
                        this.children[1].behaviorFlags = 4;
                        this.children[0].flags |= 655360;
                        this.children[1].flags |= 655360;
                        // Both children share this unit's walk limits in stats[5] and stats[6],
                        // and point back to it through children[0].
                        this.children[0].stats[5] = this.children[1].stats[5] = this.stats[5];
                        this.children[0].stats[6] = this.children[1].stats[6] = this.stats[6];
                        this.children[0].children[0] = this;
                        this.children[1].children[0] = this;
                        this.children[0].facingLeft = true;
                    }
                    // counter 60 with a countdown of 6 makes the first idle phase short before
                    // case 4 decides.
                    this.flags |= 131072;
                    counter = 60;
                    this.setCountdown(6);
                    this.setAnimation(0);
                    this.phase = 4;
                    break;
                case 1:
                    if (this.hasCycled()) {
                        this.startStrike();
                        // setPosition takes values shifted left by 8, so this puts the sprite at
                        // -1, -1.
                        this.setPosition(-256, -256);
                    }
                    break;
                case 21:
                    if (Sprite.selectedX <= 2) {
                        if (this.tryAction(7, 8, 9, 9)) {
                            this.clearTarget();
                            // Clears bits 0x80 and 0x20 on both children when the unit leaves.
                            this.children[0].flags &= 0xFFFFFF5F;
                            this.children[1].flags &= 0xFFFFFF5F;
                            return;
                        }
                    } else {
                        this.cooldown2 = 0;
                    }
                    if (this.cooldown2 > 0) {
                        this.checkOpponentHit();
                    }
                    if (this.cooldown2 <= 0) {
                        counter = -10000;
                        this.behaviorFlags |= 64;
                        this.facingLeft = !farFromLeftLimit;
                        this.queueAnimation(3, 2, false);
                        this.removeChild();
                        this.stats[11] = (farFromLeftLimit ? -1 : 1);
                        // The approach starts three nodes in from the end on the side it walks
                        // from. With 10 nodes, stats[11] -1 starts at node 6 and stats[11] 1
                        // starts at node 3.
                        this.stats[10] = ((this.stats[11] == -1) ? (this.stats[9] - 4) : 3);
                        final int nodeX = this.stats[12 + this.stats[10]] >> 16;
                        final int nodeY = this.stats[12 + this.stats[10]] & 0xFFFF;
                        // The target is the node shifted 9 in x and 32 down in y: +9 when
                        // stats[11] is -1, -9 otherwise. Node (100, 40) with stats[11] -1 gives
                        // (109, 72).
                        final int destX = nodeX - ((this.stats[11] == -1) ? 1 : -1) * -9;
                        final int destY = nodeY - -32;
                        this.stats[0] = destX << 8;
                        this.stats[1] = destY << 8;
                        // cooldown holds the phase to enter once case 3 arrives. Here it is 29,
                        // the node walk.
                        this.cooldown = 29;
                        this.phase = 3;
                    } else if (this.parent == null) {
                        spawnEffect(10, 11, 0);
                    }
                    break;
                case 4: {
                    if (isAbilityClear(256) && !farFromLeftLimit) {
                        if (counter > 0) {
                            if (this.checkProximityTrigger()) {
                                this.setAnimation(4);
                                this.phase = 23;
                            }
                        } else {
                            this.setAbility(256);
                            this.tryConsume(5);
                            counter = 60;
                            this.setCountdown(36);
                        }
                    } else {
                        if (counter > 0 || Math.abs(this.posX - GameCanvas.hero.posX) >= 76) {
                            if (this.checkProximityTrigger()) {
                                this.setAnimation(4);
                                this.phase = 23;
                                return;
                            }
                            if (this.cooldown2 <= 0) {
                                this.setAnimation(1);
                                this.phase = 24;
                            }
                            break;
                        }
                        // This fires only while counter is in the -10000 mode and at least 18
                        // frames have passed since the last setCountdown.
                        if (counter < -10000 && this.stats[30] - this.cooldown2 >= 18) {
                            this.children[farFromLeftLimit ? 1 : 0].addPendingFlag(8);
                        }
                        this.setAnimation(3);
                        this.phase = 22;
                    }
                    break;
                }
                case 24: {
                    if (this.checkProximityTrigger()) {
                        this.setAnimation(4);
                        this.phase = 23;
                    } else if (this.hasCycled()) {
                        this.setAnimation(0);
                        this.children[farFromLeftLimit ? 1 : 0].addPendingFlag(8);
                        this.setCountdown(36);
                        this.phase = 4;
                    }
                    break;
                }
                case 3: {
                    final boolean reachedX = this.approachX(this.stats[0], false);
                    final boolean approachedY = this.approachY(this.stats[1], false);
                    if (reachedX && approachedY) {
                        this.resetVelocity();
                        // Arriving with cooldown 29 re-enters updateState3 at once, so the walk
                        // never stalls a frame at a node. The re-entry decrements cooldown2 and
                        // counter again and runs checkOpponentHit again in the same frame.
                        if (this.cooldown == 29) {
                            this.phase = this.cooldown;
                            this.updateState3();
                        } else {
                            // Clears the 0x40 bit set while walking the node list.
                            this.behaviorFlags &= 0xFFFFFFBF;
                            this.setAnimation(0);
                            this.facingLeft = !farFromLeftLimit;
                            if (counter > -10000) {
                                // stats[27] counts the returns that keep the -10000 mode. After
                                // that, counter reloads to 60 if no special has happened yet, or
                                // to 36 if one has.
                                if (this.stats[27]-- > 0) {
                                    counter = -10000;
                                } else if (this.stats[28] == 0) {
                                    counter = 60;
                                } else {
                                    counter = 36;
                                }
                            }
                            // stats[30] becomes 1000 while cooldown2 becomes 6. stats[30] -
                            // cooldown2 is therefore already at least 18, so the check in case 4
                            // passes at once.
                            this.setCountdown(1000);
                            this.cooldown2 = 6;
                            this.phase = this.cooldown;
                        }
                        break;
                    }
                    break;
                }
                case 23: {
                    if (this.hasCycled()) {
                        this.velocity[2] = (farFromLeftLimit ? -768 : 768);
                        this.velocity[3] = -1536;
                        this.velocity[0] = 0;
                        this.velocity[1] = 128;
                        this.setRangeX(-10000, 10000);
                        this.setRangeY(-10000, 10000);
                        this.setAnimation(5);
                        this.stats[28]++;
                        // stats[27] grows with each special and caps at 3. The third and later
                        // specials all allow three returns in the -10000 mode.
                        this.stats[27] = ((this.stats[28] < 4) ? this.stats[28] : 3);
                        this.cooldown = 21;
                        this.phase = 9;
                    }
                    break;
                }
                case 22: {
                    if (this.hasCycled()) {
                        this.stats[11] = (farFromLeftLimit ? -1 : 1);
                        // The walk starts at node 0 and moves up when stats[11] is -1. Otherwise
                        // it starts at the last node and moves down. Case 29 steps stats[10] in
                        // that direction.
                        this.stats[10] = ((this.stats[11] == -1) ? 0 : (this.stats[9] - 1));
                        final int nodeX = this.stats[12 + this.stats[10]] >> 16;
                        final int nodeY = this.stats[12 + this.stats[10]] & 0xFFFF;
                        this.setPosition(nodeX - ((this.stats[11] == -1) ? 1 : -1) * -9 << 8, nodeY - -32 << 8);
                        this.resetVelocity();
                        this.setRangeX(-10000, 10000);
                        this.setRangeY(-10000, 10000);
                        this.setAnimation(2);
                        counter = 0;
                        this.phase = 29;
                        this.behaviorFlags |= 64;
                    }
                    break;
                }
                case 29: {
                    this.stats[10] += ((this.stats[11] == -1) ? 1 : -1);
                    int nextPhase = 4;
                    int steps;
                    int destX;
                    int destY;
                    // Leaving the node list at either end sends the unit to 14 px beside the child
                    // on its side instead.
                    if (this.stats[10] != this.stats[9] && this.stats[10] != -1) {
                        final int dir = this.stats[11] == -1 ? 1 : -1;
                        final int nodeX = (this.stats[12 + this.stats[10]] >> 16) - dir * -9;
                        final int nodeY = (this.stats[12 + this.stats[10]] & 0xFFFF) - -32;
                        // steps is the x distance to the next node divided by 6. Nodes 60 px apart
                        // give 10 steps, and the x and y gaps below are each split over them.
                        steps = Math.abs((this.stats[12 + this.stats[10]] >> 16) - this.posX) / 6;
                        nextPhase = 29;
                        destX = nodeX;
                        destY = nodeY;
                    } else {
                        destX = (farFromLeftLimit ? (this.children[1].posX + 14) : (this.children[0].posX - 14));
                        destY = this.children[0].posY;
                        steps = 1;
                    }
                    this.stats[0] = destX << 8;
                    this.stats[1] = destY << 8;
                    // The gap from velocity[4] and velocity[5] to the target is divided by steps.
                    // With steps 1 the whole gap goes into one step.
                    this.velocity[2] = (this.stats[0] - this.velocity[4]) / steps;
                    this.velocity[3] = (this.stats[1] - this.velocity[5]) / steps;
                    this.cooldown = nextPhase;
                    this.phase = 3;
                    break;
                }
                case 9: {
                    if (this.hasLanded()) {
                        this.resetVelocity();
                        if (this.cooldown == 21) {
                            this.startSpecial();
                        } else {
                            this.setAnimation(0);
                            this.facingLeft = !farFromLeftLimit;
                        }
                        // cooldown again holds the next phase. Case 23 set it to 21, so landing
                        // from the jump triggers the special.
                        this.phase = this.cooldown;
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    

    /**
     * Only checked while currentMode is 5. The sprite counts as near its left limit when it is
     * within 76 of stats[5]. It triggers when the player is within 70 horizontally and the
     * player's mirrored flag matches that side.
     */
    private boolean checkProximityTrigger() {
        if (currentMode == 5) {
            int distX = Math.abs(GameCanvas.hero.posX - posX);
            boolean nearLeftLimit = Math.abs(posX - stats[5]) < 76;
            if (distX < 70 && GameCanvas.hero.facingLeft == nearLeftLimit) {
                setAbility(256);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per update. Cooldown and counter count down on every call, whatever the substate,
     * so case 20 first sees 15 after case 4 sets 16.
     */
    public final void updateState5() {
        this.cooldown2--;
        this.counter--;

        switch (this.phase) {
            case 0:
                setAnimation(10);
                this.phase = 4;
                loadSlot(findSlotByKey(getParam(0)));
                // Turns the frame rect from x, y, width, height into two corners. For example
                // {100, 0, 50, 20} becomes {100, 0, 150, 20}.
                sharedBox[2] = (short) (sharedBox[0] + sharedBox[2]);
                sharedBox[3] = (short) (sharedBox[1] + sharedBox[3]);

                // A sprite left of the frame gets its right edge clamped to the frame's left edge.
                // Otherwise its left edge is pushed to the frame's right edge.
                if (this.posX < sharedBox[0])
                    this.bounds[2] = sharedBox[0];
                else
                    this.bounds[0] = sharedBox[2];
                break;

            case 4:
                 if ((this.pendingFlags & 8) != 0) {
                     this.pendingFlags &= ~8;
                     queueAnimation(11, 10, false);
                     this.cooldown2 = 16;
                     this.phase = 20;
                 }
                 break;

            case 20:
                if (this.cooldown2 <= 0) {
                    // The spawn count is the child's stat 28 plus two, capped by the table entry.
                    // The division below needs at least two spawns, or it divides by zero.
                    int numSpawns = children[0].stats[28] + 2 < GameCanvas.rainCounts[GameCanvas.levelNo - 1]
                            ? children[0].stats[28] + 2
                            : GameCanvas.rainCounts[GameCanvas.levelNo - 1];

                    // Stats 5 and 6 hold the x values of two linked nodes (see effect 20). Each
                    // end is pulled in by 42.
                    int spawnStartX = stats[5] + 14 + 28;
                    int spawnEndX = stats[6] - 14 - 28;
                    boolean isSpecial = (GameCanvas.nextRandom(100) < GameCanvas.rainPercents[GameCanvas.levelNo - 1]);
                    int luckyIndex = GameCanvas.nextRandom(numSpawns);

                    // Each gap is at least 17 plus a random share of the segment. For example,
                    // edges 0 and 400 give a range of 42 to 358, and three spawns give segments of
                    // 158.
                    int segmentWidth = (spawnEndX - spawnStartX) / (numSpawns - 1);
                    int[] spawnOffsets = new int[numSpawns];
                    spawnOffsets[0] = 0;
                    for (int i = 1; i < numSpawns; ++i)
                        spawnOffsets[i] = (spawnOffsets[i - 1] + 17) + GameCanvas.nextRandom(segmentWidth - 17);

                    int totalSpan = spawnOffsets[numSpawns - 1];
                    // The group is shifted by a random inset inside the room left over after its
                    // own span.
                    int randInset = spawnStartX + GameCanvas.nextRandom(spawnEndX - spawnStartX - totalSpan);

                    for (int i = 0; i < numSpawns; ++i) {
                        Sprite spawn = createObject(67, randInset + spawnOffsets[i], this.posY - 50 - GameCanvas.nextRandom(50));
                        spawn.flags |= 0x20000;
                        // Only the spawn at luckyIndex is marked, and only when the special roll
                        // succeeded. Every other spawn gets 0.
                        spawn.stats[6] = ((isSpecial && i == luckyIndex) ? 1 : 0);
                    }
                    this.phase = 4;

                } else if (this.cooldown2 == 8) {
                    int slotFlags = 57344;
                    if (facingLeft) slotFlags |= 1;
                    spawnEffectAt(36, this.posX, this.posY, 11, slotFlags);
                }
                break;
            default:
                break;
        }
    }

    private void emitMove() {
        if (behavior == 0) {
            // In mode 0 the saved position is snapped to the ground.
            int targetY = findGround(this.posX, this.posY, 8);
            saveState(this.posX, targetY, 0);
        } else {
            saveState(this.posX, this.posY, 0);
        }
    }

    final void endFrame() {
        // The move is saved before the canvas counters, view and flags are restored.
        emitMove();
        GameCanvas.saveCounters();
        GameCanvas.saveView();
        GameCanvas.saveFlags();
    }

    private void startRecovery() {
        setAnimation(1);
        phase = 6;
    }

    // keeps the top byte of the first value and the low 24 bits of the second
    final void setFlagBits(int high, int low) {
        speed = high & ~0xffffff | low & 0xffffff;
    }

    final boolean hasTemplateMarker() {
        if (behavior == 2) {
            return getTemplateValue(12) == 5;
        }
        return false;
    }

    private void updateIdle() {
        switch (phase) {
            case 0:
                if (GameCanvas.readFlag(speed, 15) == 2)
                    startRecovery();
                else
                    phase = 2;
                // With this flag the vertical bounds span the whole map height, and the method
                // returns at once.
                if ((flags & 0x40000) != 0) {
                    this.bounds[1] = 0;
                    this.bounds[3] = (short) GameCanvas.mapHeight;
                    return;
                }
                break;
            case 2:
                // a plain overlap (isBelowAndAligned is the blocks' hit-from-below test)
                if (intersects(this.bounds, GameCanvas.hero.bounds)) {
                    // Index 48 is set only on the first overlap. A stored flag of 2 sends state 0
                    // straight to recovery.
                    if (GameCanvas.readFlag(speed, 15) != 2)
                        GameCanvas.bannerTicks = 48;
                    GameCanvas.writeFlag(this.speed, 2, true);
                    startRecovery();
                    GameCanvas.hero.endFrame();
                    GameCanvas.playSoundSlot(14);
                    int subType = (GameCanvas.hero.behavior == 16) ? 1 : 0;
                    GameCanvas.hero.spawnChild(GameCanvas.getSheet(14, 2), subType, 0, GameCanvas.hero.posX, GameCanvas.hero.posY, 11, 0xA000);
                }
                break;
            default:
                break;
        }
    }

    private void updateBattle() {
        globalFlags = 0;
        cooldown2--;
        GameCanvas.decayTimer();
        setCenteredHitBox(30, 28, 0);
        if (GameCanvas.isKeyReleased(10))
            disableFlag();
        collectInput();
        // Counts down once per update. At zero the hero is killed and the rest of the
        // update is skipped.
        if (pitDeathTimer > 0) {
            --pitDeathTimer;
            if (pitDeathTimer == 0) {
                kill();
                return;
            }
        }
        if (currentMode != 9 && currentMode != 10 && currentMode != 18 && GameCanvas.getStat(3) <= 0) {
            die();
            return;
        }
        if (!isStatDepleted()) {
            int tileKind = cellAtEdge(0, 2);
            // 0x18000 covers bits 15 and 16, 0x20000 bit 17 and 0x3E00 bits 9 to 13. Java uses
            // only the low five bits of the shift count.
            int tileBit = 1 << tileKind;
            if ((tileBit & 0x18000) != 0) {
                if (tileKind == 15) {
                    // The action is saved before the jump-out and re-applied only if it was 19 or
                    // 35. Death then follows six updates later.
                    int saveAction = this.action;
                    GameCanvas.centerView();
                    dropThrough();
                    if ((saveAction == 19) || (saveAction == 35))
                        setAnimation(saveAction);
                    pitDeathTimer = 6;
                    return;
                }
                if (tileKind == 16)
                    kill();
                return;
            }
            if (((tileBit & 0x20000) != 0) && !isMoving())
                tryStartMove(0, 0, 1, true);
            if (!isSwimming()) {
                if (((1 << cellAtEdge(0, 1)) & 0x3E00) != 0 && velocity[3] >= 0) {
                    startSwim();
                    return;
                }
                int actionCode = getSlopeCode();
                // 196611 is 0x30003 and 196612 is 0x30004. Mode 8 starts only when freezeTimer is
                // zero and currentMode is outside the listed states. The lock still applies to
                // 0x30003.
                if ((actionCode == 196611) || (actionCode == 196612)) {
                    if (freezeTimer == 0 && currentMode != 8 && currentMode != 3 && currentMode != 18 && currentMode != 10 && currentMode != 9) {
                        if (actionCode == 196611) {
                            moveParams[0] = 32;
                            moveParams[1] = 256;
                            moveParams[2] = 2560;
                        } else {
                            moveParams[0] = 32;
                            moveParams[1] = 256;
                            moveParams[2] = 1920;
                        }
                        setMode(8);
                    }
                    if (actionCode == 196611) {
                        if (GameCanvas.mirrorMode)
                            addLock(16);
                        else
                            addLock(8);
                    }
                } else if ((actionCode == 65537 || actionCode == 196610)
                        && (actionCode != 0)
                        && (GameCanvas.mirrorMode == this.facingLeft)
                        && tryDropOrRoll(true, GameCanvas.mirrorMode)) {
                    return;
                }
            }
        }
        advanceMode();
    }

    private boolean isMeleeType() {
        // Special types count as melee too.
        if (typeId != 12 && typeId != 11 && typeId != 27 && typeId != 29
                && typeId != 30 && typeId != 41 && typeId != 64
                && typeId != 55 && typeId != 57 && !isSpecialType())
            return false;
        return true;
    }

    private boolean isAirborneType() {
        if (typeId != 12 && typeId != 41 && typeId != 64 && typeId != 55
                && typeId != 57)
            return false;
        return true;
    }

    final boolean isSpecialType() {
        if (typeId != 20 && typeId != 43 && typeId != 66)
            return false;
        return true;
    }

    // plain box overlaps (isBelowAndAligned is the blocks' hit-from-below test)
    private boolean overlapsBounds(Sprite other) {
        return intersects(this.altBounds, other.bounds);
    }

    private boolean intersects(Sprite other) {
        return intersects(this.bounds, other.bounds);
    }

    private void startDelay(int delay) {
        // A delay of zero or less leaves the state unchanged.
        if (delay > 0) {
            cooldown2 = delay;
            phase = 5;
        }
    }

    private void chooseNextState() {
        this.phase = isValidIndex(this.targetIndex) ? 3 : 2;
    }

    /**
     * Direction is scaled so a unit vector has length 256. With dx 30 and dy 40, dist is 50 and
     * the direction is (153, 204). An accel of 128 then gives a velocity of (76, 102).
     */
    private void setVelocityTowards(int tx, int ty, int accel, int maxSpeed) {
        int dx = (tx - posX);
        int dy = (ty - posY);
        int dist = (dx * dx + dy * dy);
        resetVelocity();
        // A zero distance leaves the velocity just reset, with no ranges set.
        if (dist == 0)
            return;
        dist = GameCanvas.integerSqrt(dist);
        int dirX = dx * 256 / dist;
        int dirY = dy * 256 / dist;
        velocity[0] = accel * dirX >> 8;
        velocity[1] = accel * dirY >> 8;
        // The ranges are symmetric and use the same direction, scaled by maxSpeed instead of accel.
        int rangeX = Math.abs(maxSpeed * dirX >> 8);
        int rangeY = Math.abs(maxSpeed * dirY >> 8);
        setRangeX(-rangeX, rangeX);
        setRangeY(-rangeY, rangeY);
    }

    // runs one scripted behaviour event and returns the code of the following step
    private int executeAction(int actionFlags, int effectType, int actionData) {
        // This is returned unless a branch sets its own code. Effect 27 returns -1 when it has no
        // child.
        int nextPhase = 63;
        if (effectType == 4) {
            if (isAttackMode() || currentMode == 8) {
                // When currentMode is 11 and charges remain in stats[2], nothing happens here.
                if (currentMode != 11 || stats == null || stats[2] <= 0) {
                    resetVelocity();
                    nextPhase = 1;
                    if (currentMode == 5) {
                        stopMotion();
                        if (typeId == 12 || typeId == 41)
                            queueAnimation(5, 27, false);
                        else if (typeId == 64)
                            queueAnimation(11, 12, false);
                    } else {
                        if (typeId == 12 || typeId == 41)
                            queueAnimation(20, 23, false);
                        else if (typeId == 64)
                            queueAnimation(7, 13, false);
                    }
                }
            } else {
                if (this.phase != 8) {
                    // Bits 8 to 15 name the effect-2 argument. For example, 0x0300 forwards 3, and
                    // 0 plays the roar instead.
                    int next = actionData >> 8 & 255;
                    if (next > 0)
                        executeAction(actionFlags, 2, next);
                    else
                        strikeHero(0);
                }
            }
        } else if (effectType == 2) {
            GameCanvas.hero.startTargetedMove(this, actionData, false);
        } else if (effectType == 3) {
            if ((actionFlags & 8) != 0 && typeId != 27
                    && typeId != 29 && typeId != 30)
                GameCanvas.hero.startSlide(99);
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        markFree(children[i]);
                    }
                }
            }
        } else if (effectType == 21) {
            GameCanvas.releaseSprite(this);
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        markFree(children[i]);
                    }
                }
            }
        } else if (effectType == 1) {
            Sprite spawned = createObject(11, this.posX, this.posY);
            spawned.flags |= 0x20000;
            spawned.setParam(0, getParam(0));
            this.cooldown2 = actionData;
        } else if (effectType == 5
                || effectType == 6) {
            facingLeft = this.posX < GameCanvas.hero.posX;
            if (effectType == 6)
                facingLeft = !facingLeft;
        } else if (effectType == 8) {
            int targetX = GameCanvas.hero.posX;
            int targetY = isSwimming() ? GameCanvas.hero.posY : this.posY;
            stats[0] = targetX;
            stats[1] = targetY;
            int maxSpeed = 1024;
            if (actionData != 0)
                maxSpeed = actionData;
            setVelocityTowards(targetX, targetY, 128, maxSpeed);
        } else if (effectType == 9) {
            int toPlayerX = GameCanvas.hero.posX - this.posX;
            int toPlayerY = GameCanvas.hero.posY - this.posY;
            int done = 0;
            setTarget(findTableIndex(getParam(0)));
            int startNode = targetIndex;
            // follow the linked nodes until one lies away from the player, the chain loops back or ends
            while (done == 0) {
                loadTableRow(targetIndex);
                // A negative dot product means the node lies on the far side of this sprite from
                // the player.
                done = (resultSlots[0] - this.posX) * toPlayerX + (resultSlots[1] - this.posY) * toPlayerY < 0 ? 1 : 0;
                if (done == 0) {
                    int next = findTableIndex(resultSlots[2]);
                    done = next != startNode && next != -1 ? 0 : 1;
                    if (done == 0)
                        setTarget(next);
                }
            }
            // Reloaded so resultSlots holds the chosen node's row before steering toward it.
            loadTableRow(targetIndex);
            setVelocityTowards(resultSlots[0], resultSlots[1], 128, 512);
        } else if (effectType == 7) {
            int spawnType = actionData;
            if ((typeId == 12 || typeId == 41 || typeId == 64) && action == 4) {
                GameCanvas.fillBoundsFromSprite(this.animation, this.action, this.animation.frameCount(this.action) - 1);
                if (facingLeft)
                    moveBy(-GameCanvas.anchorRect[0] - (GameCanvas.anchorRect[2] >> 1) << 8, 0);
                else
                    moveBy(GameCanvas.anchorRect[0] + (GameCanvas.anchorRect[2] >> 1) << 8, 0);
            }

            Sprite spawned;
            initPiece(spawned = createObject(spawnType, this.posX, this.posY));
            if (spawnType == 26) {
                spawned.facingLeft = facingLeft;
                spawned.spawnEffect(11, 11, 0);
            }
        } else if (effectType == 10) {
            behaviorFlags = 16777479;
        } else if (effectType == 11) {
            GameCanvas.hitCount = actionData;
        } else if (effectType == 12) {
            // The high half picks the target: 1 writes stats[8], anything else writes cooldown.
            // The low half is the value.
            int targetSel = actionData >> 16 & 0xffff;
            int value = actionData & 0xffff;
            // high bit set: the value is read from a stat slot
            if ((value & 0x8000) != 0) {
                // For example, 0x00018005 copies stats[5] into stats[8].
                int statIndex = value & 0x7fff;
                value = stats[statIndex];
                // For type 43 the stat decays after being read, so the change shows on the next
                // use. Over 10000 resets to 60. Otherwise it drops to 80 percent with a floor of
                // 36, so 100 becomes 80 and 40 becomes 36.
                if (typeId == 43) {
                    if (stats[statIndex] > 10000) {
                        stats[statIndex] = 60;
                    } else {
                        stats[statIndex] = stats[statIndex] * 8 / 10;
                        if (stats[statIndex] < 36) {
                            stats[statIndex] = 36;
                        }
                    }
                }
            }
            if (targetSel != 1) {
                this.cooldown2 = value;
            } else {
                stats[8] = value;
            }

        } else if (effectType == 13) {
            setAnimation(actionData);
        } else if (effectType == 34) {
            if (action != actionData)
                queueAnimation(actionData, action, false);
        } else if (effectType == 14) {
            flags |= 0x20000;
            stats[0] = this.posX + 800;
            stats[1] = this.posY;
            setVelocityTowards(this.posX + 800, this.posY, 512, 4096);
        } else if (effectType == 15) {
            if (GameCanvas.nextRandom(100) < 50)
                actionData = actionData * 5;
            // The offset is added before the shift. Half the time it is multiplied by five first.
            this.setPosition(this.posX << 8, GameCanvas.hero.posY + actionData << 8);
            int amount = 800;
            // The target lies 800 toward the player's side, and the mirror flag is flipped
            // afterwards.
            if (GameCanvas.hero.posX < this.posX)
                amount = -800;
            stats[0] = this.posX + amount;
            stats[1] = this.posY;
            setVelocityTowards(stats[0], stats[1], 256, 2048);
            facingLeft = !facingLeft;
        } else if (effectType == 16) {
            flags |= 0x20000;
            int targetX = facingLeft ? this.bounds[2] + 10 : this.bounds[0] - 10;
            int targetY = this.posY;
            stats[0] = targetX;
            stats[1] = targetY;
            // Needs an existing children array, both here and on the new sprite, which is linked
            // back to this one.
            children[0] = createObject(44, targetX, targetY);
            children[0].children[0] = this;
        } else if (effectType == 17) {
            strikeHero(0);
            clearTarget();
        } else if (effectType == 44) {
            // Effects 44 and 45 alternate. 44 acts only on 99 or 66 and sets 1 or -1 by side. 45
            // acts only on 1 or -1 and sets 66, so repeated calls do nothing.
            if (GameCanvas.maxVolume == 99 || GameCanvas.maxVolume == 66) {
                GameCanvas.maxVolume = (this.posX > GameCanvas.hero.posX) ? 1 : -1;
                GameCanvas.fadeVolume(20, 60000);
            }
        } else if (effectType == 45) {
            if (GameCanvas.maxVolume == -1 || GameCanvas.maxVolume == 1) {
                GameCanvas.maxVolume = 66;
                GameCanvas.fadeVolume(60001, 60000);
            }
        } else if (effectType == 18) {
            resizeBounds(getTemplateValue(6), getTemplateValue(7));
        } else if (effectType == 19) {
            flags |= 0x20000;
            Sprite spawned = createObject(46, this.posX, this.posY - 47);
            spawned.facingLeft = facingLeft;
        } else if (effectType == 35) {
            flags |= 0x20000;
            Sprite spawned = createObject(65, this.posX, this.posY - 47);
            spawned.facingLeft = facingLeft;
        } else if (effectType == 20) {
            loadTableRow(findTableIndex(getParam(5)));
            stats[5] = resultSlots[0];
            loadTableRow(findTableIndex(resultSlots[2]));
            stats[6] = resultSlots[0];
        } else if (effectType == 22) {
            nextPhase = useCharge(actionData);
        } else if (effectType == 23) {
            velocity[0] = 0;
            velocity[1] = 0;
            // The high half keeps its sign through the arithmetic shift. The low half is masked,
            // so it stays 0 to 65535. For example, 0xFFFF0010 gives -1 and 16.
            velocity[2] = actionData >> 16;
            velocity[3] = actionData & 0xFFFF;
        } else if (effectType == 25) {

            if ((actionFlags & 4) != 0) {
                if (currentMode != 10 && currentMode != 11) {
                    int dir = GameCanvas.hero.posX > this.posX ? 1 : -1;
                    GameCanvas.hero.launchJump(dir, 16, 1024, 1536, 0, 256);
                }
            } else {
                int dir;
                if (GameCanvas.hero.velocity[2] == 0)
                    dir = GameCanvas.hero.posX > this.posX ? 1 : -1;
                else
                    dir = GameCanvas.hero.velocity[2] > 0 ? 1 : -1;

                moveParams[0] = dir;
                moveParams[1] = 384;
                moveParams[2] = 384;
                moveParams[3] = 32;
                moveParams[4] = 32;
                GameCanvas.hero.setMode(3);
            }

            if (typeId == 43)
                if (action != 8)
                    queueAnimation(8, action, false);

        } else if (effectType == 26) {
            // The child is created only once and reused on later calls.
            if (children[0] == null) {
                Sprite fire = GameCanvas.findSpriteById(getParam(6));
                children[0] = fire;
                fire.children[0] = this;
                fire.stats[2] = 255;
            }
            children[0].phase = 0;
            children[0].flags |= 0xa0;

        } else if (effectType == 27) {
            if (children[0] == null)
                return -1;
            if ((children[0].flags & 0xa0) != 0)
                if (children[0].phase != 12) {
                    children[0].setAnimation(2);
                    children[0].cooldown2 = 0;
                    children[0].phase = 4;
                }

        } else if (effectType == 40) {
            children[1].setParam(2, 12);
            children[1].restoreSavedState();
            consumeAt(13);

        } else if (effectType == 41) {
            children[1].setParam(2, -1);
            children[1].animFrames[0] = -1;

        } else if (effectType == 36) {
            Sprite chainStart = createObject(69, this.posX, this.posY);
            chainStart.flags |= 0x20000;
            stats[6] = 0;
            stats[9] = 0;
            chainStart.children[0] = this;
            chainStart.counter = 0;

        } else if (effectType == 37) {
            strikeHero(0);
        } else if (effectType == 28) {
            // Acts only when the player's mirrored flag equals whether the player is to the right
            // of this sprite.
            if ((isAttackMode() || currentMode == 8)
                    && GameCanvas.hero.facingLeft == GameCanvas.hero.posX > this.posX) {
                if (currentMode == 11) {
                    if ((actionFlags & 0x800) != 0) {
                        facingLeft = GameCanvas.hero.facingLeft;
                        if (consumeHealth(1)) {
                            queueAnimation(18, 25, false);
                            nextPhase = 1;
                        } else {
                            queueAnimation(19, 15, false);
                            if (this.phase == 6) {
                                nextPhase = 9;
                                executeAction(actionFlags, 12, 24);
                            }
                        }
                    }
                } else {
                    queueAnimation(18, 25, false);
                    nextPhase = 1;
                }
            }
        } else if (effectType == 29) {

            if (Math.abs(this.posX - GameCanvas.hero.posX) < 45 && Math.abs(this.posY - GameCanvas.hero.posY) < 50)
                executeAction(actionFlags, 2, 1);

        } else if (effectType == 30) {
            if (!isAttackMode() && currentMode != 8) {
                executeAction(actionFlags, 25, 0);
            } else if (currentMode == 11) {
                if ((actionFlags & 0x800) != 0) {
                    facingLeft = GameCanvas.hero.facingLeft;
                    if (consumeHealth(1)) {
                        queueAnimation(7, 13, false);
                        nextPhase = 1;
                    } else {
                        queueAnimation(5, 4, false);
                        if (this.phase == 6) {
                            nextPhase = 8;
                            executeAction(actionFlags, 12, actionData);
                        }
                    }
                    if (this.phase != 8) {
                        comboStage = 0;
                        lastComboStage = -1;
                    }
                }
            } else {
                queueAnimation(7, 13, false);
                nextPhase = 1;
            }
        } else if (effectType == 31) {
            if (Math.abs(this.posX - GameCanvas.hero.posX) < 45)
                executeAction(actionFlags, 2, 1);
        } else if (effectType == 32) {
            short reach = getParam(1);
            // For example, a reach of 200 triggers within 60.
            if (Math.abs(this.posX - GameCanvas.hero.posX) < reach * 30 / 100) {
                if (this.phase == 7) {
                    resetVelocity();
                    setAnimation(4);
                    executeAction(actionFlags, 12, 6);
                    nextPhase = 9;
                }
            } else if (this.phase == 9 && (actionFlags & 0x40000) == 0) {
                executeAction(actionFlags, 8, 0);
                nextPhase = 7;
            }

        } else if (effectType == 38) {
            int abilityBit = actionData >> 16 & 0xffff;
            if (isAbilityClear(abilityBit) && tryConsume(actionData >> 0 & 0xff))
                setAbility(abilityBit);
        } else if (effectType == 43) {
            if (children[1] != null) {
                // Assumes children[2] exists whenever children[1] does.
                children[1].recycle();
                children[2].recycle();
            }
        } else if (effectType == 46) {
            behaviorFlags |= 4;
        } else if (effectType == 47) {
            behaviorFlags &= ~4;
        }

        return nextPhase;
    }

    private int useCharge(int actionData) {
        // Uses up one charge. The defeat animations play and 1 returned once charges reach
        // zero. Until then the hurt animations play and 8 is returned.
        --this.stats[2];
        int hurtAnim = 3;
        int hurtNextAnim = 0;

        int defeatAnim = 4;
        int defeatNextAnim = 28;

        if (typeId == 64) {
            hurtAnim = 5;
            hurtNextAnim = 4;
            defeatAnim = 7;
            defeatNextAnim = 13;
        } else if (typeId == 12) {
            hurtAnim = 19;
            hurtNextAnim = 11;
            defeatAnim = 4;
            defeatNextAnim = 28;
        }
        if (this.stats[2] <= 0) {
            this.facingLeft = GameCanvas.hero.facingLeft;
            this.queueAnimation(defeatAnim, defeatNextAnim, false);
            return 1;
        }
        this.queueAnimation(hurtAnim, hurtNextAnim, false);
        return 8;
    }

    final int getStartHealth() {
        // 15 for the same three types isSpecialType accepts, and -1 for all others.
        int health = -1;
        if (this.typeId == 43)
            health = 15;
        else if (this.typeId == 66)
            health = 15;
        else if (this.typeId == 20)
            health = 15;
        return health;
    }

    private void updateState() {
        if (this.typeId != 11) {
            // The hit box is refreshed before the early returns below, so it stays current while a
            // script holds the sprite.
            this.setHitBox(this.getParam(3), this.getParam(4), this.getParam(1), this.getParam(2));
        }
        if (this.isSpecialType() && this.phase == 30 || GameCanvas.hasActiveScript()) {
            return;
        }
        int kind;
        int[] table;
        // Only these type ids run the table-driven machine. Kind picks one of the per-type tables,
        // and the table holds the transitions for the current phase.
        if (this.typeId == 12) {
            kind = 0;
            table = scriptTable[this.phase];
        } else if (this.typeId == 11) {
            kind = 1;
            table = eventTable[this.phase];
        } else if (this.typeId == 27) {
            kind = 2;
            table = reactionTable[this.phase];
        } else if (this.typeId == 29) {
            kind = 3;
            table = triggerTable[this.phase];
        } else if (this.typeId == 30) {
            kind = 4;
            table = responseTable[this.phase];
        } else if (this.typeId == 41) {
            kind = 5;
            table = routineTable[this.phase];
        } else if (this.typeId == 64) {
            kind = 9;
            table = programTable[this.phase];
        } else if (this.typeId == 43) {
            kind = 6;
            table = sequenceTable[this.phase];
        } else if (this.typeId == 55) {
            kind = 7;
            table = patternTable[this.phase];
        } else if (this.typeId == 57) {
            kind = 8;
            table = procedureTable[this.phase];
        } else {
            return;
        }
        if (this.typeId != 11 && this.overlapsBounds(GameCanvas.hero)) {
            this.pendingFlags |= 2;
        } else if (this.typeId == 29) {
            this.executeAction(1, 45, 0);
        }
        if (this.intersects(GameCanvas.hero)) {
            this.markContactSide();
        }
        // cooldown2 counts down once per tick, giving bit 32 once expired and bit 128 while
        // running. Expiry on a special type also recycles the shared instance made in phase 8.
        if (--this.cooldown2 <= 0) {
            this.pendingFlags |= 32;
            if (this.isSpecialType() && instance != null) {
                instance.recycle();
                instance = null;
            }
        } else {
            this.pendingFlags |= 128;
        }
        if (this.stats != null) {
            // stats[8] is a second countdown, reported as bit 64 when done and bit 256 while
            // running.
            if (--this.stats[8] <= 0) {
                this.pendingFlags |= 64;
            } else {
                this.pendingFlags |= 256;
            }
        }
        if (!isValidIndex(this.targetIndex)) {
            this.pendingFlags |= 1024;
        }
        if (this.stats != null) {
            // Velocity is in 8.8 fixed point, so >> 8 gives whole pixels; a velocity[2] of 384
            // adds 1 pixel to posX.
            int deltaX = this.stats[0] - (this.posX + (this.velocity[2] >> 8));
            int deltaY = this.stats[1] - (this.posY + (this.velocity[3] >> 8));
            // Only the dominant axis is tested. Bit 4096 means moving away from the point in
            // stats[0] and stats[1], or standing still exactly on it.
            if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                if (this.velocity[2] > 0 && deltaX < 0 || this.velocity[2] < 0 && deltaX > 0 || this.velocity[2] == 0 && deltaX == 0) {
                    this.pendingFlags |= 4096;
                }
            } else if (this.velocity[3] > 0 && deltaY < 0 || this.velocity[3] < 0 && deltaY > 0 || this.velocity[3] == 0 && deltaY == 0) {
                this.pendingFlags |= 4096;
            }
        }
        int distX;
        if ((distX = this.posX - GameCanvas.viewX) < 0) {
            distX = -distX;
        }
        // Bit 16384 marks sprites more than 74 pixels plus half their width from viewX.
        if (distX > 74 + (this.getWidth() >> 1)) {
            this.pendingFlags |= 16384;
        }
        // Bit 32768 is set only when the target index maps back to itself through its key.
        if (isValidIndex(this.targetIndex) && this.findTableIndex(this.getTableValue(this.targetIndex)) == this.targetIndex) {
            this.pendingFlags |= 32768;
        }
        int nextX;
        // The bounds in stats[5] and stats[6] are shifted into the 8.8 units of velocity[4]. Bit
        // 262144 also covers resting exactly on a bound with no net motion.
        if (this.stats != null && ((nextX = this.velocity[4] + this.velocity[2] + this.velocity[0]) < this.stats[5] << 8 || nextX > this.stats[6] << 8 || nextX == this.velocity[4] && (nextX == this.stats[5] << 8 || nextX == this.stats[6] << 8))) {
            this.pendingFlags |= 262144;
        }
        if (this.hasLanded()) {
            this.pendingFlags |= 524288;
        }
        int centerX;
        // 128 is half a pixel in 8.8 units. Bit 512 is set when the hero lies on a side where
        // there is still room before the matching bound in stats[5] or stats[6].
        if (this.stats != null && ((centerX = this.velocity[4] + 128) > GameCanvas.hero.posX << 8 && centerX > this.stats[5] << 8 || centerX < GameCanvas.hero.posX << 8 && centerX < this.stats[6] << 8)) {
            this.pendingFlags |= 512;
        }
        // Phase 0 is first-tick setup. Kind 0 goes straight to phase 2, while the others pick a
        // target and a state first.
        if (this.phase == 0) {
            if (this.typeId == 43) {
                Sprite child = GameCanvas.findSpriteById(this.getParam(7));
                this.children[1] = child;
                child.clearBusyFlags();
            }
            if (kind != 1) {
                this.behaviorFlags = 16777220;
            } else {
                this.behaviorFlags = 16777223;
            }
            if (kind == 0) {
                this.phase = 2;
            } else {
                this.setTarget(this.findTableIndex(this.getParam(0)));
                this.chooseNextState();
                if (this.phase == 3) {
                    this.loadTableRow(this.targetIndex);
                    // setPosition takes 8.8 units, hence the shift of these coordinates.
                    this.setPosition(resultSlots[0] << 8, resultSlots[1] << 8);
                    this.resetVelocity();
                } else {
                    // Clears the 0x1000000 bit that both initial values above set, when the start
                    // state is not phase 3.
                    this.behaviorFlags &= 0xfeffffff;
                }
                if (kind == 8) {
                    this.executeAction(1, 20, 0);
                } else if (kind == 6) {
                    this.stats[5] = 0;
                    GameCanvas.activeBoss = this;
                    this.setAnimation(3);
                    this.cooldown2 = 18;
                    this.phase = 12;
                }
            }
            int anim;
            if ((anim = stateMap[kind][this.phase]) != -1) {
                this.setAnimation(anim);
            }
            if (kind == 3) {
                // Slot values are replaced by script indices; a slot with no matching script keeps
                // its value.
                for (int slot = 5; slot <= 7; ++slot) {
                    int scriptIndex;
                    if ((scriptIndex = GameCanvas.findScriptIndex(this.getParam(slot))) != -1) {
                        this.setParam(slot, scriptIndex);
                    }
                }
            } else if (kind == 6) {
                for (int slot = 8; slot <= 13; ++slot) {
                    int scriptIndex;
                    if ((scriptIndex = GameCanvas.findScriptIndex(this.getParam(slot))) != -1) {
                        this.setParam(slot, scriptIndex);
                    }
                }
                this.stats[4] = 65535;
            }
        }
        int startPhase = this.phase;
        // find the first transition whose condition bits match the current state bits
        int index;
        // Entries are pairs of ints, so the scan steps by 2. Bits 12 to 31 of the first int
        // (shifted down 12 and masked to 20 bits) are the condition mask, and an entry matches
        // when it shares any bit with pendingFlags.
        for (index = 0; index < table.length && (this.pendingFlags & table[index] >> 12 & 1048575) == 0; index += 2) {
        }
        if (index < table.length) {
            int next;
            do {
                int entry;
                // Bits 6 to 11 of the entry pick the action and bits 0 to 5 the next phase. For
                // example, low 12 bits of 383 run action 5 (383 >> 6) with next phase 63 (383 &
                // 63).
                int effectType = (entry = table[index]) >> 6 & 63;
                next = entry & 63;
                int actionData = table[index + 1];
                int result;
                // A result other than 63 overrides the table's next phase. When both give 63, the
                // following pair runs too, without its condition being checked.
                if ((result = this.executeAction(this.pendingFlags, effectType, actionData)) != 63) {
                    next = result;
                }
                index += 2;
            } while (next == 63);
            this.phase = next;
            int anim;
            if ((anim = stateMap[kind][next]) != -1) {
                this.setAnimation(anim);
            }
            // This block runs only on the tick phase 1 is entered, not on every tick spent in it.
            if (startPhase != next && next == 1) {
                this.flags |= 131072;
                this.behaviorFlags &= -5;
                this.executeAction(this.pendingFlags, 3, -1);
                this.removeChild();
                if (this.isAirborneType()) {
                    GameCanvas.playSoundSlot(23);
                }
            }
        }
        if (this.phase == 1) {
            this.flags &= ~0xa0010;
            GameCanvas.writeFlag(this.speed, 1, false);
            boolean ready;
            // With no phase-1 animation the sprite is ready at once. Kinds 5, 9, 0, 7 and 8 are
            // the exception and wait for the animation to finish its cycle.
            if (stateMap[kind][this.phase] == -1 && kind != 5 && kind != 9 && kind != 0 && kind != 7 && kind != 8) {
                ready = true;
                this.executeAction(this.pendingFlags, 3, -1);
            } else {
                ready = this.hasCycled();
            }
            if (ready) {
                if (this.isSpecialType()) {
                    this.applyMovement();
                    return;
                }
                // Only an unparented sprite with the sign bit of flags set adds the slot-11 entry
                // at its position.
                if ((this.flags & Integer.MIN_VALUE) != 0 && this.parent == null) {
                    GameCanvas.fillBoundsFromSprite(this.animation, this.action, this.frameIndex);
                    int offset = 0;
                    if (this.typeId != 64 && this.typeId != 57) {
                        switch (this.action) {
                            case 6:
                            case 23:
                            case 25:
                            case 27:
                            case 28:
                                offset = GameCanvas.anchorRect[0] + GameCanvas.anchorRect[2] - 5;
                                break;
                            case 24:
                            case 26:
                                offset = -(GameCanvas.anchorRect[0] + GameCanvas.anchorRect[2] - 5);
                                break;
                            default:
                                break;
                        }
                    } else {
                        offset = 14;
                    }
                    // The offset is mirrored for sprites facing left.
                    if (this.facingLeft) {
                        offset = -offset;
                    }
                    this.spawnEffectAt(11, this.posX + offset, this.posY, 10, 16384);
                }
                // A sprite on layer 0 or 1 with the sign bit set is kept instead of released.
                if (this.layer > 1 || (this.flags & Integer.MIN_VALUE) == 0) {
                    GameCanvas.releaseSprite(this);
                }
                if (kind == 3) {
                    this.setAbility(128);
                }
            }
            return;
        }
        if (this.phase == 5 || this.phase == 4) {
            this.resetVelocity();
        } else if (this.phase == 3) {
            if (this.reachWaypoint(this.targetIndex)) {
                this.setTarget(this.findTableIndex(resultSlots[2]));
                this.chooseNextState();
                if (this.phase == 3) {
                    this.loadTableRow(this.targetIndex);
                    int accel = 128;
                    int maxSpeed = 512;
                    if (this.typeId == 30) {
                        accel = 256;
                        maxSpeed = 768;
                    } else if (this.typeId == 11) {
                        accel = 128;
                        maxSpeed = 512;
                    }
                    this.setVelocityTowards(resultSlots[0], resultSlots[1], accel, maxSpeed);
                } else {
                    // Rounds resultSlots[4] * 12 / 1000 to the nearest integer: 1000 gives (12000 +
                    // 500) / 1000 = 12, and 40 gives 0.
                    this.startDelay((resultSlots[4] * 12 + 500) / 1000);
                    int anim;
                    if ((anim = stateMap[kind][this.phase]) != -1) {
                        this.setAnimation(anim);
                    }
                }
            } else if (startPhase != 3) {
                this.loadTableRow(this.targetIndex);
                this.setVelocityTowards(resultSlots[0], resultSlots[1], 128, 512);
            }
        } else if (this.phase != 7 && this.phase != 6 && this.phase == 8) {
            if (this.parent == null) {
                if (this.typeId == 29) {
                    this.spawnEffect(11, 11, 0);
                } else {
                    this.spawnEffect(10, 11, 0);
                }
            } else if (this.parent.hasCycled() && this.parent.action != 10 && this.parent.action != 11 || this.parent.action == -1) {
                this.spawnEffect(10, 11, 0);
            }
            if (this.isSpecialType()) {
                // The shared instance is created once while null and released when cooldown2 runs
                // out.
                if (instance == null) {
                    GameCanvas.fillBoundsFromSprite(this.animation, this.action, 0);
                    int baseX = this.posX - (GameCanvas.anchorRect[2] >> 1);
                    int baseY = this.posY - GameCanvas.anchorRect[3];
                    Sprite2 image = GameCanvas.getSheet(13, 2);
                    GameCanvas.fillBoundsFromSprite(image, 12, 0);
                    instance = create(image, 12, baseX - GameCanvas.anchorRect[2], baseY - GameCanvas.anchorRect[3], 13);
                }
                // If selectedX changes during this block, cooldown2 is capped at 18 and child
                // 0, when in phase 4, has its cooldown ended.
                int previousCount = selectedX;
                if (selectedX <= 2) {
                    this.checkOpponentHit();
                    if (this.tryAction(11, 9, 4, 5)) {
                        this.behaviorFlags &= -5;
                        return;
                    }
                } else if (this.action == 11) {
                    this.cooldown2 = 0;
                }
                if (previousCount != selectedX) {
                    if (this.cooldown2 > 18) {
                        this.cooldown2 = 18;
                    }
                    if (this.children[0].phase == 4) {
                        this.children[0].cooldown2 = 0;
                    }
                }
            }
        }
        // The child is kept during phase 8, and during phase 1 only when the sign bit of flags is
        // set.
        if (this.phase != 8 && this.parent != null && (this.phase != 1 || (this.flags & Integer.MIN_VALUE) == 0)) {
            this.removeChild();
        }
        if (this.velocity[2] != 0) {
            // Zero horizontal velocity keeps the previous facing; a positive one sets facingLeft.
            this.facingLeft = this.velocity[2] > 0;
        }
        // pendingFlags is rebuilt every tick from this base of 1, so a condition mask containing bit 1
        // always matches. Bits ORed in before the next call are seen by the next scan, because the
        // reset happens only here.
        this.pendingFlags = 1;
        // A null altBounds skips this check.
        if (GameCanvas.hero.altBounds != null && this.intersects(this.bounds, GameCanvas.hero.altBounds) && this.phase != 1 && (this.typeId != 11 || target != this) && !this.isSpecialType() && (this.typeId != 29 || this.phase != 8)) {
            considerCandidate(this, 1);
        }
    }

    /**
     * Returns true when stats[2] drops to zero or below, and also when there are no stats.
     */
    private boolean consumeHealth(int amount) {
        if (this.stats != null) {
            this.stats[2] -= amount;
            if (this.stats[2] <= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void markContactSide() {
        int checkVelocity = this.typeId != 69 ? 1 : 0;
        // A point two thirds of the way down the hero's box; top 10 and bottom 40 give (10 + 80) /
        // 3 = 30.
        int avgY = (GameCanvas.hero.bounds[1] + 2 * GameCanvas.hero.bounds[3]) / 3;
        if (hasPendingTurn()) {
            this.addPendingFlag(8192);
            return;
        }
        // For type 69 the hero's vertical velocity is not checked. For other types the hero must
        // not be rising to count as above, and must be rising to count as below.
        if (avgY <= this.bounds[1] && (checkVelocity == 0 || GameCanvas.hero.velocity[3] >= 0)) {
            this.addPendingFlag(8);
            return;
        }
        if (avgY >= this.bounds[3] && (checkVelocity == 0 || GameCanvas.hero.velocity[3] < 0)) {
            this.addPendingFlag(16);
            return;
        }
        this.addPendingFlag(4);
    }

    private boolean tryConsume(int slot) {
        // Consumption happens only while GameCanvas.secondaryEnabled is set.
        return GameCanvas.secondaryEnabled ? this.consumeAt(slot) : false;
    }

    private boolean tryConsumeNow(int slot) {
        this.resetVelocity();
        return this.consumeAt(slot);
    }

    private boolean consumeAt(int slot) {
        short value;
        // -1 marks an empty slot.
        if ((value = this.getParam(slot)) != -1) {
            GameCanvas.selectScript(value);
            GameCanvas.startScript(value);
            return true;
        }
        return false;
    }

    private void updateMoving() {
        switch (this.phase) {
            case 5:
                if (playerRef != null) {
                    // onBounce always returns true, so this branch always clears playerRef and
                    // returns to idle.
                    if (playerRef.onBounce(this)) {
                        playerRef = null;
                        this.resetToIdle();
                        return;
                    }
                } else if ((contactFlags & -786433) != 0) {
                    if ((contactFlags & 2097152) == 0) {
                        this.resetToIdle();
                    }
                } else if (Math.abs(this.posX - this.startX) >= 90) {
                    this.resetToIdle();
                    return;
                }
                break;
            case 7: {
                int dx;
                if (this.posX > GameCanvas.hero.posX) {
                    // The pixel gap is shifted to 8.8 units and capped at 1280, which is 5 pixels
                    // per tick. A 3-pixel gap gives 768 and closes in one tick.
                    dx = this.posX - GameCanvas.hero.posX << 8;
                    this.velocity[2] = -Math.min(1280, dx);
                } else {
                    dx = GameCanvas.hero.posX - this.posX << 8;
                    this.velocity[2] = Math.min(1280, dx);
                }
                if (this.posY > GameCanvas.hero.posY) {
                    int dy = this.posY - GameCanvas.hero.posY << 8;
                    this.velocity[3] = -Math.min(1280, dy);
                } else {
                    int dy = GameCanvas.hero.posY - this.posY << 8;
                    this.velocity[3] = Math.min(1280, dy);
                }
                this.tryCollect();
                break;
            }
            case 9: {
                if (this.hasCycled()) {
                    int offsetX;
                    if (this.action == 1) {
                        offsetX = -3840;
                    } else {
                        offsetX = 3840;
                    }
                    this.moveBy(offsetX, 1280);
                    this.setAnimation(3);
                    this.ensureMotionState();
                    this.behaviorFlags = 16777217;
                    this.phase = 18;
                }
                break;
            }
            case 18:
                this.tryCollect();
                break;
            case 25: {
                int templateValue;
                // Fires once posY is at most viewY - 24 and template value 13 is not negative.
                if (this.posY - (GameCanvas.viewY - 54) - 10 <= 20 && (templateValue = this.getTemplateValue(13)) >= 0) {
                    this.animation = GameCanvas.getSheet(10, 2);
                    this.deactivate();
                    this.enterState(templateValue);
                }
                break;
            }
            case 27:
                if (this.velocity == null) {
                    this.ensureMotionState();
                }
                this.behaviorFlags = 16777217;
                this.phase = 28;
                break;
            case 28:
                // Parsed as (!locked && layer <= 1) || typeId != 13, so other types always keep
                // moving.
                if (!this.hasLanded() && this.layer <= 1 || this.typeId != 13) {
                    this.tryCollect();
                    break;
                }
                this.resetToIdle();
                break;
            default:
                // Global flag 32 together with attackFlags of 9999 or more releases the sprite
                // instead of moving it.
                if (this.hasGlobalFlag(32) && this.attackFlags >= 9999) {
                    GameCanvas.releaseSprite(this);
                } else {
                    this.flags &= -131073;
                    if (GameCanvas.activeBoss != null && GameCanvas.activeBoss.typeId == 43 && this.typeId == 13 && this.getParam(2) < 0) {
                        this.phase = 27;
                        GameCanvas.hero.finishMove();
                    } else {
                        this.tryCollect();
                    }
                }
        }
    }

    private void applyItem(int kind, int amount) {
        int stat3;
        switch (kind) {
            case 3:
                if ((stat3 = GameCanvas.getStat(3)) <= 0) break;
                if (stat3 < GameCanvas.getStat(7)) {
                    GameCanvas.flashHud(3);
                }
                GameCanvas.setStat(kind, GameCanvas.getStat(kind) + GameCanvas.scaleByDifficulty(amount, false), true);
                boolean flip = GameCanvas.hero.behavior == 16;
                GameCanvas.hero.spawnChild(GameCanvas.getSheet(14, 2), flip ? 1 : 0, 1, GameCanvas.hero.posX, GameCanvas.hero.posY, 11, 40960);
                break;
            case 1:
                // Only actions 0 to 2 have a weapon bit.
                if (this.action >= 3) break;
                GameCanvas.setStat(1, GameCanvas.getStat(1) | this.weaponMask(), true);
                break;
            case 5:
                GameCanvas.flashHud(1);
                // flashHud(1) adds the first life; this adds the rest of the amount.
                if (amount <= 1) break;
                GameCanvas.setStat(kind, GameCanvas.getStat(kind) + amount - 1, true);
                break;
            default:
                GameCanvas.setStat(kind, GameCanvas.getStat(kind) + amount, true);
        }
    }

    /**
     * One bit for each of actions 0, 1 and 2, and 0 for any other action.
     */
    private int weaponMask() {
        switch (this.action) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            default:
                return 0;
        }
    }

    private void onPickedUp(Sprite carrier) {
        switch (this.typeId) {
            case 13: {
                this.setPosition(carrier.velocity[4] + 0, carrier.velocity[5] + 0);
                this.queueAnimation(4, this.action, true);
                this.behaviorFlags &= -2;
                this.setMode(GameCanvas.crateCarryMode);
                break;
            }
            case 26: {
                this.setPosition(carrier.velocity[4] + 0, carrier.velocity[5] + 0);
                this.queueAnimation(7, 8, true);
                this.removeChild();
                this.setMode(GameCanvas.throwableCarryMode);
            }
        }
    }

    private void startJump(int dir, int horizDir) {
        this.flags &= -513;
        GameCanvas.playSoundSlot(5);
        if (dir == 1) {
            // Starts 6 pixels above the hero. An i1 of -1 sets a horizontal speed of 2560 (10
            // pixels per tick) to the left; any other value sets it to the right.
            this.setPosition(GameCanvas.hero.posX << 8, GameCanvas.hero.posY - 6 << 8);
            this.setRangeX(-2560, 2560);
            this.velocity[2] = horizDir == -1 ? -2560 : 2560;
            this.behaviorFlags = 16777734;
            GameCanvas.clearKeyState();
            this.phase = 5;
            // This start is kept for the 90-pixel limit in phase 5 of updateMoving.
            this.startX = this.posX;
            this.flags |= 131072;
        } else {
            this.setPosition(GameCanvas.hero.posX << 8, GameCanvas.hero.posY << 8);
        }
        this.behaviorFlags |= 512;
        if (this.typeId == 26) {
            this.setAnimation(9);
        }
    }

    private boolean onBounce(Sprite la) {
        if (this.behavior == 6) {
            this.addPendingFlag(8192);
        } else {
            this.addPendingFlag(65536);
        }
        return true;
    }

    private void resetToIdle() {
        switch (this.typeId) {
            case 13:
                if (GameCanvas.activeBoss != null && GameCanvas.activeBoss.typeId == 43 && this.typeId == 13 && this.getParam(2) < 0) {
                    this.armTimer(-1);
                    this.phase = 18;
                    break;
                }
                this.resetVelocity();
                this.setSuspendTimer(this.getParam(2) + this.animation.frameCount(5));
                this.enterRecovery(5);
                break;
            case 26:
                this.enterState(5);
        }
    }

    private void tryCollect() {
        copyBounds(GameCanvas.hero.bounds, scratchShorts);
        // The test box is the bottom 28 pixels of the hero's box. scratchShorts is static and
        // overwritten on each call.
        scratchShorts[1] = (short) (scratchShorts[3] - 28);
        if (this.intersects(this.bounds, scratchShorts)) {
            int kind;
            tallyEvent(kind = this.getTemplateValue(12));
            if (this.typeId == 8 && GameCanvas.activeBoss != null && GameCanvas.activeBoss.typeId == 66) {
                GameCanvas.activeBoss.stats[29]--;
            }
            if (kind == 4) {
                // Kind 4 is only offered while the sprite is at rest, outside phases 5, 27 and 28,
                // and not in use.
                if (this.phase != 5 && this.phase != 27 && this.phase != 28 && !GameCanvas.usesSprite(this) && this.hasMotionState() && this.velocity[2] == 0 && this.velocity[3] == 0) {
                    considerCandidate(this, 2);
                }
                return;
            }
            this.applyItem(kind, this.getParam(0));
            // Kind 1 ends here after its sound and never reaches the code below.
            if (kind == 1) {
                GameCanvas.playSoundSlot(11);
                GameCanvas.writeFlag(this.speed, 1, kind == 5);
                GameCanvas.releaseSprite(this);
                return;
            }
            short flagBits;
            // Bit 2 of slot 1 starts a delayed animation on the hero. Bit 1 moves on to slot 2's
            // value instead of releasing the sprite.
            if (((flagBits = this.getParam(1)) & 2) != 0) {
                GameCanvas.hero.startFloat(GameCanvas.getStat(2));
                GameCanvas.hero.spawnChild(GameCanvas.getSheet(14, 2), 0, 2, GameCanvas.hero.posX, GameCanvas.hero.posY, 11, 40960);
            }
            if ((flagBits & 1) != 0) {
                this.setSuspendTimer(this.getParam(2));
                this.clearBusyFlags();
            } else {
                if (kind != 1) {
                    // Kind 0 with stat 0 at zero moves upward at 2560 and waits in phase 25 until
                    // updateMoving sees it high enough.
                    if (kind == 0 && GameCanvas.getStat(0) == 0) {
                        this.ensureMotionState();
                        this.velocity[3] = -2560;
                        this.setRangeY(-2560, 2560);
                        this.behaviorFlags |= 64;
                        this.phase = 25;
                        return;
                    }
                    int templateValue;
                    // taken for good, also when it plays its taken animation first
                    GameCanvas.writeFlag(this.speed, 1, kind == 5);
                    if ((templateValue = this.getTemplateValue(13)) >= 0) {
                        this.animation = GameCanvas.getSheet(10, 2);
                        this.deactivate();
                        this.enterState(templateValue);
                    } else {
                        GameCanvas.releaseSprite(this);
                    }
                }
                if (kind != 0) {
                    GameCanvas.playSoundSlot(11);
                }
            }
            // Whichever branch ran, the sprite stops and its behaviour flags are cleared.
            this.resetVelocity();
            this.behaviorFlags = 0;
        }
    }

    static final void resetMapState() {
        GameCanvas.hero.cooldown2 = 0;
        GameCanvas.setStat(6, 0, false);
    }

    /**
     * True while the hero's cooldown2 runs or stat 6 is nonzero; resetMapState clears both.
     */
    static final boolean isMoving() {
        if (GameCanvas.hero.cooldown2 > 0 || hasPendingTurn()) {
            return true;
        }
        return false;
    }

    private static boolean hasPendingTurn() {
        if (GameCanvas.getStat(6) != 0) {
            return true;
        }
        return false;
    }

    final void setAnimMode(int value) {
        // Phase 18 means already launched, so the call is ignored. Phase 9 launches once this
        // animation finishes its cycle.
        if (this.phase != 18) {
            this.flags |= 131072;
            this.phase = 9;
            this.setAnimation(value == 1 ? 2 : 1);
        }
    }

    private boolean isSpecialHost() {
        if (this.typeId == 58) {
            return true;
        }
        return false;
    }

    final void updateSpawn() {
        // Phases run 0, 2, 6, 5 and back to 0. The sprite waits for flag 65536, plays animation 1,
        // then moves with velocity[1] of 1024, clamped to 0..5120 vertically, until locked.
        switch (this.phase) {
            case 0:
                this.flags &= -131073;
                this.takePendingFlag(65536);
                this.behaviorFlags = 16777220;
                this.phase = 2;
                break;
            case 2:
                if (this.takePendingFlag(65536)) {
                    this.flags |= 131072;
                    this.setAnimation(1);
                    this.phase = 6;
                }
                break;
            case 5:
                if (this.hasLanded()) {
                    this.behaviorFlags &= -5;
                    this.flags &= -131073;
                    this.phase = 0;
                    this.resetVelocity();
                    this.setSuspendTimer(60 + this.animation.frameCount(3));
                    this.enterRecovery(3);
                    GameCanvas.playSoundSlot(13);
                }
                break;
            case 6:
                if (this.hasCycled()) {
                    this.setAnimation(2);
                    this.velocity[1] = 1024;
                    this.setRangeY(0, 5120);
                    this.phase = 5;
                }
        }
    }

    private void checkWeapon() {
        if ((GameCanvas.getStat(1) & this.weaponMask()) != 0) {
            this.setAnimation(this.action + 3);
        }
    }

    private void updateChase() {
        short recordIndex = this.getParam(2);
        switch (this.phase) {
            case 0:
                this.resetVelocity();
                this.phase = 2;
                break;
            case 31:
                this.hurtHeroOnContact();
                // targetX moves left by slot 0 >> 8 pixels each tick in phases 31 and 32.
                this.targetX -= this.getParam(0) >> 8;
                if (this.cooldown2 > 0) {
                    --this.cooldown2;
                    return;
                }
                this.velocity[0] = 0;
                this.phase = 32;
                this.setRangeX(-this.getParam(0), this.getParam(0));
                this.setAnimation(2);
                break;
            case 32:
                this.targetX -= this.getParam(0) >> 8;
                // Once targetX reaches posX the chase switches to phase 7 in the same tick.
                if (this.targetX <= this.posX) {
                    this.phase = 7;
                }
                // falls through
            case 7: {
                int goal;
                short goalOffsetX = this.getParam(4);
                if (this.phase == 32) {
                    // This evaluates to targetX.
                    goal = GameCanvas.viewX - 64 + (this.targetX - (GameCanvas.viewX - 64));
                } else {
                    // A slot 4 of -1 means chase the hero's x; any other value is an x offset from
                    // viewX - 64.
                    if (goalOffsetX == -1) {
                        goal = GameCanvas.hero.posX;
                    } else {
                        goal = GameCanvas.viewX - 64 + goalOffsetX;
                    }
                }
                if (this.posX > goal) {
                    // Velocity is clamped to slot 0 horizontally and slot 1 vertically, both in
                    // 8.8 units.
                    this.velocity[2] = Math.max(goal - this.posX << 8, -this.getParam(0));
                } else {
                    this.velocity[2] = Math.min(goal - this.posX << 8, this.getParam(0));
                    if (this.phase != 32) {
                        this.setFacing(true);
                    }
                }
                if (this.posY > GameCanvas.hero.posY) {
                    this.velocity[3] = Math.max(GameCanvas.hero.posY - this.posY << 8, -this.getParam(1));
                } else {
                    this.velocity[3] = Math.min(GameCanvas.hero.posY - this.posY << 8, this.getParam(1));
                }
                this.hurtHeroOnContact();
                // A negative slot 2 means no attack.
                if (recordIndex >= 0) {
                    this.launchAttack(recordIndex);
                    this.dropCarried(recordIndex);
                    break;
                }
            }
        }
    }

    private void hurtHeroOnContact() {
        if (this.intersects(this.bounds, GameCanvas.hero.bounds)) {
            this.hurtHero();
        }
    }

    private int computeDropX(int recordIndex) {
        // Reads the second value of pair number counter in row i and adds the same viewX - 64 base
        // that updateChase uses.
        return GameCanvas.recordTable[recordIndex][(this.counter << 1) + 1] + (GameCanvas.viewX - 64);
    }

    private void dropCarried(int recordIndex) {
        if (owner != null && cooldown2 > 0) {
            // The countdown only advances on ticks where GameCanvas.isDragPending() is true.
            if (GameCanvas.isDragPending()) {
                cooldown2--;
            }
            if (cooldown2 == 0) {
                int col = computeDropX(recordIndex);
                int y = GameCanvas.viewY - 54;
                int row = findGround(col, GameCanvas.hero.posY, 8);

                // Positions are in 1/256 pixel units.
                owner.setPosition(col << 8, y << 8);

                Sprite sprite = owner.spawnAt(col, row, 20);

                sprite.flags |= 0x800;
                owner.animation = GameCanvas.getSheet(10, 2);
                owner.setAnimation(16);
                owner.beginAttack(col, row, 256, 1152);
                owner.flags |= 0x800;
                owner = null;
                // Moves to the next record pair for the next launch.
                counter++;
            }
        }
    }

    private void launchAttack(int recordIndex) {
        short[] record = GameCanvas.recordTable[recordIndex];
        // Nothing new starts while a launched sprite is still held.
        if (owner != null) {
            return;
        }
        if (cooldown2 > 0) {
            if (GameCanvas.isDragPending()) {
                cooldown2--;
            }
            if (cooldown2 == 0) {
                owner = createObject(46, posX + 8, posY - 5);
                owner.behavior = 29;
                owner.flags |= 0x20000;
                owner.animation = GameCanvas.getSheet(13, 2);
                owner.setAnimation(0);
                int col = computeDropX(recordIndex);
                int y = GameCanvas.viewY - 54;

                GameCanvas.fillBoundsFromSprite(owner.animation, 0, 0);
                int y2 = y + GameCanvas.anchorRect[3];

                owner.setPosition(col << 8, y2 << 8);
                // Delay before dropCarried releases the sprite.
                cooldown2 = 6;
            }
        } else {
            // Records are read in pairs indexed by counter. A delay of 0 is raised to 1 so a
            // countdown still runs.
            cooldown2 = record[(counter << 1) + 0];
            if (cooldown2 == 0) {
                cooldown2 = 1;
            }
        }
    }

    final void prepareState() {
        flags |= 0xa0;
        phase = 7;
        if (typeId == 49) {
            setParam(0, 1024);
            setParam(1, 0);
            // Slot 2 holds a record index, and a negative value stops launchAttack. For type 49 a
            // zero slot takes the index from animTypes, and any other value turns it off.
            if (getParam(2) == 0) {
                setParam(2, GameCanvas.animTypes[GameCanvas.levelNo - 1]);
            } else {
                setParam(2, -1);
            }
        }
        setRangeX(-getParam(0), getParam(0));
        setRangeY(-getParam(1), getParam(1));
        behaviorFlags |= 0x40;
        counter = 0;
        short recordIndex;
        if ((recordIndex = getParam(2)) >= 0) {
            launchAttack(recordIndex);
        }
    }

    final void stopAndRelease() {
        phase = 2;
        resetVelocity();
        if (owner != null) {
            GameCanvas.releaseSprite(owner);
            owner = null;
        }
    }

    private void hurtHero() {
        short cost;
        if ((cost = getParam(3)) < 0) {
            return;
        }
        if (typeId == 49) {
            applyCost(cost, 30);
            if (currentMode != 10) {
                GameCanvas.hero.launchJump(1, 9, 1536, 2048, 0, 256);
                return;
            }
        } else if (cost > 0) {
            GameCanvas.hero.startTargetedMove(this, cost, false);
        }
    }

    public final void setEntry(int accelX, int duration) {
        // A bomb still held is let go, since the entry's timer below takes cooldown2, its drop
        // countdown.
        stopAndRelease();
        // Fixed point with 8 fraction bits, as used for velocity elsewhere.
        velocity[0] = accelX << 8;
        setRangeX(-2304, 2304);
        cooldown2 = duration;
        targetX = posX;
        phase = 31;
    }

    private void updateWaveCycle() {
        // Releases the hero once it leaves this sprite's box, clearing the bit tryClaim set on it.
        if (owner != null) {
            if (!isWithinReach(this)) {
                owner = null;
                GameCanvas.hero.flags &= 0xefffffff;
            }
        }
        switch (phase) {
        case 0:
            behaviorFlags |= 0x1000004;
            computeSlotRange();
            // Starts on the step whose slot is animFrame2: 0 gives step 0, 1 gives 10, 2 gives 8,
            // 3 gives 6.
            waveIndex = (12 - 2 * animFrame2) % 12;

            // Converts a slot value in thousandths to a count at 12 per unit, rounded. E.g. 250
            // gives 3 and 1000 gives 12. Values under 42 give 0, and startStepWait then leaves
            // phase unchanged.
            startStepWait((readStepDuration() * 12 + 500) / 1000);

            setAnimation(waveSteps[waveIndex]);
            cooldown = 0;
            break;
        case 3:
            if (hasCycled()) {
                advanceStep();
            }
            break;
        case 4:
            if (--counter <= 0) {
                finishStep();
            }
            break;
        }
    }

    private void finishStep() {
        advanceWaveStep();
        phase = 3;
    }

    private void advanceStep() {
        advanceWaveStep();
        int step;
        // Odd steps carry no slot, so the direction advances again to reach an even step.
        if ((step = readStepDuration()) == -1) {
            advanceWaveStep();

        } else {
            startStepWait((step * 12 + 500) / 1000);
        }
    }

    /**
     * Walks waveIndex around the 12-step cycle so that only slots animFrame2..endY are visited.
     * When an even step reaches endY it jumps 4*(3-endY) steps; e.g. endY=2 at step 4 goes to 8,
     * then 9. When it reaches animFrame2 it jumps 4*animFrame2; e.g. animFrame2=1 at step 10 goes
     * to 14, then 15, which wraps to 3.
     */
    private void advanceWaveStep() {
        // With a single usable slot the direction never changes.
        if (animFrame2 == endY) {
            return;
        }

        if (stepSlot() == endY) {
            waveIndex += 4 * (3 - endY);
        } else if (stepSlot() == animFrame2) {
            waveIndex += 4 * animFrame2;
        }

        if (stepSlot() != endY || animFrame2 != endY || stepSlot() != animFrame2) {
            waveIndex++;
        }

        if (waveIndex >= waveSteps.length) {
            waveIndex %= waveSteps.length;
        }
        setAnimation(waveSteps[waveIndex]);
    }

    /**
     * phase moves to 4 only for a positive count. Zero or negative keeps the current phase.
     */
    private void startStepWait(int ticks) {
        counter = ticks;
        if (counter > 0) {
            phase = 4;
        }
    }

    /**
     * Even steps read slot waveFrames[waveIndex], which is the same index stepSlot gives. Odd
     * steps have no slot and return -1.
     */
    private int readStepDuration() {
        if (waveFrames[waveIndex] == -1) {
            return -1;
        }
        return getParam(waveFrames[waveIndex]);
    }

    /**
     * Maps even steps to a slot index along a triangle: steps 0,2,4,6,8,10 give 0,1,2,3,2,1. Odd
     * steps give -1.
     */
    private int stepSlot() {
        if ((waveIndex & 1) != 0) {
            return -1;
        }

        return 3 - Math.abs(waveIndex - 6) / 2;
    }

    /**
     * animFrame2 becomes the number of leading -1 slots among 0..3, and endY the last slot before
     * the trailing -1 run. E.g. slots -1,5,7,-1 give animFrame2=1 and endY=2. If all four are -1,
     * animFrame2=4 and endY stays 3.
     */
    private void computeSlotRange() {
        animFrame2 = 0;
        endY = 3;
        for (int i = 0; i < 4; i++) {
            if (getParam(i) != -1) {
                break;
            }
            animFrame2 = i + 1;
        }
        for (int i = 4; --i > animFrame2;) {
            if (getParam(i) != -1) {
                break;
            }
            endY = i - 1;
        }
    }

    private void attachGraphic(Sprite2 graphic, int anim) {
        flags |= 0x20000;
        animation = graphic;
        setAnimation(anim);
        behavior = 3;
        behaviorFlags = 0;
    }

    private void enterState(int anim) {
        flags |= 0x20000;
        setAnimation(anim);
        behavior = 3;
        behaviorFlags = 0;
    }

    private void enterRecovery(int sequence) {
        flags |= 0x20000;
        setAnimation(sequence);
        behavior = 12;
        behaviorFlags = 0;
    }

    private void releaseWhenCycled() {
        if (hasCycled()) {
            GameCanvas.releaseSprite(this);
        }
    }

    private void restoreModeWhenCycled() {
        if (hasCycled()) {
            behavior = animFrames[4];
            clearBusyFlags();
        }
    }

    private void setSuspendTimer(int value) {
        animFrames[0] = value;
    }

    // Spreads marked cells (-2) to their neighbours, one step per call
    private void propagateFill() {
        if (phase == 0) {
            phase = 2;

            return;
        }
        if (phase == 6) {
            short cols = getParam(3);
            short rows = getParam(4);
            boolean changed = false;
            // A cell marked -2 during this scan at a later column or row is spread in the same
            // call, so one call can cover more than one step. Spreading reaches col-1, col+1 and
            // row+1 only.
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (frameData[col][row] == (byte) 254) {
                        queueCell(col + 1, row);
                        queueCell(col - 1, row);
                        queueCell(col, row + 1);
                        // -3 marks a spread cell. checkCollision treats it as solid and saveMarks
                        // records it.
                        frameData[col][row] = (byte) 253;
                        changed = true;
                    }
                }
            }
            // Once no -2 cell remains, the grid leaves phase 6 and clears the flags set when the
            // spread began.
            if (!changed) {
                flags &= ~0xa0000;
                phase = 2;
            }
        }
    }

    /**
     * Only empty (-1) cells inside the cols x rows grid are passed on. spawnPiece then turns them
     * into -2.
     */
    private void queueCell(int col, int row) {
        if (col < 0 || col >= getParam(3) || row < 0 || row >= getParam(4)) {
            return;
        }
        if (frameData[col][row] != -1) {
            return;
        }
        spawnPiece(col, row, 15, drawLayer);
    }

    private boolean checkCollision(Sprite sprite, int col, int row) {
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        // col and row are in 8-pixel tiles. They become pixel offsets from the grid's top-left
        // before division by the cell size. The point must lie inside bounds so that dx and dy
        // index frameData.
        int cx = (col << 3) - bounds[0];
        int cy = (row << 3) - bounds[1];
        int dx = cx / cellW;
        int dy = cy / cellH;
        if (frameData[dx][dy] == -3) {
            return true;
        }
        // This local flags shadows the field. It holds the option bits from slot 0, while
        // this.flags is the field set below.
        short options = getParam(0);
        if (sprite == GameCanvas.hero) {
            if ((options & 1) != 0 && isHeroInAttackMode()) {
                if (isFlankingTarget(this)) {
                    return false;
                } else {
                    if (currentMode == 5) {
                        GameCanvas.hero.addPendingFlag(1);
                        GameCanvas.hero.flags |= 0x40;
                    }

                    spawnPiece(dx, dy, -1, 12);
                    return true;
                }
            } else if ((options & 2) != 0 && isHitFromBelow(dx, dy)) {
                spawnPiece(dx, dy, -1, 12);
                return true;
            } else if ((options & 4) != 0 && sprite.typeId == 0
                    && isTargetLocked()) {
                lastKey = attackFlags;
                spawnPiece(dx, dy, -1, 12);
                return true;
            }
        }
        if ((sprite.typeId == 13 || sprite.typeId == 26)
                && sprite.phase == 5) {

            spawnPiece(dx, dy, -1, 12);
            return true;
        } else if ((options & 8) != 0 && sprite.isSpecialHost()) {

            // Bit 8 starts a spread instead of breaking the cell. Returning false lets the sprite
            // pass this frame.
            queueCell(dx, dy);
            this.flags |= 0xa0000;
            this.phase = 6;
            return false;
        }
        return false;
    }

    private boolean isHeroInAttackMode() {
        return isAttackMode();
    }

    private boolean isHitFromBelow(int col, int row) {
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int x = bounds[0] + col * cellW;
        int y = bounds[1] + row * cellH;
        setBounds(scratchShorts, x, y, x + cellW, y + cellH);
        // The cell must overlap either the hero's box or that box shifted by its horizontal
        // velocity, and only while velocity[3] is negative.
        if (isBelowAndAligned(GameCanvas.hero.bounds, scratchShorts)) {
            if (GameCanvas.hero.velocity[3] < 0) {
                return true;
            }
        }
        // Velocity is in 1/256 pixel units, hence the shift by 8.
        setBounds(scratchShortsC, GameCanvas.hero.bounds[0] + (GameCanvas.hero.velocity[2] >> 8),
                GameCanvas.hero.bounds[1],
                GameCanvas.hero.bounds[2] + (GameCanvas.hero.velocity[2] >> 8),
                GameCanvas.hero.bounds[3]);
        if (isBelowAndAligned(scratchShortsC, scratchShorts)) {
            if (GameCanvas.hero.velocity[3] < 0) {

                return true;
            }
        }
        return false;
    }

    private boolean isTargetLocked() {
        if ((lastKey != -1 && lastKey != attackFlags)
                || currentMode != 7) {

            return false;
        }
        return true;
    }

    // True when a's top is not above b's bottom and the horizontal offset fits within the wider span
    private static boolean isBelowAndAligned(short[] a, short[] b) {
        if (a[1] < b[3]) {
            return false;
        }
        int dminX = (b[0] - a[0]);
        int dmaxX = (b[2] - a[2]);
        int maxAx = Math.max(b[2] - b[0], a[2] - a[0]);
        if (Math.abs(Math.max(dmaxX, dminX)) <= maxAx) {
            return true;
        }
        return false;
    }

    private void spawnPiece(int dx, int dy, int effectId, int drawLayer) {
        // The sound plays at most once per 5 counts of GameCanvas.soundCooldown.
        if (GameCanvas.soundCooldown <= 0) {
            GameCanvas.playSoundSlot(1);
            GameCanvas.soundCooldown = 5;
        }
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int left = bounds[0] + dx * cellW;
        int top = bounds[1] + dy * cellH;
        // New sprites are anchored at the bottom centre of the cell.
        int cx = left + (cellW >> 1);
        int cy = top + cellH;
        short slot = getParam(1);

        Sprite sprite = createWithFlags(animation, slot, cx, cy, drawLayer,
                8192);
        if (effectId >= 0) {
            sprite.spawnEffectAt(effectId, cx, cy, drawLayer, 8192);
        }
        setBounds(scratchShorts, left, top, left + cellW, top + cellH);
        GameCanvas.markTiles(3, getTemplateValue(12), scratchShorts);
        // The old value is read before the cell becomes -2, so a stored stage spawns its piece
        // once.
        byte stage = frameData[dx][dy];
        frameData[dx][dy] = (byte) 254;
        if (stage >= 0) {
            if (GameCanvas.isFlagClear(GameCanvas.hiddenItemFlags, stage, -1)) {
                Sprite spawned = createObject(recordType(stage), cx, cy);
                spawned.setFlagBits(0x2000000, stage);
                initPiece(spawned);
            }
        }
    }

    private static void initPiece(Sprite sprite) {
        sprite.ensureMotionState();
        switch (sprite.typeId) {
        case 2:
            sprite.waitThen(12, 7);
            sprite.behaviorFlags = 16777280;
            sprite.setRangeX(-1280, 1280);
            sprite.setRangeY(-1280, 1280);
            sprite.flags |= 0xa0010;
            break;
        case 8:
            sprite.behaviorFlags = 16777217;
            break;

        }

        // Applied to every piece after its type-specific setup.
        sprite.pauseFor(6);
        sprite.flags |= 0x80;
    }

    private void layoutGrid(boolean setPos) {
        short cols = getParam(3);
        short rows = getParam(4);
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int gridW = cols * cellW;
        int gridH = rows * cellH;
        int snapX = (posX / cellW) * cellW;
        int snapY = (((posY - (cellH >> 1)) / cellH) * cellH);
        if (setPos) {

            // Snaps to the cell grid and anchors posX at the grid's horizontal centre and posY at
            // its bottom. E.g. cellW 16, cols 3 and posX 37 give snapX 32 and posX 56.
            posX = snapX + (gridW >> 1);
            posY = snapY + gridH;
        }
        setBounds(bounds, posX - (gridW >> 1), posY - gridH,
                posX + (gridW >> 1), posY);
        if (setPos) {
            GameCanvas.markTiles(3, 0x4000 | attackFlags, bounds);
            // The first index runs along x (gridW = cols * cellW) and the second along y. Every
            // cell starts empty at -1. The other values are -2 (pending spread), -3 (spread), and
            // 0 or more, which spawnPiece reads as a stage.
            frameData = new byte[cols][];
            for (int col = 0; col < cols; col++) {
                frameData[col] = new byte[rows];
                for (int row = 0; row < rows; row++) {
                    frameData[col][row] = -1;
                }
            }
        } else {
            GameCanvas.markTiles(3, -1, bounds);
        }
    }

    private void drawGrid() {
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int firstStart = 0;
        int secondStart = 0;
        int cols = getParam(3);
        int rows = getParam(4);
        int offX = GameCanvas.layerLeftX(2);
        int offY = GameCanvas.layerEdgeY(2, true);
        int x0 = bounds[0] - offX;
        int y0 = bounds[1] - offY;
        // Cells left of or above the view are skipped. The remainder keeps the first drawn cell's
        // partial offset.
        if (x0 < 0) {
            firstStart = -x0 / cellW;
            x0 %= cellW;
        }
        if (y0 < 0) {
            secondStart = -y0 / cellH;
            y0 %= cellH;
        }
        int x1 = bounds[2] - offX;
        int y1 = bounds[3] - offY;
        if (x1 > 128) {
            cols -= (x1 - 128) / cellW;
        }
        if (y1 > 108) {
            rows -= (y1 - 108) / cellH;
        }
        x0 += 0;
        y0 += 20;
        int cx = x0 + (cellW >> 1);
        int cy = y0 + cellH;
        int drawX = cx;
        int savedAction = action;
        short special = getParam(6);
        for (int col = firstStart; col < cols; col++) {
            int drawY = cy;
            byte[] cells = frameData[col];
            for (int row = secondStart; row < rows; row++) {
                setAnimation(row == 0 && special != -1 ? special : savedAction);

                // Only -1 and stage cells are drawn; -2 and -3 cells are not.
                if (cells[row] >= -1) {

                    drawFrame(drawX, drawY, 0);

                }
                drawY += cellH;
            }
            drawX += cellW;
        }
        // The action is switched per cell, so the saved one is restored after drawing.
        setAnimation(savedAction);
    }

    /**
     * Arrays are kept across calls and only the count is reset, so old values stay until
     * overwritten.
     */
    static final void initIdTable() {
        if (pathShorts == null) {
            pathShorts = new short[32];
        }
        if (pathInts == null) {
            pathInts = new int[32];
        }
        pathLength = 0;
    }

    /**
     * Zeroes only the live entries before emptying the table.
     */
    static final void clearIdTable() {
        for (int i = 0; i < pathLength; i++) {
            pathInts[i] = 0;
        }
        pathLength = 0;
    }

    /**
     * Each id is added once. The tables hold 32 entries and are not grown here.
     */
    private static void registerId(int id) {
        if (findId(id) == -1) {
            pathShorts[pathLength] = (short) id;
            pathInts[pathLength] = 0;
            pathLength++;
        }
    }

    private void markCell(int dx, int dy) {
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int left = bounds[0] + dx * cellW;
        int top = bounds[1] + dy * cellH;
        setBounds(scratchShorts, left, top, left + cellW, top + cellH);
        GameCanvas.markTiles(3, getTemplateValue(12), scratchShorts);
    }

    private void restoreMarks() {
        // Expects attackFlags to have been added with registerId; otherwise findId returns -1.
        int index = findId(attackFlags);
        int bits = pathInts[index];
        int bit = 0;
        for (int first = 0; first < frameData.length; first++) {
            for (int second = 0; second < frameData[first].length; second++) {
                if ((bits & (1 << bit)) != 0) {
                    frameData[first][second] = (byte) 253;
                    markCell(first, second);
                }
                bit++;
            }
        }
    }

    /**
     * One bit per cell, in row-major order of frameData. Both -2 and -3 cells are saved, and
     * restoreMarks brings them back as -3. Java masks int shifts to 5 bits, so a grid of more than
     * 32 cells reuses bits from bit 0.
     */
    private void saveMarks() {
        int index;
        if ((index = findId(attackFlags)) == -1) {
            return;
        }
        pathInts[index] = 0;
        int bit = 0;
        for (int first = 0; first < frameData.length; first++) {
            for (int second = 0; second < frameData[first].length; second++) {
                int mask = 1 << bit;
                if (frameData[first][second] == (byte) 254
                        || frameData[first][second] == (byte) 253) {
                    pathInts[index] |= mask;
                }
                bit++;
            }
        }
    }

    static final int findId(int id) {
        for (int index = 0; index < pathLength; index++) {
            if (pathShorts[index] == id) {
                return index;
            }
        }
        return -1;
    }

    private void updateMovingPlatform() {
        if (isSwimming()) {
            releaseOccupant();
        }
        loadTableRow(targetIndex);
        int tableSlot = findTableIndex(resultSlots[2]);
        // The top bit of phase marks a countdown started by tryClaim, and the low 24 bits hold the
        // state. The countdown does not run in states 9 and 13.
        if ((phase & 0x80000000) != 0 && (phase & 0xffffff) != 9
                && (phase & 0xffffff) != 13) {
            counter--;

            if (counter <= 0) {
                if ((flags & 0x2000000) != 0) {
                    enterAlert();
                } else if ((flags & 0x10000) != 0) {
                    enterCollapse();
                }
            }
        }
        switch (phase & 0xffffff) {
        case 0:
            behaviorFlags = 0;
            behaviorFlags |= 0x40;
            behaviorFlags |= 4;
            int firstRow = findTableIndex(getParam(1));

            resetVelocity();
            if (isValidIndex(firstRow)) {
                setTarget(firstRow);

                beginMove();
            } else {
                phase = 2;
            }
            // Sets the countdown length for the later alert (0x2000000) or collapse (0x10000),
            // which runs once tryClaim sets the top bit.
            if ((flags & 0x2000000) != 0) {
                counter = 12;
            } else if ((flags & 0x10000) != 0) {
                counter = 6;
            }
            saveState(posX, posY, action);
            break;
        case 2:
            behaviorFlags |= 4;
            resetVelocity();
            break;
        case 3:
            behaviorFlags |= 0x100;
            behaviorFlags |= 0x1000000;
            if (reachWaypoint(targetIndex)) {
                resetVelocity();
                setTarget(tableSlot);

                // resultSlots[4] in thousandths becomes a count at 12 per unit, rounded.
                setDelayedState((resultSlots[4] * 12 + 500) / 1000);
                behaviorFlags &= ~0x100;
                behaviorFlags &= 0xfeffffff;
            }
            break;
        case 4:
            cooldown2--;
            if (cooldown2 <= 0) {
                beginMove();
            }
            break;
        case 9:
            setAnimation(4);
            setRangeY(-1, 1);
            if (isLevelWith(this)) {
                playerRef = GameCanvas.hero;
                behaviorFlags &= ~0x100;
            }
            if (playerRef != null) {
                handleCollision(playerRef);
            }
            if (hasLanded()) {
                behaviorFlags &= ~4;
                resetToSpawn();
            }
            break;
        case 13:
            if (hasLanded()) {
                resetToSpawn();

            }
            // enterCollapse starts velocity[3] at 0x300. Once it is zero or below, the fall
            // begins.
            if (velocity[3] <= 0) {
                enterFall();
            }
            break;
        case 14:
            // animFrame2 holds the height stored by enterCollapse. When the next step would reach
            // or pass it, velocity[3] is cut so the step ends exactly there. Velocity is in 1/256
            // units.
            if (posY == animFrame2) {
                resetVelocity();
                setPhase(0, false);
            } else if ((posY + (velocity[3] >> 8)) <= animFrame2) {
                resetVelocity();
                velocity[3] = ((animFrame2 - posY)) << 8;
                setPhase(0, false);
            } else if (posY <= animFrame2 + (bounds[3] - bounds[1])) {
                queueAnimation(2, 0, false);
            }
            break;
        }
    }

    private void beginMove() {
        resetVelocity();
        if (isValidIndex(targetIndex)) {
            loadTableRow(targetIndex);
            int step = getParam(0) << 8;
            setRangeY(-step, step);
            setRangeX(-step, step);
            setVelocityTowards(resultSlots[0], resultSlots[1], 256, step);
            setPhase(3, false);
        } else {
            setPhase(2, false);
        }
    }

    private void setDelayedState(int timer) {
        if (timer > 0) {
            cooldown2 = timer;
            setPhase(4, false);
        } else {
            beginMove();
        }
    }

    private void enterAlert() {
        behaviorFlags = 16777479;
        setRangeY(-2560, 2560);
        setPhase(9, true);
        resetVelocity();
        flags |= 0x20000;
    }

    private void enterCollapse() {
        queueAnimation(1, 3, false);
        resetVelocity();
        behaviorFlags = 68;
        setRangeY(-2560, 2560);
        setRangeX(0, 0);
        velocity[3] = 0x300;
        velocity[1] = -32;
        // Clearing the top bit stops the countdown that led here.
        phase &= 0x7fffffff;
        setPhase(13, true);
        animFrame2 = posY;
    }

    private void enterFall() {
        resetVelocity();
        behaviorFlags = 64;
        setRangeY(-512, 512);
        setRangeX(0, 0);
        velocity[3] = -512;
        velocity[1] = -512;
        setPhase(14, true);
    }

    private void releaseOccupant() {
        if (owner != null) {
            owner = null;
            GameCanvas.hero.flags &= 0xefffffff;
        }
    }

    private boolean isInActiveState() {
        int state;
        return (state = phase & 0xffffff) != 9 && state != 13 && state != 14;
    }

    /**
     * Only mode 8 can be claimed, and only while not locked, unowned and outside states 9, 13 and
     * 14. Returns true whenever the hero is the owner, including after an earlier claim.
     */
    private boolean tryClaim() {
        if (this.behavior == 8) {
            if (!hasLanded()) {
                int state = phase & 0xffffff;
                if (owner == null && isInActiveState()) {
                    owner = GameCanvas.hero;
                    GameCanvas.hero.flags |= 0x10000000;
                    if ((flags & 0x2000000) != 0
                            && (state == 2 || state == 3)) {
                        // Starts the updateMovingPlatform countdown. Only states 2 and 3 begin it.
                        phase |= 0x80000000;
                        setAnimation(1);
                    } else if ((flags & 0x10000) != 0
                            && (state == 2 || state == 3)) {
                        phase |= 0x80000000;
                    }
                }
            }
        }
        if (owner == GameCanvas.hero) {
            return true;
        }
        return false;
    }

    private void resetToSpawn() {
        releaseOccupant();
        animFrames[0] = animation.frameCount(2) + 12;
        enterRecovery(2);
        spawnEffect(6, 11, 57344);
    }

    private static boolean isWithinReach(Sprite sprite) {
        // bodyBoxes is refreshed before each test so the check uses the current bounds.
        sprite.copyBoundsTo(sprite.bodyBoxes);
        return containsPoint(sprite.bodyBoxes, GameCanvas.hero.posX,
                GameCanvas.hero.posY);
    }

    private static boolean isFlankingTarget(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);
        if ((!containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[0],
                GameCanvas.hero.posY) && !containsPoint(sprite.bodyBoxes,
                GameCanvas.hero.bounds[2], GameCanvas.hero.posY))
                || GameCanvas.hero.posY > sprite.bodyBoxes[1]) {
            return false;
        }
        return true;
    }

    private static boolean isAbove(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);
        if (containsPoint(sprite.bodyBoxes, GameCanvas.hero.posX,
                GameCanvas.hero.posY)
                && GameCanvas.hero.posY <= sprite.bodyBoxes[1]) {
            return true;
        }
        return false;
    }

    private static boolean spansLedge(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);
        if (containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[0],
                GameCanvas.hero.bounds[3])
                && containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[2],
                        GameCanvas.hero.bounds[3])) {
            return true;
        }
        return false;
    }

    private static boolean isLevelWith(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);
        return containsPoint(sprite.bodyBoxes, GameCanvas.hero.posX,
                GameCanvas.hero.bounds[1]);
    }

    private static boolean isOnFloor(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);

        if ((containsPoint(sprite.bodyBoxes, GameCanvas.hero.posX,
                GameCanvas.hero.bounds[1]))
                || (containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[0]
                        + 1, GameCanvas.hero.bounds[1]))
                || (containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[2]
                        - 1, GameCanvas.hero.bounds[1]))) {
            return true;
        }
        return false;
    }

    /**
     * Reads bodyBoxes as left by the last copyBoundsTo and does not refresh them.
     */
    private static boolean spansFloor(Sprite sprite) {
        if (containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[0],
                GameCanvas.hero.bounds[1])
                && containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[2],
                        GameCanvas.hero.bounds[1])) {
            return true;
        }
        return false;
    }

    private void handleCollision(Sprite sprite) {
        switch (sprite.behavior) {
        case 0:
            if ((flags & 0x40000000) != 0) {
                sprite.startTargetedMove(this, 1, false);
            }
            resetToSpawn();
            break;
        case 6:
            // Mode 6 only sets a flag on the sprite and leaves this one in place.
            sprite.addPendingFlag(8);
            return;
        }
    }

    // Replaces the whole phase, or only its low 24 bits while keeping the high flag bits.
    private void setPhase(int value, boolean replace) {
        if (replace) {
            this.phase = value;
            return;
        }
        // The upper eight bits, including 0x80000000 set by advanceFrameIfIdle, survive; value
        // must fit in 24 bits or its upper bits are ORed into them.
        this.phase = this.phase & ~0xffffff | value;
    }

    private void requestNextFrame() {
        advanceFrameIfIdle();
    }

    private int findSavedIndex(int id) {
        for (int i = 0; i < mapCursor; i++) {
            // Only the low 16 bits are compared, so ids equal there share one slot.
            if ((mapShorts[i] & 0xffff) == (id & 0xffff)) {
                return i;
            }
        }
        return -1;
    }

    // Stores the heading after this trip under this object's id.
    private void saveDirection(int dir) {
        int index;
        if ((index = findSavedIndex(attackFlags)) == -1) {
            mapShorts[mapCursor] = (short) (attackFlags & 0xffff);
            index = mapCursor;
            mapCursor++;
        }
        mapBytes[index] = (byte) dir;
    }

    private void restoreDirection() {
        int index;
        if ((index = findSavedIndex(attackFlags)) != -1) {
            moveDir = mapBytes[index];
        }
    }

    private void updateLift() {
        switch (phase) {
            case 0:
                restoreDirection();
                phase = 2;
                GameCanvas.markTiles(3, 22, bounds);
                return;
            case 3:
                if (moveDir == -1) {
                    if (posX > targetX) {
                        // The shift binds looser than the minus, so the whole remaining distance
                        // goes to 1/256 units: 3 pixels gives 768.
                        velocity[2] = -GameCanvas.clampValue(1280, 0, posX - targetX << 8);
                        setRangeX(velocity[2], -velocity[2]);
                        return;
                    }
                    reverseLift();
                    resetVelocity();
                    return;
                }
                if (posX < targetX) {
                    velocity[2] = GameCanvas.clampValue(1280, 0, targetX - posX << 8);
                    setRangeX(-velocity[2], velocity[2]);
                    return;
                }
                reverseLift();
                resetVelocity();
                break;
            default:
                break;
        }
    }

    final void releaseArea() {
        if (behavior == 14) {
            GameCanvas.markTiles(3, -1, bounds);
        }
    }

    // Snaps to the target end and swaps the two ends for the next trip.
    private void reverseLift() {
        phase = 2;
        // The old box is unmarked before posX moves and the new one marked after, so no mark is
        // left at the start end.
        GameCanvas.markTiles(3, -1, bounds);
        posX = targetX;
        int width = getWidth();
        // Width is read before the edges change; the box is recentred on the new posX at the same
        // width.
        bounds[0] = (short) (posX - (width >> 1));
        bounds[2] = (short) (bounds[0] + width);
        GameCanvas.markTiles(3, 22, bounds);
        targetX = startX;
        startX = posX;
        moveDir = -moveDir;
    }

    private void checkLiftRide(int input) {
        if ((input & 0x10) != 0 && currentMode == 5) {
            // The lift must lie wholly left of the hero, point left, and not yet be at its target.
            if (isLeftOf(GameCanvas.hero) && moveDir == -1 && posX > targetX) {
                phase = 3;
                saveDirection(1);
                // The area stays unmarked for the whole trip; reverseLift marks it again at the
                // far end.
                GameCanvas.markTiles(3, -1, bounds);
                GameCanvas.hero.resetVelocity();
                GameCanvas.hero.setMode(0);
                GameCanvas.hero.queueAction(40, 0);
                return;
            }
            if (isRightOf(GameCanvas.hero) && moveDir == 1 && posX < targetX) {
                phase = 3;
                saveDirection(-1);
                GameCanvas.markTiles(3, -1, bounds);
                GameCanvas.hero.resetVelocity();
                GameCanvas.hero.setMode(0);
                GameCanvas.hero.queueAction(40, 0);
            }
        }
    }

    private boolean isLeftOf(Sprite other) {
        if (bounds[2] <= other.bounds[0]) {
            return true;
        }
        return false;
    }

    private boolean isRightOf(Sprite other) {
        if (bounds[0] >= other.bounds[2]) {
            return true;
        }
        return false;
    }

    private void updateCycle() {
        if (isOnFloor(this)) {
            playerRef = GameCanvas.hero;
            GameCanvas.hero.startTargetedMove(this, 1, false);
        }
        // The switch masks off the high flag bits, so state 2 is still matched after
        // advanceFrameIfIdle sets 0x80000000.
        switch (phase & 0xffffff) {
            case 0:
                behaviorFlags = 16778052;
                animFrame2 = bounds[1];
                resetCycle();
                return;
            case 2:
                if ((phase & 0x80000000) != 0 && (phase & 0xffffff) != 9) {
                    counter--;
                    if (counter <= 0) {
                        startFalling();
                        return;
                    }
                }
                break;
            case 4:
                return;
            case 9:
                if (hasCycled()) {
                    beginRest();
                    return;
                }
                refreshFrameBounds();
                return;
            case 18:
                if (--counter < 0) {
                    beginRise();
                    return;
                }
                break;
            case 19:
                if (hasCycled()) {
                    resetCycle();
                    return;
                }
                refreshFrameBounds();
                break;
            default:
                break;
        }
    }

    private void startFalling() {
        setRangeY(-2560, 2560);
        setPhase(9, true);
        resetVelocity();
        setAnimStep(2);
    }

    private void beginRest() {
        setAnimStep(3);
        GameCanvas.fillBoundsFromSprite(animation, action, frameIndex);
        // posY is the bottom anchor: the top stays at baseY and the bottom follows the frame
        // height.
        posY = animFrame2 + GameCanvas.anchorRect[3];
        resizeBounds(GameCanvas.anchorRect[2], GameCanvas.anchorRect[3]);
        counter = (getParam(1) * 12 + 500) / 1000;
        setPhase(18, true);
    }

    private void beginRise() {
        setAnimStep(4);
        GameCanvas.fillBoundsFromSprite(animation, action, frameIndex);
        posY = animFrame2 + GameCanvas.anchorRect[3];
        resizeBounds(GameCanvas.anchorRect[2], GameCanvas.anchorRect[3]);
        setPhase(19, true);
    }

    private void shiftBounds(int dx, int dy) {
        bounds[0] += dx;
        bounds[1] += dy;
        bounds[2] += dx;
        bounds[3] += dy;
    }

    private void refreshFrameBounds() {
        GameCanvas.fillBoundsFromSprite(animation, action, frameIndex);
        posY = animFrame2 + GameCanvas.anchorRect[3];
        // Shifting down by the growth and then raising the top by the same amount keeps the top
        // edge fixed and moves only the bottom: old height 20, new 30 shifts down 10, then the top
        // goes back up 10.
        shiftBounds(0, GameCanvas.anchorRect[3] - getHeight());
        resizeBounds(GameCanvas.anchorRect[2], GameCanvas.anchorRect[3]);
    }

    private void resetCycle() {
        // Same 12/1000 scaling with rounding as the other timers: 1000 gives 12 ticks, 40 gives 0.
        counter = (getParam(0) * 12 + 500) / 1000;
        phase = 2;
        setAnimStep(0);
    }

    // Animations come in groups of five; picks the given step within the current group.
    private void setAnimStep(int offset) {
        // Example: action 12 with offset 3 gives 13.
        setAnimation(action - action % 5 + offset);
    }

    private void advanceFrameIfIdle() {
        // Fires only once per visit to state 2: the high bit blocks a second advance, and it also
        // starts the countdown in updateCycle; resetCycle assigning 2 clears it again.
        if ((phase & 0x80000000) == 0 && (phase & 0xffffff) == 2) {
            phase |= 0x80000000;
            setAnimation(action + 1);
        }
    }

    private void updateBouncer() {
        if (phase == 0) {
            alignToFloor();
            phase = 2;
        }
        // Only a hero at or above the anchor, overlapping, and with velocity[3] not negative is
        // launched.
        if (GameCanvas.hero.posY <= posY && intersects(bounds, GameCanvas.hero.bounds) && GameCanvas.hero.velocity[3] >= 0) {
            setAnimation(1);
            short strength = getParam(0);
            GameCanvas.playSoundSlot(22);
            int height = bounds[3] - bounds[1];
            // Distance from the anchor to the box's vertical centre: top 100, bottom 120 and posY
            // 120 give -10, moved in 1/256 units.
            int offset = bounds[1] + (height >> 1) - posY;
            GameCanvas.hero.moveBy(0, offset << 8);
            // Weak when the strength parameter is 0 or input 27 is not held.
            boolean weak = strength == 0 || !hasInput(27);
            GameCanvas.hero.startSpin(weak);
        }
        if (action == 1 && hasCycled()) {
            setAnimation(0);
        }
    }

    private void updateTriggerZone() {
        flags &= ~0x80;
        boolean triggered = false;
        // Hero posY is its bottom edge, so this tests the hero's vertical centre.
        boolean heroInside = containsPoint(bounds, GameCanvas.hero.posX, GameCanvas.hero.posY - (GameCanvas.hero.getHeight() >> 1));
        if (phase == 6) {
            if (!GameCanvas.isPopupOpen()) {
                GameCanvas.closePopup(getParam(3));
                phase = 2;
                return;
            }
        } else {
            short mode = getParam(2);
            // In pointer mode the camera point is tested instead of the hero.
            if (GameCanvas.isFlyingStage(GameCanvas.levelNo) && containsPoint(bounds, GameCanvas.viewX, GameCanvas.viewY) || !GameCanvas.isFlyingStage(GameCanvas.levelNo) && heroInside) {
                // 99999 marks that no trigger request was made.
                int request = 99999;
                switch (mode) {
                    case 0:
                        triggered = true;
                        break;
                    case 1:
                        request = 327712;
                        break;
                    case 2:
                        if (GameCanvas.hero.velocity[3] == 0 && (currentMode == 0 || currentMode == 6)) {
                            request = 16388;
                        }
                        break;
                    case 3:
                        triggered = hasGlobalFlag(1);
                        break;
                    // facingLeft still holds last frame's inside state here, so this fires only on
                    // the frame the zone is entered.
                    case 5:
                        triggered = !facingLeft;
                        break;
                    case 6:
                        triggered = currentMode == 5;
                        break;
                    case 7:
                        triggered = currentMode == 10;
                        break;
                    default:
                        break;
                }
                // triggered takes the key press only when a mode set a request;
                // clearKeyState runs only when that succeeds.
                if (request != 99999 && (triggered = GameCanvas.isKeyPressed(request))) {
                    GameCanvas.clearKeyState();
                }
            } else if (mode == 4) {
                triggered = facingLeft;
            }
            // For trigger zones facingLeft remembers whether the hero was inside last time.
            facingLeft = heroInside;
            if (triggered) {
                // Parameter 5 equal to 1 needs secondaryEnabled.
                if (getParam(5) == 1 && !GameCanvas.secondaryEnabled) {
                    return;
                }
                if (GameCanvas.hero.isStatDepleted()) {
                    return;
                }
                if (GameCanvas.isPopupOpen()) {
                    return;
                }
                GameCanvas.openPopup(getParam(3));
                // State 6 waits for the popup to close, then closes it by parameter 3 and returns
                // to state 2.
                phase = 6;
                short delay;
                int frames;
                // Scaled by 12/1000 with rounding: 1000 gives 12, 250 gives 3, and anything under
                // 42 gives 0. Every negative delay gives frames of 0 or less, so it goes to the
                // branch below.
                if ((frames = ((delay = getParam(4)) * 12 + 500) / 1000) > 0) {
                    pauseFor(frames);
                    return;
                }
                if (delay < 0) {
                    GameCanvas.scheduleEvent(attackFlags, 160);
                    // tickSavedState ignores negative values, so this pause has no timeout of its
                    // own.
                    pauseFor(-1);
                }
            }
        }
    }

    private void initArea() {
        short width = getParam(0);
        short height = getParam(1);
        setBounds(bounds, posX, posY, posX + width, posY + height);
        // posX and posY become the bottom centre: posX 10 with width 30 gives box 10..40 and posX
        // 25.
        posX += width >> 1;
        posY += height;
        // From here on parameter 3 holds the looked-up value and is read as is.
        setParam(3, GameCanvas.findPopup(getParam(3)));
        GameCanvas.closePopup(getParam(3));
        phase = 2;
    }

    private void checkGrab() {
        if (!isLocked()) {
            if (isFirstAnim() && !isUnlinked() && spansLedge(this)) {
                considerCandidate(this, 3);
                return;
            }
            if (!isUnlinked() && spansFloor(this)) {
                considerCandidate(this, 3);
                adoptCandidate();
                target.startClimb(0);
                addLock(Integer.MAX_VALUE);
            }
        }
    }

    private boolean isFirstAnim() {
        if (action == 0) {
            return true;
        }
        return false;
    }

    private boolean isUnlinked() {
        if (getParam(0) == -1) {
            return true;
        }
        return false;
    }

    private void warpTo(int x, int y) {
        setPosition(x << 8, y << 8);
        if (this == GameCanvas.hero) {
            GameCanvas.hero.syncAfterWarp();
            setMode(0);
        }
    }

    private void placeOther(Sprite other, int side) {
        if (isFirstAnim()) {
            if (side == 0) {
                // The shift applies to the whole sum; setPosition takes 1/256 units.
                other.setPosition(posX << 8, posY + (other.getHeight() - getHeight() + 1) << 8);
            } else {
                other.setPosition(posX << 8, posY - getHeight() << 8);
            }
        } else if (side == 0) {
            other.setPosition(posX << 8, posY << 8);
        } else {
            other.setPosition(posX << 8, posY + (other.getHeight() + 1) << 8);
        }
        GameCanvas.positionChanged = true;
    }

    private void startClimb(int side) {
        GameCanvas.playSoundSlot(10);
        GameCanvas.hero.resetVelocity();
        GameCanvas.hero.setMode(0);
        GameCanvas.positionChanged = true;
        GameCanvas.hero.flags |= 0x200000;
        if (isFirstAnim()) {
            // The first animation climbs from the top edge, others from the bottom, and the queued
            // action for each side is swapped.
            GameCanvas.climbY = bounds[1];
            GameCanvas.climbSide = 0;
            GameCanvas.hero.queueAction(side == 0 ? 23 : 24, 0);
        } else {
            GameCanvas.climbY = bounds[3];
            GameCanvas.climbSide = 2;
            GameCanvas.hero.queueAction(side == 0 ? 24 : 23, 0);
        }
        GameCanvas.hero.behaviorFlags = 0;
    }

    static final void clearCandidate() {
        candidate = null;
        // 6 is above every kind, so the next candidate is taken.
        candidateKind = 6;
    }

    private void pauseFor(int frames) {
        saveState(-1, -1, -1);
        clearBusyFlags();
        // A value of 0 or more marks the sprite suspended; tickSavedState restores it when the
        // count reaches 0.
        animFrames[0] = frames;
    }

    private void armTimer(int frames) {
        clearBusyFlags();
        animFrames[0] = frames;
    }

    public final void clearBusyFlags() {
        flags &= ~0x20;
        flags &= ~0x80;
        removeChild();
    }

    public final void restoreSavedState() {
        flags |= 0x20;
        flags |= 0x80;
        if (animFrames[1] != -1) {
            setPosition(animFrames[1] << 8, animFrames[2] << 8);
            setAnimation(animFrames[3]);
            facingLeft = animFrames[5] != 0;
            setFacing(facingLeft);
            resetVelocity();
            phase = 0;
            behaviorFlags = 0;
        }
        if (animFrames != null) {
            animFrames[0] = -1;
        }
    }

    final boolean isSuspended() {
        // && binds tighter than ||: any one of the four conditions suspends.
        if (animFrames != null && animFrames[0] >= 0 || behavior != 6 && phase == 8 && cooldown2 > 0 || this == target || this == candidate) {
            return true;
        }
        return false;
    }

    private void tickSavedState() {
        if (animFrames != null && animFrames[0] >= 0) {
            animFrames[0]--;
            if (animFrames[0] <= 0) {
                restoreSavedState();
            }
        }
    }

    private void tickWait() {
        // State 8 is the wait state; category 6 never leaves it here.
        if (behavior != 6 && phase == 8 && --cooldown2 <= 0) {
            phase = cooldown;
        }
    }

    /**
     * The previous phase is not kept; resumePhase is what the wait returns to.
     */
    private void waitThen(int waitTimer, int resumePhase) {
        this.cooldown2 = waitTimer;
        this.cooldown = resumePhase;
        phase = 8;
    }

    final void setFacing(boolean facingLeft) {
        this.facingLeft = facingLeft;
        if (this.facingLeft) {
            // Bit 1 of drawFlags mirrors the drawing.
            animFlags |= 1;
            return;
        }
        animFlags &= ~1;
    }

    final short getParam(int index) {
        return extraData[index];
    }

    private void setParam(int index, int value) {
        extraData[index] = (short) value;
    }

    // Grows the box to the given size, keeping it centred horizontally and anchored at the bottom.
    private void resizeBounds(int width, int height) {
        int growX = width - getWidth();
        int growY = height - getHeight();
        // Odd growth loses a pixel: growing by 5 moves each side by 2, so the width grows by 4.
        // bounds[3] is never moved.
        bounds[0] -= (short) (growX >> 1);
        bounds[1] -= (short) growY;
        bounds[2] += (short) (growX >> 1);
    }

    private void setHitBox(int x, int y, int width, int height) {
        if (altBounds == null) {
            altBounds = new short[4];
        }
        if (facingLeft != ((flags & 1) != 0)) {
            // Mirrors the box about posX: x 5 with width 10 spans posX+5..posX+15, mirrored it
            // spans posX-15..posX-5.
            x = -width - x;
        }
        altBounds[0] = (short) (posX + x);
        altBounds[1] = (short) (posY + y);
        altBounds[2] = (short) (altBounds[0] + width);
        altBounds[3] = (short) (altBounds[1] + height);
    }

    private void setCenteredHitBox(int width, int height, int divisor) {
        if (altBounds == null) {
            altBounds = new short[4];
        }
        // Width 40, divisor 4 and own width 20 give offset 20, so the box spans posX-20..posX+20.
        // Divisor 0 starts the box at posX.
        int offset = divisor == 0 ? 0 : width / divisor + (getWidth() >> 1);
        if (facingLeft != ((flags & 1) != 0)) {
            offset = width - offset;
        }
        altBounds[0] = (short) (posX - offset);
        // The box ends at posY, so it sits above the anchor.
        altBounds[1] = (short) (posY - height);
        altBounds[2] = (short) (altBounds[0] + width);
        altBounds[3] = (short) (altBounds[1] + height);
    }

    /**
     * Edges are inclusive: boxes that only touch count as intersecting.
     */
    static final boolean intersects(short[] first, short[] second) {
        if (first[0] > second[2]) {
            return false;
        }
        if (first[2] < second[0]) {
            return false;
        }
        if (first[1] > second[3]) {
            return false;
        }
        if (first[3] < second[1]) {
            return false;
        }
        return true;
    }

    private int overlapX(Sprite other) {
        int dx = posX - other.posX;
        // Sum of half widths minus centre distance, positive when overlapping: halves 8 and 6 with
        // centres 10 apart give 4.
        return (bounds[2] - bounds[0] >> 1) + (other.bounds[2] - other.bounds[0] >> 1) - Math.abs(dx);
    }

    private int overlapY(Sprite other) {
        int dy = posY - other.posY;
        int height = bounds[3] - bounds[1];
        int otherHeight = other.bounds[3] - other.bounds[1];
        int overlap = 0;
        // With dy 0 the result is 0. Height 20 and dy 5 give 15.
        if (dy > 0) {
            overlap = height - Math.abs(dy);
        } else if (dy < 0) {
            overlap = otherHeight - Math.abs(dy);
        }
        return overlap;
    }

    private static boolean containsPoint(short[] box, int x, int y) {
        if (box[0] <= x && box[2] >= x && box[1] <= y && box[3] >= y) {
            return true;
        }
        return false;
    }

    private boolean startTargetedMove(Sprite target, int cost, boolean force) {
        // Overlap in 1/256 units plus a margin of 1280, or 2560 when isSwimming, pushing away from
        // the target's side.
        int moveX = (overlapX(target) << 8) + (isSwimming() ? 2560 : 1280);
        if (posX <= target.posX) {
            moveX = -moveX;
        }
        int moveY = 0;
        if (isSwimming()) {
            moveY = (overlapY(target) << 8) + 2560;
            if (posY <= target.posY) {
                moveY = -moveY;
            }
            // Within 5 pixels on an axis, that axis gets no push.
            if (Math.abs(posX - target.posX) <= 5) {
                moveX = 0;
            }
            if (Math.abs(posY - target.posY) <= 5) {
                moveY = 0;
            }
        }
        return tryStartMove(moveX, moveY, cost, force);
    }

    private boolean tryStartMove(int dx, int dy, int cost, boolean force) {
        // Returns true whenever stat 3 is positive and currentMode is not 9, even if no move
        // starts because one is running and force is false.
        if (currentMode != 9 && GameCanvas.getStat(3) > 0) {
            if (!isMoving() || force) {
                applyCost(cost, 30);
                // moveParams is one shared static buffer, filled before setMode(9).
                moveParams[0] = velocity[4] + dx;
                if (isSwimming()) {
                    moveParams[1] = 33;
                    moveParams[2] = 13;
                    moveParams[3] = velocity[5] + dy;
                } else {
                    moveParams[1] = modeAnim(9);
                    moveParams[2] = 0;
                    moveParams[3] = velocity[5];
                }
                setMode(9);
            }
            return true;
        }
        return false;
    }

    private static void applyCost(int amount, int waitTimer) {
        // Costs nothing while a move runs or when amount is 0.
        if (!isMoving() && amount != 0) {
            GameCanvas.hero.cooldown2 = waitTimer;
            GameCanvas.setStat(3, GameCanvas.getStat(3) - GameCanvas.scaleByDifficulty(amount, true), false);
        }
    }

    static final void setGlobalFlag(int mask) {
        globalFlags |= mask;
    }

    private static boolean hasGlobalFlag(int mask) {
        if ((globalFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void setPersistentFlag(int mask) {
        clock |= mask;
    }

    private void addPendingFlag(int mask) {
        pendingFlags |= mask;
    }

    private boolean hasPendingFlag(int mask) {
        if ((pendingFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    // Clears the flags and reports whether any of them were set.
    private boolean takePendingFlag(int mask) {
        if ((pendingFlags & mask) != 0) {
            pendingFlags &= ~mask;
            return true;
        }
        return false;
    }

    private boolean isStatDepleted() {
        if (GameCanvas.getStat(3) <= 0) {
            return true;
        }
        return false;
    }

    final void kill() {
        // Runs only while stat 3 is still positive.
        if (!isStatDepleted()) {
            GameCanvas.setStat(3, 0, false);
            die();
        }
    }

    private void die() {
        if (GameCanvas.hero == this) {
            GameCanvas.setStat(3, 0, false);
            setRangeX(0, 0);
            setRangeY(0, 0);
            resetVelocity();
            inverted = false;
            GameCanvas.setStat(2, 0, false);
            GameCanvas.resetMainSound(-1);
            GameCanvas.playSoundSlot(6);
            if (behavior == 0) {
                queueAction(swimming ? 33 : 7, 16777234);
                GameCanvas.hero.cooldown2 = 0;
                setGlobalFlag(2);
                GameCanvas.hero.cooldown2 = 30;
                GameCanvas.musicTrack = -1;
            } else {
                GameCanvas.replaceScreen(18);
            }
            flags &= ~0x202;
            GameCanvas.holdCamera();
            removeChild();
            return;
        }
        // Non-hero sprites only move to state 1.
        phase = 1;
    }

    /**
     * Returns 3 beyond the range and 0 within it: 128 normally, 256 for type 33 with variant 30,
     * 640 whenever wide is nonzero.
     */
    public static final int classifyDistance(int type, int x, int wide, int variant) {
        int dist;
        if ((dist = x - GameCanvas.viewX) < 0) {
            dist = -dist;
        }
        int range = 128;
        if (wide == 0) {
            if (type == 33 && variant == 30) {
                range = 256;
            }
        } else {
            range = 640;
        }
        if (dist > range) {
            return 3;
        }
        return 0;
    }

    /**
     * Returns 0 inside a 64 by 54 margin around the box, 1 inside the table's base size, 2 inside
     * base plus 32 by 27, else 3. Either flag makes the vertical distance ignored.
     */
    public static final int classifyHit(int kind, short[] box, int flags, int drawLayer) {
        int halfW = box[2] - box[0] >> 1;
        int halfH = box[3] - box[1] >> 1;
        int centerX = box[0] + halfW;
        int centerY = box[1] + halfH;
        int probe;
        // Kind 51 always probes corner 2.
        int viewCenterX = GameCanvas.layerCenterX(probe = kind == 51 ? 2 : drawLayer);
        int viewCenterY = GameCanvas.layerCenterY(probe);
        int dxAbs = viewCenterX - centerX;
        int dyAbs = viewCenterY - centerY;
        if (dxAbs < 0) {
            dxAbs = -dxAbs;
        }
        if (dyAbs < 0) {
            dyAbs = -dyAbs;
        }
        int baseW = definitions[definitionOffsets[kind] + 0];
        int baseH = definitions[definitionOffsets[kind] + 1];
        int limitW = baseW + 32;
        int limitH = baseH + 27;
        int ignoreY = (flags & 0x40000) == 0 && (flags & 0x20000000) == 0 ? 0 : 1;
        int adjX = dxAbs - halfW;
        int adjY = dyAbs - halfH;
        if (adjX < limitW && (ignoreY != 0 || adjY < limitH)) {
            // The inner margin is checked first, so a base size below 64 by 54 leaves ring 1
            // empty.
            if (adjX < 64 && (ignoreY != 0 || adjY < 54)) {
                return 0;
            }
            if (adjX < baseW && (ignoreY != 0 || adjY < baseH)) {
                return 1;
            }
            return 2;
        }
        return 3;
    }

    final void updateRangeState() {
        int inRange;
        if ((flags & 0x400) != 0) {
            int w = getWidth();
            int h = getHeight();
            // Sprites flagged 0x400 are tested against a fixed area: x from 0 to 128, y from 20 to
            // 128.
            inRange = posX + (w >> 1) > 0 && posX - (w >> 1) < 128 && posY > 20 && posY - h < 128 ? 1 : 0;
            layer = inRange != 0 ? 0 : 3;
        } else {
            if ((flags & 0x20000000) != 0) {
                if (phase == 0) {
                    int dist;
                    if ((dist = posX - GameCanvas.viewX) < 0) {
                        dist = -dist;
                    }
                    int range = 128;
                    if (typeId == 33 && action == 30) {
                        range = 256;
                    }
                    if (dist > range) {
                        layer = 3;
                        return;
                    }
                    if (!GameCanvas.usesSprite(this)) {
                        phase = 100;
                    }
                }
                layer = 0;
                return;
            }
            short[] box;
            int halfW = (box = this.behavior == 6 && altBounds != null ? altBounds : bounds)[2] - box[0] >> 1;
            int halfH = box[3] - box[1] >> 1;
            int cx = box[0] + halfW;
            int cy = box[1] + halfH;
            int probe;
            int viewCenterX = GameCanvas.layerCenterX(probe = typeId == 51 ? 2 : drawLayer);
            int viewCenterY = GameCanvas.layerCenterY(probe);
            int dx = viewCenterX - cx;
            int dy = viewCenterY - cy;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            inRange = dx < 64 + halfW ? 1 : 0;
            if ((flags & 0x40000) == 0) {
                inRange = inRange != 0 && dy < 54 + halfH ? 1 : 0;
            }
            int baseW = definitions[definitionOffsets[typeId] + 0];
            int baseH = definitions[definitionOffsets[typeId] + 1];
            if (inRange == 0 && (baseW > 64 || baseH > 54)) {
                int inWideRange = dx < baseW + halfW ? 1 : 0;
                if ((flags & 0x40000) == 0) {
                    inWideRange = inWideRange != 0 && dy < baseH + halfH ? 1 : 0;
                }
                layer = inWideRange != 0 ? 1 : 3;
            } else {
                layer = inRange != 0 ? 0 : 3;
            }
        }
    }

    private boolean isPlayerFlagSet() {
        if ((GameCanvas.hero.flags & 0x10000000) != 0) {
            return true;
        }
        return false;
    }

    final boolean hasPlayerFlag() {
        return isPlayerFlagSet();
    }

    static final void copyBounds(short[] src, short[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
    }

    private static void setBounds(short[] box, int x0, int y0, int x1, int y1) {
        box[0] = (short) x0;
        box[1] = (short) y0;
        box[2] = (short) x1;
        box[3] = (short) y1;
    }

    private static void offsetBounds(short[] box, int dx, int dy) {
        box[0] += (short) dx;
        box[1] += (short) dy;
        box[2] += (short) dx;
        box[3] += (short) dy;
    }

    private int getWidth() {
        return bounds[2] - bounds[0];
    }

    final int getHeight() {
        return bounds[3] - bounds[1];
    }

    private static boolean isAbilityClear(int mask) {
        if ((selectedY & mask) == 0) {
            return true;
        }
        return false;
    }

    private static void setAbility(int mask) {
        selectedY |= mask;
    }

    
    final void onInput(final int type, final int v1, final int v2, final int code) {
        // Code 1 acts only on type 2, and code 3 only on types 0 and 1. Other codes are ignored.
        if (code == 1) {
            switch (type) {
                case 2:
                    this.requestNextFrame();
                    break;
                default:
                    break;
            }
            return;
        }
        if (code == 3) {
            switch (type) {
                case 0:
                    // GameCanvas.bannerTicks is reset before the position is set.
                    GameCanvas.bannerTicks = 0;
                    this.warpTo(v1, v2);
                    return;
                case 1:
                    // The values are truncated to short.
                    this.setEntry((short) v1, (short) v2);
                    break;
                default:
                    break;
            }
        }
    }
    
    static final void clearSlots() {
        // Only the count is reset. Old rows stay in the arrays but are no longer searched.
        Sprite.queueSize = 0;
    }
    
    /**
     * Appends a row of four values, truncated to short (70000 is stored as 4464), and records its
     * key. Returns the new slot index. shortQueue holds 32 rows, so a 33rd call before clearSlots
     * throws ArrayIndexOutOfBoundsException.
     */
    static final int addSlotRow(final int a, final int b, final int c, final int d, final int key) {
        final int base = Sprite.queueSize * 4;
        Sprite.shortQueue[base + 0] = (short)a;
        Sprite.shortQueue[base + 1] = (short)b;
        Sprite.shortQueue[base + 2] = (short)c;
        Sprite.shortQueue[base + 3] = (short)d;
        Sprite.queue[Sprite.queueSize] = key;
        return Sprite.queueSize++;
    }
    
    static final void loadSlot(final int index) {
        final int base = index * 4;
        for (int i = 0; i < 4; ++i) {
            Sprite.sharedBox[i] = Sprite.shortQueue[base + i];
        }
    }
    
    /**
     * Keys of zero or less never match, so they act as "no key". With duplicate keys the earliest
     * slot wins.
     */
    static final int findSlotByKey(final int key) {
        if (key <= 0) {
            return -1;
        }
        for (int i = 0; i < Sprite.queueSize; ++i) {
            if (Sprite.queue[i] == key) {
                return i;
            }
        }
        return -1;
    }
    
    static final void resetRecords() {
        Sprite.bufferPos = 0;
    }
    
    /**
     * shortBuffer holds 64 records of four shorts, and a 65th call before resetRecords throws. The
     * fourth value is also passed to GameCanvas.countEvent.
     */
    static final int addRecord(final short a, final short b, final short c, final short d, final short e) {
        final int base = Sprite.bufferPos * 4;
        Sprite.shortBuffer[base + 0] = a;
        Sprite.shortBuffer[base + 1] = b;
        Sprite.shortBuffer[base + 2] = c;
        Sprite.shortBuffer[base + 3] = d;
        GameCanvas.countEvent(d);
        Sprite.intBuffer[Sprite.bufferPos] = e;
        return Sprite.bufferPos++;
    }
    
    private static int recordX(final int index) {
        return Sprite.shortBuffer[index * 4 + 0];
    }
    
    private static int recordY(final int index) {
        return Sprite.shortBuffer[index * 4 + 1];
    }
    
    private static int recordNextKey(final int index) {
        return Sprite.shortBuffer[index * 4 + 2];
    }
    
    private static int recordType(final int index) {
        return Sprite.shortBuffer[index * 4 + 3];
    }
    
    private static int findRecordByKey(final int key) {
        if (key <= 0) {
            return -1;
        }
        for (int i = 0; i < Sprite.bufferPos; ++i) {
            if (Sprite.intBuffer[i] == key) {
                return i;
            }
        }
        return -1;
    }
    
    static final void resetTable() {
        Sprite.cellCount = 0;
    }
    
    /**
     * cellBuffer holds 256 rows of five ints, matching largeBuffer's 256 keys. A 257th row before
     * resetTable throws.
     */
    static final int addTableRow(final int a, final int b, final int c, final int d, final int e, final int key) {
        final int base = Sprite.cellCount * 5;
        Sprite.cellBuffer[base + 0] = a;
        Sprite.cellBuffer[base + 1] = b;
        Sprite.cellBuffer[base + 2] = c;
        Sprite.cellBuffer[base + 3] = d;
        Sprite.cellBuffer[base + 4] = e;
        Sprite.largeBuffer[Sprite.cellCount] = key;
        return Sprite.cellCount++;
    }
    
    /**
     * Copies the row into the shared resultSlots. Any later loadTableRow call overwrites it, so
     * read the values before loading another row.
     */
    private static void loadTableRow(final int index) {
        final int base = index * 5;
        for (int i = 0; i < 5; ++i) {
            Sprite.resultSlots[i] = Sprite.cellBuffer[base + i];
        }
    }
    
    private void setTarget(final int index) {
        // An out-of-range index leaves the target at -1 rather than keeping the old one.
        this.targetIndex = -1;
        if (this.isValidIndex(index)) {
            this.targetIndex = index;
        }
    }
    
    /**
     * Valid only below cellCount, so after resetTable every index is rejected.
     */
    private boolean isValidIndex(final int index) {
        return index >= 0 && index < Sprite.cellCount;
    }
    
    private boolean reachWaypoint(final int index) {
        loadTableRow(index);
        // Table cells are in whole units and are shifted into the 1/256 units used by velocity.
        // For example, 3 becomes 768.
        final int requiredX = Sprite.resultSlots[0] << 8;
        final int requiredY = Sprite.resultSlots[1] << 8;
        // Type 11 only tests for passing the target. Other types are steered onto it.
        if (this.typeId == 11) {
            return this.reachedTarget(requiredX, requiredY);
        }
        return this.stepTowardTarget(requiredX, requiredY);
    }
    
    /**
     * Steers by the next position (position plus speed) on the dominant axis: Y when |deltaY| is
     * larger and behaviorFlags bit 0 is clear, otherwise X. If that axis's speed points away from
     * the target, both speeds are rewritten as target minus position minus velocity[0] or [1].
     * Returns true only when posX and posY, shifted left by 8, equal the target.
     */
    private boolean stepTowardTarget(final int x, final int y) {
        final int deltaX = x - (this.velocity[4] + this.velocity[2]);
        final int deltaY = y - (this.velocity[5] + this.velocity[3]);
        boolean flip = false;
        if (Math.abs(deltaX) < Math.abs(deltaY) && (this.behaviorFlags & 0x1) == 0x0) {
            if ((this.velocity[3] > 0 && deltaY < 0) || (this.velocity[3] < 0 && deltaY > 0)) {
                flip = true;
            }
        }
        else if ((this.velocity[2] > 0 && deltaX < 0) || (this.velocity[2] < 0 && deltaX > 0)) {
            flip = true;
        }
        if (flip) {
            this.velocity[2] = x - this.velocity[4] - this.velocity[0];
            this.velocity[3] = y - this.velocity[5] - this.velocity[1];
        }
        return this.posX << 8 == x && this.posY << 8 == y;
    }
    
    /**
     * True when the dominant axis's speed points past the target, or when that speed and that
     * delta are both zero. Nothing is changed here.
     */
    private boolean reachedTarget(final int x, final int y) {
        final int deltaX = x - this.velocity[4];
        final int deltaY = y - this.velocity[5];
        if (Math.abs(deltaX) < Math.abs(deltaY) && (this.behaviorFlags & 0x1) == 0x0) {
            if ((this.velocity[3] > 0 && deltaY < 0) || (this.velocity[3] < 0 && deltaY > 0) || (this.velocity[3] == 0 && deltaY == 0)) {
                return true;
            }
        }
        else if ((this.velocity[2] > 0 && deltaX < 0) || (this.velocity[2] < 0 && deltaX > 0) || (this.velocity[2] == 0 && deltaX == 0)) {
            return true;
        }
        return false;
    }
    
    // Moves along one axis toward the target; with clamp set, an overshooting speed is cut to land on it.
    private boolean approachAxis(final int target, final int speedIndex, final int posIndex, final boolean clamp) {
        // A zero speed counts as arrived, even when the position is not the target.
        if (this.velocity[speedIndex] == 0) {
            return true;
        }
        int accelIndex;
        if (speedIndex == 2) {
            accelIndex = 0;
        }
        else {
            accelIndex = 1;
        }
        // velocity holds x,y pairs: [0],[1] and [2],[3] are both added to the position in [4],[5].
        final int next = this.velocity[posIndex] + this.velocity[speedIndex] + this.velocity[accelIndex];
        if ((this.velocity[speedIndex] < 0 && next < target) || (this.velocity[speedIndex] > 0 && next > target)) {
            if (!clamp) {
                return true;
            }
            // Example: position 1000, speed 300, velocity[0] 0, target 1200 gives next 1300, so
            // speed becomes 200 and the next step lands exactly on 1200.
            this.velocity[speedIndex] = target - this.velocity[posIndex] - this.velocity[accelIndex];
        }
        // With clamp set, an overshoot still returns false on this call. True comes on a later
        // call, once the position equals the target.
        return target == this.velocity[posIndex];
    }
    
    private boolean approachX(final int goal, final boolean clamp) {
        return this.approachAxis(goal, 2, 4, clamp);
    }
    
    private boolean approachY(final int goal, final boolean clamp) {
        return this.approachAxis(goal, 3, 5, clamp);
    }
    
    private static int findTableIndex(final int key) {
        if (key <= 0) {
            return -1;
        }
        for (int i = 0; i < Sprite.cellCount; ++i) {
            if (Sprite.largeBuffer[i] == key) {
                return i;
            }
        }
        return -1;
    }
    
    private static int getTableValue(final int index) {
        // Reads the row most recently copied by loadTableRow.
        return Sprite.resultSlots[2];
    }
    
    static final void applyIdle() {
        if (Sprite.inverted) {
            // moveParams is shared by all modes, so it is filled before switching.
            Sprite.moveParams[0] = 768;
            GameCanvas.hero.setMode(17);
            return;
        }
        GameCanvas.hero.setMode(0);
    }
    
    /**
     * Event 1 (update) adds plus or minus 512 to the base speed in moveParams[0]. Key 4240 is checked first,
     * so it wins when both keys are held. Base 768 with 4240 held gives 256.
     */
    final void handleAutoRunState(final int event) {
        if (event == 1) {
            int n = Sprite.moveParams[0];
            if (GameCanvas.isKeyHeld(4240)) {
                n -= 512;
            }
            else if (GameCanvas.isKeyHeld(8768)) {
                n += 512;
            }
            this.setRangeX(n, n);
        }
        else if (event == 0) {
            this.facingLeft = (Sprite.moveParams[0] < 0);
            this.setRangeX(Sprite.moveParams[0], Sprite.moveParams[0]);
        }
    }
    
    private void launchJump(final int dir, final int anim, final int speedX, final int speedY, final int accelX, final int accelY) {
        // Does nothing while stat 3 is zero or below.
        if (GameCanvas.getStat(3) <= 0) {
            return;
        }
        if (dir == -1) {
            // velocity[0] is set against the horizontal speed, and the vertical speed starts
            // negative.
            this.velocity[2] = -speedX;
            this.velocity[0] = accelX;
            this.setRangeX(-speedX, 0);
        }
        else {
            this.velocity[2] = speedX;
            this.velocity[0] = -accelX;
            this.setRangeX(0, speedX);
        }
        this.velocity[3] = -speedY;
        this.velocity[1] = accelY;
        this.setRangeY(-speedY, speedY);
        Sprite.moveParams[0] = anim;
        this.setMode(10);
    }
    
    private void handleLaunchState(final int event) {
        if (event == 1) {
            if (this.hasLanded()) {
                applyIdle();
            }
        }
        else if (event == 0) {
            this.setAnimation(Sprite.moveParams[0]);
            this.finishMove();
            this.clearTarget();
        }
        else if (event == 2) {
            this.resetVelocity();
        }
    }
    
    private void handleCrouchState(final int event) {
        if (event == 1) {
            if (this.tryPound()) {
                GameCanvas.clearKeyState();
            }
            else if (!this.tryRoll() && !this.tryDropOrRoll(false, false)) {
                if (!this.tryTurnAround() && this.hasInput(3) && this.canSpawnHere()) {
                    final int actionCode = this.getSlopeCode();
                    if (actionCode == 0 || this.facingLeft == GameCanvas.mirrorMode) {
                        Sprite.moveParams[0] = 1536;
                        this.setMode(15);
                    }
                }
            }
        }
        else if (event == 0) {
            this.resetVelocity();
            this.finishMove();
        }
    }
    
    /**
     * In handleDashChargeState moveParams[0] is a modeTicks deadline. This keeps it at least 4 ahead; at
     * modeTicks 10 it becomes at least 14.
     */
    private void extendDeadline() {
        final int minDeadline = Sprite.modeTicks + 4;
        if (Sprite.moveParams[0] < minDeadline) {
            Sprite.moveParams[0] = minDeadline;
        }
    }
    
    private void handleDashChargeState(final int event) {
        if (event == 1) {
            // Each check switches mode or acts on success and returns, so the order sets priority.
            if (this.tryStartFall()) {
                return;
            }
            if (this.tryStartCombo()) {
                return;
            }
            if (this.tryDropOrRoll(false, false)) {
                return;
            }
            if (!this.hasInput(128) && this.hasInput(256)) {
                this.setMode(6);
                return;
            }
            if (wantsJump()) {
                this.startCharge(42, 99);
                return;
            }
            if (Sprite.modeTicks >= Sprite.moveParams[0]) {
                this.setMode(6);
                return;
            }
            int speed = this.facingLeft ? -1536 : 1536;
            // A flag-1 hit reverses to a slow 256 the other way, plays hero animation 4 and pushes
            // the deadline back.
            if (this.takePendingFlag(1)) {
                GameCanvas.hero.setAnimation(4);
                this.extendDeadline();
                speed = (this.facingLeft ? 256 : -256);
                this.flags &= ~0x40;
            }
            this.setRangeX(speed, speed);
            this.applyScrollBoost();
            if (this.isAgainstWall()) {
                this.launchJump(this.facingLeft ? 1 : -1, 16, 1024, 1536, 0, 256);
                GameCanvas.shakeScreen(3);
                return;
            }
        }
        else if (event == 0) {
            // The mode gives up and switches to mode 6 once modeTicks reaches 10, unless
            // extendDeadline extends this.
            Sprite.moveParams[0] = 10;
            this.takePendingFlag(1);
            final int speed = this.facingLeft ? -1536 : 1536;
            this.setRangeX(speed, speed);
            this.resizeBounds(12, 28);
        }
    }
    
    private void handleFallState(final int event) {
        if (event == 1) {
            if (this.tryHornAttack()) {
                return;
            }
            if (this.tryAccelerate(896, 896, false, true)) {
                this.velocity[0] = (this.facingLeft ? -128 : 128);
            }
            if (this.hasLanded()) {
                this.spawnEffect(12, 11, 57344);
                if (Sprite.modeTicks > 12) {
                    GameCanvas.shakeScreen(12);
                }
                if (!this.tryTurnAround() && this.hasInput(3)) {
                    this.setMode(1);
                    return;
                }
                if (this.velocity[2] == 0) {
                    this.setRangeX(0, 0);
                    this.setMode(0);
                    return;
                }
                // Keeps at most 256 of the landing speed; 900 becomes 256 and -900 becomes -256.
                this.velocity[2] = GameCanvas.clampValue(this.velocity[2], -256, 256);
                this.setMode(6);
            }
        }
        else if (event == 0) {
            this.finishMove();
            this.resizeBounds(12, 28);
        }
        else if (event == 2) {
            this.velocity[3] = 0;
        }
    }
    
    private void handleFloatState(final int event) {
        if (event == 1) {
            if (this.hasInput(1)) {
                this.facingLeft = true;
            }
            else if (this.hasInput(2)) {
                this.facingLeft = false;
            }
            if (this.hasInput(3)) {
                this.velocity[0] = (this.facingLeft ? -384 : 384);
            }
            else {
                this.velocity[2] = (this.velocity[0] = 0);
            }
            // Phase 0 does not set floatTicks. If it is still -1, the first update leaves -2 and
            // returns straight to mode 0.
            --Sprite.floatTicks;
            if (Sprite.floatTicks <= 0) {
                this.setMode(0);
            }
        }
        else if (event == 0) {
            this.behaviorFlags &= ~1;
            this.velocity[0] = (this.facingLeft ? -384 : 384);
            this.velocity[1] = -256;
            this.velocity[3] = 0;
            this.velocity[2] = 0;
            this.setRangeX(-768, 768);
            this.setRangeY(-640, -256);
        }
        else if (event == 2) {
            GameCanvas.setStat(2, 0, false);
            // -1 marks the countdown as unset.
            Sprite.floatTicks = -1;
            this.resetVelocity();
            this.setRangeY(-25600, 25600);
        }
    }
    
    private void handleKnockbackState(final int event) {
        if (event == 1) {
            // The X target is moveParams[0] and the Y target is moveParams[3]. moveParams[2] holds
            // the mode to switch to afterwards, with 0 meaning idle.
            final int deltaX = Sprite.moveParams[0] - this.velocity[4];
            final int deltaY = Sprite.moveParams[3] - this.velocity[5];
            // Speed is half the remaining distance but at least 256 in size. A delta of 3000 gives
            // 1500, and a delta of 300 gives 150, which is raised to 256. The clamping approach
            // then lands exactly on the target.
            this.velocity[2] = deltaX / 2;
            this.velocity[3] = deltaY / 2;
            if (Math.abs(this.velocity[2]) < 256) {
                this.velocity[2] = (deltaX < 0) ? -256 : 256;
            }
            if (Math.abs(this.velocity[3]) < 256) {
                this.velocity[3] = (deltaY < 0) ? -256 : 256;
            }
            // With this flag set the current position becomes the target, so the move ends once
            // the path ahead is clear.
            if ((this.flags & 0x10000000) != 0x0) {
                Sprite.moveParams[0] = this.velocity[4];
                Sprite.moveParams[3] = this.velocity[5];
            }
            final boolean xDone = this.approachX(Sprite.moveParams[0], true) || (Sprite.contactFlags & 0x4) != 0x0 || this.takePendingFlag(16);
            final boolean yDone = this.approachY(Sprite.moveParams[3], true) || (Sprite.contactFlags & 0x8) != 0x0 || this.takePendingFlag(32);
            // Ends only when both axes are done and hasHeadroom allows it. Otherwise the step
            // repeats.
            if (xDone && yDone && this.hasHeadroom()) {
                if (Sprite.moveParams[2] == 0) {
                    applyIdle();
                }
                else {
                    this.setMode(Sprite.moveParams[2]);
                }
            }
        }
        else if (event == 0) {
            this.clearTarget();
            // Clears behaviorFlags bits 0 and 9.
            this.behaviorFlags &= 0xFFFFFDFE;
            this.setAnimation(Sprite.moveParams[1]);
            this.resetVelocity();
            this.setRangeX(-4096, 4096);
            this.setRangeY(-4096, 4096);
            this.finishMove();
        }
        else if (event == 2) {
            this.velocity[2] = 0;
        }
    }
    
    public final void onEnter() {
        this.restoreSavedState();
        GameCanvas.setStat(3, GameCanvas.getStat(7), false);
        GameCanvas.setStat(5, GameCanvas.getStat(5) - 1, false);
        this.removeLock(Integer.MAX_VALUE);
        if (this.behavior == 16) {
            // Mode 16 restores saved values from animFrames[6] to [9] instead of starting at mode
            // 0.
            this.baseY = this.animFrames[6];
            this.targetIndex = this.animFrames[7];
            Sprite.pathSpeed = this.animFrames[8];
            Sprite.pathMode = this.animFrames[9];
            Sprite.firstMarked = null;
            Sprite.secondMarked = null;
            this.readTargetFlags();
            GameCanvas.setStat(6, 24, false);
            if (GameCanvas.musicTrack != -1) {
                GameCanvas.playSoundSlot(GameCanvas.musicTrack);
            }
        }
        else {
            this.setMode(0);
        }
    }
    
    public final int getCount() {
        return GameCanvas.getStat(5);
    }
    
    private void finishMove() {
        if (this.hasTarget()) {
            this.clearTargetOfKindTwo();
        }
        if (this.owner != null) {
            // The owner is flagged, given phase 27 and released, so this happens once per owner.
            this.owner.flags |= 0x20000;
            this.owner.phase = 27;
            this.owner = null;
        }
        this.removeLock(Integer.MAX_VALUE);
        // currentMode values other than 0 and 1 keep the current animation.
        if (Sprite.currentMode == 1) {
            this.setAnimation(this.pickMoveAnim(0));
        }
        else if (Sprite.currentMode == 0) {
            this.setAnimation(this.pickIdleAnim());
        }
    }
    
    private void handleIdleState(final int event) {
        if (event == 1) {
            if (this.tryStartFall()) {
                return;
            }
            if (this.tryInteract()) {
                return;
            }
            if (this.tryRoll()) {
                return;
            }
            if (this.tryCrouch()) {
                return;
            }
            if (wantsJump()) {
                this.startLeap(99);
                return;
            }
            if (!this.tryTurnAround() && this.hasInput(3075)) {
                this.setMode(1);
                return;
            }
            final int idleAnim = modeAnim(0);
            // Plays the idle extra every 120 ticks, skipping tick 0. It only plays while the
            // current action is modeAnim(0) and no script is active.
            if (this.action == idleAnim && Sprite.modeTicks > 0 && Sprite.modeTicks % 120 == 0 && !GameCanvas.hasActiveScript()) {
                this.queueAnimation(1, idleAnim, false);
            }
        }
        else if (event == 0) {
            Sprite.swimming = false;
            this.setAnimation(this.pickIdleAnim());
            this.resetVelocity();
            this.setRangeX(0, 0);
            this.setRangeY(-25600, 25600);
            this.resizeBounds(12, 28);
        }
    }
    
    private void handleSkidState(final int event) {
        if (event == 1) {
            if (this.tryStartFall()) {
                return;
            }
            if (this.tryInteract()) {
                return;
            }
            if (this.tryDropOrRoll(false, false)) {
                return;
            }
            if (wantsJump()) {
                this.startLeap(99);
                return;
            }
            if (!this.tryTurnAround() && this.hasInput(3)) {
                this.setMode(1);
                return;
            }
            // velocity[0] pushes against the horizontal speed by 128 per update, capped at 1024 in
            // size.
            if (this.velocity[2] > 0) {
                this.velocity[0] -= 128;
                if (this.velocity[0] < -1024) {
                    this.velocity[0] = -1024;
                }
            }
            else {
                this.velocity[0] += 128;
                if (this.velocity[0] > 1024) {
                    this.velocity[0] = 1024;
                }
            }
            // Above 512 the slide continues only while cell flag bit 8 is set at the probed edge.
            // At 512 or below it ends.
            if (Math.abs(this.velocity[2]) > 512) {
                if ((cellFlags(this.getEdgeColumn(1), this.getEdgeRow(2)) & 0x8) == 0x0) {
                    this.setMode(0);
                }
            }
            else {
                this.setMode(0);
            }
        }
        else if (event == 0) {
            if (this.velocity[2] > 0) {
                this.velocity[0] = -64;
                this.setRangeX(512, this.velocity[2]);
            }
            else {
                this.velocity[0] = 64;
                this.setRangeX(this.velocity[2], -512);
            }
        }
    }
    
    /**
     * Indices past the end read 0. The result is entry times value divided by 256 by shifting, so
     * 128 and 1536 give 768. Negative products round down.
     */
    private int scaleByTable(final int[] table, final int index, final int scale) {
        int entry;
        if (index < table.length) {
            entry = table[index];
        }
        else {
            entry = 0;
        }
        return entry * scale >> 8;
    }
    
    /**
     * Vertical speed follows the table entry at jumpStep, scaled by moveParams[4] when boosted or
     * boostedY and by moveParams[3] otherwise.
     */
    private void updateSpeedTable(final boolean boost) {
        int scale;
        if (boost || Sprite.boostedY) {
            scale = Sprite.moveParams[4];
        }
        else {
            scale = Sprite.moveParams[3];
        }
        this.velocity[3] = this.scaleByTable(Sprite.jumpCurve, Sprite.jumpStep, scale);
    }
    
    private void updateHeading(final boolean boost) {
        // moveParams[0] is used as a direction multiplier: its sign picks left or right, and 0
        // stops.
        if (Sprite.moveParams[1] == 1152 && Sprite.moveParams[2] == 1536 && Sprite.moveParams[0] != 0) {
            if (this.velocity[3] < 0) {
                if (boost) {
                    this.velocity[0] = 0;
                }
            }
            else if (boost) {
                this.velocity[0] = 0;
            }
            else {
                this.velocity[0] = -(384 * Sprite.moveParams[0]);
            }
            int baseSpeed;
            if (boost || Sprite.boostedX) {
                baseSpeed = Sprite.moveParams[2];
            }
            else {
                baseSpeed = Sprite.moveParams[1];
            }
            // Limited to plus or minus 1536 before use as the range bound.
            final int maxSpeed = GameCanvas.clampValue(baseSpeed + Sprite.jumpSpeedBonus, -1536, 1536);
            if (Sprite.moveParams[0] < 0) {
                this.setRangeX(-maxSpeed, -128);
            }
            else if (Sprite.moveParams[0] > 0) {
                this.setRangeX(128, maxSpeed);
            }
        }
        else {
            int baseSpeed;
            if (boost || Sprite.boostedX) {
                baseSpeed = Sprite.moveParams[2];
            }
            else {
                baseSpeed = Sprite.moveParams[1];
            }
            // Example: base 1152, jumpSpeedBonus 0 and direction -1 give -1152.
            this.velocity[2] = baseSpeed;
            this.velocity[2] += Sprite.jumpSpeedBonus;
            this.velocity[2] *= Sprite.moveParams[0];
            this.velocity[0] = 0;
        }
    }
    
    private void handleJumpState(final int event) {
        if (event == 1) {
            GameCanvas.deadZoneY = 8;
            if (this.tryHornAttack()) {
                return;
            }
            final int jumpKeyInput = (Sprite.moveParams[0] == 0) ? 0 : ((Sprite.moveParams[0] < 0) ? 8 : 16);
            boolean held = this.hasInput(0x80004 | jumpKeyInput);
            if (this.action == 9 || this.action == 19) {
                held = true;
            }
            boolean hitCeiling;
            // jumpReleased latches when the sprite slips, or after 3 updates without held input. It
            // stays set until phase 0 clears it.
            if (!Sprite.jumpReleased && ((hitCeiling = this.hitsCeiling()) || (Sprite.modeTicks >= 3 && !held))) {
                if (hitCeiling) {
                    this.velocity[3] = 0;
                }
                Sprite.jumpReleased = true;
            }
            if (Sprite.jumpReleased) {
                if (Sprite.moveParams[0] < 0) {
                    this.setRangeX(-Sprite.moveParams[1], -128);
                }
                else if (Sprite.moveParams[0] > 0) {
                    this.setRangeX(128, Sprite.moveParams[1]);
                }
                this.velocity[0] = -(256 * Sprite.moveParams[0]);
                this.velocity[1] = 512;
                if (this.tryAccelerate(896, 896, false, true)) {
                    this.velocity[0] = (this.facingLeft ? -128 : 128);
                    Sprite.moveParams[0] = 0;
                    if (this.hasInput(524316)) {
                        enableFlag();
                    }
                }
            }
            else {
                this.updateHeading(held);
                this.updateSpeedTable(held);
            }
            // jumpStep walks jumpCurve. Once it passes jumpLength, the table length, the mode ends.
            ++Sprite.jumpStep;
            if (this.velocity[3] > 0 && Sprite.moveParams[5] == -1) {
                this.setAnimation(10);
            }
            if (this.velocity[3] < 0 && this.hitsCeiling()) {
                // Keeps 96/256 of the horizontal speed, so 1024 becomes 384.
                this.velocity[2] = this.velocity[2] * 96 >> 8;
                this.setRangeY(0, 25600);
            }
            if (Sprite.jumpStep > Sprite.jumpLength || (this.velocity[3] > 0 && (Sprite.contactFlags & 0x100000) != 0x0)) {
                if (!this.hasLanded()) {
                    this.setMode(2);
                    return;
                }
                this.spawnEffect(12, 11, 57344);
                if (!this.tryTurnAround() && this.hasInput(3)) {
                    this.setMode(1);
                    return;
                }
                if (this.velocity[2] == 0) {
                    this.setRangeX(0, 0);
                    this.setMode(0);
                    return;
                }
                this.velocity[2] = GameCanvas.clampValue(this.velocity[2], -256, 256);
                this.setMode(6);
            }
        }
        else if (event == 0) {
            this.setRangeX(0, 0);
            if (Sprite.moveParams[5] != -1) {
                this.setAnimation(Sprite.moveParams[5]);
            }
            this.clearTarget();
            enableFlag();
            Sprite.boostedX = false;
            Sprite.boostedY = false;
            Sprite.jumpReleased = false;
            // A horizontal speed above 896 on entry selects the boosted values for both axes.
            if (Math.abs(this.velocity[2]) > 896) {
                Sprite.boostedX = true;
                Sprite.boostedY = true;
            }
            Sprite.jumpCurve = GameCanvas.jumpCurve;
            if ((Sprite.jumpSpeedBonus = Math.abs(this.velocity[2])) > 0) {
                Sprite.jumpSpeedBonus = 0;
            }
            Sprite.jumpStep = 0;
            Sprite.jumpLength = Sprite.jumpCurve.length;
            this.behaviorFlags &= ~1;
            this.velocity[0] = 0;
            this.velocity[1] = 0;
            if (Sprite.moveParams[1] == 1152 && Sprite.moveParams[2] == 1536) {
                this.velocity[2] = 1100 * Sprite.moveParams[0];
            }
            else {
                this.setRangeX(-25600, 25600);
            }
            this.updateSpeedTable(true);
            this.updateHeading(true);
            // jumpStep is advanced here after the first sample, so the first update reads index 1.
            ++Sprite.jumpStep;
            // deadZoneY is 8 for the life of the mode and phase 2 puts it back to 0.
            GameCanvas.deadZoneY = 8;
            this.setRangeY(-25600, 25600);
            this.finishMove();
        }
        else if (event == 2) {
            GameCanvas.deadZoneY = 0;
            if (Sprite.jumpReleased) {
                disableFlag();
            }
        }
    }
    
    private void handlePoundState(final int event) {
        if (event == 1) {
            if (this.hasLanded()) {
                this.setGlobalFlag(1);
                if (Sprite.playerRef != null) {
                    Sprite.playerRef.addPendingFlag(131072);
                }
                if (Sprite.cachedActor != null) {
                    Sprite.cachedActor.addPendingFlag(131072);
                }
                this.queueAction(20, 0);
                this.spawnEffect(28, 2, 8192);
                GameCanvas.shakeScreen(this.animation.frameCount(20));
            }
            else if (Sprite.lastKey != -1 && Sprite.cachedActor == null) {
                this.setMode(2);
            }
        }
        else if (event == 0) {
            Sprite.lastKey = -1;
            this.setRangeX(0, 0);
            // Starts moving down at 3200 with no horizontal range.
            this.velocity[3] = 3200;
        }
        else if (event == 2) {
            this.velocity[3] = 0;
        }
    }
    
    private void beginCombo() {
        Sprite.lastComboStage = -1;
        // A target stat of 1 or 2 gives a head start of 2 or 1. Any other value starts at 0.
        if (Sprite.target != null && Sprite.target.stats != null && Sprite.target.stats[2] > 0 && Sprite.target.stats[2] < 3) {
            Sprite.comboStage = 3 - Sprite.target.stats[2];
        }
        else {
            Sprite.comboStage = 0;
        }
        GameCanvas.playSoundSlot(3);
        this.setMode(11);
    }
    
    private boolean checkRepeat() {
        if (Sprite.comboQueued && this.hasTarget()) {
            // Stops once comboStage reaches comboAnimIds.length (3). A head start of 2 allows no
            // repeat, because the first increment already reaches 3.
            ++Sprite.comboStage;
            if (Sprite.comboStage >= Sprite.comboAnimIds.length) {
                return false;
            }
            this.setMode(11);
            return true;
        }
        return false;
    }
    

    // State handlers take a phase: 0 on enter, 1 on each update, 2 on exit.
    private void handleAttackState(int event) {
        // Phase 1: attack ticks. The stage effect spawns once, when elapsed reaches
        // comboHitTicks[comboStage].
        if (event == 1) {
            if (GameCanvas.isKeyPressed(65568)) {
                Sprite.comboQueued = true;
            }
            if (this.hasTarget()) {
                // comboStage indexes comboHitTicks, comboAnimIds and comboEffectIds, which all have three entries,
                // so comboStage must stay within 0..2.
                if (this.elapsed == Sprite.comboHitTicks[Sprite.comboStage]) {
                    // lastComboStage stops the same stage from spawning its effect twice. It is set to
                    // the stage that just spawned.
                    if (Sprite.comboStage != Sprite.lastComboStage) {
                        Sprite.target.addPendingFlag(2048);
                        Sprite.lastComboStage = Sprite.comboStage;
                        this.createWithFlags(GameCanvas.getSheet(10, 2), 32 + Sprite.comboStage, Sprite.target.posX, Sprite.target.posY, 11, 8192).setFacing(this.facingLeft);
                    }
                    this.clearTarget();
                }
            } else if (this.isOpponentAhead()) {
                this.adoptCandidate();
            }
            if (this.hasCycled() && !this.checkRepeat()) {
                this.clearTarget();
                this.setMode(0);
            }
        }
        else if (event == 0) {
            this.setRangeX(-896, 896);
            if (Sprite.target != null) {
                // Picks the gap that makes the facing edges touch. Left of the target, it is the
                // target's left edge minus this right edge. Right of the target, it is the
                // target's right edge minus this left edge.
                final int dx = (this.posX < Sprite.target.posX) ? (Sprite.target.bounds[0] - this.bounds[2]) : (Sprite.target.bounds[2] - this.bounds[0]);
                // Ground is searched only when the vertical gap is over 2. Otherwise dy stays at
                // posY, so there is no vertical move.
                final int dy = Math.abs(this.posY - Sprite.target.posY) > 2 ? this.findGround(this.posX + dx, this.bounds[1], 8) : this.posY;
                // Shift binds looser than minus, so this is (dy - posY) << 8. A gap of 3 becomes
                // 768 in 1/256 units.
                this.setMotion(dx << 8, dy - this.posY << 8);
            }
            this.resetVelocity();
            this.setAnimation(Sprite.comboAnimIds[Sprite.comboStage]);
            final int effect;
            if ((effect = Sprite.comboEffectIds[Sprite.comboStage]) != -1) {
                this.spawnEffect(effect, 2, 24576);
            }
            Sprite.comboQueued = false;
        }
        else if (event == 2) {
            // Clears both velocity[0] and velocity[2] on exit.
            this.velocity[0] = (this.velocity[2] = 0);
        }
    }

    private void handleRollState(int event) {
        if (event == 1) {
            int dx = 0;
            int moving = 0;
            boolean ground;
            if (ground = this.hasHeadroom()) {
                int slope;
                int slip;
                if ((slope = this.getSlopeCode()) == 0) {
                    slip = -76;
                    moving = 1;
                }
                else {
                    moving = (this.facingLeft != GameCanvas.mirrorMode) ? 1 : 0;
                    if ((slope & 0x10000) != 0x0) {
                        slip = ((moving != 0) ? -32 : 768);
                    }
                    else {
                        slip = ((moving != 0) ? -32 : 1024);
                    }
                }
                // slip is given for facing right and is negated when facing left. Action 0 gives
                // -76 facing right and +76 facing left.
                dx = (this.facingLeft ? (-slip) : slip);
            }
            this.velocity[0] = dx;
            // Leaves for mode 0 once moving and |velocity[2]| is below 384.
            if (moving != 0 && Math.abs(this.velocity[2]) < 384) {
                this.velocity[2] = 0;
                this.setMode(0);
            }
            else if (!GameCanvas.isKeyPressed(16398) || !ground) {
                if (this.isAgainstWall()) {
                    this.velocity[2] = 0;
                }
            }
            else {
                GameCanvas.clearKeyState();
                this.velocity[2] = 0;
                this.setMode(0);
            }
        }
        else if (event == 0) {
            final int vx;
            // Only raises the speed. A larger existing velocity[2] is kept.
            if (Math.abs(vx = this.facingLeft ? (-Sprite.moveParams[0]) : Sprite.moveParams[0]) > Math.abs(this.velocity[2])) {
                this.velocity[2] = vx;
            }
            // The allowed range lies only on the facing side: -1536..0 facing left, 0..1536 facing
            // right.
            this.setRangeX(this.facingLeft ? -1536 : 0, this.facingLeft ? 0 : 1536);
            this.resizeBounds(12, 16);
            this.finishMove();
        }
        else if (event == 2) {
            this.resizeBounds(12, 28);
        }
    }

    private void handleSlideState(int event) {
        if (event == 1) {
            if (this.wantsJump()) {
                this.startLeap(99);
            }
            else {
                // velocity[0] grows toward the sign of velocity[2] and is clamped to 512 in that
                // direction. A velocity[2] of zero counts as negative.
                if (this.velocity[2] > 0) {
                    this.velocity[0] += Sprite.moveParams[0];
                    this.velocity[0] = GameCanvas.clampValue(this.velocity[0], 0, 512);
                }
                else {
                    this.velocity[0] -= Sprite.moveParams[0];
                    this.velocity[0] = GameCanvas.clampValue(this.velocity[0], -512, 0);
                }
                final int slope;
                // The slide continues only while the action code is 196611 or 196612 (boundary
                // 25..28 or 18..19). Any other code, including 0, switches to mode 6.
                if ((slope = this.getSlopeCode()) != 196611 && slope != 196612) {
                    this.setMode(6);
                }
            }
        }
        else if (event == 0) {
            this.getSlopeCode();
            this.cellAtFeet(0);
            // The range is mirrored for a left push. With moveParams[1]=1152 and [2]=1536, left
            // gives -1536..-1152 and right gives 1152..1536.
            final int min = GameCanvas.mirrorMode ? (-Sprite.moveParams[2]) : Sprite.moveParams[1];
            final int max = GameCanvas.mirrorMode ? (-Sprite.moveParams[1]) : Sprite.moveParams[2];
            this.facingLeft = GameCanvas.mirrorMode;
            this.setRangeX(min, max);
            GameCanvas.setControlFlags(25);
        }
        else if (event == 2) {
            this.removeLock(8);
            this.removeLock(16);
        }
    }

    private void updateFallAnim() {
        final int current = this.getChildAction();
        // Effect 18 is used while velocity[2] or velocity[3] is nonzero, effect 17 otherwise.
        // Neither spawns while the child tile is 13 or 18.
        if (this.velocity[2] != 0 || this.velocity[3] != 0) {
            if (current == 13 || current == 18) {
                return;
            }
            this.spawnEffect(18, 11, 0);
        }
        else {
            if (current == 13 || current == 18) {
                return;
            }
            this.spawnEffect(17, 11, 0);
        }
    }

    private void handleSwimState(int event) {
        if (event == 1) {
            // Java masks shift counts to 5 bits, so idx -1 tests bit 31, which is outside both
            // masks below.
            final int tileKind = this.cellAtEdge(0, 1);
            // Tiles 12/13 push sideways, tiles 10/11 push up or down.
            final int horizontalFlow = ((1 << tileKind) & 0x3000) != 0 ? 1 : 0;
            final int verticalFlow = ((1 << tileKind) & 0xC00) != 0 ? 1 : 0;
            if ((horizontalFlow | verticalFlow) == 0 && this.hasInput(128)) {
                GameCanvas.playSoundSlot(3);
                this.setMode(14);
                return;
            }
            this.setRangeY(-896, 896);
            this.setRangeX(-921, 921);
            if (verticalFlow != 0) {
                this.setRangeY(-1920, 1920);
                if (tileKind == 10) {
                    this.velocity[1] = -1024;
                }
                else if (tileKind == 11) {
                    this.velocity[1] = 1024;
                }
            }
            else if (this.hasInput(8192) && horizontalFlow == 0) {
                this.velocity[1] = 256;
            }
            else if (this.hasInput(4096) && horizontalFlow == 0) {
                this.velocity[1] = -256;
            }
            else {
                final boolean positive = this.velocity[3] > 0;
                final int magnitude;
                // Drag pushes against velocity[3] at one sixth of its size. velocity[3]=600 gives
                // velocity[1]=-100. Values of 128 or less stop both.
                if ((magnitude = Math.abs(this.velocity[3])) > 128) {
                    this.velocity[1] = magnitude / 6;
                    this.velocity[1] = positive ? -this.velocity[1] : this.velocity[1];
                }
                else {
                    this.velocity[3] = 0;
                    this.velocity[1] = 0;
                }
            }
            if (horizontalFlow != 0) {
                this.setRangeX(-1920, 1920);
                if (tileKind == 13) {
                    this.velocity[0] = -1024;
                }
                else if (tileKind == 12) {
                    this.velocity[0] = 1024;
                }
                // 61440 is 4096|8192|16384|32768, the four direction inputs used here. Facing
                // follows velocity[2] at full flow speed or when none of them is held.
                if (Math.abs(this.velocity[2]) == 1920 || !this.hasInput(61440)) {
                    this.facingLeft = (this.velocity[2] < 0);
                }
            }
            else if (this.hasInput(16384) && verticalFlow == 0) {
                this.facingLeft = true;
                this.velocity[0] = -256;
            }
            else if (this.hasInput(32768) && verticalFlow == 0) {
                this.facingLeft = false;
                this.velocity[0] = 256;
            }
            else {
                final boolean positive = this.velocity[2] > 0;
                final int magnitude;
                if ((magnitude = Math.abs(this.velocity[2])) > 128) {
                    this.velocity[0] = magnitude / 6;
                    this.velocity[0] = positive ? -this.velocity[0] : this.velocity[0];
                }
                else {
                    this.velocity[2] = 0;
                    this.velocity[0] = 0;
                }
            }
            this.updateFallAnim();
            // The exit needs tile kind -1 at offset (0,0) and a velocity[3] that is not positive.
            // swimming is cleared before the leap state starts.
            if (this.cellAtEdge(0, 0) == -1 && this.velocity[3] <= 0 && this.hasInput(524316)) {
                Sprite.swimming = false;
                this.removeChild();
                this.startWaterJump();
            }
        }
        else if (event == 0) {
            this.setAnimation(32);
            this.behaviorFlags &= 0xFFFFFFFE;
            this.setRangeX(-921, 921);
            this.setRangeY(-896, 896);
            this.resizeBounds(11, 15);
            GameCanvas.setControlFlags(41);
            this.finishMove();
        }
    }

    private void handleSwimDashState(int event) {
        if (event == 1) {
            // key is 32768 when facing left and 16384 when facing right. These are the inputs
            // swim state uses to face the other way.
            final int key = this.facingLeft ? 32768 : 16384;
            if ((Sprite.contactFlags & 0x4) != 0x0 && (Sprite.contactFlags & 0x10) == 0x0) {
                this.resetVelocity();
            }
            // The stop holds for fewer than 12 ticks unless that opposite input arrives, then goes
            // to mode 13.
            if (Sprite.modeTicks < 12 && !this.hasInput(key)) {
                return;
            }
            this.setMode(13);
        }
        else if (event == 0) {
            this.behaviorFlags &= 0xFFFFFFFE;
            this.resizeBounds(11, 15);
            GameCanvas.setControlFlags(41);
            this.resetVelocity();
            this.velocity[2] = (this.facingLeft ? -1536 : 1536);
            this.setRangeX(-1536, 1536);
            this.setRangeY(0, 0);
        }
    }

    private void handleChaseState(int event) {
        if (event == 1) {
            if (this.hasInput(128) || this.hasInput(16384)) {
                Sprite.stepIndex = 0;
                this.velocity[2] += (this.facingLeft ? -768 : 768);
                GameCanvas.clearKeyState();
            }
            else if (++Sprite.stepIndex >= Sprite.stepLimit) {
                if (this.facingLeft && this.velocity[2] < 0) {
                    this.velocity[2] += Math.min(-this.velocity[2], 256);
                }
                else if (!this.facingLeft && this.velocity[2] > 0) {
                    this.velocity[2] -= Math.min(this.velocity[2], 256);
                }
            }
            this.updateFallAnim();
            // The companion sprite is created once and then only repositioned. Exit recycles it
            // and nulls the field so the next entry creates a new one.
            if (Sprite.instance == null) {
                Sprite.instance = this.create(GameCanvas.getSheet(13, 2), 25, this.posX + 4, this.posY - 35, 2);
            }
            else {
                Sprite.instance.setPositionDirect(this.posX + 4, this.posY - 35);
            }
        }
        else if (event == 0) {
            this.setAnimation(32);
            this.behaviorFlags &= 0xFFFFFFFE;
            this.setRangeX(-1024, -512);
            this.setRangeY(0, 0);
            this.resizeBounds(11, 15);
            Sprite.stepLimit = 2;
            this.velocity[2] = -768;
        }
        else if (event == 2) {
            GameCanvas.setControlFlags(9);
            GameCanvas.setClipRegion(true);
            if (Sprite.instance != null) {
                Sprite.instance.recycle();
                Sprite.instance = null;
            }
            this.removeChild();
        }
    }

    private void queueAction(final int animId, final int nextMode) {
        // These statics hold a single pending action. handleQueuedActionState plays pendingAnim, then routes by
        // pendingMode. A second call before that overwrites the first.
        Sprite.pendingAnim = animId;
        Sprite.pendingMode = nextMode;
        this.setMode(18);
    }

    private void handleQueuedActionState(final int event) {
        if (event == 1) {
            // Nothing happens until the queued animation has cycled.
            if (!this.hasCycled()) {
                return;
            }
            // The low 16 bits of pendingMode are the target mode or screen. Bit 24 (0x1000000) selects
            // replaceScreen instead of setMode.
            final int target = Sprite.pendingMode & 0xFFFF;
            if (Sprite.targetKind == 3) {
                final short linkedId = Sprite.target.getParam(0);
                this.clearTarget();
                clearCandidate(); considerCandidate(GameCanvas.findSpriteById(linkedId), 4);
                this.adoptCandidate();
                Sprite.target.placeOther(this, 0);
                Sprite.target.startClimb(1);
            }
            else if (Sprite.targetKind == 4) {
                Sprite.target.placeOther(this, 1);
                this.clearTarget();
                this.setMode(target);
                // 0xFFDFFFFF clears only bit 21 (0x200000) of the hero flags.
                GameCanvas.hero.flags &= 0xFFDFFFFF;
                this.removeLock(Integer.MAX_VALUE);
            }
            else if ((Sprite.pendingMode & 0x1000000) != 0x0) {
                GameCanvas.replaceScreen(target);
                this.setMode(0);
            }
            else {
                this.setMode(target);
            }
        }
        else if (event == 0) {
            this.setAnimation(Sprite.pendingAnim);
        }
    }

    private void applyScrollBoost() {
        int speed;
        if (GameCanvas.isScrolling() && (speed = GameCanvas.scrollSpeed) > 0) {
            // scrollSpeed is converted to 1/256 units. A speed of 3 raises the lower bound by 768.
            speed <<= 8;
            this.setRangeX(this.velocity[6] + speed, this.velocity[7]);
        }
    }

    private void handleWalkState(final int event) {
        if (event == 1) {
            if (this.tryStartFall()) {
                return;
            }
            if ((Sprite.frameCounter2 & 0x2) != 0x0 && this.wantsJump()) {
                this.startLeap(99);
                return;
            }
            if (this.tryAccelerate(512, 1152, true, false) || Sprite.modeTicks < 3) {
                // True when velocity[2] is zero or agrees with facing. A reversal instead zeroes
                // velocity[0] and velocity[2].
                if ((this.velocity[2] <= 0 || !this.facingLeft) && (this.velocity[2] >= 0 || this.facingLeft)) {
                    this.velocity[0] += (this.facingLeft ? -64 : 64);
                }
                else {
                    Math.abs(this.velocity[0]);
                    this.velocity[0] = (this.velocity[2] = 0);
                }
                this.applyScrollBoost();
                this.setAnimation(this.pickMoveAnim(this.velocity[2]));
            }
            else {
                // Exiting faster than 640 goes to mode 6, otherwise to mode 0. Mode 2 always exits
                // to mode 0.
                int mode = (Math.abs(this.velocity[2]) > 640) ? 6 : 0;
                if (Sprite.targetKind == 2) {
                    mode = 0;
                }
                this.setMode(mode);
            }
        }
        else if (event == 0) {
            // Zeroes velocity[2] and velocity[0]. velocity[0] is then set to the facing push.
            this.velocity[0] = 0;
            this.velocity[2] = 0;
            this.velocity[0] = (this.facingLeft ? -256 : 256);
            this.setRangeX(-1152, 1152);
            this.setAnimation(this.pickMoveAnim(0));
        }
    }

    private void handleGrappleState(final int event) {
        if (event == 1) {
            if (this.takePendingFlag(2)) {
                this.setMode(0);
            }
            else {
                if (!this.takePendingFlag(4)) {
                    if (GameCanvas.isKeyHeld(32)) {
                        Sprite.target.beginCharge();
                    }
                    return;
                }
                this.queueAction(39, 0);
            }
        }
        else if (event == 0) {
            this.setRangeX(0, 0);
            this.takePendingFlag(2);
            this.takePendingFlag(4);
            final int cx = Sprite.target.posX;
            final int cy = Sprite.target.posY;
            // Shift binds looser than plus, so this is (cx ± 1) << 8. cx=100 facing left gives
            // 25856.
            this.setPosition(cx + (this.facingLeft ? 1 : -1) << 8, cy << 8);
        }
        else if (event == 2) {
            this.clearTarget();
        }
    }

    private boolean tryTurnAround() {
        // Input 1024 turns left only when facing right, and 2048 turns right only when facing
        // left. Otherwise facing is unchanged and false is returned.
        if (!this.facingLeft && this.hasInput(1024)) {
            this.facingLeft = true;
        }
        else {
            if (!this.facingLeft || !this.hasInput(2048)) {
                return false;
            }
            this.facingLeft = false;
        }
        return true;
    }

    final boolean isGroundedLocal() {
        if (Sprite.currentMode != 0 && Sprite.currentMode != 13) {
            return false;
        }
        return true;
    }

    private boolean isAgainstWall() {
        if ((Sprite.contactFlags & 0x4) != 0x0 && ((Sprite.contactFlags & 0x10) == 0x0 || Sprite.playerRef == null || (Sprite.playerRef.behavior != 6 && Sprite.playerRef.behavior != 37))) {
            return true;
        }
        return false;
    }

    private int pickIdleAnim() {
        if (Sprite.targetKind == 2) {
            return 31;
        }
        return this.modeAnim(0);
    }

    private int pickMoveAnim(final int speedX) {
        if (Sprite.targetKind == 2) {
            return 30;
        }
        if (Math.abs(speedX) > 832) {
            return 2;
        }
        return this.modeAnim(1);
    }

    private boolean tryAccelerate(final int minSpeed, final int maxSpeed, final boolean keepMomentum, final boolean altKeys) {
        int key1 = 1;
        int key2 = 2;
        if (altKeys) {
            key1 = 9;
            key2 = 18;
        }
        // When both keys are held, the one matching the sign of velocity[2] wins. velocity[2]=-100
        // gives pressLeft only. Zero velocity with both held sets both flags, and left is checked
        // first.
        final int pressLeft = (this.hasInput(key1) && (!this.hasInput(key2) || this.velocity[2] <= 0)) ? 1 : 0;
        final int pressRight = (this.hasInput(key2) && (!this.hasInput(key1) || this.velocity[2] >= 0)) ? 1 : 0;
        if (pressLeft != 0) {
            this.facingLeft = true;
            // With keepMomentum, the far bound is the current velocity[2] while it still points
            // the other way. Otherwise it is -minSpeed or minSpeed.
            this.setRangeX(-maxSpeed, (this.velocity[2] > 0 && keepMomentum) ? this.velocity[2] : (-minSpeed));
        }
        else {
            if (pressRight == 0) {
                return false;
            }
            this.facingLeft = false;
            this.setRangeX((this.velocity[2] < 0 && keepMomentum) ? this.velocity[2] : minSpeed, maxSpeed);
        }
        return true;
    }

    private boolean tryStartFall() {
        // A dash needs contact bit 0 set, with bits 6, 7 and 20 clear.
        if ((Sprite.contactFlags & 0x1) != 0x0 && (Sprite.contactFlags & 0xC0) == 0x0 && (Sprite.contactFlags & 0x100000) == 0x0) {
            this.velocity[3] = 1920;
            this.setMode(2);
            return true;
        }
        return false;
    }

    private boolean isOpponentAhead() {
        if (Sprite.candidateKind == 1) {
            // When candidateKind is 1, candidate must be non-null. Equal posX never counts as ahead.
            if (Sprite.candidate.posX < this.posX && this.facingLeft) {
                return true;
            }
            if (Sprite.candidate.posX > this.posX && !this.facingLeft) {
                return true;
            }
        }
        return false;
    }

    private boolean tryStartCombo() {
        if (this.hasInput(128) && this.isOpponentAhead()) {
            this.adoptCandidate();
            this.beginCombo();
            return true;
        }
        return false;
    }
    
    private boolean tryInteract() {
        // Once input 128 is present, every branch returns true. That includes a target with a mode
        // other than 2, where nothing else runs.
        if (this.hasInput(128)) {
            if (this.hasTarget()) {
                if (Sprite.targetKind == 2) {
                    if (GameCanvas.activeBoss != null && GameCanvas.activeBoss.typeId == 43 && !this.facingLeft) {
                        GameCanvas.activeBoss.executeAction(0, 27, 0);
                        // Clears bit 2 of the first sprite's behaviorFlags.
                        GameCanvas.activeBoss.children[0].behaviorFlags &= ~4;
                        // the thrown crate (not the hero, which has no slots) stays after the throw
                        Sprite.target.setParam(2, -1);
                    }
                    Sprite.target.startJump(1, this.facingLeft ? -1 : 1);
                    this.owner = null;
                    this.queueAction(29, 0);
                    this.clearTarget();
                    return true;
                }
            }
            else if (Sprite.candidateKind == 2) {
                this.adoptCandidate();
                Sprite.target.onPickedUp(this);
                this.owner = Sprite.target;
                this.resetVelocity();
                this.setRangeX(0, 0);
                this.queueAction(28, 0);
            }
            else if (Sprite.candidateKind == 0) {
                this.adoptCandidate();
                Sprite.target.beginCharge();
                this.setMode(16);
            }
            else if (this.isOpponentAhead()) {
                this.adoptCandidate();
                this.beginCombo();
            }
            else {
                this.setMode(5);
            }
            return true;
        }
        return false;
    }

    private static boolean hasLanded() {
        if ((Sprite.contactFlags & 0x100000) != 0x0) {
            return true;
        }
        return false;
    }

    private boolean tryCrouch() {
        if (this.hasInput(32)) {
            if (Sprite.candidateKind == 3) {
                this.adoptCandidate();
                Sprite.target.startClimb(0);
                this.addLock(Integer.MAX_VALUE);
            }
            else {
                this.resizeBounds(12, 16);
                this.finishMove();
                this.queueAction(11, 4);
            }
            return true;
        }
        return false;
    }

    private boolean dropThrough() {
        this.moveBy(0, 1024);
        this.setMode(2);
        GameCanvas.clearKeyState();
        return true;
    }

    private boolean canSpawnHere() {
        if (Sprite.playerRef != null) {
            if ((Sprite.playerRef.flags & 0x8000) == 0x0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean isPathClear() {
        // Bounds are divided into 8-unit cells. Left 16 and right 31 scan cells 2 and 3.
        int x1 = this.bounds[0] >> 3;
        final int x2 = this.bounds[2] >> 3;
        final int y = this.getEdgeRow(2);
        while (x1 <= x2) {
            final int hash;
            // Only cell values 22 and -1 count as clear.
            if ((hash = GameCanvas.cellValue(x1, y, 1)) != 22 && hash != -1 && hash != -1) {
                return false;
            }
            ++x1;
        }
        return true;
    }

    private boolean tryDropOrRoll(final boolean applyFacing, final boolean faceLeft) {
        boolean dropNow = false;
        if (this.hasInput(65536)) {
            if (Sprite.playerRef != null && (dropNow = (Sprite.playerRef.flags & 0x4000) != 0x0) && Sprite.playerRef.behavior == 8) {
                dropNow = Sprite.playerRef.isInActiveState();
                Sprite.playerRef.releaseOccupant();
            }
            if (dropNow || (Sprite.playerRef == null && this.isPathClear())) {
                return this.dropThrough();
            }
            if (this.canSpawnHere()) {
                if (applyFacing) {
                    this.facingLeft = faceLeft;
                }
                Sprite.moveParams[0] = 1536;
                this.setMode(15);
                return true;
            }
        }
        return false;
    }

    private boolean tryRoll() {
        if (this.hasInput(393216) && this.canSpawnHere()) {
            this.facingLeft = this.hasInput(131072);
            Sprite.moveParams[0] = 1536;
            this.setMode(15);
            return true;
        }
        return false;
    }

    private boolean hasHeadroom() {
        // The 1-unit inset keeps an edge lying exactly on a cell boundary out of the next cell.
        // Right edge 32 tests cell 3, not 4.
        final int left = this.bounds[0] + 1 >> 3;
        final int right = this.bounds[2] - 1 >> 3;
        final int row = this.bounds[1] - 8 >> 3;
        int cell;
        // A cell blocks when bit 3 is set without bit 30.
        if (((cell = this.cellFlags(left, row)) & 0x8) != 0x0) {
            if ((cell & 0x40000000) == 0x0) {
                return false;
            }
        }
        if (((cell = this.cellFlags(right, row)) & 0x8) != 0x0) {
            if ((cell & 0x40000000) == 0x0) {
                return false;
            }
        }
        return true;
    }

    private boolean hitsCeiling() {
        if ((Sprite.contactFlags & 0x8) != 0x0 && (Sprite.contactFlags & 0x100000) == 0x0 && (Sprite.contactFlags & 0xC0) == 0x0) {
            return true;
        }
        return false;
    }

    private boolean tryHornAttack() {
        if (this.hasHeadroom() && this.hasInput(64)) {
            this.resizeBounds(12, 28);
            this.queueAction(14, 0);
            return true;
        }
        return false;
    }

    private boolean tryPound() {
        if (this.hasInput(512)) {
            this.queueAction(18, 7);
            return true;
        }
        return false;
    }

    private int chooseSteerDirection(final boolean allowMoving) {
        int direction;
        if (this.hasInput(4)) {
            return 0;
        }
        if (this.hasInput(524292)) {
            direction = 0;
            int clear = 0;
            if (this.hasInput(524288)) {
                final int column = this.getEdgeColumn(1);
                final int row = this.getEdgeRow(0) + 1;
                clear = 1;
                // Scans four cells upward from one row below the top edge. Bits 3 or 22 in any of
                // them block the steer.
                for (int i = 0; i < 4; ++i) {
                    if ((this.cellFlags(column, row - i) & 0x400008) != 0x0) {
                        clear = 0;
                        break;
                    }
                }
                if (clear != 0) {
                    // scratchShorts is a shared static buffer filled by collide and read right
                    // after. The box spans the sprite's height up from bounds[1].
                    setBounds(Sprite.scratchShorts, this.bounds[0], this.bounds[1] - this.getHeight(), this.bounds[2], this.bounds[1]);
                    clear = (GameCanvas.solidObjectOverlaps(Sprite.scratchShorts) ? 0 : 1);
                }
                if (Sprite.playerRef != null && (Sprite.playerRef.flags & 0x8000000) != 0x0) {
                    clear = 0;
                }
            }
            if ((this.velocity[2] != 0 && allowMoving) || clear != 0) {
                direction = (this.facingLeft ? -1 : 1);
            }
        }
        else {
            // With neither steer input, input 8 means left and anything else means right, and
            // facing is updated to match.
            direction = (this.hasInput(8) ? -1 : 1);
            this.facingLeft = (direction == -1);
        }
        return direction;
    }

    private void startLeap(final int direction) {
        // 99 means no direction was given, so one is chosen from input and surroundings.
        Sprite.moveParams[0] = ((direction != 99) ? direction : this.chooseSteerDirection(true));
        Sprite.moveParams[1] = 1152;
        Sprite.moveParams[2] = 1536;
        Sprite.moveParams[3] = 76;
        Sprite.moveParams[4] = 128;
        Sprite.moveParams[5] = -1;
        GameCanvas.playSoundSlot(4);
        this.queueAction(3, 3);
        this.spawnEffect(6, 11, 24576);
    }

    private void startCharge(final int param, final int direction) {
        final int facing = this.facingLeft ? -1 : 1;
        Sprite.moveParams[0] = ((direction != 99) ? direction : facing);
        Sprite.moveParams[1] = 2048;
        Sprite.moveParams[2] = 2048;
        Sprite.moveParams[3] = 96;
        Sprite.moveParams[4] = 96;
        Sprite.moveParams[5] = param;
        this.setMode(3);
    }

    private void startWaterJump() {
        Sprite.moveParams[0] = this.chooseSteerDirection(false);
        Sprite.moveParams[1] = 1152;
        Sprite.moveParams[2] = 1536;
        Sprite.moveParams[3] = 76;
        Sprite.moveParams[4] = 128;
        Sprite.moveParams[5] = -1;
        this.setMode(3);
    }

    private void startFloat(final int millis) {
        // Converts milliseconds to ticks at 12 per 1000, rounded. 1000 gives 12, 250 gives 3, 40
        // gives 0.
        GameCanvas.setStat(2, (millis * 12 + 500) / 1000, false);
        Sprite.floatTicks = GameCanvas.getStat(2);
        this.setMode(12);
    }

    private void startSpin(final boolean inPlace) {
        Sprite.moveParams[0] = (inPlace ? 0 : (this.facingLeft ? -1 : 1));
        Sprite.moveParams[1] = 1024;
        Sprite.moveParams[2] = 1024;
        Sprite.moveParams[3] = 179;
        Sprite.moveParams[4] = 179;
        Sprite.moveParams[5] = -1;
        GameCanvas.playSoundSlot(4);
        this.setMode(3);
    }

    private void startSlide(final int direction) {
        int dir;
        if (direction != 99) {
            dir = direction;
        }
        else {
            // 99 takes the direction from the hero's velocity. Zero velocity counts as 1.
            dir = ((GameCanvas.hero.velocity[2] < 0) ? -1 : 1);
        }
        this.launchJump(dir, 19, 1024, 1536, 0, 256);
    }

    private void startSwim() {
        GameCanvas.playSoundSlot(9);
        this.setMode(13);
        // swimming is what isSwimming reports. The swim state clears it again.
        Sprite.swimming = true;
        final int groundY = this.findGround(this.posX, this.bounds[1], 8388608);
        this.spawnEffectAt(13, this.posX, groundY + 8, 11, 57344);
        this.velocity[3] = 1024;
    }

    private int getSlopeCode() {
        int onSlope = 0;
        // Codes are returned only while contact bit 6 or 7 is set. Boundaries outside the listed
        // ranges give 0.
        if ((Sprite.contactFlags & 0x40) != 0x0 || (Sprite.contactFlags & 0x80) != 0x0) {
            onSlope = 1;
        }
        if (onSlope != 0) {
            final int tileKind;
            // 65537 is 0x10001, and the others are 0x30002, 0x30003 and 0x30004.
            if ((tileKind = this.cellAtFeet(0)) >= 0 && tileKind <= 3) {
                return 65537;
            }
            if (tileKind >= 4 && tileKind <= 5) {
                return 196610;
            }
            if (tileKind >= 25 && tileKind <= 28) {
                return 196611;
            }
            if (tileKind >= 18 && tileKind <= 19) {
                return 196612;
            }
        }
        return 0;
    }

    private static boolean wantsJump() {
        // Wants a jump only while freezeTimer is zero and input 524316 is present.
        if (Sprite.freezeTimer == 0 && hasInput(524316)) {
            return true;
        }
        return false;
    }

    private static boolean isAttackMode() {
        if (!isStrikeMode() && Sprite.currentMode != 7) {
            return false;
        }
        return true;
    }

    private static boolean isStrikeMode() {
        if (Sprite.currentMode != 5 && Sprite.currentMode != 15 && Sprite.currentMode != 14 && Sprite.currentMode != 11) {
            return false;
        }
        return true;
    }

    static final boolean isSwimming() {
        return Sprite.swimming;
    }

    // Routes a state event (0 enter, 1 update, 2 exit) to the handler of the given state.
    private void dispatchMode(final int mode, final int event) {
        switch (mode) {
            case 0:
                handleIdleState(event);
                break;
            case 1:
                handleWalkState(event);
                break;
            case 2:
                handleFallState(event);
                break;
            case 3:
                handleJumpState(event);
                break;
            case 4:
                handleCrouchState(event);
                break;
            case 5:
                handleDashChargeState(event);
                break;
            case 6:
                handleSkidState(event);
                break;
            case 7:
                handlePoundState(event);
                break;
            case 8:
                handleSlideState(event);
                break;
            case 9:
                handleKnockbackState(event);
                break;
            case 10:
                handleLaunchState(event);
                break;
            case 11:
                handleAttackState(event);
                break;
            case 12:
                handleFloatState(event);
                break;
            case 13:
                handleSwimState(event);
                break;
            case 14:
                handleSwimDashState(event);
                break;
            case 15:
                handleRollState(event);
                break;
            case 16:
                handleGrappleState(event);
                break;
            case 17:
                handleAutoRunState(event);
                break;
            case 18:
                handleQueuedActionState(event);
                break;
            case 20:
                handleChaseState(event);
                break;
            default:
                break;
        }
    }

    /**
     * The index must be non-negative, because only the upper bound is checked.
     */
    private void applyModeAnim(final int index) {
        if (index < typeAnimIds.length) {
            setAnimation(modeAnim(index));
            if (canSpawnChild()) {
                int slot;
                // -1 in typeAltAnimIds means no effect for that mode. Only then is a flagged
                // parent's child removed.
                if ((slot = modeEffect(index)) != -1) {
                    spawnEffect(slot, 2, modeEffectFlags(index));
                } else if (parent != null &&
                        (parent.animFlags & 0x200000) != 0) {
                    removeChild();
                }
            }
        }
    }

    private static int modeAnim(final int index) {
        return Sprite.typeAnimIds[index];
    }

    private int modeEffect(final int index) {
        return typeAltAnimIds[index];
    }

    private int modeEffectFlags(final int index) {
        return typeFlags[index];
    }

    /**
     * The old mode's exit always runs, even when newMode equals the current mode. Re-entering
     * skips the flag reset and applyModeAnim but repeats enter. The first call exits mode -1,
     * which dispatchMode ignores.
     */
    final void setMode(final int newMode) {
        dispatchMode(Sprite.currentMode, 2);
        if (Sprite.currentMode != newMode) {
            behaviorFlags = 16777731;
            applyModeAnim(newMode);
        }
        Sprite.currentMode = newMode;
        // Reset before the enter handler, so enter sees tick 0.
        Sprite.modeTicks = 0;
        if (GameCanvas.controlFlags != 74 && newMode != 3) {
            GameCanvas.setControlFlags(9);
        }
        dispatchMode(Sprite.currentMode, 0);
    }

    private void advanceMode() {
        // Update runs before the increment, so the first update after entering sees modeTicks 0.
        dispatchMode(Sprite.currentMode, 1);
        ++Sprite.modeTicks;
    }

    private void updateFlyingHero() {
        // While isWorldHeld holds, only the velocity is zeroed: no death check, input, movement or tick
        // increment.
        if (GameCanvas.isWorldHeld()) {
            this.velocity[3] = 0;
            this.velocity[2] = 0;
            return;
        }
        // Death triggers once stat 3 is 0 or less. applyPenalty lowers it. Action 3 or nextAction
        // 3 postpone it.
        if (this.action != 3 && this.nextAction != 3 && GameCanvas.getStat(3) <= 0) {
            this.die();
            return;
        }
        --GameCanvas.hero.cooldown2;
        GameCanvas.decayTimer();
        this.setCenteredHitBox(30, 28, 0);
        this.hurtHero();
        // resetTo sets modeTicks to 0, so the first call after a reset only reads input.
        if (Sprite.modeTicks > 0) {
            this.moveStep();
        }
        ++Sprite.modeTicks;
    }

    private void selectTarget() {
        if (!this.isValidIndex(this.targetIndex)) {
            return;
        }
        this.baseY = this.targetIndex;
        this.loadTableRow(this.baseY);
        this.counter = 0;
        // resultSlots[2] is read only after the new checkpoint's row is loaded.
        this.targetIndex = this.findTableIndex(Sprite.resultSlots[2]);
    }

    private void readTargetFlags() {
        int type;
        // Type 6 sets the scroll speed and type 7 sets pathMode. Type 2 stops scrolling by
        // setting the speed to 0. Other types change neither.
        if ((type = Sprite.cellBuffer[this.baseY * 5 + 3]) == 6) {
            Sprite.pathSpeed = Sprite.cellBuffer[this.baseY * 5 + 4];
        } else if (type == 7) {
            Sprite.pathMode = Sprite.cellBuffer[this.baseY * 5 + 4];
        } else if (type == 2) {
            Sprite.pathSpeed = 0;
        }
    }

    private void resetTo(final int index) {
        this.targetIndex = this.findTableIndex(index);
        this.selectTarget();
        // the start row is loaded by selectTarget; setPosition takes 1/256 px
        this.setPosition(Sprite.resultSlots[0] << 8, Sprite.resultSlots[1] << 8);
        GameCanvas.viewX = Sprite.resultSlots[0];
        GameCanvas.viewY = Sprite.resultSlots[1];
        this.joinGroup(this, 2);
        this.setBoundsFrom(Sprite.boxSmall);
        // The starting scroll speed is 5.
        Sprite.pathSpeed = 5;
        Sprite.pathMode = 0;
        Sprite.enemyCount = 0;
        Sprite.enemiesInView = true;
        this.phase = 101;
        Sprite.modeTicks = 0;
    }

    private void moveStep() {
        this.moveBy(this.velocity[2], this.velocity[3]);
        GameCanvas.deltaX = 0;
        GameCanvas.deltaY = 0;
        final int targetRow = this.targetIndex * 5;
        int dx = Sprite.cellBuffer[targetRow + 0] - GameCanvas.viewX;
        int dy = Sprite.cellBuffer[targetRow + 1] - GameCanvas.viewY;
        // Within 54 of the top or bottom edge the camera does not steer vertically. This is the
        // same margin the view is clamped to.
        if (GameCanvas.viewY >= GameCanvas.mapHeight - 54 || GameCanvas.viewY <= 54) {
            dy = 0;
        }
        int viewSpeed = Sprite.pathSpeed;
        if (Sprite.hitboxInside) {
            // hitboxInside halves the speed, rounding up: 5 becomes 3 and 1 stays 1.
            viewSpeed = (viewSpeed + 1) / 2;
        }
        // The arrival window is at least 2, so speeds of 0 or 1 can still reach a waypoint.
        final int arrivalWindow = (viewSpeed > 2) ? viewSpeed : 2;
        // With pathMode 1, only the horizontal gap decides arrival, and the camera moves right
        // by the full speed.
        if (dx > -arrivalWindow && dx < arrivalWindow && ((dy > -arrivalWindow && dy < arrivalWindow) || Sprite.pathMode == 1)) {
            this.selectTarget();
            if (!this.isValidIndex(this.targetIndex)) {
                // The path is exhausted, so this returns before input and velocity are processed.
                GameCanvas.finishLevel();
                return;
            }
            final int newTargetRow = this.targetIndex * 5;
            dx = Sprite.cellBuffer[newTargetRow + 0] - GameCanvas.viewX;
            dy = Sprite.cellBuffer[newTargetRow + 1] - GameCanvas.viewY;
            this.readTargetFlags();
        }
        if (Sprite.pathMode == 1) {
            GameCanvas.deltaX = viewSpeed;
        } else {
            final int atan2Degrees = GameCanvas.atan2Degrees(dx, dy);
            GameCanvas.deltaX = viewSpeed * GameCanvas.cosineDegrees(atan2Degrees) >> 14;
            GameCanvas.deltaY = viewSpeed * GameCanvas.sineDegrees(atan2Degrees) >> 14;
        }
        GameCanvas.viewX += GameCanvas.deltaX;
        GameCanvas.viewX = GameCanvas.clampValue(GameCanvas.viewX, 64, GameCanvas.mapWidth - 64);
        if (Sprite.pathMode != 1) {
            GameCanvas.viewY += GameCanvas.deltaY;
            GameCanvas.viewY = GameCanvas.clampValue(GameCanvas.viewY, 54, GameCanvas.mapHeight - 54);
        }
        // Shooting is allowed only if some enemy added to enemyCount since the last call. The
        // count is cleared every call.
        Sprite.enemiesInView = (Sprite.enemyCount > 0);
        Sprite.enemyCount = 0;
        final boolean canFire = this.action != 3 && Sprite.enemiesInView;
        final boolean canSteer = this.action != 3;
        int nextAnim = 0;
        // The target velocity starts at the camera step in 8.8, so the sprite keeps pace with
        // scrolling. Keys add 6 px per axis, or 3 px each for diagonals.
        int newVelX = GameCanvas.deltaX << 8;
        int newVelY = GameCanvas.deltaY << 8;
        // Auto-fire runs on ticks 4, 9, 14 and so on. Its animation 4 survives only if newVelY ends up
        // non-zero.
        if (canFire && (Sprite.modeTicks + 1) % 5 == 0 && !GameCanvas.hasActiveScript()) {
            this.spawnChild(0);
            nextAnim = 4;
        }
        if (canSteer) {
            if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyHeld(16388)) {
                newVelY -= 1536;
                nextAnim = 1;
            }
            if (GameCanvas.isKeyPressed(33024) || GameCanvas.isKeyHeld(33024)) {
                newVelY += 1536;
                nextAnim = 2;
            }
            if (GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyHeld(4112)) {
                newVelX -= 1536;
            }
            if (GameCanvas.isKeyPressed(8256) || GameCanvas.isKeyHeld(8256)) {
                newVelX += 1536;
            }
            if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyHeld(2)) {
                newVelX -= 768;
                newVelY -= 768;
            }
            if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyHeld(8)) {
                newVelX += 768;
                newVelY -= 768;
            }
            if (GameCanvas.isKeyPressed(128) || GameCanvas.isKeyHeld(128)) {
                newVelX -= 768;
                newVelY += 768;
            }
            if (GameCanvas.isKeyPressed(512) || GameCanvas.isKeyHeld(512)) {
                newVelX += 768;
                newVelY += 768;
            }
            // The shift applies to the whole difference. This limits velocity so the next move
            // keeps the sprite within viewX-54..viewX+34 and viewY-44..viewY+44. For example,
            // viewX 100 and posX 40 force at least 1536.
            final int minVelX = GameCanvas.viewX - 64 + 10 - this.posX << 8;
            final int raisedVelX = (minVelX > newVelX) ? minVelX : newVelX;
            final int maxVelX = GameCanvas.viewX + 64 - 30 - this.posX << 8;
            newVelX = (maxVelX < raisedVelX) ? maxVelX : raisedVelX;
            final int minVelY = GameCanvas.viewY - 54 + 10 - this.posY << 8;
            final int raisedVelY = (minVelY > newVelY) ? minVelY : newVelY;
            final int maxVelY = GameCanvas.viewY + 54 - 10 - this.posY << 8;
            newVelY = ((maxVelY < raisedVelY) ? maxVelY : raisedVelY);
        }
        if (newVelY == 0) {
            nextAnim = 0;
        }
        // With pathMode 1, the camera's y eases toward the sprite by at most 6 px per tick.
        if (Sprite.pathMode == 1) {
            GameCanvas.deltaY = this.posY - GameCanvas.viewY;
            GameCanvas.deltaY = GameCanvas.clampValue(GameCanvas.deltaY, -6, 6);
            GameCanvas.viewY += GameCanvas.deltaY;
            GameCanvas.viewY = GameCanvas.clampValue(GameCanvas.viewY, 54, GameCanvas.mapHeight - 54);
        }
        final Sprite linkedSprite = this.linkedSprite;
        this.linkedSprite = null;
        if (linkedSprite != null && !linkedSprite.isDying() && (linkedSprite.typeId != 35 || linkedSprite.action < 9)) {
            nextAnim = 3;
            this.applyPenalty(1);
        }
        final Sprite spriteBelow = this.findSpriteBelow();
        if (spriteBelow != null) {
            // A type 35 sprite in action 9 or 10 below pushes left 20 px per tick. Other non-35
            // sprites push 6 px vertically away. Otherwise the penalty applies once until contact
            // ends.
            if (spriteBelow.typeId == 35 && spriteBelow.action >= 9 && spriteBelow.action <= 10) {
                newVelX += -5120;
            } else if (!Sprite.hitboxInside && spriteBelow.typeId != 35) {
                newVelY = ((this.posY > spriteBelow.posY) ? 1536 : -1536);
            } else if (!Sprite.contactPenalized) {
                this.applyPenalty(1);
                nextAnim = 3;
                Sprite.contactPenalized = true;
            }
        } else {
            Sprite.contactPenalized = false;
        }
        // Moves a quarter of the way toward the target each tick. From 0 toward 1536 this gives
        // 384, then 672. Truncation lets small values decay to 0.
        this.velocity[2] = (this.velocity[2] * 3 + newVelX) / 4;
        this.velocity[3] = (this.velocity[3] * 3 + newVelY) / 4;
        this.setRangeX(-10000, 10000);
        this.setRangeY(-10000, 10000);
        if (this.action != nextAnim && !GameCanvas.isWorldHeld()) {
            this.setAnimation(nextAnim);
            this.setBoundsFrom(Sprite.boxSmall);
        }
        GameCanvas.viewX = GameCanvas.clampValue(GameCanvas.viewX, 64, GameCanvas.mapWidth - 64);
        GameCanvas.viewY = GameCanvas.clampValue(GameCanvas.viewY, 54, GameCanvas.mapHeight - 54);
    }

    private void applyPenalty(final int amount) {
        // Stat 6 is set before stat 3 drops. Nothing happens while the sprite is moving or when
        // amount is 0.
        if (!this.isMoving() && amount != 0) {
            GameCanvas.setStat(6, 24, false);
            GameCanvas.setStat(3, GameCanvas.getStat(3) - GameCanvas.scaleByDifficulty(amount, true), false);
        }
    }

    private void updateState4() {
        // Phase 100 is a countdown set by markChain. With counter 6 the sprite waits five calls
        // and initialises on the sixth. With counter 1 it initialises at once.
        if (this.phase == 100) {
            if (--this.counter > 0) {
                return;
            }
            this.phase = 101;
            this.cooldown2 = 0;
            if (this.attackFlags < 9999) {
                if (this.action == 31) {
                    this.joinGroup(this, 1);
                    this.behavior = 11;
                } else if (this.action == 30) {
                    this.joinGroup(this, 5);
                } else if (this.action == 19) {
                    this.joinGroup(this, 4);
                } else if (this.action != 23
                        && this.action != 24
                        && this.action != 36) {
                    this.joinGroup(this, 3);
                }
            }
            // -1 makes the moveToward call below take its placement branch. A distance of 0 means
            // it only positions the sprite.
            this.counter = -1;
            this.targetIndex = this.findTableIndex(this.getParam(0));
            this.moveToward(0);
            this.arcAngle = -1;
            this.delayLimit = 0;
            if (this.action == 11) {
                this.sideIndex = this.getParam(6);
            }
            this.delay = this.getParam(7);
            this.delayTimer = 0;
            if (this.action == 11) {
                this.setBoundsFrom(Sprite.boxWide);
                if (this.getParam(4) != 0) {
                    this.animIndex = 1;
                }
            }
            if (this.action == 0) {
                this.setBoundsFrom(Sprite.boxWide);
                if (this.getParam(3) != 0) {
                    this.animIndex = 1;
                }
                if (this.getParam(6) < 0) {
                    this.animIndex = 2;
                }
            }
            // A step (slot 4) that is not positive defaults to 3 for actions 0 and 19.
            if ((this.action == 0
                    || this.action == 19) && this.getParam(4) <= 0) {
                this.setParam(4, 3);
            }
        }
        // cooldown2 is reset to 0 on initialisation, so the first update sees 1. A test of
        // cooldown2 % slot3 == 1 fires on ticks 1, 5, 9 when slot 3 is 4.
        ++this.cooldown2;
        final Sprite linkedSprite = this.linkedSprite;
        // linkedSprite is consumed once per update and cleared, so a contact counts for one tick
        // only.
        this.linkedSprite = null;
        this.takeHitFrom(linkedSprite);
        switch (this.action) {
            case 0:
            case 33: {
                ++Sprite.enemyCount;
                if (this.delayTimer > 0 && --this.delayTimer <= 0) {
                    this.leaveGroup(this, 3);
                    this.setAnimation(2);
                } else if (this.action == 33) {
                    if (this.delay <= 0) {
                        this.setAnimation(1);
                        this.leaveGroup(this, 3);
                    } else if (this.cycleCount > 0) {
                        this.setAnimation(0);
                        this.spawnChild(1);
                    }
                } else if (linkedSprite != null) {
                    this.setAnimation(1);
                    if (this.delay <= 0) {
                        this.leaveGroup(this, 3);
                    }
                } else if (this.getParam(3) != 0 && this.cooldown2 % this.getParam(3) == 1) {
                    this.setAnimation(33);
                }
                this.propagateChain(false);
                // moveToward returns true only when the path ran out and the sprite was already
                // released.
                if (this.moveToward(this.getParam(4) << 8)) {
                    this.markChain(this.getParam(8));
                    GameCanvas.releaseSprite(this);
                    this.leaveGroup(this, 3);
                }
                break;
            }
            case 1: {
                ++Sprite.enemyCount;
                if (this.cycleCount > 0) {
                    if (this.delay <= 0) {
                        this.setAnimation(2);
                        this.propagateChain(true);
                        return;
                    }
                    this.setAnimation(0);
                }
                this.propagateChain(false);
                break;
            }
            case 2: {
                if (this.cycleCount > 0) {
                    this.setAnimation(3);
                    this.cooldown2 = 0;
                }
                // fall through
            }
            case 3: {
                if (this.isOutOfRange(0, 0)) {
                    this.markChain(this.getParam(8));
                    GameCanvas.releaseSprite(this);
                    break;
                }
                if (this.action == 3) {
                    // Adds 640 * cooldown2 each tick, so the drop grows quadratically: 640, 1280,
                    // 1920 on ticks 1 to 3.
                    this.viewOffsetY += 640 * this.cooldown2;
                }
                this.setPosition((GameCanvas.viewX << 8) + this.viewOffsetX, (GameCanvas.viewY << 8) + this.viewOffsetY);
                break;
            }
            case 12: {
                ++Sprite.enemyCount;
                if (this.cycleCount > 0) {
                    this.setAnimation(13);
                    this.setBoundsFrom(Sprite.boxLow);
                    this.joinGroup(this, 3);
                    this.behaviorFlags &= 0xFFFFFFBF;
                    this.behaviorFlags |= 0x1000000;
                }
                break;
            }
            case 13: {
                ++Sprite.enemyCount;
                if (linkedSprite != null && this.delay <= 0) {
                    if (this.getParam(4) != 0) {
                        this.setAnimation(34);
                    } else {
                        this.setAnimation(14);
                    }
                    this.leaveGroup(this, 3);
                    return;
                }
                this.viewOffsetY += 512;
                this.setPosition((GameCanvas.viewX << 8) + this.viewOffsetX, (GameCanvas.viewY << 8) + this.viewOffsetY);
                if (this.isOutOfRange(0, 0)) {
                    GameCanvas.releaseSprite(this);
                    this.leaveGroup(this, 3);
                    break;
                }
                break;
            }
            case 7:
            case 29: {
                this.moveBy(this.velocity[2], this.velocity[3]);
                if (linkedSprite != null) {
                    if ((linkedSprite.typeId == 35 && ((linkedSprite.action >= 9 && linkedSprite.action <= 13) || linkedSprite.action == 1))
                            || linkedSprite.typeId == 33) {
                        if (this.action == 7) {
                            this.setAnimation(42);
                        } else {
                            this.setAnimation(41);
                        }
                        this.moveBy(linkedSprite.posX - this.posX << 8, 0);
                    } else {
                        GameCanvas.releaseSprite(this);
                    }
                    this.leaveGroup(this, 0);
                    break;
                }
                // Leaving the first range only clears the layer. The sprite is released only when
                // it leaves the second.
                if (this.isOutOfRange(4, 5)) {
                    this.leaveGroup(this, 0);
                }
                if (this.isOutOfRange(1, 5)) {
                    GameCanvas.releaseSprite(this);
                    break;
                }
                break;
            }
            case 14:
            case 34: {
                if (this.cycleCount > 0 && this.getParam(4) == 1) {
                    this.spawnChild(4);
                } else {
                    this.setPosition((GameCanvas.viewX << 8) + this.viewOffsetX, (GameCanvas.viewY << 8) + this.viewOffsetY);
                }
                // fall through
            }
            case 6:
            case 41:
            case 42: {
                if (this.cycleCount > 0) {
                    GameCanvas.releaseSprite(this);
                }
                break;
            }
            case 4:
            case 5: {
                if (this.isOutOfRange(2, 0)) {
                    GameCanvas.releaseSprite(this);
                    this.leaveGroup(this, 3);
                    break;
                }
                break;
            }
            case 11: {
                ++Sprite.enemyCount;
                // sideOffsets has three entries, so sideIndex (from slot 6) must be 0 to 2.
                final int before = (this.viewOffsetX >> 8) - Sprite.sideOffsets[this.sideIndex];
                if (this.moveToward(768)) {
                    this.markChain(this.getParam(8));
                    GameCanvas.releaseSprite(this);
                    this.leaveGroup(this, 3);
                }
                final int after = (this.viewOffsetX >> 8) - Sprite.sideOffsets[this.sideIndex];
                // Turn around once the offset reaches or crosses the aim column
                if (before == 0 || after == 0 || (before ^ after) < 0) {
                    this.setAnimation(0);
                    this.spawnChild(3);
                    this.setParam(4, 3);
                    break;
                }
                break;
            }
            case 23:
            case 24: {
                this.moveToward(48);
                break;
            }
            case 15:
            case 27:
            case 37:
            case 38:
            case 39:
            case 40: {
                if (linkedSprite != null) {
                    GameCanvas.releaseSprite(this);
                    this.leaveGroup(this, 1);
                    break;
                }
                if (this.isOutOfRange(0, 0)) {
                    GameCanvas.releaseSprite(this);
                    this.leaveGroup(this, 1);
                    break;
                }
                this.viewOffsetX += this.velocity[2];
                this.viewOffsetY += this.velocity[3];
                this.setPosition((GameCanvas.viewX << 8) + this.viewOffsetX, (GameCanvas.viewY << 8) + this.viewOffsetY);
                break;
            }
            case 31:
            case 32: {
                if (this.action == 31) {
                    if ((this.flags & 0x80) == 0x0) {
                        if (this.getParam(3) != 0 && this.cooldown2 % this.getParam(3) == 1) {
                            this.flags |= 0x80;
                            this.deactivate();
                            this.setAnimation(31);
                        }
                    } else if (this.cycleCount > 0) {
                        this.setAnimation(32);
                    }
                } else if (this.cycleCount > 0) {
                    this.setAnimation(31);
                    this.flags &= ~0x80;
                }
                // fall through
            }
            case 30: {
                if (this.moveToward(this.getParam(4) << 8)) {
                    GameCanvas.releaseSprite(this);
                    if (this.action == 30) {
                        this.leaveGroup(this, 5);
                        break;
                    }
                    this.leaveGroup(this, 1);
                    break;
                }
                break;
            }
            case 36: {
                final short step = this.getParam(4);
                if (this.moveToward(step << 8)) {
                    GameCanvas.releaseSprite(this);
                }
                // Faces left when its own step exceeds the scroll speed held in pathSpeed.
                this.facingLeft = (step > Sprite.pathSpeed);
                break;
            }
            case 16: {
                ++Sprite.enemyCount;
                // Bit 4 of cooldown2 flips the direction every 16 ticks: -768 on ticks 0 to 15 and
                // +768 on ticks 16 to 31.
                this.velocity[2] = (((this.cooldown2 & 0x10) == 0x10) ? 768 : -768);
                this.setRangeX(-10000, 10000);
                this.moveBy(this.velocity[2], 0);
                if (linkedSprite != null) {
                    this.setAnimation(14);
                    this.leaveGroup(this, 3);
                }
                if (this.isOutOfRange(0, 0)) {
                    GameCanvas.releaseSprite(this);
                    this.leaveGroup(this, 3);
                    return;
                }
                break;
            }
            case 19: {
                ++Sprite.enemyCount;
                if (linkedSprite != null && linkedSprite.typeId == 33) {
                    this.setAnimation(6);
                    this.leaveGroup(this, 4);
                    this.spawnChild(2);
                } else if (this.isOutOfRange(2, 0)) {
                    GameCanvas.releaseSprite(this);
                    this.leaveGroup(this, 4);
                }
                this.moveToward(this.getParam(4) << 8);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void propagateChain(final boolean force) {
        if (this.getParam(6) < 0) {
            Sprite cur = this;
            // The walk follows slot 5 links until findSpriteById returns null, so the links must never
            // form a cycle. Finished members (delay 0 or less, phase 101) are spliced out by
            // copying their link.
            while (true) {
                if (Sprite.chainTimer > 0 && cur.delay > 0 && cur.phase == 101) {
                    // While the chain timer runs, every live member's slot 1 drops by 2 each tick.
                    // The timer also loses 2 per call.
                    cur.setParam(1, cur.getParam(1) - 2);
                }
                final Sprite next;
                if ((next = GameCanvas.findSpriteById(cur.getParam(5))) == null) {
                    break;
                }
                if (next.delay <= 0 && next.phase == 101) {
                    cur.setParam(5, next.getParam(5));
                } else if (force) {
                    next.delay = 0;
                    next.delayTimer = 2;
                }
                cur = next;
            }
            if (Sprite.chainTimer > 0) {
                Sprite.chainTimer -= 2;
            }
            if (force) {
                this.setParam(5, -1);
            }
        }
    }


    private void markChain(final int id) {
        Sprite current = GameCanvas.findSpriteById(id);
        int wakeDelay = 6;
        // A type 1 sprite found first is only flagged, and its links are not followed.
        if (current != null && current.typeId == 1) {
            current.flags |= 0xA0;
            return;
        }
        // Members get phase 100 with counters of 6, 12, 18 and so on. updateState4 then wakes them
        // one after another, 6 ticks apart.
        while (current != null) {
            current.flags |= 0xA0;
            current.counter = wakeDelay;
            current.phase = 100;
            wakeDelay += 6;
            current = GameCanvas.findSpriteById(current.getParam(5));
        }
    }

    private boolean isDying() {
        return this.typeId == 18 && this.action == 19;
    }

    private boolean moveToward(final int distance) {
        boolean despawn = false;
        if (this.isValidIndex(this.targetIndex)) {
            // counter below 0 means not yet placed. This seeds the view-relative offsets from
            // slots 1 and 2 and takes the first target without moving.
            if (this.counter < 0) {
                this.viewOffsetX = this.getParam(1) << 8;
                this.viewOffsetY = this.getParam(2) << 8;
                this.selectTarget();
                final int dataIndex = this.baseY * 5;
                // A type 8 waypoint reached by a chain head (slot 6 negative) starts the chain
                // timer with the row's parameter.
                if (Sprite.cellBuffer[dataIndex + 3] == 8 && this.getParam(6) < 0) {
                    Sprite.chainTimer = Sprite.cellBuffer[dataIndex + 4];
                }
            } else if (this.targetIndex != this.baseY) {
                final int dataIndex = this.baseY * 5;
                // A type 1 waypoint holds the sprite while counter is at most its parameter.
                // selectTarget resets counter to 0.
                if (Sprite.cellBuffer[dataIndex + 3] != 1 || this.counter > Sprite.cellBuffer[dataIndex + 4]) {
                    // Path coordinates are taken relative to the row found from slot 0 and shifted
                    // by slots 1 and 2. The first waypoint therefore lands at (slot 1, slot 2).
                    final int originRow = this.findTableIndex(this.getParam(0)) * 5;
                    int rowIndex = this.targetIndex * 5;
                    int dx = 0;
                    int dy = 0;
                    // A non-negative arcAngle is the angle (8.8 fixed point) along a half-circle between two waypoints
                    if (this.arcAngle >= 0) {
                        final int targetX = Sprite.cellBuffer[rowIndex + 0];
                        final int targetY = Sprite.cellBuffer[rowIndex + 1];
                        rowIndex = this.baseY * 5;
                        int dxOrig = targetX - Sprite.cellBuffer[rowIndex + 0];
                        int dyOrig = targetY - Sprite.cellBuffer[rowIndex + 1];
                        final int absDx = (dxOrig >= 0) ? dxOrig : (-dxOrig);
                        final int absDy = (dyOrig >= 0) ? dyOrig : (-dyOrig);
                        final int distance2 = (absDx >= absDy ? absDx : absDy) << 8;
                        // (a + b) << 7 is the average of the two points, already in 8.8. For
                        // example, a target x of 40 and a checkpoint x of 20 with no offset give
                        // 60 << 7, which is 30 << 8.
                        final int midX = (targetX + Sprite.cellBuffer[rowIndex + 0] + (this.getParam(1) - Sprite.cellBuffer[originRow + 0] << 1)) << 7;
                        final int midY = (targetY + Sprite.cellBuffer[rowIndex + 1] + (this.getParam(2) - Sprite.cellBuffer[originRow + 1] << 1)) << 7;
                        int angle = this.arcAngle >> 8;
                        // Waypoint type 4 adds a fixed offset to the angle, while other types
                        // mirror it. The same arcAngle therefore traces a different side of the
                        // circle.
                        if (absDx > absDy) {
                            if (Sprite.cellBuffer[rowIndex + 3] == 4) {
                                if (dxOrig > 0) {
                                    angle += 180;
                                }
                            } else if (dxOrig > 0) {
                                angle = 180 - angle;
                            } else {
                                angle = 360 - angle;
                            }
                        } else if (Sprite.cellBuffer[rowIndex + 3] == 4) {
                            if (dyOrig > 0) {
                                angle = (angle + 90 + 360) % 360;
                            } else {
                                angle += 90;
                            }
                        } else if (dyOrig > 0) {
                            angle = 270 - angle;
                        } else {
                            angle = (90 - angle + 360) % 360;
                        }
                        // This shifts one bit more than the straight-line step below, which halves
                        // distance2. The arc's diameter is therefore the larger axis gap between
                        // the two waypoints.
                        this.viewOffsetX = midX + (distance2 * GameCanvas.cosineDegrees(angle) >> 15);
                        this.viewOffsetY = midY + (distance2 * GameCanvas.sineDegrees(angle) >> 15);
                        // Adds to the arc angle in proportion to distance / distance2. Keep
                        // distance below about 73,000, or 29335 * distance overflows int.
                        // distance2 is zero when the two waypoints coincide, which divides by
                        // zero, so arc waypoints must differ.
                        this.arcAngle += 29335 * distance / distance2;
                    } else {
                        dx = (Sprite.cellBuffer[rowIndex + 0] - Sprite.cellBuffer[originRow + 0] + this.getParam(1) << 8) - this.viewOffsetX;
                        dy = (Sprite.cellBuffer[rowIndex + 1] - Sprite.cellBuffer[originRow + 1] + this.getParam(2) << 8) - this.viewOffsetY;
                    }
                    // 46080 is 180 degrees in 8.8, the end of the half-circle. Straight moves have
                    // arcAngle -1. During an arc dx and dy stay 0, so arrival is decided once the
                    // angle reaches 180.
                    if (this.arcAngle < 0 || this.arcAngle >= 46080) {
                        if (dx > -distance && dx < distance && dy > -distance && dy < distance) {
                            boolean reachedFinal = true;
                            boolean endless = false;
                            // At the end of an arc, the target row's parameter is the number of
                            // extra passes. Each pass swaps target and checkpoint so the arc runs
                            // back the other way.
                            if (this.arcAngle >= 0) {
                                final int max = Sprite.cellBuffer[this.targetIndex * 5 + 4];
                                if (this.delayLimit < max) {
                                    reachedFinal = false;
                                    ++this.delayLimit;
                                    final int tmpTarget = this.targetIndex;
                                    this.targetIndex = this.baseY;
                                    this.baseY = tmpTarget;
                                    this.counter = 0;
                                } else {
                                    endless = (max > 0);
                                }
                            }
                            this.arcAngle = -1;
                            if (reachedFinal) {
                                this.selectTarget();
                                if (endless) {
                                    return false;
                                }
                            }
                            if (!this.isValidIndex(this.targetIndex)) {
                                GameCanvas.releaseSprite(this);
                                this.leaveGroup(this, 3);
                                despawn = true;
                            } else if (this.targetIndex == this.baseY) {
                                this.viewOffsetX = Sprite.cellBuffer[rowIndex + 0] - Sprite.cellBuffer[originRow + 0] + this.getParam(1) << 8;
                                this.viewOffsetY = Sprite.cellBuffer[rowIndex + 1] - Sprite.cellBuffer[originRow + 1] + this.getParam(2) << 8;
                            } else {
                                final int nn = Sprite.cellBuffer[this.baseY * 5 + 3];
                                // Type 3 waypoints are passed through at once. Each consecutive
                                // one adds a recursion level and a counter increment in the same
                                // tick.
                                if (nn == 3) {
                                    this.selectTarget();
                                    this.moveToward(distance);
                                    return false;
                                }
                                if (nn == 4 || nn == 5) {
                                    this.arcAngle = 0;
                                    this.moveToward(distance);
                                    return false;
                                }
                            }
                        } else {
                            this.facingLeft = (dx <= 0);
                            final int angle2 = GameCanvas.atan2Degrees(dx, dy);
                            this.viewOffsetX += distance * GameCanvas.cosineDegrees(angle2) >> 14;
                            this.viewOffsetY += distance * GameCanvas.sineDegrees(angle2) >> 14;
                        }
                    }
                }
            }
            // viewOffsetX and viewOffsetY are 8.8 offsets from the view, so path sprites scroll with
            // the camera.
            this.setPosition(this.viewOffsetX + (GameCanvas.viewX << 8), this.viewOffsetY + (GameCanvas.viewY << 8));
        }
        // Counts every call, even when the target is invalid, so type 1 waits are measured in
        // calls.
        ++this.counter;
        return despawn;
    }

    /**
     * Lowers this sprite's counter according to the sprite it was linked with.
     */
    private void takeHitFrom(Sprite other) {
        if (null != other) {
            if (other.typeId == 33) {
                if (other.action == 29 || other.action == 41) {
                    this.delay -= 2;
                } else if (other.action == 7 || other.action == 42) {
                    this.delay--;
                } else {
                    return;
                }
            } else if (other.typeId == 31) {
                this.delay = 0;
            } else {
                this.delay--;
            }
        }
    }

    private void updateMovement2() {
        if (this.phase == 100) {
            this.counter--;
            if (this.counter <= 0) {
                if (this.action == 0) {
                    this.viewOffsetX = getParam(1) << 8;
                    joinGroup(this, 3);
                    this.sideIndex = getParam(6);
                    this.delay = getParam(7);
                }
                this.phase = 101;
                this.cooldown2 = 0;
            } else {
                return;
            }
        }
        // The link from resolveCollisions is read and cleared here, so it affects only this one
        // update and must be set again by the next collision pass.
        this.cooldown2++;
        Sprite linked = this.linkedSprite;
        this.linkedSprite = null;
        takeHitFrom(linked);
        switch (this.action) {
            case 1:
                enemyCount++;
                if (this.cycleCount > 0) {
                    setAnimation(0);
                    spawnChild(6);
                }
                // falls through
            case 0:
                enemyCount++;
                // Slot 4 is a per-tick step in whole pixels, turned into 8.8 fixed point (256 =
                // one pixel). Flag bit 1 reverses the direction.
                int step = getParam(4) << 8;
                if ((this.flags & 1) != 0) {
                    step = -step;
                }
                // sideIndex comes from slot 6 and indexes the three-entry sideOffsets, so it must
                // be 0, 1 or 2.
                int oldX = (this.viewOffsetX >> 8) - sideOffsets[this.sideIndex];
                this.viewOffsetX += step;
                if (this.action == 0) {
                    int newX = (this.viewOffsetX >> 8) - sideOffsets[this.sideIndex];
                    // The XOR of two ints is negative only when their signs differ. So this
                    // catches the step that lands on or crosses sideOffsets[sideIndex] pixels from
                    // the view.
                    if (oldX == 0 || newX == 0 || (oldX ^ newX) < 0) {
                        setAnimation(1);
                    } else if (this.delay <= 0 && linked != null) {
                        setAnimation(3);
                        leaveGroup(this, 3);
                    }
                }
                // viewOffsetX holds the x offset from the view in 8.8, so the sprite keeps its
                // place on screen as the view scrolls.
                setPosition((GameCanvas.viewX << 8) + this.viewOffsetX, this.posY << 8);
                // The sprite is released only once it has left on the side it is heading to. With
                // a step of zero it is never released here.
                if (step <= 0 || !isOutOfRange(3, 0)) {
                    if (step >= 0 || !isOutOfRange(2, 0)) {
                        return;
                    }
                }
                markChain(getParam(8));
                GameCanvas.releaseSprite(this);
                leaveGroup(this, 3);
                return;
            case 2:
                if (this.cycleCount > 0) {
                    markChain(getParam(8));
                    GameCanvas.releaseSprite(this);
                    return;
                }
                return;
            case 3:
                if (this.cycleCount > 0) {
                    setAnimation(2);
                    return;
                }
                return;
            case 4:
                if (linked != null) {
                    this.velocity[2] = 0;
                    this.velocity[3] = 0;
                    leaveGroup(this, 1);
                }
                this.viewOffsetX += this.velocity[2];
                this.viewOffsetY += this.velocity[3];
                setPosition((GameCanvas.viewX << 8) + this.viewOffsetX, (GameCanvas.viewY << 8) + this.viewOffsetY);
                // The pull of 64 per tick is added after moving, so the first tick moves at the
                // launch speed. 64 is a quarter pixel per tick squared.
                this.velocity[3] = this.velocity[3] + 64;
                if (isOutOfRange(0, 0)) {
                    GameCanvas.releaseSprite(this);
                    leaveGroup(this, 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Resets the hero when its type is 31 and drops both follower references.
     */
    static final void clearFocus() {
        if (GameCanvas.hero.typeId == 31) {
            GameCanvas.hero.resetTo(GameCanvas.hero.getParam(4));
        }
        firstMarked = null;
        secondMarked = null;
    }

    /** Puts the sprite into a collision group used by linkOverlaps. */
    private static void joinGroup(Sprite self, int group) {
        self.collisionGroup = group;
    }

    /** Takes the sprite out of every collision group; the group argument is ignored. */
    private static void leaveGroup(Sprite self, int group) {
        self.collisionGroup = -1;
    }

    static final void resolveCollisions() {
        if (GameCanvas.isWorldHeld()) {
            return;
        }
        // the hero takes part in the checks only for the duration of this call
        GameCanvas.sceneSprites[GameCanvas.sceneSpriteCount++] = GameCanvas.hero;
        // Each sprite keeps only its last partner, so for a sprite in several matching pairs the
        // later calls win.
        linkOverlaps(0, 3);
        linkOverlaps(2, 1);
        linkOverlaps(2, 3);
        linkOverlaps(4, 0);
        linkOverlaps(5, 0);
        linkOverlaps(5, 1);
        GameCanvas.sceneSprites[--GameCanvas.sceneSpriteCount] = null;
    }

    private static void linkOverlaps(int from, int to) {
        for (int idx = 0; idx < GameCanvas.sceneSpriteCount; idx++) {
            Sprite first;
            if ((first = GameCanvas.sceneSprites[idx]).collisionGroup == from) {
                for (int idx2 = 0; idx2 < GameCanvas.sceneSpriteCount; idx2++) {
                    Sprite second;
                    if ((second = GameCanvas.sceneSprites[idx2]).collisionGroup == to && overlaps(first, second)) {
                        // Both ends are linked, so the sprite in group `to` sees the link on its
                        // own update too.
                        first.linkedSprite = second;
                        second.linkedSprite = first;
                    }
                }
            }
        }
    }

	/**
	 * Check AABB overlap for linked sprites; both need flag 0x80.
	 */
    private static boolean overlaps(Sprite first, Sprite second) {
        // The comparisons are strict, so boxes that only touch along an edge do not overlap.
        return (((first.flags & 0x80) != 0)
                && (((second.flags & 0x80) != 0)
                && (((first.bounds[0]) < (second.bounds[2])) && (((first.bounds[2]) > (second.bounds[0])) && (((first.bounds[1]) < (second.bounds[3])) && ((first.bounds[3]) > (second.bounds[1])))))));
    }

    private static Sprite findSpriteAt(int group) {
        // The hero hitbox spans from (posX-21, posY-20) to (posX+21, posY+12). Each entry of
        // boxLarge is shifted down by 8, for example -5376 >> 8 = -21.
        cornerBuffer[0] = GameCanvas.hero.posX + (boxLarge[0] >> 8);
        cornerBuffer[1] = GameCanvas.hero.posY + (boxLarge[1] >> 8);
        cornerBuffer[2] = GameCanvas.hero.posX + (boxLarge[2] >> 8);
        cornerBuffer[3] = GameCanvas.hero.posY + (boxLarge[3] >> 8);
        for (int idx = 0; idx < GameCanvas.sceneSpriteCount; idx++) {
            Sprite candidate;
            if ((candidate = GameCanvas.sceneSprites[idx]).collisionGroup == group
                    && cornerBuffer[0] < candidate.bounds[2]
                    && cornerBuffer[2] > candidate.bounds[0]
                    && cornerBuffer[1] < candidate.bounds[3]
                    && cornerBuffer[3] > candidate.bounds[1]) {
                // The first match in scene order wins. cornerBuffer still holds the hero hitbox
                // afterwards, and findSpriteBelow relies on that.
                return candidate;
            }
        }
        return null;
    }

    /**
     * Finds a group-5 sprite under the hero's hitbox; hitboxInside tells whether the
     * clipped hitbox lies vertically inside it.
     */
    private static Sprite findSpriteBelow() {
        Sprite found = findSpriteAt(5);
        hitboxInside = false;
        if (found != null) {
            // The box is clipped to stay 8 pixels inside the map top and bottom before the strict
            // inside test.
            if (cornerBuffer[1] < 8) {
                cornerBuffer[1] = 8;
            }
            if (cornerBuffer[3] > GameCanvas.mapHeight - 8) {
                cornerBuffer[3] = GameCanvas.mapHeight - 8;
            }
            hitboxInside = (cornerBuffer[1] > found.bounds[1]) && (cornerBuffer[3] < found.bounds[3]);
        }
        return found;
    }

    private void updateBoundsFromFrame() {
        animation.apply(cornerBuffer, this.action, this.frameIndex, 0, 0, this.facingLeft ? 1 : 0, 0, 0);
        setBoundsFrom(cornerBuffer);
    }

    private void setBoundsFrom(int[] values) {
        // Offsets are in 8.8 and the shift rounds toward negative infinity, for example -1536 >> 8
        // = -6. The cast to short wraps for coordinates outside -32768..32767.
        bounds[0] = (short) ((values[0] >> 8) + this.posX);
        bounds[1] = (short) ((values[1] >> 8) + this.posY);
        bounds[2] = (short) ((values[2] >> 8) + this.posX);
        bounds[3] = (short) ((values[3] >> 8) + this.posY);
    }

	/**
	 * Check whether a sprite is too far out of the view.
	 * 0: vertical range and both sides, 1: both sides, 2: left side, 3: right side,
	 * 4: both sides with the margin negated.
	 * @param mode which checks to make
	 * @param margin extra distance allowed beyond the view
	 * @return isOutOfRange
	 */
    private boolean isOutOfRange(int mode, int margin) {
        rightEdge: {
            switch (mode) {
                case 0:
                    if (this.posY <= (GameCanvas.viewY + 54 + margin)
                            && this.posY >= (GameCanvas.viewY - 54 - margin)) {
                        break;
                    }
                    return true;
                case 1:
                case 3:
                    break;
                case 2:
                    break rightEdge;
                case 4:
                    // A negated margin shrinks the allowed range, so a sprite counts as out
                    // earlier than in mode 1.
                    return isOutOfRange(1, -margin);
                default:
                    return false;
            }
            int width = getWidth();
            // The whole sprite must be past viewX+64+margin on the right. On the left only posX is
            // compared with viewX-64-margin.
            if (this.posX - (width >> 1) > (GameCanvas.viewX + 64 + margin)) {
                return true;
            }
            if (mode == 3) {
                return false;
            }
        }
        if (this.posX < (GameCanvas.viewX - 64 - margin)) {
            return true;
        }
        return false;
    }

    private void spawnChild(int kind) {
        switch (kind) {
            case 0:
            {
                // Record layout as used here: entry 1 is a fresh id, and entries 2 and 3 are the
                // world position in pixels.
                short[] data = new short[16];
                data[0] = 33;
                data[1] = nextId();
                int offX;
                int offY;
                if (this == GameCanvas.hero) {
                    if (action == 1) {
                        offX = 19;
                        offY = -9;
                    } else if (action == 2) {
                        offX = 21;
                        offY = 5;
                    } else {
                        offX = 19;
                        offY = -4;
                    }
                    data[2] = (short) (posX + offX);
                    data[3] = (short) (posY + offY);
                    data[5] = 29;
                } else {
                    data[2] = (short) (posX + 5);
                    data[3] = (short) (posY + 0);
                    data[5] = 7;
                }
                data[6] = 160;
                Sprite other = GameCanvas.addObject(data, data.length);
                if (this == GameCanvas.hero) {
                    setBoundsFrom(boxForward);
                }
                if (this == GameCanvas.hero) {
                    // 3840 is 15 pixels per tick. The other branch moves 10 pixels per tick with a
                    // vertical drift of 4 pixels per tick, upward for firstMarked and downward
                    // otherwise.
                    other.velocity[2] = 3840;
                    other.velocity[3] = 0;
                } else {
                    other.velocity[2] = 2560;
                    other.velocity[3] = this == firstMarked ? -1024 : 1024;
                }
                other.viewOffsetX = (this.posX - GameCanvas.viewX) << 8;
                other.viewOffsetY = (this.posY - GameCanvas.viewY) << 8;
                joinGroup(other, 0);
                break;
            }

            case 1:
            {
                short[] data = new short[16];
                data[0] = 33;
                data[1] = nextId();
                data[2] = (short) this.posX;
                data[3] = (short) this.posY;
                data[5] = 27;
                data[6] = 160;
                Sprite other = GameCanvas.addObject(data, data.length);
                int angle = GameCanvas.atan2Degrees(GameCanvas.hero.posX - this.posX, GameCanvas.hero.posY - this.posY);
                // The >>14 treats the cosine and sine as scaled by 16384. The shot moves at 3
                // pixels per tick; at angle 0 that gives 768 * 16384 >> 14 = 768 horizontally.
                other.velocity[2] = (768 * GameCanvas.cosineDegrees(angle)) >> 14;
                other.velocity[3] = (768 * GameCanvas.sineDegrees(angle)) >> 14;
                other.viewOffsetX = (this.posX - GameCanvas.viewX) << 8;
                other.viewOffsetY = (this.posY - GameCanvas.viewY) << 8;
                joinGroup(other, 1);
                GameCanvas.addVisible(other);
                break;
            }
            case 2:
                int slot;
                if (this.typeId == 35) {
                    slot = 1;
                } else {
                    slot = 5;
                }
                Sprite spawned = GameCanvas.findSpriteById(getParam(slot));
                if (spawned != null) {
                    // 0xa0 sets bit 0x80, which overlaps requires, together with bit 0x20.
                    spawned.flags |= 0xa0;
                    if (spawned.typeId == 33) {
                        spawned.setParam(1, (short) (this.posX - GameCanvas.viewX));
                        // The sprite is placed 20 pixels from this one, on the side toward viewY.
                        spawned.setParam(2, (short) ((this.posY - GameCanvas.viewY) + (this.posY > GameCanvas.viewY ? -20 : 20)));
                        spawned.refreshFromSlots();
                        break;
                    }
                    spawned.setPosition(this.posX << 8, this.posY << 8);
                    spawned.viewOffsetX = (this.posX - GameCanvas.viewX) << 8;
                    spawned.viewOffsetY = (this.posY - GameCanvas.viewY) << 8;
                    return;
                }
                return;
            case 3:
                short[] record = new short[16];
                record[0] = 33;
                record[1] = nextId();
                record[2] = (short) this.posX;
                record[3] = (short) this.posY;
                record[5] = 12;
                record[6] = 160;
                Sprite newSprite = GameCanvas.addObject(record, record.length);
                newSprite.setBoundsFrom(boxLow);
                if (getParam(4) != 0) {
                    // When slot 4 is nonzero, this sprite's animIndex is also set, not only the
                    // child's.
                    animIndex = 1;
                    newSprite.animIndex = 1;
                } else {
                    newSprite.animIndex = 0;
                }
                newSprite.setParam(1, (short) (this.posX - GameCanvas.viewX));
                newSprite.setParam(2, (short) (this.posY - GameCanvas.viewY));
                newSprite.setParam(0, getParam(5));
                newSprite.setParam(3, getParam(3));
                newSprite.setParam(4, getParam(4));
                newSprite.viewOffsetX = (this.posX - GameCanvas.viewX) << 8;
                newSprite.viewOffsetY = (this.posY - GameCanvas.viewY) << 8;
                GameCanvas.addVisible(newSprite);
                return;
            case 4:
                short[] fragment = new short[16];
                fragment[0] = 33;
                fragment[1] = nextId();
                fragment[2] = (short) this.posX;
                fragment[3] = (short) this.posY;
                fragment[6] = 160;
                for (int typeIdx = 0; typeIdx < 4; typeIdx++) {
                    fragment[5] = (short) (37 + typeIdx);
                    Sprite fragSprite = GameCanvas.addObject(fragment, fragment.length);
                    fragSprite.animIndex = 1;
                    // The four fragments move diagonally apart at 2 pixels per tick on each axis,
                    // one toward each corner.
                    fragSprite.velocity[2] = typeIdx == 1 || typeIdx == 3 ? 512 : -512;
                    fragSprite.velocity[3] = typeIdx == 2 || typeIdx == 3 ? 512 : -512;
                    fragSprite.setRangeX(-10000, 10000);
                    fragSprite.setRangeY(-10000, 10000);
                    fragSprite.viewOffsetX = (this.posX - GameCanvas.viewX) << 8;
                    fragSprite.viewOffsetY = (this.posY - GameCanvas.viewY) << 8;
                    joinGroup(fragSprite, 1);
                    GameCanvas.addVisible(fragSprite);
                }
                return;
            case 5:
                Sprite self = this;
                setAnimation(0);
                // The first caller becomes firstMarked and the second secondMarked. Later
                // callers are only counted.
                if (firstMarked == null) {
                    if ((selectedY & 8192) == 0) {
                        int resolved;
                        if ((resolved = GameCanvas.findScriptIndex(GameCanvas.hero.getParam(7))) != -1) {
                            GameCanvas.hero.setParam(7, resolved);
                            GameCanvas.hero.tryConsume(7);
                        }
                        // Bit 8192 keeps the hero's slot-7 script from being resolved again until
                        // the bit is cleared elsewhere.
                        selectedY |= 8192;
                    }
                    firstMarked = self;
                } else if (secondMarked == null) {
                    secondMarked = self;
                }
                GameCanvas.tallies[9]++;
                return;
            case 6:
                short[] gem = new short[16];
                gem[0] = 48;
                gem[1] = nextId();
                gem[2] = (short) (this.posX + 3);
                gem[3] = (short) (this.posY - 50);
                gem[5] = 4;
                gem[6] = 160;
                Sprite gemChild = GameCanvas.addObject(gem, gem.length);
                gemChild.viewOffsetX = (gemChild.posX - GameCanvas.viewX) << 8;
                gemChild.viewOffsetY = (gemChild.posY - GameCanvas.viewY) << 8;
                int dx = (gemChild.posX - GameCanvas.hero.posX) << 8;
                int dy = (gemChild.posY - GameCanvas.hero.posY) << 8;
                // dy is kept to at least 8 pixels, which keeps the divisor below nonzero.
                if (dy < 2048) {
                    dy = 2048;
                }
                // This uses v = sqrt(2 * 64 * dy) and vx = dx * v / (2 * dy). Under a downward
                // pull of 64 per tick, the arc peaks at the hero's position. For example, dy =
                // 2048 and dx = 2560 give v = -512 and vx = -320, and the peak comes after 8
                // ticks, 20 pixels across.
                gemChild.velocity[3] = -GameCanvas.integerSqrt((dy + dy) * 64);
                gemChild.velocity[2] = ((dx * gemChild.velocity[3]) / ((dy + dy)));
                joinGroup(gemChild, 1);
                GameCanvas.addVisible(gemChild);
                return;
            case 7:
                short[] shard = new short[16];
                shard[0] = 35;
                shard[1] = nextId();
                shard[2] = (short) this.posX;
                shard[3] = (short) this.posY;
                shard[5] = 12;
                shard[6] = 160;
                shard[7] = (short) this.attackFlags;
                // delay is read as remaining health here. At 20 or below there are four
                // shards. Above that there are three, and above 40 they also skip animation 13.
                if (this.delay <= 20) {
                    for (int index = 0; index < 4; index++) {
                        Sprite shardSprite = GameCanvas.addObject(shard, shard.length);
                        if (index == 0) {
                            shardSprite.moveBy(512, -3584);
                        } else if (index == 1) {
                            shardSprite.moveBy(0, 2048);
                        } else if (index == 2) {
                            shardSprite.moveBy(1536, 5120);
                        } else {
                            shardSprite.moveBy(512, 8704);
                        }
                        shardSprite.setAnimation(13);
                    }
                    return;
                }
                for (int index = 0; index < 3; index++) {
                    Sprite shardSprite = GameCanvas.addObject(shard, shard.length);
                    if (index == 0) {
                        shardSprite.moveBy(512, -3584);
                    } else if (index == 1) {
                        shardSprite.moveBy(0, 2048);
                    } else {
                        shardSprite.moveBy(512, 8704);
                    }
                    if (this.delay <= 40) {
                        shardSprite.setAnimation(13);
                    }
                }
                return;
        }
    }

    private void steerTowardPlayer() {
        int dx = GameCanvas.hero.posX - this.posX;
        int dy = GameCanvas.hero.posY - this.posY;
        // Each tick closes half the gap, at most 6 pixels per axis. For example, dx = 20 moves 6.
        // The shift rounds toward negative infinity, so dx = 1 moves 0 but dx = -1 moves -1.
        int stepY = GameCanvas.clampValue(dy >> 1, -6, 6);
        int stepX = GameCanvas.clampValue(dx >> 1, -6, 6);
        this.viewOffsetX += stepX << 8;
        this.viewOffsetY += stepY << 8;
        setPosition(this.viewOffsetX + (GameCanvas.viewX << 8), this.viewOffsetY + (GameCanvas.viewY << 8));
    }

    final void setProperty(int property, int value) {
        switch (property) {
            case 0:
                this.animIndex = value;
                return;
            case 1:
                if (value != 0) {
                    int newLayer = this.drawLayer + value;
                    // value is a delta. A result outside 0..11 is dropped, not clamped.
                    if (newLayer < 0 || newLayer > 11) {
                        return;
                    }
                    this.drawLayer = newLayer;
                    return;
                }
                return;
            case 2:
                if (value == 0) {
                    this.flags &= ~0x20;
                } else {
                    this.flags |= 0x20;
                }
                return;
            default:
                return;
        }
    }

    private void updateFollower() {
        this.cooldown2++;
        if (this.action == 3) {
            if (overlaps(this, GameCanvas.hero)) {
                spawnChild(5);
            } else {
                steerTowardPlayer();
            }
        }
        if (this.action == 0) {
            int i = firstMarked == this ? 15 : 15;
            int i2 = firstMarked == this ? -23 : 19;
            setPosition(((GameCanvas.hero.posX + i) << 8), ((GameCanvas.hero.posY + i2) << 8));
            // Fires on every sixth tick of the hero's cooldown2, and only while enemiesInView is set
            // and no script is active.
            if (GameCanvas.hero.cooldown2 % 6 == 0 && !GameCanvas.hasActiveScript() && enemiesInView) {
                spawnChild(0);
            }
        }
    }

    private void updateAi() {
        if (this.phase == 100) {
            this.phase = 101;
            this.cooldown2 = 0;
            if (this.action == 9) {
                this.delay = 80;
                this.drawLayer = 2;
            }
            joinGroup(this, 3);
            // Only the last group sticks, so the sprite ends up in group 5 and not in group 3.
            joinGroup(this, 5);
        }
        Sprite linked = this.linkedSprite;
        this.linkedSprite = null;
        // From action 9 on, contact with a type-31 sprite does no damage.
        if (linked != null && (linked.typeId != 31 || this.action < 9)) {
            takeHitFrom(linked);
        }
        enemyCount += 1;
        switch (this.action) {
            case 0:
                enemyCount += 1;
                if (isOutOfRange(2, 0)) {
                    GameCanvas.releaseSprite(this);
                    leaveGroup(this, 3);
                    return;
                } else if (linked != null) {
                    setAnimation(1);
                    setBounds(this.bounds, this.posX - 1, this.posY - 1, this.posX + 1, this.posY + 1);
                    leaveGroup(this, 3);
                    spawnChild(2);
                    return;
                } else {
                    // follow the sprite whose id is in slot 0
                    Sprite linked2;
                    // Falls toward the sprite whose id is in slot 0 at 2 pixels per tick. When the
                    // gap is 2 pixels or less, it closes it exactly.
                    if ((linked2 = GameCanvas.findSpriteById(getParam(0))) == null) {
                        return;
                    }
                    if (linked2.bounds[1] - this.bounds[3] <= 2) {
                        return;
                    }
                    // A negative slot 0 on the target aligns the two sprites' posY values instead
                    // of their box edges.
                    if (linked2.getParam(0) < 0) {
                        if (linked2.posY <= this.posY) {
                            return;
                        }
                        if ((linked2.posY - this.posY) > 2) {
                            moveBy(0, 512);
                            return;
                        } else {
                            moveBy(0, (linked2.posY - this.posY) << 8);
                            return;
                        }
                    } else if (linked2.bounds[1] <= this.bounds[3]) {
                        return;
                    } else {
                        if (linked2.bounds[1] - this.bounds[3] > 2) {
                            moveBy(0, 512);
                        } else {
                            moveBy(0, (linked2.bounds[1] - this.bounds[3]) << 8);
                        }
                        if (linked2.getHeight() == 2) {
                            Sprite linked4;
                            if ((linked4 = GameCanvas.findSpriteById(linked2.getParam(0))) != null) {
                                linked2.moveBy(linked4.posX, linked4.posY);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }
            case 1:
                if (this.cycleCount > 0) {
                    GameCanvas.releaseSprite(this);
                    return;
                }
                return;
            case 2:
            default:
                return;
            case 9:
                if (isOutOfRange(2, 0)) {
                    GameCanvas.releaseSprite(this);
                    leaveGroup(this, 3);
                    leaveGroup(this, 5);
                    return;
                } else if (linked == null) {
                    return;
                } else {
                    // Hits take 1 or 2 off the counter, so a two-value window just above 60, 40
                    // and 20 catches each threshold as it is crossed. The counter starts at 80.
                    if ((this.delay <= 58 || this.delay >= 61) && ((this.delay <= 38 || this.delay >= 41) && (this.delay <= 18 || this.delay >= 21))) {
                        if (this.delay <= 0) {
                            setAnimation(10);
                            leaveGroup(this, 3);
                            leaveGroup(this, 5);
                            return;
                        }
                        return;
                    }
                    spawnChild(7);
                    return;
                }
            case 10:
                if (this.cycleCount > 0) {
                    setAnimation(11);
                    short i3;
                    if ((i3 = getParam(1)) > 0) {
                        markChain(i3);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (this.cycleCount > 0) {
                    return;
                }
                return;
            case 12:
                Sprite linked6;
                // Released once the sprite named in slot 0 has 40 or less left. Action 13 below
                // waits for it to reach 0.
                if ((linked6 = GameCanvas.findSpriteById(getParam(0))) == null || linked6.delay > 40) {
                    return;
                }
                leaveGroup(this, 3);
                leaveGroup(this, 5);
                GameCanvas.releaseSprite(this);
                return;
            case 13:
                Sprite linked7;
                if ((linked7 = GameCanvas.findSpriteById(getParam(0))) == null || linked7.delay > 0) {
                    return;
                }
                leaveGroup(this, 3);
                leaveGroup(this, 5);
                GameCanvas.releaseSprite(this);
                return;
        }
    }

    private void updatePickup() {
        if (this.phase == 100) {
            this.phase = 101;
            this.counter = -1;
            this.targetIndex = findTableIndex(getParam(0));
            moveToward(0);
            this.arcAngle = -1;
            this.delayLimit = 0;
        }
        switch (this.action) {
            case 0:
            case 2:
                if (overlaps(this, GameCanvas.hero)) {
                    int step;
                    // Action 0 plays animation 1 and action 2 plays animation 3. Both then release
                    // the sprite in case 1 or 3 once the cycle ends.
                    if ((step = this.action == 0 ? 1 : 3) == 1) {
                        GameCanvas.setStat(5, GameCanvas.getStat(5) + 1, true);
                    } else {
                        GameCanvas.setStat(3, GameCanvas.getStat(3) + GameCanvas.scaleByDifficulty(1, false), true);

                        final int subType = GameCanvas.hero.behavior == 16 ? 1 : 0;
                        GameCanvas.hero.spawnChild(GameCanvas.getSheet(14, 2), subType, 1, GameCanvas.hero.posX, GameCanvas.hero.posY, 11, 40960);
                    }
                    setAnimation(step);
                    return;
                }

                steerTowardPlayer();
                return;
            case 1:
            case 3:
                if (this.cycleCount > 0) {
                    GameCanvas.releaseSprite(this);
                    return;
                }
                return;
            default:
                return;
        }
    }

    final void initBounds() {
        if (this.phase == 100) {
            this.phase = 101;
            joinGroup(this, 5);
            // Slots 0 and 1 are the box origin in pixels, and slots 2 and 3 are its width and
            // height.
            cornerBuffer[0] = getParam(0) << 8;
            cornerBuffer[1] = getParam(1) << 8;
            cornerBuffer[2] = cornerBuffer[0] + (getParam(2) << 8);
            cornerBuffer[3] = cornerBuffer[1] + (getParam(3) << 8);
            setBoundsFrom(cornerBuffer);
        }
        this.linkedSprite = null;
        // Using the width as the margin keeps the box in group 5 until it has moved a whole width
        // past the left edge. It is then taken out of the group but not released.
        if (isOutOfRange(2, getParam(2))) {
            leaveGroup(this, 5);
            return;
        }
    }

    final void triggerIfClose() {
        if (this.action == 8) {
            this.drawLayer = 10;
            if ((this.flags & 0x80) == 0) {
                int dx = this.posX - GameCanvas.hero.posX;
                int dy = this.posY - GameCanvas.hero.posY;
                // dy has no lower bound, so a hero anywhere below this sprite within 4 pixels
                // horizontally also triggers it.
                if (dx > -5 && dx < 5 && dy < 100) {
                    deactivate();
                    setAnimation(8);
                    // Bit 0x80 makes the trigger fire only once. It also makes the sprite eligible
                    // for overlaps.
                    this.flags |= 0x80;
                    return;
                }
                return;
            }
            if (this.cycleCount > 0) {
                GameCanvas.releaseSprite(this);
            }
        }
    }

    private void stopMotion() {
        // The charging hero recoils off this enemy as off a broken block (checkCollision).
        GameCanvas.hero.addPendingFlag(1);
        GameCanvas.hero.flags |= 0x40;
    }

    void syncAfterWarp() {
        // Hero only (warpTo): nothing from the old place survives the jump.
        finishMove();
        clearTarget();
        resetVelocity();
        GameCanvas.positionChanged = true;
    }

    void refreshFromSlots() {
        // As moveToward's placement: slots 1/2 are the offset from the view in pixels.
        viewOffsetX = getParam(1) << 8;
        viewOffsetY = getParam(2) << 8;
        setPosition((GameCanvas.viewX << 8) + viewOffsetX, (GameCanvas.viewY << 8) + viewOffsetY);
    }
}
