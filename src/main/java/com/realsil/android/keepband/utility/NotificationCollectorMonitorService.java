/*
 * A started, unbound service that runs mCheck on the main thread, once straight away and then
 * every PERIOD for as long as the service lives.
 */
package com.realsil.android.keepband.utility;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.realsil.android.keepband.util.AndroidUtil;

/**
 * Checks once a minute that the notification listener still runs in this process and revives it
 * when it does not.
 */
public class NotificationCollectorMonitorService extends Service {
    /**
     * One minute in milliseconds.
     */
    private static final long PERIOD = 60 * 1000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            AndroidUtil.ensureCollectorRunning(NotificationCollectorMonitorService.this);
            // Reschedules itself, which turns the check into a repeating loop until onDestroy
            // removes it.
            mHandler.postDelayed(this, PERIOD);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending check first keeps repeated starts from stacking several loops.
        mHandler.removeCallbacks(mCheck);
        mHandler.post(mCheck);
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restarts the loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
