/*
 * Runs a background thread that keeps servicing a shared, lock-guarded list of connections. Each
 * pass waits 300 ms, then flushes, reads and ticks each connection until it has nothing pending.
 * onEvent, on whatever thread calls it, lowers that thread's priority and checks every connection
 * for timeout every 30 seconds. Other threads add and remove tasks under the same lock.
 */
package unnamed;

import java.util.Vector;

public class TaskThread extends Thread implements EventHandler {
	public Object lock;
	private Vector tasks;
	private boolean stopped = false;
	private ActionThread worker;

	public TaskThread() {
		lock = new Object();
		tasks = new Vector();
	}

	public void addTask(GameConnection task) {
		synchronized (lock) {
			tasks.addElement(task);
		}
	}

	public void removeTask(GameConnection task) {
		synchronized (lock) {
			tasks.removeElement(task);
		}
	}

	private void runTasks() {
		int i = 0;
		pause(300);
		synchronized (lock) {
			int size = tasks.size();
			// size is read again at each step, so the loop follows the list's current length.
			for (int index = 0; index < size; size = tasks.size(), index++) {
				GameConnection task = (GameConnection) tasks.elementAt(index);
				if (task != null) {
					// Each task is drained before the next one, and the lock is held throughout,
					// so addTask and removeTask wait.
					do {
						task.flush();
						task.pollRead();
						task.tick();
					} while (task.hasPending());
				}
			}
		}
	}

	/**
	 * Waits on this thread object's own monitor, not on lock, so the delay does not block task
	 * changes.
	 */
	private synchronized void pause(int i) {
		try {
			wait(i);
		} catch (java.lang.Exception exception) {
		}
	}

	public void run() {
		worker = new ActionThread(this, 0, null);
		worker.start();
		// Exceptions from a pass are swallowed, so the loop keeps running until stopped is set.
		while (!stopped) {
			try {
				runTasks();
			} catch (java.lang.Exception exception) {
			}
		}
	}

	public void onEvent(int i, Object object) {
		Thread.currentThread().setPriority(1);
		while (!stopped) {
			try {
				Thread.sleep(30000L);
			} catch (java.lang.Exception exception) {
			}
			object = null;
			synchronized (lock) {
				int size = tasks.size();
				for (int index = 0; index < size; size = tasks.size(), index++) {
					GameConnection task = (GameConnection) tasks.elementAt(index);
					if (task != null)
						task.checkTimeout();
				}
			}
		}
	}
}
