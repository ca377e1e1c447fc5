/*
 * Walks through the portal shell in a single MIDlet session: menu, help, the sound toggle, the
 * free-play notice, registration, login, matching, exit and the order form. Name ordering is
 * forced because each method starts on the screen the previous one left, so a method run alone
 * begins in the wrong place. The emulator and server start once in @BeforeClass and are shared
 * through Midlet's statics.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The portal shell: menu, help, sound, free play, register, login, lobby, users, order form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once, so all methods share one emulator, one record store and one server.
        Midlet.start();
    }

    @Test
    public void a_startShowsTheMainMenu() throws Exception {
        MenuScreen menu = Midlet.waitFor(MenuScreen.class);
        assertEquals(0, menu.selectedIndex);
    }

    @Test
    public void b_helpOpensAndReturns() throws Exception {
        // From the first entry asserted in a_, these keys reach the help entry and open it.
        Midlet.key(-2);
        Midlet.key(-2);
        Midlet.key(-5);
        MessageBox box = Midlet.waitFor(MessageBox.class);
        assertEquals("帮助", box.title);
        assertTrue(box.text.indexOf("游戏规则") >= 0);
        Midlet.key(-5);
        // Returning to the menu leaves the cursor on help, the position the sound test starts
        // from.
        Midlet.waitFor(MenuScreen.class);
    }

    @Test
    public void c_soundItemTogglesSound() throws Exception {
        // The static flag is read first so the toggle is checked against whatever state earlier
        // steps left.
        boolean before = MenuScreen.soundOn;
        Midlet.key(-1);
        Midlet.key(-5);
        assertEquals(!before, MenuScreen.soundOn);
        Midlet.key(-5);
        assertEquals(before, MenuScreen.soundOn);
        // Moves the cursor back to the first entry, so d_ reaches free play with a single confirm,
        // as toLobby does on a fresh menu.
        Midlet.key(-1);
    }

    @Test
    public void d_freePlayNoticeLeadsToLogin() throws Exception {
        Midlet.key(-5);
        Form notice = Midlet.waitFor(Form.class);
        // The in-memory store starts empty, so the notice shows three plays left, and entering
        // raises playCount to 1.
        assertTrue(Midlet.text(notice).indexOf("还有3次") >= 0);
        Midlet.command("进入");
        Midlet.waitFor(Hud.class);
        assertEquals(1, Globals.settings.playCount);
    }

    @Test
    public void e_registerFillsAServerAccount() throws Exception {
        Hud hud = Midlet.waitFor(Hud.class);
        Midlet.command("注册");
        MessageBox box = Midlet.waitFor(MessageBox.class);
        assertEquals("注册成功", box.title);
        Midlet.key(-5);
        Midlet.waitFor(Hud.class);
        // The Hud instance from before the dialog is still the one shown, so its fields hold the
        // account and password that registration filled in.
        assertTrue(hud.accountField.getString().startsWith("u"));
        assertEquals("123456", hud.passwordField.getString());
    }

    @Test
    public void f_loginShowsTheLobby() throws Exception {
        Hud hud = Midlet.waitFor(Hud.class);
        String account = hud.accountField.getString();
        Midlet.command("登录");
        GameSession session = Midlet.waitFor(GameSession.class);
        // The account read before login has to show up in the status text, and this is polled
        // together with loggedIn.
        Midlet.waitUntil("logged in, the account in the status", () -> session.loggedIn && session.status.getText().indexOf(account) >= 0);
        assertNotNull(Globals.settings.saveData);
    }

    @Test
    public void g_matchSeatsAtATableAndListsTheUsers() throws Exception {
        GameSession session = Midlet.waitFor(GameSession.class);
        Midlet.command("匹配");
        Midlet.waitUntil("seated", () -> session.seated);
        // A table the player has just sat at alone lists exactly one user, the player's own
        // account.
        assertEquals(1, session.users.length);
        assertEquals(session.account, session.users[0].account);
        Midlet.command("用户");
        Midlet.waitUntil("user list", () -> "用户列表".equals(Midlet.current().getTitle()));
        Form list = (Form) Midlet.current();
        assertTrue(Midlet.text(list).indexOf(session.account) >= 0);
        Midlet.command("返回");
        Midlet.waitFor(GameSession.class);
    }

    @Test
    public void h_exitFromTheLobbyReturnsToTheMenu() throws Exception {
        Midlet.command("退出");
        Midlet.waitFor(MenuScreen.class);
        // Leaving the lobby clears the MIDlet's session reference.
        assertNull(Midlet.world.session);
    }

    @Test
    public void i_withoutFreePlaysTheOrderFormStaysUnpaid() throws Exception {
        // Setting playCount to the limit uses up the free plays, so confirming on the menu opens
        // the order form instead of the notice.
        Globals.settings.playCount = SceneLoader.FREE_PLAYS;
        Midlet.key(-5);
        // Every step polls the loader state together with the title; the state goes 0, 5, 2 as the
        // order form, the pay options and the failure screen appear.
        Midlet.waitUntil("order form 游戏声明", () -> Midlet.world.loader.state == 0 && "游戏声明".equals(Midlet.current().getTitle()));
        Midlet.command("订购");
        Midlet.waitUntil("pay options", () -> Midlet.world.loader.state == 5 && "订购方式选择".equals(Midlet.current().getTitle()));
        Midlet.command("购买");
        Midlet.waitUntil("send failed", () -> Midlet.world.loader.state == 2 && "发送失败".equals(Midlet.current().getTitle()));
        assertTrue(Midlet.text((Form) Midlet.current()).indexOf("失败") >= 0);
    }
}
