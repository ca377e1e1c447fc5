/*
 * Keeps the client-side state of a four-seat card table and turns it into screen updates and
 * outgoing messages. onBuffer sends each incoming command code to a synchronized handler. Each
 * handler reads fixed byte offsets, maps the server seat number to a local side with seatToSide,
 * fills the shared card arrays and the seats info, and then drives gameCanvas and the phase value
 * through setPhase. Side 3 is the local player: only that side's cards live in handCards, and
 * seats[3].step counts them. setCardArrays must run before clearTable, resetRound or any handler
 * that touches cards, because the constructor does not allocate those arrays. The send methods
 * build a ByteBuffer with a command code at offset 0 and queue it on network.
 */
package unnamed;


/**
 * Receives decoded messages as a DataHandler and keeps the per-side table state that gameCanvas
 * draws.
 */
public class CardGameTable implements DataHandler {
    public GameConnection network;
    private CardGameCanvas gameCanvas;
    /**
     * Server seat number of the local player. readPlayerList takes it from Buffers.offset, after
     * removing the hosted bias of 4.
     */
    public int mySeat;
    public boolean hosted;
    /**
     * Indexed by local side, not by server seat. kind holds the server seat that seatToSide looks
     * up. step is the hand size and offset is the number of trick cards shown. delay is used both
     * as plain values (0, 2, 32, 64) and as bit flags (4, 0x20).
     */
    public ItemInfo[] seats;
    public int[] seatScores;
    private Card[] handCards;
    private boolean[] seatReady;
    /**
     * Only read as an addition to the timer argument in onBuryCards.
     */
    public int trump;
    /**
     * Next free slot in pendingCards. onAddCards advances it and resetRound and onSeatReady reset
     * it.
     */
    public int pendingIndex;
    private long lastActivityMillis;
    /**
     * Sort key passed to Card.sortCards. It starts at 3, clearTable resets it to 3, and
     * onLevelChanged replaces it with the announced mainColor.
     */
    private int levelRank;
    private int initialHandSize;
    /**
     * Copy of side 3's minValue taken at deal time. A value of 1 makes the hosted paths show real
     * card ids instead of the placeholder 54.
     */
    private int dealerSuit;
    private boolean[] seatFinished;
    private Card[] bottomCards;
    /**
     * Number of bottom cards currently filled in. onBuryCards sets it to 6, and onBuryHandCards
     * loops over that many.
     */
    public int bottomCount;
    public int leadSeat;
    private Card[] pendingCards;
    public boolean tributeDone;
    public int ledSuit;
    public int currentSeat;
    private int[] selectedCards;
    private ByteBuffer outMessage;
    /**
     * Phase values used in the shown code run from 0 to 6. setPhase(6) falls through to phase 1,
     * so 6 never stays stored.
     */
    public int phase;
    private int selectedCount;
    /**
     * Holds up to 18 card ids (12 dealt plus 6 bottom). saveHandCards fills it when the local hand
     * is hidden, and restorePendingCards puts the cards back.
     */
    private int[] savedCards;
    /**
     * Count of ids in savedCards. Zero means there is nothing to restore.
     */
    private int pendingCardCount;
    /**
     * Cards currently shown in the trick area, one row per side. The matching seats[side].offset
     * says how many of them are live.
     */
    private Card[][] trickCards;
    /**
     * Per-side rows of full 12-card hands revealed by onBuryCards and onTrickRestored.
     */
    private Card[][] lastTrickCards;
    public short lastCardIndex;
    /**
     * Starts true and is cleared while cards are dealt. onGameOver and clearTable set it again,
     * and isReadyToPlay reports it.
     */
    private boolean ready;
    public int lastTribute;
    public String pendingText;
    public int targetSeat;
    public String statusText;
    private StringBuffer scoreText;
    public int roundNumber;
    public int handNumber;
    /**
     * Per-side totals from onGameOver. buildScoreText prints them only when roundNumber is 4.
     */
    private int[] totalScores;
    private int[] roundScores;
    /**
     * Per-side bid result. The value -2 marks "no result yet", and onSeatFinished overwrites it
     * with the seat's score.
     */
    public int[] seatStates;
    public boolean pendingLead;
    private Card[] buriedCards;
    public boolean noDealPrompt;
    public boolean fastMode;
    public int hostCount;
    /**
     * Set by autoAdvance so that confirmHosting skips its dialog and sendHostingState sends state
     * 2 instead of 1.
     */
    public boolean hostRequested;
    /**
     * Number of cards per side copied into gameCanvas.dealCards when a trick completes.
     * showLastTrick needs it to be nonzero.
     */
    public int trickCount;
    public boolean roundEnded;
    public int playerCount;

    /**
     * Sets the defaults that clearTable later restores and allocates the per-seat arrays.
     * selectedCards holds 12 ids and savedCards holds 18. The card arrays themselves come later
     * through setCardArrays.
     */
    public CardGameTable(CardGameCanvas pCardGameCanvas) {
        levelRank = 3;
        lastCardIndex = -1;
        statusText = null;
        pendingText = null;
        initialHandSize = 12;
        gameCanvas = pCardGameCanvas;


        ready = true;
        seats = new ItemInfo[4];

        for (int i = 0; i < seats.length; i++)
            seats[i] = new ItemInfo();


        // Gives every seat zero counters so that updateValueText starts from a known state.
        for (int i = 0; i < 4; i++) {

            seats[i].delay = 0;
            seats[i].step = 0;
            seats[i].offset = 0;
            seats[i].updateValueText();
        }

        seatScores = new int[4];
        seatReady = new boolean[4];
        seatFinished = new boolean[4];
        selectedCards = new int[12];
        savedCards = new int[18];
        scoreText = new StringBuffer();
        totalScores = new int[4];
        roundScores = new int[4];
        seatStates = new int[4];

        // Each side starts at -2, the same "no bid result" value that clearTable and onCallTrump
        // use.
        for (int j = 0; j < 4; j++)
            seatStates[j] = -2;

        noDealPrompt = false;
        fastMode = false;
    }

    /**
     * Loads the seat list from gameCanvas.host. The caller's Buffers.offset carries both the seat
     * and the hosted flag: any value above 3 means hosted and has 4 subtracted. For example,
     * offset 6 gives hosted true, fastMode true and mySeat 2. It returns 4 (the player count) on
     * success and 0 if a seat was not filled.
     */
    public synchronized int readPlayerList(Buffers buffers) {
        ByteBuffer bytebuffer = gameCanvas.host.pendingPacket;
        hosted = false;
        lastActivityMillis = System.currentTimeMillis();
        int tmp = buffers.offset;
        fastMode = false;
        if (tmp > 3) {
            hosted = true;
            tmp -= 4;
            fastMode = true;
        } else {
            hosted = false;
        }
        mySeat = tmp;
        playerCount = 4;
        boolean[] seatPresent = new boolean[4];
        for (int j = 0; j < seatPresent.length; j++)
            seatPresent[j] = false;

        // Copies each host seat record into the matching side entry. kind receives the server seat
        // code that seatToSide later searches.
        for (int k = 0; k < 4; k++) {


            seats[k].kind = gameCanvas.host.seats[k].code;
            seats[k].title = gameCanvas.host.seats[k].titleText;
            seats[k].description = gameCanvas.host.seats[k].detail;
            seats[k].statsBlock = gameCanvas.host.seats[k];
            seats[k].cost = gameCanvas.host.seats[k].level;
            seats[k].maxValue = 0;
            seats[k].updateValueText();
            seatPresent[k] = true;
        }

        for (int i = 0; i < seatPresent.length; i++) {
            if (!seatPresent[i]) {


                System.out.println((new StringBuffer()).append("Error ReadPlayerList bSeatPresent: ").append(i).toString());
                return 0;
            }
        }

        // A nonzero Buffers.size also turns on fastMode, even when the table is not hosted.
        if (buffers.size > 0) {
            fastMode = true;
        }
        return 4;
    }

    /**
     * Clears the table and rebuilds scoreText as four labelled lines, one per side in order 0 to
     * 3, each holding that side's title.
     */
    public void resetRound() {

        clearTable();
        gameCanvas.visibleCards = 0;
        bottomCount = 0;
        pendingIndex = 0;
        leadSeat = 0;
        // StringBuffer.delete empties the buffer in place so the same instance can be reused.
        int len = scoreText.length();
        if (len > 0) {
            scoreText.delete(0, len);
        }
        String str = null;

        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    str = "下家 ［ ";
                    break;

                case 1:
                    str = "\n对家 ［ ";
                    break;

                case 2:
                    str = "\n上家 ［ ";
                    break;

                case 3:
                    str = "\n本家 ［ ";
                    break;

                default:
                    break;
            }


