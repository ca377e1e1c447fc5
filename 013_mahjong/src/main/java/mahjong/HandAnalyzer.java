/*
 * Scores and checks mahjong hands held as int arrays of tile codes that end at the first -1, with
 * tiles already used marked by 0. isWinningHand drives the win test: the find methods give the
 * start indices of pairs, triplets and quads, the remove methods zero one pair and the triplets
 * (and, on one pass, the quad), compactTiles squeezes out the zeros, and canFormMelds checks that
 * what is left splits into runs. The find methods and canFormMelds need the hand sorted ascending,
 * which addTile and sortTiles keep. Each score method tests one pattern and returns a fixed value
 * or 0.
 */
package mahjong;

public class HandAnalyzer 
{
	// Hand Globals
	public static final int CHARACTER_1 = 1;
	public static final int CHARACTER_2 = 2;
	public static final int CHARACTER_3 = 3;
	public static final int CHARACTER_4 = 4;
	public static final int CHARACTER_5 = 5;     
	public static final int CHARACTER_6 = 6;
	public static final int CHARACTER_7 = 7;
	public static final int CHARACTER_8 = 8;
	public static final int CHARACTER_9 = 9;
	/**
	 * Suits start at 1, 31 and 61, and honors step by 2 from 90, so value+1 and value+2 never
	 * reach a tile of another suit or an honor; this keeps the runs found by canFormMelds,
	 * findWaitingTiles and hasAdjacentPartner inside one suit. Every code is above 0, which leaves
	 * 0 free to mark removed tiles and -1 to end a hand.
	 */
	public static final int BAMBOO_1 = 31;
	public static final int BAMBOO_2 = 32;
	public static final int BAMBOO_3 = 33;
	public static final int BAMBOO_4 = 34;
	public static final int BAMBOO_5 = 35;     
	public static final int BAMBOO_6 = 36;
	public static final int BAMBOO_7 = 37;
	public static final int BAMBOO_8 = 38;
	public static final int BAMBOO_9 = 39; 
	public static final int DOT_1 = 61;
	public static final int DOT_2 = 62;
	public static final int DOT_3 = 63;
	public static final int DOT_4 = 64;
	public static final int DOT_5 = 65;     
	public static final int DOT_6 = 66;
	public static final int DOT_7 = 67;
	public static final int DOT_8 = 68;
	public static final int DOT_9 = 69;

	/**
	 * Any code of 90 or more is an honor; hasHonorTile, isSingleSuitHand and
	 * isAllHonorsOrTerminals test that bound rather than naming each tile.
	 */
	public static final int EAST_WIND = 90;
	public static final int SOUTH_WIND = 92;
	public static final int WEST_WIND = 94;
	public static final int NORTH_WIND = 96;
	public static final int RED_DRAGON = 98;     
	public static final int GREEN_DRAGON = 100;
	public static final int WHITE_DRAGON= 102;  

	public static final int SET_TYPE_1 = 1;
	public static final int SET_TYPE_2 = 2;
	public static final int SET_TYPE_3 = 3;
	public static final int SET_TYPE_4 = 4;
	public static final int SET_TYPE_5 = 5;
	public static final int SET_TYPE_6 = 6;

	public static final int WAIT_TYPE_1 = 1;
	public static final int WAIT_TYPE_2 = 2;
	public static final int WAIT_TYPE_3 = 3;
	public static final int WAIT_TYPE_4 = 4;
	public static final int WAIT_TYPE_5 = 5;
	public static final int WAIT_TYPE_6 = 6;
	public static final int WAIT_TYPE_7 = 7;
	public static final int WAIT_TYPE_8 = 6;
	public static final int WAIT_TYPE_9 = 6;
	public static final int WAIT_TYPE_10 = 7;
	
	/**
	 * Flags read by hasVisited and reset by clearVisited; the array starts with length zero.
	 */
	private boolean visited[] = new boolean[0];
	
	
	// define possible sets
	private int triplePatterns[][] = {
		{-1, -1, -1}, 
		{0, -1, -1}, 
		{1, -1, -1},
		{2, -1, -1},
		{0, 1, -1},
		{0, 2, -1}, 
		{1, 2, -1},
		{0, 1, 2}};
	
