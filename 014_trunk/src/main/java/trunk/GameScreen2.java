/*
 * Runs a box-pushing puzzle game on a MIDP GameCanvas: a background thread started by startGame
 * repaints every delayMs milliseconds and advances timed states, while keyPressed and keyReleased
 * drive a state machine held in screenState, which setState changes and initialises. The screens
 * run from optional splash images through a start prompt to a main menu, help, credits, speed
 * setting, level-type list, level picker and play. loadLevelFile parses a level text file into
 * char grids, loadCurrentLevel turns one grid into a tile map with box and mouse positions, and
 * paint draws it through a scrolling view computed by updateViewOffset. A two-byte RecordStore
 * record keeps the intro flag and the music setting, and undo keeps snapshots of the mouse and
 * every box. computeLayout must run after the start images load and before wrapHelpText, because
 * the wrap widths come from the frame image and the font sizes.
 */
package trunk;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run() is the game loop; the canvas holds all game, menu and layout
 * state as plain fields that the loop thread and the key callbacks both read and write.
 */
public class GameScreen2 extends GameCanvas implements Runnable
{
    /******************************************************************************************
    应用程序名和资源路径，如"/trunk/"
    /******************************************************************************************/

    String pendingText = "";
    /**
     * Also names the RecordStore that openSave opens, and is compared in the constructor when
     * choosing remapped key codes.
     */
    String appName = "trunk";
    /**
     * Field initializers run in declaration order, so appName must stay above this line; the path
     * is built once, and every image and level file is looked up under it, for example
     * /trunk/wall.png.
     */
    String resourcePath = "/"+appName+"/";//根据应用程序名组合的路径字符串

    MyMIDlet midlet;

    /******************************************************************************************
    屏幕状态
    /******************************************************************************************/

    int screenState;//屏幕状态

    /**
     * The values are also used as bare numbers: setState, keyPressed, paint and run compare
     * screenState against the literals 0 to 11, so renumbering these constants would put those
     * branches out of step with the names.
     */
    public final int stateLoading  = 0;
    public final int stateSplash   = 1;
    public final int stateMessage  = 2;
    public final int stateStartPrompt = 3;
    public final int stateMainMenu    = 4;
    public final int stateResume = 5;
    public final int stateHelp = 6;
    public final int stateAbout = 7;
    public final int stateSpeed = 8;
    public final int stateLevelList = 9;
    public final int stateLevelInfo = 10;
    public final int statePlaying = 11;

    /******************************************************************************************
    背景颜色和文字颜色
    /******************************************************************************************/

    int backgroundColor = 0x2F5FB2;
    int textColor = 0xFFFFFF;

    /******************************************************************************************
    用于启动画面的图片名称，空字符串表示不显示
    /******************************************************************************************/

    String splashName1 = "";
    /**
     * A non-empty splash name makes loadImages fetch that name plus .png, and makes startGame and
     * run pass through the matching state for two seconds; with all three names empty the game
     * goes straight to the start prompt.
     */
    String splashName2 = "";
    String splashName3 = "";
    /**
     * Only "word" and "image" are handled: "word" draws the selected item's text between two
     * arrows, and "image" loads menu.png and draws every item as an icon strip; any other value
     * draws no menu items.
     */
    String listStyle = "word"; // word/image

    /******************************************************************************************
    主菜单和已开始游戏后的菜单
    /******************************************************************************************/

    String[] mainMenuItems =
    {
        "开始游戏",//0
        "游戏帮助",//1
        "关于",//2
        "设置",//3
        "退出游戏",//4
        "继续游戏",//5
        "重新开始"//6
    };

    /**
     * Holds a position in the active order array, not an index into mainMenuItems; keyPressed acts
     * on the position, so position 0 opens the level list whatever item the order array shows
     * there.
     */
    int mainMenuSelection;//主菜单的选项
    int resumeMenuSelection;//继续游戏菜单的选项

    /**
     * Each order array lists mainMenuItems indices in display order. The Trial variants are chosen
     * when introShown is true and the plain ones otherwise; both pairs currently hold the same
     * entries.
     */
    int[] mainMenuOrderTrial = {0,1,2,3,4};
    int[] mainMenuOrder = {0,1,2,3,4};
    /**
     * Position 0 resumes, 1 opens help, 2 reopens the level picker for the current type, 3 shows
     * about, 4 opens settings and 5 exits, matching the branches for state 5 in keyPressed.
     */
    int[] resumeOrderTrial = {5,1,6,2,3,4};
    int[] resumeOrder = {5,1,6,2,3,4};

    int menuIconWidth;//菜单图标宽度
    int menuIconHeight;//菜单图标高度

    /******************************************************************************************
    关于
    /******************************************************************************************/

    String[] creditLines =
    {
        "制作：星辰工作室"
    };

    /******************************************************************************************
    关卡选项菜单
    /******************************************************************************************/

    int selectedLevel;
    /**
     * Set from selectedLevel when play starts and copied back into selectedLevel whenever the
     * level list opens, so the list reopens on the last played type.
     */
    int savedLevel;
    /**
     * The row index is the level type. Column 0 is the displayed name and column 1 the base name
     * of the level file, loaded as resourcePath plus that name plus ".txt", so type 2 reads
     * /trunk/2.txt.
     */
    String[][] levelTable =
    {
        {"初入江湖", "0"},//第二项为关卡文件名
        {"牛刀小试", "1"},
        {"名动一方", "2"},
        {"威震四海", "3"},
        {"天外飞仙", "4"},
        {"超级老妖", "5"},
        {"一步之遥", "6"},
        {"十面埋伏", "7"}
    };

    /**
     * Zero-based index of the level within the chosen type; it stays between 0 and levelCount - 1
     * and is shown on screen as levelPage + 1.
     */
    int levelPage;//当前局
    /**
     * Set when the level picker opens: the number of maps read from the file when introShown is
     * true, otherwise the length of the levelSizes row for the type.
     */
    int levelCount;//本类型的局数

    /**
     * Loaded from byte 0 of the save record; startGame sets it and writes it back on the first
     * run. Menus, the level count and map lookup all branch on it.
     */
    boolean introShown;
    /**
     * When true, startGame skips writing the intro flag to the store.
     */
    boolean saveFailed;
    boolean reservedFlagNew;

    //试玩版每种类型可玩的局
    int[][] levelSizes = {{50,51,52,53,54,55,56,57,58},
                          {10,11,12},
                          {10,11,12},
                          {10,11,12},
                          {10,11,12},
                          {10,11,12},
                          {10,11,12},
                          {10,11,12}};

    /******************************************************************************************
    画框的实用变量
    /******************************************************************************************/

    boolean returnToResume;

    int tileWidth;//menuFrameImage的宽度
    int tileHeight;
    int arrowWidth;
    int arrowHeight;
    /**
     * Height of the scroll-bar area between the up and down arrows, set in computeLayout; the
     * white track is drawn this tall.
     */
    int panelHeight;
    /**
     * Travel range for the scroll thumb, two pixels shorter than panelHeight so the thumb stays
     * inside the track border.
     */
    int scrollTrackLength;
    int scrollTrackTop;
    int scrollThumbTop;

    /**
     * Number of frame tiles needed to span contentWidth, rounded up so a partial tile covers the
     * right edge.
     */
    int tileCount;
    /**
     * Top y of four bands: the top frame row, two adjacent frame rows below the title line, and
     * the bottom frame row. Help layout, the soft-key labels and the menu text position are all
     * measured from these.
     */
    int[] rowTops = new int[4];

    int textLeft;
    int listTop;
    int wrapWidth;
    int wrapWidthShort;
    int listHeight;
    /**
     * Number of wrapped lines that fit in the help list area; it stays 0 until computeLayout runs.
     */
    int visibleLines = 0;
    /**
     * Characters per wrapped line, counting every character as wide as one Chinese character;
     * wrapHelpText divides by it, so it must be non-zero before that call.
     */
    int charsPerLine = 0;
    /**
     * The narrower count used when a help page needs a scroll bar, taken from a width 8 pixels
     * smaller than wrapWidth.
     */
    int charsPerLineShort = 0;
    /**
     * Extra pixels below each text line, so help lines are lineHeight + 3 pixels apart.
     */
    int lineGap = 3;

    /******************************************************************************************
    游戏帮助
    /******************************************************************************************/

    String[][] helpPages =
    {
        {"游戏介绍：",
        "在游戏中您可以操纵一只小老鼠把箱子推进洞里即可。游戏共有九百局，分为八种类型：",
        "初入江湖 298局",
        "牛刀小试 148局",
        "名动一方 80局",
        "威震四海 115局",
        "天外飞仙 101局",
        "超级老妖 54局",
        "一步之遥 66局",
        "十面埋伏 38局",
        "试玩版有30局：初入江湖9局，其余每种类型3局"},
    
        {"按键操作：",
        "方向上/2 向上移",
        "方向左/4 向左移",
        "方向右/6 向右移",
        "方向下/8 向下移",
        "1、3显示同类型布局中的上一局或下一局",
        "7 打开/关闭音乐",
        "*键 打开/关闭观察模式，在观察模式中，按下方向键或2、4、6、8滚动屏幕，便于查看游戏地图；",
        "0 打开/关闭右上角、左下角、右下角显示的数字；",
        "#键 回退一步，最多回退五十步，每推动一个箱子算一步；",
        "不同机型的运行速度可能不一样，在设置菜单中可以用左右方向键调节游戏速度；"},

        {"注意事项：",
        "屏幕左上角显示是否进入到观察模式；",
        "屏幕右上角显示可以回退的步数；",
        "屏幕左下角显示本局箱子数量和已经推进洞的箱子数量；",
        "屏幕右下角显示本局地图大小；",
        "有的机型开始游戏时声音很低，需要手动调节音量；"}
    };

    int helpPageCount;//游戏帮助的总页数
    int helpPageIndex;//游戏帮助本页

    // 每页按行宽拆分后的文字
    Vector[] helpWrapped;
    // [页][0]为总行数，[页][1]为滚动位置
    int[][] helpScroll;

    /******************************************************************************************
    屏幕和画框尺寸
    /******************************************************************************************/

    int screenWidth;
    /**
     * May be larger than the canvas reports, because the constructor substitutes fixed values for
     * certain heights; all layout uses this adjusted value.
     */
    int screenHeight;

    /**
     * Map size in pixels plus one extra cell; 10 columns at cell size 20 give 220, and
     * computeScrollLimits subtracts the content width from it.
     */
    int mapPixelWidth;
    int mapPixelHeight;
    int contentLeft = 0;
    int canvasWidth;//画框的宽
    /**
     * The constructor sets contentLeft and contentTop to 0, so the content size equals the full
     * adjusted screen size.
     */
    int contentWidth;
    int contentTop = 0;
    int canvasHeight;//画框的高
    int contentHeight;
    int reservedInt1;
    int reservedInt2;
    int reservedInt3;
    int reservedInt4;

    /******************************************************************************************
    地图卷动
    /******************************************************************************************/

    final int cellSize = 20;

