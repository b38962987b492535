/*
 * Watches a ThreadPoolExecutor from its own daemon thread and logs the stacks of every thread when
 * all pool threads have stayed busy longer than maxStuckTime. startMonitoring schedules
 * checkForStuckPool with a fixed delay of checkInterval milliseconds, starting at once. Each check
 * compares the pool size with the active count and keeps the time the pool was first seen full in
 * blockTime; any idle thread resets it. blockTime is only touched from the monitor thread.
 * stopMonitoring cancels the checks and shuts the monitor's scheduler, so a stopped monitor cannot
 * be started again.
 */
package com.teldeto.enterprise.service.common.scheduler;

import com.elvishew.xlog.XLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ThreadPoolDeadlockMonitor {

    // 配置参数
    private final long maxStuckTime; // 最大阻塞时间（毫秒）
    private final long checkInterval; // 检查间隔（毫秒）

    // 内部组件
    private final ThreadPoolExecutor executor;
    private final ScheduledExecutorService monitorExecutor;
    private final Map<Thread, Long> blockedThreads = new ConcurrentHashMap<>();

    private ScheduledFuture<?> monitorFuture;
    private static final String TAG = "ThreadPoolDeadlockMonitor";

    /**
     * checkInterval comes before maxStuckTime here, the reverse of the field order; both are in
     * milliseconds.
     */
    public ThreadPoolDeadlockMonitor(
            ThreadPoolExecutor executor,
            long checkInterval,
            long maxStuckTime
    ) {
        this.executor = executor;
        this.maxStuckTime = maxStuckTime;
        this.checkInterval = checkInterval;

        // 创建单线程的调度器用于监控
        this.monitorExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ThreadPool-Deadlock-Monitor");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * 启动监控
     */
    public void startMonitoring() {
        // A second start while the periodic check is still scheduled does nothing, so only one
        // check loop runs.
        if (monitorFuture != null && !monitorFuture.isDone()) {
            return;
        }

        monitorFuture = monitorExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Catching everything matters: a periodic task that throws gets no further runs
                // from scheduleWithFixedDelay, and monitoring would stop silently.
                try {
                    checkForStuckPool();
                } catch (Throwable t) {
                    XLog.Log.i(TAG, "检查出现异常: ", t);
                }
            }
        }, 0, checkInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止监控
     */
    public void stopMonitoring() {
        if (monitorFuture != null) {
            // cancel(false) lets a check already in progress finish instead of interrupting it.
            monitorFuture.cancel(false);
        }
        monitorExecutor.shutdown();
    }

    /**
     * Time the pool was first seen with every thread active, or 0 when no such stretch is being
     * timed.
     */
    private long blockTime;
    private void checkForStuckPool() {
        int poolSize = executor.getPoolSize();
        // The executor's active count is an estimate, so a check can misjudge a pool that changes
        // state at that moment.
        int activeCount = executor.getActiveCount();
        // One idle thread is enough to end the stretch and restart the timing.
        if(activeCount < poolSize) {
            blockTime = 0;
            return;
        }
        if(blockTime > 0) {
            long now = System.currentTimeMillis();
            // With a 5-minute interval and a 10-minute limit, a pool first seen full at T passes
            // the checks near T+5 and T+10 because the gap must exceed the limit, and the check
            // near T+15 dumps stacks.
            if(Math.abs(now - blockTime) > maxStuckTime) {
                XLog.Log.i(TAG, "检测到线程池死锁！所有线程均已阻塞超过" + maxStuckTime + "ms");
                dumpThreadStacks();
                // Reset after a dump, so another full stretch past the limit is needed before the
                // next dump.
                blockTime = 0;
            }
        } else {
            blockTime = System.currentTimeMillis();
        }
    }

    /**
     * 核心死锁检测逻辑
     */
    private void checkForDeadlockInner() {
        // 获取当前所有工作线程
        Set<Thread> workerThreads = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("yk-pool-")
                        && t.getName().contains("-thread-"))
                .filter(t -> t.getThreadGroup() ==
                        executor.getThreadFactory().newThread(() -> { }).getThreadGroup())
                .collect(Collectors.toSet());

        // 检查每个线程的阻塞状态
        for (Thread thread : workerThreads) {
            if (isBlockedStatus(thread)) {
                XLog.Log.i(TAG, "存在线程阻塞情况 线程名: " + thread.getName());
                Long firstBlockedTime = blockedThreads.get(thread);

                if (firstBlockedTime == null) {
                    // 首次发现阻塞，记录时间
                    blockedThreads.put(thread, System.currentTimeMillis());
                } else {
                    // 检查阻塞时长
                    long blockedDuration = System.currentTimeMillis() - firstBlockedTime;
                    if (blockedDuration >= maxStuckTime) {
                        // 达到阻塞阈值后检查所有线程状态
                        if (isAllThreadsBlocked(workerThreads)) {
                            XLog.Log.i(TAG, "检测到线程池死锁！所有线程均已阻塞超过" + maxStuckTime + "ms" + " 线程个数: " + workerThreads.size());
                            handleDeadlock();
                            return; // 触发后直接退出循环
                        }
                    }
                }
            } else {
                // 线程不再阻塞，从记录中移除
                blockedThreads.remove(thread);
            }
        }
    }

    /**
     * 检查所有工作线程是否都处于阻塞状态
     */
    private boolean isAllThreadsBlocked(Set<Thread> threads) {
        if(threads.isEmpty()) {
            return false;
        }

        int activeCount = executor.getActiveCount();
        if(activeCount == 0) {
            return false;
        }

        int blockCount = 0;
        int normalCount = 0;
        for(Thread t : threads) {
            if(isBlockedStatus(t)) {
                blockCount++;
            } else {
                normalCount++;
            }
        }

        XLog.Log.i(TAG, "检查阻塞情况 blockCount: " + blockCount + "normalCount: " + normalCount);
        if(blockCount == threads.size()) {
            return true;
        }

        return false;
    }

    /**
     * 判断线程是否处于阻塞状态
     */
    private boolean isBlockedStatus(Thread t) {
        return t.getState() == Thread.State.BLOCKED ||
                t.getState() == Thread.State.WAITING ||
                t.getState() == Thread.State.TIMED_WAITING;
    }

    /**
     * 处理死锁的相关方法
     */
    private void handleDeadlock() {
        XLog.Log.i(TAG, "开始处理死锁，尝试关闭线程池...");

        // 停止继续监控
        stopMonitoring();

        // 记录死锁现场
        dumpThreadStacks(); // 导出线程堆栈
        shutdown(); // 关闭线程池
        // 清理监控数据
        blockedThreads.clear();
    }

    /**
     * 关闭线程池
     */
    private void shutdown() {
        try {
            executor.shutdown();
        } catch (Throwable e) {
            XLog.Log.i(TAG, "shutdown 出现异常: ", e);
        }
    }

    /**
     * 导出线程堆栈（调试用）
     */
    private void dumpThreadStacks() {
        XLog.Log.i(TAG, "===== 死锁线程堆栈信息 =====");
        // Covers every live thread in the process, not only the pool's threads, so the log shows
        // what the pool threads may be waiting on.
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
            Thread thread = entry.getKey();
            XLog.Log.i(TAG, "线程 " + thread.getName() + " (ID: " + thread.getId() + ") "
                    + "状态: " + thread.getState());

            for (StackTraceElement element : entry.getValue()) {
                XLog.Log.i(TAG, "\tat " + element);
            }
        }
        XLog.Log.i(TAG, "===========================");
    }
}
