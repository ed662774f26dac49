/**
 * Runs the front-end menus, the per-frame loop, sound requests, saving and loading of options and
 * games, a money ledger with day and month history, and a queue of text popups, all through static
 * state shared with Engine and BattleScreen. Input from keys and pointer callbacks goes first to
 * an open popup, then to handleMenuKey while a menu state is active, or to BattleScreen in state
 * 3. setMenu fills Engine.menuItems with string ids and picks a layout, which drawMenu renders
 * each frame from updateFrame. tick reveals popup text and turns pendingSound into playback. The
 * static initializer must allocate settings and the stat arrays before the constructor loads
 * options.cfg into them.
 */
final class GameMenu extends Engine {
    /**
     * Id of the sound last started by tick, or -1 when none; setPaused uses it to restart a
     * looping track after a pause.
     */
    private static int currentSound = -1;
    /**
     * Sound request that tick consumes: -1 means nothing pending, -2 means stop every player, any
     * other value is a resource id to start.
     */
    private static int pendingSound = -1;
    private static boolean loopSound = false;
    /**
     * Top-level mode: 1 draws menus over the title image, 2 draws menus over the world, 3 hands
     * drawing and input to BattleScreen; states 7 to 10 also route keys to handleMenuKey.
     */
    private static int menuState;
    /**
     * Layout and item set chosen by the last setMenu call; drawMenu and handleMenuKey both branch
     * on it.
     */
    private static int menuType;
    private static int selectedId;
    private static int animTick;
    private static int animFrame;
    /**
     * 0 when play started from the level list (menu 9) and 1 from the free-play list (menu 17);
     * saved in slot 7 of the savegame.
     */
    private static int playMode;
    static int money;
    private static int optionA;
    private static int difficulty;
    private static int scrollTop;
    /**
     * Three stored option slots; slot 0 holds the result of the last saveGame, and a nonzero value
     * adds the continue item 30 to menu 16.
     */
    private static int[] settings;
    static int unlockedLevels;
    static int freePlayUnlocked;
    /**
     * Thirty blocks of ten category slots, newest day in slots 0 to 9; slot 2 of a block sums
     * income and slot 6 sums spending.
     */
    static int[] dailyStats;
    /**
     * Twelve blocks of ten slots with the same layout as dailyStats, newest month first.
     */
    static int[] monthlyStats;
    /**
     * Running totals per category, fed from each finished day by shiftDailyStats.
     */
    static int[] totalStats;
    static int hour;
    static int minuteOfDay;
    static int day;
    static int month;
    static int year;
    private static final int[] paletteBright;
    private static final int[] paletteDark;
    /**
     * Ring buffer of popup requests, five ints per entry, so it holds twenty entry slots; equal
     * head and tail mean it is empty.
     */
    private static int[] popupQueue;
    private static int queueHead;
    private static int queueTail;
    private static String[] popupLines;
    private static int lineCount;
    static int popupId;
    private static int popupIcon;
    private static int popupFlags;
    private static int popupX;
    private static int popupY;
    private static int popupLeft;
    private static int popupTop;
    /**
     * Index in popupLines of the first of the up to three lines currently shown.
     */
    private static int textPage;
    /**
     * Number of characters revealed so far on the current page, shared across its lines.
     */
    private static int textCharBudget;
    /**
     * Set to 1 by updateFrame once the budget exceeds the page text, which lets a confirm key turn
     * the page instead of just revealing text.
     */
    private static int textDone;
    /**
     * Percentage size for bubble popups, refreshed each tick from Engine.computeScale; 100 draws
     * them at 200 by 50 pixels.
     */
    private static int popupScale;

    GameMenu() {
        // Fonts are built before anything else so the text aliases below and the splash menu can
        // use them.
        Engine.fontBlack = new BitmapFont(78, 79, 0, 0, 0);
        Engine.fontWhite = new BitmapFont(78, 79, 255, 255, 255);
        Engine.fontLargeWhite = new BitmapFont(80, 81, 255, 255, 255);
        Engine.fontLargeBlack = new BitmapFont(80, 81, 0, 0, 0);
        Engine.fontSymbols = new BitmapFont(-82, 83, 0, 0, 0);
        Engine.textFont = Engine.fontBlack;
        Engine.textFontLight = Engine.fontWhite;
        Engine.menuFont = Engine.fontLargeWhite;
        Engine.titleFont = Engine.fontLargeWhite;
        Engine.spriteTable = ResourceLoader.readBytes(25, null, 0, 0, 0);
        // Starts in title mode on the splash animation (menu type 0) with nothing preselected.
        menuState = 1;
        setMenu(0, -1);
        int[] options = ResourceLoader.readRecordStore("options.cfg");
        // A missing or short options record throws here, leaving the defaults from the static
        // initializer; any slots read before the failure keep their loaded values.
        try {
            settings[0] = options[0];
            settings[1] = options[1];
            settings[2] = options[2];
            unlockedLevels = options[3];
            Engine.language = options[4];
            Engine.speedLevel = options[5];
            difficulty = options[6];
            // Slot 7 of the record is not read back; optionA is forced to 0.
            optionA = 0;
            freePlayUnlocked = options[8];
        } catch (Exception ex) {
        }
        // Written back at once, so the first run creates options.cfg from the defaults.
        saveOptions();
    }

    /**
     * Draws a bevelled rounded box: a bright rim at 150 percent of the color, an inner fill at 75
     * percent inset by one pixel, then the base color over the top half. For the highlight color
     * 20,145,255 the rim is 30,217,255 (blue 382 clamped to 255) and the inner fill is 15,108,191.
     */
    static void drawShadedPanel(int x, int y, int w, int h, int red, int green, int blue) {
        Engine.resetClip();
        // Each channel is clamped after scaling so an input above 170 cannot overflow into the
        // next channel of the packed RGB value.
        int brightR = (red * 150) / 100;
        int brightG = (green * 150) / 100;
        int brightB = (blue * 150) / 100;
        if (brightR > 255) {
            brightR = 255;
        }
        if (brightG > 255) {
            brightG = 255;
        }
        if (brightB > 255) {
            brightB = 255;
        }
        Engine.fillRoundRect(x, y, w, h, 8, 8, (brightR << 16) | (brightG << 8) | brightB);
        int darkR = (red * 75) / 100;
        int darkG = (green * 75) / 100;
        int darkB = (blue * 75) / 100;
        x++;
        y++;
        w -= 2;
        h -= 2;
        Engine.fillRoundRect(x, y, w, h, 8, 8, (darkR << 16) | (darkG << 8) | darkB);
        // The first clip keeps the base fill to the top quarter; the second fill is shifted up by
        // half the height and clipped from the quarter line, so the base color reaches down to the
        // middle and the lower half stays dark.
        Engine.setClip(x, y, w, h / 4);
        Engine.fillRoundRect(x, y, w, h, 8, 8, (red << 16) | (green << 8) | blue);
        Engine.setClip(x, (y + (h / 4)), w, h);
        Engine.fillRoundRect(x, (y - (h / 2)), w, h, 8, 8, (red << 16) | (green << 8) | blue);
    }

