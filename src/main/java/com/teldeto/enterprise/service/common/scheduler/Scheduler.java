/*
 * Posts runnables to the Android main thread through one shared Handler, with optional delay and
 * removal by runnable.
 */
package com.teldeto.enterprise.service.common.scheduler;

import android.os.Handler;
import android.os.Looper;

public class Scheduler {

    private final static String TAG = "Scheduler";

    private static final Handler sMainThread = new Handler(Looper.getMainLooper());

    public static void runOnUI(Runnable runnable) {
        runOnUI(runnable, 0);
    }

    public static void runOnUI(Runnable runnable, long delay) {
        // Only a negative delay on the main thread runs the runnable at once; a zero delay, even
        // from the main thread, still goes through the message queue.
        if ((Looper.myLooper() == Looper.getMainLooper()) && (delay < 0)) {
            runnable.run();
        } else {
            sMainThread.postDelayed(runnable, delay);
        }
    }

    public static void removeCallbacks(Runnable runnable) {
        sMainThread.removeCallbacks(runnable);
    }
}
