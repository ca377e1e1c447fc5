/*
 * Runs the in-game screen of a four-seat card game on a 240x320 canvas. It slices the sprite
 * sheets, builds the hand, table and button widgets, paints each frame, and turns key and widget
 * events into calls on its CardGameTable. Public layout, button-update and timer methods are left
 * for other game code to drive. Seat 3 is the local player at the bottom; 0 is left, 1 is top and
 * 2 is right. enterRoom must run first, because startGame builds the widgets that the draw and
 * event methods rely on. Clock readings fed to onClock drive a per-second countdown, the cursor
 * blink and toast expiry, all under one shared lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Widget events arrive through onEvent, dialog results through onAction and onDialogResult, and
 * LCDUI form commands (exit form, settings form) through commandAction.
 */
public class CardGameCanvas extends Canvas implements EventListener, ActionHandler, CommandListener {
  public Display display;

  public GameRoomCanvas host;

  /**
   * Holds game state and the network side. It is created once per canvas with this canvas as its
   * view, and enterRoom also uses it as the monitor while loading.
   */
  private CardGameTable table;
  private int downKey;
  private int upKey;
  /**
   * Monitor shared by onClock, startTimer, pauseTimer and setFocus, so the clock baseline,
   * remainder, countdown and focused slot change together.
   */
  private Object lock;

  /**
   * Static, but the constructor clears it. Each new canvas therefore reloads images and rebuilds
   * its widgets on its first startGame; later calls only reset per-game state.
   */
  private static boolean resourcesLoaded = false; //图片资源是否加载

  /**
   * Scrollable widget owning the 18 hand Card objects; handCards is the array returned by its
   * getItems, so both see the same cards.
   */
  public ScrollableList handPanel;

  public CanvasPanel sceneManager;

  /**
   * Strip at the bottom holding sideButtons, while bottomPanel spans the whole screen and holds
   * actionButtons.
   */
  public ComponentGroup buttonPanel;

  public ComponentGroup bottomPanel;

  /**
   * Slots 0-5 are the menu icons (0 collapse, 1 chat, 2 settings, 3 user info, 4 help, 5 exit).
   * Slot 6 is the toggle that brings them up. Slots 7-9 are view-bottom, view-last-trick and
   * hosting at bottom right.
   */
  public ImageButton[] sideButtons;

  /**
   * Slot 0 is start, 1-5 are the bids 60 to 80, 6 is pass, 7-10 choose the main suit, 11 plays, 12
   * shows the hand and 13 buries the bottom cards. All start hidden.
   */
  public ImageButton[] actionButtons;

  public Image[] avatarImages;

  /**
   * Avatar rectangles indexed by seat; the other per-seat anchor arrays below are derived from
   * them in startGame.
   */
  private Rect[] playerSlots;

  private Image[][] panelImages;

  private Image[][] suitImages;

  private Image[] markerImages;

  private Card[] handCards; //the cards of current player

  /**
   * Six cards placed by layoutTrickCards and drawn only while table.roundEnded is set, up to
   * table.bottomCount.
   */
  private Card[] trickCards;

  private Card[][] seatCards; //桌面出牌

  /**
   * Four rows of 12 per seat, placed by layoutTableCards and drawn while showingDiscards is set,
   * only the first visibleCards of each row.
   */
  private Card[][] tableCards;

  /**
   * Two rows of six, drawn while showingMainColor is set, up to table.pendingIndex.
   */
  private Card[] bottomCards;

  private Card[] topCards;

  /**
   * Status marker anchor per seat, at the horizontal centre of the avatar's top edge.
   */
  private Rect[] iconPositions;

  /**
   * Countdown anchors per seat; seat 2's digits are right-anchored here, so repaintRegion(5)
   * widens that case by 20 px to the left.
   */
  private Rect[] infoSlots;

  /**
   * Bid label anchors per seat. Seats 0 and 2 sit centred under the avatar; seats 1 and 3 start 3
   * px to its right.
   */
  private Rect[] labelPositions;

  /**
   * Seat given the dealer overlay by drawDealerMark. Keys 1-4 in phase 4 and key 1 in phase 5 act
   * only when it equals 3.
   */
  public int seatIndex;

  /**
   * Ranges 0-3 and is mapped to a suit tile in drawMainColor2; any other value draws no tile,
   * digits or trump image.
   */
  public int mainColor; //主花色

  /**
   * Serves as the bid threshold in computeBid and as the number printed with its complement to 105
   * in drawMainColor2.
   */
  public int currentScore;

  /**
   * Holds -1 after resetRound, which keeps drawCallMarker silent. Values 2 and 3 narrow the bid
   * choices when currentScore is 0.
   */
  public int bidLevel;

  public int callIndex;

  public int hintStep;

  private boolean showingCall;

  public boolean callPending;

  public boolean showingMainColor;

  public boolean dealerMarked;

  /**
   * Clock value of the previous onClock call; 0 means no baseline yet, so the next call only
   * records one.
   */
  private long lastClockMillis;

  /**
   * Milliseconds under one second carried from one onClock call to the next, so partial seconds
   * add up instead of being lost.
   */
  private long clockRemainder;

  /**
   * Seat whose countdown is drawn; values outside 0-3 make drawCountdown and repaintRegion(5) do
   * nothing.
   */
  public int focusedSlot;

  private boolean timerPaused; //定时暂停

  public boolean countdownActive; //定时激活

  /**
   * Seconds left. tickSecond lowers it, and when it reaches 0 or below it calls table.autoAdvance
   * and restarts at 60.
   */
  private int countdown; //定时器读秒

  private Image[] countdownDigits; //0-9数字图片

  /**
   * Five frames, cycled by countdown modulo 5 for seats other than the local player.
   */
  private Image[] smallDigits;

  /**
   * Set to the local hand size as a side effect of refreshHands.
   */
  public int hintCount;

  public boolean hintVisible;

  public boolean observer;

  public boolean cursorVisible;

  /**
   * Counts seconds while the cursor is visible; paint draws the cursor only on even counts, so it
   * blinks with a two-second period.
   */
  private int blinkTick;

  private Image cursorImage;

  /**
   * Number of tableCards per seat that drawTableCards paints; startGame resets it to 0.
   */
  public int visibleCards;

  private Image[][] bidImages;

  private Image[] mainColorImages;

  public boolean showingDiscards;

  private Rect[] bidPositions;

  /**
   * Once handleShortcut(2) sets this, paint also draws each seat's maxValue through drawScores.
   */
  public boolean showingHotkeys;

  private long lastInputMillis;
  private Image hintImage;
  public ChatRoomScreen chatManager;

  private Image backgroundImage;

  /**
   * Frames 0-2 skin sideButtons 7-9, and updateHostingButton swaps frame 2 or 3 into
   * sideButtons[9]. Each frame has three states.
   */
  public Image[][] buttonImages;
  public Image[] toggleImages;

  /**
   * Local hosting (auto-play) flag. Tapping sideButtons[9] asks the table for the opposite value,
   * and startGame clears it.
   */
  public boolean hostingOn;
  public Card[][] dealCards;
  public Card[][] ownCards;
  public int[] scoreArray;
  private Image[] digitImages;
  private Image trumpImage;
  private Image[] scoreImages;
  private Image[][] tableImages;
  /**
   * Raw images from the single resource file. startGame nulls it after slicing, so from then on
   * only the sliced arrays hold the frames.
   */
  public static Image[] resourceImages;
  private Command okCommand = null;
  private Command cancelCommand = null;
  private ChoiceGroup settingsChoice = null;
  private Form settingsForm;
  private ChoiceGroup settingsGroup;
  /**
   * Tooltip for the focused bottom-right button; drawMessage shows it only while toastTimer is
   * above 0.
   */
  private String toastText = null;
  /**
   * Set to 2 on each buttonPanel event and lowered once per tickSecond, so a tooltip stays for
   * about two seconds.
   */
  private int toastTimer;
  public Form exitForm;
  public Command exitCommand;
  public Command backCommand;
  public static int cardWidth; //纸牌宽度
  public static int cardHeight; //纸牌高度
  /**
   * RGB value used to clear the screen and to fill behind sprite frames flattened in loadImages.
   */
  public static int backgroundColor = 6734963;
  /**
   * Added to cardWidth to get the hand spacing; at -6 the cards overlap, 24 - 6 = 18 px per card.
   */
  public static int cardGap;
  /**
   * Number-key help. The bid values 60 to 80 are spliced in as numbers and match the bids on
   * actionButtons 1-5.
   */
  public static String hotkeyHelp =
      new String("\n快捷键：\n*：声音开关\n" + "5：确定\n0：开始或不叫分\n1：叫" + 60 + "分或选黑桃主或扣底牌或亮牌\n2：叫"
                 + 65 + "分或出牌或选红桃主\n" + "3：叫" + 70 + "分或选草花主\n" + "4：叫" + 75
                 + "分或选方块主\n" + "6：叫" + 80 + "分\n" + "9：查看帮助");
  public static String helpText = new String("操作控制(对旁观者无效)：\n" +
                                             "当出现【开始】按钮，按下【开始】按钮，表明用户开始，等四用户都按下【开始】按钮，游戏正式开始。轮到用户叫分时，会出现【60分65分70分75分80分不叫】按钮。用户进行选择后按下所选中按钮，本次叫分结束。此过程直到有用户叫分为止。若用户成为庄家，会出现选主按钮；用户选择一种花色之后，会出现【扣底牌】按钮，用户扣完底牌后会出现【出牌】按钮，此时方可出牌。若用户是闲家，只有出现【出牌】按钮才可出牌。" +
                                             hotkeyHelp + "\n\n功能选项:" +
                                             "\n\n返回：关闭系统菜单，返回游戏界面。 " +
                                             "\n聊天室：可以同参与游戏的玩家聊天。" +
                                             "\n设置： 游戏的功能设置。" +
                                             "\n用户：查看玩家详细信息。" +
                                             "\n帮助：游戏的使用方法。" +
                                             "\n退出：退出到游戏大厅，游戏将会退出。" +
                                             " \n\n乐友客服电话：000-00000000。" +
                                             "\n\n乐友客服信箱：\nservice@cardgame.example。" +
                                             "\n\n乐友手机游戏主页：\nhttp://mobile.cardgame.example。");
  public static int avatarWidth; //角色头像宽度
  public static int avatarHeight; //角色头像高度
  public static int footerHeight;
  /**
   * The fields from topY on are filled by initLayout. leftX and sideY are used as y coordinates
   * (the side seats' avatar row), and rightX as the x of the top and bottom avatars.
   */
  public static int topY;
  public static int centerY;
  public static int footerY;
  public static int bottomY;
  public static int lowerRowY;
  public static int middleRowY;
  public static int upperRowY;
  public static int messageY;
  public static int sideY;
  public static int rightX;
  public static int leftX;
  public static int mainColorX;
  /**
   * Top-left of the number drawn by drawRoundScore.
   */
  private static int roundScoreX;
  private static int roundScoreY;

  /**
   * initLayout runs first because the later sizing reads those static fields. The table gets this
   * canvas as its view.
   */
  public CardGameCanvas(MIDlet dlet, GameRoomCanvas host) {
    initLayout();
    this.display = Display.getDisplay(dlet);
    this.host = host;
    // Forces the next startGame to reload and rebuild, even if an earlier canvas already loaded.
    resourcesLoaded = false;
    table = new CardGameTable(this);
    downKey = getKeyCode(Canvas.DOWN);
    upKey = getKeyCode(Canvas.UP);
    lock = new Object();
    GameUtils.setFullScreen(this, true);
    lastInputMillis = System.currentTimeMillis();
  }

