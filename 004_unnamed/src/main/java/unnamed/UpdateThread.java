/*
 * Runs network upkeep for a set of GameConnection objects on a background thread. run starts a
 * CallbackThread that calls back into onMessage, then loops: about every 300 ms it flushes,
 * receives and checks timeouts on each connection, repeating for a connection while it still has
 * pending data. The callback thread checks each connection's idle timeout every 30 seconds.
 * addItem, removeItem and both loops synchronize on lock, and both loops run until stopped is
 * true.
 */
package unnamed;

import java.util.Vector;

public final class UpdateThread extends Thread implements ActionHandler {

    private boolean stopped = false;
    public Object lock;
    private Vector items;
    private CallbackThread ticker;

    public UpdateThread() {
        this.lock = new Object();
        this.items = new Vector<>();
    }

    public final void addItem(GameConnection item) {
        synchronized (this.lock) {
            this.items.addElement(item);
        }
    }

    public final void removeItem(GameConnection item) {
        synchronized (this.lock) {
            this.items.removeElement(item);
        }
    }

    private final void updateItems() {
        // The wait happens before lock is taken, so addItem and removeItem are not blocked while
        // it sleeps.
        this.sleepFor(300);

        synchronized (this.lock) {
            GameConnection g = null;
            int size = this.items.size();
            int i = 0;

            while (i < size) {
                if ((g = (GameConnection) this.items.elementAt(i)) != null) {
                    do {
                        g.flushSendBuffer();
                        g.pumpReceive();
                        g.checkTimeouts();

                    } while (g.hasPendingData());
                }

                i++;
                // The size is read again after each connection, so changes made during the calls
                // are seen.
                size = this.items.size();
            }
        }
    }

    private final synchronized void sleepFor(int ms) {
        try {
            // Waits on this object's monitor for up to the given time; any exception just ends the
            // wait.
            this.wait(ms);
            
        } catch (Exception e) {
        }
    }

    public final void run() {
        this.ticker = new CallbackThread(this, 0, null);
        this.ticker.start();

        while (!this.stopped) {
            try {
                // Exceptions from one pass are swallowed so the loop keeps running.
                this.updateItems();
            } catch (Exception e) { }
        }
    }
    
    public final void onMessage(int tick, Object param) {		
		
        // Sets this UpdateThread object's priority to 1 (NORM_PRIORITY 5 minus 4); the call runs
        // on the ticker thread but acts on this object.
        this.setPriority(NORM_PRIORITY - 4);

        while (!this.stopped) {
            try {
                Thread.sleep(30000L);
            } catch (Exception e) { }

            Object o = null;
            synchronized (this.lock) {
            
            int size = this.items.size();

            int j = 0;
            while (j < size) {

                // Null entries are skipped.
                if ((o = this.items.elementAt(j))==null) { 
                    j++;
                    size = this.items.size();

                } else {
                    ((GameConnection)o).checkIdleTimeout();
                    j++;
                    size = this.items.size();
                }
            }
            }
		}
	}
}
