/*
 * Drives the community menus of a MIDlet started from community.jad against a CommunityServer that
 * logs each command, rating, nickname and score it receives. Tests run in name order on one shared
 * MIDlet and server, and each hands the next the menu it ends on. Registration in the first test
 * sets nickname BD, which the score test later expects on the online table. Key presses and waits
 * come from ShooterTest's helpers, which act on its static midlet and canvas.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ShooterTest.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import community.CommunityServer;

/** The operator community service against the stand-in server that community.jad names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
    static CommunityServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = CommunityServer.start(18010);
        // Assigning ShooterTest's statics makes its press, menu and choose helpers act on this
        // MIDlet's canvas instead of another one.
        midlet = startMidlet("community.jad");
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Waits first until the server has logged the command, then until menu doneState is up, so an
     * assertion never reads a reply before the screen built from it is shown.
     */
    static void request(String command, int doneState) throws Exception {
        waitFor(command + " sent", () -> server.commands().contains(command));
        menu(doneState);
    }

    @Test
    public void a_unknownUserRegistersANickname() throws Exception {
        menu(19);
        press(RIGHT_SOFT);
        request("LookupUserProp", 502);
        choose(0);
        menu(505);
        // Two presses of 2 then one of 3 type BD, as the next wait checks.
        type(50, 50, 51);
        waitFor("nickname typed", () -> "BD".equals(Enemy.defaultNickname));
        press(LEFT_SOFT);
        request("REGISTERUSER", 507);
        // Both sides must hold the name: the server files it under player1 and the game keeps it
        // as the current nickname.
        assertEquals("BD", server.nickname("player1"));
        assertEquals("BD", Enemy.nickname);
        press(LEFT_SOFT);
        waitFor("title screen", () -> GameCanvas.screenState == 2);
        press(FIVE);
        menu(3);
    }

    @Test
    public void b_onlineScoresAreFetched() throws Exception {
        choose(1);
        menu(511);
        choose(0);
        request("getHighScore", 517); // the server's table is still empty
        assertNull(Enemy.highScoreNames);
        press(RIGHT_SOFT);
        menu(511);
    }

    @Test
    public void c_ratingIsSent() throws Exception {
        choose(1);
        menu(519);
        choose(0);
        // Exactly one rating must reach the server, so a repeated send fails here.
        waitFor("rating sent", () -> server.ratings().length == 1);
        assertEquals("the top mark of this operator's 5-point list", 5, server.ratings()[0]);
        menu(521);
        press(LEFT_SOFT);
        menu(511);
    }

    @Test
    public void d_recommendationListsTheServersGames() throws Exception {
        choose(2);
        request("M7RecommendGame", 524);
        // the stand-in's games.txt, wrapped into lines that keep their spaces
        assertEquals("Gomoku, Mahjong Solitaire and Chinese Chess.", String.join("", (String[]) get(Enemy.class, "altLines")).trim());
    }

    @Test
    public void da_aFreshStoreOffersNoContinueAndNewPlaysAtOnce() throws Exception {
        press(RIGHT_SOFT);
        menu(511);
        press(RIGHT_SOFT);
        menu(3);
        choose(0);
        menu(4);
        // Only two items, because nothing has been saved in this run and so no continue entry is
        // offered.
        assertEquals("New game and level select", 2, get(Enemy.class, "itemCount"));
        choose(0);
        waitFor("playing", () -> GameCanvas.screenState == 5);
    }

    @Test
    public void e_scoreIsSentOnceAfterGameOver() throws Exception {
        type(35, 56, 51, 54, 53); // the debug code 8365 adds 10000 points
        waitFor("points added", () -> Enemy.score >= 10000);
        int score = Enemy.score;
        type(35, 53, 52, 53, 53); // the debug code 5455: a hit beyond full health
        waitFor("down", () -> Enemy.gameState == 5);
        press(RIGHT_SOFT);
        menu(514);
        // Counted over the whole command log, so a second send after game over fails the test.
        assertEquals(1, server.commands().stream().filter("addHighScore"::equals).count());
        assertEquals(java.util.Arrays.asList(score), field(server, "scores"));
        press(LEFT_SOFT);
        menu(517); // then the online table, fetched again
        assertEquals("filed under the player's nickname", "BD", Enemy.highScoreNames[0]);
        assertEquals("the player's own rank", 1, Enemy.highScorePlayerRank);
        press(RIGHT_SOFT);
        menu(3);
    }
}
