final class BattleScreen extends Engine {
    static {
        int[] spareOffsets = {-31, 2, -31, 17, -2, -17, -2, 1};
        shapeOffsetsA = new int[]{-22, -4, -15, -4, -15, 3, -22, 3};
        shapeOffsetsB = new int[]{-44, 20, -32, 28, -19, 30};
        shapeOffsetsC = new int[]{-32, 43, 42, 45, -25, 44, 52, 45, -22, 50, 53, 50, -34, 50, 40, 50};
        doorX = new int[]{-38, 43, 19, 39, -29, 42, 29, 39, -26, 46, 28, 45, -32, 49, 18, 45};
        doorY = new short[]{113, 123, 120, 114, 122, 116, 108, 117, 121, 115, 110, 118, 109, 112, 111, 119};
        exitFlags = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        cooldowns = new int[142];
        pathCodes = new int[]{59, 61, 62, 71, 72, 81, 82, 91, 92, 101, 102, 104, 105, 106, 107, 108, 111, 112, 109, 110, 113,
                113, 114, 114, 115, 115, 116, 116, 114, 114, 117, 117, 118, 120, 121, 124, 125, 127, 128, 130, 131, 134,
                135, 138, 62, 62, 72, 72};
        longPathOffsets = new int[]{559, 560, 539, 548, 549, 558, 559, 568, 569, 578, 599, 600, 579, 588, 589, 598, 599, 608, 609,
                618};
        cellSearchOrder = new int[]{1, 3, 0, 1, 3, 0, 1, 2, 0, 1, 1, 2, 3, 1, 2, 2, 3, 0, 2, 3};
        dirDeltas = new int[]{4, 0, 0, 4, -4, 0, 0, -4};
        markers = new int[300];
        comboTimer = 0;
        cellIndex = 0;
        lineSizes2 = new int[20];
        gridA = new int[10];
        gridB = new int[10];
        historyBuf = new int[50];
        heuristic = 0;
        goalX = 0;
        historyCount = 0;
        opcodeLengths = new int[]{2, 2, 2, 1, 3, 3, 3, 2, 2, 2, 3, 2, 3, 2, 3, -16777215, -16777215, -16777215, -16777215,
                -16777215, 1, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 4, 1, 2, 2, 2, 2, 1, 2, 5, 2, 1, -16777215,
                -16777215, -16777215, -16777215, -16777215, 1, 1, 1, 2, 2};
        listA = new int[]{50, 24, 10, 50};
        cellNeighbors = new int[]{50, 24, 11, 50};
        cellCost = new int[]{50, 24, 12, 50};
        cellParent = new int[]{50, 32, 1, 50, 21, 282, 70, 21, 283, 69, 21, 284, 69, 21, 285, 69, 50, 3, 21, 286, 71, 21, 287,
                69, 21, 288, 71, 21, 289, 69, 50, 3, 21, 290, 71, 50, 3, 35, 33, 1, 50};
        cellVisited = new int[]{50, 24, 0, 50, 8, 3, 25, -1, 26, 2, 29, -268435456, 41, 0, 42, 0, 0, 1, 1, 21, 291, 71, 21, 292,
                71, 21, 293, 71, 21, 294, 71, 30, 296, 50, 8, 6, 21, 295, 71, 50, 4, 2, 1, 31, 30, 299, 21, 297, 71, 21,
                298, 71, 50, 6, 2, 1, 28, 3, 21, 300, 71, 21, 301, 71, 26, 19, 50, 3, 31, 30, 302, 32, 21, 50, 6, 19, 1,
                21, 303, 71, 50, 51, 50, 8, 8, 21, 304, 71, 21, 305, 71, 29, 1, 52, 51, 50, 8, 7, 21, 306, 71, 29, 2,
                52, 50, 8, 3, 7, 3, 21, 307, 69, 21, 308, 71, 50, 8, 3, 32, 22, 50, 8, 23, 35, 33, 2, 50};
        cellDistance = new int[]{50, 24, 1, 50, 8, 3, 29, 1879048192, 41, 0, 42, 1, 5, 30, 30, 25, -1, 26, 2, 26, 19, 26, 16, 21,
                309, 71, 50, 3, 30, 317, 30, 316, 30, 315, 30, 314, 32, 21, 21, 310, 71, 50, 51, 50, 14, 0, 0, 21, 311,
                71, 50, 14, 0, 120, 21, 312, 71, 52, 50, 11, 2, 28, 2, 50, 11, 3, 28, 2, 50, 11, 4, 28, 2, 50, 0, 500,
                6, 2, 1, 6, 19, 1, 6, 16, 1, 21, 313, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 3, 50};
        cellOrder = new int[]{50, 24, 2, 38, 50, 50, 8, 3, 29, -268435456, 41, 0, 42, 1, 5, 30, 50, 25, -1, 21, 318, 71, 21,
                319, 71, 50, 3, 30, 322, 50, 9, 2, 41, 3, 21, 320, 71, 21, 321, 71, 50, 3, 31, 30, 323, 50, 5, 19, 1,
                21, 324, 71, 43, -1610612736, 50, 3, 26, 2, 26, 19, 26, 21, 26, 16, 26, 9, 28, 6, 31, 30, 328, 30, 327,
                30, 326, 30, 325, 32, 21, 50, 6, 2, 1, 6, 21, 1, 6, 16, 1, 6, 9, 1, 21, 329, 71, 21, 330, 71, 50, 3, 31,
                30, 331, 32, 21, 50, 10, 4, 1, 21, 332, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 4, 50};
        cellMask = new int[]{50, 24, 3, 50, 8, 3, 29, 1342177280, 41, 4, 42, 4, 5, 30, 200, 28, 2, 25, -1, 26, 2, 26, 9, 26,
                12, 26, 3, 26, 19, 26, 21, 26, 17, 26, 22, 26, 16, 26, 10, 26, 24, 26, 25, 26, 26, 21, 333, 69, 21, 334,
                70, 21, 335, 69, 21, 336, 71, 50, 3, 30, 339, 30, 338, 30, 337, 32, 21, 50, 11, 3, 43, 1342177280, 21,
                340, 71, 21, 341, 71, 50, 11, 5, 21, 342, 71, 50, 11, 10, 0, 20000, 1, 30, 21, 343, 71, 50, 3, 32, 22,
                50, 8, 23, 35, 33, 5, 50};
        cellLink = new int[]{50, 24, 4, 50, 8, 3, 41, 4, 42, 4, 5, 25, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 19, 26, 21, 26,
                17, 26, 22, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 24, 26, 25, 26, 26, 21, 344, 71,
                21, 345, 71, 50, 3, 30, 346, 30, 347, 30, 348, 32, 21, 50, 6, 1, 2, 12, 2, 8, 10, 10, 2, 21, 349, 71,
                50, 3, 31, 30, 350, 32, 21, 50, 8, 3, 21, 351, 69, 21, 352, 70, 21, 353, 69, 39, 336, 50, 13, 0, 32, 19,
                1, 70, 32, 22, 50, 8, 23, 35, 33, 6, 50};
        cellSlot = new int[]{50, 24, 5, 50, 8, 3, 41, 3, 42, 5, 5, 15, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 23, 26, 11, 26,
                19, 26, 21, 26, 17, 26, 22, 26, 18, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 29, 26,
                24, 26, 25, 26, 26, 21, 355, 71, 21, 356, 71, 50, 3, 30, 358, 32, 21, 39, 240, 50, 13, 0, 32, 19, 11, 5,
                21, 357, 71, 50, 13, 0, 32, 19, 0, 20000, 31, 30, 360, 23, -20000, 39, 240, 21, 359, 71, 50, 13, 0, 32,
                19, 0, 30000, 31, 30, 362, 23, -30000, 39, 240, 21, 361, 71, 50, 13, 0, 32, 19, 0, 50000, 32, 22, 23,
                -50000, 39, -1, 21, 363, 71, 50, 8, 23, 35, 33, 7, 50};
        cellGroup = new int[]{50, 24, 6, 50, 8, 3, 41, 3, 42, 5, 5, 15, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 23, 26, 11, 26,
                19, 26, 21, 26, 17, 26, 22, 26, 18, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 29, 26,
                24, 26, 25, 26, 26, 21, 364, 71, 21, 365, 71, 50, 3, 30, 367, 30, 366, 32, 21, 39, 360, 50, 13, 0, 32,
                19, 14, 0, 0, 23, 3000, 40, 1, 100, 21, 368, 71, 21, 369, 71, 50, 3, 26, -1, 31, 30, 370, 30, 371, 30,
                372, 30, 373, 32, 21, 39, 168, 50, 13, 0, 32, 19, 6, 20, 1, 6, 4, 1, 6, 15, 1, 6, 30, 1, 32, 22, 50, 8,
                23, 35, 33, 8, 50};
        cellWeight = new int[]{50, 24, 8, 50, 8, 3, 21, 374, 71, 21, 375, 71, 50, 3, 30, 378, 30, 377, 30, 376, 32, 21, 50, 11,
                20, 39, 120, 21, 379, 71, 21, 380, 71, 50, 3, 29, 805306368, 44, 50, 51, 50, 13, 0, 43, 805306368, 21,
                381, 71, 39, -1, 52, 50, 1, 130, 11, 31, 0, 200000, 21, 382, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 9,
                50};
        cellTag = new int[]{50, 32, 2, 50, 32, 2, 21, 383, 70, 21, 384, 69, 21, 385, 70, 50, 3, 32, 24, 50};
        cellFlag = new int[]{50, 24, 1, 50, 11, 2, 39, 5, 21, 379, 71, 50, 3, 29, 805306368, 44, 50, 51, 50, 13, 0, 43,
                805306368, 21, 381, 71, 52, 50, 0, 1000000, 32, 22, 50, 8, 23, 35, 33, 9, 50};
        pendingJumps = new int[4];
        actionBuf = new int[5];
    }

