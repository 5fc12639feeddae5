/*
 * Process-wide singleton that hands out the Bluetooth adapter and runs at most one LE scan at a
 * time. It remembers which adapter and callback started the scan so that stopScan can end exactly
 * that scan.
 */
package com.android.rcc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Entry to the phone's Bluetooth LE adapter. stopScan() ends the scan begun by startScan().
 */
public class LeBluetooth {

    private static final LeBluetooth sInstance = new LeBluetooth();

    private BluetoothAdapter mScanAdapter;
    private BluetoothAdapter.LeScanCallback mScanCallback;

    public static LeBluetooth getInstance() {
        return sInstance;
    }

    private LeBluetooth() {
    }

    public BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service; isSupport reports just this.
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isSupport(Context context) {
        return getAdapter(context) != null;
    }

    public synchronized boolean startScan(Context context, BluetoothAdapter.LeScanCallback callback) {
        // Any running scan is stopped first, so a second startScan replaces the first callback
        // rather than adding one.
        stopScan();
        mScanAdapter = getAdapter(context);
        mScanCallback = callback;
        return mScanAdapter != null && mScanAdapter.startLeScan(callback);
    }

    public synchronized void stopScan() {
        if (mScanAdapter != null && mScanCallback != null) {
            mScanAdapter.stopLeScan(mScanCallback);
        }
        mScanAdapter = null;
        mScanCallback = null;
    }
}