    /**
     * Current horizontal scroll in steps of scrollStepX pixels; drawTile shifts every tile left by
     * viewCol * scrollStepX.
     */
    int viewCol;
    /**
     * Largest allowed viewCol, set by computeScrollLimits; it is negative when the map plus one
     * cell is narrower than the content area.
     */
    int maxScrollCol;
    int minScrollCol;
    /**
     * Pixels per scroll step; the constructor sets it to 20, equal to cellSize, so one step moves
     * the view by one cell.
     */
    int scrollStepX;
    /**
     * Smallest horizontal gap kept between the mouse and the screen edge: 70 at widths of 176 or
     * more, 50 from 128, and 0 below 128.
     */
    int edgeMarginX;
    int viewRow;
    int maxScrollRow;
    int minScrollRow;
    int scrollStepY;
    int edgeMarginY;
    /**
     * Scroll position computed from the mouse; it keeps its value between frames, so the view
     * stays put until the mouse nears an edge.
     */
    int targetCol;
    int targetRow;
    /**
     * Scroll position used in observe mode; outside observe mode updateViewOffset copies the
     * follow target into it, so observe mode starts from the view on screen.
     */
    int keyScrollCol;
    int keyScrollRow;

    /******************************************************************************************
    用到的字体外观信息
    /******************************************************************************************/

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one full-width character in the small system font; font must be declared above
     * these lines because initializers run in order. Layout treats every character as this wide,
     * so a four-character label centred on screen starts two widths left of centre.
     */
    int keyCharWidth = font.stringWidth("键");
    int lineHeight = font.getHeight();
    int digitWidth = font.stringWidth("0");
    int lineHeightAlt = lineHeight;

    /**
     * Loop flag for run(); only the two exit menu items set it false, and the thread then ends
     * after its current sleep.
     */
    boolean running = true;
    /**
     * Set by hideNotify and showNotify; while it is false, run() skips painting and state timing
     * but keeps sleeping.
     */
    boolean visible = true;//是否可见

    /******************************************************************************************
    每帧延时，手机处理器太慢时可使用较大的值
    /******************************************************************************************/

    int delayMs = 120;//延时时间（毫秒）
    /**
     * Value edited on the speed screen in steps of 20 between 20 and 200; it is copied into
     * delayMs only on confirm, so cancelling keeps the old delay.
     */
    int speedValue = delayMs;//设置界面中的速度值

    /******************************************************************************************
    按键码
    /******************************************************************************************/

    int keyUpCode = -1;
    /**
     * Default codes for the direction, select and soft keys, which the constructor replaces for
     * certain screen heights; keyPressed and keyReleased compare only against these fields, so
     * remapping them here is enough.
     */
    int keyDownCode = -2;
    int keyLeftCode = -3;
    int keyRightCode = -4;
    int keyOkCode = -5;
    int keyOkAltCode = -6;
    int keyCancelCode = -7;

    //数字键
    int key1 = '1';
    /**
     * Digit, star and hash keys use their character codes, which are the standard MIDP numeric key
     * codes, so the '5' key also confirms in menus.
     */
    int key2 = '2';
    int key3 = '3';
    int key4 = '4';
    int key5 = '5';
    int key6 = '6';
    int key7 = '7';
    int key8 = '8';
    int key9 = '9';
    int key0 = '0';
    int KEY_STAR = '*';
    int keyHash = '#';

    boolean reservedFlagD;
    /**
     * Set on key press and cleared on release or whenever observe mode toggles; moveViewByKeys
     * scrolls once per frame while it is set.
     */
    boolean leftHeld;//观察模式中按住了左
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    boolean reservedFlagElse;
    boolean reservedFlagAn;
    boolean reservedFlagZ;
    boolean reservedFlagBy;
    boolean reservedFlagBX;
    boolean reservedFlagBW;
    boolean reservedFlagBV;
    boolean reservedFlagBT;
    boolean reservedFlagBQ;
    boolean reservedFlagBP;
    boolean reservedFlagBO;
    boolean reservedFlagBN;
    boolean reservedFlagBM;
    boolean hideHud;//隐藏数字显示
    /**
     * While set, direction keys scroll the view instead of moving the mouse, and paint draws
     * starImage at the top left.
     */
    boolean observeMode;//观察模式
    boolean reservedFlagBo;

    /******************************************************************************************
    图片
    /******************************************************************************************/

    Image splashImage1;//启动画面
    Image splashImage2;
    Image splashImage3;
    Image startBanner;
    Image menuImage;
    Image menuFrameImage;
    /**
     * Drawn as the menu arrow and, through drawRegion transforms, as arrows pointing other ways;
     * it loads with the "start" set but is still used on the menu and help screens.
     */
    Image menuArrowImage;
    Image groundImage;//地板
    Image wallImage;//墙壁
    Image holeImage;//洞
    Image boxImage;//箱子
    Image mouseImage;
    Image numberImage;
    Image starImage;

    /******************************************************************************************
    地图
    文字格式：
    # 墙
    . 洞
    @ 老鼠
    + 老鼠在洞上
    $ 箱子
    * 箱子在洞上
    空格 地面
    tileMap取值：0墙、1地面、2洞、-1墙外不画
    /******************************************************************************************/

    char[][] cellGrid;
    /**
     * Same shape as cellGrid and indexed tileMap[row][col]. Boxes and the mouse are not stored
     * here, only the floor under them.
     */
    byte[][] tileMap;
    /**
     * Refreshed from tileMap on every drawGrid call.
     */
    int gridColumns;
    int gridRows;
    /**
     * Number of valid entries at the front of boxes; every loop over boxes stops here, and entries
     * past it are ignored.
     */
    int boxCount;//箱子数量
    int boxesOnTarget;//在洞里的箱子数量
    int levelRowCount;//地图行数
    int levelColumnCount;//地图列数
    /**
     * Holds one char[][] per level of the loaded type in file order, with levelNames filled in
     * parallel.
     */
    Vector levelMaps = new Vector();//关卡地图
    Vector levelNames = new Vector();//关卡名称
    String levelName = "";

    /**
     * Created in createPlayObjects once the play images are loaded; this class reads its col, row,
     * direction, frame, cellWidth and cellHeight.
     */
    Player2 player;
    /**
     * A fixed pool reused for every level, so a level can hold at most 180 boxes; loadCurrentLevel
     * fills it from index 0.
     */
    Walker[] boxes = new Walker[180];

    /******************************************************************************************
    撤销
    /******************************************************************************************/

    Vector undoStack = new Vector(50);//保存老鼠状态
    Vector undoPositions = new Vector(50);//保存箱子位置

    DataInputStream levelReader;
    InputStream levelStream;
    /**
     * Number of bytes readLine stored for the current line; 0 marks a blank line.
     */
    int lineLength;
    int lastLineLength;
    /**
     * Fixed 200-byte line buffer; readLine zeroes it before each line so that indexOfChar, which
     * scans all 200 bytes, cannot find leftovers from the previous line.
     */
    byte[] lineBuffer = new byte[200];
    /**
     * While true, play keys are ignored and run() waits two seconds past solvedTime before moving
     * to the next level.
     */
    boolean levelSolvedPending = false;
    long solvedTime = 0L;
    InputStream midiStream;
    Player musicPlayer;
    /**
     * Toggled by key 7 during play, and checked when the main menu opens to decide whether to
     * start playback.
     */
    boolean musicOn = true;
    RecordStore saveStore;
    /**
     * Byte 0 is the intro flag and byte 1 the music setting; readSaveRecord replaces this array
     * with the stored record 1.
     */
    byte[] saveRecord = new byte[2];

    /******************************************************************************************
    游戏存储区
    0=游戏介绍已经显示
    1=音乐设置
    /******************************************************************************************/

    static final int MODE_OFF = 0;
    static final int MODE_ON = 1;
    /**
     * Read from byte 1 of the record; writeSaveRecord with option 1 stores it back.
     */
    int musicSetting;//音乐设置

    /**
     * Measures the canvas, corrects certain heights and key codes, then sizes the content area and
     * the scroll margins; images and layout come later, from startGame.
     */
    public GameScreen2(MyMIDlet midlet)
    {
        // Passing false keeps ordinary key events flowing to keyPressed and keyReleased.
        super(false);
        // Full-screen mode is set before getWidth and getHeight are read, so the sizes cover the
        // whole display where the device allows it.
        setFullScreenMode(true);

        this.midlet = midlet;

        screenWidth = getWidth();
        screenHeight = getHeight();

        //部分机型修正屏幕高度和按键码
        if (screenHeight == 144)
        {
            // A reported height of 144 becomes 208; the key codes keep their defaults in this
            // branch.
            screenHeight = 208;
        }
        else if (screenHeight == 96 || screenHeight == 102 || screenHeight == 131 || screenHeight == 182 || screenHeight == 266 || screenHeight == 269)
        {
            // appName is "trunk", so this test is false as written and the negative codes in the
            // else branch are used.
            if (appName.equals("trunk_v303"))
            {
                keyUpCode = 1;
                keyDownCode = 6;
                keyLeftCode = 2;
                keyRightCode = 5;
                keyOkCode = 20;
                keyOkAltCode = 21;
                keyCancelCode = 22;
            }
            else
            {
                keyUpCode = -1;
                keyDownCode = -6;
                keyLeftCode = -2;
                keyRightCode = -5;
                keyOkCode = -20;
                keyOkAltCode = -21;
                keyCancelCode = -22;
            }

            // Each listed height is raised to a fixed larger value, for example 131 becomes 149,
            // before the content area is derived from it.
            if (screenHeight == 96)
            {
                screenHeight = 116;
            }
            else if (screenHeight == 102)
            {
                screenHeight = 118;
            }
            else if (screenHeight == 131)
            {
                screenHeight = 149;
            }
            else if (screenHeight == 182)
            {
                screenHeight = 204;
            }
            else if (screenHeight == 266)
            {
                screenHeight = 300;
            }
            else if (screenHeight == 269)
            {
                screenHeight = 299;
            }
        }
        // The content area starts at the origin and spans the whole adjusted screen.
        contentLeft = 0;
        canvasWidth = screenWidth;
        contentWidth = canvasWidth - contentLeft;
        contentTop = 0;
        canvasHeight = screenHeight;
        contentHeight = canvasHeight - contentTop;

        // Widths below 128 leave edgeMarginX at 0, so the view scrolls only once the mouse reaches
        // the screen edge.
        if (screenWidth >= 176)
        {
            edgeMarginX = 70;
        }
        else if (screenWidth >= 128)
        {
            edgeMarginX = 50;
        }

        edgeMarginY = 50;
        scrollStepX = 20;
        scrollStepY = 20;
    }

