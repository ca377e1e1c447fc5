/*
 * Loads a PNG resource into one shared static byte array, finds its PLTE palette chunk, and lets
 * callers scale the palette colours darker before building an Image. setData or loadPng must run
 * first, because parseHeader records the palette's data offset, entry count and CRC offset, and
 * darken and dim rely on them. A palette edit only sets crcPending. toImage then recomputes the
 * chunk CRC before passing the bytes to Image.createImage. All state is static, so only one PNG is
 * held at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 处理PNG数据的实体类，使用该类可以快速将输入流转换为PNG格式图像
 */
public final class PngData {
	static byte[] pngBytes;	//存储PNG格式数据
	static int dataOffset;	//调色板数据在数据中的偏移（index）
	static int crcOffset;	//调色板块校验位的偏移
	static int pixelCount;	//调色板颜色的数量
	static boolean crcPending;	//调色板已修改，需要重新计算校验
	private static int[] crcTable;  //CRC校验的变量

	PngData() {

	}

	/**
	 * 设置图像的PNG数据
	 * @param pngData
	 */
	public static void setData(byte[] pngData) {
		pngBytes = null;
		pngBytes = pngData;
		parseHeader();
	}

	/**
	 * 加载图像数据，图像名称根据传入的参数确定（编号）
	 * @param pngNumber
	 */
	public static void loadPng(int pngNumber) {
		StringBuffer sb = new StringBuffer();
		sb.append("/pic/");
		sb.append(pngNumber);
		sb.append(".png");

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			is = "a".getClass().getResourceAsStream(sb.toString());
			baos = new ByteArrayOutputStream();
			int c = 0;
			while ((c = is.read()) != -1) {
				baos.write(c);
			}
		} catch (IOException e) {}

		setData(baos.toByteArray());

		try {
			baos.close();
			is.close();
		} catch (IOException e) {}
		baos = null;
		is = null;
	}

	/**
	 * 生成图像
	 * @return
	 */
	public static Image toImage() {
		if (crcPending) {
			fixCrc();
		}
		return Image.createImage(pngBytes, 0, pngBytes.length);
	}

	public static void clearData() {
		pngBytes = null;
	}

	//按比例调暗调色板颜色
	public static void darken() {
		for (int i = 0, off = dataOffset; i < pixelCount; ++i, off += 3) {
			int[] rgb = new int[3];
			for (int j = 0; j < 3; ++j) {
				rgb[j] = pngBytes[off + j];
				// Java bytes are signed, so adding 256 maps them back to 0..255 before scaling.
				if (rgb[j] < 0) {
					rgb[j] += 256;
				}
			}
			for (int j = 0; j < 3; ++j) {
				if (j == 0) {
					// With integer division a white entry (255,255,255) becomes (127,170,212), so
					// red drops most and blue least.
					rgb[j] = rgb[j] * 1 / 2;
				} else if (j == 1) {
					rgb[j] = rgb[j] * 2 / 3;
				} else if (j == 2) {
					rgb[j] = rgb[j] * 5 / 6;
				}
				pngBytes[off + j] = (byte) rgb[j];
			}
		}
		crcPending = true;
	}

	//按较小比例调暗调色板颜色
	public static void dim() {
		for (int i = 0, off = dataOffset; i < pixelCount; ++i, off += 3) {
			int[] rgb = new int[3];
			for (int j = 0; j < 3; ++j) {
				rgb[j] = pngBytes[off + j];
				if (rgb[j] < 0) {
					rgb[j] += 256;
				}
			}
			for (int j = 0; j < 3; ++j) {
				if (j == 0) {
					// A gentler scaling: 255 in every channel becomes (191,204,218).
					rgb[j] = rgb[j] * 3 / 4;
				} else if (j == 1) {
					rgb[j] = rgb[j] * 4 / 5;
				} else if (j == 2) {
					rgb[j] = rgb[j] * 6 / 7;
				}
				pngBytes[off + j] = (byte) rgb[j];
			}
		}
		crcPending = true;
	}

	private static void fixCrc() {
		writeCrc();
		crcPending = false;
	}

	//查找PLTE块，记录其数据与校验位的位置
	private static void parseHeader() {
		// Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
		// and a 4-byte CRC, so the loop steps by 8 + length + 4 until the first chunk typed PLTE.
		int searchOff = 8;
		int length = 0;
		while (pngBytes[searchOff + 4] != 'P' || pngBytes[searchOff + 5] != 'L' || pngBytes[searchOff + 6] != 'T' || pngBytes[searchOff + 7] != 'E') {
			searchOff += (8 + readInt(searchOff) + 4);
		}

		length = readInt(searchOff);
		// Each palette entry is 3 bytes of RGB, so a 48-byte chunk gives 16 colours.
		pixelCount = length / 3;
		dataOffset = searchOff + 8;
		// The CRC follows directly after the chunk data.
		crcOffset = searchOff + 8 + length;
	}

	private static int readInt(int offset) {
		int i = (pngBytes[offset] & 0xff) << 24 | (pngBytes[offset + 1] & 0xff) << 16 | (pngBytes[offset + 2] & 0xff) << 8 | (pngBytes[offset + 3] & 0xff);
		return i;
	}

	private static void writeCrc() {
		// The CRC covers the 4 type bytes just before the data plus the data itself, hence the
		// start at dataOffset - 4 and the length of data + 4.
		int crc = computeCrc(pngBytes, dataOffset - 4, pixelCount * 3 + 4);
		pngBytes[crcOffset] = (byte) ((crc >> 24) & 0xff);
		pngBytes[crcOffset + 1] = (byte) ((crc >> 16) & 0xff);
		pngBytes[crcOffset + 2] = (byte) ((crc >> 8) & 0xff);
		pngBytes[crcOffset + 3] = (byte) (crc & 0xff);
	}

	private static void buildCrcTable() {
		crcTable = new int[256];

		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					// Builds the standard reflected CRC-32 table for polynomial 0xEDB88320; each
					// entry is byte n shifted through 8 rounds.
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			crcTable[n] = c;
		}
	}

	private static int crc32(byte[] buf, int offset, int len) {
		int c = 0xffffffff;

		if (crcTable == null) {
			buildCrcTable();
		}
		for (int n = offset; n < len + offset; n++) {
			// The table is built lazily on the first call. Sign extension of buf[n] only touches
			// the high bits, which & 0xff removes.
			c = crcTable[(c ^ buf[n]) & 0xff] ^ (c >>> 8);
		}
		return c;
	}

	/**
	 * Computes final CRC for the range
	 * @param buf
	 * @return
	 */
	static int computeCrc(byte[] buf, int offset, int len) {
		// The CRC starts at all ones, and this final inversion completes the PNG CRC-32 value.
		return (int) (crc32(buf, offset, len) ^ 0xffffffff);
	}
}
