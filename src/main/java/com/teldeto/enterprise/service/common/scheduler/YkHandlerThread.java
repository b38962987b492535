/*
 * Wraps a HandlerThread that is started on the first send and ended again after a quiet period.
 * Messages sent through this class are mirrored in messageQueue. A dispatch removes its message
 * from the mirror, and when the mirror is empty and nothing is dispatching, checkLooper posts
 * quitTask after threadQuitDelay. quitTask quits the looper and drops the Handler, and the next
 * send starts a new thread. All mirror and Handler state is guarded by lock; the private helpers
 * throw if it is not held. quit() closes the instance for good: later sends recycle the message
 * and return false.
 */
package com.teldeto.enterprise.service.common.scheduler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description: APP工作线程, 执行各项工作逻辑, 时间过长需要在任务流程中考虑中断机制
 */
public class YkHandlerThread {

    private static final String TAG = "CustomHandlerThread";
    private static final AtomicInteger threadNumber = new AtomicInteger(1);
    /**
     * Default idle time before the worker thread is ended: 60000 ms.
     */
    private static final long MESSAGE_THREAD_QUIT_DELAY = TimeUnit.MINUTES.toMillis(1);

    /**
     * Mirror of pending messages sent through this class; quitTask is posted on the Handler
     * directly and never appears here.
     */
    private final LinkedList<Message> messageQueue = new LinkedList<>();

    final Handler.Callback callback;

    private final String threadName;
    private final long threadQuitDelay;

    /**
     * True while a message runs, so checkLooper cannot schedule the quit in the middle of a task.
     */
    private boolean isDispatching;

    volatile Handler mHandler;
    private final Object lock = new Object();

    private boolean closed;

    public YkHandlerThread(Handler.Callback hc, String threadName) {
        // Names become "aht-1-<name>", "aht-2-<name>", and so on, numbered across all instances;
        // the three-argument constructor uses the name unchanged.
        this(hc, "aht-" + threadNumber.getAndIncrement() + "-" + threadName, MESSAGE_THREAD_QUIT_DELAY);
    }

    public YkHandlerThread(Handler.Callback hc, String threadName, long threadQuitDelay) {
        this.callback = hc;
        this.threadName = threadName;
        this.threadQuitDelay = threadQuitDelay;
    }

    public YkHandlerThread(String threadName) {
        this(null, threadName);
    }

