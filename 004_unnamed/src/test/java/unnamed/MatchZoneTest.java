package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The match zone: list, detail, ranking, sign-up with a phone number, and entering the match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchZoneTest {
    static MatchCanvas zone;

    @BeforeClass
    public static void start() throws Exception {
        Midlet.start();
        MainCanvas menu = Midlet.toMainMenu();
        ImageSprite[] items = (ImageSprite[]) Midlet.get(menu, "menuItems");
        Midlet.key(-2); // down from 游戏大厅 to 比赛专区, drawn below it
        assertTrue(items[0].isFocused());
        Midlet.key(-5); // opens the sub-menu
        assertTrue(items[6].isFocused()); // 快速比赛
        Midlet.key(-1); // up wraps to the second entry
        assertTrue(items[7].isFocused()); // 比赛列表
        Midlet.key(-5);
    }

    static String title() throws Exception {
        Object d = Midlet.current();
        return d instanceof DialogCanvas ? (String) Midlet.get(d, "title") : null;
    }

    @Test
    public void a_theListAndTheDetailOfAMatch() throws Exception {
        zone = Midlet.waitFor(MatchCanvas.class);
        Midlet.waitUntil("list", () -> Midlet.get(zone, "matchTitles") != null && title() == null);
        assertEquals("Weekly match", ((String[]) Midlet.get(zone, "matchTitles"))[0]);
        Midlet.key(-5);
        Midlet.waitUntil("detail", () -> (Short) Midlet.get(zone, "sessionId") == 7 && title() == null
            && Midlet.current() == zone); // the id is read first, the items and the screen after it
        assertArrayEquals(new String[] {"进入", "报名", "排行榜", "恢复帐号"}, (String[]) Midlet.get(zone, "menuItems"));
    }

    @Test
    public void b_theRanking() throws Exception {
        Midlet.key(-2);
        Midlet.key(-2);
        Midlet.key(-5); // 排行榜
        Midlet.waitUntil("ranking", () -> "星河斗地主排行榜".equals(title()));
        Midlet.key(-7); // 返回
        Midlet.waitFor(MatchCanvas.class);
    }

    @Test
    public void c_signUpWithAPhoneNumberMakesTheMatchAccount() throws Exception {
        Midlet.key(-2); // 报名
        Midlet.key(-5);
        Midlet.key(-5); // the phone number box
        Midlet.waitFor(TextBox.class).setString("13912345678");
        Midlet.command("确定");
        Midlet.waitFor(MatchCanvas.class);
        Midlet.key(-6); // send
        Midlet.waitUntil("account", () -> "帐号信息".equals(title()));
        assertEquals("m13912345678", UiUtils.config.getSubtitle());
        assertEquals(7, Integer.parseInt(MatchCanvas.lookupMatch("m13912345678")[0]));
    }

    @Test
    public void ca_restoringTheAccountNeedsThePhoneNumberAndTheSecondPassword() throws Exception {
        String second = String.valueOf(Midlet.get(zone, "securityCode"));
        Midlet.key(-7); // 返回: the detail
        Midlet.waitFor(MatchCanvas.class);
        for (int k = 0; k < 3; k++) {
            Midlet.key(-2);
        }
        Midlet.key(-5); // 恢复帐号
        Midlet.key(-2);
        Midlet.key(-2); // past the two restore types to the phone number
        Midlet.key(-5);
        Midlet.waitFor(TextBox.class).setString("13912345678");
        Midlet.command("确定");
        Midlet.waitFor(MatchCanvas.class);
        Midlet.key(-2); // 二级密码
        for (String password : new String[] {"000000", second}) {
            Midlet.key(-5);
            Midlet.waitFor(TextBox.class).setString(password);
            Midlet.command("确定");
            Midlet.waitFor(MatchCanvas.class);
            Midlet.key(-6); // send
            Midlet.waitUntil("answer", () -> "错误".equals(title()) || "帐号信息".equals(title()));
            if (!password.equals(second)) {
                assertEquals("错误", title()); // a wrong second password restores nothing
                Midlet.key(-7);
                Midlet.waitFor(MatchCanvas.class);
            }
        }
        assertEquals("帐号信息", title());
        assertTrue(String.join("", (String[]) Midlet.get(Midlet.current(), "wrappedLines")).contains("已经恢复"));
        assertEquals("m13912345678", UiUtils.config.getSubtitle());
    }

    @Test
    public void d_enteringTheMatchLogsInWithTheMatchAccount() throws Exception {
        Midlet.key(-6); // 进入
        Midlet.waitUntil("notice", () -> "游戏快讯".equals(title()));
        Midlet.key(-7); // the notice after login
        // the match reply sets busy; its status line can be overwritten by the room's greeting,
        // which the first entry writes while the connection runs
        Midlet.waitUntil("logged in", () -> Midlet.world.game != null && title() == null && Midlet.world.busy);
        GameRoomCanvas room = Midlet.world.game;
        assertTrue((Boolean) Midlet.get(room, "quickMatch"));
        assertEquals("m13912345678", Midlet.get(room, "userName"));
    }
}
