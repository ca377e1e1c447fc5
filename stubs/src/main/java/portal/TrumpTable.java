package portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the portal game server: a table of the four-player trump card game (part 001).
 * Card ids 0..53: id / 13 is the suit and id % 13 the rank (12 highest, always trump) for 0..51; 52
 * and 53 are the jokers. Ranks 2, 7 and 10 count 5, 10 and 10 points. It deals 12 cards a seat and
 * keeps 6 for the bottom, lets every seat bid once (45, 40, 35, 30 or 25: the points the defenders
 * need, lower is stronger; 0 passes), gives the bottom to the last bidder, who names the trump suit
 * and buries 6 cards, then runs 12 tricks and sends the scores. Robot seats (and hosted clients)
 * play the simplest move the table accepts: bid 45 when nobody has bid, else pass; lead their
 * first card; follow with their first card of the led suit (a trump when trump is led), else their
 * first card.
 */
public class TrumpTable extends Table {
    static final int START = 0x8000020A, DEAL = 524, PLAY = 523, TURN = 0x8000020B, BID_TURN = 0x13002,
        BID = 0x13001, TRUMP = 0x80013003, BURY = 0x80013004, BURIED = 0x80013006, BOTTOM = 0x80013005,
        GAME_OVER = 0x13007, HOSTING = 539, HOSTING_STATE = 0x8000021B, HOSTED_EXIT = 538,
        HOSTED_EXIT_REPLY = 0x8000021A;
    static final int WAITING = 0, BIDDING = 1, TRUMPING = 2, BURYING = 3, PLAYING = 4;
    /** The game id the client sends in its hello. */
    public static final int GAME_ID = 20009;

    final Random random = new Random();
    final List<List<Integer>> hands = new ArrayList<List<Integer>>();
    final List<Integer> bottom = new ArrayList<Integer>();
    final boolean[] started = new boolean[4];
    final boolean[] hosted = new boolean[4];
    final int[] trick = new int[4];
    int phase = WAITING;
    int firstSeat, turn, bids, best, declarer = -1, trump = -1;
    int leader, played, tricks, defenderPoints, hand;
    /** The deck of the next deal; tests may set it (54 ids), else it is shuffled. */
    public List<Integer> nextDeck;

    public TrumpTable(PortalServer server, int id) {
        super(server, id, 4);
        for (int i = 0; i < 4; i++) {
            hands.add(new ArrayList<Integer>());
        }
    }

    static int suit(int id) {
        return id >= 52 ? id : id / 13;
    }

    static int rank(int id) {
        return id >= 52 ? id : id % 13;
    }

    static int points(int id) {
        int r = rank(id);
        return r == 2 ? 5 : r == 7 || r == 10 ? 10 : 0;
    }

    boolean isTrump(int id) {
        return id >= 52 || rank(id) == 12 || suit(id) == trump;
    }

    /** The suit the client checks a follow against: the trump suit when a trump leads. */
    int ledSuit() {
        return isTrump(trick[leader]) ? trump : suit(trick[leader]);
    }

    int power(int id) {
        if (id >= 52) {
            return 1000 + id;
        }
        if (rank(id) == 12) {
            return suit(id) == trump ? 999 : 998;
        }
        if (suit(id) == trump) {
            return 900 + rank(id);
        }
        return suit(id) == ledSuit() ? 100 + rank(id) : 0;
    }

    boolean robot(int seat) {
        return seats[seat].bot || hosted[seat];
    }

    public void begin() {
        newHand();
    }

    void newHand() {
        phase = WAITING;
        for (int i = 0; i < 4; i++) {
            started[i] = false;
            if (seats[i].bot) {
                start(i);
            }
        }
    }

    void start(int seat) {
        if (started[seat]) {
            return;
        }
        started[seat] = true;
        broadcast(new Frame(START, 64).putInt(12, seat), null);
        if (started[0] && started[1] && started[2] && started[3] && phase == WAITING) {
            deal();
        }
    }

