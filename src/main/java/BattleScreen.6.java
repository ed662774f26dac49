final class BattleScreen extends Engine {
    private static final int TILE = 24;

    static void handleKeyPress(int keyCode) {
        if (keyCode == 18) {
            paused = true;
        }
        handled: switch (phase) {
        case 3:
            setScrollDirection(keyCode);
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
            setScrollDirection(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                revealCell(cursorCol, cursorRow);
                break handled;
            case 11:
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 5:
            setScrollDirection(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                placeUnit(cursorCol, cursorRow, 3);
                break handled;
            case 11:
                setState(3);
                break handled;
            case 17:
                placeUnit(cursorCol, cursorRow, -1);
                break;
            default:
                break;
            }
            return;

        case 6:
            if (selectedIndex != -1) {
                // confirm dialog open: fire accepts, key 11 cancels
                switch (keyCode) {
                case 5:
                case 10:
                case 12:
                    if (selectedIndex == 181) {
                        int cost = unitStats[pendingAction * 20 + 5] / 2;
                        if (GameMenu.totalScore >= cost) {
                            GameMenu.subtractStat(cost, 4);
                            buildingTimer[pendingAction] = (byte) (unitStats[pendingAction * 20 + 9] + 1);
                        } else {
                            GameMenu.queuePopup(242);
                        }
                        selectedIndex = -1;
                        break handled;
                    }
                    break;
                case 11:
                    selectedIndex = -1;
                    break;
                default:
                    break;
                }
                return;
            }
            switch (keyCode) {
            case 2:
            case 13:
                selectCategory(comboTimer, cellIndex - 1);
                break handled;
            case 4:
            case 15:
                selectCategory(comboTimer - 1, 0);
                break handled;
            case 5:
            case 10:
            case 12:
                switch (menuLayout[comboTimer][(cellIndex << 1) + 1]) {
                case 0:
                    setState(4);
                    return;
                case 1: {
                    byte flags = buildingFlags[pendingAction];
                    if ((flags & 4) == 0) {
                        if ((flags & 2) != 0) {
                            if (buildingTimer[pendingAction] == 0) {
                                selectedIndex = 181;
                                bonusIndex = 0;
                                return;
                            }
                        } else {
                            int action;
                            if ((flags & 8) == 0 || (action = unitStats[pendingAction * 20 + 18]) == -1 || cooldowns[action + 2] != 0) {
                                setState(5);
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
                selectCategory(comboTimer + 1, 0);
                break handled;
            case 8:
            case 14:
                selectCategory(comboTimer, cellIndex + 1);
                break handled;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 73);
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 7:
            if (selectedIndex != -1) {
                switch (keyCode) {
                case 5:
                case 10:
                case 12:
                    if (selectedIndex == 223) {
                        int cost = getUpgradeCost(focusUnit);
                        if (GameMenu.totalScore >= cost) {
                            GameMenu.subtractStat(cost, 4);
                            setSlotMode(focusUnit, 7);
                            setState(3);
                        } else {
                            GameMenu.queuePopup(242);
                        }
                    } else if (selectedIndex == 224) {
                        setSlotMode(focusUnit, 6);
                        setState(3);
                    }
                    selectedIndex = -1;
                    break handled;
                case 11:
                    selectedIndex = -1;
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
                if (infoMode == 1) {
                    if (checkActionAllowed(focusUnit, 2) != 0) {
                        infoMode = 2;
                        break handled;
                    }
                    break;
                }
                if (infoMode == 2 && checkActionAllowed(focusUnit, 1) != 0) {
                    infoMode = 1;
                    break handled;
                }
                break;
            case 4:
            case 15:
                selectNext(focusUnit, -1);
                break handled;
            case 5:
            case 10:
            case 12:
                switch (infoMode) {
                case 1:
                    selectedIndex = 224;
                    bonusIndex = 0;
                    return;
                case 2:
                    selectedIndex = 223;
                    bonusIndex = 0;
                    break;
                default:
                    break;
                }
                break handled;
            case 6:
            case 16:
                selectNext(focusUnit, 1);
                break handled;
            case 11:
                setState(3);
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
                int unit = lastMusic;
                for (int tries = 0; tries < 200; tries++) {
                    if (--unit < 0) {
                        unit = 199;
                    }
                    if (cellTypes[unit] != -1 && cellTypes[unit] <= 5) {
                        lastMusic = unit;
                        centerViewOn(unit);
                        return;
                    }
                }
                break handled;
            }
            case 6:
            case 16: {
                // next used unit slot of type 5 or below
                int unit = lastMusic;
                for (int tries = 0; tries < 200; tries++) {
                    if (++unit >= 200) {
                        unit = 0;
                    }
                    if (cellTypes[unit] != -1 && cellTypes[unit] <= 5) {
                        lastMusic = unit;
                        centerViewOn(unit);
                        return;
                    }
                }
                break handled;
            }
            case 11:
                setState(3);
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
                int unit = lastMusic;
                for (int tries = 0; tries < 200; tries++) {
                    if (--unit < 0) {
                        unit = 199;
                    }
                    if (cellTypes[unit] != -1 && cellTypes[unit] > 5) {
                        lastMusic = unit;
                        centerViewOn(unit);
                        return;
                    }
                }
                break handled;
            }
            case 6:
            case 16: {
                // next used unit slot of type above 5
                int unit = lastMusic;
                for (int tries = 0; tries < 200; tries++) {
                    if (++unit >= 200) {
                        unit = 0;
                    }
                    if (cellTypes[unit] != -1 && cellTypes[unit] > 5) {
                        lastMusic = unit;
                        centerViewOn(unit);
                        return;
                    }
                }
                break handled;
            }
            case 11:
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 10:
            switch (keyCode) {
            case 2:
            case 13:
                if (--chainLimit < 0) {
                    chainLimit = 2;
                    break handled;
                }
                break;
            case 4:
            case 15:
                if (--chainIndex < 0) {
                    chainIndex = 1;
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                if (chainIndex == 0 && (flagBits & 0x20000000) == 0) {
                    setState(11);
                }
                if (chainIndex == 1 && (flagBits & 0x10000000) == 0) {
                    setState(11);
                    break handled;
                }
                break;
            case 6:
            case 16:
                if (++chainIndex > 1) {
                    chainIndex = 0;
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (++chainLimit > 2) {
                    chainLimit = 0;
                    break handled;
                }
                break;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 74);
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 11:
            setScrollDirection(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                if ((tileFlags[focusIndex] & 0x40) != 0) {
                    int price = rewardTable[(chainLimit << 1) + 1];
                    if (GameMenu.totalScore >= price) {
                        int col = cursorCol;
                        int row = cursorRow;
                        int type = chainIndex == 0 ? 6 : 7;
                        int unit = -1;
                        // take the first free unit slot
                        for (int slot = 0; slot < 200; slot++) {
                            if (cellTypes[slot] != -1) {
                                continue;
                            }
                            clearEffect(slot);
                            cellTypes[slot] = (byte) type;
                            blockLocked[slot] = 0;
                            blockRow[slot] = col * TILE + 12 << 8;
                            blockCol[slot] = row * TILE + 12 << 8;
                            setSpriteFrame(slot, 0);
                            insertSorted(slot);
                            buildingCount++;
                            unit = slot;
                            break;
                        }
                        if (unit != -1) {
                            blockEdges[unit] = rewardTable[chainLimit << 1] * 1440;
                            GameMenu.subtractStat(price, 5);
                        }
                        setState(3);
                        break;
                    }
                    GameMenu.queuePopup(242);
                    break handled;
                }
                GameMenu.queuePopup(243);
                break handled;
            case 11:
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 12:
            switch (keyCode) {
            case 2:
            case 13:
                if (dropCount > 0) {
                    dropCount--;
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (dropCount < itemCount - 1) {
                    dropCount++;
                    break handled;
                }
                break;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 78);
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 13:
            switch (keyCode) {
            case 4:
            case 15:
                setState(14);
                break handled;
            case 6:
            case 16:
                setState(14);
                break handled;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 76);
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 14:
            switch (keyCode) {
            case 2:
            case 13:
                if (--dropLimit < 0) {
                    dropLimit = 3;
                    break handled;
                }
                break;
            case 4:
            case 15:
                setState(13);
                break handled;
            case 6:
            case 16:
                setState(13);
                break handled;
            case 8:
            case 14:
                if (++dropLimit > 3) {
                    dropLimit = 0;
                    break handled;
                }
                break;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 76);
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 15:
            switch (keyCode) {
            case 2:
            case 13:
                if (goalX > 0) {
                    goalX--;
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                if (historyCount > 0) {
                    int entry = goalX * 5;
                    int x = historyBuf[entry + 1];
                    int y = historyBuf[entry + 2];
                    moveFocusTo(x / TILE, y / TILE);
                    setViewOrigin(x - viewWidth / 2, y - viewHeight / 2);
                    setState(3);
                    break handled;
                }
                break;
            case 8:
            case 14:
                if (goalX < historyCount - 1) {
                    goalX++;
                    break handled;
                }
                break;
            case 11:
                GameMenu.setMenuState(2);
                GameMenu.setMenu(11, 77);
                setState(3);
                break;
            default:
                break;
            }
            return;

        case 16:
            setScrollDirection(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                clearCellFlag(focusIndex);
                break handled;
            case 11:
                setState(3);
                break handled;
            case 17:
                setState(17);
                break;
            default:
                break;
            }
            return;

        case 17:
            setScrollDirection(keyCode);
            switch (keyCode) {
            case 5:
            case 10:
            case 12:
                restoreHealth(focusIndex);
                break handled;
            case 11:
                setState(3);
                break handled;
            case 17:
                setState(3);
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
                if (dropCount > 0) {
                    dropCount--;
                    break handled;
                }
                break;
            case 5:
            case 10:
            case 12:
                setState(3);
                break;
            case 8:
            case 14:
                if (dropCount < itemCount - 1) {
                    dropCount++;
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

    static void handleKeyRelease(int keyCode) {
        if (keyCode == 18) {
            paused = false;
        }
        dragX = 0;
        dragY = 0;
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
            doorState = (x - offsetX) / TILE;
            keyCount = (y - offsetY) / TILE;
            keyTotal = doorState - cursorCol;
            exitX = keyCount - cursorRow;
            // a press inside the cursor's footprint grabs the cursor
            if (keyTotal >= 0 && keyTotal < footprintWidth && exitX >= 0 && exitX < difficulty) {
                Engine.pointerMode = 3;
            }
            break;
        case 12:
        case 15:
        case 21: {
            int item;
            if ((item = Engine.hitTest(x, y) - 10) >= 0) {
                if (item < historyCount) {
                    goalX = item;
                }
                if (item < itemCount) {
                    dropCount = item;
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
                setViewOrigin(Engine.dragViewX - (x - Engine.pointerX), Engine.dragViewY - (y - Engine.pointerY));
                return;
            case 3: {
                // the grabbed cursor follows the pointer
                int col = (x - offsetX) / TILE;
                int row = (y - offsetY) / TILE;
                if (col != doorState || row != keyCount) {
                    dragMoved = 1;
                }
                moveFocusTo(col - keyTotal, row - exitX);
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
                    goalX = item;
                }
                if (item < itemCount) {
                    dropCount = item;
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
