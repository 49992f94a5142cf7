/**
 * Holds constant lookup tables as interface fields, readable from any class that implements or
 * names GameData. Most tables are parallel arrays read with one shared index. FRAME_WIDTHS,
 * FRAME_HEIGHTS, ANCHOR_XS, ANCHOR_YS and FRAME_COLUMNS share the outer index of FRAME_SET_COUNTS,
 * the ICON_ arrays share one index, and the BOSS_ arrays do likewise. The remaining arrays are
 * per-index lookups: the arc, slope, bounce and hover height rows, the picture and turn or mirror
 * mapping for tiles and walls, and the four mask quarters. The array references are final, but
 * their elements can still be written.
 */
public interface GameData {
    public static final String[] RESOURCE_PATHS = {"/res-finn.bin", "/res-chars.bin", "/res-common.bin"};
    public static final int[] SEQUENCE_IDS = {1, 2, 3, 4};
    /**
     * Each entry equals the length of the matching row in FRAME_WIDTHS through FRAME_COLUMNS. All
     * six arrays have 20 entries.
     */
    public static final int[] FRAME_SET_COUNTS = {10, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 2, 1, 2, 1, 1, 1, 1, 2};
    public static final int[][] FRAME_WIDTHS = {new int[]{19, 19, 33, 33, 21, 15, 27, 14, 18, 21}, new int[]{15}, new int[]{21}, new int[]{16}, new int[]{24}, new int[0], new int[0], new int[0], new int[0], new int[]{19}, new int[]{18}, new int[]{20}, new int[]{22, 28}, new int[]{18}, new int[]{21, 30}, new int[]{20}, new int[]{14}, new int[]{21}, new int[]{18}, new int[]{21, 8}};
    public static final int[][] FRAME_HEIGHTS = {new int[]{26, 24, 45, 45, 27, 15, 41, 14, 27, 26}, new int[]{17}, new int[]{21}, new int[]{19}, new int[]{22}, new int[0], new int[0], new int[0], new int[0], new int[]{25}, new int[]{24}, new int[]{18}, new int[]{24, 40}, new int[]{26}, new int[]{27, 48}, new int[]{19}, new int[]{16}, new int[]{21}, new int[]{23}, new int[]{27, 8}};
    public static final int[][] ANCHOR_XS = {new int[]{9, 9, 14, 14, 10, 8, 9, 7, 9, 10}, new int[]{7}, new int[]{10}, new int[]{8}, new int[]{12}, new int[0], new int[0], new int[0], new int[0], new int[]{9}, new int[]{9}, new int[]{10}, new int[]{11, 9}, new int[]{9}, new int[]{10, 10}, new int[]{10}, new int[]{7}, new int[]{10}, new int[]{9}, new int[]{10, 4}};
    public static final int[][] ANCHOR_YS = {new int[]{18, 15, 27, 27, 21, 8, 24, 7, 21, 18}, new int[]{10}, new int[]{15}, new int[]{13}, new int[]{15}, new int[0], new int[0], new int[0], new int[0], new int[]{21}, new int[]{21}, new int[]{12}, new int[]{18, 27}, new int[]{21}, new int[]{21, 18}, new int[]{14}, new int[]{12}, new int[]{11}, new int[]{12}, new int[]{18, 4}};
    public static final int[][] FRAME_COLUMNS = {new int[]{4, 1, 3, 3, 3, 1, 3, 1, 1, 1}, new int[]{3}, new int[]{1}, new int[]{1}, new int[]{1}, new int[0], new int[0], new int[0], new int[0], new int[]{4}, new int[]{1}, new int[]{2}, new int[]{3, 3}, new int[]{1}, new int[]{3, 3}, new int[]{1}, new int[]{1}, new int[]{1}, new int[]{1}, new int[]{1, 1}};
    public static final int[] ICON_OFFSETS = {6, 0, 6, 6, 6, 0, 0, 0, 0, 3, 3, 3, 3, 0, 0, 3, 3, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3};
    /**
     * ICON_WIDTHS, ICON_HEIGHTS, ICON_ANCHOR_XS and ICON_ANCHOR_YS have 9 entries each.
     * Each ICON_ANCHOR_XS entry is half the ICON_WIDTHS entry, rounded down (27 gives 13).
     */
    public static final int[] ICON_WIDTHS = {27, 27, 18, 18, 48, 15, 18, 12, 48};
    public static final int[] ICON_HEIGHTS = {27, 27, 18, 18, 48, 15, 18, 12, 48};
    public static final int[] ICON_ANCHOR_XS = {13, 13, 9, 9, 24, 7, 9, 6, 24};
    public static final int[] ICON_ANCHOR_YS = {16, 16, 10, 7, 21, 7, 11, 6, 36};
    /**
     * Entry i is the row length at i of BOSS_FRAME_WIDTHS, BOSS_FRAME_HEIGHTS, BOSS_ANCHOR_XS and
     * BOSS_ANCHOR_YS: 2, 4, 5 and 4.
     */
    public static final int[] BOSS_FRAME_SET_COUNTS = {2, 4, 5, 4};
    public static final int[][] BOSS_FRAME_WIDTHS = {new int[]{44, 26}, new int[]{40, 48, 56, 48}, new int[]{33, 47, 37, 35, 18}, new int[]{43, 51, 46, 36}};
    public static final int[][] BOSS_FRAME_HEIGHTS = {new int[]{56, 26}, new int[]{48, 48, 54, 46}, new int[]{53, 60, 50, 47, 18}, new int[]{46, 54, 48, 30}};
    public static final int[][] BOSS_ANCHOR_XS = {new int[]{21, 14}, new int[]{20, 24, 27, 25}, new int[]{17, 23, 18, 20, 9}, new int[]{22, 26, 22, 18}};
    public static final int[][] BOSS_ANCHOR_YS = {new int[]{39, 15}, new int[]{38, 38, 42, 34}, new int[]{39, 39, 36, 38, 9}, new int[]{34, 42, 33, 15}};
    public static final int[][] BOSS_DRAW_MODES = {new int[]{1, 1}, new int[]{1, 1, 2, 1}, new int[]{1, 1, 1, 1}, new int[]{1, 1, 1, 1, 1}};
    public static final boolean[] BOSS_HAS_GROUND = {true, true, false, false};
    public static final int[] BOSS_GROUND_Y = {4, 8, 0, 0};
    public static final int[] ARC_HEIGHTS = {0, 3, 5, 5, 6, 6, 6, 6, 5, 5, 3};
    public static final int[] ARC_DEPTHS = {0, 0, 6, 10, 12, 12, 10, 6, 0, 0, 0};
    public static final int[] SLOPE_STEPS = {0, 0, 7, 11, 13, 14};
    public static final int[] BOUNCE_HEIGHTS = {0, 3, 4, 5, 5, 4, 3};
    public static final int[] HOVER_HEIGHTS = {3, 2, 2, 1, 1, 1, 1, 2, 2, 3, 4, 4, 5, 5, 5, 5, 4, 4};
    /**
     * TILE_PICTURES and TILE_TURNS both have 30 entries, and TILE_PICTURES never decreases.
     */
    public static final int[] TILE_PICTURES = {0, 1, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11};
    public static final int[] TILE_TURNS = {0, 0, 0, 0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3, 0, 1, 2, 3, 0, 0, 0, 1, 2, 3, 0, 1, 2, 3, 0};
    /**
     * WALL_PICTURES and WALL_MIRRORS both have 22 entries.
     */
    public static final int[] WALL_PICTURES = {0, 1, 2, 2, 3, 4, 5, 6, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16};
    public static final int[] WALL_MIRRORS = {0, 0, 0, 4, 0, 0, 0, 0, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0};
    public static final int[] OVERWORLD_WALLS = {7, 5, 7, 7, 7, 7, 7, 6, 7, 7};
    /**
     * The four mask quarters each have 8 entries.
     */
    public static final int[] MASK_TOP_LEFT = {34, 34, 3, 65, 14, 54, 14, 54};
    public static final int[] MASK_TOP_RIGHT = {4, 66, 35, 35, 15, 15, 54, 54};
    public static final int[] MASK_BOTTOM_LEFT = {34, 34, 3, 65, 3, 65, 3, 65};
    public static final int[] MASK_BOTTOM_RIGHT = {4, 66, 35, 35, 4, 4, 66, 66};
}
