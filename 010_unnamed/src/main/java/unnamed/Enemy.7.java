package unnamed;
import javax.microedition.midlet.MIDlet;

/**
 * Menu and online-screen state, kept in static fields and driven by updateMenu. The single
 * instance is passed as the callback target to the connection calls.
 */
public final class Enemy implements Runnable
{

    private static final Integer INT_ONE;
    private static final Integer INT_TWO;
    private static final Integer INT_THREE;
    private static final Integer INT_FOUR;
    private static final Integer INT_EIGHT;
    public static final byte[] animA;
    public static final byte[] animB;
    public static final Enemy instance;
    public static final int[] frameIndexC;
    public static final byte[] bodyFrames;
    public static final int[] collisionScratch;
    public static final byte[] byteTable;
    public static final int[] frameOffsetsA;
    public static final int[] frameOffsetsD;
    public static final int[] frameOffsetsH;
    public static final byte[] animSequence;
    public static final int[] actionIds;
    private static short lastKey;
    private static Enemy activeConnection;
    private static short[] entityX;
    private static Enemy[] actors;
    private static String[] footerLines;
    private static boolean cancelPending;
    private static boolean scrollDone;
    /**
     * Chooses where the back key of state 6 leads: true returns to state 1, false to state 3.
     * State 1 sets it and state 3 clears it.
     */
    private static boolean returnToStartMenu;
    private static int contentHeight;
    private static int contentTop;
    /**
     * Pixels of text left to scroll in states 16 and 17. It is set to contentHeight minus
     * contentTop when the screen is laid out, then lowered by two each call.
     */
    private static int scrollRemaining;
    public static StringBuffer recommendText;
    public static MIDlet midlet;
    /**
     * Time at which a pending input character is accepted; -1 means no character is waiting.
     */
    public static long blinkDeadline;
    public static StringBuffer bottomInput;
    public static short[][] levelTable;
    public static byte leftSoftkey;
    public static String bottomText;
    public static StringBuffer addressBuffer;
    public static byte rightSoftkey;
    public static String pendingCommand;
    public static String defaultNickname;
    public static String defaultAddress;
    public static boolean cursorMoved;
    public static boolean queueScrollKeys;
    public static boolean firstPass;
    public static boolean confirmPending;
    public static boolean queueInputKeys;
    public static boolean queueTextKeys;
    public static boolean dirtyLayout;
    /**
     * Count of progress dots shown while a request runs. Masking keeps it in 0..7, and at 7 all
     * seven slots of the dot array are filled.
     */
    public static int progressDots;
    public static int[] keyBindingActions;
    public static boolean queueListKeys;
    public static int requestedId;
    public static boolean connectFlag;
    public static boolean blinkFlag;
    public static int resultNumber;
    public static boolean connectAllowed;
    public static int[] keyBindingKeys;
    public static int[] keyBindingArgs;
    public static boolean connectPending;
    public static int[] menuItemIds;
    public static boolean onlineHidden;
    public static int savedState;
    /**
     * A state queued for setLastKey; -1 means nothing is queued. The network states handle it
     * before any connection work.
     */
    public static int nextState;
    public static int lastInputKey;
    public static int textScroll;
    public static int currentState;
    public static int onlineTitleId;
    public static int inputLength;
    /**
     * Request id waiting to be sent through state 513; -1 means none.
     */
    public static int pendingRequestId;
    public static int selectedIndex;
    public static int scrollIndex;
    public static int selectedRating;
    /**
     * Target of the back key in states 510 and 517. State 511 sets it to 511; states 512 and 514
     * set it to 3.
     */
    public static int returnState;
    public static int pendingChar;
    /**
     * Next free slot in keyBindingKeys, keyBindingActions and keyBindingArgs, which are filled in
     * step. updateMenu only ever advances it.
     */
    public static int queueSize;
    public static int caretPos;
    public static int blinkTimer;
    public int[] velocity;
    public int lastRequestedId;

