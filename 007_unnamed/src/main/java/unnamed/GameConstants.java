/*
 * Holds the program's settings and layout sizes as public, writable static fields in one shared
 * place, and initDefaults fills them with fixed literal values. Every field except isMenuShown
 * stays at Java's default of zero, false or null until initDefaults runs, so it must be called
 * before any code reads these fields. Any code may change a field after initialization, and every
 * other reader then sees the new value.
 */
package unnamed;

public final class GameConstants {
  public static int playerTimeout;
  public static int maxUndoSteps;
  public static int hintLimit;
  public static int boardRows, boardCols;
  public static int startingLives;
  public static int moveDelay;
  public static int scoreBonus;
  public static int pieceCount;

  public static int screenWidth, screenHeight;

  /**
   * This is the only field with an initializer, and initDefaults never assigns it. Repeated calls
   * to initDefaults therefore leave it at whatever value other code last set.
   */
  public static boolean isMenuShown = false;

  public static int menuWidth;
  public static int menuHeight;
  public static int iconSize;
  public static int fontSize;
  public static int buttonHeight;
  public static int borderWidth;
  public static int cursorStep;
  public static int maxPlayers;
  public static int chatLineLimit;
  public static int soundVolume;
  public static int musicVolume;
  public static int redTeamId;
  public static int blackTeamId;
  public static int turnLimit;
  public static int drawLimit;
  public static boolean isSoundMuted;
  public static int fadeFrames;
  public static int lobbyWidth, lobbyHeight, lobbyX;
  public static boolean isChatOn;
  public static int retryCount;
  public static int pendingRequests;
  public static int listRows;
  public static int listCols;
  public static int tickRate;
  public static int menuPadding;
  public static int gridSpacing;
  public static int gridOffset;
  /**
   * Stays null until initDefaults assigns it. The text uses single \n line breaks within a section
   * and blank lines between sections.
   */
  public static String helpText;
  public static int localTop, remoteTop;
  public static int pieceSize;
  public static int toolbarIconWidth, toolbarIconHeight, toolbarHeight;
  public static int menuItemCount, menuX, menuY, menuItemWidth, menuItemHeight;
  public static int digitWidth, digitHeight;
  public static int selectWidth, selectHeight;
  public static int softKeyWidth, softKeyHeight;
  public static int chatIconX, chatIconY;
  public static int localPanelX, localPanelY, remotePanelX, remotePanelY;
  public static int dialogPaddingX, dialogPaddingY, dialogTextWidth;
  public static boolean smallPieces, customSelect;

  /**
   * Each field is set from a literal, and no value is computed from another field. Editing one
   * value here, such as screenWidth, does not update related values such as remotePanelX. Calling
   * this again restores every field except isMenuShown.
   */
  public static final void initDefaults() {
    helpText =
        "游戏规则：\n" +
            "对局时，由执红棋的一方先走，双方轮流各走一步，直至分出胜、负、和，对局即终了。轮到走棋的一方，将某个棋子从一个交叉点走到另一个交叉点，或者吃掉对方的棋子而占领其交叉点，都算走一步。双方各走一步，称为一个回合。\n\n"
            +
            "功能选项：\n\n" +
            "开始： 当棋局还没有开始时，用做游戏开始按钮，否则用作对局中的开始新一盘按钮。\n" +
            "交换： 对局时，当游戏已开始但是还没有下棋的情况下双方交换棋子颜色。\n" +
            "悔棋： 对局时向对方发送悔棋信息。\n" +
            "认输： 对局时向对方发送投降信息。\n" +
            "和棋： 对局时向对方发送和棋信息。\n\n" +
            "功能选项：\n" +
            "返回：关闭系统菜单，返回游戏界面。\n" +
            "聊天室：可以同参与游戏的玩家聊天。\n" +
            "设置：游戏的功能设置。\n" +
            "用户: 查看用户信息。\n" +
            "帮助：游戏的使用方法。\n" +
            "退出：返回到游戏大厅，游戏将会退出。\n\n" +
            "游戏快捷键：\n" +
            "“*”：打开/关闭声音。\n" +
            "“#”：打开/屏蔽聊天。\n" +
            "“左软键”：如果正在游戏中将弹出系统菜单。\n" +
            "“右软键”：如果玩家不是旁观状态，将弹出游戏功能菜单\n" +
            "数字功能键\n" +
            "数字键2：棋盘光标上移。\n" +
            "数字键4：棋盘光标左移。\n" +
            "数字键6：棋盘光标右移。\n" +
            "数字键8：棋盘光标下移。\n" +
            "数字键5：确定。\n" +
            "数字键3：进入聊天室。\n" +
            "数字键9：查看帮助。\n" +
            "数字键0：开始游戏，与“功能选项”中的“开始”功能相同。\n\n" +
            "星河客服电话：\n" +
            "000-00000000。\n" +
            "星河客服信箱：\n" +
            "support@mail.example。\n\n" +
            "星河手机游戏主页：\n" +
            "http://games.example。";
    // The assignment order has no effect, because no line here reads a field that an earlier line
    // set.
    playerTimeout = 20;
    maxUndoSteps = 40;
    hintLimit = 20;
    boardRows = 23;
    boardCols = 21;
    startingLives = 2;
    moveDelay = 24;
    scoreBonus = 20;
    pieceCount = 13;
    // The screen is 280 by 280. The value 280 is repeated as a separate literal for localTop,
    // remoteTop, localPanelY and remotePanelY, and remotePanelX is set to 140, half of that width.
    // None of these follow a change made here.
    screenWidth = 280;
    screenHeight = 280;
    menuWidth = 286;
    menuHeight = 198;
    iconSize = 87;
    fontSize = 100;
    buttonHeight = 65;
    borderWidth = 25;
    cursorStep = 5;
    maxPlayers = 14;
    chatLineLimit = 36;
    soundVolume = 24;
    musicVolume = 24;
    redTeamId = 9;
    blackTeamId = 10;
    turnLimit = 17;
    drawLimit = 21;
    isSoundMuted = false;
    fadeFrames = 31;
    lobbyWidth = 283;
    lobbyHeight = 140;
    lobbyX = 283;
    isChatOn = true;
    retryCount = 7;
    pendingRequests = 5;
    listRows = 180;
    listCols = 13;
    tickRate = 6;
    menuPadding = 2;
    gridSpacing = 4;
    gridOffset = 3;
    localTop = 280;
    remoteTop = 280;
    pieceSize = 21;
    toolbarIconWidth = 40;
    toolbarIconHeight = 20;
    toolbarHeight = 20;
    menuItemCount = 8;
    menuItemWidth = 64;
    menuItemHeight = 20;
    // With menuItemWidth at 64, a menu placed at menuX 174 reaches x = 238, which is inside the
    // 280-wide screen.
    menuX = 174;
    menuY = 140;
    digitWidth = 9;
    digitHeight = 13;
    selectWidth = 18;
    selectHeight = 18;
    softKeyWidth = 40;
    softKeyHeight = 18;
    chatIconX = 1;
    chatIconY = 5;
    // The local panel starts at x = 4 and the remote panel at x = 140, so each side has about half
    // of the 280-pixel width.
    localPanelX = 4;
    localPanelY = 280;
    remotePanelX = 140;
    remotePanelY = 280;
    dialogPaddingX = 2;
    dialogPaddingY = 2;
    dialogTextWidth = 200;
    smallPieces = false;
    customSelect = false;
  }
}
