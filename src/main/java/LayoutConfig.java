class LayoutConfig extends Sprite {
    static int keyMask, panelX, panelY, panelW, panelH, margin; static boolean flipH, flipV, centered;
    void configure(int a, int b, int c, boolean d, int e, int f) {} static void reset() {}
}
