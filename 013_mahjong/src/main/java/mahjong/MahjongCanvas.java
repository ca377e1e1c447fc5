/*
 * Runs a mahjong game on a canvas whose screen is picked by one static state integer, starting at
 * STATE_LOGO from the static initializer. The constructor loads 67 sprite images, creates the
 * shared GameScreen model and MahjongTable session, and seeds the wall. On each frame paintState
 * draws the screen for the current state, and a few states move themselves on (STATE_SOUND to
 * STATE_HELP, STATE_LOGO after its timeout). keyPressed sends each key to a handler chosen by
 * state, and that handler changes state and the fields of model and session. Because state,
 * sprites, model and session are static, every instance shares them.
 */
package mahjong;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MahjongCanvas extends GameLoopCanvas
{
    /**
     * Screen codes kept in state. Values 1, 2, 6, 7, 8 and 9 have no case in paintState or
     * keyPressed here, so while state holds one of them the default branches draw nothing and
     * ignore keys.
     */
    public static final int STATE_TABLE = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_OPTIONS = 2;
    public static final int STATE_HELP = 3;
    public static final int STATE_TITLE_SCREEN = 4;
    public static final int STATE_LOAD = 5;
    public static final int STATE_PLAY = 6;
    public static final int STATE_PAUSE = 7;
    public static final int STATE_RESULT = 8;
    public static final int STATE_INTRO = 9;
    public static final int STATE_ROUND = 10;
    public static final int STATE_DRAW = 11;
    public static final int STATE_CHOW_CHOICE = 12;
    public static final int STATE_PONG = 13;
    public static final int STATE_KONG = 14;
    public static final int STATE_CHOW = 15;
    public static final int STATE_WIN = 16;
    public static final int STATE_SELF_PICK = 17;
    public static final int STATE_CONFIRM = 18;
    public static final int STATE_TIMEOUT = 19;
    public static final int STATE_SOUND = 20;
    public static final int STATE_INSTRUCTIONS = 21;
    public static final int STATE_LOGO = 22;
    public static final int STATE_OPPONENT_SELECT = 23;
    /**
     * Length of sprites; loadImages fills indices 0 through 66, so this must match the number of
     * setImage calls.
     */
    private static final int SPRITE_COUNT = 67;
    /**
     * Passed with startTiles as the first argument of session.shuffleWallFirst in the constructor.
     */
    private static final int INITIAL_TILES = 50;
    /**
     * Static table of images filled by loadImages; each entry's frame size is set to its whole
     * image, so each sprite is a single frame.
     */
    public static SpriteFrame[] sprites;
    /**
     * Current screen code, read by paintState and keyPressed and written by the key handlers, by
     * the STATE_LOGO timeout and by STATE_SOUND's paint; it starts at 22 (STATE_LOGO).
     */
    public static int state;
    public static boolean running;
    /**
     * Created in the constructor; paintState and the handlers dereference model and session
     * without checks, so a MahjongCanvas must be built before any paint or key event reaches them.
     */
    public static GameScreen model;
    public static MahjongTable session;
    /**
     * Flips on every keyReleased, so the release branches alternate between calling getGameAction
     * and only clearing the flag.
     */
    private boolean keyHandled;
    /**
     * Set to true while keyPressed dispatches to a handler and cleared right after, whether or not
     * a handler ran.
     */
    private boolean keyBusy = false;
    private int frameFlag;
    /**
     * Set when the canvas is constructed; the STATE_LOGO timeout is measured from here, so
     * image loading time counts toward the ten seconds.
     */
    public long startTime = System.currentTimeMillis();

    /**
     * Builds the shared game: sprites are loaded first, then the model and session are created,
     * the wall is shuffled with a fixed start list, and the lights are set.
     */
    public MahjongCanvas()
    {
        // Thirteen tile codes passed to shuffleWallFirst together with INITIAL_TILES.
        int[] startTiles = {90, 90, 90, 92, 92, 92, 94, 94, 96, 96, 1, 2, 3};
        this.loadImages();
        model = new GameScreen();
        session = new MahjongTable();
        session.shuffleWallFirst(INITIAL_TILES, startTiles);
        // Nokia UI API call that sets light 0 to level 100.
        DeviceControl.setLights(0, 100);
    }

    /**
     * Allocates all SPRITE_COUNT frames, loads each from a resource path with Image.createImage,
     * then sizes each frame to its image. It returns true on success; any exception, such as a
     * missing resource, prints its stack trace and returns false, and the sprites from that point
     * on may have no image.
     */
    private boolean loadImages()
    {
        SpriteFrame goodImage;
        // Serves as the loop index for both loops and then as the success flag that is returned.
        int goodImageStatus;

        try
        {
            // Every slot gets a SpriteFrame before any image is set, so the indexed setImage calls
            // below never meet a null entry.
            sprites = new SpriteFrame[SPRITE_COUNT];
            for (goodImageStatus = 0; goodImageStatus < SPRITE_COUNT; goodImageStatus += 1)
            {
                sprites[goodImageStatus] = new SpriteFrame();
            }

            sprites[0].setImage(Image.createImage("/mahjong/res/1man.png"));
            sprites[1].setImage(Image.createImage("/mahjong/res/1man.png"));
            sprites[2].setImage(Image.createImage("/mahjong/res/1man.png"));
            sprites[3].setImage(Image.createImage("/mahjong/res/1man.png"));
            sprites[4].setImage(Image.createImage("/mahjong/res/1man.png"));
            sprites[5].setImage(Image.createImage("/mahjong/res/1man.png"));
            sprites[6].setImage(Image.createImage("/mahjong/res/1man.png"));
            sprites[7].setImage(Image.createImage("/mahjong/res/2man.png"));
            sprites[8].setImage(Image.createImage("/mahjong/res/3man.png"));
            sprites[9].setImage(Image.createImage("/mahjong/res/4man.png"));
            sprites[10].setImage(Image.createImage("/mahjong/res/5man.png"));
            sprites[11].setImage(Image.createImage("/mahjong/res/6man.png"));
            sprites[12].setImage(Image.createImage("/mahjong/res/7man.png"));
            sprites[13].setImage(Image.createImage("/mahjong/res/8man.png"));
            sprites[14].setImage(Image.createImage("/mahjong/res/9man.png"));
            sprites[15].setImage(Image.createImage("/mahjong/res/opening.png"));
            sprites[16].setImage(Image.createImage("/mahjong/res/boy-body.png"));
            sprites[17].setImage(Image.createImage("/mahjong/res/boy-common.png"));
            sprites[18].setImage(Image.createImage("/mahjong/res/boy-excite.png"));
            sprites[19].setImage(Image.createImage("/mahjong/res/boy-happy.png"));
            sprites[20].setImage(Image.createImage("/mahjong/res/boy-sad.png"));
            sprites[21].setImage(Image.createImage("/mahjong/res/white.png"));
            sprites[22].setImage(Image.createImage("/mahjong/res/boardedge02.png"));
            sprites[23].setImage(Image.createImage("/mahjong/res/up_edge.png"));
            sprites[24].setImage(Image.createImage("/mahjong/res/down_edge.png"));
            sprites[25].setImage(Image.createImage("/mahjong/res/mahjongcenter_brown.png"));
            sprites[26].setImage(Image.createImage("/mahjong/res/arrow.png"));
            sprites[27].setImage(Image.createImage("/mahjong/res/tong01-bg.png"));
            sprites[28].setImage(Image.createImage("/mahjong/res/girl-body.png"));
            sprites[29].setImage(Image.createImage("/mahjong/res/girl-common.png"));
            sprites[30].setImage(Image.createImage("/mahjong/res/tong-hand1.png"));
            sprites[31].setImage(Image.createImage("/mahjong/res/girl-excit.png"));
            sprites[32].setImage(Image.createImage("/mahjong/res/girl-happy.png"));
            sprites[33].setImage(Image.createImage("/mahjong/res/girl-sad.png"));
            sprites[34].setImage(Image.createImage("/mahjong/res/mahjongback.png"));
            sprites[35].setImage(Image.createImage("/mahjong/res/bamboo1.png"));
            sprites[36].setImage(Image.createImage("/mahjong/res/bamboo2.png"));
            sprites[37].setImage(Image.createImage("/mahjong/res/bamboo3.png"));
            sprites[38].setImage(Image.createImage("/mahjong/res/bamboo4.png"));
            sprites[39].setImage(Image.createImage("/mahjong/res/bamboo5.png"));
            sprites[40].setImage(Image.createImage("/mahjong/res/bamboo6.png"));
            sprites[41].setImage(Image.createImage("/mahjong/res/bamboo7.png"));
            sprites[42].setImage(Image.createImage("/mahjong/res/bamboo8.png"));
            sprites[43].setImage(Image.createImage("/mahjong/res/bamboo9.png"));
            sprites[44].setImage(Image.createImage("/mahjong/res/ball1.png"));
            sprites[45].setImage(Image.createImage("/mahjong/res/ball2.png"));
            sprites[46].setImage(Image.createImage("/mahjong/res/ball3.png"));
            sprites[47].setImage(Image.createImage("/mahjong/res/ball4.png"));
            sprites[48].setImage(Image.createImage("/mahjong/res/ball5.png"));
            sprites[49].setImage(Image.createImage("/mahjong/res/ball6.png"));
            sprites[50].setImage(Image.createImage("/mahjong/res/ball7.png"));
            sprites[51].setImage(Image.createImage("/mahjong/res/ball8.png"));
            sprites[52].setImage(Image.createImage("/mahjong/res/ball9.png"));
            sprites[53].setImage(Image.createImage("/mahjong/res/east.png"));
            sprites[54].setImage(Image.createImage("/mahjong/res/south.png"));
            sprites[55].setImage(Image.createImage("/mahjong/res/west.png"));
            sprites[56].setImage(Image.createImage("/mahjong/res/north.png"));
            sprites[57].setImage(Image.createImage("/mahjong/res/red.png"));
            sprites[58].setImage(Image.createImage("/mahjong/res/green.png"));
            sprites[59].setImage(Image.createImage("/mahjong/res/white.png"));
            sprites[60].setImage(Image.createImage("/mahjong/res/white.png"));
            sprites[61].setImage(Image.createImage("/mahjong/res/white.png"));
            sprites[62].setImage(Image.createImage("/mahjong/res/white.png"));
            sprites[63].setImage(Image.createImage("/mahjong/res/white.png"));
            sprites[64].setImage(Image.createImage("/mahjong/res/white.png"));
            sprites[65].setImage(Image.createImage("/mahjong/res/white.png"));
            sprites[66].setImage(Image.createImage("/mahjong/res/white.png"));
            // Second pass, run only after every image has loaded, because each frame's width and
            // height come from its image.
            for (goodImageStatus = 0; goodImageStatus < SPRITE_COUNT; goodImageStatus += 1)
            {
                goodImage = sprites[goodImageStatus];
                sprites[goodImageStatus].setFrameWidth(goodImage.getImage().getWidth());
                goodImage = sprites[goodImageStatus];
                sprites[goodImageStatus].setFrameHeight(goodImage.getImage().getHeight());
            }

            // Set to 1 only when every load and sizing step above finished without throwing.
            goodImageStatus = 1;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            // A failure anywhere in the try block ends here, so the return value is false.
            goodImageStatus = 0;
        }

        return goodImageStatus != 0;
    }

    public void update()
    {
        if (!running)
        {
            ;
        }
    }

    /**
     * Draws the current frame by delegating to paintState.
     */
    public void render(Graphics screen)
    {
        this.paintState(screen);
    }

    /**
     * Chooses what to draw from state. Most table-based screens draw the top bar and the table
     * first and then an overlay, so the overlay ends up on top. The STATE_SOUND and STATE_LOGO
     * cases also change state.
     */
    public void paintState(Graphics screen)
    {
        switch (state)
        {
            case STATE_TABLE:
                // session.tick runs only while STATE_TABLE is painted, so the table advances once
                // per frame in that state and not while a menu or overlay state is shown.
                session.tick();
                model.drawTopBar(screen);
                session.drawTable(screen);
                return;

            case STATE_HELP:
                model.drawBackground(screen);
                return;

            case STATE_TITLE_SCREEN:
                model.drawLogos(screen);
                return;

            case STATE_LOAD:
                model.drawChowMessage(screen);
                return;

            case STATE_ROUND:
                model.drawFlash(screen);
                return;

            // STATE_DRAW draws the action list over the table; handleTileKey moves its selection
            // through pendingAction.
            case STATE_DRAW:
                model.drawTopBar(screen);
                session.drawTable(screen);
                model.drawList_5(screen);
                return;

            // STATE_CHOW_CHOICE draws the meld list over the table; handleHandKey moves its
            // selection through meldCount.
            case STATE_CHOW_CHOICE:
                model.drawTopBar(screen);
                session.drawTable(screen);
                model.drawList_1(screen);
                return;

            case STATE_PONG:
                model.drawPongMessage(screen);
                // Uses the static MahjongTable.human, not session, for the status drawn under the
                // message.
                MahjongTable.human.drawStatus(screen);
                return;

            case STATE_KONG:
                model.drawKongMessage(screen);
                MahjongTable.human.drawStatus(screen);
                return;

            case STATE_CHOW:
                model.drawChowMessage(screen);
                MahjongTable.human.drawStatus(screen);
                return;

            case STATE_WIN:
                model.drawWinMessage(screen);
                MahjongTable.human.drawStatus(screen);
                return;

            // Unlike the other message states, the status is drawn before the message here, so the
            // message is painted over it.
            case STATE_SELF_PICK:
                MahjongTable.human.drawStatus(screen);
                model.drawSelfPickMessage(screen);
                return;

            case STATE_CONFIRM:
                model.drawTopBar(screen);
                session.drawTable(screen);
                model.drawRoundInfo(screen);
                return;

            case STATE_TIMEOUT:
                model.drawScoreBar(screen);
                return;

            case STATE_SOUND:
                // Draws one frame and then switches to STATE_HELP, so from the next frame the
                // background is drawn and keys go to handleResultKey.
                model.screenD(screen);
                state = STATE_HELP;
                return;

            case STATE_INSTRUCTIONS:
                model.drawPanel(screen);
                return;

            case STATE_LOGO:
                // leave the logo screen after ten seconds
                if (System.currentTimeMillis() - this.startTime > 10000)
                {
                    // Loads the stored counter into scorePending before the title screen, where
                    // handleIntroKey reads it again.
                    session.scorePending = session.loadRecord();
                    state = STATE_TITLE_SCREEN;
                    session.sndPon.play(1);
                }
                // Drawn even on the frame where the timeout has just moved state, so the switch
                // shows from the next frame.
                model.drawLoadingScreen(screen);
                return;

            case STATE_OPPONENT_SELECT:
                model.drawTitleScreen(screen);
                return;

            default:
                return;
        }
    }

    /**
     * Reacts only to every other release: the first release sets keyHandled and calls
     * getGameAction, and the next one just clears it.
     */
    public void keyReleased(int keyCode)
    {
        if (!this.keyHandled)
        {
            this.keyHandled = true;
            this.getGameAction(keyCode);
        }
        else
        {
            this.keyHandled = false;
        }
    }

    /**
     * Key code 48 (KEY_NUM0) exits from any state before dispatch. Other keys go to the handler
     * for the current state, and keyBusy stops a nested call from dispatching again while a
     * handler runs.
     */
    public void keyPressed(int keyCode)
    {
        if (keyCode == 48)
        {
            GameBase.exit();
        }

        if (!this.keyBusy)
        {
            this.keyBusy = true;
            // States without a case here, including the message states 13 to 17 and STATE_LOGO,
            // ignore keys.
            switch (state)
            {
                case STATE_TABLE:
                    this.handleGameKey(keyCode);
                    break;

                case STATE_HELP:
                    this.handleResultKey(keyCode);
                    break;

                case STATE_TITLE_SCREEN:
                    this.handleIntroKey(keyCode);
                    break;

                case STATE_ROUND:
                    this.handleMenuKey(keyCode);
                    break;

                case STATE_DRAW:
                    this.handleTileKey(keyCode);
                    break;

                case STATE_CHOW_CHOICE:
                    this.handleHandKey(keyCode);
                    break;

                case STATE_CONFIRM:
                    this.handlePlayKey(keyCode);
                    break;

                case STATE_INSTRUCTIONS:
                    this.handleDifficultyKey(keyCode);
                    break;

                case STATE_OPPONENT_SELECT:
                    this.handleOptionsKey(keyCode);
                    break;

                default:
                    break;
            }

        }

        this.keyBusy = false;
    }

    /**
     * Table controls, each reachable by game action or number key: LEFT or 4 moves the cursor
     * left, RIGHT or 6 moves it right, FIRE or 5 discards, GAME_A or -6 opens the menu in
     * STATE_ROUND. For example, key 52 gives cursorLeft only while bot.newTile is above 0.
     */
    public void handleGameKey(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        // UP, 2, DOWN and 8 fail this first test and fall through with no effect, so they never
        // reach the discard or cursor branches.
        if (action != 1 && keyCode != 50 && action != 6 && keyCode != 56)
        {
            if (action != 2 && keyCode != 52)
            {
                if (action != 5 && keyCode != 54)
                {
                    if (action != 8 && keyCode != 53)
                    {
                        if (action == 9 || keyCode == -6)
                        {
                            state = STATE_ROUND;
                        }
                    }
                    else if (MahjongTable.bot.newTile > 0)
                    {
                        // The three table actions only run while bot.newTile is positive;
                        // otherwise the key is ignored.
                        session.discardAtCursor();
                    }
                }
                else if (MahjongTable.bot.newTile > 0)
                {
                    session.cursorRight();
                }
            }
            else if (MahjongTable.bot.newTile > 0)
            {
                session.cursorLeft();
            }
        }
    }

    public void handleIntroKey(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        // GAME_A or -6 starts a game; GAME_B or -7 goes to STATE_INSTRUCTIONS. Other keys are ignored.
        if (action != 9 && keyCode != -6)
        {
            if (action == 10 || keyCode == -7)
            {
                state = STATE_INSTRUCTIONS;
            }
        }
        else
        {
            // Both scores are reset to 5000 and 100 before the stored counter is read, even if the
            // counter turns out to be zero.
            MahjongTable.playerWorldScores = 5000;
            MahjongTable.botWorldScores = 100;
            session.scorePending = session.loadRecord();
            // A game is only started when the stored counter is positive; one is spent and saved
            // before play. At zero the screen stays on STATE_TITLE_SCREEN.
            if (session.scorePending > 0)
            {
                // Example: a stored counter of 3 becomes 2 and is saved before the state moves to
                // STATE_OPPONENT_SELECT.
                session.scorePending -= 1;
                session.saveRecord(session.scorePending);
                state = STATE_OPPONENT_SELECT;
            }
        }
    }

    /**
     * Scrolls the instructions screen.
     */
    public void handleDifficultyKey(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        // tab_scroll is held in 0..2 by up and down; any other key returns to the score screen
        // with tabnum reset to 0.
        if (action != 1 && keyCode != 50)
        {
            if (action != 6 && keyCode != 56)
            {
                // Resetting tabnum here means the screen starts from tab 0 the next time it is
                // used.
                model.tabnum = 0;
                state = STATE_TITLE_SCREEN;
            }
            else if (model.tab_scroll < 2)
            {
                model.tab_scroll += 1;
            }
        }
        else if (model.tab_scroll > 0)
        {
            model.tab_scroll -= 1;
        }
    }

    /**
     * Menu shown in STATE_ROUND. UP or 2 raises tab_cursor and DOWN or 8 lowers it. FIRE or 5 acts
     * on the tab: 0 resumes the table, 1 exits, 2 goes to the title screen and 3 toggles sound.
     */
    public void handleMenuKey(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        // tab_cursor wraps through 0..3 in both directions, e.g. 3 + 1 becomes 0 and 0 - 1
        // becomes 3.
        if (action != 1 && keyCode != 50)
        {
            if (action != 6 && keyCode != 56)
            {
                if (action == 8 || keyCode == 53)
                {
                    if (model.tab_cursor == 3)
                    {
                        // Tab 3 flips canUseSound and then returns to play.
                        if (!MahjongTable.canUseSound)
                        {
                            MahjongTable.canUseSound = true;
                        }
                        else
                        {
                            MahjongTable.canUseSound = false;
                        }

                        state = STATE_TABLE;
                    }
                    else if (model.tab_cursor == 2)
                    {
                        // Clearing mouseY and tab_cursor makes handleMenuKey start from tab 0 next
                        // time.
                        model.mouseY = 0;
                        model.tab_cursor = 0;
                        state = STATE_TITLE_SCREEN;
                    }
                    else if (model.tab_cursor == 1)
                    {
                        GameBase.exit();
                    }
                    else if (model.tab_cursor == 0)
                    {
                        model.mouseY = 0;
                        model.tab_cursor = 0;
                        state = STATE_TABLE;
                    }
                }
            }
            else
            {
                // DOWN lowers the index, e.g. from 0 it wraps to 3.
                model.tab_cursor -= 1;
                if (model.tab_cursor < 0)
                {
                    model.tab_cursor = 3;
                }
            }
        }
        else
        {
            // UP raises the index, e.g. from 3 it wraps to 0.
            model.tab_cursor += 1;
            if (model.tab_cursor >= 4)
            {
                model.tab_cursor = 0;
            }
        }
    }

    /**
     * Any key leaves STATE_CONFIRM. The opponent's score is tested before the player's, so if both
     * are at or below zero the opponent branch is taken and the counter is not raised.
     */
    public void handlePlayKey(int keyCode)
    {
        this.getGameAction(keyCode);
        if (MahjongTable.botWorldScores <= 0)
        {
            state = STATE_TITLE_SCREEN;
            session.sndPon.play(1);
        }
        else if (MahjongTable.playerWorldScores <= 0)
        {
            // When the player runs out, the stored counter is raised by one and presetLevel is reset
            // before returning to the score screen.
            session.saveRecord(session.scorePending + 1);
            session.presetLevel = 0;
            session.sndPon.play(1);
            state = STATE_TITLE_SCREEN;
        }
        else
        {
            // When both sides still have points, a new hand is dealt with session.reset and play
            // goes back to the table.
            session.reset();
            state = STATE_TABLE;
        }
    }

    /**
     * Only FIRE or 5 acts on this screen; other keys are ignored.
     */
    public void handleResultKey(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        if (action == 8 || keyCode == 53)
        {
            // Above 60000 opponent points the run ends on the score screen; otherwise a fresh hand
            // is dealt. Both paths drop logo.
            if (MahjongTable.botWorldScores > 60000)
            {
                model.logo = null;
                state = STATE_TITLE_SCREEN;
            }
            else
            {
                session.reset();
                model.logo = null;
                state = STATE_TABLE;
            }
        }
    }

    /**
     * Meld selection in STATE_CHOW_CHOICE. LEFT and RIGHT move meldCount among the counter valid
     * choices, FIRE applies the choice, and UP and DOWN are ignored.
     */
    public void handleHandKey(int keyCode)
    {
        int counter = 0;
        int action = this.getGameAction(keyCode);
        // count the filled score slots
        while (MahjongTable.discardChoices[counter] > 0)
        {
            counter += 1;
        }

        if (action != 1 && keyCode != 50 && action != 6 && keyCode != 56)
        {
            if (action != 2 && keyCode != 52)
            {
                if (action != 5 && keyCode != 54)
                {
                    if (action == 8 || keyCode == 53)
                    {
                        // applyAction runs before clearScoreTiles, so the chosen meld is applied
                        // while the choice data is still in place.
                        session.applyAction();
                        session.clearScoreTiles();
                        // Only return to STATE_TABLE if the state is still STATE_CHOW_CHOICE after
                        // the calls above; a state they set is kept.
                        if (state == 12)
                        {
                            state = STATE_TABLE;
                        }
                    }
                }
                else
                {
                    // meldCount stays in 0..counter-1; with counter 0, right resets it to 0.
                    MahjongTable.meldCount += 1;
                    if (MahjongTable.meldCount >= counter)
                    {
                        MahjongTable.meldCount = 0;
                    }
                }
            }
            else
            {
                // Example: with counter 3, left from 0 gives -1, which wraps to 2.
                MahjongTable.meldCount -= 1;
                if (MahjongTable.meldCount < 0)
                {
                    MahjongTable.meldCount = counter - 1 >= 0 ? counter - 1 : 0;
                }
            }
        }
    }

    /**
     * Opponent selection: LEFT and RIGHT change presetLevel, and FIRE starts play with scores of
     * 5000 and 100 and a fresh deal. UP and DOWN are not tested, so they do nothing.
     */
    public void handleOptionsKey(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        if (action != 2 && keyCode != 52)
        {
            if (action != 5 && keyCode != 54)
            {
                if (action == 8 || keyCode == 53)
                {
                    // Scores are reset before session.reset, so the new hand starts from these
                    // values.
                    MahjongTable.playerWorldScores = 5000;
                    MahjongTable.botWorldScores = 100;
                    session.reset();
                    state = STATE_TABLE;
                }
            }
            else
            {
                // presetLevel toggles between 0 and 1 with left and right; both directions wrap.
                session.presetLevel += 1;
                if (session.presetLevel >= 2)
                {
                    session.presetLevel = 0;
                }
            }
        }
        else
        {
            session.presetLevel -= 1;
            if (session.presetLevel < 0)
            {
                session.presetLevel = 1;
            }
        }
    }

    /**
     * Action list in STATE_DRAW. LEFT and RIGHT move pendingAction over indices 0 to 4, skipping
     * every index whose actionFlags entry is false, and FIRE applies it.
     */
    public void handleTileKey(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        if (action != 1 && keyCode != 50 && action != 6 && keyCode != 56)
        {
            if (action != 2 && keyCode != 52)
            {
                if (action != 5 && keyCode != 54)
                {
                    if (action == 8 || keyCode == 53)
                    {
                        // Index 0 opens the meld selection in STATE_CHOW_CHOICE with meldCount
                        // starting at 0; any other index applies the chosen action directly.
                        if (MahjongTable.pendingAction == 0)
                        {
                            session.clearFlags();
                            MahjongTable.meldCount = 0;
                            state = STATE_CHOW_CHOICE;
                        }
                        else
                        {
                            session.clearFlags();
                            session.applyAction();
                            // 11 is STATE_DRAW; if applyAction moved to another state, that state
                            // is kept.
                            if (state == 11)
                            {
                                state = STATE_TABLE;
                            }
                        }
                    }
                }
                else
                {
                    // pendingAction cycles through 0..4, e.g. right from 4 goes to 0 and left from 0
                    // goes to 4.
                    if (MahjongTable.pendingAction < 4)
                    {
                        MahjongTable.pendingAction += 1;
                    }
                    else
                    {
                        MahjongTable.pendingAction = 0;
                    }

                    // Skips disabled actions. It only stops when actionFlags has a true entry
                    // among indices 0 to 4. Example: from 1 with flags true, false, false, true,
                    // false, right goes to 2, which is off, and stops at 3.
                    while (!MahjongTable.actionFlags[MahjongTable.pendingAction])
                    {
                        if (MahjongTable.pendingAction < 4)
                        {
                            MahjongTable.pendingAction += 1;
                        }
                        else
                        {
                            MahjongTable.pendingAction = 0;
                        }
                    }

                }
            }
            else
            {
                if (MahjongTable.pendingAction > 0)
                {
                    MahjongTable.pendingAction -= 1;
                }
                else
                {
                    MahjongTable.pendingAction = 4;
                }

                // Same skip going left. Example: from 3 with only 0 and 3 enabled, left goes to 2,
                // then 1, and stops at 0.
                while (!MahjongTable.actionFlags[MahjongTable.pendingAction])
                {
                    if (MahjongTable.pendingAction > 0)
                    {
                        MahjongTable.pendingAction -= 1;
                    }
                    else
                    {
                        MahjongTable.pendingAction = 4;
                    }
                }

            }
        }
    }

    /**
     * The game starts in STATE_LOGO (22), so the first frames show the logo until the
     * ten-second timeout in paintState moves on to STATE_TITLE_SCREEN.
     */
    static
    {
        state = 22;
    }
}
