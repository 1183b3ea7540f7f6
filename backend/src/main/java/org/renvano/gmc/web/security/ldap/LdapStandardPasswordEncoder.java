package org.renvano.gmc.web.security.ldap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Encoder of the LDAP message digest schemes ({SHA}, {SSHA}, {MD5}, {SMD5}, {SHA256}...):
 * the value is Base64 of the digest of the password and the salt, followed by the salt (empty if unsalted).
 */
public class LdapStandardPasswordEncoder implements PasswordEncoder {
    /** Length of the salt of encoded passwords. */
    private static final int SALT_LENGTH = 8;

    /** Random for salts. */
    private static final SecureRandom RND = new SecureRandom();

    /** Message digest algorithm. */
    private final String algorithm;

    /** Digest length in bytes. */
    private final int hashLength;

    /**
     * @param algorithm Message digest algorithm.
     * @param hashLength Digest length in bytes.
     */
    public LdapStandardPasswordEncoder(String algorithm, int hashLength) {
        this.algorithm = algorithm;
        this.hashLength = hashLength;
    }

    /** {@inheritDoc} */
    @Override public String encode(CharSequence rawPwd) {
        byte[] salt = new byte[SALT_LENGTH];

        RND.nextBytes(salt);

        byte[] hash = digest(rawPwd, salt);
        byte[] res = Arrays.copyOf(hash, hash.length + salt.length);

        System.arraycopy(salt, 0, res, hash.length, salt.length);

        return Base64.getEncoder().encodeToString(res);
    }

    /** {@inheritDoc} */
    @Override public boolean matches(CharSequence rawPwd, String encodedPwd) {
        if (encodedPwd == null)
            return false;

        byte[] decoded;

        try {
            decoded = Base64.getDecoder().decode(encodedPwd.trim());
        }
        catch (IllegalArgumentException e) {
            return false;
        }

        if (decoded.length < hashLength)
            return false;

        byte[] hash = Arrays.copyOf(decoded, hashLength);
        byte[] salt = Arrays.copyOfRange(decoded, hashLength, decoded.length);

        return MessageDigest.isEqual(hash, digest(rawPwd, salt));
    }

    /**
     * @param rawPwd Password.
     * @param salt Salt.
     * @return Digest of the password followed by the salt.
     */
    private byte[] digest(CharSequence rawPwd, byte[] salt) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);

            md.update(rawPwd.toString().getBytes(StandardCharsets.UTF_8));
            md.update(salt);

            return md.digest();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unsupported digest algorithm: " + algorithm, e);
        }
    }
}
