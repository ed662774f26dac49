// Per-frame update of the battle screen: view easing, game clock, units and mobs.
final class BattleScreen extends Engine {
    private static int[] directionSteps = {0, -1, 1, 0, 0, 1, -1, 0};
    // Cell index offsets to the four neighbours
    private static int[] neighborOffsets = new int[4];
    private static boolean fastForward = false;
    private static int ticksPerFrame = 1;
    private static int phase;
    private static int selectedIndex2;
    static int mapWidth;
    private static int height;
    private static byte[] cellOccupant;
    static int viewX;
    static int viewY;
    private static int cameraX;
    private static int cameraY;
    private static int cursorCol;
    private static int cursorRow;
    private static int dragX = 0;
    private static int dragY = 0;
    private static int pulseCounter;
    private static int[] tileFlags = null;
    private static int bonusLimit;
    private static byte[] unitType = new byte[100];
    private static byte[] unitState = new byte[100];
    private static byte[] slotLevel = new byte[100];
    private static short[] slotX = new short[100];
    private static short[] slotY = new short[100];
    private static short[] slotProgress = new short[100];
    private static short[] slotHealth = new short[100];
    private static int[] upgradeBoost = {100, 120, 150, 200};
    private static byte[] bldBuilt = new byte[34];
    private static byte[] bldTimer = new byte[34];
    private static byte[] mobKind = new byte[200];
    private static byte[] mobMode = new byte[200];
    private static short[] mobTimer = new short[200];
    private static int[] mobX = new int[200];
    private static int[] mobY = new int[200];
    private static int[] mobStepX = new int[200];
    private static int[] mobStepY = new int[200];
    private static short[] mobFrame = new short[200];
    private static short[] mobFirstFrame = new short[200];
    private static short[] mobLastFrame = new short[200];
    private static int[] mobLife;
    // Shares its array with mobLife
    private static int[] mobLifetime = mobLife = new int[200];
    private static byte[] mobGuard = new byte[200];
    private static byte[] mobFire = new byte[200];
    private static byte[] mobSlow = new byte[200];
    private static byte[] mobEnergy = new byte[200];
    private static byte[] mobWealth = new byte[200];
    private static int liveUnits;
    private static int currency;
    private static int crystalIncome;
    private static int incomeCount;
    private static int activeCount;
    private static int capacity;
    private static int cursorCol2;
    private static int cursorRow2;
    // Pairs of (countdown, cell) for the active waves
    private static int[] waveSlots = new int[14];
    private static int waveLimit;
    private static byte[] daysInMonth;
    static int minuteOfHour;
    private static int[] unitCounts;
    private static int batchStep;
    private static int batchStart;
    private static int mobBatchStep;
    private static int mobBatchStart;
    private static int timeLeft;
    private static int timeLimited;
    private static int introFrames;
    private static int introTable;
    private static int ruleFlags;

