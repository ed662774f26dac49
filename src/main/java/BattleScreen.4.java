final class BattleScreen extends Engine {

    // Draws a grid of growing or shrinking squares for a screen transition.
    private static int renderFade(int fade, int mode) {
        int cellSize = screenWidth / 8;
        int remaining = 0;
        resetClip();
        for (int y = 0; y < screenHeight; y += cellSize) {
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

    // Draws the map, blocks and units; bit 0 of layers adds the cursor overlays,
    // bit 1 the top status bar and bit 2 the bottom info panel.
    static void drawWorld(int layers) {
        if (viewWidth != screenWidth || viewHeight != screenHeight) {
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            setViewOrigin(viewX, viewY);
        }
        offsetX = -viewX;
        offsetY = -viewY;
        int cellX = viewX / 24;
        int cellY = viewY / 24;
        int startX = cellX * 24 + offsetX;
        int startY = cellY * 24 + offsetY;
        int endX = viewWidth;
        int endY = viewHeight;
        javax.microedition.lcdui.Image tiles = ImageCache.getImage(31);
        for (int py = startY; py < endY; py += 24) {
            int idx = cellX + cellY * mapWidth;
            cellY++;
            for (int px = startX; px < endX; px += 24) {
                int occ = cellState2[idx] & 0xFF;
                graphics.setClip(px, py, 24, 24);
                graphics.drawImage(tiles, px - (occ & 7) * 24, py - (occ >> 3) * 24, 20);
                int tileBits;
                if (((tileBits = tileFlags[idx]) & 0x380003) != 0) {
                    int kind;
                    if ((kind = tileBits & 3) != 0) {
                        drawSprite(43 + kind, px, py);
                    } else {
                        drawSprite(47 + (lineSizes[((tileBits & 0x380000) >> 19) - 1 << 1] & 3), px + 12, py + 12, 3);
                    }
                }
                idx++;
            }
        }
        if ((layers & 1) != 0) {
            switch (phase) {
            case 3:
                short left = 0;
                int top = 0;
                int w = 0;
                int h = 0;
                byte occ;
                if ((occ = cellOccupant[focusIndex]) != -1) {
                    left = slotX[occ];
                    short unitTop = unitY[occ];
                    int base = unitType[occ] * 20;
                    w = unitStats[base + 1] * 24;
                    h = unitStats[base + 2] * 24;
                    top = unitTop - h;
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
        sortSlotsByY();
        int right = 0 + viewWidth;
        int bottom = 0 + viewHeight;
        int minPx, maxPx = (minPx = viewX << 8) + (viewWidth << 8);
        int minPy, maxPy = (minPy = viewY << 8) + (viewHeight << 8);
        minPx -= 2560;
        maxPx += 2560;
        maxPy += 6400;
        int ox = offsetX - 54;
        int oy = offsetY - 50;
        int curLeft, curRight = (curLeft = offsetX + cursorCol * 24 - 54) + 24;
        int curTop, curBottom = (curTop = offsetY + cursorRow * 24 - 50) + 24;
        activeSlot = -1;
        int id;
        // entries below 200 are blocks, the others are units offset by 200
        for (int k = 0; k < 300 && (id = markers[k]) != -1; k++) {
            if (id < 200) {
                int px0 = blockRow[id];
                int py0 = blockCol[id];
                if (minPx < px0 && px0 < maxPx && minPy < py0 && py0 < maxPy) {
                    int sx = px0 / 256 + ox;
                    int sy = py0 / 256 + oy;
                    short shape = blockShape[id];
                    byte bt;
                    if ((bt = blockLocked[id]) <= 4 || bt == 102) {
                        drawSprite(shape, sx, sy);
                        // remember the block under the cursor
                        if (sx > curLeft && sx < curRight && sy > curTop && sy < curBottom) {
                            activeSlot = id;
                        }
                    }
                }
            } else {
                id -= 200;
                int off = unitType[id] << 3;
                int ux = slotX[id] + offsetX;
                int uy = unitY[id] + offsetY;
                int x0 = ux + unitOffsets[off];
                int y0 = uy + unitOffsets[off + 1];
                int x1 = x0 + unitOffsets[off + 6];
                int y1 = y0 + unitOffsets[off + 7];
                if (x0 < right && y0 < bottom && x1 > 0 && y1 > 0) {
                    if (musicEnabled) {
                        byte state;
                        switch (state = unitState[id]) {
                        case 0:
                            drawSlotLabel(ux, uy, id, getProductionTime(unitType[id]));
                            break;
                        case 1: {
                            int sx = ux + unitOffsets[off];
                            int sy = uy + unitOffsets[off + 1];
                            resetClip();
                            drawUnitSprite(sx, sy, id);
                            if (Engine.blinkOn) {
                                drawSprite(22, sx, sy);
                            }
                            break;
                        }
                        case 2: {
                            int sx = ux + unitOffsets[off];
                            int sy = uy + unitOffsets[off + 1];
                            resetClip();
                            drawUnitSprite(sx, sy, id);
                            break;
                        }
                        case 3: {
                            int sx = ux + unitOffsets[off];
                            int sy = uy + unitOffsets[off + 1];
                            resetClip();
                            drawUnitSprite(sx, sy, id);
                            break;
                        }
                        case 4: {
                            int sx = ux + unitOffsets[off];
                            int sy = uy + unitOffsets[off + 1];
                            resetClip();
                            drawUnitSprite(sx, sy, id);
                            int bob = sin(Engine.frameCounter << 15) * 10 >> 16;
                            drawSprite(23, sx + (x1 - x0) / 2, sy + ((y1 - y0) / 2 - bob), 3);
                            break;
                        }
                        case 5: {
                            int unit = id;
                            int uy2 = uy;
                            int ux2 = ux;
                            int base = unitType[unit] * 20;
                            int cols = unitStats[base + 1];
                            int rows = unitStats[base + 2];
                            int topY = uy2 - rows * 24;
                            int tile = 53 + slotProgress[unit] / 2 % 5;
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < cols; col++) {
                                    drawSprite(tile, ux2 + col * 24, topY + row * 24);
                                }
                            }
                            break;
                        }
                        case 6:
                            drawSlotLabel(ux, uy, id, getBuildTime(id));
                            break;
                        case 7:
                            drawSlotLabel(ux, uy, id, getReloadTime(id));
                            break;
                        }
                    } else if ((Engine.frameCounter & 1) == 0) {
                        resetClip();
                        drawSlot(ux, uy, id);
                    }
                    if (fadeLevel != 0 && unitStats[unitType[id] * 20 + 12] > 0) {
                        int lh = getSpriteHeight(21);
                        int lx = x0 + 1;
                        int ly = y1 - lh - 1;
                        drawSprite(21, lx, ly);
                        byte flagByte = flags[id];
                        fontSymbols.drawAligned(String.valueOf(flagByte), lx + 9, ly + 4, 6);
                    }
                    if (showBadges != 0) {
                        int bx = x1 - getSpriteWidth(13);
                        int by = y1;
                        byte count = unitLevel[id];
                        for (int n = 0; n < count; n++) {
                            int v = getSpriteHeight(13);
                            by -= v;
                            drawSprite(13, bx, by);
                        }
                    }
                }
            }
        }
        if ((layers & 1) != 0) {
            int cy = cursorRow * 24 + offsetY;
            int k = 0;
            resetClip();
            for (int rowIdx = 0; rowIdx < difficulty; rowIdx++) {
                int cx = cursorCol * 24 + offsetX;
                for (int colIdx = 0; colIdx < footprintWidth; colIdx++) {
                    switch (cellState[k++]) {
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
                    cx += 24;
                }
                cy += 24;
            }
            int marker;
            int mx;
            int my;
            switch (phase) {
            case 4:
            case 5:
                mx = cursorCol * 24 + footprintWidth * 24 / 2 + offsetX;
                my = cursorRow * 24 + difficulty * 24 / 2 + offsetY;
                drawSprite(24 + (Engine.quarterFrame & 1), mx, my, 33);
                break;
            case 16:
                mx = cursorCol * 24 + footprintWidth * 24 / 2 + offsetX;
                my = cursorRow * 24 + difficulty * 24 / 2 + offsetY;
                marker = 38;
                if ((tileFlags[focusIndex] & 3) != 0) {
                    marker += Engine.quarterFrame & 1;
                }
                drawSprite(marker, mx, my, 33);
                break;
            case 17:
                mx = cursorCol * 24 + footprintWidth * 24 / 2 + offsetX;
                my = cursorRow * 24 + difficulty * 24 / 2 + offsetY;
                marker = 34;
                byte occ;
                if ((occ = cellOccupant[focusIndex]) != -1) {
                    marker += Engine.quarterFrame & 1;
                }
                drawSprite(marker, mx, my, 33);
                break;
            case 3:
                marker = -1;
                if ((tileFlags[focusIndex] & 3) != 0) {
                    marker = 30;
                    Engine.leftSoftkey = 98;
                } else if ((tileFlags[focusIndex] & 0x380000) != 0) {
                    marker = 26;
                    Engine.leftSoftkey = 100;
                } else if (activeSlot != -1) {
                    if (cellTypes[activeSlot] <= 5) {
                        marker = 38;
                        Engine.leftSoftkey = 87;
                    }
                } else if (cellOccupant[focusIndex] != -1) {
                    byte occupant = cellOccupant[focusIndex];
                    byte ut = unitType[occupant];
                    int health = unitStats[ut * 20 + 8];
                    if (unitHealth[occupant] < health - 4) {
                        marker = 34;
                        Engine.leftSoftkey = 99;
                    } else {
                        marker = 38;
                        Engine.leftSoftkey = 87;
                    }
                }
                if (marker != -1) {
                    mx = cursorCol * 24 + footprintWidth * 24 / 2 + offsetX;
                    my = cursorRow * 24 + difficulty * 24 / 2 + offsetY;
                    drawSprite(marker + (Engine.halfFrame & 3), mx, my, 33);
                }
            }
        }
        int baseX = offsetX;
        int baseY = offsetY;
        int mx = baseX;
        int mi = 0;
        // each message has a remaining time, an x offset and a rising y offset
        for (int slot = 0; slot < 4; slot++) {
            int v;
            if ((v = messageQueue[mi]--) > 0) {
                String text = labels[slot];
                fontWhite.drawAligned(text, mx + 1 + messageQueue[mi + 1], baseY + 1 + messageQueue[mi + 2], 3);
                textFont.drawAligned(text, mx + messageQueue[mi + 1], baseY + messageQueue[mi + 2], 3);
                messageQueue[mi + 2]--;
            }
            mi += 3;
        }
        if ((layers & 2) != 0) {
            int f1 = getSpriteWidth(8);
            drawSprite(8, 0, 0);
            drawPanel(f1, 0, 80, -1, 5, 6);
            int x2 = screenWidth - getSpriteWidth(9);
            drawSprite(9, x2, 0);
            drawPanel(x2 - 60, 0, 60, 7, 5, -1);
            titleFont.drawAligned(String.valueOf(GameMenu.hitsLanded + 1), 16, 18, 3);
            int hudX = f1;
            textArgs[0] = GameMenu.shotsFired / 60;
            textArgs[1] = GameMenu.shotsFired * 24 * 60 / 1440 % 60;
            String timeText = formatText("%d:%02d");
            drawSprite(11, hudX, 12, 6);
            drawSprite(10, hudX + 45, 12, 6);
            drawString(timeText, hudX + 1 + getSpriteWidth(11), 12, 6);
            textFont.drawAligned(String.valueOf(liveUnits), hudX + 45 + 1 + getSpriteWidth(10), 12, 6);
            int scoreX = screenWidth - getSpriteWidth(9);
            formatNumber(GameMenu.totalScore);
            textFont.drawAligned(formatNumber(GameMenu.totalScore), scoreX, 12, 10);
            if (countdownEnabled != 0) {
                drawProgressBar(f1, getSpriteHeight(5), 80, 8, cooldown, countdownStart);
            }
        }
        if ((layers & 4) != 0) {
            int show = 1;
            if (historyMark == -1 || phase == 17 && cellOccupant[focusIndex] != -1) {
                show = 0;
            }
            if (show != 0) {
                if (historyMark != -1) {
                    int hist = historyBuf[historyMark * 5];
                    int bh = getSpriteHeight(5);
                    int w2;
                    if ((w2 = screenWidth - 110) > 200) {
                        w2 = 200;
                    }
                    int y2 = screenHeight - bh;
                    drawPanel(centerX - w2 / 2, y2, w2, 17, 18, 19);
                    int pad = getSpriteWidth(17);
                    int a1;
                    if ((a1 = drawMenuLabel(textFont, null, centerX - w2 / 2 + pad, y2 + bh / 2, w2 - pad * 2, hist, historyText(historyMark), 3, 464)) != 0) {
                        historyMark--;
                    }
                }
                return;
            }
            resetClip();
            int panelW;
            if ((panelW = screenWidth - 102) > 120) {
                panelW = 120;
            }
            int panelX = centerX - panelW / 2;
            byte occ;
            if ((occ = cellOccupant[focusIndex]) != -1) {
                int base = unitType[occ] * 20;
                int icon = unitStats[base + 16];
                int panelY = screenHeight - 16 - 2 - 12 - 2;
                GameMenu.drawShadedPanel(panelX, panelY, panelW, 16, 20, 145, 255);
                drawMenuLabel(textFont, null, panelX + 4, panelY + 8, panelW - 8, icon, null, 2, 21);
                panelY += 18;
                drawHealthBar(panelX, panelY, panelW, 12, unitHealth[occ], unitStats[base + 8]);
            } else if (activeSlot != -1) {
                int py = screenHeight - 16 - 2;
                int icon = 104;
                switch (cellTypes[activeSlot]) {
                case 6:
                    icon = 183;
                    break;
                case 7:
                    icon = 184;
                    break;
                }
                GameMenu.drawShadedPanel(panelX, py, panelW, 16, 20, 145, 255);
                drawMenuLabel(textFont, null, panelX + 4, py + 8, panelW - 8, activeSlot, ResourceLoader.getString(icon), 2, 21);
            } else if ((tileFlags[focusIndex] & 3) != 0) {
                int py = screenHeight - 16 - 2;
                GameMenu.drawShadedPanel(panelX, py, panelW, 16, 20, 145, 255);
                drawMenuLabel(textFont, null, panelX + 4, py + 8, panelW - 8, 107, null, 2, 21);
            }
        }
    }

    private static void markCell(int cell) {
        if ((tileFlags[cell] & 3) == 0) {
            int flag = Engine.randomRange(1, 4);
            tileFlags[cell] |= flag;
            elapsed++;
        }
    }

    private static void clearCellFlag(int cell) {
        if ((tileFlags[cell] & 3) != 0) {
            tileFlags[cell] &= ~3;
            elapsed--;
        }
    }

    private static void drawUnitSprite(int x, int y, int unit) {
        byte kind;
        switch (kind = unitType[unit]) {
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
            int py = y;
            int px = x;
            drawImage(51, px, py);
            drawImage(41, px + 9, py + 23);
            break;
        case 8:
            drawImage(42, x, y);
            break;
        case 9:
            int idx = unit;
            py = y;
            px = x;
            drawImage(43, px, py);
            if (idx != -1) {
                int base = idx << 3;
                for (int k = 0; k < 3; k++) {
                    short part;
                    if ((part = particleData[base++]) != -1) {
                        int dx = px + kickTableX[k << 1];
                        int dy = py + kickTableX[(k << 1) + 1];
                        drawSprite(blockShape[part], dx, dy);
                    }
                }
            }
            break;
        case 10:
            idx = unit;
            py = y;
            px = x;
            drawImage(44, px, py);
            if (idx != -1) {
                int base = idx << 3;
                for (int k = 0; k < 4; k++) {
                    short part;
                    if ((part = particleData[base++]) != -1) {
                        int dx = px + kickTableY[k << 1];
                        int dy = py + kickTableY[(k << 1) + 1];
                        drawSprite(blockShape[part], dx, dy);
                    }
                }
            }
            break;
        case 11:
            drawImage(45, x, y);
            break;
        case 12:
            py = y;
            px = x;
            drawImage(51, px, py);
            drawImage(46, px + 7, py + 23);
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
            idx = unit;
            py = y;
            px = x;
            drawImage(50, px, py);
            if (idx != -1) {
                int base = idx << 3;
                for (int k = 0; k < 4; k++) {
                    short part;
                    if ((part = particleData[base++]) != -1) {
                        int dx = px + shapeOffsetsA[k << 1];
                        int dy = py + shapeOffsetsA[(k << 1) + 1];
                        drawSprite(blockShape[part], dx, dy);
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
            idx = unit;
            py = y;
            px = x;
            drawImage(53, px, py);
            if (idx != -1) {
                int base = idx << 3;
                for (int k = 0; k < 8; k++) {
                    short part;
                    if ((part = particleData[base++]) != -1) {
                        int dx = px + shapeOffsetsB[k << 1];
                        int dy = py + shapeOffsetsB[(k << 1) + 1];
                        drawSprite(blockShape[part], dx, dy);
                    }
                }
            }
            break;
        case 20:
            idx = unit;
            py = y;
            px = x;
            drawImage(54, px, py);
            if (idx != -1) {
                int base = idx << 3;
                for (int k = 0; k < 8; k++) {
                    short part;
                    if ((part = particleData[base++]) != -1) {
                        int dx = px + shapeOffsetsC[k << 1];
                        int dy = py + shapeOffsetsC[(k << 1) + 1];
                        drawSprite(blockShape[part], dx, dy);
                    }
                }
            }
            break;
        case 21:
            drawImage(55, x, y);
            break;
        case 22:
            idx = unit;
            py = y;
            px = x;
            drawImage(56, px, py);
            if (idx != -1) {
                int base = idx << 3;
                for (int k = 0; k < 8; k++) {
                    short part;
                    if ((part = particleData[base++]) != -1) {
                        int dx = px + doorX[k << 1];
                        int dy = py + doorX[(k << 1) + 1];
                        drawSprite(blockShape[part], dx, dy);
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
            drawImage(kind - 24 + 34, x, y);
            break;
        case 27:
        case 28:
            int sub = kind - 27;
            idx = unit;
            py = y;
            px = x;
            drawImage(sub + 58, px, py);
            short part;
            if (idx != -1 && (part = particleData[idx << 3]) != -1) {
                drawSprite(blockShape[part], px - 44, py - 35);
            }
            break;
        case 29:
        case 30:
            drawImage(kind - 29 + 60, x, y);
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
            drawSlot(x, y, unit);
            break;
        }
    }
}
