/*
 * Carries a response's error code and message; code 0 means success.
 */
package com.realsil.android.keepband.network.model.response;

public class BaseRsp {
    public int errcode;
    public String msg;
    public boolean isSuccess() {
        return errcode == 0;
    }
}