    void deal() {
        List<Integer> deck = nextDeck;
        nextDeck = null;
        if (deck == null) {
            deck = new ArrayList<Integer>();
            for (int i = 0; i < 54; i++) {
                deck.add(i);
            }
            Collections.shuffle(deck, random);
        }
        for (int i = 0; i < 4; i++) {
            hands.get(i).clear();
            hands.get(i).addAll(deck.subList(i * 12, i * 12 + 12));
            Collections.sort(hands.get(i));
        }
        bottom.clear();
        bottom.addAll(deck.subList(48, 54));
        history.clear();
        firstSeat = hand % 4;
        hand++;
        turn = firstSeat;
        bids = 0;
        best = 0;
        declarer = -1;
        trump = -1;
        phase = BIDDING;
        for (int s = 0; s < 4; s++) {
            Frame f = new Frame(DEAL, 68);
            for (int i = 0; i < 4; i++) {
                f.putInt(24 + i * 4, seats[i].score);
            }
            f.putInt(44, firstSeat);
            for (int i = 0; i < 12; i++) {
                f.bytes[56 + i] = (byte) (int) hands.get(s).get(i);
            }
            send(s, f);
        }
        askBid();
    }

    void askBid() {
        broadcast(new Frame(BID_TURN, 20).putInt(8, turn), null);
        if (robot(turn)) {
            bid(turn, best == 0 ? 45 : 0);
        }
    }

    void bid(int seat, int value) {
        if (phase != BIDDING || seat != turn) {
            return;
        }
        if (value != 0 && (value > 45 || value < 25 || value % 5 != 0 || (best != 0 && value >= best))) {
            value = 0;
        }
        if (value != 0) {
            best = value;
            declarer = seat;
        }
        broadcast(new Frame(BID, 16).putInt(8, seat).putInt(12, value), null);
        bids++;
        turn = (turn + 1) % 4;
        if (bids < 4) {
            askBid();
        } else if (declarer < 0) {
            // every seat passed: deal again
            phase = WAITING;
            deal();
        } else {
            phase = TRUMPING;
            Frame f = new Frame(BURY, 40).putInt(8, declarer).putInt(12, 1);
            for (int i = 0; i < 6; i++) {
                f.putInt(16 + i * 4, bottom.get(i));
            }
            broadcast(f, null);
            hands.get(declarer).addAll(bottom);
            Collections.sort(hands.get(declarer));
            if (robot(declarer)) {
                int first = hands.get(declarer).get(0);
                chooseTrump(first >= 52 ? 0 : suit(first));
                List<Integer> h = hands.get(declarer);
                bury(new ArrayList<Integer>(h.subList(12, 18)));
            }
        }
    }

    void chooseTrump(int suit) {
        if (phase != TRUMPING || suit < 0 || suit > 3) {
            return;
        }
        trump = suit;
        phase = BURYING;
        broadcast(new Frame(TRUMP, 16).putInt(8, suit), null);
    }

    void bury(List<Integer> cards) {
        List<Integer> h = hands.get(declarer);
        if (phase != BURYING || cards.size() != 6 || !h.containsAll(cards)) {
            return;
        }
        h.removeAll(cards);
        bottom.clear();
        bottom.addAll(cards);
        phase = PLAYING;
        for (int s = 0; s < 4; s++) {
            Frame f = new Frame(BURIED, 88).putInt(8, declarer).putInt(12, 12);
            if (s == declarer) {
                f.putInt(12, 0);
                for (int i = 0; i < 12; i++) {
                    f.putInt(16 + i * 4, h.get(i));
                }
                for (int i = 0; i < 6; i++) {
                    f.putInt(64 + i * 4, cards.get(i));
                }
            }
            send(s, f);
        }
        tricks = 0;
        defenderPoints = 0;
        leader = declarer;
        played = 0;
        askPlay(declarer, 0);
    }

    void askPlay(int seat, int count) {
        turn = seat;
        for (int s = 0; s < 4; s++) {
            send(s, new Frame(TURN, 24).putInt(8, seat).putInt(12, count).putInt(16, played == 0 ? -1 : ledSuit())
                .putInt(20, s == seat && hosted[seat] ? 2 : 0));
        }
        if (seats[seat].bot) {
            play(seat, simplest(seat));
        }
    }

