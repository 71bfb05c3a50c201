import javax.microedition.lcdui.Graphics;

public final class Sprite {
    static Sprite current;
    static short[] scratchBoxA = new short[4];
    static short[] scratchBoxB = new short[4];
    public int hitPoints;
    public int layer = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] altBounds;
    // [0..1] acceleration, [2..3] speed, [4..5] position in 1/256 pixel, [6..9] speed limits
    public int[] velocity;
    /**
     * Bits used here: 1 facing left on load; 2 or 0x200 clamp in moveBy; 16/32 last move clamped
     * on x/y; 0x40 free or paused; 0x400 skip screen conversion; 0x800 scroll with deltaX; 0x1000
     * freed since last update; 0x100000 add pageIndex to y; 0x400000 create motion state on load.
     */
    public int flags;
    public boolean facingLeft;
    public static boolean altFrames;
    public int attackFlags;
    public int speed;
    public int typeId;
    public int mode2;
    public static short idCounter = 9999;
    public int layer2;
    private short[] extraData;
    private int targetIndex;
    public int[] stats = null;
    public Sprite[] children = null;
    public int phase;
    public int cooldown;
    /**
     * Ticks left until update recycles the sprite; -1 disables this.
     */
    public int cooldown2 = 0;
    private int counter = 0;
    private int moveDir;
    private Sprite owner;
    public int scale = 1;
    static int sharedCounter;
    public int startX;
    public int targetX;
    public int animFrame2;
    public int endY;
    public int[] animFrames;
    static int lastIndex = -1;
    static int tickCount;
    static int activeFlags;
    static int counterC;
    static int frameCounter2 = 0;
    static int lastEvent;
    static int cameraX2 = -1;
    private int behaviorFlags;
    int animIndex = -1;
    int action = -1;
    /**
     * anchorX is the frame index in action, anchorY the tick within that frame, elapsed the ticks
     * since the loop started, and cycleCount the finished loops.
     */
    int anchorX;
    int anchorY;
    int elapsed;
    /**
     * Bits used here: 1 mirror, 0x2000 free after one loop, 0x20000 skip screen conversion,
     * 0x40000 clip to frame, 0x80000 hold last frame.
     */
    int aiMode;
    int nextAction;
    int cycleCount;
    boolean followPath;
    Sprite2 animation;
    static short[] bobOffset;
    /**
     * Fixed pool of 32 slots, created lazily and never released.
     */
    private static Sprite[] actorPool = new Sprite[32];
    // number of pool slots allocated so far
    private static int attackTimer = 0;
    static Graphics gfx;
    static int savedIndex = -1;
    static int savedX;
    static int savedY;
    static byte[] tileData;
    static int[] markTypes = {25, 26, 27};
    static int[] markCounts = {2, 2, 1};
    static final int[][] templateMasks = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
            {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
    private Sprite linkedSprite;
    private int activeTicks;
    private int endIndex;
    int chunkIndex = 0;
    private int cooldownA = 0;
    private int animFrame;
    private int animIndex2;
    private int checkpointId;
    private int aimIndex;
    private int lastChecked = -1;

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
                clearFlagIfSet(16);
                clearFlagIfSet(32);
                // The x limits are inset by half the width, and the y limits by the full height at
                // the top only. So posX acts as the horizontal center and posY as the bottom edge.
                int hw = getWidth() >> 1;
                int hh = getHeight();
                int newx;
                int newy;
                if ((flags & 2) != 0) {
                    newx = GameCanvas.clampValue(posX, GameCanvas.priorityTable[0] + hw, GameCanvas.priorityTable[2] - hw);
                    newy = GameCanvas.clampValue(posY, GameCanvas.priorityTable[1] + hh, GameCanvas.priorityTable[3]);
                } else {
                    // keep inside the visible screen around the view center
                    newx = GameCanvas.clampValue(posX, GameCanvas.viewX - 64 + hw, GameCanvas.viewX + 64 - hw);
                    newy = GameCanvas.clampValue(posY, GameCanvas.viewY - 54 + hh, GameCanvas.viewY + 54);
                }

                if (newx != posX) {
                    setFlags(16);
                    posX = newx;
                    // Snapping to the limit drops the sub-pixel fraction.
                    velocity[4] = newx << 8;
                }
                if (newy != posY) {
                    setFlags(32);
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

    private void setPosition(int x, int y) {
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
            anchorX = 0;
            elapsed = 0;
            anchorY = 0;
            cycleCount = 0;
            // Clearing 0x40 lets advanceFrame run again. The same bit marks a pool slot as free.
            flags &= ~0x40;
            aiMode &= ~0x20;
            if ((flags & 0x20000000) != 0 && animation != null) {
                updateBounds2();
            }
            return true;
        }
        return false;
    }

    private void deactivate() {
        action = -1;
        nextAction = -1;
        anchorX = 0;
        elapsed = 0;
        anchorY = 0;
        cycleCount = 0;
        flags &= ~0x40;
        aiMode &= ~0x20;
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
        if (cycleCount >= 1 && anchorX == 0 && anchorY == 0) {
            return true;
        }
        return false;
    }

    final boolean isOnLastFrame() {
        if (animation != null && anchorX >= animation.frameCount(action) - 1) {
            return true;
        }
        return false;
    }

    final void drawFrame(int xPos, int yPos, int flags) {
        if (animation == null) {
            return;
        }
        int index = anchorX;
        if (action == 30 && typeId == 33) {
            animation.paintFrame(gfx, action, index, xPos, 6, flags, 0, 0);
            return;
        }
        animation.paintFrame(gfx, action, index, xPos, yPos, flags, 0, 0);
    }

    final void draw(boolean constantHeight) {
        if (animation == null) {
            return;
        }
        int xC = posX;
        int yC = posY;

        // Converts world to screen coordinates. The view corner of layer2 minus (64, 54) becomes
        // the origin, and 20 pixels are added downward. Example: corner (200, 100) with posX 210
        // and posY 120 draws at (74, 94).
        if (constantHeight) {
            int xor = GameCanvas.getCornerX(layer2);
            int yor = GameCanvas.getCornerY(layer2);
            int x = xor - 64;
            int y = yor - 54;

            xC -= x;
            yC -= y;
            xC += 0;
            yC += 20;
        }
        // aiMode is passed as the paint flags, which is why bit 1 carries facingLeft.
        drawFrame(xC, yC + ((flags & 0x100000) != 0 ? GameCanvas.pageIndex : 0), aiMode);
    }

    final void advanceFrame() {
        if ((flags & 0x40) != 0) {
            return;
        }
        if (animation == null) {
            return;
        }
        int indexTemp;
        int duration = animation.frameDuration(action, anchorX);
        // A duration of 0 holds the current frame indefinitely.
        if (duration == 0) {
            return;
        }
        anchorY++;
        elapsed++;
        if (anchorY < duration) {
            return;
        }
        anchorY = 0;

        anchorX++;
        // After the last frame, either the queued action starts or the loop restarts at frame 0
        // and cycleCount grows.
        if (anchorX >= animation.frameCount(action)) {
            if (nextAction >= 0) {
                setAnimation(nextAction);
            } else {
                anchorX = 0;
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

    static final Sprite create(Sprite2 ref, int tempAni, int posX, int posY, int horizDir) {
        return create(ref, tempAni, posX, posY, horizDir, 0, 0);
    }

    static final Sprite createWithFlags(Sprite2 ref, int tempAni, int posX, int posY, int horizDir, int matchFlags) {
        return create(ref, tempAni, posX, posY, horizDir, matchFlags, 0);
    }

    private static Sprite create(Sprite2 ref, int tempAni, int posX, int posY, int horizDir, int matchFlags, int Scale) {
        Sprite sprite;
        sprite = allocate();
        // 0x800 would make the sprite scroll with GameCanvas.deltaX in updateLayer.
        sprite.flags &= ~0x800;
        sprite.animation = ref;
        // After recycle the action is -1, so this always resets playback unless tempAni is -1.
        sprite.setAnimation(tempAni);
        sprite.posX = posX;
        sprite.posY = posY;
        sprite.layer2 = horizDir;
        sprite.aiMode = matchFlags;
        sprite.scale = Scale;
        sprite.cooldown2 = -1;
        sprite.animIndex = 0;
        return sprite;
    }

    final void recycle() {
        // A nonzero scale is handed to setPersistentFlag once and then zeroed, so a repeated
        // recycle does not pass it again.
        if (scale != 0) {
            setPersistentFlag(scale);
            scale = 0;
        }
        flags = 0;
        aiMode = 0;
        deactivate();
        removeChild();
        facingLeft = false;
        // markFree must come after flags = 0, or the free bits would be cleared again.
        markFree(this);
    }

    static final void resetPool() {
        for (int i = 0; i < attackTimer; i++) {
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
                attackTimer++;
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

    private static void markFree(Sprite moo) {
        moo.flags |= 0x40;
        moo.flags |= 0x1000;
    }

    static final void updateAll() {
        for (int i = 0; i < attackTimer; i++) {
            Sprite mo = actorPool[i];
            mo.update();
        }
    }

    private void update() {
        // From here on, allocate may hand this slot out again.
        if ((flags & 0x1000) != 0) {
            flags &= ~0x1000;
        }
        if ((aiMode & 0x80000) == 0 || !isOnLastFrame()) {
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
        if ((aiMode & 0x2000) != 0 && hasCycled()) {
            recycle();
        }
    }

    static final void updateGroup(int layer) {
        Sprite mo;
        for (int i = 0; i < attackTimer; i++) {
            mo = actorPool[i];
            if (mo.layer2 != layer) {
                continue;
            }
            mo.update();
        }
    }

    static final void updateLayer(int layer) {
        Sprite mo;
        for (int i = 0; i < attackTimer; i++) {
            mo = actorPool[i];
            // Free slots are skipped here. The update loops do visit them, but advanceFrame
            // returns early on 0x40.
            if (mo.layer2 != layer || (mo.flags & 0x40) != 0) {
                continue;
            }
            if (mo.facingLeft) {
                mo.aiMode |= 1;
            } else {
                mo.aiMode &= ~1;
            }

            // Finished one-shot sprites are not drawn while they wait for update to free them.
            if (mo.hasCycled() && (mo.aiMode & 0x2000) != 0) {
                continue;
            }

            if ((mo.aiMode & 0x40000) != 0) {
                // Clips to the current frame's box, centered on posX and reaching up from posY.
                // The clip is reset after drawing.
                GameCanvas.fillBoundsFromSprite(mo.animation, mo.action, actorPool[i].anchorX);
                GameCanvas.setClipRect(
                        mo.posX - (GameCanvas.anchorRect[2] >> 1),
                        mo.posY - GameCanvas.anchorRect[3],
                        GameCanvas.anchorRect[2] + 1,
                        GameCanvas.anchorRect[3]);
            }

            boolean constantHeight = (mo.aiMode & 0x20000) == 0 && (mo.flags & 0x400) == 0;
            if ((mo.flags & 0x800) != 0) {
                // deltaX is in pixels, shifted into the 1/256 units moveBy takes.
                mo.moveBy(GameCanvas.deltaX << 8, 0);
            }

            mo.animation.selectFrame(mo.animIndex);
            mo.draw(constantHeight);
            if ((mo.aiMode & 0x40000) != 0) {
                GameCanvas.setClipRegion(GameCanvas.graphics);
            }
        }
    }

    final void refresh(boolean constantHeight) {
        if ((flags & 0x40) != 0) {
            return;
        }
        if (facingLeft) {
            aiMode |= 1;
        } else {
            aiMode &= ~1;
        }

        // Requires animation to be non-null; only the 0x40 check comes before this call.
        animation.selectFrame(animIndex);

        draw(constantHeight);
        if (!hasCycled() || (aiMode & 0x2000) == 0) {
            draw(constantHeight);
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
        if (GameCanvas.isKeyPressed2(4240)) {
            addInput(1024);
        } else if (GameCanvas.isKeyHeld(4240)) {
            addInput(1025);
        }
        if (GameCanvas.isKeyPressed2(8768)) {
            addInput(2048);
        } else if (GameCanvas.isKeyHeld(8768)) {
            addInput(2050);
        }
        if (GameCanvas.isKeyHeld(16384)) {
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
        if (GameCanvas.isKeyHeld(33024)) {
            addInput(512);
        }
        if (GameCanvas.isKeyHeld(16398)) {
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
        activeFlags &= ~counterC;
        if ((GameCanvas.flagsBits & 1) != 0 || GameCanvas.isTransitioning()) {
            activeFlags = 0;
        }
    }

    static final boolean isLocked() {
        if ((GameCanvas.flagsBits & 1) != 0) {
            return true;
        }
        // Counts as locked only when counterC is exactly Integer.MAX_VALUE, meaning bits 0..30 are
        // all locked. A partial lock returns false.
        if (counterC == Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    static final void addLock(int b) {
        counterC |= b;
    }

    static final void removeLock(int b) {
        counterC &= ~b;
    }

    static final void clearLocks() {
        counterC = 0;
    }

    private static void addInput(int b) {
        activeFlags |= b;
    }

    private static boolean hasInput(int b) {
        if ((activeFlags & b) != 0) {
            return true;
        }
        return false;
    }

    private static void clearInputs() {
        activeFlags = 0;
    }

    final int getBottomY() {
        // Average of bounds[1] and bounds[3] less 18. Example: 40 and 80 give 42.
        return ((bounds[1] + bounds[3]) >> 1) - 18;
    }

    final boolean isPathClear(int y) {
        // Probes only when lastIndex is 2 and tickCount is at least 2, otherwise returns false.
        // Ground is checked at posX and 8 pixels further in the facing direction, and the result
        // is false if newY - y is under 104 at either point.
        if (lastIndex == 2 && tickCount >= 2) {
            int posLeft = 0;
            for (int i = 0; i < 2; i++) {
                int newY = findGround(posX + posLeft, posY, 8388616);
                if (newY - y < 104) {
                    return false;
                }

                posLeft += facingLeft ? -8 : +8;
            }
            return true;
        }
        return false;
    }

    public Sprite() {
    }

    private void resetToHome() {
        GameCanvas.fillBoundsFromSprite(animation, action, 0);
        adjustBoundsCenter(GameCanvas.anchorRect[2], GameCanvas.anchorRect[3]);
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
        mode2 = getTemplateValue(5);
        if ((flags & 0x400000) != 0) {
            // The motion state must exist before setPosition, so the position is stored in 1/256
            // pixel units.
            ensureMotionState();
        }
        adjustBoundsCenter(getTemplateValue(6), getTemplateValue(7));
        // setPosition shifts the existing bounds by the position change, which is why they are
        // sized first.
        setPosition(data[start + 2] << 8, data[start + 3] << 8);
        setAnimation(data[start + 5]);
        layer2 = getTemplateValue(9);
        // Records of 7 or fewer values leave extraData as it was.
        int len2 = len - 7;
        if (len2 > 0) {
            extraData = new short[len2];
            for (int i = 0; i < len2; i++) {
                extraData[i] = data[start + 7 + i];
            }
        }
        if (isMeleeType() && typeId != 11) {
            setHitBox(getSlot(3), getSlot(4), getSlot(1), getSlot(2));
        } else if (mode2 == 14) {
            short heading;
            heading = (short) (moveDir = getSlot(1)); // -1 means moving left
            startX = posX;
            // Example: slot 0 = 5 with moveDir -1 gives targetX = posX - 40.
            targetX = posX + 8 * ((moveDir == -1) ? -getSlot(0) : (int) getSlot(0));
            restoreKeyState();
            // If restoreKeyState leaves moveDir different from the loaded heading, the sprite
            // turns around.
            if (heading != moveDir) {
                reverseDirection();
            }
        } else if (mode2 == 28) {
            startX = posX;
            animFrame2 = posY;
        }
        if ((flags & 0x1000000) != 0) {
            behaviorFlags |= 4;
        }
        if ((flags & 0x800000) != 0) {
            saveState(posX, posY, data[start + 5]);
        }
        if (mode2 == 10) {
            performMoveBox();
        }
        phase = 0;
        // Types not listed here leave stats and children untouched.
        switch (typeId) {
            case 0:
                stats = new int[9];
                adjustBoundsCenter(12, 28);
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
                stats[2] = getRangeBonus();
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
                stats[2] = getRangeBonus();
                children = new Sprite[7];
                return;
            case 57:
                stats = new int[9];
                stats[2] = 3;
                return;
            case 66:
                stats = new int[31];
                stats[2] = getRangeBonus();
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
        if (mode2 == 4) {
            saveMarks();
        }
    }

    final void reset() {
        // facingLeft, hitPoints, typeId, mode2, layer2 and attackFlags are not cleared here.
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
        // A zero scale keeps a later recycle from calling setPersistentFlag.
        scale = 0;
        moveDir = 0;
        phase = 0;
        cooldown = 0;
        speed = 0;
        animIndex = -1;
        action = -1;
        anchorX = 0;
        anchorY = 0;
        elapsed = 0;
        aiMode = 0;
        nextAction = 0;
        cycleCount = 0;
        lastChecked = -1;
        linkedSprite = null;
        activeTicks = 0;
        endIndex = 0;
        chunkIndex = 0;
        cooldownA = 0;
        animFrame = 0;
        animIndex2 = 0;
        checkpointId = 0;
        aimIndex = 0;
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
        // Each typeId owns a row of stateTable starting at rowOffsets[typeId]; offset picks the
        // field within that row.
        return stateTable[rowOffsets[typeId] + offset];
    }
}
