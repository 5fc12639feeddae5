/*
 * Wraps a device with the fields a list row shows. Equality and hashing use only the address, so
 * lookups and duplicate checks treat repeated sightings of one device as one row. compareTo orders
 * rows by signal strength.
 */
package com.realsil.android.keepband.utility;

import android.bluetooth.BluetoothDevice;

/**
 * A row of the device list: the device with the name, signal and state shown for it. Two rows are
 * the same device when their addresses match; the stronger signal sorts first.
 */
public class ExtendedBluetoothDevice implements Comparable<ExtendedBluetoothDevice> {
    public BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean isBonded;
    public boolean isConnect;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, boolean isBonded, boolean isConnect) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.isBonded = isBonded;
        this.isConnect = isConnect;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtendedBluetoothDevice) {
            return device.getAddress().equals(((ExtendedBluetoothDevice) o).device.getAddress());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    @Override
    public int compareTo(ExtendedBluetoothDevice another) {
        // Example: rssi -40 against -70 gives -70 - (-40) = -30, so the -40 row sorts first.
        return another.rssi - rssi;
    }

    /**
     * Passed to indexOf to find the row of an address: its equals matches a row by address.
     */
    public static class AddressComparator {
        public String address;

        @Override
        public boolean equals(Object o) {
            // Equality runs one way only. This object equals a device row with the same address,
            // but the row's equals returns false for an AddressComparator. It works because
            // List.indexOf calls the argument's equals on each element.
            if (o instanceof ExtendedBluetoothDevice) {
                return address.equals(((ExtendedBluetoothDevice) o).device.getAddress());
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return address == null ? 0 : address.hashCode();
        }
    }
}
