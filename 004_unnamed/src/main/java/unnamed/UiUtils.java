/*
 * Static helpers shared by the game's screens. They convert between Java strings and two byte
 * formats: little-endian UTF-16, and a zero-terminated packed encoding that maps Unicode ranges to
 * two-byte codes. They also validate login input, slice and load images, draw dialog boxes,
 * buttons and title bars in a 240 by 320 area, and open the server connection with retries. The
 * static fields world, alert, config, background, headerIcon and the radio images must be assigned
 * before the methods that read them run. wrapText and drawTextBox share lineBreaks, and most
 * drawing helpers reset the clip to the full 240 by 320 area when they finish.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

public final class UiUtils {

    public static final short[] navKeys = {47, 12, 53, 17, 59, 60};
    public static final short[] softKeys = {17, 42, 44, 45, 49, 52, 56};
    /**
     * Read by showTimedScreen, buildPlayerInfo and connectWithRetry, so it must be set before any
     * of them runs.
     */
    public static GLWorld world;
    /**
     * Single shared DialogCanvas that every timed message reuses, unlike the other dialog helpers,
     * which each build a new canvas.
     */
    public static DialogCanvas alert;
    /**
     * Its level field is the number of failed connection attempts connectWithRetry tolerates
     * before giving up.
     */
    public static SaveStorage config;
    public static boolean paused;
    // Height of one text line, in 4-pixel cells of the text box background
    private static int lineHeight = SystemUtil.font.getHeight() / 4 + 1;
    /**
     * Top-left corner of the button last drawn by drawTextBox; stays at -1, -1 until the first box
     * is drawn.
     */
    public static int[] buttonPos = {-1, -1};
    /**
     * Break positions written by wrapText and read by drawTextBox; slot 0 is always 0 so the first
     * line starts at the start of the text, and a 0 in any later slot marks it free.
     */
    private static int[] lineBreaks = new int[20];
    /**
     * Moved up or down by connectWithRetry after each failed attempt and kept between calls.
     */
    public static byte stepIndex = 0;
    /**
     * Failure counter for connectWithRetry; reset to 0 on success and when the limit is reached.
     */
    public static byte retryCount = 0;
    /**
     * drawCheckbox uses these as strips of two 13 by 13 cells: the cell at x 13 is drawn always,
     * the one at x 0 only when checked.
     */
    public static Image radioOn;
    /**
     * Centered over a filled area by drawBackground.
     */
    public static Image background;
    public static Image radioOff;
    /**
     * Drawn right-aligned in the bar by drawTitleBar.
     */
    public static Image headerIcon;
    /**
     * Cached connection; while it is non-null, connectWithRetry returns true without reconnecting.
     */
    public static GameConnection netClient;
    /**
     * Set to 1 by connectWithRetry when a reconnected game was waiting to resume, otherwise 0.
     */
    public static byte resumeFlag = 0;

    /**
     * Writes each char as two bytes, low byte first, with no terminator; null gives null.
     */
    public static final byte[] toUtf16Bytes(String text) {
        if (null == text) {
            return null;
        }
        int length = text.length();
        byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; ++i) {
            char ch;
            // Example: "AB" gives {65, 0, 66, 0}, and a char 0x4E2D gives 0x2D then 0x4E.
            bytes[i * 2 + 1] = (byte) (((ch = text.charAt(i)) >> 8) & 255);
            bytes[i * 2] = (byte) (ch & 255);
        }
        return bytes;
    }

    /**
     * Reverses toUtf16Bytes over the slice starting at offset, reading pairs low byte first, and
     * stops early at a 0,0 pair.
     */
    public static final String fromUtf16Bytes(byte[] data, int offset, int length) {
        char[] chars = new char[length / 2];
        int count = 0;
        // The empty and odd-length checks look at the whole array, not at the requested slice.
        if (0 == data.length || data.length % 2 != 0) {
            return null;
        }
        for (int pos = offset; pos < offset + length; pos += 2) {
            // Reading past the array end also ends the string, so a slice running off the end
            // yields only the pairs that exist.
            if (pos >= data.length || 0 == data[pos] && 0 == data[pos + 1]) {
                return new String(chars, 0, count);
            }
            chars[count++] = (char) (data[pos + 1] << 8 & '\uff00' | data[pos] & 255);
        }
        return new String(chars, 0, count);
    }

    /**
     * Cuts source into cols by rows tiles of width by height, indexed [col][row]; tile (2, 1) with
     * 16 by 16 tiles draws the source at -32, -16, so it shows source pixels x 32..47, y 16..31.
     */
    public static final Image[][] splitImageGrid(Image source, int width, int height, int cols, int rows) {
        Image[][] images = new Image[cols][rows];
        for (int col = 0; col < cols; ++col) {
            for (int row = 0; row < rows; ++row) {
                images[col][row] = Image.createImage(width, height);
                Graphics graphics;
                (graphics = images[col][row].getGraphics()).setColor(6734963);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(source, -col * width, -row * height, Graphics.LEFT | Graphics.TOP);
            }
        }
        return images;
    }

    /**
     * Same slicing as splitImageGrid, but along one horizontal strip whose top edge is at offsetY
     * in the source.
     */
    public static final Image[] splitImageRow(Image source, int width, int height, int count, int offsetY) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; ++i) {
            images[i] = Image.createImage(width, height);
            Graphics graphics;
            (graphics = images[i].getGraphics()).setColor(6734963);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(source, -i * width, -offsetY, Graphics.LEFT | Graphics.TOP);
        }
        return images;
    }

    /**
     * Plays sound soundNum through SystemUtil.playSound, and only while SaveStorage.helpOn is set.
     */
    public static final void debugLog(int soundNum) {
        if (SaveStorage.helpOn) {
            SystemUtil.playSound(soundNum);
        }

    }

    /**
     * This and the next three helpers each build a fresh DialogCanvas and differ only in which
     * show method they call.
     */
    public static final void showDialog(String title, String message, ConnectionListener callback, int option) {
        DialogCanvas dialog;
        (dialog = new DialogCanvas()).showYesNo(title, message, callback, option);
    }

    public static final void showMessage(String title, String message) {
        DialogCanvas dialog;
        (dialog = new DialogCanvas()).showInfo(title, message);
    }

    public static final void showAlertScreen(String title, String message, Displayable next) {
        DialogCanvas dialog;
        (dialog = new DialogCanvas()).showInfoThen(title, message, next);
    }

    public static final void showConfirmDialog(String title, String message, ConnectionListener callback, int option) {
        DialogCanvas dialog;
        (dialog = new DialogCanvas()).showConfirm(title, message, callback, option);
    }

    public static final void showShortMessage(String message) {
        showMessageFor(message, 56);
    }

    /**
     * Sets DialogCanvas.pendingCallback before the timed screen starts, so the flag is already set
     * when handler is passed to the ticker.
     */
    public static final void showTimedMessage(String message, ActionHandler handler) {
        DialogCanvas.pendingCallback = true;
        showTimedScreen(message, 56, handler);
    }

    public static final void showMessageFor(String message, int duration) {
        showTimedScreen(message, duration, null);
    }

    /**
     * Reconfigures the shared alert (message, slide position reset to 0, countdown, buttons
     * hidden), starts its ticker with period 100, then makes it the current screen.
     */
    public static final void showTimedScreen(String message, int duration, ActionHandler handler) {
        UiUtils.alert.message = message;
        UiUtils.alert.slideX = 0;
        // countdown is duration times 10; the default duration 56 gives 560.
        UiUtils.alert.countdown = duration * 1000 / 100;
        UiUtils.alert.buttonsVisible = false;
        UiUtils.alert.startTicker(100L, handler);
        world.display.setCurrent(UiUtils.alert);
    }

    /**
     * Builds a newline-separated profile text of label and value lines for the given player; self
     * only changes the first label.
     */
    public static final String buildPlayerInfo(Unit player, boolean self) {
        StringBuffer buffer = new StringBuffer();
        // In a quick match the player's title and nickname are replaced by one fixed placeholder
        // line.
        if (world.game.quickMatch) {
            buffer.append((self ? "自己:" : "用户:")).append("比赛用户").append("\n");
        } else {
            buffer.append((self ? "自己:" : "用户:")).append(player.title).append("\n");
            buffer.append("昵称:").append(player.text).append("\n");
        }

        // group 11 selects the first type label, and every other value selects the second.
        buffer.append("类型:").append((player.group == 11 ? "手机用户\n" : "PC机用户\n"));
        buffer.append("级别:").append(player.label).append("\n");
        buffer.append("积分:").append(player.defense).append("\n");
        buffer.append("局数:").append(player.totalCount()).append("\n");
        buffer.append("胜率:").append(player.accuracyPercent()).append("%\n");
        // Integer division, so speed 250 shows as 2%.
        buffer.append("断线:").append(player.speed / 100).append("%\n");
        return buffer.toString();
    }

    /**
     * Returns null when valid, otherwise an error message: one for empty input, and another for
     * length over 19 or bad characters.
     */
    public static final String validateUsername(String username, boolean strict) {
        int length;
        if ((length = username.length()) == 0) {
            return "用户名必须填写。";
        } else {
            if (length > 19) {
                return "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符。";
            } else {
                int valid = 1;
                for (int i = 0; i < length; ++i) {
                    char ch;
                    if ((ch = username.charAt(i)) > 127) {
                        valid = 0;
                        break;
                    }

                    // Strict mode admits only digits (48..57), lowercase a..z (97..122) and
                    // underscore (95); "Ab_1" passes non-strict but fails strict at 'A' (65).
                    if (strict) {
                        if (ch < 48 || ch > 57) {
                            if (ch < 97 || ch > 122) {
                                if (ch != 95) {
                                    valid = 0;
                                    break;
                                }
                            }
                        }
                    }
                }

                return valid != 0 ? null : "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符。";
            }
        }
    }

    /**
     * Returns null when valid, otherwise an error message whose length range depends on strict.
     */
    public static final String validatePassword(String password, boolean strict) {
        int length;
        if ((length = password.length()) == 0) {
            return "密码必须填写。";
        } else {
            // Non-strict needs 3..15 chars, strict needs 5..15; a 4-char password fails only in
            // strict mode and falls through to the strict message.
            if ((!strict || length >= 5 && length <= 15) && length >= 3 && length <= 15) {
                int valid = 1;
                for (int i = 0; i < length; ++i) {
                    char ch;
                    // Every char must be in 32..127 in both modes, so control chars and non-ASCII
                    // text are rejected.
                    if ((ch = password.charAt(i)) <= 127 && ch >= 32) {
                        if (strict) {
                            // Strict mode also rejects 39 (the apostrophe) and 59 (the semicolon).
                            if (ch == 39 || ch == 59) {
                                valid = 0;
                                break;
                            }
                        }
                    } else {
                        valid = 0;
                        break;
                    }
                }

                if (valid != 0) {
                    return null;
                }
            }

            if (strict) {
                return "密码的长度必须在5-15之间,密码中不能有中文或下面两个字符“'”“ ;”。";
            } else {
                return "密码的长度必须在3-15之间,密码中不能有中文或下面两个字符“'”“ ;”。";
            }
        }
    }

    /**
     * Characters above 127 count 2 and others count 1, which equals their byte count in
     * encodeString. "a中" gives 3.
     */
    public static final int displayWidth(String text) {
        int length;
        if ((length = text.length()) == 0) {
            return length;
        } else {
            int width = 0;
            for (int i = 0; i < length; ++i) {
                width = text.charAt(i) > 127 ? width + 2 : width + 1;
            }
            return width;
        }
    }

    /**
     * Compares byte by byte after a length check; two empty arrays are equal.
     */
    public static final boolean arraysEqual(byte[] first, byte[] second) {
        if (first.length != second.length) {
            return false;
        } else {
            for (int i = 0; i < first.length; ++i) {
                if (first[i] != second[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Synchronized on the UiUtils class; every element of the returned array is 0.
     */
    public static final synchronized byte[] newZeroedBytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; ++i) {
            bytes[i] = 0;
        }
        return bytes;
    }

    public static final String decodeString(byte[] data) {
        return decodeStringAt(data, 0);
    }

    /**
     * Decodes the packed encoding from offset up to a zero byte or the array end; an offset at or
     * past the end gives null.
     */
    public static final String decodeStringAt(byte[] data, int offset) {
        if (offset >= data.length) {
            return null;
        } else {
            // The char array is sized by the same scan rules, so index never passes count.
            int count = countStringChars(data, offset);
            char[] chars = new char[count];
            int pos = offset;
            int index = 0;
            while (pos < data.length) {
                // Ending at the terminator keeps any bytes after it out of the result.
                if (data[pos] == 0) {
                    return new String(chars);
                } else {
                    // A set high bit marks a two-byte character
                    if ((data[pos] & 128) == 128) {
                        chars[index] = (char) (((char) data[pos] & 255) << 8);
                        ++pos;
                        chars[index] |= (char) data[pos] & 255;
                        chars[index] = decodeChar(chars[index]);
                    } else {
                        chars[index] = (char) data[pos];
                    }

                    ++pos;
                    ++index;
                }
            }
            return new String(chars);
        }
    }

    /**
     * Counts characters, not bytes: a byte with its high bit set starts a two-byte character.
     * {0x61, 0x8E, 0x6D, 0} gives 2.
     */
    public static final int countStringChars(byte[] data, int offset) {
        int count = 0;
        for (int pos = offset; pos < data.length && data[pos] != 0; ++count) {
            if ((data[pos] & 128) == 128) {
                pos += 2;
            } else {
                pos += 1;
            }
        }
        return count;
    }

    // Maps a two-byte code of the packed encoding back to Unicode
    private static final char decodeChar(char code) {
        // Each range here is exactly what encodeChar produces from one Unicode range, shifted by
        // the same constant; for example 36461 lies in 36416..57327 and gives 36461 - 16448 =
        // 20013.
        if (code <= 255) {
            return code;
        } else {
            int value = 0;
            if ((value |= code) >= 32784 && value <= 33743) {
                return (char) (value - 32624);
            } else if (value >= 33744 && value <= 34751) {
                return (char) (value - 25536);
            } else if (value >= 34752 && value <= 35423) {
                return (char) (value - 25440);
            } else if (value >= 35424 && value <= 36415) {
                return (char) (value - 23136);
            } else if (value >= 36416 && value <= 57327) {
                return (char) (value - 16448);
            } else if (value >= 57344 && value <= 59647) {
                return (char) value;
            } else if (value >= 59664 && value <= 60191) {
                return (char) (value + 4064);
            } else {
                // Codes outside every range, including the 35073 that encodeChar uses for unmapped
                // chars, come back as 9633; 35073 falls in 34752..35423 and 35073 - 25440 = 9633.
                return (value >= 60208 && value <= 60671) ? (char) (value + 4864) : (char) 9633;
            }
        }
    }

    /**
     * Draws image so that its point (imageX, imageY) lands at (x, y); with clip set, only a width
     * by height window of it shows.
     */
    public static final void drawClippedImage(int x, int y, int width, int height, Image image, int imageX, int imageY, Graphics graphics, boolean clip) {
        if (clip) {
            graphics.setClip(x, y, width, height);
        }

        graphics.drawImage(image, x - imageX, y - imageY, Graphics.LEFT | Graphics.TOP);
        // The clip is reset to the full area even when clip was false, so a caller's own clip does
        // not survive this call.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Characters above 127 are written as big-endian two-byte codes, others as one byte, and a
     * zero terminator follows. displayWidth gives exactly that byte count without the terminator.
     * Example: "a中" (20013, coded as 36461 = 0x8E6D) gives {0x61, 0x8E, 0x6D, 0}.
     */
    public static final byte[] encodeString(String text) {
        int length = text.length();
        int pos = 0;
        byte[] bytes = new byte[displayWidth(text) + 1];

        for (int i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) > 127) {
                // Every code encodeChar returns for a char above 127 is at least 32784, so its
                // first byte has the high bit set, which is how decodeStringAt and
                // countStringChars recognise two-byte characters.
                ch = encodeChar(ch);
                bytes[pos] = (byte) (ch >> 8 & 255);
                ++pos;
                bytes[pos] = (byte) (ch & 255);
            } else {
                bytes[pos] = (byte) ch;
            }

            ++pos;
        }

        bytes[pos] = 0;
        return bytes;
    }

    // Maps a Unicode character to its two-byte code in the packed encoding
    private static final char encodeChar(char ch) {
        // Shifts each supported Unicode range into a distinct band by a fixed offset; decodeChar
        // subtracts it again, so for example 160 becomes 32784 and decodes back to 160.
        if (ch <= 127) {
            return ch;
        } else {
            int value = 0;
            if ((value |= ch) >= 160 && value <= 1119) {
                return (char) (value + 32624);
            } else if (value >= 8208 && value <= 9215) {
                return (char) (value + 25536);
            } else if (value >= 9312 && value <= 9983) {
                return (char) (value + 25440);
            } else if (value >= 12288 && value <= 13279) {
                return (char) (value + 23136);
            } else if (value >= 19968 && value <= 40879) {
                return (char) (value + 16448);
            } else if (value >= 57344 && value <= 59647) {
                return (char) value;
            } else if (value >= 63728 && value <= 64255) {
                return (char) (value - 4064);
            } else {
                // Unsupported chars, 128..159 included, become 35073, which decodes as 9633 rather
                // than the original char.
                return (value >= 65072 && value <= 65535) ? (char) (value - 4864) : '\u8901';
            }
        }
    }

    /**
     * Linear search; an empty array gives false.
     */
    public static final boolean contains(short value, short[] values) {
        for (int i = 0; i < values.length; ++i) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads four bytes as a big-endian int.
     */
    private static final int readInt(InputStream stream) throws Exception {
        return (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
    }

    /**
     * Loads every image in the stream, keeping each one's index.
     */
    public static final Image[] readImages(InputStream stream) {
        return readImagesSelective(stream, 0, null);
    }

    /**
     * Loads only the image at index and returns it; the others are skipped without decoding.
     */
    public static final Image readImage(InputStream stream, int index) {
        return readImagesSelective(stream, 1, new int[]{index})[index];
    }

    // mode 0 loads all images, mode 1 only the listed ones, mode 2 all but the listed ones
    public static final Image[] readImagesSelective(InputStream stream, int mode, int[] indices) {
        // Stream layout: an int count, then count pairs of int id and int byte size, then each
        // image's bytes in the same order; an image that is not loaded is left null in the result.
        try {
            int count;
            boolean[] load = new boolean[count = readInt(stream)];
            int[] ids = new int[count];
            int[] sizes = new int[count];
            Image[] images = new Image[count];

            for (int i = 0; i < count; ++i) {
                ids[i] = readInt(stream);
                sizes[i] = readInt(stream);
                // Mode 1 starts with nothing marked, and modes 0 and 2 start with everything
                // marked; indices then mark or unmark entries.
                if (mode == 1) {
                    load[i] = false;
                } else {
                    load[i] = true;
                }
            }

            if (mode != 0) {
                if (mode == 1) {
                    for (int i = 0; i < indices.length; ++i) {
                        // indices must be below count and is required for modes 1 and 2. Example:
                        // count 4 with mode 1 and {2} skips images 0 and 1, reads image 2 and
                        // skips image 3.
                        load[indices[i]] = true;
                    }
                } else if (mode == 2) {
                    for (int i = 0; i < indices.length; ++i) {
                        load[indices[i]] = false;
                    }
                }
            }

            for (int i = 0; i < count; ++i) {
                if (load[i]) {
                    byte[] bytes;
                    // readFully either fills the whole buffer or throws, so a short stream ends in
                    // the catch below.
                    new DataInputStream(stream).readFully(bytes = new byte[sizes[i]]);
                    images[i] = Image.createImage(bytes, 0, bytes.length);
                } else {
                    // Skipping keeps the stream aligned with the next image's bytes, which must be
                    // read in order.
                    stream.skip(sizes[i]);
                }
            }

            // The stream is closed here on success, so the caller must not reuse it.
            stream.close();
            System.gc();
            return images;
        } catch (Exception e) {
            System.gc();
            return null;
        }
    }

    /**
     * Builds [col][row] button images: each has a background for its row state with the label cell
     * for its column drawn on top.
     */
    public static final Image[][] makeButtonGrid(Image labels, int width, int height, int cols, int rows, Image background) {
        Image[][] images = new Image[cols][rows];
        int[] colors = {26856, 16777215, 13421772};
        boolean hasBackground = true;
        if (null == background) {
            hasBackground = false;
        }
        try {
            if (!hasBackground) {
                background = Image.createImage(width, height);
            }
            for (int col = 0; col < cols; ++col) {
                for (int row = 0; row < rows; ++row) {
                    images[col][row] = Image.createImage(width, height);
                    Graphics graphics = images[col][row].getGraphics();
                    if (hasBackground) {
                        // With a background, row r shows it shifted up by r times half its height,
                        // so the background holds the states stacked in halves.
                        graphics.drawImage(background, 0, -background.getHeight() / 2 * row, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.setColor(colors[0]);
                        graphics.fillRect(0, 0, width, height);
                        // Without a background, the row picks the fill color, so only rows 0..2
                        // have one; a higher row throws and is swallowed below.
                        graphics.setColor(colors[row]);
                        graphics.fillRoundRect(1, 1, width - 3, height - 3, 3, 3);
                    }
                    // Column col shows the labels strip from x col * width, aligned to the top.
                    graphics.drawImage(labels, -col * width, 0, Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (Exception e) {
        }
        // Exceptions are swallowed, so the grid can come back with only some entries filled.
        return images;
    }

    /**
     * Draws a message box centered in the 240 by 320 area from 4-pixel background tiles, with the
     * text, a button below it, and the button position stored in buttonPos.
     */
    public static final void drawTextBox(Graphics graphics, String text, int maxWidth) {
        if (text.length() < 1) {
            return;
        }
        int[] size = new int[]{0, 0};
        wrapText(text, size, maxWidth);
        // The box is size[0] + 6 cells wide and size[1] + 9 cells tall; size {20, 5} gives 104 by
        // 56 pixels, so left 68 and top 132.
        int left = (240 - (size[0] + 6) * 4) / 2;
        int top = (320 - (size[1] + 4 + 5) * 4) / 2;

        int col;
        int row;
        for (row = 0; row < size[1] + 4 + 5; ++row) {
            for (col = 0; col < size[0] + 6; ++col) {
                graphics.drawImage(DialogCanvas.backgroundImage, left + col * 4, top + row * 4, Graphics.LEFT | Graphics.TOP);
            }
        }

        graphics.setColor(14616614);

        // A height of exactly one line means wrapText found no break, so the whole text is drawn
        // at once.
        if (lineHeight != size[1]) {
            for (row = 1; row < 20; ++row) {
                if (lineBreaks[row] != 0) {
                    // Line row runs from lineBreaks[row - 1] to lineBreaks[row], and each line
                    // sits lineHeight cells, that is lineHeight * 4 pixels, below the previous
                    // one.
                    graphics.drawString(text.substring(lineBreaks[row - 1], lineBreaks[row]), left + 12, top + 8 + (row - 1) * lineHeight * 4, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            graphics.drawString(text, left + 12, top + 8, Graphics.LEFT | Graphics.TOP);
        }

        // The button sits four cells below the text area at x 105 and shows the 30 by 16 region of
        // buttonImages that starts at x 60.
        drawClippedImage(105, top + (size[1] + 4) * 4, 30, 16, DialogCanvas.buttonImages, 60, 0, graphics, true);
        buttonPos[0] = 105;
        buttonPos[1] = top + (size[1] + 4) * 4;
        graphics.setColor(16645449);
        graphics.drawRect(104, top + (size[1] + 4) * 4 - 1, 32, 18);
        graphics.drawRect(105, top + (size[1] + 4) * 4, 30, 16);
    }

    // Fills size with the box dimensions in 4-pixel cells and records line break positions
    public static final void wrapText(String text, int[] size, int maxWidth) {
        int textWidth;
        // Text that fits sets one line with its width rounded up to cells; otherwise the box takes
        // maxWidth / 4 cells and adds one line per break.
        if ((textWidth = SystemUtil.font.stringWidth(text)) > maxWidth) {
            for (int i = 0; i < 20; ++i) {
                lineBreaks[i] = 0;
            }

            // lineBreaks is cleared first so breaks from an earlier call cannot leak into this
            // one.
            size[0] = maxWidth / 4;
            size[1] = lineHeight;
            int lineWidth = 0;

            for (int pos = 0; pos < text.length(); ++pos) {
                lineWidth += SystemUtil.font.stringWidth(text.substring(pos, pos + 1));
                // Widths are summed char by char; with 12-pixel chars and maxWidth 100, char 8
                // brings the sum to 108, so a break at 8 ends the first line after char 7, and the
                // sum restarts at 0.
                if (lineWidth >= maxWidth) {
                    size[1] = size[1] + lineHeight;

                    for (int i = 1; i < 20; ++i) {
                        if (lineBreaks[i] == 0) {
                            lineBreaks[i] = pos;
                            break;
                        }
                    }

                    lineWidth = 0;
                }
            }

            // The text length closes the last line; at most 19 break slots exist, so breaks past
            // that are dropped.
            for (int i = 1; i < 20; ++i) {
                if (lineBreaks[i] == 0) {
                    lineBreaks[i] = text.length();
                    break;
                }
            }
        } else {
            // Rounds up to whole cells: 37 pixels gives 9 with remainder 1, so 10 cells.
            size[0] = textWidth / 4;
            if (textWidth % 4 != 0) {
                size[0]++;
            }

            size[1] = lineHeight;
        }

    }

    /**
     * Draws "label value" clipped to a width of 240 - 2x - 2, and underlines the value from the
     * end of the label to x 234.
     */
    public static final void drawLabelLine(Graphics graphics, String label, String value, int x, int y) {
        graphics.setColor(0);
        graphics.setClip(x, y, 240 - x - x - 2, 320);
        graphics.drawString(label + " " + value, x, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawLine(x + SystemUtil.font.stringWidth(label), y + SystemUtil.lineHeight, 234, y + SystemUtil.lineHeight);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Wraps text with DialogCanvas.wrapWords and draws each line with an underline as long as that
     * line.
     */
    public static final void drawMultilineText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(3368601);
        // The width is 240 rounded down to a multiple of the line height; a height of 18 gives 13
        // * 18 = 234.
        int width = 240 / SystemUtil.lineHeight * SystemUtil.lineHeight;
        String[] lines = DialogCanvas.wrapWords(text, SystemUtil.font, width, width);

        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
            graphics.drawLine(x, y + SystemUtil.lineHeight, x + SystemUtil.font.stringWidth(lines[i]), y + SystemUtil.lineHeight);
            y += SystemUtil.lineHeight;
        }

    }

    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // The shift binds after the subtraction, so a 200-pixel-wide image is placed at (240 -
        // 200) / 2 = 20.
        graphics.drawImage(background, 240 - background.getWidth() >> 1, 320 - background.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a rounded button whose top half has a different fill from its bottom half, with a grey
     * outline and the text centered.
     */
    public static final void drawButton(Graphics graphics, String text, int x, int y, int width, int height) {
        graphics.setColor(15987699);
        graphics.fillRoundRect(x, y, width, height, 12, 12);
        // Clipping to the top half lets the second fill cover only that half.
        graphics.setClip(x, y, width, height >> 1);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, width, height, 12, 12);
        graphics.setClip(x, y, 240, 320);
        graphics.setColor(12895428);
        graphics.drawRoundRect(x, y, width - 1, height, 12, 12);
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // The text is centered horizontally on x + width / 2 and vertically by (height -
        // lineHeight) / 2.
        graphics.drawString(text, x + width / 2, y + (height - SystemUtil.lineHeight >> 1) + 0, Graphics.HCENTER | Graphics.TOP);
    }

    public static final void drawRoundFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16711680);
        graphics.drawRoundRect(x, y, width, height, 10, 10);
    }

    /**
     * style 0 uses radioOn and any other value uses radioOff; the mark and the text are vertically
     * centered in a row of SystemUtil.rowHeight.
     */
    public static final void drawCheckbox(Graphics graphics, String text, boolean checked, int x, int y, int style) {
        graphics.setColor(0);
        // The 13-pixel mark is offset by (rowHeight - 13) / 2, so a row height of 25 puts it 6
        // pixels down.
        drawClippedImage(x, y + (SystemUtil.rowHeight - 13 >> 1), 13, 13, style == 0 ? radioOn : radioOff, 13, 0, graphics, true);
        if (checked) {
            drawClippedImage(x, y + (SystemUtil.rowHeight - 13 >> 1), 13, 13, style == 0 ? radioOn : radioOff, 0, 0, graphics, true);
        }

        graphics.drawString(text, x + 15, y + (SystemUtil.rowHeight - SystemUtil.lineHeight >> 1), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Fills a rounded bar of row height at y 2, writes the title in a bold system font, and puts
     * headerIcon 12 pixels from the right edge.
     */
    public static final void drawTitleBar(Graphics graphics, String title) {
        graphics.setColor(16754007);
        graphics.fillRoundRect(0, 2, 240, SystemUtil.rowHeight, 12, 12);
        graphics.setColor(16754007);
        graphics.fillRoundRect(0, 2, 240, SystemUtil.rowHeight, 12, 12);
        Font previousFont = graphics.getFont();
        // The Font.getFont arguments are face system, style bold, size medium; the previous font
        // is restored after the title is drawn.
        graphics.setFont(Font.getFont(0, 1, 0));
        graphics.setColor(7940097);
        graphics.drawString(title, 8, 5, Graphics.LEFT | Graphics.TOP);
        graphics.setFont(previousFont);
        graphics.drawImage(headerIcon, 240 - headerIcon.getWidth() - 12, 2, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
    }

    /**
     * Adds shift * 3 to every byte, wrapping within the byte range, then swaps the first and last
     * bytes: {1, 2, 3} with shift 1 gives {6, 5, 4}.
     */
    public static final void shiftBytes(byte[] data, int shift) {
        for (int i = 0; i < data.length; ++i) {
            data[i] += shift * 3;
        }
        byte last = data[data.length - 1];
        data[data.length - 1] = data[0];
        data[0] = last;
    }

    /**
     * Draws up and down triangles centered at x 120 in the bottom row to show which neighbouring
     * pages exist; a single page draws nothing.
     */
    public static final void drawPageArrows(Graphics graphics, int pageCount, int page) {
        if (pageCount != 1) {
            graphics.setColor(16730629);
            int top = 320 - SystemUtil.rowHeight + 1;
            // The up arrow shows unless page is 1 and below pageCount; with 3 pages, page 1 has
            // none, while pages 2 and 3 have one.
            if (page >= pageCount || page < pageCount && page != 1) {
                graphics.fillTriangle(120, top, 120 - (SystemUtil.rowHeight >> 1), top + (SystemUtil.rowHeight >> 1) - 2, 120 + (SystemUtil.rowHeight >> 1), top + (SystemUtil.rowHeight >> 1) - 2);
            }

            int bottom = top + (SystemUtil.rowHeight - 1);
            // The down arrow shows on page 1 or before the last page; with 3 pages it shows on
            // pages 1 and 2 but not on page 3.
            if (page == 1 || page < pageCount) {
                graphics.fillTriangle(120, bottom, 120 - (SystemUtil.rowHeight >> 1), bottom - (SystemUtil.rowHeight >> 1) + 2, 120 + (SystemUtil.rowHeight >> 1), bottom - (SystemUtil.rowHeight >> 1) + 2);
            }

            graphics.setColor(0);
        }
    }

    public static final int identity(int value) {
        return value;
    }

    /**
     * Returns true at once if a connection is cached; otherwise it builds one with transport mode
     * 1 and calls connectToServerList until it succeeds or the retry limit is reached.
     */
    public static final boolean connectWithRetry() {
        if (netClient != null) {
            return true;
        } else {
            netClient = new GameConnection();
            netClient.setTransportMode((short) 1);
            boolean connected = false;
            // The direction is fixed once per call: stepIndex starting at 0 moves up after each
            // failure, and any other start moves down.
            boolean ascending = stepIndex == 0;

            while (true) {
                while (connected == false) {
                    if (!netClient.connectToServerList()) {
                        retryCount++;
                        // retryCount carries over between calls and resets here; with config.level
                        // 3, the third failure closes the connection, clears netClient and returns
                        // false.
                        if (retryCount >= config.level) {
                            retryCount = 0;
                            netClient.closeConnection(true);
                            netClient = null;
                            return false;
                        }

                        if (ascending) {
                            ++stepIndex;
                        } else {
                            --stepIndex;
                        }
                    } else {
                        connected = true;
                    }
                }
                // After connecting, if world.loader.responded and a game exists, a game waiting to
                // resume sets resumeFlag to 1; otherwise the loader is released. The pending flag
                // is cleared either way.
                retryCount = 0;
                resumeFlag = 0;
                if (world.loader.responded && world.game != null) {
                    if (world.game.resumePending) {
                        resumeFlag = 1;
                    } else {
                        world.loader.release();
                    }
                }

                if (world.game != null) {
                    world.game.resumePending = false;
                }

                return true;
            }

        }

    }
}
