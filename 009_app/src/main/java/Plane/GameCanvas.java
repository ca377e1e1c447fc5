/*
 * Runs a fixed 240x320 canvas whose own thread requests a repaint about every 50 ms and steps the
 * shared animation counters. paint and keyPressed both branch on currentState and hand work to a
 * screen object (menu, stage, paged text, sound options) that is built lazily the first time that
 * state is painted. The sound flag is kept as one boolean in record 1 of the "plane_data" record
 * store. Music runs through the five midiPlayers slots, which are started and stopped as the
 * canvas is shown, hidden or paused. loadImages fills gameSprites and the other sprite fields, and
 * releaseResources relies on that having run.
 */
package Plane;

import app.core.HighScoreStore;
import app.core.Sprite;

import app.screen.MenuScreen;
import app.screen.MidiPlayer;
import app.screen.PagedText;
import app.screen.SoundOptionsScreen;
import app.screen.StageScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布类
 * 负责游戏的主循环、画面渲染、输入处理、菜单管理等功能
 */
public class GameCanvas extends Canvas implements Runnable
{
    private Thread gameThread = null;           // 游戏线程
    private MIDlet midlet;                          // MIDlet实例
    private RecordStore recordStore = null;         // 记录存储器
    public String[] menuItems = { "开始游戏", "继续游戏", "地狱模式", "天堂模式", "排行榜", "英雄榜", "声音设置", "游戏帮助", "客服信息", "退出游戏" };  // 主菜单项
    private String storyText = "   牢狱般的天空,终究会有人来打破.破除敌人的空中封锁,只有靠新型的天狱战机。自由变换属性,还有异常强大的火力,你还等什么呢?武器有两种：主枪，有弹药限制；超级武器，威力惊人。主枪吃到宝物后可升级两次。游戏中右键呼出主菜单。数字键2、4、6、8或方向键控制飞机移动。数字键1键为主枪发射开关，数字3键：飞机变色转换机体，此时可将同属性敌机的子弹转化自己的子弹，5键或中间确认键发射超级武器。通过第二关后还会出现英雄榜和两种隐秘的游戏模式：地狱模式和天堂模式。";  // 游戏背景故事
    private String infoText = "    \n     \n    \n发行商：示例工作室\n客服电话：\n(010)55500000\n客服信箱：\nsupport@publisher.example ";   // 客服信息文本

    /**
     * Runs through 80 to 85 and goes up once per loop pass; run sets it back to 80 when it reaches
     * 86, so it repeats every six passes, about 300 ms.
     */
    public int bgAnimTick = 80;                     // 背景动画计时（范围：80-85）
    /**
     * Holds only 90 or 91; it goes up once every fourth loop pass, so each value lasts about 200
     * ms.
     */
    public int planeAnimTick = 90;                  // 飞机动画计时（范围：90-91）
    /**
     * Counts loop passes from 0 to 3; on the pass that makes it 4, run advances planeAnimTick and
     * sets this back to 0.
     */
    public int frameCounter = 0;                    // 帧计数器
    /**
     * Together with screenHeight, this gives the area that drawRankingScreen fills and clips to.
     */
    public final int screenWidth = 240;             // 屏幕宽度
    public final int screenHeight = 320;            // 屏幕高度
    
    // 页面状态常量
    public final int stateIntro = 0;               // 开始页
    public final int stateGame = 1;                // 游戏页
    public final int stateIntroAlt = 2;            // 由开始页处理
    public final int stateExtra = 3;               // 由开始页处理
    public final int stateRanking = 4;             // 排行榜页
    public final int stateHeroRanking = 5;          // 英雄榜页
    public final int stateSettings = 6;             // 声音设置页
    public final int stateHelp = 7;                // 游戏帮助页
    public final int stateService = 8;              // 客服信息页
    public final int stateExit = 9;                // 退出程序
    public final int stateIntroAlt2 = 10;
    public final int stateExtraAlt = 11;            // 由游戏页处理
    
