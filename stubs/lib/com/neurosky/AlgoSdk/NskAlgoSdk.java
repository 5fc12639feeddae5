// Stand-in for NeuroSky's licensed algorithm SDK (com.neurosky.AlgoSdk.NskAlgoSdk). The SDK runs
// only with a licence key issued for it, and this project holds none and makes none: the stand-in
// can verify no key, so NskAlgoInit refuses every key with the invalid-licence code, and, as
// before a successful init, every later call is refused with the not-initialised code (false from
// setBaudRate). No index ever reaches the listener.
package com.neurosky.AlgoSdk;

import android.util.Log;

public class NskAlgoSdk {

    private static final String TAG = "NskAlgoSdk";

    private static final int NSK_ALGO_RET_INVALID_LICENSE = -2;
    private static final int NSK_ALGO_RET_NOT_INITIALIZED = -3;

    public interface OnECGAlgoIndexListener {
        void onECGAlgoIndex(int indexType, int indexValue);
    }

    private static OnECGAlgoIndexListener ecgAlgoIndexListener;

    public static int NskAlgoInit(int algoTypes, String dataPath, String license) {
        Log.w(TAG, "licence refused: no key can be verified here (algorithms 0x" + Integer.toHexString(algoTypes) + ")");
        return NSK_ALGO_RET_INVALID_LICENSE;
    }

    public boolean setBaudRate(int dataType, int baudRate) {
        Log.w(TAG, "setBaudRate refused: not initialised");
        return false;
    }

    public static int NskAlgoProfileUpdate(NskAlgoProfile profile) {
        return NSK_ALGO_RET_NOT_INITIALIZED;
    }

    public static int NskAlgoStart(boolean bulkMode) {
        return NSK_ALGO_RET_NOT_INITIALIZED;
    }

    public static int NskAlgoPause() {
        return NSK_ALGO_RET_NOT_INITIALIZED;
    }

    public static int NskAlgoDataStream(int type, short[] data, int length) {
        return NSK_ALGO_RET_NOT_INITIALIZED;
    }

    public void setOnECGAlgoIndexListener(OnECGAlgoIndexListener listener) {
        ecgAlgoIndexListener = listener;
    }
}
