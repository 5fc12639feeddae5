/*
 * Runs one connection through a fixed chain of callbacks. connect hands mGattCallback to
 * GlobalGatt, and the connected state starts service discovery. Discovery enables notifications by
 * writing the notify characteristic's CCCD; that write marks the link ready and starts the name
 * read, and the name read, or its absence, makes the single connected report. mIsReady gates
 * sendData, readDeviceName and requestMtu, while mIsReported makes onConnectionStateChange(true,
 * true) reach the callback once per link; connect and a drop reset both flags. Write results come
 * back through onDataSend, and MTU results set WristbandMineFragment.isUpdateMTU.
 */
package com.realsil.android.keepband.gattlayer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.android.rcc.model.ConnectionStateErrEvent;
import com.realsil.android.keepband.fragment.WristbandMineFragment;
import com.realsil.android.keepband.utility.GlobalGatt;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The one GATT link to the band: connects through GlobalGatt, discovers the services, enables
 * notifications on the notify characteristic and reads the device name. Only then is the link
 * reported connected. Each write to the write characteristic is one packet, each notification
 * one received packet. Received packets are passed on from this layer's own thread, as Android hands
 * them on a binder thread: the thread that wrote a packet never runs the handlers of its answer.
 */
public class GattLayer {
    private static final String TAG = "GattLayer";
    private static final boolean D = true;

    private static final UUID WRISTBAND_SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    private static final UUID WRISTBAND_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    private static final UUID WRISTBAND_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GAP_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_NAME_CHARACTERISTIC_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * Address of the band last connected by this layer.
     */
    public static String mBluetoothDeviceAddress;

    private final GattLayerCallback mCallback;
    private final GlobalGatt mGlobalGatt;
    /**
     * Runs on a HandlerThread started in the constructor, so every GattLayer starts its own
     * thread; received packets are queued here in the order the notifications arrive.
     */
    private final Handler mReceiveHandler;

    /**
     * Set from the connected callback and read by the send methods from other threads, hence
     * volatile. Each of those methods copies it to a local, so the null check and the call use the
     * same object.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNameCharacteristic;

    /**
     * True from the notification enable until the link drops or is closed.
     */
    private volatile boolean mIsReady = false;
    /**
     * Keeps the connected report to one per link; both the descriptor path and the name read call
     * reportConnected.
     */
    private boolean mIsReported = false;

    public GattLayer(GattLayerCallback callback) {
        mCallback = callback;
        mGlobalGatt = GlobalGatt.getInstance();
        HandlerThread receiveThread = new HandlerThread(TAG);
        receiveThread.start();
        mReceiveHandler = new Handler(receiveThread.getLooper());
    }

    public boolean connect(String address) {
        if (D) Log.d(TAG, "connect, addr: " + address);
        // A ready link to the same address is kept as it is, with no new report. address must not
        // be null, since equals is called on it.
        if (mIsReady && address.equals(mBluetoothDeviceAddress)) {
            return true;
        }
        // Clearing both flags before connecting means sends are refused until the new link's CCCD
        // write succeeds, and that link is reported afresh.
        mIsReady = false;
        mIsReported = false;
        mBluetoothDeviceAddress = address;
        return mGlobalGatt.connect(address, mGattCallback);
    }

    /**
     * Closes the link without reporting it: this layer stops listening first.
     */
    public void close() {
        if (D) Log.d(TAG, "close, addr: " + mBluetoothDeviceAddress);
        mIsReady = false;
        if (mBluetoothDeviceAddress != null) {
            mGlobalGatt.unRegisterCallback(mBluetoothDeviceAddress, mGattCallback);
            mGlobalGatt.closeForce(mBluetoothDeviceAddress);
        }
        // With mBluetoothGatt null, every send, read and MTU request returns false until the next
        // connected callback.
        mBluetoothGatt = null;
    }

    public boolean sendData(byte[] data) {
        BluetoothGatt gatt = mBluetoothGatt;
        // false means nothing was queued. true only means the write was handed to the stack; its
        // outcome arrives later through onDataSend.
        if (!mIsReady || gatt == null || mWriteCharacteristic == null) {
            Log.w(TAG, "sendData, link not ready");
            return false;
        }
        mWriteCharacteristic.setValue(data);
        return gatt.writeCharacteristic(mWriteCharacteristic);
    }

