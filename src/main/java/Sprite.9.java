// A game object: the hero as well as platforms, trigger zones and other sprites share this class.
// Bounds are kept as short[4] boxes: {left, top, right, bottom}.
public final class Sprite {
    static Sprite activeSprite;
    static short[] tempBoxA = new short[4];
    static short[] tempBoxB = new short[4];
    public int layer = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] altBounds;
    public int[] motion;
    public int flags;
    public boolean facingLeft;
    public static boolean altFrames;
    public int objectId;
    public int cooldown;
    public int typeId;
    public int category;
    public int cornerSlot;
    private short[] params;
    public int phase;
    public int resumePhase;
    public int waitTimer = 0;
    private int countdown = 0;
    private int direction;
    public int pendingFlags = 1;
    static int globalFlags;
    static int persistentFlags = 0;
    public int originX;
    public int targetX;
    public int baseY;
    public int counter;
    public int[] savedState;
    static int[] moveParams = new int[6];
    static int controlState = -1;
    static int tick;
    static int step = 0;
    static int lastIndex = -1;
    static Sprite leader;
    static int targetMode = 6;
    static Sprite candidate;
    static int targetDelay;
    static int spawnX;
    static int spawnY;
    static int spawnCount;
    static int lastKey = -1;
    static int lastEvent = -1;
    static int lastTrigger = -1;
    static boolean inputLocked = false;
    private static boolean clampEnabled;
    private int behaviorFlags;
    private static Sprite playerRef;
    private static Sprite cachedActor;
    int action = -1;
    int actionFrame;
    int drawFlags;
    Animation animation;
    static int abilityFlags;
    public static int[] frameSequence = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    static short[] savedIds;
    static byte[] savedDirections;
    static int savedCount = 0;
    private static int[] bufferX = new int[64];
    public static short[] clipBox = new short[4];
    private static int[] bufferY = new int[64];
    private static int[] workBuffer = new int[256];
    private static int[] pixelBuffer = new int[1280];
    private static int[] slotBuffer = new int[5];
    static int[] attackAnims = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] attackAnimFlags = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] chainAnims = {25, 26, 27};
    static final int[] chainNext = {-1, -1, 29};
    static int[] chainCounts = {2, 2, 1};
    int linkCount = 0;
    private static int[] columnOffsets = {-32, 0, 32};

    // Replaces the whole phase, or only its low 24 bits while keeping the high flag bits.
    private void setAction(int value, boolean replace) {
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
        for (int i = 0; i < savedCount; i++) {
            // Only the low 16 bits are compared, so ids equal there share one slot.
            if ((savedIds[i] & 0xffff) == (id & 0xffff)) {
                return i;
            }
        }
        return -1;
    }

    // Stores the current direction under this object's id; the argument is not used.
    private void saveDirection(int dir) {
        int index;
        if ((index = findSavedIndex(objectId)) == -1) {
            savedIds[savedCount] = (short) (objectId & 0xffff);
            index = savedCount;
            savedCount++;
        }
        savedDirections[index] = (byte) direction;
    }

    private void restoreDirection() {
        int index;
        if ((index = findSavedIndex(objectId)) != -1) {
            direction = savedDirections[index];
        }
    }

    private void updateLift() {
        switch (phase) {
            case 0:
                restoreDirection();
                phase = 2;
                GameCanvas.markArea(3, 22, bounds);
                return;
            case 3:
                if (direction == -1) {
                    if (posX > targetX) {
                        // The shift binds looser than the minus, so the whole remaining distance
                        // goes to 1/256 units: 3 pixels gives 768.
                        motion[2] = -GameCanvas.clamp(1280, 0, posX - targetX << 8);
                        setRangeX(motion[2], -motion[2]);
                        return;
                    }
                    reverseLift();
                    resetVelocity();
                    return;
                }
                if (posX < targetX) {
                    motion[2] = GameCanvas.clamp(1280, 0, targetX - posX << 8);
                    setRangeX(-motion[2], motion[2]);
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
        if (category == 14) {
            GameCanvas.markArea(3, -1, bounds);
        }
    }

    // Snaps to the target end and swaps the two ends for the next trip.
    private void reverseLift() {
        phase = 2;
        // The old box is unmarked before posX moves and the new one marked after, so no mark is
        // left at the start end.
        GameCanvas.markArea(3, -1, bounds);
        posX = targetX;
        int width = getWidth();
        // Width is read before the edges change; the box is recentred on the new posX at the same
        // width.
        bounds[0] = (short) (posX - (width >> 1));
        bounds[2] = (short) (bounds[0] + width);
        GameCanvas.markArea(3, 22, bounds);
        targetX = originX;
        originX = posX;
        direction = -direction;
    }

    private void checkLiftRide(int input) {
        if ((input & 0x10) != 0 && controlState == 5) {
            // The lift must lie wholly left of the hero, point left, and not yet be at its target.
            if (isLeftOf(GameCanvas.hero) && direction == -1 && posX > targetX) {
                phase = 3;
                saveDirection(1);
                // The area stays unmarked for the whole trip; reverseLift marks it again at the
                // far end.
                GameCanvas.markArea(3, -1, bounds);
                GameCanvas.hero.resetVelocity();
                GameCanvas.hero.setMode(0);
                GameCanvas.hero.queueAction(40, 0);
                return;
            }
            if (isRightOf(GameCanvas.hero) && direction == 1 && posX < targetX) {
                phase = 3;
                saveDirection(-1);
                GameCanvas.markArea(3, -1, bounds);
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
        if (isHitByHero(this)) {
            playerRef = GameCanvas.hero;
            GameCanvas.hero.startTargetedMove(this, 1, false);
        }
        // The switch masks off the high flag bits, so state 2 is still matched after
        // advanceFrameIfIdle sets 0x80000000.
        switch (phase & 0xffffff) {
            case 0:
                behaviorFlags = 16778052;
                baseY = bounds[1];
                resetCycle();
                return;
            case 2:
                if ((phase & 0x80000000) != 0 && (phase & 0xffffff) != 9) {
                    countdown--;
                    if (countdown <= 0) {
                        startFalling();
                        return;
                    }
                }
                break;
            case 4:
                return;
            case 9:
                if (isAnimationFinished()) {
                    beginRest();
                    return;
                }
                refreshFrameBounds();
                return;
            case 18:
                if (--countdown < 0) {
                    beginRise();
                    return;
                }
                break;
            case 19:
                if (isAnimationFinished()) {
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
        setAction(9, true);
        resetVelocity();
        setAnimStep(2);
    }

    private void beginRest() {
        setAnimStep(3);
        GameCanvas.measureFrame(animation, action, actionFrame);
        // posY is the bottom anchor: the top stays at baseY and the bottom follows the frame
        // height.
        posY = baseY + GameCanvas.frameSize[3];
        resizeBounds(GameCanvas.frameSize[2], GameCanvas.frameSize[3]);
        countdown = (getParam(1) * 12 + 500) / 1000;
        setAction(18, true);
    }

    private void beginRise() {
        setAnimStep(4);
        GameCanvas.measureFrame(animation, action, actionFrame);
        posY = baseY + GameCanvas.frameSize[3];
        resizeBounds(GameCanvas.frameSize[2], GameCanvas.frameSize[3]);
        setAction(19, true);
    }

    private void shiftBounds(int dx, int dy) {
        bounds[0] += dx;
        bounds[1] += dy;
        bounds[2] += dx;
        bounds[3] += dy;
    }

    private void refreshFrameBounds() {
        GameCanvas.measureFrame(animation, action, actionFrame);
        posY = baseY + GameCanvas.frameSize[3];
        // Shifting down by the growth and then raising the top by the same amount keeps the top
        // edge fixed and moves only the bottom: old height 20, new 30 shifts down 10, then the top
        // goes back up 10.
        shiftBounds(0, GameCanvas.frameSize[3] - getHeight());
        resizeBounds(GameCanvas.frameSize[2], GameCanvas.frameSize[3]);
    }

    private void resetCycle() {
        // Same 12/1000 scaling with rounding as the other timers: 1000 gives 12 ticks, 40 gives 0.
        countdown = (getParam(0) * 12 + 500) / 1000;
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
            initialize();
            phase = 2;
        }
        // Only a hero at or above the anchor, overlapping, and with motion[3] not negative is
        // launched.
        if (GameCanvas.hero.posY <= posY && intersects(bounds, GameCanvas.hero.bounds) && GameCanvas.hero.motion[3] >= 0) {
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
            GameCanvas.hero.launch(weak);
        }
        if (action == 1 && isAnimationFinished()) {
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
            if (GameCanvas.isModeActive(GameCanvas.pointerMode) && containsPoint(bounds, GameCanvas.cameraX, GameCanvas.cameraY) || !GameCanvas.isModeActive(GameCanvas.pointerMode) && heroInside) {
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
                        if (GameCanvas.hero.motion[3] == 0 && (controlState == 0 || controlState == 6)) {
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
                        triggered = controlState == 5;
                        break;
                    case 7:
                        triggered = controlState == 10;
                        break;
                    default:
                        break;
                }
                // triggered takes the result of tryTrigger only when a mode set a request;
                // confirmTrigger runs only when that succeeds.
                if (request != 99999 && (triggered = GameCanvas.tryTrigger(request))) {
                    GameCanvas.confirmTrigger();
                }
            } else if (mode == 4) {
                triggered = facingLeft;
            }
            // For trigger zones facingLeft remembers whether the hero was inside last time.
            facingLeft = heroInside;
            if (triggered) {
                short once;
                // Parameter 5 equal to 1 needs secondaryEnabled.
                if ((once = getParam(5)) == 1 && !GameCanvas.secondaryEnabled) {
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
                    GameCanvas.scheduleEvent(objectId, 160);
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
        setParam(3, GameCanvas.lookupValue(getParam(3)));
        GameCanvas.closePopup(getParam(3));
        phase = 2;
    }

    private void checkGrab() {
        if (!isHeld()) {
            if (isFirstAnim() && !isUnlinked() && canGrab(this)) {
                attach(this, 3);
                return;
            }
            if (!isUnlinked() && canLatch(this)) {
                attach(this, 3);
                linkToLeader();
                leader.startClimb(0);
                holdFor(Integer.MAX_VALUE);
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
        // Clearing the candidate restarts the delay at 6.
        targetDelay = 6;
    }

    private void pauseFor(int frames) {
        saveState(-1, -1, -1);
        clearBusyFlags();
        // A value of 0 or more marks the sprite suspended; tickSavedState restores it when the
        // count reaches 0.
        savedState[0] = frames;
    }

    private void armTimer(int frames) {
        clearBusyFlags();
        savedState[0] = frames;
    }

    public final void clearBusyFlags() {
        flags &= ~0x20;
        flags &= ~0x80;
        removeChild();
    }

    public final void restoreSavedState() {
        flags |= 0x20;
        flags |= 0x80;
        if (savedState[1] != -1) {
            setPosition(savedState[1] << 8, savedState[2] << 8);
            setAnimation(savedState[3]);
            facingLeft = savedState[5] != 0;
            setFacing(facingLeft);
            resetVelocity();
            phase = 0;
            behaviorFlags = 0;
        }
        if (savedState != null) {
            savedState[0] = -1;
        }
    }

    final boolean isSuspended() {
        // && binds tighter than ||: any one of the four conditions suspends.
        if (savedState != null && savedState[0] >= 0 || category != 6 && phase == 8 && waitTimer > 0 || this == leader || this == candidate) {
            return true;
        }
        return false;
    }

    private void tickSavedState() {
        if (savedState != null && savedState[0] >= 0) {
            savedState[0]--;
            if (savedState[0] <= 0) {
                restoreSavedState();
            }
        }
    }

    private void tickWait() {
        // State 8 is the wait state; category 6 never leaves it here.
        if (category != 6 && phase == 8 && --waitTimer <= 0) {
            phase = resumePhase;
        }
    }

    /**
     * The previous phase is not kept; resumePhase is what the wait returns to.
     */
    private void waitThen(int waitTimer, int resumePhase) {
        this.waitTimer = waitTimer;
        this.resumePhase = resumePhase;
        phase = 8;
    }

    final void setFacing(boolean facingLeft) {
        this.facingLeft = facingLeft;
        if (this.facingLeft) {
            // Bit 1 of drawFlags mirrors the drawing.
            drawFlags |= 1;
            return;
        }
        drawFlags &= ~1;
    }

    final short getParam(int index) {
        int unusedIndex = 0;
        short value = params[index];
        Object unusedRef = null;
        return value;
    }

    private void setParam(int index, int value) {
        params[index] = (short) value;
        Object unusedRef = null;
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
        int overlap;
        // Sum of half widths minus centre distance, positive when overlapping: halves 8 and 6 with
        // centres 10 apart give 4.
        return overlap = (bounds[2] - bounds[0] >> 1) + (other.bounds[2] - other.bounds[0] >> 1) - Math.abs(dx);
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
            overlap = Math.abs(dy) - otherHeight;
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
        int overlap;
        // Overlap in 1/256 units plus a margin of 1280, or 2560 when isGameOver, pushing away from
        // the target's side.
        int moveX = (overlap = overlapX(target) << 8) + (isGameOver() ? 2560 : 1280);
        if (posX <= target.posX) {
            moveX = -moveX;
        }
        int moveY = 0;
        if (isGameOver()) {
            int gapY;
            moveY = (gapY = overlapY(target) << 8) + 2560;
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
        // Returns true whenever stat 3 is positive and controlState is not 9, even if no move
        // starts because one is running and force is false.
        if (controlState != 9 && GameCanvas.getStat(3) > 0) {
            if (!isMoving() || force) {
                applyCost(cost, 30);
                // moveParams is one shared static buffer, filled before setMode(9).
                moveParams[0] = motion[4] + dx;
                if (isGameOver()) {
                    moveParams[1] = 33;
                    moveParams[2] = 13;
                    moveParams[3] = motion[5] + dy;
                } else {
                    moveParams[1] = slotA(9);
                    moveParams[2] = 0;
                    moveParams[3] = motion[5];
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
            GameCanvas.hero.waitTimer = waitTimer;
            GameCanvas.setStat(3, GameCanvas.getStat(3) - GameCanvas.scaleByLevel(amount, true), false);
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
        persistentFlags |= mask;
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

    final void cancelPending() {
        // Runs only while stat 3 is still positive.
        if (!isStatDepleted()) {
            GameCanvas.setStat(3, 0, false);
            resetActor();
        }
    }

    private void resetActor() {
        if (GameCanvas.hero == this) {
            GameCanvas.setStat(3, 0, false);
            setRangeX(0, 0);
            setRangeY(0, 0);
            resetVelocity();
            inputLocked = false;
            GameCanvas.setStat(2, 0, false);
            GameCanvas.resetMainSound(-1);
            GameCanvas.playSoundSlot(6);
            if (category == 0) {
                queueAction(altFrames ? 33 : 7, 16777234);
                GameCanvas.hero.waitTimer = 0;
                setGlobalFlag(2);
                GameCanvas.hero.waitTimer = 30;
                GameCanvas.activeSlot3 = -1;
            } else {
                GameCanvas.replaceScreen(18);
            }
            flags &= ~0x202;
            GameCanvas.resetCamera2();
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
        if ((dist = x - GameCanvas.cameraX) < 0) {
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
    public static final int classifyHit(int kind, short[] box, int flags, int fallback) {
        int halfW = box[2] - box[0] >> 1;
        int halfH = box[3] - box[1] >> 1;
        int centerX = box[0] + halfW;
        int centerY = box[1] + halfH;
        int probe;
        // Kind 51 always probes corner 2.
        int targetX = GameCanvas.getCornerX(probe = kind == 51 ? 2 : fallback);
        int targetY = GameCanvas.getCornerY(probe);
        int dxAbs = targetX - centerX;
        int dyAbs = targetY - centerY;
        if (dxAbs < 0) {
            dxAbs = -dxAbs;
        }
        if (dyAbs < 0) {
            dyAbs = -dyAbs;
        }
        int baseW = stateTable[rowOffsets[kind] + 0];
        int baseH = stateTable[rowOffsets[kind] + 1];
        int limitW = baseW + 32;
        int limitH = baseH + 27;
        int flagA = (flags & 0x40000) == 0 && (flags & 0x20000000) == 0 ? 0 : 1;
        int adjX = dxAbs - halfW;
        int adjY = dyAbs - halfH;
        if (adjX < limitW && (flagA != 0 || adjY < limitH)) {
            // The inner margin is checked first, so a base size below 64 by 54 leaves ring 1
            // empty.
            if (adjX < 64 && (flagA != 0 || adjY < 54)) {
                return 0;
            }
            if (adjX < baseW && (flagA != 0 || adjY < baseH)) {
                return 1;
            }
            return 2;
        }
        return 3;
    }

    final void updateRangeState() {
        int base = 0;
        int inRange;
        if ((flags & 0x400) != 0) {
            int w = getWidth();
            int h = getHeight();
            // Sprites flagged 0x400 are tested against a fixed area: x from 0 to 128, y from 20 to
            // 128.
            inRange = posX + (w >> 1) > 0 && posX - (w >> 1) < 128 && posY > 20 && posY - h < 128 ? 1 : 0;
        } else {
            if ((flags & 0x20000000) != 0) {
                if (phase == 0) {
                    int dist;
                    if ((dist = posX - GameCanvas.cameraX) < 0) {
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
            int halfW = (box = this.category == 6 && altBounds != null ? altBounds : bounds)[2] - box[0] >> 1;
            int halfH = box[3] - box[1] >> 1;
            int cx = box[0] + halfW;
            int cy = box[1] + halfH;
            int probe;
            int targetX = GameCanvas.getCornerX(probe = typeId == 51 ? 2 : cornerSlot);
            int targetY = GameCanvas.getCornerY(probe);
            int dx = targetX - cx;
            int dy = targetY - cy;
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
            int baseW = stateTable[rowOffsets[typeId] + 0];
            int baseH = stateTable[rowOffsets[typeId] + 1];
            if (inRange == 0 && (baseW > 64 || baseW > 54)) {
                int wideW = dx < baseW + halfW ? 1 : 0;
                if ((flags & 0x40000) == 0) {
                    wideW = wideW != 0 && dy < baseH + halfH ? 1 : 0;
                }
                layer = wideW != 0 ? 1 : 3;
            } else {
                layer = inRange != 0 ? 0 : 3;
            }
        }
        layer = inRange != 0 ? 0 : 3;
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
        if ((abilityFlags & mask) == 0) {
            return true;
        }
        return false;
    }

    private static void setAbility(int mask) {
        abilityFlags |= mask;
    }
}
