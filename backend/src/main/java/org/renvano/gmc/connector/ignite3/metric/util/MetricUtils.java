/*
 * Reads and writes little-endian short, int and long values in byte arrays through GridUnsafe,
 * plus a bulk copy of a schema block into a target array. The put and get pairs mirror each other,
 * so a value written at an offset reads back unchanged from that offset. No method checks bounds.
 */
package org.renvano.gmc.connector.ignite3.metric.util;

import org.apache.ignite3.internal.util.GridUnsafe;

public class MetricUtils {

    /**
     * Adds BYTE_ARR_OFF to off itself, so off here is a plain array index; a null off fails on
     * unboxing.
     */
    public static void writeSchema (byte[] schemaBytes, byte[] arr, Integer off) {
        GridUnsafe.copyMemory(schemaBytes, GridUnsafe.BYTE_ARR_OFF,
                arr, GridUnsafe.BYTE_ARR_OFF + off, schemaBytes.length);
    }

    /**
     * Here off goes straight to GridUnsafe, so callers pass an offset that already includes
     * BYTE_ARR_OFF; the low byte lands at off and the high byte at off + 1.
     */
    public static void putShortLE(byte[] arr, long off, short val) {
        GridUnsafe.putByte(arr, off + 1, (byte)(val >> 8));
        GridUnsafe.putByte(arr, off, (byte)val);
    }

    public static short getShortLE(byte[] arr, long off) {
        // The low byte is masked with 255 so its sign extension cannot overwrite the high bits;
        // bytes 0x34 at off and 0x12 at off + 1 give 0x1234.
        return (short)(GridUnsafe.getByte(arr, off + 1) << 8 | GridUnsafe.getByte(arr, off) & 255);
    }

    /**
     * Value 0x01020304 is stored as 04, 03, 02, 01 from off upward.
     */
    public static void putIntLE(byte[] arr, long off, int val) {
        GridUnsafe.putByte(arr, off + 3, (byte)(val >> 24));
        GridUnsafe.putByte(arr, off + 2, (byte)(val >> 16));
        GridUnsafe.putByte(arr, off + 1, (byte)(val >> 8));
        GridUnsafe.putByte(arr, off, (byte)val);
    }

    public static int getIntLE(byte[] arr, long off) {
        // Only the top byte is left unmasked, so its sign becomes the sign of the result.
        return GridUnsafe.getByte(arr, off + 3) << 24 |
                (GridUnsafe.getByte(arr, off + 2) & 255) << 16 |
                (GridUnsafe.getByte(arr, off + 1) & 255) << 8 |
                GridUnsafe.getByte(arr, off) & 255;
    }

    public static void putLongLE(byte[] arr, long off, long val) {
        GridUnsafe.putByte(arr, off + 7, (byte)((int)(val >> 56)));
        GridUnsafe.putByte(arr, off + 6, (byte)((int)(val >> 48)));
        GridUnsafe.putByte(arr, off + 5, (byte)((int)(val >> 40)));
        GridUnsafe.putByte(arr, off + 4, (byte)((int)(val >> 32)));
        GridUnsafe.putByte(arr, off + 3, (byte)((int)(val >> 24)));
        GridUnsafe.putByte(arr, off + 2, (byte)((int)(val >> 16)));
        GridUnsafe.putByte(arr, off + 1, (byte)((int)(val >> 8)));
        GridUnsafe.putByte(arr, off, (byte)((int)val));
    }

    /**
     * Each byte is widened to long before shifting, because an int shift by 32 or more would wrap
     * the shift distance.
     */
    public static long getLongLE(byte[] arr, long off) {
        return (long)GridUnsafe.getByte(arr, off + 7) << 56 |
                ((long)GridUnsafe.getByte(arr, off + 6) & 255L) << 48 |
                ((long)GridUnsafe.getByte(arr, off + 5) & 255L) << 40 |
                ((long)GridUnsafe.getByte(arr, off + 4) & 255L) << 32 |
                ((long)GridUnsafe.getByte(arr, off + 3) & 255L) << 24 |
                ((long)GridUnsafe.getByte(arr, off + 2) & 255L) << 16 |
                ((long)GridUnsafe.getByte(arr, off + 1) & 255L) << 8 |
                (long)GridUnsafe.getByte(arr, off) & 255L;
    }
}
