package org.renvano.gmc.connector.ignite3.metric.service;

import java.util.Arrays;

/**
 * Growing buffer of metric values: var-ints and var-longs (7 bits a byte, low bits first, high bit set while more
 * bytes follow) and doubles as 8 little-endian bytes.
 */
class VarIntWriter {
    /** Data. */
    private byte[] buf;

    /** Write position. */
    private int pos;

    /**
     * @param cap Initial capacity.
     */
    VarIntWriter(int cap) {
        buf = new byte[Math.max(cap, 16)];
    }

    /**
     * @param val Value to write as var-int.
     */
    void putVarInt(int val) {
        putVarLong(val);
    }

    /**
     * @param val Value to write as var-long.
     */
    void putVarLong(long val) {
        ensure(10);

        while ((val & ~0x7FL) != 0) {
            buf[pos++] = (byte)((val & 0x7F) | 0x80);

            val >>>= 7;
        }

        buf[pos++] = (byte)val;
    }

    /**
     * @param val Value to write as 8 little-endian bytes.
     */
    void putDouble(double val) {
        ensure(8);

        long bits = Double.doubleToLongBits(val);

        for (int i = 0; i < 8; i++)
            buf[pos++] = (byte)(bits >>> (8 * i));
    }

    /**
     * @return Number of written bytes.
     */
    int position() {
        return pos;
    }

    /**
     * Copies written bytes to the array.
     *
     * @param arr Target array.
     * @param off Offset in the target array.
     */
    void toBytes(byte[] arr, int off) {
        System.arraycopy(buf, 0, arr, off, pos);
    }

    /**
     * @param cnt Number of bytes to be written next.
     */
    private void ensure(int cnt) {
        if (pos + cnt > buf.length)
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + cnt));
    }
}
