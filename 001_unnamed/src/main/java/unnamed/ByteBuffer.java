/*
 * Wraps a fixed byte array with little-endian int and short accessors, byte copies and readers for
 * IP addresses, terminated text and length-bounded text. Reads and writes index straight into the
 * array, so out-of-range offsets throw Java's array exceptions. capacity reports a length derived
 * from the header ints, not the array size.
 */
package unnamed;

public class ByteBuffer {
	private byte[] data;
	private int capacity = 0;

	public ByteBuffer(int i) {
		data = new byte[i];
		capacity = i;
		clear();
	}

	public void clear() {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) 0;
	}

	/**
	 * Little-endian, with the lowest byte at i; for example 0x01020304 is stored as 04 03 02 01.
	 */
	public void putInt(int i, int value) {
		data[i + 3] = (byte) (255 & value >> 24);
		data[i + 2] = (byte) (255 & value >> 16);
		data[i + 1] = (byte) (255 & value >> 8);
		data[i] = (byte) (255 & value);
	}

	public void putShort(int i, short value) {
		data[i + 1] = (byte) (255 & value >> 8);
		data[i] = (byte) (255 & value);
	}

	public void putByte(int i, byte value) {
		data[i] = value;
	}

	/**
	 * Each byte is masked with 255 before shifting so that the sign extension of negative bytes
	 * does not spill into the upper bits.
	 */
	public int getInt(int i) {
		byte b0 = data[i];
		byte b1 = (data[i + 1]);
		byte b2 = (data[i + 2]);
		byte b3 = (data[i + 3]);
		return ((b3 & 255) << 24 | (b2 & 255) << 16 | (b1 & 255) << 8
				| b0 & 255);
	}

	public short getShort(int i) {
		return (short) ((short) (data[i]) & 255 | ((short) (data[i + 1]) & 255) << 8);
	}

	public byte getByte(int i) {
		return data[i];
	}

	public String getText(int i, int length) {
		return UiHelper.fromUtf16Bytes(data, i, length);
	}

	public void putBytes(int i, byte[] is, int length) {
		System.arraycopy(is, 0, data, i, length);
	}

	public void getBytes(int i, byte[] is, int length) {
		System.arraycopy(data, i, is, 0, length);
	}

	public byte[] getData() {
		return data;
	}

	public int capacity() {
		return getHeaderLength();
	}

	/**
	 * Returns the int at offset 4 plus 8, or plus 12 when the top bit of the int at offset 0 is
	 * set. For example, 100 at offset 4 and 0x80000001 at offset 0 give 112.
	 */
	public int getHeaderLength() {
		return getInt(4) + (((getInt(0) & 0x80000000) == -2147483648) ? 12 : 8);
	}

	/**
	 * Counts bytes up to and including the zero terminator, skipping a second byte after any byte
	 * with the high bit set. A start past the end returns -1, and text with no terminator is cut
	 * at the array end. For example, bytes 41 42 00 give 3.
	 */
	public int findStringLength(int i) {
		if (i >= data.length)
			return -1;
		int pos = i;
		while (data[pos++] != 0) {
			// a byte with the high bit set starts a two-byte character
			if ((data[pos - 1] & 128) == 128)
				pos++;
			if (pos >= data.length) {
				pos = data.length;
				break;
			}
		}
		return pos - i;
	}

	public String getIpAddress(int i) {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append((int) (data[i]) & 255);
		stringbuffer.append(".");
		stringbuffer.append((int) (data[i + 1]) & 255);
		stringbuffer.append(".");
		stringbuffer.append((int) (data[i + 2]) & 255);
		stringbuffer.append(".");
		stringbuffer.append((int) (data[i + 3]) & 255);
		return new String(stringbuffer.toString());
	}

	public String getString(int i) {
		return UiHelper.readString(data, i);
	}

	/**
	 * Stops at the first zero, at the array end or after maxLength bytes, and decodes with the
	 * platform default charset.
	 */
	public String getBoundedString(int i, int maxLength) {
		Object object = null;
		int length = 0;
		for (int pos = i; (pos < data.length && pos < i + maxLength
				&& data[pos] != 0); pos++) {
			length++;
		}
		return new String(data, i, length);
	}

	/**
	 * Reads only the byte at i, as a value from 0 to 255.
	 */
	public short getUnsignedShort(int i) {
		return (short) ((short) (0 & 255) << 8
				| (short) (data[i]) & 255);
	}
}
