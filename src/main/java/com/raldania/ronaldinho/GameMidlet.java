package com.raldania.ronaldinho;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Main MIDlet class for the game. Creates the user interface object and initializes
 * the main loop thread.
 */
public class GameMidlet extends MIDlet implements Runnable {
    /** The canvas on which the game loop runs. */
    public GameCanvas screen;


    /** Display containing the main screen. */
    private Display display = Display.getDisplay(this);

    /** Thread running the main loop. */
    private Thread   thread;



    /**
     * Creates the main screen and the main loop thread.
     */
    public GameMidlet() {
        // The canvas is built before the thread starts, since run() calls screen.gameLoop() at
        // once and would otherwise find screen still null.
        screen = new GameCanvas(this);
        thread = new Thread(this);
        // The loop starts from the constructor, so the game loop can already be running before the
        // AMS calls startApp() and the canvas is shown.
        thread.start();
    }



    /**
     * Called by the Application Management Software (AMS) when the MIDlet is entering
     * the Active state or changes from Paused to Active. Will enable the use of the
     * user interface.
     */
    public void startApp() {
        display.setCurrent(screen);
        screen.repaint();
    }



    /**
     * Called by the AMS when the MIDlet enters the Paused state. Does nothing.
     */
    public void pauseApp() {
    }



    /**
     * Called by the AMS when the MIDlet is entering the Destroyed state. Does nothing.
     * @param unconditional Whether the MIDlet must be destroyed unconditionally.
     */
    public void destroyApp(boolean unconditional) {
    }



    /**
     * Main loop of the game. Runs the gameLoop() method of the screen, then quits the
     * MIDlet.
     */
    public void run() {
        // notifyDestroyed() is reached only when gameLoop() returns, so leaving the loop is what
        // ends the MIDlet; destroyApp() is not called on this path.
        screen.gameLoop();
        notifyDestroyed();
    }
}
