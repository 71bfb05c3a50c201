import javax.microedition.lcdui.Graphics;

public final class Sprite {
    static Sprite instance;
    static short[] scratchShorts = new short[4];
    public int hitPoints;
    public int layer = 3;
    public int posX, posY;
    public short[] bounds = new short[4];
    public short[] altBounds;
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public static boolean stateFlag;
    public int attackFlags;
    public int typeId;
    public int mode2;
    public int layer2;
    private int targetIndex;
    public int[] stats = null;
    public int phase;
    public int cooldown;
    private int counter = 0;
    private int moveDir;
    public int scale = 1;
    public int startX, targetX;
    // Saved state: [0]=marker, [1..3]=position and layer, [4]=mode, [5]=facing,
    // [6..9] only for mode 16.
    public int[] animFrames;
    static int[] scratchInts = new int[6];
    static int lastIndex = -1;
    static int spareCount;
    static int selectedIndex = -1;
    static Sprite leader;
    static int mode = 6;
    static Sprite candidate;
    static int cameraX;
    static int pendingValue;
    static int focusIndex = -1;
    static boolean stepFlag;
    static boolean busyFlag = false;
    private static int moveFixedX;
    private static int freezeTimer;
    private short[] bodyBoxes = new short[4];
    private static short[] pathBufferStatic = new short[4];
    private static boolean clampEnabled;
    private int behaviorFlags;
    private static int contactFlags;
    private static int lastPlatformId;
    private static Sprite playerRef;
    private static Sprite cachedActor;
    private static int[] movedBounds = new int[4];
    private static int[] oldBounds = new int[4];
    private static short[] tmpShorts2 = new short[4];
    int animIndex = -1;
    int action = -1;
    int anchorX;
    int aiMode;
    Animation animation;
    static short[] frameTable;
    static Graphics drawGraphics;
    private static int chainSeed;
    private static final short[] dirMask = {1, 1, 0, 0};
    static int viewState;
    public int dropCount = 0;
    byte[][] cellMap;
    static byte[] byteBuffer;
    static int tickCount = 0;
    private static int cellTotal = 0;
    static int[] typeTable = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static int[] specialIds = {25, 26, 27};
    static int[] specialCounts = {2, 2, 1};
    private static int prevPhase;
    private static int effectCount;
    private static Sprite linkedSprite;
    int chunkIndex = 0;
    private static int[] sideOffsets = {-32, 0, 32};
    private int checkpointId;

    /**
     * Writes this type's row of the flat stateTable; getTile reads any row.
     */
    private void setTileIndex(int slot, int value) {
        stateTable[rowOffsets[typeId] + slot] = value;
    }

    static final int getTile(int row, int col) {
        return stateTable[rowOffsets[row] + col];
    }

    /**
     * The array is sized only on first use: 10 slots when mode2 is 16, otherwise 6. Slot 0 is
     * written last.
     */
    private void saveState(int x, int y, int z) {
        int slotCount = 6;
        int special = mode2 == 16 ? 1 : 0;
        if (animFrames == null) {
            if (special != 0) {
                slotCount = 10;
            }
            animFrames = new int[slotCount];
        }
        animFrames[1] = x;
        animFrames[2] = y;
        animFrames[3] = z;
        animFrames[5] = facingLeft ? 1 : 0;
        animFrames[4] = mode2;
        animFrames[0] = -1;
        if (special != 0) {
            animFrames[6] = checkpointId;
            animFrames[7] = targetIndex;
            animFrames[8] = prevPhase;
            animFrames[9] = effectCount;
        }
    }

    /**
     * Follows a chain of records from key getSlot(5), linked through getRecordC. Each record index
     * at or above cellTotal is skipped.
     */
    private void fillTileMap() {
        int recordIndex = findRecordByKey(getSlot(5));
        int tileW = getTemplateValue(6);
        int tileH = getTemplateValue(7);
        if (recordIndex > -1) {
            do {
                if (recordIndex < cellTotal) {
                    // Record coordinates relative to the bounds corner become cells. For example,
                    // x 70 with bounds[0] 30 and tileW 20 gives column 2. Cells beyond cellMap's
                    // size are ignored.
                    int col = (getRecordA(recordIndex) - bounds[0]) / tileW;
                    int row = (getRecordB(recordIndex) - bounds[1]) / tileH;
                    int unused = 0;
                    if (col < cellMap.length && row < cellMap[col].length) {
                        cellMap[col][row] = (byte) recordIndex;
                    }
                }
            } while ((recordIndex = findRecordByKey(getRecordC(recordIndex))) > -1);
        }
    }

