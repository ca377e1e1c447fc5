package unnamed;

/**
 * A protocol message: a fixed-size buffer read and written at explicit offsets, little-endian.
 * An offset past the end throws ArrayIndexOutOfBoundsException.
 */
public final class Packet {

	public byte[] data;

	public Packet(int size) {
		this.data = new byte[size];
	}

	public final void writeInt(int pos, int value) {
		this.data[pos + 3] = (byte) (0xff & (value >> 24));
		this.data[pos + 2] = (byte) (0xff & (value >> 16));
		this.data[pos + 1] = (byte) (0xff & (value >> 8));
		this.data[pos] = (byte) (0xff & value);
	}

	public final void writeShort(int pos, short value) {
		this.data[pos + 1] = (byte) (0xff & (value >> 8));
		this.data[pos] = (byte) (0xff & value);
	}

	public final int readInt(int pos) {
		return ((data[pos + 3] & 0xff) << 24) | ((data[pos + 2] & 0xff) << 16) | ((data[pos + 1] & 0xff) << 8)
				| (data[pos] & 0xff);
	}

	public final short readShort(int pos) {
		return (short) (((data[pos + 1] & 0xFF) << 8) | (data[pos] & 0xFF));
	}

	public final byte readByte(int pos) {
		return this.data[pos];
	}

	/** UTF-16LE text of at most maxSize bytes, up to the first zero char. */
	public final String readString(int startPos, int maxSize) {
		StringBuffer sb = new StringBuffer();
		for (int i = startPos; i + 1 < data.length && i + 1 < startPos + maxSize; i += 2) {
			char c = (char) ((data[i] & 0xff) | (data[i + 1] & 0xff) << 8);
			if (c == 0) {
				break;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public final void writeBytes(int pos, byte[] srcBytes, int length) {
		System.arraycopy(srcBytes, 0, this.data, pos, length);
	}

	public final void readBytes(int pos, byte[] dstbytes, int length) {
		System.arraycopy(this.data, pos, dstbytes, 0, length);
	}
}
