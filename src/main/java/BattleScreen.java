final class BattleScreen extends Engine{
    private static int stepCount;
    private static int[] DIRS = {0, -1, 1, 0, 0, 1, -1, 0};
    private static int[] dayTicks = new int[4];
    private static int dayIndex;
    private static int frameCount;
    private static boolean paused = false;
    private static int level = 1;
    private static int phase;
    private static int selectedIndex = -1;
    private static int selectedIndex2;
    private static int currentMapId;
    static int mapWidth;
    private static int height;
    private static byte[] cellState2;
    private static byte[] cellOccupant;
    static int viewX;
    static int viewY;
    private static int cameraX;
    private static int cameraY;
    private static int comboCount;
    private static int flashCount;
    private static int viewWidth;
    private static int viewHeight;
    private static int offsetX;
    private static int offsetY;
    private static int cursorCol;
    private static int cursorRow;
    private static int focusIndex;
    private static int dragX = 0;
    private static int dragY = 0;
    private static int pulseCounter;
    private static int footprintWidth = 1;
    private static int difficulty = 1;
    private static byte[] cellState = new byte[100];
    private static int[] tileFlags = null;
    private static int elapsed = 0;
    private static int bonusLimit;
    private static byte[] unitType = new byte[100];
    private static byte[] unitState = new byte[100];
    private static byte[] unitLevel = new byte[100];
    private static short[] slotX = new short[100];
    private static short[] unitY = new short[100];
    private static short[] angles = new short[100];
    private static short[] slotProgress = new short[100];
    private static short[] unitHealth = new short[100];
    private static byte[] flags = new byte[100];
    private static short[] particleData = new short[800];
    private static short[] frameIndex = new short[100];
    private static byte[] alphaTable = new byte[100];
    private static byte[] slotState = new byte[100];
    private static int pendingAction;
    private static int[] levelBonus = {100, 120, 150, 200};
    // Twenty values per unit type; the first one is the type index.
    private static int[] unitStats = {
        0, 6, 4, 3, 4, 9000, 300, 0, 100, 0, -1, 50, 30, 0, 60, 5, 116, 118, -1, 0,
         1, 3, 2, 3, 2, 6000, 600, 25, 100, 0, -1, 50, 20, 0, 60, 5, 117, 118, -1, 0,
         2, 3, 3, 0, 0, 1000, 100, 3, 100, 0, 1, 20, 2, 0, 10, 1, 119, 120, -1, 0,
         3, 3, 3, 0, 0, 5000, 500, 10, 100, 0, -1, 50, 0, 0, 0, 1, 121, 122, -1, 0,
         4, 5, 4, 0, 0, 30000, 3000, 36, 100, 0, 1, 80, 15, 0, 150, 1, 123, 124, -1, 0,
         5, 5, 4, 0, 0, 20000, 2000, 30, 100, 0, 1, 50, 15, 0, 100, 1, 125, 126, 2, 0,
         6, 4, 3, 0, 0, 2500, 250, 15, 100, 0, 2, 40, 4, 0, 30, 1, 127, 128, 3, 0,
         7, 5, 5, 0, 0, 1, 1, 1, 100, 0, -1, 0, 0, 0, 0, 1, 129, 130, -1, 0,
         8, 3, 3, 0, 0, 5000, 500, 15, 100, 0, 2, 60, 4, 0, 50, 1, 131, 132, 3, 0,
         9, 3, 2, 1, 2, 1000, 100, 10, 100, 0, 1, 40, 3, 3, 10, 1, 133, 134, -1, 0,
        10, 3, 3, 0, 0, 3000, 300, 15, 100, 0, 2, 50, 4, 4, 30, 1, 135, 136, -1, 0,
        11, 4, 3, 1, 3, 10000, 1000, 30, 100, 0, 1, 65, 15, 0, 30, 1, 137, 138, 2, 0,
        12, 4, 3, 0, 0, 3500, 350, 15, 100, 0, 2, 50, 4, 0, 40, 1, 139, 140, 3, 0,
        13, 4, 4, 0, 0, 5000, 500, 20, 100, 0, 2, 65, 4, 4, 50, 1, 141, 142, -1, 0,
        14, 4, 4, 0, 0, 4000, 400, 15, 100, 0, 2, 50, 4, 4, 40, 1, 143, 144, -1, 0,
        15, 3, 3, 0, 0, 4000, 400, 15, 100, 0, 2, 70, 4, 4, 80, 1, 145, 146, 16, 0,
        16, 3, 3, 0, 0, 2000, 200, 10, 100, 0, 2, 25, 4, 4, 30, 1, 147, 148, -1, 0,
        17, 4, 3, 0, 0, 1500, 150, 15, 100, 0, 0, 40, 4, 0, 15, 2, 149, 150, -1, 0,
        18, 4, 3, 0, 0, 3000, 300, 25, 100, 0, 0, 70, 8, 0, 30, 2, 151, 152, 17, 0,
        19, 3, 3, 0, 0, 1500, 150, 3, 100, 0, 0, 25, 3, 3, 10, 2, 153, 154, -1, 0,
        20, 5, 4, 0, 0, 6500, 650, 40, 100, 0, 0, 90, 8, 8, 50, 2, 155, 156, 22, 0,
        21, 2, 2, 0, 0, 1200, 120, 5, 100, 0, 0, 40, 2, 0, 8, 2, 157, 158, -1, 0,
        22, 4, 4, 0, 0, 5000, 500, 15, 100, 0, 0, 50, 8, 8, 50, 2, 159, 160, 19, 0,
        23, 3, 3, 0, 0, 2500, 250, 5, 100, 0, 1, 50, 3, 0, 30, 1, 161, 162, -1, 0,
        24, 1, 1, 0, 0, 500, 0, 0, -1, 0, -1, 50, 0, 0, 0, 3, 163, 165, -1, 0,
        25, 1, 1, 0, 0, 500, 0, 0, -1, 0, -1, 50, 0, 0, 0, 3, 163, 165, -1, 0,
        26, 1, 1, 0, 0, 500, 0, 0, -1, 0, -1, 50, 0, 0, 0, 3, 163, 165, -1, 0,
        27, 1, 1, 0, 0, 200, 0, 0, -1, 0, -1, 50, 1, 0, 5, 3, 166, 167, -1, 0,
        28, 1, 1, 0, 0, 200, 0, 0, -1, 0, -1, 50, 1, 0, 5, 3, 166, 167, -1, 0,
        29, 3, 3, 0, 0, 5000, 500, 10, 100, 0, 2, 50, 3, 0, 10, 4, 168, 169, -1, 0,
        30, 6, 4, 0, 0, 10000, 1000, 20, 100, 0, 2, 80, 7, 0, 15, 4, 170, 169, 29, 0,
        31, 1, 1, 0, 0, 5000, 500, 0, 100, 0, -1, 50, 0, 0, 10, 4, 171, 172, -1, 0,
        32, 1, 1, 0, 0, 2000, 200, 0, 100, 0, -1, 50, 0, 0, 10, 4, 173, 174, -1, 0,
        33, 2, 2, 0, 0, 10000, 1000, 0, 100, 0, -1, 50, 0, 0, 10, 4, 175, 174, -1, 0
    };
    // Eight offset values per unit type.
    private static int[] unitOffsets = {
          0, -120,    0,   0,    0,   0,  144,  120,    0, -72,    0,  0,    0,  0,   72,  72,
          0,  -72,    0,   0,    0,   0,   72,   72,    0, -82,    0,  0,    0,  0,   64,  82,
          0, -129,    0,   0,    0,   0,  120,  129,    0,-103,    0,  0,    0,  0,  120, 103,
          0,  -92,    0,   0,    0,   0,   96,   92,    0,-120,    0,  0,    0,  0,  120, 120,
          0,  -67,    0,   0,    0,   0,   75,   67,    0, -57,    0,  0,    0,  0,   72,  57,
          0, -100,    0,   0,    0,   0,   72,  100,    0, -97,    0,  0,    0,  0,   96,  97,
          0,  -92,    0,   0,    0,   0,   96,   92,    0, -96,    0,  0,    0,  0,   96,  96,
          0,  -96,    0,   0,    0,   0,   96,   96,    0, -72,    0,  0,    0,  0,   72,  72,
          0,  -72,    0,   0,    0,   0,   72,   72,    0, -92,    0,  0,    0,  0,   96,  92,
          0,  -92,    0,   0,    0,   0,   96,   92,    0, -89,    0,  0,    0,  0,   72,  89,
          0, -106,    0,   0,    0,   0,  120,  106,    0, -79,    0,  0,    0,  0,   48,  79,
          0, -112,    0,   0,    0,   0,   96,  112,    0,-100,    0,  0,    0,  0,   72, 100,
         -5,  -60,    0,   0,    0,   0,   36,   60,   -8, -53,    0,  0,    0,  0,   35,  53,
         -5,  -43,    0,   0,    0,   0,   33,   43,    0, -24,    0,  0,    0,  0,   24,  28,
          0,  -24,    0,   0,    0,   0,   24,   28,    0, -72,    0,  0,    0,  0,   72,  72,
          0,  -96,    0,   0,    0,   0,  144,   96,    0, -52,    0,  0,    0,  0,   24,  52,
          0,  -28,    0,   0,    0,   0,   21,   28,  -12, -73,    0,  0,    0,  0,   65,  73
    };
    // Rows of value pairs.
    private static int[][] menuLayout = {
        {0,0, 1,0, 1,1, 24,1, 25,1, 26,1},
        {19,1, 21,1, 17,1, 22,1, 18,1, 20,1},
        {2,1, 9,1, 23,1, 11,1, 5,1, 4,1},
        {16,1, 10,1, 13,1, 15,1, 3,1, 6,1, 14,1, 12,1, 8,1, 29,1, 30,1}
    };
    private static byte[] buildingFlags = new byte[34];
    private static byte[] buildingTimer = new byte[34];
    private static byte[] cellTypes = new byte[200];
    private static byte[] blockRotation = new byte[200];
    private static byte[] blockLocked = new byte[200];
    private static short[] blockWeight = new short[200];
    private static int[] blockRow = new int[200];
    private static int[] blockCol = new int[200];
    private static int[] blockLink = new int[200];
    private static int[] blockGroup = new int[200];
    private static short[] blockShape = new short[200];
    private static short[] blockMark = new short[200];
    private static short[] blockHeat = new short[200];
    private static short[] slotTarget = new short[200];
    private static int[] cellLifetime;
    // Shares one array with cellLifetime.
    private static int[] blockEdges = cellLifetime = new int[200];
    private static byte[] blockFlagA = new byte[200];
    private static byte[] blockFlagB = new byte[200];
    private static byte[] blockFlagC = new byte[200];
    private static byte[] blockFlagD = new byte[200];
    private static byte[] blockFlagE = new byte[200];
    private static byte[] blockFlagF = new byte[200];
    private static int liveUnits;
    private static int buildingCount;
    private static int[] rewardTable = {1, 300, 2, 500, 5, 1000};
    private static int currency;
    private static int checkpoint;
    private static int incomeCount;
    private static int activeCount;
    private static int capacity;
    private static boolean musicEnabled = true;
    private static int fadeLevel = 1;
    private static int showBadges = 1;
    private static int focusUnit = -1;
    private static int lastMusic = -1;
    private static int infoMode = 0;
    private static int clickCount = 0;
    private static int activeSlot = -1;
    private static int[] messageQueue = new int[12];
    private static String[] labels = new String[4];
    private static int[] floodQueue = new int[300];
    private static int queueTail;
    private static int queueHead;
    private static int queueCapacity;
    private static int fillPhase;
    private static int colCount;
    private static int filledCount;
    private static short[] tileWidths = {
        672, 672, 672, 672, 672, 672, 672, 672, 672, 672,
        672, 672, 672, 672, 672, 672, 672, 672, 672, 672,
        544, 544, 544, 544, 544, 544, 384, 384, 384, 384,
        544, 544, 544, 544, 544, 544, 384, 384, 384, 384,
        384, 384, 384, 384, 384, 384, 384, 384, 384, 384,
        384, 384, 384, 384, 384, 384, 384, 384, 384, 384,
        256, 256, 256, 256, 256, 256,
        256, 256, 640, 640, 256, 256, 256, 256, 256, 256,
        256, 256, 640, 640, 256, 256, 768, 768, 256, 256,
        256, 256, 256, 256, 768, 768, 256, 256, 256, 256,
        256, 256, 256, 256, 256, 256, 256, 256, 256, 256,
        256, 256, 576, 576, 576, 576, 576, 576, 576, 576,
        576, 576, 576, 576, 576, 576, 576, 576, 256, 256,
        256, 256
    };
    private static int buildMode = 0;
    private static int baseTime;
    private static int cursorCol2;
    private static int cursorRow2;
    private static int[] lineSizes = new int[14];
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static int bonusD;
    private static int[] kickTableX = {-40, -36, -15, -19, -14, -4};
    private static int[] kickTableY = {-27, 5, -17, 14, -4, 17, -25, 30};
    private static int[] shapeOffsetsA;
    private static int[] shapeOffsetsB;
    private static int[] shapeOffsetsC;
    private static int[] doorX;
    private static short[] doorY;
    private static int doorState;
    private static int keyCount;
    private static int keyTotal;
    private static int exitX;
    private static int dragMoved;
    private static byte[] exitFlags;
    static int difficulty2;
    private static int[] cooldowns;
    private static int batchStep;
    private static int batchStart;
    private static int[] pathCodes;
    private static int[] longPathOffsets;
    private static int cellBatchStep;
    private static int cellBatchStart;
    private static int[] cellSearchOrder;
    private static int[] dirDeltas;
    private static int[] markers;
    private static int sortedCount;
    private static int chainIndex;
    private static int chainLimit;
    private static int comboTimer;
    private static int cellIndex;
    static int bonusIndex;
    private static int[] lineSizes2;
    private static int cooldown;
    private static int countdownStart;
    private static int countdownEnabled;
    private static int[] gridA;
    private static int[] gridB;
    private static int itemCount;
    private static int closedCount;
    private static int dropCount;
    private static int dropLimit;
    private static int[] historyBuf;
    private static int heuristic;
    private static int goalX;
    private static int historyCount;
    private static int historyMark;
    private static int initCount;
    private static int initValue;
    private static int[] opcodeLengths;
    private static int[] listA;
    private static int[] cellNeighbors;
    private static int[] cellCost;
    private static int[] cellParent;
    private static int[] cellVisited;
    private static int[] cellDistance;
    private static int[] cellOrder;
    private static int[] cellMask;
    private static int[] cellLink;
    private static int[] cellSlot;
    private static int[] cellGroup;
    private static int[] cellWeight;
    private static int[] cellTag;
    private static int[] cellFlag;
    private static int levelIndex;
    private static int flagBits;
    private static int[] currentTable;
    private static int[] pendingJumps;
    private static int[] actionBuf;
    private static boolean executing;
}
