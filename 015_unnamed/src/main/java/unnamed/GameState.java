/*
 * Client-side state for a four-seat card game in which each seat plays one card or a pair per
 * trick. Server command packets arrive through dispatchCommand, which routes each code to a
 * handler. Each handler reads fixed byte offsets, updates the players array, the local hand in
 * deck and the per-seat table and trick lists, then drives the PokerCanvas buttons, timers,
 * repaint regions and dialogs. applySync must run first: it copies the four slots from the app
 * into players, and every later handler maps server seats through relativeSeat, which depends on
 * players[0].seat. Index 1 serves as the local player throughout: the send methods write
 * players[1].seat, and only seat 1 changes the hand. The validity checks read the same selection
 * and played-card state the handlers keep before a play is sent.
 */
package unnamed;

public final class GameState implements CommandHandler {

	public PlayerSlot[] players;      // 4 player info elements
	/**
	 * True when the sync command reported more than three seats; observers skip the hand controls
	 * and most local-player dialogs.
	 */
	public boolean isObserver;
	/**
	 * Set from the sync command's exit flag and cleared at game end; with isObserver it suppresses
	 * the repaints guarded by !isObserver && !exitPending || exitRequested.
	 */
	public boolean exitPending;
	/**
	 * Once the close-game command sets this, that repaint condition holds whatever the other two
	 * flags are.
	 */
	public boolean exitRequested;
	public int requestCount;
	/**
	 * Relative index (0 to 3) of the seat leading the current trick; its cards at seatCards[2 *
	 * leadSeat] define the led suit.
	 */
	public int leadSeat;
	/**
	 * The constructor does not allocate this, seatCards or lastTrick, so all three must be
	 * assigned before any handler indexes them. Only the first handRow.itemCount entries are live.
	 */
	public Card[] deck;              // 26 cards in hand
	/**
	 * Seat s uses entries 2s and 2s+1; -1 marks an empty slot, and a -1 second entry means the
	 * seat played a single card.
	 */
	public Card[] seatCards;          // two played cards per seat
	/**
	 * Copy of all eight seatCards values, taken when a trick ends.
	 */
	public Card[] lastTrick;
	public boolean hasPlayed = false;
	/**
	 * isValidFirstPlay applies the opening-card rule only while this is 0, and the shown-card rule
	 * otherwise.
	 */
	public int bidPhase;   // 0 on the first game
	/**
	 * Indexed by suit, computed as value % 52 / 13. A suit is marked once a trick led in it has
	 * ended, which lifts the shown-card restriction in isValidPlay.
	 */
	public boolean[] suitLed;

	private PokerCanvas screen;
	/**
	 * Indexed by slot, but filled from the sync state by server seat.
	 */
	private int[] seatScores;
	private long lastTickTime;    // tracks time since last keepalive
	/**
	 * Exit ids received from the server and echoed back: ownExitId by sendForceExit, askedExitId
	 * by sendExitReply.
	 */
	private int ownExitId;
	private int askedExitId;
	/**
	 * Mode 11 makes handleDealCards start play at once instead of entering stage 1 with the pass
	 * control enabled.
	 */
	private int gameMode;   // game mode
	/**
	 * Remembers that the previous trick update closed a trick, so the table is cleared only when
	 * the next update arrives and the finished trick stays visible until then.
	 */
	private boolean trickEnded;

	/**
	 * Allocates only the four slots, the scores and the suit flags; slot contents come from
	 * applySync.
	 */
	public GameState(PokerCanvas screen) {
		this.screen = screen;
		seatScores = new int[4];
		players = new PlayerSlot[4];
		suitLed = new boolean[4];

		for (int i = 0; i < players.length; i++) {
			players[i] = new PlayerSlot();
		}
	}

	/**
	 * Rebuilds the seat table from the app's slots, then reads the sync packet: an int data size
	 * at offset 4, an option-string length at 20 with the options at 24, and optionally a
	 * length-prefixed state block. Returns 0 when a length is out of range, else 4.
	 */
	public final synchronized int applySync(Command2 cmd) {
		// Counts as activity for onTick, so no keepalive ping is due for another 59 seconds.
		this.lastTickTime = System.currentTimeMillis();

		Packet pkt = screen.app.packets;

		if (cmd.seatCount > 3) {
			isObserver = true;
		} else {
			isObserver = false;
		}

		int dataSize = pkt.readInt(4);
		boolean[] seatReceived = new boolean[4];

		for (int i = 0; i < 4; i++) {
			seatReceived[i] = false;
		}

		// Scores are zeroed here and are refilled from the state block only for observers or
		// pending exits; seated players get scores from the deal packet.
		for (int i = 0; i < 4; i++) {
			players[i].seat = screen.app.slots[i].seat;
			players[i].name = screen.app.slots[i].name;
			players[i].slot = screen.app.slots[i];
			players[i].score = 0;
			players[i].update();
			seatReceived[i] = true;
			players[i].level = screen.app.slots[i].level;
		}

		for (int i = 0; i < 4; i++) {
			if (false == seatReceived[i]) {
				return 0;
			}
		}

		// space-separated game options
		int optionsSize = pkt.readInt(20);
		// The length must fit after the 24-byte header, so a corrupt size returns 0 before
		// anything is allocated.
		if (optionsSize < 0 || optionsSize > pkt.data.length - 24) {
			return 0;
		}
		if (optionsSize != 0) {
			byte[] options = new byte[optionsSize];
			pkt.readBytes(24, options, optionsSize);
			// Only the second field is kept. The other parses discard their result, but they still
			// throw NumberFormatException if their field is not numeric.
			this.parseNthInt(options, optionsSize, 1);
			int mode;
			if ((mode = this.parseNthInt(options, optionsSize, 2)) != -1) {
				gameMode = mode;
			}

			this.parseNthInt(options, optionsSize, 3);
			this.parseNthInt(options, optionsSize, 4);
			this.parseNthInt(options, optionsSize, 5);
			this.parseNthInt(options, optionsSize, 6);
			this.parseNthInt(options, optionsSize, 7);
			this.parseNthInt(options, optionsSize, 8);
		}

		if (cmd.exitFlag > 0) {
			exitPending = true;
		}

		int stateSize;
		// The state block follows the options: its length sits at 24 + optionsSize and its bytes
		// at 28 + optionsSize, e.g. with 6 option bytes the length is at 30 and the data at 34.
		if (dataSize > 24 + optionsSize && (stateSize = pkt.readInt(24 + optionsSize)) != 0) {
			if (stateSize < 0 || stateSize > pkt.data.length - 28 - optionsSize) {
				return 0;
			}
			byte[] stateBytes = new byte[stateSize];
			pkt.readBytes(24 + optionsSize + 4, stateBytes, stateSize);
			Packet state;
			(state = new Packet(stateSize)).writeBytes(0, stateBytes, stateSize);
			// Only observers and players with a pending exit restore the bid phase and scores from
			// the block.
			if (isObserver || exitPending) {
				// The highest read is the int at 28 + 3 * 4 = 40, so 44 bytes are needed.
				if (stateSize < 44) {
					return 0;
				}

				bidPhase = state.readInt(4);

				for (int i = 0; i < 4; ++i) {
					// Offsets are indexed by the server seat, while the values land in slot i.
					short seat = players[i].seat;
					this.seatScores[i] = state.readInt(12 + seat * 4);
					players[i].score = state.readInt(28 + seat * 4);
					players[i].update();
				}

				return 4;
			}
		}

		return 4;
	}

