/*
 * Wraps a Base64-encoded token and decodes it only when getToken is called.
 */
package org.renvano.gmc.dto;

import lombok.AllArgsConstructor;

import org.apache.ignite.internal.util.typedef.internal.S;

import static org.renvano.gmc.messages.GmcMessageSource.message;
import static org.renvano.gmc.utils.EncryptionUtils.decodeBase64;

/**
 *  Wrapper for Base64 encoded token.
 */
@AllArgsConstructor
public class Base64Token {
    /** Base64 encoded token. */
    private final String encoded;

    /**
     * @return Decoded token.
     */
    @SuppressWarnings("unused")
    public String getToken() {
        // Any failure from decoding, whatever its type, is replaced by an IllegalStateException
        // with a localized message, and the original cause is dropped.
        try {
            return decodeBase64(encoded);
        }
        catch (Exception e) {
            throw new IllegalStateException(message("err.token-not-valid"));
        }
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(Base64Token.class, this);
    }
}