    private static void drawHighlight(int x, int y, int w, int h) {
        drawShadedPanel(x, y, w, h, 20, 145, 255);
    }

    /**
     * Renders the current menu type, then any confirmation message on top, and sets the softkey
     * labels that match the screen.
     */
    private static void drawMenu() {
        int imageWidth;
        int imageHeight;
        Engine.beginFrame();
        if (menuState == 1) {
            imageWidth = ImageCache.getImageWidth(86);
            imageHeight = ImageCache.getImageHeight(86);
            // Clears to black only when the title image does not cover the whole screen, so no old
            // pixels show around it.
            if ((Engine.screenWidth > imageWidth) || (Engine.screenHeight > imageHeight)) {
                Engine.fillScreen(0);
            }
            // A title image taller than the screen is pinned to the top edge; otherwise it is
            // centered.
            if (Engine.screenHeight < imageHeight) {
                Engine.drawImage(86, Engine.centerX, 0, 17);
            } else {
                Engine.drawImage(86, Engine.centerX, Engine.centerY, 3);
            }
        }
        if (Engine.messageId == 0) {
            switch (menuType) {
                // Splash: shows images 84 then 85 for 21 frames each and moves to menu 2 when
                // animFrame passes 1; a key press adds 20 to animTick to cut the wait short.
                case 0:
                    Engine.fillScreen(16777215);
                    Engine.drawImage((84 + animFrame), Engine.centerX, Engine.centerY, 3);
                    animTick++;
                    if (animTick > 20) {
                        animTick = 0;
                        animFrame++;
                        if (animFrame > 1) {
                            setMenu(2, -1);
                        }
                    }
                    break;

                case 2:
                    // Panel grows 17 pixels per wrapped line plus 24 of padding; with 5 lines it
                    // is 109 high, centered in the screen height minus a 24-pixel bottom strip.
                    int panelH = (24 + (17 * Engine.textLineCount));
                    int panelY = ((Engine.screenHeight - panelH) - 24) / 2;
                    BattleScreen.drawTitledPanel((Engine.centerX - 100), panelY, 200, panelH, -1, -1, 0);
                    Engine.drawTextArea((Engine.centerX - 100), panelY + 12, 200, panelH - 24, 2);
                    Engine.leftSoftkey = 82;
                    Engine.rightSoftkey = 83;
                    break;

                case 3:
                    // The prompt is drawn only on odd quarterFrame values, so it blinks with a
                    // four-frame period.
                    if ((Engine.quarterFrame & 1) != 0) {
                        Engine.drawTextBox(Engine.fontLargeWhite, Engine.fontLargeBlack, 18, null, 5, 5,
                                Engine.screenWidth - 10, Engine.screenHeight - 10, 6);
                    }
                    // Area id 0 covers the whole screen, and onPointerDown turns a hit on id 0
                    // into confirm key 10.
                    Engine.addTouchArea(0, 0, Engine.screenWidth, Engine.screenHeight, 0);
                    break;

                case 6:
                    // Each option row is 40 pixels: 20 for the label and 20 for three indicator
                    // cells, plus 20 of padding; two rows give 100.
                    int listH = 20 + ((2 * Engine.itemCount) * 20);
                    int listY = ((Engine.screenHeight - 24) - listH) / 2;
                    BattleScreen.drawTitledPanel((Engine.centerX - 100), listY, 200, listH, -1, -1, 0);
                    Engine.leftSoftkey = Engine.emptySoftkey;
                    Engine.rightSoftkey = 85;
                    listY += 10;
                    for (int row = 0; row < Engine.itemCount; row++) {
                        if (row == Engine.selectedIndex) {
                            drawHighlight((Engine.centerX - 100) + 13, listY, (200 - 26), 40);
                            Engine.menuFont.drawTextById(Engine.menuItems[row], Engine.centerX, listY + 20, 33);
                        } else {
                            Engine.menuFont.drawTextById(Engine.menuItems[row], Engine.centerX, listY + 20, 33);
                        }
                        // Touch ids for rows start at 10 so they do not clash with ids 0 to 5,
                        // which onPointerDown maps to softkeys and arrows.
                        Engine.addTouchArea((Engine.centerX - 100) + 13, listY, (200 - 26), 40, row + 10);
                        listY += 20;
                        int cellX = Engine.centerX - 9;
                        for (int cell = 0; cell < 3; cell++) {
                            Engine.resetClip();
                            if (Engine.menuItems[row] == 40) {
                                // Sound cells are bars of height 6, 9 and 12, filled yellow for
                                // each cell index below soundLevel, so level 0 shows all three
                                // empty.
                                int barH = (cell + 2) * 3;
                                Engine.fillRect((cellX), (listY + 3) + 12 - barH, 5, barH, 0);
                                if (cell < Engine.soundLevel) {
                                    Engine.fillRect((cellX) + 1, (listY + 4) + 12 - barH, 3, barH - 2, 16768831);
                                }
                            } else if (Engine.menuItems[row] == 41) {
                                Engine.fillRect(cellX, listY + 3, 5, 12, 0);
                                // Speed cells use <=, so at speedLevel 0 one cell is already lit
                                // and at 2 all three are.
                                if (cell <= Engine.speedLevel) {
                                    Engine.fillRect((cellX) + 1, (listY + 4), 3, 10, 16768831);
                                }
                            } else if (Engine.menuItems[row] == 42) {
                                Engine.drawNumber(((int[]) null)[Engine.language] + 1, Engine.centerX, listY + 9, 3);
                            }
                            cellX += 7;
                        }
                        listY += 20;
                    }
                    break;

                case 7:
                case 8:
                    // Text panel is screen height minus 48, capped at 250; the wrapped text starts
                    // 37 pixels below its top and gets 49 pixels less height, which leaves room
                    // for the title.
                    if ((panelH = Engine.screenHeight - 48) > 250) {
                        panelH = 250;
                    }
                    panelY = ((Engine.screenHeight - panelH) - 24) / 2;
                    BattleScreen.drawTitledPanel((Engine.centerX - 100), panelY, 200, panelH, selectedId, -1, 0);
                    panelY += 37;
                    panelH -= 49;
                    Engine.drawTextArea((Engine.centerX - 100), panelY, 200, panelH, 2);
                    Engine.rightSoftkey = 85;
                    break;

                default:
                    // Plain list: 20 pixels per item plus 26 of padding, and with more than six
                    // items a fixed window of six rows plus space for two scroll arrows.
                    panelH = 26 + (Engine.itemCount * 20);
                    int visible = Engine.itemCount;
                    int scrollStep = Engine.getSpriteHeight(3);
                    if (Engine.itemCount > 6) {
                        panelH = 146 + (scrollStep * 2);
                        // Moves the window so the selection stays visible: with 8 items, scrollTop
                        // 0 and selectedIndex 7, scrollTop becomes 2 and rows 2 to 7 are shown.
                        if (Engine.selectedIndex >= (scrollTop + 6)) {
                            scrollTop = (Engine.selectedIndex - 6) + 1;
                        }
                        if (Engine.selectedIndex < scrollTop) {
                            scrollTop = Engine.selectedIndex;
                        }
                        visible = 6;
                    } else {
                        scrollTop = 0;
                    }
                    panelY = ((Engine.screenHeight - 24) - panelH) / 2;
                    Engine.leftSoftkey = 84;
                    Engine.rightSoftkey = 85;
                    // The main menu (4) and language menu (1) have no back target, so their right
                    // softkey is left empty.
                    if ((menuType == 4) || (menuType == 1)) {
                        Engine.rightSoftkey = Engine.emptySoftkey;
                    }
                    BattleScreen.drawTitledPanel((Engine.centerX - 100), panelY, 200, panelH, -1, -1, 0);
                    if (Engine.itemCount > 6) {
                        // scroll arrows above and below the visible rows
                        int upperY = ((panelY + 13) + scrollStep);
                        Engine.drawSprite(3, Engine.centerX, (upperY - Engine.bounceOffset), 33);
                        // Arrow areas use ids 2 and 3, which onPointerDown maps to the up and down
                        // keys 13 and 14.
                        Engine.addTouchArea((Engine.centerX - 40), (upperY - 40), 80, 40, 2);
                        int lowerY = ((panelY + panelH) - 13) - scrollStep;
                        Engine.drawSprite(4, Engine.centerX, (lowerY + Engine.bounceOffset), 17);
                        Engine.addTouchArea((Engine.centerX - 40), lowerY, 80, 40, 3);
                        Engine.resetClip();
                        panelY += scrollStep;
                    }
                    int centerX = Engine.centerX;
                    panelY += 13;
                    for (int row = 0; row < visible; row++) {
                        // Row indices are offset by scrollTop so the highlight and touch ids refer
                        // to absolute item positions.
                        if ((row + scrollTop) == Engine.selectedIndex) {
                            drawHighlight((centerX - 100) + 13 - 1, panelY, 176, 20);
                            Engine.drawMenuLabel(Engine.menuFont, null, (centerX - 85), panelY + 10, 170,
                                    Engine.menuItems[(row + scrollTop)], null, 5, 21);
                        } else {
                            Engine.drawMenuLabel(Engine.menuFont, null, (centerX - 85), panelY + 10, 170,
                                    Engine.menuItems[(row + scrollTop)], null, 6, 49);
                        }
                        Engine.addTouchArea((centerX - 100), panelY, 200, 20, (row + 10) + scrollTop);
                        panelY += 20;
                    }
                    break;
            }
        }
        if (Engine.messageId != 0) {
            BattleScreen.drawMessageBox(Engine.fontLargeWhite, ResourceLoader.getString(Engine.messageId), 170, 60);
            // Messages 54, 55 and 56 are acknowledgements with one button; the others ask for a
            // choice with both softkeys.
            if ((Engine.messageId == 54) || (Engine.messageId == 55) || (Engine.messageId == 56)) {
                Engine.leftSoftkey = 96;
                Engine.rightSoftkey = Engine.emptySoftkey;
            } else {
                Engine.leftSoftkey = 82;
                Engine.rightSoftkey = 83;
            }
        }
    }

