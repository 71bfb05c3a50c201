public final class Sprite {

    static Sprite current;
    static short[] tempRect = new short[4];
    public int w;
    public int x;
    public int y;
    public short[] bounds = new short[4];
    public short[] altBounds;
    public int[] velocity;
    public int flags;
    public boolean mirrored;
    public int speed;
    public int typeId;
    public int mode2;
    public int state2;
    private int sourceIndex;
    public int[] stats = null;
    public Sprite[] children = null;
    public int substate;
    public int cooldown = 0;
    private int counter = 0;
    public int eventFlags = 1;
    static int stepCount;
    static int globalCounter = 0;
    public int auxValue;
    public int auxValue2;
    public int auxValue3;
    public int[] animFrames;
    static int[] modeParams = new int[6];
    static int lastIndex = -1;
    static int globalMode;
    static int cycleCount = -1;
    static int sharedCounter;
    static int[] eventTable;
    static boolean activeFlag;
    static boolean lockFlag;
    static int selectedIndex = -1;
    static int holdCount;
    static int holdTime;
    static int lastKey;
    static int lastEvent = -1;
    static boolean globalToggle = false;
    private static int freezeTimer;
    private int behaviorFlags;
    private static Sprite firstCached;
    private static Sprite secondCached;
    int action = -1;
    int frameIndex;
    int frameTime;
    int frameCount;
    Sprite2 animation;
    Sprite linked;
    private static Sprite[] pool = new Sprite[32];
    static int selectedTarget = -1;
    static short[] shortTable;
    static byte[] byteData;
    public static short[] sFrameRect = new short[4];
    private static short[] shortBuffer = new short[256];
    private static int[] intBuffer = new int[1280];
    // x, y and next node index of the last loaded table row
    private static int[] nodeInfo = new int[5];
    static int[] stateMap = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static final int[] linkTable = {-1, -1, 29};
    static int[] countTable = {2, 2, 1};
    static final int[][] flagMasks = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
            {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
    static final int[] baseRect = {-1536, -1536, 1536, 512};
    static final int[] smallRect = {-768, -2304, 256, 256};
    static final int[] largeRect = {-5376, -5120, 5376, 3072};
    private static boolean blocked;
    private int markX;
    private int markY;
    private int markIndex = -1;
    private static boolean lockedOut;

    /**
     * Only checked while lastIndex is 5. The sprite counts as near the right side when it is
     * within 76 of stats[5]. It triggers when the player is within 70 horizontally and the
     * player's mirrored flag matches that side.
     */
    private boolean checkProximityTrigger() {
        if (lastIndex == 5) {
            int d = Math.abs(GameCanvas.m_player.x - x);
            boolean isRight = Math.abs(x - stats[5]) < 76;
            if (d < 70 && GameCanvas.m_player.mirrored == isRight) {
                setVFlag(256);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per update. Cooldown and counter count down on every call, whatever the substate,
     * so case 20 first sees 15 after case 4 sets 16.
     */
    public final void updateState5() {
        this.cooldown--;
        this.counter--;

        switch (this.substate) {
            case 0:
                setAnimation(10);
                this.substate = 4;
                initMskInfo(findFrameIdMsk(getSlot(0)));
                // Turns the frame rect from x, y, width, height into two corners. For example
                // {100, 0, 50, 20} becomes {100, 0, 150, 20}.
                sFrameRect[2] = (short) (sFrameRect[0] + sFrameRect[2]);
                sFrameRect[3] = (short) (sFrameRect[1] + sFrameRect[3]);

                // A sprite left of the frame gets its right edge clamped to the frame's left edge.
                // Otherwise its left edge is pushed to the frame's right edge.
                if (this.x < sFrameRect[0])
                    this.bounds[2] = sFrameRect[0];
                else
                    this.bounds[0] = sFrameRect[2];
                break;

            case 4:
                 if ((this.eventFlags & 8) != 0) {
                     this.eventFlags &= ~8;
                     queueAnimation(11, 10, false);
                     this.cooldown = 16;
                     this.substate = 20;
                 }
                 break;

            case 20:
                if (this.cooldown <= 0) {
                    // The spawn count is the child's stat 28 plus two, capped by the table entry.
                    // The division below needs at least two spawns, or it divides by zero.
                    int numSpawns = children[0].stats[28] + 2 < GameCanvas.animInXFAR[GameCanvas.anim9 - 1]
                            ? children[0].stats[28] + 2
                            : (int) GameCanvas.animInXFAR[GameCanvas.anim9 - 1];

                    // Stats 5 and 6 hold the x values of two linked nodes (see effect 20). Each
                    // end is pulled in by 42.
                    int spawnStartX = stats[5] + 14 + 28;
                    int spawnEndX = stats[6] - 14 - 28;
                    int spawnYOffset = 0;
                    boolean isSpecial = (GameCanvas.nextRandom(100) < GameCanvas.animInYFAR[GameCanvas.anim9 - 1]);
                    int luckyIndex = GameCanvas.nextRandom(numSpawns);
                    int rainDelay = 0;

                    // Each gap is at least 17 plus a random share of the segment. For example,
                    // edges 0 and 400 give a range of 42 to 358, and three spawns give segments of
                    // 158.
                    int segmentWidth = (spawnEndX - spawnStartX) / (numSpawns - 1);
                    int[] spawnOffsets = new int[numSpawns];
                    spawnOffsets[0] = 0;
                    for (int i = 1; i < numSpawns; ++i)
                        spawnOffsets[i] = (spawnOffsets[i - 1] + 17) + GameCanvas.nextRandom(segmentWidth - 17);

                    int totalSpan = spawnOffsets[numSpawns - 1];
                    // The group is shifted by a random inset inside the room left over after its
                    // own span.
                    int randInset = spawnStartX + GameCanvas.nextRandom(spawnEndX - spawnStartX - totalSpan);

                    for (int i = 0; i < numSpawns; ++i) {
                        Sprite spawn = createByType(67, randInset + spawnOffsets[i], this.y - 50 - GameCanvas.nextRandom(50));
                        spawn.flags |= 0x20000;
                        // Only the spawn at luckyIndex is marked, and only when the special roll
                        // succeeded. Every other spawn gets 0.
                        spawn.stats[6] = ((isSpecial && i == luckyIndex) ? 1 : 0);
                    }
                    this.substate = 4;

                } else if (this.cooldown == 8) {
                    int slotFlags = 57344;
                    if (mirrored) slotFlags |= 1;
                    addSlot(36, this.x, this.y, 11, slotFlags);
                }
                break;
            default:
                break;
        }
    }

    private void emitMove() {
        if (mode2 == 0) {
            // In mode 0 the saved position is snapped to the ground.
            int targetY = findGround(this.x, this.y, 8);
            saveState(this.x, targetY, 0);
        } else {
            saveState(this.x, this.y, 0);
        }
    }

    final void endFrame() {
        // The move is saved before the canvas counters, view and flags are restored.
        emitMove();
        GameCanvas.restoreCounters();
        GameCanvas.saveView();
        GameCanvas.applyFlags();
    }

    private void startRecovery() {
        setAnimation(1);
        substate = 6;
    }

    // keeps the top byte of the first value and the low 24 bits of the second
    final void setFlagBits(int high, int low) {
        speed = high & ~0xffffff | low & 0xffffff;
    }

    final boolean hasTemplateMarker() {
        if (mode2 == 2) {
            return getTemplateValue(12) == 5;
        }
        return false;
    }

    private void updateIdle() {
        switch (substate) {
            case 0:
                if (GameCanvas.readFlag(speed, 15) == 2)
                    startRecovery();
                else
                    substate = 2;
                // With this flag the vertical bounds span the whole map height, and the method
                // returns at once.
                if ((flags & 0x40000) != 0) {
                    this.bounds[1] = 0;
                    this.bounds[3] = (short) GameCanvas.mapHeight;
                    return;
                }
                break;
            case 2:
                if (rectsOverlap(this.bounds, GameCanvas.m_player.bounds)) {
                    // Index 48 is set only on the first overlap. A stored flag of 2 sends state 0
                    // straight to recovery.
                    if (GameCanvas.readFlag(speed, 15) != 2)
                        GameCanvas.index = 48;
                    GameCanvas.writeFlag(this.speed, 2, true);
                    startRecovery();
                    GameCanvas.m_player.endFrame();
                    GameCanvas.playSoundSlot(14);
                    int subType = (GameCanvas.m_player.mode2 == 16) ? 1 : 0;
                    GameCanvas.m_player.spawnChild(GameCanvas.getItemImage(14, 2), subType, 0, GameCanvas.m_player.x, GameCanvas.m_player.y, 11, 0xA000);
                }
                break;
            default:
                break;
        }
    }

    private void updateBattle() {
        stepCount = 0;
        cooldown--;
        GameCanvas.decayTimer();
        setHitBoxCentered(30, 28, 0);
        if (GameCanvas.isKeyReleased(10))
            disableFlag();
        collectInput();
        // Counts down once per update. At zero the pending effect is cancelled and the rest of the
        // update is skipped.
        if (cycleCount > 0) {
            --cycleCount;
            if (cycleCount == 0) {
                cancelPending();
                return;
            }
        }
        if (lastIndex != 9 && lastIndex != 10 && lastIndex != 18 && GameCanvas.getStat(3) <= 0) {
            resetActor();
            return;
        }
        if (!noPendingEffect()) {
            int effectIndex = computeEdgeX(0, 2);
            // 0x18000 covers bits 15 and 16, 0x20000 bit 17 and 0x3E00 bits 9 to 13. Java uses
            // only the low five bits of the shift count.
            int bitPos = 1 << effectIndex;
            if ((bitPos & 0x18000) != 0) {
                if (effectIndex == 15) {
                    // The action is saved before the jump-out and re-applied only if it was 19 or
                    // 35. Cancelling then follows six updates later.
                    int saveAction = this.action;
                    GameCanvas.centerView();
                    tryJumpOut();
                    if ((saveAction == 19) || (saveAction == 35))
                        setAnimation(saveAction);
                    cycleCount = 6;
                    return;
                }
                if (effectIndex == 16)
                    cancelPending();
                return;
            }
            if (((bitPos & 0x20000) != 0) && !isMoving())
                tryStartAction(0, 0, 1, true);
            if (!isGameOver()) {
                if (((1 << computeEdgeX(0, 1)) & 0x3E00) != 0 && velocity[3] >= 0) {
                    startExplosion();
                    return;
                }
                int actionCode = getActionCode();
                // 196611 is 0x30003 and 196612 is 0x30004. Mode 8 starts only when freezeTimer is
                // zero and lastIndex is outside the listed states. The lock still applies to
                // 0x30003.
                if ((actionCode == 196611) || (actionCode == 196612)) {
                    if (freezeTimer == 0 && lastIndex != 8 && lastIndex != 3 && lastIndex != 18 && lastIndex != 10 && lastIndex != 9) {
                        if (actionCode == 196611) {
                            modeParams[0] = 32;
                            modeParams[1] = 256;
                            modeParams[2] = 2560;
                        } else {
                            modeParams[0] = 32;
                            modeParams[1] = 256;
                            modeParams[2] = 1920;
                        }
                        setMode(8);
                    }
                    if (actionCode == 196611) {
                        if (GameCanvas.targetFacesLeft)
                            addLock(16);
                        else
                            addLock(8);
                    }
                } else if ((actionCode == 65537 || actionCode == 196610)
                        && (actionCode != 0)
                        && (GameCanvas.targetFacesLeft == this.mirrored)
                        && tryCollideSwitch(true, GameCanvas.targetFacesLeft)) {
                    return;
                }
            }
        }
        advanceMode();
    }

    private boolean isMeleeType() {
        // Special types count as melee too.
        if (typeId != 12 && typeId != 11 && typeId != 27 && typeId != 29
                && typeId != 30 && typeId != 41 && typeId != 64
                && typeId != 55 && typeId != 57 && !isSpecialType())
            return false;
        return true;
    }

    private boolean isAirborneType() {
        if (typeId != 12 && typeId != 41 && typeId != 64 && typeId != 55
                && typeId != 57)
            return false;
        return true;
    }

    final boolean isSpecialType() {
        if (typeId != 20 && typeId != 43 && typeId != 66)
            return false;
        return true;
    }

    private boolean overlapsBounds(Sprite other) {
        return rectsOverlap(this.altBounds, other.bounds);
    }

    private boolean intersects(Sprite other) {
        return rectsOverlap(this.bounds, other.bounds);
    }

    private void startDelay(int delay) {
        // A delay of zero or less leaves the state unchanged.
        if (delay > 0) {
            cooldown = delay;
            substate = 5;
        }
    }

    private void chooseNextState() {
        this.substate = isValidIndex(this.sourceIndex) ? 3 : 2;
    }

    /**
     * Direction is scaled so a unit vector has length 256. With dx 30 and dy 40, dist is 50 and
     * the direction is (153, 204). A norm of 128 then gives a velocity of (76, 102).
     */
    private void setVelocityTowards(int tx, int ty, int norm, int step) {
        int dx = (tx - x);
        int dy = (ty - y);
        int dist = (dx * dx + dy * dy);
        resetVelocity();
        // A zero distance leaves the velocity just reset, with no ranges set.
        if (dist == 0)
            return;
        dist = GameCanvas.integerSqrt(dist);
        int dirX = dx * 256 / dist;
        int dirY = dy * 256 / dist;
        velocity[0] = norm * dirX >> 8;
        velocity[1] = norm * dirY >> 8;
        // The ranges are symmetric and use the same direction, scaled by step instead of norm.
        int rangeX = Math.abs(step * dirX >> 8);
        int rangeY = Math.abs(step * dirY >> 8);
        setRangeX(-rangeX, rangeX);
        setRangeY(-rangeY, rangeY);
    }

    // runs one scripted behaviour event and returns the code of the following step
    private int executeAction(int actionFlags, int effectType, int actionData) {
        // This is returned unless a branch sets its own code. Effect 27 returns -1 when it has no
        // child.
        int val = 63;
        if (effectType == 4) {
            if (isHeldState() || lastIndex == 8) {
                // When lastIndex is 11 and charges remain in stats[2], nothing happens here.
                if (lastIndex != 11 || stats == null || stats[2] <= 0) {
                    resetVelocity();
                    val = 1;
                    if (lastIndex == 5) {
                        stopMotion();
                        if (typeId == 12 || typeId == 41)
                            queueAnimation(5, 27, false);
                        else if (typeId == 64)
                            queueAnimation(11, 12, false);
                    } else {
                        if (typeId == 12 || typeId == 41)
                            queueAnimation(20, 23, false);
                        else if (typeId == 64)
                            queueAnimation(7, 13, false);
                    }
                }
            } else {
                if (this.substate != 8) {
                    // Bits 8 to 15 name the effect-2 argument. For example, 0x0300 forwards 3, and
                    // 0 plays the roar instead.
                    int next = actionData >> 8 & 255;
                    if (next > 0)
                        executeAction(actionFlags, 2, next);
                    else
                        playRoar(0);
                }
            }
        } else if (effectType == 2) {
            GameCanvas.m_player.startTargetedMove(this, actionData, false);
        } else if (effectType == 3) {
            if ((actionFlags & 8) != 0 && typeId != 27
                    && typeId != 29 && typeId != 30)
                GameCanvas.m_player.startSlide(99);
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        markFree(children[i]);
                    }
                }
            }
        } else if (effectType == 21) {
            GameCanvas.releaseSprite(this);
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        markFree(children[i]);
                    }
                }
            }
        } else if (effectType == 1) {
            Sprite stm = createByType(11, this.x, this.y);
            stm.flags |= 0x20000;
            stm.setSlot(0, getSlot(0));
            this.cooldown = actionData;
        } else if (effectType == 5
                || effectType == 6) {
            mirrored = this.x < GameCanvas.m_player.x;
            if (effectType == 6)
                mirrored = !mirrored;
        } else if (effectType == 8) {
            int targetX = GameCanvas.m_player.x;
            int targetY = isGameOver() ? GameCanvas.m_player.y : this.y;
            stats[0] = targetX;
            stats[1] = targetY;
            int step = 1024;
            if (actionData != 0)
                step = actionData;
            setVelocityTowards(targetX, targetY, 128, step);
        } else if (effectType == 9) {
            int toPlayerX = GameCanvas.m_player.x - this.x;
            int toPlayerY = GameCanvas.m_player.y - this.y;
            int done = 0;
            enterNode(findTableIndex(getSlot(0)));
            int startNode = sourceIndex;
            // follow the linked nodes until one lies away from the player, the chain loops back or ends
            while (done == 0) {
                loadTableRow(sourceIndex);
                // A negative dot product means the node lies on the far side of this sprite from
                // the player.
                done = (nodeInfo[0] - this.x) * toPlayerX + (nodeInfo[1] - this.y) * toPlayerY < 0 ? 1 : 0;
                if (done == 0) {
                    int next = findTableIndex(nodeInfo[2]);
                    done = next != startNode && next != -1 ? 0 : 1;
                    if (done == 0)
                        enterNode(next);
                }
            }
            // Reloaded so nodeInfo holds the chosen node's row before steering toward it.
            loadTableRow(sourceIndex);
            setVelocityTowards(nodeInfo[0], nodeInfo[1], 128, 512);
        } else if (effectType == 7) {
            int spawnType = actionData;
            if ((typeId == 12 || typeId == 41 || typeId == 64) && action == 4) {
                GameCanvas.fillBoundsFromSprite(this.animation, this.action, this.animation.getFrameValue(this.action) - 1);
                if (mirrored)
                    moveBy(-GameCanvas.anchorRect[0] - (GameCanvas.anchorRect[2] >> 1) << 8, 0);
                else
                    moveBy(GameCanvas.anchorRect[0] + (GameCanvas.anchorRect[2] >> 1) << 8, 0);
            }

            Sprite ss;
            attachSpawn(ss = createByType(spawnType, this.x, this.y));
            if (spawnType == 26) {
                ss.mirrored = mirrored;
                ss.spawnEffect(11, 11, 0);
            }
        } else if (effectType == 10) {
            behaviorFlags = 16777479;
        } else if (effectType == 11) {
            GameCanvas.hitCount = actionData;
        } else if (effectType == 12) {
            // The high half picks the target: 1 writes stats[8], anything else writes cooldown.
            // The low half is the value.
            int t = actionData >> 16 & 0xffff;
            int value = actionData & 0xffff;
            // high bit set: the value is read from a stat slot
            if ((value & 0x8000) != 0) {
                // For example, 0x00018005 copies stats[5] into stats[8].
                int statIndex = value & 0x7fff;
                value = stats[statIndex];
                // For type 43 the stat decays after being read, so the change shows on the next
                // use. Over 10000 resets to 60. Otherwise it drops to 80 percent with a floor of
                // 36, so 100 becomes 80 and 40 becomes 36.
                if (typeId == 43) {
                    if (stats[statIndex] > 10000) {
                        stats[statIndex] = 60;
                    } else {
                        stats[statIndex] = stats[statIndex] * 8 / 10;
                        if (stats[statIndex] < 36) {
                            stats[statIndex] = 36;
                        }
                    }
                }
            }
            if (t != 1) {
                this.cooldown = value;
            } else {
                stats[8] = value;
            }

        } else if (effectType == 13) {
            setAnimation(actionData);
        } else if (effectType == 34) {
            if (action != actionData)
                queueAnimation(actionData, action, false);
        } else if (effectType == 14) {
            flags |= 0x20000;
            stats[0] = this.x + 800;
            stats[1] = this.y;
            setVelocityTowards(this.x + 800, this.y, 512, 4096);
        } else if (effectType == 15) {
            if (GameCanvas.nextRandom(100) < 50)
                actionData = actionData * 5;
            // The offset is added before the shift. Half the time it is multiplied by five first.
            this.setPosition(this.x << 8, GameCanvas.m_player.y + actionData << 8);
            int amount = 800;
            // The target lies 800 toward the player's side, and the mirror flag is flipped
            // afterwards.
            if (GameCanvas.m_player.x < this.x)
                amount = -800;
            stats[0] = this.x + amount;
            stats[1] = this.y;
            setVelocityTowards(stats[0], stats[1], 256, 2048);
            mirrored = !mirrored;
        } else if (effectType == 16) {
            flags |= 0x20000;
            int targetX = mirrored ? this.bounds[2] + 10 : this.bounds[0] - 10;
            int targetY = this.y;
            stats[0] = targetX;
            stats[1] = targetY;
            // Needs an existing children array, both here and on the new sprite, which is linked
            // back to this one.
            children[0] = createByType(44, targetX, targetY);
            children[0].children[0] = this;
        } else if (effectType == 17) {
            playRoar(0);
            resetMode();
        } else if (effectType == 44) {
            // Effects 44 and 45 alternate. 44 acts only on 99 or 66 and sets 1 or -1 by side. 45
            // acts only on 1 or -1 and sets 66, so repeated calls do nothing.
            if (GameCanvas.maxVolume == 99 || GameCanvas.maxVolume == 66) {
                GameCanvas.maxVolume = (this.x > GameCanvas.m_player.x) ? 1 : -1;
                GameCanvas.requestOffset(20, 60000);
            }
        } else if (effectType == 45) {
            if (GameCanvas.maxVolume == -1 || GameCanvas.maxVolume == 1) {
                GameCanvas.maxVolume = 66;
                GameCanvas.requestOffset(60001, 60000);
            }
        } else if (effectType == 18) {
            adjustBoundsCenter(getTemplateValue(6), getTemplateValue(7));
        } else if (effectType == 19) {
            flags |= 0x20000;
            Sprite pl = createByType(46, this.x, this.y - 47);
            pl.mirrored = mirrored;
        } else if (effectType == 35) {
            flags |= 0x20000;
            Sprite pl = createByType(65, this.x, this.y - 47);
            pl.mirrored = mirrored;
        } else if (effectType == 20) {
            loadTableRow(findTableIndex(getSlot(5)));
            stats[5] = nodeInfo[0];
            loadTableRow(findTableIndex(nodeInfo[2]));
            stats[6] = nodeInfo[0];
        } else if (effectType == 22) {
            val = doACharge(actionData);
        } else if (effectType == 23) {
            velocity[0] = 0;
            velocity[1] = 0;
            // The high half keeps its sign through the arithmetic shift. The low half is masked,
            // so it stays 0 to 65535. For example, 0xFFFF0010 gives -1 and 16.
            velocity[2] = actionData >> 16;
            velocity[3] = actionData & 0xFFFF;
        } else if (effectType == 25) {

            if ((actionFlags & 4) != 0) {
                if (lastIndex != 10 && lastIndex != 11) {
                    int a = GameCanvas.m_player.x > this.x ? 1 : -1;
                    GameCanvas.m_player.launchJump(a, 16, 1024, 1536, 0, 256);
                }
            } else {
                int a;
                if (GameCanvas.m_player.velocity[2] == 0)
                    a = GameCanvas.m_player.x > this.x ? 1 : -1;
                else
                    a = GameCanvas.m_player.velocity[2] > 0 ? 1 : -1;

                modeParams[0] = a;
                modeParams[1] = 384;
                modeParams[2] = 384;
                modeParams[3] = 32;
                modeParams[4] = 32;
                GameCanvas.m_player.setMode(3);
            }

            if (typeId == 43)
                if (action != 8)
                    queueAnimation(8, action, false);

        } else if (effectType == 26) {
            // The child is created only once and reused on later calls.
            if (children[0] == null) {
                Sprite fire = GameCanvas.allocateSprite(getSlot(6));
                children[0] = fire;
                fire.children[0] = this;
                fire.stats[2] = 255;
            }
            children[0].substate = 0;
            children[0].flags |= 0xa0;

        } else if (effectType == 27) {
            if (children[0] == null)
                return -1;
            if ((children[0].flags & 0xa0) != 0)
                if (children[0].substate != 12) {
                    children[0].setAnimation(2);
                    children[0].cooldown = 0;
                    children[0].substate = 4;
                }

        } else if (effectType == 40) {
            children[1].setSlot(2, 12);
            children[1].restoreFromScript();
            consumeAt(13);

        } else if (effectType == 41) {
            children[1].setSlot(2, -1);
            children[1].animFrames[0] = -1;

        } else if (effectType == 36) {
            Sprite frost = createByType(69, this.x, this.y);
            frost.flags |= 0x20000;
            stats[6] = 0;
            stats[9] = 0;
            frost.children[0] = this;
            frost.counter = 0;

        } else if (effectType == 37) {
            playRoar(0);
        } else if (effectType == 28) {
            // Acts only when the player's mirrored flag equals whether the player is to the right
            // of this sprite.
            if ((isHeldState() || lastIndex == 8)
                    && GameCanvas.m_player.mirrored == GameCanvas.m_player.x > this.x) {
                if (lastIndex == 11) {
                    if ((actionFlags & 0x800) != 0) {
                        mirrored = GameCanvas.m_player.mirrored;
                        if (consumeHealth(1)) {
                            queueAnimation(18, 25, false);
                            val = 1;
                        } else {
                            queueAnimation(19, 15, false);
                            if (this.substate == 6) {
                                val = 9;
                                executeAction(actionFlags, 12, 24);
                            }
                        }
                    }
                } else {
                    queueAnimation(18, 25, false);
                    val = 1;
                }
            }
        } else if (effectType == 29) {

            if (Math.abs(this.x - GameCanvas.m_player.x) < 45 && Math.abs(this.y - GameCanvas.m_player.y) < 50)
                executeAction(actionFlags, 2, 1);

        } else if (effectType == 30) {
            if (!isHeldState() && lastIndex != 8) {
                executeAction(actionFlags, 25, 0);
            } else if (lastIndex == 11) {
                if ((actionFlags & 0x800) != 0) {
                    mirrored = GameCanvas.m_player.mirrored;
                    if (consumeHealth(1)) {
                        queueAnimation(7, 13, false);
                        val = 1;
                    } else {
                        queueAnimation(5, 4, false);
                        if (this.substate == 6) {
                            val = 8;
                            executeAction(actionFlags, 12, actionData);
                        }
                    }
                    if (this.substate != 8) {
                        lastKey = 0;
                        lastEvent = -1;
                    }
                }
            } else {
                queueAnimation(7, 13, false);
                val = 1;
            }
        } else if (effectType == 31) {
            if (Math.abs(this.x - GameCanvas.m_player.x) < 45)
                executeAction(actionFlags, 2, 1);
        } else if (effectType == 32) {
            short reach = getSlot(1);
            // For example, a reach of 200 triggers within 60.
            if (Math.abs(this.x - GameCanvas.m_player.x) < reach * 30 / 100) {
                if (this.substate == 7) {
                    resetVelocity();
                    setAnimation(4);
                    executeAction(actionFlags, 12, 6);
                    val = 9;
                }
            } else if (this.substate == 9 && (actionFlags & 0x40000) == 0) {
                executeAction(actionFlags, 8, 0);
                val = 7;
            }

        } else if (effectType == 38) {
            int ifFlag = actionData >> 16 & 0xffff;
            if (hasFlag(ifFlag) && matchesValue(actionData >> 0 & 0xff))
                setVFlag(ifFlag);
        } else if (effectType == 43) {
            if (children[1] != null) {
                // Assumes children[2] exists whenever children[1] does.
                children[1].recycle();
                children[2].recycle();
            }
        } else if (effectType == 46) {
            behaviorFlags |= 4;
        } else if (effectType == 47) {
            behaviorFlags &= ~4;
        }

        return val;
    }

    private int doACharge(int actionData) {
        // Uses up one charge. Forward animations are played and 1 returned once charges reach
        // zero. Until then the back animations play and 8 is returned.
        --this.stats[2];
        int d1_to_go_back = 3;
        int d2_to_go_back = 0;

        int c1_to_go_forward = 4;
        int c2_to_go_forward = 28;

        if (typeId == 64) {
            d1_to_go_back = 5;
            d2_to_go_back = 4;
            c1_to_go_forward = 7;
            c2_to_go_forward = 13;
        } else if (typeId == 12) {
            d1_to_go_back = 19;
            d2_to_go_back = 11;
            c1_to_go_forward = 4;
            c2_to_go_forward = 28;
        }
        if (this.stats[2] <= 0) {
            this.mirrored = GameCanvas.m_player.mirrored;
            this.queueAnimation(c1_to_go_forward, c2_to_go_forward, false);
            return 1;
        }
        this.queueAnimation(d1_to_go_back, d2_to_go_back, false);
        return 8;
    }

    final int getRangeBonus() {
        // 15 for the same three types isSpecialType accepts, and -1 for all others.
        int rangeBonusBrute = -1;
        if (this.typeId == 43)
            rangeBonusBrute = 15;
        else if (this.typeId == 66)
            rangeBonusBrute = 15;
        else if (this.typeId == 20)
            rangeBonusBrute = 15;
        return rangeBonusBrute;
    }

}
