/*
 * Keeps a process-wide map from device address to the service UUID list it advertised. putData
 * replaces any earlier list for that address, and it locks the same instance as getInstance's
 * creation path.
 */
package com.realsil.android.keepband.util;

import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the service UUIDs each scanned device advertised, by address.
 */
public class UuidCacheManger {
    private static UuidCacheManger mInstance;

    private final HashMap<String, List<ParcelUuid>> mUuids = new HashMap<String, List<ParcelUuid>>();

    public static synchronized UuidCacheManger getInstance() {
        if (mInstance == null) {
            mInstance = new UuidCacheManger();
        }
        return mInstance;
    }

    public synchronized void putData(String address, List<ParcelUuid> uuids) {
        mUuids.put(address, uuids);
    }
}
