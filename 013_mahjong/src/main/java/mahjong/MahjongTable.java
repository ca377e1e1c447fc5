/*
 * Deals and drives a two-sided hand over a shared 136-tile wall. reset shuffles the wall, may move
 * a preset hand to its front, and deals 13 tiles to each side. tick is called over and over and,
 * by turnPhase and a delay counter, draws for the side on turn. discardSelected records each
 * discard, and checkActions then sets actionFlags for the other side's possible claims. The
 * automatic side's claims go straight into applyAction, while the key-driven side's options are
 * offered by setting MahjongCanvas.state to 11. Wins end in updateScores, which moves points
 * between two static world scores, and saveRecord and loadRecord keep one integer in a record
 * store.
 */
package mahjong;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runs one game between the human and the bot: the wall, whose turn it is, claim detection,
 * scoring and the saved score record. turnPhase 0 is the human's turn and 1 the bot's. Most game
 * state is static, so every instance shares it. The "human" (HandModel) is the computer player,
 * which plays by itself face down; the "bot" (PlayerHand) is the user at the keys.
 */
public class MahjongTable {
    public static final int SCORE_LIMIT = 60;
    public static final int STATE_NONE = 0;
    public static final int ACTION_PON = 1;
    public static final int HAND_SIZE = 13;
    public static final int KIND_CHARACTER = 0;
    public static final int KIND_BAMBOO = 1;
    public static final int KIND_DOT = 2;
    public static final int KIND_WIND = 3;
    public static final int KIND_DRAGON = 4;
    public static final int DIR_EAST = 0;
    public static final int DIR_SOUTH = 1;
    public static final int DELAY_SHORT = 1000;
    public static final int DELAY_LONG = 5000;
    public static final int DEFAULT_SCORE = 20;

    /**
     * Index of the next wall tile that nextTile hands out. Both sides draw from it, so after the
     * 26-tile deal it stands at 26 and tilesRemaining reports 110.
     */
    public static int currentTile;
    /**
     * Which draw of the hand is being played: 0 for the first tile drawn after the deal, 1 for the
     * second. A win on draw 0 or 1 earns the eastBonus or southBonus fan.
     */
    public static int drawIndex = 0;
    /**
     * The tile most recently passed to addTile, that is, the latest discard. The claim checks and
     * the claim branches of applyAction read it, and removeLastTile leaves it unchanged.
     */
    public int lastTile;
    public static int turnPhase = 0;
    /**
     * Index into actionFlags of the action that applyAction carries out, as its branches handle
     * them: 0 chow, 1 pon, 2 kong, 3 win, 4 pass.
     */
    public static int pendingAction = 0;
    /**
     * Delay accumulator for tick. It grows by 100 per tick on turnPhase 0 and by 200 on turnPhase
     * 1, and each step waits until it reaches DELAY_SHORT.
     */
    public static int counter = 0;
    public static int[] wall;
    /**
     * One flag per action index, as listed for pendingAction. A set flag means that action is
     * open, and clearFlags wipes them all.
     */
    public static boolean[] actionFlags = { false, false, false, false, false };
    /**
     * Chow options, read only up to the first -1. The clearing loops stop at that sentinel, so any
     * array stored here by findWaitingTiles must also end in -1.
     */
    public static int[] discardChoices = { 0, 0, 0, -1 };
    /**
     * Selects which entry of discardChoices the bot's chow uses in applyAction.
     */
    public static int meldCount = 0;
    public int[][] seatPairs = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    public int humanTurn;
    public int botTile;
    public int playerHandSize;
    public boolean isInputBlocked = false;
    public boolean hasPendingDiscard = false;
    public static boolean canUseSound = true;
    public static boolean finalAction = false;
    /**
     * Table-side record of discards in the order they are made, filled from index 0 by addTile.
     * removeLastTile relies on the used entries being positive and the rest being zero.
     */
    public int[] playerHand = new int[136];
    public int[] botHand = new int[136];
    public int scorePending = 0;
    public static int[][] handCoordinates;
    public Random rng = new Random();
    /**
     * A Nokia Sound built from a frequency and a duration in milliseconds, here 416 and 300.
     */
    public Sound toneSound = new Sound(416, 300L);
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size. drawTable
     * writes the wall count in this font.
     */
    public Font font = Font.getFont(0, 0, 8);
    public Sound sndRemoveOne;
    public Sound clickSound;
    public Sound sndPon;
    public Sound sndLose;
    public Sound sndWin;

    public static HandModel human;
    public static PlayerHand bot;
    public static HandAnalyzer engine;
    /**
     * Widens the preset kinds that reset may pick. The kind is a random value modulo presetLevel +
     * 2, so 0 allows kinds 0 and 1, and 4 allows kinds 0 to 5.
     */
    public int presetLevel = 0;