	private int pairPatterns[][] = {
		{-1, -1},
		{0, -1},
		{1, -1},
		{0, 1}};
	
	private int singlePatterns[][] = {
		{-1},
		{0}};
	
	public boolean isSpecialHand(int hand[]) 
	{
		return false;
	}
	
	/**
	 * Counts every tile's copies across the whole hand, so triplets pass as well as pairs; returns
	 * 2 when each tile appears at least twice, 0 otherwise, and 2 for an empty hand.
	 */
	public int hasAllPairs(int hand[])
	{
		int temp;
		
  		for(temp=0;hand[temp]!=-1;temp++)
  		{
  			int count=0;
  			int counter=0;
  			while(hand[counter]!=-1)
  			{
  				if(hand[counter]==hand[temp])
  				{
  					count++;
  				}
  				counter++;
  			}
  			if(count<2)
  			{
  				return 0;
  			}
  		}
  		return 2;
	}
	
	public int flushScore(int hand[])
	{
		// min starts above every tile code and max below, so the two scans leave the hand's
		// extremes; the hand is one suit or all honors exactly when both fall in the same range,
		// e.g. {2,7,-1} scores 5 and {2,90,-1} scores 0.
		int temp,max=0,min=200;
  		
  		for(temp=0;hand[temp]!=-1;temp++)
  		{
  			if(hand[temp]>max)
  				{max=hand[temp];}
  		}
  		for(temp=0;hand[temp]!=-1;temp++)
  		{
  			if(hand[temp]<min)
  				{min=hand[temp];}
  		}
  		
  		if((min>=CHARACTER_1&&max<=CHARACTER_9)||(min>=DOT_1&&max<=DOT_9)||(min>=BAMBOO_1&&max<=BAMBOO_9))
  		{
  			return 5;
  		}
  		else if((min>=EAST_WIND&&max<=WHITE_DRAGON)){
  			return 6;
  		}
  		else return 0;
	}
	