    static void updateView() {
        // Slowly move the view toward the camera
        int dx = cameraX - viewX;
        int dy = cameraY - viewY;
        if (dx > 2 || dx < -2) {
            viewX += dx / 2;
        } else {
            viewX = cameraX;
        }
        if (dy > 2 || dy < -2) {
            viewY += dy / 2;
        } else {
            viewY = cameraY;
        }

        switch (phase) {
            case 0:
                if (++introFrames == 1) {
                    GameMenu.resetState();
                    selectTable(introTable);
                    return;
                }
                runScript();
                return;
            case 1:
            case 2:
            case 23:
                runScript();
                return;
            case 19:
            case 20:
            case 22:
                return;
            case 25:
            case 26:
                return;
            default:
                break;
        }

        if (phase == 3) {
            GameMenu.requestScreen(selectedIndex2, true);
        }

        if (--pulseCounter == 0) {
            pulseCounter = 1;
            if (dragX != 0 || dragY != 0) {
                panFocus(dragX, dragY);
            }
        }

        // Gameplay only advances while no popup is open
        if (GameMenu.popupId == -1) {
            int prevPhase = phase;
            switch (phase) {
                case 3:
                case 4:
                case 5:
                case 11:
                case 16:
                case 17:
                    if (fastForward && ticksPerFrame < 10) ticksPerFrame += (Engine.frameCounter & 1);
                    for (int tick = 0; tick < ticksPerFrame; tick++) {

                        // ---- advance wave countdowns ----
                        int[] sl = waveSlots;
                        for (int g = 0; g < 7; g++) {
                            int cell;
                            if (--sl[g << 1] == -1 && (cell = sl[(g << 1) + 1]) >= 0) {
                                sl[(g << 1) + 1] = -1;
                                tileFlags[cell] &= ~0x380000;
                            }
                        }

                        // ---- try to start a new wave on a random cell ----
                        int cell = nextRandom() % (mapWidth * height);
                        if ((tileFlags[cell] & 0x380043) == 64) {
                            int maxGroups = waveLimit < 7 ? waveLimit : 7;
                            for (int g = 0; g < maxGroups; g++) {
                                if (waveSlots[g << 1] < 0) {
                                    waveSlots[g << 1] = 180;
                                    waveSlots[(g << 1) + 1] = cell;
                                    tileFlags[cell] |= g + 1 << 19;
                                    break;
                                }
                            }
                        }

                        fillStep();

                        if (timeLimited != 0) {
                            timeLeft--;
                        }
                        GameMenu.minuteOfDay++;

                        // ---- hourly updates ----
                        if (++minuteOfHour >= 60) {
                            minuteOfHour = 0;
                            GameMenu.hour++;

                            for (int bi = 0; bi < 34; bi++) {
                                int d = bldTimer[bi];
                                if (d > 0) {
                                    d--;
                                    if (d == 0) {
                                        bldBuilt[bi] &= ~2;
                                        pushHistoryEntry(239,
                                                cursorCol2 * 24,
                                                cursorRow2 * 24,
                                                shapes[bi * 20 + 16], 5);
                                    }
                                    bldTimer[bi] = (byte) d;
                                }
                            }

                            // Blend the average mob wealth into the currency level
                            if (incomeCount > 0) {
                                int income = (currency * 80
                                        + ((crystalIncome * 20) << 8) / incomeCount)
                                        / 100;
                                currency += income - currency;
                                if (currency < 0) currency = 0;
                                if (currency > 100 * 256)
                                    currency = 100 * 256;
                                crystalIncome = 0;
                                incomeCount = 0;
                            }

                            // ---- recruit new units at hours 9 and 14 ----
                            if (GameMenu.hour == 9 || GameMenu.hour == 14) {
                                int twrSum = 0, hdrSum = 0;
                                for (int ti = 0; ti < 100; ti++) {
                                    if (unitState[ti] == 2) {
                                        switch (unitType[ti]) {
                                            case 0:
                                            case 1:
                                                twrSum += shapes[unitType[ti] * 20 + 12];
                                                break;
                                            default:
                                                hdrSum += shapes[unitType[ti] * 20 + 12];
                                                break;
                                        }
                                    }
                                }
                                int level = currency / 256;
                                int wavg = (twrSum * 20 + hdrSum * 400) / 100;
                                int target = wavg * level / 80;
                                if (target > twrSum) {
                                    target = twrSum;
                                }
                                if (target > liveUnits) {
                                    int want = target / 7;
                                    if (want == 0) {
                                        want = 1;
                                    } else if (want > target - liveUnits) {
                                        want = target - liveUnits;
                                    }
                                    int spawned = 0;
                                    if ((ruleFlags & 0x80000000) == 0) {
                                        for (int wi = 0; wi < want; wi++) {
                                            if (spawnUnit(cursorCol2, cursorRow2,
                                                    Engine.randomRange(0, 6), 1) != -1) spawned++;
                                        }
                                    }
                                    if (spawned > 0) {
                                        pushHistoryEntry(spawned == 1 ? 237 : 238,
                                                cursorCol2 * 24, cursorRow2 * 24, spawned, 2);
                                    }
                                }
                            }
                        }

                        // ---- end of day ----
                        if (GameMenu.minuteOfDay > 24 * 60) {
                            GameMenu.minuteOfDay = 0;
                            GameMenu.hour = 0;
                            GameMenu.day++;
                            if ((GameMenu.day >= daysInMonth[GameMenu.month])) {
                                GameMenu.day = 0;
                                GameMenu.month++;
                                if (GameMenu.month == 12) {
                                    GameMenu.month = 0;
                                    GameMenu.year++;
                                }
                                GameMenu.onNewMonth();
                            }
                            GameMenu.onNewDay();
                            GameMenu.addStat(
                                liveUnits * shapes[14], 0);
                            // Daily upkeep of working units
                            for (int bi = 0; bi < 100; bi++) {
                                byte uType;
                                byte uState;
                                if ((uType = unitType[bi]) != -1
                                        && ((uState = unitState[bi]) == 2 || uState == 1
                                        || uState == 4)) {
                                    int base = uType * 20;
                                    int gu = (shapes[base + 6]
                                            * upgradeBoost[slotLevel[bi]]) / 100;
                                    if (shapes[base + 15] == 5) {
                                        GameMenu.subtractStat(gu, 3);
                                    } else {
                                        GameMenu.subtractStat(gu, 4);
                                    }
                                }
                            }
                        }

                        // ---- units: a slice of the 100 slots per tick, all of them every 30 ticks ----
                        int[] counts = unitCounts;
                        batchStep++;
                        int endIdx = (100 * batchStep) / 30;
                        for (int i = batchStart; i < endIdx; i++) {
                            byte type = unitType[i];
                            if (type == -1) continue;

                            switch (unitState[i]) {
                                case 0:
                                    if (--slotProgress[i] <= 0) {
                                        countAdjacent(i);
                                        pushHistoryEntry(235,
                                                getSlotCenterX(i), getSlotCenterY(i),
                                                shapes[type * 20 + 16], 1);
                                    }
                                    break;

                                case 1:
                                    countAdjacent(i);
                                    counts[72]++;
                                    counts[type + 73]++;
                                    if ((ruleFlags & 0x40000000) == 0 && --slotHealth[i] < 20) {
                                        setSlotMode(i, 4);
                                        pushHistoryEntry(240,
                                                getSlotCenterX(i), getSlotCenterY(i),
                                                shapes[type * 20 + 16], 1);
                                    }
                                    break;

                                case 2:
                                    countAdjacent(i);
                                    counts[71]++;
                                    counts[type + 73]++;
                                    counts[type + 107]++;
                                    if ((ruleFlags & 0x40000000) == 0 && --slotHealth[i] < 20) {
                                        setSlotMode(i, 4);
                                        pushHistoryEntry(240,
                                                getSlotCenterX(i), getSlotCenterY(i),
                                                shapes[type * 20 + 16], 1);
                                    }
                                    break;

                                case 3:
                                    counts[type + 73]++;
                                    break;

                                case 4:
                                    if ((ruleFlags & 0x40000000) == 0 && --slotHealth[i] <= 0) {
                                        setSlotMode(i, 5);
                                    }
                                    counts[type + 73]++;
                                    break;

                                case 6: {
                                    if (--slotProgress[i] <= 0) {
                                        int sv = getSellValue(i);
                                        GameMenu.addStat(sv, 1);
                                        queueMessage(slotX[i], slotY[i], sv);
                                        releaseUnit(i);
                                    }
                                    counts[type + 73]++;
                                    break;
                                }

                                case 7: {
                                    if (--slotProgress[i] <= 0) {
                                        slotLevel[i]++;
                                        slotHealth[i] = (short) shapes[
                                                type * 20 + 8];
                                        countAdjacent(i);
                                        pushHistoryEntry(236,
                                                getSlotCenterX(i), getSlotCenterY(i),
                                                shapes[type * 20 + 16], 1);
                                    }
                                    counts[type + 73]++;
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                        if (batchStep < 30) batchStart = endIdx;
                        else { batchStep = 0; batchStart = 0;
                            for (int ci = 0; ci < 71; ci++) {
                               counts[ci] = counts[ci + 71];
                               counts[ci + 71] = 0;
                            }
                        }

                        // ---- units in state 5 are released after 10 ticks ----
                        for (int i = 0; i < 100; i++) {
                            byte type = unitType[i];
                            if (type == -1) continue;
                            if (unitState[i] == 5) {
                                if (++slotProgress[i] > 10) {
                                    if (unitType[i] == 0) handleCommand(20);
                                    releaseUnit(i);
                                }
                            }
                        }

                        // ---- mobs: a slice of the 200 slots per tick, all of them every 60 ticks ----
                        mobBatchStep++;
                        int mobEnd = (200 * mobBatchStep) / 60;
                        for (int ci = mobBatchStart; ci < mobEnd; ci++) {
                            if (mobKind[ci] < 0 || mobKind[ci] > 5) continue;

                            crystalIncome += mobWealth[ci];
                            incomeCount++;
                            if (mobLife[ci]-- < 0) {
                                removeMob(ci);
                            }
                            mobGuard[ci] -= 2;
                            if (mobGuard[ci] < 0) mobGuard[ci] = 0;
                            mobFire[ci] -= 2;
                            if (mobFire[ci] < 0) mobFire[ci] = 0;
                            mobSlow[ci] -= 2;
                            if (mobSlow[ci] < 0) mobSlow[ci] = 0;
                            if (++mobEnergy[ci] > 100) mobEnergy[ci] = 100;
                            if ((GameMenu.hour & 1) == 0 && --mobWealth[ci] < 0) {
                                mobWealth[ci] = 0;
                            }
                            if (mobMode[ci] <= 4 && nextRandom() % 100 < bonusLimit) {
                                int ndc = mobX[ci] / 6144;
                                int ndl = mobY[ci] / 6144;
                                markCell(ndc + ndl * mapWidth);
                            }
                        }
                        if (mobBatchStep < 60) mobBatchStart = mobEnd;
                        else { mobBatchStep = 0; mobBatchStart = 0; }

                        // ---- mob movement and behaviour, every tick ----
                        int idleCount = 0;
                        for (int mi = 0; mi < 200; mi++) {
                            byte mode = mobMode[mi];
                            switch (mobKind[mi]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    switch (mode) {
                                        case 0:
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                int acted = 0;
                                                if (rnd < 13106) {
                                                    acted = tryMobAction(mi, rnd & 3);
                                                }
                                                if (acted == 0) {
                                                    moveMob(mi, rnd & 3);
                                                }
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            int frame = mobFrame[mi] + 1;
                                            if (frame > mobLastFrame[mi]) {
                                                frame = mobFirstFrame[mi];
                                            }
                                            mobFrame[mi] = (short) frame;
                                            mobX[mi] += mobStepX[mi];
                                            mobY[mi] += mobStepY[mi];
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                int acted = 0;
                                                if (rnd < 9830) {
                                                    acted = tryMobAction(mi, mode - 1);
                                                }
                                                if (acted == 0) {
                                                    moveMob(mi, mode - 1);
                                                }
                                            }
                                            continue;
                                        }
                                        case 5:
                                            if (--mobTimer[mi] <= 0) {
                                                if (nextRandom() % 100 > 90) {
                                                    endMobPause(mi);
                                                    continue;
                                                }
                                                mobTimer[mi] = (short) (10 + (Engine.frameCounter & 0xf));
                                                mobFrame[mi] = (short) Engine.randomRange(mobFirstFrame[mi], mobLastFrame[mi] + 1);
                                            }
                                            continue;
                                        case 6:
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 70) {
                                                    endMobPause(mi);
                                                    continue;
                                                }
                                                mobTimer[mi] = (short) (30 + rnd % 60);
                                                mobFrame[mi] = (short) Engine.randomRange(mobFirstFrame[mi], mobLastFrame[mi] + 1);
                                            }
                                            continue;
                                        case 7:
                                        case 8:
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    endMobPause(mi);
                                                    continue;
                                                }
                                                mobTimer[mi] = (short) (8 + (rnd & 1));
                                                mobFrame[mi] = (short) Engine.randomRange(mobFirstFrame[mi], mobLastFrame[mi] + 1);
                                            }
                                            continue;
                                        case 9:
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    endMobPause(mi);
                                                    continue;
                                                }
                                                mobTimer[mi] = (short) (8 + (rnd & 1));
                                                mobFrame[mi] = (short) Engine.randomRange(mobFirstFrame[mi], mobLastFrame[mi] + 1);
                                            }
                                            continue;
                                        case 10:
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    endMobPause(mi);
                                                    continue;
                                                }
                                                mobTimer[mi] = (short) (8 + (rnd & 1));
                                                mobFrame[mi] = (short) Engine.randomRange(mobFirstFrame[mi], mobLastFrame[mi] + 1);
                                            }
                                            continue;
                                        case 11:
                                        case 12:
                                        case 13:
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    endMobPause(mi);
                                                    continue;
                                                }
                                                mobTimer[mi] = (short) (8 + (rnd & 1));
                                                mobFrame[mi] = (short) Engine.randomRange(mobFirstFrame[mi], mobLastFrame[mi] + 1);
                                            }
                                            continue;
                                        case 99:
                                            if (--mobTimer[mi] <= 0) {
                                                if (nextRandom() % 100 > 80) {
                                                    endMobPause(mi);
                                                    continue;
                                                }
                                                mobTimer[mi] = 30;
                                            }
                                            continue;
                                        case 100:
                                            if (--mobTimer[mi] <= 0) {
                                                int spare = liveUnits - activeCount;
                                                int rnd = nextRandom();
                                                if (spare << 1 < capacity * 3 && rnd % 100 > 50) {
                                                    activeCount--;
                                                    moveMob(mi, rnd & 3);
                                                    continue;
                                                }
                                                mobTimer[mi] = (short) (60 + rnd % 60);
                                            }
                                            idleCount++;
                                            continue;
                                        case 102:
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (tryMobAction(mi, rnd & 3) == 0) {
                                                    moveMob(mi, rnd & 3);
                                                }
                                                if (mobMode[mi] == 102) {
                                                    wander(mi);
                                                }
                                            }
                                            continue;
                                        default:
                                            if (--mobTimer[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    endMobPause(mi);
                                                    continue;
                                                }
                                                mobTimer[mi] = (short) (8 + (rnd & 1));
                                                mobFrame[mi] = (short) Engine.randomRange(mobFirstFrame[mi], mobLastFrame[mi] + 1);
                                            }
                                            continue;
                                    }
                                case 6: {
                                    int mobCell = mobX[mi] / 6144 + mobY[mi] / 6144 * mapWidth;
                                    if (--mobLifetime[mi] < 0) {
                                        removeMob(mi);
                                        break;
                                    }
                                    switch (mode) {
                                        case 0:
                                            if (--mobTimer[mi] <= 0) {
                                                moveMob(mi, Engine.frameCounter & 3);
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            int frame = mobFrame[mi] + 1;
                                            if (frame > mobLastFrame[mi]) {
                                                frame = mobFirstFrame[mi];
                                            }
                                            mobFrame[mi] = (short) frame;
                                            mobX[mi] += mobStepX[mi];
                                            mobY[mi] += mobStepY[mi];
                                            if (--mobTimer[mi] <= 0) {
                                                moveMob(mi, mode - 1);
                                                if ((tileFlags[mobCell] & 3) != 0) {
                                                    trampleCell(mobCell);
                                                }
                                            }
                                            continue;
                                        }
                                        case 100:
                                            if (--mobTimer[mi] <= 0) {
                                                moveMob(mi, Engine.frameCounter % 3);
                                            }
                                            continue;
                                        case 102:
                                            if (--mobTimer[mi] <= 0) {
                                                moveMob(mi, Engine.frameCounter & 3);
                                                if (mobMode[mi] == 102) {
                                                    wander(mi);
                                                }
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                case 7: {
                                    int mobCell = mobX[mi] / 6144 + mobY[mi] / 6144 * mapWidth;
                                    if (--mobLifetime[mi] < 0) {
                                        removeMob(mi);
                                        break;
                                    }
                                    switch (mode) {
                                        case 0:
                                            if (--mobTimer[mi] <= 0) {
                                                moveMob(mi, Engine.frameCounter & 3);
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            int frame = mobFrame[mi] + 1;
                                            if (frame > mobLastFrame[mi]) {
                                                frame = mobFirstFrame[mi];
                                            }
                                            mobFrame[mi] = (short) frame;
                                            mobX[mi] += mobStepX[mi];
                                            mobY[mi] += mobStepY[mi];
                                            if (--mobTimer[mi] <= 0) {
                                                // Heal the units on the three cells other than the one behind
                                                int dir = mode - 1 + 3;
                                                restoreHealth(mobCell + neighborOffsets[dir & 3]);
                                                restoreHealth(mobCell + neighborOffsets[(dir + 1) & 3]);
                                                restoreHealth(mobCell + neighborOffsets[(dir + 2) & 3]);
                                                moveMob(mi, mode - 1);
                                            }
                                            continue;
                                        }
                                        case 100:
                                            if (--mobTimer[mi] <= 0) {
                                                moveMob(mi, Engine.frameCounter % 3);
                                            }
                                            continue;
                                        case 102:
                                            if (--mobTimer[mi] <= 0) {
                                                moveMob(mi, Engine.frameCounter & 3);
                                                if (mobMode[mi] == 102) {
                                                    wander(mi);
                                                }
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                default:
                                    break;
                            }
                        }
                        activeCount = idleCount;
                        runScript();
                        if (phase != prevPhase) {
                            break;
                        }
                    }
                    break;

                default:
                    fastForward = false;
                    runScript();
                    break;
            }
        }

        countFreeCells(cursorCol, cursorRow);
        if (!fastForward) ticksPerFrame = 1;
    }

    private static int restoreHealth(int c) {
        byte el = cellOccupant[c];
        if (el != -1) {
            byte type = unitType[el];
            int max = shapes[type * 20 + 8];
            int h = slotHealth[el] + 10;
            if (h > max) h = max;
            slotHealth[el] = (short) h;
            if (unitState[el] == 4 && h > 20) {
                setSlotMode(el, 2);
            }
        }
        return el;
    }
}
