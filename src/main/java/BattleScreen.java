/*
 * Simulates and draws a park on a grid of cells. Each cell has a packed flag word that records
 * path, litter, coin, building cover and whether it can be reached from the gate. Up to 100
 * buildings and 200 people live in parallel static arrays, and a small interpreter runs the level
 * script. A phase number, changed only through setPhase, decides what drawScreen shows and how the
 * key and pointer handlers react. In map phases updatePark runs one or more one-minute ticks that
 * advance coins, the flood fill, the clock, sliced building and person sweeps, movement and the
 * script. saveState and loadState write and read the same fields in the same order.
 */
import javax.microedition.lcdui.Image;

final class BattleScreen extends Engine{
    /**
     * State of the generator in nextRandom. resetPark seeds it from Engine.millis, and the phase-1
     * screen restores it from seedMillis on every frame.
     */
    private static int randomSeed;
    /**
     * Cell step (dx, dy) for directions 0 up, 1 right, 2 down and 3 left, in the same order as
     * neighborOffsets. startMove reads the pair at index best * 2.
     */
    private static int[] DIRS = {0, -1, 1, 0, 0, 1, -1, 0};
    /**
     * Cell-index offsets to the up, right, down and left neighbours. createMap fills them from
     * mapWidth, so they are valid only for the map created last.
     */
    private static int[] neighborOffsets = new int[4];
    /**
     * Counter passed to renderFade in phases 0, 19, 20 and 22. Phase 22 starts it at -10, so its
     * titles stay up for ten frames after sliding in before the cover fade begins.
     */
    private static int fadeStep;
    /**
     * Horizontal offset of the sliding titles in phases 19, 20 and 22. It starts at the screen
     * width and loses a third each frame until it snaps to 0 below 3. In phase 24 it instead
     * counts frames of the upward credit scroll.
     */
    private static int slideOffset;
    /**
     * True while key 18 is held. updatePark then raises ticksPerFrame, and drawScreen overlays two
     * jittering bands of image 77.
     */
    private static boolean fastForward = false;
    /**
     * Simulation ticks run per frame. It is 1 normally and grows by one on every other frame, up
     * to 10, while fast-forward is held. It drops back to 1 at the end of the first updatePark
     * after release.
     */
    private static int ticksPerFrame = 1;
    /**
     * Current screen phase. It is assigned only in setPhase, so the per-phase setup done there
     * always runs first.
     */
    private static int phase;
    /**
     * String id of the open confirmation box: 181 for research, 223 for upgrade, 224 for sale, or
     * -1 for none. While it is set, the phase 6 and 7 key handlers only accept fire or key 11.
     */
    private static int confirmTextId = -1;
    /**
     * Sound id of the park music. It flips between 89 and 90 on each resetPark, and updatePark
     * keeps it playing in phase 3.
     */
    private static int parkMusic;
    /**
     * Resource id of the loaded map. editPath rereads a cell's original ground byte from it when
     * path is removed, and it is saved with the park.
     */
    private static int currentMapId;
    static int mapWidth;
    private static int mapHeight;
    /**
     * Ground tile index per cell into image 31, a sheet eight tiles wide. The tile sits at column
     * index & 7 and row index >> 3, so tile 113 is column 1, row 14.
     */
    private static byte[] groundTiles;
    /**
     * Slot index of the building covering each cell, or -1. placeBuilding fills it and
     * removeBuilding clears it.
     */
    private static byte[] cellOccupant;
    /**
     * Displayed top-left of the view in map pixels. Each updatePark call eases it halfway toward
     * cameraX and cameraY.
     */
    static int viewX;
    static int viewY;
    /**
     * Target top-left of the view. setViewOrigin keeps it inside the map.
     */
    private static int cameraX;
    private static int cameraY;
    private static int comboCount;
    private static int flashCount;
    /**
     * View size last used for clamping. drawWorld compares it with the screen size and re-clamps
     * the camera when the two differ.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Screen position of map pixel 0, equal to -viewX and -viewY during drawWorld. The pointer
     * handlers reuse it to turn touch points into cells.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Top-left cell of the cursor footprint. moveCursorBy keeps the whole footprint on the map and
     * recomputes cursorCell from it.
     */
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorCell;
    /**
     * Direction of the held cursor key. updatePark repeats it once keyRepeatDelay runs out, and
     * any key release clears it.
     */
    private static int cursorStepX = 0;
    private static int cursorStepY = 0;
    /**
     * Frames until a held direction repeats. It is 3 right after a press and 1 for each later
     * repeat, so the cursor moves every frame from the fourth frame on.
     */
    private static int keyRepeatDelay;
    /**
     * Cursor size in cells. It is 1 x 1 in phases 3 and 4 and the building's footprint while
     * placing in phase 5.
     */
    private static int footprintWidth = 1;
    private static int footprintHeight = 1;
    /**
     * One mark per footprint cell, row by row. Mark 1 is the plain cursor (image 67), 2 is a free
     * cell (image 66) and 3 is a blocked one (image 68). countBlockedCells rewrites only marks 2
     * and 3.
     */
    private static byte[] footprintMarks = new byte[100];
    /**
     * Packed flags per cell. Bits 0-1 hold a litter kind 1-3, 0x4 a building, 0x40 a path, and
     * 0x380000 a coin slot number plus one. 0x1000000 marks a path cell the last finished flood
     * fill reached from the gate, and 0x2000000 a cell the running fill has visited. Other bits
     * come from groundTileFlags when the map loads.
     */
    private static int[] tileFlags = null;
    private static int litterCount = 0;
    /**
     * Percent chance per hourly visitor update that a walking visitor drops litter. Script opcode
     * 41 sets it.
     */
    private static int litterChance;
    /**
     * Building slots, 100 in all, as parallel arrays. A type of -1 marks a free slot, and
     * clearBuilding resets every array for a slot.
     */
    private static byte[] buildingType = new byte[100];
    /**
     * Building state as this file uses it. 0 under construction, 1 built with no reached path
     * beside it, 2 open, 3 the start state of category-3 types, 4 condition below 20, 5 rubble, 6
     * being demolished, 7 being upgraded.
     */
    private static byte[] buildingState = new byte[100];
    /**
     * Upgrade level 0-3, used as an index into levelBonus.
     */
    private static byte[] buildingLevel = new byte[100];
    /**
     * Map pixel x of the footprint's left edge and y of its bottom edge. Drawing and sorting use
     * the bottom edge, so buildings lower on screen draw later.
     */
    private static short[] buildingX = new short[100];
    private static short[] buildingY = new short[100];
    /**
     * Cell index of the footprint's top-left cell.
     */
    private static short[] buildingCell = new short[100];
    /**
     * Countdown in building sweeps for states 0, 6 and 7. For state 5 it is the rubble age in
     * ticks.
     */
    private static short[] buildingTicks = new short[100];
    /**
     * Condition, set from typeStats +8 at placement. Open or idle buildings lose one per 30-tick
     * sweep unless mission flag 0x40000000 is set.
     */
    private static short[] buildingCondition = new short[100];
    private static byte[] buildingVisitors = new byte[100];
    /**
     * Eight seat slots per building, starting at index building * 8. Each holds a person index or
     * -1.
     */
    private static short[] buildingSeats = new short[800];
    private static short[] buildingSpare = new short[100];
    /**
     * Number of path cells on the four sides of the footprint, and how many of those the flood
     * fill reached. updatePathAccess fills both and leaveBuilding reads them.
     */
    private static byte[] buildingPathCells = new byte[100];
    private static byte[] buildingReachableCells = new byte[100];
    private static int buildType;
    /**
     * Percent scale per level for resale, fee, upkeep and appeal. Level 2 uses 150, so a fee of 40
     * becomes 60.
     */
    private static int[] levelBonus = {100, 120, 150, 200};
    // Twenty values per building type; the first one is the type index.
    private static int[] typeStats = {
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
    // Eight offset values per building type.
    private static int[] typeImageBounds = {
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
    /**
     * Per-type flag bits. Bit 2 means research is still needed, bit 4 makes the type unavailable
     * (script opcodes 25 and 26) and bit 8 means another type must exist first (typeStats +18).
     * resetPark rebuilds bits 2 and 8.
     */
    private static byte[] typeFlags = new byte[34];
    /**
     * Research hours left per type. Paying for research sets it to the research time plus one, and
     * the hourly update counts it down, clearing flag bit 2 when it reaches 0.
     */
    private static byte[] typeResearchHours = new byte[34];
    /**
     * Person slots, 200 in all, as parallel arrays. Kinds 0-5 are visitors in six looks, 6 and 7
     * are staff, and -1 marks a free slot.
     */
    private static byte[] personKind = new byte[200];
    private static byte[] personSpare1 = new byte[200];
    /**
     * Behaviour mode. 0 idle, 1-4 walking in direction mode - 1, 5-13 and 99 using a building, 100
     * waiting at the gate, 102 with no open direction.
     */
    private static byte[] personMode = new byte[200];
    /**
     * Ticks until the current step, activity or wait ends.
     */
    private static short[] personTimer = new short[200];
    /**
     * Position in 1/256 pixel, so one 24-pixel cell spans 6144 units. Dividing by 6144 gives the
     * cell.
     */
    private static int[] personX = new int[200];
    private static int[] personY = new int[200];
    /**
     * Movement per tick in 1/256 pixel while walking, set by startMove.
     */
    private static int[] personStepX = new int[200];
    private static int[] personStepY = new int[200];
    private static short[] personFrame = new short[200];
    private static short[] personFirstFrame = new short[200];
    private static short[] personLastFrame = new short[200];
    /**
     * Building the person is inside, or -1. leaveBuilding and removeBuilding rely on it.
     */
    private static short[] personBuilding = new short[200];
    /**
     * Hours a visitor has left before leaving. The same array holds a staff member's contract
     * minutes.
     */
    private static int[] personStayHours;
    // Shares one array with personStayHours.
    private static int[] personContractMinutes = personStayHours = new int[200];
    /**
     * Needs on a 0-100 scale. tryEnter raises the one matching a building's category (typeStats
     * +10), and the hourly update lowers them by 2.
     */
    private static byte[] personFood = new byte[200];
    private static byte[] personRides = new byte[200];
    private static byte[] personFun = new byte[200];
    private static byte[] personComfort = new byte[200];
    private static byte[] personExpectation = new byte[200];
    private static byte[] personSpare2 = new byte[200];
    private static int visitorCount;
    private static int staffCount;
    /**
     * Pairs of contract length in days and price, read at hireContract * 2 and hireContract * 2 +
     * 1. Option 2 is 5 days for 1000.
     */
    private static int[] contractOptions = {1, 300, 2, 500, 5, 1000};
    /**
     * Park rating scaled by 256 and capped at 25600. Map loading shifts the stored value left by
     * 8, and the display and visitor maths divide by 256.
     */
    private static int parkRating;
    /**
     * Sum and count of visitor expectations collected since the last game hour. The hourly update
     * blends their average into parkRating and zeroes both.
     */
    private static int expectationSum;
    private static int expectationSamples;
    /**
     * Visitors waiting at the gate in mode 100, counted afresh on every tick.
     */
    private static int waitingVisitors;
    /**
     * Path cells reached from the gate by the last completed flood fill. It caps how many visitors
     * may leave the gate queue.
     */
    private static int reachablePathCells;
    private static boolean showBuildingImages = true;
    private static int showVisitorBadges = 1;
    private static int showLevelStars = 1;
    private static int selectedBuilding = -1;
    private static int selectedPerson = -1;
    /**
     * Action shown in the building panel: 0 none, 1 sell, 2 upgrade. buildingActionCount says how
     * many of the two are allowed.
     */
    private static int buildingAction = 0;
    private static int buildingActionCount = 0;
    /**
     * Person whose sprite origin fell inside the cursor cell during the last drawWorld, or -1.
     * drawWorld draws entries from top to bottom, so the lowest match wins.
     */
    private static int personUnderCursor = -1;
    /**
     * Four floating popups, each a triple of frames left, x and y in map pixels. Their texts are
     * in floatingTexts at the same slot.
     */
    private static int[] floatingNumbers = new int[12];
    private static String[] floatingTexts = new String[4];
    /**
     * Circular queue of (col, row) pairs for floodFillStep. queueWrap marks where the head jumps
     * back to 0 after the tail has wrapped.
     */
    private static int[] floodQueue = new int[300];
    private static int queueTail;
    private static int queueHead;
    private static int queueWrap;
    /**
     * Flood fill stage: 0 start, 1 spreading, 2 commit sweep. fillIndex is the next cell of the
     * sweep and filledCount the reached cells so far.
     */
    private static int fillPhase;
    private static int fillIndex;
    private static int filledCount;
    /**
     * Initial tileFlags word for each ground tile index, copied when a map loads. The path tiles
     * 108-123 from pathTiles all map to 576, which includes the path bit 0x40.
     */
    private static short[] groundTileFlags = {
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
    /**
     * 1 while the map loader places paths and buildings. Placement is then free and construction
     * is skipped. The loader clears it before adding visitors.
     */
    private static int freeBuild = 0;
    private static int seedMillis;
    /**
     * Cell where people enter and leave, two columns right of and four rows below the type-0
     * building's top-left cell. The flood fill starts here.
     */
    private static int gateCol;
    private static int gateRow;
    /**
     * Seven coin slots as pairs of ticks left and cell index. A negative timer marks a free slot.
     */
    private static int[] coins = new int[14];
    /**
     * Coin settings set by script opcode 42. coinLimit caps the usable slots at 7, a normal pickup
     * pays from coinMinValue to coinMaxValue, and the rare jackpot pays coinJackpot.
     */
    private static int coinLimit;
    private static int coinMinValue;
    private static int coinMaxValue;
    private static int coinJackpot;
    /**
     * Seat drawing offsets in pixels from the building image's top-left, one (dx, dy) pair per
     * seat, read by drawBuilding.
     */
    private static int[] seesawSeats = {-40, -36, -15, -19, -14, -4};
    private static int[] miniGolfSpots = {-27, 5, -17, 14, -4, 17, -25, 30};
    private static int[] bumperBoatSeats;
    private static int[] picnicSeats;
    private static int[] restaurantSeats;
    private static int[] cafeSeats;
    /**
     * Ground tile for a path cell, indexed by a 4-bit mask of path neighbours: 1 up, 2 right, 4
     * down, 8 left.
     */
    private static short[] pathTiles;
    /**
     * Cell under the pointer at press time and its offset from the cursor's top-left. dragMoved
     * becomes 1 once the pointer reaches another cell.
     */
    private static int grabCol;
    private static int grabRow;
    private static int grabOffsetCol;
    private static int grabOffsetRow;
    private static int dragMoved;
    private static byte[] daysInMonth;
    /**
     * Game minutes within the current hour. At 60 the hourly block runs and it resets.
     */
    static int minuteOfHour;
    /**
     * Building counters kept in two halves of 71. Entries 71-141 fill during a building sweep and
     * move to 0-70 when it ends, so readers always see the last full sweep. Entry 0 counts open
     * buildings, 1 built but unreached ones, type + 2 every building of a type outside states 0
     * and 5, and type + 36 the open ones of a type.
     */
    private static int[] buildingCounts;
    /**
     * Step within the 30-tick building sweep and the first slot of the next slice.
     */
    private static int buildingBatchStep;
    private static int buildingBatchStart;
    /**
     * First and last sprite frame per visitor animation, in pairs. setAnimation adds kind * 80 for
     * the visitor's look.
     */
    private static int[] visitorFrames;
    /**
     * Five (first, last) frame pairs per staff kind, in order for kinds 6 and 7.
     */
    private static int[] staffFrames;
    /**
     * Step within the 60-tick visitor sweep and the first slot of the next slice.
     */
    private static int personBatchStep;
    private static int personBatchStart;
    /**
     * Five directions per walking direction. tryUseNeighbor reads three in a row, starting at dir
     * * 5 plus 0, 1 or 2.
     */
    private static int[] probeOrder;
    /**
     * Pixel offset per direction added to a step's target. Walkers going opposite ways end up on
     * different sides of a path cell.
     */
    private static int[] laneOffsets;
    /**
     * Entries to draw, kept roughly sorted by bottom y. A value below 200 is a person, any other
     * is a building index plus 200, and -1 fills the rest. drawCount is the number in use.
     */
    private static int[] drawOrder;
    private static int drawCount;
    /**
     * Hiring choices: hireKind 0 or 1 hires a person of kind 6 or 7, and hireContract picks option
     * 0-2 of contractOptions.
     */
    private static int hireKind;
    private static int hireContract;
    private static int buildCategory;
    private static int buildItem;
    /**
     * Frames since the message box opened. Below 3 drawMessageBox draws a growing box instead of
     * the text.
     */
    static int messageGrowStep;
    /**
     * Start/end index pairs of the lines wrapped by drawMessageBox, ten lines at most.
     */
    private static int[] wrapRanges;
    /**
     * Minutes left on the level timer, counted down once per tick while timeLimited is 1.
     * timeLimit is its start value, used to scale the status bar.
     */
    private static int timeLeft;
    private static int timeLimit;
    private static int timeLimited;
    /**
     * Up to ten objectives, newest first: a text id and a state each.
     */
    private static int[] objectiveTexts;
    private static int[] objectiveStates;
    private static int objectiveCount;
    private static int objectiveScroll;
    private static int selectedObjective;
    private static int financePage;
    /**
     * Ten history entries of five ints each: text id, map x, map y, parameter, flags. The newest
     * is at index 0.
     */
    private static int[] historyBuf;
    private static int historyScroll;
    private static int selectedHistory;
    private static int historyCount;
    /**
     * History entry shown in the bottom ticker, or -1 when none. It counts down toward 0, the
     * newest entry, as each message finishes.
     */
    private static int tickerEntry;
    /**
     * updatePark calls seen since phase 0 began. The first one resets state and picks the script,
     * and drawScreen shows a loading text until it reaches 2.
     */
    private static int loadingFrames;
    private static int nextScript;
    /**
     * Length in ints of each opcode including its arguments, indexed by opcode. runScript steps by
     * these values.
     */
    private static int[] opcodeLengths;
    /**
     * Level scripts as flat arrays of opcodes and arguments for runScript. selectScript chooses
     * one by level id.
     */
    private static int[] greenValleyScript;
    private static int[] lakesideScript;
    private static int[] hilltopScript;
    private static int[] openingScript;
    private static int[] park1Script;
    private static int[] park2Script;
    private static int[] park3Script;
    private static int[] park4Script;
    private static int[] park5Script;
    private static int[] park6Script;
    private static int[] park7Script;
    private static int[] park8Script;
    private static int[] finaleScript;
    private static int[] defaultScript;
    private static int levelIndex;
    /**
     * Bits set by script opcode 29 and cleared by 43. 0x80000000 stops hourly arrivals, 0x40000000
     * stops condition decay, and 0x20000000 and 0x10000000 block hiring kind 0 and kind 1.
     */
    private static int missionFlags;
    private static int[] currentScript;
    /**
     * Position of each of up to four script threads, or -1 when that thread is idle.
     */
    private static int[] threadPositions;
    private static int[] scriptSpare;
    /**
     * Set when any action ran during the current thread's step. It decides whether opcodes 50 and
     * 52 move the thread on or make it retry.
     */
    private static boolean executing;
    /**
     * Size of a map cell in pixels. Person coordinates use TILE << 8 = 6144 units per cell.
     */
    private static final int TILE = 24;

    static {
        // Seat offsets for the seat-drawing types, as (dx, dy) pairs from the building image's
        // top-left.
        bumperBoatSeats = new int[]{-22, -4, -15, -4, -15, 3, -22, 3};
        picnicSeats = new int[]{-44, 20, -32, 28, -19, 30};
        restaurantSeats = new int[]{-32, 43, 42, 45, -25, 44, 52, 45, -22, 50, 53, 50, -34, 50, 40, 50};
        cafeSeats = new int[]{-38, 43, 19, 39, -29, 42, 29, 39, -26, 46, 28, 45, -32, 49, 18, 45};
        pathTiles = new short[]{113, 123, 120, 114, 122, 116, 108, 117, 121, 115, 110, 118, 109, 112, 111, 119};
        daysInMonth = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        buildingCounts = new int[142];
        visitorFrames = new int[]{59, 61, 62, 71, 72, 81, 82, 91, 92, 101, 102, 104, 105, 106, 107, 108, 111, 112, 109, 110, 113,
                113, 114, 114, 115, 115, 116, 116, 114, 114, 117, 117, 118, 120, 121, 124, 125, 127, 128, 130, 131, 134,
                135, 138, 62, 62, 72, 72};
        staffFrames = new int[]{559, 560, 539, 548, 549, 558, 559, 568, 569, 578, 599, 600, 579, 588, 589, 598, 599, 608, 609,
                618};
        probeOrder = new int[]{1, 3, 0, 1, 3, 0, 1, 2, 0, 1, 1, 2, 3, 1, 2, 2, 3, 0, 2, 3};
        laneOffsets = new int[]{4, 0, 0, 4, -4, 0, 0, -4};
        drawOrder = new int[300];
        buildCategory = 0;
        buildItem = 0;
        wrapRanges = new int[20];
        objectiveTexts = new int[10];
        objectiveStates = new int[10];
        historyBuf = new int[50];
        historyScroll = 0;
        selectedHistory = 0;
        historyCount = 0;
        // Example: opcode 4 has length 3 (opcode, type, count) and opcode 3 has length 1 (no
        // arguments).
        opcodeLengths = new int[]{2, 2, 2, 1, 3, 3, 3, 2, 2, 2, 3, 2, 3, 2, 3, -16777215, -16777215, -16777215, -16777215,
                -16777215, 1, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 4, 1, 2, 2, 2, 2, 1, 2, 5, 2, 1, -16777215,
                -16777215, -16777215, -16777215, -16777215, 1, 1, 1, 2, 2};
        // Each of these three scripts is one block that loads map 10, 11 or 12 with opcode 24.
        greenValleyScript = new int[]{50, 24, 10, 50};
        lakesideScript = new int[]{50, 24, 11, 50};
        hilltopScript = new int[]{50, 24, 12, 50};
        openingScript = new int[]{50, 32, 1, 50, 21, 282, 70, 21, 283, 69, 21, 284, 69, 21, 285, 69, 50, 3, 21, 286, 71, 21, 287,
                69, 21, 288, 71, 21, 289, 69, 50, 3, 21, 290, 71, 50, 3, 35, 33, 1, 50};
        // Loads map 0 in the first block. The next block waits for phase 3 (condition 8), then
        // locks every type (25, -1) and unlocks type 2 (26, 2) before its other actions.
        park1Script = new int[]{50, 24, 0, 50, 8, 3, 25, -1, 26, 2, 29, -268435456, 41, 0, 42, 0, 0, 1, 1, 21, 291, 71, 21, 292,
                71, 21, 293, 71, 21, 294, 71, 30, 296, 50, 8, 6, 21, 295, 71, 50, 4, 2, 1, 31, 30, 299, 21, 297, 71, 21,
                298, 71, 50, 6, 2, 1, 28, 3, 21, 300, 71, 21, 301, 71, 26, 19, 50, 3, 31, 30, 302, 32, 21, 50, 6, 19, 1,
                21, 303, 71, 50, 51, 50, 8, 8, 21, 304, 71, 21, 305, 71, 29, 1, 52, 51, 50, 8, 7, 21, 306, 71, 29, 2,
                52, 50, 8, 3, 7, 3, 21, 307, 69, 21, 308, 71, 50, 8, 3, 32, 22, 50, 8, 23, 35, 33, 2, 50};
        park2Script = new int[]{50, 24, 1, 50, 8, 3, 29, 1879048192, 41, 0, 42, 1, 5, 30, 30, 25, -1, 26, 2, 26, 19, 26, 16, 21,
                309, 71, 50, 3, 30, 317, 30, 316, 30, 315, 30, 314, 32, 21, 21, 310, 71, 50, 51, 50, 14, 0, 0, 21, 311,
                71, 50, 14, 0, 120, 21, 312, 71, 52, 50, 11, 2, 28, 2, 50, 11, 3, 28, 2, 50, 11, 4, 28, 2, 50, 0, 500,
                6, 2, 1, 6, 19, 1, 6, 16, 1, 21, 313, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 3, 50};
        park3Script = new int[]{50, 24, 2, 38, 50, 50, 8, 3, 29, -268435456, 41, 0, 42, 1, 5, 30, 50, 25, -1, 21, 318, 71, 21,
                319, 71, 50, 3, 30, 322, 50, 9, 2, 41, 3, 21, 320, 71, 21, 321, 71, 50, 3, 31, 30, 323, 50, 5, 19, 1,
                21, 324, 71, 43, -1610612736, 50, 3, 26, 2, 26, 19, 26, 21, 26, 16, 26, 9, 28, 6, 31, 30, 328, 30, 327,
                30, 326, 30, 325, 32, 21, 50, 6, 2, 1, 6, 21, 1, 6, 16, 1, 6, 9, 1, 21, 329, 71, 21, 330, 71, 50, 3, 31,
                30, 331, 32, 21, 50, 10, 4, 1, 21, 332, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 4, 50};
        park4Script = new int[]{50, 24, 3, 50, 8, 3, 29, 1342177280, 41, 4, 42, 4, 5, 30, 200, 28, 2, 25, -1, 26, 2, 26, 9, 26,
                12, 26, 3, 26, 19, 26, 21, 26, 17, 26, 22, 26, 16, 26, 10, 26, 24, 26, 25, 26, 26, 21, 333, 69, 21, 334,
                70, 21, 335, 69, 21, 336, 71, 50, 3, 30, 339, 30, 338, 30, 337, 32, 21, 50, 11, 3, 43, 1342177280, 21,
                340, 71, 21, 341, 71, 50, 11, 5, 21, 342, 71, 50, 11, 10, 0, 20000, 1, 30, 21, 343, 71, 50, 3, 32, 22,
                50, 8, 23, 35, 33, 5, 50};
        park5Script = new int[]{50, 24, 4, 50, 8, 3, 41, 4, 42, 4, 5, 25, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 19, 26, 21, 26,
                17, 26, 22, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 24, 26, 25, 26, 26, 21, 344, 71,
                21, 345, 71, 50, 3, 30, 346, 30, 347, 30, 348, 32, 21, 50, 6, 1, 2, 12, 2, 8, 10, 10, 2, 21, 349, 71,
                50, 3, 31, 30, 350, 32, 21, 50, 8, 3, 21, 351, 69, 21, 352, 70, 21, 353, 69, 39, 336, 50, 13, 0, 32, 19,
                1, 70, 32, 22, 50, 8, 23, 35, 33, 6, 50};
        park6Script = new int[]{50, 24, 5, 50, 8, 3, 41, 3, 42, 5, 5, 15, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 23, 26, 11, 26,
                19, 26, 21, 26, 17, 26, 22, 26, 18, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 29, 26,
                24, 26, 25, 26, 26, 21, 355, 71, 21, 356, 71, 50, 3, 30, 358, 32, 21, 39, 240, 50, 13, 0, 32, 19, 11, 5,
                21, 357, 71, 50, 13, 0, 32, 19, 0, 20000, 31, 30, 360, 23, -20000, 39, 240, 21, 359, 71, 50, 13, 0, 32,
                19, 0, 30000, 31, 30, 362, 23, -30000, 39, 240, 21, 361, 71, 50, 13, 0, 32, 19, 0, 50000, 32, 22, 23,
                -50000, 39, -1, 21, 363, 71, 50, 8, 23, 35, 33, 7, 50};
        park7Script = new int[]{50, 24, 6, 50, 8, 3, 41, 3, 42, 5, 5, 15, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 23, 26, 11, 26,
                19, 26, 21, 26, 17, 26, 22, 26, 18, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 29, 26,
                24, 26, 25, 26, 26, 21, 364, 71, 21, 365, 71, 50, 3, 30, 367, 30, 366, 32, 21, 39, 360, 50, 13, 0, 32,
                19, 14, 0, 0, 23, 3000, 40, 1, 100, 21, 368, 71, 21, 369, 71, 50, 3, 26, -1, 31, 30, 370, 30, 371, 30,
                372, 30, 373, 32, 21, 39, 168, 50, 13, 0, 32, 19, 6, 20, 1, 6, 4, 1, 6, 15, 1, 6, 30, 1, 32, 22, 50, 8,
                23, 35, 33, 8, 50};
        park8Script = new int[]{50, 24, 8, 50, 8, 3, 21, 374, 71, 21, 375, 71, 50, 3, 30, 378, 30, 377, 30, 376, 32, 21, 50, 11,
                20, 39, 120, 21, 379, 71, 21, 380, 71, 50, 3, 29, 805306368, 44, 50, 51, 50, 13, 0, 43, 805306368, 21,
                381, 71, 39, -1, 52, 50, 1, 130, 11, 31, 0, 200000, 21, 382, 71, 50, 3, 32, 22, 50, 8, 23, 35, 33, 9,
                50};
        finaleScript = new int[]{50, 32, 2, 50, 32, 2, 21, 383, 70, 21, 384, 69, 21, 385, 70, 50, 3, 32, 24, 50};
        defaultScript = new int[]{50, 24, 1, 50, 11, 2, 39, 5, 21, 379, 71, 50, 3, 29, 805306368, 44, 50, 51, 50, 13, 0, 43,
                805306368, 21, 381, 71, 52, 50, 0, 1000000, 32, 22, 50, 8, 23, 35, 33, 9, 50};
        threadPositions = new int[4];
        scriptSpare = new int[5];
    }

    // Linear congruential generator, returns 15 bits
    private static int nextRandom() {
        // Keeps bits 16-30 of the new state, giving 0 to 32767. Callers compare against fractions
        // of that range, so a value below 16383 happens about half the time.
        return (randomSeed = 214013 * randomSeed + 2531011) >>> 16 & 0x7fff;
    }

    // Reuses the popup slot with the lowest remaining timer
    private static void addFloatingNumber(int x, int y, int value) {
        // Picks the slot with the lowest timer. Idle slots keep counting below zero in drawWorld,
        // so they win over active ones, and with all four active the one closest to expiry is
        // replaced.
        int slot = 0;
        int lowest = floatingNumbers[0];
        for (int k = 1; k < 4; k++) {
            if (floatingNumbers[k * 3] < lowest) {
                slot = k;
                lowest = floatingNumbers[k * 3];
            }
        }
        floatingTexts[slot] = Engine.formatNumber(value);
        int k = slot * 3;
        // A popup lasts ten frames, rising one pixel per frame from (x, y) in map pixels.
        floatingNumbers[k] = 10;
        floatingNumbers[k + 1] = x;
        floatingNumbers[k + 2] = y;
    }

    // Incremental flood fill over the map cells, a few steps per call
    private static int floodFillStep() {
        // Runs one bounded piece of the flood fill from the gate over path cells and returns the
        // stage reached. Each call does either one start, at most five spread steps, or a commit
        // sweep over about 200 cells. The work is spread over ticks this way, and map loading
        // loops until the result is 0 to finish a fill at once.
        int[] cells = tileFlags;
        switch (fillPhase) {
            case 0:
                // Stage 0 seeds the queue with the gate cell and clears the counters.
                fillIndex = 0;
                filledCount = 0;
                floodQueue[0] = gateCol;
                floodQueue[1] = gateRow;
                queueTail = 2;
                queueWrap = 300;
                queueHead = 0;
                fillPhase = 1;
                break;
            case 1:
                {
                    // Stage 1 takes at most five cells from the queue per call.
                    int steps = 5;
                    int[] queue = floodQueue;
                    int head = queueHead;
                    int tail = queueTail;
                    int end = queueWrap;
                    while (head != tail && steps-- > 0) {
                        int x = queue[head++];
                        int y = queue[head++];
                        int index = x + y * mapWidth;
                        // The head wraps at queueWrap, the point where the tail last jumped back
                        // to 0.
                        if (head >= end) {
                            head = 0;
                        }
                        // Only unvisited path cells are processed. A cell can be queued more than
                        // once before its first visit, and the visited test turns the later copies
                        // into no-ops. Each unvisited path neighbour is queued with a bit naming
                        // the step that reached it: 0x20000 up, 0x40000 right, 0x8000 down,
                        // 0x10000 left.
                        if ((tileFlags[index] & 0x2000040) == 64) {
                            tileFlags[index] |= 0x2000000;
                            // The tail can add up to four pairs, eight ints, per cell. It
                            // therefore wraps to 0 once it reaches 292 of the 300 ints and records
                            // that point as queueWrap so the head follows.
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
                            if (y + 1 < mapHeight && (tileFlags[index + mapWidth] & 0x2000040) == 64) {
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
                    queueWrap = end;
                    // An empty queue ends the spread, and the commit sweep starts on the next
                    // call.
                    if (head == tail) {
                        fillPhase = 2;
                    }
                    break;
                }
            case 2:
                {
                    // Stage 2 commits the result cell by cell. Visited cells gain the reached bit
                    // 0x1000000 and have their arrival bits moved down four places, from 0x78000
                    // to 0x7800. All other cells lose the reached bit and both arrival ranges, and
                    // every cell loses the visited bit ready for the next fill.
                    int total = mapWidth * mapHeight;
                    // The end index is inclusive, so a call covers up to 201 cells. On a 600-cell
                    // map the sweep runs over cells 0-200, 201-401 and then 402-599.
                    int last = Math.min(fillIndex + 200, total - 1);
                    for (int index = fillIndex; index <= last; index++) {
                        int cell;
                        int updated;
                        if (((cell = cells[index]) & 0x2000000) != 0) {
                            int marked;
                            int bits = ((marked = cell | 0x1000000) & 0x78000) >> 4;
                            updated = (marked & ~0x7f800) | bits;
                            filledCount++;
                        } else {
                            updated = (cell & 0xfeffffff) & ~0x7f800;
                        }
                        cells[index] = updated & 0xfdffffff;
                    }
                    // Only a finished sweep publishes filledCount. reachablePathCells therefore
                    // always holds a complete count while the next fill is running.
                    if ((fillIndex = last + 1) >= total) {
                        reachablePathCells = filledCount;
                        fillPhase = 0;
                    }
                    break;
                }
            default:
                break;
        }
        return fillPhase;
    }

    /**
     * Returns a person slot to the free state, with kind -1 and building -1. Counts and drawOrder
     * are left alone; removePerson takes care of those.
     */
    private static void clearPerson(int index) {
        personKind[index] = -1;
        personSpare1[index] = 0;
        personMode[index] = 0;
        personX[index] = 0;
        personY[index] = 0;
        personFrame[index] = 0;
        personTimer[index] = 0;
        personStepX[index] = 0;
        personStepY[index] = 0;
        personFirstFrame[index] = 0;
        personLastFrame[index] = 0;
        personBuilding[index] = -1;
        personContractMinutes[index] = 0;
        personFood[index] = 0;
        personRides[index] = 0;
        personFun[index] = 0;
        personComfort[index] = 0;
        personExpectation[index] = 0;
        personSpare2[index] = 0;
    }

    /**
     * Frees a building slot and its eight seats. Map cells, occupants and drawOrder are left to
     * removeBuilding.
     */
    private static void clearBuilding(int index) {
        buildingType[index] = -1;
        buildingState[index] = -1;
        buildingLevel[index] = 0;
        buildingX[index] = 0;
        buildingY[index] = 0;
        buildingCell[index] = 0;
        buildingTicks[index] = 0;
        buildingSpare[index] = 0;
        buildingCondition[index] = 0;
        buildingVisitors[index] = 0;
        for (int k = 0; k < 8; k++) {
            buildingSeats[k + (index << 3)] = -1;
        }
        buildingPathCells[index] = 0;
        buildingReachableCells[index] = 0;
    }

    /**
     * Clears all per-park state before a level starts: building and person slots, the draw order,
     * type flags, counters, coin and litter settings, history and objectives. The map arrays
     * themselves are rebuilt later by createMap when a script loads a map.
     */
    static void resetPark() {
        randomSeed = Engine.millis;
        if (parkMusic == 89) {
            parkMusic = 90;
        } else {
            parkMusic = 89;
        }
        confirmTextId = -1;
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
            clearBuilding(i);
        }
        for (int i = 0; i < 200; i++) {
            clearPerson(i);
        }
        drawCount = 0;
        for (int i = 0; i < 300; i++) {
            drawOrder[i] = -1;
        }
        // Rebuilds per-type flag bits from typeStats. Bit 2 is set when research time (+9) is
        // positive and bit 8 when a required type (+18) is given. Bit 4 starts clear, so every
        // type is available until a script locks it.
        for (int i = 0; i < 34; i++) {
            int flags = 0;
            if (typeStats[i * 20 + 9] > 0) {
                flags = 2;
            }
            if (typeStats[i * 20 + 18] != -1) {
                flags |= 8;
            }
            typeFlags[i] = (byte) flags;
        }
        for (int i = 0; i < 142; i++) {
            buildingCounts[i] = 0;
        }
        buildingBatchStart = 0;
        buildingBatchStep = 0;
        // Copies each type's image offset pair (+0, +1) into +4, +5.
        for (int i = 0; i < typeImageBounds.length / 8; i++) {
            int base = i << 3;
            typeImageBounds[base + 4] = typeImageBounds[base];
            typeImageBounds[base + 5] = typeImageBounds[base + 1];
        }
        expectationSum = 0;
        expectationSamples = 0;
        visitorCount = 0;
        staffCount = 0;
        litterCount = 0;
        // Default litter and coin settings, used until script opcodes 41 and 42 change them.
        litterChance = 1;
        coinLimit = 7;
        coinMinValue = 5;
        coinMaxValue = 50;
        coinJackpot = 50;
        for (int i = 0; i < 14; i++) {
            coins[i] = 0;
        }
        selectedHistory = 0;
        historyCount = 0;
        tickerEntry = -1;
        clearObjectives();
        Engine.clearInput();
    }

    /**
     * Allocates fresh per-cell arrays at the given size, with no flags, ground 0 and no occupant.
     * It then recomputes neighborOffsets, because the up and down offsets depend on mapWidth.
     */
    private static void createMap(int newWidth, int newHeight) {
        int size = newWidth * newHeight;
        mapWidth = newWidth;
        mapHeight = newHeight;
        tileFlags = new int[size];
        groundTiles = new byte[size];
        cellOccupant = new byte[size];
        for (int i = 0; i < size; i++) {
            tileFlags[i] = 0;
            groundTiles[i] = 0;
            cellOccupant[i] = -1;
        }
        neighborOffsets[0] = -mapWidth;
        neighborOffsets[1] = 1;
        neighborOffsets[2] = mapWidth;
        neighborOffsets[3] = -1;
    }

    /**
     * Runs the setup for the new phase and then stores it. Footprint size, slide offsets, fade
     * counters and list positions are initialised only here, so direct writes to phase would skip
     * them.
     */
    static void setPhase(int newPhase) {
        switch (newPhase) {
            case 0:
                loadingFrames = 0;
                fadeStep = 0;
                break;
            case 1:
                seedMillis = Engine.millis;
                parkMusic = 89;
                GameMenu.playSound(89, true);
                break;
            case 3:
                // Phases 3 and 4 use a single-cell cursor. Mark 1 in phase 3 is never tested,
                // while mark 2 in phase 4 is checked for blocking like a building cell.
                footprintHeight = 1;
                footprintWidth = 1;
                footprintMarks[0] = 1;
                GameMenu.playSound(parkMusic, true);
                break;
            case 4:
                footprintHeight = 1;
                footprintWidth = 1;
                footprintMarks[0] = 2;
                break;
            case 5:
                // Phase 5 resizes the cursor to the chosen building type and marks its cells for
                // checking.
                selectBuildType(buildType);
                break;
            case 6:
                selectBuildItem(0, 0);
                break;
            case 10:
                hireKind = 0;
                hireContract = 0;
                break;
            case 12:
            case 15:
                // The objective and history lists reopen scrolled to the top with the first row
                // selected.
                Engine.resetScroll(5);
                Engine.resetScroll(6);
                selectedHistory = 0;
                selectedObjective = 0;
                break;
            case 14:
                financePage = 0;
                break;
            case 19:
                GameMenu.playSound(92, false);
                // Titles slide in from a full screen width away, losing a third of the distance
                // each frame.
                slideOffset = Engine.screenWidth;
                fadeStep = 0;
                break;
            case 20:
                GameMenu.queuePopupWithIcon(249, 71);
                GameMenu.queuePopupWithIcon(250, 71);
                GameMenu.playSound(92, false);
                slideOffset = Engine.screenWidth;
                fadeStep = 0;
                break;
            case 22:
                GameMenu.playSound(91, false);
                slideOffset = Engine.screenWidth;
                // Starting below zero keeps the phase-22 titles visible for ten frames after they
                // settle, before the cover fade begins.
                fadeStep = -10;
                break;
            case 24:
                // Builds the credit text from strings 43 and 44 around the version and wraps it to
                // 184 pixels for the phase-24 scrolling screen.
                Engine.textLineCount = Engine.wrapText(new StringBuffer().append(ResourceLoader.getString(43)).append(GameMidlet.version).append(ResourceLoader.getString(44)).toString(), Engine.textFont, 184, Engine.textLines,
                        null);
                slideOffset = 0;
                break;
            case 25:
            case 26:
                slideOffset = 0;
                fadeStep = 0;
                break;
            default:
                break;
        }
        phase = newPhase;
    }

    /**
     * Mode 0 draws image 87 alone. Mode 1 draws image 88 and scrolls the wrapped credit lines up
     * from the bottom edge, one pixel per frame and 17 pixels per line.
     */
    private static void drawEndScreen(int mode) {
        fillScreen(0);
        if (mode == 0) {
            drawImage(87, centerX, centerY, 3);
            return;
        }
        drawImage(88, centerX, centerY, 3);
        slideOffset++;
        int rowY = Engine.screenHeight - slideOffset;
        for (int row = 0; row < textLineCount; row++) {
            // Only lines that overlap the screen are drawn.
            if (rowY < Engine.screenHeight && rowY + 17 > 0) {
                // shadow first, then the text itself
                fontBlack.drawAligned(textLines[row], centerX + 1, rowY + 1, 17);
                textFontLight.drawAligned(textLines[row], centerX, rowY, 17);
            }
            rowY += 17;
        }
        leftSoftkey = 96;
    }

    /**
     * Draws the frame for the current phase: the world with its overlays, then the phase's panel,
     * and sets the softkey labels that phase uses. A fast-forward overlay is added last in every
     * phase.
     */
    static void drawScreen() {
        Engine.beginFrame();

        switch (phase) {
            case 0:
            // updatePark resets state and selects the script on its first loading frame and runs
            // the script from then on. Until two frames have passed, only a loading message is
            // drawn.
            if (loadingFrames < 2) {
                fillScreen(0);
                textFont.drawTextById(17, centerX, centerY, 3);
                break;
            }
            drawWorld(2);
            // Mode 1 uncovers the world. renderFade returns nonzero once the last square is gone,
            // and play then starts in phase 3.
            if (renderFade(fadeStep++, 1) != 0) {
                setPhase(3);
            }
            break;

            case 1:
            fillScreen(0);
            drawImage(88, centerX, centerY, 3);
            // Restores the seed taken when phase 1 began and advances it 150 draws, so each frame
            // of this phase leaves the generator in the same state.
            randomSeed = seedMillis;
            for (int i = 0; i < 50; ++i) {
                nextRandom();
                nextRandom();
                nextRandom();
            }
            break;

            case 2:
            drawEndScreen(0);
            break;

            case 3:
            // Phase 3 is free cursor movement, drawn with cursor overlays, the status bar and the
            // info bar (layers 7).
            leftSoftkey = 88;
            drawWorld(7);
            rightSoftkey = 97;
            break;

            case 4:
            drawWorld(7);
            leftSoftkey = 90;
            rightSoftkey = 92;
            break;

            case 5:
            drawWorld(7);
            leftSoftkey = 89;
            rightSoftkey = 92;
            break;

            // Build menu. The second value of the selected menuLayout pair picks the panel: 0 for
            // the path tools, 1 for a building type.
            case 6: {
                drawWorld(2);
                int panelW = 230;
                int panelX = centerX - 115;
                int panelY = panelTop(190);
                int panelMidX = panelX + 115;
                int type = buildType;
                int panelType = menuLayout[buildCategory][1 + (buildItem << 1)];
                BitmapFont font = textFont;
                switch (panelType) {
                    case 0: {
                        drawTitledPanel(panelX, panelY, panelW, 190, panelType + 108, type == 0 ? 112 : 113, 1);
                        panelX += 8;
                        panelW -= 16;
                        // Four-cell preview, three cells wide and one cell deeper in the middle.
                        // For laying path (type 0) the tiles for masks 2, 14, 8 and 1 form a T;
                        // for removal, plain ground from sheet position (0, 72) fills all four.
                        int previewX = panelMidX - TILE - 12;
                        int previewY = panelY + 65;
                        GameMenu.drawShadedPanel(previewX - 12, previewY - 12, 96, 72, 20, 70, 170);
                        if (type == 0) {
                            // tile index: low 3 bits = column, the rest = row in a 24px sheet
                            int i = pathTiles[2];
                            drawImageRegion(31, previewX, previewY, (i & 7) * TILE, (i >> 3) * TILE, TILE, TILE);
                            i = pathTiles[14];
                            drawImageRegion(31, previewX + TILE, previewY, (i & 7) * TILE, (i >> 3) * TILE, TILE, TILE);
                            i = pathTiles[8];
                            drawImageRegion(31, previewX + 48, previewY, (i & 7) * TILE, (i >> 3) * TILE, TILE, TILE);
                            i = pathTiles[1];
                            drawImageRegion(31, previewX + TILE, previewY + TILE, (i & 7) * TILE, (i >> 3) * TILE, TILE, TILE);
                        } else {
                            drawImageRegion(31, previewX, previewY, 0, 72, TILE, TILE);
                            drawImageRegion(31, previewX + TILE, previewY, 0, 72, TILE, TILE);
                            drawImageRegion(31, previewX + 48, previewY, 0, 72, TILE, TILE);
                            drawImageRegion(31, previewX + TILE, previewY + TILE, 0, 72, TILE, TILE);
                        }
                        drawMenuLabel(font, null, panelX, panelY + 126, 214, 105, ResourceLoader.getString(105) + ResourceLoader.getString(106), 6, 5);
                        // Shows the price of 25 per cell, the same fixed charge editPath takes.
                        font.drawAligned(ResourceLoader.getString(101) + formatNumber(25L), panelMidX, panelY + 141, 17);
                        drawMenuLabel(textFont, null, panelX, panelY + 158, 214, 114, null, 5, 0);
                        leftSoftkey = 89;
                        break;
                    }
                    case 1: {
                        // Building panel with price, appeal, capacity (typeStats +12) and build
                        // time (+7) on the left and a picture box on the right.
                        int base = type * 20;
                        drawTitledPanel(panelX, panelY, 230, 190, 108 + buildCategory, typeStats[base + 16], 1);
                        panelX += 8;
                        panelW -= 16;
                        int pos = panelY + 60;
                        drawLabel(panelX, pos, 101, 6, formatNumber(typeStats[base + 5]));
                        int appeal = typeStats[base + 11];
                        pos = panelY + 80;
                        int maxAppeal = 80;
                        int labelId = 102;
                        int barX = font.drawTextById(labelId, panelX, pos, 20);
                        barX += 5;
                        int barOffsetY = (textFont.getHeight() - getSpriteHeight(14)) / 2;
                        // Appeal is drawn as four icons on a scale of 80.
                        drawSegmentedBar(barX, pos + barOffsetY, 14, 15, 4, appeal, maxAppeal, 0);
                        pos = panelY + 100;
                        drawLabel(panelX, pos, 103, 7, String.valueOf(typeStats[base + 12]));
                        pos = panelY + 120;
                        drawLabel(panelX, pos, 105, 8, String.valueOf(typeStats[base + 7]));
                        pos = panelX + 110;
                        int boxY = panelY + 55;
                        int boxMidX = pos + 52;
                        int boxMidY = boxY + 50;
                        resetClip();
                        GameMenu.drawShadedPanel(pos, boxY, 104, 100, 20, 70, 170);
                        pos += 3;
                        setClip(pos, boxY, 98, 94);
                        // Checks run in order and the first match decides the box. Unavailable
                        // types (bit 4) show text 176. Types needing research (bit 2) show
                        // progress or a research offer. A missing required type shows that type's
                        // name. Otherwise the description and picture are drawn.
                        byte flags = typeFlags[type];
                        if ((flags & 4) != 0) {
                            int textId = 176;
                            drawTextBox(textFontLight, fontBlack, textId, null, pos, boxY, 98, 100, 1);
                            break;
                        }
                        if ((flags & 2) != 0) {
                            byte researchLeft;
                            if ((researchLeft = typeResearchHours[type]) > 0) {
                                drawImage(65, boxMidX, boxMidY, 3);
                                resetClip();
                                drawTextBox(textFontLight, fontBlack, 180, null, pos, boxY, 98, 50, 1);
                                int researchTime = typeStats[base + 9];
                                // Progress is research time (typeStats +9) minus hours left.
                                drawProgressBar(boxMidX - 39, boxMidY, 78, 10, researchTime - researchLeft, researchTime);
                                break;
                            }
                            drawImage(65, boxMidX, boxMidY, 3);
                            drawTextBox(textFontLight, fontBlack, 178, null, pos, boxY, 98, 100, 1);
                            drawMenuLabel(textFontLight, null, panelX, panelY + 158, 214, 179, null, 5, 0);
                            // The left softkey here starts research rather than placement; the key
                            // handler opens confirmation 181.
                            leftSoftkey = 84;
                            break;
                        }
                        int requiredType;
                        // buildingCounts[type + 2] comes from the last completed sweep, so a newly
                        // built required building unlocks this type up to 30 ticks later.
                        if ((flags & 8) != 0 && (requiredType = typeStats[base + 18]) != -1 && buildingCounts[requiredType + 2] == 0) {
                            String needsText = ResourceLoader.getString(177) + ResourceLoader.getString(typeStats[requiredType * 20 + 16]);
                            drawTextBox(textFontLight, fontBlack, -1, needsText, pos, boxY, 98, 100, 1);
                            break;
                        }
                        int descriptionId = typeStats[base + 17];
                        drawMenuLabel(textFont, null, panelX, panelY + 158, 214, descriptionId, null, 5, 0);
                        setClip(pos, boxY, 98, 100);
                        int imageId = 37;
                        // Chooses the preview image per type. Types 6, 12 and 17 share image 51; 6
                        // and 12 get an extra overlay drawn on it below.
                        switch (type) {
                            case 1: imageId = 33; break;
                            case 2: imageId = 37; break;
                            case 3: imageId = 38; break;
                            case 4: imageId = 39; break;
                            case 5: imageId = 40; break;
                            case 6: imageId = 51; break;
                            case 8: imageId = 42; break;
                            case 9: imageId = 43; break;
                            case 10: imageId = 44; break;
                            case 11: imageId = 45; break;
                            case 12: imageId = 51; break;
                            case 13: imageId = 47; break;
                            case 14: imageId = 48; break;
                            case 15: imageId = 49; break;
                            case 16: imageId = 50; break;
                            case 17: imageId = 51; break;
                            case 18: imageId = 52; break;
                            case 19: imageId = 53; break;
                            case 20: imageId = 54; break;
                            case 21: imageId = 55; break;
                            case 22: imageId = 56; break;
                            case 23: imageId = 57; break;
                            case 24: case 25: case 26:
                            imageId = type + 34 - 24;
                            break;
                            case 27: case 28:
                            imageId = type + 58 - 27;
                            break;
                            case 29: case 30:
                            imageId = type + 60 - 29;
                            break;
                            case 31: imageId = 62; break;
                            case 32: imageId = 63; break;
                            case 33: imageId = 64; break;
                        }
                        int imageW = ImageCache.getImageWidth(imageId);
                        int imageH = ImageCache.getImageHeight(imageId);
                        int overflow;
                        // Pictures wider than 92 pixels pan back and forth. frameCounter modulo
                        // twice the overflow is folded into a triangle wave from 0 to the overflow
                        // and back. A 120-pixel image overflows by 28 and repeats every 56 frames.
                        if ((overflow = imageW - 92) > 0) {
                            // image wider than the box: pan back and forth with the tick
                            int coord = boxMidX - 46;
                            int panOffset;
                            if ((panOffset = Engine.frameCounter % (overflow << 1)) > overflow) {
                                panOffset = (overflow << 1) - panOffset;
                            }
                            int imageX = coord - panOffset;
                            coord = boxMidY - (imageH / 2);
                            drawImage(imageId, imageX, coord, 20);
                            if (type == 12) {
                                drawImage(46, imageX + 7, coord + 23);
                            }
                            if (type == 6) {
                                drawImage(41, imageX + 9, coord + 23);
                            }
                        } else {
                            int imageX = boxMidX - (imageW / 2);
                            int imageY = boxMidY - (imageH / 2);
                            drawImage(imageId, imageX, imageY, 20);
                            if (type == 12) {
                                drawImage(46, imageX + 7, imageY + 23);
                            }
                            if (type == 6) {
                                drawImage(41, imageX + 9, imageY + 23);
                            }
                        }
                        resetClip();
                        leftSoftkey = 89;
                        break;
                    }
                }
                panelY += 190;
                drawSprite(3, panelX + panelW / 2 - 5, panelY - 4 - Engine.bounceOffset, 10);
                drawSprite(4, panelX + panelW / 2 + 5, panelY - 4 + Engine.bounceOffset, 6);
                addTouchArea(panelX + panelW / 2 - 40, panelY - 4 - 20, 40, 40, 2);
                addTouchArea(panelX + panelW / 2, panelY - 4 - 20, 40, 40, 3);
                rightSoftkey = 85;
                if (confirmTextId == 181) {
                    // Research costs half the building price, the same amount the confirm key
                    // charges.
                    int researchCost = typeStats[buildType * 20 + 5] / 2;
                    drawMessageBox(Engine.textFont, ResourceLoader.getString(181) + formatNumber(researchCost), 170, 60);
                    leftSoftkey = 82;
                    rightSoftkey = 83;
                }
                break;
            }

            // Building panel. It shows arrows to step through buildings and a progress text while
            // constructing, demolishing or upgrading. Otherwise it shows fee, upkeep, appeal,
            // level stars, condition and the current sell or upgrade choice with its amount.
            case 7: {
                drawWorld(3);
                int infoX = centerX - 110;
                int infoY = panelTop(200);
                int panelMidX = infoX + 220 / 2;
                drawTitledPanel(infoX, infoY, 220, 200, 212, -1, 0);
                infoX += 8;
                int idx = selectedBuilding;
                byte type = buildingType[idx];
                byte state = buildingState[idx];
                int statsBase = type * 20;
                byte level = buildingLevel[idx];
                int iconW = getSpriteWidth(2);
                int iconLeftX = infoX + iconW / 2 + 4;
                drawSprite(2, iconLeftX - Engine.bounceOffset, infoY + 40, 3);
                addTouchArea(iconLeftX - 20, infoY + 40 - 20, 40, 40, 4);
                int iconRightX = infoX + 204 - iconW / 2 - 4;
                drawSprite(1, iconRightX + Engine.bounceOffset, infoY + 40, 3);
                addTouchArea(iconRightX - 20, infoY + 40 - 20, 40, 40, 5);
                int textW = 204 - iconW * 2 - 10;
                drawMenuLabel(Engine.textFont, null, infoX + 204 / 2 - textW / 2, infoY + 40, textW, typeStats[statsBase + 16], null, 5, 21);
                if (state == 0) {
                    drawInfoWithBar(infoX, infoY + 25, 204, 200, 220, buildingTicks[idx], getConstructionTime(type));
                } else if (state == 6) {
                    drawInfoWithBar(infoX, infoY + 25, 204, 200, 222, buildingTicks[idx], getDemolishTime(idx));
                } else if (state == 7) {
                    drawInfoWithBar(infoX, infoY + 25, 204, 200, 221, buildingTicks[idx], getUpgradeTime(idx));
                } else {
                    // Fee (+14) and daily upkeep (+6), both scaled by the level percentage.
                    drawWideRow(infoX, infoY + 60, 213, 6,
                            Engine.formatNumber(typeStats[statsBase + 14] * levelBonus[level] / 100));
                    drawWideRow(infoX, infoY + 79, 214, 7,
                            Engine.formatNumber(typeStats[statsBase + 6] * levelBonus[level] / 100));
                    int appeal = typeStats[statsBase + 11] * levelBonus[level] / 100;
                    int segmentW = Engine.getSpriteWidth(14);
                    int segmentH = Engine.getSpriteHeight(14);
                    Engine.drawMenuLabel(Engine.textFont, null, infoX, infoY + 98, 200 - segmentW * 4, 215, null, 8, 20);
                    drawSegmentedBar(infoX + 204 - segmentW * 4, infoY + 98 - segmentH / 2, 14, 15, 4, appeal, 80, 1);
                    int category = typeStats[statsBase + 15];
                    // Categories 3 and 5 cannot be upgraded (checkActionAllowed), so no level
                    // stars are shown for them.
                    if (category != 5 && category != 3) {
                        int starsX = infoX + 204 - segmentW * 3;
                        int starsY = infoY + 136 - segmentH / 2;
                        Engine.textFont.drawTextById(216, infoX, infoY + 136, 6);
                        drawSegmentedBar(starsX, starsY, 14, 15, 3, level, 3, 1);
                    }
                    short condition = buildingCondition[idx];
                    int maxCondition = typeStats[statsBase + 8];
                    Engine.textFont.drawTextById(217, infoX, infoY + 117, 6);
                    int conditionBarX = infoX + 204 - 80;
                    int conditionBarY = infoY + 117 - 6;
                    GameMenu.drawShadedPanel(conditionBarX, conditionBarY, 80, 12, 50, 50, 50);
                    // The bar is 80 pixels wide: condition 60 of 100 fills 48 pixels and prints
                    // 60%.
                    GameMenu.drawShadedPanel(conditionBarX, conditionBarY, condition * 80 / maxCondition, 12, 50, 250, 50);
                    Engine.drawString(new StringBuffer().append(condition * 100 / maxCondition).append("%").toString(),
                            conditionBarX + 40, conditionBarY + 6, 3);
                    if (buildingAction != 0) {
                        int infoMsgId = 0;
                        int infoCost = 0;
                        if (buildingAction == 1) {
                            infoMsgId = 218;
                            infoCost = getSellValue(idx);
                        }
                        if (buildingAction == 2) {
                            infoMsgId = 219;
                            infoCost = getUpgradeCost(idx);
                        }
                        String costStr = new StringBuffer().append(ResourceLoader.getString(infoMsgId))
                                .append(" (").append(Engine.formatNumber(infoCost)).append(")").toString();
                        // The label box is 102 pixels wide, or the text width plus 12 when the
                        // text is wider than 90 pixels.
                        int boxW = 102;
                        if ((textW = Engine.fontBlack.getTextWidth(costStr)) > 90) {
                            boxW = textW + 12;
                        }
                        GameMenu.drawShadedPanel(panelMidX - boxW / 2, infoY + 170, boxW, 18, 20, 145, 255);
                        Engine.drawString(costStr, panelMidX, infoY + 170 + 9, 3);
                        // The up and down arrows appear only when both sell and upgrade are
                        // allowed, since those keys switch between the two.
                        if (buildingActionCount > 1) {
                            int midBtnY = infoY + 170;
                            drawSprite(3, panelMidX, midBtnY - Engine.bounceOffset, 33);
                            addTouchArea(panelMidX - 20, midBtnY - 40, 40, 40, 2);
                            midBtnY += 18;
                            drawSprite(4, panelMidX, midBtnY + Engine.bounceOffset, 17);
                            addTouchArea(panelMidX - 20, midBtnY, 40, 40, 3);
                        }
                        leftSoftkey = 84;
                    }
                }
                rightSoftkey = 85;
                if (confirmTextId == 223) {
                    int cost = getUpgradeCost(selectedBuilding);
                    drawMessageBox(Engine.textFont, ResourceLoader.getString(223) + Engine.formatNumber(cost), 170, 60);
                    leftSoftkey = 82;
                    rightSoftkey = 83;
                } else if (confirmTextId == 224) {
                    int cost = getSellValue(selectedBuilding);
                    drawMessageBox(Engine.textFont, ResourceLoader.getString(224) + Engine.formatNumber(cost), 170, 60);
                    leftSoftkey = 82;
                    rightSoftkey = 83;
                }
                break;
            }

            // Visitor panel: expectation, the four need bars, and time left in the park.
            case 8: {
                drawWorld(3);
                int panelX = centerX - 110;
                int panelY = panelTop(200);
                int panelW = 220;
                // Side arrows appear only when more than one visitor exists.
                drawTitledPanel(panelX, panelY, panelW, 200, 225,
                        -1, visitorCount > 1 ? 1 : 0);
                panelX += 8;
                int person = selectedPerson;
                textFont.drawTextById(226, panelX, panelY + 40, 6);
                // Expectation is drawn with drawSegmentedBar flag 1 on a scale of 80, the same
                // style as the building appeal bar.
                drawSegmentedBar(panelX + 204 - getSpriteWidth(14) * 4, panelY + 40 - getSpriteHeight(14) / 2, 14, 15, 4, personExpectation[person], 80, 1);
                int barX = panelX + 5;
                int rowY = panelY + 60;
                textFont.drawTextById(227, panelX, rowY, 6);
                drawLevelBar(barX, rowY + 9, 100, 10, personFood[person], 100);
                rowY += 30;
                textFont.drawTextById(228, panelX, rowY, 6);
                drawLevelBar(barX, rowY + 9, 100, 10, personRides[person], 100);
                rowY += 30;
                textFont.drawTextById(229, panelX, rowY, 6);
                drawLevelBar(barX, rowY + 9, 100, 10, personFun[person], 100);
                rowY += 30;
                textFont.drawTextById(230, panelX, rowY, 6);
                drawLevelBar(barX, rowY + 9, 100, 10, personComfort[person], 100);
                rowY += 30;
                textFont.drawTextById(231, panelX, rowY, 6);
                int hoursLeft;
                // lifetime in hours: shown in days from 24 on
                if ((hoursLeft = personStayHours[person]) >= 24) {
                    // For example, 50 hours shows as 2 with the days suffix, and 23 hours as 23
                    // with the hours suffix.
                    textFont.drawAligned(new StringBuffer().append(String.valueOf(hoursLeft / 24)).append(ResourceLoader.getString(232)).toString(), panelX + 204, rowY, 10);
                } else {
                    textFont.drawAligned(new StringBuffer().append(String.valueOf(hoursLeft)).append(ResourceLoader.getString(233)).toString(), panelX + 204, rowY, 10);
                }
                rightSoftkey = 92;
                break;
            }

            case 9:
            drawWorld(3);
            break;

            // Hiring panel. It offers contract length and price with up and down arrows, then a
            // description and an animated staff icon.
            case 10: {
                drawWorld(2);
                int panelW = 230;
                int panelX = centerX - 115;
                int panelY = panelTop(180);
                int textW = panelW - 16;
                int textX = panelX + 8;
                drawTitledPanel(panelX, panelY, panelW, 180, 183 + hireKind, -1, 1);
                // If the mission flag for the chosen kind is set, text 176 replaces the contract
                // choice and no fire softkey is offered.
                if (hireKind == 0 && (missionFlags & 0x20000000) != 0 ||
                    hireKind == 1 && (missionFlags & 0x10000000) != 0) {
                    Engine.drawTextBox(Engine.textFont, Engine.fontWhite, 176, null, textX, panelY + 40, textW, 70, 1);
                } else {
                    Engine.textFont.drawAligned(new StringBuffer().append(ResourceLoader.getString(187)).append(" ")
                            .append(contractOptions[hireContract << 1]).append(ResourceLoader.getString(188)).toString(),
                            textX + textW / 2, panelY + 40 + 9, 3);
                    Engine.textFont.drawAligned(new StringBuffer().append(ResourceLoader.getString(189)).append(" ")
                            .append(Engine.formatNumber(contractOptions[(hireContract << 1) + 1])).toString(),
                            textX + textW / 2, panelY + 60 + 18 + 9, 3);
                    int btnX = textX + textW / 2;
                    int btnY = panelY + 40 + 2;
                    drawSprite(3, btnX, btnY - Engine.bounceOffset, 33);
                    addTouchArea(btnX - 20, btnY - 40, 40, 40, 2);
                    btnY += 18;
                    drawSprite(4, btnX, btnY + Engine.bounceOffset, 17);
                    addTouchArea(btnX - 20, btnY, 40, 40, 3);
                    leftSoftkey = 84;
                }
                Engine.drawTextBox(Engine.textFont, null, 185 + hireKind, null, textX, panelY + 110, 174, 62, 0);
                int innerW = 214;
                int iconX = textX + innerW - 35;
                int iconY = panelY + 110 + 11;
                GameMenu.drawShadedPanel(iconX, iconY, 35, 45, 20, 70, 170);
                int staffFrame = 599;
                // Kind 0 uses frames from 559 and kind 1 from 599, cycling four frames with the
                // frame counter.
                if (hireKind == 0 || hireKind == 2) {
                    staffFrame = 559;
                }
                drawSprite(staffFrame + Engine.frameCounter % 4, iconX + 17, iconY + 22, 3);
                rightSoftkey = 92;
                break;
            }

            // While picking a cell for a new hire, the staff sprite follows the cursor cell.
            case 11: {
                drawWorld(7);
                int staffFrame = hireKind == 0 ? 559 : 599;
                int px = cursorCol * TILE + offsetX;
                int py = cursorRow * TILE + offsetY;
                drawSprite(staffFrame + Engine.frameCounter % 4, px + 12, py + 12, 33);
                leftSoftkey = 96;
                rightSoftkey = 92;
                break;
            }

            case 12:
            case 21:
            drawWorld(2);
            drawObjectivesPanel();
            break;

            case 13:
            drawWorld(2);
            drawStatsPanel();
            break;

            case 14:
            drawWorld(2);
            drawFinancePanel();
            break;

            case 15:
            drawWorld(2);
            drawHistoryPanel();
            break;

            case 16:
            drawWorld(7);
            leftSoftkey = 98;
            rightSoftkey = 92;
            break;

            case 17:
            drawWorld(7);
            leftSoftkey = 99;
            rightSoftkey = 92;
            break;

            case 19:
            drawWorld(3);
            // Titles slide in. Once they settle, renderFade mode 0 starts covering the screen.
            if ((slideOffset -= slideOffset / 3) < 3) {
                slideOffset = 0;
                renderFade(fadeStep++, 0);
            }
            drawTitle(Engine.titleFont, 246, centerX - slideOffset, Engine.screenHeight / 3, 1, 1);
            drawTitle(Engine.titleFont, 247, centerX + slideOffset, Engine.screenHeight / 3 + 30, 1, 1);
            leftSoftkey = 96;
            break;

            case 20:
            drawWorld(3);
            if ((slideOffset -= slideOffset / 3) < 3) {
                slideOffset = 0;
                // Phase 20 waits until its two queued popups have closed before it starts fading.
                if (GameMenu.popupId == -1) {
                    renderFade(fadeStep++, 0);
                }
            }
            drawTitle(Engine.titleFont, 246, centerX - slideOffset, Engine.screenHeight / 3, 1, 1);
            drawTitle(Engine.titleFont, 247, centerX + slideOffset, Engine.screenHeight / 3 + 30, 1, 1);
            leftSoftkey = 96;
            break;

            case 22:
            drawWorld(3);
            // After settling, fadeStep climbs from -10. The titles stay until it reaches 0, then
            // the cover fade runs.
            if ((slideOffset -= slideOffset / 3) < 3) {
                slideOffset = 0;
                fadeStep++;
            }
            if (fadeStep < 0) {
                drawTitle(Engine.titleFont, 244, centerX - slideOffset, centerY - 15, 0, 1);
                drawTitle(Engine.titleFont, 245, centerX + slideOffset, centerY + 15, 0, 1);
                break;
            }
            // When the cover completes, the phase becomes 23, in which updatePark only runs the
            // script.
            if (renderFade(fadeStep, 0) != 0) {
                setPhase(23);
            }
            break;

            case 24:
            drawEndScreen(1);
            break;

        }
        if (fastForward) {
            // two jittering bands across the screen at one and two thirds of its height
            int rowY = Engine.screenHeight / 3;
            // Each band gets a fresh random shift of 0-10 pixels per frame and is drawn as
            // 30-pixel-wide clipped strips.
            int scrX = -randomRange(0, 10);
            int scrY = rowY - randomRange(0, 10);
            for (int x = 0; x < Engine.screenWidth; x += 30) {
                setClip(x, rowY, 30, 10);
                drawImage(77, x + scrX, scrY);
            }
            rowY += rowY;
            scrX = -randomRange(0, 10);
            scrY = rowY - randomRange(0, 10);
            for (int x = 0; x < Engine.screenWidth; x += 30) {
                setClip(x, rowY, 30, 10);
                drawImage(77, x + scrX, scrY);
            }
            Engine.resetClip();
        }
    }

    // Draws a grid of growing or shrinking squares for a screen transition.
    private static int renderFade(int fade, int mode) {
        // Squares are one eighth of the screen width. Each row starts one step behind the one
        // above and each column one more, so the effect sweeps diagonally from the top-left. Mode
        // 0 grows black squares as fade rises, and mode 1 shrinks them away. The result is 1 once
        // the last cell's counter reaches 6. On a 240 x 320 screen that is 30-pixel cells, 11 rows
        // and 8 columns, so it returns 1 from fade 24.
        int cellSize = screenWidth / 8;
        int remaining = 0;
        resetClip();
        for (int y = 0; y < screenHeight; y += cellSize) {
            // This row's counter starts at the current fade, and fade then drops by one for the
            // next row.
            remaining = fade--;
            for (int x = 0; x < screenWidth; x += cellSize) {
                if (mode == 0) {
                    if (remaining > 0) {
                        if (remaining < 6) {
                            int size = cellSize * remaining / 6;
                            fillRect(x + (cellSize - size) / 2, y + (cellSize - size) / 2, size, size, 0);
                        } else {
                            fillRect(x, y, cellSize, cellSize, 0);
                        }
                    }
                } else if (remaining < 0) {
                    fillRect(x, y, cellSize, cellSize, 0);
                } else if (remaining < 6) {
                    int size = cellSize * (6 - remaining) / 6;
                    fillRect(x + (cellSize - size) / 2, y + (cellSize - size) / 2, size, size, 0);
                }
                remaining--;
            }
        }
        if (remaining < 6) {
            return 0;
        }
        return 1;
    }

    // Draws the map, people and buildings; bit 0 of layers adds the cursor overlays,
    // bit 1 the top status bar and bit 2 the bottom info panel.
    static void drawWorld(int layers) {
        // When the screen size changes, the camera is re-clamped for the new view size.
        if (viewWidth != screenWidth || viewHeight != screenHeight) {
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            setViewOrigin(viewX, viewY);
        }
        offsetX = -viewX;
        offsetY = -viewY;
        // Ground is drawn from the cell under the view's top-left corner in whole-cell steps until
        // past the right and bottom edges.
        int cellX = viewX / TILE;
        int cellY = viewY / TILE;
        int startX = cellX * TILE + offsetX;
        int startY = cellY * TILE + offsetY;
        int endX = viewWidth;
        int endY = viewHeight;
        Image tiles = ImageCache.getImage(31);
        for (int py = startY; py < endY; py += TILE) {
            int idx = cellX + cellY * mapWidth;
            cellY++;
            for (int px = startX; px < endX; px += TILE) {
                int tile = groundTiles[idx] & 0xFF;
                // Clipping to the cell and offsetting the whole sheet shows exactly one 24-pixel
                // tile: column tile & 7, row tile >> 3.
                graphics.setClip(px, py, TILE, TILE);
                graphics.drawImage(tiles, px - (tile & 7) * TILE, py - (tile >> 3) * TILE, 20);
                int tileBits;
                // Litter kinds 1-3 use sprites 44-46. A coin uses sprite 47-50, picked by the low
                // two bits of its slot's timer, so it animates as the timer counts down.
                if (((tileBits = tileFlags[idx]) & 0x380003) != 0) {
                    int kind;
                    if ((kind = tileBits & 3) != 0) {
                        drawSprite(43 + kind, px, py);
                    } else {
                        drawSprite(47 + (coins[((tileBits & 0x380000) >> 19) - 1 << 1] & 3), px + 12, py + 12, 3);
                    }
                }
                idx++;
            }
        }
        // In phase 3 a frame is drawn eight pixels outside the footprint of the building under the
        // cursor.
        if ((layers & 1) != 0) {
            switch (phase) {
            case 3:
                short left = 0;
                int top = 0;
                int w = 0;
                int h = 0;
                byte building;
                if ((building = cellOccupant[cursorCell]) != -1) {
                    left = buildingX[building];
                    short buildingBottom = buildingY[building];
                    int base = buildingType[building] * 20;
                    w = typeStats[base + 1] * TILE;
                    h = typeStats[base + 2] * TILE;
                    top = buildingBottom - h;
                }
                if (w > 0) {
                    int bx = left + (offsetX - 8);
                    int by = top + (offsetY - 8);
                    w += 16;
                    h += 16;
                    drawFrame(bx, by, w, h, 0, 0);
                }
                break;
            }
        }
        // One bubble pass per frame keeps the order close to sorted as people move. addToDrawOrder
        // places new entries exactly.
        sortDrawOrder();
        int right = viewWidth;
        int bottom = viewHeight;
        // Culling bounds in 1/256 pixel: the view widened by 10 pixels left and right and extended
        // 25 pixels below. People are drawn 54 pixels left and 50 above their stored position (ox,
        // oy).
        int minPx, maxPx = (minPx = viewX << 8) + (viewWidth << 8);
        int minPy, maxPy = (minPy = viewY << 8) + (viewHeight << 8);
        minPx -= 2560;
        maxPx += 2560;
        maxPy += 6400;
        int ox = offsetX - 54;
        int oy = offsetY - 50;
        // The cursor cell in the same shifted coordinates, so a person counts as under the cursor
        // when their sprite origin falls inside it.
        int curLeft, curRight = (curLeft = offsetX + cursorCol * TILE - 54) + TILE;
        int curTop, curBottom = (curTop = offsetY + cursorRow * TILE - 50) + TILE;
        personUnderCursor = -1;
        int id;
        // entries below 200 are people, the others are buildings offset by 200
        for (int k = 0; k < 300 && (id = drawOrder[k]) != -1; k++) {
            if (id < 200) {
                int px0 = personX[id];
                int py0 = personY[id];
                if (minPx < px0 && px0 < maxPx && minPy < py0 && py0 < maxPy) {
                    int sx = px0 / 256 + ox;
                    int sy = py0 / 256 + oy;
                    short frame = personFrame[id];
                    byte mode;
                    // Only people walking or idle (mode 4 or below) or stuck (102) are drawn here.
                    // Those using a building are drawn, if at all, as seat occupants in
                    // drawBuilding.
                    if ((mode = personMode[id]) <= 4 || mode == 102) {
                        drawSprite(frame, sx, sy);
                        // remember the person under the cursor
                        if (sx > curLeft && sx < curRight && sy > curTop && sy < curBottom) {
                            personUnderCursor = id;
                        }
                    }
                }
            } else {
                id -= 200;
                int off = buildingType[id] << 3;
                int leftX = buildingX[id] + offsetX;
                int bottomY = buildingY[id] + offsetY;
                int x0 = leftX + typeImageBounds[off];
                int y0 = bottomY + typeImageBounds[off + 1];
                int x1 = x0 + typeImageBounds[off + 6];
                int y1 = y0 + typeImageBounds[off + 7];
                // Buildings whose image box lies wholly off-screen are skipped.
                if (x0 < right && y0 < bottom && x1 > 0 && y1 > 0) {
                    if (showBuildingImages) {
                        switch (buildingState[id]) {
                        case 0:
                            drawConstructionSign(leftX, bottomY, id, getConstructionTime(buildingType[id]));
                            break;
                        case 1: {
                            int sx = leftX + typeImageBounds[off];
                            int sy = bottomY + typeImageBounds[off + 1];
                            resetClip();
                            drawBuilding(sx, sy, id);
                            // Unreached buildings (state 1) blink sprite 22 over their image.
                            if (Engine.blinkOn) {
                                drawSprite(22, sx, sy);
                            }
                            break;
                        }
                        case 2: {
                            int sx = leftX + typeImageBounds[off];
                            int sy = bottomY + typeImageBounds[off + 1];
                            resetClip();
                            drawBuilding(sx, sy, id);
                            break;
                        }
                        case 3: {
                            int sx = leftX + typeImageBounds[off];
                            int sy = bottomY + typeImageBounds[off + 1];
                            resetClip();
                            drawBuilding(sx, sy, id);
                            break;
                        }
                        case 4: {
                            int sx = leftX + typeImageBounds[off];
                            int sy = bottomY + typeImageBounds[off + 1];
                            resetClip();
                            drawBuilding(sx, sy, id);
                            // An offset from Engine.sin of the frame counter makes sprite 23 bob
                            // over the middle of a building in state 4.
                            int bob = sin(Engine.frameCounter << 15) * 10 >> 16;
                            drawSprite(23, sx + (x1 - x0) / 2, sy + ((y1 - y0) / 2 - bob), 3);
                            break;
                        }
                        case 5: {
                            int building = id;
                            int rubbleBottom = bottomY;
                            int rubbleX = leftX;
                            int base = buildingType[building] * 20;
                            int cols = typeStats[base + 1];
                            int rows = typeStats[base + 2];
                            int topY = rubbleBottom - rows * TILE;
                            // Rubble fills every footprint cell with a sprite from 53-57, stepping
                            // every two ticks of the state-5 counter.
                            int tile = 53 + buildingTicks[building] / 2 % 5;
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < cols; col++) {
                                    drawSprite(tile, rubbleX + col * TILE, topY + row * TILE);
                                }
                            }
                            break;
                        }
                        case 6:
                            drawConstructionSign(leftX, bottomY, id, getDemolishTime(id));
                            break;
                        case 7:
                            drawConstructionSign(leftX, bottomY, id, getUpgradeTime(id));
                            break;
                        }
                    } else if ((Engine.frameCounter & 1) == 0) {
                        resetClip();
                        drawBuildingOutline(leftX, bottomY, id);
                    }
                    // Types that take visitors (typeStats +12 above 0) get a badge with their
                    // current visitor count.
                    if (showVisitorBadges != 0 && typeStats[buildingType[id] * 20 + 12] > 0) {
                        int badgeH = getSpriteHeight(21);
                        int badgeX = x0 + 1;
                        int badgeY = y1 - badgeH - 1;
                        drawSprite(21, badgeX, badgeY);
                        byte visitors = buildingVisitors[id];
                        fontSymbols.drawAligned(String.valueOf(visitors), badgeX + 9, badgeY + 4, 6);
                    }
                    // One star per level, stacked upward from the bottom-right corner of the image
                    // box.
                    if (showLevelStars != 0) {
                        int starX = x1 - getSpriteWidth(13);
                        int starY = y1;
                        byte count = buildingLevel[id];
                        for (int n = 0; n < count; n++) {
                            int starH = getSpriteHeight(13);
                            starY -= starH;
                            drawSprite(13, starX, starY);
                        }
                    }
                }
            }
        }
        if ((layers & 1) != 0) {
            int cy = cursorRow * TILE + offsetY;
            int k = 0;
            resetClip();
            // Footprint marks are drawn row by row: 1 as image 67, 2 as image 66 and 3 (blocked)
            // as image 68. Mark 0 draws nothing.
            for (int rowIdx = 0; rowIdx < footprintHeight; rowIdx++) {
                int cx = cursorCol * TILE + offsetX;
                for (int colIdx = 0; colIdx < footprintWidth; colIdx++) {
                    switch (footprintMarks[k++]) {
                    case 1:
                        drawImage(67, cx, cy);
                        break;
                    case 2:
                        drawImage(66, cx, cy);
                        break;
                    case 3:
                        drawImage(68, cx, cy);
                        break;
                    }
                    cx += TILE;
                }
                cy += TILE;
            }
            int marker;
            int mx;
            int my;
            switch (phase) {
            // Tool markers are drawn at the footprint's centre. In phases 16 and 17 the marker
            // switches to its animated pair only over litter or a building.
            case 4:
            case 5:
                mx = cursorCol * TILE + footprintWidth * TILE / 2 + offsetX;
                my = cursorRow * TILE + footprintHeight * TILE / 2 + offsetY;
                drawSprite(24 + (Engine.quarterFrame & 1), mx, my, 33);
                break;
            case 16:
                mx = cursorCol * TILE + footprintWidth * TILE / 2 + offsetX;
                my = cursorRow * TILE + footprintHeight * TILE / 2 + offsetY;
                marker = 38;
                if ((tileFlags[cursorCell] & 3) != 0) {
                    marker += Engine.quarterFrame & 1;
                }
                drawSprite(marker, mx, my, 33);
                break;
            case 17:
                mx = cursorCol * TILE + footprintWidth * TILE / 2 + offsetX;
                my = cursorRow * TILE + footprintHeight * TILE / 2 + offsetY;
                marker = 34;
                if (cellOccupant[cursorCell] != -1) {
                    marker += Engine.quarterFrame & 1;
                }
                drawSprite(marker, mx, my, 33);
                break;
            // In phase 3 the marker and left softkey are picked in priority order: litter, then
            // coin, then a visitor, then a building. A building gets repair when its condition is
            // more than 4 below maximum, otherwise inspect. Staff under the cursor get no marker.
            case 3:
                marker = -1;
                if ((tileFlags[cursorCell] & 3) != 0) {
                    marker = 30;
                    Engine.leftSoftkey = 98;
                } else if ((tileFlags[cursorCell] & 0x380000) != 0) {
                    marker = 26;
                    Engine.leftSoftkey = 100;
                } else if (personUnderCursor != -1) {
                    if (personKind[personUnderCursor] <= 5) {
                        marker = 38;
                        Engine.leftSoftkey = 87;
                    }
                } else if (cellOccupant[cursorCell] != -1) {
                    byte building = cellOccupant[cursorCell];
                    byte type = buildingType[building];
                    int maxCondition = typeStats[type * 20 + 8];
                    if (buildingCondition[building] < maxCondition - 4) {
                        marker = 34;
                        Engine.leftSoftkey = 99;
                    } else {
                        marker = 38;
                        Engine.leftSoftkey = 87;
                    }
                }
                if (marker != -1) {
                    mx = cursorCol * TILE + footprintWidth * TILE / 2 + offsetX;
                    my = cursorRow * TILE + footprintHeight * TILE / 2 + offsetY;
                    // The chosen marker animates over four frames through halfFrame & 3.
                    drawSprite(marker + (Engine.halfFrame & 3), mx, my, 33);
                }
            }
        }
        int baseX = offsetX;
        int baseY = offsetY;
        int mx = baseX;
        int entry = 0;
        // each message has a remaining time, an x offset and a rising y offset
        for (int slot = 0; slot < 4; slot++) {
            // The timer drops on every check, even for idle slots. Idle slots therefore go ever
            // more negative, which addFloatingNumber's lowest-timer choice relies on.
            if (floatingNumbers[entry]-- > 0) {
                String text = floatingTexts[slot];
                fontWhite.drawAligned(text, mx + 1 + floatingNumbers[entry + 1], baseY + 1 + floatingNumbers[entry + 2], 3);
                textFont.drawAligned(text, mx + floatingNumbers[entry + 1], baseY + floatingNumbers[entry + 2], 3);
                floatingNumbers[entry + 2]--;
            }
            entry += 3;
        }
        // Status bar: the day number (day counts from 0), the clock from minuteOfDay, the visitor
        // count, money and, under a time limit, a bar of minutes left.
        if ((layers & 2) != 0) {
            int leftPanelX = getSpriteWidth(8);
            drawSprite(8, 0, 0);
            drawPanel(leftPanelX, 0, 80, -1, 5, 6);
            int rightCapX = screenWidth - getSpriteWidth(9);
            drawSprite(9, rightCapX, 0);
            drawPanel(rightCapX - 60, 0, 60, 7, 5, -1);
            titleFont.drawAligned(String.valueOf(GameMenu.day + 1), 16, 18, 3);
            int hudX = leftPanelX;
            textArgs[0] = GameMenu.minuteOfDay / 60;
            textArgs[1] = GameMenu.minuteOfDay % 60;
            String timeText = formatText("%d:%02d");
            drawSprite(11, hudX, 12, 6);
            drawSprite(10, hudX + 45, 12, 6);
            drawString(timeText, hudX + 1 + getSpriteWidth(11), 12, 6);
            textFont.drawAligned(String.valueOf(visitorCount), hudX + 45 + 1 + getSpriteWidth(10), 12, 6);
            int moneyX = screenWidth - getSpriteWidth(9);
            textFont.drawAligned(formatNumber(GameMenu.money), moneyX, 12, 10);
            if (timeLimited != 0) {
                drawProgressBar(leftPanelX, getSpriteHeight(5), 80, 8, timeLeft, timeLimit);
            }
        }
        if ((layers & 4) != 0) {
            int show = 1;
            // The ticker takes the bottom of the screen unless there is no entry, or phase 17 has
            // a building under the cursor.
            if (tickerEntry == -1 || phase == 17 && cellOccupant[cursorCell] != -1) {
                show = 0;
            }
            if (show != 0) {
                if (tickerEntry != -1) {
                    int textId = historyBuf[tickerEntry * 5];
                    int barH = getSpriteHeight(5);
                    int tickerW;
                    // The ticker is the screen width minus 110 pixels, at most 200.
                    if ((tickerW = screenWidth - 110) > 200) {
                        tickerW = 200;
                    }
                    int tickerY = screenHeight - barH;
                    drawPanel(centerX - tickerW / 2, tickerY, tickerW, 17, 18, 19);
                    int pad = getSpriteWidth(17);
                    // When drawMenuLabel returns nonzero the ticker moves to the next newer entry.
                    // After entry 0 it reaches -1 and stops.
                    if (drawMenuLabel(textFont, null, centerX - tickerW / 2 + pad, tickerY + barH / 2, tickerW - pad * 2, textId, historyText(tickerEntry), 3, 464) != 0) {
                        tickerEntry--;
                    }
                }
                // While the ticker shows, the cursor info bar is skipped.
                return;
            }
            resetClip();
            int panelW;
            if ((panelW = screenWidth - 102) > 120) {
                panelW = 120;
            }
            int panelX = centerX - panelW / 2;
            byte building;
            // Info bar by priority: a building's name and condition bar, else the person under the
            // cursor, else a litter label.
            if ((building = cellOccupant[cursorCell]) != -1) {
                int base = buildingType[building] * 20;
                int nameId = typeStats[base + 16];
                int panelY = screenHeight - 16 - 2 - 12 - 2;
                GameMenu.drawShadedPanel(panelX, panelY, panelW, 16, 20, 145, 255);
                drawMenuLabel(textFont, null, panelX + 4, panelY + 8, panelW - 8, nameId, null, 2, 21);
                panelY += 18;
                drawLevelBar(panelX, panelY, panelW, 12, buildingCondition[building], typeStats[base + 8]);
            } else if (personUnderCursor != -1) {
                int py = screenHeight - 16 - 2;
                int nameId = 104;
                switch (personKind[personUnderCursor]) {
                case 6:
                    nameId = 183;
                    break;
                case 7:
                    nameId = 184;
                    break;
                }
                GameMenu.drawShadedPanel(panelX, py, panelW, 16, 20, 145, 255);
                drawMenuLabel(textFont, null, panelX + 4, py + 8, panelW - 8, personUnderCursor, ResourceLoader.getString(nameId), 2, 21);
            } else if ((tileFlags[cursorCell] & 3) != 0) {
                int py = screenHeight - 16 - 2;
                GameMenu.drawShadedPanel(panelX, py, panelW, 16, 20, 145, 255);
                drawMenuLabel(textFont, null, panelX + 4, py + 8, panelW - 8, 107, null, 2, 21);
            }
        }
    }

    /**
     * Litter is added only to a clean cell, so litterCount stays equal to the number of littered
     * cells. The kind from randomRange(1, 4) goes into bits 0-1.
     */
    private static void dropLitter(int cell) {
        if ((tileFlags[cell] & 3) == 0) {
            int litterKind = Engine.randomRange(1, 4);
            tileFlags[cell] |= litterKind;
            litterCount++;
        }
    }

    /**
     * Counterpart of dropLitter. Clearing a clean cell leaves the count unchanged.
     */
    private static void removeLitter(int cell) {
        if ((tileFlags[cell] & 3) != 0) {
            tileFlags[cell] &= ~3;
            litterCount--;
        }
    }

    /**
     * Draws a building with (x, y) as its image's top-left: the type's image, overlays for types 6
     * and 12, and people in occupied seats at fixed offsets. Type 7 draws nothing, and types
     * without an entry fall back to an outline.
     */
    private static void drawBuilding(int x, int y, int building) {
        byte type;
        switch (type = buildingType[building]) {
        case 0:
            drawImage(32, x, y);
            break;
        case 1:
            drawImage(33, x, y);
            break;
        case 2:
            drawImage(37, x, y);
            break;
        case 3:
            drawImage(38, x, y);
            break;
        case 4:
            drawImage(39, x, y);
            break;
        case 5:
            drawImage(40, x, y);
            break;
        case 6:
            drawImage(51, x, y);
            drawImage(41, x + 9, y + 23);
            break;
        case 8:
            drawImage(42, x, y);
            break;
        case 9:
            drawImage(43, x, y);
            // Seat occupants are drawn only for a real slot; their frames come from personFrame.
            if (building != -1) {
                int base = building << 3;
                for (int k = 0; k < 3; k++) {
                    short person;
                    if ((person = buildingSeats[base++]) != -1) {
                        int dx = x + seesawSeats[k << 1];
                        int dy = y + seesawSeats[(k << 1) + 1];
                        drawSprite(personFrame[person], dx, dy);
                    }
                }
            }
            break;
        case 10:
            drawImage(44, x, y);
            if (building != -1) {
                int base = building << 3;
                for (int k = 0; k < 4; k++) {
                    short person;
                    if ((person = buildingSeats[base++]) != -1) {
                        int dx = x + miniGolfSpots[k << 1];
                        int dy = y + miniGolfSpots[(k << 1) + 1];
                        drawSprite(personFrame[person], dx, dy);
                    }
                }
            }
            break;
        case 11:
            drawImage(45, x, y);
            break;
        case 12:
            drawImage(51, x, y);
            drawImage(46, x + 7, y + 23);
            break;
        case 13:
            drawImage(47, x, y);
            break;
        case 14:
            drawImage(48, x, y);
            break;
        case 15:
            drawImage(49, x, y);
            break;
        case 16:
            drawImage(50, x, y);
            if (building != -1) {
                int base = building << 3;
                for (int k = 0; k < 4; k++) {
                    short person;
                    if ((person = buildingSeats[base++]) != -1) {
                        int dx = x + bumperBoatSeats[k << 1];
                        int dy = y + bumperBoatSeats[(k << 1) + 1];
                        drawSprite(personFrame[person], dx, dy);
                    }
                }
            }
            break;
        case 17:
            drawImage(51, x, y);
            break;
        case 18:
            drawImage(52, x, y);
            break;
        case 19:
            drawImage(53, x, y);
            if (building != -1) {
                int base = building << 3;
                for (int k = 0; k < 8; k++) {
                    short person;
                    if ((person = buildingSeats[base++]) != -1) {
                        int dx = x + picnicSeats[k << 1];
                        int dy = y + picnicSeats[(k << 1) + 1];
                        drawSprite(personFrame[person], dx, dy);
                    }
                }
            }
            break;
        case 20:
            drawImage(54, x, y);
            if (building != -1) {
                int base = building << 3;
                for (int k = 0; k < 8; k++) {
                    short person;
                    if ((person = buildingSeats[base++]) != -1) {
                        int dx = x + restaurantSeats[k << 1];
                        int dy = y + restaurantSeats[(k << 1) + 1];
                        drawSprite(personFrame[person], dx, dy);
                    }
                }
            }
            break;
        case 21:
            drawImage(55, x, y);
            break;
        case 22:
            drawImage(56, x, y);
            if (building != -1) {
                int base = building << 3;
                for (int k = 0; k < 8; k++) {
                    short person;
                    if ((person = buildingSeats[base++]) != -1) {
                        int dx = x + cafeSeats[k << 1];
                        int dy = y + cafeSeats[(k << 1) + 1];
                        drawSprite(personFrame[person], dx, dy);
                    }
                }
            }
            break;
        case 23:
            drawImage(57, x, y);
            break;
        case 24:
        case 25:
        case 26:
            drawImage(type - 24 + 34, x, y);
            break;
        case 27:
        case 28:
            int sub = type - 27;
            drawImage(sub + 58, x, y);
            short person;
            // Types 27 and 28 have one seat, drawn at a fixed offset left of and above the image.
            if (building != -1 && (person = buildingSeats[building << 3]) != -1) {
                drawSprite(personFrame[person], x - 44, y - 35);
            }
            break;
        case 29:
        case 30:
            drawImage(type - 29 + 60, x, y);
            break;
        case 7:
            break;
        case 31:
            drawImage(62, x, y);
            break;
        case 32:
            drawImage(63, x, y);
            break;
        case 33:
            drawImage(64, x, y);
            break;
        default:
            drawBuildingOutline(x, y, building);
            break;
        }
    }

    /**
     * Fallback drawing: a filled box of the footprint size with its bottom-left at (x, y), and
     * typeStats +16 passed to drawString at its centre.
     */
    private static void drawBuildingOutline(int x, int y, int building)
    {
        if(building == -1)
        {
            return;
        }
        byte type = buildingType[building];
        int tilesWide = typeStats[(type * 20 + 1)];
        int tilesHigh = typeStats[(type * 20 + 2)];
        int pxWidth = tilesWide * TILE;
        int pxHeight = tilesHigh * TILE;
        Engine.fillRectOutlined(x, y - pxHeight, pxWidth, pxHeight, 0xf0f000, 0x808000);
        Engine.drawString(typeStats[(type * 20 + 16)], x + pxWidth / 2, y - pxHeight / 2, 3);
    }

    /**
     * Grey frame with a green fill of (w - 2) * value / max pixels. With max 0 the fill is the
     * full inner width. For w 80, value 30 and max 120 the fill is 19 pixels.
     */
    private static void drawProgressBar(int x, int y, int w, int h, int value, int max)
    {
        GameMenu.drawShadedPanel(x, y, w, h, 50, 50, 50);
        w -= 2;
        if(max > 0)
        {
            w = w * value / max;
        }
        GameMenu.drawShadedPanel(x + 1, y + 1, w, h - 2, 50, 250, 50);
    }

    // draw progress bar where each segment is one icon wide
    private static void drawSegmentedBar(int x, int y, int iconFull, int iconEmpty, int segments, int value, int max, int flags)
    {
        // Draws a bar of segments icons, each as wide as sprite 14, with value capped at max.
        // Normally the first run uses iconFull for value / max of the width. With flag 1 the first
        // run uses icon 15 for (max - value) / max, and icon 14 covers the rest. With 16-pixel
        // icons, four segments and 50 of 80 give a first run of 40 pixels: two whole icons and 8
        // pixels of a third.
        if(value > max)
        {
            value = max;
        }
        int segmentW = Engine.getSpriteWidth(14);
        // Length of the empty part
        int secondLen;
        // Length of the filled part
        int firstLen;
        if((flags & 0x1) != 0)
        {
            iconFull = 15;
            iconEmpty = 14;
            secondLen = (segmentW * segments) * value / max;
            firstLen = segmentW * segments - secondLen;
        }
        else
        {
            firstLen = (segmentW * segments) * value / max;
            secondLen = segmentW * segments - firstLen;
        }
        for(; firstLen >= segmentW; firstLen -= segmentW)
        {
            Engine.drawSprite(iconFull, x, y);
            x += segmentW;
        }
        if(firstLen > 0)
        {
            Engine.drawSpriteRegion(iconFull, x, y, 0, 0, firstLen, Engine.getSpriteHeight(iconFull));
        }
        // A negative iconEmpty draws only the first run.
        if(iconEmpty >= 0)
        {
            // The split icon is finished with the matching right part of the empty icon, and that
            // covers the part of secondLen below one segment.
            if(firstLen > 0)
            {
                Engine.drawSpriteRegion(iconEmpty, x + firstLen, y, firstLen, 0, segmentW - firstLen, Engine.getSpriteHeight(iconFull));
                x += segmentW;
            }
            for(; secondLen >= segmentW; secondLen -= segmentW)
            {
                Engine.drawSprite(iconEmpty, x, y);
                x += segmentW;
            }
        }
    }

    // Construction sign with its progress bar
    private static void drawConstructionSign(int x, int y, int building, int total)
    {
        // Construction sign. It draws a frame over the footprint raised 24 pixels and, under it, a
        // bar cut from sprite 52 in thirds: left end, repeated middle, right end. A centred
        // progress bar of at most 72 pixels shows total minus ticks left.
        int base = buildingType[building] * 20;
        int pxWidth = typeStats[base + 1] * TILE;
        int pxHeight = typeStats[base + 2] * TILE;
        int top = y - (pxHeight + 24);
        Engine.drawFrame(x, top, pxWidth, pxHeight, 51, 1);
        int remaining = pxWidth;
        int bottomY = top + pxHeight;
        int startX = x;
        int postH = Engine.getSpriteHeight(52);
        int partWidth = Engine.getSpriteWidth(52) / 3;
        Engine.drawSpriteRegion(52, startX, bottomY, 0, 0, partWidth, postH);
        int segX = startX + partWidth;
        int innerLeft;
        // Middle pieces fill the space between the two ends, and the last one is trimmed to what
        // remains.
        for(innerLeft = remaining - partWidth - partWidth; innerLeft > partWidth; innerLeft -= partWidth)
        {
            Engine.drawSpriteRegion(52, segX, bottomY, partWidth, 0, partWidth, postH);
            segX += partWidth;
        }
        if(innerLeft > 0)
        {
            Engine.drawSpriteRegion(52, segX, bottomY, partWidth, 0, innerLeft, postH);
            segX += innerLeft;
        }
        Engine.drawSpriteRegion(52, segX, bottomY, partWidth + partWidth, 0, partWidth, postH);
        int barWidth;
        if((barWidth = pxWidth / 2) > 72)
        {
            barWidth = 72;
        }
        drawProgressBar(x + (pxWidth - barWidth) / 2, top + (pxHeight - 10) / 2 - 8, barWidth, 10, total - buildingTicks[building], total);
    }

    // Returns true if the coordinates are on the map and the tile has the 0x40 flag (the flag argument is not used)
    private static boolean isPathAt(int x, int y, int flag)
    {
        // Off-map cells count as no path, so cells on the map edge get end or corner shapes.
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            if((tileFlags[x + y * mapWidth] & 0x40) != 0)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    // Pick the path tile shape from the paths around the cell
    private static void updatePathTile(int x, int y)
    {
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            int idx = x + y * mapWidth;
            if((tileFlags[idx] & 0x40) != 0) // path, otherwise dont do anything
            {
                int mask = 0;
                if(isPathAt(x, y - 1, 0x40))
                {
                    mask = 0x1;
                }
                if(isPathAt(x + 1, y, 0x40))
                {
                    mask |= 0x2;
                }
                if(isPathAt(x, y + 1, 0x40))
                {
                    mask |= 0x4;
                }
                if(isPathAt(x - 1, y, 0x40))
                {
                    mask |= 0x8;
                }
                // Example: paths above and to the left give mask 1 | 8 = 9, so tile pathTiles[9]
                // is used.
                groundTiles[idx] = (byte)pathTiles[mask];
            }
        }
    }

    // Build or remove a path at a map cell (if currently allowed)
    private static void editPath(int x, int y)
    {
        // Lays path (buildType 0) or removes it (buildType 1) on one cell for 25 money, or free
        // under freeBuild. The cell must pass countBlockedCells using the cursor's first mark.
        // Removal restores the map's original ground byte and clears litter. The cell and its four
        // neighbours then recompute their path shapes.
        int idx = x + y * mapWidth;
        if(countBlockedCells(x, y) == 0)
        {
            // With less than 25 money and no free build, popup 242 shows and nothing changes.
            if(GameMenu.money < 25 && freeBuild != 1)
            {
                GameMenu.queuePopup(242);
            }
            else
            {
                switch(buildType)
                {
                case 0:
                    tileFlags[idx] |= 0x40;
                    tileFlags[idx] &= ~0x20;
                    break;
                case 1:
                    tileFlags[idx] &= ~0x40;
                    tileFlags[idx] |= 0x20;
                    // The map resource starts with its width and height bytes, so the ground byte
                    // for cell idx is at idx + 2.
                    groundTiles[idx] = ResourceLoader.readByte(currentMapId, idx + 2);
                    removeLitter(idx);
                    break;
                }
                // Neighbours are reshaped too, because their masks depend on this cell.
                updatePathTile(x - 1, y);
                updatePathTile(x + 1, y);
                updatePathTile(x, y - 1);
                updatePathTile(x, y + 1);
                updatePathTile(x, y);
                if(freeBuild == 0)
                {
                    GameMenu.spend(25, 4);
                    addFloatingNumber(x * TILE + 12, y * TILE + 12, -25);
                }
            }
        }
    }

    // Select a specific building type from the building menu
    private static void selectBuildType(int type)
    {
        // Sizes the cursor to the type's footprint and marks every cell for checking (mark 2).
        // moveCursorBy(0, 0) then pulls the larger footprint back inside the map and the marks are
        // rechecked at the new spot.
        int base = type * 20;
        footprintWidth = typeStats[base + 1];
        footprintHeight = typeStats[base + 2];
        for(int i = 0; i < footprintWidth * footprintHeight; i++)
        {
            footprintMarks[i] = 2;
        }
        buildType = type;
        moveCursorBy(0, 0);
        countBlockedCells(cursorCol, cursorRow);
    }

    // select specific building type from building menu to place down with mouse
    private static void selectBuildItem(int category, int index)
    {
        // Wraps category and item in both directions and takes the type from the pair's first
        // value. For example, item -1 in category 1 (six pairs) becomes item 5, type 20.
        int length = menuLayout.length;
        if(category < 0)
        {
            category = length - 1;
        }
        if(category >= length)
        {
            category = 0;
        }
        int count = menuLayout[category].length / 2;
        if(index < 0)
        {
            index = count - 1;
        }
        if(index >= count)
        {
            index = 0;
        }
        buildCategory = category;
        buildItem = index;
        buildType = menuLayout[buildCategory][buildItem << 1];
        Engine.resetScroll(5);
    }

    // Scan the current building-placement selection, mark each cell as allowed or blocked
    // for the currently selected building type and return the number of blocked cells
    private static int countBlockedCells(int x, int y)
    {
        int count = 0;
        int index = 0;
        int blockMask = 0;
        int blockValue = 0;
        // Bits 0x200, 0x40, 0x8 and 0x4 are tested. In phase 4, laying path needs only 0x200 among
        // them and removing it needs 0x200 plus the path bit; phase 5 uses the same rule as laying
        // path. Other phases test mask 0, so every cell is free, and calls from the map loader are
        // never blocked.
        switch(phase)
        {
        case 4:
            if(buildType == 0)
            {
                blockMask = 588;
                blockValue = 512;
            }
            else
            {
                blockMask = 588;
                blockValue = 576;
            }
            break;
        case 5:
            blockMask = 588;
            blockValue = 512;
            break;
        }
        for(int row = 0; row < footprintHeight; row++)
        {
            int pos = x + (y + row) * mapWidth;
            for(int col = 0; col < footprintWidth; col++)
            {
                byte mark;
                // Marks 0 and 1 are never tested and never count as blocked.
                if((mark = footprintMarks[index]) != 0 && mark != 1)
                {
                    if((tileFlags[pos] & blockMask) == blockValue)
                    {
                        footprintMarks[index] = 2;
                    }
                    else
                    {
                        footprintMarks[index] = 3;
                        count++;
                    }
                }
                pos++;
                index++;
            }
        }
        return count;
    }

    // place a building down
    private static int placeBuilding(int x, int y, int nextPhase)
    {
        // Places buildType with its top-left cell at (x, y). It fails with popup 241 when a cell
        // is blocked, popup 242 when money is short, and silently when all 100 slots are in use.
        // Otherwise it occupies the cells, records position, state and full condition, adds the
        // building to drawOrder, charges the price and may switch phase. It returns the slot index
        // or -1.
        if(countBlockedCells(x, y) == 0)
        {
            int typeBase = buildType * 20;
            int cost = typeStats[typeBase + 5];
            if(GameMenu.money >= cost || freeBuild == 1)
            {
                int building = -1;
                for(int s = 0;s < 100;s++)
                {
                    if(buildingType[s] == -1)
                    {
                        building = s;
                        break;
                    }
                }
                if(building != -1)
                {
                    for(int row = 0; row < footprintHeight; row++)
                    {
                        int pos = x + (y + row) * mapWidth;
                        for(int col = 0; col < footprintWidth; col++)
                        {
                            tileFlags[pos] |= 0x4;
                            cellOccupant[pos] = (byte)building;
                            pos++;
                        }
                    }
                    int px = x * TILE;
                    int py = y * TILE + footprintHeight * TILE;
                    buildingType[building] = (byte)buildType;
                    // Category-3 types go straight to state 3; every other type starts
                    // construction.
                    switch(typeStats[typeBase + 15])
                    {
                    case 3:
                        setBuildingState(building, 3);
                        break;
                    default:
                        setBuildingState(building, 0);
                        break;
                    }
                    buildingX[building] = (short)px;
                    buildingY[building] = (short)py;
                    buildingCell[building] = (short)(x + y * mapWidth);
                    buildingCondition[building] = (short)typeStats[(typeBase + 8)];
                    // Under freeBuild construction is skipped and the building starts in state 1.
                    // Its next sweep, or the loader, runs updatePathAccess to open it if
                    // reachable.
                    if(buildingState[building] == 0 && freeBuild != 0)
                    {
                        buildingTicks[building] = 0;
                        setBuildingState(building, 1);
                    }
                    addToDrawOrder(building + 200);
                    if(freeBuild == 0)
                    {
                        GameMenu.spend(cost, 4);
                        // The negative popup appears at the footprint's centre.
                        addFloatingNumber(px + footprintWidth * TILE / 2, py - footprintHeight * TILE / 2, -cost);

                    }
                    if(nextPhase != -1)
                    {
                        setPhase(nextPhase);
                    }
                    return building;
                }
                return -1;
            }
            GameMenu.queuePopup(242);
        }
        else
        {
            GameMenu.queuePopup(241);
        }
        return -1;
    }

    /**
     * Sets the state of a used slot and its countdown: construction time for 0, demolish time for
     * 6, upgrade time for 7, zero for 3 and 5. Free slots are ignored.
     */
    private static void setBuildingState(int building, int state)
    {
        byte type;
        if((type = buildingType[building]) != -1)
        {
            buildingState[building] = (byte)state;
            switch(state)
            {
            case 0:
                buildingTicks[building] = (short)getConstructionTime(type);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                buildingTicks[building] = 0;
                return;
            case 4:
                return;
            case 5:
                buildingTicks[building] = 0;
                return;
            case 6:
                buildingTicks[building] = (short)getDemolishTime(building);
                // A demolition with no time pays the refund and removes the building at once. For
                // example, typeStats +7 of 0 gives 0 * 60 / 2 / 30 = 0, as for types 24-28.
                if(buildingTicks[building] == 0)
                {
                    int refund;
                    GameMenu.earn(refund = getSellValue(building), 1);
                    addFloatingNumber(buildingX[building], buildingY[building], refund);
                    removeBuilding(building);
                    return;
                }
                break;
            case 7:
                buildingTicks[building] = (short)getUpgradeTime(building);
                break;
            }
        }
    }

    /**
     * Frees the footprint cells, sends any occupants out through leaveBuilding, clears the slot
     * and removes its drawOrder entry.
     */
    private static void removeBuilding(int building)
    {
        byte type;
        if((type = buildingType[building]) != -1)
        {
            int tilesWide = typeStats[(type * 20 + 1)];
            int tilesHigh = typeStats[(type * 20 + 2)];
            int pos = buildingCell[building] % mapWidth + buildingCell[building] / mapWidth * mapWidth;
            for(; tilesHigh > 0; tilesHigh--)
            {
                for(int col = 0; col < tilesWide; col++)
                {
                    cellOccupant[pos + col] = -1;
                    tileFlags[pos + col] &= ~(0x4); // clear occupied flag
                }
                pos += mapWidth;
            }
            // Occupants are released before clearBuilding, since leaveBuilding still reads this
            // slot's type, cell, seats and path counts.
            if(buildingVisitors[building] > 0)
            {
                for(int i = 0; i < 200; i++)
                {
                    if(personBuilding[i] == building)
                    {
                        leaveBuilding(i);
                    }
                }
            }
            clearBuilding(building);
            removeFromDrawOrder(building + 200);
        }
    }

    /**
     * Centre of the image box in map pixels. It places history entries and centres the view on a
     * building.
     */
    private static int getBuildingCenterX(int building)
    {
        int offset = buildingType[building] << 3;
        return buildingX[building] + typeImageBounds[offset] + typeImageBounds[(offset + 6)] / 2;
    }

    private static int getBuildingCenterY(int building)
    {
        int offset = buildingType[building] << 3;
        return buildingY[building] + typeImageBounds[offset + 1] + typeImageBounds[offset + 7] / 2;
    }

    /**
     * Counted in building sweeps of 30 game minutes, so typeStats +7 is the time in game hours: 36
     * gives 72 sweeps, 36 hours.
     */
    private static int getConstructionTime(int type)
    {
        return typeStats[type * 20 + 7] * 60 / 30;
    }

    /**
     * A third of the construction time: +7 = 30 gives 30 * 60 / 3 / 30 = 20 sweeps, 10 hours.
     */
    private static int getUpgradeTime(int building)
    {
        return typeStats[(buildingType[building] * 20 + 7)] * 60 / 3 / 30;
    }

    /**
     * Half the construction time: +7 = 15 gives 15 sweeps, 7.5 hours.
     */
    private static int getDemolishTime(int building)
    {
        return typeStats[(buildingType[building] * 20 + 7)] * 60 / 2 / 30;
    }

    /**
     * Half the price scaled by level: price 1200 gives 600 at level 0 and 900 at level 2.
     */
    private static int getSellValue(int building)
    {
        byte type = buildingType[building];
        return typeStats[type * 20 + 5] * levelBonus[buildingLevel[building]] / 100 / 2;
    }

    /**
     * Price times the levelBonus step to the next level, rounded up to a multiple of 50 below 500
     * and of 100 from 500. Price 1200 from level 0 gives 240, rounded to 250; price 30000 from
     * level 1 gives 9000. Upgrade is offered only below level 3, so level + 1 stays inside
     * levelBonus.
     */
    private static int getUpgradeCost(int building)
    {
        int base = buildingType[building] * 20;
        byte level;
        int cost;
        int rounded;
        if((cost = typeStats[(base + 5)] * (levelBonus[(level = buildingLevel[building]) + 1] - levelBonus[level]) / 100) < 500)
        {
            rounded = (cost + 49) / 50 * 50;
        }
        else
        {
            rounded = (cost + 99) / 100 * 100;
        }
        return rounded;
    }

    /**
     * Returns 1 when the action is allowed, else 0. Both actions need a state other than 0, 6 or
     * 7. Selling (1) is refused for type 0. Upgrading (2) needs a level below 3, a category other
     * than 3 or 5, and a type other than 3.
     */
    private static int checkActionAllowed(int building, int action)
    {
        byte state;
        if((state = buildingState[building]) != 0 && state != 7 && state != 6)
        {
            if(action == 1 && buildingType[building] != 0)
            {
                return 1;
            }
            if(action == 2)
            {
                int category = typeStats[(buildingType[building] * 20 + 15)];
                if(buildingLevel[building] < 3 && category != 5 && category != 3 && buildingType[building] != 3)
                {
                    return 1;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Converts the person's 1/256-pixel position to pixels and centres the camera there; the view
     * then eases over.
     */
    private static void centerViewOnPerson(int person)
    {
        setViewOrigin(personX[person] / 256 - viewWidth / 2, personY[person] / 256 - viewHeight / 2);
    }

    private static void moveCursorTo(int x, int y)
    {
        moveCursorBy(x - cursorCol, y - cursorRow);
    }

    private static void moveCursorBy(int dx, int dy)
    {
        // Moves the cursor and clamps it so the whole footprint stays on the map. It then scrolls
        // the camera so the footprint keeps at least one cell of margin from each view edge.
        cursorCol += dx;
        cursorRow += dy;
        if(cursorCol < 0)
        {
            cursorCol = 0;
        }
        if(cursorCol > mapWidth - footprintWidth)
        {
            cursorCol = mapWidth - footprintWidth;
        }
        if(cursorRow < 0)
        {
            cursorRow = 0;
        }
        if(cursorRow > mapHeight - footprintHeight)
        {
            cursorRow = mapHeight - footprintHeight;
        }
        cursorCell = cursorCol + cursorRow * mapWidth;
        int screenX = cursorCol * TILE - viewX;
        int screenY = cursorRow * TILE - viewY;
        // Example: a 240-pixel view with a 2-cell footprint allows screen x up to 240 - 48 - 24 =
        // 168. A cursor at screen x 200 moves the camera so the cursor lands at 168.
        if(screenX < TILE)
        {
            cameraX = cursorCol * TILE - TILE;
        }
        if(screenX > viewWidth - footprintWidth * TILE - TILE)
        {
            cameraX = cursorCol * TILE - (viewWidth - footprintWidth * TILE - TILE);
        }
        if(screenY < TILE)
        {
            cameraY = cursorRow * TILE - TILE;
        }
        if(screenY > viewHeight - footprintHeight * TILE - TILE)
        {
            cameraY = cursorRow * TILE - (viewHeight - footprintHeight * TILE - TILE);
        }
        setViewOrigin(cameraX, cameraY);
    }

    // Scroll map viewport to provided map/world-space coordinates
    static void setViewOrigin(int x, int y)
    {
        // Clamps to the map edges, checking the right and bottom limits only when the lower bound
        // did not apply.
        cameraX = x;
        cameraY = y;
        if(cameraX < 0)
        {
            cameraX = 0;
        }
        else if(cameraX + viewWidth > mapWidth * TILE)
        {
            cameraX = mapWidth * TILE - viewWidth;
        }
        if(cameraY < 0)
        {
            cameraY = 0;
            return;
        }
        if(cameraY + viewHeight > mapHeight * TILE)
        {
            cameraY = mapHeight * TILE - viewHeight;
        }
    }

    /**
     * Keys 2/13, 4/15, 6/16 and 8/14 move the cursor one cell up, left, right or down. The step is
     * stored for auto-repeat, which starts three frames later.
     */
    private static void handleCursorKey(int key)
    {
        switch(key) {
        case 2:
        case 13:
            cursorStepX = 0;
            cursorStepY = -1;
            keyRepeatDelay = 3;
            moveCursorBy(cursorStepX, cursorStepY);
            return;
        case 4:
        case 15:
            cursorStepX = -1;
            cursorStepY = 0;
            keyRepeatDelay = 3;
            moveCursorBy(cursorStepX, cursorStepY);
            return;
        case 6:
        case 16:
            cursorStepX = 1;
            cursorStepY = 0;
            keyRepeatDelay = 3;
            moveCursorBy(cursorStepX, cursorStepY);
            return;
        case 8:
        case 14:
            cursorStepX = 0;
            cursorStepY = 1;
            keyRepeatDelay = 3;
            moveCursorBy(cursorStepX, cursorStepY);
            break;
        }
    }
    
    /**
     * Fire in phase 3 acts on what is under the cursor, in priority order: pick up litter, collect
     * a coin, open a visitor's panel, repair or inspect a building, or else open menu 11.
     */
    private static void handleCursorAction() {
        if((tileFlags[cursorCell] & 0x3) != 0)
        {
            removeLitter(cursorCell);
            return;
        }
        if((tileFlags[cursorCell] & 0x380000) != 0)
        {
            int cell = cursorCell;
            int coin;
            if((coin = (tileFlags[cell] & 0x380000) >> 19) != 0)
            {
                coin--;
                int coinTimer = coins[coin << 1];
                coins[coin << 1] = -1;
                coins[(coin << 1) + 1] = -1;
                tileFlags[cell] &= ~(0x380000);
                int reward;
                // The jackpot pays when the coin's ticks left equal a fresh random 0-179, a chance
                // of about 1 in 180. Otherwise the pay is randomRange(coinMinValue, coinMaxValue).
                if(coinTimer == nextRandom() % 180)
                {
                    reward = coinJackpot;
                }
                else
                {
                    reward = Engine.randomRange(coinMinValue, coinMaxValue);
                }
                GameMenu.earn(reward, 1);
                addFloatingNumber(cell % mapWidth * TILE + 12, cell / mapWidth * TILE + 12, reward);
            }
            return;
        }
        // A staff member under the cursor (kind above 5) does nothing, and the building check is
        // skipped as well.
        if(personUnderCursor != -1)
        {
            if(personKind[personUnderCursor] <= 5)
            {
                selectedPerson = personUnderCursor;
                setPhase(8);
                return;
            }
        }
        else if(cellOccupant[cursorCell] != -1)
        {
            byte building = cellOccupant[cursorCell];
            byte type = buildingType[building];
            int maxCondition = typeStats[(type * 20 + 8)];
            // A building in good condition (no more than 4 below maximum) opens the panel;
            // otherwise it is repaired by 10.
            if(buildingCondition[building] >= maxCondition - 4)
            {
                selectNextBuilding(building, 0);
                setPhase(7);
                return;
            }
            repairAt(cursorCell);
        }
        else
        {
            GameMenu.setMenuState(2);
            GameMenu.setMenu(11, -1);
        }
    }


    /**
     * Dispatches a key code by phase. The codes used are 2/13 up, 8/14 down, 4/15 left, 6/16
     * right, 5/10/12 fire, 11 back, 17 a second action, 0 jump to the newest history entry and 18
     * fast-forward. The pointer handlers call this with codes 12-16.
     */
    static void handleKeyPress(int keyCode) {
        if (keyCode == 18) {
            fastForward = true;
        }
        handled: switch (phase) {
        case 3:
            handleCursorKey(keyCode);
            switch (keyCode) {
            case 0:
                // jump to the most recent history entry
                if (historyCount > 0) {
                    // Ints 1 and 2 of the history buffer are the newest entry's map pixel
                    // position.
                    int x = historyBuf[1];
                    int y = historyBuf[2];
                    moveCursorTo(x / TILE, y / TILE);
                    setViewOrigin(x - viewWidth / 2, y - viewHeight / 2);
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                handleCursorAction();
                break handled;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(10, -1);
                break handled;
            case 17:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, -1);
                break;
            default:
                break;
            }
            return;

        case 4:
            handleCursorKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                editPath(cursorCol, cursorRow);
                break handled;
            case 11:
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 5:
            handleCursorKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                placeBuilding(cursorCol, cursorRow, 3);
                break handled;
            case 11:
                setPhase(3);
                break handled;
            case 17:
                placeBuilding(cursorCol, cursorRow, -1);
                break;
            default:
                break;
            }
            return;

        case 6:
            if (confirmTextId != -1) {
                // confirm dialog open: fire accepts, key 11 cancels
                switch (keyCode) {
                case 5:
                case 10:
                case 12:
                    if (confirmTextId == 181) {
                        // Research charges half the price and sets the hours to research time plus
                        // one. The hourly countdown clears flag 2 when it reaches 0.
                        int cost = typeStats[buildType * 20 + 5] / 2;
                        if (GameMenu.money >= cost) {
                            GameMenu.spend(cost, 4);
                            typeResearchHours[buildType] = (byte) (typeStats[buildType * 20 + 9] + 1);
                        } else {
                            GameMenu.queuePopup(242);
                        }
                        confirmTextId = -1;
                        break handled;
                    }
                    break;
                case 11:
                    confirmTextId = -1;
                    break;
                default:
                    break;
                }
                return;
            }
            switch (keyCode) {
            case 2:
            case 13:
                selectBuildItem(buildCategory, buildItem - 1);
                break handled;
            case 4:
            case 15:
                selectBuildItem(buildCategory - 1, 0);
                break handled;
            case 5:
            case 10:
            case 12:
                switch (menuLayout[buildCategory][(buildItem << 1) + 1]) {
                case 0:
                    setPhase(4);
                    return;
                case 1: {
                    byte flags = typeFlags[buildType];
                    // Unavailable types do nothing. Types still needing research open the research
                    // prompt unless research is already running. Other types enter placement once
                    // any required type exists.
                    if ((flags & 4) == 0) {
                        if ((flags & 2) != 0) {
                            if (typeResearchHours[buildType] == 0) {
                                confirmTextId = 181;
                                messageGrowStep = 0;
                                return;
                            }
                        } else {
                            int requiredType;
                            if ((flags & 8) == 0 || (requiredType = typeStats[buildType * 20 + 18]) == -1 || buildingCounts[requiredType + 2] != 0) {
                                setPhase(5);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                break handled;
            case 6:
            case 16:
                selectBuildItem(buildCategory + 1, 0);
                break handled;
            case 8:
            case 14:
                selectBuildItem(buildCategory, buildItem + 1);
                break handled;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 73);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 7:
            if (confirmTextId != -1) {
                switch (keyCode) {
                case 5:
                case 10:
                case 12:
                    if (confirmTextId == 223) {
                        int cost = getUpgradeCost(selectedBuilding);
                        if (GameMenu.money >= cost) {
                            GameMenu.spend(cost, 4);
                            setBuildingState(selectedBuilding, 7);
                            setPhase(3);
                        } else {
                            GameMenu.queuePopup(242);
                        }
                    } else if (confirmTextId == 224) {
                        setBuildingState(selectedBuilding, 6);
                        setPhase(3);
                    }
                    confirmTextId = -1;
                    break handled;
                case 11:
                    confirmTextId = -1;
                    break;
                default:
                    break;
                }
                return;
            }
            switch (keyCode) {
            case 2:
            case 8:
            case 13:
            case 14:
                // Up and down switch between sell and upgrade when the other action is allowed.
                if (buildingAction == 1) {
                    if (checkActionAllowed(selectedBuilding, 2) != 0) {
                        buildingAction = 2;
                        break handled;
                    }
                    break;
                }
                if (buildingAction == 2 && checkActionAllowed(selectedBuilding, 1) != 0) {
                    buildingAction = 1;
                    break handled;
                }
                break;
            case 4:
            case 15:
                selectNextBuilding(selectedBuilding, -1);
                break handled;
            case 5:
            case 10:
            case 12:
                // Fire only opens the confirmation for the current action; the sale or upgrade
                // happens on confirm.
                switch (buildingAction) {
                case 1:
                    confirmTextId = 224;
                    messageGrowStep = 0;
                    return;
                case 2:
                    confirmTextId = 223;
                    messageGrowStep = 0;
                    break;
                default:
                    break;
                }
                break handled;
            case 6:
            case 16:
                selectNextBuilding(selectedBuilding, 1);
                break handled;
            case 11:
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 8:
            switch (keyCode) {
            case 4:
            case 15: {
                // previous used person slot of type 5 or below
                int person = selectedPerson;
                for (int tries = 0; tries < 200; tries++) {
                    if (--person < 0) {
                        person = 199;
                    }
                    if (personKind[person] != -1 && personKind[person] <= 5) {
                        selectedPerson = person;
                        centerViewOnPerson(person);
                        return;
                    }
                }
                break handled;
            }
            case 6:
            case 16: {
                // next used person slot of type 5 or below
                int person = selectedPerson;
                for (int tries = 0; tries < 200; tries++) {
                    if (++person >= 200) {
                        person = 0;
                    }
                    if (personKind[person] != -1 && personKind[person] <= 5) {
                        selectedPerson = person;
                        centerViewOnPerson(person);
                        return;
                    }
                }
                break handled;
            }
            case 11:
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 9:
            switch (keyCode) {
            case 4:
            case 15: {
                // previous used person slot of type above 5
                int person = selectedPerson;
                for (int tries = 0; tries < 200; tries++) {
                    if (--person < 0) {
                        person = 199;
                    }
                    if (personKind[person] != -1 && personKind[person] > 5) {
                        selectedPerson = person;
                        centerViewOnPerson(person);
                        return;
                    }
                }
                break handled;
            }
            case 6:
            case 16: {
                // next used person slot of type above 5
                int person = selectedPerson;
                for (int tries = 0; tries < 200; tries++) {
                    if (++person >= 200) {
                        person = 0;
                    }
                    if (personKind[person] != -1 && personKind[person] > 5) {
                        selectedPerson = person;
                        centerViewOnPerson(person);
                        return;
                    }
                }
                break handled;
            }
            case 11:
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 10:
            switch (keyCode) {
            case 2:
            case 13:
                // Contract and kind choices wrap around: contract 0-2, kind 0-1.
                if (--hireContract < 0) {
                    hireContract = 2;
                    break handled;
                }
                break;
            case 4:
            case 15:
                if (--hireKind < 0) {
                    hireKind = 1;
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                // Fire moves on to choosing a cell unless the chosen kind is blocked by its
                // mission flag.
                if (hireKind == 0 && (missionFlags & 0x20000000) == 0) {
                    setPhase(11);
                }
                if (hireKind == 1 && (missionFlags & 0x10000000) == 0) {
                    setPhase(11);
                    break handled;
                }
                break;
            case 6:
            case 16:
                if (++hireKind > 1) {
                    hireKind = 0;
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (++hireContract > 2) {
                    hireContract = 0;
                    break handled;
                }
                break;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 74);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 11:
            handleCursorKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                // Staff can be placed only on a path cell, otherwise popup 243. Without enough
                // money popup 242 shows instead.
                if ((tileFlags[cursorCell] & 0x40) != 0) {
                    int price = contractOptions[(hireContract << 1) + 1];
                    if (GameMenu.money >= price) {
                        int col = cursorCol;
                        int row = cursorRow;
                        int kind = hireKind == 0 ? 6 : 7;
                        int hired = -1;
                        // take the first free person slot
                        for (int slot = 0; slot < 200; slot++) {
                            if (personKind[slot] != -1) {
                                continue;
                            }
                            clearPerson(slot);
                            personKind[slot] = (byte) kind;
                            personMode[slot] = 0;
                            // Starts at the cell centre in 1/256 pixel: (col * 24 + 12) << 8,
                            // since + binds tighter than <<.
                            personX[slot] = col * TILE + 12 << 8;
                            personY[slot] = row * TILE + 12 << 8;
                            setAnimation(slot, 0);
                            addToDrawOrder(slot);
                            staffCount++;
                            hired = slot;
                            break;
                        }
                        if (hired != -1) {
                            // Contract length in minutes, counted down once per tick: option 1 is
                            // 2 days, 2880 ticks, for 500.
                            personContractMinutes[hired] = contractOptions[hireContract << 1] * 1440;
                            GameMenu.spend(price, 5);
                        }
                        // The phase returns to 3 even when all 200 slots are full; nothing is then
                        // hired or charged.
                        setPhase(3);
                        break;
                    }
                    GameMenu.queuePopup(242);
                    break handled;
                }
                GameMenu.queuePopup(243);
                break handled;
            case 11:
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 12:
            switch (keyCode) {
            case 2:
            case 13:
                if (selectedObjective > 0) {
                    selectedObjective--;
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (selectedObjective < objectiveCount - 1) {
                    selectedObjective++;
                    break handled;
                }
                break;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 78);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 13:
            switch (keyCode) {
            case 4:
            case 15:
                setPhase(14);
                break handled;
            case 6:
            case 16:
                setPhase(14);
                break handled;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 76);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 14:
            switch (keyCode) {
            case 2:
            case 13:
                if (--financePage < 0) {
                    financePage = 3;
                    break handled;
                }
                break;
            case 4:
            case 15:
                setPhase(13);
                break handled;
            case 6:
            case 16:
                setPhase(13);
                break handled;
            case 8:
            case 14:
                if (++financePage > 3) {
                    financePage = 0;
                    break handled;
                }
                break;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 76);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 15:
            switch (keyCode) {
            case 2:
            case 13:
                if (selectedHistory > 0) {
                    selectedHistory--;
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                if (historyCount > 0) {
                    int entry = selectedHistory * 5;
                    int x = historyBuf[entry + 1];
                    int y = historyBuf[entry + 2];
                    moveCursorTo(x / TILE, y / TILE);
                    setViewOrigin(x - viewWidth / 2, y - viewHeight / 2);
                    setPhase(3);
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (selectedHistory < historyCount - 1) {
                    selectedHistory++;
                    break handled;
                }
                break;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 77);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 16:
            handleCursorKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                removeLitter(cursorCell);
                break handled;
            case 11:
                setPhase(3);
                break handled;
            case 17:
                setPhase(17);
                break;
            default:
                break;
            }
            return;

        case 17:
            handleCursorKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                repairAt(cursorCell);
                break handled;
            case 11:
                setPhase(3);
                break handled;
            case 17:
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 19:
        case 20:
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                // Fire is accepted only after the titles have stopped sliding.
                if (slideOffset == 0) {
                    GameMenu.setMenuState(1);
                    GameMenu.setMenu(4, -1);
                }
                break;
            default:
                break;
            }
            break;

        case 21:
            switch (keyCode) {
            case 2:
            case 13:
                if (selectedObjective > 0) {
                    selectedObjective--;
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                setPhase(3);
                break;
            case 8:
            case 14:
                if (selectedObjective < objectiveCount - 1) {
                    selectedObjective++;
                    break handled;
                }
                break;
            default:
                break;
            }
            return;

        case 24:
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                // Fire leaves the credits only after 10 frames of scrolling.
                if (slideOffset > 10) {
                    GameMenu.setMenuState(1);
                    GameMenu.setMenu(4, -1);
                }
                break;
            default:
                break;
            }
            return;

        default:
            break;
        }
    }

    /**
     * Any release stops cursor auto-repeat, not only the release of the held direction.
     */
    static void handleKeyRelease(int keyCode) {
        if (keyCode == 18) {
            fastForward = false;
        }
        cursorStepX = 0;
        cursorStepY = 0;
    }

    /**
     * Remembers the press point. In map phases, a press inside the cursor footprint sets pointer
     * mode 3 so a drag moves the cursor. In list phases it selects the touched row, using touch
     * ids from 10 up.
     */
    static void handlePointerDown(int x, int y) {
        Engine.pointerX = x;
        Engine.pointerY = y;
        switch (phase) {
        case 3:
        case 4:
        case 5:
        case 11:
        case 16:
        case 17:
            dragMoved = 0;
            grabCol = (x - offsetX) / TILE;
            grabRow = (y - offsetY) / TILE;
            grabOffsetCol = grabCol - cursorCol;
            grabOffsetRow = grabRow - cursorRow;
            // a press inside the cursor's footprint grabs the cursor
            if (grabOffsetCol >= 0 && grabOffsetCol < footprintWidth && grabOffsetRow >= 0 && grabOffsetRow < footprintHeight) {
                Engine.pointerMode = 3;
            }
            break;
        case 12:
        case 15:
        case 21: {
            int item;
            // The panel drawers register list rows with touch id row + 10.
            if ((item = Engine.hitTest(x, y) - 10) >= 0) {
                if (item < historyCount) {
                    selectedHistory = item;
                }
                if (item < objectiveCount) {
                    selectedObjective = item;
                }
            }
            return;
        }
        default:
            break;
        }
    }

    /**
     * In map phases a move of more than 10 pixels on either axis starts panning (mode 1) from the
     * view at that moment. Mode 3 moves the cursor so the grabbed cell stays under the finger. In
     * panel phases a recognised swipe is turned into the matching key press.
     */
    static void handlePointerDrag(int x, int y) {
        int dx = x - Engine.pointerX;
        int dy = y - Engine.pointerY;
        int absDx = dx > 0 ? dx : -dx;
        int absDy = dy > 0 ? dy : -dy;
        handled: switch (phase) {
        case 3:
        case 4:
        case 5:
        case 11:
        case 16:
        case 17:
            switch (Engine.pointerMode) {
            case 0:
                // a drag past a small threshold turns the press into a pan
                if (absDx <= 10 && absDy <= 10) {
                    break;
                }
                Engine.pointerMode = 1;
                Engine.dragViewX = viewX;
                Engine.dragViewY = viewY;
                break;
            case 1:
                // The view moves opposite to the finger: dragging 30 pixels right puts the camera
                // 30 pixels left of where the drag began.
                setViewOrigin(Engine.dragViewX - (x - Engine.pointerX), Engine.dragViewY - (y - Engine.pointerY));
                return;
            case 3: {
                // the grabbed cursor follows the pointer
                int col = (x - offsetX) / TILE;
                int row = (y - offsetY) / TILE;
                if (col != grabCol || row != grabRow) {
                    dragMoved = 1;
                }
                moveCursorTo(col - grabOffsetCol, row - grabOffsetRow);
                return;
            }
            default:
                break;
            }
            break;
        case 12:
        case 15:
        case 21: {
            int item;
            if ((item = Engine.hitTest(x, y) - 10) >= 0) {
                if (item < historyCount) {
                    selectedHistory = item;
                }
                if (item < objectiveCount) {
                    selectedObjective = item;
                    return;
                }
                break;
            }
        }
        // falls through when no list item is hit
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            // swipeDirection 0-3 maps to keys 15, 16, 13 and 14, that is left, right, up and down.
            switch (Engine.swipeDirection) {
            case 0:
                handleKeyPress(15);
                break handled;
            case 1:
                handleKeyPress(16);
                break handled;
            case 2:
                handleKeyPress(13);
                break handled;
            case 3:
                handleKeyPress(14);
                break;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }

    /**
     * Ends a pan at the final point. A tap on the cursor acts as fire: directly in phase 3,
     * through key 12 in phases 11, 16 and 17, and not at all in phases 4 and 5. Any other press
     * moves the cursor to the tapped cell. In panel phases touch buttons 2-5 become keys 13-16.
     */
    static void handlePointerUp(int x, int y) {
        int button = Engine.hitTest(x, y);
        handled: switch (phase) {
        case 3:
        case 4:
        case 5:
        case 11:
        case 16:
        case 17:
            switch (Engine.pointerMode) {
            case 1:
                setViewOrigin(Engine.dragViewX - (x - Engine.pointerX), Engine.dragViewY - (y - Engine.pointerY));
                return;
            case 3:
                // a tap on the cursor without moving it acts as fire
                if (dragMoved == 0) {
                    if (phase == 3) {
                        handleCursorAction();
                        return;
                    }
                    if (phase != 4 && phase != 5) {
                        handleKeyPress(12);
                        return;
                    }
                }
                break;
            default:
                moveCursorTo((x - offsetX) / TILE, (y - offsetY) / TILE);
                break;
            }
            break;
        case 6:
        case 7:
        case 8:
        case 10:
        case 12:
        case 13:
        case 14:
        case 15:
        case 21:
            switch (button) {
            case 2:
                handleKeyPress(13);
                break handled;
            case 3:
                handleKeyPress(14);
                break handled;
            case 4:
                handleKeyPress(15);
                break handled;
            case 5:
                handleKeyPress(16);
                break;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }

    // Per-frame update of the park: view easing, game clock, buildings and people.
    static void updatePark() {
        // Slowly move the view toward the camera
        int dx = cameraX - viewX;
        int dy = cameraY - viewY;
        // Halves the distance each frame and snaps when within 2 pixels: 100 pixels away moves 50,
        // 25, 12, 6, 3, 2 and then snaps.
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
                // The first loading frame resets game state and selects the script. Later frames
                // run it, and its first block loads the map through opcode 24.
                if (++loadingFrames == 1) {
                    GameMenu.resetState();
                    selectScript(nextScript);
                    return;
                }
                runScript();
                return;
            case 1:
            case 2:
            // Phases 1, 2 and 23 only run the script; title and credit phases freeze everything.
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
            GameMenu.playSound(parkMusic, true);
        }

        // Auto-repeat: three frames after a press, then once per frame while the key is held.
        if (--keyRepeatDelay == 0) {
            keyRepeatDelay = 1;
            if (cursorStepX != 0 || cursorStepY != 0) {
                moveCursorBy(cursorStepX, cursorStepY);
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
                    // Fast-forward adds one tick on odd frames, up to 10 per frame.
                    if (fastForward && ticksPerFrame < 10) ticksPerFrame += (Engine.frameCounter & 1);
                    // Each pass is one game minute. Popups pause the whole simulation.
                    for (int tick = 0; tick < ticksPerFrame; tick++) {

                        // ---- advance coin timers ----
                        int[] coinSlots = coins;
                        // A coin's timer falls every tick. At -1 its cell bits are cleared and the
                        // cell is forgotten; the timer keeps falling and the slot stays free.
                        for (int slot = 0; slot < 7; slot++) {
                            int cell;
                            if (--coinSlots[slot << 1] == -1 && (cell = coinSlots[(slot << 1) + 1]) >= 0) {
                                coinSlots[(slot << 1) + 1] = -1;
                                tileFlags[cell] &= ~0x380000;
                            }
                        }

                        // ---- try to place a new coin on a random cell ----
                        int cell = nextRandom() % (mapWidth * mapHeight);
                        // Each tick one random cell gets a coin if it is a path with no litter or
                        // coin. It takes the first slot with a negative timer among the first
                        // coinLimit, at most 7, stores slot + 1 in bits 19-21 and lives for 180
                        // ticks.
                        if ((tileFlags[cell] & 0x380043) == 64) {
                            int maxCoins = coinLimit < 7 ? coinLimit : 7;
                            for (int slot = 0; slot < maxCoins; slot++) {
                                if (coins[slot << 1] < 0) {
                                    coins[slot << 1] = 180;
                                    coins[(slot << 1) + 1] = cell;
                                    tileFlags[cell] |= slot + 1 << 19;
                                    break;
                                }
                            }
                        }

                        // The reachability fill advances a little every tick, so path changes
                        // reach buildings after a delay.
                        floodFillStep();

                        if (timeLimited != 0) {
                            timeLeft--;
                        }
                        GameMenu.minuteOfDay++;

                        // ---- hourly updates ----
                        if (++minuteOfHour >= 60) {
                            minuteOfHour = 0;
                            GameMenu.hour++;

                            // Research counts down in game hours.
                            for (int type = 0; type < 34; type++) {
                                int hoursLeft = typeResearchHours[type];
                                if (hoursLeft > 0) {
                                    hoursLeft--;
                                    if (hoursLeft == 0) {
                                        typeFlags[type] &= ~2;
                                        addHistoryEntry(239,
                                                gateCol * TILE,
                                                gateRow * TILE,
                                                typeStats[type * 20 + 16], 5);
                                    }
                                    typeResearchHours[type] = (byte) hoursLeft;
                                }
                            }

                            // Blend the average visitor expectation into the park rating
                            if (expectationSamples > 0) {
                                // The new rating is 80% of the old plus 20% of the hour's average
                                // expectation scaled by 256. Rating 50 (12800) with an average of
                                // 30 gives (1024000 + 153600) / 100 = 11776, about 46.
                                int newRating = (parkRating * 80
                                        + ((expectationSum * 20) << 8) / expectationSamples)
                                        / 100;
                                parkRating += newRating - parkRating;
                                if (parkRating < 0) parkRating = 0;
                                if (parkRating > 100 * 256)
                                    parkRating = 100 * 256;
                                expectationSum = 0;
                                expectationSamples = 0;
                            }

                            // ---- new visitors arrive at hours 9 and 14 ----
                            if (GameMenu.hour == 9 || GameMenu.hour == 14) {
                                // When GameMenu.hour reaches 9 or 14, a target visitor count is
                                // worked out from the visitor capacities (typeStats +12) of open
                                // buildings. Types 0 and 1 count on their own, and all other types
                                // form the second total.
                                int arrivalCapacity = 0, attractionCapacity = 0;
                                for (int building = 0; building < 100; building++) {
                                    if (buildingState[building] == 2) {
                                        switch (buildingType[building]) {
                                            case 0:
                                            case 1:
                                                arrivalCapacity += typeStats[buildingType[building] * 20 + 12];
                                                break;
                                            default:
                                                attractionCapacity += typeStats[buildingType[building] * 20 + 12];
                                                break;
                                        }
                                    }
                                }
                                int ratingLevel = parkRating / 256;
                                // Types 0 and 1 weigh 20%, others 400%, and the result is scaled
                                // by rating / 80 and capped at the type 0 and 1 capacity.
                                // Capacities 30 and 20 at rating 40 give 86, then 43, capped to
                                // 30.
                                int weightedCapacity = (arrivalCapacity * 20 + attractionCapacity * 400) / 100;
                                int targetCount = weightedCapacity * ratingLevel / 80;
                                if (targetCount > arrivalCapacity) {
                                    targetCount = arrivalCapacity;
                                }
                                if (targetCount > visitorCount) {
                                    // A seventh of the target arrives at once, at least one and at
                                    // most the shortfall: a target of 30 with 20 present spawns 4.
                                    int toSpawn = targetCount / 7;
                                    if (toSpawn == 0) {
                                        toSpawn = 1;
                                    } else if (toSpawn > targetCount - visitorCount) {
                                        toSpawn = targetCount - visitorCount;
                                    }
                                    int spawned = 0;
                                    if ((missionFlags & 0x80000000) == 0) {
                                        for (int n = 0; n < toSpawn; n++) {
                                            if (spawnVisitor(gateCol, gateRow,
                                                    Engine.randomRange(0, 6), 1) != -1) spawned++;
                                        }
                                    }
                                    if (spawned > 0) {
                                        addHistoryEntry(spawned == 1 ? 237 : 238,
                                                gateCol * TILE, gateRow * TILE, spawned, 2);
                                    }
                                }
                            }
                        }

                        // ---- end of day ----
                        if (GameMenu.minuteOfDay > 24 * 60) {
                            // A day ends after minute 1440. Months roll over by daysInMonth, with
                            // February always 28 days, and the stats tables shift daily and
                            // monthly.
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
                                GameMenu.shiftMonthlyStats();
                            }
                            GameMenu.shiftDailyStats();
                            // Daily income is the visitor count times type 0's fee, typeStats[14].
                            GameMenu.earn(
                                visitorCount * typeStats[14], 0);
                            // Daily upkeep of working buildings
                            for (int building = 0; building < 100; building++) {
                                byte type;
                                byte state;
                                if ((type = buildingType[building]) != -1
                                        && ((state = buildingState[building]) == 2 || state == 1
                                        || state == 4)) {
                                    int base = type * 20;
                                    int upkeep = (typeStats[base + 6]
                                            * levelBonus[buildingLevel[building]]) / 100;
                                    // Upkeep of open, unreached and run-down buildings is scaled
                                    // by level. Category 5 is booked under spend code 3 and all
                                    // others under 4.
                                    if (typeStats[base + 15] == 5) {
                                        GameMenu.spend(upkeep, 3);
                                    } else {
                                        GameMenu.spend(upkeep, 4);
                                    }
                                }
                            }
                        }

                        // ---- buildings: a slice of the 100 slots per tick, all of them every 30 ticks ----
                        int[] counts = buildingCounts;
                        buildingBatchStep++;
                        // endIdx = 100 * step / 30: step 1 covers slots 0-2, step 2 slots 3-5, and
                        // step 30 ends at 99. Each slot is therefore visited once per 30 ticks,
                        // and all per-sweep countdowns run in 30-minute units.
                        int endIdx = (100 * buildingBatchStep) / 30;
                        for (int i = buildingBatchStart; i < endIdx; i++) {
                            byte type = buildingType[i];
                            if (type == -1) continue;

                            switch (buildingState[i]) {
                                case 0:
                                    // When construction finishes, updatePathAccess sets state 1 or
                                    // 2 depending on a reached path beside the footprint.
                                    if (--buildingTicks[i] <= 0) {
                                        updatePathAccess(i);
                                        addHistoryEntry(235,
                                                getBuildingCenterX(i), getBuildingCenterY(i),
                                                typeStats[type * 20 + 16], 1);
                                    }
                                    break;

                                case 1:
                                    updatePathAccess(i);
                                    counts[72]++;
                                    counts[type + 73]++;
                                    // Condition drops by one per sweep; below 20 the building
                                    // enters state 4 and a history entry is added.
                                    if ((missionFlags & 0x40000000) == 0 && --buildingCondition[i] < 20) {
                                        setBuildingState(i, 4);
                                        addHistoryEntry(240,
                                                getBuildingCenterX(i), getBuildingCenterY(i),
                                                typeStats[type * 20 + 16], 1);
                                    }
                                    break;

                                case 2:
                                    updatePathAccess(i);
                                    counts[71]++;
                                    counts[type + 73]++;
                                    counts[type + 107]++;
                                    if ((missionFlags & 0x40000000) == 0 && --buildingCondition[i] < 20) {
                                        setBuildingState(i, 4);
                                        addHistoryEntry(240,
                                                getBuildingCenterX(i), getBuildingCenterY(i),
                                                typeStats[type * 20 + 16], 1);
                                    }
                                    break;

                                case 3:
                                    counts[type + 73]++;
                                    break;

                                case 4:
                                    // In state 4 the building keeps decaying and becomes rubble at
                                    // 0. Repairs above 20 return it to state 2.
                                    if ((missionFlags & 0x40000000) == 0 && --buildingCondition[i] <= 0) {
                                        setBuildingState(i, 5);
                                    }
                                    counts[type + 73]++;
                                    break;

                                // When demolition finishes, the sale value is paid and the slot is
                                // freed; it is still counted for this sweep.
                                case 6: {
                                    if (--buildingTicks[i] <= 0) {
                                        int refund = getSellValue(i);
                                        GameMenu.earn(refund, 1);
                                        addFloatingNumber(buildingX[i], buildingY[i], refund);
                                        removeBuilding(i);
                                    }
                                    counts[type + 73]++;
                                    break;
                                }

                                case 7: {
                                    if (--buildingTicks[i] <= 0) {
                                        // When the upgrade finishes, the level rises, condition is
                                        // restored and path access is rechecked, which also moves
                                        // the building out of state 7.
                                        buildingLevel[i]++;
                                        buildingCondition[i] = (short) typeStats[
                                                type * 20 + 8];
                                        updatePathAccess(i);
                                        addHistoryEntry(236,
                                                getBuildingCenterX(i), getBuildingCenterY(i),
                                                typeStats[type * 20 + 16], 1);
                                    }
                                    counts[type + 73]++;
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                        // At the end of a sweep the accumulated counts (71-141) become the visible
                        // ones (0-70), and the accumulator is cleared for the next sweep.
                        if (buildingBatchStep < 30) buildingBatchStart = endIdx;
                        else { buildingBatchStep = 0; buildingBatchStart = 0;
                            for (int k = 0; k < 71; k++) {
                               counts[k] = counts[k + 71];
                               counts[k + 71] = 0;
                            }
                        }

                        // ---- buildings in state 5 (rubble) are removed after 10 ticks ----
                        for (int i = 0; i < 100; i++) {
                            byte type = buildingType[i];
                            if (type == -1) continue;
                            if (buildingState[i] == 5) {
                                if (++buildingTicks[i] > 10) {
                                    // Losing the type-0 building to rubble switches to phase 20.
                                    if (buildingType[i] == 0) setPhase(20);
                                    removeBuilding(i);
                                }
                            }
                        }

                        // ---- people: a slice of the 200 slots per tick, all of them every 60 ticks ----
                        personBatchStep++;
                        // 200 * step / 60 gives about 3 or 4 slots per tick, so each visitor is
                        // updated once per game hour.
                        int personEnd = (200 * personBatchStep) / 60;
                        for (int person = personBatchStart; person < personEnd; person++) {
                            // Only visitors (kinds 0-5) are aged here; staff use their contract
                            // minutes instead.
                            if (personKind[person] < 0 || personKind[person] > 5) continue;

                            expectationSum += personExpectation[person];
                            expectationSamples++;
                            // The check happens before the decrement, so a visitor with 0 hours
                            // left stays one more hour.
                            if (personStayHours[person]-- < 0) {
                                removePerson(person);
                                continue;
                            }
                            // Needs fall by 2 per hour, clamped at 0. Comfort recovers by 1 up to
                            // 100, and expectation falls by 1 on even hours.
                            personFood[person] -= 2;
                            if (personFood[person] < 0) personFood[person] = 0;
                            personRides[person] -= 2;
                            if (personRides[person] < 0) personRides[person] = 0;
                            personFun[person] -= 2;
                            if (personFun[person] < 0) personFun[person] = 0;
                            if (++personComfort[person] > 100) personComfort[person] = 100;
                            if ((GameMenu.hour & 1) == 0 && --personExpectation[person] < 0) {
                                personExpectation[person] = 0;
                            }
                            // A walking or idle visitor drops litter on its cell with litterChance
                            // percent.
                            if (personMode[person] <= 4 && nextRandom() % 100 < litterChance) {
                                int col = personX[person] / 6144;
                                int row = personY[person] / 6144;
                                dropLitter(col + row * mapWidth);
                            }
                        }
                        if (personBatchStep < 60) personBatchStart = personEnd;
                        else { personBatchStep = 0; personBatchStart = 0; }

                        // ---- people's movement and behaviour, every tick ----
                        int waitingCount = 0;
                        // Every person acts on every tick: walkers move, occupants wait out their
                        // timers and staff work.
                        for (int person = 0; person < 200; person++) {
                            byte mode = personMode[person];
                            switch (personKind[person]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    switch (mode) {
                                        case 0:
                                            // When an idle visitor's timer runs out, about 40% of
                                            // the time (random below 13106) it first tries a
                                            // neighbouring building in a random direction.
                                            // Otherwise it starts walking.
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                int acted = 0;
                                                if (rnd < 13106) {
                                                    acted = tryUseNeighbor(person, rnd & 3);
                                                }
                                                if (acted == 0) {
                                                    startMove(person, rnd & 3);
                                                }
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            // Walking advances the frame, wrapping within the
                                            // animation, and moves one step. At the end of the
                                            // step there is a 30% chance (random below 9830) of
                                            // trying a building ahead first.
                                            int frame = personFrame[person] + 1;
                                            if (frame > personLastFrame[person]) {
                                                frame = personFirstFrame[person];
                                            }
                                            personFrame[person] = (short) frame;
                                            personX[person] += personStepX[person];
                                            personY[person] += personStepY[person];
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                int acted = 0;
                                                if (rnd < 9830) {
                                                    acted = tryUseNeighbor(person, mode - 1);
                                                }
                                                if (acted == 0) {
                                                    startMove(person, mode - 1);
                                                }
                                            }
                                            continue;
                                        }
                                        // Mode 5 checks every 10-25 ticks: 9 in 100 leave (random
                                        // % 100 above 90), otherwise a new random frame is shown.
                                        case 5:
                                            if (--personTimer[person] <= 0) {
                                                if (nextRandom() % 100 > 90) {
                                                    leaveBuilding(person);
                                                    continue;
                                                }
                                                personTimer[person] = (short) (10 + (Engine.frameCounter & 0xf));
                                                personFrame[person] = (short) Engine.randomRange(personFirstFrame[person], personLastFrame[person] + 1);
                                            }
                                            continue;
                                        // Mode 6 checks every 30-89 ticks: 29 in 100 leave.
                                        case 6:
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 70) {
                                                    leaveBuilding(person);
                                                    continue;
                                                }
                                                personTimer[person] = (short) (30 + rnd % 60);
                                                personFrame[person] = (short) Engine.randomRange(personFirstFrame[person], personLastFrame[person] + 1);
                                            }
                                            continue;
                                        // These modes check every 8-9 ticks: 19 in 100 leave,
                                        // otherwise a new random frame is shown.
                                        case 7:
                                        case 8:
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    leaveBuilding(person);
                                                    continue;
                                                }
                                                personTimer[person] = (short) (8 + (rnd & 1));
                                                personFrame[person] = (short) Engine.randomRange(personFirstFrame[person], personLastFrame[person] + 1);
                                            }
                                            continue;
                                        case 9:
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    leaveBuilding(person);
                                                    continue;
                                                }
                                                personTimer[person] = (short) (8 + (rnd & 1));
                                                personFrame[person] = (short) Engine.randomRange(personFirstFrame[person], personLastFrame[person] + 1);
                                            }
                                            continue;
                                        case 10:
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    leaveBuilding(person);
                                                    continue;
                                                }
                                                personTimer[person] = (short) (8 + (rnd & 1));
                                                personFrame[person] = (short) Engine.randomRange(personFirstFrame[person], personLastFrame[person] + 1);
                                            }
                                            continue;
                                        case 11:
                                        case 12:
                                        case 13:
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    leaveBuilding(person);
                                                    continue;
                                                }
                                                personTimer[person] = (short) (8 + (rnd & 1));
                                                personFrame[person] = (short) Engine.randomRange(personFirstFrame[person], personLastFrame[person] + 1);
                                            }
                                            continue;
                                        // Mode 99 has the same 19-in-100 chance every 30 ticks but
                                        // no frame changes.
                                        case 99:
                                            if (--personTimer[person] <= 0) {
                                                if (nextRandom() % 100 > 80) {
                                                    leaveBuilding(person);
                                                    continue;
                                                }
                                                personTimer[person] = 30;
                                            }
                                            continue;
                                        // A visitor waiting at the gate enters when fewer than 1.5
                                        // times the reached path cells are inside the park, and a
                                        // roll above 50 passes. Otherwise it waits 60-119 more
                                        // ticks. With 40 reached cells at most 59 can be inside.
                                        case 100:
                                            if (--personTimer[person] <= 0) {
                                                int inPark = visitorCount - waitingVisitors;
                                                int rnd = nextRandom();
                                                // The count is reduced at once, so later gate
                                                // visitors in this same tick see the updated number.
                                                if (inPark << 1 < reachablePathCells * 3 && rnd % 100 > 50) {
                                                    waitingVisitors--;
                                                    startMove(person, rnd & 3);
                                                    continue;
                                                }
                                                personTimer[person] = (short) (60 + rnd % 60);
                                            }
                                            waitingCount++;
                                            continue;
                                        // A stuck visitor tries a building or a walk. If it is
                                        // still stuck afterwards, it is sent back to the gate.
                                        case 102:
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                if (tryUseNeighbor(person, rnd & 3) == 0) {
                                                    startMove(person, rnd & 3);
                                                }
                                                if (personMode[person] == 102) {
                                                    returnToGate(person);
                                                }
                                            }
                                            continue;
                                        default:
                                            if (--personTimer[person] <= 0) {
                                                int rnd = nextRandom();
                                                if (rnd % 100 > 80) {
                                                    leaveBuilding(person);
                                                    continue;
                                                }
                                                personTimer[person] = (short) (8 + (rnd & 1));
                                                personFrame[person] = (short) Engine.randomRange(personFirstFrame[person], personLastFrame[person] + 1);
                                            }
                                            continue;
                                    }
                                // Staff of kind 6 collect litter: at the end of each step they
                                // clear litter on the cell they occupied when the tick began.
                                case 6: {
                                    int personCell = personX[person] / 6144 + personY[person] / 6144 * mapWidth;
                                    // An expired contract removes the staff member. The break
                                    // leaves only this person's switch, and the loop continues
                                    // with the next slot.
                                    if (--personContractMinutes[person] < 0) {
                                        removePerson(person);
                                        break;
                                    }
                                    switch (mode) {
                                        case 0:
                                            if (--personTimer[person] <= 0) {
                                                startMove(person, Engine.frameCounter & 3);
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            int frame = personFrame[person] + 1;
                                            if (frame > personLastFrame[person]) {
                                                frame = personFirstFrame[person];
                                            }
                                            personFrame[person] = (short) frame;
                                            personX[person] += personStepX[person];
                                            personY[person] += personStepY[person];
                                            if (--personTimer[person] <= 0) {
                                                startMove(person, mode - 1);
                                                if ((tileFlags[personCell] & 3) != 0) {
                                                    removeLitter(personCell);
                                                }
                                            }
                                            continue;
                                        }
                                        case 100:
                                            if (--personTimer[person] <= 0) {
                                                // From the gate, staff start walking in direction
                                                // frameCounter % 3, that is up, right or down.
                                                startMove(person, Engine.frameCounter % 3);
                                            }
                                            continue;
                                        case 102:
                                            if (--personTimer[person] <= 0) {
                                                startMove(person, Engine.frameCounter & 3);
                                                if (personMode[person] == 102) {
                                                    returnToGate(person);
                                                }
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                // Staff of kind 7 repair the buildings on three sides of their
                                // cell at the end of each step.
                                case 7: {
                                    int personCell = personX[person] / 6144 + personY[person] / 6144 * mapWidth;
                                    if (--personContractMinutes[person] < 0) {
                                        removePerson(person);
                                        break;
                                    }
                                    switch (mode) {
                                        case 0:
                                            if (--personTimer[person] <= 0) {
                                                startMove(person, Engine.frameCounter & 3);
                                            }
                                            continue;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            int frame = personFrame[person] + 1;
                                            if (frame > personLastFrame[person]) {
                                                frame = personFirstFrame[person];
                                            }
                                            personFrame[person] = (short) frame;
                                            personX[person] += personStepX[person];
                                            personY[person] += personStepY[person];
                                            if (--personTimer[person] <= 0) {
                                                // Repair the buildings on the three cells other than the one behind
                                                int dir = mode - 1 + 3;
                                                // dir + 3 is the left side of walking direction mode
                                                // - 1, then ahead, then right. Walking right (mode
                                                // 2) repairs the cells up, right and down.
                                                repairAt(personCell + neighborOffsets[dir & 3]);
                                                repairAt(personCell + neighborOffsets[(dir + 1) & 3]);
                                                repairAt(personCell + neighborOffsets[(dir + 2) & 3]);
                                                startMove(person, mode - 1);
                                            }
                                            continue;
                                        }
                                        case 100:
                                            if (--personTimer[person] <= 0) {
                                                startMove(person, Engine.frameCounter % 3);
                                            }
                                            continue;
                                        case 102:
                                            if (--personTimer[person] <= 0) {
                                                startMove(person, Engine.frameCounter & 3);
                                                if (personMode[person] == 102) {
                                                    returnToGate(person);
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
                        // Stored after the loop for the next tick's gate checks.
                        waitingVisitors = waitingCount;
                        // The script runs once per tick. If it changes the phase, the remaining
                        // ticks of this frame are skipped.
                        runScript();
                        if (phase != prevPhase) {
                            break;
                        }
                    }
                    break;

                default:
                    // Outside the map phases fast-forward is cancelled and only the script runs.
                    fastForward = false;
                    runScript();
                    break;
            }
        }

        // Marks are refreshed every frame, so the cursor colouring follows changes on the map.
        countBlockedCells(cursorCol, cursorRow);
        if (!fastForward) ticksPerFrame = 1;
    }

    /**
     * Adds 10 condition to the building on the cell, capped at its maximum. A building in state 4
     * reopens (state 2) once above 20, so 15 becomes 25 and it reopens. Returns the building
     * index, or -1 for an empty cell.
     */
    private static int repairAt(int cell) {
        byte building = cellOccupant[cell];
        if (building != -1) {
            byte type = buildingType[building];
            int maxCondition = typeStats[type * 20 + 8];
            int condition = buildingCondition[building] + 10;
            if (condition > maxCondition) condition = maxCondition;
            buildingCondition[building] = (short) condition;
            if (buildingState[building] == 4 && condition > 20) {
                setBuildingState(building, 2);
            }
        }
        return building;
    }

	/**
	 * Count the walkable cells (flag 0x40) along the border of the footprint
	 * of [building], and how many of them also carry flag 0x1000000; store both
	 * counts and switch the mode depending on whether any of the latter exist.
	 */
	private static void updatePathAccess(int building)
	{
		int origin = buildingCell[building];
		int type = buildingType[building];
		int width = typeStats[type * 20 + 1];
		int height = typeStats[type * 20 + 2];
		int pathCells = 0;
		int reachableCells = 0;
		int flags;
		// The border checked is the row above, the row below and the columns left and right of the
		// footprint; the corner cells are not included.
		int topPos = origin - mapWidth;
		int bottomPos = origin + height * mapWidth;

		for (int col = 0; col < width; col++) {
			if (((flags = tileFlags[topPos++]) & 0x40) != 0) {
				pathCells++;
				if ((flags & 0x1000000) != 0) {
					reachableCells++;
				}
			}

			if (((flags = tileFlags[bottomPos++]) & 0x40) != 0) {
				pathCells++;
				if ((flags & 0x1000000) != 0) {
					reachableCells++;
				}
			}
		}

		int leftPos = origin - 1;
		int rightPos = origin + width;

		for (int row = 0; row < height; row++) {
			if (((flags = tileFlags[leftPos]) & 0x40) != 0) {
				pathCells++;
				if ((flags & 0x1000000) != 0) {
					reachableCells++;
				}
			}

			if (((flags = tileFlags[rightPos]) & 0x40) != 0) {
				pathCells++;
				if ((flags & 0x1000000) != 0) {
					reachableCells++;
				}
			}

			leftPos += mapWidth;
			rightPos += mapWidth;
		}

		buildingPathCells[building] = (byte) pathCells;
		buildingReachableCells[building] = (byte) reachableCells;
		// With no reached path beside it the building stays in state 1, and visitors cannot enter
		// it, because tryEnter requires state 2.
		setBuildingState(building, reachableCells == 0 ? 1 : 2);
	}

	// Types 0-5 take their frame from visitorFrames, the others from staffFrames
	private static void setAnimation(int person, int anim)
	{
		int kind;

		if ((kind = personKind[person]) <= 5) {
			int index = anim << 1;
			// Visitor looks are 80 frames apart: kind 2 with animation 1 reads pair (62, 71) and
			// uses frames 222 to 231.
			int first = visitorFrames[index] + kind * 80;
			int last = visitorFrames[index + 1] + kind * 80;
			personFirstFrame[person] = (short) first;
			personLastFrame[person] = (short) last;
			personFrame[person] = (short) first;
		} else {
			kind -= 6;
			// Each staff kind has five animations: kind 7 with animation 2 reads staffFrames[14]
			// and [15], frames 589 to 598.
			int index = (kind * 5 << 1) + (anim << 1);
			int first = staffFrames[index];
			int last = staffFrames[index + 1];
			personFirstFrame[person] = (short) first;
			personLastFrame[person] = (short) last;
			personFrame[person] = (short) first;
		}
	}

	/**
	 * Spawn a visitor: wraps the kind back into the visitor range, seeds
	 * its needs with random values, places it at the given cell and registers
	 * it in the draw-order list.
	 */
	private static int spawnVisitor(int col, int row, int kind, int initFrame)
	{
		for (int index = 0; index < 200; index++) {
			if (personKind[index] == -1) {
				// Any kind is folded into the visitor range 0-5.
				kind %= 6;
				clearPerson(index);

				personKind[index] = (byte) kind;
				// Expectation starts from randomRange(25, 30) and each need from randomRange(20,
				// 30). Stay time comes from randomRange(120, 240) hours and is counted down by the
				// hourly sweep.
				personExpectation[index] = (byte) Engine.randomRange(25, 30);
				personFood[index] = (byte) Engine.randomRange(20, 30);
				personRides[index] = (byte) Engine.randomRange(20, 30);
				personFun[index] = (byte) Engine.randomRange(20, 30);
				personComfort[index] = (byte) Engine.randomRange(20, 30);
				personStayHours[index] = Engine.randomRange(120, 240);

				// New visitors wait at the gate (mode 100) until the park has room for them.
				personMode[index] = 100;
				personX[index] = col * TILE + 12 << 8;
				personY[index] = row * TILE + 12 << 8;

				setAnimation(index, 0);
				addToDrawOrder(index);
				visitorCount++;

				return index;
			}
		}

		return -1;
	}

	/**
	 * Remove a person: take it out of its building, out of the visitor or
	 * staff count, clear its slot and drop it from the draw-order list.
	 */
	private static void removePerson(int person)
	{
		byte kind;

		if ((kind = personKind[person]) != -1) {
			if (kind <= 5) {
				// leaveBuilding frees the seat and moves the visitor outside, which the following
				// clear discards.
				leaveBuilding(person);
				visitorCount--;
			} else {
				staffCount--;
			}

			clearPerson(person);
			removeFromDrawOrder(person);
		}
	}

	/**
	 * Put a person back at the gate, with a new random wait time
	 * before it acts again.
	 */
	private static void returnToGate(int person)
	{
		personMode[person] = 100;
		personX[person] = gateCol * TILE + 12 << 8;
		personY[person] = gateRow * TILE + 12 << 8;
		personTimer[person] = (short) (5 + (Engine.frameCounter & 7));
	}

	/**
	 * Take a visitor out of its building: drop it from the building's visitor
	 * count and seats and sever the link, then place the visitor on a free
	 * path cell beside the building and start it moving.
	 */
	private static void leaveBuilding(int person)
	{
		short building;

		if ((building = personBuilding[person]) != -1) {
			int rnd = nextRandom();

			personBuilding[person] = -1;
			buildingVisitors[building]--;

			for (int k = 0, idx = building << 3; k < 8; k++, idx++) {
				if (buildingSeats[idx] == person) {
					buildingSeats[idx] = -1;
				}
			}

			int base = buildingType[building] * 20;
			// The preferred exit is the cell at offset (+3, +4) from the footprint's top-left,
			// used directly if the flood fill reached it.
			int tileCol = buildingCell[building] % mapWidth + typeStats[base + 3];
			int tileRow = buildingCell[building] / mapWidth + typeStats[base + 4];

			// Otherwise a border cell is picked. First it tries the pick-th reached cell in scan
			// order: top and bottom rows including corners, then the sides. Failing that it tries
			// the pick-th path cell. With neither, the visitor goes back to the gate.
			if ((tileFlags[tileCol + tileRow * mapWidth] & 0x1000000) == 0) {
				// Pick a random cell on the footprint's border, preferring flagged ones
				int found = -1;

				int left = (buildingCell[building] % mapWidth) - 1;
				int top = (buildingCell[building] / mapWidth) - 1;
				int w = typeStats[base + 1];
				int h = typeStats[base + 2];
				int pick;
				int[] tiles = tileFlags;
				byte reachableCells = buildingReachableCells[building];

				if (reachableCells > 0) {
					// Example: 3 reached cells and a random value of 7 give pick 1, the second
					// reached cell met.
					pick = rnd % reachableCells;

					for (int j = 0, probeA = left + top * mapWidth, probeB = probeA + (h + 1)
							* mapWidth; j < w + 2; j++, probeA++, probeB++) {
						if ((tiles[probeA] & 0x1000000) != 0) {
							if (pick-- == 0) {
								found = probeA;
								break;
							}
						}

						if ((tiles[probeB] & 0x1000000) != 0) {
							if (pick-- == 0) {
								found = probeB;
								break;
							}
						}
					}

					for (int probeC = left + (top + 1) * mapWidth, probeD = probeC + w + 1, m = 0; m < h; m++, probeC += mapWidth, probeD += mapWidth) {
						if ((tiles[probeC] & 0x1000000) != 0) {
							if (pick-- == 0) {
								found = probeC;
								break;
							}
						}

						if ((tiles[probeD] & 0x1000000) != 0) {
							if (pick-- == 0) {
								found = probeD;
								break;
							}
						}
					}
				}

				byte pathCells = buildingPathCells[building];

				if (found == -1 && pathCells > 0) {
					pick = rnd % pathCells;

					for (int j = 0, probeA = left + top * mapWidth, probeB = probeA + (h + 1) * mapWidth; j < w + 2; j++, probeA++, probeB++) {
						if ((tiles[probeA] & 0x40) != 0) {
							if (pick-- == 0) {
								found = probeA;
								break;
							}
						}

						if ((tiles[probeB] & 0x40) != 0) {
							if (pick-- == 0) {
								found = probeB;
								break;
							}
						}
					}

					for (int probeC = left + (top + 1) * mapWidth, probeD = probeC + w + 1, m = 0; m < h; m++, probeC += mapWidth, probeD += mapWidth) {
						if ((tiles[probeC] & 0x40) != 0) {
							if (pick-- == 0) {
								found = probeC;
								break;
							}
						}

						if ((tiles[probeD] & 0x40) != 0) {
							if (pick-- == 0) {
								found = probeD;
								break;
							}
						}
					}
				}

				if (found == -1) {
					returnToGate(person);
					return;
				} else {
					tileCol = found % mapWidth;
					tileRow = found / mapWidth;
				}
			}

			personX[person] = tileCol * TILE + 12 << 8;
			personY[person] = tileRow * TILE + 12 << 8;

			// The visitor walks off from the exit cell in a random direction.
			startMove(person, rnd & 3);
		}
	}

	/**
	 * Roll whether [visitor] may use [building]: the chance comes from the visitor's
	 * need for the category of [building], its expectation and the appeal of [building]. On success
	 * the visitor takes a free place there. Returns the place index, -2 when no
	 * place was free, or -1 when the roll failed or [building] can't take it.
	 */
	private static int tryEnter(int visitor, int building)
	{
		int base = buildingType[building] * 20;
		byte[] needs;

		// typeStats +10 selects the need: 0 food, 1 rides, 2 fun. Buildings with any other value
		// cannot be entered this way.
		switch (typeStats[base + 10]) {
		case 0:
			needs = personFood;
			break;
		case 1:
			needs = personRides;
			break;
		case 2:
			needs = personFun;
			break;
		default:
			return -1;
		}

		int appeal = (typeStats[base + 11]) * levelBonus[buildingLevel[building]] / 100;
		byte need = needs[visitor];
		byte expectation = personExpectation[visitor];

		// Example: need 30, appeal 60 and expectation 28 give 70 + 32 = 102, capped at 95.
		int chance = (100 - need) + (appeal - expectation);
		if (chance < 3) {
			chance = 3;
		}
		if (chance > 95) {
			chance = 95;
		}

		int rnd;

		if ((rnd = nextRandom()) % 100 < chance) {
			int host = building, guest = visitor, seat = -1;

			// Only an open building (state 2) below its visitor capacity admits the visitor. Seat
			// -2 then means admitted without a seat, for instance when the type has no seats (+13
			// = 0).
			if (buildingState[host] == 2) {
				int base2 = buildingType[host] * 20;

				if (buildingVisitors[host] < typeStats[base2 + 12]) {
					buildingVisitors[host]++;
					personBuilding[guest] = (short) host;
					seat = -2;

					// Take a random one of the free places
					int count = typeStats[base2 + 13];
					int seatIndex = host << 3;
					int freeCount = 0;

					for (int k = 0; k < count; k++) {
						if (buildingSeats[seatIndex + k] == -1) {
							freeCount++;
						}
					}

					if (freeCount > 0) {
						// Among the free seats, the one taken is chosen by frameCounter modulo
						// their number.
						int pick = Engine.frameCounter % freeCount;

						for (int m = 0; m < count; m++) {
							if (buildingSeats[seatIndex] == -1) {
								if (pick-- == 0) {
									seat = m;
									buildingSeats[seatIndex] = (short) guest;
									break;
								}
							}

							seatIndex++;
						}
					}
				}
			}

			// On admission the scaled fee is earned, the need rises by 20-24 (capped at 100), and
			// expectation moves a fifth of the gap toward appeal, plus or minus one.
			if (seat != -1) {
				GameMenu.earn(
						typeStats[base + 14] * levelBonus[buildingLevel[building]] / 100,
						1);

				int newNeed;
				if ((newNeed = need + (20 + rnd % 5)) > 100) {
					newNeed = 100;
				}

				needs[visitor] = (byte) newNeed;

				// Example: appeal 60 and expectation 28 give diff 6 plus 0 or 1, so expectation
				// becomes 34 or 35.
				int diff = (appeal - expectation) / 5;

				if (appeal < expectation) {
					diff -= rnd % 2;
				} else if (appeal > expectation) {
					diff += rnd % 2;
				}

				int newExpectation;
				if ((newExpectation = expectation + diff) < 0) {
					newExpectation = 0;
				} else if (newExpectation > 100) {
					newExpectation = 100;
				}

				personExpectation[visitor] = (byte) newExpectation;
			}

			return seat;
		} else {
			return -1;
		}
	}

	/**
	 * Look for an occupied cell next to the visitor around direction [dir] and
	 * try to use what stands there. Returns 1 when the visitor starts an action,
	 * else 0.
	 */
	private static int tryUseNeighbor(int visitor, int dir)
	{
		byte building;
		int rnd = nextRandom();

		// Probe up to three neighbour cells, starting at a random entry for this direction
		int cell = personX[visitor] / 6144 + personY[visitor] / 6144 * mapWidth;
		// Example: dir 1 with rnd % 3 = 2 reads probeOrder[7..9] = 2, 0, 1, that is down, up,
		// right. The first occupied cell wins.
		int probe = dir * 5 + rnd % 3;

		if ((building = cellOccupant[cell + neighborOffsets[probeOrder[probe++]]]) == -1
				&& (building = cellOccupant[cell + neighborOffsets[probeOrder[probe++]]]) == -1) {
			building = cellOccupant[cell + neighborOffsets[probeOrder[probe]]];
		}

		if (building != -1) {
			int seat;
			byte type;

			switch (type = buildingType[building]) {
			// Types 0 and 1 are never used this way.
			case 0:
			case 1:
				break;
			case 9:
				// Each type sets its own mode, timer and animation. Types 9 and 10 count a
				// seatless admission (-2) as acting without changing mode. Types 15, 16, 20 and 22
				// need a real seat.
				if ((seat = tryEnter(visitor, building)) != -1) {
					if (seat >= 0) {
						personMode[visitor] = 10;
						personTimer[visitor] = (short) (60 + (rnd & 7));
						setAnimation(visitor, 17);
					}

					return 1;
				}
				break;
			case 10:
				if ((seat = tryEnter(visitor, building)) != -1) {
					if (seat >= 0) {
						personMode[visitor] = 9;
						personTimer[visitor] = (short) (rnd & 7);
						setAnimation(visitor, 16);
					}

					return 1;
				}
				break;
			case 15:
				if ((seat = tryEnter(visitor, building)) != -1 && seat >= 0) {
					personMode[visitor] = 8;
					personTimer[visitor] = (short) (60 + (Engine.frameCounter & 15));

					if (seat == 0 || seat == 1) {
						setAnimation(visitor, 14);
					} else {
						setAnimation(visitor, 15);
					}

					return 1;
				}
				break;
			case 16:
				if ((seat = tryEnter(visitor, building)) != -1 && seat >= 0) {
					personMode[visitor] = 7;
					personTimer[visitor] = (short) (60 + (Engine.frameCounter & 15));
					setAnimation(visitor, seat + 10);

					return 1;
				}
				break;
			case 19:
				if ((seat = tryEnter(visitor, building)) != -1) {
					if (seat >= 0) {
						if (seat == 0) {
							setAnimation(visitor, 23);
						} else {
							setAnimation(visitor, 22);
						}
					}

					personMode[visitor] = 13;
					personTimer[visitor] = (short) (60 + (Engine.frameCounter & 15));

					personFun[visitor] += 5;
					if (personFun[visitor] > 100) {
						personFun[visitor] = 100;
					}

					return 1;
				}
				break;
			case 20:
			case 22:
				if ((seat = tryEnter(visitor, building)) != -1 && seat >= 0) {
					personMode[visitor] = 6;
					personTimer[visitor] = (short) (60 + (Engine.frameCounter & 15));
					// Seats work in pairs for animation: seats 0-1 use animation 6, seats 2-3
					// animation 7, and so on.
					setAnimation(visitor, 6 + seat / 2);

					return 1;
				}
				break;
			case 21:
				if ((seat = tryEnter(visitor, building)) != -1) {
					personFun[visitor] += 5;
					if (personFun[visitor] > 100) {
						personFun[visitor] = 100;
					}

					personMode[visitor] = 99;
					personTimer[visitor] = (short) (60 + (rnd & 7));

					return 1;
				}
				break;
			case 28:
				// Type 28 bypasses tryEnter. If its single seat is free, it charges the fee, seats
				// the visitor in mode 5 for 10-25 ticks and adds 5 fun, without checking state or
				// capacity.
				if (buildingSeats[building << 3] == -1) {
					GameMenu.earn(
							typeStats[type * 20 + 14], 1);

					personMode[visitor] = 5;
					personTimer[visitor] = (short) (10 + (Engine.frameCounter & 15));
					personBuilding[visitor] = building;
					setAnimation(visitor, 5);

					buildingSeats[building << 3] = (short) visitor;
					buildingVisitors[building]++;
					personFun[visitor] += 5;
					if (personFun[visitor] > 100) {
						personFun[visitor] = 100;
					}

					return 1;
				}
				break;
			default:
				if ((seat = tryEnter(visitor, building)) != -1) {
					personMode[visitor] = 99;
					personTimer[visitor] = (short) (60 + (rnd & 7));
					return 1;
				}
				break;
			}
		}

		return 0;
	}

	/**
	 * Start a person's step toward direction [dir]: it keeps [dir] if that cell
	 * is walkable, sometimes (or when blocked) turns to a side instead, and
	 * turns back only as a last resort. The destination is converted to
	 * pixels, a movement speed picked, and the per-tick step deltas stored in
	 * the person's movement fields. Falls back to the idle frame with a random
	 * wait when no direction is open.
	 */
	private static void startMove(int person, int dir)
	{
		int best, rnd, tileX = personX[person] / 6144, tileY = personY[person] / 6144, cell = tileX
				+ tileY * mapWidth;
		best = -1;

		rnd = nextRandom();

		// Directions are 0 up, 1 right, 2 down, 3 left; neighborOffsets gives the neighbouring
		// cell index.
		if ((tileFlags[cell + neighborOffsets[dir]] & 0x40) == 0x40) {
			best = dir;
		}

		// Half the time (random below 16383), or when straight is blocked, a side is tried. An
		// even random value tries the left side (dir + 3) and an odd one the right side (dir + 1).
		// If that side is blocked, the opposite side is tried.
		if (best == -1 || rnd < 16383) {
			int nextDir = dir + (((rnd & 1) == 0) ? 3 : 1) & 3;

			if ((tileFlags[cell + neighborOffsets[nextDir]] & 0x40) == 0x40) {
				best = nextDir;
			} else {
				int altDir = nextDir + 2 & 3;
				if ((tileFlags[cell + neighborOffsets[altDir]] & 0x40) == 0x40) {
					best = altDir;
				}
			}
		}

		if (best == -1) {
			// Turning back is the last resort; if that is blocked too, the person goes idle in
			// mode 102.
			best = dir + 2 & 3;

			if ((tileFlags[cell + neighborOffsets[best]] & 0x40) != 0x40) {
				best = -1;
			}
		}

		if (best != -1) {
			int nx, ny, px, py, cx, cy, dxp, dyp, speed, stepX, stepY;
			// The target is the neighbour cell's centre plus the lane offset for the direction,
			// converted to 1/256 pixel.
			nx = (tileX + DIRS[(best << 1)]) * TILE + 12;
			ny = (tileY + DIRS[(best << 1) + 1]) * TILE + 12;

			cx = nx + laneOffsets[(best << 1)];
			cy = ny + laneOffsets[(best << 1) + 1];

			px = cx << 8;
			py = cy << 8;
			dxp = px - personX[person];
			dyp = py - personY[person];
			// A step takes randomRange(8, 12) ticks for visitors and 12 for staff. A visitor
			// starting the step on litter loses 1 comfort.
			speed = randomRange(8, 12);

			// Set the walking speed
			if (personKind[person] >= 6) {
				speed = 12;
			} else if ((tileFlags[cell] & 3) != 0) {
				if (--personComfort[person] < 0) {
					personComfort[person] = 0;
				}
			}

			// Example: a rightward step of 24 pixels (6144 units) over 12 ticks moves 512 units
			// per tick, while the lane adds 4 pixels downward.
			stepX = dxp / speed;
			stepY = dyp / speed;
			personStepX[person] = stepX;
			personStepY[person] = stepY;
			personTimer[person] = (short) speed;
			personMode[person] = (byte) (best + 1);
			setAnimation(person, best + 1);
		} else { // idle wait
			personStepX[person] = 0;
			personStepY[person] = 0;
			personTimer[person] = (short) Engine.randomRange(10, 12);
			personMode[person] = 102;
			setAnimation(person, 0);
		}
	}

	/**
	 * One bubble-sort pass over the draw-order list by each entry's y
	 * position; entries below 200 are people, the others building indices + 200.
	 */
	private static void sortDrawOrder()
	{
		for (int k = 0; k < 299; k++) {
			int idxA = drawOrder[k];
			int idxB = drawOrder[k + 1];

			// The list is packed, so the first -1 ends the pass.
			if (idxA == -1 || idxB == -1) {
				break;
			}

			int keyA, keyB;
			if (idxA < 200) {
				keyA = personY[idxA];
			} else {
				keyA = buildingY[idxA - 200] << 8;
			}

			if (idxB < 200) {
				keyB = personY[idxB];
			} else {
				keyB = buildingY[idxB - 200] << 8;
			}

			if (keyA > keyB) {
				drawOrder[k] = idxB;
				drawOrder[k + 1] = idxA;
			}
		}
	}

	/**
	 * Append a marker to the end of the sorted list, then bubble it into place
	 * by its row and grow the list count.
	 */
	private static void addToDrawOrder(int entry)
	{
		drawOrder[drawCount++] = entry;
		int cur, prev;

		// Bubbles the new entry down to its place. Only strictly smaller keys move it, so it ends
		// after entries with the same key.
		for (int j = drawCount - 1; j > 0; j--) {
			cur = drawOrder[j];
			prev = drawOrder[j - 1];

			if (cur == -1 || prev == -1) {
				break;
			}

			if ((cur < 200 ? personY[cur] : buildingY[cur - 200] << 8) < (prev < 200 ? personY[prev]
					: buildingY[prev - 200] << 8)) {
				drawOrder[j] = prev;
				drawOrder[j - 1] = cur;
			}
		}
	}

	/**
	 * Remove a marker from the list and shift the rest down to keep order.
	 */
	private static void removeFromDrawOrder(int entry)
	{
		int idx;

		for (idx = 0; idx < drawCount; idx++) {
			if (drawOrder[idx] == entry) {
				break;
			}
		}

		// An entry that is not in the list changes nothing.
		if (idx < drawCount) {
			while (idx < drawCount - 1) {
				drawOrder[idx] = drawOrder[idx + 1];
				idx++;
			}

			drawOrder[idx] = -1;
			drawCount--;
		}
	}

	/**
	 * Draws a panel. Its background tiles come from one of images 72-75 chosen by height. A frame
	 * goes around it, with an optional title bar whose arrows are added by flag bit 0, and an
	 * optional subtitle line below the title.
	 */
	static void drawTitledPanel(int x, int y, int w, int h, int titleId, int subtitleId, int flags)
	{
		int innerW = w - 4;
		int innerH = h - 4;
		int left = x + 2;
		int top = y + 2;
		int width, backgroundId;

		Engine.resetClip();

		// Draw the panel background
		if ((backgroundId = 72 + (innerH - 1) / 80) > 75) {
			backgroundId = 75;
			Engine.fillRect(left, top, innerW, innerH, 1871344);
		}

		// Each draw starts eight pixels further right and runs to the right edge, so the image's
		// leftmost columns repeat every eight pixels.
		for (width = innerW; width > 8; width -= 8) {
			Engine.drawImageRegion(backgroundId, left, top, 0, 0, width, innerH);
			left += 8;
		}

		if (width > 0) {
			Engine.drawImageRegion(backgroundId, left, top, 0, 0, width, innerH);
		}

		if (titleId != -1) {
			GameMenu
					.drawShadedPanel(x + 2, top, w - 4, 25, 20, 145, 255);
		}

		Engine.drawFrame(x, y, w, h, 16, 0);

		x += 2;
		y = top;
		w -= 4;

		if (titleId != -1) {
			int textW = w - 6;

			// Bit 0 adds the left and right arrows beside the title
			if ((flags & 1) != 0) {
				int arrowW = Engine.getSpriteWidth(2);
				int cy = y + 2 + 12, lx, rx;

				Engine.drawSprite(2, lx = x + 4 - Engine.bounceOffset, cy, 6);
				Engine.addTouchArea(lx + arrowW / 2 - 20, cy - 20, 40, 40, 4);

				Engine.drawSprite(1, rx = x + w - 4 + Engine.bounceOffset, cy, 10);
				Engine.addTouchArea(rx - arrowW / 2 - 20, cy - 20, 40, 40, 5);

				textW = w - 2 * (arrowW + 6);
			}

			Engine.drawMenuLabel(Engine.textFont, Engine.fontWhite, x
					+ (w - textW) / 2, y + 12, textW, titleId, null, 4, 533);
		}

		if (subtitleId != -1) {
			y += 25;
			Engine.textFont.drawTextById(subtitleId, x + w / 2, y + 12, 3);
		}
	}

	/**
	 * Draw a message panel. The panel grows from a small token to its full
	 * size over its first few frames, then the wrapped message is centred
	 * inside it line by line.
	 */
	static void drawMessageBox(BitmapFont font, String text, int x, int y)
	{
		int lines;
		int h;

		// Height is 17 pixels per wrapped line plus 16, at least 60: four lines give 84.
		if ((h = (lines = Engine.wrapText(text, font, 154, null,
				wrapRanges)) * 17 + 16) < 60) {
			h = 60;
		}

		if (++messageGrowStep < 3) { // the box grows during its first frames
			// Frames 1 and 2 draw a box growing from 24 toward 170 wide: 72 and then 121 pixels.
			int w = 24 + (146 * messageGrowStep) / 3;
			int hh = 24 + ((h - 24) * messageGrowStep) / 3;

			drawTitledPanel(Engine.centerX - w / 2, panelTop(hh), w,
					hh, -1, -1, 0);
		} else {
			int top = panelTop(h);

			drawTitledPanel(Engine.centerX - 85, top, 170, h, -1, -1, 0);
			// The block of lines is centred vertically in the panel.
			y = top + (h - (lines - 1) * 17) / 2;

			for (int k = 0; k < lines; k++) {
				font.drawAlignedRange(text, Engine.centerX, y, wrapRanges[k << 1],
						wrapRanges[(k << 1) + 1], 3);

				y += 17;
			}
		}
	}

	/**
	 * Draw the string resource [stringId] followed by [suffix] at the given
	 * position.
	 */
	private static void drawLabel(int x, int y, int stringId, int color, String suffix)
	{
		String label = new StringBuffer()
				.append(ResourceLoader.getString(stringId)).append(suffix)
				.toString();
		Engine.drawMenuLabel(Engine.textFont, null, x, y, 108, stringId, label,
				color, 4);
	}

	// Top of a panel of the given height, centred vertically below a 24-pixel margin when it fits
	private static int panelTop(int panelHeight)
	{
		// Example: a 320-pixel screen with a 190 panel gives 24 + (320 - 238) / 2 = 65. A
		// 220-pixel screen gives (220 - 214) / 2 = 3.
		return Engine.screenHeight >= panelHeight + 24 + 24
				? 24 + (Engine.screenHeight - panelHeight - 24 - 24) / 2
				: (Engine.screenHeight - panelHeight - 24) / 2;
	}

	/**
	 * Move the selection from building [building] by [step] (-1 for previous, 1 for
	 * next) until a live building is found, then scroll the viewport onto it and
	 * refresh the actions allowed for it.
	 */
	private static void selectNextBuilding(int building, int step)
	{
		// With step 0 the given building is kept and the view does not move; the cursor action
		// opens the panel this way.
		if (step != 0) {
			// Gives up after 100 tries. If no used slot was found, the cursor is not moved.
			for (int attempt = 0; attempt < 100; attempt++) {
				if ((building += step) < 0) {
					building = 99;
				} else if (building >= 100) {
					building = 0;
				}

				if (buildingType[building] != -1) {
					break;
				}
			}

			int chosen = building;

			if (buildingType[chosen] != -1) {
				moveCursorTo(buildingCell[chosen] % mapWidth, buildingCell[chosen]
						/ mapWidth);
			}

			setViewOrigin(getBuildingCenterX(building) - viewWidth / 2,
					getBuildingCenterY(building) - viewHeight / 2);
		}

		selectedBuilding = building;
		buildingAction = 0;
		buildingActionCount = 0;

		// Upgrade is checked last, so it becomes the default action when both are allowed.
		if (checkActionAllowed(building, 1) != 0) {
			buildingAction = 1;
			buildingActionCount++;
		}

		if (checkActionAllowed(building, 2) != 0) {
			buildingAction = 2;
			buildingActionCount++;
		}
	}

    /**
     * Draws a label on the left and a value right-aligned to 204 pixels in the light font. The
     * label gets the width left of the value minus four.
     */
    private static void drawWideRow(int x, int y, int labelId, int style, String value) {
        int valueX = 204 - Engine.textFontLight.getTextWidth(value);
        Engine.drawMenuLabel(Engine.textFontLight, null, x, y, valueX - 4, labelId, null, style, 20);
        Engine.textFontLight.drawAligned(value, x + valueX, y, 6);
    }

    /**
     * Text box with a centred 80-pixel progress bar of total minus remaining.
     */
    private static void drawInfoWithBar(int x, int y, int w, int h, int textId, int remaining, int total) {
        Engine.drawTextBox(Engine.textFontLight, Engine.textFont, textId, null, x, y + 25, 204, 89, 1);
        drawProgressBar(x + 102 - 40, y + 100, 80, 10, total - remaining, total);
    }

    private static void drawLevelBar(int x, int y, int w, int h, int value, int max) {
        // The fill is (w - 2) * value / max wide, with red 250 - 200v / max and green 50 + 200v /
        // max: half full gives (150, 150, 50).
        GameMenu.drawShadedPanel(x, y, w, h, 50, 50, 50);
        w -= 2;
        // Fill colour shifts from red to green as the value rises.
        GameMenu.drawShadedPanel(x + 1, y + 1, w * value / max, h - 2, 250 - value * 200 / max, 50 + value * 200 / max, 50);
    }

    /**
     * Appends the park to data from pos in a fixed order and returns the next free position.
     * loadState reads the same order, so a field added here must be added there at the same place.
     * Only the visible 71 building counters are written, not the sweep accumulator.
     */
    static int saveState(int[] data, int pos) {
        int cells = mapWidth * mapHeight;
        data[pos++] = mapWidth;
        data[pos++] = mapHeight;
        pos = Engine.packArray(groundTiles, data, pos, cells);
        pos = Engine.packArray(cellOccupant, data, pos, cells);
        pos = Engine.packArray(tileFlags, data, pos, cells);
        pos = Engine.packArray(buildingType, data, pos, 100);
        pos = Engine.packArray(buildingState, data, pos, 100);
        pos = Engine.packArray(buildingLevel, data, pos, 100);
        pos = Engine.packArray(buildingX, data, pos, 100);
        pos = Engine.packArray(buildingY, data, pos, 100);
        pos = Engine.packArray(buildingCell, data, pos, 100);
        pos = Engine.packArray(buildingTicks, data, pos, 100);
        pos = Engine.packArray(buildingSpare, data, pos, 100);
        pos = Engine.packArray(buildingCondition, data, pos, 100);
        pos = Engine.packArray(buildingVisitors, data, pos, 100);
        pos = Engine.packArray(buildingSeats, data, pos, 800);
        pos = Engine.packArray(typeFlags, data, pos, 34);
        pos = Engine.packArray(typeResearchHours, data, pos, 34);
        pos = Engine.packArray(personKind, data, pos, 200);
        pos = Engine.packArray(personSpare1, data, pos, 200);
        pos = Engine.packArray(personMode, data, pos, 200);
        pos = Engine.packArray(personTimer, data, pos, 200);
        pos = Engine.packArray(personX, data, pos, 200);
        pos = Engine.packArray(personY, data, pos, 200);
        pos = Engine.packArray(personStepX, data, pos, 200);
        pos = Engine.packArray(personStepY, data, pos, 200);
        pos = Engine.packArray(personFrame, data, pos, 200);
        pos = Engine.packArray(personFirstFrame, data, pos, 200);
        pos = Engine.packArray(personLastFrame, data, pos, 200);
        pos = Engine.packArray(personBuilding, data, pos, 200);
        pos = Engine.packArray(personStayHours, data, pos, 200);
        pos = Engine.packArray(personFood, data, pos, 200);
        pos = Engine.packArray(personRides, data, pos, 200);
        pos = Engine.packArray(personFun, data, pos, 200);
        pos = Engine.packArray(personComfort, data, pos, 200);
        pos = Engine.packArray(personExpectation, data, pos, 200);
        pos = Engine.packArray(personSpare2, data, pos, 200);
        pos = Engine.packArray(buildingCounts, data, pos, 71);
        data[pos++] = gateCol;
        data[pos++] = gateRow;
        data[pos++] = parkRating;
        data[pos++] = visitorCount;
        data[pos++] = litterCount;
        data[pos++] = viewX;
        data[pos++] = viewY;
        data[pos++] = cursorCol;
        data[pos++] = cursorRow;
        data[pos++] = currentMapId;
        pos = Engine.packArray(historyBuf, data, pos, 50);
        data[pos++] = historyCount;
        data[pos++] = tickerEntry;
        data[pos++] = levelIndex;
        data[pos++] = missionFlags;
        pos = Engine.packArray(threadPositions, data, pos, 4);
        pos = Engine.packArray(scriptSpare, data, pos, 5);
        data[pos++] = objectiveCount;
        pos = Engine.packArray(objectiveStates, data, pos, 10);
        pos = Engine.packArray(objectiveTexts, data, pos, 10);
        data[pos++] = timeLeft;
        data[pos++] = timeLimit;
        data[pos++] = timeLimited;
        data[pos++] = minuteOfHour;
        pos = Engine.packArray(coins, data, pos, 14);
        data[pos++] = litterChance;
        data[pos++] = coinLimit;
        data[pos++] = coinMinValue;
        data[pos++] = coinMaxValue;
        data[pos++] = coinJackpot;
        return pos;
    }

    /**
     * Rebuilds the park from data and returns the next position, or -1 on any exception, such as
     * data too short. It recreates the map at the stored size and restores every saved field. It
     * reselects the script, snaps view and camera together, rebuilds drawOrder with the visitor
     * and staff counts, and enters phase 3.
     */
    static int loadState(int[] data, int pos) {
        try {
            createMap(data[pos++], data[pos++]);
            int cells = mapWidth * mapHeight;
            pos = Engine.unpackArray(data, groundTiles, pos, cells);
            pos = Engine.unpackArray(data, cellOccupant, pos, cells);
            pos = Engine.unpackArray(data, tileFlags, pos, cells);
            pos = Engine.unpackArray(data, buildingType, pos, 100);
            pos = Engine.unpackArray(data, buildingState, pos, 100);
            pos = Engine.unpackArray(data, buildingLevel, pos, 100);
            pos = Engine.unpackArray(data, buildingX, pos, 100);
            pos = Engine.unpackArray(data, buildingY, pos, 100);
            pos = Engine.unpackArray(data, buildingCell, pos, 100);
            pos = Engine.unpackArray(data, buildingTicks, pos, 100);
            pos = Engine.unpackArray(data, buildingSpare, pos, 100);
            pos = Engine.unpackArray(data, buildingCondition, pos, 100);
            pos = Engine.unpackArray(data, buildingVisitors, pos, 100);
            pos = Engine.unpackArray(data, buildingSeats, pos, 800);
            pos = Engine.unpackArray(data, typeFlags, pos, 34);
            pos = Engine.unpackArray(data, typeResearchHours, pos, 34);
            pos = Engine.unpackArray(data, personKind, pos, 200);
            pos = Engine.unpackArray(data, personSpare1, pos, 200);
            pos = Engine.unpackArray(data, personMode, pos, 200);
            pos = Engine.unpackArray(data, personTimer, pos, 200);
            pos = Engine.unpackArray(data, personX, pos, 200);
            pos = Engine.unpackArray(data, personY, pos, 200);
            pos = Engine.unpackArray(data, personStepX, pos, 200);
            pos = Engine.unpackArray(data, personStepY, pos, 200);
            pos = Engine.unpackArray(data, personFrame, pos, 200);
            pos = Engine.unpackArray(data, personFirstFrame, pos, 200);
            pos = Engine.unpackArray(data, personLastFrame, pos, 200);
            pos = Engine.unpackArray(data, personBuilding, pos, 200);
            pos = Engine.unpackArray(data, personStayHours, pos, 200);
            pos = Engine.unpackArray(data, personFood, pos, 200);
            pos = Engine.unpackArray(data, personRides, pos, 200);
            pos = Engine.unpackArray(data, personFun, pos, 200);
            pos = Engine.unpackArray(data, personComfort, pos, 200);
            pos = Engine.unpackArray(data, personExpectation, pos, 200);
            pos = Engine.unpackArray(data, personSpare2, pos, 200);
            pos = Engine.unpackArray(data, buildingCounts, pos, 71);
            gateCol = data[pos++];
            gateRow = data[pos++];
            parkRating = data[pos++];
            visitorCount = data[pos++];
            litterCount = data[pos++];
            viewX = data[pos++];
            viewY = data[pos++];
            cursorCol = data[pos++];
            cursorRow = data[pos++];
            currentMapId = data[pos++];
            pos = Engine.unpackArray(data, historyBuf, pos, 50);
            historyCount = data[pos++];
            tickerEntry = data[pos++];
            // selectScript clears missionFlags and thread positions, so both are read after it.
            selectScript(levelIndex = data[pos++]);
            missionFlags = data[pos++];
            pos = Engine.unpackArray(data, threadPositions, pos, 4);
            pos = Engine.unpackArray(data, scriptSpare, pos, 5);
            objectiveCount = data[pos++];
            pos = Engine.unpackArray(data, objectiveStates, pos, 10);
            pos = Engine.unpackArray(data, objectiveTexts, pos, 10);
            timeLeft = data[pos++];
            timeLimit = data[pos++];
            timeLimited = data[pos++];
            minuteOfHour = data[pos++];
            pos = Engine.unpackArray(data, coins, pos, 14);
            litterChance = data[pos++];
            coinLimit = data[pos++];
            coinMinValue = data[pos++];
            coinMaxValue = data[pos++];
            coinJackpot = data[pos++];
            // moveCursorTo recomputes cursorCell and the camera. The saved view is then clamped
            // and applied directly, without easing.
            moveCursorTo(cursorCol, cursorRow);
            setViewOrigin(viewX, viewY);
            viewX = cameraX;
            viewY = cameraY;
            int[] list = drawOrder;
            int count = 0;
            visitorCount = 0;
            staffCount = 0;
            // Buildings are listed with an offset of 200 so they can be told apart from people.
            for (int index = 0; index < 100; index++) {
                if (buildingType[index] != -1) {
                    list[count++] = index + 200;
                }
            }
            for (int index = 0; index < 200; index++) {
                if (personKind[index] != -1) {
                    list[count++] = index;
                    if (personKind[index] < 6) {
                        visitorCount++;
                    } else {
                        staffCount++;
                    }
                }
            }
            drawCount = count;
            // drawCount / 10 bubble passes here; drawWorld adds one more pass per frame.
            for (int pass = 0; pass < drawCount / 10; pass++) {
                sortDrawOrder();
            }
            setPhase(3);
            return pos;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Draws a 220 x 190 frame with sprite 43 centred at the top and the title underlined below it.
     * Arrow sprites with touch areas 2-5 are added as the arrows bits request.
     */
    private static void drawPanelFrame(int x, int y, int w, int h, int titleId, int arrows) {
        Engine.drawFrame(x, y, 220, 190, 42, 1);
        Engine.drawSprite(43, x + 110, y + Engine.getSpriteWidth(42) / 3, 33);
        int top = y + Engine.getSpriteWidth(42) / 3;
        int innerHeight = 190 - Engine.getSpriteWidth(42) / 3;
        int lineHeight = Engine.textFont.getHeight();
        if (titleId >= 0) {
            int titleWidth = 184;
            if ((arrows & 1) != 0) {
                titleWidth = 184 - (2 + Engine.getSpriteWidth(2));
            }
            Engine.drawMenuLabel(Engine.textFont, null, x + (220 - titleWidth) / 2, top, titleWidth, titleId, null, 4, 5);
            Engine.resetClip();
            Engine.drawLine(x + 110 - 73, top + lineHeight, x + 110 + 73, top + lineHeight, 13412983);
        }
        int arrowY = top + lineHeight / 2;
        int leftX = x + 18;
        // Bit 1: left/right arrows, bit 2: up arrow, bit 4: down arrow.
        if ((arrows & 1) != 0) {
            Engine.drawSprite(2, leftX - Engine.bounceOffset, arrowY, 3);
            Engine.addTouchArea(leftX - 20, arrowY - 20, 40, 40, 4);
            int rightX = x + 220 - 18;
            Engine.drawSprite(1, rightX + Engine.bounceOffset, arrowY, 3);
            Engine.addTouchArea(rightX - 20, arrowY - 20, 40, 40, 5);
        }
        int bottomY = arrowY + (innerHeight - lineHeight);
        int arrowX = x + 110 - 3;
        if ((arrows & 2) != 0) {
            Engine.drawSprite(3, arrowX, bottomY - Engine.bounceOffset, 10);
            Engine.addTouchArea(arrowX - 40, bottomY - 20, 40, 40, 2);
        }
        if ((arrows & 4) != 0) {
            arrowX += 6;
            Engine.drawSprite(4, arrowX, bottomY + Engine.bounceOffset, 6);
            Engine.addTouchArea(arrowX, bottomY - 20, 40, 40, 3);
        }
    }

    /**
     * Empties the objective list and stops the level timer.
     */
    private static void clearObjectives() {
        for (int index = 0; index < 10; index++) {
            objectiveTexts[index] = -1;
            objectiveStates[index] = -1;
        }
        objectiveCount = 0;
        timeLimited = 0;
        timeLeft = 0;
    }

    /**
     * Shows five objectives at a time, scrolled to keep the selected one visible, with up and down
     * arrows when rows lie beyond. Each row gets touch id row + 10. In phase 21 the left softkey
     * continues; otherwise the right softkey backs out.
     */
    private static void drawObjectivesPanel() {
        int x = Engine.centerX - 110;
        int y = panelTop(190);
        int arrows = 0;
        if (objectiveCount > 1) {
            if (selectedObjective > 0) {
                arrows = 2;
            }
            if (selectedObjective < objectiveCount - 1) {
                arrows |= 4;
            }
        }
        drawPanelFrame(x, y, 220, 190, 234, arrows);
        x += 18;
        y += 45;
        // Example: selecting row 6 with scroll 0 moves scroll to 2, showing rows 2-6.
        if (objectiveScroll > selectedObjective) {
            objectiveScroll = selectedObjective;
        }
        if (selectedObjective >= objectiveScroll + 5) {
            objectiveScroll = selectedObjective - 5 + 1;
        }
        int end;
        if ((end = objectiveScroll + 5) > objectiveCount) {
            end = objectiveCount;
        }
        for (int row = objectiveScroll; row < end; row++) {
            if (row == selectedObjective) {
                GameMenu.drawShadedPanel(x, y, 184, 25, 125, 80, 40);
                Engine.drawMenuLabel(Engine.textFontLight, null, x + 2, y + 12, 180, objectiveTexts[row], null, 5, 17);
            } else {
                Engine.drawMenuLabel(Engine.textFont, null, x + 2, y + 12, 180, objectiveTexts[row], null, 6, 49);
            }
            Engine.addTouchArea(x, y, 184, 25, row + 10);
            y += 25;
        }
        if (phase == 21) {
            Engine.leftSoftkey = 96;
            return;
        }
        Engine.rightSoftkey = 85;
    }

    /**
     * Label on the left, value right-aligned to 184 pixels.
     */
    private static void drawPanelRow(int x, int y, int labelId, int style, String value) {
        int valueX = 184 - Engine.textFont.getTextWidth(value);
        Engine.drawMenuLabel(Engine.textFont, null, x, y, valueX - 4, labelId, null, style, 4);
        Engine.textFont.drawAligned(value, x + valueX, y, 20);
    }

    /**
     * Shows the rating (parkRating / 256 on a scale of 80), the total capacity of open type 0 and
     * 1 buildings, the visitor count and money.
     */
    private static void drawStatsPanel() {
        int x = Engine.centerX - 110;
        int y = panelTop(190);
        drawPanelFrame(x, y, 220, 190, 190, 1);
        x += 18;
        y += 45;
        Engine.drawMenuLabel(Engine.textFont, null, x, y, 100, 192, null, 5, 4);
        drawSegmentedBar(x + 220 - 36 - 4 * Engine.getSpriteWidth(14), y + Engine.textFont.getHeight() / 2 - Engine.getSpriteHeight(14) / 2, 14, 15, 4, parkRating / 256, 80, 1);
        int total = 0;
        for (int index = 0; index < 100; index++) {
            if (buildingState[index] == 2) {
                switch (buildingType[index]) {
                    case 0:
                    case 1:
                        total += typeStats[buildingType[index] * 20 + 12];
                        break;
                    default:
                        break;
                }
            }
        }
        y += 16;
        drawPanelRow(x, y, 193, 6, String.valueOf(total));
        y += 16;
        drawPanelRow(x, y, 194, 7, String.valueOf(visitorCount));
        y += 16;
        drawPanelRow(x, y, 195, 8, Engine.formatNumber(GameMenu.money));
        Engine.rightSoftkey = 85;
    }

    /**
     * Page 0 shows money, the resale value of every building except type 0, and day values
     * report[2] and report[6]. Pages 1-3 use the day, month and total tables: rows 0 and 1 as they
     * are, rows 3-5 negated, and the balance report[2] - report[6], whose label depends on its
     * sign.
     */
    private static void drawFinancePanel() {
        int x = Engine.centerX - 110;
        int y = panelTop(190);
        drawPanelFrame(x, y, 220, 190, 196, 7);
        x += 18;
        y += 45;
        int[] report = GameMenu.dailyStats;
        Engine.rightSoftkey = 85;
        switch (financePage) {
            case 0:
                {
                    Engine.textFont.drawTextById(197, x + 92, y, 17);
                    y += 16;
                    drawPanelRow(x, y, 201, 5, Engine.formatNumber(GameMenu.money));
                    int assets = 0;
                    for (int index = 0; index < 100; index++) {
                        byte type;
                        if ((type = buildingType[index]) != -1 && type != 0) {
                            assets += getSellValue(index);
                        }
                    }
                    y += 16;
                    drawPanelRow(x, y, 202, 6, Engine.formatNumber(assets));
                    y += 16;
                    drawPanelRow(x, y, 203, 7, Engine.formatNumber(report[2]));
                    y += 16;
                    drawPanelRow(x, y, 204, 8, Engine.formatNumber(report[6]));
                    return;
                }
            case 1:
                {
                    Engine.textFont.drawTextById(198, x + 92, y, 17);
                    report = GameMenu.dailyStats;
                    break;
                }
            case 2:
                {
                    Engine.textFont.drawTextById(199, x + 92, y, 17);
                    report = GameMenu.monthlyStats;
                    break;
                }
            case 3:
                {
                    Engine.textFont.drawTextById(200, x + 92, y, 17);
                    report = GameMenu.totalStats;
                    break;
                }
            default:
                break;
        }
        y += 16;
        drawPanelRow(x, y, 205, 5, Engine.formatNumber(report[0]));
        y += 16;
        drawPanelRow(x, y, 206, 6, Engine.formatNumber(report[1]));
        y += 19;
        Engine.resetClip();
        drawPanelRow(x, y, 207, 7, Engine.formatNumber(-report[3]));
        y += 16;
        drawPanelRow(x, y, 208, 8, Engine.formatNumber(-report[4]));
        y += 16;
        drawPanelRow(x, y, 209, 9, Engine.formatNumber(-report[5]));
        y += 18;
        Engine.resetClip();
        Engine.drawLine(x + 10, y, x + 184 - 20, y, 13412983);
        y += 2;
        int balance = report[2] - report[6];
        drawPanelRow(x, y, balance >= 0 ? 210 : 211, 10, Engine.formatNumber(balance));
    }

    /**
     * Shifts the nine newest entries down by one and writes the new entry at index 0; the oldest
     * drops off. tickerEntry moves with the shift, so it keeps pointing at the same message.
     */
    private static void addHistoryEntry(int textId, int x, int y, int param, int flags) {
        int[] entries = historyBuf;
        // Entries are 5 ints each, newest first; the oldest falls off the end.
        int from = 44;
        int to = 49;
        // Copies ints 44..0 to 49..5 from the end, so nothing is overwritten before it has been
        // moved.
        while (from >= 0) {
            entries[to--] = entries[from--];
        }
        entries[0] = textId;
        entries[1] = x;
        entries[2] = y;
        entries[3] = param;
        entries[4] = flags;
        if (historyCount < 10) {
            historyCount++;
        }
        if (tickerEntry < historyCount - 1) {
            tickerEntry++;
        }
    }

    /**
     * Flag bit 1 appends the string whose id is the parameter, and bit 2 formats the parameter
     * into the text. Flags 5 contain bit 1 and therefore append.
     */
    private static String historyText(int index) {
        int base = index * 5;
        int textId = historyBuf[base];
        int flags = historyBuf[base + 4];
        String text = ResourceLoader.getString(textId);
        if ((flags & 1) != 0) {
            text = new StringBuffer().append(text).append(ResourceLoader.getString(historyBuf[base + 3])).toString();
        } else if ((flags & 2) != 0) {
            Engine.textArgs[0] = historyBuf[base + 3];
            text = Engine.formatText(text);
        }
        return text;
    }

    /**
     * Like the objectives panel, but for history entries. Fire jumps to the selected entry's
     * position, which softkey 95 labels when there are entries.
     */
    private static void drawHistoryPanel() {
        int x = Engine.centerX - 110;
        int y = panelTop(190);
        int arrows = 0;
        if (historyCount > 1) {
            if (selectedHistory > 0) {
                arrows = 2;
            }
            if (selectedHistory < historyCount - 1) {
                arrows |= 4;
            }
        }
        drawPanelFrame(x, y, 220, 190, 191, arrows);
        x += 18;
        y += 45;
        if (historyScroll > selectedHistory) {
            historyScroll = selectedHistory;
        }
        if (selectedHistory >= historyScroll + 5) {
            historyScroll = selectedHistory - 5 + 1;
        }
        for (int row = 0; row < 5; row++) {
            int entry;
            if ((entry = row + historyScroll) < historyCount) {
                String text = historyText(entry);
                if (entry == selectedHistory) {
                    Engine.resetClip();
                    GameMenu.drawShadedPanel(x, y, 184, 25, 125, 80, 40);
                    Engine.drawMenuLabel(Engine.textFontLight, null, x + 2, y + 12, 180, entry, text, 5, 16);
                } else {
                    Engine.drawMenuLabel(Engine.textFont, null, x + 2, y + 12, 180, entry, text, 6, 48);
                }
            }
            Engine.addTouchArea(x, y, 184, 25, entry + 10);
            y += 25;
        }
        if (historyCount > 0) {
            Engine.leftSoftkey = 95;
        }
        Engine.rightSoftkey = 85;
    }

    /**
     * Queues a script: phase 0 shows the loading screen, and updatePark selects nextScript on its
     * first loading frame.
     */
    static void startScript(int scriptId) {
        setPhase(0);
        nextScript = scriptId;
    }

    /**
     * Maps a level id to its script; an unknown id keeps the current one. It clears mission flags
     * and starts a single thread at position 0.
     */
    private static void selectScript(int id) {
        switch (id) {
            case -1:
                currentScript = defaultScript;
                break;
            case 0:
                currentScript = openingScript;
                break;
            case 1:
                currentScript = park1Script;
                break;
            case 2:
                currentScript = park2Script;
                break;
            case 3:
                currentScript = park3Script;
                break;
            case 4:
                currentScript = park4Script;
                break;
            case 5:
                currentScript = park5Script;
                break;
            case 6:
                currentScript = park6Script;
                break;
            case 7:
                currentScript = park7Script;
                break;
            case 8:
                currentScript = park8Script;
                break;
            case 9:
                currentScript = finaleScript;
                break;
            case 100:
                currentScript = greenValleyScript;
                break;
            case 101:
                currentScript = lakesideScript;
                break;
            case 102:
                currentScript = hilltopScript;
                break;
            default:
                break;
        }
        levelIndex = id;
        missionFlags = 0;
        for (int index = 0; index < 4; index++) {
            threadPositions[index] = -1;
        }
        threadPositions[0] = 0;
    }

	// Advances each of the four script threads: conditions (< 15) gate the following
	// actions (< 45); 50, 51 and 52 control where the thread continues next time.
	private static void runScript() {
		// Each call steps every active thread once. From the opcode after its stored position it
		// evaluates conditions and runs actions until a control opcode ends the step, then stores
		// where to continue.
		if (currentScript == null) return;
		for (int i = 0; i < 4; i++) {
			if (threadPositions[i] == -1) continue;
			int pc = threadPositions[i];
			int[] table = currentScript;
			// The stored position holds a 50, 52 or chained 51, and stepping resumes just after
			// it.
			int pos = pc + 1;
			int passed = 1;
			executing = false;
			for (int done = 0;;) {
				// Running past the end of the script stops the thread.
				if (pos >= table.length) {
					pos = -1;
					break;
				}
				int opcode = table[pos];
				if (opcode < 15) {
					// A condition that follows an action starts a new group, so passed is reset.
					if (done == 1) { done = 0; passed = 1; }
					int pass = 0;
					int arg = pos;
					int[] table2 = currentScript;
					switch (table2[arg++]) {
					case 0:  pass = GameMenu.money >= table2[arg] ? 1 : 0; break;
					case 1:  pass = visitorCount >= table2[arg] ? 1 : 0; break;
					case 2:  pass = parkRating >= table2[arg] ? 1 : 0; break;
					case 3:  pass = GameMenu.popupId == -1 ? 1 : 0; break;
					// Conditions 4-6 read the last sweep's counters: 2 + type counts a type's
					// buildings outside construction and rubble, 36 + type its open ones.
					case 4:  pass = buildingCounts[2 + table2[arg]] >= table2[arg + 1] ? 1 : 0; break;
					case 5:  pass = buildingCounts[2 + table2[arg]] <= table2[arg + 1] ? 1 : 0; break;
					case 6:  pass = buildingCounts[36 + table2[arg]] >= table2[arg + 1] ? 1 : 0; break;
					case 7:  pass = (missionFlags & table2[arg]) != 0 ? 1 : 0; break;
					case 8:  pass = phase == table2[arg] ? 1 : 0; break;
					case 9:  pass = litterCount <= table2[arg] ? 1 : 0; break;
					case 10: {
						int remaining = table2[arg];
						int minLevel = table2[arg + 1];
						for (int building = 0; building < 100; building++) {
							if (buildingType[building] != -1 && buildingLevel[building] >= minLevel) remaining--;
						}
						pass = remaining <= 0 ? 1 : 0;
						break;
					}
					case 11: pass = buildingCounts[0] >= table2[arg] ? 1 : 0; break;
					case 12: {
						int need = table2[arg];
						int remaining = table2[arg + 1];
						for (int type = 0; type < 34; type++) {
							// Condition 12 totals the buildings of every type whose need category
							// (typeStats +10) matches.
							if (typeStats[type * 20 + 10] == need) remaining -= buildingCounts[type + 2];
						}
						pass = remaining <= 0 ? 1 : 0;
						break;
					}
					case 13: {
						int mode = table2[arg];
						// Mode 0 passes once the level timer has run out; other modes pass while
						// time remains.
						pass = mode == 0 ? (timeLeft <= 0 ? 1 : 0) : (timeLeft > 0 ? 1 : 0);
						break;
					}
					case 14: {
						int mode = table2[arg];
						pass = mode == 0 ? (GameMenu.minuteOfDay == table2[arg + 1] ? 1 : 0)
								: (minuteOfHour == table2[arg + 1] ? 1 : 0);
						break;
					}
					default: break;
					}
					if (pass == 0) passed = 0;
					pos += opcodeLengths[opcode];
				} else if (opcode < 45) {
					// Actions run only when every condition since the last group passed. executing
					// records that something ran.
					if (passed == 1) {
						executing = true;
						int arg = pos;
						int[] table2 = currentScript;
						switch (table2[arg++]) {
						case 21: GameMenu.queuePopupWithIcon(table2[arg], table2[arg + 1]); break;
						case 22: setViewOrigin(table2[arg], table2[arg + 1]); break;
						case 23: GameMenu.money += table2[arg]; break;
						// Loads a map resource in this order: width and height bytes, ground
						// bytes, a path count with cell pairs, money, rating, starting visitors,
						// two further ints, and buildings as (type, col, row). Everything is
						// placed for free. Flags come from ground tiles, with bit 16 on border
						// cells. The flood fill then runs to completion, counters are rebuilt, and
						// the view centres on the gate at minute 600.
						case 24: {
							int mapId = table2[arg];
							freeBuild = 1;
							currentMapId = mapId;
							byte w = ResourceLoader.readByte(mapId, 0);
							byte h = ResourceLoader.readByte(mapId, 1);
							createMap(w, h);
							ResourceLoader.readBytes(mapId, groundTiles, 0, 2, w * h);
							int off = 2 + w * h;
							int pathCount = ResourceLoader.readInt(mapId, off);
							off += 4;
							// Paths are laid before the flags are rebuilt below. Their path tiles
							// map to 576 in groundTileFlags, which keeps the path bit.
							buildType = 0;
							for (int i2 = 0; i2 < pathCount; i2++) {
								editPath(ResourceLoader.readByte(mapId, off++),
										ResourceLoader.readByte(mapId, off++));
							}
							int cell = 0;
							for (int y = 0; y < mapHeight; y++) {
								for (int x = 0; x < mapWidth; x++) {
									int tileType = groundTiles[cell] & 0xFF;
									tileFlags[cell] = groundTileFlags[tileType];
									if (x == 0 || x == mapWidth - 1 || y == 0 || y == mapHeight - 1) {
										tileFlags[cell] |= 16;
									}
									cell++;
								}
							}
							for (int y = 0; y < mapHeight; y++) {
								for (int x = 0; x < mapWidth; x++) updatePathTile(x, y);
							}
							GameMenu.money = ResourceLoader.readInt(mapId, off); off += 4;
							parkRating = ResourceLoader.readInt(mapId, off) << 8; off += 4;
							int startVisitors = ResourceLoader.readInt(mapId, off); off += 4;
							// two header values that are read but not used
							ResourceLoader.readInt(mapId, off); off += 4;
							ResourceLoader.readInt(mapId, off); off += 4;
							byte placedCount = ResourceLoader.readByte(mapId, off++);
							for (int i2 = 0; i2 < placedCount; i2++) {
								byte type = ResourceLoader.readByte(mapId, off++);
								byte col = ResourceLoader.readByte(mapId, off++);
								byte row = ResourceLoader.readByte(mapId, off++);
								selectBuildType(type);
								placeBuilding(col, row, -1);
								if (type == 0) {
									// The gate is set below the entrance building. Its two path
									// cells are laid and lose bit 512.
									gateCol = col + 2;
									gateRow = row + 4;
									editPath(gateCol, gateRow);
									editPath(gateCol + 1, gateRow);
									int idx = gateCol + gateRow * mapWidth;
									tileFlags[idx] &= ~512;
									tileFlags[idx + 1] &= ~512;
								}
							}
							// The whole fill runs at once, so path access is known before the
							// counts and first visitors.
							fillPhase = 0;
							while (floodFillStep() != 0);
							for (int building = 0; building < 100; building++) {
								if (buildingType[building] != -1) updatePathAccess(building);
							}
							int[] counts = buildingCounts;
							for (int k = 0; k < 71; k++) counts[k] = 0;
							counts[72]++;
							for (int building = 0; building < 100; building++) {
								int type = buildingType[building];
								if (type == -1) continue;
								int state = buildingState[building];
								// Seeds the visible counters directly, the same way a finished
								// sweep would.
								if (state == 2) { counts[0]++; counts[type + 2]++; counts[type + 36]++; }
								else if (state == 7 || state == 3 || state == 6 || state == 4) counts[type + 2]++;
								else if (state == 1) { counts[1]++; counts[type + 2]++; }
							}
							// freeBuild ends before visitors arrive, so later placements cost
							// money.
							freeBuild = 0;
							for (int i2 = 0; i2 < startVisitors; i2++) {
								spawnVisitor(gateCol, gateRow, Engine.randomRange(0, 6), 1);
							}
							moveCursorTo(gateCol, gateRow);
							setViewOrigin(gateCol * TILE - viewWidth / 2, gateRow * TILE - viewHeight / 2);
							viewX = cameraX;
							viewY = cameraY;
							GameMenu.minuteOfDay = 600;
							break;
						}
						case 25:
							if (table2[arg] == -1) {
								for (int i2 = 0; i2 < 34; i2++) typeFlags[i2] |= 4;
							} else {
								typeFlags[table2[arg]] |= 4;
							}
							break;
						case 26:
							if (table2[arg] == -1) {
								for (int i2 = 0; i2 < 34; i2++) typeFlags[i2] &= ~4;
							} else {
								typeFlags[table2[arg]] &= ~4;
							}
							break;
						case 27: GameMenu.money = table2[arg]; break;
						case 28:
							for (int i2 = 0; i2 < table2[arg]; i2++) {
								spawnVisitor(gateCol, gateRow, Engine.randomRange(0, 6), 1);
							}
							break;
						case 29: missionFlags |= table2[arg]; break;
						case 30: {
							int textId = table2[arg];
							// Pushes an objective at the top of the list; a tenth one drops off
							// the end.
							for (int i2 = 9; i2 > 0; i2--) {
								objectiveTexts[i2] = objectiveTexts[i2 - 1];
								objectiveStates[i2] = objectiveStates[i2 - 1];
							}
							objectiveTexts[0] = textId;
							objectiveStates[0] = 0;
							if (objectiveCount < 10) objectiveCount++;
							break;
						}
						case 31: clearObjectives(); break;
						case 32: setPhase(table2[arg]); break;
						case 33: startScript(table2[arg]); break;
						case 34: selectBuildType(table2[arg]);
							placeBuilding(table2[arg + 1], table2[arg + 2], 3);
							break;
						case 35:
							// For level ids below 100, unlocks the next level and, from level 8,
							// free play, then saves the options.
							if (levelIndex < 100) {
								if (levelIndex >= GameMenu.unlockedLevels)
									GameMenu.unlockedLevels = levelIndex + 1;
								if (levelIndex >= 8) GameMenu.freePlayUnlocked = 1;
								GameMenu.saveOptions();
							}
							break;
						case 38: {
							// Scatters litter on the given percentage of the first 100 path cells
							// found. Each chosen cell is swap-removed so it cannot be picked
							// twice: 80 cells at 50 litter 40 of them.
							int[] pathCells = new int[100];
							int pathCount = 0;
							for (int i2 = 0; i2 < mapWidth * mapHeight; i2++) {
								if ((tileFlags[i2] & 64) != 0 && pathCount < 100) pathCells[pathCount++] = i2;
							}
							int litterToDrop = pathCount * table2[arg] / 100;
							while (litterToDrop > 0) {
								int idx = nextRandom() % pathCount;
								dropLitter(pathCells[idx]);
								litterToDrop--;
								pathCount--;
								pathCells[idx] = pathCells[pathCount];
							}
							break;
						}
						case 39:
							if (table2[arg] == -1) {
								timeLimited = 0;
							} else {
								// The argument is in hours; the timer counts minutes.
								timeLeft = table2[arg] * 60;
								timeLimit = timeLeft;
								timeLimited = 1;
							}
							break;
						// Clearing executing makes the closing 50 or 52 act as if nothing ran, so
						// the block is retried on the next step.
						case 40: executing = false; break;
						case 41: litterChance = table2[arg]; break;
						case 42:
							coinLimit = table2[arg++]; coinMinValue = table2[arg++];
							coinMaxValue = table2[arg++]; coinJackpot = table2[arg];
							break;
						case 43: missionFlags &= ~table2[arg]; break;
						case 44:
							for (int i2 = 0; i2 < 200; i2++) {
								if (personKind[i2] == 6 || personKind[i2] == 7) removePerson(i2);
							}
							break;
						default: break;
						}
						// done marks that an action group has been passed, whether it ran or was
						// skipped.
						done = 1;
					} else {
						done = 1;
					}
					pos += opcodeLengths[opcode];
				} else if (opcode == 50) {
					// 50 ends the step. If nothing ran the thread retries its stored block;
					// otherwise this 50 becomes the new position.
					if (!executing) pos = pc;
					break;
				} else if (opcode == 51) {
					// start a new thread after this opcode; this one skips past the block
					boolean registered = false;
					for (int thread = 0; thread < 4; thread++) {
						if (threadPositions[thread] == -1) {
							int scanPos = pos + opcodeLengths[opcode];
							threadPositions[thread] = scanPos;
							boolean foundEnd = false;
							while (!foundEnd) {
								// Skips the new thread's block by opcode lengths up to its 52. If
								// another 51 follows, the position stays on the 52, so the next
								// step starts one more thread; otherwise it moves past the 52.
								if (table[scanPos] == 52) foundEnd = true;
								else scanPos += opcodeLengths[table[scanPos]];
							}
							if (table[scanPos + opcodeLengths[table[scanPos]]] != 51) {
								scanPos += opcodeLengths[table[scanPos]];
							}
							pos = scanPos;
							registered = true;
							break;
						}
					}
					if (registered) break;
				} else if (opcode == 52) {
					// 52 ends the thread once its block has run; otherwise the block is retried.
					pos = !executing ? pc : -1;
					break;
				}
			}
			threadPositions[i] = pos;
		}
	}
}
