/*
 * Reads length-prefixed UTF-8 strings and raw byte runs from a ByteBuffer, advancing its position.
 */
package org.renvano.gmc.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ByteBufferUtils {

    public static String readPaddedString(ByteBuffer buf) {
        int strLength = buf.getInt();
        // A zero length gives null, not an empty string.
        return strLength == 0 ? null : new String(readBytes(buf, strLength), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(ByteBuffer buf, int length) {
        byte[] bytesArr = new byte[length];

        buf.get(bytesArr);

        return bytesArr;
    }
}
