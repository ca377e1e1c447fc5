/*
 * Runs the purchase and verification flow on an LCDUI Form. The public state byte decides which
 * form showForm builds. Each user command or network result changes that state or starts a
 * CallbackThread whose type code (1, 2 or 3) matches a case in onMessage. Those cases connect to
 * the server and send a handshake or login packet, or send the order SMS. Replies come back
 * through onPacket, which hands them to handleOrder or handleReply or keeps them as the pay option
 * list. The order fields and payMode are filled before the SMS step reads them.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

public final class PurchaseMenu implements
        CommandListener,
        ActionHandler,
        ConnectionListener,
        PacketListener {
    public Form form = null;
    private Command buyCommand = null;
    private Command exitCommand = null;
    private ChoiceGroup choiceGroup = null;
    private DataBuffer response = null;
    private GLWorld world = null;
    /**
     * Set when the SMS step starts; buildOrderString takes its last six digits.
     */
    private long timestamp;
    /**
     * Values used here: 0 not subscribed, 2 unsubscribed elsewhere, 4 connection-mode notice, 5
     * choosing a pay option, 9 trial prompt, -1 after a successful verification; any other value
     * shows the connection failure form.
     */
    public byte state;
    /**
     * Filled by handleReply for state 2, read once by showForm, then set to null.
     */
    private StringBuffer messageBuffer = null;
    private int retryCount;
    /**
     * The digits, prefix and code below come from either a chosen pay option record or an order
     * packet; buildOrderString and the SMS step read them.
     */
    private StringBuffer orderDigits = null;
    private StringBuffer orderPrefix = null;
    private StringBuffer orderCode = null;
    /**
     * With 1 the whole order string is sent; otherwise the last 18 characters are dropped before
     * sending.
     */
    private int payMode;
    public boolean responded = false;

    public PurchaseMenu(GLWorld world) {
        messageBuffer = new StringBuffer();
        this.world = world;

        retryCount = 0;
    }

    public final void showForm() {
        // Because form is cleared first, every nested null check passes and each call builds a
        // fresh Form.
        form = null;
        if (state == 0) {
            if (form == null) {
                form = new Form("游戏声明");
                form.append("对不起,您未订购本游戏,资费:10元/月,30款星游游戏随意玩,请选择[订购]!");
                buyCommand = new Command("订购", Command.OK, 1);
            }
        } else if (state == 2) {
            if (form == null) {
                form = new Form("游戏声明");
                form.append(messageBuffer.toString());
                buyCommand = new Command("订购", Command.OK, 1);
            }
        } else if (state == 4) {
            if (form == null) {
                form = new Form("说明");
                form.append("请您使用Cmwap方式进行联网操作，以确保能够正确获取游戏信息。");
                buyCommand = new Command("重新登录", Command.OK, 1);
            }
        } else if (state == 5) {
            if (form == null) {
                form = new Form("订购方式选择");
                form.append("请您选择订购方式。");

                choiceGroup = new ChoiceGroup(null, Choice.EXCLUSIVE);
                // each pay option record is 308 bytes, starting at offset 16
                for (int i = 0; i < (response.readInt(4) / 308); i++) {
                    // The type short at the record start picks a branch, but each branch appends
                    // the same 60-length name at record offset 86; the type only matters later in
                    // commandAction.
                    if (response.readShort(16 + (308 * i)) == 0) {
                        choiceGroup.append(
                                response.readString((16 + (308 * i)) + 86, 60),
                                null);
                    } else if (response.readShort(16 + (308 * i)) == 1) {
                        choiceGroup.append(
                                response.readString((16 + (308 * i)) + 86, 60),
                                null);
                    } else {
                        choiceGroup.append(
                                response.readString((16 + (308 * i)) + 86, 60),
                                null);
                    }
                }
                form.append(choiceGroup);

                buyCommand = new Command("购买", Command.OK, 1);
            }
        } else if (state != 9) {
            form = new Form("连接失败");

            messageBuffer = new StringBuffer();
            messageBuffer.append("连接服务器失败，请重新尝试");

            // The failure text gets one dot per retryCount, so a retryCount of 2 ends it with
            // "..".
            for (int i = 0; i < retryCount; i++) {
                messageBuffer.append(".");
            }

            form.append(messageBuffer.toString());

            buyCommand = new Command("重连", Command.OK, 1);
        } else if (form == null) {
            form = new Form("提示");

            // Remaining trials are shown as 3 - roundCount + 1; roundCount 1 shows 3 and
            // roundCount 3 shows 1.
            form.append(new StringBuffer()
                    .append("每款星游游戏均有3次免费试玩机会，您还有")
                    .append(String.valueOf(
                            3 - UiUtils.config.roundCount + 1))
                    .append("次免费试玩机会。").toString());

            buyCommand = new Command("进入", Command.OK, 1);
        }

        // Cleared after use; handleReply creates a new buffer when it finds null.
        messageBuffer = null;

        if (buyCommand == null) {
            buyCommand = new Command("订购", Command.OK, 1);
        }

        exitCommand = new Command("退出", Command.EXIT, 2);
        form.addCommand(buyCommand);
        form.addCommand(exitCommand);
        // The listener is set after both commands are added, so commandAction receives buyCommand
        // and exitCommand by identity.
        form.setCommandListener(this);

        world.display.setCurrent(form);
    }

    /**
     * Frees the form and the last response without any network action.
     */
    public final void release() {
        form = null;
        response = null;
    }

    public final void startRequest() {
        CallbackThread task;

        // Type 2 is the identity verification case of onMessage, which sends the login request.
        task = new CallbackThread(this, 2, null);

        task.start();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == buyCommand) {
            // Any state below 3, including 0, 2 and -1, starts task 1, which fetches the pay
            // options through a handshake.
            if (state < 3) {
                CallbackThread task;

                task = new CallbackThread(this, 1, null);

                task.start();

                return;
            } else if (state == 4) {
                CallbackThread task = new CallbackThread(this, 4, null);
                task.start();

                return;
            } else if (state == 5) {
                orderDigits = new StringBuffer();
                orderPrefix = new StringBuffer();
                orderCode = new StringBuffer();

                // Offset of the selected option record; choosing index 1 gives 16 + 308 = 324.
                int v = ((16 + 308 * (choiceGroup.getSelectedIndex())));

                // Within a record, the short at +2 becomes the difficulty and the short at +4
                // becomes payMode.
                UiUtils.config.difficulty = response.readShort(v + 2);
                payMode = response.readShort(v + 4);

                // A type 0 option is paid by SMS: prefix as UTF at +6, digits from +66 up to +85,
                // and a 60-length code at +86; task 3 then sends the message.
                if (response.readShort(v) == 0) {
                    orderPrefix.append(response.readUtf(v + 6));

                    // Stops at the first byte that is not positive or after 20 bytes; each byte
                    // minus 48 is appended as a number, so byte 53 adds "5".
                    for (int i = v + 66; (i < v + 86)
                            && (response.readByte(i) > 0); ++i) {
                        orderDigits.append(String.valueOf(
                                response.readByte(i) - 48));
                    }

                    orderCode.append(response.readString(v + 86, 60));

                    // The order code is kept as UTF-16 bytes in the config.
                    UiUtils.config.pendingData = UiUtils
                            .toUtf16Bytes(orderCode.toString());

                    CallbackThread task;
                    task = new CallbackThread(this, 3, null);
                    task.start();

                    return;
                } else if (response.readShort(v) == 1) {
                    // A type 1 option opens the URL read at +206 (at most 102) and then ends the
                    // MIDlet; other types do nothing.
                    SystemUtil.openUrl(UiUtils.world,
                            response.readStringBounded(v + 206, 102));
                    ((MIDlet) world).notifyDestroyed();

                    return;
                }
            } else if (state == 9) {
                world.screen.resumeGame();

                return;
            } else {
                // Any remaining state, such as 3 or a value above 5 other than 9, repeats the
                // login request.
                startRequest();

                return;
            }
        } else if (command == exitCommand) {
            world.reset();
        }
    }

    public final void onMessage(int type, Object arg) {
        switch (type) {
            case 1:
                UiUtils.showMessageFor("正在获取订购方式…", 30);
                if (UiUtils.connectWithRetry()) {
                    // The listener is attached before the packet is sent, so the reply reaches
                    // onPacket.
                    UiUtils.netClient.listener = this;
                    sendHandshake();
                }
                break;
            case 2:
                UiUtils.showMessageFor("正在进行身份验证…", 30);
                if (UiUtils.connectWithRetry()) {
                    UiUtils.netClient.listener = this;
                    sendLoginRequest();
                }
                break;
            case 3:
                UiUtils.showShortMessage("正在发送订购信息…");
                timestamp = System.currentTimeMillis();
                String orderString = buildOrderString(timestamp);
                boolean sent;
                // The order string ends with an 18-character tail after the prefix. For a
                // timestamp ending in 123456 that tail is 320682123456200100. Dropping it leaves
                // only the prefix as the SMS text.
                if (payMode == 1) {
                    sent = SystemUtil.sendSms(orderString, orderDigits.toString());
                } else {
                    sent = SystemUtil.sendSms(orderString.substring(0, orderString.length() - 18), orderDigits.toString());
                }
                if (sent) {
                    UiUtils.alert.hide();
                    // The tail is taken in both pay modes and saved as historyData.
                    // sendLoginRequest later writes it into its 18-byte slot at offset 44.
                    String playerName = orderString.substring((orderString.length() - 18), orderString.length());

                    UiUtils.config.historyData = UiUtils.toUtf16Bytes(playerName);
                    UiUtils.config.premium = true;
                    UiUtils.config.saveState();

                    // onDialogResult matches 5231 and 5230 against its code argument.
                    UiUtils.showConfirmDialog("发送成功", "订购成功!您会立刻收到1条短信,请按“确定”退出游戏,按照提示回复该短信,完成订购!", this,
                            5231);
                } else {
                    UiUtils.alert.hide();

                    UiUtils.showConfirmDialog("发送失败", "信息发送失败，请稍候再试。", this, 5230);
                }
                break;
        }
    }

    public final void onDialogResult(int id, int code) {
        UiUtils.alert.hide();

        // 5231 follows a successful send and resets the world; 5230 follows a failure and shows
        // the state 0 form again.
        if (code == 5231) {
            world.reset();

            return;
        }
        if (code == 5230) {
            state = 0;
            showForm();
        }
    }

    public final void onNotice(int id, String text) {
    }

    public final void onTick(long time) {
    }

    private final void sendLoginRequest() {
        // The value at offset 4 is the packet size minus 8 in both requests: 60 of 68 here, 12 of
        // 20 in sendHandshake.
        DataBuffer request = new DataBuffer(68);

        request.writeInt(0, 50331706);
        request.writeInt(4, 60);
        request.writeInt(8, 20010);
        request.writeShort(12, (short) 0);
        request.writeShort(14, (short) 1002);

        // A difficulty of 0 is sent as 3.
        request.writeShort(16, UiUtils.config.difficulty == 0 ? (short) 3 : (short) UiUtils.config.difficulty);
        request.writeInt(18, UiUtils.config.role);
        // Bytes 24 to 43 hold boardData, or 20 zero bytes when it is missing or shorter than 8.
        if ((UiUtils.config.boardData == null) || (UiUtils.config.boardData.length < 8)) {
            byte[] payload = new byte[20];
            for (int i = 0; i < payload.length; ++i) {
                payload[i] = 0;
            }
            request.writeBytes(24, payload, 20);
        } else {
            request.writeBytes(24, UiUtils.config.boardData, UiUtils.config.boardData.length);
        }

        // Bytes 44 to 61 hold the decoded history tail, or 18 zero bytes when the difficulty is 0
        // or historyData is at most 4 bytes; String.getBytes uses the platform default encoding.
        if ((UiUtils.config.difficulty == 0) || (UiUtils.config.historyData.length <= 4)) {
            byte[] payload = new byte[18];
            for (int i = 0; i < payload.length; ++i) {
                payload[i] = 0;
            }
            request.writeBytes(24 + 20, payload, 18);
        } else {
            request.writeBytes(
                    24 + 20,
                    UiUtils.fromUtf16Bytes(UiUtils.config.historyData, 0, UiUtils.config.historyData.length).getBytes(),
                    UiUtils.fromUtf16Bytes(UiUtils.config.historyData, 0, UiUtils.config.historyData.length).getBytes().length);
        }

        // The closing int repeats the value that sendHandshake writes at offset 8.
        request.writeInt(64, 2030032);

        UiUtils.netClient.sendPacket(request, -1);
    }

    public final boolean onPacket(int code, DataBuffer response) {
        // Every code, known or not, returns true.
        switch (code) {
            case -2097151943:
                handleOrder(response);
                break;
            case -2097151942:
                handleReply(response);
                break;
            case -2097151939:
                // Kept for showForm's option list and for commandAction, which reads the selected
                // record from it.
                this.response = response;
                state = 5;
                showForm();
                break;
            default:
                break;
        }
        return true;
    }

    public final void onNetworkError() {
    }

    public final void onIdleTimeout(int id, long value) {
    }

    private final void handleReply(DataBuffer lock) {
        UiUtils.alert.hide();
        responded = true;

        // The result int at offset 8 selects the branch: 0 not subscribed, 1 verified, 2
        // unsubscribed elsewhere.
        int gameId = lock.readInt(8);

        switch (gameId) {
            case 0:
                state = 0;
                showForm();
                return;
            case 1:
                state = -1;
                // On first verification, bytes 12 to 31 become a digit string user id in
                // boardData. logData gets the current milliseconds as text. The premium flag is
                // set and saved.
                if ((UiUtils.config.boardData == null) || (UiUtils.config.boardData.length < 8)) {
                    String userId = "";

                    for (int i = 12; (i < 32) && (lock.readByte(i) > 0); ++i) {
                        userId = new StringBuffer().append(userId)
                                .append(String.valueOf(lock.readByte(i) - 48))
                                .toString();
                    }
                    UiUtils.config.boardData = userId.getBytes();
                    UiUtils.config.logData = (new StringBuffer()
                            .append(System.currentTimeMillis()).append("")
                            .toString().getBytes());
                    UiUtils.config.premium = true;
                    UiUtils.config.saveState();
                    // A resumeFlag of 0 resumes the game; any other value enters a quick match.
                    if (UiUtils.resumeFlag == 0) {
                        world.screen.resumeGame();
                        return;
                    }
                    UiUtils.world.game.enterGame(UiUtils.world.game.quickMatch);
                    return;
                } else {
                    if (UiUtils.resumeFlag == 0) {
                        world.screen.resumeGame();
                        return;
                    }
                    UiUtils.world.game.enterGame(UiUtils.world.game.quickMatch);
                    return;
                }
            case 2:
                state = 2;
                // The name is read as UTF at offset 32 and placed in the state 2 message.
                String gameName = lock.readUtf(32);
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                } else if (messageBuffer.length() > 0) {
                    messageBuffer.delete(0, messageBuffer.length());
                }
                messageBuffer.append(new StringBuffer()
                        .append("尊敬的用户，您已经在 ")
                        .append(gameName)
                        .append(" 做了游戏的退订操作，您需要重新订购本游戏。")
                        .toString());
                showForm();
                break;
            default:
                break;
        }
    }

    private final void handleOrder(DataBuffer response) {
        // Reads the order from fixed packet offsets, not from an option record. Pay mode is at 12,
        // difficulty at 14, the prefix at 16, digits at 136 to 155, and the code at 156 with
        // length 216. Task 3 then sends the SMS as for a chosen option.
        orderDigits = new StringBuffer();
        orderPrefix = new StringBuffer();
        orderCode = new StringBuffer();

        payMode = response.readShort(12);
        UiUtils.config.difficulty = response.readShort(14);

        orderPrefix.append(response.readUtf(16));

        for (int i = 136; (i < 156) && (response.readByte(i) > 0); ++i) {
            orderDigits.append(String.valueOf(response.readByte(i) - 48));
        }

        orderCode.append(response.readString(156, 216));

        UiUtils.config.pendingData = UiUtils.toUtf16Bytes(orderCode.toString());

        CallbackThread task;
        task = new CallbackThread(this, 3, null);
        task.start();
    }

    private final String buildOrderString(long timestamp) {
        String ordersubString1;
        String countStr;
        String oderstrHalf;
        String ordersubString2;
        String oderString1 = "";
        int prefixLength = 0;

        // Builds prefix + "32" + "0682" + last six timestamp digits + "20010" + "0". A six-digit
        // cut gives an 18-character tail, which onMessage splits off.
        oderString1 = new StringBuffer()
                .append(orderPrefix.toString())
                .append(new StringBuffer().append("").append(32)
                        .toString()).toString();

        oderstrHalf = String.valueOf(682);
        oderString1 = new StringBuffer().append(oderString1).append("0")
                .append(oderstrHalf).toString();

        ordersubString1 = String.valueOf(timestamp);

        // keep only the last 6 digits of the timestamp
        if (ordersubString1.length() > 6) {
            ordersubString1 = ordersubString1.substring((ordersubString1
                    .length() - 6));
        }
        oderString1 = new StringBuffer().append(oderString1)
                .append(ordersubString1).toString();
        oderString1 = new StringBuffer().append(oderString1)
                .append(String.valueOf(20010)).toString();

        countStr = String.valueOf(0);
        oderString1 = new StringBuffer().append(oderString1).append(countStr)
                .toString();
        return oderString1;
    }

    private final void sendHandshake() {
        // The 20-byte handshake carries 682 at offset 12, the same number buildOrderString
        // inserts, and the current difficulty at offset 18.
        DataBuffer request = new DataBuffer(20);

        request.writeInt(0, 50331705);
        request.writeInt(4, 12);
        request.writeInt(8, 2030032);
        request.writeInt(12, 682);
        request.writeShort(16, (short) 1002);
        request.writeShort(18, (short) UiUtils.config.difficulty);

        UiUtils.netClient.sendPacket(request, -1);
    }
}
