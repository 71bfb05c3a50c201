public final class Sprite {
    static Sprite instance;
    static short[] tmpShorts = new short[4];
    static short[] scratchShorts = new short[4];
    public int hitPoints;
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
    private int targetIndex;
    public int[] stats = null;
    public Sprite[] children = null;
    public int phase;
    public int cooldown;
    public int cooldown2 = 0;
    private int counter = 0;
    public int scale = 1;
    static int frameCounter;
    public int targetX;
    public int animFrame2;
    public int endY;
    static int lastIndex = -1;
    static Sprite leader;
    static int cameraX;
    static int[] lookupTable;
    static int cameraX2 = -1;
    static int lastKey = -1;
    static int argA;
    static int argB;
    static int lastEvent2 = -1;
    private short[] bodyBoxes = new short[4];
    private int behaviorFlags;
    private static Sprite playerRef;
    private static Sprite cachedActor;
    int animIndex = -1;
    int action = -1;
    int anchorX;
    Sprite2 animation;
    Sprite parent;
    private static Sprite[] actorPool = new Sprite[32];
    static int boostTicks;
    public static int[] dirTable = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    static byte[] rawBytes;
    public static short[] pathShorts = new short[4];
    private static short[] colorTable = new short[256];
    private static int cursor;
    private static int[] cellCounts = new int[5];
    static int[] interruptMap = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] attackAnims = {25, 26, 27};
    static final int[] bitTable = {-1, -1, 29};
    static int[] sizeTable = {2, 2, 1};
    static final int[] deltaTable = {-1536, -1536, 1536, 512};
    private int endIndex;
    private static int prevPhase;
    private static int effectCount;
    private static int globalTicks;
    private int cooldownA = 0;
    private int animFrame;
    private static int chainTimer = 0;
    private int animIndex2;
    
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
                if ((this.action == 0 || this.action == 4 || this.action == 5) && GameCanvas.cursorUnit != null) {
                    // Side checks only count when the cursor unit is within 2 px of this box's
                    // top, or below it.
                    boolean flag = this.bounds[1] - GameCanvas.cursorUnit.posY < 2;
                    if (flag && GameCanvas.cursorUnit.bounds[0]>= this.posX && GameCanvas.cursorUnit.bounds[0] <= this.bounds[2]) {
                        setAnimation(5);
                    } else if (flag && GameCanvas.cursorUnit.bounds[2] <= this.posX && GameCanvas.cursorUnit.bounds[2] >= this.bounds[0]) {
                        setAnimation(4);
                    } else {
                        setAnimation(0);
                    }

                    // Phase 30 on the cursor unit freezes this sprite too. updateState3 skips all
                    // work while in phase 30.
                    if (GameCanvas.cursorUnit.phase == 30) {
                        setAnimation(0);
                        this.phase = 30;
                    }
                }

                // clearFlagIfSet consumes a one-shot signal, so each signal plays its animation
                // only once.
                if (clearFlagIfSet(65536)) {
                    queueAnimation(3, 0, false);
                }

                if (clearFlagIfSet(131072)) {
                    if (GameCanvas.hero.bounds[2] <= this.posX && GameCanvas.hero.bounds[2] >= this.bounds[0]) {
                        queueAnimation(1, 0, false);
                        // The signal is forwarded to the cursor unit only when it stands on the
                        // opposite edge from the hero.
                        if (GameCanvas.cursorUnit != null && GameCanvas.cursorUnit.bounds[0] >= this.posX && GameCanvas.cursorUnit.bounds[0] <= this.bounds[2]) {
                            GameCanvas.cursorUnit.setFlags(65536);
                        }
                    } else if (GameCanvas.hero.bounds[0] >= this.posX && GameCanvas.hero.bounds[0] <= this.bounds[2]) {
                        queueAnimation(2, 0, false);
                        if (GameCanvas.cursorUnit != null && GameCanvas.cursorUnit.bounds[2] <= this.posX && GameCanvas.cursorUnit.bounds[2] >= this.bounds[0]) {
                            GameCanvas.cursorUnit.setFlags(65536);
                        }
                    }
                }
        }
    }
    
    private void updateGrab() {
        setHitBox(getSlot(2), getSlot(3), getSlot(0), getSlot(1));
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
                    if (this.isVFlagClear(1)) {
                        this.setVFlag(1);
                        this.children[0].tryConsume(8);
                    } else if (this.isVFlagClear(4)) {
                        this.setVFlag(4);
                        this.children[0].tryConsume(10);
                    }
                    this.phase = 9;
                }
                break;
            case 9:
                if (!GameCanvas.hasActiveScript() && this.isLocked()) {
                    this.resetVelocity();
                    this.children[0].facingLeft = (posX > this.children[0].posX);
                    if (this.isVFlagClear(2)) {
                        this.setVFlag(2);
                        this.children[0].tryConsume(9);
                    }
                    if (this.intersects(GameCanvas.hero)) {
                        this.playRoar(0);
                    }
                    this.behaviorFlags = 16777223;
                    this.phase = 6;
                    this.setGlobalFlag(32);
                    this.children[0].setFlags(65536);
                    break;
                }
                break;
            case 6:
                if (!GameCanvas.hasActiveScript() && this.hasCycled()) {
                    this.children[0].clearActions();
                    this.setAnimation(2);
                    this.cooldown2 = 96;
                    this.children[0].executeAction(1, 40, 0);
                    if (this.isVFlagClear(8)) {
                        this.setVFlag(8);
                        GameCanvas.startLevel(19, 36, 2);
                    }
                    Sprite2 fillBoundsFromSprite = GameCanvas.getItemImage(0, 6);
                    GameCanvas.fillBoundsFromSprite(fillBoundsFromSprite, 5, 0);
                    // Centres the new sprite on x 64 using half the width filled into anchorRect.
                    // Width 40 gives x 44.
                    this.children[1] = createWithFlags(fillBoundsFromSprite, 5, 64 - (GameCanvas.anchorRect[2] >> 1), 21 + GameCanvas.anchorRect[3] - 1, 12, 655360);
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
            this.animation = GameCanvas.getItemImage(10, 2);
            this.enterState(7);
        } else if (!GameCanvas.hasActiveScript()) {
            this.setHitBox(getSlot(2), getSlot(3), getSlot(0), getSlot(1));
            --this.cooldown2;
            switch (this.phase) {
                case 0:
                    this.behaviorFlags |= 0x1000000;
                    this.behaviorFlags |= 0x2;
                    this.setRangeX(-25600, 25600);
                    this.setRangeY(-25600, 25600);
                    if (this.mode2 == 25) {
                        // Solves for flight time under launch speed -768 and gravity 128 set
                        // below. When velocity[5] equals the hero's, the root is 768, so
                        // flightTime = (768 + 768 + 128) * 256 / 128 = 3328. The horizontal gap is
                        // divided by it, so a gap clamped to 32768 gives a speed of about 2520.
                        final int flightTime = (768 + GameCanvas.integerSqrt(-768 * -768 - 256 * (this.velocity[5] - GameCanvas.hero.velocity[5])) + 128 << 8) / 128;
                        // The clamp to ±32768 keeps clampValue << 8 inside int range before the
                        // division.
                        final int clampValue = GameCanvas.clampValue(GameCanvas.hero.velocity[4] - this.velocity[4], -32768, 32768);
                        final int speedX = (clampValue << 8) / flightTime;
                        this.velocity[2] = speedX;
                        this.velocity[3] = -768;
                        if (this.facingLeft != GameCanvas.hero.posX > this.posX) {
                            this.velocity[2] = -this.velocity[2];
                        }
                        this.velocity[1] = 128;
                        this.setSlot(4, 0);
                        this.cooldown2 = 30;
                        this.phase = 6;
                    } else if (this.mode2 == 37) {
                        this.behaviorFlags |= 0x4;
                        int stepIndex = this.children[0].stats[5];
                        final int[] stats = this.children[0].stats;
                        // The parent's stats[6] counts the live sprites of this chain. Case 1
                        // decrements it and signals the parent when it reaches zero.
                        ++stats[6];
                        final int levelIndex = GameCanvas.chosenIndex - 1;
                        // Only the first sprite of a chain picks the step row. It stores the row
                        // in the parent's stats[5] so every later sprite in the chain reads the
                        // same row.
                        if (this.counter == 0) {
                            stepIndex = pickStep(GameCanvas.animationSteps[levelIndex], stepIndex);
                            this.children[0].stats[5] = stepIndex;
                        }
                        final short[] array = GameCanvas.mapTiles[GameCanvas.animationSteps[levelIndex][stepIndex]];
                        // A step record is laid out as delay, flags, x speed, and then a y speed
                        // only when flags bit 0 is set. After this read, counter points at the
                        // flags entry, which case 4 reads later.
                        this.cooldown2 = array[this.counter++];
                        // Local counter becomes the index of the next record's delay: two entries
                        // past flags, or three when a y speed is present.
                        int counter = this.counter + 2;
                        if ((array[this.counter] & 0x1) != 0x0) {
                            ++counter;
                        }
                        // A positive delay in the next record chains one more sprite, which starts
                        // reading at that record. A delay of zero or less ends the chain.
                        if (array[counter] > 0) {
                            final Sprite create = create(69, this.posX, this.posY);
                            create.children[0] = this.children[0];
                            create.counter = counter;
                        }
                        this.phase = 4;
                    } else if (this.mode2 == 27) {
                        this.velocity[2] = 0;
                        this.velocity[3] = 512;
                        this.velocity[1] = 33;
                        this.setSlot(4, 0);
                        final int findGround = findGround(this.posX, this.posY, 8);
                        this.spawnFlash(this.posX, 24, false);
                        this.waitFrames(0);
                        this.spawnAt(this.posX, findGround, 20);
                        this.phase = 6;
                    } else if (this.mode2 == 26) {
                        // Same solve with launch speed -1280 and an extra 7680 term. When
                        // velocity[5] is 7680 less than the hero's, the root is 1280 and
                        // flightTime = 2560 * 256 / 128 = 5120.
                        final int flightTime = (1280 + GameCanvas.integerSqrt(-1280 * -1280 - 256 * (this.velocity[5] - GameCanvas.hero.velocity[5] + 7680)) << 8) / 128;
                        final int clampValue2 = GameCanvas.clampValue(GameCanvas.hero.velocity[4] - this.velocity[4], -32768, 32768);
                        final int speedX = (clampValue2 << 8) / flightTime;
                        this.velocity[2] = speedX;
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
                        this.children[0].setFlags(524288);
                    }
                    GameCanvas.releaseSprite(this);
                    break;
                case 4:
                    if (this.cooldown2 <= 0) {
                        final int stepIndex = this.children[0].stats[5];
                        final short[] steps = GameCanvas.mapTiles[GameCanvas.animationSteps[GameCanvas.chosenIndex - 1][stepIndex]];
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
                    if (this.mode2 == 25) {
                        if (this.cooldown2 < 0) {
                            this.phase = 11;
                            this.resetVelocity();
                        } else {
                            // A hit lands only once the sprite has stopped. setSlot(4, 1) records
                            // it so case 11 does not hit again.
                            if (!this.isMoving() && boxesOverlap(GameCanvas.hero.bounds, this.bounds)) {
                                this.phase = 11;
                                this.knockBack(this, 1);
                                this.setSlot(4, 1);
                                this.resetVelocity();
                                return;
                            }
                            if (this.isLocked()) {
                                // Bounce with damping, or stop once too slow
                                if (Math.abs(this.velocity[2]) >= 384 && Math.abs(this.velocity[3]) >= 384) {
                                    final int[] velocity = this.velocity;
                                    final int index = 2;
                                    velocity[index] *= 102;
                                    this.velocity[2] >>= 8;
                                    final int[] velocity2 = this.velocity;
                                    final int index2 = 3;
                                    velocity2[index2] *= 76;
                                    // The shift comes before the negation, so a negative value
                                    // rounds toward minus infinity first and the result is then
                                    // flipped.
                                    this.velocity[3] = -(this.velocity[3] >> 8);
                                } else {
                                    this.resetVelocity();
                                }
                            }
                        }
                    } else if (this.mode2 == 37) {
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
                        if (clearFlagIfSet(2048)) {
                            retreat = true;
                        }
                        if (outOfRange) {
                            this.phase = 1;
                        }
                        else if (this.intersects(GameCanvas.hero) || (this.scale & 0x4) != 0x0 || (this.scale & 0x8) != 0x0) {
                            this.chooseFacing();
                            retreat = true;
                            if ((this.scale & 0x8) != 0x0) {
                                GameCanvas.hero.executeAction(1, 25, 0);
                            }
                            else if (!this.isHeldState() || GameCanvas.hero.facingLeft != this.posX < GameCanvas.hero.posX) {
                                hitHero = true;
                                this.knockBack(this, 1);
                            }
                        }
                        else if (this.isLocked()) {
                            // Small vertical speeds are zeroed first, so the scaling below cannot
                            // keep a tiny bounce alive.
                            if (Math.abs(this.velocity[3]) < 384) {
                                this.velocity[3] = 0;
                            }
                            final int[] velocity3 = this.velocity;
                            final int index3 = 2;
                            // Softer damping than mode 25: x keeps 230/256 and y keeps 179/256
                            // with y reversed. For example, y -1000 becomes 699.
                            velocity3[index3] *= 230;
                            this.velocity[2] >>= 8;
                            final int[] velocity4 = this.velocity;
                            final int index4 = 3;
                            velocity4[index4] *= 179;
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
                                boolean spawnsFollower = (GameCanvas.mapTiles[GameCanvas.animationSteps[GameCanvas.chosenIndex - 1][stepIndex]][this.counter] & 0x2) != 0x0;
                                if (spawnsFollower) {
                                    final Sprite create2 = create(8, this.posX, this.posY);
                                    create2.ensureMotionState();
                                    create2.behaviorFlags = 16777217;
                                }
                            }
                        }
                        if (this.phase == 6 && Sprite.leader != this) {
                            this.checkOpponentHit();
                            break;
                        }
                    } else if (this.mode2 == 27) {
                        if (this.boxesOverlap(GameCanvas.hero.bounds, this.bounds)) {
                            this.phase = 1;
                            this.knockBack(this, 1);
                            this.resetMode();
                        }
                        else if (this.isLocked()) {
                            this.removeChild();
                            this.resetVelocity();
                            this.phase = 11;
                            break;
                        }
                    } else if (this.mode2 == 26) {
                        if (this.boxesOverlap(GameCanvas.hero.bounds, this.bounds)) {
                            this.phase = 1;
                            GameCanvas.hero.startTargetedMove(this, 1, false);
                        }
                        else if (this.isLocked()) {
                            this.phase = 1;
                        }
                    }
                    else if (this.isLocked()) {
                        this.enterRecovery(Sprite.playerRef == GameCanvas.hero);
                    }
                    break;
                case 11:
                    if (this.mode2 == 25 || this.mode2 == 27) {
                        // Slot 4 limits the hero to one hit per sprite. Action 26 is the exit
                        // animation, which never hits.
                        if (!this.isMoving() && boxesOverlap(GameCanvas.hero.bounds, this.altBounds) && this.getSlot(4) == 0 && this.action != 26) {
                            this.knockBack(this, 1);
                            this.setSlot(4, 1);
                        }
                        if (this.action == 25) {
                            if (this.hasCycled()) {
                                this.setAnimation(26);
                                // Mode 27 spawns at most three extras in total, counted in the
                                // cursor unit's stats[29].
                                if (this.mode2 == 27 && this.stats[6] == 1 && GameCanvas.cursorUnit.stats[29] < 3) {
                                    ++GameCanvas.cursorUnit.stats[29];
                                    create(8, this.posX, this.posY);
                                }
                            }
                        }
                        else if (this.action == 26) {
                            if (this.hasCycled()) {
                                GameCanvas.releaseSprite(this);
                            }
                        }
                        else {
                            this.animation = GameCanvas.getItemImage(10, 2);
                            this.setAnimation(25);
                        }
                    }
                    else if (this.mode2 == 37) {
                        if (this.isLocked()) {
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
                        final boolean b5 = this.action == 2;
                        if (!b5) {
                            copyBounds(this.bounds, Sprite.tmpShorts);
                            if (this.boxesOverlap(GameCanvas.hero.bounds, this.bounds)) {
                                GameCanvas.hero.tryStartAction(5120, 0, 1, false);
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
                Sprite.cachedActor.setFlags(65536);
            }
        }
        else {
            this.animation = GameCanvas.getItemImage(10, 2);
            this.setAnimation(8);
            GameCanvas.playSoundSlot(13);
        }
        if (playDeath) {
            GameCanvas.hero.startTargetedMove(this, 1, true);
        }
        this.flags &= 0xFFFFF7FF;
    }
    
    private void beginAttack(int arg1, int argA, int argB, int a3) {
        // A sprite still in phase 0 runs its setup once first, so phase 0 is not skipped when this
        // forces phase 6.
        if (this.phase == 0) {
            this.updateBehavior();
        }
        this.resetVelocity();
        this.phase = 6;
        this.setVelocityTowards(arg1, argA, argB, a3);
    }
    
    private void checkOpponentHit() {
        if (GameCanvas.hero.altBounds != null && boxesOverlap(this.bounds, GameCanvas.hero.altBounds)) {
            considerCandidate(this, 1);
        }
    }
    
    // Follows the chain of table rows and stores each node as packed (x << 16) + y in stats[12..]
    private void readMoveList() {
        this.setTarget(findTableIndex(this.getSlot(0)));
        int count = 0;
        int tableIndex;
        do {
            loadTableRow(this.targetIndex);
            this.stats[12 + count] = (Sprite.cellCounts[0] << 16) + Sprite.cellCounts[1];
            ++count;
            tableIndex = findTableIndex(Sprite.cellCounts[2]);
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
    private void setCountdown(int cooldown2) {
        this.cooldown2 = cooldown2;
        this.stats[30] = cooldown2;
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
            final boolean b = Math.abs(this.posX - this.stats[5]) >= 76;

            this.checkOpponentHit();
            switch (this.phase) {
                case 0:
                    GameCanvas.cursorUnit = this;
                    this.behaviorFlags = 16777222;
                    this.resetVelocity();
                    this.stats[28] = 0;
                    this.readMoveList();
                    // This loop body runs only for slot 5.
                    for (int i = 5; i <= 5; ++i) {
                        final int scriptIndex;
                        if ((scriptIndex = GameCanvas.findScriptIndex(this.getSlot(i))) != -1) {
                            this.setSlot(i, scriptIndex);
                        }
                    }
                    if (this.children[0] == null) {
                        this.stats[5] = this.posX - 153;
                        this.stats[6] = this.posX;
                        this.children[0] = GameCanvas.spawnSprite(this.getSlot(6));
                        this.children[1] = GameCanvas.spawnSprite(this.getSlot(7));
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
                    if (Sprite.boostTicks <= 2) {
                        if (this.tryAction(7, 8, 9, 9)) {
                            this.resetMode();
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
                        this.facingLeft = !b;
                        this.queueAnimation(3, 2, false);
                        this.removeChild();
                        this.stats[11] = (b ? -1 : 1);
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
                    if (isVFlagClear(256) && !b) {
                        if (counter > 0) {
                            if (this.checkProximityTrigger()) {
                                this.setAnimation(4);
                                this.phase = 23;
                            }
                        } else {
                            this.setVFlag(256);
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
                            this.children[b ? 1 : 0].setFlags(8);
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
                        this.children[b ? 1 : 0].setFlags(8);
                        this.setCountdown(36);
                        this.phase = 4;
                    }
                    break;
                }
                case 3: {
                    final boolean movingLeft = this.approachX(this.stats[0], false);
                    final boolean approachedY = this.approachY(this.stats[1], false);
                    if (movingLeft && approachedY) {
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
                            this.facingLeft = !b;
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
                        this.velocity[2] = (b ? -768 : 768);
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
                        this.stats[11] = (b ? -1 : 1);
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
                    int cooldown = 4;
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
                        cooldown = 29;
                        destX = nodeX;
                        destY = nodeY;
                    } else {
                        destX = (b ? (this.children[1].posX + 14) : (this.children[0].posX - 14));
                        destY = this.children[0].posY;
                        steps = 1;
                    }
                    this.stats[0] = destX << 8;
                    this.stats[1] = destY << 8;
                    // The gap from velocity[4] and velocity[5] to the target is divided by steps.
                    // With steps 1 the whole gap goes into one step.
                    this.velocity[2] = (this.stats[0] - this.velocity[4]) / steps;
                    this.velocity[3] = (this.stats[1] - this.velocity[5]) / steps;
                    this.cooldown = cooldown;
                    this.phase = 3;
                    break;
                }
                case 9: {
                    if (this.isLocked()) {
                        this.resetVelocity();
                        if (this.cooldown == 21) {
                            this.startSpecial();
                        } else {
                            this.setAnimation(0);
                            this.facingLeft = !b;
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
    
}
