package portal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the portal game server: one table of a game. The lobby (PortalServer) seats clients
 * and fills the empty seats with robots when every client is ready; the table then plays the game's
 * own messages. Each game of the portal has its own subclass.
 */
public abstract class Table {
    public final PortalServer server;
    public final int id;
    public final Seat[] seats;
    public int gameId;
    public boolean playing;
    public boolean closed;
    /** Clients watching the running game; a watcher's session seat is the seat it watches. */
    public final List<PortalServer.Session> watchers = new ArrayList<PortalServer.Session>();
    /** The game messages of the hand so far, each with the seat it went to (-1: all). */
    public final List<Object[]> history = new ArrayList<Object[]>();

    /** A seat: a client, a robot (session null, bot true) or empty (name null). */
    public static final class Seat {
        public PortalServer.Session session;
        public String name;
        public boolean bot;
        /** The robot keeps the seat for its client, whose connection dropped. */
        public boolean kept;
        public int score;

        void take(PortalServer.Session s, String name) {
            this.session = s;
            this.name = name;
            this.bot = s == null;
        }
    }

    protected Table(PortalServer server, int id, int seatCount) {
        this.server = server;
        this.id = id;
        seats = new Seat[seatCount];
        for (int i = 0; i < seatCount; i++) {
            seats[i] = new Seat();
        }
    }

    public int freeSeat() {
        for (int i = 0; i < seats.length; i++) {
            if (seats[i].name == null) {
                return i;
            }
        }
        return -1;
    }

    public int seatCount() {
        int n = 0;
        for (Seat s : seats) {
            n += s.name != null ? 1 : 0;
        }
        return n;
    }

    public void send(int seat, Frame f) {
        if (seats[seat].session != null) {
            seats[seat].session.send(f);
        }
        record(seat, f);
        Frame w = watched(f);
        for (PortalServer.Session s : watchers) {
            if (w != null && s.seat == seat) {
                s.send(w);
            }
        }
    }

    /** To every client at the table (watchers too) but except (which may be null). */
    public void broadcast(Frame f, PortalServer.Session except) {
        for (Seat s : seats) {
            if (s.session != null && s.session != except) {
                s.session.send(f);
            }
        }
        for (PortalServer.Session s : watchers) {
            if (s != except) {
                s.send(f);
            }
        }
        if (except == null) {
            record(-1, f);
        }
    }

    /** Game messages (not the lobby's 0x83...) of a running game go into the history. */
    void record(int seat, Frame f) {
        if (playing && (f.type() & 0xFF000000) != 0x83000000) {
            history.add(new Object[] {seat, f});
        }
    }

    /** What the watchers of a seat get of a message sent to that seat alone (null: nothing). */
    protected Frame watched(Frame f) {
        return null;
    }

    /** The state block of the start message for a watcher or a returning player (null: none). */
    public byte[] state() {
        return null;
    }

    /** Sends a watcher or a returning player (seated at s.seat) the messages of the hand so far. */
    public void replay(PortalServer.Session s, boolean watcher) {
        for (Object[] e : history) {
            int seat = (Integer) e[0];
            Frame f = seat < 0 || !watcher ? (Frame) e[1] : watched((Frame) e[1]);
            if (f != null && (seat < 0 || seat == s.seat)) {
                s.send(f);
            }
        }
    }

    /** Called once the game has started (status "start game" sent). */
    public abstract void begin();

    /** A game message from a client seated here. */
    public abstract void onMessage(PortalServer.Session s, Frame f);

    /** A client left a running game; its seat is now played by a robot. */
    public void onLeave(int seat) {
    }

    /** The client of a kept seat is back (after its replay). */
    public void onReturn(int seat) {
    }
}
