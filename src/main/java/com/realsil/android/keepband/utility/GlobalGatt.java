/*
 * Shares Bluetooth GATT connections across the app as a process-wide singleton. initialize must
 * run first to fetch the adapter; after that, connect opens or reuses the BluetoothGatt of an
 * address. Both maps are keyed by address and guarded by the instance lock. Every system event
 * arrives at mGattCallback, which calls each client of that address in registration order. Clients
 * therefore also see events caused by other clients' requests. close and closeForce drop both the
 * connection and the client list.
 */
package com.realsil.android.keepband.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.realsil.android.keepband.activity.WristbandDemoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the Bluetooth adapter and one BluetoothGatt per remote address. Every client of an
 * address (the data link, the battery read and alert write of WristbandManager) registers its own
 * BluetoothGattCallback; the one callback given to connectGatt hands each event to all of them.
 */
public class GlobalGatt {
    private static final String TAG = "GlobalGatt";
    private static final boolean D = true;

    private static GlobalGatt mInstance;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * At most one BluetoothGatt per address; an entry stays until close or closeForce removes it.
     */
    private final HashMap<String, BluetoothGatt> mBluetoothGatts = new HashMap<String, BluetoothGatt>();
    /**
     * Clients per address, in registration order. A list survives a disconnect and is dropped only
     * by close.
     */
    private final HashMap<String, List<BluetoothGattCallback>> mCallbacks = new HashMap<String, List<BluetoothGattCallback>>();

    public static synchronized GlobalGatt getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalGatt();
        }
        return mInstance;
    }

    /**
     * @return false when the phone has no Bluetooth.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) WristbandDemoApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        // Until this succeeds, mBluetoothAdapter stays null and connect returns false.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public synchronized BluetoothGatt getBluetoothGatt(String addr) {
        return mBluetoothGatts.get(addr);
    }

    public synchronized void registerCallback(String addr, BluetoothGattCallback callback) {
        List<BluetoothGattCallback> list = mCallbacks.get(addr);
        if (list == null) {
            list = new ArrayList<BluetoothGattCallback>();
            mCallbacks.put(addr, list);
        }
        // A callback already in the list is not added again, so repeated connect calls by one
        // client do not double its events.
        if (!list.contains(callback)) {
            list.add(callback);
        }
    }

    public synchronized void unRegisterCallback(String addr, BluetoothGattCallback callback) {
        List<BluetoothGattCallback> list = mCallbacks.get(addr);
        if (list != null) {
            // Removing a callback that is not registered, or one for an unknown address, does
            // nothing.
            list.remove(callback);
        }
    }

    /**
     * Registers the callback and connects: the kept BluetoothGatt of the address reconnects, else
     * a new one is made.
     */
    public boolean connect(String addr, BluetoothGattCallback callback) {
        if (mBluetoothAdapter == null || addr == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Registering before connecting means the client is already listed when the first state
        // change arrives.
        registerCallback(addr, callback);
        BluetoothGatt gatt = getBluetoothGatt(addr);
        if (gatt != null) {
            if (D) Log.d(TAG, "Trying to use an existing BluetoothGatt for connection, addr: " + addr);
            // A kept BluetoothGatt reconnects through the same object, so mGattCallback and the
            // address's client list still apply. The boolean only tells whether the request was
            // started.
            return gatt.connect();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
        if (D) Log.d(TAG, "Trying to create a new connection, addr: " + addr);
        // autoConnect false asks for a direct connection attempt. Events reach clients only
        // through mGattCallback, never directly.
        gatt = device.connectGatt(WristbandDemoApplication.getInstance(), false, mGattCallback);
        if (gatt == null) {
            return false;
        }
        // Stored only when connectGatt returned an object, so a failed attempt leaves no entry and
        // the next connect starts from scratch.
        synchronized (this) {
            mBluetoothGatts.put(addr, gatt);
        }
        return true;
    }

    /**
     * Releases the BluetoothGatt of the address (no disconnect request) and forgets its clients.
     */
    public void close(String addr) {
        BluetoothGatt gatt;
        synchronized (this) {
            // Both maps are cleared in one locked step, so no later event lookup finds this
            // address's clients. gatt.close then runs outside the lock.
            gatt = mBluetoothGatts.remove(addr);
            mCallbacks.remove(addr);
        }
        if (gatt != null) {
            if (D) Log.d(TAG, "close, addr: " + addr);
            gatt.close();
        }
    }

    /**
     * Asks the band to disconnect, then releases the link.
     */
    public void closeForce(String addr) {
        BluetoothGatt gatt = getBluetoothGatt(addr);
        if (gatt != null) {
            if (D) Log.d(TAG, "closeForce, addr: " + addr);
            // disconnect only requests that the link drop. Clients do not hear the resulting state
            // change, because close removes their list right after.
            gatt.disconnect();
        }
        close(addr);
    }

    private synchronized List<BluetoothGattCallback> getCallbacks(BluetoothGatt gatt) {
        List<BluetoothGattCallback> list = mCallbacks.get(gatt.getDevice().getAddress());
        // Returns a copy, so the dispatch loop runs without holding the lock and a client may
        // register or unregister while it is being called. An address with no clients gets an
        // empty list.
        return list == null ? new ArrayList<BluetoothGattCallback>() : new ArrayList<BluetoothGattCallback>(list);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (D) Log.d(TAG, "onConnectionStateChange, addr: " + gatt.getDevice().getAddress() + ", status: " + status + ", newState: " + newState);
            for (BluetoothGattCallback callback : getCallbacks(gatt)) {
                callback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattCallback callback : getCallbacks(gatt)) {
                callback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The older overload reads the value off the characteristic and passes it to the
            // value-taking overload. Clients are therefore always called through the value-taking
            // form.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            for (BluetoothGattCallback callback : getCallbacks(gatt)) {
                callback.onCharacteristicRead(gatt, characteristic, value, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback callback : getCallbacks(gatt)) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // As with reads, notifications from the older overload are routed into the
            // value-taking one before reaching clients.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            for (BluetoothGattCallback callback : getCallbacks(gatt)) {
                callback.onCharacteristicChanged(gatt, characteristic, value);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BluetoothGattCallback callback : getCallbacks(gatt)) {
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (BluetoothGattCallback callback : getCallbacks(gatt)) {
                callback.onMtuChanged(gatt, mtu, status);
            }
        }
    };
}
