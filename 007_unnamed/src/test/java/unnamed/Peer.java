/*
 * Acts as a second client on a raw socket to the portal server. The constructor logs in and joins,
 * while a daemon thread cuts the incoming stream into Frame objects and puts them on a queue that
 * expect drains. ready, move and raiseHand each send one frame. expect throws away every frame of
 * another type, so a later expect can never see a frame that an earlier one skipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import portal.Frame;

/** A second player: a plain socket client of the portal server speaking the table messages. */
final class Peer {
    final String name;
    final Socket socket;
    final OutputStream out;
    /**
     * Filled by the reader thread and drained by expect; the blocking queue is what lets the two
     * threads share frames.
     */
    final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();

    Peer(int port, String name) throws Exception {
        this.name = name;
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        Thread t = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[8];
                while (true) {
                    // Every frame starts with 8 header bytes; the int at offset 4 plus
                    // Frame.header for the type gives the total length, and readFully blocks until
                    // all of it has arrived.
                    in.readFully(head);
                    Frame h = new Frame(head);
                    byte[] all = new byte[Frame.header(h.type()) + h.getInt(4)];
                    System.arraycopy(head, 0, all, 0, 8);
                    in.readFully(all, 8, all.length - 8);
                    frames.add(new Frame(all));
                }
            } catch (IOException e) {
            }
        });
        // As a daemon thread it cannot keep the JVM alive; closing the socket ends its loop
        // through the IOException.
        t.setDaemon(true);
        t.start();
        // The second and third requests each wait for their reply type, so the peer has logged in
        // and joined by the time the constructor returns.
        send(new Frame(0x03000001, 82).putInt(28, GameSession.GAME_ID));
        send(new Frame(0x03000002, 92).putInt(8, GameSession.GAME_ID).putInt(12, 1)
            .putUtf16(20, name, 40).putUtf16(60, "pw", 32));
        expect(0x83000002);
        send(new Frame(0x03000010, 52));
        expect(0x83000010);
    }

    void send(Frame f) throws IOException {
        out.write(f.bytes);
        out.flush();
    }

    /** The next frame of this type (others are skipped), or fails after 5 s. */
    Frame expect(int type) throws Exception {
        // The deadline is checked after every 100 ms poll, so the wait stays near 5 s however many
        // unrelated frames come in.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Frame f = frames.poll(100, TimeUnit.MILLISECONDS);
            if (f != null && f.type() == type) {
                return f;
            }
        }
        throw new AssertionError(name + " got no frame " + Integer.toHexString(type));
    }

    void ready() throws IOException {
        send(new Frame(0x03000013, 12).putInt(8, 1));
    }

    /** A move in this player's own frame (own side at the bottom); seat is 1-based. */
    void move(int fromX, int fromY, int toX, int toY, int seat) throws IOException {
        // Coordinates go in as shorts at offsets 8 to 14 and the seat as an int at 16, in the
        // peer's own orientation; the receiving board mirrors them.
        send(new Frame(0x4002, 40).putShort(8, fromX).putShort(10, fromY).putShort(12, toX).putShort(14, toY)
            .putInt(16, seat));
    }

    /** Raises the hand with colour 1 (red) or 2 (black). */
    void raiseHand(int color) throws IOException {
        send(new Frame(0x4001, 60).putInt(8, color).putBytes(12, Frame.ascii(name)).putInt(36, 10));
    }

    void close() throws IOException {
        socket.close();
    }
}
