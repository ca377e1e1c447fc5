package portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the portal game server: a table of the four-player two-deck "chase the pig" card
 * game (part 015). Card codes 0..103: code % 52 / 13 is the suit (0 diamonds, 1 clubs, 2 hearts, 3
 * spades), code % 13 the rank (0 = "2" .. 12 = ace). It deals 26 cards a seat, runs the round in
 * which seats show special cards (hearts ace, diamonds jack, clubs ten, spades queen), then the
 * tricks: a single card or a pair, led by the holder of the clubs two (who must lead it in the
 * first game), following suit (a pair when a pair of the led suit is held). The highest play of
 * the led suit takes the trick and its point cards; after 26 cards the scores are sent. Robot
 * seats (and clients in trusteeship) play the simplest accepted move: show nothing, lead their
 * first card (the clubs two in the first trick of the first game), follow with the first cards of
 * the led suit. Robots agree to exit requests.
 */
public class TwoDeckTable extends Table {
    public static final int GAME_ID = 20015;
    static final int READY = 0x8000020A, DEAL = 524, PLAY = 523, PLAY_ERROR = 0x80000212, SHOW = 12289,
        SHOW_DONE = 12290, EXIT_ASK = 526, EXIT_VOTE = 527, FORCE_EXIT = 529, HOSTED_EXIT = 538,
        HOSTED_EXIT_REPLY = 0x8000021A, HOSTING = 539, HOSTING_STATE = 0x8000021B, EXIT_COUNTS = 0x80003010,
        GAME_END = 12300, OFFLINE = 553, ONLINE = 554;
    static final int WAITING = 0, SHOWING = 1, PLAYING = 2;

    final Random random = new Random();
    final List<List<Integer>> hands = new ArrayList<List<Integer>>();
    final List<List<Integer>> won = new ArrayList<List<Integer>>();
    final List<List<Integer>> shown = new ArrayList<List<Integer>>();
    final boolean[] started = new boolean[4];
    final boolean[] done = new boolean[4];
    final boolean[] hosted = new boolean[4];
    final int[] hostedCount = new int[4];
    final int[] exitRequests = new int[4];
    final int[] totals = new int[4];
    final int[][] trick = new int[4][];
    int phase = WAITING;
    int games, turn, leader, played, exitId;
    boolean firstTrick;
    /** The deck of the next deal; tests may set it (104 codes), else it is shuffled. */
    public List<Integer> nextDeck;

    public TwoDeckTable(PortalServer server, int id) {
        super(server, id, 4);
        for (int i = 0; i < 4; i++) {
            hands.add(new ArrayList<Integer>());
            won.add(new ArrayList<Integer>());
            shown.add(new ArrayList<Integer>());
        }
    }

    static int suit(int c) {
        return c % 52 / 13;
    }

    static boolean isPoint(int c) {
        int m = c % 52;
        return suit(c) == 2 || m == 49 || m == 9 || m == 21;
    }

    boolean robot(int seat) {
        return seats[seat].bot || hosted[seat];
    }

    public void begin() {
        newHand();
    }

