package portal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the portal game server: a table of the two-player board game of part 007 (game id
 * 20007). It seats two clients and passes each table message (raise hand, move, undo, draw, colour
 * swap, new game, resign, result and their answers) to the other seat; raise hand, move and game
 * over go to the sender too, as the client applies its own move, counts its own raised hand and
 * ends its own game only when they come back. It knows no move rules. A seat the lobby gave to a
 * robot only raises its hand when the client does, declines every request and acknowledges the
 * end of a game. A keep-alive is answered. Leaving (0x202) or fleeing (0x203) takes the client off
 * the table. Watchers get each move, and on arrival the moves of the game so far (0x80004009).
 */
public class ChessTable extends Table {
    public static final int GAME_ID = 20007;

    public ChessTable(PortalServer server, int id) {
        super(server, id, 2);
    }

    public void begin() {
    }

    public void onMessage(PortalServer.Session s, Frame f) {
        int type = f.type();
        if (type == 0x202 || type == 0x203) {
            server.leave(s);
            return;
        }
        if (type == 0x110) {
            // keep-alive: answered with its time, so the client hears the server
            s.send(new Frame(0x80000110, 20).putInt(12, f.getInt(12)));
            return;
        }
        if ((type & 0x7FFFFFF0) != 0x4000) {
            return;
        }
        int other = 1 - s.seat;
        if (type == 0x4001 || type == 0x4002 || type == 0x4005) {
            s.send(f);
        }
        if (type == 0x4001) {
            // a raised hand starts a new game: its moves are recorded from here
            history.clear();
        }
        send(other, f);
        for (int i = 0; type == 0x4002 && i < watchers.size(); i++) {
            // watchers see each move
            watchers.get(i).send(f);
        }
        if (!seats[other].bot) {
            return;
        }
        String robot = seats[other].name;
        switch (type) {
        case 0x4001: {
            Frame r = new Frame(0x4001, 60).putInt(8, 3 - f.getInt(8)).putBytes(12, Frame.ascii(robot));
            System.arraycopy(f.bytes, 32, r.bytes, 32, 28);
            s.send(r);
            break;
        }
        case 0x4003:
            s.send(new Frame(0x80004003, 16).putInt(8, 2).putInt(12, f.getInt(8)));
            break;
        case 0x4004:
            s.send(new Frame(0x80004004, 16).putInt(8, 2).putInt(12, f.getInt(8)));
            break;
        case 0x4000:
            s.send(new Frame(0x80004000, 16).putInt(8, 2).putInt(12, f.getInt(8)));
            break;
        case 0x4006:
            s.send(new Frame(0x80004006, 64).putInt(8, 2).putBytes(16, Frame.ascii(robot)));
            break;
        case 0x4005:
            s.send(new Frame(0x80004005, 16).putInt(8, other + 1));
            break;
        default:
            break;
        }
    }

    /** A watcher gets the moves so far (red, seat 1, first; all in red's frame) and who is online. */
    public void replay(PortalServer.Session s, boolean watcher) {
        List<Frame> moves = new ArrayList<Frame>();
        for (Object[] e : history) {
            if (((Frame) e[1]).type() == 0x4002) {
                moves.add((Frame) e[1]);
            }
        }
        Frame h = new Frame(0x80004009, 88 + 8 * moves.size()).putInt(8, 1).putInt(76, 1).putShort(80, moves.size());
        for (int i = 0; i < moves.size() * 4; i++) {
            int v = moves.get(i / 4).getShort(8 + 2 * (i % 4));
            h.putShort(88 + 2 * i, moves.get(i / 4).getInt(16) == 2 ? (i % 2 == 0 ? 8 : 9) - v : v);
        }
        s.send(h);
        Frame t = new Frame(0x8000022B, 20 + 24 * seats.length).putInt(16, seats.length);
        for (int i = 0; i < seats.length; i++) {
            t.putBytes(20 + 24 * i, Frame.ascii(seats[i].name)).putInt(40 + 24 * i, seats[i].session != null ? 4 : 0);
        }
        s.send(t);
    }

    public void onReturn(int seat) {
        broadcast(new Frame(0x229, 28).putBytes(8, Frame.ascii(seats[seat].name)), null);
    }

    public void onLeave(int seat) {
        // the other client sees the player go offline (20-byte name key)
        broadcast(new Frame(0x22A, 28).putBytes(8, Frame.ascii(seats[seat].name)), null);
    }
}
