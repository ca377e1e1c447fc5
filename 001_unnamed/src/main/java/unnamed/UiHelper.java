/*
 * Static toolkit shared by the game's screens: text conversion between String and two byte layouts
 * (two-byte little-endian, and a device text encoding with one byte for ASCII and two for other
 * chars), user name and password checks, image slicing and image pack loading, drawing helpers for
 * a fixed 240 by 320 screen, message boxes, and a connection retry. The public static fields hold
 * shared state. world, messageBox and session must be assigned before the helpers that read them
 * run. probe, cursorIndex, retryCount and pendingState carry connection progress between
 * tryConnect calls and out to other code.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

public class UiHelper {
    public static final short[] primaryKeys;
    public static final short[] secondaryKeys;
    public static final short[] tertiaryKeys;
    /**
     * Must be set before showMessageBox, formatPlayerInfo or tryConnect, which all dereference it.
     */
    public static GLWorld world;
    /**
     * The single message box reused by showMessageBox; showConfirm, showAlert and showPrompt build
     * a new ReconnectCanvas instead.
     */
    public static ReconnectCanvas messageBox;
    /**
     * Read by tryConnect, where its level field caps the failed attempts in one run.
     */
    public static SaveStore session;
    public static boolean busy;
    private static int fontQuarterHeight;
    public static int[] defaultIndices;
    private static int[] slotBuffer;
    /**
     * Stepped up or down by one after each failed attempt in tryConnect; its value at the start of
     * a run picks the direction.
     */
    public static byte cursorIndex;
    /**
     * Failed attempts in the current tryConnect run; reset to 0 on success and on giving up.
     */
    public static byte retryCount;
    public static Image checkedImage;
    public static Image splashImage;
    public static Image uncheckedImage;
    public static Image titleBarImage;
    /**
     * Non-null from the start of a tryConnect run until that run gives up; while set, tryConnect
     * returns true at once.
     */
    public static GameConnection probe;
    /**
     * Set by tryConnect after a successful connect: 1 when the game asked to resume the navigator,
     * otherwise 0.
     */
    public static byte pendingState;

    public static void init() {

    }

    /**
     * Writes each char as two bytes, low byte first, so the result is twice the string length; 'A'
     * (0x0041) becomes {0x41, 0x00}. Null gives null and an empty string gives an empty array.
     */
    public static byte[] toUtf16Bytes(String value) {
        if (null == value) {
            return null;
        } else {
            int charCount = value.length();
            byte result[] = new byte[charCount * 2];
            for (int i = 0; i < charCount; i++) {
                char ch = value.charAt(i);
                result[(i * 2) + 1] = (byte) ((ch >> 8) & 0xFF);
                result[i * 2] = (byte) (ch & 0xFF);
            }
            return result;
        }
    }

    /**
     * Reverse of toUtf16Bytes: reads little-endian pairs from offset until length bytes are used,
     * the array ends, or a pair is both zero. Returns null when the whole source is empty or has
     * an odd length, whatever the range asked for.
     */
    public static String fromUtf16Bytes(byte source[], int offset, int length) {
        char[] chars = new char[length / 2];
        int outLen = 0;
        if ((0 != source.length) && (source.length % 2 == 0)) {
            for (int i = offset; (i < offset + length) && (i < source.length) && ((0 != source[i]) || (0 != source[i + 1])); i += 2) {
                // Bytes {0x41, 0x00} give (0x00 << 8) | 0x41 = 0x41; the masks stop sign extension
                // of bytes above 127.
                int val = ((source[i + 1] << 8) & 0xFF00) | (source[i] & 0xFF);
                chars[outLen++] = (char) val;
            }
            return new String(chars, 0, outLen);
        } else {
            return null;
        }
    }

    /**
     * Cuts source into cols by rows tiles of equal size, indexed [column][row]. Each tile is first
     * filled with the background colour, then source is drawn at the negative tile offset so tile
     * (i, j)'s region lands at the tile origin; with 20-pixel tiles, tile (2, 1) draws source at
     * (-40, -20).
     */
    public static Image[][] splitImageGrid(Image source, int tileWidth, int tileHeight, int cols, int rows) {
        Image tiles[][] = new Image[cols][rows];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                tiles[i][j] = Image.createImage(tileWidth, tileHeight);
                Graphics g = tiles[i][j].getGraphics();
                g.setColor(CardGameCanvas.backgroundColor);
                g.fillRect(0, 0, tileWidth, tileHeight);
                // 16 | 4 is TOP | LEFT anchoring in Graphics.
                g.drawImage(source, -i * tileWidth, -j * tileHeight, 16 | 4);
            }
        }
        return tiles;
    }

    /**
     * Same slicing as splitImageGrid for one horizontal strip starting yOffset pixels down the
     * source, giving count tiles left to right.
     */
    public static Image[] splitImageRow(Image source, int tileWidth, int tileHeight, int count, int yOffset) {
        Image tiles[] = new Image[count];
        for (int i = 0; i < count; i++) {
            tiles[i] = Image.createImage(tileWidth, tileHeight);
            Graphics g = tiles[i].getGraphics();
            g.setColor(CardGameCanvas.backgroundColor);
            g.fillRect(0, 0, tileWidth, tileHeight);
            g.drawImage(source, -i * tileWidth, -yOffset, 16 | 4);
        }
        return tiles;
    }

    public static void playSound(int id) {
        // Sound plays only while the saved music setting is on.
        if (SaveStore.musicEnabled) {
            GameUtils.playSound(id);
        }
    }

    public static void showConfirm(String msg, String title, ActionHandler handler, int actionId) {
        // Each of these three dialogs uses a fresh ReconnectCanvas, not the shared messageBox
        // field.
        ReconnectCanvas dlg = new ReconnectCanvas();
        dlg.showYesNo(msg, title, handler, actionId);
    }

    public static void showAlert(String msg, String title) {
        ReconnectCanvas dlg = new ReconnectCanvas();
        dlg.showDialog(msg, title);
    }

    public static void showPrompt(String msg, String title, ActionHandler handler, int actionId) {
        ReconnectCanvas dlg = new ReconnectCanvas();
        dlg.showChoice(msg, title, handler, actionId);
    }

    public static void showToast(String msg) {
        // A 56-second timed message with no completion handler.
        showTimedToast(msg, 56);
    }

    public static void showToastThen(String msg, EventHandler handler) {
        // Sets the shared reconnecting flag before showing the box; showTimedToast leaves that
        // flag as it is.
        ReconnectCanvas.reconnecting = true;
        showMessageBox(msg, 56, handler);
    }

    public static void showTimedToast(String msg, int seconds) {
        showMessageBox(msg, seconds, null);
    }

    /**
     * Reuses the shared messageBox: resets its text, bar and ready flag, starts its wait, then
     * makes it the current screen.
     */
    public static void showMessageBox(String msg, int seconds, EventHandler handler) {
        messageBox.message = msg;
        messageBox.barPosition = 0;
        // The countdown is in 100 ms ticks, matching the 100 ms period passed to startWait; 56
        // seconds gives 56000 / 100 = 560 ticks.
        messageBox.countdown = (seconds * 1000) / 100;
        messageBox.ready = false;
        messageBox.startWait(100L, handler);
        world.display.setCurrent(messageBox);
    }

    /**
     * Builds a block of labelled lines, each ending in a newline. While the game is searching, the
     * name lines become one fixed placeholder line and profile's title and subtitle are not read.
     */
    public static String formatPlayerInfo(CharacterInfo profile, boolean isSelf) {
        StringBuffer sb = new StringBuffer();
        if (world.game.m_bSearching) {
            sb.append(isSelf ? "自己:" : "用户:").append("比赛用户").append("\n");
        } else {
            sb.append(isSelf ? "自己:" : "用户:").append(profile.titleText).append("\n");
            sb.append("昵称:").append(profile.subtitle).append("\n");
        }
        // Tier 11 picks one type label; every other tier picks the other.
        sb.append("类型:").append(profile.tier == 11 ? "手机用户\n" : "PC机用户\n");
        sb.append("级别:").append(profile.label).append("\n");
        sb.append("积分:").append(profile.expTotal).append("\n");
        sb.append("局数:").append(profile.total()).append("\n");
        sb.append("胜率:").append(profile.winPercent()).append("%\n");
        // Integer division by 100, so an attackBonus of 250 shows as 2.
        sb.append("断线:").append(profile.attackBonus / 100).append("%\n");
        return sb.toString();
    }

    /**
     * Returns null when the name is acceptable, else an error message. Empty names get their own
     * message; more than 19 chars or any bad char gives the shared second message. Any char above
     * 127 fails, and with strict set only digits, lower-case letters and underscore pass, so "Ab1"
     * fails strictly but passes otherwise.
     */
    public static String validateUsername(String name, boolean strict) {
        int length = name.length();
        if (length == 0) {
            return "用户名必须填写。";
        } else if (length > 19) {
            return "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符。";
        } else {
            boolean allValid = true;
            for (int i = 0; i < length; i++) {
                char ch = name.charAt(i);
                if (ch > 127) {
                    allValid = false;
                    break;
                }
                if (strict && ((ch < '0') || (ch > '9')) && ((ch < 'a') || (ch > 'z')) && (ch != '_')) {
                    allValid = false;
                    break;
                }
            }
            if (allValid) {
                return null;
            } else {
                return "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符。";
            }
        }
    }

    /**
     * Returns null when acceptable, else a message. Non-strict allows 3 to 15 chars in the range
     * 32 to 127; strict narrows the length to 5 to 15 and also rejects apostrophe and semicolon.
     * For example "abcd" passes non-strict but fails strict on length.
     */
    public static String validatePassword(String pwd, boolean strict) {
        int length = pwd.length();
        if (length == 0) {
            return "密码必须填写。";
        } else {
            // The two length tests combine to 3..15 when not strict and 5..15 when strict.
            if (((!strict) || ((length >= 5) && (length <= 15))) && (length >= 3) && (length <= 15)) {
                boolean allValid = true;
                for (int i = 0; i < length; i++) {
                    char ch = pwd.charAt(i);
                    if ((ch > 127) || (ch < 32)) {
                        allValid = false;
                        break;
                    }
                    if (strict && ((ch == '\'') || (ch == ';'))) {
                        allValid = false;
                        break;
                    }
                }
                if (allValid) {
                    return null;
                }
            }
            // Reached after any failed length or char test; which message is returned depends only
            // on strict.
            if (strict) {
                return "密码的长度必须在5-15之间,密码中不能有中文或下面两个字符“'”“ ;”。";
            } else {
                return "密码的长度必须在3-15之间,密码中不能有中文或下面两个字符“'”“ ;”。";
            }
        }
    }

    /**
     * Chars above 127 count as 2, all others as 1. For example, "ab中" gives 4. encodeText sizes
     * its buffer from this.
     */
    public static int measureWidth(String str) {
        int width = str.length();
        if (width == 0) {
            return width;
        } else {
            int total = 0;
            for (int i = 0; i < width; i++) {
                total += ((str.charAt(i) > 127) ? 2 : 1);
            }
            return total;
        }
    }

    /**
     * Compares lengths first, then element by element; a null array throws NullPointerException.
     */
    public static boolean bytesEqual(byte first[], byte second[]) {
        if (first.length != second.length) {
            return false;
        } else {
            for (int i = 0; i < first.length; i++) {
                if (first[i] != second[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns a new array of size zero bytes; synchronized on the UiHelper class.
     */
    public synchronized static byte[] allocZeroedBytes(int size) {
        byte buf[] = new byte[size];
        for (int i = 0; i < size; i++) {
            buf[i] = 0;
        }
        return buf;
    }

    /**
     * Decodes a zero-terminated string in the device text encoding from start: a byte with the
     * high bit set begins a two-byte code, high byte first, that decodeChar maps to one char;
     * other bytes are taken as ASCII. Returns null when start is past the end. measureString sizes
     * the buffer first and counts chars the same way as this loop.
     */
    public static String readString(byte data[], int start) {
        if (start >= data.length) {
            return null;
        }
        int strLen = measureString(data, start);
        char tmp[] = new char[strLen];
        int pos = 0;
        for (int i = start; (i < data.length) && (data[i] != 0); ++i) {
            // Bytes 0x8E 0x40 form code 0x8E40 = 36416, which decodeChar maps to 36416 - 16448 =
            // 19968.
            if ((data[i] & 128) == 128) {
                tmp[pos] = (char) ((char) data[i] & 255);
                tmp[pos] <<= 8;
                tmp[pos] |= (char) data[i + 1] & 255;
                tmp[pos] = decodeChar(tmp[pos]);
                i++;
            } else {
                tmp[pos] = (char) data[i];
            }
            ++pos;
        }
        return new String(tmp);
    }

    /**
     * Counts chars, not bytes, up to the first zero byte or the array end; a high-bit byte and the
     * byte after it count as one. For 'a', 0x8E, 0x40, 0 it returns 2.
     */
    public static int measureString(byte data[], int start) {
        int len = 0;
        for (int i = start; (i < data.length) && (data[i] != 0); ++i) {
            ++len;
            if ((data[i] & 128) == 128) {
                i++;
            }
        }
        return len;
    }

    // Maps a two-byte code of the device text encoding back to a Unicode character.
    private static char decodeChar(char code) {
        // Single-byte values pass through. Each range below is moved by a fixed offset that
        // exactly undoes the matching range in encodeChar; codes outside every range become
        // U+25A1.
        if (code <= 255) {
            return code;
        }
        code = (char) (code & 65535);
        if ((code >= 32784) && (code <= 33743)) {
            return (char) (code - 32624);
        }
        if ((code >= 33744) && (code <= 34751)) {
            return (char) (code - 25536);
        }
        if ((code >= 34752) && (code <= 35423)) {
            return (char) (code - 25440);
        }
        if ((code >= 35424) && (code <= 36415)) {
            return (char) (code - 23136);
        }
        if ((code >= 36416) && (code <= 57327)) {
            return (char) (code - 16448);
        }
        if ((code >= 57344) && (code <= 59647)) {
            return (char) code;
        }
        if ((code >= 59664) && (code <= 60191)) {
            return (char) (code + 4064);
        }
        if ((code >= 60208) && (code <= 60671)) {
            return (char) (code + 4864);
        }
        return '\u25a1';
    }

    /**
     * Draws the part of img that starts at (cropX, cropY) into the box at (clipX, clipY) by
     * shifting img so that point lands on the box corner and clipping to the box. Afterwards the
     * clip is reset to the full 240 by 320 screen even when clip is false. drawCheckItem passes
     * cropX 13 or 0 to pick one of two 13-pixel frames.
     */
    public static void drawImageClipped(int clipX, int clipY, int clipW, int clipH, Image img, int cropX, int cropY, Graphics g, boolean clip) {
        if (clip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        g.drawImage(img, clipX - cropX, clipY - cropY, 4 | 16);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Inverse of readString: ASCII chars take one byte, others two bytes from encodeChar, high
     * byte first, then one trailing zero. The buffer is measureWidth + 1 bytes, which fits because
     * measureWidth counts chars above 127 as 2. For 'a' followed by char 19968 the result is 'a',
     * 0x8E, 0x40, 0.
     */
    public static byte[] encodeText(String value) {
        byte buf[] = new byte[measureWidth(value) + 1];
        int bufPos = 0;
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            if (ch > 127) {
                char code = encodeChar(ch);
                buf[bufPos] = (byte) ((code >> 8) & 255);
                ++bufPos;
                buf[bufPos] = (byte) (code & 255);
            } else {
                buf[bufPos] = (byte) ch;
            }
            ++bufPos;
        }
        buf[bufPos] = 0;
        return buf;
    }

    // Maps a Unicode character to the two-byte code of the device text encoding.
    private static char encodeChar(char code) {
        // ASCII passes through and each range below is moved by a fixed offset. Unmapped chars
        // become 0x8901 = 35073, which decodeChar maps to 35073 - 25440 = 9633 (U+25A1), its own
        // fallback.
        if (code <= 127) {
            return code;
        }
        code = (char) (code & 65535);
        if ((code >= 160) && (code <= 1119)) {
            return (char) (code + 32624);
        }
        if ((code >= 8208) && (code <= 9215)) {
            return (char) (code + 25536);
        }
        if ((code >= 9312) && (code <= 9983)) {
            return (char) (code + 25440);
        }
        if ((code >= 12288) && (code <= 13279)) {
            return (char) (code + 23136);
        }
        if ((code >= 19968) && (code <= 40879)) {
            return (char) (code + 16448);
        }
        if ((code >= 57344) && (code <= 59647)) {
            return (char) code;
        }
        if ((code >= 63728) && (code <= 64255)) {
            return (char) (code - 4064);
        }
        if ((code >= 65072) && (code <= 65535)) {
            return (char) (code - 4864);
        }
        return '\u8901';
    }

    /**
     * Linear search; an empty list gives false.
     */
    public static boolean containsShort(short value, short list[]) {
        for (int i = 0; i < list.length; i++) {
            if (value == list[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads four bytes, most significant first: 00 00 01 02 gives 258.
     */
    private static int readInt(InputStream in) throws Exception {
        int result = 0;
        result |= (in.read() & 0xFF) << 24;
        result |= (in.read() & 0xFF) << 16;
        result |= (in.read() & 0xFF) << 8;
        result |= (in.read() & 0xFF);
        return result;
    }

    public static Image[] loadAllImages(InputStream in) {
        // Loads every image in the pack; null when reading fails.
        return loadImageSubset(in, 0, null);
    }

    public static Image loadImage(InputStream in, int index) {
        // Loads only the image at index, so the other slots stay null; null when reading fails.
        Image image = null;
        Image images[] = loadImageSubset(in, 1, new int[]
                {
                        index
                });
        return (images == null) ? (image) : (images[index]);
    }

    // Pack layout: image count, then an (id, size) pair per image, then the image data.
    // loadMode 0 loads all, 1 loads only the listed indices, 2 loads all but the listed ones.
    public static Image[] loadImageSubset(InputStream in, int loadMode, int indices[]) {
        try {
            int count = readInt(in);
            boolean include[] = new boolean[count];
            int ids[] = new int[count];
            int sizes[] = new int[count];
            Image images[] = new Image[count];
            for (int i = 0; i < count; i++) {
                ids[i] = readInt(in);
                sizes[i] = readInt(in);
                // include starts false for mode 1 and true otherwise, then the indices list flips
                // the listed entries; an index outside the pack throws and ends in the null
                // return.
                include[i] = (loadMode == 1) ? (false) : (true);
            }
            if (loadMode != 0) {
                if (loadMode == 1) {
                    for (int i = 0; i < indices.length; i++) {
                        include[indices[i]] = true;
                    }
                } else if (loadMode == 2) {
                    for (int i = 0; i < indices.length; i++) {
                        include[indices[i]] = false;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                if (include[i]) {
                    byte data[] = new byte[sizes[i]];
                    int done = 0;
                    // read may return fewer bytes than asked, so this loops until the image is
                    // complete; -1 means the pack ended early and leads to the null return.
                    while (done < data.length) {
                        int n = in.read(data, done, data.length - done);
                        if (n < 0) {
                            throw new Exception();
                        }
                        done += n;
                    }
                    images[i] = Image.createImage(data, 0, data.length);
                } else {
                    // Skipped images keep a null slot in the result.
                    in.skip(sizes[i]);
                }
            }
            // The stream is closed here on success. Any exception closes it and returns null.
            in.close();
            in = null;
            System.gc();
            return images;
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception ex) {
            }
            in = null;
            System.gc();
            return null;
        }
    }

    /**
     * Builds cols by rows tiles from columns of source drawn over a per-row backdrop; every row
     * draws the same top strip of source. With an overlay, row j's backdrop is the overlay shifted
     * up by j half-heights, so it is read as a strip of frames each half its height. Without one,
     * each tile gets an outer fill and an inner rounded rect in fallbackColors[j]. Any exception
     * stops the loops and leaves the remaining tiles null.
     */
    public static Image[][] tileImageGrid(Image source, int tileWidth, int tileHeight, int cols, int rows, Image overlay) {
        Image tiles[][] = new Image[cols][rows];
        int fallbackColors[] = new int[]
                {
                        26856, 16777215, 13421772
                };
        boolean hasOverlay = true;
        if (null == overlay) {
            hasOverlay = false;
        }
        try {
            if (!hasOverlay) {
                overlay = Image.createImage(tileWidth, tileHeight);
            }
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    tiles[i][j] = Image.createImage(tileWidth, tileHeight);
                    Graphics g = tiles[i][j].getGraphics();
                    if (hasOverlay) {
                        g.drawImage(overlay, 0, -(j * (overlay.getHeight() / 2)), 16 | 4);
                    } else {
                        g.setColor(fallbackColors[0]);
                        g.fillRect(0, 0, tileWidth, tileHeight);
                        g.setColor(fallbackColors[j]);
                        g.fillRoundRect(1, 1, tileWidth - 3, tileHeight - 3, 3, 3);
                    }
                    g.drawImage(source, -i * tileWidth, 0, 16 | 4);
                }
            }
        } catch (Exception e) {
        }
        return tiles;
    }

    /**
     * Draws "label value" at (x, y), clipped to 240 - 2x - 2 pixels wide (218 for x = 10), then
     * underlines from the end of the label to x 234 one font height below y. The clip is reset to
     * the full screen afterwards.
     */
    public static void drawLabelPair(Graphics g, String label, String value, int x, int y) {
        g.setColor(0);
        g.setClip(x, y, 240 - (x + x) - 2, 320);
        g.drawString(new StringBuffer().append(label).append(" ").append(value).toString(), x, y, 4 | 16);
        g.drawLine(x + GameUtils.font.stringWidth(label), y + GameUtils.fontHeight, 234, y + GameUtils.fontHeight);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Wraps text with ReconnectCanvas.wrapText, then draws each line with an underline as wide as
     * that line, moving down one font height per line. The width is 240 rounded down to a multiple
     * of the font height: 240 / 18 = 13, so 13 * 18 = 234 for an 18-pixel font.
     */
    public static void drawWrappedText(Graphics g, String text, int x, int y) {
        g.setColor(3368601);
        int maxWidth = ((240 / GameUtils.fontHeight) * GameUtils.fontHeight);
        String lines[] = ReconnectCanvas.wrapText(text, GameUtils.font, maxWidth, maxWidth);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, 4 | 16);
            g.drawLine(x, y + GameUtils.fontHeight, x + GameUtils.font.stringWidth(lines[i]), y + GameUtils.fontHeight);
            y += GameUtils.fontHeight;
        }
    }

    public static void drawBackground(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        // Minus binds tighter than >> in Java, so this is (240 - width) / 2, centring the splash
        // image.
        g.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 16 | 4);
    }

    /**
     * Paints a rounded button: the body in the lower colour, the same shape again clipped to the
     * top half in white, an outline, then the label centred horizontally (1 | 16 is HCENTER | TOP)
     * and vertically. The outline clip is 240 by 320 from (x, y), so the full-screen clip is
     * restored before the label.
     */
    public static void drawButton(Graphics g, String label, int x, int y, int w, int h) {
        int offset = 8;
        int arc = 12;
        g.setColor(15987699);
        g.fillRoundRect(x, y, w, h, arc, arc);
        g.setClip(x, y, w, (h >> 1));
        g.setColor(16777215);
        g.fillRoundRect(x, y, w, h, arc, arc);
        g.setClip(x, y, 240, 320);
        g.setColor(12895428);
        g.drawRoundRect(x, y, w - 1, h, arc, arc);
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.drawString(label, x + (w / 2), (y + ((h - GameUtils.fontHeight) >> 1)) + 0, 1 | 16);
    }

    /**
     * checkedImage (state 0) or uncheckedImage (any other state) is a strip of two 13 by 13
     * frames: the frame at x 13 is always drawn and the frame at x 0 is drawn over it when
     * selected. Box and text are centred vertically in a row GameUtils.lineStep pixels tall.
     */
    public static void drawCheckItem(Graphics g, String text, boolean selected, int x, int y, int state) {
        g.setColor(0);
        drawImageClipped(x, y + ((GameUtils.lineStep - 13) >> 1), 13, 13, (state == 0) ? (checkedImage) : (uncheckedImage), 13, 0, g, true);
        if (selected) {
            drawImageClipped(x, y + ((GameUtils.lineStep - 13) >> 1), 13, 13, (state == 0) ? (checkedImage) : (uncheckedImage), 0, 0, g, true);
        }
        g.drawString(text, x + 15, y + ((GameUtils.lineStep - GameUtils.fontHeight) >> 1), 4 | 16);
    }

    public static void drawSelectionFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(16711680);
        g.drawRoundRect(x, y, w, h, 10, 10);
    }

    /**
     * Fills a rounded bar one line step tall across the top, draws the title in the bold medium
     * system font, restores the previous font, and places titleBarImage 12 pixels from the right
     * edge. Leaves the colour set to black.
     */
    public static void drawTitleBar(Graphics g, String title) {
        int offset = 8;
        int arc = 12;
        g.setColor(16754007);
        g.fillRoundRect(0, 2, 240, GameUtils.lineStep, arc, arc);
        g.setColor(16754007);
        g.fillRoundRect(0, 2, 240, GameUtils.lineStep, arc, arc);
        Font oldFont = g.getFont();
        g.setFont(Font.getFont(0, 1, 0));
        g.setColor(7940097);
        g.drawString(title, 8, 5, 4 | 16);
        g.setFont(oldFont);
        g.drawImage(titleBarImage, 240 - titleBarImage.getWidth() - 12, 2, 4 | 16);
        g.setColor(0);
    }

    /**
     * Adds shift * 4 to each byte, wrapping on overflow, then swaps the first and last bytes: {1,
     * 2, 3} with shift 1 becomes {5, 6, 7}, then {7, 6, 5}. An empty array throws at the swap.
     */
    public static void rotateBytes(byte array[], int shift) {
        for (int i = 0; i < array.length; i++) {
            array[i] += shift * 4;
        }
        byte tmp = array[array.length - 1];
        array[array.length - 1] = array[0];
        array[0] = tmp;
    }

    /**
     * Draws nothing for a single page. Pages are 1-based: the up arrow shows unless page is 1 (it
     * shows at or past the last page), and the down arrow below it shows on page 1 or any page
     * before the last. With 3 pages, page 1 shows only down, page 2 both, page 3 only up.
     */
    public static void drawPageArrows(Graphics g, int totalPages, int page) {
        if (totalPages != 1) {
            g.setColor(16730629);
            int centerX = 120;
            int topY = (320 - GameUtils.lineStep) + 1;
            if ((page >= totalPages) || ((page < totalPages) && (page != 1))) {
                g.fillTriangle(centerX, topY, centerX - (GameUtils.lineStep >> 1), topY + (GameUtils.lineStep >> 1) - 2, centerX + (GameUtils.lineStep >> 1), topY + (GameUtils.lineStep >> 1) - 2);
            }
            topY += (GameUtils.lineStep - 1);
            if ((page == 1) || (page < totalPages)) {
                g.fillTriangle(centerX, topY, centerX - (GameUtils.lineStep >> 1), topY - (GameUtils.lineStep >> 1) + 2, centerX + (GameUtils.lineStep >> 1), topY - (GameUtils.lineStep >> 1) + 2);
            }
            g.setColor(0);
        }
    }

    public static int passThrough(int value) {
        return value;
    }

    /**
     * Creates a connection of type 1 and calls connectAny until it succeeds or retryCount reaches
     * session.level, moving cursorIndex by one after each failure. On giving up it disconnects,
     * clears probe and returns false; on success it resets the counters and may update
     * pendingState or the navigator.
     */
    public static boolean tryConnect() {
        // probe is set before the first attempt and cleared only when all attempts fail. Any
        // later call after a success returns true at once.
        if (probe != null) {
            return true;
        } else {
            probe = new GameConnection();
            probe.setConnType((short) 1);
            boolean connected = false;
            // Direction is fixed at entry: starting at 2 with level 3, two failures move
            // cursorIndex to 1 then 0, and the third gives up.
            boolean forward = cursorIndex == 0;
            while (!connected) {
                if (!probe.connectAny()) {
                    ++retryCount;
                    if (retryCount >= session.level) {
                        retryCount = 0;
                        probe.disconnect(true);
                        probe = null;
                        return false;
                    }
                    if (forward) {
                        ++cursorIndex;
                    } else {
                        --cursorIndex;
                    }
                } else {
                    connected = true;
                }
            }
            retryCount = 0;
            pendingState = 0;
            // When the navigator had responded and a game exists, either flag a resume through
            // pendingState or go back a screen, by the game's resumeNavigator flag, which is then
            // cleared.
            if (world.navigator.responded && (world.game != null)) {
                if (world.game.resumeNavigator) {
                    pendingState = 1;
                } else {
                    world.navigator.goBack();
                }
            }
            if (world.game != null) {
                world.game.resumeNavigator = false;
            }
            return true;
        }
    }

    static {
        primaryKeys = new short[]{47, 53, 59, 60};
        secondaryKeys = new short[]{47, 12, 53, 17, 59, 60};
        tertiaryKeys = new short[]{17, 42, 44, 45, 49, 52, 56};
        busy = false;
        // GameUtils.font must be ready when UiHelper is first used, since this static block calls
        // its getHeight.
        fontQuarterHeight = GameUtils.font.getHeight() / 4 + 1;
        defaultIndices = new int[]{-1, -1};
        slotBuffer = new int[20];
        cursorIndex = 0;
        retryCount = 0;

    }
}
