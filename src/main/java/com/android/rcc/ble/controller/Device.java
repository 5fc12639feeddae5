/*
 * Drives one GATT connection and a firmware upload over it as a chain of acknowledged writes.
 * connect opens the link, and the GATT callback reports connection, discovery and disconnection to
 * Callback. startOta sets up the packet counters, which writePacket and onCharacteristicWrite then
 * advance in turn. mPacketIndex is the shared state of the upload: -1 is idle, 0 to mPacketCount-1
 * name data packets, and mPacketCount names the end packet. startOta finds the characteristic only
 * after discovery; otherwise it reports failure at once.
 */
package com.android.rcc.ble.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * A band reached over GATT that takes a firmware image by OTA.
 * <p>
 * The image is written to OTA_CHARACTERISTIC_UUID of OTA_SERVICE_UUID, one packet per write with
 * response: data packets [index lo, index hi, up to 16 firmware bytes] with index 0, 1, 2 ...,
 * then the end packet [FF, FF, count lo, count hi] giving the number of data packets. Each packet
 * goes out after the band acknowledged the one before (onCharacteristicWrite); the OTA succeeds
 * when the end packet is acknowledged and fails on a refused write or a disconnection.
 */
public class Device {
    private static final String TAG = "Device";

    private static final UUID OTA_SERVICE_UUID = UUID.fromString("a5ee0001-1c5f-4d3e-9b8a-5c3d2e1f0a01");
    private static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("a5ee0002-1c5f-4d3e-9b8a-5c3d2e1f0a01");

    private static final int OTA_DATA_SIZE = 16;
    private static final int OTA_END_INDEX = 0xFFFF;

    // states passed to onOtaStateChanged
    private static final int OTA_FAILURE = 0;
    private static final int OTA_SUCCESS = 1;
    private static final int OTA_PROGRESS = 2;

    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Callback mCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mOtaCharacteristic;
    private byte[] mFirmware;
    private int mPacketCount;
    // index of the packet being written, -1 while no OTA runs
    private int mPacketIndex = -1;
    private int mOtaProgress;

    /**
     * scanRecord and rssi are what the scan saw of the device; connecting needs only the device.
     */
    public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
        mDevice = device;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void connect(Context context) {
        mGatt = mDevice.connectGatt(context, false, mGattCallback);
    }

    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Sends the firmware; the outcome arrives through Callback.onOtaStateChanged.
     */
    public void startOta(byte[] firmware) {
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(OTA_SERVICE_UUID);
        mOtaCharacteristic = service == null ? null : service.getCharacteristic(OTA_CHARACTERISTIC_UUID);
        if (firmware == null || mOtaCharacteristic == null) {
            Log.e(TAG, "no firmware or no OTA characteristic");
            mCallback.onOtaStateChanged(this, OTA_FAILURE);
            return;
        }
        mFirmware = firmware;
        // Rounds up: a 40-byte image gives (40+15)/16 = 3 data packets of 16, 16 and 8 bytes. An
        // empty image gives 0, so the end packet [FF, FF, 0, 0] is the first write.
        mPacketCount = (firmware.length + OTA_DATA_SIZE - 1) / OTA_DATA_SIZE;
        mPacketIndex = 0;
        mOtaProgress = 0;
        writePacket();
    }

    /**
     * Percentage of the firmware the band has acknowledged.
     */
    public int getOtaProgress() {
        return mOtaProgress;
    }

    private void writePacket() {
        byte[] packet;
        if (mPacketIndex < mPacketCount) {
            int offset = mPacketIndex * OTA_DATA_SIZE;
            int length = Math.min(OTA_DATA_SIZE, mFirmware.length - offset);
            packet = new byte[2 + length];
            // Little-endian index: packet 300 (0x012C) starts 2C 01.
            packet[0] = (byte) mPacketIndex;
            packet[1] = (byte) (mPacketIndex >> 8);
            System.arraycopy(mFirmware, offset, packet, 2, length);
        } else {
            packet = new byte[]{(byte) OTA_END_INDEX, (byte) (OTA_END_INDEX >> 8),
                    (byte) mPacketCount, (byte) (mPacketCount >> 8)};
        }
        // Write with response, so each packet is confirmed through onCharacteristicWrite before
        // the next goes out.
        mOtaCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mOtaCharacteristic.setValue(packet);
        // A write the stack refuses to queue ends the OTA at once, since no callback will come for
        // it.
        if (!mGatt.writeCharacteristic(mOtaCharacteristic)) {
            otaFailed();
        }
    }

    private void otaFailed() {
        // The index check makes failure report once. After the first report, or when no OTA runs,
        // later calls do nothing, so a disconnect while idle sends no failure.
        if (mPacketIndex >= 0) {
            mPacketIndex = -1;
            mCallback.onOtaStateChanged(this, OTA_FAILURE);
        }
    }

    private final Runnable mWriteNextPacket = new Runnable() {
        @Override
        public void run() {
            // A failure or disconnection between posting and running leaves the index at -1, and
            // the queued write is dropped.
            if (mPacketIndex >= 0) {
                writePacket();
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt; // the link may come up before connectGatt has returned it
                mCallback.onConnected(Device.this);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // An OTA in progress is reported failed before the disconnection itself is
                // reported.
                otaFailed();
                // close() releases this BluetoothGatt; reaching the band again needs a new
                // connect().
                gatt.close();
                mCallback.onDisconnected(Device.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is not reported, so Callback only hears of successful ones.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallback.onServicesDiscovered(Device.this);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Writes to other characteristics, and acknowledgements arriving while no OTA runs,
            // are ignored.
            if (mPacketIndex < 0 || !OTA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                otaFailed();
                return;
            }
            // An index equal to the count means the acknowledged packet was the end packet.
            if (mPacketIndex == mPacketCount) {
                mPacketIndex = -1;
                mOtaProgress = 100;
                mCallback.onOtaStateChanged(Device.this, OTA_SUCCESS);
                return;
            }
            mPacketIndex++;
            // Integer percentage of data packets acknowledged. With 3 packets the acks give 33,
            // 66, then 100 as the end packet is sent, and a progress event fires only when the
            // figure changes.
            int progress = mPacketIndex * 100 / mPacketCount;
            if (progress != mOtaProgress) {
                mOtaProgress = progress;
                mCallback.onOtaStateChanged(Device.this, OTA_PROGRESS);
            }
            // posted, not written here: a write may call back before it returns
            mHandler.post(mWriteNextPacket);
        }
    };

    public interface Callback {
        void onConnected(Device device);

        void onDisconnected(Device device);

        void onServicesDiscovered(Device device);

        /**
         * state: 0 failure, 1 success, 2 progress (read getOtaProgress()).
         */
        void onOtaStateChanged(Device device, int state);
    }
}
