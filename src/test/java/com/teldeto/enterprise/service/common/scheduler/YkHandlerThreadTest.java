package com.teldeto.enterprise.service.common.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Robolectric's SystemClock stands still: delayed messages run only when a test moves it. */
@RunWith(RobolectricTestRunner.class)
public class YkHandlerThreadTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Handler.Callback callback = msg -> events.add(String.valueOf(msg.what));
    private YkHandlerThread thread;

    @After
    public void tearDown() {
        thread.quit();
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void sentMessagesAndRunnablesRunOnTheLooperThreadWhenTheirTimeComes() throws Exception {
        thread = new YkHandlerThread(callback, "send");
        thread.sendEmptyMessage(1);
        thread.sendMessage(Message.obtain(null, 2));
        thread.post(() -> events.add(Thread.currentThread().getName()));
        thread.sendEmptyMessageDelayed(3, 1_000);
        thread.sendMessageDelayed(Message.obtain(null, 4), 2_000);
        thread.sendMessageAtTime(Message.obtain(null, 5), SystemClock.uptimeMillis() + 3_000);
        thread.postDelayed(() -> events.add("postDelayed"), 4_000);

        assertEquals("1", next());
        assertEquals("2", next());
        String name = next();
        assertTrue(name, name.matches("aht-\\d+-send"));
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
        advance(4_000);
        assertEquals(List.of("3", "4", "5", "postDelayed"), List.of(next(), next(), next(), next()));
    }

    @Test
    public void removeMessagesByWhatAndByWhatAndObject() throws Exception {
        thread = new YkHandlerThread(callback, "remove");
        Object token = new Object();
        thread.sendEmptyMessageDelayed(1, 100);
        thread.sendMessageDelayed(Message.obtain(null, 2, token), 100);
        thread.sendMessageDelayed(Message.obtain(null, 2, new Object()), 100);
        thread.sendEmptyMessageDelayed(3, 100);
        assertTrue(thread.hasMessages(1));

        thread.removeMessages(1);
        thread.removeMessage(2, token);

        assertFalse(thread.hasMessages(1));
        assertTrue(thread.hasMessages(2));
        advance(100);
        assertEquals(List.of("2", "3"), List.of(next(), next()));
    }

    @Test
    public void removeCallbacksWithAndWithoutToken() throws Exception {
        thread = new YkHandlerThread(callback, "callbacks");
        Object token = new Object();
        Runnable removed = () -> events.add("removed");
        Runnable kept = () -> events.add("kept");
        thread.postDelayed(removed, 100);
        Message keptWithToken = Message.obtain(null, kept);
        keptWithToken.obj = token;
        thread.sendMessageDelayed(keptWithToken, 100);
        thread.postDelayed(kept, 100);
        thread.sendEmptyMessageDelayed(9, 100);
        assertTrue(thread.hasCallbacks(removed));

        thread.removeCallbacks(removed);
        thread.removeCallbacks(kept, token);

        assertFalse(thread.hasCallbacks(removed));
        assertTrue(thread.hasCallbacks(kept));
        advance(100);
        assertEquals(List.of("kept", "9"), List.of(next(), next()));
    }

    @Test
    public void removeEverythingWithATokenOrWithNull() throws Exception {
        thread = new YkHandlerThread(callback, "token");
        Object token = new Object();
        thread.sendMessageDelayed(Message.obtain(null, 1, token), 100);
        Message runnableWithToken = Message.obtain(null, () -> events.add("runnable"));
        runnableWithToken.obj = token;
        thread.sendMessageDelayed(runnableWithToken, 100);
        thread.sendEmptyMessageDelayed(2, 100);
        thread.removeCallbacksAndMessages(token);
        advance(100);
        assertEquals("2", next());

        thread.sendEmptyMessageDelayed(3, 100);
        thread.postDelayed(() -> events.add("posted"), 100);
        thread.removeMessageAndCallback(null);
        thread.sendEmptyMessageDelayed(4, 100);
        advance(100);
        assertEquals("4", next());
    }

    @Test
    public void runWithScissorsRunsOnTheWorkerAndInlineWhenCalledThere() {
        thread = new YkHandlerThread("scissors");
        List<String> ran = new CopyOnWriteArrayList<>();

        assertTrue(thread.runWithScissors(() -> {
            ran.add(Thread.currentThread().getName());
            // Waiting for its own looper would never end.
            thread.runWithScissors(() -> ran.add("inline"), 0);
            ran.add("after inline");
        }, 0));

        assertEquals(3, ran.size());
        assertTrue(ran.get(0), ran.get(0).matches("aht-\\d+-scissors"));
        assertEquals(List.of("inline", "after inline"), ran.subList(1, 3));
    }

    @Test
    public void runWithScissorsGivesFalseWhenTheTimeoutPassesFirst() throws Exception {
        thread = new YkHandlerThread("timeout");
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean(true);
        Thread caller = new Thread(() -> result.set(thread.runWithScissors(() -> await(release), 100)));
        caller.start();
        while (caller.isAlive()) {
            advance(100);
            caller.join(50);
        }
        release.countDown();

        assertFalse(result.get());
    }

    @Test
    public void runWithScissorsRejectsANullTaskOrANegativeTimeout() {
        thread = new YkHandlerThread("arguments");
        assertThrows(IllegalArgumentException.class, () -> thread.runWithScissors(null, 0));
        assertThrows(IllegalArgumentException.class, () -> thread.runWithScissors(() -> { }, -1));
    }

    @Test
    public void theLooperThreadQuitsWhenIdleForTheDelayAndTheNextSendStartsAnother() throws Exception {
        thread = new YkHandlerThread(callback, "idle", 1_000);
        BlockingQueue<Thread> workers = new LinkedBlockingQueue<>();
        Runnable recordWorker = () -> workers.add(Thread.currentThread());
        thread.post(recordWorker);
        Thread first = workers.poll(5, TimeUnit.SECONDS);

        // Idle, but not yet for the delay.
        first.join(200);
        assertTrue(first.isAlive());
        // A message still queued keeps it past the delay; once it is removed the delay runs again.
        thread.postDelayed(recordWorker, 3_000);
        advance(2_000);
        first.join(200);
        assertTrue(first.isAlive());
        thread.removeCallbacks(recordWorker);

        for (int i = 0; i < 50 && first.isAlive(); i++) {
            advance(1_000);
            first.join(100);
        }
        assertFalse(first.isAlive());
        thread.post(recordWorker);
        assertNotSame(first, workers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void quitDropsPendingWorkRefusesSendsAndReleasesAWaitingCaller() throws Exception {
        thread = new YkHandlerThread(callback, "quit");
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        thread.post(() -> {
            busy.countDown();
            await(release);
        });
        assertTrue(busy.await(5, TimeUnit.SECONDS));
        AtomicBoolean scissorsRan = new AtomicBoolean();
        AtomicBoolean released = new AtomicBoolean();
        Thread caller = new Thread(() -> released.set(thread.runWithScissors(() -> scissorsRan.set(true), 0)));
        caller.start();
        for (int i = 0; i < 500 && caller.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        thread.sendEmptyMessage(1);

        thread.quit();

        caller.join(5_000);
        assertTrue(released.get());
        assertFalse(thread.sendEmptyMessage(2));
        release.countDown();
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        assertFalse(scissorsRan.get());
    }
}
