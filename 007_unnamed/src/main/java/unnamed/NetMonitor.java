package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket connection to the game server. A reader thread hands each packet to the listener
 * (held back between beginTable and resume), a clock thread calls tick about ten times a second
 * and reports a server that stays silent too long.
 */
public final class NetMonitor implements Runnable {
	public NetworkListener listener;

	// false while a match is still to be played out (the table may not be left)
	public boolean matchDone = true;

	private StreamConnection socket;
	private DataInputStream in;
	private OutputStream out;
	private boolean reading = true;
	private final Vector held = new Vector();
	private long lastReceive;
	private boolean closed;

	// packets being written right now
	private static int queued;

	public NetMonitor(String address, NetworkListener listener) throws IOException {
		this.listener = listener;
		socket = (StreamConnection) Connector.open(address, Connector.READ_WRITE, true);
		in = socket.openDataInputStream();
		out = socket.openOutputStream();
		lastReceive = System.currentTimeMillis();
		new Thread(this).start();
		new Thread() {
			public void run() {
				clock();
			}
		}.start();
	}

	public static final int queuedCount() {
		return queued;
	}

	/** Writes the packet: header and body as its length says. */
	public final boolean send(Packet packet, int timeout) {
		if (closed)
			return false;
		int total = packet.getInt(4) + (packet.getInt(0) < 0 ? 12 : 8);
		synchronized (out) {
			++queued;
			try {
				out.write(packet.data, 0, Math.min(total, packet.data.length));
				for (int i = packet.data.length; i < total; i++)
					out.write(0);
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			} finally {
				--queued;
			}
		}
	}

	/** Hands the held packets over and reads on. */
	public final void resume() {
		synchronized (this) {
			reading = true;
			while (held.size() > 0) {
				Packet p = (Packet) held.elementAt(0);
				held.removeElementAt(0);
				deliver(p);
			}
		}
	}

	/** Holds incoming packets back while a table is being set up. */
	public final void beginTable() {
		synchronized (this) {
			reading = false;
		}
	}

	public final void keepAlive() {
		Packet packet = new Packet(16);
		packet.putInt(0, 272);
		packet.putInt(4, 8);
		packet.putInt(12, (int) System.currentTimeMillis());
		send(packet, -1);
	}

	public final void close() {
		closed = true;
		try {
			in.close();
		} catch (Exception e) {
		}
		try {
			out.close();
		} catch (Exception e) {
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	private void deliver(Packet p) {
		try {
			listener.dispatchPacket(p.getInt(0), p);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		try {
			byte[] head = new byte[8];
			while (!closed) {
				in.readFully(head);
				Packet h = new Packet(8);
				h.putBytes(0, head, 8);
				int length = h.getInt(4);
				Packet p = new Packet((h.getInt(0) < 0 ? 12 : 8) + length);
				p.putBytes(0, head, 8);
				in.readFully(p.data, 8, p.data.length - 8);
				synchronized (this) {
					lastReceive = System.currentTimeMillis();
					if (reading)
						deliver(p);
					else
						held.addElement(p);
				}
			}
		} catch (IOException e) {
		}
		if (!closed) {
			closed = true;
			synchronized (this) {
				listener.onDisconnected();
			}
		}
	}

	private void clock() {
		while (!closed) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			long now = System.currentTimeMillis();
			synchronized (this) {
				if (closed)
					break;
				listener.tick(now);
				if (now - lastReceive > 60000) {
					listener.showTimeout(0, now - lastReceive);
					lastReceive = now;
				}
			}
		}
	}
}
