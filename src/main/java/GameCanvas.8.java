import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  // Board columns and rows for each challenge step, stored as pairs.
  private static byte[] animPattern =
  {
    4, 4, 5, 4, 6, 4, 5, 5,
    7, 4, 6, 5, 7, 5, 6, 6
  };
  private static int minStep = 4;
  private static int frameRate = 25;
  private static boolean running;
  private static DataInputStream resourceStream;
  private static String[] textTable;
  private static int resourceCount;
  private static int boardOffsetY;
  private static short[] shortBufferA;
  private static short[] shortBufferB;
  private static short[] shortBufferD;
  private static int boardWidth;
  private static int pendingState;
  private static int gameState2;
  private static boolean actionPending;
  private static String[] labels;
  private static String[] hints;
  private static String[] hintTexts;
  static Graphics screenGraphics;
  private static Layer textLayer;
  private static Layer menuLayer;
  private static ButtonBar buttonBar;
  private static Layer activeSprite;
  private static boolean dirtyFlag;
  static int frameCounter;
  static int frameCount;
  public static int levelIndex;
  private static Layer[] layers;
  private static byte[][] mapData;
  private static byte[][] mapFlags;
  public static int[] pointsX;
  public static int[] pointsY;
  private static byte[] paletteData;
  public static boolean cacheValid;
  public static int cameraX2;
  public static int cameraY2;
  private static int deltaX;
  private static int cursorX;
  private static int cursorY;
  private static int deltaY;
  public static int bonusA;
  public static int bonusB;
  public static int bonusC;
  public static int bonusD;
  static Sprite selectedSprite;
  static int cameraMode;
  private static Sprite[] sprites;
  private static int spriteCount;
  public static Sprite[] actors;
  public static int deadCount;
  private static Sprite[] activeSprites;
  private static int activeCount;
  public static Particle[] particles;
  public static int effectCount;
  private static int coinTotal;
  private static int credits;
  static int spawnTimer;
  private static int fadeTarget;
  private static int soundMode;
  static int phase2;
  static int offsetY;
  static int actionState;
  private static int effectTimer;
  private static int effectId;
  private static boolean effectActive;
  private static int effectOriginX;
  private static int effectOriginY;
  static int mask;
  private static int cycleA;
  private static int[] bitFlags;
  private static int[][] savedLayouts;
  private static int savedLayoutCount;
  private static int savedTrackCount;
  private static short[] shortBufferC;
  private static int savedCoinTotal;
  private static int eventCount;
  private static short[] eventQueue;
  public static int screenMode;
  static int viewX;
  static int viewY;
  static int zoom;
  private static int dialogTicks;
  static int textStart;
  static int offsetB;
  static int activeEvent;
  static int lineCount;
  private static int eventLimit;
  static int coinCount;
  private static int blinkY;
  static int itemCount;
  private static int[] lineBuffer;
  private static Image rowImage;
  static Sprite[] items;
  static int gameState;
  private static int barWidth;
  private static int dragTotal;
  private static int bestTime;
  private static int bestRank;
  private static int bonusLevel;
  private static boolean blinkOn;
  private static int flashTicks;
  private static String cheatBuffer;
  private static int[] cheatCodes;
  private static boolean cheatDirty;
  public static int score;
  private static int cheatLength;
  private static String[] cheatNames;
  private static int challengeStep;
  private static boolean busyFlag;
  private static int battleMode;
  private static Sprite itemA;
  private static Sprite itemB;
  private static Sprite itemC;
  private static Sprite downButton;
  private static int hintIndex;
  private static byte[] boardCells;
  private static boolean[] visitedCells;
  private static int cellCursorX;
  private static int cellCursorY;
  private static int cellMarkX;
  private static int cellMarkY;
  private static int[] boardPaths;
  private static int pathLength;
  private static byte[] inputBytes;
  private static int boardCols;
  private static int boardRows;
  private static int maxPathLength;
  private static int boardLeft;
  private static int boardOffsetY2;
  static int[] aiData;
  public static int selectedOption;

  static void resetSprite(final int __spriteType) {
    Sprite __resetSprite;
    if ((__resetSprite = findSpriteByKey(__spriteType)) != null) __resetSprite.kill();
  }


  private static void lowerTargets() {
    // Sets stat 3 of every type 18 sprite to -50.
    for (int _i = 0; _i < spriteCount; _i++)
      if (sprites[_i].type == 18)
        ((Sprite) sprites[_i]).stats[3] = -50;
  }

  private static void nextInt(final int __textId, final int __sprite) {
    int _anchor = 0;
    int _x = 0;
    int _y = 0;
    if (__sprite == 21) {
      _anchor = 17;
      _x = 120;
      _y = 65;
    } else if (__sprite == 22) {
      _anchor = 17;
      _x = 120;
      _y = 65;
    } else if (__sprite == 23) {
      _anchor = 3;
      _x = 120;
      _y = 200;
    } else if (__sprite == 24) {
      _anchor = 36;
      _x = 8;
      _y = 330;
    } else if (__sprite == 25) {
      _anchor = 40;
      _x = 232;
      _y = 330;
    }
    // Only while boardOffsetY is 0, the text fades in steps. Ticks 0-2 give alpha 8, 3-5 give 7
    // and 6-8 give 6. From tick 9 on it is fully opaque at 0.
    if (boardOffsetY == 0) {
      if (dialogTicks < 9)
        textLayer.setAlpha(8 - dialogTicks / 3);
      else if (dialogTicks >= 9) textLayer.setAlpha(0);
    }
    textLayer.drawTextAligned(screenGraphics, getString(__textId), _x, _y, 232, _anchor);
  }

  // Reveals the text word by word; a new line starts once the shown part no longer fits.
  private static void drawTypewriterText(final String __text, final int __x, final int __y, final int __w, final int __h, final int __type) {
    int _nextWordLen = 3;
    // coinCount drives the reveal. At -1 the text grows word by word. At 0 the line is full and
    // waits. At 1 the shown part restarts after the last shown character.
    if (offsetB < __text.length() - 1 && activeEvent < eventLimit) {
      for (int _i = offsetB + 1; _i < __text.length(); _i++) {
        // A word ends at a space, slash, hyphen or newline. On the final character it also takes
        // that character, so the tail is not cut off.
        if (__text.charAt(_i) == ' ' || __text.charAt(_i) == '/' || __text.charAt(_i) == '-' || __text.charAt(_i) == '\n' || _i == __text.length() - 1) {
          _nextWordLen = _i - offsetB;
          if (_i == __text.length() - 1) _nextWordLen = _i - offsetB + 1;
          break;
        }
      }
      if (coinCount < 0) {
        offsetB += _nextWordLen;
        if (offsetB > __text.length() - 1) offsetB = __text.length();
        // If adding the word pushes the measured size past 44, the word is taken back and the line
        // is marked full.
        if (textLayer.measureWidth(__text.substring(textStart, offsetB), __w) > 44) {
          coinCount = 0;
          offsetB -= _nextWordLen;
        }
      } else if (coinCount == 1) {
        coinCount =  -1;
        textStart = ++offsetB;
        // Clamps so that textStart and offsetB never pass the last character.
        if (textStart >= __text.length()) textStart = offsetB = __text.length() - 1;
      }
    } else {
      // The text is finished or the event limit is reached. The dialog is marked done and the
      // reveal stops.
      activeEvent = eventLimit;
      boardOffsetY =  -1;
      coinCount =  -1;
    }
    screenGraphics.setClip(__x, __y - 4, __h, 50);
    textLayer.drawTextAligned(screenGraphics, __text.substring(textStart, offsetB), __x, __y, __w, 20);
    screenGraphics.setClip(0, 0, 240, 400);
  }

  
  private static void drawBackground() {
    activeSprite.drawLayer(screenGraphics, 1, 0, 120, 200, 0, 0, 0);
  }

  
  private static boolean hasRemaining() {
    int _numCoins = 0 + coinTotal;
    // True only while coinTotal is positive.
    if (_numCoins > 0) return true;
    else return false;
  }

  private static void drawFrame() {
    if (11 == boardWidth || 11 == gameState2) {
      render();
      applyAiData(aiData);
      drawFadeLayer();
      screenGraphics.setColor(0);
      screenGraphics.setClip(0, 0, 240, 400);
      screenGraphics.fillRect(0, 0, 240, 70);
      screenGraphics.fillRect(0, 330, 240, 70);
    } else if (18 == boardWidth || 18 == gameState2) {
      screenGraphics.setColor(0);
      screenGraphics.setClip(0, 0, 240, 400);
      screenGraphics.fillRect(0, 0, 240, 400);
    }
    textLayer.setAlpha(0);
    textLayer.drawText(screenGraphics, getString(1028), 120, 60, 3);
  }

  // Approximates sqrt(a * a + b * b) with shifts only.
  static int approxMagnitude(final int __a, final int __b) {
    final int _DIVISOR = 1;
    final int _DIVISOR_SQRT = 2;
    final int _M_a = __a >= 0 ? __a : __a * ( -1);
    final int _M_b = __b >= 0 ? __b : __b * ( -1);
    final int _MAX = _M_a > _M_b ? _M_b : _M_a;
    // Branchless approximation of sqrt(a*a + b*b), taken as larger + smaller - smaller/2 -
    // smaller/4 + smaller/8, which is sum - 5/8 of the smaller. _MAX actually holds the smaller
    // magnitude. Example: a=3, b=4 gives 7 - 1 - 0 + 0 = 6, while the exact value is 5. Shifts
    // truncate, so small inputs lose the most.
    return _M_a + _M_b - (_MAX >> _DIVISOR) - (_MAX >> _DIVISOR_SQRT) + (_MAX >> 3);
  }

  // Draws a translucent rectangle as rows of a one pixel high RGB image.
  private static void fillTintedRows(final Graphics g, final int x, final int y, final int w, final int h, final int rc, final int gc, final int bc, final int translucency, final boolean f) {
    // Converts a 0-100 percentage to an 8-bit alpha. Example: 50 becomes 127.
    final int alpha = (translucency * 255) / 100;
    // The buffer only ever grows. It may stay longer than w, and only its first w entries go into
    // the image.
    if (lineBuffer == null || lineBuffer.length < w) {
      lineBuffer = new int[w];
    }
    final int diff_size = lineBuffer.length;
    final int line = (alpha << 24) + (rc << 16) + (gc << 8) + bc;
    // Stops at the first entry that already holds this colour. This relies on the buffer having
    // been filled from the start by an earlier call, so a repeat colour costs almost nothing.
    for (int i = 0; i < diff_size; i++) {
      if (lineBuffer[i] == line) {
        break;
      } else {
        lineBuffer[i] = line;
      }
    }
    rowImage = Image.createRGBImage(lineBuffer, w, 1, true);
    // Draws the same one pixel high row h times instead of building a w by h pixel array.
    for (int i = 0; i < h; i++) {
      g.drawRegion(rowImage, 0, 0, w, 1, 0, x, y + i, 0);
    }
  }

  
  private static void fillAlphaRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb, final int alpha, final boolean f) {
    if (w <= 0 || h <= 0) return;
    else {
      final int red = (argb >> 16) & 0xff;
      final int green = (argb >> 8) & 0xff;
      final int blue = argb & 0xff;
      fillTintedRows(g, x, y, w, h, red, green, blue, alpha, false);
    }
  }

  
  private static void fillTintedRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb, final int alpha) {
    final int red = (argb >> 16) & 0xff;
    final int green = (argb >> 8) & 0xff;
    final int blue = argb & 0xff;
    fillTintedRows(g, 0, y, 240, h, red, green, blue, alpha, true);
  }

  private static void drawOverlay(final Graphics g, final int translucency, final int color) {
    screenGraphics.setClip(0, 0, 240, 400);
    // 0 draws nothing and 100 uses an opaque fill, so the alpha image is only built for values in
    // between. The clip is reset before either return.
    if (translucency == 0) return;
    else if (translucency == 100) {
      fillRect(color, 0, 0, 240, 400);
    } else fillAlphaRect(g, 0, 0, 240, 400, color, translucency, false);
  }

  private static void updateTransition() {
    // Phase 2 raises offsetY by one per frame up to 100 on boards 7 and 8, or 60 otherwise, and
    // then holds in phase 1. Phase 3 lowers it back to 0 and then ends in phase 0. drawFadeLayer
    // uses offsetY as the overlay percentage.
    switch (phase2) {
    case 2:
      int _topSpeed;
      if (boardWidth == 7 || boardWidth == 8) _topSpeed = 100;
      else _topSpeed = 60;
      if (offsetY < _topSpeed) offsetY++;
      else phase2 = 1;
      break;
    case 3:
      if (offsetY > 0) offsetY--;
      else phase2 = 0;
      break;
    default:
      break;
    }
  }

  
  private static void drawFadeLayer() {
    if (phase2 != 0) {
      if (boardWidth == 8) drawOverlay(screenGraphics, offsetY, 16777215);
      else {
        drawOverlay(screenGraphics, offsetY, 21);
        for (int _i = 0; _i < activeCount; _i++) {
          Sprite _obstacle = activeSprites[_i];
          if (_obstacle.kind == 60) _obstacle.draw(screenGraphics);
        }
      }
    }
  }

  private static void drawSprites() {
    if (items == null) return;
    for (int _i = 0; _i < gameState; _i++) {
      // Items of type 19211 are drawn only in state 7. All other items are always drawn.
      if (items[_i].type != 19211 || items[_i].type == 19211 && items[_i].state == 7) items[_i].draw(screenGraphics);
    }
    for (int _i = 0; _i < activeCount; _i++) {
      Sprite _obstacle = activeSprites[_i];
      if (_obstacle.type == 7 || _obstacle.type == 8 || (_obstacle.parent != null && _obstacle.parent.type == 48 && (_obstacle.state != 6 || (_obstacle.state == 6 && _obstacle.subState != 5)))) _obstacle.draw(screenGraphics);
    }
  }

  
  private static void playMusic(final int _text1Key, final int _text2Key) {
    running = false;
    final int __text1 = keyCodeToSlot(_text1Key);
    final int __text2 = keyCodeToSlot(_text2Key);
    int __type = -1;
    if (__text1 != -1) {
      running = true;
      __type = 1;
    }
    // Bar type: 1 means only the first key maps to a slot, 5 only the second, 6 both, and -1
    // neither. running is set only when the first key maps.
    if (__text2 != -1) __type = __type != -1 ? 6 : 5;
    buttonBar.setStates(__type, __text1, -1, __text2);
  }

  
  static void beginEndSequence() {
    if (boardWidth == 5 || boardWidth == 9) {
      offsetY = 50;
      phase2 = 2;
      stopTask();
      setScreen(8);
    }
  }

  
  static void beginBonus() {
    if (boardWidth == 5) {
      offsetY = 50;
      phase2 = 2;
      // offsetY was just set to 50, so this passes 50.
      resetKeyState(294911, 100 - offsetY);
      setScreen(7);
      // Credits are raised to at least coinTotal + 1 and then capped at 9 before saving.
      if (credits < 0 + coinTotal + 1) credits = 0 + coinTotal + 1;
      if (credits >= 10) credits = 9;
      saveGame();
    }
  }

  private static void drawResults() {
    if (actionPending) {
      drawBackground();
      textLayer.drawText(screenGraphics, getString(1017), 120, 20, 17);
      if (bonusLevel >= 0) {
        screenGraphics.setColor(-1);
        screenGraphics.drawRect(15, 74, 210, 83);
        fillAlphaRect(screenGraphics, 16, 75, 208, 82, 2630944, 50, false);
        textLayer.drawText(screenGraphics, getString(1040), 20, 80, 20);
        // dragTotal is shown as two-digit minutes and seconds. Example: 125 gives "02:05".
        textLayer.drawText(screenGraphics, (dragTotal / 60 < 10 ? "0" : "") + (dragTotal / 60) + ":" + ((dragTotal % 60 < 10 ? "0" : "") + (dragTotal % 60)), 220, 80, 24);
        // Rows appear one at a time as bonusLevel passes 5, 10, 15 and 20.
        if (bonusLevel >= 5) {
          textLayer.drawText(screenGraphics, getString(1041), 20, 100, 20);
          textLayer.drawText(screenGraphics, formatNumber(((Sprite) Sprite.player).stats[45]), 220, 100, 24);
          if (bonusLevel >= 10) {
            textLayer.drawText(screenGraphics, getString(1080), 20, 120, 20);
            textLayer.drawText(screenGraphics, formatNumber(((Sprite) Sprite.player).stats[44]), 220, 120, 24);
            if (bonusLevel >= 15) {
              textLayer.drawText(screenGraphics, getString(1086), 20, 140, 20);
              textLayer.drawText(screenGraphics, formatNumber(bestTime), 220, 140, 24);
              if (bonusLevel >= 20) {
                screenGraphics.setColor(-1);
                screenGraphics.drawRect(15, 196, 210, 17);
                fillAlphaRect(screenGraphics, 16, 197, 208, 15, 1193046, 40, false);
                textLayer.drawText(screenGraphics, getString(1043), 20, 200, 20);
                textLayer.drawText(screenGraphics, formatNumber(bestRank), 220, 200, 24);
              }
              // The prompt blinks on the counter: visible while bonusLevel % 10 is 0-4.
              if (blinkOn && bonusLevel % 10 < 5) {
                textLayer.drawText(screenGraphics, getString(1044), 120, 240, 17);
              }
            }
          }
        }
      }
      textLayer.drawText(screenGraphics, getString(1021), 120, 280, 17);
    }
  }

  
  private static void drawBlinkPrompt() {
    if (actionPending) {
      screenGraphics.setClip(0, 0, 240, 400);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 400);

      textLayer.setAlpha(3);
      textLayer.drawTextAligned(screenGraphics, getString(1069), 120, 133, 240, 17);

      if (frameCounter % 10 < 5) {
        textLayer.setAlpha(0);
        textLayer.drawText(screenGraphics, getString(1021), 120, blinkY, 17);
      }
    }
  }

  private static void resetGame() {
    actors = new Sprite[300];
    deadCount = 0;
    activeSprites = new Sprite[150];
    activeCount = 0;
    particles = new Particle[50];
    effectCount = 0;
    sprites = null;
    spriteCount = 0;


    bestRank = 0;
    items = null;
    itemCount = 0;

    releaseSelected();
    dialogTicks = 0;
    boardOffsetY =  -1;
    resetCursor();

    // Sprite.reset runs both before and after LayoutConfig.reset. Keep this order when changing
    // either reset.
    Sprite.reset();
    LayoutConfig.reset();
    Sprite.reset();

    frameCount = 1;
    cameraMode = 0;
    fadeTarget = 0;
    soundMode = 0;
    phase2 = 0;
    offsetY = 0;
    effectTimer = 0;
    effectId = 0;
    effectActive = false;
    effectOriginX = 0;
    effectOriginY = 0;
    mask = 983055;
    cycleA = 0;
    cameraX2 = 0;
    cameraY2 = 0;
    deltaX = 0;
    cursorX = 0;
    cursorY = 0;
    deltaY = 0;

    gameState = 0;
    dialogTicks = 0;
    flashTicks =  -1;
    aiData = null;
    cacheValid = false;
  }

  private static void resetCursor() {
    activeEvent = 0;
    textStart = 0;
    offsetB = 0;
    coinCount =  -1;
  }

  
  static void releaseSelected() {
    if (selectedSprite != null) {
      selectedSprite.state = 0;
      selectedSprite.clear();
      selectedSprite = null;
    }
  }

  private static void restoreState() {
    releaseSelected();
    resetGame();
    // The stored snapshot is used only when the coin total has not changed since saveState.
    // Otherwise the game is loaded again and the camera is recentred below.
    if (savedCoinTotal != coinTotal || savedLayouts == null) loadGame(true);
    loadSpriteDefinitions(paletteData);

    sortSprites(0);
    if (savedCoinTotal == coinTotal && savedLayouts != null) {
      // Restores the event queue first, because the sprite loop below removes every sprite whose
      // id is in it.
      for (int _i = 0; _i < savedTrackCount; _i++) eventQueue[_i] = shortBufferC[_i];
      eventCount = savedTrackCount;
      for (int _i = 0; _i < spriteCount; _i++) {
        for (int _j = 0; _j < savedLayoutCount; _j++) {
          // Matches snapshots by id. Element 0 of each snapshot is the sprite id.
          if (savedLayouts[_j][0] == sprites[_i].id) {
            sprites[_i].restore(savedLayouts[_j]);
            break;
          }
        }
        for (int _j = 0; _j < eventCount; _j++) {
          if (eventQueue[_j] == sprites[_i].id) {
            removeSprite(sprites[_i]);
            break;
          }
        }
      }
      // Slot order must mirror saveState exactly. Slots 26-29 map to bonusC, bonusA, bonusD and
      // bonusB.
      LayoutConfig.panelX = bitFlags[0];
      LayoutConfig.panelY = bitFlags[1];
      LayoutConfig.panelW = bitFlags[2];
      LayoutConfig.panelH = bitFlags[3];
      LayoutConfig.flipH = bitFlags[4] != 0;
      LayoutConfig.flipV = bitFlags[5] != 0;
      LayoutConfig.margin = bitFlags[6];
      LayoutConfig.centered = bitFlags[7] != 0;
      cameraMode = bitFlags[8];
      fadeTarget = bitFlags[9];
      soundMode = bitFlags[10];
      phase2 = bitFlags[11];
      offsetY = bitFlags[12];
      effectTimer = bitFlags[13];
      effectId = bitFlags[14];
      effectActive = bitFlags[15] != 0;
      effectOriginX = bitFlags[16];
      effectOriginY = bitFlags[17];
      mask = bitFlags[18];
      cycleA = bitFlags[19];
      cameraX2 = bitFlags[20];
      cameraY2 = bitFlags[21];
      deltaX = bitFlags[22];
      cursorX = bitFlags[23];
      cursorY = bitFlags[24];
      deltaY = bitFlags[25];
      bonusA = bitFlags[27];
      bonusB = bitFlags[29];
      bonusC = bitFlags[26];
      bonusD = bitFlags[28];
    }
    Sprite.player.layer.setAlpha(0);

    if (!isGameOver()) remapColors();


    if (savedCoinTotal != coinTotal || savedLayouts == null) centerCamera();

    barWidth = 0;
    actionState = 2;
    update();
  }
  public static void saveState() {
    savedCoinTotal = coinTotal;
    savedLayoutCount = 0;

    // Capacity is fixed at 600 persistent sprites.
    savedLayouts = new int[600][];
    for (int _i = 0; _i < spriteCount; _i++) if (sprites[_i].isPersistent()) {
      savedLayouts[savedLayoutCount] = sprites[_i].snapshot();
      savedLayoutCount++;
    }

    // shortBufferC must be at least eventCount long.
    for (int _i = 0; _i < eventCount; _i++) shortBufferC[_i] = eventQueue[_i];

    savedTrackCount = eventCount;
    flashTicks = 0;

    // bitFlags is cleared first and assigned only after the array is complete.
    bitFlags = null;
    final int[] array = new int[30];

    array[0] = LayoutConfig.panelX;
    array[1] = LayoutConfig.panelY;
    array[2] = LayoutConfig.panelW;
    array[3] = LayoutConfig.panelH;
    array[4] = LayoutConfig.flipH ? 1 : 0;
    array[5] = LayoutConfig.flipV ? 1 : 0;
    array[6] = LayoutConfig.margin;
    array[7] = LayoutConfig.centered ? 1 : 0;

    array[8] = cameraMode;
    array[9] = fadeTarget;
    array[10] = soundMode;
    array[11] = phase2;
    array[12] = offsetY;
    array[13] = effectTimer;
    array[14] = effectId;
    array[15] = effectActive ? 1 : 0;
    array[16] = effectOriginX;
    array[17] = effectOriginY;
    array[18] = mask;
    array[19] = cycleA;
    array[20] = cameraX2;
    array[21] = cameraY2;
    array[22] = deltaX;
    array[23] = cursorX;
    array[24] = cursorY;
    array[25] = deltaY;

    array[27] = bonusA;
    array[29] = bonusB;
    array[26] = bonusC;
    array[28] = bonusD;
    bitFlags = array;
  }

  
  private static void clearSaveData() {
    savedLayouts = null;
    eventCount = 0;
    savedLayoutCount = 0;
    savedTrackCount = 0;
    bitFlags = null;
  }

  
  private static void checkCheat() {
    if (cheatDirty) {
      cheatBuffer = "";
      // Builds the entered digits, leaving out the last code.
      for (int _i = 0; _i < cheatLength - 1; _i++) cheatBuffer += Integer.toString(cheatCodes[_i]);
      cheatLength = 0;
      cheatDirty = false;
    }
    for (int _i = 0; _i < cheatNames.length; _i++) {
      if (cheatBuffer.equals(cheatNames[_i])) {
        // Each cheat name owns one bit of score. Entering it again flips that bit back.
        score = score ^ (1 << _i);
        cheatBuffer = "";
      }
    }
  }

  private static String[] readStringArray(final DataInputStream __is) {
    try {
      final short __length;
      // A negative length yields null. Any read failure also yields null instead of a partial
      // array.
      if ((__length = readShort(__is)) < 0) return null;
      final String[] _r = new String[__length];
      for (int _i = 0; _i < _r.length; _i++) _r[_i] = __is.readUTF();
      return _r;
    } catch (final Exception e) {
      return null;
    }
  }

  
  private static String getString(final int __str) {
    // Ids from 2000 index hintTexts, ids from 1000 index labels, and ids 0-999 index hints. An id
    // past the end of its table returns null.
    if (__str >= 2000) {
      final int __index;
      if ((__index = __str - 2000) < hintTexts.length) return hintTexts[__index];
    } else if (__str >= 1000) {
      final int __index;
      if ((__index = __str - 1000) < labels.length) return labels[__index];
    } else if (__str >= 0 && __str < hints.length) return hints[__str];

    return null;
  }

  
  private static void openDialog(final int __regionIndex) {
    battleMode = __regionIndex;
    actionPending = true;
  }

  
  private static void clearCaches() {
    boardCells = null;
    visitedCells = null;
    inputBytes = null;
    boardPaths = null;

    busyFlag = false;
  }

  private static void clearMenus() {
    hintTexts = null;
    Layer.releaseBank(4);

    itemA = null;
    itemB = null;
    itemC = null;
    downButton = null;
  }

  
  private static void drawMessageBox(final String __msg) {
    screenGraphics.setColor(-16777216);
    // The box height is the measured text plus 8 pixels, centred vertically at y 200.
    final int __FONT_MESSAGE_HEIGHT = textLayer.measureWidth(__msg, 230) + 8;
    // Tapping the box acts as a press and release of key -5 and marks an action as pending.
    if (wasTouchInRect(0, 200 - __FONT_MESSAGE_HEIGHT / 2, 240, __FONT_MESSAGE_HEIGHT)) {
      GloftMUM3.gameCanvas.keyPressed(-5);
      GloftMUM3.gameCanvas.keyReleased(-5);
      actionPending = true;
    }
    screenGraphics.drawRect(0, 200 - __FONT_MESSAGE_HEIGHT / 2 - 1, 240, __FONT_MESSAGE_HEIGHT + 1);
    fillTintedRect(screenGraphics, 0, 200 - __FONT_MESSAGE_HEIGHT / 2, 240, __FONT_MESSAGE_HEIGHT, 5409140, 75);
    textLayer.drawTextAligned(screenGraphics, __msg, 120, 200, 230, 3);
  }

  // Sets up the path puzzle board for the current challenge step.
  private static void initBoard() {
    // challengeStep must be 10 to 17, because animPattern holds eight column/row pairs. Example:
    // step 12 gives index 2, so 5 columns by 4 rows.
    final int index = challengeStep - 10;
    boardCols = animPattern[index << 1];
    boardRows = animPattern[(index << 1) + 1];
    // Caps the path length by the longer axis. Example: 5x4 gives (5-1)*4 = 16 moves, so
    // inputBytes gets 17 slots.
    maxPathLength = boardCols >= boardRows ? (boardCols - 1) * boardRows : boardCols * (boardRows - 1);
    // Centres the board in 13 pixel steps around a 6x4 reference. Example: 5 columns gives 41 + 13
    // = 54 on the left; 4 rows keeps the top at 120.
    boardLeft = 41 + (6 - boardCols) * 13;
    boardOffsetY2 = 120 + (4 - boardRows) * 13;
    boardCells = new byte[boardCols * boardRows];
    visitedCells = new boolean[boardCols * boardRows];
    inputBytes = new byte[maxPathLength + 1];
    for (int _y = 0; _y < boardRows; _y++) {
      for (int _x = 0; _x < boardCols; _x++) {
        final byte[] __cellRef = boardCells;
        final int __cellOfs = _y * boardCols + _x;
        int __rnd1 = randomInRange(0, 4);
        int __rnd2 = randomInRange(0, 4);
        // Stops both picks landing on the same bit, so every filler cell has two direction bits
        // set.
        if (__rnd1 == __rnd2) __rnd2 = (__rnd2 + 1) % 4;
        __cellRef[__cellOfs] = (byte) (1 << __rnd1 | 1 << __rnd2);
      }
    }
    pathLength = 0;
    // The path always opens with direction 1 and closes with direction 1 after carving, so the
    // entry and exit sides are fixed for every board.
    inputBytes[pathLength++] = 1;
    carvePath(0, 0, pathLength, boardCols - 1, boardRows - 1);
    inputBytes[pathLength++] = 1;
    // Walk the carved path and store its direction bits in the cells it crosses.
    int x = 0;
    int y = 0;
    for (int i = 1; i < pathLength; i++) {
      // The previous move, rotated by 2, gives the side the cell was entered from. ORing in the
      // next move gives the side it leaves by. Direction 1 moves y down the grid, 4 moves up, 2
      // moves left and 8 moves right.
      int mask = rotateMask(inputBytes[i - 1], 2);
      mask |= inputBytes[i];
      boardCells[y * boardCols + x] = (byte) mask;
      if (inputBytes[i] == 2) x--;
      else if (inputBytes[i] == 8) x++;
      else if (inputBytes[i] == 4) y--;
      else if (inputBytes[i] == 1) y++;
    }
    normalizeBoard();
    // Scrambles every cell by a random rotation. The player has to rotate the cells back to
    // rebuild the path.
    for (int _i = 0; _i < boardRows * boardCols; _i++) boardCells[_i] = rotateMask(boardCells[_i], randomInRange(0, 4));
    cellCursorX = 0;
    cellCursorY = 0;
    cellMarkX = 0;
    cellMarkY = 0;
    normalizeBoard();
    setBoardRegion(boardCols - 1, boardRows - 1, 1, 0, 0, 4);
    setBoardRegion(0, 0, 4, boardCols - 1, boardRows - 1, 1);
    openDialog(0);
    hintIndex = 2004;
  }

}
