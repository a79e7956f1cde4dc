import javax.microedition.lcdui.Graphics;

/**
 * The player. Kind 18954 walks in eight directions; kind 100 (the chase of level 6) runs right on
 * its own and steers up and down. Fire attacks in front, '0' throws a bomb from the bomb count, and
 * '*' starts the boost once the gauge (params[35]) is full. Its hit points are hp out of
 * World.maxHp; at 0 it dies and the death screen follows.
 * <p>
 * params: [8] camera mode and [14], [15] speed (read by the level-6 camera), [11] 1 = attacks
 * off (script event 18), [20] enemies beaten, [35] gauge, [44] gems, [45] relics.
 */
final class LayoutConfig extends Sprite {

    /**
     * Each direction is a set of key bits, and any one of them counts. Bits 2, 8, 128 and 512
     * appear in two directions, so those keys move diagonally.
     */
    static final int UP = 1024 | 4 | 2 | 8, DOWN = 2048 | 256 | 128 | 512, LEFT = 4096 | 16 | 2 | 128,
            RIGHT = 8192 | 64 | 8 | 512, FIRE = 16384 | 32, BOMB = 1, BOOST = 262144;

    /** Keys the player answers to; script events narrow it (0 = none, 16416 = fire only). */
    static int keyMask = 294911;
    /** Kept by the checkpoint with the player. */
    static int panelX, panelY, panelW, panelH, margin;
    static boolean flipH, flipV, centered;

    private int moveSpeed, dx, dy;
    private int attackTicks, bombTicks, invulnerable, deadTicks;
    private int held;
    private int[] hitBox = new int[4];

    void configure(int kind, int col, int row, boolean facingLeft, int startHp, int speed) {
        this.kind = kind;
        params = new int[48];
        // Tile to 8.8 world pixels: column 3 gives 66 px, which is 16896.
        posX = col * 22 << 8;
        posY = row * 22 << 8;
        size[0] = 16;
        size[1] = 20;
        size[2] = 16;
        depth = 2;
        flags = facingLeft ? 1 : 0;
        // maxHp is reset to 100 each time a player is configured.
        World.maxHp = 100;
        hp = startHp > 0 ? startHp : World.maxHp;
        // Speed is in pixels per tick. The default of 3 becomes 768 in 8.8.
        moveSpeed = (speed > 0 ? speed : 3) << 8;
        if (kind == 100) {
            params[14] = moveSpeed;
        }
        setBox();
        GameCanvas.addSprite(this);
    }

    void tick() {
        setBox();
        // Screen position of the player's horizontal middle and of its feet.
        World.stickX = (posX >> 8) + size[0] / 2 - GameCanvas.cameraX;
        World.stickY = (bbox[3] >> 8) - GameCanvas.cameraY;
        if (invulnerable > 0) {
            invulnerable--;
        }
        if (attackTicks > 0) {
            attackTicks--;
        }
        if (bombTicks > 0) {
            bombTicks--;
        }
        // Gauge: 0-199 filling, 200 full, 400 when the boost starts. During the boost it counts
        // down and falls to 0 on reaching 200, so a boost lasts 200 ticks.
        if (params[35] > 200 && --params[35] == 200) {
            params[35] = 0;
        }
        if (hp <= 0) {
            // Dead: the body lies still for a moment, then the death screen follows.
            if (++deadTicks == 15) {
                GameCanvas.beginEndSequence();
            }
            return;
        }
        // While flag 0x800000 is set or the player is inactive, no key is read.
        int keys = (flags & 0x800000) != 0 || !isActive() ? 0 : keyMask;
        int pressed = 0;
        for (int bit = 1; bit <= BOOST; bit <<= 1) {
            if ((keys & bit) != 0 && GameCanvas.isKeyDown(bit)) {
                pressed |= bit;
            }
        }
        // Only keys not held on the previous tick count as taps.
        int tapped = pressed & ~held;
        held = pressed;
        dx = ((pressed & RIGHT) != 0 ? moveSpeed : 0) - ((pressed & LEFT) != 0 ? moveSpeed : 0);
        dy = ((pressed & DOWN) != 0 ? moveSpeed : 0) - ((pressed & UP) != 0 ? moveSpeed : 0);
        if (kind == 100) {
            // The chase player's horizontal speed comes from params[14], not from the keys.
            dx = params[14];
        }
        params[15] = dy;
        // x and y move separately, so a wall on one axis still lets the player slide along the
        // other.
        if (dx != 0 && !moveBy(dx, 0)) {
            dx = 0;
        }
        if (dy != 0 && !moveBy(0, dy)) {
            dy = 0;
        }
        if (dx != 0) {
            flags = dx < 0 ? flags | 1 : flags & ~1;
        }
        if ((tapped & FIRE) != 0 && params[11] == 0) {
            attackTicks = 6;
        }
        // attack, hurt, walk or stand
        setAnim(attackTicks > 0 ? 2 : invulnerable > 12 ? 3 : dx != 0 || dy != 0 ? 1 : 0);
        if ((tapped & BOMB) != 0 && GameCanvas.bombCount > 0) {
            GameCanvas.bombCount--;
            bombTicks = 8;
            GameCanvas.playSound(12);
        }
        if ((tapped & BOOST) != 0 && params[35] == 200) {
            params[35] = 400;
        }
    }

