/*
 * Runs a vertical shooter session one tick at a time: update runs the wave script, moves shots,
 * enemy bullets, enemies, pickups and explosions, and resolves collisions, then render draws
 * everything back to front. Every object is a row in a fixed int array whose column 0 holds a
 * sprite index, with 4 meaning free. Rows are filled at a rolling index that wraps and overwrites
 * the oldest. Enemy bullets that match the player's colour feed a charge gauge instead of hurting.
 * After wave 53 a screen flash brings the boss, whose death flies the player out and starts the
 * next stage. release nulls all state, so nothing may run afterwards.
 */
package app.screen;

import java.util.Random;

import app.core.HighScoreStore;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Runs one play session of the shooter: player, player shots, enemies,
 * enemy bullets, items, bombs, explosions, HUD and the stage script.
 */
public class StageScreen {

    private Plane.GameCanvas g = null;
    /**
     * Starts at 10, so the first colour toggle shows the shield for only one frame: drawPlayer
     * raises it to 11, which is past 5, and resets it to 0. Every later toggle then lasts six
     * frames, counting 1 to 6.
     */
    private int shieldFrames = 10;
    private Random random;
    /**
     * Set by key 3 and cleared by drawPlayer once shieldFrames passes 5. While true, the shield
     * sprite replaces the coloured body sprite.
     */
    private boolean shieldActive = false;
    /**
     * True from each respawn until drawPausedText has run 51 times. While it is set, enemy bullets
     * and enemy contact cost no hp, hp is pinned at 500, and movePlayer first runs the entry
     * climb.
     */
    private boolean introActive = false;
    private int introTimer = 0;
    /**
     * Counts drawFlash calls while flashing. The screen alternates black and white every 6 calls,
     * and on the 24th call the flash ends and the boss wave is spawned.
     */
    private int flashTimer = 0;
    /**
     * Counts update calls within the current wave. advanceStage resets it after it passes 3 *
     * tickUnit.
     */
    private int tickCounter = 0;
    /**
     * Number of completed 31-tick periods, the clock of the spawn script. lastWave holds the wave
     * the script last acted on, so each wave's spawns run once.
     */
    private long wave = 0L;
    private long lastWave = 0L;
    /**
     * Read by initPlayerScore. initEnemies may overwrite it, together with startBombs, according
     * to returnState, before the first respawn reads them.
     */
    private int startWeaponLevel = 1;
    private int startBombs = 3;
    /**
     * Sizes the bombs ring and is the upper cap applied to the bomb count after a pickup.
     */
    private int maxBombs = 10;
    /**
     * Becomes player[7] in the constructor. Because newStage adds one life before respawnPlayer
     * takes one, the count stays at 2, and the third death ends the game.
     */
    private int startLives = 2;
    /**
     * Static, so it is shared by every instance; the constructor resets it. It keeps counting
     * cleared stages while g.currentStage is capped at 1, and it picks the numeral for the stage
     * title.
     */
    public static int stageNumber = 0;
    /**
     * Taken from sprite 0's frame. It sizes the player hitbox, the pickup box and the entry-climb
     * height, and playerHalfWidth also divides every aimed-shot velocity.
     */
    private int playerHeight = 0;
    private int playerHalfWidth = 0;
    /**
     * Rolling write positions for the enemy bullet, enemy, pickup and explosion pools. Each wraps
     * to 0 at the end of its pool, so a new row replaces the oldest one in that slot.
     */
    private int enemyBulletIndex = 0;
    private int enemyIndex = 0;
    private int itemIndex = 0;
    private int explosionIndex = 0;
    /**
     * Counts the burst volleys of the stage-0 boss. 0 means no burst is running, and updateBoss
     * resets it to 0 once it reaches 2.
     */
    private int bossBurstCount = 0;
    /**
     * Rolled afresh, 0 to 3, on every boss shot. It chooses which volley updateBoss fires.
     */
    private int bossPattern = 0;
    /**
     * The boss's starting hp, 25000 on stage 0 and 30000 on stage 1. drawEnemies divides it by 40
     * to size each health-bar segment.
     */
    private int bossMaxHp = 0;
    private boolean gameOver = false;
    /**
     * Set when the boss dies. update then skips the script, shots, bullets and collisions, and
     * handleVictoryFinish flies the player out before nextStage clears it.
     */
    private boolean stageCleared = false;
    /**
     * Set by advanceStageScript once the boss is due. drawFlash runs the 24-frame flash while it
     * is true and spawns the boss when it ends.
     */
    private boolean flashing = false;
    /**
     * Guards against starting the boss flash twice in one stage. Once true, it also enables the
     * enemy colour flips on even waves.
     */
    private boolean bossSpawned = false;
    /**
     * Background scroll position in pixels. It runs from 0 up to one tile height of sprite 5, then
     * wraps to 0.
     */
    private int scrollOffset = 0;
    /**
     * Length of the shot, enemy, enemy-bullet and explosion pools. The collision loop walks all
     * four pools with one shared index, so they must stay the same length.
     */
    private int maxObjects = 100;
    /**
     * Base speed in pixels per tick. Shots fly up at 4, enemy bullets mostly at 4, and enemies
     * usually at speed / 2 = 2.
     */
    private int speed = 4;
    private int playerBoost = 2;
    /**
     * With the test tickCounter > 3 * tickUnit, a wave lasts 31 ticks.
     */
    private int tickUnit = 10;
    /**
     * The player tilts after a direction is held for more than 5 ticks. A bomb's flash frame is
     * its age / 5.
     */
    private int frameDelay = 5;
    /**
     * Holds the stage title during the intro; drawPausedText sets it to null when the intro ends,
     * which stops the title from being drawn.
     */
    private StringBuffer stageTitle;
    /**
     * Drawn by render only while g.paused is set and it is non-null, and set to null by release.
     */
    public  StringBuffer message;
    /**
     * The player's colour, 0 or 1. It is compared with column 7 of each enemy bullet, and it picks
     * the sprite variants for the player, its shots and the charge gauge.
     */
    public int colorMode = 0;
    /**
     * Charge gauge, 0 to 9, starting at 5 on each respawn. It falls by one every 11 volleys and
     * rises by one for every 5 bullets absorbed. At 0 the weapon drops to level 1 and fires half
     * as often.
     */
    public int charge = 5;
    /**
     * Counts same-coloured bullets absorbed. Every fifth absorbed bullet adds a point of charge.
     */
    public int absorbed = 0;
    /**
     * Offsets of the charge gauge from the bottom-right corner of the screen, in pixels.
     */
    public int gaugeMarginX = 2;
    public int gaugeMarginY = 8;
    /**
     * The volley counter must pass this value before charge drops, so charge falls by one every 11
     * volleys.
     */
    public int chargeDrainShots = 10;
    /**
     * Volleys fired since the last charge drain.
     */
    public int shotCount = 0;
    /**
     * The weapon level stored while charge is 0. It is restored when charge first rises again, and
     * weapon pickups raise it, up to 3, while charge is empty.
     */
    public int savedWeaponLevel = 0;
    /**
     * When false, updateShots spawns no player shots at all. Existing shots still move.
     */
    public boolean autoFire = true;
    public boolean colorsSwapped = false;
    /**
     * Divides nearly every enemy fire delay. For example, the common range 25 to 29 becomes 8 or 9
     * ticks.
     */
    public int fireRateDivisor = 3;
    /**
     * Indexed by stageNumber when building the title, capped at the last of its ten entries.
     */
    public String[] numerals = {"\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d",
            "\u5341"};
    /**
     * Set once the entry climb reaches its target height, so the climb is not repeated during the
     * same intro.
     */
    public boolean entered = false;
    /**
     * Cleared during the victory fly-out, so movePlayer ignores held keys while the player is
     * moved automatically.
     */
    public boolean controlsEnabled = true;
    // [0] sprite (4 = hidden), [1] x, [2] y, [3]/[4] left/right hold counters, [5] hp, [6] frame, [7] lives
    private int[]   player = new int[8];
    /**
     * [0] bombs in stock, [1] and [2] screen size, [3] damage to enemies with behaviour 5 to 19,
     * [4] damage to behaviour 20 and above, [5] bomb lifetime in frameDelay units, [6] next slot
     * in bombs.
     */
    private int[]   bombState = new int[7];
    /**
     * [0] 1 while the bomb is active, [1] and [2] the drop position, [3] age in ticks, [4] 1 once
     * its damage has been applied.
     */
    private int[][] bombs = new int[maxBombs][5];
    // [0] next shot slot, [1] fire timer, [2] weapon level, [3] shot damage
    private int[]   weapon = new int[4];
    /**
     * [0] sprite (4 = free), [1] x, [2] y, [3] dx, [4] dy, [5] animation frame chosen by
     * direction, [6] colour.
     */
    private int[][] shots = new int[maxObjects][7];
    /**
     * [0] sprite (4 = free), [1] x, [2] y, [3] dx, [4] dy, [5] damage to the player, [6] burst
     * countdown (0 = none), [7] colour.
     */
    private int[][] enemyBullets = new int[maxObjects][8];
    /**
     * Six pickups: [0] kind and frame (0 weapon, 1 bomb, 4 free), [1] x, [2] y, [3] dx, [4] dy.
     */
    private int[][] items = new int[6][5];
    /**
     * [0] sprite 42 to 45 (4 = free), [1] x, [2] y, [3] age in ticks.
     */
    private int[][] explosions = new int[maxObjects][4];
    // [0] sprite (4 = free), [1] x, [2] y, [3] dx, [4] dy, [5] hp, [6] fire timer,
    // [7] score value (frame for the boss), [8] behaviour, [9] colour
    private int[][] enemies = new int[maxObjects][10];
    /**
     * Scratch velocities shared by every aimed-shot routine. Each routine overwrites them before
     * use, so nothing carries over between calls.
     */
    int aimX1;
    int aimY1;
    int aimX2;
    int aimY2;
    /**
     * Makes the victory music start only once per fly-out. nextStage clears it.
     */
    public  boolean victoryMusicStarted = false;

    /**
     * Leaves the lives and hp set so that newStage's respawn keeps 2 lives. Because player[5] is
     * 0, that respawn also resets the weapon and the bomb stock.
     */
    public StageScreen(Plane.GameCanvas g) {
        this.g = g;
        this.random = new Random();
        this.g.suspended = false;
        this.g.bestScore = 0;
        this.g.currentStage = 0;
        this.player[7] = this.startLives;
        this.player[5] = 0;
        stageNumber = this.g.currentStage;
        this.playerHeight = this.g.gameSprites[0].frameHeight;
        this.playerHalfWidth = this.g.gameSprites[0].frameWidth / 2;
        newStage();
    }

    private void newStage() {
        // The title is a fixed prefix, the numeral for stageNumber and a fixed suffix.
        this.stageTitle = new StringBuffer(new StringBuffer().append("\u7b2c").append(this.numerals[Math.min(stageNumber, this.numerals.length - 1)]).append("\u5173").toString());
        // Must run before respawnPlayer, because it sets the start weapon and bombs that
        // initPlayerScore and initVars copy.
        initEnemies();
        // Cancels the life respawnPlayer is about to take, so starting a stage costs nothing.
        this.player[7]++;
        respawnPlayer();
        // Stage music starts only from the second stage on, after every player is stopped; the
        // first stage keeps whatever was already playing.
        if (stageNumber > 0) {
            for (int n = 0; n < 5; n++)
                if (this.g.midiPlayers[n] != null)
                    this.g.midiPlayers[n].stop();
            if (this.g.musicEnabled) {
                if (this.g.midiPlayers[1] == null) this.g.midiPlayers[1] = new MidiPlayer("/sound/MissionII.mid");
                this.g.midiPlayers[1].play(-1);
            }
        }
        // Frees every shot, enemy, enemy bullet, explosion and pickup, so nothing carries into the
        // new stage. The bombs array is not touched here.
        for (int n = 0; n < this.maxObjects; n++) {
            this.shots[n][0] = 4;
            this.enemies[n][0] = 4;
            this.enemyBullets[n][0] = 4;
            this.explosions[n][0] = 4;
            if (n < 6) this.items[n][0] = 4;
        }
    }

    private void initEnemies() {
        // returnState 2 starts with a single-stream weapon and no bombs, and returnState 3 with
        // the top weapon level and 3 bombs; any other value keeps the field defaults.
        if (this.g.returnState == 2) { this.startWeaponLevel = 1; this.startBombs = 0; }
        if (this.g.returnState == 3) { this.startWeaponLevel = 3; this.startBombs = 3; }
    }

