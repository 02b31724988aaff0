package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is the host and is not rebuilt here).
 * It is a plain Activity with one game (GL) thread: runOnGLThread runs each task on that thread, in
 * the order given.
 */
public class Cocos2dxActivity extends Activity {
    private static HandlerThread sGLThread;
    private static Handler sGLHandler;

    public void runOnGLThread(Runnable runnable) {
        synchronized (Cocos2dxActivity.class) {
            if (sGLHandler == null) {
                sGLThread = new HandlerThread("GLThread");
                sGLThread.start();
                sGLHandler = new Handler(sGLThread.getLooper());
            }
        }
        sGLHandler.post(runnable);
    }
}
