package com.realsil.android.keepband.transportlayer;

/**
 * Transport Layer 回调函数
 *
 */
public class TransportLayerCallback {
    /**
     * BLE连接状态消息
     *
     * @param connectionState true:ble已连接,false:ble打开或者关闭
     * @param connectionOpen  true：打开；false：关闭
     */
    public void onConnectionStateChange(boolean connectionState, boolean connectionOpen) {

    }

    /**
     * Every callback here is an empty default, so a subclass overrides only the events it needs.
     */
    public void onDataSend(boolean success, byte[] data) {

    }

    /**
     * 数据接收回复调用函数
     *
     * @param data 收到的实际数据
     */
    public void onDataReceive(byte[] data) {

    }

    public void onNameReceive(String name) {

    }
}
