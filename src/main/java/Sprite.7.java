/**
 * A game object whose per-tick behaviour is chosen by typeId and phase. posX and posY are whole
 * pixels, while velocity and stats bounds are compared in 8.8 fixed point.
 */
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
    private int targetIndex;
    public int[] stats = null;
    public Sprite[] children = null;
    public int phase;
    public int cooldown;
    public int cooldown2 = 0;
    private int counter = 0;
    public int scale = 1;
    static int frameCounter;
    static int clock = 0;
    public int startX;
    public int targetX;
    public int animFrame2;
    public int endY;
    static int[] moveParams = new int[6];
    static int lastIndex = -1;
    static int tickCount;
    static Sprite leader;
    static int cameraX;
    static int cameraY;
    static int score;
    static int[] lookupTable;
    static boolean paused2;
    static int cameraX2 = -1;
    static int lastKey = -1;
    static int argA;
    static int argB;
    static int lastEvent2 = -1;
    private static int freezeTimer;
    private short[] bodyBoxes = new short[4];
    private static short[] pathBufferStatic = new short[4];
    private int behaviorFlags;
    private static int contactFlags;
    private static Sprite playerRef;
    private static Sprite cachedActor;
    int lastAction = -1;
    int action = -1;
    int anchorX;
    int anchorY;
    Animation animation;
    Sprite parent;
    static short[] extraShorts;
    private static Sprite[] actorPool = new Sprite[32];
    static int pauseCounter;
    static short[] ammoTable;
    static byte[] rawBytes;
    public static short[] pathShorts = new short[4];
    private static int[] hitTable = new int[256];
    private static int[] cellCounts = new int[5];
    static int[] interruptMap = new int[]{-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] attackAnims = new int[]{25, 26, 27};
    static int[] sizeTable = new int[]{2, 2, 1};
    static final int[][] animTableA = new int[][]{{}, {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0}, {41975809, 0, 16641, 511}, {}, {}, {}, {}, {}, {}};
    static final int[][] spriteTable = new int[][]{{}, {}, {}, {9095, -1}, {}, {}, {}, {67109833, -8}, {}, {33588673, 0, 16777226, 0, 82186, 511}, {67110337, 0}};
    static final int[] deltaTable = new int[]{-1536, -1536, 1536, 512};
    static final int[] dirTableLeft = new int[]{-256, -1536, 1792, 768};
    static final int[] angleTableB = new int[]{0, -1024, 2816, 1024};
    static final int[] hitboxOffsets = new int[]{-5376, -5120, 5376, 3072};
    private int activeTicks;
    private int endIndex;
    private int cooldownA = 0;
    private static boolean busyFlag;

    private void updateState() {
        if (this.typeId != 11) {
            // The hit box is refreshed before the early returns below, so it stays current while a
            // script holds the sprite.
            this.setHitBox(this.getSlot(3), this.getSlot(4), this.getSlot(1), this.getSlot(2));
        }
        if (this.isSpecialType() && this.phase == 30 || GameCanvas.hasActiveScript()) {
            return;
        }
        int kind;
        int[] table;
        // Only these type ids run the table-driven machine. Kind picks the row of transitionTable,
        // and the table holds the transitions for the current phase.
        if (this.typeId == 12) {
            kind = 0;
            table = commandTable[this.phase];
        } else if (this.typeId == 11) {
            kind = 1;
            table = animTableA[this.phase];
        } else if (this.typeId == 27) {
            kind = 2;
            table = commandTableC[this.phase];
        } else if (this.typeId == 29) {
            kind = 3;
            table = commandTableD[this.phase];
        } else if (this.typeId == 30) {
            kind = 4;
            table = spriteTable[this.phase];
        } else if (this.typeId == 41) {
            kind = 5;
            table = commandTableF[this.phase];
        } else if (this.typeId == 64) {
            kind = 9;
            table = commandTableJ[this.phase];
        } else if (this.typeId == 43) {
            kind = 6;
            table = commandTableG[this.phase];
        } else if (this.typeId == 55) {
            kind = 7;
            table = commandTableH[this.phase];
        } else if (this.typeId == 57) {
            kind = 8;
            table = commandTableI[this.phase];
        } else {
            return;
        }
        if (this.typeId != 11 && this.overlapsBounds(GameCanvas.hero)) {
            this.scale |= 2;
        } else if (this.typeId == 29) {
            this.executeAction(1, 45, 0);
        }
        if (this.intersects(GameCanvas.hero)) {
            this.chooseFacing();
        }
        // cooldown2 counts down once per tick, giving bit 32 once expired and bit 128 while
        // running. Expiry on a special type also recycles the shared instance made in phase 8.
        if (--this.cooldown2 <= 0) {
            this.scale |= 32;
            if (this.isSpecialType() && instance != null) {
                instance.recycle();
                instance = null;
            }
        } else {
            this.scale |= 128;
        }
        if (this.stats != null) {
            // stats[8] is a second countdown, reported as bit 64 when done and bit 256 while
            // running.
            if (--this.stats[8] <= 0) {
                this.scale |= 64;
            } else {
                this.scale |= 256;
            }
        }
        if (!isValidIndex(this.targetIndex)) {
            this.scale |= 1024;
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
                    this.scale |= 4096;
                }
            } else if (this.velocity[3] > 0 && deltaY < 0 || this.velocity[3] < 0 && deltaY > 0 || this.velocity[3] == 0 && deltaY == 0) {
                this.scale |= 4096;
            }
        }
        int distX;
        if ((distX = this.posX - GameCanvas.viewX) < 0) {
            distX = -distX;
        }
        // Bit 16384 marks sprites more than 74 pixels plus half their width from viewX.
        if (distX > 74 + (this.getWidth() >> 1)) {
            this.scale |= 16384;
        }
        // Bit 32768 is set only when the target index maps back to itself through its key.
        if (isValidIndex(this.targetIndex) && this.findTableIndex(this.getTableKey(this.targetIndex)) == this.targetIndex) {
            this.scale |= 32768;
        }
        int nextX;
        // The bounds in stats[5] and stats[6] are shifted into the 8.8 units of velocity[4]. Bit
        // 262144 also covers resting exactly on a bound with no net motion.
        if (this.stats != null && ((nextX = this.velocity[4] + this.velocity[2] + this.velocity[0]) < this.stats[5] << 8 || nextX > this.stats[6] << 8 || nextX == this.velocity[4] && (nextX == this.stats[5] << 8 || nextX == this.stats[6] << 8))) {
            this.scale |= 262144;
        }
        if (this.isLocked()) {
            this.scale |= 524288;
        }
        int centerX;
        // 128 is half a pixel in 8.8 units. Bit 512 is set when the hero lies on a side where
        // there is still room before the matching bound in stats[5] or stats[6].
        if (this.stats != null && ((centerX = this.velocity[4] + 128) > GameCanvas.hero.posX << 8 && centerX > this.stats[5] << 8 || centerX < GameCanvas.hero.posX << 8 && centerX < this.stats[6] << 8)) {
            this.scale |= 512;
        }
        // Phase 0 is first-tick setup. Kind 0 goes straight to phase 2, while the others pick a
        // target and a state first.
        if (this.phase == 0) {
            if (this.typeId == 43) {
                Sprite child = GameCanvas.spawnUnit(this.getSlot(7));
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
                this.setTarget(this.findTableIndex(this.getSlot(0)));
                this.chooseNextState();
                if (this.phase == 3) {
                    this.loadTableRow(this.targetIndex);
                    // setPosition takes 8.8 units, hence the shift of these coordinates.
                    this.setPosition(cellCounts[0] << 8, cellCounts[1] << 8);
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
                    GameCanvas.cursorUnit = this;
                    this.setAnimation(3);
                    this.cooldown2 = 18;
                    this.phase = 12;
                }
            }
            int anim;
            if ((anim = transitionTable[kind][this.phase]) != -1) {
                this.setAnimation(anim);
            }
            if (kind == 3) {
                // Slot values are replaced by script indices; a slot with no matching script keeps
                // its value.
                for (int slot = 5; slot <= 7; ++slot) {
                    int scriptIndex;
                    if ((scriptIndex = GameCanvas.findScriptIndex(this.getSlot(slot))) != -1) {
                        this.setSlot(slot, scriptIndex);
                    }
                }
            } else if (kind == 6) {
                for (int slot = 8; slot <= 13; ++slot) {
                    int scriptIndex;
                    if ((scriptIndex = GameCanvas.findScriptIndex(this.getSlot(slot))) != -1) {
                        this.setSlot(slot, scriptIndex);
                    }
                }
                this.stats[4] = 65535;
            }
        }
        int slotA = 0;
        int slotB = 0;
        int slotC = 0;
        int slotD = 0;
        int startPhase = this.phase;
        // find the first transition whose condition bits match the current state bits
        int index;
        // Entries are pairs of ints, so the scan steps by 2. Bits 12 to 31 of the first int
        // (shifted down 12 and masked to 20 bits) are the condition mask, and an entry matches
        // when it shares any bit with scale.
        for (index = 0; index < table.length && (this.scale & table[index] >> 12 & 1048575) == 0; index += 2) {
        }
        if (index < table.length) {
            int next;
            do {
                int entry;
                // Bits 6 to 11 of the entry pick the action and bits 0 to 5 the next phase. For
                // example, low 12 bits of 383 run action 5 (383 >> 6) with next phase 63 (383 &
                // 63).
                int arg1 = (entry = table[index]) >> 6 & 63;
                next = entry & 63;
                int arg2 = table[index + 1];
                int result;
                // A result other than 63 overrides the table's next phase. When both give 63, the
                // following pair runs too, without its condition being checked.
                if ((result = this.executeAction(this.scale, arg1, arg2)) != 63) {
                    next = result;
                }
                index += 2;
            } while (next == 63);
            this.phase = next;
            int anim;
            if ((anim = transitionTable[kind][next]) != -1) {
                this.setAnimation(anim);
            }
            // This block runs only on the tick phase 1 is entered, not on every tick spent in it.
            if (startPhase != next && next == 1) {
                this.flags |= 131072;
                this.behaviorFlags &= -5;
                this.executeAction(this.scale, 3, -1);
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
            if (transitionTable[kind][this.phase] == -1 && kind != 5 && kind != 9 && kind != 0 && kind != 7 && kind != 8) {
                ready = true;
                this.executeAction(this.scale, 3, -1);
            } else {
                ready = this.hasCycled();
            }
            if (ready) {
                if (this.isSpecialType()) {
                    this.resetPosition2();
                    return;
                }
                // Only an unparented sprite with the sign bit of flags set adds the slot-11 entry
                // at its position.
                if ((this.flags & Integer.MIN_VALUE) != 0 && this.parent == null) {
                    GameCanvas.setSlotSprite(this.animation, this.action, this.anchorX);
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
                    this.addSlot(11, this.posX + offset, this.posY, 10, 16384);
                }
                // A sprite on layer 0 or 1 with the sign bit set is kept instead of released.
                if (this.layer > 1 || (this.flags & Integer.MIN_VALUE) == 0) {
                    GameCanvas.releaseSprite(this);
                }
                if (kind == 3) {
                    this.setVFlag(128);
                }
            }
            return;
        }
        if (this.phase == 5 || this.phase == 4) {
            this.resetVelocity();
        } else if (this.phase == 3) {
            if (this.checkHit(this.targetIndex)) {
                this.setTarget(this.findTableIndex(cellCounts[2]));
                this.chooseNextState();
                if (this.phase == 3) {
                    this.loadTableRow(this.targetIndex);
                    int minSpeed = 128;
                    int maxSpeed = 512;
                    if (this.typeId == 30) {
                        minSpeed = 256;
                        maxSpeed = 768;
                    } else if (this.typeId == 11) {
                        minSpeed = 128;
                        maxSpeed = 512;
                    }
                    this.setVelocityTowards(cellCounts[0], cellCounts[1], minSpeed, maxSpeed);
                } else {
                    // Rounds cellCounts[4] * 12 / 1000 to the nearest integer: 1000 gives (12000 +
                    // 500) / 1000 = 12, and 40 gives 0.
                    this.startDelay((cellCounts[4] * 12 + 500) / 1000);
                    int anim;
                    if ((anim = transitionTable[kind][this.phase]) != -1) {
                        this.setAnimation(anim);
                    }
                }
            } else if (startPhase != 3) {
                this.loadTableRow(this.targetIndex);
                this.setVelocityTowards(cellCounts[0], cellCounts[1], 128, 512);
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
                    GameCanvas.setSlotSprite(this.animation, this.action, 0);
                    int baseX = this.posX - (GameCanvas.anchorRect[2] >> 1);
                    int baseY = this.posY - GameCanvas.anchorRect[3];
                    Animation image = GameCanvas.getItemImage(13, 2);
                    int unused = 0;
                    GameCanvas.setSlotSprite(image, 12, 0);
                    instance = create(image, 12, baseX - GameCanvas.anchorRect[2], baseY - GameCanvas.anchorRect[3], 13);
                }
                // If pauseCounter changes during this block, cooldown2 is capped at 18 and child
                // 0, when in phase 4, has its cooldown ended.
                int previousCount = pauseCounter;
                if (pauseCounter <= 2) {
                    this.checkOpponentHit();
                    if (this.tryAction(11, 9, 4, 5)) {
                        this.behaviorFlags &= -5;
                        return;
                    }
                } else if (this.action == 11) {
                    this.cooldown2 = 0;
                }
                if (previousCount != pauseCounter) {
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
        // Scale is rebuilt every tick from this base of 1, so a condition mask containing bit 1
        // always matches. Bits ORed in before the next call are seen by the next scan, because the
        // reset happens only here.
        this.scale = 1;
        // A null altBounds skips this check.
        if (GameCanvas.hero.altBounds != null && this.boxesOverlap(this.bounds, GameCanvas.hero.altBounds) && this.phase != 1 && (this.typeId != 11 || leader != this) && !this.isSpecialType() && (this.typeId != 29 || this.phase != 8)) {
            Sprite caller = this;
            considerCandidate(caller, 1);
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

    private void chooseFacing() {
        int dir = this.typeId != 69 ? 1 : 0;
        // A point two thirds of the way down the hero's box; top 10 and bottom 40 give (10 + 80) /
        // 3 = 30.
        int avgY = (GameCanvas.hero.bounds[1] + 2 * GameCanvas.hero.bounds[3]) / 3;
        if (hasPendingTurn()) {
            this.setFlags(8192);
            return;
        }
        // For type 69 the hero's vertical velocity is not checked. For other types the hero must
        // not be rising to count as above, and must be rising to count as below.
        if (avgY <= this.bounds[1] && (dir == 0 || GameCanvas.hero.velocity[3] >= 0)) {
            this.setFlags(8);
            return;
        }
        if (avgY >= this.bounds[3] && (dir == 0 || GameCanvas.hero.velocity[3] < 0)) {
            this.setFlags(16);
            return;
        }
        this.setFlags(4);
    }

    private boolean tryConsume(int slot) {
        // Consumption happens only while GameCanvas.dirty is set.
        return GameCanvas.dirty ? this.consumeAt(slot) : false;
    }

    private boolean tryConsumeNow(int slot) {
        this.resetVelocity();
        return this.consumeAt(slot);
    }

    private boolean consumeAt(int slot) {
        short value;
        // -1 marks an empty slot.
        if ((value = this.getSlot(slot)) != -1) {
            GameCanvas.setSlotValue(value);
            GameCanvas.resetPosition(value);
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
                this.tryMove();
                break;
            }
            case 9: {
                if (this.hasCycled()) {
                    int dir;
                    if (this.action == 1) {
                        dir = -3840;
                    } else {
                        dir = 3840;
                    }
                    this.launch(dir, 1280);
                    this.setAnimation(3);
                    this.ensureMotionState();
                    this.behaviorFlags = 16777217;
                    this.phase = 18;
                }
                break;
            }
            case 18:
                this.tryMove();
                break;
            case 25: {
                int templateValue;
                // Fires once posY is at most viewY - 24 and template value 13 is not negative.
                if (this.posY - (GameCanvas.viewY - 54) - 10 <= 20 && (templateValue = this.getTemplateValue(13)) >= 0) {
                    this.animation = GameCanvas.getItemImage(10, 2);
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
                if (!this.isLocked() && this.layer <= 1 || this.typeId != 13) {
                    this.tryMove();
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
                    if (GameCanvas.cursorUnit != null && GameCanvas.cursorUnit.typeId == 43 && this.typeId == 13 && this.getSlot(2) < 0) {
                        this.phase = 27;
                        GameCanvas.hero.finishMove();
                    } else {
                        this.tryMove();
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
                    GameCanvas.enterPhase(3);
                }
                GameCanvas.setStat(kind, GameCanvas.getStat(kind) + GameCanvas.scaleByLevel(amount, false), true);
                boolean flip = GameCanvas.hero.mode2 == 16;
                GameCanvas.hero.spawnChild(GameCanvas.getItemImage(14, 2), flip ? 1 : 0, 1, GameCanvas.hero.posX, GameCanvas.hero.posY, 11, 40960);
                break;
            case 1:
                // Only actions 0 to 2 have a weapon bit.
                if (this.action >= 3) break;
                GameCanvas.setStat(1, GameCanvas.getStat(1) | this.weaponMask(), true);
                break;
            case 5:
                GameCanvas.enterPhase(1);
                // Adds amount minus one, so an amount of 1 or less adds nothing.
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

    private void onHit(Sprite la) {
        switch (this.typeId) {
            case 13: {
                int unused = 0;
                this.setPosition(la.velocity[4] + 0, la.velocity[5] + 0);
                this.setAction(4, this.action, true);
                this.behaviorFlags &= -2;
                this.setMode(GameCanvas.offsetX2);
                break;
            }
            case 26: {
                int unused = 0;
                this.setPosition(la.velocity[4] + 0, la.velocity[5] + 0);
                this.setAction(7, 8, true);
                this.removeChild();
                this.setMode(GameCanvas.offsetY);
            }
        }
    }

    private void startJump(int dir, int i1) {
        this.flags &= -513;
        GameCanvas.playSoundSlot(5);
        if (dir == 1) {
            // Starts 6 pixels above the hero. An i1 of -1 sets a horizontal speed of 2560 (10
            // pixels per tick) to the left; any other value sets it to the right.
            this.setPosition(GameCanvas.hero.posX << 8, GameCanvas.hero.posY - 6 << 8);
            this.setRangeX(-2560, 2560);
            this.velocity[2] = i1 == -1 ? -2560 : 2560;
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
        if (this.mode2 == 6) {
            this.setFlags(8192);
        } else {
            this.setFlags(65536);
        }
        return true;
    }

    private void resetToIdle() {
        switch (this.typeId) {
            case 13:
                if (GameCanvas.cursorUnit != null && GameCanvas.cursorUnit.typeId == 43 && this.typeId == 13 && this.getSlot(2) < 0) {
                    this.armTimer(-1);
                    this.phase = 18;
                    break;
                }
                this.resetVelocity();
                this.setFirstValue(this.getSlot(2) + this.animation.getTemplateValue2(5));
                this.enterRecovery(5);
                break;
            case 26:
                this.enterState(5);
        }
    }

    private void tryMove() {
        copyBounds(GameCanvas.hero.bounds, scratchShorts);
        // The test box is the bottom 28 pixels of the hero's box. scratchShorts is static and
        // overwritten on each call.
        scratchShorts[1] = (short) (scratchShorts[3] - 28);
        if (this.boxesOverlap(this.bounds, scratchShorts)) {
            int kind;
            tallyEvent(kind = this.getTemplateValue(12));
            if (this.typeId == 8 && GameCanvas.cursorUnit != null && GameCanvas.cursorUnit.typeId == 66) {
                GameCanvas.cursorUnit.stats[29]--;
            }
            if (kind == 4) {
                // Kind 4 is only offered while the sprite is at rest, outside phases 5, 27 and 28,
                // and not in use.
                if (this.phase != 5 && this.phase != 27 && this.phase != 28 && !GameCanvas.usesSprite(this) && this.hasMotionState() && this.velocity[2] == 0 && this.velocity[3] == 0) {
                    Sprite caller = this;
                    considerCandidate(caller, 2);
                }
                return;
            }
            this.applyItem(kind, this.getSlot(0));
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
            if (((flagBits = this.getSlot(1)) & 2) != 0) {
                GameCanvas.hero.startDelayedAnim(GameCanvas.getStat(2));
                int unused = 0;
                GameCanvas.hero.spawnChild(GameCanvas.getItemImage(14, 2), 0, 2, GameCanvas.hero.posX, GameCanvas.hero.posY, 11, 40960);
            }
            if ((flagBits & 1) != 0) {
                this.setFirstValue(this.getSlot(2));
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
                    if ((templateValue = this.getTemplateValue(13)) >= 0) {
                        this.animation = GameCanvas.getItemImage(10, 2);
                        this.deactivate();
                        this.enterState(templateValue);
                    } else {
                        GameCanvas.writeFlag(this.speed, 1, kind == 5);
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
                this.clearFlagIfSet(65536);
                this.behaviorFlags = 16777220;
                this.phase = 2;
                break;
            case 2:
                if (this.clearFlagIfSet(65536)) {
                    this.flags |= 131072;
                    this.setAnimation(1);
                    this.phase = 6;
                }
                break;
            case 5:
                if (this.isLocked()) {
                    this.behaviorFlags &= -5;
                    this.flags &= -131073;
                    this.phase = 0;
                    this.resetVelocity();
                    this.setFirstValue(60 + this.animation.getTemplateValue2(3));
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
        int stat1;
        if (((stat1 = GameCanvas.getStat(1)) & this.weaponMask()) != 0) {
            this.setAnimation(this.action + 3);
        }
    }

    private void updateChase() {
        short range = this.getSlot(2);
        switch (this.phase) {
            case 0:
                this.resetVelocity();
                this.phase = 2;
                break;
            case 31:
                this.followCamera();
                // targetX moves left by slot 0 >> 8 pixels each tick in phases 31 and 32.
                this.targetX -= this.getSlot(0) >> 8;
                if (this.cooldown2 > 0) {
                    --this.cooldown2;
                    return;
                }
                this.velocity[0] = 0;
                this.phase = 32;
                this.setRangeX(-this.getSlot(0), this.getSlot(0));
                this.setAnimation(2);
                break;
            case 32:
                this.targetX -= this.getSlot(0) >> 8;
                // Once targetX reaches posX the chase switches to phase 7 in the same tick.
                if (this.targetX <= this.posX) {
                    this.phase = 7;
                }
                // falls through
            case 7: {
                int goal;
                short slot4 = this.getSlot(4);
                if (this.phase == 32) {
                    // This evaluates to targetX.
                    goal = GameCanvas.viewX - 64 + (this.targetX - (GameCanvas.viewX - 64));
                } else {
                    // A slot 4 of -1 means chase the hero's x; any other value is an x offset from
                    // viewX - 64.
                    if (slot4 == -1) {
                        goal = GameCanvas.hero.posX;
                    } else {
                        goal = GameCanvas.viewX - 64 + slot4;
                    }
                }
                if (this.posX > goal) {
                    // Velocity is clamped to slot 0 horizontally and slot 1 vertically, both in
                    // 8.8 units.
                    this.velocity[2] = Math.max(goal - this.posX << 8, -this.getSlot(0));
                } else {
                    this.velocity[2] = Math.min(goal - this.posX << 8, this.getSlot(0));
                    if (this.phase != 32) {
                        this.setFlipped(true);
                    }
                }
                if (this.posY > GameCanvas.hero.posY) {
                    this.velocity[3] = Math.max(GameCanvas.hero.posY - this.posY << 8, -this.getSlot(1));
                } else {
                    this.velocity[3] = Math.min(GameCanvas.hero.posY - this.posY << 8, this.getSlot(1));
                }
                this.followCamera();
                // A negative slot 2 means no attack.
                if (range >= 0) {
                    this.launchAttack(range);
                    this.spawnProjectile(range);
                    break;
                }
            }
        }
    }

    private void followCamera() {
        if (this.boxesOverlap(this.bounds, GameCanvas.hero.bounds)) {
            this.processInput();
        }
    }

    private int computeOffset(int i) {
        int offset;
        // Reads the second value of pair number counter in row i and adds the same viewX - 64 base
        // that updateChase uses.
        return offset = GameCanvas.cellCounts2[i][(this.counter << 1) + 1] + (GameCanvas.viewX - 64);
    }
}