    static {
        int i;

        // Lays out 133 slots in rows of 12, 9 pixels apart from x 10 to x 109. After each row, y
        // flips between 66 and 96, so slot 11 is (109, 66), slot 12 is (10, 96) and slot 24 is
        // (10, 66) again. Slot 133 stays at (0, 0).
        handCoordinates = new int[134][2];
        int curY = 66;

        for (i = 0; i < 133; ++i) {
            switch (i % 12) {
            case 0:
                handCoordinates[i][0] = 10;
                handCoordinates[i][1] = curY;
                break;

            case 1:
                handCoordinates[i][0] = 19;
                handCoordinates[i][1] = curY;
                break;

            case 2:
                handCoordinates[i][0] = 28;
                handCoordinates[i][1] = curY;
                break;

            case 3:
                handCoordinates[i][0] = 37;
                handCoordinates[i][1] = curY;
                break;

            case 4:
                handCoordinates[i][0] = 46;
                handCoordinates[i][1] = curY;
                break;

            case 5:
                handCoordinates[i][0] = 55;
                handCoordinates[i][1] = curY;
                break;

            case 6:
                handCoordinates[i][0] = 64;
                handCoordinates[i][1] = curY;
                break;

            case 7:
                handCoordinates[i][0] = 73;
                handCoordinates[i][1] = curY;
                break;

            case 8:
                handCoordinates[i][0] = 82;
                handCoordinates[i][1] = curY;
                break;

            case 9:
                handCoordinates[i][0] = 91;
                handCoordinates[i][1] = curY;
                break;

            case 10:
                handCoordinates[i][0] = 100;
                handCoordinates[i][1] = curY;
                break;

            case 11:
                handCoordinates[i][0] = 109;
                handCoordinates[i][1] = curY;
                if (curY < 80) {
                    curY = curY + 30;
                } else {
                    curY = 66;
                }
                break;
            }
        }

        // Builds the sorted wall of 136 tile codes, four copies of each. Indexes 0-35 give codes
        // 1-9, 36-71 give 61-69 and 72-107 give 31-39. Indexes 108-135 give the seven even codes
        // 90-102: since 108 % 7 is 3 the run starts at 96, and i % 7 still cycles through all
        // seven values four times.
        wall = new int[136];

        for (i = 0; i < 136; ++i) {

            if (i < 36) {
                wall[i] = 1 + i % 9;

            } else if (i >= 36 && i < 72) {
                wall[i] = 61 + i % 9;
            } else if (i >= 72 && i < 108) {
                wall[i] = 31 + i % 9;
            } else if (i >= 108 && i < 136) {
                wall[i] = 90 + i % 7 * 2;
            }
        }
    }

    /**
     * Replaces the shared static human, bot and engine, so the newest table owns them. Since
     * currentTile starts at 0, this deal draws from the wall in the order the static block left
     * it. reset sets currentTile back to 0 and deals again.
     */
    public MahjongTable() {
        human = new HandModel();
        bot = new PlayerHand();
        engine = new HandAnalyzer();
        initPlayerTiles();

        // Each claim and result sound is built from tone data held by MahjongCanvas.model, with
        // type 1.
        sndPon = new Sound(MahjongCanvas.model.heroTone, 1);
        sndWin = new Sound(MahjongCanvas.model.winTone, 1);
        sndLose = new Sound(MahjongCanvas.model.loseTone, 1);
        sndRemoveOne = new Sound(MahjongCanvas.model.getTone, 1);
        clickSound = new Sound(MahjongCanvas.model.sendTone, 1);
        sndRemoveOne.setGain(250);
    }

    /**
     * Clears the turn state, then rebuilds the hand in a fixed order. It shuffles the wall with an
     * optional preset at the front, deals 13 tiles to the human and then 13 to the bot, moves any
     * four-of-a-kind out of the bot's hand, and picks one of three configArray layouts.
     * avoidFourOfKind needs the dealt bot.hand and swaps only with indexes 126-135, which are
     * still undrawn at that point.
     */
    public void reset() {
        currentTile = 0;
        meldCount = 0;
        pendingAction = 0;
        counter = 0;
        turnPhase = 0;
        humanTurn = 0;
        playerHandSize = 0;
        isInputBlocked = false;
        finalAction = false;
        hasPendingDiscard = false;

        human.reset();
        human.iState = 0;

        for (int i = 0; i < human.handCoords.length; i++) {
            human.handCoords[i] = 0;
        }
        human.discarded = 0;

        bot.reset();

        for (int i = 0; i < bot.discards.length; i++) {
            bot.discards[i] = 0;
        }
        bot.discardCount = 0;

        // Shifting left by one and then right without sign drops the sign bit, so the random value
        // is never negative and the modulo stays in 0 to presetLevel + 1. With presetLevel 0, kind
        // 0 gives a plain shuffle and kind 1 a preset of codes 1-9 that goes to the human, who is
        // dealt first.
        shuffleWallFirst(50, buildHand((rng.nextInt() << 1 >>> 1) % (presetLevel
                + 2)));
        initPlayerTiles();
        avoidFourOfKind();

        // The same sign-dropping trick gives a layout index of 0, 1 or 2.
        arrangeTiles((rng.nextInt() << 1 >>> 1) % 3);

        for (int i = 0; i < playerHand.length; ++i)
            playerHand[i] = 0;

        for (int i = 0; i < actionFlags.length; ++i)
            actionFlags[i] = false;
        // Zeroes entries up to the -1 sentinel and keeps the sentinel itself.
        for (int i = 0; discardChoices[i] != -1; ++i) {
            discardChoices[i] = 0;
        }
    }

    /**
     * Holds one value per tile code, with 150 entries so that the largest code, 102, fits.
     */
    public static int[] configArray = new int[150];

