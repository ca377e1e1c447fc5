/*
 * Drives the subscription check and purchase flow shown before play. startAuth and the buy command
 * start ActionThreads whose codes match the onEvent cases: 1 asks for pay options, 2 sends an
 * authentication packet and 3 sends the order SMS. Replies come back through onBuffer, which
 * records the auth result, builds an order from a server reply, or stores the pay-option list.
 * Each of these paths sets state and calls showScreen, which rebuilds the form for that state.
 * state then decides what the buy command does next.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

public class OrderScreen implements CommandListener, EventHandler, ActionHandler, DataHandler
{
	public Form form = null;
	private Command buyCommand = null;
	private Command exitCommand = null;
	private ChoiceGroup choiceGroup = null;
	/**
	 * Raw pay-option list copied from the server reply. Each record holds a kind short at +0, a
	 * volume at +2, a pay mode at +4, a code string at +6, up to 20 digit bytes at +66, a label at
	 * +86 and URL text at +206.
	 */
	private ByteBuffer orderData = null;
	private GLWorld gameWorld = null;
	private long lastTime;
	/**
	 * 0 means not ordered, 2 means unsubscribed with a message, 4 is the network hint, 5 is the
	 * pay-option choice, 9 is the trial notice and -1 follows a successful auth. Any other value
	 * shows the connection-failure form.
	 */
	public byte state;
	/**
	 * showScreen nulls this after use, so any writer must recreate it before appending.
	 */
	private StringBuffer messageBuffer = null;
	private int retryCount;
	/**
	 * Destination number for the order SMS, rebuilt from digit bytes for each order.
	 */
	private StringBuffer digitBuffer = null;
	/**
	 * Order code that starts the SMS body.
	 */
	private StringBuffer codeBuffer = null;
	/**
	 * Option label, also stored as UTF-16 bytes in session.tableFlags.
	 */
	private StringBuffer signBuffer = null;
	/**
	 * When this is not 1, the SMS body drops the 18-character tail that buildSignString adds.
	 */
	private int payMode;
	/**
	 * Set by every auth reply, whatever its result.
	 */
	public boolean responded = false;

	public OrderScreen(GLWorld gameWorld)
	{
		this.messageBuffer = new StringBuffer();
		this.gameWorld = gameWorld;
		this.retryCount = 0;
	}

	public void showScreen()
	{
		// Clearing the form first makes each branch's null check pass, so a fresh Form is built on
		// every call.
		this.form = null;
		if (this.state == 0)
		{
			if (this.form == null)
			{
				this.form = new Form("游戏声明");
				this.form.append("对不起,您未订购本游戏,资费:10元/月,30款乐园游戏随意玩,请选择[订购]!");
				this.buyCommand = new Command("订购", 4, 1);
			}
		}
		else if (this.state == 2)
		{
			if (this.form == null)
			{
				this.form = new Form("游戏声明");
				this.form.append(this.messageBuffer.toString());
				this.buyCommand = new Command("订购", 4, 1);
			}
		}
		else if (this.state == 4)
		{
			if (this.form == null)
			{
				this.form = new Form("说明");
				this.form.append("请您使用Cmwap方式进行联网操作，以确保能够正确获取游戏信息。");
				this.buyCommand = new Command("重新登录", 4, 1);
			}
		}
		else if (this.state == 5)
		{
			if (this.form == null)
			{
				this.form = new Form("订购方式选择");
				this.form.append("请您选择订购方式。");
				this.choiceGroup = new ChoiceGroup(null, 1);
				// each pay option is a 308-byte record starting at offset 16
				for (int n = 0; n < this.orderData.getInt(4) / 308; n++)
				{
					if (this.orderData.getShort(16 + n * 308) == 0)
						this.choiceGroup.append(this.orderData.getBoundedString(16 + n * 308 + 86, 60), null);
					else if (this.orderData.getShort(16 + n * 308) == 1)
						this.choiceGroup.append(this.orderData.getBoundedString(16 + n * 308 + 86, 60), null);
					else
						this.choiceGroup.append(this.orderData.getBoundedString(16 + n * 308 + 86, 60), null);
				}
				this.form.append(this.choiceGroup);
				this.buyCommand = new Command("购买", 4, 1);
			}
		}
		else if (this.state == 9)
		{
			if (this.form == null)
			{
				this.form = new Form("提示");
				// Remaining trials are 4 minus progress: progress 1 shows 3, and progress 3 shows
				// 1.
				this.form.append("每款乐园游戏均有3次免费试玩机会，您还有" + (3 - UiHelper.session.progress + 1) + "次免费试玩机会。");
				this.buyCommand = new Command("进入", 4, 1);
			}
		}
		else
		{
			// Covers -1 and any unlisted state; one dot is added per retryCount.
			this.form = new Form("连接失败");
			this.messageBuffer = new StringBuffer();
			this.messageBuffer.append("连接服务器失败，请重新尝试");
			for (int k = 0; k < this.retryCount; k++)
				this.messageBuffer.append(".");
			this.form.append(this.messageBuffer.toString());
			this.buyCommand = new Command("重连", 4, 1);
		}
		this.messageBuffer = null;
		if (this.buyCommand == null)
			this.buyCommand = new Command("订购", 4, 1);
		// Types 4 and 7 are the MIDP OK and EXIT command types, and both route back to
		// commandAction.
		this.exitCommand = new Command("退出", 7, 2);
		this.form.addCommand(this.buyCommand);
		this.form.addCommand(this.exitCommand);
		this.form.setCommandListener(this);
		this.gameWorld.display.setCurrent(this.form);
	}

	public void startAuth() {
		// Code 2 reaches the authentication case of onEvent.
		new ActionThread(this, 2, null).start();
	}

	// 连接恢复后不再推迟返回; responded 保留, 房间以后重连时仍先验证
	public void goBack() {
	}
	public void commandAction(Command command, Displayable displayable) {
		if (command == this.buyCommand)
		{
			// States below 3, including -1, query pay options again and state 4 starts code 4. Any
			// state not handled below runs authentication again.
			if (this.state < 3)
				new ActionThread(this, 1, null).start();
			else if (this.state == 4)
				new ActionThread(this, 4, null).start();
			else if (this.state == 5)
			{
				this.digitBuffer = new StringBuffer();
				this.codeBuffer = new StringBuffer();
				this.signBuffer = new StringBuffer();
				// Offset of the chosen record; for example, index 2 gives 16 + 616 = 632.
				int m = 16 + 308 * this.choiceGroup.getSelectedIndex();
				UiHelper.session.volume = this.orderData.getShort(m + 2);
				this.payMode = this.orderData.getShort(m + 4);
				if (this.orderData.getShort(m) == 0)
				{
					this.codeBuffer.append(this.orderData.getString(m + 6));
					// Each byte is an ASCII digit turned into its value, stopping at the first
					// non-positive byte or after 20 bytes; bytes '1','0','6' give "106".
					for (int n = m + 66; (n < m + 86) && (this.orderData.getByte(n) > 0); n++) {
						this.digitBuffer.append(String.valueOf(this.orderData.getByte(n) - 48));
					}

					this.signBuffer.append(this.orderData.getBoundedString(m + 86, 60));
					UiHelper.session.tableFlags = UiHelper.toUtf16Bytes(this.signBuffer.toString());
					new ActionThread(this, 3, null).start();
				}
				else if (this.orderData.getShort(m) == 1)
				{
					// Kind 1 opens the URL at +206 and then ends the MIDlet. Kinds other than 0
					// and 1 do nothing.
					GameUtils.openUrl(UiHelper.world, this.orderData.getText(m + 206, 102));
					this.gameWorld.destroyApp(false);
					((MIDlet)this.gameWorld).notifyDestroyed();
				}
			}
			else if (this.state == 9)
					this.gameWorld.canvas.resumeGame();
			else startAuth();
		}
		else if (command == this.exitCommand)
			this.gameWorld.reload();
	}

	/**
	 * eventData is ignored. For codes 1 and 2, a failed tryConnect means nothing is registered or
	 * sent.
	 */
	public void onEvent(int eventCode, Object eventData) {
		switch (eventCode)
		{
		case 1:
			UiHelper.showTimedToast("正在获取订购方式…", 30);
			if (UiHelper.tryConnect())
			{
				// Registering before sending puts this handler in place before the reply can
				// arrive.
				UiHelper.probe.register(this);
				sendPriceQuery();
			}
			break;
		case 2:
			UiHelper.showTimedToast("正在进行身份验证…", 30);
			if (UiHelper.tryConnect())
			{
				UiHelper.probe.register(this);
				sendAuthPacket();
			}
			break;
		case 3:
			UiHelper.showToast("正在发送订购信息…");
			this.lastTime = System.currentTimeMillis();
			String signature = buildSignString(this.lastTime);
			String str2 = signature;
			// Except in pay mode 1, the body is the order code alone, because buildSignString
			// appends exactly 18 characters when the time tail has six digits.
			if (this.payMode != 1) {
				str2 = signature.substring(0, signature.length() - 18);
			}

			if (GameUtils.sendSms(str2, this.digitBuffer.toString()))
			{
				UiHelper.messageBox.hide();
				// The tail is kept in saveBlob so that sendAuthPacket can later send it at offset
				// 44.
				String countHash = signature.substring(signature.length() - 18, signature.length());
				UiHelper.session.saveBlob = UiHelper.toUtf16Bytes(countHash);
				UiHelper.session.gameMode = true;
				UiHelper.session.saveMainStore();
				// Id 5231 makes onDialogDismissed reload the world; id 5230 returns to state 0.
				UiHelper.showPrompt("发送成功", "订购成功!您会立刻收到1条短信,请按“确定”退出游戏,按照提示回复该短信,完成订购!", this, 5231);
			}
			else {
				UiHelper.messageBox.hide();
				UiHelper.showPrompt("发送失败", "信息发送失败，请稍候再试。", this, 5230);
			}
		}
	}

	/**
	 * The dialog id becomes onDialogDismissed's actionId, which is the value it compares.
	 */
	public void onAction(int command, int dialogId) { onDialogDismissed(command, dialogId); }

	public void onDialogDismissed(int windowId, int actionId) {
		UiHelper.messageBox.hide();
		if (actionId == 5231) {
			this.gameWorld.reload();
		} else if (actionId == 5230) {
			this.state = 0;
			showScreen();
		}
	}

	public void onText(int typeId, String text) {
	}

	public void onTimeMillis(long time) {
	}

	/**
	 * Returns true for every type, including ones it ignores.
	 */
	public boolean onBuffer(int typeId, ByteBuffer packet)
	{
		switch (typeId)
		{
		case -2097151943:
			handleOrderReply(packet);
			break;
		case -2097151942:
			handleAuthResult(packet);
			break;
		case -2097151939:
			// Copies only as many bytes as the packet's reported header length.
			this.orderData = new ByteBuffer(packet.getHeaderLength());
			packet.getBytes(0, this.orderData.getData(), packet.getHeaderLength());
			this.state = 5;
			showScreen();
		}
		return true;
	}

	public void flush() {
	}

	public void onValueLong(int infoId, long value) {
	}

	/**
	 * Builds a 68-byte packet. The int at 4 is the size less its first 8 bytes, as in
	 * sendPriceQuery, where 20 less 8 gives 12.
	 */
	private void sendAuthPacket()
	{
		ByteBuffer packet = new ByteBuffer(68);
		packet.putInt(0, 50331706);
		packet.putInt(4, 60);
		packet.putInt(8, 20009);
		packet.putShort(12, (short)0);
		packet.putShort(14, (short)1002);
		// A volume of 0 is sent as 3.
		packet.putShort(16, UiHelper.session.volume == 0 ? (short)3 : (short)UiHelper.session.volume);
		packet.putShort(18, UiHelper.session.userId);
		byte[] zeroBytes;
		int numChars;
		// A missing index, or one shorter than 8 bytes, is replaced by 20 zero bytes at 24..43.
		if (UiHelper.session.tableIndex == null || UiHelper.session.tableIndex.length < 8)
		{
			zeroBytes = new byte[20];
			for (numChars = 0; numChars < 20; numChars++) {  zeroBytes[numChars] = 0;
			}
			packet.putBytes(24, zeroBytes, 20);
			byte[] released = null;
		}
		else {
			packet.putBytes(24, UiHelper.session.tableIndex, UiHelper.session.tableIndex.length);
		}

		// With no volume, or a saveBlob of 4 bytes or fewer, bytes 44..61 are zeroed. Otherwise
		// the stored order tail is decoded from UTF-16 and written there.
		if (UiHelper.session.volume == 0 || UiHelper.session.saveBlob.length <= 4)
		{
			zeroBytes = new byte[18];
			for (numChars = 0; numChars < 18; numChars++) {    zeroBytes[numChars] = 0;
			}
			packet.putBytes(44, zeroBytes, 18);
			byte[] released = null;
		}
		else {
			packet.putBytes(44, UiHelper.fromUtf16Bytes(UiHelper.session.saveBlob, 0, UiHelper.session.saveBlob.length).getBytes(), UiHelper.fromUtf16Bytes(UiHelper.session.saveBlob, 0, UiHelper.session.saveBlob.length).getBytes().length);
		}

		packet.putInt(64, 2030032);
		UiHelper.probe.sendPacket(packet, -1);
	}

	private void handleAuthResult(ByteBuffer packet)
	{
		UiHelper.messageBox.hide();
		this.responded = true;
		// Result 0 means not ordered, 1 means authorized and 2 means unsubscribed earlier. Any
		// other value only hides the box and sets responded.
		switch (packet.getInt(8))
		{
		case 0:
			this.state = 0;
			showScreen();
			break;
		case 1:
			this.state = -1;
			// The first successful auth stores the digits from bytes 12..31 together with the
			// current time, then saves. Later auths go straight to resuming.
			if ((UiHelper.session.tableIndex == null) || (UiHelper.session.tableIndex.length < 8))
			{
				String numbers = "";
				for (int i = 12; (i < 32) && (packet.getByte(i) > 0); i++)
					numbers += String.valueOf(packet.getByte(i) - 48);
				UiHelper.session.tableIndex = numbers.getBytes();
				UiHelper.session.tableData = (System.currentTimeMillis() + "").getBytes();
				UiHelper.session.gameMode = true;
				UiHelper.session.saveMainStore();
				// A pendingState of 0 resumes the game; otherwise it enters a room using the
				// current search flag.
				if (UiHelper.pendingState == 0) {
					this.gameWorld.canvas.resumeGame();
				}
				else
				{
					UiHelper.world.game.enterRoom(UiHelper.world.game.m_bSearching);
				}
			}
			else
			{
				if (UiHelper.pendingState == 0) {
					this.gameWorld.canvas.resumeGame();
				}
				else
				{
					UiHelper.world.game.enterRoom(UiHelper.world.game.m_bSearching);
				}
			}
			break;
		case 2:
			this.state = 2;
			// The string at offset 32 is inserted into the re-order message.
			String p2 = packet.getString(32);
			if (this.messageBuffer == null)
				this.messageBuffer = new StringBuffer();
			else if (this.messageBuffer.length() > 0)
				this.messageBuffer.delete(0, this.messageBuffer.length());
			this.messageBuffer.append("尊敬的用户，您已经在 " + p2 + " 做了游戏的退订操作，您需要重新订购本游戏。");
			showScreen();
		}
	}

	/**
	 * Reads an order chosen by the server, with the same fields as a pay-option record but at
	 * fixed offsets: pay mode at 12, volume at 14, code at 16, digits at 136..155 and label at
	 * 156. It then sends the SMS through code 3.
	 */
	private void handleOrderReply(ByteBuffer packet)
	{
		this.digitBuffer = new StringBuffer();
		this.codeBuffer = new StringBuffer();
		this.signBuffer = new StringBuffer();
		this.payMode = packet.getShort(12);
		UiHelper.session.volume = packet.getShort(14);
		this.codeBuffer.append(packet.getString(16));
		for (int i = 136; (i < 156) && (packet.getByte(i) > 0); i++) {
			this.digitBuffer.append(String.valueOf(packet.getByte(i) - 48));
		}

		this.signBuffer.append(packet.getBoundedString(156, 216));
		UiHelper.session.tableFlags = UiHelper.toUtf16Bytes(this.signBuffer.toString());
		new ActionThread(this, 3, null).start();
	}

	/**
	 * Appends "32", "0682", the last six digits of time, "20009" and "0" to the order code. For
	 * example, code ABC at time ...123456 gives ABC320682123456200090, whose last 18 characters
	 * are everything after ABC.
	 */
	private String buildSignString(long time) {
		int channel = 32;
		String result = this.codeBuffer.toString();
		if (channel >= 10)
			result += "" + channel;
		else {
			result += "0" + channel;
		}
		result += "0" + String.valueOf(682);

		String tmp = String.valueOf(time);
		if (tmp.length() > 6)
			tmp = tmp.substring(tmp.length() - 6);
		result += tmp + String.valueOf(20009);
		result += String.valueOf(0);
		return result;
	}

	private void sendPriceQuery()
	{
		// Builds a 20-byte pay-option query that carries the session volume at offset 18.
		ByteBuffer packet = new ByteBuffer(20);
		packet.putInt(0, 50331705);
		packet.putInt(4, 12);
		packet.putInt(8, 2030032);
		packet.putInt(12, 682);
		packet.putShort(16, (short)1002);
		packet.putShort(18, (short)UiHelper.session.volume);
		UiHelper.probe.sendPacket(packet, -1);
	}
}
