/*
 * A singleton registered as the TransportLayer callback. Link changes, the band name and data
 * packets arrive there, update the shared connected and login state, and fan out to every
 * registered WristbandManagerCallback. Commands go out through DataSend and GlobalGatt, and a
 * DataSendTask started with the instance retries queued commands. The expected order is Connect,
 * then StartLoginProcess once the link reports connected; battery reads and alerts return false
 * while the link is down.
 */
package com.realsil.android.keepband.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.redirect.DataSendTask;
import com.realsil.android.keepband.transportlayer.TransportLayer;
import com.realsil.android.keepband.transportlayer.TransportLayerCallback;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's handle on the band: connects it, logs in, and hands every received packet to
 * DataRecv. Screens learn of the link, the login, the name, the battery and the long-sit setting
 * through their registered WristbandManagerCallback.
 */
public class WristbandManager extends TransportLayerCallback {
    private static final String TAG = "WristbandManager";
    /**
     * Switches the debug logs on or off.
     */
    private static final boolean D = true;

    /**
     * These are 16-bit Bluetooth SIG numbers expanded over the base UUID, so they match what
     * getService and getCharacteristic report.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    /**
     * Passed to onLoginStateChange on every login.
     */
    private static final int STATE_WRIST_LOGIN = 1;
    /**
     * Passed to onError: ERROR_CODE_CONNECT when a connection cannot start, and
     * ERROR_CODE_NOT_CONNECTED when login is tried with no link.
     */
    private static final int ERROR_CODE_CONNECT = 1;
    private static final int ERROR_CODE_NOT_CONNECTED = 2;

    /**
     * Long-sit reminder [19, enable, hours, minutes]; the band answers [19, enable].
     */
    private static final byte LONG_SIT_OPCODE = (byte) 0x19;
    /**
     * Milliseconds that SetLongSit waits for the band's answer.
     */
    private static final int LONG_SIT_TIMEOUT = 5000;
    /**
     * Period of the DataSendTask runner that resends unanswered commands.
     */
    private static final int DATA_SEND_TASK_PERIOD = 1000;

    /**
     * True while the link is ready for commands.
     */
    public static volatile boolean isConnected = false;

    /**
     * Created once; after that, initial only replaces its Context.
     */
    private static WristbandManager mInstance;

    private Context mContext;
    private final TransportLayer mTransportLayer;
    /**
     * Copy-on-write, so each dispatch loop runs over a snapshot; a callback may unregister itself
     * while being called, and other threads may register during dispatch, without errors.
     */
    private final CopyOnWriteArrayList<WristbandManagerCallback> mCallbacks = new CopyOnWriteArrayList<WristbandManagerCallback>();
    /**
     * Address of the last Connect; the GATT lookups and the bonded-device record both use it.
     */
    private volatile String mBluetoothAddress;
    /**
     * Whether the after-login sequence has run on the current link; Connect, close, reset and a
     * disconnection clear it.
     */
    private volatile boolean mIsLogin = false;

    private final Object mLongSitLock = new Object();
    /**
     * Set by onDataReceive when the long-sit answer arrives; guarded by mLongSitLock.
     */
    private boolean mLongSitReceived;

    public static synchronized void initial(Context context) {
        if (mInstance == null) {
            mInstance = new WristbandManager(context);
        } else {
            // Keeps the existing transport registration and DataSendTask; only the Context used
            // for settings changes.
            mInstance.mContext = context;
        }
    }

    public static synchronized WristbandManager getInstance() {
        if (mInstance == null) {
            // initial is also synchronized on the class, so this nested call re-enters the lock it
            // already holds.
            initial(WristbandDemoApplication.getInstance());
        }
        return mInstance;
    }

    private WristbandManager(Context context) {
        mContext = context;
        mTransportLayer = TransportLayer.getInstance();
        // Registered once for the singleton's lifetime, so every TransportLayer event reaches this
        // object.
        mTransportLayer.registerCallback(this);
        // resends the queued commands (BandDevice, the home screen) until the band answers them
        new DataSendTask(DATA_SEND_TASK_PERIOD).start();
    }

