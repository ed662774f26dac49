final class BattleScreen extends Engine {

    private static void scrollBoard(int mode) {
        fillScreen(0);
        if (mode == 0) {
            drawImage(87, centerX, centerY, 3);
            return;
        }
        drawImage(88, centerX, centerY, 3);
        frameCount++;
        int rowY = Engine.screenHeight - frameCount;
        for (int row = 0; row < textLineCount; row++) {
            if (rowY < Engine.screenHeight && rowY + 17 > 0) {
                // shadow first, then the text itself
                fontBlack.drawAligned(textLines[row], centerX + 1, rowY + 1, 17);
                textFontLight.drawAligned(textLines[row], centerX, rowY, 17);
            }
            rowY += 17;
        }
        leftSoftkey = 96;
    }

    static void update() {
        Engine.beginFrame();

        switch (phase) {
            case 0:
            if (initCount < 2) {
                fillScreen(0);
                textFont.drawCharCode(17, centerX, centerY, 3);
                break;
            }
            drawWorld(2);
            if (renderFade(dayIndex++, 1) != 0) {
                setState(3);
            }
            break;

            case 1:
            fillScreen(0);
            drawImage(88, centerX, centerY, 3);
            stepCount = baseTime;
            for (int wI = 0; wI < 50; ++wI) {
                nextRandom();
                nextRandom();
                nextRandom();
            }
            break;

            case 2:
            scrollBoard(0);
            break;

            case 3:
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

            case 6: {
                drawWorld(2);
                int fbW = 230;
                int fbX = centerX - 115;
                int fbY = panelTop(190);
                int dY = fbX + 115;
                int grp = pendingAction;
                int panelType = menuLayout[comboTimer][1 + (cellIndex << 1)];
                BitmapFont bM = textFont;
                switch (panelType) {
                    case 0: {
                        drawSlotPanel(fbX, fbY, fbW, 190, panelType + 108, grp == 0 ? 112 : 113, 1);
                        fbX += 8;
                        fbW -= 16;
                        int cX = dY - 24 - 12;
                        int cY = fbY + 65;
                        GameMenu.drawShadedPanel(cX - 12, cY - 12, 96, 72, 20, 70, 170);
                        if (grp == 0) {
                            // tile index: low 3 bits = column, the rest = row in a 24px sheet
                            int i = doorY[2];
                            drawImageRegion(31, cX, cY, (i & 7) * 24, (i >> 3) * 24, 24, 24);
                            i = doorY[14];
                            drawImageRegion(31, cX + 24, cY, (i & 7) * 24, (i >> 3) * 24, 24, 24);
                            i = doorY[8];
                            drawImageRegion(31, cX + 48, cY, (i & 7) * 24, (i >> 3) * 24, 24, 24);
                            i = doorY[1];
                            drawImageRegion(31, cX + 24, cY + 24, (i & 7) * 24, (i >> 3) * 24, 24, 24);
                        } else {
                            drawImageRegion(31, cX, cY, 0, 72, 24, 24);
                            drawImageRegion(31, cX + 24, cY, 0, 72, 24, 24);
                            drawImageRegion(31, cX + 48, cY, 0, 72, 24, 24);
                            drawImageRegion(31, cX + 24, cY + 24, 0, 72, 24, 24);
                        }
                        drawMenuLabel(bM, null, fbX, fbY + 126, 214, 105, ResourceLoader.getString(105) + ResourceLoader.getString(106), 6, 5);
                        bM.drawAligned(ResourceLoader.getString(101) + formatNumber(25L), dY, fbY + 141, 17);
                        drawMenuLabel(textFont, null, fbX, fbY + 158, 214, 114, null, 5, 0);
                        leftSoftkey = 89;
                        break;
                    }
                    case 1: {
                        int bOff = grp * 20;
                        drawSlotPanel(fbX, fbY, 230, 190, 108 + comboTimer, unitStats[bOff + 16], 1);
                        fbX += 8;
                        fbW -= 16;
                        int gY = fbY + 60;
                        drawLabel(fbX, gY, 101, 6, formatNumber(unitStats[bOff + 5]));
                        int bU = unitStats[bOff + 11];
                        gY = fbY + 80;
                        int mZ = 80;
                        int wH = 102;
                        int lL = bM.drawCharCode(wH, fbX, gY, 20);
                        lL += 5;
                        int bH = (textFont.getHeight() - getSpriteHeight(14)) / 2;
                        drawSegmentedBar(lL, gY + bH, 14, 15, 4, bU, mZ, 0);
                        gY = fbY + 100;
                        drawLabel(fbX, gY, 103, 7, String.valueOf(unitStats[bOff + 12]));
                        gY = fbY + 120;
                        drawLabel(fbX, gY, 105, 8, String.valueOf(unitStats[bOff + 7]));
                        gY = fbX + 110;
                        int kW = fbY + 55;
                        int mW = gY + 52;
                        int mH = kW + 50;
                        resetClip();
                        GameMenu.drawShadedPanel(gY, kW, 104, 100, 20, 70, 170);
                        gY += 3;
                        setClip(gY, kW, 98, 94);
                        byte uT = buildingFlags[grp];
                        if ((uT & 4) != 0) {
                            int mM = 176;
                            drawTextBox(textFontLight, fontBlack, mM, null, gY, kW, 98, 100, 1);
                            break;
                        }
                        if ((uT & 2) != 0) {
                            byte aR;
                            if ((aR = buildingTimer[grp]) > 0) {
                                drawImage(65, mW, mH, 3);
                                resetClip();
                                drawTextBox(textFontLight, fontBlack, 180, null, gY, kW, 98, 50, 1);
                                int tA = unitStats[bOff + 9];
                                drawProgressBar(mW - 39, mH, 78, 10, tA - aR, tA);
                                break;
                            }
                            drawImage(65, mW, mH, 3);
                            drawTextBox(textFontLight, fontBlack, 178, null, gY, kW, 98, 100, 1);
                            drawMenuLabel(textFontLight, null, fbX, fbY + 158, 214, 179, null, 5, 0);
                            leftSoftkey = 84;
                            break;
                        }
                        int bId;
                        if ((uT & 8) != 0 && (bId = unitStats[bOff + 18]) != -1 && cooldowns[bId + 2] == 0) {
                            String pA = ResourceLoader.getString(177) + ResourceLoader.getString(unitStats[bId * 20 + 16]);
                            drawTextBox(textFontLight, fontBlack, -1, pA, gY, kW, 98, 100, 1);
                            break;
                        }
                        int gR = unitStats[bOff + 17];
                        drawMenuLabel(textFont, null, fbX, fbY + 158, 214, gR, null, 5, 0);
                        setClip(gY, kW, 98, 100);
                        int uI = 37;
                        switch (grp) {
                            case 1: uI = 33; break;
                            case 2: uI = 37; break;
                            case 3: uI = 38; break;
                            case 4: uI = 39; break;
                            case 5: uI = 40; break;
                            case 6: uI = 51; break;
                            case 8: uI = 42; break;
                            case 9: uI = 43; break;
                            case 10: uI = 44; break;
                            case 11: uI = 45; break;
                            case 12: uI = 51; break;
                            case 13: uI = 47; break;
                            case 14: uI = 48; break;
                            case 15: uI = 49; break;
                            case 16: uI = 50; break;
                            case 17: uI = 51; break;
                            case 18: uI = 52; break;
                            case 19: uI = 53; break;
                            case 20: uI = 54; break;
                            case 21: uI = 55; break;
                            case 22: uI = 56; break;
                            case 23: uI = 57; break;
                            case 24: case 25: case 26:
                            uI = grp + 34 - 24;
                            break;
                            case 27: case 28:
                            uI = grp + 58 - 27;
                            break;
                            case 29: case 30:
                            uI = grp + 60 - 29;
                            break;
                            case 31: uI = 62; break;
                            case 32: uI = 63; break;
                            case 33: uI = 64; break;
                        }
                        int iW = ImageCache.getImageWidth(uI);
                        int iH = ImageCache.getImageHeight(uI);
                        int dX;
                        if ((dX = iW - 92) > 0) {
                            // image wider than the box: pan back and forth with the tick
                            int yS = mW - 46;
                            int zO;
                            if ((zO = Engine.frameCounter % (dX << 1)) > dX) {
                                zO = (dX << 1) - zO;
                            }
                            int zY = yS - zO;
                            yS = mH - (iH / 2);
                            drawImage(uI, zY, yS, 20);
                            if (grp == 12) {
                                drawImage(46, zY + 7, yS + 23);
                            }
                            if (grp == 6) {
                                drawImage(41, zY + 9, yS + 23);
                            }
                        } else {
                            int zY = mW - (iW / 2);
                            int yS = mH - (iH / 2);
                            drawImage(uI, zY, yS, 20);
                            if (grp == 12) {
                                drawImage(46, zY + 7, yS + 23);
                            }
                            if (grp == 6) {
                                drawImage(41, zY + 9, yS + 23);
                            }
                        }
                        resetClip();
                        leftSoftkey = 89;
                        break;
                    }
                }
                fbY += 190;
                drawSprite(3, fbX + fbW / 2 - 5, fbY - 4 - Engine.bounceOffset, 10);
                drawSprite(4, fbX + fbW / 2 + 5, fbY - 4 + Engine.bounceOffset, 6);
                addTouchArea(fbX + fbW / 2 - 40, fbY - 4 - 20, 40, 40, 2);
                addTouchArea(fbX + fbW / 2, fbY - 4 - 20, 40, 40, 3);
                rightSoftkey = 85;
                if (selectedIndex == 181) {
                    int sV = unitStats[pendingAction * 20 + 5] / 2;
                    showMessage(Engine.textFont, ResourceLoader.getString(181) + formatNumber(sV), 170, 60);
                    leftSoftkey = 82;
                    rightSoftkey = 83;
                }
                break;
            }

            case 7: {
                drawWorld(3);
                int infoX = centerX - 110;
                int infoY = panelTop(200);
                int panelMidX = infoX + 220 / 2;
                drawSlotPanel(infoX, infoY, 220, 200, 212, -1, 0);
                infoX += 8;
                int idx = focusUnit;
                byte bState = unitType[idx];
                byte state = unitState[idx];
                int statsBase = bState * 20;
                byte level = unitLevel[idx];
                int iconW = getSpriteWidth(2);
                int iconLeftX = infoX + iconW / 2 + 4;
                drawSprite(2, iconLeftX - Engine.bounceOffset, infoY + 40, 3);
                addTouchArea(iconLeftX - 20, infoY + 40 - 20, 40, 40, 4);
                int iconRightX = infoX + 204 - iconW / 2 - 4;
                drawSprite(1, iconRightX + Engine.bounceOffset, infoY + 40, 3);
                addTouchArea(iconRightX - 20, infoY + 40 - 20, 40, 40, 5);
                int textW = 204 - iconW * 2 - 10;
                drawMenuLabel(Engine.textFont, null, infoX + 204 / 2 - textW / 2, infoY + 40, textW, unitStats[statsBase + 16], null, 5, 21);
                if (state == 0) {
                    drawInfoWithBar(infoX, infoY + 25, 204, 200, 220, slotProgress[idx], getProductionTime(bState));
                } else if (state == 6) {
                    drawInfoWithBar(infoX, infoY + 25, 204, 200, 222, slotProgress[idx], getBuildTime(idx));
                } else if (state == 7) {
                    drawInfoWithBar(infoX, infoY + 25, 204, 200, 221, slotProgress[idx], getReloadTime(idx));
                } else {
                    drawWideRow(infoX, infoY + 60, 213, 6,
                            Engine.formatNumber(unitStats[statsBase + 14] * levelBonus[level] / 100));
                    drawWideRow(infoX, infoY + 79, 214, 7,
                            Engine.formatNumber(unitStats[statsBase + 6] * levelBonus[level] / 100));
                    int xpVal = unitStats[statsBase + 11] * levelBonus[level] / 100;
                    int xpW = Engine.getSpriteWidth(14);
                    int xpH = Engine.getSpriteHeight(14);
                    Engine.drawMenuLabel(Engine.textFont, null, infoX, infoY + 98, 200 - xpW * 4, 215, null, 8, 20);
                    drawSegmentedBar(infoX + 204 - xpW * 4, infoY + 98 - xpH / 2, 14, 15, 4, xpVal, 80, 1);
                    int xpVar13 = unitStats[statsBase + 15];
                    if (xpVar13 != 5 && xpVar13 != 3) {
                        int starsX = infoX + 204 - xpW * 3;
                        int starsY = infoY + 136 - xpH / 2;
                        Engine.textFont.drawCharCode(216, infoX, infoY + 136, 6);
                        drawSegmentedBar(starsX, starsY, 14, 15, 3, level, 3, 1);
                    }
                    short hpVar25 = unitHealth[idx];
                    int maxHp = unitStats[statsBase + 8];
                    Engine.textFont.drawCharCode(217, infoX, infoY + 117, 6);
                    int hpBarX = infoX + 204 - 80;
                    int hpBarY = infoY + 117 - 6;
                    GameMenu.drawShadedPanel(hpBarX, hpBarY, 80, 12, 50, 50, 50);
                    GameMenu.drawShadedPanel(hpBarX, hpBarY, hpVar25 * 80 / maxHp, 12, 50, 250, 50);
                    Engine.drawString(new StringBuffer().append(hpVar25 * 100 / maxHp).append("%").toString(),
                            hpBarX + 40, hpBarY + 6, 3);
                    if (infoMode != 0) {
                        int infoMsgId = 0;
                        int infoCost = 0;
                        if (infoMode == 1) {
                            infoMsgId = 218;
                            infoCost = getSellValue(idx);
                        }
                        if (infoMode == 2) {
                            infoMsgId = 219;
                            infoCost = getUpgradeCost(idx);
                        }
                        String costStr = new StringBuffer().append(ResourceLoader.getString(infoMsgId))
                                .append(" (").append(Engine.formatNumber(infoCost)).append(")").toString();
                        int textW2 = 102;
                        if ((textW = Engine.fontBlack.getTextWidth(costStr)) > 90) {
                            textW2 = textW + 12;
                        }
                        GameMenu.drawShadedPanel(panelMidX - textW2 / 2, infoY + 170, textW2, 18, 20, 145, 255);
                        Engine.drawString(costStr, panelMidX, infoY + 170 + 9, 3);
                        if (clickCount > 1) {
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
                if (selectedIndex == 223) {
                    int cV = getUpgradeCost(focusUnit);
                    showMessage(Engine.textFont, ResourceLoader.getString(223) + Engine.formatNumber(cV), 170, 60);
                    leftSoftkey = 82;
                    rightSoftkey = 83;
                } else if (selectedIndex == 224) {
                    int cV = getSellValue(focusUnit);
                    showMessage(Engine.textFont, ResourceLoader.getString(224) + Engine.formatNumber(cV), 170, 60);
                    leftSoftkey = 82;
                    rightSoftkey = 83;
                }
                break;
            }

            case 8: {
                drawWorld(3);
                int fbX = centerX - 110;
                int fbY = panelTop(200);
                int fbW = 220;
                drawSlotPanel(fbX, fbY, fbW, 200, 225,
                        -1, liveUnits > 1 ? 1 : 0);
                fbX += 8;
                int gY = lastMusic;
                textFont.drawCharCode(226, fbX, fbY + 40, 6);
                drawSegmentedBar(fbX + 204 - getSpriteWidth(14) * 4, fbY + 40 - getSpriteHeight(14) / 2, 14, 15, 4, blockFlagE[gY], 80, 1);
                int sL = fbX + 5;
                int bB = fbY + 60;
                textFont.drawCharCode(227, fbX, bB, 6);
                drawHealthBar(sL, bB + 9, 100, 10, blockFlagA[gY], 100);
                bB += 30;
                textFont.drawCharCode(228, fbX, bB, 6);
                drawHealthBar(sL, bB + 9, 100, 10, blockFlagB[gY], 100);
                bB += 30;
                textFont.drawCharCode(229, fbX, bB, 6);
                drawHealthBar(sL, bB + 9, 100, 10, blockFlagC[gY], 100);
                bB += 30;
                textFont.drawCharCode(230, fbX, bB, 6);
                drawHealthBar(sL, bB + 9, 100, 10, blockFlagD[gY], 100);
                bB += 30;
                textFont.drawCharCode(231, fbX, bB, 6);
                int tS2;
                // lifetime in hours: shown in days from 24 on
                if ((tS2 = cellLifetime[gY]) >= 24) {
                    textFont.drawAligned(new StringBuffer().append(String.valueOf(tS2 / 24)).append(ResourceLoader.getString(232)).toString(), fbX + 204, bB, 10);
                } else {
                    textFont.drawAligned(new StringBuffer().append(String.valueOf(tS2)).append(ResourceLoader.getString(233)).toString(), fbX + 204, bB, 10);
                }
                rightSoftkey = 92;
                break;
            }

            case 9:
            drawWorld(3);
            break;

            case 10: {
                drawWorld(2);
                int fbW = 230;
                int fbX = centerX - 115;
                int fbY = panelTop(180);
                int tW = fbW - 16;
                int pX = fbX + 8;
                drawSlotPanel(fbX, fbY, fbW, 180, 183 + chainIndex, -1, 1);
                if (chainIndex == 0 && (flagBits & 0x20000000) != 0 ||
                    chainIndex == 1 && (flagBits & 0x10000000) != 0) {
                    Engine.drawTextBox(Engine.textFont, Engine.fontWhite, 176, null, pX, fbY + 40, tW, 70, 1);
                } else {
                    Engine.textFont.drawAligned(new StringBuffer().append(ResourceLoader.getString(187)).append(" ")
                            .append(rewardTable[chainLimit << 1]).append(ResourceLoader.getString(188)).toString(),
                            pX + tW / 2, fbY + 40 + 9, 3);
                    Engine.textFont.drawAligned(new StringBuffer().append(ResourceLoader.getString(189)).append(" ")
                            .append(Engine.formatNumber(rewardTable[(chainLimit << 1) + 1])).toString(),
                            pX + tW / 2, fbY + 60 + 18 + 9, 3);
                    int btnX = pX + tW / 2;
                    int btnY = fbY + 40 + 2;
                    drawSprite(3, btnX, btnY - Engine.bounceOffset, 33);
                    addTouchArea(btnX - 20, btnY - 40, 40, 40, 2);
                    btnY += 18;
                    drawSprite(4, btnX, btnY + Engine.bounceOffset, 17);
                    addTouchArea(btnX - 20, btnY, 40, 40, 3);
                    leftSoftkey = 84;
                }
                Engine.drawTextBox(Engine.textFont, null, 185 + chainIndex, null, pX, fbY + 110, 174, 62, 0);
                int iconR = 214;
                int iconX = pX + iconR - 35;
                int iconY = fbY + 110 + 11;
                GameMenu.drawShadedPanel(iconX, iconY, 35, 45, 20, 70, 170);
                int iB = 599;
                if (chainIndex == 0 || chainIndex == 2) {
                    iB = 559;
                }
                drawSprite(iB + Engine.frameCounter % 4, iconX + 17, iconY + 22, 3);
                rightSoftkey = 92;
                break;
            }

            case 11: {
                drawWorld(7);
                int iconId = chainIndex == 0 ? 559 : 599;
                int px = cursorCol * 24 + offsetX;
                int py = cursorRow * 24 + offsetY;
                drawSprite(iconId + Engine.frameCounter % 4, px + 12, py + 12, 33);
                leftSoftkey = 96;
                rightSoftkey = 92;
                break;
            }

            case 12:
            case 21:
            drawWorld(2);
            drawMessagePanel();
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
            if ((frameCount -= frameCount / 3) < 3) {
                frameCount = 0;
                renderFade(dayIndex++, 0);
            }
            drawTitle(Engine.titleFont, 246, centerX - frameCount, Engine.screenHeight / 3, 1, 1);
            drawTitle(Engine.titleFont, 247, centerX + frameCount, Engine.screenHeight / 3 + 30, 1, 1);
            leftSoftkey = 96;
            break;

            case 20:
            drawWorld(3);
            if ((frameCount -= frameCount / 3) < 3) {
                frameCount = 0;
                if (GameMenu.popupId == -1) {
                    renderFade(dayIndex++, 0);
                }
            }
            drawTitle(Engine.titleFont, 246, centerX - frameCount, Engine.screenHeight / 3, 1, 1);
            drawTitle(Engine.titleFont, 247, centerX + frameCount, Engine.screenHeight / 3 + 30, 1, 1);
            leftSoftkey = 96;
            break;

            case 22:
            drawWorld(3);
            if ((frameCount -= frameCount / 3) < 3) {
                frameCount = 0;
                dayIndex++;
            }
            if (dayIndex < 0) {
                drawTitle(Engine.titleFont, 244, centerX - frameCount, centerY - 15, 0, 1);
                drawTitle(Engine.titleFont, 245, centerX + frameCount, centerY + 15, 0, 1);
                break;
            }
            if (renderFade(dayIndex, 0) != 0) {
                setState(23);
            }
            break;

            case 24:
            scrollBoard(1);
            break;

        }
        if (paused) {
            // two jittering bands across the screen at one and two thirds of its height
            int rowY = Engine.screenHeight / 3;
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

}
