final class BattleScreen extends Engine {
    // Per-frame update of the battle screen: view easing, game clock, units and mobs.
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
                if (++initCount == 1) {
                    GameMenu.resetState();
                    selectScript(initValue);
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
                    if (paused && level < 10) level += (Engine.frameCounter & 1);
                    for (int tick = 0; tick < level; tick++) {

                        // ---- advance wave countdowns ----
                        int[] sl = lineSizes;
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
                            int maxGroups = bonusA < 7 ? bonusA : 7;
                            for (int g = 0; g < maxGroups; g++) {
                                if (lineSizes[g << 1] < 0) {
                                    lineSizes[g << 1] = 180;
                                    lineSizes[(g << 1) + 1] = cell;
                                    tileFlags[cell] |= g + 1 << 19;
                                    break;
                                }
                            }
                        }

                        floodFillStep();

                        if (countdownEnabled != 0) {
                            cooldown--;
                        }
                        GameMenu.shotsFired++;

                        // ---- hourly updates ----
                        if (++difficulty2 >= 60) {
                            difficulty2 = 0;
                            GameMenu.coinsCollected++;

                            for (int bi = 0; bi < 34; bi++) {
                                int d = buildingTimer[bi];
                                if (d > 0) {
                                    d--;
                                    if (d == 0) {
                                        buildingFlags[bi] &= ~2;
                                        addHistoryEntry(239,
                                                cursorCol2 * 24,
                                                cursorRow2 * 24,
                                                unitStats[bi * 20 + 16], 5);
                                    }
                                    buildingTimer[bi] = (byte) d;
                                }
                            }

                            // Blend the average mob wealth into the currency level
                            if (incomeCount > 0) {
                                int income = (currency * 80
                                        + ((checkpoint * 20) << 8) / incomeCount)
                                        / 100;
                                currency += income - currency;
                                if (currency < 0) currency = 0;
                                if (currency > 100 * 256)
                                    currency = 100 * 256;
                                checkpoint = 0;
                                incomeCount = 0;
                            }

                            // ---- recruit new units at hours 9 and 14 ----
                            if (GameMenu.coinsCollected == 9 || GameMenu.coinsCollected == 14) {
                                int twrSum = 0, hdrSum = 0;
                                for (int ti = 0; ti < 100; ti++) {
                                    if (unitState[ti] == 2) {
                                        switch (unitType[ti]) {
                                            case 0:
                                            case 1:
                                                twrSum += unitStats[unitType[ti] * 20 + 12];
                                                break;
                                            default:
                                                hdrSum += unitStats[unitType[ti] * 20 + 12];
                                                break;
                                        }
                                    }
                                }
                                int ratingLevel = currency / 256;
                                int wavg = (twrSum * 20 + hdrSum * 400) / 100;
                                int target = wavg * ratingLevel / 80;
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
                                    if ((flagBits & 0x80000000) == 0) {
                                        for (int wi = 0; wi < want; wi++) {
                                            if (spawnUnit(cursorCol2, cursorRow2,
                                                    Engine.randomRange(0, 6), 1) != -1) spawned++;
                                        }
                                    }
                                    if (spawned > 0) {
                                        addHistoryEntry(spawned == 1 ? 237 : 238,
                                                cursorCol2 * 24, cursorRow2 * 24, spawned, 2);
                                    }
                                }
                            }
                        }

                        // ---- end of day ----
                        if (GameMenu.shotsFired > 24 * 60) {
                            GameMenu.shotsFired = 0;
                            GameMenu.coinsCollected = 0;
                            GameMenu.hitsLanded++;
                            if ((GameMenu.hitsLanded >= exitFlags[GameMenu.deaths])) {
                                GameMenu.hitsLanded = 0;
                                GameMenu.deaths++;
                                if (GameMenu.deaths == 12) {
                                    GameMenu.deaths = 0;
                                    GameMenu.bestTime++;
                                }
                                GameMenu.shiftRecordStats();
                            }
                            GameMenu.shiftSessionStats();
                            GameMenu.addStat(
                                liveUnits * unitStats[14], 0);
                            // Daily upkeep of working units
                            for (int bi = 0; bi < 100; bi++) {
                                byte uType;
                                byte uState;
                                if ((uType = unitType[bi]) != -1
                                        && ((uState = unitState[bi]) == 2 || uState == 1
                                        || uState == 4)) {
                                    int base = uType * 20;
                                    int gu = (unitStats[base + 6]
                                            * levelBonus[unitLevel[bi]]) / 100;
                                    if (unitStats[base + 15] == 5) {
                                        GameMenu.subtractStat(gu, 3);
                                    } else {
                                        GameMenu.subtractStat(gu, 4);
                                    }
                                }
                            }
                        }

