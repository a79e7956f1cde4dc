/**
 * An effect of the level: kinds 19211 and 19212 (record types 8 and 31) are kept in
 * GameCanvas.effects, kind 2112 (record type 55) is a lasting one. params[1] = 0 makes a type 8
 * effect end after its animation; it then leaves the effects list.
 */
final class Particle extends Sprite {

    /** A type 8 or 31 effect at tile (col, row); extra[0] != 0 makes it loop. */
    void init(int kind, int col, int row, int speed, short[] extra) {
        load(kind, col, row, speed, extra);
        // load sets type 55, so type must be set after it.
        type = kind == 19212 ? 31 : 8;
    }

    /** A lasting effect at tile (col, row); the caller sets its animation speed. */
    void load(int kind, int col, int row, int speed, short[] extra) {
        this.kind = kind;
        type = 55;
        params = new int[2];
        // If the extra word is missing, params[1] defaults to 1.
        params[1] = extra.length > 0 ? extra[0] : 1;
        posX = col * 22 << 8;
        posY = row * 22 << 8;
        setBox();
        GameCanvas.addSprite(this);
    }

    void tick() {
        setBox();
        if (spawnMode == 0) {
            // Low-memory handsets show no effects.
            deactivate();
        }
        // Flag 0x40000 takes the effect out of GameCanvas.effects.
        if ((flags & 0x40000) != 0) {
            GameCanvas.removeParticle(this);
        }
    }
}
