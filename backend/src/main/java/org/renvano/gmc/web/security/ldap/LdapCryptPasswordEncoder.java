/*
 * Wraps commons-codec Crypt. encode hashes the UTF-8 bytes of the password with a fresh salt.
 * matches runs crypt again, using the stored value as the salt, and compares the two results in
 * constant time.
 */
package org.renvano.gmc.web.security.ldap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.digest.Crypt;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Encoder of the LDAP {CRYPT} scheme: crypt(3) values (DES, $1$ MD5, $5$ SHA-256, $6$ SHA-512).
 * New values are encoded with SHA-512 crypt.
 */
public class LdapCryptPasswordEncoder implements PasswordEncoder {
    /** {@inheritDoc} */
    @Override public String encode(CharSequence rawPwd) {
        return Crypt.crypt(rawPwd.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** {@inheritDoc} */
    @Override public boolean matches(CharSequence rawPwd, String encodedPwd) {
        // A null or empty stored value never matches.
        if (encodedPwd == null || encodedPwd.isEmpty())
            return false;

        try {
            // crypt reads the scheme and salt from the stored value's prefix, so the same password
            // reproduces exactly the stored string.
            String hash = Crypt.crypt(rawPwd.toString().getBytes(StandardCharsets.UTF_8), encodedPwd);

            return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                encodedPwd.getBytes(StandardCharsets.UTF_8));
        }
        catch (IllegalArgumentException e) {
            // A stored value crypt cannot parse as a salt is treated as a mismatch instead of an
            // error.
            return false;
        }
    }
}
