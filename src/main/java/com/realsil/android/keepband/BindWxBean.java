/*
 * Realm-stored record of one band's Bluetooth address, with colons removed, that the server has
 * accepted for binding.
 */
package com.realsil.android.keepband;

import io.realm.RealmObject;

public class BindWxBean extends RealmObject {

    private String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
