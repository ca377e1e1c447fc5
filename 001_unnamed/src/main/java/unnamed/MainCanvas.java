/*
 * Drives the game's front-end screens on a 240×320 MIDP canvas: the splash and loading screens,
 * the main menu with its scrolling hint line and pop-up submenus, the invite-a-friend form and the
 * exit screen. Slow work runs on ActionThread instances that call back into onEvent(int, Object)
 * with a numeric code. Two paths lead there: finishLoading starts code 1, then returnToMain starts
 * code 3, which builds the menu; menu buttons start codes 5, 7 and 8. The flags loading, busy,
 * readyToPlay, introDone, inviteMode and exiting choose which branch paint and handleKey take.
 * loadResources must run twice: the first call loads the splash art and clears world.active, and
 * the second builds the menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

/**
 * Plays several roles: menu panel listener (onToggle and onEvent(Object, int)), target of
 * ActionThread codes, dialog result sink (onAction and onNetworkEvent), network reply sink
 * (onBuffer) and command listener for the phone-number TextBox.
 */
public class MainCanvas extends Canvas implements EventListener, EventHandler, ActionHandler, DataHandler, CommandListener {
    /**
     * Static and written by every constructor, so every instance shares the last world passed in;
     * it is also cast to MIDlet to read app properties and to end the application.
     */
    private static GLWorld world = null;
    private Image splashLogo = null;
    private Image splashBackground = null;
    private Image loadingImage = null;
    private CanvasPanel menu = null;
    /**
     * With mainItemCount at 6 this holds 12 buttons: 0..5 form the main column, 6 and 7 form the
     * submenu opened by item 0, 8/9 are the sound pair and 10/11 are the auto-start pair opened by
     * item 3. Each pair holds two images of one setting, and only one of the pair is shown at a
     * time. Popup code indexes from the end, so length-6 is 6 and length-4 is 8.
     */
    private ImageButton[] menuItems = null;
    /**
     * Row i holds the frames of main item i; [i][0] and [i][1] are the two images handed to
     * setImages.
     */
    private Image[][] splashFrames = null;
    private Image[][] buttonFramesA = null;
    /**
     * Set by layoutMenu; while false, keyRepeated does not forward keys to the panel.
     */
    private boolean menuActive = false;
    /**
     * Together with introDone this picks the screen: both true shows the splash and sends the next
     * key to onFirePressed, and introDone false shows the menu or the invite form.
     */
    private boolean readyToPlay = false;
    private boolean loading = false;
    private boolean busy = false;
    /**
     * Static, set to 6 on each loadResources call; every main-column and popup index is computed
     * from it.
     */
    private static int mainItemCount;
    private boolean introDone = false;
    private int splashX = 0;
    private int splashY = 0;
    /**
     * Index of the focused button, written by onToggle; for a pair it is the pair's first index (8
     * or 10). handleKey activates menuItems[selectedIndex] on the left soft key.
     */
    private byte selectedIndex;
    private Image softKeyBar = null;
    /**
     * A third of softKeyBar's width; the slice at x=0 is drawn as the left soft key and the slice
     * at x=softKeyBarSlice as the right.
     */
    private int softKeyBarSlice;
    private int softKeyBarHeight;
    /**
     * Horizontal inset of the hint strip on each side; loadResources sets it to 10, or 30 for the
     * listed device codes.
     */
    private int margin;
    private int textY;
    private static Image[] splashRes = null;
    private Image[][] frameSetD = null;
    private Image[][] frameSetB = null;
    public boolean exiting = false;
    private StringBuffer hintText = new StringBuffer();
    /**
     * Pixel offset subtracted from margin when the hint is drawn: a negative value centres short
     * text, and a growing value scrolls long text to the left.
     */
    private int scrollX;
    private boolean scrolling = false;
    /**
     * Cycles 0..5, one step per 200 ms scroll tick; paint shows the blinking overlay only at 4 and
     * 5.
     */
    private byte scrollTick = 0;
    /**
     * Digits entered for the invitation; handleKey sends only when it holds exactly 11 characters.
     */
    private StringBuffer inviteNumber = new StringBuffer();
    /**
     * Y of the number field, one lineStep below the label drawn at y=35.
     */
    private int inputY;
    private TextBox inputBox = null;
    /**
     * While set, paint draws the invite form and handleKey reads only the invite keys.
     */
    private boolean inviteMode;
    /* textbox commands and back command. */
    private Command okCommand = null;
    private Command backCommand = null;
    private Command returnCommand = null;
    private int stage;
    /**
     * Built at most once from UiHelper.session.extraData by showExitScreen.
     */
    private Image exitImage = null;

    public MainCanvas(GLWorld world, int scenario) {
        // Stored statically, so the previous instance's world is replaced.
        MainCanvas.world = world;
        GameUtils.setFullScreen(this, true);
        // Scenario 0 only stops scrolling and loads nothing; any other value loads resources right
        // away, and a value of 2 also lays out and shows the menu.
        if (scenario == 0) {
            this.scrolling = false;
        } else {
            this.stage = 1;
            this.selectedIndex = 0;
            this.loadResources(scenario);
        }
    }

    /* shows a hint on first run, then initializes the save store in the background */
    public void finishLoading() {
        // The first-run toast appears only when a save store is missing and this canvas is not the
        // current screen.
        if (!SaveStore.allStoresPresent() && world.display.getCurrent() != this) {
            UiHelper.showToast("第一次进入游戏，正在初始化…");
        }
        // Set before the worker starts so paint shows the loading image while the stores are
        // prepared.
        loading = true;
        new ActionThread(this, 1, null).start();
    }

    public void returnToMain() {
        UiHelper.messageBox.hide();
        new ActionThread(this, 3, null).start();
    }