    final void prepare() {
        int animId;
        if ((animId = getTemplateValue(2)) >= 0) {
            animation = GameCanvas.getItemImage(animId, getTemplateValue(3));
        }
        if (getWidth() < 0 || getHeight() < 0) {
            resetToHome();
        }
        updateRangeState();
        if ((flags & 0x20000000) != 0 && animation != null) {
            updateBounds2();
        }
        if (mode2 == 4) {
            layoutGrid(true);
            fillTileMap();
            registerId(attackFlags);
            restoreMarks();
            return;
        } else if (typeId == 6) {
            checkWeapon();
        }
    }

    /**
     * Kinds other than 0, 1 and 5 are ignored.
     */
    private static void tallyEvent(int kind) {
        switch (kind) {
            case 0:
                GameCanvas.savedSkillLevels[7]++;
                return;
            case 1:
                GameCanvas.savedSkillLevels[9]++;
                break;
            case 5:
                GameCanvas.savedSkillLevels[8]++;
                return;
            default:
                break;
        }
    }

    private void alignToFloor() {
        int height = getHeight();
        int midY = posY - (height >> 1);
        int groundY;
        int delta;
        // Starts from the sprite's vertical middle and snaps only when the ground is 1 to 3 pixels
        // away. moveBy takes 8.8 fixed point, so 3 becomes 768.
        if ((delta = (groundY = findGround(posX, midY, 8388616)) - posY) != 0 && Math.abs(delta) < 4) {
            moveBy(0, delta << 8);
        }
    }

    /**
     * cameraX holds the smallest distance seen so far, so callers must seed it before a search.
     */
    private static void considerCandidate(Sprite found, int dist) {
        if (dist < cameraX) {
            cameraX = dist;
            candidate = found;
        }
    }

    static final boolean inPhaseTwo() {
        if (mode == 2) {
            return true;
        }
        return false;
    }

    private static boolean hasTarget() {
        if (leader != null) {
            return true;
        }
        return false;
    }

    static final void resetMode() {
        mode = 6;
        leader = null;
    }

    private static void restoreMode() {
        mode = cameraX;
        leader = candidate;
    }

    static final void clearIfModeTwo() {
        switch (mode) {
            case 2:
                resetMode();
                break;
            default:
                break;
        }
    }

