/*
 * Keeps the band's address and an unbind flag in the link_loss preferences, and watches
 * WristbandManager once startLinkLossHelper has registered the callback. Each state change cancels
 * a pending reconnect and, on a drop, schedules one RECONNECT_DELAY milliseconds later on the main
 * thread. The task checks the pause flag, the unbind flag, the stored device and the current
 * connection when it runs rather than when it is scheduled, so a pause or unbind within those 2
 * seconds still stops it. Reconnects go through the same callback, so a reported failure of that
 * attempt schedules the next one, every 2 seconds until a check stops it.
 */
package com.realsil.android.keepband.linkloss;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.realsil.android.keepband.utility.GlobalGatt;
import com.realsil.android.keepband.utility.WristbandManager;
import com.realsil.android.keepband.utility.WristbandManagerCallback;

/**
 * Remembers the bonded band and reconnects it when the link drops, unless reconnecting is paused
 * or an unbind was requested.
 */
public class LinkLossHelper {
    private static final String TAG = "LinkLossHelper";
    private static final boolean D = true;

    private static final String SP_NAME = "link_loss";
    private static final String SP_DEVICE_ADDRESS_KEY = "device_address";
    private static final String SP_REQUEST_UNBIND_KEY = "request_unbind";
    private static final int RECONNECT_DELAY = 2000;

    private static LinkLossHelper mInstance;
    /**
     * Static so pause and resume need no instance; the reconnect task reads it on the main thread
     * at the moment it runs.
     */
    private static volatile boolean mIsPaused = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily under the class lock, so concurrent first calls get one instance.
     */
    public static synchronized LinkLossHelper getInstance() {
        if (mInstance == null) {
            mInstance = new LinkLossHelper();
        }
        return mInstance;
    }

    public void startLinkLossHelper() {
        if (D) Log.d(TAG, "startLinkLossHelper");
        WristbandManager.getInstance().registerCallback(mWristbandManagerCallback);
    }

    public static void pause() {
        mIsPaused = true;
    }

    public static void resume() {
        mIsPaused = false;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void setIsRequestUnbind(Context context, boolean isRequestUnbind) {
        getPreferences(context).edit().putBoolean(SP_REQUEST_UNBIND_KEY, isRequestUnbind).apply();
    }

    /**
     * @param device the band to keep, or null to forget it
     */
    public static void saveBluetoothDevice(Context context, BluetoothDevice device) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (device == null) {
            editor.remove(SP_DEVICE_ADDRESS_KEY);
        } else {
            editor.putString(SP_DEVICE_ADDRESS_KEY, device.getAddress());
        }
        editor.apply();
    }

    public static BluetoothDevice getBluetoothDevice(Context context) {
        String address = getPreferences(context).getString(SP_DEVICE_ADDRESS_KEY, null);
        BluetoothAdapter adapter = GlobalGatt.getInstance().getBluetoothAdapter();
        // No stored address, or no adapter from GlobalGatt, gives null, which the reconnect task
        // treats as nothing to reconnect.
        if (address == null || adapter == null) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    private final Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            Context context = WristbandDemoApplication.getInstance();
            WristbandManager manager = WristbandManager.getInstance();
            BluetoothDevice device = getBluetoothDevice(context);
            if (mIsPaused || getPreferences(context).getBoolean(SP_REQUEST_UNBIND_KEY, false)
                    || device == null || manager.isConnect()) {
                return;
            }
            if (D) Log.d(TAG, "link lost, reconnect: " + device.getAddress());
            manager.Connect(device, mWristbandManagerCallback);
        }
    };

    private final WristbandManagerCallback mWristbandManagerCallback = new WristbandManagerCallback() {
        @Override
        public void onConnectionStateChange(boolean status) {
            // Removing first keeps at most one task pending: several drops in a row still give one
            // attempt, 2 seconds after the last drop, and a connect cancels it.
            mHandler.removeCallbacks(mReconnectTask);
            if (!status) {
                mHandler.postDelayed(mReconnectTask, RECONNECT_DELAY);
            }
        }
    };
}
