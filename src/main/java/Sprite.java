import javax.microedition.lcdui.Graphics;

/**
 * A game object: the player (LayoutConfig), the level's objects built by
 * GameCanvas.loadSpriteDefinitions, the script's sprites, and the UI sprites of the menus.
 * Positions and boxes are 8.8 fixed point in world pixels; the world uses 22-pixel tiles.
 * <p>
 * Level objects act by their kind (the first constructor argument); kind 9 objects act by their
 * record type: 1 is an enemy, 2 a checkpoint, 3 a heart, any other type a plain decoration.
 */
class Sprite {

    static final int TRIGGER = 17168, EXIT = 17169, GEM = 22, RELIC = 33, POWER = 36, BOMBS = 29, BOSS = 102;

    static LayoutConfig player;
    static Sprite boss;
    static Sprite focusSprite;
    static int baseY;
    /**
     * When 0, particles deactivate themselves on their first tick.
     */
    static int spawnMode;

    Layer sheet;
    int anim, frame;
    int posX, posY;
    int[] bbox = new int[4];
    int[] size = new int[3];
    int[] params;
    int flags;
    int state, status, subState;
    /**
     * Objects with id -1 are not kept by the checkpoint.
     */
    int type, kind, id = -1;
    Object linked;
    Sprite target, partner, parent;
    int depth;
    int lifetime;
    int hp;
    int animX, animY;
    int frameStep;
    int moduleMode, moduleX, moduleY;
    int palette;

    /** Ticks spent on the current frame, and whether the last frame has run out. */
    private int frameTicks;
    private boolean animDone;
    /** Enemy walking speed in 8.8 pixels per tick (flag bit 0 turns it left), and hurt timer. */
    private int speed, hurtTicks;

    /** A UI or loading sprite: the caller sets its sheet and animation. */
    Sprite() {
    }

    /** A level object at tile (col, row); extra holds the record's extra words. */
    Sprite(int kind, int type, int col, int row, short[] extra) {
        this.kind = kind;
        this.type = type;
        params = new int[48];
        posX = col * 22 << 8;
        posY = row * 22 << 8;
        size[0] = 22;
        size[1] = 22;
        // && binds tighter than ||, so this means the boss, or kind 9 with type 1.
        if (kind == BOSS || kind == 9 && type == 1) {
            // params[8] keeps the starting hp, 60 for the boss and 20 for an enemy by default.
            hp = arg(extra, 0, kind == BOSS ? 60 : 20);
            params[8] = hp;
            speed = arg(extra, 1, 1) << 8;
            size[0] = kind == BOSS ? 40 : 18;
            size[1] = kind == BOSS ? 40 : 18;
            depth = 1;
        } else if (kind == TRIGGER) {
            params[0] = arg(extra, 0, 0);
            // A trigger's extra words give its size in tiles.
            size[0] = 22 * arg(extra, 1, 1);
            size[1] = 22 * arg(extra, 2, 1);
        } else if (kind == BOMBS) {
            params[0] = arg(extra, 0, 3);
        }
        size[2] = size[0];
        setBox();
        GameCanvas.addSprite(this);
    }

    /** A script sprite of sheet kind at pixel (x, y), playing anim; always visible. */
    Sprite(int kind, int x, int y, int anim) {
        this.kind = kind;
        posX = x << 8;
        posY = y << 8;
        flags = 0x40000000;
        if (kind >= 0 && kind < GameCanvas.drawables.length) {
            sheet = GameCanvas.drawables[kind];
        }
        setAnim(anim);
    }

    static int arg(short[] extra, int i, int fallback) {
        // A word of 0 counts as missing, so the fallback applies.
        return i < extra.length && extra[i] != 0 ? extra[i] : fallback;
    }

    /** Record flags: bit 0 faces left, bit 1 keeps the object out of play until it is triggered. */
    void applyMask(int mask) {
        // Bit 0x400000 is cleared again by deactivate when mask bit 1 is set.
        flags |= 0x200000 | 0x400000 | (mask & 1);
        if ((mask & 2) != 0) {
            deactivate();
        }
    }

    /** Starts animation a; setting the animation that is already playing keeps it going. */
    void setAnim(int a) {
        if (a == anim) {
            return;
        }
        anim = a;
        frame = 0;
        frameTicks = 0;
        animDone = false;
    }

