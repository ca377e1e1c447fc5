/*
 * Chat window: a Form of received lines plus a TextBox for typing and two implicit Lists, one of
 * preset phrases and one of the user's own sent lines. commandAction dispatches on command
 * identity, and the mode field records which List is on screen so the shared select path knows
 * where to read. A sent line goes through connection.send and, only on success, into the history
 * list. setActive swaps the display between this form and the game canvas and mirrors the state in
 * app.chatOpen.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatRoom
    extends Form implements CommandListener {
  public PokerCanvas app;
  private ChatClient connection;
  private Display display;
  private TextBox inputBox = null;

  /** 待发送的聊天语命令  */
  private Command sendCommand;

  /** 取消、返回命令  */
  private Command backCommand;

  /** 输入聊天语命令  */
  private Command speakCommand;

  /** 退出键盘输入状态命令  */
  private Command returnCommand;

  /** 打开帮助命令  */
  private Command helpCommand;

  private Command historyCommand;
  private Command phrasesCommand;


  /** 界面状态定义：0 关闭; 1 聊天记录; 7 说过的话列表; 8 常用语列表  */
  private int mode;

  /** 说过的话列表  */
  private List historyList;
  private List phraseList;
  private Command selectCommand;
  private Command backFromListCommand;

  /** 聊天内容段计数  */
  private int lineCount = 0;

  /** 预设的常用语  */
  public static final String[] PHRASES = {
      "大家好！", "快点，快点！",
      "你玩得真好！", "你水平太臭了！",
      "果然是高手，佩服！", "我先走了，再见！"};

  /**
   * 聊天室窗口构造函数。
   * @param app PokerCanvas 游戏画面
   * @param display Display 当前显示
   * @param connection ChatClient 连接
   */
  public ChatRoom(PokerCanvas app,
                  Display display,
                  ChatClient connection) {
    // Build a form containing lines of text.
    super("聊天室- 聊天记录");
    // clearMessages puts the same blank item back after emptying the form.
    this.append("");

    this.app = app;
    this.display = display;
    this.connection = connection;
    this.buildUi();
  }

  /**
   * 初始化并创建聊天界面组件及菜单、命令。
   */
  private final void buildUi() {
    this.speakCommand = new Command("说话", Command.OK, 0);
    this.addCommand(this.speakCommand);

    // Send and return are attached only to the input box, not to this form; the return commands
    // share the label 返回 but are separate objects, so dispatch by identity keeps them apart.
    this.sendCommand = new Command("发送", Command.OK, 0);
    this.returnCommand = new Command("返回", Command.OK, 1);

    this.phrasesCommand = new Command("常用语", Command.OK, 2);
    this.addCommand(this.phrasesCommand);
    this.historyCommand = new Command("说过的话", Command.OK, 2);
    this.addCommand(this.historyCommand);
    this.helpCommand = new Command("帮助", Command.OK, 2);
    this.addCommand(this.helpCommand);
    this.backCommand = new Command("返回", Command.OK, 1);
    this.addCommand(this.backCommand);
    this.setCommandListener(this);

    ///////////////////////////////////
    //// 准备列表组件、命令
    //
    this.backFromListCommand = new Command("返回", Command.OK, 3);
    // One select and one back command are shared by both lists; mode tells them apart in
    // commandAction.
    this.selectCommand = new Command("选择", Command.OK, 2);

    // 初始化常用语列表框
    this.phraseList = new List("聊天室- 常用语", Choice.IMPLICIT);
    for (int i = 0; i < PHRASES.length; ++i) {
      this.phraseList.append(PHRASES[i], null);
    }
    this.phraseList.addCommand(this.selectCommand);
    this.phraseList.addCommand(this.backFromListCommand);
    this.phraseList.setCommandListener(this);

    // 初始化说过的话列表框
    this.historyList = new List("聊天室- 说过的话", Choice.IMPLICIT);
    this.historyList.addCommand(this.selectCommand);
    this.historyList.addCommand(this.backFromListCommand);
    this.historyList.setCommandListener(this);

    ////////////////////////////////////
    //// 准备文本输入框组件
    this.inputBox = new TextBox("输入聊天语:", null,
                                150, TextField.ANY);
    this.inputBox.addCommand(this.returnCommand);
    this.inputBox.addCommand(this.sendCommand);
    this.inputBox.setCommandListener(this);

    this.mode = 1;
  }

  /**
   * 命令处理函数。
   * @param command Command
   * @param disp Displayable
   */
  public final void commandAction(Command command, Displayable disp) {
     // Runs before any branch, so every command, including the re-entrant select call, sets
     // session state 6.
     Session.setState(6);

    if (command == this.sendCommand) {
      if (!this.sendText()) {
        // On failure the input box stays current, keeping the typed text for another try.
        return;
      }
      this.display.setCurrent(this);
    }

    else if (command == this.returnCommand) {
      this.display.setCurrent(this);
    }

    else if (command == this.speakCommand) {
      // An empty string clears the box for a fresh message.
      this.inputBox.setString("");
      this.display.setCurrent(this.inputBox);
    }

    // 关闭聊天窗口
    else if (command == this.backCommand) {
      // Closing sets mode 0 and hands the display back to the game canvas through setActive.
      this.setActive(false);
      this.mode = 0;
    }

    else if (command == this.historyCommand) {
      this.display.setCurrent(this.historyList);
      this.mode = 7;
    }

    else if (command == this.phrasesCommand) {
      this.display.setCurrent(this.phraseList);
      this.mode = 8;
    }

    // 显示帮助信息
    else if (command == this.helpCommand) {
      Dialog dialog = new Dialog();
      dialog.showInfo("聊天室帮助",
                      "在聊天室可与同一游戏桌上的用户互相交流。\n \n"
                      + "按钮菜单功能一览：\n"
                      + "发送：发送输入的聊天语；\n"
                      + "常用语：选择常用语；\n"
                      + "说过的话：选择说过的话；\n"
                      + "帮助：显示此帮助信息；\n"
                      + "返回：返回游戏界面。");
    }

    else if (command == this.backFromListCommand) {
      this.display.setCurrent(this);
    }

    else if (command == this.selectCommand) {
      // The explicit 选择 command re-enters with List.SELECT_COMMAND, sharing the path the implicit
      // list selection takes.
      this.commandAction(List.SELECT_COMMAND, disp);
    }

    else if (command == List.SELECT_COMMAND) {
      int index = -1;
      // There is no case for modes 0 or 1, so a select in those modes does nothing.
      switch (this.mode) {
        case 7:
          index = this.historyList.getSelectedIndex();
          if (index == -1) {
            return;
          }
          // The selected text is only loaded into the input box for editing, not sent.
          String item = this.historyList.getString(index);
          this.inputBox.setString(item);
          this.display.setCurrent(this.inputBox);
          break;

        case 8:
          index = this.phraseList.getSelectedIndex();
          if (index == -1) {
            return;
          }
          // phraseList was filled from PHRASES in order, so the list index indexes the array
          // directly.
          this.inputBox.setString(PHRASES[index]);
          this.display.setCurrent(this.inputBox);
          break;
      }
    }
  }
    // 发送聊天语
  private final boolean sendText() {
    boolean ok = false;
    String msg;
    String title = "聊天室- 提示信息";

    // Guests get an error and false, so the caller leaves them on the input box.
    if (Session.guest) {
      Dialog dialog = new Dialog();
      dialog.showError(title,
                       "您是用来宾身份登录的，只能看别人说话，如果您要说话必须注册一个用户名。");
      return false;
    }

    msg = this.inputBox.getString();
    if (msg.length() == 0) {
      return false;
    }
    else {
      // ok carries the send result out; history is updated only when the send succeeds.
      if (!(ok = this.connection.send(msg))) {
        Dialog dialog = new Dialog();
        dialog.showError(title,
                         "与聊天服务器失去连接，正在重新连接，请稍候再试...");
      }
      else {
        this.addHistory(msg);
      }
    }

    return ok;
  }

  /**
   * 重置聊天窗口，清空聊天内容。
   */
  public void onReset() {
    this.clearMessages();
  }

  /**
   * 重置聊天窗口，清空聊天内容。
   */
  public void onShow() {
    this.clearMessages();
  }

  public final void setActive(boolean isActive) {
    if (isActive) {
      this.display.setCurrent(this);
    }
    else {
      display.setCurrent(this.app);
    }
    this.app.chatOpen = isActive;
  }

  /**
   * 添加聊天内容。
   * @param head String
   */
  public final void appendMessage(String head) {
    super.append(head);
    this.lineCount++;
    // 超过6段时删除最早的两段
    if (this.lineCount > 6) {
      super.delete(0);
      super.delete(0);
      // Item 0 was removed above, so every remaining item is a message.
      this.lineCount = this.size();
    }
  }

  private final void addHistory(String str) {
    if (null == str) {
      return;
    }

    // 删除以前相同的记录项
    for (int i = 0; i < this.historyList.size(); ++i) {
      if (str.compareTo(this.historyList.getString(i)) == 0) {
        this.historyList.delete(i);
        break;
      }
    }

    // 超过8项时删除最早的一项
    if (this.historyList.size() > 8) {
      this.historyList.delete(0);
    }

    this.historyList.append(str, null);
  }

    /**
     * 清空当前聊天内容。
     */
  private final void clearMessages() {
    this.lineCount = 0;
    // Deleting from the last index down keeps the remaining indices valid while the form shrinks.
    for (int i = this.size() - 1; i >= 0; --i) {
      super.delete(i);
    }

    this.append("");
  }
}
