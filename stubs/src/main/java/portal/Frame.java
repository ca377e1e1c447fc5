package portal;

/**
 * Stand-in for the portal game server: one message of its binary protocol. Ints and shorts are
 * little-endian; a type with bit 31 set has a 12-byte header, others an 8-byte one, and the length
 * at offset 4 counts the bytes after the header. Offsets are from the start of the message.
 */
public final class Frame {
    public final byte[] bytes;

    public Frame(int type, int total) {
        bytes = new byte[total];
        putInt(0, type);
        putInt(4, total - header(type));
    }

    public Frame(byte[] bytes) {
        this.bytes = bytes;
    }

    public static int header(int type) {
        return type < 0 ? 12 : 8;
    }

    public int type() {
        return getInt(0);
    }

    public Frame putInt(int off, int v) {
        bytes[off] = (byte) v;
        bytes[off + 1] = (byte) (v >> 8);
        bytes[off + 2] = (byte) (v >> 16);
        bytes[off + 3] = (byte) (v >> 24);
        return this;
    }

    public Frame putShort(int off, int v) {
        bytes[off] = (byte) v;
        bytes[off + 1] = (byte) (v >> 8);
        return this;
    }

    public Frame putBytes(int off, byte[] b) {
        System.arraycopy(b, 0, bytes, off, Math.min(b.length, bytes.length - off));
        return this;
    }

    /** UTF-16LE text in a fixed field of max bytes (zero padded). */
    public Frame putUtf16(int off, String s, int max) {
        byte[] b = utf16(s);
        System.arraycopy(b, 0, bytes, off, Math.min(b.length, max));
        return this;
    }

    public int getInt(int off) {
        return off + 4 > bytes.length ? 0
            : (bytes[off] & 255) | (bytes[off + 1] & 255) << 8 | (bytes[off + 2] & 255) << 16 | (bytes[off + 3] & 255) << 24;
    }

    public int getShort(int off) {
        return off + 2 > bytes.length ? 0 : (short) ((bytes[off] & 255) | (bytes[off + 1] & 255) << 8);
    }

    /** UTF-16LE text of a fixed field, up to the first zero char. */
    public String getUtf16(int off, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i + 1 < bytes.length && i + 1 < off + max; i += 2) {
            char c = (char) ((bytes[i] & 255) | (bytes[i + 1] & 255) << 8);
            if (c == 0) {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Zero-terminated single-byte text (ASCII part of the client's packed text encoding). */
    public String getAscii(int off, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < bytes.length && i < off + max && bytes[i] != 0; i++) {
            sb.append((char) (bytes[i] & 255));
        }
        return sb.toString();
    }

    public static byte[] utf16(String s) {
        byte[] b = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            b[2 * i] = (byte) s.charAt(i);
            b[2 * i + 1] = (byte) (s.charAt(i) >> 8);
        }
        return b;
    }

    /** Zero-terminated single-byte text; the client reads ASCII through its packed encoding. */
    public static byte[] ascii(String s) {
        byte[] b = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }
}
