/*
 * Maps an error code to user feedback: only NET_ERR shows a short toast asking the user to check
 * the network, and other codes do nothing.
 */
package com.realsil.android.keepband.network.http;

import android.widget.Toast;

import com.realsil.android.keepband.activity.WristbandDemoApplication;

public class ErrorHandler {

    public static final int NET_ERR = 0;

    public static void handlerError(int errCode) {
        if (errCode == NET_ERR) {
            Toast.makeText(WristbandDemoApplication.getInstance(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }


}
