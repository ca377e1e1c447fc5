package unnamed;

/**
 * One message of the portal protocol in a fixed-size store. Multi-byte values are little-endian:
 * a type with bit 31 set has a 12-byte header, others an 8-byte one, and the int at offset 4
 * counts the bytes after the header. Reads past the end give 0.
 */
public final class Packet {
	public byte[] data;

	public Packet(int size) {
		data = new byte[size];
	}

	public final void putInt(int i, int value) {
		data[i + 3] = (byte) (255 & value >> 24);
		data[i + 2] = (byte) (255 & value >> 16);
		data[i + 1] = (byte) (255 & value >> 8);
		data[i] = (byte) (255 & value);
	}

	public final void putShort(int i, short value) {
		data[i + 1] = (byte) (255 & value >> 8);
		data[i] = (byte) (255 & value);
	}

	public final void putBytes(int i, byte[] bytes, int length) {
		System.arraycopy(bytes, 0, data, i, Math.min(length, data.length - i));
	}

	public final int getInt(int i) {
		if (i + 4 > data.length)
			return 0;
		return (data[i + 3] & 255) << 24 | (data[i + 2] & 255) << 16 | (data[i + 1] & 255) << 8 | data[i] & 255;
	}

	public final short getShort(int i) {
		if (i + 2 > data.length)
			return 0;
		return (short) (data[i] & 255 | (data[i + 1] & 255) << 8);
	}

	public final void getBytes(int i, byte[] bytes, int length) {
		for (int k = 0; k < length; k++)
			bytes[k] = i + k < data.length ? data[i + k] : 0;
	}

	/**
	 * A name of single-byte characters in a field of maxLength bytes, up to the first zero.
	 */
	public final String getString(int i, int maxLength) {
		int length = 0;
		for (int pos = i; pos < data.length && pos < i + maxLength && data[pos] != 0; pos++)
			length++;
		return new String(data, i, length);
	}

	/**
	 * Server text: UTF-16 characters from offset i up to a zero character or the end.
	 */
	public final String getText(int i) {
		return getText(i, data.length - i);
	}

	/**
	 * UTF-16 characters in a field of maxLength bytes, up to a zero character.
	 */
	public final String getText(int i, int maxLength) {
		StringBuffer text = new StringBuffer();
		for (int pos = i; pos + 1 < data.length && pos + 1 < i + maxLength; pos += 2) {
			char c = (char) (data[pos] & 255 | (data[pos + 1] & 255) << 8);
			if (c == 0)
				break;
			text.append(c);
		}
		return text.toString();
	}

	/**
	 * Puts text as UTF-16 characters into a field of maxLength bytes.
	 */
	public final void putText(int i, String text, int maxLength) {
		for (int k = 0; k < text.length() && 2 * k + 1 < maxLength; k++) {
			data[i + 2 * k] = (byte) text.charAt(k);
			data[i + 2 * k + 1] = (byte) (text.charAt(k) >> 8);
		}
	}
}