    public void registerCallback(WristbandManagerCallback callback) {
        if (callback != null) {
            mCallbacks.addIfAbsent(callback);
        }
    }

    public void unRegisterCallback(WristbandManagerCallback callback) {
        mCallbacks.remove(callback);
    }

    public boolean Connect(BluetoothDevice device, WristbandManagerCallback callback) {
        // Registered before the checks so that this caller hears the error too.
        registerCallback(callback);
        if (device == null || GlobalGatt.getInstance().getBluetoothAdapter() == null) {
            Log.e(TAG, "Connect, no device or no Bluetooth");
            sendError(ERROR_CODE_CONNECT);
            return false;
        }
        if (D) Log.d(TAG, "Connect, addr: " + device.getAddress());
        mBluetoothAddress = device.getAddress();
        mIsLogin = false;
        // Registered before connecting so that GATT reads on this link reach mGattCallback.
        GlobalGatt.getInstance().registerCallback(mBluetoothAddress, mGattCallback);
        if (!mTransportLayer.connect(mBluetoothAddress)) {
            sendError(ERROR_CODE_CONNECT);
            return false;
        }
        // True only means the attempt started; the outcome comes through onConnectionStateChange.
        return true;
    }

    /**
     * Closes the link quietly: the callbacks get no disconnection for it.
     */
    public void close() {
        if (D) Log.d(TAG, "close");
        // Cleared here because the transport reports nothing for this close.
        isConnected = false;
        mIsLogin = false;
        mTransportLayer.close();
    }

    public boolean isConnect() {
        return isConnected;
    }

    /**
     * True once the connected band is logged in.
     */
    public boolean isReady() {
        return isConnected && mIsLogin;
    }

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    /**
     * Reads the name from the band; the answer comes through onNameRead.
     */
    public boolean getDeviceName() {
        return mTransportLayer.readDeviceName();
    }

    /**
     * Logs in; callers run it on a worker thread. The band has no login command: a ready link is
     * logged in. The first login of a link stores the band as the bonded device and runs the
     * after-login sequence (time, functions, versions, goal, sync).
     */
    public synchronized boolean StartLoginProcess(String userId) {
        if (D) Log.d(TAG, "StartLoginProcess, userId: " + userId);
        if (!isConnected) {
            sendError(ERROR_CODE_NOT_CONNECTED);
            return false;
        }
        // The method is synchronized, so two concurrent calls cannot both see a first login and
        // both run the after-login sequence.
        boolean isFirst = !mIsLogin;
        if (isFirst) {
            mIsLogin = true;
            SPWristbandConfigInfo.setBondedDevice(mContext, mBluetoothAddress);
        }
        // Every call reports a login, but only the first call on a link stores the band and sends
        // the after-login commands.
        for (WristbandManagerCallback callback : mCallbacks) {
            callback.onLoginStateChange(STATE_WRIST_LOGIN);
        }
        if (isFirst) {
            BandDevice.getInstance().sendNewConnectCmd();
        }
        return true;
    }

    /**
     * The band was reset and no longer knows this phone: the next login runs the after-login
     * sequence again.
     */
    public void reset() {
        if (D) Log.d(TAG, "reset");
        // Only the flag changes; the link stays open.
        mIsLogin = false;
    }

