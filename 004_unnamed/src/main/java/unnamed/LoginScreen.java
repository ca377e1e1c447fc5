/*
 * A full-screen MIDP canvas that shows either a five-item login form or a five-item registration
 * form, chosen by registerMode. initLayout gives each item a y position, and paint and handleKey
 * decode those positions to page the form. Text items open one shared TextBox, and commandAction
 * writes its text back into the field picked by selectedIndex and registerMode. Registration and
 * scrolling of a long username run on CallbackThread objects created with this and an action ID
 * that onMessage branches on. The scroll loop and key handling share scrolling, scrollOffset and
 * scrollGen across threads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import room.GLWorld;

public final class LoginScreen extends Canvas 
  implements CommandListener, ActionHandler, PacketListener
{

  // === View state ===
  private GLWorld world;          // 屏幕容器
  private int margin;             // 左边距
  /**
   * Items on the first page carry 0 in the thousands place; later pages carry their own page
   * number there, so a value of 2035 means page 2 at y 35.
   */
  private int[] itemPositions;// 表单项的位置
  private int rowHeight;       // 行间距
  private int selectedIndex;  // 选中项
  private int itemCount = 0;// 表单项数量
  private int pageCount; // 页数
  private int currentPage;  // 当前页
  
  // 账号/密码/选项
  public String username = "";
  public String password = "";
  public boolean rememberSettings = true;  // 是否记住设置
  // 注册
  public TextBox inputBox; 
  public Command okCommand;
  public Command cancelCommand;
  public boolean registerMode= false;  // 是否处于注册模式
  public String regUsername= "";   // 注册时输入的用户名
  public String nickname= "";      // 注册时输入的昵称
  public String regPassword= "";   // 注册时输入的密码
  public boolean isMale = true;     // 是否男
  // 滚动字符串的实现
  private boolean scrolling= false; // 滚动？
  private int scrollWidth; // 滚动宽度
  private int scrollOffset; // 滚动偏移量
  /**
   * volatile so a running scroll loop sees the increment made when a newer loop starts, and exits
   * because its captured number no longer matches.
   */
  private volatile int scrollGen; // 当前滚动线程的编号
  
  /**
   * initLayout runs here, so the form is laid out, the saved login is loaded and the TextBox
   * exists before the first paint.
   */
  public LoginScreen(GLWorld world) {
    SystemUtil.setFullScreen(this, true);
    this.world = world;
    initLayout();
  }
  
  // 初始化画面项目 
  private final void initLayout() {
   
    // Layout always starts in login mode with the first item selected.
    registerMode = false;
    itemCount = 5;      // 表单元素数量
    selectedIndex = 0;
    margin = 2;                // 左边距
    itemPositions = new int[itemCount];
    rowHeight = SystemUtil.rowHeight;
    
    pageCount = 1;            // 默认1个页面
    currentPage = 1;         // 默认第1页
    int up = 0;              // 向上偏移空间
    // 底部留出按钮行的空间
	int bottom = 320 - rowHeight - SystemUtil.rowHeight;
    // Holds an item's y with the page part removed, so it can be checked against the bottom limit.
    int offsetLimit = 0;
    for(int i = 0; i < itemCount; i++){
      // 页码编码在位置的千位上
      if (pageCount <= 1) itemPositions[i] = 35 + up * SystemUtil.rowHeight;
      else itemPositions[i] = 35 + up * SystemUtil.rowHeight + pageCount * 1000;
      // Example with rowHeight 70: bottom is 180 and items land at 35, 105 and 175, then 245
      // overflows.
      offsetLimit = itemPositions[i] > 1000 ? itemPositions[i] % 1000 : itemPositions[i];
      if (offsetLimit > bottom){
        pageCount++;
        up = 0;
        
        // Continuing that example, item 3 moves to 2035 and item 4 gets 35+70+2000 = 2105, whose y
        // of 105 fits.
        itemPositions[i] = 35 + pageCount * 1000;
      }
      up++;
    }
    
    // 提取上次的登录设置
    username = UiUtils.config.getName();
    // Pairs with validateLogin, which stores the password through setTitle and the remember flag
    // in cloudSync.
    password = UiUtils.config.getTitle();
    rememberSettings = UiUtils.config.cloudSync;
    ensureInputBox();
  } // initLayout()

  //  ---------- 绘制所有表单项 ---------------
  public final void paint(Graphics g) {
    UiUtils.drawBackground(g);
    // Null text fields become empty strings before any drawing helper receives them.
    if(regUsername==null) regUsername="";
    if(regPassword==null) regPassword="";
    if(nickname==null) nickname="";
    if(username==null) username="";
    if (registerMode)
    {
      g.setColor(0x0);
      UiUtils.drawTitleBar(g, "用户注册");
      if(pageCount > 1){
        int pageID = currentPage == 1 ? 0 : currentPage;    // 页面基数
        // Only items whose thousands digit matches the current page are drawn, with the page
        // offset subtracted to get screen y.
        if(itemPositions[0] / 1000 == pageID) UiUtils.drawLabelLine(g, "用户名:", regUsername, margin, itemPositions[0] - pageID*1000);
        if(itemPositions[1] / 1000 == pageID) UiUtils.drawLabelLine(g, "密  码:", regPassword, margin, itemPositions[1] - pageID*1000);	
        if(itemPositions[2] / 1000 == pageID) UiUtils.drawLabelLine(g, "昵  称:", nickname, margin, itemPositions[2] - pageID*1000);
        if(itemPositions[3] / 1000 == pageID) UiUtils.drawCheckbox(g, "男", isMale, margin, itemPositions[3] - pageID*1000,0);
        if(itemPositions[4] / 1000 == pageID) UiUtils.drawCheckbox(g, "女", !isMale, margin, itemPositions[4] - pageID*1000,0);
      }else{
        UiUtils.drawLabelLine(g, "用户名:", regUsername, margin, itemPositions[0]);
        UiUtils.drawLabelLine(g, "密  码:", regPassword, margin, itemPositions[1]);
        UiUtils.drawLabelLine(g, "昵  称:", nickname, margin, itemPositions[2]);
        UiUtils.drawCheckbox(g, "男", isMale, margin, itemPositions[3],0);
        UiUtils.drawCheckbox(g, "女", !isMale, margin, itemPositions[4],0);
      }
      // 绘制选中框
      int pageID = currentPage == 1 ? 0 : currentPage;    // 页面基数
      // The key handlers keep currentPage on the selected item's page, so this frame lands on a
      // visible row.
      UiUtils.drawRoundFrame(g, margin - 2, itemPositions[selectedIndex] - 2 - pageID*1000, 
                               236, SystemUtil.rowHeight);
      
      // Buttons sit on the bottom row, the space initLayout reserved by ending pages above 320
      // minus two rows.
      UiUtils.drawButton(g, "注册", 2, 320 - rowHeight - 1, 
        60, rowHeight);
      UiUtils.drawButton(g, "返回", 178, 
        320 - rowHeight - 1, 60, rowHeight);
      
      // 绘制分页指示
      UiUtils.drawPageArrows(g, pageCount, currentPage);
      // Returning here keeps the login form from being drawn over the registration form.
      return;
    }
    
    // login mode, else
    g.setColor(0x0);
    UiUtils.drawTitleBar(g, "用户登录");
    if(pageCount > 1){
      int pageID = currentPage == 1 ? 0 : currentPage;    // 页面基数
      // The username uses drawLabeledField so it can scroll when it is wider than its slot.
      if(itemPositions[0] / 1000 == pageID) drawLabeledField(g, "用户名:", username, margin, itemPositions[0] - pageID*1000);
      // The password always shows as six asterisks, whatever its real length.
      if(itemPositions[1] / 1000 == pageID) UiUtils.drawLabelLine(g, "密  码:", "******", margin, itemPositions[1] - pageID*1000);
      if(itemPositions[2] / 1000 == pageID) UiUtils.drawCheckbox(g, "保存以上设置", rememberSettings, margin, itemPositions[2] - pageID*1000, 1);
      if(itemPositions[3] / 1000 == pageID) UiUtils.drawMultilineText(g, "自动注册", margin, itemPositions[3] - pageID*1000);
      if(itemPositions[4] / 1000 == pageID) UiUtils.drawMultilineText(g, "手动注册", margin, itemPositions[4] - pageID*1000);
    }else{
      drawLabeledField(g, "用户名:", username, margin, itemPositions[0]);
      UiUtils.drawLabelLine(g, "密  码:", "******", margin, itemPositions[1]);
      UiUtils.drawCheckbox(g, "保存以上设置", rememberSettings, margin, itemPositions[2],1);
      UiUtils.drawMultilineText(g, "自动注册", margin, itemPositions[3]);
      UiUtils.drawMultilineText(g, "手动注册", margin, itemPositions[4]);
    }
    int pageID = currentPage == 1 ? 0 : currentPage;
    UiUtils.drawRoundFrame(g, margin - 2, itemPositions[selectedIndex] - 2 - pageID*1000, 
                               236, SystemUtil.rowHeight);
    // 绘制两个按钮
    UiUtils.drawButton(g, "登录", 2, 320 - rowHeight - 1, 
      60, rowHeight);
    UiUtils.drawButton(g, "返回", 178, 
      320 - rowHeight - 1, 60, rowHeight);
    // 绘制分页指示
    UiUtils.drawPageArrows(g, pageCount, currentPage);
  } // paint()
  
  // 延迟创建 TextBox
  public final void ensureInputBox() {
    // One TextBox serves every text item; which field receives its text is decided later in
    // commandAction.
    if (inputBox == null)
    {
      inputBox = new TextBox("输入", "", 80, 0);
      okCommand  = new Command("确定", Command.OK, 1);
      cancelCommand = new Command("取消", Command.CANCEL, 2);
      inputBox.setCommandListener(this);
      inputBox.addCommand(okCommand);
      inputBox.addCommand(cancelCommand);
    }
  } // ensureInputBox()
  
  // 处理“确定”按钮的功能
  public final void handleSelect() {
    if (registerMode)
    {
      switch(selectedIndex)
      {
        case 0:
          ensureInputBox();
          inputBox.setString(regUsername);
          world.display.setCurrent(inputBox);
          break;
        case 1:
          ensureInputBox();
          inputBox.setString(regPassword);
          world.display.setCurrent(inputBox);
          break;
        case 2:
          ensureInputBox();
          inputBox.setString(nickname);
          world.display.setCurrent(inputBox);
          break;
        case 3:
          isMale = true;
          repaint();
          break;
        case 4:
          isMale = false;
          repaint();
          break;
      }// switch
      return;
    }// if register mode
    switch (selectedIndex)
    {
      case 0:
        ensureInputBox();
        inputBox.setString(username);
        world.display.setCurrent(inputBox);
        break; 
      case 1:
        ensureInputBox();
        inputBox.setString(password);
        world.display.setCurrent(inputBox);
        break;
      case 2:
        rememberSettings = !rememberSettings; // 反转复选框
        repaint();
        break;
      case 3:
      {
        // clearFields resets isMale to true, so automatic registration always sends the male flag.
        clearFields();
        startRegister(true); // 自动注册
        break;
      }
      // Entering register mode resets the selection and page so the registration form opens at its
      // first item.
      case 4:
        clearFields();
        selectedIndex = 0;
        currentPage = 1;
        registerMode = true;
        repaint();
        break;
    }// switch
  }// handleSelect()
  
  /**
   * Touch input is ignored; only keys move through the form.
   */
  public final void pointerReleased (int x, int y){
    return;
  }
  
  /**
   * Up and down wrap around the five items; moving onto the username row may start scrolling, and
   * moving off it stops scrolling.
   */
  private final void handleKey(int keyCode) {
    if((keyCode == -5) || (keyCode == Canvas.KEY_NUM5)){        // 确定键
      handleSelect();
    }else if((keyCode == Widget.KEY_RIGHT) || (keyCode == Canvas.KEY_NUM6)
        || (keyCode == Widget.KEY_DOWN) || (keyCode == Canvas.KEY_NUM8)){        // < 右/下
      // 超过了
      if(selectedIndex >= itemCount-1){ 
        // Down only reaches item 0 by wrapping, so that is the only place this branch checks for
        // scrolling.
        selectedIndex = 0;
        checkScrollText();
      }else{
        selectedIndex++;
        scrolling = false;
      }
      if(pageCount > 1){
        // The page follows the selected item, read from the thousands place of its position.
        currentPage = (byte)(itemPositions[selectedIndex] / 1000);
        // First-page items carry 0 there, which maps to page 1.
        if (currentPage == 0) currentPage++;
      }
      
      repaint();
    }else if((keyCode == Widget.KEY_LEFT) || (keyCode == Canvas.KEY_NUM4)
        || (keyCode == Widget.KEY_UP) || (keyCode == Canvas.KEY_NUM2)){        // < 左/上
      if(selectedIndex <= 0){
        selectedIndex = itemCount - 1;
      }else{
        selectedIndex--;
      }
      // Going up can land on item 0 directly, so the check is made after every move.
      if(selectedIndex == 0) checkScrollText();
      else scrolling = false;
      
      if(pageCount > 1){
        currentPage = (byte)(itemPositions[selectedIndex] / 1000);
        if (currentPage == 0) currentPage++;
      }
      
      repaint();
    }else if((keyCode == -6) || (keyCode == Canvas.KEY_NUM1)){        // 左软键
      // In register mode the left soft key submits manual registration instead of logging in.
      if (registerMode)
      {
        selectedIndex = 0;
        currentPage = 1;
        startRegister(false);  // 手动注册
        return;
      }
      // validateLogin shows its own error dialog on failure, so this branch just stops.
      if (!validateLogin())
        return;
      // 验证通过，显示连接提示并开始登录
      UiUtils.showTimedMessage("正在连接服务器...", this);
    }else if((keyCode == -7) || (keyCode == Canvas.KEY_NUM3)){  // 取消/清除键
      // 退到 login 之前的Screen
      if (registerMode)
      {
        // 返回登录模式
        selectedIndex = 0;
        // Going back from registration restores the login form and restarts the username scroll
        // check.
        currentPage = 1;
        registerMode = false;
        checkScrollText();
        repaint(); 
        return;
      }else
        world.display.setCurrent(UiUtils.world.currentScreen());
    }
  }  // handleKey()

  public final void keyReleased(int keyCode) {
  }
  
  // 从外部也可以直接调用
  public final void keyPressed(int keyCode) {
    // Every key press goes through handleKey, so calling keyPressed from elsewhere has the same
    // effect as a real key.
    handleKey(keyCode);
  }
  
  // 表单尚未初始化时先初始化，然后显示本屏幕
  public final void showScreen() {
    // itemCount stays 0 only until initLayout has run.
    if(itemCount == 0) initLayout();
    world.display.setCurrent(this);
  }
  
  /* === ActionHandler 接口实现函数 === */
  
  public final void onMessage(int actionID, Object param) {
    // Scrolling is cleared after the game starts, which ends any scroll loop still running.
    if (actionID == 999)                  // 登录成功继续
    {
      // 切换到 World
      world.startGame(false, false);
      scrolling = false;
    }
    // 自动注册和手动注册，在这里完成
    else if (actionID == 0 || actionID == 1){
      Object target = null;
      boolean autoRegister = actionID > 0; // 只有1表示自动注册
      // 准备 Register 数据包
      DataBuffer reg = new DataBuffer(132);
      // Nothing is sent when the packet cannot be filled, such as when the nickname is too long.
      if (fillRegisterPacket(reg, autoRegister))
        sendRegister(reg);
    }
    else if (actionID == 3)
    {
      // 滚动显示过长的用户名
      scrolling = true;
      // Each scroll loop takes a new generation number, so starting another loop makes the older
      // one exit on its next check.
      int gen = ++scrollGen;
      // This local shadows the field: here it is the username's pixel width, while
      // this.scrollWidth is the visible slot width.
      int scrollWidth = SystemUtil.font.stringWidth(username);
      while(scrolling && gen == scrollGen)
      {
        // The text moves 8 pixels to the left every 200 ms.
        scrollOffset -= 8;
        // Once the text's right edge passes the left edge, it restarts just inside the slot's
        // right side; with width 300, an offset of -304 triggers the reset.
        if(scrollOffset + scrollWidth <= 0) scrollOffset = this.scrollWidth - 2;
        
        try{
           Thread.sleep(200);
        }catch(InterruptedException ex){
        }
        // Each step is painted at once, before the next sleep.
        repaintScroll();
        // Moving the selection off the username row ends the loop.
        scrolling = selectedIndex == 0 ? scrolling : false;
      }
    }
  }// onMessage()
  
  //===== CommandListener 接口实现函数 =====
  
  public final void commandAction(Command c, Displayable d) {
    // The target field is chosen by selectedIndex, and registerMode decides whether the login or
    // the registration copy is set.
    if (c == okCommand)    // 确定键，使用输入框中的值
    {
      if (selectedIndex == 0){
        if (registerMode) regUsername = inputBox.getString();
        else username = inputBox.getString();
        world.display.setCurrent(this);
        repaint();
      }else if (selectedIndex == 1){
        if (registerMode) regPassword = inputBox.getString();
        else password = inputBox.getString();
        world.display.setCurrent(this);
        repaint();
      }else if (selectedIndex == 2){
        // In login mode item 2 is the checkbox, so OK only returns to the form.
        if (registerMode)
          nickname = inputBox.getString();
        world.display.setCurrent(this);
        repaint();
      }
    }
    else if (c == cancelCommand)  // 取消
    {
      // 重回 Login
      world.display.setCurrent(this);
      repaint();
    }
  }// commandAction()
  
  // 验证登录输入，验证通过后保存用户名、密码和设置
  private final boolean validateLogin() {
    // Only the lowercased copy is validated and saved; the username field keeps the case the user
    // typed.
    String u = username.toLowerCase(), p;
    //--- 验证用户名
    String errMsg = UiUtils.validateUsername(u, false);
    if (errMsg != null)
    {
      DialogCanvas dialog = new DialogCanvas();
      dialog.showInfo("用户名输入错误", errMsg);
      return false; // 验证不成功
    }
    // The name is saved before the password check, so it stays stored even when password
    // validation fails.
    UiUtils.config.setName(UiUtils.toUtf16Bytes(u));
    // 判断是否guest，并进行不同方式验证
    UiUtils.paused = u.length() >= 6 && u.substring(0, 6).compareTo("#guest") == 0;
    if (!UiUtils.paused)
    {
      p = password.toLowerCase();
      errMsg = UiUtils.validatePassword(p, false);
      if (errMsg != null)
      {
        DialogCanvas dialog = new DialogCanvas();
        dialog.showInfo("密码输入错误", errMsg);
        return false;
      }
    }else
      p = "";
    
    //--- 记住设置
    UiUtils.config.setTitle(UiUtils.toUtf16Bytes(p));
    UiUtils.config.cloudSync = rememberSettings;
    return true;
  } // validateLogin()
   
  /* === PacketListener 接口实现 === */
  
  public final boolean onPacket(int type, DataBuffer packetData){
    // Every packet is accepted without being inspected.
    return true;
  }
  public final void onNotice(int statusCode, String msg){
  }
  public final void onNetworkError(){
    // 提示用户与服务器断开
    DialogCanvas dialog = new DialogCanvas();
    // A lost connection is only reported; the form stays as it is.
    dialog.showInfo("警告", "与服务器失去联系，可能是网络连接断了。");
  }
  public final void onTick(long timePassed){
  }
  public final void onIdleTimeout(int kind, long idleMs){
  }
  
  // 清空注册输入
  private final void clearFields()
  {
    regUsername = "";
    nickname = "";
    regPassword = "";
    isMale = true;
  }
  
  // 发送注册包，并处理服务器响应
  public final boolean sendRegister(DataBuffer reg)
  {
    // A connection is made only when no client exists yet, and failure ends registration with an
    // error dialog.
    if (UiUtils.netClient == null && !UiUtils.connectWithRetry())
    {
      showRegisterError("连接注册服务器失败，请重试！");
      return false;
    }
    
    // 设置接收响应的对象
    UiUtils.netClient.listener = this;
    // A reply awaited earlier on this connection stopped its reading; the new reply needs it again.
    UiUtils.netClient.enableRead();
    // 发包，并读取响应
    if (!UiUtils.netClient.sendPacket(reg, -2097151952))
    {
      // A failed send is reported to the user as a timeout.
      showRegisterError("等待注册消息时超时，请重试！");
      return false;
    }
    
    // 客户端处理包
    DataBuffer par = UiUtils.netClient.ackBuffer;
    // The reply is read from the client's ack buffer after sendPacket returns.
    handleRegisterReply(par); 
    return true;
  }
  
  // 处理注册返回的结果，显示提示
  private final boolean handleRegisterReply(DataBuffer par)
  {
    boolean success = false;
    // Reply layout: a length at offset 4, a return code at 8, and text starting at 12.
    int msgLen = par.readInt(4); // 长度字节
    int returnCode = par.readInt(8); // 返回码
    // After any reply the selection returns to the first item.
    selectedIndex = 0;
    if (0 == returnCode) // 注册失败
    {
      // 显示失败提示，继续显示输入界面
      showRegisterError(par.readString(0xC, msgLen));
    }
    else      // 注册成功，存到变量和配置中
    {
      // 准备结果提示文字
      String msg = "祝贺您注册成为星河用户，请记住您的用户名和密码。\n注册信息如下：\n用户名：";
      // The success fields follow one another: the username takes 40 bytes from 12, the nickname
      // 40 bytes from 52 (0x34), and the password 32 bytes from 92 (0x5C).
      String newUser = par.readString(0xC, 0x28);
      msg += newUser;
      msg += "\n昵称：";
      msg += par.readString(0x34, 0x28);
      msg += "\n密码：";
      String pass = par.readString(0x5C, 0x20);
      msg += pass;
      
      // 保存至全局变量和配置中
      UiUtils.config.setName(UiUtils.toUtf16Bytes(newUser));
      UiUtils.config.setTitle(UiUtils.toUtf16Bytes(pass));
      // The config gets the screen's previous remember flag, while the screen field is then forced
      // to true.
      UiUtils.config.cloudSync = rememberSettings;
      UiUtils.config.setMode(0);
      username = newUser;
      password = pass;
      rememberSettings = true; // 注册成功后默认保存设置
      registerMode = false;  // 返回到登录显示
      
      // 提示，确定后开始登录过程
      UiUtils.alert.hide();
      DialogCanvas dialog = new DialogCanvas();
      // The dialog is given this screen as the target to return to once it is dismissed.
      dialog.showInfoThen("注册成功", msg, this);
      
      // 本次注册成功
      success = true;
    }
    
    return success;
  } // handleRegisterReply()
    
  // 填好注册数据包
  public final boolean fillRegisterPacket(DataBuffer register, boolean autoRegister)
  {
    register.writeInt(0, 50331696);
    register.writeInt(4, 124); 
    register.writeInt(8, Integer.MIN_VALUE);
    
    register.writeShort(12, (short)936);
    register.writeShort(14, (short)1002);
    // 自动注册：2，手动注册：0
    register.writeShort(16, (short)(autoRegister ? 2 : 0));
    // 性别：1 男，0 女
    register.writeShort(18, (short)(isMale ? 1 : 0));
    
    String s;
    byte[] b;
    if (autoRegister){
      // 自动注册时以 IMEI 作为用户名字段
      s = System.getProperty("phone.imei");
      // Without an IMEI property the username slot is left unwritten.
      if(s != null){
        b = UiUtils.toUtf16Bytes(s);
        register.writeBytes(20, b, b.length);
      }
    }else{
      //用户
      s = regUsername;
      b = UiUtils.toUtf16Bytes(s);
      register.writeBytes(20, b, b.length);
      //昵称
      s = nickname;
      b = UiUtils.toUtf16Bytes(s);
      // The nickname slot runs from 60 to 100, so an encoded nickname of 40 bytes or more is
      // rejected.
      if (b.length >= 40)
      {
        showRegisterError("昵称长度不能超过20个英文字符或者9个中文字符。");
        return false;
      } 
      register.writeBytes(60, b, b.length);
      //密码
      s = regPassword;
      b = UiUtils.toUtf16Bytes(s);
      register.writeBytes(100, b, b.length);
    }    

    return true;
  } // 填设包完成

  // 显示注册错误对话框
  private final void showRegisterError(String msg)
  {
    DialogCanvas dialog = new DialogCanvas();
    dialog.showInfoThen("注册用户错误", msg, this);
  }
  
  // 开始注册（自动或手动），手动注册时先验证输入
  private final boolean startRegister(boolean autoRegister) {

    // Only manual registration validates input; it checks lowercased copies but the packet is
    // filled from the fields as typed.
    if (!autoRegister)
    {
      //--- 验证用户名
      String u = regUsername, p, errMsg;
      u = u.toLowerCase(); //不区分大小写
      errMsg = UiUtils.validateUsername(u, true);
      if (errMsg != null)
      {
        // 显示返回的错误对话框
        showRegisterError(errMsg);
        return false; // 验证不成功
      }

      // 验证密码
      p = regPassword;
      p = p.toLowerCase(); //不区分大小写
      errMsg = UiUtils.validatePassword(p, true);
      if (errMsg != null)
      {
        showRegisterError(errMsg);
        return false;
      }
    }
    
    UiUtils.showShortMessage("正在注册星河用户，请稍候...");
    
    // 在后台线程中发送注册包，不阻塞用户操作
    CallbackThread loginThread = new CallbackThread(this, (autoRegister ? 1 : 0), null);
    loginThread.start();
    return true;
  }
  
  // 检查用户名是否有滚屏显示的必要并尝试启动
  private final void checkScrollText() {
    // With no username there is nothing to scroll.
    if(username == null){
      return;
    }
    
    // Visible width left of the slot after the label; with margin 2 and a 50-pixel label it is
    // 240-4-50 = 186.
    scrollWidth = 240 - margin - margin - SystemUtil.font.stringWidth("用户名: ");
    int u_w = SystemUtil.font.stringWidth(username);
    if(u_w > scrollWidth){
      // A loop is started only if none is running and the username row is selected, and it starts
      // from offset 0.
      if(!scrolling && selectedIndex == 0){
        scrollOffset = 0;
        CallbackThread scroller = new CallbackThread(this, 3, null);
        scroller.start();
      }
    }else{
      scrolling = false;
    }
  }
  
  // 重绘用户名行以实现文本滚动
  private final void repaintScroll(){
    // Only the username row is repainted, and serviceRepaints makes the paint happen before the
    // loop sleeps again.
    repaint(margin, itemPositions[0], 240, SystemUtil.rowHeight);
    serviceRepaints();
  }
  
  // 滚动文本绘制。
  private final void drawLabeledField(Graphics g, String label, String val, int x, int y){
    g.setColor(0);
    g.setClip(x, y, 320, 240 - x - x);
    g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    int len = SystemUtil.font.stringWidth("用户名: ");
    // The clip keeps the value to the right of the label, so scrolled text never covers it.
    g.setClip(x + len, y, 240 - x - x - len - 2, 320);
    g.drawString(val, x + len + (scrolling ? scrollOffset : 0), y, Graphics.TOP | Graphics.LEFT);

    // The underline starts at the label's own width and ends 6 pixels short of the screen width.
    g.drawLine(x + SystemUtil.font.stringWidth(label), 
      y + SystemUtil.lineHeight, 240  - 6, y + SystemUtil.lineHeight);
    // The full-screen clip is restored so later drawing is not cut off.
    g.setClip(0,0,240,320);
  }

  // 屏幕显示后，检查文字滚动
  public final void showNotify(){
    checkScrollText();
  }
  
  // 屏幕将要隐藏，滚动停止
  public final void hideNotify(){
    // Clearing scrolling stops any scroll loop while the screen is hidden; showNotify checks again
    // when the screen returns.
    scrolling = false;
  }
  
} // LoginScreen
