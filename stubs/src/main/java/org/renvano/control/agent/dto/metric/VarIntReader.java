/*
 * Replaces the control-center agent's var-int reader (org.renvano.control.agent.dto.metric.VarIntReader,
 * agent DTO library, not served by any registry). Called members only.
 */
package org.renvano.control.agent.dto.metric;

/**
 * Reads metric values from a byte array: var-ints and var-longs (7 bits a byte, low bits first, high bit set
 * while more bytes follow), booleans as one byte, doubles as 8 little-endian bytes.
 */
public class VarIntReader {
    /** Data. */
    private final byte[] buf;

    /** Read position. */
    private int pos;

    /**
     * @param buf Data.
     */
    public VarIntReader(byte[] buf) {
        this.buf = buf;
    }

    /**
     * @param pos New read position.
     */
    public void position(int pos) {
        this.pos = pos;
    }

    /**
     * @return Next boolean.
     */
    public boolean getBoolean() {
        return buf[pos++] != 0;
    }

    /**
     * @return Next var-int.
     */
    public int getVarInt() {
        return (int)getVarLong();
    }

    /**
     * @return Next var-long.
     */
    public long getVarLong() {
        long res = 0;

        for (int shift = 0; shift < 64; shift += 7) {
            byte b = buf[pos++];

            res |= (long)(b & 0x7F) << shift;

            if ((b & 0x80) == 0)
                return res;
        }

        throw new IllegalStateException("Malformed var-long at position " + pos);
    }

    /**
     * @return Next double.
     */
    public double getDouble() {
        long bits = 0;

        for (int i = 0; i < 8; i++)
            bits |= (long)(buf[pos++] & 0xFF) << (8 * i);

        return Double.longBitsToDouble(bits);
    }
}
