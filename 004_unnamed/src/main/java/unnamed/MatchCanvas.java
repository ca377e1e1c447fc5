/*
 * Runs a match lobby screen: it asks a game server for the list of matches, shows a menu for the
 * chosen match, signs the player up by phone number, restores an account from phone number and
 * second password, and shows rankings. Requests go out through UiUtils.netClient, and replies come
 * back into onPacket, which routes each command code to a parser that rebuilds itemCount,
 * menuItems and rowY and switches viewMode. Up to ten signed-up matches are kept in parallel
 * arrays and saved to the "glmatch" record store, four records per slot plus records 41 and 42.
 * Keys flow keyPressed, onKey, onSelect, and paint draws the current mode.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import room.GLWorld;

/**
 * A four-state screen (list, intro, signup, restore) selected by viewMode; it is also the packet,
 * connection, command and dialog listener for its own requests, so replies and dialog choices all
 * return here.
 */
public final class MatchCanvas extends Canvas implements CommandListener, PacketListener, ConnectionListener, ActionHandler {

    /**
     * Used for display switching, the screen to fall back to, and startGame when a stored match is
     * entered.
     */
    private GLWorld world;       //保存游戏主类的引用
    /**
     * Opened and closed inside openStore and saveStore; it is not kept open between those calls.
     */
    private RecordStore recordStore;
    /**
     * Stored match id per slot; 0 marks the first unused slot, and saveMatch keeps the latest
     * saved id at index 0.
     */
    private int[] matchIds;
    /**
     * Saved to record index*4+2 with its bytes shifted by +1, and shifted back by -1 when read;
     * saveMatch fills it from its userName argument.
     */
    private String[] matchNames ;
    /**
     * Saved raw to record index*4+3.
     */
    private String[] matchInfos;//联网密码
    /**
     * Holds the match title passed to saveMatch; saved as UTF-16 to record index*4+4 and returned
     * by lookupMatch.
     */
    private String[] matchKeys;
    /**
     * Only index 0 is read or written; it maps to record 41 and is not shifted with the other slot
     * arrays.
     */
    private String[] matchExtras;//报名信息
    /**
     * Per-list-entry code read from the list reply and sent back in the detail request.
     */
    private short[] matchCodes;
    /**
     * Titles of the list view; null until onMatchList runs, and its length is the list's row
     * count.
     */
    private String[] matchTitles;
    private int[] matchSerials;
    /**
     * The type of the chosen entry (1, 2 or 3) picks the intro menu in onMatchInfo.
     */
    private int[] matchTypes;
    /**
     * Match id read from the detail reply; used as the slot key for saved accounts and sent in
     * ranking, signup and restore requests.
     */
    private short sessionId;
    /**
     * Set only when openStore succeeds; startConnectThread does nothing while it is false.
     */
    private boolean recordReady;
    private int textX;
    /**
     * Y of each row with the page folded in: page 1 rows hold a plain y, and rows on page k of 2
     * or more hold y + k*1000.
     */
    private int[] rowY;
    /**
     * Compared against the four MODE_ fields below, which the constructor sets to 0 through 3.
     */
    private int viewMode;
    private int MODE_LIST;
    private int MODE_INTRO;
    private int MODE_SIGNUP;
    private int MODE_RESTORE;

    private int lineHeight;
    /**
     * Row count of the current view; layoutRows sizes rowY from it, so it must be set before each
     * layoutRows call.
     */
    private int itemCount;
    /**
     * Index into rowY of the highlighted row.
     */
    private int cursor;
    /**
     * Copy of the list cursor taken when details are requested, so matchTitles can still be
     * indexed after the cursor moves in the intro menu.
     */
    private int selectedIndex;
    /**
     * Both are 1-based; pageIndex 1 means a drawing offset of 0.
     */
    private int pageCount;
    private int pageIndex;
    private String[] menuItems;
    /**
     * Digits typed for signup or restore; onKey requires exactly 11 characters before sending.
     */
    private StringBuffer phoneNumber;
    private String[] wrappedLines;


    private TextBox phoneBox;
    /**
     * Both commands are shared by phoneBox and passwordBox; commandAction tells them apart by the
     * displayable.
     */
    private Command okCommand;
    private Command backCommand;
    /**
     * True checks the first restore option ("最近报名账号") and is sent as 1 at offset 50 of the restore
     * request; false checks the second.
     */
    private boolean rankByScore;
    /**
     * Defaults to "111111" in initState and is replaced from passwordBox.
     */
    private String secondPassword;
    /**
     * Dialog id for the account-info dialog; onDialogResult compares incoming ids against it.
     */
    private int restoreAction;
    /**
     * Six-digit code made in requestSeatPhone, shown after signup and saved to record 42.
     */
    private int securityCode;
    private TextBox passwordBox;
    /**
     * Width of one CJK glyph; a list title wider than 240 pixels at this width gets a two-row
     * frame.
     */
    private int charWidth;


    public MatchCanvas(GLWorld world) {
        this.matchIds     = new int[10];
        this.matchNames   = new String[10];
        this.matchInfos   = new String[10];
        this.matchKeys    = new String[10];
        this.matchExtras  = new String[10];
        this.matchTitles  = null;
        this.recordReady  = false;
        this.MODE_LIST    = 0;
        this.MODE_INTRO   = 1;
        this.MODE_SIGNUP  = 2;
        this.MODE_RESTORE = 3;
        this.menuItems    = null;
        this.phoneNumber  = new StringBuffer();
        this.wrappedLines = null;
        this.phoneBox     = null;
        this.okCommand    = null;
        this.backCommand  = null;
        this.rankByScore  = true;
        this.secondPassword = null;
        this.restoreAction  = 20060817;
        this.passwordBox=null;
        /* 保存游戏主类的引用 */
        this.world = world;
        /* 让画布铺满屏幕 */
        SystemUtil.setFullScreen(this, true);
        // On failure openStore has already deleted the store, so the user is told to retry and the
        // layout fields keep their defaults; recordReady stays false, so no connection is started.
        if (!(this.openStore())) {
            DialogCanvas tip = new DialogCanvas();
            tip.showInfoThen("警告", "本地存储文件已经损坏，系统将自动修复，请稍候重试。", this.world.currentScreen());
        } else {
            /* 初始化相关变量 */
            this.initState();
        }
        this.charWidth = SystemUtil.font.stringWidth("文");
    }