	/**
	 * Sets every seat's state to 0 whatever the flag.
	 */
	public final void resetPlayerFlags(boolean flag) {
		for (int i = 0; i < players.length; ++i) {
			players[i].state = 0;
		}
	}

	// Returns the n-th field separated by spaces or NUL bytes as an int, or -1 if there are fewer fields
	private final int parseNthInt(byte[] data, int length, int n) {
		// start and end bracket the most recent field. After the first separator, start moves one
		// past the previous separator, so for "5 11 0" with n = 2 the separators at 1 and 4 give
		// start 2, end 4 and the result 11.
		int start = 0;
		int end = 0;
		int found = 0;

		int pos;
		for (pos = 0; pos < length; ++pos) {
			if (data[pos] == 32 || data[pos] == 0) {
				start = end;
				if (found != 0) {
					start = end + 1;
				}

				end = pos;
				++found;
			}

			// A field counts only once a separator follows it, so the last field needs a trailing
			// space or NUL: for "5 11" with n = 2 only one separator is found and -1 is returned.
			if (found == n) {
				break;
			}
		}

		if (pos >= length) {
			end = length;
		}

		if (n > found) {
			return -1;
		} else {
			// Non-numeric text makes Integer.parseInt throw NumberFormatException, and so does the
			// empty text between two adjacent separators.
			return Integer.parseInt(new String(data, start, end - start));
		}
	}

	// Server seat number relative to the seat of the first player
	public final int relativeSeat(int seat) {
		// Java's % keeps the sign of the dividend, so the inner result lies in -3..3; adding 4 and
		// reducing again maps it into 0..3. Example: base seat 3 and seat 0 give (0 - 3) % 4 = -3,
		// then (4 - 3) % 4 = 1.
		return (4 + (seat - this.players[0].seat) % 4) % 4;
	}

	/**
	 * Returns the handler's result; codes with no case return true and are otherwise ignored.
	 */
	public final boolean dispatchCommand(int command, Packet pkt) {
		boolean result = true;
		switch (command) {
		case -2147483126:
			result = this.handleSeatOnline(pkt);
			break;
		case -2147483118:
			result = this.handlePlayError(pkt);
			break;
		case -2147483110:
			result = this.handleTrusteeRelease(pkt);
			break;
		case -2147483109:
			result = this.handleTrusteeship(pkt);
			break;
		case -2147483093:
			result = this.handleAck(pkt);
			break;
		case -2147471356:
			result = this.handleCloseGame(pkt);
			break;
		case -2147471345:
			result = this.handleNoOp(pkt);
			break;
		case -2147471344:
			result = this.handleRequestCount(pkt);
			break;
		case 523:
			result = this.handleTrickUpdate(pkt);
			break;
		case 524:
			result = this.handleDealCards(pkt);
			break;
		case 526:
			result = this.handleExitAsk(pkt);
			break;
		case 527:
			result = this.handleExitVote(pkt);
			break;
		case 553:
			result = this.handleNamedSeat(pkt, false);
			break;
		case 554:
			result = this.handleNamedSeat(pkt, true);
			break;
		case 12289:
			result = this.handleCardPlayed(pkt);
			break;
		case 12290:
			result = this.handleSeatLeft(pkt);
			break;
		case 12293:
			result = this.handleCardUpdate(pkt);
			break;
		case 12296:
			result = this.handleTimeout(pkt);
			break;
		case 12300:
			result = this.handleGameEnd(pkt);
			break;
		default:
			break;
		}
		return result;
	}

