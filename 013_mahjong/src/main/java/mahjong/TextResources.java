/*
 * Fills the static texts table with 38 interface strings in one of three sets, chosen by the
 * microedition.locale system property. The table is static, so each construction overwrites it for
 * every reader, and other code reads strings by index, such as entries 26 to 28 in
 * HandModel.drawStatus.
 */
package mahjong;

import javax.microedition.lcdui.Display;

public class TextResources {

	/**
	 * Every branch below assigns all indexes from 0 to 37.
	 */
	public static String[] texts = new String[38];
	public static int textIndex = 0;

	static GameBase game;
	static String sLocale;
	static MahjongCanvas gameData;

	public static Display display;

	public TextResources() {
		gameData = null;

		System.out.println(System.getProperty("microedition.locale"));
		String locale = System.getProperty("microedition.locale");
		// A missing property is treated as an empty string, which falls through to the last
		// branch.
		if(locale == null) locale = "";

		// The three Chinese codes are compared after trimming, but "en" must match exactly. As a
		// result, "en-US" or "en " selects the last branch.
		if(locale.trim().equals("zh-TW") == true
		|| locale.trim().equals("zh-HK") == true
		|| locale.trim().equals("zh") == true) {
			texts[0] = "開始";
			texts[1] = "幫助";
			texts[2] = "上牌";
			texts[3] = "碰牌";
			texts[4] = "槓牌";
			texts[5] = "食糊";
			texts[6] = "音效開";
			texts[7] = "音效關";
			texts[8] = "目錄";
			texts[9] = "繼續";
			texts[10] = "離開";
			texts[11] = "取消";
			texts[12] = "確定";
			texts[13] = "共";
			texts[14] = "番";
			texts[15] = "自摸";
			texts[16] = "確定 : 5";
			texts[17] = "上移 : 2";
			texts[18] = "下移 : 8";
			texts[19] = "右移 : 6";
			texts[20] = "左移 : 4";
			texts[21] = "目錄 : 7,左按鈕";
			texts[22] = "請選擇對手";
			texts[23] = " ";
			texts[24] = "哈里";
			texts[25] = "當當";
			texts[26] = "你真的利害";
			texts[27] = "我認輸了!";
			texts[28] = "你輸了!";
			texts[29] = "局";
			texts[30] = "離開 : 0";
			texts[31] = "遊戲開始有20局";
			texts[32] = "每玩一次扣一局";
			texts[33] = "如可打敗電腦";
			texts[34] = "則免扣一局";
			texts[35] = "剩餘";
			texts[36] = "遊戲完結";
			texts[37] = "請再次下載!";
		} else if(locale.equals("en") == true) {
			System.out.println("english");

			texts[0] = "START";
			texts[1] = "HELP";
			texts[2] = "Chow";
			texts[3] = "Pong";
			texts[4] = "Kong";
			texts[5] = "Win";
			texts[6] = "Sound On";
			texts[7] = "Sound Off";
			texts[8] = "Menu";
			texts[9] = "Cont";
			texts[10] = "Exit";
			texts[11] = "X";
			texts[12] = "OK";
			texts[13] = "Total";
			texts[14] = "Point";
			texts[15] = "Self Pick";
			texts[16] = "Ok : 5";
			texts[17] = "Up : 2";
			texts[18] = "Down : 8";
			texts[19] = "Right : 6";
			texts[20] = "Left : 4";
			texts[21] = "Menu : 7";
			texts[22] = "Please Select";
			texts[23] = "opponent";
			texts[24] = "Harry";
			texts[25] = "Dawn";
			texts[26] = "Great!";
			texts[27] = "I'm Lose!";
			texts[28] = "You Lose!";
			texts[29] = "Credits";
			texts[30] = "Exit : 0";
			texts[31] = "One credit will be";
			texts[32] = "deduct for each game";
			texts[33] = ",if win no credit";
			texts[34] = "will be deduct";
			texts[35] = "";
			texts[36] = "No Credit";
			texts[37] = "Download Again!";
		} else {
			texts[0] = "开始";
			texts[1] = "帮助";
			texts[2] = "上牌";
			texts[3] = "碰牌";
			texts[4] = "杠牌";
			texts[5] = "食糊";
			texts[6] = "音效开";
			texts[7] = "音效关";
			texts[8] = "目录";
			texts[9] = "继续";
			texts[10] = "离开";
			texts[11] = "取消";
			texts[12] = "确定";
			texts[13] = "共";
			texts[14] = "番";
			texts[15] = "自摸";
			texts[16] = "确定 : 5";
			texts[17] = "上移 : 2";
			texts[18] = "下移 : 8";
			texts[19] = "右移 : 6";
			texts[20] = "左移 : 4";
			texts[21] = "目录 : 7,左按钮";
			texts[22] = "请选择对手";
			texts[23] = " ";
			texts[24] = "哈里";
			texts[25] = "当当";
			texts[26] = "你真的利害";
			texts[27] = "我认输了!";
			texts[28] = "你输了!";
			texts[29] = "局";
			texts[30] = "离开 : 0";
			texts[31] = "游戏开始有20局";
			texts[32] = "每玩一次扣一局";
			texts[33] = "如可打败计算机";
			texts[34] = "则免扣一局";
			texts[35] = "剩余";
			texts[36] = "游戏完结";
			texts[37] = "请再次下载!";
		}
	}
}
