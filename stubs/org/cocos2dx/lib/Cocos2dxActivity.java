/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not part of this project).
 * There is no GL thread here: runOnGLThread queues the work on the UI thread instead.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private final Handler glQueue = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glQueue.post(runnable);
    }
}
