/*
 * Drives a full-screen match area with four screens: a match list, a per-match menu, a
 * phone-number sign-up form and an account-restore form, chosen by the state field that both paint
 * and handleKey branch on. Each request* method sends a fixed-layout ByteBuffer through
 * UiHelper.probe, and the reply comes back through onBuffer, which dispatches on the message id to
 * a handle* method. Each handler then rebuilds the item layout and makes this canvas current
 * again. Accounts gained by signing up or restoring sit in ten parallel in-memory slots, most
 * recent first, and are mirrored to an RMS record store that openStore reads and saveStore writes.
 * Rows are placed by layoutItems, which packs the page number into the thousands of each y value.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import room.GLWorld;

/**
 * Acts as its own command listener for the phone and password text boxes. It also receives byte
 * replies through onBuffer, dialog button choices through onAction and onServerMessage, and
 * background events through onEvent.
 */
public class MatchCanvas extends Canvas implements CommandListener, DataHandler, ActionHandler, EventHandler {
    private GLWorld m_glWorld = null;
    private RecordStore recordStore = null;
    /**
     * The saved* arrays are ten parallel slots, and slot 0 is always the most recently saved
     * account. A match id of 0 marks the end of the used slots, because both openStore and
     * saveStore stop at the first 0.
     */
    private int[] savedMatchIds = new int[10];
    private String[] savedAccounts = new String[10];
    private String[] savedPasswords = new String[10];
    private String[] savedMatchNames = new String[10];
    /**
     * saveAccount writes only index 0. openStore fills every loaded slot with the one phone kept
     * in record 41.
     */
    private String[] savedPhones = new String[10];
    /**
     * These four arrays are filled in parallel from the match-list reply and indexed by list
     * position, so selectedN in the list state picks one entry from each.
     */
    private short[] matchIds;
    private String[] matchNames = null;
    private int[] matchSerials;
    private int[] matchStates;
    /**
     * Taken from the match-detail reply. Ranking, sign-up, restore and entering the match all send
     * or look up this id.
     */
    private short currentMatchId;
    private boolean storeReady = false;
    private int textX;
    private int[] itemYpos;
    /**
     * Holds one of the four state values below (0 list, 1 menu, 2 sign-up, 3 restore). The
     * constructor leaves it 0 if the store fails to open.
     */
    private int state;
    private int stateList = 0;
    private int stateInfo = 1;
    private int stateRegister = 2;
    private int stateRestore = 3;
    private int lineStep;
    private int itemCount;
    private int selectedN;
    /**
     * The list index that was selected when details were requested. It still names the match after
     * selectedN has moved on to menu rows.
     */
    private int detailMatchIndex;
    private int pageCount;
    /**
     * Pages are numbered from 1. Page 1 rows carry no thousands in itemYpos, so paint maps page 1
     * to a zero offset.
     */
    private int pageNum;
    private String[] menuItems = null;
    /**
     * Holds the phone digits shown on the sign-up and restore screens. Submission requires exactly
     * 11 characters.
     */
    private StringBuffer phoneNum = new StringBuffer();
    private String[] wrappedTitle = null;
    private TextBox textbox = null;
    private Command ok = null;
    private Command back = null;
    /**
     * Chooses the restore mode that requestRestore sends: 1 for the most recent sign-up, 0
     * otherwise.
     */
    private boolean justRecent = true;
    private String oldPsw = null;
    /**
     * Dialog id given to the account-info dialog, so onServerMessage can tell its buttons apart
     * from those of the other dialogs.
     */
    private int accountDialogId = 20060817;
    /**
     * The six-digit code made in requestRegister. It is shown to the user after sign-up and kept
     * in record 42.
     */
    private int pswCode;
    private TextBox passwordBox = null;
    private int charWidth;

    /**
     * If the store cannot be opened, only a warning dialog is shown and initLayout is skipped, so
     * lineStep and the paging fields keep their zero defaults. charWidth, the width of one wide
     * glyph, lets paint estimate how wide a match name is.
     */
    public MatchCanvas(GLWorld glWorld) {
        this.m_glWorld = glWorld;
        GameUtils.setFullScreen(this, true);
        if (!openStore()) {
            new ReconnectCanvas().showDialogFrom("警告", "本地存储文件已经损坏，系统将自动修复，请稍候重试。", this.m_glWorld.currentDisplayable());
        } else {
            initLayout();
        }
        this.charWidth = GameUtils.font.stringWidth("文");
    }

    private void initLayout() {
        this.lineStep = GameUtils.lineStep;
        this.textX = 2;
        this.selectedN = 0;
        this.state = this.stateList;
        // Default secondary password shown on the restore screen until the user replaces it
        // through the password box.
        this.oldPsw = "111111";
        this.pageCount = 1;
        this.pageNum = 1;
    }

    /**
     * Builds the box only once. The ok and back commands are shared with the phone text box, so
     * commandAction tells the two apart by which displayable fired, not by command. The box takes
     * at most 20 characters with constraint 0, meaning any text.
     */
    public void createPasswordBox() {
        if (this.passwordBox == null) {
            this.passwordBox = new TextBox("输入", "", 20, 0);
            if (this.ok == null) {
                this.ok = new Command("确定", 4, 1);
            }
            if (this.back == null) {
                this.back = new Command("返回", 2, 2);
            }
            this.passwordBox.setCommandListener(this);
            this.passwordBox.addCommand(this.ok);
            this.passwordBox.addCommand(this.back);
        }
    }

