package portal;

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

    /** A seat: a client, a robot (session null, bot true) or empty (name null). */
    public static final class Seat {
        public PortalServer.Session session;
        public String name;
        public boolean bot;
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
    }

    /** To every client at the table but except (which may be null). */
    public void broadcast(Frame f, PortalServer.Session except) {
        for (Seat s : seats) {
            if (s.session != null && s.session != except) {
                s.session.send(f);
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
}