    /**
     * Builds or refreshes the screen for currentState. Soft keys are reset to -1 first, so a
     * screen that sets neither shows none. Lists and text are built only while dirtyLayout is set.
     * Values that change while the screen is up, such as the sound label or the countdown, are
     * written again on every call. Afterwards the key bindings the screen asked for are appended
     * and firstPass is set.
     */
    public static void updateMenu()
    {
        leftSoftkey = -1;
        rightSoftkey = -1;
        switch (currentState)
        {
        case 1:
            String soundArgs[] = new String[1];
            StringBuffer buf = (new StringBuffer()).append("");
            int soundTextId;
            if (GameCanvas.soundOn)
            {
                soundTextId = 6;
            } else
            {
                soundTextId = 7;
            }
            // The sound label is rebuilt on every call and pushed into the stored entry below, so
            // toggling sound updates the text without a new layout.
            soundArgs[0] = buf.append(GameCanvas.getString(soundTextId)).toString();
            if (dirtyLayout)
            {
                layoutPanels(false);
                setTextLines(GameCanvas.getString(1), null);
                addMenuItem(GameCanvas.getString(2), 131, -1);
                // The id is kept in menuItemIds[0] so setMenuItem can relabel this entry on later
                // calls.
                menuItemIds[0] = addMenuItemWithOptions(GameCanvas.getString(4), 124, -1, soundArgs);
                // Marks the options list as opened from here, so its back key returns to state 1.
                returnToStartMenu = true;
                addMenuItem(GameCanvas.getString(42), 4, 6);
                addMenuItem(GameCanvas.getString(5), 4, 21);
                computeListLayout();
            }
            setMenuItem(menuItemIds[0], GameCanvas.getString(4), soundArgs, 124, -1);
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            showMessage(7, 131);
            break;

        case 2:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(23), null);
                addMenuItem(GameCanvas.getString(24), 112, 1);
                addMenuItem(GameCanvas.getString(25), 112, 2);
                addMenuItem(GameCanvas.getString(26), 112, 3);
                addMenuItem(GameCanvas.getString(27), 112, 4);
                addMenuItem(GameCanvas.getString(28), 112, 5);
                computeListLayout();
            }
            leftSoftkey = 8;
            // The back binding is offered only when keepAudio is false; otherwise this list is
            // left only by choosing an entry.
            if (!GameCanvas.keepAudio)
            {
                rightSoftkey = 9;
                queueEntry(7, 4, 5);
            }
            queueListKeys = true;
            queueScrollKeys = true;
            break;

