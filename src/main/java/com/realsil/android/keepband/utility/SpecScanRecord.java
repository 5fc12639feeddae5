/*
 * Walks the raw advertisement bytes once and sends each service-UUID AD structure to
 * parseServiceUuids. That method cuts the structure's data into fixed-size pieces, and parseUuid
 * turns each piece into a full 128-bit UUID. Other AD types are stepped over by their length, and
 * the result keeps only the UUID list.
 */
package com.realsil.android.keepband.utility;

import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The service UUIDs of an LE advertisement: the scan record is a run of AD structures
 * [length, type, data], and the 16-, 32- and 128-bit service UUID lists are read from it.
 */
public class SpecScanRecord {
    private static final String TAG = "SpecScanRecord";

    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;

    /**
     * 16- and 32-bit UUIDs stand for this UUID with the short value in bits 96..127.
     */
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    private final List<ParcelUuid> mServiceUuids;

    private SpecScanRecord(List<ParcelUuid> serviceUuids) {
        mServiceUuids = serviceUuids;
    }

    /**
     * @return the advertised service UUIDs, or null when there are none
     */
    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    public static SpecScanRecord parseFromBytes(byte[] scanRecord) {
        // UUIDs from partial and complete lists of all three sizes go into one list, in record
        // order.
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        int currentPos = 0;
        // Needs both the length byte and the type byte; a null record skips the loop and yields
        // null UUIDs.
        while (scanRecord != null && currentPos + 1 < scanRecord.length) {
            int length = scanRecord[currentPos++] & 0xff;
            // A zero length marks the zero padding after the last structure, so parsing stops
            // there.
            if (length == 0) {
                break;
            }
            int dataLength = length - 1;
            int fieldType = scanRecord[currentPos++] & 0xff;
            // A structure that claims more bytes than remain stops parsing, and the UUIDs found so
            // far are kept.
            if (currentPos + dataLength > scanRecord.length) {
                Log.w(TAG, "scan record ends inside an AD structure");
                break;
            }
            switch (fieldType) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    // For example, [03 03 0F 18] is length 3 and type 0x03 with two data bytes,
                    // read little-endian as 0x180F, which gives
                    // 0000180f-0000-1000-8000-00805f9b34fb.
                    parseServiceUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                    break;
                default:
                    break;
            }
            // The length byte counts the type byte too, so dataLength steps exactly to the next
            // structure.
            currentPos += dataLength;
        }
        return new SpecScanRecord(serviceUuids.isEmpty() ? null : serviceUuids);
    }

    private static void parseServiceUuids(byte[] data, int pos, int length, int uuidLength, List<ParcelUuid> serviceUuids) {
        // Trailing bytes shorter than one UUID are dropped.
        while (length >= uuidLength) {
            serviceUuids.add(new ParcelUuid(parseUuid(data, pos, uuidLength)));
            pos += uuidLength;
            length -= uuidLength;
        }
    }

    /**
     * UUIDs are little-endian in the advertisement.
     */
    private static UUID parseUuid(byte[] data, int pos, int uuidLength) {
        ByteBuffer buffer = ByteBuffer.wrap(data, pos, uuidLength).order(ByteOrder.LITTLE_ENDIAN);
        if (uuidLength == 16) {
            // Read little-endian, the first eight bytes form the low half and the last eight the
            // high half, each byte-reversed, which puts the reversed 16-byte value back into
            // normal order.
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            return new UUID(msb, lsb);
        }
        long shortUuid = (uuidLength == 2) ? (buffer.getShort() & 0xffffL) : (buffer.getInt() & 0xffffffffL);
        // Shifting the short value left by 32 puts it in the top 32 bits of the high half; adding
        // works because those bits of BASE_UUID are zero.
        return new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32), BASE_UUID.getLeastSignificantBits());
    }
}
