/*
 * Creates the single GameCanvas on the first start and shows it on every start, and gameExit ends
 * the application through the instance the constructor stored.
 */
package com.tianyu.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The game's MIDlet: creates the one GameCanvas and shows it; gameExit ends the MIDlet once the
 * canvas's run loop has finished.
 */
public class GameMidlet extends MIDlet {

    public static GameCanvas gameCanvas;
    static GameMidlet instance;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so the existing canvas is reused rather than rebuilt.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void gameExit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
