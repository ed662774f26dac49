final class BattleScreen extends Engine {
    private static int randomSeed;
    private static int[] directionDeltas = {0, -1, 1, 0, 0, 1, -1, 0};
    private static int[] neighborOffsets = new int[4];
    private static int stateTimer;
    private static int stateTicks;
    private static int round = 1;
    private static int state;
    private static int selectedIndex = -1;
    private static int musicTrack;
    static int width;
    private static int height;
    private static byte[] spaceMap;
    private static byte[] occupiedMap;
    static int viewX;
    static int viewY;
    private static int cameraX;
    private static int cameraY;
    private static int comboCount;
    private static int flashCount;
    private static int startTicks;
    private static int startFrames;
    private static int capital = 1;
    private static int difficulty = 1;
    private static byte[] commandButtons = new byte[100];
    private static int[] mapCells = null;
    private static int elapsed = 0;
    private static int currentSpace;
    private static byte[] unitType = new byte[100];
    private static byte[] unitOwner = new byte[100];
    private static byte[] unitFormation = new byte[100];
    private static short[] unitAmount = new short[100];
    private static short[] unitMoraleDown = new short[100];
    private static short[] unitMoraleLeft = new short[100];
    private static short[] unitPosition = new short[100];
    private static short[] unitFrame = new short[100];
    private static byte[] unitAlpha = new byte[100];
    // Eight link slots per unit
    private static short[] unitLinks = new short[800];
    private static short[] unitCounter = new short[100];
    private static byte[] unitFlags = new byte[100];
    private static byte[] unitDirection = new byte[100];
    private static int levelNumber;
    private static byte[] productionUnits = new byte[34];
    private static byte[] effectType = new byte[200];
    private static byte[] effectOwner = new byte[200];
    private static byte[] effectState = new byte[200];
    private static short[] effectPower = new short[200];
    private static int[] effectX = new int[200];
    private static int[] effectY = new int[200];
    private static int[] effectSpeedX = new int[200];
    private static int[] effectSpeedY = new int[200];
    private static short[] effectTimer = new short[200];
    private static short[] effectFrame = new short[200];
    private static short[] effectAngle = new short[200];
    private static short[] effectTarget = new short[200];
    // Shares its array with effectValues
    private static int[] effectValuesShared = effectValues = new int[200];
    private static byte[] effectFlags = new byte[200];
    private static byte[] effectLayer = new byte[200];
    private static byte[] effectColor = new byte[200];
    private static byte[] effectAlpha = new byte[200];
    private static byte[] effectStep = new byte[200];
    private static byte[] effectVariant = new byte[200];
    private static int killCount;
    private static int lossCount;
    private static int spawnCount;
    private static int escapeCount;
    private static int reachableCount;
    // Four popups of (timer, x, y)
    private static int[] popupInfo = new int[12];
    private static String[] popupTexts = new String[4];
    private static int[] floodQueue = new int[300];
    private static int queueTail;
    private static int queueHead;
    private static int queueEnd;
    private static int floodState;
    private static int floodIndex;
    private static int floodCount;
    private static int battleStartMillis;
    private static int floodStartX;
    private static int floodStartY;
    private static int[] stats = new int[14];
    private static int resourceRate;
    private static int resourceStep;
    private static int energy;
    private static int maxEnergy;
    private static int[] boxCorners;
    private static int[] pointerShape;
    private static int[] upperLines;
    private static int[] lowerLines;
    private static short[] tileOrder;
    private static byte[] daysInMonth;
    static int stageResult;
    private static int[] eventFlags;
    private static int eventCount;
    private static int eventIndex;
    private static int[] frameTable;
    private static int[] spriteIds;
    private static int[] spriteDirections;
    private static int[] moveSteps;
    private static int[] pathNodes;
    private static int pathLength;
    private static int menuCursor;
    private static int menuScroll;
    private static int targetX;
    private static int targetY;
    private static int[] hudValues;
    private static int[] markerX;
    private static int[] markerY;
    private static int dialogLine;
    private static int dialogPage;
    private static int[] history;
    private static int historyCount;
    private static int messageCount;
    private static int messageIndex;
    private static int selectedSlot;
    private static int idleTimer;
    private static int[] opcodeSizes;
    private static int[] missionElevenScript;
    private static int[] missionTwelveScript;
    private static int[] missionThirteenScript;
    private static int[] openingScript;
    private static int[] missionOneScript;
    private static int[] missionTwoScript;
    private static int[] missionThreeScript;
    private static int[] missionFourScript;
    private static int[] missionFiveScript;
    private static int[] missionSixScript;
    private static int[] missionSevenScript;
    private static int[] missionNineScript;
    private static int[] endingScript;
    private static int[] quickMissionScript;
    private static int[] cornerBuffer;
    private static int[] valueBuffer;

    static {
        int[] spareOffsets = {-31, 2, -31, 17, -2, -17, -2, 1};
        boxCorners = new int[]{-22, -4, -15, -4, -15, 3, -22, 3};
        pointerShape = new int[]{-44, 20, -32, 28, -19, 30};
        upperLines = new int[]{-32, 43, 42, 45, -25, 44, 52, 45, -22, 50, 53, 50, -34, 50, 40, 50};
        lowerLines = new int[]{-38, 43, 19, 39, -29, 42, 29, 39, -26, 46, 28, 45, -32, 49, 18, 45};
        tileOrder = new short[]{113, 123, 120, 114, 122, 116, 108, 117, 121, 115, 110, 118, 109, 112, 111, 119};
        daysInMonth = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        eventFlags = new int[142];
        frameTable = new int[]{59, 61, 62, 71, 72, 81, 82, 91, 92, 101, 102, 104, 105, 106, 107, 108, 111, 112, 109, 110, 113,
                113, 114, 114, 115, 115, 116, 116, 114, 114, 117, 117, 118, 120, 121, 124, 125, 127, 128, 130, 131, 134,
                135, 138, 62, 62, 72, 72};
        spriteIds = new int[]{559, 560, 539, 548, 549, 558, 559, 568, 569, 578, 599, 600, 579, 588, 589, 598, 599, 608, 609,
                618};
        spriteDirections = new int[]{1, 3, 0, 1, 3, 0, 1, 2, 0, 1, 1, 2, 3, 1, 2, 2, 3, 0, 2, 3};
        moveSteps = new int[]{4, 0, 0, 4, -4, 0, 0, -4};
        pathNodes = new int[300];
        targetX = 0;
        targetY = 0;
        hudValues = new int[20];
        markerX = new int[10];
        markerY = new int[10];
        history = new int[50];
        historyCount = 0;
        messageCount = 0;
        messageIndex = 0;
        opcodeSizes = new int[]{2, 2, 2, 1, 3, 3, 3, 2, 2, 2, 3, 2, 3, 2, 3, -16777215, -16777215, -16777215, -16777215,
                -16777215, 1, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 4, 1, 2, 2, 2, 2, 1, 2, 5, 2, 1, -16777215,
                -16777215, -16777215, -16777215, -16777215, 1, 1, 1, 2, 2};
        missionElevenScript = new int[]{50, 24, 10, 50};
        missionTwelveScript = new int[]{50, 24, 11, 50};
        missionThirteenScript = new int[]{50, 24, 12, 50};
        openingScript = new int[]{50, 32, 1, 50, 21, 282, 70, 21, 283, 69, 21, 284, 69, 21, 285, 69, 50, 3, 21, 286, 71, 21, 287,
                69, 21, 288, 71, 21, 289, 69, 50, 3, 21, 290, 71, 50, 3, 35, 33, 1, 50};
        missionOneScript = new int[]{50, 24, 0, 50, 8, 3, 25, -1, 26, 2, 29, -268435456, 41, 0, 42, 0, 0, 1, 1, 21, 291, 71, 21, 292,
                71, 21, 293, 71, 21, 294, 71, 30, 296, 50, 8, 6, 21, 295, 71, 50, 4, 2, 1, 31, 30, 299, 21, 297, 71, 21,
                298, 71, 50, 6, 2, 1, 28, 3, 21, 300, 71, 21, 301, 71, 26, 19, 50, 3, 31, 30, 302, 32, 21, 50, 6, 19, 1,
                21, 303, 71, 50, 51, 50, 8, 8, 21, 304, 71, 21, 305, 71, 29, 1, 52, 51, 50, 8, 7, 21, 306, 71, 29, 2,
                52, 50, 8, 3, 7, 3, 21, 307, 69, 21, 308, 71, 50, 8, 3, 32, 22, 50, 8, 23, 35, 33, 2, 50};
        missionTwoScript = new int[]{50, 24, 1, 50, 8, 3, 29, 1879048192, 41, 0, 42, 1, 5, 30, 30, 25, -1, 26, 2, 26, 19, 26, 16, 21,
                309, 71, 50, 3, 30, 317, 30, 316, 30, 315, 30, 314, 32, 21, 21, 310, 71, 50, 51, 50, 14, 0, 0, 21, 311,
                71, 50, 14, 0, 120, 21, 312, 71, 52, 50, 11, 2, 28, 2, 50, 11, 3, 28, 2, 50, 11, 4, 28, 2, 50, 0, 500,
                6, 2, 1, 6, 19, 1, 6, 16, 1, 21, 313, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 3, 50};
        missionThreeScript = new int[]{50, 24, 2, 38, 50, 50, 8, 3, 29, -268435456, 41, 0, 42, 1, 5, 30, 50, 25, -1, 21, 318, 71, 21,
                319, 71, 50, 3, 30, 322, 50, 9, 2, 41, 3, 21, 320, 71, 21, 321, 71, 50, 3, 31, 30, 323, 50, 5, 19, 1,
                21, 324, 71, 43, -1610612736, 50, 3, 26, 2, 26, 19, 26, 21, 26, 16, 26, 9, 28, 6, 31, 30, 328, 30, 327,
                30, 326, 30, 325, 32, 21, 50, 6, 2, 1, 6, 21, 1, 6, 16, 1, 6, 9, 1, 21, 329, 71, 21, 330, 71, 50, 3, 31,
                30, 331, 32, 21, 50, 10, 4, 1, 21, 332, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 4, 50};
        missionFourScript = new int[]{50, 24, 3, 50, 8, 3, 29, 1342177280, 41, 4, 42, 4, 5, 30, 200, 28, 2, 25, -1, 26, 2, 26, 9, 26,
                12, 26, 3, 26, 19, 26, 21, 26, 17, 26, 22, 26, 16, 26, 10, 26, 24, 26, 25, 26, 26, 21, 333, 69, 21, 334,
                70, 21, 335, 69, 21, 336, 71, 50, 3, 30, 339, 30, 338, 30, 337, 32, 21, 50, 11, 3, 43, 1342177280, 21,
                340, 71, 21, 341, 71, 50, 11, 5, 21, 342, 71, 50, 11, 10, 0, 20000, 1, 30, 21, 343, 71, 50, 3, 32, 22,
                50, 8, 23, 35, 33, 5, 50};
        missionFiveScript = new int[]{50, 24, 4, 50, 8, 3, 41, 4, 42, 4, 5, 25, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 19, 26, 21, 26,
                17, 26, 22, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 24, 26, 25, 26, 26, 21, 344, 71,
                21, 345, 71, 50, 3, 30, 346, 30, 347, 30, 348, 32, 21, 50, 6, 1, 2, 12, 2, 8, 10, 10, 2, 21, 349, 71,
                50, 3, 31, 30, 350, 32, 21, 50, 8, 3, 21, 351, 69, 21, 352, 70, 21, 353, 69, 39, 336, 50, 13, 0, 32, 19,
                1, 70, 32, 22, 50, 8, 23, 35, 33, 6, 50};
        missionSixScript = new int[]{50, 24, 5, 50, 8, 3, 41, 3, 42, 5, 5, 15, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 23, 26, 11, 26,
                19, 26, 21, 26, 17, 26, 22, 26, 18, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 29, 26,
                24, 26, 25, 26, 26, 21, 355, 71, 21, 356, 71, 50, 3, 30, 358, 32, 21, 39, 240, 50, 13, 0, 32, 19, 11, 5,
                21, 357, 71, 50, 13, 0, 32, 19, 0, 20000, 31, 30, 360, 23, -20000, 39, 240, 21, 359, 71, 50, 13, 0, 32,
                19, 0, 30000, 31, 30, 362, 23, -30000, 39, 240, 21, 361, 71, 50, 13, 0, 32, 19, 0, 50000, 32, 22, 23,
                -50000, 39, -1, 21, 363, 71, 50, 8, 23, 35, 33, 7, 50};
        missionSevenScript = new int[]{50, 24, 6, 50, 8, 3, 41, 3, 42, 5, 5, 15, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 23, 26, 11, 26,
                19, 26, 21, 26, 17, 26, 22, 26, 18, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 29, 26,
                24, 26, 25, 26, 26, 21, 364, 71, 21, 365, 71, 50, 3, 30, 367, 30, 366, 32, 21, 39, 360, 50, 13, 0, 32,
                19, 14, 0, 0, 23, 3000, 40, 1, 100, 21, 368, 71, 21, 369, 71, 50, 3, 26, -1, 31, 30, 370, 30, 371, 30,
                372, 30, 373, 32, 21, 39, 168, 50, 13, 0, 32, 19, 6, 20, 1, 6, 4, 1, 6, 15, 1, 6, 30, 1, 32, 22, 50, 8,
                23, 35, 33, 8, 50};
        missionNineScript = new int[]{50, 24, 8, 50, 8, 3, 21, 374, 71, 21, 375, 71, 50, 3, 30, 378, 30, 377, 30, 376, 32, 21, 50, 11,
                20, 39, 120, 21, 379, 71, 21, 380, 71, 50, 3, 29, 805306368, 44, 50, 51, 50, 13, 0, 43, 805306368, 21,
                381, 71, 39, -1, 52, 50, 1, 130, 11, 31, 0, 200000, 21, 382, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 9,
                50};
        endingScript = new int[]{50, 32, 2, 50, 32, 2, 21, 383, 70, 21, 384, 69, 21, 385, 70, 50, 3, 32, 24, 50};
        quickMissionScript = new int[]{50, 24, 1, 50, 11, 2, 39, 5, 21, 379, 71, 50, 3, 29, 805306368, 44, 50, 51, 50, 13, 0, 43,
                805306368, 21, 381, 71, 52, 50, 0, 1000000, 32, 22, 50, 8, 23, 35, 33, 9, 50};
        cornerBuffer = new int[4];
        valueBuffer = new int[5];
    }

    // Linear congruential generator, returns 15 bits
    private static int nextRandom() {
        return (randomSeed = 214013 * randomSeed + 2531011) >>> 16 & 0x7fff;
    }

    // Reuses the popup slot with the lowest remaining timer
    private static void addFloatingNumber(int x, int y, int value) {
        int slot = 0;
        int lowest = popupInfo[0];
        for (int k = 1; k < 4; k++) {
            if (popupInfo[k * 3] < lowest) {
                slot = k;
                lowest = popupInfo[k * 3];
            }
        }
        popupTexts[slot] = Engine.numberToText(value);
        int k = slot * 3;
        popupInfo[k] = 10;
        popupInfo[k + 1] = x;
        popupInfo[k + 2] = y;
    }

    // Incremental flood fill over the map cells, a few steps per call
    private static int floodFillStep() {
        int[] cells = mapCells;
        switch (floodState) {
            case 0:
                floodIndex = 0;
                floodCount = 0;
                floodQueue[0] = floodStartX;
                floodQueue[1] = floodStartY;
                queueTail = 2;
                queueEnd = 300;
                queueHead = 0;
                floodState = 1;
                break;
            case 1:
                {
                    int steps = 5;
                    int[] queue = floodQueue;
                    int head = queueHead;
                    int tail = queueTail;
                    int end = queueEnd;
                    while (head != tail && steps-- > 0) {
                        int x = queue[head++];
                        int y = queue[head++];
                        int index = x + y * width;
                        if (head >= end) {
                            head = 0;
                        }
                        if ((mapCells[index] & 0x2000040) == 64) {
                            mapCells[index] |= 0x2000000;
                            if (tail >= 292) {
                                end = tail;
                                tail = 0;
                            }
                            if (y > 0 && (mapCells[index - width] & 0x2000040) == 64) {
                                queue[tail++] = x;
                                queue[tail++] = y - 1;
                                mapCells[index - width] |= 0x20000;
                            }
                            if (x + 1 < width && (mapCells[index + 1] & 0x2000040) == 64) {
                                queue[tail++] = x + 1;
                                queue[tail++] = y;
                                mapCells[index + 1] |= 0x40000;
                            }
                            if (y + 1 < height && (mapCells[index + width] & 0x2000040) == 64) {
                                queue[tail++] = x;
                                queue[tail++] = y + 1;
                                mapCells[index + width] |= 0x8000;
                            }
                            if (x > 0 && (mapCells[index - 1] & 0x2000040) == 64) {
                                queue[tail++] = x - 1;
                                queue[tail++] = y;
                                mapCells[index - 1] |= 0x10000;
                            }
                        }
                    }
                    queueHead = head;
                    queueTail = tail;
                    queueEnd = end;
                    if ((head == tail ? 1 : 0) == 1) {
                        floodState = 2;
                    }
                    break;
                }
            case 2:
                {
                    int total = width * height;
                    int last = Math.min(floodIndex + 200, total - 1);
                    for (int index = floodIndex; index <= last; index++) {
                        int cell;
                        int updated;
                        if (((cell = cells[index]) & 0x2000000) != 0) {
                            int marked;
                            int bits = ((marked = cell | 0x1000000) & 0x78000) >> 4;
                            int cleared;
                            updated = (cleared = marked & ~0x7f800) | bits;
                            floodCount++;
                        } else {
                            int unmarked;
                            updated = (unmarked = cell & 0xfeffffff) & ~0x7f800;
                        }
                        cells[index] = updated & 0xfdffffff;
                    }
                    if ((floodIndex = last + 1) >= total) {
                        reachableCount = floodCount;
                        floodState = 0;
                    }
                    break;
                }
            default:
                break;
        }
        return floodState;
    }

    private static void clearEffect(int index) {
        effectType[index] = -1;
        effectOwner[index] = 0;
        effectState[index] = 0;
        effectX[index] = 0;
        effectY[index] = 0;
        effectTimer[index] = 0;
        effectPower[index] = 0;
        effectSpeedX[index] = 0;
        effectSpeedY[index] = 0;
        effectFrame[index] = 0;
        effectAngle[index] = 0;
        effectTarget[index] = -1;
        effectValuesShared[index] = 0;
        effectFlags[index] = 0;
        effectLayer[index] = 0;
        effectColor[index] = 0;
        effectAlpha[index] = 0;
        effectStep[index] = 0;
        effectVariant[index] = 0;
    }

    private static void clearUnit(int index) {
        unitType[index] = -1;
        unitOwner[index] = -1;
        unitFormation[index] = 0;
        unitAmount[index] = 0;
        unitMoraleDown[index] = 0;
        unitMoraleLeft[index] = 0;
        unitPosition[index] = 0;
        unitCounter[index] = 0;
        unitFrame[index] = 0;
        unitAlpha[index] = 0;
        for (int k = 0; k < 8; k++) {
            unitLinks[k + (index << 3)] = -1;
        }
        unitFlags[index] = 0;
        unitDirection[index] = 0;
    }

    static void resetBattle() {
        randomSeed = Engine.millis;
        if (musicTrack == 89) {
            musicTrack = 90;
        } else {
            musicTrack = 89;
        }
        selectedIndex = -1;
        comboCount = 0;
        flashCount = 0;
        startTicks = Engine.ticks;
        startFrames = Engine.frames;
        viewY = 0;
        viewX = 0;
        cameraY = 0;
        cameraX = 0;
        floodState = 0;
        for (int i = 0; i < 300; i++) {
            floodQueue[i] = 0;
        }
        for (int i = 0; i < 100; i++) {
            clearUnit(i);
        }
        for (int i = 0; i < 200; i++) {
            clearEffect(i);
        }
        pathLength = 0;
        for (int i = 0; i < 300; i++) {
            pathNodes[i] = -1;
        }
        for (int i = 0; i < 34; i++) {
            int flags = 0;
            if (unitStats[i * 20 + 9] > 0) {
                flags = 2;
            }
            if (unitStats[i * 20 + 18] != -1) {
                flags |= 8;
            }
            productionUnits[i] = (byte) flags;
        }
        for (int i = 0; i < 142; i++) {
            eventFlags[i] = 0;
        }
        eventIndex = 0;
        eventCount = 0;
        for (int i = 0; i < waypoints.length / 8; i++) {
            int base = i << 3;
            waypoints[base + 4] = waypoints[base];
            waypoints[base + 5] = waypoints[base + 1];
        }
        spawnCount = 0;
        escapeCount = 0;
        killCount = 0;
        lossCount = 0;
        elapsed = 0;
        currentSpace = 1;
        resourceRate = 7;
        resourceStep = 5;
        energy = 50;
        maxEnergy = 50;
        for (int i = 0; i < 14; i++) {
            stats[i] = 0;
        }
        messageCount = 0;
        messageIndex = 0;
        selectedSlot = -1;
        prepareLevel();
        Engine.clearInput();
    }

    private static void createMap(int mapWidth, int mapHeight) {
        int size = mapWidth * mapHeight;
        width = mapWidth;
        height = mapHeight;
        mapCells = new int[size];
        spaceMap = new byte[size];
        occupiedMap = new byte[size];
        for (int i = 0; i < size; i++) {
            mapCells[i] = 0;
            spaceMap[i] = 0;
            occupiedMap[i] = -1;
        }
        neighborOffsets[0] = -width;
        neighborOffsets[1] = 1;
        neighborOffsets[2] = width;
        neighborOffsets[3] = -1;
    }

    static void setState(int newState) {
        switch (newState) {
            case 0:
                idleTimer = 0;
                stateTimer = 0;
                break;
            case 1:
                battleStartMillis = Engine.millis;
                musicTrack = 89;
                Media.playMusic(89, true);
                break;
            case 3:
                difficulty = 1;
                capital = 1;
                commandButtons[0] = 1;
                Media.playMusic(musicTrack, true);
                break;
            case 4:
                difficulty = 1;
                capital = 1;
                commandButtons[0] = 2;
                break;
            case 5:
                startLevel(levelNumber);
                break;
            case 6:
                setTarget(0, 0);
                break;
            case 10:
                menuCursor = 0;
                menuScroll = 0;
                break;
            case 12:
            case 15:
                Engine.stopChannel(5);
                Engine.stopChannel(6);
                messageCount = 0;
                dialogLine = 0;
                break;
            case 14:
                dialogPage = 0;
                break;
            case 19:
                Media.playMusic(92, false);
                stateTicks = Engine.ticks;
                stateTimer = 0;
                break;
            case 20:
                Media.showText(249, 71);
                Media.showText(250, 71);
                Media.playMusic(92, false);
                stateTicks = Engine.ticks;
                stateTimer = 0;
                break;
            case 22:
                Media.playMusic(91, false);
                stateTicks = Engine.ticks;
                stateTimer = -10;
                break;
            case 24:
                Engine.messageBox = Engine.createMessageBox(new StringBuffer().append(ResourceLoader.getString(43)).append(Profile.playerName).append(ResourceLoader.getString(44)).toString(), Engine.messageFont, 184, Engine.messageWidth,
                        null);
                stateTicks = 0;
                break;
            case 25:
            case 26:
                stateTicks = 0;
                stateTimer = 0;
                break;
            default:
                break;
        }
        state = newState;
    }
}