    final void draw() {
        // action is shifted by 20 for facing-left type 66 and restored at the end.
        int savedAction = action;
        if (typeId == 66 && facingLeft) {
            action += 20;
        }
        if (mode2 == 0xF) {
            // A zero template size is measured from the current frame once and cached through
            // setTileIndex.
            if (getTemplateValue(6) == 0 && getTemplateValue(7) == 0) {
                GameCanvas.fillBoundsFromSprite(animation, action, anchorX);
                setTileIndex(6, GameCanvas.anchorRect[2]);
                setTileIndex(7, GameCanvas.anchorRect[3]);
            }
            int viewLeft;
            // Parallax: the view left is scaled by getSlot(1)/getSlot(2). For example, viewX 164
            // with ratio 1/2 gives shift 50.
            int shift = (viewLeft = GameCanvas.viewX - 64) * getSlot(1) / getSlot(2);
            int x0 = posX - shift;
            int y0 = posY - (GameCanvas.viewY - 54);
            short step = getSlot(0);
            int halfW = getTemplateValue(6) >> 1;
            // Java % keeps the sign of x0, so start can be negative. Copies lying wholly left of 0
            // are skipped.
            int start = x0 % step;
            int end = 128 + halfW;
            // Repeat the frame across the view width
            for (; start < end; start += step) {
                if (start + halfW >= 0) {
                    drawFrame(start, y0, aiMode);
                }
            }
        } else if (layer <= 0 && (flags & 0x80) != 0) {
            if (animation == null) {
                return;
            }
            int drawX;
            int drawY;
            // Scrolls with the world's per-frame deltaX, converted to 8.8.
            if ((flags & 0x800) != 0) {
                moveBy(GameCanvas.deltaX << 8, 0);
            }
            if ((flags & 0x40000) != 0) {
                this.posY = GameCanvas.getCornerY(layer2);
                GameCanvas.fillBoundsFromSprite(animation, action, anchorX);
                this.posY += GameCanvas.anchorRect[3] >> 1;
            }
            drawX = posX;
            drawY = posY;
            if ((flags & 0x400) == 0) {
                int layerIdx;
                // Type 51 always uses layer 2's corner.
                int cornerX = GameCanvas.getCornerX(layerIdx = typeId == 51 ? 2 : layer2);
                int cornerY = GameCanvas.getCornerY(layerIdx);
                drawX = drawX - (cornerX - 64) + 0;
                drawY = drawY - (cornerY - 54) + 20;
            }
            int baseY = drawY + ((flags & 0x100000) != 0 ? GameCanvas.edgeOffset : 0);
            int frame;
            if ((frame = animIndex) < 0) {
                frame = getTemplateValue(4);
            }
            if (frame != -1) {
                animation.setFrame(frame);
            }
            if ((flags & 0x200000) != 0) {
                int hudY = GameCanvas.hudTop - (GameCanvas.viewY - 54);
                int barY;
                if (GameCanvas.inputState == 0) {
                    barY = hudY;
                    hudY = 20;
                    if (GameCanvas.isAutoPlaying()) {
                        hudY = 44;
                        barY -= 24;
                    }
                } else {
                    barY = 108 - hudY;
                    hudY += 20;
                }
                GameCanvas.setClipRect(0, hudY, 128, barY);
            }
            if (mode2 == 0x4) {
                drawGrid();
            } else {
                drawFrame(drawX, baseY, aiMode);
            }
            if ((flags & 0x2000) != 0) {
                // "- -60" adds 60.
                GameCanvas.drawBar(drawX - 25, baseY - getTemplateValue(7) - -60,
                        50, 10,
                        10,
                        stats[2], 16711680, 0);
                GameCanvas.setClipRegion(GameCanvas.graphics);
            }
            if (stats != null && stats[3] > 0) {
                int barValue;
                // Values from 128 draw green (0x00FF00), lower ones red.
                int barColor = (barValue = stats[3]) >= 128 ? 65280 : 16711680;
                GameCanvas.drawBar(drawX - 25, baseY - getTemplateValue(7) - -60 - 35,
                        50, 10, 255,
                        barValue, barColor, 0);
                GameCanvas.setClipRegion(GameCanvas.graphics);
            }
        }
        if (GameCanvas.isFlagEnabled(GameCanvas.currentLevel) && typeId == 35 && action == 9) {
            if (phase == 101 && chunkIndex < 80) {
                GameCanvas.cursorUnit = this;
            } else {
                GameCanvas.cursorUnit = null;
            }
        }
        action = savedAction;
    }

    private boolean tryInteract(int x, int y) {
        int cell;
        Sprite target;
        if ((target = GameCanvas.findSpriteById(cell = GameCanvas.cellValue(x, y, 0)))
                .checkCollision(this, x, y)) {
            return true;
        }
        return false;
    }

    private void applyPowerUp(Sprite source, Sprite target) {
        if (source == GameCanvas.hero) {
            if (lastIndex == 5) {
                target.setFlags(1048576);
                return;
            }
            if (lastIndex == 15) {
                target.setFlags(4194304);
                return;
            }
            target.chooseFacing();
            if (target.clearFlagIfSet(8)) {
                if (lastIndex == 7) {
                    target.setFlags(131072);
                    return;
                }
                target.setFlags(2097152);
            }
        }
    }

