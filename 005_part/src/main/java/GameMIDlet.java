/*
 * Ties the MIDlet lifecycle to one GameCanvas: the first startApp creates it, starts its thread
 * and shows it, and later resumes clear its paused flag and restart music, which pauseApp stops.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  public Display display = null;
  public GameCanvas gameScreen = null;

  public GameMIDlet() {
    display = Display.getDisplay(this);
  }

    protected final void startApp() {
        if (this.gameScreen == null) {
      gameScreen = new GameCanvas(this);
            gameScreen.startThread();
      display.setCurrent(gameScreen);
        } else {
      gameScreen.paused = false;
      gameScreen.playMusic(null, true);
    }
  }

    protected final void pauseApp() {
    gameScreen.paused = true;
    gameScreen.stopMusic();
  }

  protected final void destroyApp(boolean unconditional) {}

  /**
   * Music is stopped before notifyDestroyed, because destroyApp does nothing here.
   */
  public synchronized void quit() {
    gameScreen.stopMusic();
    destroyApp(false);
    notifyDestroyed();
  }
}
