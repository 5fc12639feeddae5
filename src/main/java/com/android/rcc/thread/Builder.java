/*
 * Creates an Executor with a fixed number of threads, one unless setThreadPoolSize changed it.
 */
package com.android.rcc.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Builds a fixed pool of setThreadPoolSize threads; getExecutor returns it after build().
 */
public class Builder {

    private int mThreadPoolSize = 1;
    private Executor mExecutor;

    public void setThreadPoolSize(int threadPoolSize) {
        mThreadPoolSize = threadPoolSize;
    }

    public void build() {
        // Each call makes a new pool; getExecutor returns null until the first call.
        mExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
    }

    public Executor getExecutor() {
        return mExecutor;
    }
}
