import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet, tileset or bitmap font. Record read by load (little-endian, written by
 * tools/pack.py):
 * <pre>
 * u16 modules M, u16 palettes P, u16 colours C; P*C int32 ARGB (alpha 0 = transparent)
 * M x (u16 w, u16 h); then M x w*h bytes of colour index, row by row
 * u16 frames; each: u16 parts, parts x (u16 module, s16 dx, s16 dy, u8 flip)
 * u16 anims; each: u16 length, length x u16 frame
 * u16 chars K; if K > 0: u16 line height, s16 spacing, K x u16 char (char i is module i)
 * </pre>
 * Flip bits (part flip, draw flags, cell transform): 1 mirrors left-right and 2 top-bottom, about
 * the origin of the frame or cell. Images are made per palette on first use, so a palette changed
 * after loading still shows, and are kept in a cache bank that can be freed as a whole.
 */
final class Layer {

    /** Transform for each flip code: none, left-right, top-bottom, both. */
    private static final int[] TRANSFORMS = {javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180};

    /** Sheets holding cached images, one entry per built palette, per bank. */
    private static final Vector[] banks = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    /**
     * Image-set cap of each bank, as set by setCacheLimit; 0 means no cap, since image() only
     * frees a bank when its limit is above 0.
     */
    private static final int[] limits = new int[5];

    /**
     * Line count left by the last wrapText call.
     */
    static int wrappedLineCount;

    /**
     * Becomes 1 only after load has read the whole record.
     */
    int loadState;
    public int[][] palettes;

    private int[] widths, heights, offsets;
    private byte[] pixels;
    private short[][] frames;
    private short[][] anims;
    private String chars = "";
    private int lineHeight, spacing;
    private int palette, bank;
    private Image[][] images;
    private int[][] boxes;

    void load(DataInputStream in) throws IOException {
        int count = GameCanvas.readUnsignedShort(in);
        int nPalettes = GameCanvas.readUnsignedShort(in);
        int nColours = GameCanvas.readUnsignedShort(in);
        palettes = new int[nPalettes][nColours];
        for (int p = 0; p < nPalettes; p++) {
            for (int c = 0; c < nColours; c++) {
                palettes[p][c] = GameCanvas.readIntLE(in);
            }
        }
        widths = new int[count];
        heights = new int[count];
        // Has count + 1 entries: module i's pixels run from offsets[i] up to offsets[i + 1]. For
        // modules of 2x3 and 4x1 this gives {0, 6, 10}, and offsets[count] is the total that
        // pixels must hold.
        offsets = new int[count + 1];
        for (int i = 0; i < count; i++) {
            widths[i] = GameCanvas.readUnsignedShort(in);
            heights[i] = GameCanvas.readUnsignedShort(in);
            offsets[i + 1] = offsets[i] + widths[i] * heights[i];
        }
        pixels = new byte[offsets[count]];
        in.readFully(pixels);
        frames = new short[GameCanvas.readUnsignedShort(in)][];
        for (int f = 0; f < frames.length; f++) {
            // Each part takes four shorts: module, dx, dy and flip. drawFrame and measure step
            // through them by 4.
            short[] parts = frames[f] = new short[GameCanvas.readUnsignedShort(in) * 4];
            for (int i = 0; i < parts.length; i += 4) {
                parts[i] = (short) GameCanvas.readUnsignedShort(in);
                parts[i + 1] = GameCanvas.readShort(in);
                parts[i + 2] = GameCanvas.readShort(in);
                parts[i + 3] = (short) in.readUnsignedByte();
            }
        }
        anims = new short[GameCanvas.readUnsignedShort(in)][];
        for (int a = 0; a < anims.length; a++) {
            short[] list = anims[a] = new short[GameCanvas.readUnsignedShort(in)];
            for (int i = 0; i < list.length; i++) {
                list[i] = (short) GameCanvas.readUnsignedShort(in);
            }
        }
        int nChars = GameCanvas.readUnsignedShort(in);
        if (nChars > 0) {
            lineHeight = GameCanvas.readUnsignedShort(in);
            spacing = GameCanvas.readShort(in);
            char[] map = new char[nChars];
            for (int i = 0; i < nChars; i++) {
                map[i] = (char) GameCanvas.readUnsignedShort(in);
            }
            chars = new String(map);
        }
        // One image set per palette. It stays null until the palette is first drawn or buildCache
        // fills it.
        images = new Image[nPalettes][];
        // A frame's entry stays null until prepareFrames or prepareFrameRange measures it. Such a
        // frame is drawn without the clip test.
        boxes = new int[frames.length][];
        loadState = 1;
    }

    /** A tileset file is one sheet record whose modules are the 22x22 tiles. */
    void loadModules(DataInputStream in) throws IOException {
        load(in);
    }

    /** Attaches the sheet to cache bank n; its images are then made on first use. */
    void buildCache(int bank) {
        this.bank = bank;
    }