    private void updateShots() {
        // Moves every live shot by its velocity, then frees it once it is past 10 pixels above the
        // top edge or off either side.
        for (int n = 0; n < this.maxObjects; n++) {
            if (this.shots[n][0] != 4) {
                this.shots[n][1] += this.shots[n][3];
                this.shots[n][2] += this.shots[n][4];
                if (this.shots[n][2] < -10 ||
                    this.shots[n][1] < 0 ||
                    this.shots[n][1] > this.g.screenWidth) {
                    this.shots[n][0] = 4;
                }
            }
        }

        // Nothing is fired after game over or while auto fire is off. The fire timer counts one
        // per tick.
        if (!this.gameOver && this.autoFire) {
            this.weapon[1]++;
            // The timer must pass 3, so a volley goes out every 4th tick. With charge at 0 it must
            // pass 6, giving one volley every 7 ticks.
            int n2 = (this.charge == 0)? 6 : 3;
            if (this.weapon[1] > n2) {
                // Level 1 fires one shot, level 2 three, level 3 six. Levels outside 1 to 3 fire
                // nothing, but the timer still resets and counts the volley.
                if (this.weapon[2] == 1) spawnPlayerShot(this.player[1], 0);
                if (this.weapon[2] == 2) {
                    // When keyCodesBuffer[0] is 0, the outer shots drift 1 pixel per tick to each
                    // side. When it is 1, the factor 1 - 1 is 0 and every shot flies straight up.
                    spawnPlayerShot(this.player[1] - 6, -1 * (1 - this.g.keyCodesBuffer[0]));
                    spawnPlayerShot(this.player[1],           0);
                    spawnPlayerShot(this.player[1] + 6,  1 * (1 - this.g.keyCodesBuffer[0]));
                }
                if (this.weapon[2] == 3) {
                    spawnPlayerShot(this.player[1] - 6, -1 * (1 - this.g.keyCodesBuffer[0]));
                    spawnPlayerShot(this.player[1] - 9, -1 * (1 - this.g.keyCodesBuffer[0]));
                    spawnPlayerShot(this.player[1] + 3,           0);
                    spawnPlayerShot(this.player[1] - 3,           0);
                    spawnPlayerShot(this.player[1] + 6,  1 * (1 - this.g.keyCodesBuffer[0]));
                    spawnPlayerShot(this.player[1] + 9,  1 * (1 - this.g.keyCodesBuffer[0]));
                }
                // Resetting here, inside the fire branch, keeps the timer counting until the next
                // volley is due.
                this.weapon[1] = 0;
                this.shotCount++;
                // shotCount must pass 10, so charge drains once every 11 volleys. The gauge is
                // never pushed below 0.
                if (this.shotCount > this.chargeDrainShots) {
                    this.shotCount = 0;
                    if (this.charge > 0) {
                        this.charge--;
                        // When charge runs out, the current weapon level is stored and the weapon
                        // drops to 1. A later charge gain restores the stored level.
                        if (this.charge == 0) { this.savedWeaponLevel = this.weapon[2]; this.weapon[2] = 1; }
                    }
                }
            }
        }
    }

    private void dropBomb() {
        // Does nothing with an empty stock. Under returnState 3 the stock is not reduced, so bombs
        // are unlimited there.
        if (this.bombState[0] > 0) {
            if (this.g.returnState != 3) this.bombState[0]--;
            // The new bomb takes the ring slot at bombState[6] with age 0 and its damage not yet
            // applied. handleBombClear and manageDrawnShots pick it up from there.
            this.bombs[this.bombState[6]][0] = 1;
            this.bombs[this.bombState[6]][1] = this.player[1];
            this.bombs[this.bombState[6]][2] = this.player[2];
            this.bombs[this.bombState[6]][3] = 0;
            this.bombs[this.bombState[6]][4] = 0;
            this.bombState[6]++;
            // With 10 slots, an eleventh bomb dropped while all are still active reuses slot 0.
            if (this.bombState[6] >= this.maxBombs) this.bombState[6] = 0;
        }
    }

    private void spawnPlayerShot(int x, int dx) {
        // Sprite 11 picks its frame by direction: 0 for left-leaning, 1 for straight, 2 for
        // right-leaning. Sprite 12 always uses frame 0.
        if (this.g.keyCodesBuffer[0] == 0) {
            this.shots[this.weapon[0]][0] = 11;
            if (dx < 0) this.shots[this.weapon[0]][5] = 0;
            if (dx == 0) this.shots[this.weapon[0]][5] = 1;
            if (dx > 0) this.shots[this.weapon[0]][5] = 2;
        } else {
            this.shots[this.weapon[0]][0] = 12;
            this.shots[this.weapon[0]][5] = 0;
        }
        this.shots[this.weapon[0]][1] = x;
        // Shots start half a player height below the player's y, since y is the top of the player
        // sprite.
        this.shots[this.weapon[0]][2] = this.player[2] - this.playerHeight / 2;
        this.shots[this.weapon[0]][3] = dx;
        // Every player shot climbs 4 pixels per tick.
        this.shots[this.weapon[0]][4] = -this.speed;
        // The shot keeps the player's colour at firing time. drawShots uses it to add 38 to the
        // sprite index for colour 1.
        if (this.colorMode == 0) this.shots[this.weapon[0]][6] = 0;
        else                     this.shots[this.weapon[0]][6] = 1;
        // Advancing the shared slot after each shot lets one volley fill consecutive slots; 100
        // slots hold about 16 six-shot volleys before wrapping.
        this.weapon[0]++;
        if (this.weapon[0] >= this.maxObjects) this.weapon[0] = 0;
    }

    /**
     * Resets the shot ring and fire timer, applies the start weapon level and sets the shot damage
     * to 100, so a 400-hp enemy takes four hits.
     */
    private void initPlayerScore() {
        this.weapon[0] = 0;
        this.weapon[1] = 0;
        this.weapon[2] = this.startWeaponLevel;
        this.weapon[3] = 100;
    }

    private void initVars() {
        // Refills the bomb stock. The screen size, damage and lifetime entries are set only when
        // keyCodesBuffer[2] is 2.
        this.bombState[0] = this.startBombs;
        // Lifetime 3 at frameDelay 5 means a bomb lasts 15 ticks. When this branch is skipped,
        // bombState[5] keeps its earlier value, which is 0 on a new instance, so a bomb is freed
        // on its first drawn frame.
        if (this.g.keyCodesBuffer[2] == 2) {
            this.bombState[1] = this.g.screenWidth;
            this.bombState[2] = this.g.screenHeight;
            this.bombState[3] = 500;
            this.bombState[4] = 800;
            this.bombState[5] = 3;
        }
        // The bomb ring restarts at slot 0.
        this.bombState[6] = 0;
    }

    private void respawnPlayer() {
        // Only a dead or new player (hp at or below 0) loses weapon and bombs; the respawn at a
        // stage change keeps them because hp is still positive.
        if (this.player[5] <= 0) {
            this.initPlayerScore();
            this.initVars();
        }
        // The player becomes visible again, horizontally centred and just below the bottom edge,
        // ready for the entry climb, with full hp and the neutral tilt frame.
        this.player[0] = 0;
        this.player[1] = this.g.screenWidth / 2;
        this.player[2] = this.g.screenHeight;
        this.player[3] = 0;
        this.player[4] = 0;
        this.player[5] = 500;
        this.player[6] = 1;

        // Game over comes when this goes below 0: starting from 2, the third death reaches -1.
        this.player[7]--;
        this.entered = false;
        // The player stays hidden, the lose tune plays once after every player is stopped, and the
        // intro and charge resets are skipped.
        if (this.player[7] < 0) {
            this.gameOver = true;
            this.player[0] = 4;
            if (this.g.musicEnabled) {
                for (int n = 0; n < 5; n++)
                    if (this.g.midiPlayers[n] != null) this.g.midiPlayers[n].stop();
                if (this.g.midiPlayers[4] == null) this.g.midiPlayers[4] = new MidiPlayer("/sound/Lose.mid");
                this.g.midiPlayers[4].play(1);
            }
            return;
        }
        // Every respawn restarts the intro, puts the colour back to 0 and refills charge to 5 with
        // the absorb and volley counters cleared.
        this.introActive = true;
        this.colorMode = 0;
        this.charge = 5;
        this.absorbed = 0;
        this.shotCount = 0;
        this.savedWeaponLevel = 0;
    }

    private void drawPausedText(Graphics gr) {
        // Runs only while the intro is active and the game is not paused; the intro timer, the
        // blinking and the hp pin are all advanced from here.
        if (this.introActive && !this.g.paused) {
            if (this.stageTitle != null) {
                // A bold system font of medium size, using the MIDP constant values.
                Font f = Font.getFont(0, 1, 0);
                // Centres using the width of a fixed three-character string rather than the
                // current title, and clips to that width and 20 pixels of height.
                int tw = f.stringWidth("\u7b2c\u4e00\u5173");
                int n2 = (this.g.screenWidth - tw) / 2;
                gr.setClip(n2, this.g.screenHeight / 2 - 10, tw, 20);
                gr.setColor(16247315);
                gr.drawString(this.stageTitle.toString(), (this.g.screenWidth - tw) / 2, this.g.screenHeight / 2 - 10, 16 | 4);
            }
            // Counting happens here, in the draw pass, so the intro lasts 51 rendered frames.
            this.introTimer++;
            // Hides the player on ticks 1 to 3, shows it on 4 to 7, and so on: a blink with a
            // period of 8 frames.
            if (this.introTimer % 8 < 4) this.player[0] = 4;
            else                         this.player[0] = 0;

            // On the 51st call the player is made visible, the timer is reset and the title is
            // dropped.
            if (this.introTimer > 50) {
                this.player[0] = 0;
                this.introTimer = 0;
                this.introActive = false;
                this.stageTitle = null;
            }
            // Pins hp at 500 every intro frame, so no damage can carry over from the intro.
            this.player[5] = 500;
        }
    }

    // ======================= Movement ========================

    private void movePlayer() {
        // The player rises from the bottom edge by 4 pixels per tick until it is 2 player heights
        // above the bottom, for example 15 ticks when playerHeight is 30. Input is ignored until
        // then.
        if (this.introActive && this.player[2] > this.g.screenHeight - this.playerHeight * 2 && !this.entered) {
            this.player[2] += -this.speed;
            if (this.player[2] <= this.g.screenHeight - this.playerHeight * 2) this.entered = true;
            return;
        }
        // A hidden player, either blinking in the intro or after game over, cannot move.
        if (this.player[0] == 4) return;
        // leftHeld and rightHeld change x, while upHeld and downHeld change y. Each step is speed +
        // playerBoost, which is 6 pixels.
        if (this.g.leftHeld ) {
            this.player[1] -= this.speed + this.playerBoost;
            // x is the sprite centre, so it is clamped to stay half a sprite width inside both
            // edges.
            if (this.player[1] < this.playerHalfWidth) this.player[1] = this.playerHalfWidth;
        }
        if (this.g.rightHeld) {
            this.player[1] += this.speed + this.playerBoost;
            if (this.player[1] > this.g.screenWidth - this.playerHalfWidth) this.player[1] = this.g.screenWidth - this.playerHalfWidth;
        }
        if (this.g.upHeld   ) {
            this.player[2] -= this.speed + this.playerBoost;
            if (this.player[2] < 0) this.player[2] = 0;
        }
        if (this.g.downHeld ) {
            this.player[2] += this.speed + this.playerBoost;
            // y is the sprite top, so the bottom limit leaves one full player height on screen.
            if (this.player[2] > this.g.screenHeight - this.playerHeight) this.player[2] = this.g.screenHeight - this.playerHeight;
        }
    }

    // ======================= Frame elapse ========================

    private void updatePlayerFrame() {
        // Each counter counts the ticks its direction has been held and resets to 0 on release.
        if (this.g.leftHeld ) { this.player[3]++; } else this.player[3] = 0;
        if (this.g.rightHeld) { this.player[4]++; } else this.player[4] = 0;
        this.player[6] = 1;
        // Frame 1 is level. After more than 5 ticks of holding left the frame is 0, and after
        // right it is 2. Right wins when both are held.
        if (this.player[3] > this.frameDelay) this.player[6] = 0;
        if (this.player[4] > this.frameDelay) this.player[6] = 2;
    }

    private void advanceStage() {
        // Runs every tick, including while the stage is cleared, so the wave keeps advancing
        // during the fly-out.
        this.tickCounter++;
        if (this.tickCounter > 3 * this.tickUnit) {
            this.wave++;
            this.colorsSwapped = false;
            this.tickCounter = 0;
        }
    }

