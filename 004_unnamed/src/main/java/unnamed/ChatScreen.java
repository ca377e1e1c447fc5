/*
 * Shows a chat log form and lets the player write, pick and send chat lines. Commands move the
 * display between the log form, a text box, a list of fixed phrases and a list of lines sent
 * before. `state` records which list was opened last, so a selection is read from the right list.
 * Sending passes the text box content to `chatConnection.echoChat`; on success the text is
 * remembered in the past list. `setChatVisible` switches between this form and the game canvas and
 * mirrors the choice in `game.chatOpen`.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class ChatScreen
        extends Form
        implements CommandListener {

        public CardGameCanvas game;
        private GameRoomCanvas chatConnection;
        private Display display;
        private TextBox inputBox;
        private Command speakCommand;
	private Command sendCommand;
        private Command backCommand;
        private Command inputBackCommand;
	private Command helpCommand;
	private Command pastChatCommand;
	private Command phraseCommand;
        /**
         * Set to 1 by `buildUi`, 0 on back, 7 when the past list is shown and 8 when the phrase
         * list is shown; only 7 and 8 are read, to decide which list a selection comes from.
         */
        private int state;
	private List pastList;
	private List phraseList;
	private Command selectCommand;
	private Command listBackCommand;
	/**
	 * Counts messages added by `appendMessage` since the last clear; the empty placeholder item is
	 * not counted.
	 */
	private int lineCount = 0;
	
	public static final String[] PHRASES = {"大家好！",
							"快点，快点！",
							"你玩得真好！",
							"你水平太臭了！",
							"果然是高手，佩服！",
							"我先走了，再见！"};

        public ChatScreen(CardGameCanvas game,Display
                display,GameRoomCanvas chatConnection) {
                super("聊天室- 聊天记录");
                inputBox = null;
                lineCount = 0;
                // The form always starts with one empty item, which `clearForm` restores.
                append("");

                this.game = game;
                this.display = display;
                this.chatConnection = chatConnection;

                buildUi();
        }

        private final void buildUi() {
                speakCommand = new Command("说话", 4, 0);
                addCommand(speakCommand);

                sendCommand = new Command("发送", 4, 0);
                inputBackCommand = new Command("返回", 4, 1);

                phraseCommand = new Command("常用语", 4, 2);
		addCommand(phraseCommand);

                pastChatCommand = new Command("说过的话", 4, 2);
		addCommand(pastChatCommand);

                helpCommand = new Command("帮助", 4, 2);
		addCommand(helpCommand);

                backCommand = new Command("返回", 4, 1);
                addCommand(backCommand);
                setCommandListener(this);
		
		listBackCommand = new Command("返回", 4, 3);
		selectCommand = new Command("选择", 4, 2);

		phraseList = new List("聊天室- 常用语", List.IMPLICIT);
		
		for(int i = 0; i < PHRASES.length; ++i) {
			phraseList.append(PHRASES[i],null);
		}
		
		phraseList.addCommand(selectCommand);
		phraseList.addCommand(listBackCommand);
		phraseList.setCommandListener(this);
		
		pastList = new List("聊天室- 说过的话", List.IMPLICIT);
		pastList.addCommand(selectCommand);
		pastList.addCommand(listBackCommand);
		pastList.setCommandListener(this);
		
                // Constraint 0 is `TextField.ANY`, so any text up to 150 characters is allowed.
                inputBox = new TextBox("输入聊天语:", null, 150, 0);
                inputBox.addCommand(inputBackCommand);
		inputBox.addCommand(sendCommand);
		inputBox.setCommandListener(this);

                state = 1;
        }

	public final void clearChat() {
		clearForm();
	}
        public final void resetChat() {
		clearForm();
        }

        public final void setChatVisible(boolean cvFlag) {
                if (cvFlag) {
                        display.setCurrent(this);
                } else {
                        display.setCurrent((Displayable)game);
                }
                game.chatOpen=cvFlag;
        }

	/**
	 * Each call appends one item. When the count passes 6, the two oldest items are dropped and
	 * the count falls by 2. Example: from a fresh form the seventh call makes lineCount 7 and
	 * deletes items 0 and 1, which are the empty placeholder and the first message; this leaves
	 * six items and a lineCount of 5.
	 */
	public final void appendMessage(String str) {
		append(str);
		if(++lineCount > 6) {
			lineCount -= 2;
			delete(0);
			delete(0);
		}
	}

        public final void commandAction(Command cmd,Displayable disp) {
                UiUtils.debugLog(6);
                // When sending fails, the method returns before switching screens, so the text box
                // stays up with its text.
                if (cmd == sendCommand) {
                        if(!sendMessage())
                                return;

                        display.setCurrent(this);
                        return;
                }

                if (cmd == inputBackCommand) {
                        display.setCurrent(this);
                        return;
                }

                if (cmd == speakCommand) {
                        // Passing an empty string empties the box before each new message.
                        inputBox.setString("");
                        display.setCurrent(inputBox);
                        return;
                }

                if (cmd == backCommand){
                        setChatVisible(false);
			state = 0;
                        return;
                }
		
		if (cmd == pastChatCommand) {
			display.setCurrent(pastList);
			state = 7;
			return;
		}

		if (cmd == phraseCommand) {
			display.setCurrent(phraseList);
			state = 8;
			return;
		}
		
		if (cmd == helpCommand) {
			DialogCanvas dc = new DialogCanvas();
                        dc.showNotice("聊天室帮助", "在聊天室可与同一游戏桌上的用户互相交流。\n \n按钮菜单功能一览：\n发送：发送输入的聊天语；\n常用语：选择常用语；\n说过的话：选择说过的话；\n帮助：显示此帮助信息；\n返回：返回游戏界面。");
			
			return;
		}
		
		if (cmd == listBackCommand) {
			display.setCurrent(this);
			return;
		}
		
		if (cmd == selectCommand) {
			// The menu Select command is routed through `List.SELECT_COMMAND`, so it takes the
			// same path as pressing select on an implicit list.
			commandAction(List.SELECT_COMMAND, disp);
			return;
		}

		if (cmd == List.SELECT_COMMAND) {
			// Any state other than 7 or 8 ignores the selection.
			switch(state) {
				case 7: {
						int i = pastList.getSelectedIndex();
						// `getSelectedIndex` gives -1 when the list is empty.
						if (-1 == i) {
							return;
						}
						String str = pastList.getString(i);
						inputBox.setString(str);
						display.setCurrent(inputBox);
						return;
					}
				case 8: {
						int i = phraseList.getSelectedIndex();
						if (-1 == i) {
							return;
						}
						inputBox.setString(PHRASES[i]);
						display.setCurrent(inputBox);
						return;
					}
			}
		}
        }

        /**
         * Returns true only when `echoChat` accepts the text. Each false result leaves the text
         * box on screen.
         */
        private final boolean sendMessage() {
		String err = "聊天室- 提示信息";

		// While `UiUtils.paused` is set, a notice is shown and nothing is sent.
		if (UiUtils.paused) {
			DialogCanvas dc = new DialogCanvas();
			dc.showInfo(err, "您是用来宾身份登录的，只能看别人说话，如果您要说话必须注册一个用户名。");
			return false;
		}

                String msgStr = inputBox.getString();
                // Empty input sends nothing and shows no notice.
                if (msgStr.length() == 0){
                        return false;
                }
                boolean rc = chatConnection.echoChat(msgStr);
		if (!rc) {
			DialogCanvas dc = new DialogCanvas();
			dc.showInfo(err, "与聊天服务器失去连接，正在重新连接，请稍候再试...");
		}
		else {
			rememberPhrase(msgStr);
		}

                return rc;
        }

	/**
	 * Keeps the past list free of duplicates, with the most recent line last. If the text is
	 * already present, that entry is removed first, so resending moves it to the end. Because the
	 * oldest entry is dropped only when more than 8 remain, the list holds at most 9 lines.
	 */
	private final void rememberPhrase(String s) {
		if(null == s)
			return;
		for (int i = 0; i < pastList.size(); ++i) {
			String s2 = pastList.getString(i);
			if (s.compareTo(s2) == 0) {
				pastList.delete(i);
				break;
			}
		}
		if (pastList.size() > 8)
			pastList.delete(0);
		pastList.append(s, null);
	}
	
	/**
	 * Deletes from the last index down so that the indices still to be deleted stay valid, then
	 * adds back the empty placeholder.
	 */
	private final void clearForm() {
		lineCount = 0;
		for(int i = size() - 1; i >= 0; --i) {
			delete(i);
		}
                append("");
	}
}