    /**
     * Resets selection, fills Engine.menuItems with string ids for the given type, and then
     * preselects the item whose id equals arg, so returning from a submenu highlights the entry
     * that opened it; an arg of -1 matches nothing and leaves the first item selected.
     */
    static void setMenu(int type, int arg) {
        int[] items = Engine.menuItems;
        // Marks the first slot empty, so a type that adds no items leaves a sentinel rather than a
        // stale id.
        items[0] = -1;
        Engine.selectedIndex = 0;
        Engine.itemCount = 0;
        menuType = type;
        switch (type) {
            case 0:
                animTick = 0;
                animFrame = 0;
                break;

            case 1:
                for (int i = 0; i <= 0; i++) {
                    items[Engine.itemCount++] = ((int[]) null)[i];
                }
                if ((arg >= 0) && (arg <= 0)) {
                    arg = ((int[]) null)[arg];
                }
                break;

            case 2:
                Engine.textLineCount = Engine.wrapText(ResourceLoader.getString(48), Engine.fontWhite, 176,
                        Engine.textLines, null);
                break;

            case 4:
                items[Engine.itemCount++] = 23;
                items[Engine.itemCount++] = 24;
                items[Engine.itemCount++] = 25;
                items[Engine.itemCount++] = 26;
                // The more-games entry appears only when a URL is configured.
                if (Engine.moreGamesUrl != null) {
                    items[Engine.itemCount++] = 27;
                }
                items[Engine.itemCount++] = 28;
                break;

            case 5:
                items[Engine.itemCount++] = 57;
                items[Engine.itemCount++] = 58;
                items[Engine.itemCount++] = 59;
                items[Engine.itemCount++] = 60;
                items[Engine.itemCount++] = 61;
                items[Engine.itemCount++] = 62;
                items[Engine.itemCount++] = 63;
                items[Engine.itemCount++] = 29;
                break;

            case 6:
                items[Engine.itemCount++] = 40;
                items[Engine.itemCount++] = 41;
                break;

            case 7:
                // Type 7 returns before the preselection loop, as it has no items to pick from.
                Engine.textLineCount = Engine.wrapText(ResourceLoader.getString(43) + GameMidlet.version
                        + ResourceLoader.getString(44), Engine.fontBlack, 176, Engine.textLines, null);
                Engine.textScroll = 0;
                return;

            case 8:
                // For type 8, arg is the string id of the text to show.
                Engine.textLineCount = Engine.wrapText(ResourceLoader.getString(arg), Engine.fontBlack, 176,
                        Engine.textLines, null);
                Engine.textScroll = 0;
                break;

            case 9:
                for (int i = 0; i < 10; i++) {
                    // Lists one entry per unlocked level, ids 272 upward, and overwrites arg so
                    // the highest unlocked level is preselected; with unlockedLevels 2 the list is
                    // 272, 273, 274 and back item 29, with 274 highlighted.
                    if (i <= unlockedLevels) {
                        items[Engine.itemCount++] = i + 272;
                        arg = i + 272;
                    }
                }
                items[Engine.itemCount++] = 29;
                break;

            case 10:
            case 15:
                items[Engine.itemCount++] = 45;
                // menuType was already set to type above, so the save entry 46 is added only for
                // type 10 and omitted for type 15.
                if (menuType == 10) {
                    items[Engine.itemCount++] = 46;
                }
                items[Engine.itemCount++] = 25;
                items[Engine.itemCount++] = 24;
                items[Engine.itemCount++] = 47;
                break;

            case 11:
                items[Engine.itemCount++] = 73;
                items[Engine.itemCount++] = 74;
                items[Engine.itemCount++] = 76;
                items[Engine.itemCount++] = 78;
                items[Engine.itemCount++] = 77;
                items[Engine.itemCount++] = 79;
                break;

            case 12:
                items[Engine.itemCount++] = 45;
                break;

            case 14:
                items[Engine.itemCount++] = 29;
                break;

            case 16:
                // The continue item appears only after a save has succeeded, as recorded in
                // settings[0].
                if (settings[0] != 0) {
                    items[Engine.itemCount++] = 30;
                }
                items[Engine.itemCount++] = 31;
                items[Engine.itemCount++] = 32;
                items[Engine.itemCount++] = 29;
                break;

            case 17:
                for (int i = 0; i < 3; i++) {
                    items[Engine.itemCount++] = i + 269;
                }
                items[Engine.itemCount++] = 29;
                break;
        }
        // If arg occurs more than once, the last matching position wins.
        for (int i = 0; i < Engine.itemCount; i++) {
            if (Engine.menuItems[i] == arg) {
                Engine.selectedIndex = i;
            }
        }
    }

