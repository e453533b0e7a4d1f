/*
 * Stand-in for com.mcxiaoke.next.task.TaskQueue (the "next" task module, not served), written from
 * TaskController: runs each Callable on a background thread pool and posts its outcome to the
 * callback on the main thread (an exception from the Callable goes to onTaskFailure). Each task
 * belongs to a caller object; cancelAll(caller) cancels that caller's pending and running tasks,
 * and a cancelled task delivers no callback.
 */
package com.mcxiaoke.next.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mcxiaoke.next.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskQueue {
    public static final String TAG = TaskQueue.class.getSimpleName();
    private static final int THREAD_POOL_SIZE = 4;

    private static TaskQueue sDefault;

    private final ExecutorService mExecutor;
    private final Map<String, Task<?>> mTasks = new HashMap<String, Task<?>>();
    private final AtomicInteger mSequence = new AtomicInteger();
    private boolean mDebug;

    public static synchronized TaskQueue getDefault() {
        if (sDefault == null) {
            sDefault = new TaskQueue();
        }
        return sDefault;
    }

    private TaskQueue() {
        mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG + "-" + mCount.incrementAndGet());
                // Daemon threads, so an idle pool never keeps the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Runs the callable with no callback; returns the task id.
     */
    public <Result, Caller> String add(Callable<Result> callable, Caller caller) {
        return add(callable, null, caller);
    }

    /**
     * Runs the callable off the main thread and reports to the callback on the main thread.
     * Returns the task id, unique within the process.
     */
    public <Result, Caller> String add(Callable<Result> callable, TaskCallback<Result> callback,
                                       Caller caller) {
        String tag = TAG + "-" + mSequence.incrementAndGet();
        Task<Result> task = new Task<Result>(tag, callable, callback, caller);
        synchronized (mTasks) {
            mTasks.put(tag, task);
            task.mFuture = mExecutor.submit(task);
        }
        if (mDebug) {
            LogUtils.v(TAG, "add() tag=" + tag + " caller=" + caller);
        }
        return tag;
    }

    /**
     * Cancels every task added with this caller that has not delivered yet. Returns their count.
     */
    public <Caller> int cancelAll(Caller caller) {
        List<Task<?>> cancelled = new ArrayList<Task<?>>();
        synchronized (mTasks) {
            for (Task<?> task : mTasks.values()) {
                if (task.mCaller == caller) {
                    cancelled.add(task);
                }
            }
            for (Task<?> task : cancelled) {
                task.mCancelled = true;
                task.mFuture.cancel(false);
                mTasks.remove(task.mTag);
            }
        }
        if (mDebug) {
            LogUtils.v(TAG, "cancelAll() caller=" + caller + " count=" + cancelled.size());
        }
        return cancelled.size();
    }

    private void remove(String tag) {
        synchronized (mTasks) {
            mTasks.remove(tag);
        }
    }

    private class Task<Result> implements Runnable {
        final String mTag;
        final Callable<Result> mCallable;
        final TaskCallback<Result> mCallback;
        final Object mCaller;
        Future<?> mFuture;
        volatile boolean mCancelled;

        Task(String tag, Callable<Result> callable, TaskCallback<Result> callback, Object caller) {
            mTag = tag;
            mCallable = callable;
            mCallback = callback;
            mCaller = caller;
        }

        @Override
        public void run() {
            Result result = null;
            Throwable error = null;
            try {
                result = mCallable.call();
            } catch (Throwable e) {
                error = e;
            }
            if (mDebug) {
                LogUtils.v(TAG, "run() done tag=" + mTag + " error=" + error);
            }
            if (mCallback == null) {
                remove(mTag);
                return;
            }
            final Result finalResult = result;
            final Throwable finalError = error;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    remove(mTag);
                    // cancelAll runs on the main thread too, so this check cannot race with it.
                    if (mCancelled) {
                        return;
                    }
                    Bundle extras = new Bundle();
                    if (finalError == null) {
                        mCallback.onTaskSuccess(finalResult, extras);
                    } else {
                        mCallback.onTaskFailure(finalError, extras);
                    }
                }
            });
        }
    }
}