    /* 初始化画布的基本状态 */
    private final void initState() {
        // Copies the font row height; layoutRows uses it for the bottom limit while stepping rows
        // by SystemUtil.rowHeight.
        this.lineHeight    = SystemUtil.rowHeight;
        this.textX         = 2;    // 默认向内缩进2个点
        this.cursor        = 0;
        this.viewMode      = this.MODE_LIST;
        this.secondPassword = "111111";
        this.pageCount      = 1;
        this.pageIndex      = 1;
        return;
    }

    /**
     * Builds the password box once and reuses it; the commands are created only if phoneBox has
     * not already made them.
     */
    public final void ensurePasswordBox() {
        if (this.passwordBox == null) {
            this.passwordBox = new TextBox("输入", "", 20, TextField.ANY);
            if (this.okCommand == null) {
                this.okCommand = new Command("确定", Command.OK, 1);
            }
            if (this.backCommand == null) {
                this.backCommand = new Command("返回", Command.OK, 2);
            }
            this.passwordBox.setCommandListener(this);
            this.passwordBox.addCommand(this.okCommand);
            this.passwordBox.addCommand(this.backCommand);
        }
        return;
    }

    /**
     * Assigns every row a y and splits rows into pages, resetting cursor and pageIndex. Example
     * with rowHeight 20: maxHeight is 300; row 12 gets 35+240=275, and row 13 would be 295, whose
     * bottom 315 passes 300, so pageCount becomes 2 and row 13 becomes 2035. Row 14 is then
     * 35+20+2000=2055.
     */
    public final void layoutRows() {
        this.pageIndex = 1;
        this.cursor=0;
        int line = 0 ;
        int maxHeight = 320 - this.lineHeight;    // 内容区域最大高度
        int itemHeight = 0;
        this.pageCount = 1;
        this.rowY = new int[this.itemCount];
        /* 计算每行的坐标 */
        for (int count=0; count < this.itemCount; ++count) {
            // Once a second page exists, its rows carry the page number in the thousands.
            if (this.pageCount > 1) {
                this.rowY[count]    = 35  + line * SystemUtil.rowHeight +  this.pageCount * 1000;
            }else {
                this.rowY[count] = 35  + line * SystemUtil.rowHeight;
            }
            itemHeight = this.rowY[count];
            // Strips the page part so the overflow test compares on-screen positions only.
            if (itemHeight > 1000) {
                itemHeight = itemHeight % 1000;
            }
            if (itemHeight + SystemUtil.rowHeight > maxHeight) {
                this.pageCount ++;
                line = 0;
                this.rowY[count] = 35 + this.pageCount*1000;
            }
            /* 递增当前行计数 */
            line += 1;
        }
        return ;
    }

    /**
     * Action code 1 matches the branch of onMessage that connects and requests the match list; it
     * only runs after the record store opened.
     */
    public final void startConnectThread() {
        if (!(this.recordReady)) {
            return;
        }
        Thread params = new CallbackThread(this, 1, null);
        if (null == params) {
            return;
        }
        params.start();
        return;
    }

    /**
     * Handles the OK and back commands of the two text boxes, then returns to this canvas.
     */
    public final void commandAction(Command cmd, Displayable target) {
        if (target == this.phoneBox) {
            long phone = 0;
            // phoneNumber is cleared for both commands, so backing out leaves it empty and the
            // 11-character check in onKey fails.
            if (this.phoneNumber.length() > 0) {
                this.phoneNumber.delete(0, this.phoneNumber.length());
            }
            if (cmd == this.okCommand) {
                try {
                    // Text that is not a number leaves phone at 0, so phoneNumber becomes "0";
                    // leading zeros are lost, e.g. "012" becomes "12".
                    phone = Long.parseLong(this.phoneBox.getString().trim());
                } catch (Exception ing) {
                }
                this.phoneNumber.append(String.valueOf(phone));
            }
            UiUtils.world.display.setCurrent(this);
        }
        if (target == this.passwordBox) {
            if (cmd == this.okCommand) {
                // OK takes the typed text as the new second password; back keeps the old value.
                this.secondPassword = this.passwordBox.getString();
                /* 恢复画布,退出当前输入界面 */
                this.world.display.setCurrent(this);
                this.repaint();
                return;
            }
            if (cmd == this.backCommand) {
                this.world.display.setCurrent(this);
                this.repaint();
                return;
            }
        }
        return;
    }

    /* 对话框选择的回调 */
    public final void onDialogResult(int action, int id) {
        if (id == 1) {
            if (action == DialogCanvas.ACTION_YES) {
                this.cursor = 0;
                this.viewMode = this.MODE_SIGNUP;
                // Signup rows are the phone label, the phone field and one row per wrapped tip
                // line, hence the +2.
                this.itemCount = this.wrapText("〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕").length + 2;
                this.layoutRows();
                this.world.display.setCurrent(this);
                return;
            }
            // Any answer other than yes returns to the match menu.
            this.cursor = 0;
            this.itemCount = this.menuItems.length;
            this.viewMode = this.MODE_INTRO;
            this.layoutRows();//显示布置
            this.world.display.setCurrent(this);
            return;
        }
        if (id == 20061231) {
            // Action 31 is the single "返回" option of the ranking dialog; other answers leave the
            // screen as it is.
            if (action == 31) {
                this.cursor = 0;
                this.itemCount = this.menuItems.length;
                this.viewMode = this.MODE_INTRO;
                this.layoutRows();
                this.world.display.setCurrent(this);
                return;
            }
            return;
        }
        if (id == this.restoreAction) {
            // Action 30 is the "进入" option of the account-info dialog; the other choice returns to
            // the menu.
            if (action == 30) {
                this.enterMatch(this.sessionId);
                return;
            }
            this.cursor = 0;
            this.itemCount = this.menuItems.length;
            this.viewMode = this.MODE_INTRO;
            this.layoutRows();
            this.world.display.setCurrent(this);
            return;
        }
        return;
    }

    /**
     * Enters a match only if an account for it is saved locally; otherwise it offers signup
     * through dialog id 1.
     */
    private final void enterMatch(short matchId) {
        String[] params = this.getMatchNames(matchId);
        if (null != params) {
            /* 同时初始化所有静态相关参数数据 */
            UiUtils.showShortMessage("Connect...");
            // The saved name and info go into the shared config before the game starts.
            UiUtils.config.setSubtitle(UiUtils.toUtf16Bytes(params[0]));
            UiUtils.config.setTag(UiUtils.toUtf16Bytes(params[1]));
            /* 保存之 */
            this.saveMatch(matchId, params[0], params[1], this.matchTitles[this.selectedIndex], this.matchExtras[0]);
            this.world.startGame(false, true);
            return;
        }
        DialogCanvas tip = new DialogCanvas();
        tip.showYesNo("询问", "您尚未报名参加本场比赛，您希望立刻报名吗？", this, 1);
        return;
    }