    // Linear congruential generator, returns 15 bits
    private static int nextRandom() {
        return (stepCount = 214013 * stepCount + 2531011) >>> 16 & 0x7fff;
    }

    // Reuses the popup slot with the lowest remaining timer
    private static void addFloatingNumber(int x, int y, int value) {
        int slot = 0;
        int lowest = messageQueue[0];
        for (int k = 1; k < 4; k++) {
            if (messageQueue[k * 3] < lowest) {
                slot = k;
                lowest = messageQueue[k * 3];
            }
        }
        labels[slot] = Engine.formatNumber(value);
        int k = slot * 3;
        messageQueue[k] = 10;
        messageQueue[k + 1] = x;
        messageQueue[k + 2] = y;
    }

    // Incremental flood fill over the map cells, a few steps per call
    private static int floodFillStep() {
        int[] cells = tileFlags;
        switch (fillPhase) {
            case 0:
                colCount = 0;
                filledCount = 0;
                floodQueue[0] = cursorCol2;
                floodQueue[1] = cursorRow2;
                queueTail = 2;
                queueCapacity = 300;
                queueHead = 0;
                fillPhase = 1;
                break;
            case 1:
                {
                    int steps = 5;
                    int[] queue = floodQueue;
                    int head = queueHead;
                    int tail = queueTail;
                    int end = queueCapacity;
                    while (head != tail && steps-- > 0) {
                        int x = queue[head++];
                        int y = queue[head++];
                        int index = x + y * mapWidth;
                        if (head >= end) {
                            head = 0;
                        }
                        if ((tileFlags[index] & 0x2000040) == 64) {
                            tileFlags[index] |= 0x2000000;
                            if (tail >= 292) {
                                end = tail;
                                tail = 0;
                            }
                            if (y > 0 && (tileFlags[index - mapWidth] & 0x2000040) == 64) {
                                queue[tail++] = x;
                                queue[tail++] = y - 1;
                                tileFlags[index - mapWidth] |= 0x20000;
                            }
                            if (x + 1 < mapWidth && (tileFlags[index + 1] & 0x2000040) == 64) {
                                queue[tail++] = x + 1;
                                queue[tail++] = y;
                                tileFlags[index + 1] |= 0x40000;
                            }
                            if (y + 1 < height && (tileFlags[index + mapWidth] & 0x2000040) == 64) {
                                queue[tail++] = x;
                                queue[tail++] = y + 1;
                                tileFlags[index + mapWidth] |= 0x8000;
                            }
                            if (x > 0 && (tileFlags[index - 1] & 0x2000040) == 64) {
                                queue[tail++] = x - 1;
                                queue[tail++] = y;
                                tileFlags[index - 1] |= 0x10000;
                            }
                        }
                    }
                    queueHead = head;
                    queueTail = tail;
                    queueCapacity = end;
                    if ((head == tail ? 1 : 0) == 1) {
                        fillPhase = 2;
                    }
                    break;
                }
            case 2:
                {
                    int total = mapWidth * height;
                    int last = Math.min(colCount + 200, total - 1);
                    for (int index = colCount; index <= last; index++) {
                        int cell;
                        int updated;
                        if (((cell = cells[index]) & 0x2000000) != 0) {
                            int marked;
                            int bits = ((marked = cell | 0x1000000) & 0x78000) >> 4;
                            int cleared;
                            updated = (cleared = marked & ~0x7f800) | bits;
                            filledCount++;
                        } else {
                            int unmarked;
                            updated = (unmarked = cell & 0xfeffffff) & ~0x7f800;
                        }
                        cells[index] = updated & 0xfdffffff;
                    }
                    if ((colCount = last + 1) >= total) {
                        capacity = filledCount;
                        fillPhase = 0;
                    }
                    break;
                }
            default:
                break;
        }
        return fillPhase;
    }

