/*
 * Starts one logcat process per service instance on the first start command. That process writes
 * only this app process's log to a file under the app's files directory, and onDestroy kills it.
 */
package com.realsil.android.keepband.notifybroadcast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the app's log in a file (files/log/keepband.log) with logcat.
 */
public class LogService extends Service {
    private static final String TAG = "LogService";
    private Process mLogcat;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the running process. After a failed start mLogcat stays
        // null, so the next command tries again.
        if (mLogcat == null) {
            File dir = new File(getFilesDir(), "log");
            dir.mkdirs();
            try {
                mLogcat = new ProcessBuilder("logcat", "-f", new File(dir, "keepband.log").getPath(),
                        "--pid=" + android.os.Process.myPid()).start();
            } catch (IOException e) {
                Log.w(TAG, "logcat not started: " + e);
            }
        }
        // START_STICKY has the system recreate the service after it is killed, which starts
        // logging again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mLogcat != null) {
            mLogcat.destroy();
            mLogcat = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