	private final synchronized boolean handleSeatOnline(Packet pkt) {
		// Sets the seat to state 2 and repaints only that seat's screen region; for the local seat
		// the bet control is also disabled.
		int seat = relativeSeat(pkt.readInt(12));
		this.players[seat].state = 2;
		switch (seat) {
		case 0:
			this.screen.repaintRegion(11);
			break;
		case 1:
			this.screen.setBetEnabled(false);
			this.screen.repaintRegion(13);
			break;
		case 2:
			this.screen.repaintRegion(10);
			break;
		case 3:
			this.screen.repaintRegion(12);
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Starts a hand. For each server seat i it reads a flag at 8 + 4i and a score at 24 + 4i.
	 * After the loop the offset is 24; it moves to 44 for the lead seat, and the 26 hand bytes
	 * follow at 52 through 77.
	 */
	private final synchronized boolean handleDealCards(Packet pkt) {
		hasPlayed = true;
		screen.hintVisible = false;

		int offset = 8;

		for (int i = 0; i < 4; ++i) {
			int seat = relativeSeat(i);
			// Every seat starts with 26 cards, empty table slots, and empty played and won lists.
			this.players[seat].cardCount = 26;
			this.seatCards[2 * seat].setValue(-1);
			this.seatCards[2 * seat + 1].setValue(-1);
			this.players[seat].playedCount = 0;
			this.players[seat].handFlag = pkt.readInt(offset);
			this.players[seat].score = pkt.readInt(offset + 16);
			this.players[seat].recalculate();
			this.players[seat].trickCount = 0;
			this.players[seat].state = 3;
			offset += 4;
		}

		offset += 16;
		offset += 4;
		leadSeat = relativeSeat(pkt.readInt(offset));
		offset += 4;
		offset += 4;

		// All 26 bytes go into the local hand, and sortCards orders them before layout.
		for (int i = 0; i < 26; ++i) {
			byte value = pkt.readByte(offset);
			this.deck[i].setValue(value);
			this.deck[i].enabled = true;
			++offset;
		}

		this.sortCards(this.deck, 26);
		this.screen.layoutCards(26);
		if (!isObserver && !exitPending || exitRequested) {
			this.screen.repaintRegion(2);
		}

		this.screen.handRow.itemCount = 26;
		// In mode 11 play starts right away with the lead seat; otherwise stage 1 begins with the
		// pass control enabled for a seated player.
		if (this.gameMode == 11) {
			this.startNewRound();
		} else {
			this.screen.timerVisible = true;
			this.screen.resetTimer();
			this.screen.stage = 1;
			if (!this.isObserver) {
				this.screen.setPassEnabled(true);
				this.screen.actionButtons[2].enabled = true;
				this.screen.handRow.show();
			}
		}

		if (!exitPending && !isObserver) {
			this.requestCount = 0;
		}

		this.deselectCards();

		// A new hand marks every suit as not yet led, which restores the shown-card rule.
		for (int i = 0; i < 4; ++i) {
			this.suitLed[i] = false;
		}

		this.screen.layoutTable();
		if (!isObserver) {
			this.screen.cardButtons[3].visible = true;
		}

		return true;
	}

	/**
	 * Records a card a seat has shown, read as a short seat at 8 and an int card at 12; once
	 * playedCards is full, further cards are dropped. The validity checks use this list to hold
	 * shown cards back from a suit's first trick.
	 */
	private final boolean handleCardPlayed(Packet pkt) {
		int playerId = this.relativeSeat(pkt.readShort(8));
		int cardId = pkt.readInt(12);
		PlayerSlot player = this.players[playerId];
		if (player.playedCount >= 0 && player.playedCount < player.playedCards.length) {
			player.playedCards[player.playedCount] = cardId;
			player.playedCount++;
		}
		this.screen.repaintRegion(34);
		return true;
	}

	private final boolean handleSeatLeft(Packet pkt) {
		// A seat id of -1 means no particular seat; only the byte at offset 10 is then acted on,
		// starting a new round when it is 1.
		short id = pkt.readShort(8);
		int seat = -1;
		if (id != -1) {
			seat = this.relativeSeat(id);
		}

		if (seat == 1) {
			this.screen.actionButtons[2].enabled = false;
		}

		if (seat != -1) players[seat].state = 4;
		if (pkt.readByte(10) == 1) {
			this.startNewRound();
		}

		if (!isObserver && !exitPending || exitRequested) {
			this.screen.repaintRegion(0);
		}

		return true;
	}

	/**
	 * Applies one seat's play: seat at 8, first card at 12, second card at 16 (-1 for a single),
	 * trick-ended byte at 20, next seat at 24, won-card count at 28, and the won cards as ints
	 * from 32.
	 */
	private final boolean handleTrickUpdate(Packet pkt) {
		// Clears the table left by the previous finished trick before this play is placed.
		if (this.trickEnded) {
			this.clearSeatCards();
			this.trickEnded = false;
		}

		int offset = 8;
		int seat = relativeSeat(pkt.readInt(8));
		offset += 4;
		int firstCard = pkt.readInt(12);
		this.seatCards[seat * 2].setValue(firstCard);
		offset += 4;
		int secondCard = pkt.readInt(16);
		this.seatCards[seat * 2 + 1].setValue(secondCard);
		if (secondCard == -1) {
			players[seat].cardCount--;
		} else {
			players[seat].cardCount -= 2;
		}

		offset += 4;
		this.trickEnded = pkt.readByte(20) == 1;
		if (this.trickEnded) {
			// The seat after the one that closed the trick opened it, so its first card gives the
			// led suit; when seat 2 closes, seat 3 led and seatCards[6] is read.
			int firstSeat = (seat + 1) % 4;
			int ledCard = this.seatCards[firstSeat * 2].value;
			if (!this.suitLed[ledCard % 52 / 13]) {
				this.suitLed[ledCard % 52 / 13] = true;
			}

			for (int i = 0; i < 8; ++i) {
				this.lastTrick[i].setValue(this.seatCards[i].value);
			}

			if (!this.screen.cardButtons[1].visible) {
				this.screen.cardButtons[1].visible = true;
			}
		}

		offset += 4;
		// The next seat gets the stage. After a finished trick it also becomes the new leader, and
		// the won cards that follow are credited to it.
		int nextSeat = relativeSeat(pkt.readInt(24));
		this.screen.stage = nextSeat;
		if (this.trickEnded) {
			this.leadSeat = nextSeat;
		}

		offset += 4;
		int wonCount = pkt.readInt(28);
		offset += 4;

		// Copies up to wonCount cards into that seat's trickCards and stops early if the array
		// fills; the offset starts at 32.
		for (int i = 0; this.trickEnded && i < wonCount && this.players[nextSeat].trickCount < this.players[nextSeat].trickCards.length; ++i) {
			PlayerSlot winner = this.players[nextSeat];
			winner.trickCards[winner.trickCount] = pkt.readInt(offset);
			winner.trickCount++;
			offset += 4;
		}

		if (this.trickEnded && this.players[nextSeat].trickCount > 1 && wonCount > 0) {
			this.quickSortCards(this.players[nextSeat].trickCards, 0, this.players[nextSeat].trickCount - 1);
			this.screen.layoutTable();
		}

		// When the local seat played, its cards leave the hand. removeCardFromHand swaps the last
		// live card into the gap, so the hand is re-sorted over the reduced count.
		if (seat == 1) {
			this.removeCardFromHand(firstCard);
			this.screen.handRow.itemCount--;
			if (secondCard != -1) {
				this.removeCardFromHand(secondCard);
				this.screen.handRow.itemCount--;
			}

			this.sortCards(this.deck, this.screen.handRow.itemCount);
			this.screen.layoutCards(this.screen.handRow.itemCount);
			if (!this.isObserver) {
				this.screen.uiLayer.refresh();
			}

			this.screen.actionButtons[1].enabled = false;
			this.deselectCards();
		}

		// On the local turn with a single card left, that card is selected and sent automatically.
		if (nextSeat == 1 && !this.isObserver) {
			if (this.screen.handRow.itemCount == 1) {
				this.deck[0].setSelected(true);
				this.sendTrickCard();
				this.screen.actionButtons[1].enabled = false;
			} else {
				this.screen.cardButtons[1].enabled = true;
				this.screen.actionButtons[1].visible = true;
				this.deselectCards();
				// Otherwise the card at the current hand position is compared with the led suit;
				// if the suits differ, a card of the led suit is toggled as a suggestion.
				int selectedIndex;
				if ((selectedIndex = this.screen.handRow.position) >= 0) {
					int selectedCard = this.deck[selectedIndex].value;
					if (!this.trickEnded && this.seatCards[2 * this.leadSeat].value % 52 / 13 != selectedCard % 52 / 13) {
						this.playCardOfSuit(this.seatCards[2 * this.leadSeat].value);
					}
				}
			}
		}

		// When the local seat leads the next trick, the finished trick is shown first. The
		// one-second sleep blocks the calling thread and is skipped when the local seat closed the
		// trick itself.
		if (this.leadSeat == 1 && this.trickEnded) {
			if (this.screen.handRow.itemCount > 1) {
				this.screen.repaint();
				if (seat != 1) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
				}
			}

			this.clearSeatCards();
		}

		if (!this.isObserver && !this.exitPending || this.exitRequested) {
			this.screen.repaintRegion(0);
			this.screen.resetTimer();
			this.screen.onIdle();
		}

		return true;
	}

	/**
	 * If any seat is hosted (state 16 or 17), the game is left with an alert instead of scoring.
	 * Otherwise the bid phase is read at 12, each server seat's hand score at 32 + 4i and its
	 * running total at 48 + 4i.
	 */
	public final boolean handleGameEnd(Packet pkt) {
		if (this.countTrustees() > 0) {
			this.screen.leaveGame(true);
			Session.showAlert("提示", "本局游戏结束时，有玩家处于托管状态，游戏结束。", this.screen.app);
			return true;
		}

		int[] scores = new int[4];
		this.hasPlayed = false;
		this.bidPhase = pkt.readInt(12);

		for (int i = 0; i < 4; ++i) {
			scores[this.relativeSeat(i)] = pkt.readInt(32 + i * 4);
			this.players[this.relativeSeat(i)].totalScore = pkt.readInt(48 + i * 4);
			// A positive hand score counts as a win, and zero or less as a loss, in the seat's
			// slot statistics.
			if (scores[this.relativeSeat(i)] > 0) {
				this.players[this.relativeSeat(i)].slot.winCount++;
			} else {
				this.players[this.relativeSeat(i)].slot.lossCount++;
			}
		}

		String text = "";
		String label = null;
		// Builds the result text in relative order, one direction label per index, with blank
		// lines between seats.
		for (int i = 0; i < 4; ++i) {
			switch (i) {
			case 0:
				label = "右：";
				break;
			case 1:
				label = "下：";
				break;
			case 2:
				label = "左：";
				break;
			case 3:
				label = "上：";
				break;
			default:
				break;
			}

			String scoreText = Integer.toString(scores[i]);
			String totalText = Integer.toString(this.players[i].totalScore);
			text = new StringBuffer().append(text).append(label).append(this.players[i].name).append("\n得分：").append(scoreText).append("  合计：").append(totalText).toString();
			if (i != 3) {
				text = new StringBuffer().append(text).append("\n \n").toString();
			}
		}

		this.screen.stage = 1;
		this.screen.timerVisible = true;
		this.exitPending = false;
		this.screen.actionButtons[1].visible = false;
		this.screen.cardButtons[3].visible = false;
		this.screen.resetTimer();
		// Only a seated player gets the table reset and the start control re-enabled; observers
		// just see the dialog.
		if (!this.isObserver) {
			this.screen.startGame();
			this.clearSeatCards();
			this.screen.hidePlayButton();
			this.screen.cardButtons[0].enabled = true;
			this.screen.cardButtons[0].toggle();
			this.players[1].state = 0;
		}

		this.deselectCards();
		new Dialog().showResult("游戏得分", text);
		return true;
	}

	/**
	 * The request id from offset 12 is kept so that sendExitReply can echo it with the vote.
	 */
	public final boolean handleExitAsk(Packet pkt) {
		int seat = relativeSeat(pkt.readInt(8));
		String name = this.players[seat].slot.name;
		this.askedExitId = pkt.readInt(12);
		new Dialog().open("询问", new StringBuffer().append(name).append("请求退出.\n您同意吗?").toString(), this.screen, 3);
		return true;
	}

	/**
	 * A nonzero agree flag at 16 opens the confirm-exit dialog (kind 5); a refusal offers a hosted
	 * exit instead (kind 4).
	 */
	public final boolean handleExitVote(Packet pkt) {
		int id = pkt.readInt(8);
		String name = this.players[this.relativeSeat(id)].slot.name;
		this.ownExitId = pkt.readInt(12);
		if (pkt.readInt(16) != 0) {
			new Dialog().open("提示", "您的请求得到了同意,但是如果您现在退出,其他游戏者将无法继续进行游戏.您一定要退出本游戏吗?", this.screen, 5);
		} else {
			new Dialog().open("提示", new StringBuffer().append(name).append("不同意您的退出请求，您是否要托管退出？").toString(), this.screen, 4);
		}

		return true;
	}

	/**
	 * Setting exitRequested makes later repaint conditions true; the local seat goes to state 16,
	 * which countTrustees counts.
	 */
	public final synchronized boolean handleCloseGame(Packet pkt) {
		this.exitRequested = true;
		if (!this.isObserver) {
			this.players[1].state = 16;
		}

		this.screen.repaintRegion(0);
		return true;
	}

	/**
	 * Only errors for the local seat are shown. Unknown codes produce no dialog; for known ones
	 * the play button returns so the player can try again.
	 */
	public final boolean handlePlayError(Packet pkt) {
		int seat = relativeSeat(pkt.readInt(12));
		int code = pkt.readInt(16);
		if (seat != 1) {
			return true;
		}

		String message;
		switch (code) {
		case 200:
			message = "请检查您的出牌！！！";
			break;
		case 203:
			message = "正确的出牌应该是：\n1.任意一个单张\n2.任意一对\n3.第一轮必须出梅花2或一对梅花2";
			break;
		case 204:
			message = "第一局的首张出牌必须出梅花2";
			break;
		case 205:
			message = "亮牌不能在出第一轮该花色牌时出";
			break;
		case 206:
			message = "您有与首家出牌花色相同的牌，必须先出该种花色的牌";
			break;
		default:
			message = null;
			break;
		}

		if (message != null) {
			new Dialog().showWarning("出牌错误", message);
			this.screen.showPlayButton();
		}

		return true;
	}

	/**
	 * Finds the server seat that maps to relative index 1 and reads its count at 12 + 4i; e.g.
	 * with players[0].seat 2, server seat 3 maps to 1 and the int at 24 is read.
	 */
	public final boolean handleRequestCount(Packet pkt) {
		for (int i = 0; i < 4; ++i) {
			if (this.relativeSeat(i) == 1) {
				this.requestCount = pkt.readInt(12 + 4 * i);
				break;
			}
		}

		return true;
	}

	public final boolean handleNoOp(Packet pkt) {
		return true;
	}

	/**
	 * Only observers act on this: the shown hand is replaced by count bytes read from offset 20,
	 * once count is checked against deck's length.
	 */
	public final boolean handleCardUpdate(Packet pkt) {
		int offset = 0;
		if (!this.isObserver) {
			return true;
		}

		offset += 8;
		int seat = relativeSeat(pkt.readInt(8));
		offset += 4;
		this.players[seat].handFlag = pkt.readInt(12);
		offset += 4;
		int count = pkt.readInt(16);
		if (count < 0 || count > this.deck.length) {
			return true;
		}
		offset += 4;

		for (int i = 0; i < count; ++i) {
			this.deck[i].setValue(pkt.readByte(offset));
			++offset;
		}

		this.sortCards(this.deck, count);
		this.screen.layoutCards(count);
		this.screen.repaintRegion(2);
		return true;
	}

	public final boolean handleAck(Packet pkt) {
		return true;
	}

	/**
	 * Shows the timeout notice, then blocks the calling thread for one second.
	 */
	public final boolean handleTimeout(Packet pkt) {
		int seat = relativeSeat(pkt.readInt(8));
		String name = this.players[seat].slot.name;
		new Dialog().showWarning("提示", new StringBuffer().append("由于").append(name).append("超时，本局游戏提前结束").toString());

		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}

		return true;
	}

