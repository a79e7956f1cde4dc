import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas handling menus, gameplay screens, levels, and mini-games.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] nibbleWeights = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
    private static int frameRate = 25;
    private static boolean running;
    private static DataInputStream sourceStream;
    private static String[] layerFiles;
    private static int loopCounter;
    private static short[] cwGameLabels;
    private static short[] levelConfig;
    private static short[] uiConfig;
    private static short[] asItem;
    private static short[] menuListBack;
    private static short[] cwButtonLabels;
    private static short[] cwCategoryLabels;
    private static short[] cwDifficultyLabels;
    private static int gameState2;
    private static int loadingState;
    private static int gameState;
    private static int loadStep;
    static boolean paintPending;
    private static boolean menuDirty;
    private static String[] texts;
    private static String[] levelStrings;
    private static String[] minigameStrings;
    static SpriteSheet[] sprites;
    private static SpriteSheet font;
    private static SpriteSheet iconSprite;
    private static MenuPanel menuHelpCycle;
    private static SpriteSheet menuSprite;
    private static boolean initialized;
    static int frameCounter;
    public static int mapWidth;
    public static int mapHeight;
    private static SpriteSheet[] layerSprites;
    private static byte[][] layerAttributes;
    private static byte[] physicsTable;
    private static byte[][] layerMaps;
    public static int[] layerWidths;
    public static int[] layerHeights;
    private static int[] layerSizes;
    private static int levelType;
    private static byte[] tileTypes;
    private static byte[] levelData;
    public static boolean gameStarted;
    public static int viewX;
    public static int viewY;
    static int[] counters;
    private static long spriteMask;
    private static int loadedLevel;
    private static int currentLevel;
    private static int maxLevelReached;
    static int soundOption;
    static int vibrateOption;
    static int difficulty;
    private static short[] menuList;
    private static int menuSelectedIndex;
    private static int menuPrevIndex;
    private static int arrayIdx;
    private static short[] textList;
    static int touchStartX;
    static int touchStartY;
    static int touchEndX;
    static int touchEndY;
    static int fadeState;
    static int cutsceneFrame;
    private static final Random random;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static int levelSpriteFrame;
    private static Actor levelActor;
    private static byte[] objectData;
    private static boolean wantInstallQQ;
    static int bonusCount;
    static int enemyCount;
    private static boolean menuHelpSlide;
    static int levelTimer;
    static int timerLimit;
    private static int reScoreA;
    private static int flagScore;
    private static int reScoreB;
    private static long currentTime;
    private static int reCalScore;
    private static boolean openPings;
    public static int lives;
    private static long minigameTime;
    private static Actor minigameActor1;
    private static Actor minigameActor2;
    private static Actor minigameActor3;
    private static Actor minigameActor4;
    private static String pauseLabel;
    private static int toastToState;
    private static int pauseType;
    private static boolean menuSaveFlag;
    private static int loopMenuIndex;
    private static int[] bestScores;
    private static int[][] tileAnimations;
    private static int[][] tileOffsets;
    private static boolean clearAllReferences;

    /**
     * Enters the given game state, setting up its menu, soft keys and data.
     */
    private static void setMenuState(int i) {
        clearKeyState();
        resetFrameState();
        // Keeps the state being left, so a menu can tell where it was opened from; for example the
        // check in case 16 uses it.
        gameState = gameState2;
        menuHelpSlide = true;
        switch (i) {
            case 1:
                {
                    clearAllReferences = true;
                    stopMusic();
                    playSound(2);
                    playMusic(-1, -1);
                    break;
                }
            case 2:
                loadGame(false);
                playMusic(1035, -1);
                break;
            case 3:
                playMusic(-1, -1);
                break;
            case 5:
                {
                    clearKeyState();
                    stopMusic();
                    playPendingSfx();
                    menuHelpCycle.layoutButtons(4, 0, 0, 0, 0, 0);
                    if (wantInstallQQ) {
                        playMusic(1036, -1);
                        break;
                    }
                    playMusic(-1, -1);
                    break;
                }
            case 6:
                menuSelectedIndex = menuPrevIndex;
                currentTime = 0L;
                // Set when entering state 1, so this sound plays once on the first return to the
                // main menu after loading.
                if (clearAllReferences) {
                    playSound(0);
                    clearAllReferences = false;
                }
                clearLevelData(true);
                loadSprites();
                loadMenuSprite();
                menuList = menuListBack;
                // A saved game picks the menu list from asItem; otherwise the list from
                // menuListBack is used.
                if (SaveData.hasSave(GloftMUM3.instance)) {
                    menuList = asItem;
                } else {
                    menuList = menuListBack;
                }
                if (!canShowExtraItem()) {
                    // Drop menu entry 1037
                    short[] items = menuList;
                    // Sized for exactly one removed entry; a list without 1037 would overflow
                    // filtered on the last copy.
                    short[] filtered = new short[items.length - 1];
                    int src = 0;
                    int dst = 0;
                    while (src < items.length) {
                        if (items[src] == 1037) {
                            // Skip the single 1037 entry so dst stays one behind src; filtered is
                            // sized one short, so this assumes 1037 occurs exactly once in the
                            // list.
                            src++;
                        }
                        // Guards the copy when 1037 is the last entry, since src was just advanced
                        // past the end.
                        if (src < items.length) {
                            filtered[dst] = items[src];
                        }
                        src++;
                        dst++;
                    }
                    menuList = filtered;
                }
                playMusic(1035, -1);
                break;
            case 7:
            case 8:
                if (i == 8) {
                    menuSelectedIndex = 0;
                    menuHelpCycle.layoutButtons(2, 120, 200, 200, 120, 2);
                    menuHelpCycle.setLabel(getString(1085));
                    menuHelpCycle.setButtonLayout(0, 0, 0, 0, false, 0, 0, false);
                    menuHelpCycle.setButtonLayout(2, 0, 0, 0, false, 0, 0, false);
                    playSound(5);
                } else if (i == 7) {
                    playSound(6);
                }
                cutsceneFrame = 0;
                break;
            case 9:
                clearKeyState();
                playPendingSfx();
                resetCursor();
                menuHelpCycle.layoutButtons(4, 0, 0, 0, 0, 0);
                break;
            case 11:
            case 18:
                {
                    stopMusic();
                    playMusic(-1, -1);
                    if (i == 11) {
                        textList = levelConfig;
                    } else {
                        textList = uiConfig;
                    }
                    menuSelectedIndex = 0;
                    break;
                }
            case 12:
                menuList = cwGameLabels;
                menuSelectedIndex = 0;
                playMusic(1035, 1013);
                break;
            case 13:
                {
                    pauseType = 2;
                    pauseLabel = getString(1030);
                    int indexOf;
                    // Replaces the five-character marker with the MIDlet-Version property from the
                    // application descriptor.
                    if ((indexOf = pauseLabel.indexOf("X.X.X")) >= 0) {
                        pauseLabel = new StringBuffer().append(pauseLabel.substring(0, indexOf))
                                .append(((MIDlet) GloftMUM3.instance).getAppProperty("MIDlet-Version"))
                                .append(pauseLabel.substring(indexOf + 5)).toString();
                    }
                    font.wrapText(pauseLabel, 240);
                    // The wrapped line count is kept for paging the about text.
                    toastToState = SpriteSheet.wrappedLineCount;
                    playMusic(-1, 1013);
                    break;
                }
            case 14:
                playMusic(1035, 1013);
                arrayIdx = 1;
                break;
            case 15:
                reCalScore = 0;
                reScoreA = (int) currentTime / 1000;
                // Score is 200 per stats[45] plus 100 per stats[44], less 500 per flag and one per
                // elapsed second, floored at 0. For example 3 and 4 with 1 flag at 90 s gives 600
                // + 400 - 500 - 90 = 410.
                if ((reScoreB = ((Actor) Actor.player).stats[45] * 200 + ((Actor) Actor.player).stats[44] * 100 - flagScore * 500 - reScoreA) < 0) {
                    reScoreB = 0;
                }
                // Easy halves the score and hard doubles it, so 410 becomes 205 or 820.
                if (difficulty == 0) {
                    reScoreB >>= 1;
                } else if (difficulty == 2) {
                    reScoreB <<= 1;
                }
                // bestScores is indexed from currentLevel - 1, so this requires currentLevel to be
                // at least 1.
                if (bestScores[currentLevel - 1] < reScoreB) {
                    bestScores[currentLevel - 1] = reScoreB;
                    // openPings is true only when the level's best score was beaten.
                    openPings = true;
                } else {
                    openPings = false;
                }
                playMusic(-1, -1);
                break;
            case 16:
                menuList = cwButtonLabels;
                // Saving from this menu is offered only when the menu is not opened from states 6,
                // 19, 14 or 21.
                if (gameState != 6 && gameState != 19 && gameState != 14 && gameState != 21) {
                    menuSaveFlag = true;
                } else {
                    menuSaveFlag = false;
                }
                menuSelectedIndex = 0;
                playMusic(1035, 1013);
                break;
            case 17:
                menuList = cwCategoryLabels;
                menuSelectedIndex = 0;
                playMusic(1035, 1013);
                break;
            case 19:
                playMusic(-1, 1013);
                break;
            case 20:
                playMusic(-1, 1013);
                loopMenuIndex = 60;
                break;
            case 21:
                menuPrevIndex = 0;
                menuList = cwDifficultyLabels;
                menuSelectedIndex = difficulty;
                playMusic(1035, 1013);
                break;
            case 22:
                playMusic(-1, 1013);
                break;
            case 23:
                playMusic(1037, -1);
                break;
            case 26:
            case 27:
                loadStep = 0;
                break;
            default:
                break;
        }
        // The new state is recorded only after the switch, so every case still sees the previous
        // one in gameState2.
        gameState2 = i;
        menuDirty = true;
    }

    private static void openAudio(String s) throws IOException {
        // Only one resource stream is open at a time; opening a new one closes the previous one.
        closeConfig();
        sourceStream = new DataInputStream(openCompressedResource(s));
    }

    private static void closeConfig() throws IOException {
        if (sourceStream != null) {
            sourceStream.close();
            sourceStream = null;
        }
    }

    private static void startLoading(int target) {
        loadingState = target;
        // Enters the loading state first, since setMenuState(1) also resets the load step for
        // states 26 and 27 only; loadStep is zeroed here for all targets.
        setMenuState(1);
        loadStep = 0;
    }

    /**
     * Performs one step of loading a level (state 5) or the mini-game (state 9).
     */
    private void runLoadingStep() {
        switch (loadingState) {
            case 5:
                {
                    try {
                        if (loadStep == 2) {
                            menuSprite = null;
                            clearLevelData(true);
                            loadLevelSprite();
                            System.gc();
                            if (isLowMemoryDevice()) {
                                Actor.spawnMode = 0;
                            } else {
                                Actor.spawnMode = 11;
                            }
                            // Levels 1 to 3 use the early theme, 4 to 6 the middle one, and later
                            // levels the late one.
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
                            if (maxLevelReached < currentLevel) {
                                maxLevelReached = currentLevel;
                            }
                            layerMaps = new byte[4][];
                            layerAttributes = new byte[3][];
                            // currentLevel + 1 - 1 equals currentLevel, so level 3 opens "/lv3".
                            openAudio(new StringBuffer().append("/lv").append(currentLevel + 1 - 1).toString());
                            levelStrings = readStrings(sourceStream);
                            levelType = sourceStream.readUnsignedByte();
                            DataInputStream in = sourceStream;
                            // 99 redirects to another level file
                            if (levelType == 99) {
                                openAudio(sourceStream.readUTF());
                                in = sourceStream;
                                levelType = sourceStream.readUnsignedByte();
                            }
                            layerFiles = new String[4];
                            // Types 0, 1 and 4 carry layer maps: layer 1 only in type 1, layer 2
                            // in all but type 4, layer 0 and layer 3 always. Layer 3 has no
                            // attribute table or tile file.
                            if (levelType == 0 || levelType == 1 || levelType == 4) {
                                layerWidths = new int[4];
                                layerHeights = new int[4];
                                layerSizes = new int[4];
                                mapWidth = layerWidths[0] = readShort(in);
                                mapHeight = layerHeights[0] = readShort(in);
                                layerSizes[0] = mapWidth * mapHeight;
                                int mapSize = in.readInt();
                                layerMaps[0] = readBytes(in, mapSize);
                                int attributeSize = in.readInt();
                                layerAttributes[0] = readBytes(in, attributeSize);
                                layerFiles[0] = in.readUTF();
                                if (levelType == 1) {
                                    layerWidths[1] = readShort(in);
                                    layerHeights[1] = readShort(in);
                                    layerSizes[1] = layerWidths[1] * layerHeights[1];
                                    int mapSize1 = in.readInt();
                                    layerMaps[1] = readBytes(in, mapSize1);
                                    int attributeSize1 = in.readInt();
                                    layerAttributes[1] = readBytes(in, attributeSize1);
                                    layerFiles[1] = in.readUTF();
                                }
                                if (levelType != 4) {
                                    layerWidths[2] = readShort(in);
                                    layerHeights[2] = readShort(in);
                                    layerSizes[2] = layerWidths[2] * layerHeights[2];
                                    int mapSize2 = in.readInt();
                                    layerMaps[2] = readBytes(in, mapSize2);
                                    int attributeSize2 = in.readInt();
                                    layerAttributes[2] = readBytes(in, attributeSize2);
                                    layerFiles[2] = in.readUTF();
                                }
                                layerWidths[3] = readShort(in);
                                layerHeights[3] = readShort(in);
                                layerSizes[3] = layerWidths[3] * layerHeights[3];
                                int mapSize3 = in.readInt();
                                layerMaps[3] = readBytes(in, mapSize3);
                            }
                        } else if (loadStep == 6) {
                            levelData = new byte[sourceStream.readInt()];
                            sourceStream.read(levelData);
                            parseMapData(levelData);
                            buildTileData(0);
                        } else if (loadStep == 8) {
                            int size = sourceStream.readInt();
                            objectData = readBytes(sourceStream, size);
                        } else if (loadStep == 10) {
                            closeConfig();
                        } else if (loadStep == 12) {
                            layerSprites = new SpriteSheet[4];
                            for (int i = 0; i < layerFiles.length; i++) {
                                if (layerFiles[i] != null) {
                                    layerSprites[i] = new SpriteSheet();
                                    layerSprites[i].loadModules(new DataInputStream(openCompressedResource(layerFiles[i])));
                                }
                            }
                            layerFiles = null;
                        } else if (loadStep != 14) {
                            if (loadStep == 16) {
                                openAudio("/phy");
                                DataInputStream in = sourceStream;
                                int size = in.readInt();
                                physicsTable = readBytes(in, size);
                            } else if (loadStep == 18) {
                                buildTileTypes();
                            } else if (loadStep == 20) {
                                // On low-memory devices the physics table and layer 3 map are
                                // freed once tile types are built at step 18; they are not needed
                                // after that.
                                if (isLowMemoryDevice()) {
                                    physicsTable = null;
                                    layerMaps[3] = null;
                                }
                            } else if (loadStep == 22) {
                                closeConfig();
                            } else if (loadStep != 24) {
                                // Sprite packs: one sprite per step
                                if (loadStep >= 26 && loadStep < 90) {
                                    System.gc();
                                    // The pack file opens only on the first sprite step; later
                                    // steps reuse the stream, which is closed by id -1 or replaced
                                    // by a negative pack switch.
                                    if (sourceStream == null && loadStep == 26) {
                                        openAudio("/spr");
                                        // Adds fixed sprite ids to the set to load; bit n of
                                        // spriteMask selects sprite id n.
                                        spriteMask |= 0x200014404060L;
                                    }
                                    if (sourceStream != null) {
                                        byte spriteId;
                                        if ((spriteId = sourceStream.readByte()) >= 0) {
                                            int size;
                                            // A record with size 0 or less has no payload, so
                                            // nothing is read or skipped for it.
                                            if ((size = sourceStream.readInt()) > 0) {
                                                // Only sprites whose bit is set and whose id fits
                                                // the array are loaded; a sprite already loaded has
                                                // its record skipped instead of read twice.
                                                if ((spriteMask & 1L << spriteId) != 0L && spriteId < sprites.length) {
                                                    if (sprites[spriteId].loadState == 0) {
                                                        sprites[spriteId].load(sourceStream);
                                                        sprites[spriteId].buildCache(3);
                                                        // Bit n of this constant marks sprite ids whose
                                                        // frames are prepared after loading; id 11 only gets
                                                        // frames 1 to 2 prepared.
                                                        if ((0x18004100041987aL & 1L << spriteId) != 0L) {
                                                            if (spriteId == 11) {
                                                                SpriteSheet.prepareFrameRange(sprites[spriteId], 1, 2);
                                                            } else {
                                                                SpriteSheet.prepareFrames(sprites[spriteId]);
                                                            }
                                                        }
                                                        // Bits 0, 8 and 9 mark sprite ids that get the
                                                        // loaded callback.
                                                        if ((0x301L & 1L << spriteId) != 0L) {
                                                            onSpriteLoaded(spriteId, sprites[spriteId]);
                                                        }
                                                    } else {
                                                        sourceStream.skipBytes(size);
                                                    }
                                                } else {
                                                    // Sprites not selected for this level are released
                                                    // and nulled so their memory can be reclaimed; the
                                                    // record is still skipped so the stream stays
                                                    // aligned.
                                                    if (spriteId < sprites.length) {
                                                        if (sprites[spriteId] != null) {
                                                            sprites[spriteId].clearCache();
                                                            sprites[spriteId].release();
                                                        }
                                                        sprites[spriteId] = null;
                                                    }
                                                    sourceStream.skipBytes(size);
                                                }
                                            }
                                        } else if (spriteId <= -2) {
                                            // Negative ids switch to the next sprite pack file
                                            openAudio(new StringBuffer().append("/spr").append(-spriteId).toString());
                                            System.gc();
                                        } else if (spriteId == -1) {
                                            closeConfig();
                                        }
                                    }
                                    // The sprite-pack steps advance by one here and break before
                                    // the shared += 2, so each call reads exactly one sprite
                                    // record until step 90.
                                    loadStep++;
                                    break;
                                }
                                if (loadStep == 90) {
                                    SpriteSheet.advanceLoading(3, 150);
                                } else if (loadStep == 92) {
                                    if (levelType != 4) {
                                        // The background is prerendered into a 264 by 440 image
                                        // for every type except 4, which uses the overlay image
                                        // instead.
                                        backgroundGraphics = (backgroundImage = Image.createImage(264, 440)).getGraphics();
                                        prerenderBackground(0);
                                    }
                                    if (levelType == 4) {
                                        overlayGraphics = (overlayImage = Image.createImage(264, 440)).getGraphics();
                                        prerenderBackground(1);
                                    }
                                    updateView(0, 0);
                                } else if (loadStep == 94) {
                                    resetObjects();
                                    initLevelObjects();
                                    initCamera();
                                } else if (loadStep >= 100 && isKeyPressed(49184)) {
                                    levelActor = null;
                                    closeConfig();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Level loading advances by two per call, so only even step numbers are ever
                    // reached here; odd values in the checks below never run.
                    loadStep += 2;
                    break;
                }
            case 9:
                try {
                    if (loadStep == 0) {
                        openAudio("/minigame");
                        int size = sourceStream.readInt();
                        sourceStream.skipBytes(size);
                        int size1 = sourceStream.readInt();
                        sourceStream.skipBytes(size1);
                        sourceStream.readInt();
                        minigameActor1 = new Actor();
                        minigameActor2 = new Actor();
                        minigameActor3 = new Actor();
                        minigameActor4 = new Actor();
                        minigameActor1.sprite = new SpriteSheet();
                        minigameActor1.sprite.load(sourceStream);
                        minigameActor1.sprite.buildCache(4);
                        minigameActor2.sprite = minigameActor1.sprite;
                        minigameActor3.sprite = minigameActor2.sprite;
                        minigameActor4.sprite = minigameActor2.sprite;
                        SpriteSheet.advanceLoading(3, 150);
                        minigameActor2.sprite.buildCache(3);
                        SpriteSheet.advanceLoading(3, 150);
                        minigameActor3.sprite.buildCache(3);
                        SpriteSheet.advanceLoading(3, 150);
                        minigameActor4.sprite.buildCache(3);
                        SpriteSheet.advanceLoading(3, 150);
                        minigameStrings = readStrings(sourceStream);
                        closeConfig();
                    } else if (loadStep != 1 && loadStep == 2) {
                        initMinigame();
                        minigameTime = 0L;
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
        // Past step 100 the level waits for one of the keys in mask 49184 before entering play, so
        // the player dismisses the loading screen.
        if (loadStep > 100 && loadingState == 5 && isKeyPressed(49184)) {
            setMenuState(loadingState);
            fadeState = 2;
            return;
        }
        // The mini-game needs only steps 0 to 3, since it advances by one per call.
        if (loadingState == 9 && loadStep > 3) {
            setMenuState(loadingState);
            SpriteSheet.advanceLoading(4, 150);
        }
    }

    private static void nextLevel() {
        // Wraps after level 9 back to 0; for example level 9 becomes 0.
        currentLevel = ++currentLevel % 10;
        startLoading(5);
    }

    private static void clearLevelData(boolean clearActors) {
        layerWidths = null;
        layerHeights = null;
        layerSizes = null;
        layerSprites = null;
        layerMaps = null;
        layerAttributes = null;
        tileTypes = null;
        physicsTable = null;
        levelData = null;
        releaseMap();
        tileAnimations = null;
        tileOffsets = null;
        SpriteSheet.freeCache(3);
        SpriteSheet.freeCache(1);
        backgroundImage = null;
        backgroundGraphics = null;
        overlayImage = null;
        overlayGraphics = null;
        levelStrings = null;
        // Each slot is given a fresh, empty sheet rather than left null, so the sprite loader can
        // test loadState on any id.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
            // Fresh sheets start unloaded, so the sprite steps load every selected id again.
            sprites[i] = new SpriteSheet();
        }
        if (clearActors) {
            clearActors();
        }
        objectData = null;
        resetObjects();
        System.gc();
    }

    private static void loadLevelSprite() {
        try {
            openAudio("/sp");
            int size = sourceStream.readInt();
            sourceStream.skipBytes(size);
            sourceStream.readInt();
            (levelActor = new Actor()).sprite = new SpriteSheet();
            levelActor.sprite.load(sourceStream);
            // For example level 2 uses frame 5.
            levelSpriteFrame = (currentLevel << 1) + 1;
            // Errors are swallowed, so a failed load leaves levelActor or menuSprite null or
            // partly set up.
            SpriteSheet.prepareFrames(levelActor.sprite);
            closeConfig();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadMenuSprite() {
        if (menuSprite == null) {
            try {
                openAudio("/sp");
                // The menu sprite is read from the first block of "/sp", while the level sprite
                // skips that block and reads the one after it.
                sourceStream.readInt();
                (menuSprite = new SpriteSheet()).load(sourceStream);
                menuSprite.buildCache(2);
                SpriteSheet.advanceLoading(2, 80);
                closeConfig();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void buildTileTypes() {
        // Requires step 16 to have loaded physicsTable and a level type that filled layer 3.
        tileTypes = new byte[layerMaps[3].length];
        for (int i = 0; i < tileTypes.length; i++) {
            if (layerMaps[3][i] >= 0) {
                // Layer 3 holds a physics index per cell; & 0xff turns the signed byte into 0 to
                // 255, and negative cells are skipped and keep type 0.
                tileTypes[i] = physicsTable[layerMaps[3][i] & 0xff];
            }
        }
    }
}
