import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static byte animDither[] = {
        4, 4,
        5, 4, 6, 4, 5, 5,
        7, 4, 6, 5, 7, 5, 6, 6
    };
    private static boolean softKeyIdle;
    private static DataInputStream aDataInputStream;
    private static String[] stringArray;
    private static int startX;
    private static int startY;
    private static int popupMode;
    private static short[] shortArray;
    private static short[] shortArray2;
    private static short[] shortArray3;
    private static int gameState;
    private static int mobileVersion;
    private static int health;
    private static int nLoadingProgress;
    private static boolean flagTempStartGame;
    static Graphics graphics;
    private static SpriteSheet font;
    private static Menu menu;
    private static int touchedItem;
    static Actor hudSprite;
    private static Actor arrowSprite;
    private static SpriteSheet titleSheet;
    private static boolean inputLocked;
    private static volatile boolean flagGameLoopStopped;
    static int frameCounter;
    private static byte[][] byteTables;
    private static byte[][] dataTables;
    private static int tableCount;
    private static byte[] dataBuffer;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapColumns;
    private static int mapRows;
    private static int tileSize;
    public static int offsetX;
    public static int offsetY;
    static int[] intBuffer;
    private static int tickCount;
    private static Actor[] activeSprites;
    private static int spriteCount;
    private static int tipIndex;
    private static int unlockedLevels;
    static int powerLevel;
    static int bombCount;
    static int levelScore;
    private static short[] mainMenuItems;
    private static int menuSelection;
    private static int soundMenuSelection;
    private static short[] subMenuItems;
    private static int letterboxHeight;
    private static int letterboxMode;
    private static int letterboxMax;
    static int phase;
    static int blackoutFrames;
    static int hudFlags;
    public static int elapsedTime;
    private static int pendingTicks;
    private static int rippleSize;
    private static int rippleX;
    private static int rippleY;
    private static boolean pointerReleased;
    private static boolean pointerPressed;
    private static Actor splashSprite;
    static int cameraX;
    static int cameraY;
    private static int loadingAnim;
    private static Actor loadingSprite;
    private static boolean popupVisible;
    private static int popupTimer;
    static int dialogX;
    static int dialogY;
    static int dialogChars;
    static int dialogDelay;
    private static int dialogLength;
    static int dialogPagesLeft;
    private static int promptY;
    private static boolean menuNeedsInit;
    private static int wrapOffset;
    private static int badgeRow;
    private static Image lockImage;
    static int powerUpTimer;
    static Actor dialogSprite;
    private static boolean altControls;
    static Actor[] hiddenSprites;
    private static int fadeRadius;
    private static int alertTimer;
    private static int timeLeft;
    private static boolean messageDismissed;
    private static boolean puzzleSolved;
    private static int puzzleState;
    private static Actor cellSprite;
    private static Actor cursorSprite;
    private static Actor solveSprite;
    private static Actor finishSprite;
    private static int messageId;
    private static byte[] cells;
    private static int cursorRow;
    private static int cursorCol;
    private static int prevCursorRow;
    private static int prevCursorCol;
    private static int columns;
    private static int rows;
    private static int boardX;
    private static int boardY;
    private static int animCol;
    private static int animRow;
    private static int animDir;
    private static boolean cellAnimDone;
    private static int cellFrameOffset;
    private static boolean introAnimDone;
    private static int wavePhase;
    private static int waveStart;
    private static int waveAngle;
    private static int waveLevel;
    private static boolean floodComplete;
    private static int bubbleDelay;
    private static int lastBubbleTime;
    static int[] aiData;
    public static int BUILD_VERSION;

    /**
     * Renders one frame for the current gameState on a fixed 240x400 screen, and also turns
     * touches into key events through GloftMUM3.canvas. flagGameLoopStopped is the re-entry guard:
     * it is set on entry and cleared near the end, so a paint call that arrives while another is
     * still running draws nothing. Every branch leaves through a break so that checkCheat,
     * resetTouch and the graphics reset at the bottom always run.
     */
    public final void paint(Graphics g){
        // While another paint is in progress this whole call does nothing. That includes the touch
        // handling and resetTouch, so a touch seen by a skipped call stays pending for the next
        // full frame.
        if (!flagGameLoopStopped) {
            flagGameLoopStopped = true;

            // The static graphics field is only filled when it is null, and the end of paint sets
            // it back to null. Each frame therefore draws through the Graphics handed to this
            // call. Helpers that read graphics from outside paint find it null.
            if (graphics == null) {
                graphics = g;
            }

            // This first clip covers the full screen. Several branches narrow or change the clip
            // and then reset it to this same rectangle before drawing their next layer.
            graphics.setClip(0, 0, 240, 400);

            switch (gameState) {
                case 0:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 400);
                    if (splashSprite != null) {
                        splashSprite.draw(graphics);
                        splashSprite.update();
                        if (splashSprite.isAnimFinished()) {
                            flagTempStartGame = false;
                            splashSprite.setAnim(0);
                        }
                    }
                    break;

                case 1:
                    // Loading State

                    int loadProgress;
                    // The progress value is clamped to 0..100 before use. The bar, the tip screen
                    // and the frame index all assume that range.
                    if ((loadProgress = nLoadingProgress) > 100){
                        loadProgress = 100;
                    } else if (loadProgress < 0) {
                        loadProgress = 0;
                    }
                    graphics.setClip(0, 0, 240, 400);
                    fillRect(0x000000, 0, 0, 240, 400);
                    // At exactly 100% on mobileVersion 5, this branch shows the tip, the soft key
                    // and a blinking prompt. Its break keeps the in-progress branch below from
                    // drawing a second time.
                    if (mobileVersion == 5 && loadProgress == 100) {
                        drawSprite(graphics, loadingSprite, loadingAnim, 120, 152);
                        font.drawTextBox(graphics, getString(1045 + tipIndex), 120, 260, 220, 3);
                        // loadingAnim moves on only after an odd-numbered animation has finished.
                        // For example, anim 1 finishing makes loadingAnim go from 1 to 2, while an
                        // even anim keeps looping.
                        if (loadingSprite.anim % 2 == 1 && loadingSprite.isAnimFinished()) {
                            loadingAnim++;
                        }
                        // The loading sprite animates only while progress is between 20 and 50.
                        // Outside that window it stays frozen on its current frame.
                        if (loadProgress >= 20 && loadProgress <= 50) {
                            loadingSprite.update();
                        }

                        // The frame shown is progress/3, and it is drawn only while that index
                        // exists in animation 0. With 10 frames, frames appear up to progress 29
                        // and nothing is drawn from 30 on.
                        if (loadProgress / 3 <= loadingSprite.sheet.getFrameCount(0) - 1)
                        {
                            loadingSprite.sheet.drawAnimFrame(graphics, 0, loadProgress / 3, 120, 260, 0, 0, 0);
                        }
                        drawSoftKeys(1037, -1);
                        // Blinking prompt
                        if (frameCounter % 10 < 5){
                            font.drawString(graphics, getString(1021), 120, promptY, 0x11);
                        }
                        break;
                    }
                    // For progress above 2 and below 100 the tip screen is drawn without a prompt
                    // or soft key. Progress of 0 to 2 falls through to the version-9 bar.
                    if (mobileVersion == 5 && loadProgress > 2 && loadProgress < 100) {
                        drawSprite(graphics, loadingSprite, loadingAnim, 120, 152);
                        font.drawTextBox(graphics, getString(1045 + tipIndex), 120, 260, 220, 3);
                        if (loadingSprite.anim % 2 == 1 && loadingSprite.isAnimFinished())
                        {
                            loadingAnim++;
                        }

                        if (loadProgress >= 20 && loadProgress <= 50)
                        {
                            loadingSprite.update();
                        }
                        if (loadProgress / 3 <= loadingSprite.sheet.getFrameCount(0) - 1)
                        {
                            loadingSprite.sheet.drawAnimFrame(graphics, 0, loadProgress / 3, 120, 260, 0, 0, 0);
                        }
                        break;
                    }
                    if (mobileVersion == 9) {
                        graphics.setColor(0xffffff);
                        fillRect(0x189CEF, 0, 308, 240, 1);
                        fillRect(0x189CEF, 0, 313, 240, 1);

                        // The bar width is progress*240/3, which is wider than the 240-pixel
                        // screen once progress passes 3. The fill is clipped to the screen.
                        fillRect(0xFFFF00, 0, 310, loadProgress * 240 / 3, 2);
                        font.drawString(graphics, getString(1029), 120, 298, 3);
                    }
                    break;
                case 2:
                    fillRect(0xffffff, 0, 0, 240, 400);

                    // A touched row becomes the selection before the items are rebuilt, so the
                    // highlight follows the finger in the same frame.
                    if (touchedItem != -1) {
                        soundMenuSelection = touchedItem;
                    }

                    for (int i = 0; i < 2; i++)
                    {
                        // Two items use string ids 1031 and 1032, and the item at
                        // soundMenuSelection is marked selected.
                        menu.setItem(i, getString(i + 1031), 0, -1, -1, (i == soundMenuSelection), false);
                    }
                    menu.setTitle(getString(1033));
                    menu.draw(graphics);
                    break;

                case 3:
                    graphics.setClip(0, 0, 240, 400);
                    titleSheet.drawAnimFrame(graphics, 0, 0, 120, 200, 0, 0, 0);

                    if (frameCounter % 10 < 5){
                        font.drawString(graphics, getString(1021), 120, promptY, 0x11);
                    }
                    break;
                case 5:
                case 7:
                case 8:
                    // While blackoutFrames is positive the gameplay states draw only black and use
                    // up one frame each. No sprites update and no touch is handled during that
                    // time.
                    if (blackoutFrames > 0) {
                        fillRect(0x0, 0, 0, 240, 400);
                        blackoutFrames--;
                        break;
                    }
                    // In state 8 with health 9, the whole world and HUD are skipped and only the
                    // fade and menu block below are drawn.
                    if (gameState != 8 || health != 9) {
                        render();
                        graphics.setClip(0, 0, 240, 400);

                        Actor ev;

                        // Drawing runs over all active sprites first, and updating follows in a
                        // separate loop. Every sprite is therefore drawn in its pre-update state
                        // for this frame.
                        for (int i = 0; i < spriteCount; i++)
                        {
                            ev = activeSprites[i];
                            // A type-8 sprite whose params[1] is 0 gets a fixed flag value once
                            // its animation has finished. This overwrites all of its flags.
                            if (ev.type == 8 && ev.params[1] == 0 && ev.isAnimFinished())
                            {
                                activeSprites[i].flags = 33816576;
                            }

                            // Sprites listed in hiddenSprites are skipped here
                            if (hiddenSprites != null) {
                                // Sprites that are in hiddenSprites are only skipped for drawing,
                                // and they are still updated in the loop below. The check compares
                                // references, not equality.
                                boolean continueFlag = false;
                                for (int j = 0; j < hiddenSprites.length; j ++) {
                                    if (ev == hiddenSprites[j]) {
                                        continueFlag = true;
                                        break;
                                    }
                                }
                                if (continueFlag) {
                                    continue;
                                }
                            }
                            // In any phase other than 0, sprites with spriteId 60 are not drawn.
                            if (phase == 0 || ev.spriteId != 60) {
                                ev.draw(graphics);
                            }
                        }
                        for (int i = 0; i < spriteCount; i++) {
                            ev = activeSprites[i];
                            ev.update();
                        }
                        drawAiData(aiData);
                        // alertTimer of -1 means no alert. Any value of 0 or more counts up each
                        // frame. The text shows when the count mod 8 is below 4, giving a
                        // 4-on/4-off blink, and the alert ends once the count reaches 16.
                        if (alertTimer >= 0) {
                            if (++alertTimer % 8 < 4) {
                                // The font palette is saved and restored around the alert text, so
                                // later text keeps whatever palette the caller had set.
                                int palette = font.getPalette();
                                font.setPalette(3);
                                font.drawTextBox(graphics, getString(1020), 110, 85, 240, 24);
                                font.setPalette(palette);
                            }
                            if (alertTimer >= 16) {
                                alertTimer = -1;
                            }
                        }
                        // The order between sprites and the fade layer depends on the state.
                        // States 7 and 8 draw sprites under the fade, while state 5 draws them on
                        // top of it.
                        if (gameState == 8 || gameState == 7) {
                            drawSprites();
                        }

                        drawFadeLayer();

                        if (gameState == 5) {
                            drawSprites();
                        }

                        Actor.player.drawOverlay(graphics);

                        // popupMode 0 shows the panel with no limit. Mode 1 shows it for 11 frames
                        // and then sets popupMode to -1. Mode 2 shows the string whose id is in
                        // startX, so startX is a string id and not a coordinate in that mode.
                        if (popupVisible) {
                            if (popupMode == 0){
                                popupTimer++;
                                drawPanel(startX, startY);
                            } else if (popupMode == 1) {
                                if (popupTimer < 11) {
                                    popupTimer++;
                                    drawPanel(startX, startY);
                                } else {
                                    popupTimer = 0;
                                    popupMode = -1;
                                }
                            } else if (popupMode == 2) {
                                String text = getString(startX);
                                drawTypewriterText(text, 5, 5, 180, 240, 50);
                            }
                        }
                        // Any bit in 0xf0000 turns on the player HUD. In alt controls and when not
                        // boosted it also draws the two touch buttons, swapping to the pressed
                        // frame while the pointer is over a button.
                        if ((hudFlags & 0xf0000) != 0) {
                            graphics.setClip(0, 0, 240, 400);
                            if (altControls && !isBoosted()) {
                                if (isPointerInRect(200, 350, 40, 35)) {
                                    hudSprite.anim = 26;
                                    hudSprite.sheet.drawAnimFrame(graphics, 26, 0, 220, 365, 0, 0, 0);
                                } else {
                                    hudSprite.anim = 25;
                                    hudSprite.sheet.drawAnimFrame(graphics, 25, 0, 220, 365, 0, 0, 0);
                                }

                                if (isPointerInRect(140, 350, 40, 35)) {
                                    hudSprite.anim = 24;
                                    hudSprite.sheet.drawAnimFrame(graphics, 24, 0, 175, 372, 0, 0, 0);
                                } else {
                                    hudSprite.anim = 23;
                                    hudSprite.sheet.drawAnimFrame(graphics, 23, 0, 175, 372, 0, 0, 0);
                                }
                            }

                            // The pause button is drawn only when no dialog bits (0xf0) and no
                            // gauge bits (0xf00000) are set. softKeyIdle is only ever set to true
                            // here.
                            if ((hudFlags & 0xf0) == 0 && (hudFlags & 0xf00000) == 0) {
                                if (isPointerInRect(180, 34, 60, 60)) {
                                    hudSprite.anim = 37;
                                    hudSprite.sheet.drawAnimFrame(graphics, 37, 0, 205, 45, 0, 0, 0);
                                } else {
                                    softKeyIdle = true;
                                    hudSprite.anim = 36;
                                    hudSprite.sheet.drawAnimFrame(graphics, 36, 0, 205, 45, 0, 0, 0);
                                }
                            }

                            int hpWidth;
                            // The HP bar is scaled to the width for the current power level. For
                            // example, hp 50, width 100 and maxHp 200 give 25 pixels. Negative
                            // results are clamped to 0, but values above the width are not
                            // clamped.
                            if ((hpWidth = Actor.player.hp * GameTables.hpBarWidths[powerLevel] / World.maxHp) <= 0) {
                                hpWidth = 0;
                            }

                            graphics.setColor(0xF04346);
                            graphics.fillRect(17, 4, hpWidth, 8);

                            graphics.setColor(0x582731);
                            // The dark remainder starts at hpWidth+17, so the two rects always
                            // fill hpBarWidths[powerLevel] pixels together starting at x=17.
                            graphics.fillRect(hpWidth + 44 - 27, 4, GameTables.hpBarWidths[powerLevel] - hpWidth, 8);

                            if (powerUpTimer > 0){
                                powerUpTimer--;
                            }
                            graphics.setClip(0, 0, 240, 400);
                            // powerUpTimer of -1 plays the level-up animation, anim
                            // 5+2*powerLevel-1, until it finishes and sets the timer to 0. The
                            // countdown above never reaches -1 itself, so that value has to be set
                            // elsewhere.
                            if (powerUpTimer == -1){
                                hudSprite.anim = 5 + (powerLevel << 1) - 1;
                                hudSprite.sheet.drawAnimFrame(graphics, hudSprite.anim, hudSprite.frame, -1, 1, 0, 0, 0);

                                if (hudSprite.isAnimFinished()) {
                                    powerUpTimer = 0;
                                }

                            } else if (isBoosted()){
                                // The boosted and normal badges are chosen per power level with a
                                // step of 2 (29+2n and 5+2n), so each level owns a pair of
                                // animations.
                                hudSprite.anim = 29 + (powerLevel << 1);
                                hudSprite.sheet.drawAnimFrame(graphics, 29 + (powerLevel << 1), hudSprite.frame, -1, 1, 0, 0, 0);
                            } else {
                                hudSprite.anim = 5 + (powerLevel << 1);
                                hudSprite.sheet.drawAnimFrame(graphics, 5 + (powerLevel << 1), hudSprite.frame, -1, 1, 0, 0, 0);
                            }

                            hudSprite.update();

                        }
                        if ((hudFlags & 0xf000000) != 0) {
                            int bossWidth;
                            // The boss bar is 90 pixels wide and scaled by params[8] as max hp.
                            // For example, hp 30 out of 60 gives 45 pixels. A params[8] of 0 would
                            // throw on the division.
                            if ((bossWidth = Actor.boss.hp * 90 / ((Actor) Actor.boss).params[8]) <= 0) {
                                bossWidth = 0;
                            }

                            graphics.setColor(0x189CEF);
                            graphics.fillRect(75, 12, bossWidth, 11);

                            graphics.setColor(0x582731);
                            graphics.fillRect(bossWidth + 75, 12, 90 - bossWidth, 11);

                            hudSprite.setAnim(12);
                            hudSprite.sheet.drawAnimFrame(graphics, 12, hudSprite.frame, 120, 23, 0, 0, 0);

                            hudSprite.update();

                        }
                        if ((hudFlags & 0x80000) != 0) {
                            Graphics gg = graphics;
                            // Three digits of the bomb count
                            int hundreds = bombCount / 100;
                            int tens = (bombCount - hundreds * 100) / 10;
                            int ones = bombCount % 10;

                            hudSprite.sheet.drawModule(gg, hundreds + 3, 92, 45, 0);
                            int w = hudSprite.sheet.getModuleWidth(hundreds + 3);
                            // The tens and ones are placed after the hundreds width with a 5-pixel
                            // overlap, so the spacing follows the actual glyph widths.
                            hudSprite.sheet.drawModule(gg, tens + 3, w + 97 - 5, 45, 0);
                            hudSprite.sheet.drawModule(gg, ones + 3, w + 97 + hudSprite.sheet.getModuleWidth(tens + 3) - 5, 45, 0);

                            gg = graphics;
                            // The player's params[20] is drawn as two digits beside icon 13. It
                            // holds for 0..99 only.
                            int counterTens = ((Actor) Actor.player).params[20] / 10;
                            int counterOnes = ((Actor) Actor.player).params[20] % 10;
                            hudSprite.sheet.drawAnimFrame(gg, 13, 0, 185, 20, 0, 0, 0);
                            hudSprite.sheet.drawModule(gg, counterTens + 3, 211, 20, 0);
                            w = hudSprite.sheet.getModuleWidth(counterTens + 3);
                            hudSprite.sheet.drawModule(gg, counterOnes + 3, w + 211, 20, 0);

                        }

                        // Dialog mode draws black bars 50 pixels tall at the top and bottom, the
                        // speaker portrait and the typewriter text. A tap on the text area is
                        // passed on as the fire key (-5).
                        if ((hudFlags & 0xf0) != 0) {
                            graphics.setClip(0, 0, 240, 400);
                            graphics.setColor(0x0);
                            graphics.fillRect(0, 0, 240, 50);
                            graphics.fillRect(0, 350, 240, 50);
                            dialogSprite.sheet.drawModule(graphics, dialogSprite.anim + 91, 0, 400, 0);
                            dialogSprite.sheet.drawModule(graphics, 94, 240, 400 - 5, 0);

                            drawTypewriterText(getString(((Actor) dialogSprite).params[6]), 65, 400 - 45, 125, 130, 50);

                            if (wasTouchInRect(60, 350, 180, 50)){
                                GloftMUM3.canvas.keyPressed(-5);
                                GloftMUM3.canvas.keyReleased(-5);

                                flagTempStartGame = true;
                            }

                            // The page arrow appears once the current page is fully typed or no
                            // pages remain. Anim 0 marks the last page and anim 4 marks that more
                            // pages follow.
                            if (dialogChars >= dialogLength || dialogPagesLeft == 0) {
                                if (dialogPagesLeft == 0) {
                                    arrowSprite.setAnim(0);
                                } else {
                                    arrowSprite.setAnim(4);
                                }
                                arrowSprite.sheet.drawAnimFrame(graphics, arrowSprite.anim, arrowSprite.frame, 225, 400, 0, 0, 0);
                                arrowSprite.update();
                            }
                        }

                        if ((hudFlags & 0xf00000) != 0) {
                            int gaugeHeight;
                            // The gauge is params[35]*90/200 pixels. Any non-zero value shows at
                            // least 1 pixel, for example a value of 1 gives 0 and is raised to 1.
                            // Once the value goes above 200 the gauge bit is cleared.
                            if ((gaugeHeight = ((Actor) Actor.player).params[35] * 90 / 200) == 0 && ((Actor) Actor.player).params[35] >= 1) {
                                gaugeHeight = 1;
                            }
                            graphics.setColor(0x189CEF);
                            // Drawn height is gaugeHeight-2, so values that give 1 or 2 pixels
                            // produce a rect of zero or negative height.
                            graphics.fillRect(225, 144 - gaugeHeight + 2, 8, gaugeHeight - 2);
                            hudSprite.sheet.drawModule(graphics, 0, 225, 50, 0);
                            graphics.setClip(0, 0, 240, 400);
                            if (((Actor) Actor.player).params[35] > 200) {
                                hudFlags &= ~0xf00000;
                            }
                        }

                        if ((hudFlags & 0xf00) != 0) {
                            hudSprite.sheet.drawAnimFrame(graphics, 27, frameCounter % hudSprite.sheet.getFrameCount(27), 210, 155, 0, 0, 0);
                            // The second layer moves down 150 pixels in proportion to the part of
                            // the gauge that is empty. For example, 50% places it 75 pixels lower.
                            hudSprite.sheet.drawAnimFrame(graphics, 28, frameCounter % hudSprite.sheet.getFrameCount(28), 210, 155 + 150 * (100 - World.gaugePercent) / 100, 0, 0, 0);
                        }

                        // Letterbox bars
                        switch (letterboxMode) {
                            case 1:
                            case 4:
                                graphics.setColor(0x0);
                                graphics.setClip(0, 0, 240, 400);
                                graphics.fillRect(0, 0, 240, letterboxMax);
                                graphics.fillRect(0, 400 - letterboxMax, 240, letterboxMax);
                                break;
                            case 2:
                            case 5:
                                if (letterboxHeight > 0) {
                                    letterboxHeight--;
                                } else {
                                    letterboxMode = 0;
                                }
                                graphics.setColor(0x0);
                                graphics.setClip(0, 0, 240, 400);
                                graphics.fillRect(0, 0, 240, letterboxHeight);
                                graphics.fillRect(0, 400 - letterboxHeight, 240, letterboxHeight);
                                break;
                            case 3:
                            case 6:
                                if (letterboxHeight < letterboxMax) {
                                    letterboxHeight++;
                                } else {
                                    letterboxMode = 1;
                                }
                                graphics.setColor(0x0);
                                graphics.setClip(0, 0, 240, 400);
                                graphics.fillRect(0, 0, 240, letterboxHeight);
                                graphics.fillRect(0, 400 - letterboxHeight, 240, letterboxHeight);
                                break;
                            default:
                                break;
                        }

                        // The on-screen controls are drawn only in plain gameplay, with no dialog,
                        // no letterbox and not in state 7 or 8.
                        if ((hudFlags & 0xf0) == 0 && letterboxMode == 0 && gameState != 8 && gameState != 7) {
                            if (!altControls) {

                                // The keypad highlight uses an else-if chain, so only one
                                // direction icon shows as pressed even where hit rects touch.
                                if (isPointerInRect(0, 260, 42, 42)) {
                                    drawIcon(2);
                                } else if (isPointerInRect(42, 260, 40, 42)) {
                                    drawIcon(8);
                                } else if (isPointerInRect(82, 260, 40, 42)) {
                                    drawIcon(1);
                                } else if (isPointerInRect(0, 302, 42, 36)) {
                                    drawIcon(6);
                                } else if (isPointerInRect(82, 302, 40, 36)) {
                                    drawIcon(5);
                                } else if (isPointerInRect(0, 338, 42, 42)) {
                                    drawIcon(4);
                                } else if (isPointerInRect(42, 338, 40, 42)) {
                                    drawIcon(7);
                                } else if (isPointerInRect(82, 338, 40, 42)) {
                                    drawIcon(3);
                                } else {
                                    drawIcon(-1);
                                }

                                if (isPointerInRect(163, 292, 46, 49)) {
                                    drawIcon(12);
                                } else {
                                    drawIcon(11);
                                }

                                if (isPointerInRect(204, 200, 35, 50)) {
                                    drawIcon(10);
                                } else {
                                    drawIcon(9);
                                }

                                if (isPointerInRect(210, 250, 30, 33)) {
                                    drawIcon(14);
                                } else {
                                    drawIcon(13);
                                }

                            }

                            if (isPointerInRect(120, 10, 60, 60)) {
                                hudSprite.sheet.drawAnimFrame(graphics, 55, 0, 140, 25, 0, 0, 0);
                            } else {
                                hudSprite.sheet.drawAnimFrame(graphics, 54, 0, 140, 25, 0, 0, 0);
                            }

                            if (isPointerInRect(180, 14, 60, 60)) {
                                hudSprite.anim = 37;
                                hudSprite.sheet.drawAnimFrame(graphics, 37, 0, 205, 45, 0, 0, 0);
                            } else {
                                softKeyIdle = true;
                                hudSprite.anim = 36;
                                hudSprite.sheet.drawAnimFrame(graphics, 36, 0, 205, 45, 0, 0, 0);
                            }
                        }
                        // The menu is drawn over gameplay in states 5 and 7, while state 8 draws
                        // it below after the fade.
                        if (gameState != 8) {
                            menu.draw(graphics);
                        }
                    }

                    if (gameState == 8) {
                        graphics.setClip(0, 0, 240, 400);

                        if (phase != 2) {
                            // The black box grows 25 pixels of radius each frame up to 120. Its
                            // height is scaled by 400/240, so at 120 it covers the full 240x400
                            // screen. The menu only appears after that point.
                            if ((fadeRadius += 25) > 120) {
                                fadeRadius = 120;
                            }
                            graphics.setColor(0x0);
                            graphics.setClip(0, 0, 240, 400);
                            graphics.fillRect(120 - fadeRadius, 200 - fadeRadius * 400 / 240, fadeRadius << 1, (fadeRadius << 1) * 400 / 240);
                        }

                        drawSoftKeys(-1, -1);
                        if (touchedItem != -1) {
                            menuSelection = touchedItem;
                        }

                        // Two items use string ids 1014 and 1011, with the highlight driven by
                        // menuSelection.
                        menu.setItem(0, getString(1014), 0, -1, -1, (menuSelection == 0), false);
                        menu.setItem(1, getString(1011), 0, -1, -1, (menuSelection == 1), false);
                        if (fadeRadius >= 120) {
                            menu.draw(graphics);
                        }

                    }
                    // Touch input is turned into key events here, after drawing. All of it is
                    // state 5 only. The 120,10 button toggles between the two control layouts.
                    if (gameState == 5) {
                        if (wasTouchInRect(120, 10, 60, 60)) {
                            altControls = !altControls;
                        }

                        if (!altControls) {
                            // The pause tap (-6) goes through under the same conditions in which
                            // the pause button is drawn, except that the 0xf00000 check here is
                            // also on the drawing side.
                            if (wasTouchInRect(180, 15, 60, 60) && (hudFlags & 0xf0) == 0 && (hudFlags & 0xf00000) == 0 && letterboxMode == 0 && gameState != 8 && gameState != 7) {
                                GloftMUM3.canvas.keyPressed(-6);
                                GloftMUM3.canvas.keyReleased(-6);
                            } else if (wasTouchInRect(204, 200, 35, 50)) {
                                GloftMUM3.canvas.keyPressed(48);
                                GloftMUM3.canvas.keyReleased(48);
                            } else if (wasTouchInRect(210, 250, 30, 33)) {
                                GloftMUM3.canvas.keyPressed(42);
                                GloftMUM3.canvas.keyReleased(42);
                            }

                            if (wasTouchInRect(163, 292, 46, 49)){
                                GloftMUM3.canvas.keyPressed(-5);
                                GloftMUM3.canvas.keyReleased(-5);
                            }

                            // On-screen keypad
                            if (isPointerInRect(42, 260, 40, 42) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(50);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(50);
                            }

                            if (isPointerInRect(42, 338, 40, 42) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(56);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(56);
                            }

                            if (isPointerInRect(0, 302, 42, 36) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(52);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(52);
                            }

                            if (isPointerInRect(82, 302, 40, 36) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(54);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(54);
                            }

                            if (isPointerInRect(0, 260, 42, 42) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(49);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(49);
                            }

                            if (isPointerInRect(82, 260, 40, 42) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(51);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(51);
                            }

                            if (isPointerInRect(0, 338, 42, 42) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(55);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(55);
                            }

                            if (isPointerInRect(82, 338, 40, 42) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(57);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(57);
                            }
                        } else {
                            if (wasTouchInRect(180, 15, 60, 60) && (hudFlags & 0xf0) == 0 && (hudFlags & 0xf00000) == 0 && letterboxMode == 0 && gameState != 8 && gameState != 7) {
                                GloftMUM3.canvas.keyPressed(-6);
                                GloftMUM3.canvas.keyReleased(-6);
                            } else if (wasTouchInRect(200, 350, 40, 35)) {
                                GloftMUM3.canvas.keyPressed(48);
                                GloftMUM3.canvas.keyReleased(48);
                            } else if (wasTouchInRect(140, 350, 40, 35)) {
                                GloftMUM3.canvas.keyPressed(42);
                                GloftMUM3.canvas.keyReleased(42);
                            }

                            // Regions around the virtual stick center
                            if (wasTouchInRect(World.stickX - 35, World.stickY - 70, 70, 70)) {
                                GloftMUM3.canvas.keyPressed(-5);
                                GloftMUM3.canvas.keyReleased(-5);
                            }

                            if (isPointerInArea(World.stickX - 35, 26, World.stickX + 35, World.stickY - 70) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(50);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(50);
                            }

                            if (isPointerInRect(World.stickX - 35, World.stickY, 70, 80) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(56);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(56);
                            }

                            if (isPointerInArea(0, World.stickY - 70, World.stickX - 35, World.stickY) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(52);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(52);
                            }

                            if (isPointerInArea(World.stickX + 35, World.stickY - 70, 240, World.stickY) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(54);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(54);
                            }

                            if (isPointerInArea(0, World.stickY - 155, World.stickX - 35, World.stickY - 70) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(49);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(49);
                            }

                            if (isPointerInArea(World.stickX + 35, World.stickY - 155, 240, World.stickY - 70) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(51);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(51);
                            }

                            if (isPointerInArea(0, World.stickY, World.stickX - 35, World.stickY + 80) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(55);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(55);
                            }

                            if (isPointerInArea(World.stickX + 35, World.stickY, 240, World.stickY + 80) && !pointerReleased) {
                                GloftMUM3.canvas.keyPressed(57);
                            } else if (pointerReleased) {
                                GloftMUM3.canvas.keyReleased(57);
                            }

                            // Touch ripple: grows while pressed, shrinks after release
                            if (rippleX != -1 && rippleY != -1) {
                                if (pointerPressed && !pointerReleased) {
                                    graphics.setColor(0x4DD3EA);
                                    graphics.drawArc(rippleX - rippleSize / 2, rippleY - rippleSize / 2, rippleSize, rippleSize, 0, 360);
                                    graphics.drawArc(rippleX - (rippleSize - 1) / 2, rippleY - (rippleSize - 1) / 2, rippleSize - 1, rippleSize - 1, 0, 360);
                                    graphics.drawArc(rippleX - (rippleSize - 2) / 2, rippleY - (rippleSize - 2) / 2, rippleSize - 2, rippleSize - 2, 0, 360);
                                    graphics.drawArc(rippleX - (rippleSize - 3) / 2, rippleY - (rippleSize - 3) / 2, rippleSize - 3, rippleSize - 3, 0, 360);
                                    if (rippleSize < 21) {
                                        rippleSize += 2;
                                    }
                                } else if (rippleSize >= 16) {
                                    graphics.setColor(0x4DD3EA);
                                    graphics.drawArc(rippleX - rippleSize / 2, rippleY - rippleSize / 2, rippleSize, rippleSize, 0, 360);
                                    graphics.drawArc(rippleX - (rippleSize - 1) / 2, rippleY - (rippleSize - 1) / 2, rippleSize - 1, rippleSize - 1, 0, 360);
                                    graphics.drawArc(rippleX - (rippleSize - 2) / 2, rippleY - (rippleSize - 2) / 2, rippleSize - 2, rippleSize - 2, 0, 360);
                                    graphics.drawArc(rippleX - (rippleSize - 3) / 2, rippleY - (rippleSize - 3) / 2, rippleSize - 3, rippleSize - 3, 0, 360);
                                    rippleSize -= 2;
                                }
                            }
                        }
                    }
                    break;

                case 6:
                    // initMainMenu runs every frame in state 6, while layout, title and palette
                    // are set once, guarded by menuNeedsInit.
                    initMainMenu();

                    if (menuNeedsInit) {
                        menuSelection = 0;
                        menu.layout(3, 120, 180, 200, 140, 2);

                        menu.setItemStyle(1, 0, 0, 0, false, 0, 0, false);

                        font.setPalette(0);

                        menu.setTitle(getString(1015));
                        menuNeedsInit = false;
                    }

                    // Shows the selected item with its neighbours, wrapping around the list
                    for (int i = menuSelection - 1; i <= menuSelection + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = mainMenuItems.length;
                        }
                        else if (i == mainMenuItems.length)
                        {
                            wrapOffset = -i;
                        }

                        // The row that holds item 1027 is remembered so the badge can be drawn on
                        // top once the menu has been drawn. It is reset to -1 afterward.
                        if (mainMenuItems[i + wrapOffset] == 1027) {
                            badgeRow = i + 1 - menuSelection;
                        }
                        menu.setItem(i + 1 - menuSelection, getMenuLabel(mainMenuItems[i + wrapOffset]), 0, -1, -1, (i == menuSelection), false);
                        wrapOffset = 0;
                    }
                    menu.setItemStyle(0, 1, 30, 40, false, 10, 4, false);
                    menu.setItemStyle(2, 3, 30, 40, false, 10, 4, false);
                    menu.draw(graphics);

                    if (badgeRow != -1) {
                        Movie.drawBadge(graphics, menu.getItemX(badgeRow) + 10, menu.getItemY(badgeRow));
                        badgeRow = -1;
                    }

                    break;
                case 9:
                    switch (puzzleState) {
                        case 0:
                            drawPuzzleBackground();
                            drawPuzzleBoard();
                            drawStatusBar(false);
                            drawPuzzleMessage();
                            break;
                        case 1:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 400);
                            if (isPointerInRect(0, 360, 60, 60)) {
                                hudSprite.anim = 37;
                                hudSprite.sheet.drawAnimFrame(graphics, 37, 0, 5, 390, 0, 0, 0);
                            } else {
                                hudSprite.anim = 36;
                                hudSprite.sheet.drawAnimFrame(graphics, 36, 0, 5, 390, 0, 0, 0);
                            }
                            drawPuzzleBackground();
                            drawPuzzleBoard();
                            drawStatusBar(false);
                            // Redraw the cell the cursor left
                            if (prevCursorCol != cursorCol || prevCursorRow != cursorRow) {
                                drawCell(prevCursorRow, prevCursorCol);
                                prevCursorCol = cursorCol;
                                prevCursorRow = cursorRow;
                            }
                            drawCell(cursorRow, cursorCol);
                            drawSprite(graphics, cursorSprite, 24, boardX + cursorCol * 26, boardY + cursorRow * 26);
                            cursorSprite.update();
                            if (isPointerInRect(100, 65, 40, 40)) {
                                drawSprite(graphics, cursorSprite, 55, 110, 70);
                                cursorSprite.update();
                            } else {
                                drawSprite(graphics, cursorSprite, 56, 116, 67);
                                cursorSprite.update();
                            }
                            if (isPointerInRect(0, 165, 40, 40)) {
                                drawSprite(graphics, cursorSprite, 61, 15, 163);
                                cursorSprite.update();
                            } else {
                                drawSprite(graphics, cursorSprite, 62, 15, 163);
                                cursorSprite.update();
                            }
                            if (isPointerInRect(200, 165, 40, 40)) {
                                drawSprite(graphics, cursorSprite, 57, 216, 163);
                                cursorSprite.update();
                            } else {
                                drawSprite(graphics, cursorSprite, 58, 230, 169);
                                cursorSprite.update();
                            }
                            if (isPointerInRect(100, 270, 40, 40)) {
                                drawSprite(graphics, cursorSprite, 59, 110, 273);
                                cursorSprite.update();
                            } else {
                                drawSprite(graphics, cursorSprite, 60, 110, 276);
                                cursorSprite.update();
                            }
                            break;
                        case 2:
                            drawPuzzleBackground();
                            drawPuzzleBoard();
                            drawStatusBar(false);
                            flagTempStartGame = false;
                            break;
                        case 3:
                            // flagTempStartGame makes the board redraw once when entering this
                            // state, and the flag is then cleared.
                            if (flagTempStartGame) {
                                drawPuzzleBackground();
                                drawPuzzleBoard();
                                flagTempStartGame = false;
                            }
                            if (puzzleSolved) {
                                // The solve intro plays first, and the break holds everything else
                                // until it finishes.
                                if (!introAnimDone) {
                                    drawSprite(graphics, solveSprite, 51, boardX + 79, boardY + 20);
                                    solveSprite.update();
                                    if (solveSprite.isAnimFinished()) {
                                        introAnimDone = true;
                                    } else {
                                        break;
                                    }
                                }
                                boolean flag;
                                // Solution cells are animated one at a time. When a cell's
                                // animation ends, nextSolutionStep picks the next one. Once it
                                // returns false the finish animation plays, and when that finishes
                                // the puzzle moves to state 4.
                                if (cellAnimDone && !nextSolutionStep()) {
                                    flag = true;
                                } else {
                                    if (cellAnimDone) {
                                        cellFrameOffset = computeCellOffset(animCol, animRow, animDir);
                                        cellAnimDone = false;
                                    }
                                    drawSprite(graphics, cellSprite, cellFrame(cells[animRow * columns + animCol]) + cellFrameOffset, boardX + animCol * 26, boardY + animRow * 26);
                                    cellSprite.update();
                                    if (cellSprite.isAnimFinished()) {
                                        cellAnimDone = true;
                                        cellSprite.setAnim(0);
                                    }
                                    flag = false;
                                }
                                if (flag) {
                                    drawSprite(graphics, finishSprite, 53, boardX + columns * 26 - 77, boardY + rows * 26 - 84);
                                    finishSprite.update();
                                    if (finishSprite.isAnimFinished()) {
                                        setPuzzleState(4);
                                        introAnimDone = false;
                                    }
                                }
                                break;
                            }
                            // Rising water wave
                            int amplitude = sin(90 - waveAngle) * 6 >> 8;
                            graphics.setClip(0, 0, 240, 400);
                            if (!floodComplete) {
                                waveAngle += 5;
                                wavePhase = waveStart;

                                // The water is built from 5-pixel columns, each shifted by
                                // sin(wavePhase). The phase steps by 2 per column and wraps at
                                // 180.
                                for (int column = 0; column < 240; column++) {
                                    if (column % 5 == 0) {
                                        int offset = sin(wavePhase) * amplitude >> 8;
                                        fillColorRect(column, waveLevel + offset, 5, 400 - (waveLevel + offset), 0x457FF5);
                                        graphics.setColor(0xffffff);
                                        graphics.drawLine(column, waveLevel + offset, column + 5, waveLevel + offset);

                                        if ((wavePhase += 2) > 180) {
                                            amplitude = sin(90 - ++waveAngle) * 5 + 1 >> 8;
                                            wavePhase %= 180;
                                        }

                                        int count = randomInRange(1, 5);
                                        for (int i = 0; i < count; i ++) {
                                            int size = randomInRange(4, 8);
                                            drawColorArc(randomInRange(column - size, column + 5 - size), waveLevel + offset + i * 3, size, size, 0, 360, 0xffffff);
                                        }
                                    }
                                }

                                waveStart = (waveStart + 10) % 256;

                                // The water line rises 10 pixels per frame, and the flood is
                                // complete once it goes above the top.
                                if ((waveLevel -= 10) < 0) {
                                    floodComplete = true;
                                }
                            } else {
                                fillColorRect(0, 0, 240, 400, 0x457FF5);
                            }
                            // Bubbles spawn every 1.3 to 2 seconds, measured with the millisecond
                            // clock cut to int. Both sides are truncated the same way, so the
                            // difference stays correct across wraparound.
                            if ((int) System.currentTimeMillis() - lastBubbleTime > bubbleDelay) {
                                bubbleDelay = randomInRange(13, 20) * 100;
                                lastBubbleTime = (int) System.currentTimeMillis();
                                spawnBubble();
                            }
                            updateBubbles();
                            if (floodComplete) {
                                setPuzzleState(4);
                            }
                            break;
                        case 4:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 400);
                            drawPuzzleBackground();
                            drawPuzzleBoard();
                            if (!messageDismissed) {
                                // Messages 2011 and 2012 are the result messages for the solved
                                // and unsolved puzzle.
                                if (puzzleSolved) {
                                    messageId = 2011;
                                } else {
                                    messageId = 2012;
                                }
                                drawPuzzleMessage();
                            }
                            break;
                        case 6:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 400);
                            drawSoftKeys(-1, 1013);
                            drawPuzzleBackground();
                            drawPuzzleBoard();
                            drawMessageBox(getString(2014));
                            font.drawString(graphics, getString(1021), 120, 250, 0x11);
                            if (wasTouchInRect(0, 0, 240, 400)) {
                                GloftMUM3.canvas.keyPressed(-6);
                                GloftMUM3.canvas.keyReleased(-6);
                                flagTempStartGame = true;
                            }
                            break;
                        case 7:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 400);
                            drawPuzzleBackground();
                            drawPuzzleBoard();
                            drawMessageBox(getString(2013));
                            font.drawString(graphics, getString(1021), 120, 250, 0x11);
                            if (wasTouchInRect(0, 0, 240, 400)) {
                                GloftMUM3.canvas.keyPressed(-6);
                                GloftMUM3.canvas.keyReleased(-6);
                                flagTempStartGame = true;
                            }
                            break;
                        case 8:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 400);
                            drawPuzzleBackground();
                            drawPuzzleBoard();
                            // timeLeft is shown as zero-padded mm:ss. For example, 125 becomes
                            // "02:05".
                            drawMessageBox(new StringBuffer().append(getString(2015)).append("\n").append(timeLeft / 60 < 10 ? "0" : "").append(timeLeft / 60).append(":").append((timeLeft % 60) < 10 ? "0" : "").append(timeLeft % 60).toString());
                            font.drawString(graphics, getString(1021), 120, 250, 0x11);
                            if (wasTouchInRect(0, 0, 240, 400)) {
                                GloftMUM3.canvas.keyPressed(-6);
                                GloftMUM3.canvas.keyReleased(-6);
                                flagTempStartGame = true;
                            }
                            break;
                        default:
                            break;
                    }
                    menu.draw(graphics);
                    break;

                case 11:
                case 18:
                    if (menuNeedsInit) {
                        menuSelection = 0;
                        menu.layout(3, 120, 200, 200, 140, 2);

                        menu.setItemStyle(1, 0, 0, 0, false, 0, 0, false);

                        initSubMenuTitle();

                        menuNeedsInit = false;
                    }

                    for (int i = menuSelection - 1; i <= menuSelection + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = subMenuItems.length;
                        }
                        else if (i == subMenuItems.length)
                        {
                            wrapOffset = -i;
                        }

                        menu.setItem(i + 1 - menuSelection, getString(subMenuItems[i + wrapOffset]), 0, -1, -1, (i == menuSelection), false);
                        wrapOffset = 0;
                    }
                    menu.setItemStyle(0, 1, 30, 40, false, 10, 4, false);
                    menu.setItemStyle(2, 3, 30, 40, false, 10, 4, false);
                    menu.draw(graphics);
                    break;
                case 12:
                    // The lock image is loaded from the resource on every frame in state 12, and a
                    // failure is only printed. lockImage keeps the last value that loaded.
                    try {
                        lockImage = Image.createImage("/lock.png");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (menuNeedsInit) {
                        initMainMenu();

                        menu.layout(3, 120, 180, 235, 200, 2);
                        menuNeedsInit = false;

                        // At least one level always counts as unlocked, so the first item never
                        // shows a lock.
                        if (unlockedLevels == 0) {
                            unlockedLevels = 1;
                        }
                    }

                    for (int i = menuSelection - 1; i <= menuSelection + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = mainMenuItems.length;
                        }
                        else if (i == mainMenuItems.length)
                        {
                            wrapOffset = -i;
                        }

                        try {
                            menu.setItem(i + 1 - menuSelection, getMenuLabel(mainMenuItems[i + wrapOffset]), 0, -1, -1, (i == menuSelection), false);
                        } catch (Throwable e) {
                        }
                        wrapOffset = 0;
                    }
                    menu.setItemStyle(0, 1, 30, 40, false, 10, 4, false);
                    menu.setItemStyle(2, 3, 30, 40, false, 10, 4, false);
                    menu.draw(graphics);
                    // Lock icon on items that are not unlocked yet
                    for (int i = menuSelection - 1; i <= menuSelection + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = mainMenuItems.length;
                        }
                        else if (i == mainMenuItems.length)
                        {
                            wrapOffset = -i;
                        }

                        try {
                            // An item at index i+wrapOffset gets a lock if that index is at or
                            // beyond unlockedLevels. The catch skips drawing when lockImage is
                            // null.
                            if (unlockedLevels <= i + wrapOffset) {
                                graphics.drawImage(lockImage, 230, menu.getItemY(i + 1 - menuSelection) - 5, 0);
                            }
                        } catch (Throwable e) {
                        }
                        wrapOffset = 0;
                    }

                    for (int i = menuSelection - 1; i <= menuSelection + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = mainMenuItems.length;
                        }
                        else if (i == mainMenuItems.length)
                        {
                            wrapOffset = -i;
                        }
                        if (i + wrapOffset >= unlockedLevels) {
                            wrapOffset = 0;
                        }
                    }
                    break;

                case 13:
                    drawTitleScreen();
                    break;
                case 14:
                    drawMenu();
                    break;
                case 15:
                    drawResults();
                    break;
                case 16:
                    drawMainMenu();
                    break;
                case 17:
                    drawCredits();
                    break;
                case 19:
                    drawPauseOverlay();
                    break;
                case 20:
                    drawOptions();
                    break;
                case 21:
                    drawLoadingScreen();
                    break;
                case 22:
                    drawLevelIntro();
                    break;
                case 23:
                    drawHud();
                    break;
                case 24:
                    // When the movie finishes, sound 0 plays and the state moves to 6. Until then
                    // the ticks that have built up are fed to Movie and cleared.
                    if (Movie.isFinished()) {
                        playSound(0);
                        changeState(6);
                    } else {
                        Movie.graphics = g;
                        Movie.advance(pendingTicks);
                        pendingTicks = 0;
                    }
                    break;
                case 25:
                    drawSettings();
                    break;

                case 26:
                    drawSplash();
                    break;
                default:
                    break;
            }

            // These run after every state so that cheat checking and touch reset happen once per
            // painted frame, and always after the touch handling above.
            checkCheat();

            // The guard is cleared before resetTouch, so the next paint can start even if a later
            // step throws.
            flagGameLoopStopped = false;

            resetTouch();

            graphics = null;
        }
    }
}
