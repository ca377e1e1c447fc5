/*
 * Draws one card cut from a shared sprite sheet and sorts arrays of cards. An id yields a rank, a
 * suit and a sheet index. drawCardFace turns that index into a grid cell, copies the cell into a
 * static buffer and draws the buffer at the card's bounds. setFaceUp moves the card by slideStep,
 * repaints the area covering both positions and notifies the listener. sortCards stores a mode in
 * a static field, and the comparisons inside quickSort read it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardSprite extends Widget {
    
    /**
     * These are static, so all sprites share one sheet and one scratch buffer, and each paint
     * overwrites the buffer.
     */
    private static Image sheetImage = null;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    
    private static int cellWidth;
    private static int cellHeight;

    public int order;
    public boolean faceUp;
    public int rank;
    public int suit;
    public int cardId;
    /**
     * Sheet index: index % 16 is the one-based column and index / 16 + 1 is the row.
     */
    private int index2;
    public int slideStep;
    public boolean highlighted;
    private Canvas canvas;
    
    private static int sortMode;
    private boolean animated = false;
    
    public CardSprite(Canvas c) {
        loadCardSheet("/cards.png", CardGameCanvas.cardW, CardGameCanvas.cardH);
        super.focusable = true;
        slideStep = 0;
        slideStep = 6;
        canvas = c;
    }
    
    /**
     * The buffer is built only while the sheet or buffer is missing, so sprites after the first
     * reuse it. On any exception the three statics are cleared and false is returned, so a later
     * call can retry.
     */
    public static final boolean loadCardSheet(String imgName, int cardW, int cardH) {
        if (null == sheetImage || null == bufferGraphics) {
            try {
                cellWidth = cardW;
                cellHeight = cardH;
                sheetImage = CardGameCanvas.gameImages[0];
                bufferImage = Image.createImage(cardW, cardH);
                bufferGraphics = bufferImage.getGraphics();
                // The buffer is filled with one solid color once, before any cell is copied into
                // it.
                bufferGraphics.setColor(0x66c473);
                bufferGraphics.fillRect(0, 0, cellWidth, cellHeight);
            } catch (Exception e) {
                // Each assignment yields null, so the chain clears all three fields and the whole
                // expression evaluates to false.
                return (sheetImage = null) == null && (bufferImage = null) == null && (bufferGraphics = null) == null && false;
            }
        }
        return true;
    }
    
    public final void placeCard(int id, Bounds b, boolean showThis) {
        bounds.set(b.x, b.y, b.width, b.height);
        super.enabled = showThis;
        cardId = id;
        index2 = toSheetIndex(id);
        rank = rankOf(id);
        suit = suitOf(id);
    }
    
    /**
     * -1 becomes 54, which toSheetIndex maps to index 46: column 14, row 3.
     */
    public final void setCardId(int id) {
        if (-1 == id) {
            cardId = 54;
        } else {
            cardId = id;
        }
        index2 = toSheetIndex(cardId);
        rank = rankOf(cardId);
        suit = suitOf(cardId);
    }
    
    /**
     * Returns early, with no repaint and no event, when the state already matches. Unless animated
     * is set, turning up raises y by slideStep and sets the width to cellWidth, and turning down
     * lowers y: y 100 with slideStep 6 goes to 94. The listener gets 2001 for up and 2002 for
     * down, even when the card is disabled.
     */
    public final void setFaceUp(boolean up) {
        int newY;
        int newHeight;
        if (faceUp == up) {
            return;
        }
        if (animated) {
            faceUp = up;
        } else {
            int newX       = bounds.x;
                newY       = bounds.y;
            int newWidth   = bounds.width;
                newHeight  = bounds.height;
            if (faceUp) {
                newY += slideStep;
                faceUp = false;
            } else {
                newY -= slideStep;
                newWidth   = cellWidth;
                faceUp = true;
            }
            bounds.set(newX, newY, newWidth, newHeight);
        }
        if (super.enabled) {
            invalidate();
        }
        if (listener != null) {
            listener.onEvent(this, up?2001:2002);
        }
    }
    
    /**
     * Disabled cards draw nothing. The focus border is drawn last, over the same two rectangles
     * that the face-up animated border uses.
     */
    public final void paint(Graphics g) {
        if (!super.enabled) {
           return;
        }
        drawCardFace(g);
        if (faceUp && animated) {
            g.setColor(0xffff00);
            g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
            g.setColor(0xff8000);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
        if (isFocused()) {
            if (faceUp && animated) {
                g.setColor(0xff0000);
                g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
                g.setColor(0x800000);
                g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            } else {
                g.setColor(0xff);
                g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
                g.setColor(0x80);
                g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            }
        }
    }
    
    /**
     * Returns -1 without drawing when the cell falls outside columns 1-14 or rows 1-4. Drawing the
     * sheet at a negative offset puts the wanted cell at the buffer's origin, and the buffer's
     * size clips the rest. For example, index 35 gives column 3 and row 3, so the sheet shifts by
     * two cells in each direction.
     */
    private final int drawCardFace(Graphics g) {
        int sx, sy, col, row;
        if ((col = (index2 % 16)) < 1 || col > 14) {
            return -1;
        }
        if ((row = ((index2 + 16) / 16)) < 1 || row > 4) {
            return -1;
        }
        sx = -cellWidth * (col - 1);
        sy = -cellHeight * (row - 1);
        bufferGraphics.fillRect(0, 0, 0, 0); 
        bufferGraphics.drawImage(sheetImage, sx, sy, Graphics.TOP|Graphics.LEFT);
        g.drawImage(bufferImage, bounds.x, bounds.y, Graphics.TOP|Graphics.LEFT);
        return 0;
    }
    
    /**
     * 54 is tested before the modulo, because 54 % 54 is 0 and would otherwise map to id 0.
     * Remainders 53 and 52 go to column 14 of rows 1 and 2. For other ids, the group of 13 picks
     * the row through a fixed reorder, and the position in the group, plus 3 and wrapped past 13,
     * picks the column. Id 0 gives 2 * 16 + 3 = 35, and id 11 gives 32 + 1 = 33.
     */
    private final int toSheetIndex(int id) {
        if (54 == id) return 46;

        int i = (id % 54);

        if (i >= 52) {
            if (53 == i) return 14;
            if (52 == i) return 30;
        }
        
        int v      = i / 13;
        if (0 == v) v = 2;
        else if (1 == v) v = 3;
        else if (2 == v) v = 1;
        else if (3 == v) v = 0;
        
        int h      = i % 13;
        h += 3;
        if (h > 13) {
            h -= 13;
        }
        return (v * 16) + h;
    }
    
    /**
     * Ranks are 0-12 for remainders below 52, and 13 and 14 for remainders 52 and 53. Id 67 has
     * remainder 13 and rank 0.
     */
    public static final int rankOf(int id) {
        int i;
        if ((i = (id % 54)) >= 52) {
            return i - 52 + 13;
        }
        return i % 13;
    }
    
    /**
     * Suits are 0-3. Remainders 52 and 53 are returned as they are, so they compare higher than
     * every suit.
     */
    public static final int suitOf(int id) {
        int i;
        if ((i = (id % 54)) >= 52) {
            return i;
        }
        return (i / 13);
    }
    
    public final void highlight() {
        highlighted = true;
    }
    
    public final void unhighlight() {
        highlighted = false;
    }

    /**
     * Mode 0 counts each rank once, with -1 marking cards not yet counted, so ranks 5, 5, 9 get
     * orders 2, 2, 1. sortMode must be set before quickSort, because compareCards reads only that
     * field. A length of 0 or 1 leaves the array as it is.
     */
    public static final void sortCards(CardSprite[] cards, int length, int sort) {
        int i;
        int j;
        int k;
        if (0 == sort) {
            for (i = 0; i<length; i++) {
                cards[i].order = -1;
            }
            for (i = 0; i<length; i++) {
                if (-1 == cards[i].order) {
                    k = cards[i].rank;
                    j = 0;
                    for (int h = 0; h<length; h++) {
                        if (cards[h].rank == k) {
                            j++;
                        }
                    }
                    for (int g = 0; g<length; g++) {
                        if (cards[g].rank == k) {
                            cards[g].order = j;
                        }
                    }
                }
            }
        }
        sortMode = sort;
        quickSort(cards, 0, length - 1);
    }
    
    /**
     * Sorts cards[lb..ub] in place by compareCards. The middle element is the pivot and is parked
     * at lb. li skips cards below the pivot and ri skips cards at or above it, and mismatched
     * pairs swap until the two indexes cross. The card at ri then moves to lb and the pivot moves
     * to ri, its final slot.
     */
    private static final void quickSort(CardSprite[] cards, int lb, int ub) {
        int li;
        int ri;
        CardSprite pivot;
        if (ub <= lb) {
            return;
        }
        if (ub == lb + 1) {
            if (0 < compareCards(cards[lb], cards[ub])) {
                pivot = cards[lb];
                cards[lb] = cards[ub];
                cards[ub] = pivot;
            }
            return;
        }
        li = (lb + ub) >> 1;
        pivot = cards[li];
        CardSprite temp;
        temp = cards[lb];
        cards[lb] = cards[li];
        cards[li] = temp;
        li = lb + 1;
        ri = ub;
        while (true) {
            while (li <= ri && compareCards(cards[li], pivot) < 0) {
                li++;
            }
            while (li <= ri && compareCards(cards[ri], pivot) >= 0) {
                ri--;
            }
            if (li >= ri) {
                break;
            }
            temp = cards[li];
            cards[li] = cards[ri];
            cards[ri] = temp;
        }
        cards[lb] = cards[ri];
        cards[ri] = pivot;
        if (lb + 1 < ri) {
            quickSort(cards, lb, ri - 1);
        }
        if (ri + 1 < ub) {
            quickSort(cards, ri + 1, ub);
        }
    }
    
    /**
     * A positive result puts c1 after c2, so every mode sorts high values first. Mode 0 sorts by
     * rank-group size, then rank, then suit. Mode 1 sorts by rank, then suit, and mode 2 by suit,
     * then rank. Other modes treat all cards as equal. Rank and suit are recomputed from cardId.
     */
    private static final int compareCards(CardSprite c1, CardSprite c2) {
        int id1 = c1.cardId;
        int id2 = c2.cardId;
        
        int r1 = CardSprite.rankOf(id1);
        int r2 = CardSprite.rankOf(id2);

        int s1 = CardSprite.suitOf(id1);
        int s2 = CardSprite.suitOf(id2);
        int o1 = c1.order;
        int o2 = c2.order;
        
        switch (sortMode) {
            case 0:
                {
                    int result;
                    if (o1 != o2) {
                        result = o2 - o1;
                    } else {
                        if (r1 != r2) {
                            return r2 - r1;
                        }
                        result = s2 - s1;
                    }
                    return result;
                }
            case 2:
                {
                    int result;
                    if (s1 != s2) {
                        result = s2 - s1;
                    } else {
                        result = r2 - r1;
                    }
                    return result;
                }
            case 1:
                {
                    int result;
                    if (r1 != r2) {
                        result = r2 - r1;
                    } else {
                        result = s2 - s1;
                    }
                    return result;
                }
            default:
                {
                    return 0;
                }
        }
    }
    
    /**
     * Key code -5 flips the card and is reported as handled; other codes return false.
     */
    public final boolean keyPressed(int keyCode) {
        if ( keyCode == -5 ){
            this.setFaceUp(!faceUp);
            return true;
        }
        return false;
    }
    
    /**
     * The repaint rectangle is cellHeight + slideStep tall and starts slideStep above a face-down
     * card. It therefore spans both the raised and the lowered position, which erases the old
     * image after a flip. Without a canvas, the same area goes to the parent.
     */
    public final void invalidate() {
        if (!super.enabled) {
            return;
        } 
        if (canvas != null) {
            canvas.repaint(bounds.x, faceUp?bounds.y:bounds.y - slideStep, cellWidth, cellHeight + slideStep);
        } else if (parent != null) {
            parent.forwardPointer(bounds.x, faceUp?bounds.y:bounds.y - slideStep, cellWidth, cellHeight + slideStep);
        }
    }
}