    public boolean readDeviceName() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (!mIsReady || gatt == null || mNameCharacteristic == null) {
            return false;
        }
        return gatt.readCharacteristic(mNameCharacteristic);
    }

    public boolean requestMtu(int mtu) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (!mIsReady || gatt == null) {
            return false;
        }
        if (D) Log.d(TAG, "requestMtu: " + mtu);
        // The result arrives in onMtuChanged.
        return gatt.requestMtu(mtu);
    }

    private void reportConnected() {
        if (!mIsReported) {
            mIsReported = true;
            mCallback.onConnectionStateChange(true, true);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // mBluetoothGatt is set here, but mIsReady stays false until the notification enable
            // succeeds, so sendData refuses before that.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                if (D) Log.d(TAG, "Connected, attempting to start service discovery");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                if (D) Log.d(TAG, "Disconnected, status: " + status);
                mIsReady = false;
                mIsReported = false;
                WristbandMineFragment.isUpdateMTU = false;
                mCallback.onConnectionStateChange(status == BluetoothGatt.GATT_SUCCESS, false);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // the home screen releases a link that failed this way
                    EventBus.getDefault().post(new ConnectionStateErrEvent(gatt.getDevice().getAddress()));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(WRISTBAND_SERVICE_UUID);
            // A missing service or a failed discovery is reported as a failed link, and mIsReady
            // stays false.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.e(TAG, "onServicesDiscovered, no wristband service, status: " + status);
                mCallback.onConnectionStateChange(false, false);
                return;
            }
            mWriteCharacteristic = service.getCharacteristic(WRISTBAND_WRITE_CHARACTERISTIC_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(WRISTBAND_NOTIFY_CHARACTERISTIC_UUID);
            BluetoothGattService gap = gatt.getService(GAP_SERVICE_UUID);
            // The device name characteristic is optional: without the GAP service it stays null,
            // and the link is reported without a name.
            mNameCharacteristic = (gap == null) ? null : gap.getCharacteristic(DEVICE_NAME_CHARACTERISTIC_UUID);
            BluetoothGattDescriptor cccd = (notify == null) ? null : notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            // The write characteristic and the notify characteristic's CCCD are required; a
            // missing notify characteristic yields a null CCCD and lands here too.
            if (mWriteCharacteristic == null || cccd == null) {
                Log.e(TAG, "onServicesDiscovered, wristband characteristics missing");
                mCallback.onConnectionStateChange(false, false);
                return;
            }
            // setCharacteristicNotification only lets the local stack pass notifications on. The
            // CCCD write asks the band to send them, and its outcome arrives in onDescriptorWrite.
            gatt.setCharacteristicNotification(notify, true);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the CCCD write drives the connection sequence; other descriptor writes are
            // ignored.
            if (!CLIENT_CHARACTERISTIC_CONFIG_UUID.equals(descriptor.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onDescriptorWrite, enable notification failed, status: " + status);
                mCallback.onConnectionStateChange(false, false);
                return;
            }
            // Sending is allowed from here, possibly before the connected report that follows the
            // name read.
            mIsReady = true;
            // the link is reported once the name is read, or now when it cannot be
            if (mNameCharacteristic == null || !gatt.readCharacteristic(mNameCharacteristic)) {
                reportConnected();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (!DEVICE_NAME_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }
            // The link is reported even when the read failed, so a failed name read still
            // completes the connection; the name, decoded as UTF-8, is passed on only on success.
            reportConnected();
            if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                String name = new String(value, Charset.forName("UTF-8"));
                if (D) Log.d(TAG, "onNameReceive: " + name);
                mCallback.onNameReceive(name);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (WRISTBAND_WRITE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // The flag is true only for a GATT_SUCCESS write.
                mCallback.onDataSend(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (WRISTBAND_NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) && value != null) {
                // Cloned so the queued task keeps its own bytes, whatever later happens to the
                // array passed in.
                final byte[] data = value.clone();
                mReceiveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDataReceive(data);
                    }
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (D) Log.d(TAG, "onMtuChanged, mtu: " + mtu + ", status: " + status);
            // A failed exchange leaves the flag as it was, which is false after any drop.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // the picture and contact screens send 182-byte chunks once this is set
                WristbandMineFragment.isUpdateMTU = true;
            }
        }
    };
}
