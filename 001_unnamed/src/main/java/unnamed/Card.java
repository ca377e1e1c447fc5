/*
 * Draws one playing card from a shared sprite sheet, flips it between face up and face down, and
 * sorts arrays of cards. All instances share one static sheet, one card-sized offscreen buffer and
 * that buffer's Graphics, which createBuffer sets up from the constructor. To draw, drawCardImage
 * clears the buffer, draws the sheet shifted so the wanted cell sits at its origin, and copies the
 * buffer to the card's position. A card id is turned into a rank, a suit and a sheet cell by
 * rankOf, suitOf and imageIndexOf. sortCards stores the sort mode in a static field that
 * compareCards reads during the recursive quickSort, so two sorts must not run at the same time.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 卡牌控件类
 * 继承Widget，处理卡牌图片、翻牌状态和绘制
 */
public class Card extends Widget {
    // 图片缓冲区
    private static Image cardSheet = null; //图片纹理
    /**
     * One buffer serves every card, so each draw overwrites it before copying it out.
     */
    private static Image cardBuffer = null; //单元图片缓存
    private static Graphics bufferGraphics = null; //缓存画笔
    /**
     * Size of one sheet cell and of the buffer, set by the first createBuffer call that does any
     * work; while the buffer exists, later sizes are ignored.
     */
    private static int cardWidth;
    private static int cardHeight;

    // 卡牌基本属性
    public int group; //同点数牌的数量
    public boolean faceUp;
    public int rank; //Rank value (0-12, jokers 52/53)
    public int suit; //Suit value (0-3, jokers 52/53)
    private int cardId; //Card ID (0-54)
    private int imageIndex; //Index in the image strip
    /**
     * Vertical shift in pixels used when the card flips: face down sits this much lower than face
     * up.
     */
    private int cardOffset;

    // 状态跟踪
    private boolean prevFaceUp; //record prev face up state
    private boolean animating = false; //Animation state

    // 渲染相关
    public int borderColor = 0xFF;
    public int highlightColor = 0xFFFFFF;
    public boolean selected2;
    private Canvas canvas;
    /**
     * Mode of the sort in progress, read by compareCards; being static, it is shared by every
     * sort.
     */
    private static int sortMode;

    /**
     * 构造函数
     * 创建卡牌控件并初始化图片
     */
    public Card(Canvas canvas) {
        // Only the first call that finds no buffer does any work; every later card reuses the
        // static images.
        createBuffer("/cards.png", CardGameCanvas.cardWidth, CardGameCanvas.cardHeight); //初始化图片
        selectable = true; //can be selected
        cardOffset = 6; //偏移量
        this.canvas = canvas; //画布对象
    }
    
    /**
     * 加载资源位图并创建单元缓存
     */
    public static boolean createBuffer(String image, int width, int height) {
        // Setup runs only while either shared object is missing; once both exist, the arguments
        // are ignored and true is returned.
        if (null == cardSheet
                || null == bufferGraphics) {
            try {
                cardWidth = width;
                cardHeight = height;

                cardSheet = CardGameCanvas.resourceImages[0];
                
                cardBuffer = Image.createImage(width, height); //创建buffer
                bufferGraphics = cardBuffer.getGraphics(); //创建画布
                // The background colour stays set on bufferGraphics, so the fillRect in
                // drawCardImage clears each cell with it.
                bufferGraphics.setColor(CardGameCanvas.backgroundColor);
                bufferGraphics.fillRect(0, 0, cardWidth, cardHeight);
            } catch (Exception ex) {
                cardSheet = null;
                cardBuffer = null;
                bufferGraphics = null;
                return false;
            }
        }
        return true;
    }

    /**
     * 设置卡牌布局参数
     */
    public void placeCard(int cardId, Rect bounds, boolean visible) {
        // Copies the rectangle's values rather than keeping the caller's Rect, so later changes to
        // that Rect do not move the card.
        this.bounds.set(bounds.x, bounds.y, bounds.width, bounds.height); //使用Rect的bounds x, y,设置Card的x,y
        this.visible = visible;
        this.cardId = cardId;
        this.imageIndex = imageIndexOf(this.cardId); //图片索引号
        this.rank = rankOf(this.cardId); //卡牌数字序列
        this.suit = suitOf(this.cardId); // 花色
    }

    /**
     * 设置卡牌
     * @param cardId 卡牌ID（0-51为普通牌，52-53为大小王，-1为牌背）
     */
    public void setCardId(int cardId) {
        // -1 selects id 54, the card back: imageIndexOf gives 46 for it, and because 54 % 54 is 0,
        // rankOf and suitOf both report 0.
        if (-1 == cardId) //空白时
        {
            this.cardId = 54;
        } else {
            this.cardId = cardId;
        }
        this.imageIndex = imageIndexOf(this.cardId); //计算图片索引号
        this.rank = rankOf(this.cardId);
        this.suit = suitOf(this.cardId);
    }

