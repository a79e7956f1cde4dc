import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static state is shared by every instance; only one screen can be active at a time.
 */
public final class GameScreen extends Canvas implements Runnable {
    // Currently active screen
    public static GameScreen instance = null;
    // MIDlet used to switch the current display
    private static MIDlet midlet = null;
    // Canvas shown again when this screen finishes
    private static Canvas previousCanvas = null;
    // Graphics of the last paint call
    static Graphics currentGraphics = null;
    
    /**
     * Zero means finished: the loop in run stops and isFinished reports true.
     */
    private static int runState = 0;
    private static String loadingText = "Loading...";
    /**
     * Phase 0 moves on to 2 on the first update; only phase 2 handles input and paints.
     */
    private static int phase = 0;
    private static Image corigpImage = null;
    
    private static int inputAction = 0;
    private static boolean initialized = false;
    private static boolean visible = false;
    private static boolean showLoadingText = true;
    private static int frameCount = 0;
    /**
     * Set only when go is called with threaded true.
     */
    private static Thread loaderThread = null;
    private static boolean started = false;    // True once startGame has run

    /**
     * Non-threaded screens do not own the display; showIfReady does nothing for them.
     */
    private static boolean threaded = true;

    /**
     * 99999 matches no key code, so these never match before a constructor sets them.
     */
    private static int keyGameF = 99999;
    private static int keyGameG = 99999;
    private static int keyGameA = 99999;
    private static int keyGameB = 99999;
    private static int keyGameC = 99999;
    private static int keyGameD = 99999;
    private static int keyGameE = 99999;
    /**
     * Check if the screen has finished running. (runState being 0)
     * @return true if finished
     */
    public static boolean isFinished() {
        // Reading a finished state also marks the screen hidden.
        if (runState == 0) {
            visible = false;
            return true;
        }
        return false;
    }

    /**
     * Create the screen and initialize the engine once.
     * @param midlet The MIDlet instance for platform interaction
     * @return the engine's update result
     */
    public static boolean startGame(MIDlet midlet) {
        // Later calls skip setup and only forward to MenuEngine.update.
        if (started == false) {
            if (instance == null) {
                // The byte constructor does not call go, so runState stays 0 and no thread starts
                // on this path.
                instance = new GameScreen((byte) 0);
            }
            if (initialized == false) {
                // Initialize the engine with the screen size if not already done
                MenuEngine.init(midlet, instance, 240, 400);
                initialized = true;
            }
            started = true;
        }
        return MenuEngine.update();
    }

    /**
     * Marker-only constructor; builds the object without starting the screen.
     */
    public GameScreen(byte marker) {
    }

    private GameScreen() {
        // Keys are mapped after go, so the loop thread may already run briefly with the default
        // codes.
        go(true);

        keyGameA = -1;
        keyGameB = -2;
        keyGameC = -3;
        keyGameD = -4;
        keyGameE = -5;
        // G is -7 and F is -6, so G gives action 26 and F gives 25, matching the fallback switch.
        keyGameG = -7;
        keyGameF = -6;
    }

    /**
     * Show this screen on top of an existing MIDlet.
     * @param midlet MIDlet used for the display
     * @param canvasRun Canvas to show again when this screen finishes
     */
    public static void launch(MIDlet midlet, Runnable canvasRun) {
        GameScreen.midlet = midlet;
        // canvasRun must be a Canvas or this cast throws ClassCastException.
        previousCanvas = (Canvas)canvasRun;
        if (initialized == false) {
            MenuEngine.init(GameScreen.midlet, previousCanvas, 240, 400);
            initialized = true;
        }
        // keyGame codes keep their defaults here, so keys go through the fallback switch in
        // keyToAction.
        instance = new GameScreen(false);
    }

    private GameScreen(boolean aThreaded) {
        // Always runs without its own thread
        go(false);
    }

    /**
     * Prepare the screen and start the loop thread when threaded.
     */
    private void go(boolean aThreaded) {
        // Flags are set before the thread starts so the loop sees runState 1 from its first pass.
        setFullScreenMode(true);
        // Stored in a static, so it also changes showIfReady for any other instance.
        threaded = aThreaded;
        // Non-zero keeps the loop running
        runState = 1;

        instance = this;
        visible = true;
        // The loading text is shown before the screen becomes current.
        MenuEngine.showLoading(loadingText, 0);
        showIfReady();
        if (threaded) {
            loaderThread = new Thread(this);
            loaderThread.start();
        }
    }

    /**
     * Display the screen if it exists and is threaded.
     * @return true if the screen was made current
     */
    public static boolean showIfReady() {
        // Non-threaded screens are driven by processKey, so they never take over the display.
        if (threaded == false) {
            return false;
        }
        if (instance == null) {
           return false;
        }
        if (visible) {
            // Needs midlet to have been set by launch; startGame alone never sets it.
            Display.getDisplay(midlet).setCurrent(instance);
            return true;
        }
        return false;
    }

