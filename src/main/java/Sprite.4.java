public final class Sprite {
    static Sprite instance;
    static short[] tmpShorts = new short[4];
    static short[] scratchShorts = new short[4];
    public int layer = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] altBounds;
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public int attackFlags;
    public int speed;
    public int typeId;
    public int mode2;
    public int layer2;
    private short[] extraData;
    public int[] stats = null;
    public Sprite[] children = null;
    public int phase;
    public int cooldown;
    public int cooldown2 = 0;
    private int counter = 0;
    private Sprite owner;
    public int scale = 1;
    static int frameCounter;
    static int clock = 0;
    public int startX;
    public int animFrame2;
    public int endY;
    static int[] moveParams = new int[6];
    static int lastIndex = -1;
    static Sprite leader;
    static int cameraX;
    static int cameraY;
    static int[] lookupTable;
    static int cameraX2 = -1;
    static int lastKey = -1;
    static int delayCount;
    private static int moveFixedX;
    private static int freezeTimer;
    private short[] bodyBoxes = new short[4];
    private int behaviorFlags;
    private static int contactFlags;
    private static int lastPlatformId;
    private static Sprite cachedActor;
    int animIndex = -1;
    int action = -1;
    int anchorX;
    int anchorY;
    int aiMode;
    boolean followPath;
    Sprite2 animation;
    Sprite parent;
    static short[] bobOffset;
    private static int attackTimer = 0;
    private static int chainSeed;
    private static final short[] dirMask = new short[] {1, 1, 0, 0};
    private static int chainCount = 0;
    private static int maxStep = 3;
    static int activeSlot = -1;
    static int boostTicks;
    static int abilityFlags;
    public static int[] dirTable = new int[] {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    private static short[] idKeys;
    private static int idCount = 0;
    static short[] ammoTable;
    static byte[] rawBytes;
    private static short[] rowBuffer = new short[128];
    private static int lineCount;
    public static short[] pathShorts = new short[4];
    private static int cellTotal = 0;
    private static short[] colorTable = new short[256];
    private static int cursor;
    static final int[] bitMasks = new int[] {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] attackAnims = new int[] {25, 26, 27};
    static final int[] bitTable = new int[] {-1, -1, 29};
    static int[] sizeTable = new int[] {2, 2, 1};
    static final int[] hitboxOffsets = new int[] {-5376, -5120, 5376, 3072};
    private Sprite linkedSprite;
    private int activeTicks;
    private int endIndex;
    private static int prevPhase;
    private static int effectCount;
    private static int globalTicks;
    private int cooldownA = 0;
    private int animIndex2;
    private int lastChecked = -1;

    /**
     * Picks the x used for tile lookups. Dir 1 takes the bounds edge on the facing side, dir -1
     * the edge behind, and any other value takes posX. The result is divided by 8 (x >> 3) before
     * it goes to Game.tileAt, so pixel 100 becomes column 12.
     */
    private int getEdgeX2(int dir) {
        int x = this.posX;
        if (dir == 1) {
            x = this.facingLeft ? (int) this.bounds[0] : (int) this.bounds[2];
        } else if (dir == -1) {
            x = this.facingLeft ? (int) this.bounds[2] : (int) this.bounds[0];
        }

        return x >> 3;
    }

    private int computeEdgeX(int dir, int offset) {
        return Game.tileAt(getEdgeX2(dir), getEdgeX(offset), 1);
    }

    private int getBoundaryX(int dir) {
        return computeEdgeX(dir, 2);
    }

    /**
     * Per-frame update for modes 16 to 23. It returns false for any other mode so the caller can
     * handle it. When Game.usesSprite claims this sprite, its link is dropped and both velocity
     * components are zeroed instead.
     */
    final boolean updateBehavior2() {
        if (!Game.debugMode) {
            this.advanceFrame();
        }

        // Bit 0 of aiMode mirrors facingLeft. It is synced again after the handler because
        // handlers can change facing.
        if (this.facingLeft) {
            this.aiMode |= 1;
        } else {
            this.aiMode &= -2;
        }

        if (Game.usesSprite(this)) {
            this.linkedSprite = null;
            int[] vel = this.velocity;
            this.velocity[3] = 0;
            vel[2] = 0;
            return true;
        } else {
            switch(this.mode2) {
                case 16:
                    this.finishStep2();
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
                    this.updateTurret();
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
                this.aiMode |= 1;
            } else {
                this.aiMode &= -2;
            }

            // released once it has scrolled far enough off the left edge of the view
            if (this.posX + (this.bounds[2] - this.bounds[0] >> 8) - Game.viewX < -128) {
                // The sprite is released as the last step, so nothing below touches it; the method
                // still returns true.
                Game.releaseSprite(this);
            }

            return true;
        }
    }

    /**
     * Timers tick before the facing bit is synced and the chain is updated. The chain gets this
     * sprite's layer as its depth.
     */
    final void settle() {
        this.tickTimer();
        this.tickStun();
        if (this.facingLeft) {
            this.aiMode |= 1;
        } else {
            this.aiMode &= -2;
        }

        this.updateChain(this.layer);
    }

    final void updateSprite() {
        if (!Game.debugMode) {
            this.advanceFrame();
        }

        if (this.hasMotionState()) {
            boolean useAlt = false;
            // contactFlags is static and is cleared only on this motion path. When there is no
            // motion state, the check at the end of the method sees whatever value it last held.
            contactFlags = 0;
            this.clampVelocity();
            this.resetPosition2();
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
            if (this.hasFlags(16)) {
                vx = this.posX - prevX << 8;
            }

            if (this.hasFlags(32)) {
                vy = this.posY - prevY << 8;
            }

            // Mode 32 tests contact with the hero first with the plain box, then with the adjusted
            // box. The first contact makes the hero the owner and marks the hero's flags.
            if (this.mode2 == 32) {
                boolean ovl = false;
                Game.fillBoundsFromSprite(this.animation, this.action, this.anchorX);
                if (!(ovl = this.isAbove(this)) && !this.boxesOverlap(this.bounds, Game.hero.bounds) && !this.hasCycled()) {
                    Game.fillBoundsFromSprite(this.animation, this.action, this.anchorX);
                    this.setAdjust(Game.sizeTable[2], Game.sizeTable[3]);
                    ovl = this.boxesOverlap(this.bounds, Game.hero.bounds);
                }

                if (ovl) {
                    if (this.owner == null) {
                        this.owner = Game.hero;
                        Game.hero.flags |= 268435456;
                    }

                    if (!this.hasCycled()) {
                        Game.fillBoundsFromSprite(this.animation, this.action, this.anchorX);
                        this.setAdjust(Game.sizeTable[2], Game.sizeTable[3] - 4);
                    }

                    vx = 0;
                    // Gap that puts the owner on top of this sprite, in 8.8. Example: posY 100,
                    // height 20, owner.posY 78 gives 2 << 8 = 512.
                    vy = this.posY - this.getHeight() - this.owner.posY << 8;
                }

                if (!this.hasCycled()) {
                    Game.fillBoundsFromSprite(this.animation, this.action, this.anchorX);
                    this.setAdjust(Game.sizeTable[2], Game.sizeTable[3] - 4);
                }
            }

            if (this.owner != null) {
                if (this.owner == Game.hero) {
                    // The hero is moved with pushBy, any other owner with moveBy.
                    this.owner.pushBy(vx, vy);
                    // Compares what velocity[4]/[5] hold beyond the pixel position for each
                    // sprite. A nonzero difference is pushed onto the owner so the two stay in
                    // step.
                    int dx = this.velocity[4] - (this.posX << 8) - (this.owner.velocity[4] - (this.owner.posX << 8));
                    int dy;
                    if (this.mode2 == 32) {
                        dy = this.velocity[5] - (this.posY << 8) - (this.owner.velocity[5] - (this.owner.posY << 8));
                    } else {
                        int footY = this.velocity[5] - this.getHeight();
                        dy = this.owner.velocity[5] - footY;
                    }

                    if (dx != 0 || dy != 0) {
                        this.owner.pushBy(dx, dy);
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

        switch(this.mode2) {
            case 0:
                this.updateBattle();
                break;
            case 2:
                this.updateMoving();
                break;
            case 3:
                this.releaseIfActive();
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
                this.updateFrame();
                break;
            case 9:
                this.updateFollowFrame();
                break;
            case 10:
                this.checkTriggerCollision();
                break;
            case 11:
                this.updateChase2();
                break;
            case 12:
                this.resetPosition();
                break;
            case 13:
                this.updateIdle();
                break;
            case 14:
                this.updateMoveState();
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
                this.updateState2();
                break;
            case 33:
                this.updateSpawn();
                break;
            case 34:
                this.updateActionState();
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
            this.aiMode |= 1;
        } else {
            this.aiMode &= -2;
        }

        // The owner copies this sprite's facing unless flags bit 67108864 is set. Outside mode 8
        // it also requires contactFlags bit 1 to be clear.
        if (this.owner != null && (this.mode2 == 8 || (contactFlags & 1) == 0) && (this.flags & 67108864) == 0) {
            this.owner.setFlipped2(this.facingLeft);
        }

    }

    private void setFlipped2(boolean flip) {
        this.setFlipped(flip);
        if (flip) {
            this.aiMode |= 1;
        } else {
            this.aiMode &= -2;
        }

    }

    private int getChildTileY() {
        return this.parent != null ? this.parent.action : -1;
    }

    /**
     * Walks the linked sprites held in parent. At depth 1 or less, or with flags 131088: an effect
     * is spawned from template values 10/11 when nothing is linked and flag 128 is set. Otherwise
     * a linked sprite flagged 4096 without aiMode 524288 is removed. Otherwise the linked sprite
     * follows position and facing unless its aiMode has 16384. At greater depth the link is
     * dropped.
     */
    private void updateChain(int depth) {
        int templateA;
        if (depth <= 1 || (this.flags & 131088) != 0) {
            if ((templateA = this.getTemplateValue(10)) != -1 && this.parent == null && (this.flags & 128) != 0) {
                this.spawnEffect(templateA, this.getTemplateValue(11), 0);
            } else if (this.parent != null && (this.parent.flags & 4096) != 0 && (this.parent.aiMode & 524288) == 0) {
                this.removeChild();
            } else if (this.parent != null && (this.parent.aiMode & 16384) == 0) {
                this.parent.posX = this.posX;
                this.parent.posY = this.posY;
                this.parent.setFlipped(this.facingLeft);
            }
        } else if (this.parent != null) {
            this.removeChild();
        }

        // Recursion stops at the first link that has no link of its own.
        if (this.parent != null && this.parent.parent != null) {
            this.parent.updateChain(depth);
        }

    }

    final void spawnEffect(int effectId, int vx, int vy) {
        this.spawnChild(Game.getItemImage(10, 2), effectId, 0, this.posX, this.posY, vx, vy);
    }

    final void addSlot(int type, int x, int y, int dx, int dy) {
        this.spawnChild(Game.getItemImage(10, 2), type, 0, x, y, dx, dy);
    }

    /**
     * Only one linked sprite is kept. The old one is recycled before the new one replaces it, and
     * nothing happens when canSpawnChild refuses.
     */
    final void spawnChild(Sprite2 image, int type, int slot, int x, int y, int dx, int dy) {
        if (this.canSpawnChild()) {
            this.removeChild();
            this.parent = createWithMotion(image, type, x, y, dx, dy);
            this.parent.animIndex = slot;
            this.parent.setFlipped(this.facingLeft);
        }

    }

    final void removeChild() {
        if (this.parent != null) {
            this.parent.recycle();
            this.parent = null;
        }

    }

    /**
     * Replacing is allowed when nothing is linked, the linked animation has cycled, its aiMode has
     * 2097152, or its aiMode lacks 32768.
     */
    private boolean canSpawnChild() {
        return this.parent == null || (this.parent.hasCycled() || (this.parent.aiMode & 2097152) != 0 || (this.parent.aiMode & 32768) == 0);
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
                if (this.boxesOverlap(tmpShorts, this.bounds)) {
                    int zero = 0;
                    this.attachGraphic(Game.getItemImage(11, 4), 14);
                }
        }

    }

    /**
     * Frozen while a script runs. Both countdowns drop before the switch, so a cooldown2 of 20 set
     * in phase 0 makes phase 2 wait 20 frames. The normal order is 0, 2, 22, 19, 6, then 1. Phase
     * 10 is entered through beginCharge and also ends in phase 1.
     */
    private void updateStateMachine() {
        if (!Game.hasActiveScript()) {
            int childX;
            int zero;
            int childY;
            Sprite2 image;
            int halfWidth;
            this.setHitBox(this.getSlot(2), this.getSlot(3), this.getSlot(0), this.getSlot(1));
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
                        this.facingLeft = this.posX < Game.hero.posX;
                        this.enterState(6);
                        Game.hero.setFlags(4);
                        childX = this.children[0].posX;
                        childY = this.children[0].posY - 35;
                        image = Game.getItemImage(13, 2);
                        zero = 0;
                        Game.fillBoundsFromSprite(image, 18, 0);
                        // The two new sprites sit symmetrically around childX. A frame width of 30
                        // puts them 15 px to either side.
                        halfWidth = Game.sizeTable[2] >> 1;
                        this.children[0].children[1] = create(image, 18, childX - halfWidth - 0, childY, 2);
                        this.children[0].children[2] = create(image, 20, childX + halfWidth + 0, childY, 2);
                    } else {
                        this.enterState(16);
                        Game.hero.setFlags(2);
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
                        this.setSlot(0, 100);
                        this.setSlot(1, 30);
                        this.setSlot(2, -50);
                        this.setSlot(3, -30);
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
                    // charge meter: held key pumps it up, otherwise it drains
                    this.children[0].cooldown2 = 5;
                    if (Game.isKeyHeld(65568)) {
                        Game.clearKeyState();
                        chainCount = 0;
                        if (this.stats[3] <= 255) {
                            this.stats[4] += 4;
                        } else {
                            this.stats[4] = 6;
                        }
                    } else {
                        // maxStep idle frames pass before draining starts, then it drains every
                        // frame until the key is held again. maxStep is static and starts at 3.
                        ++chainCount;
                        if (chainCount >= maxStep) {
                            if (this.stats[3] <= 255) {
                                --this.stats[4];
                            } else {
                                this.stats[4] = 0;
                            }
                        }
                    }

                    // The step is clamped to -10..100 before it is added. Holding from 128 with
                    // step 0 for three frames gives steps 4, 8, 12 and a meter of 152.
                    this.stats[4] = Game.clampValue(this.stats[4], -10, 100);
                    this.stats[3] += this.stats[4];
                    // Above 192 draining starts after 1 idle frame instead of 2.
                    maxStep = this.stats[3] > 192 ? 1 : 2;
                    if (this.stats[3] >= 255) {
                        this.phase = 1;
                        this.children[0].setFlags(65536);
                        this.children[0].setAdjust(48, 7);
                    } else if (this.stats[3] <= 0) {
                        this.phase = 1;
                    }
                    break;
                case 19:
                    if (this.cooldown2 <= 0) {
                        this.queueAnimation(11, 3, false);
                        this.cooldown2 = 36;
                        this.phase = 6;
                        zero = 0;
                        if (this.isVFlagClear(64) && this.children[0].tryConsume(6)) {
                            this.setVFlag(64);
                        }
                    } else if (this.intersects(Game.hero)) {
                        Game.hero.startTargetedMove(this, 1, false);
                    }

                    this.checkPlayerContact();
                    break;
                case 22:
                    if (this.cooldown2 <= 0) {
                        this.setAnimation(10);
                        this.cooldown2 = 10;
                        this.phase = 19;
                    } else if (this.intersects(Game.hero)) {
                        Game.hero.startTargetedMove(this, 1, false);
                    }

                    this.checkPlayerContact();
            }

            this.facingLeft = this.posX < Game.hero.posX;
            this.updateBounds();
        }
    }

    private void updateBounds() {
        if (this.animation != null) {
            Game.fillBoundsFromSprite(this.animation, this.action, this.anchorX);
            int x = Game.sizeTable[0];
            if (this.facingLeft) {
                // Mirrors the frame box around posX. With offset -10 and width 30, facing right
                // covers posX-10..posX+20 and facing left covers posX-20..posX+10. The values are
                // stored as shorts.
                x = -(Game.sizeTable[0] + Game.sizeTable[2]);
            }

            this.bounds[0] = (short)(x + this.posX);
            this.bounds[1] = (short)(Game.sizeTable[1] + this.posY);
            this.bounds[2] = (short)(this.bounds[0] + Game.sizeTable[2]);
            this.bounds[3] = (short)(this.bounds[1] + Game.sizeTable[3]);
        }

    }

    private void checkPlayerContact() {
        // Counts only while the hero faces this sprite. The hero's facingLeft must equal "this
        // sprite is left of the hero".
        if (this.boxesOverlap(Game.hero.bounds, this.altBounds) && Game.hero.facingLeft == this.posX - Game.hero.posX < 0) {
            this.considerCandidate(this, 0);
            if (instance == null) {
                // Only one prompt exists at a time, because instance is static.
                instance = create(Game.getItemImage(13, 2), 12, this.posX, this.posY - 35, 2);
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
     * Each mapLayout row holds pairs. counter is the pair index and cooldown2 gets the pair's
     * first entry, so sequence 3 reads element 6.
     */
    private void setSequence(int index, int sequence) {
        short[] ss = Game.mapLayout[index];
        this.counter = sequence;
        this.cooldown2 = ss[(this.counter << 1) + 0];
    }

    private static Sprite spawnFlash(int x, int value, boolean fromRight) {
        Sprite2 image = Game.getItemImage(13, 2);
        int ow = 0;
        int oh = 0;
        // Returns null without spawning when the image is missing.
        if (image == null) {
            return null;
        } else {
            Game.fillBoundsFromSprite(image, 0, 0);
            int y = Game.sizeTable[3] + 5;
            int spawnX;
            if (fromRight) {
                spawnX = x - (Game.viewX - 64);
                y += 20;
            } else {
                spawnX = x;
                y += Game.viewY - 54;
            }

            Sprite la = createInternal(image, 0, spawnX, y, 12, 0, 0);
            if (fromRight) {
                la.flags |= 1024;
            }

            la.cooldown2 = value;
            return la;
        }
    }

    private void waitFrames(int frames) {
        if (frames > 0) {
            this.setPauseTimer(frames);
        }

    }

    private Sprite spawnAt(int x, int y, int slot) {
        // Returns the linked sprite after the call. If spawnChild refused, that is the previous
        // one.
        this.addSlot(slot, x, y, 13, 540672);
        return this.parent;
    }

    private void spawnPattern(int type, Sprite2 image, int extra) {
        Object unused = null;
        int offsetX = this.computeOffset(type);
        int baseY = Game.viewY - 54;
        int ground = this.findGround(offsetX, baseY, 8);
        Sprite la = createByType(46, offsetX, baseY + 20);
        la.layer2 = 10;
        la.mode2 = 29;
        la.flags |= 131072;
        spawnFlash(offsetX, 24, true);
        la.waitFrames(6);
        la.spawnAt(offsetX, ground, 20);
        la.behaviorFlags |= 260;
        la.animation = image;
        la.setAnimation(extra);
        la.beginAttack(offsetX, ground, 256, 1280);
    }

    private void resetAttack() {
        this.counter = 24;
        this.phase = 2;
        this.setAnimation(0);
    }

    private void startSleep() {
        this.behaviorFlags |= 4;
        this.clearFlagIfSet(65536);
        this.resetVelocity();
        this.cooldown2 = 180;
        boostTicks = 0;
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
        this.setSequence(Game.animationFrames[Game.chosenIndex - 1][activeSlot], 0);
        this.resetVelocity();
        this.phase = 24;
    }

    private void endAttack() {
        this.behaviorFlags &= -5;
        this.removeChild();
        int slot = 7;
        // The first call, with activeSlot still -1, uses slot 9 and sets activeSlot to 1.
        if (activeSlot == -1) {
            slot = 9;
            activeSlot = 1;
        }

        this.tryConsumeNow(slot);
        this.phase = 12;
    }

    private void rushPlayer() {
        // Moves 30 px inside the arena edge farther from the hero. setPosition takes 8.8 values.
        if (Game.hero.posX - Game.priorityTable[0] > Game.priorityTable[2] - Game.hero.posX) {
            this.setPosition(Game.priorityTable[0] + 30 << 8, this.posY << 8);
        } else {
            this.setPosition(Game.priorityTable[2] - 30 << 8, this.posY << 8);
        }

        this.faceTowardPlayer();
        this.tryConsumeNow(8);
        this.phase = 9;
    }

    private int getPunchCount() {
        return delayCount == 2 ? 3 : 1;
    }

    private void faceTowardPlayer() {
        this.facingLeft = this.posX < Game.hero.posX;
    }

    private void startLeap() {
        this.setAnimation(2);
        this.phase = 20;
        this.playRoar(1);
    }

    /**
     * Points from this sprite toward and past the hero. The direction is reversed when the hero is
     * under 50 px from the arena edge that way.
     */
    private int getChaseDirection() {
        int dir = this.posX < Game.hero.posX ? 1 : -1;
        int dist = 0;
        if (dir == -1) {
            dist = Game.hero.posX - Game.priorityTable[0];
        } else {
            dist = Game.priorityTable[2] - Game.hero.posX;
        }

        if (dist < 50) {
            dir = dir == -1 ? 1 : -1;
        }

        return dir;
    }

    /**
     * True when this sprite is within 40 px of the arena edge on the hero's side.
     */
    private boolean isPlayerNear() {
        int dir = this.posX < Game.hero.posX ? 1 : -1;
        int dist = 0;
        if (dir == -1) {
            dist = this.posX - Game.priorityTable[0];
        } else {
            dist = Game.priorityTable[2] - this.posX;
        }

        return dist <= 40;
    }

    private void playRoar(int mode) {
        if (Game.hero.noPendingEffect()) {
            return;
        }

        if (mode == 0) {
            Game.hero.launchJump(this.getChaseDirection(), 16, 1024, 1536, 0, 256);
        } else {
            this.applyCost(mode, 30);
            // Mode 0 always launches. Other modes apply a cost first and skip the launch while
            // lastIndex is 10.
            if (lastIndex != 10) {
                Game.hero.launchJump(this.getChaseDirection(), 9, 1024, 2048, 64, 256);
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
        if (this.isPlayerNear()) {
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
        } else if (this.clearFlagIfSet(65536)) {
            this.tryConsumeNow(6);
            this.phase = 5;
            abilityFlags |= 4096;
            return true;
        } else if (this.boxesOverlap(this.altBounds, Game.hero.bounds)) {
            this.chooseFacing();
            if (this.clearFlagIfSet(8)) {
                this.playRoar(0);
                return true;
            } else if (!this.isLowSpeedState()) {
                this.startLeap();
                return true;
            } else if (lastIndex != 7) {
                this.startLeap();
                return true;
            } else if (Game.hero.bounds[2] >= this.bounds[0] && Game.hero.bounds[0] <= this.bounds[2]) {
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
        boostTicks = 0;
        this.clearFlagIfSet(131072);
        this.clearFlagIfSet(2097152);
        this.clearFlagIfSet(1048576);
        this.clearFlagIfSet(2048);
    }

    /**
     * Only the first flag found in the chain counts. Each flag test runs before matches, so it is
     * evaluated even when the action differs. Returns true only after switching to phase 1.
     */
    private boolean tryAction(int i, int i1, int i2, int i3) {
        boolean matches = this.action == i;
        int hits = 0;
        int pick;
        if (this.clearFlagIfSet(2048)) {
            hits = this.getPunchCount();
        } else if (this.clearFlagIfSet(131072) && matches) {
            Game.hero.startSlide(this.getChaseDirection());
            hits = 1;
        } else if (this.clearFlagIfSet(2097152) && matches) {
            Game.hero.startSlide(this.getChaseDirection());
            hits = 1;
        } else if (this.clearFlagIfSet(1048576) && matches) {
            hits = 1;
            Game.hero.launchJump(Game.hero.facingLeft ? 1 : -1, 16, 1024, 1280, 64, 256);
        } else if (this.clearFlagIfSet(4194304) && matches) {
            hits = 1;
            Game.hero.launchJump(Game.hero.facingLeft ? 1 : -1, 16, 1024, 1280, 64, 256);
        }

        if (hits > 0) {
            this.facingLeft = this.posX < Game.hero.posX;
            boostTicks += hits;
            if (this.shouldSwitchAction(hits)) {
                this.removeChild();
                this.setAnimation(i1);
                this.phase = 1;
                return true;
            }

            pick = i2;
            // More than one hit picks the i3 animation instead of i2.
            if (hits > 1) {
                pick = i3;
            }

            this.queueAnimation(pick, i, false);
        }

        return false;
    }

    private void updateMovement() {
        this.setHitBox(this.getSlot(3), this.getSlot(4), this.getSlot(1), this.getSlot(2));
        Game.cursorUnit = this;
        // Phase 30, set by startStrike, ends all further updates here.
        if (this.phase != 30 && !Game.hasActiveScript()) {
            Sprite2 image;
            byte pattern;
            if (this.phase == 24) {
                if (this.counter < 0) {
                    --this.cooldown2;
                    if (this.cooldown2 == 0) {
                        activeSlot = this.nextPathIndex(Game.animationFrames[Game.chosenIndex - 1], activeSlot);
                        this.rushPlayer();
                        return;
                    }
                } else {
                    image = Game.getItemImage(23, 4);
                    --this.cooldown2;

                    // a zero delay in the sequence spawns the next pattern in the same frame
                    while(this.cooldown2 == 0) {
                        pattern = Game.animationFrames[Game.chosenIndex - 1][activeSlot];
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
                int gIndex;
                switch(this.phase) {
                    case 0:
                        this.flags |= 131072;
                        this.behaviorFlags = 16777222;
                        activeSlot = -1;

                        // Script ids in slots 5 to 10 are replaced by their indices when found.
                        for(int i = 5; i <= 10; ++i) {
                            if ((gIndex = Game.findScriptIndex(this.getSlot(i))) != -1) {
                                this.setSlot(i, gIndex);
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
                        if (!Game.hasActiveScript()) {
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
                            boolean away = Game.hero.posX < this.posX;
                            this.velocity[0] = away ? -256 : 256;
                            // velocity[2] is zeroed only when it points against velocity[0].
                            if ((this.velocity[0] >= 0 || this.velocity[2] <= 0) && (this.velocity[0] <= 0 || this.velocity[2] >= 0)) {
                                return;
                            }

                            this.velocity[2] = 0;
                        }

                        return;
                    case 9:
                        if (!Game.hasActiveScript()) {
                            this.startSleep();
                            if ((abilityFlags & 4096) == 0) {
                                this.tryConsume(10);
                            }

                            if (this.boxesOverlap(this.altBounds, Game.hero.bounds)) {
                                this.startLeap();
                            }
                        }

                        return;
                    case 12:
                        if (!Game.hasActiveScript()) {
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
                        if (boostTicks > 2) {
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
        Game.clearSlots();
        this.resetVelocity();
        this.phase = 30;
    }
}
