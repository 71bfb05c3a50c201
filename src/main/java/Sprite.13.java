public final class Sprite {

    static Sprite instance;
    static short[] scratchShorts = new short[4];
    public int hitPoints;
    public int posX;
    public int posY;

    /**
     * 0: x1
     * 1: y1
     * 2: x2
     * 3: y2
     */
    public short[] bounds = new short[4];
    public short[] altBounds;
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public int attackFlags;
    public int speed;
    public int typeId;
    public int mode2;
    public static short idCounter = 9999;
    public int layer2;
    private int targetIndex;
    public int phase;
    public int cooldown2 = 0;
    private int counter = 0;
    private Sprite partner;
    public int counter2;
    static int[] sharedValues = new int[6];
    static int frameCounter = 0;
    static int baseX;
    static int baseY;
    static int[] statValues;
    static boolean globalFlag;
    private static Sprite lastSprite;
    int animIndex = -1;
    int action = -1;
    int anchorX;
    int auxValue;
    int cycleCount;
    Animation animation;
    private static int auxCounter;
    private static int auxIndex = 0;
    static int abilityFlags;
    static byte[] sharedData;
    private static short[] shortTable = new short[256];
    static final int[] boxOffsets = {-1536, -1536, 1536, 512};
    static final int[] dirTableUp = {-768, -2304, 256, 256};
    static final int[] angleTableB = {0, -1024, 2816, 1024};
    static final int[] hitboxOffsets = {-5376, -5120, 5376, 3072};
    private Sprite linkedSprite;
    private int activeTicks;
    private int endIndex;
    private static Sprite firstInstance;
    private static Sprite playerSprite;
    private static int globalTicks;
    private static boolean canShoot;
    int chunkIndex = 0;
    private int frameIndex;
    private static int[] dirOffsets = {-32, 0, 32};
    private int animIndex2;
    private int aimIndex;
    private static int[] scratchInts = new int[4];
    private int lastChecked = -1;
    private static boolean busyFlag;

    /**
     * Lowers this sprite's counter according to the sprite it was linked with.
     */
    private void releaseLinked(Sprite other) {
        if (null != other) {
            if (other.typeId == 33) {
                if (other.action == 29 || other.action == 41) {
                    this.chunkIndex -= 2;
                } else if (other.action == 7 || other.action == 42) {
                    this.chunkIndex--;
                } else {
                    return;
                }
            } else if (other.typeId == 31) {
                this.chunkIndex = 0;
            } else {
                this.chunkIndex--;
            }
        }
    }

    private void updateMovement2() {
        if (this.phase == 100) {
            this.counter--;
            if (this.counter <= 0) {
                if (this.action == 0) {
                    this.activeTicks = getSlot(1) << 8;
                    setLayer(this, 3);
                    this.animIndex2 = getSlot(6);
                    this.chunkIndex = getSlot(7);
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
        releaseLinked(linked);
        switch (this.action) {
            case 1:
                globalTicks++;
                if (this.cycleCount > 0) {
                    setAnimation(0);
                    spawnChild(6);
                }
                // falls through
            case 0:
                globalTicks++;
                // Slot 4 is a per-tick step in whole pixels, turned into 8.8 fixed point (256 =
                // one pixel). Flag bit 1 reverses the direction.
                int step = getSlot(4) << 8;
                if ((this.flags & 1) != 0) {
                    step = -step;
                }
                // animIndex2 comes from slot 6 and indexes the three-entry dirOffsets, so it must
                // be 0, 1 or 2.
                int oldX = (this.activeTicks >> 8) - dirOffsets[this.animIndex2];
                this.activeTicks += step;
                if (this.action == 0) {
                    int newX = (this.activeTicks >> 8) - dirOffsets[this.animIndex2];
                    // The XOR of two ints is negative only when their signs differ. So this
                    // catches the step that lands on or crosses dirOffsets[animIndex2] pixels from
                    // the view.
                    if (oldX == 0 || newX == 0 || (oldX ^ newX) < 0) {
                        setAnimation(1);
                    } else if (this.chunkIndex <= 0 && linked != null) {
                        setAnimation(3);
                        clearLayer(this, 3);
                    }
                }
                // activeTicks holds the x offset from the view in 8.8, so the sprite keeps its
                // place on screen as the view scrolls.
                setPosition((Canvas.viewX << 8) + this.activeTicks, this.posY << 8);
                // The sprite is released only once it has left on the side it is heading to. With
                // a step of zero it is never released here.
                if (step <= 0 || !isOutOfRange(3, 0)) {
                    if (step >= 0 || !isOutOfRange(2, 0)) {
                        return;
                    }
                }
                markChain(getSlot(8));
                Canvas.releaseSprite(this);
                clearLayer(this, 3);
                return;
            case 2:
                if (this.cycleCount > 0) {
                    markChain(getSlot(8));
                    Canvas.releaseSprite(this);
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
                    clearLayer(this, 1);
                }
                this.activeTicks += this.velocity[2];
                this.endIndex += this.velocity[3];
                setPosition((Canvas.viewX << 8) + this.activeTicks, (Canvas.viewY << 8) + this.endIndex);
                // The pull of 64 per tick is added after moving, so the first tick moves at the
                // launch speed. 64 is a quarter pixel per tick squared.
                this.velocity[3] = this.velocity[3] + 64;
                if (isOutOfRange(0, 0)) {
                    Canvas.releaseSprite(this);
                    clearLayer(this, 1);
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
        if (Canvas.hero.typeId == 31) {
            Canvas.hero.resetTo(Canvas.hero.getSlot(4));
        }
        firstInstance = null;
        playerSprite = null;
    }

    /** Puts the sprite into a collision group used by linkOverlaps. */
    private static void setLayer(Sprite self, int layer) {
        self.lastChecked = layer;
    }

    /** Takes the sprite out of every collision group; the group argument is ignored. */
    private static void clearLayer(Sprite self, int layer) {
        self.lastChecked = -1;
    }

    static final void resolveCollisions() {
        if (Canvas.canRun()) {
            return;
        }
        // the hero takes part in the checks only for the duration of this call
        Canvas.sceneSprites[Canvas.sceneSpriteCount++] = Canvas.hero;
        // Each sprite keeps only its last partner, so for a sprite in several matching pairs the
        // later calls win.
        linkOverlaps(0, 3);
        linkOverlaps(2, 1);
        linkOverlaps(2, 3);
        linkOverlaps(4, 0);
        linkOverlaps(5, 0);
        linkOverlaps(5, 1);
        Canvas.sceneSprites[--Canvas.sceneSpriteCount] = null;
    }

    private static void linkOverlaps(int from, int to) {
        for (int idx = 0; idx < Canvas.sceneSpriteCount; idx++) {
            Sprite first;
            if ((first = Canvas.sceneSprites[idx]).lastChecked == from) {
                for (int idx2 = 0; idx2 < Canvas.sceneSpriteCount; idx2++) {
                    Sprite second;
                    if ((second = Canvas.sceneSprites[idx2]).lastChecked == to && overlaps(first, second)) {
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
        boolean result;
        // The comparisons are strict, so boxes that only touch along an edge do not overlap.
        return result = (((first.flags & 0x80) != 0)
                && (((second.flags & 0x80) != 0)
                && (((first.bounds[0]) < (second.bounds[2])) && (((first.bounds[2]) > (second.bounds[0])) && (((first.bounds[1]) < (second.bounds[3])) && ((first.bounds[3]) > (second.bounds[1])))))));
    }

    private static Sprite findSpriteAt(int key) {
        // The hero hitbox spans from (posX-21, posY-20) to (posX+21, posY+12). Each entry of
        // hitboxOffsets is shifted down by 8, for example -5376 >> 8 = -21.
        scratchInts[0] = Canvas.hero.posX + (hitboxOffsets[0] >> 8);
        scratchInts[1] = Canvas.hero.posY + (hitboxOffsets[1] >> 8);
        scratchInts[2] = Canvas.hero.posX + (hitboxOffsets[2] >> 8);
        scratchInts[3] = Canvas.hero.posY + (hitboxOffsets[3] >> 8);
        for (int idx = 0; idx < Canvas.sceneSpriteCount; idx++) {
            Sprite candidate;
            if ((candidate = Canvas.sceneSprites[idx]).lastChecked == key
                    && scratchInts[0] < candidate.bounds[2]
                    && scratchInts[2] > candidate.bounds[0]
                    && scratchInts[1] < candidate.bounds[3]
                    && scratchInts[3] > candidate.bounds[1]) {
                // The first match in scene order wins. scratchInts still holds the hero hitbox
                // afterwards, and findSpriteBelow relies on that.
                return candidate;
            }
        }
        return null;
    }

    /**
     * Finds a group-5 sprite under the hero's hitbox; busyFlag tells whether the
     * clipped hitbox lies vertically inside it.
     */
    private static Sprite findSpriteBelow() {
        Sprite found = findSpriteAt(5);
        busyFlag = false;
        if (found != null) {
            // The box is clipped to stay 8 pixels inside the map top and bottom before the strict
            // inside test.
            if (scratchInts[1] < 8) {
                scratchInts[1] = 8;
            }
            if (scratchInts[3] > Canvas.mapHeight - 8) {
                scratchInts[3] = Canvas.mapHeight - 8;
            }
            busyFlag = (scratchInts[1] > found.bounds[1]) && (scratchInts[3] < found.bounds[3]);
        }
        return found;
    }

    private void updateBehavior2() {
        animation.apply(scratchInts, this.action, this.anchorX, 0, 0, this.facingLeft ? 1 : 0, 0, 0);
        setBoundsFrom(scratchInts);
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
                    if (this.posY <= (Canvas.viewY + 54 + margin)
                            && this.posY >= (Canvas.viewY - 54 - margin)) {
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
            if (this.posX - (width >> 1) > (Canvas.viewX + 64 + margin)) {
                return true;
            }
            if (mode == 3) {
                return false;
            }
        }
        if (this.posX < (Canvas.viewX - 64 - margin)) {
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
                if (this == Canvas.hero) {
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
                    data[5] = (short) 29;
                } else {
                    data[2] = (short) (posX + 5);
                    data[3] = (short) (posY + 0);
                    data[5] = 7;
                }
                data[6] = 160;
                Sprite other = Canvas.createSprite(data, data.length);
                if (this == Canvas.hero) {
                    setBoundsFrom(angleTableB);
                }
                if (this == Canvas.hero) {
                    // 3840 is 15 pixels per tick. The other branch moves 10 pixels per tick with a
                    // vertical drift of 4 pixels per tick, upward for firstInstance and downward
                    // otherwise.
                    other.velocity[2] = 3840;
                    other.velocity[3] = 0;
                } else {
                    other.velocity[2] = 2560;
                    other.velocity[3] = this == firstInstance ? -1024 : 1024;
                }
                other.activeTicks = (this.posX - Canvas.viewX) << 8;
                other.endIndex = (this.posY - Canvas.viewY) << 8;
                setLayer(other, 0);
                break;
            }

            case 1:
            {
                short[] data = new short[16];
                data[0] = 33;
                data[1] = nextId();
                data[2] = (short) this.posX;
                data[3] = (short) this.posY;
                data[5] = (short) 27;
                data[6] = 160;
                Sprite other = Canvas.createSprite(data, data.length);
                int angle = Canvas.atan2Degrees(Canvas.hero.posX - this.posX, Canvas.hero.posY - this.posY);
                // The >>14 treats the cosine and sine as scaled by 16384. The shot moves at 3
                // pixels per tick; at angle 0 that gives 768 * 16384 >> 14 = 768 horizontally.
                other.velocity[2] = (768 * Canvas.cosineDegrees(angle)) >> 14;
                other.velocity[3] = (768 * Canvas.sineDegrees(angle)) >> 14;
                other.activeTicks = (this.posX - Canvas.viewX) << 8;
                other.endIndex = (this.posY - Canvas.viewY) << 8;
                setLayer(other, 1);
                Canvas.addVisible(other);
                break;
            }
            case 2:
                int slot;
                if (this.typeId == 35) {
                    slot = 1;
                } else {
                    slot = 5;
                }
                int id = getSlot(slot);
                Sprite spawned = Canvas.findSpriteById(id);
                if (spawned != null) {
                    // 0xa0 sets bit 0x80, which overlaps requires, together with bit 0x20.
                    spawned.flags |= 0xa0;
                    if (spawned.typeId == 33) {
                        spawned.setSlot(1, (short) (this.posX - Canvas.viewX));
                        // The sprite is placed 20 pixels from this one, on the side toward viewY.
                        spawned.setSlot(2, (short) ((this.posY - Canvas.viewY) + (this.posY > Canvas.viewY ? -20 : 20)));
                        spawned.refreshFromSlots();
                        break;
                    }
                    spawned.setPosition(this.posX << 8, this.posY << 8);
                    spawned.activeTicks = (this.posX - Canvas.viewX) << 8;
                    spawned.endIndex = (this.posY - Canvas.viewY) << 8;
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
                Sprite newSprite = Canvas.createSprite(record, record.length);
                newSprite.setBoundsFrom(dirTableUp);
                if (getSlot(4) != 0) {
                    // When slot 4 is nonzero, this sprite's animIndex is also set, not only the
                    // child's.
                    animIndex = 1;
                    newSprite.animIndex = 1;
                } else {
                    newSprite.animIndex = 0;
                }
                newSprite.setSlot(1, (short) (this.posX - Canvas.viewX));
                newSprite.setSlot(2, (short) (this.posY - Canvas.viewY));
                newSprite.setSlot(0, getSlot(5));
                newSprite.setSlot(3, getSlot(3));
                newSprite.setSlot(4, getSlot(4));
                newSprite.activeTicks = (this.posX - Canvas.viewX) << 8;
                newSprite.endIndex = (this.posY - Canvas.viewY) << 8;
                Canvas.addVisible(newSprite);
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
                    Sprite fragSprite = Canvas.createSprite(fragment, fragment.length);
                    fragSprite.animIndex = 1;
                    // The four fragments move diagonally apart at 2 pixels per tick on each axis,
                    // one toward each corner.
                    fragSprite.velocity[2] = typeIdx == 1 || typeIdx == 3 ? 512 : -512;
                    fragSprite.velocity[3] = typeIdx == 2 || typeIdx == 3 ? 512 : -512;
                    fragSprite.setRangeX(-10000, 10000);
                    fragSprite.setRangeY(-10000, 10000);
                    fragSprite.activeTicks = (this.posX - Canvas.viewX) << 8;
                    fragSprite.endIndex = (this.posY - Canvas.viewY) << 8;
                    setLayer(fragSprite, 1);
                    Canvas.addVisible(fragSprite);
                }
                return;
            case 5:
                Sprite self = this;
                setAnimation(0);
                // The first caller becomes firstInstance and the second playerSprite. Later
                // callers are only counted.
                if (firstInstance == null) {
                    if ((abilityFlags & 8192) == 0) {
                        int resolved;
                        if ((resolved = Canvas.findScriptIndex(Canvas.hero.getSlot(7))) != -1) {
                            Canvas.hero.setSlot(7, resolved);
                            Canvas.hero.tryConsume(7);
                        }
                        // Bit 8192 keeps the hero's slot-7 script from being resolved again until
                        // the bit is cleared elsewhere.
                        abilityFlags |= 8192;
                    }
                    firstInstance = self;
                } else if (playerSprite == null) {
                    playerSprite = self;
                }
                Canvas.savedSkillLevels[9]++;
                return;
            case 6:
                short[] gem = new short[16];
                gem[0] = 48;
                gem[1] = nextId();
                gem[2] = (short) (this.posX + 3);
                gem[3] = (short) (this.posY - 50);
                gem[5] = 4;
                gem[6] = 160;
                Sprite gemChild = Canvas.createSprite(gem, gem.length);
                gemChild.activeTicks = (gemChild.posX - Canvas.viewX) << 8;
                gemChild.endIndex = (gemChild.posY - Canvas.viewY) << 8;
                int dx = (gemChild.posX - Canvas.hero.posX) << 8;
                int dy = (gemChild.posY - Canvas.hero.posY) << 8;
                // dy is kept to at least 8 pixels, which keeps the divisor below nonzero.
                if (dy < 2048) {
                    dy = 2048;
                }
                // This uses v = sqrt(2 * 64 * dy) and vx = dx * v / (2 * dy). Under a downward
                // pull of 64 per tick, the arc peaks at the hero's position. For example, dy =
                // 2048 and dx = 2560 give v = -512 and vx = -320, and the peak comes after 8
                // ticks, 20 pixels across.
                gemChild.velocity[3] = -Canvas.integerSqrt((dy + dy) * 64);
                gemChild.velocity[2] = ((dx * gemChild.velocity[3]) / ((dy + dy)));
                setLayer(gemChild, 1);
                Canvas.addVisible(gemChild);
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
                // chunkIndex is read as remaining health here. At 20 or below there are four
                // shards. Above that there are three, and above 40 they also skip animation 13.
                if (this.chunkIndex <= 20) {
                    for (int index = 0; index < 4; index++) {
                        Sprite shardSprite = Canvas.createSprite(shard, shard.length);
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
                    Sprite shardSprite = Canvas.createSprite(shard, shard.length);
                    if (index == 0) {
                        shardSprite.moveBy(512, -3584);
                    } else if (index == 1) {
                        shardSprite.moveBy(0, 2048);
                    } else {
                        shardSprite.moveBy(512, 8704);
                    }
                    if (this.chunkIndex <= 40) {
                        shardSprite.setAnimation(13);
                    }
                }
                return;
        }
    }

    private void steerTowardPlayer() {
        int dx = Canvas.hero.posX - this.posX;
        int dy = Canvas.hero.posY - this.posY;
        // Each tick closes half the gap, at most 6 pixels per axis. For example, dx = 20 moves 6.
        // The shift rounds toward negative infinity, so dx = 1 moves 0 but dx = -1 moves -1.
        int stepY = Canvas.clampValue(dy >> 1, -6, 6);
        int stepX = Canvas.clampValue(dx >> 1, -6, 6);
        this.activeTicks += stepX << 8;
        this.endIndex += stepY << 8;
        setPosition(this.activeTicks + (Canvas.viewX << 8), this.endIndex + (Canvas.viewY << 8));
    }

    final void setProperty(int property, int value) {
        switch (property) {
            case 0:
                this.animIndex = value;
                return;
            case 1:
                if (value != 0) {
                    int newLayer = this.layer2 + value;
                    // value is a delta. A result outside 0..11 is dropped, not clamped.
                    if (newLayer < 0 || newLayer > 11) {
                        return;
                    }
                    this.layer2 = newLayer;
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
            if (overlaps(this, Canvas.hero)) {
                spawnChild(5);
            } else {
                steerTowardPlayer();
            }
        }
        if (this.action == 0) {
            int i = firstInstance == this ? 15 : 15;
            int i2 = firstInstance == this ? -23 : 19;
            setPosition(((Canvas.hero.posX + i) << 8), ((Canvas.hero.posY + i2) << 8));
            // Fires on every sixth tick of the hero's cooldown2, and only while canShoot is set
            // and no script is active.
            if (Canvas.hero.cooldown2 % 6 == 0 && !Canvas.hasActiveScript() && canShoot) {
                spawnChild(0);
            }
        }
    }

    private void updateAi() {
        if (this.phase == 100) {
            this.phase = 101;
            this.cooldown2 = 0;
            if (this.action == 9) {
                this.chunkIndex = 80;
                this.layer2 = 2;
            }
            setLayer(this, 3);
            // Only the last group sticks, so the sprite ends up in group 5 and not in group 3.
            setLayer(this, 5);
        }
        Sprite linked = this.linkedSprite;
        this.linkedSprite = null;
        // From action 9 on, contact with a type-31 sprite does no damage.
        if (linked != null && (linked.typeId != 31 || this.action < 9)) {
            releaseLinked(linked);
        }
        globalTicks += 1;
        switch (this.action) {
            case 0:
                globalTicks += 1;
                if (isOutOfRange(2, 0)) {
                    Canvas.releaseSprite(this);
                    clearLayer(this, 3);
                    return;
                } else if (linked != null) {
                    setAnimation(1);
                    setBounds(this.bounds, this.posX - 1, this.posY - 1, this.posX + 1, this.posY + 1);
                    clearLayer(this, 3);
                    spawnChild(2);
                    return;
                } else {
                    // follow the sprite whose id is in slot 0
                    short i;
                    Sprite linked2;
                    // Falls toward the sprite whose id is in slot 0 at 2 pixels per tick. When the
                    // gap is 2 pixels or less, it closes it exactly.
                    if ((linked2 = Canvas.findSpriteById(i = getSlot(0))) == null) {
                        return;
                    }
                    if (linked2.bounds[1] - this.bounds[3] <= 2) {
                        return;
                    }
                    // A negative slot 0 on the target aligns the two sprites' posY values instead
                    // of their box edges.
                    if (linked2.getSlot(0) < 0) {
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
                            if ((linked4 = Canvas.findSpriteById(linked2.getSlot(0))) != null) {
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
                    Canvas.releaseSprite(this);
                    return;
                }
                return;
            case 2:
            default:
                return;
            case 9:
                if (isOutOfRange(2, 0)) {
                    Canvas.releaseSprite(this);
                    clearLayer(this, 3);
                    clearLayer(this, 5);
                    return;
                } else if (linked == null) {
                    return;
                } else {
                    // Hits take 1 or 2 off the counter, so a two-value window just above 60, 40
                    // and 20 catches each threshold as it is crossed. The counter starts at 80.
                    if ((this.chunkIndex <= 58 || this.chunkIndex >= 61) && ((this.chunkIndex <= 38 || this.chunkIndex >= 41) && (this.chunkIndex <= 18 || this.chunkIndex >= 21))) {
                        if (this.chunkIndex <= 0) {
                            setAnimation(10);
                            clearLayer(this, 3);
                            clearLayer(this, 5);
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
                    if ((i3 = getSlot(1)) > 0) {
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
                if ((linked6 = Canvas.findSpriteById(getSlot(0))) == null || linked6.chunkIndex > 40) {
                    return;
                }
                clearLayer(this, 3);
                clearLayer(this, 5);
                Canvas.releaseSprite(this);
                return;
            case 13:
                Sprite linked7;
                if ((linked7 = Canvas.findSpriteById(getSlot(0))) == null || linked7.chunkIndex > 0) {
                    return;
                }
                clearLayer(this, 3);
                clearLayer(this, 5);
                Canvas.releaseSprite(this);
                return;
        }
    }

    private void updateTurret() {
        if (this.phase == 100) {
            this.phase = 101;
            this.counter = -1;
            this.targetIndex = findTableIndex(getSlot(0));
            moveToward(0);
            this.aimIndex = -1;
            this.frameIndex = 0;
        }
        switch (this.action) {
            case 0:
            case 2:
                if (overlaps(this, Canvas.hero)) {
                    int step;
                    // Action 0 plays animation 1 and action 2 plays animation 3. Both then release
                    // the sprite in case 1 or 3 once the cycle ends.
                    if ((step = this.action == 0 ? 1 : 3) == 1) {
                        Canvas.setStat(5, Canvas.getStat(5) + 1, false);
                    } else {
                        Canvas.setStat(3, Canvas.getStat(3) + Canvas.scaleByLevel(1, false), false);

                        final int subType = Canvas.hero.mode2 == 16 ? 1 : 0;
                        Canvas.hero.spawnEffect(Canvas.getItemImage(14, 2), subType, 1, Canvas.hero.posX, Canvas.hero.posY, 11, 40960);
                    }
                    setAnimation(step);
                    return;
                }

                steerTowardPlayer();
                return;
            case 1:
            case 3:
                if (this.cycleCount > 0) {
                    Canvas.releaseSprite(this);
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
            setLayer(this, 5);
            // Slots 0 and 1 are the box origin in pixels, and slots 2 and 3 are its width and
            // height.
            scratchInts[0] = getSlot(0) << 8;
            scratchInts[1] = getSlot(1) << 8;
            scratchInts[2] = scratchInts[0] + (getSlot(2) << 8);
            scratchInts[3] = scratchInts[1] + (getSlot(3) << 8);
            setBoundsFrom(scratchInts);
        }
        this.linkedSprite = null;
        // Using the width as the margin keeps the box in group 5 until it has moved a whole width
        // past the left edge. It is then taken out of the group but not released.
        if (isOutOfRange(2, getSlot(2))) {
            clearLayer(this, 5);
            return;
        }
    }

    final void triggerIfClose() {
        if (this.action == 8) {
            this.layer2 = 10;
            if ((this.flags & 0x80) == 0) {
                int dx = this.posX - Canvas.hero.posX;
                int dy = this.posY - Canvas.hero.posY;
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
                Canvas.releaseSprite(this);
            }
        }
    }
}
