/*
 * Holds the static server settings, key tables and lobby options that the rest of the app reads,
 * and builds the socket address, game boards and help text from them. setMode swaps which key
 * tables are active, and createGame calls it before constructing a board. Until one of these runs,
 * activeKeys and activeSecondaryKeys are null.
 */
package app.lobby;

import game.chinaxq.ChineseChessGame;
import game.fivechess.GomokuBoard;
import game.util.WeiqiGame;

public final class GameConfig {
    private GameConfig() {
    }

    public static String appCode = "YOUR_APP_ID";
    public static String mjsVersion;
    public static long heartbeatInterval = 2000;

    public static String serverAddress = "203.0.113.10";
    /**
     * Copied from serverAddress when the class initializes, so a later assignment to serverAddress
     * does not change serverHost.
     */
    public static String serverHost = serverAddress;
    public static String proxyPort = ":85";
    public static String servletPath = "/servlet/server.ServerServlet";
    public static String gatewayPort = ":85";
    /** WAP gateway host:port; null = the operator's gateway */
    public static String gatewayAddress;

    public static String socketPort = ":84";
    public static int keysPrimary[] = {-15, 2, 19, 2};
    public static int keysSecondary[] = {2, 19, 2, -15};
    public static int keysShortPrimary[] = {-15, 19};
    public static int keysShortSecondary[] = {2, 2};
    /**
     * Set only by setMode, which points it at one of the shared arrays above rather than a copy,
     * so writing through it changes that table.
     */
    public static int activeKeys[];
    public static int activeSecondaryKeys[];

    public static int mode;
    public static String defaultImage = "table.png";
    public static int connectRetries = 3;
    public static int readRetries = 3;
    public static int[] gameTypes = {1, 3, 8};

    /**
     * Joins the scheme, serverHost and socketPort with no separator, so socketPort must keep its
     * leading colon.
     */
    public static final String socketUrl() {
        return new StringBuffer().append("socket://").append(serverHost).append(socketPort).toString();
    }

    /**
     * Mode 2 selects the two-entry tables; every other value, including 0, selects the four-entry
     * tables.
     */
    public static final void setMode(int mode1) {
        mode = mode1;
        if (mode1 == 2) {
            activeKeys = keysShortPrimary;
            activeSecondaryKeys = keysShortSecondary;
        } else {
            activeKeys = keysPrimary;
            activeSecondaryKeys = keysSecondary;
        }
    }

    /**
     * Every recognized type switches to mode 2 before the board is built. Types other than 1, 3,
     * 23, 11, 17 and 18 return null and leave the mode unchanged.
     */
    public static final LobbyScreen createGame(int type) {
        LobbyScreen b = null;
        switch (type) {
            case 1:
                setMode(2);
                b = new GomokuBoard();
                break;
            case 3:
            case 23:
                setMode(2);
                b = new ChineseChessGame();
                break;
            case 11:
            case 17:
            case 18:
                setMode(2);
                b = new WeiqiGame();
                break;
        }

        return b;
    }

    public static final String helpText() {
        // The capacity of 500 only presizes the buffer; the text grows past it if needed.
        StringBuffer b = new StringBuffer(500);
        b.append("[简介]：\n“棋乐”联网棋牌系列游戏\n");

        b.append("[使用方法]:\n");
        b.append("1.第一次使用，进入游戏菜单，选中“用户注册”选项，注册后即可开始游戏了。\n");
        b.append("2.以后使用，进入游戏菜单，选中“开始游戏”选项，即可开始游戏。\n");
        b.append("3.进入游戏桌后，可自由选择对手开局。\n");
        b.append("4.菜单：按*键弹出主菜单；选中用户可弹用户菜单\n");
        b.append("5.聊天记录：查看我收到的消息或聊天记录\n");
        b.append("6.聊天：与棋牌友聊天；\n");
        b.append("7.设置：设置连接方式等\n");

        b.append("[操作方法/按键控制]:\n");
        b.append("1.用点触笔操作\n");
        b.append("2.按方向键或数字键(2/4/6/8)移动,按5落子,0键与同桌/室聊天,#键查看消息\n");

        b.append("[详情查询]:http://portal.example");

        return b.toString();
    }
}
