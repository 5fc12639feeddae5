/*
 * Receives each matching advertisement from ScanBleManager, then a signal when the scan ends.
 */
package com.realsil.android.keepband.utility;

import android.bluetooth.BluetoothDevice;

public interface ScanDeviceFilter {

    void scannedDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
    void scanEnd();

}