    /**
     * Applies one logical key to the current menu or open message: 5, 10 and 12 confirm; 11 goes
     * back; 2 and 13 move up; 8 and 14 move down; 4 and 15 decrease or scroll up; 6 and 16
     * increase or scroll down; 17 leaves menu 11.
     */
    private static void handleMenuKey(int key) {
        // While a message is shown, only confirm and back are handled, and every other key is
        // swallowed.
        if (Engine.messageId != 0) {
            if ((key == 5) || (key == 12) || (key == 10)) {
                switch (Engine.messageId) {
                    case 50:
                        menuState = 1;
                        setMenu(4, -1);
                        break;

                    case 51:
                        menuState = 3;
                        break;

                    case 52:
                        saveOptions();
                        GameMidlet.state = 3;
                        break;

                    // Saving stores the success flag in settings[0] and persists options, then
                    // swaps straight to acknowledgement 54 without clearing the message, so the
                    // box stays up.
                    case 53:
                        settings[0] = saveGame();
                        saveOptions();
                        BattleScreen.messageGrowStep = 0;
                        Engine.messageId = 54;
                        return;

                    case 54:
                        menuState = 3;
                        break;
                }
                Engine.messageId = 0;
                return;
            } else if (key == 11) {
                switch (Engine.messageId) {
                    case 53:
                    case 54:
                        menuState = 3;
                        break;
                }
                Engine.messageId = 0;
                // Set when the more-games request succeeded; cleared here before the second
                // platform call.
                if (Engine.exitAfterRequest) {
                    Engine.exitAfterRequest = false;
                    try {
                        GameMidlet.instance.platformRequest(null);
                    } catch (Exception ex) {
                    }
                }
            }
            return;
        }
        // Any key on the blinking prompt stops current sound and opens the main menu.
        if (menuType == 3) {
            pendingSound = -2;
            setMenu(4, -1);
            return;
        }
        switch (key) {
            case 2:
            case 13:
                Engine.selectedIndex--;
                // Selection wraps from the first item to the last.
                if (Engine.selectedIndex < 0) {
                    Engine.selectedIndex = Engine.itemCount - 1;
                }
                // The language list applies each highlighted language at once so the menu redraws
                // in it.
                if (menuType == 1) {
                    Engine.setLanguage(Engine.selectedIndex);
                }
                break;

            case 4:
            case 15:
                if (menuType == 6) {
                    switch (Engine.menuItems[Engine.selectedIndex]) {
                        case 40:
                            // Adding 4 before the modulo keeps the result non-negative, since
                            // Java's % keeps the dividend's sign: level 0 becomes 3. Speed wraps
                            // the same way with 3.
                            Engine.soundLevel = ((Engine.soundLevel - 1) + 4) % 4;
                            // Dropping sound to 0 requests a full stop; any other level plays
                            // sample 93 as feedback.
                            if (Engine.soundLevel == 0) {
                                pendingSound = -2;
                            } else {
                                playSound(93, false);
                            }
                            break;

                        case 41:
                            Engine.speedLevel = ((Engine.speedLevel - 1) + 3) % 3;
                            break;

                        case 42:
                            Engine.setLanguage(0);
                            break;
                    }
                } else {
                    Engine.textScroll--;
                }
                break;

            case 5:
            case 10:
            case 12:
                switch (menuType) {
                    case 0:
                            animTick += 20;
                            break;

                    case 1:
                            Engine.setLanguage(Engine.selectedIndex);
                            setMenu(2, -1);
                            break;

                    // Confirming the sound prompt turns sound on at level 1; the back key on the
                    // same menu sets it to 0 instead.
                    case 2:
                            setMenu(3, -1);
                            Engine.soundLevel = 1;
                            playSound(93, false);
                            break;

                    case 6:
                        if (menuType == 6) {
                            switch (Engine.menuItems[Engine.selectedIndex]) {
                                case 40:
                                    Engine.soundLevel = (Engine.soundLevel + 1) % 4;
                                    if (Engine.soundLevel == 0) {
                                        pendingSound = -2;
                                    } else {
                                        playSound(93, false);
                                    }
                                    break;

                                case 41:
                                    Engine.speedLevel = (Engine.speedLevel + 1) % 3;
                                    break;

                                case 42:
                                    Engine.setLanguage(0);
                                    break;
                            }
                        }
                        break;

                    case 9:
                            if (Engine.menuItems[Engine.selectedIndex] == 29) {
                                setMenu(16, 31);
                            } else {
                                Engine.clearInput();
                                // Level items start at id 272 in order, so the list position
                                // doubles as the script number.
                                BattleScreen.startScript(Engine.selectedIndex);
                                menuState = 3;
                                playMode = 0;
                            }
                            break;

                    case 17:
                            if (Engine.menuItems[Engine.selectedIndex] == 29) {
                                setMenu(16, 32);
                            } else {
                                Engine.clearInput();
                                // Free-play scripts are numbered from 100 so they do not collide
                                // with level scripts.
                                BattleScreen.startScript(100 + Engine.selectedIndex);
                                menuState = 3;
                                playMode = 1;
                            }
                            break;
                    default:

                        // Guards the item lookup on an empty list.
                        if (Engine.itemCount <= 0) {
                            break;
                        }
                        switch (Engine.menuItems[Engine.selectedIndex]) {
                            case 23:
                                    setMenu(16, 30);
                                    break;

                            case 24:
                                    setMenu(6, -1);
                                    break;

                            case 25:
                                // In menu states 7 to 10 the help entry shows one fixed text per
                                // state; elsewhere it opens the help topic list.
                                switch (menuState) {
                                    case 7:
                                        setMenu(8, 72);
                                        break;

                                    case 8:
                                        setMenu(8, 73);
                                        break;

                                    case 9:
                                        setMenu(8, 74);
                                        break;

                                    case 10:
                                        setMenu(8, 75);
                                        break;

                                    default:
                                        setMenu(5, -1);
                                        break;
                                }
                                break;

                            case 26:
                                    selectedId = Engine.menuItems[Engine.selectedIndex];
                                    setMenu(7, -1);
                                    break;

                            case 27:
                                    try {
                                        if (GameMidlet.instance.platformRequest(Engine.moreGamesUrl)) {
                                            Engine.messageId = 52;
                                            BattleScreen.messageGrowStep = 0;
                                            Engine.exitAfterRequest = true;
                                        }
                                    } catch (Exception ex) {
                                    }
                                    break;

                            case 28:
                                    Engine.messageId = 52;
                                    BattleScreen.messageGrowStep = 0;
                                    break;

                            case 29:
                                switch (menuType) {
                                    case 5:
                                        setMenu(menuState == 1 ? 4 : 10, 25);
                                        break;

                                    case 14:
                                        setMenu(16, 33);
                                        break;

                                    case 16:
                                        setMenu(4, 23);
                                        break;
                                }
                                break;

                            case 30:
                                // A failed load shows message 55, returns to the main menu and
                                // clears the saved-game flag so continue disappears.
                                if (loadGame() == 0) {
                                    Engine.messageId = 55;
                                    BattleScreen.messageGrowStep = 0;
                                    setMenu(4, -1);
                                    settings[0] = 0;
                                } else {
                                    menuState = 3;
                                }
                                break;

                            case 31:
                                    setMenu(9, -1);
                                    break;

                            case 32:
                                    if (freePlayUnlocked == 0) {
                                        Engine.messageId = 56;
                                        BattleScreen.messageGrowStep = 0;
                                    } else {
                                        setMenu(17, -1);
                                    }
                                    break;

                            case 33:
                                    setMenu(14, -1);
                                    break;

                            case 45:
                                // In the pause menu reached from options (type 15) this item acts
                                // like the back key; in type 10 it resumes play.
                                if (menuType == 15) {
                                    handleMenuKey(11);
                                } else {
                                    menuState = 3;
                                }
                                break;

                            case 46:
                                Engine.messageId = 53;
                                BattleScreen.messageGrowStep = 0;
                                break;

                            case 47:
                                Engine.messageId = 50;
                                BattleScreen.messageGrowStep = 0;
                                break;

                            case 57:
                            case 58:
                            case 59:
                            case 60:
                            case 61:
                            case 62:
                            case 63:
                            case 64:
                                // Remembers the topic so backing out of its text reselects it; the
                                // text id is the list position plus 65.
                                Engine.lastChoice = Engine.menuItems[Engine.selectedIndex];
                                selectedId = Engine.menuItems[Engine.selectedIndex];
                                setMenu(8, Engine.selectedIndex + 65);
                                break;

                            case 73:
                                menuState = 3;
                                BattleScreen.setPhase(6);
                                break;

                            case 74:
                                menuState = 3;
                                BattleScreen.setPhase(10);
                                break;

                            case 76:
                                menuState = 3;
                                BattleScreen.setPhase(13);
                                break;

                            case 77:
                                menuState = 3;
                                BattleScreen.setPhase(15);
                                break;

                            case 78:
                                menuState = 3;
                                BattleScreen.setPhase(12);
                                break;

                            case 79:
                                menuState = 3;
                                break;
                        }
                        break;
                }
                break;

            case 6:
            case 16:
                if (menuType == 6) {
                    switch (Engine.menuItems[Engine.selectedIndex]) {
                        case 40:
                            Engine.soundLevel = (Engine.soundLevel + 1) % 4;
                            if (Engine.soundLevel == 0) {
                                pendingSound = -2;
                            } else {
                                playSound(93, false);
                            }
                            break;

                        case 41:
                            Engine.speedLevel = (Engine.speedLevel + 1) % 3;
                            break;

                        case 42:
                            Engine.setLanguage(0);
                            break;
                    }
                } else {
                    Engine.textScroll++;
                }
                break;

            case 8:
            case 14:
                Engine.selectedIndex++;
                if (Engine.selectedIndex >= Engine.itemCount) {
                    Engine.selectedIndex = 0;
                }
                if (menuType == 1) {
                    Engine.setLanguage(Engine.selectedIndex);
                }
                break;

            case 11:
                switch (menuType) {
                    case 2:
                        Engine.soundLevel = 0;
                        setMenu(3, -1);
                        break;

                    case 5:
                        setMenu(menuState == 1 ? 4 : 10, 25);
                        break;

                    // Leaving options returns to the menu matching menuState, with item 24
                    // reselected, and persists the changed settings.
                    case 6:
                        switch (menuState) {
                            case 1:
                                setMenu(4, 24);
                                break;

                            case 2:
                                setMenu(10, 24);
                                break;

                            case 3:
                            default:
                                setMenu(15, 24);
                                break;
                        }
                        saveOptions();
                        break;

                    case 7:
                        setMenu(4, 26);
                        break;

                    // Help text opened from states 7 to 10 returns to the type 15 menu; otherwise
                    // it returns to the topic list with the last topic selected.
                    case 8:
                        switch (menuState) {
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                setMenu(15, 25);
                                break;

                            default:
                                setMenu(5, Engine.lastChoice);
                                break;
                        }
                        break;

                    case 9:
                        setMenu(16, 31);
                        break;

                    case 10:
                        menuState = 3;
                        break;

                    case 11:
                        menuState = 3;
                        break;

                    case 14:
                        setMenu(16, 33);
                        break;

                    // Back from the type 15 menu in states 7 to 10 advances menuState by 4; other
                    // states leave it unchanged.
                    case 15:
                        switch (menuState) {
                            case 7:
                                menuState = 11;
                                break;

                            case 8:
                                menuState = 12;
                                break;

                            case 9:
                                menuState = 13;
                                break;

                            case 10:
                                menuState = 14;
                                break;
                        }
                        break;

                    case 16:
                        setMenu(4, 23);
                        break;

                    case 17:
                        setMenu(16, 32);
                        break;
                }
                break;

            case 17:
                if (menuType == 11) {
                    menuState = 3;
                }
                break;
        }
    }

