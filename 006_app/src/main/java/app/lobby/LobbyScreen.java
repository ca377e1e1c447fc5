/*
 * A lobby client built on one canvas that draws the offline menu, the room list and the table list
 * itself. Once a table is opened it hands drawing, keys, pointer, ticks and game messages to a
 * board subclass kept in gameScreen. Almost all state is static and shared between lobby and
 * board, and gameState selects what paint and handleKey do. Server replies come in through
 * handleMessage, which splits them and dispatches each by status code. A once-a-second timer
 * drives countdowns, bubbles and toasts through tick, and every path finishes with repaintScreen.
 * Open overlays (loading box, text page, popup, dialog, toast) are painted over the screen and
 * claim keys before it.
 */
package app.lobby;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The lobby canvas: the only Displayable shown, and the base class of every board.
 * The lobby canvas holds the current board in gameScreen and hands it paint, keys, pointer,
 * ticks and the game messages.
 *
 * Lobby messages (client to server): 31&room= enter room, 32&table=&seat= sit, 34&table= watch,
 * 35 leave the table, 36 ready, 50&text= chat. Server to client: 27&uname=&rooms=&types= lobby,
 * 31&room=&t= tables (seat names a:b, tables split by ';'), 32&table=&seat=&type= seated (table -1 =
 * refused, msg=), 34&table=&type= watching, 33&n0=&i0=&n1=&i1=&s0=&s1= seats of the table,
 * 200&type=&myTurn=&zhuang=&ChuPaiMaxDelay=&curstageno= game start (Go also X, Y), 25&type=... game
 * restore, 201..205 board messages, 50&seat=&from=&text= chat, 42&f=id:name;... features,
 * 44&title=&hint=&msg= input request. Several messages in one reply are joined by '|'.
 */
public class LobbyScreen extends BaseCanvas {

    /** -600 offline menu, -5 lobby, -6 room, -2 seated, -4 after result, 60/99-104 board states */
    public static int gameState = -600;
    /** current board, null in the lobby */
    public static LobbyScreen gameScreen;
    /**
     * Set in openTable when the table was entered with seat < 0, i.e. by message 34. While a game
     * runs, a spectator's keys reach no board.
     */
    public static boolean isSpectating;
    /**
     * Seconds left, lowered by tick and stopping at 0; -1 means no countdown. Hitting 0 while
     * loadingStage > 0 aborts the connection.
     */
    public static int countdown = -1;
    public static int countdownMax = 30;
    /**
     * Above 0 while connecting: paint shows the step box and handleKey accepts only the right soft
     * key.
     */
    public static int loadingStage;
    public static String loadingText;
    /**
     * -1 when not playing; spectators are set back to -1 after onShow and after each game start.
     */
    public static int mySeat = -1;
    /**
     * The seat that drawSeatHeadBox frames in red; -1 marks none.
     */
    public static int selectedIndex = -1;
    public static int seatsPerTable = 2;
    /**
     * The seat arrays are sized for two seats, while openTable takes seatsPerTable from
     * GameConfig.mode.
     */
    public static int[] seatImgs = {-1, -1};
    public static String[] seatNames = {"", ""};
    public static int[] seatScores = new int[2];
    /**
     * The head image holds 8 avatars side by side, so one avatar is headW / 8 wide. The default is
     * 8 × 16, and initGame takes the real size from the image.
     */
    public static int headW = 8 * 16;
    public static int headH = 16;
    public static Image headImage;
    /**
     * The menu button's rectangle, set by loadMenuIcon at the bottom left; onPointer opens the
     * menu on taps inside it.
     */
    public static int menuX, menuY, menuW, menuH;
    public static Image menuImage;
    /** resource folder of the board images */
    public static String imageFolder = "/u/images/";
    /** text of the waiting box at the table */
    public static String statusText = "";
    /** speech bubble beside a seat: line count, lines 1-3, seat, lifetime in ticks */
    public static int bubbleLineCount;
    public static String bubbleLine1, bubbleLine2, bubbleLine3;
    public static int bubbleSeat = -1;
    public static int bubbleTicks;
    public static int savedSel;
    /**
     * Index into themes; theme() falls back to 0 for any value out of range.
     */
    public static int themeIndex;
    public static String userName = "";
    public static int uiVersion = 1;
    public static int gameId, bishaiFlag, gameLimit;
    /**
     * Rows of {id, name} from message 42. While it is null, the feature item is left out of the
     * menu.
     */
    public static String[][] featureItems;
    public static int selectedItem;

