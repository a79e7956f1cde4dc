import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean gameFlag;
    private static DataInputStream resourceStream;
    private static String[] textStrings;
    private static short[] shortTable;
    private static short[] shortIndex;
    private static short[] shortOffsets;
    private static short[] shortValues;
    private static short[] shortLengths;
    private static int boardWidth;
    static boolean flagOption;
    private static String[] stringTable;
    private static String[] labelStrings;
    private static String[] extraStrings;
    static Graphics screenGraphics;
    private static FontRenderer textRenderer;
    private static ButtonBar buttonBar;
    private static int selected;
    private static Sprite sprite;
    public static int[] cellLayout;
    public static int[] cellBonus;
    private static int displayMode;
    public static int cameraX2;
    public static int cameraY2;
    static int frameCount;
    private static short[] menuIds;
    private static int menuIndex;
    private static final Random random;
    private static int[] sineTable;
    private static long[] lastKeyTime;
    private static long[] keyHoldTime;
    private static int keysLatched;
    private static int keysUp;
    private static int heldKeys;
    private static int keysLocked;
    public static int powerLevel;
    private static int keysRepeating;
    private static int ignoreTimer;
    private static int ignoreMask;
    private static int exitCode;
    private static int softLeftKey;
    private static int softRightKey;
    private static int upKey;
    private static int downKey;
    private static int leftKey;
    private static int rightKey;
    private static int fireKey;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static int dragX;
    private static int dragY;
    private static int releaseX;
    private static int releaseY;
    private static boolean dirtyFlag;
    private static boolean fadeFlag;
    private static int[] lastTouchX;
    private static int[] colOffsets;
    private static int[] prevCellX;
    private static int[] heightOffsets;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Graphics bufferGraphics;
    private static Graphics overlayGraphics;
    private static int pendingAction;
    private static int[] cheatCodes;
    private static boolean cheatDirty;
    private static int cheatLength;
    private static boolean inMenu;
    private static boolean menuActive;
    private static boolean loopFlag;

    private static void fillRect(int color, int unused, int y, int width, int height) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, y, width, height);
    }

    public static final int randomInRange(int min, int max) {
        if (max != min) {
            int nextInt;
            // Math on a negative nextInt; negating Integer.MIN_VALUE stays negative, so the result
            // can fall below min in that one case.
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            // Range is inclusive on both ends. When max equals min the early return avoids a
            // modulo by one and keeps the value exact.
            return min + nextInt % (max - min + 1);
        }
        return max;
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int sinDegrees(int angle) {
        int deg;
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30; adding 360 maps it to 330.
        if ((deg = angle % 360) < 0) {
            deg += 360;
        }
        // Each quadrant folds onto 0..90 so the lookup only needs the first quarter wave; values
        // past 180 are negated.
        if (deg <= 90) {
            return sineLookup(deg);
        }
        if (deg <= 180) {
            return sineLookup(180 - deg);
        }
        if (deg <= 270) {
            return -sineLookup(deg - 180);
        }
        return -sineLookup(360 - deg);
    }

    public static final int cosDegrees(int angle) {
        // Uses sin(90 - a) = cos(a); the argument may be negative, which sinDegrees normalises.
        return sinDegrees(90 - angle);
    }

    public static final int cos256(int angle) {
        // Angle is in 256ths of a turn; 64 maps to 90 degrees. The multiply happens before the
        // divide so small steps are not truncated to zero.
        return sinDegrees(90 - angle * 360 / 256);
    }

    public static final int sin256(int angle) {
        return sinDegrees(angle * 360 / 256);
    }

    // Linear interpolation in a sine table sampled every 9 degrees.
    private static int sineLookup(int angle) {
        // 90 is caught first because 90/9 is 10 and reading index+1 would go past the last sample.
        if (angle == 90) {
            return sineTable[10];
        }
        int index = angle / 9;
        int remainder = angle % 9;
        int diff = sineTable[index + 1] - sineTable[index];
        return sineTable[index] + remainder * diff / 9;
    }

    // Binary search for the position of the highest set bit.
    public static int highestBit(int value) {
        // Result is the bit index of the highest set bit for positive values; 0 and 1 both give 0,
        // and negative values also give 0.
        int result;
        int limit;
        // Each stage halves the remaining range: 16, then 8, 4, 2, 1 bits. Example: 1024 is below
        // 65536 and below 256<<4, reaches 2048 at the last stage and returns 10.
        if (value >= 65536) {
            result = 16;
            limit = 16777216;
        } else {
            result = 0;
            // Sine table holds 11 samples at 0, 9, ..., 90 degrees; index+1 is at most 10 because
            // 90 is handled above. Example: 40 degrees gives index 4, remainder 4, so the result
            // is table[4] plus 4/9 of the step to table[5].
            limit = 256;
        }
        int step;
        if (value >= limit) {
            result += 8;
            step = limit << 4;
        } else {
            step = limit >> 4;
        }
        int step2;
        if (value >= step) {
            result += 4;
            step2 = step << 2;
        } else {
            step2 = step >> 2;
        }
        int step3;
        if (value >= step2) {
            result += 2;
            step3 = step2 << 1;
        } else {
            step3 = step2 >> 1;
        }
        if (value >= step3) {
            result++;
        }
        return result;
    }

    public static int readUnsignedShort(DataInputStream stream) {
        try {
            // Little-endian: the low byte comes first. The & 0xff also turns an end-of-stream -1
            // into 255 rather than failing.
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static short readShort(DataInputStream stream) {
        try {
            // Same byte order as readUnsignedShort, but the cast back to short sign-extends values
            // of 32768 and above.
            return (short)((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static int readInt2(DataInputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8)
                    + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static byte[] readBytes(DataInputStream stream, int length) {
        byte[] buffer = new byte[length];
        try {
            // A single read may fill less than the buffer; any unread tail stays zero and
            // exceptions are swallowed.
            stream.read(buffer);
        } catch (Exception ignored) {
        }
        return buffer;
    }

    private static int unpackShort(byte[] data, int offset) {
        // The high byte is not masked, so this sign-extends: bytes 0xFF 0xFF give -1, unlike
        // unpackUnsignedShort which gives 65535.
        return data[offset++] & 0xff | data[offset] << 8;
    }

    private static int unpackUnsignedShort(byte[] data, int offset) {
        return (data[offset++] & 0xff) | (data[offset] & 0xff) << 8;
    }

    private static int unpackInt(byte[] data, int offset) {
        return (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                + ((data[offset++] & 0xff) << 16) + ((data[offset] & 0xff) << 24);
    }

    protected final void keyPressed(int keyCode) {
        // Remembers the raw code of the last press; cleared on release.
        exitCode = keyCode;
        int mask = keyToMask(keyCode);
        // While the ignore window is running, masked keys are dropped so that a press carried over
        // from the previous screen does not trigger anything.
        if (ignoreTimer > 0 && (ignoreMask & mask) != 0) {
            return;
        }
        heldKeys |= mask;
        keysUp &= ~mask;
        // Slot is the bit index of the key mask, which is used to index the timing arrays; an
        // unmapped key gives mask 0 and shares slot 0.
        int slot = highestBit(mask);
        long currentTimeMillis = System.currentTimeMillis();
        // Stores the time since this key's previous press. isKeyShortTapped compares it against
        // 500 ms.
        keyHoldTime[slot] = currentTimeMillis - lastKeyTime[slot];
        lastKeyTime[slot] = currentTimeMillis;
    }

    protected final void keyReleased(int keyCode) {
        exitCode = 0;
        // Every release, including non-digit keys, is appended to a circular buffer of key codes
        // minus '0'; '#' marks it as ready to check.
        int[] cheatArray = cheatCodes;
        int cheatPos = cheatLength;
        int digit = keyCode - '0';
        cheatArray[cheatPos] = digit;
        if (keyCode == '#') {
            cheatDirty = true;
        }
        // Wraps to the start so the buffer index never leaves the array.
        if (++cheatLength >= cheatCodes.length) {
            cheatLength = 0;
        }
        int mask = keyToMask(keyCode);
        if (ignoreTimer > 0 && (ignoreMask & mask) != 0) {
            return;
        }
        // Keys that are not locked are latched on release and stay in heldKeys; only locked keys
        // are cleared here.
        if ((mask & keysLocked) == 0) {
            keysLatched |= mask;
            return;
        }
        heldKeys &= ~mask;
    }

    /**
     * Clears the given keys from every state mask and ignores them for the given number of ticks,
     * so a held key must be released and pressed again.
     */
    public static void resetKeyState(int mask, int ticks) {
        ignoreMask = mask;
        ignoreTimer = ticks;
        int kept;
        int inverse = ~(kept = ignoreMask);
        heldKeys &= inverse;
        keysLocked &= inverse;
        powerLevel &= inverse;
        keysRepeating &= inverse;
        keysUp &= inverse;
        keysLatched &= inverse;
    }

    public static boolean isKeyDown(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean wasKeyTapped(int key) {
        // A touch-generated action counts as a tap once and is consumed; the comparison is an
        // exact value match, not a bitwise test.
        if (pendingAction == key) {
            pendingAction = -1;
            return true;
        }
        if ((powerLevel & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyActive(int key) {
        if (((heldKeys | powerLevel) & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyRepeating(int key) {
        if ((keysRepeating & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks only the lowest matching bit that was tapped; a hold of 500 ms or more counts as a
     * long press and returns false.
     */
    public static boolean isKeyShortTapped(int mask) {
        for (int bit = 0; bit < 22; bit++) {
            int bitValue;
            if (((bitValue = 1 << bit) & mask) != 0 && wasKeyTapped(bitValue)) {
                if (keyHoldTime[bit] < 500L) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public static void clearKeyState() {
        heldKeys = 0;
        keysLocked = 0;
        powerLevel = 0;
        keysRepeating = 0;
        keysUp = 0;
        keysLatched = 0;
    }

    public final void detectSoftKeys() {
        // Scans key codes for names containing direction and soft-key words. The first try runs
        // only where the Siemens class exists, and those phones number the right soft key 4.
        for (int code = -256; code < 256; code++) {
            try {
                Class.forName("com.siemens.mp.lcdui.Image");
                if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
                    if (getKeyName(code).indexOf("1") >= 0) {
                        softLeftKey = code;
                    }
                    if (getKeyName(code).indexOf("4") >= 0) {
                        softRightKey = code;
                    }
                }
            } catch (ClassNotFoundException ex) {
            }
            try {
                if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
                    if (getKeyName(code).indexOf("1") >= 0) {
                        softLeftKey = code;
                    }
                    if (getKeyName(code).indexOf("2") >= 0) {
                        softRightKey = code;
                    }
                }
                if (getKeyName(code).toUpperCase().indexOf("SELECT") >= 0
                        || getKeyName(code).toUpperCase().indexOf("CONFIRM") >= 0
                        || getKeyName(code).toUpperCase().indexOf("CENTER") >= 0
                        || getKeyName(code).toUpperCase().indexOf("OK") >= 0
                        || getKeyName(code).toUpperCase().indexOf("FIRE") >= 0) {
                    fireKey = code;
                } else if (getKeyName(code).toUpperCase().indexOf("UP") >= 0) {
                    upKey = code;
                } else if (getKeyName(code).toUpperCase().indexOf("DOWN") >= 0) {
                    downKey = code;
                } else if (getKeyName(code).toUpperCase().indexOf("LEFT") >= 0) {
                    leftKey = code;
                } else if (getKeyName(code).toUpperCase().indexOf("RIGHT") >= 0) {
                    rightKey = code;
                }
            } catch (Exception ex) {
            }
            // 99999 means not yet found; the scan stops once all seven keys have codes.
            if (softLeftKey != 99999 && softRightKey != 99999 && fireKey != 99999 && upKey != 99999
                    && downKey != 99999 && leftKey != 99999 && rightKey != 99999) {
                return;
            }
        }
        // If any key is still unknown, all seven fall back together to the common negative codes,
        // so a partial scan result never mixes with the defaults.
        if (softLeftKey == 99999 || softRightKey == 99999 || fireKey == 99999 || upKey == 99999
                || downKey == 99999 || leftKey == 99999 || rightKey == 99999) {
            softLeftKey = -6;
            softRightKey = -7;
            fireKey = -5;
            upKey = -1;
            downKey = -2;
            leftKey = -3;
            rightKey = -4;
        }
    }

    /**
     * Soft and direction keys are tested first because their codes come from detection; digits map
     * to bits 0..9, '*' to bit 18 and '#' to bit 19.
     */
    private static int keyToMask(int keyCode) {
        if (keyCode == softLeftKey) {
            return 32768;
        }
        if (keyCode == softRightKey) {
            return 65536;
        }
        if (keyCode == fireKey) {
            return 16384;
        }
        if (keyCode == upKey) {
            return 1024;
        }
        if (keyCode == downKey) {
            return 2048;
        }
        if (keyCode == leftKey) {
            return 4096;
        }
        if (keyCode == rightKey) {
            return 8192;
        }
        switch (keyCode) {
            case '0':
                return 1;
            case '1':
                return 2;
            case '2':
                return 4;
            case '3':
                return 8;
            case '4':
                return 16;
            case '5':
                return 32;
            case '6':
                return 64;
            case '7':
                return 128;
            case '8':
                return 256;
            case '9':
                return 512;
            case '*':
                return 262144;
            case '#':
                return 524288;
            default:
                return 0;
        }
    }

    private static void resetPointerState() {
        // Clears the press, drag and release points only after a release, so wasTouchInRect can
        // still see a full press-and-release pair before the reset.
        if (dirtyFlag) {
            dragX = -1;
            dragY = -1;
            releaseX = -1;
            releaseY = -1;
            pressX = -1;
            pressY = -1;
            dirtyFlag = false;
        }
    }

    protected final void pointerPressed(int x, int y) {
        handlePointerEvent(1, x, y);
        if (boardWidth == 24) {
            GameScreen.instance.pointerPressed(x, y);
        }
        pointerX = x;
        pointerY = y;
        fadeFlag = true;
        pressX = x;
        pressY = y;
    }

    protected final void pointerReleased(int x, int y) {
        handlePointerEvent(2, x, y);
        if (boardWidth == 24) {
            GameScreen.instance.pointerReleased(x, y);
        }
        pointerX = -1;
        pointerY = -1;
        dirtyFlag = true;
        fadeFlag = false;
        releaseX = x;
        releaseY = y;
    }

    protected final void pointerDragged(int x, int y) {
        handlePointerEvent(3, x, y);
        if (boardWidth == 24) {
            GameScreen.instance.pointerDragged(x, y);
        }
        // A drag counts only after a press inside the canvas has been recorded.
        if (pressX != -1) {
            dragX = x;
            dragY = y;
        }
    }

    private static boolean isPointerInRect(int x, int y, int w, int h) {
        if (pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isPointerInBox(int x1, int y1, int x2, int y2) {
        if (pointerX > x1 && pointerX < x2 && pointerY > y1 && pointerY < y2) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean wasTouchInRect(int x, int y, int w, int h) {
        boolean hit = false;
        if (dirtyFlag) {
            // A hit needs both the press and the release strictly inside the rectangle, so sliding
            // off a button cancels it.
            hit |= pressX > x && pressX < x + w && pressY > y && pressY < y + h
                    && releaseX > x && releaseX < x + w && releaseY > y && releaseY < y + h;
        }
        return hit;
    }

    public final void drawMultilineText(Graphics graphics, Object text, int x, int y, int w, int h) {
        try {
            String line;
            int indexOf = (line = (String)text).indexOf("|");
            if (boardWidth == 14) {
                textRenderer.drawWrappedString(graphics, line, x, y, w, 3);
                return;
            }
            if (indexOf > -1) {
                // Splits on the first '|' into two lines, offset up and down by a fifth of the
                // height around y.
                textRenderer.drawString(graphics, line.substring(0, indexOf), x, y - h / 5, 3);
                // When '|' is the last character, the substring falls back to the last character.
                textRenderer.drawString(graphics, line.substring(indexOf < line.length() - 1 ? indexOf + 1 : line.length() - 1, line.length()), x, y + h / 5, 3);
                return;
            }
            textRenderer.drawString(graphics, line, x, y, 3);
            return;
        } catch (Exception ex) {
            System.out.println("Error at CGame_TouchScreen.h, parameter str is not a String");
            ex.printStackTrace();
            return;
        }
    }

    private static void handlePointerEvent(int type, int x, int y) {
        // Type 1 is press, 2 is release and 3 is drag; only a release resets the buttons.
        if (type == 2) {
            buttonBar.resetButtons(false);
        } else {
            buttonBar.handlePointer(x, y, true);
        }
        switch (boardWidth) {
            case 1:
            case 3:
            case 15:
            case 23:
            case 25:
                if (type == 2) {
                    // On these screens any release acts as a fire key press and release.
                    GloftMUM3.gameCanvas.keyPressed(-5);
                    GloftMUM3.gameCanvas.keyReleased(-5);
                }
                break;
            case 2:
            case 8:
            case 14:
                if (type == 2) {
                    if (buttonBar.getButtonValueAt(0, x, y) != 0 || buttonBar.getButtonValueAt(1, x, y) != 0) {
                        GloftMUM3.gameCanvas.keyPressed(-5);
                        GloftMUM3.gameCanvas.keyReleased(-5);
                    }
                    selected = -1;
                    break;
                }
                if (buttonBar.getButtonValueAt(0, x, y) != 0) {
                    selected = 0;
                    break;
                }
                if (buttonBar.getButtonValueAt(1, x, y) != 0) {
                    selected = 1;
                    break;
                }
                break;
            case 6:
            case 11:
            case 12:
            case 18:
            case 21:
                if (type == 2) {
                    if (buttonBar.getButtonValueAt(1, x, y) != 0) {
                        // Pending actions are key-mask combinations: 49184 is fire, soft-left and
                        // '5'; 1028 is up and '2'; 2304 is down and '8'. wasKeyTapped then matches
                        // them exactly.
                        pendingAction = 49184;
                        break;
                    }
                    if (buttonBar.getButtonStateAt(0, x, y) != 0) {
                        pendingAction = 1028;
                        break;
                    }
                    if (buttonBar.getButtonStateAt(2, x, y) != 0) {
                        pendingAction = 2304;
                    }
                }
                break;
            case 9:
                if (type == 2) {
                    if (buttonBar.getSelected() != -1) {
                        if (buttonBar.getSelected() == 5 && buttonBar.getExtraButtonValueAt(5, x, y) == 0) {
                            pendingAction = -6;
                        }
                    } else {
                        pendingAction = -6;
                    }
                }
                break;
            case 16:
                if (type == 2) {
                    if (!inMenu) {
                        switch (menuIds[menuIndex]) {
                            case 1055:
                                // Fires only when the tapped option differs from the current
                                // toggle state.
                                if (buttonBar.getButtonValueAt(1, x, y) == 1 && !loopFlag || buttonBar.getButtonValueAt(1, x, y) == 2 && loopFlag) {
                                    pendingAction = 49184;
                                }
                                break;
                            case 1056:
                                if (buttonBar.getButtonValueAt(1, x, y) == 1 && !flagOption || buttonBar.getButtonValueAt(1, x, y) == 2 && flagOption) {
                                    pendingAction = 49184;
                                }
                                break;
                            case 1065:
                                if (buttonBar.getButtonStateAt(1, x, y) == 5) {
                                    // 4112 is left and '4'; 8256 is right and '6'.
                                    pendingAction = 4112;
                                    break;
                                } else if (buttonBar.getButtonStateAt(1, x, y) == 25) {
                                    pendingAction = 8256;
                                }
                                break;
                            case 1081:
                                if (buttonBar.getButtonValueAt(1, x, y) != 0) {
                                    pendingAction = 49184;
                                }
                                break;
                        }
                        if (buttonBar.getButtonStateAt(0, x, y) == 1) {
                            pendingAction = 1028;
                            break;
                        } else if (buttonBar.getButtonStateAt(2, x, y) == 3) {
                            pendingAction = 2304;
                            break;
                        }
                    } else {
                        if (buttonBar.getButtonValueAt(0, x, y) == 1 && !loopFlag || buttonBar.getButtonValueAt(0, x, y) == 2 && loopFlag) {
                            menuActive = true;
                            menuIndex = 0;
                            pendingAction = 49184;
                            break;
                        } else if (buttonBar.getButtonValueAt(1, x, y) == 1 && !flagOption || buttonBar.getButtonValueAt(1, x, y) == 2 && flagOption) {
                            menuActive = true;
                            menuIndex = 1;
                            pendingAction = 49184;
                            break;
                        }
                    }
                }
                break;
            case 22:
                if (type == 2) {
                    if (buttonBar.getButtonStateAt(0, x, y) == 5) {
                        pendingAction = 4112;
                        break;
                    } else if (buttonBar.getButtonStateAt(0, x, y) == 25) {
                        pendingAction = 8256;
                    } else if (buttonBar.getExtraButtonValueAt(5, x, y) != 0) {
                        // Only a press is sent, so the soft-right key stays held until a real
                        // release.
                        GloftMUM3.gameCanvas.keyPressed(-7);
                    }
                }
                break;
        }
        if (type == 2) {
            switch (buttonBar.getSelected()) {
                case 1:
                    if (buttonBar.getExtraButtonValueAt(3, x, y) != 0) {
                        GloftMUM3.gameCanvas.keyPressed(-6);
                    }
                    break;
                case 5:
                    if (buttonBar.getExtraButtonValueAt(5, x, y) != 0) {
                        GloftMUM3.gameCanvas.keyPressed(-7);
                    }
                    break;
            }
        }
    }

    private static int keyCodeToSlot(int keyCode) {
        switch (keyCode) {
            case -1:
            case 1035:
                // -1 means no slot; unknown codes default to slot 2.
                return -1;
            case 1013:
                return 2;
            case 1019:
                return 0;
            case 1036:
                return 1;
            default:
                return 2;
        }
    }

    private static void resetTouchSlot(int slot) {
        prevCellX[slot] = -1;
        heightOffsets[slot] = -1;
        lastTouchX[slot] = -1;
        colOffsets[slot] = -1;
        resetScroll();
    }

    private static void resetScroll() {
        clipX = 0;
        clipY = 0;
        // Full clip of 240 by 400 pixels covers the whole screen.
        clipWidth = 240;
        clipHeight = 400;
    }

    private static void renderTileRegion(int layer, int x0, int y0, int x1, int y1) {
        int yEnd = y1;
        int xEnd = x1;
        int yStart = y0;
        int xStart = x0;
        int lay = layer;
        // Clamps the end to the layer size in cells; the start is not clamped.
        if (xEnd > cellLayout[lay]) {
            xEnd = cellLayout[lay];
        }
        if (yEnd > cellBonus[lay]) {
            yEnd = cellBonus[lay];
        }
        if (xStart == xEnd || yStart == yEnd) {
            return;
        }
        for (int cx = xStart; cx < xEnd; cx++) {
            for (int cy = yStart; cy < yEnd; cy++) {
                int idx = cx + cy * cellLayout[lay];
                // 22-pixel tiles wrap inside a 264 by 440 buffer, which is 12 by 20 tiles, so a
                // cell always lands in the same buffer slot.
                int px = cx * 22 % 264;
                int py = cy * 22 % 440;
                // Layer 0 draws into the overlay buffer; its second pass is skipped in display
                // mode 4.
                if (lay == 0) {
                    drawTile(overlayGraphics, idx, px, py, 0);
                    if (displayMode != 4) {
                        drawTile(overlayGraphics, idx, px, py, 1);
                    }
                } else {
                    drawTile(bufferGraphics, idx, px, py, lay);
                }
            }
        }
    }

    // Redraws the whole view on a large jump, otherwise only the tile strips newly exposed by the move.
    private static void moveTouchCursor(int x, int y, int slot, int layer, int cellW, int cellH, int spanW, int spanH) {
        int cellX = x / 22;
        int cellY = y / 22;
        int lastCellX = lastTouchX[slot] / 22;
        int lastCellY = colOffsets[slot] / 22;
        // If the cell is unchanged only the pixel position is stored and nothing is redrawn.
        if (cellX == prevCellX[slot] && cellY == heightOffsets[slot]) {
            lastTouchX[slot] = x;
            colOffsets[slot] = y;
            return;
        }
        // A slot that was reset, or a move of at least one full buffer (12 columns or 20 rows),
        // redraws the whole view instead of strips.
        if ((prevCellX[slot] == -1 && heightOffsets[slot] == -1)
                || (cellX - lastCellX > 0 ? cellX - lastCellX : -(cellX - lastCellX)) >= 12
                || (cellY - lastCellY > 0 ? cellY - lastCellY : -(cellY - lastCellY)) >= 20) {
            renderTileRegion(layer, cellX, cellY, cellX + 12, cellY + 20);
        } else {
            // sx and sy are the smaller of the old and new cells, and ex and ey are the larger.
            int sx = (x >= lastTouchX[slot]) ? lastCellX : cellX;
            int sy = (y >= colOffsets[slot]) ? lastCellY : cellY;
            int ex = cellX + lastCellX - sx;
            int ey = cellY + lastCellY - sy;
            int xa = (lastTouchX[slot] < x) ? sx + 12 : sx;
            int xb = xa - sx + ex;
            // An empty column strip is widened by one toward the direction of movement so a
            // sub-cell move still redraws the edge.
            if (xa == xb) {
                if (x > lastTouchX[slot]) {
                    xa -= 1;
                } else if (x < lastTouchX[slot]) {
                    xb += 1;
                }
            }
            int ya = (colOffsets[slot] <= y) ? ey : sy;
            int yb = ya;
            renderTileRegion(layer, xa, ya, xb, yb + 20);
            int qx = ex;
            int qxEnd = sx + 12;
            // The row strip covers the rows entering the view, on the bottom edge when moving down
            // and on the top edge when moving up.
            int qy = (colOffsets[slot] < y) ? sy + 20 : sy;
            int qyEnd = (colOffsets[slot] < y) ? ey + 20 : ey;
            if (qy == qyEnd) {
                if (y > colOffsets[slot]) {
                    qy -= 1;
                } else if (y < colOffsets[slot]) {
                    qyEnd += 1;
                }
            }
            renderTileRegion(layer, qx, qy, qxEnd, qyEnd);
        }
        // Cell and pixel positions are stored only after drawing, since the strip math above needs
        // the previous values.
        prevCellX[slot] = cellX;
        heightOffsets[slot] = cellY;
        lastTouchX[slot] = x;
        colOffsets[slot] = y;
    }

    static void renderScene(int x, int y) {
        // In mode 4 the view follows the second camera on slot 1 and layer 0; otherwise it follows
        // the given point on slot 0 and layer 2.
        if (displayMode != 4) {
            moveTouchCursor(x, y, 0, 2, 22, 22, 12, 20);
        }
        if (displayMode == 4) {
            moveTouchCursor(cameraX2, cameraY2, 1, 0, 22, 22, 12, 20);
        }
    }

}