    /**
     * Routes server replies by command code; both account replies use onAccountReply, with action
     * 0 for the signup reply and 1 for the restore reply. Unknown codes still return true.
     */
    public final boolean onPacket(int command, DataBuffer rawData) {
        switch (command) {
        case -2097147903:
            return this.onMatchList(rawData);

        case -2097147902:
            return this.onMatchInfo(rawData);

        case -2097147901:
            return this.onAccountReply(rawData, 0);

        case -2097147900:
            return this.onRankList(rawData);

        case -2097147896:
            return this.onAccountReply(rawData, 1);

        case 50331670:
            GameRoomCanvas.showServerNotice(rawData, 1);
            return true;

        default:
            break;
        }
        return true;
    }

    /**
     * Notices are ignored by this screen.
     */
    public final void onNotice(int id, String params) {
        return;
    }

    /**
     * Network errors are ignored by this screen.
     */
    public final void onNetworkError() {
        return;
    }

    /**
     * Ticks are ignored by this screen.
     */
    public final void onTick(long millisecond) {
        return;
    }

    /**
     * Idle timeouts are ignored by this screen.
     */
    public final void onIdleTimeout(int timer, long millisecond) {
        return;
    }

    /* 请求比赛列表 */
    private final boolean requestMatchList() {
        UiUtils.showShortMessage("正在获取比赛列表...");
        // Each request shares one header: command at 0, the byte count after the first 8 at 4
        // (16-8=8 here), and 20010 at 8.
        DataBuffer packetRequest = new DataBuffer(16);
        packetRequest.writeInt(0, 50335745);
        packetRequest.writeInt(4, 8);
        packetRequest.writeInt(8, 20010);
        packetRequest.writeShort(12, (short) 0);
        packetRequest.writeShort(14, (short) 2);
        return UiUtils.netClient.sendPacket(packetRequest, -1);
    }

    /**
     * Parses the match list: a short count at offset 12, then entries from offset 16, one
     * fixed-size entry each.
     */
    private final boolean onMatchList(DataBuffer packetResponse) {
        int offset = 12;
        /* 读取比赛总项目 */
        short count = packetResponse.readShort(offset);
        // With no matches, a notice returns to the world's current screen and a CallbackThread is
        // started with action code 2.
        if (count == 0) {
            UiUtils.alert.hide();
            DialogCanvas tip = new DialogCanvas();
            tip.showInfoThen("提示", "对不起，目前没有比赛。按“确定”返回。", this.world.currentScreen());
            /* 开启线程网络操作 */
            Thread param = new CallbackThread(this, 2, null);
            if (null == param) {
                return false;
            }
            param.start();
            return true;
        }
        /* 初始化列表 */
        this.matchCodes   = new short[count];
        this.matchTitles  = new String[count];
        this.matchSerials = new int[count];
        this.matchTypes   = new int[count];
        // Skips the 4 bytes after the count; the first entry starts at 16.
        offset += 4;
        /* 循环读取数据 */
        for (int index=0; index < count; ++index) {
            this.readMatchEntry(packetResponse, offset, index);
            // Each entry takes 72 bytes: a 4-byte serial, two shorts, and a 64-byte title.
            offset += 72;
        }
        UiUtils.alert.hide();
        // layoutRows also resets the cursor and pages for the new list.
        this.itemCount = this.matchTitles.length;
        this.layoutRows();
        this.world.display.setCurrent(this);
        return true;
    }