    private void drawBackground(Graphics gr) {
        // Scrolling stops while the game is paused or suspended to the menu. The offset wraps once it
        // passes one tile height.
        if (!this.g.suspended && !this.g.paused) this.scrollOffset++;
        // The offset runs from 0 up to the tile height inclusive, then wraps, keeping the row
        // pattern continuous.
        if (this.scrollOffset > this.g.gameSprites[5].frameHeight) this.scrollOffset = 0;
        // Draws rows from the one just below the bottom edge up to the one above the top edge.
        // Frame 1 - currentStage gives each of the two stages its own tile.
        for (int n = this.g.screenHeight / this.g.gameSprites[5].frameHeight; n >= -1; n--)
            this.g.gameSprites[5].drawFrame(gr, 1 - this.g.currentStage, 0,
                n * this.g.gameSprites[5].frameHeight + this.scrollOffset, 16 | 4);
    }

    // Spawns one enemy bullet; type 2000 is a delayed bursting bullet drawn as type 19
    private void spawnHoming(int type, int x, int y, int dx, int dy, int color) {
        // A bullet is never stationary: with no velocity it falls at speed.
        if (dy == 0 && dx == 0)     dy = this.speed;
        this.enemyBullets[this.enemyBulletIndex][0] = type;
        this.enemyBullets[this.enemyBulletIndex][1] = x;
        this.enemyBullets[this.enemyBulletIndex][2] = y;
        this.enemyBullets[this.enemyBulletIndex][3] = dx;
        this.enemyBullets[this.enemyBulletIndex][4] = dy;
        this.enemyBullets[this.enemyBulletIndex][6] = 0;
        // Type 2000 is stored as sprite 19 with a burst countdown of 5 to 8 ticks.
        // updateEnemyBullets then bursts it into 8 bullets of type 18.
        if (type == 2000) { this.enemyBullets[this.enemyBulletIndex][0] = 19;
                            this.enemyBullets[this.enemyBulletIndex][6] = nextFireDelay(2000); }
        // Damage dealt on hit: 100 for type 18, 500 for 19 and 2000, 200 for 20. Five type-19 hits
        // would need only one more hit of any kind to kill a full 500-hp player.
        if (type == 18  ) this.enemyBullets[this.enemyBulletIndex][5] = 100;
        if (type == 19 || type == 2000) this.enemyBullets[this.enemyBulletIndex][5] = 500;
        if (type == 20  ) this.enemyBullets[this.enemyBulletIndex][5] = 200;
        // Any nonzero colour counts as colour 1, so the player's colour comparison only ever sees
        // 0 or 1.
        if (color == 0  ) this.enemyBullets[this.enemyBulletIndex][7] = 0;
        else              this.enemyBullets[this.enemyBulletIndex][7] = 1;
        this.enemyBulletIndex++;
        if (this.enemyBulletIndex >= this.maxObjects) this.enemyBulletIndex = 0;
    }

    private void spawnDrifters() {
        // One drifter enters above the top at x = width / 5, falling at 2 pixels per tick, with
        // 400 hp, fire delay type 1, a score of 400 and behaviour 1. It is the only enemy whose
        // death drops a pickup.
        this.addHoming(21, this.g.screenWidth / 5, -this.g.gameSprites[21].frameHeight, 0, this.speed / 2, 400, 1, 400, 1);
    }

    private void spawnPair() {
        for (int n = 0; n < 2; n++) {
            // Two enemies side by side, at width / 5 and 4 width / 5; on a 240-pixel screen, x =
            // 48 and 192.
            this.addHoming(22, this.g.screenWidth / 5 + n * this.g.screenWidth / 5 * 3, -this.g.gameSprites[22].frameHeight, 0, this.speed / 2, 300, 2, 300, 2);
        }
    }

    private void spawnSwarm() {
        // Four behaviour-3 enemies in two staggered rows above the screen, placed near both edges
        // and near the centre.
        this.addHoming(23, this.g.screenWidth / 6, -this.g.gameSprites[23].frameHeight * 2, 0, this.speed / 2, 200, 3, 200, 3);
        this.addHoming(23, this.g.screenWidth / 6 * 5, -this.g.gameSprites[23].frameHeight * 2, 0, this.speed / 2, 200, 3, 200, 3);
        this.addHoming(23, this.g.screenWidth / 5 * 2, -this.g.gameSprites[23].frameHeight * 3, 0, this.speed / 2, 200, 3, 200, 3);
        this.addHoming(23, this.g.screenWidth / 5 * 3, -this.g.gameSprites[23].frameHeight * 3, 0, this.speed / 2, 200, 3, 200, 3);
    }

    private void spawnRing() {
        // Two columns of three enemies enter from both top corners moving diagonally inwards. Each
        // later one starts 8 and then 16 speed-halves further back along its path, so they arrive
        // in a line.
        this.addHoming(24, 0, this.g.screenHeight / 10, this.speed / 2, this.speed / 2, 200, 4, 200, 4);
        this.addHoming(24, -this.speed / 2 * 8, this.g.screenHeight / 10 - this.speed / 2 * 4, this.speed / 2, this.speed / 2, 200, 4, 200, 4);
        this.addHoming(24, -this.speed / 2 * 16, this.g.screenHeight / 10 - this.speed / 2 * 8, this.speed / 2, this.speed / 2, 200, 4, 200, 4);
        this.addHoming(24, this.g.screenWidth, this.g.screenHeight / 10, -this.speed / 2, this.speed / 2, 200, 4, 200, 4);
        this.addHoming(24, this.g.screenWidth + this.speed / 2 * 8, this.g.screenHeight / 10 - this.speed / 2 * 4, -this.speed / 2, this.speed / 2, 200, 4, 200, 4);
        this.addHoming(24, this.g.screenWidth + this.speed / 2 * 16, this.g.screenHeight / 10 - this.speed / 2 * 8, -this.speed / 2, this.speed / 2, 200, 4, 200, 4);
    }

    private void spawnMidBoss() {
        // A centred behaviour-5 enemy with 1500 hp and a score of 1500.
        this.addHoming(25, this.g.screenWidth / 2, -this.g.gameSprites[25].frameHeight, 0, this.speed / 2, 1500, 5, 1500, 5);
    }

    private void spawnFlankers() {
        for (int n = 0; n < 2; n++) {
            // Two rows of two enemies enter from beyond the right edge, drifting left at 2 pixels
            // per tick with no vertical speed.
            this.addHoming(26, this.g.screenWidth + this.g.gameSprites[26].frameWidth, 10 + n * this.g.gameSprites[26].frameWidth, -this.speed / 2, 0, 600, 6, 600, 6);
            this.addHoming(26, this.g.screenWidth + this.g.gameSprites[26].frameWidth * 2, 10 + n * this.g.gameSprites[26].frameWidth, -this.speed / 2, 0, 600, 6, 600, 6);
        }
    }

    private void spawnSingle() {
        // A single behaviour-8 enemy at the top centre with 800 hp.
        this.addHoming(28, this.g.screenWidth / 2, 0, 0, this.speed / 2, 800, 8, 800, 8);
    }

    private void spawnBossWave() {
        // For example, stage 1 gives 25000 + 5000 = 30000.
        this.bossMaxHp = 25000 + this.g.currentStage * 5000;
        // A companion of sprite 31 is placed to the right of the boss. Its huge hp keeps bombs and
        // shots from killing it, and its column 7 (1 - currentStage) serves as its draw frame.
        this.addHoming(31, this.g.screenWidth / 2 + this.g.gameSprites[2 + this.g.currentStage].frameWidth / 5 * 2,
            this.g.gameSprites[2 + this.g.currentStage].frameHeight / 4 + 10, 0, 0, 500000000, 21, 1 - this.g.currentStage, 21);
        // The boss itself uses sprite 2 + currentStage with behaviour 20 and score 0. Its column 7
        // then acts as its animation frame.
        this.addHoming(2 + this.g.currentStage, this.g.screenWidth / 2, 10, 0, 0, this.bossMaxHp, 20, 0, 20);
    }

    // ===================== Enemy spawn core =====================

    private void addHoming(int type, int x, int y, int dx, int dy, int hp, int fireType, int value, int behaviour) {
        // Writes a complete row into the enemy ring; the row that was in that slot is replaced
        // without any check.
        this.enemies[this.enemyIndex][0] = type;
        this.enemies[this.enemyIndex][1] = x;
        this.enemies[this.enemyIndex][2] = y;
        this.enemies[this.enemyIndex][3] = dx;
        this.enemies[this.enemyIndex][4] = dy;
        this.enemies[this.enemyIndex][5] = hp;
        // The boss waits 5 / 3 = 1 tick before its first shot. Every other enemy gets a delay from
        // nextFireDelay for its fire type.
        if (fireType == 20) this.enemies[this.enemyIndex][6] = 5 / this.fireRateDivisor;
        else this.enemies[this.enemyIndex][6] = nextFireDelay(fireType);
        this.enemies[this.enemyIndex][7] = value;
        this.enemies[this.enemyIndex][8] = behaviour;
        // Ordinary enemies get a random colour, 0 or 1. For behaviours 20 and 21, column 9 is left
        // as that slot already held it.
        if (behaviour != 20 && behaviour != 21) {
            // Masking off the top bits makes the value non-negative, so % 2 is 0 or 1.
            if ((new Random().nextInt() & 0xFFFFFFF) % 2 == 0) this.enemies[this.enemyIndex][9] = 0;
            else                                                 this.enemies[this.enemyIndex][9] = 1;
        }
        // The rolling index wraps at 100, so the 101st enemy reuses slot 0.
        this.enemyIndex++;
        if (this.enemyIndex >= this.maxObjects) this.enemyIndex = 0;
    }

    private void moveHoming() {
        // Runs the behaviour routine first and then moves the enemy, so a velocity set in a
        // routine applies on the same tick. Behaviour 21 and unknown values only move.
        for (int n = 0; n < this.maxObjects; n++) {
            if (this.enemies[n][0] == 4) continue;
            switch (this.enemies[n][8]) {
                case  1: updateArcEnemy(n); break;
                case  2: updateAimedEnemy(n); break;
                case  3: updateDiverEnemy(n); break;
                case  4: updateBouncerEnemy(n); break;
                case  5: updateSweeperEnemy(n); break;
                case  6: updateWaitingEnemy(n); break;
                case  7: updateDropperEnemy(n); break;
                case  8: updateSpreadEnemy(n); break;
                case  9: updateBomberEnemy(n); break;
                case 10: updateVolleyEnemy(n); break;
                case 20: updateBoss(n); break;
                default: break;
            }
            this.enemies[n][1] += this.enemies[n][3];
            this.enemies[n][2] += this.enemies[n][4];
        }
    }

    // Turns right at mid-screen, then climbs back out
    private void updateArcEnemy(int n) {
        // The turn fires only while dx is still 0, so it happens once even though the y test keeps
        // passing.
        if (this.enemies[n][2] > this.g.screenHeight / 2 - this.g.gameSprites[this.enemies[n][0]].frameHeight && this.enemies[n][3] == 0) {
            this.enemies[n][3] =  this.speed / 2;
            this.enemies[n][4] =  0;
        }
        // The climb starts only while dy is 0, which is true only after the turn.
        if (this.enemies[n][1] > this.g.screenWidth / 5 * 4 && this.enemies[n][4] == 0) {
            this.enemies[n][3] =  0;
            this.enemies[n][4] = -this.speed / 2;
        }
        // Each volley is three bullets from the bottom of the sprite: one falling straight and two
        // angled 4 pixels per tick to each side.
        if (--this.enemies[n][6] < 0) {
            this.spawnHoming(18, this.enemies[n][1], this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, -this.speed,  this.speed, this.enemies[n][9]);
            this.spawnHoming(18, this.enemies[n][1], this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight,  0,     this.speed, this.enemies[n][9]);
            this.spawnHoming(18, this.enemies[n][1], this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight,  this.speed, this.speed, this.enemies[n][9]);
            this.enemies[n][6] = nextFireDelay(1);
        }
        // Freed by the height of sprite 21 whatever its own sprite is, so it leaves only after
        // climbing fully above the top.
        if (this.enemies[n][2] < -this.g.gameSprites[21].frameHeight) {
            this.enemies[n][0] = 4;
        }
    }

