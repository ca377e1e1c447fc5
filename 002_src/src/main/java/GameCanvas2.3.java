import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 implements Runnable {

    public SoundPlayer board;
    private int screenWidth = 240;
    private int screenHeight = 320;
    public int frame;
    public int selectedItem = -1;
    private Font font = Font.getFont(0, 0, 0);
    private Font largeFont = Font.getFont(0, 0, 16);
    private Font titleFont = Font.getFont(0, 0, 16);
    private int charIndex;
    private boolean keyAction;
    private boolean backPressed;
    private boolean forwardPressed;
    private boolean canScrollUp;
    private boolean canScrollDown;
    private boolean finished;
    private boolean fireHeld;
    private boolean actionHeld;
    private int cheatStatus;
    private Image spriteSheet;
    private String[][] labels;
    private int selection;
    private int scrollX;

    // Breaks the given lines so that each fits into maxWidth, preferring to split at spaces.
    private String[] wrapText(String[] lines, Font font, int maxWidth) {
        int counts = 30;
        String[] out = new String[counts];
        int outCount = 0;
        int numWords = 0;
		int lastSpacePtr = 0;
		int linePtr = 0;
        for (int line = 0; line < lines.length; line++) {
            lastSpacePtr = 0;
            linePtr = 0;
            for (int i = 0; i < lines[line].length(); i++) {
                // A line breaks once its width would exceed maxWidth minus the width of four
                // spaces, keeping that margin free.
                if (font.stringWidth(lines[line].substring(linePtr, i)) > maxWidth - font.stringWidth("    ")) {
                    // If a space was seen after the line start, the break goes there and the space
                    // is dropped. Otherwise the word is cut at i.
                    if (lastSpacePtr > linePtr) {
                        out[outCount] = lines[line].substring(linePtr, lastSpacePtr);
                        linePtr = lastSpacePtr + 1;
                    } else {
                        out[outCount] = lines[line].substring(linePtr, i);
                        linePtr = i;
                        lastSpacePtr = i;
                    }
                    outCount++;
                } else if (lines[line].charAt(i) == ' ') {
                    lastSpacePtr = i;
                }
            }
            // The rest of each input line always becomes its own output line, so input lines never
            // merge.
            out[outCount] = lines[line].substring(linePtr, lines[line].length());
            outCount++;
        }
        // The 30-slot buffer is trimmed to the slots in use, ending at the first null.
        for (int idx = 0; idx < out.length; idx++) {
            if (out[idx] == null) {
                String[] tmp = new String[idx];
                System.arraycopy(out, 0, tmp, 0, idx);
                return tmp;
            }
        }
        return null;
    }
    private String[] names;
    private String headerText;
    private String[] menuItems;
    private int menuScroll;
    private int linesPerPage;
    private int cursor;
    private int levelTimer;
    private String hint1;
    private String hint2;
    private int blinkCounter = 0;
    private int langIndex = -1;
    private String[][] localTexts;
    public int cameraX = 240;
    public int viewHeight = 240;
    public int cameraY;
     /**
      * With goDown set, the flags step selection through labels[cheatStatus], skipping null
      * entries; otherwise they page menuScroll. A non-null entry must exist in the direction
      * moved.
      */
     private void scrollSelection(boolean goDown) {
        if (canScrollUp) {
            if (goDown) {
                if (selection > 0) {
                    do {
                        selection--;
                    } while (labels[cheatStatus][selection] == null);
                }
            } else if (menuScroll > 0) {
                menuScroll--;
            }
            clearKeyStates();
        }
        if (canScrollDown) {
            if (goDown) {
                if (selection < labels[cheatStatus].length - 1) {
                    do {
                        selection++;
                    } while (labels[cheatStatus][selection] == null);
                }
            } else if ((menuScroll + 1) * (linesPerPage - 1) < menuItems.length) {
                menuScroll++;
            }
            clearKeyStates();
        }
    }
     /**
      * Back, or with allowFire any fire or action key, gives -1, and forward gives 1. Key states
      * are cleared so one press is counted once.
      */
     private int pollInput(boolean allowFire) {
        if (backPressed) {
            clearKeyStates();
            return -1;
        }
        if (forwardPressed) {
            clearKeyStates();
            return 1;
        }
        if (allowFire && (keyAction || fireHeld || actionHeld)) {
            clearKeyStates();
            return -1;
        }
        return 0;
    }

    private void loadMiscImage() {
        if (spriteSheet == null) {
            spriteSheet = loadImageEntry("/misc.dat", 0);
        }
    }

    private void drawBackground(Graphics graphics) {
        if (spriteSheet == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            graphics.drawImage(spriteSheet, 0, 0, 20);
        }
    }

    private void drawScrollingText(Graphics graphics, boolean showScroll) {
        int startY;
        if (showScroll) {
            startY = viewHeight / 2;
        } else {
            startY = screenHeight - largeFont.getHeight() * 7 / 2;
        }
        graphics.setFont(largeFont);
        graphics.setColor(255);
        // A blue shadow is drawn at +1,+1, then white twice one pixel apart for a bold look.
        // Anchor 17 is HCENTER|TOP.
        graphics.drawString(labels[cheatStatus][selection], screenWidth / 2 + 1, startY + 1, 17);
        graphics.setColor(16777215);
        graphics.drawString(labels[cheatStatus][selection], screenWidth / 2, startY, 17);
        graphics.drawString(labels[cheatStatus][selection], screenWidth / 2 - 1, startY, 17);
        graphics.setFont(font);
        int nextIdx;
        for (nextIdx = selection + 1; nextIdx < labels[cheatStatus].length
                && labels[cheatStatus][nextIdx] == null; nextIdx++) {
        }
        if (nextIdx < labels[cheatStatus].length) {
            graphics.setColor(170);
            graphics.drawString(labels[cheatStatus][nextIdx], screenWidth / 2 + 1,
                    startY + 1 + largeFont.getHeight(), 17);
            graphics.setColor(11184810);
            graphics.drawString(labels[cheatStatus][nextIdx], screenWidth / 2,
                    startY + largeFont.getHeight(), 17);
            if (blinkCounter % 8 < 4) {
                int arrowY = startY + largeFont.getHeight() + font.getHeight() * 2;
                drawChevron(graphics,
                        screenWidth / 2, arrowY, largeFont.getHeight() / 4, 0, -2, 16777215);
            }
        }
        int prevIdx;
        for (prevIdx = selection - 1; prevIdx > 0
                && labels[cheatStatus][prevIdx] == null; prevIdx--) {
        }
        if (prevIdx >= 0) {
            graphics.setColor(170);
            // Anchor 33 is HCENTER|BOTTOM, so the previous label sits directly above the selected
            // one.
            graphics.drawString(labels[cheatStatus][prevIdx], screenWidth / 2 + 1, startY + 1, 33);
            graphics.setColor(11184810);
            graphics.drawString(labels[cheatStatus][prevIdx], screenWidth / 2, startY, 33);
            if (blinkCounter % 8 < 4) {
                int arrowY = startY - font.getHeight() * 2;
                drawChevron(graphics,
                        screenWidth / 2, arrowY, largeFont.getHeight() / 4, 0, 2, 16777215);
            }
        }
        if (showScroll) {
            graphics.setFont(largeFont);
            graphics.setColor(255);
            graphics.drawString(localTexts[langIndex][45], scrollX + 1, largeFont.getHeight() + 1, 20);
            graphics.setColor(16777215);
            graphics.drawString(localTexts[langIndex][45], scrollX, largeFont.getHeight(), 20);
            graphics.drawString(localTexts[langIndex][45], scrollX - 1, largeFont.getHeight(), 20);
            // The title scrolls one pixel per call and wraps to the right edge once it is fully
            // off the left. The equality test relies on that one-pixel step.
            if (scrollX == -largeFont.stringWidth(localTexts[langIndex][45])) {
                scrollX = screenWidth;
            } else {
                scrollX--;
            }
        }
    }

    private boolean drawTextPage(Graphics graphics, boolean showChevron) {
        int lineOffs = 1;
        // Row 0 of the 256-pixel box holds the header, so a page shows linesPerPage - 1 items.
        // With font height 16 that gives 15, so 14 items per page.
        linesPerPage = 256 / font.getHeight() - 1;
        
        drawBackground(graphics);
        
        graphics.setColor(51);
        graphics.fillRect(6, 28, 228, 256);
        graphics.setColor(16777215);
        graphics.drawRect(6, 28, 228, 256);
        if (menuItems != null) {
            // This returns false when menuScroll is past the last page, and nothing but the frame
            // is drawn.
            if (menuScroll * (linesPerPage - 1) >= menuItems.length) {
                return false;
            }
            graphics.setFont(font);
            graphics.setColor(8947967);
            int idx = 1;
            while (idx < linesPerPage) {
                if (idx - 1 + menuScroll * (linesPerPage - 1) < menuItems.length) {
                    graphics.drawString(menuItems[idx - 1 + menuScroll * (linesPerPage - 1)],
                            screenWidth / 2, 28 + (idx + lineOffs) * font.getHeight(), 17);
                    // The blinking cursor block follows the last item or the last line of the
                    // page.
                    if ((idx - 1 + menuScroll * (linesPerPage - 1) == menuItems.length - 1
                            || idx == linesPerPage - 1) && blinkCounter % 8 < 4 && showChevron) {
                        int nameWidth = font.stringWidth(menuItems[idx - 1 + menuScroll * (linesPerPage - 1)]);
                        graphics.fillRect((screenWidth - nameWidth) / 2 + nameWidth + font.stringWidth(" ") / 2,
                                28 + (idx + lineOffs) * font.getHeight(), font.stringWidth(" ") / 2, font.getHeight());
                    }
                }
                idx++;
            }
        }
        graphics.drawString(headerText, screenWidth / 2, 28 + font.getHeight() - 1, 17);
        graphics.drawString(headerText, screenWidth / 2 - 1, 28 + font.getHeight() - 1, 17);
        if (blinkCounter % 8 < 4 && showChevron) {
            if (menuScroll > 0) {
                drawChevron(graphics, screenWidth / 2, 28 - largeFont.getHeight() / 2,
                        largeFont.getHeight() / 4, 0, 2, 16777215);
            }
            if ((menuScroll + 1) * (linesPerPage - 1) < menuItems.length) {
                drawChevron(graphics, screenWidth / 2, 284 + largeFont.getHeight() / 2,
                        largeFont.getHeight() / 4, 0, -2, 16777215);
            }
        }
        return true;
    }

    private void drawSoftKeys(Graphics graphics, int pressed) {
        int backColor = 0;
        int textColor = 0;
        switch (pressed) {
            case -1:
                backColor = 16777215;
                textColor = 16777215;
                break;
            case 1:
                backColor = 16777215;
                textColor = 0;
                break;
        }
        int textX = 1;
        int textAnchor = 0;
        int chevronCenter = 0;
        if (pressed == -1) {
            chevronCenter = screenWidth / 16 + 0;
            // -9 is ~8, so this sets LEFT (4) and clears RIGHT (8). Line 270 does the reverse with
            // -5.
            textAnchor = (textAnchor | 0x4) & -9;
        } else {
            chevronCenter = screenWidth - screenWidth / 16 - 0;
            textX = screenWidth - 1 - 0;
            textAnchor = (textAnchor | 0x8) & -5;
        }
        if (blinkCounter < 8) {
            drawChevron(graphics, chevronCenter, screenHeight - 2 + 1,
                    screenHeight / 32 + 2, 0, -1, backColor);
            drawChevron(graphics, chevronCenter, screenHeight - 2,
                    screenHeight / 32, 0, -1, textColor);
        }
        String text = hint1;
        if (pressed == -1) {
            text = hint2;
        }
        if (text != null) {
            graphics.setColor(backColor);
            graphics.drawString(text, textX, screenHeight - 2 + 1 - (screenHeight / 32 + 2),
                    textAnchor | 0x20);
        }
    }
    
    /**
     * For i1 0, line i is drawn at y + i2*i from centerX - i2*i to centerX + i2*i. With count 4
     * and i2 -2, rows y, y-2, y-4, y-6 with half-widths 0, 2, 4, 6 form a downward arrow, and i2 2
     * points up.
     */
    private void drawChevron(Graphics graphics, int centerX, int y, int count, int i1, int i2, int color) {
        graphics.setColor(color);
        int i = 0;
        while (i < count) {
            graphics.drawLine(
                    centerX + i1 * i + i2 * i * -1,
                    y + i2 * i + i1 * i * -1,
                    centerX + i1 * i + i2 * i * 1,
                    y + i2 * i + i1 * i * 1);
            i++;
        }
    }

    private void drawProgressBar(Graphics graphics, int startX, int y, int filled, int total) {
        // Segments split three quarters of the screen, so 180 / total. For total 6 that is 30 px.
        // total must be positive, and startX -1 centres the bar.
        int segmentWidth = screenWidth / 4 * 3 / total;
        if (startX == -1) {
            startX = (screenWidth - segmentWidth * total) / 2;
        }
        graphics.setColor(0, 0, 115);
        // Three stacked fills of 5, 3 and 1 px give the bar a bevelled look.
        graphics.fillRect(startX, y, segmentWidth * filled, 5);
        graphics.setColor(57, 57, 181);
        graphics.fillRect(startX, y + 1, segmentWidth * filled, 3);
        graphics.setColor(140, 140, 255);
        graphics.fillRect(startX, y + 2, segmentWidth * filled, 1);
    }

    int menuState;
    public int level3 = 0;
    public int phase;
    private int[] levelUnlocks = {1, 1, 1, 1};

    public void paintByState(Graphics graphics) {
        switch (menuState) {
            case 0:
                paintLoading(graphics);
                // The loader thread reference is dropped once loading finishes, so a later return
                // to state 0 starts a new loader.
                if (loadDone) {
                    gameThread = null;
                    setState2(2);
                    cheatStatus = 20;
                    cursor = 17;
                     levelTimer = -1;
                }
                break;
            case 1:
              // Game logic runs before drawing, and the camera is clamped after entities move, so
              // the frame shows the current positions.
              update();
              updateAll(graphics);
              updateBullets();
              clampCamera();
            updateStars();
            updateScroll();
            drawEffects(graphics);
                computeScore();
                level.paint();
                if (frame % 1 == 0) {
                    // The play area is clipped to viewHeight. The full clip is restored before the
                    // HUD so the HUD can draw below the view.
                    graphics.setClip(0, 0, screenWidth, viewHeight);
                    drawFrame(graphics);
                    drawPathsAndShots(graphics);
                    drawSprites(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHud(graphics, mapReady);
                }
                break;
            case 2:
                if (frame % 1 == 0) {
                    graphics.setClip(0, 0, screenWidth, viewHeight);
                    drawFrame(graphics);
                    drawPathsAndShots(graphics);
                    drawSprites(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHud(graphics, true);
                }
                runScreen(graphics);
                break;
               case 4:
                setLevelLabel(phase + 1);
                setState(0);
                break;
            case 6:
                // flashTimer counts frames here. After it reaches 0, it is decremented twice per
                // frame, and the flash image shows until it drops below -flashDuration.
                if (--flashTimer <= 0) {
                    if (--flashTimer < -flashDuration) {
                        // The respawn rewinds scrolling to the current spawn section and restarts
                        // from its first entry.
                        scrollRow = spawnColumns[spawnIndex] + 9;
                        scrollTicks = 0;
                        flag = 0;
                        effectCursor = spawnEntries[spawnIndex];
                        busy = false;
                        currentLevel = defaultLevel;
                        animTick = 0;
                        deathCounter = 0;
                        level.refresh();
                        cycleCount--;
                        resetStage(1);
                        flashTimer = flashDuration;
                        setState(1);
                         // The track number cycles 2..8 by phase. Phase 1 gives 2, and phase 8
                         // gives 2 again.
                         board.play((phase - 1) % 7 + 2, true, true);
                    } else {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, viewHeight);
                        graphics.drawImage(flashImage, screenWidth / 2, viewHeight / 2, 3);
                    }
                }
                break;
            case 7:
                graphics.drawImage(loseImage, screenWidth / 2, viewHeight / 2, 3);
                drawHud(graphics, true);
                drawSoftKeys(graphics, -1);
                // In this state flashTimer holds a millisecond timestamp set in setState(5). The
                // screen stays for up to 6000 ms unless pollInput returns -1.
                if (flashTimer + 6000 >= System.currentTimeMillis() && pollInput(false) != -1) {
                    break;
                }
                setMode(13);
                setState2(2);
                break;
        }
    }

    public void setState(int newState) {
        menuState = newState;
        switch (menuState) {
            case 1:
                clearKeyStates();
                mapReady = true;
                break;
            case 2:
                scrollX = screenWidth;
                setMode(6);
                break;
            case 4:
                clearLevelCache();
                // Phase 8 goes to the ending. Any other phase raises levelUnlocks[level3] only
                // when the next phase is new, and then saves.
                if (phase == 8) {
                    setMode(14);
                    setState2(2);
                } else {
                    if (phase + 1 > levelUnlocks[level3]) {
                        levelUnlocks[level3]++;
                        updateLabels();
                        saveRecord();
                    }
                }
                break;
            case 5:
                board.close();
                // When no lives remain, the lose screen is shown. Otherwise the flash-and-respawn
                // sequence runs with flashTimer reset to flashDuration.
                if (cycleCount == 0) {
                    flashTimer = System.currentTimeMillis();
                    board.play(10, false, true);
                    setState(7);
                } else {
                    flashTimer = flashDuration;
                    setState(6);
                }
                break;
        }
    }

    boolean loadDone;
    public final int capacity;
    public Thread gameThread;
    int loadTick;

    private void clampCamera() {
        if (health[0] > 0) {
            cameraY = toPixel(posY[0]) - viewHeight / 2;
            // The camera follows sprite 0 only while its health is positive, clamped to
            // 0..arenaHeight-viewHeight. With both at 240, cameraY stays 0.
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > arenaHeight - viewHeight) {
                cameraY = arenaHeight - viewHeight;
            }
        }
    }

    private short toShort(int value) {
        return (short) value;
    }

    private void clearLevelCache() {
        // Image slots below baseImageCount are shared and kept; only the level-specific slots
        // above it are released.
        for (int index = baseImageCount; index < images.length; index++) {
            images[index] = null;
            flashImages[index] = null;
            pendingImageData[index] = null;
            level.backgroundImage = null;
            level.tileSheet = null;
            level.bonusSheet = null;
        }
        clearKeyStates();
    }

    private void resetStage(int mode) {
        pauseTimer = frameStamp;
        switch (mode) {
            case 0:
                // A new game gets 5 - level3 lives.
                cycleCount = 5 - level3;
                score = 0;
                for (int slot = 0; slot < 7; slot++) {
                    collected[slot] = 0;
                }
                comboCount = 0;
                activeIndex = 0;
                gameOver = false;
                clearSprites(true);
                spawnSprite(toFixed(screenWidth / 4), toFixed(arenaHeight / 2), 1);
                if (phase == 1) {
                    pauseTimer = 0;
                    gameOver = true;

                    // In phase 1 the player starts off-screen to the left, two half-widths past
                    // the edge.
                    posX[0] = -(halfWidth(0) * 2);
                    attackerIndex = spawnSprite(posX[0], posY[0], 8);
                }
                resetState();
                break;
            case 1:
                activeIndex = 0;
                clearSprites(true);
                spawnSprite(toFixed(screenWidth / 4), toFixed(arenaHeight / 2), 1);
                resetState();
                break;
            case 2:
                if (phase == 6) {
                    // In phase 6, entities of kind 3 are shifted by the same offset that returns
                    // the player to the start point, so their positions relative to the player are
                    // kept.
                    int dx = toFixed(screenWidth / 4) - posX[0];
                    int dy = toFixed(arenaHeight / 2) - posY[0];
                    for (int index = 0; index < 60; index++) {
                        if (kinds[entityTypes[index]] == 3) {
                            posX[index] += dx;
                            posY[index] += dy;
                        }
                    }
                }
                break;
        }
        resetRound();
    }

    private void setLevelLabel(int newPhase) {
        board.close();
        phase = newPhase;
        charIndex = 0;
        headerText = new StringBuffer().append(localTexts[langIndex][90]).append(phase).toString();
        String[] lines = new String[1];
        lines[0] = localTexts[langIndex][89];
        menuItems = null;
        // 228 is the width of the text box drawn by drawTextPage.
        menuItems = wrapText(lines, font, 228);
        menuScroll = 0;
    }
   
     private void paintLoading(Graphics graphics) {
        // The loader thread starts on the first call only, and the title text is drawn only on
        // that frame.
        if (gameThread == null) {
            loadDone = false;
            loadTick = 0;
            gameThread = new Thread(this);
            gameThread.start();
            
            drawBackground(graphics);
            graphics.setFont(titleFont);
            graphics.setColor(255);
            graphics.drawString(localTexts[langIndex][88], screenWidth / 2 + 1, screenHeight / 2 + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(localTexts[langIndex][88], screenWidth / 2, screenHeight / 2, 17);
            graphics.drawString(localTexts[langIndex][88], screenWidth / 2 - 1, screenHeight / 2, 17);
        }
        int count = 6;
        int margin = 2;
        int[] colors = {255, 3355647, 7829503, 12303359, 16777215, 12303359, 7829503, 3355647, 255, 255, 255, 255};
        // Six bars at x = 30 * step + 2 for step 1..6, each 26 px wide. The colour table is read
        // at an offset that moves each frame.
        for (int step = 1; step <= count; step++) {
            graphics.setColor(colors[(loadTick + step) % colors.length]);
            graphics.fillRect(screenWidth / 8 * step + margin,
                    screenHeight / 4 * 3, screenWidth / 8 - margin * 2, screenHeight / 32);
        }
        loadTick++;
    }

    public void initArena() {
        arenaHeight = 240;
        // With cameraX 240 this gives 240 / 16 + 2 = 17.
        wrapPeriod = cameraX / 16 + 2;
    }

    public void loadLevel() {
        tileSet = levelTileSets[phase - 1];
        driftSpeed = 1;
        short[] data = loadShortFile("Map_Tile_Attributes_numberFile.dat");
        // Each phase owns 1728 shorts, three tables of 576 in a row: ids, then flags, then extras.
        // For example, phase 3 starts at 3456.
        int base = 1728 * (phase - 1);
        for (int tile = 0; tile < 576; tile++) {
            tileIds[tile] = data[base + tile];
            tileFlags[tile] = (byte) data[base + 576 + tile];
            tileExtras[tile] = (byte) data[base + 1152 + tile];
        }
        // These stages carry extra tiles stored after the regular tile tables
        if (phase == 1 || phase == 2 || phase == 7) {
            int extraBase = 12095;
            if (phase == 2) {
                extraBase += 1728;
            } else if (phase == 7) {
                extraBase += 3456;
            }
            for (int tile = 0; tile < tileCount[phase - 1]; tile++) {
                // Extra tiles go after the stage's regular range, and nonzero extra ids are
                // shifted by stageLimits so they number after the regular ids. Zero is left
                // unchanged.
                tileIds[stageLimits[phase - 1] - 1 + tile] = data[extraBase + tile];
                if (tileIds[stageLimits[phase - 1] - 1 + tile] != 0) {
                    tileIds[stageLimits[phase - 1] - 1 + tile] += stageLimits[phase - 1];
                }
                tileFlags[stageLimits[phase - 1] - 1 + tile] = (byte) data[extraBase + 576 + tile];
                tileExtras[stageLimits[phase - 1] - 1 + tile] = (byte) data[extraBase + 1152 + tile];
            }
        }
        Object o = null;
        parseSpriteMap();
        scrollRow = 9;
        flag = 0;
        scrollTicks = 0;
        scrollLock = 0;
        busy = false;
    }

    public void parseSpriteMap() {
        short[][] map = readMap(phase, true);
        effectCursor = 0;
        spawnIndex = 0;
        // 383 marks a spawn row; other positive values are sprite entries
        for (int row = 0; row < levelRows; row++) {
            for (int col = 0; col < 15; col++) {
                if (map[row][col] == 383) {
                    spawnIndex++;
                } else if (map[row][col] > 0) {
                    effectCursor++;
                }
            }
        }
        // The first pass only counted entries so the arrays could be sized exactly. The second
        // pass fills them, so both passes must test the same conditions.
        entryRow = new byte[effectCursor];
        columnKeys = new byte[effectCursor];
        effectIds = new short[effectCursor];
        effectCursor = 0;
        spawnColumns = new int[spawnIndex];
        spawnEntries = new int[spawnIndex];
        spawnIndex = 0;
        for (int row = 0; row < levelRows; row++) {
            for (int col = 0; col < 15; col++) {
                if (map[row][col] == 383) {
                    spawnColumns[spawnIndex] = row;
                    // Records which entry each spawn section begins at. The first section begins
                    // at entry 0; later ones point one past the entries counted before their
                    // marker.
                    spawnEntries[spawnIndex] = effectCursor + 1;
                    if (spawnIndex == 0) {
                        spawnEntries[spawnIndex]--;
                    }
                    spawnIndex++;
                } else if (map[row][col] > 0) {
                    // The row is stored as row - 128 so that rows 0..255 fit in a signed byte. Add
                    // 128 back to read it, which means levelRows must not exceed 256.
                    entryRow[effectCursor] = (byte) (row - 128);
                    columnKeys[effectCursor] = (byte) col;
                    effectIds[effectCursor] = map[row][col];
                    effectCursor++;
                }
            }
        }
        effectCursor = 0;
        spawnIndex = 0;
    }

    public short[][] readMap(int index, boolean sprites) {
        // The row count comes from phase, not from index, so index only picks the file name, such
        // as "/Sprite3.map".
        levelRows = levelRowCounts[phase - 1];
        String prefix;
        if (sprites) {
            prefix = "Sprite";
        } else {
            prefix = "Level";
        }
        short[] raw = loadShortData(new StringBuffer().append("/").append(prefix).append(index).append(".map").toString(), levelRows * 15);
        int pos = 0;
        short[][] map = new short[levelRows][15];
        // The file is stored column by column
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < levelRows; row++) {
                map[row][col] = raw[pos];
                pos++;
            }
        }
        return map;
    }

    public byte[][] readByteMap(int index) {
        byte[] raw = loadBytes("/m.dat", index);
        // The row count is derived from the byte count. Trailing bytes beyond a multiple of 15 are
        // not read.
        levelRows = raw.length / 15;
        int pos = 0;
        byte[][] map = new byte[levelRows][15];
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < levelRows; row++) {
                map[row][col] = raw[pos];
                pos++;
            }
        }
        return map;
    }

    public void updateScroll() {
        if (scrollRow != 0 || scrollTicks != 0) {
            advanceScroll();
        }
    }

    // Moves the map forward and switches to the next spawn section when reached
    private void advanceScroll() {
        if (scrollLock == 0 && !busy) {
            scrollTicks += driftSpeed;
            // 16 ticks make one row. With driftSpeed 1, scrollRow advances every 16 calls, and
            // flag cycles through 0..wrapPeriod-1.
            if (scrollTicks >= 16) {
                int rows = scrollTicks / 16;
                scrollRow += rows;
                scrollTicks -= 16 * rows;
                flag += rows;
                if (flag >= wrapPeriod) {
                    flag -= wrapPeriod;
                }
                // The next spawn row is checked 9 rows ahead of scrollRow. Entering the last
                // section locks scrolling through busy and returns early.
                if (spawnIndex < spawnColumns.length - 1 && scrollRow + 9 >= spawnColumns[spawnIndex + 1]) {
                    if (spawnIndex >= spawnColumns.length - 2) {
                        busy = true;
                        for (int slot = 0; slot < 60; slot++) {
                            if (entityTypes[slot] == 272 || entityTypes[slot] == 283) {
                                posX[slot] -= 1000;
                            }
                        }
                        board.play(12, true, true);
                        return;
                    }
                    // spawnIndex only moves on once scrollRow is 9 rows past the next spawn row,
                    // so respawns reuse the current section until then.
                    if (scrollRow - 9 >= spawnColumns[spawnIndex + 1]) {
                        spawnIndex++;
                    }
                }
            }
        }
    }

    private TileRenderer level;
    public int tileSet;
    public  int[] levelTileSets = {1, 1, 0, 2, 1, 1, 0};
    int levelRows;
    int[] levelRowCounts;
    public int scrollRow;
    public int flag;
    public int wrapPeriod;
    public int arenaHeight;
    public int scrollTicks;
    int driftSpeed;
    int scrollLock;
    int[] stageLimits;
    int[] tileCount;
    short[] tileIds;
    byte[] tileFlags;
    byte[] tileExtras;
    byte[] entryRow;
    byte[] columnKeys;
    short[] effectIds;
    int effectCursor;
    int[] spawnColumns;
    int[] spawnEntries;
    int spawnIndex;
    boolean busy;
    public int defaultLevel;
    public int currentLevel;
    public int animTick;
    public int deathCounter;
    public int baseImageCount;
    short[] kinds;
    short[] moveSpeeds;
    Image[] images;
    Image[] flashImages;
    byte[][] pendingImageData;
    boolean[] active;
    int[] posX;
    int[] posY;
    byte[] health;
    byte[] frameIndex;
    short[] entityTypes;
    final int maxSprites;
    int[] cooldowns;
    int activeIndex;
    int frameStamp;
    int comboCount;
    public int score;
    public int[] collected;
    int cycleCount;
    int pauseTimer;
    int flashDuration;
    boolean gameOver;
    int attackerIndex;
    long flashTimer;
    boolean mapReady;
    Image flashImage;
    Image loseImage;
    int bonusCount;
    int bufferB;
    final int rowHeight;
    final int colWidth;
    final int mapWidth;
    int[] columnHeights;
    final int[] scratch;
    byte difficulty;
    private Thread thread;
}
