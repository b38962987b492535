/*
 * Runs delayed tasks on one worker thread that exists only while tasks are pending. scheduleTask
 * counts each task and creates a single-thread scheduled pool when none exists. Each task's
 * wrapper counts itself down when it ends, and the last one shuts the pool and clears the
 * reference. join stops the pool at once, takes the tasks that never started off the count, and
 * waits a bounded time for a running task to end. The counter and the pool reference are only read
 * or changed while holding the class monitor.
 */
package com.teldeto.enterprise.service.common.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecThread {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    /**
     * Names worker threads "ExecThread-0", "ExecThread-1", and so on, from a sequence shared by
     * every instance in the process.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("ExecThread-" + SEQUENCE.getAndIncrement());
            return thread;
        }
    };
    private ScheduledExecutorService service;
    /**
     * Tasks scheduled but not yet finished; the pool is kept while this is above zero.
     */
    private int counter = 0;

    public void join(long timeout) {
        ScheduledExecutorService myService;
        synchronized (ExecThread.class) {
            myService = this.service;
        }
        if (myService != null) {
            // shutdownNow interrupts a running task and drops delayed tasks that have not started
            // yet; those never reach the counter's decrement, so they are uncounted here.
            synchronized (ExecThread.class) {
                counter -= myService.shutdownNow().size();
                if (counter == 0) {
                    service = null;
                }
            }
            try {
                // Waits up to timeout milliseconds for an interrupted running task to end; an
                // interrupt here restores the thread's flag before the stack trace is printed.
                myService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }

    }

    public ScheduledFuture<?> scheduleTask(final Runnable task, long delayInMillis) {
        ScheduledExecutorService executor;
        synchronized (ExecThread.class) {
            // Counted before the lock is released, so a task ending meanwhile cannot bring the
            // count to zero and shut the pool this call is about to use.
            counter++;
            if (this.service == null) {
                // A new pool is built whenever the previous one was dropped, so scheduling after
                // the pool went idle or after join still works.
                this.service = Executors.newScheduledThreadPool(1, THREAD_FACTORY);
            }
            executor = service;
        }
        return executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (ExecThread.class) {
                        counter--;
                        if (counter == 0) {
                            // The last pending task shuts its own pool; shutdown lets the current
                            // task return, and the next scheduleTask builds a fresh pool.
                            service.shutdown();
                            service = null;
                        }
                    }
                }
            }
        }, delayInMillis, TimeUnit.MILLISECONDS);
    }
}
