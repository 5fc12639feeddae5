/*
 * Maps an error code to user feedback: the network-error code shows a short toast through the
 * application instance, and other codes do nothing.
 */
package com.android.rcc.NetManager;

import android.widget.Toast;

import com.realsil.android.keepband.activity.WristbandDemoApplication;

public class ErrorHandler {
    /**
     * 网络错误
     */
    public static final int NET_ERR = 0;

    public static void handlerError(int errCode) {
        switch (errCode) {
            case NET_ERR:
                Toast.makeText(WristbandDemoApplication.getInstance(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
