import javax.microedition.lcdui.Graphics;

/**
 * Holds per-sprite state in instance fields and shared state in static fields and tables. Static
 * fields are shared by all sprites, so a change to one affects every instance.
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
    public short[]   bounds = new short[4];
    public short[]   altBounds;
    public int[]     velocity;
    public int       flags;
    public boolean   facingLeft;
    public static boolean swapFlag;
    public int       attackFlags;
    public int       speed;
    public int       typeId;
    public int       mode2;
    public static short  idCounter = 9999;
    public int       layer2;

    private short[]  extraData;
    private int      targetIndex;

    public int[]     stats  = null;
    public Sprite[]  children = null;
    public int       phase;
    public int       cooldown;
    public int       cooldown2  = 0;
    private int      counter = 0;
    private int      moveDir;
    private Sprite   owner;
    public int       scale  = 1;
    static int       frameCounter;
    static int       clock = 0;
    public int       startX, targetX;
    public int       animFrame2;
    public int       endY;
    public int[]     animFrames;

    static int[] moveParams = new int[6];
    static int lastIndex = -1, tickCount, activeFlags, counterC;
    static int frameCounter2 = 0;
    static int cooldown3 = -1;
    static Sprite leader;
    static int mode = 6;
    static Sprite candidate;
    static int cameraX, cameraY, score;
    static int lastEvent;
    static int[] lookupTable;
    static boolean paused;
    static boolean debugMode;
    static boolean paused2;
    static int cameraX2 = -1;
    static int lastKey = -1;
    static int argA, argB, delayCount;
    static int lastEvent2 = -1;
    static boolean canRepeat;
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
    int               aiMode = -1;
    int               tempR;
    int               elapsed;
    int               anchorX;
    int               anchorY;
    int               cycleCount;
    int               action;
    boolean           followPath;
    Sprite2           animation;
    Sprite            parent;
    static short[]    bobOffset;
    private static Sprite[] actorPool = new Sprite[32];
    private static int poolCount = 0;
    static Graphics graphics;
    private static int drawMode;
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
    private static short[] shortQueue = new short[128];
    private static int queueSize;
    public static short[] sharedBox = new short[4];
    private static int bufferPos = 0;
    private static short[] shortBuffer = new short[256];
    private static int[] intBuffer = new int[64];
    private static int[] largeBuffer = new int[256];
    private static int[] cellBuffer = new int[1280];
    private static int cellCount;
    private static int[] resultSlots = new int[5];
    /**
     * typeAnimIds, typeAltAnimIds and typeFlags each have 18 entries, one per index.
     */
    static int[] typeAnimIds = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static int[] typeAltAnimIds = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] typeFlags = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * variantIds, variantAltIds and variantCounts each have 3 entries, one per index.
     */
    static int[] variantIds = {25, 26, 27};
    static final int[] variantAltIds = {-1, -1, 29};
    static int[] variantCounts = {2, 2, 1};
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
    private int linkOffsetX;
    private int linkOffsetY;
    private static int markX;
    private static int markY;
    private static Sprite firstMarked;
    private static Sprite secondMarked;
    private static int markCount;
    private static boolean markActive;
    private static boolean markLocked;
    int delay = 0;
    private int delayTimer = 0;
    private int delayLimit;
    private static int globalTick = 0;
    private static int[] sideOffsets = {-32, 0, 32};
    private int baseX;
    private int baseY;
    private int baseZ;
    private static int[] cornerBuffer = new int[4];
    private int lastFrame = -1;
    private static boolean frameDirty;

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
        int ctrl = contactFlags;
        int f    = behaviorFlags;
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
        resetPosition2();
        // contactFlags is tested as it stands after resetPosition2, not as saved in ctrl.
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
        // There is no finally block, so if resetPosition2 or moveBy throws, the temporary flags
        // and velocity stay in place.
        contactFlags   = ctrl;
        behaviorFlags  = f;
        velocity[2]    = savedVx;
        velocity[3]    = savedVy;
    }
}