    /** Damage that the player's attack or bomb does this tick to an object with box b. */
    int hitDamage(int[] b) {
        int damage = 0;
        if (attackTicks > 0) {
            int reach = 20 << 8;
            // The attack box reaches 20 px beyond the facing side and overlaps the body by 4 px.
            hitBox[0] = (flags & 1) != 0 ? bbox[0] - reach : bbox[2] - (4 << 8);
            hitBox[1] = bbox[1];
            hitBox[2] = hitBox[0] + reach + (4 << 8);
            hitBox[3] = bbox[3];
            if (boxesOverlap(hitBox, b)) {
                // powerLevel 0..3 gives 10 to 25 damage.
                damage = 10 + 5 * GameCanvas.powerLevel;
            }
        }
        if (bombTicks > 0) {
            // The bomb box is the player's box grown by 50 px on every side.
            int r = 50 << 8;
            hitBox[0] = bbox[0] - r;
            hitBox[1] = bbox[1] - r;
            hitBox[2] = bbox[2] + r;
            hitBox[3] = bbox[3] + r;
            if (boxesOverlap(hitBox, b)) {
                damage += 30;
            }
        }
        if (damage > 0 && params[35] > 200) {
            damage <<= 1;
        }
        // Each damaging call adds 50, so four hits fill the gauge. Every enemy struck in the same
        // tick counts separately.
        if (damage > 0 && params[35] < 200 && (params[35] += 50) >= 200) {
            // the full gauge shows (in place of the pause icon) until the boost is used
            params[35] = 200;
            GameCanvas.hudFlags |= 0x100000;
        }
        return damage;
    }

    void hurt(int damage) {
        if (invulnerable > 0 || hp <= 0) {
            return;
        }
        hp -= damage;
        // The player is invulnerable for 20 ticks, and the hurt animation shows for the first 8 of
        // them.
        invulnerable = 20;
        if (hp <= 0) {
            hp = 0;
            deadTicks = 0;
            setAnim(4);
            GameCanvas.playSound(12);
        }
    }

    /** The bomb blast, drawn over the level. */
    void drawOverlay(Graphics g) {
        if (bombTicks > 0) {
            // The ring grows from 26 px at bombTicks 8 to 54 px at bombTicks 1.
            int r = 58 - bombTicks * 4;
            // Shifting by 9 halves the sum and drops the 8.8 fraction, which gives the box centre
            // in pixels.
            int x = (bbox[0] + bbox[2] >> 9) - GameCanvas.cameraX;
            int y = (bbox[1] + bbox[3] >> 9) - GameCanvas.cameraY;
            g.setColor(0xFFC040);
            g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
        }
    }

    boolean isMovingX() {
        return dx != 0;
    }

    boolean isMovingY() {
        return dy != 0;
    }

    void restore(int[] s) {
        super.restore(s);
        // The death and invulnerability timers are cleared, so a restored player does not resume
        // them.
        deadTicks = 0;
        invulnerable = 0;
    }

    static void reset() {
        keyMask = 294911;
        panelX = 0;
        panelY = 0;
        panelW = 0;
        panelH = 0;
        margin = 0;
        flipH = false;
        flipV = false;
        centered = false;
    }
}