    private static void clearEffect(int index) {
        cellTypes[index] = -1;
        blockRotation[index] = 0;
        blockLocked[index] = 0;
        blockRow[index] = 0;
        blockCol[index] = 0;
        blockShape[index] = 0;
        blockWeight[index] = 0;
        blockLink[index] = 0;
        blockGroup[index] = 0;
        blockMark[index] = 0;
        blockHeat[index] = 0;
        slotTarget[index] = -1;
        blockEdges[index] = 0;
        blockFlagA[index] = 0;
        blockFlagB[index] = 0;
        blockFlagC[index] = 0;
        blockFlagD[index] = 0;
        blockFlagE[index] = 0;
        blockFlagF[index] = 0;
    }

    private static void clearUnit(int index) {
        unitType[index] = -1;
        unitState[index] = -1;
        unitLevel[index] = 0;
        slotX[index] = 0;
        unitY[index] = 0;
        angles[index] = 0;
        slotProgress[index] = 0;
        frameIndex[index] = 0;
        unitHealth[index] = 0;
        flags[index] = 0;
        for (int k = 0; k < 8; k++) {
            particleData[k + (index << 3)] = -1;
        }
        alphaTable[index] = 0;
        slotState[index] = 0;
    }

    static void resetBattle() {
        stepCount = Engine.millis;
        if (selectedIndex2 == 89) {
            selectedIndex2 = 90;
        } else {
            selectedIndex2 = 89;
        }
        selectedIndex = -1;
        comboCount = 0;
        flashCount = 0;
        viewWidth = Engine.screenWidth;
        viewHeight = Engine.screenHeight;
        viewY = 0;
        viewX = 0;
        cameraY = 0;
        cameraX = 0;
        fillPhase = 0;
        for (int i = 0; i < 300; i++) {
            floodQueue[i] = 0;
        }
        for (int i = 0; i < 100; i++) {
            clearUnit(i);
        }
        for (int i = 0; i < 200; i++) {
            clearEffect(i);
        }
        sortedCount = 0;
        for (int i = 0; i < 300; i++) {
            markers[i] = -1;
        }
        for (int i = 0; i < 34; i++) {
            int flags = 0;
            if (unitStats[i * 20 + 9] > 0) {
                flags = 2;
            }
            if (unitStats[i * 20 + 18] != -1) {
                flags |= 8;
            }
            buildingFlags[i] = (byte) flags;
        }
        for (int i = 0; i < 142; i++) {
            cooldowns[i] = 0;
        }
        batchStart = 0;
        batchStep = 0;
        for (int i = 0; i < unitOffsets.length / 8; i++) {
            int base = i << 3;
            unitOffsets[base + 4] = unitOffsets[base];
            unitOffsets[base + 5] = unitOffsets[base + 1];
        }
        checkpoint = 0;
        incomeCount = 0;
        liveUnits = 0;
        buildingCount = 0;
        elapsed = 0;
        bonusLimit = 1;
        bonusA = 7;
        bonusB = 5;
        bonusC = 50;
        bonusD = 50;
        for (int i = 0; i < 14; i++) {
            lineSizes[i] = 0;
        }
        goalX = 0;
        historyCount = 0;
        historyMark = -1;
        clearMessages();
        Engine.clearInput();
    }

