import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] imgPixels = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
    private static int margin = 4;
    private static int barHeight = 25;
    private static boolean isRuning;
    private static DataInputStream dis;
    private static String[] texts;
    private static int textCount;
    private static int language;
    private static int selectedLanguage;
    private static short[] menuIds;
    private static short[] mainMenuIds;
    private static short[] mainMenuIdsShort;
    private static short[] pauseMenuIds;
    private static short[] pauseMenuIdsShort;
    private static short[] optionMenuIds;
    private static short[] backMenuIds;
    private static short[] helpMenuIds;
    private static int screen;
    private static int previousScreen;
    private static int nextScreen;
    private static int menuScreen;
    private static boolean screenChanged;
    static boolean soundOn;
    private static boolean repaintAll;
    private static String[] menuTexts;
    private static String[] helpTexts;
    private static String[] infoTexts;
    static Graphics g;
    static Layer[] drawables;
    private static Layer drawable;
    private static Layer background;
    private static Layer sprite;
    private static Menu nextMenu;
    private static int focusIndex;
    static Sprite focusedSprite;
    private static Sprite selectedSprite;
    private static Layer overlayLayer;
    private static boolean enableItem;
    private static boolean isHidden;
    private static boolean isExiting;
    private static volatile boolean threadActive;
    static int frameCount;
    static int gameSpeed;
    public static int scrollX;
    public static int scrollY;
    private static Layer[] menuLayers;
    private static byte[][] levelData;
    private static byte[] mapData;
    private static byte[][] tileData;
    public static int[] levelSizes;
    public static int[] levelItems;
    private static int[] levelScores;
    private static int levelCount;
    private static byte[] saveData;
    private static byte[] settingsData;
    public static boolean gameActive;
    public static int mapWidth;
    public static int mapHeight;
    private static int mapX;
    private static int mapY;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int tileCols;
    private static int tileRows;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    static int[] clipRect;
    static int[] savedClip;
    static Sprite heroSprite;
    static int heroState;
    private static long lastFrameTime;
    private static Sprite[] map_view;
    private static int mapViewCount;
    public static Sprite[] items;
    public static int removedItemsCount;
    private static Sprite[] in_out_items;
    private static int in_out_items_size;
    public static Particle[] effects;
    public static int effects_size;
    private static int selectedItem;
    private static int itemTimer;
    static int level;
    static int stage;
    static int lives;
    private static boolean levelComplete;
    private static short[] pathData;
    private static int pathLength;
    private static int pathTarget;
    private static int resumeDelay;
    private static short[] routeData;
    static int score;
    private static int highScore;
    private static int bonus;
    private static int combo;
    static int timeLeft;
    static int timeLimit;
    static int moves;
    static int goal;
    private static int animFrame;
    private static int animDelay;
    private static boolean animating;
    private static int shakeX;
    private static int shakeY;
    public static long startTime;
    private static long pauseTime;
    static int fillColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int[] palette;
    private static int[][] grid;
    private static int gridCols;
    private static int gridRows;
    private static short[] pathXs;
    private static int pathIndex;
    private static short[] pathYs;
    private static boolean pathActive;
    private static boolean pathDone;
    private static final Random random;
    private static int[] sineTable;
    private static long[] timerStarts;
    private static long[] timerEnds;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    public static int pressedKeys;
    private static int releasedKeys;
    private static int lastKey;
    private static int repeatKey;
    private static int repeatCount;
    private static int recordTime0;
    private static int recordTime1;
    private static int recordTime2;
    private static int recordTime3;
    private static int recordTime4;
    private static int recordTime5;
    private static int recordTime6;
    private static int markerCount;
    private static int marker0;
    private static int marker1;
    private static int marker2;
    private static int marker3;
    private static int marker4;
    private static int marker5;
    private static int marker6;
    private static int marker7;
    private static boolean dragging;
    private static boolean dragMoved;
    private static int[] pointerStartX;
    private static int[] pointerStartY;
    private static int[] pointerEndX;
    private static int[] pointerEndY;
    private static int bufferX;
    private static int bufferY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image backImage;
    private static Graphics backGraphics;
    private static boolean bufferDirty;
    private static Layer popupLayer;
    private static Sprite popupSprite;
    static int popupX;
    static int popupY;
    static int popupFrame;
    private static int popupTimer;
    private static Sprite arrowSprite;
    private static byte[] tileFlags;
    private static boolean scrolling;
    private static boolean scrollDone;
    private static int scrollStart;
    private static int scrollEnd;
    private static int scrollStep;
    private static int scrollTimer;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int scrollDelay;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollOffset;
    private static int scrollFrame;
    static Sprite[] icons;
    private static int[] iconFrames;
    private static int iconCount;
    static int menuX;
    static int menuY;
    static int menuIndex;
    static int menuTop;
    private static int menuItemHeight;
    static int menuSelection;
    private static int menuCount;
    private static int softkeyY;
    private static int softkeyMargin;
    private static boolean menuOpen;
    private static boolean redrawBackground;
    private static int transitionFrame;
    private static int transitionTarget;
    private static Image logoImage;
    static int loadingStep;
    static Sprite loadingSprite;
    private static IconAnimation iconAnimation;
    private static boolean iconsHidden;
    private static int[] loadingSteps;
    private static Image splashImage;
    static Sprite[] digitSprites;
    static int soundVolume;
    static boolean soundAvailable;
    static boolean vibraAvailable;
    private static int softkeyLeft;
    private static int softkeyRight;
    private static int softkeyWidth;
    private static int softkeyHeight;
    private static long lastKeyTime;
    private static int keyDelay;
    private static boolean keyLocked;
    private static int i_cheat;
    private static String txt_cheat;
    private static int[] cheat;
    private static boolean is_cheat;
    public static int cheatValue;
    private static int cheatLength;
    private static String[] txt_rs;
    private static int cheatPos;
    private static int cheatTimer;
    private static boolean paused;
    private static long pausedAt;
    private static boolean popupVisible;
    private static int gameSubState;
    private static int gameSubTimer;
    private static Sprite buttonSprite;
    private static Sprite buttonSpritePressed;
    private static Sprite starSprite;
    private static Sprite starSpriteEmpty;
    private static int starCount;
    private static byte[] levelStars;
    private static boolean[] levelUnlocked;
    private static int unlockedCount;
    private static int pageIndex;
    private static int pageCount;
    private static int pageOffset;
    private static int[] pageItems;
    private static int pageItemCount;
    private static byte[] optionValues;
    private static int gridSize;
    private static int gridSpacing;
    private static int gridX;
    private static int gridY;
    private static int cellSize;
    private static boolean hintShown;
    private static int hintTimer;
    private static boolean resumePending;
    private static int tutorialStep;
    private static int tutorialFrame;
    private static int tutorialTimer;
    private static int tutorialTarget;
    private static boolean tutorialActive;
    private static int bonusFrame;
    private static int bonusTimer;
    static int[] bonusValues;
    private static String messageText;
    private static int messageX;
    private static int messageY;
    private static int messageSpeed;
    private static int messageStep;
    private static int messageDelay;
    private static boolean messageVisible;
    private static boolean messageDone;
    private static int messageWidth;
    private static int messageTimer;
    private static int[] messageLines;
    private static int soundIndex;
    private static byte[] soundFlags;
    private static int[][] soundTable;
    private static int[][] soundQueue;
    private static boolean soundLoaded;
    private static Player nokiaMusic;
    private static Player nokiaTune;
    private static byte[][] uiSound;
    private static boolean isDone;
    private static int currentMusic;
    private static int queuedMusic;
    private static int resumeMusic;
    private static byte[] media_nokiaRingTone;
    private static int toneIndex;
    private static long toneStartTime;
    private static long toneDuration;
    private static byte[] media_nokiaRingTone1;
    private static int toneLength;
    private static short[] img_arrows;
    private static int frameDelay;
    public static int buildVersion;

    static {
        // Local table that nothing below reads; it is discarded when the static initializer
        // finishes.
        int[] offsets = {105, 98, 157, 113, 189, 155, 191, 212, 156, 254, 105, 270, 45, 255, 14, 213, 12, 152, 45, 110};
        isRuning = false;
        // -1 means no language has been picked yet.
        selectedLanguage = -1;
        menuIds = MenuData.defaultMenu;
        // The long main menu has one more entry (1014) than mainMenuIdsShort; both lists keep the
        // same relative order for the shared ids.
        mainMenuIds = new short[]{1018, 1014, 1023, 1024, 1015, 1026};
        mainMenuIdsShort = new short[]{1018, 1023, 1024, 1015, 1026};
        // The long pause menu differs from pauseMenuIdsShort only by the extra 1027 entry; the
        // other ids keep the same order.
        pauseMenuIds = new short[]{1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
        pauseMenuIdsShort = new short[]{1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
        optionMenuIds = new short[]{1055, 1056, 1065, 1081};
        backMenuIds = new short[]{1060};
        helpMenuIds = new short[]{1062, 1063, 1064};
        screen = 0;
        soundOn = true;
        repaintAll = true;
        // Fixed capacity of 64 drawable layers; code that adds layers must stay within this bound.
        drawables = new Layer[64];
        // -1 means nothing has focus.
        focusIndex = -1;
        isHidden = false;
        isExiting = false;
        threadActive = false;
        gameSpeed = 1;
        clipRect = new int[4];
        savedClip = new int[4];
        // Fixed pools: 300 items, 150 in/out items and 50 particles. Counters such as effects_size
        // index into these, so they must never exceed the array lengths.
        items = new Sprite[300];
        in_out_items = new Sprite[150];
        effects = new Particle[50];
        selectedItem = -1;
        level = 0;
        lives = 1;
        pathTarget = -1;
        resumeDelay = 1;
        timeLeft = 0;
        // The instance is created and dropped at once; the seeded Random assigned below is the one
        // kept.
        new Random();
        // 983055 is 0x0F000F as an RGB int.
        fillColor = 983055;
        fadeLevel = 0;
        // pathXs and pathYs are parallel arrays of 600 entries each and must stay the same length.
        // pathIndex -1 means no path position is selected.
        pathXs = new short[600];
        pathIndex = -1;
        pathYs = new short[600];
        // Seeded from the clock, so each run produces a different sequence.
        random = new Random(System.currentTimeMillis());
        // sine of 0..90 degrees in 9 degree steps, scaled by 256
        sineTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        // Parallel start/end time slots for 22 timers, indexed together.
        timerStarts = new long[22];
        timerEnds = new long[22];
        dragX = 0;
        dragY = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        repeatCount = 0;
        // 99999 acts as the "no record yet" value, so any real time compares as better.
        recordTime0 = 99999;
        recordTime1 = 99999;
        recordTime2 = 99999;
        recordTime3 = 99999;
        recordTime4 = 99999;
        recordTime5 = 99999;
        recordTime6 = 99999;
        // markerCount matches the eight marker fields below, each starting at -1 (unset).
        markerCount = 8;
        marker0 = -1;
        marker1 = -1;
        marker2 = -1;
        marker3 = -1;
        marker4 = -1;
        marker5 = -1;
        marker6 = -1;
        marker7 = -1;
        dragging = false;
        dragMoved = false;
        // Two slots each, so start and end positions can be kept for up to two pointers.
        pointerStartX = new int[2];
        pointerStartY = new int[2];
        pointerEndX = new int[2];
        pointerEndY = new int[2];
        // Local table that nothing below reads.
        byte[][] bitPatterns = {{1, 1, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {1, 1, 0}};
        String[] dots = {".", "..", "..."};
        menuTop = 0;
        menuItemHeight = 50;
        menuSelection = -1;
        // barHeight * 400 / 400 reduces to barHeight, so with barHeight 25 this gives 400 - 25 -
        // 10 = 365.
        softkeyY = 400 - barHeight * 400 / 400 - 10;
        softkeyMargin = 20;
        redrawBackground = true;
        transitionFrame = 0;
        transitionTarget = -1;
        // -1 means no cheat entry is in progress; txt_cheat accumulates the typed sequence,
        // starting empty.
        i_cheat = -1;
        txt_cheat = "";
        cheat = new int[32];
        is_cheat = false;
        txt_rs = new String[]{"0", "1", "2", "3", "37", "99", "98", "46", "38"};
        gridSize = 6;
        gridSpacing = 4;
        gridX = 20;
        // Grid geometry: a 6x6 grid at (20, 41) with 83-pixel cells and 4-pixel gaps. Its width is
        // 6*83 + 5*4 = 518, so changing any of these values shifts every cell.
        gridY = 41;
        cellSize = 83;
        resumePending = false;
        tutorialFrame = 0;
        tutorialTimer = 0;
        messageX = 0;
        messageY = 0;
        messageSpeed = 2;
        messageStep = 2;
        messageDelay = 5;
        messageVisible = false;
        messageDone = false;
        // -1 means nothing is selected or playing; the same applies to currentMusic, queuedMusic
        // and resumeMusic below.
        soundIndex = -1;
        soundFlags = new byte[48];
        currentMusic = -1;
        queuedMusic = -1;
        resumeMusic = -1;
        frameDelay = 10;
    }

    /**
     * Draws one frame of the shared icon animation at a position fixed per index. Frames 0-8 share
     * one spot, 9-10 another, 11-12 a spot with negative x (partly off the left edge), and 13-14 a
     * fourth. Any other index falls back to frame 0. Nothing is drawn while iconsHidden is set,
     * and g must already hold the current Graphics.
     */
    private static void drawIcon(int index) {
        if (!iconsHidden) {
            switch (index) {
                case 0:
                    iconAnimation.drawFrame(g, 0, 20, 277);
                    return;
                case 1:
                    iconAnimation.drawFrame(g, 1, 20, 277);
                    return;
                case 2:
                    iconAnimation.drawFrame(g, 2, 20, 277);
                    return;
                case 3:
                    iconAnimation.drawFrame(g, 3, 20, 277);
                    return;
                case 4:
                    iconAnimation.drawFrame(g, 4, 20, 277);
                    return;
                case 5:
                    iconAnimation.drawFrame(g, 5, 20, 277);
                    return;
                case 6:
                    iconAnimation.drawFrame(g, 6, 20, 277);
                    return;
                case 7:
                    iconAnimation.drawFrame(g, 7, 20, 277);
                    return;
                case 8:
                    iconAnimation.drawFrame(g, 8, 20, 277);
                    return;
                case 9:
                    iconAnimation.drawFrame(g, 9, 49, 147);
                    return;
                case 10:
                    iconAnimation.drawFrame(g, 10, 49, 147);
                    return;
                case 11:
                    iconAnimation.drawFrame(g, 11, -30, 267);
                    return;
                case 12:
                    iconAnimation.drawFrame(g, 12, -30, 267);
                    return;
                case 13:
                    iconAnimation.drawFrame(g, 13, 0, 257);
                    return;
                case 14:
                    iconAnimation.drawFrame(g, 14, 0, 257);
                    return;
                default:
                    iconAnimation.drawFrame(g, 0, 20, 277);
                    break;
            }
        }
    }

    /**
     * The game thread starts before full-screen mode is set, so run() can begin while the canvas
     * is still being configured.
     */
    GameCanvas() {
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * The isHidden guard makes repeated hide events a no-op; this method and showNotify must stay
     * paired through that flag.
     */
    protected final void hideNotify() {
        if (!AppLifecycle.canHide()) {
            return;
        }
        if (isHidden) {
            return;
        }
        // Key state is cleared so no key stays logged as held while the canvas is not visible.
        clearKeyState();
        isHidden = true;
        // 400 is Player.STARTED: remember the running track so it can be resumed
        if (currentMusic >= 0 && nokiaMusic != null && nokiaMusic.getState() == 400) {
            // The track is saved before stopMusic, so showNotify's side can restart it; if
            // stopMusic were called first, the id might already be lost.
            resumeMusic = currentMusic;
            stopMusic();
        }
    }

    /**
     * Sets redrawBackground even when returning early, so the next paint redraws the background
     * whatever path is taken.
     */
    protected final void showNotify() {
        redrawBackground = true;
        // Only a real hide-to-show transition does the resume work below; without the isHidden
        // check, a spurious show event would change screens.
        if (AppLifecycle.isShowBlocked()) {
            return;
        }
        if (!isHidden) {
            return;
        }
        clearKeyState();
        repaintAll = true;
        redrawBackground = true;
        // Pending sound is skipped when entering or showing screens 5, 9, 11 or 18, which are the
        // pause-type transitions handled by the switch below.
        if (nextScreen != 11 && nextScreen != 18 && screen != 5 && screen != 9 && screen != 11 && screen != 18) {
            playPendingSfx();
        }
        switch (screen) {
            case 2:
            case 14:
                resumeDelay = 1;
                break;
            case 5:
                if (isRuning) {
                    // Returning to screen 5 while the game loop is running goes to screen 11
                    // instead of resuming directly.
                    setScreen(11);
                }
                break;
            case 9:
                // Screen 9 always goes to 18 on return. If the sub-state was 3, it drops back to 2
                // and clears resumePending.
                setScreen(18);
                if (gameSubState == 3) {
                    resumePending = false;
                    gameSubState = 2;
                }
                break;
            default:
                break;
        }
        // Cleared last so that a show event arriving during the work above is still treated as
        // part of this resume.
        isHidden = false;
    }
}
