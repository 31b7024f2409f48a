/*
 * Stateless byte conversions: list to array, hex printing, big-endian short splitting and array
 * joining. A null argument throws.
 */
package com.smart.pressure.util;

import java.util.List;

/**
 * Byte helpers for the device frames.
 */
public class ToolUtils {

    public static byte[] toPrimitive(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            // Unboxes each element, so a null entry throws NullPointerException.
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Two upper-case hex digits a byte, no separator, so Integer.parseInt(hex, 16) reads it back.
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so byte -85 prints as AB; the device-id test
            // shows 0x12, 0xAB becoming 12AB.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String formatNum(int num) {
        return String.valueOf(num);
    }

    /**
     * Big-endian, like the frames.
     */
    public static byte[] short2bytes(short s) {
        // 0x1234 gives {0x12, 0x34}; each cast keeps only the low eight bits.
        return new byte[]{(byte) (s >> 8), (byte) s};
    }

    public static byte[] concatAll(byte[]... arrays) {
        // Sums all lengths first so the result is allocated once; with no arrays the result is
        // empty.
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
