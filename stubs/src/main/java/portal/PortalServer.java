package portal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the portal game server that the portal card games talk to (parts 001, 004, 007,
 * 015): a plain socket server on a port of this machine. It answers the lobby exchange as the
 * clients write and read it (subscription check, register, login, server list, match, seat
 * records, ready, status, chat, invite, match zone) and hands the table messages of a started game
 * to a per-game {@link Table}. A match with the watch flag seats the client as a watcher of a
 * running game; a client whose connection dropped gets its seat (played by a robot meanwhile)
 * back at its next match under the same name. Both are sent the game so far. The subscription
 * check always answers "not subscribed".
 *
 * Start: java -cp stubs/target/classes portal.PortalServer [port]   (default port 3006)
 */
public class PortalServer {
    public static final int AUTH = 0x0300003A, ORDER = 0x03000039, REGISTER = 0x03000030, JOIN = 0x03000001,
        SERVER_INFO = 0x14, LOGIN = 0x03000002, AD = 0x0300003B, NOTICE = 0x03001007, MATCH = 0x03000010,
        READY = 0x03000013, LOCK = 0x03000015, CHAT = 0x83000020, INVITE = 0x0300003C, LOGOUT = 0x03000022,
        SEAT_ADDED = 0x83000011, SEAT_LEFT = 0x83000012, STATUS = 0x83000014, SEAT_RECORD = 156,
        // a seat-added message carries 4 bytes past its seat record: 001 takes none under 172 bytes
        SEAT_ADDED_SIZE = 12 + SEAT_RECORD + 4;

    static final byte[] BANNER = blankPng(240, 280);

    private final ServerSocket socket;
    private final List<Session> sessions = new ArrayList<Session>();
    private final List<Table> tables = new ArrayList<Table>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private int nextUser = 10001;
    private int nextTable = 0;