    /**
     * Sets every entry to 3, then gives each tile code a value. Codes 90-102 always map to 53
     * upward, so 90 → 53 and 102 → 59. The three number ranges 1-9, 31-39 and 61-69 get the
     * offsets 6, 35 and 44 in an order chosen by i. For i = 0, code 1 → 35, 61 → 6 and 31 → 44;
     * any i other than 0 or 1 uses the default order.
     */
    public void arrangeTiles(int i) {
        int rnd = 0;
        for (int p = 0; p < configArray.length; p++)
            configArray[p] = 3;

        switch (i) {
        case 0: {
            for (int totalCount = 0; totalCount < 9; totalCount++) {
                configArray[1 + totalCount] = 35 + totalCount;
                configArray[61 + totalCount] = 6 + totalCount;
                configArray[31 + totalCount] = 44 + totalCount;
                if (totalCount < 7)
                    configArray[90 + totalCount * 2] = 53 + totalCount;
            }
        }
            break;

        case 1: {
            for (int totalCount = 0; totalCount < 9; totalCount++) {
                configArray[1 + totalCount] = 44 + totalCount;
                configArray[61 + totalCount] = 35 + totalCount;
                configArray[31 + totalCount] = 6 + totalCount;
                if (totalCount < 7)
                    configArray[90 + totalCount * 2] = 53 + totalCount;
            }
        }
            break;

        default: {
            for (int totalCount = 0; totalCount < 9; totalCount++) {
                configArray[1 + totalCount] = 6 + totalCount;
                configArray[61 + totalCount] = 35 + totalCount;
                configArray[31 + totalCount] = 44 + totalCount;
                if (totalCount < 7)
                    configArray[90 + totalCount * 2] = 53 + totalCount;
            }
        }
            break;
        }
    }

    /**
     * Deals HAND_SIZE tiles to each side through nextTile, human first. With currentTile at 0, the
     * human gets wall[0..12] and the bot gets wall[13..25]. An exception stops the deal and prints
     * how far it got.
     */
    public void initPlayerTiles() {
        int i = 0;
        try {
            for (i = 0; i < HAND_SIZE; ++i) {
                human.setTile(nextTile(), i);
            }
            for (i = 0; i < HAND_SIZE; ++i) {
                bot.setTile(nextTile(), i);
            }
        } catch (Exception ex) {
            System.out.println("init PlayerTiles i :" + String.valueOf(i));
        }
    }

    /**
     * Looks in the sorted bot hand for four equal tiles at positions i..i+3, with i from 0 to 9,
     * so the last read is index 12. The first of the four is swapped with wall[135 - i] near the
     * wall's end, leaving the bot three. The sorted array then becomes bot.hand.
     */
    public void avoidFourOfKind() {

        int counter = 0;
        int onewayCount = 0;
        int[] builtA = bot.sortTiles(bot.hand);

        for (int i = 0; i < 10; i++) {
            boolean fourOfKind = true;
            for (int j = 0; j < 4; j++) {
                // Since the array is sorted, comparing each of the four with the first is enough.
                // For example, 5,5,5,5 at indexes 3 to 6 sets fourOfKind for i = 3, and the swap
                // with wall[132] replaces the first 5.
                if (builtA[i] != builtA[i + j])
                    fourOfKind = false;
            }
            if (fourOfKind == true) {
                // swap the four-of-a-kind tile with a tile from the end of the wall
                int tmp = builtA[i];

                builtA[i] = wall[wall.length - 1 - i];
                wall[wall.length - 1 - i] = tmp;

            }
        }
        bot.hand = builtA;
    }

    /**
     * Advances the automatic flow by one step. On turnPhase 0, the first tick draws, nine more
     * raise counter from 100 to 1000, and the next one runs checkDiscardAction and discards. If
     * input was blocked by a claim that applyAction made for the human, the next tick discards
     * once hasPendingDiscard is set. On turnPhase 1, the draw waits while bot.newTile is non-zero
     * and input is blocked, then comes after five ticks of 200.
     */
    public void tick() {
        switch (turnPhase) {
        case 0:
            if (!isInputBlocked) {
                if (counter == 0) {
                    // draw a tile as present hand
                    drawTile();
                    counter += 100;
                } else if (counter != 0 && counter < DELAY_SHORT) {
                    counter += 100;
                } else if (counter >= DELAY_SHORT) {
                    // after draw waiting for discard action
                    switch (checkDiscardAction()) {
                    case 0:
                        discardSelected();
                        counter = 0;
                        break;

                    default:
                        break;
                    }
                }
            } else if (hasPendingDiscard) {
                hasPendingDiscard = false;
                isInputBlocked = false;
                discardSelected();
                counter = 0;
            }
            break;
        case 1:
            if (bot.newTile == 0 && !isInputBlocked) {
                if (counter >= DELAY_SHORT) {
                    counter = 0;
                    drawTile();
                    if (canUseSound && canUseSound) {
                        sndRemoveOne.play(1);
                    }
                    // After the bot's draw, this offers the user any self-drawn win or set.
                    checkDiscardAction();
                } else {
                    counter += 200;
                }
            }
            break;
        }
    }

