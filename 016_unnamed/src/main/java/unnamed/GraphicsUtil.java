/*
 * Shared drawing helpers: a lazily filled cache of named PNG images, a composite-building renderer
 * that places each piece relative to the camera and can mirror the whole building, rectangle tests
 * against each other and against the view, and three text routines for paged wrapping, outlined
 * text and vertical text. Sizes and transforms come from LevelData.drawData and pieces from
 * GameMap.buildingData, so both must be loaded before drawBuild runs.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    /**
     * The position in this list is the byte passed to loadImage; images holds the loaded result at
     * the same index.
     */
    private static final String[] imageNames =
    {"logo", "menu", "UI", "tiankong", "tao", "back"};
    public static Image[] images = new Image[imageNames.length];

    /**
     * Draws item idx of buildingData[groupId][subId] with its origin at (baseX, baseY) in map
     * pixels. Each triple gives a piece and its centre offset; the piece's top-left is the centre
     * minus half its size, then the camera is subtracted and a world-dependent downward shift
     * added. With flip true pieces keep their stored orientation; with flip false the building is
     * mirrored left to right.
     */
    public static final void drawBuild(Graphics gfx, int groupId, int subId, int idx, int baseX, int baseY, boolean flip) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
        int count = GameMap.buildingData[groupId][subId][idx].length / 3;
        int verticalShift = 0;

        for (int i = 0; i < count; i++) {
            short elemId = GameMap.buildingData[groupId][subId][idx][i * 3 + 0];
            int ox = GameMap.buildingData[groupId][subId][idx][i * 3 + 1];
            int oy = GameMap.buildingData[groupId][subId][idx][i * 3 + 2];

            // World 0 shifts by 4 on stages 0 and 2 and by 8 otherwise, world 1 by 8, world 3 by
            // 4; world 2 keeps 0.
            switch (GameLevel.worldIndex) {
                case 0:
                    verticalShift = (GameLevel.stageIndex == 0 || GameLevel.stageIndex == 2) ? 4 : 8;
                    break;
                case 1:
                    verticalShift = 8;
                    break;
                case 3:
                    verticalShift = 4;
                    break;
            }

            if (flip) {
                int w, h;
                boolean isSingleComponent = false;

                if (LevelData.drawData[elemId].length <= 2) {
                    isSingleComponent = true;
                    short actualId = LevelData.drawData[elemId][0];
                    w = LevelData.drawData[actualId][3];
                    h = LevelData.drawData[actualId][4];
                } else {
                    w = LevelData.drawData[elemId][3];
                    h = LevelData.drawData[elemId][4];
                }

                int drawX = baseX + ox - (w >> 1);
                int drawY = baseY + oy - (h >> 1);

                if (isSingleComponent) {
                    int trans = 0;
                    // 映射绘图属性
                    int imgType = LevelData.drawData[elemId][1];
                    switch (imgType) {
                        case 1:
                            trans = 90;
                            break;
                        case 2:
                            trans = 180;
                            break;
                        case 3:
                            trans = 270;
                            break;
                        case 4:
                            trans = 8192;
                            break;
                        case 5:
                            trans = 16384;
                            break;
                        default:
                            System.out.println("erro in drawBuild");
                            break;
                    }
                    dg.drawImage(LevelData.images[LevelData.drawData[elemId][0]],
                            drawX - GameMap.cameraX, drawY - GameMap.cameraY + verticalShift, 0, trans);
                } else {
                    gfx.drawImage(LevelData.images[elemId],
                            drawX - GameMap.cameraX, drawY - GameMap.cameraY + verticalShift, 0);
                }
            } else {
                // Mirrored branch: x offsets are negated and each transform is composed with a
                // horizontal flip.
                int w, h;
                boolean isSingleComponent = false;

                if (LevelData.drawData[elemId].length <= 2) {
                    isSingleComponent = true;
                    short actualId = LevelData.drawData[elemId][0];
                    // For quarter-turn codes the stored width and height swap and the offsets move
                    // by half their difference. Example: stored 40 wide and 20 high moves ox by
                    // -20 + 10 = -10 and oy by -10 + 20 = +10.
                    if (LevelData.drawData[elemId][1] == 1
                            || LevelData.drawData[elemId][1] == 3) {
                        w = LevelData.drawData[actualId][4];
                        h = LevelData.drawData[actualId][3];

                        // 调整 ox 和 oy
                        ox -= LevelData.drawData[actualId][3] >> 1;
                        ox += LevelData.drawData[actualId][4] >> 1;

                        oy -= LevelData.drawData[actualId][4] >> 1;
                        oy += LevelData.drawData[actualId][3] >> 1;
                    } else {
                        w = LevelData.drawData[actualId][3];
                        h = LevelData.drawData[actualId][4];
                    }
                } else if (LevelData.drawData[elemId].length == 6 && (LevelData.drawData[elemId][5] == 1 || LevelData.drawData[elemId][5] == 3)) {
                    // A six-value entry whose last value is 1 or 3 gets the same swap and shift.
                    w = LevelData.drawData[elemId][4];
                    h = LevelData.drawData[elemId][3];

                    // 调整 ox 和 oy
                    ox -= LevelData.drawData[elemId][3] >> 1;
                    ox += LevelData.drawData[elemId][4] >> 1;

                    oy -= LevelData.drawData[elemId][4] >> 1;
                    oy += LevelData.drawData[elemId][3] >> 1;
                } else {
                    w = LevelData.drawData[elemId][3];
                    h = LevelData.drawData[elemId][4];
                }

                // Negating ox mirrors each piece's centre around baseX.
                int drawX = baseX - ox - (w >> 1);
                int drawY = baseY + oy - (h >> 1);

                if (isSingleComponent) {
                    int trans = -1;
                    // 映射绘图属性
                    int imgType = LevelData.drawData[elemId][1];
                    // Each code becomes its transform combined with the horizontal flip 8192: 8282
                    // is flip plus 90, 8462 is flip plus 270, a 180 turn plus flip equals a
                    // vertical flip, a horizontal flip cancels to 0, and a vertical flip plus a
                    // horizontal one equals a 180 turn.
                    switch (imgType) {
                        case 1:
                            trans = 8282;
                            break;
                        case 2:
                            trans = 16384;
                            break;
                        case 3:
                            trans = 8462;
                            break;
                        case 4:
                            trans = 0;
                            break;
                        case 5:
                            trans = 180;
                            break;
                        default:
                            System.out.println("erro in drawBuild");
                            break;
                    }
                    // An unknown code leaves trans at -1, and the image is drawn unmirrored
                    // through plain Graphics.
                    if (trans == -1) {
                        gfx.drawImage(LevelData.images[LevelData.drawData[elemId][0]],
                                drawX - GameMap.cameraX, drawY - GameMap.cameraY + verticalShift, 0);
                    } else {
                        dg.drawImage(LevelData.images[LevelData.drawData[elemId][0]],
                                drawX - GameMap.cameraX, drawY - GameMap.cameraY + verticalShift, 0, trans);
                    }
                } else {
                    // Full images are mirrored with the horizontal flip.
                    dg.drawImage(LevelData.images[elemId],
                            drawX - GameMap.cameraX, drawY - GameMap.cameraY + verticalShift, 0, 8192);
                }
            }
        }
    }

    /**
     * Loads each image once on first request; a failure logs and leaves the slot null, so the next
     * call tries again.
     */
    public static final void loadImage(byte index) {
        if (images[index] == null) {
            try {
                String temp = "/" + imageNames[index] + ".png";
                images[index] = Image.createImage(temp);
            } catch (Exception ex) {
                System.out.println("loadImage erro ---" + index);
            }
        }
    }

    /**
     * Rectangles are half-open: boxes that only share an edge, such as x 0 width 10 against x 10,
     * do not overlap.
     */
    public static boolean isOverlapping(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 <= x2 || x1 >= x2 + w2 || y1 >= y2 + h2 || y1 + h1 <= y2) {
            return false; // 没有碰撞
        }
        return true; // 有碰撞
    }

    /**
     * Lays the text out one character at a time, wrapping when the next character would pass viewW
     * and starting a new page when the next line would pass viewH, but draws only characters on
     * page pageIndex. Text is black in world 3 and white elsewhere.
     */
    public static final void drawWrappedText(Graphics gfx, String msg, int originX, int originY, int viewW, int viewH, int pageIndex) {
        gfx.setColor(GameLevel.worldIndex == 3 ? 0x000000 : 0xFFFFFF);

        int charX = 0;
        int charY = 0;
        int page = 0;

        final int LINE_HEIGHT = 15;

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        gfx.setFont(font);
        for (int idx = 0; idx < msg.length(); idx++) {
            int charWidth = font.stringWidth(msg.substring(idx, idx + 1));
            if ((charX + charWidth) > viewW) {
                charX = 0;
                charY++;
            }
            // With 15-pixel lines and viewH 45, three lines fit; moving to a fourth gives (3 + 1)
            // * 15 = 60 > 45, so layout restarts at the top of the next page.
            if ((charY + 1) * LINE_HEIGHT > viewH) {
                page++;
                charX = 0;
                charY = 0;
            }
            if (page == pageIndex) {
                gfx.drawSubstring(msg, idx, 1, originX + charX, originY + charY * LINE_HEIGHT, 0);
            }
            charX += charWidth;
        }
    }

    /**
     * Draws the text in the border colour one pixel up, left, down and right, then in the
     * foreground colour on top, so the border shows as a one-pixel outline.
     */
    public static final void drawOutlinedText(Graphics gfx, String msg, int ax, int ay, int alignFlags, int fgColor, int borderColor) {
        gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        gfx.setColor(borderColor);
        gfx.drawString(msg, ax, ay - 1, alignFlags);
        gfx.drawString(msg, ax - 1, ay, alignFlags);
        gfx.drawString(msg, ax, ay + 1, alignFlags);
        gfx.drawString(msg, ax + 1, ay, alignFlags);

        gfx.setColor(fgColor);
        gfx.drawString(msg, ax, ay, alignFlags);
    }

    /**
     * Draws the text vertically, one character per 15-pixel row starting at y; digits get a
     * leading space before drawing.
     */
    public static final void drawSpacedText(Graphics gfx, String msg, int x, int y, int alignFlags, int color) {

        gfx.setColor(color);
        gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int len = msg.length();
        for (int idx = 0; idx < len; idx++) {
            if (msg.charAt(idx) >= '0' && msg.charAt(idx) <= '9') {
                gfx.drawString(" " + msg.charAt(idx), x, y + idx * 15, alignFlags);
            } else {
                gfx.drawString("" + msg.charAt(idx), x, y + idx * 15, alignFlags);
            }
        }
    }

    public static final boolean isNearView(int wx, int wy) {
        // 判断坐标是否在屏幕周围一屏范围内
        if (wx > GameMap.cameraX - 208 && wx < GameMap.cameraX + 208 + 208
                && wy > GameMap.cameraY - 208 && wy < GameMap.cameraY + 208 + 208) {
            // Bounds are strict: the area runs from one view width before the camera to two after
            // it, exclusive, on each axis.
            return true;
        }
        return false;
    }

    /**
     * The box is centred on posX and rests on posY; touching the view edge counts as visible, and
     * an enemy marked finished is never on screen.
     */
    public static final boolean isOnScreen(Enemy e) {
        // 获取敌人的大致占用区域，保守估计
        int halfWidth = e.frameWidth >> 1;

        // 计算敌人的包围盒
        int enemyLeft = e.posX - halfWidth;
        int enemyRight = e.posX + halfWidth;
        int enemyTop = e.posY - e.frameHeight;
        int enemyBottom = e.posY;

        // 计算屏幕的包围盒
        final int SCREEN_WIDTH = 208;
        final int SCREEN_HEIGHT = 208;
        int screenLeft = GameMap.cameraX;
        int screenRight = GameMap.cameraX + SCREEN_WIDTH;
        int screenTop = GameMap.cameraY;
        int screenBottom = GameMap.cameraY + SCREEN_HEIGHT;

        // 检查敌人包围盒是否与屏幕包围盒重叠
        if (!e.finished && enemyRight >= screenLeft && enemyLeft <= screenRight
                && enemyBottom >= screenTop && enemyTop <= screenBottom) {
            return true;
        }
        return false;
    }

}