  /**
   * Fills the frame arrays from sprite sheets picked by index in resourceImages. Any exception,
   * such as a sheet index beyond the loaded array, leaves ok false; fields filled before the
   * failure stay set.
   */
  private boolean loadImages() {
    int i = 0;
    boolean ok = true;
    try {
      resourceImages =
          UiHelper.loadAllImages(getClass().getResourceAsStream("/gameres.png"));

      //加载头像   4个头像
      Image avatarSheet = resourceImages[6];
      // Four avatar frames side by side. Frames 0 and 1 are picked by seat cost parity in
      // drawAvatars, and frame 2 is the dealer overlay.
      avatarImages = UiHelper.splitImageRow(avatarSheet,
                                            avatarSheet.getWidth() / 4,
                                            avatarSheet.getHeight(), 4, 0);

      //面板6个图标,高亮
      Image panelSheet = resourceImages[5];
      // Six menu icons by two states, normal and highlight, used for sideButtons 0-5.
      panelImages = UiHelper.splitImageGrid(panelSheet,
                                            panelSheet.getWidth() / 6,
                                            panelSheet.getHeight() / 2,
                                            6,
                                            2);

      Image suitSheet = resourceImages[3];
      // Seven columns by three states. Column 0 skins the start button and columns 1-6 skin
      // actionButtons 7-12.
      suitImages = UiHelper.splitImageGrid(suitSheet,
                                           suitSheet.getWidth() / 7,
                                           suitSheet.getHeight() / 3, //普通,高亮,选中
                                           7,
                                           3);

      //叫分按钮<60分...不叫>
      Image tableSheet = resourceImages[4];
      // Six bid buttons (actionButtons 1-6) by three states.
      tableImages = UiHelper.splitImageGrid(tableSheet,
                                            tableSheet.getWidth() / 6,
                                            tableSheet.getHeight() / 3,
                                            6,
                                            3);

      Image bidSheet = resourceImages[8];
      // One column, three states, used only by the bury button.
      bidImages = UiHelper.splitImageGrid(bidSheet,
                                          bidSheet.getWidth(),
                                          bidSheet.getHeight() / 3,
                                          1,
                                          3);
      Image markerSheet = resourceImages[14];
      // Four 8x8 status markers, picked by drawPlayerIcons from the seat delay bits.
      markerImages = UiHelper.splitImageRow(markerSheet, 8, 8, 4, 0);
      cursorImage = resourceImages[1]; //光标

      mainColorImages = new Image[4]; //四种花色
      Image mainColorSheet = resourceImages[9];
      // These locals shadow the static card size fields and only describe this sheet: its full
      // height and a quarter of its width.
      int cardHeight = mainColorSheet.getHeight();
      int cardWidth = mainColorSheet.getWidth() / 4;

      for (int i1 = 0; i1 < 4; i1++) {
        // Each suit frame is copied onto an opaque tile pre-filled with backgroundColor. The whole
        // sheet is drawn shifted left so the wanted frame lands at the tile origin.
        mainColorImages[i1] = Image.createImage(cardHeight, cardWidth);
        Graphics g = mainColorImages[i1].getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, cardHeight, cardWidth);
        g.drawImage(mainColorSheet, -i1 * cardHeight, 0, Graphics.LEFT | Graphics.TOP);
      }

      hintImage = resourceImages[16];
      backgroundImage = resourceImages[2];

      Image buttonSheet = resourceImages[11];
      // Four button frames across, three states down, for the bottom-right buttons.
      int num = buttonSheet.getHeight() / 3;
      buttonImages = UiHelper.splitImageGrid(buttonSheet,
                                             buttonSheet.getWidth() / 4,
                                             num,
                                             4,
                                             3);

      toggleImages = new Image[2];
      Image toggleSheet = resourceImages[13]; //两张
      int num2 = toggleSheet.getWidth() / 2;
      int num3 = toggleSheet.getHeight();

      // The two toggle halves are flattened onto backgroundColor tiles the same way as the suit
      // tiles.
      for (int i1 = 0; i1 < 2; i1++) {
        toggleImages[i1] = Image.createImage(num2, num3);
        Graphics g = toggleImages[i1].getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, num2, num3);
        g.drawImage(toggleSheet, -i1 * num2, 0, Graphics.LEFT | Graphics.TOP);
      }

      Image numSep = resourceImages[15];
      // Ten large digits, indexed by digit value in drawCountdown.
      countdownDigits = UiHelper.splitImageRow(numSep,
                                               numSep.getWidth() / 10,
                                               numSep.getHeight(), 10, 0);
      Image smallSep = resourceImages[17];
      smallDigits = UiHelper.splitImageRow(smallSep,
                                           smallSep.getWidth() / 5,
                                           smallSep.getHeight(), 5, 0);

      Image digitSheet = resourceImages[10];
      // Twelve frames: 0-9 are digits, 10 is the call marker drawn by drawCallMarker and 11 is the
      // minus sign used by drawScores.
      digitImages = UiHelper.splitImageRow(digitSheet,
                                           digitSheet.getWidth() / 12, //12张
                                           digitSheet.getHeight(), 12, 0);
      trumpImage = resourceImages[12];