    /**
     * Draws the current mode; each branch subtracts page*1000 from rowY to map rows on the shown
     * page back to screen y.
     */
    public final void paint(Graphics g) {
        /* 绘制屏幕背景 */
        UiUtils.drawBackground(g);
        if (this.viewMode == this.MODE_LIST) {
            int page = 0;
            UiUtils.drawTitleBar(g, "比赛专区");
            page = this.pageIndex;
            // Page 1 rows hold a plain y, so page 1 uses an offset of 0 rather than 1000.
            if (page == 1) {
                page =0;
            }
            // Every title is drawn; after subtracting the offset, rows of other pages land off the
            // 320-pixel screen.
            for (int index=0; index < this.itemCount; ++index) {
                UiUtils.drawMultilineText(g, String.valueOf(new StringBuffer().append(index+1).append(". ").append(this.matchTitles[index])), this.textX, this.rowY[index] - page * 1000);
            }
            /* 绘制当前指针 */
            UiUtils.drawRoundFrame(g, this.textX - 2, this.rowY[this.cursor] - 2 - page * 1000, 236, (this.matchTitles[this.cursor].length() * this.charWidth > 240) ? 2 * SystemUtil.rowHeight : SystemUtil.rowHeight);
            /* 绘制功能按钮 */
            UiUtils.drawButton(g, "确定", 2, 320 - this.lineHeight, 60, this.lineHeight);
            // Buttons sit on the bottom row, above the 320-lineHeight limit that layoutRows keeps
            // content out of.
            UiUtils.drawButton(g, "返回", 178, 320 - this.lineHeight, 60, this.lineHeight);
        } else if (this.viewMode == this.MODE_INTRO) {
            int page = 0;
            UiUtils.drawTitleBar(g, "比赛介绍");
            g.setColor(0x336699);
            page = this.pageIndex;
            if (page == 1) {
                page = 0;
            }

            for (int count=0; count < this.menuItems.length; ++count) {
                // Unlike the list, the menu draws only the rows whose thousands part equals the
                // shown page.
                if (this.rowY[count]/1000 == page) {
	                UiUtils.drawMultilineText(g, String.valueOf(new StringBuffer().append(count+1).append(". ").append(this.menuItems[count])), this.textX, this.rowY[count]-page*1000);
                }
            }
            UiUtils.drawRoundFrame(g, this.textX - 2, this.rowY[this.cursor] - 2 - page*1000, 236, SystemUtil.rowHeight);
            /* 绘制功能按钮 */
            UiUtils.drawButton(g, "确定", 2, 320 - this.lineHeight, 60, this.lineHeight);
            UiUtils.drawButton(g, "返回", 178, 320 - this.lineHeight, 60, this.lineHeight);
        } else if (this.viewMode == this.MODE_SIGNUP) {
            int page = 0;
            UiUtils.drawTitleBar(g, "比赛报名");
            loadReportText();
            g.setColor(0x336699);
            page = this.pageIndex;
            if (page == 1) {
                page = 0;
            }
            // Signup rows: 0 is the label, 1 the phone field, and 2 onward the wrapped tip; the
            // frame always stays on row 1.
            g.drawString("手机号码：", 2, rowY[0] - page * 1000, Graphics.LEFT | Graphics.TOP);
            UiUtils.drawLabelLine(g, "", (this.phoneNumber.length() < 1) ? "" : this.phoneNumber.toString(), 2, rowY[1] - page * 1000);
            // 打印提示词
            String tip = "〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕";
            String[] lines = this.wrapText(tip);
            for (int count=0; count < lines.length; ++count) {
                g.drawString(lines[count], 2, rowY[2 + count] - page * 1000, Graphics.LEFT | Graphics.TOP);
            }
            /* 绘制当前指针 */
            UiUtils.drawRoundFrame(g, this.textX - 2, this.rowY[1] - 2 - page * 1000, 236, SystemUtil.rowHeight);
            /* 绘制功能按钮 */
            UiUtils.drawButton(g, "提交", 2, 320 - this.lineHeight, 60, this.lineHeight);
            UiUtils.drawButton(g, "返回", 178, 320 - this.lineHeight, 60, this.lineHeight);
        } else {
            if (this.viewMode == this.MODE_RESTORE) {
                int page = 0;
                UiUtils.drawTitleBar(g, "恢复比赛帐号");
                page = this.pageIndex;
                if (page == 1) {
                    page = 0;
                }
                // Restore rows: 0 heading, 1 and 2 the two options, 3 label, 4 phone, 5 second
                // password; onKey skips rows 0 and 3.
                g.drawString("请选择恢复类型", 2, this.rowY[0] - page * 1000, Graphics.LEFT | Graphics.TOP);
                UiUtils.drawCheckbox(g, "最近报名账号", this.rankByScore, this.textX, this.rowY[1] - page * 1000, 0);
                UiUtils.drawCheckbox(g, "积分最高账号", !(this.rankByScore), this.textX, this.rowY[2] - page * 1000, 0);
                g.drawString("手机号码：", 2, rowY[3] - page * 1000, Graphics.LEFT | Graphics.TOP);
                UiUtils.drawLabelLine(g, "", (this.phoneNumber.length() < 1) ? "" : this.phoneNumber.toString(), 2, rowY[4] - page * 1000);
                UiUtils.drawLabelLine(g, "二级密码:", this.secondPassword, this.textX, this.rowY[5] - page * 1000);
                page = this.pageIndex;
                if (page == 1) {
                    page = 0;
                }
                /* 绘制当前指针 */
                UiUtils.drawRoundFrame(g, this.textX - 2, this.rowY[this.cursor] - 2 - page * 1000, 236, SystemUtil.rowHeight);
                /* 绘制功能按钮 */
                UiUtils.drawButton(g, "确定", 2, 320 - this.lineHeight, 60, this.lineHeight);
                UiUtils.drawButton(g, "返回", 178, 320 - this.lineHeight, 60, this.lineHeight);
            }
        }
        // Page arrows are drawn in every mode except the menu.
        if (this.viewMode != this.MODE_INTRO) {
            UiUtils.drawPageArrows(g, this.pageCount, this.pageIndex);
        }
        return;
    }

    /**
     * Reads one 72-byte list entry starting at offset; only the first 72 bytes at offset are read.
     */
    private final boolean readMatchEntry(DataBuffer packetResponse, int offset, int index) {
        this.matchSerials[index] = packetResponse.readInt(offset);
        offset += 4;
        this.matchCodes[index] = packetResponse.readShort(offset);
        offset += 2;
        this.matchTypes[index] = packetResponse.readShort(offset);
        offset += 2;
        this.matchTitles[index] = packetResponse.readString(offset, 64);
        return true;
    }

    /* 请求比赛信息 */
    private final boolean requestMatchDetail() {
        UiUtils.showShortMessage("正在获取比赛详细信息...");
        DataBuffer packetRequest = new DataBuffer(16);
        packetRequest.writeInt(0, 50335746);
        packetRequest.writeInt(4, 8);
        packetRequest.writeInt(8, 20010);
        short code = this.matchCodes[this.cursor];
        this.selectedIndex = this.cursor;
        packetRequest.writeShort(12, code);
        return UiUtils.netClient.sendPacket(packetRequest, -1);
    }

    /**
     * Reads the match id at offset 16 and builds the menu from the type of the entry under the
     * cursor; a type other than 1 to 3 keeps the previous menuItems and itemCount.
     */
    private final boolean onMatchInfo(DataBuffer packetResponse) {
        /* 读取比赛编号 */
        this.sessionId = packetResponse.readShort(16);
        switch (this.matchTypes[this.cursor]) {
        case 1:
            this.menuItems = new String[1];
            this.menuItems[0] = "恢复帐号";
            this.itemCount = this.menuItems.length;
            break;
        case 2:
            this.menuItems = new String[4];
            this.menuItems[0] = "进入";
            this.menuItems[1] = "报名";
            this.menuItems[2] = "排行榜";
            this.menuItems[3] = "恢复帐号";
            this.itemCount = this.menuItems.length;
            break;
        case 3:
            this.menuItems = new String[2];
            this.menuItems[0] = "排行榜";
            this.menuItems[1] = "恢复帐号";
            this.itemCount = this.menuItems.length;
            break;
        default:
            break;
        }
        UiUtils.alert.hide();
        this.viewMode = this.MODE_INTRO;
        this.layoutRows();
        this.world.display.setCurrent(this);
        return true;
    }

    /* 请求排行榜 */
    private final boolean requestRanking() {
        UiUtils.showShortMessage("正在下载排行榜信息...");
        DataBuffer packetRequest = new DataBuffer(92);
        packetRequest.writeInt(0, 50335748);
        packetRequest.writeInt(4, 84);
        packetRequest.writeInt(8, 20010);
        packetRequest.writeShort(12, this.sessionId);
        String[] params = this.getMatchNames(this.sessionId);
        if (null != params) {
            // Without a saved account the name field is left unwritten.
            byte[] rawBytes = params[0].getBytes();
            packetRequest.writeBytes(14, rawBytes, rawBytes.length);
        }
        return UiUtils.netClient.sendPacket(packetRequest, -1);
    }

