/*
 * Works as a watchdog service that relaunches the splash activity when an expected broadcast stops
 * arriving. A receiver for the BCK_KEEPER action sets a flag, and a repeating timer checks and
 * clears that flag once per period. The receiver and timer are created in onCreate and released in
 * onDestroy.
 */
package com.realsil.android.keepband.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.realsil.android.keepband.activity.WristbandSplashActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundKeeper extends Service {

	public static final String BCK_KEEPER ="com.keepband.bck";
	
	/**
	 * Milliseconds, so two minutes, used both as the first delay and as the repeat interval.
	 */
	private int period=120000;
	private Timer timer=null;
	private ActivityBroadcastReceiver receiver=null;
	/**
	 * Volatile because the receiver writes it on the main thread while the timer thread reads and
	 * clears it.
	 */
	private volatile boolean isSignalRecv=false;
	
	public BackgroundKeeper() {
		
	}
	
	public BackgroundKeeper(int period) {
		this.period= period;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		final IntentFilter filter= new IntentFilter(BCK_KEEPER);
		receiver= new ActivityBroadcastReceiver();
		// From Android 14 (target 34) a receiver of the app's own broadcast must say it is not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		timer= new Timer(BCK_KEEPER);
		// Relaunches the splash activity when no keep-alive broadcast arrived during the last period
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isSignalRecv) {
					final Intent i= new Intent(getBaseContext(),
							WristbandSplashActivity.class);
					i.putExtra(BCK_KEEPER, true);
					// Needed when starting an activity from a non-activity context such as the
					// application.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(i);
				}
				// Each period needs a fresh broadcast: one at 30s prevents the launch at 120s, but
				// silence until 240s triggers it.
				isSignalRecv=false;
			}
		}, period, period);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after killing it, which rebuilds the receiver
		// and timer in onCreate.
		return Service.START_STICKY;
	}
	
	class ActivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isSignalRecv=true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver!=null) {
			unregisterReceiver(receiver);
		}
		if (timer!=null) {
			timer.cancel();
			timer.purge();
		}
		receiver=null;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
}