    /**
     * Order matters here: the store is opened and read before the intro flag is written, images
     * load before computeLayout reads their sizes, and wrapHelpText needs charsPerLine from
     * computeLayout. The thread starts last, after the first state is set.
     */
    public void startGame()
    {
        //打开游戏存储区
        openSave();
        // openSave already reads an existing record; this second read also covers a newly created
        // one, whose zeroed bytes give introShown false and musicSetting 0.
        readSaveRecord();
        if (!saveFailed)
        {
            // On the first run the flag is set and written at once, so from this point introShown
            // is true and every branch gated on it follows.
            if (!introShown)
            {
                introShown = true;
                writeSaveRecord(0);
            }
        }

        loadImages("start");
        startMusic();
        computeLayout();
        wrapHelpText();

        // Starts at the first splash whose name is non-empty; run() later steps through the
        // remaining ones.
        if( !(splashName1.equals("")))
        {
            setState(stateLoading);
        }
        else if( !(splashName2.equals("")))
        {
            setState(stateSplash);
        }
        else if( !(splashName3.equals("")))
        {
            setState(stateMessage);
        }
        else
        {
            setState(stateStartPrompt);
        }
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Needs boxImage and mouseImage, so it runs after loadImages("play"); every pooled box gets
     * the same image.
     */
    public void createPlayObjects()
    {
        int count = boxes.length;
        for (int index = 0; index < count; index = index + 1)
        {
            boxes[index] = new Walker(this, boxImage);
        }

        player = new Player2(this, mouseImage);
    }

    //打开游戏存储区，不存在时创建
    public void openSave()
    {
        try
        {
            // Passing true creates the store named after appName if it is missing; a new store
            // gets one zeroed two-byte record, which becomes record ID 1 as the first record
            // added.
            saveStore = RecordStore.openRecordStore(appName,true);
            if (saveStore.getNumRecords() == 0)
            {
                createSaveRecord();
            }
            else
            {
                readSaveRecord();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();//输出堆栈信息
        }
    }

    /**
     * Adds the current two-byte saveRecord as a new record; any exception is printed and otherwise
     * ignored.
     */
    public void createSaveRecord()
    {
        try
        {
            saveStore.addRecord(saveRecord,0,2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 into saveRecord and unpacks it: introShown is true only when byte 0 equals 1.
     * If the store could not be opened, the exception is printed and the fields keep their
     * previous values.
     */
    public void readSaveRecord()
    {
        try
        {
            saveRecord = saveStore.getRecord(1);
            introShown = (saveRecord[0] ==1);
            musicSetting = saveRecord[1];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Option 0 sets the intro flag in byte 0, option 1 copies musicSetting into byte 1, and any
     * other option rewrites the record unchanged; then the whole two-byte array replaces record 1.
     */
    public void writeSaveRecord(int option)
    {
        try
        {
            if (option == 0)
            {
                introShown = true;
                saveRecord[0] = (byte) (introShown ? 1 : 0);
            }
            else if (option == 1)
            {
                saveRecord[1] = (byte) musicSetting;
            }
            saveStore.setRecord(1,saveRecord,0,2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //切换屏幕状态并做相应的初始化
    public void setState(int state)
    {
        // Stores the state first, then does the entry work for states 4, 6, 9, 10 and 11; the
        // other states need none. Resuming play in keyPressed assigns screenState directly to
        // avoid the level reload done for state 11.
        screenState = state;
        if (screenState == 4)//主菜单
        {
            try
            {
                if (musicOn)
                {
                    // If startMusic failed, musicPlayer is null here, and the resulting exception
                    // is caught and printed.
                    musicPlayer.start();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else if (screenState == 6)//游戏帮助
        {
            // Entering help always starts at page 0 with every page scrolled to the top.
            helpPageIndex = 0;
            for ( int index = 0 ; index < helpPageCount ; index = index + 1 )
            {
                helpScroll[index][1] = 0;
            }
        }
        else if (screenState == 9) //关卡列表
        {
            selectedLevel = savedLevel;//默认为上次所进行的选择
        }
        else if (screenState == 10) //选局
        {
            // Rereads the whole file for the selected type on every visit to the picker, and
            // resets the page to the first level.
            levelPage = 0;
            loadLevelFile(levelTable[selectedLevel][1]);
            if (introShown)
            {
                levelCount = levelMaps.size();
            }
            else
            {
                levelCount = levelSizes[selectedLevel].length;
            }
        }
        else if (screenState == 11) //进入游戏
        {
            // Marks a game as in progress, so help, about, settings and the lists return to the
            // resume menu instead of the main menu.
            returnToResume = true;
            savedLevel = selectedLevel;
            loadCurrentLevel();
        }
    }

    //按模式载入图片
    public void loadImages(String pattern)
    {
        try
        {
            // The "start" set holds the splash images, the start banner and the menu frame and
            // arrow; "play" holds the tiles, sprites, digits and star. A single try wraps both, so
            // one failed load stops the rest of its set and leaves those images null.
            if (pattern.equals("start"))
            {
                if (!(splashName1.equals("")))
                {
                    splashImage1 = Image.createImage(resourcePath+splashName1 + ".png");
                }
                if (!(splashName2.equals("")))
                {
                    splashImage2 = Image.createImage(resourcePath +splashName2 + ".png");
                }
                if (!(splashName3.equals("")))
                {
                    splashImage3 = Image.createImage(resourcePath +splashName3 + ".png");
                }
                // A screen exactly 128 pixels wide gets the small banner; every other width gets
                // the big one.
                if (screenWidth == 128)
                {
                    startBanner = Image.createImage(resourcePath +"start_small.png");
                }
                else
                {
                    startBanner = Image.createImage(resourcePath +"start_big.png");
                }
                menuFrameImage = Image.createImage(resourcePath +"menuFrame.png");
                menuArrowImage = Image.createImage(resourcePath +"menuArrow.png");
            }
            else if (pattern.equals("play"))
            {
                if (listStyle.equals("image"))
                {
                    menuImage = Image.createImage(resourcePath +"menu.png");
                }
                groundImage = Image.createImage(resourcePath +"ground.png");
                wallImage = Image.createImage(resourcePath +"wall.png");
                holeImage = Image.createImage(resourcePath +"hole.png");
                boxImage = Image.createImage(resourcePath +"trunk.png");
                mouseImage = Image.createImage(resourcePath +"mouse.png");
                numberImage = Image.createImage(resourcePath +"number.png");
                starImage = Image.createImage(resourcePath +"star.png");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //按模式释放图片
    public void unloadImages(String pattern)
    {
        // Drops the references so that System.gc can reclaim the images. The "play" case also
        // clears the menu frame and arrow loaded with the start set, and runs only on exit.
        if (pattern.equals("start"))
        {
            startBanner = null;
            splashImage3 = null;
            splashImage2 = null;
            splashImage1 = null;
        }
        else if (pattern.equals("play"))
        {
            menuArrowImage = null;
            menuFrameImage = null;

            groundImage = null;
            wallImage = null;
            holeImage = null;
            boxImage = null;
            mouseImage = null;
            menuImage = null;
            numberImage = null;
        }
        System.gc();
    }

    /**
     * Creates the MIDI player from music1.mid, which is resolved relative to this class's package
     * rather than through resourcePath, and sets it to loop forever. Playback starts only when the
     * main menu opens or key 7 turns music on.
     */
    public void startMusic()
    {
        try
        {
            midiStream = this.getClass().getResourceAsStream("music1.mid");
            musicPlayer = Manager.createPlayer(midiStream,"audio/midi");
            musicPlayer.setLoopCount(-1);//无限循环
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes the player and drops both references; a second call finds musicPlayer null and closes
     * nothing.
     */
    public void stopMusic()
    {
        if (musicPlayer != null)
        {
            musicPlayer.close();
        }
        musicPlayer = null;
        midiStream = null;
    }

    /**
     * Sets state 2 on every active box before the next level loads. loadCurrentLevel gives boxes
     * starting on holes state 1 and leaves the others as they are, so those keep this 2.
     */
    public void resetBoxStates()
    {
        int count = boxCount;
        for (int index = 0; index < count; ++index)
        {
            boxes[index].state = 2;
        }
    }

    /**
     * Counts active boxes whose state is 1; paint calls it on every play frame to refresh the HUD
     * count.
     */
    public void countBoxesOnTarget()
    {
        int i = 0;
        int j = 0;
        int k = 1;//在洞里的状态
        int l = boxCount;
        while (i < l)
        {
            if (boxes[i].state == k)
            {
                j++;
            }
            i++;
        }

        boxesOnTarget = j;
    }

    //载入当前局的地图
    public void loadCurrentLevel()
    {
        // Counters, the solved flag and both undo stacks are reset before the rebuild, so undo
        // never reaches back into another level.
        boxCount = 0;
        boxesOnTarget = 0;
        levelSolvedPending = false;
        solvedTime = 0L;

        undoStack.removeAllElements();
        undoPositions.removeAllElements();

        int index = 0;
        // When introShown is false, levelPage indexes into the levelSizes row for the type, so
        // page 0 of type 0 loads map index 50; otherwise levelPage is the map index itself.
        if (!(introShown))
        {
            levelName = (String)levelNames.elementAt(levelSizes[selectedLevel][levelPage]);
            cellGrid = (char[][]) levelMaps.elementAt(levelSizes[selectedLevel][levelPage]);
        }
        else
        {
            levelName = (String)levelNames.elementAt(levelPage);
            cellGrid = (char[][]) levelMaps.elementAt(levelPage);
        }

        // Assumes a rectangular grid: the column count comes from row 0, which matches every row
        // of the char[height][column] arrays built by loadLevelFile.
        levelRowCount = cellGrid.length;
        levelColumnCount = cellGrid[0].length;
        tileMap = new byte[levelRowCount][levelColumnCount];

        for (int row = 0; row < levelRowCount; row++)
        {
            // A space becomes floor only when it lies strictly between the first and last wall of
            // both its row and its column; otherwise it becomes -1 and is not drawn. In the row "
            // #  #" only columns 3 and 4 can be floor.
            int firstWall = firstWallInRow(cellGrid[row]);
            int lastWall = lastWallInRow(cellGrid[row]);
            for (int col = 0; col < levelColumnCount; col++)
            {
                int topWall = firstWallInColumn(cellGrid, col);
                int bottomWall = lastWallInColumn(cellGrid, col);

                if (cellGrid[row][col] == ' ')
                {
                    //四面墙以内的空格才是地面
                    if (col > firstWall && col < lastWall && row > topWall && row < bottomWall)
                    {
                        tileMap[row][col] = 1;
                    }
                    else
                    {
                        tileMap[row][col] = -1;
                    }
                }
                else if (cellGrid[row][col] == '#')
                {
                    tileMap[row][col] = 0;//墙
                }
                else if (cellGrid[row][col] == '.')
                {
                    tileMap[row][col] = 2;//洞
                }
                else if (cellGrid[row][col] == '*')
                {
                    tileMap[row][col] = 2;//箱子在洞上
                    boxes[index].setPosition(col, row);
                    boxes[index].state = 1;
                    index++;
                }
                else if (cellGrid[row][col] == '$')
                {
                    // The box keeps the state its pooled entry already had; resetBoxStates sets 2
                    // before a following level loads.
                    tileMap[row][col] = 1;//箱子
                    boxes[index].setPosition(col, row);
                    index++;
                }
                else if (cellGrid[row][col] == '@')
                {
                    // The mouse is recorded only on the player object; the tile under it becomes
                    // floor, or a hole for '+'.
                    tileMap[row][col] = 1;//老鼠
                    player.setPosition(col, row);
                }
                else if (cellGrid[row][col] == '+')
                {
                    tileMap[row][col] = 2;//老鼠在洞上
                    player.setPosition(col, row);
                }
            }
        }

        // index now equals the number of '$' and '*' cells.
        boxCount = index;
        // One extra cell is added in each direction, so a map of 12 columns by 9 rows is 260 by
        // 200 pixels.
        mapPixelWidth = levelColumnCount * cellSize + cellSize;
        mapPixelHeight = levelRowCount * cellSize + cellSize;
        computeScrollLimits();
    }

    //返回左墙的列位置
    public int firstWallInRow(char[] charRow)
    {
        // Returns -1 for a row with no '#'; the last-wall scan then also gives -1, so col < -1
        // fails and no space in that row becomes floor.
        int i = -1;
        int j = 0;
        for (int k = charRow.length; j < k; j = j + 1)
        {
            if (charRow[j] == '#')
            {
                i = j;
                break;
            }
        }
        return i;
    }

    //返回右墙的列位置
    public int lastWallInRow(char[] charRow)
    {
        // Scans from the right end; -1 when the row has no wall.
        int i=-1;
        for (int j = charRow.length - 1; j >= 0; j = j + -1)
        {
            if (charRow[j] == '#')
            {
                i = j;
                break;
            }
        }

        return i;
    }

    //返回上墙的行位置
    public int firstWallInColumn(char[][] grid,int columnIndex)
    {
        // Reads grid[j][columnIndex] down every row, so each row must be at least columnIndex + 1
        // long; -1 when the column has no wall.
        int i = -1;
        int j = 0;
        int k = grid.length;
        while (j < k)
        {
            if (grid[j][columnIndex] == '#')
            {
                i = j;
                break;
            }
            j++;
        }

        return i;
    }

    //返回下墙的行位置
    public int lastWallInColumn(char[][] grid,int columnIndex)
    {
        // Scans from the bottom row up; -1 when the column has no wall.
        int i = -1;
        for (int j = grid.length - 1; j >= 0; j = j + -1)
        {
            if (grid[j][columnIndex] == '#')
            {
                i = j;
                break;
            }
        }

        return i;
    }

    //读入一种类型的全部地图
    //标题行格式为 [名称]{行数*列数}，空行结束一局，%结束文件
    public void loadLevelFile(String levelPrefix)
    {
        int column = 0;
        int row = 0;
        char[][] levelMap = null;
        // The previous type's maps and names are cleared first, so the vectors hold one type at a
        // time.
        levelMaps.removeAllElements();
        levelNames.removeAllElements();
        System.gc();
        // resourcePath begins with a slash, so this is an absolute resource name such as
        // /trunk/0.txt.
        levelStream = this.getClass().getResourceAsStream(resourcePath + levelPrefix + ".txt");
        levelReader = new DataInputStream(levelStream);
        // Discards everything up to the first '#' and the two bytes after it, before the level
        // blocks begin.
        skipLevelHeader();

        try
        {
            while (true)
            {
                readLine();
                // A blank line closes the current level by appending its grid, so each level is
                // added once for each blank line that follows it.
                if (lineLength == 0)
                {
                    levelMaps.addElement(levelMap);
                    continue;
                }
                // A '%' at the start of a line ends parsing and closes the reader.
                if (lineBuffer[0] == '%')
                {
                    levelReader.close();
                    return;
                }
                // A header such as [name]{8*10} gives the name between the brackets, a height of 8
                // rows and a width of 10 columns; the grid is allocated here and row starts again
                // at 0.
                if (lineBuffer[0] == '[')
                {
                    int openBracket = indexOfChar('[', 0);
                    int closeBracket = indexOfChar(']', 0);
                    // The length closeBracket - 1 - openBracket equals closeBracket - 1 only because '[' is known
                    // to sit at position 0.
                    String stringCurrent = new String(lineBuffer, 1, closeBracket - 1 - openBracket, "UTF-8");
                    levelNames.addElement(stringCurrent);
                    row = 0;
                    // parseNumber takes inclusive bounds, hence the +1 after each opening
                    // delimiter and the -1 before each closing one.
                    int height = parseNumber(indexOfChar('{', 0) + 1, indexOfChar('*', 0) - 1);
                    column = parseNumber(indexOfChar('*', 0) + 1, indexOfChar('}', 0) - 1);
                    levelMap = new char[height][column];
                    continue;
                }
                // The row is decoded as UTF-8 and its first column characters are copied; a
                // shorter line throws, and the catch ends the load at that point.
                String stringCurrent = new String(lineBuffer, 0, lastLineLength, "UTF-8");
                for (int i = 0; i < column; i++)
                {
                    levelMap[row][i] = stringCurrent.charAt(i);
                }
                row++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //跳过文件头，直到'#'及其后的换行
    public void skipLevelHeader()
    {
        try
        {
            // The two extra reads take the line ending after the '#' to be two bytes long.
            while ((char) levelReader.read() != '#')
            {
            }
            levelReader.read();
            levelReader.read();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //读一行到lineBuffer，行尾的"\r\n"不存入，'%'存入
    public void readLine()
    {
        try
        {
            // All 200 bytes are cleared first, so that searches by indexOfChar see only this line.
            lineLength = 0;
            for (int index = 0; index < 200; index += 1)
            {
                lineBuffer[index] = 0;
            }

            while (true)
            {
                int tempInt = levelReader.read();
                // '%' is stored and ends the line at once, without consuming any line ending after
                // it.
                if ((char)tempInt=='%')
                {
                    lineBuffer[lineLength] = (byte)tempInt;
                    lineLength += 1;
                    break;
                }
                // On '\r' the following byte, expected to be '\n', is read and discarded.
                if ((char)tempInt=='\r')
                {
                    levelReader.read();
                    break;
                }
                lineBuffer[lineLength] = (byte)tempInt;
                lineLength += 1;
            }
            // loadLevelFile uses lastLineLength as the byte count when decoding a map row.
            lastLineLength = lineLength;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //返回字符在lineBuffer中从index起第一次出现的位置
    public int indexOfChar(char chr, int index)
    {
        // Scans the whole buffer, including the zeroed bytes past the line end, and returns -1 if
        // chr is absent. Bytes are compared as signed values, so only characters below 128 can
        // match.
        for (int i = index; i < 200; i = i + 1)
        {
            if (lineBuffer[i] == chr)
            {
                return i;
            }
        }
        return -1;
    }

    //把lineBuffer中start到end的数字解析为整数
    public int parseNumber(int start, int end)
    {
        // Parses the inclusive range start..end of lineBuffer as a decimal number with an
        // optional leading '-'. Each digit is scaled by its distance from end, so the bytes
        // "305" give 3*100 + 0*10 + 5 = 305. The bytes are not checked to be digits.
        int result = 0;
        if (lineBuffer[start] == '-')
        {
            // Starts one past the '-' but scales each digit from end, so the sign byte takes no
            // digit position.
            for (int pos = start + 1; pos <= end; pos += 1) 
            {
                result += scaleDigit(lineBuffer[pos] - '0', end - pos);
            }

            result = -result;
        }
        else
        {
            int pos = start;
            while (pos <= end) 
            {
                result += scaleDigit(lineBuffer[pos] - '0', end - pos);
                pos++;
            }
        }
        return result;
    }

    //number乘以10的order次方
    public int scaleDigit(int number,int order)
    {
        // Multiplies by 10 order times; an order of 0 or less returns number unchanged, and
        // scaleDigit(7, 2) gives 700.
        for (; order > 0; order += -1) 
        {
            number *= 10;
        }

        return number;
    }

    /**
     * Pushes one snapshot: the mouse's column, row and direction code, plus a copy of every active
     * box position. It has to run before the move it is meant to undo, because undoMove restores
     * exactly this state.
     */
    public void saveUndo()
    {
        //保存老鼠状态
        int [] sdir = {player.col, player.row, currentDirection()};
        undoStack.addElement(sdir);
        //保存箱子位置
        int [][] spos = new int[boxCount][2];
        for (int i = 0; i < boxCount; i++)
        {
            spos[i][0] = boxes[i].col;
            spos[i][1] = boxes[i].row;
        }
        undoPositions.addElement(spos);
    }

    /**
     * Encodes player.direction for storage: 'E' is 0, 'W' 1, 'S' 2, and anything else, 'N'
     * included, 3. undoMove passes the code back through player.setDirection.
     */
    public int currentDirection()
    {
        if(player.direction == 'E')
        {
            return 0;
        }
        else if(player.direction == 'W')
        {
            return 1;
        }
        else if(player.direction == 'S')
        {
            return 2;
        }
        else
        {
            return 3;
        }
    }

    /**
     * Pops the newest snapshot pair and does nothing when the stack is empty. Box states are
     * recomputed from the tile under each restored position, so a box back on a hole gets 1 and
     * one on floor gets 0.
     */
    public void undoMove()
    {
        int size = undoStack.size();
        if (size > 0)
        {
            int [] sdir = (int[]) undoStack.elementAt(size - 1);
            player.setPosition(sdir[0], sdir[1]);
            player.setDirection(sdir[2]);

            int [][] spos = (int [][]) undoPositions.elementAt(size - 1);
            // Uses the current boxCount, which matches the snapshot because both stacks are
            // cleared whenever a level loads.
            for (int i = 0; i < boxCount; i++)
            {
                boxes[i].col = spos[i][0];
                boxes[i].row = spos[i][1];

                if (tileMap[boxes[i].row][boxes[i].col] == 1)
                {
                    //地面
                    boxes[i].state = 0;
                }
                else if (tileMap[boxes[i].row][boxes[i].col] == 2)
                {
                    //在洞里
                    boxes[i].state = 1;
                }
            }
            undoStack.removeElementAt(size - 1);
            undoPositions.removeElementAt(size - 1);
        }
    }

    /**
     * Linear search over the active boxes; true when any box sits on the given column and row.
     */
    public boolean isBoxAt(int column, int row)
    {
        for (int i = 0; i < boxCount; i += 1)
        {
            if (boxes[i].col == column && boxes[i].row == row)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Solved when no active box has state 0; a level with no boxes counts as solved, and boxes
     * with state 1 or 2 do not block it.
     */
    public boolean isLevelSolved()
    {
        if (boxes != null)
        {
            int i=0;
            for (;;++i)
            {
                if (i >= boxCount)
                {
                    return true;
                }
                if (boxes[i].state == 0)
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Dispatches on screenState; each state reacts only to its own keys and ignores the rest. The
     * whole dispatch sits in one try, so an exception in any branch is printed and that key press
     * has no further effect.
     */
    public void keyPressed(int keyCode)
    {
        try
        {
            // Any of the listed keys leaves the start prompt: the start images are released, the
            // play images loaded and the pooled objects created before the menu appears.
            if (screenState == 3)
            {
                if (keyCode == keyOkCode || keyCode == keyOkAltCode || keyCode == keyCancelCode || keyCode == keyUpCode || keyCode == keyDownCode || keyCode == keyLeftCode || keyCode == keyRightCode || (keyCode >= key0 && keyCode <= key9) || keyCode == KEY_STAR || keyCode == keyHash)
                {
                    //按任意键进入主菜单
                    unloadImages("start");
                    loadImages("play");
                    createPlayObjects();
                    setState(stateMainMenu);
                }
            }
            else if (screenState == 4)
            {
                if (keyCode == keyLeftCode || keyCode == key4)
                {
                    // The selection wraps both ways over the order array in use, chosen by
                    // introShown the same way paint chooses it.
                    mainMenuSelection--;
                    if (mainMenuSelection < 0)
                    {
                        if (introShown)
                        {
                            mainMenuSelection = mainMenuOrderTrial.length -1;
                        }
                        else
                        {
                            mainMenuSelection = mainMenuOrder.length -1;
                        }
                    }
                }
                else if (keyCode == keyRightCode || keyCode == key6)
                {
                    mainMenuSelection++;
                    if (mainMenuSelection == (introShown? mainMenuOrderTrial.length:mainMenuOrder.length))
                    {
                        mainMenuSelection = 0;
                    }
                }
                else if (keyCode == keyOkCode || keyCode == keyOkAltCode || keyCode == key5)
                {
                    // The selection is a position in the main order, 0 to 4.
                    if (mainMenuSelection == 0)
                    {
                        setState(stateLevelList);
                    }
                    else if (mainMenuSelection == 1)
                    {
                        setState(stateHelp);
                    }
                    else if (mainMenuSelection == 2)
                    {
                        setState(stateAbout);
                    }
                    else if (mainMenuSelection == 3)
                    {
                        setState(stateSpeed);
                    }
                    else if (mainMenuSelection == 4)
                    {
                        // Exit stops the loop, frees the images and the music and closes the store
                        // before asking the MIDlet to end; the run thread sees running false at
                        // its next check.
                        running = false;
                        unloadImages("play");
                        stopMusic();
                        //关闭游戏存储区
                        saveStore.closeRecordStore();
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                    }
                }
            }
            else if (screenState == 5)
            {
                if (keyCode == keyLeftCode || keyCode == key4)
                {
                    resumeMenuSelection--;
                    if (resumeMenuSelection < 0)
                    {
                        if (introShown)
                        {
                            resumeMenuSelection = resumeOrderTrial.length -1;
                        }
                        else
                        {
                            resumeMenuSelection = resumeOrder.length -1;
                        }
                    }
                }
                else if(keyCode == keyRightCode || keyCode == key6)
                {
                    resumeMenuSelection++;
                    if (resumeMenuSelection == (introShown? resumeOrderTrial.length:resumeOrder.length))
                    {
                        resumeMenuSelection = 0;
                    }
                }
                else if (keyCode == keyOkCode || keyCode == keyOkAltCode || keyCode == key5)
                {
                    // Resume sets screenState directly rather than through setState, so the
                    // current level and its undo history stay as they were.
                    if (resumeMenuSelection == 0)
                    {
                        //继续游戏，不重新载入地图
                        screenState = statePlaying;
                    }
                    else if (resumeMenuSelection == 1)
                    {
                        setState(stateHelp);
                    }
                    else if (resumeMenuSelection == 2)
                    {
                        setState(stateLevelInfo);
                    }
                    else if (resumeMenuSelection == 3)
                    {
                        setState(stateAbout);
                    }
                    else if (resumeMenuSelection == 4)
                    {
                        setState(stateSpeed);
                    }
                    else if (resumeMenuSelection == 5)
                    {
                        running = false;
                        unloadImages("play");
                        stopMusic();
                        //关闭游戏存储区
                        saveStore.closeRecordStore();
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                    }
                }
            }
            else if (screenState == 6)
            {
                if (keyCode == keyOkCode || keyCode == keyOkAltCode || keyCode == keyCancelCode || keyCode == key5)
                {
                    // Leaving help returns to the resume menu once a game has started, otherwise
                    // to the main menu; left and right wrap through the pages.
                    setState((returnToResume)?stateResume:stateMainMenu);
                }
                else if (keyCode == keyLeftCode || keyCode == key4)
                {
                    helpPageIndex--;
                    if (helpPageIndex < 0)
                    {
                        helpPageIndex = helpPageCount - 1;
                    }
                    repaint();
                }
                else if (keyCode == keyRightCode || keyCode == key6)
                {
                    helpPageIndex++;
                    if (helpPageIndex == helpPageCount)
                    {
                        helpPageIndex = 0;
                    }
                    repaint();
                }
                else if (keyCode == keyUpCode || keyCode == key2)
                {
                    if (helpScroll[helpPageIndex][1] > 0)
                    {
                        helpScroll[helpPageIndex][1]--;
                    }
                    repaint();
                }
                else if (keyCode == keyDownCode || keyCode == key8)
                {
                    // Down stops once the last line is visible: with 20 lines and 8 visible, the
                    // scroll position stops at 12.
                    if (helpScroll[helpPageIndex][1]+visibleLines < helpScroll[helpPageIndex][0])
                    {
                        helpScroll[helpPageIndex][1]++;
                    }
                    repaint();
                }
            }
            else if (screenState == 7)
            {
                if (keyCode == keyOkCode || keyCode == keyOkAltCode || keyCode == keyCancelCode || keyCode == key5)
                {
                    setState((returnToResume)?stateResume:stateMainMenu);
                }
            }
            else if (screenState == 8)
            {
                if (keyCode == keyOkCode || keyCode == key5 || keyCode == keyOkAltCode)
                {
                    // Only confirming copies speedValue into delayMs; cancel leaves delayMs alone
                    // but keeps the edited speedValue for the next visit.
                    delayMs = speedValue;
                    setState((returnToResume)?stateResume:stateMainMenu);
                }
                else if (keyCode == keyCancelCode)
                {
                    setState((returnToResume)?stateResume:stateMainMenu);
                }
                else if (keyCode == keyLeftCode || keyCode == key4)
                {
                    if (speedValue > 20)
                    {
                        speedValue-=20;
                    }
                }
                else if (keyCode == keyRightCode || keyCode == key6)
                {
                    if (speedValue < 200)
                    {
                        speedValue+=20;
                    }
                }
            }
            else if (screenState == 9)
            {
                // Up and down stop at the first and last level type without wrapping.
                if (keyCode == keyUpCode || keyCode == key2)
                {
                    if (selectedLevel > 0)
                    {
                        selectedLevel--;
                    }
                }
                else if (keyCode == keyDownCode || keyCode == key8)
                {
                    if(selectedLevel < levelTable.length -1)
                    {
                        selectedLevel++;
                    }
                }
                else if (keyCode == keyOkCode || keyCode == keyOkAltCode || keyCode == key5)
                {
                    setState(stateLevelInfo);
                }
                else if (keyCode == keyCancelCode)
                {
                    setState(returnToResume?stateResume:stateMainMenu);
                }
            }
            else if (screenState == 10)
            {
                if (keyCode == keyUpCode || keyCode == key2)
                {
                    // Up and down jump 10 levels and move only when the whole jump stays in range;
                    // with 25 levels, page 14 can still move down to 24 but page 15 cannot.
                    if (levelPage >= 10) 
                    {
                        levelPage-=10;
                    }
                }
                else if (keyCode == keyDownCode || keyCode == key8)
                {
                    if(levelPage <= levelCount - 11)
                    {
                        levelPage+=10;
                    }
                }
                else if (keyCode == keyLeftCode || keyCode == key4)
                {
                    if (levelPage > 0) 
                    {
                        levelPage--;
                    }
                }
                else if (keyCode == keyRightCode || keyCode == key6)
                {
                    if (levelPage < levelCount - 1) 
                    {
                        levelPage++;
                    }
                }
                else if (keyCode == keyOkCode || keyCode == keyOkAltCode || keyCode == key5)
                {
                    // Confirming enters play, where setState loads the level at levelPage.
                    setState(statePlaying);
                }
                else if (keyCode == keyCancelCode)
                {
                    setState(stateLevelList);
                }
            }
            else if (screenState == 11)
            {
                // While a solved level is pending, every play key is ignored.
                if (!levelSolvedPending)
                {
                    if (keyCode == keyLeftCode || keyCode == key4)
                    {
                        // Outside observe mode a direction key steps the mouse once per press; in
                        // observe mode it only marks the key held, so moveViewByKeys scrolls every
                        // frame until release.
                        if (!observeMode)
                        {
                            player.step('W');
                        }
                        else
                        {
                            leftHeld = true;
                        }
                    }
                    else if (keyCode == keyRightCode || keyCode == key6)
                    {
                        if (!observeMode)
                        {
                            player.step('E');
                        }
                        else
                        {
                            rightHeld = true;
                        }
                    }
                    else if (keyCode == keyUpCode || keyCode == key2)
                    {
                        if (!observeMode)
                        {
                            player.step('N');
                        }
                        else
                        {
                            upHeld = true;
                        }
                    }
                    else if (keyCode == keyDownCode || keyCode == key8)
                    {
                        if (!observeMode)
                        {
                            player.step('S');
                        }
                        else
                        {
                            downHeld = true;
                        }
                    }
                    else if (keyCode == key1)
                    {
                        // Keys 1 and 3 load the neighbouring level of the same type, within range,
                        // which rebuilds the map and clears the undo history.
                        if (levelPage > 0)
                        {
                            levelPage--;
                            loadCurrentLevel();
                        }
                    }
                    else if (keyCode == key3)
                    {
                        if (levelPage < levelCount - 1) 
                        {
                            levelPage++;
                            loadCurrentLevel();
                        }
                    }
                    //音乐开关
                    else if (keyCode == key7)
                    {
                        musicOn = !musicOn;
                        if (musicOn)
                        {
                            try
                            {
                                musicPlayer.start();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                musicPlayer.stop();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (keyCode == keyCancelCode)
                    {
                        setState(returnToResume ? stateResume : stateMainMenu);
                    }
                    else if (keyCode == KEY_STAR)
                    {
                        // Toggling observe mode clears all held flags, so no scrolling carries
                        // over from a key pressed in the other mode.
                        observeMode = !observeMode;
                        downHeld = false;
                        upHeld = false;
                        rightHeld = false;
                        leftHeld = false;
                    }
                    else if (keyCode == key0)
                    {
                        hideHud = !hideHud;
                    }
                    else if (keyCode == keyHash)
                    {
                        undoMove();
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("keyPressed error!");
            e.printStackTrace();
        }
    }

    /**
     * Clears the held flag of a released direction key during play; the flags matter only in
     * observe mode. Releases during a pending solved level are ignored, so a flag set before that
     * pause stays set.
     */
    public void keyReleased(int keyCode)
    {
        if (screenState == 11)
        {
            if (!levelSolvedPending)
            {
                if (keyCode == keyLeftCode || keyCode == key4)
                {
                    leftHeld = false;
                }
                else if (keyCode == keyRightCode || keyCode == key6)
                {
                    rightHeld = false;
                }
                else if (keyCode == keyUpCode || keyCode == key2)
                {
                    upHeld = false;
                }
                else if (keyCode == keyDownCode || keyCode == key8)
                {
                    downHeld = false;
                }
            }
        }
    }

    //观察模式中按住方向键时卷动地图
    public void moveViewByKeys()
    {
        // Moves two scroll steps per frame in one direction, checking left, right, up and down in
        // that order, so only the first held key counts. Values are clamped to 0 and to the
        // maximum: with maxScrollCol 5 and keyScrollCol 4, right gives 5.
        if (!levelSolvedPending && observeMode)
        {
            if (leftHeld)
            {
                if (keyScrollCol >= 2)
                {
                    keyScrollCol -= 2;
                }
                else
                {
                    keyScrollCol = 0;
                }
            }
            else if (rightHeld)
            {
                if (keyScrollCol <= maxScrollCol - 2)
                {
                    keyScrollCol += 2;
                }
                else
                {
                    keyScrollCol = maxScrollCol;
                }
            }
            else if (upHeld)
            {
                if (keyScrollRow >= 2)
                {
                    keyScrollRow -= 2;
                }
                else
                {
                    keyScrollRow = 0;
                }
            }
            else if (downHeld)
            {
                if (keyScrollRow <= maxScrollRow - 2)
                {
                    keyScrollRow += 2;
                }
                else
                {
                    keyScrollRow = maxScrollRow;
                }
            }
        }
    }

    /**
     * Runs through repaint from run() each frame: it clears to the background colour, then draws
     * by state. In play it also advances the mouse frame, the scroll offset and the box count, so
     * the game updates together with the drawing.
     */
    public void paint(Graphics g)
    {
        try
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            //画背景
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setFont(font);
            g.setColor(textColor);

            // The splash states centre their image on a white background.
            if (screenState == 1)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage2,screenWidth / 2 - splashImage2.getWidth()/2, screenHeight / 2  - splashImage2.getHeight()/ 2, Graphics.TOP|Graphics.LEFT);
            }
            else if (screenState == 2)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage3,screenWidth / 2 - splashImage3.getWidth()/2, screenHeight / 2  - splashImage3.getHeight()/ 2, Graphics.TOP|Graphics.LEFT);
            }
            else if (screenState == 3)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(startBanner,screenWidth / 2 - startBanner.getWidth()/2, screenHeight / 2  - startBanner.getHeight()/ 2, Graphics.TOP|Graphics.LEFT);
                // The prompt is six characters wide, so starting three character widths left of
                // centre centres it.
                g.drawString("按任意键开始",screenWidth / 2 - 3 * keyCharWidth, canvasHeight - 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            else if (screenState == 4)
            {
                // running is checked so that no menu is drawn after exit has released the images.
                if (running)
                {
                    drawMenuItems(g, introShown?mainMenuOrderTrial:mainMenuOrder, lineHeight + 3, mainMenuSelection);
                }
            }
            else if (screenState == 5)
            {
                if (running)
                {
                    drawMenuItems(g, introShown?resumeOrderTrial:resumeOrder, lineHeight + 3, resumeMenuSelection);
                }
            }
            else if (screenState == 6)
            {
                drawHelp(g);
            }
            else if (screenState == 7)
            {
                drawCredits(g);
            }
            else if (screenState == 8)
            {
                drawSpeedSettings(g);
            }
            else if (screenState == 9)
            {
                //按屏幕高度选择行距
                int tempInt=0;
                // The row pitch grows with screen height: 15, 20 or 25 pixels. Rows are placed
                // around the middle with type 3 on the centre line, and the arrow follows
                // selectedLevel at the same pitch.
                if (screenHeight <= 170)
                {
                    tempInt=15;
                }
                else if (screenHeight <= 220)
                {
                    tempInt=20;
                }
                else
                {
                    tempInt=25;
                }
                for (int i = 0, s = levelTable.length; i < s; i += 1)
                {
                    g.drawString(levelTable[i][0], screenWidth / 2 - 2 * keyCharWidth, contentTop + contentHeight / 2 - 10 + (i - 3) * tempInt, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(menuArrowImage, contentWidth / 2 - 44, contentTop + contentHeight / 2 - 10 + (selectedLevel - 3) * tempInt + 4, Graphics.TOP | Graphics.LEFT);
            }
            else if (screenState == 10)
            {
                g.setColor(0xFFFFFF);
                // The same arrow region is drawn four times with different drawRegion transforms,
                // to the left, right, above and below the level number.
                drawImageRegion(g, menuArrowImage, 0, 0, arrowWidth, arrowHeight,contentWidth / 4 - 5, screenHeight / 2 - 30 + 5, 'B');
                drawImageRegion(g, menuArrowImage,0, 0, arrowWidth, arrowHeight, contentWidth * 3 / 4, screenHeight / 2 - 30 + 5, 'A');
                drawImageRegion(g, menuArrowImage,0, 0, arrowWidth, arrowHeight, contentWidth / 2 - 5, screenHeight / 2 - 30 - 12, 'E');
                drawImageRegion(g, menuArrowImage,0, 0, arrowWidth, arrowHeight, contentWidth / 2 - 5, screenHeight / 2 - 30 + 25, 'G');
                g.drawString("第 " + (levelPage + 1) + " 局", contentWidth / 2 - 2 * keyCharWidth, screenHeight / 2 - 30, Graphics.TOP|Graphics.LEFT );
                // The total shows the full map count when introShown is true, otherwise
                // levelCount.
                g.drawString("共 " + (introShown?levelMaps.size():levelCount) + " 局", contentWidth / 2- 2 * keyCharWidth, screenHeight / 2 + 10, Graphics.TOP|Graphics.LEFT);
            }
            else if (screenState == 11)
            {
                //老鼠动画帧交替
                if (!levelSolvedPending)
                {
                    // The mouse frame flips between 0 and 1 once per painted frame, so the
                    // animation rate follows delayMs; other frame values are left alone.
                    if (player.frame == 0)
                    {
                        player.frame = 1;
                    }
                    else if (player.frame == 1)
                    {
                        player.frame = 0;
                    }
                }

                if (!levelSolvedPending && observeMode)
                {
                    moveViewByKeys();
                }
                // The view offset is updated before anything is drawn, so tiles, boxes and the
                // mouse share one offset.
                updateViewOffset();
                countBoxesOnTarget();
                // The play area is cleared to black, which shows through the -1 cells that
                // drawTile skips.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawGrid(g);
                drawBoxes(g);
                player.paint(g);

                if (!hideHud)
                {
                    //右上角回退步数，左下角箱子数，右下角地图大小
                    drawNumber(g, undoStack.size(), screenWidth-20, 5, 'L');
                    drawNumber(g, boxCount, 30, screenHeight-15, 'R');
                    drawImageRegion(g, numberImage, 88, 0, 8, 8,31, screenHeight-15, 'A');
                    drawNumber(g, boxesOnTarget, 40, screenHeight-15, 'L');
                    drawNumber(g, levelRowCount,screenWidth-40, screenHeight-15, 'R');
                    drawImageRegion(g, numberImage, 80, 0, 8, 8,screenWidth-39, screenHeight-15, 'A');
                    drawNumber(g, levelColumnCount,screenWidth-30, screenHeight-15, 'L');
                }

                if (observeMode)
                {
                    g.drawImage(starImage, 10, 5, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * i is the column and j the row; cells of -1 are skipped. Screen x is i * cellSize - viewCol *
     * scrollStepX, so column 5 with viewCol 2 draws at x 60.
     */
    public void drawTile(Graphics g,int i,int j)
    {
        if (tileMap[j][i] == 0)
        {
            g.drawImage(wallImage, i*cellSize - viewCol*scrollStepX, j*cellSize - viewRow*scrollStepY, Graphics.TOP | Graphics.LEFT);
        }
        else if (tileMap[j][i] == 1)
        {
            g.drawImage(groundImage, i*cellSize - viewCol*scrollStepX, j*cellSize - viewRow*scrollStepY, Graphics.TOP | Graphics.LEFT);
        }
        else if (tileMap[j][i] == 2)
        {
            g.drawImage(holeImage, i*cellSize - viewCol*scrollStepX, j*cellSize - viewRow*scrollStepY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws every tile row by row from left to right, taking the width from row 0 of a rectangular
     * map.
     */
    public void drawGrid(Graphics g)
    {
        gridColumns = tileMap[0].length;
        gridRows = tileMap.length;
        int i = 0;
        do
        {
            if (i >= gridRows)
            {
                break;
            }
            int j = 0;
            do
            {
                if (j >= gridColumns)
                {
                    break;
                }
                drawTile(g, j, i);
                j++;
            }
            while (true);
            i++;
        }
        while (true);
    }

    /**
     * Boxes are drawn after the grid so they sit on top of it, and paint draws the mouse after
     * them.
     */
    public void drawBoxes(Graphics g)
    {
        for (int i = 0; i < boxCount; i = i + 1)
        {
            boxes[i].paint(g);
        }
    }

    //用数字图片画整数，'L'为左对齐，'R'为右对齐
    public void drawNumber(Graphics g,int value,int x,int y,char align)
    {
        // Draws each decimal digit as an 8x8 region of numberImage, with digit d taken from x =
        // d*8. 'L' starts at x and 'R' ends at x, so 123 drawn with 'R' at x 30 uses 6, 14 and 22.
        // Any other align draws nothing.
        String s = String.valueOf(value);
        int length = s.length();
        int pos = 0;
        do
        {
            if (pos >= length)
            {
                break;
            }
            int digit = Integer.parseInt(s.substring(pos, pos + 1));
            if( align=='L')
            {
                drawImageRegion(g, numberImage, digit*8, 0, 8, 8, x + pos*8, y, 'A');
            }
            else if( align=='R' )
            {
                drawImageRegion(g, numberImage, digit*8, 0, 8, 8, x-length*8+pos*8, y, 'A');
            }
            pos++;
        }
        while (true);
    }

    //画图片的一部分，c选择变换方式
    public void drawImageRegion(Graphics graphics,Image image,int i,int j,int k,int l,int i1,int j1,char c)
    {
        // i, j, k and l pick the source rectangle and i1, j1 the top-left target. The letters map
        // to MIDP Sprite transforms: A none, B mirror, C mirror with 180 degrees, D 180 degrees, E
        // 270 degrees, F mirror with 90, G 90 degrees, H mirror with 270; any other letter draws
        // nothing.
        try
        {
            if( c=='A')
            {
                graphics.drawRegion(image, i, j,k,l, 0, i1, j1, Graphics.TOP | Graphics.LEFT);
            }
            else if( c=='B' )
            {
                graphics.drawRegion(image, i, j,k,l, 2, i1, j1, Graphics.TOP | Graphics.LEFT);
            }
            else if( c=='C' )
            {
                graphics.drawRegion(image, i, j,k,l, 1, i1, j1, Graphics.TOP | Graphics.LEFT);
            }
            else if( c=='D' )
            {
                graphics.drawRegion(image, i, j,k,l, 3, i1, j1, Graphics.TOP | Graphics.LEFT);
            }
            else if( c=='E' )
            {
                graphics.drawRegion(image, i, j,k,l, 6, i1, j1, Graphics.TOP | Graphics.LEFT);
            }
            else if( c=='F' )
            {
                graphics.drawRegion(image, i, j,k,l, 7, i1, j1, Graphics.TOP | Graphics.LEFT);
            }
            else if( c=='G')
            {
                graphics.drawRegion(image, i, j,k,l, 5, i1, j1, Graphics.TOP | Graphics.LEFT);
            }
            else if( c=='H')
            {
                graphics.drawRegion(image, i, j,k,l, 4, i1, j1, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e)
        {
            System.out.println("drawImageArea error!"+" x0:"+i1+" y0:"+j1+" x:"+i+" y:"+j+" w:"+k+" h:"+l);
            e.printStackTrace();
        }
    }

    /**
     * rowType 2 draws frame tiles along the top and bottom edges; rowType 4 draws the four rows at
     * rowTops, with rows 1 and 3 flipped by transform C. Any other value only fills the
     * background.
     */
    public void drawPanelBackground(Graphics g, int rowType) 
    {
        // fill background
        g.setColor(backgroundColor);
        g.fillRect(contentLeft, contentTop, contentWidth, contentHeight);

        if (rowType == 2) 
        {
            // 上下各一行边框
            for (int i = 0; i < tileCount; i++)
            {
                g.drawImage(menuFrameImage, i*menuFrameImage.getWidth(), contentTop, Graphics.TOP | Graphics.LEFT);
                g.drawImage(menuFrameImage, i*menuFrameImage.getWidth(), canvasHeight -menuFrameImage.getHeight(), Graphics.TOP | Graphics.LEFT); 
            }
        } 
        else if (rowType == 4) 
        {
            // four rows of tiles
            for (int i = 0; i < tileCount; i++)
            {
                drawImageRegion(g, menuFrameImage, 0, 0, tileWidth, tileHeight, i * tileWidth, rowTops[0], 'A');
                drawImageRegion(g, menuFrameImage, 0, 0, tileWidth, tileHeight, i * tileWidth, rowTops[1], 'C');
                drawImageRegion(g, menuFrameImage, 0, 0, tileWidth, tileHeight, i * tileWidth, rowTops[2], 'A');
                drawImageRegion(g, menuFrameImage, 0, 0, tileWidth, tileHeight, i * tileWidth, rowTops[3], 'C');
            }
        }
    }

    /**
     * Word style shows only the selected item's text; image style draws every item as row items[i]
     * of menuImage, stacked around the middle of the content area.
     */
    public void drawMenuItems(Graphics g, int[] items, int menuItemLineHeight, int selectedIndex) 
    {
        drawPanelBackground(g, 2);

        int count = items.length;
        if(listStyle.equals("word"))
        {
            g.setColor(textColor);
            drawCenteredText(g, mainMenuItems[items[selectedIndex]]);
        }
        else if(listStyle.equals("image"))
        {
            for (int i = 0; i < count; i++) 
            {
                // Icons are stacked around the centre: with 5 items and a pitch of 15, item 0 sits
                // 30 pixels above the centre.
                drawImageRegion(g, menuImage, 0, items[i] * menuIconHeight, menuIconWidth, menuIconHeight, contentWidth/2 - menuIconWidth/2, contentTop + contentHeight / 2 + (i - count / 2) * menuItemLineHeight, 'A');
            }
            g.drawImage(menuArrowImage, contentWidth/2 - menuIconWidth/2 - 20, contentTop + contentHeight / 2 + (selectedIndex - count / 2) * menuItemLineHeight + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Puts each character in a fixed slot one keyCharWidth wide; only lengths 2, 4 and 5 are laid
     * out, and other lengths draw just the arrows. Two-character text leaves two empty slots
     * between its characters, so it spans the same width as four.
     */
    public void drawCenteredText(Graphics g, String text) 
    {
        int y = rowTops[3] - 2 * lineHeight;
        int length = text.length();

        if (length == 2)
        {
            g.drawChar(text.charAt(0), contentWidth / 2 - keyCharWidth * 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(text.charAt(1), contentWidth / 2 + keyCharWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (length == 4)
        {
            g.drawChar(text.charAt(0), contentWidth / 2 - keyCharWidth * 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(text.charAt(1), contentWidth / 2 - keyCharWidth, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(text.charAt(2), contentWidth / 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(text.charAt(3), contentWidth / 2 + keyCharWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (length == 5)
        {
            g.drawChar(text.charAt(0), contentWidth / 2 - keyCharWidth * 2 - keyCharWidth/2, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(text.charAt(1), contentWidth / 2 - keyCharWidth - keyCharWidth/2, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(text.charAt(2), contentWidth / 2 - keyCharWidth/2, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(text.charAt(3), contentWidth / 2 + keyCharWidth/2, y, Graphics.TOP | Graphics.LEFT);
            g.drawChar(text.charAt(4), contentWidth / 2 + keyCharWidth + keyCharWidth/2, y, Graphics.TOP | Graphics.LEFT);
        }

        // draw arrows
        g.drawImage(menuArrowImage, contentWidth / 2 + keyCharWidth * 2 + 10, y + lineHeight/2 - menuArrowImage.getHeight()/2, Graphics.TOP | Graphics.LEFT);
        // The left arrow is the mirrored image, placed so its right edge sits 10 pixels left of
        // the four-character block.
        drawImageRegion(g, menuArrowImage, 0, 0, arrowWidth, arrowHeight, contentWidth / 2 - keyCharWidth * 2 - 10 - arrowWidth, y + lineHeight/2 - menuArrowImage.getHeight()/2, 'B');
    }

    /**
     * Lines are centred vertically around mid-screen at a pitch of lineHeight + 3 and start five
     * character widths left of centre.
     */
    public void drawCredits(Graphics g)
    {
        drawPanelBackground(g, 2);

        g.setColor(textColor);

        for (int i = 0; i < creditLines.length; i++) 
        {
            g.drawString(creditLines[i], screenWidth/2 - 5 * keyCharWidth, screenHeight/2 + (i - creditLines.length/2) * (lineHeight+3), Graphics.TOP | Graphics.LEFT);        
        }
    }

    /**
     * The slider spans 100 pixels and the knob x is (speedValue - 20) / 2, so speed 20 puts it at
     * the left end and 200 at 90. A lower value means a shorter delay per frame, matching the fast
     * label on the left.
     */
    public void drawSpeedSettings(Graphics g) 
    {
        drawPanelBackground(g, 2);
        g.setColor(textColor);

        g.drawLine(screenWidth / 2 - 50, screenHeight / 3, screenWidth / 2 + 49, screenHeight / 3);
        g.fillRect(screenWidth / 2 - 50 + (speedValue - 20) / 2, screenHeight / 3 - 5, 10, 10);

        g.drawString("游戏速度", screenWidth / 2 - 2 * keyCharWidth, screenHeight / 3 + 10, Graphics.TOP | Graphics.LEFT);

        if (screenWidth == 128) 
        {
            g.drawString("快", screenWidth / 2 - 40 - 14, screenHeight / 3 - 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("慢", screenWidth / 2 + 40, screenHeight / 3 - 20, Graphics.TOP | Graphics.LEFT);
        } 
        else 
        {
            g.drawString("快", screenWidth / 2 - 56 - 14, screenHeight / 3 - 8, Graphics.TOP | Graphics.LEFT);
            g.drawString("慢", screenWidth / 2 + 56, screenHeight / 3 - 8, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(g, "确定", "取消");
    }

    /**
     * The page counter and side arrows appear only when there is more than one page; the counter
     * shows currentPage + 1, such as 2-3.
     */
    public void drawHelpHeader(Graphics g, String title, int totalPages, int currentPage) 
    {
        g.setColor(textColor);
        drawText(g, title, screenWidth/2 - 2 * keyCharWidth, contentTop+tileHeight+1);

        if(totalPages > 1)
        {
            g.drawString("" + (currentPage+1) + "-" + totalPages, screenWidth/2 + 3 * keyCharWidth, contentTop + tileHeight + 1, Graphics.TOP | Graphics.LEFT);
        }

        if (totalPages > 1) 
        {
            drawImageRegion(g, menuArrowImage, 0, 0, arrowWidth, arrowHeight, 1, contentTop + tileHeight + (lineHeight + 2)/2 - arrowHeight/2, 'B');
            drawImageRegion(g, menuArrowImage,0, 0, arrowWidth, arrowHeight, contentWidth - 1 - arrowWidth, contentTop + tileHeight + (lineHeight + 2)/2 - arrowHeight/2, 'A');
        }
    }

    /**
     * The right text is right-aligned by its character count times keyCharWidth, treating every
     * character as full width; a null string skips that side.
     */
    public void drawSoftKeys(Graphics g, String leftText, String rightText) 
    {
        g.setColor(textColor);

        if (leftText != null) 
        {
            g.drawString(leftText, 5, rowTops[3] - 2 - lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (rightText != null)
        {
            g.drawString(rightText, screenWidth - 5 - rightText.length()*keyCharWidth, rowTops[3] - 2 - lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws lines start to end - 1 and, when there are more than fit, a scroll bar whose thumb
     * size and offset are proportional: 20 lines, 8 visible and a 100-pixel track give a 40-pixel
     * thumb moving 5 pixels per line scrolled. skipBelowArrow shortens the bar by one line plus 4
     * pixels.
     */
    public void drawScrollList(Graphics g, Vector lines, int start, int end, int totalLines, boolean skipBelowArrow) 
    {
        for (int i = start; i < end; i++) 
        {
            drawText(g,(String) lines.elementAt(i), textLeft, listTop + (i - start) * (lineHeight + lineGap));
        }

        // 行数超过一屏时画滚动条
        if (lines.size() > (skipBelowArrow ? visibleLines - 1 : visibleLines))
        {
            drawImageRegion(g, menuArrowImage, 0, 0, arrowWidth, arrowHeight, contentWidth - 12, rowTops[2] + tileHeight, 'E');
            drawImageRegion(g, menuArrowImage, 0, 0, arrowWidth, arrowHeight, contentWidth - 12, rowTops[3] - arrowWidth - (skipBelowArrow ? lineHeight + 4 : 0), 'G');
            // draw track area
            g.setColor(16777215);//白色
            g.fillRect(contentWidth - 9, scrollTrackTop, 6, panelHeight - (skipBelowArrow ? lineHeight + 4 : 0));
            // draw thumb
            g.setColor(128,128,128);//灰色
            g.fillRect(contentWidth - 8, scrollThumbTop + (scrollTrackLength - (skipBelowArrow ? lineHeight + 4 : 0)) * start / totalLines, 4, (scrollTrackLength - (skipBelowArrow ? lineHeight + 4 : 0)) * (skipBelowArrow ? visibleLines - 1 : visibleLines) / totalLines);
        }
    }

    /**
     * The end index is clamped to the page length, so a partly filled last screen does not read
     * past the Vector.
     */
    public void drawHelp(Graphics g) 
    {
        drawPanelBackground(g, 4);
        drawHelpHeader(g, "游戏帮助 ", helpPageCount, helpPageIndex);

        // draw current page
        drawScrollList(g, helpWrapped[helpPageIndex], helpScroll[helpPageIndex][1],Math.min(helpWrapped[helpPageIndex].size(),helpScroll[helpPageIndex][1] + visibleLines), helpScroll[helpPageIndex][0], false);
    }

    //逐字画文字，每字宽keyCharWidth
    public void drawText(Graphics g, String text, int x, int y) 
    {
        // Steps each character by keyCharWidth instead of the font's own widths, keeping the text
        // on a fixed grid.
        int length = text.length();

        for (int j = 0; j < length; j++) 
        {
            g.drawChar(text.charAt(j), x + j*keyCharWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    //按charsPerLine换行画文字，返回行数
    public int drawWrappedText(Graphics g, String text, int x, int y)
    {
        // Full chunks of charsPerLine come first, then any remainder: a 25-character text at 10
        // per line draws 3 lines and returns 3, while 20 characters return 2.
        int i;

        for (i = 0; i < (text.length() / charsPerLine); i++) 
        {
            drawText(g,text.substring(i * charsPerLine, (i + 1) * charsPerLine), x, y + i * (lineHeight + lineGap));
        }

        if (text.length() % charsPerLine != 0) 
        {
            drawText(g,text.substring(i * charsPerLine, text.length()), x, y + i * (lineHeight + lineGap));
            return i+1;
        } 
        else 
        {
            return i;
        }
    }

    //根据图片和字体计算菜单和帮助页的布局
    public void computeLayout() 
    {
        // Everything here is derived from the frame image, the arrow image and the font, so it
        // must follow loadImages("start").
        tileWidth = menuFrameImage.getWidth();
        tileHeight = menuFrameImage.getHeight();
        arrowWidth = menuArrowImage.getWidth();
        arrowHeight = menuArrowImage.getHeight();

        // Rounds up, so a width of 176 with 20-pixel tiles gives 9 tiles.
        if (contentWidth % menuFrameImage.getWidth() == 0) 
        {
            tileCount = contentWidth / tileWidth;
        } 
        else 
        {
            tileCount = contentWidth / tileWidth + 1;
        }

        rowTops[0] = contentTop;
        rowTops[1] = contentTop + tileHeight + lineHeight + 2;
        rowTops[2] = contentTop + tileHeight * 2 + lineHeight + 2;
        rowTops[3] = canvasHeight - tileHeight;

        textLeft = 4;
        // The list starts 4 pixels below the frame rows under the title and ends 4 pixels above
        // the bottom row; visibleLines counts how many lines of pitch lineHeight + lineGap fit, so
        // 100 pixels at a pitch of 15 give 6.
        listTop = rowTops[2] + tileHeight + 4;
        wrapWidth = contentWidth - 8;
        wrapWidthShort = contentWidth - 16;
        listHeight = rowTops[3] - 4 - listTop;
        charsPerLine = wrapWidth/keyCharWidth;
        charsPerLineShort = wrapWidthShort/keyCharWidth;
        visibleLines = listHeight/(lineHeight + lineGap);

        // The scroll area runs from arrowWidth below the upper frame rows to arrowWidth plus 2
        // above the bottom row; the arrow width serves as its height because the E and G
        // transforms turn the arrow by 90 degrees.
        panelHeight = (rowTops[3] - arrowWidth - 2) - (rowTops[2] + tileHeight + arrowWidth);
        scrollTrackLength = panelHeight - 2;
        scrollTrackTop = rowTops[2] + tileHeight + arrowWidth;
        scrollThumbTop = scrollTrackTop+1;
    }

    //把帮助文字按行宽拆分，一页放不下时改用窄行宽（留出滚动条）
    public void wrapHelpText() 
    {
        // Each paragraph is cut into fixed-length chunks and starts on a new line. If the first
        // pass exceeds visibleLines, the page is redone at the narrower width so the text clears
        // the scroll bar; helpScroll[i][0] then holds the line count used by keyPressed and
        // drawScrollList.
        helpPageCount = helpPages.length;
        helpWrapped = new Vector[helpPageCount];
        helpScroll = new int[helpPageCount][2];

        for (int i = 0; i < helpPageCount; i++) 
        {
            helpWrapped[i] = new Vector();

            // first pass with long width
            for (int j = 0; j < helpPages[i].length; j++) 
            {
                int k;

                for (k = 0; k < (helpPages[i][j].length() / charsPerLine); k++) 
                {
                    // A 25-character paragraph at 10 per line gives chunks 0 to 9 and 10 to 19
                    // here, and the remainder 20 to 24 below.
                    helpWrapped[i].addElement(helpPages[i][j].substring(k * charsPerLine, (k + 1) * charsPerLine));
                }

                if (helpPages[i][j].length() % charsPerLine != 0) 
                {
                    helpWrapped[i].addElement(helpPages[i][j].substring(k * charsPerLine, helpPages[i][j].length()));
                }
            }

            // check if total lines fits in visible lines
            if (helpWrapped[i].size() > visibleLines) 
            {
                helpWrapped[i].removeAllElements();

                // second pass with short width
                for (int j = 0; j < helpPages[i].length; j++) 
                {
                    int k;

                    for (k = 0; k < (helpPages[i][j].length() / charsPerLineShort); k++) 
                    {
                        helpWrapped[i].addElement(helpPages[i][j].substring(k * charsPerLineShort, (k + 1) * charsPerLineShort));
                    }

                    if (helpPages[i][j].length() % charsPerLineShort != 0) 
                    {
                        helpWrapped[i].addElement(helpPages[i][j].substring(k * charsPerLineShort, helpPages[i][j].length()));
                    }
                }
            }

            // remember total lines
            helpScroll[i][0] = helpWrapped[i].size();
        }
    }

    /**
     * Turns the overflow of map over screen into scroll steps, rounding toward zero: a 260-pixel
     * map on a 176-pixel screen with steps of 20 gives 4. minScrollRow evaluates to 0.
     */
    public void computeScrollLimits()
    {
        maxScrollCol = (mapPixelWidth - contentWidth)/scrollStepX;
        minScrollCol = 0;
        maxScrollRow = (mapPixelHeight - contentHeight)/scrollStepY;
        minScrollRow = 0/scrollStepY;
    }

    //让老鼠离屏幕边缘保持一定距离；观察模式下使用按键卷动的位置
    public void updateViewOffset() 
    {
        // Outside observe mode the view scrolls only when the mouse comes within the edge margin;
        // otherwise targetCol and targetRow keep their last values. With width 176, margin 70,
        // column 8 and cell width 20, 160 + 20 + 70 = 250 exceeds 176, so targetCol becomes
        // (250 - 176) / 20 = 3 and the view shifts 60 pixels.
        if (!observeMode)
        {
            if ((cellSize * player.col + player.cellWidth + edgeMarginX) > (contentWidth + viewCol*scrollStepX)) 
            {
                targetCol = Math.min((cellSize*player.col + player.cellWidth + edgeMarginX - contentWidth)/scrollStepX, maxScrollCol);
            } 
            else if ((cellSize*player.col - edgeMarginX) < (viewCol*scrollStepX)) 
            {
                // Moving left, the target is the mouse position minus the margin, in steps, and
                // never below 0: column 3 with margin 50 gives (60 - 50) / 20 = 0.
                targetCol = Math.max((cellSize*player.col - edgeMarginX)/scrollStepX, minScrollCol);
            }

            if ((cellSize*player.row + player.cellHeight + edgeMarginY) > (contentHeight + viewRow*scrollStepY)) 
            {
                targetRow = Math.min((cellSize*player.row + player.cellHeight + edgeMarginY - contentHeight)/scrollStepY, maxScrollRow);
            } 
            else if ((cellSize*player.row - edgeMarginY) < (viewRow*scrollStepY)) 
            {
                targetRow = Math.max((cellSize*player.row - edgeMarginY)/scrollStepY, minScrollRow);
            }

            // Keeping the key scroll equal to the follow target means observe mode starts from the
            // view already on screen.
            keyScrollCol = targetCol;
            keyScrollRow = targetRow;

            viewCol = targetCol;
            viewRow = targetRow;
        } 
        else 
        {
            viewCol = keyScrollCol;
            viewRow = keyScrollRow;
        }
    }

    /**
     * Each pass paints, advances the timed states and sleeps delayMs; while hidden it only sleeps.
     * Each splash state holds the loop for two seconds, and serviceRepaints makes the frame finish
     * before the state changes.
     */
    public void run()
    {
        try
        {
            while (running)
            {
                if (visible)
                {
                    repaint();
                    //确保绘制工作立即完成
                    serviceRepaints();
                    // State 0 waits out the first splash and then moves on to the next configured
                    // one; states 1 and 2 follow the same pattern.
                    if(screenState == 0)
                    {
                        if(!(splashName1.equals("")))
                        {
                            sleepMs(1000*2);
                        }

                        if( !(splashName2.equals("")))
                        {
                            setState(stateSplash);
                        }
                        else if( !(splashName3.equals("")))
                        {
                            setState(stateMessage);
                        }
                        else
                        {
                            setState(stateStartPrompt);
                        }
                    }
                    else if(screenState == 1)
                    {
                        if( !(splashName2.equals("")))
                        {
                            sleepMs(1000*2);
                        }

                        if( !(splashName3.equals("")))
                        {
                            setState(stateMessage);
                        }
                        else
                        {
                            setState(stateStartPrompt);
                        }
                    }
                    else if(screenState == 2)
                    {
                        if( !(splashName3.equals("")))
                        {
                            sleepMs(1000*2);
                        }

                        setState(stateStartPrompt);
                    }
                    else if (screenState == 11)
                    {
                        //过关两秒后进入下一局
                        if (levelSolvedPending && System.currentTimeMillis() - solvedTime >= 2000L)
                        {
                            resetBoxStates();
                            levelPage++;
                            if (levelPage == levelCount)
                            {
                                setState(stateLevelList);
                            }
                            else
                            {
                                setState(statePlaying);
                            }
                        }
                    }
                }
                sleepMs(delayMs);//延迟一段时间
            }
        } 
        catch (Exception e)
        {
            System.out.println("run error!");
            e.printStackTrace();
        }
    }

    //毫秒
    public void sleepMs(int time) 
    {
        // An interruption is printed and the sleep ends early.
        try 
        {
            Thread.sleep(time);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //不显示时暂停刷新
    protected void hideNotify() 
    {
        // Called by the platform when the canvas leaves the screen; run() stops repainting until
        // showNotify sets the flag again.
        visible = false;
    }

    //回到屏幕显示时恢复刷新
    protected void showNotify() 
    {
        visible = true;
    }
}