      // Two score labels, drawn after the two numbers in drawMainColor2.
      Image scoreSheet = resourceImages[7];
      scoreImages = UiHelper.splitImageRow(scoreSheet,
                                           scoreSheet.getWidth() / 2,
                                           scoreSheet.getHeight(), 2, 0);

    }
    catch (Exception ex) {
      ok = false;
    }
    // Runs whether or not loading failed, to reclaim whatever the loader left behind before
    // returning.
    System.gc();
    return ok;
  }

  /**
   * Builds every widget on the first call after construction, then resets per-game state on every
   * call. It returns false only when loadImages reports failure; an exception escaping loadImages
   * is logged and building goes on.
   */
  private boolean startGame() {
    int i = 1;
    if (!resourcesLoaded) {
      try {
        if (!loadImages()) {
          return false;
        }
      }
      catch (Exception ex) {
        System.out.println("Error in loadRes()");
      }

      Rect location = new Rect(0, 0);
      sceneManager = new CanvasPanel(this);
      location.set(0,0,240,320);
      // Capacity 18. layoutHand later stores the real hand count in value.
      handPanel = new ScrollableList(location, 18);
      handPanel.value = 18;
      handPanel.focusable = false;
      handPanel.setListener(this);

      handCards = handPanel.getItems();
      int x = 0;
      int y = 0;
      // All 18 cards are first placed side by side at y 0; layoutHand moves the real hand into its
      // rows.
      for (int ii = 0; ii < handCards.length; ii++) {
        location.set(x, y, cardWidth, cardHeight);
        handCards[ii].placeCard(54, location, false);
        handCards[ii].setCanvas(this);
        x += cardWidth;
      }
      sceneManager.add(handPanel); //显示手中牌

      trickCards = new Card[6];
      y = 0;
      x = 13;
      // Six face-down cards, each overlapping the last by half a card, starting at x 13;
      // layoutTrickCards repositions them before they are shown.
      for (int k = 0; k < trickCards.length; k++) {
        trickCards[k] = new Card(this);
        location.set(x, y, cardWidth, cardHeight);

        trickCards[k].placeCard(54, location, false);

        x += cardWidth/2;
        trickCards[k].setFaceUp(false);
      }

      topCards = new Card[6];
      for (int j = 0; j < topCards.length; j++) {
        topCards[j] = new Card(this);
        location.set(0, 0, cardWidth, cardHeight);

        topCards[j].placeCard(54, location, false);
        topCards[j].setFaceUp(false);
      }
      seatCards = new Card[4][12]; //桌面出牌

      for (int i1 = 0; i1 < 4; i1++) {
        for (int j = 0; j < 12; j++) {
          seatCards[i1][j] = new Card(this);
          location.set(0, 0, cardWidth, cardHeight);
          seatCards[i1][j].placeCard(54, location, false);
          seatCards[i1][j].setFaceUp(false);
        }
      }

      bottomCards = new Card[12];
      location.set(0, 0, cardWidth, cardHeight);
      for (int ii = 0; ii < bottomCards.length; ii++) {
        bottomCards[ii] = new Card(this);
        if (ii % 6 == 0) {
          // A new row starts every sixth card. For example, card 7 gets y = trump image height +
          // 30 and x = 1 * 16, since two thirds of 24 is 16.
          y = trumpImage.getHeight() + ii / 6 * cardHeight;
        }
        location.set( (ii % 6) * (cardWidth*2/3), y, cardWidth, cardHeight);
        bottomCards[ii].placeCard(54, location, false);
      }
      tableCards = new Card[4][12];
      for (int jj = 0; jj < 4; jj++) {
        for (int ii = 0; ii < 12; ii++) {
          tableCards[jj][ii] = new Card(this);
          tableCards[jj][ii].placeCard(54, new Rect(0, 0, cardWidth, cardHeight), false);
        }
      }

      dealCards = new Card[4][12];
      for (int ii = 0; ii < 4; ii++) {
        for (int jj = 0; jj < 12; jj++) {
          dealCards[ii][jj] = new Card(this);
          dealCards[ii][jj].placeCard(54, new Rect(0, 0, cardWidth, cardHeight), false);
        }
      }

      ownCards = new Card[4][12];

      for (int i2 = 0; i2 < 4; i2++) {
        for (int i1 = 0; i1 < 12; i1++) {
          ownCards[i2][i1] = new Card(this);
          ownCards[i2][i1].placeCard(54, new Rect(0, 0, cardWidth, cardHeight), false);
        }
      }

      // All six panel icons share one size, so the first one sets the strip height and the step
      // between icons.
      int height = panelImages[0][0].getHeight(); //6图标,height一样
      int imageWidth = panelImages[0][0].getWidth();

      // the buttons on the side
      int totalSpace = height;
      int step = imageWidth;
      // The strip covers the full width of the bottom edge and is one icon high.
      int startY = 320 - height;
      location.set(0, startY, 240, totalSpace);
      buttonPanel = new ComponentGroup(location);
      buttonPanel.focusable = false;
      buttonPanel.setListener(this);
      sideButtons = new ImageButton[10];
      for (int i1 = 0; i1 < 6; i1++) {
        location.x = i1 * step;
        location.y = startY;
        location.width = step;
        location.height = totalSpace;
        sideButtons[i1] = new ImageButton(location);
        sideButtons[i1].setImages(panelImages[i1][0], panelImages[i1][1], null, null); //normal + highLight
        sideButtons[i1].setVisible(false);
        buttonPanel.add(sideButtons[i1]);
      }
      imageWidth = toggleImages[0].getWidth();
      height = toggleImages[0].getHeight();
      // The toggle sits in the bottom-left corner at its own image size.
      location.set( (int) 0, 320 - height,
                   (int) imageWidth, (int) height);
      sideButtons[6] = new ImageButton(location);
      sideButtons[6].setImages(toggleImages[1], toggleImages[0],
                               toggleImages[1], null);
      sideButtons[6].setVisible(true);
      buttonPanel.add(sideButtons[6]);
      //底部3个按钮
      imageWidth = buttonImages[0][0].getWidth();
      height = buttonImages[0][0].getHeight();
      int numButtons = 3;
      // The three buttons are right-aligned: with width w the first starts at 240 - 3w and the
      // others follow without gaps.
      int offsetX = 240 - imageWidth * numButtons;
      for (int ii = 0; ii < numButtons; ii++) {
        location.set( (int) (offsetX + ii * imageWidth),
                     320 - height, (int) imageWidth,
                     (int) height);
        sideButtons[7 + ii] = new ImageButton(location);
        sideButtons[7 + ii].setImages(buttonImages[ii][0], buttonImages[ii][1],
                                      null, buttonImages[ii][2]);
        // They stay unselectable until handleShortcut(2) enables them; sideButtons[9] stays
        // unselectable while table.hosted is set.
        sideButtons[7 + ii].setSelectable(false);
        sideButtons[7 + ii].setVisible(true);
        buttonPanel.add(sideButtons[7 + ii]);
      }

      location.set(0, 0, 240, 320);
      bottomPanel = new ComponentGroup(location);
      bottomPanel.focusable = false;
      bottomPanel.setListener(this);
      numButtons = 14;
      actionButtons = new ImageButton[numButtons];
      // 0:开始
      actionButtons[0] = new ImageButton();
      actionButtons[0].setImages(suitImages[0][0], suitImages[0][1], null,
                                 suitImages[0][2]);
      actionButtons[0].setVisible(false);
      bottomPanel.add(actionButtons[0]);

      // 1 - 5:60,65,70,75,80  6:不叫
      for (int ii = 0; ii < 6; ii++) {
        actionButtons[ii + 1] = new ImageButton(); //叫分
        actionButtons[ii + 1].setImages(tableImages[ii][0], tableImages[ii][1],
                                        null, tableImages[ii][2]);
        actionButtons[ii + 1].setVisible(false);
        bottomPanel.add(actionButtons[ii + 1]);
      }

      // 7-10:花色选择, 11:出牌, 12:亮牌
      for (int ii = 0; ii < 6; ii++) {
        actionButtons[ii + 7] = new ImageButton();
        actionButtons[ii + 7].setImages(suitImages[ii + 1][0], suitImages[ii + 1][1], null,
                                                                     suitImages[ii + 1][2]);
        actionButtons[ii + 7].setVisible(false);
        bottomPanel.add(actionButtons[ii + 7]);
      }
      // 13：扣底牌
      actionButtons[13] = new ImageButton();
      actionButtons[13].setImages(bidImages[0][0], bidImages[0][1], null, bidImages[0][2]);
      actionButtons[13].setVisible(false);
      bottomPanel.add(actionButtons[13]);

      // set the location of buttons
      int rowY,x3;
      imageWidth = suitImages[0][0].getWidth();
      height = suitImages[0][0].getHeight();
      rowY = upperRowY;
      // The start button is centred at upperRowY (182 with the layout from initLayout).
      location.set(x3 = (240 - imageWidth) / 2,
                      rowY, (int) imageWidth, (int) height);
      actionButtons[0].setBounds(location);

      imageWidth = tableImages[0][0].getWidth();
      height = tableImages[0][0].getHeight();
      int numButtons2 = 6;

      // The six bid buttons form one centred row: with width w it starts at (240 - 6w) / 2 and
      // each button follows the last.
      int space = (240 - (imageWidth * numButtons2)) / 2;
      rowY = messageY; //叫分位置
      for (int ii = 1; ii <= 6; ii++) {
        location.set(x3=space,
                        rowY, (int) imageWidth, (int) height);
        actionButtons[ii].setBounds(location);
        space += imageWidth;
      }

      imageWidth = suitImages[0][0].getWidth();
      height = suitImages[0][0].getHeight();
      numButtons = 4;
      // The four suit buttons are centred the same way and share messageY with the bid row.
      space = (240 - (imageWidth * numButtons)) / 2;
      for (int ii = 7; ii <= 10; ii++) {
        location.set(x3=space,
                        rowY, (int) imageWidth, (int) height);
        actionButtons[ii].setBounds(location);
        space += imageWidth;
      }

      imageWidth = suitImages[0][0].getWidth();
      height = suitImages[0][0].getHeight();
      x3 = (240 - imageWidth) / 2;
      rowY = upperRowY;
      location.set(x3, rowY, (int) imageWidth, (int) height);
      actionButtons[11].setBounds(location); //出牌
      // The show-hand button sits one button width left of the centred play button, on the same
      // row.
      location.set(x3=(240 - imageWidth) / 2 - imageWidth,
                      rowY, (int) imageWidth, (int) height);
      actionButtons[12].setBounds(location); //亮牌

      rowY = messageY;
      // The bury button has a fixed x and width instead of its image size.
      location.set(x3=102, rowY, 35, (int) height);
      actionButtons[13].setBounds(location); //扣底牌

      bottomPanel.setListener(this);

      sceneManager.add(bottomPanel);
      sceneManager.add(buttonPanel);

      //角色头像(4个)
      playerSlots = new Rect[4];
      // With the values from initLayout the avatars are left (3,127), top (107,0), right (212,127)
      // and bottom (107,275).
      playerSlots[0] =
          new Rect(3, leftX, avatarWidth, avatarHeight);
      playerSlots[1] = new Rect(rightX, topY, avatarWidth, avatarHeight);
      playerSlots[2] =
          new Rect(240 - avatarWidth - 3, leftX, avatarWidth, avatarHeight);
      playerSlots[3] = new Rect(rightX, bottomY, avatarWidth, avatarHeight);
      iconPositions = new Rect[4];
      iconPositions[0] =
          new Rect(3 + avatarWidth / 2, leftX);
      iconPositions[1] = new Rect(rightX + avatarWidth / 2, topY);
      iconPositions[2] = new Rect(240 - avatarWidth - 3 + avatarWidth / 2, leftX);
      iconPositions[3] = new Rect(rightX + avatarWidth / 2, bottomY);
      labelPositions = new Rect[4];
      labelPositions[0] =
          new Rect(3 + avatarWidth / 2, leftX + avatarHeight + 3);
      labelPositions[1] = new Rect(rightX + avatarWidth + 3, topY + 3);
      labelPositions[2] =
          new Rect(240 - avatarWidth / 2 - 3, leftX + avatarHeight + 3);
      labelPositions[3] =
          new Rect(rightX + avatarWidth + 3, bottomY);
      bidPositions = new Rect[4];
      // Score anchors: the side seats' numbers sit 15 px above the avatar, and the top and bottom
      // ones at the avatar's own row.
      bidPositions[0] = new Rect(playerSlots[0].x + avatarWidth / 2, leftX - 15);
      bidPositions[1] = new Rect(playerSlots[1].x + avatarWidth / 2, topY);
      bidPositions[2] = new Rect(playerSlots[2].x + avatarWidth / 2, leftX - 15);
      bidPositions[3] = new Rect(playerSlots[3].x + avatarWidth / 2, bottomY);

      infoSlots = new Rect[4]; //读秒位置
      int infoWidth = smallDigits[0].getWidth();
      int infoHeight = smallDigits[0].getHeight() + 2;
      // Countdown anchors: seat 0 right of its avatar, seat 1 below it, seat 2 left of its avatar
      // (right-anchored when drawn), seat 3 35 px left of the bottom avatar.
      infoSlots[0] =
          new Rect(3 + avatarWidth + 3,
                   leftX - 0, infoWidth, infoHeight);
      infoSlots[1] =
          new Rect(playerSlots[1].x, topY + avatarHeight + 2, infoWidth,
                   infoHeight);
      infoSlots[2] =
          new Rect(237 - avatarWidth - 3,
                   leftX - 0, infoWidth, infoHeight);
      infoSlots[3] = new Rect(rightX - 35,
                              bottomY, infoWidth, infoHeight);

      okCommand = new Command("确定", Command.OK, 1);
      cancelCommand = new Command("取消", Command.OK, 2);

      // The flag is set before layoutHand so that a failure after this point still counts as
      // loaded. The table receives the same arrays this canvas draws.
      resourcesLoaded = true;
      layoutHand();

      table.setCardArrays(handCards, trickCards, bottomCards, seatCards,
                          tableCards, topCards);
      scoreArray = new int[4];
    }
    // From here on the code runs on every call, clearing hosting state and the hosting button
    // image.
    hostingOn = false;
    table.hostRequested = false;
    showingMainColor = false;
    table.hostCount = 0;
    table.trickCount = 0;
    updateHostingButton(false);

    // Back to the collapsed menu: icons 0-5 hidden, toggle and the three bottom-right buttons
    // shown.
    for (int ii = 0; ii < 6; ii++) {
      if (true == sideButtons[ii].isVisible()) {
        sideButtons[ii].setVisible(false);
      }
    }
    for (int ii = 6; ii < 10; ii++) {
      if (false == sideButtons[ii].isVisible()) {
        sideButtons[ii].setVisible(true);

      }
    }

    visibleCards = 0;
    showingDiscards = false;
    // The sliced frame arrays keep what is needed, so the raw array is dropped.
    resourceImages = null;
    // Collects only when free memory is under 100 KB (102400 bytes).
    if (Runtime.getRuntime().freeMemory() < 1024 * 100) {
      System.gc();
    }
    return true;
  }

  public boolean enterRoom(Buffers buffers) {
    System.gc();
    // Player list reading and resource building run under the table's monitor.
    synchronized (table) {
      // Entry fails unless exactly four players are read.
      if (table.readPlayerList(buffers) != 4) { //读取四游戏者
        return false;
      }
      if (startGame()) { //加载游戏所有资源
        cursorVisible = false;
      }
      else {
        table.closeConnection();
        new ReconnectCanvas().showDialog("提示", "装载游戏资源出错，请返回重试!");
        return false;
      }
    }
    // From here the host screen forwards its network events to the table.
    host.listener = table;
    // keyLock true means chat is allowed (saveGameSettings stores the inverse of the block-chat
    // box), so the chat screen is only built when chat is on and none exists yet.
    if (UiHelper.session.keyLock && chatManager == null) {
      chatManager = new ChatRoomScreen(this, UiHelper.world.display, host);
    }

    // The connection is handed to the table only after loading succeeds, before the round is reset
    // and phase 1 is entered.
    table.network = host.connection;
    table.resetRound();
    table.setPhase(1);
    return true;
  }

  public void exitGame(boolean z) {
    returnToLobby(z, false);
  }

  /**
   * Clears table and widget state, then shows the host screen. flag is passed to
   * table.resetSeatStatus.
   */
  public void returnToLobby(boolean flag, boolean flag1) {
    host.refreshRoom();
    table.setWaitState(false, 0);
    table.resetSeatStatus(flag);
    table.bottomCount = 0;

    table.clearTable();
    cursorVisible = false;

    if (chatManager != null) {
      chatManager.refresh();
    }
    showingDiscards = false;
    UiHelper.messageBox.active = false;
    UiHelper.messageBox.ready = false;
    table.pendingIndex = 0;
    table.leadSeat = 0;
    display.setCurrent(host);
    System.gc();
  }

  /**
   * Lists the seats in the order right, left, top, bottom. Only the local seat passes
   * !table.hosted to formatPlayerInfo. Closing the dialog returns through onDialogResult with id
   * 20060814.
   */
  public void showUserInfo() {
    StringBuffer sb = new StringBuffer("右：\n");
    sb.append(UiHelper.formatPlayerInfo(table.seats[2].statsBlock, false))
        .append("财富值:")
        .append(table.seats[2].statsBlock.speed).append("\n");
    sb.append("\n左：\n");
    sb.append(UiHelper.formatPlayerInfo(table.seats[0].statsBlock, false))
        .append("财富值:")
        .append(table.seats[0].statsBlock.speed).append("\n");
    sb.append("\n上：\n");
    sb.append(UiHelper.formatPlayerInfo(table.seats[1].statsBlock, false))
        .append("财富值:")
        .append(table.seats[1].statsBlock.speed).append("\n");
    sb.append("\n下：\n");
    sb.append(UiHelper.formatPlayerInfo(table.seats[3].statsBlock,
                                        !table.hosted))
        .append("财富值:")
        .append(table.seats[3].statsBlock.speed).append("\n").append(" ").
        append("\n");
    new ReconnectCanvas().showOptions("用户信息", sb.toString() + " ", this, 20060814,
                                      "返回", 1);
  }

  public void setObserver(boolean observer) {
    // Observers never see the blinking cursor; onPhaseChanged also checks this flag before showing
    // it.
    this.observer = observer;
    if (observer) {
      cursorVisible = false;
    }
  }

  /**
   * On the exit form, exit tells the table to leave with hosting before returning to this canvas.
   * On the settings form, only OK saves; both commands come back here.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (displayable == exitForm) {
      if (command == exitCommand) {
        table.sendExitHosting();
        UiHelper.world.display.setCurrent(this);
      }
      else if (command == backCommand) {
        UiHelper.world.display.setCurrent(this);
      }
    }
    else if (displayable == settingsForm) {
      if (command == okCommand) { //设置--确定
        saveGameSettings();
        UiHelper.world.display.setCurrent(this);
      }
      else if (command == cancelCommand) { //设置--取消
        UiHelper.world.display.setCurrent(this);
      }
    }
  }

  private void saveGameSettings() {
    // Index 0 is the sound box.
    SaveStore.musicEnabled = settingsGroup.isSelected(0);
    // Index 1 is the block-chat box, so keyLock is stored inverted, and the host is told only when
    // the value really changes.
    boolean chat = !settingsGroup.isSelected(1); //屏蔽逻辑
    if (UiHelper.session.keyLock != chat) {
      UiHelper.session.keyLock = chat;
      host.sendSetupOption(chat);
    }
    // Index 3 exists only when showSettings appended it, which happens only while table.hosted is
    // false; the size check guards the shorter group.
    if (!table.hosted && settingsGroup.size() > 2) {
      boolean allow = settingsGroup.isSelected(3);
      if (allow != UiHelper.session.allowSpectate) {
        UiHelper.session.allowSpectate = allow;
        if (!table.hosted) {
          table.sendTrumpChange(allow ? 1 : 0);
        }
      }
    }
    // Index 2 is stored in vibrateEnabled.
    UiHelper.session.vibrateEnabled = settingsGroup.isSelected(2);
  }

  /**
   * Hides every bid, suit, bury, play and show-hand button and clears the call marker, hint and
   * hint step, ready for a new deal.
   */
  public void resetRound() {
    showingCall = false;
    bidLevel = -1;
    showingDiscards = false;
    dealerMarked = false;
    updatePassButton(false);
    updateCancelButton(false);
    updateDeclareButton(false);
    updateSuitButtons(false);
    updateDealButton(false);
    resetBidButtons();
    hintVisible = false;
    hintStep = 0;
  }

  public void handleShortcut(int shortcut) {
    // index is read but not used by either case.
    int index = table.currentSeat;
    switch (shortcut) {
      case 1:
        if (table.hosted) {
          break;
        }
        // Shortcut 1 (skipped while hosted) shows the start button if it is hidden, moves the
        // countdown to the local seat and has the table wait 60.
        hintVisible = false;
        if (!actionButtons[0].isVisible()) {
          updatePassButton(true);
        }
        setFocus(3);
        table.setWaitState(true, 60);
        break;
      case 2:
        // Shortcut 2 turns on the score overlay, repaints the four score areas and makes the
        // bottom-right buttons selectable, except hosting while table.hosted is set.
        showingHotkeys = true;
        for (int i = 0; i < 4; i++) {
          repaintRegion(40 + i);
        }
        for (int i = 7; i < 10; i++) {
          sideButtons[i].setSelectable(true);
          if (table.hosted && i == 9) {
            sideButtons[9].setSelectable(false);
          }
          sideButtons[i].repaintArea();
        }
        break;

    }
  }

  /**
   * Shows or hides actionButtons[0]. Focus moves to it, or back to the menu toggle, even when
   * nothing visibly changes.
   */
  public void updatePassButton(boolean flag) {
    if (table.hosted) {
      return;
    }
    actionButtons[0].setVisible(flag);
    if (flag) {
      bottomPanel.focusChild(actionButtons[0]);
    }
    else {
      bottomPanel.focusChild(sideButtons[6]);
    }
    if (!table.fastMode) {
      actionButtons[0].repaintArea();
    }
  }

  /**
   * Shows or hides the bury button and always returns focus to the hand at card 9.
   */
  public void updateCancelButton(boolean flag) {
    if (table.hosted) {
      return;
    }
    actionButtons[13].setVisible(flag);
    sceneManager.focusChild(handPanel);
    handPanel.focusChild(handCards[9]);
    if (!table.fastMode) {
      actionButtons[13].repaintArea();
    }
  }

  /**
   * Shows or hides the four suit buttons as a group and focuses the first of them.
   */
  public void updateSuitButtons(boolean flag) {
    if (table.hosted) {
      return;
    }
    //选主
    for (int i = 7; i <= 10; i++) {
      actionButtons[i].setVisible(flag);
    }
    bottomPanel.focusChild(actionButtons[7]);
    if (!table.fastMode) {
      repaintRegion(10);
    }
  }

  public void updateDealButton(boolean flag) {
    if (table.hosted) {
      return;
    }
    actionButtons[12].setVisible(flag);
    if (!table.fastMode) {
      actionButtons[12].repaintArea();
    }
  }

  /**
   * Counts the bid thresholds below currentScore; if none, the seat passes automatically. For
   * example, currentScore 38 gives 35, 30 and 25, so j = 3 and only 70, 75 and 80 stay selectable.
   * A score of 0 counts all five, then bidLevel 2 or 3 trims that to 4 or 3.
   */
  public void computeBid() {
    int ai[] = {
        45, 40, 35, 30, 25};
    int i = 0;
    int j = 0;
    for (int k = 0; k < 5; k++) {
      if (currentScore > ai[k] || currentScore == 0) {
        j++;
        i = 1;
      }
    }

    if (i == 0) {
      table.sendPlayerChoice(0);
      return;
    }
    if (bidLevel == 2) {
      if (currentScore == 0) {
        j = 4;
      }
    }
    else if (bidLevel == 3 && currentScore == 0) {
      j = 3;
    }

    showBidChoices(j);
    hintStep = 0;
  }

  /**
   * Disables the first 5 - i bid buttons, the smallest bids. When hintStep is 0 all five are
   * re-enabled first so an earlier narrowing does not linger. Pass is never disabled. Nothing is
   * shown while table.hosted is set.
   */
  public void showBidChoices(int i) {
    int j = 5 - i; //总数=5
    if (i <= 0) {
      return;
    }
    if (hintStep == 0) {
      for (int k = 0; k < 5; k++) {
        actionButtons[k + 1].setSelectable(true);
      }
    }
    for (int l = 0; l < j; l++) {
      actionButtons[l + 1].setSelectable(false);
    }

    if (!table.hosted) {
      for (int i1 = 0; i1 < 6; i1++) {
        actionButtons[i1 + 1].setVisible(true);
      }
      bottomPanel.focusChild(actionButtons[6]); //不叫
      if (!table.fastMode) {
        repaintRegion(10);
      }
      return;
    }
  }

  /**
   * Hides all six bid buttons and makes them selectable again for the next bidding turn.
   */
  public void resetBidButtons() {
    for (int i = 1; i <= 6; i++) {
      actionButtons[i].setVisible(false);
      actionButtons[i].setSelectable(true);
    }
    bottomPanel.focusChild(sideButtons[6]);
    if (!table.fastMode) {
      repaintRegion(10);
    }
  }

  /**
   * Called at the start of onDialogResult; plays sound 0 unless table.hosted is set.
   */
  public void closeDialog() {
    if (table.hosted) {
      return;
    }
    UiHelper.playSound(0);
  }

  /**
   * Reached through dialog id 7, whose yes answer runs autoPlay.
   */
  private void confirmShowHand() {
    UiHelper.showConfirm("提示", "如果您的牌全大将自动出牌，  您真的将牌亮出？", this,
                         7);
  }

  /**
   * Marks the whole hand face up, then asks the table to play with argument 1.
   */
  public void autoPlay() {
    refreshHands();
    table.playSelectedCards(1);
  }

  public void refreshHands() {
    int i;
    // hintCount is set to the hand size as the loop limit, so it stays at that value afterwards.
    for (i = 0, hintCount = table.seats[3].step; i < hintCount;
         i++) {
      handCards[i].setFaceUp(true);
    }
  }

  /**
   * Places count played cards for a seat, overlapping 8 px. For count 5 the span is 8 * 4 + 24 =
   * 56, so seats 1 and 3 start at (240 - 56) / 2 = 92. Seats outside 0-3 are ignored.
   */
  public void layoutSeat(int seat, int count) {
    int i, imageWidth, unitSpace, startX, startY;
    startX = startY = i = imageWidth = 0;
    unitSpace = 8;

    imageWidth = unitSpace * (count - 1) + cardWidth;
    if (seat < 0 || seat > 3) {
      return;
    }
    switch (seat) {
      case 0: //左
        // A single card on the left sits 20 px further right at sideY; more cards start right
        // beside the avatar, 10 px higher.
        startX = count == 1 ? playerSlots[0].x + avatarWidth + 6 + 20: playerSlots[0].x +
            avatarWidth + 6;
        startY = count == 1 ? sideY : sideY - 10;
        break;
      case 1: //上
        startX = (240 - imageWidth) / 2;
        startY = centerY;
        break;
      case 2: //右
        // On the right, a single card sits 20 px further left than the card's own width; a group
        // is right-aligned 6 px left of the avatar, 10 px lower.
        startX = count == 1 ? playerSlots[2].x - 6 - cardWidth - 20 : (
            playerSlots[2].x - 6 - imageWidth);
        startY = count == 1 ? sideY : sideY + 10;
        break;
      case 3: //下
        startX = (240 - imageWidth) / 2;
        startY = upperRowY;
        break;
    }

    int tempX = startX;
    for (i = 0; i < count; i++) {
      seatCards[seat][i].setPosition(startX, startY);
      startX += unitSpace;
    }
    // drawPlayedCards paints exactly this many cards for the seat, so this must match count.
    table.seats[seat].offset = count;
    // Only the strip the cards now cover is repainted.
    repaint(tempX, startY, imageWidth, cardHeight);
  }

  /**
   * Hands of up to 17 go in one row at lowerRowY. Hands of 18-21 put 5 cards on the upper row and
   * the rest below. Larger hands put count - 17 above and 17 below, so 25 cards split 8 over 17.
   * Spacing is cardWidth + cardGap, so 12 cards span 24 + 11 * 18 = 222 px and start at x 9.
   */
  public void layoutHand() { //按手牌数目分两行或单行排列
    int count = table.seats[3].step;
    int lastPos, currentPos, tableX, row1, row2, row3;
    lastPos = currentPos = tableX = row1 = row2 = row3 = 0;
    handPanel.state = 2;
    if (count > 21) {
      row1 = count - 17;
      row2 = 17;
    }
    else if (count > 17) {
      row1 = 5;
      row2 = count - 5;
    }
    else {
      row1 = 0;
      row2 = count;

      handPanel.state = 1;
    }

    int width,spacewidth;
    spacewidth = cardWidth + cardGap;
    width = (row1 == 0) ? 0 : cardWidth + (row1 - 1) * spacewidth;
    tableX = (240 - width) / 2;
    currentPos = CardGameCanvas.middleRowY;

    width = (row2 == 0) ? 0 : cardWidth + (row2 - 1) * spacewidth;
    int bottomX = (240 - width) / 2;
    lastPos = CardGameCanvas.lowerRowY;

    // row1 + row2 always equals count here; row3 is never set above 0.
    if (row1 + row2 + row3 != count) {
      return;
    }
    int k = 0;
    for (int i = 0; i < row1; i++) {
      // Face-up cards are drawn 6 px above the row. The same face-up flag is what the soft-key
      // handlers test to see whether any card is raised.
      if (handCards[i + k].isFaceUp()) {
        handCards[i + k].setPosition(tableX, currentPos - 6);
      }
      else {
        handCards[i + k].setPosition(tableX, currentPos);
      }
      tableX += spacewidth;
    }

    for (int i = 0; i < row2; i++) {
      if (handCards[i + row1 + k].isFaceUp()) {
        handCards[i + row1 + k].setPosition(bottomX, lastPos - 6);
      }
      else {
        handCards[i + row1 + k].setPosition(bottomX, lastPos);
      }
      bottomX += spacewidth;
    }
    // The panel is told the count and the sizes of both rows so its focus moves match the layout.
    handPanel.value = count;
    handPanel.minPos = row1;
    handPanel.maxPos = row2;
    handPanel.syncItems();
    if (!table.fastMode) {
      repaint();
    }
  }

  public void onPause() {
    repaint();
  }

  /**
   * Maps a region id to a screen rectangle and queues a repaint of just that area. While
   * table.fastMode is set nothing is queued. Any unlisted id leaves the rectangle at zero size.
   */
  public void repaintRegion(int i) {
    if (table.fastMode) {
      return;
    }
    int j, k, l, i1;
    j = k = l = i1 = 0;
    switch (i) {
      case 0:
        j = 0;
        k = leftX;
        l = 25;
        i1 = 25;
        break;

      case 1:
        j = rightX;
        k = topY;
        l = 25;
        i1 = 25;
        break;

      case 2:
        // Ids 0-3 cover the 25x25 avatar of each seat.
        j = 240 - avatarWidth - 3;
        k = leftX;
        l = 25;
        i1 = 25;
        break;

      case 3:
        j = rightX;
        k = bottomY;
        l = 25;
        i1 = 25;
        break;

      case 5: //读秒
        // Id 5 covers the countdown of the focused seat. Seat 2 is shifted 20 px left because its
        // digits are right-anchored; an out-of-range seat queues nothing.
        if (focusedSlot >= 0 && focusedSlot < infoSlots.length) {
          if (focusedSlot == 2) {
            j = infoSlots[focusedSlot].x - 20;
          } else {
            j = infoSlots[focusedSlot].x;
          }
          k = infoSlots[focusedSlot].y;
          l = 20;
          i1 = 20;
          break;
        }
        return;

      case 6:
        j = 0;
        k = 0;
        l = 240;
        i1 = cardHeight;
        break;
      case 7:
        j = 0;
        k = 0;
        l = 240;
        i1 = 320;
        break;
      case 8: //光标
        // Id 8 matches the cursor position drawn in paint.
        j = 220;
        k = scoreImages[0].getHeight() * 2 + 2;
        l = 20;
        i1 = 20;
        break;
      case 9:
        j = 0;
        k = 0;
        l = 240;
        i1 = 320;
        break;
      case 10: //按钮行
        // Id 10 is the shared row of bid and suit buttons, 2 px margin above and below.
        j = 0;
        k = actionButtons[1].getY() - 2;
        l = 240;
        i1 = suitImages[0][0].getHeight() + 4;
        break;
      case 11:
        j = 0;
        // Id 11 is the single hand row; id 12 below spans both hand rows, 30 * 2 + 3 = 63 px.
        k = lowerRowY - 2;
        l = 240;
        i1 = cardHeight + 3;
        break;
      case 12: //手牌两行
        j = 0;
        k = middleRowY - 2;
        l = 240;
        i1 = cardHeight * 2 + 3;
        break;
      case 14:
        j = 170;
        k = topY + 4;
        l = 70;
        i1 = 20;
        break;

      case 30:
        // Ids 30-33 are the bid label areas of seats 0-3, matching labelPositions.
        j = 0;
        k = leftX + avatarHeight + 3;
        l = 25;
        i1 = 20;
        break;

      case 31:
        j = rightX + avatarWidth + 3;
        k = topY + 3;
        l = 20;
        i1 = 20;
        break;

      case 32:
        j = 240 - avatarWidth / 2 - 3 - 5;
        k = leftX + avatarHeight + 3;
        l = 25;
        i1 = 20;
        break;

      case 33:
        j = rightX + avatarWidth + 3;
        k = bottomY;
        l = 20;
        i1 = 20;
        break;

      case 40:
        // Ids 40-43 are the score areas. Seats 1-3 extend 30 px to the left of their anchor, where
        // drawScores right-aligns seats 1 and 3.
        j = bidPositions[0].x;
        k = bidPositions[0].y;
        l = 30;
        i1 = 30;
        break;

      case 41:
        l = 30;
        i1 = 30;
        j = bidPositions[1].x - l;
        k = bidPositions[1].y;
        break;

      case 42:
        l = 30;
        i1 = 30;
        j = bidPositions[2].x - l;
        k = bidPositions[2].y;
        break;

      case 43:
        l = 30;
        i1 = 30;
        j = bidPositions[3].x - l;
        k = bidPositions[3].y;
        break;

      default:
        break;
    }
    repaint(j, k, l, i1);
  }

  /**
   * While table.fastMode is set, painting stops after the background, avatars, dealer mark and
   * receiving-history notice. Later layers are drawn over earlier ones, so the order sets what
   * covers what.
   */
  public void paint(Graphics g) {
    g.setFont(GameUtils.font);
    g.setColor(backgroundColor);
    g.fillRect(0, 0, 240, 320);
    drawBackground(g);
    drawAvatars(g);
    drawDealerMark(g);
    drawWaitMessage(g);

    if (table.fastMode) {
      return;
    }
    if (sceneManager != null) {
      sceneManager.paintScreen(g);
    }
    drawPlayerIcons(g);
    drawCallMarker(g);
    drawCountdown(g);
    drawPlayedCards(g);
    drawTrickCards(g);
    drawBottomCards(g);
    drawRoundScore(g);
    drawBidLabels(g);
    drawMainColor2(g);
    if (showingHotkeys) {
      drawScores(g);
    }
    if (showingDiscards) {
      drawTableCards(g);
    }
    if (hintVisible) {
      g.drawImage(hintImage, 110, messageY, Graphics.LEFT | Graphics.TOP);
    }
    // The cursor shows only on even blinkTick values, which gives the blink.
    if (cursorVisible && blinkTick % 2 == 0) {
      g.drawImage(cursorImage, 220, scoreImages[0].getHeight() *
                  2 + 2, Graphics.LEFT | Graphics.TOP); //闪烁光标
    }

    drawMessage(g);
  }

  /**
   * Prints each seat's maxValue with up to four digit slots plus one for a minus sign. For -123, k
   * = 123 and j = 4: the minus is drawn and j drops to 3, then the divisors 100, 10 and 1 give 1,
   * 2, 3. Seats 0 and 2 are centred on the avatar; seats 1 and 3 end 2 px left of it.
   */
  private void drawScores(Graphics g) {
    int i, j, k, startX;
    i = j = k = startX = 0;
    for (i = 0; i < 4; i++) {
      boolean hasNegative = false;
      startX = j = k = 0;
      if (table.seats[i].maxValue < 0) {
        hasNegative = true;
      }
      k = Math.abs(table.seats[i].maxValue);
      if (k > 999) {
        j = 4;
      }
      else if (k > 99) {
        j = 3;
      }
      else if (k > 9) {
        j = 2;
      }
      else {
        j = 1;
      }

      if (hasNegative) {
        j++;
      }

      if (i == 0 || i == 2) {
        startX = playerSlots[i].x + avatarWidth / 2 -
            (j * digitImages[0].getWidth()) / 2;
      }
      else {
        startX = playerSlots[i].x - (j * digitImages[0].getWidth()) - 2;
      }

      if (hasNegative) {
        g.drawImage(digitImages[11], startX, bidPositions[i].y,
                    Graphics.LEFT | Graphics.TOP);
        startX += digitImages[0].getWidth();
      }
      if (hasNegative) {
        j--;
      }
      for (int i2 = j; i2 > 0; i2--) {
        int l = power(i2 - 1, 10);
        j = k / l;
        k -= l * j;
        g.drawImage(digitImages[j], startX, bidPositions[i].y,
                    Graphics.LEFT | Graphics.TOP);
        startX += digitImages[0].getWidth();
      }

    }

  }

  /**
   * Returns j to the power i by repeated multiplication; i of 0 or less gives 1.
   */
  private int power(int i, int j) {
    int l = 1;
    for (int k = 0; k < i; k++) {
      l *= j;
    }

    return l;
  }

  /**
   * In phase 1, marker 0 goes on any seat whose delay equals exactly 2. Then one marker per seat
   * is chosen by bit priority: 0x40 gives marker 3, else 4 gives marker 1, else 0x20 or 0x10 give
   * marker 2; bit 8 alone draws nothing.
   */
  private void drawPlayerIcons(Graphics g) {
    if (table.phase == 1) {
      for (int i = 0; i < 4; i++) {
        if (2 == table.seats[i].delay) {
          g.
              drawImage(markerImages[0], iconPositions[i].x, iconPositions[i].y,
                        Graphics.LEFT | Graphics.TOP);
        }
      }

    }

    for (int j = 0; j < 4; j++) {
      if ( (table.seats[j].delay & 0x40) == 64) {
        g.
            drawImage(markerImages[3], iconPositions[j].x, iconPositions[j].
                      y, Graphics.LEFT | Graphics.TOP);
      }
      else if (4 == (table.seats[j].delay & 4)) {
        g.
            drawImage(markerImages[1], iconPositions[j].x, iconPositions[j].
                      y, Graphics.LEFT | Graphics.TOP);
      }
      else if (32 == (table.seats[j].delay & 0x20)) {
        g.
            drawImage(markerImages[2], iconPositions[j].x, iconPositions[j].
                      y, Graphics.LEFT | Graphics.TOP);
      }
      else if (16 == (table.seats[j].delay & 0x10)) {
        g.
            drawImage(markerImages[2], iconPositions[j].x, iconPositions[j].
                      y, Graphics.LEFT | Graphics.TOP);
      }
      else if (8 == (table.seats[j].delay & 8)) {
      }
    }
  }

  /**
   * Overlays avatar frame 2 on seatIndex's avatar; an out-of-range seat draws nothing.
   */
  private void drawDealerMark(Graphics g) {
    if (dealerMarked) {
      if (seatIndex < 0 || seatIndex > 3) {
        return;
      }
      g.drawImage(avatarImages[2], playerSlots[seatIndex].x,
                  playerSlots[seatIndex].y, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Draws only while the table reports the round ended and at least one card is pending, and skips
   * invisible cards.
   */
  private void drawTrickCards(Graphics g) {
    if (table.bottomCount > 0 && table.roundEnded) {
      for (int i = 0; i < table.bottomCount; i++) {
        if (trickCards[i].isVisible()) {
          trickCards[i].paint(g);
        }
      }
      return;
    }
  }

  private void drawPlayedCards(Graphics g) {
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < table.seats[i].offset; j++) {
        seatCards[i][j].paint(g);
      }
    }
  }

  /**
   * Records the call state and repaints the label area of the given seat. The marker itself is
   * drawn at callIndex, so callers keep the two in step.
   */
  public void showCallSign(int index, boolean flag) {
    showingCall = true;
    callPending = flag;
    repaintRegion(30 + index);
  }

  /**
   * Draws the call marker frame at callIndex's label, left-anchored for seats 1 and 3 and centred
   * for 0 and 2; nothing while bidLevel is -1.
   */
  private void drawCallMarker(Graphics g) {
    if (showingCall && callPending) {
      if (bidLevel == -1) {
        return;
      }
      g.drawImage(digitImages[10], labelPositions[callIndex].x,
                  labelPositions[callIndex].y,
                  (callIndex == 1 || callIndex == 3) ?
                  Graphics.LEFT | Graphics.TOP :
                  Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * A seat state of -2 shows nothing and 0 shows a single 0. Any other state is shown as 105 minus
   * it, so state 45 prints 60 — the same value the 60 button sends in onEvent. Side seats start
   * one digit width left of the anchor so two digits straddle it.
   */
  private void drawBidLabels(Graphics g) {
    for (int i = 0; i < 4; i++) {
      if (this.table.seatStates[i] != -2) {
        if (this.table.seatStates[i] == 0) { //显示0

          g.drawImage(digitImages[0], labelPositions[i].x,
                      labelPositions[i].y,
                      i == 1 || i == 3 ? Graphics.LEFT | Graphics.TOP :
                      Graphics.HCENTER | Graphics.TOP);
        }
        else { //显示叫分
          int num = 105 - table.seatStates[i], startX = 0;

          if (i == 0 || i == 2) {
            startX = labelPositions[i].x - digitImages[0].getWidth();
          }
          else {
            startX = labelPositions[i].x;

          }

          g.drawImage(digitImages[num / 10], startX, labelPositions[i].y,
                      Graphics.LEFT | Graphics.TOP);
          startX += digitImages[0].getWidth();
          g.drawImage(digitImages[num % 10], startX, labelPositions[i].y,
                      Graphics.LEFT | Graphics.TOP);

        }
      }
    }
  }

  /**
   * Once the main suit is known this stops the call marker for good, since it clears showingCall
   * during painting. The suit tile is drawn right-anchored at mainColorX. Two right-aligned lines
   * follow: currentScore and 105 - currentScore, so 35 prints 35 and 70.
   */
  private void drawMainColor2(Graphics g) {
    if (showingMainColor) {
      showingCall = false;
      if (mainColor < 0 || mainColor > 3) {
        return;
      }
      g.setColor(0, 0, 0);

      int mainColorIndex = -1;
      // mainColor 0-3 picks tiles 2, 3, 1 and 0 respectively.
      switch (mainColor) {
        case 0:
          mainColorIndex = 2;
          break;
        case 1:
          mainColorIndex = 3;
          break;
        case 2:
          mainColorIndex = 1;
          break;
        case 3:
          mainColorIndex = 0;
          break;
        default: {
          System.out.println("!!!Error ocurr in drawMainColor() ");
          break;
        }
      }

      if (mainColorIndex < 0 || mainColorIndex > 3) {
        return;
      }

      g.drawImage(mainColorImages[mainColorIndex], mainColorX, topY,
                  Graphics.RIGHT | Graphics.TOP);

      int startX, startY, imageW, score, tens, ones;
      startX = startY = imageW = score = tens = ones = 0;
      score = currentScore;
      startX = 240 - digitImages[0].getWidth() * 2 - scoreImages[0].getWidth() -
          2;
      startY = topY + 4;

      tens = score / 10;
      ones = score % 10;

      g.drawImage(digitImages[tens], startX, startY,
                  Graphics.LEFT | Graphics.TOP);
      startX += digitImages[0].getWidth();
      g.drawImage(digitImages[ones], startX, startY,
                  Graphics.LEFT | Graphics.TOP);

      startX += digitImages[0].getWidth();
      g.drawImage(scoreImages[0], startX, startY,
                  Graphics.LEFT | Graphics.TOP);

      int offsetY = scoreImages[0].getHeight() + 1;
      score = 105 - currentScore;
      startX = 240 - digitImages[0].getWidth() * 2 - scoreImages[1].getWidth() -
          2;
      startY += offsetY;

      tens = score / 10;
      ones = score % 10;

      g.drawImage(digitImages[tens], startX, startY,
                  Graphics.LEFT | Graphics.TOP);
      startX += digitImages[0].getWidth();
      g.drawImage(digitImages[ones], startX, startY,
                  Graphics.LEFT | Graphics.TOP);

      startX += digitImages[0].getWidth();
      g.drawImage(scoreImages[1], startX, startY,
                  Graphics.LEFT | Graphics.TOP);

      g.drawImage(trumpImage, 0, roundScoreY, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Empty; the per-second work runs from onClock instead.
   */
  public void tick() {
  }

  /**
   * While the main suit is shown, draws the visible bottom cards up to table.pendingIndex.
   */
  private void drawBottomCards(Graphics g) {
    if (showingMainColor) {
      for (int i = 0; i < table.pendingIndex; i++) {
        if (bottomCards[i].isVisible()) {
          bottomCards[i].paint(g);
        }
      }
      return;
    }
  }

  /**
   * Prints table.leadSeat at (30,0) once the main suit is shown. Three digits are allowed only
   * when it is non-zero and at least currentScore, so 123 prints 1, 2, 3; otherwise at most two
   * digits. A negative value draws nothing.
   */
  private void drawRoundScore(Graphics g) {
    if (showingMainColor) {
      int startX, startY, mark;
      startX = 0;
      startY = 0;
      if (table.leadSeat < 0) {
        return;
      }
      mark = table.leadSeat;
      startX = roundScoreX;
      startY = roundScoreY;

      if (mark >= currentScore && mark != 0) {
        if (mark > 99) {
          g.drawImage(digitImages[mark / 100], startX, startY,
                      Graphics.LEFT | Graphics.TOP);
          mark = mark % 100;
          startX += digitImages[0].getWidth();
        }
        if (mark > 9) {
          g.drawImage(digitImages[mark / 10], startX, startY,
                      Graphics.LEFT | Graphics.TOP);
          mark = mark % 10;
          startX += digitImages[0].getWidth();
        }
        g.drawImage(digitImages[mark], startX, startY,
                    Graphics.LEFT | Graphics.TOP);
      }
      else {
        if (mark > 9) {
          g.drawImage(digitImages[mark / 10], startX, startY,
                      Graphics.LEFT | Graphics.TOP);
          mark = mark % 10;
          startX += digitImages[0].getWidth();
        }
        g.drawImage(digitImages[mark], startX, startY,
                    Graphics.LEFT | Graphics.TOP);
      }

    }
  }

  /**
   * Confirmation with dialog id 2; a yes answer ends the game through exitGame(true).
   */
  public void showExitDialog() {
    UiHelper.showConfirm("提示",
                         "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。\n您一定要退出本游戏吗？",
                         this, 2);
  }

  /**
   * The form is built once. Its fourth box is removed each time and appended again only while
   * table.hosted is false, so the group has three or four items. Boxes are then set from the
   * stored settings, with block-chat shown as the inverse of keyLock.
   */
  private void showSettings() {
    String[] items = {
        "开启声音提示", "屏蔽聊天消息", "匹配后自动举手", "允许旁观"};
    if (null == settingsForm) {
      settingsForm = new Form("游戏设置");
      settingsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, items, null);
      settingsForm.append(settingsGroup);
      settingsForm.addCommand(cancelCommand);
      settingsForm.addCommand(okCommand);

      settingsForm.setCommandListener(this);
    }
    if (settingsGroup.size() > items.length - 1) {
      settingsGroup.delete(items.length - 1);
    }
    if (!table.hosted) {
      settingsGroup.append("允许旁观", null);
      settingsGroup.setSelectedIndex(items.length - 1,
                                     UiHelper.session.allowSpectate);
    }
    //声音
    settingsGroup.setSelectedIndex(0, SaveStore.musicEnabled);

    //屏蔽聊天
    settingsGroup.setSelectedIndex(1, !UiHelper.session.keyLock);

    //匹配后自动举手
    settingsGroup.setSelectedIndex(2, UiHelper.session.vibrateEnabled);

    UiHelper.world.display.setCurrent(settingsForm);
  }

  /**
   * Routes every widget event except value 1002. Key handlers call it with 1001 to simulate a tap,
   * so the same guards apply to taps and number keys.
   */
  public void onEvent(Object eventObject, int eventValue) {
    if (1002 == eventValue) {
      return;
    }

    if (eventObject instanceof ImageButton) {
      if (eventObject == actionButtons[0]) { //游戏开始
        table.startGame();
      }
      else if (eventObject == actionButtons[1]) { //60
        // Bid buttons send 105 minus the bid shown: 60 sends 45, down to 80 sending 25, and pass
        // sends 0.
        table.sendPlayerChoice(45);
        resetBidButtons();
      }
      else if (eventObject == actionButtons[2]) { //65
        table.sendPlayerChoice(40);
        resetBidButtons();
      }
      else if (eventObject == actionButtons[3]) { //70
        table.sendPlayerChoice(35);
        resetBidButtons();
      }
      else if (eventObject == actionButtons[4]) { //75
        table.sendPlayerChoice(30);
        resetBidButtons();
      }
      else if (eventObject == actionButtons[5]) { //80
        table.sendPlayerChoice(25);
        resetBidButtons();
      }
      else if (eventObject == actionButtons[6]) { //不叫
        table.sendPlayerChoice(0);
        resetBidButtons();
      }
      else if (eventObject == actionButtons[7]) {
        // Suit buttons 7-10 send levels 3, 2, 1, 0 in that order, then hide the suit row.
        table.sendLevelChange(3);
        updateSuitButtons(false);
      }
      else if (eventObject == actionButtons[8]) {
        table.sendLevelChange(2);
        updateSuitButtons(false);
      }
      else if (eventObject == actionButtons[9]) {
        table.sendLevelChange(1);
        updateSuitButtons(false);
      }
      else if (eventObject == actionButtons[10]) {
        table.sendLevelChange(0);
        updateSuitButtons(false);
      }
      else if (eventObject == actionButtons[13]) { //扣底牌
        table.sendBuryCards();
      }
      else if (eventObject == actionButtons[11]) { //出牌
        // Playing is accepted only in phase 5 and only on the local seat's turn.
        if (table.phase == 5) {
          if (table.currentSeat != 3) {
            return;
          }
          table.playSelectedCards(0);
        }
      }
      else if (eventObject == actionButtons[12]) { //亮牌
        confirmShowHand();
      }
      else if (eventObject == sideButtons[5]) { //退出
        // While table.hosted is set, exit asks about leaving as an onlooker (dialog 77). Otherwise
        // it asks for confirmation when the table reports the game ready to play, and shows the
        // exit form when it does not.
        if (table.hosted) {
          new ReconnectCanvas().showYesNo("提示", "您真的要退出旁观吗?", this,
                                          77);
          return;
        }
        if (table.isReadyToPlay()) {
          showExitDialog();
        }
        else {
          showExitScreen();
        }
      }
      else if (eventObject == sideButtons[1]) { //聊天
        // Chat opens only when keyLock allows it; opening it also marks this canvas as observer
        // and hides the cursor.
        if (UiHelper.session.keyLock) {
          observer = true;
          cursorVisible = false;
          if (null == chatManager) {
            chatManager = new ChatRoomScreen(this, UiHelper.world.display,
                                             host);
          }
          chatManager.setChatVisible(true);
        }
        else {
          new ReconnectCanvas().showDialog("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能.");
        }
      }
      else if (eventObject == sideButtons[2]) { //设置
        showSettings();
      }
      else if (eventObject == sideButtons[3]) { //用户
        showUserInfo();
      }
      else if (eventObject == sideButtons[4]) { //帮助
        new ReconnectCanvas().showOptions("帮助", helpText, this, 20060814,
                                          "返回 ", 1);
      }
      else if (eventObject == sideButtons[0]) {
        setHandVisible(false);
      }
      else if (eventObject == sideButtons[6]) {
        setHandVisible(true);
      }
      else if (eventObject == sideButtons[7]) { //查看底牌
        if (table.hosted) {
          return;
        }
        // Shows the trick cards for one second: serviceRepaints paints them right away, then the
        // calling thread sleeps 1000 ms before the flag is cleared and the screen repainted.
        table.roundEnded = true;
        layoutTrickCards();
        serviceRepaints();

        try {
          Thread.sleep(1000L);
        }
        catch (Exception ex) {}
        table.roundEnded = false;
        repaint();
      }
      else if (eventObject == sideButtons[8]) { //查看上轮
        table.showLastTrick();
      }
      else if (eventObject == sideButtons[9]) { //托管
        table.toggleHosting(!hostingOn);
      }
    }
    else if (eventObject instanceof Card) {
      // In phase 5, a card event of value 2001 or 2002 brings up the play button while the table
      // has a lead pending; nothing happens while table.hosted is set.
      if (table.hosted) {
        return;
      }
      if (table.phase == 5) {
        if (2001 == eventValue || 2002 == eventValue) {
          if (table.pendingLead) {
            updateDeclareButton(true);
          }
        }
      }
    }
    else if (eventObject == bottomPanel) {
      // Soft-right on the button area goes to the hand if any card is raised, otherwise to the
      // menu toggle; soft-left always goes to the toggle.
      boolean flag = false;
      for (int i = 0; i < handCards.length; i++) {
        if (handCards[i].isFaceUp()) {
          flag = true;
          break;
        }
      }
      if (eventValue == Widget.KEY_SOFT_RIGHT) {
        if (flag) {
          sceneManager.focusChild(handPanel);
          return;
        }
        buttonPanel.focusChild(sideButtons[6]);
        return;
      }
      if (Widget.KEY_SOFT_LEFT == eventValue) {
        buttonPanel.focusChild(sideButtons[6]);
      }
      return;
    }
    else if (eventObject == handPanel) {
      // Leaving the hand with 1050 first tries an active action button; with 1051, or when none is
      // active, focus goes to the first menu icon if shown, else to the toggle.
      if (1050 == eventValue) {
        if (!selectNextCard()) {
          if (sideButtons[0].isVisible()) {
            buttonPanel.focusChild(sideButtons[0]);
          }
          else {
            buttonPanel.focusChild(sideButtons[6]);
          }

        }
      }
      else if (1051 == eventValue) {
        if (sideButtons[0].isVisible()) {
          buttonPanel.focusChild(sideButtons[0]);
        }
        else {
          buttonPanel.focusChild(sideButtons[6]);
        }
      }
    }
    else if (eventObject == buttonPanel) {
      if (this.table.hosted) {
        return;
      }
      boolean has = false;
      for (int i = 0; i < handCards.length; i++) {
        if (handCards[i].isFaceUp()) {
          has = true;
          break;
        }
      }
      // Soft-left collapses the menu and focuses the hand when a card is raised, otherwise it
      // moves to the first active action button. Soft-right tries an active action button first
      // and falls back to the hand.
      if (eventValue == Widget.KEY_SOFT_LEFT) {
        if (has) {
          setHandVisible(false);
          sceneManager.focusChild(handPanel);
        }
        else {
          selectNextCard();
        }
      }
      else if (Widget.KEY_SOFT_RIGHT == eventValue) {
        boolean has2 = false;
        for (int i = 0; i < actionButtons.length; i++) {
          if (actionButtons[i].isInteractive()) {
            has2 = true;
            break;
          }
        }
        if (has2) {
          selectNextCard();
        }
        else {
          sceneManager.focusChild(handPanel);
        }
      }
      // Every event on this panel restarts the two-second tooltip, and the screen is repainted
      // only when focus sits on one of the three bottom-right buttons.
      if (buttonPanel.getFocusedItem() == sideButtons[7]) {
        toastText = "查看底牌";
      }
      else if (buttonPanel.getFocusedItem() == sideButtons[8]) {
        toastText = "查看上轮";
      }
      else if (buttonPanel.getFocusedItem() == sideButtons[9]) {
        toastText = "托管";
      }
      else {
        toastText = null;
      }
      toastTimer = 2;
      if (buttonPanel.getFocusedItem() == sideButtons[7] ||
          buttonPanel.getFocusedItem() == sideButtons[8] ||
          buttonPanel.getFocusedItem() == sideButtons[9]
          ) {
        repaint();
      }
    }
  }

  /**
   * Fans a seat's 12 cards. Seats 0 and 2 stack vertically with 7 px steps, spanning 7 * 11 + 30 =
   * 107 px, so y starts at (320 - 107) / 2 = 106. Seats 1 and 3 run horizontally with 10 px steps,
   * spanning 134 px from x 53, at y 29 and 244.
   */
  public void layoutTableCards(int index) {
    boolean column = ( (index == 0) || (index == 2)) ? true :
        false;

    int j = column ? CardGameCanvas.cardHeight : cardWidth;
    int step = column ? 7 : 10;
    int span = step * 11 + j;
    int y, x, n;
    y = x = n = 0;
    if (column) {
      y = (320 - span) / 2;
      x = (index == 0) ? playerSlots[0].x + avatarWidth + 6 :
          (playerSlots[2].x - 6 - cardWidth);
    }
    else {
      y = (index == 1) ? centerY - cardHeight :
          CardGameCanvas.lowerRowY;
      x = (240 - span) / 2;
    }

    for (int k = 0; k < 12; k++) {
      tableCards[index][k].setPosition(x, y);
      if (column)
      {
        y += step;
      }
      else {
        x += step;
      }
    }
  }

  /**
   * Paints the top seat first, then left, right and bottom, so later seats overlap earlier ones.
   */
  private void drawTableCards(Graphics g) {
    for (int j = 0, k = visibleCards; j < k; j++) {
      tableCards[1][j].paint(g);
    }

    for (int j = 0, k = visibleCards; j < k; j++) {
      tableCards[0][j].paint(g);
    }

    for (int j = 0, k = visibleCards; j < k; j++) {
      tableCards[2][j].paint(g);
    }

    for (int j = 0, k = visibleCards; j < k; j++) {
      tableCards[3][j].paint(g);
    }
  }

  /**
   * Collapses the menu, then focuses the first interactive action button in index order. It
   * returns false, leaving focus to the caller, when none is interactive.
   */
  private boolean selectNextCard() {
    setHandVisible(false);
    int j;
    boolean flag = false;
    for (j = 0; j < actionButtons.length; j++) {
      if (actionButtons[j].isInteractive()) {
        flag = true;
        break;
      }
    }
    if (!flag) {
      return false;
    }
    else {
      bottomPanel.focusChild(actionButtons[j]);
      return true;
    }
  }

  public void updateDeclareButton(boolean flag)
  {
    if (this.table.hosted) {
      return;
    }

    // The play button is selectable only while the table reports a selected card; showing it also
    // pulls focus to the hand.
    if (this.table.hasSelectedCard()) {
      actionButtons[11].setSelectable(true);
    }
    else {
      actionButtons[11].setSelectable(false);
    }
    if (flag) {
      sceneManager.focusChild(handPanel);
    }

    actionButtons[11].setVisible(flag);
    actionButtons[11].repaintArea();
  }

  /**
   * Phase 1 clears observer mode; phase 2 shows and repaints the blinking cursor for players who
   * are not observers.
   */
  public void onPhaseChanged(int i) {
    switch (i) {
      case 1:
        observer = false;
        break;

      case 2:
        if (!this.observer) {
          this.cursorVisible = true;
          this.repaintRegion(8);
        }
        break;
      default:
        break;
    }
  }

  public void pointerReleased(int paramInt1, int paramInt2) {
    this.lastInputMillis = System.currentTimeMillis();
  }

  public void keyPressed(int paramInt) {
    // Every key is passed to the widgets first. Key code -6 then also toggles the menu, closing it
    // through sideButtons[0] if open, else opening it through sideButtons[6].
    int i = UiHelper.passThrough(paramInt);
    lastInputMillis = System.currentTimeMillis();
    sceneManager.handleKey(i);
    if (i == -6) {
      if (sideButtons[0].isVisible()) {
        this.onEvent(sideButtons[0], 1001);
      }
      else {
        this.onEvent(sideButtons[6], 1001);
      }
    }
  }

  public void keyReleased(int paramInt) {
    int gameKey = UiHelper.passThrough(paramInt);
    switch (gameKey) {
      // Star toggles sound and 9 opens help, even while table.hosted is set; the number keys below
      // are ignored then.
      case Canvas.KEY_STAR: //声音开关
        SaveStore.musicEnabled = !SaveStore.musicEnabled;
        return;
      case Canvas.KEY_NUM9: //查看帮助
        buttonPanel.focusChild(sideButtons[4]);
        onEvent(sideButtons[4], 1001);
        return;
    }

    if (this.table.hosted) {
      return;
    }
    switch (gameKey) {
      // Each number key stands for the visible, selectable button of the current phase: 0 starts
      // in phase 1 or passes in phase 3. Suit, bury and show-hand keys also need seatIndex 3.
      case Canvas.KEY_NUM0: //开始或不叫分
        if (table.phase == 1 && this.actionButtons[0].isVisible()) {
          bottomPanel.focusChild(actionButtons[0]);
          onEvent(actionButtons[0], 1001);
        }
        else if (table.phase == 3 && this.actionButtons[6].isVisible()) {
          bottomPanel.focusChild(actionButtons[6]);
          onEvent(actionButtons[6], 1001);
        }
        break;
      case Canvas.KEY_NUM1:
        // Key 1 means bid 60 in phase 3, then the first suit or bury in phase 4, then show hand in
        // phase 5, first match wins.
        if (table.phase == 3 && this.actionButtons[1].isVisible() && this.actionButtons[1].isSelectable()) {
          bottomPanel.focusChild(actionButtons[1]);
          onEvent(actionButtons[1], 1001);
        }
        else if (actionButtons[7].isVisible() && 3 == this.
                 seatIndex && table.phase == 4) {
          bottomPanel.focusChild(actionButtons[7]);
          onEvent(actionButtons[7], 1001);
        }
        else if (actionButtons[13].isVisible() && actionButtons[13].isSelectable() && 3 == this.
                 seatIndex && table.phase == 4) {
          bottomPanel.focusChild(actionButtons[13]);
          onEvent(actionButtons[13], 1001);
        }
        else if (actionButtons[12].isVisible() && 3 == this.
                 seatIndex && table.phase == 5) {
          bottomPanel.focusChild(actionButtons[12]);
          onEvent(actionButtons[12], 1001);
        }
        break;
      case Canvas.KEY_NUM2:
        // Key 2 means bid 65, or play in phase 5 on the local turn, or the second suit.
        if (table.phase == 3 && this.actionButtons[2].isVisible() && this.actionButtons[2].isSelectable()) {
          bottomPanel.focusChild(actionButtons[2]);
          onEvent(actionButtons[2], 1001);
        }
        else if (table.phase == 5 && this.actionButtons[11].isVisible() && this.actionButtons[11].isSelectable() &&
                 table.currentSeat == 3) {
          bottomPanel.focusChild(actionButtons[11]);
          onEvent(actionButtons[11], 1001);
        }
        else if (actionButtons[8].isVisible() && 3 == this.
                 seatIndex && table.phase == 4) {
          bottomPanel.focusChild(actionButtons[8]);
          onEvent(actionButtons[8], 1001);
        }
        break;

      case Canvas.KEY_NUM3:
        if (table.phase == 3 && this.actionButtons[3].isVisible() && this.actionButtons[3].isSelectable()) {
          bottomPanel.focusChild(actionButtons[3]);
          onEvent(actionButtons[3], 1001);
        }
        else if (actionButtons[9].isVisible() && 3 == this.
                 seatIndex && table.phase == 4) {
          bottomPanel.focusChild(actionButtons[9]);
          onEvent(actionButtons[9], 1001);
        }
        break;
      case Canvas.KEY_NUM4:
        if (table.phase == 3 && this.actionButtons[4].isVisible() && this.actionButtons[4].isSelectable()) {
          bottomPanel.focusChild(actionButtons[4]);
          onEvent(actionButtons[4], 1001);
        }
        else if (actionButtons[10].isVisible() && 3 == this.
                 seatIndex && table.phase == 4) {
          bottomPanel.focusChild(actionButtons[10]);
          onEvent(actionButtons[10], 1001);
        }
        break;
      case Canvas.KEY_NUM6:
        if (table.phase == 3 && this.actionButtons[5].isVisible() && this.actionButtons[5].isSelectable()) {
          bottomPanel.focusChild(actionButtons[5]);
          onEvent(actionButtons[5], 1001);
        }
        break;
    }
  }

  public void onToggle(Object eventObject, boolean isToggled) {
  }

  public void onAction(int command, int dialogId) { onDialogResult(command, dialogId); }

  /**
   * Every result first plays the close sound. Ids 12 and 13 close the connection and reload; 14
   * and 15 switch hosting on or off on yes. Id 77 returns to this canvas on no and falls into
   * 20060814, which re-shows it only for result 31 and returns. Most other paths end by making
   * this canvas current.
   */
  public void onDialogResult(int result, int resultId) {
    this.closeDialog();
    switch (resultId) {
      case 1:
        exitGame(false);
        return;
      case 2:
        if (ReconnectCanvas.cmdYes == result) {
          exitGame(true);
          return;
        }
        break;
      case 7:
        if (ReconnectCanvas.cmdYes == result) {
          autoPlay();
        }
        break;
      case 8:
        if (ReconnectCanvas.cmdYes == result) {
          // Sends the local seat on yes and -1 on no.
          table.sendRedealRequest(table.mySeat);
          break;
        }
        table.sendRedealRequest(-1);
        break;
      case 9:
        if (ReconnectCanvas.cmdOk == result) {
          this.table.sendSeatCall(this.table.targetSeat, this.table.mySeat);
        }
        break;
      case 12:
        table.closeConnection();
        UiHelper.world.reload();
        return;
      case 13:
        if (result == ReconnectCanvas.cmdOk) {
          table.closeConnection();
          UiHelper.world.reload();
        }
        return;
      case 14:
        if (result == ReconnectCanvas.cmdYes) {
          UiHelper.world.display.setCurrent(this);
          table.sendHostingState(true);
          break;
        }
        UiHelper.world.display.setCurrent(this);
        break;
      case 15:
        if (result == ReconnectCanvas.cmdYes) {
          table.sendHostingState(false);
          UiHelper.showToast("正在等待服务器处理退出请求，请稍候...");
          break;
        }
        UiHelper.world.display.setCurrent(this);
        break;
      case 77:
        if (ReconnectCanvas.cmdYes == result) {
          exitGame(true);
          return;
        }
        UiHelper.world.display.setCurrent(this);
        // fall through
      case 20060814:
        if (result == 31) {
          UiHelper.world.display.setCurrent(this);
        }
        return;
      default:
        break;
    }
    UiHelper.world.display.setCurrent(this);
  }

  /**
   * 设置 手牌visible/invisible
   * @param flag boolean
   */
  public void setHandVisible(boolean flag)
  {
    // Any tooltip is cleared so it does not linger over the changed menu.
    toastText = null;
    // true shows icons 0-5 and hides 7-9, false does the opposite. The widgets are touched only
    // when the state actually changes, but focus and the toggle are set on every call.
    if (sideButtons[0].isVisible() != flag) {
      for (int i = 0; i < 6; i++) {
        sideButtons[i].setVisible(flag);
        sideButtons[i].repaintArea();
      }
      for (int i = 7; i < 10; i++) {
        sideButtons[i].setVisible(!flag);
        if (table.hosted && i == 9) {
          sideButtons[9].setSelectable(false);
        }
      }

      repaint();
    }
    if (!flag) {
      buttonPanel.focusChild(sideButtons[6]);
    }
    else {
      buttonPanel.focusChild(sideButtons[0]);
    }
    // The toggle is shown exactly when the icons are hidden.
    sideButtons[6].setVisible(!flag);
  }

  /**
   * Turns clock readings in milliseconds into whole-second ticks, carrying the remainder. With 400
   * ms carried and 1750 ms since the last reading, the total is 2150: two ticks run and 150
   * carries over.
   */
  public void onClock(long l) {
    synchronized (lock) {
      if (lastClockMillis == 0) {
        lastClockMillis = l;
      }
      long elapsed = l - lastClockMillis + clockRemainder;
      lastClockMillis = l;
      if (elapsed < 1000) {
        clockRemainder = elapsed;
        return;
      }
      int seconds = (int) (elapsed / 1000);
      clockRemainder = elapsed % 1000;
      for (int i = 0; i < seconds; i++) {
        tickSecond();
      }
    }
  }

  // called once per elapsed second
  private void tickSecond() {
    // Runs the blink and tooltip every second, even while the countdown is paused. The countdown
    // runs down even when it is not displayed, and autoAdvance fires at 0 or below.
    if (cursorVisible) {
      blinkTick++;

      repaintRegion(8);
    }
    if (toastTimer > 0) {
      repaint();
      toastTimer--;
    }

    if (timerPaused) {
      return;
    }
    countdown--;

    if (countdownActive) {
      repaintRegion(5);
    }

    if (countdown <= 0) {
      table.autoAdvance();
      countdown = 60;
    }
  }

  /**
   * Resetting the baseline means time spent before the call is not counted; the first onClock
   * afterwards only records a reading.
   */
  public void startTimer(int seconds) {
    synchronized (lock) {
      lastClockMillis = 0;
      clockRemainder = 0;
      countdown = seconds;
      timerPaused = false;
    }
  }

  /**
   * Sets the shown value but stops it from counting down until startTimer.
   */
  public void pauseTimer(int seconds) {
    synchronized (lock) {
      countdown = seconds;
      timerPaused = true;
    }
  }

  /**
   * When the countdown is showing, queues repaints of both the old and the new seat's area, so the
   * old digits are erased and the new ones drawn.
   */
  public void setFocus(int index) {
    boolean isActive = countdownActive;
    synchronized (lock) {
      if (isActive) {
        countdownActive = false;
        repaintRegion(5);
      }

      focusedSlot = index;

      if (isActive) {
        countdownActive = true;
        repaintRegion(5);
      }
    }
  }

  /**
   * The local seat gets large digits, two or three of them, so 47 prints 4 and 7 and 125 prints 1,
   * 2, 5. Other seats get one small frame picked by countdown modulo 5, right-anchored for seat 2.
   * Negative values show as 0.
   */
  private void drawCountdown(Graphics g) { //读秒
    if (countdownActive) {
      if (focusedSlot < 0 || focusedSlot > 3) {
        return;
      }
      int startX = 0;
      int startY = 0;
      startX = infoSlots[focusedSlot].x;
      startY = infoSlots[focusedSlot].y;

      int mark = countdown;
      if (mark < 0) {
        mark = 0;
      }
      if (focusedSlot == 3 && !table.hosted)
        {
          if (countdown > 99) {
            g.drawImage(countdownDigits[mark / 100], startX, startY,
                        Graphics.LEFT | Graphics.TOP);
            mark = mark % 100;
            startX += countdownDigits[0].getWidth();
          }
          g.drawImage(countdownDigits[mark / 10], startX, startY,
                      Graphics.LEFT | Graphics.TOP);
          g.drawImage(countdownDigits[mark % 10],
                      startX + countdownDigits[0].getWidth(), startY,
                      Graphics.LEFT | Graphics.TOP);
        }
        else if (focusedSlot == 2) {
          g.drawImage(smallDigits[mark % 5], infoSlots[focusedSlot].x,
                      infoSlots[focusedSlot].y, Graphics.RIGHT | Graphics.TOP);
        }
        else {
          g.drawImage(smallDigits[mark % 5], infoSlots[focusedSlot].x,
                      infoSlots[focusedSlot].y,
                      Graphics.LEFT | Graphics.TOP);
        }
    }
  }

  public void setHintVisible(boolean flag) {
    // Hiding an already hidden hint queues no repaint.
    if (flag || hintVisible) {
      hintVisible = flag;
      repaintRegion(10);
    }
  }

  private void drawAvatars(Graphics g) {
    for (int j = 0; j < 4; j++) {
      if (focusedSlot == j) {
      }
      // The avatar frame alternates between 0 and 1 with the parity of the seat's cost.
      g.drawImage(avatarImages[table.seats[j].cost % 2],
                  playerSlots[j].x, playerSlots[j].y, Graphics.LEFT | Graphics.TOP);
    }
  }

  public void drawBackground(Graphics g) {
    // Fills with the colour already set by the caller; paint sets backgroundColor just before.
    g.fillRect(0, 0, 240, 320);
    g.drawImage(backgroundImage, 94, 134, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * While the table is in fast mode, draws a centred light box with the receiving-history notice
   * at y 160, then restores the background colour.
   */
  private void drawWaitMessage(Graphics paramGraphics) {
    if (table.fastMode) {

      paramGraphics.setColor(0xE0E0F0);
      String str = "正在接收历史数据...";
      int i = GameUtils.font.stringWidth(str) + 4;
      paramGraphics.fillRect( (240 - i) / 2, 160, i,
                             GameUtils.fontHeight + 10);
      paramGraphics.setColor(0x000000);
      paramGraphics.drawString(str,
                               (240 - i) / 2 + 2, 160 + 2,
                               Graphics.LEFT | Graphics.TOP);
      paramGraphics.setColor(backgroundColor);
    }
  }

  /**
   * The form and its two commands are built once and reused; commandAction handles them.
   */
  public void showExitScreen() {
    String questionText = "";
    if (exitForm == null) {
      exitCommand = new Command("退出", Command.OK, 1);
      backCommand = new Command("返回", Command.OK, 2);
      exitForm = new Form("退出提示");
      exitForm.append(
          "游戏正在进行中，为了不影响其他人游戏请玩完这局再退出，如果你确实有急事要离开请按[退出]，系统将为您自动出牌。");
      exitForm.addCommand(exitCommand);
      exitForm.addCommand(backCommand);
      exitForm.setCommandListener(this);
    }

    UiHelper.world.display.setCurrent(exitForm);
  }

  /**
   * Swaps the hosting button between frame 3 when on and frame 2 when off.
   */
  public void updateHostingButton(boolean on)
  {
    int i;
    if (on) {
      i = 3;
    }
    else {
      i = 2;
    }

    sideButtons[9].setImages(buttonImages[i][0], buttonImages[i][1], null,
                             buttonImages[i][2]);
    sideButtons[9].repaintArea();
  }

  /**
   * Six cards side by side without overlap at y 128: 6 * 24 = 144 px wide, starting at x 48.
   */
  public void layoutTrickCards() {
    int m_row = 6;
    int i = m_row * cardWidth;
    int m = (240 - i) / 2;
    int r = 128;
    int n = m;
    for (int j = 0; j < m_row; j++)
    {
      trickCards[j].setPosition(m, r);
      m += cardWidth;
    }
    if (!table.fastMode) {
      repaint(n, r, i, cardHeight);
    }
  }

  /**
   * Draws the tooltip bottom right: text width + 5 wide, font height + 4 high, 10 px from the
   * right and 15 px above the bottom, with a 1 px black border. It then restores the game font.
   */
  private void drawMessage(Graphics g) {
    if (toastText == null) {
      return;
    }
    if (toastTimer <= 0) {
      return;
    }
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int width = font.stringWidth(toastText) + 5;
    int height = font.getHeight() + 4;
    int y = 320 - height - 15;
    int x = 240 - width - 10;
    g.setFont(font);
    g.setColor(0, 0, 0);
    g.fillRoundRect(x, y, width, height, 5, 4 | 16);
    g.setColor(0x000069EA);
    g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 4 | 16);
    g.setColor(0xFFFFFF);
    g.drawString(toastText, x + 3, y + 1, 4 | 16);
    g.setFont(GameUtils.font);
  }

  /**
   * Static layout for a 240x320 screen, derived top-down: footerY 300, bottomY 275, lowerRowY 244,
   * middleRowY 214, upperRowY 182, rightX 107, leftX 127 and centerY 59.
   */
  private static void initLayout() {
    cardWidth = 24;
    cardHeight = 30;
    cardGap = -6;
    avatarWidth = 25;
    avatarHeight = 25;
    footerHeight = 20;
    topY = 0;
    footerY = 320 - footerHeight;
    bottomY = footerY - avatarHeight;
    lowerRowY = bottomY - cardHeight - 1;
    middleRowY = lowerRowY - cardHeight;
    upperRowY = middleRowY - 2 - cardHeight;
    messageY = upperRowY;
    rightX = (240 - avatarWidth) / 2;
    leftX = (320 - avatarHeight) / 2 - 20;
    sideY = leftX;
    centerY = avatarHeight + 4 + cardHeight;
    roundScoreX = 30;
    roundScoreY = 0;
    mainColorX = 195;
  }

  private final static int lastCardIndex = CardGameCanvas.cardWidth - 1;

}