    /**
     * Runs on an ActionThread, not the UI thread, so the blocking waits and sleeps below do not
     * stall painting; codes 1, 3, 5, 7, 8, 9 and 11 are the values this class hands to
     * ActionThread.
     */
    public void onEvent(int n, Object object) {
        switch (n) {
            case 1: {
                UiHelper.session = new SaveStore();
                UiHelper.session.initStores();
                boolean waiting = true;
                // Polls until SaveStore.storesReady is set, then hands over to returnToMain, which
                // starts code 3 on another worker.
                while (waiting) {
                    if (SaveStore.storesReady) {
                        this.returnToMain();
                        waiting = false;
                    }
                }
                break;
            }
            case 3: {
                int attempts = 0;
                this.loading = true;
                // Made current before the wait so the loading image is on screen while the loop
                // runs.
                MainCanvas.world.display.setCurrent(this);
                synchronized (this) {
                    while (!this.readyToPlay) {
                        // attempts is tested before it is incremented, so the 12th pass (about 1.1
                        // s after the loop starts) is the first where 11 > 10 holds. That pass
                        // forces readyToPlay true, which ends the loop, and sets busy so the
                        // loading image stays up.
                        if (attempts++ > 10) {
                            this.loading = false;
                            this.busy = true;
                            this.readyToPlay = true;
                            this.repaint();
                        }
                        try {
                            this.wait(100L);
                        }
                        catch (InterruptedException e) {
                        }
                    }
                }
                // world.active was cleared by the earlier splash load, so this call builds the
                // menu; a value of 1 does not lay it out.
                this.loadResources(1);
                this.loading = false;
                this.busy = false;
                // With readyToPlay also true, paint now shows the splash, and the next key press
                // reaches onFirePressed.
                this.introDone = true;
                this.repaint();
                UiHelper.messageBox.hide();
                UiHelper.playSound(0);
                break;
            }
            case 5: {
                UiHelper.showToast("正在获取游戏帐号…");
                // The loader is created lazily, so ensureStage must run before fillRegisterPacket
                // can be used.
                if (MainCanvas.world.loader == null) {
                    MainCanvas.world.ensureStage();
                }
                ByteBuffer byteBuffer = null;
                ByteBuffer request = new ByteBuffer(132);
                // If filling the 132-byte request fails, nothing is sent and the player goes back
                // to the menu.
                if (!MainCanvas.world.loader.fillRegisterPacket(request, true)) {
                    this.returnToMainMenu();
                    break;
                }
                MainCanvas.world.loader.sendRegister(request);
                break;
            }
            case 7: {
                UiHelper.showToast("正在连接服务器…");
                // Without a nickname, a warning dialog with id 1 is shown instead of logging in;
                // its result arrives in onNetworkEvent case 1.
                if (UiHelper.session.getNickname() == null) {
                    new ReconnectCanvas().showChoice("警告", "您尚未参加任何比赛，请先到‘比赛列表’中选择想要参加的比赛。", this, 1);
                    UiHelper.messageBox.hide();
                    break;
                }
                UiHelper.showToast("正在登录比赛...");
                MainCanvas.world.switchScene(false, true);
                break;
            }
            case 8: {
                UiHelper.showToast("正在连接服务器…");
                new MatchCanvas(MainCanvas.world).startLoadThread();
                break;
            }
            case 9: {
                UiHelper.showToast("正在发送邀请好友信息…");
                // A failed send shows a dialog with id 2, handled in onNetworkEvent case 2.
                if (!this.sendInvite()) {
                    new ReconnectCanvas().showOptions("发送失败", "邀请发送失败", this, 2, "返回", 1);
                    break;
                }
                break;
            }
            case 11: {
                // Loops until scrolling is cleared, which hideNotify, releaseResources,
                // showExitScreen and the exit item do; startScrolling keeps a second loop from
                // starting.
                while (this.scrolling) {
                    int textWidth = 0;
                    textWidth = GameUtils.font.stringWidth(this.hintText.toString());
                    // Example with margin 10: the strip is 220 px wide. Text 100 px wide fits, so
                    // scrollX = -(220-100)/2 = -60 and drawing starts at 10+60 = 70, which centres
                    // it between 10 and 230. Wider text moves 6 px left on each tick.
                    if (textWidth > 240 - this.margin - this.margin) {
                        this.scrollX+=6;
                    } else {
                        this.scrollX = -(240 - this.margin - this.margin - textWidth) / 2;
                    }
                    ++this.scrollTick;
                    if (this.scrollTick > 5) {
                        this.scrollTick = 0;
                    }
                    // Once the text has scrolled fully out on the left, scrollX becomes -220
                    // (margin 10), so drawing restarts at x=230, the right edge of the clip, and
                    // the text slides back in. Centred short text keeps a negative scrollX and
                    // never meets this test.
                    if (this.hintText.length() > 0 && this.scrollX >= textWidth) {
                        this.scrollX = -240 + this.margin + this.margin;
                    }
                    // Before the tutorial is done only the hint strip down to its lower edge is
                    // redrawn; afterwards the whole screen is redrawn because the blinking overlay
                    // in paint lies outside that strip.
                    if (!UiHelper.session.tutorialDone) {
                        this.repaint(0, 0, 240, this.textY + GameUtils.fontHeight);
                        this.serviceRepaints();
                    } else {
                        this.repaint();
                        this.serviceRepaints();
                    }
                    try {
                        // 6 px every 200 ms scrolls at about 30 px per second.
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException e) {
                        // empty catch block
                    }
                }
                break;
            }
            case 999: {
                new MatchCanvas(MainCanvas.world).startLoadThread();
            }
        }
    }

