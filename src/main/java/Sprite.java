import javax.microedition.lcdui.Graphics;
class Sprite {
    static LayoutConfig player; static Sprite boss; static Sprite focusSprite;
    static int baseY; static int spawnMode;
    Layer sheet;
    int[] bbox, params, size;
    int flags, lifetime, posX, posY, state, status, depth, type, anim, frame, hp, kind, id, subState;
    int animX, animY, frameStep, moduleMode, moduleX, moduleY, palette;
    Object linked; Sprite partner, target, parent;
    Sprite() {} Sprite(int a, int b, int c, int d, short[] e) {} Sprite(int a, int b, int c, int d) {}
    void deactivate() {} void activate() {} boolean hasPartner() { return false; } boolean isActive() { return false; }
    boolean isMovingX() { return false; } boolean isMovingY() { return false; } boolean isStationary() { return false; }
    void setAnim(int a) {} void draw(Graphics g) {} void drawOverlay(Graphics g) {} boolean isAnimFinished() { return false; }
    void update() {} void tick() {} void updateAi() {} void settle() {}
    static boolean boxesOverlap(int[] a, int[] b) { return false; } static boolean isSolid(int a) { return false; }
    static boolean containsPoint(int a, int b, int c, int d, int e, int f) { return false; }
    void applyAnimOffset() {} void applyMask(int a) {} static void grantBonus(int a) {} void trigger() {}
    boolean isPersistent() { return false; } void kill() {} static void reset() {} void restore(int[] a) {} int[] snapshot() { return null; }
}
