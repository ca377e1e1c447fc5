/*
 * A form that serves as one of three account screens, chosen by the mode passed in: login (0),
 * registration (10), or settings (9). Each mode adds its own fields and commands, and
 * commandAction later reads those items back by position. Login and registration hand the entered
 * values to the network object returned by BaseCanvas.getNetwork. Settings copy the choice groups
 * into shared static fields on GameMidlet, BaseCanvas and LobbyScreen. The static loadSettings and
 * saveSettings methods keep those same fields in record store "s" as ten string records with IDs 1
 * to 10.
 */
package app.lobby;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class AccountForm extends Form implements CommandListener {

    /**
     * Makes loadSettings run at most once. It is set before the store is opened, so a failed load
     * is not tried again.
     */
    static boolean loaded;

    /**
     * Modes 0, 9 and 10 build items. Any other value leaves the form empty, and commandAction then
     * ignores every command.
     */
    public int mode = 0;

    public AccountForm(int mode, String title) {
        super(title);
        // Any exception while building is swallowed, so the form may show only the items appended
        // before the failure.
        try {
            buildForm(mode);
        } catch (Exception ignored) {
        }
    }

    private final void buildForm(int mode) throws Exception {
        this.mode = mode;
        TextField userField;
        TextField confirmField;
        TextField passField;

        if (this.mode == 0) {
            userField = new TextField("XO号:", null, 20, TextField.ANY);
            passField = new TextField("密码:", null, 20, TextField.PASSWORD);
            // Prefills the login with the values held in GameMidlet, such as those restored by
            // loadSettings.
            userField.setString(GameMidlet.userId);
            passField.setString(GameMidlet.password);
            this.append(userField);
            this.append(passField);

            setCommandListener(this);
            String cmdBack = "返回";
            String cmdLogin = "登录";
            Command cmdBack2 = new Command(cmdBack, Command.BACK, 1);
            Command cmdLogin2 = new Command(cmdLogin, Command.OK, 1);
            addCommand(cmdLogin2);
            addCommand(cmdBack2);
        }

        if (this.mode == 10) {
            userField = new TextField("用户名:", null, 20, TextField.ANY);
            passField = new TextField("新密码:", null, 20, TextField.PASSWORD);
            // Numeric fields capped at 11 characters, the length of a mobile number. Their text
            // becomes fields[2] and fields[3] of the registration request.
            confirmField = new TextField("手机号(取回密码用):", null, 11, TextField.NUMERIC);
            TextField referrerField = new TextField("推荐人XO号或手机号:", null, 11, TextField.NUMERIC);
            this.append(userField);
            this.append(passField);
            this.append(confirmField);
            this.append(referrerField);

            String[] genders = {"女", "男"};
            // Type 1 is Choice.EXCLUSIVE, so exactly one option is selected. Index 1 means male,
            // matching the isMale test in commandAction.
            ChoiceGroup genderGroup = new ChoiceGroup("性别", 1, genders, null);
            genderGroup.setSelectedIndex(GameMidlet.isMale ? 1 : 0, true);
            this.append(genderGroup);
            setCommandListener(this);

            Command cmdBack = new Command("返回", Command.BACK, 1);
            Command cmdRegister = new Command("注册", Command.OK, 1);
            addCommand(cmdRegister);
            addCommand(cmdBack);
        }

        if (this.mode == 9) {
            String[] modes = {"cmwap代理", "cmwap直连", "高速"};
            // The middle "direct" option is flagged only when neither useProxy nor useSocket is
            // set.
            boolean[] selected = {GameMidlet.useProxy, !GameMidlet.useSocket && !GameMidlet.useProxy, GameMidlet.useSocket};
            ChoiceGroup modeGroup = new ChoiceGroup("连接方式", 1, modes, null);
            modeGroup.setSelectedFlags(selected);
            this.append(modeGroup);

            String[] connTypes = {"一般(索爱等)", "方式A(加速)", "方式B(moto/nokia/nec)"};
            // connectionMode 0, 1 or 2 selects the matching option.
            boolean[] connFlags = {GameMidlet.connectionMode == 0, GameMidlet.connectionMode == 1, GameMidlet.connectionMode == 2};
            ChoiceGroup connGroup = new ChoiceGroup("连接类型", 1, connTypes, null);
            connGroup.setSelectedFlags(connFlags);
            this.append(connGroup);

            String[] soundOptions = {"开", "关"};
            ChoiceGroup soundGroup = new ChoiceGroup("声音(游戏中按9切换)", 1, soundOptions, null);
            soundGroup.setSelectedFlags(new boolean[]{BaseCanvas.soundEnabled, !BaseCanvas.soundEnabled});
            this.append(soundGroup);

            String[] genders2 = {"女", "男"};
            boolean[] genderFlags = {!GameMidlet.isMale, GameMidlet.isMale};
            ChoiceGroup genderGroup2 = new ChoiceGroup("性别", 1, genders2, null);
            genderGroup2.setSelectedFlags(genderFlags);
            this.append(genderGroup2);

            String[] themes = {"健康绿", "浪漫紫", "梦幻蓝"};
            ChoiceGroup themeGroup = new ChoiceGroup("皮肤色", 1, themes, null);
            // A negative themeIndex leaves the group's default selection in place.
            if (LobbyScreen.themeIndex >= 0 && LobbyScreen.themeIndex <= themes.length) {
                themeGroup.setSelectedIndex(LobbyScreen.themeIndex, true);
            }
            this.append(themeGroup);

            setCommandListener(this);
            Command cmdConfirm = new Command("确认", Command.OK, 1);
            Command cmdBack2 = new Command("返回", Command.BACK, 1);
            addCommand(cmdConfirm);
            addCommand(cmdBack2);
        }
    }

    // ---- Utility methods ----

    public final void showAlert(String title, String message, Displayable nextScreen) {
        // setCurrent with a next screen shows the alert and then returns to nextScreen, usually
        // this form, so the user can correct the input.
        Alert alert = new Alert(title, message, null, AlertType.INFO);
        GameMidlet.display.setCurrent(alert, nextScreen);
    }

    /**
     * Copies the first two text fields into the shared credentials before checking them. An
     * all-space user ID is rejected, but the password is not trimmed. Only when both checks pass
     * does it call connect with code 2.
     */
    private final void tryLogin() {
        readCredentials(this);
        if (GameMidlet.userId == null || GameMidlet.userId.trim().equals("")) {
            String msg = "请输入XO号或用户名！如没有请注册！";
            showAlert("错误", msg, this);
        } else if (GameMidlet.password == null || GameMidlet.password.equals("")) {
            showAlert("错误", "请输入密码!", this);
        } else {
            BaseCanvas.getNetwork().connect(2, null, null);
        }
    }

    /**
     * Returns the text of the index-th TextField, counting TextFields only and skipping other
     * items. For example, index 1 on the login form is the password field. It returns "" when the
     * form has fewer TextFields.
     */
    private final String getFieldText(Form form, int index) {
        int count = 0;
        int total = form.size();
        for (int i = 0; i < total; i++) {
            if (form.get(i).getClass().getName().indexOf("TextField") > -1) {
                if (count == index) {
                    return ((TextField) form.get(i)).getString();
                }
                count++;
            }
        }
        return "";
    }

    private final void readCredentials(Form form) {
        // Overwrites the globals even with empty input, so the checks in tryLogin see exactly what
        // was typed.
        GameMidlet.userId = getFieldText(form, 0);
        GameMidlet.password = getFieldText(form, 1);
    }

    // ---- RecordStore methods ----

    private static final void writeRecord(RecordStore store, boolean isNew, int index, String value) {
        // isNew appends a record. Otherwise the record with ID index is overwritten. Failures are
        // printed and then skipped, so later writes still run.
        try {
            byte[] data = LobbyScreen.toBytes(value);
            if (isNew) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(index, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String readRecord(RecordStore store, int index) {
        try {
            byte[] buffer = store.getRecord(index);
            // Both a null record and a read failure become "", which callers compare with "1" or
            // pass to parseInt.
            return buffer == null ? "" : LobbyScreen.fromBytes(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static final void loadSettings() {
        try {
            // Checked and set inside the try, so a failed open still counts as loaded.
            if (loaded) return;
            loaded = true;
            RecordStore store = RecordStore.openRecordStore("s", true);
            int countRecords = store.getNumRecords();
            // Fields are restored only when at least ten records exist. Records map as: 1
            // savedSel, 2 proxy, 3 socket, 4 male, 5 sound, 6 theme, 7 user ID, 8 password, 9
            // connectionMode, 10 connectRetries. Booleans are stored as "1" or "0".
            if (countRecords >= 10) {
                LobbyScreen.savedSel = LobbyScreen.parseInt(readRecord(store, 1));
                String val = readRecord(store, 2);
                GameMidlet.useProxy = "1".equals(val);
                GameMidlet.useSocket = "1".equals(readRecord(store, 3));
                GameMidlet.isMale = "1".equals(readRecord(store, 4));
                BaseCanvas.setSoundEnabled("1".equals(readRecord(store, 5)));
                LobbyScreen.themeIndex = LobbyScreen.parseInt(readRecord(store, 6));
                GameMidlet.userId = readRecord(store, 7);
                GameMidlet.password = readRecord(store, 8);
                GameMidlet.connectionMode = (short) LobbyScreen.parseInt(readRecord(store, 9));
                GameConfig.connectRetries = LobbyScreen.parseInt(readRecord(store, 10));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void saveSettings() {
        // On lowRes the store is deleted first, so the reopen below finds it empty and every
        // record is appended from scratch.
        if (GameMidlet.lowRes) {
            try {
                RecordStore.deleteRecordStore("s");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore("s", true);
            // In a new store, addRecord gives IDs 1, 2, 3 and so on in call order. The ten writes
            // below therefore land on IDs 1 to 10 in the order loadSettings reads them.
            boolean isNew = store.getNumRecords() < 1;
            writeRecord(store, isNew, 1, String.valueOf(LobbyScreen.savedSel));
            writeRecord(store, isNew, 2, GameMidlet.useProxy ? "1" : "0");
            writeRecord(store, isNew, 3, GameMidlet.useSocket ? "1" : "0");
            writeRecord(store, isNew, 4, GameMidlet.isMale ? "1" : "0");
            writeRecord(store, isNew, 5, BaseCanvas.soundEnabled ? "1" : "0");
            writeRecord(store, isNew, 6, String.valueOf(LobbyScreen.themeIndex));
            writeRecord(store, isNew, 7, GameMidlet.userId);
            writeRecord(store, isNew, 8, GameMidlet.password);
            writeRecord(store, isNew, 9, String.valueOf(GameMidlet.connectionMode));
            writeRecord(store, isNew, 10, String.valueOf(GameConfig.connectRetries));
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Command action ----

    public final void submitRegister(String[] fields) {
        BaseCanvas.getNetwork().connect(1, null, fields);
    }

    /**
     * The command type, not the label, picks the action. In login and register modes, OK submits
     * and any other command calls LobbyScreen.logout. In settings mode, OK saves and reconnects.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int type = command.getCommandType();

        if (this.mode != 9) {
            if (this.mode == 10) {
                if (type == Command.OK) {
                    Form form = this;
                    String[] fields = new String[4];
                    fields[0] = getFieldText(form, 0);
                    fields[1] = getFieldText(form, 1);
                    fields[2] = getFieldText(form, 2);
                    fields[3] = getFieldText(form, 3);
                    // Item 4 is the gender ChoiceGroup, appended after the four text fields. The
                    // gender is stored even if validation below fails.
                    ChoiceGroup genderGroup = (ChoiceGroup) form.get(4);
                    if (genderGroup != null) {
                        GameMidlet.isMale = genderGroup.getSelectedIndex() == 1;
                    }
                    if (fields[0] == null || fields[0].equals("")) {
                        showAlert("错误", "请输入用户名!", form);
                        return;
                    }
                    // Checked after trimming, so "  ab " is too short.
                    if (fields[0].trim().length() < 3) {
                        showAlert("错误", "用户名要求至少三个字!", form);
                        return;
                    }
                    try {
                        // A name counts as all digits only if it round-trips through int. "12345"
                        // is rejected, but "0123" passes because it prints back as "123". Numbers
                        // too big for int throw and also pass.
                        int numVal = Integer.parseInt(fields[0]);
                        if (String.valueOf(numVal).equals(fields[0])) {
                            showAlert("错误", "用户名不能全是数字!", form);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    if (fields[1] == null || fields[1].equals("")) {
                        showAlert("错误", "请输入用户密码!", form);
                        return;
                    }
                    // fields holds the user name, password, phone and referrer, in that order.
                    submitRegister(fields);
                    return;
                }
                LobbyScreen.logout();
                return;
            }
            if (this.mode == 0) {
                if (type == Command.OK) {
                    tryLogin();
                    return;
                }
                LobbyScreen.logout();
                return;
            }
            return;
        }

        // Mode 9: settings form
        if (type == Command.OK) {
            Form form = this;
            int count = form.size();
            for (int i = 0; i < count; i++) {
                // The item index i gives the meaning of each group: 0 connection method, 1
                // connection type, 2 sound, 3 gender, 4 theme.
                if (!form.get(i).getClass().getName().equals("javax.microedition.lcdui.ChoiceGroup")) continue;
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                if (group == null) continue;
                if (i == 0) {
                    GameMidlet.useProxy = group.isSelected(0);
                    // Option 2 (socket) wins over proxy, so the two flags are never both true
                    // after saving.
                    GameMidlet.useSocket = group.isSelected(2);
                    if (GameMidlet.useSocket) {
                        GameMidlet.useProxy = false;
                    }
                    // Cleared whenever settings are confirmed, before the getNetwork().connect
                    // call at the end of this branch.
                    BaseCanvas.network = null;
                    continue;
                }
                if (i == 3) {
                    GameMidlet.isMale = group.isSelected(1);
                    continue;
                }
                if (i == 1) {
                    // getSelectedIndex returns -1 when nothing is selected, and that falls back to
                    // 0.
                    GameMidlet.connectionMode = (short) group.getSelectedIndex();
                    if (GameMidlet.connectionMode == -1) {
                        GameMidlet.connectionMode = 0;
                    }
                    continue;
                }
                if (i == 2) {
                    BaseCanvas.setSoundEnabled(group.isSelected(0));
                    continue;
                }
                if (i == 4) {
                    LobbyScreen.themeIndex = group.getSelectedIndex();
                    if (LobbyScreen.themeIndex == -1) {
                        LobbyScreen.themeIndex = 0;
                    }
                }
            }
            // Settings are saved before connecting, so the connection attempt runs with the values
            // just stored.
            saveSettings();
            BaseCanvas.getNetwork().connect(0, null, null);
        } else {
            LobbyScreen.logout();
        }
    }
}