    public void drawTile() {
        // Counts the tiles drawn beyond the 26 dealt, across both sides. The human's first draw at
        // currentTile 26 gives 0, and the bot's draw right after gives 1.
        drawIndex = currentTile - 2 * HAND_SIZE;
        switch (turnPhase) {
        case 0: {
            int tmpPick = nextTile();
            human.setPendingTile(tmpPick);
            human.addTile(tmpPick);
        }
            break;
        case 1:
            System.out.println("get NextTile");
            int tmpBotPick = nextTile();
            System.out.println("get NextTile ok");
            bot.setNewTile(tmpBotPick);
            System.out.println("set picked tile ok");
            bot.addTile(tmpBotPick);
            System.out.println("add picked to tiles ok");

            System.out.println("he"
                    + String.valueOf(Integer.toString(powerOfTwo(1))));
            // Set after addTile, so it reflects the hand already grown by the new tile.
            bot.cursor = bot.handSize;

            break;
        }
    }

    /**
     * Runs after each discard, with lastTile holding the discard, and sets actionFlags for the
     * side that did not discard. On turnPhase 0, the key-driven side is offered chow, win, pon and
     * kong. The win test adds lastTile and removes it again, leaving the hand as it was. Switching
     * turnPhase to 1 here stops discardSelected from advancing the phase a second time.
     */
    public void checkActions() {
        if (turnPhase == 0) {
            if (isPlayerTurn() == 1) {
                if (engine.hasAdjacentPartner(bot.getHand(), lastTile)) {
                    discardChoices = engine.findWaitingTiles(bot.getHand(),
                            lastTile);
                    actionFlags[0] = true;
                }
                bot.addTile(lastTile);
                if (engine.isWinningHand(bot.getSortedHand())) {
                    actionFlags[3] = true;
                }
                bot.removeTile(lastTile);
                if (engine.hasPair(bot.getHand(), lastTile)) {
                    actionFlags[1] = true;
                }
                if (engine.hasTriplet(bot.getHand(), lastTile)) {
                    actionFlags[2] = true;
                }

                if (hasAction()) {
                    // hasAction has already stored the lowest set index, and this loop finds the
                    // same one. With flags 0 and 3 both set, chow is preselected.
                    for (pendingAction = 0; !actionFlags[pendingAction]; pendingAction++) {
                    }

                    isInputBlocked = true;
                    // Flag 4 adds a pass option for the user, and state 11 waits for the choice.
                    actionFlags[4] = true;
                    turnPhase = 1;
                    human.iState = 1;
                    MahjongCanvas.state = 11;
                    return;
                }
            }
        } else if (turnPhase == 1) {
            // The automatic side is tested only for chow, win and pon.
            if (isPlayerTurn() == 0) {
                if (engine.hasAdjacentPartner(human.getHiddenHand(),
                        lastTile)) {
                    discardChoices = engine.findWaitingTiles(
                            human.getHiddenHand(), lastTile);
                    actionFlags[0] = true;
                }
                human.addTile(lastTile);
                if (engine.isWinningHand(human.getHand())) {
                    actionFlags[3] = true;
                }
                human.removeTile(lastTile);

                if (engine.hasPair(human.getHiddenHand(), lastTile)) {
                    actionFlags[1] = true;
                }

                if (hasAction()) {
                    // Keeps the highest set flag, so a win (3) beats a pon (1), which beats a chow
                    // (0).
                    pendingAction = 0;
                    for (int k = 0; k < actionFlags.length; k++)
                        if (actionFlags[k])
                            pendingAction = k;
                    isInputBlocked = true;
                    // Set before applyAction, which branches on turnPhase, so the claim is made
                    // for the human.
                    turnPhase = 0;
                    applyAction();
                }
            }

        }
    }

    /**
     * Checks the hand of the side that just drew for self-drawn options. For the human, a win
     * applies at once. For the bot, a win or a set formed with newTile (flag 2) is offered with
     * flag 4 as a pass, and state 11 waits for the user.
     */
    public int checkDiscardAction() {
        switch (turnPhase) {
        case 0:
            if (engine.isWinningHand(human.getHand())) {
                actionFlags[3] = true;
            }
            // -------------- get action from pick tile----------------
            if (hasAction()) {
                // Keeps the highest set flag, so the human takes a win over any other open action.
                pendingAction = 0;
                for (int k = 0; k < actionFlags.length; k++)
                    if (actionFlags[k])
                        pendingAction = k;
                applyAction();
            }
            break;
        case 1:
            if (engine.isWinningHand(bot.getSortedHand())) {
                actionFlags[3] = true;
            }

            if (engine.formsSet(bot.melds, bot.getHand(), bot.newTile)) {
                actionFlags[2] = true;
            }

            if (hasAction()) {
                pendingAction = 0;
                for (pendingAction = 0; !actionFlags[pendingAction]; pendingAction++) {
                }
                actionFlags[4] = true;

                MahjongCanvas.state = 11;
            }

            break;
        }
        return 0;
    }

