package org.renvano.gmc.utils;

import com.google.common.net.UrlEscapers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.apache.ignite.IgniteException;
import org.apache.ignite.internal.util.typedef.internal.U;

/**
 * Encryption helper methods.
 */
public class EncryptionUtils {
    /** Base64 encoder. */
    private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();

    /** Base64 decoder. */
    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    /**
     * Convert string into base64 string presentation.
     *
     * @param str String which will be converted into base64.
     * @return base64 string presentation of given string.
     */
    public static String encodeBase64(String str) {
        return BASE64_ENCODER.encodeToString(str.getBytes());
    }

    /**
     * Decodes base64 string presentation of string.
     *
     * @param str String in base64.
     * @return Decoded string.
     */
    public static String decodeBase64(String str) {
        return new String(BASE64_DECODER.decode(str));
    }

    /**
     * Encode string for URI.
     *
     * @param str String that will be encoded for URI.
     * @return Encoded for URL string.
     */
    private static String encodeForUri(String str) {
        try {
            return UrlEscapers.urlFormParameterEscaper().escape(str);
        }
        catch (Throwable any) {
            throw any;
        }
    }

    /**
     * Encode array of strings for URI.
     *
     * @param str Array of string that will be encoded for URI and joined as comma separated values.
     * @return Encoded for URL string.
     */
    public static String encodeForUri(String... str) {
        return String.join(",", CollectionUtils.mapToList(Arrays.asList(str), EncryptionUtils::encodeForUri));
    }

    /**
     * @param val Value to hash.
     * @return md5 representation of this {@code val}.
     */
    public static String md5Hash(String val) {
        try {
            return U.calculateMD5(new ByteArrayInputStream(val.getBytes()));
        }
        catch (NoSuchAlgorithmException | IOException e) {
            throw new IgniteException(e);
        }
    }
}
