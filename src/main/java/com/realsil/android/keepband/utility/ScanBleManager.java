/*
 * Runs one Bluetooth LE scan through the adapter held by GlobalGatt. It filters each advertisement
 * in the callback and passes matches to the ScanDeviceFilter given to scanDevices. The advertised
 * service UUIDs of each match are also cached by device address. A one-thread scheduler ends the
 * scan 10 seconds after it starts. stopScanDevices then reports the end to the filter and stops
 * the adapter scan.
 */
package com.realsil.android.keepband.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import com.realsil.android.keepband.util.UuidCacheManger;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScanBleManager {
    private static final String TAG = "ScanBleManager";

    /**
     * Receives matches and the end signal. It is replaced on every scanDevices call and read by
     * the scan callback.
     */
    private ScanDeviceFilter deviceFilters;

    public static final UUID WRISTBAND_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    public static final UUID WRISTBAND_SERVICE_UUID1 = UUID.fromString("0000FEE7-0000-1000-8000-00805f9b34fb");

    final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e(TAG, "scan devices111:" + device.getAddress()+" name:"+device.getName());
            // Parsed once, so the service UUID list can be both checked and cached below.
            SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(scanRecord);
            // A device passes if it is the connected band's address, if its name contains AIDONG_,
            // or if its advertisement lists either wristband service UUID. The null check covers
            // advertisements that carry no service list.
            if((WristbandManager.isConnected&&device.getAddress().equals(WristbandManager.getInstance().getBluetoothAddress()))||(device.getName()!=null&&device.getName().contains("AIDONG_"))||(specScanRecord.getServiceUuids() != null&&(specScanRecord.getServiceUuids().contains(new ParcelUuid(WRISTBAND_SERVICE_UUID))||specScanRecord.getServiceUuids().contains(new ParcelUuid(WRISTBAND_SERVICE_UUID1))))) {
                Log.e(TAG, "scan devices:" + device.getAddress()+" name:"+device.getName());
                UuidCacheManger.getInstance().putData(device.getAddress(),specScanRecord.getServiceUuids());
                deviceFilters.scannedDevice(device, rssi, scanRecord);
            }
        }
    };

    private boolean isScaning;

    public boolean isScaning() {
        return isScaning;
    }

    private static ScanBleManager instance;

    private ScanBleManager() {

    }

    public static ScanBleManager getInstance() {
        if (instance == null) {
            synchronized (ScanBleManager.class) {
                if (instance == null) {
                    instance = new ScanBleManager();
                }
            }
        }
        return instance;
    }

    private ScheduledExecutorService executor;


    /**
     * Any running scan is stopped first, so at most one scan and one stop timer exist at a time.
     * When GlobalGatt has no adapter nothing starts, and isScaning stays false.
     */
    public void scanDevices(final ScanDeviceFilter deviceFilter) {
        this.deviceFilters = deviceFilter;
        if (isScaning) {
            stopScanDevices();
        }
        Log.e(TAG, "scanDevices");
        if (GlobalGatt.getInstance().getBluetoothAdapter() != null) {
            isScaning = true;
            GlobalGatt.getInstance().getBluetoothAdapter().startLeScan(leScanCallback);

            // stop the scan after 10 seconds
            executor = Executors.newScheduledThreadPool(1);
            // The task first fires after 10 seconds. stopScanDevices shuts this executor down from
            // inside the task, so the repeat period never gives a second run.
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    stopScanDevices();
                }
            }, 10, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * isScaning is cleared before anything else, so isScaning() reports false even when the method
     * returns early because no filter was ever set.
     */
    public void stopScanDevices() {
        Log.e(TAG, "stopScanDevices");
        isScaning = false;
        if(deviceFilters==null){
            return;
        }
        deviceFilters.scanEnd();
        if (executor != null && !executor.isShutdown()) {
            // When the scan is stopped by hand, shutdownNow also cancels the timer that is still
            // waiting.
            executor.shutdownNow();
        }
        if (GlobalGatt.getInstance().getBluetoothAdapter() != null) {
            GlobalGatt.getInstance().getBluetoothAdapter().stopLeScan(leScanCallback);
        }
    }
}