    /** Makes the images of modules first..last (-1 = to the end) for palette pal now. */
    void buildCache(int pal, int first, int last, int unused) {
        // A negative last means the range runs through the final module.
        if (last < 0) {
            last = widths.length - 1;
        }
        if (images[pal] == null) {
            images[pal] = new Image[widths.length];
        }
        for (int m = first; m <= last; m++) {
            images[pal][m] = createImage(pal, m);
        }
    }

    void releaseData() {
        // After this, sets that already exist keep their images. New sets and missing modules stay
        // null, so those modules are not drawn.
        pixels = null;
    }

    void clearCache() {
        // image() adds the sheet once for each palette it builds, so every copy is removed here.
        while (banks[bank].removeElement(this)) {
        }
        if (images != null) {
            // Drops every palette's images but keeps the palette count.
            images = new Image[images.length][];
        }
    }

    /** Measures the frames' bounding boxes; frames drawn outside the clip are then skipped. */
    static void prepareFrames(Layer l) {
        prepareFrameRange(l, 0, l.frames.length - 1);
    }

    static void prepareFrameRange(Layer l, int from, int to) {
        for (int f = from; f <= to; f++) {
            l.boxes[f] = l.measure(f);
        }
    }

    /** Caps a bank at n image sets (one per sheet and palette); past that it is freed and rebuilt. */
    static void setCacheLimit(int bank, int n) {
        limits[bank] = n;
    }

    static void freeCache(int bank) {
        Vector v = banks[bank];
        for (int i = 0; i < v.size(); i++) {
            Layer l = (Layer) v.elementAt(i);
            // A sheet with several built palettes appears more than once in v. Resetting it again
            // does no harm.
            l.images = new Image[l.images.length][];
        }
        v.removeAllElements();
    }

    int getPalette() {
        return palette;
    }

    void setPalette(int p) {
        palette = p;
    }

    /** Draws frame idx (digits, portraits and boxes of the HUD sheet) at x, y. */
    void drawModule(Graphics g, int idx, int x, int y, int flags) {
        drawFrame(g, idx, x, y, flags);
    }

    /** Draws tile module tile with its top-left at x, y, mirrored about that point by transform. */
    void drawCell(Graphics g, int tile, int x, int y, int transform) {
        drawPart(g, tile, 0, 0, 0, x, y, transform);
    }

    /** Width of the bounding box of frame idx. */
    int getFrameWidth(int idx) {
        return box(idx)[2];
    }

