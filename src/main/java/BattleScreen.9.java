final class BattleScreen extends Engine {
    // Direction offsets as (dx, dy) pairs.
    private static int[] directions = {0, -1, 1, 0, 0, 1, -1, 0};
    private static boolean initialized = false;
    private static int level = 1;
    private static int phase;
    private static int currentMapId;
    static int mapWidth;
    private static int height;
    private static byte[] cellState;
    private static byte[] cellOccupant;
    static int viewX;
    static int viewY;
    private static int cameraX;
    private static int cameraY;
    private static int cursorCol;
    private static int cursorRow;
    private static int[] tileFlags = null;
    private static int elapsed = 0;
    private static int bonusLimit;
    private static byte[] unitType = new byte[100];
    private static byte[] unitState = new byte[100];
    private static byte[] unitLevel = new byte[100];
    private static short[] unitX = new short[100];
    private static short[] unitY = new short[100];
    private static short[] unitAngle = new short[100];
    private static short[] unitProgress = new short[100];
    private static short[] unitTimer = new short[100];
    private static byte[] unitFlags = new byte[100];
    private static short[] unitPath = new short[800];
    private static short[] unitHealth = new short[100];
    private static byte[] slotKinds = new byte[34];
    private static byte[] slotStates = new byte[34];
    private static byte[] buildingType = new byte[200];
    private static byte[] buildingState = new byte[200];
    private static byte[] buildingLevel = new byte[200];
    private static short[] buildingTimer = new short[200];
    private static int[] buildingX = new int[200];
    private static int[] buildingY = new int[200];
    private static int[] buildingTarget = new int[200];
    private static int[] buildingValue = new int[200];
    private static short[] buildingAngle = new short[200];
    private static short[] buildingProgress = new short[200];
    private static short[] buildingCooldown = new short[200];
    private static short[] buildingHealth = new short[200];
    private static int[] buildingIncome;
    private static byte[] buildingUpgrade = new byte[200];
    private static byte[] buildingMode = new byte[200];
    private static byte[] buildingOwner = new byte[200];
    private static byte[] buildingDirection = new byte[200];
    private static byte[] buildingFrame = new byte[200];
    private static byte[] buildingMark = new byte[200];
    private static int lowTierBuildings;
    private static int highTierBuildings;
    private static int rating;
    private static int selectionX;
    private static int selectionY;
    private static int[] counters = new int[14];
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static int bonusD;
    static int difficulty;
    private static int[] campaignData;
    private static int[] entityList;
    private static int entityCount;
    private static int messageCursor;
    private static int messageDelay;
    private static int messageState;
    private static int[] messageTexts;
    private static int[] messageData;
    private static int messageCount;
    private static int messageScroll;
    private static int messageSelection;
    private static int financePage;
    private static int[] history;
    private static int historyScroll;
    private static int historySelection;
    private static int historyCount;
    private static int historyMark;
    private static int target;
    private static int[] specialScript100;
    private static int[] specialScript101;
    private static int[] specialScript102;
    private static int[] levelScript0;
    private static int[] levelScript1;
    private static int[] levelScript2;
    private static int[] levelScript3;
    private static int[] levelScript4;
    private static int[] levelScript5;
    private static int[] levelScript6;
    private static int[] levelScript7;
    private static int[] levelScript8;
    private static int[] levelScript9;
    private static int[] defaultScript;
    private static int scriptId;
    private static int scriptStep;
    private static int[] currentScript;
    private static int[] scriptState;
    private static int[] scriptVars;

    private static void drawWideRow(int x, int y, int labelId, int style, String value) {
        int valueX = 204 - Engine.boldFont.stringWidth(value);
        Engine.drawLabel(Engine.boldFont, null, x, y, valueX - 4, labelId, null, style, 20);
        Engine.boldFont.drawString(value, x + valueX, y, 6);
    }

    private static void drawInfoWithBar(int x, int y, int w, int h, int textId, int remaining, int total) {
        Engine.drawTextBox(Engine.boldFont, Engine.plainFont, textId, null, x, y + 25, 204, 89, 1);
        drawProgressBar(x + 102 - 40, y + 100, 80, 10, total - remaining, total);
    }

    private static void drawHealthBar(int x, int y, int w, int h, int value, int max) {
        GameCanvas.fillRect(x, y, w, h, 50, 50, 50);
        w -= 2;
        // Fill colour shifts from red to green as the value rises.
        GameCanvas.fillRect(x + 1, y + 1, w * value / max, h - 2, 250 - value * 200 / max, 50 + value * 200 / max, 50);
    }

    static int saveState(int[] data, int pos) {
        int cells = mapWidth * height;
        data[pos++] = mapWidth;
        data[pos++] = height;
        pos = Engine.writeArray(cellState, data, pos, cells);
        pos = Engine.writeArray(cellOccupant, data, pos, cells);
        pos = Engine.writeArray(tileFlags, data, pos, cells);
        pos = Engine.writeArray(unitType, data, pos, 100);
        pos = Engine.writeArray(unitState, data, pos, 100);
        pos = Engine.writeArray(unitLevel, data, pos, 100);
        pos = Engine.writeArray(unitX, data, pos, 100);
        pos = Engine.writeArray(unitY, data, pos, 100);
        pos = Engine.writeArray(unitAngle, data, pos, 100);
        pos = Engine.writeArray(unitProgress, data, pos, 100);
        pos = Engine.writeArray(unitHealth, data, pos, 100);
        pos = Engine.writeArray(unitTimer, data, pos, 100);
        pos = Engine.writeArray(unitFlags, data, pos, 100);
        pos = Engine.writeArray(unitPath, data, pos, 800);
        pos = Engine.writeArray(slotKinds, data, pos, 34);
        pos = Engine.writeArray(slotStates, data, pos, 34);
        pos = Engine.writeArray(buildingType, data, pos, 200);
        pos = Engine.writeArray(buildingState, data, pos, 200);
        pos = Engine.writeArray(buildingLevel, data, pos, 200);
        pos = Engine.writeArray(buildingTimer, data, pos, 200);
        pos = Engine.writeArray(buildingX, data, pos, 200);
        pos = Engine.writeArray(buildingY, data, pos, 200);
        pos = Engine.writeArray(buildingTarget, data, pos, 200);
        pos = Engine.writeArray(buildingValue, data, pos, 200);
        pos = Engine.writeArray(buildingAngle, data, pos, 200);
        pos = Engine.writeArray(buildingProgress, data, pos, 200);
        pos = Engine.writeArray(buildingCooldown, data, pos, 200);
        pos = Engine.writeArray(buildingHealth, data, pos, 200);
        pos = Engine.writeArray(buildingIncome, data, pos, 200);
        pos = Engine.writeArray(buildingUpgrade, data, pos, 200);
        pos = Engine.writeArray(buildingMode, data, pos, 200);
        pos = Engine.writeArray(buildingOwner, data, pos, 200);
        pos = Engine.writeArray(buildingDirection, data, pos, 200);
        pos = Engine.writeArray(buildingFrame, data, pos, 200);
        pos = Engine.writeArray(buildingMark, data, pos, 200);
        pos = Engine.writeArray(campaignData, data, pos, 71);
        data[pos++] = selectionX;
        data[pos++] = selectionY;
        data[pos++] = rating;
        data[pos++] = lowTierBuildings;
        data[pos++] = elapsed;
        data[pos++] = viewX;
        data[pos++] = viewY;
        data[pos++] = cursorCol;
        data[pos++] = cursorRow;
        data[pos++] = currentMapId;
        pos = Engine.writeArray(history, data, pos, 50);
        data[pos++] = historyCount;
        data[pos++] = historyMark;
        data[pos++] = scriptId;
        data[pos++] = scriptStep;
        pos = Engine.writeArray(scriptState, data, pos, 4);
        pos = Engine.writeArray(scriptVars, data, pos, 5);
        data[pos++] = messageCount;
        pos = Engine.writeArray(messageData, data, pos, 10);
        pos = Engine.writeArray(messageTexts, data, pos, 10);
        data[pos++] = messageCursor;
        data[pos++] = messageDelay;
        data[pos++] = messageState;
        data[pos++] = difficulty;
        pos = Engine.writeArray(counters, data, pos, 14);
        data[pos++] = bonusLimit;
        data[pos++] = bonusA;
        data[pos++] = bonusB;
        data[pos++] = bonusC;
        data[pos++] = bonusD;
        return pos;
    }

    static int loadState(int[] data, int pos) {
        try {
            setSize(data[pos++], data[pos++]);
            int cells = mapWidth * height;
            pos = Engine.readArray(data, cellState, pos, cells);
            pos = Engine.readArray(data, cellOccupant, pos, cells);
            pos = Engine.readIntArray(data, tileFlags, pos, cells);
            pos = Engine.readArray(data, unitType, pos, 100);
            pos = Engine.readArray(data, unitState, pos, 100);
            pos = Engine.readArray(data, unitLevel, pos, 100);
            pos = Engine.readArray(data, unitX, pos, 100);
            pos = Engine.readArray(data, unitY, pos, 100);
            pos = Engine.readArray(data, unitAngle, pos, 100);
            pos = Engine.readArray(data, unitProgress, pos, 100);
            pos = Engine.readArray(data, unitHealth, pos, 100);
            pos = Engine.readArray(data, unitTimer, pos, 100);
            pos = Engine.readArray(data, unitFlags, pos, 100);
            pos = Engine.readArray(data, unitPath, pos, 800);
            pos = Engine.readArray(data, slotKinds, pos, 34);
            pos = Engine.readArray(data, slotStates, pos, 34);
            pos = Engine.readArray(data, buildingType, pos, 200);
            pos = Engine.readArray(data, buildingState, pos, 200);
            pos = Engine.readArray(data, buildingLevel, pos, 200);
            pos = Engine.readArray(data, buildingTimer, pos, 200);
            pos = Engine.readIntArray(data, buildingX, pos, 200);
            pos = Engine.readIntArray(data, buildingY, pos, 200);
            pos = Engine.readIntArray(data, buildingTarget, pos, 200);
            pos = Engine.readIntArray(data, buildingValue, pos, 200);
            pos = Engine.readArray(data, buildingAngle, pos, 200);
            pos = Engine.readArray(data, buildingProgress, pos, 200);
            pos = Engine.readArray(data, buildingCooldown, pos, 200);
            pos = Engine.readArray(data, buildingHealth, pos, 200);
            pos = Engine.readIntArray(data, buildingIncome, pos, 200);
            pos = Engine.readArray(data, buildingUpgrade, pos, 200);
            pos = Engine.readArray(data, buildingMode, pos, 200);
            pos = Engine.readArray(data, buildingOwner, pos, 200);
            pos = Engine.readArray(data, buildingDirection, pos, 200);
            pos = Engine.readArray(data, buildingFrame, pos, 200);
            pos = Engine.readArray(data, buildingMark, pos, 200);
            pos = Engine.readIntArray(data, campaignData, pos, 71);
            selectionX = data[pos++];
            selectionY = data[pos++];
            rating = data[pos++];
            lowTierBuildings = data[pos++];
            elapsed = data[pos++];
            viewX = data[pos++];
            viewY = data[pos++];
            cursorCol = data[pos++];
            cursorRow = data[pos++];
            currentMapId = data[pos++];
            pos = Engine.readIntArray(data, history, pos, 50);
            historyCount = data[pos++];
            historyMark = data[pos++];
            selectScript(scriptId = data[pos++]);
            scriptStep = data[pos++];
            pos = Engine.readIntArray(data, scriptState, pos, 4);
            pos = Engine.readIntArray(data, scriptVars, pos, 5);
            messageCount = data[pos++];
            pos = Engine.readIntArray(data, messageData, pos, 10);
            pos = Engine.readIntArray(data, messageTexts, pos, 10);
            messageCursor = data[pos++];
            messageDelay = data[pos++];
            messageState = data[pos++];
            difficulty = data[pos++];
            pos = Engine.readIntArray(data, counters, pos, 14);
            bonusLimit = data[pos++];
            bonusA = data[pos++];
            bonusB = data[pos++];
            bonusC = data[pos++];
            bonusD = data[pos++];
            moveFocusTo(cursorCol, cursorRow);
            setViewOrigin(viewX, viewY);
            viewX = cameraX;
            viewY = cameraY;
            int[] list = entityList;
            int count = 0;
            lowTierBuildings = 0;
            highTierBuildings = 0;
            // Units are listed with an offset of 200 so they can be told apart from buildings.
            for (int index = 0; index < 100; index++) {
                if (unitType[index] != -1) {
                    list[count++] = index + 200;
                }
            }
            for (int index = 0; index < 200; index++) {
                if (buildingType[index] != -1) {
                    list[count++] = index;
                    if (buildingType[index] < 6) {
                        lowTierBuildings++;
                    } else {
                        highTierBuildings++;
                    }
                }
            }
            entityCount = count;
            for (int pass = 0; pass < entityCount / 10; pass++) {
                sortSlotsByY();
            }
            handleCommand(3);
            return pos;
        } catch (Exception ex) {
            return -1;
        }
    }

    private static void drawPanelFrame(int x, int y, int w, int h, int titleId, int arrows) {
        Engine.drawFrame(x, y, 220, 190, 42, 1);
        Engine.drawImage(43, x + 110, y + Engine.imageWidth(42) / 3, 33);
        int top = y + Engine.imageWidth(42) / 3;
        int innerHeight = 190 - Engine.imageWidth(42) / 3;
        int lineHeight = Engine.plainFont.getHeight();
        if (titleId >= 0) {
            int titleWidth = 184;
            if ((arrows & 1) != 0) {
                titleWidth = 184 - (2 + Engine.imageWidth(2));
            }
            Engine.drawLabel(Engine.plainFont, null, x + (220 - titleWidth) / 2, top, titleWidth, titleId, null, 4, 5);
            Engine.resetClip();
            Engine.drawLine(x + 110 - 73, top + lineHeight, x + 110 + 73, top + lineHeight, 13412983);
        }
        int arrowY = top + lineHeight / 2;
        int leftX = x + 18;
        // Bit 1: left/right arrows, bit 2: up arrow, bit 4: down arrow.
        if ((arrows & 1) != 0) {
            Engine.drawImage(2, leftX - Engine.arrowOffset, arrowY, 3);
            Engine.addTouchArea(leftX - 20, arrowY - 20, 40, 40, 4);
            int rightX = x + 220 - 18;
            Engine.drawImage(1, rightX + Engine.arrowOffset, arrowY, 3);
            Engine.addTouchArea(rightX - 20, arrowY - 20, 40, 40, 5);
        }
        int bottomY = arrowY + (innerHeight - lineHeight);
        int arrowX = x + 110 - 3;
        if ((arrows & 2) != 0) {
            Engine.drawImage(3, arrowX, bottomY - Engine.arrowOffset, 10);
            Engine.addTouchArea(arrowX - 40, bottomY - 20, 40, 40, 2);
        }
        if ((arrows & 4) != 0) {
            arrowX += 6;
            Engine.drawImage(4, arrowX, bottomY + Engine.arrowOffset, 6);
            Engine.addTouchArea(arrowX, bottomY - 20, 40, 40, 3);
        }
    }

    private static void clearMessages() {
        for (int index = 0; index < 10; index++) {
            messageTexts[index] = -1;
            messageData[index] = -1;
        }
        messageCount = 0;
        messageState = 0;
        messageCursor = 0;
    }

    private static void drawMessagePanel() {
        int x = Engine.centerX - 110;
        int y = panelTop(190);
        int arrows = 0;
        if (messageCount > 1) {
            if (messageSelection > 0) {
                arrows = 2;
            }
            if (messageSelection < messageCount - 1) {
                arrows |= 4;
            }
        }
        drawPanelFrame(x, y, 220, 190, 234, arrows);
        x += 18;
        y += 45;
        if (messageScroll > messageSelection) {
            messageScroll = messageSelection;
        }
        if (messageSelection >= messageScroll + 5) {
            messageScroll = messageSelection - 5 + 1;
        }
        int end;
        if ((end = messageScroll + 5) > messageCount) {
            end = messageCount;
        }
        for (int row = messageScroll; row < end; row++) {
            if (row == messageSelection) {
                GameCanvas.fillRect(x, y, 184, 25, 125, 80, 40);
                Engine.drawLabel(Engine.boldFont, null, x + 2, y + 12, 180, messageTexts[row], null, 5, 17);
            } else {
                Engine.drawLabel(Engine.plainFont, null, x + 2, y + 12, 180, messageTexts[row], null, 6, 49);
            }
            Engine.addTouchArea(x, y, 184, 25, row + 10);
            y += 25;
        }
        if (phase == 21) {
            Engine.actionSoftKey = 96;
            return;
        }
        Engine.backSoftKey = 85;
    }

    private static void drawPanelRow(int x, int y, int labelId, int style, String value) {
        int valueX = 184 - Engine.plainFont.stringWidth(value);
        Engine.drawLabel(Engine.plainFont, null, x, y, valueX - 4, labelId, null, style, 4);
        Engine.plainFont.drawString(value, x + valueX, y, 20);
    }

    private static void drawStatsPanel() {
        int x = Engine.centerX - 110;
        int y = panelTop(190);
        drawPanelFrame(x, y, 220, 190, 190, 1);
        x += 18;
        y += 45;
        Engine.drawLabel(Engine.plainFont, null, x, y, 100, 192, null, 5, 4);
        drawSegmentedBar(x + 220 - 36 - 4 * Engine.imageWidth(14), y + Engine.plainFont.getHeight() / 2 - Engine.imageHeight(14) / 2, 14, 15, 4, rating / 256, 80, 1);
        int total = 0;
        for (int index = 0; index < 100; index++) {
            if (unitState[index] == 2) {
                switch (unitType[index]) {
                    case 0:
                    case 1:
                        total += unitStats[unitType[index] * 20 + 12];
                        break;
                    default:
                        break;
                }
            }
        }
        y += 16;
        drawPanelRow(x, y, 193, 6, String.valueOf(total));
        y += 16;
        drawPanelRow(x, y, 194, 7, String.valueOf(lowTierBuildings));
        y += 16;
        drawPanelRow(x, y, 195, 8, Engine.formatNumber(GameCanvas.money));
        Engine.backSoftKey = 85;
    }

    private static void drawFinancePanel() {
        int x = Engine.centerX - 110;
        int y = panelTop(190);
        drawPanelFrame(x, y, 220, 190, 196, 7);
        x += 18;
        y += 45;
        int[] report = GameCanvas.currentReport;
        Engine.backSoftKey = 85;
        switch (financePage) {
            case 0:
                {
                    Engine.plainFont.drawText(197, x + 92, y, 17);
                    y += 16;
                    drawPanelRow(x, y, 201, 5, Engine.formatNumber(GameCanvas.money));
                    int assets = 0;
                    for (int index = 0; index < 100; index++) {
                        byte type;
                        if ((type = unitType[index]) != -1 && type != 0) {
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
                    Engine.plainFont.drawText(198, x + 92, y, 17);
                    report = GameCanvas.currentReport;
                    break;
                }
            case 2:
                {
                    Engine.plainFont.drawText(199, x + 92, y, 17);
                    report = GameCanvas.previousReport;
                    break;
                }
            case 3:
                {
                    Engine.plainFont.drawText(200, x + 92, y, 17);
                    report = GameCanvas.olderReport;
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

    private static void addHistoryEntry(int textId, int x, int y, int param, int flags) {
        int[] entries = history;
        // Entries are 5 ints each, newest first; the oldest falls off the end.
        int from = 44;
        int to = 49;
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
        if (historyMark < historyCount - 1) {
            historyMark++;
        }
    }

    private static String historyText(int index) {
        int base = index * 5;
        int textId = history[base];
        int flags = history[base + 4];
        String text = Texts.get(textId);
        if ((flags & 1) != 0) {
            text = new StringBuffer().append(text).append(Texts.get(history[base + 3])).toString();
        } else if ((flags & 2) != 0) {
            Engine.textArgs[0] = history[base + 3];
            text = Engine.formatText(text);
        }
        return text;
    }

    private static void drawHistoryPanel() {
        int x = Engine.centerX - 110;
        int y = panelTop(190);
        int arrows = 0;
        if (historyCount > 1) {
            if (historySelection > 0) {
                arrows = 2;
            }
            if (historySelection < historyCount - 1) {
                arrows |= 4;
            }
        }
        drawPanelFrame(x, y, 220, 190, 191, arrows);
        x += 18;
        y += 45;
        if (historyScroll > historySelection) {
            historyScroll = historySelection;
        }
        if (historySelection >= historyScroll + 5) {
            historyScroll = historySelection - 5 + 1;
        }
        for (int row = 0; row < 5; row++) {
            int entry;
            if ((entry = row + historyScroll) < historyCount) {
                String text = historyText(entry);
                if (entry == historySelection) {
                    Engine.resetClip();
                    GameCanvas.fillRect(x, y, 184, 25, 125, 80, 40);
                    Engine.drawLabel(Engine.boldFont, null, x + 2, y + 12, 180, entry, text, 5, 16);
                } else {
                    Engine.drawLabel(Engine.plainFont, null, x + 2, y + 12, 180, entry, text, 6, 48);
                }
            }
            Engine.addTouchArea(x, y, 184, 25, entry + 10);
            y += 25;
        }
        if (historyCount > 0) {
            Engine.actionSoftKey = 95;
        }
        Engine.backSoftKey = 85;
    }

    static void enterWithTarget(int newTarget) {
        handleCommand(0);
        target = newTarget;
    }

    private static void selectScript(int id) {
        switch (id) {
            case -1:
                currentScript = defaultScript;
                break;
            case 0:
                currentScript = levelScript0;
                break;
            case 1:
                currentScript = levelScript1;
                break;
            case 2:
                currentScript = levelScript2;
                break;
            case 3:
                currentScript = levelScript3;
                break;
            case 4:
                currentScript = levelScript4;
                break;
            case 5:
                currentScript = levelScript5;
                break;
            case 6:
                currentScript = levelScript6;
                break;
            case 7:
                currentScript = levelScript7;
                break;
            case 8:
                currentScript = levelScript8;
                break;
            case 9:
                currentScript = levelScript9;
                break;
            case 100:
                currentScript = specialScript100;
                break;
            case 101:
                currentScript = specialScript101;
                break;
            case 102:
                currentScript = specialScript102;
                break;
            default:
                break;
        }
        scriptId = id;
        scriptStep = 0;
        for (int index = 0; index < 4; index++) {
            scriptState[index] = -1;
        }
        scriptState[0] = 0;
    }
}
