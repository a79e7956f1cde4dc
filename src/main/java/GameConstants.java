/**
 * Shared constant tables: two rows of seven number pairs each, nine short level name identifiers
 * and three buffer sizes.
 */
public interface GameConstants {
    public static final int[][] offsetPairs = {
        {7, -71, 16, -66, 22, -59, 28, -48, 27, -37, 21, -28, 13, -26},
        {-2, -51, 6, -46, 16, -41, 23, -31, 19, -19, 14, -13, 5, -8}
    };

    static final short[] levelNameIds = {
        1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010
    };

    static final int[] bufferSizes = {
        0x5A00, 0x3C00, 0x6400
    };
}
