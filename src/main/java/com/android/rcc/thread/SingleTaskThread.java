/*
 * Keeps one executor per group name, built on first use through a Builder asked for a pool size of
 * 1, and hands each task to its group's executor. One shared instance serves all callers, and both
 * execute methods are synchronized around the map.
 */
package com.android.rcc.thread;

import java.util.HashMap;
import java.util.concurrent.Executor;

@SuppressWarnings("all")
public class SingleTaskThread {

    private final String DEFAULT_GROUP = "default-group";

    private static SingleTaskThread self = new SingleTaskThread();

    public static SingleTaskThread getInstance() {
        return self;
    }

    private HashMap<String, Executor> mExecutorMap = new HashMap<String, Executor>();

    private SingleTaskThread() {

    }

    public synchronized void execute(ITask iTask) {
        this.execute(this.DEFAULT_GROUP, iTask);
    }

    public synchronized void execute(String group, ITask iTask) {
        // A null group falls back to the default group, so execute(null, task) and execute(task)
        // share one executor.
        if (group == null) {
            group = this.DEFAULT_GROUP;
        }
        // Nothing ever removes entries, so each distinct group name keeps its executor for the
        // life of the process.
        if (!mExecutorMap.containsKey(group)) {
            Builder builder = new Builder();
            builder.setThreadPoolSize(1);
            builder.build();
            mExecutorMap.put(group, builder.getExecutor());
        }
        mExecutorMap.get(group).execute(iTask);
    }
}
