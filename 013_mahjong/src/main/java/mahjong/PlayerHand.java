/*
 * Keeps one player's mahjong hand, claimed melds and discard pile, and draws them with MIDP
 * Graphics. Tiles are int ids held in fixed arrays that end at -1 (hand, sortedHand) or at a 0
 * cell (discards, melds), and each id is looked up in MahjongTable.configArray for both its sort
 * key and its index into MahjongCanvas.sprites. hand is the drawn row, while sortedHand can also
 * carry a drawn tile, so the cursor methods count sortedHand to reach the slot after the row,
 * which drawHand and updateSelectedTile treat as newTile. The meld methods fill the next free
 * melds row, compact the hand without the used tiles and pass it to setHand, which turns its last
 * tile into newTile and advances seat. claimTile also takes a replacement tile from
 * MahjongCanvas.session and runs its discard check against a temporarily sorted hand.
 */
package mahjong;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public  class  PlayerHand {

    public static final int TIMEOUT_SECONDS = 60;

    public static final int SEAT_EAST = 0;
    public static final int SEAT_SOUTH = 1;
    public static final int TILE_WIDTH = 9;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_PONG = 1;
    public static final int MODE_CHOW = 2;
    public static final int MODE_KONG = 3;
    public static final int ROW_COUNT = 4;
    public static final int ROW_MAX = 5;
    public int phase;
    /**
     * Tile id kept apart from the row; drawHand shows it at newTilePosition only while it is
     * positive, so 0 means none.
     */
    public int newTile;
    /**
     * Index into the drawn row; a value equal to the row's tile count points at the new-tile slot,
     * as drawHand and updateSelectedTile both check.
     */
    public int cursor;
    public int handSize;
    public int discardCount;
    public int selectedTile;
    public int[] newTilePosition;
    /**
     * Row index into handOrigins, choosing where the hand row starts; setHand adds one after each
     * meld and claimTile takes one back when it upgrades an existing meld.
     */
    public int seat;
    public int[] sortedHand;
    /**
     * Tile ids from slot 0 onward, ended by the first -1; countTiles stops at the first value not
     * above 0 instead, so ids are expected to be positive.
     */
    public int[] hand;
    /**
     * Discarded tile ids in play order across 136 slots, with 0 marking an unused slot.
     */
    public int[] discards;
    /**
     * One [x, y] start per seat value, stepping x by 27 or 28 pixels, close to the 27-pixel meld
     * pitch in meldPositions.
     */
    public int[][] handOrigins;
    /**
     * Indexed [meld][tile][x, y]; the three base tiles sit 9 pixels apart at y 113, and a fourth
     * tile is drawn over the middle one, 4 pixels higher.
     */
    public int[][][] meldPositions;
    /**
     * Each row holds up to four tile ids and a fixed -1; unused cells are 0, so loops stop at the
     * first non-positive cell, and an empty fifth row ends countMelds after four melds.
     */
    public int[][] melds;

    public PlayerHand() {
        phase = 0;
        newTile = 0;
        cursor = 0;
        handSize = 13;
        discardCount = 0;
        selectedTile = 0;
        newTilePosition = new int[]{
            119, 115
        };
        seat = 0;
        sortedHand = new int[]{
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1, -1
        };
        hand = new int[]{
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1, -1
        };
        discards = new int[13 * 10 + 6];
        handOrigins = new int[][]{
            new int[]{
                0, 4 + 111
            }, new int[]{
                28, 4 + 111
            }, new int[]{
                55, 4 + 111
            }, new int[]{
                82, 4 + 111
            }, new int[]{
                109, 4 + 111
            }
        };
        meldPositions = new int[][][]{
            {
                
                new int[]{ 0,  113},
                new int[]{ 9, 113},
                new int[]{ 18,  113},
                new int[]{ 9,  109}
            },
            {
                
                new int[]{ 27,  113},
                new int[]{ 36, 113},
                new int[]{ 45,  113},
                new int[]{ 36,  109}
            },
            {
                  new int[]{ 54,  113},
                  new int[]{ 63, 113},
                  new int[]{ 72,  113},
                  new int[]{ 63,  109}
            },
            {   new int[]{ 81,  113},
                new int[]{ 90, 113},
                new int[]{ 99,  113},
                new int[]{ 90,  109}
            }
        };
        melds = new int[][]{
            {
                0, 0, 0, 0, -1
            },
            {
                0, 0, 0, 0, -1
            },
            {
                0, 0, 0, 0, -1
            },
            {
                0, 0, 0, 0, -1
            },
            {
                0, 0, 0, 0, -1
            }
        };
    }

    // Clears the hand, melds and cursor for a new deal
    public void reset() {
        // phase, discards and discardCount are left as they are, so the discard pile carries over.
        int row = 0;
        int col = 0;
        newTile = 0;
        cursor = 0;
        handSize = 13;
        selectedTile = 0;
        seat = 0;
        // Stops at the first meld row whose first cell is 0; the -1 in the last cell ends the
        // inner loop for a full kong and is kept.
        for (int i = 0; melds[i][0] > 0; i++)
        {
            for (int j = 0; melds[i][j] > 0; j++)
            {
                melds[i][j] = 0;
            }
        }

        for (int i = 0; i < sortedHand.length; i++)
        {
            sortedHand[i] = -1;
        }
        for (int i = 0; i < hand.length; i++)
        {
            hand[i] = -1;
        }

    }

    public void log(String aInput) {
        System.out.println(aInput);
    }

    /**
     * Bubble-sorts the run before the first -1 in place by configArray value and returns the same
     * array; the input must contain a -1, and equal keys never swap. Example: [7,3,-1] with keys 5
     * and 2 becomes [3,7,-1].
     */
    public int[] sortTiles(int[] aArrayInput) {

        int lTempHolder = 0;
        int lLen = 0;
        //get lLen of array
        for (int i = 0; aArrayInput[i] != -1; i++)
        {
            lLen++;
        }

        for (int s = 0; s < lLen - 1; s++)
        {

            for (int i = 0; i < lLen - 1; i++)
            {
                if (MahjongTable.configArray[aArrayInput[i]] > MahjongTable.configArray[aArrayInput[i + 1]])
                {
                    lTempHolder = aArrayInput[i];
                    aArrayInput[i] = aArrayInput[i + 1];
                    aArrayInput[i + 1] = lTempHolder;
                }
            }
        }

        return aArrayInput;
    }

    /**
     * Each tile goes at x = i * 9 + the seat's origin x, with its face 2 pixels below origin y and
     * sprite 23 over it at origin y; for seat 0, i = 3 gives x 27 and face y 117. 4 | 16 is LEFT |
     * TOP, the same anchor as the literal 20.
     */
    public void drawHand(Graphics gc) {
        int cols = 0;
        int rows = 0;
        int lHandSize = countTiles(hand);

        for (int i = 0; i < lHandSize; i++)
        {
            if (i == cursor)
            {

                gc.drawImage(MahjongCanvas.sprites[26].getImage(), i * 9 + handOrigins[seat][0], handOrigins[seat][1] - 8, 4 | 16);
            }
            gc.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[hand[i]]].getImage(), i * 9 + handOrigins[seat][0], handOrigins[seat][1] + 2, 4 | 16);
            gc.drawImage(MahjongCanvas.sprites[23].getImage(), i * 9 + handOrigins[seat][0], handOrigins[seat][1], 4 | 16);

        }
        if (newTile > 0)
        {
            gc.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[newTile]].getImage(), newTilePosition[0], newTilePosition[1] + 2, 20);
            gc.drawImage(MahjongCanvas.sprites[23].getImage(), newTilePosition[0], newTilePosition[1], 20);

        }
        // The cursor sits past the row, so its marker goes over the new-tile slot.
        if (lHandSize == cursor)
        {
            gc.drawImage(MahjongCanvas.sprites[26].getImage(), newTilePosition[0], newTilePosition[1] - 8, 4 | 16);
        }

    }

    /**
     * Draws through DirectGraphics with manipulation 0, meaning no flip or rotation; a pong or
     * chow stops at cell 3 (0), a kong at cell 4 (-1).
     */
    public void drawMelds(Graphics gc) {
        int lHowManyMelds = countMelds(melds);

        DirectGraphics dg = DirectUtils.getDirectGraphics(gc);

        for (int i = 0; i < lHowManyMelds; i++)
        {

            for (int j = 0; melds[i][j] > 0; j++)
            {

                dg.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[melds[i][j]]].getImage(), meldPositions[i][j][0], meldPositions[i][j][1], 4 | 16, 0);
            }

        }

    }

    /**
     * Puts the marker 4 pixels left of where drawHand puts it, with the same 9-pixel step and seat
     * origin.
     */
    public void drawCursor(Graphics gc) {

        int lMeldWidth = 50 ;
        int lMeldHeight = 50 ;

        gc.drawImage(MahjongCanvas.sprites[26].getImage(), cursor * 9 + handOrigins[seat][0] - 4, handOrigins[seat][1] - 8, 4 | 16);
    }

    /**
     * Rebuilds sortedHand as the row plus aParseTile, sorted; hand is unchanged, so the extra tile
     * exists only in sortedHand, which the cursor moves count.
     */
    public void addTile(int aParseTile) {
        int lLen = 0;
        for (lLen = 0; hand[lLen] != -1; lLen++)
        {
            sortedHand[lLen] = hand[lLen];
        }
        sortedHand[lLen] = aParseTile;
        sortedHand = sortTiles(sortedHand);


    }

    /**
     * Drops the first copy of the tile from sortedHand, re-sorts, and writes the result over
     * hand's leading slots. Example: [3,5,7,-1] minus 5 finds index 1 and yields [3,7,-1].
     */
    public void removeTile(int aTileToRemove) {
        int lPlayerRemoveHandIndex = 0;
        //make a new hand
        int[] aCurrentHand = new int[hand.length];
        for (int i = 0; i < aCurrentHand.length; i++)
        {
            aCurrentHand[i] = -1;
        }
        try
        {
            //find index of tile to remove
            lPlayerRemoveHandIndex = 0;
            // If the tile is absent, the search runs past the -1 to the array's end; the exception
            // is caught and logged, the index stays at the array length, and the copy below keeps
            // every tile.
            while (sortedHand[lPlayerRemoveHandIndex] != aTileToRemove)
            {
                lPlayerRemoveHandIndex++;
            }
        }
        catch (Exception e)
        {
            System.out.println("" + ("player :iRemoveIndex : " + lPlayerRemoveHandIndex + " aTileToRemove :" + aTileToRemove));
        }

        for (int i = 0; sortedHand[i] != -1; i++)
        {
            if (i < lPlayerRemoveHandIndex)
            {
                aCurrentHand[i] = sortedHand[i];
            }
            else if (i > lPlayerRemoveHandIndex)
            {
                aCurrentHand[i - 1] = sortedHand[i];
            }
        }
        sortedHand = sortTiles(aCurrentHand);
        for (int i = 0; sortedHand[i] != -1; i++)
        {
            hand[i] = sortedHand[i];
        }

    }

    public void setNewTile(int aParsetile) {
        newTile = aParsetile;
    }

    public void setTile(int aParseTile, int aAtPosition) {
        this.hand[aAtPosition] = aParseTile;
    }

    /**
     * Counts leading entries above 0, so it stops at either a -1 or a 0.
     */
    public int countTiles(int[] aArrayToCount) {
        int lCount = 0;
        for (int i = 0; aArrayToCount[i] > 0; i++)
        {
            lCount++;
        }
        return lCount;
    }

    /**
     * Counts rows up to the first one whose first cell is not positive.
     */
    public int countMelds(int[][] aArrayToCount) {
        int lCount = 0;
        for (int i = 0; aArrayToCount[i][0] > 0; i++)
        {
            lCount++;
        }
        return lCount;
    }

    /**
     * Returns the live array, not a copy, so writes by the caller change this hand; getHand
     * behaves the same way.
     */
    public int[] getSortedHand() {
        return sortedHand;
    }

    public int[] getHand() {
        return hand;
    }

    /**
     * The length counts sortedHand, which can include the drawn tile; stepping left from 0 wraps
     * to the last slot, e.g. 13 row tiles plus one drawn wrap to 13, the new-tile slot.
     */
    public void moveCursorLeft() {
        int lLen = 0;
        while (sortedHand[lLen] > 0)
        {
            lLen++;
        }
        cursor--;
        if (cursor < 0)
        {
            cursor = lLen - 1;
        }
    }

    /**
     * Wraps past the last slot back to 0, with the length counted as in moveCursorLeft.
     */
    public void moveCursorRight() {
        int lLen = 0;
        while (sortedHand[lLen] > 0)
        {
            lLen++;
        }
        cursor++;
        if (cursor > lLen - 1)
        {
            cursor = 0;
        }
    }

    /**
     * Uses hand[cursor] while the cursor is inside the row, otherwise newTile.
     */
    public void updateSelectedTile() {
        int lLen = 0;
        for (int i = 0; hand[i] != -1; i++)
        {
            lLen++;
        }


        if (cursor < lLen)
        {
            selectedTile = hand[cursor];
        }
        else
        {
            selectedTile = newTile;
        }


    }

    /**
     * Once all slots are used, writing restarts at slot 0 and discardCount becomes 1, overwriting
     * the oldest entries.
     */
    public void addDiscard(int aDiscardType) {
        if (discardCount < discards.length)
        {
            discards[discardCount] = aDiscardType;
        }
        else
        {
            discardCount = 0;
            discards[discardCount] = aDiscardType;
        }
        discardCount++;
    }

    /**
     * Shows at most the last 24 discards, counted up to the first 0, each in column i % 12 at y
     * 96, so a later tile in a column is drawn over the earlier one. Example: 30 discards start at
     * index 6, and index 18 lands at x 6 * 9 + 10 = 64.
     */
    public void drawDiscards(Graphics gc) {
        int lLen = 0;
        int lStartDrawIndex = 0;
        // Packs red 255, green 204 and blue 0 into the 0xRRGGBB int that setColor takes, for the
        // frame below.
        gc.setColor(255 * 256 * 256 + 204 * 256 + 0);

        while (discards[lLen] > 0)
        {
            lLen++;
        }

        if (lLen > 24)
        {
            lStartDrawIndex = lLen - 24;
        }

        for (int i = lStartDrawIndex; i < discards.length && discards[i] > 0; i++)
        {

            int rem = i % 12;

            gc.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[discards[i]]].getImage(), rem * TILE_WIDTH + 10, 96, 4 | 16);
            gc.drawImage(MahjongCanvas.sprites[24].getImage(), rem * TILE_WIDTH + 10, 96 + 11, 4 | 16);

            // Frames only the latest discard, whose next slot is empty.
            if (discards[i + 1] <= 0)
            {
                gc.drawRect((rem) * TILE_WIDTH + 10, 95, TILE_WIDTH, 13 + 1);
            }
        }

    }

    
    