    // Item positions above 1000 carry their page number in the thousands.
    public void layoutItems() {
        // Resets to the first row of page 1. Rows start at y 35 and step by lineStep. When a row
        // would reach contentBottom it moves to the next page at y 35 plus page times 1000. With
        // lineStep 20, contentBottom is 300. Row 12 sits at 275 and fits, because 275 + 20 ≤ 300.
        // Row 13 would sit at 295 and overflow, so it gets 2035, and row 14 gets 2055.
        this.pageNum = 1;
        this.selectedN = 0;
        int linesPerPage = 0;
        // Keeps the bottom line free for the button row that paint draws at 320 - lineStep.
        int contentBottom = 320 - this.lineStep;
        this.pageCount = 1;
        this.itemYpos = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; i++) {
            if (this.pageCount > 1) {
                this.itemYpos[i] = 35 + (linesPerPage * GameUtils.lineStep) + (this.pageCount * 1000);
            } else {
                this.itemYpos[i] = 35 + (linesPerPage * GameUtils.lineStep);
            }
            int itemY = this.itemYpos[i];
            // Strips the page number from a later-page position so the overflow test uses the
            // on-screen y.
            if (itemY > 1000) {
                itemY %= 1000;
            }
            if (itemY + GameUtils.lineStep > contentBottom) {
                this.pageCount++;
                linesPerPage = 0;
                this.itemYpos[i] = 35 + (this.pageCount * 1000);
            }
            linesPerPage++;
        }
    }

    /**
     * Starts an ActionThread with code 1 only after openStore has succeeded. Nothing happens when
     * the store failed to open.
     */
    public void startLoadThread() {
        if (this.storeReady) {
            Thread actionThread = new ActionThread(this, 1, null);
            if (null == actionThread) {
                return;
            }
            actionThread.start();
        }
    }

    /**
     * Phone box: the old number is cleared first, so pressing Back leaves phoneNum empty. On OK
     * the trimmed text is parsed as a long. Unparsable input becomes 0, giving "0", which fails
     * the 11-character check at submit time. Leading zeros are dropped, so " 12345678901 " becomes
     * "12345678901". Password box: OK replaces oldPsw, while Back keeps it.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this.textbox) {
            if (this.phoneNum.length() > 0) {
                this.phoneNum.delete(0, this.phoneNum.length());
            }
            if (command == this.ok) {
                long number = 0L;
                try {
                    number = Long.parseLong(this.textbox.getString().trim());
                } catch (Exception unused) {
                }
                this.phoneNum.append(String.valueOf(number));
            }
            UiHelper.world.display.setCurrent(this);
        }
        if (displayable == this.passwordBox) {
            if (command == this.ok) {
                this.oldPsw = this.passwordBox.getString();
                this.m_glWorld.display.setCurrent(this);
                repaint();
            } else if (command == this.back) {
                this.m_glWorld.display.setCurrent(this);
                repaint();
            }
        }
    }

    /**
     * Dialog button presses take the same path as server messages: the button index comes first
     * and the dialog id second.
     */
    public void onAction(int command, int dialogId) { onServerMessage(command, dialogId); }

    /**
     * code is the dialog id and index is the chosen button. Dialog 1 is the sign-up question. Yes
     * opens the sign-up form, with itemCount set to the wrapped notice lines plus two rows for the
     * label and the phone field. Any other answer returns to the match menu. Dialog 20061231 is
     * the ranking box, and dialog accountDialogId offers to enter the match with button 30.
     */
    public void onServerMessage(int index, int code) {
        if (code == 1) {
            if (index == ReconnectCanvas.cmdYes) {
                this.selectedN = 0;
                this.state = this.stateRegister;
                this.itemCount = wrapText("〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕").length + 2;
                layoutItems();
                this.m_glWorld.display.setCurrent(this);
            } else {
                this.selectedN = 0;
                this.itemCount = this.menuItems.length;
                this.state = this.stateInfo;
                layoutItems();
                this.m_glWorld.display.setCurrent(this);
            }
        } else if (code == 20061231) {
            if (index == 31) {
                this.selectedN = 0;
                this.itemCount = this.menuItems.length;
                this.state = this.stateInfo;
                layoutItems();
                this.m_glWorld.display.setCurrent(this);
            }
        } else if (code == this.accountDialogId) {
            if (index == 30) {
                enterMatch(this.currentMatchId);
            } else {
                this.selectedN = 0;
                this.itemCount = this.menuItems.length;
                this.state = this.stateInfo;
                layoutItems();
                this.m_glWorld.display.setCurrent(this);
            }
        }
    }

    /**
     * With a saved account for this region, the account and password are put into the session.
     * saveAccount then moves that slot to the front and persists it before the scene switch.
     * Without one, the user is asked with dialog 1 whether to sign up.
     */
    private void enterMatch(short regionId) {
        String[] rememberedMatch = getSavedAccount(regionId);
        if (rememberedMatch != null) {
            UiHelper.showToast("Connect...");
            UiHelper.session.setNickname(UiHelper.toUtf16Bytes(rememberedMatch[0]));
            UiHelper.session.setAvatar(UiHelper.toUtf16Bytes(rememberedMatch[1]));
            saveAccount(regionId, rememberedMatch[0], rememberedMatch[1], this.matchNames[this.detailMatchIndex], this.savedPhones[0]);
            this.m_glWorld.switchScene(false, true);
            return;
        }
        new ReconnectCanvas().showYesNo("询问", "您尚未报名参加本场比赛，您希望立刻报名吗？", this, 1);
    }

    /**
     * Dispatches on the message id in the reply. Mode 0 of handleAccountResult handles a sign-up
     * reply and mode 1 a restore reply. Unknown ids and the id that only shows a server message
     * return true.
     */
    public boolean onBuffer(int index, ByteBuffer value) {
        boolean handled = true;
        switch (index) {
            case -2097147903:
                handled = handleMatchList(value);
                break;
            case -2097147902:
                handled = handleMatchDetail(value);
                break;
            case -2097147901:
                handled = handleAccountResult(value, 0);
                break;
            case -2097147900:
                handled = handleRanking(value);
                break;
            case -2097147896:
                handled = handleAccountResult(value, 1);
                break;
            case 50331670:
                GameRoomCanvas.showServerMessage(value, 1);
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * These callbacks do nothing on this screen. Only onBuffer carries data for it.
     */
    public void onText(int index, String text) {
    }

    public void flush() {
    }

    public void onTimeMillis(long time) {
    }

    public void onValueLong(int index, long value) {
    }

    /**
     * Request layout: message id at byte 0, the value 8 at byte 4, 20009 at byte 8, then shorts 0
     * and 2 at bytes 12 and 14. In every request here the int at byte 4 equals the buffer size
     * minus 8, for example 16 → 8 and 92 → 84.
     */
    private boolean requestMatchList() {
        UiHelper.showToast("正在获取比赛列表...");
        int offset = 0;
        ByteBuffer newBuffer = new ByteBuffer(16);
        newBuffer.putInt(offset, 50335745);
        offset += 4;
        newBuffer.putInt(offset, 8);
        offset += 4;
        newBuffer.putInt(offset, 20009);
        offset += 4;
        newBuffer.putShort(offset, (short) 0);
        offset += 2;
        newBuffer.putShort(offset, (short) 2);
        return UiHelper.probe.send(newBuffer, -1);
    }

    /**
     * The entry count is a short at byte 12, and entries start at byte 16, each 72 bytes long.
     * Three entries therefore sit at bytes 16, 88 and 160. With zero entries a notice is shown and
     * an ActionThread with code 2 is started, and the previous match arrays are left as they were.
     */
    private boolean handleMatchList(ByteBuffer byteBuffer) {
        int offset = 12;
        short count = byteBuffer.getShort(offset);
        if (count == 0) {
            UiHelper.messageBox.hide();
            new ReconnectCanvas().showDialogFrom("提示", "对不起，目前没有比赛。按“确定”返回。", this.m_glWorld.currentDisplayable());
            Thread actionThread = new ActionThread(this, 2, null);
            if (null == actionThread) {
                return false;
            }
            actionThread.start();
            return true;
        }
        this.matchIds = new short[count];
        this.matchNames = new String[count];
        this.matchSerials = new int[count];
        this.matchStates = new int[count];
        offset += 4;
        for (int i = 0; i < count; i++) {
            readMatchEntry(byteBuffer, offset, i);
            offset += 72;
        }
        UiHelper.messageBox.hide();
        this.itemCount = this.matchNames.length;
        layoutItems();
        this.m_glWorld.display.setCurrent(this);
        return true;
    }

    /**
     * Each branch subtracts page times 1000 from the stored y. On page 2, a row at 2035 draws at
     * 35, while a page-1 row at 275 draws at -1725, off the top. The list branch draws every row
     * and relies on this shift. The menu branch draws only the rows whose y / 1000 equals the
     * offset.
     */
    public void paint(Graphics graphics) {
        UiHelper.drawBackground(graphics);
        if (this.state == this.stateList) {
            UiHelper.drawTitleBar(graphics, "比赛专区");
            int offsetPage = this.pageNum;
            if (offsetPage == 1) {
                offsetPage = 0;
            }
            for (int i = 0; i < this.itemCount; i++) {
                UiHelper.drawWrappedText(graphics, String.valueOf(i + 1) + ". " + this.matchNames[i], this.textX, this.itemYpos[i] - (offsetPage * 1000));
            }
            // The frame is two lines tall when the name's estimated width, characters times the
            // wide-glyph width, exceeds 240 pixels, matching the wrapped text drawn above.
            UiHelper.drawSelectionFrame(graphics, this.textX - 2, (this.itemYpos[this.selectedN] - 2) - (offsetPage * 1000), 236, this.matchNames[this.selectedN].length() * this.charWidth > 240 ? GameUtils.lineStep * 2 : GameUtils.lineStep);
            // Soft-key labels are 60 pixels wide, with the left one at x 2 and the right one at x
            // 178, on the row layoutItems keeps free.
            UiHelper.drawButton(graphics, "确定", 2, 320 - this.lineStep, 60, this.lineStep);
            UiHelper.drawButton(graphics, "返回", 178, 320 - this.lineStep, 60, this.lineStep);
        } else if (this.state == this.stateInfo) {
            UiHelper.drawTitleBar(graphics, "比赛介绍");
            graphics.setColor(3368601);
            int offsetPage2 = this.pageNum;
            if (offsetPage2 == 1) {
                offsetPage2 = 0;
            }
            for (int i = 0; i < this.menuItems.length; i++) {
                if (this.itemYpos[i] / 1000 == offsetPage2) {
                    UiHelper.drawWrappedText(graphics, String.valueOf(i + 1) + ". " + this.menuItems[i], this.textX, this.itemYpos[i] - (offsetPage2 * 1000));
                }
            }
            UiHelper.drawSelectionFrame(graphics, this.textX - 2, (this.itemYpos[this.selectedN] - 2) - (offsetPage2 * 1000), 236, GameUtils.lineStep);
            UiHelper.drawButton(graphics, "确定", 2, 320 - this.lineStep, 60, this.lineStep);
            UiHelper.drawButton(graphics, "返回", 178, 320 - this.lineStep, 60, this.lineStep);
        } else if (this.state == this.stateRegister) {
            UiHelper.drawTitleBar(graphics, "比赛报名");
            if (null == null) {
                loadStoredPhone();
            }
            graphics.setColor(3368601);
            int offsetPage3 = this.pageNum;
            if (offsetPage3 == 1) {
                offsetPage3 = 0;
            }
            // The fixed rows are the label at row 0 and the phone field at row 1, and the wrapped
            // notice fills rows from 2 on. This is why sign-up sets itemCount to the wrapped lines
            // plus 2.
            graphics.drawString("手机号码：", 2, this.itemYpos[0] - (offsetPage3 * 1000), 20);
            UiHelper.drawLabelPair(graphics, "", this.phoneNum.length() < 1 ? "" : this.phoneNum.toString(), 2, this.itemYpos[1] - (offsetPage3 * 1000));
            String[] lines = wrapText("〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕");
            for (int i = 0; i < lines.length; i++) {
                graphics.drawString(lines[i], 2, this.itemYpos[2 + i] - (offsetPage3 * 1000), 20);
            }
            UiHelper.drawSelectionFrame(graphics, this.textX - 2, (this.itemYpos[1] - 2) - (offsetPage3 * 1000), 236, GameUtils.lineStep);
            UiHelper.drawButton(graphics, "提交", 2, 320 - this.lineStep, 60, this.lineStep);
            UiHelper.drawButton(graphics, "返回", 178, 320 - this.lineStep, 60, this.lineStep);
        } else if (this.state == this.stateRestore) {
            UiHelper.drawTitleBar(graphics, "恢复比赛帐号");
            int offsetPage4 = this.pageNum;
            if (offsetPage4 == 1) {
                offsetPage4 = 0;
            }
            // The restore rows are 0 label, 1 and 2 the two mode choices, 3 label, 4 phone and 5
            // password. handleKey skips the label rows 0 and 3 when moving the selection.
            graphics.drawString("请选择恢复类型", 2, this.itemYpos[0] - (offsetPage4 * 1000), 20);
            UiHelper.drawCheckItem(graphics, "最近报名账号", this.justRecent, this.textX, this.itemYpos[1] - (offsetPage4 * 1000), 0);
            UiHelper.drawCheckItem(graphics, "积分最高账号", !this.justRecent, this.textX, this.itemYpos[2] - (offsetPage4 * 1000), 0);
            graphics.drawString("手机号码：", 2, this.itemYpos[3] - (offsetPage4 * 1000), 20);
            UiHelper.drawLabelPair(graphics, "", this.phoneNum.length() < 1 ? "" : this.phoneNum.toString(), 2, this.itemYpos[4] - (offsetPage4 * 1000));
            UiHelper.drawLabelPair(graphics, "二级密码:", this.oldPsw, this.textX, this.itemYpos[5] - (offsetPage4 * 1000));
            int offsetPage5 = this.pageNum;
            if (offsetPage5 == 1) {
                offsetPage5 = 0;
            }
            UiHelper.drawSelectionFrame(graphics, this.textX - 2, (this.itemYpos[this.selectedN] - 2) - (offsetPage5 * 1000), 236, GameUtils.lineStep);
            UiHelper.drawButton(graphics, "确定", 2, 320 - this.lineStep, 60, this.lineStep);
            UiHelper.drawButton(graphics, "返回", 178, 320 - this.lineStep, 60, this.lineStep);
        }
        // Page arrows are left off only on the match menu.
        if (this.state != this.stateInfo) {
            UiHelper.drawPageArrows(graphics, this.pageCount, this.pageNum);
        }
    }

    /**
     * Entry layout, 72 bytes: int serial at +0, short match id at +4, short state at +6, and a
     * 64-byte text name at +8.
     */
    private boolean readMatchEntry(ByteBuffer byteBuffer, int offset, int index) {
        this.matchSerials[index] = byteBuffer.getInt(offset);
        offset += 4;
        this.matchIds[index] = byteBuffer.getShort(offset);
        offset += 2;
        this.matchStates[index] = byteBuffer.getShort(offset);
        offset += 2;
        this.matchNames[index] = byteBuffer.getText(offset, 64);
        return true;
    }

    /**
     * Stores the list index before sending, because handleMatchDetail and saveAccount need it
     * after selectedN has been reused on the menu screen.
     */
    private boolean requestMatchDetail() {
        UiHelper.showToast("正在获取比赛详细信息...");
        int offset = 0;
        ByteBuffer newBuffer = new ByteBuffer(16);
        newBuffer.putInt(offset, 50335746);
        offset += 4;
        newBuffer.putInt(offset, 8);
        offset += 4;
        newBuffer.putInt(offset, 20009);
        offset += 4;
        short matchId = this.matchIds[this.selectedN];
        this.detailMatchIndex = this.selectedN;
        newBuffer.putShort(offset, matchId);
        return UiHelper.probe.send(newBuffer, -1);
    }

    /**
     * Only the short at byte 16 is kept, as currentMatchId. The int at 12 and the short at 18 are
     * read and dropped. The menu is chosen by the listed state of the selected match: 1 gives
     * restore only, 2 gives enter, sign-up, ranking and restore, and 3 gives ranking and restore.
     * Any other state keeps the previous menu.
     */
    private boolean handleMatchDetail(ByteBuffer byteBuffer) {
        int offset = 12;
        byteBuffer.getInt(offset);
        offset += 4;
        this.currentMatchId = byteBuffer.getShort(offset);
        offset += 2;
        byteBuffer.getShort(offset);
        offset += 2;
        switch (this.matchStates[this.selectedN]) {
            case 1:
                this.menuItems = new String[1];
                this.menuItems[0] = "恢复帐号";
                this.itemCount = this.menuItems.length;
                break;
            case 2:
                // The four-entry menu is built again only when a menu of another size is in place.
                if (this.menuItems == null || this.menuItems.length != 4) {
                    this.menuItems = new String[4];
                    this.menuItems[0] = "进入";
                    this.menuItems[1] = "报名";
                    this.menuItems[2] = "排行榜";
                    this.menuItems[3] = "恢复帐号";
                }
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
        UiHelper.messageBox.hide();
        this.state = this.stateInfo;
        layoutItems();
        this.m_glWorld.display.setCurrent(this);
        return true;
    }

    /**
     * 92-byte request: match id at byte 12, then the saved account name at byte 14 if this match
     * has one. Otherwise those bytes stay as the fresh buffer left them.
     */
    private boolean requestRanking() {
        UiHelper.showToast("正在下载排行榜信息...");
        int offset = 0;
        ByteBuffer newBuffer = new ByteBuffer(92);
        newBuffer.putInt(offset, 50335748);
        offset += 4;
        newBuffer.putInt(offset, 84);
        offset += 4;
        newBuffer.putInt(offset, 20009);
        offset += 4;
        newBuffer.putShort(offset, this.currentMatchId);
        offset += 2;
        String[] rememberedMatch = getSavedAccount(this.currentMatchId);
        if (rememberedMatch != null) {
            byte[] bytes = rememberedMatch[0].getBytes();
            newBuffer.putBytes(offset, bytes, bytes.length);
        }
        return UiHelper.probe.send(newBuffer, -1);
    }

    /**
     * Reply layout: score at byte 20, own rank at 24, entry count as a short at 28, four time
     * bytes at 32, then entries from 36. The time reads backwards: byte 35 follows "200" for the
     * year, and bytes 34, 33 and 32 give the month, day and hour.
     */
    private boolean handleRanking(ByteBuffer byteBuffer) {
        int offset = 12;
        offset += 4;
        offset += 4;
        int score = byteBuffer.getInt(offset);
        offset += 4;
        int rank = byteBuffer.getInt(offset);
        offset += 4;
        short count = byteBuffer.getShort(offset);
        offset += 4;
        String year = "200" + byteBuffer.getByte(offset + 3) + "年";
        String month = year + byteBuffer.getByte(offset + 2) + "月";
        String day = month + byteBuffer.getByte(offset + 1) + "日";
        String time = day + byteBuffer.getByte(offset) + "点";
        offset += 4;
        String list = "";
        // Each entry is 28 bytes: a leading int, the points, and a 20-byte name. It becomes one
        // line of the form "<int>、<name>  [<points>分]".
        for (int i = 0; i < count; i++) {
            String entry = list + byteBuffer.getInt(offset) + "、";
            offset += 4;
            int points = byteBuffer.getInt(offset);
            offset += 4;
            String named = entry + byteBuffer.getString(offset) + "  [";
            list = named + points + "分]\n";
            offset += 20;
        }
        String title = "三打一排行榜";
        // The user's own rank and score are put in front only when the reported rank is positive.
        if (rank > 0) {
            list = "\n您的名次：" + rank + "\n您的分数：" + score + list;
        }
        String text = list + "\n(统计时间：" + time + ")";
        // Dialog id 20061231 with one button, which onServerMessage maps back to the match menu.
        new ReconnectCanvas().showOptions(title, text, this, 20061231, "返回", 1);
        return true;
    }

    /**
     * 112-byte request: match id at 12, phone in a 20-byte field at 14, bytes 20 and 0 at 34 and
     * 35, a 40-byte UTF-16 field at 36, Integer.MIN_VALUE at 76, shorts 936 and 1002 at 80 and 82,
     * and the six-digit code from byte 84.
     */
    private boolean requestRegister() {
        UiHelper.showToast("正在发送信息...");
        int offset = 0;
        ByteBuffer newBuffer = new ByteBuffer(112);
        newBuffer.putInt(offset, 50335747);
        offset += 4;
        newBuffer.putInt(offset, 104);
        offset += 4;
        newBuffer.putInt(offset, 20009);
        offset += 4;
        newBuffer.putShort(offset, this.currentMatchId);
        offset += 2;
        byte[] bytes = this.phoneNum.toString().getBytes();
        newBuffer.putBytes(offset, bytes, bytes.length);
        offset += 20;
        newBuffer.putByte(offset, (byte) Integer.parseInt("20"));
        offset++;
        newBuffer.putByte(offset, (byte) 0);
        offset++;
        byte[] utf16Bytes = UiHelper.toUtf16Bytes("");
        newBuffer.putBytes(offset, utf16Bytes, utf16Bytes.length);
        offset += 40;
        newBuffer.putInt(offset, Integer.MIN_VALUE);
        offset += 4;
        newBuffer.putShort(offset, (short) 936);
        offset += 2;
        newBuffer.putShort(offset, (short) 1002);
        offset += 2;
        // The code is the last six digits of the current millisecond clock, raised into the range
        // 100000–999999 so it always has six digits. A clock ending in 042317 gives 42317, which
        // becomes 142317.
        String now = String.valueOf(System.currentTimeMillis());
        this.pswCode = Integer.parseInt(now.substring(now.length() - 6));
        if (this.pswCode < 100000) {
            this.pswCode += 100000;
        }
        byte[] codeBytes = String.valueOf(this.pswCode).getBytes();
        newBuffer.putBytes(offset, codeBytes, codeBytes.length);
        return UiHelper.probe.send(newBuffer, -1);
    }

    /**
     * The int at byte 8 is the status, and any value other than 1 is an error. In that case a
     * length at byte 68 and that many bytes of text at 72 are shown, for both modes alike. On
     * success, phone, account and password are read from 20-byte fields at 12, 32 and 52 and saved
     * to slot 0 under the current match.
     */
    private boolean handleAccountResult(ByteBuffer byteBuffer, int mode) {
        int offset = 8;
        if (byteBuffer.getInt(offset) != 1) {
            offset += 60;
            int length = byteBuffer.getInt(offset);
            offset += 4;
            String text = byteBuffer.getText(offset, length);
            UiHelper.messageBox.hide();
            ReconnectCanvas dialog = new ReconnectCanvas();
            if (mode == 0) {
                dialog.showDialogFrom("错误", text, this);
            } else if (mode == 1) {
                dialog.showDialogFrom("错误", text, this);
            }
            return true;
        }
        offset += 4;
        String phone = byteBuffer.getString(offset);
        offset += 20;
        String account = byteBuffer.getString(offset);
        offset += 20;
        String password = byteBuffer.getString(offset);
        saveAccount(this.currentMatchId, account, password, this.matchNames[this.detailMatchIndex], phone);
        String message;
        if (mode == 0) {
            String head = "恭喜您，注册成功！\n您的手机号码为：" + phone + "\n";
            // Only a sign-up reply shows pswCode, because that code was generated locally by
            // requestRegister.
            message = head + "二级密码：" + this.pswCode + " （如果比赛帐号丢失，手机号码和二级密码是您找回帐号的唯一方法！）";
        } else {
            message = "您的游戏账号已经恢复！您现在可以继续参加比赛.";
        }
        // Two buttons, with dialog id accountDialogId. onServerMessage enters the match on button
        // 30 and otherwise returns to the menu.
        new ReconnectCanvas().showOptions("帐号信息", message, this, this.accountDialogId, "进入_返回", 2);
        return true;
    }

    /**
     * 52-byte request: match id at 12, phone in a 20-byte field at 14, at most 16 password bytes
     * at 34, and the restore mode short at 50, which fills the buffer exactly.
     */
    private boolean requestRestore() {
        UiHelper.showToast("正在发送信息...");
        int offset = 0;
        ByteBuffer newBuffer = new ByteBuffer(52);
        newBuffer.putInt(offset, 50335752);
        offset += 4;
        newBuffer.putInt(offset, 44);
        offset += 4;
        newBuffer.putInt(offset, 20009);
        offset += 4;
        newBuffer.putShort(offset, this.currentMatchId);
        offset += 2;
        byte[] bytes = this.phoneNum.toString().getBytes();
        newBuffer.putBytes(offset, bytes, bytes.length);
        offset += 20;
        byte[] pswBytes = this.oldPsw.getBytes();
        newBuffer.putBytes(offset, pswBytes, Math.min(pswBytes.length, 16));
        offset += 16;
        newBuffer.putShort(offset, this.justRecent ? (short) 1 : (short) 0);
        return UiHelper.probe.send(newBuffer, -1);
    }

    /**
     * Slot i uses records 4i+1 to 4i+4 (id, rotated account, password, UTF-16 match name). Record
     * 41 holds the phone and record 42 the code. Any exception closes and deletes the store and
     * returns false, so the next open starts from an empty store.
     */
    private boolean openStore() {
        UiHelper.showToast("正在初始化存储文件...");
        try {
            this.recordStore = RecordStore.openRecordStore("glmatch", true);
            if (this.recordStore.getNumRecords() == 0) {
                // A new store gets 50 records, ids 1 to 50, because setRecord in saveStore only
                // works on ids that already exist. All of them start zeroed, so slot 0's id reads
                // as 0 and no accounts load.
                byte[] bytes = new byte[1];
                bytes[0] = 0;
                byte[] bytes2 = {0, 0, 0, 0};
                for (int i = 0; i < 10; i++) {
                    this.recordStore.addRecord(bytes2, 0, 4);
                    this.recordStore.addRecord(bytes, 0, 1);
                    this.recordStore.addRecord(bytes, 0, 1);
                    this.recordStore.addRecord(bytes, 0, 1);
                    this.recordStore.addRecord(bytes, 0, 1);
                }
            } else {
                for (int i = 0; i < 10; i++) {
                    this.savedMatchIds[i] = readRecordInt(i * 4 + 1, this.recordStore);
                    if (this.savedMatchIds[i] == 0) {
                        break;
                    }
                    byte[] record = this.recordStore.getRecord(i * 4 + 2);
                    // Account bytes are stored rotated by +1 in saveStore, so they are rotated by
                    // -1 here. lookupMatch does the same.
                    UiHelper.rotateBytes(record, -1);
                    this.savedAccounts[i] = new String(record);
                    this.savedPasswords[i] = new String(this.recordStore.getRecord(i * 4 + 3));
                    byte[] nameRecord = this.recordStore.getRecord(i * 4 + 4);
                    this.savedMatchNames[i] = UiHelper.fromUtf16Bytes(nameRecord, 0, nameRecord.length);
                    this.savedPhones[i] = loadStoredPhone();
                }
                this.pswCode = readRecordInt(42, this.recordStore);
            }
            this.recordStore.closeRecordStore();
            this.storeReady = true;
            return true;
        } catch (Exception e2) {
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                    this.recordStore = null;
                }
                RecordStore.deleteRecordStore("glmatch");
            } catch (RecordStoreException e3) {
                System.out.println("RMS异常:" + e3.toString());
            }
            return false;
        }
    }

    /**
     * Writes slots up to the first empty id, then the phone of slot 0 and the code. writeRecordInt
     * uses this.recordStore, so it must be opened here first. Failures are logged and the store is
     * closed, leaving in-memory slots ahead of the stored ones.
     */
    private void saveStore() {
        try {
            this.recordStore = RecordStore.openRecordStore("glmatch", true);
            for (int i = 0; i < 10 && this.savedMatchIds[i] != 0; i++) {
                writeRecordInt(i * 4 + 1, this.savedMatchIds[i]);
                byte[] bytes = this.savedAccounts[i].getBytes();
                UiHelper.rotateBytes(bytes, 1);
                this.recordStore.setRecord(i * 4 + 2, bytes, 0, bytes.length);
                this.recordStore.setRecord(i * 4 + 3, this.savedPasswords[i].getBytes(), 0, this.savedPasswords[i].getBytes().length);
                byte[] utf16Bytes = UiHelper.toUtf16Bytes(this.savedMatchNames[i]);
                this.recordStore.setRecord(i * 4 + 4, utf16Bytes, 0, utf16Bytes.length);
            }
            byte[] utf16Bytes2 = UiHelper.toUtf16Bytes(this.savedPhones[0]);
            this.recordStore.setRecord(41, utf16Bytes2, 0, utf16Bytes2.length);
            writeRecordInt(42, this.pswCode);
            this.recordStore.closeRecordStore();
            return;
        } catch (RecordStoreException e2) {
            System.out.println("RMS异常:" + e2.toString());
            SaveStore.closeQuietly(this.recordStore);
        }
    }

    // Reads a little-endian int; a missing record reads as 0.
    private static int readRecordInt(int recordId, RecordStore store) {
        byte[] bytes = {0, 0, 0, 0};
        try {
            store.getRecord(recordId, bytes, 0);
        } catch (Exception e) {
            return 0;
        }
        byte b1 = bytes[0];
        byte b2 = bytes[1];
        byte b3 = bytes[2];
        // Byte 0 is the lowest. The bytes 0x34, 0x12, 0, 0 give 0x1234, which is 4660. Shorter
        // records leave the upper bytes 0. A record longer than four bytes does not fit the
        // buffer, and the exception makes the result 0.
        return (bytes[3] & 0xff) << 24 | (b3 & 0xff) << 16 | (b2 & 0xff) << 8 | b1 & 0xff;
    }

    /**
     * Mirror of readRecordInt, lowest byte first. Write errors are swallowed, so callers cannot
     * see a failure.
     */
    private void writeRecordInt(int recordId, int value) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (0xff & value >> 24);
        bytes[2] = (byte) (0xff & value >> 16);
        bytes[1] = (byte) (0xff & value >> 8);
        bytes[0] = (byte) (0xff & value);
        try {
            this.recordStore.setRecord(recordId, bytes, 0, 4);
        } catch (Exception e) {
        }
    }

    private int findSavedMatch(int matchId) {
        for (int i = 0; i < 10; i++) {
            if (this.savedMatchIds[i] == matchId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves an account to the front. For a known id at slot k, slots 0 to k-1 shift down by one,
     * overwriting k. For a new id, slots 0 to 8 shift and slot 9 is dropped. With ids 7, 3, 5,
     * saving 5 (k = 2) gives 5, 7, 3. Phones do not shift, and only slot 0 receives one.
     */
    private void saveAccount(int matchId, String account, String password, String matchName, String phone) {
        int found = findSavedMatch(matchId);
        for (int i = found == -1 ? 9 : found; i > 0; i--) {
            this.savedMatchIds[i] = this.savedMatchIds[i - 1];
            this.savedAccounts[i] = this.savedAccounts[i - 1];
            this.savedPasswords[i] = this.savedPasswords[i - 1];
            this.savedMatchNames[i] = this.savedMatchNames[i - 1];
        }
        this.savedMatchIds[0] = matchId;
        this.savedAccounts[0] = account;
        this.savedPasswords[0] = password;
        this.savedMatchNames[0] = matchName;
        this.savedPhones[0] = phone;
        saveStore();
        // After persisting, the account and password are also handed to the session, and its store
        // section 1 is saved.
        UiHelper.session.setNickname(UiHelper.toUtf16Bytes(account));
        UiHelper.session.setAvatar(UiHelper.toUtf16Bytes(password));
        UiHelper.session.saveStoreSection(1);
    }

    /**
     * Returns the account and password of the first slot with this id, or null when none matches.
     */
    private String[] getSavedAccount(int matchId) {
        for (int i = 0; i < 10; i++) {
            if (this.savedMatchIds[i] == matchId) {
                return new String[]{this.savedAccounts[i], this.savedPasswords[i]};
            }
        }
        return null;
    }

    /**
     * Reads the store directly rather than the in-memory slots, so it works without an instance.
     * It returns the match id as decimal text and the match name for the slot whose account
     * matches. It returns null when nothing matches, when the store is empty, or on any exception.
     * The finally block closes the store in every case.
     */
    public static String[] lookupMatch(String account) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("glmatch", true);
            if (store.getNumRecords() == 0) {
                return null;
            }
            int matchId = 0;
            for (int i = 0; i < 10; i++) {
                matchId = readRecordInt(i * 4 + 1, store);
                if (matchId == 0) {
                    break;
                }
                byte[] record = store.getRecord(i * 4 + 2);
                UiHelper.rotateBytes(record, -1);
                if (new String(record).equals(account)) {
                    byte[] record2 = store.getRecord(i * 4 + 4);
                    return new String[]{matchId + "", UiHelper.fromUtf16Bytes(record2, 0, record2.length)};
                }
            }
            if (matchId == 0) {
                return null;
            }
            return null;
        } catch (Exception e2) {
        } finally {
            SaveStore.closeQuietly(store);
        }
        return null;
    }

    /**
     * The listener is set before the list request is sent, so the reply reaches onBuffer. A failed
     * connect sends nothing.
     */
    public void onEvent(int curIndex, Object val) {
        if (curIndex == 1) {
            UiHelper.showToast("正在连接服务器...");
            if (UiHelper.tryConnect()) {
                UiHelper.probe.setListener(this);
                requestMatchList();
            }
        }
    }

    /**
     * Opens and closes the store itself and decodes record 41 as UTF-16. It returns null for an
     * empty store or on any read error.
     */
    public static String loadStoredPhone() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("glmatch", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return null;
            }
            byte[] record = store.getRecord(41);
            String phone = UiHelper.fromUtf16Bytes(record, 0, record.length);
            store.closeRecordStore();
            return phone;
        } catch (Exception e2) {
            SaveStore.closeQuietly(store);
            return null;
        }
    }

    /**
     * On the match menu, entries are compared by reference. This works only because
     * handleMatchDetail fills menuItems with these same string literals.
     */
    public void activateSelection() {
        if (this.state == this.stateList) {
            requestMatchDetail();
        } else if (this.state == this.stateInfo) {
            if (this.menuItems[this.selectedN] == "排行榜") {
                requestRanking();
            } else if (this.menuItems[this.selectedN] == "进入") {
                enterMatch(this.currentMatchId);
            } else if (this.menuItems[this.selectedN] == "报名") {
                // Signing up again for a match with a saved account first asks through dialog 1,
                // whose yes answer opens the same form.
                if (findSavedMatch(this.currentMatchId) > -1) {
                    new ReconnectCanvas().showYesNo("询问", "您已经报名参加过本场比赛了，重复报名的话将放弃您在本次比赛中已有的成绩，积分清零。您确定要重新报名吗？", this, 1);
                } else {
                    this.state = this.stateRegister;
                    this.itemCount = wrapText("〔手机号码是领奖的依据，请您如实填写，我们会为您严格保密。〕").length + 2;
                    layoutItems();
                    this.m_glWorld.display.setCurrent(this);
                    repaint();
                }
            } else if (this.menuItems[this.selectedN] == "恢复帐号") {
                // Six restore rows. Selection starts on row 1, since row 0 is a label, and it is
                // set after layoutItems because that resets selectedN.
                this.itemCount = 6;
                this.state = this.stateRestore;
                layoutItems();
                this.selectedN = 1;
                this.m_glWorld.display.setCurrent(this);
                repaint();
            }
        } else if (this.state == this.stateRegister) {
            this.textbox = null;
            if (this.textbox == null) {
                // A fresh box each time, with constraint 3 (phone number) and at most 20
                // characters. It is prefilled with "1", and phoneNum mirrors that until
                // commandAction replaces it.
                this.textbox = new TextBox("", "", 20, 3);
                if (this.ok == null) {
                    this.ok = new Command("确定", 4, 1);
                }
                if (this.back == null) {
                    this.back = new Command("返回", 2, 2);
                }
                this.textbox.addCommand(this.ok);
                this.textbox.addCommand(this.back);
                this.textbox.setCommandListener(this);
            }
            if (this.phoneNum.length() > 0) {
                this.phoneNum.delete(0, this.phoneNum.length());
            }
            this.textbox.setString("1");
            this.phoneNum.append(this.textbox.getString());
            UiHelper.world.display.setCurrent(this.textbox);
        } else if (this.state == this.stateRestore) {
            // Rows 1 and 2 choose the restore mode, row 4 edits the phone and row 5 the password.
            // The label rows 0 and 3 do nothing.
            switch (this.selectedN) {
                case 1:
                    this.justRecent = true;
                    repaint();
                    break;
                case 2:
                    this.justRecent = false;
                    repaint();
                    break;
                case 4:
                    this.textbox = null;
                    if (this.textbox == null) {
                        this.textbox = new TextBox("", "", 20, 3);
                        if (this.ok == null) {
                            this.ok = new Command("确定", 4, 1);
                        }
                        if (this.back == null) {
                            this.back = new Command("返回", 2, 2);
                        }
                        this.textbox.addCommand(this.ok);
                        this.textbox.addCommand(this.back);
                        this.textbox.setCommandListener(this);
                    }
                    if (this.phoneNum.length() > 0) {
                        this.phoneNum.delete(0, this.phoneNum.length());
                    }
                    this.textbox.setString("1");
                    this.phoneNum.append(this.textbox.getString());
                    UiHelper.world.display.setCurrent(this.textbox);
                    break;
                case 5:
                    createPasswordBox();
                    this.passwordBox.setString(this.oldPsw);
                    this.m_glWorld.display.setCurrent(this.passwordBox);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fire or 5 activates the current row. Down, right or 6 and 8 move forward, and up, left or 4
     * and 2 move back. Left soft or 1 submits, and right soft or 3 goes back one screen.
     */
    private void handleKey(int keyCode) {
        if (keyCode == -5 || keyCode == 53) {
            activateSelection();
        } else if (keyCode == Widget.KEY_DOWN || keyCode == 54 || keyCode == Widget.KEY_SOFT_RIGHT || keyCode == 56) {
            // The sign-up form has no selectable rows, so these keys only turn pages. From the
            // last page a down press steps back one page.
            if (this.state == this.stateRegister) {
                if (this.pageCount > 1) {
                    if (this.pageNum < this.pageCount) {
                        this.pageNum++;
                    } else {
                        this.pageNum--;
                    }
                }
            } else {
                // Selection wraps to the first row, which is row 1 on the restore screen, and
                // moving down from row 2 skips label row 3. The page then follows the selected
                // row's thousands, with 0 mapped to page 1.
                if (this.selectedN >= this.itemCount - 1) {
                    this.selectedN = 0;
                    if (this.state == this.stateRestore) {
                        this.selectedN = 1;
                    }
                } else {
                    if (this.state == this.stateRestore && this.selectedN == 2) {
                        this.selectedN = 3;
                    }
                    this.selectedN++;
                }
                if (this.pageCount > 1) {
                    this.pageNum = (byte) (this.itemYpos[this.selectedN] / 1000);
                    if (this.pageNum == 0) {
                        this.pageNum++;
                    }
                }
            }
            repaint();
        } else if (keyCode == Widget.KEY_UP || keyCode == 52 || keyCode == Widget.KEY_SOFT_LEFT || keyCode == 50) {
            if (this.state == this.stateRegister) {
                if (this.pageCount > 1) {
                    if (this.pageNum > 1) {
                        this.pageNum--;
                    } else {
                        this.pageNum = this.pageCount;
                    }
                }
            } else {
                // Moving up from the first selectable row wraps to the last row, and from row 4 on
                // the restore screen it skips label row 3.
                if (this.selectedN <= (this.state == this.stateRestore ? 1 : 0)) {
                    this.selectedN = this.itemCount - 1;
                } else {
                    if (this.state == this.stateRestore && this.selectedN == 4) {
                        this.selectedN = 3;
                    }
                    this.selectedN--;
                }
                if (this.pageCount > 1) {
                    this.pageNum = (byte) (this.itemYpos[this.selectedN] / 1000);
                    if (this.pageNum == 0) {
                        this.pageNum++;
                    }
                }
            }
            repaint();
        } else if (keyCode == -6 || keyCode == 49) {
            // The left soft key activates the current row on the list and the menu. On the forms
            // it submits only once the phone has exactly 11 characters.
            if (this.state == this.stateInfo || this.state == this.stateList) {
                activateSelection();
            } else if (this.state == this.stateRegister) {
                if (this.phoneNum.length() != 11) {
                    new ReconnectCanvas().showDialogFrom("警告", "请验证您所填写的手机号码是否正确,请重新核对。", this);
                } else {
                    requestRegister();
                }
            } else if (this.state == this.stateRestore) {
                if (this.phoneNum.length() != 11) {
                    new ReconnectCanvas().showDialogFrom("警告", "请验证您所填写的手机号码是否正确,请重新核对。", this);
                } else {
                    requestRestore();
                }
            }
        } else if (keyCode == -7 || keyCode == 51) {
            if (this.state == this.stateInfo) {
                this.selectedN = 0;
                this.pageNum = 1;
                this.state = this.stateList;
                this.itemCount = this.matchNames.length;
                layoutItems();
                this.m_glWorld.display.setCurrent(this);
                repaint();
            } else if (this.state == this.stateRegister || this.state == this.stateRestore) {
                this.itemCount = this.menuItems.length;
                this.selectedN = 1;
                this.state = this.stateInfo;
                layoutItems();
                this.m_glWorld.display.setCurrent(this);
                repaint();
            } else if (this.state == this.stateList) {
                // Leaving the list hands the display back to the world's current displayable.
                this.m_glWorld.display.setCurrent(UiHelper.world.currentDisplayable());
            }
        }
    }

    /**
     * All input is handled on key press. Releases and pointer events are ignored.
     */
    public void keyReleased(int keyCode) {
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public void pointerReleased(int x, int y) {
    }

    /**
     * Wraps to 240 pixels rounded down to a whole number of font heights. A font height of 18
     * gives 13 × 18 = 234, and 16 gives the full 240. The result is kept in wrappedTitle, and null
     * input returns null.
     */
    private String[] wrapText(String title) {
        if (title == null) {
            return null;
        }
        int w = 240 / GameUtils.fontHeight * GameUtils.fontHeight;
        this.wrappedTitle = ReconnectCanvas.wrapText(title, GameUtils.font, w, w);
        return this.wrappedTitle;
    }
}