    // Two shots aimed at the player
    private void updateAimedEnemy(int n) {
        if (--this.enemies[n][6] < 0) {
            // Each axis is divided by halfWidth plus a random -4 to 4. For example, with
            // playerHalfWidth 12 and the player 120 pixels to the right, dx is 120 / 8 up to 120 /
            // 16, giving 7 to 15.
            this.aimX1 = (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            this.aimY1 = (this.player[2] - this.enemies[n][2]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            this.aimX2 = (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            this.aimY2 = (this.player[2] - this.enemies[n][2]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            // Values of 2 and above (or -2 and below) are scaled by 3/5, so 10 becomes 6. Values
            // of 1, 0 and -1 pass unchanged.
            if      (this.aimX1 * 3 >  5) this.aimX1 =  this.aimX1 * 3 / 5;
            else if (this.aimX1 * 3 < -5) this.aimX1 =  this.aimX1 * 3 / 5;
            if      (this.aimY1 * 3 >  5) this.aimY1 =  this.aimY1 * 3 / 5;
            else if (this.aimY1 * 3 < -5) this.aimY1 =  this.aimY1 * 3 / 5;
            if      (this.aimX2 * 3 >  5) this.aimX2 =  this.aimX2 * 3 / 5;
            else if (this.aimX2 * 3 < -5) this.aimX2 =  this.aimX2 * 3 / 5;
            if      (this.aimY2 * 3 >  5) this.aimY2 =  this.aimY2 * 3 / 5;
            else if (this.aimY2 * 3 < -5) this.aimY2 =  this.aimY2 * 3 / 5;
            // A zero component is replaced by a step towards the player, 1 for the first bullet
            // and 2 for the second, so no bullet can have a zero speed on that axis.
            if (this.aimX1 == 0) this.aimX1 = (this.player[1] - this.enemies[n][1] > 0)? 1 : -1;
            if (this.aimY1 == 0) this.aimY1 = (this.player[2] - this.enemies[n][2] > 0)? 1 : -1;
            if (this.aimX2 == 0) this.aimX2 = (this.player[1] - this.enemies[n][1] > 0)? 2 : -2;
            if (this.aimY2 == 0) this.aimY2 = (this.player[2] - this.enemies[n][2] > 0)? 2 : -2;
            this.spawnHoming(18, this.enemies[n][1], this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, this.aimX1, this.aimY1, this.enemies[n][9]);
            // The second bullet starts 5 pixels to the side the player is on, away from the first.
            this.spawnHoming(18, this.enemies[n][1] + this.directionTo(n, 1) * 5, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, this.aimX2, this.aimY2, this.enemies[n][9]);
            this.enemies[n][6] = nextFireDelay(2);
        }
        // An aimed enemy leaves only by falling off the bottom.
        if (this.enemies[n][2] > this.g.screenHeight) this.enemies[n][0] = 4;
    }

    private int directionTo(int enemy, int axis) {
        // Gives -1 when the player's coordinate on that axis (1 for x, 2 for y) is smaller than
        // the enemy's, and 1 otherwise, including equality.
        return (this.player[axis] - this.enemies[enemy][axis] < 0)? -1 : 1;
    }

    // Fires once, then dives towards the player
    private void updateDiverEnemy(int n) {
        // Fires one straight bullet, then parks the timer at 2000, so it does not fire again for
        // about a thousand ticks.
        if (--this.enemies[n][6] < 0) {
            this.spawnHoming(18, this.enemies[n][1], this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, 0, this.speed, this.enemies[n][9]);
            this.enemies[n][6] = 2000;
        }
        // Together with the decrement in the fire test, the timer drops by 2 per tick.
        --this.enemies[n][6];
        // After firing, the timer reads 1999, 1997, and so on. It is in this window at 1979 and
        // 1977, so the dive velocity is aimed at the player on the 10th and 11th ticks after the
        // shot.
        if (this.enemies[n][6] > 1975 && this.enemies[n][6] < 1980) {
            this.enemies[n][3] = (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            this.enemies[n][4] = (this.player[2] - this.enemies[n][2]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
        }
        // Freed once it is below the screen or a full sprite width past either side.
        if (this.enemies[n][2] > this.g.screenHeight || this.enemies[n][1] > this.g.screenWidth + this.g.gameSprites[this.enemies[n][0]].frameWidth || this.enemies[n][1] < -this.g.gameSprites[this.enemies[n][0]].frameWidth) {
            this.enemies[n][0] = 4;
        }
    }

    // Bounces back up at two thirds of the screen height
    private void updateBouncerEnemy(int n) {
        // Clamping to the line before the reversal stops it from sticking there; it then moves
        // back up until it is freed above the top.
        if (this.enemies[n][2] >= this.g.screenHeight / 3 * 2) {
            this.enemies[n][2] = this.g.screenHeight / 3 * 2;
            this.enemies[n][4] = -this.enemies[n][4];
        }
        if (--this.enemies[n][6] < 0) {
            // Aims like updateAimedEnemy, but with a 4/5 scale and no zero fix, so a zero
            // component stays 0; spawnHoming then turns a fully zero shot into a straight fall.
            this.aimX1 = (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            this.aimY1 = (this.player[2] - this.enemies[n][2]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            if      (this.aimX1 * 4 >  5) this.aimX1 =  this.aimX1 * 4 / 5;
            else if (this.aimX1 * 4 < -5) this.aimX1 =  this.aimX1 * 4 / 5;
            if      (this.aimY1 * 4 >  5) this.aimY1 =  this.aimY1 * 4 / 5;
            else if (this.aimY1 * 4 < -5) this.aimY1 =  this.aimY1 * 4 / 5;
            this.spawnHoming(18, this.enemies[n][1], this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, this.aimX1, this.aimY1, this.enemies[n][9]);
            this.enemies[n][6] = nextFireDelay(4);
        }
        // Freed as soon as its y is negative. It enters from the side at y = screenHeight / 10
        // minus its stagger.
        if (this.enemies[n][2] < 0) this.enemies[n][0] = 4;
    }

    // Wide sweeper with spread and aimed shots
    private void updateSweeperEnemy(int n) {
        // Once past an eighth of the screen height it stops falling and tracks the player sideways
        // each tick: dx is the x distance divided by playerHalfWidth, for example 60 / 12 = 5.
        if (this.enemies[n][2] > this.g.screenHeight / 8) {
            this.enemies[n][4] = 0;
            this.enemies[n][3] = (this.player[1] - this.enemies[n][1]) / this.playerHalfWidth;
        }
        if (--this.enemies[n][6] < 0) {
            // abs(r % 5) is 0 to 4; three of those five values (2, 3, 4) give two columns of three
            // falling bullets. The other two give a five-way fan in two rows, ten bullets in all.
            if (Math.abs(this.random.nextInt() % 5) >= 2) {
                for (int i = 0; i < 3; i++) {
                    this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight + i * 3 * this.speed, 0, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight + i * 3 * this.speed, 0, this.speed, this.enemies[n][9]);
                }
            } else {
                for (int i = -2; i < 3; i++) {
                    this.spawnHoming(18, this.enemies[n][1] + i * this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, i * this.speed / 2, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] + i * this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight + 3 * this.speed, i * this.speed / 2, this.speed, this.enemies[n][9]);
                }
            }
            this.enemies[n][6] = nextFireDelay(5);
        }
        // An aimed pair fires on about one tick in twenty, independent of the fire timer, scaled
        // by 2/5 with zero fixes as in updateAimedEnemy.
        if (Math.abs(this.random.nextInt() % 20) == 8) {
            this.aimX1 = (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            this.aimY1 = (this.player[2] - this.enemies[n][2]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            this.aimX2 = (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            this.aimY2 = (this.player[2] - this.enemies[n][2]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
            if      (this.aimX1 * 2 >  5) this.aimX1 =  this.aimX1 * 2 / 5;
            else if (this.aimX1 * 2 < -5) this.aimX1 =  this.aimX1 * 2 / 5;
            if (this.aimX1 == 0) this.aimX1 = (this.player[1] - this.enemies[n][1] > 0)? 1 : -1;
            if      (this.aimY1 * 2 >  5) this.aimY1 =  this.aimY1 * 2 / 5;
            else if (this.aimY1 * 2 < -5) this.aimY1 =  this.aimY1 * 2 / 5;
            if (this.aimY1 == 0) this.aimY1 = (this.player[2] - this.enemies[n][2] > 0)? 1 : -1;
            if      (this.aimX2 * 2 >  5) this.aimX2 =  this.aimX2 * 2 / 5;
            else if (this.aimX2 * 2 < -5) this.aimX2 =  this.aimX2 * 2 / 5;
            if (this.aimX2 == 0) this.aimX2 = (this.player[1] - this.enemies[n][1] > 0)? 2 : -2;
            if      (this.aimY2 * 2 >  5) this.aimY2 =  this.aimY2 * 2 / 5;
            else if (this.aimY2 * 2 < -5) this.aimY2 =  this.aimY2 * 2 / 5;
            if (this.aimY2 == 0) this.aimY2 = (this.player[2] - this.enemies[n][2] > 0)? 2 : -2;
            this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, this.aimX2, this.aimY2, this.enemies[n][9]);
            this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, this.aimX1, this.aimY1, this.enemies[n][9]);
        }
    }

    // Waits, then turns into a descending dropper (behaviour 7)
    private void updateWaitingEnemy(int n) {
        // When the wait ends, the enemy switches to sprite 27, falls at 2 pixels per tick and
        // becomes a behaviour-7 dropper with a fresh delay. Flankers wait 50 ticks, so they drift
        // about 100 pixels left first.
        if (--this.enemies[n][6] < 0) {
            this.enemies[n][0] = 27;
            this.enemies[n][3] = 0;
            this.enemies[n][4] =  this.speed / 2;
            this.enemies[n][6] = nextFireDelay(7);
            this.enemies[n][8] = 7;
        }
    }

    private void updateDropperEnemy(int n) {
        // Fires one straight-down bullet per delay until it falls off the bottom.
        if (--this.enemies[n][6] < 0) {
            this.spawnHoming(18, this.enemies[n][1], this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, 0, this.speed, this.enemies[n][9]);
            this.enemies[n][6] = nextFireDelay(7);
        }
        if (this.enemies[n][2] > this.g.screenHeight) this.enemies[n][0] = 4;
    }

    private void updateSpreadEnemy(int n) {
        // Each volley is three columns, leaning left, straight and right, each with two bullets 12
        // pixels apart: six in all.
        if (--this.enemies[n][6] < 0) {
            for (int i = -1; i < 2; i++) {
                this.spawnHoming(18, this.enemies[n][1] + i * this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight, i * this.speed / 2, this.speed, this.enemies[n][9]);
                this.spawnHoming(18, this.enemies[n][1] + i * this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight + 3 * this.speed, i * this.speed / 2, this.speed, this.enemies[n][9]);
            }
            this.enemies[n][6] = nextFireDelay(8);
        }
        if (this.enemies[n][2] > this.g.screenHeight) this.enemies[n][0] = 4;
    }

    private void updateBomberEnemy(int n) {
        if (--this.enemies[n][6] < 0) {
            // Drops a delayed bursting bullet from mid-sprite. Each one later splits into eight.
            this.spawnHoming(2000, this.enemies[n][1], this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, 0, this.speed, this.enemies[n][9]);
            this.enemies[n][6] = nextFireDelay(9);
        }
        // Freed only past the right edge, so it is only removed when its dx carries it to the
        // right.
        if (this.enemies[n][1] > this.g.screenWidth + this.g.gameSprites[this.enemies[n][0]].frameWidth) this.enemies[n][0] = 4;
    }

    private void updateVolleyEnemy(int n) {
        // Returns until the timer falls below 0. Each volley is three pairs stacked down the
        // sprite's height, each side with its own aimed velocity.
        if (--this.enemies[n][6] >= 0) return;
        this.aimX1 = (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
        this.aimY1 = (this.player[2] - this.enemies[n][2]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
        this.aimX2 = (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
        this.aimY2 = (this.player[2] - this.enemies[n][2]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth);
        if      (this.aimX1 * 3 >  5) this.aimX1 =  this.aimX1 * 3 / 5;
        else if (this.aimX1 * 3 < -5) this.aimX1 =  this.aimX1 * 3 / 5;
        if      (this.aimY1 * 3 >  5) this.aimY1 =  this.aimY1 * 3 / 5;
        else if (this.aimY1 * 3 < -5) this.aimY1 =  this.aimY1 * 3 / 5;
        if      (this.aimX2 * 3 >  5) this.aimX2 =  this.aimX2 * 3 / 5;
        else if (this.aimX2 * 3 < -5) this.aimX2 =  this.aimX2 * 3 / 5;
        if      (this.aimY2 * 3 >  5) this.aimY2 =  this.aimY2 * 3 / 5;
        else if (this.aimY2 * 3 < -5) this.aimY2 =  this.aimY2 * 3 / 5;
        if (this.aimX1 == 0) this.aimX1 = (this.player[1] - this.enemies[n][1] > 0)? 1 : -1;
        if (this.aimY1 == 0) this.aimY1 = (this.player[2] - this.enemies[n][2] > 0)? 1 : -1;
        if (this.aimX2 == 0) this.aimX2 = (this.player[1] - this.enemies[n][1] > 0)? 2 : -2;
        if (this.aimY2 == 0) this.aimY2 = (this.player[2] - this.enemies[n][2] > 0)? 2 : -2;
        for (int i = 1; i <= 3; i++) {
            this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 3 * i, this.aimX1, this.aimY1, this.enemies[n][9]);
            this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 3 * i, this.aimX2, this.aimY2, this.enemies[n][9]);
        }
        this.enemies[n][6] = nextFireDelay(10);
    }

    private void updateBoss(int n) {
        // Below 1000 hp the frame is set to 1, and shot hits stop toggling it, since
        // checkCollisions toggles only above 1000 hp.
        if (this.enemies[n][5] < 1000 && this.enemies[n][7] == 0) this.enemies[n][7] = 1;
        if (--this.enemies[n][6] >= 0) return;
        // The pattern is rolled on every shot, even during a burst sequence.
        this.bossPattern = Math.abs(this.random.nextInt() % 4);
        if (this.g.currentStage == 0) {
            // Pattern 0 fires a seven-column fan, dx -6 to +6, in two rows: 14 bullets of type 19.
            if (this.bossBurstCount == 0 && this.bossPattern == 0) {
                for (int i = -3; i < 4; i++) {
                    this.spawnHoming(19, this.enemies[n][1] + i * this.g.gameSprites[this.enemies[n][0]].frameWidth / 8, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, i * this.speed / 2, this.speed, this.enemies[n][9]);
                    this.spawnHoming(19, this.enemies[n][1] + i * this.g.gameSprites[this.enemies[n][0]].frameWidth / 8, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + this.g.gameSprites[19].frameHeight * 2, i * this.speed / 2, this.speed, this.enemies[n][9]);
                }
            }
            // A burst starts on pattern 1. With the count at 0 it fires a right-leaning fan from
            // three quarters of the boss's x; with the count at 1, a left-leaning fan from x + x /
            // 8, 5 or 6 ticks later.
            if (this.bossBurstCount != 0 || this.bossPattern == 1) {
                for (int i = 1; i < 4; i++) {
                    if (this.bossBurstCount != 0 && this.bossBurstCount != 2) {
                        if (this.bossBurstCount == 1 || this.bossBurstCount == 3) {
                            this.spawnHoming(18, this.enemies[n][1] + this.enemies[n][1] / 8 + i * this.g.gameSprites[this.enemies[n][0]].frameWidth / 10, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 - i * this.g.gameSprites[this.enemies[n][0]].frameHeight / 8, -i * this.speed / 2, this.speed, this.enemies[n][9]);
                            this.spawnHoming(18, this.enemies[n][1] + this.enemies[n][1] / 8 + (i + 1) * this.g.gameSprites[this.enemies[n][0]].frameWidth / 10, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 - i * this.g.gameSprites[this.enemies[n][0]].frameHeight / 8 + this.g.gameSprites[19].frameHeight * 2, -i * this.speed / 2, this.speed, this.enemies[n][9]);
                        }
                    } else {
                        this.spawnHoming(18, this.enemies[n][1] / 4 * 3 + i * this.g.gameSprites[this.enemies[n][0]].frameWidth / 10, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 - i * this.g.gameSprites[this.enemies[n][0]].frameHeight / 8, i * this.speed / 2, this.speed, this.enemies[n][9]);
                        this.spawnHoming(18, this.enemies[n][1] / 4 * 3 + (i + 1) * this.g.gameSprites[this.enemies[n][0]].frameWidth / 10, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 - i * this.g.gameSprites[this.enemies[n][0]].frameHeight / 8 + this.g.gameSprites[19].frameHeight * 2, i * this.speed / 2, this.speed, this.enemies[n][9]);
                    }
                }
                // After the first burst it returns early with the short delay. After the second,
                // the count is reset to 0 and execution falls through, so a fresh pattern 2 or 3
                // also fires on that tick.
                this.enemies[n][6] = nextFireDelay(22);
                this.bossBurstCount++;
                if (this.bossBurstCount < 2) return;
                this.bossBurstCount = 0;
                this.enemies[n][6] = nextFireDelay(20 + this.g.currentStage);
            }
            // Two columns of five fast bullets falling at speed + playerBoost = 6 pixels per tick.
            if (this.bossBurstCount == 0 && this.bossPattern == 2) {
                for (int i = 0; i < 5; i++) {
                    this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + i * 3 * this.speed, 0, this.speed + this.playerBoost, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 4, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + i * 3 * this.speed, 0, this.speed + this.playerBoost, this.enemies[n][9]);
                }
            }
            // Four aimed bullets from points spread either side of centre. The vertical aim uses
            // the player's y minus half the boss sprite height.
            if (this.bossBurstCount == 0 && this.bossPattern == 3) {
                for (int i = 1; i < 3; i++) {
                    this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 8 * i, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), (this.player[2] - this.g.gameSprites[this.enemies[n][0]].frameHeight / 2) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 8 * i, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), (this.player[2] - this.g.gameSprites[this.enemies[n][0]].frameHeight / 2) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), this.enemies[n][9]);
                }
            }
        } else {
            // The stage-1 boss has no burst sequence: each roll fires one complete pattern.
            if (this.bossPattern == 0) {
                this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 8, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), (this.player[2] - this.g.gameSprites[this.enemies[n][0]].frameHeight / 2) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), this.enemies[n][9]);
                this.spawnHoming(18, this.enemies[n][1],                           this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), (this.player[2] - this.g.gameSprites[this.enemies[n][0]].frameHeight / 2) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), this.enemies[n][9]);
                this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 8, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, (this.player[1] - this.enemies[n][1]) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), (this.player[2] - this.g.gameSprites[this.enemies[n][0]].frameHeight / 2) / Math.abs(this.random.nextInt() % 5 + this.playerHalfWidth), this.enemies[n][9]);
            }
            // Two delayed bursting bullets. Their y is half the sprite height, not offset by the
            // boss's y, which stays at 10.
            if (this.bossPattern == 1) {
                this.spawnHoming(2000, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 4,           this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, 0, this.speed, this.enemies[n][9]);
                this.spawnHoming(2000, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 4,           this.g.gameSprites[this.enemies[n][0]].frameHeight / 2, 0, this.speed, this.enemies[n][9]);
            }
            // Three rows of eight bullets, 24 in all: four fall straight and two lean out on each
            // side.
            if (this.bossPattern == 2) {
                for (int i = 0; i < 3; i++) {
                    this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 6,                    this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + i * 3 * this.speed, 0, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 6 + this.g.gameSprites[18].frameWidth * 2, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + i * 3 * this.speed, 0, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 6,                    this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + i * 3 * this.speed, 0, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 6 - this.g.gameSprites[18].frameWidth * 2, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + i * 3 * this.speed, 0, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 6 - this.g.gameSprites[18].frameWidth * i,            this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + this.g.gameSprites[18].frameWidth + i * 3 * this.speed, -this.speed / 2, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 6 - this.g.gameSprites[18].frameWidth * 2 - this.g.gameSprites[18].frameWidth * i, this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + i * 3 * this.speed, -this.speed / 2, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 6 + this.g.gameSprites[18].frameWidth * i,                this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + this.g.gameSprites[18].frameWidth + i * 3 * this.speed, this.speed / 2, this.speed, this.enemies[n][9]);
                    this.spawnHoming(18, this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 6 + this.g.gameSprites[18].frameWidth * 2 + this.g.gameSprites[18].frameWidth * i,     this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + i * 3 * this.speed, this.speed / 2, this.speed, this.enemies[n][9]);
                }
            }
            if (this.bossPattern == 3) {
                for (int i = 0; i < 15; i++) {
                    // n2 is -5 to 5. The column sits n2 * 3 bullet-widths from the boss, and n3
                    // makes bullets left of centre drift right and all others drift left, so the
                    // volley leans towards the middle.
                    int n2 = this.random.nextInt() % 6;
                    int n3 = (n2 < 0)? 1 : -1;
                    this.spawnHoming(20, this.enemies[n][1] + this.g.gameSprites[20].frameWidth * 3 * n2, this.g.gameSprites[this.enemies[n][0]].frameHeight / 2 + this.g.gameSprites[20].frameHeight * 2 * i / 5, n3 * this.speed / 2, this.speed, this.enemies[n][9]);
                }
            }
        }
        // Stage 0 uses delay type 20 (5 or 6 ticks), stage 1 type 21 (6 to 9 ticks).
        this.enemies[n][6] = nextFireDelay(20 + this.g.currentStage);
    }

    /**
     * Returns a countdown in ticks for each fire type. Most types take 25 plus a random 0 to 4,
     * divided by fireRateDivisor, which gives 8 or 9.
     */
    private int nextFireDelay(int n) {
        switch (n) {
            case 1:  return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
            case 2:  return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
            // Fixed delays are not divided: type 3 waits 35 ticks, type 6 waits 50.
            case 3:  return 35;
            case 4:  return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
            case 5:  return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
            case 6:  return 50;
            case 7:  return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
            case 8:  return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
            case 9:  return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
            case 10: return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
            case 20: return (Math.abs(this.random.nextInt() % 5) + 15) / this.fireRateDivisor;
            case 21: return (Math.abs(this.random.nextInt() % 10) + 20) / this.fireRateDivisor;
            case 22: return (Math.abs(this.random.nextInt() % 5) + 15) / this.fireRateDivisor;
            // Type 23 returns a one-tick delay.
            case 23: return 1;
            // The absolute value is taken after adding 20, so the range is 16 to 24; divided by 3,
            // the burst countdown is 5 to 8 ticks.
            case 2000: return Math.abs(this.random.nextInt() % 5 + 20) / this.fireRateDivisor;
        }
        // Any unlisted type falls back to the common 8 or 9 ticks.
        return (Math.abs(this.random.nextInt() % 5) + 25) / this.fireRateDivisor;
    }

    private void updateEnemyBullets() {
        for (int n = 0; n < this.maxObjects; n++) {
            if (this.enemyBullets[n][0] == 4) continue;
            this.enemyBullets[n][1] += this.enemyBullets[n][3];
            this.enemyBullets[n][2] += this.enemyBullets[n][4];
            // Bullets may stray up to two sprite widths past either side and three sprite heights
            // above the top, but not below the bottom edge.
            if (this.enemyBullets[n][1] <= this.g.screenWidth + this.g.gameSprites[this.enemyBullets[n][0]].frameWidth * 2 &&
                this.enemyBullets[n][1] >= -this.g.gameSprites[this.enemyBullets[n][0]].frameWidth * 2 &&
                this.enemyBullets[n][2] <= this.g.screenHeight &&
                this.enemyBullets[n][2] >= -this.g.gameSprites[this.enemyBullets[n][0]].frameHeight * 3) {
            } else this.enemyBullets[n][0] = 4;

            // The countdown continues even on the tick a bullet is freed. The burst fires once,
            // when the count reaches exactly 1, and the carrier bullet stays alive.
            if (this.enemyBullets[n][6] > 0) {
                this.enemyBullets[n][6]--;
                if (this.enemyBullets[n][6] == 1) {
                    this.spawnBurst(this.enemyBullets[n][1], this.enemyBullets[n][2],
                        this.g.gameSprites[19].frameWidth * 2,
                        this.enemyBullets[n][3], this.enemyBullets[n][4], 18, this.enemyBullets[n][7]);
                }
            }
        }
    }

    // Eight bullets flying out from (x, y) in all directions
    private void spawnBurst(int x, int y, int radius, int dx, int dy, int type, int color) {
        // Four axis-aligned bullets start at radius and fly in towards the centre line, passing
        // each other, while the four diagonals fly outwards.
        this.spawnHoming(type, x + radius, y,      -this.speed, 0, color);
        this.spawnHoming(type, x - radius, y,       this.speed, 0, color);
        this.spawnHoming(type, x,      y + radius,  0, -this.speed, color);
        this.spawnHoming(type, x,      y - radius,  0,  this.speed, color);
        // radius / 10 * 7 approximates radius times 0.7 with integer division first: a radius of
        // 20 gives 14, and any radius below 10 gives 0.
        this.spawnHoming(type, x + radius / 10 * 7, y + radius / 10 * 7,  this.speed,  this.speed, color);
        this.spawnHoming(type, x + radius / 10 * 7, y - radius / 10 * 7,  this.speed, -this.speed, color);
        this.spawnHoming(type, x - radius / 10 * 7, y - radius / 10 * 7, -this.speed, -this.speed, color);
        this.spawnHoming(type, x - radius / 10 * 7, y + radius / 10 * 7, -this.speed,  this.speed, color);
    }

    private void addPickup(int x, int y) {
        // Under returnState 2 only weapon pickups appear; otherwise each kind has an even chance.
        if (this.g.returnState == 2) this.items[this.itemIndex][0] = 0;
        else this.items[this.itemIndex][0] = Math.abs(this.random.nextInt() % 2);
        this.items[this.itemIndex][1] = x;
        this.items[this.itemIndex][2] = y;
        // Both speeds are -4 to 4. A zero dx becomes 1 and a zero dy becomes 2, so every pickup
        // moves on both axes.
        this.items[this.itemIndex][3] = this.random.nextInt() % 5;
        this.items[this.itemIndex][4] = this.random.nextInt() % 5;
        if (this.items[this.itemIndex][3] == 0) this.items[this.itemIndex][3] = 1;
        if (this.items[this.itemIndex][4] == 0) this.items[this.itemIndex][4] = 2;
        this.itemIndex++;
        // Six slots, wrapping after index 5.
        if (this.itemIndex > 5) this.itemIndex = 0;
    }

    private void updateItems() {
        for (int n = 0; n < 6; n++) {
            if (this.items[n][0] == 4) continue;
            this.items[n][1] += this.items[n][3];
            this.items[n][2] += this.items[n][4];
            if (this.items[n][2] > this.g.screenHeight) this.items[n][0] = 4;
            // An upward pickup is turned back down here, so it stays on screen until it falls out
            // of the bottom.
            if (this.items[n][2] <= -15) this.items[n][4] = -this.items[n][4];
            // Reversal happens once the pickup is already past an edge, so it comes back on the
            // next tick.
            if (this.items[n][1] > this.g.screenWidth || this.items[n][1] < 0) this.items[n][3] = -this.items[n][3];
        }
    }

    // Starts an explosion animation at (x, y)
    private void placeBoss(int x, int y) {
        // Starts at the first explosion frame. updateExplosions then advances it and frees it.
        this.explosions[this.explosionIndex][0] = 42;
        this.explosions[this.explosionIndex][1] = x;
        this.explosions[this.explosionIndex][2] = y;
        this.explosions[this.explosionIndex][3] = 0;
        this.explosionIndex++;
        if (this.explosionIndex >= this.maxObjects) this.explosionIndex = 0;
    }

    private void updateExplosions() {
        for (int n = 0; n < this.maxObjects; n++) {
            if (this.explosions[n][0] == 4) continue;
            // Runs in update, after checkCollisions, so a new explosion is at age 1 when first
            // drawn. Each of the four frames lasts 4 ticks, ages 1 to 3 on the first, and the slot
            // is freed at age 16, 15 frames later.
            this.explosions[n][3]++;
            if      (this.explosions[n][3] < 4 ) this.explosions[n][0] = 42;
            else if (this.explosions[n][3] < 8 ) this.explosions[n][0] = 43;
            else if (this.explosions[n][3] < 12) this.explosions[n][0] = 44;
            else if (this.explosions[n][3] < 16) this.explosions[n][0] = 45;
            else             this.explosions[n][0] = 4;
        }
    }

    private void handleBombClear() {
        // Acts only while keyCodesBuffer[2] is 2. The bomb's damage is applied once, on the first
        // tick after it is dropped.
        for (int n = 0; n < this.maxBombs; n++) {
            // Clearing of enemy bullets ignores the applied flag, so all enemy bullets are wiped
            // on every tick while any bomb is active.
            if (this.bombs[n][0] == 1 && this.g.keyCodesBuffer[2] == 2) {
                for (int n2 = 0; n2 < this.maxObjects; n2++) {
                    if (this.enemies[n2][0] != 4 && this.enemies[n2][2] >= 0 &&
                        this.bombs[n][4] == 0) {
                        // Only enemies at or below the top edge are hit. Behaviours 1 to 4 are set
                        // to -5 and die with full score; a 1500-hp behaviour-5 enemy drops to
                        // 1000; the boss loses 800.
                        if (this.enemies[n2][8] <= 4) this.enemies[n2][5] = -5;
                        else if (this.enemies[n2][8] < 20) this.enemies[n2][5] -= this.bombState[3];
                        else this.enemies[n2][5] -= this.bombState[4];
                    }
                    this.enemyBullets[n2][0] = 4;
                }
                // Marks the damage as applied, so the remaining ticks of the bomb only clear
                // bullets.
                this.bombs[n][4] = 1;
            }
        }
    }

    // ======================= Collisions ========================

    private void checkCollisions() {
        // Bomb effects come first, so bullets wiped by a bomb cannot hit the player on the same
        // tick.
        this.handleBombClear();
        // One loop index serves shots, enemy bullets and enemies alike, since all three pools have
        // maxObjects rows. An enemy whose hp drops from a shot at a higher index is removed on the
        // next tick.
        for (int n = 0; n < this.maxObjects; n++) {
            // my shots vs enemies
            if (this.shots[n][0] != 4) {
                for (int n2 = 0; n2 < this.maxObjects; n2++) {
                    // Boxes use each enemy's sprite size, with x as the centre and y as the top.
                    // Only the shot's point position is tested.
                    if (this.enemies[n2][0] != 4 &&
                        this.shots[n][1] > this.enemies[n2][1] - this.g.gameSprites[this.enemies[n2][0]].frameWidth / 2 &&
                        this.shots[n][1] < this.enemies[n2][1] + this.g.gameSprites[this.enemies[n2][0]].frameWidth / 2 &&
                        this.shots[n][2] > this.enemies[n2][2] &&
                        this.shots[n][2] < this.enemies[n2][2] + this.g.gameSprites[this.enemies[n2][0]].frameHeight) {
                        // Above 1000 hp, each hit flips the boss's frame between 0 and 1, which
                        // makes it flicker under fire.
                        if (this.enemies[n2][8] == 20 && this.enemies[n2][5] > 1000) {
                            this.enemies[n2][7] = 1 - this.enemies[n2][7];
                        }
                        // One shot hits at most one enemy: it is freed and the search stops at the
                        // first overlap.
                        this.enemies[n2][5] -= this.weapon[3];
                        this.shots[n][0] = 4;
                        break;
                    }
                }
            }

            // enemy bullet vs me: same colour is absorbed as charge, other colour hurts
            if (this.enemyBullets[n][0] != 4 && this.player[0] != 4 &&
                this.enemyBullets[n][1] > this.player[1] - this.playerHalfWidth &&
                this.enemyBullets[n][1] < this.player[1] + this.playerHalfWidth &&
                this.enemyBullets[n][2] > this.player[2] &&
                this.enemyBullets[n][2] < this.player[2] + this.playerHeight) {
                // Bullets are absorbed or deal damage only outside the intro, but a bullet that
                // touches the player is freed either way.
                if (this.introActive == false) {
                    // With colorMode 0, a colour-0 bullet is absorbed. For example, 10 absorbed
                    // bullets raise charge from 3 to 5, and charge never goes above 9.
                    if (this.colorMode == this.enemyBullets[n][7]) {
                        this.absorbed++;
                        if (this.absorbed == 5) {
                            this.absorbed = 0;
                            // The first charge gained from empty restores the weapon level that
                            // was stored when charge ran out.
                            if (this.charge == 0) this.weapon[2] = this.savedWeaponLevel;
                            this.charge++;
                            if (this.charge > 9) this.charge = 9;
                        }
                    } else {
                        // No damage is taken while Plane.GameCanvas.showHitboxes is true. Type 18
                        // deals 100, so a full 500-hp player survives five and dies on the sixth.
                        if (Plane.GameCanvas.showHitboxes == false) this.player[5] -= this.enemyBullets[n][5];
                    }
                }
                // Freeing the bullet here stops it from hitting again next tick.
                this.enemyBullets[n][0] = 4;
            }

            // player vs enemy
            if (this.enemies[n][0] != 4 && this.player[0] != 4) {
                // Behaviours 6 to 10 never collide with the player. The other enemies can,
                // including the boss and its companion.
                if (this.player[1] + this.playerHalfWidth > this.enemies[n][1] - this.g.gameSprites[this.enemies[n][0]].frameWidth / 2 &&
                    this.player[1] - this.playerHalfWidth < this.enemies[n][1] + this.g.gameSprites[this.enemies[n][0]].frameWidth / 2 &&
                    this.player[2] < this.enemies[n][2] + this.g.gameSprites[this.enemies[n][0]].frameHeight &&
                    this.player[2] + this.playerHeight > this.enemies[n][2] &&
                    (this.enemies[n][8] < 6 || this.enemies[n][8] > 10)) {
                    // Both sides lose the other's hp from before the hit. For example, a 500-hp
                    // player meeting a 400-hp drifter is left with 100, and the drifter reaches
                    // -100 and dies.
                    int n2 = this.player[5];
                    // The enemy still takes damage during the intro or while showHitboxes is set;
                    // only the player's loss is skipped.
                    if (!this.introActive && Plane.GameCanvas.showHitboxes == false) this.player[5] -= this.enemies[n][5];
                    this.enemies[n][5] -= n2;
                }
            }

            // enemy death
            if (this.enemies[n][0] != 4 && this.enemies[n][5] <= 0) {
                // The enemy's score is added to g.bestScore. For the boss, column 7 holds its
                // frame, so it adds 0 or 1 before the bonus.
                this.placeBoss(this.enemies[n][1], this.enemies[n][2]);
                this.enemies[n][0] = 4;
                this.g.bestScore += this.enemies[n][7];
                // Behaviour 1 drops a pickup. Behaviour 10 fires two identical eight-way bursts of
                // type 19, sixteen bullets on the same paths.
                if (this.enemies[n][8] == 1) {
                    this.addPickup(this.enemies[n][1], this.enemies[n][2]);
                } else if (this.enemies[n][8] == 10) {
                    this.spawnBurst(this.enemies[n][1], this.enemies[n][2],
                        this.g.gameSprites[19].frameWidth, 0, this.speed,
                        19, this.enemies[n][9]);
                    this.spawnBurst(this.enemies[n][1], this.enemies[n][2],
                        this.g.gameSprites[19].frameWidth, 0, this.speed,
                        19, this.enemies[n][9]);
                } else if (this.enemies[n][8] == 20) {
                    // Boss bonus: 5000 on stage 0 and 6500 on stage 1. Every enemy, enemy bullet
                    // and shot is then freed, which also removes the companion.
                    this.g.bestScore += 5000 + this.g.currentStage * 1500;
                    for (int n3 = 0; n3 < this.maxObjects; n3++) {
                        this.enemies[n3][0] = 4;
                        this.enemyBullets[n3][0] = 4;
                        this.shots[n3][0] = 4;
                    }
                    this.stageCleared = true;
                }
            }
        }

        // pickups
        for (int n = 0; n < 6; n++) {
            // The pickup box is the player's width and reaches 15 pixels above the player's top.
            if (this.items[n][0] != 4 && this.player[0] != 4 &&
                this.player[1] - this.playerHalfWidth < this.items[n][1] &&
                this.items[n][1] < this.player[1] + this.playerHalfWidth &&
                this.items[n][2] + 15 > this.player[2] &&
                this.items[n][2] < this.player[2] + this.playerHeight) {
                switch (this.items[n][0]) {
                    case 0:
                        // A weapon pickup with empty charge raises the stored level, up to 3, so
                        // it takes effect when charge returns. Otherwise it raises the current
                        // level.
                        if (this.charge == 0) {
                            this.savedWeaponLevel++;
                            if (this.savedWeaponLevel > 3) this.savedWeaponLevel = 3;
                        } else {
                            this.weapon[2]++;
                        }
                        break;
                    case 1:
                        this.bombState[0]++;
                        if (this.bombState[0] > 6) this.bombState[0] = 6;
                        break;
                }
                // Applied after every pickup, so weapon level never exceeds 3 and the bomb stock
                // never exceeds maxBombs. A bomb pickup alone stops at 6.
                this.weapon[2] = (this.weapon[2] > 3)? 3 : this.weapon[2];
                this.bombState[0] = (this.bombState[0] > this.maxBombs)? this.maxBombs : this.bombState[0];
                this.items[n][0] = 4;
            }
        }

        // player death
        if (this.player[0] != 4 && this.player[5] < 0) {
            // Death needs hp below 0, not equal to 0. An explosion is left where the player was
            // before respawnPlayer moves it.
            this.placeBoss(this.player[1], this.player[2]);
            respawnPlayer();
        }
    }

    private void nextStage() {
        // Stage layouts stop at 1: every stage after the second replays stage 1's script and boss.
        // g.soundOn is set from then on.
        if (++this.g.currentStage > 1) {
            this.g.currentStage = 1;
            this.g.soundOn = true;
        }
        // stageNumber keeps counting, so the title numeral still advances.
        stageNumber++;
        // lastWave is not reset, so it still holds the previous stage's last wave. On the next
        // tick the script therefore acts on wave 0, and since 0 % 5 == 0 it spawns drifters at
        // once.
        this.wave = 0L;
        this.bossSpawned = false;
        this.victoryMusicStarted = false;
        newStage();
    }

    // ======================= Victory transition ========================

    private void handleVictoryFinish() {
        // The player moves up and left by 4 pixels per tick until both x and y are at or below 0.
        // Input is cut off and the tilt frame shows frame 0.
        if ((this.player[2] > 0 || this.player[1] > 0) && this.stageCleared) {
            this.controlsEnabled = false;
            this.player[2] += -this.speed;
            this.player[1] += -this.speed;
            this.player[6] = 0;
            // Every player is stopped first and the victory tune is played once, guarded by
            // victoryMusicStarted.
            if (this.g.musicEnabled && !this.victoryMusicStarted) {
                for (int n = 0; n < 5; n++)
                    if (this.g.midiPlayers[n] != null) this.g.midiPlayers[n].stop();
                if (this.g.midiPlayers[3] == null) this.g.midiPlayers[3] = new MidiPlayer("/sound/Victory.mid");
                this.g.midiPlayers[3].play(1);
                this.victoryMusicStarted = true;
            }
        } else if (this.stageCleared) {
            // Input is restored before the new stage starts. stageCleared is cleared only after
            // nextStage returns.
            this.controlsEnabled = true;
            this.nextStage();
            this.stageCleared = false;
        }
    }

    // ======================= Shutdown ========================

    public void release(boolean isVictory) {
        // Every pool becomes null, so any later call to update or render would fail; the instance
        // must be dropped.
        this.player = null;
        this.bombState = null;
        this.bombs = null;
        this.weapon = null;
        this.shots = null;
        this.enemyBullets = null;
        this.items = null;
        this.explosions = null;
        this.enemies = null;
        this.message = null;
        this.stageTitle = null;
        this.random = null;

        // The suspended flag is read before it is cleared, because it decides below whether the
        // score is ranked. Held-key flags are cleared so they do not stick into the next screen.
        boolean wasPaused = this.g.suspended;
        this.g.suspended = false;
        this.g.downHeld = false;
        this.g.upHeld = false;
        this.g.rightHeld = false;
        this.g.leftHeld = false;

        // A victory release skips all of the following: settings, stage reset and score handling.
        if (!isVictory) {
            if (this.g.soundOn) this.g.saveSettings();
            this.g.currentStage = 0;
            // The score store is "sort", followed by state 4, unless returnState is 2, which uses
            // "hero" and state 5. An existing g.rankings object is reused as it is.
            String string = "sort";
            int s = 4;
            if (this.g.returnState == 2) { string = "hero"; s = 5; }
            if (this.g.rankings == null) this.g.rankings = new HighScoreStore(string);
            boolean f = false;
            // A suspended session, returnState 3, or a score not above the store's lowest entry
            // closes the store, zeroes the score and goes to state 0. Otherwise the state for the
            // chosen store is kept.
            if (wasPaused || this.g.returnState == 3 || this.g.bestScore <= this.g.rankings.getLowestScore()) {
                this.g.rankings.close();
                this.g.rankings = null;
                this.g.bestScore = 0;
                this.g.currentState = 0;
                f = true;
            }
            if (!f) this.g.currentState = s;
        }
        // Drops the link in both directions before asking the runtime to collect.
        this.g.gameScreen = null;
        this.g = null;
        Runtime.getRuntime().gc();
        Thread.yield();
    }

    // ======================= Input ========================

    public void onKeyPressed(int n) {
        // key 1 toggles auto fire
        if (n == 49) this.autoFire = !this.autoFire;
        // -6 / -7 are the soft keys, 53 is key 5, game action 8 is FIRE
        if (n != -6 && n != -7) {
            if (n != 53) {
                // Any key other than the soft keys that maps to the FIRE action drops a bomb, in
                // addition to key 5.
                int gameAction = this.g.getGameAction(n);
                if (gameAction == 8) dropBomb();
            } else {
                dropBomb();
            }
        }
        // key 3 switches colour
        if (n == 51) { this.shieldActive = true; this.toggleWeaponMode(); }
        // Suspends play and hands g.currentState back to returnState. The menu tune is started
        // looping after every player is stopped.
        if (n == -7) {
            this.g.suspended = true;
            this.g.currentState = this.g.returnState;
            if (this.g.musicEnabled) {
                for (int i = 0; i < 5; i++)
                    if (this.g.midiPlayers[i] != null) this.g.midiPlayers[i].stop();
                if (this.g.midiPlayers[2] == null) this.g.midiPlayers[2] = new MidiPlayer("/sound/Menu.mid");
                this.g.midiPlayers[2].play(-1);
            }
        }
        // After game over, any key press releases the session as a loss. This runs after the key's
        // own handling above.
        if (this.gameOver) release(false);
    }

    // ======================= Tick ========================

    public void update() {
        // While the stage is cleared, the script, shots, enemy bullets and collisions freeze.
        // Movement of enemies, pickups and explosions, the wave clock and the fly-out keep
        // running.
        if (!this.stageCleared) {
            this.updatePlayerFrame();
            this.advanceStageScript();
            this.updateShots();
            this.updateEnemyBullets();
            this.checkCollisions();
        }
        // Player movement comes after collisions, so hits this tick use the position from before
        // the move.
        if (this.controlsEnabled) this.movePlayer();
        this.moveHoming();
        this.updateItems();
        this.updateExplosions();
        // The wave is advanced after the script has run, so a new wave's spawns happen on the
        // following tick.
        this.advanceStage();
        this.handleVictoryFinish();
    }

    // ======================= Draw ========================

    public void render(Graphics gr) {
        // The back-to-front order is background, enemies, then shots, bullets and explosions, then
        // the flash, which covers everything drawn so far. Bombs, pickups, score, player and HUD
        // are drawn on top of the flash.
        this.drawBackground(gr);
        this.drawEnemies(gr);
        this.drawShots(gr);
        this.drawFlash(gr);
        // Bomb ageing happens in this draw call, so bomb lifetimes count rendered frames rather
        // than update ticks.
        this.manageDrawnShots(gr);
        for (int n = 0; n < 6; n++) {
            if (this.items[n][0] != 4) {
                this.g.gameSprites[6].drawFrame(gr, this.items[n][0], this.items[n][1], this.items[n][2], 16 | 1);
            }
        }
        // Each decimal digit is drawn as a frame of sprite 40, right-aligned against the screen
        // edge at y 7. Sprite 37 sits seven digit widths from the right edge.
        String string = String.valueOf(this.g.bestScore);
        char[] charArray = string.toCharArray();
        for (int n2 = 0; n2 < string.length(); n2++) {
            this.g.gameSprites[40].drawFrame(gr, Integer.parseInt(String.valueOf(charArray[n2])), this.g.screenWidth - (string.length() - n2) * this.g.gameSprites[40].frameWidth, 7, 16 | 8);
        }
        this.g.gameSprites[37].drawAt(gr, this.g.screenWidth - 7 * this.g.gameSprites[40].frameWidth, 7, 16 | 8);

        this.drawPlayer(gr);
        this.drawHUD(gr);
        this.drawPausedText(gr);

        // Drawn with full-screen clipping, since the intro title may have left a narrow clip in
        // place.
        if (this.g.paused && this.message != null) {
            gr.setClip(0, 0, this.g.screenWidth, this.g.screenHeight);
            gr.setColor(16247315);
            gr.drawString(this.message.toString(), (this.g.screenWidth - this.message.length()) / 2, this.g.screenHeight / 2 - 10, 16 | 1);
        }
        // The game-over sprite is drawn centred on the screen, over everything else.
        if (this.gameOver) this.g.gameSprites[41].drawAt(gr, this.g.screenWidth / 2, this.g.screenHeight / 2, 1 | 2);
    }

    private void drawPlayer(Graphics gr) {
        // Nothing is drawn while the player is hidden, so the intro blink and game over both work
        // through player[0].
        if (this.player[0] != 4) {
            // Above weapon level 1, two extra sprites are drawn either side of the player, each
            // with an image from g.planeImages[1] and a colour-dependent sprite, 1 or 77.
            if (this.weapon[2] > 1) {
                this.g.planeImages[1].drawFrame(gr, this.player[6], this.player[1] - (this.playerHalfWidth + this.g.gameSprites[1].frameWidth - this.g.gameSprites[1].frameWidth / 2), this.player[2] + this.playerHeight / 2 + this.g.gameSprites[1].frameHeight / 2, 16 | 1);
                if (this.colorMode == 0) this.g.gameSprites[1 ].drawFrame(gr, this.player[6], this.player[1] - (this.playerHalfWidth + this.g.gameSprites[1].frameWidth),     this.player[2] + this.playerHeight / 2, 16 | 1);
                else                     this.g.gameSprites[77].drawFrame(gr, this.player[6], this.player[1] - (this.playerHalfWidth + this.g.gameSprites[1].frameWidth),     this.player[2] + this.playerHeight / 2, 16 | 1);
                this.g.planeImages[1].drawFrame(gr, this.player[6], this.player[1] + (this.playerHalfWidth + this.g.gameSprites[1].frameWidth + this.g.gameSprites[1].frameWidth / 2), this.player[2] + this.playerHeight / 2 + this.g.gameSprites[1].frameHeight / 2, 16 | 1);
                if (this.colorMode == 0) this.g.gameSprites[1 ].drawFrame(gr, this.player[6], this.player[1] + (this.playerHalfWidth + this.g.gameSprites[1].frameWidth),     this.player[2] + this.playerHeight / 2, 16 | 1);
                else                     this.g.gameSprites[77].drawFrame(gr, this.player[6], this.player[1] + (this.playerHalfWidth + this.g.gameSprites[1].frameWidth),     this.player[2] + this.playerHeight / 2, 16 | 1);
            }
            // The image from g.planeImages is offset a third of a sprite width to the right. The
            // colour-dependent body or the shield is then drawn over it.
            this.g.planeImages[this.player[0]].drawFrame(gr, this.player[6], this.player[1] + this.g.gameSprites[0].frameWidth / 3, this.player[2] + this.playerHeight / 2, 16 | 1);
            if (this.shieldActive) {
                this.drawShield(gr);
                this.shieldFrames++;
                // The shield shows for six frames after a toggle: shieldFrames counts 1 to 6, then
                // it is cleared.
                if (this.shieldFrames > 5) {
                    this.shieldActive = false;
                    this.shieldFrames = 0;
                }
            } else if (this.colorMode == 0) {
                this.g.gameSprites[this.player[0]].drawFrame(gr, this.player[6], this.player[1], this.player[2], 16 | 1);
            } else {
                this.g.gameSprites[46].drawFrame(gr, this.player[6], this.player[1], this.player[2], 16 | 1);
            }
        }
    }

    private void drawShield(Graphics gr) {
        this.g.gameSprites[this.g.planeAnimTick].drawAt(gr, this.player[1], this.player[2], 16 | 1);
    }

    private void drawHUD(Graphics gr) {
        // Remaining lives are drawn as icons along the bottom-left corner, 5 pixels above the
        // edge.
        for (int n = 0; n < this.player[7]; n++)
            this.g.gameSprites[39].drawAt(gr, this.g.gameSprites[39].frameWidth * n, this.g.screenHeight - this.g.gameSprites[39].frameHeight - 5, 16 | 4);
        // Bomb icons are drawn leftwards from the bottom-right corner, one per bomb in stock.
        for (int n2 = this.bombState[0]; n2 > 0; n2--)
            this.g.gameSprites[32].drawAt(gr, this.g.screenWidth - this.g.gameSprites[32].frameWidth * n2, this.g.screenHeight - this.g.gameSprites[32].frameHeight - 5, 16 | 4);

        // The health gauge is a vertical frame built from sprite 36 (top cap, middle pieces,
        // bottom cap). Sprite 35 bars fill it, one bar per 50 hp, so a full 500 hp shows 10 bars.
        this.g.gameSprites[36].drawFrame(gr, 0, 0, this.g.screenHeight - (this.g.gameSprites[39].frameHeight + 2 + this.g.gameSprites[35].frameHeight * 9 + this.g.gameSprites[36].frameHeight) - 5, 32 | 4);
        for (int n3 = 0; n3 < this.g.gameSprites[35].frameHeight * 10 / this.g.gameSprites[36].frameHeight; n3++)
            this.g.gameSprites[36].drawFrame(gr, 1, 0, this.g.screenHeight - (this.g.gameSprites[39].frameHeight + this.g.gameSprites[36].frameHeight * 2 + this.g.gameSprites[36].frameHeight * n3) - 5, 16 | 4);
        for (int n4 = 0; n4 < this.player[5] / 50; n4++)
            this.g.gameSprites[35].drawAt(gr, 2, this.g.screenHeight - (this.g.gameSprites[39].frameHeight + 2 + this.g.gameSprites[36].frameHeight + this.g.gameSprites[35].frameHeight * n4) - 5, 16 | 4);
        this.g.gameSprites[36].drawFrame(gr, 2, 0, this.g.screenHeight - (this.g.gameSprites[39].frameHeight + 2) - 5, 32 | 4);

        // The charge gauge sits at the bottom-right, above the bomb icons. One pip per charge
        // point is drawn, 4 pixels apart, in the player's current colour.
        this.g.gameSprites[74].drawAt(gr, this.g.screenWidth - this.g.gameSprites[74].frameWidth - this.gaugeMarginX, this.g.screenHeight - this.g.gameSprites[74].frameHeight - this.gaugeMarginY - 5, 16 | 4);
        for (int n5 = 0; n5 < this.charge; n5++) {
            if (this.colorMode == 0)
                this.g.gameSprites[75].drawAt(gr, this.g.screenWidth - this.g.gameSprites[74].frameWidth - this.gaugeMarginX + 5, this.g.screenHeight - 9 - this.gaugeMarginY - n5 * 4 - 5, 16 | 4);
            else
                this.g.gameSprites[76].drawAt(gr, this.g.screenWidth - this.g.gameSprites[74].frameWidth - this.gaugeMarginX + 5, this.g.screenHeight - 9 - this.gaugeMarginY - n5 * 4 - 5, 16 | 4);
        }
    }

    private void drawEnemies(Graphics g2) {
        for (int n = 0; n < this.maxObjects; n++) {
            // First pass: the companion, the boss with its health bar, and behaviours 6 to 10. A
            // second pass then draws behaviours below 6 on top of them.
            if (this.enemies[n][0] == 31) {
                this.g.gameSprites[31].drawFrame(g2, this.enemies[n][7], this.enemies[n][1], this.enemies[n][2], 16 | 1);
            } else if (this.enemies[n][0] == 2 + this.g.currentStage) {
                if (this.enemies[n][9] == 0) this.g.gameSprites[this.enemies[n][0]     ].drawFrame(g2, this.enemies[n][7], this.enemies[n][1], this.enemies[n][2], 16 | 1);
                else                         this.g.gameSprites[this.enemies[n][0] + 45].drawFrame(g2, this.enemies[n][7], this.enemies[n][1], this.enemies[n][2], 16 | 1);
                // boss health bar
                this.g.gameSprites[34].drawFrame(g2, 0, 0, 0, 16 | 4);
                // The bar frame spans the width of 40 segments. The number of filled segments is
                // hp / (bossMaxHp / 40); on stage 0 that is 625 hp per segment, so 12500 hp shows
                // 20.
                for (int n2 = 0; n2 < this.g.gameSprites[33].frameWidth * 40 / this.g.gameSprites[34].frameWidth; n2++)
                    this.g.gameSprites[34].drawFrame(g2, 1,
                        this.g.gameSprites[34].frameWidth +
                        this.g.gameSprites[34].frameWidth * n2, 0, 16 | 4);
                for (int n3 = 0; n3 < this.enemies[n][5] / (this.bossMaxHp / 40); n3++)
                    this.g.gameSprites[33].drawAt(g2,
                        this.g.gameSprites[34].frameWidth +
                        this.g.gameSprites[33].frameWidth * n3,
                        this.g.gameSprites[34].frameHeight / 2, 4 | 2);
                this.g.gameSprites[34].drawFrame(g2, 2,
                    this.g.gameSprites[33].frameWidth * 40, 0, 16 | 4);
            } else if (this.enemies[n][0] != 4 && this.enemies[n][8] >= 6 && this.enemies[n][8] <= 10) {
                // Behaviours 6 to 10 draw here in the first pass, so they appear beneath the
                // enemies of behaviours 1 to 5.
                if (this.enemies[n][9] == 0) this.g.gameSprites[this.enemies[n][0]     ].drawAt(g2, this.enemies[n][1], this.enemies[n][2], 16 | 1);
                else                         this.g.gameSprites[this.enemies[n][0] + 38].drawAt(g2, this.enemies[n][1], this.enemies[n][2], 16 | 1);
            }
        }
        // Behaviours below 6 are drawn last so they appear on top. The boss and companion have
        // behaviours 20 and 21 and are skipped here.
        for (int n = 0; n < this.maxObjects; n++) {
            if (this.enemies[n][0] != 4 && this.enemies[n][8] < 6) {
                if (this.enemies[n][9] == 0) this.g.gameSprites[this.enemies[n][0]     ].drawAt(g2, this.enemies[n][1], this.enemies[n][2], 16 | 1);
                else                         this.g.gameSprites[this.enemies[n][0] + 38].drawAt(g2, this.enemies[n][1], this.enemies[n][2], 16 | 1);
            }
        }
    }

    private void drawShots(Graphics g2) {
        for (int n = 0; n < this.maxObjects; n++) {
            // When keyCodesBuffer[0] is 0, shots use their direction frame; otherwise they are
            // drawn as single images. Colour 1 adds 38 to the sprite index in both cases.
            if (this.shots[n][0] != 4 && this.g.keyCodesBuffer[0] == 0) {
                if (this.shots[n][6] == 0) this.g.gameSprites[this.shots[n][0]     ].drawFrame(g2, this.shots[n][5], this.shots[n][1], this.shots[n][2], 16 | 1);
                else                       this.g.gameSprites[this.shots[n][0] + 38].drawFrame(g2, this.shots[n][5], this.shots[n][1], this.shots[n][2], 16 | 1);
            } else if (this.shots[n][0] != 4) {
                if (this.shots[n][6] == 0) this.g.gameSprites[this.shots[n][0]     ].drawAt(g2, this.shots[n][1], this.shots[n][2], 16 | 1);
                else                       this.g.gameSprites[this.shots[n][0] + 38].drawAt(g2, this.shots[n][1], this.shots[n][2], 16 | 1);
            }
            // Enemy bullets and explosions share this loop, drawn in index order after each shot.
            if (this.enemyBullets[n][0] != 4) {
                if (this.enemyBullets[n][7] == 0) this.g.gameSprites[this.enemyBullets[n][0]     ].drawAt(g2, this.enemyBullets[n][1], this.enemyBullets[n][2], 16 | 1);
                else                              this.g.gameSprites[this.enemyBullets[n][0] + 38].drawAt(g2, this.enemyBullets[n][1], this.enemyBullets[n][2], 16 | 1);
            }
            if (this.explosions[n][0] != 4) {
                this.g.gameSprites[this.explosions[n][0]].drawAt(g2, this.explosions[n][1], this.explosions[n][2], 16 | 1);
            }
        }
    }

    // Draws and ages the active bombs
    private void manageDrawnShots(Graphics g2) {
        for (int n = 0; n < this.maxBombs; n++) {
            // Skips free bombs. The flash frames are drawn only when keyCodesBuffer[2] is 2, but
            // the bomb ages either way.
            if (this.bombs[n][0] != 1) continue;
            if (this.g.keyCodesBuffer[2] == 2) {
                // Three copies of sprite 10 are drawn across the top of the screen. The frame
                // index is age / 5, held at frame 0 once that exceeds 1, so frames 0 and 1 play
                // during the first 10 ticks.
                if (this.bombs[n][3] / this.frameDelay > 1) {
                    this.g.gameSprites[10].drawFrame(g2, 0, 0, 0, 16 | 4);
                    this.g.gameSprites[10].drawFrame(g2, 0, this.g.screenWidth / 3, 0, 16 | 4);
                    this.g.gameSprites[10].drawFrame(g2, 0, this.g.screenWidth - this.g.gameSprites[10].frameWidth, 0, 16 | 4);
                } else {
                    this.g.gameSprites[10].drawFrame(g2, this.bombs[n][3] / this.frameDelay, 0, 0, 16 | 4);
                    this.g.gameSprites[10].drawFrame(g2, this.bombs[n][3] / this.frameDelay, this.g.screenWidth / 3, 0, 16 | 4);
                    this.g.gameSprites[10].drawFrame(g2, this.bombs[n][3] / this.frameDelay, this.g.screenWidth - this.g.gameSprites[10].frameWidth, 0, 16 | 4);
                }
            }
            this.bombs[n][3]++;
            // With lifetime 3 the bomb is freed at age 15. Its applied flag is not reset here,
            // which is harmless because dropBomb clears it on reuse.
            if (this.bombs[n][3] / this.frameDelay >= this.bombState[5]) {
                this.bombs[n][0] = 0;
                this.bombs[n][3] = 0;
            }
        }
    }

    // Black/white screen flashing before the boss appears
    private void drawFlash(Graphics gr) {
        if (this.flashing) {
            this.flashTimer++;
            gr.setClip(0, 0, this.g.screenWidth, this.g.screenHeight);
            // Frames 1 to 5 are black, 6 to 11 white, 12 to 17 black, then white again. Each
            // colour fills the whole screen over every layer drawn before.
            if (this.flashTimer % 12 < 6) {
                gr.setColor(0);
                gr.fillRect(0, 0, this.g.screenWidth, this.g.screenHeight);
            } else {
                gr.setColor(16777215);
                gr.fillRect(0, 0, this.g.screenWidth, this.g.screenHeight);
            }
            if (this.flashTimer > 23) {
                this.flashTimer = 0;
                this.flashing = false;
                // The boss appears on the render call that ends the flash, not in update.
                this.spawnBossWave();
            }
        }
    }

    // ======================= Mode toggle ========================

    public void toggleWeaponMode() {
        // Flips the player's colour; the charge gauge and future shots follow it. Shots already
        // fired keep their old colour.
        if (this.colorMode == 1) this.colorMode = 0;
        else this.colorMode = 1;
    }

    private void advanceStageScript() {
        // The spawn script runs once for each new wave number. Several spawners may fire on the
        // same wave.
        if (this.lastWave != this.wave) {
            // Stage 0 and stage 1 each use their own wave list. Drifters and the boss trigger are
            // shared by both.
            if (this.g.currentStage == 0) {
                if (this.wave == 2L || this.wave == 3L || this.wave == 34L || this.wave == 35L) this.spawnPair();
                if (this.wave == 6L || this.wave == 11L || this.wave == 29L || this.wave == 38L) this.spawnSwarm();
                if (this.wave == 9L || this.wave == 32L) this.spawnFlankers();
                if (this.wave == 15L || this.wave == 27L) this.spawnMidBoss();
                if (this.wave == 17L || this.wave == 24L || this.wave == 42L) this.spawnRing();
                if (this.wave == 20L || this.wave == 40L)   this.spawnSingle();
            } else {
                // On stage 1, the pair is spawned on three consecutive waves in each of the two
                // ranges.
                if ((this.wave >= 2L && this.wave <= 4L) || (this.wave >= 25L && this.wave <= 27L)) this.spawnPair();
                if (this.wave == 6L || this.wave == 28L || this.wave == 31L || this.wave == 35L || this.wave == 37L) this.spawnRing();
                if (this.wave == 7L || this.wave == 19L || this.wave == 40L || this.wave == 49L) this.spawnMidBoss();
                if (this.wave == 10L || this.wave == 16L || this.wave == 43L || this.wave == 45L) this.spawnSwarm();
                if (this.wave != 13L && this.wave == 33L) {}
                if (this.wave != 22L && this.wave == 47L) {}
            }
            // Drifters on every fifth wave below 50. On the first stage, wave 0 is never seen as a
            // change, so the first drifter comes at wave 5.
            if (this.wave % 5L == 0L && this.wave < 50L) this.spawnDrifters();
            // From wave 54, each new wave scans the enemy slots from 0 and stops at the first live
            // one. The flash starts if slot 0 is free, and bossSpawned keeps it from starting
            // again.
            if (this.wave > 53L) {
                for (int i = 0; i < this.maxObjects; i++) {
                    if (this.enemies[i][0] != 4) break;
                    if (!this.bossSpawned) {
                        this.bossSpawned = true;
                        this.flashing = true;
                    }
                }
            }
            this.lastWave = this.wave;
        }
        // Once the boss is spawned, every live enemy's colour flips once on each even wave.
        // colorsSwapped is cleared by advanceStage whenever the wave changes, so the flip comes
        // every 62 ticks.
        if (this.bossSpawned && !this.colorsSwapped && this.wave % 2L == 0L) {
            for (int i = 0; i < this.maxObjects; i++) {
                if (this.enemies[i][0] != 4) this.enemies[i][9] = (this.enemies[i][9] == 0)? 1 : 0;
            }
            this.colorsSwapped = true;
        }
    }

}
