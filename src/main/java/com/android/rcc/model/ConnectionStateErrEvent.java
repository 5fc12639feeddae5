/*
 * Carries an address string in an event object, stored as the constructor receives it.
 */
package com.android.rcc.model;

public class ConnectionStateErrEvent {
    public String addres;

    public ConnectionStateErrEvent(String addressStr) {
        addres = addressStr;
    }
}
