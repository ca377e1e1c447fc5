package portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the portal game server: a table of the three-player landlord card game (part 004).
 * Card ids 0..53: id % 13 is the rank for 0..51 (0 lowest), 52 and 53 are the jokers. It deals
 * shuffled cards, runs the bidding and the play, passes each move on to the clients, plays the
 * simplest accepted move for robot seats (bid 0, or 1 when nobody has bid; lead the lowest single,
 * beat a single with the next higher one, else pass) and sends the settlement.
 */
public class LandlordTable extends Table {
    static final int START = 0x8000020A, DEAL = 524, EXIT_PROMPT = 526, EXIT_VOTE = 527, FORCE_EXIT = 529,
        WATCH = 532, SERVER_READY = 557, SETTLE = 533, HOSTED_EXIT = 538, HOSTED_REPLY = 0x8000021A, GAME_OVER = 0x80000219,
        WATCH_END = 0x80012002, BID = 73736, BOTTOM = 73737, PLAY = 73744;
    static final int WAITING = 0, BIDDING = 1, PLAYING = 2;

    final Random random = new Random();
    final List<List<Integer>> hands = new ArrayList<List<Integer>>();
    final boolean[] started = new boolean[3];
    int[] bottom = new int[3];
    int phase = WAITING;
    int firstBidder, turn, bids, highest, landlord = -1;
    int lastSeat = -1;
    List<Integer> lastCards = new ArrayList<Integer>();
    /** Robot moves wait this long, so a client sees them one by one. */
    public static int robotDelay = 100;

    public LandlordTable(PortalServer server, int id) {
        super(server, id, 3);
        for (int i = 0; i < 3; i++) {
            hands.add(new ArrayList<Integer>());
        }
    }

    static int rank(int id) {
        return id >= 52 ? id - 52 + 13 : id % 13;
    }

    public void begin() {
        // leaving a running game is allowed from the start
        broadcast(new Frame(SERVER_READY, 12).putInt(8, 1), null);
        newHand();
    }

    /** Robots are ready for the next hand at once; clients send their start. */
    void newHand() {
        phase = WAITING;
        for (int i = 0; i < 3; i++) {
            started[i] = false;
            if (seats[i].bot) {
                start(i);
            }
        }
    }

    void start(int seat) {
        started[seat] = true;
        broadcast(new Frame(START, 64).putInt(12, seat), null);
        if (started[0] && started[1] && started[2] && phase == WAITING) {
            deal();
        }
    }

    void deal() {
        history.clear();
        List<Integer> deck = new ArrayList<Integer>();
        for (int i = 0; i < 54; i++) {
            deck.add(i);
        }
        Collections.shuffle(deck, random);
        for (int i = 0; i < 3; i++) {
            hands.get(i).clear();
            hands.get(i).addAll(deck.subList(i * 17, i * 17 + 17));
            bottom[i] = deck.get(51 + i);
        }
        firstBidder = random.nextInt(3);
        turn = firstBidder;
        bids = 0;
        highest = 0;
        landlord = -1;
        phase = BIDDING;
        for (int seat = 0; seat < 3; seat++) {
            Frame f = new Frame(DEAL, 56 + 17);
            for (int i = 0; i < 3; i++) {
                f.putInt(24 + 4 * i, seats[i].score);
            }
            f.putInt(48, firstBidder);
            for (int k = 0; k < 17; k++) {
                f.bytes[56 + k] = (byte) (int) hands.get(seat).get(k);
            }
            send(seat, f);
        }
        robots();
    }

    /** A watcher sees the deal of the seat it watches face down (card 54). */
    protected Frame watched(Frame f) {
        if (f.type() != DEAL) {
            return null;
        }
        Frame w = new Frame(f.bytes.clone());
        java.util.Arrays.fill(w.bytes, 56, w.bytes.length, (byte) 54);
        return w;
    }

