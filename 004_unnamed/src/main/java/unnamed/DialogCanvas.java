/*
 * Draws one full-screen MIDP canvas in one of three modes, picked in paint: a sliding progress bar
 * with a message while showingDialog is set, a fixed timeout prompt with two image buttons while
 * buttonsVisible is set, and a paged text dialog once a show method has set active. The show
 * methods record the previous displayable, wrap the text into pages and pick a menuType; key
 * presses then page through the text or turn soft keys into action codes, which handleAction sends
 * to the listener, a redirect displayable or the previous screen. onMessage task 0 runs the
 * animation loop, counting countdown down and switching to the timeout prompt when it reaches
 * zero; startTicker starts a CallbackThread given this canvas and task code 0. Layout sizes live
 * in static fields that setFullScreen recomputes, so every instance shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message dialog canvas, also used for the connection progress animation
 * and the connection timeout prompt.<p>
 */
public final class DialogCanvas extends Canvas implements ActionHandler {

    /** True while the connection progress animation is shown. */
    public boolean showingDialog = false;

    /**
     * Height of one text row in 4-pixel units, set in the constructor as lineHeight/4 + 1; for
     * example a lineHeight of 16 gives 5 units, or 20 pixels. measureLines compares its row total
     * with this value to tell whether the prompt wrapped.
     */
    private int rowHeight;
    
    //line break offsets
    private int[] lineBreaks = null;
    
    /** Message text for display. */
    public String message = null;
    
    public static Image backgroundImage = null;
    
    /** Shared image resource for button icons. */
    public static Image buttonImages = null;

    /**
     * Which timeout-prompt button is highlighted: true for the left one, false for the right one.
     * onMessage sets it to true each time the prompt appears, and the left/right keys flip it.
     */
    private boolean leftSelected;
    
    /** Maximum line width (in pixels) before wrapping text onto a new line. */
    private int maxLineWidth = 136;

    /**
     * Inner margin of the timeout prompt box in 4-pixel units, so 3 gives 12 pixels on each side.
     */
    private int padding = 3;

    /**
     * When set, the next startTicker call first notifies its handler with code 999.
     */
    public static boolean pendingCallback = false;
    
    /**
     * Receives the result of the chosen dialog button.
     */
    private ConnectionListener callback = null;
    
    /** Request code passed back to the callback. */
    private int callbackData;
    
    /**
     * Displayable that was current when a show method ran; the OK action returns to it when there
     * is neither a callback nor a redirect.
     */
    private  Displayable previousDisplay = null;
    /**
     * Screen that OK switches to instead of previousDisplay; saveDisplay clears it, so only
     * showInfoThen leaves it set.
     */
    private Displayable redirectDisplay = null;
    /**
     * Animation ticks left before the timeout prompt appears; keyReleased sets it to 160 and
     * onMessage takes one off per tick.
     */
    public int countdown;
    public boolean buttonsVisible;
    /**
     * Top-left corners of the two prompt buttons as {leftX, leftY, rightX, rightY}, written on
     * every paintButtons call; -1 until the prompt has been drawn once.
     */
    private int[] buttonBounds = { -1, -1, -1, -1 };
    /**
     * Left x of the first progress segment when a sweep begins (13 with the sizes set in
     * initLayout).
     */
    private int startX;
    /**
     * Current x of the leading progress segment; 0 means not started, and onMessage then resets it
     * to startX.
     */
    public int slideX;
    private int barWidth;
    private int segmentWidth;
    private int barHeight;
    private StringBuffer optionText = null;
    /**
     * Which custom buttons showOptions shows: 0 draws only button 30, 1 draws only button 31, and
     * any other value draws both, with 2 also splitting optionText at '_' into two labels.
     */
    private int optionMode;
    private String title;
    private String[] wrappedLines;
    /**
     * Button layout of the text dialog: 0 custom options (30/31), 1 yes/no, 2 a single OK, 3 a
     * single exit button (action 3).
     */
    private int menuType = 2;
    private int contentHeight = 0;
    /**
     * Y at which paintText draws the first wrapped line; it is lowered by one viewHeight per page
     * scrolled forward, so later lines move up into the clip.
     */
    private int scrollOffset = contentY;
    private int selectedCommand = ACTION_OK;
    /**
     * Header and button strip are each one text line tall plus 5 pixels; these values also size
     * the content area below.
     */
    public static final int headerHeight = SystemUtil.lineHeight + 5;
    public static final int buttonAreaHeight = SystemUtil.lineHeight + 5;
    /**
     * The content-area fields below are static and setFullScreen overwrites them, so a layout
     * change on one instance moves text for every instance.
     */
    private static int contentX = 9;
    private static int contentY = 4 + headerHeight;
    private static int contentWidth = 217;
    private static int viewHeight = 312 - headerHeight - buttonAreaHeight;
    private int pageCount = 0;
    private int pageIndex = 0;
    private static int scrollbarWidth = 9;
    private boolean fullScreen = true;
    private static int dialogX = 20;
    private static int dialogY = 20;
    private static int dialogWidth = 240 - 2 * dialogX;
    private static int dialogHeight = 213;
    /**
     * Left x of the scrollbar column: 240 - 9 - 2 = 229, right next to the screen edge.
     */
    private static int scrollbarX = ((240 - scrollbarWidth) - 2);
    private boolean active = false;
    /**
     * Action codes that handleAction and paintButton take; 3, 30 and 31 are used as literals for
     * the exit and custom-option buttons.
     */
    public static int ACTION_YES = 0;
    public static int ACTION_NO = 1;
    public static int ACTION_OK = 2;