    void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
        if (frame < anims[anim].length) {
            drawFrame(g, anims[anim][frame], x, y, flags);
        }
    }

    int getFrameCount(int anim) {
        return anims[anim].length;
    }

    /** Draws one line of text; anchor is a combination of Graphics anchor constants. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLine(g, s, 0, s.length(), x, top(y, lineHeight, anchor), anchor);
    }

    /** Wraps s to width and draws the lines; the anchor applies to the block and to each line. */
    void drawTextBox(Graphics g, String s, int x, int y, int width, int anchor) {
        int[] lines = wrap(s, width);
        int n = lines[0];
        y = top(y, n * lineHeight, anchor);
        for (int i = 0; i < n; i++) {
            drawLine(g, s, lines[1 + 2 * i], lines[2 + 2 * i], x, y + i * lineHeight, anchor);
        }
    }

    /** Height in pixels of s wrapped to width. */
    int measureHeight(String s, int width) {
        return wrap(s, width)[0] * lineHeight;
    }

    void wrapText(String s, int width) {
        wrappedLineCount = wrap(s, width)[0];
    }

    private void drawFrame(Graphics g, int f, int x, int y, int flags) {
        int[] r = boxes[f];
        if (r != null) {
            // prepared frames that lie outside the clip are skipped
            int bx = (flags & 1) != 0 ? x - r[0] - r[2] : x + r[0];
            int by = (flags & 2) != 0 ? y - r[1] - r[3] : y + r[1];
            // The box and the clip are half-open, so a frame that only touches the clip edge is
            // skipped.
            if (bx >= g.getClipX() + g.getClipWidth() || by >= g.getClipY() + g.getClipHeight()
                    || bx + r[2] <= g.getClipX() || by + r[3] <= g.getClipY()) {
                return;
            }
        }
        short[] p = frames[f];
        for (int i = 0; i < p.length; i += 4) {
            drawPart(g, p[i], p[i + 1], p[i + 2], p[i + 3], x, y, flags);
        }
    }

    /** Draws module m placed at dx, dy (with its own flip) in a frame drawn at x, y with flags. */
    private void drawPart(Graphics g, int m, int dx, int dy, int flip, int x, int y, int flags) {
        Image img = image(m);
        if (img == null) {
            return;
        }
        int w = widths[m];
        int h = heights[m];
        // A mirrored part ends at x - dx instead of starting there. For dx 4, w 10 and x 100 it
        // spans 86 to 96.
        x += (flags & 1) != 0 ? -dx - w : dx;
        y += (flags & 2) != 0 ? -dy - h : dy;
        // The frame's flip and the part's own flip combine by XOR, so two left-right flips cancel
        // out. Index 1 gives TRANS_MIRROR, 2 gives TRANS_MIRROR_ROT180 (top-bottom) and 3 gives
        // TRANS_ROT180 (both).
        g.drawRegion(img, 0, 0, w, h, TRANSFORMS[(flip ^ flags) & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Image of module m in the current palette, made on first use while the pixels are kept. */
    private Image image(int m) {
        // A palette number past the loaded ones falls back to palette 0.
        int p = palette < images.length ? palette : 0;
        Image[] set = images[p];
        if (set == null) {
            if (pixels == null) {
                return null;
            }
            Vector v = banks[bank];
            // A full bank is emptied as a whole, including this sheet's other sets, before the new
            // set is counted.
            if (limits[bank] > 0 && v.size() >= limits[bank]) {
                freeCache(bank);
            }
            set = images[p] = new Image[widths.length];
            v.addElement(this);
        }
        if (set[m] == null && pixels != null) {
            set[m] = createImage(p, m);
        }
        return set[m];
    }

    private Image createImage(int p, int m) {
        int n = widths[m] * heights[m];
        // A zero-sized module has no image, and drawPart skips it.
        if (n == 0) {
            return null;
        }
        int[] argb = new int[n];
        int[] colours = palettes[p];
        for (int i = 0, o = offsets[m]; i < n; i++) {
            // Masking reads the index byte as 0..255 instead of a negative number.
            argb[i] = colours[pixels[o + i] & 0xff];
        }
        // processAlpha is true, so colours with alpha 0 draw as transparent.
        return Image.createRGBImage(argb, widths[m], heights[m], true);
    }

    /** Bounding box x, y, w, h of frame f relative to its origin. */
    private int[] box(int f) {
        return boxes[f] != null ? boxes[f] : measure(f);
    }

    private int[] measure(int f) {
        short[] p = frames[f];
        // An empty frame gets a zero box at its origin.
        if (p.length == 0) {
            return new int[4];
        }
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (int i = 0; i < p.length; i += 4) {
            x0 = Math.min(x0, p[i + 1]);
            y0 = Math.min(y0, p[i + 2]);
            // A part's flip mirrors it within its own rectangle, so flips do not change the box.
            x1 = Math.max(x1, p[i + 1] + widths[p[i]]);
            y1 = Math.max(y1, p[i + 2] + heights[p[i]]);
        }
        return new int[] {x0, y0, x1 - x0, y1 - y0};
    }

    private static int top(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        // BASELINE is treated like BOTTOM, because the font has no separate baseline.
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }

    private int charWidth(char c) {
        int m = chars.indexOf(c);
        // A character not in the font has width 0 and is not drawn. Spacing is added after every
        // character, the last one included.
        return m < 0 ? 0 : widths[m] + spacing;
    }

    private int lineWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= lineWidth(s, from, to) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineWidth(s, from, to);
        }
        for (int i = from; i < to; i++) {
            int m = chars.indexOf(s.charAt(i));
            if (m >= 0) {
                drawPart(g, m, 0, 0, 0, x, y, 0);
                x += widths[m] + spacing;
            }
        }
    }

    /**
     * Greedy word wrap at spaces, with '\n' as a forced break. Returns {n, start0, end0, ...}; a
     * word wider than the width stays on its own line.
     */
    private int[] wrap(String s, int width) {
        int[] out = new int[9];
        int start = 0, space = -1, w = 0;
        for (int i = 0; i <= s.length(); i++) {
            // The end of the string acts as a final '\n', so the last line is always emitted. An
            // empty string gives {1, 0, 0}.
            char c = i < s.length() ? s.charAt(i) : '\n';
            int end = -1;
            if (c == '\n') {
                end = i;
            } else {
                if (c == ' ') {
                    space = i;
                }
                w += charWidth(c);
                // A line breaks only at a space after its start, so a single word wider than width
                // stays whole on its own line.
                if (w > width && space > start) {
                    end = space;
                }
            }
            if (end >= 0) {
                // The array grows when there is no room for one more start/end pair. Nine entries
                // hold four lines.
                if (out.length < 2 * out[0] + 3) {
                    int[] grown = new int[out.length * 2];
                    System.arraycopy(out, 0, grown, 0, out.length);
                    out = grown;
                }
                out[1 + 2 * out[0]] = start;
                out[2 + 2 * out[0]] = end;
                out[0]++;
                // The space or '\n' at the break belongs to neither line.
                start = end + 1;
                space = -1;
                // After a break at a space, the width restarts with the characters already read
                // past it, up to and including c.
                w = c == '\n' ? 0 : lineWidth(s, start, i + 1);
            }
        }
        return out;
    }
}
