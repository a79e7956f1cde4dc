/**
 * Palette themes of the levels: levels 1-3 use early, 4-6 middle and the later ones late.
 */
final class LevelTheme {
    static final int early = 0;
    static final int middle = 1;
    static final int late = 2;
    /**
     * Holds early, middle or late.
     */
    static int current;
}
