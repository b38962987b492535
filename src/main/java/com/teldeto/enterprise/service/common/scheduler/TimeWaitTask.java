/*
 * Runs a Runnable on a process-wide thread pool and blocks the caller until it ends or the timeout
 * passes; start returns true only when the task returns normally within the timeout. Each instance
 * runs its task at most once. The pool is created on first use together with a
 * ThreadPoolDeadlockMonitor, and is rebuilt with a new monitor if it has been shut down. The
 * worker reports through a shared AtomicInteger that also serves as the monitor for wait and
 * notify.
 */
package com.teldeto.enterprise.service.common.scheduler;

import android.os.SystemClock;

import com.elvishew.xlog.XLog;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeWaitTask {

    private final static String TAG = "TimeWaitTask";
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final long timeoutMillis;
    private final Runnable runnable;
    private static ThreadPoolExecutor mExecutor;

    private static ThreadPoolDeadlockMonitor mDeadlockMonitor;

    // 同步任务
    public TimeWaitTask(long timeoutMillis, Runnable runnable) {
        this.timeoutMillis = timeoutMillis;
        this.runnable = runnable;
    }

    public boolean start() {
        // A non-positive timeout or a repeated start returns true without running anything.
        if (timeoutMillis <= 0 || started.get()) {
            return true;
        }

        started.set(true);
        // 0 means still running, 1 finished normally, -1 threw.
        final AtomicInteger res = new AtomicInteger(0);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int ret = 1;
                try {
                    runnable.run();
                } catch (Throwable t) {
                    ret = -1;
                    XLog.Log.e(TAG, "run task error: " + t.getMessage());
                } finally {
                    // Done in finally, so the waiting caller is woken even when the task throws.
                    notifyLock(res, ret);
                }
            }
        };

        getExecutor().execute(task);
        // On timeout this returns false while the task keeps running on the pool; its later notify
        // finds nobody waiting.
        return waitLock(res, timeoutMillis);
    }

    private static synchronized ThreadPoolExecutor getExecutor() {
        // A shut-down pool is replaced, and a new monitor is started for it. Locked on the class,
        // so starts on several instances at once make one pool.
        if (mExecutor == null || mExecutor.isShutdown()) {
            int cpuNum = Runtime.getRuntime().availableProcessors();
            // For example, 4 processors give 9 threads, used as both core and maximum size.
            int threadNum = (cpuNum * 2) + 1;
            XLog.Log.d(TAG, "cpu num:" + cpuNum);
            // The queue has no bound, so once every thread is busy new tasks wait in it rather
            // than running on the caller.
            mExecutor = new ThreadPoolExecutor(threadNum, threadNum, 1L, TimeUnit.MINUTES, new LinkedBlockingDeque<>(),
                    Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());

            // Checks every 5 minutes and logs thread stacks once the pool has been fully busy for
            // more than 10 minutes.
            mDeadlockMonitor = new ThreadPoolDeadlockMonitor(
                    mExecutor,
                    TimeUnit.MINUTES.toMillis(5), // checkInterval
                    TimeUnit.MINUTES.toMillis(10) // maxStuckTime
            );
            mDeadlockMonitor.startMonitoring();
        }
        return mExecutor;
    }

    public static String getThreadInfo() {
        // Stays empty until a first start has created the pool.
        String info = "";
        if (mExecutor != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("\n[线程池状态]");
            builder.append("   CPU:").append(Runtime.getRuntime().availableProcessors());
            builder.append("    线程数目：").append(mExecutor.getPoolSize());

            // 正在执行部分的线程
            builder.append("\n正在执行：").append(mExecutor.getActiveCount());

            // 等待执行部分的线程
            builder.append("              等待执行：").append(mExecutor.getQueue().size());

            builder.append("\n已提交：").append(mExecutor.getTaskCount());
            builder.append("                已完成：").append(mExecutor.getCompletedTaskCount());
            info = builder.toString();
        }
        return info;
    }

    private void notifyLock(AtomicInteger result, int ret) {
        synchronized (result) {
            result.set(ret);
            result.notify();
        }
    }

    private boolean waitLock(AtomicInteger result, long timeoutMillis) {
        // Measured with uptimeMillis, which is monotonic and does not count deep sleep.
        final long expirationTime = SystemClock.uptimeMillis() + timeoutMillis;
        synchronized (result) {
            // The state is checked before waiting, so a notify that arrived first is not lost, and
            // the loop absorbs spurious wakeups.
            while (result.get() == 0) {
                try {
                    long delay = expirationTime - SystemClock.uptimeMillis();
                    if (delay > 0) {
                        result.wait(delay);
                    } else {
                        return false;
                    }
                } catch (InterruptedException e) {
                    // The interrupt is only printed; the flag is not restored and the loop keeps
                    // waiting out the remaining time.
                    e.printStackTrace();
                }
            }
            // -1 from a throwing task yields false, the same as a timeout.
            return result.get() == 1;
        }
    }
}