    public int getCardId() {
        return cardId;
    }

    /**
     * 设置卡牌状态（正面或背面）
     * @param upward 是否正面朝上
     */
    public void setFaceUp(boolean upward) {
        // Returns early when nothing changes, so no repaint or event fires.
        if (faceUp == upward) {
            return;
        }
        
        // While animating, only the flag changes and the bounds stay where they are.
        if (animating)
        {
            this.faceUp = upward; //仅设置标志
        } else {
            // 计算移动后的新位置
            int x = bounds.x;
            int y = bounds.y;
            int width = bounds.width;
            int height = bounds.height;

            this.prevFaceUp = faceUp; //记录之前的状态

            // Face down moves the card cardOffset lower; face up moves it back up and resets the
            // width to cardWidth. Example with offset 6: y 100 face up becomes 106 face down, then
            // 100 again.
            if (this.faceUp) //当前是面朝上，需要翻转
            {
                y += cardOffset;
                this.faceUp = false;
            } else {
                y -= cardOffset;
                width = cardWidth;
                this.faceUp = true;
            }

            //重新设置边界
            this.bounds.set(x, y, width, height);
        }

        // 重绘区域
        if (visible) {
            // The repaint comes after the bounds change, so repaintArea works from the new
            // position.
            repaintArea();
        }

        //触发改变事件: 2001 正面朝上, 2002 背面朝上
        if (null != listener) {
            // The new face, not the previous one, picks the event code.
            int event = upward == true ? 2001 : 2002;
            listener.onEvent(this, event);
        }
    }

    /**
     * 检查卡牌是否正面朝上
     */
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public boolean isFaceUp() {
        return faceUp;
    }