    static void setMenuState(int state) {
        menuState = state;
    }

    /**
     * Clears the clock, money, popup queue and stat history for a fresh or about-to-be-loaded
     * game; setting popupId to -1 drops any popup on screen.
     */
    static void resetState() {
        menuType = 0;
        money = 0;
        popupId = -1;
        currentSound = -1;
        BattleScreen.minuteOfHour = 0;
        hour = 0;
        minuteOfDay = 0;
        day = 0;
        month = 0;
        year = 0;
        for (int i = 0; i < 100; i++) {
            popupQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
        loopSound = false;
        for (int i = 0; i < 300; i++) {
            dailyStats[i] = 0;
        }
        for (int i = 0; i < 120; i++) {
            monthlyStats[i] = 0;
        }
        for (int i = 0; i < 10; i++) {
            totalStats[i] = 0;
        }
        BattleScreen.resetPark();
    }

    /**
     * Writes the nine option slots in the same order the constructor reads them.
     */
    static void saveOptions() {
        int[] data = new int[9];
        data[0] = settings[0];
        data[1] = settings[1];
        data[2] = settings[2];
        data[3] = unlockedLevels;
        data[4] = Engine.language;
        data[5] = Engine.speedLevel;
        data[6] = difficulty;
        data[7] = 0;
        data[8] = freePlayUnlocked;
        ResourceLoader.writeRecordStore("options.cfg", data);
    }

    /**
     * Packs the game into an 8000-int record: slot 0 is the format marker 1, slots 1 to 7 hold the
     * clock, money and playMode, then the three stat arrays, then BattleScreen state. Returns 1
     * only when the write succeeds; any exception returns 0.
     */
    private static int saveGame() {
        try {
            int[] data = new int[8000];
            data[0] = 1;
            data[1] = hour;
            data[2] = minuteOfDay;
            data[3] = day;
            data[4] = month;
            data[5] = year;
            data[6] = money;
            data[7] = playMode;
            // packArray returns the next free offset, which chains each block directly after the
            // previous one.
            int offset = Engine.packArray(dailyStats, data, 8, 300);
            offset = Engine.packArray(monthlyStats, data, offset, 120);
            BattleScreen.saveState(data, Engine.packArray(totalStats, data, offset, 10));
            if (ResourceLoader.writeRecordStore("savegame", data) == 0) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Clears state first, then restores fields in the exact order saveGame wrote them; returns 0
     * for a record without marker 1 or on any exception, possibly after resetState has wiped the
     * current game.
     */
    private static int loadGame() {
        try {
            resetState();
            int[] data;
            if ((data = ResourceLoader.readRecordStore("savegame"))[0] != 1) {
                return 0;
            }
            hour = data[1];
            minuteOfDay = data[2];
            day = data[3];
            month = data[4];
            year = data[5];
            money = data[6];
            playMode = data[7];
            int offset = Engine.unpackArray(data, dailyStats, 8, 300);
            offset = Engine.unpackArray(data, monthlyStats, offset, 120);
            BattleScreen.loadState(data, Engine.unpackArray(data, totalStats, offset, 10));
            return 1;
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Only records a request for tick to carry out. A looping request for the sound already
     * current is ignored, so calling this every frame does not restart the music.
     */
    static void playSound(int soundId, boolean loop) {
        if (currentSound == soundId && loop) {
            return;
        }
        pendingSound = soundId;
        loopSound = loop;
    }

    /**
     * Per-frame update: sets the frame rate, advances popup text and park simulation unless
     * paused, then applies any sound request. Exceptions are swallowed so one bad frame does not
     * stop the loop.
     */
    static void tick() {
        int soundId;
        SoundPlayer player;
        try {
            // Frame rate is 10, 13 or 16 for speed levels 0, 1 and 2.
            MainCanvas.frameRate = 10 + (Engine.speedLevel * 3);
            if (!MainCanvas.paused) {
                // Mode 0 reveals two more popup characters per tick, or starts a queued popup when
                // none is shown.
                advancePopup(0);
                popupScale = Engine.computeScale(0, 100);
                switch (menuState) {
                    case 3:
                        BattleScreen.updatePark();
                        break;
                }
            }
            // The stop request runs before the start branch, so -2 never reaches the player
            // lookup.
            if (pendingSound == -2) {
                SoundPlayer.stopAll();
                currentSound = -1;
                pendingSound = -1;
                loopSound = false;
            }
            if (pendingSound != -1) {
                // The request becomes current even with sound muted, so nothing plays but
                // setPaused and playSound still see the id.
                currentSound = pendingSound;
                pendingSound = -1;
                if (Engine.soundLevel > 0) {
                    soundId = currentSound;
                    // Players are cached by resource id in a linked list; a new one is pushed on
                    // the front and reused for later requests.
                    for (player = SoundPlayer.playerList; player != null; player = player.next) {
                        if (player.resourceId == soundId) {
                            break;
                        }
                    }
                    if (player == null) {
                        player = new SoundPlayer();
                        player.resourceId = soundId;
                        player.next = SoundPlayer.playerList;
                        SoundPlayer.playerList = player;
                    }
                    // Passes 200 for looping requests and 1 for one-shots.
                    player.play(loopSound ? 200 : 1);
                }
            }
            SoundPlayer.processState();
        } catch (Exception ex) {
        }
    }

    /**
     * On pause, stops all players and sets SoundPlayer.state to 2; on resume, only a looping sound
     * is re-requested, so an interrupted one-shot stays silent.
     */
    static void setPaused(boolean paused) {
        if (MainCanvas.paused == paused) {
            return;
        }
        MainCanvas.paused = paused;
        if (paused) {
            SoundPlayer.state = 2;
            SoundPlayer.stopAll();
        } else if (currentSound != -1) {
            if (loopSound) {
                pendingSound = currentSound;
            }
        }
    }

    /**
     * Confirm keys reveal the page at once or turn it; back closes the popup and shows the next
     * queued one.
     */
    private static void handlePopupKey(int key) {
        switch (key) {
            case 5:
            case 10:
            case 12:
                advancePopup(1);
                break;

            case 11:
                advancePopup(2);
                break;
        }
    }

    static void handleKeyPress(int key) {
        // An open popup takes every key press, so menus and play see nothing until it closes.
        if (popupId != -1) {
            handlePopupKey(key);
            return;
        }
        switch (menuState) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                handleMenuKey(key);
                break;

            case 3:
                BattleScreen.handleKeyPress(key);
                break;
        }
    }

    static void handleKeyRelease(int key) {
        switch (menuState) {
            case 3:
                BattleScreen.handleKeyRelease(key);
                break;
        }
    }

    /**
     * Turns a touch into logical keys: hit area 0 acts as confirm 10 and area 1 as back 11, both
     * marking the gesture consumed with pointerMode 2 so the drag and release handlers ignore it.
     * Areas 2 to 5 become keys 13 to 16, and row areas from 10 only move the selection; activation
     * waits for release.
     */
    final void onPointerDown(int x, int y) {
        Engine.pointerStartX = x;
        Engine.pointerStartY = y;
        Engine.swipeDirection = -1;
        Engine.pointerMode = 0;
        int hit;
        if ((hit = Engine.hitTest(x, y)) == 0) {
            handleKeyPress(10);
            Engine.pointerMode = 2;
            return;
        }
        if (hit == 1) {
            handleKeyPress(11);
            Engine.pointerMode = 2;
            return;
        }
        switch (menuState) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                switch (hit) {
                    case 2:
                        handleKeyPress(13);
                        break;

                    case 3:
                        handleKeyPress(14);
                        break;

                    case 4:
                        handleKeyPress(15);
                        break;

                    case 5:
                        handleKeyPress(16);
                        break;

                    default:
                        int index = hit - 10;
                        if ((Engine.selectedIndex != index) && (index >= 0) && (index < Engine.itemCount)) {
                            Engine.selectedIndex = index;
                        }
                        break;
                }
                break;

            case 3:
                BattleScreen.handlePointerDown(x, y);
                break;
        }
        return;
    }

    /**
     * Detects swipes with a 30-pixel step and moves the stored start point by one step each time,
     * so a long drag yields repeated swipes: starting at x 100, a move to 65 gives dx -35,
     * direction 0, and a new start of 70.
     */
    static void onPointerDragged(int x, int y) {
        if (Engine.pointerMode == 2) {
            return;
        }
        int dx = x - Engine.pointerStartX;
        int dy = y - Engine.pointerStartY;
        if (dx < -30) {
            Engine.pointerStartX -= 30;
            Engine.swipeDirection = 0;
        } else if (dx > 30) {
            Engine.pointerStartX += 30;
            Engine.swipeDirection = 1;
        } else if (dy < -30) {
            Engine.pointerStartY -= 30;
            Engine.swipeDirection = 2;
        } else if (dy > 30) {
            Engine.pointerStartY += 30;
            Engine.swipeDirection = 3;
        } else {
            Engine.swipeDirection = -1;
        }
        // Swipe direction is still updated while a popup is open, but selection and play input are
        // not.
        if (popupId != -1) {
            return;
        }
        int hit = Engine.hitTest(x, y);
        switch (menuState) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                int index;
                // Dragging across rows moves the highlight with the finger.
                if (((index = hit - 10) >= 0) && (index < Engine.itemCount)) {
                    Engine.selectedIndex = index;
                }
                break;

            case 3:
                BattleScreen.handlePointerDrag(x, y);
                break;
        }
    }

    /**
     * A release anywhere advances an open popup. Otherwise, a release over a row confirms the
     * current selection with key 12, unless the touch was already consumed as a softkey press.
     */
    final void onPointerReleased(int x, int y) {
        if (popupId != -1) {
            handlePopupKey(12);
            return;
        }
        if (Engine.pointerMode == 2) {
            return;
        }
        int hit = Engine.hitTest(x, y);
        switch (menuState) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                int index;
                if (((index = hit - 10) >= 0) && (index < Engine.itemCount)) {
                    handleKeyPress(12);
                }
                break;

            case 3:
                BattleScreen.handlePointerUp(x, y);
                break;
        }
        Engine.pointerMode = 0;
    }

    /**
     * Adds to money and to both the category slot and the income total (slot 2) of the current day
     * and month blocks.
     */
    static void earn(int amount, int category) {
        money += amount;
        dailyStats[category] += amount;
        dailyStats[2] += amount;
        monthlyStats[category] += amount;
        monthlyStats[2] += amount;
    }

    /**
     * Subtracts from money but adds the positive amount to the category slot and the spending
     * total (slot 6), so spending is tracked as positive figures.
     */
    static void spend(int amount, int category) {
        money -= amount;
        dailyStats[category] += amount;
        dailyStats[6] += amount;
        monthlyStats[category] += amount;
        monthlyStats[6] += amount;
    }

    /**
     * Starts a new day: copies from the end backwards so no block is overwritten before it is
     * read, moving each ten-slot block one place older and dropping slots 290 to 299. Today's
     * figures, now also in slots 10 to 19, are added to totalStats and slots 0 to 9 are cleared.
     */
    static void shiftDailyStats() {
        int dst = 299;
        int src = 289;
        while (src >= 0) {
            dailyStats[dst--] = dailyStats[src--];
        }
        for (int slot = 0; slot < 10; slot++) {
            totalStats[slot] += dailyStats[slot];
            dailyStats[slot] = 0;
        }
    }

    /**
     * Same shift for the twelve month blocks, without any running totals.
     */
    static void shiftMonthlyStats() {
        int dst = 119;
        int src = 109;
        while (src >= 0) {
            monthlyStats[dst--] = monthlyStats[src--];
        }
        for (int slot = 0; slot < 10; slot++) {
            monthlyStats[slot] = 0;
        }
    }

    static void updateFrame() {
        // Derives timers from the frame count: at frame 10 halfFrame is 5, quarterFrame 2, blinkOn
        // true and bounceOffset 2; bounceOffset cycles 0, 1, 2, changing every other frame.
        Engine.halfFrame = ++Engine.frameCounter >> 1;
        Engine.quarterFrame = Engine.frameCounter >> 2;
        Engine.blinkOn = (Engine.quarterFrame & 1) == 0;
        Engine.bounceOffset = Engine.halfFrame % 3;
        switch (menuState) {
            case 1:
                drawMenu();
                break;

            case 2:
                BattleScreen.drawWorld(2);
                drawMenu();
                break;

            case 3:
                BattleScreen.drawScreen();
                break;
        }
        Engine.endFrame();
        Engine.resetClip();
        // The popup is drawn after the screen content, so it overlays menus and play.
        if (popupId != -1) {
            int left;
            int y;
            int lineLimit = 3;
            int width;
            int height;
            // Flag value -1 means a full-width banner at the bottom; anything else is a 200 by 50
            // speech bubble with a tail at popupX, popupY.
            if (popupFlags != -1) {
                int anchorX, anchorY;
                width = 200 * popupScale / 100;
                height = 50 * popupScale / 100;
                // Flag 4 keeps screen coordinates; otherwise positions are in world space and are
                // offset by the current view.
                if ((popupFlags & 4) != 0) {
                    // popup fixed to the screen
                    anchorX = popupX;
                    anchorY = popupY;
                    left = popupLeft;
                    y = popupTop;
                } else {
                    // popup placed in world coordinates
                    anchorX = popupX - BattleScreen.viewX;
                    anchorY = popupY - BattleScreen.viewY;
                    left = popupLeft - BattleScreen.viewX;
                    y = popupTop - BattleScreen.viewY;
                }
                // A bubble partly off the left edge is pulled in to a 10-pixel margin; the right
                // edge is handled the same way, and the follow-up shift keeps the tail anchor
                // inside the bubble.
                if ((left < 10) && (left + 200 > 0)) {
                    left = 10;
                    int shift;
                    if ((shift = (anchorX - 5 - 20) - 0) < 0) {
                        left -= shift;
                    }
                } else if ((left + 200 > Engine.screenWidth - 10) && (left < Engine.screenWidth)) {
                    left = (Engine.screenWidth - 10) - 200;
                    int shift;
                    if ((shift = (left + 200) - (anchorX + 5)) < 0) {
                        left -= shift;
                    }
                }
                // Scaled bubbles shrink toward their center: at scale 50 the box is 100 by 25,
                // moved right 50 and down 12.
                if (popupScale != 100) {
                    left += (200 - width) / 2;
                    y += (50 - height) / 2;
                }
                Engine.drawFrame(left, y, width, height, 20, 1);
                // The tail is hidden while a key is held and for flag 64. With flag 8 the bubble
                // sits above the anchor and the tail points down to it; otherwise the bubble sits
                // below and the tail points up.
                if (!((Engine.pressedKey != -1) || ((popupFlags & 64) != 0))) {
                    if ((popupFlags & 8) != 0) {
                        Engine.graphics.setColor(0);
                        Engine.graphics.drawLine(anchorX - 2, anchorY - 8, anchorX, anchorY);
                        Engine.graphics.drawLine(anchorX, anchorY, anchorX + 2, anchorY - 8);
                        Engine.graphics.setColor(16777215);
                        Engine.graphics.fillTriangle(anchorX - 2, anchorY - 8, anchorX, anchorY, anchorX + 2, anchorY - 8);
                    } else {
                        Engine.graphics.setColor(0);
                        Engine.graphics.drawLine(anchorX - 2, anchorY + 8, anchorX, anchorY);
                        Engine.graphics.drawLine(anchorX, anchorY, anchorX + 2, anchorY + 8);
                        Engine.graphics.setColor(16777215);
                        Engine.graphics.fillTriangle(anchorX - 2, anchorY + 8, anchorX, anchorY, anchorX + 2, anchorY + 8);
                    }
                }
            } else {
                width = Engine.screenWidth;
                // Banner height fits three lines of the white font plus 24 pixels of padding; the
                // icon is drawn bottom-anchored at the banner's top edge, so it sits above it.
                height = (20 + (3 * Engine.fontWhite.getHeight())) + 4;
                left = 0;
                y = Engine.screenHeight - height;
                if (popupIcon != -1) {
                    Engine.drawImage(popupIcon, 5, y, 36);
                }
                Engine.drawFrame(0, y, width, height, 20, 1);
            }
            // One character budget is shared across the page: with lines of 12 and 15 characters
            // and a budget of 20, the first line shows fully, the second shows 8 characters and
            // the third shows none.
            int remaining = textCharBudget;
            // The last page may have fewer than three lines.
            if ((textPage + 3) > lineCount) {
                lineLimit = lineCount - textPage;
            }
            int textX = left + 10;
            y += 10;
            for (int line = textPage; line < (textPage + lineLimit); line++) {
                int len;
                if ((len = popupLines[line].length()) > remaining) {
                    len = remaining;
                }
                remaining -= len;
                if (len > 0) {
                    Engine.fontBlack.drawText(popupLines[line], textX, y, 0, len);
                }
                y += Engine.fontBlack.getHeight() + 2;
            }
            // The page counts as done only when budget is left over, so an exact match needs one
            // more tick.
            textDone = remaining > 0 ? 1 : 0;
        }
    }

    static void queuePopup(int textId) {
        enqueuePopup(textId, -1, -1, -1, -1);
    }

    static void queuePopupWithIcon(int textId, int icon) {
        enqueuePopup(textId, icon, -1, -1, -1);
    }

    // each queue entry takes five slots: text, icon, flags, x, y
    private static void enqueuePopup(int textId, int icon, int flags, int x, int y) {
        // The tail wraps from 95 back to 0; a write that would make tail equal head is dropped, so
        // one entry slot always stays empty and at most 19 popups wait.
        int next = 0;
        if (queueTail < 95) {
            next = queueTail + 5;
        }
        if (next != queueHead) {
            popupQueue[queueTail] = textId;
            popupQueue[queueTail + 1] = icon;
            popupQueue[queueTail + 2] = -1;
            popupQueue[queueTail + 3] = -1;
            popupQueue[queueTail + 4] = -1;
            queueTail = next;
        }
        // Starts the new popup when none is showing; if one is already showing, this call also
        // reveals two more of its characters.
        if (queueHead != queueTail) {
            advancePopup(0);
        }
    }

    /**
     * Advances the popup system and returns 1 when no popup is showing. Mode 0 reveals two
     * characters, mode 1 finishes the page or turns to the next one (closing after the last), and
     * mode 2 discards the current popup. In every mode, an idle popup slot then takes the next
     * queued entry.
     */
    private static int advancePopup(int mode) {
        if (mode == 2) {
            popupId = -1;
            popupIcon = -1;
            popupFlags = -1;
            popupX = -1;
            popupY = -1;
        }
        if (popupId != -1) {
            if ((textDone == 1) && (mode == 1)) {
                if ((textPage + 3) >= lineCount) {
                    popupId = -1;
                    popupIcon = -1;
                    popupFlags = -1;
                    popupY = -1;
                    popupX = -1;
                } else {
                    textPage += 3;
                    textCharBudget = 0;
                }
            } else {
                // Mode 1 adds 10000 so the whole page appears at once, and the next confirm then
                // turns the page.
                textCharBudget += 2;
                if (mode == 1) {
                    textCharBudget += 10000;
                }
            }
        }
        if ((popupId == -1) && (queueHead != queueTail)) {
            popupId = popupQueue[queueHead];
            popupIcon = popupQueue[queueHead + 1];
            popupFlags = popupQueue[queueHead + 2];
            // Missing coordinates default to a bubble centered on screen.
            if ((popupX = popupQueue[queueHead + 3]) == -1) {
                popupX = Engine.centerX - 100;
            }
            if ((popupY = popupQueue[queueHead + 4]) == -1) {
                popupY = Engine.centerY - 25;
            }
            if ((popupFlags & 64) != 0) {
                popupLeft = popupX;
            } else {
                // By default the box starts seven pixels left of the anchor so the tail sits near
                // its left edge; flag 64 places the box at the anchor itself.
                popupLeft = (popupX - 5) - 2;
            }
            // With flag 2, a box that would pass the map's right edge (24 pixels per map unit) is
            // flipped to the anchor's left and marked with flag 32. With popupX 500 on a 20-unit
            // map, 493 + 200 exceeds 480, so popupLeft becomes 307.
            if (((popupFlags & 2) != 0) && ((popupLeft + 200) > (BattleScreen.mapWidth * 24))) {
                popupFlags |= 32;
                popupLeft = ((popupX + 5) + 2) - 200;
            }
            popupTop = popupY + 8;
            if ((popupFlags & 64) != 0) {
                popupTop = popupY;
            } else if ((popupFlags & 8) != 0) {
                popupTop = (popupY - 8) - 50;
            }
            // The head steps by five and wraps at 100, matching the tail's wrap from 95 to 0.
            queueHead = (queueHead + 5) % 100;
            int width;
            // Bubble text wraps at 180 pixels; banner text wraps at the screen width minus 20.
            if (popupFlags != -1) {
                width = 180;
            } else {
                width = Engine.screenWidth - 20;
            }
            lineCount = Engine.wrapText(ResourceLoader.getString(popupId), Engine.fontWhite, width, popupLines, null);
            textPage = 0;
            textCharBudget = 0;
            textDone = 0;
            if (popupFlags != -1) {
                // Flag 2 also moves the view so the whole bubble is on screen.
                if ((popupFlags & 2) != 0) {
                    int y = popupTop - 8 - 5;
                    if ((popupFlags & 64) != 0) {
                        y = popupTop;
                    } else if ((popupFlags & 8) != 0) {
                        y = popupTop - 5;
                    }
                    BattleScreen.setViewOrigin(popupLeft - 10, y);
                }
                // Bubbles clear pending input so a held key does not skip them at once.
                Engine.clearInput();
            }
        }
        return popupId == -1 ? 1 : 0;
    }

    static {
        // Runs before the constructor, so settings and the stat and popup arrays exist before
        // options.cfg is read into them; popupScale starts at 100, the full size.
        optionA = 0;
        difficulty = 0;
        settings = new int[3];
        unlockedLevels = 0;
        freePlayUnlocked = 0;
        dailyStats = new int[300];
        monthlyStats = new int[120];
        totalStats = new int[10];
        paletteBright = new int[]{16776960, 16711680, 255, 14483711, 16777215, 0};
        paletteDark = new int[]{13421568, 13369344, 204, 11141375, 13421823, 14540253};
        popupQueue = new int[100];
        popupLines = new String[10];
        lineCount = 0;
        popupId = -1;
        popupIcon = -1;
        popupFlags = -1;
        popupX = -1;
        popupY = -1;
        popupLeft = -1;
        popupTop = -1;
        popupScale = 100;
    }
}