    /**
     * Both tick and discardAtCursor call this, and both paths change the shared turn state.
     */
    public synchronized void discardSelected() {

        if (canUseSound && canUseSound) {
            clickSound.play(1);
        }
        switch (turnPhase) {
        case 0:
            // States 16 and 17 are the win screens set by applyAction, and once in either one the
            // human makes no discard.
            if (MahjongCanvas.state != 16 && MahjongCanvas.state != 17) {
                // addTile records the discard on the table and in lastTile before checkActions
                // reads it. Each step asks chooseDiscard again, so all three act on one tile only
                // while its answer stays the same between calls.
                addTile(human.chooseDiscard());
                human.pushDiscardTile(human.chooseDiscard());
                human.removeTile(human.chooseDiscard());
                human.iNewImageIndex = 0;
                human.bestDiscard = 0;

                checkActions();

                // checkActions switches turnPhase itself when the bot is offered a claim, so the
                // turn only passes here when nothing was offered.
                if (turnPhase == 0)
                    turnPhase = 1;
            }
            break;
        case 1:
            // With no selected tile (0 or less), the key press does nothing.
            if (bot.selectedTile > 0) {
                addTile(bot.getSelectedTile());
                bot.addDiscard(bot.getSelectedTile());
                bot.removeTile(bot.getSelectedTile());

                // Clearing newTile lets tick draw for the bot on its next turn. Unblocking input
                // reopens that draw gate as well.
                bot.newTile = 0;
                bot.selectedTile = 0;
                bot.cursor = -1;
                isInputBlocked = false;

                checkActions();
                // As on the human's side, the turn passes only when checkActions has not claimed
                // it for the human.
                if (turnPhase == 1)
                    turnPhase = 0;
            }
            break;
        }
    }

    public int tilesRemaining() {
        // After the deal this is 110, and it drops by one with each draw by either side.
        return (wall.length - currentTile);
    }

    public int nextTile() {
        // Hands out wall tiles in order, so currentTile must stay below 136. drawTable switches to
        // state 18 once currentTile reaches the end.
        return wall[currentTile++];
    }

    public int isPlayerTurn() {
        // Returns 1 on turnPhase 0 and 0 otherwise. checkActions uses it as a second check of the
        // phase.
        return (turnPhase == 0) ? 1 : 0;
    }

    /**
     * Makes count random swaps in place and returns the same array. Math.abs of Integer.MIN_VALUE
     * stays negative, so an index can come out negative, and the catch then skips that one swap.
     */
    public int[] shuffleArray(int[] transArray, int count) {

        int randomPos = 0;
        int rnd = 0;
        for (int i = 0; i < count; i++) {
            randomPos = Math.abs(rng.nextInt()) % transArray.length;
            rnd = Math.abs(rng.nextInt()) % transArray.length;
            try {
                int temp = transArray[randomPos];
                transArray[randomPos] = transArray[rnd];
                transArray[rnd] = temp;
            } catch (Exception ex) {
                System.out.println("Error : ");
            }
        }
        return transArray;
    }

