package com.realsil.android.keepband.network.http;

import android.os.Looper;
import android.widget.Toast;

import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.realsil.android.keepband.network.model.response.BaseRsp;

public class HandleHttpResult {

    public static void handleResult(BaseRsp rsp) {
        if (rsp != null) {
            if (!rsp.isSuccess()) {
                // Code -1 marks a local network failure, so a fixed hint to check the connection
                // is shown instead of the server's msg.
                if (rsp.errcode == -1) {
                    //网络异常-1
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        Toast.makeText(WristbandDemoApplication.getInstance(), "请检查网络连接", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        Toast.makeText(WristbandDemoApplication.getInstance(), rsp.msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
