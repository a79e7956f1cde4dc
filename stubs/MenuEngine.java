import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for the outside "more games" promotion module that GameScreen wraps. It fetches
 * nothing and opens no connection: it says it is there, shows a page with nothing to offer, and
 * reports "finished" when the player goes back (select, back, or a tap).
 */
final class MenuEngine {

    private static int width = 240;
    private static int height = 400;
    private static boolean tapped;

    private MenuEngine() {
    }

    static void init(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
        tapped = false;
    }

    /** The module is always there, so the game offers its menu entry. */
    static boolean update() {
        return true;
    }

    /** The stand-in has nothing to load, so there is no loading message to show. */
    static void showLoading(String text, int progress) {
    }

    /** Action 25 is select or the left soft key, 26 the right soft key (back). */
    static boolean handleAction(int action) {
        boolean finished = action == 25 || action == 26 || tapped;
        tapped = false;
        return finished;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString("No more games to show.", width / 2, height / 2 - 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static boolean drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
        return true;
    }

    static void pointerPressed(int x, int y) {
    }

    static void pointerReleased(int x, int y) {
        tapped = true;
    }

    static void pointerDragged(int x, int y) {
    }

    static int getState() {
        return 0;
    }
}