    static Image logoImage, mainImage, tableImage;
    /**
     * Created once in initGame and cancelled only by the exit command.
     */
    static Timer timer;
    /**
     * menuCommand matches these exact strings, so renaming an item means changing the matching
     * branch there too.
     */
    static String[] menuItems = {"开始游戏", "用户注册", "设置", "帮助", "退出"};
    static int menuIndex;
    /**
     * roomNames and roomTypes come from message 27 as parallel lists.
     */
    static String[] roomNames = new String[0];
    static int[] roomTypes = new int[0];
    static int roomIndex, currentRoom;
    /**
     * One {seat 0 name, seat 1 name} pair per table, from message 31; an empty name is a free
     * seat.
     */
    static String[][] tables = new String[0][];
    /**
     * tableIndex and seatIndex are the list cursor; currentTable stays -1 while no table is open.
     */
    static int tableIndex, seatIndex, currentTable = -1, gameType;
    /**
     * A non-null dialogText means a dialog is open; any key closes it.
     */
    static String dialogTitle, dialogText;
    /**
     * A non-null popupItems means the popup menu is open.
     */
    static String[] popupItems;
    static int popupIndex;
    static Vector pageLines;
    static int pageTop;
    /**
     * Every chat line sent or received, shown through the # key or the menu.
     */
    static Vector chatLog = new Vector();
    static String toast;
    static int toastTicks;
    /**
     * Set by a successful login and cleared by tick once the connection is idle.
     */
    static boolean sessionWanted;
    static String[] phrases = {"你好！", "快点吧，等得花都谢了", "再来一局", "下得不错！", "不好意思，有事先走了"};
    /**
     * Each theme is {background colour, accent colour}.
     */
    static final int[][] themes = {{0xC8F0C0, 0x2E7D32}, {0xE8D0F0, 0x6A1B9A}, {0xC8DCF8, 0x1565C0}};

    public LobbyScreen() {
    }

    // ---- hooks the boards override ----

