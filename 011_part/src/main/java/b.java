import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen that the MIDlet shows. The rest of the game is not in this part: this screen runs
 * the loop thread, honours the pause flag and ends the MIDlet from its exit key, no more.
 */
public class b extends Canvas implements Runnable {
    /** The exit key: the right soft key. */
    static final int EXIT_KEY = -7;

    FIFA2005 midlet;
    /** Set by the MIDlet's pauseApp: the loop stops advancing until start() runs again. */
    boolean paused;
    /** The game state; the MIDlet's pauseApp puts it in state 10. */
    c bM = new c();
    Thread thread;
    boolean running;
    int frames;

    public b(FIFA2005 midlet) {
        this.midlet = midlet;
    }

    /** Starts the loop thread once; on a later call (a resume) clears the pause flag. */
    void start() {
        paused = false;
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        while (running) {
            if (!paused) {
                frames++;
                repaint();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(frames), getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == EXIT_KEY) {
            running = false;
            midlet.notifyDestroyed();
        }
    }
}
