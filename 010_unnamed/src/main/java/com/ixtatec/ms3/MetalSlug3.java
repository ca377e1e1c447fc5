/*
 * Drives the game through the MIDlet lifecycle: the first start builds the display and canvas,
 * every start resumes play, pause silences sounds and sets the shared paused flag, and destroy
 * releases the engine and assets.
 */
package com.ixtatec.ms3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Enemy;
import unnamed.GameCanvas;

public class MetalSlug3 extends MIDlet
{

    public static GameCanvas game;

    public static boolean started;
    public static Display display;

    public MetalSlug3()
    {
        started = false;
    }

    public void pauseApp()
    {
        GameCanvas.stopAllSounds();
        GameCanvas.paused = true;
    }

    public void startApp()
    {
        // If no game canvas exist, start from zero
        if (game == null)
        {
            display = Display.getDisplay(this);
            game = new GameCanvas(this); // Crea el canvi
            game.initialize();
        }
        int[] table = Enemy.intTableC;
        if (0 == 0)
        {
            game.resumeGame();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        Enemy.shutdownEngine();
        if (game != null)
        {
            GameCanvas.unloadAssets();
            // Clearing the static reference means a later startApp would build and initialize a
            // new canvas.
            game = null;
        }
        notifyDestroyed();
    }
}
