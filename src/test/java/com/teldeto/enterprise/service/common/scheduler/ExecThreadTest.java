package com.teldeto.enterprise.service.common.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ExecThreadTest {

    @Test
    public void tasksRunInDelayOrderOnOneThreadThatIsMadeAnewAfterTheLast() throws Exception {
        ExecThread execThread = new ExecThread();
        List<String> ran = new CopyOnWriteArrayList<>();
        ScheduledFuture<?> late =
                execThread.scheduleTask(() -> ran.add("late " + Thread.currentThread().getName()), 200);
        execThread.scheduleTask(() -> ran.add("early " + Thread.currentThread().getName()), 10);
        // get() also waits for the wrapper that shuts the scheduler down after the last task.
        late.get(5, TimeUnit.SECONDS);
        execThread.scheduleTask(() -> ran.add("next " + Thread.currentThread().getName()), 0)
                .get(5, TimeUnit.SECONDS);

        assertEquals(3, ran.size());
        String thread = ran.get(0).substring("early ".length());
        assertTrue(thread, thread.matches("ExecThread-\\d+"));
        assertEquals("late " + thread, ran.get(1));
        assertNotEquals("next " + thread, ran.get(2));
    }

    @Test
    public void joinInterruptsTheRunningTaskAndDropsDelayedOnesThenSchedulesAnew() throws Exception {
        ExecThread execThread = new ExecThread();
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean interrupted = new AtomicBoolean();
        AtomicBoolean delayedRan = new AtomicBoolean();
        execThread.scheduleTask(() -> {
            started.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.set(true);
            }
        }, 0);
        execThread.scheduleTask(() -> delayedRan.set(true), 100);
        assertTrue(started.await(5, TimeUnit.SECONDS));

        execThread.join(5_000);

        assertTrue(interrupted.get());
        assertFalse(delayedRan.get());
        // The dropped task no longer counts, so the next task gets a new scheduler.
        execThread.scheduleTask(() -> delayedRan.set(true), 0).get(5, TimeUnit.SECONDS);
        assertTrue(delayedRan.get());
    }
}