    public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);  // 小字体
    public final int colorRed = 16711680;          // 红色
    public final int colorYellow = 16247315;       // 黄色
    public final int colorWhite = 16777215;        // 白色
    public final int zeroValue = 0;                // 零值
    /**
     * Computed when the object is built from smallFont, so smallFont has to stay declared above
     * it; otherwise it would still be null at this point.
     */
    public final int charWidthA = smallFont.charWidth('a') * 2;    // 两个字符'a'的宽度
    public byte introPhase = 0;                  // 开始页阶段
    public byte gamePhase = 1;                   // 游戏状态阶段
    public int currentState = 0;                   // 当前页面状态
    /**
     * handleBack copies this into currentState when a ranking page is left with key code -7.
     */
    public int returnState = 0;                    // 返回页面状态
    public int currentStage = 0;                   // 当前关卡的脚本和图片组（0或1）
    public boolean paused = false;                  // 游戏是否暂停
    /**
     * Read from the record store by loadSettings; it stays false if the store or its record cannot
     * be read.
     */
    public boolean soundOn = false;                 // 音效是否开启（在loadSettings中初始化）
    public int[] keyCodesBuffer = new int[] { 0, 0, 2 };  // 缓冲区
    public int selectedIndex = 0;                  // 菜单选中索引
    /**
     * The four held flags are set and cleared only while gameScreen exists, and showNotify clears
     * all four.
     */
    public boolean upHeld = false;                  // 上方向键是否按下
    public boolean downHeld = false;                // 下方向键是否按下
    public boolean leftHeld = false;                // 左方向键是否按下
    public boolean rightHeld = false;               // 右方向键是否按下
    /**
     * If this is greater than the lowest stored score and suspended is false, painting a ranking
     * page switches the display to PlaneMIDlet.engine.
     */
    public int bestScore = 0;                      // 最高得分记录
    /**
     * Guards every music start and stop in this class, including the stop loops in hideNotify and
     * releaseResources.
     */
    public boolean musicEnabled = true;             // 音乐是否启用
    public boolean suspended = false;               // 游戏是否被暂停到菜单（右软键）
    public MenuScreen introScreen = null;          // 开始页实例
    public StageScreen gameScreen = null;          // 游戏页实例
    public PagedText textScreen = null;            // 文本页实例
    public SoundOptionsScreen settingsScreen = null;  // 声音设置页实例
    public HighScoreStore rankings = null;          // 排行榜数据
    /**
     * loadImages fills this by fixed index; any slot it does not assign stays null.
     */
    public Sprite[] gameSprites = new Sprite[100];  // 游戏图片数组
    public String[] rankNumbers = { "一", "二", "三", "四", "五" };  // 排名数字
    /**
     * Static and shared: while paused, each star key (code 42) adds one, and the hash key (code
     * 35) sets it back to 0. For example, four stars and then a hash toggle showHitboxes; five
     * stars and then a hash only reset the count.
     */
    public static int soundIndex = 0;               // 暂停时按*键的计数
    public static boolean showHitboxes = false;     // 隐藏开关（暂停时按四次*后按#切换）
    /**
     * Becomes true only after every load in loadImages succeeds.
     */
    public static boolean imagesLoaded = false;     // 图片是否已加载
    /**
     * When true, the next paint in a play state drops gameScreen and, in the same call, builds a
     * new StageScreen. That new stage is first updated and drawn on the following paint.
     */
    public static boolean resetGame = true;        // 是否重置游戏
    public Sprite[] planeImages = new Sprite[2];   // 飞机图片数组
    public Image tempImage = null;                 // 临时图片对象
    public Image logoImage = null;                  // Logo图片
    public Sprite arrowSprite = null;               // 箭头精灵
    public Image planeBackImage = null;
    public Sprite weaponSprite = null;
    public Sprite weaponSpriteSheet = null;         // 武器精灵表
    public Image backgroundImage = null;            // 背景图片
    
    /**
     * 构造函数 - 初始化游戏画布
     * @param midlet MIDlet实例
     */
    public GameCanvas(MIDlet midlet)
    {
        // The array is created before anything else touches it; slots stay null until showNotify,
        // a resume from pause, or loadImages fills them.
        midiPlayers = new MidiPlayer[5];
        setFullScreenMode(true);
        this.midlet = midlet;
        gameThread = new Thread(this);
        gameThread.setPriority(Thread.MAX_PRIORITY);
        // The saved sound flag is read before the thread starts, so the first frames already see
        // it.
        loadSettings();  // 加载音效设置
        introScreen = new MenuScreen(this);  // 创建开始页实例
        // The thread starts last, so the first repaint finds introScreen already built.
        gameThread.start();
    }
    
    /**
     * 按键按下事件处理
     * @param keyCode 按键码
     */
    protected void keyPressed(int keyCode)
    {
        // Key codes -6 and -7 are kept as they are instead of going through getGameAction, so they
        // can never match the direction checks at the end of this method.
        int gameAction = 0;
        if (keyCode == -6) { gameAction = -6; } else if (keyCode == -7) { gameAction = -7; } else { gameAction = getGameAction(keyCode); }
        switch (currentState)
        {
            case 0:
            case 2:
            case 3:
                if (introScreen != null) introScreen.handleKey(keyCode);
                break;
            case stateGame:
            case stateExtraAlt:
                if (gameScreen != null)
                {
                    // Key -6 flips pause. Pausing shows the pause message and pauses track 0 when
                    // stageNumber is 0, or track 1 otherwise; resuming clears the message and
                    // loops the matching track, creating its player if needed.
                    if (keyCode == -6)
                    {
                        paused = !paused;
                        if (paused)
                        {
                            gameScreen.message = new StringBuffer("游戏暂停");
                            MidiPlayer track = midiPlayers[StageScreen.stageNumber == 0 ? 0 : 1];
                            if (track != null) track.pause();
                        }
                        else
                        {
                            gameScreen.message = null;
                            if (musicEnabled)
                            {
                                if (StageScreen.stageNumber == 0)
                                {
                                    if (midiPlayers[0] == null) midiPlayers[0] = new MidiPlayer("/sound/MissionI.mid");
                                    midiPlayers[0].play(-1);
                                }
                                else
                                {
                                    if (midiPlayers[1] == null) midiPlayers[1] = new MidiPlayer("/sound/MissionII.mid");
                                    midiPlayers[1].play(-1);
                                }
                            }
                        }
                    }
                    // The check runs after the toggle, so the press that pauses is not passed on
                    // to the stage, but the press that resumes is passed to onKeyPressed.
                    if (paused)
                    {
                        if (keyCode == 42) { soundIndex++; }
                        else if (keyCode == 35)
                        {
                            if (soundIndex == 4) { showHitboxes = !showHitboxes; }
                            soundIndex = 0;
                        }
                    }
                    if (!paused) gameScreen.onKeyPressed(keyCode);
                }
                break;
            case stateRanking:
            case stateHeroRanking:
                handleBack(keyCode);
                break;
            case stateSettings:
                if (settingsScreen != null) settingsScreen.handleKey(keyCode);
                break;
            case stateHelp:
            case stateService:
                if (textScreen != null) textScreen.handleKey(keyCode);
                break;
        }
        // Directions are matched with the MIDP game actions UP=1, LEFT=2, RIGHT=5 and DOWN=6. They
        // are recorded in any state once a stage exists, including the menu states.
        if (gameScreen != null)
        {
            if (gameAction == 2) leftHeld = true;
            if (gameAction == 5) rightHeld = true;
            if (gameAction == 1) upHeld = true;
            if (gameAction == 6) downHeld = true;
        }
    }
    
    /**
     * 按键释放事件处理
     * @param keyCode 按键码
     */
    protected void keyReleased(int keyCode)
    {
        // Every key code goes through getGameAction here, soft-key codes included, unlike
        // keyPressed.
        int gameAction = getGameAction(keyCode);
        if (gameScreen != null)
        {
            if (gameAction == 2) leftHeld = false;
            if (gameAction == 5) rightHeld = false;
            if (gameAction == 1) upHeld = false;
            if (gameAction == 6) downHeld = false;
        }
    }
    
    /**
     * 绘制画面 - 根据当前状态绘制相应界面
     * @param graphics 图形上下文
     */
    public void paint(Graphics graphics)
    {
        switch (currentState)
        {
            case 0:
            case 2:
            case 3:
                // If introScreen is missing, this frame only builds it; drawing starts on the next
                // paint.
                if (introScreen != null) { introScreen.paintMenu(graphics); }
                else { introScreen = new MenuScreen(this); }
                break;
                
            case stateGame:
            case stateExtraAlt:
                if (resetGame) { gameScreen = null; resetGame = false; }
                // The stage logic moves forward only here in paint, once per repaint, and not
                // while paused; a paused stage is still drawn.
                if (gameScreen != null)
                {
                    if (!paused) { gameScreen.update(); }
                    gameScreen.render(graphics);
                }
                else { gameScreen = new StageScreen(this); paused = false; }
                break;
                
            case stateRanking:
                // The ranking and hero pages share the one rankings field, opened on the "sort" or
                // "hero" store; handleBack closes it and sets it to null so the next visit opens
                // again.
                if (rankings == null) rankings = new HighScoreStore("sort");
                // With a score above the current lowest entry and suspended unset, the display is
                // switched away from this canvas before the table is drawn.
                if (!suspended && bestScore > rankings.getLowestScore())
                {
                    Display.getDisplay(midlet).setCurrent(PlaneMIDlet.engine);
                }
                // Still draws the table on this canvas even after the display has been switched.
                drawRankingScreen(graphics, "排行榜");
                break;
                
            case stateHeroRanking:
                if (rankings == null) rankings = new HighScoreStore("hero");
                if (!suspended && bestScore > rankings.getLowestScore())
                {
                    Display.getDisplay(midlet).setCurrent(PlaneMIDlet.engine);
                }
                drawRankingScreen(graphics, "英雄榜");
                break;
                
            case stateSettings:
                if (settingsScreen == null) settingsScreen = new SoundOptionsScreen(this);
                settingsScreen.paintOptions(graphics);
                break;
                
            case stateHelp:
                // Help and service share textScreen, and each builds it only when it is null, with
                // the full 240x320 size and smallFont.
                if (textScreen == null) textScreen = new PagedText(storyText, smallFont, 240, 320, this);
                textScreen.paintPage(graphics);
                break;
                
            case stateService:
                if (textScreen == null) textScreen = new PagedText(infoText, smallFont, 240, 320, this);
                textScreen.paintPage(graphics);
                break;
                
            case stateExit:
                // Reaching this state in paint makes the program quit through PlaneMIDlet.quit.
                PlaneMIDlet.quit();
                break;
                
            default:break;
        }
    }
    
    /**
     * 运行 - 游戏主循环
     */
    public void run()
    {
        try
        {
            while (true)
            {
                // repaint only queues a paint on the UI thread, so the 50 ms sleep sets the frame
                // rate and the counters move forward between frames.
                repaint();
                Thread.sleep(50L);
                bgAnimTick++;
                frameCounter++;
                // frameCounter goes 1, 2, 3, 4; on 4 planeAnimTick goes up and frameCounter goes
                // back to 0.
                if (frameCounter > 3) { planeAnimTick++; frameCounter = 0; }
                if (planeAnimTick >= 92) planeAnimTick = 90;
                if (bgAnimTick >= 86) bgAnimTick = 80;
            }
        }
        catch (Exception e) { }
    }
    
    /**
     * 加载音效设置
     */
    private void loadSettings()
    {
        try
        {
            // With createIfNecessary false, a store that does not exist throws, and the catch
            // leaves soundOn false.
            recordStore = RecordStore.openRecordStore("plane_data", false);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Record 1 holds exactly one writeBoolean value, the same layout that saveSettings
            // writes.
            soundOn = dataInputStream.readBoolean();
            inputStream.close();
            dataInputStream.close();
        }
        catch (Exception e) { soundOn = false; }
        finally
        {
            // Runs on success and on failure alike, so a store that did open is closed and the
            // field goes back to null.
            if (recordStore != null) { try { recordStore.closeRecordStore(); } catch (Exception e) { } }
            recordStore = null;
        }
    }
    
    /**
     * 保存音效设置
     */
    public void saveSettings()
    {
        try
        {
            // The store is created if it is missing, so this call also handles the first save.
            recordStore = RecordStore.openRecordStore("plane_data", true);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            dataOutputStream.writeBoolean(soundOn);
            byte[] data = outputStream.toByteArray();
            // A store that already has records gets record 1 overwritten. An empty store gets one
            // record added, and MIDP gives the first record ID 1, which is the record loadSettings
            // reads.
            if (recordStore.getNumRecords() != 0) { recordStore.setRecord(1, data, 0, data.length); }
            else { recordStore.addRecord(data, 0, data.length); }
            dataOutputStream.close();
            outputStream.close();
            recordStore.closeRecordStore();
            recordStore = null;
            outputStream = null;
            dataOutputStream = null;
        }
        catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * 绘制换行文本 - 将长文本按宽度自动换行
     * @param graphics 图形上下文
     * @param text 要绘制的文本
     * @param x x坐标
     * @param y y坐标
     * @param maxWidth 最大宽度
     */
    public void drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth)
    {
        // Wraps one character at a time. The range [startIndex, endIndex) grows until its width
        // passes maxWidth; then the range minus its last character is drawn, and the next line
        // starts at that character. Lines are placed at x+6 and y+4 plus one font height per line.
        Font font = graphics.getFont();
        int fontHeight = font.getHeight();
        int lineCount = 0;
        int startIndex = 0;
        int endIndex = 1;
        String substring = "";
        while (endIndex <= text.length())
        {
            // Example: with maxWidth 20 and characters 6 wide, "abcdefg" gives "abc", then "def"
            // from the loop; then "g" is drawn after the loop ends.
            if (font.stringWidth(text.substring(startIndex, endIndex)) > maxWidth)
            {
                graphics.drawString(text.substring(startIndex, endIndex - 1), x + 6, y + 4 + lineCount * fontHeight, Graphics.TOP | Graphics.LEFT);
                startIndex = endIndex - 1;
                // endIndex is set back to startIndex; the empty range then measures 0, so the next
                // pass only moves endIndex forward again.
                endIndex = startIndex;
                lineCount++;
            }
            else { endIndex++; }
        }
        // After the loop endIndex is text.length()+1, so this draws the rest of the text; empty
        // text skips the loop and draws an empty string.
        graphics.drawString(text.substring(startIndex, endIndex - 1), x + 6, y + 4 + lineCount * fontHeight, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * 绘制排行榜界面
     * @param graphics 图形上下文
     * @param title 标题
     */
    public void drawRankingScreen(Graphics graphics, String title)
    {
        // Fills black, then draws in colorWhite.
        graphics.setColor(zeroValue);
        graphics.fillRect(zeroValue, zeroValue, screenWidth, screenHeight);
        graphics.setColor(colorWhite);
        graphics.setClip(zeroValue, zeroValue, screenWidth, screenHeight);
        // Expects rankings to be open with at least five names and scores; paint opens it before
        // calling this.
        rankings.sort();
        // The ints are MIDP's FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL. The title is anchored
        // HCENTER|TOP at x 120, the middle of the 240-wide screen.
        graphics.setFont(Font.getFont(0, 1, 8));
        graphics.drawString(title, 120, 2, 0x01 | 0x10);
        graphics.drawLine(5, 22, 235, 22);
        for (int i = 0; i < 5; i++)
        {
            // The five rows go at y 50, 70, 90, 110 and 130, using rankNumbers for the place
            // labels.
            graphics.drawString("第" + rankNumbers[i] + "名:  " + rankings.names[i] + "  " + rankings.scores[i], 2, 50 + i * 20, 0x10 | Graphics.LEFT);
        }
        // Anchored RIGHT|BOTTOM, so the label sits in the bottom-right corner at 238,318.
        graphics.drawString("返回", 238, 318, 0x08 | 0x20);
    }
    
    /**
     * 显示通知 - 游戏从后台恢复时调用
     */
    public void showNotify()
    {
        // A key released while the canvas was hidden may never reach keyReleased, so all four
        // direction flags are cleared here so the plane does not keep moving.
        leftHeld = false;
        upHeld = false;
        rightHeld = false;
        downHeld = false;
        if (musicEnabled)
        {
            // In play, music resumes only when not paused, and the track is picked by
            // StageScreen.stageNumber. Every other state plays the menu track.
            if (currentState == stateExtraAlt || currentState == stateGame)
            {
                if (!paused)
                {
                    if (StageScreen.stageNumber == 0)
                    {
                        if (midiPlayers[0] == null) midiPlayers[0] = new MidiPlayer("/sound/MissionI.mid");
                        midiPlayers[0].play(-1);
                    }
                    else
                    {
                        if (midiPlayers[1] == null) midiPlayers[1] = new MidiPlayer("/sound/MissionII.mid");
                        midiPlayers[1].play(-1);
                    }
                }
            }
            else
            {
                if (midiPlayers[2] == null) midiPlayers[2] = new MidiPlayer("/sound/Menu.mid");
                midiPlayers[2].play(-1);
            }
        }
    }
    
    /**
     * 隐藏通知 - 游戏切换到后台时调用
     */
    public void hideNotify()
    {
        if (musicEnabled)
        {
            // Calls stop on all five slots without null checks, so every slot needs a player
            // first; loadImages fills all five.
            for (int i = 0; i < 5; i++) { midiPlayers[i].stop(); }
        }
    }
    
    /**
     * 处理返回按键
     * @param keyCode 按键码
     */
    private void handleBack(int keyCode)
    {
        // Only key code -7 leaves the page. The store is closed and set to null so the next
        // ranking page reopens the store its state calls for.
        if (keyCode == -7)
        {
            currentState = returnState;
            rankings.close();
            rankings = null;
        }
    }
    
    /**
     * 释放资源
     */
    public void releaseResources()
    {
        // Expects loadImages to have run: both planeImages slots, weaponSpriteSheet, arrowSprite
        // and all five midiPlayers slots (when music is on) are used without null checks.
        if (musicEnabled) { for (int i = 0; i < 5; i++) { midiPlayers[i].stop(); } }
        gameThread = null;
        midlet = null;
        recordStore = null;
        menuItems = null;
        storyText = null;
        infoText = null;
        smallFont = null;
        keyCodesBuffer = null;
        introScreen = null;
        gameScreen = null;
        textScreen = null;
        settingsScreen = null;
        rankings = null;
        // Only slots 11 to 17 are released; the other gameSprites entries are dropped with the
        // array.
        for (int i = 11; i < 18; i++) { if (gameSprites[i] != null) gameSprites[i].release(); gameSprites[i] = null; }
        for (int i = 0; i < 2; i++) { planeImages[i].release(); planeImages[i] = null; }
        gameSprites = null;
        planeImages = null;
        planeBackImage = null;
        weaponSpriteSheet.release();
        weaponSpriteSheet = null;
        backgroundImage = null;
        logoImage = null;
        arrowSprite.release();
        arrowSprite = null;
    }

    /**
     * 加载游戏图片 - 加载游戏所需的所有图片和音效
     */
    public void loadImages() 
    {
        try 
        {
            // Each sheet is cut into equal frames. Width divided by 3 gives three frames side by
            // side, and width divided by 2 gives two; fblood and number are instead cut across
            // their height, into 3 and 10 rows.
            logoImage = Image.createImage("/pic/logo.png");
            gameSprites[90] = Sprite.createFromPath("/pic/rain1.png");
            gameSprites[91] = Sprite.createFromPath("/pic/rain2.png");
            tempImage = Image.createImage("/pic/arrow.png");
            // tempImage is reused for each sheet and set to null when loading finishes.
            arrowSprite = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/weapon.png");
            weaponSpriteSheet = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 7, tempImage.getHeight());
            backgroundImage = Image.createImage("/pic/planeback.png");
            tempImage = Image.createImage("/pic/plane.png");
            gameSprites[0] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            tempImage = Image.createImage("/pic/planes.png");
            planeImages[0] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            tempImage = Image.createImage("/pic/plugin.png");
            gameSprites[1] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            tempImage = Image.createImage("/pic/plugins.png");
            planeImages[1] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            tempImage = Image.createImage("/pic/boss1.png");
            gameSprites[2] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/boss2.png");
            gameSprites[3] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/bosss.png");
            gameSprites[31] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/gameback.png");
            gameSprites[5] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/award.png");
            gameSprites[6] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/super0_0.png");
            gameSprites[7] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            tempImage = Image.createImage("/pic/super2.png");
            gameSprites[10] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/bullet0_0.png");
            gameSprites[11] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            tempImage = Image.createImage("/pic/bullet1_1b.png");
            gameSprites[15] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            gameSprites[16] = Sprite.createFromPath("/pic/bullet1_1c.png");
            gameSprites[18] = Sprite.createFromPath("/pic/ebullet0.png");
            gameSprites[19] = Sprite.createFromPath("/pic/ebullet1.png");
            gameSprites[20] = Sprite.createFromPath("/pic/ebullet2.png");
            gameSprites[21] = Sprite.createFromPath("/pic/eplane1.png");
            gameSprites[22] = Sprite.createFromPath("/pic/eplane2.png");
            gameSprites[23] = Sprite.createFromPath("/pic/eplane3.png");
            gameSprites[24] = Sprite.createFromPath("/pic/eplane4.png");
            gameSprites[25] = Sprite.createFromPath("/pic/eplane5.png");
            gameSprites[26] = Sprite.createFromPath("/pic/etank0.png");
            gameSprites[27] = Sprite.createFromPath("/pic/etank1.png");
            gameSprites[28] = Sprite.createFromPath("/pic/etank2.png");
            gameSprites[32] = Sprite.createFromPath("/pic/insurance.png");
            gameSprites[33] = Sprite.createFromPath("/pic/bblood.png");
            tempImage = Image.createImage("/pic/bfblood.png");
            gameSprites[34] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            gameSprites[35] = Sprite.createFromPath("/pic/blood.png");
            tempImage = Image.createImage("/pic/fblood.png");
            gameSprites[36] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth(), tempImage.getHeight() / 3);
            gameSprites[37] = Sprite.createFromPath("/pic/score.png");
            gameSprites[39] = Sprite.createFromPath("/pic/life.png");
            tempImage = Image.createImage("/pic/number.png");
            gameSprites[40] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth(), tempImage.getHeight() / 10);
            gameSprites[41] = Sprite.createFromPath("/pic/over.png");
            gameSprites[42] = Sprite.createFromPath("/pic/blast1.png");
            gameSprites[43] = Sprite.createFromPath("/pic/blast2.png");
            gameSprites[44] = Sprite.createFromPath("/pic/blast3.png");
            gameSprites[45] = Sprite.createFromPath("/pic/blast4.png");
            tempImage = Image.createImage("/pic/plane-b.png");
            gameSprites[46] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            tempImage = Image.createImage("/pic/boss1-b.png");
            gameSprites[47] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/boss2-b.png");
            gameSprites[48] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 2, tempImage.getHeight());
            tempImage = Image.createImage("/pic/bullet0_0-b.png");
            gameSprites[49] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            gameSprites[56] = Sprite.createFromPath("/pic/ebullet0-b.png");
            gameSprites[57] = Sprite.createFromPath("/pic/ebullet1-b.png");
            gameSprites[58] = Sprite.createFromPath("/pic/ebullet2-b.png");
            gameSprites[59] = Sprite.createFromPath("/pic/eplane1-b.png");
            gameSprites[60] = Sprite.createFromPath("/pic/eplane2-b.png");
            gameSprites[61] = Sprite.createFromPath("/pic/eplane3-b.png");
            gameSprites[62] = Sprite.createFromPath("/pic/eplane4-b.png");
            gameSprites[63] = Sprite.createFromPath("/pic/eplane5-b.png");
            gameSprites[64] = Sprite.createFromPath("/pic/etank0-b.png");
            gameSprites[65] = Sprite.createFromPath("/pic/etank1-b.png");
            gameSprites[66] = Sprite.createFromPath("/pic/etank2-b.png");
            tempImage = Image.createImage("/pic/super0_0-b.png");
            gameSprites[69] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            gameSprites[73] = Sprite.createFromPath("/pic/shot.png");
            gameSprites[74] = Sprite.createFromPath("/pic/dc.png");
            gameSprites[75] = Sprite.createFromPath("/pic/zda.png");
            gameSprites[76] = Sprite.createFromPath("/pic/zdb.png");
            tempImage = Image.createImage("/pic/plugin-b.png");
            gameSprites[77] = Sprite.createFromSheet(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), tempImage.getWidth() / 3, tempImage.getHeight());
            gameSprites[80] = Sprite.createFromPath("/pic/1.png");
            gameSprites[81] = Sprite.createFromPath("/pic/2.png");
            gameSprites[82] = Sprite.createFromPath("/pic/3.png");
            gameSprites[83] = Sprite.createFromPath("/pic/4.png");
            gameSprites[84] = Sprite.createFromPath("/pic/5.png");
            gameSprites[85] = Sprite.createFromPath("/pic/6.png");
            // New players are put into all five slots here, replacing any that showNotify or an
            // unpause created earlier.
            midiPlayers[0] = new MidiPlayer("/sound/MissionI.mid");
            midiPlayers[1] = new MidiPlayer("/sound/MissionII.mid");
            midiPlayers[2] = new MidiPlayer("/sound/Menu.mid");
            midiPlayers[3] = new MidiPlayer("/sound/Victory.mid");
            midiPlayers[4] = new MidiPlayer("/sound/Lose.mid");
            tempImage = null;
            // Stays false if an IOException stops loading; slots after the failing image then stay
            // null.
            imagesLoaded = true;
            System.out.println("have load image!!!!!!!!");
            // Asks the VM to collect the now-unused temporary images once loading is done.
            Runtime.getRuntime().gc();
        }
        catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Slot 0 plays stage 0, slot 1 the other stages, slot 2 the menu; loadImages also fills slot 3
     * with Victory.mid and slot 4 with Lose.mid.
     */
    public MidiPlayer[] midiPlayers;  // 背景音乐播放器
    public Image unusedImage;
    public Image unusedImage2;
    public Image unusedImage3;
}
