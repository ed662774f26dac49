final class BattleScreen extends Engine {
    private static final int TILE = 24;
    private static int[] DIRS = { 0, -1, 1, 0, 0, 1, -1, 0 };

    private static int frameCount;
    private static boolean paused = false;
    private static int gameSpeed = 1;
    private static int phase;
    private static int pendingConfirm = -1;
    static int mapWidth;
    static int viewX;
    static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int offsetX;
    private static int offsetY;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorTile;
    private static int dragOffX = 0;
    private static int dragOffY = 0;
    private static int footprintWidth = 1;
    private static int footprintHeight = 1;
    private static int[] tileFlags = null;
    private static int selectedBuilding;
    private static byte[] buildingFlags = new byte[34];
    private static byte[] buildingTimer = new byte[34];
    private static byte[] unitTypes = new byte[200];
    private static byte[] unitSteps = new byte[200];
    private static int[] unitX = new int[200];
    private static int[] unitY = new int[200];
    private static int[] unitDurations = unitDurationTable = new int[200];
    private static int unitCount;
    // pairs of (duration, price)
    private static int[] rentalOptions = { 1, 300, 2, 500, 5, 1000 };
    private static int focusUnit = -1;
    private static int browsedUnit = -1;
    private static int slotMode = 0;
    private static int grabCol;
    private static int grabRow;
    private static int grabOffsetCol;
    private static int grabOffsetRow;
    private static int dragMoved;
    static int mapHeight;
    private static int[] cooldownTimers;
    private static int rentalKind;
    private static int rentalDuration;
    private static int menuCol;
    private static int menuRow;
    static int confirmTimer;
    private static int listCount;
    private static int listIndex;
    private static int optionIndex;
    // entries of 5 ints; [1] and [2] are pixel coordinates
    private static int[] historyBuf;
    private static int historyIndex;
    private static int historyCount;
    private static int featureFlags;

    static void handleKeyPress(int keyCode) {
        if (keyCode == 18) {
            paused = true;
        }
        handled: switch (phase) {
        case 3:
            scrollByKey(keyCode);
            switch (keyCode) {
            case 0:
                // jump to the most recent history entry
                if (historyCount > 0) {
                    int x = historyBuf[1];
                    int y = historyBuf[2];
                    moveFocusTo(x / TILE, y / TILE);
                    setViewOrigin(x - viewWidth / 2, y - viewHeight / 2);
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                handleFocusAction();
                break handled;
            case 11:
                GameCore.setState(2);
                GameCore.openMenu(10, -1);
                break handled;
            case 17:
                GameCore.setState(2);
                GameCore.openMenu(11, -1);
                break;
            default:
                break;
            }
            return;

        case 4:
            scrollByKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                revealCell(cursorCol, cursorRow);
                break handled;
            case 11:
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 5:
            scrollByKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                placeUnit(cursorCol, cursorRow, 3);
                break handled;
            case 11:
                setPhase(3);
                break handled;
            case 17:
                placeUnit(cursorCol, cursorRow, -1);
                break;
            default:
                break;
            }
            return;

        case 6:
            if (pendingConfirm != -1) {
                // confirm dialog open: fire accepts, key 11 cancels
                switch (keyCode) {
                case 5:
                case 10:
                case 12:
                    if (pendingConfirm == 181) {
                        int cost = buildingInfo[selectedBuilding * 20 + 5] / 2;
                        if (GameCore.money >= cost) {
                            GameCore.spend(cost, 4);
                            buildingTimer[selectedBuilding] = (byte) (buildingInfo[selectedBuilding * 20 + 9] + 1);
                        } else {
                            GameCore.showMessage(242);
                        }
                        pendingConfirm = -1;
                        break handled;
                    }
                    break;
                case 11:
                    pendingConfirm = -1;
                    break;
                default:
                    break;
                }
                return;
            }
            switch (keyCode) {
            case 2:
            case 13:
                setMenuCell(menuCol, menuRow - 1);
                break handled;
            case 4:
            case 15:
                setMenuCell(menuCol - 1, 0);
                break handled;
            case 5:
            case 10:
            case 12:
                switch (menuLayout[menuCol][(menuRow << 1) + 1]) {
                case 0:
                    setPhase(4);
                    return;
                case 1: {
                    byte flags = buildingFlags[selectedBuilding];
                    if ((flags & 4) == 0) {
                        if ((flags & 2) != 0) {
                            if (buildingTimer[selectedBuilding] == 0) {
                                pendingConfirm = 181;
                                confirmTimer = 0;
                                return;
                            }
                        } else {
                            int action;
                            if ((flags & 8) == 0 || (action = buildingInfo[selectedBuilding * 20 + 18]) == -1 || cooldownTimers[action + 2] != 0) {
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
                setMenuCell(menuCol + 1, 0);
                break handled;
            case 8:
            case 14:
                setMenuCell(menuCol, menuRow + 1);
                break handled;
            case 11:
                GameCore.setState(2);
                GameCore.openMenu(11, 73);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 7:
            if (pendingConfirm != -1) {
                switch (keyCode) {
                case 5:
                case 10:
                case 12:
                    if (pendingConfirm == 223) {
                        int cost = getUpgradeCost(focusUnit);
                        if (GameCore.money >= cost) {
                            GameCore.spend(cost, 4);
                            setSlotMode(focusUnit, 7);
                            setPhase(3);
                        } else {
                            GameCore.showMessage(242);
                        }
                    } else if (pendingConfirm == 224) {
                        setSlotMode(focusUnit, 6);
                        setPhase(3);
                    }
                    pendingConfirm = -1;
                    break handled;
                case 11:
                    pendingConfirm = -1;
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
                if (slotMode == 1) {
                    if (checkActionAllowed(focusUnit, 2) != 0) {
                        slotMode = 2;
                        break handled;
                    }
                    break;
                }
                if (slotMode == 2 && checkActionAllowed(focusUnit, 1) != 0) {
                    slotMode = 1;
                    break handled;
                }
                break;
            case 4:
            case 15:
                selectNextUnit(focusUnit, -1);
                break handled;
            case 5:
            case 10:
            case 12:
                switch (slotMode) {
                case 1:
                    pendingConfirm = 224;
                    confirmTimer = 0;
                    return;
                case 2:
                    pendingConfirm = 223;
                    confirmTimer = 0;
                    break;
                default:
                    break;
                }
                break handled;
            case 6:
            case 16:
                selectNextUnit(focusUnit, 1);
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
                // previous used unit slot of type 5 or below
                int unit = browsedUnit;
                for (int tries = 0; tries < 200; tries++) {
                    if (--unit < 0) {
                        unit = 199;
                    }
                    if (unitTypes[unit] != -1 && unitTypes[unit] <= 5) {
                        browsedUnit = unit;
                        centerViewOn(unit);
                        return;
                    }
                }
                break handled;
            }
            case 6:
            case 16: {
                // next used unit slot of type 5 or below
                int unit = browsedUnit;
                for (int tries = 0; tries < 200; tries++) {
                    if (++unit >= 200) {
                        unit = 0;
                    }
                    if (unitTypes[unit] != -1 && unitTypes[unit] <= 5) {
                        browsedUnit = unit;
                        centerViewOn(unit);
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
                // previous used unit slot of type above 5
                int unit = browsedUnit;
                for (int tries = 0; tries < 200; tries++) {
                    if (--unit < 0) {
                        unit = 199;
                    }
                    if (unitTypes[unit] != -1 && unitTypes[unit] > 5) {
                        browsedUnit = unit;
                        centerViewOn(unit);
                        return;
                    }
                }
                break handled;
            }
            case 6:
            case 16: {
                // next used unit slot of type above 5
                int unit = browsedUnit;
                for (int tries = 0; tries < 200; tries++) {
                    if (++unit >= 200) {
                        unit = 0;
                    }
                    if (unitTypes[unit] != -1 && unitTypes[unit] > 5) {
                        browsedUnit = unit;
                        centerViewOn(unit);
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
                if (--rentalDuration < 0) {
                    rentalDuration = 2;
                    break handled;
                }
                break;
            case 4:
            case 15:
                if (--rentalKind < 0) {
                    rentalKind = 1;
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                if (rentalKind == 0 && (featureFlags & 0x20000000) == 0) {
                    setPhase(11);
                }
                if (rentalKind == 1 && (featureFlags & 0x10000000) == 0) {
                    setPhase(11);
                    break handled;
                }
                break;
            case 6:
            case 16:
                if (++rentalKind > 1) {
                    rentalKind = 0;
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (++rentalDuration > 2) {
                    rentalDuration = 0;
                    break handled;
                }
                break;
            case 11:
                GameCore.setState(2);
                GameCore.openMenu(11, 74);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 11:
            scrollByKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                if ((tileFlags[cursorTile] & 0x40) != 0) {
                    int price = rentalOptions[(rentalDuration << 1) + 1];
                    if (GameCore.money >= price) {
                        int col = cursorCol;
                        int row = cursorRow;
                        int type = rentalKind == 0 ? 6 : 7;
                        int unit = -1;
                        // take the first free unit slot
                        for (int slot = 0; slot < 200; slot++) {
                            if (unitTypes[slot] != -1) {
                                continue;
                            }
                            resetUnit(slot);
                            unitTypes[slot] = (byte) type;
                            unitSteps[slot] = 0;
                            unitX[slot] = col * TILE + 12 << 8;
                            unitY[slot] = row * TILE + 12 << 8;
                            setUnitMode(slot, 0);
                            registerUnit(slot);
                            unitCount++;
                            unit = slot;
                            break;
                        }
                        if (unit != -1) {
                            unitDurations[unit] = rentalOptions[rentalDuration << 1] * 1440;
                            GameCore.spend(price, 5);
                        }
                        setPhase(3);
                        break;
                    }
                    GameCore.showMessage(242);
                    break handled;
                }
                GameCore.showMessage(243);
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
                if (listIndex > 0) {
                    listIndex--;
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (listIndex < listCount - 1) {
                    listIndex++;
                    break handled;
                }
                break;
            case 11:
                GameCore.setState(2);
                GameCore.openMenu(11, 78);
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
                GameCore.setState(2);
                GameCore.openMenu(11, 76);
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
                if (--optionIndex < 0) {
                    optionIndex = 3;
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
                if (++optionIndex > 3) {
                    optionIndex = 0;
                    break handled;
                }
                break;
            case 11:
                GameCore.setState(2);
                GameCore.openMenu(11, 76);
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
                if (historyIndex > 0) {
                    historyIndex--;
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                if (historyCount > 0) {
                    int entry = historyIndex * 5;
                    int x = historyBuf[entry + 1];
                    int y = historyBuf[entry + 2];
                    moveFocusTo(x / TILE, y / TILE);
                    setViewOrigin(x - viewWidth / 2, y - viewHeight / 2);
                    setPhase(3);
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (historyIndex < historyCount - 1) {
                    historyIndex++;
                    break handled;
                }
                break;
            case 11:
                GameCore.setState(2);
                GameCore.openMenu(11, 77);
                setPhase(3);
                break;
            default:
                break;
            }
            return;

        case 16:
            scrollByKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                removeBuildingAt(cursorTile);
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
            scrollByKey(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                processBuildingAt(cursorTile);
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
                if (frameCount == 0) {
                    GameCore.setState(1);
                    GameCore.openMenu(4, -1);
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
                if (listIndex > 0) {
                    listIndex--;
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
                if (listIndex < listCount - 1) {
                    listIndex++;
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
                if (frameCount > 10) {
                    GameCore.setState(1);
                    GameCore.openMenu(4, -1);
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

    static void handleKeyRelease(int keyCode) {
        if (keyCode == 18) {
            paused = false;
        }
        dragOffX = 0;
        dragOffY = 0;
    }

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
                Engine.pointerState = 3;
            }
            break;
        case 12:
        case 15:
        case 21: {
            int item;
            if ((item = Engine.hitTest(x, y) - 10) >= 0) {
                if (item < historyCount) {
                    historyIndex = item;
                }
                if (item < listCount) {
                    listIndex = item;
                }
            }
            return;
        }
        default:
            break;
        }
    }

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
            switch (Engine.pointerState) {
            case 0:
                // a drag past a small threshold turns the press into a pan
                if (absDx <= 10 && absDy <= 10) {
                    break;
                }
                Engine.pointerState = 1;
                Engine.dragViewX = viewX;
                Engine.dragViewY = viewY;
                break;
            case 1:
                setViewOrigin(Engine.dragViewX - (x - Engine.pointerX), Engine.dragViewY - (y - Engine.pointerY));
                return;
            case 3: {
                // the grabbed cursor follows the pointer
                int col = (x - offsetX) / TILE;
                int row = (y - offsetY) / TILE;
                if (col != grabCol || row != grabRow) {
                    dragMoved = 1;
                }
                moveFocusTo(col - grabOffsetCol, row - grabOffsetRow);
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
                    historyIndex = item;
                }
                if (item < listCount) {
                    listIndex = item;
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
            switch (Engine.softKey) {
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

    static void handlePointerUp(int x, int y) {
        int button = Engine.hitTest(x, y);
        handled: switch (phase) {
        case 3:
        case 4:
        case 5:
        case 11:
        case 16:
        case 17:
            switch (Engine.pointerState) {
            case 1:
                setViewOrigin(Engine.dragViewX - (x - Engine.pointerX), Engine.dragViewY - (y - Engine.pointerY));
                return;
            case 3:
                // a tap on the cursor without moving it acts as fire
                if (dragMoved == 0) {
                    if (phase == 3) {
                        handleFocusAction();
                        return;
                    }
                    if (phase != 4 && phase != 5) {
                        handleKeyPress(12);
                        return;
                    }
                }
                break;
            default:
                moveFocusTo((x - offsetX) / TILE, (y - offsetY) / TILE);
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
}
