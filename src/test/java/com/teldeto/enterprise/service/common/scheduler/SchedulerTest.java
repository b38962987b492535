package com.teldeto.enterprise.service.common.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    @Test
    public void runOnUiPostsOnMainLooperAndRemoveCallbacksCancels() {
        List<String> ran = new ArrayList<>();
        Runnable cancelled = () -> ran.add("cancelled");
        Scheduler.runOnUI(() -> ran.add("delayed:" + (Looper.myLooper() == Looper.getMainLooper())), 100);
        Scheduler.runOnUI(cancelled, 50);
        Scheduler.runOnUI(() -> ran.add("now"));
        // A delay of 0 posts, even on the main thread; only a negative one runs inline.
        Scheduler.runOnUI(() -> ran.add("inline"), -1);
        assertEquals(List.of("inline"), ran);

        Scheduler.removeCallbacks(cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("inline", "now"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("inline", "now", "delayed:true"), ran);
    }

    @Test
    public void negativeDelayOffTheMainThreadStillPosts() throws Exception {
        List<String> ran = new ArrayList<>();
        Thread thread = new Thread(() -> Scheduler.runOnUI(() -> ran.add("posted"), -1));
        thread.start();
        thread.join();
        assertEquals(List.of(), ran);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("posted"), ran);
    }
}
