/*
 * Extends the base game screen with a purchase-help pager, a purchase result screen and a
 * recommend-to-a-friend flow, all driven by extra screen states 20 to 23. Key presses on the
 * recommend or buy menu entries switch state, and setState then builds what that state needs, such
 * as a new FriendForm or wrapped help pages. A purchase runs smsSession.purchase on a background
 * thread and ends in STATE_RESULT. A sent friend form is handed to runSend on another thread.
 * musicSetting is used throughout as the count of purchase messages already sent, measured against
 * totalSms.
 */
package trunk;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameScreen2 {

    final int STATE_FRIEND = 20;
    final int STATE_BUY_HELP = 21;
    final int STATE_SENDING = 22;
    final int STATE_RESULT = 23;
    FriendForm friendForm = null;
    int price;
    int totalSms; // 总共需要
    String channelId;
    /**
     * Help text per page. Page 0 is rewritten with the price each time the help state is entered.
     */
    String[][] pages;
    int pageCount;
    int pageIndex;
    Vector[] pageLines;
    /**
     * For each page, [0] is the wrapped line count and [1] is the first visible line.
     */
    int[][] pageScroll;
    boolean success;
    String successText;
    String resultText;
    Vector resultLines;
    /**
     * Same layout as pageScroll, but for the failure text.
     */
    int[] resultScroll;
    SmsSession smsSession;

    public GameScreen(MyMIDlet midlet) {
        super(midlet);

        price = 6;
        totalSms = 4;
        channelId = "";
        successText = "成功购买，您可以玩全部900局";
        resultText = "";
        resultLines = new Vector();
        resultScroll = new int[2];

        smsSession = new SmsSession(this);

        initData();
    }

    public void startGame() {
        super.startGame();
    }

    public void initData() {
        saveFailed = true;
        listStyle = "word";
        splashName1 = "";
        splashName2 = "huoniao";
        splashName3 = "";
        creditLines = new String[]{
                    "制作：示例工作室", "运营：样例公司", "客服：000-00000000", "邮箱：game@studio.example"};


        channelId = "se_nokia";

        // Five pages; page 0 holds a placeholder until setState fills it.
        pages = new String[5][0];
        pages[0] = new String[]{""};
        pages[1] = new String[]{"  每个游戏都有一些使用功能权限上的限制，如互联网访问权限、发送接收短信权限、自动启动权限等。索爱手机在<更多--权限>菜单中，诺基亚手机在<程序管理--选项--设置>中；"};
        pages[2] = new String[]{"  有的手机发送短信前可能会提示是否允许应用程序发送接收短信，请选择‘是’。在索爱的手机中，如果选择‘否’会关闭本游戏发送短信的权限，再次尝试发送购买短信时无法出现提示信息。此时请退出游戏，在<更多--权限--信息功能>菜单项中选择‘每次询问’，其它手机也可能会出现类似情况，请您自行设置；"};
        pages[3] = new String[]{"  如果无法打开游戏发送短信的权限，也可以将游戏删除后重新安装；"};
        pages[4] = new String[]{"  成功付费后如果删除再安装则需要重新购买；"};

        mainMenuItems = new String[]{
                    "开始游戏", "游戏帮助", "关于", "设置", "退出游戏",
                    "继续游戏", "重新开始",
                    "推荐给好友", "购买游戏"
                };
        // The trial and full orders differ only by the trailing 8 (buy). Position 5 here and
        // position 6 in resumeOrder hold item 7. Positions 6 and 7 hold item 8. These match the
        // selections that keyPressed tests.
        mainMenuOrderTrial = new int[]{
                    0, 1, 2, 3, 4,
                    7
                };
        mainMenuOrder = new int[]{
                    0, 1, 2, 3, 4,
                    7, 8
                };
        resumeOrderTrial = new int[]{
                    5, 1, 6, 2, 3, 4,
                    7
                };
        resumeOrder = new int[]{
                    5, 1, 6, 2, 3, 4,
                    7, 8
                };

    }

    public void setState(int i) {
        // The base class updates screenState first, and the checks below read the new value.
        super.setState(i);
        if (screenState == STATE_FRIEND) {
            // A fresh form is built each time, so earlier input is not kept.
            friendForm = new FriendForm(midlet, this);
            Display.getDisplay(midlet).setCurrent(friendForm);
        } else if (screenState == STATE_BUY_HELP) {
            // Example: with price 6, totalSms 4 and musicSetting 1, the text says 1 message was
            // sent and 3 remain to send.
            pages[0][0] = "  本游戏资费" + price + "元，终身畅玩，需要通过短信付费，每条短信1.5元。付费前只能玩30局,"
                    + "付费后可以玩全部900局，已经发送" + musicSetting + "条，点击购买后还需发送" +
                    (totalSms - musicSetting) + "条短信";
            // Rebuilt on every entry because page 0's text, and so its line count, changes.
            buildPages();
            pageIndex = 0;
            for (int j = 0; j < pageCount; j++) {
                pageScroll[j][1] = 0;
            }
        } else if (screenState == STATE_RESULT) {
            // On success, paint draws successText directly, so no lines are built.
            if (!success) {
                resultText = "未能成功购买，您只能玩30局。已经发送" + musicSetting + "条，还需发送"
                        + (totalSms - musicSetting) + "条。失败原因：1.非中国移动用户;2.电话卡已经过期;3.余额不足;4.网络故障；5.用户取消;6.发送短信权限被关闭;7.其它";
                buildResult();
            }
        }

    }

    public void setSuccess(boolean flag) {
        success = flag;
        if (flag) {
            // Only a successful purchase writes the save record.
            writeSaveRecord(0);
        }
    }

    /**
     * Wraps each page into fixed-width lines by cutting every charsPerLine characters, with any
     * remainder as a last line; for example, 25 characters at 10 per line give lines of 10, 10 and
     * 5. If a page then needs more than visibleLines - 1 lines, it is rewrapped at
     * charsPerLineShort. An empty string yields no lines.
     */
    public void buildPages() {
        pageCount = pages.length;
        pageLines = new Vector[pageCount];
        pageScroll = new int[pageCount][2];
        for (int j = 0; j < pageCount; j++) {
            pageLines[j] = new Vector();
            for (int l = 0; l < pages[j].length; l++) {
                int m = pages[j][l].length() / charsPerLine;
                for (int n = 0; n < m; n++) {
                    pageLines[j].addElement(pages[j][l].substring(n * charsPerLine, (n + 1) * charsPerLine));
                }
                if (pages[j][l].length() % charsPerLine != 0) {
                    pageLines[j].addElement(pages[j][l].substring(m * charsPerLine, pages[j][l].length()));
                }
            }
            if (pageLines[j].size() > visibleLines - 1) {
                pageLines[j].removeAllElements();
                for (int l = 0; l < pages[j].length; l++) {
                    int m = pages[j][l].length() / charsPerLineShort;
                    for (int n = 0; n < m; n++) {
                        pageLines[j].addElement(pages[j][l].substring(n * charsPerLineShort, (n + 1) * charsPerLineShort));
                    }
                    if (pages[j][l].length() % charsPerLineShort != 0) {
                        pageLines[j].addElement(pages[j][l].substring(m * charsPerLineShort, pages[j][l].length()));
                    }
                }
            }
            // The line count is kept for scroll limits; setState resets the offset in [1].
            pageScroll[j][0] = pageLines[j].size();
        }
    }

    /**
     * Uses the same two-pass wrapping as buildPages on the single failure text, and also resets
     * the scroll offset to the top.
     */
    public void buildResult() {
        resultLines.removeAllElements();
        int j = resultText.length() / charsPerLine;
        for (int l = 0; l < j; l++) {
            resultLines.addElement(resultText.substring(l * charsPerLine, (l + 1) * charsPerLine));
        }
        if (resultText.length() % charsPerLine != 0) {
            resultLines.addElement(resultText.substring(j * charsPerLine, resultText.length()));
        }
        if (resultLines.size() > visibleLines - 1) {
            resultLines.removeAllElements();
            int m = resultText.length() / charsPerLineShort;
            for (int n = 0; n < m; n++) {
                resultLines.addElement(resultText.substring(n * charsPerLineShort, (n + 1) * charsPerLineShort));
            }
            if (resultText.length() % charsPerLineShort != 0) {
                resultLines.addElement(resultText.substring(m * charsPerLineShort, resultText.length()));
            }
        }
        resultScroll[0] = resultLines.size();
        resultScroll[1] = 0;
    }

    public void keyPressed(int i) {
        // Select on position 5 of the main menu or position 6 of the resume menu opens the friend
        // form. The next branch uses positions 6 and 7 for purchase help.
        if (screenState == 4 && (i == keyOkCode || i == keyOkAltCode || i == key5) && mainMenuSelection == 5
                || screenState == 5 && (i == keyOkCode || i == keyOkAltCode || i == key5) && resumeMenuSelection == 6) {
            setState(STATE_FRIEND);
        } else if (screenState == 4 && (i == keyOkCode || i == keyOkAltCode || i == key5) && mainMenuSelection == 6
                || screenState == 5 && (i == keyOkCode || i == keyOkAltCode || i == key5) && resumeMenuSelection == 7) {
            setState(STATE_BUY_HELP);
        } else if (screenState == STATE_BUY_HELP) {
            if (i == keyOkCode || i == keyOkAltCode) {
                // The purchase runs on its own thread so key handling returns at once.
                // finishPurchase switches to STATE_RESULT when it is done.
                new Thread() {

                    public void run() {
                        finishPurchase();
                    }
                }.start();
            } else if (i == keyCancelCode || i == key5) {
                // 4 and 5 are the main and resume menu states tested at the top of this method.
                setState((returnToResume ? 5 : 4));
            } else if (i == keyLeftCode || i == key4) {
                pageIndex--;
                if (pageIndex < 0) {
                    // Left and right wrap around the pages.
                    pageIndex = pageCount - 1;
                }
                repaint();
            } else if (i == keyRightCode || i == key6) {
                pageIndex++;
                if (pageIndex == pageCount) {
                    pageIndex = 0;
                }
                repaint();
            } else if (i == keyUpCode || i == key2) {
                if (pageScroll[pageIndex][1] > 0) {
                    pageScroll[pageIndex][1]--;
                }
                repaint();
            } else if (i == keyDownCode || i == key8) {
                // The window shows visibleLines - 1 lines; for example, 12 lines with visibleLines
                // 6 allow offsets 0 to 7.
                if (pageScroll[pageIndex][1] + (visibleLines - 1) < pageScroll[pageIndex][0]) {
                    pageScroll[pageIndex][1]++;
                }
                repaint();
            }
        } else if (screenState == STATE_RESULT) {
            if (i == keyOkCode || i == keyOkAltCode || i == keyCancelCode || i == key5) {
                setState((returnToResume ? 5 : 4));
                if (introShown) {
                    if (returnToResume) {
                        resumeMenuSelection = 0;
                    } else {
                        mainMenuSelection = 0;
                    }
                }
            } else if (i == keyUpCode || i == key2) {
                if (resultScroll[1] > 0) {
                    resultScroll[1]--;
                }
                repaint();
            } else if (i == keyDownCode || i == key8) {
                if (resultScroll[1] + (visibleLines - 1) < resultScroll[0]) {
                    resultScroll[1]++;
                }
                repaint();
            }
        } else {
            super.keyPressed(i);
        }
    }

    public void keyReleased(int i) {
        super.keyReleased(i);
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(textColor);
        if (screenState == STATE_BUY_HELP) {
            paintHelp(g);
        } else if (screenState == STATE_SENDING) {
            drawPanelBackground(g, 2);
            g.setColor(textColor);
            // Counts up from musicSetting; for example, with 2 sent it shows message number 3
            // being sent.
            drawWrappedText(g, "已经发送" + musicSetting + "条，正在发送第" + (musicSetting + 1) + "条，请稍等...",
                    textLeft, contentTop + tileHeight + 4);
        } else if (screenState == STATE_RESULT) {
            drawPanelBackground(g, 4);
            drawHelpHeader(g, "购买结果", 1, 0);
            g.setColor(textColor);
            if (success) {
                drawWrappedText(g, successText, textLeft, rowTops[2] + tileHeight + 4);
            } else {
                // Draws lines starting at the offset, at most visibleLines - 1 of them, clamped to
                // the list size.
                drawScrollList(g, resultLines, resultScroll[1], Math.min(resultLines.size(), resultScroll[1] + (visibleLines - 1)),
                        resultScroll[0], true);
            }
            drawSoftKeys(g, "确定", "返回");
        } else {
            super.paint(g);
        }
    }

    public void paintHelp(Graphics g) {
        drawPanelBackground(g, 4);
        drawHelpHeader(g, "购买帮助 ", pageCount, pageIndex);
        drawScrollList(g, pageLines[pageIndex], pageScroll[pageIndex][1],
                Math.min(pageLines[pageIndex].size(), pageScroll[pageIndex][1] + (visibleLines - 1)),
                pageScroll[pageIndex][0], true);
        drawSoftKeys(g, "购买", "返回");

    }

    final void runSend() {
        System.out.println("in run");
        // This reads the form's fields, so friendForm is cleared only after the call.
        int i = SmsSender.send(friendForm.nicknameField.getString(),
                friendForm.phoneField.getString(), smsSession.getChannel());
        // Result codes 0 to 3 are only logged; none of them is shown to the user.
        switch (i) {
            case 2:
                System.out.println("send SEND_USERCANCEL");
                break;
            case 0:
                System.out.println("send SEND_SUCCESS");
                break;
            case 1:
                System.out.println("send SEND_FAIL");
                break;
            case 3:
                System.out.println("send SEND_NOREC");
                break;
            default:
                break;
        }

        System.out.println("GS_SENDTELLFRIEND  finish");
        friendForm = null;
        repaint();
    }

    public void finishFriendForm() {
        // Called by FriendForm after it has set status. Only a sent form keeps friendForm alive
        // for the sending thread.
        if (friendForm.status == friendForm.STATUS_SENT) {
            repaint();
            new Thread() {
                public void run() {
                    runSend();
                }
            }.start();
        } else {
            System.out.println("back");
            friendForm = null;
        }
    }

    public void finishPurchase() {
        // Runs on the thread started in keyPressed. The result is stored before the state change,
        // so setState can see it.
        setSuccess(smsSession.purchase());
        setState(STATE_RESULT);
    }
}