    boolean isAnimFinished() {
        return animDone;
    }

    /** Animation step: one frame every frameStep ticks (every tick when frameStep is 0). */
    void update() {
        if (sheet == null || moduleMode == -1) {
            return;
        }
        int count = sheet.getFrameCount(anim);
        // A frameStep of 0 or 1 both advance the animation every tick.
        if (++frameTicks < frameStep) {
            return;
        }
        frameTicks = 0;
        if (frame + 1 < count) {
            frame++;
        } else {
            // The animation loops back to frame 0. animDone stays true until setAnim starts a
            // different animation.
            animDone = true;
            frame = 0;
        }
    }

    void draw(Graphics g) {
        if (sheet == null) {
            return;
        }
        int x = (posX + animX >> 8) - GameCanvas.cameraX;
        int y = (posY + animY >> 8) - GameCanvas.cameraY;
        if ((flags & 1) != 0) {
            // mirrored about the middle of the box, as frames have their origin at the top-left
            x += size[0];
        }
        sheet.setPalette(palette);
        if (moduleMode == -1) {
            // moduleMode -1 shows frame moduleY of animation moduleX, held still because update
            // returns early.
            sheet.drawAnimFrame(g, moduleX, moduleY, x, y, flags & 1, 0, 0);
        } else if (hurtTicks % 4 < 2) {
            sheet.drawAnimFrame(g, anim, frame, x, y, flags & 1, 0, 0);
        }
    }

    void drawOverlay(Graphics g) {
    }

    /** Per-frame behaviour of a level object, and what it does when the player touches it. */
    void tick() {
        setBox();
        if (hurtTicks > 0) {
            hurtTicks--;
        }
        if (!isActive() || player == null || this == player) {
            return;
        }
        if (hp > 0) {
            walk();
            // The boss registers once, when it is within 200 px of the player on both axes.
            if (kind == BOSS && boss != this && Math.abs(posX - player.posX) < 200 << 8
                    && Math.abs(posY - player.posY) < 200 << 8) {
                boss = this;
                GameCanvas.hudFlags |= 0x1000000;
            }
        }
        // State bit 2 marks an object already used, so it no longer reacts to contact.
        if (!boxesOverlap(bbox, player.bbox) || (state & 2) != 0) {
            return;
        }
        if (hp > 0) {
            // The player's 20-tick invulnerability limits this contact damage to one hit per 20
            // ticks.
            player.hurt(5 + 5 * GameCanvas.difficulty);
            return;
        }
        // Sound 12 plays unless a case sets -1.
        int sound = 12;
        switch (kind) {
            case TRIGGER:
                GameCanvas.startTask(params[0]);
                sound = -1;
                break;
            case EXIT:
                GameCanvas.beginBonus();
                sound = -1;
                break;
            case GEM:
                player.params[44]++;
                break;
            case RELIC:
                player.params[45]++;
                break;
            case POWER:
                if (GameCanvas.powerLevel < 3) {
                    GameCanvas.powerLevel++;
                    GameCanvas.powerUpAnim = -1;
                }
                break;
            case BOMBS:
                GameCanvas.bombCount = Math.min(999, GameCanvas.bombCount + params[0]);
                break;
            case 9:
                if (type == 2) {
                    // A checkpoint stays in place, marked used, so retry starts here.
                    state |= 2;
                    GameCanvas.saveState();
                    GameCanvas.playSound(19);
                    return;
                }
                if (type != 3) {
                    return;
                }
                player.hp = Math.min(World.maxHp, player.hp + 30);
                break;
            default:
                return;
        }
        // Collected items are marked used and then removed.
        state |= 2;
        kill();
        GameCanvas.playSound(sound);
    }

    /** Enemies and the boss walk to and fro, turning at walls. */
    private void walk() {
        int step = (flags & 1) != 0 ? -speed : speed;
        if (!moveBy(step, 0)) {
            // The enemy turns around when its step is blocked.
            flags ^= 1;
        }
    }

    /** The same step as tick, for script sprites skipped through. */
    void updateAi() {
        tick();
    }

