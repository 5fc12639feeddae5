/*
 * Encodes data for the band as flat byte arrays. contact2byte writes a length-prefixed contact
 * list, and bitmap2RGB565 packs each pixel into 16 bits; the two methods share no state.
 */
package com.realsil.android.keepband.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Turns contacts and pictures into the byte streams sent to the band in 0x29 and 0x2D chunks.
 */
public class ConvertUtils {

    /**
     * Contacts as [count low byte, count high byte], then per contact [name length, name UTF-8,
     * phone length, phone UTF-8].
     */
    public static byte[] contact2byte(List<ContactsPickerHelper.ContactsInfo> contacts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: 300 contacts give bytes 0x2C then 0x01. Only the low 16 bits of the count and
        // the low 8 bits of each name or phone length are written.
        out.write(contacts.size() & 0xff);
        out.write((contacts.size() >> 8) & 0xff);
        for (ContactsPickerHelper.ContactsInfo info : contacts) {
            byte[] name = info.name.getBytes(StandardCharsets.UTF_8);
            byte[] phone = info.phone.getBytes(StandardCharsets.UTF_8);
            out.write(name.length & 0xff);
            out.write(name, 0, name.length);
            out.write(phone.length & 0xff);
            out.write(phone, 0, phone.length);
        }
        return out.toByteArray();
    }

    /**
     * The bitmap's pixels row by row as RGB565, two bytes each, high byte first (240x240 gives
     * 115200 bytes).
     */
    public static byte[] bitmap2RGB565(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Keeps the top 5 bits of red, 6 of green and 5 of blue, and drops alpha. Example:
            // 0xFFFF8040 gives 0xFC08, written as bytes 0xFC, 0x08.
            int rgb565 = ((p >> 8) & 0xF800) | ((p >> 5) & 0x07E0) | ((p >> 3) & 0x001F);
            data[2 * i] = (byte) (rgb565 >> 8);
            data[2 * i + 1] = (byte) rgb565;
        }
        return data;
    }
}
