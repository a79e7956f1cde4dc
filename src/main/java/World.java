/**
 * World-wide values that the player logic keeps up to date and the HUD reads.
 */
final class World {
    /**
     * Plain statics without locking; the HUD reads whatever the player logic last wrote.
     */
    static int maxHp;
    static int gaugePercent;
    static int stickX;
    static int stickY;
}