        case 3:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(22), null);
                addMenuItem(GameCanvas.getString(32), 4, 4);
                // The online entry needs an active operator and onlineHidden false. The entry with
                // string 38 appears only without an operator, and the catalog entry only when
                // catalogUrl is set.
                if (GameCanvas.isOperatorActive() && !onlineHidden)
                {
                    addMenuItem(GameCanvas.getString(onlineTitleId), 4, 511);
                }
                if (!GameCanvas.isOperatorActive())
                {
                    addMenuItem(GameCanvas.getString(38), 4, 11);
                }
                addMenuItem(GameCanvas.getString(39), 4, 5);
                if (GameCanvas.catalogUrl != null)
                {
                    addMenuItem(GameCanvas.getString(61), 4, 20);
                }
                // Cleared so the options list returns to this menu, state 3.
                returnToStartMenu = false;
                addMenuItem(GameCanvas.getString(42), 4, 6);
                addMenuItem(GameCanvas.getString(60), 4, 7);
                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = 60;
            queueListKeys = true;
            queueScrollKeys = true;
            queueEntry(7, 4, 7);
            break;

        case 4:
            if (dirtyLayout)
            {
                // The session is restored before the list is built, so the lives check below sees
                // the restored value.
                GameCanvas.restoreSession();
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(32), null);
                addMenuItem(GameCanvas.getString(48), 120, -1);
                // The entry with action 121 is offered only when lives is not -1.
                if (GameCanvas.lives != -1)
                {
                    addMenuItem(GameCanvas.getString(49), 121, -1);
                }
                addMenuItem(GameCanvas.getString(37), 4, 10);
                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            queueEntry(7, 4, 3);
            break;

        case 5:
            String optionArgs[] = new String[1];
            // Difficulty labels are consecutive strings from 34: difficulty 0 shows string 34 and
            // difficulty 2 shows string 36.
            optionArgs[0] = GameCanvas.getString(34 + GameCanvas.difficulty);
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(39), null);
                menuItemIds[0] = addMenuItemWithOptions(GameCanvas.getString(33), 123, -1, optionArgs);
                int soundId;
                if (GameCanvas.soundOn)
                {
                    soundId = 6;
                } else
                {
                    soundId = 7;
                }
                // optionArgs is reused. After the difficulty entry is added, its slot is
                // overwritten with the sound label for the second entry.
                optionArgs[0] = GameCanvas.getString(soundId);
                menuItemIds[1] = addMenuItemWithOptions(GameCanvas.getString(4), 124, -1, optionArgs);
                // With an operator active, the entry leading to state 2 is hidden for operatorId 0
                // and 1.
                if (GameCanvas.isOperatorActive())
                {
                    if (GameCanvas.operatorId != 1 && GameCanvas.operatorId != 0)
                    {
                        addMenuItem(GameCanvas.getString(23), 4, 2);
                    }
                } else
                {
                    addMenuItem(GameCanvas.getString(23), 4, 2);
                }
                computeListLayout();
            } else
            {
                // Later calls only relabel the two stored entries. optionArgs still holds the
                // difficulty label here, and its slot is then overwritten for sound as in the
                // layout branch.
                setMenuItem(menuItemIds[0], GameCanvas.getString(33), optionArgs, 123, -1);
                int soundId;
                if (GameCanvas.soundOn)
                {
                    soundId = 6;
                } else
                {
                    soundId = 7;
                }
                optionArgs[0] = GameCanvas.getString(soundId);
                setMenuItem(menuItemIds[1], GameCanvas.getString(4), optionArgs, 124, -1);
            }
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            queueEntry(7, 4, 3);
            break;

        case 6:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(42), null);
                addMenuItem(GameCanvas.getString(43), 4, 12);
                addMenuItem(GameCanvas.getString(44), 4, 13);
                addMenuItem(GameCanvas.getString(45), 4, 14);
                addMenuItem(GameCanvas.getString(46), 4, 15);
                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            // Back leads to state 1 or state 3, depending on which menu opened the options list.
            if (returnToStartMenu)
            {
                queueEntry(7, 4, 1);
            } else
            {
                queueEntry(7, 4, 3);
            }
            break;

        case 7:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(60), null);
                layoutMenuLabels(GameCanvas.getString(17), null, true, true);
                computeListLayout();
            }
            leftSoftkey = 18;
            rightSoftkey = 19;
            queueEntry(6, 133, -1);
            queueEntry(7, 4, 3);
            break;

        case 8:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(17), null);
                layoutMenuLabels(GameCanvas.getString(63), null, true, true);
                computeListLayout();
            }
            leftSoftkey = 18;
            rightSoftkey = 19;
            queueEntry(6, 135, -1);
            queueEntry(7, 4, 4);
            break;

        case 10:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(37), null);
                String levelArgs[] = new String[1];
                // One entry per level, labelled and valued from 1. For example, maxLevel 3 gives
                // entries 1, 2 and 3 with values 1 to 3; maxLevel 0 gives an empty list.
                for (int level = 0; level < GameCanvas.maxLevel; level++)
                {
                    levelArgs[0] = (new StringBuffer()).append("").append(level + 1).toString();
                    addMenuItemWithOptions(GameCanvas.getString(13), 130, level + 1, levelArgs);
                }

                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            queueEntry(7, 4, 4);
            break;

        case 11:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(38), null);
                // The text view starts at its top each time the screen is laid out.
                textScroll = 0;
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueEntry(7, 4, 3);
            queueListKeys = true;
            break;

        case 12:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(43), null);
                setAltText(GameCanvas.getString(50), null, false);
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueTextKeys = true;
            queueEntry(7, 4, 6);
            break;

        case 13:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(44), null);
                String aboutArgs[] = new String[1];
                aboutArgs[0] = GameCanvas.getString(52);
                int textId;
                if (0 != 0)
                {
                    if (GameCanvas.screenWidth <= GameCanvas.screenHeight)
                    {
                        textId = -1;
                    } else
                    {
                        textId = -1;
                    }
                } else
                {
                    textId = 51;
                }
                setAltText(GameCanvas.getString(textId), aboutArgs, false);
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueTextKeys = true;
            queueEntry(7, 4, 6);
            break;

        case 14:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(45), null);
                setAltText(GameCanvas.getString(54), null, false);
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueTextKeys = true;
            queueEntry(7, 4, 6);
            break;

        case 15:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(46), null);
                String aboutInfo[] = new String[3];
                aboutInfo[0] = GameCanvas.gameName;
                aboutInfo[1] = GameCanvas.version;
                aboutInfo[2] = GameCanvas.getString(55);
                setAltText((new StringBuffer()).append(GameCanvas.getString(47)).append("\n\n").append(GameCanvas.getString(55)).toString(), aboutInfo, false);
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueTextKeys = true;
            queueEntry(7, 4, 6);
            break;

        case 16:
        case 17:
            if (dirtyLayout)
            {
                layoutPanels(false);
                int bodyId;
                // State 16 uses heading 56 and body 57; state 17 uses heading 16 and body 58. Both
                // append string 55 after a blank line.
                if (currentState != 16)
                {
                    bodyId = 58;
                    setTextLines(GameCanvas.getString(16), null);
                } else
                {
                    bodyId = 57;
                    setTextLines(GameCanvas.getString(56), null);
                }
                String body = GameCanvas.getString(bodyId);
                setAltText((new StringBuffer()).append(body).append("\n\n").append(GameCanvas.getString(55)).toString(), null, false);
                computeListLayout();
                // Distance left to scroll. For example, contentHeight 300 and contentTop 100 give
                // 200.
                scrollRemaining = contentHeight - contentTop;
                scrollDone = false;
            }
            // the text scrolls by two pixels per update
            scrollRemaining -= 2;
            leftSoftkey = 8;
            showMessage(6, 136);
            // Once scrollDone is set, the screen is closed through command 136. The return skips
            // the key bindings and the firstPass update for this call.
            if (scrollDone)
            {
                handleCommand(136, -1);
                return;
            }
            break;

        case 19:
            String timerArgs[] = new String[2];
            if (dirtyLayout)
            {
                // The countdown starts at 10000 ms each time the screen is laid out.
                GameCanvas.timers[0] = 10000;
            }
            // Whole seconds, rounded up so a partly elapsed second still counts: 9001 ms shows 10,
            // 1 ms shows 1, and only 0 shows 0.
            int seconds = GameCanvas.timers[0] + 999;
            seconds /= 1000;
            StringBuffer soundText = (new StringBuffer()).append("");
            int soundLabelId;
            if (GameCanvas.soundOn)
            {
                soundLabelId = 6;
            } else
            {
                soundLabelId = 7;
            }
            timerArgs[0] = soundText.append(GameCanvas.getString(soundLabelId)).toString();
            timerArgs[1] = (new StringBuffer()).append("").append(Integer.toString(seconds)).toString();
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(29), null);
                layoutMenuLabels(GameCanvas.getString(30), timerArgs, true, false);
                setAltText(GameCanvas.getString(68), null, true);
                computeListLayout();
            }
            // When the countdown reaches 0 the screen ends. Without an operator, screenState
            // becomes 0; otherwise community data is loaded.
            if (GameCanvas.timers[0] == 0)
            {
                if (!GameCanvas.isOperatorActive())
                {
                    GameCanvas.screenState = 0;
                } else
                {
                    loadCommunityData();
                }
            }
            // Relabels the countdown line on every call, since the layout above runs only once.
            setMenuLabelsList(GameCanvas.getString(30), timerArgs, true);
            leftSoftkey = 18;
            rightSoftkey = 19;
            showMessage(6, 101);
            showMessage(7, 102);
            queueTextKeys = true;
            break;

        case 20:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(61), null);
                layoutMenuLabels(GameCanvas.getString(62), null, true, true);
                computeListLayout();
            }
            leftSoftkey = 18;
            rightSoftkey = 19;
            showMessage(6, 113);
            queueEntry(7, 4, 3);
            break;

        case 21:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(17), null);
                layoutMenuLabels(GameCanvas.getString(21), null, true, true);
                computeListLayout();
            }
            leftSoftkey = 18;
            rightSoftkey = 19;
            queueEntry(6, 110, -1);
            queueEntry(7, 4, 1);
            break;

        case 22:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(40), null);
                setAltText(GameCanvas.getString(41), null, false);
                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = -1;
            queueTextKeys = true;
            // With a language set (not -1), the next screen is the countdown, and its timer is
            // primed to 10000 here. Otherwise the next screen is state 2.
            if (GameCanvas.language != -1)
            {
                GameCanvas.timers[0] = 10000;
                queueEntry(6, 4, 19);
            } else
            {
                queueEntry(6, 4, 2);
            }
            break;

        default:
            // States 500 and up are handled only while an operator is active. State 9 is handled
            // after this switch in either case.
            if (GameCanvas.isOperatorActive())
            {
                String args[] = new String[1];
                switch (currentState)
                {
                default:
                    break;

                case 500:
                case 506:
                case 513:
                case 516:
                case 520:
                case 523:
                    // Seven blank slots. Once the request has been sent, the first progressDots of
                    // them are replaced by the dot character.
                    char dots[] = new char[7];
                    dots[0] = ' ';
                    dots[1] = ' ';
                    dots[2] = ' ';
                    dots[3] = ' ';
                    dots[4] = ' ';
                    dots[5] = ' ';
                    dots[6] = ' ';
                    args[0] = new String(dots);
                    // On the first call the screen is laid out, and a connection is marked pending
                    // but not yet allowed. On later calls the request runs as below.
                    if (!dirtyLayout)
                    {
                        Enemy gamecontroller = instance;
                        int controllerVelocity[] = gamecontroller.velocity;
                        try
                        {
                            // A queued nextState is handled first and takes the whole call;
                            // connection work resumes on the next call.
                            if (nextState == -1)
                            {
                                if (connectAllowed)
                                {
                                    // A waiting request id redirects this screen to state 513, and
                                    // savedState records the state being left. When already in
                                    // state 513, the previous requestedId is kept in
                                    // lastRequestedId before it is replaced.
                                    if (pendingRequestId != -1)
                                    {
                                        if (currentState == 513)
                                        {
                                            gamecontroller.lastRequestedId = requestedId;
                                        }
                                        requestedId = pendingRequestId;
                                        pendingRequestId = -1;
                                        connectFlag = true;
                                        savedState = currentState;
                                        currentState = 513;
                                    }
                                    // The request is sent only once: connectPending is cleared
                                    // before the call, and timers[7] is zeroed to time it. Which
                                    // call is made depends on currentState, which may have just
                                    // changed to 513 above.
                                    if (connectPending)
                                    {
                                        System.out.println("connect");
                                        cancelPending = false;
                                        connectPending = false;
                                        GameCanvas.timers[7] = 0;
                                        System.gc();
                                        switch (currentState)
                                        {
                                        default:
                                            break;

                                        case 500:
                                            activeConnection.startSession(gamecontroller);
                                            break;

                                        case 506:
                                            String secondField = null;
                                            // The second credential is sent only when operatorId
                                            // is not 2, matching state 505, which offers the
                                            // second field only then.
                                            if (GameCanvas.operatorId != 2)
                                            {
                                                secondField = bottomText;
                                            }
                                            activeConnection.submitCredentials(defaultNickname, secondField, gamecontroller);
                                            break;

                                        case 513:
                                            activeConnection.requestScores(requestedId, null, null, gamecontroller);
                                            break;

                                        case 516:
                                            activeConnection.requestList(null, 0, gamecontroller);
                                            break;

                                        case 520:
                                            activeConnection.submitRating(selectedRating, null, gamecontroller);
                                            break;

                                        case 523:
                                            activeConnection.fetchRecommendation(gamecontroller);
                                            break;
                                        }
                                    } else
                                    if (GameCanvas.timers[7] <= 20000)
                                    {
                                        // advance the progress dots every 500 ms
                                        if (GameCanvas.timers[1] == 0)
                                        {
                                            GameCanvas.timers[1] = 500;
                                            progressDots++;
                                            // Masking wraps the count from 7 back to 0, giving
                                            // eight frames of zero to seven dots.
                                            progressDots &= 7;
                                        }
                                    } else
                                    {
                                        // Once timers[7] passes 20000 after the request was sent,
                                        // the screen is replaced with message 75.
                                        System.out.println("TIMEOUT!!!");
                                        changeState(GameCanvas.getString(75));
                                    }
                                } else
                                {
                                    // Until a connection is allowed, the dot timer is held at 500
                                    // and no dots are shown.
                                    GameCanvas.timers[1] = 500;
                                    System.currentTimeMillis();
                                    progressDots = 0;
                                }
                            } else
                            {
                                setLastKey(nextState);
                                nextState = -1;
                            }
                        }
                        catch (Throwable throwable)
                        {
                        }
                    } else
                    {
                        layoutPanels(false);
                        setTextLines(GameCanvas.getString(77), null);
                        layoutMenuLabels(GameCanvas.getString(78), args, true, true);
                        // The request goes out on the first call after connectAllowed becomes
                        // true; connectPending ensures it goes out once.
                        connectAllowed = false;
                        connectPending = true;
                        cancelPending = false;
                        computeListLayout();
                    }
                    // Dots and the cancel binding appear only after the request has been sent.
                    if (!connectPending)
                    {
                        for (int dot = 0; dot < progressDots; dot++)
                        {
                            dots[dot] = '\273';
                        }

                        args[0] = new String(dots);
                        setMenuLabelsList(GameCanvas.getString(78), args, true);
                        leftSoftkey = -1;
                        rightSoftkey = 73;
                        showMessage(7, 207);
                    }
                    break;

                case 501:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        args[0] = GameCanvas.getString(onlineTitleId);
                        setAltText(GameCanvas.getString(110), args, false);
                        computeListLayout();
                        // setDefaultName runs once, after the layout.
                        setDefaultName();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 7, 0);
                    queueTextKeys = true;
                    break;

                case 502:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(79), null);
                        args[0] = GameCanvas.getString(onlineTitleId);
                        addMenuItemWithOptions(GameCanvas.getString(83), 201, -1, args);
                        args[0] = GameCanvas.getString(82);
                        addMenuItemWithOptions(GameCanvas.getString(81), 200, 1, args);
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    rightSoftkey = -1;
                    queueListKeys = true;
                    queueScrollKeys = true;
                    break;

                case 504:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(80), null);
                        args[0] = defaultAddress;
                        addMenuItemWithOptions(GameCanvas.getString(81), 200, 0, args);
                        args[0] = GameCanvas.getString(82);
                        addMenuItemWithOptions(GameCanvas.getString(81), 200, 1, args);
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    rightSoftkey = -1;
                    queueListKeys = true;
                    queueScrollKeys = true;
                    break;

                case 505:
                    if (dirtyLayout)
                    {
                        layoutPanels(false);
                        setTextLines(GameCanvas.getString(84), null);
                        addMenuItem(GameCanvas.getString(85), 134, 0);
                        // Both buffers are refilled from the stored values each time the screen is
                        // laid out; the second only when operatorId is not 2.
                        addressBuffer.setLength(0);
                        addressBuffer.append(defaultNickname);
                        if (GameCanvas.operatorId != 2)
                        {
                            addMenuItem(GameCanvas.getString(86), 134, 1);
                            bottomInput.setLength(0);
                            bottomInput.append(bottomText);
                        }
                        // Length and caret follow whichever buffer is active: bottomInput while
                        // confirmPending is set, otherwise addressBuffer. The caret starts at the
                        // end of the text.
                        inputLength = (confirmPending ? bottomInput : addressBuffer).length();
                        caretPos = inputLength;
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    showMessage(6, 114);
                    queueInputKeys = true;
                    if (GameCanvas.operatorId != 2)
                    {
                        showMessage(1, 1);
                        showMessage(2, 2);
                    }
                    // Confirm is offered only when the active buffer holds text. An empty field
                    // turns the right key into back to state 502.
                    if (confirmPending && bottomInput.length() > 0 || !confirmPending && addressBuffer.length() > 0)
                    {
                        rightSoftkey = 67;
                        queueEntry(21, 134, -1);
                    } else
                    {
                        rightSoftkey = 9;
                        queueEntry(7, 4, 502);
                    }
                    break;

                case 507:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(87), null);
                        // The message in pendingCommand is shown once at layout and then set to
                        // null, as in states 508, 510 and 514.
                        setAltText(pendingCommand, null, false);
                        pendingCommand = (0 == 0 ? null : pendingCommand);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 208, -1);
                    queueTextKeys = true;
                    break;

                case 508:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(88), null);
                        setAltText(pendingCommand, null, false);
                        pendingCommand = (0 == 0 ? null : pendingCommand);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 505);
                    queueTextKeys = true;
                    break;

                case 509:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        args[0] = GameCanvas.getString(onlineTitleId);
                        setAltText(GameCanvas.getString(110), args, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = 9;
                    queueEntry(6, 7, 0);
                    queueEntry(7, 4, 502);
                    queueTextKeys = true;
                    break;

                case 510:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltText(pendingCommand, null, false);
                        pendingCommand = (0 == 0 ? null : pendingCommand);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    // The back target comes from returnState, set by the screen that led here.
                    queueEntry(6, 4, returnState);
                    queueTextKeys = true;
                    break;

                case 511:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(onlineTitleId), null);
                        // Screens reached from this list return here through returnState.
                        returnState = 511;
                        addMenuItem(GameCanvas.getString(91), 4, 516);
                        addMenuItem(GameCanvas.getString(94), 4, 519);
                        // operatorId 0 and 1 get the recommendation entry with different labels.
                        // Only operatorId 0 gets the extra entry with action 205.
                        if (GameCanvas.operatorId == 0)
                        {
                            addMenuItem(GameCanvas.getString(92), 4, 523);
                        } else
                        if (GameCanvas.operatorId == 1)
                        {
                            addMenuItem(GameCanvas.getString(93), 4, 523);
                        }
                        if (GameCanvas.operatorId == 0)
                        {
                            addMenuItem(GameCanvas.getString(121), 205, -1);
                        }
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    rightSoftkey = 9;
                    queueListKeys = true;
                    queueScrollKeys = true;
                    queueEntry(7, 4, 3);
                    break;

                case 512:
                    if (dirtyLayout)
                    {
                        layoutPanels(false);
                        args[0] = GameCanvas.getString(onlineTitleId);
                        layoutMenuLabels(GameCanvas.getString(107), args, true, true);
                        computeListLayout();
                    }
                    leftSoftkey = 18;
                    rightSoftkey = 19;
                    queueEntry(6, 4, 513);
                    queueEntry(7, 4, 516);
                    returnState = 3;
                    break;

                case 514:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(105), null);
                        setAltText(pendingCommand, null, false);
                        pendingCommand = (0 == 0 ? null : pendingCommand);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    returnState = 3;
                    queueEntry(6, 4, 516);
                    queueTextKeys = true;
                    break;

                case 515:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltText(GameCanvas.getString(108), null, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 3);
                    queueTextKeys = true;
                    break;

                case 517:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(96), null);
                        String message;
                        if (resultNumber > 0)
                        {
                            args[0] = (new StringBuffer()).append("").append(resultNumber).toString();
                            message = GameCanvas.getString(64);
                        } else
                        {
                            args = null;
                            message = GameCanvas.getString(65);
                        }
                        layoutMenuLabels(message, args, false, false);
                        textScroll = 0;
                        computeListLayout();
                    }
                    leftSoftkey = -1;
                    rightSoftkey = 9;
                    queueEntry(7, 4, returnState);
                    queueListKeys = true;
                    break;

                case 518:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltText(GameCanvas.getString(97), null, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 511);
                    queueTextKeys = true;
                    break;

                case 519:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(101), null);
                        // Ratings are listed from highest to lowest. operatorId 0 and 1 use values
                        // 10 to 1, and operatorId 2 uses 5 to 1; state 521 maps the chosen value
                        // back to the same label.
                        if (GameCanvas.operatorId == 0)
                        {
                            addMenuItem(GameCanvas.getString(111), 206, 10);
                            addMenuItem(GameCanvas.getString(112), 206, 9);
                            addMenuItem(GameCanvas.getString(113), 206, 8);
                            addMenuItem(GameCanvas.getString(114), 206, 7);
                            addMenuItem(GameCanvas.getString(115), 206, 6);
                            addMenuItem(GameCanvas.getString(116), 206, 5);
                            addMenuItem(GameCanvas.getString(117), 206, 4);
                            addMenuItem(GameCanvas.getString(118), 206, 3);
                            addMenuItem(GameCanvas.getString(119), 206, 2);
                            addMenuItem(GameCanvas.getString(120), 206, 1);
                        } else
                        if (GameCanvas.operatorId == 1)
                        {
                            layoutMenuLabels(GameCanvas.getString(102), null, true, false);
                            addMenuItem(GameCanvas.getString(116), 206, 10);
                            addMenuItem(GameCanvas.getString(117), 206, 9);
                            addMenuItem(GameCanvas.getString(118), 206, 8);
                            addMenuItem(GameCanvas.getString(119), 206, 7);
                            addMenuItem(GameCanvas.getString(120), 206, 6);
                            addMenuItem(GameCanvas.getString(121), 206, 5);
                            addMenuItem(GameCanvas.getString(122), 206, 4);
                            addMenuItem(GameCanvas.getString(123), 206, 3);
                            addMenuItem(GameCanvas.getString(124), 206, 2);
                            addMenuItem(GameCanvas.getString(125), 206, 1);
                            // operatorId 1 starts with the cursor on the sixth entry, value 5.
                            scrollIndex = 5;
                            selectedIndex = 5;
                        } else
                        if (GameCanvas.operatorId == 2)
                        {
                            addMenuItem(GameCanvas.getString(111), 206, 5);
                            addMenuItem(GameCanvas.getString(112), 206, 4);
                            addMenuItem(GameCanvas.getString(113), 206, 3);
                            addMenuItem(GameCanvas.getString(114), 206, 2);
                            addMenuItem(GameCanvas.getString(115), 206, 1);
                        }
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    rightSoftkey = 9;
                    queueListKeys = true;
                    queueScrollKeys = true;
                    queueEntry(7, 4, 511);
                    break;

                case 521:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(94), null);
                        args[0] = "";
                        String ratingText = "";
                        if (GameCanvas.operatorId == 0)
                        {
                            // Inverse of the list in state 519: rating 10 gives string 111, and
                            // rating 1 gives string 120.
                            ratingText = (new StringBuffer()).append("\n\n").append(GameCanvas.getString(111 + (10 - selectedRating))).toString();
                            args[0] = ratingText;
                        } else
                        if (GameCanvas.operatorId == 1)
                        {
                            // Rating 10 gives string 116 and rating 1 gives string 125, matching
                            // the operatorId 1 list.
                            ratingText = (new StringBuffer()).append("\n\n").append(GameCanvas.getString(116 + (10 - selectedRating))).toString();
                            args[0] = ratingText;
                        } else
                        if (GameCanvas.operatorId == 2)
                        {
                            // Rating 5 gives string 111 and rating 1 gives string 115, with no
                            // blank-line prefix here.
                            ratingText = GameCanvas.getString(111 + (5 - selectedRating));
                            args[0] = ratingText;
                        }
                        setAltText(GameCanvas.getString(103), args, true);
                        computeListLayout();
                    }
                    leftSoftkey = 106;
                    rightSoftkey = 9;
                    queueEntry(6, 4, 511);
                    queueEntry(7, 4, 519);
                    queueTextKeys = true;
                    break;

                case 522:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltText(GameCanvas.getString(104), null, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 511);
                    queueTextKeys = true;
                    break;

                case 524:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        if (GameCanvas.operatorId == 0)
                        {
                            setTextLines(GameCanvas.getString(92), null);
                        } else
                        if (GameCanvas.operatorId == 1)
                        {
                            setTextLines(GameCanvas.getString(93), null);
                        }
                        args[0] = GameCanvas.getString(99);
                        // Falls back to string 99 when no recommendation text is held or it is
                        // empty.
                        if (recommendText != null && recommendText.length() > 0)
                        {
                            args[0] = recommendText.toString();
                        }
                        setAltText(GameCanvas.getString(98), args, false);
                        computeListLayout();
                    }
                    leftSoftkey = -1;
                    rightSoftkey = 9;
                    queueEntry(7, 4, 511);
                    queueTextKeys = true;
                    break;

                case 525:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltText(GameCanvas.getString(100), null, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 511);
                    queueTextKeys = true;
                    break;
                }
            }
            // State 9 has no case above, so it lands here, and it is handled even without an
            // operator.
            if (currentState == 9)
            {
                if (dirtyLayout)
                {
                    layoutPanels(firstPass);
                    setTextLines(GameCanvas.getString(38), null);
                    addMenuItem(GameCanvas.getString(66), 134, 0);
                    // The name entry starts empty each time it is laid out, with the caret at 0
                    // and no pending character.
                    defaultNickname = "";
                    addressBuffer.setLength(0);
                    addressBuffer.append(defaultNickname);
                    confirmPending = false;
                    inputLength = 0;
                    caretPos = 0;
                    pendingChar = -1;
                    lastInputKey = -1;
                    blinkDeadline = -1L;
                    cursorMoved = true;
                    computeListLayout();
                }
                leftSoftkey = 8;
                showMessage(6, 114);
                // Confirm is offered only once some text has been typed.
                if (addressBuffer.length() > 0)
                {
                    rightSoftkey = 67;
                    queueEntry(21, 134, -1);
                }
                queueInputKeys = true;
            }
            break;
        }
        // register the key bindings requested by the current screen
        if (queueScrollKeys)
        {
            // Each flag is cleared as it is used, so a binding group is appended at most once per
            // call. The arrays need room for every group a screen requests together; the input
            // group alone adds eleven entries.
            queueScrollKeys = false;
            keyBindingKeys[queueSize] = 6;
            keyBindingActions[queueSize] = 3;
            keyBindingArgs[queueSize++] = 0;
            keyBindingKeys[queueSize] = 5;
            keyBindingActions[queueSize] = 3;
            keyBindingArgs[queueSize++] = 0;
            keyBindingKeys[queueSize] = 16;
            keyBindingActions[queueSize] = 3;
            keyBindingArgs[queueSize++] = 0;
        }
        if (queueListKeys)
        {
            queueListKeys = false;
            keyBindingKeys[queueSize] = 1;
            keyBindingActions[queueSize] = 1;
            keyBindingArgs[queueSize++] = 0;
            keyBindingKeys[queueSize] = 13;
            keyBindingActions[queueSize] = 1;
            keyBindingArgs[queueSize++] = 0;
            keyBindingKeys[queueSize] = 2;
            keyBindingActions[queueSize] = 2;
            keyBindingArgs[queueSize++] = 0;
            keyBindingKeys[queueSize] = 19;
            keyBindingActions[queueSize] = 2;
            keyBindingArgs[queueSize++] = 0;
        }
        if (queueTextKeys)
        {
            queueTextKeys = false;
            keyBindingKeys[queueSize] = 1;
            keyBindingActions[queueSize] = 6;
            keyBindingArgs[queueSize++] = 0;
            keyBindingKeys[queueSize] = 13;
            keyBindingActions[queueSize] = 6;
            keyBindingArgs[queueSize++] = 0;
            keyBindingKeys[queueSize] = 2;
            keyBindingActions[queueSize] = 5;
            keyBindingArgs[queueSize++] = 0;
            keyBindingKeys[queueSize] = 19;
            keyBindingActions[queueSize] = 5;
            keyBindingArgs[queueSize++] = 0;
        }
        if (queueInputKeys)
        {
            queueInputKeys = false;
            keyBindingKeys[queueSize] = 11;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 12;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 13;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 14;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 15;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 16;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 17;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 18;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 19;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 20;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            keyBindingKeys[queueSize] = 9;
            keyBindingActions[queueSize] = 134;
            keyBindingArgs[queueSize++] = -1;
            // toggle the caret every eight updates
            if (--blinkTimer <= 0)
            {
                blinkTimer = 8;
                blinkFlag = !blinkFlag;
            }
            // When the input deadline passes, the pending character is accepted: the caret moves
            // one place right and is shown, and the deadline is disarmed.
            if (blinkDeadline != -1L && System.currentTimeMillis() > blinkDeadline)
            {
                blinkDeadline = -1L;
                cursorMoved = true;
                caretPos++;
                blinkFlag = true;
                pendingChar = -1;
            }
        }
        // From now on, layoutPanels calls that pass firstPass receive true. States 1, 16, 17, 505
        // and 512 and the request screens always pass false.
        firstPass = true;
    }
}
