/*
 * A TimerTask whose each run advances the game screen by calling tick.
 */
package app.lobby;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {

    public final void run() {
        GameMidlet.gameScreen.tick();
    }
}