    /**
     * 绘制卡牌
     */
    public void paint(Graphics g) {
        // 如果卡牌不可见，则不绘制
        if (!visible) {
            return;
        }

        //draw card face
        drawCardImage(g);

        // 如果卡牌获得焦点，绘制高亮框
        if (isFocused()) {
            // The corner arc is a fifth of the height, e.g. 10 for a 50-pixel card. The inner
            // frame uses borderColor; the outer one, one pixel larger on each side, uses
            // highlightColor.
            int roundness = bounds.height / 5;
            g.setColor(borderColor);
            g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, roundness, roundness);
            g.setColor(highlightColor);
            g.drawRoundRect(bounds.x - 1, bounds.y - 1, bounds.width + 1, bounds.height + 1, roundness, roundness);
        }
    }

    /**
     * draw card, returns 0 on success and -1 if the image index is out of range.
     */
    private int drawCardImage(Graphics g) {
        // Sheet rows hold 16 slots, of which columns 1 to 14 can be drawn; 0 and 15 are rejected.
        int column = imageIndex % 16; //图片序列中card所在的列
        if (column < 1 || column > 14)
        {
            return -1;
        }

        //图片行号
        int line = (imageIndex +
        16) / 16; //图片序列中card所在的行
        // (imageIndex + 16) / 16 equals imageIndex / 16 + 1, so rows 1 to 4 accept indexes below
        // 64. Example: index 46 gives column 14 and row 3, so the sheet is drawn at -13 cell
        // widths and -2 cell heights.
        if (line < 1 || line > 4) {
            return -1;
        }


        //偏移量
        final int offx = -cardWidth * (column - 1), //x轴上位移的量
                offy = -cardHeight * (line - 1); //y轴上位移的量


        /* 1.draw background*/
        bufferGraphics.fillRect(0, 0, cardWidth, cardHeight);

        /* 2.draw image into buffer graphics with offset */
        bufferGraphics.drawImage(cardSheet, offx, offy, Graphics.TOP | Graphics.LEFT //从buffer中clip位图
                );

        // 3. draw buffer graphics to current graphics
        g.drawImage(cardBuffer, this.bounds.x, this.bounds.y, Graphics.TOP | Graphics.LEFT
        );

        // paint ignores this result, so a rejected index simply draws nothing.
        return 0;
    }

    /**
     * Maps a card id to its sheet cell, with the row taken from the suit and the column from the
     * rank. The back is 46, and jokers 53 and 52 are 14 and 30, which is column 14 of rows 0 and 1
     * counted from zero.
     */
    private int imageIndexOf(int cardId) {
        int imgIndex = 0;

        //back of card
        if (54 == cardId) {
            return 46;
        }

        int modedId = cardId % 54;

        //是jokers返回
        if (modedId >= 52) //大小王
        {
            if (53 == modedId) {
                return 14;
            } else if (52 == modedId) {
                return 30;
            }
        }

        // Suits 0, 1, 2 and 3 go to sheet rows 2, 3, 1 and 0, each row being 16 slots.
        int suit = modedId / 13;
        if (0 == suit) {
            suit = 2;
        } else if (1 == suit) {
            suit = 3;
        } else if (2 == suit) {
            suit = 1;
        } else if (3 == suit) {
            suit = 0;
        }

        int rank = modedId % 13;
        // Ranks 0 to 9 land in columns 3 to 12 and rank 10 in column 13, while 11 and 12 wrap to 1
        // and 2. Example: card 12 is suit 0 and rank 12, giving row 2, column 2, index 34.
        rank = rank + 3;

        if (rank > 13) {
            rank -= 13;
        }

        imgIndex = suit * 16 + rank;


        return imgIndex;
    }

    /**
     * 获取卡牌花色
     */
    public static int suitOf(int cardId) {
        // Jokers return their own ids 52 and 53, which keeps them apart from suits 0 to 3; any
        // other id gives id / 13 after wrapping by % 54.
        int modedId = cardId % 54;
        if (modedId >= 52) {
            return modedId; //大小王
        } else {
            return modedId / 13; //花色
        }
    }

    /**
     * 对卡牌数组进行排序
     * @param cards 卡牌组
     * @param cardCount 卡牌数量
     * @param sortMode 排序模式
     */
    public static void sortCards(Card[] cards, int cardCount, int sortMode) {
        // Mode 0 first counts, for each card, how many of the first cardCount cards share its
        // rank; ranks 3, 3, 7 give groups 2, 2, 1. The value -1 marks cards not yet counted.
        if (0 == sortMode) //正常排序
        {
            final int zero = 0;
            for (int i = zero; i < cardCount; i++) {
                cards[i].group = -1; //标记为未统计
            }

        /* 统计每个点数的牌数，写入group */
            for (int i = zero; i < cardCount; i++) {
                if (-1 != cards[i].group) {
                    continue;
                }

                int counter = 0,
                        rank = cards[i].rank;
                for (int j = zero; j < cardCount; j++) {
                    if (cards[j].rank == rank) {
                        counter++;
                    }
                }
                for (int j = zero; j < cardCount; j++) {
                    if (cards[j].rank == rank) {
                        cards[j].group = counter;
                    }
                }
            }
        }

        // The mode must be stored before quickSort because compareCards reads the static. A
        // cardCount of 0 gives end -1, which returns at once.
        Card.sortMode = sortMode;
        quickSort(cards, 0, cardCount - 1);
    }

    /**
     * 快速排序实现
     */
    private static void quickSort(Card[] cards, int start, int end) {
        // In-place quicksort over the inclusive range start..end. Ranges of zero or one card
        // return at once, and two cards are ordered with one compare and swap.
        if (end <= start) {
            return;
        } else if (end == start + 1) {
            if (compareCards(cards[start], cards[end]) > 0) {
                final Card tmp = cards[start];
                cards[start] = cards[end];
                cards[end] = tmp;
            }
            return;
        }
        // start + end >> 1 parses as (start + end) >> 1, the middle index. The pivot is swapped to
        // start so that the partition runs over start+1..end.
        Card pivot = cards[start + end >> 1];
        cards[start + end >> 1] = cards[start];
        cards[start] = pivot;

        int leftIndex = start + 1, rightIndex = end;
        // The left scan stops at the first card not ordered before the pivot, and the right scan
        // at the first card ordered before it. Out-of-place pairs are swapped until the scans
        // cross, and cards equal to the pivot end up on the right.
        while (true) {
            /* 找到左侧右侧的索引 */
            while (leftIndex <= rightIndex &&
                    compareCards(cards[leftIndex], pivot) < 0) {
                leftIndex++;
            }

            while (leftIndex <= rightIndex &&
                    compareCards(cards[rightIndex], pivot) >= 0) {
                rightIndex--;
            }

            if (leftIndex < rightIndex) {
                final Card tmp = cards[leftIndex];
                cards[leftIndex] = cards[rightIndex];
                cards[rightIndex] = tmp;
            }

            // rightIndex is then the last slot holding a card ordered before the pivot, or start
            // if there is none, so the pivot moves there.
            if (leftIndex >= rightIndex) {
                /* 把基准放到分界位置 */
                cards[start] = cards[rightIndex];
                cards[rightIndex] = pivot;
                break;
            }
        }

        /* [start, center - 1] and [center + 1, end] */
        if (start + 1 < rightIndex) {
            // Recurses only into sides that hold at least two cards.
            quickSort(cards, start, rightIndex - 1);
        }
        if (rightIndex + 1 < end) {
            quickSort(cards, rightIndex + 1, end);
        }
    }

    /**
     * 处理按键事件
     * @param keyCode 按键代码
     * @return 是否处理了事件
     */
    public boolean handleKey(int keyCode) {
        // Key code -5 toggles the face; any other key is left to the caller.
        if (keyCode == -5) { //选择键翻牌
            this.setFaceUp(!this.faceUp);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 卡牌控件触发重绘
     */
    public void repaintArea() {
        // 重绘整个卡牌区域，确保背景清除
        if (visible) {
            // The rectangle is 2 pixels wider on each side and cardOffset taller, extended upward
            // when face down, so it covers both the old and the new position after a flip.
            // Example: face down at y 100 with offset 6 repaints from 92 with height cardHeight +
            // 10.
            if (null != canvas) {
                canvas.repaint(
                        this.bounds.x - 2,
                        this.faceUp ? this.bounds.y - 2 :
                                      this.bounds.y - 2 - cardOffset,
                        cardWidth + 4,
                        cardHeight + cardOffset + 4);
            } else if (null != container) {
                // Without a canvas, the same rectangle is passed to the container's
                // dispatchPointer.
                container.dispatchPointer(
                        this.bounds.x - 2,
                        this.faceUp ? this.bounds.y - 2 :
                                      this.bounds.y - 2 - cardOffset,
                        cardWidth + 4,
                        cardHeight + cardOffset + 4);
            }
        }
    }

    /**
     * 获取卡牌点数
     * @param cardId 卡牌ID
     * @return 点数
     */
    public static int rankOf(int cardId) {
        int modedId = cardId % 54;
        if (modedId >= 52) {
            return modedId; //大小王
        } else {
            return modedId % 13; //点数
        }
    }

    /**
     * 排序模式1下的花色转换
     * @param rank 花色
     * @return 转换后的花色
     */
    private static int remapRank(int rank) {
        // Mapping for mode 1: the value 3 becomes 1 and all others stay.
        switch (rank) {
            case 3:
                rank = 1;
                break;
        }
        return rank;
    }

    /**
     * Mapping for mode 2: swaps 0 and 1 and leaves other values unchanged.
     */
    private static int remapSuit(int suit) {
        switch (suit) {
            case 0:
                suit = 1;
                break;
            case 1:
                suit = 0;
                break;
        }

        return suit;
    }

    /**
     * The value 5, which marks the suit chosen by the sort mode, passes unchanged. Otherwise mode
     * 1 or 2 applies its mapping and other modes keep the value; joker values 52 and 53 are left
     * alone by both mappings.
     */
    private static int remapByMode(int input, int sortMode) {
        if (input == 5) {
            return input;
        }

        int value;

        switch (sortMode) {
            case 0:
                value = input;
                break;

            case 1:
                value = remapRank(input);
                break;

            case 2:
                value = remapSuit(input);
                break;

            default:
                value = input;
        }

        return value;
    }

    /**
     * 比较两张牌
     * @return 如果o1应排在o2之后返回正数，否则返回0或负数
     */
    private static int compareCards(Card o1, Card o2) {
        // Orders cards in descending order of the key rank + 13 * mapped suit, returning a
        // positive value when o1 belongs after o2.
        int id1 = o1.getCardId();
        int id2 = o2.getCardId();
        int rank1 = rankOf(id1), //卡牌的点数
                rank2 = rankOf(id2),
                suit1 = suitOf(id1), //卡牌花色
                suit2 = suitOf(id2);

        /* 与排序模式相同的花色映射为5 */
        if (suit1 == sortMode) {
            suit1 = 5;
        }
        if (suit2 == sortMode) {
            suit2 = 5;
        }

        // The suit equal to sortMode has become 5, which is above every mapped suit 0 to 3, so
        // that suit sorts first. Example in mode 0: card 0 (rank 0, suit 0) has key 65 and card 14
        // (rank 1, suit 1) has key 14; 14 - 65 is negative, so card 0 comes first.
        suit1 = remapByMode(suit1, sortMode);
        suit2 = remapByMode(suit2, sortMode);

        /* 排序理解：映射suit，suit乘以13 */
        int suit_rank1 = rank1 + 13 * suit1,
                suit_rank2 = rank2 + 13 * suit2;

        // When either card is a joker, the comparison uses the mapped suit alone, larger first; 52
        // or 53 exceeds every other suit, so jokers lead.
        if (suit1 >= 52 || suit2 >= 52) //大小王按花色值比较
        {
            return suit2 - suit1;
        } else {
            /* 点数12的牌排在最前 */

            if (rank1 == 12 && rank2 == 12)
            {
                // Rank 12 cards lead every non-joker, the sort-mode suit included; two of them are
                // ordered with the larger mapped suit first.
                return suit2 - suit1;
            } else if (rank1 == 12) {
                return -1;
            } else if (rank2 == 12) {
                return 1;
            }

            return suit_rank2 - suit_rank1;
        }
    }
}