	/**
	 * Compares the 20-byte name at offset 8 with every seat and marks each match: state 1 when
	 * back is true, else 5.
	 */
	private final boolean handleNamedSeat(Packet pkt, boolean back) {
		String name = pkt.readString(8, 20);

		for (int i = 0; i < this.players.length; ++i) {
			if (this.players[i].name != null && name.compareTo(this.players[i].name) == 0) {
				this.players[i].state = back ? 1 : 5;
				this.screen.repaintRegion(0);
			}
		}

		return true;
	}

	/**
	 * Reports the local seat and its hand flag under the same command code that handleSeatOnline
	 * handles.
	 */
	public final boolean sendSeatStatus() {
		short seat = this.players[1].seat;
		int handFlag = this.players[1].handFlag;
		Packet pkt = new Packet(20);
		pkt.writeInt(0, -2147483126);
		pkt.writeInt(4, 8);
		pkt.writeInt(8, 1);
		pkt.writeInt(12, seat);
		pkt.writeInt(16, handFlag);
		return this.screen.app.connection.send(pkt, -1);
	}

	/**
	 * Sends one card for the local seat under the code handleCardPlayed reads.
	 */
	public final boolean sendPlayCard(int card) {
		short seat = this.players[1].seat;

		Packet pkt = new Packet(16);
		pkt.writeInt(0, 12289);
		pkt.writeInt(4, 8);
		pkt.writeInt(8, seat);
		pkt.writeInt(12, card);
		return this.screen.app.connection.send(pkt, -1);
	}