/**
 * Returns a new sorted array of the first three tiles of every meld, then the row, then
 * aJockerTile, leaving hand and melds unchanged; j < 3 means a kong adds only three tiles.
 * Example: a pong of 5, hand [2,3,-1] and tile 4 give 5,5,5,2,3,4 before sorting.
 */
public int[] buildHandWithTile(int aJockerTile) {

        int lLen = 0;
        int iLocal = 0;
        int cnt = 0;
        int aCurrentHand[] = new int[hand.length];
        System.out.println("join stack");

        //reset
        for (int i = 0; i < aCurrentHand.length; i++) {
            aCurrentHand[i] = -1;
        }

        //add current melds
        for (int i = 0; melds[i][0] > 0; i++) {
            for (int j = 0; melds[i][j] > 0 && j < 3; j++) {
                aCurrentHand[iLocal] = melds[i][j];
                iLocal++;
            }
        }
        //add the hand
        for (int i = 0; hand[i] != -1; i++) {
            aCurrentHand[iLocal] = hand[i];
            iLocal++;
        }
        aCurrentHand[iLocal] = aJockerTile;

        aCurrentHand = sortTiles(aCurrentHand);
        return aCurrentHand;
    }

    /**
     * Fills the first free meld row with three copies, drops the first two matches from hand while
     * shifting later tiles left, and hands the rest to setHand. Example: hand [5,5,7,8,-1] and
     * tile 5 give meld [5,5,5,0,-1] and [7,8,-1], which becomes hand [7,-1], newTile 8, cursor 1.
     */
    public void meldPong(int aMeldTile) {
        int lPlayerRemoveHandIndex = 0;
        int lLen = 0;
        int lRemovedCount = 0;
        int[] aCurrentHand = new int[hand.length];

        for (int i = 0; i < aCurrentHand.length; i++)
        {
            aCurrentHand[i] = -1;
        }

        //find last meld in list
        lLen = 0;
        while (melds[lLen][0] > 0)
        {
            lLen++;
        }

        //claim tile
        melds[lLen][0] = aMeldTile;
        melds[lLen][1] = aMeldTile;
        melds[lLen][2] = aMeldTile;

        for (int i = 0; hand[i] != -1; i++)
        {
            if (hand[i] == aMeldTile && lRemovedCount < 2)
            {
                lRemovedCount++;
            }
            else
            {
                aCurrentHand[i - lRemovedCount] = hand[i];
            }
        }

        setHand(aCurrentHand);

    }

    
    /**
     * Records ids aMeldTile, +1 and +2, then removes a sortedHand tile only when it equals the
     * current target, which rises by one after each match, up to three. Example: [2,3,4,9,-1] with
     * 2 leaves [9,-1].
     */
    public void meldChow(int aMeldTile) {

        int lPlayerRemoveHandIndex = 0;
        int iLocal = 0;
        int cnt = 0;
        int aCurrentHand[] = new int[hand.length];

        for (int i = 0; i < aCurrentHand.length; i++)
        {
            aCurrentHand[i] = -1;
        }

        //find last meld in list
        iLocal = 0;
        while (melds[iLocal][0] > 0)
        {
            iLocal++;
        }
        melds[iLocal][0] = aMeldTile;
        melds[iLocal][1] = aMeldTile + 1;
        melds[iLocal][2] = aMeldTile + 2;

        for (int i = 0; sortedHand[i] != -1; i++)
        {
            if (sortedHand[i] == aMeldTile && cnt < 3)
            {
                cnt++;
                aMeldTile++;
            }
            else
            {
                aCurrentHand[i - cnt] = sortedHand[i];
            }
        }
        setHand(aCurrentHand);
    }
    /**
     * Copies aHand into both arrays, then cuts its last tile from hand only; that tile becomes
     * newTile, with the cursor on its slot. aHand needs at least one tile, or hand[lLen - 1] is
     * out of range. The seat step moves the drawn row to the next origin.
     */
    public void setHand(int[] aHand){
                
        int lInstance = 0;
        int lLen = 0;
        for (int i = 0; i < hand.length; i++)
        {
            hand[i] = aHand[i];
            sortedHand[i] = aHand[i];
        }
        while (aHand[lLen] != -1)
        {
            lLen++;
        }
        hand[lLen - 1] = -1;
        handSize = lLen - 1;

        // Put the cursor on the last tile, which becomes the new tile
        for (int i = 0; aHand[i] > 0; i++)
        {
            cursor = i;
            newTile = aHand[i];
        }

        seat++;        
    }
    /**
     * Works like meldPong, but writes four copies and removes up to three matching tiles.
     */
    public void meldKong(int aMeldTile) {

        int lPlayerRemoveHandIndex = 0;
        int lLen = 0;
        int lRemovedCount = 0;
        int[] aCurrentHand = new int[hand.length];

        for (int i = 0; i < aCurrentHand.length; i++)
        {
            aCurrentHand[i] = -1;
        }

        //find last meld in list
        lLen = 0;
        while (melds[lLen][0] > 0)
        {
            lLen++;
        }

        //claim tile
        melds[lLen][0] = aMeldTile;
        melds[lLen][1] = aMeldTile;
        melds[lLen][2] = aMeldTile;
        melds[lLen][3] = aMeldTile;

        for (int i = 0; hand[i] != -1; i++)
        {
            if (hand[i] == aMeldTile && lRemovedCount < 3)
            {
                lRemovedCount++;
            }
            else
            {
                aCurrentHand[i - lRemovedCount] = hand[i];
            }
        }

        setHand(aCurrentHand);

    }

    /**
     * Either adds the tile as a fourth cell to a meld whose first three cells match, or writes a
     * new four-tile meld, then removes up to three matches and appends a replacement from
     * session.nextTile before setHand.
     */
    public void claimTile(int aMeldTile) {

        int lPlayerRemoveHandIndex = 0;
        int lLen = 0;
        int lRemovedCount = 0;
        boolean lNoCurrentKongClaim = false;
        int[] aCurrentHand = new int[hand.length];

        for (int i = 0; i < aCurrentHand.length; i++)
        {
            aCurrentHand[i] = -1;
        }

        //find last meld in list, upgrading a matching pong to a kong
        lLen = 0;
        while (melds[lLen][0] > 0)
        {

            // seat-- cancels setHand's seat++, so an upgraded meld leaves the row in place; the
            // scan continues, so lLen ends at the first free row either way.
            if (melds[lLen][0] == aMeldTile && melds[lLen][1] == aMeldTile && melds[lLen][2] == aMeldTile)
            {
                melds[lLen][3] = aMeldTile;
                lNoCurrentKongClaim = true;
                seat--;
            }

            lLen++;
        }

        if (lNoCurrentKongClaim == false)
        {
            //claim tile
            melds[lLen][0] = aMeldTile;
            melds[lLen][1] = aMeldTile;
            melds[lLen][2] = aMeldTile;
            melds[lLen][3] = aMeldTile;
        }



        for (int i = 0; hand[i] != -1; i++)
        {
            if (hand[i] == aMeldTile && lRemovedCount < 3)
            {
                lRemovedCount++;
            }
            else
            {
                aCurrentHand[i - lRemovedCount] = hand[i];
            }
        }






        // Finds the end of the remaining tiles so the replacement goes after them. Example:
        // upgrading a pong of 6 with hand [2,3,-1] puts the drawn tile at index 2, and setHand
        // makes it newTile.
        for (lLen = 0; aCurrentHand[lLen] != -1; lLen++)
        {
        }

        int lNewlySellectedTile = MahjongCanvas.session.nextTile();
        aCurrentHand[lLen] = lNewlySellectedTile;

        setHand(aCurrentHand);

        // Temporarily sort the hand with the drawn tile for the session update, then restore it
        for (lLen = 0; sortedHand[lLen] != -1; lLen++)
        {
        }
        int[] sorted = new int[sortedHand.length];
        System.arraycopy(sortedHand, 0, sorted, 0, sortedHand.length);


        // setHand dropped the drawn tile from hand but kept it as the last entry of sortedHand, which
        // is sorted only while updateHands runs; the snapshot taken above is copied back straight afterwards.
        sortedHand[lLen - 1] = lNewlySellectedTile;
        sortedHand = sortTiles(sortedHand);
        MahjongCanvas.session.checkDiscardAction();
        System.arraycopy(sorted, 0, sortedHand, 0, sorted.length);


    }

    public int getSelectedTile() {

        return selectedTile;
    }

    /**
     * Clears the entry before the first 0; on an empty pile lIndex becomes -1 and nothing is
     * cleared, but discardCount still drops. Example: [4,9,2,0,...] clears index 2.
     */
    public void removeLastDiscard() {
        int lIndex = 0;
        while (discards[lIndex] > 0)
        {
            lIndex++;
        }
        lIndex--;
        if (lIndex >= 0)
        {
            discards[lIndex] = 0;
        }

        discardCount--;
    }
}