	public boolean isWinningHand(int fourHand[])
	{
		int chiList[] = new int[10];         
		int pongList[] = new int[10];         
		int kanList[] = new int[5];          
		int eyes[] = new int[fourHand.length];
		int findEyes[] = new int[fourHand.length];
		int pairs = 0;
		int sets = 0;
		int temp1 = 0;
		
		//check for special yaku
		if(isThirteenOrphans(fourHand)>0) return true;
	  		  
		 
		// Pair starts overlap: a sorted triplet at indices 0..2 yields pair starts 0 and 1, so
		// each possible pair of eyes is tried below.
		chiList = findPairs(fourHand);
		pongList = findTriplets(fourHand);
		kanList = findQuads(fourHand);
		
		// Count number of pairs and sets
		for(int temp = 0; chiList[temp] != -1; temp++) pairs++;
		// sets counts quad start indices; only counts of 0 and 1 have a case in the switch, so any
		// other count leaves the loop without a check.
		for(int temp = 0; kanList[temp] != -1; temp++) sets++;           
		
		// process pairs (each pair may produce win)
		for(int myPair = 0; myPair < pairs; myPair++) 
	  	{
	  		switch(sets) 
			{
	  			case 0:
	  				findEyes = removeTriplet(fourHand, chiList, myPair);
	  				findEyes = removeTriplets(findEyes, pongList);
	  				findEyes = compactTiles(findEyes); 
	  				if(canFormMelds(findEyes))
			  			return true;
	  				break;
	
	  			case 1:
	  				findEyes = removeTriplet(fourHand, chiList, myPair);
		  			// An empty list is passed to removeQuads, so this pass
		  			// keeps the quad's tiles.
	  				findEyes = removeQuads(findEyes, new int[] {-1});
	  				findEyes = removeTriplets(findEyes, pongList);
	  				findEyes = compactTiles(findEyes);      
	  				if(canFormMelds(findEyes)) 
	  					return true;
		
	  				findEyes = removeQuads(removeTriplet(fourHand, chiList, myPair), kanList);
	  				findEyes = removeTriplets(findEyes, pongList);
	  				findEyes = compactTiles(findEyes); 
	  				if(canFormMelds(findEyes)) 
			  			return true;
	  				break;
	  			
			}
		}
		return false;
	}
	public boolean canFormMelds(int hand[])
	{
		// Edits the caller's array in place, zeroing each tile it uses, and only looks for runs,
		// so triplets must already be removed.
		boolean flag = false;
		int temp,temp2;
		// handSize starts at 1 so that it also covers the -1 slot; zeros count because removed
		// tiles sit in the array as 0.
		int handSize = 1;
		
		// count number of tiles in hand
		for(temp=0;hand[temp]>=0;temp++) handSize++;

		// check if all groups are sequences
		for(temp=0;temp<handSize;temp++) 
	  	{
	  		int tempThree=temp;
	  		int num_in_set=0;

	  		if(hand[tempThree]==-1) break;   
	  		int cur_match=hand[temp];   

	  		// Skips tiles already zeroed by an earlier run; on reaching -1 the scan below starts
	  		// on the sentinel and finds nothing.
	  		while(hand[tempThree]==0) 
	  		{
	  			if(hand[++tempThree]==-1) break; 
	  			cur_match=hand[tempThree];      
	  		}     
	  		     
	  		// check for sequence           
		   	temp2=tempThree;
		   	// Takes cur_match, cur_match+1 and cur_match+2 in that order further along the sorted
		   	// hand, e.g. {2,3,4,7,8,9,-1} zeros 2,3,4 and then 7,8,9, while {2,3,5,-1} stops with
		   	// two and fails.
		   	while(temp2<handSize&&num_in_set<3)
		   	{
		   		if(hand[temp2]==cur_match) 
		   		{
		   			hand[temp2] = 0;
		   			num_in_set++;
		   			cur_match++;
		   		}
		   		temp2++;
		   	}
			
		   	if(num_in_set==3)
		   	{
		   		continue;
		   	}
		   	else if(num_in_set == 0) 
		   	{
		   		continue;
		   	}
		   	else return false;
		}
		return true;   
	}
	/**
	 * fixIt is the caller's array itself, so the triplets and the pair are zeroed in hand; every
	 * nonzero value, -1 included, is then copied to the front of cleanup, whose remaining slots
	 * stay 0.
	 */
	public int[] removeTripletsExcept(int hand[], int finder[], int findTriples[], int pairIndex) 
	{
		int onHands=0;
		int cleanup[]=new int[hand.length];
		int fixIt[]=new int[hand.length];
  		fixIt=hand;
  		for(int temp=0;findTriples[temp]!=-1;temp++)
  		{
  	  		if(findTriples[temp]!=finder[pairIndex]){
  	  			for(int i2=0;i2<3;i2++)
  	  			{
  	  				fixIt[findTriples[temp]+i2]=0;
  	  			}
  	  		}
  	  	}	
	  		
  		for(int temp=0;temp<2;temp++) fixIt[finder[pairIndex]+temp] = 0;
	  		
  		for(int temp=0;temp<hand.length;temp++) if(fixIt[temp]!=0) cleanup[onHands++] = fixIt[temp];   
  		return cleanup;
	}
	/**
	 * Works on a copy and zeros the two tiles starting at findTriples[which], skipped if the first
	 * is already zero; isWinningHand passes the pair starts here.
	 */
	public int[] removeTriplet(int hand[], int findTriples[], int which) 
	{
		int onHands = 0;
		int fixIt[] = new int[hand.length];
	   
		for(int n=0;n<hand.length;n++) fixIt[n]=hand[n];    
		// remove the pair if still present
		if(fixIt[findTriples[which]] != 0) 
		    for(int temp=0;temp<2;temp++) 
		    	fixIt[findTriples[which]+temp] = 0; 
	   
		return fixIt;
	}
	/**
	 * A triplet is zeroed only when all three slots are still nonzero, so the second start of an
	 * overlapping run, such as index 1 of a quad at 0..3, leaves it alone.
	 */
	public int[] removeTriplets(int hand[], int findTriples[]) 
	{
		int onHands=0;
		int fixIt[]=new int[hand.length];
	  
		for(int n=0;n<hand.length;n++) fixIt[n]=hand[n];
  		      
  		for(int temp=0;findTriples[temp]!=-1;temp++){
	  	  		if(fixIt[findTriples[temp]]!=0&&fixIt[findTriples[temp]+1]!=0&&fixIt[findTriples[temp]+2]!=0) {
	  	    		for(int temp2=0;temp2<3;temp2++) 
	  	    			fixIt[findTriples[temp]+temp2] = 0;	   
	  	    	}
  	    }
  		return fixIt;
	}
	/**
	 * Same rule as removeTriplets over four slots; an empty list {-1} returns an unchanged copy.
	 */
	public int[] removeQuads(int hand[], int findQuads[]) 
	{
		int onHands=0;
		int fixIt[]=new int[hand.length];
	  
		for(int n=0;n<hand.length;n++) fixIt[n]=hand[n];
  		      
  		for(int temp=0;findQuads[temp]!=-1;temp++)
	  	{
	  		if(fixIt[findQuads[temp]]!=0&&fixIt[findQuads[temp]+1]!=0&&fixIt[findQuads[temp]+2]!=0&&fixIt[findQuads[temp]+3]!=0) 
	  			for(int temp2=0;temp2<4;temp2++) 
	  				fixIt[findQuads[temp]+temp2] = 0;
	  	}
  		return fixIt;
	}
	/**
	 * Moves nonzero tiles before the first -1 to the front and fills the freed slots with -1, e.g.
	 * {5,0,0,7,-1} becomes {5,7,-1,-1,-1}.
	 */
	public int[] compactTiles(int hand[]) 
	{
		int onHands = 0;
		int fixIt[] = new int[hand.length];
		int newFixIt[] = new int[hand.length];
		int tileCount = 0;
	   
		for(int n=0;n<hand.length;n++) newFixIt[n]=hand[n];   
		for(int temp=0;temp<hand.length;temp++) fixIt[temp]=hand[temp];
		for(int temp=0;newFixIt[temp]!=-1;temp++) tileCount++;
		for(int temp=0;temp<tileCount;temp++) 
	  	{
	  		if(newFixIt[temp]!=0)
		    	fixIt[onHands++] = newFixIt[temp];
	  	}
	   
		for(int temp=onHands;temp<tileCount;temp++) 
	  		fixIt[temp] = -1;

		return fixIt;
	}
	/**
	 * Records each index where at least three equal tiles begin; the fixed ten slots hold the
	 * starts, and the last one left at -1 ends the list.
	 */
	public int[] findTriplets(int hand[]) 
	{
		int finder[] = new int[10];
		int counter = 0;
		int count = 0;
		
		for(counter=0;counter<finder.length;counter++) 
			finder[counter] = -1;
		
	  	for(counter=0;hand[counter]!=-1;counter++) 
	  	{
	  		int lvl = hand[counter];
	  		int thr = 0;

	  		// Counts how many tiles from counter on equal hand[counter]; the sentinel stops the
	  		// run, and a run reaching the array end misses its last tile.
	  		for(int temp=counter;lvl==hand[temp];) 
	  		{
	  			temp++;
	  			if(temp==hand.length) break;
	  			thr++;
    		}
	   
	  		if(thr>=3) 
	  		{
	  			finder[count] = counter;
	  			count++;
	  		}
	  	}
		return finder;
	}
	/**
	 * Same count as findTriplets with a threshold of four; a quad at 0..3 gives a single start, 0.
	 */
	public int[] findQuads(int hand[]) 
	{
		int finder[] = new int[5];
		int counter = 0;
		int count = 0;
	   
		for(counter=0;counter<finder.length;counter++) 
			finder[counter] = -1;
		
		for(counter=0;hand[counter]!=-1;counter++) 
		{
	  		int lvl = hand[counter];
	  		int character = 0;

	  		for(int temp=counter;lvl==hand[temp];) 
	  		{
	  			temp++;
	  			if(temp==hand.length) break;
	  			character++;
    		}
			if(character>=4) 
			{
				finder[count] = counter;
				count++;
			}
		}
		return finder;
	}
	/**
	 * The result is as long as the hand, so every pair start fits, and -1 fills the rest.
	 */
	public int[] findPairs(int hand[]) 
	{
		int cntX = 0;
		int counter = 0;
		int chiList[] = new int[hand.length];
	   
		for(counter=0;counter<chiList.length;counter++) chiList[counter] = -1;
		for(counter=0;hand[counter]!=-1;counter++) 
	  	{
	  		int lvl = hand[counter];
	  		int thr2 = 0;

	  		for(int temp=counter;lvl==hand[temp];) 
	  		{
	  			temp++;
	  			if(temp==hand.length) break;
	  			thr2++;
    		}
	   
	  		if(thr2>=2) 
	  		{
	  			chiList[cntX] = counter;
	  			cntX++;
	  		}
	  	}
		return chiList;
	}
	/**
	 * Scores 4 only for a hand that holds an honor and whose other tiles share the suit of
	 * hand[0]; on a sorted hand hand[0] is the lowest tile, so a hand with no suit tile falls to
	 * the else and scores 0.
	 */
	public int isSingleSuitHand(int hand[]) 
	{
		int temp   = 0;
	   
		// only scores when the hand holds an honor tile
		if(hasHonorTile(hand))
	  	{
    		if(CHARACTER_1<=hand[0] && hand[0]<=CHARACTER_9) 
    		{
    			for(temp=0;hand[temp]!=-1;temp++)
				{
    				if((CHARACTER_1>hand[temp] || hand[temp]>CHARACTER_9)
   					&& (hand[temp] < 90))
   						return 0;   				
    			}
    		}
    		else if(DOT_1<=hand[0] && hand[0]<=DOT_9)
    		{
    			for(temp=0;hand[temp]!=-1;temp++) 
    			{
    				if((DOT_1>hand[temp] || hand[temp]>DOT_9)
 	  				&& (hand[temp] < 90))
 	  					return 0;	   				
    			}
    		}
    		else if(BAMBOO_1<=hand[0] && hand[0]<=BAMBOO_9)
    		{
    			for(temp=0;hand[temp]!=-1;temp++) 
    			{
    				if((BAMBOO_1>hand[temp] || hand[temp]>BAMBOO_9)
  					&& (hand[temp] < 90))
  						return 0;  				
    			}
    		}
	 		else return 0;
	 		
	 		return 4;
	  	}

		return 0;
	}
	public boolean hasHonorTile(int hand[])
	{
		int temp = 0;
	   
		while(hand[temp]!=-1) 
		{
	  		if(hand[temp] >= 90) 
	  			return true;
	  		temp++;
	  	}
		return false;
	}
	/**
	 * Returns 13 when every tile is an honor or a 1 or 9 of a suit, so an empty hand also scores
	 * 13.
	 */
	public int isAllHonorsOrTerminals(int hand[])
	{
  		for(int temp=0;hand[temp]!=-1;temp++)
  		{
  			if(hand[temp] < 90 
  			&& hand[temp] != CHARACTER_9 
  			&& hand[temp] != CHARACTER_1   				
  			&& hand[temp] != DOT_9  				
  			&& hand[temp] != DOT_1  				
  			&& hand[temp] != BAMBOO_1 
  			&& hand[temp] != BAMBOO_9) 
  				return 0;
  		}
  		return 13;
	}
	/**
	 * Needs at least one repeated tile, then strikes each of the thirteen codes found in the hand
	 * from n; n is a new array on each call, so the zeroing does not carry over.
	 */
	public int isThirteenOrphans(int hand[])
	{
		int temp2=0;
		int temp3=0;
		int n[] = {1, 9, BAMBOO_1, BAMBOO_9, DOT_1, DOT_9, EAST_WIND, SOUTH_WIND, WEST_WIND, NORTH_WIND, RED_DRAGON, GREEN_DRAGON, WHITE_DRAGON};
		boolean hasDouble = false;
		
  		//check for doubles
  		for(temp2=0;hand[temp2]!=-1;temp2++)
  		{
  			for(temp3=0;hand[temp3]!=-1;temp3++)
  			{
  				if(temp2!=temp3&&hand[temp2]==hand[temp3])
  				{
  					hasDouble=true;
  					break;
  				}
  			}
  			if (hasDouble==true) break;
  		}
  		if(hasDouble==false)return 0;
  		
  		//check for honor tiles and terminals only 
  		for(temp2=0;temp2<hand.length&&hand[temp2]!=-1;temp2++)
  		{
  			for(temp3=0;temp3<n.length;temp3++)
  			{
  				if(n[temp3]==hand[temp2])
  				{
  					n[temp3] = 0;
  				}
  			}
  		}

  		//see if any count left remains
  		int countt=0;
  		for(temp3=0;temp3<n.length;temp3++) 
  			if(n[temp3]>0) countt++;
  		
  		if(countt==0) 
  			return 13;
  		return 0;
	}
	/**
	 * Scans the full array, not only up to the first -1; 11 or more wind tiles score 13, since
	 * both outcomes return the same value.
	 */
	public int windScore(int hand[])
	{
		boolean big = true;
		boolean small = true;
		int counter = 0;
		int tempThree = 0;
		int tempFour = 0;
		int iNum = 0;
	
		// count wind tiles
		for(int temp=0;temp<hand.length;temp++)
		{
			if (hand[temp] == EAST_WIND) 
				iNum++;
			if (hand[temp] == WEST_WIND) 
				iNum++;
			if (hand[temp] == NORTH_WIND) 
				iNum++;
			if (hand[temp] == SOUTH_WIND) 
				iNum++;
		}
	
		System.out.println("iNum  " + iNum);
	
		//check sets 
		if (iNum < 12) big = false;
		if (iNum < 11) small = false;
		
		//finish up 
		if (big) return 13;
		else if (small)	return 13;
		else return 0;
	}
	/**
	 * Counts dragon tiles across the full array: 9 or more, such as three dragon triplets, score
	 * 13, and exactly 8, such as two triplets and a pair, score 3.
	 */
	public int dragonScore(int hand[])
	{
		boolean big = true;
		boolean small = true;
		int counter = 0;
		int tempThree = 0;
		int tempFour = 0;
		int iNum = 0;
	
		// count dragon tiles
		for(int temp=0;temp<hand.length;temp++)
		{
			if (hand[temp] == RED_DRAGON) 
				iNum++;
			if (hand[temp] == GREEN_DRAGON) 
				iNum++;
			if (hand[temp] == WHITE_DRAGON) 
				iNum++;
		}
	
		//check sets 
		if (iNum < 9) big = false;
		if (iNum < 8) small = false;
		
		//finish up 
		if (big) return 13;
		else if (small) return 3;
		else return 0;
	}
	/**
	 * The hand is not read; the result depends only on MahjongTable.drawIndex.
	 */
	public int eastBonus (int hand[])
	{
		if (MahjongTable.drawIndex == 0) 
			return 10; 
		else return 0;
	}
	public int southBonus (int hand[])
	{
		if (MahjongTable.drawIndex == 1) 
			return 9;
		else return 0;
	}
	public boolean containsTile (int hand[], int test)
	{
		int counter = 0;
			
		// look for the tile in the hand
		for(counter=0;hand[counter]!=-1;counter++) 
	  	{
	  		if (hand[counter] == test) 
	  			return true;
	  	}
	  	return false;
	}
	/**
	 * Records the lowest tile of each run that draw would complete, in the first slot still at 0;
	 * e.g. hand {3,4,6,7,-1} and draw 5 give {5,4,3,-1}, and a draw that completes no run leaves
	 * {0,0,0,-1}.
	 */
	public int[] findWaitingTiles (int hand[], int draw)
	{
		int result[] = {0, 0, 0, -1};
		
		// check for possible sequences 
		if (containsTile (hand, draw + 1) 
		&& containsTile (hand, draw + 2)) 
		{
			int counter = 0;
			while (result[counter] > 0) 
				counter++;
			result[counter] = draw;
		}
		
		if (containsTile (hand, (draw - 1)) 
		&& containsTile (hand, (draw + 1))) 
		{
			int counter = 0;
			while (result[counter] > 0) 
				counter++;
			result[counter] = draw - 1;
		}
		
		if (containsTile (hand, draw - 1) 
		&& containsTile (hand, draw - 2)) 
		{
			int counter = 0;
			while (result[counter] > 0) 
				counter++;
			result[counter] = draw - 2;
		}
		
		return result;   
	}
	/**
	 * Same three run shapes as findWaitingTiles, returning at the first match.
	 */
	public boolean hasAdjacentPartner (int hand[], int draw)
	{
		// check for possible sequences 
		if (containsTile (hand, draw + 1) 
		&& containsTile (hand, draw + 2)) 
		{
			return true;
		}
		
		if (containsTile (hand, draw - 1) 
		&& containsTile (hand, draw + 1)) 
		{
			return true;
		}
		
		if (containsTile (hand, draw - 1) 
		&& containsTile (hand, draw - 2)) 
		{
			return true;
		}

		// no adjacent partners
		return false;
	}
	public boolean hasPair (int hand[], int draw)
	{
		int count = 0;
		
		for(int temp=0;hand[temp]!=-1;temp++)
		{
			if(hand[temp]==draw) 
				count++;
		}
		if(count>=2) 
			return true;
		return false;   	
	}
	public boolean hasTriplet (int hand[], int draw)
	{
		int count = 0;
		
		for (int temp=0;hand[temp]!=-1;temp++)
		{
			if (hand[temp]==draw) 
				count++;
		}
		if (count>=3) 
			return true;
		return false;
	}