	public final boolean sendSeatLeft() {
		short seat = this.players[1].seat;

		Packet pkt = new Packet(16);
		pkt.writeInt(0, 12290);
		pkt.writeInt(4, 8);
		pkt.writeInt(8, seat);
		pkt.writeInt(12, 1);
		return this.screen.app.connection.send(pkt, -1);
	}

	/**
	 * Sends the selected single or pair; a missing second card goes as -1, matching the layout
	 * handleTrickUpdate parses.
	 */
	public final boolean sendTrickCard() {
		short seat = this.players[1].seat;
		int[] selected = this.findSelectedCards();

		Packet pkt = new Packet(32);
		pkt.writeInt(0, 523);
		pkt.writeInt(4, 24);
		pkt.writeInt(8, seat);
		pkt.writeInt(12, selected[0]);
		pkt.writeInt(16, selected[1]);
		pkt.writeInt(20, 0);
		pkt.writeInt(24, -1);
		pkt.writeInt(28, 0);
		return this.screen.app.connection.send(pkt, -1);
	}

	/**
	 * Answers an exit request and echoes the id saved by handleExitAsk.
	 */
	public final boolean sendExitReply(boolean agree) {
		Packet pkt = new Packet(20);
		pkt.writeInt(0, 527);
		pkt.writeInt(4, 12);
		pkt.writeInt(8, this.players[1].seat);
		pkt.writeInt(12, this.askedExitId);
		pkt.writeInt(16, agree ? 1 : 0);
		return this.screen.app.connection.send(pkt, -1);
	}

