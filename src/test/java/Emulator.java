import java.awt.image.RenderedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator's headless mode inside the test JVM and plays it like a user:
 * keys and taps go through the emulator's event queue, as from the phone window.
 */
final class Emulator {

    private Emulator() {
    }

    /** Starts GloftMUM3 on a 240x400 touch device (once per JVM) and waits until its canvas shows. */
    static void start() {
        // Launches only once per JVM; later calls just wait, so a changed "jad" property after the
        // first launch is not read.
        if (GloftMUM3.gameCanvas == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "400", "--usesystemclassloader",
                    "--propertiesjad", System.getProperty("jad", "target/tomb-pipes.jad"), "GloftMUM3"});
        }
        // The canvas must also be the current displayable, not only created.
        waitUntil(10000, () -> GloftMUM3.gameCanvas != null
                && Display.getDisplay(GloftMUM3.instance).getCurrent() == GloftMUM3.gameCanvas);
    }

    /** Waits until the condition holds; fails after timeoutMs. */
    static void waitUntil(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the clock, so one that already holds never fails, even
        // with timeout 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unchecked, so lambdas and callers need no throws clause; the interrupt flag is not
            // restored.
            throw new RuntimeException(e);
        }
    }

    /** Value of a (private) static field of GameCanvas. */
    static Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // The null receiver limits this to static fields.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int intField(String name) {
        // Through Number, so byte, short and long fields read as int too.
        return ((Number) field(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // Field.set unboxes with widening only: an Integer may go into a long field, but a
            // long field such as puzzleTimeMs needs a Long to hold a long value, and a Long never
            // goes into an int field.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a (private) static method of GameCanvas, with int, boolean or String arguments. */
    static Object call(String name, Object... args) {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            // Matched on name and argument count alone: with two such overloads the pick follows
            // getDeclaredMethods order, which is unspecified.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // invoke unboxes with widening only, so an Integer cannot reach a byte or
                    // short parameter.
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwrapped so the test reports the game's own exception.
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Starts the game and answers the start screens: sound "no", any key, then the main menu. */
    static void toMainMenu() {
        toMainMenu(false);
    }

    static void toMainMenu(boolean sound) {
        start();
        // The long wait covers the start logos before the sound question (screen 2).
        waitUntil(30000, () -> screen() == 2);
        // the cursor starts on "no"
        if (sound) {
            // Moves the cursor from "no" to "yes", as ExitTest checks through yesNoCursor.
            press(-1);
        }
        press(-5);
        waitUntil(2000, () -> screen() == 3);
        // 53 is Canvas.KEY_NUM5; screen 3 takes any key.
        press(53);
        waitUntil(2000, () -> screen() == 6);
    }

    /** A key press and release, then time for the game loop to see it (and paint: never stuck). */
    static void press(int keyCode) {
        key(keyCode);
        // The 200 ms let the game loop take the key; then the check waits until no frame is being
        // painted, so fields read afterwards are settled.
        sleep(200);
        waitUntil(1000, () -> !(Boolean) field("painting"));
    }

    /**
     * From the main menu, loads level n as a player would (new game for level 0, level select
     * with every level unlocked otherwise) and starts playing it.
     */
    static void playLevel(int n) {
        if (n == 0) {
            choose(1022);
            press(-5);
        } else {
            set("unlockedLevels", 9);
            set("currentLevel", 1);
            choose(1024);
            press(-7);
            choose(1037);
            // The level list starts on level 1, so n - 1 steps down reach level n: level 7 takes 6
            // presses.
            for (int i = 1; i < n; i++) {
                press(-2);
            }
            press(-5);
        }
        // The loading screen (1) must pass loadStep 100 before fire starts play (screen 5).
        waitUntil(20000, () -> screen() == 1 && intField("loadStep") > 100);
        press(-5);
        waitUntil(3000, () -> screen() == 5);
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int keyCode, long ms) {
        // Unlike press, this waits only for the queue, not for the next paint.
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        flush();
    }

    /** Keeps a finger on (x, y) for ms milliseconds. */
    static void touch(int x, int y, long ms) {
        display().pointerPressed(x, y);
        sleep(ms);
        display().pointerReleased(x, y);
        flush();
    }

    /** The first level object of the given kind (and record type, unless -1). */
    static Sprite find(int kind, int type) {
        Sprite[] objects = (Sprite[]) field("sprites");
        // spriteCount is read on every pass; array slots beyond it are never looked at.
        for (int i = 0; i < intField("spriteCount"); i++) {
            if (objects[i].kind == kind && (type < 0 || objects[i].type == type)) {
                return objects[i];
            }
        }
        return null;
    }

    /** The trigger zone of the level that starts script task n. */
    static Sprite trigger(int task) {
        Sprite[] objects = (Sprite[]) field("sprites");
        for (int i = 0; i < intField("spriteCount"); i++) {
            // For a trigger, params[0] holds the number of the script task it starts.
            if (objects[i].kind == Sprite.TRIGGER && objects[i].params[0] == task) {
                return objects[i];
            }
        }
        return null;
    }

    /** Puts the player at the object's place, keys on, once the level's opening text is over. */
    static void moveTo(Sprite target) {
        waitUntil(10000, () -> !(Boolean) field("taskRunning"));
        // Written straight from the test thread; the 300 ms give the game loop time to see the
        // overlap.
        Sprite.player.posX = target.posX;
        Sprite.player.posY = target.posY;
        sleep(300);
    }

    /** Puts another screen over the game for a second, as an incoming call does. */
    static void hide() {
        Display display = Display.getDisplay(GloftMUM3.instance);
        // Any other displayable takes the canvas off the screen, so the game gets hideNotify as on
        // a call.
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        waitUntil(2000, () -> display.getCurrent() != GloftMUM3.gameCanvas);
        sleep(1000);
    }

    /** Shows the game again after hide(). */
    static void show() {
        Display.getDisplay(GloftMUM3.instance).setCurrent(GloftMUM3.gameCanvas);
        waitUntil(2000, () -> GloftMUM3.gameCanvas.isShown());
        sleep(300);
    }

    /** Answers the yes/no question (screen 14) with yes. */
    static void yes() {
        // Up moves to "yes"; the cursor starts on "no".
        press(-1);
        press(-5);
    }

    /** Moves the main-menu (or any list) cursor to the entry with text id and selects it. */
    static void choose(int id) {
        // Screens 11 and 18 show the pause menu; every other screen uses menuEntries.
        short[] list = (short[]) field(screen() == 11 || screen() == 18 ? "pauseMenuEntries" : "menuEntries");
        int index = 0;
        // An id not in the list runs past its end and throws ArrayIndexOutOfBoundsException.
        while (list[index] != id) {
            index++;
        }
        // At most list.length steps down; whatever entry is under the cursor then gets selected.
        for (int i = 0; i < list.length && intField("menuCursor") != index; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Current screen id (GameCanvas.screen). */
    static int screen() {
        return intField("screen");
    }

    /** True while a thread is inside GameCanvas.run(). */
    static boolean gameThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                // Unqualified class name: GameCanvas is in the default package.
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key (MIDP key code, e.g. Canvas.KEY_NUM5 or -6 for left soft). */
    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        flush();
    }

    /** Touches the screen at (x, y) and lifts the finger there, then gives the game loop time. */
    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        flush();
        sleep(200);
        waitUntil(1000, () -> !(Boolean) field("painting"));
    }

    /** Waits until the emulator's event thread has handled every event queued so far. */
    static void flush() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opening means they were
        // all handled.
        display().getDisplay().callSerially(done::countDown);
        try {
            // The await result is not checked: after 5 s the test goes on without an error.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves the last frame the emulator drew as a PNG file. */
    static void screenshot(String file) {
        // Both casts hold only for the J2SE display and images that headless mode uses.
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        try {
            ImageIO.write((RenderedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage(), "png",
                    new File(file));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
