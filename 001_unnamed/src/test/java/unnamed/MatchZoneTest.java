/*
 * Drives the running client through the tournament zone with simulated key presses and checks
 * screen state read by field name through Client.get. The tests run in name order and share the
 * MatchCanvas captured in the first test, so each starts on the screen the previous one left: the
 * match list, then detail and ranking, then sign-up and entering a game room. The last test builds
 * a fresh MatchCanvas to check that the match name saved earlier is read back.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tournament zone: match list, detail, ranking, sign-up with a phone number, entering the match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchZoneTest {
    /**
     * Set by a_matchListFromTheSubmenu and reused by every later test, which therefore depend on
     * that test having run first.
     */
    static MatchCanvas zone;

    /**
     * Starts the client once for the whole class and moves it to the main menu; every test works
     * on that single running instance.
     */
    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        Client.toMainMenu();
    }

    @Test
    public void a_matchListFromTheSubmenu() throws Exception {
        Client.key(-2); // item 0, 比赛专区
        Client.key(-5);
        Client.key(-1); // from 快速比赛 to 比赛列表
        Client.key(-6);
        // The names are polled rather than read at once, waiting until exactly one entry is
        // present before its text is checked.
        zone = Client.waitFor(MatchCanvas.class);
        Client.waitUntil("list", new Client.Check() {
            public boolean ok() throws Exception {
                String[] names = (String[]) Client.get(zone, "matchNames");
                return names != null && names.length == 1;
            }
        });
        assertEquals("Weekly match", ((String[]) Client.get(zone, "matchNames"))[0]);
    }

    @Test
    public void b_detailThenRanking() throws Exception {
        Client.key(-5);
        Client.waitUntil("detail", new Client.Check() {
            public boolean ok() throws Exception {
                String[] items = (String[]) Client.get(zone, "menuItems");
                return items != null && items.length == 4 && Client.current() == zone; // shown after the items
            }
        });
        Client.key(-2);
        Client.key(-2);
        Client.key(-5); // 排行榜
        // The ranking shows as a ReconnectCanvas titled 三打一排行榜, and its first wrapped line is
        // expected to mention the champion.
        ReconnectCanvas ranking = Client.dialog("三打一排行榜");
        String[] lines = (String[]) Client.get(ranking, "wrappedLines");
        assertTrue(lines[0].contains("champion"));
        Client.key(-7);
        // Key -7 closes the ranking, and assertSame requires the very same MatchCanvas instance to
        // come back, not a new one.
        assertSame(zone, Client.waitFor(MatchCanvas.class));
    }

    @Test
    public void c_signUpWithAPhoneNumberThenEnterTheMatch() throws Exception {
        Client.key(-2); // 报名
        Client.key(-5);
        Client.key(-5); // the phone number box
        // The number is set directly on the TextBox and confirmed with the 确定 command instead of
        // being typed with keys.
        TextBox box = Client.waitFor(TextBox.class);
        box.setString("13912345678");
        Client.command("确定");
        Client.waitFor(MatchCanvas.class);
        Client.key(-6);
        Client.dialog("帐号信息");
        // After sign-up the number is stored by MatchCanvas, and the session nickname becomes the
        // number prefixed with m, decoded from its UTF-16 bytes.
        assertEquals("13912345678", MatchCanvas.loadStoredPhone());
        assertEquals("m13912345678", UiHelper.fromUtf16Bytes(UiHelper.session.nickname, 0, UiHelper.session.nickname.length));
        Client.key(-6); // 进入
        // The 游戏快讯 notice can be current while polling; the check dismisses it with -7 whenever it
        // shows and keeps polling until a GameRoomCanvas is current.
        Client.waitUntil("room", new Client.Check() {
            public boolean ok() throws Exception {
                Displayable d = Client.current();
                if (d instanceof ReconnectCanvas && "游戏快讯".equals(Client.get(d, "title"))) {
                    Client.key(-7); // the notice after login
                }
                return d instanceof GameRoomCanvas;
            }
        });
        final GameRoomCanvas room = (GameRoomCanvas) Client.current();
        // The room is searching right after entering; the server name Local is then polled as the
        // sign that the login finished.
        assertTrue(room.m_bSearching);
        Client.waitUntil("logged in", new Client.Check() {
            public boolean ok() throws Exception {
                return "Local".equals(Client.get(room, "serverName"));
            }
        });
    }

    @Test
    public void d_theSavedMatchNameReadsBackWhenTheZoneOpensAgain() throws Exception {
        // Built directly instead of reached by keys, so it reads the stored match names the way
        // the zone does when it opens.
        MatchCanvas again = new MatchCanvas(Client.world);
        assertEquals("Weekly match", ((String[]) Client.get(again, "savedMatchNames"))[0]);
    }
}
