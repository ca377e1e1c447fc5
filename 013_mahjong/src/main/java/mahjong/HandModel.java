/*
 * Holds one player's mahjong hand, exposed melds and discard pile as int arrays of tile codes, and
 * draws them with MIDP Graphics and the Nokia DirectGraphics extension. Hand lists end at the
 * first -1, while meld rows and the discard pile end at the first value that is not positive.
 * Tiles enter through addTile and setPendingTile and leave through removeTile, addPong and
 * addChow; the last two move tiles into a meld row and then call setHand, which splits off the
 * pending tile and raises iLevel. chooseDiscard needs the analysis lists allocated by initArrays,
 * which the no-argument constructor calls. Drawing reads static state from MahjongCanvas and
 * MahjongTable, such as sprites, configArray, finalAction, counter and the world scores.
 */
package mahjong;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class HandModel {

	public static final int TILE_LIMIT = 60;

	public static final int
									MODE_SINGLE = 0,
									MODE_DOUBLE = 1,
									MODE_LIMIT  = 7;

	// suit
	public static final int
									SUIT_CHARACTERS =  0,
									SUIT_BAMBOO     =  1,
									SUIT_DOTS       =  2,
									SUIT_WINDS      =  3,
									SUIT_DRAGONS    =  4,
									SUIT_FLOWERS    =  5;
	//wind direction
	public static final int
									WIND_EAST   = 0,
									WIND_SOUTH  = 1,
									WIND_WEST   = 2,
									WIND_NORTH  = 3;

	/**
	 * iNewImageIndex is the pending tile code, drawn by drawHand only while above 0; discarded is
	 * the next write slot in handCoords; iIndex is the column drawHand uses for sprite 30.
	 */
	public int
	                                iRowWidth = 0,
	                                iNewImageIndex = 0,
	                                discarded = 0,
	                                bestDiscard = 0,
	                                iIndex = 0;

	/**
	 * rowCoords[1] is the y coordinate of the pending tile in drawHand.
	 */
	public int[]
	                                rowCoords = {17, 51};

	/**
	 * Row of meldCoords that positions the hand; setHand adds one per meld taken and reset returns
	 * it to 0, so with five rows it must stay within 0..4.
	 */
	public int
	                                iLevel = 0;

	/**
	 * Both hand arrays have 16 slots, and every scan stops at the first -1, so at most 15 tiles
	 * fit. handCoords stores discards in order, and a value of 0 or less ends that list.
	 */
	public int[]
	                                hand = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}, //current hand, including the drawn tile
	                                hiddenHand = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}, //tiles held in hand
	                                handCoords = new int[136]; //discarded tiles, up to 136

	/**
	 * Start x and y of the hand for each iLevel.
	 */
	public int[][]
	                                meldCoords = {{29, 51},{29 , 51},{40, 51},{50, 51},{60, 51}}; //where to draw on the screen

	/**
	 * meldCard[row][tile] is the screen x,y of one meld tile: columns are 9 px apart and rows 13
	 * px apart.
	 */
	public int[][][]
	                                meldCard = {{{0, 0},{9, 0},{18, 0},{27, 0}},
	                                {{0, 13},{9, 13},{18, 13},{27, 13}},
	                                {{0, 26},{9, 26},{18, 26},{27, 26}},
	                                {{0, 39},{9, 39},{18, 39},{27, 39}}};


	//exposed melds, one per row; a zero in the first slot ends the list
	public int[][]
	                                melds = { {0,0,0,0,-1},
	                                {0,0,0,0,-1},
	                                {0,0,0,0,-1},
	                                {0,0,0,0,-1},
	                                {0,0,0,0,-1}};

	//tile lists filled by the hand analysis, each ended by -1
	public int[]
	                                readyTiles,
	                                straights,
	                                triplets,
	                                quads,
	                                pairs;

	/**
	 * Both are set by setHand: the index of the pending tile and the number of tiles left in
	 * hiddenHand.
	 */
	public int iLastTileIndex = 0;
	public int iMax = 13;

	public Random rand = new Random();
	/**
	 * Picks which sprite drawStatus shows for each presetLevel.
	 */
	public int iState = 0;

	/**
	 * Allocates the analysis lists, which chooseDiscard and the find and clear methods need.
	 */
	public HandModel() {

		 initArrays();
	}

	/**
	 * Starts hiddenHand with tiles 4 and 5 but never calls initArrays, so the analysis lists stay
	 * null.
	 */
	public HandModel(int dummy) {
        hiddenHand[0] = 4;
        hiddenHand[1] = 5;
	}

	/**
	 * Empties melds, hand and hiddenHand and resets the pending tile and iLevel; the discard pile
	 * and the analysis lists are left as they are.
	 */
	public void reset() {
		int iLimit = 0;
		int iInternalLimit = 0;
		iNewImageIndex = 0;
        iLevel = 0;

        //reset melds
        for(int i = 0; melds[i][0] > 0;) { //while there are still melds!
            for(int i1 = 0; melds[i][i1] > 0;) {
                melds[i][i1] = 0;
	            i1++;
            }
	        i++;
        }

		//reset hands
        for(int i = 0; i < hand.length;) {
            hand[i] = -1;
	        i++;
        }

		//reset hidden hand
        for(int i = 0; i < hiddenHand.length;) {
            hiddenHand[i] = -1;
	        i++;
        }
    }


	/**
	 * In-place bubble sort of the part before the first -1, returning the same array. For example,
	 * {5,2,9,-1} is counted as length 3 and becomes {2,5,9,-1}; the -1 and the slots after it
	 * never move.
	 */
	public int[] iSort(int[] paramArrayOfInt) {
		int aTemp = 0;
		int aLength = 0;

		for(int i = 0; paramArrayOfInt[i] != -1;) {
			aLength++;
			i++;
		}

		for(int i = 0; i < aLength - 1;) {
			for(int j = 0; j < aLength - 1;)  {
				if(paramArrayOfInt[j] > paramArrayOfInt[j + 1]) {
					aTemp = paramArrayOfInt[j];
					paramArrayOfInt[j] = paramArrayOfInt[j + 1];
					paramArrayOfInt[j + 1] = aTemp;
				}
				j++;
			}
			i++;
		}
		return paramArrayOfInt;
	}

	/**
	 * Draws hiddenHand face up and centred when MahjongTable.finalAction is set; otherwise it
	 * draws sprite 34 for every tile, 7 px apart from the meldCoords start for the current iLevel.
	 */
	public void drawHand(Graphics paramGraphics) {

		int iTileCount = 0;
		int iPending = 0;
		int iPadding = 0;
		int iOffset = 0;

		iTileCount = size(hiddenHand);

		for(int i = 0; i < iTileCount;) {

			if (MahjongTable.finalAction) {
				// Centres n tiles plus one pending slot of 9 px each. For example, a width of 128
				// and 13 tiles gives (128 - 126) / 2 = 1, so the tiles start at x = 10 and the
				// pending tile sits at x = 1.
				iOffset = (MahjongCanvas.model.screen_width - (iTileCount + 1) * 9) / 2;

				paramGraphics.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[hiddenHand[i]]].getImage(), i * 9 + iOffset + 9, meldCoords[iLevel][1], 20);

			} else {
				paramGraphics.drawImage(MahjongCanvas.sprites[34].getImage(), i * 7 + meldCoords[iLevel][0], meldCoords[iLevel][1], 20);
		   	}

            i++;
		}

		if (iNewImageIndex > 0 && MahjongTable.finalAction) {

			// draw pending tile
            paramGraphics.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[iNewImageIndex]].getImage(), iOffset, rowCoords[1], 20);
		} else if (iNewImageIndex > 0) {
			paramGraphics.drawImage(MahjongCanvas.sprites[34].getImage(), meldCoords[iLevel][0] - 9, rowCoords[1], 20);


            // MahjongTable.counter drives three phases: below 400, sprite 30 is drawn at a fixed
            // spot and iIndex is reset; from 400 to 499, iIndex takes a new random value on each
            // frame and nothing is drawn; from 500 on, sprite 30 is drawn over column iIndex.
            if (MahjongTable.counter < 400) {
                paramGraphics.drawImage(MahjongCanvas.sprites[30].getImage(), (meldCoords[iLevel][0] - 9) - 7, 40, 20);
                iIndex = 0;
            }
            else if (MahjongTable.counter >= 400 && MahjongTable.counter < 500) {
                // Shifting left and then unsigned-right by one clears the sign bit, so the modulo
                // lies in 0..iTileCount-1. For example, -7 becomes 2147483641.
                iIndex = (rand.nextInt() << 1 >>> 1) % iTileCount;
            }
            else {
                paramGraphics.drawImage(MahjongCanvas.sprites[30].getImage(), iIndex * 7 + (meldCoords[iLevel][0] - 9) - 7, 40, 20);
            }
		}
	}

	//draw melds on screen
	public void drawMelds(Graphics graphics) {
	    	// Counts filled rows, then draws each row's tile codes through configArray at meldCard
	    	// positions; a DirectGraphics manipulation of 0 applies no flip or rotation.
	    	int iCount = size(melds);
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

            //loop thru all
            for(int i = 0; i < iCount; i++) {
                for(int j = 0; melds[i][j] > 0;) {
                    dg.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[melds[i][j]]].getImage(), meldCard[i][j][0], meldCard[i][j][1], 20, 0);
	                j++;
                }
            }
    }

	/**
	 * Draws the level sprite for presetLevel, then the iState sprite for that level. If a world
	 * score has reached 0 or less, it then draws a message box on a filled rectangle.
	 */
	public void drawStatus(Graphics paramGraphics) {

		switch (MahjongCanvas.session.presetLevel) {

			case 0:
				paramGraphics.drawImage(MahjongCanvas.sprites[28].getImage(), 43, 1, 20);
				break;
			case 1:
				paramGraphics.drawImage(MahjongCanvas.sprites[16].getImage(), 42, 1, 20);
				break;
			case 2:
				paramGraphics.drawImage(MahjongCanvas.sprites[61].getImage(), 33, 1, 20);
				break;
			default:
			 	break;
		}

		switch (iState) {
			case 0:
				if (MahjongCanvas.session.presetLevel == 0) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[29].getImage(), 52, 13, 20);
                } else if (MahjongCanvas.session.presetLevel == 1) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[17].getImage(), 53, 16, 20);
                } else if (MahjongCanvas.session.presetLevel == 2) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[62].getImage(), 43, 14, 20);
                }
			    	break;
			case 1:
				if (MahjongCanvas.session.presetLevel == 0) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[31].getImage(), 52, 13, 20);
                } else if (MahjongCanvas.session.presetLevel == 1) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[18].getImage(), 53, 16, 20);
                } else if (MahjongCanvas.session.presetLevel == 2) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[65].getImage(), 43, 11, 20);
                }
					  break;
			case 2:
				if (MahjongCanvas.session.presetLevel == 0) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[32].getImage(), 52, 13, 20);
                } else if (MahjongCanvas.session.presetLevel == 1) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[19].getImage(), 53, 16, 20);
                } else if (MahjongCanvas.session.presetLevel == 2) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[63].getImage(), 43, 11, 20);
                }
					  break;
			case 3:
				if (MahjongCanvas.session.presetLevel == 0) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[33].getImage(), 52, 13, 20);
                } else if (MahjongCanvas.session.presetLevel == 1) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[20].getImage(), 53, 16, 20);
                } else if (MahjongCanvas.session.presetLevel == 2) {
                    paramGraphics.drawImage(MahjongCanvas.sprites[64].getImage(), 43, 11, 20);
                }
						  break;
			default:
				 break;
		}

		// The player score is tested first, so when both scores are 0 or less only texts 26 and 27
		// appear. The box is as wide as the wider of the two strings and two font lines tall.
		if (MahjongTable.playerWorldScores <= 0) {

			paramGraphics.setFont(MahjongCanvas.model.smallFont);

			paramGraphics.setColor(16777215);
			if (MahjongCanvas.model.smallFont.stringWidth(TextResources.texts[26]) > MahjongCanvas.model.smallFont.stringWidth(TextResources.texts[27])) {
				paramGraphics.fillRect(68, 24, MahjongCanvas.model.smallFont.stringWidth(TextResources.texts[26]), MahjongCanvas.model.smallFont.getHeight() * 2);
			} else {
				paramGraphics.fillRect(68, 24, MahjongCanvas.model.smallFont.stringWidth(TextResources.texts[27]), MahjongCanvas.model.smallFont.getHeight() * 2);
			}

			paramGraphics.setColor(0);
			paramGraphics.drawString(TextResources.texts[26], 68, 24, 20);
            paramGraphics.drawString(TextResources.texts[27], 68, 24 + MahjongCanvas.model.smallFont.getHeight(), 20);
		} else if (MahjongTable.botWorldScores <= 0) {

			paramGraphics.setFont(MahjongCanvas.model.smallFont);

			paramGraphics.setColor(16777215);
			paramGraphics.fillRect(80, 24, MahjongCanvas.model.smallFont.stringWidth(TextResources.texts[28]), MahjongCanvas.model.smallFont.getHeight());

			paramGraphics.setColor(0);
			paramGraphics.drawString(TextResources.texts[28], 80, 24, 20);
		}
	}

	// add card to the bottom of hand
	public void addTile(int paramInt) {

		int iIndex = 0;
		for(iIndex = 0; hiddenHand[iIndex] != -1;) {
			hand[iIndex] = hiddenHand[iIndex];
			iIndex++;
		}
		hand[iIndex] = paramInt;

        hand = iSort(hand);
	}

	/**
	 * Removes only the first occurrence of the tile from hand, re-sorts it and copies it back over
	 * hiddenHand. For example, {2,4,4,9} minus 4 gives {2,4,9}.
	 */
	public void removeTile(int paramInt) {
		int iRemoveIndex = 0;
		int[] arrayOfInt = new int[hiddenHand.length];


		for(int i = 0; i < arrayOfInt.length;) {
			arrayOfInt[i] = -1;
			i++;
		}

		// If the tile is missing, the scan runs off the array and the exception is caught.
		// iRemoveIndex is then 16, so every tile is copied unchanged.
		try {
		    for(iRemoveIndex = 0; hand[iRemoveIndex] != paramInt;)
			    iRemoveIndex++;
		} catch (Exception localException) {
			System.out.println("computer :iRemoveIndex : "+iRemoveIndex+" aTileToRemove :"+paramInt);
		}

		for(int index = 0; hand[index] != -1;) {

			if (index < iRemoveIndex) {
				arrayOfInt[index] = hand[index];
		       } else if (index > iRemoveIndex) {
				arrayOfInt[index - 1] = hand[index];
		       }
			index++;
		}
		hand = iSort(arrayOfInt);
		for(int i = 0; hand[i] != -1;) {
			hiddenHand[i] = hand[i];
			i++;
		}
	}

	/**
	 * A value of 0 or less hides the pending tile in drawHand.
	 */
	public void setPendingTile(int paramInt) {
		iNewImageIndex = paramInt;
	}

	// set card
	public void setTile(int paramInt1, int paramInt2) {
        hiddenHand[paramInt2] = paramInt1;
    }

	/**
	 * Counts leading values above 0, so either a 0 or a -1 ends the count.
	 */
	public int size(int[] paramArrayOfInt) {
	    int aMeldCount = 0;

	    for(int i = 0; paramArrayOfInt[i] > 0;) {
	        aMeldCount++;
	        i++;
	    }

        return aMeldCount;
    }

	/**
	 * Counts rows up to the first row whose first slot is not positive.
	 */
	public int size(int[][] paramArrayOfInt) {

		int aMeldCount = 0;

		for(int i = 0; paramArrayOfInt[i][0] > 0;) {
			aMeldCount++;
			i++;
		}

		return aMeldCount;
	}

    /**
     * Returns the field array itself, so callers that write to it change this model.
     */
    public int[] getHand() {
        return hand;
    }

    public int[] getHiddenHand() {
        return hiddenHand;
    }

	// store a discarded tile, wrapping to the start when full
	public void pushDiscardTile(int paramInt){

		if (discarded < handCoords.length) {
			handCoords[discarded] = paramInt;
		} else {
			discarded = 0;
			handCoords[discarded] = paramInt;
		}

		discarded++;
	}

	// remove the last stored discard
    public void popDiscardTile() {

	    int index = 0;
        while(handCoords[index] > 0) {
            index++;
        }

        index--;

        if (index >= 0) {
            handCoords[index] = 0;
        }

        discarded--;
    }

    /**
     * Each discard is drawn at column i % 12 on a single fixed row at y = 66, with sprite 24 below
     * it at y = 77. The outline goes around the entry whose next slot is not positive, which is
     * the latest discard.
     */
    public void drawDiscards(Graphics paramGraphics) {
        int iUnused = 0;
        paramGraphics.setColor(16763904);
        for(int i = 0; (i < handCoords.length) && (handCoords[i] > 0);) {

            int iColumn = i % 12;
            paramGraphics.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[handCoords[i]]].getImage(), iColumn * 9 + 10, 66, 20);
            paramGraphics.drawImage(MahjongCanvas.sprites[24].getImage(), iColumn * 9 + 10, 77, 20);

            if (handCoords[i + 1] <= 0) {
                // mark the latest discard
                paramGraphics.drawRect(iColumn * 9 + 10, 65, 9, 14);
            }
            i++;
        }
    }

    // pick the tile the computer discards
 	public int chooseDiscard() {

		int iCount = 0;
		clearReadyTiles();
		findIsolatedTiles();
	     	for(int i = 0; readyTiles[i] != -1;) {
	           	iCount++;
	           	i++;
	     	}

	 	if (iCount > 0) {
			bestDiscard = findMaxTile(readyTiles);
			return bestDiscard;
	 	}

		bestDiscard = findMaxTile(hand);

	 	return bestDiscard;
	}

 	/**
 	 * Linear scan up to the first -1; the array must contain a -1.
 	 */
 	public boolean contains(int[] paramArrayOfInt, int paramInt) {
		for(int i = 0; paramArrayOfInt[i] != -1;) {
	   	     if (paramArrayOfInt[i] == paramInt) {
			     return true;
		   	 }
				i++;
         }
	 		return false;
	}


	 // true when the tile occurs two or three times
	 public boolean isPairOrTriplet(int[] paramArrayOfInt, int paramInt) {

		int aGroupCount = 0;

        for(int i = 0; paramArrayOfInt[i] != -1;) {

	        if (paramArrayOfInt[i] == paramInt) {
		        aGroupCount++;
	        }
	        i++;
        }

	        if ((aGroupCount > 1) && (aGroupCount < 4)) {
	         	return true;
	        }

		return false;
	}

	/**
	 * Fills the first free meld row with three copies of the tile. It then drops the first two
	 * copies from hiddenHand and shifts the other tiles left into a fresh -1-filled array. For
	 * example, {2,6,6,8} with 6 gives the meld {6,6,6} and the array {2,8}.
	 */
	public void addPong(int paramInt) {

		int index = 0;
		int pongIndex = 0;
		int iPongCounter = 0;
		int[] arrayOfInt = new int[hiddenHand.length];


		for(int i = 0; i < arrayOfInt.length;) {
		    arrayOfInt[i] = -1;
		    i++;
		}


		for(index = 0; melds[pongIndex][0] > 0;) {
		   pongIndex++;
		}
		melds[pongIndex][0] = paramInt;
		melds[pongIndex][1] = paramInt;
		melds[pongIndex][2] = paramInt;


		for(index = 0; hiddenHand[index] != -1;) {
			if ((hiddenHand[index] == paramInt) && (iPongCounter < 2)) {
			    iPongCounter++;
			} else {
				arrayOfInt[index - iPongCounter] = hiddenHand[index];
			}
			index++;
		}

        setHand(arrayOfInt);
	}

	/**
	 * Builds a new sorted list from the first three tiles of each meld, then hiddenHand, then the
	 * given tile. For example, the meld {6,6,6}, hiddenHand {2,8} and tile 2 give {2,2,6,6,6,8}.
	 * The field arrays are not changed.
	 */
	public int[] withTile(int paramInt) {

		int iMeldIndex = 0;
		int iHandIndex = 0;
		int aIndex = 0;
		int[] returnValue = new int[hiddenHand.length];


		for(int i = 0; i < returnValue.length;) {
		    returnValue[i] = -1;
		    i++;
		}

		for(iMeldIndex = 0; melds[iMeldIndex][0] > 0;) {
			for(iHandIndex = 0; (melds[iMeldIndex][iHandIndex] > 0) && (iHandIndex < 3);) {
			    returnValue[aIndex] = melds[iMeldIndex][iHandIndex];
			    aIndex++;
			    iHandIndex++;
			}
		    iMeldIndex++;
		}

		for(int i = 0; hiddenHand[i] != -1;) {
		    returnValue[aIndex] = hiddenHand[i];
		    aIndex++;
		    i++;
		}

		returnValue[aIndex] = paramInt;

        returnValue = iSort(returnValue);
		return returnValue;
	}

	/**
	 * Records the run start, start+1, start+2 as a meld and removes one of each from hand. This
	 * relies on hand being sorted ascending, because after each match the value it looks for goes
	 * up by one. For example, {3,3,4,5,9} with 3 keeps {3,9}.
	 */
	public void addChow(int paramInt) {

		int pongInsertIndex = 0;
		int emptyIndex = 0;
		int pongIndex = 0;
		int[] arrayOfInt = new int[hiddenHand.length];

		for(int i = 0; i < arrayOfInt.length;) {
		    arrayOfInt[i] = -1;
		    i++;
		}

		for(pongInsertIndex = 0; melds[emptyIndex][0] > 0;) {
		    emptyIndex++;
		}

		melds[emptyIndex][0] = paramInt;
		melds[emptyIndex][1] = (paramInt + 1);
		melds[emptyIndex][2] = (paramInt + 2);

		for(pongInsertIndex = 0; hand[pongInsertIndex] != -1;) {

	    	if ((hand[pongInsertIndex] == paramInt) && (pongIndex < 3)) {
			    paramInt++;
				pongIndex++;
		    } else {
				arrayOfInt[pongInsertIndex - pongIndex] = hand[pongInsertIndex];
		    }
			pongInsertIndex++;
		}

		setHand(arrayOfInt);
	}

	//set hand cards
	public void setHand(int[] paramArrayOfInt) {

		int iCounter = 0;

		for(int i = 0; i < hiddenHand.length;) {
			hiddenHand[i] = paramArrayOfInt[i];
			hand[i] = paramArrayOfInt[i];
			i++;
		}

		while(paramArrayOfInt[iCounter] != -1) {
		    iCounter++;
		}

		hiddenHand[iCounter - 1] = -1;
		iMax = iCounter - 1;

		// Runs only once because of the break; the loop leaves the last positive entry and its
		// index in the pending fields.
		while(true) {
			for(int i = 0; paramArrayOfInt[i] > 0;) {
				iLastTileIndex = i;
				iNewImageIndex = paramArrayOfInt[i];
				i++;
			}
		break;
		}

		iLevel++;
	}

	public void onNewTile(int paramInt) {
	}

	/**
	 * Creates five 15-slot lists filled with -1, so each list can hold 14 entries plus its
	 * terminator.
	 */
	public void initArrays() {

		int SIZE = 15;

		readyTiles = new int[SIZE];
		straights = new int[SIZE];
		quads = new int[SIZE];
		triplets = new int[SIZE];
		pairs = new int[SIZE];

		for(int i = 0; i < SIZE;) {
	    	readyTiles[i] = -1;
			straights[i] = -1;
			quads[i] = -1;
			triplets[i] = -1;
			pairs[i] = -1;
		    i++;
		}
	}

	// tiles with no neighbour and no duplicate in the hand
	public void findIsolatedTiles() {
        int iIterator = 0;
        int iIsolatedIndex = 0;
        int iFirst = 0;
        int iSecond = 0;

        try {
	 		for(iFirst = 0; hand[iFirst] != -1;) {

		   	 	int iPivot = hand[iFirst];

		   		for(iSecond = 0; hand[iSecond] != -1;) {

		     		if ((iFirst == iSecond) && (!contains(hand, iPivot - 1)) && (!contains(hand, iPivot + 1))
		     				&& (!isPairOrTriplet(hand, iPivot))) {
				 		readyTiles[iIsolatedIndex] = iPivot;
				 		iIsolatedIndex++;
	 		       }
		   			iSecond++;
		  		}
		   		iFirst++;
			}
		}catch (Exception e) {
            System.out.println("i : "+iFirst+" j :"+iSecond+" iIndex :"+iIsolatedIndex);
		}
	}

	// reset the isolated tile list
	public void clearReadyTiles() {

		int i = 0;
		try {
		    for(i = 0; readyTiles[i] != -1;) {
			    readyTiles[i] = -1;
		        i++;
		    }
		}catch (Exception e) {
		        System.out.println("Error reset i :"+i);
		}
	}

	// tiles that sit between both neighbours in the hand
	public void findSequenceCandidates() {

		int iUpdateIndex = 0;
		int aStraightIndex = 0;

		for(int i = 0; hand[i] != -1;) {

	        aStraightIndex = hand[i];

			for(int i1 = 0; hand[i1] != -1;) {
				if ((i == i1) && (contains(hand, aStraightIndex - 1)) && (contains(hand, aStraightIndex + 1))) {
		            straights[iUpdateIndex] = aStraightIndex;
			        iUpdateIndex++;
		        }
				i1++;
			}
		        i++;
        }
 }

	public void clearSequenceCandidates() {

		for(int aStraightIndex = 0; straights[aStraightIndex] != -1;) {
		    	straights[aStraightIndex] = -1;
			aStraightIndex++;
		}
	}

	// collect triplets for Pong; the scan counts every match of each tile
	public void findTriplets() {
		int iTripleIndex = 0;
		int iMatchCount = 0;
		int i = 0;
		int i1 = 0;

		for(int iTile = 0; hand[iTile] != -1;) {
	    	i = hand[iTile];
		    i1 = 0;
		    iMatchCount = 0;
		    while (hand[i1] != -1) {
			if (i != hand[i1]) {
			     i1++;
			     continue;
			}

		      iMatchCount++;
		      if ((iMatchCount >= 3) && !contains(triplets, i)) {
			     	for(; triplets[iTripleIndex] != -1;) {
					iTripleIndex++;
			     	}

			       triplets[iTripleIndex] = i;
		      }
		      i1++;
		    }
		    iTile++;
		}
    }

	public void clearTriplets() {

		for(int iTripleIndex = 0; triplets[iTripleIndex] != -1;) {
		    triplets[iTripleIndex] = -1;
			iTripleIndex++;
		}
	}

	public void onUpdate() {
	}

	public void onRefresh() {
	}

	// collect pairs; the scan counts every match of each tile
	public void findPairs() {
		int index = 0;
		int lastIndex = 0;
		int i = 0;

		while (hand[i] != -1) {
		 int i1 = hand[i];
		 int mCount = 0;
		 int j = 0;

		 while (hand[j] != -1) {

			if (i1 != hand[j]) {
				j++;
				continue;
		    }

		    mCount++;
		    if ((mCount >= 2) && !contains(pairs, i1)) {

			    	for(; pairs[lastIndex] != -1;) {
					lastIndex++;
			    	}

			    pairs[lastIndex] = i1;
		    }
		    j++;
		 }

		i++;
		}
	}

	public void clearPairs() {

		for(int index = 0; pairs[index] != -1;) {
		    pairs[index] = -1;
			index++;
		}
	}

	// highest tile value in the list
	public int findMaxTile(int[] paramArrayOfInt) {

		int iMax1 = 0;
		int iMax2 = 0;
		int iIndex = 0;

		for(int i = 0; paramArrayOfInt[i] != -1;) {

			if (paramArrayOfInt[i] > iMax1) {
				iMax1 = paramArrayOfInt[i];
			}

			if ((!contains(triplets, paramArrayOfInt[i]) || !contains(pairs, paramArrayOfInt[i]))
					&& (paramArrayOfInt[i] > iMax2)) {
				iMax2 = paramArrayOfInt[i];
			}

			if (iMax2 > 0) {
				iMax2 = iMax1;
			}

			i++;
		}
		return iMax1;
	}

}