    /**
     * Layout must be ready before the first paint, and active stays false until a show method
     * calls saveDisplay, so until then paint draws nothing in text mode.
     */
    public DialogCanvas() {
    	SystemUtil.setFullScreen( this, true );
    	if (lineBreaks == null){
    		lineBreaks = new int[4];
    		rowHeight = SystemUtil.lineHeight/4 + 1;
    	}
        initLayout();
        this.active = false;
    }

    private final void initLayout() {
        try {
            this.barWidth = 190;
            this.segmentWidth = 13;
            this.barHeight = 20;
            // Starts the first segment one segment width to the left of the bar's left edge (25 -
            // 13 + 1 = 13), so the sweep slides in from outside the clip.
            this.startX = (240 - this.barWidth) / 2 - this.segmentWidth + 1;
        } catch (Exception e) {
        }
    }

    /**
     * Draws the progress screen: the message centred above a rounded bar, then three sliding
     * segments clipped to the inside of the bar. With barHeight 20 the bar's top edge sits at (320
     * - 20 - 10) / 2 = 145. message must not be null here, since its length is read.
     */
    private final void paintMessage(Graphics graphics) {
        if (this.showingDialog) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (this.message.length() > 0) {
                graphics.setColor(16777215);
                // A message 240 pixels or wider is cut at half its character count and drawn as
                // two lines; each line is centred as if it were half the full pixel width, so
                // halves of uneven width are only roughly centred.
                if (SystemUtil.font.stringWidth(this.message) >= 240) {
                    int half = this.message.length() / 2;
                    graphics.drawString(
                            this.message.substring(0, half), (240 - SystemUtil.font.stringWidth(this.message) / 2) / 2, (320 - this.barHeight - 10) / 2 - 6 - 2 * SystemUtil.lineHeight, 20);
                    graphics.drawString(
                            this.message.substring(half), (240 - SystemUtil.font.stringWidth(this.message) / 2) / 2, (320 - this.barHeight - 10) / 2 - 4 - SystemUtil.lineHeight, 20);
                } else {
                    graphics.drawString(
                            this.message, (240 - SystemUtil.font.stringWidth(this.message)) / 2, (320 - this.barHeight - 10) / 2 - 4 - SystemUtil.lineHeight, 20);
                }
            }
            if (this.showingDialog) {
                int segment;
                graphics.setColor(12435133);
                graphics.drawRoundRect((240 - this.barWidth) / 2, (320 - this.barHeight - 10) / 2, this.barWidth, this.barHeight + 3, 6, 6);
                graphics.drawRoundRect((240 - this.barWidth) / 2 - 1, (320 - this.barHeight - 10) / 2 - 1, this.barWidth + 2, this.barHeight + 5, 6, 6);
                //init clip
                graphics.setClip((240 - this.barWidth) / 2 + 2, (320 - this.barHeight - 10) / 2 - 1, this.barWidth - 2, this.barHeight + 4);
                // Draws three segments trailing slideX at a pitch of segmentWidth + 1 = 14 pixels,
                // each a dark rounded block with two light stripes and a middle band.
                for (segment = 0; segment < 3; ++segment) {
                    graphics.setColor(2702550);
                    graphics.fillRoundRect(
                            this.slideX - segment * (this.segmentWidth + 1), (320 - this.barHeight - 10) / 2 + 1, this.segmentWidth, this.barHeight + 2, 3, 3);
                    graphics.setColor(5930495);
                    graphics.fillRect(
                            this.slideX - segment * (this.segmentWidth + 1), (320 - this.barHeight - 10) / 2 + 1 + (this.barHeight == 8 ? 1 : (this.barHeight == 12 ? 2 : 3)), this.segmentWidth, this.barHeight < 18 ? 2 : 4);
                    graphics.fillRect(
                    		this.slideX - segment * (this.segmentWidth + 1), (320 - this.barHeight - 10) / 2 + 1 + (this.barHeight == 8 ? 5 : (this.barHeight == 12 ? 8 : 13)), this.segmentWidth, this.barHeight < 18 ? 2 : 4);
                    graphics.setColor(9217791);
                    // Middle band: 7 pixels down and 6 tall for barHeight 20, between the two
                    // light stripes.
                    graphics.fillRect(
                    		this.slideX - segment * (this.segmentWidth + 1), (320 - this.barHeight - 10) / 2 + 1 + (this.barHeight == 8 ? 3 : (this.barHeight == 12 ? 4 : 7)), this.segmentWidth, this.barHeight == 8 ? 2 : (this.barHeight == 12 ? 4 : 6));
                }
                //reset clip
                graphics.setClip(0, 0, 240, 320);
                return;
            }
        }
    }

    /**
     * The modes take priority in this order: progress animation, then timeout prompt, then the
     * dialog, which is drawn only after saveDisplay has set active. The scrollbar appears only
     * when the text spans more than one page.
     */
    public final void paint(Graphics graphics) {
    	
        if (this.showingDialog) {
            this.paintMessage(graphics);
        } else if (this.buttonsVisible) {
            this.paintButtons(graphics);
        } else if (this.active) {
            this.paintBody(graphics);
            this.paintActions(graphics);
            this.paintText(graphics);
            if (this.pageCount > 1) {
                this.paintScrollbar(graphics);
            }
        }
    }

    /**
     * Draws the scrollbar as a full track, a thumb one page tall, and arrow boxes at both ends
     * drawn over it. For example viewHeight 272 with 3 pages gives a 90-pixel thumb, which on page
     * 1 starts at contentY + 90.
     */
    private final void paintScrollbar(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(scrollbarX, contentY, scrollbarWidth, viewHeight);
        graphics.setColor(212, 208, 200);
        // Integer division: the thumb height viewHeight / pageCount can be a few pixels short of
        // filling the track on the last page.
        graphics.fillRect(
                scrollbarX, contentY + this.pageIndex * viewHeight / this.pageCount, scrollbarWidth, viewHeight / this.pageCount);
        graphics.fillRect(scrollbarX, contentY, scrollbarWidth, scrollbarWidth);
        graphics.setColor(0, 0, 0);
        graphics.fillTriangle(
                scrollbarX, contentY + scrollbarWidth * 3 / 4, scrollbarX + scrollbarWidth / 2, contentY + scrollbarWidth / 4, scrollbarX + scrollbarWidth, contentY + scrollbarWidth * 3 / 4);
        graphics.setColor(212, 208, 200);
        graphics.fillRect(scrollbarX, contentY + viewHeight - scrollbarWidth, scrollbarWidth, scrollbarWidth);
        graphics.setColor(0, 0, 0);
        graphics.fillTriangle(
                scrollbarX, contentY + viewHeight - scrollbarWidth * 3 / 4, scrollbarX + scrollbarWidth / 2, contentY + viewHeight - scrollbarWidth / 4, scrollbarX + scrollbarWidth, contentY + viewHeight - scrollbarWidth * 3 / 4);
    }

    /**
     * If pendingCallback is set and a handler is given, the flag is cleared and the handler gets
     * code 999 once before the thread starts. keyReleased passes a null handler, so it never
     * triggers that notification.
     */
    public final void startTicker(long delay, ActionHandler handler) {
        if (pendingCallback && handler != null) {
            pendingCallback = false;
            handler.onMessage(999, (Object) null);
        }

        CallbackThread thread;
        (thread = new CallbackThread(this, 0, null)).start();
    }

    /**
     * Key codes -5 and 53 confirm the timeout prompt choice, and the left/right keys move the
     * highlight; any other key goes to handleKey only when neither the animation nor the prompt is
     * showing.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -5 || keyCode == 53) {
            if (this.buttonsVisible) {
                this.buttonsVisible = false;
                // Left choice: drop the connection if a game exists and go back to the world's
                // current screen. Right choice: restart a 160-tick countdown and show the
                // animation again.
                if (this.leftSelected) {
                    this.showingDialog = false;
                    this.clearSession();
                    UiUtils.world.display.setCurrent(UiUtils.world.currentScreen());
                } else {
                    this.countdown = 160;
                    this.showingDialog = true;
                    this.repaint();
                    // serviceRepaints forces the progress screen to be drawn before the animation
                    // thread starts.
                    this.serviceRepaints();
                    this.startTicker(100L, null);
                }
            }
            return;
        } else if ((keyCode == Widget.KEY_RIGHT || keyCode == Widget.KEY_LEFT) && this.buttonsVisible) {
            this.leftSelected = !this.leftSelected;
            this.repaint();
            this.serviceRepaints();
            return;
        }
        if (!this.showingDialog && !this.buttonsVisible) {
        	UiUtils.debugLog(1);
            this.handleKey(keyCode);
        }

    }

    private final void clearSession() {
        if (UiUtils.world.game != null) {
            UiUtils.netClient.disconnect();
        }

    }

    /**
     * saveDisplay runs before the layout change so that the displayable recorded is the one shown
     * before this dialog. The info dialog has a single OK button and no listener, so OK just goes
     * back.
     */
    public final void showInfo(String title, String text) {
    	this.saveDisplay();
        this.setFullScreen(true);
        this.title = title;
        this.wrapText(text);
        this.menuType = 2;
        this.selectedCommand = ACTION_OK;
        this.callback = null;
        UiUtils.world.display.setCurrent(this);
    }

    /**
     * Same as showInfo except that the text is trimmed and setFullScreen runs before the previous
     * display is saved.
     */
    public final void showNotice(String title, String text) {
        this.setFullScreen(true);
        this.showInfoPanel(title, text.trim());
    }

    private final void showInfoPanel(String title, String text) {
    	this.saveDisplay();
        this.title = title;
        this.wrapText(text);
        this.menuType = 2;
        this.selectedCommand = ACTION_OK;
        this.callback = null;
        UiUtils.world.display.setCurrent(this);
    }

    /**
     * redirectDisplay has to be set after showInfo, because saveDisplay inside showInfo clears it.
     */
    public final void showInfoThen(String title, String text, Displayable next) {
        this.showInfo(title, text);
        this.redirectDisplay = next;
    }

    /**
     * The listener and data are set after showInfoPanel, which resets callback to null; in the
     * other order the listener would be lost.
     */
    public final void showConfirm(String title, String text, ConnectionListener listener, int data) {
        this.setFullScreen(true);
        this.showInfoPanel(title, text);
        this.callback = listener;
        this.callbackData = data;
    }

    /**
     * Yes/no dialog: the left soft key sends ACTION_YES and the right one ACTION_NO to the
     * listener along with data.
     */
    public final void showYesNo(String title,String prompt ,ConnectionListener listener, int data ) {
        this.saveDisplay();
        this.setFullScreen(true);
        this.title = title;
        this.wrapText(prompt);
        this.menuType = 1;
        this.selectedCommand = ACTION_YES;
        this.callback = listener;
        this.callbackData = data;
        UiUtils.world.display.setCurrent(this);
    }

    /**
     * Shows a dialog with custom option buttons (30 and 31).
     * With optType 2 the option text holds both labels separated by '_'.
     */
    public final void showOptions(String title,String text,ConnectionListener listener,int data,String options,int optType) {
    	// optionText is one buffer reused across calls, so it is emptied before the new labels are
    	// appended.
    	this.saveDisplay();
        this.setFullScreen(true);
        this.title = title;
        this.wrapText(text);
        if (this.optionText == null) {
            this.optionText = new StringBuffer();
        } else if (this.optionText.length() > 0) {
        	this.optionText.delete(0, this.optionText.length());
        }

        this.optionText.append(options);
        this.menuType = 0;
        this.selectedCommand = 30;
        this.callback = listener;
        this.callbackData = data;
        this.optionMode = optType;
        UiUtils.world.display.setCurrent(this);
    }

    /**
     * Marks the dialog as active so paint draws it, and clears any redirect left over from an
     * earlier showInfoThen.
     */
    private final void saveDisplay() {
        this.previousDisplay = UiUtils.world.display.getCurrent();
        this.redirectDisplay = null;
        this.active = true;
    }

    /**
     * Draws the timeout prompt: a box sized from measureLines, the wrapped prompt text, and two
     * 30x16 button icons cut from buttonImages at x 0 and 30. Sizes in lines[] are in 4-pixel
     * units; for example lines[0] = 34 gives a box (34 + 6) * 4 = 160 wide at boxX = 40.
     */
    private final void paintButtons(Graphics graphics) {
    	String content = "连接超时。是否需要退出重连？";
    	if (content.length() < 1) {
            return;
        } 
        int boxX,boxY;
        //lines[0]: text width in 4-pixel units
        //lines[1]: text height (rowHeight per line)
        int[] lines = {0,0};
        measureLines( SystemUtil.font.stringWidth(content), lines);
        
        boxX = (240 - (lines[0] + this.padding * 2) * 4) / 2;
        boxY = (320 - ((lines[1]+4) + 5)*4) / 2;
        graphics.setColor(13421772);
        graphics.fillRect(boxX, boxY, ( lines[0] + this.padding * 2 ) * 4, ((lines[1]+4) + 5)*4);
        graphics.setColor(14616614);
        
        
        // When lines[1] equals rowHeight the text fit on one line; otherwise each stored pair of
        // break offsets gives one line, drawn rowHeight*4 pixels below the one before.
        if (this.rowHeight != lines[1]) {
        	//break line
        	for (int i=1; i<this.lineBreaks.length; i++) {
        		if ( this.lineBreaks[i] != 0 ) {
                    graphics.drawString( content.substring(this.lineBreaks[i-1], this.lineBreaks[i]), boxX + this.padding*4 , boxY + 8 + (i-1) * rowHeight*4, 20);
        		}
        	}
        } else {
        	//not break line
        	graphics.drawString(content, boxX + this.padding * 4 , boxY + 8, 20);
        }

        // The left button is at the left padding, and the right button ends one padding unit
        // before the box's right edge; the corners are kept in buttonBounds.
        UiUtils.drawClippedImage(boxX + this.padding * 4, boxY + (lines[1]+4) * 4, 30, 16, buttonImages, 0, 0, graphics, true);
        this.buttonBounds[0] = boxX + this.padding * 4;
        this.buttonBounds[1] = boxY + (lines[1]+4) * 4;
        UiUtils.drawClippedImage(boxX + (lines[0] + this.padding) * 4 - 30, boxY + (lines[1]+4) * 4, 30, 16, buttonImages,
                30, 0, graphics, true);
        this.buttonBounds[2] = boxX + (lines[0] + this.padding) * 4 - 30;
        this.buttonBounds[3] = boxY + (lines[1]+4) * 4;
        graphics.setColor(16645449);
        // The highlight is a double yellow frame: one rectangle 1 pixel outside the icon and one
        // on its edge.
        if (this.leftSelected) {
            graphics.drawRect(boxX + this.padding * 4 - 1, boxY + (lines[1]+4) * 4 - 1, 32, 18);
            graphics.drawRect(boxX + this.padding * 4, boxY + (lines[1]+4) * 4, 30, 16);
        } else {
            graphics.drawRect(
                    boxX + (lines[0] + this.padding) * 4 - 30 - 1, boxY + (lines[1]+4) * 4 - 1, 32, 18);
            graphics.drawRect(
                    boxX + (lines[0] + this.padding) * 4 - 30, boxY + (lines[1]+4) * 4, 30, 16);
        }

    }

    /**
     * Measures the fixed prompt: lines[0] gets the width and lines[1] the height, both in 4-pixel
     * units. If it is wider than maxLineWidth, the width is capped at 136 / 4 = 34 and the
     * character index at each wrap point goes into lineBreaks, with slot 0 kept at 0 as the start
     * offset.
     */
    private final void measureLines(int maxLen, int[] lines) {
    	int len = 0, i,l ;
    	String content = "连接超时。是否需要退出重连？";
        if (maxLen > this.maxLineWidth) {
        	for (i=0; i<this.lineBreaks.length; i++) {
        		this.lineBreaks[i] = 0;
        	}
        	lines[0] = this.maxLineWidth/4;
        	lines[1] = this.rowHeight;
        	len = 0;
        	for (i = 0; i < content.length(); i++) {
	            // Adds character widths until the line reaches 136 pixels; the character at index
	            // i then starts the next line, and the running width starts again from zero.
	            if ((len += SystemUtil.font.stringWidth(content.substring(i, i + 1))) >= this.maxLineWidth) {
	            	lines[1] += this.rowHeight;
	            	for (int j=1; j<20; j++) {
	            		if (this.lineBreaks[j] == 0) {
	            			this.lineBreaks[j] = i;
	            			break;
	            		}
	            	}
	                len = 0;
	            }
	        }
        	// Closes the last line by writing the string length into the first empty slot after
        	// the breaks.
        	for (l=1; l<20; l++) {
        		if (this.lineBreaks[l] == 0) {
        			this.lineBreaks[l] = content.length();
        			break;
        		}
        	}
         
        } else {
            // Rounds the width up to whole 4-pixel units, for example 130 pixels gives 32
            // remainder 2, so 33 units.
            len = maxLen / 4;
            if (maxLen % 4 != 0) {
                ++len;
            }
            lines[0] = len;
            lines[1] = this.rowHeight;
        }
    }

    /**
     * Sends the chosen action. For OK, a redirect screen wins over the callback, and with neither
     * set the dialog returns to the display saved by saveDisplay. Action 3 resets the world; 30
     * and 31 go to the callback unchanged.
     */
    public final void handleAction(int action) {
        if (action == ACTION_YES) {
            this.callback.onDialogResult(ACTION_YES, this.callbackData);
        } else if (action == ACTION_NO) {
            this.callback.onDialogResult(ACTION_NO, this.callbackData);
        } else if (action == ACTION_OK) {
            if (this.callback == null && this.redirectDisplay == null) {
                UiUtils.world.display.setCurrent(this.previousDisplay);
            } else if (this.redirectDisplay != null) {
                UiUtils.world.display.setCurrent(this.redirectDisplay);
            } else {
                this.callback.onDialogResult(ACTION_OK, this.callbackData);
            }

        } else if (action == 3) {
            UiUtils.world.reset();
        } else if (action == 30) {
            this.callback.onDialogResult(30, this.callbackData);
        } else if (action == 31) {
            this.callback.onDialogResult(31, this.callbackData);
        }

    }

    /**
     * Outlines the dialog and centres the title at its top (anchor 17 is HCENTER|TOP); a null
     * title falls back to a fixed default label. The border argument is not read.
     */
    private final void drawTitleBox(int x, int y, int width, int height, int border, String boxTitle, Graphics graphics) {
        if (boxTitle == null) {
            boxTitle = "提示";
        }

        graphics.setColor(7169368);
        graphics.drawRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(7940097);
        graphics.drawString(boxTitle, x + width / 2, y + 5, 17);
    }

    /**
     * Draws one 60-pixel rounded button; the id chooses its label and x. In full screen the left
     * slot is x 2 and the right or single slot is x 178, so the right button ends at 238.
     */
    private final void paintButton(Graphics graphics, int buttonId) {
        int buttonHeight = SystemUtil.lineHeight + 2;
        int buttonY;
        int buttonX;
        if (fullScreen) {
            buttonY = 320 - buttonAreaHeight + 2;
            buttonX = 178;
        } else {
            buttonY = dialogY + (dialogHeight - buttonAreaHeight) + 12;
            buttonX = dialogX + (dialogWidth - 60) / 2;
        }

        String text = "";
        if (buttonId == ACTION_YES) {
            buttonX = fullScreen ? 2 : dialogX + 2;
            text = "是";
        } else if (buttonId == ACTION_NO) {
            buttonX = fullScreen ? 178 : dialogX + dialogWidth - 60 - 2;
            text = "否";
        } else if (buttonId == ACTION_OK) {
            text = "确定";
        } else if (buttonId == 3) {
            text = "退出";
        } else if (buttonId == 30) {
            buttonX = fullScreen ? 2 : dialogX + 2;
            // Modes 0 and 1 show the whole option text on the single button; mode 2 splits it at
            // the first '_', so "A_B" gives "A" on button 30 and "B" on button 31.
            if (optionMode < 2) {
                text = this.optionText.toString();
            } else if (optionMode == 2) {
                text = this.optionText.toString().substring(0, this.optionText.toString().indexOf("_"));
            }
        } else if (buttonId == 31) {
            buttonX = fullScreen ? 178 : dialogX + dialogWidth - 60 - 2;
            if (optionMode < 2) {
                text = this.optionText.toString();
            } else if (optionMode == 2) {
                text = this.optionText.toString().substring(optionText.toString().indexOf("_") + 1);
            }
        }

        graphics.setColor(15987699);
        graphics.fillRoundRect(buttonX, buttonY, 60, buttonHeight, 12, 12);
        // Clipping to the top half before refilling in a second colour gives the button a two-tone
        // face; the clip is then widened to draw the outline.
        graphics.setClip(buttonX, buttonY, 60, buttonHeight >> 1);
        graphics.setColor(16777215);
        graphics.fillRoundRect(buttonX, buttonY, 60, buttonHeight, 12, 12);
        graphics.setClip(buttonX, buttonY, 240, 320);
        graphics.setColor(12895428);
        graphics.drawRoundRect(buttonX, buttonY, 60, buttonHeight, 12, 12);
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // The label is centred horizontally and placed so the text line is vertically centred in
        // the button height.
        graphics.drawString(text, buttonX + 30, buttonY + (buttonHeight - SystemUtil.lineHeight >> 1) + 0, 17);
    }

    /**
     * When the text is taller than the view, key -1 goes back one page and -2 goes forward, moving
     * scrollOffset by viewHeight and stopping at the first and last page. After that, keys -6, -7
     * and -5 pick the action that menuType and fullScreen allow, and every key ends with a
     * repaint.
     */
    private final void handleKey(int code) {
        if (this.contentHeight > viewHeight) {
            if (-1 == code) {
                if (this.pageIndex == 0) {
                    return;
                }

                // scrollOffset goes up to go back because lines are drawn downward from it; going
                // back a page moves the text down into view.
                this.scrollOffset += viewHeight;
                --this.pageIndex;
            }

            if (-2 == code) {
                if (this.pageIndex == this.pageCount - 1) {
                    return;
                }

                this.scrollOffset -= viewHeight;
                ++this.pageIndex;
            }
        }

        if (-6 == code) {
            if (this.menuType == 1) {
                this.selectedCommand = ACTION_YES;
                this.handleAction(this.selectedCommand);
            } else if (this.menuType == 0) {
                this.selectedCommand = 30;
                this.handleAction(this.selectedCommand);
            }
        } else if (-7 == code) {
            if (this.menuType == 1) {
                this.selectedCommand = ACTION_NO;
                this.handleAction(this.selectedCommand);
            } else if (this.menuType == 2 && this.fullScreen) {
                this.selectedCommand = ACTION_OK;
                this.handleAction(this.selectedCommand);
            } else if (this.menuType == 0) {
                this.selectedCommand = 31;
                this.handleAction(this.selectedCommand);
            }
        } else if (-5 == code) {
            if (this.menuType == 2 && !this.fullScreen) {
                this.selectedCommand = ACTION_OK;
                this.handleAction(this.selectedCommand);
            } else if (this.menuType == 3) {
                this.selectedCommand = 3;
                this.handleAction(this.selectedCommand);
            }
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills a light background, 20 pixels taller than asked, then lays 19-pixel cells on a
     * 21-pixel pitch that alternate between outlined and filled. Rows begin with an outlined cell
     * on even rows and a filled cell on odd rows, and drawing stops once a row or cell start
     * passes the given bounds, with at most 20 x 20 cells.
     */
    public final void paintCheckerboard(Graphics graphics, int x, int y, int width, int height) {
    	graphics.setColor(248, 248, 211);
    	graphics.fillRect(x, y, width, height+20);
    	graphics.setColor(199, 233, 206);
        int rowY = y;
        for (int i=0; i< 20; i++) {
            if (rowY > y + height) {
                break;
            }
            int cellX = x;
            boolean outline;
            outline = i % 2 == 0;
            for( int j =0; j<20; j++) {
            	if (cellX > x + width) {
                    break;
                }
            	if (outline) {
                    graphics.drawRect(cellX, rowY, 19, 19);
                    cellX += 21;
                    if (cellX > x + width) {
                        break;
                    }
                    outline = false;
                } else {
                	graphics.fillRect(cellX, rowY, 19, 19);
                    cellX += 21;
                    outline = true;
                }
            }
            rowY += 21;
        }
    }

    /**
     * Draws the dialog frame: in full screen the shared background, an empty title bar and the
     * title box over the whole screen; otherwise the checkerboard panel and a box at the dialog
     * bounds.
     */
    private final void paintBody(Graphics graphics) {
        graphics.setFont(SystemUtil.font);
        if (fullScreen) {
            UiUtils.drawBackground(graphics);
            UiUtils.drawTitleBar(graphics, "");
            this.drawTitleBox(0, 0, 240, 320, 4, this.title, graphics);
        } else {
            this.paintCheckerboard(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            this.drawTitleBox(dialogX, dialogY, dialogWidth, dialogHeight, 4, this.title, graphics);
        }

    }

    private final void paintActions(Graphics graphics) {
        if (this.menuType == 2) {
        	this.paintButton(graphics, ACTION_OK);
        } else if (this.menuType == 1) {
        	this.paintButton(graphics, ACTION_YES);
        	this.paintButton(graphics, ACTION_NO);
        } else if (this.menuType == 3) {
        	this.paintButton(graphics, 3);
        } else if (this.menuType == 0) {
            // With optionMode 2 or any value other than 0 and 1, both custom buttons are drawn.
            switch (this.optionMode) {
                case 0:
                    this.paintButton(graphics, 30);
                    break;
                case 1:
                    this.paintButton(graphics, 31);
                    break;
                default:
                	this.paintButton(graphics, 30);
                	this.paintButton(graphics, 31);
            }
        }

    }

    /**
     * Draws every wrapped line from scrollOffset down, one lineHeight apart, clipped to the
     * content area so lines of other pages stay hidden; the caller's clip is then restored.
     */
    private final void paintText(Graphics graphics) {
        int textX = contentX;
        int textY = this.scrollOffset;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(contentX, contentY, contentWidth + 20, viewHeight);
        if (this.wrappedLines == null) {
            return;
        }

        for( int line =0; line<this.wrappedLines.length; line++) {
            graphics.drawString(this.wrappedLines[line], textX, textY, 20);
            textY += SystemUtil.lineHeight;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Recomputes the static content area. Widths and heights are rounded down to whole multiples
     * of lineHeight; for example with lineHeight 16 the full-screen width 240 - 9 - 9 - 2 = 220
     * becomes 208 + 3 = 211, and the view height 320 - 42 = 278 becomes 272. scrollOffset goes
     * back to the top.
     */
    private final void setFullScreen(boolean mode) {
        this.fullScreen = mode;
        if (this.fullScreen) {
            contentX = 9;
            contentY = 4 + headerHeight;
            contentWidth = 240 - contentX - scrollbarWidth - 2;
            contentWidth = contentWidth / SystemUtil.lineHeight * SystemUtil.lineHeight + 3;
            // If the right edge of the text would end within 4 pixels of the scrollbar, one more
            // lineHeight is taken off the width.
            if (Math.abs(contentX + contentWidth - scrollbarX) < 4) {
                contentWidth = (contentWidth / SystemUtil.lineHeight - 1) * SystemUtil.lineHeight + 3;
            }

            viewHeight = 320 - headerHeight - buttonAreaHeight;
            viewHeight = viewHeight / SystemUtil.lineHeight * SystemUtil.lineHeight;
            this.scrollOffset = contentY;
        } else {
            contentX = dialogX + 15;
            contentY = dialogY + 5 + headerHeight;
            contentWidth = dialogWidth - 30;
            contentWidth = contentWidth / SystemUtil.lineHeight * SystemUtil.lineHeight + 3;
            viewHeight = dialogHeight - 30 - 5 - headerHeight;
            viewHeight = viewHeight / SystemUtil.lineHeight * SystemUtil.lineHeight;
            this.scrollOffset = contentY;
        }

    }

    /**
     * Splits text at every separator character, keeping empty parts: "a_" with '_' gives ["a",
     * ""]. If the separator does not occur, the result is a one-element array holding the text
     * itself.
     */
    public static final String[] splitByChar(String text, char separator) {
        char[] chars = text.toCharArray();
        int start = 0;
        Vector parts = null;

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == separator) {
                if (parts == null) {
                    parts = new Vector();
                }

                String part = new String(chars, start, i - start);
                parts.addElement(part);
                start = i + 1;
            }
        }

        if (parts == null) {
            return new String[]{text};
        } else {
            String last = new String(chars, start, chars.length - start);
            parts.addElement(last);
            String[] result = new String[parts.size()];
            parts.copyInto(result);

            return result;
        }
    }

    /**
     * Wraps text into lines: if all of it fits firstWidth it is returned whole or split at line
     * feeds. Otherwise each line-feed segment wider than the current limit is passed to wrapLine,
     * and after the first segment the limit becomes maxWidth.
     */
    public static final String[] wrapWords(String text, Font font, int firstWidth, int maxWidth) {
        boolean hasNewline = text.indexOf(10) != -1;
        int textWidth = font.stringWidth(text);
        if (textWidth <= firstWidth) {
            return hasNewline ? splitByChar(text, '\n') : new String[]{text};
        } else {
            Vector lines = new Vector();
            if (hasNewline) {
                char[] chars = text.toCharArray();
                int start = 0;

                for (int i = 0; i < chars.length; ++i) {
                    int lineWidth;
                    // The last character also closes a segment; in that case it is kept in the
                    // segment, even when it is a line feed.
                    if (chars[i] == 10 || i == chars.length - 1) {
                        String line = null;
                        if (i == chars.length - 1) {
                            line = new String(chars, start, i + 1 - start);
                        } else {
                            line = new String(chars, start, i - start);
                        }

                        if ((lineWidth = font.stringWidth(line)) <= firstWidth) {
                            lines.addElement(line);
                        } else {
                            wrapLine(line, font, lineWidth, firstWidth, maxWidth, lines);
                        }

                        start = i + 1;
                        firstWidth = maxWidth;
                    }
                }
            } else {
                wrapLine(text, font, textWidth, firstWidth, maxWidth, lines);
            }

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
    }

    /**
     * Breaks text greedily: the substring grows one character at a time, and once it is wider than
     * maxWidth everything but the last character is emitted and the next line starts at that
     * character. With 16-pixel characters and maxWidth 208 the first line holds 13 characters.
     * totalWidth and firstWidth are used only in the error message.
     */
    public static final void wrapLine(String text, Font font, int totalWidth, int firstWidth, int maxWidth, Vector lines) {
        try {
            int start = 0;

            for (int end = 0; end <= text.length(); ++end) {
                if (font.stringWidth(text.substring(start, end)) > maxWidth) {
                    lines.addElement(text.substring(start, end - 1));
                    start = end - 1;
                }
            }

            lines.addElement(text.substring(start));
        } catch (ArithmeticException e) {
            System.out.println("unable to split: " + e);
            e.printStackTrace();
            System.out.println("complete width=" + totalWidth + " number of chars=" + text.length());
        }
    }

    public final void hide() {
        // Clearing showingDialog ends the animation loop in onMessage.
        this.showingDialog = false;
        // Also hides the timeout prompt, so paint falls through to the dialog when it is active.
        this.buttonsVisible = false;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Wraps the text to the content width rounded down to whole lines, then sets contentHeight and
     * counts pages by rounding up lines per page. For example 40 lines with 272 / 16 = 17 lines
     * per page gives 40 / 17 + 1 = 3 pages. The page index starts again at 0.
     */
    private final void wrapText(String text) {
        int wrapWidth = contentWidth / SystemUtil.lineHeight * SystemUtil.lineHeight;
        this.wrappedLines = wrapWords(text, SystemUtil.font, wrapWidth, wrapWidth);
        this.contentHeight = this.wrappedLines.length * SystemUtil.lineHeight;
        this.pageIndex = 0;
        if (this.wrappedLines.length % (viewHeight / SystemUtil.font.getHeight()) == 0) {
            this.pageCount = this.wrappedLines.length / (viewHeight / SystemUtil.font.getHeight());
        } else {
            this.pageCount = this.wrappedLines.length / (viewHeight / SystemUtil.font.getHeight()) + 1;
        }

    }

    /**
     * Dragging inside the scrollbar column, widened by 3 pixels on each side, pages back when
     * above the thumb and forward when below it. The pageCount check keeps the thumb position from
     * dividing by zero.
     */
    public final void pointerDragged(int x, int y) {
        if (this.pageCount == 0) {
            return;
        }
        if (x > scrollbarX - 3 && x < scrollbarX + scrollbarWidth + 3 && y > contentY - 3
                && y < contentY + this.pageIndex * viewHeight / this.pageCount) {
            if (this.pageIndex == 0) {
                return;
            }

            this.scrollOffset += viewHeight;
            --this.pageIndex;
            this.repaint();
            this.serviceRepaints();
        } else if (x > scrollbarX - 3 && x < scrollbarX + scrollbarWidth + 3
                && y > contentY + this.pageIndex * viewHeight / this.pageCount + viewHeight / this.pageCount
                && y < contentY + viewHeight) {
            if (this.pageIndex == this.pageCount - 1) {
                return;
            }

            this.scrollOffset -= viewHeight;
            ++this.pageIndex;
            this.repaint();
            this.serviceRepaints();
        }

    }

    /**
     * Task 0 is the progress loop, and it runs for as long as showingDialog stays set. Each tick
     * moves the segments 12 pixels, counts countdown down, and repaints. When countdown reaches 0
     * the loop shows the timeout prompt and ends itself by clearing showingDialog; hide ends it
     * early.
     */
    public final void onMessage(int task, Object arg) {
        switch(task) {
        case 0:
            this.showingDialog = true;
            long lastTime;
            long sleepTime = lastTime = 0L;

            while(this.showingDialog) {
                this.slideX = this.slideX == 0 ? this.startX : this.slideX;
                this.slideX += this.segmentWidth - 1;
                // The sweep wraps back to startX once the leading segment is more than four
                // segment widths past the bar's right edge: 25 + 190 + 52 + 1 = 268.
                if (this.slideX > (240 - this.barWidth) / 2 + this.barWidth + this.segmentWidth * 4 + 1) {
                    this.slideX = this.startX;
                }

                if (this.countdown <= 0) {
                    if (!this.buttonsVisible) {
                        this.buttonsVisible = true;
                        this.leftSelected = true;
                        this.showingDialog = false;
                    }
                } else {
                    --this.countdown;
                }

                this.repaint();
                this.serviceRepaints();
                // The sleep targets a 125-millisecond tick minus the time spent repainting since
                // lastTime, so 160 ticks last about 20 seconds. On the first tick lastTime is 0,
                // the value comes out negative and the loop does not sleep.
                sleepTime = 100L - (System.currentTimeMillis() - lastTime) + 25L;

                try {
                    if (sleepTime > 0L) {
                        Thread.sleep(sleepTime);
                    }
                } catch (InterruptedException e) {
                }

                lastTime = System.currentTimeMillis();
            }
        }

    }
}
