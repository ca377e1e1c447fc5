package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * The player's session: the user state, the helpers the table uses (image packs, the platform's
 * packed text encoding, dialogs, sounds) and, as an instance, the connection to the game server.
 * A connection reads whole messages (type at 0, length at 4, a 12-byte header when bit 31 of the
 * type is set, else 8) on its own thread and hands each to the room.
 */
public final class Session implements Runnable {
	public static GLWorld keys;
	public static boolean guest = false;
	public static Settings options = new Settings();
	public static SeatInfo account = new SeatInfo();

	public boolean connected;
	private StreamConnection stream;
	private InputStream in;
	private OutputStream out;
	private ChatClient room;

	//--- connection -----------------------------------------------------------

	/** Opens a socket to host:port and starts reading; null when it cannot connect. */
	public static final Session connect(String address, ChatClient room) {
		Session s = new Session();
		s.room = room;
		try {
			s.stream = (StreamConnection) Connector.open("socket://" + address);
			s.in = s.stream.openInputStream();
			s.out = s.stream.openOutputStream();
		} catch (Exception e) {
			return null;
		}
		s.connected = true;
		new Thread(s).start();
		return s;
	}

	/** Writes the whole message (header plus the length at 4); replies come to the room. */
	public final boolean send(Packet p, int replyType) {
		int type = p.readInt(0);
		return write(p.data, 0, (type < 0 ? 12 : 8) + p.readInt(4));
	}

	public final synchronized boolean write(byte[] data, int offset, int len) {
		if (!connected) {
			return false;
		}
		try {
			out.write(data, offset, len);
			out.flush();
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	/** Keep-alive message 0x110 with the time. */
	public final void ping() {
		Packet p = new Packet(16);
		p.writeInt(0, 0x110);
		p.writeInt(4, 8);
		p.writeInt(12, (int) System.currentTimeMillis());
		send(p, -1);
	}

	public final void close() {
		connected = false;
		try {
			stream.close();
			in.close();
			out.close();
		} catch (Exception e) {
		}
	}

	private final void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) {
				throw new IOException();
			}
			off += n;
			len -= n;
		}
	}

	public final void run() {
		try {
			byte[] head = new byte[8];
			while (connected) {
				readFully(head, 0, 8);
				Packet h = new Packet(8);
				h.writeBytes(0, head, 8);
				int type = h.readInt(0);
				int length = h.readInt(4);
				Packet p = new Packet(Math.max((type < 0 ? 12 : 8) + length, 64));
				p.writeBytes(0, head, 8);
				readFully(p.data, 8, (type < 0 ? 12 : 8) + length - 8);
				room.onPacket(type, p);
			}
		} catch (Exception e) {
		}
		if (connected) {
			close();
			room.onConnectionLost();
		}
	}

	//--- sounds and screens ---------------------------------------------------

	/** Plays notification n when sound is on. */
	public static final void setState(int n) {
		if (Settings.soundEnabled && keys != null) {
			AlertType.INFO.playSound(Display.getDisplay(keys));
		}
	}

	public static final void remind(int n) {
		setState(n);
	}

	public static final void showWaiting(String message) {
		new Dialog().showInfo("\u63d0\u793a", message);
	}

	public static final void showAlert(String title, String message, Displayable next) {
		new Dialog().show(title, message, next);
	}

	public static final int translateKey(int key) {
		return key;
	}

	public static final String formatUserInfo(SeatInfo player, boolean self) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(self ? "\u81ea\u5df1:" : "\u7528\u6237:").append(player.name).append("\n");
		buffer.append("\u7ea7\u522b:").append(player.level).append("\n");
		buffer.append("\u79ef\u5206:").append(player.score).append("\n");
		buffer.append("\u80dc:").append(player.winCount).append("  \u8d1f:").append(player.lossCount).append("\n");
		return buffer.toString();
	}

	//--- images -----------------------------------------------------------------

	private static final int readInt(InputStream stream) throws IOException {
		return (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
	}

	/**
	 * An image pack: a big-endian count, count pairs of id and byte size, then the PNGs in order.
	 * Null on any failure.
	 */
	public static final Image[] loadImageSet(InputStream stream) {
		try {
			int count = readInt(stream);
			int[] sizes = new int[count];
			Image[] images = new Image[count];
			for (int i = 0; i < count; ++i) {
				readInt(stream);
				sizes[i] = readInt(stream);
			}
			for (int i = 0; i < count; ++i) {
				byte[] bytes = new byte[sizes[i]];
				int got = 0;
				while (got < bytes.length) {
					int n = stream.read(bytes, got, bytes.length - got);
					if (n < 0) {
						return null;
					}
					got += n;
				}
				images[i] = Image.createImage(bytes, 0, bytes.length);
			}
			stream.close();
			return images;
		} catch (Exception e) {
			return null;
		}
	}

	/** Cell [col][row] copies the region at (col * width, row * height) over the table green. */
	public static final Image[][] splitImageGrid(Image source, int width, int height, int cols, int rows) {
		Image[][] images = new Image[cols][rows];
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				images[col][row] = Image.createImage(width, height);
				Graphics graphics = images[col][row].getGraphics();
				graphics.setColor(0x66C473);
				graphics.fillRect(0, 0, width, height);
				graphics.drawImage(source, -col * width, -row * height, Graphics.LEFT | Graphics.TOP);
			}
		}
		return images;
	}

	/** Frame i copies the region at (i * width, offsetY). */
	public static final Image[] splitImage(Image source, int width, int height, int count, int offsetY) {
		Image[] images = new Image[count];
		for (int i = 0; i < count; ++i) {
			images[i] = Image.createImage(width, height);
			Graphics graphics = images[i].getGraphics();
			graphics.setColor(0x66C473);
			graphics.fillRect(0, 0, width, height);
			graphics.drawImage(source, -i * width, -offsetY, Graphics.LEFT | Graphics.TOP);
		}
		return images;
	}

	//--- packed text encoding -----------------------------------------------------

	public static final String parseName(byte[] data) {
		return playerIdOf(data, 0);
	}

	/**
	 * Text up to the first zero byte: a byte with the high bit set starts a two-byte character of
	 * the packed encoding, others are single characters.
	 */
	public static final String playerIdOf(byte[] data, int offset) {
		StringBuffer sb = new StringBuffer();
		for (int pos = offset; pos < data.length && data[pos] != 0; pos++) {
			if ((data[pos] & 128) == 128 && pos + 1 < data.length) {
				sb.append(decodeChar((char) ((data[pos] & 255) << 8 | data[pos + 1] & 255)));
				pos++;
			} else {
				sb.append((char) data[pos]);
			}
		}
		return sb.toString();
	}

	/** Characters from 160 up as big-endian two-byte codes, others as one byte, then a zero. */
	public static final byte[] encodeName(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			width += text.charAt(i) >= 160 ? 2 : 1;
		}
		byte[] bytes = new byte[width + 1];
		int pos = 0;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch >= 160) {
				ch = encodeChar(ch);
				bytes[pos++] = (byte) (ch >> 8 & 255);
			}
			bytes[pos++] = (byte) (ch & 255);
		}
		return bytes;
	}

	private static final char decodeChar(char code) {
		int value = code;
		if (value >= 32784 && value <= 33743) {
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
		}
		return (value >= 60208 && value <= 60671) ? (char) (value + 4864) : (char) 9633;
	}

	private static final char encodeChar(char ch) {
		int value = ch;
		if (value >= 160 && value <= 1119) {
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
		}
		return (value >= 65072 && value <= 65535) ? (char) (value - 4864) : '\u8901';
	}
}