    /** One-time setup of the lobby canvas: images, menu and the refresh timer. */
    public void initGame() {
        // imagePaths comes from BaseCanvas.
        logoImage = loadImage(imagePaths[0]);
        mainImage = loadImage(imagePaths[1]);
        tableImage = loadImage("/u/images/" + GameConfig.defaultImage);
        headImage = loadImage("/u/images/head.png");
        // The head image's size fixes the avatar cell size used by drawSeatHeadBox.
        if (headImage != null) {
            headW = headImage.getWidth();
            headH = headImage.getHeight();
        }
        // Only pointer devices get the on-screen menu button.
        if (hasPointer) loadMenuIcon();
        gameState = -600;
        // The timer is created only once, so calling initGame again does not add a second ticking
        // task. The first run comes after 1 s, then one every second.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RefreshTask(), 1000, 1000);
        }
    }

    /** Timer tick, once a second. */
    public void tick() {
        // The countdown stops at 0; a value of -1 is left untouched.
        if (countdown > 0) countdown--;
        // Connection timeout: the network is stopped and the user gets a dialog.
        if (loadingStage > 0 && countdown == 0 && network != null) {
            network.stop();
            loadingStage = 0;
            showDialog("连接失败", "连接超时，请稍后再试！");
        }
        // Acts once after login: it waits until no connection step runs and the network is closed
        // or is a ServerConnection. sessionWanted is cleared before the call.
        if (sessionWanted && loadingStage == 0 && network != null
                && (network.isClosed() || network instanceof ServerConnection)) {
            sessionWanted = false;
            getNetwork().showStatus("正在进入大厅...");
        }
        // gameScreen is read once, so the check and the call use the same board even if a message
        // drops it in between.
        LobbyScreen screen = gameScreen;
        if (screen != null) {
            if (gameState == -4) {
                // The post-result state -4 turns back into seated waiting on the next tick.
                gameState = -2;
                statusText = isSpectating ? "旁观中，等待开局" : "按5键开始";
            }
            screen.onTick();
        }
        // showBubble sets 3, and the ticks take it to 2, 1, then 0, where the lines are cleared,
        // so a bubble lasts about three seconds. A toast set to 2 lasts about two.
        if (bubbleTicks > 0) bubbleTicks--;
        if (bubbleTicks <= 0) bubbleLineCount = 0;
        if (toastTicks > 0 && --toastTicks == 0) toast = null;
        repaintScreen();
    }

    public int getTableIndex() {
        return 0;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /** Game start message. */
    protected void onMessage(QueryString q) {
    }

    /** In-game messages (25, 201-205). */
    public void onCustom(QueryString q) {
    }

    public void onAction(int keyCode, int gameAction) {
    }

    public void onPointerDrag(int x, int y) {
    }

    public void onTick() {
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * Leaving is allowed only while gameState is 0 or below, i.e. not during a running game;
     * boards may override this.
     */
    public boolean canExit() {
        return gameState <= 0;
    }

    // ---- painting ----

    protected void paint(Graphics g) {
        g.setFont(defaultFont);
        // The board draws only when it exists and a table is set; otherwise the lobby lists are
        // drawn.
        if (gameScreen != null && currentTable >= 0) {
            gameScreen.paintOverlay(g);
        } else {
            paintLobby(g);
        }
        int fh = defaultFont.getHeight();
        if (loadingStage > 0) {
            String s = loadingText == null ? "正在连接..." : loadingText;
            // The second line shows the step and, only while countdown > 0, the seconds left.
            String s2 = "第" + loadingStage + "步 " + (countdown > 0 ? countdown + "秒" : "");
            int w = Math.max(defaultFont.stringWidth(s), defaultFont.stringWidth(s2)) + 8;
            int x = (screenWidth - w) / 2;
            int y = (screenHeight - fh * 2) / 2 - 4;
            drawFrame(g, x, y, w, fh * 2 + 8);
            g.setColor(0);
            g.drawString(s, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
            g.drawString(s2, x + 4, y + 4 + fh, Graphics.TOP | Graphics.LEFT);
        }
        if (pageLines != null) {
            drawFrame(g, 2, 2, screenWidth - 4, screenHeight - 4);
            g.setColor(0);
            int y = 4;
            // Lines are drawn from pageTop down while a whole line still fits above the bottom
            // border.
            for (int i = pageTop; i < pageLines.size() && y + fh < screenHeight - 4; i++, y += fh) {
                g.drawString((String) pageLines.elementAt(i), 6, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (popupItems != null) {
            int w = 0;
            for (int i = 0; i < popupItems.length; i++) w = Math.max(w, defaultFont.stringWidth(popupItems[i]));
            w += 12;
            // The popup sits at the bottom left, 12 wider than its widest item and 8 taller than
            // its rows. onPointer uses the same geometry to find the tapped row.
            int h = popupItems.length * fh + 8;
            int x = 2;
            int y = screenHeight - h - 2;
            drawFrame(g, x, y, w, h);
            for (int i = 0; i < popupItems.length; i++) {
                if (i == popupIndex) {
                    g.setColor(themes[theme()][1]);
                    g.fillRect(x + 2, y + 4 + i * fh, w - 4, fh);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0);
                }
                g.drawString(popupItems[i], x + 6, y + 4 + i * fh, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (dialogText != null) {
            Vector lines = wrap(dialogText, screenWidth - 24);
            // The height covers the wrapped lines plus the title and the closing line: for 3 lines
            // and a 12-pixel font that is 5 × 12 + 8 = 68.
            int h = (lines.size() + 2) * fh + 8;
            int y = (screenHeight - h) / 2;
            drawFrame(g, 8, y, screenWidth - 16, h);
            g.setColor(themes[theme()][1]);
            g.drawString(dialogTitle, screenWidth / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString((String) lines.elementAt(i), 12, y + 4 + (i + 1) * fh, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("按任意键继续", screenWidth / 2, y + 4 + (lines.size() + 1) * fh, Graphics.TOP | Graphics.HCENTER);
        }
        if (toast != null) {
            int w = defaultFont.stringWidth(toast) + 8;
            drawFrame(g, (screenWidth - w) / 2, screenHeight / 3, w, fh + 4);
            g.setColor(0);
            g.drawString(toast, screenWidth / 2, screenHeight / 3 + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    final void paintLobby(Graphics g) {
        int fh = defaultFont.getHeight();
        g.setColor(themes[theme()][0]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The offline menu stacks the logo and the main image at the top and draws the menu list
        // right below them.
        if (gameState == -600) {
            int y = 4;
            if (logoImage != null) {
                g.drawImage(logoImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += logoImage.getHeight() + 2;
            }
            if (mainImage != null) {
                g.drawImage(mainImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += mainImage.getHeight() + 2;
            }
            drawList(g, menuItems, menuIndex, y);
            return;
        }
        String title;
        String[] items;
        int sel;
        if (gameState == -5) {
            title = userName + " 大厅";
            items = roomNames;
            sel = roomIndex;
        } else {
            // Falls back to an empty title when currentRoom is beyond the room list.
            title = roomNames.length > currentRoom ? roomNames[currentRoom] : "";
            items = new String[tables.length];
            for (int i = 0; i < tables.length; i++) {
                // Free seats get a placeholder, and '>' marks the chosen seat of the chosen table.
                String a = tables[i].length > 0 && tables[i][0].length() > 0 ? tables[i][0] : "[空]";
                String b = tables[i].length > 1 && tables[i][1].length() > 0 ? tables[i][1] : "[空]";
                items[i] = (i + 1) + "桌 " + (i == tableIndex && seatIndex == 0 ? ">" : "") + a
                        + " : " + (i == tableIndex && seatIndex == 1 ? ">" : "") + b;
            }
            sel = tableIndex;
        }
        g.setColor(themes[theme()][1]);
        g.fillRect(0, 0, screenWidth, fh + 4);
        g.setColor(0xFFFFFF);
        g.drawString(title, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        if (gameState == -6 && tableImage != null) {
            g.drawImage(tableImage, screenWidth - 2, fh + 6, Graphics.TOP | Graphics.RIGHT);
        }
        // onPointer maps taps with this same top, fh + 8, and with drawList's row height, so both
        // must change together.
        drawList(g, items, sel, fh + 8);
        g.setColor(0);
        g.drawString(gameState == -6 ? "5坐下 7旁观" : "5进入", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(gameState == -6 ? "返回" : "菜单", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    final void drawList(Graphics g, String[] items, int sel, int y) {
        // Each row is two pixels taller than the font.
        int fh = defaultFont.getHeight() + 2;
        for (int i = 0; i < items.length; i++) {
            if (i == sel) {
                g.setColor(themes[theme()][1]);
                g.fillRect(8, y + i * fh, screenWidth - 16, fh);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.drawString(items[i], screenWidth / 2, y + i * fh + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static final int theme() {
        return themeIndex >= 0 && themeIndex < themes.length ? themeIndex : 0;
    }

    /**
     * Breaks before a character that would make the line wider than width, and at '\n', which is
     * dropped. Two newlines in a row give an empty line, and empty text gives an empty Vector.
     */
    static final Vector wrap(String text, int width) {
        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || defaultFont.stringWidth(line.toString() + c) > width) {
                v.addElement(line.toString());
                line.setLength(0);
                if (c == '\n') continue;
            }
            line.append(c);
        }
        if (line.length() > 0) v.addElement(line.toString());
        return v;
    }

    // ---- keys and pointer ----

    protected void keyPressed(int key) {
        int action = 0;
        try {
            // MIDP's getGameAction throws for a code with no game action, so such keys keep action
            // 0.
            action = getGameAction(key);
        } catch (Exception e) {
        }
        // The keypad digits override the device mapping, so 2/4/6/8/5 always steer and confirm.
        if (key == KEY_NUM2) action = UP;
        if (key == KEY_NUM8) action = DOWN;
        if (key == KEY_NUM4) action = LEFT;
        if (key == KEY_NUM6) action = RIGHT;
        if (key == KEY_NUM5) action = FIRE;
        handleKey(key, action);
        repaintScreen();
    }

    final void handleKey(int key, int action) {
        // While connecting, every key is swallowed; only the right soft key does anything, and it
        // stops the network.
        if (loadingStage > 0) {
            if (key == rightSoftKey) {
                getNetwork().stop();
            }
            return;
        }
        if (dialogText != null) {
            dialogText = null;
            return;
        }
        // UP and DOWN scroll within the page's bounds, and any other key closes it.
        if (pageLines != null) {
            if (action == UP && pageTop > 0) pageTop--;
            else if (action == DOWN && pageTop < pageLines.size() - 1) pageTop++;
            else if (action != UP && action != DOWN) pageLines = null;
            return;
        }
        if (popupItems != null) {
            // Wraps around: UP on item 0 goes to the last item.
            if (action == UP) popupIndex = (popupIndex + popupItems.length - 1) % popupItems.length;
            else if (action == DOWN) popupIndex = (popupIndex + 1) % popupItems.length;
            else if (action == FIRE || key == leftSoftKey) {
                String item = popupItems[popupIndex];
                // The popup is cleared before the command runs, so it cannot cover a dialog or
                // screen that the command opens.
                popupItems = null;
                menuCommand(item);
            } else popupItems = null;
            return;
        }
        // Key 9 toggles sound in every state that no overlay covers.
        if (key == KEY_NUM9) {
            setSoundEnabled(!soundEnabled);
            showToast(soundEnabled ? "声音：开" : "声音：关");
            return;
        }
        if (gameState == -600) {
            if (action == UP) menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
            else if (action == DOWN) menuIndex = (menuIndex + 1) % menuItems.length;
            else if (action == FIRE || key == leftSoftKey) menuCommand(menuItems[menuIndex]);
            return;
        }
        // The star key always opens the menu, but the left soft key does so only in the lobby; on
        // a board it goes to the board.
        if (key == KEY_STAR || (key == leftSoftKey && gameScreen == null)) {
            openMenu();
            return;
        }
        if (key == KEY_POUND) {
            openPage(chatLog.size() == 0 ? "没有消息" : null, chatLog);
            return;
        }
        if (key == KEY_NUM0) {
            GameMidlet.display.setCurrent(new ChatForm());
            return;
        }
        if (gameState == -5) {
            if (action == UP && roomIndex > 0) roomIndex--;
            else if (action == DOWN && roomIndex < roomNames.length - 1) roomIndex++;
            else if (action == FIRE && roomIndex < roomNames.length) {
                currentRoom = roomIndex;
                // The state stays -5 until the server answers with 31, which dispatch turns into
                // -6.
                getNetwork().appendPending("31&room=" + roomIndex);
            } else if (key == rightSoftKey) openMenu();
            return;
        }
        if (gameState == -6 && currentTable < 0) {
            if (action == UP && tableIndex > 0) tableIndex--;
            else if (action == DOWN && tableIndex < tables.length - 1) tableIndex++;
            else if (action == LEFT || action == RIGHT) seatIndex = 1 - seatIndex;
            else if (action == FIRE && tableIndex < tables.length) {
                getNetwork().appendPending("32&table=" + tableIndex + "&seat=" + seatIndex);
            } else if (key == KEY_NUM7 && tableIndex < tables.length) {
                getNetwork().appendPending("34&table=" + tableIndex);
            } else if (key == rightSoftKey) gameState = -5;
            return;
        }
        if (gameScreen == null) return;
        if (key == rightSoftKey) {
            leaveTable();
            return;
        }
        if (gameState == -2) {
            // At the table before a game, FIRE sends ready (36); spectators cannot start one.
            if (action == FIRE && !isSpectating) {
                getNetwork().appendPending("36");
                statusText = "等待对手开始...";
            }
            return;
        }
        if (isSpectating && gameState > 0) return;
        gameScreen.onAction(key, action);
    }

    /** Pointer release: lobby lists and the menu button here, the rest to the board. */
    protected void onPointer(int x, int y) {
        // A tap acts as FIRE sent with key 0: it closes a dialog or page, and while loading
        // handleKey reacts to nothing but the right soft key.
        if (dialogText != null || pageLines != null || loadingStage > 0) {
            handleKey(0, FIRE);
        } else if (popupItems != null) {
            int fh = defaultFont.getHeight();
            // Popup rows start 4 below the popup's top, screenHeight - n*fh - 10. For a height of
            // 320, 5 items and fh 14, the top is 240, and a tap at y = 262 gives (262 - 240 - 4) /
            // 14 = row 1.
            int i = (y - (screenHeight - popupItems.length * fh - 10) - 4) / fh;
            if (i >= 0 && i < popupItems.length) {
                popupIndex = i;
                handleKey(0, FIRE);
            } else popupItems = null;
        } else if (gameScreen != null && currentTable >= 0) {
            // While seated and waiting, a tap outside the menu button means ready; every other tap
            // goes to the board.
            if (gameState == -2 && !inRect(x, y, menuX, menuY, menuW, menuH)) handleKey(0, FIRE);
            else gameScreen.onPointerDrag(x, y);
        } else if (inRect(x, y, menuX, menuY, menuW, menuH) && gameState != -600) {
            openMenu();
        } else {
            int fh = defaultFont.getHeight() + 2;
            // Mirrors paintLobby's layout: lists start at fh + 8, or below the logo and main image
            // on the offline menu.
            int top = defaultFont.getHeight() + 8;
            if (gameState == -600) {
                top = 4 + (logoImage == null ? 0 : logoImage.getHeight() + 2) + (mainImage == null ? 0 : mainImage.getHeight() + 2);
            }
            int i = (y - top) / fh;
            // Integer division rounds toward zero, so a tap a little above top would also give row
            // 0 without the y < top check.
            if (y < top || i < 0) return;
            if (gameState == -600 && i < menuItems.length) menuIndex = i;
            else if (gameState == -5 && i < roomNames.length) roomIndex = i;
            else if (gameState == -6 && i < tables.length) {
                tableIndex = i;
                // The left half of a table row picks seat 0 and the right half seat 1.
                seatIndex = x < screenWidth / 2 ? 0 : 1;
            } else return;
            // A tapped row is both selected and confirmed at once.
            handleKey(0, FIRE);
        }
        repaintScreen();
    }

    final void menuCommand(String item) {
        if (item.equals("开始游戏")) {
            GameMidlet.display.setCurrent(new AccountForm(0, "登录"));
        } else if (item.equals("用户注册")) {
            GameMidlet.display.setCurrent(new AccountForm(10, "用户注册"));
        } else if (item.equals("设置")) {
            GameMidlet.display.setCurrent(new AccountForm(9, "设置"));
        } else if (item.equals("帮助")) {
            openPage(GameConfig.helpText(), null);
        } else if (item.equals("退出")) {
            // Exiting flushes and stops the network, stops the tick timer, then ends the MIDlet.
            if (network != null) network.flushAndStop();
            timer.cancel();
            GameMidlet.instance.exitApp();
        } else if (item.equals("聊天")) {
            GameMidlet.display.setCurrent(new ChatForm());
        } else if (item.equals("消息记录")) {
            openPage(chatLog.size() == 0 ? "没有消息" : null, chatLog);
        } else if (item.equals("离开")) {
            leaveTable();
        } else if (item.equals("注销")) {
            // Logging out sends 10 and returns to the offline menu without waiting for a reply.
            getNetwork().appendPending("10");
            resetMenu();
        } else if (item.equals("功能") && featureItems != null) {
            String[] names = new String[featureItems.length];
            for (int i = 0; i < names.length; i++) names[i] = featureItems[i][1];
            openChoice("功能", names, 41);
        }
    }

    static final void leaveTable() {
        // Players cannot leave while their board's canExit is false; spectators can always leave.
        if (gameScreen != null && !isSpectating && !gameScreen.canExit()) {
            showDialog("提示", "对局中不能离开！");
            return;
        }
        // Leaving sends 35 and drops the board locally without waiting for the server.
        getNetwork().appendPending("35");
        dropBoard();
        gameState = -6;
    }

    static final void dropBoard() {
        // The board gets onHide before the reference is cleared, then all seat and game state is
        // reset.
        if (gameScreen != null) gameScreen.onHide();
        gameScreen = null;
        currentTable = -1;
        isSpectating = false;
        mySeat = -1;
        selectedIndex = -1;
        countdown = -1;
        bubbleLineCount = 0;
    }

    static final void openPage(String text, Vector lines) {
        // Pages the given Vector as a copy, so chats arriving while it is open do not change what
        // is scrolled; otherwise the text is wrapped to the screen.
        pageLines = lines != null ? copy(lines) : wrap(text, screenWidth - 12);
        pageTop = 0;
        repaintScreen();
    }

    static final Vector copy(Vector v) {
        Vector r = new Vector();
        for (int i = 0; i < v.size(); i++) r.addElement(v.elementAt(i));
        return r;
    }

    static final void showToast(String s) {
        toast = s;
        // Two ticks, so the toast shows for about two seconds.
        toastTicks = 2;
        repaintScreen();
    }

    /** A choice list on its own screen: 5 chat phrases, 41 features. */
    static final void openChoice(String title, String[] items, final int listId) {
        // IMPLICIT means a selection arrives as SELECT_COMMAND. List 5 sends the phrase; list 41
        // opens an input form for the chosen feature and returns, so closeDialog does not replace
        // that form. The back command falls through to closeDialog.
        final List list = new List(title, List.IMPLICIT, items, null);
        list.addCommand(new Command("返回", Command.BACK, 1));
        list.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                int i = list.getSelectedIndex();
                if (c == List.SELECT_COMMAND && i >= 0) {
                    if (listId == 5) {
                        sendChat(list.getString(i));
                    } else {
                        selectedItem = i;
                        GameMidlet.display.setCurrent(new InputForm(featureItems[i][1], "输入", "", TextField.ANY, 41));
                        return;
                    }
                }
                closeDialog(true);
            }
        });
        GameMidlet.display.setCurrent(list);
    }

    // ---- static helpers ----

    public static void repaintScreen() {
        if (GameMidlet.gameScreen != null) GameMidlet.gameScreen.repaint();
    }

    /** Splits a reply into its '|'-joined messages and handles each. */
    public static synchronized void handleMessage(String response) {
        if (response == null) return;
        Vector parts = splitString(response, '|');
        for (int i = 0; i < parts.size(); i++) {
            // Each part is dispatched alone. A part that throws, such as a table entry without
            // ':', is logged and the rest still run; "27&rooms=A,B|31&room=0&t=x:" handles 27,
            // then 31.
            try {
                dispatch(new QueryString((String) parts.elementAt(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        repaintScreen();
    }

    static final void dispatch(QueryString q) {
        int code = q.getStatus();
        switch (code) {
            case 0:
                break;
            case 1:
                // Registration reply: an uid means success, and it is stored and saved.
                if (q.getParam("uid").length() > 0) {
                    GameMidlet.userId = q.getParam("uid");
                    AccountForm.saveSettings();
                    showDialog("注册成功", "您的XO号是" + GameMidlet.userId + "，请牢记！现在可以登录了。");
                } else {
                    showDialog("注册失败", q.getParam("msg"));
                }
                break;
            case 2:
                // Login reply: on success tick then enters the lobby through sessionWanted.
                if ("1".equals(q.getParam("ok"))) {
                    userName = q.getParam("uname");
                    savedSel = q.getIntParam("imgidx");
                    AccountForm.saveSettings();
                    sessionWanted = true;
                } else {
                    showDialog("登录失败", q.getParam("msg"));
                }
                break;
            case 27:
                roomNames = toArray(splitString(q.getParam("rooms"), ','));
                Vector types = splitString(q.getParam("types"), ',');
                roomTypes = new int[types.size()];
                // Room types that are not numbers become 0 through parseInt.
                for (int i = 0; i < roomTypes.length; i++) roomTypes[i] = parseInt((String) types.elementAt(i));
                if (q.getParam("uname").length() > 0) userName = q.getParam("uname");
                // Entering the lobby drops any board that is still open.
                dropBoard();
                roomIndex = 0;
                gameState = -5;
                break;
            case 31:
                currentRoom = q.getIntParam("room");
                // "a:b;c:" gives the tables {a, b} and {c, ""}. An entry without ':' throws here,
                // which ends this message.
                Vector t = splitString(q.getParam("t"), ';');
                tables = new String[t.size()][];
                for (int i = 0; i < tables.length; i++) {
                    String s = (String) t.elementAt(i);
                    int c = s.indexOf(':');
                    tables[i] = new String[] {s.substring(0, c), s.substring(c + 1)};
                }
                // Keeps the cursor inside a shorter table list.
                if (tableIndex >= tables.length) tableIndex = 0;
                // Refreshes only move the room list to the table list; arriving while at a table
                // they leave the state alone.
                if (gameState == -5) gameState = -6;
                break;
            case 32:
            case 34:
                // A negative or missing table means the server refused; its msg is shown instead.
                if (q.getIntParam("table") < 0 || q.getParam("table").length() == 0) {
                    showDialog("提示", q.getParam("msg"));
                    break;
                }
                // Message 34 is watching, so it opens the table with seat -1.
                openTable(q, code == 34 ? -1 : q.getIntParam("seat"));
                break;
            case 33:
                for (int i = 0; i < seatsPerTable; i++) {
                    seatNames[i] = q.getParam("n" + i);
                    // A seat with an empty name gets no avatar (-1).
                    seatImgs[i] = seatNames[i].length() == 0 ? -1 : q.getIntParam("i" + i);
                }
                updateScores(q);
                break;
            case 200:
                if (gameScreen == null) break;
                // 102 is the running-game state.
                gameState = 102;
                bubbleLineCount = 0;
                // A player's seat comes from myTurn before onMessage, so the board sees it. A
                // spectator is set back to -1 after the board runs.
                if (!isSpectating) mySeat = q.getIntParam("myTurn");
                gameScreen.onMessage(q);
                if (isSpectating) mySeat = -1;
                break;
            case 25:
                if (gameScreen == null) {
                    // A restore without an open board first builds a 32-style message to open the
                    // table at the seat in myTurn, then passes the restore to the new board.
                    QueryString open = new QueryString("32&type=" + q.getParam("type") + "&table=" + q.getParam("table"));
                    openTable(open, q.getIntParam("myTurn"));
                }
                if (gameScreen != null) gameScreen.onCustom(q);
                break;
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
                if (gameScreen != null) gameScreen.onCustom(q);
                // A board without a 205 handler still ends the game (the other player left).
                if (code == 205 && gameState == 102 && !isSpectating) {
                    updateScores(q);
                    // The winner's idx decides between -103 and -104. Both are negative, so
                    // canExit lets the player leave.
                    gameState = q.getIntParam("idx") == mySeat ? -103 : -104;
                    selectedIndex = -1;
                    countdown = -1;
                }
                break;
            case 42:
                // Features come as "id:name;id:name", split the same way as the tables.
                Vector f = splitString(q.getParam("f"), ';');
                featureItems = new String[f.size()][];
                for (int i = 0; i < featureItems.length; i++) {
                    String s = (String) f.elementAt(i);
                    int c = s.indexOf(':');
                    featureItems[i] = new String[] {s.substring(0, c), s.substring(c + 1)};
                }
                break;
            case 44:
                // The server asks for input with its own title, hint and text, using form id 43.
                GameMidlet.display.setCurrent(new InputForm(q.getParam("title"), q.getParam("hint"), q.getParam("msg"), TextField.ANY, 43));
                break;
            case 50:
                // A message without a seat comes from outside the table and is shown as a toast.
                receiveChat(q.getIntParam("seat"), q.getParam("seat").length() == 0, q.getParam("from"), q.getParam("text"));
                break;
        }
    }

    static final void openTable(QueryString q, int seat) {
        gameType = q.getIntParam("type");
        currentTable = q.getIntParam("table");
        // GameConfig.createGame returns null for a type it has no board for; the client then stays
        // where it was, with no table.
        LobbyScreen board = GameConfig.createGame(gameType);
        if (board == null) {
            currentTable = -1;
            return;
        }
        // The previous board is hidden before the new one replaces it.
        if (gameScreen != null) gameScreen.onHide();
        isSpectating = seat < 0;
        // During onShow a spectator has mySeat 0; afterwards it is set back to -1.
        mySeat = isSpectating ? 0 : seat;
        seatsPerTable = GameConfig.mode;
        gameScreen = board;
        if (hasPointer) loadMenuIcon();
        board.onShow();
        if (isSpectating) mySeat = -1;
        gameState = -2;
        statusText = isSpectating ? "旁观中，等待开局" : "按5键开始";
    }

    static final void receiveChat(int seat, boolean noSeat, String from, String text) {
        chatLog.addElement(from + ": " + text);
        // A bubble is shown only when a board is open and the seat is a valid one at the table;
        // otherwise the line becomes a toast.
        if (gameScreen != null && !noSeat && seat >= 0 && seat < seatsPerTable) {
            showBubble(seat, 1, text, null, null);
        } else {
            showToast(from + ": " + text);
        }
        playSound(1);
    }

    /** A speech bubble of up to three lines beside a seat, shown for three ticks. */
    public static final void showBubble(int seat, int lineCount, String line1, String line2, String line3) {
        bubbleLineCount = lineCount;
        bubbleLine1 = line1;
        bubbleLine2 = line2;
        bubbleLine3 = line3;
        bubbleSeat = seat;
        bubbleTicks = 3;
    }

    static final String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public static void showDialog(String title, String text) {
        dialogTitle = title;
        dialogText = text == null ? "" : text;
        // Brings the canvas back in front of any form, so the dialog can be seen.
        if (GameMidlet.display != null) GameMidlet.display.setCurrent(GameMidlet.gameScreen);
        playSound(3);
        repaintScreen();
    }

    public static void showAlert(String title, String text) {
        showDialog(title, text);
    }

    /** Back to the offline main menu after the session ended. */
    public static void resetMenu() {
        dropBoard();
        gameState = -600;
        menuIndex = 0;
        popupItems = null;
        repaintScreen();
    }

    /** Back from an account or settings form to the menu. */
    public static void logout() {
        GameMidlet.display.setCurrent(GameMidlet.gameScreen);
        repaintScreen();
    }

    public static void closeDialog(boolean repaint) {
        GameMidlet.display.setCurrent(GameMidlet.gameScreen);
        if (repaint) repaintScreen();
    }

    public static void openList(int listId) {
        if (listId == 5) openChoice("常用语", phrases, 5);
    }

    public static void sendChat(String text) {
        getNetwork().appendPending("50&text=" + text);
        chatLog.addElement(userName + ": " + text);
        // The sender's own line is added to the chat log and, when seated as a player, also shown
        // as a bubble at their seat.
        if (gameScreen != null && !isSpectating && mySeat >= 0) {
            showBubble(mySeat, 1, text, null, null);
        }
    }

    public static void showWaiting() {
        showToast("请稍候...");
    }

    /**
     * The item set depends on context: on a board there is no logout or exit, and the feature item
     * appears only after message 42.
     */
    public static void openMenu() {
        if (gameScreen != null) {
            popupItems = new String[] {"聊天", "消息记录", "离开", "帮助"};
        } else if (featureItems != null) {
            popupItems = new String[] {"聊天", "消息记录", "功能", "注销", "帮助", "退出"};
        } else {
            popupItems = new String[] {"聊天", "消息记录", "注销", "帮助", "退出"};
        }
        popupIndex = 0;
        repaintScreen();
    }

    public static void loadMenuIcon() {
        if (menuImage != null) return;
        menuImage = loadImage("/u/images/menu.png");
        // A blank 32×16 image stands in when the icon cannot be loaded, so the tap area still
        // exists.
        if (menuImage == null) menuImage = Image.createImage(32, 16);
        menuW = menuImage.getWidth();
        menuH = menuImage.getHeight();
        menuX = 0;
        // The button sits in the bottom-left corner.
        menuY = screenHeight - menuH;
    }

    public static void updateScores(QueryString q) {
        for (int i = 0; i < seatScores.length; i++) {
            // Only seats whose s<i> parameter is present get a new score.
            if (q.getParam("s" + i).length() > 0) seatScores[i] = q.getIntParam("s" + i);
        }
    }

    public static int nextIndex(int seat) {
        // Wraps to seat 0: with 2 seats, seat 1 gives 0.
        return (seat + 1) % seatsPerTable;
    }

    public static int parseInt(String s) {
        // Surrounding blanks are trimmed; null or text that is not a number gives 0.
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * "a||b" gives a, "" and b, and a trailing separator gives a trailing empty part; null or ""
     * gives an empty Vector.
     */
    public static Vector splitString(String s, char sep) {
        Vector v = new Vector();
        if (s == null || s.length() == 0) return v;
        int start = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            v.addElement(s.substring(start, i));
            start = i + 1;
        }
        v.addElement(s.substring(start));
        return v;
    }

    public static byte[] toBytes(String s) {
        try {
            // Falls back to the platform's default charset when UTF-8 is not supported.
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static String fromBytes(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    /** HTTP codec: every char above 0x7E and '%' becomes %uXXXX, so each char fits one byte. */
    public static String encodeHtml(String s) {
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // For example, 'é' (0xE9) becomes %u00E9 and '%' becomes %u0025; every other char up
            // to 0x7E stays as it is.
            if (c > 0x7E || c == '%') {
                String h = Integer.toHexString(c);
                b.append("%u");
                for (int k = h.length(); k < 4; k++) b.append('0');
                b.append(h);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static String decodeHtml(String s) {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A % followed by u is decoded only when all four hex digits follow; otherwise the '%'
            // is copied as it is. Non-hex digits there throw NumberFormatException.
            if (c == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(themes[theme()][0]);
        g.fillRect(x, y, w, h);
        g.setColor(themes[theme()][1]);
        // The two nested rectangles give a border two pixels thick.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Draws cell (col,row) of a sheet cut into cols x rows at (x,y). */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row) {
        if (img == null) return;
        int fw = img.getWidth() / cols;
        int fh = img.getHeight() / rows;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // For a 128×16 sheet cut into 8 columns, the cell is 16×16, and column 3 is drawn starting
        // 48 pixels left of x so only that cell shows through the clip.
        g.clipRect(x, y, fw, fh);
        g.drawImage(img, x - col * fw, y - row * fh, Graphics.TOP | Graphics.LEFT);
        // The caller's clip is restored, so later drawing is not limited to this cell.
        g.setClip(cx, cy, cw, ch);
    }

    /** Avatar of a seat with its name and score; the seat to move is marked. */
    public static void drawSeatHeadBox(Graphics g, int seat, int x, int y) {
        int fw = headW / 8;
        g.setColor(seat == selectedIndex ? 0xFF0000 : themes[theme()][1]);
        g.drawRect(x - 1, y - 1, fw + 1, headH + 1);
        // The avatar column is the seat's image index mod 8, matching the 8 cells of the head
        // image.
        drawImageClipped(g, headImage, x, y, 8, 1, seatImgs[seat] % 8, 0);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(seatNames[seat] + " " + seatScores[seat], x + fw + 3, y, Graphics.TOP | Graphics.LEFT);
        // Drawing the name in the small font changes the font, so the default is set again.
        g.setFont(defaultFont);
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges are outside the rectangle.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
