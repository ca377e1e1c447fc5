/*
 * Chat screen shown over the card game: this Form holds received lines, and its commands swap a
 * TextBox, a phrase List and a history List onto the Display. All four displayables send their
 * commands to the single commandAction, which uses mode to tell which list fired a selection.
 * Outgoing text goes through sendMessage to the GameRoomCanvas, and lines it accepts are kept in
 * the history list. The constructor runs initCommands, which must finish before any command or
 * list is used.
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

public class ChatRoomScreen extends Form implements CommandListener 
{
	public CardGameCanvas gameScreen;
	private GameRoomCanvas chatClient;
	private Display display;

	private TextBox inputBox = null;
	
	private Command sendCommand;
	private Command exitCommand;
	private Command speakCommand;
	private Command backToInputCommand;
	private Command helpCommand;
	private Command historyCommand;
	private Command phrasesCommand;
	/**
	 * Set to 7 when the history list is opened and 8 for the phrase list; SELECT_COMMAND reads it
	 * to pick the list, and other values (1 at start, 0 after leaving) make a selection do
	 * nothing.
	 */
	private int mode;
	
	private List historyList;
	private List phraseList;
	private Command selectCommand;
	private Command backFromListCommand;
	
	/**
	 * Counts lines added by appendMessage since the last clear; the empty placeholder item is not
	 * counted.
	 */
	private int messageCount = 0;

	/** 常用语 */
	public static final String[] COMMON_PHRASES = 
	{
		"大家好！",
		"快点，快点！",
		"你玩得真好！",
		"你水平太臭了！",
		"果然是高手，佩服！",
		"我先走了，再见！"
	};
	
	public ChatRoomScreen(CardGameCanvas gameCanvas, Display display, GameRoomCanvas client)
	{
		super("聊天室- 聊天记录");
		append("");	// 为了初始化Form里的显示,在后面删除它
		
		this.gameScreen = gameCanvas;
		
		this.display = display;
		chatClient = client;

		initCommands();
	}
	
	private void initCommands()
	{
		// 聊天记录界面及输入框的命令
		speakCommand = new Command("说话", Command.SCREEN, 0);
		this.addCommand(speakCommand);

		sendCommand = new Command("发送", Command.SCREEN, 0);
		backToInputCommand = new Command("返回", Command.SCREEN, 1);
		
		phrasesCommand = new Command("常用语", Command.SCREEN, 2);
		this.addCommand(phrasesCommand);
		
		historyCommand = new Command("说过的话", Command.SCREEN, 2);
		this.addCommand(historyCommand);
		
		helpCommand = new Command("帮助", Command.SCREEN, 2);
		this.addCommand(helpCommand);
		
		exitCommand = new Command("返回", Command.SCREEN, 1);
		this.addCommand(exitCommand);
		this.setCommandListener(this);

		backFromListCommand = new Command("返回", Command.SCREEN, 3);
		selectCommand = new Command("选择", Command.SCREEN, 2);
		
		// 常用语
		phraseList = new List("聊天室- 常用语", Choice.IMPLICIT);
		for (int index = 0; index < COMMON_PHRASES.length; index++)
		{
			phraseList.append(COMMON_PHRASES[index], null);
		}
		phraseList.addCommand(selectCommand);
		phraseList.addCommand(backFromListCommand);
		phraseList.setCommandListener(this);
		
		// 历史记录
		historyList = new List("聊天室- 说过的话", Choice.IMPLICIT);
		historyList.addCommand(selectCommand);
		historyList.addCommand(backFromListCommand);
		historyList.setCommandListener(this);

		// Input is limited to 150 characters of any kind; the one box is reused, cleared by the
		// speak command or filled from a chosen phrase or history entry.
		inputBox = new TextBox("输入聊天语:", null, 150, TextField.ANY);
		inputBox.addCommand(backToInputCommand);
		inputBox.addCommand(sendCommand);
		inputBox.setCommandListener(this);
		
		mode = 1;
	}
	
	/**
	 * Both reset and refresh only clear the received lines; history and input text are left as
	 * they are.
	 */
	public void reset()
	{
		clearMessages();
	}
	
	public void refresh()
	{
		clearMessages();		
	}
	
	/**
	 * Shows this form or returns to the game canvas, and passes the same flag to the game screen's
	 * setObserver either way.
	 */
	public void setChatVisible(boolean vis)
	{
		if (vis)
		{
			display.setCurrent(this);
		}
		else
		{
			display.setCurrent(gameScreen);
		}
		
		gameScreen.setObserver(vis);
	}	
	
	/**
	 * Trace: with six lines counted, a seventh raises the count to 7, then two items at index 0
	 * are removed and the count drops to 5; the first removal after a clear takes the empty
	 * placeholder item.
	 */
	public void appendMessage(String message)
	{
		append(message);
		messageCount++;
		
		if (messageCount > 6)	// 超过6行，删去最顶上的2行，减少重绘的内容									
		{
			messageCount-=2;
			delete(0);
			delete(0);
		}
	}
		
	public void commandAction(Command command, Displayable displayable) 
	{
		UiHelper.playSound(6);
		
		if (command == sendCommand)
		{
			// A false result returns before the switch back to this form.
			if (!sendMessage())
			{
				return;
			}
			
			display.setCurrent(this);
		}
		else if (command == backToInputCommand)
		{
			display.setCurrent(this);
		}
		else if (command == speakCommand)
		{
			inputBox.setString("");
			display.setCurrent(inputBox);
		}
		else if (command == exitCommand)
		{
			setChatVisible(false);
			// Resetting mode makes later SELECT_COMMAND events fall to the default case until a
			// list is opened again.
			mode = 0;
		}
		else if (command == historyCommand)
		{
			display.setCurrent(historyList);
			mode = 7;
		}
		else if (command == phrasesCommand)
		{
			display.setCurrent(phraseList);
			mode = 8;
		}
		else if (command == helpCommand)
		{
			new ReconnectCanvas().showNotice("聊天室帮助", "在聊天室可与同一游戏桌上的用户互相交流。\n \n按钮菜单功能一览：\n发送：发送输入的聊天语；\n常用语：选择常用语；\n说过的话：选择说过的话；\n帮助：显示此帮助信息；\n返回：返回游戏界面。");
		}
		else if (command == backFromListCommand)
		{
			display.setCurrent(this);
		}
		else if (command == selectCommand)
		{
			// The soft-key select is re-dispatched as List.SELECT_COMMAND so it shares the
			// implicit-selection path below.
			commandAction(List.SELECT_COMMAND, displayable);
		}
		else if (command == List.SELECT_COMMAND)
		{
			int index;
			switch (mode)
			{
			case 8:	// 常用语
				index = phraseList.getSelectedIndex();
				// getSelectedIndex gives -1 when nothing is selected, such as an empty history
				// list, and then nothing changes.
				if (-1 != index)
				{
					inputBox.setString(COMMON_PHRASES[index]);
					display.setCurrent(inputBox);
				}
				break;
				
			case 7:	// 历史记录
				index = historyList.getSelectedIndex();
				if (-1 != index)
				{
					String string = historyList.getString(index);
					inputBox.setString(string);
					display.setCurrent(inputBox);
				}
				break;
				
			default:
			}
		}
	}
	
	/**
	 * Returns true only when sendChatLine accepts the text, and only then is the line recorded in
	 * history.
	 */
	private boolean sendMessage()
	{
		String promptTitle = "聊天室- 提示信息";
		
		// While UiHelper.busy is set, nothing is sent and the guest notice is shown instead.
		if (UiHelper.busy)
		{
			new ReconnectCanvas().showDialog(promptTitle, "您是用来宾身份登录的，只能看别人说话，如果您要说话必须注册一个用户名。");
			return false;
		}
		
		String chatLine = inputBox.getString();
		
		if (chatLine.length() == 0)
		{
			return false;
		}
		
		boolean success = chatClient.sendChatLine(chatLine);
		if (!success)
		{
			new ReconnectCanvas().showDialog(promptTitle, "与聊天服务器失去连接，正在重新连接，请稍候再试...");
		}
		else
		{
			addToHistory(chatLine);
		}
		
		return success;
	}
	
	/**
	 * A repeated line is moved to the end rather than stored twice. The size check runs before the
	 * append, so the list peaks at nine entries: with nine stored, the oldest is dropped to leave
	 * eight, and the new line makes nine again.
	 */
	private void addToHistory(String message)
	{
		if (null == message)
		{
			return;
		}
		
		// 检查历史记录中是否有相同的聊天语句，有则删除
		for (int index = 0; index < historyList.size(); index++)
		{
			String string = historyList.getString(index);
			if (message.compareTo(string) == 0)
			{
				historyList.delete(index);
				break;
			}
		}
		
		// 检查历史记录中的聊天语句数量，多则删除
		if (historyList.size() > 8)
		{
			historyList.delete(0);
		}
		
		// 加入到历史记录中
		historyList.append(message, null);
	}
	
	/**
	 * Deletes from the last index downward, so each delete leaves the lower indices still to be
	 * visited unchanged.
	 */
	private void clearMessages()
	{
		messageCount = 0;
		
		for (int index = size() - 1; index >= 0; index--)
		{
			delete(index);
		}
		
		append("");	// 为了初始化Form里的显示,在后面删除它
	}
}
