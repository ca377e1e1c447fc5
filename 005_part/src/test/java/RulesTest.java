/*
 * Checks single game rules by calling the game's objects directly instead of playing. start
 * launches the headless MIDlet as GameCanvasTest does, then pauses it at once, so the loop cannot
 * move actors while a test sets them up. runUntil resumes the loop only until a condition holds or
 * about 2 s pass, then pauses it again. Tests run in name order and rebuild the screens they need
 * through buildScreen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static GameMIDlet midlet;
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 250 && game == null; i++) {
            Thread.sleep(20);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            game = midlet == null ? null : (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        // The 100 ms sleep gives the loop time to stop after the pause.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(100);
    }

    /**
     * Test b's numbers show where this footprint lies: its diamond runs from the left corner (x,
     * y+18) to a bottom corner 12 to the right and 6 lower, so it is 24 wide and 12 tall.
     */
    static Actor actorAt(int x, int y) {
        Actor a = new Actor(Resources.heroImage, 24, 24, 1, 1);
        a.setShape(0, 18, 24, 24);
        a.moveTo(x, y);
        return a;
    }

    /**
     * Stops the loop again even when the condition never came true; the caller's assertion then
     * fails.
     */
    static void runUntil(java.util.function.BooleanSupplier done) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(10);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(100);
    }

    @Test
    public void a_collisionSidePointsFromTheActorTowardTheTarget() {
        Actor a = actorAt(100, 100);
        assertEquals(7, a.getCollisionSide(actorAt(140, 120))); // target down-right: step (2,1)
        assertEquals(8, a.getCollisionSide(actorAt(60, 120)));
        assertEquals(6, a.getCollisionSide(actorAt(140, 80)));
        assertEquals(5, a.getCollisionSide(actorAt(60, 80)));
        // The targets are 10 and 30 pixels to the right: footprints 24 wide overlap at 10 apart
        // and are clear of each other at 30.
        assertTrue(a.overlapsActor(actorAt(110, 102)));
        assertFalse(a.overlapsActor(actorAt(130, 100)));
    }

    @Test
    public void b_actorMayStraddleTouchingQuadsButNotLeaveThem() {
        SignpostLayer map = new SignpostLayer(1, 1, Resources.floorImage, 16, 16);
        map.addSegment(0, 40, 60, 80);   // (0,40) (40,60) (80,40) (40,20)
        map.addSegment(40, 60, 80, 120); // shares the edge (40,60)-(80,40)
        Actor a = actorAt(50, 34);       // footprint (50,52) (62,58) (74,52) (62,46): first quad
        assertTrue(map.crossesQuad(a));
        a.moveBy(8, 4);                  // across the shared edge
        assertTrue(map.crossesQuad(a));
        // The footprint's left corner is now (0,40), which is the first quad's left corner itself.
        a.moveTo(0, 22);                 // left corner exactly on the border
        assertTrue(map.crossesQuad(a));
        // One 2:1 step further out puts that corner outside both quads.
        a.moveBy(-2, -1);
        assertFalse(map.crossesQuad(a));
    }

    @Test
    public void c_turningMonsterKeepsItsFrameStrip() {
        Actor m = new Actor(Resources.monster5Images[0], 24, 24, 1, 5, 40, 6, 1, 0);
        // Turning to facing 7 swaps the frame strip but must keep the strip's 4 frames.
        game.monsters.applyFrame(m, 7, 2);
        assertEquals(7, m.facing);
        assertEquals(4, m.getFrameCount());
        m.advanceFrame();
        assertEquals(1, m.getFrameIndex());
        Image shown = Image.createImage(96, 24);
        m.paint(shown.getGraphics());
        int[] px = new int[2];
        // Reads x = 23 and 24 on row 0, the last pixel of one 24-pixel frame and the first one
        // past it. A new mutable image starts white.
        shown.getRGB(px, 0, 2, 23, 0, 2, 1);
        assertEquals(0xC83C3C, px[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[1] & 0xFFFFFF); // only the 24-pixel frame is drawn
        // An image with no frame size counts as a single frame.
        assertEquals(1, new Sprite(Resources.rockImage).getFrameCount());
    }

    @Test
    public void ca_aSpriteOfOneWholeImageStepsAndRestartsItsSequence() {
        Sprite rock = new Sprite(Resources.rockImage);
        rock.advanceFrame();
        rock.previousFrame();
        rock.setSequence(null);
        assertEquals(0, rock.getFrameIndex());
    }

    @Test
    public void d_rockHidesWhatIsBehindItAndBlocksOnlyWhenValid() {
        game.buildScreen(101, 40, 142);
        // The rock layer reports blocking for an actor above it and none for one below, since draw
        // order depends on the actor's height.
        assertEquals(1, game.layers.findBlockingLayer(actorAt(92, 96)));  // above the rock: behind it
        assertEquals(0, game.layers.findBlockingLayer(actorAt(92, 150))); // below it: in front
        Actor onRock = actorAt(92, 118);
        assertTrue(game.layers.collidesWith(onRock));
        // These points make layer 0 invalid, and an invalid layer must stop blocking.
        game.layers.getLayer(0).setPoints(0, 28, 28, 48);
        assertFalse(game.layers.getLayer(0).isValid);
        assertFalse(game.layers.collidesWith(onRock));
    }

    @Test
    public void e_guardiansOpenSignpostsAndTheLastOneEndsTheGame() throws Exception {
        // Striking the type-6 guardian on screen 109 must set signpost 57 to 5 once only one
        // monster is left.
        game.buildScreen(109, 224, 100);
        game.monsters.findByType(6).state = 4;
        runUntil(() -> game.monsters.getCount() == 1);
        assertEquals(5, GameCanvas.stageMap.getSignpostValue(57));

        game.buildScreen(104, 156, 154);
        assertTrue(game.enabled);
        assertEquals(0, GameCanvas.stageMap.getSignpostValue(53));
        // Killing the last type-7 monster on screen 104 disables the game and sets signposts 55
        // and 53 as well.
        game.monsters.findByType(7).state = 4;
        runUntil(() -> game.monsters.getCount() == 0);
        assertFalse(game.enabled);
        assertEquals(8, GameCanvas.stageMap.getSignpostValue(55));
        assertEquals(6, GameCanvas.stageMap.getSignpostValue(53));
        assertEquals(5, GameCanvas.stageMap.getSignpostValue(57));

        game.hero.moveTo(364, 40); // onto signpost 53
        runUntil(() -> GameCanvas.screenId == 106);
        assertEquals(106, GameCanvas.screenId);
        game.monsters.findByType(7).state = 4;
        // Beating screen 106's guardian reaches stage 4, and the saved record is gone.
        runUntil(() -> game.stage == 4);
        assertEquals(4, game.stage);
        String[] stores = RecordStore.listRecordStores();
        // MIDP returns null from listRecordStores when no store exists, so both null and a list
        // without the name pass.
        assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("ghostRecord"));
    }
}