    void newHand() {
        phase = WAITING;
        if (closed) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            started[i] = false;
            if (seats[i].bot) {
                start(i);
            }
        }
    }

    void start(int seat) {
        if (started[seat] || phase != WAITING) {
            return;
        }
        started[seat] = true;
        broadcast(new Frame(READY, 20).putInt(8, 1).putInt(12, seat), null);
        if (started[0] && started[1] && started[2] && started[3]) {
            deal();
        }
    }

    void deal() {
        history.clear();
        List<Integer> deck = nextDeck;
        nextDeck = null;
        if (deck == null) {
            deck = new ArrayList<Integer>();
            for (int i = 0; i < 104; i++) {
                deck.add(i);
            }
            Collections.shuffle(deck, random);
        }
        leader = 0;
        for (int i = 0; i < 4; i++) {
            hands.get(i).clear();
            hands.get(i).addAll(deck.subList(i * 26, i * 26 + 26));
            won.get(i).clear();
            shown.get(i).clear();
            done[i] = false;
            if (hands.get(i).contains(13) || hands.get(i).contains(65)) {
                leader = i;
            }
        }
        for (int s = 0; s < 4; s++) {
            Frame f = new Frame(DEAL, 52 + 26);
            for (int i = 0; i < 4; i++) {
                f.putInt(24 + 4 * i, totals[i]);
            }
            f.putInt(44, leader);
            for (int k = 0; k < 26; k++) {
                f.bytes[52 + k] = (byte) (int) hands.get(s).get(k);
            }
            send(s, f);
        }
        phase = SHOWING;
        firstTrick = true;
        played = 0;
        for (int i = 0; i < 4; i++) {
            if (robot(i)) {
                showDone(i);
            }
        }
    }

    void showDone(int seat) {
        if (phase != SHOWING || done[seat]) {
            return;
        }
        done[seat] = true;
        boolean all = done[0] && done[1] && done[2] && done[3];
        Frame f = new Frame(SHOW_DONE, 16).putShort(8, seat);
        f.bytes[10] = (byte) (all ? 1 : 0);
        broadcast(f, null);
        if (all) {
            phase = PLAYING;
            turn = leader;
            robots();
        }
    }

    /** 0 when the play is accepted, else the error code the client shows. */
    int check(int seat, int c1, int c2) {
        List<Integer> hand = hands.get(seat);
        if (seat != turn || !hand.contains(c1) || c2 != -1 && (!hand.contains(c2) || c1 == c2 && count(hand, c1) < 2)) {
            return 200;
        }
        if (played == 0) {
            if (c2 != -1 && c1 % 52 != c2 % 52) {
                return 203;
            }
            if (games == 0 && firstTrick && c1 % 52 != 13) {
                return 204;
            }
            return 0;
        }
        int[] lead = trick[leader];
        if ((lead[1] == -1) != (c2 == -1)) {
            return 203;
        }
        int s = suit(lead[0]);
        int have = 0;
        boolean pair = false;
        for (int c : hand) {
            if (suit(c) == s) {
                have++;
                pair |= count(hand, c) >= 2;
            }
        }
        int follow = (suit(c1) == s ? 1 : 0) + (c2 != -1 && suit(c2) == s ? 1 : 0);
        int need = Math.min(have, lead[1] == -1 ? 1 : 2);
        if (follow < need || lead[1] != -1 && pair && c1 % 52 != c2 % 52) {
            return 206;
        }
        return 0;
    }

    static int count(List<Integer> hand, int c) {
        int n = 0;
        for (int h : hand) {
            n += h % 52 == c % 52 ? 1 : 0;
        }
        return n;
    }

    /** Strength of a play in the led suit: diamond pairs above all, other pairs below non-pairs. */
    int power(int[] p) {
        int s = suit(trick[leader][0]);
        if (suit(p[0]) != s || p[1] != -1 && suit(p[1]) != s) {
            return -1;
        }
        int high = Math.max(p[0] % 13, p[1] == -1 ? 0 : p[1] % 13);
        if (p[1] != -1 && p[0] % 52 == p[1] % 52) {
            return s == 0 ? 100 + high : high - 50;
        }
        return high;
    }

    void play(int seat, int c1, int c2) {
        int error = check(seat, c1, c2);
        if (error != 0) {
            send(seat, new Frame(PLAY_ERROR, 20).putInt(12, seat).putInt(16, error));
            return;
        }
        List<Integer> hand = hands.get(seat);
        hand.remove((Integer) c1);
        if (c2 != -1) {
            hand.remove((Integer) c2);
        }
        trick[seat] = new int[] {c1, c2};
        played++;
        int next = (seat + 1) % 4;
        List<Integer> points = new ArrayList<Integer>();
        if (played == 4) {
            next = leader;
            for (int i = 1; i < 4; i++) {
                int s = (leader + i) % 4;
                if (power(trick[s]) > power(trick[next])) {
                    next = s;
                }
            }
            for (int[] p : trick) {
                for (int c : p) {
                    if (c != -1 && isPoint(c)) {
                        points.add(c);
                    }
                }
            }
            won.get(next).addAll(points);
        }
        Frame f = new Frame(PLAY, 32 + 4 * points.size()).putInt(8, seat).putInt(12, c1).putInt(16, c2);
        f.bytes[20] = (byte) (played == 4 ? 1 : 0);
        f.putInt(24, next).putInt(28, points.size());
        for (int i = 0; i < points.size(); i++) {
            f.putInt(32 + 4 * i, points.get(i));
        }
        broadcast(f, null);
        turn = next;
        if (played == 4) {
            played = 0;
            leader = next;
            firstTrick = false;
            if (hands.get(next).isEmpty()) {
                finish();
            }
        }
    }

    /** Hearts A..J count -50..-20, 10..5 -10; spades Q -100, diamonds J +100; clubs 10 doubles. */
    static int score(List<Integer> cards) {
        int sum = 0;
        boolean doubled = false;
        for (int c : cards) {
            int m = c % 52;
            if (suit(c) == 2) {
                int r = m % 13;
                sum -= r >= 9 ? (r - 7) * 10 + (r == 12 ? 10 : 0) : r >= 3 ? 10 : 0;
            } else if (m == 49) {
                sum -= 100;
            } else if (m == 9) {
                sum += 100;
            } else if (m == 21) {
                doubled = true;
            }
        }
        return doubled ? (sum == 0 ? 50 : 2 * sum) : sum;
    }

    void finish() {
        phase = WAITING;
        games++;
        Frame f = new Frame(GAME_END, 64).putInt(12, games);
        for (int i = 0; i < 4; i++) {
            int s = score(won.get(i));
            totals[i] += s;
            seats[i].score = totals[i];
            f.putInt(32 + 4 * i, s).putInt(48 + 4 * i, totals[i]);
        }
        broadcast(f, null);
        newHand();
    }

    /** Plays the robot seats until a client's turn comes or the hand ends. */
    void robots() {
        while (phase == PLAYING && robot(turn) && !closed) {
            int[] move = simplest(turn);
            play(turn, move[0], move[1]);
        }
    }

    int[] simplest(int seat) {
        List<Integer> hand = hands.get(seat);
        if (played == 0) {
            for (int c : hand) {
                if (games == 0 && firstTrick && c % 52 == 13) {
                    return new int[] {c, -1};
                }
            }
            return new int[] {hand.get(0), -1};
        }
        int[] lead = trick[leader];
        int s = suit(lead[0]);
        List<Integer> pick = new ArrayList<Integer>();
        if (lead[1] != -1) {
            for (int c : hand) {
                for (int d : hand) {
                    if (pick.isEmpty() && c != d && suit(c) == s && c % 52 == d % 52) {
                        pick.add(c);
                        pick.add(d);
                    }
                }
            }
        }
        for (int c : hand) {
            if (suit(c) == s && !pick.contains(c)) {
                pick.add(c);
            }
        }
        for (int c : hand) {
            if (!pick.contains(c)) {
                pick.add(c);
            }
        }
        return new int[] {pick.get(0), lead[1] == -1 ? -1 : pick.get(1)};
    }

    /** A watcher sees the deal of the seat it watches with the cards hidden (108). */
    protected Frame watched(Frame f) {
        if (f.type() != DEAL) {
            return null;
        }
        Frame w = new Frame(f.bytes.clone());
        java.util.Arrays.fill(w.bytes, 52, w.bytes.length, (byte) 108);
        return w;
    }

    /** Games played, then per seat the points taken in this game and the total. */
    public byte[] state() {
        Frame f = new Frame(0, 44).putInt(4, games);
        for (int i = 0; i < 4; i++) {
            f.putInt(12 + 4 * i, score(won.get(i))).putInt(28 + 4 * i, totals[i]);
        }
        return f.bytes;
    }

    public void onMessage(PortalServer.Session s, Frame f) {
        int seat = s.seat;
        switch (f.type()) {
        case READY:
            start(seat);
            break;
        case SHOW: {
            int card = f.getInt(12);
            if (phase == SHOWING && !done[seat] && hands.get(seat).contains(card) && !shown.get(seat).contains(card)) {
                shown.get(seat).add(card);
                broadcast(new Frame(SHOW, 16).putShort(8, seat).putInt(12, card), null);
            }
            break;
        }
        case SHOW_DONE:
            showDone(seat);
            break;
        case PLAY:
            if (phase == PLAYING) {
                play(seat, f.getInt(12), f.getInt(16));
                robots();
            }
            break;
        case HOSTING: {
            int value = f.getInt(8);
            boolean on = value != 0;
            boolean ok = on || hostedCount[seat] <= 3;
            if (ok && on && !hosted[seat]) {
                hostedCount[seat]++;
            }
            hosted[seat] = ok ? on : hosted[seat];
            Frame r = new Frame(HOSTING_STATE, 36).putInt(8, ok ? 1 : 0).putShort(12, hosted[seat] ? 1 : 0);
            r.bytes[14] = (byte) hostedCount[seat];
            r.putBytes(16, Frame.ascii(s.name));
            broadcast(r, null);
            showDone(seat);
            robots();
            break;
        }
        case EXIT_ASK: {
            exitRequests[seat]++;
            Frame counts = new Frame(EXIT_COUNTS, 28);
            for (int i = 0; i < 4; i++) {
                counts.putInt(12 + 4 * i, exitRequests[i]);
            }
            broadcast(counts, null);
            exitId++;
            broadcast(new Frame(EXIT_ASK, 16).putInt(8, seat).putInt(12, exitId), s);
            for (int i = 0; i < 4; i++) {
                if (seats[i].bot) {
                    send(seat, new Frame(EXIT_VOTE, 20).putInt(8, i).putInt(12, exitId).putInt(16, 1));
                    break;
                }
            }
            break;
        }
        case EXIT_VOTE: {
            // a client's answer goes to the seat that asked (the one whose exit id it carries)
            Frame r = new Frame(EXIT_VOTE, 20).putInt(8, seat).putInt(12, f.getInt(12)).putInt(16, f.getInt(16));
            broadcast(r, s);
            break;
        }
        case FORCE_EXIT:
        case HOSTED_EXIT:
            if (f.type() == HOSTED_EXIT) {
                broadcast(new Frame(HOSTED_EXIT_REPLY, 32).putInt(8, 1).putBytes(12, Frame.ascii(s.name)), null);
            }
            // the robot plays this seat from now on
            seats[seat].bot = true;
            seats[seat].session = null;
            s.table = null;
            closed = true;
            for (Seat t : seats) {
                closed &= t.session == null;
            }
            if (phase == WAITING) {
                start(seat);
            }
            showDone(seat);
            robots();
            break;
        default:
            break;
        }
    }

    /** Its client is back: every client sees it online again. */
    public void onReturn(int seat) {
        broadcast(new Frame(ONLINE, 48).putUtf16(8, seats[seat].name, 20), null);
    }

    /** A client left a running game: the others see it offline and a robot plays its seat. */
    public void onLeave(int seat) {
        if (phase == WAITING) {
            start(seat);
        }
        broadcast(new Frame(OFFLINE, 48).putUtf16(8, seats[seat].name, 20), null);
        showDone(seat);
        robots();
    }
}
