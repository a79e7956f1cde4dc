/*
 * Runs a complete touch-and-keypad game on one 240x400 canvas. A thread started by the constructor
 * loops in run(), advancing the state machine selected by screen once per frame, then calls
 * repaint and serviceRepaints so that paint() draws the same state and turns touches into
 * synthetic key presses. Nearly all state is static and is shared between the game thread and the
 * platform callbacks (keyPressed, pointerPressed and the notify methods), which only record key
 * bits and pointer positions for the next frame to consume. Every screen change goes through
 * setMenuState, which records the previous screen before switching. Level and mini-game data are
 * read one step per frame by runLoadingStep from LZMA-packed resources opened through
 * openCompressedResource, level scripts are interpreted by runScript, and progress is kept in a
 * 48-byte record written by saveGame and read back by loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so game state outlives frames and is shared by the game thread and the
 * event callbacks; the constructor starts the game thread on this instance, so the same object
 * both runs the loop and paints.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Board columns and rows for each challenge step, stored as pairs.
    private static byte[] boardSizes = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
    /**
     * Number of pages in help screen 22. Its left and right keys wrap menuCursor over
     * 0..helpPageCount-1, and drawHelpPages shows string 1072 plus that index.
     */
    private static int helpPageCount = 4;
    /**
     * Used only to derive promptY in the static initializer: 400 - 25*400/400 - 10 gives 365, the
     * y of the blinking continue prompt.
     */
    private static int barHeight = 25;
    /**
     * Set by setSoftkeys whenever a left soft key label is shown, and by paint when it draws the
     * unpressed pause button. showNotify checks it in screen 5 to decide whether to drop into
     * pause menu 11 when the app comes back.
     */
    private static boolean pauseAvailable;
    /**
     * The one shared resource stream. openResource closes the previous stream before opening the
     * next, so a loader must finish with one resource before it opens another.
     */
    private static DataInputStream dis;
    /**
     * Per-layer tile sheet resource names read from the level file at loadStep 4 and turned into
     * Layer objects at loadStep 12, after which the array is dropped; a null entry means that
     * layer has no sheet.
     */
    private static String[] tileFilePaths;
    /**
     * String id shown by the script text box; mode 2 looks it up directly and the other modes hand
     * it to drawScriptText.
     */
    private static int textBoxTextId;
    /**
     * Placement code of the script text box, copied from the script event id (21 to 25);
     * drawScriptText maps it to an anchor and a position.
     */
    private static int textBoxStyle;
    /**
     * Script text box mode: -1 none, 0 shown with a short fade-in, 1 shown for 11 paints, 2 a
     * typewriter line that the select key closes at the end of each frame in run.
     */
    private static int textBoxMode;
    /**
     * Text ids of the level list; screen 12 treats row n as level n + 1.
     */
    private static short[] levelMenuIds;
    private static short[] pauseMenuIds;
    private static short[] pauseMenuIdsShort;
    private static short[] mainMenuIds;
    private static short[] mainMenuIdsShort;
    private static short[] optionMenuIds;
    private static short[] startMenuIds;
    private static short[] difficultyMenuIds;
    /**
     * Current state number read by run, paint and the pointer handler. Only setMenuState assigns
     * it, and only after its per-state setup has run.
     */
    private static int screen;
    /**
     * What loading screen 1 is loading: 5 for a level, 9 for the mini-game. It is set by
     * startLoading and is also the state entered when loading ends.
     */
    private static int loadingTarget;
    /**
     * State that was active before the latest setMenuState call; confirmation, options and help
     * screens use it to return to whoever opened them.
     */
    private static int previousScreen;
    /**
     * Step counter shared by several states: frames of the splash and idle screens (0, 26, 27),
     * and in screen 1 the progress of runLoadingStep, which paint clamps to 0..100 for the loading
     * display.
     */
    private static int loadStep;
    /**
     * True when the BLOOD application property equals "on" in any case. When false,
     * applyTameColours edits the palettes of sheets 0, 8 and 9 as they load.
     */
    private static boolean bloodOn;
    /**
     * Saved as byte 6 of the record and toggled by option 1056 in the options screen.
     */
    static boolean vibrationEnabled;
    /**
     * Requests a full redraw. The run loop also sets it every 40 frames, and several draw routines
     * (results, ending text, blink prompt, help pages) paint nothing unless it is set.
     */
    private static boolean repaintAll;
    /**
     * Strings for ids 1000-1999, read once at start-up; getString picks this table by id range.
     */
    private static String[] menuTexts;
    /**
     * Strings for ids 0-999, read from the current level file and dropped with the level.
     */
    private static String[] levelTexts;
    /**
     * Strings for ids from 2000, read from "/minigame" and dropped by clearMenus.
     */
    private static String[] puzzleTexts;
    static Graphics g;
    /**
     * Sprite sheets indexed by object type, 64 slots. clearLevelData refills every slot with an
     * empty Layer, and the sprite-pack steps of runLoadingStep load the slots whose bit is set in
     * sheetLoadMask and null the others.
     */
    static Layer[] drawables;
    /**
     * Bitmap font for all text. Its palette is switched for single strings, so callers such as
     * drawEndingText and the checkpoint notice save and restore it.
     */
    private static Layer font;
    private static Layer background;
    private static Layer bannerLayer;
    /**
     * Button set used by every menu: setMenuState and the draw routines configure it with
     * layoutButtons, setButtonLabel and setStates, paint draws it, and handlePointerEvent
     * hit-tests it.
     */
    private static TouchControls touchControls;
    /**
     * Index (0 or 1) of the two-choice button under a pressed pointer, or -1. Paint copies it into
     * yesNoCursor or menuCursor so the highlight follows the finger before the release.
     */
    private static int touchedChoice;
    /**
     * HUD sprite whose sheet is shared with selectedSprite and loadingSprite. Paint sets its anim
     * field directly to pick HUD frames and advances it with update().
     */
    static Sprite hudSprite;
    private static Sprite selectedSprite;
    private static Layer overlayLayer;
    private static boolean exitRequested;
    /**
     * Written on the UI thread by hideNotify and showNotify and read by the game thread, which
     * does no frame work while it is set.
     */
    private static volatile boolean isHidden;
    private static boolean isExiting;
    /**
     * Re-entry guard of paint; volatile because it is read and written from whichever thread
     * delivers the paint call.
     */
    private static volatile boolean painting;
    /**
     * Incremented once per frame of work. Blinking prompts use frameCount % 10 < 5, five frames on
     * and five off, and some HUD animations use it modulo their frame count.
     */
    static int frameCount;
    /**
     * Frame length multiplier: each frame aims to last gameSpeed*1000/15 ms, so 2 gives frames of
     * about 133 ms.
     */
    static int gameSpeed;
    /**
     * Width of layer 0 in 22-pixel cells; the camera's right limit is mapCols*22-240.
     */
    public static int mapCols;
    /**
     * Height of layer 0 in 22-pixel cells; the camera's bottom limit is mapRows*22-400.
     */
    public static int mapRows;
    /**
     * One tile sheet per layer, built at loadStep 12 from tileFilePaths; a null entry has no
     * sheet.
     */
    private static Layer[] tileSheets;
    /**
     * Flip attributes for layers 0-2: two bits per tile, four tiles per byte, read by drawTile.
     */
    private static byte[][] layerAttributes;
    /**
     * Maps a collision-layer tile index to its collision byte; read from "/phy" and used by
     * buildTileTypes.
     */
    private static byte[] physicsTable;
    /**
     * Tile indices of the four layers, one byte per cell in row-major order, where 255 means
     * empty. Layer 3 is the collision layer whose bytes feed buildTileTypes.
     */
    private static byte[][] layerTiles;
    /**
     * Widths in cells of the four layers; layer 0 also gives mapCols.
     */
    public static int[] layerCols;
    /**
     * Heights in cells of the four layers; layer 0 also gives mapRows.
     */
    public static int[] layerRows;
    /**
     * Cell count of each layer, columns times rows.
     */
    private static int[] layerCellCounts;
    /**
     * Level layout read from the level file. 4 draws a single wrapped back buffer of layer 0;
     * other values draw a parallax buffer of layer 2 and then layers 0 and 1 tile by tile. 99 in
     * the file redirects to another file.
     */
    private static int levelType;
    /**
     * Collision byte per cell of layer 3, built by buildTileTypes and read and written through
     * getCollisionTile and setCollisionTile.
     */
    private static byte[] collisionMap;
    /**
     * Raw object records of the current level, kept after loading so that restoreState can rebuild
     * every object.
     */
    private static byte[] spriteDefinitions;
    /**
     * Cleared by resetGame; while it is false the run loop computes the camera each frame.
     */
    public static boolean gameActive;
    /**
     * Left edge of the view in world pixels; clipRect and updateRect are derived from it after
     * each frame's camera step.
     */
    public static int cameraX;
    /**
     * Top edge of the view in world pixels.
     */
    public static int cameraY;
    /**
     * Horizontal camera speed kept between frames; when the player stops it shrinks to 3/4 each
     * frame.
     */
    private static int cameraSpeedX;
    /**
     * Vertical camera speed kept between frames, decayed like cameraSpeedX.
     */
    private static int cameraSpeedY;
    /**
     * Point the follow camera heads for this frame, clamped to the camera limits.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Horizontal camera movement applied this frame.
     */
    private static int cameraStepX;
    /**
     * Vertical camera movement applied this frame.
     */
    private static int cameraStepY;
    /**
     * Scroll position of parallax layer 2, computed by updateCamera from the camera centre.
     */
    private static int parallaxX;
    private static int parallaxY;
    /**
     * Camera limits set by centerCamera and saved in checkpoint slots 26-29.
     */
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int cameraMinX;
    public static int cameraMinY;
    /**
     * Visible world rectangle as left, top, right, bottom in 8.8 fixed point, rebuilt every frame
     * from the camera.
     */
    static int[] clipRect;
    /**
     * The visible rectangle grown by 168 pixels on each side, same layout and fixed point as
     * clipRect.
     */
    static int[] updateRect;
    /**
     * Selected object. run, removeSprite and releaseSelected reset its state to 0, deactivate it
     * and null this field once it is no longer wanted.
     */
    static Sprite heroSprite;
    /**
     * 0 makes the camera follow the player, 1 copies the script camera (taskCameraX/Y); set by
     * script event 2 and saved in checkpoints.
     */
    static int cameraMode;
    /**
     * Bit n selects drawables[n] for loading. loadSpriteDefinitions sets the bit of each object
     * type it creates, the sprite-pack loader adds a fixed set, and clearSheetLoadMask empties it
     * on return to the main menu.
     */
    private static long sheetLoadMask;
    /**
     * Level objects, at most 600, kept sorted by id so findSpriteByKey can binary search; removals
     * are compacted at the end of update.
     */
    private static Sprite[] sprites;
    private static int spriteCount;
    /**
     * Objects that passed isVisible this frame, rebuilt by update and capped at 300.
     */
    public static Sprite[] visibleSprites;
    public static int visibleSpriteCount;
    /**
     * Objects to draw this frame in depth order, rebuilt by update into a fresh array and capped
     * at 149 entries by insertSorted.
     */
    private static Sprite[] drawList;
    private static int drawListSize;
    /**
     * Particle objects from the level file (types 8 and 31), appended in loading order.
     */
    public static Particle[] effects;
    public static int effectCount;
    /**
     * Level number: -1 when no game is in progress, otherwise the level being played. hasRemaining
     * tests it, level 6 is the chase level, and levels 7 and 8 show drift particles.
     */
    private static int currentLevel;
    /**
     * Number of levels open in the level list; rows at or past it show a lock and cannot be
     * chosen. Saved in byte 5 and capped at 9 by beginBonus.
     */
    private static int unlockedLevels;
    /**
     * Picks the health bar width MenuOffsets.hpBarWidths[powerLevel] and HUD animation 5 +
     * 2*powerLevel; saved in byte 43 and read back by loadGame(true).
     */
    static int powerLevel;
    /**
     * Shown as three digits in the HUD and saved as a little-endian int at bytes 44-47.
     */
    static int bombCount;
    /**
     * 0, 1 or 2. 0 halves and 2 doubles the level score, and 2 can be chosen only once
     * gameCompleted is set.
     */
    static int difficulty;
    /**
     * Set the first time the last level's results are confirmed; unlocks difficulty 2 and is saved
     * in byte 4.
     */
    private static boolean gameCompleted;
    /**
     * Text ids of the list menu being shown; setMenuState points it at one of the id arrays or at
     * a filtered copy of the main menu.
     */
    private static short[] menuEntries;
    /**
     * Selected row of the current list; the screens wrap it at both ends.
     */
    private static int menuCursor;
    /**
     * Main menu row restored by setMenuState(6). It is -1 until the first start-up step sets 0.
     */
    private static int mainMenuCursor;
    /**
     * Selected button of the two-choice screens; 1 is the second button, which confirmation screen
     * 14 treats as "no".
     */
    private static int yesNoCursor;
    /**
     * pauseMenuIds for a level or pauseMenuIdsShort for the mini-game, chosen in setMenuState.
     */
    private static short[] pauseMenuEntries;
    static int score;
    /**
     * Current height in pixels of each black letterbox bar.
     */
    private static int letterboxHeight;
    /**
     * Letterbox mode set by script event 4: 1 and 4 hold at letterboxTarget, 2 and 5 shrink by one
     * pixel per paint then switch to 0, 3 and 6 grow by one pixel per paint then switch to 1.
     */
    private static int letterboxMode;
    /**
     * Target letterbox height, 70 or 50 depending on the event argument.
     */
    private static int letterboxTarget;
    /**
     * Overlay phase: 0 off, 1 holding, 2 rising, 3 falling, stepped by updateTransition.
     */
    static int fadePhase;
    /**
     * Overlay opacity in percent, drawn by drawFadeLayer.
     */
    static int fadePercent;
    static int moves;
    /**
     * Number of coming paints in the gameplay screens that show only black; set to 2 after
     * restarts and when a level starts.
     */
    static int blackFrames;
    /**
     * Frames elapsed in the current shake, from 0 to shakeDuration.
     */
    private static int shakeFrame;
    /**
     * Length of the current shake in frames; the run loop divides by it while shaking is set, and
     * stopShake clears both together.
     */
    private static int shakeDuration;
    private static boolean shaking;
    private static int shakeX;
    private static int shakeY;
    /**
     * Work time of the last frame in ms, excluding the sleep.
     */
    public static long frameWorkTime;
    /**
     * Length of the last frame in ms including the sleep; timers add it each frame.
     */
    private static long frameDuration;
    /**
     * HUD bit groups tested in paint: 0xf0000 main HUD, 0x80000 counters, 0xf0 dialog bar,
     * 0xf00000 gauge, 0xf00 side meter, 0xf000000 boss bar. Script event 16 clears it and event 17
     * restores the start value.
     */
    static int hudFlags;
    private static int fadeLevel;
    /**
     * Next id handed out by loadSpriteDefinitions; ids start at 0 and rise by one per created
     * object.
     */
    private static int nextSpriteId;
    /**
     * Camera, letterbox, fade, shake and layout values saved by saveState; restoreState reads them
     * back slot by slot.
     */
    private static int[] checkpointState;
    /**
     * One snapshot per persistent object at the checkpoint; element 0 of each holds the object id.
     */
    private static int[][] checkpointSprites;
    /**
     * Number of filled entries in checkpointSprites.
     */
    private static int checkpointSpriteCount;
    /**
     * Number of ids copied into checkpointRemovedIds.
     */
    private static int checkpointRemovedCount;
    private static short[] checkpointRemovedIds;
    /**
     * Level in which the checkpoint was taken; restoreState uses the checkpoint only while this
     * equals currentLevel and checkpointSprites is not null.
     */
    private static int checkpointLevel;
    /**
     * Ids of objects removed during play, in removal order, so that a restore can remove them
     * again.
     */
    private static short[] removedIds;
    /**
     * Saved in byte 0; set when the more-games module is opened from the menus.
     */
    private static boolean moreGamesVisited;
    private static boolean pathDone;
    /**
     * Shared generator used by randomInRange and nextRandom.
     */
    private static final Random random;
    private static int[] sineTable;
    /**
     * Indexed by key bit (see keyToMask): time of the last press of each key in ms.
     */
    private static long[] keyPressTimes;
    /**
     * Indexed by key bit: ms between the last two presses of each key, read by isKeyShortTapped.
     */
    private static long[] keyPressIntervals;
    /**
     * Keys released before any frame saw them pressed; run moves them to releasesDue so they are
     * cleared from keysDown one frame later.
     */
    private static int pendingReleases;
    /**
     * Releases applied to keysDown at the start of the next frame.
     */
    private static int releasesDue;
    /**
     * Bit mask of keys held now (layout in keyToMask), written by the key callbacks.
     */
    private static int keysDown;
    /**
     * keysDown as seen at the start of the previous frame, the basis of edge detection in run.
     */
    private static int keysDownBefore;
    /**
     * Keys that went down since the previous frame; holds for one frame.
     */
    public static int pressedKeys;
    /**
     * Keys that went up since the previous frame; holds for one frame.
     */
    private static int releasedKeys;
    /**
     * Frames left during which keys in ignoredKeys are dropped by the key callbacks; run
     * decrements it every frame.
     */
    private static int keyIgnoreTicks;
    /**
     * Key mask ignored while keyIgnoreTicks is positive, set by resetKeyState.
     */
    private static int ignoredKeys;
    /**
     * Raw code of the last key pressed, 0 after any release; forwarded to GameScreen while screen
     * 24 is shown.
     */
    private static int heldKeyCode;
    /**
     * Key codes found by detectSoftKeys; 99999 stands for "not found yet".
     */
    private static int softLeftKeyCode;
    private static int softRightKeyCode;
    private static int upKeyCode;
    private static int downKeyCode;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int fireKeyCode;
    /**
     * Diameter of the touch ripple drawn around the press point in the stick layout.
     */
    private static int touchRingSize;
    /**
     * Pointer position while pressed, -1 when up.
     */
    private static int pointerX;
    private static int pointerY;
    /**
     * Where the current touch started; kept until the paint that handles its release.
     */
    private static int pressX;
    private static int pressY;
    /**
     * Latest drag position of a touch that started on the canvas, -1 when none.
     */
    private static int dragPointX;
    private static int dragPointY;
    /**
     * Where the last touch ended, valid until resetPointerState.
     */
    private static int releaseX;
    private static int releaseY;
    /**
     * Set by pointerReleased and cleared at the end of the next paint, so wasTouchInRect reports a
     * tap during exactly one paint.
     */
    private static boolean touchReleased;
    /**
     * True between pointerPressed and pointerReleased.
     */
    private static boolean pointerDown;
    /**
     * Per buffer slot, the last scroll x in pixels; -1 forces a full redraw.
     */
    private static int[] tileCacheScrollX;
    private static int[] tileCacheScrollY;
    /**
     * Per buffer slot, the left cell column last drawn; -1 forces a full redraw.
     */
    private static int[] tileCacheCellX;
    private static int[] tileCacheCellY;
    /**
     * Screen clip applied by drawImageClipped; resetClipBounds sets it to the full 240x400 screen.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * 264x440 ring buffer of parallax layer 2 (12x20 cells of 22 pixels), used when the layout is
     * not 4.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * 264x440 ring buffer of layers 0 and 1, used by layout 4 and drawn into by drawLineWrapped.
     */
    private static Image backImage;
    private static Graphics backGraphics;
    /**
     * Set by removeSprite; update compacts the sprites array and clears it.
     */
    private static boolean spriteRemovalPending;
    /**
     * Splash sheet shown while start-up resources load; dropped when leaving screens 26 and 27.
     */
    private static Layer splashLayer;
    private static Sprite splashSprite;
    /**
     * Sum of focus x values gathered during the frame; update clears it and the camera averages it
     * over cameraFocusCount.
     */
    static int cameraFocusX;
    static int cameraFocusY;
    static int cameraFocusCount;
    /**
     * Animation of the level loading picture; it starts at 2*currentLevel+1 and moves on by one
     * when an odd animation finishes.
     */
    private static int loadingScreenAnim;
    private static Sprite loadingScreenSprite;
    /**
     * Script bytes of the level. After a one-byte prefix, each task is a little-endian 16-bit
     * length followed by that many bytes, and startTask walks this table.
     */
    private static byte[] taskData;
    /**
     * True while a script task runs; update ticks the task sprites and the run loop calls
     * runScript every frame.
     */
    private static boolean taskRunning;
    /**
     * Set by script event 19; the left soft key then runs the rest of the task in one go.
     */
    private static boolean taskSkippable;
    /**
     * Index of the running task, -1 after a negative startTask.
     */
    private static int taskIndex;
    /**
     * Byte offset of the running task body.
     */
    private static int taskStart;
    /**
     * End of the running task: a length while startTask reads the table, an absolute offset
     * afterwards.
     */
    private static int taskEnd;
    /**
     * Offset of the next opcode.
     */
    private static int taskPos;
    /**
     * Opcodes run in the current task; the skip loop in update stops when it stays 0.
     */
    private static int taskOpCount;
    /**
     * Frames to wait before the script resumes, set by opcode 42.
     */
    private static int taskWaitTicks;
    /**
     * Script camera x in 8.8 fixed point; camera mode 1 copies it into cameraX.
     */
    private static int taskCameraX;
    private static int taskCameraY;
    /**
     * Goal of a script camera move in 8.8 fixed point.
     */
    private static int taskCameraGoalX;
    private static int taskCameraGoalY;
    /**
     * Frames left in a script camera move.
     */
    private static int taskCameraSteps;
    /**
     * Forty sprites owned by the running task, created by opcode 21 and dropped by stopTask.
     */
    static Sprite[] taskSprites;
    /**
     * Animation offsets indexed by set number, written by opcode 46 and added by opcode 27.
     */
    private static int[] taskAnimBases;
    /**
     * Paints the script text box has been shown; drives the fade-in and the 11-paint limit.
     */
    private static int textBoxTicks;
    /**
     * First character shown by drawTypewriterText.
     */
    static int typewriterStart;
    /**
     * End (exclusive) of the characters shown by drawTypewriterText.
     */
    static int typewriterEnd;
    /**
     * Set to menuItemHeight when the typewriter text has been fully shown, which also brings up
     * the continue icon.
     */
    static int menuIndex;
    static int menuTop;
    /**
     * The value menuIndex must reach to mark the typewriter text finished.
     */
    private static int menuItemHeight;
    /**
     * Typewriter state: -1 growing word by word, 0 box full and waiting, 1 continue after the
     * shown part.
     */
    static int typewriterState;
    /**
     * Key mask requested by a touch, consumed by the first wasKeyTapped call made with exactly
     * that value.
     */
    private static int pendingTouchKey;
    /**
     * Y of the blinking continue prompt.
     */
    private static int promptY;
    /**
     * Opacity percent of the pulsing highlight in drawMenuList, between 20 and 55.
     */
    private static int highlightAlpha;
    private static boolean highlightRising;
    /**
     * Set by every setMenuState; draw routines use it for one-time layout and then clear it.
     */
    private static boolean redrawBackground;
    /**
     * Index shift used while filling the three visible menu rows: +length for row -1, -length for
     * row length, reset to 0 after each row.
     */
    private static int wrapOffset;
    /**
     * Visible row (0-2) showing main menu entry 1027, or -1.
     */
    private static int moreGamesRow;
    /**
     * Padlock image, loaded from "/lock.png" on every paint of screens 12 and 21.
     */
    private static Image lockImage;
    /**
     * HUD level-up control: -1 plays the level-up animation once, positive values count down by
     * one per paint.
     */
    static int powerUpAnim;
    /**
     * Shares the HUD sheet; its anim and params[6] select the dialog portrait module and the
     * dialog text id.
     */
    static Sprite loadingSprite;
    /**
     * Draws the on-screen keypad and buttons; set up at start-up step 3.
     */
    private static SpriteRenderer iconAnimation;
    /**
     * Toggled by tapping the button at (120,10): false shows the keypad icons, true the virtual
     * stick layout.
     */
    private static boolean iconsHidden;
    /**
     * Reused one-row ARGB buffer for translucent fills, grown when a wider row is needed.
     */
    private static int[] tintRowPixels;
    private static Image tintRowImage;
    /**
     * Sprites drawn by drawSprites instead of the main draw loop; the first digitSpriteCount
     * entries are used.
     */
    static Sprite[] digitSprites;
    static int digitSpriteCount;
    /**
     * Set by script event 13 along with a fade-out.
     */
    static boolean soundAvailable;
    /**
     * Set by script event 14 along with a fade-in.
     */
    static boolean vibraAvailable;
    /**
     * Half-width in pixels of the black game-over wipe; paint grows it by 25 up to 120, and the
     * retry menu works once it is 120.
     */
    private static int gameOverWipe;
    /**
     * Level time in whole seconds, computed when the results open.
     */
    private static int levelSeconds;
    /**
     * Restarts of the current level; each costs 500 points.
     */
    private static int retryCount;
    /**
     * Score computed when the results open; clamped at 0 before the difficulty factor.
     */
    private static int levelScore;
    /**
     * Level play time in ms, accumulated each gameplay frame.
     */
    private static long levelTimeMs;
    /**
     * Frames since the results opened; the rows appear at 5, 10, 15 and 20.
     */
    private static int resultsTimer;
    /**
     * True when the last result beat the level's best score.
     */
    private static boolean newBestScore;
    /**
     * Frame counter of the checkpoint notice, -1 when hidden.
     */
    private static int alertTimer;
    /**
     * Last submitted digit string, matched against cheatCodes by checkCheat.
     */
    private static String cheatInput;
    /**
     * Ring of 32 values written by keyReleased, each the key code minus '0'.
     */
    private static int[] cheatDigits;
    /**
     * Set when '#' is released; checkCheat then turns the collected digits into cheatInput.
     */
    private static boolean cheatSubmitted;
    /**
     * Bit i flips each time cheatCodes[i] is entered.
     */
    public static int cheatValue;
    /**
     * Next write position in cheatDigits, wrapping at 32.
     */
    private static int cheatDigitCount;
    private static String[] cheatCodes;
    /**
     * Challenge step, 10 to 17; initBoard reads the board size at boardSizes[2*(step-10)].
     */
    private static int puzzleStep;
    /**
     * Total challenge time in seconds, shown as mm:ss after the last step.
     */
    private static int puzzleSeconds;
    /**
     * True while the mini-game runs as the timed challenge started from a menu.
     */
    private static boolean challengeMode;
    /**
     * Time used on the current board in ms; in the challenge it carries over between boards.
     */
    private static long puzzleTimeMs;
    /**
     * Result of the last board: true when moveAndCheck found the path connected.
     */
    private static boolean puzzleSolved;
    /**
     * Sub-state of screen 9: 0 intro text, 1 play, 2 start of the end animation, 3 animation, 4
     * result text, 5 leave, 6 to 8 challenge dialogs.
     */
    private static int puzzleState;
    /**
     * Frames since the last hint; a new hint needs more than 15.
     */
    private static int hintCooldown;
    /**
     * The four mini-game sprites share one sheet from "/minigame"; drawSprite moves them to each
     * place they are drawn.
     */
    private static Sprite cellSprite;
    private static Sprite cursorSprite;
    private static Sprite solveSprite;
    private static Sprite finishSprite;
    /**
     * String id of the hint bar text, -1 hides the bar.
     */
    private static int puzzleTextId;
    /**
     * Pipe openings of each cell as a 4-bit mask: 1 down, 2 left, 4 up, 8 right, matching how
     * initBoard and stepPath move.
     */
    private static byte[] boardCells;
    /**
     * Cells reached by the last trace; drawn lit, and stepPath stops when it meets one again.
     */
    private static boolean[] visitedCells;
    /**
     * Cursor row; prevCursorRow marks the cell to redraw after a move.
     */
    private static int cursorRow;
    private static int cursorCol;
    private static int prevCursorRow;
    private static int prevCursorCol;
    /**
     * Five packed bubble slots, 0 meaning free.
     */
    private static int[] bubbles;
    /**
     * Length of the carved path in steps, including the entry and exit moves.
     */
    private static int pathStepCount;
    /**
     * Direction bit of each step of the carved path, sized maxPathSteps+1.
     */
    private static byte[] pathDirections;
    /**
     * Board width in cells, from boardSizes.
     */
    private static int boardCols;
    private static int boardRows;
    /**
     * Longest path searchPath may carve.
     */
    private static int maxPathSteps;
    /**
     * Screen x of the board's top-left cell; cells are 26 pixels apart.
     */
    private static int boardLeft;
    /**
     * Screen y of the board's top-left cell.
     */
    private static int boardTop;
    /**
     * True when the current solve animation cell has finished, so paint advances along the path.
     */
    private static boolean flowCellDone;
    /**
     * Animation offset (2 or 3) for the current flow cell, from pathDirection.
     */
    private static int flowAnimOffset;
    /**
     * True once the solve intro animation has finished.
     */
    private static boolean solveIntroDone;
    /**
     * Sine angle across the water surface while one frame of water is drawn.
     */
    private static int wavePhase;
    /**
     * Wave phase at the left edge, advanced each frame so the waves travel.
     */
    private static int waveStartPhase;
    /**
     * Angle fed to the amplitude sine; it grows so the waves calm down.
     */
    private static int waveDecay;
    /**
     * Water surface y, starting at 400 and rising 10 pixels per frame.
     */
    private static int waterLevel;
    /**
     * Set once the water has covered the screen.
     */
    private static boolean flooded;
    /**
     * Delay in ms before the next bubble.
     */
    private static int bubbleDelay;
    /**
     * Time in ms (cut to int) when the last bubble spawned.
     */
    private static int lastBubbleTime;
    /**
     * Drift particle data, created when first needed on levels 7 and 8; see createDriftParticles
     * for the layout.
     */
    static int[] driftParticles;
    /**
     * Text scrolled by the about screen.
     */
    private static String messageText;
    /**
     * Line count of the wrapped about text; drawAbout compares messageY with it to wrap the
     * scroll.
     */
    private static int messageX;
    /**
     * Scroll offset of the about text in pixels.
     */
    private static int messageY;
    /**
     * Speed setting from 1 to messageDelay; half of it is added to or taken from messageStep per
     * tap.
     */
    private static int messageSpeed;
    /**
     * Pixels the about text moves per paint.
     */
    private static int messageStep;
    /**
     * Upper limit of messageSpeed.
     */
    private static int messageDelay;
    /**
     * In the options screen, true when it was opened from a screen other than the main menu, reset
     * notice, confirmation or difficulty list; it then shows two toggle buttons instead of the
     * list.
     */
    private static boolean messageVisible;
    /**
     * Set by a touch on an options toggle and cleared at the end of each options frame.
     */
    private static boolean messageDone;
    /**
     * Row of the difficulty list carrying the padlock.
     */
    private static int lockRow;
    /**
     * Y of the first high score row.
     */
    private static int bestScoresTop;
    /**
     * Best score of each of the nine levels, saved in bytes 7-42.
     */
    private static int[] bestScores;
    /**
     * String id of the question shown by confirmation screen 14.
     */
    private static int confirmTextId;
    /**
     * Record buffer shared by saveGame and loadGame.
     */
    private static byte[] saveRecord;
    private static int[][] soundTable;
    private static int[][] soundQueue;
    /**
     * Sound switch set at the first prompt and by option 1055.
     */
    private static boolean soundEnabled;
    /**
     * Player of the current music track (indices below 11).
     */
    private static Player nokiaMusic;
    /**
     * Player of the current sound effect.
     */
    private static Player sfxPlayer;
    /**
     * Every clip from "/sound", indexed by sound number.
     */
    private static byte[][] sfx;
    /**
     * Set when a level starts loading so that the menu track plays on the next visit to the main
     * menu.
     */
    private static boolean menuMusicPending;
    /**
     * Index of the loaded music track, -1 for none.
     */
    private static int currentMusic;
    private static int queuedMusic;
    /**
     * Track to restart after the app is shown again; set by hideNotify and used once by
     * playPendingSfx.
     */
    private static int resumeMusic;
    /**
     * LZMA input bytes.
     */
    private static byte[] lzmaIn;
    private static int lzmaInPos;
    /**
     * Range coder range, held in a long so it behaves as an unsigned 32-bit value.
     */
    private static long lzmaRange;
    /**
     * Range coder code value, also a long for unsigned 32-bit arithmetic.
     */
    private static long lzmaCode;
    /**
     * Output of the last lzmaDecode call, taken over by openCompressedResource.
     */
    private static byte[] lzmaOut;
    private static int lzmaInEnd;
    /**
     * Adaptive bit probabilities, 11-bit values that start at 1024.
     */
    private static short[] lzmaProbs;
    private static int frameDelay;
    /**
     * Set to 1 by script event 41 and to -3 by resetInitStep.
     */
    public static int buildVersion;

    static {
        // Start values; fields that no later reset touches keep them for the whole run.
        pauseAvailable = false;
        // -1 means no script text box is showing.
        textBoxMode = -1;
        // Row n of the level list stands for level n + 1.
        levelMenuIds = GameConstants.levelNameIds;
        // The long pause menu has one more entry (1014) than pauseMenuIdsShort; both lists keep the
        // same relative order for the shared ids.
        pauseMenuIds = new short[]{1018, 1014, 1023, 1024, 1015, 1026};
        pauseMenuIdsShort = new short[]{1018, 1023, 1024, 1015, 1026};
        // The long main menu differs from mainMenuIdsShort only by the extra 1027 entry; the
        // other ids keep the same order.
        mainMenuIds = new short[]{1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
        mainMenuIdsShort = new short[]{1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
        // Ids handled by options screen 16: 1055 toggles sound, 1056 toggles vibration, 1065
        // cycles difficulty, 1081 asks confirmation 1082 before resetting progress.
        optionMenuIds = new short[]{1055, 1056, 1065, 1081};
        startMenuIds = new short[]{1060};
        // The row index of this list equals the difficulty value it selects.
        difficultyMenuIds = new short[]{1062, 1063, 1064};
        screen = 0;
        vibrationEnabled = true;
        repaintAll = true;
        // Sixty-four sheet slots; the sprite-pack loader skips ids at or past this length.
        drawables = new Layer[64];
        // -1 means no choice has been touched.
        touchedChoice = -1;
        isHidden = false;
        isExiting = false;
        painting = false;
        gameSpeed = 1;
        clipRect = new int[4];
        updateRect = new int[4];
        // Fixed pools: 300 visible sprites, 150 draw-list entries and 50 effects. Counters such as
        // effectCount index into these, so they must never exceed the array lengths.
        visibleSprites = new Sprite[300];
        drawList = new Sprite[150];
        effects = new Particle[50];
        // -1 means no game in progress, which drops main menu entry 1037.
        currentLevel = -1;
        powerLevel = 0;
        difficulty = 1;
        mainMenuCursor = -1;
        // The second choice starts selected.
        yesNoCursor = 1;
        fadePhase = 0;
        // 983055 is 0x0F000F: the HUD flag groups 0xf and 0xf0000 start set.
        hudFlags = 983055;
        fadeLevel = 0;
        // removedIds and its checkpoint copy checkpointRemovedIds hold up to 600 removed sprite ids
        // each. checkpointLevel -1 means no checkpoint has been saved.
        checkpointRemovedIds = new short[600];
        checkpointLevel = -1;
        removedIds = new short[600];
        // Seeded from the clock, so every run draws different numbers.
        random = new Random(System.currentTimeMillis());
        // sine of 0..90 degrees in 9 degree steps, scaled by 256
        sineTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        // Time of the last press and the interval before it, for each of 22 key bits.
        keyPressTimes = new long[22];
        keyPressIntervals = new long[22];
        keysDown = 0;
        keysDownBefore = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeyCode = 0;
        // 99999 means the key code is not known yet; detectSoftKeys sets them.
        softLeftKeyCode = 99999;
        softRightKeyCode = 99999;
        upKeyCode = 99999;
        downKeyCode = 99999;
        leftKeyCode = 99999;
        rightKeyCode = 99999;
        fireKeyCode = 99999;
        // The touch ring starts 8 pixels wide; the eight pointer positions below start at -1 (unset).
        touchRingSize = 8;
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
        dragPointX = -1;
        dragPointY = -1;
        releaseX = -1;
        releaseY = -1;
        touchReleased = false;
        pointerDown = false;
        // Two slots each: the scroll position and cell of each of the two tile buffers.
        tileCacheScrollX = new int[2];
        tileCacheScrollY = new int[2];
        tileCacheCellX = new int[2];
        tileCacheCellY = new int[2];
        menuTop = 0;
        menuItemHeight = 50;
        typewriterState = -1;
        // With barHeight 25 this is 400 - 25 - 10 = 365.
        promptY = 400 - barHeight * 400 / 400 - 10;
        highlightAlpha = 20;
        redrawBackground = true;
        wrapOffset = 0;
        // -1 means no visible main menu row shows entry 1027.
        moreGamesRow = -1;
        // -1 means no alert is showing; cheatInput accumulates the typed sequence, starting empty.
        alertTimer = -1;
        cheatInput = "";
        cheatDigits = new int[32];
        cheatSubmitted = false;
        // Entry i flips bit i of cheatValue when typed and followed by '#'.
        cheatCodes = new String[]{"0", "1", "2", "3", "37", "99", "98", "46", "38"};
        boardCols = 6;
        boardRows = 4;
        maxPathSteps = 20;
        // A 6x4 board of at most 20 path steps, with its top-left corner at (41, 83); initBoard sets
        // the size of each challenge step.
        boardLeft = 41;
        boardTop = 83;
        solveIntroDone = false;
        waveStartPhase = 0;
        waveDecay = 0;
        messageX = 0;
        messageY = 0;
        messageSpeed = 2;
        messageStep = 2;
        messageDelay = 5;
        messageVisible = false;
        messageDone = false;
        confirmTextId = -1;
        // Zero-filled, so the first loadGame on an empty store writes zeros as record 1.
        saveRecord = new byte[48];
        currentMusic = -1;
        queuedMusic = -1;
        resumeMusic = -1;
        frameDelay = 10;
    }

    /**
     * Chooses the iconAnimation frame and position for each touch button state. Frame 0 is the
     * idle keypad and 1 to 8 show one keypad direction pressed, all at (20,277); 9/10, 11/12 and
     * 13/14 are the idle and pressed frames of three separate buttons. Any other index draws the
     * idle keypad, and nothing is drawn while the stick layout is active.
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
     * The player is boosted while its gauge (params[35]) runs past the full 200: the HUD then
     * shows the boosted badge and hides the two extra stick buttons.
     */
    private static boolean isBoosted() {
        // 200 is a full gauge; paint draws the gauge as params[35]*90/200 pixels and clears the
        // gauge HUD group once it passes 200.
        return Sprite.player.params[35] > 200;
    }

    /**
     * The game thread starts during construction, before full screen mode is requested.
     */
    GameCanvas() {
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * Called when the canvas leaves the screen. It acts only when GameScreen reports finished, and
     * only once per hide because isHidden is then set.
     */
    protected final void hideNotify() {
        if (!GameScreen.isFinished()) {
            return;
        }
        if (isHidden) {
            return;
        }
        // Key state is cleared so that a key held when the canvas was hidden does not stay down
        // after it returns.
        clearKeyState();
        isHidden = true;
        // Remember the running track so it can be resumed
        if (currentMusic >= 0 && nokiaMusic != null && nokiaMusic.getState() == Player.STARTED) {
            // Only a track that is actually playing is remembered; playPendingSfx plays it again
            // later.
            resumeMusic = currentMusic;
            stopMusic();
        }
    }

    protected final void showNotify() {
        // Set before anything else so the menu background is redrawn even when GameScreen handles
        // the event.
        redrawBackground = true;
        // When GameScreen takes the show event, the canvas does nothing more.
        if (GameScreen.showIfReady()) {
            return;
        }
        if (!isHidden) {
            return;
        }
        // Presses and releases from while the canvas was hidden are discarded.
        clearKeyState();
        repaintAll = true;
        redrawBackground = true;
        // Remembered music restarts here except in gameplay, the mini-game and the pause menus;
        // setMenuState(5) and setMenuState(9) restart it when play resumes.
        if (previousScreen != 11 && previousScreen != 18 && screen != 5 && screen != 9 && screen != 11 && screen != 18) {
            playPendingSfx();
        }
        switch (screen) {
            case 2:
            case 14:
                // The sound prompt and the confirmation reopen with the second choice selected.
                yesNoCursor = 1;
                break;
            case 5:
                // With the pause button available, returning to a level opens pause menu 11
                // instead of resuming play at once.
                if (pauseAvailable) {
                    setMenuState(11);
                }
                break;
            case 9:
                // Screen 9 always goes to 18 on return. If the sub-state was 3, it drops back to 2
                // and clears solveIntroDone.
                setMenuState(18);
                if (puzzleState == 3) {
                    solveIntroDone = false;
                    puzzleState = 2;
                }
                break;
            default:
                break;
        }
        isHidden = false;
    }

	public final void run()
	{
		// Set by the exit confirmations to leave the loop, after which the app is destroyed.
		exitRequested = false;
		bloodOn = "on".equalsIgnoreCase (GloftMUM3.instance.getAppProperty ("BLOOD"));
		while (!exitRequested)
		{
			// While hidden the loop does no frame work, no painting and no sleep.
			if (!isHidden)
			{
				// Every 40 frames a repaint-type action is requested, except when puzzleState is 3.
				if (++frameCount % 40 == 0 && puzzleState != 3)
					repaintAll = true;
				long frameStart = System.currentTimeMillis ();
				try
				{
					// edge-detect keys: tapped and released since the previous frame
					keysDown &= ~releasesDue;
					// A key pressed and released between two frames is kept down for one frame:
					// keyReleased puts it in pendingReleases, this line moves it to releasesDue,
					// and the line above clears it from keysDown only at the start of the
					// following frame, so pressedKeys still sees the tap.
					releasesDue = pendingReleases;
					pendingReleases = 0;
					// pressedKeys holds keys down now but not in the previous frame, and
					// releasedKeys the reverse; both last for exactly one frame.
					pressedKeys = ~keysDownBefore & keysDown;
					releasedKeys = keysDownBefore & ~keysDown;
					keysDownBefore = keysDown;
					// Counts down the ignore window set by resetKeyState; values at or below 0
					// leave keys unfiltered.
					keyIgnoreTicks--;
					// break frame skips the shared world update after the switch. Only screen 5,
					// and screen 8 while it stays in 8, leave the switch with a plain break and
					// reach the script, camera and update code below.
					frame:
					{
						switch (screen)
						{
						// loading, one step per frame
						case 0:
							// Start-up loading, one step per frame. Steps 0, 1 and 3 read the
							// splash, font, background, banner and HUD sheets from "/cm" in that
							// order; each dis.readInt() before a load discards a 4-byte value.
							switch (loadStep)
							{
							case 0:
							{
								openResource ("/cm");
								splashLayer = new Layer ();
								dis.readInt ();
								splashLayer.load (dis);
								// The splash cache is built for all frames and the raw sheet data
								// is released.
								splashLayer.buildCache (0, 0, -1, -1);
								splashLayer.releaseData ();
								(splashSprite = new Sprite ()).sheet = splashLayer;
								// 30720 is 120 << 8, the horizontal screen centre in 8.8 fixed
								// point; by precedence the y value is (200 - Sprite.baseY) << 8.
								splashSprite.posX = 30720;
								splashSprite.posY = 200 - Sprite.baseY << 8;
								splashSprite.setAnim (1);
								splashSprite.lifetime = 60;
								// The main menu will open on its first row.
								mainMenuCursor = 0;
								break;
							}
							case 1:
							{
								dis.readInt ();
								(font = new Layer ()).load (dis);
								// Menu graphics go into cache group 2.
								font.buildCache (2);
								dis.readInt ();
								(background = new Layer ()).load (dis);
								background.buildCache (2);
								dis.readInt ();
								(bannerLayer = new Layer ()).load (dis);
								bannerLayer.buildCache (2);
								TouchControls.setDrawer (this);
								NavButton.setPainter (this);
								NavButton.enableFallbackDraw (true);
								(touchControls = new TouchControls (2, 120, 200, 200, 120, 2)).updateButton (3, 20, 380, 35, 35, 0);
								// Three extra buttons in a bottom row at y 380, configured below
								// without images.
								touchControls.updateButton (4, 120, 380, 35, 35, 0);
								touchControls.updateButton (5, 220, 380, 35, 35, 0);
								touchControls.setExtraButton (3, null, -1, 2, 2, false, false);
								touchControls.setExtraButton (4, null, -1, 2, 2, false, false);
								touchControls.setExtraButton (5, null, -1, 2, 2, false, false);
								break;
							}
							case 3:
							{
								dis.readInt ();
								// Step 3 loads the HUD sheet and shares it between the HUD,
								// selection and dialog sprites.
								hudSprite = new Sprite ();
								selectedSprite = new Sprite ();
								loadingSprite = new Sprite ();
								hudSprite.sheet = new Layer ();
								hudSprite.sheet.load (dis);
								iconsHidden = false;
								SpriteRenderer renderer = new SpriteRenderer ();
								iconAnimation = renderer;
								renderer.spriteRegions = SpriteData.regions;
								renderer.spriteFrames = SpriteData.frameDefs;
								renderer.compositeSprites = null;
								renderer.spriteImagePaths = SpriteData.imagePaths;
								// compositeSprites was just set to null, so this block is skipped and the
								// arrays stay unset.
								if (renderer.compositeSprites != null)
								{
									renderer.compositeDimensions = new int[renderer.compositeSprites.length];
									renderer.layerSuperposition = new int[renderer.compositeSprites.length];
									renderer.spriteToCompositeMapping = new int[renderer.compositeSprites.length];
									renderer.compositeOffsets = new int[renderer.compositeSprites.length];
									if (renderer.compositeDimensions != null)
									{
										for (int i1 = 0; i1 < renderer.compositeDimensions.length; i1++)
										{
											renderer.compositeDimensions[i1] = 0;
											renderer.layerSuperposition[i1] = 0;
										}
									}
									if (renderer.spriteToCompositeMapping != null)
									{
										for (int i1 = 0; i1 < renderer.compositeDimensions.length; i1++)
										{
											renderer.spriteToCompositeMapping[i1] = 0;
											renderer.compositeOffsets[i1] = 0;
										}
									}
								}
								iconAnimation.loadImage (0);
								// Frames are prepared and cached before the raw data is shared
								// with the other two sprites.
								Layer.prepareFrames (hudSprite.sheet);
								hudSprite.sheet.buildCache (2);
								selectedSprite.sheet = hudSprite.sheet;
								loadingSprite.sheet = hudSprite.sheet;
								loadingSprite.linked = null;
								break;
							}
							case 4:
								// Menu texts are read from the same stream after the HUD sheet.
								menuTexts = readStringArray (dis);
								// Starts GameScreen now so the main menu already knows whether to
								// offer entry 1037.
								prepareMenus ();
								break;

							case 6:
								Layer.setCacheLimit (2, 80);
								break;

							case 7:
								// Allocated here; loadGame(false) fills it when the sound prompt
								// opens.
								bestScores = new int[9];
								break;

							default:
								break;
							}
							// Steps 2, 5 and 8 onward load nothing, so the splash stays for at
							// least 32 frames; after that the loop also waits until paint clears
							// repaintAll at the end of the splash animation.
							if (loadStep++ > 30 && !repaintAll)
							{
								// finishLoading closes "/cm" and loads the sound bank before the
								// splash screen 26 starts.
								finishLoading ();
								setMenuState (26);
							}
							break frame;

						case 1:
							runLoadingStep ();
							break frame;

						case 2:
							// The record is rewritten on every frame of the sound prompt.
							saveGame ();
							// Masks combine key bits from keyToMask: 1028 is up or '2', 2304 is
							// down or '8', 49184 is left soft, fire or '5', 4112 is left or '4',
							// 8256 is right or '6', 65536 is right soft.
							if (wasKeyTapped (1028))
							{
								if (--yesNoCursor < 0)
									yesNoCursor = 1;
								repaintAll = true;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (++yesNoCursor > 1)
									yesNoCursor = 0;
								repaintAll = true;
								break frame;
							}
							if (wasKeyTapped (49184))
							{
								// The second button turns sound off, the first turns it on.
								if (yesNoCursor == 1)
									soundEnabled = false;
								else
									soundEnabled = true;
								setMenuState (3);
								// Sound 0 is the menu track; it is silent when sound was just
								// turned off.
								playSound (0);
							}
							break frame;

						case 3:
							// -1 has every key bit set, so any tapped key leaves the title screen.
							if (wasKeyTapped (-1))
								setMenuState (6);
							break frame;

						case 4:
							// State 4 passes straight on to the main menu and saves.
							setMenuState (6);
							saveGame ();
							break frame;

						// Gameplay: the switch is left with a plain break so the script, camera
						// and world update below run.
						case 5:
							break;

						// main menu
						case 6:
							if (wasKeyTapped (49184))
							{
								// The row is remembered so the menu reopens there.
								mainMenuCursor = menuCursor;
								// The menu entries are text ids; each id maps to a target screen.
								// For ids 1022 and 1026 a confirmation (screen 14) comes first and
								// the id is remembered in confirmTextId.
								if (menuEntries[menuCursor] == 1022)
								{
									// Without a game in progress a new game goes straight to the
									// difficulty list; otherwise confirmation 1071 is asked first.
									if (!hasRemaining ())
									{
										setMenuState (21);
										break frame;
									}
									setMenuState (14);
									confirmTextId = 1071;
									break frame;
								}
								if (menuEntries[menuCursor] == 1025)
								{
									// Screen 13 scrolls the about text.
									setMenuState (13);
								} else
								{
									if (menuEntries[menuCursor] == 1026)
									{
										setMenuState (14);
										confirmTextId = 1067;
										break frame;
									}
									if (menuEntries[menuCursor] == 1037)
										setMenuState (12);
									else
									if (menuEntries[menuCursor] == 1023)
										setMenuState (16);
									else
									if (menuEntries[menuCursor] == 1024)
									{
										// Entry 1024 lays out the help page buttons and opens help
										// screen 22.
										touchControls.layoutButtons (1, 120, 315, 90, 35, 0);
										setMenuState (22);
									} else
									if (menuEntries[menuCursor] == 1059)
									{
										// The challenge starts at step 10. startLoading comes
										// first, but runLoadingStep reads puzzleStep only on a
										// later frame, so setting it afterwards is enough.
										challengeMode = true;
										startLoading (9);
										puzzleStep = 10;
									} else
									if (menuEntries[menuCursor] == 1027)
									{
										// Entry 1027 stops music, records the visit, saves, hands
										// the display to GameScreen and waits in screen 24.
										stopMusic ();
										moreGamesVisited = true;
										saveGame ();
										GameScreen.launch (GloftMUM3.instance, GloftMUM3.gameCanvas);
										setSoftkeys (-1, -1);
										setMenuState (24);
									} else
									if (menuEntries[menuCursor] == 1038)
										setMenuState (20);
								}
								// Reached after any select that did not break out early; the next
								// list opens on its first row.
								menuCursor = 0;
							} else
							{
								// Up and down wrap the cursor over the whole list.
								if (wasKeyTapped (1028))
								{
									if (--menuCursor < 0)
										menuCursor = menuEntries.length - 1;
									repaintAll = true;
									break frame;
								}
								if (!wasKeyTapped (2304))
									break frame;
								if (++menuCursor > menuEntries.length - 1)
									menuCursor = 0;
							}
							repaintAll = true;
							break frame;

						case 7:
							// Level complete: update() already steps the fade once and
							// updateTransition steps it again, so fadePercent rises 2 per frame
							// here; from the 50 set by beginBonus it reaches 100 and holds after
							// 25 frames.
							update ();
							loadMenuSprite ();
							saveGame ();
							updateTransition ();
							if (fadePhase != 2)
							{
								// Once the fade stops rising the level data is dropped and the
								// results open.
								clearLevelData (false);
								setMenuState (15);
							}
							break frame;

						case 8:
							// Game over: the retry menu works only after the fade has stopped
							// rising and paint has grown the wipe to its full 120.
							updateTransition ();
							if (fadePhase != 2 && gameOverWipe >= 120)
							{
								setSoftkeys (1014, 1011);
								if (wasKeyTapped (1028))
								{
									// Up and down move between the two choices with a click sound.
									playSound (12);
									if (--menuCursor < 0)
										menuCursor = 1;
								} else
								if (wasKeyTapped (2304))
								{
									playSound (12);
									if (++menuCursor > 1)
										menuCursor = 0;
								} else
								if (wasKeyTapped (49184))
								{
									// Choice 0 restarts from the checkpoint, choice 1 returns to
									// the main menu.
									if (menuCursor == 0)
									{
										retryCount++;
										// restoreState rebuilds the level from its records and the
										// checkpoint before play resumes.
										restoreState ();
										setMenuState (5);
										// The chase level restarts its looping track 9; other
										// levels play sound 19.
										if (isChaseLevel ())
										{
											stopMusic ();
											playSound (9);
										} else
										{
											playSound (19);
										}
										clearKeyState ();
									} else
									if (menuCursor == 1)
									{
										setMenuState (6);
									}
								}
							}
							// While still in screen 8 only the switch is left, so the world keeps
							// updating behind the menu.
							if (screen == 8)
								break;
							break frame;

						// board challenge
						case 9:
							// The pause button in the lower-left corner opens pause menu 18:
							// during play (sub-state 1) a tap is enough, in other sub-states the
							// left soft key must also be tapped.
							if (wasTouchInRect (0, 360, 60, 60) && wasKeyTapped (32768))
							{
								setMenuState (18);
								break frame;
							}
							if (wasTouchInRect (0, 360, 60, 60) && puzzleState == 1)
							{
								setMenuState (18);
								break frame;
							}
							// Steps below 10 do nothing; the script event that starts the
							// mini-game raises smaller values by 10.
							if (puzzleStep >= 10)
							{
								switch (puzzleState)
								{
								// Sub-state 0 shows intro text 2004 and then 2005; the first FIRE
								// on a full box reveals the rest, and FIRE after text 2005 starts
								// play.
								case 0:
									if (wasKeyTapped (LayoutConfig.FIRE))
									{
										if (typewriterState == 0)
										{
											typewriterState = 1;
											break;
										}
										if (puzzleTextId == 2005)
										{
											openDialog (1);
											setSoftkeys (-1, -1);
											puzzleTimeMs = 0L;
											puzzleTextId = -1;
										} else
										{
											puzzleTextId = 2005;
										}
										// Each new text starts from its first character.
										resetCursor ();
									}
									break;

								case 1:
									// Counts play frames since the last hint.
									hintCooldown++;
									// The round ends after 50000 ms of accumulated frameDuration. The
									// board and bonus state are reset before the result dialog.
									if ((puzzleTimeMs += frameDuration) >= 50000L)
									{
										// Time is up: sub-state 2 starts the flood animation,
										// prepared by resetting the water values and five empty
										// bubble slots.
										openDialog (2);
										setSoftkeys (-1, -1);
										puzzleSolved = false;
										// A random starting phase varies the waves from round to
										// round.
										waveStartPhase = randomInRange (0, 180);
										waterLevel = 400;
										flooded = false;
										bubbleDelay = 0;
										lastBubbleTime = 0;
										bubbles = new int[5];
										stopMusic ();
										playSound (3);
										break;
									}
									// Right, left, up and down move the cursor inside the board;
									// each has a key mask and a touch arrow at the board's edges.
									if (!wasKeyTapped (8256) && !wasTouchInRect (200, 165, 40, 40))
									{
										if (!wasKeyTapped (4112) && !wasTouchInRect (0, 165, 40, 40))
										{
											if (!wasKeyTapped (1028) && !wasTouchInRect (100, 65, 40, 40))
											{
												if (!wasKeyTapped (2304) && !wasTouchInRect (100, 270, 40, 40))
												{
													if (wasKeyTapped (LayoutConfig.FIRE))
													{
														playSound (12);
														// FIRE rotates the cell under the cursor a quarter
														// turn: a vertical pipe (5, down and up) becomes
														// horizontal (10, left and right).
														boardCells[cursorRow * boardCols + cursorCol] = rotateNibble (boardCells[cursorRow * boardCols + cursorCol], 1);
														// Visited marks are cleared so both traces below
														// start from scratch.
														clearVisited ();
														// About half of the FIRE presses made more than 15
														// frames after the last hint show one of hints
														// 2006-2010 in the hint bar.
														if (randomInRange (0, 100) < 50 && hintCooldown > 15)
														{
															hintCooldown = 0;
															textBoxMode = 2;
															puzzleTextId = 2006 + randomInRange (0, 4);
															menuIndex = 0;
															typewriterState = -1;
														}
														// Traces from the bottom-right cell entering from
														// below; the board is solved when the flow leaves
														// the top-left cell upward (code 4).
														if (moveAndCheck (boardCols - 1, boardRows - 1, 1, 0, 0, 4))
														{
															puzzleSolved = true;
															stopMusic ();
															playSound (4);
															openDialog (2);
															setSoftkeys (-1, -1);
														}
														// A second trace from the top-left inlet marks the
														// cells connected to that end too, so
														// drawVisitedCells lights both ends; its result is
														// not needed.
														moveAndCheck (0, 0, 4, boardCols - 1, boardRows - 1, 1);
													}
													break;
												}
												if (cursorRow < boardRows - 1)
												{
													prevCursorRow = cursorRow;
													cursorRow++;
												}
												break;
											}
											if (cursorRow > 0)
											{
												prevCursorRow = cursorRow;
												cursorRow--;
											}
											break;
										}
										if (cursorCol > 0)
										{
											prevCursorCol = cursorCol;
											cursorCol--;
										}
										break;
									}
									if (cursorCol < boardCols - 1)
									{
										prevCursorCol = cursorCol;
										cursorCol++;
									}
									break;

								case 2:
								{
									// Moves straight to sub-state 3, where paint plays the solve
									// or flood animation.
									openDialog (3);
									for (int row = 0; row < boardRows; row++)
									{
										for (int col = 0; col < boardCols; col++)
											visitedCells[row * boardCols + col] = false;
									}
									clearVisited ();
									// The solve animation starts at the bottom-right cell,
									// entering from below.
									setCursor (boardCols - 1, boardRows - 1, 1);
									flowAnimOffset = pathDirection (cellCol, cellRow, cellCode);
									flowCellDone = false;
									solveIntroDone = false;
									moveAndCheck (boardCols - 1, boardRows - 1, 1, 0, 0, 4);
									clearVisited ();
									setSoftkeys (-1, -1);
									break;
								}
								// Challenge results: a solved board moves to the next step, and
								// after step 17 the total time is shown.
								case 4:
									if (challengeMode)
									{
										if (puzzleSolved)
										{
											if (++puzzleStep > 17)
											{
												// Each step's board starts with the leftover time
												// minus a 15 s credit (sub-state 7), so the total
												// adds back 15 s for each of the seven steps after
												// the first: at step 18 that is 105000 ms, and 20000
												// ms left over gives 125 s, shown as 02:05.
												puzzleSeconds = (int) ((puzzleTimeMs + 15000 * (puzzleStep - 11)) / 1000L);
												openDialog (8);
												break;
											}
											// Dialog 7 offers the next step, dialog 6 a retry or
											// quit.
											openDialog (7);
										} else
										{
											openDialog (6);
										}
										// Only the right soft key label is shown on these dialogs.
										setSoftkeys (-1, 1013);
										break;
									}
									// Outside the challenge FIRE first completes the result text,
									// then leaves through sub-state 5.
									if (wasKeyTapped (LayoutConfig.FIRE))
									{
										if (typewriterState == 0)
										{
											typewriterState = 1;
											break;
										}
										openDialog (5);
										setSoftkeys (-1, -1);
										resetCursor ();
									}
									break;

								case 5:
								{
									// A solved board returns to the level; a failed one starts the
									// game-over sequence.
									if (puzzleSolved)
										setMenuState (5);
									else
										beginEndSequence ();
									stopMusic ();
									// Board arrays and mini-game resources are released on the way
									// out.
									clearCaches ();
									clearMenus ();
									challengeMode = false;
									break;
								}
								case 6:
									// Dialog 6: the left soft key retries from step 10 with a
									// fresh timer; the right soft key quits to the main menu.
									if (wasKeyTapped (32768))
									{
										stopMusic ();
										puzzleStep = 10;
										clearCaches ();
										setSoftkeys (-1, -1);
										initBoard ();
										openDialog (1);
										setSoftkeys (-1, -1);
										puzzleTextId = -1;
										puzzleTimeMs = 0L;
										break;
									}
									if (wasKeyTapped (65536))
									{
										stopMusic ();
										clearMenus ();
										setMenuState (6);
										challengeMode = false;
									}
									break;

								case 7:
									// Dialog 7: the left soft key builds the next step's board;
									// the right soft key quits.
									if (wasKeyTapped (32768))
									{
										stopMusic ();
										// The time used so far carries over with a 15 s credit,
										// never going below 0.
										if ((puzzleTimeMs -= 15000L) < 0L)
											puzzleTimeMs = 0L;
										clearCaches ();
										setSoftkeys (-1, -1);
										initBoard ();
										openDialog (1);
										setSoftkeys (-1, -1);
										puzzleTextId = -1;
										break;
									}
									if (wasKeyTapped (65536))
									{
										stopMusic ();
										clearMenus ();
										setMenuState (6);
										challengeMode = false;
									}
									break;

								case 8:
									// Dialog 8 (final time): the left soft key returns to the main
									// menu.
									if (wasKeyTapped (32768))
									{
										stopMusic ();
										clearMenus ();
										setMenuState (6);
										challengeMode = false;
									}
									break;

								default:
									break;
								}
							}
							break frame;

						// pause menus
						case 11:
						// Pause menus: 11 during a level, 18 during the mini-game. The selected id
						// decides the action: 1018 resumes, 1014 (level only) and 1015 and 1026
						// ask for confirmation first, 1023 opens the options and 1024 the help
						// pages.
						case 18:
							if (wasKeyTapped (49184))
							{
								if (pauseMenuEntries[menuCursor] == 1018)
								{
									if (screen == 11)
									{
										setMenuState (5);
									} else
									{
										setMenuState (9);
										// Returning to challenge dialog 7 restores its right soft
										// key label.
										if (puzzleState == 7)
											setSoftkeys (-1, 1013);
									}
								} else
								{
									if (pauseMenuEntries[menuCursor] == 1014)
									{
										setMenuState (14);
										confirmTextId = 1084;
										break frame;
									}
									if (pauseMenuEntries[menuCursor] == 1015)
									{
										setMenuState (14);
										confirmTextId = 1068;
										break frame;
									}
									if (pauseMenuEntries[menuCursor] == 1026)
									{
										setMenuState (14);
										confirmTextId = 1067;
										break frame;
									}
									if (pauseMenuEntries[menuCursor] == 1023)
									{
										setMenuState (16);
										break frame;
									}
									if (pauseMenuEntries[menuCursor] == 1024)
									{
										// Help pages opened from a pause menu sit slightly lower
										// than from the main menu.
										touchControls.layoutButtons (1, 120, 335, 90, 35, 0);
										setMenuState (22);
									}
								}
								// The next list opens on its first row.
								menuCursor = 0;
							} else
							{
								// Up and down wrap over the pause entries.
								if (wasKeyTapped (1028))
								{
									if (--menuCursor < 0)
										menuCursor = pauseMenuEntries.length - 1;
									repaintAll = true;
									break frame;
								}
								if (!wasKeyTapped (2304))
									break frame;
								if (++menuCursor > pauseMenuEntries.length - 1)
									menuCursor = 0;
							}
							repaintAll = true;
							break frame;

						case 12:
							// Level list: select starts loading the chosen level if unlocked, up
							// and down move with a background redraw, the right soft key goes
							// back.
							if (wasKeyTapped (49184))
							{
								// Only entries below unlockedLevels can be picked; currentLevel is
								// stored 1-based.
								if (menuCursor < unlockedLevels)
								{
									playSound (19);
									currentLevel = menuCursor + 1;
									startLoading (5);
									menuCursor = 0;
									repaintAll = true;
								}
								break frame;
							}
							if (wasKeyTapped (1028))
							{
								if (--menuCursor < 0)
									menuCursor = menuEntries.length - 1;
								repaintAll = true;
								redrawBackground = true;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (++menuCursor > menuEntries.length - 1)
									menuCursor = 0;
								repaintAll = true;
								redrawBackground = true;
								break frame;
							}
							if (wasKeyTapped (65536))
							{
								menuCursor = 0;
								setMenuState (6);
								repaintAll = true;
							}
							break frame;

						// About screen: the right soft key leaves and resets the scroll; down
						// raises messageSpeed up to messageDelay (5), up lowers it to no less than
						// 1.
						case 13:
							if (wasKeyTapped (65536))
							{
								messageStep = 2;
								setMenuState (6);
								messageText = null;
								messageY = 0;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (messageSpeed < messageDelay)
									messageSpeed++;
								break frame;
							}
							if (wasKeyTapped (1028) && messageSpeed > 1)
								messageSpeed--;
							break frame;

						// yes/no confirmation
						case 14:
							// Confirmation: up and down toggle the choice.
							if (wasKeyTapped (1028))
							{
								if (--yesNoCursor < 0)
									yesNoCursor = 1;
								repaintAll = true;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (++yesNoCursor > 1)
									yesNoCursor = 0;
								repaintAll = true;
								break frame;
							}
							if (wasKeyTapped (49184))
							{
								// The select press is dropped here so the next screen does not see
								// it.
								clearKeyState ();
								// yesNoCursor 1 is "no"; "yes" acts by the screen that asked and by
								// the menu entry that is still selected.
								if (yesNoCursor != 1)
								{
									// From the main menu: 1026 ends the app; 1022 resets and saves
									// progress, then opens the difficulty list.
									if (previousScreen == 6)
									{
										if (menuEntries[menuCursor] == 1026)
										{
											exitRequested = true;
											break frame;
										}
										if (menuEntries[menuCursor] == 1022)
										{
											setMenuState (21);
											resetProgress ();
											saveGame ();
										}
										break frame;
									}
									// From the options screen "yes" can only come from reset
									// option 1081: progress is reset and saved and notice 19 is
									// shown.
									if (previousScreen != 11 && previousScreen != 18)
									{
										if (previousScreen == 16)
										{
											setMenuState (19);
											resetProgress ();
											saveGame ();
										}
										break frame;
									}
									// From a pause menu: 1026 ends the app, 1015 quits to the main
									// menu (leaving the challenge if in the mini-game), 1014
									// restarts the level.
									if (pauseMenuEntries[menuCursor] == 1026)
									{
										exitRequested = true;
										break frame;
									}
									if (pauseMenuEntries[menuCursor] == 1015)
									{
										if (previousScreen == 18)
											challengeMode = false;
										setMenuState (6);
										break frame;
									}
									if (pauseMenuEntries[menuCursor] == 1014)
									{
										// Dropping the checkpoint makes restoreState reload the
										// level from its records and re-centre the camera, so 1014
										// restarts from the level start rather than the last
										// checkpoint.
										clearSaveData ();
										retryCount++;
										levelTimeMs = 0L;
										restoreState ();
										blackFrames = 2;
										setMenuState (5);
									}
									break frame;
								}
							} else
							{
								if (!wasKeyTapped (65536))
									break frame;
								if (screen == 17)
								{
									setMenuState (6);
									break frame;
								}
							}
							// Reached by choosing "no" or by the right soft key: back to the
							// screen that asked.
							setMenuState (previousScreen);
							break frame;

						// level results
						case 15:
							// Results: select during the first 20 frames jumps to the full table,
							// and the next select continues.
							if (++resultsTimer < 20)
							{
								if (wasKeyTapped (49184))
								{
									resultsTimer = 20;
									break frame;
								}
							} else
							if (wasKeyTapped (49184))
							{
								// currentLevel 9 is the last slot; the first time it shows screen 23
								// and sets gameCompleted, which enables the third option elsewhere.
								if (currentLevel == 9)
								{
									// Level 9 is the last. The first time, the ending text (23)
									// opens, difficulty 2 unlocks and difficulty switches to 2;
									// later times hand over to GameScreen.
									if (!gameCompleted)
									{
										setMenuState (23);
										gameCompleted = true;
										difficulty = 2;
										saveGame ();
									} else
									{
										GameScreen.launch (GloftMUM3.instance, GloftMUM3.gameCanvas);
										setSoftkeys (-1, -1);
										// Screen 25 offers GameScreen when it reports a game to
										// start; otherwise the main menu opens.
										if (!GameScreen.startGame (GloftMUM3.instance))
											setMenuState (6);
										else
											setMenuState (25);
									}
								} else
								{
									// Any other level continues with the next one.
									nextLevel ();
								}
								// Per-level counters start fresh for the next level.
								retryCount = 0;
								levelSeconds = 0;
								levelTimeMs = 0L;
								break frame;
							}
							// While the rows appear, the table is redrawn every 5 frames.
							if (resultsTimer % 5 == 0 && resultsTimer <= 20)
								repaintAll = true;
							// Once the table is complete the soft key labels are set; the last
							// level shows only the left one.
							if (resultsTimer >= 20)
							{
								if (currentLevel == 9)
									setSoftkeys (1037, -1);
								else
									setSoftkeys (1037, 1013);
							}
							break frame;

						// options
						case 16:
							// Options: the right soft key returns to the pause menu or main menu
							// it came from and saves the settings.
							if (wasKeyTapped (65536))
							{
								if (previousScreen == 11)
									setMenuState (11);
								else
								if (previousScreen == 18)
									setMenuState (18);
								else
									setMenuState (6);
								saveGame ();
							} else
							if (wasKeyTapped (49184) && (!messageVisible || messageDone))
							{
								// Select acts only while the list is shown, or when a touch on a
								// toggle set messageDone.
								if (menuEntries[menuCursor] == 1055)
								{
									// The toggle and the test share one expression: turning sound
									// on plays a click, turning it off stops the music.
									if (soundEnabled = !soundEnabled)
										playSound (12);
									else
										stopMusic ();
								} else
								if (menuEntries[menuCursor] == 1056)
								{
									vibrationEnabled = !vibrationEnabled;
								} else
								if (menuEntries[menuCursor] == 1065)
								{
									// Option 1065 cycles 0..1, or 0..2 once gameCompleted is set.
									if (++difficulty > (gameCompleted ? 2 : 1))
										difficulty = 0;
								} else
								if (menuEntries[menuCursor] == 1081)
								{
									// Reset progress asks confirmation 1082 first.
									setMenuState (14);
									confirmTextId = 1082;
								}
								repaintAll = true;
							} else
							if (wasKeyTapped (1028) && !messageVisible)
							{
								if (--menuCursor < 0)
									menuCursor = menuEntries.length - 1;
								repaintAll = true;
							} else
							if (wasKeyTapped (2304) && !messageVisible)
							{
								if (++menuCursor > menuEntries.length - 1)
									menuCursor = 0;
								repaintAll = true;
							} else
							if (wasKeyTapped (4112))
							{
								// Left and right cycle difficulty only on row 1065, wrapping over
								// 0..1 or 0..2 once the game is completed.
								if (menuEntries[menuCursor] == 1065 && --difficulty == -1)
									difficulty = gameCompleted ? 2 : 1;
							} else
							if (wasKeyTapped (8256) && menuEntries[menuCursor] == 1065 && ++difficulty > (gameCompleted ? 2 : 1))
							{
								difficulty = 0;
							}
							// Cleared every frame, so a touch-set messageDone lasts one frame.
							messageDone = false;
							break frame;

						// Screen 17: the right soft key goes back, select starts the challenge at
						// step 10.
						case 17:
							if (wasKeyTapped (65536))
							{
								playSound (19);
								setMenuState (6);
								break frame;
							}
							if (wasKeyTapped (49184))
							{
								playSound (19);
								challengeMode = true;
								startLoading (9);
								puzzleStep = 10;
							}
							break frame;

						// Reset notice and high scores leave with the right soft key.
						case 19:
							if (wasKeyTapped (65536))
								setMenuState (16);
							break frame;

						case 20:
							if (wasKeyTapped (65536))
								setMenuState (6);
							break frame;

						case 21:
							// Difficulty list: up and down wrap, the right soft key returns to the
							// main menu.
							if (wasKeyTapped (1028))
							{
								if (--menuCursor < 0)
									menuCursor = menuEntries.length - 1;
								repaintAll = true;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (++menuCursor > menuEntries.length - 1)
									menuCursor = 0;
								repaintAll = true;
								break frame;
							}
							if (wasKeyTapped (65536))
							{
								setMenuState (6);
								break frame;
							}
							// Entry 2 can only be picked once gameCompleted is set.
							if (wasKeyTapped (49184) && (menuCursor != 2 || gameCompleted))
							{
								// A new game starts at level 0, and the chosen row becomes the
								// difficulty.
								currentLevel = 0;
								difficulty = menuCursor;
								startLoading (5);
								menuCursor = 0;
								repaintAll = true;
							}
							break frame;

						// Help pages: left and right turn pages, the right soft key returns to the
						// screen that opened them.
						case 22:
							if (wasKeyTapped (4112))
							{
								// This screen's cursor wraps over helpPageCount entries, not the
								// menu length.
								if (--menuCursor < 0)
									menuCursor = helpPageCount - 1;
								repaintAll = true;
								break frame;
							}
							if (wasKeyTapped (8256))
							{
								if (++menuCursor > helpPageCount - 1)
									menuCursor = 0;
								repaintAll = true;
								break frame;
							}
							if (wasKeyTapped (65536))
								setMenuState (previousScreen);
							break frame;

						// Ending text: select hands over to GameScreen when it reports a game to
						// start, otherwise returns to the main menu.
						case 23:
							if (wasKeyTapped (49184))
							{
								GameScreen.launch (GloftMUM3.instance, GloftMUM3.gameCanvas);
								setSoftkeys (-1, -1);
								if (GameScreen.startGame (GloftMUM3.instance))
									setMenuState (25);
								else
									setMenuState (6);
							}
							break frame;

						case 25:
							if (wasKeyTapped (49184))
							{
								// Screen 25: select opens GameScreen in screen 24 and records the
								// visit, or falls back to the main menu.
								if (GameScreen.startGame (GloftMUM3.instance))
								{
									setMenuState (24);
									moreGamesVisited = true;
									saveGame ();
									setSoftkeys (-1, -1);
									GameScreen.launch (GloftMUM3.instance, GloftMUM3.gameCanvas);
								} else
								{
									setMenuState (6);
								}
							}
							break frame;

						case 26:
							if (loadStep++ > 30)
							{
								loadMenuSprite ();
								setMenuState (27);
								splashLayer = null;
								splashSprite = null;
								loadStep = 0;
							}
							break frame;

						case 27:
							// tickIdle moves on to the sound prompt after its own wait.
							tickIdle ();
							break frame;

						default:
							break frame;
						}
						// A running script advances once per frame before the camera is placed.
						if (taskRunning)
							runScript ();
						// Camera placement runs only while gameActive is false, which resetGame
						// sets.
						if (!gameActive)
						{
							if (shaking)
							{
								// The sine of 90*shakeFrame degrees alternates 0, 256, 0, -256, so
								// the view bounces up and down around its position.
								int sine = sinDegrees (90 * shakeFrame);
								// Shake offset decays linearly with shakeFrame: amplitude is 7
								// pixels times (shakeDuration - shakeFrame)/shakeDuration, scaled by a
								// sine in 8.8 fixed point. With shakeDuration 10 and shakeFrame 2,
								// sine of 180 degrees, the term is 7*8*sine>>8 then divided by 10.
								// shakeDuration must not be zero or this divides by zero.
								int offset = (7 * (shakeDuration - shakeFrame) * sine >> 8) / shakeDuration;
								// randomInRange(0, 0) returns 0, so no random jitter is added.
								cameraY = offset + cameraY + randomInRange (0, 0);
								if (++shakeFrame > shakeDuration)
									stopShake ();
							}
							// A selected sprite that stopped being active is released here, so
							// heroSprite never points to an inactive sprite for more than a
							// frame.
							if (heroSprite != null && !heroSprite.isActive ())
							{
								// State 0 together with deactivate is what frees the selection.
								heroSprite.deactivate ();
								heroSprite.state = 0;
								heroSprite = null;
							}
							switch (cameraMode)
							{
							// camera follows the player
							case 0:
							{
								// On the chase level the view leads the player: 60 pixels for
								// player params[8] of 0, 1 or 15, 184 for 7 to 9, and 120
								// otherwise.
								if (isChaseLevel ())
								{
									if (Sprite.player.params[8] != 15 && Sprite.player.params[8] != 1 && Sprite.player.params[8] != 0)
									{
										if (Sprite.player.params[8] >= 7 && Sprite.player.params[8] <= 9)
											cameraTargetX = (Sprite.player.posX >> 8) - 184;
										else
											cameraTargetX = (Sprite.player.posX >> 8) - 120;
									} else
									{
										cameraTargetX = (Sprite.player.posX >> 8) - 60;
									}
								} else
								{
									// With no focus points gathered this frame, the focus is the
									// player's own centre, so the blend below is just the player
									// centre.
									if (cameraFocusCount == 0)
									{
										// Focus point is the midpoint of the player's posX and
										// bbox[2], in 8.8 fixed point; the target blends 65%
										// player and 35% focus, and the result is shifted to
										// pixels before the screen offset.
										cameraFocusX = (Sprite.player.posX + Sprite.player.bbox[2]) / 2;
										// bbox[3] serves as the focus y.
										cameraFocusY = Sprite.player.bbox[3];
										// Facing decides the offset: flags bit 0 clear puts the
										// player 93 pixels from the left edge, set puts it 146
										// pixels in.
										if ((Sprite.player.flags & 1) == 0)
											cameraTargetX = ((Sprite.player.posX + Sprite.player.bbox[2]) / 2 * 65 / 100 + cameraFocusX * 35 / 100 >> 8) - 93;
										else
											cameraTargetX = ((Sprite.player.posX + Sprite.player.bbox[2]) / 2 * 65 / 100 + cameraFocusX * 35 / 100 >> 8) - 146;
									} else
									{
										// Focus sums collected over cameraFocusCount points are averaged
										// here; cameraFocusCount 0 is handled above to avoid a division
										// by zero.
										cameraFocusX /= cameraFocusCount;
										// Both focus sums are averaged over the points gathered
										// during the frame.
										cameraFocusY /= cameraFocusCount;
										if ((Sprite.player.flags & 1) == 0)
											cameraTargetX = ((Sprite.player.posX + Sprite.player.bbox[2]) / 2 * 65 / 100 + cameraFocusX * 35 / 100 >> 8) - 93;
										else
											cameraTargetX = ((Sprite.player.posX + Sprite.player.bbox[2]) / 2 * 65 / 100 + cameraFocusX * 35 / 100 >> 8) - 146;
									}
									// With a partner the view is placed by the partner's facing:
									// 48 or 192 pixels to the player's left.
									if (Sprite.player.hasPartner ())
									{
										if ((Sprite.player.partner.flags & 1) == 0)
											cameraTargetX = (Sprite.player.posX >> 8) - 48;
										else
											cameraTargetX = (Sprite.player.posX >> 8) - 192;
									}
								}
								if (isChaseLevel ())
								{
									// Chase level: vertical offsets 308, 100 or 200 by player
									// params[8] ranges.
									if (Sprite.player.params[8] >= 3 && Sprite.player.params[8] <= 5)
										cameraTargetY = (Sprite.player.posY >> 8) - 308;
									else
									if (Sprite.player.params[8] >= 11 && Sprite.player.params[8] <= 13)
										cameraTargetY = (Sprite.player.posY >> 8) - 100;
									else
										cameraTargetY = (Sprite.player.posY >> 8) - 200;
								} else
								if (Sprite.player.isStationary ())
								{
									// A stationary player sits 200 pixels below the top; a moving
									// one blends 65% of bbox[3] with 35% of the focus and sits 240
									// pixels down.
									cameraTargetY = (Sprite.player.posY >> 8) - 200;
								} else
								{
									cameraTargetY = (Sprite.player.bbox[3] * 65 / 100 + cameraFocusY * 35 / 100 >> 8) - 240;
								}
								// Targets are kept inside the camera limits before steps are
								// computed.
								cameraTargetX = clamp (cameraTargetX, cameraMinX, cameraMaxX);
								cameraTargetY = clamp (cameraTargetY, cameraMinY, cameraMaxY);
								int distX = cameraTargetX - cameraX;
								int distY = cameraTargetY - cameraY;
								// scaleStep turns the distance into a step size: 30 pixels away
								// gives 16.
								int maxStepX = scaleStep (distX);
								int maxStepY = scaleStep (distY);
								if (isChaseLevel ())
								{
									// Chase camera speed follows the player's params[14] and [15]
									// multiplied by 100 and shifted right 16 bits; it moves that
									// amount plus 4 pixels per frame and snaps when within reach.
									cameraStepX = Sprite.player.params[14] * 100 >> 8 >> 8;
									cameraStepY = Sprite.player.params[15] * 100 >> 8 >> 8;
									if ((cameraX - cameraTargetX > 0 ? cameraX - cameraTargetX : -(cameraX - cameraTargetX)) > (cameraStepX > 0 ? cameraStepX : -cameraStepX) + 4)
									{
										if (cameraX < cameraTargetX)
											cameraX += (cameraStepX > 0 ? cameraStepX : -cameraStepX) + 4;
										else
											cameraX -= (cameraStepX > 0 ? cameraStepX : -cameraStepX) + 4;
									} else
									{
										cameraX = cameraTargetX;
									}
									if ((cameraY - cameraTargetY > 0 ? cameraY - cameraTargetY : -(cameraY - cameraTargetY)) > (cameraStepY > 0 ? cameraStepY : -cameraStepY) + 4)
									{
										if (cameraY < cameraTargetY)
										{
											cameraY += (cameraStepY > 0 ? cameraStepY : -cameraStepY) + 4;
											// These breaks leave the cameraMode switch, so the
											// chase camera skips the eased movement below.
											break;
										}
										cameraY -= (cameraStepY > 0 ? cameraStepY : -cameraStepY) + 4;
										break;
									}
									cameraY = cameraTargetY;
									break;
								}
								// The step grows by 3 per frame toward the target and is capped at
								// the size from scaleStep, so from 0 with a cap of 16 it goes 3,
								// 6, 9, 12, 15, 16. In player states 19 and 4 it jumps to the cap
								// at once.
								if (Sprite.player.state != 19 && Sprite.player.state != 4)
								{
									cameraStepX = clamp (cameraStepX += maxStepX > 0 ? 3 : -3, -(maxStepX > 0 ? maxStepX : -maxStepX), maxStepX > 0 ? maxStepX : -maxStepX);
									cameraStepY = clamp (cameraStepY += maxStepY > 0 ? 3 : -3, -(maxStepY > 0 ? maxStepY : -maxStepY), maxStepY > 0 ? maxStepY : -maxStepY);
								} else
								{
									cameraStepX = maxStepX;
									cameraStepY = maxStepY;
								}
								// keep the movement direction towards the target
								if ((distX > 0 ? distX : -distX) > (distY > 0 ? distY : -distY))
								{
									// The shorter axis is scaled to keep the direction straight:
									// distX 40, distY 10 and a y step of 8 give 8*10/40 = 2.
									cameraStepY = cameraStepY * (distY > 0 ? distY : -distY) / (distX > 0 ? distX : -distX);
								} else
								if (distY != 0)
								{
									cameraStepX = cameraStepX * (distX > 0 ? distX : -distX) / (distY > 0 ? distY : -distY);
								}
								// When the player stops horizontally (and no focus points exist),
								// the speed decays to 3/4 each frame, e.g. 16, 12, 9, 6, 4, 3, 2,
								// 1, 0.
								if (!Sprite.player.isMovingX () && cameraFocusCount == 0)
									cameraStepX = cameraSpeedX = cameraSpeedX * 3 / 4;
								else
									cameraSpeedX = cameraStepX;
								if (!Sprite.player.isMovingY ())
									cameraStepY = cameraSpeedY = cameraSpeedY * 3 / 4;
								else
									cameraSpeedY = cameraStepY;
								// The step is applied here; the map clamp below can still stop it.
								cameraX += cameraStepX;
								cameraY += cameraStepY;
								break;
							}
							case 1:
								// Camera mode 1 shows the script camera, dropping its 8 fraction
								// bits.
								cameraX = taskCameraX >> 8;
								cameraY = taskCameraY >> 8;
								break;

							default:
								break;
							}
							// Final clamp to the map: 0..mapCols*22-240 horizontally and
							// 0..mapRows*22-400 vertically.
							cameraX = clamp (cameraX, 0, mapCols * 22 - 240);
							cameraY = clamp (cameraY, 0, mapRows * 22 - 400);
							// clipRect holds the visible rectangle in 8.8 fixed point,
							// matching sprite positions such as posX.
							clipRect[0] = cameraX << 8;
							clipRect[1] = cameraY << 8;
							clipRect[2] = cameraX + 240 << 8;
							clipRect[3] = cameraY + 400 << 8;
							// updateRect extends 168 pixels beyond the view on every side.
							updateRect[0] = cameraX - 168 << 8;
							updateRect[1] = cameraY - 168 << 8;
							updateRect[2] = cameraX + 240 + 168 << 8;
							updateRect[3] = cameraY + 400 + 168 << 8;
						}
						// Scrolls the cached tile buffers to the new camera position.
						updateCamera (cameraX, cameraY);
						// update ticks objects, builds the draw list and compacts removals.
						update ();
						updateTransition ();
						// Level time grows only on frames that reach the world update.
						levelTimeMs += frameDuration;
					}
					// Select closes a typewriter text box opened by script event 31.
					if (textBoxMode == 2 && wasKeyTapped (49184))
						textBoxMode = -1;
				}
				catch (Exception exception)
				{
				}
				// Any exception in the frame is swallowed so the frame is still painted and the
				// loop carries on.
				repaint ();
				serviceRepaints ();
				// frameWorkTime excludes the sleep: it is the work time of this frame only.
				frameWorkTime = System.currentTimeMillis () - frameStart;
				// Measured again after painting, so the sleep below also accounts for drawing
				// time.
				long elapsed = System.currentTimeMillis () - frameStart;
				// frame pacing
				try
				{
					// Sleeps so each frame lasts about gameSpeed*1000/15 ms; with gameSpeed 1
					// that is 66 ms. At least 1 ms is always slept so other threads get time even
					// when the frame overran.
					Thread.sleep (Math.max (1L, gameSpeed * 1000 / 15 - elapsed));
				}
				catch (Exception exception)
				{
				}
				// frameDuration covers work plus sleep, so timers that add it (levelTimeMs,
				// puzzleTimeMs) advance in real milliseconds.
				frameDuration = System.currentTimeMillis () - frameStart;
			}
		}
		// Reached only after exitRequested is set.
		GloftMUM3.instance.destroyApp (false);
	}

    /**
     * Renders one frame for the current screen on a fixed 240x400 screen, and also turns
     * touches into key events through GloftMUM3.gameCanvas. painting is the re-entry guard:
     * it is set on entry and cleared near the end, so a paint call that arrives while another is
     * still running draws nothing. Every branch leaves through a break so that checkCheat,
     * resetPointerState and the graphics reset at the bottom always run.
     */
    public final void paint(Graphics graphics){
        // While another paint is in progress this whole call does nothing. That includes the touch
        // handling and resetPointerState, so a touch seen by a skipped call stays pending for the next
        // full frame.
        if (!painting) {
            // Set at once so that a paint arriving while this one still draws returns without
            // doing anything.
            painting = true;

            // Helpers draw through the static g, which is taken from the argument here and cleared
            // at the end, so they draw on this call's Graphics.
            if (g == null) {
                g = graphics;
            }

            // Every case starts from the full-screen clip.
            g.setClip(0, 0, 240, 400);

            switch (screen) {
                // Splash: white background and the splash sprite. When its animation ends,
                // repaintAll is cleared, which the start-up loop in run waits for, and the sprite
                // switches to animation 0.
                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 400);
                    if (splashSprite != null) {
                        splashSprite.draw(g);
                        splashSprite.update();
                        if (splashSprite.isAnimFinished()) {
                            repaintAll = false;
                            splashSprite.setAnim(0);
                        }
                    }
                    break;

                case 1:
                    // Loading State

                    int loadProgress;
                    // Progress is loadStep clamped to 0..100; level loading passes 100 while
                    // waiting for select, and the clamp keeps the tip screen in its final state.
                    if ((loadProgress = loadStep) > 100){
                        loadProgress = 100;
                    } else if (loadProgress < 0) {
                        loadProgress = 0;
                    }
                    g.setClip(0, 0, 240, 400);
                    fillRect(0x000000, 0, 0, 240, 400);
                    // At exactly 100% on loadingTarget 5, this branch shows the tip, the soft key
                    // and a blinking prompt. Its break keeps the in-progress branch below from
                    // drawing a second time.
                    if (loadingTarget == 5 && loadProgress == 100) {
                        drawSprite(g, loadingScreenSprite, loadingScreenAnim, 120, 152);
                        font.drawTextBox(g, getString(1045 + currentLevel), 120, 260, 220, Graphics.HCENTER | Graphics.VCENTER);
                        // loadingScreenAnim moves on only after an odd-numbered animation has finished.
                        // For example, anim 1 finishing makes loadingScreenAnim go from 1 to 2, while an
                        // even anim keeps looping.
                        if (loadingScreenSprite.anim % 2 == 1 && loadingScreenSprite.isAnimFinished()) {
                            loadingScreenAnim++;
                        }
                        // The picture animates only while progress is 20 to 50.
                        if (loadProgress >= 20 && loadProgress <= 50) {
                            loadingScreenSprite.update();
                        }

                        // An extra frame follows progress in steps of three, e.g. progress 30
                        // shows frame 10, and stops once progress passes the sheet's frame count.
                        if (loadProgress / 3 <= loadingScreenSprite.sheet.getFrameCount(0) - 1)
                        {
                            loadingScreenSprite.sheet.drawAnimFrame(g, 0, loadProgress / 3, 120, 260, 0, 0, 0);
                        }
                        setSoftkeys(1037, -1);
                        // Blinking prompt
                        if (frameCount % 10 < 5){
                            font.drawString(g, getString(1021), 120, promptY, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    }
                    // For progress above 2 and below 100 the tip screen is drawn without a prompt
                    // or soft key. Progress of 0 to 2 falls through to the loadingTarget-9 bar.
                    if (loadingTarget == 5 && loadProgress > 2 && loadProgress < 100) {
                        drawSprite(g, loadingScreenSprite, loadingScreenAnim, 120, 152);
                        font.drawTextBox(g, getString(1045 + currentLevel), 120, 260, 220, Graphics.HCENTER | Graphics.VCENTER);
                        if (loadingScreenSprite.anim % 2 == 1 && loadingScreenSprite.isAnimFinished())
                        {
                            loadingScreenAnim++;
                        }

                        if (loadProgress >= 20 && loadProgress <= 50)
                        {
                            loadingScreenSprite.update();
                        }
                        if (loadProgress / 3 <= loadingScreenSprite.sheet.getFrameCount(0) - 1)
                        {
                            loadingScreenSprite.sheet.drawAnimFrame(g, 0, loadProgress / 3, 120, 260, 0, 0, 0);
                        }
                        break;
                    }
                    if (loadingTarget == 9) {
                        g.setColor(0xffffff);
                        fillRect(0x189CEF, 0, 308, 240, 1);
                        fillRect(0x189CEF, 0, 313, 240, 1);

                        // The bar width is progress*240/3, so the mini-game bar fills at progress
                        // 3, the last step before screen 9 starts: progress 1 draws 80 pixels and
                        // 2 draws 160.
                        fillRect(0xFFFF00, 0, 310, loadProgress * 240 / 3, 2);
                        font.drawString(g, getString(1029), 120, 298, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                // Sound prompt: two buttons with the question, the highlight following a pressed
                // finger.
                case 2:
                    fillRect(0xffffff, 0, 0, 240, 400);

                    if (touchedChoice != -1) {
                        yesNoCursor = touchedChoice;
                    }

                    for (int i = 0; i < 2; i++)
                    {
                        // Two items use string ids 1031 and 1032, and the item at
                        // yesNoCursor is marked selected.
                        touchControls.setButtonLabel(i, getString(i + 1031), 0, -1, -1, (i == yesNoCursor), false);
                    }
                    touchControls.setLabel(getString(1033));
                    touchControls.paintControls(g);
                    break;

                case 3:
                    g.setClip(0, 0, 240, 400);
                    // Title overlay frame; any key continues, as handled in run.
                    overlayLayer.drawAnimFrame(g, 0, 0, 120, 200, 0, 0, 0);

                    if (frameCount % 10 < 5){
                        font.drawString(g, getString(1021), 120, promptY, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 5:
                case 7:
                case 8:
                    // While blackFrames is positive the gameplay states draw only black and use
                    // up one frame each. No sprites update and no touch is handled during that
                    // time.
                    if (blackFrames > 0) {
                        fillRect(0x0, 0, 0, 240, 400);
                        blackFrames--;
                        break;
                    }
                    // In state 8 entered from state 9, the whole world and HUD are skipped and only the
                    // fade and menu block below are drawn.
                    if (screen != 8 || previousScreen != 9) {
                        // render draws the tiles; the sprite pass, HUD and touch controls follow.
                        render();
                        g.setClip(0, 0, 240, 400);

                        Sprite item;

                        // Draws the draw list in depth order, skipping digit sprites and, during a
                        // fade, kind 60 sprites, which drawFadeLayer draws above the overlay.
                        for (int i = 0; i < drawListSize; i++)
                        {
                            item = drawList[i];
                            if (item.type == 8 && item.params[1] == 0 && item.isAnimFinished())
                            {
                                // Finished type 8 objects whose params[1] is 0 get a fixed flag
                                // value before being drawn.
                                drawList[i].flags = 33816576;
                            }

                            // Sprites listed in digitSprites are skipped here
                            if (digitSprites != null) {
                                // Sprites that are in digitSprites are only skipped for drawing,
                                // and they are still updated in the loop below. The check compares
                                // references, not equality.
                                boolean isDigitSprite = false;
                                for (int j = 0; j < digitSprites.length; j ++) {
                                    if (item == digitSprites[j]) {
                                        isDigitSprite = true;
                                        break;
                                    }
                                }
                                if (isDigitSprite) {
                                    continue;
                                }
                            }
                            // In any fadePhase other than 0, sprites of kind 60 are not drawn.
                            if (fadePhase == 0 || item.kind != 60) {
                                item.draw(g);
                            }
                        }
                        // Objects advance only after all of them are drawn.
                        for (int i = 0; i < drawListSize; i++) {
                            item = drawList[i];
                            item.update();
                        }
                        drawDriftParticles(driftParticles);
                        // saveState starts this timer at 0: the checkpoint notice (text 1020 in
                        // palette 3) blinks four paints on and four off and hides after 16 paints.
                        if (alertTimer >= 0) {
                            if (++alertTimer % 8 < 4) {
                                int palette = font.getPalette();
                                font.setPalette(3);
                                font.drawTextBox(g, getString(1020), 110, 85, 240, Graphics.TOP | Graphics.RIGHT);
                                font.setPalette(palette);
                            }
                            if (alertTimer >= 16) {
                                alertTimer = -1;
                            }
                        }
                        // In screens 7 and 8 the special sprites go under the fade overlay; in
                        // screen 5 above it.
                        if (screen == 8 || screen == 7) {
                            drawSprites();
                        }

                        drawFadeLayer();

                        if (screen == 5) {
                            drawSprites();
                        }

                        Sprite.player.drawOverlay(g);

                        // textBoxMode 0 shows the panel with no limit. Mode 1 shows it for 11 frames
                        // and then sets textBoxMode to -1. Mode 2 shows the string whose id is in
                        // textBoxTextId.
                        if (taskRunning) {
                            if (textBoxMode == 0){
                                textBoxTicks++;
                                drawScriptText(textBoxTextId, textBoxStyle);
                            } else if (textBoxMode == 1) {
                                if (textBoxTicks < 11) {
                                    textBoxTicks++;
                                    drawScriptText(textBoxTextId, textBoxStyle);
                                } else {
                                    textBoxTicks = 0;
                                    textBoxMode = -1;
                                }
                            } else if (textBoxMode == 2) {
                                drawTypewriterText(getString(textBoxTextId), 5, 5, 180, 240, 50);
                            }
                        }
                        // Main HUD group: stick buttons, pause button, health bar and HUD badge.
                        if ((hudFlags & 0xf0000) != 0) {
                            g.setClip(0, 0, 240, 400);
                            // In the stick layout two extra buttons are drawn unless the player is
                            // boosted: frames 26/25 at (200,350) and 24/23 at (140,350), pressed
                            // and idle.
                            if (iconsHidden && !isBoosted()) {
                                if (isPointerInRect(200, 350, 40, 35)) {
                                    hudSprite.anim = 26;
                                    hudSprite.sheet.drawAnimFrame(g, 26, 0, 220, 365, 0, 0, 0);
                                } else {
                                    hudSprite.anim = 25;
                                    hudSprite.sheet.drawAnimFrame(g, 25, 0, 220, 365, 0, 0, 0);
                                }

                                if (isPointerInRect(140, 350, 40, 35)) {
                                    hudSprite.anim = 24;
                                    hudSprite.sheet.drawAnimFrame(g, 24, 0, 175, 372, 0, 0, 0);
                                } else {
                                    hudSprite.anim = 23;
                                    hudSprite.sheet.drawAnimFrame(g, 23, 0, 175, 372, 0, 0, 0);
                                }
                            }

                            // The pause button is drawn only when no dialog bits (0xf0) and no
                            // gauge bits (0xf00000) are set.
                            if ((hudFlags & 0xf0) == 0 && (hudFlags & 0xf00000) == 0) {
                                if (isPointerInRect(180, 34, 60, 60)) {
                                    hudSprite.anim = 37;
                                    hudSprite.sheet.drawAnimFrame(g, 37, 0, 205, 45, 0, 0, 0);
                                } else {
                                    pauseAvailable = true;
                                    hudSprite.anim = 36;
                                    hudSprite.sheet.drawAnimFrame(g, 36, 0, 205, 45, 0, 0, 0);
                                }
                            }

                            int hpWidth;
                            // Bar width scales hp to the power level's bar width: hp 50 of 100
                            // with an 80-pixel bar gives 40 red pixels.
                            if ((hpWidth = Sprite.player.hp * MenuOffsets.hpBarWidths[powerLevel] / World.maxHp) <= 0) {
                                hpWidth = 0;
                            }

                            g.setColor(0xF04346);
                            g.fillRect(17, 4, hpWidth, 8);

                            g.setColor(0x582731);
                            // The dark remainder starts at hpWidth+17, so the two rects always
                            // fill MenuOffsets.hpBarWidths[powerLevel] pixels together starting at x=17.
                            g.fillRect(hpWidth + 44 - 27, 4, MenuOffsets.hpBarWidths[powerLevel] - hpWidth, 8);

                            // Positive values count down one per paint.
                            if (powerUpAnim > 0){
                                powerUpAnim--;
                            }
                            g.setClip(0, 0, 240, 400);
                            // powerUpAnim of -1 plays the level-up animation, anim
                            // 5+2*powerLevel-1, until it finishes and sets the timer to 0. The
                            // countdown above never reaches -1 itself, so that value has to be set
                            // elsewhere.
                            if (powerUpAnim == -1){
                                hudSprite.anim = 5 + (powerLevel << 1) - 1;
                                hudSprite.sheet.drawAnimFrame(g, hudSprite.anim, hudSprite.frame, -1, 1, 0, 0, 0);

                                if (hudSprite.isAnimFinished()) {
                                    powerUpAnim = 0;
                                }

                            } else if (isBoosted()){
                                // Boosted badge: animation 29 + 2*powerLevel.
                                hudSprite.anim = 29 + (powerLevel << 1);
                                hudSprite.sheet.drawAnimFrame(g, 29 + (powerLevel << 1), hudSprite.frame, -1, 1, 0, 0, 0);
                            } else {
                                hudSprite.anim = 5 + (powerLevel << 1);
                                hudSprite.sheet.drawAnimFrame(g, 5 + (powerLevel << 1), hudSprite.frame, -1, 1, 0, 0, 0);
                            }

                            hudSprite.update();

                        }
                        if ((hudFlags & 0xf000000) != 0) {
                            int bossWidth;
                            // Boss bar 90 pixels wide: hp 30 of 120 gives 22 blue and 68 dark
                            // pixels.
                            if ((bossWidth = Sprite.boss.hp * 90 / Sprite.boss.params[8]) <= 0) {
                                bossWidth = 0;
                            }

                            g.setColor(0x189CEF);
                            g.fillRect(75, 12, bossWidth, 11);

                            g.setColor(0x582731);
                            g.fillRect(bossWidth + 75, 12, 90 - bossWidth, 11);

                            hudSprite.setAnim(12);
                            hudSprite.sheet.drawAnimFrame(g, 12, hudSprite.frame, 120, 23, 0, 0, 0);

                            hudSprite.update();

                        }
                        if ((hudFlags & 0x80000) != 0) {
                            // Three digits of the bomb count
                            int hundreds = bombCount / 100;
                            // Example: 207 bombs give digits 2, 0 and 7, drawn as modules 5, 3 and
                            // 10.
                            int tens = (bombCount - hundreds * 100) / 10;
                            int ones = bombCount % 10;

                            hudSprite.sheet.drawModule(g, hundreds + 3, 92, 45, 0);
                            int w = hudSprite.sheet.getFrameWidth(hundreds + 3);
                            // Each digit starts 5 pixels into the previous one's width: the
                            // hundreds at x 92, the tens at 92 plus its width, the ones after
                            // that.
                            hudSprite.sheet.drawModule(g, tens + 3, w + 97 - 5, 45, 0);
                            hudSprite.sheet.drawModule(g, ones + 3, w + 97 + hudSprite.sheet.getFrameWidth(tens + 3) - 5, 45, 0);

                            // The player's params[20] as two digits next to icon animation 13.
                            int counterTens = Sprite.player.params[20] / 10;
                            int counterOnes = Sprite.player.params[20] % 10;
                            hudSprite.sheet.drawAnimFrame(g, 13, 0, 185, 20, 0, 0, 0);
                            hudSprite.sheet.drawModule(g, counterTens + 3, 211, 20, 0);
                            w = hudSprite.sheet.getFrameWidth(counterTens + 3);
                            hudSprite.sheet.drawModule(g, counterOnes + 3, w + 211, 20, 0);

                        }

                        // Dialog bar: black bands top and bottom, a portrait module chosen by
                        // loadingSprite.anim + 91, and the typewriter text with id
                        // loadingSprite.params[6].
                        if ((hudFlags & 0xf0) != 0) {
                            g.setClip(0, 0, 240, 400);
                            g.setColor(0x0);
                            g.fillRect(0, 0, 240, 50);
                            g.fillRect(0, 350, 240, 50);
                            loadingSprite.sheet.drawModule(g, loadingSprite.anim + 91, 0, 400, 0);
                            loadingSprite.sheet.drawModule(g, 94, 240, 400 - 5, 0);

                            drawTypewriterText(getString(loadingSprite.params[6]), 65, 400 - 45, 125, 130, 50);

                            // A tap on the text band sends a fire press and release (code -5).
                            if (wasTouchInRect(60, 350, 180, 50)){
                                GloftMUM3.gameCanvas.keyPressed(-5);
                                GloftMUM3.gameCanvas.keyReleased(-5);

                                repaintAll = true;
                            }

                            // The continue icon appears once the text is complete or the box is
                            // full: animation 0 while waiting, 4 when done.
                            if (menuIndex >= menuItemHeight || typewriterState == 0) {
                                if (typewriterState == 0) {
                                    selectedSprite.setAnim(0);
                                } else {
                                    selectedSprite.setAnim(4);
                                }
                                selectedSprite.sheet.drawAnimFrame(g, selectedSprite.anim, selectedSprite.frame, 225, 400, 0, 0, 0);
                                selectedSprite.update();
                            }
                        }

                        if ((hudFlags & 0xf00000) != 0) {
                            int gaugeHeight;
                            // Gauge height scales 0..200 to 0..90 pixels: 100 gives 45, and 1
                            // would give 0, so it is raised to 1 pixel.
                            if ((gaugeHeight = Sprite.player.params[35] * 90 / 200) == 0 && Sprite.player.params[35] >= 1) {
                                gaugeHeight = 1;
                            }
                            g.setColor(0x189CEF);
                            g.fillRect(225, 144 - gaugeHeight + 2, 8, gaugeHeight - 2);
                            hudSprite.sheet.drawModule(g, 0, 225, 50, 0);
                            g.setClip(0, 0, 240, 400);
                            // Past 200 the gauge group is cleared, which also brings back the
                            // pause button.
                            if (Sprite.player.params[35] > 200) {
                                hudFlags &= ~0xf00000;
                            }
                        }

                        if ((hudFlags & 0xf00) != 0) {
                            // Side meter: a fixed frame at y 155 and a marker at 155 + 150*(100 -
                            // gaugePercent)/100, so 100% is at 155 and 0% at 305.
                            hudSprite.sheet.drawAnimFrame(g, 27, frameCount % hudSprite.sheet.getFrameCount(27), 210, 155, 0, 0, 0);
                            hudSprite.sheet.drawAnimFrame(g, 28, frameCount % hudSprite.sheet.getFrameCount(28), 210, 155 + 150 * (100 - World.gaugePercent) / 100, 0, 0, 0);
                        }

                        // Letterbox bars
                        switch (letterboxMode) {
                            // Fixed bars for modes 1 and 4; shrinking bars for 2 and 5; growing
                            // bars for 3 and 6.
                            case 1:
                            case 4:
                                g.setColor(0x0);
                                g.setClip(0, 0, 240, 400);
                                g.fillRect(0, 0, 240, letterboxTarget);
                                g.fillRect(0, 400 - letterboxTarget, 240, letterboxTarget);
                                break;
                            case 2:
                            case 5:
                                if (letterboxHeight > 0) {
                                    letterboxHeight--;
                                } else {
                                    letterboxMode = 0;
                                }
                                g.setColor(0x0);
                                g.setClip(0, 0, 240, 400);
                                g.fillRect(0, 0, 240, letterboxHeight);
                                g.fillRect(0, 400 - letterboxHeight, 240, letterboxHeight);
                                break;
                            case 3:
                            case 6:
                                if (letterboxHeight < letterboxTarget) {
                                    letterboxHeight++;
                                } else {
                                    letterboxMode = 1;
                                }
                                g.setColor(0x0);
                                g.setClip(0, 0, 240, 400);
                                g.fillRect(0, 0, 240, letterboxHeight);
                                g.fillRect(0, 400 - letterboxHeight, 240, letterboxHeight);
                                break;
                            default:
                                break;
                        }

                        // Keypad icons and top buttons show only without dialog, gauge or
                        // letterbox, and not in screens 7 or 8.
                        if ((hudFlags & 0xf0) == 0 && letterboxMode == 0 && screen != 8 && screen != 7) {
                            if (!iconsHidden) {

                                // The first matching rectangle wins, so one keypad direction
                                // lights at a time.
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

                            // Layout toggle button at (120,10): frame 55 pressed, 54 idle.
                            if (isPointerInRect(120, 10, 60, 60)) {
                                hudSprite.sheet.drawAnimFrame(g, 55, 0, 140, 25, 0, 0, 0);
                            } else {
                                hudSprite.sheet.drawAnimFrame(g, 54, 0, 140, 25, 0, 0, 0);
                            }

                            // Pause button: frame 37 pressed, 36 idle; drawing the idle frame
                            // marks pause as available.
                            if (isPointerInRect(180, 14, 60, 60)) {
                                hudSprite.anim = 37;
                                hudSprite.sheet.drawAnimFrame(g, 37, 0, 205, 45, 0, 0, 0);
                            } else {
                                pauseAvailable = true;
                                hudSprite.anim = 36;
                                hudSprite.sheet.drawAnimFrame(g, 36, 0, 205, 45, 0, 0, 0);
                            }
                        }
                        if (screen != 8) {
                            touchControls.paintControls(g);
                        }
                    }

                    // Game over: the wipe, then the retry and menu buttons.
                    if (screen == 8) {
                        g.setClip(0, 0, 240, 400);

                        if (fadePhase != 2) {
                            // The wipe grows 25 pixels per paint to 120 (five paints) while
                            // keeping the 240:400 ratio around the screen centre, so at 120 it
                            // covers the screen.
                            if ((gameOverWipe += 25) > 120) {
                                gameOverWipe = 120;
                            }
                            g.setColor(0x0);
                            g.setClip(0, 0, 240, 400);
                            g.fillRect(120 - gameOverWipe, 200 - gameOverWipe * 400 / 240, gameOverWipe << 1, (gameOverWipe << 1) * 400 / 240);
                        }

                        // Soft key labels are hidden; the two buttons replace them.
                        setSoftkeys(-1, -1);
                        if (touchedChoice != -1) {
                            menuCursor = touchedChoice;
                        }

                        // Two items use string ids 1014 and 1011, with the highlight driven by
                        // menuCursor.
                        touchControls.setButtonLabel(0, getString(1014), 0, -1, -1, (menuCursor == 0), false);
                        touchControls.setButtonLabel(1, getString(1011), 0, -1, -1, (menuCursor == 1), false);
                        // The buttons appear only with the wipe complete, the same moment run
                        // starts accepting input.
                        if (gameOverWipe >= 120) {
                            touchControls.paintControls(g);
                        }

                    }
                    // Screen 5 turns touches into key events, using the keypad layout or the stick
                    // layout.
                    if (screen == 5) {
                        // A tap on the toggle switches between the two layouts.
                        if (wasTouchInRect(120, 10, 60, 60)) {
                            iconsHidden = !iconsHidden;
                        }

                        if (!iconsHidden) {
                            // A tap on pause sends -6, the fallback left soft key code of
                            // detectSoftKeys. Press and release are sent back to back; keyReleased
                            // defers the release, so the next frame still sees a tap.
                            if (wasTouchInRect(180, 15, 60, 60) && (hudFlags & 0xf0) == 0 && (hudFlags & 0xf00000) == 0 && letterboxMode == 0 && screen != 8 && screen != 7) {
                                GloftMUM3.gameCanvas.keyPressed(-6);
                                GloftMUM3.gameCanvas.keyReleased(-6);
                            } else if (wasTouchInRect(204, 200, 35, 50)) {
                                // The three round buttons send '0', '*' and fire.
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM0);
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM0);
                            } else if (wasTouchInRect(210, 250, 30, 33)) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_STAR);
                                GloftMUM3.gameCanvas.keyReleased(KEY_STAR);
                            }

                            if (wasTouchInRect(163, 292, 46, 49)){
                                GloftMUM3.gameCanvas.keyPressed(-5);
                                GloftMUM3.gameCanvas.keyReleased(-5);
                            }

                            // On-screen keypad
                            if (isPointerInRect(42, 260, 40, 42) && !touchReleased) {
                                // A keypad key is pressed again on every paint while the finger
                                // stays on it; the paint that handles a release releases every
                                // keypad key.
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM2);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM2);
                            }

                            if (isPointerInRect(42, 338, 40, 42) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM8);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM8);
                            }

                            if (isPointerInRect(0, 302, 42, 36) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM4);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM4);
                            }

                            if (isPointerInRect(82, 302, 40, 36) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM6);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM6);
                            }

                            if (isPointerInRect(0, 260, 42, 42) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM1);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM1);
                            }

                            if (isPointerInRect(82, 260, 40, 42) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM3);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM3);
                            }

                            if (isPointerInRect(0, 338, 42, 42) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM7);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM7);
                            }

                            if (isPointerInRect(82, 338, 40, 42) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM9);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM9);
                            }
                        } else {
                            if (wasTouchInRect(180, 15, 60, 60) && (hudFlags & 0xf0) == 0 && (hudFlags & 0xf00000) == 0 && letterboxMode == 0 && screen != 8 && screen != 7) {
                                GloftMUM3.gameCanvas.keyPressed(-6);
                                GloftMUM3.gameCanvas.keyReleased(-6);
                            } else if (wasTouchInRect(200, 350, 40, 35)) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM0);
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM0);
                            } else if (wasTouchInRect(140, 350, 40, 35)) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_STAR);
                                GloftMUM3.gameCanvas.keyReleased(KEY_STAR);
                            }

                            // Regions around the virtual stick center
                            if (wasTouchInRect(World.stickX - 35, World.stickY - 70, 70, 70)) {
                                // A tap in the 70x70 square above the stick centre sends fire.
                                GloftMUM3.gameCanvas.keyPressed(-5);
                                GloftMUM3.gameCanvas.keyReleased(-5);
                            }

                            // The directions are boxes around the stick centre: up above it, down
                            // below, left and right beside it, and the four diagonals in the
                            // corners; the upper diagonals reach 85 pixels above the up box.
                            if (isPointerInBox(World.stickX - 35, 26, World.stickX + 35, World.stickY - 70) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM2);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM2);
                            }

                            if (isPointerInRect(World.stickX - 35, World.stickY, 70, 80) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM8);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM8);
                            }

                            if (isPointerInBox(0, World.stickY - 70, World.stickX - 35, World.stickY) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM4);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM4);
                            }

                            if (isPointerInBox(World.stickX + 35, World.stickY - 70, 240, World.stickY) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM6);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM6);
                            }

                            if (isPointerInBox(0, World.stickY - 155, World.stickX - 35, World.stickY - 70) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM1);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM1);
                            }

                            if (isPointerInBox(World.stickX + 35, World.stickY - 155, 240, World.stickY - 70) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM3);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM3);
                            }

                            if (isPointerInBox(0, World.stickY, World.stickX - 35, World.stickY + 80) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM7);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM7);
                            }

                            if (isPointerInBox(World.stickX + 35, World.stickY, 240, World.stickY + 80) && !touchReleased) {
                                GloftMUM3.gameCanvas.keyPressed(KEY_NUM9);
                            } else if (touchReleased) {
                                GloftMUM3.gameCanvas.keyReleased(KEY_NUM9);
                            }

                            // Touch ripple: grows while pressed, shrinks after release
                            if (pressX != -1 && pressY != -1) {
                                // Ripple of four concentric circles: it grows by 2 per paint up to
                                // 22 while pressed, and after the release shrinks by 2 per paint
                                // while it is at least 16 wide.
                                if (pointerDown && !touchReleased) {
                                    g.setColor(0x4DD3EA);
                                    g.drawArc(pressX - touchRingSize / 2, pressY - touchRingSize / 2, touchRingSize, touchRingSize, 0, 360);
                                    g.drawArc(pressX - (touchRingSize - 1) / 2, pressY - (touchRingSize - 1) / 2, touchRingSize - 1, touchRingSize - 1, 0, 360);
                                    g.drawArc(pressX - (touchRingSize - 2) / 2, pressY - (touchRingSize - 2) / 2, touchRingSize - 2, touchRingSize - 2, 0, 360);
                                    g.drawArc(pressX - (touchRingSize - 3) / 2, pressY - (touchRingSize - 3) / 2, touchRingSize - 3, touchRingSize - 3, 0, 360);
                                    if (touchRingSize < 21) {
                                        touchRingSize += 2;
                                    }
                                } else if (touchRingSize >= 16) {
                                    g.setColor(0x4DD3EA);
                                    g.drawArc(pressX - touchRingSize / 2, pressY - touchRingSize / 2, touchRingSize, touchRingSize, 0, 360);
                                    g.drawArc(pressX - (touchRingSize - 1) / 2, pressY - (touchRingSize - 1) / 2, touchRingSize - 1, touchRingSize - 1, 0, 360);
                                    g.drawArc(pressX - (touchRingSize - 2) / 2, pressY - (touchRingSize - 2) / 2, touchRingSize - 2, touchRingSize - 2, 0, 360);
                                    g.drawArc(pressX - (touchRingSize - 3) / 2, pressY - (touchRingSize - 3) / 2, touchRingSize - 3, touchRingSize - 3, 0, 360);
                                    touchRingSize -= 2;
                                }
                            }
                        }
                    }
                    break;

                // Main menu: background, then three buttons showing the selected entry and its
                // neighbours.
                case 6:
                    // drawBackground runs every frame in state 6, while layout, title and palette
                    // are set once, guarded by redrawBackground.
                    drawBackground();

                    // One-time layout after each state change; the cursor also resets to the first
                    // row here.
                    if (redrawBackground) {
                        menuCursor = 0;
                        touchControls.layoutButtons(3, 120, 180, 200, 140, 2);

                        touchControls.setButtonArrows(1, 0, 0, 0, false, 0, 0, false);

                        font.setPalette(0);

                        touchControls.setLabel(getString(1015));
                        redrawBackground = false;
                    }

                    // Shows the selected item with its neighbours, wrapping around the list
                    for (int i = menuCursor - 1; i <= menuCursor + 1; i++)
                    {
                        // Rows wrap: with the cursor on row 0 of nine entries, row -1 shows entry
                        // 8.
                        if (i == -1)
                        {
                            wrapOffset = menuEntries.length;
                        }
                        else if (i == menuEntries.length)
                        {
                            wrapOffset = -i;
                        }

                        // The row showing entry 1027 gets extra decoration after the buttons are
                        // painted.
                        if (menuEntries[i + wrapOffset] == 1027) {
                            moreGamesRow = i + 1 - menuCursor;
                        }
                        // Its label depends on the GameScreen state (see textFor).
                        touchControls.setButtonLabel(i + 1 - menuCursor, textFor(menuEntries[i + wrapOffset]), 0, -1, -1, (i == menuCursor), false);
                        wrapOffset = 0;
                    }
                    touchControls.setButtonArrows(0, 1, 30, 40, false, 10, 4, false);
                    touchControls.setButtonArrows(2, 3, 30, 40, false, 10, 4, false);
                    touchControls.paintControls(g);

                    // GameScreen.drawCorigp draws next to that button's right edge; the row is
                    // then forgotten until the next paint.
                    if (moreGamesRow != -1) {
                        GameScreen.drawCorigp(g, touchControls.getButtonRightX(moreGamesRow) + 10, touchControls.getButtonY(moreGamesRow));
                        moreGamesRow = -1;
                    }

                    break;
                case 9:
                    // Each mini-game sub-state draws its own view; the touch controls are painted
                    // last.
                    switch (puzzleState) {
                        // Intro: timer bar, board, lit cells and the hint bar text.
                        case 0:
                            drawPuzzleTimerBar();
                            drawBoard();
                            drawVisitedCells(false);
                            drawHintBar();
                            break;
                        case 1:
                            // Play: black screen, pause button, board, cursor and four arrow
                            // buttons.
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 400);
                            // Pause button frames: 37 pressed, 36 idle, in the lower-left corner.
                            if (isPointerInRect(0, 360, 60, 60)) {
                                hudSprite.anim = 37;
                                hudSprite.sheet.drawAnimFrame(g, 37, 0, 5, 390, 0, 0, 0);
                            } else {
                                hudSprite.anim = 36;
                                hudSprite.sheet.drawAnimFrame(g, 36, 0, 5, 390, 0, 0, 0);
                            }
                            drawPuzzleTimerBar();
                            drawBoard();
                            drawVisitedCells(false);
                            // Redraw the cell the cursor left
                            if (prevCursorCol != cursorCol || prevCursorRow != cursorRow) {
                                redrawCell(prevCursorRow, prevCursorCol);
                                prevCursorCol = cursorCol;
                                prevCursorRow = cursorRow;
                            }
                            // The cell under the cursor is redrawn every paint so the cursor sits
                            // on a fresh tile.
                            redrawCell(cursorRow, cursorCol);
                            // The cursor sits on the 26-pixel cell grid from boardLeft and
                            // boardTop.
                            drawSprite(g, cursorSprite, 24, boardLeft + cursorCol * 26, boardTop + cursorRow * 26);
                            cursorSprite.update();
                            // Arrow buttons show a pressed frame while the pointer is on them.
                            if (isPointerInRect(100, 65, 40, 40)) {
                                drawSprite(g, cursorSprite, 55, 110, 70);
                                cursorSprite.update();
                            } else {
                                drawSprite(g, cursorSprite, 56, 116, 67);
                                cursorSprite.update();
                            }
                            if (isPointerInRect(0, 165, 40, 40)) {
                                drawSprite(g, cursorSprite, 61, 15, 163);
                                cursorSprite.update();
                            } else {
                                drawSprite(g, cursorSprite, 62, 15, 163);
                                cursorSprite.update();
                            }
                            if (isPointerInRect(200, 165, 40, 40)) {
                                drawSprite(g, cursorSprite, 57, 216, 163);
                                cursorSprite.update();
                            } else {
                                drawSprite(g, cursorSprite, 58, 230, 169);
                                cursorSprite.update();
                            }
                            if (isPointerInRect(100, 270, 40, 40)) {
                                drawSprite(g, cursorSprite, 59, 110, 273);
                                cursorSprite.update();
                            } else {
                                drawSprite(g, cursorSprite, 60, 110, 276);
                                cursorSprite.update();
                            }
                            break;
                        case 2:
                            // Sub-state 2 draws the board once and clears repaintAll, which
                            // sub-state 3 then tests.
                            drawPuzzleTimerBar();
                            drawBoard();
                            drawVisitedCells(false);
                            repaintAll = false;
                            break;
                        case 3:
                            // repaintAll makes the board redraw once when entering this
                            // state, and the flag is then cleared.
                            if (repaintAll) {
                                drawPuzzleTimerBar();
                                drawBoard();
                                repaintAll = false;
                            }
                            // Solved: intro animation 51, then the flow runs cell by cell along
                            // the path, then finish animation 53 before the result text.
                            if (puzzleSolved) {
                                if (!solveIntroDone) {
                                    drawSprite(g, solveSprite, 51, boardLeft + 79, boardTop + 20);
                                    solveSprite.update();
                                    if (solveSprite.isAnimFinished()) {
                                        solveIntroDone = true;
                                    } else {
                                        break;
                                    }
                                }
                                boolean flowDone;
                                // Solution cells are animated one at a time. When a cell's
                                // animation ends, stepPath picks the next one. Once it
                                // returns false the finish animation plays, and when that finishes
                                // the puzzle moves to state 4.
                                if (flowCellDone && !stepPath()) {
                                    flowDone = true;
                                } else {
                                    if (flowCellDone) {
                                        flowAnimOffset = pathDirection(cellCol, cellRow, cellCode);
                                        flowCellDone = false;
                                    }
                                    // The flow frame is the cell's pipe frame plus the
                                    // flowAnimOffset picked for its direction.
                                    drawSprite(g, cellSprite, directionOffset(boardCells[cellRow * boardCols + cellCol]) + flowAnimOffset, boardLeft + cellCol * 26, boardTop + cellRow * 26);
                                    cellSprite.update();
                                    if (cellSprite.isAnimFinished()) {
                                        flowCellDone = true;
                                        cellSprite.setAnim(0);
                                    }
                                    flowDone = false;
                                }
                                if (flowDone) {
                                    // The finish sprite is placed relative to the board's
                                    // bottom-right corner.
                                    drawSprite(g, finishSprite, 53, boardLeft + boardCols * 26 - 77, boardTop + boardRows * 26 - 84);
                                    finishSprite.update();
                                    if (finishSprite.isAnimFinished()) {
                                        openDialog(4);
                                        solveIntroDone = false;
                                    }
                                }
                                break;
                            }
                            // Rising water wave
                            int amplitude = sinDegrees(90 - waveDecay) * 6 >> 8;
                            g.setClip(0, 0, 240, 400);
                            // Not solved: waves rise. The amplitude is sin(90 - waveDecay)*6/256,
                            // 6 pixels at first; waveDecay grows 5 per frame, so the waves flatten
                            // as the water rises.
                            if (!flooded) {
                                waveDecay += 5;
                                wavePhase = waveStartPhase;

                                // The surface is drawn in 5-pixel columns, each offset by the sine
                                // of wavePhase, with a white top line and 1 to 4 small circles as
                                // foam.
                                for (int column = 0; column < 240; column++) {
                                    if (column % 5 == 0) {
                                        int offset = sinDegrees(wavePhase) * amplitude >> 8;
                                        fillRectColor(column, waterLevel + offset, 5, 400 - (waterLevel + offset), 0x457FF5);
                                        g.setColor(0xffffff);
                                        g.drawLine(column, waterLevel + offset, column + 5, waterLevel + offset);

                                        // wavePhase advances 2 degrees per column and wraps at
                                        // 180, shrinking the amplitude again.
                                        if ((wavePhase += 2) > 180) {
                                            amplitude = sinDegrees(90 - ++waveDecay) * 5 + 1 >> 8;
                                            wavePhase %= 180;
                                        }

                                        int count = randomInRange(1, 5);
                                        for (int i = 0; i < count; i ++) {
                                            int size = randomInRange(4, 8);
                                            drawArcColor(randomInRange(column - size, column + 5 - size), waterLevel + offset + i * 3, size, size, 0, 360, 0xffffff);
                                        }
                                    }
                                }

                                // Shifting the start phase each frame moves the waves sideways.
                                waveStartPhase = (waveStartPhase + 10) % 256;

                                // The surface rises 10 pixels per frame, so from 400 it passes 0
                                // after 41 frames.
                                if ((waterLevel -= 10) < 0) {
                                    flooded = true;
                                }
                            } else {
                                // Once flooded, the screen is plain water colour.
                                fillRectColor(0, 0, 240, 400, 0x457FF5);
                            }
                            // A new bubble every 1.3 to 2.0 seconds of wall-clock time.
                            if ((int) System.currentTimeMillis() - lastBubbleTime > bubbleDelay) {
                                bubbleDelay = randomInRange(13, 20) * 100;
                                lastBubbleTime = (int) System.currentTimeMillis();
                                spawnBubble();
                            }
                            updateBubbles();
                            // The result text follows as soon as the screen is flooded.
                            if (flooded) {
                                openDialog(4);
                            }
                            break;
                        // Result: the board with result text 2011 when solved or 2012 when not;
                        // the challenge uses its own dialogs instead.
                        case 4:
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 400);
                            drawPuzzleTimerBar();
                            drawBoard();
                            if (!challengeMode) {
                                if (puzzleSolved) {
                                    puzzleTextId = 2011;
                                } else {
                                    puzzleTextId = 2012;
                                }
                                drawHintBar();
                            }
                            break;
                        // Challenge dialog 6 (retry or quit) with the board behind it.
                        case 6:
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 400);
                            setSoftkeys(-1, 1013);
                            drawPuzzleTimerBar();
                            drawBoard();
                            drawMessageBox(getString(2014));
                            font.drawString(g, getString(1021), 120, 250, Graphics.TOP | Graphics.HCENTER);
                            // A tap anywhere acts as the left soft key (-6), which retries in run.
                            if (wasTouchInRect(0, 0, 240, 400)) {
                                GloftMUM3.gameCanvas.keyPressed(-6);
                                GloftMUM3.gameCanvas.keyReleased(-6);
                                repaintAll = true;
                            }
                            break;
                        // Challenge dialog 7 (next step); a tap acts as the left soft key, which
                        // builds the next board.
                        case 7:
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 400);
                            drawPuzzleTimerBar();
                            drawBoard();
                            drawMessageBox(getString(2013));
                            font.drawString(g, getString(1021), 120, 250, Graphics.TOP | Graphics.HCENTER);
                            if (wasTouchInRect(0, 0, 240, 400)) {
                                GloftMUM3.gameCanvas.keyPressed(-6);
                                GloftMUM3.gameCanvas.keyReleased(-6);
                                repaintAll = true;
                            }
                            break;
                        // Final challenge time; a tap acts as the left soft key, which returns to
                        // the main menu.
                        case 8:
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 400);
                            drawPuzzleTimerBar();
                            drawBoard();
                            // puzzleSeconds is shown as zero-padded mm:ss. For example, 125 becomes
                            // "02:05".
                            drawMessageBox(new StringBuffer().append(getString(2015)).append("\n").append(puzzleSeconds / 60 < 10 ? "0" : "").append(puzzleSeconds / 60).append(":").append((puzzleSeconds % 60) < 10 ? "0" : "").append(puzzleSeconds % 60).toString());
                            font.drawString(g, getString(1021), 120, 250, Graphics.TOP | Graphics.HCENTER);
                            if (wasTouchInRect(0, 0, 240, 400)) {
                                GloftMUM3.gameCanvas.keyPressed(-6);
                                GloftMUM3.gameCanvas.keyReleased(-6);
                                repaintAll = true;
                            }
                            break;
                        default:
                            break;
                    }
                    touchControls.paintControls(g);
                    break;

                case 11:
                case 18:
                    // Pause menus draw the frame once after a state change and then refresh the
                    // three rows every paint.
                    if (redrawBackground) {
                        menuCursor = 0;
                        touchControls.layoutButtons(3, 120, 200, 200, 140, 2);

                        touchControls.setButtonArrows(1, 0, 0, 0, false, 0, 0, false);

                        drawFrame();

                        redrawBackground = false;
                    }

                    for (int i = menuCursor - 1; i <= menuCursor + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = pauseMenuEntries.length;
                        }
                        else if (i == pauseMenuEntries.length)
                        {
                            wrapOffset = -i;
                        }

                        touchControls.setButtonLabel(i + 1 - menuCursor, getString(pauseMenuEntries[i + wrapOffset]), 0, -1, -1, (i == menuCursor), false);
                        wrapOffset = 0;
                    }
                    touchControls.setButtonArrows(0, 1, 30, 40, false, 10, 4, false);
                    touchControls.setButtonArrows(2, 3, 30, 40, false, 10, 4, false);
                    touchControls.paintControls(g);
                    break;
                case 12:
                    try {
                        // The padlock image is loaded again on every paint of the level list.
                        lockImage = Image.createImage("/lock.png");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // One-time background and layout; at least one level is kept unlocked.
                    if (redrawBackground) {
                        drawBackground();

                        touchControls.layoutButtons(3, 120, 180, 235, 200, 2);
                        redrawBackground = false;

                        if (unlockedLevels == 0) {
                            unlockedLevels = 1;
                        }
                    }

                    // Same three-row wrap as the main menu; failures while filling a row are
                    // swallowed.
                    for (int i = menuCursor - 1; i <= menuCursor + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = menuEntries.length;
                        }
                        else if (i == menuEntries.length)
                        {
                            wrapOffset = -i;
                        }

                        try {
                            touchControls.setButtonLabel(i + 1 - menuCursor, textFor(menuEntries[i + wrapOffset]), 0, -1, -1, (i == menuCursor), false);
                        } catch (Throwable e) {
                        }
                        wrapOffset = 0;
                    }
                    touchControls.setButtonArrows(0, 1, 30, 40, false, 10, 4, false);
                    touchControls.setButtonArrows(2, 3, 30, 40, false, 10, 4, false);
                    touchControls.paintControls(g);
                    // Lock icon on items that are not unlocked yet
                    for (int i = menuCursor - 1; i <= menuCursor + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = menuEntries.length;
                        }
                        else if (i == menuEntries.length)
                        {
                            wrapOffset = -i;
                        }

                        try {
                            // Rows at or past unlockedLevels get the padlock at the right edge.
                            if (unlockedLevels <= i + wrapOffset) {
                                g.drawImage(lockImage, 230, touchControls.getButtonY(i + 1 - menuCursor) - 5, 0);
                            }
                        } catch (Throwable e) {
                        }
                        wrapOffset = 0;
                    }

                    for (int i = menuCursor - 1; i <= menuCursor + 1; i++)
                    {
                        if (i == -1)
                        {
                            wrapOffset = menuEntries.length;
                        }
                        else if (i == menuEntries.length)
                        {
                            wrapOffset = -i;
                        }
                        if (i + wrapOffset >= unlockedLevels) {
                            wrapOffset = 0;
                        }
                    }
                    break;

                case 13:
                    drawAbout();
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
                    drawMenuList();
                    break;
                case 19:
                    drawResetNotice();
                    break;
                case 20:
                    drawHighScores();
                    break;
                case 21:
                    drawDifficultyMenu();
                    break;
                case 22:
                    drawHelpPages();
                    break;
                case 23:
                    drawEndingText();
                    break;
                case 24:
                    // When the movie finishes, sound 0 plays and the state moves to 6. Until then
                    // the ticks that have built up are fed to GameScreen and cleared.
                    if (GameScreen.isFinished()) {
                        // GameScreen has finished: back to the main menu with the menu track.
                        playSound(0);
                        setMenuState(6);
                    } else {
                        // GameScreen draws with this paint's Graphics and receives the last key;
                        // heldKeyCode is cleared so each key is forwarded once.
                        GameScreen.currentGraphics = g;
                        GameScreen.processKey(heldKeyCode);
                        heldKeyCode = 0;
                    }
                    break;
                case 25:
                    drawBlinkPrompt();
                    break;

                case 26:
                    drawSplash();
                    break;
                default:
                    break;
            }

            // Cheat input is checked once per paint.
            checkCheat();

            // The guard is cleared before resetPointerState, so the next paint can start even if a later
            // step throws.
            painting = false;

            // A handled release clears the touch positions so the tap is not seen twice.
            resetPointerState();

            // Cleared so the next paint takes its own Graphics.
            g = null;
        }
    }

    /**
     * Always fills from x 0; the second argument is ignored.
     */
    private static void fillRect(int color, int unused, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(0, y, width, height);
    }

    /**
     * Returns a number in min..max inclusive from the absolute value of nextInt modulo the span:
     * min 4 and max 8 give 4 + n % 5. Equal bounds return max without drawing a number.
     */
    public static final int randomInRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min + 1);
        }
        return max;
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Sine of a whole-degree angle scaled by 256. The angle is folded into 0..90 and looked up:
     * 200 degrees becomes -sineLookup(20) = -87, against an exact -87.6.
     */
    public static final int sinDegrees(int angle) {
        int deg;
        if ((deg = angle % 360) < 0) {
            deg += 360;
        }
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
        // Cosine from the sine, also scaled by 256.
        return sinDegrees(90 - angle);
    }

    public static final int cos256(int angle) {
        // Cosine for angles in 256ths of a turn: 64 means 90 degrees.
        return sinDegrees(90 - angle * 360 / 256);
    }

    public static final int sin256(int angle) {
        // Sine for angles in 256ths of a turn.
        return sinDegrees(angle * 360 / 256);
    }

    // Linear interpolation in a sine table sampled every 9 degrees.
    private static int sineLookup(int angle) {
        // 90 degrees is handled apart because index 10 has no next entry to blend with.
        if (angle == 90) {
            return sineTable[10];
        }
        // Example: 50 degrees gives index 5 and remainder 5, so 181 + 5*26/9 = 195, close to the
        // exact 196.
        int index = angle / 9;
        int remainder = angle % 9;
        int diff = sineTable[index + 1] - sineTable[index];
        return sineTable[index] + remainder * diff / 9;
    }

    // Binary search for the position of the highest set bit.
    public static int highestBit(int value) {
        // Returns the index of the highest set bit by halving the search four times: 1024 gives 8
        // (value at least 256), then 8 + 2 = 10 (at least 1024), then stays 10. Values 0 and 1
        // both give 0.
        int result;
        int limit;
        if (value >= 65536) {
            result = 16;
            limit = 16777216;
        } else {
            result = 0;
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

    /**
     * Reads two bytes low byte first, unlike DataInputStream.readShort, which is big-endian;
     * read() returns -1 at end of stream, which the mask turns into 255.
     */
    public static int readUnsignedShort(DataInputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Same little-endian order as readUnsignedShort, cast to a signed short: bytes FE FF give -2.
     */
    public static short readShort(DataInputStream stream) {
        try {
            return (short)((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Little-endian 32-bit read; the level and string table formats use this byte order while
     * dis.readInt reads big-endian.
     */
    public static int readIntLE(DataInputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8)
                    + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Lets the little-endian readers pass on a stream failure without a throws clause: unchecked
     * throwables are handed back as they are, anything else is wrapped.
     */
    static RuntimeException rethrowUnchecked(Throwable thrown) {
        // Errors are thrown here directly; runtime exceptions are returned for the caller to
        // throw, and checked exceptions are wrapped with their message.
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /**
     * A single read call fills the buffer; bytes not delivered by it stay zero, and a failed read
     * returns the zero buffer.
     */
    private static byte[] readBytes(DataInputStream stream, int length) {
        byte[] buffer = new byte[length];
        try {
            stream.read(buffer);
        } catch (Exception ignored) {
        }
        return buffer;
    }

    private static int unpackShort(byte[] data, int offset) {
        // The high byte keeps its sign, so the result is a signed 16-bit value.
        return data[offset++] & 0xff | data[offset] << 8;
    }

    private static int unpackUnsignedShort(byte[] data, int offset) {
        // Both bytes masked, giving 0..65535.
        return (data[offset++] & 0xff) | (data[offset] & 0xff) << 8;
    }

    private static int unpackInt(byte[] data, int offset) {
        // Little-endian 32-bit value from an array.
        return (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                + ((data[offset++] & 0xff) << 16) + ((data[offset] & 0xff) << 24);
    }

    /**
     * Records a press: the key's bit goes into keysDown, a pending release of the same key is
     * cancelled, and its press time and the time since its previous press are stored. A key
     * without a bit gives mask 0, which highestBit maps to slot 0.
     */
    protected final void keyPressed(int keyCode) {
        heldKeyCode = keyCode;
        int mask = keyToMask(keyCode);
        // During an ignore window the masked keys are dropped, though heldKeyCode above is still
        // updated.
        if (keyIgnoreTicks > 0 && (ignoredKeys & mask) != 0) {
            return;
        }
        keysDown |= mask;
        releasesDue &= ~mask;
        int slot = highestBit(mask);
        long currentTimeMillis = System.currentTimeMillis();
        keyPressIntervals[slot] = currentTimeMillis - keyPressTimes[slot];
        keyPressTimes[slot] = currentTimeMillis;
    }

    protected final void keyReleased(int keyCode) {
        heldKeyCode = 0;
        // Every release also feeds the cheat ring with the key code minus '0'; '#' ends an entry.
        cheatDigits[cheatDigitCount] = keyCode - '0';
        if (keyCode == '#') {
            cheatSubmitted = true;
        }
        if (++cheatDigitCount >= cheatDigits.length) {
            cheatDigitCount = 0;
        }
        // Releases in the ignore window are dropped like presses.
        int mask = keyToMask(keyCode);
        if (keyIgnoreTicks > 0 && (ignoredKeys & mask) != 0) {
            return;
        }
        // Keys that are not locked are latched on release and stay in keysDown; only locked keys
        // are cleared here.
        if ((mask & keysDownBefore) == 0) {
            pendingReleases |= mask;
            return;
        }
        keysDown &= ~mask;
    }

    public static void resetKeyState(int mask, int ticks) {
        // Sets an ignore window: the masked keys are removed from every key set at once and
        // further events for them are dropped for ticks frames.
        ignoredKeys = mask;
        keyIgnoreTicks = ticks;
        int inverse = ~ignoredKeys;
        keysDown &= inverse;
        keysDownBefore &= inverse;
        pressedKeys &= inverse;
        releasedKeys &= inverse;
        releasesDue &= inverse;
        pendingReleases &= inverse;
    }

    public static boolean isKeyDown(int mask) {
        // Level test: true while any key in the mask is held.
        if ((keysDown & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean wasKeyTapped(int key) {
        // A touch-requested key counts once for a caller asking with exactly the same value; it is
        // then consumed.
        if (pendingTouchKey == key) {
            pendingTouchKey = -1;
            return true;
        }
        if ((pressedKeys & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyActive(int key) {
        // True while held or pressed this frame, so a tap released before the frame still counts.
        if (((keysDown | pressedKeys) & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyRepeating(int key) {
        // True in the frame a key in the mask went up.
        if ((releasedKeys & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyShortTapped(int mask) {
        // The first tapped key of the mask decides: true when it was pressed less than 500 ms
        // after its previous press, as in a double tap.
        for (int bit = 0; bit < 22; bit++) {
            int bitValue;
            if (((bitValue = 1 << bit) & mask) != 0 && wasKeyTapped(bitValue)) {
                if (keyPressIntervals[bit] < 500L) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public static void clearKeyState() {
        // Drops every key state; used on state changes and when the canvas is hidden or shown.
        keysDown = 0;
        keysDownBefore = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        releasesDue = 0;
        pendingReleases = 0;
    }

    public final void detectSoftKeys() {
        // Scans key codes -256..255 by name: "SOFT" with 1 is left soft, "SOFT" with 2 is right
        // soft, and names with SELECT, CONFIRM, CENTER, OK or FIRE, UP, DOWN, LEFT or RIGHT give
        // the other keys.
        for (int code = -256; code < 256; code++) {
            try {
                // When a specific vendor class is present, the right soft key name carries "4"
                // instead of "2"; without the class the exception skips this block.
                Class.forName("com.siemens.mp.lcdui.Image");
                if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
                    if (getKeyName(code).indexOf("1") >= 0) {
                        softLeftKeyCode = code;
                    }
                    if (getKeyName(code).indexOf("4") >= 0) {
                        softRightKeyCode = code;
                    }
                }
            } catch (ClassNotFoundException ex) {
            }
            try {
                if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
                    if (getKeyName(code).indexOf("1") >= 0) {
                        softLeftKeyCode = code;
                    }
                    if (getKeyName(code).indexOf("2") >= 0) {
                        softRightKeyCode = code;
                    }
                }
                if (getKeyName(code).toUpperCase().indexOf("SELECT") >= 0
                        || getKeyName(code).toUpperCase().indexOf("CONFIRM") >= 0
                        || getKeyName(code).toUpperCase().indexOf("CENTER") >= 0
                        || getKeyName(code).toUpperCase().indexOf("OK") >= 0
                        || getKeyName(code).toUpperCase().indexOf("FIRE") >= 0) {
                    fireKeyCode = code;
                } else if (getKeyName(code).toUpperCase().indexOf("UP") >= 0) {
                    upKeyCode = code;
                } else if (getKeyName(code).toUpperCase().indexOf("DOWN") >= 0) {
                    downKeyCode = code;
                } else if (getKeyName(code).toUpperCase().indexOf("LEFT") >= 0) {
                    leftKeyCode = code;
                } else if (getKeyName(code).toUpperCase().indexOf("RIGHT") >= 0) {
                    rightKeyCode = code;
                }
            } catch (Exception ex) {
            }
            // The scan stops as soon as all seven codes are known.
            if (softLeftKeyCode != 99999 && softRightKeyCode != 99999 && fireKeyCode != 99999 && upKeyCode != 99999
                    && downKeyCode != 99999 && leftKeyCode != 99999 && rightKeyCode != 99999) {
                return;
            }
        }
        // If any code is still unknown, all seven fall back to -6, -7, -5, -1, -2, -3 and -4.
        if (softLeftKeyCode == 99999 || softRightKeyCode == 99999 || fireKeyCode == 99999 || upKeyCode == 99999
                || downKeyCode == 99999 || leftKeyCode == 99999 || rightKeyCode == 99999) {
            softLeftKeyCode = -6;
            softRightKeyCode = -7;
            fireKeyCode = -5;
            upKeyCode = -1;
            downKeyCode = -2;
            leftKeyCode = -3;
            rightKeyCode = -4;
        }
    }

    private static int keyToMask(int keyCode) {
        // Key bit layout: digits 0-9 use bits 0-9, up 10, down 11, left 12, right 13, fire 14,
        // left soft 15, right soft 16, '*' 18 and '#' 19. Other keys give 0 and change no state.
        if (keyCode == softLeftKeyCode) {
            return 32768;
        }
        if (keyCode == softRightKeyCode) {
            return 65536;
        }
        if (keyCode == fireKeyCode) {
            return 16384;
        }
        if (keyCode == upKeyCode) {
            return 1024;
        }
        if (keyCode == downKeyCode) {
            return 2048;
        }
        if (keyCode == leftKeyCode) {
            return 4096;
        }
        if (keyCode == rightKeyCode) {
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
        // Runs only after a release, clearing every recorded position so the tap is handled once.
        if (touchReleased) {
            dragPointX = -1;
            dragPointY = -1;
            releaseX = -1;
            releaseY = -1;
            pressX = -1;
            pressY = -1;
            touchReleased = false;
        }
    }

    protected final void pointerPressed(int x, int y) {
        // The handler runs before the new position is stored, so it sees the press coordinates
        // passed in.
        handlePointerEvent(1, x, y);
        // While GameScreen is shown it receives the pointer events too.
        if (screen == 24) {
            GameScreen.instance.pointerPressed(x, y);
        }
        pointerX = x;
        pointerY = y;
        pointerDown = true;
        pressX = x;
        pressY = y;
    }

    protected final void pointerReleased(int x, int y) {
        handlePointerEvent(2, x, y);
        if (screen == 24) {
            GameScreen.instance.pointerReleased(x, y);
        }
        pointerX = -1;
        pointerY = -1;
        // Marks a completed tap for the next paint.
        touchReleased = true;
        pointerDown = false;
        releaseX = x;
        releaseY = y;
    }

    protected final void pointerDragged(int x, int y) {
        handlePointerEvent(3, x, y);
        if (screen == 24) {
            GameScreen.instance.pointerDragged(x, y);
        }
        // Drags count only for a touch that began on the canvas.
        if (pressX != -1) {
            dragPointX = x;
            dragPointY = y;
        }
    }

    private static boolean isPointerInRect(int x, int y, int w, int h) {
        // Strict comparisons: points on the edge are outside, and -1 (no pointer) is outside every
        // rectangle with positive corners.
        if (pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isPointerInBox(int x1, int y1, int x2, int y2) {
        // Same test with corners instead of a size.
        if (pointerX > x1 && pointerX < x2 && pointerY > y1 && pointerY < y2) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean wasTouchInRect(int x, int y, int w, int h) {
        boolean hit = false;
        // A tap counts only when both the press and the release fall inside the rectangle, and
        // only during the paint that handles the release.
        if (touchReleased) {
            hit |= pressX > x && pressX < x + w && pressY > y && pressY < y + h
                    && releaseX > x && releaseX < x + w && releaseY > y && releaseY < y + h;
        }
        return hit;
    }

    public final void drawMultilineText(Graphics graphics, Object text, int x, int y, int w, int h) {
        try {
            String line;
            int barIndex = (line = (String)text).indexOf("|");
            // The confirmation screen wraps the whole text in a box.
            if (screen == 14) {
                font.drawTextBox(graphics, line, x, y, w, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            // Otherwise a "|" splits the text into two lines h/5 above and below the centre; "A|B"
            // shows A over B.
            if (barIndex > -1) {
                font.drawString(graphics, line.substring(0, barIndex), x, y - h / 5, Graphics.HCENTER | Graphics.VCENTER);
                // A "|" at the very end leaves its last character as the second line.
                font.drawString(graphics, line.substring(barIndex < line.length() - 1 ? barIndex + 1 : line.length() - 1, line.length()), x, y + h / 5, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            font.drawString(graphics, line, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        } catch (Exception ex) {
            System.out.println("drawMultilineText: text is not a String");
            ex.printStackTrace();
            return;
        }
    }

    private static void handlePointerEvent(int type, int x, int y) {
        // Type 1 is a press, 2 a release, 3 a drag; releases reset the buttons, other events
        // hit-test them.
        if (type == 2) {
            touchControls.resetButtons(false);
        } else {
            touchControls.handlePointer(x, y, true);
        }
        switch (screen) {
            case 1:
            case 3:
            case 15:
            case 23:
            case 25:
                // These screens advance on any release by sending a fire press and release.
                if (type == 2) {
                    GloftMUM3.gameCanvas.keyPressed(-5);
                    GloftMUM3.gameCanvas.keyReleased(-5);
                }
                break;
            case 2:
            case 8:
            case 14:
                if (type == 2) {
                    // Two-choice screens: a press selects the button under the finger, and a
                    // release over either button confirms with fire.
                    if (touchControls.getButtonZoneAt(0, x, y) != 0 || touchControls.getButtonZoneAt(1, x, y) != 0) {
                        GloftMUM3.gameCanvas.keyPressed(-5);
                        GloftMUM3.gameCanvas.keyReleased(-5);
                    }
                    touchedChoice = -1;
                    break;
                }
                if (touchControls.getButtonZoneAt(0, x, y) != 0) {
                    touchedChoice = 0;
                    break;
                }
                if (touchControls.getButtonZoneAt(1, x, y) != 0) {
                    touchedChoice = 1;
                    break;
                }
                break;
            // List screens: a release on the centre button selects, on the top or bottom arrow
            // moves the cursor.
            case 6:
            case 11:
            case 12:
            case 18:
            case 21:
                if (type == 2) {
                    if (touchControls.getButtonZoneAt(1, x, y) != 0) {
                        pendingTouchKey = 49184;
                        break;
                    }
                    if (touchControls.getButtonArrowAt(0, x, y) != 0) {
                        pendingTouchKey = 1028;
                        break;
                    }
                    if (touchControls.getButtonArrowAt(2, x, y) != 0) {
                        pendingTouchKey = 2304;
                    }
                }
                break;
            case 9:
                if (type == 2) {
                    if (touchControls.getBottomButtonSet() != -1) {
                        if (touchControls.getBottomButtonSet() == 5 && touchControls.getExtraButtonZoneAt(5, x, y) == 0) {
                            pendingTouchKey = -6;
                        }
                    } else {
                        pendingTouchKey = -6;
                    }
                }
                break;
            // Options: a release on the half of a toggle that differs from its current value flips
            // it, and on the difficulty arrows changes it.
            case 16:
                if (type == 2) {
                    if (!messageVisible) {
                        switch (menuEntries[menuCursor]) {
                            case 1055:
                                if (touchControls.getButtonZoneAt(1, x, y) == 1 && !soundEnabled || touchControls.getButtonZoneAt(1, x, y) == 2 && soundEnabled) {
                                    pendingTouchKey = 49184;
                                }
                                break;
                            case 1056:
                                if (touchControls.getButtonZoneAt(1, x, y) == 1 && !vibrationEnabled || touchControls.getButtonZoneAt(1, x, y) == 2 && vibrationEnabled) {
                                    pendingTouchKey = 49184;
                                }
                                break;
                            case 1065:
                                if (touchControls.getButtonArrowAt(1, x, y) == 5) {
                                    pendingTouchKey = 4112;
                                    break;
                                } else if (touchControls.getButtonArrowAt(1, x, y) == 25) {
                                    pendingTouchKey = 8256;
                                }
                                break;
                            case 1081:
                                if (touchControls.getButtonZoneAt(1, x, y) != 0) {
                                    pendingTouchKey = 49184;
                                }
                                break;
                        }
                        if (touchControls.getButtonArrowAt(0, x, y) == 1) {
                            pendingTouchKey = 1028;
                            break;
                        } else if (touchControls.getButtonArrowAt(2, x, y) == 3) {
                            pendingTouchKey = 2304;
                            break;
                        }
                    } else {
                        // In the two-toggle layout the touched toggle also moves the cursor to its
                        // row before selecting.
                        if (touchControls.getButtonZoneAt(0, x, y) == 1 && !soundEnabled || touchControls.getButtonZoneAt(0, x, y) == 2 && soundEnabled) {
                            messageDone = true;
                            menuCursor = 0;
                            pendingTouchKey = 49184;
                            break;
                        } else if (touchControls.getButtonZoneAt(1, x, y) == 1 && !vibrationEnabled || touchControls.getButtonZoneAt(1, x, y) == 2 && vibrationEnabled) {
                            messageDone = true;
                            menuCursor = 1;
                            pendingTouchKey = 49184;
                            break;
                        }
                    }
                }
                break;
            case 22:
                if (type == 2) {
                    if (touchControls.getButtonArrowAt(0, x, y) == 5) {
                        pendingTouchKey = 4112;
                        break;
                    } else if (touchControls.getButtonArrowAt(0, x, y) == 25) {
                        pendingTouchKey = 8256;
                    } else if (touchControls.getExtraButtonZoneAt(5, x, y) != 0) {
                        GloftMUM3.gameCanvas.keyPressed(-7);
                    }
                }
                break;
        }
        // Extra soft buttons work in every screen.
        if (type == 2) {
            switch (touchControls.getBottomButtonSet()) {
                case 1:
                    if (touchControls.getExtraButtonZoneAt(3, x, y) != 0) {
                        GloftMUM3.gameCanvas.keyPressed(-6);
                    }
                    break;
                case 5:
                    if (touchControls.getExtraButtonZoneAt(5, x, y) != 0) {
                        GloftMUM3.gameCanvas.keyPressed(-7);
                    }
                    break;
            }
        }
    }

    private static int softkeyState(int labelId) {
        // Maps a soft key label id to the button state for setStates: -1 and 1035 hide the key,
        // 1019 gives 0, 1036 gives 1, 1013 and any other label give 2.
        switch (labelId) {
            case -1:
            case 1035:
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

    private static void resetTileBuffer(int slot) {
        // -1 makes the next scrollTileBuffer call redraw the whole slot.
        tileCacheCellX[slot] = -1;
        tileCacheCellY[slot] = -1;
        tileCacheScrollX[slot] = -1;
        tileCacheScrollY[slot] = -1;
        resetClipBounds();
    }

    private static void resetClipBounds() {
        // Clip back to the whole 240x400 screen.
        clipX = 0;
        clipY = 0;
        clipWidth = 240;
        clipHeight = 400;
    }

    private static void renderTileRegion(int layer, int x0, int y0, int x1, int y1) {
        int yEnd = y1;
        int xEnd = x1;
        // The region is clipped to the layer's size; x1 and y1 are exclusive.
        if (xEnd > layerCols[layer]) {
            xEnd = layerCols[layer];
        }
        if (yEnd > layerRows[layer]) {
            yEnd = layerRows[layer];
        }
        if (x0 == xEnd || y0 == yEnd) {
            return;
        }
        for (int cx = x0; cx < xEnd; cx++) {
            for (int cy = y0; cy < yEnd; cy++) {
                int idx = cx + cy * layerCols[layer];
                // Cells land in the 264x440 ring buffer by position modulo 12 columns and 20 rows:
                // column 13 goes to x 22.
                int px = cx * 22 % 264;
                int py = cy * 22 % 440;
                // Layer 0 goes to the back buffer with layer 1 on top of it unless the layout is
                // 4; other layers go to the parallax buffer.
                if (layer == 0) {
                    drawTile(backGraphics, idx, px, py, 0);
                    if (levelType != 4) {
                        drawTile(backGraphics, idx, px, py, 1);
                    }
                } else {
                    drawTile(bufferGraphics, idx, px, py, layer);
                }
            }
        }
    }

    // Redraws the whole view on a large jump, otherwise only the tile strips newly exposed by the move.
    private static void scrollTileBuffer(int x, int y, int slot, int layer, int cellW, int cellH, int spanW, int spanH) {
        // Cell under the new scroll position and under the previous one.
        int cellX = x / 22;
        int cellY = y / 22;
        int lastCellX = tileCacheScrollX[slot] / 22;
        int lastCellY = tileCacheScrollY[slot] / 22;
        // Still inside the same cell: only the stored scroll changes.
        if (cellX == tileCacheCellX[slot] && cellY == tileCacheCellY[slot]) {
            tileCacheScrollX[slot] = x;
            tileCacheScrollY[slot] = y;
            return;
        }
        // First use, or a jump of 12 or more columns or 20 or more rows: the whole visible 12x20
        // region is redrawn.
        if ((tileCacheCellX[slot] == -1 && tileCacheCellY[slot] == -1)
                || (cellX - lastCellX > 0 ? cellX - lastCellX : -(cellX - lastCellX)) >= 12
                || (cellY - lastCellY > 0 ? cellY - lastCellY : -(cellY - lastCellY)) >= 20) {
            renderTileRegion(layer, cellX, cellY, cellX + 12, cellY + 20);
        } else {
            // Otherwise only newly exposed cells are drawn: a strip of columns on the side the
            // view moved to, then a strip of rows above or below.
            int sx = (x >= tileCacheScrollX[slot]) ? lastCellX : cellX;
            int sy = (y >= tileCacheScrollY[slot]) ? lastCellY : cellY;
            int ex = cellX + lastCellX - sx;
            int ey = cellY + lastCellY - sy;
            int xa = (tileCacheScrollX[slot] < x) ? sx + 12 : sx;
            int xb = xa - sx + ex;
            // An empty strip is widened by one cell toward the movement so a partly exposed column
            // is still drawn.
            if (xa == xb) {
                if (x > tileCacheScrollX[slot]) {
                    xa -= 1;
                } else if (x < tileCacheScrollX[slot]) {
                    xb += 1;
                }
            }
            int ya = (tileCacheScrollY[slot] <= y) ? ey : sy;
            int yb = ya;
            renderTileRegion(layer, xa, ya, xb, yb + 20);
            int qx = ex;
            int qxEnd = sx + 12;
            int qy = (tileCacheScrollY[slot] < y) ? sy + 20 : sy;
            int qyEnd = (tileCacheScrollY[slot] < y) ? ey + 20 : ey;
            if (qy == qyEnd) {
                if (y > tileCacheScrollY[slot]) {
                    qy -= 1;
                } else if (y < tileCacheScrollY[slot]) {
                    qyEnd += 1;
                }
            }
            renderTileRegion(layer, qx, qy, qxEnd, qyEnd);
        }
        // The new position becomes the reference for the next call.
        tileCacheCellX[slot] = cellX;
        tileCacheCellY[slot] = cellY;
        tileCacheScrollX[slot] = x;
        tileCacheScrollY[slot] = y;
    }

    static void renderScene(int x, int y) {
        // Layout 4 caches layers 0 and 1 in buffer slot 1 at the camera position; other layouts
        // cache layer 2 in slot 0 at the given parallax position.
        if (levelType != 4) {
            scrollTileBuffer(x, y, 0, 2, 22, 22, 12, 20);
        }
        if (levelType == 4) {
            scrollTileBuffer(cameraX, cameraY, 1, 0, 22, 22, 12, 20);
        }
    }

    public static void drawTiles(Graphics g, int startX, int startY, int endX, int endY, int layerIdx)
    {
        // Draws solid layer-1 tiles of a world rectangle in screen space, cell by cell on the
        // 22-pixel grid.
        int startCol = startX / 22;
        int startRow = startY / 22;
        int endCol = endX / 22;
        int endRow = endY / 22;

        // Clamp to the collision layer bounds
        if (startCol < 0)
        {
            startCol = 0;
        }
        else if (endCol >= layerCols[3])
        {
            endCol = layerCols[3] - 1;
        }
        if (startRow < 0)
        {
            startRow = 0;
        }
        else if (endRow >= layerRows[3])
        {
            endRow = layerRows[3] - 1;
        }

        // Iterate over visible tiles
        for (int col = startCol; col <= endCol; col++)
        {
            for (int row = startRow; row <= endRow; row++)
            {
                // The index uses the collision layer's width (layerCols[3]), and each cell is
                // then tested for solidity and drawn from layer 1.
                int tileIdx = col + row * layerCols[3];
                // Screen position of the cell relative to the camera.
                int drawX = col * 22 - cameraX;
                int drawY = row * 22 - cameraY;
                if (layerTiles[3] != null && tileIdx < layerTiles[3].length)
                {
                    int layer0Width = layerCols[0];

                    // The flat index is split back into column and row with layerCols[0] as the
                    // width, so this lookup only matches the loop's cell when the widths of layers
                    // 0 and 3 agree.
                    if (Sprite.isSolid(getCollisionTile(tileIdx % layer0Width, tileIdx / layer0Width)))
                    {
                        drawTile(g, tileIdx, drawX, drawY, 1);
                    }
                }
            }
        }
    }

    private static void drawTile(Graphics g, int tileIdx, int wx, int wy, int layerIdx)
    {
        // Out-of-range indices and missing layers draw nothing.
        if (layerTiles[layerIdx] == null || tileIdx >= layerTiles[layerIdx].length || tileIdx < 0)
        {
            return;
        }

        int tile = layerTiles[layerIdx][tileIdx] & 0xFF;

        // Skip empty tiles (index = 255)
        if (tile == 255)
        {
            return;
        }

        // Bits of the pair mean vertical flip (transform 2) and horizontal flip (transform 1); a
        // flipped tile is drawn from its opposite corner, so its position moves by one cell size.
        int transform = 0;

        int screenX = wx;
        int screenY = wy;
        int flipFlags = 0;

        if (layerIdx < layerAttributes.length && layerAttributes[layerIdx] != null)
        {
            // Layout of the attribute byte: tile index 5 is the second tile of byte 1, so its bits
            // are 0x20 and 0x10.
            flipFlags = layerAttributes[layerIdx][tileIdx >> 2];
        }

        // Two flip bits per tile, four tiles per byte
        int mask = 1 << (7 - ((tileIdx & 0x03) << 1));

        if ((flipFlags & mask) != 0)
        {
            transform |= 2;
            screenY += 22;
        }
        if ((flipFlags & (mask >> 1)) != 0)
        {
            transform |= 1;
            screenX += 22;
        }

        // Draws cell tile from the layer's sheet with the chosen transform.
        tileSheets[layerIdx].drawCell(g, tile, screenX, screenY, transform);
    }

    private static void drawWrapped(int sx, int sy, Image img)
    {
        int drawX, drawY;

        // Draws a 264x440 ring buffer so that buffer point (sx, sy) lands at the screen's
        // top-left, splitting it into four clipped pieces.
        int xoffset = sx % 264;
        int yoffset = sy % 440;

        int startX = -xoffset;
        int startY = -yoffset;
        int firstWidth = 264 - xoffset;
        int fragmentSizeY = 440 - yoffset;

        drawX = startX;
        drawY = startY;
        // Example with sx 100: the first piece shows buffer columns 100-263 at screen x 0-163, the
        // second shows columns 0-99 from x 164, clipped to the screen.
        drawImageClipped(0, 0, firstWidth, fragmentSizeY, drawX, drawY, img);
        drawX = firstWidth;
        drawImageClipped(firstWidth, 0, xoffset, fragmentSizeY, drawX, drawY, img);
        drawX = startX;
        drawY = fragmentSizeY;
        drawImageClipped(0, fragmentSizeY, firstWidth, yoffset, drawX, drawY, img);
        drawX = firstWidth;
        drawImageClipped(firstWidth, fragmentSizeY, xoffset, yoffset, drawX, drawY, img);
    }

    private static void drawImageClipped(int x, int y, int w, int h, int dx, int dy, Image img)
    {
        Graphics g = GameCanvas.g;

        // The source rectangle is cut to the current clip bounds; an empty rectangle draws
        // nothing.
        if (x < clipX)
        {
            w -= clipX - x;
            x = clipX;
        }
        if (y < clipY)
        {
            h -= clipY - y;
            y = clipY;
        }
        if (x + w > clipX + clipWidth)
        {
            w = (clipX + clipWidth) - x;
        }
        if (y + h > clipY + clipHeight)
        {
            h = (clipY + clipHeight) - y;
        }

        if (w <= 0 || h <= 0)
        {
            return;
        }

        // The clip selects the part of the image to show; the image itself is drawn at its full
        // offset.
        g.setClip(x, y, w, h);
        g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    // Always indexes the collision layer (3)
    private static int cellIndex(int layerId, int col, int row)
    {
        // Uses layer 3 whatever layerId says; -1 for cells outside it.
        int layer = 3;
        if (col < 0 || col >= layerCols[layer] || row < 0 || row >= layerRows[layer])
        {
            return -1;
        }
        return row * layerCols[layer] + col;
    }

    static int getCollisionTile(int col, int row)
    {
        // Outside the map the collision value is -1.
        int idx = cellIndex(3, col, row);
        if (idx < 0)
        {
            return -1;
        }
        return collisionMap[idx];
    }

    static boolean setCollisionTile(int col, int row, int tileId)
    {
        // Writes outside the map are refused with false.
        int idx = cellIndex(3, col, row);
        if (idx < 0)
        {
            return false;
        }
        collisionMap[idx] = (byte) tileId;
        return true;
    }

    static void updateCamera(int sx, int sy)
    {
        // Non-4 layouts map the view centre on layer 0 to the same fraction of layer 2: with layer
        // 0 100 cells wide, layer 2 50 cells wide and camera x 1000, the centre 1120 maps to 560
        // and the parallax x to 440.
        if (levelType != 4)
        {
            int bgLayerIdx = 0;
            int scrollLayerIdx = 2;
            // Map the view centre on the main layer onto the scroll layer
            int centerX = (sx + 120) * layerCols[scrollLayerIdx] / layerCols[bgLayerIdx];
            int centerY = (sy + 200) * layerRows[scrollLayerIdx] / layerRows[bgLayerIdx];
            parallaxX = centerX - 120;
            parallaxY = centerY - 200;
            // The parallax view is kept inside layer 2.
            if (parallaxX > layerCols[scrollLayerIdx] * 22 - 240)
            {
                parallaxX = layerCols[scrollLayerIdx] * 22 - 240;
            }
            else if (parallaxX < 0)
            {
                parallaxX = 0;
            }
            if (parallaxY > layerRows[scrollLayerIdx] * 22 - 400)
            {
                parallaxY = layerRows[scrollLayerIdx] * 22 - 400;
            }
            else if (parallaxY < 0)
            {
                parallaxY = 0;
            }
            scrollTileBuffer(parallaxX, parallaxY, 0, 2, 22, 22, 12, 20);
        }

        if (levelType == 4)
        {
            scrollTileBuffer(sx, sy, 1, 0, 22, 22, 12, 20);
        }
    }

    private static void setLayerPalettes(int palette)
    {
        for (int i = 0; i < tileSheets.length; i++)
        {
            if (tileSheets[i] != null)
            {
                tileSheets[i].setPalette(palette);
            }
        }

        resetTileBuffer(0);

        renderScene(0, 0);
    }

    private static void sortSprites(int offset)
    {
        int size = spriteCount;
        int i = 0;
        if (size > 1)
        {
            do
            {
                int j = i;
                do
                {
                    if ((sprites[i].id) > (sprites[j].id))
                    {
                        Sprite tmp = sprites[i];
                        sprites[i] = sprites[j];
                        sprites[j] = tmp;
                    }

                    ++j;
                }
                while (j < spriteCount);

                ++i;
            }
            while (i < spriteCount - 1);
        }
    }

    public static Sprite findSpriteByKey(int key)
    {
        int highBound = spriteCount - 1;
        if (key < 0)
        {
            return null;
        }
        // Search no further than index key
        if (key < highBound)
        {
            highBound = key;
        }
        int lo = 0;
        int hi = highBound;
        while (lo <= hi)
        {
            int m = (lo + hi) >> 1;
            int midKey = sprites[m].id;
            if (midKey > key)
            {
                hi = m - 1;
                continue;
            }
            if (midKey < key)
            {
                lo = m + 1;
                continue;
            }
            return sprites[m];
        }
        return null;
    }

    private static void insertSprite(Sprite[] list, Sprite item, int position, int maxLength)
    {

        if (position < 0 || position >= list.length)
        {
            return;
        }

        for (int i = maxLength; i > position; i--)
        {
            list[i] = list[i - 1];
        }

        list[position] = item;

    }

    private static void addVisibleSprite(Sprite s)
    {

        // The visibleSprites list holds at most 300 entries; extra sprites are dropped silently for this
        // frame.
        if (visibleSpriteCount >= 300)
        {
            return;
        }

        visibleSprites[visibleSpriteCount] = s;
        visibleSpriteCount++;
    }

    static void addSprite(Sprite spr)
    {

        if (spriteCount >= 600)
        {
            return;
        }

        sprites[spriteCount] = spr;
        spriteCount++;
    }

    /**
     * Removal is deferred. The sprite is flagged with 0x40000, and spriteRemovalPending makes update()
     * compact the array at the end of the frame, so loops that are running keep valid indices.
     */
    static void removeSprite(Sprite spr)
    {
        if (spr == null)
        {
            return;
        }

        // Queue the sprite's id
        if (spr.id != -1 && removedIdCount < removedIds.length)
        {
            removedIds[removedIdCount++] = (short) spr.id;
        }

        spr.flags |= 0x40000;
        spriteRemovalPending = true;

        // Release the selection if it is this sprite (type 35, mode 1)
        if (spr.type == 35 && spr.state == 1 && heroSprite == spr)
        {
            heroSprite.state = 0;
            heroSprite = null;
            spr.deactivate();
        }
    }

    /**
     * Compacts effects[] in place, removing every entry identical to prt and keeping the order
     * of the rest. The slots that are vacated are set to null.
     */
    static void removeParticle(Particle prt)
    {
        // Remove from effects[]

        int size = 0;
        int i = 0;

        while (i < effectCount)
        {
            int dst = size;
            if ((prt) != (effects[i]))
            {
                if (dst != i)
                {
                    effects[dst] = effects[i];
                    effects[i] = null;
                }
                ++dst;
            }
            else
            {
                effects[i] = null;
            }

            size = dst;
            ++i;
        }

        effectCount = size;
    }

    /**
     * Inserts s into drawList in draw order: lower depth first. At equal depth the order
     * depends on isChaseLevel(), comparing posY in one case and posX in the other.
     */
    private static void insertSorted(Sprite s)
    {
        for (int i = 0; i < drawListSize; i++)
        {
            Sprite spr = drawList[i];
            boolean before;

            if (s.depth == spr.depth)
            {
                before = (isChaseLevel())
                         ? (s.posY <= spr.posY)
                         : (s.posX >= spr.posX);
            }
            else
            {
                before = (s.depth < spr.depth);
            }

            if (before)
            {
                insertSprite(drawList, s, i, drawListSize);
                if (++drawListSize >= drawList.length)
                {
                    drawListSize = drawList.length - 1;
                }
                return;
            }
        }

        insertSprite(drawList, s, drawListSize, drawListSize);
        if (++drawListSize >= drawList.length)
        {
            drawListSize = drawList.length - 1;
        }
    }

    public static boolean isVisible(Sprite spr)
    {
        int fl = spr.flags;
        if ((fl & 0x40000000) != 0)
        {
            return true;
        }
        return (fl & 0x200000) != 0
               && ((spr.status & 1) != 0 || (fl & 0x400000) != 0);
    }

    private static boolean isDrawn(Sprite spr)
    {
        int fl = spr.flags;
        if ((fl & 0x80000000) != 0 || (fl & 0x40000000) != 0)
        {
            return true;
        }
        return (fl & 0x200000) != 0
               && ((spr.status & 1) != 0 || (fl & 0x400000) != 0);
    }

    public static void update()
    {
        // ---- Reset active sprite list ----
        drawList = new Sprite[150];
        drawListSize = 0;
        cameraFocusX = 0;
        cameraFocusY = 0;
        cameraFocusCount = 0;
        visibleSpriteCount = 0;

        // ---- Script sprite update path ----
        if (taskRunning)
        {
            if (taskSkippable && wasKeyTapped(32768))
            {
                // Repeat passes while under the pass limit and work remains
                do
                {
                    runScript();
                    int i = 39;
                    do
                    {
                        Sprite btn = taskSprites[i];
                        if (btn != null)
                        {
                            btn.updateAi();
                        }
                    }
                    while (--i >= 0);
                }
                while (taskPos < taskEnd && taskOpCount != 0);
                stopTask();
                clearKeyState();
            }
            else
            {
                // Normal script sprite update
                int i = 39;
                do
                {
                    Sprite btn = taskSprites[i];
                    if (btn != null)
                    {
                        btn.tick();
                        if (isDrawn(btn))
                        {
                            insertSorted(btn);
                        }
                    }
                }
                while (--i >= 0);
            }
        }

        // ---- Main sprite array update ----
        for (int i = 0; i < spriteCount; i++)
        {
            Sprite spr = sprites[i];
            spr.tick();
            if (isDrawn(spr))
            {
                insertSorted(spr);
            }
            // These five types go into visibleSprites when they are visible and not marked for removal;
            // the loop below skips them to avoid adding them twice.
            if (spr.type == 7
                    || spr.type == 34
                    || spr.type == 48
                    || spr.type == 37
                    || spr.type == 56)
            {
                if ((spr.flags & 0x40000) == 0 && isVisible(spr))
                {
                    addVisibleSprite(spr);
                }
            }
        }

        // ---- Secondary array update for other sprite types ----
        for (int i = 0; i < spriteCount; i++)
        {
            Sprite spr = sprites[i];
            if (spr.type == 7
                    || spr.type == 34
                    || spr.type == 48
                    || spr.type == 37
                    || spr.type == 56
                    || (spr.flags & 0x40000) != 0)
            {
                continue;
            }

            if (isVisible(spr))
            {
                addVisibleSprite(spr);
            }
            else if (spr.type == 7)
            {
                removeSprite(spr);
            }
        }

        // ---- Post-update pass ----
        for (int i = 0; i < visibleSpriteCount; i++)
        {
            visibleSprites[i].settle();
        }

        // ---- Screen-space particle drift ----
        if (driftParticles == null && hasDriftParticles())
        {
            driftParticles = createDriftParticles(100, 5, 240, 400, 3);
        }

        int[] particles = driftParticles;
        if (particles != null && hasDriftParticles())
        {
            // The last three ints are excluded; getFromEnd reads the wrap extents from them.
            // Particles use a stride of 5.
            int length = particles.length - 3;
            int wrapWidth = getFromEnd(particles, 1);
            int wrapHeight = getFromEnd(particles, 2);

            // Per-particle update (stride 5: x, y, vx, vy, one more slot)
            for (int base = 0; base < length; base += 5)
            {
                // ---- Pointer sprite has a linked sprite with a target ----
                if (Sprite.focusSprite != null
                        && Sprite.focusSprite.linked != null
                        && ((Sprite) Sprite.focusSprite.linked).target != null)
                {
                    // Inside the linked sprite's box: respawn at a random spot
                    if (Sprite.containsPoint(
                            particles[base], particles[base + 1],
                            (((Sprite) Sprite.focusSprite.linked).bbox[0] - clipRect[0]) >> 8,
                            (((Sprite) Sprite.focusSprite.linked).bbox[2] - clipRect[0]) >> 8,
                            (((Sprite) Sprite.focusSprite.linked).bbox[1] - clipRect[1]) >> 8,
                            (((Sprite) Sprite.focusSprite.linked).bbox[3] - clipRect[1]) >> 8))
                    {
                        particles[base + 1] = randomInRange(0, 400);
                        particles[base] = randomInRange(0, 240);
                        continue;
                    }
                    else
                    {
                        // Move toward the target's centre
                        if (Sprite.boxesOverlap(
                                Sprite.player.bbox,
                                ((Sprite) Sprite.focusSprite.linked).target.bbox)
                                && Sprite.focusSprite.size[2] > 20)
                        {
                            // The target centre is the midpoint of posX and bbox[2]: the camera
                            // is subtracted twice (clipRect << 1), then the result is shifted
                            // by 8 for fixed point and by 1 to halve it.
                            int aimX = (((Sprite) Sprite.focusSprite.linked).target.posX
                                           + ((Sprite) Sprite.focusSprite.linked).target.bbox[2]
                                           - (clipRect[0] << 1)) >> 8 >> 1;
                            int aimY = (((Sprite) Sprite.focusSprite.linked).target.posY
                                           + ((Sprite) Sprite.focusSprite.linked).target.bbox[3]
                                           - (clipRect[1] << 1)) >> 8 >> 1;

                            int dx = aimX - particles[base];
                            int dy = aimY - particles[base + 1];
                            int v = approxMagnitude(dx, dy);
                            if (v <= 0)
                            {
                                v = 1;
                            }

                            particles[base + 2] = (dx * 10) / v;
                            particles[base + 3] = (dy * 10) / v;

                            particles[base]     += particles[base + 2];
                            particles[base + 1] += particles[base + 3];
                            continue;
                        }
                    }
                }

                // ---- Random drift ----
                particles[base + 2] += randomInRange(-1, 1);
                particles[base + 3] += randomInRange(-1, 1);

                // Clamp velocity
                if (particles[base + 2] > 2)
                {
                    particles[base + 2] = 2;
                }
                else if (particles[base + 2] < -2)
                {
                    particles[base + 2] = -2;
                }
                if (particles[base + 3] > 9)
                {
                    particles[base + 3] = 9;
                }
                else if (particles[base + 3] < 3)
                {
                    particles[base + 3] = 3;
                }

                particles[base]     += particles[base + 2];
                particles[base + 1] += particles[base + 3];

                // Extra push while inside the pointer target's box
                if (Sprite.focusSprite != null
                        && Sprite.focusSprite.target != null
                        && Sprite.containsPoint(
                            particles[base], particles[base + 1],
                            (Sprite.focusSprite.target.bbox[0] - clipRect[0]) >> 8,
                            ((Sprite.focusSprite.target.bbox[0] - clipRect[0]) >> 8) + Sprite.focusSprite.target.size[0],
                            (Sprite.focusSprite.target.bbox[1] - clipRect[1]) >> 8,
                            ((Sprite.focusSprite.target.bbox[1] - clipRect[1]) >> 8)
                            + Sprite.focusSprite.target.size[1]))
                {
                    particles[base]     += randomInRange(0, 15);
                    particles[base + 1] += randomInRange(0, 5);
                }
                else
                {
                    particles[base] += randomInRange(0, 15);
                }

                // Wrap to wrapWidth / wrapHeight
                if (particles[base] < 0)
                {
                    particles[base] += wrapWidth;
                }
                else if (particles[base] >= wrapWidth)
                {
                    particles[base] -= wrapWidth;
                }
                if (particles[base + 1] < 0)
                {
                    particles[base + 1] += wrapHeight;
                }
                else if (particles[base + 1] >= wrapHeight)
                {
                    particles[base + 1] -= wrapHeight;
                }
            }
        }

        // ---- Transition pass ----
        updateTransition();

        // ---- Deferred sprite compaction pass ----
        if (spriteRemovalPending)
        {
            spriteRemovalPending = false;
            int writeIdx = 0;
            for (int i = 0; i < spriteCount; i++)
            {
                Sprite spr = sprites[i];
                if ((spr.flags & 0x40000) != 0)
                {
                    sprites[i] = null;
                }
                else
                {
                    if (writeIdx != i)
                    {
                        sprites[writeIdx] = sprites[i];
                        sprites[i] = null;
                    }
                    writeIdx++;
                }
            }
            spriteCount = writeIdx;
        }

        // ---- Screen change ----
        if (wasKeyTapped(32768) && screen == 5)
        {
            setMenuState(11);
        }
    }

    private static void drawSprite(Graphics graphics, Sprite sprite, int anim, int x, int y)
    {
        try
        {
            sprite.setAnim(anim);
            // The screen offset is turned back into world fixed point (shifted left by 8) before
            // the sprite draws.
            sprite.posX = (x + cameraX) << 8;
            sprite.posY = (y + cameraY) << 8;
            sprite.draw(graphics);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void render()
    {
        int sx = 0;
        int sy = 0;
        g.setClip(sx, sy, 240, 400);

        resetClipBounds();
        if (levelType == 4)
        {
            // Mode 4: wrapped background only
            drawWrapped(cameraX - sx, cameraY - sy, backImage);

            try
            {
                resetClipBounds();
            }
            catch (Exception ex)
            {
                // ignore
            }
            g.setClip(sx, sy, 240, 400);
        }
        else
        {
            // Normal mode: wrapped background, then both tile layers
            drawWrapped(parallaxX, parallaxY, bufferImage);
            g.setClip(sx, sy, 240, 400);
            g.setClip(sx, sy, 240, 400);
            sx = cameraX;
            sy = cameraY;

            int viewW = 240;
            int viewH = 400;
            int mapOffX = 0;
            int mapOffY = 0;

            int viewX = sx + mapOffX;
            int viewY = sy + mapOffY;
            int cellW = 22;
            int cellH = 22;
            int col0 = viewX / cellW;
            int row0 = viewY / cellH;
            int col1 = (viewX + viewW) / cellW;
            int row1 = (viewY + viewH) / cellH;

            int layer0 = 0;
            int layer1 = 1;
            int screenX = col0 * cellW - viewX;

            for (int col = col0; col <= col1; col++)
            {
                int screenY = row0 * cellH - viewY;
                for (int row = row0; row <= row1; row++)
                {
                    drawTile(g, col + row * layerCols[layer0], screenX, screenY, layer0);
                    drawTile(g, col + row * layerCols[layer1], screenX, screenY, layer1);
                    screenY += cellH;
                }
                screenX += cellW;
            }
        }
    }

    private static int clamp(int value, int minVal, int maxVal)
    {
        return Math.min(Math.max(value, minVal), maxVal);
    }

    public static void centerCamera()
    {

        cameraX = (Sprite.player.posX >> 8) - 96;
        cameraY = (Sprite.player.posY >> 8) - 266;

        cameraMaxX = mapCols * 22 - 240;
        cameraMaxY = mapRows * 22 - 400;

        cameraMinY = 0;
        cameraMinX = 0;

        // Clamp within bounds
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
    }

    public static void startShake(int duration)
    {
        if(duration == -1)
        {
            stopShake();
        }
        else
        {
            shaking = true;
            shakeFrame = 0;
            shakeDuration = duration;
            shakeX = cameraX;
            shakeY = cameraY;
        }
    }

    private static void stopShake()
    {
        shakeFrame = 0;
        shakeDuration = 0;
        shaking = false;
    }

    private static int scaleStep(int distance)
    {
        int sign = (distance > 0) ? 1 : (distance == 0 ? 0 : -1);
        int absVal = distance * sign;

        if(absVal > 44)
        {
            absVal = 22;
        }
        else if(absVal >= 22)
        {
            absVal = 16;
        }
        else if(absVal >= 6)
        {
            absVal = ((absVal * 40) / 100) + 1;
        }
        else if(absVal > 1)
        {
            absVal = 1;
        }

        return absVal * sign;
    }

    /**
     * Enters the given game state, setting up its menu, soft keys and data.
     */
    private static void setMenuState(int newScreen) {
        clearKeyState();
        resetPointerState();
        previousScreen = screen;
        redrawBackground = true;
        switch (newScreen) {
            case 1:
                {
                    menuMusicPending = true;
                    stopMusic();
                    playSound(2);
                    setSoftkeys(-1, -1);
                    break;
                }
            case 2:
                loadGame(false);
                setSoftkeys(1035, -1);
                break;
            case 3:
                setSoftkeys(-1, -1);
                break;
            case 5:
                {
                    clearKeyState();
                    stopMusic();
                    playPendingSfx();
                    touchControls.layoutButtons(4, 0, 0, 0, 0, 0);
                    if (taskSkippable) {
                        setSoftkeys(1036, -1);
                        break;
                    }
                    setSoftkeys(-1, -1);
                    break;
                }
            case 6:
                menuCursor = mainMenuCursor;
                levelTimeMs = 0L;
                if (menuMusicPending) {
                    playSound(0);
                    menuMusicPending = false;
                }
                clearLevelData(true);
                clearSheetLoadMask();
                loadMenuSprite();
                menuEntries = mainMenuIdsShort;
                // A saved game picks the menu list from mainMenuIds; otherwise the list from
                // mainMenuIdsShort is used.
                if (GameScreen.startGame(GloftMUM3.instance)) {
                    menuEntries = mainMenuIds;
                } else {
                    menuEntries = mainMenuIdsShort;
                }
                if (!hasRemaining()) {
                    // Drop menu entry 1037
                    short[] items = menuEntries;
                    short[] filtered = new short[items.length - 1];
                    int src = 0;
                    int dst = 0;
                    while (src < items.length) {
                        if (items[src] == 1037) {
                            src++;
                        }
                        if (src < items.length) {
                            filtered[dst] = items[src];
                        }
                        src++;
                        dst++;
                    }
                    menuEntries = filtered;
                }
                setSoftkeys(1035, -1);
                break;
            case 7:
            case 8:
                if (newScreen == 8) {
                    menuCursor = 0;
                    touchControls.layoutButtons(2, 120, 200, 200, 120, 2);
                    touchControls.setLabel(getString(1085));
                    touchControls.setButtonArrows(0, 0, 0, 0, false, 0, 0, false);
                    touchControls.setButtonArrows(2, 0, 0, 0, false, 0, 0, false);
                    playSound(5);
                } else if (newScreen == 7) {
                    playSound(6);
                }
                hudFlags = 0;
                break;
            case 9:
                clearKeyState();
                playPendingSfx();
                resetCursor();
                touchControls.layoutButtons(4, 0, 0, 0, 0, 0);
                break;
            case 11:
            case 18:
                {
                    stopMusic();
                    setSoftkeys(-1, -1);
                    if (newScreen == 11) {
                        pauseMenuEntries = pauseMenuIds;
                    } else {
                        pauseMenuEntries = pauseMenuIdsShort;
                    }
                    menuCursor = 0;
                    break;
                }
            case 12:
                menuEntries = levelMenuIds;
                menuCursor = 0;
                setSoftkeys(1035, 1013);
                break;
            case 13:
                {
                    messageStep = 2;
                    messageText = getString(1030);
                    int markerPos;
                    if ((markerPos = messageText.indexOf("X.X.X")) >= 0) {
                        messageText = new StringBuffer().append(messageText.substring(0, markerPos))
                                .append(GloftMUM3.instance.getAppProperty("MIDlet-Version"))
                                .append(messageText.substring(markerPos + 5)).toString();
                    }
                    font.wrapText(messageText, 240);
                    messageX = Layer.wrappedLineCount;
                    setSoftkeys(-1, 1013);
                    break;
                }
            case 14:
                setSoftkeys(1035, 1013);
                yesNoCursor = 1;
                break;
            case 15:
                resultsTimer = 0;
                levelSeconds = (int) levelTimeMs / 1000;
                if ((levelScore = Sprite.player.params[45] * 200 + Sprite.player.params[44] * 100 - retryCount * 500 - levelSeconds) < 0) {
                    levelScore = 0;
                }
                if (difficulty == 0) {
                    levelScore >>= 1;
                } else if (difficulty == 2) {
                    levelScore <<= 1;
                }
                if (bestScores[currentLevel - 1] < levelScore) {
                    bestScores[currentLevel - 1] = levelScore;
                    // newBestScore is true only when the level's best score was beaten.
                    newBestScore = true;
                } else {
                    newBestScore = false;
                }
                setSoftkeys(-1, -1);
                break;
            case 16:
                menuEntries = optionMenuIds;
                if (previousScreen != 6 && previousScreen != 19 && previousScreen != 14 && previousScreen != 21) {
                    messageVisible = true;
                } else {
                    messageVisible = false;
                }
                menuCursor = 0;
                setSoftkeys(1035, 1013);
                break;
            case 17:
                menuEntries = startMenuIds;
                menuCursor = 0;
                setSoftkeys(1035, 1013);
                break;
            case 19:
                setSoftkeys(-1, 1013);
                break;
            case 20:
                setSoftkeys(-1, 1013);
                bestScoresTop = 60;
                break;
            case 21:
                mainMenuCursor = 0;
                menuEntries = difficultyMenuIds;
                menuCursor = difficulty;
                setSoftkeys(1035, 1013);
                break;
            case 22:
                setSoftkeys(-1, 1013);
                break;
            case 23:
                setSoftkeys(1037, -1);
                break;
            case 26:
            case 27:
                loadStep = 0;
                break;
            default:
                break;
        }
        // The new state is recorded only after the switch, so every case still sees the previous
        // one in screen.
        screen = newScreen;
        repaintAll = true;
    }

    private static void openResource(String path) throws IOException {
        closeResource();
        dis = new DataInputStream(openCompressedResource(path));
    }

    private static void closeResource() throws IOException {
        if (dis != null) {
            dis.close();
            dis = null;
        }
    }

    /**
     * Ends the start-up loading: the "/cm" stream is no longer needed, and the sound bank is read
     * once for the whole run.
     */
    private static void finishLoading() throws IOException {
        closeResource();
        loadSounds();
    }

    private static void startLoading(int target) {
        loadingTarget = target;
        setMenuState(1);
        loadStep = 0;
    }

    /**
     * Performs one step of loading a level (state 5) or the mini-game (state 9).
     */
    private void runLoadingStep() {
        switch (loadingTarget) {
            case 5:
                {
                    try {
                        if (loadStep == 2) {
                            overlayLayer = null;
                            clearLevelData(true);
                            loadLevelSprite();
                            System.gc();
                            if (isLowMemoryDevice()) {
                                Sprite.spawnMode = 0;
                            } else {
                                Sprite.spawnMode = 11;
                            }
                            if (currentLevel <= 3) {
                                LevelTheme.current = LevelTheme.early;
                            } else if (currentLevel <= 6) {
                                LevelTheme.current = LevelTheme.middle;
                            } else {
                                LevelTheme.current = LevelTheme.late;
                            }
                        } else if (loadStep == 4) {
                            loadGame(true);
                            resetLevelProgress();
                            if (unlockedLevels < currentLevel) {
                                unlockedLevels = currentLevel;
                            }
                            layerTiles = new byte[4][];
                            layerAttributes = new byte[3][];
                            // Level 3 opens "/lv3".
                            openResource(new StringBuffer().append("/lv").append(currentLevel).toString());
                            levelTexts = readStringArray(dis);
                            levelType = dis.readUnsignedByte();
                            // 99 redirects to another level file
                            if (levelType == 99) {
                                openResource(dis.readUTF());
                                levelType = dis.readUnsignedByte();
                            }
                            tileFilePaths = new String[4];
                            if (levelType == 0 || levelType == 1 || levelType == 4) {
                                layerCols = new int[4];
                                layerRows = new int[4];
                                layerCellCounts = new int[4];
                                mapCols = layerCols[0] = readShort(dis);
                                mapRows = layerRows[0] = readShort(dis);
                                layerCellCounts[0] = mapCols * mapRows;
                                int mapSize = dis.readInt();
                                layerTiles[0] = readBytes(dis, mapSize);
                                int attributeSize = dis.readInt();
                                layerAttributes[0] = readBytes(dis, attributeSize);
                                tileFilePaths[0] = dis.readUTF();
                                if (levelType == 1) {
                                    layerCols[1] = readShort(dis);
                                    layerRows[1] = readShort(dis);
                                    layerCellCounts[1] = layerCols[1] * layerRows[1];
                                    int mapSize1 = dis.readInt();
                                    layerTiles[1] = readBytes(dis, mapSize1);
                                    int attributeSize1 = dis.readInt();
                                    layerAttributes[1] = readBytes(dis, attributeSize1);
                                    tileFilePaths[1] = dis.readUTF();
                                }
                                if (levelType != 4) {
                                    layerCols[2] = readShort(dis);
                                    layerRows[2] = readShort(dis);
                                    layerCellCounts[2] = layerCols[2] * layerRows[2];
                                    int mapSize2 = dis.readInt();
                                    layerTiles[2] = readBytes(dis, mapSize2);
                                    int attributeSize2 = dis.readInt();
                                    layerAttributes[2] = readBytes(dis, attributeSize2);
                                    tileFilePaths[2] = dis.readUTF();
                                }
                                layerCols[3] = readShort(dis);
                                layerRows[3] = readShort(dis);
                                layerCellCounts[3] = layerCols[3] * layerRows[3];
                                int mapSize3 = dis.readInt();
                                layerTiles[3] = readBytes(dis, mapSize3);
                            }
                        } else if (loadStep == 6) {
                            spriteDefinitions = new byte[dis.readInt()];
                            dis.read(spriteDefinitions);
                            loadSpriteDefinitions(spriteDefinitions);
                            sortSprites(0);
                        } else if (loadStep == 8) {
                            int size = dis.readInt();
                            taskData = readBytes(dis, size);
                        } else if (loadStep == 10) {
                            closeResource();
                        } else if (loadStep == 12) {
                            tileSheets = new Layer[4];
                            for (int i = 0; i < tileFilePaths.length; i++) {
                                if (tileFilePaths[i] != null) {
                                    tileSheets[i] = new Layer();
                                    tileSheets[i].loadModules(new DataInputStream(openCompressedResource(tileFilePaths[i])));
                                }
                            }
                            tileFilePaths = null;
                        } else if (loadStep != 14) {
                            if (loadStep == 16) {
                                openResource("/phy");
                                physicsTable = readBytes(dis, dis.readInt());
                            } else if (loadStep == 18) {
                                buildTileTypes();
                            } else if (loadStep == 20) {
                                if (isLowMemoryDevice()) {
                                    physicsTable = null;
                                    layerTiles[3] = null;
                                }
                            } else if (loadStep == 22) {
                                closeResource();
                            } else if (loadStep != 24) {
                                // Sprite packs: one sprite per step
                                if (loadStep >= 26 && loadStep < 90) {
                                    System.gc();
                                    if (dis == null && loadStep == 26) {
                                        openResource("/spr");
                                        // Adds fixed sprite ids to the set to load; bit n of
                                        // sheetLoadMask selects sprite id n.
                                        sheetLoadMask |= 0x200014404060L;
                                    }
                                    if (dis != null) {
                                        byte spriteId;
                                        if ((spriteId = dis.readByte()) >= 0) {
                                            int size;
                                            if ((size = dis.readInt()) > 0) {
                                                if ((sheetLoadMask & 1L << spriteId) != 0L && spriteId < drawables.length) {
                                                    if (drawables[spriteId].loadState == 0) {
                                                        drawables[spriteId].load(dis);
                                                        drawables[spriteId].buildCache(3);
                                                        if ((0x18004100041987aL & 1L << spriteId) != 0L) {
                                                            if (spriteId == 11) {
                                                                Layer.prepareFrameRange(drawables[spriteId], 1, 2);
                                                            } else {
                                                                Layer.prepareFrames(drawables[spriteId]);
                                                            }
                                                        }
                                                        if ((0x301L & 1L << spriteId) != 0L) {
                                                            applyTameColours(spriteId, drawables[spriteId]);
                                                        }
                                                    } else {
                                                        dis.skipBytes(size);
                                                    }
                                                } else {
                                                    if (spriteId < drawables.length) {
                                                        if (drawables[spriteId] != null) {
                                                            drawables[spriteId].clearCache();
                                                            drawables[spriteId].releaseData();
                                                        }
                                                        drawables[spriteId] = null;
                                                    }
                                                    dis.skipBytes(size);
                                                }
                                            }
                                        } else if (spriteId <= -2) {
                                            // Negative ids switch to the next sprite pack file
                                            openResource(new StringBuffer().append("/spr").append(-spriteId).toString());
                                            System.gc();
                                        } else if (spriteId == -1) {
                                            closeResource();
                                        }
                                    }
                                    loadStep++;
                                    break;
                                }
                                if (loadStep == 90) {
                                    Layer.setCacheLimit(3, 150);
                                } else if (loadStep == 92) {
                                    if (levelType != 4) {
                                        bufferGraphics = (bufferImage = Image.createImage(264, 440)).getGraphics();
                                        resetTileBuffer(0);
                                    }
                                    if (levelType == 4) {
                                        backGraphics = (backImage = Image.createImage(264, 440)).getGraphics();
                                        resetTileBuffer(1);
                                    }
                                    renderScene(0, 0);
                                } else if (loadStep == 94) {
                                    clearSaveData();
                                    restoreState();
                                    centerCamera();
                                } else if (loadStep >= 100 && wasKeyTapped(49184)) {
                                    loadingScreenSprite = null;
                                    closeResource();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loadStep += 2;
                    break;
                }
            case 9:
                try {
                    if (loadStep == 0) {
                        openResource("/minigame");
                        int size = dis.readInt();
                        dis.skipBytes(size);
                        int size1 = dis.readInt();
                        dis.skipBytes(size1);
                        dis.readInt();
                        cellSprite = new Sprite();
                        cursorSprite = new Sprite();
                        solveSprite = new Sprite();
                        finishSprite = new Sprite();
                        cellSprite.sheet = new Layer();
                        cellSprite.sheet.load(dis);
                        cellSprite.sheet.buildCache(4);
                        cursorSprite.sheet = cellSprite.sheet;
                        solveSprite.sheet = cursorSprite.sheet;
                        finishSprite.sheet = cursorSprite.sheet;
                        Layer.setCacheLimit(3, 150);
                        cursorSprite.sheet.buildCache(3);
                        Layer.setCacheLimit(3, 150);
                        solveSprite.sheet.buildCache(3);
                        Layer.setCacheLimit(3, 150);
                        finishSprite.sheet.buildCache(3);
                        Layer.setCacheLimit(3, 150);
                        puzzleTexts = readStringArray(dis);
                        closeResource();
                    } else if (loadStep != 1 && loadStep == 2) {
                        initBoard();
                        puzzleTimeMs = 0L;
                    }
                    loadStep++;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            default:
                break;
        }
        if (loadStep > 100 && loadingTarget == 5 && wasKeyTapped(49184)) {
            setMenuState(loadingTarget);
            blackFrames = 2;
            return;
        }
        if (loadingTarget == 9 && loadStep > 3) {
            setMenuState(loadingTarget);
            Layer.setCacheLimit(4, 150);
        }
    }

    /**
     * Low-memory handsets free the physics table and the collision map once the tile types are
     * built, and skip the optional object spawns.
     */
    private static boolean isLowMemoryDevice() {
        return Runtime.getRuntime().totalMemory() < 2097152;
    }

    private static void nextLevel() {
        currentLevel = ++currentLevel % 10;
        startLoading(5);
    }

    private static void clearLevelData(boolean clearActors) {
        layerCols = null;
        layerRows = null;
        layerCellCounts = null;
        tileSheets = null;
        layerTiles = null;
        layerAttributes = null;
        collisionMap = null;
        physicsTable = null;
        spriteDefinitions = null;
        releaseSprites();
        soundTable = null;
        soundQueue = null;
        Layer.freeCache(3);
        Layer.freeCache(1);
        bufferImage = null;
        bufferGraphics = null;
        backImage = null;
        backGraphics = null;
        levelTexts = null;
        for (int i = 0; i < drawables.length; i++) {
            drawables[i] = null;
            drawables[i] = new Layer();
        }
        if (clearActors) {
            resetGame();
        }
        taskData = null;
        clearSaveData();
        System.gc();
    }

    /**
     * Drops the objects of the level that was left; clearLevelData frees the map data itself.
     */
    private static void releaseSprites() {
        sprites = null;
        spriteCount = 0;
    }

    /**
     * Starts the counters that the results screen scores: play time and retries.
     */
    private static void resetLevelProgress() {
        levelTimeMs = 0L;
        retryCount = 0;
    }

    private static void loadLevelSprite() {
        try {
            openResource("/sp");
            int size = dis.readInt();
            dis.skipBytes(size);
            dis.readInt();
            (loadingScreenSprite = new Sprite()).sheet = new Layer();
            loadingScreenSprite.sheet.load(dis);
            loadingScreenAnim = (currentLevel << 1) + 1;
            // Errors are swallowed, so a failed load leaves loadingScreenSprite or overlayLayer null or
            // partly set up.
            Layer.prepareFrames(loadingScreenSprite.sheet);
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadMenuSprite() {
        if (overlayLayer == null) {
            try {
                openResource("/sp");
                dis.readInt();
                (overlayLayer = new Layer()).load(dis);
                overlayLayer.buildCache(2);
                Layer.setCacheLimit(2, 80);
                closeResource();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Clears the sheet selection of the last level, so the next level loads only the sheets that
     * its own objects select.
     */
    private static void clearSheetLoadMask() {
        sheetLoadMask = 0L;
    }

    private static void buildTileTypes() {
        collisionMap = new byte[layerTiles[3].length];
        for (int i = 0; i < collisionMap.length; i++) {
            if (layerTiles[3][i] >= 0) {
                collisionMap[i] = physicsTable[layerTiles[3][i] & 0xff];
            }
        }
    }

    private static void loadSpriteDefinitions(byte[] data) {
        try {
            sprites = new Sprite[600];
            nextSpriteId = 0;
            spriteCount = 0;
            short pos = 0;
            while (pos < data.length) {
                int wordCount = data[pos++] & 0xFF;
                short[] words = new short[wordCount];
                for (int w = 0; w < wordCount; w++) {
                    words[w] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }
                int fieldIdx = 0;
                short type = words[fieldIdx++];
                short speed = words[fieldIdx++];
                short col = words[fieldIdx++];
                short row = words[fieldIdx++];
                short flagsValue = words[fieldIdx++];
                short[] extra = new short[words.length - 5];
                for (int k = 0; k < extra.length; k++) {
                    extra[k] = words[fieldIdx++];
                }
                Sprite created = null;
                switch (type) {
                    case 0: {
                        Sprite.player = new LayoutConfig();
                        Sprite.player.configure(18954, col, row, extra[0] != 0, extra[1], extra[4]);
                        created = Sprite.player;
                        break;
                    }
                    case 1: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 2: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 3: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 4: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 5: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 6: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 9: {
                        created = new Sprite(Sprite.TRIGGER, type, col, row, extra);
                        break;
                    }
                    case 10: {
                        created = new Sprite(Sprite.EXIT, type, col, row, extra);
                        break;
                    }
                    case 11: {
                        created = new Sprite(Sprite.GEM, type, col, row, extra);
                        break;
                    }
                    case 12: {
                        switch (extra[0]) {
                            case 10:
                            case 11:
                                created = new Sprite(62, type, col, row, extra);
                                break;
                            case 25:
                            case 36:
                            case 41:
                                created = new Sprite(45, type, col, row, extra);
                                break;
                            default:
                                created = new Sprite(9, type, col, row, extra);
                                break;
                        }
                        break;
                    }
                    case 15: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 16: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 17: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 18: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 21: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 23: {
                        // no object is created for this type
                        break;
                    }
                    case 24: {
                        created = new Sprite(Sprite.RELIC, type, col, row, extra);
                        break;
                    }
                    case 26: {
                        created = new Sprite(Sprite.POWER, type, col, row, extra);
                        break;
                    }
                    case 27: {
                        if (extra[0] == 0) {
                            created = new Sprite(42, type, col, row, extra);
                        } else if ((extra[0] == 25) || (extra[0] == 38)
                                || (extra[0] == 39)) {
                            created = new Sprite(56, type, col, row, extra);
                        } else {
                            created = new Sprite(9, type, col, row, extra);
                        }
                        break;
                    }
                    case 28: {
                        created = new Sprite(Sprite.BOMBS, type, col, row, extra);
                        break;
                    }
                    case 31:
                    case 8:
                    {
                        int kind = 19211;
                        if (type == 31) {
                            kind = 19212;
                        }
                        Particle particle = new Particle();
                        particle.init(kind, col, row, speed, extra);
                        // Particles are also kept in the effects array at index effectCount
                        // before the count is raised.
                        insertSprite(effects, particle, effectCount, effectCount);
                        effectCount++;
                        created = particle;
                        break;
                    }
                    case 33: {
                        created = new Sprite(40, type, col, row, extra);
                        break;
                    }
                    case 34: {
                        created = new Sprite(43, type, col, row, extra);
                        break;
                    }
                    case 35: {
                        type = 11;
                        created = new Sprite(44, type, col, row, extra);
                        break;
                    }
                    case 36: {
                        created = new Sprite(48, type, col, row, extra);
                        break;
                    }
                    case 38: {
                        created = new Sprite(50, type, col, row, extra);
                        break;
                    }
                    case 39: {
                        created = new Sprite(53, -1, col, row, extra);
                        break;
                    }
                    case 40: {
                        created = new Sprite(39, type, col, row, extra);
                        break;
                    }
                    case 41: {
                        Sprite.player = new LayoutConfig();
                        Sprite.player.configure(100, col, row, false, extra[0], extra[1]);
                        created = Sprite.player;
                        break;
                    }
                    case 42: {
                        created = new Sprite(54, type, col, row, extra);
                        break;
                    }
                    case 43: {
                        created = new Sprite(Sprite.BOSS, type, col, row, extra);
                        break;
                    }
                    case 45: {
                        created = new Sprite(55, type, col, row, extra);
                        break;
                    }
                    case 46: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 47:
                        if (extra[0] >= 6) {
                            created = new Sprite(136, type, col, row, extra);
                        } else {
                            created = new Sprite(111, type, col, row, extra);
                        }
                        break;
                    case 48: {
                        created = new Sprite(101, type, col, row, extra);
                        break;
                    }
                    case 49: {
                        created = new Sprite(57, type, col, row, extra);
                        break;
                    }
                    case 50: {
                        created = new Sprite(60, type, col, row, extra);
                        break;
                    }
                    case 54: {
                        created = new Sprite(133, type, col, row, extra);
                        break;
                    }
                    case 55: {
                        Particle particle = new Particle();
                        particle.load(2112, col, row, speed, extra);
                        created = particle;
                        break;
                    }
                    case 56: {
                        created = new Sprite(65, type, col, row, extra);
                        break;
                    }
                    case 57: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 58: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 59: {
                        created = new Sprite(17219, type, col, row, extra);
                        break;
                    }
                    case 101: {
                        created = new Sprite(19, -1, col, row, extra);
                        break;
                    }
                    case 102: {
                        created = new Sprite(20, -1, col, row, extra);
                        break;
                    }
                    case 104: {
                        created = new Sprite(24, type, col, row, extra);
                        break;
                    }
                    case 105:
                        created = new Sprite(25, type, col, row, extra);
                        break;
                    case 106: {
                        created = new Sprite(27, type, col, row, extra);
                        break;
                    }
                    case 107: {
                        created = new Sprite(28, type, col, row, extra);
                        break;
                    }
                    case 108:
                    case 113: {
                        // no object is created for these types
                        break;
                    }
                    case 109: {
                        created = new Sprite(35, type, col, row, extra);
                        break;
                    }
                    case 110: {
                        created = new Sprite(37, type, col, row, extra);
                        break;
                    }
                    case 112: {
                        created = new Sprite(41, type, col, row, extra);
                        break;
                    }
                    case 114: {
                        created = new Sprite(103, type, col, row, extra);
                        break;
                    }
                    case 115: {
                        // no object is created for this type
                        break;
                    }
                    case 116: {
                        // no object is created for this type
                        break;
                    }
                    case 117: {
                        created = new Sprite(119, type, col, row, extra);
                        break;
                    }
                    case 118: {
                        created = new Sprite(113, type, col, row, extra);
                        break;
                    }
                    case 119: {
                        created = new Sprite(118, type, col, row, extra);
                        break;
                    }
                    case 121: {
                        created = new Sprite(58, type, col, row, extra);
                        break;
                    }
                    case 122: {
                        created = new Sprite(59, type, col, row, extra);
                        break;
                    }
                    case 123: {
                        created = new Sprite(137, type, col, row, extra);
                        break;
                    }
                    default: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                }
                if (created == null) {
                    continue;
                }
                created.applyMask(flagsValue);
                created.frameStep = speed;
                // Only types below drawables.length get a default module. Each such type also
                // sets its bit in sheetLoadMask, so a type of 64 or more would wrap onto a lower bit.
                if (type < drawables.length) {
                    created.sheet = drawables[type];
                    sheetLoadMask |= 1L << type;
                }
                if (created != null) {
                    created.id = nextSpriteId++;
                }
            }
        } catch (Exception ex) {

        }
    }

    private static void updateModules() {
        // The last entry of tileSheets is left without a cache build or data release.
        for (int i = 0; i < tileSheets.length - 1; i++) {
            if (tileSheets[i] != null) {
                tileSheets[i].buildCache(0, 0, -1, -1);
                tileSheets[i].releaseData();
            }
        }
    }

    static boolean startTask(int index) {
        new StringBuffer().append("StartTask(").append(index).append(")").toString();
        if (!taskRunning) {
            taskRunning = true;
        }
        // A negative index clears the camera move but leaves taskRunning set, so stopTask still
        // does its teardown later.
        if (index < 0) {
            taskIndex = -1;
            taskCameraGoalX = 0;
            taskCameraGoalY = 0;
            taskCameraSteps = 0;
            return false;
        }
        taskIndex = 0;
        taskStart = 1;
        taskEnd = unpackUnsignedShort(taskData, taskStart);
        while (taskIndex < index) {
            taskIndex++;
            taskStart += 2 + taskEnd;
            taskEnd = unpackUnsignedShort(taskData, taskStart);
        }
        taskStart += 2;
        new StringBuffer().append("TaskLength: ").append(taskEnd).append(" bytes").toString();
        // After this line taskEnd is an absolute end offset rather than a length. Example: a
        // task body starting at offset 5 with length 12 ends at 17.
        taskEnd += taskStart;
        taskPos = taskStart;
        taskOpCount = 0;
        taskWaitTicks = 0;
        taskCameraGoalX = 0;
        taskCameraGoalY = 0;
        taskCameraSteps = 0;
        taskSprites = new Sprite[40];
        taskAnimBases = new int[32];
        taskCameraX = cameraX << 8;
        taskCameraY = cameraY << 8;
        taskSkippable = false;
        return true;
    }

    static void stopTask() {
        // Calling this twice does nothing the second time, because the teardown runs only while
        // taskRunning is set.
        if (!taskRunning) {
            return;
        }
        taskRunning = false;
        textBoxMode = -1;
        taskSprites = null;
        taskAnimBases = null;
        if (taskSkippable) {
            setSoftkeys(1019, -1);
        }
        taskSkippable = false;
        letterboxMode = 0;
    }

    private static void runScript() {
        if (taskPos == taskEnd && taskWaitTicks == 0) {
            stopTask();
            return;
        }
        if (taskCameraSteps > 0) {
            // Moves the camera 1/taskCameraSteps of the remaining distance per tick, so the last step
            // (taskCameraSteps == 1) lands exactly on the target. Example: camera at 0, target 256, 4
            // steps gives 64, then 128, then 192, then 256.
            taskCameraX = ((taskCameraSteps - 1) * taskCameraX + taskCameraGoalX) / taskCameraSteps;
            taskCameraY = ((taskCameraSteps - 1) * taskCameraY + taskCameraGoalY) / taskCameraSteps;
            taskCameraSteps--;
        }
        for (int i = 0; i < 40; i++) {
            Sprite sprite;
            if ((sprite = taskSprites[i]) != null && (sprite.flags & 536870912) == 0) {
                sprite.update();
                if ((sprite.flags & 134217728) != 0 && sprite.isAnimFinished()) {
                    sprite.applyAnimOffset();
                    sprite.animX = 0;
                    sprite.animY = 0;
                }
            }
        }
        while (true)

        {
            if (taskWaitTicks > 0) {
                taskWaitTicks--;
                return;
            }
            if (taskPos >= taskEnd) {
                break;
            }
            int instrStart = taskPos;
            // Every operand is read by advancing taskPos. The byte counts here must match the
            // task data exactly, or every later opcode in the task is misread.
            byte opcode = taskData[taskPos++];
            taskOpCount++;
            switch (opcode) {
                case 11: {
                    int camX = unpackUnsignedShort(taskData, taskPos);
                    taskPos += 2;
                    int camY = unpackUnsignedShort(taskData, taskPos);
                    taskPos += 2;
                    int speed = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Camera.MoveTo(").append(camX).append(", ").append(camY).append(", ")
                            .append(speed).append(");").toString();
                    // Targets are stored in 8.8 fixed point. A speed of 0 jumps the camera there
                    // at once, and taskCameraSteps stays 0.
                    taskCameraGoalX = camX << 8;
                    taskCameraGoalY = camY << 8;
                    if (speed == 0) {
                        taskCameraX = taskCameraGoalX;
                        taskCameraY = taskCameraGoalY;
                    }
                    taskCameraSteps = speed;
                    break;
                }
                case 21: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int group = taskData[taskPos++] & 0xFF;
                    int spriteType = taskData[taskPos++] & 0xFF;
                    int posX = unpackUnsignedShort(taskData, taskPos);
                    taskPos += 2;
                    int posY = unpackUnsignedShort(taskData, taskPos);
                    taskPos += 2;
                    int animIdx = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].New(").append(group).append(", ")
                            .append(spriteType).append(", ").append(posX).append(", ").append(posY).append(", ")
                            .append(animIdx).append(");").toString();
                    taskSprites[spriteIdx] = new Sprite(spriteType, posX, posY, animIdx);
                    if (spriteType == 0) {
                        taskSprites[spriteIdx].flags |= 67108864;
                    }
                    break;
                }
                case 22: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].Delete();").toString();
                    taskSprites[spriteIdx] = null;
                    break;
                }
                case 23: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int flagBits = unpackInt(taskData, taskPos);
                    taskPos += 4;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].AddFlags(0x")
                            .append(Integer.toHexString(flagBits)).append(");").toString();
                    taskSprites[spriteIdx].flags |= flagBits;
                    break;
                }
                case 24: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int flagBits = unpackInt(taskData, taskPos);
                    taskPos += 4;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].RemoveFlags(0x")
                            .append(Integer.toHexString(flagBits)).append(");").toString();
                    taskSprites[spriteIdx].flags &= ~flagBits;
                    break;
                }
                case 25: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int moduleX;
                    if ((moduleX = taskData[taskPos++] & 0xFF) == 255) {
                        moduleX = -1;
                    }
                    int moduleY;
                    if ((moduleY = taskData[taskPos++] & 0xFF) == 255) {
                        moduleY = -1;
                    }
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetModule(").append(moduleX)
                            .append(", ").append(moduleY).append(");").toString();
                    if (moduleX < 0 && moduleY < 0) {
                        taskSprites[spriteIdx].moduleMode = 0;
                    } else {
                        taskSprites[spriteIdx].moduleX = moduleX;
                        taskSprites[spriteIdx].moduleY = moduleY;
                        taskSprites[spriteIdx].moduleMode = -1;
                    }
                    break;
                }
                case 26: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int anim = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetAnim(").append(anim)
                            .append(");").toString();
                    taskSprites[spriteIdx].setAnim(anim);
                    break;
                }
                case 27: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int anim = taskData[taskPos++] & 0xFF;
                    int animSet = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetAnimEx(").append(anim)
                            .append(", ").append(animSet).append(");").toString();
                    taskSprites[spriteIdx].setAnim(anim + taskAnimBases[animSet]);
                    break;
                }
                case 29: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].ApplyAnimOff();").toString();
                    taskSprites[spriteIdx].applyAnimOffset();
                    break;
                }
                case 30: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int posX = unpackUnsignedShort(taskData, taskPos);
                    taskPos += 2;
                    int posY = unpackUnsignedShort(taskData, taskPos);
                    taskPos += 2;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetPos(").append(posX)
                            .append(", ").append(posY).append(");").toString();
                    taskSprites[spriteIdx].posX = posX << 8;
                    taskSprites[spriteIdx].posY = posY << 8;
                    break;
                }
                case 31: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int fx = unpackShort(taskData, taskPos);
                    taskPos += 2;
                    int fy = unpackShort(taskData, taskPos);
                    taskPos += 2;
                    if (taskSprites[spriteIdx].params == null) {
                        taskSprites[spriteIdx].params = new int[2];
                    }
                    taskSprites[spriteIdx].params[0] = fx << 8;
                    taskSprites[spriteIdx].params[1] = fy << 8;
                    break;
                }
                case 33: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    int palette = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetPalette(").append(palette)
                            .append(");").toString();
                    taskSprites[spriteIdx].palette = palette;
                    break;
                }
                case 41: {
                    int spriteIdx = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("WaitEndAnim(").append(spriteIdx).append(");").toString();
                    if (!taskSprites[spriteIdx].isAnimFinished()) {
                        taskPos = instrStart;
                        taskOpCount--;
                        return;
                    }
                    break;
                }
                case 42: {
                    int ticks = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Wait(").append(ticks).append(");").toString();
                    taskWaitTicks = ticks;
                    break;
                }
                case 43: {
                    int id = taskData[taskPos++] & 0xFF;
                    int arg = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("Event(").append(id).append(", ").append(arg).append(");")
                            .toString();
                    new StringBuffer().append("TriggerEvent(").append(id).append(", ").append(arg).append(")...")
                            .toString();
                    if (id == 20) {
                        nextLevel();
                    } else if (id == 0) {
                        switch (arg) {
                            case 0:
                                LayoutConfig.keyMask = 0;
                                break;
                            case 1:
                                LayoutConfig.keyMask = 294911;
                                break;
                            case 2:
                                Sprite.player.flags &= -8388609;
                                break;
                            case 3:
                                Sprite.player.flags |= 8388608;
                                break;
                            case 4:
                                LayoutConfig.keyMask = 0;
                                Sprite.player.flags &= -8388609;
                                break;
                            case 5:
                                Sprite.player.activate();
                                break;
                            case 6:
                                Sprite.player.deactivate();
                                break;
                        }
                    } else if (id == 4) {
                        switch (arg) {
                            case 0:
                                letterboxMode = 0;
                                letterboxTarget = 0;
                                letterboxHeight = 0;
                                break;
                            case 1:
                                letterboxTarget = 70;
                                letterboxMode = 1;
                                letterboxHeight = 70;
                                break;
                            case 2:
                                letterboxTarget = 70;
                                letterboxMode = 2;
                                break;
                            case 3:
                                letterboxTarget = 70;
                                letterboxMode = 3;
                                break;
                            case 4:
                                letterboxTarget = 50;
                                letterboxMode = 4;
                                letterboxHeight = 50;
                                break;
                            case 5:
                                letterboxTarget = 50;
                                letterboxMode = 5;
                                break;
                            case 6:
                                letterboxTarget = 50;
                                letterboxMode = 3;
                                break;
                        }
                    } else if (id == 3) {
                        killSpriteById(arg);
                    } else if (id == 6) {
                        Sprite target;
                        if ((target = findSpriteByKey(arg)) != null) {
                            target.trigger();
                        }
                    } else if (id == 11) {
                        setLayerPalettes(arg);
                    } else if (id == 12) {
                        fadePhase = 1;
                        fadePercent = 80;
                    } else if (id == 13) {
                        fadePhase = 3;
                        soundAvailable = true;
                    } else if (id == 14) {
                        fadePhase = 2;
                        vibraAvailable = true;
                    } else if (id == 2) {
                        cameraMode = arg;
                    } else if (id != 21
                            && id != 22
                            && id != 23
                            && id != 24
                            && id != 25) {

                        if (id == 26) {
                            textBoxMode = 1;
                        } else if (id == 15) {
                            startShake(arg);
                        } else if (id == 16) {
                            hudFlags = 0;
                        } else if (id == 17) {
                            hudFlags = 983055;
                        } else if (id == 18) {
                            if (arg == 0) {
                                Sprite.player.params[11] = 1;
                            } else if (arg == 1) {
                                Sprite.player.params[11] = 0;
                            }
                        } else if (id == 30) {
                            startLoading(9);
                            // Arguments below 10 are raised by 10, so 3 and 13 both give
                            // puzzleStep 13.
                            if (arg < 10) {
                                puzzleStep = arg + 10;
                            } else {
                                puzzleStep = arg;
                            }
                        } else if (id == 31) {
                            textBoxMode = 2;
                            textBoxTextId = arg;
                            LayoutConfig.keyMask = LayoutConfig.FIRE;
                            menuIndex = 0;
                            typewriterState = -1;
                        } else if (id == 32) {
                            Sprite.grantBonus(arg);
                        } else if (id == 19) {
                            taskSkippable = true;
                            setSoftkeys(1036, -1);
                        } else if (id == 35) {
                            playSound(arg);
                        } else if (id == 36) {
                            Sprite.player.params[45]++;
                        } else if (id == 40) {
                            lowerTargets();
                        } else if (id == 41) {
                            buildVersion = 1;
                        }
                    } else {
                        textBoxMode = 0;
                        textBoxTextId = arg;
                        textBoxStyle = id;
                        textBoxTicks = 0;
                    }
                    break;
                }
                case 46: {
                    int baseIdx = taskData[taskPos++] & 0xFF;
                    int baseValue = taskData[taskPos++] & 0xFF;
                    new StringBuffer().append("SetAnimBase(").append(baseIdx).append(", ").append(baseValue)
                            .append(");").toString();
                    taskAnimBases[baseIdx] = baseValue;
                    break;
                }
                default: {
                    new StringBuffer().append("ERROR !!! (Instr: ").append(taskOpCount).append(",  OpCodePos: ")
                            .append(taskPos).append("/").append(taskEnd).append(")").toString();
                    break;
                }
            }
            // Reaching the exact end of the task returns here. The next runScript call then sees
            // taskPos == taskEnd and stops the task once taskWaitTicks is zero.
            if (taskPos == taskEnd) {
                return;
            }
        }
    }

  private static int removedIdCount;

  static void killSpriteById(final int __spriteId) {
    Sprite __target;
    if ((__target = findSpriteByKey(__spriteId)) != null) __target.kill();
  }


  private static void lowerTargets() {
    for (int _i = 0; _i < spriteCount; _i++)
      if (sprites[_i].type == 18)
        sprites[_i].params[3] = -50;
  }

  private static void drawScriptText(final int __textId, final int __placement) {
    int _anchor = 0;
    int _x = 0;
    int _y = 0;
    if (__placement == 21) {
      _anchor = Graphics.TOP | Graphics.HCENTER;
      _x = 120;
      _y = 65;
    } else if (__placement == 22) {
      _anchor = Graphics.TOP | Graphics.HCENTER;
      _x = 120;
      _y = 65;
    } else if (__placement == 23) {
      _anchor = Graphics.HCENTER | Graphics.VCENTER;
      _x = 120;
      _y = 200;
    } else if (__placement == 24) {
      _anchor = Graphics.BOTTOM | Graphics.LEFT;
      _x = 8;
      _y = 330;
    } else if (__placement == 25) {
      _anchor = Graphics.BOTTOM | Graphics.RIGHT;
      _x = 232;
      _y = 330;
    }
    // Only while textBoxMode is 0, the text fades in steps. Ticks 0-2 give alpha 8, 3-5 give 7
    // and 6-8 give 6. From tick 9 on it is fully opaque at 0.
    if (textBoxMode == 0) {
      if (textBoxTicks < 9)
        font.setPalette(8 - textBoxTicks / 3);
      else if (textBoxTicks >= 9) font.setPalette(0);
    }
    font.drawTextBox(g, getString(__textId), _x, _y, 232, _anchor);
  }

  // Reveals the text word by word; a new line starts once the shown part no longer fits.
  private static void drawTypewriterText(final String __text, final int __x, final int __y, final int __w, final int __clipWidth, final int __type) {
    int _nextWordLen = 3;
    // typewriterState drives the reveal. At -1 the text grows word by word. At 0 the line is full and
    // waits. At 1 the shown part restarts after the last shown character.
    if (typewriterEnd < __text.length() - 1 && menuIndex < menuItemHeight) {
      for (int _i = typewriterEnd + 1; _i < __text.length(); _i++) {
        if (__text.charAt(_i) == ' ' || __text.charAt(_i) == '/' || __text.charAt(_i) == '-' || __text.charAt(_i) == '\n' || _i == __text.length() - 1) {
          _nextWordLen = _i - typewriterEnd;
          if (_i == __text.length() - 1) _nextWordLen = _i - typewriterEnd + 1;
          break;
        }
      }
      if (typewriterState < 0) {
        typewriterEnd += _nextWordLen;
        if (typewriterEnd > __text.length() - 1) typewriterEnd = __text.length();
        if (font.measureHeight(__text.substring(typewriterStart, typewriterEnd), __w) > 44) {
          typewriterState = 0;
          typewriterEnd -= _nextWordLen;
        }
      } else if (typewriterState == 1) {
        typewriterState =  -1;
        typewriterStart = ++typewriterEnd;
        // Clamps so that typewriterStart and typewriterEnd never pass the last character.
        if (typewriterStart >= __text.length()) typewriterStart = typewriterEnd = __text.length() - 1;
      }
    } else {
      menuIndex = menuItemHeight;
      textBoxMode =  -1;
      typewriterState =  -1;
    }
    g.setClip(__x, __y - 4, __clipWidth, 50);
    font.drawTextBox(g, __text.substring(typewriterStart, typewriterEnd), __x, __y, __w, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 240, 400);
  }

  
  private static void drawBackground() {
    overlayLayer.drawAnimFrame(g, 1, 0, 120, 200, 0, 0, 0);
  }

  
  private static boolean hasRemaining() {
    // True only while currentLevel is positive.
    return currentLevel > 0;
  }

  private static void drawFrame() {
    if (11 == screen || 11 == previousScreen) {
      render();
      drawDriftParticles(driftParticles);
      drawFadeLayer();
      g.setColor(0);
      g.setClip(0, 0, 240, 400);
      g.fillRect(0, 0, 240, 70);
      g.fillRect(0, 330, 240, 70);
    } else if (18 == screen || 18 == previousScreen) {
      g.setColor(0);
      g.setClip(0, 0, 240, 400);
      g.fillRect(0, 0, 240, 400);
    }
    font.setPalette(0);
    font.drawString(g, getString(1028), 120, 60, Graphics.HCENTER | Graphics.VCENTER);
  }

  // Approximates sqrt(a * a + b * b) with shifts only.
  static int approxMagnitude(final int __a, final int __b) {
    final int _HALF_SHIFT = 1;
    final int _QUARTER_SHIFT = 2;
    final int _ABS_A = __a >= 0 ? __a : __a * ( -1);
    final int _ABS_B = __b >= 0 ? __b : __b * ( -1);
    final int _MIN = _ABS_A > _ABS_B ? _ABS_B : _ABS_A;
    // Branchless approximation of sqrt(a*a + b*b), taken as larger + smaller - smaller/2 -
    // smaller/4 + smaller/8, which is sum - 5/8 of the smaller. _MIN holds the smaller
    // magnitude. Example: a=3, b=4 gives 7 - 1 - 0 + 0 = 6, while the exact value is 5. Shifts
    // truncate, so small inputs lose the most.
    return _ABS_A + _ABS_B - (_MIN >> _HALF_SHIFT) - (_MIN >> _QUARTER_SHIFT) + (_MIN >> 3);
  }

  // Draws a translucent rectangle as rows of a one pixel high RGB image.
  private static void fillTintedRows(final Graphics g, final int x, final int y, final int w, final int h, final int rc, final int gc, final int bc, final int opacityPercent, final boolean f) {
    final int alpha = (opacityPercent * 255) / 100;
    if (tintRowPixels == null || tintRowPixels.length < w) {
      tintRowPixels = new int[w];
    }
    final int bufferLength = tintRowPixels.length;
    final int line = (alpha << 24) + (rc << 16) + (gc << 8) + bc;
    for (int i = 0; i < bufferLength; i++) {
      if (tintRowPixels[i] == line) {
        break;
      } else {
        tintRowPixels[i] = line;
      }
    }
    tintRowImage = Image.createRGBImage(tintRowPixels, w, 1, true);
    for (int i = 0; i < h; i++) {
      g.drawRegion(tintRowImage, 0, 0, w, 1, 0, x, y + i, 0);
    }
  }

  
  private static void fillAlphaRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb, final int opacityPercent, final boolean f) {
    if (w <= 0 || h <= 0) return;
    else {
      final int red = (argb >> 16) & 0xff;
      final int green = (argb >> 8) & 0xff;
      final int blue = argb & 0xff;
      fillTintedRows(g, x, y, w, h, red, green, blue, opacityPercent, false);
    }
  }

  
  private static void fillTintedRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb, final int opacityPercent) {
    final int red = (argb >> 16) & 0xff;
    final int green = (argb >> 8) & 0xff;
    final int blue = argb & 0xff;
    fillTintedRows(g, 0, y, 240, h, red, green, blue, opacityPercent, true);
  }

  private static void drawOverlay(final Graphics g, final int opacityPercent, final int color) {
    GameCanvas.g.setClip(0, 0, 240, 400);
    if (opacityPercent == 0) return;
    else if (opacityPercent == 100) {
      fillRect(color, 0, 0, 240, 400);
    } else fillAlphaRect(g, 0, 0, 240, 400, color, opacityPercent, false);
  }

  private static void updateTransition() {
    // Phase 2 raises fadePercent by one per frame up to 100 on boards 7 and 8, or 60 otherwise, and
    // then holds in phase 1. Phase 3 lowers it back to 0 and then ends in phase 0. drawFadeLayer
    // uses fadePercent as the overlay percentage.
    switch (fadePhase) {
    case 2:
      int _maxOpacity;
      if (screen == 7 || screen == 8) _maxOpacity = 100;
      else _maxOpacity = 60;
      if (fadePercent < _maxOpacity) fadePercent++;
      else fadePhase = 1;
      break;
    case 3:
      if (fadePercent > 0) fadePercent--;
      else fadePhase = 0;
      break;
    default:
      break;
    }
  }

  
  private static void drawFadeLayer() {
    if (fadePhase != 0) {
      if (screen == 8) drawOverlay(g, fadePercent, 16777215);
      else {
        drawOverlay(g, fadePercent, 21);
        for (int _i = 0; _i < drawListSize; _i++) {
          Sprite _obstacle = drawList[_i];
          if (_obstacle.kind == 60) _obstacle.draw(g);
        }
      }
    }
  }

  private static void drawSprites() {
    if (digitSprites == null) return;
    for (int _i = 0; _i < digitSpriteCount; _i++) {
      if (digitSprites[_i].type != 19211 || digitSprites[_i].type == 19211 && digitSprites[_i].state == 7) digitSprites[_i].draw(g);
    }
    for (int _i = 0; _i < drawListSize; _i++) {
      Sprite _obstacle = drawList[_i];
      if (_obstacle.type == 7 || _obstacle.type == 8 || (_obstacle.parent != null && _obstacle.parent.type == 48 && (_obstacle.state != 6 || (_obstacle.state == 6 && _obstacle.subState != 5)))) _obstacle.draw(g);
    }
  }

  
  private static void setSoftkeys(final int _leftTextId, final int _rightTextId) {
    pauseAvailable = false;
    final int __text1 = softkeyState(_leftTextId);
    final int __text2 = softkeyState(_rightTextId);
    int __type = -1;
    if (__text1 != -1) {
      pauseAvailable = true;
      __type = 1;
    }
    if (__text2 != -1) __type = __type != -1 ? 6 : 5;
    touchControls.setStates(__type, __text1, -1, __text2);
  }

  
  static void beginEndSequence() {
    if (screen == 5 || screen == 9) {
      fadePercent = 50;
      fadePhase = 2;
      stopTask();
      setMenuState(8);
    }
  }

  
  static void beginBonus() {
    if (screen == 5) {
      fadePercent = 50;
      fadePhase = 2;
      // fadePercent was just set to 50, so this passes 50.
      resetKeyState(294911, 100 - fadePercent);
      setMenuState(7);
      // unlockedLevels is raised to at least currentLevel + 1 and then capped at 9 before saving.
      if (unlockedLevels < 0 + currentLevel + 1) unlockedLevels = 0 + currentLevel + 1;
      if (unlockedLevels >= 10) unlockedLevels = 9;
      saveGame();
    }
  }

  private static void drawResults() {
    if (repaintAll) {
      drawBackground();
      font.drawString(g, getString(1017), 120, 20, Graphics.TOP | Graphics.HCENTER);
      if (resultsTimer >= 0) {
        g.setColor(-1);
        g.drawRect(15, 74, 210, 83);
        fillAlphaRect(g, 16, 75, 208, 82, 2630944, 50, false);
        font.drawString(g, getString(1040), 20, 80, Graphics.TOP | Graphics.LEFT);
        // levelSeconds is shown as two-digit minutes and seconds. Example: 125 gives "02:05".
        font.drawString(g, (levelSeconds / 60 < 10 ? "0" : "") + (levelSeconds / 60) + ":" + ((levelSeconds % 60 < 10 ? "0" : "") + (levelSeconds % 60)), 220, 80, Graphics.TOP | Graphics.RIGHT);
        // Rows appear one at a time as resultsTimer passes 5, 10, 15 and 20.
        if (resultsTimer >= 5) {
          font.drawString(g, getString(1041), 20, 100, Graphics.TOP | Graphics.LEFT);
          font.drawString(g, formatNumber(Sprite.player.params[45]), 220, 100, Graphics.TOP | Graphics.RIGHT);
          if (resultsTimer >= 10) {
            font.drawString(g, getString(1080), 20, 120, Graphics.TOP | Graphics.LEFT);
            font.drawString(g, formatNumber(Sprite.player.params[44]), 220, 120, Graphics.TOP | Graphics.RIGHT);
            if (resultsTimer >= 15) {
              font.drawString(g, getString(1086), 20, 140, Graphics.TOP | Graphics.LEFT);
              font.drawString(g, formatNumber(retryCount), 220, 140, Graphics.TOP | Graphics.RIGHT);
              if (resultsTimer >= 20) {
                g.setColor(-1);
                g.drawRect(15, 196, 210, 17);
                fillAlphaRect(g, 16, 197, 208, 15, 1193046, 40, false);
                font.drawString(g, getString(1043), 20, 200, Graphics.TOP | Graphics.LEFT);
                font.drawString(g, formatNumber(levelScore), 220, 200, Graphics.TOP | Graphics.RIGHT);
              }
              // The prompt blinks on the counter: visible while resultsTimer % 10 is 0-4.
              if (newBestScore && resultsTimer % 10 < 5) {
                font.drawString(g, getString(1044), 120, 240, Graphics.TOP | Graphics.HCENTER);
              }
            }
          }
        }
      }
      font.drawString(g, getString(1021), 120, 280, Graphics.TOP | Graphics.HCENTER);
    }
  }

  
  private static void drawBlinkPrompt() {
    if (repaintAll) {
      g.setClip(0, 0, 240, 400);
      g.setColor(0);
      g.fillRect(0, 0, 240, 400);

      font.setPalette(3);
      font.drawTextBox(g, getString(1069), 120, 133, 240, Graphics.TOP | Graphics.HCENTER);

      if (frameCount % 10 < 5) {
        font.setPalette(0);
        font.drawString(g, getString(1021), 120, promptY, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  private static void resetGame() {
    visibleSprites = new Sprite[300];
    visibleSpriteCount = 0;
    drawList = new Sprite[150];
    drawListSize = 0;
    effects = new Particle[50];
    effectCount = 0;
    sprites = null;
    spriteCount = 0;


    levelScore = 0;
    digitSprites = null;
    powerUpAnim = 0;

    releaseSelected();
    textBoxTicks = 0;
    textBoxMode =  -1;
    resetCursor();

    Sprite.reset();
    LayoutConfig.reset();
    Sprite.reset();

    gameSpeed = 1;
    cameraMode = 0;
    letterboxHeight = 0;
    letterboxMode = 0;
    fadePhase = 0;
    fadePercent = 0;
    shakeFrame = 0;
    shakeDuration = 0;
    shaking = false;
    shakeX = 0;
    shakeY = 0;
    hudFlags = 983055;
    nextSpriteId = 0;
    cameraX = 0;
    cameraY = 0;
    cameraSpeedX = 0;
    cameraSpeedY = 0;
    cameraStepX = 0;
    cameraStepY = 0;

    digitSpriteCount = 0;
    textBoxTicks = 0;
    alertTimer =  -1;
    driftParticles = null;
    gameActive = false;
  }

  private static void resetCursor() {
    menuIndex = 0;
    typewriterStart = 0;
    typewriterEnd = 0;
    typewriterState =  -1;
  }

  
  static void releaseSelected() {
    if (heroSprite != null) {
      heroSprite.state = 0;
      heroSprite.deactivate();
      heroSprite = null;
    }
  }

  private static void restoreState() {
    releaseSelected();
    resetGame();
    if (checkpointLevel != currentLevel || checkpointSprites == null) loadGame(true);
    loadSpriteDefinitions(spriteDefinitions);

    sortSprites(0);
    if (checkpointLevel == currentLevel && checkpointSprites != null) {
      for (int _i = 0; _i < checkpointRemovedCount; _i++) removedIds[_i] = checkpointRemovedIds[_i];
      removedIdCount = checkpointRemovedCount;
      for (int _i = 0; _i < spriteCount; _i++) {
        for (int _j = 0; _j < checkpointSpriteCount; _j++) {
          if (checkpointSprites[_j][0] == sprites[_i].id) {
            sprites[_i].restore(checkpointSprites[_j]);
            break;
          }
        }
        for (int _j = 0; _j < removedIdCount; _j++) {
          if (removedIds[_j] == sprites[_i].id) {
            removeSprite(sprites[_i]);
            break;
          }
        }
      }
      // Slot order must mirror saveState exactly. Slots 26-29 map to cameraMinX, cameraMaxX, cameraMinY and
      // cameraMaxY.
      LayoutConfig.panelX = checkpointState[0];
      LayoutConfig.panelY = checkpointState[1];
      LayoutConfig.panelW = checkpointState[2];
      LayoutConfig.panelH = checkpointState[3];
      LayoutConfig.flipH = checkpointState[4] != 0;
      LayoutConfig.flipV = checkpointState[5] != 0;
      LayoutConfig.margin = checkpointState[6];
      LayoutConfig.centered = checkpointState[7] != 0;
      cameraMode = checkpointState[8];
      letterboxHeight = checkpointState[9];
      letterboxMode = checkpointState[10];
      fadePhase = checkpointState[11];
      fadePercent = checkpointState[12];
      shakeFrame = checkpointState[13];
      shakeDuration = checkpointState[14];
      shaking = checkpointState[15] != 0;
      shakeX = checkpointState[16];
      shakeY = checkpointState[17];
      hudFlags = checkpointState[18];
      nextSpriteId = checkpointState[19];
      cameraX = checkpointState[20];
      cameraY = checkpointState[21];
      cameraSpeedX = checkpointState[22];
      cameraSpeedY = checkpointState[23];
      cameraStepX = checkpointState[24];
      cameraStepY = checkpointState[25];
      cameraMaxX = checkpointState[27];
      cameraMaxY = checkpointState[29];
      cameraMinX = checkpointState[26];
      cameraMinY = checkpointState[28];
    }
    Sprite.player.sheet.setPalette(0);

    if (!isChaseLevel()) remapColors();


    if (checkpointLevel != currentLevel || checkpointSprites == null) centerCamera();

    gameOverWipe = 0;
    blackFrames = 2;
    update();
  }
  /**
   * Gives the rebuilt objects the palette of the level's theme (LevelTheme.current, chosen by
   * level number while loading).
   */
  private static void remapColors() {
    for (int _i = 0; _i < spriteCount; _i++) sprites[_i].palette = LevelTheme.current;
  }

  public static void saveState() {
    checkpointLevel = currentLevel;
    checkpointSpriteCount = 0;

    checkpointSprites = new int[600][];
    for (int _i = 0; _i < spriteCount; _i++) if (sprites[_i].isPersistent()) {
      checkpointSprites[checkpointSpriteCount] = sprites[_i].snapshot();
      checkpointSpriteCount++;
    }

    // checkpointRemovedIds must be at least removedIdCount long.
    for (int _i = 0; _i < removedIdCount; _i++) checkpointRemovedIds[_i] = removedIds[_i];

    checkpointRemovedCount = removedIdCount;
    alertTimer = 0;

    // checkpointState is cleared first and assigned only after the array is complete.
    checkpointState = null;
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
    array[9] = letterboxHeight;
    array[10] = letterboxMode;
    array[11] = fadePhase;
    array[12] = fadePercent;
    array[13] = shakeFrame;
    array[14] = shakeDuration;
    array[15] = shaking ? 1 : 0;
    array[16] = shakeX;
    array[17] = shakeY;
    array[18] = hudFlags;
    array[19] = nextSpriteId;
    array[20] = cameraX;
    array[21] = cameraY;
    array[22] = cameraSpeedX;
    array[23] = cameraSpeedY;
    array[24] = cameraStepX;
    array[25] = cameraStepY;

    array[27] = cameraMaxX;
    array[29] = cameraMaxY;
    array[26] = cameraMinX;
    array[28] = cameraMinY;
    checkpointState = array;
  }

  
  private static void clearSaveData() {
    checkpointSprites = null;
    removedIdCount = 0;
    checkpointSpriteCount = 0;
    checkpointRemovedCount = 0;
    checkpointState = null;
  }

  
  private static void checkCheat() {
    if (cheatSubmitted) {
      cheatInput = "";
      for (int _i = 0; _i < cheatDigitCount - 1; _i++) cheatInput += Integer.toString(cheatDigits[_i]);
      cheatDigitCount = 0;
      cheatSubmitted = false;
    }
    for (int _i = 0; _i < cheatCodes.length; _i++) {
      if (cheatInput.equals(cheatCodes[_i])) {
        cheatValue = cheatValue ^ (1 << _i);
        cheatInput = "";
      }
    }
  }

  /**
   * Starts the "more games" module once the texts are in, so the main menu knows at once
   * whether to offer its entry.
   */
  private static void prepareMenus() {
    GameScreen.startGame(GloftMUM3.instance);
  }

  private static String[] readStringArray(final DataInputStream __is) {
    try {
      final short __length;
      if ((__length = readShort(__is)) < 0) return null;
      final String[] _r = new String[__length];
      for (int _i = 0; _i < _r.length; _i++) _r[_i] = __is.readUTF();
      return _r;
    } catch (final Exception e) {
      return null;
    }
  }

  
  private static String getString(final int __id) {
    // Ids from 2000 index puzzleTexts, ids from 1000 index menuTexts, and ids 0-999 index levelTexts. An id
    // past the end of its table returns null.
    if (__id >= 2000) {
      final int __index;
      if ((__index = __id - 2000) < puzzleTexts.length) return puzzleTexts[__index];
    } else if (__id >= 1000) {
      final int __index;
      if ((__index = __id - 1000) < menuTexts.length) return menuTexts[__index];
    } else if (__id >= 0 && __id < levelTexts.length) return levelTexts[__id];

    return null;
  }

  
  private static void openDialog(final int __subState) {
    puzzleState = __subState;
    repaintAll = true;
  }

  
  private static void clearCaches() {
    boardCells = null;
    visitedCells = null;
    pathDirections = null;
    bubbles = null;

    puzzleSolved = false;
  }

  private static void clearMenus() {
    puzzleTexts = null;
    Layer.freeCache(4);

    cellSprite = null;
    cursorSprite = null;
    solveSprite = null;
    finishSprite = null;
  }

  
  private static void drawMessageBox(final String __msg) {
    g.setColor(-16777216);
    final int __boxHeight = font.measureHeight(__msg, 230) + 8;
    if (wasTouchInRect(0, 200 - __boxHeight / 2, 240, __boxHeight)) {
      GloftMUM3.gameCanvas.keyPressed(-5);
      GloftMUM3.gameCanvas.keyReleased(-5);
      repaintAll = true;
    }
    g.drawRect(0, 200 - __boxHeight / 2 - 1, 240, __boxHeight + 1);
    fillTintedRect(g, 0, 200 - __boxHeight / 2, 240, __boxHeight, 5409140, 75);
    font.drawTextBox(g, __msg, 120, 200, 230, Graphics.HCENTER | Graphics.VCENTER);
  }

  // Sets up the path puzzle board for the current challenge step.
  private static void initBoard() {
    // puzzleStep must be 10 to 17, because boardSizes holds eight column/row pairs. Example:
    // step 12 gives index 2, so 5 columns by 4 rows.
    final int index = puzzleStep - 10;
    boardCols = boardSizes[index << 1];
    boardRows = boardSizes[(index << 1) + 1];
    // Caps the path length by the longer axis. Example: 5x4 gives (5-1)*4 = 16 moves, so
    // pathDirections gets 17 slots.
    maxPathSteps = boardCols >= boardRows ? (boardCols - 1) * boardRows : boardCols * (boardRows - 1);
    boardLeft = 41 + (6 - boardCols) * 13;
    boardTop = 120 + (4 - boardRows) * 13;
    boardCells = new byte[boardCols * boardRows];
    visitedCells = new boolean[boardCols * boardRows];
    pathDirections = new byte[maxPathSteps + 1];
    for (int _y = 0; _y < boardRows; _y++) {
      for (int _x = 0; _x < boardCols; _x++) {
        final int __cellOfs = _y * boardCols + _x;
        int __rnd1 = randomInRange(0, 3);
        int __rnd2 = randomInRange(0, 3);
        if (__rnd1 == __rnd2) __rnd2 = (__rnd2 + 1) % 4;
        boardCells[__cellOfs] = (byte) (1 << __rnd1 | 1 << __rnd2);
      }
    }
    pathStepCount = 0;
    pathDirections[pathStepCount++] = 1;
    searchPath(0, 0, pathStepCount, boardCols - 1, boardRows - 1);
    pathDirections[pathStepCount++] = 1;
    // Walk the carved path and store its direction bits in the cells it crosses.
    int x = 0;
    int y = 0;
    for (int i = 1; i < pathStepCount; i++) {
      int mask = rotateNibble(pathDirections[i - 1], 2);
      mask |= pathDirections[i];
      boardCells[y * boardCols + x] = (byte) mask;
      if (pathDirections[i] == 2) x--;
      else if (pathDirections[i] == 8) x++;
      else if (pathDirections[i] == 4) y--;
      else if (pathDirections[i] == 1) y++;
    }
    clearVisited();
    for (int _i = 0; _i < boardRows * boardCols; _i++) boardCells[_i] = rotateNibble(boardCells[_i], randomInRange(0, 4));
    cursorRow = 0;
    cursorCol = 0;
    prevCursorRow = 0;
    prevCursorCol = 0;
    clearVisited();
    moveAndCheck(boardCols - 1, boardRows - 1, 1, 0, 0, 4);
    moveAndCheck(0, 0, 4, boardCols - 1, boardRows - 1, 1);
    openDialog(0);
    puzzleTextId = 2004;
  }

    private static int cellCol;
    private static int cellRow;
    private static int cellCode;

    /**
     * Randomized depth-first search for a path to the target cell; the direction bit taken
     * at each step is stored in pathDirections.
     */
    private static boolean searchPath(int col, int row, int pathLen, int targetCol, int targetRow) {
        if (pathLen >= maxPathSteps) return false;
        if (col < 0 || col >= boardCols || row < 0 || row >= boardRows) return false;
        if (visitedCells[row * boardCols + col]) return false;

        if (col == targetCol && row == targetRow) {
            pathStepCount = pathLen;
            return true;
        }

        byte mask = (byte) (1 << randomInRange(0, 3));
        visitedCells[row * boardCols + col] = true;
        for (int dir = 0; dir < 4; dir++) {
            switch (mask) {
                case 8:
                    if (searchPath(col + 1, row, pathLen + 1, targetCol, targetRow)) {
                        // Written while the recursion unwinds, so pathDirections[k] ends up holding
                        // the direction taken from the k-th cell of the found path.
                        pathDirections[pathLen] = mask;
                        return true;
                    }
                    break;
                case 2:
                    if (searchPath(col - 1, row, pathLen + 1, targetCol, targetRow)) {
                        pathDirections[pathLen] = mask;
                        return true;
                    }
                    break;
                case 4:
                    if (searchPath(col, row - 1, pathLen + 1, targetCol, targetRow)) {
                        pathDirections[pathLen] = mask;
                        return true;
                    }
                    break;
                case 1:
                    if (searchPath(col, row + 1, pathLen + 1, targetCol, targetRow)) {
                        pathDirections[pathLen] = mask;
                        return true;
                    }
                    break;
            }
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
        if (puzzleTextId != -1) {
            if (wasTouchInRect(65, 350, 175, 50)) {
                GloftMUM3.gameCanvas.keyPressed(-5);
                GloftMUM3.gameCanvas.keyReleased(-5);
                repaintAll = true;
            }
            g.setColor(0);
            g.fillRect(0, 350, 240, 50);
            selectedSprite.sheet.drawModule(g, 91, 0, 400, 0);
            selectedSprite.sheet.drawModule(g, 94, 240, 395, 0);
            drawTypewriterText(getString(puzzleTextId), 65, 355, 125, 130, 50);
            // The softkey animation shows at once when typewriterState is 0, otherwise only after
            // menuIndex reaches menuItemHeight.
            if (menuIndex >= menuItemHeight || typewriterState == 0) {
                if (typewriterState == 0) {
                    hudSprite.setAnim(0);
                } else {
                    hudSprite.setAnim(4);
                }
                hudSprite.sheet.drawAnimFrame(g, hudSprite.anim, hudSprite.frame, 220, 400, 0, 0, 0);
                hudSprite.update();
            }
        }
    }

    private static void drawPuzzleTimerBar() {
        drawSprite(g, cellSprite, 25, 121, 143);
        if (puzzleState != 0) {
            font.drawString(g, getString(2016), 59, 20, Graphics.TOP | Graphics.RIGHT);
            g.setColor(16770048);
            g.fillRect(62, 22, 162, 8);
            g.setColor(4399623);
            g.fillRect(63, 23, 160, 6);
            // remaining time out of 50000 ms, scaled to the 160 px bar
            int fill = (int) ((50000L - puzzleTimeMs) * 160L / 50000L);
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
        int sf = (off >= 0) ? off + 26 : 0;
        if (visited && sf != 0) {
            drawSprite(g, cellSprite, sf, boardLeft + col * 26, boardTop + row * 26);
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
            drawSprite(g, cellSprite, off, boardLeft + col * 26, boardTop + row * 26);
        }
    }

    private static void drawBoard() {
        int index = 0;
        for (int r = 0; r < boardRows; r++) {
            for (int c = 0; c < boardCols; c++) {
                if (wasTouchInRect(boardLeft, boardTop + 12, boardCols * 26, boardRows * 26)) {
                    GloftMUM3.gameCanvas.keyPressed(-5);
                    GloftMUM3.gameCanvas.keyReleased(-5);
                    repaintAll = true;
                }
                drawCellTile(r, c, boardCells[index]);
                index++;
            }
        }
        drawSprite(g, solveSprite, 50, boardLeft + 79, boardTop + 20);
        drawSprite(g, finishSprite, 52, boardLeft + boardCols * 26 - 77, boardTop + boardRows * 26 - 84);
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
            if (visitedCells[index]) return false;
            visitedCells[index] = true;
            switch (cellCode) {
                case 8:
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

    private static boolean moveAndCheck(int col, int row, int code,
                                        int targetCol, int targetRow, int targetCode) {
        setCursor(col, row, code);
        while (stepPath()) { }
        return cellCol == targetCol && cellRow == targetRow && cellCode == targetCode;
    }

    private static int pathDirection(int col, int row, int used) {
        byte remaining = boardCells[row * boardCols + col];
        return (used < (remaining & ~used)) ? 2 : 3;
    }

    /**
     * Bubbles are packed as column << 24 | angle << 16 | height << 8 | size.
     */
    private static void spawnBubble() {
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] == 0) {
                int column    = randomInRange(0, 11) & 0xFF;
                int angle       = randomInRange(0, 256) & 0xFF;
                int size    = randomInRange(0, 5) & 0xFF;
                bubbles[i] = ((column << 24) | (angle << 16) | size);
                return;
            }
        }
    }

    private static void updateBubbles() {
        g.setClip(0, 0, 240, 400);
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] != 0) {
                int column    = bubbles[i] >>> 24;
                int angle       = (bubbles[i] >> 16) & 0xFF;
                int y       = (bubbles[i] >> 8)  & 0xFF;
                int size    = bubbles[i] & 0xFF;

                drawArcColor(column * 240 / 10 + (sinDegrees(90 - angle) * (size + 5) >> 8), 400 - y * 400 / 100,
                        4 + size * 2, 4 + size * 2, 0, 360, 0xFFFFFF);

                int nextY = y + (4 + size);
                int nextX = (angle + 30) % 256;
                if (nextY > 100) {
                    bubbles[i] = 0;
                } else {
                    bubbles[i] = ((column & 0xFF) << 24) | ((nextX & 0xFF) << 16) | ((nextY & 0xFF) << 8) | (size & 0xFF);
                }
            }
        }
    }

    /**
     * Five ints per particle, followed by three trailing values stored from the end of the array.
     */
    static int[] createDriftParticles(int count, int pX, int pY, int strength, int life) {
        int[] data = new int[3 + count * 5];
        for (int i = 0, end = count * 5; i < end; i += 5) {
            data[i]     = randomInRange(0, 240);
            data[i + 1] = randomInRange(0, 400);
            data[i + 2] = randomInRange(-2, 2);
            data[i + 3] = randomInRange(3, 9);
            data[i + 4] = randomInRange(1, 3);
        }
        setFromEnd(data, 0, 5);
        setFromEnd(data, 1, 240);
        setFromEnd(data, 2, 400);
        return data;
    }

    private static void drawDriftParticles(int[] data) {
        // Nothing is drawn for a null array or unless currentLevel is 7 or 8.
        if (data == null || !hasDriftParticles()) return;
        // Skips the three trailing values written by createDriftParticles.
        int end = data.length - 3;
        g.setColor(0xFFFFFF);
        int x0 = clipRect[0];
        int y0 = clipRect[1];
        for (int i = 0; i < end; i += 5) {
            int px = data[i];
            int py = data[i + 1];
            boolean hidden = false;
            if (Sprite.focusSprite != null && Sprite.boxesOverlap(clipRect, Sprite.focusSprite.bbox)) {
                int bx = (Sprite.focusSprite.bbox[0] - x0) >> 8;
                int by = (Sprite.focusSprite.bbox[1] - y0) >> 8;
                hidden = Sprite.containsPoint(px, py, bx, bx + Sprite.focusSprite.size[0],
                        by, by + Sprite.focusSprite.size[1]);
                // inside the focused sprite, a particle is still drawn over its attached sprite
                if (hidden && Sprite.focusSprite.linked != null) {
                    bx = (((Sprite) Sprite.focusSprite.linked).bbox[0] - x0) >> 8;
                    by = (((Sprite) Sprite.focusSprite.linked).bbox[1] - y0) >> 8;
                    hidden = !Sprite.containsPoint(px, py, bx, bx + ((Sprite) Sprite.focusSprite.linked).size[0],
                            by, by + ((Sprite) Sprite.focusSprite.linked).size[1]);
                }
            }
            if (!hidden) g.fillRect(px, py, data[i + 4], data[i + 4]);
        }
    }

    private static void setFromEnd(int[] arr, int distance, int value) {
        arr[arr.length - 1 - distance] = value;
    }

    private static int getFromEnd(int[] arr, int distance) {
        return arr[arr.length - 1 - distance];
    }

    static boolean hasDriftParticles() {
        return 7 == currentLevel || 8 == currentLevel;
    }

    private static void drawAbout() {
        if (redrawBackground) {
            touchControls.layoutButtons(4, 0, 0, 0, 0, 0);
            redrawBackground = false;
        }

        drawBackground();

        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 240, 365);
        font.setPalette(0);
        font.drawTextBox(g, messageText, 120, 365 - messageY, 240, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 240, 400);

        g.setClip(0, 0, 240, 40);
        fillRect(0, 0, 0, 240, 40);
        g.setClip(0, 320, 240, 80);
        fillRect(0, 0, 320, 240, 80);
        g.setClip(0, 0, 240, 400);

        // touching the top or bottom band changes the scroll speed
        if (wasTouchInRect(0, 0, 240, 40)) {
            messageStep += messageSpeed / 2;
        } else if (wasTouchInRect(0, 320, 240, 80)) {
            messageStep -= messageSpeed / 2;
        }

        messageY += messageStep;
        if (messageY <= 0) messageY = messageX + 400 - 2;
        if (messageY - 400 >= messageX) messageY = 2;

        touchControls.paintControls(g);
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
        if (redrawBackground) {
            if (messageVisible) {
                touchControls.layoutButtons(2, 120, 200, 200, 120, 2);
            } else {
                touchControls.layoutButtons(3, 120, 180, 160, 140, 2);
            }
            menuCursor = 0;
            touchControls.setLabel(getString(1023));
            redrawBackground = false;
        }

        if (messageVisible) {
            drawFrame();
            touchControls.setButtonImages(0,
                    new StringBuffer().append(getString(1055)).append("|").toString(),
                    getString(1057), getString(1058), -1, -1, soundEnabled);
            touchControls.setButtonImages(1,
                    new StringBuffer().append(getString(1056)).append("|").toString(),
                    getString(1057), getString(1058), -1, -1, vibrationEnabled);
        } else {
            drawBackground();
            // three visible entries around the current one, wrapping at both ends
            for (int i = menuCursor - 1; i <= menuCursor + 1; i++) {
                if (i == -1) {
                    wrapOffset = menuEntries.length;
                } else if (i == menuEntries.length) {
                    wrapOffset = -i;
                }

                if (i == menuCursor) {
                    switch (menuEntries[i + wrapOffset]) {
                        case 1055:
                            touchControls.setButtonImages(1, new StringBuffer().append(getString(menuEntries[i + wrapOffset])).append("|").toString(),
                                    getString(1057), getString(1058), -1, -1, soundEnabled);
                            break;
                        case 1056:
                            touchControls.setButtonImages(1, new StringBuffer().append(getString(menuEntries[i + wrapOffset])).append("|").toString(),
                                    getString(1057), getString(1058), -1, -1, vibrationEnabled);
                            break;
                        case 1065:
                            touchControls.setButtonLabel(1, new StringBuffer().append(textFor(menuEntries[i + wrapOffset])).append("|").append(getString(difficulty + 1062)).toString(),
                                    0, -1, -1, i == menuCursor, false);
                            touchControls.setButtonArrows(1, 30, 30, 48, false, 2, 4, false);
                            break;
                        case 1081:
                            touchControls.setButtonLabel(1, textFor(menuEntries[i + wrapOffset]), 0, -1, -1, i == menuCursor, false);
                            touchControls.setButtonArrows(1, 0, 0, 0, false, 0, 0, false);
                            break;
                    }
                } else {
                    touchControls.setButtonLabel(i + 1 - menuCursor, textFor(menuEntries[i + wrapOffset]), 0, -1, -1, i == menuCursor, false);
                }
                wrapOffset = 0;
            }

            touchControls.setButtonArrows(0, 1, 30, 40, false, 10, 4, false);
            touchControls.setButtonArrows(2, 3, 30, 40, false, 10, 4, false);
        }

        touchControls.paintControls(g);
    }

    private static void drawResetNotice() {
        if (repaintAll) {
            drawBackground();
            if (redrawBackground) {
                touchControls.layoutButtons(4, 0, 0, 0, 0, 0);
                redrawBackground = false;
                touchControls.setLabel(getString(1038));
            }
            touchControls.paintControls(g);
            font.setPalette(0);
            font.drawString(g, getString(1083), 120, 171, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawDifficultyMenu() {
        try {
            lockImage = Image.createImage("/lock.png");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (redrawBackground) {
            drawBackground();
            touchControls.layoutButtons(3, 120, 180, 200, 140, 2);
            touchControls.setLabel(getString(1066));
            redrawBackground = false;
        }

        for (int i = menuCursor - 1; i <= menuCursor + 1; i++) {
            if (i == -1) {
                wrapOffset = menuEntries.length;
            } else if (i == menuEntries.length) {
                wrapOffset = -i;
            }
            touchControls.setButtonLabel(i + 1 - menuCursor, textFor(menuEntries[i + wrapOffset]), 0, -1, -1, i == menuCursor, false);
            wrapOffset = 0;
        }

        touchControls.setButtonArrows(0, 1, 30, 40, false, 10, 4, false);
        touchControls.setButtonArrows(2, 3, 30, 40, false, 10, 4, false);

        drawBackground();
        if (!gameCompleted) {
            lockRow = (3 - menuCursor) % menuEntries.length;
            g.drawImage(lockImage,
                    touchControls.getButtonRightX(lockRow) + 3,
                    touchControls.getButtonY(lockRow) - 5, 0);
        }

        touchControls.paintControls(g);
    }

    private static void drawHelpPages() {
        if (!repaintAll) return;

        if (previousScreen == 6) {
            drawBackground();
        } else {
            g.setClip(0, 0, 240, 400);
            fillRect(0, 0, 0, 240, 400);
        }

        font.drawTextBox(g, getString(1072 + menuCursor), 120, 180, 192, Graphics.HCENTER | Graphics.VCENTER);
        touchControls.setButtonArrows(0, 30, -1, -1, true, -1, -1, false);
        // Shows the 1-based page number next to helpPageCount.
        touchControls.setButtonLabel(0, new StringBuffer().append(menuCursor + 1).append(" - ").append(helpPageCount).toString(),
                0, -1, -1, true, false);
        touchControls.paintControls(g);
    }

    private static void tickIdle() {
        if (loadStep++ > 30) {
            try {
                Thread.sleep(6000);
            } catch (Exception e) {
                System.out.println("------- copyRightSleepException: " + e);
            }
            loadMenuSprite();
            setMenuState(2);
            splashLayer = null;
            splashSprite = null;
            loadStep = 0;
        }
    }

    private static void drawSplash() {
        g.setClip(0, 0, 240, 400);
        fillRect(0xFFFFFF, 0, 0, 240, 400);
        if (splashSprite != null) {
            splashSprite.setAnim(2);
            splashSprite.draw(g);
            splashSprite.update();
        }
    }

    private static void drawMenuList() {
        drawBackground();

        // the highlight of the selected entry pulses between 20 and 55
        int low = 20, high = 55;
        int next = highlightAlpha;
        if (highlightRising) next += 2;
        else next -= 2;

        if (next >= high || next <= low) {
            next = highlightRising ? high : low;
            highlightRising = !highlightRising;
        }
        highlightAlpha = next;

        int top = 200 - (menuEntries.length - 1) * 18 / 2;
        for (int i = 0; i < menuEntries.length; i++) {
            int height = 18, width = 240;
            int y = top + i * 26 - 9;
            boolean glowing = false;
            if (dragPointX != -1) {
                if (dragPointX > 0 && dragPointX < width && dragPointY > y && dragPointY < y + height) {
                    pointerX = pointerY = -1;
                    glowing = true;
                }
            } else {
                glowing = pointerX > 0 && pointerX < width && pointerY > y && pointerY < y + height;
            }
            if (glowing) {
                fillTintedRect(g, 0, top + i * 26 - 9, 240, 18, 16411947, 55);
                yesNoCursor = i;
                repaintAll = true;
                highlightAlpha = high;
            }

            if (wasTouchInRect(0, top + i * 26 - 9, 240, 18)) {
                if (menuCursor == i) {
                    GloftMUM3.gameCanvas.keyPressed(-6);
                    GloftMUM3.gameCanvas.keyReleased(-6);
                }
                menuCursor = i;
                repaintAll = true;
            }
        }

        for (int i = 0; i < menuEntries.length; i++) {
            font.setPalette(0);
            fillTintedRect(g, 0, top + i * 26 - 9, 240, 18, 0, 20);
            if (i == menuCursor) {
                fillTintedRect(g, 0, top + i * 26 - 9, 240, 18, 16411947, highlightAlpha);
            }
            font.drawString(g, textFor(menuEntries[i]), 120, top + 26 * i, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawHighScores() {
        if (redrawBackground) {
            touchControls.layoutButtons(4, 0, 0, 0, 0, 0);
            redrawBackground = false;
            touchControls.setLabel(getString(1038));
        }

        drawBackground();
        fillRect(0, 0, 10, 240, 20);
        font.setPalette(2);
        font.drawString(g, getString(1038), 120, 20, Graphics.HCENTER | Graphics.VCENTER);

        // Rows are 30 px apart from bestScoresTop and are clipped to the band from y 58 to 346.
        g.setClip(0, 58, 240, 288);

        for (int i = 0; i < 9; i++) {
            font.setPalette(0);
            font.drawString(g, new StringBuffer().append(getString(1087)).append(" ").append(i + 1).toString(),
                    25, bestScoresTop + i * 30, Graphics.TOP | Graphics.LEFT);
            font.setPalette(2);
            font.drawString(g, formatNumber(bestScores[i]), 215, bestScoresTop + i * 30, Graphics.TOP | Graphics.RIGHT);
        }

        g.setClip(0, 0, 240, 400);
        touchControls.paintControls(g);
    }

	private final static String RMSNAME = "mum";




	private static void drawMenu() {
		if (redrawBackground) {


			if ((previousScreen == 6 || previousScreen == 16)) {
				 drawBackground();
			} else if (previousScreen == 11 || previousScreen == 18) {
				 drawFrame();
			}
			touchControls.layoutButtons(2, 0x78, 200, 200, 0x78, 0x02);
			redrawBackground = false;
			
			touchControls.setLabel( getString( confirmTextId ));
			
			touchControls.setButtonArrows(0, 0, 0, 0, false, 0, 0, false);
			touchControls.setButtonArrows(1, 0, 0, 0, false, 0, 0, false);
		}
		
		

		if (touchedChoice != -1) {
			yesNoCursor = touchedChoice;
		}

		for (int i = 0; i < 2; i++) {


			touchControls.setButtonLabel(i, getString( i + 1031)  , 0,  -1, -1,   i == yesNoCursor, false);
		}
		touchControls.paintControls(g);
			
		

	}

	
	private static void drawEndingText() {
		if (repaintAll) {
			// Clear the whole screen to black
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 400);
			int savedPalette = font.getPalette();
			font.setPalette(3);

			font.drawTextBox(g, getString( 1070 ) , 0x78, 0x85, 240, Graphics.TOP | Graphics.HCENTER);
			// Blinking prompt
			if (frameCount % 10 < 5) {
				font.setPalette(0);
				font.drawString(g, getString( 1021 ) , 0x78, promptY, Graphics.TOP | Graphics.HCENTER);
			}
			font.setPalette(savedPalette);
		}
	}

	
	/**
	 * Record 1 holds 48 bytes: 7 flag or counter bytes, 9 little-endian ints of bestScores (36
	 * bytes), powerLevel, and bombCount as a little-endian int at 44-47. Each field is truncated to
	 * its byte width, and failures are silently ignored.
	 */
	private static void saveGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore(RMSNAME, true);
			int i = 0;
			saveRecord[i++] = (byte) (moreGamesVisited ? 1 : 0);
			saveRecord[i++] = (byte) (pathDone ? 1 : 0);
			saveRecord[i++] = (byte) currentLevel;
			saveRecord[i++] = (byte) difficulty;
			saveRecord[i++] = (byte) (gameCompleted ? 1 : 0);
			saveRecord[i++] = (byte) unlockedLevels;
			saveRecord[i++] = (byte) (vibrationEnabled ? 1 : 0);
			for (int j = 0; j < 9; j++) {
				saveRecord[i++] = (byte) bestScores[j];
				saveRecord[i++] = (byte) ((bestScores[j] >> 8) & 0xFF);
				saveRecord[i++] = (byte) ((bestScores[j] >> 16) & 0xFF);
				saveRecord[i++] = (byte) (bestScores[j] >> 24);
			}

			saveRecord[i++] = (byte) powerLevel;
			saveRecord[i++] = (byte) bombCount;
			saveRecord[i++] = (byte) ((bombCount >> 8) & 0xFF);
			saveRecord[i++] = (byte) ((bombCount >> 16) & 0xFF);
			saveRecord[i++] = (byte) (bombCount >> 24);
			rs.setRecord(1, saveRecord, 0, 48);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}


	/**
	 * With firstUse set, only powerLevel and bombCount (bytes 43-47) are restored and all other state
	 * keeps its defaults. If the store is empty, the current buffer is written as record 1.
	 */
	private static void loadGame(boolean firstUse) {
		try {
			RecordStore rs = RecordStore.openRecordStore(RMSNAME, true);
			if (rs != null && rs.getNumRecords() > 0) {
				rs.getRecord(1, saveRecord, 0);
				int i = 0;
				
				
				if (firstUse) {
					powerLevel = saveRecord[43] & 0xFF;
					bombCount = ((saveRecord[44] & 0xFF) + ((saveRecord[45] & 0xFF) << 8) + ((saveRecord[46] & 0xFF) << 16) + ((saveRecord[47] & 0xFF) << 24));
				} else {
					moreGamesVisited = ((saveRecord[i++] & 0xFF) != 0);
					pathDone = ((saveRecord[i++] & 0xFF) != 0);
					// currentLevel is read as a signed byte, so the -1 set by resetProgress survives
					// a round trip.
					currentLevel = saveRecord[i++];
					difficulty = saveRecord[i++] & 0xFF;
					gameCompleted = ((saveRecord[i++] & 0xFF) != 0);
					unlockedLevels = saveRecord[i++] & 0xFF;
					vibrationEnabled = ((saveRecord[i++] & 0xFF) != 0);

					for (int j = 0; j < 9; j++) {
						bestScores[j] = ((saveRecord[i++]) & 0xFF)
								+ ((saveRecord[i++] & 0xFF) << 8)
								+ ((saveRecord[i++] & 0xFF) << 16)
								+ ((saveRecord[i++] & 0xFF) << 24);
					}

				}
			} else {
				rs.addRecord(saveRecord, 0, 48);
			}
			rs.closeRecordStore();

		} catch (Exception e) { 
		}
	}

	private static void resetProgress() {


		if (hasRemaining() && mainMenuCursor > 0) {
			mainMenuCursor--;
		}

		currentLevel = -1;
		powerLevel = 0;
		bombCount = 0;
		unlockedLevels = 0;

		difficulty = 1;
		for (int j = 0; j < bestScores.length; j++)
			bestScores[j] = 0;
		vibrationEnabled = true;
	}

	public static final boolean isChaseLevel() {
		if (6 == currentLevel) {
			return true;
		}
		return false;
	}


	static void drawLineWrapped(int x0, int y0, int x1, int y1, int thickness, int color) {
		int mX = cameraX;
		int mY = cameraY;
		// snap the camera to the 22-pixel tile grid
		mX = (mX / 0x16)*0x16;
		mY = (mY/ 0x16)*0x16;
		int dx = x1 - x0 >> 8;
		int dy = y1 - y0 >> 8;
		x0 = (x0 >> 8) - mX;
		y0 = (y0 >> 8) - mY;
		int clipX = mX % 0x108;
		int clipY =  mY%0x1b8;
		x0+=clipX;
		y0+=clipY;
	
		x1 = x0 + dx;
		y1 = y0 + dy;

		backGraphics.setColor(color);
		backGraphics.setClip(clipX, clipY, 0x108-clipX, 0x1b8 - clipY);
		for (int i = 0; i < thickness; i++) {
			// Drawing thickness parallel lines, each one pixel right and half a pixel down, makes the
			// stroke thicker.
			backGraphics.drawLine(x0 + i, y0 + (i / 2), x1 + i, y1 + (i / 2));
		}

		if (x0 > ((0x108-clipX) ) || x1 > ((0x108-clipX) )) {
			// part that wraps past the right edge
			backGraphics.setClip(0,clipY, clipX, 0x1b8 - clipY);
			for (int i = 0; i < thickness; i++) {
				backGraphics.drawLine(x0 + i -(0x108 ), y0 + (i / 2), x1 + i  -(0x108 ), y1 + (i / 2));
			}

			if (y0 > ((0x1b8 - clipY )) || y1 > ((0x1b8 - clipY ))) {
				backGraphics.setClip(0, 0, clipX, clipY);
				for (int i = 0; i < thickness; i++) {
					backGraphics.drawLine(x0 + i -(0x108     ), y0 + (i / 2) -(0x1b8), x1 + i  -(0x108 ), y1 + (i / 2) -(0x1b8));
				}

			}
		}

		if (y0 > ((0x1b8 - clipY )) || y1 > ((0x1b8 - clipY ))) {

			backGraphics.setClip(clipX, 0, 0x108 - clipX, clipY);
			for (int i = 0; i < thickness; i++) {
				backGraphics.drawLine(x0 + i , y0 + (i / 2) -(0x1b8  ), x1 + i , y1 + (i / 2) -(0x1b8 ));
			}
		}
		backGraphics.setClip(0,0, 0x108 , 0x1b8 );

	}

	private static String formatNumber(int number) {
		String separator = ",";
		String temp = "";
		int tmpNum = number;

		if (number <= 0) {
			tmpNum = -tmpNum;
		}
		int cnt = 0;
		do {
			if (cnt == 3) {
				temp = separator + temp;
				cnt = 0;
			}
			temp = "" + (tmpNum % 10) + "" + temp;
			cnt++;
			tmpNum /= 10;
		} while (tmpNum > 0);

		if (number < 0) {
			temp = "-" + temp;
		}

		return temp;
	}
	
	


	private static int currentSfx;

	private static void loadSounds() {
		try {

			int i;
			DataInputStream dis = new DataInputStream(openCompressedResource("/sound"));
			sfx = new byte[dis.readUnsignedByte()][];

			for (i = 0; i < sfx.length; i++) {

				sfx[i] = new byte[dis.readInt()];
				dis.read(sfx[i], 0, sfx[i].length);
			}
			dis.close();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indices below 0xb are MIDI music and the rest are WAV effects. Nothing plays while sound is
	 * off, while music is started, or in screen 8.
	 */
	public static void playSound(int i) {

		if (!soundEnabled || i < 0) {
			return;
		}

		if (nokiaMusic != null) {
			if (nokiaMusic.getState() == Player.STARTED) {
				return;
			}
		}

		if (screen == 8) {
			return;
		}

		try {

			// music
			if (i < 0xb) {
				if (sfx[i] != null) {
					if (nokiaMusic == null || nokiaMusic.getState() != Player.STARTED
							|| currentMusic > i) {
						if (currentMusic != i) {
							if (nokiaMusic != null) {
								stopMusic();
							}

							ByteArrayInputStream bais = new ByteArrayInputStream(
									sfx[i]);
							nokiaMusic = Manager.createPlayer(bais, "audio/midi");
							nokiaMusic.prefetch();
							nokiaMusic.realize();
						} else {
							nokiaMusic.stop();
						}
						if (i == 9 || i == 2) {
							nokiaMusic.setLoopCount(-1);
						}

						VolumeControl vol = (VolumeControl) nokiaMusic
								.getControl("VolumeControl");
						if (vol != null) {
							vol.setLevel(0x64);
						}

						nokiaMusic.start();
						currentMusic = i;
					}
				}

			} else if (sfx[i] != null) {
				if (sfxPlayer == null || sfxPlayer.getState() != Player.STARTED
						|| currentSfx >= i) {
					if (currentSfx != i || sfxPlayer.getState() != Player.STARTED) {
						if (currentMusic != i) {
							if (sfxPlayer != null) {
								stopSfx();
							}

							ByteArrayInputStream bais = new ByteArrayInputStream(
									sfx[i]);
							sfxPlayer = Manager.createPlayer(bais,
									"audio/x-wav");
							sfxPlayer.prefetch();
							sfxPlayer.realize();
						} else {
							sfxPlayer.stop();
						}

						sfxPlayer.start();
						currentSfx = i;

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static int stopMusic() {
		try {
			if (nokiaMusic == null) {
				return -1;
			}
			nokiaMusic.stop();
			nokiaMusic.deallocate();
			nokiaMusic.close();
			nokiaMusic = null;
			currentMusic = -1;
			System.gc();

		} catch (Exception e) { 
		}
		return -1;

	}

	private static int stopSfx() {
		try {
			if (sfxPlayer == null) {
				return -1;
			}
			sfxPlayer.stop();
			sfxPlayer.deallocate();
			sfxPlayer.close();
			sfxPlayer = null;
			currentSfx = -1;

		} catch (Exception e) { 
		}
		return -1;

	}

	/**
	 * resumeMusic is reset to -1 after one attempt, so a queued sound is tried once only.
	 */
	private static void playPendingSfx() {
		if (resumeMusic >= 0) {
			playSound(resumeMusic);
			resumeMusic = -1;
		}

	}

	// -------------------------------------------------------
	// LZMA decoder with inlined range coder and bit/bit-tree
	// decoders.
	// -------------------------------------------------------
	private static int readLzmaByte() {
		if (lzmaInPos == lzmaInEnd)
			return 0xFF;
		return lzmaIn[lzmaInPos++] & 0xFF;
	}

	private static int decodeBit(int idx) {
		// decode one bit with the adaptive probability at idx
		long bound = (lzmaRange >> 11) * lzmaProbs[idx];
		if (lzmaCode < bound) {
			lzmaRange = bound;
			lzmaProbs[idx] += (2048 - lzmaProbs[idx]) >> 5;
			if (lzmaRange < 0x1000000L) {
				lzmaCode = (lzmaCode << 8) | readLzmaByte();
				lzmaRange <<= 8;
			}
			return 0;
		} else {
			lzmaRange -= bound;
			lzmaCode -= bound;
			lzmaProbs[idx] -= lzmaProbs[idx] >> 5;
			if (lzmaRange < 0x1000000L) {
				lzmaCode = (lzmaCode << 8) | readLzmaByte();
				lzmaRange <<= 8;
			}
			return 1;
		}
	}

	private static int decodeBitTree(int base, int bits) {
		int m = 1;
		for (int i = bits; i > 0; i--)
			m = (m << 1) + decodeBit(base + m);
		return m - (1 << bits);
	}

	private static int decodeLength(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeBitTree(base + 2 + (posState << 3), 3);
		} else if (decodeBit(base + 1) == 0) {
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		} else {
			return 16 + decodeBitTree(base + 258, 8);
		}
	}

	// bit-tree decode, least significant bit first
	private static int decodeReverseBits(int base, int bits) {
		int m = 1, s = 0;
		for (int i = 0; i < bits; i++) {
			int b = decodeBit(base + m);
			m = (m << 1) + b;
			s |= (b << i);
		}
		return s;
	}

	private static void lzmaDecode(byte[] comp) {
		byte[] props = new byte[13];
		byte[] data = new byte[comp.length - 13];
		
		System.arraycopy(comp, 0, props, 0, 13);
		System.arraycopy(comp, 13, data, 0, data.length);

		// Parse LZMA1 header
		int p0 = props[0] & 0xFF;
		int lp = 0, pb = 0;
		while (p0 >= (9 * 5)) {
			pb++;
			p0 -= (9 * 5);
		}
		while (p0 >= 9) {
			lp++;
			p0 -= 9;
		}
		int lc = p0;
		// uncompressed size stored as 32-bit LE in bytes 5-8 of LZMA1 header
		int outLen = 0;
		for (int i = 0; i < 4; i++) {
			outLen += (props[5 + i] & 0xFF) << (8 * i);
		}

		int numProbs = 1846 + (0x300 << (lc + lp));
		lzmaOut = new byte[outLen];
		lzmaProbs = new short[numProbs];

		int posStateMask = (1 << pb) - 1;
		int literalPosStateMask = (1 << lp) - 1;

		int state = 0;
		int rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1;
		int afterMatch = 0, previousByte = 0, outPos = 0;

		// probability buffer size check
		int probsSize = numProbs << 1;
		if (probsSize >= numProbs << 1) {
			for (int i = 0; i < numProbs; i++)
				lzmaProbs[i] = 0x400;

			// init range coder
			lzmaIn = data;
			lzmaInEnd = data.length;
			lzmaInPos = 0;
			lzmaCode = 0;
			lzmaRange = 0xFFFFFFFFL;
			for (int i = 0; i < 5; i++)
				lzmaCode = (lzmaCode << 8) | readLzmaByte();

			// main decode loop
			while (outPos < outLen) {
				int posState = outPos & posStateMask;

				if (decodeBit(0 + (state << 4) + posState) == 0) {
					int litIdx = 1846
							+ ((((outPos & literalPosStateMask) << lc) + ((previousByte & 0xFF) >> (8 - lc))) * 0x300);

					if (state < 4)
						state = 0;
					else if (state < 10)
						state -= 3;
					else
						state -= 6;

					if (afterMatch != 0) {
						// literal decoded against the byte at distance rep0
						byte matchByte = lzmaOut[outPos - rep0];
						int bi = 1;
						while (bi < 0x100) {
							int mb = matchByte >> 7 & 1;
							matchByte <<= 1;
							int bit = decodeBit(litIdx + ((1 + mb) << 8) + bi);
							bi = (bi << 1) | bit;
							if (mb != bit) {
								while (bi < 0x100) {
									bi = (bi << 1) | decodeBit(litIdx + bi);
								}
								break;
							}
						}
						previousByte = bi & 0xFF;
						afterMatch = 0;
					} else {
						int bi = 1;
						while (bi < 0x100) {
							bi = (bi << 1) | decodeBit(litIdx + bi);
						}
						previousByte = bi & 0xFF;
					}
					lzmaOut[outPos++] = (byte) previousByte;
				} else {
					// Match path
					afterMatch = 1;
					int len;
					if (decodeBit(192 + state) == 1) {
						if (decodeBit(204 + state) == 0) {
							if (decodeBit(240 + (state << 4) + posState) == 0) {
								// short rep: one byte at distance rep0
								state = state < 7 ? 9 : 11;
								previousByte = lzmaOut[outPos - rep0] & 0xFF;
								lzmaOut[outPos++] = (byte) previousByte;
								continue;
							}
						} else {
							int distance;
							if (decodeBit(216 + state) == 0) {
								distance = rep1;
							} else {
								if (decodeBit(228 + state) == 0) {
									distance = rep2;
								} else {
									distance = rep3;
									rep3 = rep2;
								}
								rep2 = rep1;
							}
							rep1 = rep0;
							rep0 = distance;
						}
						len = decodeLength(1332, posState);
						state = state < 7 ? 8 : 11;
					} else {
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						state = state < 7 ? 7 : 10;
						len = decodeLength(818, posState);

						int lenState = len < 4 ? len : 3;
						int posSlot = decodeBitTree(432 + (lenState << 6), 6);
						if (posSlot >= 4) {
							int nb = (posSlot >> 1) - 1;
							int bd = (2 | (posSlot & 1)) << nb;
							if (posSlot < 14) {
								rep0 = bd + decodeReverseBits(bd + 688 - posSlot - 1, nb);
							} else {
								// direct bits, decoded without probabilities
								nb -= 4;
								long rng = lzmaRange, code = lzmaCode;
								int bits = 0;
								while (nb > 0) {
									rng >>= 1;
									bits <<= 1;
									if (code >= rng) {
										code -= rng;
										bits |= 1;
									}
									if (rng < 0x1000000L) {
										code = (code << 8) | readLzmaByte();
										rng <<= 8;
									}
									nb--;
								}
								lzmaRange = rng;
								lzmaCode = code;
								rep0 = bd + (bits << 4);
								rep0 += decodeReverseBits(802, 4);
							}
						} else {
							rep0 = posSlot;
						}
						rep0++;
					}

					// copy match
					len += 2;
					do {
						previousByte = lzmaOut[outPos - rep0] & 0xFF;
						lzmaOut[outPos++] = (byte) previousByte;
					} while (--len > 0 && outPos < outLen);
				}
			}
		}

		lzmaProbs = null;
		lzmaIn = null;
		System.gc();
	}

	public static void resetInitStep() {
		buildVersion = -3;		
	}


	private static InputStream openCompressedResource(String path) {
		try {
			DataInputStream dis = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
			int totalSize = dis.readInt();
			byte[] buf = new byte[totalSize];

			dis.readFully(buf);

			dis.close();
			lzmaDecode(buf);
			ByteArrayInputStream result = new ByteArrayInputStream(lzmaOut);
			lzmaOut = null;
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	private static void applyTameColours(int sheetId, Layer layer) {

		if ( bloodOn) {
			return;
		}
		
		
		if (sheetId == 0) {
			// Directions 0 and 8 copy columns 3-4 of each frame into columns 0-1, and direction 9
			// copies column 1 into column 0. While bloodOn is set, nothing changes.
			for (int i = 0; i < layer.palettes.length; i++) {
				layer.palettes[i][0] = layer.palettes[i][3];
				layer.palettes[i][1] = layer.palettes[i][4];
				
			}
		} else if (sheetId == 8) {
			for (int i = 0; i < layer.palettes.length; i++) {
				layer.palettes[i][0] = layer.palettes[i][3];
				layer.palettes[i][1] = layer.palettes[i][4];
				
			}
		} else if (sheetId == 9) {
			for (int i = 0; i < layer.palettes.length; i++) {
				layer.palettes[i][0] = layer.palettes[i][1];
			}
		}
	}
}
