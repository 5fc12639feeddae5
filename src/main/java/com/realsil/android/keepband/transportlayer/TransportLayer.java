/*
 * Sends and receives band packets over one GattLayer, as a process-wide singleton. sendData queues
 * a packet and writes it if nothing is in flight. When that write completes, onDataSend polls the
 * head and writeNext writes the next, so at most one write is ever outstanding. Connection state
 * from GattLayer gates sending, and a disconnect or close empties the queue. Every event goes on
 * to the single registered TransportLayerCallback, and each registerCallback call replaces the
 * previous one.
 */
package com.realsil.android.keepband.transportlayer;

import android.util.Log;

import com.realsil.android.keepband.gattlayer.GattLayer;
import com.realsil.android.keepband.gattlayer.GattLayerCallback;

import java.util.LinkedList;

/**
 * Carries packets over the GattLayer link, one write per packet and no framing. Packets queue
 * here and go out one at a time: the next is written when the previous write completes.
 */
public class TransportLayer extends GattLayerCallback {
    private static final String TAG = "TransportLayer";
    private static final boolean D = true;

    private static TransportLayer mInstance;

    private final GattLayer mGattLayer;
    /**
     * Starts as a plain TransportLayerCallback, so events that arrive before registerCallback
     * still have a receiver.
     */
    private TransportLayerCallback mCallback = new TransportLayerCallback();

    /**
     * The head of the queue is the packet being written while mSending is true.
     */
    private final LinkedList<byte[]> mSendQueue = new LinkedList<byte[]>();
    private boolean mSending = false;
    private volatile boolean mConnected = false;

    public static synchronized TransportLayer getInstance() {
        if (mInstance == null) {
            mInstance = new TransportLayer();
        }
        return mInstance;
    }

    private TransportLayer() {
        mGattLayer = new GattLayer(this);
    }

    public void registerCallback(TransportLayerCallback callback) {
        mCallback = callback;
    }

    public boolean connect(String address) {
        return mGattLayer.connect(address);
    }

    public void close() {
        linkDown();
        mGattLayer.close();
    }

    public boolean readDeviceName() {
        return mGattLayer.readDeviceName();
    }

    /**
     * Asks the band for a larger MTU; the answer sets WristbandMineFragment.isUpdateMTU.
     */
    public boolean rqstBleMtu(int mtu) {
        return mGattLayer.requestMtu(mtu);
    }

    /**
     * @return false when the link is down, else true: the packet is written now or after the
     * packets before it; one whose write fails is dropped and reported through onDataSend(false).
     */
    public boolean sendData(byte[] data) {
        if (data == null) {
            return false;
        }
        // Under one lock, the connected check, the add and the claim of mSending happen as one
        // step. This means two callers can never both start writeNext.
        synchronized (mSendQueue) {
            if (!mConnected) {
                return false;
            }
            mSendQueue.add(data);
            if (mSending) {
                return true;
            }
            mSending = true;
        }
        // Runs outside the lock, so the GattLayer write never happens while the queue is held.
        writeNext();
        return true;
    }

    /**
     * Writes the head but leaves it queued until onDataSend polls it. A failed write removes that
     * packet, reports it, and tries the next one. The loop therefore ends either on a started
     * write or on an empty queue, and an empty queue clears mSending.
     */
    private void writeNext() {
        while (true) {
            byte[] data;
            synchronized (mSendQueue) {
                data = mSendQueue.peek();
                if (data == null) {
                    mSending = false;
                    return;
                }
            }
            if (mGattLayer.sendData(data)) {
                return;
            }
            Log.w(TAG, "write failed, packet dropped");
            synchronized (mSendQueue) {
                mSendQueue.remove(data);
            }
            mCallback.onDataSend(false, data);
        }
    }

    private void linkDown() {
        mConnected = false;
        synchronized (mSendQueue) {
            mSendQueue.clear();
            mSending = false;
        }
    }

    @Override
    public void onConnectionStateChange(boolean isSuccess, boolean isConnected) {
        if (D) Log.d(TAG, "onConnectionStateChange, isSuccess: " + isSuccess + ", isConnected: " + isConnected);
        if (isConnected) {
            mConnected = true;
        } else {
            // On any disconnect, queued packets are dropped with no onDataSend report for them.
            linkDown();
        }
        mCallback.onConnectionStateChange(isConnected, isSuccess);
    }

    @Override
    public void onNameReceive(String name) {
        mCallback.onNameReceive(name);
    }

    @Override
    public void onDataReceive(byte[] value) {
        mCallback.onDataReceive(value);
    }

    @Override
    public void onDataSend(boolean isSuccess) {
        byte[] data;
        synchronized (mSendQueue) {
            // The head is the packet whose write just completed, whether it succeeded or failed.
            // It leaves the queue before the callback sees it, and then writeNext starts the next
            // packet.
            data = mSendQueue.poll();
        }
        mCallback.onDataSend(isSuccess, data);
        writeNext();
    }
}