    /**
     * Only sprites with flag 0x80 block, and any nonzero result stores the blocker in playerRef
     * for releaseCandidate.
     */
    private int collide(Sprite other, short[] box) {
        int result = 0;
        if ((other.flags & 0x80) != 0) {
            if (other == GameCanvas.hero) {
                switch (mode2) {
                    case 8: {
                        checkBlock(other, this, box);
                        break;
                    }
                    default:
                        break;
                }
            }
            switch (other.mode2) {
                case 6:
                case 37:
                    if (this == GameCanvas.hero) {
                        if (other.isSpecialType()) {
                            applyPowerUp(this, other);
                        } else {
                            other.chooseFacing();
                        }
                    }
                    result = defaultFlags();
                    break;
                case 8:
                    result = checkBlock(this, other, box);
                    break;
                case 11:
                    result = defaultFlags();
                    break;
                case 14:
                    result = blockFlags();
                    break;
                case 29:
                    if (this == GameCanvas.hero && other.posY < GameCanvas.hero.posY - (GameCanvas.hero.getHeight() >> 1)) {
                        other.enterRecovery(true);
                    }
                    break;
                case 32:
                    result = passableFlags();
                    break;
                case 33:
                    if (this != GameCanvas.hero) {
                        result = defaultFlags();
                    }
                    break;
                case 35:
                case 38:
                    applyPowerUp(this, other);
                    break;
                default:
                    result = defaultFlags();
                    break;
            }
        }
        if (result != 0) {
            playerRef = other;
        }
        return result;
    }

    /**
     * Landing is refused if the mover rises faster than the platform, sits below the platform's y
     * less its per-frame step, or cannot claim it. A refused landing also releases the occupant.
     */
    private int checkBlock(Sprite mover, Sprite platform, short[] box) {
        if (mover.velocity[3] < 0 && mover.velocity[3] < platform.velocity[3]
                || mover.posY > platform.posY - (platform.velocity[3] >> 8)
                || !platform.tryClaim()) {
            platform.releaseOccupant();
            return 0;
        }
        return 1056;
    }

    private int passableFlags() {
        return 1056;
    }

    /**
     * Passes through while moving up.
     */
    private int blockFlags() {
        if (velocity[3] < 0) {
            return 0;
        }
        return defaultFlags();
    }

    private int defaultFlags() {
        return 1072;
    }

