/*
 * MIDlet entry point: startApp builds one GameCanvas, asks it to detect its soft keys and makes it
 * current, and destroyApp clears the display and both static references around notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMUM3 extends MIDlet {

    public static GameCanvas gameCanvas;
    public static GloftMUM3 instance;

    public GloftMUM3() {
        instance = this;
    }

    public void startApp() {
        // Keeps a second startApp call from building another canvas; if the constructor throws,
        // gameCanvas stays null and the next call tries again.
        if (gameCanvas == null) {
            try {
                gameCanvas = new GameCanvas();
                gameCanvas.detectSoftKeys();
                Display.getDisplay(this).setCurrent(gameCanvas);
            } catch (Exception e) {
                System.out.println("------- e: "+e);
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        if (gameCanvas != null) {
            gameCanvas = null;
        }
        notifyDestroyed();
        instance = null;
    }
}
