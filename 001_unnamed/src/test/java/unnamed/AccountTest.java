package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Registering by hand after the automatic registration, then a reconnection after a subscription check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        Client.toMainMenu();
    }

    @Test
    public void a_aPlayerRegistersByHandAfterTheAutomaticRegistrationAndLogsIn() throws Exception {
        LoginCanvas login = Client.toLogin();
        while ((Integer) Client.get(login, "focusIndex") != 4) {
            Client.key(-2);
        }
        Client.key(-5); // 手动注册, on the connection of the automatic registration
        RulesTest.enter(login, 0, "alice");
        RulesTest.enter(login, 1, "secret");
        RulesTest.enter(login, 2, "Alice");
        Client.key(-6);
        Client.dialog("注册成功");
        assertEquals("alice", UiHelper.session.getPlayerName());
        Client.key(-7);
        Client.waitFor(LoginCanvas.class);
        Client.key(-6);
        Client.dialog("游戏快讯");
        Client.key(-7);
        Client.waitFor(GameRoomCanvas.class);
    }

    @Test
    public void b_aReconnectionAfterTheSubscriptionCheckReturnsOnlyAfterTheCheck() throws Exception {
        GameRoomCanvas room = (GameRoomCanvas) Client.current();
        Client.world.navigator.responded = true; // as after a check at the start (the stand-in refuses every one)
        ImageButton[] buttons = (ImageButton[]) Client.get(room, "menuButtons");
        while (!buttons[4].isFocused()) {
            Client.key(-4);
        }
        Client.key(-5); // 重新连接服务器
        // the check comes first and the return to the room waits for its reply: here "not subscribed"
        Form form = Client.waitFor(Form.class);
        assertEquals("游戏声明", form.getTitle());
        assertEquals(1, UiHelper.pendingState);
    }
}
