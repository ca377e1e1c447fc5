/*
 * Checks game rules by reading and writing private fields by name through get, set and num,
 * imported from FearlessTest. The methods run in name order on one MIDlet. a_ spends both lives
 * and ends on the leaders list. b_ checks the burst limit, clears stages 9 and 10, and starts
 * stage 10 again from the menu. c_ pauses that running game and calls resolveCollisions by hand.
 * autoMode is turned off once, before any of them.
 */
package com.selrerel.game;

import static com.selrerel.game.FearlessTest.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameCanvas;
import unnamed.Sprite;

/** Rules of play: the burst limit, lives and game over, and the last stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FearlessRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        midlet = startMidlet();
        // The first FIRE leaves the start screen for the menu.
        press((Canvas) current(midlet), Canvas.FIRE);
        shown(midlet.getMenu());
        midlet.autoMode = false;
    }

    @Test
    public void a_deathsCostLivesUntilGameOverAndTheScoreGoesToTheLeaders() throws Exception {
        GameCanvas game = newGame(midlet, 0, 0);
        // the first wave's enemy rams the player, who has one hit and two lives left
        Sprite player = (Sprite) get(game, "player");
        set(game, "lives", Integer.valueOf(2));
        player.offsetY = 1;
        waitFor("player lost", 5000, () -> game.phase == 1);
        assertEquals(1, num(game, "lives"));
        assertFalse(player.visible);
        press(game, Canvas.FIRE);                  // try again
        assertEquals(0, game.phase);
        assertTrue(player.visible);
        // A retry restores the player's offsetY to 3.
        assertEquals(3, player.offsetY);
        assertEquals(5, num(game, "totalScore"));  // the ram scored and was banked

        player.offsetY = 1;
        waitFor("player lost again", 5000, () -> game.phase == 1);
        assertEquals(0, num(game, "lives"));
        press(game, Canvas.FIRE);                  // no life left: the game ends
        shown(midlet.getMenu());
        assertNull(Fearless.getGameOf(midlet));
        // Menu state 2 is the leaders list, where a finished game lands.
        assertEquals(2, num(midlet.getMenu(), "state"));
        assertEquals("0:1 0:2 0:3 0:4 10:1 ", joined(store("hiscores")));
    }

    @Test
    public void b_burstHoldsFourShotsAndStageNineLeadsToTenWhichEndsTheGame() throws Exception {
        // level set to 10 stays after the game and is written to the options store as L=10.
        midlet.level = 10;
        press(midlet.getMenu(), Canvas.FIRE);      // leaders back to the main menu
        // A second argument of 8 gives stageNumber 9, so newGame counts stages from 0.
        GameCanvas game = newGame(midlet, 8, 0);
        assertEquals(9, num(game, "stageNumber"));
        Vector shots = (Vector) get(game, "playerShots");
        for (int i = 0; i < 6; i++) press(game, Canvas.FIRE);
        // Six quick FIRE presses leave only four shots in flight, the burst limit.
        assertEquals(4, shots.size());
        // phase 2 marks a cleared stage, just as phase 1 marks a lost player and 0 running play.
        waitFor("stage 9 cleared", 20000, () -> game.phase == 2);
        press(game, Canvas.FIRE);
        assertEquals(0, game.phase);
        assertEquals(10, num(game, "stageNumber"));
        assertSame(game, Fearless.getGameOf(midlet));

        waitFor("stage 10 cleared", 20000, () -> game.phase == 2);
        // once the HUD is up, its second line ends the game at level 10 (its last pixel row is
        // off screen)
        Font font = (Font) get(game, "hudFont");
        // top lies two font lines above the bottom, y is the second line, and h leaves out its
        // last row; with a 16-pixel font on 320 rows that gives top 288, y 305, h 15, so y+h
        // reaches 320.
        int top = num(game, "screenHeight") - 2 * font.getHeight(), y = top + 1 + font.getHeight(), h = font.getHeight() - 1;
        waitFor("HUD up", 10000, () -> num(game, "hudY") == top);
        Image want = Image.createImage(240, 320);
        Graphics g = want.getGraphics();
        g.setColor(240, 240, 240);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0, 0, 0);
        g.setFont(font);
        // Only a 190-pixel-wide strip of the second line, starting at x 38, is compared against
        // text drawn on the same light background.
        g.drawString("Stage cleared Game overLevel:10", 38, y, Graphics.LEFT | Graphics.TOP);
        int[] a = new int[190 * h], b = new int[190 * h];
        want.getRGB(a, 0, 190, 38, y, 190, h);
        paint(game).getRGB(b, 0, 190, 38, y, 190, h);
        assertArrayEquals(a, b);
        press(game, Canvas.FIRE);
        shown(midlet.getMenu());
        assertNull(Fearless.getGameOf(midlet));
        assertEquals(10, midlet.level);
        assertTrue(joined(store("options")).contains(" L=10 "));

        // ten start labels; the last one starts stage 10
        Canvas menu = midlet.getMenu();
        // If the menu still shows the leaders list, FIRE first returns to the main menu.
        if (num(menu, "state") == 2) press(menu, Canvas.FIRE);
        choose(midlet, 1);
        // LEFT from the first label goes to cursor 9, the tenth label, which starts stage 10.
        press(menu, Canvas.LEFT);
        assertEquals(9, num(menu, "cursor"));
        press(menu, Canvas.FIRE);
        press(menu, Canvas.FIRE);
        waitFor("game shown", 2000, () -> current(midlet) instanceof GameCanvas);
        assertEquals(10, num(current(midlet), "stageNumber"));
    }

    @Test
    public void c_twoShotsOnOneEnemyKillItOnceAndSpareTheNext() throws Exception {
        GameCanvas game = (GameCanvas) current(midlet);
        set(game, "paused", Boolean.TRUE);         // both loops stand still; the pass is run here
        // The sleep lets both loops settle into the pause before the vectors change.
        Thread.sleep(200);
        Vector enemies = (Vector) get(game, "enemies"), shots = (Vector) get(game, "playerShots");
        Sprite player = (Sprite) get(game, "player");
        // The player is moved to (200,280), apart from the sprites placed below.
        player.x = 200;
        player.y = 280;
        Image sheet = Image.createImage(32, 32);
        int[][][] frames = {{{0, 0}}};
        Sprite hit = new Sprite(sheet, frames, 10, 10, 32, 32, new int[] {30, 1, 5, 0, 0}, null, 240, 320);
        Sprite other = new Sprite(sheet, frames, 120, 10, 32, 32, new int[] {30, 1, 5, 0, 0}, null, 240, 320);
        enemies.removeAllElements();
        enemies.addElement(hit);
        enemies.addElement(other);
        shots.removeAllElements();
        for (int i = 0; i < 3; i++) shots.addElement(new Sprite(sheet, frames, 20, 20, 16, 16, new int[] {1, 1, 0, 0, 0}, null, 240, 320));
        int score = num(game, "levelScore");
        // Three shots on one enemy must score 5 only once and remove that enemy, while the second
        // one stays.
        game.resolveCollisions();
        assertEquals(score + 5, num(game, "levelScore"));
        assertFalse(enemies.contains(hit));
        assertTrue(enemies.contains(other));
        set(game, "paused", Boolean.FALSE);
    }
}
