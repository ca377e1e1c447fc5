/*
 * Runs one three-seat card table for a networked card game: incoming packets are routed by type
 * through onPacket into handlers that update the seat records, the hand, table and pile sprites,
 * and the canvas, and player actions are turned into fixed-layout packets queued on
 * view.game.connection. Seat index 1 stands for the local player throughout; localSeat maps a
 * server id to a seat by matching seats[i].level, and seatId maps back. The fields phase and
 * currentSeat gate the outgoing actions, and setPhase and setInteractive drive the canvas timer
 * and menu for each phase. classifyHand turns a set of cards into a numeric kind code,
 * compareHands ranks two sets by those codes, and cycleHint uses the same codes to build and cycle
 * through plays that beat the last pile. All sprite arrays must be filled before clearTable or any
 * card handler runs, because the constructor allocates none of them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CardTable implements PacketListener {

	private static final String TITLE_PROMPT = "\u63d0\u793a"; //"提示"

	/**
	 * Shown by onExitVote when the exit answer concerns the local player and is positive; the
	 * prepared 529 packet is then sent through flushPending or respondExit.
	 */
	private static final String CONFIRM_FORCE_EXIT = "\u6e38\u620f\u6b63\u5728\u8fdb\u884c\u4e2d\uff0c\u5982\u679c\u60a8\u73b0\u5728\u9000\u51fa\u5176\u4ed6\u73a9\u5bb6\u5c06\u65e0\u6cd5\u7ee7\u7eed\u8fdb\u884c\u6e38\u620f\u3002\n\u60a8\u4e00\u5b9a\u8981\u9000\u51fa\u672c\u6e38\u620f\u5417\uff1f"; //"游戏正在进行中，如果您现在退出其他玩家将无法继续进行游戏。\n您一定要退出本游戏吗？"

	/**
	 * Canvas that draws the table and owns the timer, buttons and hand panel; view.game also gives
	 * access to the connection, the player list and the spectating flag.
	 */
	private CardGameCanvas view;
	/**
	 * Three seat records; index 1 is the local player, and its level doubles as selfId.
	 */
	public Stats[] seats;
	/**
	 * Copied from view.game.spectating in initRound; while true, the send methods and setPhase
	 * skip their network and UI work.
	 */
	public boolean spectating;
	/**
	 * Set in initRound when the sprite sizes have a positive width, and consumed once by
	 * onWatchEnd to restore the buttons chosen by resumeStage.
	 */
	public boolean waitingAck;
	/**
	 * While true, the deal, turn and play handlers leave the tip on screen; onWatchEnd clears it.
	 */
	public boolean pendingExit;
	/**
	 * Phase codes seen here are 0, 1, 3, 5, 7 and 8; sendBid needs 5, while sendPlay, sendPass and
	 * cycleHint need 7, and setPhase turns 8 into 1.
	 */
	public int phase;
	/**
	 * 1 lets the next play be any valid form, 0 means sendPlay must beat lastPlayedCards;
	 * cycleHint only runs while it is 0 or less.
	 */
	public int roundState;
	/**
	 * Read from a turn-change packet and shown as the first part of statusText.
	 */
	public int roomNo;
	/**
	 * Local seat index whose turn it is; onCardsPlayed may store a raw negative value here when
	 * the packet gives no next seat.
	 */
	public int currentSeat;
	/**
	 * Server id of the seat that received the three extra cards, or -1 when none; lastMoverSeat
	 * holds the matching local seat.
	 */
	public int lastMoverId;
	public int lastMoverSeat;
	public int lastMoveId;
	public int roundNo;

	/**
	 * Built as roomNo, a letter and roundNo, for example "3X1", and redrawn in area 23.
	 */
	public String statusText;
	/**
	 * Passed to CardSprite.sortCards as the sort mode for the hand; the constructor replaces the
	 * initial 1 with the first profile value from the config.
	 */
	public int baseBet;

	/**
	 * Twenty hand slots; only a leading run of enabled slots counts as the hand, since
	 * collectFlagged stops at the first disabled one.
	 */
	public CardSprite[] handCards;
	public CardSprite[] tableCards;
	/**
	 * One pile of 20 sprites per seat, holding that seat's last play or, after settlement, its
	 * remaining cards.
	 */
	public CardSprite[][] seatCards;

	private int playerCount;
	/**
	 * Server id of seat 1, taken in resetTable and written into every outgoing action packet.
	 */
	private int selfId;
	/**
	 * Number of cards in the deal, derived from the deal packet's length field.
	 */
	private int cardCount;
	private long lastPingTime;
	/**
	 * Incremented by sendHeartbeat and reset to zero by clearTable.
	 */
	public int requestCount;

	/**
	 * Records which action buttons onWatchEnd should restore: 1 the call button, 2 the play
	 * buttons, 3 the pass buttons, 0 none.
	 */
	private int resumeStage;
	/**
	 * While true, the next cycleHint rebuilds its option list from scratch instead of stepping to
	 * the next stored option.
	 */
	private boolean awaitingPlay;
	/**
	 * Points at the pile row of the seat that made the last non-empty play, not at a copy, so
	 * later writes to that row change what it holds.
	 */
	private CardSprite[] lastPlayedCards;
	private int lastPlayedCount;

	/**
	 * Seat that made the last non-empty play; when the turn passes back to it after passes,
	 * roundState returns to 1.
	 */
	private int leadSeat;
	/**
	 * Set from message 0x217 and reset by the idle and settlement paths; hasBid reports whether it
	 * is above zero.
	 */
	private int bidLevel;

	/**
	 * Reply packet of 20 bytes built by onExitPrompt or onExitVote and held until respondExit or
	 * flushPending queues it and clears this field.
	 */
	private DataBuffer pendingPacket;

	/**
	 * Copy of a 0x225 packet whose int at offset 8 was 0, read and dropped by applyPending.
	 */
	private DataBuffer optionPacket;

	/**
	 * Number of valid entries in hintOptions, at most 17; hintIndex is the entry last shown, -1
	 * right after a rebuild.
	 */
	private int optionCount;
	private PieceList[] hintOptions;
	private int hintIndex;
	/**
	 * The hand's leading enabled cards as gathered by collectFlagged; all hint selectors highlight
	 * within this array and its selectedCount.
	 */
	private CardSprite[] selectedCards;
	private int selectedCount;
	/**
	 * Raised hand cards gathered by collectCandidates for sendPlay.
	 */
	private CardSprite[] candidateCards;

	/**
	 * Filled by onSettlement with each seat's gain and new count, with settled set once they are
	 * valid.
	 */
	public int[] seatScores;
	public int[] seatTotals;
	public boolean settled;

	/**
	 * Horizontal step in pixels between card slots in the settlement layout.
	 */
	private byte cardSpacing;

	/**
	 * Seat 1 starts as both leader and current seat, and all move markers start at -1; the 17 hint
	 * lists match the cap in addHintOption.
	 */
	public CardTable(CardGameCanvas view) {
		seatScores = new int[3];
		seatTotals = new int[3];
		statusText = "";
		baseBet = 1;
		resumeStage = 1;
		this.view = view;
		seats = new Stats[3];
		for (int i = 0; i < seats.length; i++) {
			seats[i] = new Stats();
		}
		roundNo = 1;
		leadSeat = 1;
		currentSeat = 1;
		baseBet = UiUtils.config.profileData[0];
		lastMoverId = -1;
		lastMoverSeat = -1;
		lastMoveId = -1;
		bidLevel = 1;
		selectedCards = new CardSprite[20];
		candidateCards = new CardSprite[20];
		awaitingPlay = true;
		hintOptions = new PieceList[17];
		for (int i = 0; i < 17; i++) {
			hintOptions[i] = new PieceList();
		}
		cardSpacing = 11;
	}

	/**
	 * Reads the player count from offset 12 of the game's pending packet and copies the first
	 * three entries of view.game.players into the seats, resetting each seat's count and value.
	 * Returns the player count.
	 */
	public final synchronized int initRound(SpriteSizes sizes) {
		lastPingTime = System.currentTimeMillis();

		int i2 = 0;
		playerCount = view.game.pendingPacket.readInt(12);

		int tally = 0;
		int tally2 = 0;
		int tally3 = 0;
		boolean[] flags = new boolean[4];
		for (int i = 0; i < playerCount; i++) {
			flags[i] = false;
		}

		for (int i = 0; i < 3; i++) {
			// Each seat's level takes the player's weight, and localSeat later matches server ids
			// against it, so this mapping decides every seat lookup.
			seats[i].level = view.game.players[i].weight;
			seats[i].label = view.game.players[i].title;
			seats[i].count = 0;
			seats[i].updateCountText();
			seats[i].total = view.game.players[i].attack;
			seats[i].value = 1;
			seats[i].bonus = view.game.players[i].level;
			seats[i].detail = view.game.players[i];
		}

		spectating = view.game.spectating;
		if (sizes.width > 0) {
			waitingAck = true;
		}
		// A spectator starts with pendingExit set and the tip shown, so the deal handlers keep the
		// tip up until onWatchEnd runs.
		pendingExit = view.game.spectating;
		if (pendingExit) {
			view.setTipVisible(true);
		}
		return playerCount;
	}

	/**
	 * Makes seat 1 lead and take the turn, takes selfId from seat 1, enters phase 1 and then sends
	 * the ready state, which is 1 when sound is on in the config and 0 otherwise.
	 */
	public final void resetTable() {
		leadSeat = 1;
		currentSeat = 1;
		for (int i = 0; i < seats.length; i++) {
			seats[i].scoreText = "0";
		}
		selfId = seats[1].level;
		setPhase(1);
		sendReady(UiUtils.config.soundOn ? 1 : 0);
	}

	/**
	 * Does nothing for spectators or when seat 1's rank already equals the value, so repeated
	 * calls with the same value queue one packet; the rank is updated before sending.
	 */
	public final void sendReady(int ready) {
		if (spectating) {
			return;
		}
		if (seats[1].rank == ready) {
			return;
		}
		seats[1].rank = ready;
		DataBuffer packet;
		(packet = new DataBuffer(20)).writeInt(0, 532);
		packet.writeInt(4, 12);
		packet.writeShort(8, (short)selfId);
		packet.writeInt(12, ready);
		view.game.connection.queueWrite(packet.bytes, 0, 20);
	}

	/**
	 * Unknown types return false; types 526, 527 and 0x217 are acted on but still return false
	 * because their handlers return nothing.
	 */
	public final boolean onPacket(int type, DataBuffer packet) {
		boolean handled = false;
		switch (type) {
		case -2147483126:
			handled = onExitResponse(packet);
			break;
		case -2147483110:
			handled = onTrusteeExit(packet);
			break;
		case -2147483109:
			handled = setSeatStatus(packet);
			break;
		case -2147483093:
			handled = onSeatStatusList(packet);
			break;
		case -2147409918:
			handled = onWatchEnd(packet);
			break;
		case 524:
			handled = onDealCards(packet);
			break;
		case 526:
			onExitPrompt(packet);
			break;
		case 527:
			onExitVote(packet);
			break;
		case 532:
			handled = onSeatInfo(packet);
			break;
		case 533:
			handled = onSettlement(packet);
			break;
		case 0x217:
			setBidState(packet);
			break;
		case 0x225:
			handled = onPendingPacket(packet);
			break;
		case 553:
			handled = onSeatStatus(packet, false);
			break;
		case 554:
			handled = onSeatStatus(packet, true);
			break;
		case 73736:
			handled = onTurnChanged(packet);
			break;
		case 73737:
			handled = onBottomCards(packet);
			break;
		case 73744:
			handled = onCardsPlayed(packet);
			break;
		}
		return handled;
	}

	/**
	 * The kind argument is not used; every notice goes to the same confirm dialog with the same
	 * fixed id.
	 */
	public final void onNotice(int kind, String text) {
		UiUtils.showConfirmDialog(TITLE_PROMPT, text, view, 20050225);
	}

	/**
	 * Spectators drop to phase 1 while players pass through phase 8, which setPhase turns into
	 * phase 1; the notice text differs between the two cases.
	 */
	public final void onNetworkError() {
		setPhase(spectating ? 1 : 8);
		String text;
		if (spectating) {
			text = "\u4e0e\u6e38\u620f\u670d\u52a1\u5668\u8fde\u63a5\u4e2d\u65ad,\u6e38\u620f\u7ed3\u675f!";
		} else {
			text = "\u4e0e\u6e38\u620f\u670d\u52a1\u5668\u8fde\u63a5\u4e2d\u65ad,\u5982\u679c\u6e38\u620f\u6ca1\u6709\u81ea\u52a8\u91cd\u65b0\u542f\u52a8,\u8bf7\u9000\u51fa\u6e38\u620f\u7acb\u5373\u91cd\u65b0\u8fdb\u5165,\u6e38\u620f\u53ef\u652f\u6301\u65ad\u7ebf\u7eed\u73a9!";
		}
		onNotice(0, text);
	}

	/**
	 * Sends a keep-alive once more than 59000 ms have passed since the last one; the timestamp
	 * moves on even when there is no connection, so the next try waits another full interval.
	 */
	public final void onTick(long now) {
		if (now - lastPingTime > 59000L) {
			if (view.game.connection != null) {
				view.game.connection.sendKeepAlive();
			}
			lastPingTime = now;
		}
		view.onClockTick(now);
	}

	/**
	 * Reads a mode int at 8, a flag short at 12 and a 20-byte name at 16; for a named seat not at
	 * bonus 17, mode 1 sets bonus to 16 when the flag is nonzero and to 1 otherwise. Every path
	 * returns true.
	 */
	private final boolean setSeatStatus(DataBuffer packet) {
		int unusedA = 0;
		int mode = packet.readInt(8);
		short flag = packet.readShort(12);
		int unusedB = 0;
		byte[] name = new byte[20];
		packet.readBytes(16, name, 20);
		int seat;
		if ((seat = findSeatByName(UiUtils.decodeString(name))) != -1 && seats[seat].bonus != 17) {
			if (1 == mode) {
				if (flag != 0) {
					seats[seat].bonus = 16;
				} else {
					seats[seat].bonus = 1;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * On mode 1 for the local non-spectating seat, the world is reset and the method returns at
	 * once; for other seats bonus becomes 17, which countTrustees counts. Any other mode shows an
	 * info dialog.
	 */
	private final boolean onTrusteeExit(DataBuffer packet) {
		int unusedA = 0;
		int mode = packet.readInt(8);
		byte[] name = new byte[20];
		packet.readBytes(12, name, 20);
		int seat = findSeatByName(UiUtils.decodeStringAt(name, 0));
		if (1 == mode) {
			if (seat == 1 && !spectating) {
				UiUtils.world.exiting = false;
				UiUtils.world.reset();
				return true;
			}
			seats[seat].bonus = 17;
		} else {
			DialogCanvas dialog = new DialogCanvas();
			dialog.showInfoThen("\u63d0\u793a", "\u6258\u7ba1\u9000\u51fa\u5931\u8d25, \u60a8\u4e0d\u80fd\u6258\u7ba1\u9000\u51fa!", view);
		}
		((Canvas)view).repaint();
		UiUtils.debugLog(3);
		return true;
	}

	/**
	 * Matches against each seat's detail.title, which initRound copies from the player title;
	 * returns -1 when no seat matches.
	 */
	public final int findSeatByName(String name) {
		for (int i = 0; i < 3; i++) {
			if (name.equals(seats[i].detail.title)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Acts for the local player when the turn runs out or is skipped: phase 1 sends an exit
	 * request and shows the hand, phase 5 on the player's turn sends bid 0, phase 7 on the
	 * player's turn passes. Other phases and spectators do nothing.
	 */
	public final void advancePhase() {
		if (spectating) {
			return;
		}
		if (phase == 1) {
			requestExit();
			view.showHand();
			return;
		}
		if (phase == 5) {
			if (currentSeat == 1) {
				sendBid(0);
				view.focusButton(0);
			}
			return;
		}
		if (phase == 7) {
			if (currentSeat == 1) {
				sendPass();
				view.focusButton(0);
			}
			return;
		}
	}

	/**
	 * The argument is not used; resetToIdle repeats these field resets and also hides the pass
	 * buttons and clears the table.
	 */
	public final void resetGame(boolean z) {
		phase = 0;
		bidLevel = 1;
		waitingAck = false;
		resumeStage = 1;
		pendingExit = false;
		setInteractive(false);
		resetToIdle();
	}

	/**
	 * Spectators only get the phase recorded. For others the clock stops, restarts for phases 1
	 * and 3, and the menu is told the phase. Phase 8 runs setPhase(1) first, so the field ends at
	 * 1 and the menu hears 1 and then 8.
	 */
	private final void setPhase(int phase) {
		this.phase = phase;
		if (spectating) {
			return;
		}
		setInteractive(false);
		switch (phase) {
		case 1:
			view.setTimerSeat(1);
			setInteractive(true);
			break;
		case 3:
			setInteractive(true);
			break;
		case 5:
			// Reaching the call phase on the player's own turn means a rejoin should restore the
			// play buttons.
			if (currentSeat == 1) {
				resumeStage = 2;
			}
			break;
		case 8:
			setPhase(1);
			break;
		}
		view.onMenuCommand(phase);
	}

	/**
	 * True restarts and runs the canvas clock, false pauses it; both redraw area 30.
	 */
	private final void setInteractive(boolean clockRunning) {
		if (clockRunning) {
			view.resetClock();
			view.timerRunning = true;
		} else {
			view.pauseClock();
			view.timerRunning = false;
		}
		view.repaintArea(30);
	}

	/**
	 * Stops the clock, then queues a 64-byte packet with type at 0, 52 at 4, the self id at 12 and
	 * seat 1's rank at 60; returns whether it was queued.
	 */
	public final boolean requestExit() {
		setInteractive(false);
		DataBuffer packet;
		(packet = new DataBuffer(64)).writeInt(12, selfId);
		packet.writeInt(60, seats[1].rank);
		packet.writeInt(0, -2147483126);
		packet.writeInt(4, 52);
		boolean sent;
		return sent = view.game.connection.queueWrite(packet.bytes, 0, 64);
	}

	/**
	 * Sets the named seat's value to 2. For seat 1 it also clears the table and settlement and
	 * moves the seat-1 timer left of centre: with avatarW 40 the x is (240 - 40) / 2 - 20 = 80.
	 * Other seats only redraw their own panel.
	 */
	public final synchronized boolean onExitResponse(DataBuffer packet) {
		int seat = localSeat(packet.readInt(12));
		seats[seat].value = 2;
		// Seat panels map to redraw areas 12 for seat 1, 11 for seat 0 and 10 for seat 2; the same
		// mapping recurs below.
		int focus = 1 == seat ? 12 : 0 == seat ? 11 : 10;
		if (1 == seat) {
			resumeStage = 0;
			clearTable();
			settled = false;
			view.timerPositions[1].setPosition((240 - CardGameCanvas.avatarW) / 2 - 20, view.seatPositions[1].y);
			view.repaintArea(-1);
		} else {
			view.repaintArea(focus);
		}
		return true;
	}

	public final void resetToIdle() {
		phase = 0;
		bidLevel = 1;
		waitingAck = false;
		resumeStage = 1;
		pendingExit = false;
		setInteractive(false);
		view.setPassButtons(false);
		clearTable();
	}

	/**
	 * Blanks table, pile and hand sprites with card id 54, disables piles, and sets each seat's
	 * score to 17; seatCards is walked as three rows of 20, so it must have that shape.
	 */
	public final void clearTable() {
		lastMoverSeat = -1;
		lastMoverId = -1;
		roomNo = 0;
		roundNo = 1;
		lastMoveId = -1;
		roundState = 0;
		requestCount = 0;
		for (int i = 0; i < tableCards.length; i++) {
			tableCards[i].setCardId(54);
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 20; j++) {
				seatCards[i][j].enabled = false;
				seatCards[i][j].setCardId(54);
			}
		}
		for (int i = 0; i < 20; i++) {
			handCards[i].setCardId(54);
			handCards[i].setFaceUp(false);
			// Only the first 17 hand slots stay enabled; the last three are held for the extra
			// cards that onBottomCards places at indices 17 to 19.
			handCards[i].enabled = i < 17;
		}
		for (int i = 0; i < seats.length; i++) {
			seats[i].score = 17;
		}
		view.layoutHand();
		view.repaintArea(0);
	}

	/**
	 * Handles a deal: stores each player's count and rank, loads the local hand, sorts and lays it
	 * out, then enters phase 5 with the turn seat read from offset 48. Returns false, with no seat
	 * changes, when the card count is out of range.
	 */
	private final boolean onDealCards(DataBuffer packet) {
		bidLevel = 0;
		if (!pendingExit) {
			view.refreshState();
			view.setTipVisible(false);
		}
		resumeStage = 0;

		// The length field plus 8 is the packet's total size, and cards follow a 56-byte header: a
		// length field of 65 gives 73 - 56 = 17 cards.
		cardCount = packet.readInt(4) + 8 - 56;
		if (cardCount < 0 || cardCount > handCards.length) {
			return false;
		}

		for (int i = 0; i < playerCount; i++) {
			int seat = localSeat(i);
			// Per player i, the count is read at 24 + 4i and the rank at 8 + 4i, with i itself
			// used as the server id for the seat lookup.
			seats[seat].count = packet.readInt(24 + i * 4);
			seats[seat].rank = packet.readInt(8 + i * 4);
			seats[seat].score = 17;
			seats[seat].updateCountText();
			seats[seat].updateScoreText();
			seats[seat].value = 1;
		}

		int offset = 56;
		for (int i2 = 0; i2 < playerCount; i2++) {
			// Every seat's score becomes the card count before sortHand runs, which matters
			// because sortHand sorts seats[1].score cards.
			seats[i2].score = cardCount;
			seats[i2].updateScoreText();
			if (1 == i2) {
				for (int i3 = 0; i3 < cardCount; i3++) {
					// Only seat 1's turn through the loop reads cards, one signed byte each,
					// starting at offset 56; other seats' cards stay hidden.
					byte cardByte = packet.readByte(offset++);
					CardSprite card;
					(card = handCards[i3]).setCardId(cardByte);
					card.enabled = true;
					card.setFaceUp(false);
					card.focusable = !spectating;
				}
			}
		}
		view.handPanel.refreshLayout();
		sortHand();
		view.layoutHand();
		collectFlagged();

		roomNo = 0;
		roundState = 1;
		currentSeat = localSeat(packet.readInt(48));
		view.repaintArea(10);
		view.repaintArea(11);
		view.repaintArea(12);
		view.repaintArea(20);
		view.repaintArea(21);
		view.repaintArea(22);
		view.busy = false;
		setPhase(5);
		view.setTimerSeat(currentSeat);
		setInteractive(true);
		return true;
	}

	/**
	 * Only on the player's own turn in phase 5; the 24-byte packet has type 73736, length 16, -1
	 * at offsets 8 and 16, and the bid at 12. The tip appears once the packet is queued.
	 */
	public final boolean sendBid(int bid) {
		if (1 == currentSeat && 5 == phase) {
			DataBuffer packet;
			(packet = new DataBuffer(24)).writeInt(0, 73736);
			packet.writeInt(4, 16);
			packet.writeInt(16, -1);
			packet.writeInt(8, -1);
			packet.writeInt(12, bid);
			boolean sent;
			if (sent = view.game.connection.queueWrite(packet.bytes, 0, 24)) {
				view.setTipVisible(true);
			}
			return sent;
		}
		return false;
	}

	/**
	 * A non-negative turn seat at offset 8 keeps the table in phase 5 with that seat to act. A
	 * negative one ends that phase: the seat read at offset 16 gets the turn in phase 7 and
	 * statusText is rebuilt from roomNo and roundNo.
	 */
	private final boolean onTurnChanged(DataBuffer packet) {
		view.refreshSound();
		setInteractive(false);
		roomNo = packet.readInt(12);
		lastMoveId = packet.readInt(20);
		int seatRaw = packet.readInt(16);
		int turnSeatRaw = packet.readInt(8);

		resumeStage = 0;
		if (turnSeatRaw >= 0) {
			currentSeat = localSeat(turnSeatRaw);
			switch (currentSeat) {
			case 0:
				view.repaintArea(2);
				break;
			case 1:
				// If the local player must act now, a rejoin restores the play buttons.
				resumeStage = 2;
				view.repaintArea(4);
				break;
			case 2:
				view.repaintArea(2);
				break;
			}
			setPhase(5);
			view.setTimerSeat(currentSeat);
			setInteractive(true);
		} else {
			setInteractive(false);
			currentSeat = localSeat(seatRaw);
			if (1 == currentSeat && !spectating && !pendingExit) {
				view.setTipVisible(false);
			}
			if (1 == currentSeat && !spectating) {
				// Opening the play phase on the local turn means a rejoin restores the pass
				// buttons.
				resumeStage = 3;
			}
			setPhase(7);
			statusText = new StringBuffer().append(roomNo).append("X").append(roundNo).toString();
			view.repaintArea(23);
			view.setTimerSeat(currentSeat);
			setInteractive(true);
			view.repaintArea(2);
			view.repaintArea(4);
		}
		return true;
	}

	/**
	 * Accepts exactly three cards and returns false otherwise. The three ints from offset 16 fill
	 * tableCards[0..2] and the receiving seat's score grows by 3; if the receiver is the local
	 * player, the same three ids are read again into hand slots 17 to 19.
	 */
	private final synchronized boolean onBottomCards(DataBuffer packet) {
		int count;
		if ((count = packet.readInt(8)) != 3) {
			return false;
		}
		lastMoverId = packet.readInt(12);
		lastMoverSeat = localSeat(lastMoverId);
		int offset = 16;
		for (int i = 0; i < count; i++) {
			int cardId = packet.readInt(offset);
			tableCards[i].setCardId(cardId);
			offset += 4;
		}
		int handOffset = 16;
		int seat = localSeat(lastMoverId);
		seats[seat].score += count;
		seats[seat].updateScoreText();
		if (selfId == lastMoverId) {
			int k = 0;
			while (k < count) {
				// the extra cards go after the 17 dealt ones
				CardSprite card = handCards[17 + k];
				int cardId = packet.readInt(handOffset);
				// A spectator watching seat 1 with rank 0 gets card id 54 in place of the real id.
				if (seats[seat].rank == 0 && spectating) {
					card.setCardId(54);
				} else {
					card.setCardId(cardId);
				}
				card.setFaceUp(false);
				card.focusable = !spectating;
				card.enabled = true;
				k++;
				handOffset += 4;
			}
			sortHand();
			view.layoutHand();
			collectFlagged();
			// After taking the extra cards the receiver leads with no card to beat.
			roundState = 1;
			if (!spectating) {
				view.showHand();
			}
		}
		view.repaintArea(1);
		int focus = 1 == seat ? 12 : 0 == seat ? 11 : 10;
		view.repaintArea(focus);
		return true;
	}

	/**
	 * Checks, in order, that a card is raised, that the raised set forms a known kind, and, when
	 * roundState is 0, that it beats the last pile; each failure shows a dialog and returns false
	 * with nothing sent.
	 */
	public final boolean sendPlay() {
		if (1 == currentSeat && 7 == phase) {
			awaitingPlay = true;
			int chosen = collectCandidates();
			if (0 == chosen) {
				DialogCanvas dialog = new DialogCanvas();
				dialog.showInfo("\u51fa\u724c\u9519\u8bef", "\u51fa\u724c\u65f6\u6ca1\u6709\u9009\u62e9\u724c");
				return false;
			}
			// classifyHand sorts candidateCards and, for a five-card pair plus triple, swaps the
			// card ids so the triple comes first.
			if (0 == classifyHand(candidateCards, chosen)) {
				DialogCanvas dialog = new DialogCanvas();
				dialog.showInfo("\u51fa\u724c\u9519\u8bef",
					"\u51fa\u724c\u9519\u8bef,\u8bf7\u9605\u8bfb\u51fa\u724c\u89c4\u5219!");
				return false;
			}
			if (0 == roundState && compareHands(candidateCards, chosen, lastPlayedCards, lastPlayedCount) <= 0) {
				DialogCanvas dialog = new DialogCanvas();
				dialog.showInfo("\u51fa\u724c\u9519\u8bef",
					"\u51fa\u724c\u9519\u8bef,\u60a8\u5fc5\u987b\u51fa\u6bd4\u4e0a\u5bb6\u66f4\u5927\u7684\u724c!");
				return false;
			}
			setInteractive(false);
			int written = 0;
			int raised = 0;
			for (int i = 0; i < handCards.length; i++) {
				if (handCards[i].faceUp && handCards[i].enabled) {
					raised++;
				}
			}
			DataBuffer packet;
			(packet = new DataBuffer(24 + raised * 4)).writeInt(8, selfId);
			packet.writeInt(12, -1);
			packet.writeInt(16, raised);
			packet.writeInt(20, 0);
			packet.writeInt(0, 73744);
			packet.writeInt(4, 16 + raised * 4);
			// Ids are written walking the hand from the highest slot down, using the same
			// raised-and-enabled test as the count, so written ends equal to raised.
			for (int i = handCards.length - 1; i >= 0; i--) {
				if (handCards[i].enabled && handCards[i].faceUp) {
					packet.writeInt(24 + written * 4, handCards[i].cardId);
					written++;
				}
			}
			boolean sent;
			if (sent = view.game.connection.queueWrite(packet.bytes, 0, 24 + raised * 4)) {
				view.setTipVisible(true);
				for (int i = 5; i < 8; i++) {
					view.actionButtons[i].enabled = false;
				}
				return sent;
			}
			return sent;
		}
		return false;
	}

	/**
	 * Applies one seat's play or pass: removes played cards from the local hand, fills that seat's
	 * pile, records the last play, decides whether the next player leads freely, clears the next
	 * seat's old pile and opens phase 7 for the next seat. Counts above 20 are rejected with
	 * false.
	 */
	public final synchronized boolean onCardsPlayed(DataBuffer packet) {
		int playArea = 0;
		int nextArea = 0;
		int releaseArea = 0;
		setInteractive(false);
		resumeStage = 0;
		awaitingPlay = true;
		int seat = localSeat(packet.readInt(8));
		int count;
		if ((count = packet.readInt(16)) > 20) {
			return false;
		}
		if (count > 0) {
			view.refreshSound();
		}
		if (0 == count && 1 == seat && !spectating) {
			view.focusButton(0);
		}
		if (1 == seat && !spectating && !pendingExit) {
			view.setTipVisible(false);
		}
		int nextSeatRaw = packet.readInt(12);
		int round = packet.readInt(20);
		// The round number rides on every play packet; statusText is rebuilt only when it changes.
		if (roundNo != round) {
			roundNo = round;
			statusText = new StringBuffer().append(roomNo).append("x").append(roundNo).toString();
			view.repaintArea(23);
		}
		if (count > 0) {
			seats[seat].score -= count;
			seats[seat].updateScoreText();
			if (1 == seat) {
				if (!spectating || seats[seat].rank > 0) {
					for (int k = 0; k < count; k++) {
						// Each played id is found in the hand; the first id not found stops the
						// removal for the rest.
						int cardIndex = findCardIndex(packet.readInt(24 + k * 4));
						if (-1 == cardIndex) {
							break;
						}
						int last;
						// Finds the last enabled slot before this card is disabled, so the swap
						// below keeps the enabled cards in one block at the front, which
						// collectFlagged needs. With five enabled cards, playing slot 1 swaps it
						// with slot 4.
						for (last = handCards.length - 1; last >= 0 && !handCards[last].enabled; last--) {
						}
						handCards[cardIndex].enabled = false;
						handCards[cardIndex].setFaceUp(false);
						// move the played card behind the cards still in hand
						if (last >= 0 && last > cardIndex) {
							CardSprite card = handCards[cardIndex];
							handCards[cardIndex] = handCards[last];
							handCards[last] = card;
						}
					}
				} else if (spectating && seats[seat].rank == 0) {
					int k = handCards.length - 1;
					int removed = 0;
					for (; k >= 0; k--) {
						if (handCards[k].enabled) {
							handCards[k].enabled = false;
							removed++;
						}
						if (removed == count) {
							break;
						}
					}
				}
				sortHand();
				view.layoutHand();
				collectFlagged();
			}
		}
		CardSprite[] played = seatCards[seat];
		int nextSeat;
		// Next seat wraps from 2 back to 0.
		if ((nextSeat = seat + 1) >= 3) {
			nextSeat = 0;
		}
		CardSprite[] nextPlayed = seatCards[nextSeat];
		switch (seat) {
		case 0:
			playArea = 2;
			nextArea = 3;
			releaseArea = 21;
			break;
		case 1:
			playArea = 3;
			nextArea = 2;
			releaseArea = 22;
			break;
		case 2:
			playArea = 2;
			nextArea = 2;
			releaseArea = 20;
			break;
		}
		if (count > 0) {
			view.repaintArea(releaseArea);
		}
		for (int k = 0; k < count; k++) {
			int cardId = packet.readInt(24 + k * 4);
			played[k].setCardId(cardId);
			played[k].enabled = true;
		}
		for (int k = count; k < 20; k++) {
			played[k].enabled = false;
		}
		if (count > 0) {
			sortCards(played, count);
			view.layoutPile(seat);
			lastPlayedCount = count;
			lastPlayedCards = played;
			view.repaintArea(playArea);
			// When the two played cards both have suit 52 or above, the canvas is painted at once
			// and the thread waits 100 ms.
			if (2 == count && containsNoJoker(lastPlayedCards, 2)) {
				((Canvas)view).serviceRepaints();
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
		}
		if (nextSeatRaw < 0) {
			currentSeat = nextSeatRaw;
		} else {
			currentSeat = localSeat(nextSeatRaw);
		}
		if (1 == currentSeat && count <= seats[1].score && containsNoJoker(lastPlayedCards, 2)) {
			resumeStage = 3;
		}
		// A pass that brings the turn back to the leader frees the next play: seat 2 plays, seats
		// 0 and 1 pass, the turn returns to seat 2 and roundState becomes 1.
		if (0 == count && 0 == roundState && leadSeat == currentSeat) {
			roundState = 1;
		} else {
			if (count > 0) {
				leadSeat = seat;
			}
			// Any non-empty play makes its seat the leader and, if the play was free, makes the
			// next one a must-beat again.
			if (roundState > 0 && count > 0) {
				roundState = 0;
			}
		}
		// The next seat's previous play is cleared before it acts.
		clearMarks(nextPlayed);
		view.repaintArea(nextArea);
		setPhase(7);
		// Collects garbage when free memory drops under 102400 bytes.
		if (Runtime.getRuntime().freeMemory() < 102400L) {
			System.gc();
		}
		view.setTimerSeat(currentSeat);
		setInteractive(true);
		return true;
	}

	/**
	 * Only on the player's own turn in phase 7; sends a 24-byte 73744 packet with card count 0.
	 * The tip is shown before queueing and hidden again if queueing fails, and any raised cards
	 * are lowered either way.
	 */
	public final boolean sendPass() {
		if (1 == currentSeat && 7 == phase) {
			setInteractive(false);
			awaitingPlay = true;
			DataBuffer packet;
			(packet = new DataBuffer(24)).writeInt(8, selfId);
			packet.writeInt(12, -1);
			packet.writeInt(16, 0);
			packet.writeInt(20, 0);
			packet.writeInt(0, 73744);
			packet.writeInt(4, 16);
			view.setTipVisible(true);
			boolean sent;
			if (sent = view.game.connection.queueWrite(packet.bytes, 0, 24)) {
				view.setPassButtons(false);
			} else {
				view.setTipVisible(false);
			}
			if (hasSelection()) {
				deselectAll(false);
			}
			return sent;
		}
		return false;
	}

	/**
	 * True when any enabled hand card is raised.
	 */
	public final boolean hasSelection() {
		for (int i = 0; i < handCards.length; i++) {
			if (handCards[i].enabled && handCards[i].faceUp) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When waitingAck is set it is cleared, the buttons recorded in resumeStage are shown again
	 * and an exit reply 0 is sent; in every case the tip is hidden and the hand panel enabled.
	 */
	private final synchronized boolean onWatchEnd(DataBuffer packet) {
		if (waitingAck) {
			waitingAck = false;
			System.out.println(new StringBuffer().append("OnWatchInfoEnd m_nProgress:").append(resumeStage).toString());
			switch (resumeStage) {
			case 1:
				view.setCallButton(true);
				break;
			case 2:
				view.setPlayButtons(true);
				break;
			case 3:
				view.setPassButtons(true);
				break;
			}
			sendExitReply(0);
		}
		pendingExit = false;
		view.setTipVisible(false);
		view.showHand();
		view.handPanel.enabled = true;
		view.repaintArea(0);
		return true;
	}

	/**
	 * Stores the rank int at offset 12 for the seat given as a short at 8. Only a spectator
	 * viewing seat 1 also loads that hand: a card count at 16 between 1 and 20, then one byte per
	 * card from offset 20; other cases return false after storing the rank.
	 */
	private final boolean onSeatInfo(DataBuffer packet) {
		int offset = 20;
		int seat = localSeat(packet.readShort(8));
		int count = packet.readInt(12);
		seats[seat].rank = count;

		if (spectating && seat == 1) {
			int limit = packet.readInt(16);
			if (0 == limit || limit > 20) {
				return false;
			}
			// Slots past the received count are blanked and disabled so the enabled cards stay at
			// the front.
			for (int i5 = limit; i5 < 20; i5++) {
				handCards[i5].setCardId(54);
				handCards[i5].enabled = false;
			}
			for (int i5 = 0; i5 < limit; i5++) {
				byte cardByte = packet.readByte(offset++);
				handCards[i5].setCardId(cardByte);
				handCards[i5].enabled = true;
			}
			// The hand is sorted only when the stored rank is positive.
			if (count > 0) {
				sortHand();
			}
			view.layoutHand();
			return true;
		}
		return false;
	}

	private final void setBidState(DataBuffer packet) {
		bidLevel = packet.readInt(8);
	}

	public final boolean isConnected() {
		return view.game.connection.serverReady;
	}

	public final boolean hasBid() {
		boolean has;
		return has = bidLevel > 0;
	}

	/**
	 * Queues a 16-byte message of type 526 with the self id and counts it in requestCount.
	 */
	public final void sendHeartbeat() {
		requestCount++;
		DataBuffer packet;
		(packet = new DataBuffer(16)).writeInt(0, 526);
		packet.writeInt(4, 8);
		packet.writeInt(8, selfId);
		view.game.connection.queueWrite(packet.bytes, 0, 16);
	}

	/**
	 * Keeps a 527 reply holding the self id, the count from offset 12 and an answer slot at 16
	 * that respondExit fills, then asks the user through dialog 3 naming the requesting seat.
	 */
	public final void onExitPrompt(DataBuffer packet) {
		int seat = localSeat(packet.readInt(8));
		int count = packet.readInt(12);
		pendingPacket = new DataBuffer(20);
		pendingPacket.writeInt(0, 527);
		pendingPacket.writeInt(4, 12);
		pendingPacket.writeInt(8, selfId);
		pendingPacket.writeInt(12, count);
		pendingPacket.writeInt(16, 0);
		String label = seats[seat].label;
		UiUtils.showDialog(TITLE_PROMPT,
			new StringBuffer().append("[").append(label).append("]").append("\u8bf7\u6c42\u9000\u51fa\u6e38\u620f,\u60a8\u662f\u5426\u540c\u610f?").toString(), //"请求退出游戏,您是否同意?"
			view, 3);
	}

	/**
	 * Sends the seat-1 label encoded into a 28-byte packet at offset 8.
	 */
	public final void sendPlayerName() {
		DataBuffer packet = new DataBuffer(28);
		packet.writeInt(0, 538);
		packet.writeInt(4, 20);
		byte[] bytes = UiUtils.encodeString(seats[1].label);
		packet.writeBytes(8, bytes, bytes.length);
		view.game.connection.queueWrite(packet.bytes, 0, 28);
	}

	/**
	 * Uses connection.sendPacket with -1, not queueWrite, and returns its result; the reply code
	 * sits at 8 and the seat-1 label at 12.
	 */
	public final boolean sendExitReply(int reply) {
		DataBuffer packet = new DataBuffer(32);
		packet.writeInt(0, 539);
		packet.writeInt(4, 24);
		packet.writeInt(8, reply);
		byte[] bytes = UiUtils.encodeString(seats[1].label);
		packet.writeBytes(12, bytes, bytes.length);
		return view.game.connection.sendPacket(packet, -1);
	}

	/**
	 * Writes 1 or 0 into the answer slot at offset 16 and queues the held packet once; later calls
	 * do nothing until a new packet is prepared.
	 */
	public final void respondExit(boolean agree) {
		if (pendingPacket != null) {
			pendingPacket.writeInt(16, agree ? 1 : 0);
			view.game.connection.queueWrite(pendingPacket.bytes, 0, 20);
			pendingPacket = null;
		}
	}

	/**
	 * An exit id of 0 is ignored. A positive answer for the local player prepares a 529 packet and
	 * asks for confirmation with dialog 5; an answer of 0 for any seat shows dialog 4 naming that
	 * seat.
	 */
	public final void onExitVote(DataBuffer packet) {
		int exitId = packet.readInt(12);
		if (exitId == 0) {
			return;
		}
		int seatRaw = packet.readInt(8);
		int answer = packet.readInt(16);
		if (seatRaw == selfId && answer > 0) {
			pendingPacket = new DataBuffer(20);
			pendingPacket.writeInt(0, 529);
			pendingPacket.writeInt(4, 12);
			pendingPacket.writeInt(8, selfId);
			pendingPacket.writeInt(12, exitId);
			pendingPacket.writeInt(16, 0);
			UiUtils.showDialog(TITLE_PROMPT, CONFIRM_FORCE_EXIT, view, 5);
			return;
		}
		if (0 == answer) {
			int seat = localSeat(seatRaw);
			String label = seats[seat].label;
			UiUtils.showDialog(TITLE_PROMPT,
				new StringBuffer().append("[").append(label).append("]").append("\u4e0d\u540c\u610f\u60a8\u7684\u9000\u51fa\u8bf7\u6c42\uff0c\u60a8\u662f\u5426\u8981\u6258\u7ba1\u9000\u51fa?").toString(), //"不同意您的退出请求，您是否要托管退出?"
				view, 4);
		}
	}

	/**
	 * Queues the held packet unchanged, so its answer slot keeps the 0 it was built with.
	 */
	public final void flushPending() {
		if (pendingPacket != null) {
			view.game.connection.queueWrite(pendingPacket.bytes, 0, 20);
			pendingPacket = null;
		}
	}

	/**
	 * Sets value 1 for message 554 and 4 for 553 on every seat whose label matches the 20-byte
	 * name at offset 8; seats without a label are skipped.
	 */
	private final boolean onSeatStatus(DataBuffer packet, boolean online) {
		String name = packet.readString(8, 20);
		for (int i = 0; i < seats.length; i++) {
			if (seats[i].label != null && name.compareTo(seats[i].label) == 0) {
				seats[i].value = online ? 1 : 4;
				int focus = 1 == i ? 12 : 0 == i ? 11 : 10;
				view.repaintArea(focus);
			}
		}
		return true;
	}

	/**
	 * Reads three records of 24 bytes from offset 20, each a name followed by an int at +20, and
	 * copies the int into the value of each matching seat.
	 */
	private final boolean onSeatStatusList(DataBuffer packet) {
		int offset = 20;
		for (int i3 = 0; i3 < 3; i3++) {
			String name = packet.readUtf(offset);
			for (int i4 = 0; i4 < seats.length; i4++) {
				if (name.compareTo(seats[i4].label) == 0) {
					seats[i4].value = packet.readInt(offset + 20);
					int focus = 1 == i4 ? 12 : 0 == i4 ? 11 : 10;
					view.repaintArea(focus);
				}
			}
			offset += 24;
		}
		return true;
	}

	/**
	 * A packet with 0 at offset 8 is kept for later; any other value applies the kept one.
	 */
	private final boolean onPendingPacket(DataBuffer packet) {
		if (0 == packet.readInt(8)) {
			optionPacket = packet.copy();
		} else {
			applyPending();
		}
		return true;
	}

	/**
	 * With no kept packet both values stay 0 and nothing happens. Otherwise a positive int at 24
	 * closes the connection and a positive int at 28 applies the game option.
	 */
	public final void applyPending() {
		int pendingSecs = 0;
		int pendingFlag = 0;
		if (optionPacket != null) {
			pendingSecs = optionPacket.readInt(24);
			pendingFlag = optionPacket.readInt(28);
			optionPacket = null;
		}
		if (pendingSecs > 0 && view.game.connection != null) {
			view.game.closeConnection();
		}
		if (pendingFlag > 0) {
			view.applyGameOption(false);
		}
	}

	/**
	 * Copies the leading block of enabled hand cards into selectedCards and stores their number in
	 * selectedCount; a disabled slot ends the block.
	 */
	private final int collectFlagged() {
		int count = 0;
		for (int i = 0; i < handCards.length && handCards[i].enabled; i++) {
			selectedCards[count++] = handCards[i];
		}
		if (0 == (selectedCount = count)) {
			return 0;
		}
		return count;
	}

	/**
	 * Unhighlights every gathered card; the selectors call this to drop a partial match before
	 * trying again.
	 */
	private final void refreshSelected() {
		for (int i = 0; i < selectedCount; i++) {
			selectedCards[i].unhighlight();
		}
	}

	/**
	 * Lowers every raised gathered card; raising marks a card for play, separate from the
	 * highlight that selectors use.
	 */
	private final void clearSelection() {
		for (int i = 0; i < selectedCount; i++) {
			if (selectedCards[i].faceUp) {
				selectedCards[i].setFaceUp(false);
			}
		}
		view.repaintArea(4);
	}

	/**
	 * Works only on the local turn in phase 7 while the pile must be beaten. The option list is
	 * rebuilt when awaitingPlay is set; each call then steps to the next option, wrapping to the
	 * first, and raises its cards. With no options at all it passes and returns false.
	 */
	public final boolean cycleHint() {
		CardSprite[] lastCards = lastPlayedCards;
		int lastCount = lastPlayedCount;
		int selCount = selectedCount;
		int unusedA = 0;

		if (1 == currentSeat && roundState <= 0 && 7 == phase) {
			if (awaitingPlay) {
				optionCount = 0;
				// Classifying the last pile also sorts it; each case below scans ranks in sorted
				// order, tries the selector for that form at each rank above the pile's top rank,
				// stores a match and skips the rest of that rank.
				int kind = classifyHand(lastCards, lastCount);
				sortCards(selectedCards, selectedCount);
				refreshSelected();
				switch (kind) {
				case 1: {
					int k = 0;
					while (k < selCount) {
						int rank;
						// A single is highlighted only long enough for addHintOption to copy it.
						if ((rank = selectedCards[k].rank) > lastCards[0].rank) {
							selectedCards[k].highlight();
							addHintOption(rank);
							selectedCards[k].unhighlight();
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 2: {
					int k = 0;
					while (k < selCount - 1) {
						int rank;
						// The run length is the pile size over the group size: a pile of six cards
						// in pairs asks for three pairs.
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectPairRun(k, rank, lastCount / 2)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 3: {
					int k = 0;
					while (k < selCount - 2) {
						int rank;
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectTripleRun(k, rank, lastCount / 3)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 4: {
					if (selCount < lastCount) {
						break;
					}
					int k = 0;
					while (k < selCount) {
						int rank = selectedCards[k].rank;
						// Straights use only cards with suit below 52, and selectSingles needs one
						// card of every rank in the run.
						if (selectedCards[k].suit < 52 && rank > lastCards[0].rank && selectSingles(k, rank, lastCount, -1)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 5: {
					int k = 0;
					while (k < selCount - 3) {
						int rank;
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectTripleKicker(k, rank, lastCount / 4)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 6: {
					int k = 0;
					while (k < selCount - 4) {
						int rank;
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectTripleKickerPairs(k, rank, lastCount / 5)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 7: {
					int k = 0;
					while (k < selCount - 4) {
						int rank;
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectFourSingles(k, rank, lastCount / 5)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 8: {
					int k = 0;
					while (k < selCount - 5) {
						int rank;
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectFourPairs(k, rank, lastCount / 6)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 9: {
					int k = 0;
					while (k < selCount - 5) {
						int rank;
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectPairsWithFour(k, rank, lastCount / 6)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 10: {
					int k = 0;
					while (k < selCount - 7) {
						int rank;
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectAirplaneWithWings(k, rank, lastCount / 8)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 11: {
					int k = 0;
					while (k < selCount - 6) {
						int rank;
						if ((rank = selectedCards[k].rank) > lastCards[0].rank && selectFourWithPairs(k, rank, lastCount / 7)) {
							addHintOption(rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
					break;
				}
				case 14: {
					int k = 0;
					while (k < selCount - 3) {
						int rank = selectedCards[k].rank;
						int groupSize;
						// An equal-rank group is kept when it has more cards than the pile, or the
						// same count and a higher rank: four 9s beat four 7s, and five 3s beat
						// four 7s.
						if ((groupSize = selectSameRankGroup(k, rank, 4)) <= lastCount && (groupSize != lastCount || rank <= lastCards[0].rank)) {
							k++;
							continue;
						}
						addHintOption(rank);
						for (; k < selCount && selectedCards[k].rank == rank; k++) {
						}
					}
					break;
				}
				case 15:
					markGroups(lastCards, selCount, 5);
					break;
				case 16:
					markGroups(lastCards, selCount, 6);
					break;
				case 17:
					markGroups(lastCards, selCount, 7);
					break;
				case 18:
					markGroups(lastCards, selCount, 8);
					break;
				}
				// bombs beat every ordinary hand
				if (kind < 14) {
					int k = 0;
					while (k < selCount) {
						int rank = selectedCards[k].rank;
						int groupSize;
						if ((groupSize = selectSameRankGroup(k, rank, 4)) >= 4) {
							// Groups found here get key groupSize * 100 + rank, so four cards of
							// rank 5 get key 405 and sort apart from the plain rank keys.
							addHintOption(groupSize * 100 + rank);
							for (; k < selCount && selectedCards[k].rank == rank; k++) {
							}
							continue;
						}
						k++;
					}
				}
				int jokers = 0;
				for (int k = 0; k < selCount; k++) {
					if (selectedCards[k].suit >= 52) {
						jokers++;
					}
				}
				// Exactly two cards with suit 52 or above add one more option, key 1000, holding
				// just those two.
				if (jokers == 2) {
					refreshSelected();
					for (int k = 0; k < selCount; k++) {
						if (selectedCards[k].suit >= 52) {
							selectedCards[k].highlight();
						}
					}
					addHintOption(1000);
				}
				// Options are sorted by PieceList.sort and hintIndex starts at -1, so the first
				// step shows entry 0.
				PieceList.sort(hintOptions, optionCount);
				hintIndex = -1;
				awaitingPlay = false;
			}
			if (0 == optionCount) {
				sendPass();
				return false;
			}
			if (++hintIndex >= optionCount) {
				hintIndex = 0;
			}
			clearSelection();
			markHintCards(hintOptions[hintIndex]);
			return true;
		}
		return false;
	}

	/**
	 * Same scan as the cases above for equal-rank groups of the given size; the loop bound count -
	 * size leaves out the last size positions as group starts.
	 */
	private final void markGroups(CardSprite[] cards, int count, int size) {
		int k = 0;
		while (k < count - size) {
			int rank;
			if ((rank = selectedCards[k].rank) > cards[0].rank && selectSameRankGroup(k, rank, size) > 0) {
				addHintOption(rank);
				for (; k < count && selectedCards[k].rank == rank; k++) {
				}
				continue;
			}
			k++;
		}
	}

	/**
	 * Raises each gathered card whose id appears in the option and returns how many were raised.
	 */
	private final int markHintCards(PieceList list) {
		int unusedA = 0;
		int unusedB = 0;
		int marked = 0;
		for (int i4 = 0; i4 < list.count; i4++) {
			int cardId = list.getItem(i4).cardId;
			for (int i5 = 0; i5 < selectedCount; i5++) {
				if (selectedCards[i5].cardId == cardId) {
					selectedCards[i5].setFaceUp(true);
					marked++;
				}
			}
		}
		return marked;
	}

	/**
	 * Disables cards from the start until it meets one already disabled, so it relies on enabled
	 * pile cards being at the front.
	 */
	public final void clearMarks(CardSprite[] cards) {
		for (int i = 0; i < cards.length; i++) {
			if (!cards[i].enabled) {
				return;
			}
			cards[i].enabled = false;
		}
	}

	/**
	 * Walks the hand from the highest slot down, collecting raised enabled cards, and sorts them
	 * when there are any.
	 */
	private final int collectCandidates() {
		int count = 0;
		for (int i = handCards.length - 1; i >= 0; i--) {
			if (handCards[i].faceUp && handCards[i].enabled) {
				candidateCards[count++] = handCards[i];
			}
		}
		if (count > 0) {
			sortCards(candidateCards, count);
		}
		return count;
	}

	public final void sortCards(CardSprite[] cards, int count) {
		CardSprite.sortCards(cards, count, 0);
	}

	/**
	 * Sorts as many hand slots as seat 1's score, so the score must equal the number of enabled
	 * cards for the whole hand to be sorted.
	 */
	public final void sortHand() {
		CardSprite.sortCards(handCards, seats[1].score, baseBet);
	}

	/**
	 * Sets every hand card's raised state to the argument; false lowers them all.
	 */
	public final void deselectAll(boolean z) {
		int unusedA = 0;
		for (int i = handCards.length - 1; i >= 0; i--) {
			handCards[i].setFaceUp(z);
		}
		view.repaintArea(4);
	}

	/**
	 * Compares only the low 16 bits of the id, since it is cast to short: an id of 65537 matches a
	 * level of 1. Returns -1 when no seat matches.
	 */
	public final int localSeat(int id) {
		for (int i = 0; i < 3; i++) {
			if (seats[i].level == (short)id) {
				return i;
			}
		}
		return -1;
	}

	public final int seatId(int seat) {
		if (seat >= 0 && seat < 3) {
			return seats[seat].level;
		}
		return -1;
	}

	/**
	 * Searches all 20 slots, disabled ones included, and returns the first slot with that id, or
	 * -1.
	 */
	private final int findCardIndex(int cardId) {
		for (int i = 0; i < handCards.length; i++) {
			if (handCards[i].cardId == cardId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * If any seat is in trustee state, the game option is applied and an alert shown with no
	 * scores read. Otherwise gains and remaining-card counts are read per seat, each seat's
	 * remaining cards are shown in three rows, scores are stored and the table is reset for the
	 * next deal.
	 */
	public final boolean onSettlement(DataBuffer packet) {
		int scoreSeat = 0;
		int[] gains = new int[4];
		if (countTrustees() > 0) {
			view.applyGameOption(true);
			UiUtils.showAlertScreen("\u63d0\u793a",
				"\u672c\u5c40\u6e38\u620f\u7ed3\u675f\u65f6\uff0c\u6709\u73a9\u5bb6\u5904\u4e8e\u6258\u7ba1\u72b6\u6001\uff0c\u6e38\u620f\u7ed3\u675f\u3002",
				view.game);
			return true;
		}
		int count = packet.readInt(8);
		int[] remaining = {0, 0, 0};
		for (int i = 0; i < count; i++) {
			int id = seatId(i);
			// For the seat with server id d, the gain is read at 32 + 4d and the remaining count
			// at 80 + 4d: id 2 reads offsets 40 and 88.
			gains[i] = packet.readInt(32 + id * 4);
			seats[i].count += gains[i];
			seats[i].updateCountText();
			remaining[i] = packet.readInt(48 + id * 4 + 16 + 16);
		}
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < seatCards[i].length; k++) {
				seatCards[i][k].enabled = false;
			}
		}
		// the cards left in each hand follow one seat after another
		int offset = 96;
		int row = 0;
		int col = 0;
		// Reads until the packet's end, its length field plus 8; a row ends when its column
		// reaches that row's remaining count minus 1, and the column then restarts at 0 on the
		// next row.
		while (offset < packet.readInt(4) + 8 && row < 3 && col < seatCards[row].length) {
			seatCards[row][col].setCardId(packet.readInt(offset));
			seatCards[row][col].enabled = true;
			if (col == remaining[localSeat(row)] - 1 && ++row < 3) {
				col = -1;
			}
			offset += 4;
			col++;
		}
		for (int i = 0; i < 3; i++) {
			int shown = 0;
			for (int k = 0; k < seatCards[i].length; k++) {
				if (seatCards[i][k].enabled) {
					shown++;
				}
			}
			// Each row is sorted over its enabled cards with sort mode 1.
			CardSprite.sortCards(seatCards[i], shown, 1);
		}
		bidLevel = 1;
		lastMoverSeat = -1;
		lastMoverId = -1;
		setInteractive(false);
		for (int i = 0; i < count; i++) {
			// Loop index 0 fills seat 0, index 1 seat 2 and index 2 seat 1.
			switch (i) {
			case 0:
				scoreSeat = 0;
				break;
			case 1:
				scoreSeat = 2;
				break;
			case 2:
				scoreSeat = 1;
				break;
			}
			seatScores[scoreSeat] = gains[scoreSeat];
			seatTotals[scoreSeat] = seats[scoreSeat].count;
		}
		settled = true;
		view.setPassButtons(false);
		view.setCallButton(!spectating);
		setPhase(spectating ? 1 : 8);
		currentSeat = 1;
		int top = 0;
		for (int i = 0; i < 3; i++) {
			// Row i starts at rowStartY + 1 + lineHeight + i * (cardH + 1 + lineHeight +
			// rowSpacing); with 20, 12, 30 and 4 row 1 starts at 80. Slots step by cardSpacing
			// even when disabled.
			top = view.rowStartY + 1 + SystemUtil.lineHeight + i * (view.cardH + 1 + SystemUtil.lineHeight + view.rowSpacing);
			int x = 2;
			for (int k = 0; k < seatCards[i].length; k++) {
				if (seatCards[i][k].enabled) {
					seatCards[i][k].setPosition(x, top);
				}
				x += cardSpacing;
			}
		}
		// Players get the first action button and the seat-1 timer placed one row height below the
		// last row.
		if (!view.game.spectating) {
			int y = top + (view.rowSpacing + view.cardH);
			view.actionButtons[0].setPosition(view.actionButtons[0].getX(), y);
			view.timerPositions[1].setPosition(view.actionButtons[0].getX() - 26, y);
		}
		for (int i = 0; i < handCards.length; i++) {
			handCards[i].enabled = false;
		}
		((Canvas)view).repaint();
		System.gc();
		return true;
	}

	/**
	 * Sorts the cards, then returns a kind code from the count and rank pattern: 1 single, 2 pair
	 * or pair run, 3 triple or triple run, 4 straight, 5 and 6 triple with extras, 7 to 11 groups
	 * of four with extras, 13 two cards with suit 52 or above, 14 and 15 four or five of one rank,
	 * 0 no valid form. Earlier checks win, so a five-card straight returns 4.
	 */
	private final int classifyHand(CardSprite[] cards, int count) {
		CardSprite.sortCards(cards, count, 0);
		if (1 == count) return 1;
		if (2 == count) {
			if (sameRankRun(cards, 0, 2)) {
				return 2;
			}
			if (containsNoJoker(cards, 2)) {
				return 13;
			}
			return 0;
		}
		if (3 == count) {
			if (sameRankRun(cards, 0, 3)) {
				return 3;
			}
			return 0;
		}
		if (4 == count) {
			if (sameRankRun(cards, 0, 4)) {
				return 14;
			}
			if (sameRankRun(cards, 0, 3)) {
				return 5;
			}
			return 0;
		}
		if (isStraight(cards, count)) {
			return 4;
		}
		if (5 == count) {
			if (sameRankRun(cards, 0, 5)) {
				return 15;
			}
			if (sameRankRun(cards, 0, 3) && sameRankRun(cards, 3, 2)) {
				return 6;
			}
			// A pair followed by a triple is rewritten so the triple comes first: ids p1, p2, t1,
			// t2, t3 become t1, t2, t3, p1, p2, matching the triple-then-pair layout that
			// compareHands reads.
			if (sameRankRun(cards, 0, 2) && sameRankRun(cards, 2, 3)) {
				int firstId = cards[0].cardId;
				int secondId = cards[1].cardId;
				for (int i = 0; i < 3; i++) {
					cards[i].setCardId(cards[i + 2].cardId);
				}
				for (int i = 3; i < 5; i++) {
					cards[i].setCardId(i == 3 ? firstId : secondId);
				}
				return 6;
			}
			if (sameRankRun(cards, 0, 4)) {
				return 7;
			}
			return 0;
		}
		if (6 == count && sameRankRun(cards, 0, 4) && sameRankRun(cards, 4, 2)) {
			return 9;
		}
		if (6 == count && sameRankRun(cards, 0, 4)) {
			return 8;
		}
		if (count == 7 && sameRankRun(cards, 0, 4) && sameRankRun(cards, 4, 2)) {
			return 11;
		}
		if (count == 8 && sameRankRun(cards, 0, 4) && sameRankRun(cards, 4, 2) && sameRankRun(cards, 6, 2)) {
			return 10;
		}
		if (isPairStraight(cards, count)) {
			return 2;
		}
		if (isTriplePairs(cards, count)) {
			return 6;
		}
		if (isTripleStraight(cards, count)) {
			return 3;
		}
		if (isTripleWithSingle(cards, count)) {
			return 5;
		}
		if (isFourWithSingles(cards, count)) {
			return 7;
		}
		if (isFourWithPairs(cards, count)) {
			return 9;
		}
		if (isFourStraight(cards, count)) {
			return 8;
		}
		if (isFourTwoPairs(cards, count)) {
			return 10;
		}
		if (isSpecialFormation(cards, count)) {
			return 11;
		}
		return 0;
	}

	/**
	 * Bounds are checked against the array length, not the count in use, so unused slots past the
	 * count can still take part.
	 */
	private final boolean sameRankRun(CardSprite[] cards, int start, int len) {
		if (start >= cards.length || start + len > cards.length) {
			return false;
		}
		int rank = cards[start].rank;
		for (int k = start + 1; k < start + len; k++) {
			if (cards[k].rank != rank) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when every one of the first count cards has suit 52 or above; a count of 0 gives
	 * true.
	 */
	private final boolean containsNoJoker(CardSprite[] cards, int count) {
		for (int i = 0; i < count; i++) {
			if (cards[i].suit < 52) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Needs five or more cards whose ranks fall by exactly one per card with none of rank 12:
	 * ranks 7, 6, 5, 4, 3 pass, and 12, 11, 10, 9, 8 fail on the first card.
	 */
	private final boolean isStraight(CardSprite[] cards, int count) {
		if (count < 5) {
			return false;
		}
		int rank = cards[0].rank;
		int i = 0;
		for (; i < count && rank == cards[i].rank; rank--, i++) {
			if (cards[i].rank == 12) {
				return false;
			}
		}
		if (i >= count) {
			return true;
		}
		return false;
	}

	private final boolean containsJoker(CardSprite[] cards, int count) {
		for (int i = 0; i < count; i++) {
			if (cards[i].suit >= 52) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts blocks of size equal-rank cards from the start and stops at the first block that
	 * fails; any block of rank 12 makes the result 0. Ranks 5, 5, 4, 4, 3, 3 with size 2 give 3.
	 */
	private final int countGroups(CardSprite[] cards, int count, int size) {
		int groups = 0;
		for (int k = 0; k < count; k += size) {
			if (!sameRankRun(cards, k, size)) {
				return groups;
			}
			if (cards[k].rank == 12) {
				return 0;
			}
			groups++;
		}
		return groups;
	}

	/**
	 * With pairs 0, every step-th card up to count must fall by one rank from the first; with
	 * pairs above 0 only the first pairs blocks are checked. For step 3 and pairs 2, cards 0 and 3
	 * must have ranks r and r - 1.
	 */
	private final boolean isConsecutiveRun(CardSprite[] cards, int count, int step, int pairs) {
		int rank = cards[0].rank;
		if (0 == pairs) {
			int k = 0;
			for (; k < count && cards[k].rank == rank; rank--, k += step) {
			}
			if (k >= count) {
				return true;
			}
			return false;
		}
		if (pairs > 0) {
			int k = 0;
			int j;
			for (j = 0; j < pairs; j++) {
				if (cards[k].rank != rank) {
					return false;
				}
				rank--;
				k += step;
			}
			if (j >= pairs) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Needs an even count of at least six with no suit above 51, in falling pairs such as 8, 8, 7,
	 * 7, 6, 6.
	 */
	private final boolean isPairStraight(CardSprite[] cards, int count) {
		if (count < 6) {
			return false;
		}
		if (count % 2 != 0) {
			return false;
		}
		if (containsJoker(cards, count)) {
			return false;
		}
		if (countGroups(cards, count, 2) == 0) {
			return false;
		}
		return isConsecutiveRun(cards, count, 2, 0);
	}

	private final boolean isTripleStraight(CardSprite[] cards, int count) {
		if (count < 6) {
			return false;
		}
		if (count % 3 != 0) {
			return false;
		}
		int groups;
		if ((groups = countGroups(cards, count, 3)) * 3 != count) {
			return false;
		}
		return isConsecutiveRun(cards, count, 3, 0);
	}

	/**
	 * Needs a multiple of four, eight or more, where the cards after the triples number as many as
	 * the triples: two triples then two other cards.
	 */
	private final boolean isTripleWithSingle(CardSprite[] cards, int count) {
		if (count < 8) {
			return false;
		}
		if (count % 4 != 0) {
			return false;
		}
		int groups = countGroups(cards, count, 3);
		if (count - groups * 3 != groups) {
			return false;
		}
		return isConsecutiveRun(cards, count, 3, groups);
	}

	/**
	 * Needs a multiple of five, ten or more: g triples with falling ranks, then g pairs starting
	 * at index 3g, for example indices 6 and 8 when g is 2.
	 */
	private final boolean isTriplePairs(CardSprite[] cards, int count) {
		if (count < 10) {
			return false;
		}
		if (count % 5 != 0) {
			return false;
		}
		int groups = countGroups(cards, count, 3);
		if ((count - groups * 3) / 2 != groups) {
			return false;
		}
		if (isConsecutiveRun(cards, count, 3, groups)) {
			for (int k = 0; k < groups; k++) {
				if (!sameRankRun(cards, 3 * groups + 2 * k, 2)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Needs a multiple of five, ten or more, made of g fours with falling ranks and then g other
	 * cards.
	 */
	private final boolean isFourWithSingles(CardSprite[] cards, int count) {
		if (count < 10) {
			return false;
		}
		if (count % 5 != 0) {
			return false;
		}
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != groups) {
			return false;
		}
		return isConsecutiveRun(cards, count, 4, groups);
	}

	/**
	 * Needs a multiple of six, twelve or more: g fours with falling ranks and then g pairs
	 * starting at index 4g.
	 */
	private final boolean isFourWithPairs(CardSprite[] cards, int count) {
		if (count < 12) {
			return false;
		}
		if (count % 6 != 0) {
			return false;
		}
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != 2 * groups) {
			return false;
		}
		if (isConsecutiveRun(cards, count, 4, groups)) {
			for (int k = 0; k < groups; k++) {
				if (!sameRankRun(cards, 4 * groups + 2 * k, 2)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same count and run test as isFourWithPairs without checking the extra cards; classifyHand
	 * tries the pair version first.
	 */
	private final boolean isFourStraight(CardSprite[] cards, int count) {
		if (count < 12) {
			return false;
		}
		if (count % 6 != 0) {
			return false;
		}
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != 2 * groups) {
			return false;
		}
		return isConsecutiveRun(cards, count, 4, groups);
	}

	/**
	 * Needs a multiple of eight, sixteen or more: g fours with falling ranks and then 2g pairs.
	 */
	private final boolean isFourTwoPairs(CardSprite[] cards, int count) {
		if (count < 16) {
			return false;
		}
		if (count % 8 != 0) {
			return false;
		}
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != 4 * groups) {
			return false;
		}
		if (isConsecutiveRun(cards, count, 4, groups)) {
			for (int k = 0; k < 2 * groups; k++) {
				if (!sameRankRun(cards, 4 * groups + 2 * k, 2)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Needs a multiple of seven, fourteen or more: g fours with falling ranks and 3g extra cards,
	 * of which the first 2g must form g pairs.
	 */
	private final boolean isSpecialFormation(CardSprite[] cards, int count) {
		if (count < 14) {
			return false;
		}
		if (count % 7 != 0) {
			return false;
		}
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != 3 * groups) {
			return false;
		}
		if (isConsecutiveRun(cards, count, 4, groups)) {
			for (int k = 0; k < groups; k++) {
				if (!sameRankRun(cards, 4 * groups + 2 * k, 2)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Stores the currently highlighted gathered cards, in their order, as a new option with the
	 * given key. Returns false when 17 options already exist or nothing is highlighted.
	 */
	private final boolean addHintOption(int key) {
		int unusedA = 0;
		if (optionCount >= 17) {
			return false;
		}
		int highlightedCount = 0;
		for (int k = 0; k < selectedCount; k++) {
			if (selectedCards[k].highlighted) {
				highlightedCount++;
			}
		}
		if (highlightedCount == 0) {
			return false;
		}
		hintOptions[optionCount].allocate(highlightedCount);
		hintOptions[optionCount].count = highlightedCount;
		hintOptions[optionCount].key = key;
		int idx = 0;
		for (int k = 0; k < selectedCount; k++) {
			if (selectedCards[k].highlighted) {
				hintOptions[optionCount].addItem(idx++, selectedCards[k]);
			}
		}
		optionCount++;
		return true;
	}

	/**
	 * Returns 0 unless the size cards from start share the rank. On a match all highlights are
	 * cleared; a mode of 1 highlights this group and returns 1, any other mode is returned as the
	 * run length for selectRunCards.
	 */
	private final int checkGroup(int start, int rank, int mode, int size) {
		int mismatch = 0;
		for (int k = 1; k < size; k++) {
			if (selectedCards[start + k].rank != rank) {
				mismatch = 1;
			}
		}
		if (mismatch != 0) {
			return 0;
		}
		refreshSelected();
		if (mode == 1) {
			for (int k = 0; k < size; k++) {
				selectedCards[start + k].highlight();
			}
			return 1;
		}
		return mode;
	}

	/**
	 * For each group of at least size equal-rank cards, skipping rank 12, highlights the first
	 * size cards when the rank lies from high - length + 1 to high, and succeeds only if every
	 * rank in that span was found: high 9, length 3, size 2 needs pairs of 9, 8 and 7. On failure
	 * all highlights are cleared.
	 */
	private final boolean selectRunCards(int high, int length, int size) {
		int mismatch = 0;
		int lowest;
		if ((lowest = high - length + 1) < 0) {
			return false;
		}
		boolean[] zs = new boolean[17];
		for (int k = 0; k < length; k++) {
			zs[k] = false;
		}
		for (int k = 0; k < selectedCount - size + 1; ) {
			mismatch = 0;
			for (int t = 0; t < size - 1; t++) {
				if (selectedCards[k].rank != selectedCards[k + t + 1].rank) {
					mismatch = 1;
					break;
				}
			}
			if (mismatch != 0) {
				k++;
				continue;
			}
			int off = high - selectedCards[k].rank;
			if (selectedCards[k].rank == 12) {
				k += size;
				continue;
			}
			if (off >= 0 && off < length) {
				zs[off] = true;
				for (int h = 0; h < size; h++) {
					selectedCards[k + h].highlight();
				}
			}
			int r = selectedCards[k].rank;
			for (; k < selectedCount && selectedCards[k].rank == r; k++) {
			}
		}
		for (int t = 0; t < length; t++) {
			if (!zs[t]) {
				refreshSelected();
				return false;
			}
		}
		return true;
	}

	/**
	 * A status of 1 means one pair was highlighted; any larger status is the number of consecutive
	 * pairs to find.
	 */
	private final boolean selectPairRun(int start, int rank, int count) {
		int status = checkGroup(start, rank, count, 2);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			return true;
		}
		return selectRunCards(rank, count, 2);
	}

	public final boolean selectTripleRun(int start, int rank, int count) {
		int status = checkGroup(start, rank, count, 3);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			return true;
		}
		return selectRunCards(rank, count, 3);
	}

	/**
	 * A single triple takes one more unhighlighted card found from the end; a run of triples takes
	 * count such cards, and falls back to no highlights when too few remain.
	 */
	public final boolean selectTripleKicker(int start, int rank, int count) {
		int mismatch = 0;
		int status = checkGroup(start, rank, count, 3);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			for (int k = selectedCount - 1; k >= 0; k--) {
				if (!selectedCards[k].highlighted) {
					selectedCards[k].highlight();
					mismatch = 1;
					break;
				}
			}
			if (mismatch != 0) {
				return true;
			}
			refreshSelected();
			return false;
		}
		if (!selectRunCards(rank, count, 3)) {
			return false;
		}
		int picked = 0;
		for (int k = selectedCount - 1; k >= 0; k--) {
			if (!selectedCards[k].highlighted) {
				picked++;
				selectedCards[k].highlight();
				if (picked == count) {
					break;
				}
			}
		}
		if (picked == count) {
			return true;
		}
		refreshSelected();
		return false;
	}

	/**
	 * Kickers are adjacent unhighlighted equal-rank pairs found from the end; for a single triple
	 * the scan stops before index 3 and needs one pair, while a run needs count pairs.
	 */
	private final boolean selectTripleKickerPairs(int start, int rank, int count) {
		int status = checkGroup(start, rank, count, 3);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			int found = 0;
			for (int k = selectedCount - 1; k > 3; k--) {
				if (!selectedCards[k].highlighted && !selectedCards[k - 1].highlighted && selectedCards[k].rank == selectedCards[k - 1].rank) {
					selectedCards[k].highlight();
					selectedCards[k - 1].highlight();
					found = 1;
					break;
				}
			}
			if (found != 0) {
				return true;
			}
			refreshSelected();
			return false;
		}
		if (!selectRunCards(rank, count, 3)) {
			return false;
		}
		int found = 0;
		for (int k = selectedCount - 1; k > 0; k--) {
			if (!selectedCards[k].highlighted && !selectedCards[k - 1].highlighted && selectedCards[k].rank == selectedCards[k - 1].rank) {
				selectedCards[k].highlight();
				selectedCards[k - 1].highlight();
				if (++found == count) {
					break;
				}
			}
		}
		if (found == count) {
			return true;
		}
		refreshSelected();
		return false;
	}

	/**
	 * Highlights one card per rank from rank down to rank - count + 1, ignoring rank 12 and suits
	 * 52 and up, so rank 10 with count 5 needs ranks 10 to 6. A mode of -1 skips the rest of each
	 * rank after its first card; the start argument is not used.
	 */
	private final boolean selectSingles(int start, int rank, int count, int mode) {
		int lowest;
		if ((lowest = rank - count + 1) < 0) {
			return false;
		}
		refreshSelected();
		boolean[] zs = new boolean[17];
		for (int k = 0; k < count; k++) {
			zs[k] = false;
		}
		int total = selectedCount;
		for (int k = 0; k < total; ) {
			if (selectedCards[k].rank == 12 || selectedCards[k].suit >= 52) {
				k++;
				continue;
			}
			int off;
			if ((off = rank - selectedCards[k].rank) >= 0 && off < count) {
				zs[off] = true;
				selectedCards[k].highlight();
			}
			int r = selectedCards[k].rank;
			if (mode == -1) {
				for (; k < total && selectedCards[k].rank == r; k++) {
				}
				continue;
			}
			k++;
		}
		for (int t = 0; t < count; t++) {
			if (!zs[t]) {
				refreshSelected();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns 0 with highlights untouched when fewer than size cards of the rank start here;
	 * otherwise clears highlights, highlights every such card and returns their number, which may
	 * exceed size.
	 */
	private final int selectSameRankGroup(int start, int rank, int size) {
		int groupCount = 0;
		int total = selectedCount;
		int start2;
		for (start2 = start; start2 < total && selectedCards[start2].rank == rank; start2++) {
		}
		if (start2 - start < size) {
			return 0;
		}
		refreshSelected();
		int idx;
		for (idx = start; idx < total && selectedCards[idx].rank == rank; idx++) {
			selectedCards[idx].highlight();
		}
		return idx - start;
	}

	/**
	 * One four takes one more unhighlighted card from the end; a run of fours takes count such
	 * cards.
	 */
	private final boolean selectFourSingles(int start, int rank, int count) {
		int picked = 0;
		int status = checkGroup(start, rank, count, 4);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			for (int k = selectedCount - 1; k >= 0; k--) {
				if (!selectedCards[k].highlighted) {
					selectedCards[k].highlight();
					picked = 1;
					break;
				}
			}
			if (picked != 0) {
				return true;
			}
			refreshSelected();
			return false;
		}
		if (!selectRunCards(rank, count, 4)) {
			return false;
		}
		int total = 0;
		for (int k = selectedCount - 1; k >= 0; k--) {
			if (!selectedCards[k].highlighted) {
				total++;
				selectedCards[k].highlight();
				if (total == count) {
					break;
				}
			}
		}
		if (total == count) {
			return true;
		}
		refreshSelected();
		return false;
	}

	/**
	 * One four takes two more unhighlighted cards of any rank from the end; a run of fours takes 2
	 * * count of them.
	 */
	private final boolean selectFourPairs(int start, int rank, int count) {
		int status = checkGroup(start, rank, count, 4);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			int picked = 0;
			for (int k = selectedCount - 1; k >= 0; k--) {
				if (!selectedCards[k].highlighted) {
					selectedCards[k].highlight();
					if (++picked == 2) {
						break;
					}
				}
			}
			if (picked == 2) {
				return true;
			}
			refreshSelected();
			return false;
		}
		if (!selectRunCards(rank, count, 4)) {
			return false;
		}
		int picked = 0;
		for (int k = selectedCount - 1; k >= 0; k--) {
			if (!selectedCards[k].highlighted) {
				picked++;
				selectedCards[k].highlight();
				if (picked == 2 * count) {
					break;
				}
			}
		}
		if (picked == 2 * count) {
			return true;
		}
		refreshSelected();
		return false;
	}

	/**
	 * One four takes one adjacent equal-rank pair scanned from the end, stopping before index 3; a
	 * run of fours takes count pairs.
	 */
	private final boolean selectPairsWithFour(int start, int rank, int count) {
		int status = checkGroup(start, rank, count, 4);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			int found = 0;
			for (int k = selectedCount - 1; k > 3; k--) {
				if (!selectedCards[k].highlighted && !selectedCards[k - 1].highlighted && selectedCards[k].rank == selectedCards[k - 1].rank) {
					selectedCards[k].highlight();
					selectedCards[k - 1].highlight();
					found = 1;
					break;
				}
			}
			if (found != 0) {
				return true;
			}
			refreshSelected();
			return false;
		}
		if (!selectRunCards(rank, count, 4)) {
			return false;
		}
		int found = 0;
		for (int k = selectedCount - 1; k > 0; k--) {
			if (!selectedCards[k].highlighted && !selectedCards[k - 1].highlighted && selectedCards[k].rank == selectedCards[k - 1].rank) {
				found++;
				selectedCards[k].highlight();
				selectedCards[k - 1].highlight();
				if (found == count) {
					break;
				}
			}
		}
		if (found == count) {
			return true;
		}
		refreshSelected();
		return false;
	}

	/**
	 * One four takes two adjacent equal-rank pairs; a run of fours takes 2 * count pairs, all
	 * scanned from the end.
	 */
	private final boolean selectAirplaneWithWings(int start, int rank, int count) {
		int status = checkGroup(start, rank, count, 4);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			int found = 0;
			for (int k = selectedCount - 1; k > 3; k--) {
				if (!selectedCards[k].highlighted && !selectedCards[k - 1].highlighted && selectedCards[k].rank == selectedCards[k - 1].rank) {
					selectedCards[k].highlight();
					selectedCards[k - 1].highlight();
					if (++found == 2) {
						break;
					}
				}
			}
			if (found == 2) {
				return true;
			}
			refreshSelected();
			return false;
		}
		if (!selectRunCards(rank, count, 4)) {
			return false;
		}
		int found = 0;
		for (int k = selectedCount - 1; k > 0; k--) {
			if (!selectedCards[k].highlighted && !selectedCards[k - 1].highlighted && selectedCards[k].rank == selectedCards[k - 1].rank) {
				found++;
				selectedCards[k].highlight();
				selectedCards[k - 1].highlight();
				if (found == 2 * count) {
					break;
				}
			}
		}
		if (found == 2 * count) {
			return true;
		}
		refreshSelected();
		return false;
	}

	/**
	 * One four takes one pair and one single from the end; a run of fours takes count pairs and
	 * count singles, and fails unless both are found in full.
	 */
	private final boolean selectFourWithPairs(int start, int rank, int count) {
		int status = checkGroup(start, rank, count, 4);
		if (0 == status) {
			return false;
		}
		if (1 == status) {
			int found = 0;
			for (int k = selectedCount - 1; k > 3; k--) {
				if (!selectedCards[k].highlighted && !selectedCards[k - 1].highlighted && selectedCards[k].rank == selectedCards[k - 1].rank) {
					selectedCards[k].highlight();
					selectedCards[k - 1].highlight();
					found = 1;
					break;
				}
			}
			int single = 0;
			for (int k = selectedCount - 1; k >= 0; k--) {
				if (!selectedCards[k].highlighted) {
					selectedCards[k].highlight();
					single = 1;
					break;
				}
			}
			if (found != 0 && single != 0) {
				return true;
			}
			refreshSelected();
			return false;
		}
		if (!selectRunCards(rank, count, 4)) {
			return false;
		}
		int found = 0;
		for (int k = selectedCount - 1; k > 0; k--) {
			if (!selectedCards[k].highlighted && !selectedCards[k - 1].highlighted && selectedCards[k].rank == selectedCards[k - 1].rank) {
				selectedCards[k].highlight();
				selectedCards[k - 1].highlight();
				if (++found == count) {
					break;
				}
			}
		}
		int single = 0;
		for (int k = selectedCount - 1; k >= 0; k--) {
			if (!selectedCards[k].highlighted) {
				selectedCards[k].highlight();
				if (++single == count) {
					break;
				}
			}
		}
		if (found == count && single == count) {
			return true;
		}
		refreshSelected();
		return false;
	}

	/**
	 * Classifies and sorts both sets. Equal kinds compare the first cards' ranks when the counts
	 * match and give -1 when they differ. Across kinds, 13 wins, 14 beats everything but 13, 9
	 * against 8 compares ranks, and 15 to 18 beat any lower code; all else gives -1. Four 5s
	 * against a pair therefore gives 1.
	 */
	private final int compareHands(CardSprite[] cards, int count, CardSprite[] other, int otherCount) {
		int kind = classifyHand(cards, count);
		int otherKind = classifyHand(other, otherCount);
		if (kind == otherKind) {
			switch (kind) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				if (count != otherCount) {
					return -1;
				}
				return cards[0].rank - other[0].rank;
			}
			// Two sets that both classify as 0 or both as 13 come out equal, which sendPlay treats
			// as not beating the pile.
			return 0;
		}
		if (kind == 13) {
			return 1;
		}
		if (kind == 14 && otherKind != 13) {
			return 1;
		}
		if (kind == 9 && otherKind == 8) {
			return cards[0].rank - other[0].rank;
		}
		if (kind == 18 && kind > otherKind) {
			return 1;
		}
		if (kind == 17 && kind > otherKind) {
			return 1;
		}
		if (kind == 16 && kind > otherKind) {
			return 1;
		}
		if (kind == 15 && kind > otherKind) {
			return 1;
		}
		if (kind == 14 && kind > otherKind) {
			return 1;
		}
		return -1;
	}

	/**
	 * Counts seats whose bonus is 16 or 17, the two values set by the trustee handlers above.
	 */
	public final int countTrustees() {
		int trustees = 0;
		for (int i = 0; i < 3; i++) {
			if (seats[i].bonus == 17 || seats[i].bonus == 16) {
				trustees++;
			}
		}
		return trustees;
	}

	public final void onIdleTimeout(int seat, long now) {
	}
}
