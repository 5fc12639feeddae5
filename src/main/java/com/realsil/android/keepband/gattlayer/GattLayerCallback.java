package com.realsil.android.keepband.gattlayer;

/**
 * Every callback has an empty default body, so subclasses override only the link events they
 * actually handle.
 */
public abstract class GattLayerCallback {

    /**
     * 通知 BLE 链路的连接状态变化
     *
     * @param isSuccess
     *         操作是否成功
     * @param isConnected
     *         链路是否已连接
     */
    public void onConnectionStateChange(boolean isSuccess, boolean isConnected) {
    }

    /**
     * 收到远端名字时调用
     *
     * @param name
     *         远端正在使用的名字
     */
    public void onNameReceive(String name) {
    }

    /**
     * 收到数据时调用
     *
     * @param value
     *         数据内容
     */
    public void onDataReceive(byte[] value) {
    }

    /**
     * 数据发送结束时调用
     *
     * @param isSuccess
     *         发送是否成功
     */
    public void onDataSend(boolean isSuccess) {
    }
}