    private void initHandlerLocked() {
        if (!Thread.holdsLock(lock)) {
            throw new IllegalStateException("lock not possessed");
        }
        if (mHandler != null) {
            return;
        }
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), callback) {
            @Override
            public void dispatchMessage(Message msg) {
                // quitTask skips the mirror and the dispatching flag; it would not be found in the
                // mirror, and the flag would stop it from ever quitting.
                if (msg.getCallback() == quitTask) {
                    super.dispatchMessage(msg);
                } else {
                    synchronized (lock) {
                        isDispatching = true;
                        // The message leaves the mirror and the flag is set before it runs. A
                        // removal called from inside the task then sees isDispatching and does not
                        // post the quit.
                        onDispatchMessage(msg);
                    }
                    // Runs outside the lock, so a long task does not block other threads that send
                    // or remove messages meanwhile.
                    super.dispatchMessage(msg);
                    synchronized (lock) {
                        isDispatching = false;
                        // After the task, an empty mirror restarts the idle countdown.
                        checkLooper();
                    }
                }
            }
        };
    }

    /**
     * @see Handler#sendEmptyMessage(int)
     */
    public final boolean sendEmptyMessage(int what) {
        return sendEmptyMessageDelayed(what, 0);
    }

    /**
     * @see Handler#sendEmptyMessageDelayed(int, long)
     */
    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        Message msg = Message.obtain(null, what);
        return sendMessageDelayed(msg, delayMillis);
    }

    /**
     * @see Handler#sendMessage(Message)
     */
    public final boolean sendMessage(Message message) {
        return sendMessageDelayed(message, 0);
    }

    /**
     * @see Handler#sendMessageDelayed(Message, long)
     */
    public final boolean sendMessageDelayed(Message message, long delayMillis) {
        // Negative delays are treated as zero.
        if (delayMillis < 0) {
            delayMillis = 0L;
        }
        return sendMessageAtTime(message, SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * @see Handler#sendMessageAtTime(Message, long)
     */
    public final boolean sendMessageAtTime(Message message, long uptimeMillis) {
        synchronized (lock) {
            if (closed) {
                // The message is recycled, so a caller must not reuse it after a false return.
                message.recycle();
                return false;
            }
            // The absolute time is turned back into a delay for the Handler, which may have just
            // been created; a time already past gives a negative delay, which Handler treats as
            // zero.
            long delayMillis = uptimeMillis - SystemClock.uptimeMillis();
            initHandlerLocked();
            if (mHandler.sendMessageDelayed(message, delayMillis)) {
                // Adding to the mirror also cancels any pending quitTask, keeping the thread alive
                // for this message.
                onAddMessage(message);
            }
            return true;
        }
    }

    /**
     * @see Handler#post(Runnable)
     */
    public final void post(Runnable r) {
        Message message = Message.obtain(null, r);
        sendMessage(message);
    }

    /**
     * @see Handler#runWithScissors(Runnable, long)
     */
    public final boolean runWithScissors(final Runnable runnable, long timeout) {
        if (runnable == null) {
            throw new IllegalArgumentException("runnable must not be null");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must be non-negative");
        }

        Runnable myRun = null;
        synchronized (lock) {
            // On its own worker thread the runnable runs inline, since posting and waiting there
            // would block the looper that has to run it.
            if (mHandler != null && Looper.myLooper() == mHandler.getLooper()) {
                myRun = runnable;
            }
        }
        if (myRun != null) {
            myRun.run();
            return true;
        }

        BlockingRunnable br = new BlockingRunnable(runnable);
        // A timeout of 0 waits with no limit; false means the timeout passed while the task may
        // still run later.
        return br.postAndWait(this, timeout);
    }

    /**
     * @see Handler#postDelayed(Runnable, long)
     */
    public final void postDelayed(Runnable r, long delayMillis) {
        Message message = Message.obtain(null, r);
        sendMessageDelayed(message, delayMillis);
    }

    /**
     * @see Handler#removeMessages(int)
     */
    public final void removeMessages(int what) {
        synchronized (lock) {
            if (mHandler != null) {
                // Mirror and Handler are updated under one lock, so a dispatch cannot interleave
                // between them. The Handler goes first: what 0 would also remove the quit task
                // that onRemoveMessage may post.
                mHandler.removeMessages(what);
                onRemoveMessage(what, null, null);
            }
        }
    }

    /**
     * @see Handler#removeMessages(int, Object)
     */
    public final void removeMessage(int what, Object object) {
        synchronized (lock) {
            if (mHandler != null) {
                mHandler.removeMessages(what, object);
                onRemoveMessage(what, object, null);
            }
        }
    }

    /**
     * @see Handler#removeCallbacks(Runnable)
     */
    public final void removeCallbacks(Runnable r) {
        synchronized (lock) {
            if (mHandler != null && r != null) {
                // A non-null runnable makes the match use the callback and ignore what.
                onRemoveMessage(0, null, r);
                mHandler.removeCallbacks(r);
            }
        }
    }

    /**
     * @see Handler#removeCallbacksAndMessages(Object)
     */
    public final void removeCallbacksAndMessages(Object token) {
        // A null token removes every message and callback on the Handler, quitTask included, and
        // clears the whole mirror; checkLooper then posts quitTask again. The Handler call must
        // come first, or it would remove that fresh quitTask.
        removeMessageAndCallback(token);
    }

    public final void removeMessageAndCallback(Object token) {
        synchronized (lock) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(token);
                onRemoveMessage(token);
            }
        }
    }

    /**
     * @see Handler#removeCallbacks(Runnable, Object)
     */
    public final void removeCallbacks(Runnable r, Object token) {
        synchronized (lock) {
            if (mHandler != null && r != null) {
                onRemoveMessage(0, token, r);
                mHandler.removeCallbacks(r, token);
            }
        }
    }

    /**
     * @see Handler#hasMessages(int)
     */
    public final boolean hasMessages(int what) {
        synchronized (lock) {
            // The quit task is a what-0 message that is pending only while the mirror is empty.
            return mHandler != null && !messageQueue.isEmpty() && mHandler.hasMessages(what);
        }
    }

    public boolean hasCallbacks(Runnable runnable) {
        synchronized (lock) {
            if (mHandler == null) {
                return false;
            }
            // Only the mirror is searched, so a runnable counts as pending from send until its
            // dispatch starts.
            for (Message msg : messageQueue) {
                if (msg.getCallback() == runnable) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onAddMessage(Message msg) {
        if (!Thread.holdsLock(lock)) {
            throw new IllegalStateException("lock not possessed");
        }
        messageQueue.add(msg);
        // No quit may be pending while the mirror holds messages.
        mHandler.removeCallbacks(quitTask);
    }

    private void onRemoveMessage(Object obj) {
        if (!Thread.holdsLock(lock)) {
            throw new IllegalStateException("lock not possessed");
        }
        Iterator<Message> iterator = messageQueue.iterator();
        while (iterator.hasNext()) {
            Message msg = iterator.next();
            // A null object removes every entry; otherwise only messages whose obj is that same
            // instance.
            if (obj != null && (msg.obj != obj)) {
                continue;
            }
            iterator.remove();
        }
        checkLooper();
    }

    private void onDispatchMessage(Message msg) {
        if (!Thread.holdsLock(lock)) {
            throw new IllegalStateException("lock not possessed");
        }
        Iterator<Message> iterator = messageQueue.iterator();
        while (iterator.hasNext()) {
            Message tmp = iterator.next();
            // Matched by identity, and only the first match is removed.
            if (tmp == msg) {
                iterator.remove();
                break;
            }
        }
    }

    private void checkLooper() {
        if (!Thread.holdsLock(lock)) {
            throw new IllegalStateException("lock not possessed");
        }
        // the handler is gone once quit() ran, e.g. from inside a dispatched task
        if (isDispatching || !messageQueue.isEmpty() || mHandler == null) {
            return;
        }
        // Removed first so at most one quitTask is pending and each call restarts the full delay.
        mHandler.removeCallbacks(quitTask);
        mHandler.postDelayed(quitTask, threadQuitDelay);
    }

    private void onRemoveMessage(int what, Object object, Runnable r) {
        if (!Thread.holdsLock(lock)) {
            throw new IllegalStateException("lock not possessed");
        }
        Iterator<Message> iterator = messageQueue.iterator();
        while (iterator.hasNext()) {
            Message msg = iterator.next();
            // With a runnable, what is ignored and the object narrows the match when given;
            // without one, what must match, and runnables posted here carry what 0.
            if (r != null) {
                if (msg.getCallback() == r) {
                    if (object != null && (msg.obj != object)) {
                        continue;
                    }
                    iterator.remove();
                }
            } else {
                if (msg.what != what) {
                    continue;
                }
                if (object != null && (msg.obj != object)) {
                    continue;
                }
                iterator.remove();
            }
        }
        checkLooper();
    }

    private final Runnable quitTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // Rechecked under the lock because a send may have arrived after the quit was
                // posted; clearing mHandler makes the next send start a new thread.
                if (!closed && messageQueue.isEmpty()) {
                    mHandler.getLooper().quit();
                    mHandler = null;
                }
            }
        }
    };

    public void quit() {
        synchronized (lock) {
            closed = true;
            // Wakes callers blocked in runWithScissors; their wait loops see closed and return.
            lock.notifyAll();
            if (mHandler != null) {
                messageQueue.clear();
                // Looper.quit drops messages still queued, so pending work is lost.
                mHandler.getLooper().quit();
                mHandler = null;
            }
        }
    }

    private final class BlockingRunnable implements Runnable {
        private final Runnable mTask;
        /**
         * Guarded by lock, set once the task has run or thrown.
         */
        private boolean mDone;

        public BlockingRunnable(Runnable task) {
            mTask = task;
        }

        @Override
        public void run() {
            boolean failed = true;
            try {
                mTask.run();
                failed = false;
            } finally {
                // A throwing task still marks itself done and wakes the waiter before the
                // exception leaves run.
                if (failed) {
                    synchronized (lock) {
                        mDone = true;
                        lock.notifyAll();
                    }
                }
            }

            synchronized (lock) {
                mDone = true;
                lock.notifyAll();
            }
        }

        public boolean postAndWait(YkHandlerThread handler, long timeout) {
            // If the instance is already closed, the post is dropped and the closed check below
            // ends the wait.
            handler.post(this);

            synchronized (lock) {
                if (timeout > 0) {
                    final long expirationTime = SystemClock.uptimeMillis() + timeout;
                    while (!closed && !mDone) {
                        long delay = expirationTime - SystemClock.uptimeMillis();
                        if (delay <= 0) {
                            return false;
                        }
                        try {
                            lock.wait(delay);
                        } catch (InterruptedException ex) {
                        }
                    }
                } else {
                    while (!closed && !mDone) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
            // True both when the task ran and when quit() ended the wait.
            return true;
        }
    }
}