    private static void createMap(int newWidth, int newHeight) {
        int size = newWidth * newHeight;
        mapWidth = newWidth;
        height = newHeight;
        tileFlags = new int[size];
        cellState2 = new byte[size];
        cellOccupant = new byte[size];
        for (int i = 0; i < size; i++) {
            tileFlags[i] = 0;
            cellState2[i] = 0;
            cellOccupant[i] = -1;
        }
        dayTicks[0] = -mapWidth;
        dayTicks[1] = 1;
        dayTicks[2] = mapWidth;
        dayTicks[3] = -1;
    }

    static void setState(int newState) {
        switch (newState) {
            case 0:
                initCount = 0;
                dayIndex = 0;
                break;
            case 1:
                baseTime = Engine.millis;
                selectedIndex2 = 89;
                GameMenu.requestScreen(89, true);
                break;
            case 3:
                difficulty = 1;
                footprintWidth = 1;
                cellState[0] = 1;
                GameMenu.requestScreen(selectedIndex2, true);
                break;
            case 4:
                difficulty = 1;
                footprintWidth = 1;
                cellState[0] = 2;
                break;
            case 5:
                loadLayout(pendingAction);
                break;
            case 6:
                selectCategory(0, 0);
                break;
            case 10:
                chainIndex = 0;
                chainLimit = 0;
                break;
            case 12:
            case 15:
                Engine.stopChannel(5);
                Engine.stopChannel(6);
                goalX = 0;
                dropCount = 0;
                break;
            case 14:
                dropLimit = 0;
                break;
            case 19:
                GameMenu.requestScreen(92, false);
                frameCount = Engine.screenWidth;
                dayIndex = 0;
                break;
            case 20:
                GameMenu.queuePopupAt(249, 71);
                GameMenu.queuePopupAt(250, 71);
                GameMenu.requestScreen(92, false);
                frameCount = Engine.screenWidth;
                dayIndex = 0;
                break;
            case 22:
                GameMenu.requestScreen(91, false);
                frameCount = Engine.screenWidth;
                dayIndex = -10;
                break;
            case 24:
                Engine.textLineCount = Engine.wrapText(new StringBuffer().append(ResourceLoader.getString(43)).append(GameMidlet.version).append(ResourceLoader.getString(44)).toString(), Engine.textFont, 184, Engine.textLines,
                        null);
                frameCount = 0;
                break;
            case 25:
            case 26:
                frameCount = 0;
                dayIndex = 0;
                break;
            default:
                break;
        }
        phase = newState;
    }
}