    /** The first card of the hand that the client's follow rule accepts. */
    int simplest(int seat) {
        List<Integer> h = hands.get(seat);
        if (played > 0) {
            int led = ledSuit();
            for (int c : h) {
                if (led == trump ? isTrump(c) : suit(c) == led && rank(c) != 12) {
                    return c;
                }
            }
        }
        return h.get(0);
    }

    void play(int seat, int card) {
        List<Integer> h = hands.get(seat);
        if (phase != PLAYING || seat != turn || !h.contains(card)) {
            return;
        }
        h.remove((Integer) card);
        trick[seat] = card;
        played++;
        broadcast(new Frame(PLAY, 28).putInt(8, seat).putInt(12, 1).putInt(24, card), null);
        if (played < 4) {
            askPlay((seat + 1) % 4, 0);
            return;
        }
        int winner = leader;
        for (int i = 0; i < 4; i++) {
            if (power(trick[i]) > power(trick[winner])) {
                winner = i;
            }
        }
        if (winner != declarer) {
            for (int i = 0; i < 4; i++) {
                defenderPoints += points(trick[i]);
            }
        }
        tricks++;
        played = 0;
        leader = winner;
        if (tricks < 12) {
            askPlay(winner, -1);
        } else {
            finish();
        }
    }

    void finish() {
        phase = WAITING;
        Frame b = new Frame(BOTTOM, 40).putInt(8, declarer).putInt(12, 6);
        for (int i = 0; i < 6; i++) {
            b.putInt(16 + i * 4, bottom.get(i));
        }
        broadcast(b, null);
        boolean made = defenderPoints < best;
        Frame f = new Frame(GAME_OVER, 80).putInt(8, 4).putInt(12, 1).putInt(16, hand);
        for (int i = 0; i < 4; i++) {
            int delta = i == declarer ? (made ? 3 : -3) : (made ? -1 : 1);
            seats[i].score += delta;
            f.putInt(32 + i * 4, delta).putInt(48 + i * 4, seats[i].score).putInt(64 + i * 4, seats[i].score);
        }
        broadcast(f, null);
        newHand();
    }

    public void onMessage(PortalServer.Session s, Frame f) {
        int seat = s.seat;
        switch (f.type()) {
        case START:
            if (phase == WAITING) {
                start(seat);
            }
            break;
        case BID:
            bid(seat, f.getInt(12));
            break;
        case TRUMP:
            if (seat == declarer) {
                chooseTrump(f.getInt(8));
            }
            break;
        case BURY: {
            List<Integer> cards = new ArrayList<Integer>();
            for (int i = 0; i < 6; i++) {
                cards.add(f.getInt(64 + i * 4));
            }
            if (seat == declarer) {
                bury(cards);
            }
            break;
        }
        case PLAY:
            // a hosted client sends its whole hand with flag 1: the table picks the card
            play(seat, f.getInt(20) == 1 ? simplest(seat) : f.getInt(24));
            break;
        case HOSTING: {
            hosted[seat] = f.getInt(8) != 0;
            Frame r = new Frame(HOSTING_STATE, 36).putInt(8, 1).putShort(12, hosted[seat] ? 1 : 0);
            r.putBytes(16, Frame.ascii(s.name));
            broadcast(r, null);
            if (hosted[seat] && phase == PLAYING && turn == seat) {
                askPlay(seat, 0);
            }
            break;
        }
        case HOSTED_EXIT:
            broadcast(new Frame(HOSTED_EXIT_REPLY, 32).putInt(8, 1).putBytes(12, Frame.ascii(s.name)), null);
            break;
        default:
            break;
        }
    }

    /** A client left: its seat plays on as a robot, including a move it owes now. */
    public void onLeave(int seat) {
        if (phase == BIDDING && turn == seat) {
            bid(seat, 0);
        } else if (phase == PLAYING && turn == seat) {
            play(seat, simplest(seat));
        } else if (phase == WAITING) {
            start(seat);
        }
    }
}