	/**
	 * Reads a result at 8, an on/off short at 12, a hosting-count byte at 14 and a 20-byte name at
	 * 16. Seats already in state 17 are left alone, and only a result of 1 changes state.
	 */
	private final boolean handleTrusteeship(Packet pkt) {
		int result = pkt.readInt(8);
		short trusteeOn = pkt.readShort(12);
		byte count = pkt.readByte(14);
		byte[] nameBytes = new byte[20];
		pkt.readBytes(16, nameBytes, 20);
		int seat;
		if ((seat = this.indexOfPlayerName(Session.parseName(nameBytes))) != -1 && this.players[seat].state != 17) {
			if (1 == result) {
				this.players[seat].trusteeCount = count;
				if (trusteeOn != 0) {
					this.players[seat].state = 16;
					// When all four seats are hosted, the hand stops and the method returns before
					// the repaint and Session.setState.
					if (this.countTrustees() == 4) {
						this.hasPlayed = false;
						new Dialog().open("提示", "所有的玩家都已经托管，游戏结束。", this.screen.app);
						return true;
					}

					// For the local player the hosting buttons swap: button 3 off and button 4 on
					// while hosted, the reverse once hosting ends.
					if (seat == 1 && !this.isObserver) {
						new Dialog().open("提示", new StringBuffer().append("游戏托管中……你已经托管").append(this.players[seat].trusteeCount).append("次，托管超过3次将不能解除托管!").toString(), this.screen);
						this.screen.cardButtons[3].enabled = false;
						this.screen.cardButtons[4].enabled = true;
						this.screen.cardButtons[4].visible = true;
						this.screen.hidePlayButton();
						this.screen.uiLayer.refresh();
					}
				} else {
					this.players[seat].state = 1;
					if (seat == 1 && !this.isObserver) {
						new Dialog().open("提示", new StringBuffer().append("已经成功解除托管，你已经托管").append(this.players[seat].trusteeCount).append("次，托管超过3次将不能解除托管!").toString(), this.screen);
						this.screen.cardButtons[3].enabled = true;
						this.screen.cardButtons[4].enabled = false;
						this.screen.cardButtons[3].visible = true;
					}
				}
			}

			this.screen.repaint();
			Session.setState(3);
			return true;
		}

		return true;
	}

	/**
	 * A result of 1 for the local seat is handed to Session.keys and nothing else changes. Other
	 * matched seats go to state 17, which handleTrusteeship then skips.
	 */
	private final boolean handleTrusteeRelease(Packet pkt) {
		int result = pkt.readInt(8);
		byte[] nameBytes = new byte[20];
		pkt.readBytes(12, nameBytes, 20);
		int seat = this.indexOfPlayerName(Session.playerIdOf(nameBytes, 0));
		if (1 == result) {
			if (seat == 1 && !this.isObserver) {
				Session.keys.handle();
				return true;
			}

			if (seat != -1) this.players[seat].state = 17;
			if (this.countTrustees() == 4) {
				new Dialog().open("提示", "所有的玩家都已经托管，游戏结束。", this.screen.app);
				return true;
			}
		} else {
			new Dialog().open("提示", "托管退出失败, 您不能托管退出!", this.screen);
		}

		this.screen.repaint();
		Session.setState(3);
		return true;
	}