    private void releaseCandidate() {
        switch (playerRef.mode2) {
            case 14:
                if (playerRef.phase == 2
                        && !isFlankingTarget(playerRef)) {
                    playerRef.checkChargeHit(contactFlags);
                    playerRef = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Iterator over sceneSprites through the static chainSeed. It is not reentrant, and reset=true
     * restarts it. Every scanned platform (mode2 8) that is not returned has its occupant
     * released.
     */
    private Sprite findOverlap(boolean reset, short[] box) {
        if (reset) {
            chainSeed = 0;
        }
        if ((behaviorFlags & 0x100) != 0 && GameCanvas.hero.overlapsBox(box)) {
            return GameCanvas.hero;
        }
        if ((behaviorFlags & 0x200) != 0) {
            while (chainSeed < GameCanvas.sceneSpriteCount) {
                Sprite found = GameCanvas.sceneSprites[chainSeed];
                chainSeed++;
                if (found != null && found != this) {
                    if ((found.behaviorFlags & 4) != 0 && found.overlapsBox(box)) {
                        return found;
                    }
                    if (found.mode2 == 8) {
                        found.releaseOccupant();
                    }
                }
            }
        }
        return null;
    }

    private void copyBoundsTo(short[] box) {
        box[0] = bounds[0];
        box[1] = bounds[1];
        box[2] = bounds[2];
        box[3] = bounds[3];
    }

    /**
     * Clears the static per-move state before snapshotting bounds, because computeMovement and its
     * helpers share it between sprites.
     */
    private void resetPosition2() {
        if ((behaviorFlags & 0x1000000) != 0) {
            playerRef = null;
            cachedActor = null;
            moveFixedX = 0;
            freezeTimer = 0;
            copyBoundsTo(bodyBoxes);
            computeMovement();
        }
    }

    /**
     * Edge indices are 0=left, 1=top, 2=right, 3=bottom. axisA is 2 when moving right and 0 when
     * moving left; axisB is 3 when moving down and 1 when moving up.
     */
    private int resolveAxis(short[] box, short[] target, int axisA, int axisB) {
        int flags = 0;
        if (target[axisA] == box[axisA] && target[axisB] == box[axisB]) {
            return 0;
        } else {
            // Out-of-range targets are pinned to the pathBufferStatic limit on the moving edge and
            // reported as contact (4 horizontal, 8 vertical).
            if (clampEnabled) {
                if (target[axisA] < pathBufferStatic[0]
                        || target[axisA] > pathBufferStatic[2]) {
                    target[axisA] = pathBufferStatic[axisA];
                    flags = 4;
                }
                if (target[axisB] < pathBufferStatic[1]
                        || target[axisB] > pathBufferStatic[3]) {
                    target[axisB] = pathBufferStatic[axisB];
                    flags |= 8;
                }
            }
            // half is 1 for right and down moves, because those edges are exclusive. lo is then
            // the leading pixel row or column and hi the trailing one.
            int halfA = axisA >> 1;
            int halfB = axisB >> 1;
            int loA = box[axisA] - halfA;
            int loB = box[axisB] - halfB;
            int hiA = box[2 - axisA] - 1 + halfA;
            int hiB = box[4 - axisB] - 1 + halfB;
            int newLoA = target[axisA] - halfA;
            int newLoB = target[axisB] - halfB;
            // Cells are 8 pixels. For example, moving the right edge from 40 to 50 gives leading
            // pixel 39 (cell 4) and new pixel 49 (cell 6), so cells 5 and 6 are tested.
            int cellLoA = loA >> 3;
            int cellHiA = hiA >> 3;
            int newCellLoA = newLoA >> 3;
            int cellLoB = loB >> 3;
            int cellHiB = hiB >> 3;
            int newCellLoB = newLoB >> 3;
            // step is +1 for right or down and -1 for left or up, so endA and endB sit one cell
            // past the destination.
            int stepA = axisA - 1;
            int stepB = axisB - 2;
            int lastBlock = -1;
            int edgeFlag;
            // Walk the 8-pixel cells swept by the move until a blocking cell is found
            int cellA = (edgeFlag = cellLoB == newCellLoB ? 1 : 0) != 0 ? cellLoA + stepA : cellHiA;
            int endA = newCellLoA + stepA;
            int endB = newCellLoB + stepB;
            for (; cellA != endA; cellA += stepA) {
                if (edgeFlag == 0) {
                    edgeFlag = cellA == cellLoA + stepA ? 1 : 0;
                }
                int edge2 = edgeFlag == 0 ? 1 : 0;
                int cellB = edgeFlag != 0 ? cellHiB : cellLoB + stepB;
                while (cellB != endB) {
                    if (edge2 == 0) {
                        edge2 = cellB == cellLoB + stepB ? 1 : 0;
                    }
                    int cellBits = cellFlags(cellA, cellB);
                    // While rising, cells with bit 0x40000000 lose their vertical block, so they
                    // can be passed from below.
                    if (velocity[3] < 0) {
                        if ((cellBits & 0x40000000) != 0) {
                            cellBits &= -9;
                        }
                    }
                    int masked = cellBits & -1048577;
                    if (edge2 == 0 || (masked & 8) == 0) {
                        if (edgeFlag != 0 && (masked & 4) != 0) {
                            int outFlags;
                            if ((masked & 0x40000) != 0
                                    && (behaviorFlags & 0x8000) != 0) {
                                if (tryInteract(cellA, cellB)) {
                                    flags |= 0x40000;
                                    cellB += stepB;
                                    continue;
                                } else {
                                    outFlags = flags | 4;
                                }
                            } else {
                                outFlags = flags | 4;
                            }
                            // dirMask snaps to the near face of the blocking cell. Moving right
                            // into cell 6 gives 48; moving left into cell 6 gives 56.
                            target[axisA] = (short) (cellA + dirMask[axisA] << 3);
                            return outFlags;
                        }
                        cellB += stepB;
                        continue;
                    } else if ((masked & 0x80000) != 0
                            && (behaviorFlags & 0x8000) != 0) {
                        if (cellB == cellLoB + stepB) {
                            if (tryInteract(cellA, cellB)) {
                                flags |= 0x80000;
                                if (velocity[3] < 0) {
                                    flags |= 8;
                                } else if (lastBlock != cellB && velocity[3] > 0) {
                                    cellB += stepB;
                                }
                            } else {
                                flags |= 8;
                            }
                        }
                    } else {
                        lastBlock = cellB;
                        flags |= 8;
                    }
                    // After a vertical hit, endB shrinks so later columns stop at the same row.
                    target[axisB] = (short) (cellB + dirMask[axisB] << 3);
                    endB = cellB + stepB;
                    break;
                }
            }
            return flags;
        }
    }

    /**
     * Second pass over sprites. It runs on the target that resolveAxis already clipped, so tile
     * and sprite limits combine.
     */
    private int resolveSweep(short[] box, short[] target, int axisA, int axisB) {
        int hit = 0;
        int dA = target[axisA] - box[axisA];
        int dB = target[axisB] - box[axisB];
        lastPlatformId = -1;
        // A zero move is still checked when behaviorFlags has 0x100000.
        if (dA == 0 && dB == 0 && (behaviorFlags & 0x100000) == 0) {
            return 0;
        } else {
            Sprite blocker = findOverlap(true, target);
            while (blocker != null) {
                int result;
                // collide results: 0x400 blocks, 0x20 allows a vertical clamp, 0x10 allows a
                // horizontal clamp. 1072 (0x430) clamps both axes; 1056 (0x420) clamps only
                // vertically.
                if (((result = collide(blocker, target)) & 0x400) != 0) {
                    int i5;
                    // Clamp the vertical move to the blocker's edge
                    if ((result & 0x20) != 0 && dB != 0
                            && ((i5 = blocker.bodyBoxes[4 - axisB] - box[axisB]) < dB && i5 >= 0
                            || i5 > dB && i5 <= 0
                            || (result & 0x20000) != 0)) {
                        dB = i5;
                        target[axisB] = (short) (box[axisB] + dB);
                        hit |= 0x28;
                        // Recording the blocker here stops the horizontal clamp below from also
                        // firing against the same sprite.
                        lastPlatformId = blocker.attackFlags;
                    }
                    int i6;
                    if (lastPlatformId != blocker.attackFlags && (result & 0x10) != 0 && dA != 0
                            && ((i6 = blocker.bodyBoxes[2 - axisA] - box[axisA]) < dA && i6 >= 0
                            || i6 > dA && i6 <= 0)) {
                        dA = i6;
                        target[axisA] = (short) (box[axisA] + dA);
                        hit |= 0x14;
                    }
                    if ((result & 0x2000) != 0) {
                        hit |= 0x2000;
                    }
                } else if ((result & 0x200) != 0) {
                    hit |= 0x200;
                }
                // findOverlap tests the hero before resuming its scan, so asking again after the
                // hero would return the hero forever.
                if (blocker != GameCanvas.hero) {
                    blocker = findOverlap(false, target);
                } else {
                    blocker = null;
                }
            }
            return hit;
        }
    }

    /**
     * Velocity is 8.8 fixed point; >>8 gives whole pixels. Boxes with zero width or height are not
     * moved at all.
     */
    private void computeMovement() {
        contactFlags = 0;
        if (bodyBoxes[0] != bodyBoxes[2] && bodyBoxes[1] != bodyBoxes[3]) {
            int dx = velocity[2];
            int dy = velocity[3];
            // With behaviorFlags bit 1 and no upward speed, the move becomes a 6-pixel (1536 >> 8)
            // downward probe for ground.
            if (velocity[3] >= 0 && (behaviorFlags & 1) != 0) {
                contactFlags |= 1;
                dy = 1536;
            }
            int signX = dx >= 0 ? 2 : 0;
            int signY = dy >= 0 ? 3 : 1;
            int stepX = Math.abs(dx) >> 8;
            int stepY = Math.abs(dy) >> 8;
            if (signX == 0) {
                stepX = -stepX;
            }
            if (signY == 1) {
                stepY = -stepY;
            }
            System.arraycopy(bodyBoxes,  0, tmpShorts2,  0, 4);
            tmpShorts2[signX] += stepX;
            tmpShorts2[signY] += stepY;
            int axisHit = resolveAxis(bodyBoxes, tmpShorts2, signX, signY);
            contactFlags |= axisHit;
            movedBounds[0] = tmpShorts2[0];
            movedBounds[1] = tmpShorts2[1];
            movedBounds[2] = tmpShorts2[2];
            movedBounds[3] = tmpShorts2[3];
            if ((behaviorFlags & 0x300) != 0) {
                int sweepHit = resolveSweep(bodyBoxes, tmpShorts2, signX, signY);
                contactFlags |= sweepHit;
            }
            if (playerRef != null) {
                releaseCandidate();
            }
            oldBounds[0] = bodyBoxes[0];
            oldBounds[1] = bodyBoxes[1];
            oldBounds[2] = bodyBoxes[2];
            oldBounds[3] = bodyBoxes[3];
            movedBounds[0] = tmpShorts2[0];
            movedBounds[1] = tmpShorts2[1];
            movedBounds[2] = tmpShorts2[2];
            movedBounds[3] = tmpShorts2[3];
            int dA = movedBounds[signX] - oldBounds[signX];
            int dB = movedBounds[signY] - oldBounds[signY];
            // If the probe ran its full length nothing was hit. With flag 8 the move is cancelled
            // and contact bit 1 is swapped for bit 2. If the probe was cut short, bit 1 is
            // cleared.
            int onFloor = (contactFlags & 1) != 0 ? 1 : 0;
            int spare = 0;
            if (onFloor != 0) {
                if (dB == dy >> 8) {
                    if ((behaviorFlags & 0x8) != 0) {
                        dA = 0;
                        dB = 0;
                        contactFlags &= -2;
                        contactFlags |= 2;
                    }
                } else {
                    contactFlags &= -2;
                }
            }
            if (velocity[3] >= 0) {
                // << 8 >> 8 keeps the low 24 bits, sign-extended from bit 23.
                int probeX = (posX << 8 >> 8) + dA;
                int probeY = (posY << 8 >> 8) + dB;
                int floorY;
                // With bit 1 the sprite snaps to the slope floor both up and down. Without it, the
                // sprite is only pulled up onto a floor above the probe point.
                if ((floorY = findFloorY(probeX, probeY)) >= 0
                        && ((behaviorFlags & 1) != 0
                        || (behaviorFlags & 1) == 0 && floorY < probeY)) {
                    dB += floorY - probeY;
                    contactFlags |= 8;
                }
            }
            // Results are stored back in 8.8 fixed point for the caller.
            if (behaviorFlags != 0) {
                moveFixedX = dA << 8;
                freezeTimer = dB << 8;
            }
            if ((contactFlags & 8) != 0 && dy > 0) {
                contactFlags |= 0x100000;
            }
            return;
        }
    }

    /**
     * Scans down one 8-pixel cell at a time until a cell matches mask or lastRow. Only a mask of
     * exactly 8 is refined to a slope surface, so alignToFloor's 0x800008 returns a cell top.
     */
    private int findGround(int x, int y, int mask) {
        int cellX = x >> 3;
        int cellY = y >> 3;
        int unusedCounter = 0;
        int cellBits;
        for (; cellY < GameCanvas.lastRow && ((cellBits = cellFlags(cellX, cellY)) & mask) == 0;
                cellY++) { }
        int groundY = cellY << 3;
        int floorY;
        if (mask == 8 && (floorY = findFloorY(cellX << 3, cellY << 3)) != -1) {
            groundY = floorY;
        }
        return groundY;
    }

    /**
     * Refreshes bodyBoxes from bounds as a side effect. Strict comparisons mean boxes that only
     * touch do not overlap.
     */
    private boolean overlapsBox(short[] box) {
        copyBoundsTo(bodyBoxes);
        if (bodyBoxes[0] < box[2] && bodyBoxes[1] < box[3]
                && bodyBoxes[2] > box[0] && bodyBoxes[3] > box[1]) {
            return true;
        }
        return false;
    }

    private int flagsForCell(int x, int y) {
        int cell;
        Sprite blocker;
        cachedActor = blocker = GameCanvas.getSprite(cell = GameCanvas.cellValue(x, y, 0));
        switch (blocker.mode2) {
            case 4:
                behaviorFlags |= 0x8000;
                // 2883596 is 0x2C000C: both block bits (12) plus 0x40000, 0x80000 and 0x200000.
                // Setting behaviorFlags 0x8000 lets resolveAxis call tryInteract on these cells.
                return 2883596;
            case 14:
                return 12;
            default:
                return 12;
        }
    }

    private int cellFlags(int x, int y) {
        int probe = 1;
        if (this == GameCanvas.hero && isGameOver()) {
            probe = 3;
        }
        int cellVal = GameCanvas.cellValue(x, y, probe);
        // Java uses only the low 5 bits of an int shift count, so cellVal wraps modulo 32. Only 31
        // yields a non-positive bit.
        int bit = 1 << cellVal;
        int flagsOut = 0;
        // Cells that cellValue reports as enabled take their flags from the sprite occupying them
        // instead of the tile masks.
        if (GameCanvas.isCellEnabled(x, y) && bit > 0) {
            int result;
            return result = 0 | flagsForCell(x, y);
        }
        if ((bit & 0) != 0) {
            flagsOut = 0 | 0x80000 | 0x40000;
        }
        if ((bit & 0x380c0) != 0) {
            flagsOut |= 4;
        }
        // Cell value 15 blocks vertically only for the hero.
        if ((bit & 0x38140) != 0 && (this == GameCanvas.hero || cellVal != 15)) {
            flagsOut |= 8;
        }
        if ((bit & 0x40400000) != 0) {
            flagsOut |= 0x40000008;
        }
        if ((bit & 0x20000000) != 0) {
            flagsOut |= 4194304;
        }
        if ((bit & 0x3e00) != 0) {
            flagsOut |= 8388608;
        }
        return flagsOut;
    }

    // Returns the floor surface y under (x, y), following slopes, or -1 if none.
    private static int findFloorY(int x, int y) {
        int cellX = x >> 3;
        int cellY = y - 1 >> 3;
        int cellVal = GameCanvas.cellValue(cellX, cellY, 1);
        int bit;
        if (((bit = 1 << cellVal) & 0x1e0c01bf) == 0) {
            int subY;
            if ((subY = y & 7) > 1 && subY < 7) {
                return -1;
            }
            cellY = y + 1 >> 3;
            cellVal = GameCanvas.cellValue(cellX, cellY, 1);
            if (((bit = 1 << cellVal) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((bit & 0x100) != 0) {
            cellY--;
            cellVal = GameCanvas.cellValue(cellX, cellY, 1);
            if (((bit = 1 << cellVal) & 0x1e0c01bf) == 0) {
                cellY++;
                cellVal = GameCanvas.cellValue(cellX, cellY, 1);
                bit = 1 << cellVal;
            }
        }
        int resultY;
        if ((bit & 0x1e0c00bf) != 0) {
            int offX = x & 7;
            // Mirror mode reflects the in-cell x to 8 - offX, so offX then runs 1..8.
            if (GameCanvas.mirrorMode) {
                offX = 8 - offX;
                contactFlags |= 0x40;
            } else {
                contactFlags |= 0x80;
            }
            if ((bit & 0x1e00000f) != 0) {
                // Worked example: cellVal 2 at cellY 10 with offX 4 gives 80 + (16 + 4) / 4 = 85.
                resultY = (cellY << 3)
                        + ((cellVal
                        - ((bit & 0xf) != 0 ? 0 : 25) << 3)
                        + offX) / 4;
            } else if ((bit & 0xc0030) != 0) {
                resultY = (cellY << 3)
                        + ((cellVal
                        - ((bit & 0x30) != 0 ? 4 : 18) << 3)
                        + offX) / 2;
                contactFlags |= 0x100;
            } else {
                resultY = (cellY << 3) + 4;
            }
        } else {
            resultY = cellY << 3;
        }
        return resultY;
    }

    /**
     * Returns an 8-pixel cell index from bounds[1] and bounds[3]. With 40 and 72: side 0 gives 4,
     * side 1 gives 7, side 2 gives 9.
     */
    private int getEdgeX(int side) {
        int edgeX;
        if (side == 0) {
            edgeX = bounds[1] - 4;
        } else if (side == 1) {
            edgeX = bounds[1] + (bounds[3] - bounds[1] >> 1);
        } else {
            edgeX = bounds[3];
        }
        return edgeX >> 3;
    }
}
