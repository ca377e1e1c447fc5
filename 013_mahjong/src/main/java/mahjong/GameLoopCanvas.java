package mahjong;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

//Contains the code for the main game loop, which cycles frames.
public abstract class GameLoopCanvas extends FullCanvas implements Runnable {
        
		//Minimum time of one frame in milliseconds.
        private static final int frameDelay = 0x64; 
        
        /**
         * volatile so that run() sees stopLoop() or a new startLoop() from other threads.
         */
        private volatile Thread gameLoopThread = null; 
        public GameLoopCanvas(){
        	super();
       	   	// Read once here, so the repaint area stays the size the canvas had when it was built.
       	   	this.canvasWidth = this.getWidth();
		   	this.canvasHeight = this.getHeight();
       	}   
        //The two below are for defining the area of the screen that needs repainting.
		int canvasWidth;
        int canvasHeight;
        
        /**
         * A second call replaces the thread, and the old loop exits at its next check because it
         * no longer matches.
         */
        synchronized void startLoop() {
			// Called by the rest of the game to start the loop.
            gameLoopThread = new Thread(this); 
            gameLoopThread.start();                    
        }

        synchronized void stopLoop() {
            // Called by the rest of the game to stop the loop.
            gameLoopThread = null;
        }

        public void run() { // This MUST BE PUBLIC
            long startTime;
            long lastScreenRepaint;
            Thread thisThread = Thread.currentThread();
            try {
                // Exits once gameLoopThread is cleared or replaced.
                while (thisThread == gameLoopThread) {
                    startTime = System.currentTimeMillis(); // To keep track of time taken.
                    update();//Implemented by the subclass.
                    repaint(0, 0, this.canvasWidth, this.canvasHeight); // These params just for the area to repaint(optional)
                    serviceRepaints(); // Paint the frame before measuring the time taken.
                    lastScreenRepaint = System.currentTimeMillis() - startTime; // Calculates time taken to calculate and draw the screen.
                    if (lastScreenRepaint < frameDelay) {
                        synchronized (this) {
                            // wait() needs this object's monitor.
                            wait(frameDelay - lastScreenRepaint);
                        }
                    }
                }
            } catch (java.lang.InterruptedException e) {
                // The loop simply ends.
            }
        }
        
        public abstract void update();
        public abstract void render(Graphics g);
        
        public void paint(Graphics g) {
            // Implicit calling by system at beginning!
            render(g);
        }
        
        /**
         * No key code is used: every press, game key or not, ends in GameBase.exit().
         */
        public void keyPressed(int keyCode) {
        	// Any key press, game key or not, is passed to GameBase.
			GameBase.exit();
        }
	}