    public void paint(Graphics graphics) {
        if (this.exiting) {
            if (this.exitImage != null) {
                // Anchor 20 is TOP|LEFT; 4|16 below is the same anchor.
                graphics.drawImage(this.exitImage, 0, 0, 20);
                // Both buttons are 60 px wide, at x=2 and x=178 (ending at 238), on the bottom
                // line; handleKey maps -6 to the left button and -7 to the right.
                UiHelper.drawButton(graphics, "进入", 2, 320 - GameUtils.lineStep - 1, 60, GameUtils.lineStep);
                UiHelper.drawButton(graphics, "退出", 178, 320 - GameUtils.lineStep - 1, 60, GameUtils.lineStep);
            }
        } else {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 240, 320);
            if (this.loading || this.busy) {
                // Centred: (240 - width) / 2 and (320 - height) / 2.
                graphics.drawImage(this.loadingImage, (240 - this.loadingImage.getWidth()) / 2, (320 - this.loadingImage.getHeight()) / 2, 4 | 16);
            } else if (this.readyToPlay && this.introDone) {
                graphics.drawImage(this.splashLogo, 0, 0, 20);
                graphics.drawImage(this.splashBackground, this.splashX, this.splashY, 20);
            } else if (!this.introDone) {
                UiHelper.messageBox.drawCheckerboard(graphics, 0, 0, 240, 320);
                if (this.inviteMode) {
                    UiHelper.drawBackground(graphics);
                    UiHelper.drawTitleBar(graphics, "邀请好友");
                    graphics.setColor(0);
                    graphics.drawString("好友的手机号码：", 2, 35, 20);
                    // An empty number is drawn as an empty value beside the empty label.
                    UiHelper.drawLabelPair(graphics, "", this.inviteNumber.length() < 1 ? "" : this.inviteNumber.toString(), 2, this.inputY);
                    UiHelper.drawSelectionFrame(graphics, 2, this.inputY - 1, 236, GameUtils.lineStep - 1);
                    UiHelper.drawButton(graphics, "邀请", 2, 320 - GameUtils.lineStep - 1, 60, GameUtils.lineStep);
                    UiHelper.drawButton(graphics, "返回", 178, 320 - GameUtils.lineStep - 1, 60, GameUtils.lineStep);
                } else if (!MainCanvas.world.active) {
                    this.menu.paintScreen(graphics);
                    // After the tutorial, splashRes[10] blinks at the column of item 1 and the row
                    // of item 0 for two of every six scroll ticks.
                    if (UiHelper.session.tutorialDone && this.scrollTick >= 4) {
                        // While the submenu is shown, the overlay is clipped to the left of item 6
                        // so it does not cover the submenu; the full clip is restored afterwards.
                        if (this.menuItems[MainCanvas.mainItemCount].visible) {
                            graphics.setClip(0, 0, this.menuItems[MainCanvas.mainItemCount].getX(), 320);
                        }
                        graphics.drawImage(MainCanvas.splashRes[10], this.menuItems[1].getX(), this.menuItems[0].getY(), 20);
                        if (this.menuItems[MainCanvas.mainItemCount].visible) {
                            graphics.setClip(0, 0, 240, 320);
                        }
                    }
                    graphics.setColor(8334425);
                    graphics.setStrokeStyle(0);
                    // Draws two 1 px lines at textY+fontHeight and textY+fontHeight+1, just under
                    // the hint text.
                    for (int i = 2; i > 0; --i) {
                        graphics.drawLine(0, this.textY - i + GameUtils.fontHeight + 2, 240, this.textY - i + GameUtils.fontHeight + 2);
                    }
                    // Clipped to the strip between the margins so scrolled text never spills past
                    // them.
                    graphics.setClip(this.margin + 0, this.textY, 240 - 2 * this.margin, GameUtils.fontHeight);
                    graphics.drawString(this.hintText.toString(), this.margin - this.scrollX, this.textY, 20);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    UiHelper.drawImageClipped(1, 320 - this.softKeyBarHeight - 1, this.softKeyBarSlice, this.softKeyBarHeight, this.softKeyBar, 0, 0, graphics, true);
                    // The right soft key slice appears only while a popup button (index 6 or more)
                    // is selected, which is when -7 steps back out of the popup in handleKey.
                    if (this.selectedIndex >= MainCanvas.mainItemCount) {
                        UiHelper.drawImageClipped(240 - this.softKeyBarSlice - 1, 320 - this.softKeyBarHeight - 1, this.softKeyBarSlice, this.softKeyBarHeight, this.softKeyBar, this.softKeyBarSlice, 0, graphics, true);
                    }
                }
            }
        }
    }

    public void keyReleased(int n) {
    }

    public void keyPressed(int n) {
        this.handleKey(n);
    }

    public void keyRepeated(int n) {
        // Held keys repeat only panel navigation; the sound, soft-key and custom focus logic of
        // handleKey runs only on presses.
        if (this.exiting) {
            return;
        }
        if (this.menuActive) {
            this.menu.dispatchKey(n);
        }
    }

    public void pointerPressed(int x, int y) {
    }

    public void showNotify() {
        // The scroll thread is restarted only when the menu screen is showing, not during the
        // splash or loading screens.
        if (this.introDone == false && this.loading == false && this.busy == false) {
            this.startScrolling();
        }
        // Hides any leftover message box and repaints, since returning from another screen does
        // not redraw this one by itself.
        UiHelper.messageBox.hide();
        this.repaint();
    }

    public void onToggle(Object menuItemObject, boolean focused) {
        // Only focus gain matters: the hint text is replaced and selectedIndex records the newly
        // focused button.
        if (!focused) {
            return;
        }
        if (menuItemObject instanceof ImageButton) {
            if (menuItemObject == this.menuItems[1]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“进入游戏大厅，与星海几百万在线用户一起游戏！”");
                this.selectedIndex = 1;
            } else if (menuItemObject == this.menuItems[0]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“进入比赛专区，感受比赛乐趣。”");
                this.selectedIndex = 0;
            } else if (menuItemObject == this.menuItems[2]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“邀请您的好友和您一起游戏”");
                this.selectedIndex = 2;
            } else if (menuItemObject == this.menuItems[3]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“游戏设置”");
                this.selectedIndex = 3;
            } else if (menuItemObject == this.menuItems[4]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“帮助、客服信息”");
                this.selectedIndex = 4;
            } else if (menuItemObject == this.menuItems[MainCanvas.mainItemCount - 1]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“退出游戏”");
                this.selectedIndex = (byte)(MainCanvas.mainItemCount - 1);
            } else if (menuItemObject == this.menuItems[MainCanvas.mainItemCount]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“快速比赛”");
                this.selectedIndex = (byte)MainCanvas.mainItemCount;
            } else if (menuItemObject == this.menuItems[MainCanvas.mainItemCount + 1]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“比赛列表”");
                this.selectedIndex = (byte)(MainCanvas.mainItemCount + 1);
            } else if (menuItemObject == this.menuItems[MainCanvas.mainItemCount + 2] || menuItemObject == this.menuItems[MainCanvas.mainItemCount + 3]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“声音设置”");
                this.selectedIndex = (byte)(MainCanvas.mainItemCount + 2);
            } else if (menuItemObject == this.menuItems[MainCanvas.mainItemCount + 4] || menuItemObject == this.menuItems[MainCanvas.mainItemCount + 5]) {
                if (this.hintText.length() > 0) {
                    this.hintText.delete(0, this.hintText.length());
                }
                this.hintText.append("“坐下后自动开始设置”");
                this.selectedIndex = (byte)(MainCanvas.mainItemCount + 4);
            }
        }
    }

    public void onEvent(Object sourceObject, int eventType) {
        // Events of type 1002 are ignored entirely, including the vertical-navigation handling at
        // the end.
        if (1002 == eventType) {
            return;
        }
        if (sourceObject instanceof ImageButton) {
            Widget menuItem = (ImageButton) sourceObject;
            if (menuItem == this.menuItems[1]) {
                this.clearSelection();
                // Without a stored player name, an account is fetched first on worker code 5; with
                // one, the game menu opens directly.
                if (UiHelper.session.getPlayerName() != null && UiHelper.session.getPlayerName().length() >= 1) {
                    MainCanvas.world.ensureMenu();
                } else {
                    UiHelper.showToast("正在获取游戏帐号…");
                    new ActionThread(this, 5, null).start();
                }
            } else if (menuItem == this.menuItems[0]) {
                // Passes true unless items 10 and 11 are both visible. Showing the submenu also
                // disables items 0..5 and hides the toggles.
                this.setSubmenuVisible(!this.menuItems[this.menuItems.length - 1].visible || !this.menuItems[this.menuItems.length - 2].visible);
            } else if (menuItem == this.menuItems[2]) {
                this.showInviteBox();
                this.clearSelection();
            } else if (menuItem == this.menuItems[3]) {
                this.setTogglesVisible(true);
                menuItem.repaintArea();
            } else if (menuItem == this.menuItems[4]) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("“三打一”是一种非常流行的牌类游戏，类似北京的“三抠一”，区别在于使用整副牌，而没有去除小牌3、4、6。使用一副牌，四人参加，打法类似升级。有很强的计算性和对抗性。\n\n说明：星海手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在星海无线游戏服务费用之内。\n\n星海客服电话：\n010-55501234。\n\n星海客服信箱：\nwireless@staff.example。\n游戏版本：");
                // The version is read from the MIDlet-Version application property.
                stringBuffer.append(((MIDlet)world).getAppProperty("MIDlet-Version"));
                stringBuffer.append(" ");
                // Dialog id 3; its result is handled in onNetworkEvent case 3.
                new ReconnectCanvas().showOptions("帮助", stringBuffer.toString(), this, 3, "返回", 1);
                this.clearSelection();
            } else if (menuItem == this.menuItems[MainCanvas.mainItemCount - 1]) {
                // The scroll loop is stopped before the world reloads.
                this.scrolling = false;
                MainCanvas.world.reload();
            } else if (menuItem == this.menuItems[MainCanvas.mainItemCount]) {
                new ActionThread(this, 7, null).start();
            } else if (menuItem == this.menuItems[MainCanvas.mainItemCount + 1]) {
                new ActionThread(this, 8, null).start();
            } else if (menuItem == this.menuItems[MainCanvas.mainItemCount + 2] || menuItem == this.menuItems[MainCanvas.mainItemCount + 3]) {
                // After the flip, setTogglesVisible hides the image of the old state and shows the
                // new one; focus then moves to the visible sound image, item 8 when music is on
                // and item 9 when it is off.
                SaveStore.musicEnabled = !SaveStore.musicEnabled;
                this.setTogglesVisible(true);
                this.menu.setFocusIndex(this.menuItems.length - (SaveStore.musicEnabled ? 4 : 3));
                menuItem.repaintArea();
            } else if (menuItem == this.menuItems[MainCanvas.mainItemCount + 4] || menuItem == this.menuItems[MainCanvas.mainItemCount + 5]) {
                UiHelper.session.vibrateEnabled = !UiHelper.session.vibrateEnabled;
                this.setTogglesVisible(true);
                // setTogglesVisible leaves focus on the sound pair, so it is moved back to the
                // visible auto-start image: 10 when on, 11 when off.
                this.menu.setFocusIndex(this.menuItems.length - (UiHelper.session.vibrateEnabled ? 2 : 1));
                menuItem.repaintArea();
            }
        }
        // Any up or down move that lands in a popup closes it. Landing on 6 or 7 sends focus back
        // to item 0 and closes the submenu. Landing on 8..11 sends focus to item 3 and hides the
        // toggles.
        if (Widget.KEY_UP == eventType || Widget.KEY_DOWN == eventType) {
            if (this.menu.getFocusIndex() == MainCanvas.mainItemCount || this.menu.getFocusIndex() == MainCanvas.mainItemCount + 1) {
                this.menu.setFocusIndex(0);
                this.setSubmenuVisible(false);
            } else if (this.menu.getFocusIndex() > MainCanvas.mainItemCount + 1 && this.menu.getFocusIndex() < this.menuItems.length) {
                if (this.menuItems[3].isInteractive()) {
                    this.menu.focusChild(this.menuItems[3]);
                }
                this.setTogglesVisible(false);
            }
        }
    }

    public void layoutMenu(boolean flag) {
        // Shows or hides every button; the lines that follow also run when flag is false.
        this.menuActive = flag;
        for (int i = 0; i < this.menuItems.length; ++i) {
            this.menuItems[i].setVisible(flag);
        }
        if (flag) {
            this.menu.focusFirst();
        }
        if (flag) {
            int i;
            if (!UiHelper.session.tutorialDone) {
                // Before the tutorial is done, item 1 must sit above item 0; afterwards item 0 is
                // on top. Example with rows at y=40 and y=80: item 0 moves to 80 and item 1 to 40.
                // The submenu then follows item 0's new row: item 6 at 80 and item 7 at 80 plus
                // item 6's height.
                if ((i = this.menuItems[0].getY()) < this.menuItems[1].getY()) {
                    this.menuItems[0].setPosition(this.menuItems[0].getX(), this.menuItems[1].getY());
                    this.menuItems[1].setPosition(this.menuItems[1].getX(), i);
                    this.menuItems[MainCanvas.mainItemCount].setPosition(this.menuItems[MainCanvas.mainItemCount].getX(), this.menuItems[0].getY());
                    this.menuItems[MainCanvas.mainItemCount + 1].setPosition(this.menuItems[MainCanvas.mainItemCount + 1].getX(), this.menuItems[0].getY() + this.menuItems[MainCanvas.mainItemCount].getHeight());
                }
            } else if ((i = this.menuItems[0].getY()) > this.menuItems[1].getY()) {
                this.menuItems[0].setPosition(this.menuItems[0].getX(), this.menuItems[1].getY());
                this.menuItems[1].setPosition(this.menuItems[1].getX(), i);
                this.menuItems[MainCanvas.mainItemCount].setPosition(this.menuItems[MainCanvas.mainItemCount].getX(), this.menuItems[0].getY());
                this.menuItems[MainCanvas.mainItemCount + 1].setPosition(this.menuItems[MainCanvas.mainItemCount + 1].getX(), this.menuItems[0].getY() + this.menuItems[MainCanvas.mainItemCount].getHeight());
            }
        }
        // Focuses whichever of items 0 and 1 is now on top.
        this.menu.focusChild(this.menuItems[UiHelper.session.tutorialDone ? 0 : 1]);
        this.setSubmenuVisible(false);
        this.setTogglesVisible(false);
        this.repaint();
    }

    private void setSubmenuVisible(boolean visible) {
        // length-6 and length-5 are items 6 and 7.
        this.menuItems[this.menuItems.length - 6].setVisible(visible);
        this.menuItems[this.menuItems.length - 5].setVisible(visible);
        if (visible) {
            this.menu.setFocusIndex(this.menuItems.length - 6);
            // setTogglesVisible(true) calls back here only with false, and this call passes only
            // false, so the two methods cannot recurse into each other.
            this.setTogglesVisible(false);
        }
        this.repaint();
        // While the submenu is open, items 0..5 are disabled so focus stays inside it.
        for (int i = 0; i < this.menuItems.length - 6; ++i) {
            this.menuItems[i].setEnabled(!visible);
        }
    }

    private void setTogglesVisible(boolean visible) {
        // Makes items 8..11 visible first; the next lines then hide one image of each pair.
        for (int i = this.menuItems.length - 4; i < this.menuItems.length; ++i) {
            this.menuItems[i].setVisible(visible);
        }
        if (visible) {
            // Example with music on and auto-start off: item 9 is hidden and focus goes to 8; then
            // item 10 is hidden, leaving 11 visible.
            this.menuItems[this.menuItems.length - (SaveStore.musicEnabled ? 3 : 4)].visible = false;
            this.menu.setFocusIndex(this.menuItems.length - (SaveStore.musicEnabled ? 4 : 3));
            this.menuItems[this.menuItems.length - (UiHelper.session.vibrateEnabled ? 1 : 2)].visible = false;
            this.setSubmenuVisible(false);
        }
        this.repaint();
    }

    public void onAction(int command, int dialogId) { onNetworkEvent(command, dialogId); }

    /**
     * dialogId is the id given to showOptions or showChoice: 1 for the missing-nickname warning, 2
     * for invite results and 3 for help.
     */
    public void onNetworkEvent(int result, int dialogId) {
        switch (dialogId) {
            case 2: {
                UiHelper.messageBox.hide();
                if (result != 31) break;
                MainCanvas.world.display.setCurrent(this);
                break;
            }
            case 3: {
                if (result != 31) break;
                MainCanvas.world.display.setCurrent(this);
                break;
            }
            case 5: {
                if (result == 31) {
                    // Result 31 in case 5 ends the application; result 30 frees memory and re-runs
                    // onFirePressed.
                    world.destroyApp(false);
                    ((MIDlet)world).notifyDestroyed();
                    break;
                }
                if (result != 30) break;
                System.gc();
                Thread.yield();
                this.onFirePressed();
                break;
            }
            case 1: {
                // Case 1 is the last label, so nothing falls through from it.
                UiHelper.showToastThen("正在连接服务器…", this);
            }
        }
    }

    private void clearSelection() {
        // Sets the visible field of items 6..11 directly, without setVisible, a repaint or a focus
        // change.
        for (int i = MainCanvas.mainItemCount; i < this.menuItems.length; ++i) {
            this.menuItems[i].visible = false;
        }
    }

    public void releaseResources() {
        // Cleared first so the scroll loop ends at its next check.
        this.scrolling = false;
        this.loadingImage = null;
        for (int i = 0; i < this.splashFrames.length; ++i) {
            this.splashFrames[i] = null;
        }
        this.splashFrames = null;
        for (int i = 0; i < this.buttonFramesA.length; ++i) {
            this.buttonFramesA[i] = null;
        }
        this.buttonFramesA = null;
        for (int i = 0; i < this.frameSetD.length; ++i) {
            this.frameSetD[i] = null;
        }
        this.frameSetD = null;
        for (int i = 0; i < this.frameSetB.length; ++i) {
            this.frameSetB[i] = null;
        }
        this.frameSetB = null;
        this.splashBackground = null;
        // splashRes is static, so clearing it affects every instance; the next loadResources call
        // reloads it from the resource file.
        for (int i = 0; i < MainCanvas.splashRes.length; ++i) {
            MainCanvas.splashRes[i] = null;
        }
        MainCanvas.splashRes = null;
        this.splashLogo = null;
        // Buttons are removed from the panel only when both the array and the panel exist.
        if (this.menuItems != null && this.menu != null) {
            for (int i = 0; i < this.menuItems.length; ++i) {
                this.menu.remove(this.menuItems[i]);
                this.menuItems[i] = null;
            }
        }
        this.inputBox = null;
        this.okCommand = null;
        this.backCommand = null;
        this.returnCommand = null;
        this.menu = null;
        this.hintText = null;
        this.inviteNumber = null;
    }

    public void showExitScreen() {
        // Below 80000 free bytes the application quits at once instead of building the exit
        // screen.
        if (Runtime.getRuntime().freeMemory() < 80000L) {
            world.destroyApp(false);
            ((MIDlet)world).notifyDestroyed();
        } else {
            if (UiHelper.session.extraData != null) {
                // The exit image is decoded only when extraData is longer than 20 bytes and no
                // image exists yet.
                if (UiHelper.session.extraData.length > 20 && this.exitImage == null) {
                    this.exitImage = Image.createImage(UiHelper.session.extraData, 0, UiHelper.session.extraData.length);
                }
            }
            // Clearing these flags sends paint and handleKey to the exit branch; the scroll thread
            // is stopped too.
            this.loading = this.busy = this.readyToPlay = this.introDone = false;
            this.exiting = true;
            this.scrolling = false;
            world.display.setCurrent(this);
            this.repaint();
            this.serviceRepaints();
        }
    }

    private void returnToMainMenu() {
        UiHelper.messageBox.hide();
        // ensureMenu moves to the world's menu after the message box is closed.
        world.ensureMenu();
    }

    public void onText(int id, String strData) {}

    public void onTimeMillis(long n) {}

    public boolean onBuffer(int id, ByteBuffer bb) {
        switch (id) {
            // The invite reply arrives here through the listener that sendInvite registers.
            case -2097151940: {
                this.showInviteResult(bb);
                break;
            }
        }
        // Returns false in every case.
        return false;
    }

    public void flush() {}

    public void onValueLong(int id, long n) {}

    private void startScrolling() {
        // Guards against starting a second scroll loop while one is running.
        if (this.scrolling) {
            return;
        }
        this.scrolling = true;
        new ActionThread(this, 11, null).start();
    }

    public void hideNotify() {
        // Only clears the flag; the scroll loop exits after its current sleep.
        this.scrolling = false;
    }

    private void showInviteBox() {
        this.inviteMode = true;
        // Commands are created once and reused; handleKey attaches them when it builds a TextBox.
        if (this.okCommand == null) {
            this.okCommand = new Command("确定", 4, 2);
        }
        if (this.backCommand == null) {
            this.backCommand = new Command("返回", 3, 1);
        }
        this.inputY = 35 + GameUtils.lineStep;
        this.repaint();
        this.serviceRepaints();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this.inputBox) {
            // The number is cleared first, so leaving with the back command keeps it empty.
            if (this.inviteNumber.length() > 0) {
                this.inviteNumber.delete(0, this.inviteNumber.length());
            }
            if (command == this.okCommand) {
                long l = 0L;
                try {
                    // Trimmed text is parsed as a long. "13912345678" stays the same, leading
                    // zeros are dropped, and text that does not parse leaves 0, so the stored
                    // value becomes "0" and fails the 11-character check.
                    l = Long.parseLong(this.inputBox.getString().trim());
                }
                catch (Exception e) {
                    // empty catch block
                }
                this.inviteNumber.append(String.valueOf(l));
            }
            // Either command returns to this canvas, and the form is repainted with the new
            // number.
            UiHelper.world.display.setCurrent(this);
        }
        if (command == this.returnCommand) {
            world.display.setCurrent(this);
        }
    }

    private boolean sendInvite() {
        // Header values fill offsets 0..25, and the number's bytes follow from offset 26, so an
        // 11-digit number takes 26..36 of the 48 bytes.
        ByteBuffer byteBuffer = new ByteBuffer(48);
        byteBuffer.putInt(0, 50331708);
        byteBuffer.putInt(4, 40);
        byteBuffer.putInt(8, 2030032);
        byteBuffer.putInt(12, 682);
        byteBuffer.putShort(16, (short)1002);
        byteBuffer.putShort(18, (short)2);
        byteBuffer.putInt(20, 20009);
        byteBuffer.putShort(24, (short)0);
        byteBuffer.putBytes(26, this.inviteNumber.toString().getBytes(), this.inviteNumber.toString().getBytes().length);
        // Sends only when a connection is available, and registers this canvas as listener so the
        // reply reaches onBuffer; returns false when no connection is made.
        if (UiHelper.tryConnect()) {
            UiHelper.probe.setListener(this);
            return UiHelper.probe.send(byteBuffer, -1);
        }
        return false;
    }

    private void showInviteResult(ByteBuffer byteBuffer) {
        ReconnectCanvas reconnectCanvas = new ReconnectCanvas();
        // An int value of 1 at offset 8 marks a rejected number.
        if (byteBuffer.getInt(8) == 1) {
            reconnectCanvas.showOptions("提示", "邀请失败，请检查被输入的邀请好友号码。", this, 2, "返回", 1);
        } else {
            String string = "";
            // Reads up to 20 bytes from offset 12 and stops at the first non-positive byte; each
            // ASCII digit minus 48 gives its value, so byte 53 ('5') adds "5".
            for (int k = 12; k < 32 && byteBuffer.getByte(k) > 0; ++k) {
                string = string + String.valueOf(byteBuffer.getByte(k) - 48);
            }
            // sendSms receives the 140-byte text at offset 32 and the digit string; the dialog
            // reports whether it returned true.
            if (GameUtils.sendSms(byteBuffer.getText(32, 140), string)) {
                reconnectCanvas.showOptions("发送成功", "邀请发送成功。", this, 2, "返回", 1);
            } else {
                reconnectCanvas.showOptions("发送失败", "邀请发送失败。", this, 2, "返回", 1);
            }
            UiHelper.messageBox.hide();
        }
    }

    /**
     * Has two phases chosen by world.active. While it is true, the splash and loading images are
     * loaded and the flag is cleared. While it is false, the shared images are loaded and the menu
     * panel and its 12 buttons are built.
     */
    private void loadResources(int n) {
        if (world.active == false) {
            int frameWidth;
            int frameHeight;
            try {
                MainCanvas.mainItemCount = 6;
                // Loaded once and shared through the static field; some entries are also given to
                // ReconnectCanvas and UiHelper fields that are still null.
                if (MainCanvas.splashRes == null) {
                    MainCanvas.splashRes = UiHelper.loadAllImages(this.getClass().getResourceAsStream("/splashres.png"));
                }
                if (ReconnectCanvas.iconImage == null) {
                    ReconnectCanvas.iconImage = MainCanvas.splashRes[3];
                }
                if (ReconnectCanvas.buttonImage == null) {
                    ReconnectCanvas.buttonImage = MainCanvas.splashRes[4];
                }
                if (UiHelper.splashImage == null) {
                    UiHelper.splashImage = MainCanvas.splashRes[13];
                }
                if (UiHelper.checkedImage == null) {
                    UiHelper.checkedImage = MainCanvas.splashRes[12];
                }
                if (UiHelper.uncheckedImage == null) {
                    UiHelper.uncheckedImage = MainCanvas.splashRes[11];
                }
                if (UiHelper.titleBarImage == null) {
                    UiHelper.titleBarImage = MainCanvas.splashRes[14];
                }
                Image itemStrip = MainCanvas.splashRes[6];
                // The strip holds one column per main item, so a 300 px wide strip gives 50 px
                // frames.
                frameWidth = itemStrip.getWidth() / MainCanvas.mainItemCount;
                frameHeight = itemStrip.getHeight();
                this.splashFrames = UiHelper.tileImageGrid(itemStrip, frameWidth, frameHeight, MainCanvas.mainItemCount, 2, MainCanvas.splashRes[5]);
                Image buttonStrip = MainCanvas.splashRes[1];
                int buttonWidth = buttonStrip.getWidth() / 2;
                int buttonHeight = buttonStrip.getHeight() / 2;
                // Both sizes come from the splashRes[1] grid, so splashRes[8] and splashRes[9] are
                // cut with the same cell size.
                this.buttonFramesA = UiHelper.splitImageGrid(buttonStrip, buttonWidth, buttonHeight, 2, 2);
                this.frameSetD = UiHelper.splitImageGrid(MainCanvas.splashRes[8], buttonWidth, buttonHeight, 2, 2);
                this.frameSetB = UiHelper.splitImageGrid(MainCanvas.splashRes[9], buttonWidth, buttonHeight, 2, 2);
                this.softKeyBar = MainCanvas.splashRes[7];
                // The soft-key image is split into thirds; paint uses the first two.
                this.softKeyBarSlice = this.softKeyBar.getWidth() / 3;
                this.softKeyBarHeight = this.softKeyBar.getHeight();
            }
            catch (Exception ex) {
                // Any load failure returns with menu left unbuilt, and nothing is reported.
                return;
            }
            this.menu = new CanvasPanel(this);
            this.menu.setStyle(131072);
            Rect r = new Rect(0, 0);
            r.x = (240 - frameWidth) / 2;
            // The column is centred vertically: with 40 px frames, 6 rows take 240 px, so the
            // first row sits at (320-240)/2 = 40.
            r.y = (320 - frameHeight * MainCanvas.mainItemCount) / 2;
            r.width = frameWidth;
            r.height = frameHeight;
            this.menuItems = new ImageButton[MainCanvas.mainItemCount + 2 + 4];
            for (int index = 0; index < MainCanvas.mainItemCount; ++index) {
                this.menuItems[index] = new ImageButton(r);
                // Items 0 and 1 take each other's frames (item 0 uses row 1 and item 1 uses row
                // 0); the other items use their own row.
                this.menuItems[index].setImages(this.splashFrames[index < 2 ? 1 - index : index][0], this.splashFrames[index < 2 ? 1 - index : index][1], null, null);
                this.menuItems[index].setVisible(false);
                this.menu.add(this.menuItems[index]);
                if (index == 2) {
                    r.y += frameHeight;
                    continue;
                }
                r.y += frameHeight;
            }
            // The submenu column overlaps the main column by 3 px and is pushed left if it would
            // pass the 240 px screen edge.
            r.x += frameWidth - 3;
            if (r.x + frameWidth > 240) {
                r.x = 240 - frameWidth;
            }
            // Items 6 and 7 start at item 0's row, one frame height apart.
            r.y = this.menuItems[0].getY();
            for (int index = MainCanvas.mainItemCount; index < this.menuItems.length - 4; ++index) {
                this.menuItems[index] = new ImageButton(r);
                this.menuItems[index].setImages(this.buttonFramesA[index - MainCanvas.mainItemCount][0], this.buttonFramesA[index - MainCanvas.mainItemCount][1], null, null);
                this.menuItems[index].setVisible(false);
                this.menu.add(this.menuItems[index]);
                r.y += frameHeight;
            }
            // The sound pair shares item 3's row; the auto-start pair starts one frame height
            // lower, and both images of a pair share one position.
            r.y = this.menuItems[3].getY();
            for (int index = MainCanvas.mainItemCount + 2; index < this.menuItems.length; ++index) {
                if (index == MainCanvas.mainItemCount + 4) {
                    r.y += frameHeight;
                }
                this.menuItems[index] = new ImageButton(r);
                if (index < MainCanvas.mainItemCount + 4) {
                    this.menuItems[index].setImages(this.frameSetD[index - MainCanvas.mainItemCount - 2][0], this.frameSetD[index - MainCanvas.mainItemCount - 2][1], null, null);
                } else {
                    this.menuItems[index].setImages(this.frameSetB[index - MainCanvas.mainItemCount - 4][0], this.frameSetB[index - MainCanvas.mainItemCount - 4][1], null, null);
                }
                this.menuItems[index].setVisible(false);
                this.menu.add(this.menuItems[index]);
            }
            // getKeyCode(8) is the device key code for the FIRE game action.
            this.menu.setTag(this.getKeyCode(8));
            this.menu.setListener(this);
            this.menu.focusFirst();
            this.margin = 10;
            // the device code is fixed at build time; some devices get a wider margin
            switch (1002) {
                case 11:
                case 43:
                case 44: {
                    this.margin = 30;
                    break;
                }
                default:
                    break;
            }
            // Only a value of 2 lays out and shows the menu now; the other callers leave that to
            // layoutMenu later.
            if (n == 2) {
                this.layoutMenu(true);
            }
            return;
        }
        // Image indices 2 and 0 of the same resource file are the loading image and the splash
        // background.
        this.loadingImage = UiHelper.loadImage(this.getClass().getResourceAsStream("/splashres.png"), 2);
        this.splashBackground = UiHelper.loadImage(this.getClass().getResourceAsStream("/splashres.png"), 0);
        try {
            this.splashLogo = Image.createImage("/splash.png");
        }
        catch (Exception e) {
            // empty catch block
        }
        // Subtraction binds tighter than >>, so this is (240 - width) / 2; a 200 px image gives
        // x=20. The image sits 10 px above the bottom edge.
        this.splashX = 240 - this.splashBackground.getWidth() >> 1;
        this.splashY = 320 - this.splashBackground.getHeight() - 10;
        // Cleared so the next loadResources call takes the menu branch.
        world.active = false;
    }

    private void handleKey(int n) {
        if (this.exiting) {
            // On the exit screen only the soft keys act. -7 quits. -6 opens the link decoded from
            // session.extraInfo and then quits.
            if (n == -7) {
                world.destroyApp(false);
                ((MIDlet)world).notifyDestroyed();
            } else if (n == -6) {
                GameUtils.openUrl(UiHelper.world, UiHelper.fromUtf16Bytes(UiHelper.session.extraInfo, 0, UiHelper.session.extraInfo.length));
                world.destroyApp(false);
                ((MIDlet)world).notifyDestroyed();
            }
        } else {
            // Plays the key sound unless the key is 53, -6 or -5 while item 5 (exit) is selected.
            if (n != 53 && n != -6 && n != -5 || this.selectedIndex != 5) {
                UiHelper.playSound(1);
            }
            if (this.readyToPlay && this.introDone) {
                this.onFirePressed();
            } else if (!this.introDone) {
                if (this.inviteMode) {
                    // Invite keys: -7 leaves the form; 53 or -5 opens the number TextBox; -6 sends
                    // an 11-character number or shows an alert.
                    switch (n) {
                        case -7: {
                            this.inviteMode = false;
                            break;
                        }
                        case 53:
                        case -5: {
                            this.inputBox = null;
                            if (this.inputBox == null) {
                                // Up to 20 characters with constraint 3, PHONENUMBER; it is
                                // prefilled with "13", which is also copied into inviteNumber
                                // before the box is shown.
                                this.inputBox = new TextBox("", "", 20, 3);
                                this.inputBox.addCommand(this.okCommand);
                                this.inputBox.addCommand(this.backCommand);
                                this.inputBox.setCommandListener(this);
                            }
                            if (this.inviteNumber.length() > 0) {
                                this.inviteNumber.delete(0, this.inviteNumber.length());
                            }
                            this.inputBox.setString("13");
                            this.inviteNumber.append(this.inputBox.getString());
                            UiHelper.world.display.setCurrent(this.inputBox);
                            break;
                        }
                        case -6: {
                            if (this.inviteNumber.length() == 11) {
                                new ActionThread(this, 9, null).start();
                                break;
                            }
                            UiHelper.showAlert("提示", "请您检查输入的手机号码。");
                        }
                    }
                    this.repaint();
                    this.serviceRepaints();
                    return;
                }
                if (this.busy || this.loading) {
                    return;
                }
                // With a popup button selected, -6 activates it and -7 steps back to the button
                // that opened it.
                if (this.selectedIndex > MainCanvas.mainItemCount - 1) {
                    if (n == -6) {
                        this.onEvent(this.menuItems[this.selectedIndex], 0);
                    } else if (n == -7) {
                        // Saved first because the panel's key handling can fire onToggle, which
                        // overwrites selectedIndex.
                        byte previousIndex = this.selectedIndex;
                        this.menu.handleKey(Widget.KEY_UP);
                        // Indices below 8 belong to the submenu, so focus returns to item 0;
                        // otherwise it returns to item 3.
                        if (previousIndex < MainCanvas.mainItemCount + 2) {
                            if (this.menuItems[0].isInteractive()) {
                                this.menu.focusChild(this.menuItems[0]);
                            }
                        } else if (this.menuItems[3].isInteractive()) {
                            this.menu.focusChild(this.menuItems[3]);
                        }
                    }
                } else if (this.selectedIndex <= MainCanvas.mainItemCount - 1 && n == -6) {
                    this.onEvent(this.menuItems[this.selectedIndex], 0);
                }
                // Before the tutorial is done, layoutMenu puts item 1 above item 0, so the screen
                // order is 1, 0, 2, 3, 4, 5. Keys 50 and -1 move up and 56 and -2 move down in
                // that order, with wrap-around between items 5 and 1; keys this block does not
                // handle fall through to the shared logic below.
                if (!(UiHelper.session.tutorialDone)) {
                    if (n == 50 || n == 56 || n == -1 || n == -2) {
                        if (this.menuItems[0].isFocused()) {
                            this.menu.focusChild(this.menuItems[n != 50 && n != -1 ? (this.menuItems[2].visible ? 2 : 3) : 1]);
                            return;
                        }
                        if (this.menuItems[1].isFocused()) {
                            this.menu.focusChild(this.menuItems[n != 50 && n != -1 ? (this.menuItems[0].visible ? 0 : (this.menuItems[2].visible ? 2 : 3)) : MainCanvas.mainItemCount - 1]);
                            return;
                        }
                        if (this.menuItems[MainCanvas.mainItemCount - 1].isFocused() && (n == 56 || n == -2)) {
                            this.menu.focusChild(this.menuItems[1]);
                            return;
                        }
                        if (this.menuItems[2].isFocused() && (n == 50 || n == -1)) {
                            this.menu.focusChild(this.menuItems[this.menuItems[0].visible ? 0 : 1]);
                            return;
                        }
                    }
                    if (this.busy || this.loading) {
                        return;
                    }
                    // In both branches, -1 on item 6 jumps to item 7, and on the sound row it
                    // moves to whichever auto-start image is visible.
                    if (n == -1) {
                        if (this.menuItems[MainCanvas.mainItemCount].isFocused()) {
                            this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 1]);
                            return;
                        }
                        if (this.menuItems[MainCanvas.mainItemCount + 2].isFocused() || this.menuItems[MainCanvas.mainItemCount + 3].isFocused()) {
                            if (this.menuItems[MainCanvas.mainItemCount + 4].visible) {
                                this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 4]);
                                return;
                            }
                            if (this.menuItems[MainCanvas.mainItemCount + 5].visible) {
                                this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 5]);
                                return;
                            }
                        }
                    }
                    // -2 mirrors the -1 handling: item 7 goes to item 6, and the auto-start row
                    // goes to the visible sound image.
                    if (n == -2) {
                        if (this.menuItems[MainCanvas.mainItemCount + 1].isFocused()) {
                            this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount]);
                            return;
                        }
                        if (this.menuItems[MainCanvas.mainItemCount + 4].isFocused() || this.menuItems[MainCanvas.mainItemCount + 5].isFocused()) {
                            if (this.menuItems[MainCanvas.mainItemCount + 2].visible) {
                                this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 2]);
                                return;
                            }
                            if (this.menuItems[MainCanvas.mainItemCount + 3].visible) {
                                this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 3]);
                                return;
                            }
                        }
                    }
                    // Any key not handled above goes to the panel's own navigation.
                    this.menu.handleKey(n);
                } else {
                    if (this.busy || this.loading) {
                        return;
                    }
                    if (n == -1) {
                        if (this.menuItems[MainCanvas.mainItemCount].isFocused()) {
                            this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 1]);
                            return;
                        }
                        if (this.menuItems[MainCanvas.mainItemCount + 2].isFocused() || this.menuItems[MainCanvas.mainItemCount + 3].isFocused()) {
                            if (this.menuItems[MainCanvas.mainItemCount + 4].visible) {
                                this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 4]);
                                return;
                            }
                            if (this.menuItems[MainCanvas.mainItemCount + 5].visible) {
                                this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 5]);
                                return;
                            }
                        }
                    }
                    if (n == -2) {
                        if (this.menuItems[MainCanvas.mainItemCount + 1].isFocused()) {
                            this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount]);
                            return;
                        }
                        if (this.menuItems[MainCanvas.mainItemCount + 4].isFocused() || this.menuItems[MainCanvas.mainItemCount + 5].isFocused()) {
                            if (this.menuItems[MainCanvas.mainItemCount + 2].visible) {
                                this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 2]);
                                return;
                            }
                            if (this.menuItems[MainCanvas.mainItemCount + 3].visible) {
                                this.menu.focusChild(this.menuItems[MainCanvas.mainItemCount + 3]);
                                return;
                            }
                        }
                    }
                    this.menu.handleKey(n);
                }
            }
        }
    }

    private void onFirePressed() {
        // Grouped as (tableData has at least 11 entries) or (progress is at least 4). When either
        // holds, a tableIndex of at least 16 entries starts authentication; otherwise navigator
        // state 0 is shown. When neither holds, state 9 is shown.
        if (UiHelper.session.tableData != null && UiHelper.session.tableData.length >= 11 || UiHelper.session.progress >= 4) {
            if (UiHelper.session.tableIndex != null && UiHelper.session.tableIndex.length >= 16) {
                world.navigator.startAuth();
            } else {
                world.navigator.state = 0;
                world.navigator.showScreen();
                this.readyToPlay = true;
            }
        } else {
            world.navigator.state = 9;
            world.navigator.showScreen();
            this.readyToPlay = true;
        }
    }

    public void resumeGame() {
        // readyToPlay true with introDone false sends paint to the menu branch; loadingImage is
        // dropped because the loading screen is no longer needed.
        this.readyToPlay = true;
        this.introDone = false;
        this.loadingImage = null;
        world.navigator.state = -1;
        UiHelper.messageBox.hide();
        this.layoutMenu(true);
        // Scrolling is restarted because hideNotify stopped it when this canvas was hidden.
        this.startScrolling();
        world.display.setCurrent(this);
    }
}
