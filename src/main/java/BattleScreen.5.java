final class BattleScreen extends Engine {

    private static void drawSlot(int x, int y, int slot)
    {
        if(slot == -1)
        {
            return;
        }
        byte type = unitType[slot];
        int tilesWide = unitStats[(type * 20 + 1)];
        int tilesHigh = unitStats[(type * 20 + 2)];
        int pxWidth = tilesWide * 24;
        int pxHeight = tilesHigh * 24;
        Engine.fillRectOutlined(x, y - pxHeight, pxWidth, pxHeight, 0xf0f000, 0x808000);
        Engine.drawString(unitStats[(type * 20 + 16)], x + pxWidth / 2, y - pxHeight / 2, 3);
    }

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
        if(value > max)
        {
            value = max;
        }
        int cellSize = Engine.getSpriteWidth(14);
        // Length of the empty part
        int secondLen;
        // Length of the filled part
        int firstLen;
        if((flags & 0x1) != 0)
        {
            iconFull = 15;
            iconEmpty = 14;
            secondLen = (cellSize * segments) * value / max;
            firstLen = cellSize * segments - secondLen;
        }
        else
        {
            firstLen = (cellSize * segments) * value / max;
            secondLen = cellSize * segments - firstLen;
        }
        for(; firstLen >= cellSize; firstLen -= cellSize)
        {
            Engine.drawSprite(iconFull, x, y);
            x += cellSize;
        }
        if(firstLen > 0)
        {
            Engine.drawSpriteRegion(iconFull, x, y, 0, 0, firstLen, Engine.getSpriteHeight(iconFull));
        }
        if(iconEmpty >= 0)
        {
            if(firstLen > 0)
            {
                Engine.drawSpriteRegion(iconEmpty, x + firstLen, y, firstLen, 0, cellSize - firstLen, Engine.getSpriteHeight(iconFull));
                x += cellSize;
            }
            for(; secondLen >= cellSize; secondLen -= cellSize)
            {
                Engine.drawSprite(iconEmpty, x, y);
                x += cellSize;
            }
        }
    }

    // Unit building hover progressbar
    private static void drawSlotLabel(int x, int y, int slot, int total)
    {
        byte type;
        int base = (type = unitType[slot]) * 20;
        int uWidth = unitStats[base + 1] * 24;
        int uHeight = unitStats[base + 2] * 24;
        int top = y - (uHeight + 24);
        Engine.drawFrame(x, top, uWidth, uHeight, 51, 1);
        int tileId = 52;
        int remaining = uWidth;
        int bottomY = top + uHeight;
        int startX = x;
        int tileColor = Engine.getSpriteHeight(52);
        int partWidth = Engine.getSpriteWidth(52) / 3;
        Engine.drawSpriteRegion(52, startX, bottomY, 0, 0, partWidth, tileColor);
        int segX = startX + partWidth;
        int afterLeft;
        int innerLeft;
        for(innerLeft = (afterLeft = remaining - partWidth) - partWidth; innerLeft > partWidth; innerLeft -= partWidth)
        {
            Engine.drawSpriteRegion(52, segX, bottomY, partWidth, 0, partWidth, tileColor);
            segX += partWidth;
        }
        if(innerLeft > 0)
        {
            Engine.drawSpriteRegion(52, segX, bottomY, partWidth, 0, innerLeft, tileColor);
            segX += innerLeft;
        }
        Engine.drawSpriteRegion(52, segX, bottomY, partWidth + partWidth, 0, partWidth, tileColor);
        int barWidth;
        if((barWidth = uWidth / 2) > 72)
        {
            barWidth = 72;
        }
        drawProgressBar(x + (uWidth - barWidth) / 2, top + (uHeight - 10) / 2 - 8, barWidth, 10, total - slotProgress[slot], total);
    }

    // Returns true if the coordinates are on the map and the tile has the 0x40 flag (the flag argument is not used)
    private static boolean hasFlagAt(int x, int y, int flag)
    {
        if(x >= 0 && x < mapWidth && y >= 0 && y < height)
        {
            if((tileFlags[x + y * mapWidth] & 0x40) != 0)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    // Pick the wall tile shape from the walls around the cell
    private static void updateTileEdges(int x, int y)
    {
        if(x >= 0 && x < mapWidth && y >= 0 && y < height)
        {
            int idx = x + y * mapWidth;
            if((tileFlags[idx] & 0x40) != 0) // wall, otherwise dont do anything
            {
                int mask = 0;
                if(hasFlagAt(x, y - 1, 0x40))
                {
                    mask = 0x1;
                }
                if(hasFlagAt(x + 1, y, 0x40))
                {
                    mask |= 0x2;
                }
                if(hasFlagAt(x, y + 1, 0x40))
                {
                    mask |= 0x4;
                }
                if(hasFlagAt(x - 1, y, 0x40))
                {
                    mask |= 0x8;
                }
                cellState2[idx] = (byte)doorY[mask];
            }
        }
    }

    // Build or remove a wall at a map cell (if currently allowed)
    private static void revealCell(int x, int y)
    {
        int idx = x + y * mapWidth;
        if(countFreeCells(x, y) == 0)
        {
            if(GameMenu.totalScore < 25 && buildMode != 1)
            {
                GameMenu.queuePopup(242);
            }
            else
            {
                switch(pendingAction)
                {
                case 0:
                    tileFlags[idx] |= 0x40;
                    tileFlags[idx] &= ~0x20;
                    break;
                case 1:
                    tileFlags[idx] &= ~0x40;
                    tileFlags[idx] |= 0x20;
                    cellState2[idx] = ResourceLoader.readByte(currentMapId, idx + 2);
                    clearCellFlag(idx);
                    break;
                }
                updateTileEdges(x - 1, y);
                updateTileEdges(x + 1, y);
                updateTileEdges(x, y - 1);
                updateTileEdges(x, y + 1);
                updateTileEdges(x, y);
                if(buildMode == 0)
                {
                    GameMenu.subtractStat(25, 4);
                    addFloatingNumber(x * 24 + 12, y * 24 + 12, -25);
                }
            }
        }
    }

    // Select a specific unit type from the building menu
    private static void loadLayout(int layout)
    {
        int base = layout * 20;
        footprintWidth = unitStats[base + 1];
        difficulty = unitStats[base + 2];
        for(int i = 0; i < footprintWidth * difficulty; i++)
        {
            cellState[i] = 2;
        }
        pendingAction = layout;
        panFocus(0, 0);
        countFreeCells(cursorCol, cursorRow);
    }

    // select specific building type from building menu to place down with mouse
    private static void selectCategory(int category, int index)
    {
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
        comboTimer = category;
        cellIndex = index;
        pendingAction = menuLayout[comboTimer][cellIndex << 1];
        Engine.stopChannel(5);
    }

    // Scan the current unit-placement selection, mark each cell as allowed or blocked
    // for the currently selected unit type and return the number of blocked cells
    private static int countFreeCells(int x, int y)
    {
        int count = 0;
        int index = 0;
        int blockMask = 0;
        int blockValue = 0;
        switch(phase)
        {
        case 4:
            if(pendingAction == 0)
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
        for(int row = 0; row < difficulty; row++)
        {
            int pos = x + (y + row) * mapWidth;
            for(int col = 0; col < footprintWidth; col++)
            {
                byte state;
                if((state = cellState[index]) != 0 && state != 1)
                {
                    int cellFlags;
                    if(((cellFlags = tileFlags[pos]) & blockMask) == blockValue)
                    {
                        cellState[index] = 2;
                    }
                    else
                    {
                        cellState[index] = 3;
                        count++;
                    }
                }
                pos++;
                index++;
            }
        }
        return count;
    }

    // place a unit down
    private static int placeUnit(int x, int y, int command)
    {
        if(countFreeCells(x, y) == 0)
        {
            int typeBase = pendingAction * 20;
            int cost = unitStats[typeBase + 5];
            if(GameMenu.totalScore >= cost || buildMode == 1)
            {
                int slot = -1;
                for(int s = 0;s < 100;s++)
                {
                    if(unitType[s] == -1)
                    {
                        slot = s;
                        break;
                    }
                }
                if(slot != -1)
                {
                    for(int row = 0; row < difficulty; row++)
                    {
                        int pos = x + (y + row) * mapWidth;
                        for(int col = 0; col < footprintWidth; col++)
                        {
                            tileFlags[pos] |= 0x4;
                            cellOccupant[pos] = (byte)slot;
                            pos++;
                        }
                    }
                    int px = x * 24;
                    int py = y * 24 + difficulty * 24;
                    unitType[slot] = (byte)pendingAction;
                    switch(unitStats[typeBase + 15])
                    {
                    case 3:
                        setSlotMode(slot, 3);
                        break;
                    default:
                        setSlotMode(slot, 0);
                        break;
                    }
                    slotX[slot] = (short)px;
                    unitY[slot] = (short)py;
                    angles[slot] = (short)(x + y * mapWidth);
                    unitHealth[slot] = (short)unitStats[(typeBase + 8)];
                    if(unitState[slot] == 0 && buildMode != 0)
                    {
                        slotProgress[slot] = 0;
                        setSlotMode(slot, 1);
                    }
                    insertSorted(slot + 200);
                    if(buildMode == 0)
                    {
                        GameMenu.subtractStat(cost, 4);
                        addFloatingNumber(px + footprintWidth * 24 / 2, py - difficulty * 24 / 2, -cost);

                    }
                    if(command != -1)
                    {
                        setState(command);
                    }
                    return slot;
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

    private static void setSlotMode(int slot, int mode)
    {
        byte type;
        if((type = unitType[slot]) != -1)
        {
            unitState[slot] = (byte)mode;
            switch(mode)
            {
            case 0:
                slotProgress[slot] = (short)getProductionTime(type);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                slotProgress[slot] = 0;
                return;
            case 4:
                return;
            case 5:
                slotProgress[slot] = 0;
                return;
            case 6:
                slotProgress[slot] = (short)getBuildTime(slot);
                if(slotProgress[slot] == 0)
                {
                    int refund;
                    GameMenu.addStat(refund = getSellValue(slot), 1);
                    addFloatingNumber(slotX[slot], unitY[slot], refund);
                    removeUnit2(slot);
                    return;
                }
                break;
            case 7:
                slotProgress[slot] = (short)getReloadTime(slot);
                break;
            }
        }
    }

    private static void removeUnit2(int slot)
    {
        byte type;
        if((type = unitType[slot]) != -1)
        {
            int tilesWide = unitStats[(type * 20 + 1)];
            int tilesHigh = unitStats[(type * 20 + 2)];
            int pos = angles[slot] % mapWidth + angles[slot] / mapWidth * mapWidth;
            for(; tilesHigh > 0; tilesHigh--)
            {
                for(int col = 0; col < tilesWide; col++)
                {
                    cellOccupant[pos + col] = -1;
                    tileFlags[pos + col] &= ~(0x4); // clear occupied flag
                }
                pos += mapWidth;
            }
            if(flags[slot] > 0)
            {
                for(int i = 0; i < 200; i++)
                {
                    if(slotTarget[i] == slot)
                    {
                        releaseTarget(i);
                    }
                }
            }
            clearUnit(slot);
            removeFromSorted(slot + 200);
        }
    }

    private static int getSlotCenterX(int slot)
    {
        int offset = unitType[slot] << 3;
        short slotLeft;
        int sum;
        int center;
        return center = (sum = (slotLeft = slotX[slot]) + unitOffsets[offset]) + unitOffsets[(offset + 6)] / 2;
    }

    private static int getSlotCenterY(int slot)
    {
        int offset = unitType[slot] << 3;
        short slotTop;
        int sum;
        int center;
        return center = (sum = (slotTop = unitY[slot]) + unitOffsets[offset + 1]) + unitOffsets[offset + 7] / 2;
    }

    private static int getProductionTime(int type)
    {
        return unitStats[type * 20 + 7] * 60 / 30;
    }

    private static int getReloadTime(int slot)
    {
        int total;
        int third;
        return (third = (total = unitStats[(unitType[slot] * 20 + 7)] * 60) / 3) / 30;
    }

    private static int getBuildTime(int slot)
    {
        int total;
        int half;
        return (half = (total = unitStats[(unitType[slot] * 20 + 7)] * 60) / 2) / 30;
    }

    private static int getSellValue(int slot)
    {
        byte type = unitType[slot];
        int basePrice;
        int value;
        int sell;
        return sell = (value = (basePrice = unitStats[type * 20 + 5]) * levelBonus[unitLevel[slot]] / 100) / 2;
    }

    private static int getUpgradeCost(int slot)
    {
        int basePrice = unitType[slot] * 20;
        byte level;
        int cost;
        int rounded;
        if((cost = unitStats[(basePrice + 5)] * (levelBonus[(level = unitLevel[slot]) + 1] - levelBonus[level]) / 100) < 500)
        {
            rounded = (cost + 49) / 50 * 50;
        }
        else
        {
            rounded = (cost + 99) / 100 * 100;
        }
        return rounded;
    }

    private static int checkActionAllowed(int slot, int action)
    {
        byte state;
        if((state = unitState[slot]) != 0 && state != 7 && state != 6)
        {
            if(action == 1 && unitType[slot] != 0)
            {
                return 1;
            }
            if(action == 2)
            {
                int category = unitStats[(unitType[slot] * 20 + 15)];
                if(unitLevel[slot] < 3 && category != 5 && category != 3 && unitType[slot] != 3)
                {
                    return 1;
                }
            }
            return 0;
        }
        return 0;
    }

    private static void centerViewOn(int slot)
    {
        setViewOrigin(blockRow[slot] / 256 - viewWidth / 2, blockCol[slot] / 256 - viewHeight / 2);
    }

    private static void moveFocusTo(int x, int y)
    {
        panFocus(x - cursorCol, y - cursorRow);
    }

    private static void panFocus(int dx, int dy)
    {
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
        if(cursorRow > height - difficulty)
        {
            cursorRow = height - difficulty;
        }
        focusIndex = cursorCol + cursorRow * mapWidth;
        int screenX = cursorCol * 24 - viewX;
        int screenY = cursorRow * 24 - viewY;
        if(screenX < 24)
        {
            cameraX = cursorCol * 24 - 24;
        }
        if(screenX > viewWidth - footprintWidth * 24 - 24)
        {
            cameraX = cursorCol * 24 - (viewWidth - footprintWidth * 24 - 24);
        }
        if(screenY < 24)
        {
            cameraY = cursorRow * 24 - 24;
        }
        if(screenY > viewHeight - difficulty * 24 - 24)
        {
            cameraY = cursorRow * 24 - (viewHeight - difficulty * 24 - 24);
        }
        setViewOrigin(cameraX, cameraY);
    }

    // Scroll map viewport to provided map/world-space coordinates
    static void setViewOrigin(int x, int y)
    {
        cameraX = x;
        cameraY = y;
        if(cameraX < 0)
        {
            cameraX = 0;
        }
        else if(cameraX + viewWidth > mapWidth * 24)
        {
            cameraX = mapWidth * 24 - viewWidth;
        }
        if(cameraY < 0)
        {
            cameraY = 0;
            return;
        }
        if(cameraY + viewHeight > height * 24)
        {
            cameraY = height * 24 - viewHeight;
        }
    }

    private static void setScrollDirection(int key)
    {
        switch(key) {
        case 2:
        case 13:
            dragX = 0;
            dragY = -1;
            pulseCounter = 3;
            panFocus(dragX, dragY);
            return;
        case 4:
        case 15:
            dragX = -1;
            dragY = 0;
            pulseCounter = 3;
            panFocus(dragX, dragY);
            return;
        case 6:
        case 16:
            dragX = 1;
            dragY = 0;
            pulseCounter = 3;
            panFocus(dragX, dragY);
            return;
        case 8:
        case 14:
            dragX = 0;
            dragY = 1;
            pulseCounter = 3;
            panFocus(dragX, dragY);
            break;
        }
    }
    
    private static void handleFocusAction() {
        if((tileFlags[focusIndex] & 0x3) != 0)
        {
            clearCellFlag(focusIndex);
            return;
        }
        if((tileFlags[focusIndex] & 0x380000) != 0)
        {
            int focus = focusIndex;
            int slotBits;
            if((slotBits = (tileFlags[focus] & 0x380000) >> 19) != 0)
            {
                slotBits--;
                int seed = lineSizes[slotBits << 1];
                lineSizes[slotBits << 1] = -1;
                lineSizes[(slotBits << 1) + 1] = -1;
                tileFlags[focus] &= ~(0x380000);
                int reward;
                if(seed == nextRandom() % 180)
                {
                    reward = bonusD;
                }
                else
                {
                    reward = Engine.randomRange(bonusB, bonusC);
                }
                GameMenu.addStat(reward, 1);
                addFloatingNumber(focus % mapWidth * 24 + 12, focus / mapWidth * 24 + 12, reward);
            }
            return;
        }
        if(activeSlot != -1)
        {
            if(cellTypes[activeSlot] <= 5)
            {
                lastMusic = activeSlot;
                setState(8);
                return;
            }
        }
        else if(cellOccupant[focusIndex] != -1)
        {
            byte slot = cellOccupant[focusIndex];
            byte type = unitType[slot];
            int maxHealth = unitStats[(type * 20 + 8)];
            if(unitHealth[slot] >= maxHealth - 4)
            {
                selectNext(slot, 0);
                setState(7);
                return;
            }
            restoreHealth(focusIndex);
        }
        else
        {
            GameMenu.setMenuState(2);
            GameMenu.setMenu(11, -1);
        }
    }
}