	/**
	 * True when the hand already holds three copies of draw or a row of setList is three copies of
	 * it; the row scan stops at the first row whose first value is 0 or less.
	 */
	public boolean formsSet (int setList[][], int hand[], int draw)
	{
		int count = 0;
		int temp = 0;
		
		// count all tiles with matching draw
		for(temp=0;hand[temp]!=-1;temp++)
		{
			if(hand[temp]==draw) 
				count++;
		}
		if (count >= 3)
			return true;
		
		for(temp=0;setList[temp][0]>0;temp++)
		{
			if(setList[temp][0]==draw &&
			   setList[temp][1]==draw &&
			   setList[temp][2]==draw)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Writes draw over the -1, so the slot after it must already hold -1 for the hand to stay
	 * terminated; the array is then sorted in place and returned.
	 */
	public int[] addTile (int hand[], int draw)
	{
		int last = 0;
		
		// skip to end of list
		while(hand[last]!=-1) 
			last++;
		
		// add tile
		hand[last] = draw;
	
		// keep hand sorted
		return sortTiles(hand);
	}
	
	/**
	 * Bubble sort over the tiles before the sentinel, ascending, so equal tiles sit next to each
	 * other as the find methods expect.
	 */
	public int[] sortTiles (int hand[])
	{
		int last = 0;
		int counter = 0;
		
		for(counter=0;hand[counter]!=-1;counter++)
			last++;
		
	  	for(int m=0;m<last-1;m++) 
	  	{
	  		for(int n=0;n<last-1;n++) 
	  		{
	  			if(hand[n]>hand[n+1]) 
	  			{
	  				int temp = hand[n];
	  				hand[n] = hand[n+1];
	  				hand[n+1] = temp;
				}
	  		}
	  	}
	  	return hand;
	}
	
	/// 是否有任何牌被访问过
	public boolean hasVisited ()
	{
		boolean ret = false;
		
		for (int i = 0; i < visited.length; i++)
		{
			if (visited[i] == true)
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	public void clearVisited ()
	{
		for (int i = 0; i < visited.length; i++)
		{
			visited[i] = false;
		}
	}
}
