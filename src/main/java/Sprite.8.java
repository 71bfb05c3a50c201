public final class Sprite {
    static Sprite instance;
    static short[] tmpShorts = new short[4];
    static short[] scratchShorts = new short[4];
    static short[] scratchShortsC = new short[4];
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] shortParams;
    public int[] velocity;
    public int flags;
    public boolean facing;
    public int attackFlags;
    public int variant;
    public int typeId;
    public int mode;
    public int layer2;
    private int rowCount;
    public int[] intParams = null;
    public Sprite[] children = null;
    public int phase;
    public int cooldown;
    public int counter2 = 0;
    private int counterA = 0;
    private Sprite owner;
    public int scale = 1;
    static int globalCount;
    public int startX;
    public int targetX;
    public int animFrame2;
    public int endY;

    public int[] animFrames;
    static int lastIndex = -1;
    static int globalTimer;
    static int globalTotal;
    static int globalIndex;
    static int globalOffset = 0;
    static int globalSelection = -1;
    static Sprite selected;
    static int globalLimit;
    static boolean active;
    static boolean locked;
    static int focusIndex = -1;
    static int lastKey = -1;
    static int lastX;
    static int lastY;
    static int pendingIndex = -1;
    private short[] bodyBoxes = new short[4];
    private int behaviorFlags;
    private static Sprite playerRef;
    private static int[] tmpInts = new int[4];
    private static int[] tmpInts2 = new int[4];
    private static short[] tmpShorts2 = new short[4];

    int animIndex = -1;
    int action = -1;
    int animCount;
    Sprite2 animation;
    public static int[] dirTable = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    public int dropCount = 0;
    private static int[] stepOffsets = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
    byte[][] cellMap;
    private static short[] idKeys;
    private static int[] idValues;
    private static int idCount = 0;
    static byte[] byteTable;
    private static int[] table = new int[256];

    private static int[] cellCounts = new int[5];
    static final int[][] typeData = {new int[0], new int[0], new int[0], {9095, -1}, new int[0], new int[0], new int[0],
            {67109833, -8}, new int[0], {33588673, 0, 16777226, 0, 82186, 511}, {67110337, 0}};
    static final int[] edgeOffsets = {-1536, -1536, 1536, 512};
    private static boolean busyFlag;

    private void dropCarried(int i) {
        if (owner != null && counter2 > 0) {
            // The countdown only advances on ticks where GameCanvas.isDragPending() is true.
            if (GameCanvas.isDragPending()) {
                counter2--;
            }
            if (counter2 == 0) {
                int col = recordX(i);
                int y = GameCanvas.viewY - 54;
                int row = findGround(col, GameCanvas.hero.posY, 8);

                // Positions are in 1/256 pixel units.
                owner.setPosition(col << 8, y << 8);

                Sprite sprite = owner.spawnAt(col, row, 20);

                sprite.flags |= 0x800;
                owner.animation = GameCanvas.getItemImage(10, 2);
                owner.setAnimation(16);
                owner.beginAttack(col, row, 256, 1152);
                owner.flags |= 0x800;
                owner = null;
                // Moves to the next record pair for the next launch.
                counterA++;
            }
        }
    }

    private void launchAttack(int recordIndex) {
        short[] record = GameCanvas.recordTable[recordIndex];
        // Nothing new starts while a launched sprite is still held.
        if (owner != null) {
            return;
        }
        if (counter2 > 0) {
            if (GameCanvas.isDragPending()) {
                counter2--;
            }
            if (counter2 == 0) {
                owner = createByType(46, posX + 8, posY - 5);
                owner.mode = 29;
                owner.flags |= 0x20000;
                owner.animation = GameCanvas.getItemImage(13, 2);
                owner.setAnimation(0);
                int col = recordX(recordIndex);
                int y = GameCanvas.viewY - 54;

                GameCanvas.fillBoundsFromSprite(owner.animation, 0, 0);
                int y2 = y + GameCanvas.spriteBounds[3];

                owner.setPosition(col << 8, y2 << 8);
                // Delay before dropCarried releases the sprite.
                counter2 = 6;
            }
        } else {
            // Records are read in pairs indexed by counterA. A delay of 0 is raised to 1 so a
            // countdown still runs.
            counter2 = record[(counterA << 1) + 0];
            if (counter2 == 0) {
                counter2 = 1;
            }
        }
    }

    final void prepareState() {
        flags |= 0xa0;
        phase = 7;
        if (typeId == 49) {
            setSlot(0, 1024);
            setSlot(1, 0);
            // Slot 2 holds a record index, and a negative value stops launchAttack. For type 49 a
            // zero slot takes the index from animTypes, and any other value turns it off.
            if (getSlot(2) == 0) {
                setSlot(2, GameCanvas.animTypes[GameCanvas.chosenIndex - 1]);
            } else {
                setSlot(2, -1);
            }
        }
        setRangeX(-getSlot(0), getSlot(0));
        setRangeY(-getSlot(1), getSlot(1));
        behaviorFlags |= 0x40;
        counterA = 0;
        short recordIndex;
        if ((recordIndex = getSlot(2)) >= 0) {
            launchAttack(recordIndex);
        }
    }

    final void stopAndRelease() {
        phase = 2;
        resetVelocity();
        if (owner != null) {
            GameCanvas.releaseSprite(owner);
            owner = null;
        }
    }

    private void processInput() {
        short note;
        if ((note = getSlot(3)) < 0) {
            return;
        }
        if (typeId == 49) {
            applyCost(note, 30);
            if (lastIndex != 10) {
                GameCanvas.hero.launchJump(1, 9, 1536, 2048, 0, 256);
                return;
            }
        } else if (note > 0) {
            GameCanvas.hero.startTargetedMove(this, note, false);
        }
    }

    public final void setEntry(int entry, int duration) {
        // Fixed point with 8 fraction bits, as used for velocity elsewhere.
        velocity[0] = entry << 8;
        setRangeX(-2304, 2304);
        counter2 = duration;
        targetX = posX;
        phase = 31;
    }

    private void updateState2() {
        // Releases the hero once it leaves this sprite's box, clearing the bit tryClaim set on it.
        if (owner != null) {
            if (!isWithinReach(this)) {
                owner = null;
                GameCanvas.hero.flags &= 0xefffffff;
            }
        }
        switch (phase) {
        case 0:
            behaviorFlags |= 0x1000004;
            computeRowRange();
            // Starts on the step whose slot is animFrame2: 0 gives step 0, 1 gives 10, 2 gives 8,
            // 3 gives 6.
            dropCount = (12 - 2 * animFrame2) % 12;

            // Converts a slot value in thousandths to a count at 12 per unit, rounded. E.g. 250
            // gives 3 and 1000 gives 12. Values under 42 give 0, and setCountdown2 then leaves
            // phase unchanged.
            setCountdown2((readStepInput() * 12 + 500) / 1000);

            setAnimation(dirTable[dropCount]);
            cooldown = 0;
            break;
        case 3:
            if (hasCycled()) {
                advanceStep();
            }
            break;
        case 4:
            if (--counterA <= 0) {
                finishStep();
            }
            break;
        }
    }

    private void finishStep() {
        updateDirection();
        phase = 3;
    }

    private void advanceStep() {
        updateDirection();
        int step;
        // Odd steps carry no slot, so the direction advances again to reach an even step.
        if ((step = readStepInput()) == -1) {
            updateDirection();

        } else {
            setCountdown2((step * 12 + 500) / 1000);
        }
    }

    /**
     * Walks dropCount around the 12-step cycle so that only slots animFrame2..endY are visited.
     * When an even step reaches endY it jumps 4*(3-endY) steps; e.g. endY=2 at step 4 goes to 8,
     * then 9. When it reaches animFrame2 it jumps 4*animFrame2; e.g. animFrame2=1 at step 10 goes
     * to 14, then 15, which wraps to 3.
     */
    private void updateDirection() {
        // With a single usable slot the direction never changes.
        if (animFrame2 == endY) {
            return;
        }

        if (stepSide() == endY) {
            dropCount += 4 * (3 - endY);
        } else if (stepSide() == animFrame2) {
            dropCount += 4 * animFrame2;
        }

        if (stepSide() != endY || animFrame2 != endY || stepSide() != animFrame2) {
            dropCount++;
        }

        if (dropCount >= dirTable.length) {
            dropCount %= dirTable.length;
        }
        setAnimation(dirTable[dropCount]);
    }

    /**
     * phase moves to 4 only for a positive count. Zero or negative keeps the current phase.
     */
    private void setCountdown2(int instance) {
        counterA = instance;
        if (counterA > 0) {
            phase = 4;
        }
    }

    /**
     * Even steps read slot stepOffsets[dropCount], which is the same index stepSide gives. Odd
     * steps have no slot and return -1.
     */
    private int readStepInput() {
        if (stepOffsets[dropCount] == -1) {
            return -1;
        }
        return getSlot(stepOffsets[dropCount]);
    }

    /**
     * Maps even steps to a slot index along a triangle: steps 0,2,4,6,8,10 give 0,1,2,3,2,1. Odd
     * steps give -1.
     */
    private int stepSide() {
        if ((dropCount & 1) != 0) {
            return -1;
        }

        return 3 - Math.abs(dropCount - 6) / 2;
    }

    /**
     * animFrame2 becomes the number of leading -1 slots among 0..3, and endY the last slot before
     * the trailing -1 run. E.g. slots -1,5,7,-1 give animFrame2=1 and endY=2. If all four are -1,
     * animFrame2=4 and endY stays 3.
     */
    private void computeRowRange() {
        animFrame2 = 0;
        endY = 3;
        for (int i = 0; i < 4; i++) {
            if (getSlot(i) != -1) {
                break;
            }
            animFrame2 = i + 1;
        }
        for (int i = 4; --i > animFrame2;) {
            if (getSlot(i) != -1) {
                break;
            }
            endY = i - 1;
        }
    }

    private void attachGraphic(Sprite2 graphic, int anim) {
        flags |= 0x20000;
        animation = graphic;
        setAnimation(anim);
        mode = 3;
        behaviorFlags = 0;
    }

    private void enterState(int state) {
        flags |= 0x20000;
        setAnimation(state);
        mode = 3;
        behaviorFlags = 0;
    }

    private void enterRecovery(int sequence) {
        flags |= 0x20000;
        setAnimation(sequence);
        mode = 12;
        behaviorFlags = 0;
    }

    private void releaseIfActive() {
        if (hasCycled()) {
            GameCanvas.releaseSprite(this);
        }
    }

    private void resetPosition() {
        if (hasCycled()) {
            mode = animFrames[4];
            clearBusyFlags();
        }
    }

    private void setFirstValue(int value) {
        animFrames[0] = value;
    }

    // Spreads marked cells (-2) to their neighbours, one step per call
    private void propagateFill() {
        if (phase == 0) {
            phase = 2;

            return;
        }
        if (phase == 6) {
            short rows = getSlot(3);
            short cols = getSlot(4);
            boolean changed = false;
            // A cell marked -2 during this scan at a later row or column is spread in the same
            // call, so one call can cover more than one step. Spreading reaches row-1, row+1 and
            // col+1 only.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    if (cellMap[row][col] == (byte) 254) {
                        queueCell(row + 1, col);
                        queueCell(row - 1, col);
                        queueCell(row, col + 1);
                        // -3 marks a spread cell. checkCollision treats it as solid and saveMarks
                        // records it.
                        cellMap[row][col] = (byte) 253;
                        changed = true;
                    }
                }
            }
            // Once no -2 cell remains, the grid leaves phase 6 and clears the flags set when the
            // spread began.
            if (!changed) {
                flags &= ~0xa0000;
                phase = 2;
            }
        }
    }

    /**
     * Only empty (-1) cells inside the rows x cols grid are passed on. spawnPiece then turns them
     * into -2.
     */
    private void queueCell(int row, int col) {
        if (row < 0 || row >= getSlot(3) || col < 0 || col >= getSlot(4)) {
            return;
        }
        if (cellMap[row][col] != -1) {
            return;
        }
        spawnPiece(row, col, 15, layer2);
    }

    private boolean checkCollision(Sprite sprite, int col, int row) {
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        // col and row are in 8-pixel tiles. They become pixel offsets from the grid's top-left
        // before division by the cell size. The point must lie inside bounds so that dx and dy
        // index cellMap.
        int cx = (col << 3) - bounds[0];
        int cy = (row << 3) - bounds[1];
        int dx = cx / cellW;
        int dy = cy / cellH;
        if (cellMap[dx][dy] == -3) {
            return true;
        }
        // This local flags shadows the field. It holds the option bits from slot 0, while
        // this.flags is the field set below.
        short flags = getSlot(0);
        if (sprite == GameCanvas.hero) {
            if ((flags & 1) != 0 && isTouchingHazard()) {
                if (isFlankingTarget(this)) {
                    return false;
                } else {
                    if (lastIndex == 5) {
                        GameCanvas.hero.setFlags(1);
                        GameCanvas.hero.flags |= 0x40;
                    }

                    spawnPiece(dx, dy, -1, 12);
                    return true;
                }
            } else if ((flags & 2) != 0 && overlapsTarget(dx, dy)) {
                spawnPiece(dx, dy, -1, 12);
                return true;
            } else if ((flags & 4) != 0 && sprite.typeId == 0
                    && isTargetLocked()) {
                lastKey = attackFlags;
                spawnPiece(dx, dy, -1, 12);
                return true;
            }
        }
        if ((sprite.typeId == 13 || sprite.typeId == 26)
                && sprite.phase == 5) {

            spawnPiece(dx, dy, -1, 12);
            return true;
        } else if ((flags & 8) != 0 && sprite.isSpecialHost()) {

            // Bit 8 starts a spread instead of breaking the cell. Returning false lets the sprite
            // pass this frame.
            queueCell(dx, dy);
            this.flags |= 0xa0000;
            this.phase = 6;
            return false;
        }
        return false;
    }

    private boolean isTouchingHazard() {
        return isHeldState();
    }

    private boolean overlapsTarget(int col, int row) {
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int x = bounds[0] + col * cellW;
        int y = bounds[1] + row * cellH;
        setBounds(scratchShorts, x, y, x + cellW, y + cellH);
        // The cell must overlap either the hero's box or that box shifted by its horizontal
        // velocity, and only while velocity[3] is negative.
        if (rectsOverlap(GameCanvas.hero.bounds, scratchShorts)) {
            if (GameCanvas.hero.velocity[3] < 0) {
                return true;
            }
        }
        // Velocity is in 1/256 pixel units, hence the shift by 8.
        setBounds(scratchShortsC, GameCanvas.hero.bounds[0] + (GameCanvas.hero.velocity[2] >> 8),
                GameCanvas.hero.bounds[1],
                GameCanvas.hero.bounds[2] + (GameCanvas.hero.velocity[2] >> 8),
                GameCanvas.hero.bounds[3]);
        if (rectsOverlap(scratchShortsC, scratchShorts)) {
            if (GameCanvas.hero.velocity[3] < 0) {

                return true;
            }
        }
        return false;
    }

    private boolean isTargetLocked() {
        if ((lastKey != -1 && lastKey != attackFlags)
                || lastIndex != 7) {

            return false;
        }
        return true;
    }

    // True when a's top is not above b's bottom and the horizontal offset fits within the wider span
    private static boolean rectsOverlap(short[] a, short[] b) {
        if (a[1] < b[3]) {
            return false;
        }
        int dminX = (b[0] - a[0]);
        int dmaxX = (b[2] - a[2]);
        int maxAx = Math.max(b[2] - b[0], a[2] - a[0]);
        if (Math.abs(Math.max(dmaxX, dminX)) <= maxAx) {
            return true;
        }
        return false;
    }

    private void spawnPiece(int dx, int dy, int spawnTag, int number) {
        // The sound plays at most once per 5 counts of GameCanvas.frameCounter.
        if (GameCanvas.frameCounter <= 0) {
            GameCanvas.playSoundSlot(1);
            GameCanvas.frameCounter = 5;
        }
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int left = bounds[0] + dx * cellW;
        int top = bounds[1] + dy * cellH;
        // New sprites are anchored at the bottom centre of the cell.
        int cx = left + (cellW >> 1);
        int cy = top + cellH;
        short slot = getSlot(1);

        Sprite sprite = createWithFlags(animation, slot, cx, cy, number,
                8192);
        if (spawnTag >= 0) {
            sprite.addSlot(spawnTag, cx, cy, number, 8192);
        }
        setBounds(scratchShorts, left, top, left + cellW, top + cellH);
        GameCanvas.markTiles(3, getTemplateValue(12), scratchShorts);
        // The old value is read before the cell becomes -2, so a stored stage spawns its piece
        // once.
        byte stage = cellMap[dx][dy];
        cellMap[dx][dy] = (byte) 254;
        if (stage >= 0) {
            int typeId;
            if (GameCanvas.drawDirtyRegion(GameCanvas.keyStates, stage, -1)) {
                typeId = getRecordD(stage);
                Sprite spawned = createByType(typeId, cx, cy);
                spawned.setTint(0x2000000, stage);
                initPiece(spawned);
            }
        }
    }

    private static void initPiece(Sprite sprite) {
        sprite.ensureMotionState();
        switch (sprite.typeId) {
        case 2:
            sprite.setStun(12, 7);
            sprite.behaviorFlags = 16777280;
            sprite.setRangeX(-1280, 1280);
            sprite.setRangeY(-1280, 1280);
            sprite.flags |= 0xa0010;
            break;
        case 8:
            sprite.behaviorFlags = 16777217;
            break;

        }

        // Applied to every piece after its type-specific setup.
        sprite.setPauseTimer(6);
        sprite.flags |= 0x80;
    }

    private void layoutGrid(boolean setPos) {
        short rows = getSlot(3);
        short cols = getSlot(4);
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int gridW = rows * cellW;
        int gridH = cols * cellH;
        int snapX = (posX / cellW) * cellW;
        int snapY = (((posY - (cellH >> 1)) / cellH) * cellH);
        if (setPos) {

            // Snaps to the cell grid and anchors posX at the grid's horizontal centre and posY at
            // its bottom. E.g. cellW 16, rows 3 and posX 37 give snapX 32 and posX 56.
            posX = snapX + (gridW >> 1);
            posY = snapY + gridH;
        }
        setBounds(bounds, posX - (gridW >> 1), posY - gridH,
                posX + (gridW >> 1), posY);
        if (setPos) {
            GameCanvas.markTiles(3, 0x4000 | attackFlags, bounds);
            // The first index runs along x (gridW = rows * cellW) and the second along y. Every
            // cell starts empty at -1. The other values are -2 (pending spread), -3 (spread), and
            // 0 or more, which spawnPiece reads as a stage.
            cellMap = new byte[rows][];
            for (int row = 0; row < rows; row++) {
                cellMap[row] = new byte[cols];
                for (int col = 0; col < cols; col++) {
                    cellMap[row][col] = -1;
                }
            }
        } else {
            GameCanvas.markTiles(3, -1, bounds);
        }
    }

    private void drawGrid() {
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int firstStart = 0;
        int secondStart = 0;
        int rows = getSlot(3);
        int cols = getSlot(4);
        int offX = GameCanvas.baseOffsetY(2);
        int offY = GameCanvas.scrollPosition(2, true);
        int x0 = bounds[0] - offX;
        int y0 = bounds[1] - offY;
        // Cells left of or above the view are skipped. The remainder keeps the first drawn cell's
        // partial offset.
        if (x0 < 0) {
            firstStart = -x0 / cellW;
            x0 %= cellW;
        }
        if (y0 < 0) {
            secondStart = -y0 / cellH;
            y0 %= cellH;
        }
        int x1 = bounds[2] - offX;
        int y1 = bounds[3] - offY;
        if (x1 > 128) {
            rows -= (x1 - 128) / cellW;
        }
        if (y1 > 108) {
            cols -= (y1 - 108) / cellH;
        }
        x0 += 0;
        y0 += 20;
        int cx = x0 + (cellW >> 1);
        int cy = y0 + cellH;
        int drawX = cx;
        int savedAction = action;
        short special = getSlot(6);
        for (int r = firstStart; r < rows; r++) {
            int drawY = cy;
            byte[] cells = cellMap[r];
            for (int col = secondStart; col < cols; col++) {
                setAnimation(col == 0 && special != -1 ? special : savedAction);

                // Only -1 and stage cells are drawn; -2 and -3 cells are not.
                if (cells[col] >= -1) {

                    drawFrame(drawX, drawY, 0);

                }
                drawY += cellH;
            }
            drawX += cellW;
        }
        // The action is switched per cell, so the saved one is restored after drawing.
        setAnimation(savedAction);
    }

    /**
     * Arrays are kept across calls and only the count is reset, so old values stay until
     * overwritten.
     */
    static final void initIdTable() {
        if (idKeys == null) {
            idKeys = new short[32];
        }
        if (idValues == null) {
            idValues = new int[32];
        }
        idCount = 0;
    }

    /**
     * Zeroes only the live entries before emptying the table.
     */
    static final void clearIdTable() {
        for (int i = 0; i < idCount; i++) {
            idValues[i] = 0;
        }
        idCount = 0;
    }

    /**
     * Each id is added once. The tables hold 32 entries and are not grown here.
     */
    private static void registerId(int id) {
        int i;
        if ((i = findId(id)) == -1) {
            idKeys[idCount] = (short) id;
            idValues[idCount] = 0;
            idCount++;
        }
    }

    private void drawCell(int dx, int dy) {
        int cellW = getTemplateValue(6);
        int cellH = getTemplateValue(7);
        int left = bounds[0] + dx * cellW;
        int top = bounds[1] + dy * cellH;
        setBounds(scratchShorts, left, top, left + cellW, top + cellH);
        GameCanvas.markTiles(3, getTemplateValue(12), scratchShorts);
    }

    private void restoreMarks() {
        // Expects attackFlags to have been added with registerId; otherwise findId returns -1.
        int index = findId(attackFlags);
        int bits = idValues[index];
        int bit = 0;
        for (int first = 0; first < cellMap.length; first++) {
            for (int second = 0; second < cellMap[first].length; second++) {
                if ((bits & (1 << bit)) != 0) {
                    cellMap[first][second] = (byte) 253;
                    drawCell(first, second);
                }
                bit++;
            }
        }
    }

    /**
     * One bit per cell, in row-major order of cellMap. Both -2 and -3 cells are saved, and
     * restoreMarks brings them back as -3. Java masks int shifts to 5 bits, so a grid of more than
     * 32 cells reuses bits from bit 0.
     */
    private void saveMarks() {
        int index;
        if ((index = findId(attackFlags)) == -1) {
            return;
        }
        idValues[index] = 0;
        int bit = 0;
        for (int first = 0; first < cellMap.length; first++) {
            for (int second = 0; second < cellMap[first].length; second++) {
                int mask = 1 << bit;
                if (cellMap[first][second] == (byte) 254
                        || cellMap[first][second] == (byte) 253) {
                    idValues[index] |= mask;
                }
                bit++;
            }
        }
    }

    static final int findId(int id) {
        for (int index = 0; index < idCount; index++) {
            if (idKeys[index] == id) {
                return index;
            }
        }
        return -1;
    }

    private void updateFrame() {
        if (isGameOver()) {
            releaseOccupant();
        }
        loadTableRow(rowCount);
        int tableSlot = findTableIndex(cellCounts[2]);
        // The top bit of phase marks a countdown started by tryClaim, and the low 24 bits hold the
        // state. The countdown does not run in states 9 and 13.
        if ((phase & 0x80000000) != 0 && (phase & 0xffffff) != 9
                && (phase & 0xffffff) != 13) {
            counterA--;

            if (counterA <= 0) {
                if ((flags & 0x2000000) != 0) {
                    enterAlert();
                } else if ((flags & 0x10000) != 0) {
                    enterCollapse();
                }
            }
        }
        switch (phase & 0xffffff) {
        case 0:
            behaviorFlags = 0;
            behaviorFlags |= 0x40;
            behaviorFlags |= 4;
            int target = findTableIndex(getSlot(1));

            resetVelocity();
            if (isValidIndex(target)) {
                setTarget(target);

                beginMove();
            } else {
                phase = 2;
            }
            // Sets the countdown length for the later alert (0x2000000) or collapse (0x10000),
            // which runs once tryClaim sets the top bit.
            if ((flags & 0x2000000) != 0) {
                counterA = 12;
            } else if ((flags & 0x10000) != 0) {
                counterA = 6;
            }
            savePosition(posX, posY, action);
            break;
        case 2:
            behaviorFlags |= 4;
            resetVelocity();
            break;
        case 3:
            behaviorFlags |= 0x100;
            behaviorFlags |= 0x1000000;
            if (checkHit(rowCount)) {
                resetVelocity();
                setTarget(tableSlot);

                // cellCounts[4] in thousandths becomes a count at 12 per unit, rounded.
                setDelayedState((cellCounts[4] * 12 + 500) / 1000);
                behaviorFlags &= ~0x100;
                behaviorFlags &= 0xfeffffff;
            }
            break;
        case 4:
            counter2--;
            if (counter2 <= 0) {
                beginMove();
            }
            break;
        case 9:
            setAnimation(4);
            setRangeY(-1, 1);
            if (isLevelWith(this)) {
                playerRef = GameCanvas.hero;
                behaviorFlags &= ~0x100;
            }
            if (playerRef != null) {
                handleCollision(playerRef);
            }
            if (isLocked()) {
                behaviorFlags &= ~4;
                resetToSpawn();
            }
            break;
        case 13:
            if (isLocked()) {
                resetToSpawn();

            }
            // enterCollapse starts velocity[3] at 0x300. Once it is zero or below, the fall
            // begins.
            if (velocity[3] <= 0) {
                enterFall();
            }
            break;
        case 14:
            // animFrame2 holds the height stored by enterCollapse. When the next step would reach
            // or pass it, velocity[3] is cut so the step ends exactly there. Velocity is in 1/256
            // units.
            if (posY == animFrame2) {
                resetVelocity();
                setAction(0, false);
            } else if ((posY + (velocity[3] >> 8)) <= animFrame2) {
                resetVelocity();
                velocity[3] = ((animFrame2 - posY)) << 8;
                setAction(0, false);
            } else if (posY <= animFrame2 + (bounds[3] - bounds[1])) {
                queueAnimation(2, 0, false);
            }
            break;
        }
    }

    private void beginMove() {
        resetVelocity();
        if (isValidIndex(rowCount)) {
            loadTableRow(rowCount);
            int step = getSlot(0) << 8;
            setRangeY(-step, step);
            setRangeX(-step, step);
            setVelocityTowards(cellCounts[0], cellCounts[1], 256, step);
            setAction(3, false);
        } else {
            setAction(2, false);
        }
    }

    private void setDelayedState(int timer) {
        if (timer > 0) {
            counter2 = timer;
            setAction(4, false);
        } else {
            beginMove();
        }
    }

    private void enterAlert() {
        behaviorFlags = 16777479;
        setRangeY(-2560, 2560);
        setAction(9, true);
        resetVelocity();
        flags |= 0x20000;
    }

    private void enterCollapse() {
        queueAnimation(1, 3, false);
        resetVelocity();
        behaviorFlags = 68;
        setRangeY(-2560, 2560);
        setRangeX(0, 0);
        velocity[3] = 0x300;
        velocity[1] = -32;
        // Clearing the top bit stops the countdown that led here.
        phase &= 0x7fffffff;
        setAction(13, true);
        animFrame2 = posY;
    }

    private void enterFall() {
        resetVelocity();
        behaviorFlags = 64;
        setRangeY(-512, 512);
        setRangeX(0, 0);
        velocity[3] = -512;
        velocity[1] = -512;
        setAction(14, true);
    }

    private void releaseOccupant() {
        if (owner != null) {
            owner = null;
            GameCanvas.hero.flags &= 0xefffffff;
        }
    }

    private boolean isInActiveState() {
        int state;
        return (state = phase & 0xffffff) != 9 && state != 13 && state != 14;
    }

    /**
     * Only mode 8 can be claimed, and only while not locked, unowned and outside states 9, 13 and
     * 14. Returns true whenever the hero is the owner, including after an earlier claim.
     */
    private boolean tryClaim() {
        if (this.mode == 8) {
            if (!isLocked()) {
                int state = phase & 0xffffff;
                if (owner == null && isInActiveState()) {
                    owner = GameCanvas.hero;
                    GameCanvas.hero.flags |= 0x10000000;
                    if ((flags & 0x2000000) != 0
                            && (state == 2 || state == 3)) {
                        // Starts the updateFrame countdown. Only states 2 and 3 begin it.
                        phase |= (int) 0x80000000;
                        setAnimation(1);
                    } else if ((flags & 0x10000) != 0
                            && (state == 2 || state == 3)) {
                        phase |= (int) 0x80000000;
                    }
                }
            }
        }
        if (owner == GameCanvas.hero) {
            return true;
        }
        return false;
    }

    private void resetToSpawn() {
        releaseOccupant();
        animFrames[0] = animation.frameCount(2) + 12;
        enterRecovery(2);
        spawnEffect(6, 11, 57344);
    }

    private static boolean isWithinReach(Sprite sprite) {
        // bodyBoxes is refreshed before each test so the check uses the current bounds.
        sprite.copyBoundsTo(sprite.bodyBoxes);
        return containsPoint(sprite.bodyBoxes, GameCanvas.hero.posX,
                GameCanvas.hero.posY);
    }

    private static boolean isFlankingTarget(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);
        if ((!containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[0],
                GameCanvas.hero.posY) && !containsPoint(sprite.bodyBoxes,
                GameCanvas.hero.bounds[2], GameCanvas.hero.posY))
                || GameCanvas.hero.posY > sprite.bodyBoxes[1]) {
            return false;
        }
        return true;
    }

    private static boolean isAbove(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);
        if (containsPoint(sprite.bodyBoxes, GameCanvas.hero.posX,
                GameCanvas.hero.posY)
                && GameCanvas.hero.posY <= sprite.bodyBoxes[1]) {
            return true;
        }
        return false;
    }

    private static boolean spansLedge(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);
        if (containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[0],
                GameCanvas.hero.bounds[3])
                && containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[2],
                        GameCanvas.hero.bounds[3])) {
            return true;
        }
        return false;
    }

    private static boolean isLevelWith(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);
        return containsPoint(sprite.bodyBoxes, GameCanvas.hero.posX,
                GameCanvas.hero.bounds[1]);
    }

    private static boolean isOnFloor(Sprite sprite) {
        sprite.copyBoundsTo(sprite.bodyBoxes);

        if ((containsPoint(sprite.bodyBoxes, GameCanvas.hero.posX,
                GameCanvas.hero.bounds[1]))
                || (containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[0]
                        + 1, GameCanvas.hero.bounds[1]))
                || (containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[2]
                        - 1, GameCanvas.hero.bounds[1]))) {
            return true;
        }
        return false;
    }

    /**
     * Reads bodyBoxes as left by the last copyBoundsTo and does not refresh them.
     */
    private static boolean spansFloor(Sprite sprite) {
        if (containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[0],
                GameCanvas.hero.bounds[1])
                && containsPoint(sprite.bodyBoxes, GameCanvas.hero.bounds[2],
                        GameCanvas.hero.bounds[1])) {
            return true;
        }
        return false;
    }

    private void handleCollision(Sprite sprite) {
        switch (sprite.mode) {
        case 0:
            if ((flags & 0x40000000) != 0) {
                sprite.startTargetedMove(this, 1, false);
            }
            resetToSpawn();
            break;
        case 6:
            // Mode 6 only sets a flag on the sprite and leaves this one in place.
            sprite.setFlags(8);
            return;
        }
    }
}
