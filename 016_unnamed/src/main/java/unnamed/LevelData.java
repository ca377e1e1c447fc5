package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing and collision data of the loaded world. drawData, drawBounds and drawOrder are filled by
 * GameMap's loaders; loadWorld cuts the images and sets the boss arena of a world.
 */
public final class LevelData {

    /**
     * Per draw id: {referred id, transform type} or a full entry {sheet, x, y, width, height} with
     * an optional [5], 1 or 3, for a slice stored turned by 90 or 270.
     */
    public static short[][] drawData;
    /** [group][anim][frame * 4 + {left, top, width, height}] */
    public static short[][][] drawBounds;
    /** [group][anim][step] gives the frame */
    public static byte[][][] drawOrder;
    /** one image per full draw id */
    public static Image[] images;
    /**
     * Per world, indexed by tile id less the world's base: bit 0 open sideways, bit 1 open
     * downward, bit 2 open upward. The one tile of each world is ground that can be walked along
     * but not fallen through.
     */
    public static byte[][] tileFlags = {{1}, {1}, {1}, {1}};
    /** boss arena: x, y, width, height */
    public static short[] activeArea;
    /** x anchor of the boss spawn */
    public static short[] anchors;
    /** arena entry: passing 30 px right of x at or below y locks the camera to the arena */
    public static short[] startPoints;
    /** camera minimum x, y while the arena is locked */
    public static short[] scrollLimits;
    /** the loaded world's images; dropped with the level */
    public static Object current;

    /** boss arena per world: { x, y, width, height, anchor }; world 2 has none */
    private static final short[][] ARENAS = {
            {792, 1200, 416, 336, 0},
            {792, 1100, 416, 300, 900},
            {0, 0, 0, 0, 0},
            {792, 1100, 416, 300, 900},
    };

    public static void loadWorld(byte world) {
        images = new Image[drawData.length];
        Image[] sheets = new Image[4];
        for (int id = 0; id < drawData.length; id++) {
            short[] e = drawData[id];
            if (e.length <= 2) {
                continue;
            }
            try {
                if (sheets[e[0]] == null) {
                    sheets[e[0]] = Image.createImage("/sheet" + e[0] + ".png");
                }
                int transform = e.length < 6 ? Sprite.TRANS_NONE
                        : e[5] == 1 ? Sprite.TRANS_ROT270 : e[5] == 3 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
                images[id] = Image.createImage(sheets[e[0]], e[1], e[2], e[3], e[4], transform);
            } catch (Exception ex) {
                System.out.println("erro in loadWorld " + id);
            }
        }
        short[] arena = ARENAS[world];
        activeArea = new short[] {arena[0], arena[1], arena[2], arena[3]};
        anchors = new short[] {arena[4]};
        if (arena[2] == 0) {
            startPoints = new short[] {Short.MAX_VALUE, Short.MAX_VALUE};
            scrollLimits = new short[] {0, 0};
        } else {
            startPoints = new short[] {arena[0], (short) (arena[1] + 190)};
            scrollLimits = new short[] {arena[0], arena[1]};
        }
        current = images;
    }
}