    public static void main(String[] args) throws IOException {
        PortalServer server = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 3006);
        System.out.println("portal server on 127.0.0.1:" + server.getPort());
        server.run();
    }

    static byte[] blankPng(int w, int h) {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Port 0 picks a free port. */
    public PortalServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Runs the accept loop in a daemon thread. */
    public PortalServer start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                PortalServer.this.run();
            }
        }, "portal-server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Session s = new Session(socket.accept());
                synchronized (this) {
                    sessions.add(s);
                }
                Thread t = new Thread(s, "portal-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Closes the port and drops every connected client. */
    public void stop() throws IOException {
        socket.close();
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) {
            s.close();
        }
    }

    /** A new table for the game id the client sent (20010: the landlord card game of part 004). */
    protected Table newTable(int gameId) {
        if (gameId == ChessTable.GAME_ID) {
            return new ChessTable(this, nextTable++);
        }
        if (gameId == TwoDeckTable.GAME_ID) {
            return new TwoDeckTable(this, nextTable++);
        }
        if (gameId == TrumpTable.GAME_ID) {
            return new TrumpTable(this, nextTable++);
        }
        return new LandlordTable(this, nextTable++);
    }

    /** One connected client. */
    public final class Session implements Runnable {
        final Socket sock;
        final OutputStream out;
        public String name;
        public String nick;
        public int gameId;
        public Table table;
        public int seat = -1;
        public boolean ready;
        public boolean chat;
        boolean dropped;

        Session(Socket sock) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
        }

        public void send(Frame f) {
            try {
                synchronized (out) {
                    out.write(f.bytes);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                byte[] head = new byte[8];
                while (true) {
                    in.readFully(head);
                    Frame h = new Frame(head);
                    int type = h.getInt(0);
                    int length = h.getInt(4);
                    int header = Frame.header(type);
                    if (length < 0 || length > 65536) {
                        break;
                    }
                    byte[] all = new byte[header + length];
                    System.arraycopy(head, 0, all, 0, 8);
                    in.readFully(all, 8, all.length - 8);
                    handle(this, new Frame(all));
                }
            } catch (IOException e) {
            } finally {
                dropped = true;
                leave(this);
                synchronized (PortalServer.this) {
                    sessions.remove(this);
                }
                close();
            }
        }
    }

    //--- lobby ---------------------------------------------------------------

    void handle(Session s, Frame f) {
        int type = f.type();
        switch (type) {
        case AUTH: {
            // subscription check: always "not subscribed"
            s.send(new Frame(AUTH | 0x80000000, 64).putInt(8, 0));
            break;
        }
        case ORDER: {
            // pay option: SMS, to a neutral number; the client's SMS gateway refuses the send
            Frame r = new Frame(ORDER | 0x80000000, 372).putShort(12, 1).putShort(14, 3);
            r.putBytes(16, Frame.ascii("DD"));
            r.putBytes(136, Frame.ascii("10000000000"));
            r.putUtf16(156, "order", 216);
            s.send(r);
            break;
        }
        case REGISTER:
            register(s, f);
            break;
        case JOIN:
            s.gameId = f.getInt(28);
            s.send(new Frame(0x83000001, 48));
            break;
        case SERVER_INFO: {
            // one game server in the list: this one
            byte[] ip = socket.getInetAddress().getAddress();
            byte[] name = Frame.ascii("local");
            Frame r = new Frame(0x80000014, 32 + 2 * name.length);
            r.putInt(8, 1).putShort(16, 0).putShort(18, 1).putInt(20, 0);
            r.putBytes(24, ip).putInt(28, getPort()).putBytes(32, name).putBytes(32 + name.length, name);
            s.send(r);
            break;
        }
        case LOGIN:
            login(s, f);
            break;
        case AD: {
            // the exit banner: a blank image and the address its "enter" key opens
            byte[] url = Frame.utf16("http://wap.example/");
            Frame r = new Frame(AD | 0x80000000, 24 + BANNER.length + url.length);
            r.putInt(8, 2).putInt(12, 1).putShort(16, 24).putShort(18, BANNER.length);
            r.putShort(20, 24 + BANNER.length).putShort(22, url.length);
            r.putBytes(24, BANNER).putBytes(24 + BANNER.length, url);
            s.send(r);
            break;
        }
        case NOTICE: {
            byte[] text = Frame.utf16("Welcome");
            Frame r = new Frame(NOTICE | 0x80000000, 28 + text.length);
            r.putInt(20, 1).putInt(24, text.length).putBytes(28, text);
            s.send(r);
            break;
        }
        case MATCH:
            match(s, f);
            break;
        case READY:
            ready(s, f.getInt(8) != 0);
            break;
        case LOCK:
            s.send(new Frame(STATUS, 16).putInt(12, f.getInt(12) != 0 ? 11 : 12));
            break;
        case CHAT:
            chat(s, f);
            break;
        case INVITE: {
            String number = f.getAscii(26, 20);
            Frame r = new Frame(INVITE | 0x80000000, 172);
            r.putInt(8, number.length() == 11 ? 0 : 1).putBytes(12, Frame.ascii(number));
            r.putUtf16(32, "Come and play", 140);
            s.send(r);
            break;
        }
        case LOGOUT:
            leave(s);
            break;
        default:
            if ((type & 0xFFFFF000) == 0x03001000) {
                MatchZone.handle(this, s, f);
                break;
            }
            Table t = s.table;
            if (t != null) {
                synchronized (t) {
                    if (!t.watchers.contains(s)) {
                        t.onMessage(s, f);
                    }
                }
            }
            break;
        }
    }

    synchronized void addAccount(String user, String pass) {
        passwords.put(user, pass);
    }

    private synchronized void register(Session s, Frame f) {
        boolean auto = f.getShort(16) == 2;
        String user = auto ? "u" + (nextUser++) : f.getUtf16(20, 40);
        String nick = auto ? user : f.getUtf16(60, 40);
        String pass = auto ? "123456" : f.getUtf16(100, 40);
        Frame r = new Frame(0x83000030, 124);
        if (!auto && passwords.containsKey(user)) {
            r.putInt(8, 0).putUtf16(12, "name taken", 100);
        } else {
            passwords.put(user, pass);
            r.putInt(8, 1).putUtf16(12, user, 40).putUtf16(52, nick, 40).putUtf16(92, pass, 32);
        }
        s.send(r);
    }

    private synchronized void login(Session s, Frame f) {
        String user = f.getUtf16(20, 40);
        String pass = f.getUtf16(60, 32);
        String known = passwords.get(user);
        if (known != null && !known.equals(pass)) {
            s.send(new Frame(0x83000002, 44).putInt(8, 32).putInt(12, 0x20));
            return;
        }
        for (Session o : sessions) {
            if (o != s && user.equals(o.name)) {
                // the same name is already in the lobby
                s.send(new Frame(0x83000002, 44).putInt(8, 32).putInt(12, 0x10));
                return;
            }
        }
        s.name = user;
        s.nick = user;
        s.gameId = f.getInt(8);
        s.chat = (f.getInt(12) & 1) != 0;
        byte[] server = Frame.utf16("Local");
        Frame r = new Frame(0x83000002, 44 + server.length);
        r.putInt(8, 1).putInt(16, sessions.size()).putInt(20, 0);
        r.putShort(24, 44).putShort(26, server.length).putBytes(44, server);
        s.send(r);
    }

    /** The 156-byte seat record of the match reply and the seat-added message. */
    static void putSeat(Frame r, int off, String name, int seat, int score, boolean ready) {
        r.putUtf16(off, name, 40).putUtf16(off + 40, name, 40).putUtf16(off + 80, "-", 32);
        r.putInt(off + 112, seat & 1).putInt(off + 116, score).putInt(off + 140, ready ? 1 : 0);
        r.bytes[off + 150] = (byte) seat;
        r.bytes[off + 153] = 1;
    }

    private void match(Session s, Frame f) {
        int flags = f.getInt(8);
        boolean watch = (flags & 0x10000000) != 0;
        Table table = null;
        int seat = -1;
        leave(s);
        synchronized (this) {
            for (Table t : tables) {
                for (int i = 0; t.playing && !watch && i < t.seats.length; i++) {
                    if (t.seats[i].session == null && t.seats[i].kept && s.name.equals(t.seats[i].name)) {
                        // back after a drop: the seat a robot kept for this name
                        table = t;
                        seat = i;
                    }
                }
            }
            if (table == null && (flags & 4) != 0) {
                String user = f.getUtf16(20, 32);
                for (Session o : sessions) {
                    if (user.equals(o.name) && o.table != null && o.table.playing == watch
                        && (watch || o.table.freeSeat() >= 0)) {
                        table = o.table;
                        seat = watch ? o.seat : -1;
                    }
                }
                if (table == null) {
                    s.send(new Frame(0x83000010, 28).putInt(8, 53));
                    return;
                }
            }
            for (int i = 0; table == null && i < tables.size(); i++) {
                Table t = tables.get(i);
                if (t.playing == watch && !t.closed && t.gameId == s.gameId && (watch || t.freeSeat() >= 0)) {
                    table = t;
                }
            }
            if (table == null && watch) {
                // no running game to watch
                s.send(new Frame(0x83000010, 28).putInt(8, 53));
                return;
            }
            if (table == null) {
                table = newTable(s.gameId);
                table.gameId = s.gameId;
                tables.add(table);
            }
        }
        synchronized (table) {
            // 0 a new seat, 1 a running game resumed, 2 watching (the seat of a player, the first one by default)
            int mode = watch ? 2 : seat >= 0 ? 1 : 0;
            for (int i = 0; seat < 0 && watch && i < table.seats.length; i++) {
                seat = table.seats[i].session != null ? i : -1;
            }
            seat = seat >= 0 ? seat : watch ? 0 : table.freeSeat();
            if (watch) {
                table.watchers.add(s);
            } else {
                table.seats[seat].take(s, s.name);
            }
            s.table = table;
            s.seat = seat;
            s.ready = mode == 1;
            int n = table.seatCount() + table.watchers.size();
            byte[] room = Frame.utf16("Room 1");
            Frame r = new Frame(0x83000010, 28 + n * SEAT_RECORD + room.length);
            r.putInt(8, 1).putShort(12, 28 + n * SEAT_RECORD).putShort(14, room.length);
            r.putShort(16, table.seats.length).putShort(18, 28).putShort(20, n).putShort(22, table.id);
            r.putShort(24, seat).putShort(26, mode == 1 ? 3 : mode);
            int off = 28;
            for (int i = 0; i < table.seats.length; i++) {
                Table.Seat t = table.seats[i];
                if (t.name != null) {
                    putSeat(r, off, t.name, i, t.score, t.session != null && t.session.ready);
                    off += SEAT_RECORD;
                }
            }
            for (Session w : table.watchers) {
                putSeat(r, off, w.name, w.seat, 0, false);
                r.bytes[off + 153] = 3;
                off += SEAT_RECORD;
            }
            r.putBytes(off, room);
            s.send(r);
            if (mode == 0) {
                Frame added = new Frame(SEAT_ADDED, SEAT_ADDED_SIZE);
                putSeat(added, 12, s.name, seat, table.seats[seat].score, false);
                table.broadcast(added, s);
                return;
            }
            // into the running game: the start message with its state block, then the hand so far
            byte[] state = table.state();
            s.send(new Frame(STATUS, 16).putInt(12, mode));
            Frame start = new Frame(STATUS, state == null ? 16 : 28 + state.length).putInt(12, 3);
            if (state != null) {
                start.putInt(24, state.length).putBytes(28, state);
            }
            s.send(start);
            if (s.chat) {
                s.send(new Frame(STATUS, 16).putInt(12, 11));
            }
            table.replay(s, watch);
            if (mode == 1) {
                // a client is back: the table plays on
                table.closed = false;
                table.onReturn(seat);
            }
        }
    }

    private void ready(Session s, boolean ready) {
        Table t = s.table;
        if (t == null || !ready) {
            return;
        }
        synchronized (t) {
            if (t.playing) {
                // only a seated player of a table that has not started counts (watchers watch a running one)
                return;
            }
            s.ready = true;
            t.broadcast(new Frame(0x83000013, 52).putUtf16(12, s.name, 40), null);
            for (Table.Seat seat : t.seats) {
                if (seat.session != null && !seat.session.ready) {
                    return;
                }
            }
            // every client is ready: robots take the empty seats and the game starts
            for (int i = 0; i < t.seats.length; i++) {
                if (t.seats[i].name == null) {
                    t.seats[i].take(null, "robot" + (i + 1));
                    Frame added = new Frame(SEAT_ADDED, SEAT_ADDED_SIZE);
                    putSeat(added, 12, t.seats[i].name, i, t.seats[i].score, true);
                    t.broadcast(added, null);
                }
            }
            t.playing = true;
            t.broadcast(new Frame(STATUS, 16).putInt(12, 0), null);
            t.broadcast(new Frame(STATUS, 16).putInt(12, 3), null);
            for (Table.Seat seat : t.seats) {
                if (seat.session != null && seat.session.chat) {
                    // clients that chat enter the table's chat room
                    seat.session.send(new Frame(STATUS, 16).putInt(12, 11));
                }
            }
            t.begin();
        }
    }

    private void chat(Session s, Frame f) {
        Table t = s.table;
        if (t == null) {
            return;
        }
        String text = f.getUtf16(f.getShort(16), f.getShort(18));
        byte[] name = Frame.utf16(s.name);
        byte[] body = Frame.utf16(text);
        Frame r = new Frame(CHAT, 20 + name.length + body.length);
        r.putShort(12, 20).putShort(14, name.length).putShort(16, 20 + name.length).putShort(18, body.length);
        r.putBytes(20, name).putBytes(20 + name.length, body);
        synchronized (t) {
            t.broadcast(r, s);
        }
    }

    /** Takes the client off its table and tells the others; a table without clients and kept seats is dropped. */
    void leave(Session s) {
        Table t = s.table;
        if (t == null) {
            return;
        }
        boolean empty = true;
        boolean kept = false;
        synchronized (t) {
            s.table = null;
            s.ready = false;
            if (t.watchers.remove(s)) {
                return;
            }
            t.seats[s.seat].session = null;
            if (t.playing) {
                t.seats[s.seat].bot = true;
                t.seats[s.seat].kept = s.dropped;
            } else {
                t.seats[s.seat].name = null;
            }
            t.broadcast(new Frame(SEAT_LEFT, 52).putUtf16(12, s.name, 40), null);
            for (Table.Seat seat : t.seats) {
                empty &= seat.session == null;
                kept |= seat.kept;
            }
            t.closed = empty;
            if (!empty && t.playing) {
                t.onLeave(s.seat);
            }
        }
        if (empty && !kept) {
            synchronized (this) {
                tables.remove(t);
            }
        }
    }
}