            scoreText.append(str);
            scoreText.append(seats[i].title);
            scoreText.append(" ]");
        }

        hostCount = 0;
        trickCount = 0;
    }

    /**
     * Linear search for the side whose kind equals the server seat. For example, if seats[2].kind
     * is 0, seatToSide(0) returns 2. Arguments outside 0 to 4, or seats no side holds, return -1.
     * Callers index seats with the result directly.
     */
    public int seatToSide(int nSeat) {
        if (nSeat < 0 || nSeat > 4) {

            System.out.println(" !!! Error : SeatToSide ->nSeat..");
            return -1;
        }

        for (int i = 0; i < 4; i++) {
            if (seats[i].kind == nSeat)
                return i;
        }
        return -1;
    }

    /**
     * Stores the caller's arrays by reference, so canvas and table share the same Card objects.
     * This must run before any method that touches hand, bottom or trick cards.
     */
    public void setCardArrays(Card[] phandCards, Card[] pbottomCards, Card[] ppendingCards, Card[][] ptrickCards, Card[][] plastTrickCards, Card[] pburiedCards) {
        handCards = phandCards;
        bottomCards = pbottomCards;
        pendingCards = ppendingCards;
        trickCards = ptrickCards;
        lastTrickCards = plastTrickCards;
        buriedCards = pburiedCards;
    }

    /**
     * Routes one message by command code to its handler and returns that handler's result. Codes
     * 549, -2147483109 and -2147483110 run handlers whose results are not kept, so they return
     * false, as unknown codes do.
     */
    public boolean onBuffer(int nReqCommand, ByteBuffer pByteBuffer) {
        boolean flag = false;

        switch (nReqCommand) {
            case 523:
                flag = onSeatPlayed(pByteBuffer);
                break;

            case 524:
                flag = onDealCards(pByteBuffer);
                break;

            case 532:
                flag = onBuryHandCards(pByteBuffer);
                break;

            case 549:
                onNoticeMessage(pByteBuffer);
                break;

            case 553:
                flag = onSeatOnline(pByteBuffer);
                break;

            case 554:
                flag = onSeatStatusChanged(pByteBuffer);
                break;

            case 535:
                flag = onReadyChanged(pByteBuffer);
                break;

            case 77825:
                flag = onSeatFinished(pByteBuffer);
                break;

            case 77826:
                flag = onCallTrump(pByteBuffer);
                break;

            case 77834:
                flag = onNoTrumpRedeal(pByteBuffer);
                break;

            case 77831:
                flag = onGameOver(pByteBuffer);
                break;

            case -2147483125:
                flag = onCardsPlayed(pByteBuffer);
                break;

            case -2147483109:
                onSeatStateChanged(pByteBuffer);
                break;

            case -2147483110:
                onSeatExitRequest(pByteBuffer);
                break;

            case -2147483093:
                flag = onSeatNames(pByteBuffer);
                break;

            case -2147483117:
                flag = onRoundScored(pByteBuffer);
                break;

            case -2147483126:
                flag = onSeatReady(pByteBuffer);
                break;

            case -2147405815:
                flag = onBiggerCardWarning(pByteBuffer);
                break;

            case -2147405821:
                flag = onLevelChanged(pByteBuffer);
                break;

            case -2147405820:
                flag = onBuryCards(pByteBuffer);
                break;

            case -2147405818:
                flag = onTrickRestored(pByteBuffer);
                break;

            case -2147405819:
                flag = onAddCards(pByteBuffer);
                break;

            case -2147405808:
                flag = onScoreUpdate(pByteBuffer);
                return flag;

            default:
                return flag;
        }
        return flag;
    }

    /**
     * Marks a seat ready from the byte at offset 12. When that seat is the local side, it also
     * clears the bid and main-colour display state of the previous hand. Once all four sides are
     * ready, it clears their delay flags and moves to phase 2.
     */
    private synchronized boolean onSeatReady(ByteBuffer pByteBuffer) {
        int nSeat = pByteBuffer.getByte(12);
        nSeat = seatToSide(nSeat);
        seats[nSeat].delay = 2;
        seatReady[nSeat] = true;
        gameCanvas.repaintRegion(nSeat);
        if (nSeat == 3) {
            gameCanvas.showingMainColor = false;
            gameCanvas.setHintVisible(false);
            leadSeat = 0;
            gameCanvas.seatIndex = -1;
            pendingIndex = 0;
            bottomCount = 0;
            gameCanvas.mainColor = -1;
            gameCanvas.showingDiscards = false;
            for (int i = 0; i < 4; i++)
                gameCanvas.scoreArray[i] = 0;

            gameCanvas.repaintRegion(9);
        }

        // After the loop, j stays below 4 as soon as any side is not ready. Only j reaching 4
        // means everyone is ready.
        int j;
        for (j = 0; j < 4; j++) {
            if (!seatReady[j]) break;
        }

        if (j >= 4) {

            for (int j1 = 0; j1 < 4; j1++) {
                seats[j1].delay = 0;
            }

            setPhase(2);
            return true;
        }

        System.gc();
        return true;
    }

    /**
     * Deal message layout: per server seat i, minValue is read from offset 8+4i and maxValue from
     * 24+4i. The next seat to act is at offset 44, and one byte per hand card starts at offset 56.
     * Each side gets a hand size (step) of 12, ready flags are cleared, and the hand is sorted and
     * laid out before phase 3 begins.
     */
    private synchronized boolean onDealCards(ByteBuffer pByteBuffer) {
        ready = false;

        for (int i = 0; i < 4; i++) {
            int nSeat = seatToSide(i);
            int j = pByteBuffer.getInt(8 + i * 4);
            seats[nSeat].minValue = j;

            seatReady[nSeat] = false;
            seats[nSeat].step = 12;
            j = pByteBuffer.getInt(24 + i * 4);
            seats[nSeat].maxValue = j;
            seats[nSeat].valueText = (new StringBuffer()).append(seats[nSeat].maxValue).append("").toString();
        }

        for (int k = 0; k < 4; k++)
            gameCanvas.repaintRegion(k);


        // Taken from side 3 after the loop has filled minValue, so it reflects the local player's
        // value in this deal.
        dealerSuit = seats[3].minValue;
        currentSeat = pByteBuffer.getInt(44);
        currentSeat = seatToSide(currentSeat);
        int nIndex = 56;
        pByteBuffer.getByte(40);


        // When hosted and dealerSuit is not 1, the local hand is filled with id 54 instead of the
        // bytes in the message. setCardValue leaves suit and rank unchanged for 54.
        if (hosted && dealerSuit != 1) {

            for (int l = 0; l < initialHandSize; l++) {
                int cardValue = 54;
                if (cardValue == -1) {
                    cardValue = 54;
                }

                setCardValue(handCards[l], cardValue);
                handCards[l].setVisible(true);
            }

        } else {
            for (int i1 = 0; i1 < initialHandSize; i1++) {
                // Each card is a single byte, and nIndex advances by one per card starting at 56.
                // A byte of -1 becomes 54.
                byte cardByte = pByteBuffer.getByte(nIndex++);
                if (cardByte == -1) {
                    cardByte = 54;
                }

                setCardValue(handCards[i1], cardByte);
                handCards[i1].setVisible(true);
            }

        }
        // Sorting must come before layoutHand, so that the on-screen positions follow the sorted
        // order.
        sortHand();
        gameCanvas.layoutHand();
        gameCanvas.handPanel.value = 12;
        setPhase(3);

        return true;
    }

    /**
     * Sets the id and clears selection, face-up and visibility, then derives suit and rank from
     * the id modulo 54. For example, 27 gives suit 2 and rank 1. Values 52 and 53 set both suit
     * and rank to the value itself. 54 (and -1, which becomes 54) reduces to 0 and returns early,
     * so the card keeps its previous suit and rank. Callers must call setVisible(true) afterwards
     * to show the card.
     */
    private void setCardValue(Card pCard, int nValue) {
        if (nValue == -1) {
            nValue = 54;
        }
        pCard.setCardId(nValue);

        pCard.selected2 = false;
        pCard.setFaceUp(false);
        pCard.setVisible(false);


        int i = nValue % 54;
        if (i == 0) {
            return;
        }
        if (i >= 52) {
            pCard.rank = i;
            pCard.suit = i;
            return;
        } else {

            pCard.suit = i / 13;


            pCard.rank = i % 13;
            return;
        }
    }

    /**
     * Counts the visible cards at the front of the hand, up to side 3's step, and sorts only that
     * prefix. The loop stops at the first hidden card, so any hidden gap shortens the sorted
     * range.
     */
    private void sortHand() {
        int nAvail = 0;
        for (int i = 0; i < seats[3].step; i++) {
            if (!handCards[i].isVisible()) break;
            nAvail++;
        }

        Card.sortCards(handCards, nAvail, levelRank);
    }

    /**
     * Gives the turn to the seat at offset 8 and takes the bid level from offset 16, starting a
     * timer with argument 60. A side that mapped to -1 returns false. If that side's earlier
     * result was 0, it is reset to -2 before the new call. The local side, when not hosted,
     * computes its bid; for any other side, the call sign is shown instead.
     */
    private synchronized boolean onCallTrump(ByteBuffer pByteBuffer) {
        int nSeat = pByteBuffer.getInt(8);
        nSeat = seatToSide(nSeat);
        int nScore = pByteBuffer.getInt(16);
        gameCanvas.setFocus(nSeat);
        setWaitState(true, 60);
        gameCanvas.bidLevel = nScore;
        gameCanvas.callIndex = nSeat;
        if (gameCanvas.callIndex > 3 || gameCanvas.callIndex < 0) {

            return false;
        }

        if (seatStates[gameCanvas.callIndex] == 0) {
            seatStates[gameCanvas.callIndex] = -2;
        }


        if (nSeat == 3 && !hosted)
            gameCanvas.computeBid();
        else
            gameCanvas.showCallSign(nSeat, true);

        return true;
    }

    /**
     * Records one seat's bid result (seat at offset 8, score at offset 12) and stops the timer. A
     * nonzero score makes that seat the current declarer, so the last nonzero result received
     * wins. When all four sides have answered, a currentScore of 0 goes back to phase 2 and any
     * other value goes on to phase 4.
     */
    private synchronized boolean onSeatFinished(ByteBuffer pByteBuffer) {
        int cntSeat = pByteBuffer.getInt(8);
        cntSeat = seatToSide(cntSeat);
        setWaitState(false, 60);
        int cntScore = pByteBuffer.getInt(12);
        if (cntSeat == 3 && !hosted) {
            gameCanvas.setHintVisible(false);
            if (gameCanvas.actionButtons[1].isVisible() || fastMode) {
                gameCanvas.resetBidButtons();
            }
        }
        if (cntScore != 0) {
            gameCanvas.seatIndex = cntSeat;
            gameCanvas.currentScore = cntScore;
        }
        seatStates[cntSeat] = cntScore;
        gameCanvas.callPending = false;
        gameCanvas.repaintRegion(30 + cntSeat);
        seatFinished[cntSeat] = true;
        boolean flag = true;

        // Checks whether every side has finished. seatFinished is cleared only by setPhase(3), at
        // each new deal.
        for (int j = 0; j < 4; j++) {
            if (seatFinished[j]) {
                continue;
            }
            flag = false;
            break;
        }

        if (flag) {
            if (gameCanvas.currentScore == 0) {
                setPhase(2);
            } else {
                setPhase(4);
            }
        }
        return true;
    }

    /**
     * Reads six bottom card ints from offset 16, copying each into both bottomCards and
     * buriedCards, and treats negative ids as 54. In phase 4 it hands the turn to the declarer
     * (gameCanvas.seatIndex). Otherwise, when the int at offset 12 is 0, it reveals every side's
     * 12 cards into lastTrickCards.
     */
    private synchronized boolean onBuryCards(ByteBuffer pByteBuffer) {
        int k = pByteBuffer.getInt(8);
        int nSeat = seatToSide(k);
        int i = 16;
        int j = pByteBuffer.getInt(12);

        for (k = 0; k < 6; k++) {
            int cardValue = pByteBuffer.getInt(i + k * 4);
            if (cardValue < 0) {
                cardValue = 54;
            }
            setCardValue(bottomCards[k], cardValue);
            setCardValue(buriedCards[k], cardValue);
            bottomCards[k].setVisible(true);
        }

        bottomCount = 6;
        gameCanvas.dealerMarked = true;
        gameCanvas.repaintRegion(6);
        if (phase == 4) {

            gameCanvas.repaintRegion(gameCanvas.seatIndex);
            gameCanvas.setFocus(gameCanvas.seatIndex);
            setWaitState(true, 60 + trump);
            // The local side is the declarer and is playing itself. The six bottom cards are
            // appended into hand slots 12 to 17, so the hand grows to 18 and must be re-sorted.
            if (3 == gameCanvas.seatIndex && !hosted && 3 == nSeat) {


                gameCanvas.setHintVisible(false);
                seats[3].step = 18;

                for (k = 12; k < 18; k++) {
                    // k - 12 maps hand slots 12 to 17 back to bottom slots 0 to 5.
                    setCardValue(handCards[k], bottomCards[k - 12].getCardId());
                    handCards[k].setVisible(true);
                }

                sortHand();
                gameCanvas.layoutHand();
                gameCanvas.handPanel.value = 18;
                gameCanvas.updateSuitButtons(true);
            } else if (3 == gameCanvas.seatIndex && 3 == nSeat) {

                // The hosted declarer path also grows the hand to 18, but shows real bottom ids
                // only when dealerSuit is 1. Otherwise it shows placeholders of 54, which are left
                // unsorted.
                seats[3].step = initialHandSize + 6;

                for (k = initialHandSize; k < initialHandSize + 6; k++) {
                    if ((dealerSuit == 1) ? true : false) {

                        setCardValue(handCards[k], bottomCards[k - 12].getCardId());
                        handCards[k].setVisible(true);
                    } else {
                        setCardValue(handCards[k], 54);
                        handCards[k].setVisible(true);
                    }
                }

                if ((dealerSuit == 1) ? true : false) {
                    sortHand();
                }
                gameCanvas.layoutHand();
            }
            return true;
        }


        // Hand blocks start at offset 52, with 12 ints (48 bytes) per card list and a stride of
        // 100 bytes per server seat. For example, seat 1's cards start at 152 and seat 3's at 352.
        if (j == 0) {
            i = 52;
            for (k = 0; k < 4; k++) {
                nSeat = seatToSide(k);

                for (int l = 0; l < initialHandSize; l++) {
                    j = pByteBuffer.getInt(i + l * 4);
                    setCardValue(lastTrickCards[nSeat][l], j);
                    lastTrickCards[nSeat][l].setVisible(true);
                }

                Card.sortCards(lastTrickCards[nSeat], 12, levelRank);
                gameCanvas.layoutTableCards(nSeat);
                i += 100;
            }

            gameCanvas.visibleCards = 12;
        }


        return true;
    }

    /**
     * Takes the new main colour from offset 8 and also uses it as the sort key, so the local hand
     * is re-sorted around it. For the local declarer, the suit buttons are hidden and the cancel
     * button is shown.
     */
    private synchronized boolean onLevelChanged(ByteBuffer pByteBuffer) {
        gameCanvas.mainColor = pByteBuffer.getInt(8);
        levelRank = gameCanvas.mainColor;
        sortHand();
        gameCanvas.layoutHand();
        if (3 == gameCanvas.seatIndex && !hosted) {
            if (gameCanvas.actionButtons[7].isVisible() || fastMode) {
                gameCanvas.updateSuitButtons(false);
            }
            gameCanvas.setHintVisible(false);
            gameCanvas.updateCancelButton(true);
        }

        gameCanvas.showingMainColor = true;
        gameCanvas.repaintRegion(14);
        if (!hosted) {
            gameCanvas.handPanel.setEnabled(true);
        }

        return true;
    }

    /**
     * Handles the message that resets the local hand to its 12 dealt cards after the bottom round.
     * When the count at offset 12 is 0, it reads 12 hand ints from offset 16 and then 6 bottom
     * ints from offset 64 (16 + 48). For any other count, only the local declarer's hand is cut
     * back to 12 cards.
     */
    private synchronized boolean onTrickRestored(ByteBuffer pByteBuffer) {
        int nSeat = pByteBuffer.getInt(8);
        nSeat = seatToSide(nSeat);
        setWaitState(false, 60);
        if (3 == gameCanvas.seatIndex) {
            if (gameCanvas.actionButtons[13].isVisible() || fastMode) {
                gameCanvas.updateCancelButton(false);
            }
            gameCanvas.setHintVisible(false);
        }

        int cardCount = pByteBuffer.getInt(12);
        int nIndex = 16;
        int i;
        if (cardCount == 0) {

            seats[nSeat].step = initialHandSize;

            // The cards are always copied into the seat's lastTrickCards row, but only into the
            // hand when the local side is the declarer.
            for (i = 0; i < initialHandSize; i++) {
                cardCount = pByteBuffer.getInt(nIndex + i * 4);
                if (gameCanvas.seatIndex == 3) {

                    setCardValue(handCards[i], cardCount);
                    handCards[i].setVisible(true);
                }
                setCardValue(lastTrickCards[nSeat][i], cardCount);
                lastTrickCards[nSeat][i].setVisible(true);
            }

            // Slots from step up to 17 held the six picked-up bottom cards and are hidden again.
            for (i = seats[3].step; i < 18; i++) {
                handCards[i].setVisible(false);
            }

            nIndex += 48;

            for (i = 0; i < 6; i++) {
                cardCount = pByteBuffer.getInt(nIndex + i * 4);
                if (gameCanvas.seatIndex == 3) {

                    setCardValue(bottomCards[i], cardCount);
                    bottomCards[i].setVisible(true);
                }
            }

        } else if (gameCanvas.seatIndex == 3) {
            seats[nSeat].step = initialHandSize;

            for (i = seats[3].step; i < 18; i++) {
                handCards[i].setVisible(false);
            }

        }

        sortHand();
        gameCanvas.layoutHand();
        gameCanvas.handPanel.value = 12;
        gameCanvas.repaintRegion(6);
        return true;
    }

    /**
     * Appends cards to pendingCards, starting at pendingIndex. The int at offset 8 is stored as
     * leadSeat without side mapping. The count check keeps every write inside the array: with a
     * length of 8 and pendingIndex 5, a count of 4 is rejected and a count of 3 is accepted.
     */
    private synchronized boolean onAddCards(ByteBuffer pByteBuffer) {
        leadSeat = pByteBuffer.getInt(8);
        int cntId = pByteBuffer.getInt(12);
        int nIndex = 16;
        if (cntId < 0 || pendingIndex < 0 || cntId > pendingCards.length - pendingIndex) {
            return false;
        }

        for (int i = 0; i < cntId; i++) {
            int j = pByteBuffer.getInt(nIndex + i * 4);
            setCardValue(pendingCards[pendingIndex], j);
            pendingCards[pendingIndex].setVisible(true);
            pendingIndex++;
        }

        gameCanvas.onPause();
        gameCanvas.repaintRegion(6);
        return true;
    }

    /**
     * Reads the seat (offset 8), a count or marker (12), the led suit (16) and a hosting mode
     * (20). A positive count addressed to the local, non-hosted side only sends sendPingRequest
     * and returns false. The marker -2 clears all trick counts. The marker -1 first copies the
     * finished trick into gameCanvas.dealCards so that showLastTrick can replay it. Every other
     * value simply starts the next turn.
     */
    private synchronized boolean onCardsPlayed(ByteBuffer pByteBuffer) {
        int nSeat = pByteBuffer.getInt(8);
        nSeat = seatToSide(nSeat);
        int cardCount = pByteBuffer.getInt(12);
        int i = pByteBuffer.getInt(16);
        int cardCount2 = pByteBuffer.getInt(20);
        if (nSeat == 3 && !hosted && cardCount > 0) {
            sendPingRequest();
            return false;
        }

        // The 300 ms pause after serviceRepaints keeps the last cards on screen before the trick
        // is cleared. It is skipped in fastMode.
        if (cardCount == -2) {
            if (!fastMode) {
                gameCanvas.serviceRepaints();
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException interruptedexception) {

                    System.out.println("!!!InterruptedException in OnTakeOutCard sleep  ");
                }
            }

            for (int j = 0; j < 4; j++) {
                seats[j].offset = 0;
            }

            gameCanvas.repaintRegion(7);
            return true;
        }

        if (cardCount == -1) {
            if (!fastMode) {
                gameCanvas.serviceRepaints();

                try {
                    Thread.sleep(300L);
                } catch (InterruptedException interruptedexception1) {

                    System.out.println("!!!InterruptedException in OnTakeOutCard sleep  ");
                }
            }

            // The number of cards is taken from side 0's offset and applied to all four rows, so
            // each side is assumed to have shown the same count.
            trickCount = seats[0].offset;

            for (int l = 0; l < 4; l++) {

                for (int k1 = 0; k1 < trickCount; k1++) {
                    gameCanvas.dealCards[l][k1].setCardId(trickCards[l][k1].getCardId());
                    gameCanvas.dealCards[l][k1].setPosition(trickCards[l][k1].getX(), trickCards[l][k1].getY());
                }

            }

            for (int i1 = 0; i1 < 4; i1++) {
                seats[i1].offset = 0;
            }

            startTrick(nSeat, cardCount, i, cardCount2);
            gameCanvas.repaintRegion(7);
            return true;
        }

        startTrick(nSeat, cardCount, i, cardCount2);
        return true;
    }

    /**
     * Gives the turn to nSeat and enters phase 5. For the local, non-hosted side, the selection
     * guard tributeDone is reset and the play button is enabled. When only one card remains, it is
     * played at once. Hosting mode 1 shows the deal button, mode 2 starts autoPlay, and otherwise
     * any hand hidden by onSeatPlayed is restored.
     */
    private void startTrick(int nSeat, int trickLeadSeat, int playerScore, int hostingMode) {
        if (trickLeadSeat == -1) {
            trickLeadSeat = -3;
        }

        gameCanvas.setFocus(nSeat);
        setWaitState(true, 60);
        pendingLead = false;
        // A marker of -2 means no new turn for the local side, so the play controls stay off.
        if (nSeat == 3 && !hosted && trickLeadSeat != -2) {


            tributeDone = false;
            if (hasSelectedCard()) {
                setHandSelection(false);
            }

            currentSeat = 3;
            pendingLead = true;
            gameCanvas.updateDeclareButton(true);
        }

        ledSuit = playerScore;
        currentSeat = nSeat;
        setPhase(5);


        // With a single card left there is no choice to make, so refreshHands runs and
        // playSelectedCards(0) is called with the normal rule checks.
        if (nSeat == 3 && !hosted && seats[3].step == 1) {

            gameCanvas.refreshHands();
            playSelectedCards(0);
            return;
        }

        if (nSeat == 3) {
            if (nSeat == gameCanvas.seatIndex && hostingMode == 1 && !hosted) {
                gameCanvas.updateDealButton(true);
            } else if (nSeat == gameCanvas.seatIndex && !hosted) {
                restorePendingCards();
            }


            if (hostingMode == 2 && !hosted) {

                gameCanvas.autoPlay();
            }
        }
    }

    /**
     * Brings back the hand that saveHandCards stored while play came from a hosting mode. It
     * rewrites the first pendingCardCount slots and sets step to match. A count of 0 does nothing,
     * and the count is cleared so the restore runs only once.
     */
    private void restorePendingCards() {
        if (pendingCardCount == 0) {
            return;
        }

        seats[3].offset = 0;
        seats[3].step = pendingCardCount;
        gameCanvas.handPanel.value = pendingCardCount;

        for (int i = 0; i < pendingCardCount; i++) {

            setCardValue(handCards[i], savedCards[i]);
            handCards[i].setVisible(true);
        }

        pendingCardCount = 0;
        boolean flag = hasSelectedCard();

        if (flag) {
            setHandSelection(false);
        }

        gameCanvas.updateDeclareButton(true);
        gameCanvas.repaintRegion(12);
    }

    /**
     * Shows the cards one seat has played: seat at offset 8, count at 12, hosting mode at 20, card
     * ints from 24. A count larger than the seat's trick row, or an unmapped seat, is rejected.
     * For the local side, the card is removed from the hand when mode is 0. Any other mode hides
     * the whole hand until restorePendingCards.
     */
    private synchronized boolean onSeatPlayed(ByteBuffer pByteBuffer) {


        gameCanvas.closeDialog();
        int nSeat = pByteBuffer.getInt(8);
        nSeat = seatToSide(nSeat);
        int trickCount = pByteBuffer.getInt(12);
        int hostingMode = pByteBuffer.getInt(20);
        if (nSeat < 0 || trickCount > trickCards[nSeat].length) {
            return false;
        }
        setWaitState(false, 60);

        if (nSeat == 3) {
            gameCanvas.setHintVisible(false);

            if (gameCanvas.actionButtons[11].isVisible() || fastMode) {
                gameCanvas.actionButtons[11].setVisible(false);
                gameCanvas.actionButtons[11].repaintArea();
            }

            if (gameCanvas.actionButtons[12].isVisible() || fastMode) {
                gameCanvas.actionButtons[12].setVisible(false);
                gameCanvas.actionButtons[12].repaintArea();
            }
        }


        int nIndex = 24;

        for (int i = 0; i < trickCount; i++) {
            int j = pByteBuffer.getInt(nIndex + i * 4);
            setCardValue(trickCards[nSeat][i], j);
            trickCards[nSeat][i].setVisible(true);
        }

        // k keeps the declarer's previous trick count. Repainting region 7 when more than one card
        // was already shown clears the old trick area before the new layout.
        int k = 0;
        if (nSeat == gameCanvas.seatIndex) {
            k = seats[nSeat].offset;
        }
        seats[nSeat].offset = trickCount;
        if (nSeat == gameCanvas.seatIndex && k > 1) {
            gameCanvas.repaintRegion(7);
            k = 0;
        }

        if (trickCount > 0) {
            gameCanvas.layoutSeat(nSeat, trickCount);
        }


        if (trickCount > 0 && hostingMode == 0 && nSeat == 3) {

            int l;

            // Finds the first hand slot whose id matches the first card played. Only one card is
            // removed because playSelectedCards allows a single card outside mode 1.
            for (l = 0; l < seats[3].step && trickCards[3][0].getCardId() != handCards[l].getCardId(); l++)
                ;


            // Shifts later cards left over the removed slot. For example, with step 5 and the
            // match at slot 2, slots 3 and 4 move to 2 and 3, and step drops to 4.
            for (; l < seats[3].step - 1; l++) {
                setCardValue(handCards[l], handCards[l + 1].getCardId());
                handCards[l].setVisible(true);
            }

            seats[3].step--;

            for (l = seats[3].step; l < 18; l++) {
                handCards[l].setVisible(false);
            }

            gameCanvas.layoutHand();
            gameCanvas.handPanel.value--;
            gameCanvas.closeDialog();
        } else if (trickCount > 0 && nSeat == 3) {


            saveHandCards();

            for (int i1 = 0; i1 < seats[3].step; i1++) {
                handCards[i1].setVisible(false);
            }

            seats[3].step = 0;
            gameCanvas.handPanel.value = 0;
            gameCanvas.repaintRegion(12);
            gameCanvas.closeDialog();
        }

        gameCanvas.repaintRegion(9);

        // 102400 bytes is 100 KB of free heap. Below that, a collection is requested after each
        // play.
        if (Runtime.getRuntime().freeMemory() < 102400L) {
            System.gc();
        }
        return true;
    }

    /**
     * Copies the ids of the first step hand cards into savedCards. That is at most 18, which
     * matches the array size.
     */
    private void saveHandCards() {
        int cardCount = seats[3].step;
        pendingCardCount = cardCount;

        for (int i = 0; i < cardCount; i++) {
            savedCards[i] = handCards[i].getCardId();
        }

    }

    /**
     * Checks one proposed card against the led suit and returns 0 if allowed, 1 if the player must
     * follow the led suit, or 2 if the player must play main-colour cards. When the led suit is
     * the main colour, rank 12, suits of 52 and above, and the main colour all count as
     * main-colour cards. For example, with ledSuit 1 and mainColor 3, playing a suit-2 card while
     * holding a suit-1 card of rank 5 returns 1. A ledSuit of -1 means nothing was led, so any
     * card is allowed.
     */
    private int checkSuitConflict(int pCardId) {
        if (ledSuit == -1) {
            return 0;
        }

        int nCardRank = Card.rankOf(pCardId);
        int k = Card.suitOf(pCardId);
        int i;

        if (ledSuit == gameCanvas.mainColor) {
            if (nCardRank != 12 && k < 52 && k != gameCanvas.mainColor) {
                for (i = 0; i < seats[3].step; i++) {
                    if (handCards[i].rank == 12 || handCards[i].suit >= 52 || handCards[i].suit == gameCanvas.mainColor)
                        return 2;
                }

                return 0;
            }

            return 0;
        }


        // A led-suit card counts as following suit only if its rank is not 12, because rank 12 is
        // grouped with the main colour.
        if (k == ledSuit && nCardRank != 12) {
            return 0;
        }

        for (i = 0; i < seats[3].step; i++) {
            if (handCards[i].suit == ledSuit && handCards[i].rank != 12) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Collects the ids of face-up hand cards, which is how the hand marks selection, into
     * selectedCards. It returns how many were found.
     */
    private int collectSelectedCards() {
        int cntId = 0;

        for (int i = 0; i < seats[3].step; i++) {
            if (handCards[i].isFaceUp()) {
                selectedCards[cntId++] = handCards[i].getCardId();
            }
        }


        return cntId;
    }

    /**
     * Sends the selected cards as command 523 and returns -1 when hosted, 0 when nothing was sent,
     * or 1 once queued. Unless mode is 1, exactly one card must be selected and it must pass
     * checkSuitConflict. The alert is shown only for mode 0. tributeDone blocks a second send
     * until startTrick clears it. Layout: length field 16+4n at offset 4, seat at 8, count at 12,
     * mode at 20, and ids from 24. For example, one card gives a 28-byte message.
     */
    public int playSelectedCards(int hostingMode) {
        if (hosted) {
            return -1;
        }

        if (tributeDone) {
            return 0;
        }

        selectedCount = collectSelectedCards();
        if (selectedCount == 0) {
            return 0;
        }

        gameCanvas.updateDealButton(false);
        if (hostingMode != 1) {
            if (selectedCount != 1) {

                (new ReconnectCanvas()).showDialog("出牌错误", "出牌张数不对");
                setHandSelection(false);
                gameCanvas.updateDeclareButton(true);
                return 0;
            }


            int conflictType = checkSuitConflict(selectedCards[0]);

            if (conflictType == 1) {
                if (hostingMode == 0) {
                    UiHelper.showAlert("出牌错误", "应该出与首家花色相同的牌");
                }
                setHandSelection(false);
                gameCanvas.updateDeclareButton(true);
                return 0;
            }

            if (conflictType == 2) {
                if (hostingMode == 0) {
                    UiHelper.showAlert("出牌错误", "应当出主牌");
                }
                setHandSelection(false);
                gameCanvas.updateDeclareButton(true);
                return 0;
            }
        }

        // Any mode other than 1 is sent as 0.
        if (hostingMode != 1) {
            hostingMode = 0;
        }
        tributeDone = true;
        gameCanvas.updateDeclareButton(false);
        setWaitState(false, 60);
        gameCanvas.setHintVisible(true);
        int nSize = 24 + 4 * selectedCount;
        ByteBuffer bytebuffer = new ByteBuffer(nSize);
        bytebuffer.putInt(0, 523);
        bytebuffer.putInt(4, 16 + 4 * selectedCount);
        bytebuffer.putInt(8, (int) (short) mySeat);
        bytebuffer.putInt(12, selectedCount);
        bytebuffer.putInt(20, hostingMode);
        int k = 24;

        for (int l = 0; l < selectedCount; l++) {
            bytebuffer.putInt(k + l * 4, selectedCards[l]);
        }

        network.enqueue(bytebuffer.getData(), 0, nSize);
        pendingLead = false;
        return 1;
    }

    /**
     * Reads two seats (offsets 8 and 12) and a kind at offset 16, and stores the second seat as
     * targetSeat. Kind 1 alerts the local declarer. Kind 2 prompts any other local player with
     * dialog id 9. Nothing is shown when hosted.
     */
    private synchronized boolean onBiggerCardWarning(ByteBuffer pByteBuffer) {
        int j = pByteBuffer.getInt(8);
        j = seatToSide(j);
        int k = pByteBuffer.getInt(12);
        k = seatToSide(k);
        j = pByteBuffer.getInt(16);
        targetSeat = k;
        if (j == 1 && gameCanvas.seatIndex == 3) {
            if (!hosted) {
                UiHelper.showAlert("提示", "闲家手中有比庄家大的牌。");
            }
        } else if (j == 2 && gameCanvas.seatIndex != 3) {

            if (!hosted) {
                UiHelper.showPrompt("提示", "闲家手中有比庄家大的牌。", gameCanvas, 9);
            }
        }

        return true;
    }

    /**
     * Handles a redeal round, which a hosted table ignores. When the int at offset 8 is 1, the
     * four seat ints from offset 12 are scanned. If the local seat is not among them, the last
     * seat that is not -1 is named in an alert. Then, if the local hand has no card with a nonzero
     * pointValue, the user is asked with dialog id 8; otherwise sendRedealRequest(-1) answers at
     * once.
     */
    private synchronized boolean onNoTrumpRedeal(ByteBuffer pByteBuffer) {
        if (hosted) {
            return true;
        }

        int k = pByteBuffer.getInt(8);
        if (k == 1) {
            k = -1;
            boolean flag = false;
            int i = 12;

            // The scan stops at the local seat, so a seat listed after it is never recorded.
            for (int l = 0; l < 4; l++) {
                int j = pByteBuffer.getInt(i + l * 4);
                if (j == mySeat) {
                    flag = true;
                    break;
                }
                if (j != -1) {
                    k = j;
                }
            }


            if (!flag && k != -1) {
                k = seatToSide(k);

                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append(seats[k].title);
                stringbuffer.append("没有分牌");
                stringbuffer.append("\n应其要求，重新发牌。");
                UiHelper.showAlert("提示", stringbuffer.toString());
            }
        }


        noDealPrompt = false;
        if (!hasPointCards()) {
            noDealPrompt = true;
            UiHelper.showConfirm("提示", "您的牌中没有分牌，您是否要求重新发牌？", gameCanvas, 8);
        } else {
            sendRedealRequest(-1);
        }
        return true;
    }

    /**
     * Scans the first step hand cards for any rank that pointValue scores, and returns false for
     * an empty hand.
     */
    private boolean hasPointCards() {
        int nHand = seats[3].step;

        for (int i = 0; i < nHand; i++) {
            if (pointValue(handCards[i].rank) != 0) {
                return true;
            }
        }


        return false;
    }

    /**
     * Maps a rank (the card id modulo 13, as set by setCardValue) to points: rank 2 scores 5,
     * ranks 7 and 10 score 10, and all others score 0.
     */
    private int pointValue(int nRank) {
        switch (nRank) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            default:
                return 0;

            case 2:
                return 5;

            case 7:
            case 10:
                return 10;
        }
    }

    /**
     * Sends command 77834 carrying the caller's answer at offset 8 in a 28-byte message, and
     * clears the prompt flag first.
     */
    public boolean sendRedealRequest(int result) {
        boolean flag = false;
        noDealPrompt = false;
        outMessage = new ByteBuffer(28);
        outMessage.putInt(0, 77834);
        outMessage.putInt(4, 20);
        outMessage.putInt(8, result);
        flag = network.enqueue(outMessage.getData(), 0, 28);
        outMessage = null;
        return flag;
    }

    /**
     * Sends command 77825 with the local seat and the chosen value, and shows the waiting hint.
     */
    public boolean sendPlayerChoice(int choice) {
        boolean flag = false;
        outMessage = new ByteBuffer(16);
        outMessage.putInt(0, 77825);
        outMessage.putInt(4, 8);
        outMessage.putInt(8, mySeat);
        outMessage.putInt(12, choice);
        gameCanvas.setHintVisible(true);
        flag = network.enqueue(outMessage.getData(), 0, 16);
        outMessage = null;
        return flag;
    }

    /**
     * The parameters are written in reverse order: param2 goes to offset 8 and param1 to offset
     * 12.
     */
    public boolean sendSeatCall(int param1, int param2) {
        boolean flag = false;
        outMessage = new ByteBuffer(24);
        outMessage.putInt(0, -2147405815);
        outMessage.putInt(4, 12);
        outMessage.putInt(8, param2);
        outMessage.putInt(12, param1);
        flag = network.enqueue(outMessage.getData(), 0, 24);
        outMessage = null;
        return flag;
    }

    /**
     * Stores the phase, applies its side effects, and then lets the canvas react through
     * handleShortcut. Phase 1 clears ready flags, and phase 3 clears currentScore and finished
     * flags. Phase 6 calls setPhase(1), so handleShortcut runs first with 1 and then with 6, while
     * the stored phase ends as 1.
     */
    public void setPhase(int nNewPhase) {
        phase = nNewPhase;

        switch (nNewPhase) {
            case 1:
                for (int i = 0; i < 4; i++) {
                    seatReady[i] = false;
                }

                break;

            case 3:
                gameCanvas.currentScore = 0;
                for (int j = 0; j < 4; j++) {
                    seatFinished[j] = false;
                }

                break;

            case 6:
                setPhase(1);
                break;

            default:
                break;
        }

        gameCanvas.handleShortcut(nNewPhase);
    }

    /**
     * Resets every side's counters, hides all hand and trick cards, and restores the round fields
     * to their constructor defaults before telling the canvas to reset. It needs setCardArrays to
     * have run, because it walks handCards and trickCards.
     */
    public void clearTable() {

        for (int i = 0; i < 4; i++) {
            seats[i].delay = 0;
            seats[i].step = 0;
            seats[i].offset = 0;
            seats[i].updateValueText();
        }


        for (int j = 0; j < handCards.length; j++) {
            handCards[j].setVisible(false);
        }


        for (int k = 0; k < 4; k++) {

            for (int l = 0; l < trickCards[k].length; l++) {
                trickCards[k][l].setVisible(false);
            }
        }


        phase = 0;
        selectedCount = 0;
        pendingCardCount = 0;
        ready = true;
        lastTribute = 0;
        levelRank = 3;
        pendingLead = false;
        gameCanvas.resetRound();


        for (int i1 = 0; i1 < 4; i1++) {
            seatStates[i1] = -2;
        }

        setWaitState(false, 60);
    }

    /**
     * Any positive int at offset 8 marks the table ready.
     */
    private synchronized boolean onReadyChanged(ByteBuffer pByteBuffer) {
        ready = pByteBuffer.getInt(8) > 0;
        return true;
    }

    /**
     * Takes each side's running total from offset 28+4i, rebuilds the score text and leaves
     * fastMode. A local player who is not hosted is then shown as hosted, with hostCount increased
     * and delay set to 32. Side buttons 0 to 5 are hidden, 6 to 9 are shown, and focus moves to
     * button 6.
     */
    private synchronized boolean onRoundScored(ByteBuffer pByteBuffer) {


        for (int i = 0; i < 4; i++) {
            int nSeat = seatToSide(i);
            int j = pByteBuffer.getInt(12 + i * 4 + 16);
            seats[nSeat].maxValue = j;
            seats[nSeat].valueText = (new StringBuffer()).append(seats[nSeat].maxValue).append("").toString();
        }

        buildScoreText();
        fastMode = false;
        if (!hosted) {

            gameCanvas.hostingOn = true;
            if (!hosted) {
                gameCanvas.updateHostingButton(true);
            }
            hostCount++;
            seats[3].delay = 32;
        }

        if (phase != 1) {
            gameCanvas.updatePassButton(false);
        }

        gameCanvas.hintVisible = false;

        for (int k = 0; k < 6; k++) {
            if (gameCanvas.sideButtons[k].isVisible()) {
                gameCanvas.sideButtons[k].setVisible(false);
            }
        }


        for (int l = 6; l < 10; l++) {
            if (!gameCanvas.sideButtons[l].isVisible()) {
                gameCanvas.sideButtons[l].setVisible(true);
            }
        }

        gameCanvas.handPanel.setVisible(true);
        gameCanvas.sceneManager.focusChild(gameCanvas.buttonPanel);
        gameCanvas.buttonPanel.focusChild(gameCanvas.sideButtons[6]);
        gameCanvas.repaintRegion(9);
        return true;
    }

    /**
     * Reads the seat as a short at offset 8 and its minValue at offset 12. It acts only when the
     * table is hosted and the seat is the local side; otherwise it returns false. The hand is
     * replaced by the byte ids that follow the count at offset 16. For the declarer, minValue 1
     * moves the current bottom ids into buriedCards and reads new bottom bytes after the hand
     * bytes. Otherwise the bottom shows 54 while currentScore is 35 or less, and the buried ids
     * above that.
     */
    private synchronized boolean onBuryHandCards(ByteBuffer pByteBuffer) {
        int nSeat = pByteBuffer.getShort(8);
        nSeat = seatToSide(nSeat);
        seats[nSeat].minValue = pByteBuffer.getInt(12);

        if (hosted && nSeat == 3) {

            int nCards = pByteBuffer.getInt(16);
            int nIndex = 20;
            // The count check keeps the loop inside handCards, including a negative count.
            if (nCards < 0 || nCards > handCards.length) {
                return false;
            }

            for (int i = 0; i < nCards; i++) {
                setCardValue(handCards[i], pByteBuffer.getByte(nIndex++));
                handCards[i].setVisible(true);
            }

            seats[3].step = nCards;
            gameCanvas.handPanel.value = nCards;
            sortHand();
            gameCanvas.layoutHand();

            if (gameCanvas.seatIndex == 3) {

                if ((seats[nSeat].minValue == 1) ? true : false) {
                    for (int j = 0; j < bottomCount; j++) {
                        setCardValue(buriedCards[j], bottomCards[j].getCardId());
                        setCardValue(bottomCards[j], pByteBuffer.getByte(nIndex++));
                        bottomCards[j].setVisible(true);
                    }

                } else {

                    for (int k = 0; k < bottomCount; k++) {
                        if (gameCanvas.currentScore <= 35) {
                            setCardValue(bottomCards[k], 54);
                        } else {
                            setCardValue(bottomCards[k], buriedCards[k].getCardId());
                        }


                        bottomCards[k].setVisible(true);
                    }

                }

                gameCanvas.repaintRegion(6);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the player count from offset 8. Per seat it reads round scores from offset 32, totals
     * from 48 and running values from 64, each with a stride of 4, plus round and hand numbers at
     * offsets 12 and 16. The score text is shown unless the canvas is an observer. clearTable and
     * setPhase(6) then leave the table in phase 1 for the next hand.
     */
    private synchronized boolean onGameOver(ByteBuffer pByteBuffer) {
        lastTribute = 0;
        int ai[] = new int[4];
        int cntSeat = pByteBuffer.getInt(8);
        int nIndex = 32;


        for (int i = 0; i < cntSeat; i++) {
            int nSeat = seatToSide(i);
            int j = pByteBuffer.getInt(nIndex + i * 4);
            roundScores[nSeat] = j;
            int l = pByteBuffer.getInt(nIndex + 16 + i * 4);
            totalScores[nSeat] = l;
            j = pByteBuffer.getInt(nIndex + 32 + i * 4);
            seats[nSeat].maxValue = j;
            seats[nSeat].valueText = (new StringBuffer()).append(seats[nSeat].maxValue).append("").toString();
        }


        roundNumber = pByteBuffer.getInt(12);
        handNumber = pByteBuffer.getInt(16);
        buildScoreText();

        if (!gameCanvas.observer) {
            UiHelper.showAlert("游戏得分", scoreText.toString());
        }

        ready = true;
        gameCanvas.showingDiscards = true;
        gameCanvas.repaintRegion(9);
        clearTable();
        hostCount = 0;
        setPhase(6);
        System.gc();
        return true;
    }

    /**
     * Sends command -2147483126 in a 64-byte message with the local seat at offset 12 and side 3's
     * minValue at offset 60. It also leaves observer mode.
     */
    public boolean sendStartRequest() {
        boolean flag = false;
        gameCanvas.updatePassButton(false);
        setWaitState(false, 60);
        gameCanvas.observer = false;
        ByteBuffer bytebuffer = new ByteBuffer(64);
        bytebuffer.putInt(0, -2147483126);
        bytebuffer.putInt(4, 52);
        bytebuffer.putInt(12, mySeat);
        bytebuffer.putInt(60, seats[3].minValue);
        gameCanvas.setHintVisible(true);
        flag = network.enqueue(bytebuffer.getData(), 0, 64);
        return flag;
    }

    /**
     * Requires exactly six face-up hand cards; otherwise it alerts and moves focus to hand slot 9.
     * The 152-byte message puts the hand size at offset 12, kept cards from offset 16 and buried
     * cards from offset 64 (16 + 48). For example, with 18 cards, the 12 kept ids fill 16 to 60
     * and the 6 buried ids fill 64 to 84.
     */
    public void sendBuryCards() {
        int cntCard = 0;

        for (int i = 0; i < seats[3].step; i++) {
            if (handCards[i].isFaceUp()) {
                cntCard++;
            }
        }


        if (cntCard != 6) {
            UiHelper.showAlert("扣底牌错误", "请选6 张底牌");

            gameCanvas.handPanel.focusChild(handCards[9]);

            return;
        }

        gameCanvas.updateCancelButton(false);
        setWaitState(false, 60);
        gameCanvas.setHintVisible(true);
        ByteBuffer bytebuffer = new ByteBuffer(152);
        bytebuffer.putInt(0, -2147405820);
        bytebuffer.putInt(4, 140);
        bytebuffer.putInt(8, mySeat);
        bytebuffer.putInt(12, seats[3].step);
        int nIndex = 16;
        int j = 0;
        int k = 0;

        for (int l = 0; l < seats[3].step; l++) {
            if (handCards[l].isFaceUp()) {
                bytebuffer.putInt((nIndex + 48) + k * 4, handCards[l].getCardId());
                k++;
            } else {
                bytebuffer.putInt(nIndex + j * 4, handCards[l].getCardId());
                j++;
            }
        }

        network.enqueue(bytebuffer.getData(), 0, 152);
    }

    /**
     * Sends command -2147405821 with the chosen value at offset 8 and shows the waiting hint.
     */
    public void sendLevelChange(int param1) {
        ByteBuffer bytebuffer = new ByteBuffer(16);
        bytebuffer.putInt(0, -2147405821);
        bytebuffer.putInt(4, 4);
        bytebuffer.putInt(8, param1);
        gameCanvas.setHintVisible(true);
        network.enqueue(bytebuffer.getData(), 0, 16);
    }

    /**
     * Only the value for the server seat that maps to side 3 is kept, read from offset 12+4i into
     * lastTribute.
     */
    public synchronized boolean onScoreUpdate(ByteBuffer pByteBuffer) {


        for (int i = 0; i < 4; i++) {
            int nSeat = seatToSide(i);
            if (nSeat == 3) {
                lastTribute = pByteBuffer.getInt(12 + i * 4);
            }
        }


        return true;
    }

    /**
     * Reads a 20-byte title from offset 8 and sets bit 4 in the delay of every side whose title
     * matches. A null title returns false.
     */
    private synchronized boolean onSeatOnline(ByteBuffer pByteBuffer) {
        int nIndex = 20;
        String strTitle = pByteBuffer.getText(8, nIndex);
        if (strTitle == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {

            if (strTitle.compareTo(seats[i].title) == 0) {

                seats[i].delay |= 4;
                gameCanvas.repaintRegion(i);
            }
        }


        return true;
    }

    /**
     * For a matching title, a ready side goes back to plain delay 2. Otherwise bit 4 is cleared
     * (0xfffffffb is the complement of 4) and flag 0x20 is set.
     */
    private synchronized boolean onSeatStatusChanged(ByteBuffer pByteBuffer) {
        int nIndex = 20;
        String strTitle = pByteBuffer.getText(8, nIndex);
        if (strTitle == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {

            if (strTitle.compareTo(seats[i].title) == 0) {
                if (seatReady[i]) {
                    seats[i].delay = 2;
                } else {
                    seats[i].delay &= 0xfffffffb;
                    seats[i].delay |= 0x20;
                }

                gameCanvas.repaintRegion(i);
            }
        }


        return true;
    }

    /**
     * Reads a count at offset 16, followed by entries of 24 bytes each: a 20-byte name and an int
     * that becomes the matching side's delay. For example, entry 2 starts at offset 68, and its
     * value is read from offset 88.
     */
    private synchronized boolean onSeatNames(ByteBuffer pByteBuffer) {
        int nNameData = pByteBuffer.getInt(16);
        int i = 20;

        int j = -1;
        for (int k = 0; k < nNameData; k++) {

            byte nameBytes[] = new byte[20];
            pByteBuffer.getBytes(i, nameBytes, 20);
            String s = UiHelper.readString(nameBytes, 0);

            for (int l = 0; l < seats.length; l++) {

                if (s.compareTo(seats[l].title) == 0) {
                    seats[l].delay = pByteBuffer.getInt(i + 20);

                    gameCanvas.repaintRegion(l);
                }
            }

            i += 24;
        }


        return true;
    }

    /**
     * Sends command 529 with the local seat and the fixed values 0 and 1.
     */
    public void sendPingRequest() {
        ByteBuffer bytebuffer = new ByteBuffer(20);
        bytebuffer.putInt(0, 529);
        bytebuffer.putInt(4, 12);
        bytebuffer.putInt(8, mySeat);
        bytebuffer.putInt(12, 0);
        bytebuffer.putInt(16, 1);
        network.enqueue(bytebuffer.getData(), 0, 20);
    }

    /**
     * A hosted table always counts as ready and also sets the flag.
     */
    public boolean isReadyToPlay() {
        if (hosted) {
            ready = true;
            return true;
        }

        if (ready) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skipped when hosted or when the value is unchanged. The value is stored on side 3 before it
     * is sent, and the seat is written as a short to match onBuryHandCards, which reads it with
     * getShort.
     */
    public void sendTrumpChange(int nNewTrump) {
        if (hosted) {
            return;
        }
        if (nNewTrump == seats[3].minValue) {
            return;
        }
        seats[3].minValue = nNewTrump;
        ByteBuffer bytebuffer = new ByteBuffer(20);
        bytebuffer.putInt(0, 532);
        bytebuffer.putInt(4, 12);
        bytebuffer.putShort(8, (short) mySeat);
        bytebuffer.putInt(12, nNewTrump);
        bytebuffer.putInt(16, 0);
        network.enqueue(bytebuffer.getData(), 0, 20);
    }

    public void onText(int param1, String text) {
        gameCanvas.cursorVisible = false;
        (new ReconnectCanvas()).showOk("提示", text, gameCanvas, 1);
    }

    /**
     * Sends a keepalive through the host connection once more than 59 seconds have passed since
     * the last one, then forwards the time to the canvas clock.
     */
    public void onTimeMillis(long textNum) {
        if (textNum - lastActivityMillis > 59000L) {

            if (gameCanvas.host.connection != null) {
                gameCanvas.host.connection.sendPing();
            }

            lastActivityMillis = textNum;
        }

        gameCanvas.onClock(textNum);
    }

    /**
     * Chooses between two network warnings depending on whether GameConnection.getIoState is above
     * 0.
     */
    public void onValueLong(int param1, long param2) {
        if (GameConnection.getIoState() > 0) {
            UiHelper.showAlert("提示消息", "您手机网络已阻塞，请稍候或者退出游戏重新进入。");
        } else {
            UiHelper.showAlert("提示消息", "您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。");
        }

    }

    /**
     * Starts or pauses the canvas timer, passing nSeat as the timer argument (every caller passes
     * 60 or more), then repaints region 5.
     */
    public void setWaitState(boolean bFlag, int nSeat) {
        if (bFlag) {
            gameCanvas.startTimer(nSeat);
            gameCanvas.countdownActive = true;
        } else {
            gameCanvas.pauseTimer(nSeat);
            gameCanvas.countdownActive = false;
        }


        gameCanvas.repaintRegion(5);
    }

    /**
     * Acts for the local player only when a network exists, the table is not hosted and the
     * focused slot is 3. In phase 1 it sends the start request. In phase 3 (before the local bid),
     * 4 or 5 it sets hostRequested so that hosting starts without a dialog. In any other state it
     * sends a ping request.
     */
    public void autoAdvance() {
        if (network == null) {
            return;
        }

        gameCanvas.closeDialog();
        if (hosted) {
            return;
        }
        if (gameCanvas.focusedSlot != 3) {
            return;
        }
        if (phase == 1 && gameCanvas.focusedSlot == 3) {
            sendStartRequest();
            return;
        }
        if (phase == 3 && !seatFinished[3]) {

            hostRequested = true;
            toggleHosting(true);
        } else if (phase == 5) {


            hostRequested = true;
            toggleHosting(true);
        } else if (phase == 4) {

            hostRequested = true;
            toggleHosting(true);
        } else {

            sendPingRequest();
        }
    }

    /**
     * Rebuilds scoreText. In fastMode only the overall totals and seat labels are written.
     * Otherwise it also adds the hand line and round scores, and adds totals when roundNumber is
     * 4.
     */
    private void buildScoreText() {
        int len = scoreText.length();
        if (len > 0) {
            scoreText.delete(0, len);
        }
        String str = null;

        scoreText.append(" 下家对家上家本家");
        if (!fastMode) {
            scoreText.append("\n第");
            scoreText.append(handNumber);
            scoreText.append("轮");

            for (int i = 0; i < 4; i++) {
                scoreText.append(" ");
                scoreText.append(" ");
            }


            scoreText.append("\n第");
            scoreText.append(roundNumber);
            scoreText.append("局");

            for (int j = 0; j < 4; j++) {
                scoreText.append("  ");
                scoreText.append(roundScores[j]);

            }


            if (roundNumber == 4) {

                scoreText.append("\n第");
                scoreText.append(handNumber);
                scoreText.append("  轮合计");

                for (int k = 0; k < 4; k++) {
                    scoreText.append("  ");
                    scoreText.append(totalScores[k]);
                }

            }
        }
        scoreText.append("\n总计");
        for (int l = 0; l < 4; l++) {
            scoreText.append(" ");
            scoreText.append(seats[l].maxValue);
        }

        for (int i1 = 0; i1 < 4; i1++) {
            switch (i1) {
                case 0:
                    str = "\n下家 [ ";
                    break;

                case 1:
                    str = "\n对家 [ ";
                    break;

                case 2:
                    str = "\n上家 [ ";
                    break;

                case 3:
                    str = "\n本家 [ ";
                    break;

                default:
                    break;
            }

            scoreText.append(str);
            scoreText.append(seats[i1].title);
            scoreText.append(" ]");
        }

    }

    /**
     * Walks the hand backwards, setting face-up (the selection mark) on the first step cards.
     */
    public void setHandSelection(boolean selected) {
        for (int i = seats[3].step - 1; i >= 0; i--) {
            handCards[i].setFaceUp(selected);
        }

        gameCanvas.repaintRegion(12);
    }

    /**
     * Only visible, face-up cards within side 3's step count as selected.
     */
    public boolean hasSelectedCard() {
        for (int i = 0; i < seats[3].step; i++) {
            if (handCards[i].isVisible() && handCards[i].isFaceUp()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears every side's delay, optionally restarts the network, sets a 2000 ms idle timeout and
     * drops hosted mode.
     */
    public void resetSeatStatus(boolean reset) {
        for (int i = 0; i < seats.length; i++) {
            seats[i].delay = 0;
        }

        if (reset && network != null) {
            network.restart();
        }

        if (network != null) {
            network.setIdleTimeout(2000L);
        }
        hosted = false;
    }

    public void closeConnection() {
        if (network != null) {
            network.sendLeave();
        }
    }

    public boolean startGame() {
        boolean bFlag = false;
        bFlag = sendStartRequest();
        return bFlag;
    }

    public void flush() {
        gameCanvas.cursorVisible = false;
        (new ReconnectCanvas()).showYesNo("提示", "网络连接错误，您需要重新连接吗?", gameCanvas, 11);
    }

    /**
     * Sends command 538 with the local title at offset 8. If every side from 0 to 2 then has a
     * delay of 4 or more, it shows the exit choice with dialog id 13.
     */
    public void sendExitHosting() {
        ByteBuffer bytebuffer = new ByteBuffer(28);
        bytebuffer.putInt(0, 538);
        bytebuffer.putInt(4, 20);
        byte nameBytes[] = UiHelper.encodeText(seats[3].title);
        bytebuffer.putBytes(8, nameBytes, nameBytes.length);
        network.enqueue(bytebuffer.getData(), 0, 28);

        int i;
        for (i = 0; i < 3; i++) {
            if (seats[i].delay < 4) {
                break;
            }
        }


        if (i >= 3) {
            (new ReconnectCanvas()).showChoice("提示", "由于您选择了托管退出,请按确定键退出应用程序。", gameCanvas, 13);
        }
    }

    /**
     * Does nothing when the table is hosted or in fastMode; otherwise it passes the request to
     * confirmHosting.
     */
    public void toggleHosting(boolean param) {
        boolean bool = !hosted && !fastMode;

        if (!bool) {
            return;
        } else {
            confirmHosting(param);

            return;
        }
    }

    /**
     * Turning hosting on goes straight to sendHostingState when autoAdvance set hostRequested;
     * otherwise it asks with dialog id 14. Turning it off is refused once hostCount is above 3,
     * and is otherwise confirmed with dialog id 15.
     */
    public void confirmHosting(boolean bState) {
        if (bState) {
            if (!hostRequested) {

                UiHelper.showConfirm("提示", "您将进入服务器托管状态,继续吗?", gameCanvas, 14);
            } else {
                sendHostingState(bState);
            }
        } else if (hostCount > 3) {

            UiHelper.showAlert("提示", "您在这局游戏的托管次数超过3,不能再解除托管。");
        } else {

            (new ReconnectCanvas()).showYesNo("提示", "您将解除服务器托管状态,继续吗?", gameCanvas, 15);
        }
    }

    /**
     * Ignored in phase 1. State 2 marks an automatic request and clears hostRequested, state 1 a
     * user request and state 0 leaving hosting. The 32-byte message carries the state at offset 8
     * and the encoded local title at offset 12.
     */
    public void sendHostingState(boolean bState) {
        int nState = 0;

        if (phase == 1) {
            return;
        }

        if (bState) {

            if (hostRequested) {
                nState = 2;
                hostRequested = false;
            } else {
                nState = 1;
            }
        } else {
            nState = 0;
        }
        byte nameBytes[] = UiHelper.encodeText(seats[3].title);
        ByteBuffer bytebuffer = new ByteBuffer(32);
        bytebuffer.putInt(0, 539);
        bytebuffer.putInt(4, 24);
        bytebuffer.putInt(8, nState);
        bytebuffer.putBytes(12, nameBytes, nameBytes.length);
        network.enqueue(bytebuffer.getData(), 0, 32);
    }

    /**
     * Applies a hosting change only when the int at offset 8 is 1. It reads the hosting state as a
     * short at 12, an unsigned count at 14 and a 20-byte name at 16. An unmatched name falls back
     * to side 0. Sides with delay 64 are skipped.
     */
    public synchronized void onSeatStateChanged(ByteBuffer pByteBuffer) {
        int i = 0;
        int j = pByteBuffer.getInt(8);
        short hostingState = pByteBuffer.getShort(12);
        short k = pByteBuffer.getUnsignedShort(14);
        byte nameBytes[] = new byte[20];
        pByteBuffer.getBytes(16, nameBytes, 20);
        String s = UiHelper.readString(nameBytes, 0);
        if (j == 1) {
            for (int l = 0; l < 4; l++) {

                if (s.compareTo(seats[l].title) == 0) {
                    i = l;
                    break;
                }
            }


            if (seats[i].delay == 64) {
                return;
            }

            // For the local side, the hosting button follows the state and hostCount takes the
            // server's count. When every side then has a delay of 4 or more, the game exits.
            if (i == 3) {
                if (hostingState != 0) {
                    gameCanvas.hostingOn = true;
                    if (!hosted) {
                        gameCanvas.updateHostingButton(true);
                    }

                    hostCount = k;
                    seats[i].delay = 32;
                    gameCanvas.repaint();
                } else {

                    gameCanvas.hostingOn = false;
                    if (!hosted) {
                        gameCanvas.updateHostingButton(false);
                    }

                    seats[i].delay = 0;
                    gameCanvas.repaint();
                }


                boolean flag = true;
                for (int i1 = 0; i1 < 4; i1++) {
                    if (seats[i1].delay < 4) {

                        flag = false;
                        break;
                    }
                }


                if (flag) {
                    gameCanvas.exitGame(true);
                }
                return;
            }

            if (hostingState != 0) {
                seats[i].delay = 32;
                gameCanvas.repaint();
            } else {
                seats[i].delay = 0;
                gameCanvas.repaint();
            }
            return;
        }
    }

    /**
     * Reads a name at offset 12 and a result at offset 8. A result of 1 for the local, non-hosted
     * player shows the exit choice. For anyone else it sets delay 64, which makes
     * onSeatStateChanged skip that side. A failed result for the local side only raises an alert.
     */
    public synchronized void onSeatExitRequest(ByteBuffer pByteBuffer) {
        int cntSeat = 0;
        byte nameBytes[] = new byte[20];
        pByteBuffer.getBytes(12, nameBytes, 20);
        String s = UiHelper.readString(nameBytes, 0);
        for (int i = 0; i < 4; i++) {

            if (s.compareTo(seats[i].title) == 0) {
                cntSeat = i;
                break;
            }
        }

        if (pByteBuffer.getInt(8) == 1) {
            if (cntSeat == 3 && !hosted) {
                (new ReconnectCanvas()).showChoice("提示", "由于您选择了托管退出,请按确定键退出应用程序。", gameCanvas, 13);
                return;
            }


            seats[cntSeat].delay = 64;
            gameCanvas.repaint();
        } else if (cntSeat == 3) {

            UiHelper.showAlert("提示", "托管退出失败, 您不能托管退出!");
        }
    }

    /**
     * Replays the trick saved in dealCards for one second during phase 5 and then puts the current
     * trick back. Offsets are zeroed for one repaint, then restored before swapTrickCards, which
     * reads them. The sleep runs while this object's lock is held, so other synchronized handlers
     * wait until it ends.
     */
    public synchronized void showLastTrick() {
        if (trickCount == 0) {
            return;
        }

        if (phase != 5) {
            return;
        }

        int ai[] = new int[4];


        for (int i = 0; i < 4; i++) {
            ai[i] = seats[i].offset;
            seats[i].offset = 0;
        }

        gameCanvas.repaint();


        for (int j = 0; j < 4; j++) {
            seats[j].offset = ai[j];
        }


        swapTrickCards();
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();

        try {
            Thread.sleep(1000L);
        } catch (Exception exception) {
            System.out.println("OnLastTrick() e");

            exception.printStackTrace();
        }


        restoreTrickCards();
        gameCanvas.repaint();
    }

    /**
     * Saves the current trick into gameCanvas.ownCards and its per-side counts into scoreArray,
     * then loads trickCount cards per side from dealCards into trickCards. restoreTrickCards
     * reverses this using those saved counts.
     */
    public void swapTrickCards() {
        for (int i = 0; i < 4; i++) {

            for (int j = 0; j < seats[i].offset; j++) {

                gameCanvas.ownCards[i][j].setCardId(trickCards[i][j].getCardId());
                gameCanvas.ownCards[i][j].setPosition(trickCards[i][j].getX(), trickCards[i][j].getY());
                trickCards[i][j].setVisible(false);
            }


            gameCanvas.scoreArray[i] = seats[i].offset;
        }


        gameCanvas.repaint();

        for (int k = 0; k < 4; k++) {

            for (int l = 0; l < trickCount; l++) {

                trickCards[k][l].setCardId(gameCanvas.dealCards[k][l].getCardId());
                trickCards[k][l].setPosition(gameCanvas.dealCards[k][l].getX(), gameCanvas.dealCards[k][l].getY());
                trickCards[k][l].setVisible(true);
            }


            seats[k].offset = trickCount;
        }

    }

    /**
     * Hides the replayed cards and copies back each side's saved trick from ownCards, using
     * scoreArray as the counts. In phase 1 the counts stay at 0, so no trick is drawn.
     */
    public void restoreTrickCards() {
        for (int i = 0; i < 4; i++) {

            for (int j = 0; j < trickCount; j++) {
                trickCards[i][j].setVisible(false);
            }

        }


        for (int k = 0; k < 4; k++) {

            for (int l = 0; l < gameCanvas.scoreArray[k]; l++) {
                trickCards[k][l].setCardId(gameCanvas.ownCards[k][l].getCardId());
                trickCards[k][l].setPosition(gameCanvas.ownCards[k][l].getX(), gameCanvas.ownCards[k][l].getY());
                trickCards[k][l].setVisible(true);
            }

            if (1 == phase) {
                seats[k].offset = 0;
            } else {
                seats[k].offset = gameCanvas.scoreArray[k];
            }
        }

    }

    /**
     * Reads a type at offset 8 and a flag at offset 28, then text from offset 36 after the skipped
     * fields. Only type 0 is shown: a positive flag uses an OK dialog with id 1, and any other
     * value uses a plain dialog.
     */
    private boolean onNoticeMessage(ByteBuffer pByteBuffer) {
        int nIndex = 8;
        int i = pByteBuffer.getInt(nIndex);
        nIndex += 4;

        nIndex += 4;

        nIndex += 4;

        nIndex += 4;

        nIndex += 4;

        boolean flag = pByteBuffer.getInt(nIndex) > 0;
        nIndex += 4;

        nIndex += 4;

        if (i == 0) {
            if (flag) {
                gameCanvas.cursorVisible = false;
                (new ReconnectCanvas()).showOk("提示", pByteBuffer.getString(nIndex), gameCanvas, 1);
            } else {

                (new ReconnectCanvas()).showDialog("注意", pByteBuffer.getString(nIndex));
            }
        }

        return true;
    }
}
