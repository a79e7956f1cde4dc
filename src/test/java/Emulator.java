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
        if (GloftMUM3.gameCanvas == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "400", "--usesystemclassloader",
                    "--propertiesjad", System.getProperty("jad", "target/tomb-pipes.jad"), "GloftMUM3"});
        }
        waitUntil(10000, () -> GloftMUM3.gameCanvas != null
                && Display.getDisplay(GloftMUM3.instance).getCurrent() == GloftMUM3.gameCanvas);
    }

    /** Waits until the condition holds; fails after timeoutMs. */
    static void waitUntil(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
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
            throw new RuntimeException(e);
        }
    }

    /** Value of a (private) static field of GameCanvas. */
    static Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a (private) static method of GameCanvas, with int, boolean or String arguments. */
    static Object call(String name, Object... args) {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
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
        start();
        waitUntil(30000, () -> screen() == 2);
        // the cursor starts on "no"
        press(-5);
        waitUntil(2000, () -> screen() == 3);
        press(53);
        waitUntil(2000, () -> screen() == 6);
    }

    /** A key press and release, then time for the game loop to see it. */
    static void press(int keyCode) {
        key(keyCode);
        sleep(200);
    }

    /** Moves the main-menu (or any list) cursor to the entry with text id and selects it. */
    static void choose(int id) {
        short[] list = (short[]) field("pathData");
        int index = 0;
        while (list[index] != id) {
            index++;
        }
        for (int i = 0; i < list.length && intField("pathLength") != index; i++) {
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

    /** Touches the screen at (x, y) and lifts the finger there. */
    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        flush();
    }

    /** Waits until the emulator's event thread has handled every event queued so far. */
    static void flush() {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves the last frame the emulator drew as a PNG file. */
    static void screenshot(String file) {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        try {
            ImageIO.write((RenderedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage(), "png",
                    new File(file));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
