public final class Sprite {
    static Sprite instance;
    static short[] tmpShorts;
    static short[] scratchShorts;
    public int hitPoints;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] altBounds;
    /**
     * Indices 0 to 3, 6 and 7 are used in this class, so the array needs at least eight entries.
     */
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public static boolean frameHeld;
    public int attackFlags;
    public int speed;
    public int typeId;
    public int mode2;
    public int layer2;
    private int rowCount;
    private int counter;
    private int moveDir;
    private Sprite owner;
    public int scale = 1;
    static int frameCounter;
    public int animFrame2;
    public int endY;
    public int[] animFrames;
    static int[] moveParams;
    static int stateCode;
    static int tickCount;
    static int pendingId;
    static int modeFlags;
    static Sprite leader;
    static int mode;
    static Sprite candidate;
    static int targetKind;
    static int timerValue = -1;
    static int argA;
    static int argB;
    static int stage;
    static int lastSlot;
    static boolean resetPending;
    private static int spawnCount;
    private static int lockTimer;
    private int behaviorFlags;
    private static int contactFlags;
    private static Sprite playerRef;
    int animIndex = -1;
    int anchorX;
    int elapsed;
    private static int chainCount;
    private static int maxStep;
    static int activeSlot = -1;
    static int boostTicks;
    static int pauseCounter;
    public int dropCount;
    byte[][] cellMap;
    static byte[] rawBytes;
    static int sequence;
    static int[] attackAnims;
    static final int[] bitTable;
    static int[] sizeTable;
    static final int[][] spriteTable;
    private int activeTicks;
    private static boolean dirty;
    int lastEvent2;

    // State handlers take a phase: 0 on enter, 1 on each update, 2 on exit.
    private void handleAttackState(int arg) {
        // Phase 1: attack ticks. The stage effect spawns once, when elapsed reaches
        // sizeTable[stage].
        if (arg == 1) {
            if (GameCanvas.isKeyPressed(65568)) {
                Sprite.resetPending = true;
            }
            if (this.hasTarget()) {
                // stage indexes sizeTable, attackAnims and bitTable, which all have three entries,
                // so stage must stay within 0..2.
                if (this.elapsed == Sprite.sizeTable[Sprite.stage]) {
                    // lastSlot stops the same stage from spawning its effect twice. It is set to
                    // the stage that just spawned.
                    if (Sprite.stage != Sprite.lastSlot) {
                        Sprite.leader.setFlags(2048);
                        Sprite.lastSlot = Sprite.stage;
                        this.createWithFlags(GameCanvas.rawBytes(10, 2), 32 + Sprite.stage, Sprite.leader.posX, Sprite.leader.posY, 11, 8192).setFlipped(this.facingLeft);
                    }
                    this.resetMode();
                }
            } else if (this.isOpponentAhead()) {
                this.restoreMode();
            }
            if (this.hasCycled() && !this.checkRepeat()) {
                this.resetMode();
                this.setMode(0);
            }
        }
        else if (arg == 0) {
            this.setRangeX(-896, 896);
            if (Sprite.leader != null) {
                // Picks the gap that makes the facing edges touch. Left of the leader, it is the
                // leader's left edge minus this right edge. Right of the leader, it is the
                // leader's right edge minus this left edge.
                final int dx = (this.posX < Sprite.leader.posX) ? (Sprite.leader.bounds[0] - this.bounds[2]) : (Sprite.leader.bounds[2] - this.bounds[0]);
                // Ground is searched only when the vertical gap is over 2. Otherwise dy stays at
                // posY, so there is no vertical move.
                final int dy = Math.abs(this.posY - Sprite.leader.posY) > 2 ? this.findGround(this.posX + dx, (int)this.bounds[1], 8) : this.posY;
                // Shift binds looser than minus, so this is (dy - posY) << 8. A gap of 3 becomes
                // 768 in 1/256 units.
                this.setMotion(dx << 8, dy - this.posY << 8);
            }
            this.resetVelocity();
            this.setAnimation(Sprite.attackAnims[Sprite.stage]);
            final int effect;
            if ((effect = Sprite.bitTable[Sprite.stage]) != -1) {
                this.spawnEffect(effect, 2, 24576);
            }
            Sprite.resetPending = false;
        }
        else if (arg == 2) {
            // Clears both velocity[0] and velocity[2] on exit.
            this.velocity[0] = (this.velocity[2] = 0);
        }
    }

    private void handleDriveState(int arg) {
        if (arg == 1) {
            int dx = 0;
            int moving = 0;
            boolean ground;
            if (ground = this.canMoveForward()) {
                int action;
                int slip;
                if ((action = this.getActionCode()) == 0) {
                    slip = -76;
                    moving = 1;
                }
                else {
                    moving = (this.facingLeft != GameCanvas.pushLeft) ? 1 : 0;
                    if ((action & 0x10000) != 0x0) {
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
                if (this.isAirborneLocked()) {
                    this.velocity[2] = 0;
                }
            }
            else {
                GameCanvas.clearKeyState();
                this.velocity[2] = 0;
                this.setMode(0);
            }
        }
        else if (arg == 0) {
            final int vx;
            // Only raises the speed. A larger existing velocity[2] is kept.
            if (Math.abs(vx = this.facingLeft ? (-Sprite.moveParams[0]) : Sprite.moveParams[0]) > Math.abs(this.velocity[2])) {
                this.velocity[2] = vx;
            }
            // The allowed range lies only on the facing side: -1536..0 facing left, 0..1536 facing
            // right.
            this.setRangeX((int)(this.facingLeft ? -1536 : 0), (int)(this.facingLeft ? 0 : 1536));
            this.adjustBoundsCenter(12, 16);
            this.finishMove();
        }
        else if (arg == 2) {
            this.adjustBoundsCenter(12, 28);
        }
    }

    private void handleSlideState(int arg) {
        if (arg == 1) {
            if (this.isStuck()) {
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
                final int action;
                // The slide continues only while the action code is 196611 or 196612 (boundary
                // 25..28 or 18..19). Any other code, including 0, switches to mode 6.
                if ((action = this.getActionCode()) != 196611 && action != 196612) {
                    this.setMode(6);
                }
            }
        }
        else if (arg == 0) {
            this.getActionCode();
            this.getBoundaryX(0);
            // The range is mirrored for a left push. With moveParams[1]=1152 and [2]=1536, left
            // gives -1536..-1152 and right gives 1152..1536.
            final int min = GameCanvas.pushLeft ? (-Sprite.moveParams[2]) : Sprite.moveParams[1];
            final int max = GameCanvas.pushLeft ? (-Sprite.moveParams[1]) : Sprite.moveParams[2];
            this.facingLeft = GameCanvas.pushLeft;
            this.setRangeX(min, max);
            GameCanvas.setControlFlags(25);
        }
        else if (arg == 2) {
            this.removeLock(8);
            this.removeLock(16);
        }
    }

    private void updateFallAnim() {
        final int current = this.getChildTileY();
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

    private void handleBrakeState(int arg) {
        if (arg == 1) {
            // Java masks shift counts to 5 bits, so idx -1 tests bit 31, which is outside both
            // masks below.
            final int idx = this.tileKindAt(0, 1);
            // Tiles 12/13 push sideways, tiles 10/11 push up or down.
            final int horizontalFlow = ((1 << idx) & 0x3000) != 0 ? 1 : 0;
            final int verticalFlow = ((1 << idx) & 0xC00) != 0 ? 1 : 0;
            if ((horizontalFlow | verticalFlow) == 0 && this.hasInput(128)) {
                GameCanvas.playSoundSlot(3);
                this.setMode(14);
                return;
            }
            this.setRangeY(-896, 896);
            this.setRangeX(-921, 921);
            if (verticalFlow != 0) {
                this.setRangeY(-1920, 1920);
                if (idx == 10) {
                    this.velocity[1] = -1024;
                }
                else if (idx == 11) {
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
                if (idx == 13) {
                    this.velocity[0] = -1024;
                }
                else if (idx == 12) {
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
            // frameHeld is cleared before the leap state starts.
            if (this.tileKindAt(0, 0) == -1 && this.velocity[3] <= 0 && this.hasInput(524316)) {
                Sprite.frameHeld = false;
                this.removeChild();
                this.startBrake();
            }
        }
        else if (arg == 0) {
            this.setAnimation(32);
            this.behaviorFlags &= 0xFFFFFFFE;
            this.setRangeX(-921, 921);
            this.setRangeY(-896, 896);
            this.adjustBoundsCenter(11, 15);
            GameCanvas.setControlFlags(41);
            this.finishMove();
        }
    }

    private void handleStopState(int arg) {
        if (arg == 1) {
            // key is 32768 when facing left and 16384 when facing right. These are the inputs
            // brake state uses to face the other way.
            final int key = this.facingLeft ? 32768 : 16384;
            if ((Sprite.contactFlags & 0x4) != 0x0 && (Sprite.contactFlags & 0x10) == 0x0) {
                this.resetVelocity();
            }
            // The stop holds for fewer than 12 ticks unless that opposite input arrives, then goes
            // to mode 13.
            if (Sprite.tickCount < 12 && !this.hasInput(key)) {
                return;
            }
            this.setMode(13);
        }
        else if (arg == 0) {
            this.behaviorFlags &= 0xFFFFFFFE;
            this.adjustBoundsCenter(11, 15);
            GameCanvas.setControlFlags(41);
            this.resetVelocity();
            this.velocity[2] = (this.facingLeft ? -1536 : 1536);
            this.setRangeX(-1536, 1536);
            this.setRangeY(0, 0);
        }
    }

    private void handleChaseState(int arg) {
        if (arg == 1) {
            if (this.hasInput(128) || this.hasInput(16384)) {
                Sprite.chainCount = 0;
                this.velocity[2] += (this.facingLeft ? -768 : 768);
                GameCanvas.clearKeyState();
            }
            else if (++Sprite.chainCount >= Sprite.maxStep) {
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
                Sprite.instance = this.createSprite(GameCanvas.rawBytes(13, 2), 25, this.posX + 4, this.posY - 35, 2);
            }
            else {
                Sprite.instance.setPositionDirect(this.posX + 4, this.posY - 35);
            }
        }
        else if (arg == 0) {
            this.setAnimation(32);
            this.behaviorFlags &= 0xFFFFFFFE;
            this.setRangeX(-1024, -512);
            this.setRangeY(0, 0);
            this.adjustBoundsCenter(11, 15);
            Sprite.maxStep = 2;
            this.velocity[2] = -768;
        }
        else if (arg == 2) {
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
        // These statics hold a single pending action. handleFireState plays argA, then routes by
        // argB. A second call before that overwrites the first.
        Sprite.argA = animId;
        Sprite.argB = nextMode;
        this.setMode(18);
    }

    private void handleFireState(final int arg) {
        if (arg == 1) {
            // Nothing happens until the queued animation has cycled.
            if (!this.hasCycled()) {
                return;
            }
            // The low 16 bits of argB are the target mode or screen. Bit 24 (0x1000000) selects
            // replaceScreen instead of setMode.
            final int target = Sprite.argB & 0xFFFF;
            if (Sprite.mode == 3) {
                final short slot2 = Sprite.leader.getSlot(0);
                this.resetMode();
                this.attachGraphic(GameCanvas.spriteById(slot2), 4);
                this.restoreMode();
                Sprite.leader.placeBeside(this, 0);
                Sprite.leader.startKnockbackFlip(1);
            }
            else if (Sprite.mode == 4) {
                Sprite.leader.placeBeside(this, 1);
                this.resetMode();
                this.setMode(target);
                // 0xFFDFFFFF clears only bit 21 (0x200000) of the hero flags.
                GameCanvas.hero.flags &= 0xFFDFFFFF;
                this.removeLock(Integer.MAX_VALUE);
            }
            else if ((Sprite.argB & 0x1000000) != 0x0) {
                GameCanvas.replaceScreen(target);
                this.setMode(0);
            }
            else {
                this.setMode(target);
            }
        }
        else if (arg == 0) {
            this.setAnimation(Sprite.argA);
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

    private void handleCruiseState(final int arg) {
        if (arg == 1) {
            if (this.tryDash()) {
                return;
            }
            if ((Sprite.modeFlags & 0x2) != 0x0 && this.isStuck()) {
                this.startLeap(99);
                return;
            }
            if (this.tryAccelerate(512, 1152, true, false) || Sprite.tickCount < 3) {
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
                this.setAnimation(this.pickMoveAnim((int)this.velocity[2]));
            }
            else {
                // Exiting faster than 640 goes to mode 6, otherwise to mode 0. Mode 2 always exits
                // to mode 0.
                int mode = (Math.abs(this.velocity[2]) > 640) ? 6 : 0;
                if (Sprite.mode == 2) {
                    mode = 0;
                }
                this.setMode(mode);
            }
        }
        else if (arg == 0) {
            final int[] velocity = this.velocity;
            // Zeroes velocity[2] and velocity[0]. velocity[0] is then set to the facing push.
            final int n = 2;
            final int n2 = 0;
            this.velocity[0] = n2;
            velocity[n] = n2;
            this.velocity[0] = (this.facingLeft ? -256 : 256);
            this.setRangeX(-1152, 1152);
            this.setAnimation(this.pickMoveAnim(0));
        }
    }

    private void handleEscapeState(final int arg) {
        if (arg == 1) {
            if (this.tryTurnAroundCheck(2)) {
                this.setMode(0);
            }
            else {
                if (!this.tryTurnAroundCheck(4)) {
                    if (GameCanvas.isKeyHeld(32)) {
                        Sprite.leader.beginCharge();
                    }
                    return;
                }
                this.queueAction(39, 0);
            }
        }
        else if (arg == 0) {
            this.setRangeX(0, 0);
            this.tryTurnAroundCheck(2);
            this.tryTurnAroundCheck(4);
            final int cx = Sprite.leader.posX;
            final int cy = Sprite.leader.posY;
            // Shift binds looser than plus, so this is (cx ± 1) << 8. cx=100 facing left gives
            // 25856.
            this.setPosition(cx + (this.facingLeft ? 1 : -1) << 8, cy << 8);
        }
        else if (arg == 2) {
            this.resetMode();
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
        if (Sprite.stateCode != 0 && Sprite.stateCode != 13) {
            return false;
        }
        return true;
    }

    private boolean isAirborneLocked() {
        if ((Sprite.contactFlags & 0x4) != 0x0 && ((Sprite.contactFlags & 0x10) == 0x0 || Sprite.playerRef == null || (Sprite.playerRef.mode2 != 6 && Sprite.playerRef.mode2 != 37))) {
            return true;
        }
        return false;
    }

    private int pickIdleAnim() {
        if (Sprite.mode == 2) {
            return 31;
        }
        return this.pickSlotAnim(0);
    }

    private int pickMoveAnim(final int speedX) {
        if (Sprite.mode == 2) {
            return 30;
        }
        if (Math.abs(speedX) > 832) {
            return 2;
        }
        return this.pickSlotAnim(1);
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

    private boolean tryDash() {
        // A dash needs contact bit 0 set, with bits 6, 7 and 20 clear.
        if ((Sprite.contactFlags & 0x1) != 0x0 && (Sprite.contactFlags & 0xC0) == 0x0 && (Sprite.contactFlags & 0x100000) == 0x0) {
            this.velocity[3] = 1920;
            this.setMode(2);
            return true;
        }
        return false;
    }

    private boolean isOpponentAhead() {
        if (Sprite.targetKind == 1) {
            // When targetKind is 1, candidate must be non-null. Equal posX never counts as ahead.
            if (Sprite.candidate.posX < this.posX && this.facingLeft) {
                return true;
            }
            if (Sprite.candidate.posX > this.posX && !this.facingLeft) {
                return true;
            }
        }
        return false;
    }

    private boolean tryOvertake() {
        if (this.hasInput(128) && this.isOpponentAhead()) {
            this.restoreMode();
            this.performOvertake();
            return true;
        }
        return false;
    }
    
    private boolean tryInteract() {
        // Once input 128 is present, every branch returns true. That includes a target with a mode
        // other than 2, where nothing else runs.
        if (this.hasInput(128)) {
            if (this.hasTarget()) {
                if (Sprite.mode == 2) {
                    if (GameCanvas.cursorUnit != null && GameCanvas.cursorUnit.typeId == 43 && !this.facingLeft) {
                        GameCanvas.cursorUnit.spawnPattern(0, 27, 0);
                        final Sprite[] sprites = GameCanvas.cursorUnit.sprites;
                        final int n = 0;
                        final Sprite sprite = sprites[n];
                        // Clears bit 2 of the first sprite's behaviorFlags.
                        sprite.behaviorFlags &= ~4;
                        this.setSlot(2, -1);
                    }
                    Sprite.leader.setFrameInGroup(1, this.facingLeft ? -1 : 1);
                    this.owner = null;
                    this.queueAction(29, 0);
                    this.resetMode();
                    return true;
                }
            }
            else if (Sprite.targetKind == 2) {
                this.restoreMode();
                Sprite.leader.onHit(this);
                this.owner = Sprite.leader;
                this.resetVelocity();
                this.setRangeX(0, 0);
                this.queueAction(28, 0);
            }
            else if (Sprite.targetKind == 0) {
                this.restoreMode();
                Sprite.leader.beginCharge();
                this.setMode(16);
            }
            else if (this.isOpponentAhead()) {
                this.restoreMode();
                this.performOvertake();
            }
            else {
                this.setMode(5);
            }
            return true;
        }
        return false;
    }

    private static boolean isLocked() {
        if ((Sprite.contactFlags & 0x100000) != 0x0) {
            return true;
        }
        return false;
    }

    private boolean tryFire() {
        if (this.hasInput(32)) {
            if (Sprite.targetKind == 3) {
                this.restoreMode();
                Sprite.leader.startKnockbackFlip(0);
                this.addLock(Integer.MAX_VALUE);
            }
            else {
                this.adjustBoundsCenter(12, 16);
                this.finishMove();
                this.queueAction(11, 4);
            }
            return true;
        }
        return false;
    }

    private boolean tryJumpOut() {
        this.applyImpulse(0, 1024);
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
        final int y = this.computeEdgeY(2);
        while (x1 <= x2) {
            final int hash;
            // Only cell values 22 and -1 count as clear.
            if ((hash = GameCanvas.containsPoint(x1, y, 1)) != 22 && hash != -1 && hash != -1) {
                return false;
            }
            ++x1;
        }
        return true;
    }

    private boolean tryCollideSwitch(final boolean applyFacing, final boolean faceLeft) {
        boolean exitNow = false;
        if (this.hasInput(65536)) {
            if (Sprite.playerRef != null && (exitNow = (Sprite.playerRef.flags & 0x4000) != 0x0) && Sprite.playerRef.mode2 == 8) {
                exitNow = Sprite.playerRef.isPlaying();
                Sprite.playerRef.releaseOccupant();
            }
            if (exitNow || (Sprite.playerRef == null && this.isPathClear())) {
                return this.tryJumpOut();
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

    private boolean tryBounceBack() {
        if (this.hasInput(393216) && this.canSpawnHere()) {
            this.facingLeft = this.hasInput(131072);
            Sprite.moveParams[0] = 1536;
            this.setMode(15);
            return true;
        }
        return false;
    }

    private boolean canMoveForward() {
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

    private boolean isSlipping() {
        if ((Sprite.contactFlags & 0x8) != 0x0 && (Sprite.contactFlags & 0x100000) == 0x0 && (Sprite.contactFlags & 0xC0) == 0x0) {
            return true;
        }
        return false;
    }

    private boolean tryHornAttack() {
        if (this.canMoveForward() && this.hasInput(64)) {
            this.adjustBoundsCenter(12, 28);
            this.queueAction(14, 0);
            return true;
        }
        return false;
    }

    private boolean tryBoost() {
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
                final int column = this.computeEdgeX(1);
                final int row = this.computeEdgeY(0) + 1;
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
                    this.collide(Sprite.scratchShorts, this.bounds[0], this.bounds[1] - this.getHeight(), this.bounds[2], (int)this.bounds[1]);
                    clear = (GameCanvas.isSpriteActive(Sprite.scratchShorts) ? 0 : 1);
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

    private void startBrake() {
        Sprite.moveParams[0] = this.chooseSteerDirection(false);
        Sprite.moveParams[1] = 1152;
        Sprite.moveParams[2] = 1536;
        Sprite.moveParams[3] = 76;
        Sprite.moveParams[4] = 128;
        Sprite.moveParams[5] = -1;
        this.setMode(3);
    }

    private void startDelayedAnim(final int millis) {
        // Converts milliseconds to ticks at 12 per 1000, rounded. 1000 gives 12, 250 gives 3, 40
        // gives 0.
        GameCanvas.setStat(2, (millis * 12 + 500) / 1000, false);
        Sprite.timerValue = GameCanvas.getStat(2);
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
        this.startJump(dir, 19, 1024, 1536, 0, 256);
    }

    private void startExplosion() {
        GameCanvas.playSoundSlot(9);
        this.setMode(13);
        // frameHeld is what isGameOver reports. Brake state clears it again.
        Sprite.frameHeld = true;
        final int groundY = this.findGround((int)this.posX, (int)this.bounds[1], 8388608);
        this.addSlot(13, this.posX, groundY + 8, 11, 57344);
        this.velocity[3] = 1024;
    }

    private int getActionCode() {
        int touching = 0;
        // Codes are returned only while contact bit 6 or 7 is set. Boundaries outside the listed
        // ranges give 0.
        if ((Sprite.contactFlags & 0x40) != 0x0 || (Sprite.contactFlags & 0x80) != 0x0) {
            touching = 1;
        }
        if (touching != 0) {
            final int boundary;
            // 65537 is 0x10001, and the others are 0x30002, 0x30003 and 0x30004.
            if ((boundary = this.getBoundaryX(0)) >= 0 && boundary <= 3) {
                return 65537;
            }
            if (boundary >= 4 && boundary <= 5) {
                return 196610;
            }
            if (boundary >= 25 && boundary <= 28) {
                return 196611;
            }
            if (boundary >= 18 && boundary <= 19) {
                return 196612;
            }
        }
        return 0;
    }

    private static boolean isStuck() {
        // Stuck only while lockTimer is zero and input 524316 is present.
        if (Sprite.lockTimer == 0 && hasInput(524316)) {
            return true;
        }
        return false;
    }

    private static boolean isHeldState() {
        if (!isLowSpeedState() && Sprite.stateCode != 7) {
            return false;
        }
        return true;
    }

    private static boolean isLowSpeedState() {
        if (Sprite.stateCode != 5 && Sprite.stateCode != 15 && Sprite.stateCode != 14 && Sprite.stateCode != 11) {
            return false;
        }
        return true;
    }

    static final boolean isGameOver() {
        return Sprite.frameHeld;
    }

    static {
        Sprite.tmpShorts = new short[4];
        Sprite.scratchShorts = new short[4];
        Sprite.frameCounter = 0;
        Sprite.moveParams = new int[6];
        // -1 means no state code has been set yet. isGroundedLocal and the state checks treat it
        // as none of their states.
        Sprite.stateCode = -1;
        Sprite.modeFlags = 0;
        Sprite.mode = 6;
        Sprite.lastSlot = -1;
        Sprite.chainCount = 0;
        Sprite.maxStep = 3;
        Sprite.boostTicks = 0;
        Sprite.pauseCounter = 0;
        Sprite.rawBytes = null;
        Sprite.sequence = 0;
        // attackAnims, bitTable and sizeTable are indexed by stage and must keep equal lengths. In
        // bitTable, -1 means no effect for that stage.
        Sprite.attackAnims = new int[] { 25, 26, 27 };
        bitTable = new int[] { -1, -1, 29 };
        Sprite.sizeTable = new int[] { 2, 2, 1 };
        spriteTable = new int[][] { new int[0], new int[0], new int[0], { 9095, -1 }, new int[0], new int[0], new int[0], { 67109833, -8 }, new int[0], { 33588673, 0, 16777226, 0, 82186, 511 }, { 67110337, 0 } };
    }
}