    /**
     * Main loop; returns to the previous canvas when finished.
     */
    public final void run() {
        try {
            System.gc();
            while (runState != 0) {
                updateState();
                // The second check skips a repaint after the update that finished the screen.
                if (runState == 0) {
                    break;
                }
                instance.repaint();
                // serviceRepaints blocks until paint is done, so each update is drawn before the
                // next runs.
                instance.serviceRepaints();
            }
            if (showLoadingText) {
                MenuEngine.showLoading(loadingText, 0);
            }
            // Statics are reset before switching back, so a later launch starts from a clean
            // state.
            GameScreen.instance = null;
            inputAction = 0;
            loaderThread = null;
            visible = false;
            System.gc();
            Display.getDisplay(midlet).setCurrent(previousCanvas);
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Update state based on current phase and input.
     */
    private static void updateState() {
        if (runState == 0) {
            return;
        }
        switch (phase) {
            case 0:
                // Phase 2 is reached on the second update; the first only advances the phase.
                phase = 2;
                break;

            case 2:
                // Map the pending input to an engine action
                int gameAction = 0;
                // Raw digit actions and their engine codes are both accepted: digit action 3 and
                // engine code 21 both map to 21.
                switch (inputAction) {
                    case 3:
                    case 21:
                        gameAction = 21;
                        break;
                    case 5:
                    case 23:
                        gameAction = 23;
                        break;
                    case 6:
                    case 25:
                        gameAction = 25;
                        break;
                    case 7:
                    case 24:
                        gameAction = 24;
                        break;
                    case 9:
                    case 32:
                        gameAction = 32;
                        break;
                    case 26:
                        gameAction = 26;
                        break;
                }
                // Any other input is passed as 0.
                done = MenuEngine.handleAction(gameAction);
                break;
            default:
                break;
        }
        // Input is consumed once per update, so a key pressed between updates is handled at most
        // once.
        inputAction = 0;

        // Paint directly when not threaded
        if (threaded == false) {
            // currentGraphics is the one kept from the last paint; before any paint it is null.
            instance.paint(currentGraphics);
        }
        // A true result ends the run on this update.
        if (done) {
            runState = 0;
        }
    }

    private static boolean done;

    /**
     * Process a key press and update at once.
     * @param inputKey The key code to process
     */
    public static void processKey(int inputKey) {
        // Handles the key right away rather than waiting for the loop thread.
        inputAction = keyToAction(inputKey);
        updateState();
    }

    /**
     * Paint the canvas based on the current phase.
     * @param g The Graphics to draw on
     */
    public final void paint(Graphics g) {
        currentGraphics = g;
        switch (phase) {
            case 2:
                MenuEngine.paint(g);
                break;
            default:
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Only stores the action; the loop thread reads it on its next update and then clears it.
        inputAction = keyToAction(keyCode);
    }

    /**
     * Convert keycode to action identifier.
     * @param keyCode MIDP key code
     * @return Action constant
     */
    private static int keyToAction(int keyCode) {
        int gameAction = 0;
        // Configured key codes are checked first; the switch only handles codes that match none of
        // them.
        if (keyCode == keyGameA) {
            gameAction = 21;
        } else if (keyCode == keyGameB) {
            gameAction = 32;
        } else if (keyCode == keyGameC) {
            gameAction = 23;
        } else if (keyCode == keyGameD) {
            gameAction = 24;
        } else if (keyCode == keyGameE) {
            gameAction = 25;
        } else if (keyCode == keyGameF) {
            gameAction = 25;
        } else if (keyCode == keyGameG) {
            gameAction = 26;
        } else {
            switch (keyCode) {
                case -7:
                    gameAction = 26;
                    break;
                case -6:
                    gameAction = 25;
                    break;
                case -5:
                    gameAction = 25;
                    break;
                case -4:
                    gameAction = 24;
                    break;
                case -3:
                    gameAction = 23;
                    break;
                case -2:
                    gameAction = 32;
                    break;
                case -1:
                    gameAction = 21;
                    break;
                // '#' and '*' both give action 11.
                case KEY_POUND:
                case KEY_STAR:
                    gameAction = 11;
                    break;
                // Digit keys '0' to '9' give actions 1 to 10.
                case KEY_NUM0: {
                    gameAction = 1;
                    break;
                }
                case KEY_NUM1: {
                    gameAction = 2;
                    break;
                }
                case KEY_NUM2: {
                    gameAction = 3;
                    break;
                }
                case KEY_NUM3: {
                    gameAction = 4;
                    break;
                }
                case KEY_NUM4: {
                    gameAction = 5;
                    break;
                }
                case KEY_NUM5: {
                    gameAction = 6;
                    break;
                }
                case KEY_NUM6: {
                    gameAction = 7;
                    break;
                }
                case KEY_NUM7: {
                    gameAction = 8;
                    break;
                }
                case KEY_NUM8: {
                    gameAction = 9;
                    break;
                }
                case KEY_NUM9: {
                    gameAction = 10;
                    break;
                }
            }
        }

        return gameAction;
    }

    /**
     * Draw the corigp_new image; the first call only loads it.
     * @param g Graphics context
     * @param x Draw X position
     * @param y Draw Y position
     * @param anchor Ignored; the image is always drawn centered
     * @return true if drawn successfully
     */
    private static boolean drawCorigpImage(Graphics g, int x, int y, int anchor) {
    	boolean result = false;
        try {
            // The first call only loads the image and returns false; drawing starts on the next
            // call.
            if (corigpImage == null) {
                corigpImage = Image.createImage("/corigp_new");
                if (corigpImage == null) {
                    System.out.println("Imagen NEW no cargada! Verifique que corigp_new exista!");
                }
            } else {
                // MenuEngine gets the fixed anchor 3, not the anchor argument.
                result = MenuEngine.drawImage(g, corigpImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Draw the corigp_new image centered at the given point.
     * @param g Graphics context
     * @param x X coordinate
     * @param y Y coordinate
     * @return true if drawn successfully
     */
    public static boolean drawCorigp(Graphics g, int x, int y) {
        return drawCorigpImage(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void pointerPressed(int x, int y) {
        // Pointer input goes straight to MenuEngine, bypassing the input queue.
        MenuEngine.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        MenuEngine.pointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        MenuEngine.pointerDragged(x, y);
    }

    public static final int getCurrentState() {
        return MenuEngine.getState();
    }
}
