/*
 * Acts as the MIDlet entry point and owns the app's screens: the constructor fills shared state in
 * UiUtils and starts a loading MainCanvas, and the other methods move between the main canvas, the
 * login menu, the game room and the purchase form. handleState saves the config, then either
 * returns to the main canvas (exiting set) or ends the MIDlet. startGame tears down the main
 * canvas before building the game, and currentScreen picks what to show. A screen is released by
 * nulling its field and then calling System.gc and Thread.yield before the next screen is built.
 */
package room;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionHandler;
import unnamed.ConnectionListener;
import unnamed.DialogCanvas;
import unnamed.GameRoomCanvas;
import unnamed.LoginScreen;
import unnamed.MainCanvas;
import unnamed.PurchaseMenu;
import unnamed.SystemUtil;
import unnamed.UiUtils;

public class GLWorld extends MIDlet implements ActionHandler, ConnectionListener {
    
    //=======================================================
    
    public Display display;
    /**
     * Null while a game runs, since startGame releases it; handleState and currentScreen rebuild
     * it on demand.
     */
    public MainCanvas screen;
    public LoginScreen menu;
    public GameRoomCanvas game;    
    public PurchaseMenu loader;
     
    /**
     * Read by handleState: when set, control goes back to the main canvas; when clear, the MIDlet
     * is destroyed.
     */
    public boolean exiting = false;
    public boolean busy = false;
    public boolean running = true;
    
    //=======================================================
    
    public GLWorld() {
        
        // Reads the default font's height into SystemUtil before any canvas is built.
        SystemUtil.loadMetrics();
        
        // SystemUtil.playSound reaches the sound resource through this reference.
        UiUtils.world = this;
        UiUtils.alert = new DialogCanvas();
                
        loader = new PurchaseMenu(this);
        
        display = Display.getDisplay(this);
        
        // The second constructor argument differs by path: 1 at startup, 0 from handleState, 2
        // from currentScreen.
        screen = new MainCanvas(this, 1);
        screen.startLoading();
    }

    //=======================================================
    
    public final void startApp() { }
    public final void pauseApp() { }
    public final void destroyApp(boolean unconditional) { }
    
    //=======================================================
    
    public final void reset() {
        handleState(0, 0);
    }
    
    public final void handleState(int id, int screenId) {
        
        // Dropping the menu makes showMenu or ensureMenu build a fresh LoginScreen next time.
        menu = null;
        
        // Saving happens before the screen switch, and any exception from saving or resetting is
        // swallowed so the switch below still runs.
        try {
            if (UiUtils.config != null) {
                UiUtils.config.saveGame(true);
                
                // Example: exiting set and inventoryData of length 9 clears progress, inventory
                // and shop data and saves through saveAdData; it also clears exiting, so the check
                // below then calls notifyDestroyed.
                if (((UiUtils.config.inventoryData == null) || (UiUtils.config.inventoryData.length < 10)) && this.exiting) {
                    this.exiting = false;
                    UiUtils.config.progress = 0;
                    UiUtils.config.inventoryData = null;
                    UiUtils.config.shopData = null;
                    UiUtils.config.saveAdData();
                }
            }
        } catch (Exception e) {
        }
        
        if (this.exiting) {
            
            if (game != null) {
                game.releaseResources();
                game = null;
                // Frees the game's memory before a MainCanvas may be allocated.
                System.gc();
                Thread.yield();
            }
            
            if (screen == null) {
                screen = new MainCanvas(this, 0);
            }
            
            screen.onLoaded();
            
        } else {
            // notifyDestroyed ends the MIDlet without the platform calling destroyApp.
            notifyDestroyed();
        }
    }
    
    public final void onMessage(int id, Object data) { }
    
    public final void onDialogResult(int action, int dialogId) { }
    
    public final void showMenu() {
        if (null == menu) {
            menu = new LoginScreen(this);
        }
        
        menu.showScreen();
    }
    
    public final void startGame(boolean openedFromInbox, boolean paused) {
        
        try {
            // Waits 120 ms first; an interrupt only cuts the wait short.
            Thread.sleep(120L);
        } catch (InterruptedException e) {
        }
        
        // screen must be non-null here, or this throws NullPointerException.
        screen.releaseResources();
        screen = null;
        System.gc();
        Thread.yield();
        
        if (null == game) {
            game = new GameRoomCanvas(this);
        }
        
        // UiUtils.config must already be set; fullSave is cleared before the game starts.
        UiUtils.config.fullSave = false;
        game.enterGame(paused);
    }
    
    public final Displayable currentScreen() {
        
        // An existing game takes precedence over the loader's state.
        if (this.game != null) {
            if (this.screen == null) {
                this.screen = new MainCanvas(this, 2);
            }
            
            System.gc();
            Thread.yield();
            
            return this.screen;
        }
        
        if (this.loader.state == -1) {
            if (this.screen == null) {
                this.screen = new MainCanvas(this, 2);
            }
            
            System.gc();
            Thread.yield();
            return this.screen;
        }
        
        // The purchase form is built once and reused afterwards.
        if (this.loader.form == null) {
            this.loader.showForm();
        }
        
        return this.loader.form;
    }
    
    public final void ensureMenu() {
        if (null == menu) {
            menu = new LoginScreen(this);
        }
    }

    //=======================================================
}
