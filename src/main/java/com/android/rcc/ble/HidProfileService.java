/*
 * Asks the Bluetooth adapter for the HID host profile proxy as soon as it is built, and logs the
 * connected input devices once the proxy arrives.
 */
package com.android.rcc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Binds the HID host profile proxy when built, and logs which input devices it finds connected.
 */
public class HidProfileService implements BluetoothProfile.ServiceListener {

    public HidProfileService(Context context) {
        BluetoothAdapter adapter = LeBluetooth.getInstance().getAdapter(context);
        if (adapter != null) {
            // The proxy arrives later through onServiceConnected; without an adapter neither
            // callback ever fires.
            adapter.getProfileProxy(context, this, BluetoothProfile.HID_HOST);
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        TelinkLog.d("hid profile connected, devices: " + proxy.getConnectedDevices());
    }

    @Override
    public void onServiceDisconnected(int profile) {
        TelinkLog.d("hid profile disconnected");
    }
}