    /**
     * Returns the tiles to put at the front of the wall, or null for kind 0 (a plain shuffle).
     * Kind 1 takes human.iMax shuffled tiles from 1-9, and at most 13 fit. Kinds 2 and 3 give
     * 14 tiles, kinds 4 and 5 give 13. Any other kind returns 13 zeros, which match no wall tile.
     */
    public int[] buildHand(int kindNumber) {

        // Four copies of codes 1-9, matching the first 36 wall tiles, for kind 1 to take from.
        int[] tempArray = new int[36];
        int[] builtArray = new int[HAND_SIZE];
        int[] transArray;
        for (int i = 0; i < tempArray.length; i++) {

            if (i < 36) {
                tempArray[i] = 1 + i % 9;

            }
        }

        switch (kindNumber) {
        case 0:
            builtArray = null;
            break;
        case 1:
            transArray = shuffleArray(tempArray, 20);
            for (int i = 0; i < human.iMax; i++) {
                builtArray[i] = transArray[i];
            }

            break;
        case 2:
            builtArray = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 6, 7, 2, 4, 5 };
            break;
        case 3:
            builtArray = new int[] { 90, 90, 90, 92, 92, 92, 94, 94, 94, 96,
                    96, 96, 5, 6 };
            break;
        case 4:
            builtArray = new int[] { 100, 100, 100, 102, 102, 102, 98, 98, 98,
                    1, 1, 9, 9 };
            break;
        case 5:
            builtArray = new int[] { 1, 9, 31, 39, 61, 69, 90, 92, 94, 96, 98,
                    100, 102 };
            break;
        }
        return builtArray;
    }

    /**
     * Makes shuffleNum random swaps of the wall, with the same negative-index catch as
     * shuffleArray. Given a preset, it then moves it to the front: for each preset tile i, the
     * first matching code at index i or later is swapped into wall[i]. Starting the search at i
     * stops tiles already placed from being taken again, and a code that is not found, such as 0,
     * leaves wall[i] as shuffled. The human is dealt first, so a 14-tile preset puts its last tile
     * first in the bot's hand.
     */
    public void shuffleWallFirst(int shuffleNum, int[] fistHand) {

        int randomPos = 0;
        int rnd = 0;
        for (int i = 0; i < shuffleNum; i++) {
            randomPos = Math.abs(rng.nextInt()) % 136;
            rnd = Math.abs(rng.nextInt()) % 136;
            try {
                int temp = wall[randomPos];
                wall[randomPos] = wall[rnd];
                wall[rnd] = temp;
            } catch (Exception ex) {
                System.out.println("Error : ");
            }
        }
        if (fistHand != null) {
            // move the preset hand tiles to the front of the wall
            int targetIndex = 0;

            for (int i = 0; i < fistHand.length; i++) {
                for (int j = i; j < wall.length; j++) {
                    if (fistHand[i] == wall[j]) {
                        targetIndex = j;
                        int temp = wall[i];
                        wall[i] = wall[targetIndex];
                        wall[targetIndex] = temp;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Appends to the table's discard record and makes the tile the current lastTile.
     */
    public void addTile(int tile) {
        playerHand[playerHandSize] = tile;
        lastTile = tile;
        playerHandSize++;
    }

    /**
     * Finds the first zero and clears the entry before it, which takes the newest discard off the
     * table when it is claimed. On an empty record, index becomes -1, nothing is cleared, and
     * playerHandSize still drops.
     */
    public void removeLastTile() {
        int index;
        for (index = 0; playerHand[index] > 0; index++) {
        }
        if (--index >= 0)
            playerHand[index] = 0;
        playerHandSize--;
    }

    public void cursorLeft() {
        // Moving the cursor unblocks input, which reopens the bot-turn draw gate in tick.
        isInputBlocked = false;
        bot.moveCursorLeft();
    }

    public void cursorRight() {
        isInputBlocked = false;
        bot.moveCursorRight();
    }

    public void discardAtCursor() {
        // The selection is updated before discardSelected reads bot.selectedTile.
        bot.updateSelectedTile();
        discardSelected();
    }

    /**
     * Returns whether any flag is set and, as a side effect, stores the lowest set index in
     * pendingAction. Callers that want the highest index overwrite it afterwards.
     */
    public boolean hasAction() {
        for (int i = 0; i < actionFlags.length; i++) {
            if (actionFlags[i]) {
                pendingAction = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Records which win branch ran last: 0 for the human's, 1 for the bot's.
     */
    public static int actionKind;

    /**
     * Carries out pendingAction for the side named by turnPhase and sets MahjongCanvas.state for
     * the result: 13 pon, 14 kong, 15 chow from a discard, 16 win on a discard, 17 win on the
     * side's own draw. A positive human.iNewImageIndex or bot.newTile means the side's own drawn
     * tile is used. Otherwise the claim takes lastTile back from the table record and from the
     * discarder's discard row.
     */
    public void applyAction() {
        switch (turnPhase) {
        case 0: // player turn
            switch (pendingAction) {
            case 0: {
                if (human.iNewImageIndex > 0) {
                    human.addChow(discardChoices[0]);
                    clearFlags();
                    clearScoreTiles();
                    // hasPendingDiscard makes tick discard for the human on the next tick while
                    // input is blocked, since a claim leaves the human a tile to shed.
                    hasPendingDiscard = true;

                } else {
                    // human opt a chow from bot discard
                    human.addTile(lastTile);
                    // The claimed tile joins the hand before the chow is formed, then leaves the
                    // table record and the bot's discard row.
                    human.addChow(discardChoices[0]);
                    removeLastTile(); // remove picked tile
                    bot.removeLastDiscard();
                    clearFlags();
                    clearScoreTiles();
                    hasPendingDiscard = true;
                    MahjongCanvas.state = 15;
                }
            }
                break;

            case 1: { // human opt a pon from his own hand or from bot discard

                if (human.iNewImageIndex > 0) {
                    // pendingTile got a tile opted from a pon command.
                    human.addPong(human.iNewImageIndex);

                    clearFlags();
                    clearScoreTiles();
                    hasPendingDiscard = true;

                } else {
                    // pon of the tile discarded by bot.
                    human.addPong(lastTile);
                    // removeLastTile leaves lastTile unchanged, so the pong above and the
                    // discard-row removal here both refer to the same claimed tile.
                    removeLastTile(); // remove picked tile
                    bot.removeLastDiscard();

                    clearFlags();
                    clearScoreTiles();
                    hasPendingDiscard = true;
                    MahjongCanvas.state = 13;
                }

            }
                break;
            case 2: {
                // human set a kong if he has pick or discarded four tiles
                // the same kind, like in kong case.

                if (human.iNewImageIndex > 0) {
                    // pendingTile got a tile opted from a kong command.
                    human.onNewTile(human.iNewImageIndex);
                    clearFlags();
                    clearScoreTiles();
                    hasPendingDiscard = true;

                    MahjongCanvas.state = 14;

                } else {
                    // kong of the tile discarded by bot.
                    human.onNewTile(lastTile);
                    removeLastTile(); // remove picked tile
                    bot.removeLastDiscard();

                    clearFlags();
                    clearScoreTiles();
                    hasPendingDiscard = true;

                    MahjongCanvas.state = 14;

                }
            }
                break;
            case 3: {
                // The human wins, and sndLose plays for the user. The self-drawn case builds the
                // hand with iNewImageIndex and the discard case with lastTile, and updateScores
                // adds a fan only for the first.
                actionKind = 0;
                finalAction = true;
                human.iState = 2;

                if (canUseSound)
                    sndLose.play(1);

                if (human.iNewImageIndex > 0) {
                    clearFlags();
                    clearScoreTiles();
                    MahjongCanvas.state = 17;
                    updateScores(turnPhase, human.withTile(human.iNewImageIndex));
                } else {
                    clearFlags();
                    clearScoreTiles();
                    MahjongCanvas.state = 16;
                    updateScores(turnPhase, human.withTile(lastTile));
                }
            }
                break;
            }
            break;
        case 1: // bot turn
            switch (pendingAction) {
            case 0: {
                if (bot.newTile > 0) {
                    // A positive newTile means the chow is made with the bot's own draw, so
                    // nothing is taken from the table.
                    bot.meldChow(discardChoices[meldCount]);
                } else {
                    // bot opt a chow from a player discard
                    bot.addTile(lastTile);
                    bot.meldChow(discardChoices[meldCount]);
                    removeLastTile();
                    human.popDiscardTile();
                    MahjongCanvas.state = 15;
                }
            }
                break;
            case 1: { // bot opt a pon from his own hand or from player's discard
                if (bot.newTile > 0) {
                    bot.meldPong(bot.newTile);
                } else {
                    // bot pongs the player's discard
                    removeLastTile();
                    human.popDiscardTile();
                    // removeLastTile does not change lastTile, so meldPong still receives the
                    // claimed tile after it has left the table record.
                    bot.meldPong(lastTile);
                }
                MahjongCanvas.state = 13;
            }
                break;
            case 2: {
                if (bot.newTile > 0) {
                    bot.claimTile(bot.newTile);
                    System.out.println("before get tile from tiles");
                    System.out.println("need to get a tile iCurPicked > 0");
                } else {
                    removeLastTile();
                    human.popDiscardTile();
                    bot.claimTile(lastTile);
                }
                clearFlags();
                MahjongCanvas.state = 14;
            }
                break;
            // The bot wins, and sndWin plays. updateScores adds a self-draw fan when bot.newTile
            // is non-zero.
            case 3: // human lose to bot
                actionKind = 1;
                finalAction = true;

                human.iState = 3;

                if (bot.newTile > 0) {
                    MahjongCanvas.state = 17;
                    updateScores(turnPhase,
                            bot.buildHandWithTile(bot.newTile));
                } else {
                    MahjongCanvas.state = 16;
                    updateScores(turnPhase, bot.buildHandWithTile(lastTile));
                }

                if (canUseSound)
                    sndWin.play(1);
                break;
            // A pass returns the human's iState to 0 only when bot.melds[2][0] is 0, then reopens
            // input and clears the flags. After a pass on the human's discard, turnPhase is 1 and
            // bot.newTile is 0, so tick draws for the bot. After a pass on a self-drawn option,
            // newTile is still set, so the user discards next.
            case 4: { // bot give up a action
                if (bot.melds[2][0] == 0)
                    human.iState = 0;
                isInputBlocked = false;
                clearFlags();
                MahjongCanvas.state = STATE_NONE;
            }
                break;
            }
            break;
        }
    }

    /**
     * Returns 2 to the power j for j of 1 or more, e.g. 3 → 8. Any j of 1 or less gives 2.
     */
    public int powerOfTwo(int j) {
        int output = 2;

        for (int i = 1; i < j; i++) {
            output = output * 2;
        }
        return output;
    }

    /**
     * Fan of the last scored win, from 1 to 8, kept after updateScores returns.
     */
    public static int fanLevel = 0;

    /**
     * Caps the fan at 8, adds one fan for a win on the winner's own tile (still capped at 8), and
     * moves powerOfTwo(fan) * stakeUnit between the two world scores. On turnPhase 1 the points go
     * from playerWorldScores to botWorldScores, and on 0 the other way. For example, countFan 3 on
     * a discard gives 2^3 * 10 = 80, the same hand self-drawn gives 2^4 * 10 = 160, and the cap
     * bounds any win at 2^8 * 10 = 2560.
     */
    public void updateScores(int tullper, int[] finlaHand) {

        int fanNumber = 0;
        int newId = countFan(finlaHand);

        fanNumber = newId * 1;

        if (fanNumber > 8)
            fanNumber = 8;

        int rewardScores = 0;

        if (tullper == 1) { // bot to player
            if (bot.newTile == 0) {
                fanLevel = fanNumber;
                rewardScores = powerOfTwo(fanLevel) * stakeUnit;
                playerWorldScores = playerWorldScores - rewardScores;
                botWorldScores = botWorldScores + rewardScores;
            } else {
                // bonus 1 fan for a self-drawn tile
                fanLevel = fanNumber + 1;
                if (fanLevel >= 8)
                    fanLevel = 8;
                rewardScores = powerOfTwo(fanLevel) * stakeUnit;
                playerWorldScores = playerWorldScores - rewardScores;
                botWorldScores = botWorldScores + rewardScores;
            }
        } else {// tullper == 0
            if (human.iNewImageIndex == 0) {
                // normal rewards for human
                fanLevel = fanNumber;
                rewardScores = powerOfTwo(fanLevel) * stakeUnit;
                playerWorldScores = playerWorldScores + rewardScores;
                botWorldScores = botWorldScores - rewardScores;
            } else {
                // bonus rewards for human
                fanLevel = fanNumber + 1;
                if (fanLevel >= 8)
                    fanLevel = 8;
                rewardScores = powerOfTwo(fanLevel) * stakeUnit;
                playerWorldScores = playerWorldScores + rewardScores;
                botWorldScores = botWorldScores - rewardScores;
            }
        }
    }

    /**
     * Both world scores start at 10, and stakeUnit multiplies every reward.
     */
    public static int playerWorldScores = 10; // world score
    public static int botWorldScores = 10;
    public static int stakeUnit = 10;

    /**
     * Starts at 1 and adds each positive score from the engine, so zero or negative results add
     * nothing and the total is at least 1. Each test is called twice, once to check it and once to
     * add it. An exception ends the count early and returns what was summed so far.
     */
    public int countFan(int[] summonHand) {
        int fanNumber = 1;

        int rdIndex = 0;
        try {

            // check whether one nine hand...
            System.out.println("one nine : "
                    + String.valueOf(engine.isAllHonorsOrTerminals(summonHand)));
            if (engine.isAllHonorsOrTerminals(summonHand) > 0) {
                fanNumber = fanNumber + engine.isAllHonorsOrTerminals(summonHand);
            }
            if (engine.hasAllPairs(summonHand) > 0) {
                fanNumber = fanNumber + engine.hasAllPairs(summonHand);
            }

            if (engine.southBonus(summonHand) > 0) {
                fanNumber = fanNumber + engine.southBonus(summonHand);
            }
            if (engine.eastBonus(summonHand) > 0) {
                fanNumber = fanNumber + engine.eastBonus(summonHand);
            }
            if (engine.flushScore(summonHand) > 0) {
                fanNumber = fanNumber + engine.flushScore(summonHand);
            }

            if (engine.isSingleSuitHand(summonHand) > 0) {
                fanNumber = fanNumber + engine.isSingleSuitHand(summonHand);
            }
            if (engine.windScore(summonHand) > 0) {
                fanNumber = fanNumber + engine.windScore(summonHand);
            }
            if (engine.dragonScore(summonHand) > 0) {
                fanNumber = fanNumber + engine.dragonScore(summonHand);
            }
            System.out.println("ThirdTeen wo : "
                    + String.valueOf(engine.isThirteenOrphans(summonHand)));
            if (engine.isThirteenOrphans(summonHand) > 0) {
                fanNumber = fanNumber + engine.isThirteenOrphans(summonHand);
            }

        } catch (Exception ex) {
            System.out.println("fan i : " + String.valueOf(rdIndex));
        }
        return fanNumber;
    }

    public void clearFlags() {
        for (int i = 0; i < actionFlags.length; i++) {
            actionFlags[i] = false;
        }
    }

    public void clearScoreTiles() {
        // Zeroes entries up to the -1 sentinel, which must be present.
        for (int i = 0; discardChoices[i] != -1; i++) {
            discardChoices[i] = 0;
        }
    }

    /**
     * Draws two rows of six stock sprites 7 pixels apart, the second row 3 pixels higher, then the
     * count of wall tiles left. Anchor 20 is Graphics.TOP | Graphics.LEFT. Once the wall is used
     * up it sets MahjongCanvas.state to 18. The bot's parts are drawn after the human's, so they
     * land on top where the two overlap.
     */
    public void drawTable(Graphics g) {

        int testcounter = 0;
        int ix = 0;

        int tempStockStart = 84;

        for (int itempCount = 0; itempCount < 6; itempCount++) {
            g.drawImage(MahjongCanvas.sprites[25].getImage(),
                    76 + itempCount * 7, tempStockStart, 20);
        }

        for (testcounter = 0; testcounter < 6; testcounter++) {
            g.drawImage(MahjongCanvas.sprites[25].getImage(),
                    76 + testcounter * 7, tempStockStart - 3, 20);
        }

        g.setColor(0, 0, 0);
        g.setFont(font);
        g.drawString(Integer.toString(tilesRemaining()), 20, tempStockStart - 3,
                20);

        if (currentTile >= wall.length)
            MahjongCanvas.state = 18;

        // draw player status, hand..
        human.drawStatus(g);
        human.drawHand(g);
        human.drawMelds(g);
        human.drawDiscards(g);

        // draw bot status, hand .......
        bot.drawHand(g);
        bot.drawDiscards(g);
        bot.drawMelds(g);
    }

    /**
     * Stores the integer as a UTF string in MahjongStore. When records exist, the one with id
     * getNextRecordID() - 1, the newest id, is overwritten; otherwise a record is added.
     * loadRecord parses the text back into an int.
     */
    public void saveRecord(int recordText) {
        try {
            RecordStore selectStore = RecordStore.openRecordStore(
                    "MahjongStore", true);
            ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
            DataOutputStream dataOS = new DataOutputStream(byteOS);
            String tempText = Integer.toString(recordText);
            try {
                dataOS.writeUTF(tempText);
            } catch (IOException e) {
            }
            byte[] b = byteOS.toByteArray();

            if (selectStore.getNumRecords() > 0)
                selectStore.setRecord(selectStore.getNextRecordID() - 1, b, 0,
                        b.length);
            else
                selectStore.addRecord(b, 0, b.length);

            selectStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("addNewStock : add record error !");
        }
    }

    /**
     * Reads the same newest record back. An empty store gives 20, and a RecordStoreException
     * leaves the result at 0.
     */
    public int loadRecord() {
        String tempStr = "";
        int valueResult = 0;
        try {
            RecordStore selectStore = RecordStore.openRecordStore(
                    "MahjongStore", true);
            byte[] b = null;

            if (selectStore.getNumRecords() > 0) {
                b = selectStore.getRecord(selectStore.getNextRecordID() - 1);

                ByteArrayInputStream byteIS = new ByteArrayInputStream(b);

                DataInputStream dataIS = new DataInputStream(byteIS);

                try {
                    tempStr = dataIS.readUTF();

                } catch (Exception ex) {
                }
                valueResult = Integer.parseInt(tempStr);

            } else {
                valueResult = 20;
            }

            selectStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("Read record error : add record error !");
        }
        return valueResult;
    }

}