    /**
     * Skips two ints at 12 and 16, then reads the player's score at 20, rank at 24, entry count at
     * 28 and the timestamp bytes at 32 to 35.
     */
    private final boolean onRankList(DataBuffer packetResponse) {
        int offset = 12;

        offset += 4;
        offset += 4;
        int score = packetResponse.readInt(offset);
        offset += 4;
        int rank = packetResponse.readInt(offset);
        offset += 4;
        int userCount = packetResponse.readShort(offset);
        // The count is a short but takes a 4-byte slot.
        offset += 4;
        //获得服务器时间
        String time = "200"+packetResponse.readByte(offset+3) + "年";
        time += packetResponse.readByte(offset+2) + "月";
        time += packetResponse.readByte(offset+1) + "日";
        time += packetResponse.readByte(offset) + "点";
        offset+=4;
        String value = "";
        // Each entry is 28 bytes from offset 36: a rank int, a score int and a 20-byte name.
        // Example: entry 2 starts at 36+2*28=92.
        for (int index = 0; index < userCount; ++index) {
            value = value + packetResponse.readInt(offset) + "、";
            offset += 4;
            int userScore = packetResponse.readInt(offset);
            offset += 4;
            value = value + packetResponse.readUtf(offset) + "  [";
            value = value + userScore + "分]\n";
            offset += 20;
        }
        /* 显示提示对话框 */
        String tip = "星河斗地主排行榜";
        // Own rank and score are shown only when rank is positive.
        if (rank > 0) {
            value = "\n您的名次：" + rank + "\n您的分数：" + score + value;
        }
        value += "\n(统计时间：" + time + ")";
        DialogCanvas msg = new DialogCanvas();
        // Dialog id 20061231 with one option, answered in onDialogResult.
        msg.showOptions(tip, value, this, 20061231, "返回", 1);
        return true;
    }

    /**
     * Builds the 112-byte signup request: match id at 12, the phone digits from 14, two flag bytes
     * at 34 and 35, a UTF-16 field from 36, then fixed values at 76, 80 and 82, and the new code
     * from 84.
     */
    private final boolean requestSeatPhone() {
        UiUtils.showShortMessage("正在发送信息...");
        DataBuffer packetRequest = new DataBuffer(112);
        packetRequest.writeInt(0, 50335747);
        packetRequest.writeInt(4, 104);
        packetRequest.writeInt(8, 20010);
        packetRequest.writeShort(12, this.sessionId);
        byte[] key = this.phoneNumber.toString().getBytes();
        packetRequest.writeBytes(14, key, key.length);
        int attribute = Integer.parseInt("20");
        packetRequest.writeByte(34, (byte) attribute);
        packetRequest.writeByte(35, (byte) 0);
        byte[] rawBytes = UiUtils.toUtf16Bytes("");
        packetRequest.writeBytes(36, rawBytes, rawBytes.length);
        packetRequest.writeInt(76, -2147483648);
        packetRequest.writeShort(80, (short) 936);
        packetRequest.writeShort(82, (short) 1002);
        // 由当前时间生成六位二级密码
        String idCode = String.valueOf(System.currentTimeMillis());
        // Takes the last six digits of the clock; a value below 100000 had a leading zero and gets
        // 100000 added so it stays six digits, e.g. "034567" gives 34567 and then 134567.
        this.securityCode = Integer.parseInt(idCode.substring(idCode.length() - 6));
        if (this.securityCode < 100000) {
            this.securityCode += 100000;
        }
        byte[] value = String.valueOf(this.securityCode).getBytes();
        packetRequest.writeBytes(84, value, value.length);
        return UiUtils.netClient.sendPacket(packetRequest, -1);
    }

    /**
     * Handles both account replies: status at offset 8, 1 meaning success; otherwise a length at
     * 68 and the message text at 72.
     */
    private final boolean onAccountReply(DataBuffer packetResponse, int action) {
        int offset = 8;
        int opStatus = packetResponse.readInt(offset);
        if (opStatus != 1) {
            //计算实际报错结果
            offset += 60;
            int size = packetResponse.readInt(offset);
            offset += 4;
            String msg = packetResponse.readString(offset, size);
            UiUtils.alert.hide();
            DialogCanvas error = new DialogCanvas();
            // Both actions show the same error and return to this canvas.
            if (action == 0) {
                error.showInfoThen("错误", msg, this);
            } else if (action == 1) {
                error.showInfoThen("错误", msg, this);
            }
            return true;
        }
        // Success fields are three UTF strings in 20-byte slots at 12, 32 and 52.
        offset = 12;
        /* 读取帐号数据 */
        String gameID = packetResponse.readUtf(offset);
        offset += 5*4;
        String seatPassword = packetResponse.readUtf(offset);
        offset += 5*4;
        String gatePassword = packetResponse.readUtf(offset);
        /* 记录比赛相关参数数据 */
        this.saveMatch(this.sessionId, seatPassword, gatePassword, this.matchTitles[this.selectedIndex], gameID);
        String msg;
        if (action == 0) {
            msg = "恭喜您，注册成功！\n您的手机号码为：" + gameID + "\n";
            msg = msg + "二级密码：" + this.securityCode + " （如果比赛帐号丢失，手机号码和二级密码是您找回帐号的唯一方法！）";
        } else {
            msg = "您的游戏账号已经恢复！您现在可以继续参加比赛.";
        }
        DialogCanvas error3 = new DialogCanvas();
        // Offers enter or back; onDialogResult enters the match for action 30.
        error3.showOptions("帐号信息", msg, this, this.restoreAction, "进入_返回", 2);
        return true;
    }

    /**
     * Builds the 52-byte restore request: match id at 12, phone at 14, second password at 34 and
     * the chosen option as a short at 50.
     */
    private final boolean sendSecondPassword() {
        UiUtils.showShortMessage("正在发送信息...");
        DataBuffer packetRequest = new DataBuffer(52);
        packetRequest.writeInt(0, 50335752);
        packetRequest.writeInt(4, 44);
        packetRequest.writeInt(8, 20010);
        packetRequest.writeShort(12, this.sessionId);
        byte[] key = this.phoneNumber.toString().getBytes();
        packetRequest.writeBytes(14, key, key.length);
        byte[] value = this.secondPassword.getBytes();
        packetRequest.writeBytes(34, value, value.length);
        packetRequest.writeShort(50, (short) (this.rankByScore ? 1 : 0));
        return UiUtils.netClient.sendPacket(packetRequest, -1);
    }

