public final class Sprite {
    static Sprite instance;
    static short[] scratchShorts = new short[4];
    public int hitPoints;
    public int posX;
    public int posY;
    public short[] altBounds;
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public int attackFlags;
    public int speed;
    public int typeId;
    public int layer2;
    public int mode2;
    private int targetIndex;
    public int phase;
    public int cooldown2 = 0;
    private int counter = 0;
    private int moveDir;
    static int frameCounter;
    public int animFrame2;
    static int lastIndex = -1;
    static int tickCount;
    static int counterC;
    static int cameraX;
    static int cameraY;
    static boolean active;
    static int cameraX2 = -1;
    static int lastKey = -1;
    static int argA;
    static int delayCount;
    static int lastEvent2 = -1;
    private short[] bodyBoxes = new short[4];
    private static short[] pathBufferStatic = new short[4];
    private int behaviorFlags;
    private static int spawnIndex;
    private static int pendingOp;
    int animIndex = -1;
    int action = -1;
    int anchorX;
    int anchorY;
    int elapsed;
    int aiMode;
    int frameIndex;
    int cycleCount;
    Sprite parent;
    private static int attackTimer = 0;
    private static int chainSeed;
    private static int chainCount = 0;
    static int activeSlot = -1;
    static int boostTicks = 0;
    static int abilityFlags;
    public int dropCount = 0;
    static int cellCount = 0;
    private static short[] rowBuffer = new short[128];
    public static short[] pathShorts = new short[4];
    // Waypoint rows of five ints: x, y, unused here, type, parameter
    private static int[] angleTable = new int[1280];
    private static int[] cellCounts = new int[5];
    /**
     * baseTable, interruptMap and bitMasks are parallel and indexed by mode. applyTileSlot checks
     * only baseTable.length, so all three must keep the same length.
     */
    static int[] baseTable = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static int[] interruptMap = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] bitMasks = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[][] spriteTable = {new int[0], new int[0], new int[0], {9095, -1}, new int[0], new int[0], new int[0],
            {67109833, -8}, new int[0], {33588673, 0, 16777226, 0, 82186, 511}, {67110337, 0}};
    static final int[] deltaTable = {-1536, -1536, 1536, 512};
    static final int[] dirTableLeft = {-256, -1536, 1792, 768};
    static final int[] dirTableUp = {-768, -2304, 256, 256};
    static final int[] angleTableB = {0, -1024, 2816, 1024};


    private Sprite linkedSprite;
    private int activeTicks;
    private int endIndex;
    private static int prevPhase;
    private static int effectCount;
    private static int globalTicks;
    private static boolean canShoot;
    private static boolean dirty;
    int chunkIndex = 0;
    private int cooldownA = 0;
    private int animFrame;
    private static int chainTimer = 0;
    private static int[] dirOffsets = {-32, 0, 32};
    private int animIndex2;
    private int checkpointId;
    private int aimIndex;
    private static boolean busyFlag;

    // Routes a state event (0 enter, 1 update, 2 exit) to the handler of the given state.
    private void dispatchMode(final int mode, final int value) {
        switch (mode) {
            case 0:
                handlePhaseG(value);
                break;
            case 1:
                handleCruiseState(value);
                break;
            case 2:
                handlePhaseD(value);
                break;
            case 3:
                handlePauseState(value);
                break;
            case 4:
                handlePhaseB(value);
                break;
            case 5:
                handlePhaseC(value);
                break;
            case 6:
                handlePhaseH(value);
                break;
            case 7:
                handlePhaseJ(value);
                break;
            case 8:
                handleSlideState(value);
                break;
            case 9:
                handlePhaseF(value);
                break;
            case 10:
                handlePhaseA(value);
                break;
            case 11:
                handleAttackState(value);
                break;
            case 12:
                handlePhaseE(value);
                break;
            case 13:
                handleBrakeState(value);
                break;
            case 14:
                handleStopState(value);
                break;
            case 15:
                handleDriveState(value);
                break;
            case 16:
                handleEscapeState(value);
                break;
            case 17:
                steerCommand(value);
                break;
            case 18:
                handleFireState(value);
                break;
            case 20:
                handleChaseState(value);
                break;
            default:
                break;
        }
    }

    /**
     * The index must be non-negative, because only the upper bound is checked.
     */
    private void applyTileSlot(final int index) {
        if (index < baseTable.length) {
            setAnimation(slotA(index));
            if (canSpawnChild()) {
                int slot;
                // -1 in interruptMap means no effect for that mode. Only then is a flagged
                // parent's child removed.
                if ((slot = slotB(index)) != -1) {
                    spawnEffect(slot, 2, slotC(index));
                } else if (parent != null &&
                        (parent.aiMode & 0x200000) != 0) {
                    removeChild();
                }
            }
        }
    }

    private static int slotA(final int index) {
        return Sprite.baseTable[index];
    }

    private int slotB(final int index) {
        return interruptMap[index];
    }

    private int slotC(final int index) {
        return bitMasks[index];
    }

    /**
     * The old mode's exit always runs, even when newMode equals the current mode. Re-entering
     * skips the flag reset and applyTileSlot but repeats enter. The first call exits mode -1,
     * which dispatchMode ignores.
     */
    final void setMode(final int newMode) {
        dispatchMode(Sprite.lastIndex, 2);
        if (Sprite.lastIndex != newMode) {
            behaviorFlags = 16777731;
            applyTileSlot(newMode);
        }
        Sprite.lastIndex = newMode;
        // Reset before the enter handler, so enter sees tick 0.
        Sprite.tickCount = 0;
        if (GameScreen.controlFlags != 74 && newMode != 3) {
            GameScreen.setControlFlags(9);
        }
        dispatchMode(Sprite.lastIndex, 0);
    }

    private void advanceMode() {
        // Update runs before the increment, so the first update after entering sees tickCount 0.
        dispatchMode(Sprite.lastIndex, 1);
        ++Sprite.tickCount;
    }

    private void finishStep2() {
        // While canRun holds, only the velocity is zeroed: no death check, input, movement or tick
        // increment.
        if (GameScreen.canRun()) {
            final int[] velocity = this.velocity;
            this.velocity[3] = 0;
            velocity[2] = 0;
            return;
        }
        // Death triggers once stat 3 is 0 or less. applyPenalty lowers it. Action 3 or frameIndex
        // 3 postpone it.
        if (this.action != 3 && this.frameIndex != 3 && GameScreen.getStat(3) <= 0) {
            this.handleDeath();
            return;
        }
        final Sprite hero = GameScreen.hero;
        --hero.cooldown2;
        GameScreen.decayTimer();
        this.setHitBoxCentered(30, 28, 0);
        this.processInput();
        // resetTo sets tickCount to 0, so the first call after a reset only reads input.
        if (Sprite.tickCount > 0) {
            this.moveStep();
        }
        ++Sprite.tickCount;
    }

    private void selectTarget() {
        if (!this.isValidIndex(this.targetIndex)) {
            return;
        }
        this.checkpointId = this.targetIndex;
        this.loadTableRow(this.checkpointId);
        this.counter = 0;
        // cellCounts[2] is read only after the new checkpoint's row is loaded.
        this.targetIndex = this.findTableIndex(Sprite.cellCounts[2]);
    }

    private void readTargetFlags() {
        int type;
        // Type 6 sets the scroll speed and type 7 sets effectCount. Type 2 stops scrolling by
        // setting the speed to 0. Other types change neither.
        if ((type = Sprite.angleTable[this.checkpointId * 5 + 3]) == 6) {
            Sprite.prevPhase = Sprite.angleTable[this.checkpointId * 5 + 4];
        } else if (type == 7) {
            Sprite.effectCount = Sprite.angleTable[this.checkpointId * 5 + 4];
        } else if (type == 2) {
            Sprite.prevPhase = 0;
        }
    }

    private void resetTo(final int index) {
        this.targetIndex = this.findTableIndex(index);
        this.setPosition(Sprite.cellCounts[0], Sprite.cellCounts[1]);
        this.selectTarget();
        GameScreen.viewX = Sprite.cellCounts[0];
        GameScreen.viewY = Sprite.cellCounts[1];
        this.setLayer(this, 2);
        this.setBoundsFrom(Sprite.deltaTable);
        // The starting scroll speed is 5.
        Sprite.prevPhase = 5;
        Sprite.effectCount = 0;
        Sprite.globalTicks = 0;
        Sprite.canShoot = true;
        this.phase = 101;
        Sprite.tickCount = 0;
    }

    private void moveStep() {
        this.moveBy(this.velocity[2], this.velocity[3]);
        GameScreen.deltaX = 0;
        GameScreen.deltaY = 0;
        final int n = this.targetIndex * 5;
        int dx = Sprite.angleTable[n + 0] - GameScreen.viewX;
        int dy = Sprite.angleTable[n + 1] - GameScreen.viewY;
        // Within 54 of the top or bottom edge the camera does not steer vertically. This is the
        // same margin the view is clamped to.
        if (GameScreen.viewY >= GameScreen.mapHeight - 54 || GameScreen.viewY <= 54) {
            dy = 0;
        }
        int n2 = Sprite.prevPhase;
        if (Sprite.busyFlag) {
            // busyFlag halves the speed, rounding up: 5 becomes 3 and 1 stays 1.
            n2 = (n2 + 1) / 2;
        }
        // The arrival window is at least 2, so speeds of 0 or 1 can still reach a waypoint.
        final int n3 = (n2 > 2) ? n2 : 2;
        // With effectCount 1, only the horizontal gap decides arrival, and the camera moves right
        // by the full speed.
        if (dx > -n3 && dx < n3 && ((dy > -n3 && dy < n3) || Sprite.effectCount == 1)) {
            this.selectTarget();
            if (!this.isValidIndex(this.targetIndex)) {
                // The path is exhausted, so this returns before input and velocity are processed.
                GameScreen.checkNextLevel();
                return;
            }
            final int n4 = this.targetIndex * 5;
            dx = Sprite.angleTable[n4 + 0] - GameScreen.viewX;
            dy = Sprite.angleTable[n4 + 1] - GameScreen.viewY;
            this.readTargetFlags();
        }
        if (Sprite.effectCount == 1) {
            GameScreen.deltaX = n2;
        } else {
            final int atan2Degrees = GameScreen.atan2Degrees(dx, dy);
            GameScreen.deltaX = n2 * GameScreen.cosineDegrees(atan2Degrees) >> 14;
            GameScreen.deltaY = n2 * GameScreen.sineDegrees(atan2Degrees) >> 14;
        }
        GameScreen.viewX += GameScreen.deltaX;
        GameScreen.viewX = GameScreen.clampValue(GameScreen.viewX, 64, GameScreen.mapWidth - 64);
        if (Sprite.effectCount != 1) {
            GameScreen.viewY += GameScreen.deltaY;
            GameScreen.viewY = GameScreen.clampValue(GameScreen.viewY, 54, GameScreen.mapHeight - 54);
        }
        // Shooting is allowed only if some sprite counted globalTicks since the last call. The
        // count is cleared every call.
        Sprite.canShoot = (Sprite.globalTicks > 0);
        Sprite.globalTicks = 0;
        final boolean b = this.action != 3 && Sprite.canShoot;
        final boolean b2 = this.action != 3;
        int nextMode = 0;
        // The target velocity starts at the camera step in 8.8, so the sprite keeps pace with
        // scrolling. Keys add 6 px per axis, or 3 px each for diagonals.
        int newVelX = GameScreen.deltaX << 8;
        int newVelY = GameScreen.deltaY << 8;
        // Auto-fire runs on ticks 4, 9, 14 and so on. Its mode 4 survives only if newVelY ends up
        // non-zero.
        if (b && (Sprite.tickCount + 1) % 5 == 0 && !GameScreen.hasActiveScript()) {
            this.spawnChild(0);
            nextMode = 4;
        }
        if (b2) {
            if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyHeld(16388)) {
                newVelY -= 1536;
                nextMode = 1;
            }
            if (GameScreen.isKeyPressed(33024) || GameScreen.isKeyHeld(33024)) {
                newVelY += 1536;
                nextMode = 2;
            }
            if (GameScreen.isKeyPressed(4112) || GameScreen.isKeyHeld(4112)) {
                newVelX -= 1536;
            }
            if (GameScreen.isKeyPressed(8256) || GameScreen.isKeyHeld(8256)) {
                newVelX += 1536;
            }
            if (GameScreen.isKeyPressed(2) || GameScreen.isKeyHeld(2)) {
                newVelX -= 768;
                newVelY -= 768;
            }
            if (GameScreen.isKeyPressed(8) || GameScreen.isKeyHeld(8)) {
                newVelX += 768;
                newVelY -= 768;
            }
            if (GameScreen.isKeyPressed(128) || GameScreen.isKeyHeld(128)) {
                newVelX -= 768;
                newVelY += 768;
            }
            if (GameScreen.isKeyPressed(512) || GameScreen.isKeyHeld(512)) {
                newVelX += 768;
                newVelY += 768;
            }
            // The shift applies to the whole difference. This limits velocity so the next move
            // keeps the sprite within viewX-54..viewX+34 and viewY-44..viewY+44. For example,
            // viewX 100 and posX 40 force at least 1536.
            final int n5 = GameScreen.viewX - 64 + 10 - this.posX << 8;
            final int n6 = (n5 > newVelX) ? n5 : newVelX;
            final int n7 = GameScreen.viewX + 64 - 30 - this.posX << 8;
            newVelX = (n7 < n6) ? n7 : n6;
            final int n8 = GameScreen.viewY - 54 + 10 - this.posY << 8;
            final int n9 = (n8 > newVelY) ? n8 : newVelY;
            final int n10 = GameScreen.viewY + 54 - 10 - this.posY << 8;
            newVelY = ((n10 < n9) ? n10 : n9);
        }
        if (newVelY == 0) {
            nextMode = 0;
        }
        // With effectCount 1, the camera's y eases toward the sprite by at most 6 px per tick.
        if (Sprite.effectCount == 1) {
            GameScreen.deltaY = this.posY - GameScreen.viewY;
            GameScreen.deltaY = GameScreen.clampValue(GameScreen.deltaY, -6, 6);
            GameScreen.viewY += GameScreen.deltaY;
            GameScreen.viewY = GameScreen.clampValue(GameScreen.viewY, 54, GameScreen.mapHeight - 54);
        }
        final Sprite linkedSprite = this.linkedSprite;
        this.linkedSprite = null;
        if (linkedSprite != null && !linkedSprite.isDying() && (linkedSprite.typeId != 35 || linkedSprite.action < 9)) {
            nextMode = 3;
            this.applyPenalty(1);
        }
        final Sprite spriteBelow = this.findSpriteBelow();
        if (spriteBelow != null) {
            // A type 35 sprite in action 9 or 10 below pushes left 20 px per tick. Other non-35
            // sprites push 6 px vertically away. Otherwise the penalty applies once until contact
            // ends.
            if (spriteBelow.typeId == 35 && spriteBelow.action >= 9 && spriteBelow.action <= 10) {
                newVelX += -5120;
            } else if (!Sprite.busyFlag && spriteBelow.typeId != 35) {
                newVelY = ((this.posY > spriteBelow.posY) ? 1536 : -1536);
            } else if (!Sprite.dirty) {
                this.applyPenalty(1);
                nextMode = 3;
                Sprite.dirty = true;
            }
        } else {
            Sprite.dirty = false;
        }
        // Moves a quarter of the way toward the target each tick. From 0 toward 1536 this gives
        // 384, then 672. Truncation lets small values decay to 0.
        this.velocity[2] = (this.velocity[2] * 3 + newVelX) / 4;
        this.velocity[3] = (this.velocity[3] * 3 + newVelY) / 4;
        this.setRangeX(-10000, 10000);
        this.setRangeY(-10000, 10000);
        if (this.action != nextMode && !GameScreen.canRun()) {
            this.setAnimation(nextMode);
            this.setBoundsFrom(Sprite.deltaTable);
        }
        GameScreen.viewX = GameScreen.clampValue(GameScreen.viewX, 64, GameScreen.mapWidth - 64);
        GameScreen.viewY = GameScreen.clampValue(GameScreen.viewY, 54, GameScreen.mapHeight - 54);
    }

    private void applyPenalty(final int amount) {
        // Stat 6 is set before stat 3 drops. Nothing happens while the sprite is moving or when
        // amount is 0.
        if (!this.isMoving() && amount != 0) {
            GameScreen.setStat(6, 24, false);
            GameScreen.setStat(3, GameScreen.getStat(3) - GameScreen.scaleByLevel(amount, true), false);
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
                    this.setLayer(this, 1);
                    this.mode2 = 11;
                } else if (this.action == 30) {
                    this.setLayer(this, 5);
                } else if (this.action == 19) {
                    this.setLayer(this, 4);
                } else if (this.action != 23
                        && this.action != 24
                        && this.action != 36) {
                    this.setLayer(this, 3);
                }
            }
            // -1 makes the moveToward call below take its placement branch. A distance of 0 means
            // it only positions the sprite.
            this.counter = -1;
            this.targetIndex = this.findTableIndex(this.getSlot(0));
            this.moveToward(0);
            this.aimIndex = -1;
            this.animFrame = 0;
            if (this.action == 11) {
                this.animIndex2 = this.getSlot(6);
            }
            this.chunkIndex = this.getSlot(7);
            this.cooldownA = 0;
            if (this.action == 11) {
                this.setBoundsFrom(Sprite.dirTableLeft);
                if (this.getSlot(4) != 0) {
                    this.animIndex = 1;
                }
            }
            if (this.action == 0) {
                this.setBoundsFrom(Sprite.dirTableLeft);
                if (this.getSlot(3) != 0) {
                    this.animIndex = 1;
                }
                if (this.getSlot(6) < 0) {
                    this.animIndex = 2;
                }
            }
            // A step (slot 4) that is not positive defaults to 3 for actions 0 and 19.
            if ((this.action == 0
                    || this.action == 19) && this.getSlot(4) <= 0) {
                this.setSlot(4, 3);
            }
        }
        // cooldown2 is reset to 0 on initialisation, so the first update sees 1. A test of
        // cooldown2 % slot3 == 1 fires on ticks 1, 5, 9 when slot 3 is 4.
        ++this.cooldown2;
        final Sprite linkedSprite = this.linkedSprite;
        // linkedSprite is consumed once per update and cleared, so a contact counts for one tick
        // only.
        this.linkedSprite = null;
        this.releaseLinked(linkedSprite);
        switch (this.action) {
            case 0:
            case 33: {
                ++Sprite.globalTicks;
                if (this.cooldownA > 0 && --this.cooldownA <= 0) {
                    this.clearLayer(this, 3);
                    this.setAnimation(2);
                } else if (this.action == 33) {
                    if (this.chunkIndex <= 0) {
                        this.setAnimation(1);
                        this.clearLayer(this, 3);
                    } else if (this.cycleCount > 0) {
                        this.setAnimation(0);
                        this.spawnChild(1);
                    }
                } else if (linkedSprite != null) {
                    this.setAnimation(1);
                    if (this.chunkIndex <= 0) {
                        this.clearLayer(this, 3);
                    }
                } else if (this.getSlot(3) != 0 && this.cooldown2 % this.getSlot(3) == 1) {
                    this.setAnimation(33);
                }
                this.propagateChain(false);
                // moveToward returns true only when the path ran out and the sprite was already
                // released.
                if (this.moveToward(this.getSlot(4) << 8)) {
                    this.markChain(this.getSlot(8));
                    GameScreen.releaseSprite(this);
                    this.clearLayer(this, 3);
                }
                break;
            }
            case 1: {
                ++Sprite.globalTicks;
                if (this.cycleCount > 0) {
                    if (this.chunkIndex <= 0) {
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
                    this.markChain(this.getSlot(8));
                    GameScreen.releaseSprite(this);
                    break;
                }
                if (this.action == 3) {
                    // Adds 640 * cooldown2 each tick, so the drop grows quadratically: 640, 1280,
                    // 1920 on ticks 1 to 3.
                    this.endIndex += 640 * this.cooldown2;
                }
                this.setPosition((GameScreen.viewX << 8) + this.activeTicks, (GameScreen.viewY << 8) + this.endIndex);
                break;
            }
            case 12: {
                ++Sprite.globalTicks;
                if (this.cycleCount > 0) {
                    this.setAnimation(13);
                    this.setBoundsFrom(Sprite.dirTableUp);
                    this.setLayer(this, 3);
                    this.behaviorFlags &= 0xFFFFFFBF;
                    this.behaviorFlags |= 0x1000000;
                }
                break;
            }
            case 13: {
                ++Sprite.globalTicks;
                if (linkedSprite != null && this.chunkIndex <= 0) {
                    if (this.getSlot(4) != 0) {
                        this.setAnimation(34);
                    } else {
                        this.setAnimation(14);
                    }
                    this.clearLayer(this, 3);
                    return;
                }
                this.endIndex += 512;
                this.setPosition((GameScreen.viewX << 8) + this.activeTicks, (GameScreen.viewY << 8) + this.endIndex);
                if (this.isOutOfRange(0, 0)) {
                    GameScreen.releaseSprite(this);
                    this.clearLayer(this, 3);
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
                        GameScreen.releaseSprite(this);
                    }
                    this.clearLayer(this, 0);
                    break;
                }
                // Leaving the first range only clears the layer. The sprite is released only when
                // it leaves the second.
                if (this.isOutOfRange(4, 5)) {
                    this.clearLayer(this, 0);
                }
                if (this.isOutOfRange(1, 5)) {
                    GameScreen.releaseSprite(this);
                    break;
                }
                break;
            }
            case 14:
            case 34: {
                if (this.cycleCount > 0 && this.getSlot(4) == 1) {
                    this.spawnChild(4);
                } else {
                    this.setPosition((GameScreen.viewX << 8) + this.activeTicks, (GameScreen.viewY << 8) + this.endIndex);
                }
                // fall through
            }
            case 6:
            case 41:
            case 42: {
                if (this.cycleCount > 0) {
                    GameScreen.releaseSprite(this);
                }
                break;
            }
            case 4:
            case 5: {
                if (this.isOutOfRange(2, 0)) {
                    GameScreen.releaseSprite(this);
                    this.clearLayer(this, 3);
                    break;
                }
                break;
            }
            case 11: {
                ++Sprite.globalTicks;
                // dirOffsets has three entries, so animIndex2 (from slot 6) must be 0 to 2.
                final int before = (this.activeTicks >> 8) - Sprite.dirOffsets[this.animIndex2];
                if (this.moveToward(768)) {
                    this.markChain(this.getSlot(8));
                    GameScreen.releaseSprite(this);
                    this.clearLayer(this, 3);
                }
                final int after = (this.activeTicks >> 8) - Sprite.dirOffsets[this.animIndex2];
                // Turn around once the offset reaches or crosses the aim column
                if (before == 0 || after == 0 || (before ^ after) < 0) {
                    this.setAnimation(0);
                    this.spawnChild(3);
                    this.setSlot(4, 3);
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
                    GameScreen.releaseSprite(this);
                    this.clearLayer(this, 1);
                    break;
                }
                if (this.isOutOfRange(0, 0)) {
                    GameScreen.releaseSprite(this);
                    this.clearLayer(this, 1);
                    break;
                }
                this.activeTicks += this.velocity[2];
                this.endIndex += this.velocity[3];
                this.setPosition((GameScreen.viewX << 8) + this.activeTicks, (GameScreen.viewY << 8) + this.endIndex);
                break;
            }
            case 31:
            case 32: {
                if (this.action == 31) {
                    if ((this.flags & 0x80) == 0x0) {
                        if (this.getSlot(3) != 0 && this.cooldown2 % this.getSlot(3) == 1) {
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
                if (this.moveToward(this.getSlot(4) << 8)) {
                    GameScreen.releaseSprite(this);
                    if (this.action == 30) {
                        this.clearLayer(this, 5);
                        break;
                    }
                    this.clearLayer(this, 1);
                    break;
                }
                break;
            }
            case 36: {
                final short step = this.getSlot(4);
                if (this.moveToward(step << 8)) {
                    GameScreen.releaseSprite(this);
                }
                // Faces left when its own step exceeds the scroll speed held in prevPhase.
                this.facingLeft = (step > Sprite.prevPhase);
                break;
            }
            case 16: {
                ++Sprite.globalTicks;
                // Bit 4 of cooldown2 flips the direction every 16 ticks: -768 on ticks 0 to 15 and
                // +768 on ticks 16 to 31.
                this.velocity[2] = (((this.cooldown2 & 0x10) == 0x10) ? 768 : -768);
                this.setRangeX(-10000, 10000);
                this.moveBy(this.velocity[2], 0);
                if (linkedSprite != null) {
                    this.setAnimation(14);
                    this.clearLayer(this, 3);
                }
                if (this.isOutOfRange(0, 0)) {
                    GameScreen.releaseSprite(this);
                    this.clearLayer(this, 3);
                    return;
                }
                break;
            }
            case 19: {
                ++Sprite.globalTicks;
                if (linkedSprite != null && linkedSprite.typeId == 33) {
                    this.setAnimation(6);
                    this.clearLayer(this, 4);
                    this.spawnChild(2);
                } else if (this.isOutOfRange(2, 0)) {
                    GameScreen.releaseSprite(this);
                    this.clearLayer(this, 4);
                }
                this.moveToward(this.getSlot(4) << 8);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void propagateChain(final boolean force) {
        if (this.getSlot(6) < 0) {
            Sprite cur = this;
            // The walk follows slot 5 links until findSprite returns null, so the links must never
            // form a cycle. Finished members (chunkIndex 0 or less, phase 101) are spliced out by
            // copying their link.
            while (true) {
                if (Sprite.chainTimer > 0 && cur.chunkIndex > 0 && cur.phase == 101) {
                    // While the chain timer runs, every live member's slot 1 drops by 2 each tick.
                    // The timer also loses 2 per call.
                    cur.setSlot(1, cur.getSlot(1) - 2);
                }
                final short link = cur.getSlot(5);
                final Sprite next;
                if ((next = GameScreen.findSprite(link)) == null) {
                    break;
                }
                if (next.chunkIndex <= 0 && next.phase == 101) {
                    cur.setSlot(5, next.getSlot(5));
                } else if (force) {
                    next.chunkIndex = 0;
                    next.cooldownA = 2;
                }
                cur = next;
            }
            if (Sprite.chainTimer > 0) {
                Sprite.chainTimer -= 2;
            }
            if (force) {
                this.setSlot(5, -1);
            }
        }
    }


    private void markChain(final int id) {
        Sprite current = GameScreen.findSprite(id);
        int delay = 6;
        // A type 1 sprite found first is only flagged, and its links are not followed.
        if (current != null && current.typeId == 1) {
            current.flags |= 0xA0;
            return;
        }
        // Members get phase 100 with counters of 6, 12, 18 and so on. updateState4 then wakes them
        // one after another, 6 ticks apart.
        while (current != null) {
            current.flags |= 0xA0;
            current.counter = delay;
            current.phase = 100;
            delay += 6;
            final int link = (int) current.getSlot(5);
            current = GameScreen.findSprite(link);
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
                this.activeTicks = this.getSlot(1) << 8;
                this.endIndex = this.getSlot(2) << 8;
                this.selectTarget();
                final int dataIndex = this.checkpointId * 5;
                // A type 8 waypoint reached by a chain head (slot 6 negative) starts the chain
                // timer with the row's parameter.
                if (Sprite.angleTable[dataIndex + 3] == 8 && this.getSlot(6) < 0) {
                    Sprite.chainTimer = Sprite.angleTable[dataIndex + 4];
                }
            } else if (this.targetIndex != this.checkpointId) {
                final int dataIndex = this.checkpointId * 5;
                // A type 1 waypoint holds the sprite while counter is at most its parameter.
                // selectTarget resets counter to 0.
                if (Sprite.angleTable[dataIndex + 3] != 1 || this.counter > Sprite.angleTable[dataIndex + 4]) {
                    // Path coordinates are taken relative to the row found from slot 0 and shifted
                    // by slots 1 and 2. The first waypoint therefore lands at (slot 1, slot 2).
                    final int index = this.findTableIndex(this.getSlot(0));
                    final int n6 = index * 5;
                    int rowIndex = this.targetIndex * 5;
                    int dx = 0;
                    int dy = 0;
                    // A non-negative aimIndex is the angle (8.8 fixed point) along a half-circle between two waypoints
                    if (this.aimIndex >= 0) {
                        final int targetX = Sprite.angleTable[rowIndex + 0];
                        final int targetY = Sprite.angleTable[rowIndex + 1];
                        rowIndex = this.checkpointId * 5;
                        int dxOrig = targetX - Sprite.angleTable[rowIndex + 0];
                        int dyOrig = targetY - Sprite.angleTable[rowIndex + 1];
                        final int absDx = (dxOrig >= 0) ? dxOrig : (-dxOrig);
                        final int absDy = (dyOrig >= 0) ? dyOrig : (-dyOrig);
                        final int distance2 = (absDx >= absDy ? absDx : absDy) << 8;
                        // (a + b) << 7 is the average of the two points, already in 8.8. For
                        // example, a target x of 40 and a checkpoint x of 20 with no offset give
                        // 60 << 7, which is 30 << 8.
                        final int midX = (targetX + Sprite.angleTable[rowIndex + 0] + (this.getSlot(1) - Sprite.angleTable[n6 + 0] << 1)) << 7;
                        final int midY = (targetY + Sprite.angleTable[rowIndex + 1] + (this.getSlot(2) - Sprite.angleTable[n6 + 1] << 1)) << 7;
                        int angle = this.aimIndex >> 8;
                        // Waypoint type 4 adds a fixed offset to the angle, while other types
                        // mirror it. The same aimIndex therefore traces a different side of the
                        // circle.
                        if (absDx > absDy) {
                            if (Sprite.angleTable[rowIndex + 3] == 4) {
                                if (dxOrig > 0) {
                                    angle += 180;
                                }
                            } else if (dxOrig > 0) {
                                angle = 180 - angle;
                            } else {
                                angle = 360 - angle;
                            }
                        } else if (Sprite.angleTable[rowIndex + 3] == 4) {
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
                        this.activeTicks = midX + (distance2 * GameScreen.cosineDegrees(angle) >> 15);
                        this.endIndex = midY + (distance2 * GameScreen.sineDegrees(angle) >> 15);
                        // Adds to the arc angle in proportion to distance / distance2. Keep
                        // distance below about 73,000, or 29335 * distance overflows int.
                        // distance2 is zero when the two waypoints coincide, which divides by
                        // zero, so arc waypoints must differ.
                        this.aimIndex += 29335 * distance / distance2;
                    } else {
                        dx = (Sprite.angleTable[rowIndex + 0] - Sprite.angleTable[n6 + 0] + this.getSlot(1) << 8) - this.activeTicks;
                        dy = (Sprite.angleTable[rowIndex + 1] - Sprite.angleTable[n6 + 1] + this.getSlot(2) << 8) - this.endIndex;
                    }
                    // 46080 is 180 degrees in 8.8, the end of the half-circle. Straight moves have
                    // aimIndex -1. During an arc dx and dy stay 0, so arrival is decided once the
                    // angle reaches 180.
                    if (this.aimIndex < 0 || this.aimIndex >= 46080) {
                        if (dx > -distance && dx < distance && dy > -distance && dy < distance) {
                            boolean reachedFinal = true;
                            boolean endless = false;
                            // At the end of an arc, the target row's parameter is the number of
                            // extra passes. Each pass swaps target and checkpoint so the arc runs
                            // back the other way.
                            if (this.aimIndex >= 0) {
                                final int max = Sprite.angleTable[this.targetIndex * 5 + 4];
                                if (this.animFrame < max) {
                                    reachedFinal = false;
                                    ++this.animFrame;
                                    final int tmpTarget = this.targetIndex;
                                    this.targetIndex = this.checkpointId;
                                    this.checkpointId = tmpTarget;
                                    this.counter = 0;
                                } else {
                                    endless = (max > 0);
                                }
                            }
                            this.aimIndex = -1;
                            if (reachedFinal) {
                                this.selectTarget();
                                if (endless) {
                                    return false;
                                }
                            }
                            if (!this.isValidIndex(this.targetIndex)) {
                                GameScreen.releaseSprite(this);
                                this.clearLayer(this, 3);
                                despawn = true;
                            } else if (this.targetIndex == this.checkpointId) {
                                this.activeTicks = Sprite.angleTable[rowIndex + 0] - Sprite.angleTable[n6 + 0] + this.getSlot(1) << 8;
                                this.endIndex = Sprite.angleTable[rowIndex + 1] - Sprite.angleTable[n6 + 1] + this.getSlot(2) << 8;
                            } else {
                                final int nn = Sprite.angleTable[this.checkpointId * 5 + 3];
                                // Type 3 waypoints are passed through at once. Each consecutive
                                // one adds a recursion level and a counter increment in the same
                                // tick.
                                if (nn == 3) {
                                    this.selectTarget();
                                    this.moveToward(distance);
                                    return false;
                                }
                                if (nn == 4 || nn == 5) {
                                    this.aimIndex = 0;
                                    this.moveToward(distance);
                                    return false;
                                }
                            }
                        } else {
                            this.facingLeft = (dx <= 0);
                            final int angle2 = GameScreen.atan2Degrees(dx, dy);
                            this.activeTicks += distance * GameScreen.cosineDegrees(angle2) >> 14;
                            this.endIndex += distance * GameScreen.sineDegrees(angle2) >> 14;
                        }
                    }
                }
            }
            // activeTicks and endIndex are 8.8 offsets from the view, so path sprites scroll with
            // the camera.
            this.setPosition(this.activeTicks + (GameScreen.viewX << 8), this.endIndex + (GameScreen.viewY << 8));
        }
        // Counts every call, even when the target is invalid, so type 1 waits are measured in
        // calls.
        ++this.counter;
        return despawn;
    }

}