    /** After every object has moved: visible enemies take the player's attack and bomb. */
    void settle() {
        // hurtTicks limits an enemy to one hit every 8 ticks.
        if (hp <= 0 || player == null || this == player || hurtTicks > 0) {
            return;
        }
        int damage = player.hitDamage(bbox);
        if (damage == 0) {
            return;
        }
        hp -= damage;
        hurtTicks = 8;
        if (hp <= 0) {
            // The beaten count wraps to 0 after 99.
            player.params[20] = (player.params[20] + 1) % 100;
            if (boss == this) {
                boss = null;
                // Clears all four bits of 0xf000000, including 0x1000000 set when the boss was
                // first met.
                GameCanvas.hudFlags &= ~0xf000000;
            }
            kill();
        }
        GameCanvas.playSound(12);
    }

    /** Moves by (dx, dy) in 8.8 unless a solid tile is in the way; true when it moved. */
    boolean moveBy(int dx, int dy) {
        // The whole step is refused; there is no partial move toward the wall.
        if (blocked(posX + dx, posY + dy)) {
            return false;
        }
        posX += dx;
        posY += dy;
        setBox();
        return true;
    }

    private boolean blocked(int x, int y) {
        int px = x >> 8;
        int py = y >> 8;
        // Negative coordinates are blocked, which stops objects at the left and top edges.
        if (px < 0 || py < 0) {
            return true;
        }
        // Checks every tile the box covers, up to its last pixel at px + size - 1. For px 20 and
        // size 22 that is columns 0 and 1.
        for (int c = px / 22; c <= (px + size[0] - 1) / 22; c++) {
            for (int r = py / 22; r <= (py + size[1] - 1) / 22; r++) {
                if (isSolid(GameCanvas.getCollisionTile(c, r))) {
                    return true;
                }
            }
        }
        return false;
    }

    void setBox() {
        bbox[0] = posX;
        bbox[1] = posY;
        bbox[2] = posX + (size[0] << 8);
        bbox[3] = posY + (size[1] << 8);
    }

    boolean isActive() {
        return (status & 1) == 0;
    }

    void activate() {
        status &= ~1;
        flags |= 0x400000;
    }

    void deactivate() {
        status |= 1;
        flags &= ~0x400000;
    }

    /** Script event 6: a hidden object shows up and takes part. */
    void trigger() {
        state |= 1;
        activate();
    }

    void kill() {
        GameCanvas.removeSprite(this);
    }

    void applyAnimOffset() {
        posX += animX;
        posY += animY;
        animX = 0;
        animY = 0;
    }

    boolean hasPartner() {
        return partner != null;
    }

    boolean isMovingX() {
        return false;
    }

    boolean isMovingY() {
        return false;
    }

    boolean isStationary() {
        return !isMovingX() && !isMovingY();
    }

    /** Level objects are kept by the checkpoint; script sprites and particles are not. */
    boolean isPersistent() {
        return id >= 0 && !(this instanceof Particle);
    }

    /** Element 0 is the id that restore is matched by. */
    int[] snapshot() {
        // Eight header words followed by a copy of params.
        int[] s = new int[8 + params.length];
        s[0] = id;
        s[1] = posX;
        s[2] = posY;
        s[3] = hp;
        s[4] = state;
        s[5] = status;
        s[6] = flags;
        s[7] = anim;
        System.arraycopy(params, 0, s, 8, params.length);
        return s;
    }

    void restore(int[] s) {
        posX = s[1];
        posY = s[2];
        hp = s[3];
        state = s[4];
        status = s[5];
        flags = s[6];
        // setAnim restarts the animation only when it differs from the current one.
        setAnim(s[7]);
        System.arraycopy(s, 8, params, 0, params.length);
        setBox();
    }

    static boolean isSolid(int tileId) {
        // Every nonzero tile is solid.
        return tileId != 0;
    }

    /**
     * Both bounds are inclusive.
     */
    static boolean containsPoint(int px, int py, int x1, int x2, int y1, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    static boolean boxesOverlap(int[] a, int[] b) {
        // Boxes are half-open, so boxes that only touch edges do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Script event 32: a bonus of n gems. */
    static void grantBonus(int n) {
        player.params[44] += n;
    }

    static void reset() {
        boss = null;
        focusSprite = null;
    }
}
