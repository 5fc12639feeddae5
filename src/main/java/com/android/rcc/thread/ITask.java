/*
 * Package-private task type: a Runnable that also has an onRun step, which UiTask calls from run.
 */
package com.android.rcc.thread;

interface ITask extends Runnable {
    public void onRun();
}
