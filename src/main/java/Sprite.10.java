public final class Sprite {
    static Sprite instance;
    static short[] tmpShorts = new short[4];
    static short[] shortBuffer = new short[4];
    public int posX;
    public int posY;
    public short[] altBounds;
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public static boolean altFrames;
    public int speed;
    public int typeId;
    public int mode2;
    public int layer2;
    private int targetIndex;
    public int phase;
    private Sprite owner;
    public int scale = 1;
    public int startX;
    public int endY;
    public int[] animFrames;
    static int[] moveParams = new int[6];
    static int lastIndex = -1;
    static int tickCount;
    static int auxValue;
    static Sprite leader;
    static Sprite linkedSprite;
    static int cameraY;
    static int score;
    static int lastEvent;
    static int[] lookupTable;
    static boolean paused;
    static boolean pausedVertical;
    static boolean paused2;
    static int cameraX2 = -1;
    static int lastKey = -1;
    static int pendingValue;
    static int pendingCount;
    static int delayCount;
    static int lastEvent2 = -1;
    static boolean canRepeat;
    static boolean inverted = false;
    private static int stateCounter;
    private short[] localShorts = new short[4];
    private int behaviorFlags;
    private static int contactFlags;
    private static Sprite playerRef;
    private static Sprite cachedActor;
    int prevAction = -1;
    int action = -1;
    int nextAction;
    int offsetX;
    int offsetY;
    int extentX;
    int extentY;
    int stateValue;
    Animation animation;
    public static int[] frameOrder = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    private static int[] mapIndex = new int[64];
    // Four shorts per slot; mapIndex holds each slot's key.
    private static short[] rowBuffer = new short[128];
    private static int lineCount;
    public static short[] pathShorts = new short[4];
    private static int cellTotal = 0;
    // Four shorts per record; lookupTable2 holds each record's key.
    private static short[] colorTable = new short[256];
    private static int[] lookupTable2 = new int[64];
    private static int[] hitTable = new int[256];
    // Five ints per row; hitTable holds each row's key.
    private static int[] angleTable = new int[1280];
    private static int cursor;
    private static int[] cellCounts = new int[5];
    static int[] actionTable = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static int[] attackAnims = {25, 26, 27};
    static int[] attackCounts = {2, 2, 1};
    static final int[][] animScripts = {new int[0], new int[0], new int[0], {9095, -1}, new int[0], new int[0], new int[0],
            {67109833, -8}, new int[0], {33588673, 0, 16777226, 0, 82186, 511}, {67110337, 0}};
    static final int[] innerBounds = {-1536, -1536, 1536, 512};
    static final int[] outerBounds = {-256, -1536, 1792, 768};
    private int pathStep;
    private static int prevPhase;
    private static int effectCount;
    private static Sprite firstInstance;
    private static Sprite playerSprite;
    private int storedFrame;
    private static int[] slotValues = new int[4];
    private static boolean tableFlag;
    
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
                    // GameCanvas.index is reset before the position is set.
                    GameCanvas.index = 0;
                    this.setPixelPos(v1, v2);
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
        Sprite.lineCount = 0;
    }
    
    /**
     * Appends a row of four values, truncated to short (70000 is stored as 4464), and records its
     * key. Returns the new slot index. rowBuffer holds 32 rows, so a 33rd call before clearSlots
     * throws ArrayIndexOutOfBoundsException.
     */
    static final int addSlot2(final int a, final int b, final int c, final int d, final int index) {
        final int base = Sprite.lineCount * 4;
        Sprite.rowBuffer[base + 0] = (short)a;
        Sprite.rowBuffer[base + 1] = (short)b;
        Sprite.rowBuffer[base + 2] = (short)c;
        Sprite.rowBuffer[base + 3] = (short)d;
        Sprite.mapIndex[Sprite.lineCount] = index;
        return Sprite.lineCount++;
    }
    
    static final void loadSlot(final int p_index) {
        final int base = p_index * 4;
        for (int i = 0; i < 4; ++i) {
            Sprite.pathShorts[i] = Sprite.rowBuffer[base + i];
        }
    }
    
    /**
     * Keys of zero or less never match, so they act as "no key". With duplicate keys the earliest
     * slot wins.
     */
    static final int findSlotByKey(final int index) {
        if (index <= 0) {
            return -1;
        }
        for (int i = 0; i < Sprite.lineCount; ++i) {
            if (Sprite.mapIndex[i] == index) {
                return i;
            }
        }
        return -1;
    }
    
    static final void resetRecords() {
        Sprite.cellTotal = 0;
    }
    
    /**
     * colorTable holds 64 records of four shorts, and a 65th call before resetRecords throws. The
     * fourth value is also passed to GameCanvas.countEvent.
     */
    static final int addRecord(final short a, final short b, final short c, final short d, final short e) {
        final int base = Sprite.cellTotal * 4;
        Sprite.colorTable[base + 0] = a;
        Sprite.colorTable[base + 1] = b;
        Sprite.colorTable[base + 2] = c;
        Sprite.colorTable[base + 3] = d;
        GameCanvas.countEvent(d);
        Sprite.lookupTable2[Sprite.cellTotal] = e;
        return Sprite.cellTotal++;
    }
    
    private static int getRecordA(final int index) {
        return Sprite.colorTable[index * 4 + 0];
    }
    
    private static int getRecordB(final int index) {
        return Sprite.colorTable[index * 4 + 1];
    }
    
    private static int getRecordC(final int index) {
        return Sprite.colorTable[index * 4 + 2];
    }
    
    private static int getRecordD(final int index) {
        return Sprite.colorTable[index * 4 + 3];
    }
    
    private static int findRecordByKey(final int index) {
        if (index <= 0) {
            return -1;
        }
        for (int i = 0; i < Sprite.cellTotal; ++i) {
            if (Sprite.lookupTable2[i] == index) {
                return i;
            }
        }
        return -1;
    }
    
    static final void resetTable() {
        Sprite.cursor = 0;
    }
    
    /**
     * angleTable holds 256 rows of five ints, matching hitTable's 256 keys. A 257th row before
     * resetTable throws.
     */
    static final int addTableRow(final int a, final int b, final int c, final int d, final int e, final int index) {
        final int base = Sprite.cursor * 5;
        Sprite.angleTable[base + 0] = a;
        Sprite.angleTable[base + 1] = b;
        Sprite.angleTable[base + 2] = c;
        Sprite.angleTable[base + 3] = d;
        Sprite.angleTable[base + 4] = e;
        Sprite.hitTable[Sprite.cursor] = index;
        return Sprite.cursor++;
    }
    
    /**
     * Copies the row into the shared cellCounts. Any later loadTableRow call overwrites it, so
     * read the values before loading another row.
     */
    private static void loadTableRow(final int p_index) {
        final int base = p_index * 5;
        for (int i = 0; i < 5; ++i) {
            Sprite.cellCounts[i] = Sprite.angleTable[base + i];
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
     * Valid only below cursor, so after resetTable every index is rejected.
     */
    private boolean isValidIndex(final int p_index) {
        return p_index >= 0 && p_index < Sprite.cursor;
    }
    
    private boolean checkHit(final int p_index) {
        loadTableRow(p_index);
        // Table cells are in whole units and are shifted into the 1/256 units used by velocity.
        // For example, 3 becomes 768.
        final int requiredX = Sprite.cellCounts[0] << 8;
        final int requiredY = Sprite.cellCounts[1] << 8;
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
    
    private boolean approachX(final int n, final boolean b) {
        return this.approachAxis(n, 2, 4, b);
    }
    
    private boolean approachY(final int n, final boolean b) {
        return this.approachAxis(n, 3, 5, b);
    }
    
    private static int findTableIndex(final int index) {
        if (index <= 0) {
            return -1;
        }
        for (int i = 0; i < Sprite.cursor; ++i) {
            if (Sprite.hitTable[i] == index) {
                return i;
            }
        }
        return -1;
    }
    
    private static int getTableValue(final int p_index) {
        // Reads the row most recently copied by loadTableRow.
        return Sprite.cellCounts[2];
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
     * Mode 1 adds plus or minus 512 to the base speed in moveParams[0]. Key 4240 is checked first,
     * so it wins when both keys are held. Base 768 with 4240 held gives 256.
     */
    final void steerCommand(final int mode) {
        if (mode == 1) {
            int n = Sprite.moveParams[0];
            if (GameCanvas.isKeyHeld(4240)) {
                n -= 512;
            }
            else if (GameCanvas.isKeyHeld(8768)) {
                n += 512;
            }
            this.setRangeX(n, n);
        }
        else if (mode == 0) {
            this.facingLeft = (Sprite.moveParams[0] < 0);
            this.setRangeX(Sprite.moveParams[0], Sprite.moveParams[0]);
        }
    }
    
    private void launchJump(final int p_dir, final int p_modeParam, final int p_speedX, final int p_speedY, final int p_offsetX, final int p_offsetY) {
        // Does nothing while stat 3 is zero or below.
        if (GameCanvas.getStat(3) <= 0) {
            return;
        }
        if (p_dir == -1) {
            // velocity[0] is set against the horizontal speed, and the vertical speed starts
            // negative.
            this.velocity[2] = -p_speedX;
            this.velocity[0] = p_offsetX;
            this.setRangeX(-p_speedX, 0);
        }
        else {
            this.velocity[2] = p_speedX;
            this.velocity[0] = -p_offsetX;
            this.setRangeX(0, p_speedX);
        }
        this.velocity[3] = -p_speedY;
        this.velocity[1] = p_offsetY;
        this.setRangeY(-p_speedY, p_speedY);
        Sprite.moveParams[0] = p_modeParam;
        this.setMode(10);
    }
    
    private void handlePhaseA(final int p_phase) {
        if (p_phase == 1) {
            if (this.isLocked()) {
                applyIdle();
            }
        }
        else if (p_phase == 0) {
            this.setAnimation(Sprite.moveParams[0]);
            this.finishMove();
            this.resetMode();
        }
        else if (p_phase == 2) {
            this.resetVelocity();
        }
    }
    
    private void handlePhaseB(final int p_phase) {
        if (p_phase == 1) {
            if (this.tryCancel()) {
                GameCanvas.clearKeyState();
            }
            else if (!this.tryBounceBack() && !this.tryCollideSwitch(false, false)) {
                if (!this.tryTurnAround() && this.hasInput(3) && this.canSpawnHere()) {
                    final int actionCode = this.getActionCode();
                    if (actionCode == 0 || this.facingLeft == GameCanvas.heroFacingLeft) {
                        Sprite.moveParams[0] = 1536;
                        this.setMode(15);
                    }
                }
            }
        }
        else if (p_phase == 0) {
            this.resetVelocity();
            this.finishMove();
        }
    }
    
    /**
     * In handlePhaseC moveParams[0] is a tickCount deadline. This keeps it at least 4 ahead; at
     * tickCount 10 it becomes at least 14.
     */
    private void clampSpeedMin() {
        final int v56 = Sprite.tickCount + 4;
        if (Sprite.moveParams[0] < v56) {
            Sprite.moveParams[0] = v56;
        }
    }
    
    private void handlePhaseC(final int p_phase) {
        if (p_phase == 1) {
            // Each check switches mode or acts on success and returns, so the order sets priority.
            if (this.tryDash()) {
                return;
            }
            if (this.tryOvertake()) {
                return;
            }
            if (this.tryCollideSwitch(false, false)) {
                return;
            }
            if (!this.hasInput(128) && this.hasInput(256)) {
                this.setMode(6);
                return;
            }
            if (isStuck()) {
                this.startCharge(42, 99);
                return;
            }
            if (Sprite.tickCount >= Sprite.moveParams[0]) {
                this.setMode(6);
                return;
            }
            int speed = this.facingLeft ? -1536 : 1536;
            // A flag-1 hit reverses to a slow 256 the other way, plays hero animation 4 and pushes
            // the deadline back.
            if (this.clearFlagIfSet(1)) {
                GameCanvas.hero.setAnimation(4);
                this.clampSpeedMin();
                speed = (this.facingLeft ? 256 : -256);
                this.flags &= ~0x40;
            }
            this.setRangeX(speed, speed);
            this.applyScrollBoost();
            if (this.isAirborneLocked()) {
                this.launchJump(this.facingLeft ? 1 : -1, 16, 1024, 1536, 0, 256);
                GameCanvas.setMode(3);
                return;
            }
        }
        else if (p_phase == 0) {
            // The mode gives up and switches to mode 6 once tickCount reaches 10, unless
            // clampSpeedMin extends this.
            Sprite.moveParams[0] = 10;
            this.clearFlagIfSet(1);
            final int speed = this.facingLeft ? -1536 : 1536;
            this.setRangeX(speed, speed);
            this.adjustBoundsCenter(12, 28);
        }
    }
    
    private void handlePhaseD(final int p_phase) {
        if (p_phase == 1) {
            if (this.tryHornAttack()) {
                return;
            }
            if (this.tryAccelerate(896, 896, false, true)) {
                this.velocity[0] = (this.facingLeft ? -128 : 128);
            }
            if (this.isLocked()) {
                this.spawnEffect(12, 11, 57344);
                if (Sprite.tickCount > 12) {
                    GameCanvas.setMode(12);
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
        else if (p_phase == 0) {
            this.finishMove();
            this.adjustBoundsCenter(12, 28);
        }
        else if (p_phase == 2) {
            this.velocity[3] = 0;
        }
    }
    
    private void handlePhaseE(final int p_phase) {
        if (p_phase == 1) {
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
            // Phase 0 does not set cameraX2. If it is still -1, the first update leaves -2 and
            // returns straight to mode 0.
            --Sprite.cameraX2;
            if (Sprite.cameraX2 <= 0) {
                this.setMode(0);
            }
        }
        else if (p_phase == 0) {
            this.behaviorFlags &= ~1;
            this.velocity[0] = (this.facingLeft ? -384 : 384);
            this.velocity[1] = -256;
            this.velocity[3] = 0;
            this.velocity[2] = 0;
            this.setRangeX(-768, 768);
            this.setRangeY(-640, -256);
        }
        else if (p_phase == 2) {
            GameCanvas.setStat(2, 0, false);
            // -1 marks the countdown as unset.
            Sprite.cameraX2 = -1;
            this.resetVelocity();
            this.setRangeY(-25600, 25600);
        }
    }
    
    private void handlePhaseF(final int p_phase) {
        if (p_phase == 1) {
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
            final boolean xBlocked = this.approachX(Sprite.moveParams[0], true) || (Sprite.contactFlags & 0x4) != 0x0 || this.clearFlagIfSet(16);
            final boolean yBlocked = this.approachY(Sprite.moveParams[3], true) || (Sprite.contactFlags & 0x8) != 0x0 || this.clearFlagIfSet(32);
            // Ends only when both axes are done and isClearAhead allows it. Otherwise the step
            // repeats.
            if (xBlocked && yBlocked && this.isClearAhead()) {
                if (Sprite.moveParams[2] == 0) {
                    applyIdle();
                }
                else {
                    this.setMode(Sprite.moveParams[2]);
                }
            }
        }
        else if (p_phase == 0) {
            this.resetMode();
            // Clears behaviorFlags bits 0 and 9.
            this.behaviorFlags &= 0xFFFFFDFE;
            this.setAnimation(Sprite.moveParams[1]);
            this.resetVelocity();
            this.setRangeX(-4096, 4096);
            this.setRangeY(-4096, 4096);
            this.finishMove();
        }
        else if (p_phase == 2) {
            this.velocity[2] = 0;
        }
    }
    
    public final void onEnter() {
        this.resetState();
        GameCanvas.setStat(3, GameCanvas.getStat(7), false);
        GameCanvas.setStat(5, GameCanvas.getStat(5) - 1, false);
        this.removeLock(Integer.MAX_VALUE);
        if (this.mode2 == 16) {
            // Mode 16 restores saved values from animFrames[6] to [9] instead of starting at mode
            // 0.
            this.storedFrame = this.animFrames[6];
            this.targetIndex = this.animFrames[7];
            Sprite.prevPhase = this.animFrames[8];
            Sprite.effectCount = this.animFrames[9];
            Sprite.firstInstance = null;
            Sprite.playerSprite = null;
            this.readTargetFlags();
            GameCanvas.setStat(6, 24, false);
            if (GameCanvas.activeSlot3 != -1) {
                GameCanvas.playSoundSlot(GameCanvas.activeSlot3);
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
            this.clearIfModeTwo();
        }
        if (this.owner != null) {
            // The owner is flagged, given phase 27 and released, so this happens once per owner.
            this.owner.flags |= 0x20000;
            this.owner.phase = 27;
            this.owner = null;
        }
        this.removeLock(Integer.MAX_VALUE);
        // lastIndex values other than 0 and 1 keep the current animation.
        if (Sprite.lastIndex == 1) {
            this.setAnimation(this.pickMoveAnim(0));
        }
        else if (Sprite.lastIndex == 0) {
            this.setAnimation(this.pickIdleAnim());
        }
    }
    
    private void handlePhaseG(final int p_phase) {
        if (p_phase == 1) {
            if (this.tryDash()) {
                return;
            }
            if (this.tryInteract()) {
                return;
            }
            if (this.tryBounceBack()) {
                return;
            }
            if (this.tryFire()) {
                return;
            }
            if (isStuck()) {
                this.startDrift(99);
                return;
            }
            if (!this.tryTurnAround() && this.hasInput(3075)) {
                this.setMode(1);
                return;
            }
            final int v56 = slotA(0);
            // Plays the idle extra every 120 ticks, skipping tick 0. It only plays while the
            // current action is slotA(0) and no script is active.
            if (this.action == v56 && Sprite.tickCount > 0 && Sprite.tickCount % 120 == 0 && !GameCanvas.hasActiveScript()) {
                this.queueAnimation(1, v56, false);
            }
        }
        else if (p_phase == 0) {
            Sprite.altFrames = false;
            this.setAnimation(this.pickIdleAnim());
            this.resetVelocity();
            this.setRangeX(0, 0);
            this.setRangeY(-25600, 25600);
            this.adjustBoundsCenter(12, 28);
        }
    }
    
    private void handlePhaseH(final int p_phase) {
        if (p_phase == 1) {
            if (this.tryDash()) {
                return;
            }
            if (this.tryInteract()) {
                return;
            }
            if (this.tryCollideSwitch(false, false)) {
                return;
            }
            if (isStuck()) {
                this.startDrift(99);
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
                final int collision;
                if (((collision = cellFlags(this.getEdgeX2(1), this.getEdgeX(2))) & 0x8) == 0x0) {
                    this.setMode(0);
                }
            }
            else {
                this.setMode(0);
            }
        }
        else if (p_phase == 0) {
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
    private int scaleByTable(final int[] p_frames, final int p_index, final int p_value) {
        int tmp;
        if (p_index < p_frames.length) {
            tmp = p_frames[p_index];
        }
        else {
            tmp = 0;
        }
        return tmp * p_value >> 8;
    }
    
    /**
     * Vertical speed follows the table entry at score, scaled by moveParams[4] when boosted or
     * pausedVertical and by moveParams[3] otherwise.
     */
    private void updateSpeedTable(final boolean p_boost) {
        int i;
        if (p_boost || Sprite.pausedVertical) {
            i = Sprite.moveParams[4];
        }
        else {
            i = Sprite.moveParams[3];
        }
        final int n = i;
        this.velocity[3] = this.scaleByTable(Sprite.lookupTable, Sprite.score, n);
    }
    
    private void updateHeading(final boolean p_boost) {
        // moveParams[0] is used as a direction multiplier: its sign picks left or right, and 0
        // stops.
        if (Sprite.moveParams[1] == 1152 && Sprite.moveParams[2] == 1536 && Sprite.moveParams[0] != 0) {
            if (this.velocity[3] < 0) {
                if (p_boost) {
                    this.velocity[0] = 0;
                }
            }
            else if (p_boost) {
                this.velocity[0] = 0;
            }
            else {
                this.velocity[0] = -(384 * Sprite.moveParams[0]);
            }
            int n2;
            if (p_boost || Sprite.paused) {
                n2 = Sprite.moveParams[2];
            }
            else {
                n2 = Sprite.moveParams[1];
            }
            // Limited to plus or minus 1536 before use as the range bound.
            final int n3 = GameCanvas.clampValue(n2 + Sprite.cameraY, -1536, 1536);
            if (Sprite.moveParams[0] < 0) {
                this.setRangeX(-n3, -128);
            }
            else if (Sprite.moveParams[0] > 0) {
                this.setRangeX(128, n3);
            }
        }
        else {
            int n4;
            if (p_boost || Sprite.paused) {
                n4 = Sprite.moveParams[2];
            }
            else {
                n4 = Sprite.moveParams[1];
            }
            // Example: base 1152, cameraY 0 and direction -1 give -1152.
            this.velocity[2] = n4;
            this.velocity[2] += Sprite.cameraY;
            this.velocity[2] *= Sprite.moveParams[0];
            this.velocity[0] = 0;
        }
    }
    
    private void handlePhaseI(final int p_phase) {
        if (p_phase == 1) {
            GameCanvas.minLevel = 8;
            if (this.tryHornAttack()) {
                return;
            }
            final int n = (Sprite.moveParams[0] == 0) ? 0 : ((Sprite.moveParams[0] < 0) ? 8 : 16);
            boolean held = this.hasInput(0x80004 | n);
            if (this.action == 9 || this.action == 19) {
                held = true;
            }
            boolean slipping;
            // paused2 latches when the sprite slips, or after 3 updates without held input. It
            // stays set until phase 0 clears it.
            if (!Sprite.paused2 && ((slipping = this.isSlipping()) || (Sprite.tickCount >= 3 && !held))) {
                if (slipping) {
                    this.velocity[3] = 0;
                }
                Sprite.paused2 = true;
            }
            if (Sprite.paused2) {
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
                        resetPhaseState();
                    }
                }
            }
            else {
                this.updateHeading(held);
                this.updateSpeedTable(held);
            }
            // score walks lookupTable. Once it passes lastEvent, the table length, the mode ends.
            ++Sprite.score;
            if (this.velocity[3] > 0 && Sprite.moveParams[5] == -1) {
                this.setAnimation(10);
            }
            if (this.velocity[3] < 0 && this.isSlipping()) {
                // Keeps 96/256 of the horizontal speed, so 1024 becomes 384.
                this.velocity[2] = this.velocity[2] * 96 >> 8;
                this.setRangeY(0, 25600);
            }
            if (Sprite.score > Sprite.lastEvent || (this.velocity[3] > 0 && (Sprite.contactFlags & 0x100000) != 0x0)) {
                if (!this.isLocked()) {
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
        else if (p_phase == 0) {
            this.setRangeX(0, 0);
            if (Sprite.moveParams[5] != -1) {
                this.setAnimation(Sprite.moveParams[5]);
            }
            this.resetMode();
            resetPhaseState();
            Sprite.paused = false;
            Sprite.pausedVertical = false;
            Sprite.paused2 = false;
            // A horizontal speed above 896 on entry selects the boosted values for both axes.
            if (Math.abs(this.velocity[2]) > 896) {
                Sprite.paused = true;
                Sprite.pausedVertical = true;
            }
            Sprite.lookupTable = GameCanvas.frameIndices;
            if ((Sprite.cameraY = Math.abs(this.velocity[2])) > 0) {
                Sprite.cameraY = 0;
            }
            Sprite.score = 0;
            Sprite.lastEvent = Sprite.lookupTable.length;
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
            // score is advanced here after the first sample, so the first update reads index 1.
            ++Sprite.score;
            // minLevel is 8 for the life of the mode and phase 2 puts it back to 0.
            GameCanvas.minLevel = 8;
            this.setRangeY(-25600, 25600);
            this.finishMove();
        }
        else if (p_phase == 2) {
            GameCanvas.minLevel = 0;
            if (Sprite.paused2) {
                disableFlag();
            }
        }
    }
    
    private void handlePhaseJ(final int p_phase) {
        if (p_phase == 1) {
            if (this.isLocked()) {
                this.setGlobalFlag(1);
                if (Sprite.playerRef != null) {
                    Sprite.playerRef.setFlags(131072);
                }
                if (Sprite.cachedActor != null) {
                    Sprite.cachedActor.setFlags(131072);
                }
                this.queueAction(20, 0);
                this.spawnEffect(28, 2, 8192);
                GameCanvas.setMode(this.animation.getAnimValue(20));
            }
            else if (Sprite.lastKey != -1 && Sprite.cachedActor == null) {
                this.setMode(2);
            }
        }
        else if (p_phase == 0) {
            Sprite.lastKey = -1;
            this.setRangeX(0, 0);
            // Starts moving down at 3200 with no horizontal range.
            this.velocity[3] = 3200;
        }
        else if (p_phase == 2) {
            this.velocity[3] = 0;
        }
    }
    
    private void beginCountdown() {
        Sprite.lastEvent2 = -1;
        // A leader stat of 1 or 2 gives a head start of 2 or 1. Any other value starts at 0.
        if (Sprite.leader != null && Sprite.leader.stats != null && Sprite.leader.stats[2] > 0 && Sprite.leader.stats[2] < 3) {
            Sprite.delayCount = 3 - Sprite.leader.stats[2];
        }
        else {
            Sprite.delayCount = 0;
        }
        GameCanvas.playSoundSlot(3);
        this.setMode(11);
    }
    
    private boolean checkRepeat() {
        if (Sprite.canRepeat && this.hasTarget()) {
            // Stops once delayCount reaches attackAnims.length (3). A head start of 2 allows no
            // repeat, because the first increment already reaches 3.
            ++Sprite.delayCount;
            if (Sprite.delayCount >= Sprite.attackAnims.length) {
                return false;
            }
            this.setMode(11);
            return true;
        }
        return false;
    }
    
}