                        // ---- units: a slice of the 100 slots per tick, all of them every 30 ticks ----
                        int[] counts = cooldowns;
                        batchStep++;
                        int endIdx = (100 * batchStep) / 30;
                        for (int i = batchStart; i < endIdx; i++) {
                            byte type = unitType[i];
                            if (type == -1) continue;

                            switch (unitState[i]) {
                                case 0:
                                    if (--slotProgress[i] <= 0) {
                                        countAdjacent(i);
                                        addHistoryEntry(235,
                                                getSlotCenterX(i), getSlotCenterY(i),
                                                unitStats[type * 20 + 16], 1);
                                    }
                                    break;

                                case 1:
                                    countAdjacent(i);
                                    counts[72]++;
                                    counts[type + 73]++;
                                    if ((flagBits & 0x40000000) == 0 && --unitHealth[i] < 20) {
                                        setSlotMode(i, 4);
                                        addHistoryEntry(240,
                                                getSlotCenterX(i), getSlotCenterY(i),
                                                unitStats[type * 20 + 16], 1);
                                    }
                                    break;

                                case 2:
                                    countAdjacent(i);
                                    counts[71]++;
                                    counts[type + 73]++;
                                    counts[type + 107]++;
                                    if ((flagBits & 0x40000000) == 0 && --unitHealth[i] < 20) {
                                        setSlotMode(i, 4);
                                        addHistoryEntry(240,
                                                getSlotCenterX(i), getSlotCenterY(i),
                                                unitStats[type * 20 + 16], 1);
                                    }
                                    break;

                                case 3:
                                    counts[type + 73]++;
                                    break;

                                case 4:
                                    if ((flagBits & 0x40000000) == 0 && --unitHealth[i] <= 0) {
                                        setSlotMode(i, 5);
                                    }
                                    counts[type + 73]++;
                                    break;

                                case 6: {
                                    if (--slotProgress[i] <= 0) {
                                        int sv = getSellValue(i);
                                        GameMenu.addStat(sv, 1);
                                        addFloatingNumber(slotX[i], unitY[i], sv);
                                        removeUnit2(i);
                                    }
                                    counts[type + 73]++;
                                    break;
                                }

                                case 7: {
                                    if (--slotProgress[i] <= 0) {
                                        unitLevel[i]++;
                                        unitHealth[i] = (short) unitStats[
                                                type * 20 + 8];
                                        countAdjacent(i);
                                        addHistoryEntry(236,
                                                getSlotCenterX(i), getSlotCenterY(i),
                                                unitStats[type * 20 + 16], 1);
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
                                    if (unitType[i] == 0) setState(20);
                                    removeUnit2(i);
                                }
                            }
                        }

                        // ---- mobs: a slice of the 200 slots per tick, all of them every 60 ticks ----
                        cellBatchStep++;
                        int mobEnd = (200 * cellBatchStep) / 60;
                        for (int ci = cellBatchStart; ci < mobEnd; ci++) {
                            if (cellTypes[ci] < 0 || cellTypes[ci] > 5) continue;

                            checkpoint += blockFlagE[ci];
                            incomeCount++;
                            if (cellLifetime[ci]-- < 0) {
                                removeUnit(ci);
                                continue;
                            }
                            blockFlagA[ci] -= 2;
                            if (blockFlagA[ci] < 0) blockFlagA[ci] = 0;
                            blockFlagB[ci] -= 2;
                            if (blockFlagB[ci] < 0) blockFlagB[ci] = 0;
                            blockFlagC[ci] -= 2;
                            if (blockFlagC[ci] < 0) blockFlagC[ci] = 0;
                            if (++blockFlagD[ci] > 100) blockFlagD[ci] = 100;
                            if ((GameMenu.coinsCollected & 1) == 0 && --blockFlagE[ci] < 0) {
                                blockFlagE[ci] = 0;
                            }
                            if (blockLocked[ci] <= 4 && nextRandom() % 100 < bonusLimit) {
                                int ndc = blockRow[ci] / 6144;
                                int ndl = blockCol[ci] / 6144;
                                markCell(ndc + ndl * mapWidth);
                            }
                        }
                        if (cellBatchStep < 60) cellBatchStart = mobEnd;
                        else { cellBatchStep = 0; cellBatchStart = 0; }

                        // ---- mob movement and behaviour, every tick ----
                        int idleCount = 0;
                        for (int mi = 0; mi < 200; mi++) {
                            byte mode = blockLocked[mi];
                            switch (cellTypes[mi]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    switch (mode) {
                                        case 0:
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                int acted = 0;
                                                if (rnd < 13106) {
                                                    acted = performAbility(mi, rnd & 3);
                                                }
                                                if (acted == 0) {
                                                    startMove(mi, rnd & 3);
                                                }
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            int frame = blockShape[mi] + 1;
                                            if (frame > blockHeat[mi]) {
                                                frame = blockMark[mi];
                                            }
                                            blockShape[mi] = (short) frame;
                                            blockRow[mi] += blockLink[mi];
                                            blockCol[mi] += blockGroup[mi];
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                int acted = 0;
                                                if (rnd < 9830) {
                                                    acted = performAbility(mi, mode - 1);
                                                }
                                                if (acted == 0) {
                                                    startMove(mi, mode - 1);
                                                }
                                            }
                                            continue;
                                        }
                                        case 5:
                                            if (--blockWeight[mi] <= 0) {
                                                if (nextRandom() % 100 > 90) {
                                                    releaseTarget(mi);
                                                    continue;
                                                }
                                                blockWeight[mi] = (short) (10 + (Engine.frameCounter & 0xf));
                                                blockShape[mi] = (short) Engine.randomRange(blockMark[mi], blockHeat[mi] + 1);
                                            }
                                            continue;
                                        case 6:
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 70) {
                                                    releaseTarget(mi);
                                                    continue;
                                                }
                                                blockWeight[mi] = (short) (30 + rnd % 60);
                                                blockShape[mi] = (short) Engine.randomRange(blockMark[mi], blockHeat[mi] + 1);
                                            }
                                            continue;
                                        case 7:
                                        case 8:
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    releaseTarget(mi);
                                                    continue;
                                                }
                                                blockWeight[mi] = (short) (8 + (rnd & 1));
                                                blockShape[mi] = (short) Engine.randomRange(blockMark[mi], blockHeat[mi] + 1);
                                            }
                                            continue;
                                        case 9:
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    releaseTarget(mi);
                                                    continue;
                                                }
                                                blockWeight[mi] = (short) (8 + (rnd & 1));
                                                blockShape[mi] = (short) Engine.randomRange(blockMark[mi], blockHeat[mi] + 1);
                                            }
                                            continue;
                                        case 10:
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    releaseTarget(mi);
                                                    continue;
                                                }
                                                blockWeight[mi] = (short) (8 + (rnd & 1));
                                                blockShape[mi] = (short) Engine.randomRange(blockMark[mi], blockHeat[mi] + 1);
                                            }
                                            continue;
                                        case 11:
                                        case 12:
                                        case 13:
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    releaseTarget(mi);
                                                    continue;
                                                }
                                                blockWeight[mi] = (short) (8 + (rnd & 1));
                                                blockShape[mi] = (short) Engine.randomRange(blockMark[mi], blockHeat[mi] + 1);
                                            }
                                            continue;
                                        case 99:
                                            if (--blockWeight[mi] <= 0) {
                                                if (nextRandom() % 100 > 80) {
                                                    releaseTarget(mi);
                                                    continue;
                                                }
                                                blockWeight[mi] = 30;
                                            }
                                            continue;
                                        case 100:
                                            if (--blockWeight[mi] <= 0) {
                                                int spare = liveUnits - activeCount;
                                                int rnd = nextRandom();
                                                if (spare << 1 < capacity * 3 && rnd % 100 > 50) {
                                                    activeCount--;
                                                    startMove(mi, rnd & 3);
                                                    continue;
                                                }
                                                blockWeight[mi] = (short) (60 + rnd % 60);
                                            }
                                            idleCount++;
                                            continue;
                                        case 102:
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (performAbility(mi, rnd & 3) == 0) {
                                                    startMove(mi, rnd & 3);
                                                }
                                                if (blockLocked[mi] == 102) {
                                                    respawnAtCursor(mi);
                                                }
                                            }
                                            continue;
                                        default:
                                            if (--blockWeight[mi] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    releaseTarget(mi);
                                                    continue;
                                                }
                                                blockWeight[mi] = (short) (8 + (rnd & 1));
                                                blockShape[mi] = (short) Engine.randomRange(blockMark[mi], blockHeat[mi] + 1);
                                            }
                                            continue;
                                    }
                                case 6: {
                                    int mobCell = blockRow[mi] / 6144 + blockCol[mi] / 6144 * mapWidth;
                                    if (--blockEdges[mi] < 0) {
                                        removeUnit(mi);
                                        break;
                                    }
                                    switch (mode) {
                                        case 0:
                                            if (--blockWeight[mi] <= 0) {
                                                startMove(mi, Engine.frameCounter & 3);
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            int frame = blockShape[mi] + 1;
                                            if (frame > blockHeat[mi]) {
                                                frame = blockMark[mi];
                                            }
                                            blockShape[mi] = (short) frame;
                                            blockRow[mi] += blockLink[mi];
                                            blockCol[mi] += blockGroup[mi];
                                            if (--blockWeight[mi] <= 0) {
                                                startMove(mi, mode - 1);
                                                if ((tileFlags[mobCell] & 3) != 0) {
                                                    clearCellFlag(mobCell);
                                                }
                                            }
                                            continue;
                                        }
                                        case 100:
                                            if (--blockWeight[mi] <= 0) {
                                                startMove(mi, Engine.frameCounter % 3);
                                            }
                                            continue;
                                        case 102:
                                            if (--blockWeight[mi] <= 0) {
                                                startMove(mi, Engine.frameCounter & 3);
                                                if (blockLocked[mi] == 102) {
                                                    respawnAtCursor(mi);
                                                }
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                case 7: {
                                    int mobCell = blockRow[mi] / 6144 + blockCol[mi] / 6144 * mapWidth;
                                    if (--blockEdges[mi] < 0) {
                                        removeUnit(mi);
                                        break;
                                    }
                                    switch (mode) {
                                        case 0:
                                            if (--blockWeight[mi] <= 0) {
                                                startMove(mi, Engine.frameCounter & 3);
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            int frame = blockShape[mi] + 1;
                                            if (frame > blockHeat[mi]) {
                                                frame = blockMark[mi];
                                            }
                                            blockShape[mi] = (short) frame;
                                            blockRow[mi] += blockLink[mi];
                                            blockCol[mi] += blockGroup[mi];
                                            if (--blockWeight[mi] <= 0) {
                                                // Heal the units on the three cells other than the one behind
                                                int dir = mode - 1 + 3;
                                                restoreHealth(mobCell + dayTicks[dir & 3]);
                                                restoreHealth(mobCell + dayTicks[(dir + 1) & 3]);
                                                restoreHealth(mobCell + dayTicks[(dir + 2) & 3]);
                                                startMove(mi, mode - 1);
                                            }
                                            continue;
                                        }
                                        case 100:
                                            if (--blockWeight[mi] <= 0) {
                                                startMove(mi, Engine.frameCounter % 3);
                                            }
                                            continue;
                                        case 102:
                                            if (--blockWeight[mi] <= 0) {
                                                startMove(mi, Engine.frameCounter & 3);
                                                if (blockLocked[mi] == 102) {
                                                    respawnAtCursor(mi);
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
                    paused = false;
                    runScript();
                    break;
            }
        }

        countFreeCells(cursorCol, cursorRow);
        if (!paused) level = 1;
    }

    private static int restoreHealth(int c) {
        byte el = cellOccupant[c];
        if (el != -1) {
            byte type = unitType[el];
            int max = unitStats[type * 20 + 8];
            int h = unitHealth[el] + 10;
            if (h > max) h = max;
            unitHealth[el] = (short) h;
            if (unitState[el] == 4 && h > 20) {
                setSlotMode(el, 2);
            }
        }
        return el;
    }
}
