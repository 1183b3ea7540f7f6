/*
 * Stores PBKDF2 hashes as Base64 text of the salt followed by the derived key. encode draws a
 * random salt, derives the key and joins the two. matches decodes the stored value, splits it at
 * the salt length, derives a key again from the given password and that salt, and compares the two
 * keys in constant time. Both paths derive through derive.
 */
package org.renvano.gmc.web.security.ldap;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Encoder of the LDAP {PKCS5S2} scheme: Base64 of a 16-byte salt followed by the 32-byte
 * PBKDF2-HMAC-SHA1 key derived with 10000 iterations.
 */
public class LdapPbkdfPasswordEncoder implements PasswordEncoder {
    /** Salt length in bytes. */
    private static final int SALT_LENGTH = 16;

    /** Key length in bytes. */
    private static final int KEY_LENGTH = 32;

    /** Iterations. */
    private static final int ITERATIONS = 10_000;

    /** Random for salts. */
    private static final SecureRandom RND = new SecureRandom();

    /** {@inheritDoc} */
    @Override public String encode(CharSequence rawPwd) {
        // A new salt is drawn on every call, so encoding the same password twice gives different
        // strings.
        byte[] salt = new byte[SALT_LENGTH];

        RND.nextBytes(salt);

        // copyOf zero-fills the array to 48 bytes after the 16 salt bytes, and the key then
        // overwrites bytes 16 to 47.
        byte[] res = Arrays.copyOf(salt, SALT_LENGTH + KEY_LENGTH);

        System.arraycopy(derive(rawPwd, salt), 0, res, SALT_LENGTH, KEY_LENGTH);

        // 48 bytes encode to exactly 64 Base64 characters, with no padding.
        return Base64.getEncoder().encodeToString(res);
    }

    /** {@inheritDoc} */
    @Override public boolean matches(CharSequence rawPwd, String encodedPwd) {
        if (encodedPwd == null)
            return false;

        byte[] decoded;

        try {
            // Surrounding whitespace is trimmed off, and text that is not valid Base64 falls to
            // the catch below and does not match.
            decoded = Base64.getDecoder().decode(encodedPwd.trim());
        }
        catch (IllegalArgumentException e) {
            return false;
        }

        // Anything other than exactly 48 bytes is rejected before splitting, for example a 47-byte
        // value.
        if (decoded.length != SALT_LENGTH + KEY_LENGTH)
            return false;

        byte[] salt = Arrays.copyOf(decoded, SALT_LENGTH);
        byte[] key = Arrays.copyOfRange(decoded, SALT_LENGTH, decoded.length);

        // MessageDigest.isEqual takes the same time whichever byte differs.
        return MessageDigest.isEqual(key, derive(rawPwd, salt));
    }

    /**
     * @param rawPwd Password.
     * @param salt Salt.
     * @return Derived key.
     */
    private static byte[] derive(CharSequence rawPwd, byte[] salt) {
        try {
            // PBEKeySpec takes the key length in bits, so 32 bytes times 8 gives 256.
            PBEKeySpec spec = new PBEKeySpec(rawPwd.toString().toCharArray(), salt, ITERATIONS, KEY_LENGTH * 8);

            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        }
        catch (GeneralSecurityException e) {
            // An unavailable algorithm or an invalid spec is rethrown unchecked, so encode and
            // matches throw rather than return false.
            throw new IllegalStateException("Failed to derive PBKDF2 key", e);
        }
    }
}
