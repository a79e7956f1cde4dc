import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: the pipe board puzzle, the menus, the bubble effects and the other screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int cellSpacing = 4;
    private static int auxCounter;
    private static int auxLimit;
    private static short[] shortData;
    private static short[] shortIndex;
    private static int progressValue;
    private static int progressMax;
    private static int gameState2;
    private static int frameCounter;
    static boolean flagOption;
    private static boolean actionPending;
    static Graphics g;
    private static TextRenderer textRenderer;
    private static ButtonBar buttonBar;
    private static int selectedSlot;
    static Sprite softkeySprite;
    private static Sprite hudSprite;
    private static TextRenderer altTextRenderer;
    private static boolean screenReady;
    private static byte[][] byteTables;
    private static byte[] byteData;
    public static int[] valuesTable;
    public static int[] limitsTable;
    private static int tableSize;
    private static byte[] levelData;
    private static int startX;
    private static int startY;
    private static int endX;
    private static int endY;
    private static int stepX;
    private static int stepY;
    private static int stepCount;
    public static int currentLevel;
    static int[] cameraOffset;
    public static Sprite[] sprites;
    public static GameObject[] gameObjects;
    private static int coinTotal;
    static int optionIndex;
    static int choiceIndex;
    private static boolean inMenu2;
    private static short[] menuIds;
    private static int menuIndex;
    private static int hoveredItem;
    static int displayMode;
    public static long timestamp;
    private static int pointerX;
    private static int pointerY;
    private static int dragX;
    private static int dragY;
    private static TextRenderer currentDialog;
    private static Sprite currentPanel;
    static int x;
    static int y;
    static int elapsedTicks;
    private static int tickLimit;
    static int softkeyMode;
    private static int blinkPhase;
    private static boolean blinkDirection;
    private static boolean menuDirty;
    private static int wrapOffset;
    private static Image lockImage;
    private static long lastMillis;
    private static int battleMode;
    private static Sprite itemA;
    private static Sprite itemC;
    private static Sprite downButton;
    private static int hintTextId;
    private static byte[] boardCells;
    private static boolean[] visitedCells;
    private static int[] boardPaths;
    private static int pathLength;
    private static byte[] inputBytes;
    private static int boardCols;
    private static int boardRows;
    private static int maxPathLength;
    private static int boardLeft;
    private static int boardOffsetY2;
    private static int cellCol;
    private static int cellRow;
    private static int cellCode;
    private static String pendingText;
    private static int nextState;
    private static int textScroll;
    private static int pendingState;
    private static int titleState;
    private static boolean inMenu;
    private static int lockIndex;
    private static int highScoreY;
    private static int[] bestTimes;
    private static boolean loopFlag;

    /**
     * Randomized depth-first search for a path to the target cell; the direction bit taken
     * at each step is stored in inputBytes.
     */
    private static boolean searchPath(int col, int row, int pathLen, int targetCol, int targetRow) {
        if (pathLen >= maxPathLength) return false;
        if (col < 0 || col >= boardCols || row < 0 || row >= boardRows) return false;
        if (visitedCells[row * boardCols + col]) return false;

        if (col == targetCol && row == targetRow) {
            pathLength = pathLen;
            return true;
        }

        // The first direction tried is random; rotating by one each turn then covers all four bits
        // (1, 2, 4, 8) exactly once.
        byte mask = (byte) (1 << randomInRange(0, 4));
        visitedCells[row * boardCols + col] = true;
        for (int dir = 0; dir < 4; dir++) {
            switch (mask) {
                case 8:
                    if (searchPath(col + 1, row, pathLen + 1, targetCol, targetRow)) {
                        // Written while the recursion unwinds, so inputBytes[k] ends up holding
                        // the direction taken from the k-th cell of the found path.
                        inputBytes[pathLen] = mask;
                        return true;
                    }
                    break;
                case 2:
                    if (searchPath(col - 1, row, pathLen + 1, targetCol, targetRow)) {
                        inputBytes[pathLen] = mask;
                        return true;
                    }
                    break;
                case 4:
                    if (searchPath(col, row - 1, pathLen + 1, targetCol, targetRow)) {
                        inputBytes[pathLen] = mask;
                        return true;
                    }
                    break;
                case 1:
                    if (searchPath(col, row + 1, pathLen + 1, targetCol, targetRow)) {
                        inputBytes[pathLen] = mask;
                        return true;
                    }
                    break;
            }
            // One-bit left rotation cycles 8 to 1, 1 to 2, 2 to 4 and 4 to 8.
            mask = rotateNibble(mask, 1);
        }
        visitedCells[row * boardCols + col] = false;
        return false;
    }

    /**
     * Maps a two-way pipe mask to its tile frame, or -1 if the mask is not a pipe.
     */
    private static int directionOffset(int mask) {
        int off = -1;
        if (mask == 5) off = 0;
        else if (mask == 10) off = 4;
        else if (mask == 3) off = 8;
        else if (mask == 9) off = 12;
        else if (mask == 12) off = 16;
        else if (mask == 6) off = 20;
        return off;
    }

    private static void fillRectColor(int x1, int y1, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x1, y1, w, h);
    }

    /**
     * Always draws a full circle; the angle parameters are not used.
     */
    private static void drawArcColor(int x1, int y1, int w, int h,
                                     int startAngle, int arcAngle, int color) {
        g.setColor(color);
        g.drawArc(x1, y1, w, h, 0, 360);
    }

    private static void drawHintBar() {
        if (hintTextId != -1) {
            // A tap on the hint text acts like pressing and releasing key -5.
            if (wasTouchInRect(65, 350, 175, 50)) {
                GloftMUM3.gameCanvas.keyPressed(-5);
                GloftMUM3.gameCanvas.keyReleased(-5);
                actionPending = true;
            }
            g.setColor(0);
            g.fillRect(0, 350, 240, 50);
            hudSprite.spriteData.drawModule(g, 91, 0, 400, 0);
            hudSprite.spriteData.drawModule(g, 94, 240, 395, 0);
            drawTextBox(getString(hintTextId), 65, 355, 125, 130, 50);
            // The softkey animation shows at once when softkeyMode is 0, otherwise only after
            // elapsedTicks reaches tickLimit.
            if (elapsedTicks >= tickLimit || softkeyMode == 0) {
                if (softkeyMode == 0) {
                    softkeySprite.setAnimation(0);
                } else {
                    softkeySprite.setAnimation(4);
                }
                softkeySprite.spriteData.drawFrame(g, softkeySprite.x, softkeySprite.y, 220, 400, 0, 0, 0);
                softkeySprite.update();
            }
        }
    }

    private static void drawBattleBar() {
        drawSprite(g, itemA, 25, 121, 143);
        if (battleMode != 0) {
            textRenderer.drawString(g, getString(2016), 59, 20, 24);
            g.setColor(16770048);
            g.fillRect(62, 22, 162, 8);
            g.setColor(4399623);
            g.fillRect(63, 23, 160, 6);
            // remaining time out of 50000 ms, scaled to the 160 px bar
            int fill = (int) ((50000L - lastMillis) * 160L / 50000L);
            g.setColor(16711680);
            g.fillRect(63, 23, fill, 6);
        }
    }

    /**
     * Draws the highlighted (filled) version of a pipe tile when the cell is visited.
     */
    private static void drawCell(int row, int col, boolean visited) {
        byte cell = boardCells[row * boardCols + col];
        int off = directionOffset(cell);
        // The filled variant of each pipe frame sits 26 frames after the plain one; 0 means
        // nothing to highlight.
        int sf = (off >= 0) ? off + 26 : 0;
        if (visited && sf != 0) {
            drawSprite(g, itemA, sf, boardLeft + col * 26, boardOffsetY2 + row * 26);
        }
    }

    private static void drawVisitedCells(boolean dragging) {
        for (int r = 0; r < boardRows; r++) {
            for (int c = 0; c < boardCols; c++) {
                if (visitedCells[r * boardCols + c]) drawCell(r, c, true);
            }
        }
    }

    private static void redrawCell(int row, int col) {
        byte cell = boardCells[row * boardCols + col];
        drawCellTile(row, col, cell);
        drawCell(row, col, visitedCells[row * boardCols + col]);
    }

    private static void drawCellTile(int row, int col, int cell) {
        int off = directionOffset(cell);
        if (off >= 0) {
            drawSprite(g, itemA, off, boardLeft + col * 26, boardOffsetY2 + row * 26);
        }
    }

    private static void drawBoard() {
        int index = 0;
        for (int r = 0; r < boardRows; r++) {
            for (int c = 0; c < boardCols; c++) {
                // Any tap inside the board acts like key -5. It is tested once per cell, so a
                // single touch can send the key several times in one frame.
                if (wasTouchInRect(boardLeft, boardOffsetY2 + 12, boardCols * 26, boardRows * 26)) {
                    GloftMUM3.gameCanvas.keyPressed(-5);
                    GloftMUM3.gameCanvas.keyReleased(-5);
                    actionPending = true;
                }
                drawCellTile(r, c, boardCells[index]);
                index++;
            }
        }
        drawSprite(g, itemC, 50, boardLeft + 79, boardOffsetY2 + 20);
        drawSprite(g, downButton, 52, boardLeft + boardCols * 26 - 77, boardOffsetY2 + boardRows * 26 - 84);
    }

    /**
     * Rotates a 4-bit direction mask left by shift positions.
     */
    private static byte rotateNibble(int value, int shift) {
        int r = value << shift % 4;
        return (byte) ((r & 0xF) | ((r >> 4) & 0xF));
    }

    private static void clearVisited() {
        for (int r = 0; r < boardRows; r++) {
            for (int c = 0; c < boardCols; c++) {
                visitedCells[r * boardCols + c] = false;
            }
        }
    }

    private static void setCursor(int col, int row, int bits) {
        cellCol = col;
        cellRow = row;
        cellCode = bits;
    }

    /**
     * Follows the pipe in the current cell out of its other opening and moves to the next cell.
     * Returns false when the flow stops.
     */
    private static boolean stepPath() {
        int index = cellRow * boardCols + cellCol;
        if ((boardCells[index] & cellCode) != 0) {
            cellCode = boardCells[index] & ~cellCode;
            // A cell already visited stops the flow, so a closed loop of pipes cannot step
            // forever.
            if (visitedCells[index]) return false;
            visitedCells[index] = true;
            switch (cellCode) {
                case 8:
                    // Leaving the board at any edge also ends the flow.
                    if (cellCol < boardCols - 1) cellCol++;
                    else return false;
                    break;
                case 2:
                    if (cellCol > 0) cellCol--;
                    else return false;
                    break;
                case 4:
                    if (cellRow > 0) cellRow--;
                    else return false;
                    break;
                case 1:
                    if (cellRow < boardRows - 1) cellRow++;
                    else return false;
                    break;
            }
            // the exit direction becomes the entry direction of the next cell
            cellCode = rotateNibble(cellCode, 2);
            return true;
        }
        return false;
    }

    /**
     * Succeeds only if the flow stops exactly on the target cell and, after the last step, is
     * entering it by targetCode.
     */
    private static boolean moveAndCheck(int col, int row, int code,
                                        int targetCol, int targetRow, int targetCode) {
        setCursor(col, row, code);
        while (stepPath()) { }
        return cellCol == targetCol && cellRow == targetRow && cellCode == targetCode;
    }

    /**
     * Compares the used opening with the cell's other opening. The result is 2 when the used bit
     * is the lower of the two.
     */
    private static int pathDirection(int col, int row, int used) {
        byte remaining = boardCells[row * boardCols + col];
        return (used < (remaining & ~used)) ? 2 : 3;
    }

    /**
     * Bubbles are packed as column << 24 | angle << 16 | height << 8 | size.
     */
    private static void spawnBubble() {
        for (int i = 0; i < boardPaths.length; i++) {
            // A zero entry is a free slot; nothing is spawned when every slot is in use.
            if (boardPaths[i] == 0) {
                int life    = randomInRange(0, 11) & 0xFF;
                int x       = randomInRange(0, 256) & 0xFF;
                int size    = randomInRange(0, 5) & 0xFF;
                boardPaths[i] = ((life << 24) | (x << 16) | size);
                return;
            }
        }
    }

    private static void updateBubbles() {
        g.setClip(0, 0, 240, 400);
        for (int i = 0; i < boardPaths.length; i++) {
            if (boardPaths[i] != 0) {
                int life    = boardPaths[i] >>> 24;
                int x       = (boardPaths[i] >> 16) & 0xFF;
                int y       = (boardPaths[i] >> 8)  & 0xFF;
                int size    = boardPaths[i] & 0xFF;

                // The top byte places the bubble in one of eleven columns: 5 gives 5 * 240 / 10 =
                // 120. The sine of the angle byte sways it sideways, and height 0..100 maps to y
                // 400..0.
                drawArcColor(life * 240 / 10 + (sinDegrees(90 - x) * (size + 5) >> 8), 400 - y * 400 / 100,
                        4 + size * 2, 4 + size * 2, 0, 360, 0xFFFFFF);

                // Larger bubbles rise faster, by 4 + size per frame.
                int nextY = y + (4 + size);
                // The angle byte wraps at 256, so the sway keeps its phase inside the packed
                // field.
                int nextX = (x + 30) % 256;
                // A bubble above height 100 has left the screen, and its slot is freed.
                if (nextY > 100) {
                    boardPaths[i] = 0;
                } else {
                    boardPaths[i] = ((life & 0xFF) << 24) | ((nextX & 0xFF) << 16) | ((nextY & 0xFF) << 8) | (size & 0xFF);
                }
            }
        }
    }

    /**
     * Five ints per particle, followed by three trailing values stored from the end of the array.
     */
    static int[] createBubbles(int count, int pX, int pY, int strength, int life) {
        int[] data = new int[3 + count * 5];
        for (int i = 0, end = count * 5; i < end; i += 5) {
            data[i]     = randomInRange(0, 240);
            data[i + 1] = randomInRange(0, 400);
            data[i + 2] = randomInRange(-2, 2);
            data[i + 3] = randomInRange(3, 9);
            data[i + 4] = randomInRange(1, 3);
        }
        // The trailing values are addressed from the end so their positions do not depend on
        // count.
        setFromEnd(data, 0, 5);
        setFromEnd(data, 1, 240);
        setFromEnd(data, 2, 400);
        return data;
    }

    private static void drawBubbles(int[] data) {
        // Nothing is drawn for a null array or unless coinTotal is 7 or 8.
        if (data == null || !isSpecialDevice()) return;
        // Skips the three trailing values written by createBubbles.
        int end = data.length - 3;
        g.setColor(0xFFFFFF);
        int x0 = cameraOffset[0];
        int y0 = cameraOffset[1];
        for (int i = 0; i < end; i += 5) {
            int px = data[i];
            int py = data[i + 1];
            boolean hidden = false;
            if (Sprite.focusSprite != null && Sprite.isVisible(cameraOffset, ((Sprite) Sprite.focusSprite).position)) {
                // Positions are kept shifted left by 8, so they are shifted back to pixels
                // relative to the camera offset.
                int bx = (((Sprite) Sprite.focusSprite).position[0] - x0) >> 8;
                int by = (((Sprite) Sprite.focusSprite).position[1] - y0) >> 8;
                hidden = Sprite.containsPoint(px, py, bx, bx + ((Sprite) Sprite.focusSprite).size[0],
                        by, by + ((Sprite) Sprite.focusSprite).size[1]);
                // inside the focused sprite, a particle is still drawn over its attached sprite
                if (hidden && ((Sprite) Sprite.focusSprite).attached != null) {
                    bx = (((Sprite) ((Sprite) Sprite.focusSprite).attached).position[0] - x0) >> 8;
                    by = (((Sprite) ((Sprite) Sprite.focusSprite).attached).position[1] - y0) >> 8;
                    hidden = !Sprite.containsPoint(px, py, bx, bx + ((Sprite) ((Sprite) Sprite.focusSprite).attached).size[0],
                            by, by + ((Sprite) ((Sprite) Sprite.focusSprite).attached).size[1]);
                }
            }
            // The fifth int of each particle is its square size in pixels.
            if (!hidden) g.fillRect(px, py, data[i + 4], data[i + 4]);
        }
    }

    private static void setFromEnd(int[] arr, int distance, int value) {
        arr[arr.length - 1 - distance] = value;
    }

    private static int getFromEnd(int[] arr, int distance) {
        return arr[arr.length - 1 - distance];
    }

    static boolean isSpecialDevice() {
        return 7 == coinTotal || 8 == coinTotal;
    }

    private static void drawTitleScreen() {
        if (menuDirty) {
            buttonBar.layoutButtons(4, 0, 0, 0, 0, 0);
            menuDirty = false;
        }

        drawBackground();

        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 240, 365);
        textRenderer.setFont(0);
        textRenderer.drawWrappedString(g, pendingText, 120, 365 - textScroll, 240, 17);
        g.setClip(0, 0, 240, 400);

        g.setClip(0, 0, 240, 40);
        // The top and bottom bands are painted over the scrolling text so it appears only between
        // them.
        fillRect(0, 0, 0, 240, 40);
        g.setClip(0, 320, 240, 80);
        fillRect(0, 0, 320, 240, 80);
        g.setClip(0, 0, 240, 400);

        // touching the top or bottom band changes the scroll speed
        if (wasTouchInRect(0, 0, 240, 40)) {
            titleState += pendingState / 2;
        } else if (wasTouchInRect(0, 320, 240, 80)) {
            titleState -= pendingState / 2;
        }

        textScroll += titleState;
        // Scrolling past either end wraps the text around, keeping it cycling in both directions.
        if (textScroll <= 0) textScroll = nextState + 400 - 2;
        if (textScroll - 400 >= nextState) textScroll = 2;

        buttonBar.paintControls(g);
    }

    private static String textFor(short id) {
        switch (id) {
            case 1027:
                switch (GameScreen.getCurrentState()) {
                    case 1: return getString(1090);
                    case 2: return getString(1089);
                    default: return getString(id);
                }
            default:
                return getString(id);
        }
    }

    private static void drawMainMenu() {
        if (menuDirty) {
            if (inMenu) {
                buttonBar.layoutButtons(2, 120, 200, 200, 120, 2);
            } else {
                buttonBar.layoutButtons(3, 120, 180, 160, 140, 2);
            }
            menuIndex = 0;
            buttonBar.setLabel(getString(1023));
            menuDirty = false;
        }

        if (inMenu) {
            drawMenuBackground();
            buttonBar.setButtonImages(0,
                    new StringBuffer().append(getString(1055)).append("|").toString(),
                    getString(1057), getString(1058), -1, -1, loopFlag);
            buttonBar.setButtonImages(1,
                    new StringBuffer().append(getString(1056)).append("|").toString(),
                    getString(1057), getString(1058), -1, -1, flagOption);
        } else {
            drawBackground();
            // three visible entries around the current one, wrapping at both ends
            for (int i = menuIndex - 1; i <= menuIndex + 1; i++) {
                if (i == -1) {
                    wrapOffset = menuIds.length;
                } else if (i == menuIds.length) {
                    wrapOffset = -i;
                }

                if (i == menuIndex) {
                    switch (menuIds[i + wrapOffset]) {
                        case 1055:
                            buttonBar.setButtonImages(1, new StringBuffer().append(getString(menuIds[i + wrapOffset])).append("|").toString(),
                                    getString(1057), getString(1058), -1, -1, loopFlag);
                            break;
                        case 1056:
                            buttonBar.setButtonImages(1, new StringBuffer().append(getString(menuIds[i + wrapOffset])).append("|").toString(),
                                    getString(1057), getString(1058), -1, -1, flagOption);
                            break;
                        case 1065:
                            buttonBar.setButtonLabel(1, new StringBuffer().append(textFor(menuIds[i + wrapOffset])).append("|").append(getString(choiceIndex + 1062)).toString(),
                                    0, -1, -1, i == menuIndex, false);
                            buttonBar.setButtonLayout(1, 30, 30, 48, false, 2, 4, false);
                            break;
                        case 1081:
                            buttonBar.setButtonLabel(1, textFor(menuIds[i + wrapOffset]), 0, -1, -1, i == menuIndex, false);
                            buttonBar.setButtonLayout(1, 0, 0, 0, false, 0, 0, false);
                            break;
                    }
                } else {
                    // Neighbour entries go to button 0 (before) and button 2 (after), and the
                    // current one goes to button 1.
                    buttonBar.setButtonLabel(i + 1 - menuIndex, textFor(menuIds[i + wrapOffset]), 0, -1, -1, i == menuIndex, false);
                }
                // Reset so the correction applies only to the index that went out of range.
                wrapOffset = 0;
            }

            buttonBar.setButtonLayout(0, 1, 30, 40, false, 10, 4, false);
            buttonBar.setButtonLayout(2, 3, 30, 40, false, 10, 4, false);
        }

        buttonBar.paintControls(g);
    }

    private static void drawPauseOverlay() {
        if (actionPending) {
            drawBackground();
            if (menuDirty) {
                buttonBar.layoutButtons(4, 0, 0, 0, 0, 0);
                menuDirty = false;
                buttonBar.setLabel(getString(1038));
            }
            buttonBar.paintControls(g);
            textRenderer.setFont(0);
            textRenderer.drawString(g, getString(1083), 120, 171, 33);
        }
    }

    private static void drawLoadingScreen() {
        try {
            // The lock image is loaded again on every frame. A failed load only prints the error,
            // leaving lockImage as it was.
            lockImage = Image.createImage("/lock.png");
        } catch (Throwable stuck) {
            stuck.printStackTrace();
        }

        if (menuDirty) {
            drawBackground();
            buttonBar.layoutButtons(3, 120, 180, 200, 140, 2);
            buttonBar.setLabel(getString(1066));
            menuDirty = false;
        }

        for (int i = menuIndex - 1; i <= menuIndex + 1; i++) {
            if (i == -1) {
                wrapOffset = menuIds.length;
            } else if (i == menuIds.length) {
                wrapOffset = -i;
            }
            buttonBar.setButtonLabel(i + 1 - menuIndex, textFor(menuIds[i + wrapOffset]), 0, -1, -1, i == menuIndex, false);
            wrapOffset = 0;
        }

        buttonBar.setButtonLayout(0, 1, 30, 40, false, 10, 4, false);
        buttonBar.setButtonLayout(2, 3, 30, 40, false, 10, 4, false);

        drawBackground();
        if (!inMenu2) {
            // Picks which button carries the lock for the current rotation of the list.
            lockIndex = (3 - menuIndex) % menuIds.length;
            g.drawImage(lockImage,
                    buttonBar.getButtonState(lockIndex) + 3,
                    buttonBar.getButtonValue(lockIndex) - 5, 0);
        }

        buttonBar.paintControls(g);
    }

    private static void drawLevelIntro() {
        if (!actionPending) return;

        if (gameState2 == 6) {
            drawBackground();
        } else {
            g.setClip(0, 0, 240, 400);
            fillRect(0, 0, 0, 240, 400);
        }

        textRenderer.drawWrappedString(g, getString(1072 + menuIndex), 120, 180, 192, 3);
        buttonBar.setButtonLayout(0, 30, -1, -1, true, -1, -1, false);
        // Shows the 1-based level number next to cellSpacing.
        buttonBar.setButtonLabel(0, new StringBuffer().append(menuIndex + 1).append(" - ").append(cellSpacing).toString(),
                0, -1, -1, true, false);
        buttonBar.paintControls(g);
    }

    private static void tickIdle() {
        // After more than 30 frames this blocks the calling thread for 6 seconds before loading
        // the sprite sheet and moving to screen 2.
        if (frameCounter++ > 30) {
            try {
                Thread.sleep(6000);
            } catch (Exception loading) {
                System.out.println("------- copyRightSleepException: " + loading);
            }
            loadSpriteSheet();
            setScreen(2);
            currentDialog = null;
            currentPanel = null;
            frameCounter = 0;
        }
    }

    private static void drawSplash() {
        g.setClip(0, 0, 240, 400);
        fillRect(0xFFFFFF, 0, 0, 240, 400);
        if (currentPanel != null) {
            currentPanel.setAnimation(2);
            currentPanel.paint(g);
            currentPanel.update();
        }
    }

    private static void drawMenuList() {
        drawBackground();

        // the highlight of the selected entry pulses between 20 and 55
        int old = blinkPhase;
        int low = 20, high = 55;
        int next = old;
        if (blinkDirection) next += 2;
        else next -= 2;

        if (next >= high || next <= low) {
            next = blinkDirection ? high : low;
            blinkDirection = !blinkDirection;
        }
        blinkPhase = next;

        // Centres the list vertically around y 200. Example: 3 entries give top = 200 - 2 * 18 / 2
        // = 182.
        int top = 200 - (menuIds.length - 1) * 18 / 2;
        for (int i = 0; i < menuIds.length; i++) {
            int height = 18, width = 240;
            int y = top + i * 26 - 9;
            boolean glowing = false;
            // While dragging, the drag position decides the glow and the last pointer position is
            // discarded.
            if (dragX != -1) {
                if (dragX > 0 && dragX < width && dragY > y && dragY < y + height) {
                    pointerX = pointerY = -1;
                    glowing = true;
                }
            } else {
                glowing = pointerX > 0 && pointerX < width && pointerY > y && pointerY < y + height;
            }
            if (glowing) {
                fillTintedRect(g, 0, top + i * 26 - 9, 240, 18, 16411947, 55);
                hoveredItem = i;
                actionPending = true;
                blinkPhase = high;
            }

            if (wasTouchInRect(0, top + i * 26 - 9, 240, 18)) {
                // A tap on the entry already selected confirms it as key -6; a tap on another
                // entry only selects it.
                if (menuIndex == i) {
                    GloftMUM3.gameCanvas.keyPressed(-6);
                    GloftMUM3.gameCanvas.keyReleased(-6);
                }
                menuIndex = i;
                actionPending = true;
            }
        }

        for (int i = 0; i < menuIds.length; i++) {
            textRenderer.setFont(0);
            fillTintedRect(g, 0, top + i * 26 - 9, 240, 18, 0, 20);
            if (i == menuIndex) {
                fillTintedRect(g, 0, top + i * 26 - 9, 240, 18, 16411947, blinkPhase);
            }
            textRenderer.drawString(g, textFor(menuIds[i]), 120, top + 26 * i, 3);
        }
    }

    private static void drawHighScores() {
        if (menuDirty) {
            buttonBar.layoutButtons(4, 0, 0, 0, 0, 0);
            menuDirty = false;
            buttonBar.setLabel(getString(1038));
        }

        drawBackground();
        fillRect(0, 0, 10, 240, 20);
        textRenderer.setFont(2);
        textRenderer.drawString(g, getString(1038), 120, 20, 3);

        // Rows are 30 px apart from highScoreY and are clipped to the band from y 58 to 346.
        g.setClip(0, 58, 240, 288);

        for (int i = 0; i < 9; i++) {
            textRenderer.setFont(0);
            textRenderer.drawString(g, new StringBuffer().append(getString(1087)).append(" ").append(i + 1).toString(),
                    25, highScoreY + i * 30, 20);
            textRenderer.setFont(2);
            textRenderer.drawString(g, formatNumber(bestTimes[i]), 215, highScoreY + i * 30, 24);
        }

        g.setClip(0, 0, 240, 400);
        buttonBar.paintControls(g);
    }
}
