package mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/// 应用程序
public class GameBase extends MIDlet
{

	/// 数据
	TextResources context;

	/// 程序启动，初始化，显示主菜单
	public void startApp()
	{
		// A resume runs startApp again: the old canvas's loop is stopped before TextResources clears gameData.
		if (TextResources.gameData != null)
		{
			((GameLoopCanvas)TextResources.gameData).stopLoop ();
		}
		context = new TextResources();	
		// 为了便于访问，把我们的定义保存到类外的静态变量中。
		TextResources.game = this;
		// getAppProperty returns null when the descriptor lacks this key, so locale may be null.
		TextResources.sLocale = getAppProperty("mahjong.URL");
		TextResources.display = Display.getDisplay(this);
		/// 显示主菜单
		showMainScreen(); 
	}  

	/// 暂停
	public void pauseApp()  
	{
	}

	/// 退出游戏
	public void destroyApp(boolean unconditional)
	{
		// gameData stays null until showMainScreen runs, so destroying before the first screen
		// skips the loop stop.
		if (TextResources.gameData != null)
		{
			((GameLoopCanvas)TextResources.gameData).stopLoop ();
		}
	}
	
	/// 退出游戏
	static public void exit()
	{
		try
		{
			// MIDP's notifyDestroyed does not call destroyApp, so it is called here first. A
			// second exit finds game null and the exception is swallowed.
			TextResources.game.destroyApp(true);
			TextResources.game.notifyDestroyed();
			TextResources.game = null;
		}
		catch (Exception e)
		{
		}
	}

	/// 显示主菜单
	public void showMainScreen() 
	{
		TextResources.gameData = new MahjongCanvas ();
		TextResources.display.setCurrent(TextResources.gameData);
		((GameLoopCanvas)TextResources.gameData).startLoop ();
	}
}
