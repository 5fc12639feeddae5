/*
 * Base task whose run is final and only forwards to onRun; execute queues the task on the
 * SingleTaskThread singleton.
 */
package com.android.rcc.thread;

/**
 * A task whose onRun runs on the default group of SingleTaskThread, so tasks run one at a time in
 * the order they were executed.
 */
public abstract class SingleTask implements ITask {

    @Override
    public final void run() {
        this.onRun();
    }

    public final void execute() {
        SingleTaskThread.getInstance().execute(this);
    }
}