	/**
	 * States 16 and 17 both count as hosted; handleGameEnd and the all-hosted checks rely on this
	 * number.
	 */
	public final int countTrustees() {
		int count = 0;

		for (int i = 0; i < 4; ++i) {
			if (this.players[i].state == 17 || this.players[i].state == 16) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Returns the first slot whose name equals the argument. name must not be null, because equals
	 * is called on it.
	 */
	public final int indexOfPlayerName(String name) {
		for (int i = 0; i < 4; ++i) {
			if (name.equals(this.players[i].slot.name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * With reset, the stored exit id is replaced by 0 before it is written, and the flag at 16 is
	 * 1.
	 */
	public final boolean sendForceExit(boolean reset) {
		Packet pkt = new Packet(20);
		short seat = this.players[1].seat;
		pkt.writeInt(0, 529);
		pkt.writeInt(4, 12);
		pkt.writeInt(8, seat);
		if (reset) {
			this.ownExitId = 0;
		}

		pkt.writeInt(12, this.ownExitId);
		pkt.writeInt(16, reset ? 1 : 0);
		return this.screen.app.connection.send(pkt, -1);
	}

	/**
	 * Each request increments requestCount, a local tally that handleRequestCount later overwrites
	 * from the server.
	 */
	public final boolean sendExitRequest() {
		Packet pkt = new Packet(16);
		pkt.writeInt(0, 526);
		pkt.writeInt(4, 8);
		pkt.writeInt(8, this.players[1].seat);
		++this.requestCount;
		pkt.writeInt(12, 0);
		return this.screen.app.connection.send(pkt, -1);
	}

	/**
	 * Writes the 28 raw bytes straight to the connection instead of through send, so no result is
	 * returned.
	 */
	public final void sendHostedExit() {
		Packet pkt = new Packet(28);
		pkt.writeInt(0, 538);
		pkt.writeInt(4, 20);
		byte[] name = Session.encodeName(this.players[1].name);
		pkt.writeBytes(8, name, name.length);
		this.screen.app.connection.write(pkt.data, 0, 28);
	}

	public final boolean sendHosting(int value) {
		Packet pkt = new Packet(32);
		pkt.writeInt(0, 539);
		pkt.writeInt(4, 24);
		pkt.writeInt(8, value);
		byte[] name = Session.encodeName(this.players[1].name);
		pkt.writeBytes(12, name, name.length);
		return this.screen.app.connection.send(pkt, -1);
	}

	public final boolean sendTrusteeRequest(boolean on) {
		Packet pkt = new Packet(20);
		pkt.writeInt(0, 12293);
		pkt.writeInt(4, 12);
		pkt.writeInt(8, this.players[1].seat);
		pkt.writeInt(12, on ? 1 : 0);
		pkt.writeInt(16, 0);
		return this.screen.app.connection.send(pkt, -1);
	}

	/**
	 * Scans the first players[1].cardCount hand entries and returns the first two selected values,
	 * with -1 where fewer were selected; a third selection ends the scan with the first two.
	 */
	public final int[] findSelectedCards() {
		int[] selected = new int[]{-1, -1};

		for (int i = 0; i < this.players[1].cardCount; ++i) {
			if (this.deck[i].selected) {
				if (selected[0] == -1) {
					selected[0] = this.deck[i].value;
				} else {
					if (selected[1] != -1) {
						return selected;
					}

					selected[1] = this.deck[i].value;
				}
			}
		}

		return selected;
	}

	/**
	 * Puts the lead seat on stage. For a seated player it preselects a hand card: the one whose
	 * value % 52 is 13 when the local seat leads and holds it, else the first card. All seats then
	 * go to state 1.
	 */
	public final void startNewRound() {
		this.screen.resetTimer();
		this.screen.stage = this.leadSeat;
		this.screen.timerVisible = true;
		if (!this.isObserver) {
			if (1 == this.leadSeat) {
				this.screen.showPlayButton();
				this.screen.cardButtons[1].visible = false;
				this.screen.uiLayer.update(this.screen.handRow);
				int index;
				if ((index = this.findClubsTwoIndex()) != -1) {
					this.screen.handRow.select(index);
				} else {
					this.screen.handRow.select(0);
				}
			} else {
				this.screen.uiLayer.update(this.screen.handRow);
				this.screen.handRow.select(0);
			}
		}

		this.players[0].state = 1;
		this.players[1].state = 1;
		this.players[2].state = 1;
		this.players[3].state = 1;
	}

	public final void clearSeatCards() {
		for (int i = 0; i < this.seatCards.length; ++i) {
			this.seatCards[i].setValue(-1);
		}
	}

	public final void deselectCards() {
		for (int i = 0; i < this.deck.length; ++i) {
			if (this.deck[i].selected) {
				this.deck[i].setSelected(false);
			}
		}
	}

	public final void resetPlayCounts() {
		for (int i = 0; i < 4; ++i) {
			this.players[i].trickCount = 0;
		}
	}

	public final void resetTrickCounts() {
		for (int i = 0; i < 4; ++i) {
			this.players[i].playedCount = 0;
		}
	}

	/**
	 * Uses the item count before the caller decrements it. For an observer with hand flag 0 the
	 * card values are not known, so the last card is only disabled.
	 */
	public final void removeCardFromHand(int card) {
		int count = this.screen.handRow.itemCount;
		if (this.isObserver && this.players[1].handFlag == 0) {
			this.deck[count - 1].enabled = false;
			return;
		}

		// Example: removing 30 from [50, 30, 12] gives [50, 12, -1], with the third card disabled;
		// this can break the order, so callers re-sort.
		for (int i = 0; i < count; ++i) {
			if (card == this.deck[i].value) {
				int last = this.deck[count - 1].value;
				this.deck[i].setValue(last);
				this.deck[count - 1].setValue(-1);
				this.deck[count - 1].enabled = false;
				return;
			}
		}
	}

	/**
	 * Sorts the first count cards through a fixed 26-entry buffer, so count must not exceed 26.
	 */
	public final void sortCards(Card[] cards, int count) {
		if (count < 2) {
			return;
		}

		int[] values = new int[26];

		for (int i = 0; i < count; ++i) {
			values[i] = cards[i].value;
		}

		this.quickSortCards(values, 0, count - 1);

		for (int i = 0; i < count; ++i) {
			cards[i].setValue(values[i]);
		}
	}

	// Sorts descending by value modulo 52
	public final void quickSortCards(int[] values, int low, int high) {
		// Partitions Hoare-style around the middle element's key; equal keys may end up in either
		// order. Example: [3, 60, 10] has keys 3, 8, 10 and becomes [10, 60, 3] in one pass.
		int pivot = values[(high + low) / 2] % 52;
		int left = low;
		int right = high;

		do {
			// The index limits keep both scans inside the array.
			while (values[left] % 52 > pivot && left < values.length - 1) {
				++left;
			}

			while (values[right] % 52 < pivot && right > 0) {
				--right;
			}

			if (left <= right) {
				int swap = values[left];
				values[left] = values[right];
				values[right] = swap;
				++left;
				--right;
			}
		} while (left <= right);

		if (low < right) {
			this.quickSortCards(values, low, right);
		}

		if (high > left) {
			this.quickSortCards(values, left, high);
		}
	}

	public final void showError(int code, String message) {
		this.screen.showMessage(message);
		this.exitPending = false;
	}

	/**
	 * Only observers get the connection-lost message.
	 */
	public final void reportConnectionLost() {
		if (this.isObserver) {
			this.showError(0, "与游戏服务器连接中断,游戏结束!");
		}
	}

	/**
	 * Pings the connection once more than 59 seconds have passed since the last sync or ping, then
	 * lets the screen run its countdown while the timer is shown.
	 */
	public final void onTick(long now) {
		if (now - this.lastTickTime > 59000L) {
			if (this.screen.app.connection != null) {
				this.screen.app.connection.ping();
			}

			this.lastTickTime = now;
		}

		if (this.screen.timerVisible) {
			this.screen.onTimer(now);
		}
	}

	public final void onIdleTick(int code, long now) {
	}

	/**
	 * Returns the one selected card if it has not been shown yet and is one of the four values
	 * specialCardName names, and -1 otherwise. The selection is cleared unless more than one card
	 * was selected.
	 */
	public final int findSingleSelectedCard() {
		int card = -1;

		for (int i = 0; i < this.players[1].cardCount; ++i) {
			if (this.deck[i].selected) {
				if (card != -1) {
					return -1;
				}

				card = this.deck[i].value;
			}
		}

		this.deselectCards();

		for (int i = 0; i < this.players[1].playedCount; ++i) {
			if (card == this.players[1].playedCards[i]) {
				return -1;
			}
		}

		if (card != 38 && card != 9 && card != 21 && card != 49) {
			if (!this.isObserver) {
				new Dialog().showWarning("提示", "只有红桃A、方块J、梅花10和黑桃Q可以成为亮牌。");
			}

			return -1;
		}

		return card;
	}

	/**
	 * Checks the local selection against the trick: at most two selected cards, a led pair of
	 * equal ranks, a reply that matches the lead's single-or-pair shape, and suit following
	 * wherever the hand allows it.
	 */
	public final boolean isValidPlay() {
		int[] lead = new int[]{-1, -1};
		int[] chosen = new int[]{-1, -1};
		int[] suitCounts = new int[4];

		for (int i = 0; i < this.players[1].cardCount; ++i) {
			if (this.deck[i].selected) {
				if (chosen[1] != -1) {
					return false;
				}

				if (chosen[0] == -1) {
					chosen[0] = this.deck[i].value;
				} else if (chosen[1] == -1) {
					chosen[1] = this.deck[i].value;
				}
			}

			// Suit counts cover the whole remaining hand, not just the selection.
			suitCounts[this.deck[i].value % 52 / 13]++;
		}

		// A full 26-card hand on the local lead means the hand's opening play, which
		// isValidFirstPlay checks.
		if (this.players[1].cardCount == 26 && this.leadSeat == 1) {
			return this.isValidFirstPlay();
		}

		if (this.leadSeat == 1 && this.findSelectedCards()[0] != -1) {
			lead = chosen;
		} else {
			lead[0] = this.seatCards[2 * this.leadSeat].value;
			lead[1] = this.seatCards[2 * this.leadSeat + 1].value;
		}

		// A second lead value of 108 is treated like -1, so the lead counts as a single.
		lead[1] = lead[1] == 108 ? -1 : lead[1];
		boolean[] pairSuits = new boolean[]{false, false, false, false};

		// The hand is sorted by value % 52, so equal keys sit next to each other; any adjacent
		// match marks its suit as holding a pair.
		for (int i = 1; i < this.screen.handRow.itemCount; ++i) {
			if (this.deck[i - 1].value % 52 == this.deck[i].value % 52) {
				pairSuits[this.deck[i].value % 52 / 13] = true;
			}
		}

		if (chosen[0] == -1) {
			return false;
		}
		if (this.screen.hasThreePlayers()) {
			return false;
		}
		if (this.leadSeat == 1 && chosen[1] != -1 && chosen[0] % 52 != chosen[1] % 52) {
			return false;
		}
		// A negative product means one side is a single (-1) and the other a pair, e.g. chosen[1]
		// = -1 against lead[1] = 20 gives -20.
		if (chosen[1] * lead[1] < 0) {
			return false;
		}
		// Against a led pair: holding a pair in the led suit forces a pair reply, holding two or
		// more cards of that suit forces both cards to follow, and holding one forces at least one
		// to follow.
		if (lead[1] != -1 && pairSuits[lead[0] % 52 / 13] && chosen[1] % 52 != chosen[0] % 52) {
			return false;
		}
		if (lead[1] != -1 && suitCounts[lead[0] % 52 / 13] >= 2 && (chosen[1] % 52 / 13 != lead[0] % 52 / 13 || chosen[0] % 52 / 13 != lead[0] % 52 / 13)) {
			return false;
		}
		if (lead[1] != -1 && suitCounts[lead[0] % 52 / 13] >= 1 && chosen[1] % 52 / 13 != lead[0] % 52 / 13 && chosen[0] % 52 / 13 != lead[0] % 52 / 13) {
			return false;
		}
		if (lead[1] == -1 && suitCounts[lead[0] % 52 / 13] >= 1 && chosen[0] % 52 / 13 != lead[0] % 52 / 13) {
			return false;
		}
		// Before a suit's first trick has ended, a shown card may go into it only as the player's
		// last card of that suit, or last two against a pair.
		if (!this.suitLed[lead[0] % 52 / 13]) {
			boolean shown = false;

			for (int i = 0; i < this.players[1].playedCount; ++i) {
				if (this.players[1].playedCards[i] == chosen[0] || this.players[1].playedCards[i] == chosen[1] && chosen[1] != -1) {
					shown = true;
					break;
				}
			}

			if (shown && (suitCounts[lead[0] % 52 / 13] > 1 && lead[1] == -1 || suitCounts[lead[0] % 52 / 13] > 2 && lead[1] != -1)) {
				if (!this.isObserver) {
					new Dialog().showWarning("提示", "亮过的牌不能在该花色首轮出牌时出（如果该花色只有一张牌除外）");
				}

				return false;
			}

			return true;
		}

		return true;
	}

	/**
	 * Checks the opening play of a hand. A pair must match in rank. A single must be the card with
	 * key 13 while bidPhase is 0, and in later games must not be a shown card.
	 */
	public final boolean isValidFirstPlay() {
		int[] selected;
		if ((selected = this.findSelectedCards())[0] == -1) {
			return false;
		}

		if (selected[1] != -1) {
			if (selected[0] % 52 != selected[1] % 52) {
				return false;
			}
		} else {
			if (this.bidPhase != 0) {
				int i = 0;
				while (true) {
					if (i >= this.players[1].playedCount) {
						return true;
					}
					if (this.players[1].playedCards[i] == selected[0] || this.players[1].playedCards[i] == selected[1]) {
						break;
					}
					i++;
				}

				if (!this.isObserver) {
					new Dialog().showWarning("提示", "亮过的牌不能在该花色首轮出牌时出（如果该花色只有一张牌除外）");
				}

				return false;
			}

			if (selected[0] % 52 != 13) {
				if (!this.isObserver) {
					new Dialog().showWarning("提示", "第一局首轮出牌必须出梅花2");
				}

				return false;
			}
		}

		return true;
	}

	public final boolean isConnected() {
		return this.screen.app.connection.connected;
	}

	/**
	 * Picks one action for the local seat: a hosting request in state 1 while holding the stage,
	 * seat-left in state 3, seat status while the start control is enabled; otherwise nothing is
	 * sent.
	 */
	public final boolean autoPlayIfNeeded() {
		if (this.players[1].state == 1 && this.screen.stage == 1) {
			return this.sendHosting(2);
		}
		if (this.players[1].state == 3) {
			return this.sendSeatLeft();
		}
		if (this.screen.cardButtons[0].enabled) {
			return this.sendSeatStatus();
		}
		return true;
	}

	public final String specialCardName(int card) {
		switch (card) {
		case 9:
			return "方块J";
		case 21:
			return "梅花10";
		case 38:
			return "红桃A";
		case 49:
			return "黑桃Q";
		default:
			return null;
		}
	}

	/**
	 * Scans from the end of the sorted hand and toggles the first card of the given card's suit,
	 * which is the lowest-keyed card of that suit.
	 */
	public final void playCardOfSuit(int card) {
		for (int i = this.screen.handRow.itemCount - 1; i >= 0; --i) {
			if (i < this.screen.handRow.itemCount && this.deck[i].value % 52 / 13 == card % 52 / 13) {
				this.deck[i].toggle();
				return;
			}
		}
	}

	/**
	 * Returns the first hand index whose value % 52 is 13, or -1.
	 */
	private final int findClubsTwoIndex() {
		for (int i = 0; i < this.screen.handRow.itemCount; ++i) {
			if (13 == this.deck[i].value % 52) {
				return i;
			}
		}

		return -1;
	}

}
