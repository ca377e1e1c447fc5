/*
 * Holds constant lookup tables: five-int tuning rows, frame sets that Sprite indexes as
 * frames[animSet][frame] to get a {sourceX, sourceY} pair, and the tile-sheet coordinate list that
 * Stage looks up by each map byte. Sprite.paint clips to its own width and height and draws the
 * whole sheet shifted left and up by that pair, so each pair is the top-left corner of one frame
 * on the sheet. Stage does the same for 32x32 tiles: a map byte of 6 selects {32,32}. Map bytes
 * must stay within the 29 tile entries, 0 to 28.
 */
package unnamed;

public class Assets {
    /**
     * Each five-int row follows the order that Sprite's constructor reads from its tuning array:
     * offsetX, offsetY, hitWidth, hitHeight, extra.
     */
    public static final int[] PLAYER        = {0,3,0,0,0};
    public static final int[] EXPLOSION     = {10,0,0,0,0};
    public static final int[] ITEM_ORB      = {11,0,0,0,0};
    public static final int[] ITEM_VINE     = {12,0,0,0,0};
    public static final int[] ITEM_HOLE     = {13,0,0,0,0};
    public static final int[] ITEM_MINE     = {14,0,0,0,0};
    public static final int[] ITEM_JEWEL    = {15,0,0,0,0};
    public static final int[] ITEM_TRAP     = {16,0,0,0,0};
    public static final int[] ITEM_SPIKE    = {17,0,0,0,0};
    public static final int[] ITEM_KEY     = {18,0,0,0,0};
    public static final int[] BURST_1       = {1,1,0,0,0};
    public static final int[] BURST_2       = {2,2,0,0,0};
    public static final int[] BURST_3       = {3,3,0,0,0};
    public static final int[] BURST_4       = {4,4,0,0,0};
    public static final int[] SHOT_1        = {5,1,0,0,0};
    public static final int[] SHOT_2        = {6,2,0,0,0};
    public static final int[] SHOT_3        = {7,3,0,0,0};
    public static final int[] SHOT_4        = {8,4,0,0,0};
    public static final int[] BONUS_SMALL   = {30,2,30,0,0};
    public static final int[] BONUS_LARGE   = {31,2,40,1,0};
    public static final int[] BONUS_RARE    = {32,3,35,1,0};
    public static final int[] BONUS_COMMON  = {33,3,35,0,0};
    public static final int[] ENEMY_SLIME   = {34,1,5,0,0};
    public static final int[] ENEMY_BAT     = {35,2,10,0,0};
    public static final int[] ENEMY_SPIDER  = {36,2,5,0,0};
    public static final int[] ENEMY_GOLEM   = {37,4,10,0,0};
    public static final int[] POWERUP_SPEED = {38,1,15,0,0};
    public static final int[] POWERUP_SHIELD= {39,1,15,0,0};
    public static final int[] POWERUP_HEALTH= {40,1,30,0,0};
    public static final int[] HAZARD_FIRE   = {41,4,50,1,0};
    public static final int[] HAZARD_FLOOD  = {42,5,50,1,0};

    /**
     * A single animation set of four frames spaced 32 pixels apart along the top row. Sprite.move
     * advances frame up to index 3, then resets it to 0 unless looping is set.
     */
    public static final int[][][] FRAME_SET_01 =    { { {0,0}, {32,0}, {64,0}, {96,0} } };
    /**
     * Each two-set table holds one frame per set. Sprite.setState picks set 1 when walking right
     * and set 0 when walking left, so here facing right draws the frame at {0,0} and facing left
     * draws the frame at {16,0}.
     */
    public static final int[][][] FRAME_SET_02 =    { { {16,0} }, { {0,0} } };
    public static final int[][][] FRAME_SET_03 =    { { {48,0} }, { {32,0} } };
    public static final int[][][] FRAME_SET_04 =    { { {80,0} }, { {64,0} } };
    public static final int[][][] FRAME_SET_05 =    { { {112,0} }, { {96,0} } };
    public static final int[][][] FRAME_SET_06 =    { { {16,32} }, { {0,32} } };
    public static final int[][][] FRAME_SET_07 =    { { {32,64} }, { {0,64} } };
    public static final int[][][] FRAME_SET_08 =    { { {48,32} }, { {32,32} } };
    public static final int[][][] FRAME_SET_09 =    { { {96,96} }, { {64,96} } };
    public static final int[][][] FRAME_SET_10 =    { { {80,32} }, { {64,32} } };
    public static final int[][][] FRAME_SET_11 =    { { {80,48} }, { {64,48} } };
    public static final int[][][] FRAME_SET_12 =    { { {112,32} }, { {96,32} } };
    public static final int[][][] FRAME_SET_13 =    { { {96,64} }, { {64,64} } };
    public static final int[][][] FRAME_SET_14 =    { { {32,96} }, { {0,96} } };
    /**
     * From here through FRAME_SET_22, both sets name the same corner, so the drawn image does not
     * change with facing.
     */
    public static final int[][][] FRAME_SET_15 =    { { {0,64} }, { {0,64} } };
    public static final int[][][] FRAME_SET_16 =    { { {16,64} }, { {16,64} } };
    public static final int[][][] FRAME_SET_17 =    { { {32,64} }, { {32,64} } };
    public static final int[][][] FRAME_SET_18 =    { { {48,64} }, { {48,64} } };
    public static final int[][][] FRAME_SET_19 =    { { {64,64} }, { {64,64} } };
    public static final int[][][] FRAME_SET_20 =    { { {80,64} }, { {80,64} } };
    public static final int[][][] FRAME_SET_21 =    { { {96,64} }, { {96,64} } };
    public static final int[][][] FRAME_SET_22 =    { { {112,64} }, { {112,64} } };
    public static final int[][][] FRAME_SET_23 =    { { {16,32} }, { {0,32} } };
    public static final int[][][] FRAME_SET_24 =    { { {48,32} }, { {32,32} } };
    public static final int[][][] FRAME_SET_25 =    { { {80,32} }, { {64,32} } };
    public static final int[][][] FRAME_SET_26 =    { { {112,32} }, { {96,32} } };
    public static final int[][][] FRAME_SET_27 =    { { {16,48} }, { {0,48} } };
    public static final int[][][] FRAME_SET_28 =    { { {48,48} }, { {32,48} } };
    public static final int[][][] FRAME_SET_29 =    { { {80,48} }, { {64,48} } };
    public static final int[][][] FRAME_SET_30 =    { { {112,48} }, { {96,48} } };

    /**
     * Two sets of nine frames each, spaced 16 pixels apart. Set 1 reads the row at y 0 and set 0
     * reads the row at y 32, following the right/left set choice in Sprite.setState.
     */
    public static final int[][][] SPRITE_SHEET_ROWS = {{ {0,32},{16,32},{32,32},{48,32},{64,32},{80,32},{96,32},{112,32},{128,32} },
                                                       { {0,0},{16,0},{32,0},{48,0},{64,0},{80,0},{96,0},{112,0},{128,0} }};

    //32x32 tile set
    public static final int[][][] TILE_SHEET_COORDS =  { { {0,192}, {0,0},{32,0},{64,0},{96,0},{0,32},{32,32},{64,32},{96,32},
                                                               {0,64},{32,64},{64,64},{96,64},{0,96},{32,96},{64,96},{96,96},
                                                               {0,128},{32,128},{64,128},{96,128},{0,160},{32,160},{64,160},{96,160},
                                                               {0,192},{32,192},{64,192},{96,192}} };
}
