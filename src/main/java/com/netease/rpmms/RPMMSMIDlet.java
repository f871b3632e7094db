/*
 * Runs the application as a MIDlet. startApp installs the session and starts one worker thread,
 * whose run loop renders a frame about every 83 ms. When requestExit sets a flag, the loop stops
 * and run calls destroyApp to release resources and end the MIDlet.
 */
package com.netease.rpmms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseGameCanvas;
import unnamed.RecordStoreCache;
import unnamed.Log;
import unnamed.AppController;
import unnamed.Widget;
import unnamed.LaunchScreen;

public class RPMMSMIDlet extends MIDlet implements Runnable {
    /**
     * Set in the constructor so other code can reach the running MIDlet; it is null until then.
     */
    private static RPMMSMIDlet instance;
    Thread thread;
    int frameDelay;
    boolean exitRequested;
    int fps;
    int frameCount;
    long fpsStartTime;

    public static RPMMSMIDlet getInstance() {
        return RPMMSMIDlet.instance;
    }

    public RPMMSMIDlet() {
        super();
        // 83 ms per frame targets about 12 frames per second.
        this.frameDelay = 83;
        this.exitRequested = false;
        this.frameCount = 0;
        BaseGameCanvas.getInstance().setMidlet(this);
        RPMMSMIDlet.instance = this;
    }

    protected void destroyApp(final boolean unconditional) {
        AppController.getInstance().clearAccounts();
        BaseGameCanvas.getInstance().onShow();
        BaseGameCanvas.getInstance().onResume();
        SettingsStore.saveAndClose();
        AppController.getInstance().releaseSession();
        Log.flush();
        super.notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        AppController.getInstance().setSession(RecordStoreCache.getInstance());
        // Only the first startApp call starts the loop, so a later resume does not run a second
        // render thread.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
        BaseGameCanvas.getInstance().disposeScreens();
    }

    public void sleep(final int n) {
        try {
            Thread.sleep(n);
        }
        catch (Exception x) {
        }
    }

    public void run() {
        Display.getDisplay(this).setCurrent(BaseGameCanvas.getInstance());
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        long startTimeStamp = System.currentTimeMillis();
        Widget screen = new LaunchScreen(this);
        screen.setBounds(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
        BaseGameCanvas.getInstance().setBaseScreen(screen);
        while (!this.exitRequested) {
            try {
                BaseGameCanvas.getInstance().renderFrame();
            }
            catch (Exception x) {
                x.printStackTrace();
                BaseGameCanvas.getInstance().resetInputState();
            }
            long endTimeStamp = System.currentTimeMillis();
            // This is the time spent rendering. A frame that takes 30 ms leads to a 53 ms sleep,
            // while a frame that takes 90 ms still sleeps 10 ms.
            long delay = endTimeStamp - startTimeStamp;
            if (delay < this.frameDelay) {
                this.sleep((int) (this.frameDelay - delay));
            }
            else {
                this.sleep(10);
            }
            // Once more than a second has passed, fps takes the count of frames drawn since the
            // last reset. fpsStartTime starts at 0, so the first frame triggers a reset.
            if (endTimeStamp - this.fpsStartTime > 1000L) {
                this.fpsStartTime = endTimeStamp;
                this.fps = this.frameCount;
                this.frameCount = 0;
            }
            ++this.frameCount;
            startTimeStamp = System.currentTimeMillis();
        }
        BaseGameCanvas.getInstance().onVisibilityChanged(true);
        this.destroyApp(true);
    }

    public void requestExit() {
        this.exitRequested = true;
    }
}