    /**
     * Sends the long-sit reminder with the stored sitting time and blocks until the band answers
     * (onLongSitSettingReceive) or the timeout passes.
     */
    public boolean SetLongSit(boolean enable) {
        int minutes = SPWristbandConfigInfo.getLongSitAlarmTime(mContext);
        // For example, 90 stored minutes with enable true give [0x19, 1, 1, 30].
        byte[] data = new byte[]{LONG_SIT_OPCODE, (byte) (enable ? 1 : 0), (byte) (minutes / 60), (byte) (minutes % 60)};
        synchronized (mLongSitLock) {
            // Cleared before sending, so an answer that arrives before the wait starts still
            // counts.
            mLongSitReceived = false;
        }
        if (!DataSend.sendData(data)) {
            return false;
        }
        synchronized (mLongSitLock) {
            long end = System.currentTimeMillis() + LONG_SIT_TIMEOUT;
            long left;
            // The remaining time is worked out again after each wake, so spurious wakeups neither
            // end the wait early nor stretch it past the timeout.
            while (!mLongSitReceived && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    mLongSitLock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt gives up the wait and reports failure.
                    return false;
                }
            }
            // False on timeout; true once onDataReceive has seen the answer.
            return mLongSitReceived;
        }
    }

    /**
     * Writes the alert level of the Immediate Alert service: high to make the band ring, none to
     * stop it.
     */
    public boolean enableImmediateAlert(boolean enable) {
        BluetoothGatt gatt = GlobalGatt.getInstance().getBluetoothGatt(mBluetoothAddress);
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, IMMEDIATE_ALERT_SERVICE_UUID, ALERT_LEVEL_CHARACTERISTIC_UUID);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(new byte[]{(byte) (enable ? 2 : 0)});
        // Written without response, so the band sends no confirmation and a true result only means
        // the write was queued.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // A non-null characteristic means gatt was non-null as well.
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads the battery level; the answer comes through onBatteryRead.
     */
    public boolean readBatteryLevel() {
        BluetoothGatt gatt = GlobalGatt.getInstance().getBluetoothGatt(mBluetoothAddress);
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, BATTERY_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID);
        // True only means the read was queued; the level arrives later in mGattCallback.
        return characteristic != null && gatt.readCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        // Null when the link is not ready, when no GATT exists for the address, or when the band
        // lacks the service or characteristic.
        if (!isConnected || gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        return (service == null) ? null : service.getCharacteristic(characteristicUuid);
    }

    private void sendError(int error) {
        for (WristbandManagerCallback callback : mCallbacks) {
            callback.onError(error);
        }
    }

    /**
     * Receives GATT events for the address once Connect registers it with GlobalGatt; only
     * battery-level reads are handled.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (BATTERY_LEVEL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
                    && status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
                // The first byte, read as unsigned.
                int level = value[0] & 0xff;
                if (D) Log.d(TAG, "onBatteryRead: " + level);
                for (WristbandManagerCallback callback : mCallbacks) {
                    callback.onBatteryRead(level);
                }
            }
        }
    };

    @Override
    public void onConnectionStateChange(boolean connectionState, boolean connectionOpen) {
        if (D) Log.d(TAG, "onConnectionStateChange, connected: " + connectionState);
        // Written before the callbacks run, so they see the new value through isConnect and
        // isReady.
        isConnected = connectionState;
        if (!connectionState) {
            // A dropped link loses the login, so the next StartLoginProcess runs the after-login
            // sequence again.
            mIsLogin = false;
        }
        for (WristbandManagerCallback callback : mCallbacks) {
            callback.onConnectionStateChange(connectionState);
        }
    }

    @Override
    public void onNameReceive(String name) {
        for (WristbandManagerCallback callback : mCallbacks) {
            callback.onNameRead(name);
        }
    }

    @Override
    public void onDataReceive(byte[] data) {
        // DataRecv sees every packet first, long-sit answers included.
        DataRecv.getInstance().handleData(data);
        // A two-byte packet that starts with the long-sit opcode is taken as the band's answer to
        // SetLongSit.
        if (data.length == 2 && data[0] == LONG_SIT_OPCODE) {
            synchronized (mLongSitLock) {
                mLongSitReceived = true;
                // notifyAll wakes a SetLongSit call that is waiting on the lock.
                mLongSitLock.notifyAll();
            }
            for (WristbandManagerCallback callback : mCallbacks) {
                // data[1] is the enable flag the band reports back.
                callback.onLongSitSettingReceive(data[1]);
            }
        }
    }
}