    /** The hand so far, then the end of the watch information. */
    public void replay(PortalServer.Session s, boolean watcher) {
        super.replay(s, watcher);
        s.send(new Frame(WATCH_END, 12));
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
            if (phase == BIDDING && seat == turn) {
                bid(seat, f.getInt(12));
                robots();
            }
            break;
        case PLAY:
            if (phase == PLAYING && seat == turn) {
                List<Integer> cards = new ArrayList<Integer>();
                for (int k = 0; k < f.getInt(16); k++) {
                    cards.add(f.getInt(24 + 4 * k));
                }
                if (cards.isEmpty() && lastCards.isEmpty()) {
                    // a leader may not pass: the table plays for the seat as for a robot
                    cards = robotPlay(hands.get(seat));
                }
                play(seat, cards);
                robots();
            }
            break;
        case EXIT_PROMPT:
            // the robots agree: the asking client confirms its exit
            send(seat, new Frame(EXIT_VOTE, 20).putInt(8, seat).putInt(12, 1).putInt(16, 1));
            break;
        case FORCE_EXIT: {
            byte[] text = Frame.utf16("Game over");
            broadcast(new Frame(GAME_OVER, 16 + text.length + 2).putBytes(16, text), s);
            newHand();
            break;
        }
        case HOSTED_EXIT: {
            // the robot plays this seat from now on
            broadcast(new Frame(HOSTED_REPLY, 32).putInt(8, 1).putBytes(12, Frame.ascii(s.name)), null);
            seats[seat].bot = true;
            seats[seat].session = null;
            s.table = null;
            robots();
            break;
        }
        default:
            break;
        }
        if (phase == WAITING && !started[seat] && seats[seat].bot) {
            start(seat);
        }
    }

    public void onLeave(int seat) {
        if (phase == WAITING) {
            start(seat);
        } else {
            robots();
        }
    }

    void bid(int seat, int value) {
        bids++;
        if (value > highest) {
            highest = value;
            landlord = seat;
        }
        if (highest < 3 && bids < 3) {
            turn = (seat + 1) % 3;
            broadcast(new Frame(BID, 24).putInt(8, turn).putInt(12, highest).putInt(16, landlord).putInt(20, value), null);
            return;
        }
        if (highest == 0) {
            landlord = firstBidder;
            highest = 1;
        }
        broadcast(new Frame(BID, 24).putInt(8, -1).putInt(12, highest).putInt(16, landlord).putInt(20, value), null);
        Frame f = new Frame(BOTTOM, 28).putInt(8, 3).putInt(12, landlord);
        for (int i = 0; i < 3; i++) {
            f.putInt(16 + 4 * i, bottom[i]);
            hands.get(landlord).add(bottom[i]);
        }
        broadcast(f, null);
        phase = PLAYING;
        turn = landlord;
        lastSeat = landlord;
        lastCards.clear();
    }

    void play(int seat, List<Integer> cards) {
        List<Integer> hand = hands.get(seat);
        if (!cards.isEmpty()) {
            hand.removeAll(cards);
            lastSeat = seat;
            lastCards = cards;
        }
        int next = (seat + 1) % 3;
        boolean over = hand.isEmpty();
        Frame f = new Frame(PLAY, 24 + 4 * cards.size());
        f.putInt(8, seat).putInt(12, over ? -1 : next).putInt(16, cards.size()).putInt(20, 1);
        for (int k = 0; k < cards.size(); k++) {
            f.putInt(24 + 4 * k, cards.get(k));
        }
        broadcast(f, null);
        if (over) {
            settle(seat);
            return;
        }
        turn = next;
        if (turn == lastSeat) {
            lastCards = new ArrayList<Integer>();
        }
    }

    void settle(int winner) {
        int total = 0;
        for (List<Integer> h : hands) {
            total += h.size();
        }
        Frame f = new Frame(SETTLE, 96 + 4 * total).putInt(8, 3);
        int off = 96;
        for (int i = 0; i < 3; i++) {
            int gain = i == landlord ? 2 * highest : -highest;
            if (winner != landlord) {
                gain = -gain;
            }
            seats[i].score += gain;
            f.putInt(32 + 4 * i, gain).putInt(80 + 4 * i, hands.get(i).size());
            for (int id : hands.get(i)) {
                f.putInt(off, id);
                off += 4;
            }
        }
        broadcast(f, null);
        newHand();
    }

    /** Plays the robot seats until a client's turn comes or the hand ends. */
    void robots() {
        while ((phase == BIDDING || phase == PLAYING) && seats[turn].bot && !closed) {
            try {
                Thread.sleep(robotDelay);
            } catch (InterruptedException e) {
                return;
            }
            if (phase == BIDDING) {
                bid(turn, bids == 2 && highest == 0 ? 1 : 0);
            } else {
                play(turn, robotPlay(hands.get(turn)));
            }
        }
    }

    /** Lead: the lowest single. Follow a single: the lowest higher single. Else pass. */
    List<Integer> robotPlay(List<Integer> hand) {
        List<Integer> move = new ArrayList<Integer>();
        int floor = lastCards.isEmpty() ? -1 : lastCards.size() == 1 ? rank(lastCards.get(0)) : 99;
        Integer best = null;
        for (int id : hand) {
            if (rank(id) > floor && (best == null || rank(id) < rank(best))) {
                best = id;
            }
        }
        if (best != null) {
            move.add(best);
        }
        return move;
    }
}