    /**
     * Loads saved slots into the arrays, or fills an empty store with 40 blank records; any
     * failure closes and deletes the store and returns false.
     */
    private final boolean openStore() {
        UiUtils.showShortMessage("正在初始化存储文件...");
        try {

            // The second argument creates the store if it does not exist.
            this.recordStore = RecordStore.openRecordStore("glmatch", true);
            if (this.recordStore.getNumRecords() == 0) {
                byte[] rawValue = new byte[1];
                rawValue[0] = 0;
                byte[] rawInt = new byte[4];
                rawInt[0] = 0;
                rawInt[1] = 0;
                rawInt[2] = 0;
                rawInt[3] = 0;
                int checkIndex = 0;
                // Each of the 10 slots gets a 4-byte id record and three 1-byte records; record
                // ids start at 1, so slot i owns records 4i+1 to 4i+4.
                while (checkIndex < 10) {
                    int result = this.recordStore.addRecord(rawInt, 0, 4);
                    result = this.recordStore.addRecord(rawValue, 0, 1);
                    result = this.recordStore.addRecord(rawValue, 0, 1);
                    result = this.recordStore.addRecord(rawValue, 0, 1);
                    result = this.recordStore.addRecord(rawValue, 0, 1);
                    ++checkIndex;
                }
            } else {
                int index = 0;
                while (index < 10) {
                    // Slot 2, for example, reads records 9 to 12; an id of 0 ends the loop.
                    int dataValue = this.readStoreInt(index * 4 + 1, this.recordStore);
                    this.matchIds[index] = dataValue;
                    if (dataValue == 0) {
                        break;
                    }
                    byte[] rawValue = this.recordStore.getRecord(index * 4 + 2);
                    // Reverses the +1 shift saveStore applies to names.
                    UiUtils.shiftBytes(rawValue, -1);
                    this.matchNames[index] = new String(rawValue);
                    this.matchInfos[index] = new String(this.recordStore.getRecord(index * 4 + 3));
                    byte[] rawKey = this.recordStore.getRecord(index * 4 + 4);
                    this.matchKeys[index] = UiUtils.fromUtf16Bytes(rawKey, 0, rawKey.length);
                    ++index;
                }
                // Records 41 and 42 come after the ten slot groups.
                byte[] rawExtra = this.recordStore.getRecord(41);
                this.matchExtras[0] = UiUtils.fromUtf16Bytes(rawExtra, 0, rawExtra.length);
                this.securityCode = this.readStoreInt(42, this.recordStore);
            }
            this.recordStore.closeRecordStore();
            this.recordReady = true;
            return true;
        } catch (Exception e) {
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                    this.recordStore = null;
                }
                RecordStore.deleteRecordStore("glmatch");
                return false;
            } catch (RecordStoreException e2) {
                System.out.println(String.valueOf(new StringBuffer().append("RMS异常:").append(String.valueOf(e2))));
                return false;
            }
        }
    }

    /**
     * Writes slots until the first id of 0, then the extras and code; store errors only close the
     * store.
     */
    private final void saveStore() {
        try {
            this.recordStore = RecordStore.openRecordStore("glmatch", true);
            int index = 0;
            while (index < 10 && this.matchIds[index] != 0) {
                this.writeStoreInt(index * 4 + 1, this.matchIds[index]);
                byte[] rawData = this.matchNames[index].getBytes();
                // Shifts each byte by +1, which openStore and lookupMatch reverse with -1.
                UiUtils.shiftBytes(rawData, 1);
                this.recordStore.setRecord(index * 4 + 2, rawData, 0, rawData.length);
                this.recordStore.setRecord(index * 4 + 3, this.matchInfos[index].getBytes(), 0, this.matchInfos[index].getBytes().length);
                byte[] rawBytes = UiUtils.toUtf16Bytes(this.matchKeys[index]);
                this.recordStore.setRecord(index * 4 + 4, rawBytes, 0, rawBytes.length);
                ++index;
            }
            byte[] rawBytes = UiUtils.toUtf16Bytes(this.matchExtras[0]);
            /* 保存报名信息 */
            this.recordStore.setRecord(41, rawBytes, 0, rawBytes.length);
            this.writeStoreInt(42, this.securityCode);
            this.recordStore.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            SaveStorage.closeQuietly(this.recordStore);
            return;
        }
    }

    /* 读取以小端序保存的整数记录 */
    private static final int readStoreInt(int record, RecordStore recordStore) {
        byte[] rawBytes = new byte[4];
        rawBytes[0] = 0;
        rawBytes[1] = 0;
        rawBytes[2] = 0;
        rawBytes[3] = 0;
        try {
            recordStore.getRecord(record, rawBytes, 0);
            // Each byte is masked after shifting to drop sign extension; bytes {0x39, 0x30, 0, 0}
            // give 0x3039 = 12345.
            return rawBytes[3] << 24 & 255 << 24
                   | rawBytes[2] << 16 & 255 << 16 | rawBytes[1] << 8 & 255 << 8
                   | rawBytes[0] & 255;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes the same little-endian layout readStoreInt reads; failures are ignored.
     */
    private final void writeStoreInt(int record, int value) {
        byte[] rawBytes = new byte[4];
        rawBytes[3] = (byte)(255 & value >> 24);
        rawBytes[2] = (byte)(255 & value >> 16);
        rawBytes[1] = (byte)(255 & value >> 8);
        rawBytes[0] = (byte)(255 & value);
        try {
            this.recordStore.setRecord(record, rawBytes, 0, 4);
            return;
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Returns the first slot holding matchId, or -1; a matchId of 0 finds the first empty slot.
     */
    private final int indexOfMatch(int matchId) {
        int index = 0;
        while (index < 10) {
            if (this.matchIds[index] == matchId) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Moves a match to slot 0: an existing entry at k is overwritten as slots 0..k-1 shift down; a
     * new one starts from slot 9, dropping the last. Example: ids [5,7,9] saving 9 gives [9,5,7].
     */
    private final void saveMatch(int matchId, String userName, String gamePassword, String matchName, String userId) {
        int writeIndex = this.indexOfMatch(matchId);
        if (writeIndex == -1) {
            writeIndex = 9;
        }
        while (writeIndex > 0) {
            this.matchIds[writeIndex] = this.matchIds[writeIndex - 1];
            this.matchNames[writeIndex] = this.matchNames[writeIndex - 1];
            this.matchInfos[writeIndex] = this.matchInfos[writeIndex - 1];
            this.matchKeys[writeIndex] = this.matchKeys[writeIndex - 1];
            --writeIndex;
        }
        this.matchIds[0] = matchId;
        this.matchNames[0] = userName;
        this.matchInfos[0] = gamePassword;
        this.matchKeys[0] = matchName;
        // matchExtras is not shifted; only index 0 is replaced.
        this.matchExtras[0] = userId;
        // The arrays are saved before the config is updated for the game.
        this.saveStore();
        UiUtils.config.setSubtitle(UiUtils.toUtf16Bytes(userName));
        UiUtils.config.setTag(UiUtils.toUtf16Bytes(gamePassword));
        UiUtils.config.setMode(1);
        return;
    }

    /**
     * Returns the saved name and info pair for a match, or null if no slot holds it.
     */
    private final String[] getMatchNames(int matchId) {
        String[] params;
        int index = 0;
        while (index < 10) {
            if (this.matchIds[index] == matchId) {
                params = new String[2];
                params[0] = this.matchNames[index];
                params[1] = this.matchInfos[index];
                return params;
            }
            ++index;
        }
        return null;
    }

    /**
     * Reads the store directly, without instance state, and finds a slot by its unshifted name;
     * returns the id as a decimal string and the stored title.
     */
    public static final String[] lookupMatch(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("glmatch", true);
            if (store.getNumRecords() == 0) {
                return null;
            } else {
                int matchId = 0;
                // The loop stops at the first id of 0 or after ten slots.
                for (int index = 0; index < 10 && (matchId = readStoreInt(index * 4 + 1, store)) != 0; ++index) {
                    byte[] rawData = store.getRecord(index * 4 + 2);
                    UiUtils.shiftBytes(rawData, -1);
                    String strName = new String(rawData);
                    if (strName.equals(name)) {
                        rawData = store.getRecord(index * 4 + 4);
                        String[] params = new String[2];
                        params[0] = String.valueOf(new StringBuffer().append(matchId).append(""));
                        params[1] = UiUtils.fromUtf16Bytes(rawData, 0, rawData.length);
                        return params;
                    }
                }
                if (matchId == 0) {
                    return null;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Closes the store on every path, including the early returns.
            SaveStorage.closeQuietly(store);
        }
    }

    /**
     * Action 1 connects, sets this canvas as the net listener so replies reach onPacket, and
     * requests the list; other actions are ignored.
     */
    public final void onMessage(int action, Object contextObject) {
        if (action == 1) {
            UiUtils.showShortMessage("正在连接服务器...");
            if (!(UiUtils.connectWithRetry())) {
                return;
            }
            UiUtils.netClient.listener = this;
            this.requestMatchList();
            return;
        }
    }

    /**
     * Returns the decoded record 41, or null for an empty store or any error.
     */
    public static final String loadReportText() {
        String extras = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("glmatch", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return null;
            } else {
                byte[] rawData = store.getRecord(41);
                extras = UiUtils.fromUtf16Bytes(rawData, 0, rawData.length);
                store.closeRecordStore();
                return extras;
            }
        } catch (Exception e) {
            SaveStorage.closeQuietly(store);
            return null;
        }
    }

    /**
     * Acts on the highlighted row in each mode; menu entries are matched against the same literals
     * onMatchInfo assigns.
     */
    public final void onSelect() {
        if (this.viewMode == this.MODE_LIST) {
            this.requestMatchDetail();
        } else if (this.viewMode == this.MODE_INTRO) {
            if (this.menuItems[this.cursor] == "排行榜") {
                this.requestRanking();
            } else if (this.menuItems[this.cursor] == "进入") {
                this.enterMatch(this.sessionId);
            } else if (this.menuItems[this.cursor] == "报名") {
                // A match already saved locally asks before a new signup, through dialog id 1.
                if (this.indexOfMatch(this.sessionId) > -1) {
                    DialogCanvas error = new DialogCanvas();
                    error.showYesNo("询问", "您已经报名参加过本场比赛了，重复报名的话将放弃您在本次比赛中已有的成绩，积分清零。您确定要重新报名吗？", this, 1);
                    return;
                }
                this.viewMode = this.MODE_SIGNUP;
                this.itemCount = this.wrapText("〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕").length + 2;
                this.layoutRows();
                this.world.display.setCurrent(this);
                this.repaint();
            } else if (this.menuItems[this.cursor] == "恢复帐号") {
                // Restore uses six rows; the cursor starts on row 1 to skip the heading.
                this.itemCount = 6;
                this.viewMode = this.MODE_RESTORE;
                this.layoutRows();
                this.cursor = 1;
                this.world.display.setCurrent(this);
                this.repaint();
            }
        } else if (this.viewMode == this.MODE_SIGNUP) {
            // The phone box is rebuilt on each entry, so earlier text is not kept.
            this.phoneBox = null;
            if (this.phoneBox == null) {
                this.phoneBox = new TextBox("", "", 20, TextField.PHONENUMBER);
                if (this.okCommand == null) {
                    this.okCommand = new Command("确定", Command.OK, 1);
                }
                if (this.backCommand == null) {
                    this.backCommand = new Command("返回", Command.OK, 2);
                }
                this.phoneBox.addCommand(this.okCommand);
                this.phoneBox.addCommand(this.backCommand);
                this.phoneBox.setCommandListener(this);
            }
            if (this.phoneNumber.length() > 0) {
                this.phoneNumber.delete(0, this.phoneNumber.length());
            }
            // Prefills "1" and mirrors it into phoneNumber until commandAction replaces it.
            this.phoneBox.setString("1");
            this.phoneNumber.append(this.phoneBox.getString());
            UiUtils.world.display.setCurrent(this.phoneBox);
        } else if (this.viewMode == this.MODE_RESTORE) {
            // Rows 1 and 2 pick the option, row 4 edits the phone and row 5 the second password.
            switch (this.cursor) {
            case 1:
                this.rankByScore = true;
                this.repaint();
                return;
            case 2:
                this.rankByScore = false;
                this.repaint();
                return;
            case 4:
                this.phoneBox = null;
                if (this.phoneBox == null) {
                    this.phoneBox = new TextBox("", "", 20, TextField.PHONENUMBER);
                    if (this.okCommand == null) {
                        this.okCommand = new Command("确定", Command.OK, 1);
                    }
                    if (this.backCommand == null) {
                        this.backCommand = new Command("返回", Command.OK, 2);
                    }
                    this.phoneBox.addCommand(this.okCommand);
                    this.phoneBox.addCommand(this.backCommand);
                    this.phoneBox.setCommandListener(this);
                }
                if (this.phoneNumber.length() > 0) {
                    this.phoneNumber.delete(0, this.phoneNumber.length());
                }
                this.phoneBox.setString("1");
                this.phoneNumber.append(this.phoneBox.getString());
                UiUtils.world.display.setCurrent(this.phoneBox);
                return;
            case 5:
                this.ensurePasswordBox();
                this.passwordBox.setString(this.secondPassword);
                this.world.display.setCurrent(this.passwordBox);
                break;
            default:
                break;
            }
        }
    }


    /**
     * Digit keys 2, 4, 6 and 8 (codes 50, 52, 54, 56) mirror the arrows, 5 selects, 1 is the left
     * soft key and 3 is back.
     */
    private final void onKey(int key) {
        if (key == -5 || key == 53) {//确定
            this.onSelect();
            return;
        }
        if (key == Widget.KEY_RIGHT || key == 54 || key == Widget.KEY_DOWN || key == 56) {
            // On the signup screen, down steps pages instead of rows, moving back one from the
            // last page.
            if (this.viewMode == this.MODE_SIGNUP) {
                if (this.pageCount > 1) {
                    if (this.pageIndex < this.pageCount) {
                        this.pageIndex += 1;
                    } else {
                        this.pageIndex -= 1;
                    }
                }

            } else {
                // Wraps to the first row, which for restore is row 1, below the heading.
                if (this.cursor >= this.itemCount - 1) {
                    this.cursor = 0;
                    if (this.viewMode == this.MODE_RESTORE) {
                        this.cursor = 1;
                    }
                } else {
                    // Skips the label row 3 when moving down from row 2 to the phone field.
                    if (this.viewMode == this.MODE_RESTORE && this.cursor == 2) {
                        this.cursor = 3;
                    }
                    this.cursor++;
                }
                if (this.pageCount > 1) {
                	// The page is the row's thousands part; page 1 rows give 0, which is raised to
                	// 1.
                	this.pageIndex = (byte) (this.rowY[this.cursor]/1000);
	                if( this.pageIndex == 0){
	                	this.pageIndex++;
	                }
                }
            }
            this.repaint();
            return;
        }
        if (key == Widget.KEY_LEFT || key == 52 || key == Widget.KEY_UP || key == 50) {
            if (this.viewMode == this.MODE_SIGNUP) {
                if (this.pageCount > 1) {
                    if (this.pageIndex > 1) {
                        this.pageIndex -= 1;
                    } else {
                        this.pageIndex = this.pageCount;
                    }
                }

            } else {
                // Restore's first usable row is 1, so moving up from it wraps to the last row.
                if (this.cursor <= (this.viewMode == this.MODE_RESTORE ? 1 : 0)) {
                    this.cursor = this.itemCount - 1;	
                } else {
                    // Skips the label row 3 when moving up from the phone field.
                    if (this.viewMode == this.MODE_RESTORE && this.cursor == 4) {
                        this.cursor = 3;
                    }
                    this.cursor -= 1;
                }
                if (this.pageCount > 1) {
                	this.pageIndex = (byte) (this.rowY[this.cursor]/1000);
	                if( this.pageIndex == 0){
	                	this.pageIndex++;
	                }
                }
            }
            this.repaint();
            return;
        }
        //------------------------按左软
        if (key == -6 || key == 49) {
            if ((this.viewMode == this.MODE_INTRO || this.viewMode == this.MODE_LIST)) {
                this.onSelect();
                return;
            } else if (this.viewMode == this.MODE_SIGNUP) {
                // Signup needs exactly 11 characters before the request is sent.
                if (this.phoneNumber.length() != 11) {
                    DialogCanvas tip = new DialogCanvas();
                    tip.showInfoThen("警告", "请验证您所填写的手机号码是否正确,请重新核对。", this);
                    return;
                }
                this.requestSeatPhone();
                return;
            } else {
                if (this.viewMode == this.MODE_RESTORE) {
                    if (this.phoneNumber.length() != 11) {
                        DialogCanvas tip = new DialogCanvas();
                        tip.showInfoThen("警告", "请验证您所填写的手机号码是否正确,请重新核对。", this);
                        return;
                    }
                    this.sendSecondPassword();
                    return;
                }
                return;
            }
            //-----------返回----------------
        } else if ((key == -7) || (key == 51)) {
            // Back from the menu rebuilds the match list; back from the list leaves to the world's
            // current screen.
            if (this.viewMode == this.MODE_INTRO) {
                this.cursor = 0;
                this.pageIndex = 1;
                this.viewMode = this.MODE_LIST;
                this.itemCount = this.matchTitles.length;
                this.layoutRows();
                this.world.display.setCurrent(this);
                this.repaint();
                return;
            } else if ((this.viewMode == this.MODE_SIGNUP || this.viewMode == this.MODE_RESTORE)) {
                // Signup and restore return to the menu; layoutRows resets the cursor.
                this.itemCount = this.menuItems.length;
                this.cursor = 1;
                this.viewMode = this.MODE_INTRO;
                this.layoutRows();//显示布置
                this.world.display.setCurrent(this);
                this.repaint();
                return;
            } else if (this.viewMode == this.MODE_LIST) {
                this.world.display.setCurrent(UiUtils.world.currentScreen());
                return;
            }
        }
        return;
    }

    public final void keyReleased(int key) {
        return;
    }

    /**
     * All key handling happens on press; releases are ignored.
     */
    public final void keyPressed(int key) {
        /* 响应此按键 */
        this.onKey(key);
    }

    public final void pointerReleased(int x, int y) {
        return;
    }

    /**
     * Wraps text to 240 pixels rounded down to whole line heights, e.g. lineHeight 18 gives
     * 13*18=234; the result is also kept in wrappedLines.
     */
    private final String[] wrapText(String params) {
        if(params == null){
        	return null;
        }
        int line = 240/SystemUtil.lineHeight * SystemUtil.lineHeight;
        this.wrappedLines = DialogCanvas.wrapWords(params, SystemUtil.font , line, line);
        return this.wrappedLines;
    }
}
