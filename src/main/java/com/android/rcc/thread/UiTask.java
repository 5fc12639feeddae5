/*
 * Splits a task into a background step and a main-thread step: run calls onRun on the executing
 * thread, then posts onUiRun to the main looper, so onUiRun always follows onRun. execute submits
 * the task to the "ui-group" group of SingleTaskThread.
 */
package com.android.rcc.thread;

import android.os.Handler;
import android.os.Looper;

public abstract class UiTask implements ITask {

    /**
     * The handler is bound to the main looper when the class loads, so posting works from any
     * thread.
     */
    private static Handler sUiHandler = new Handler(Looper.getMainLooper());

    public abstract void onUiRun();

    @Override
    public final void run() {
        this.onRun();
        sUiHandler.post(new Runnable() {
            @Override
            public void run() {
                UiTask.this.onUiRun();
            }
        });
    }

    public final void execute() {
        SingleTaskThread.getInstance().execute("ui-group", this);
    }

}
