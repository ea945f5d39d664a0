/*
 * Derives a 256-bit (32-byte) PBKDF2-HMAC-SHA256 value from the password given at construction,
 * using the public key's encoding as salt and 10000 iterations, and wraps it in a PasswordHash.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes the challenge password with PBKDF2 and HMAC-SHA256, salted with the encoded public key.
 */
public class PublicKeyPbkdf2WithHmacSha256PasswordHasher implements PasswordHasher<PublicKey> {

    private static final int ITERATIONS = 10000;
    private static final int HASH_SIZE_IN_BITS = 256;

    private final char[] password;

    public PublicKeyPbkdf2WithHmacSha256PasswordHasher(char[] password) {
        this.password = password.clone();
    }

    @Override
    public PasswordHash hash(PublicKey publicKey) throws GeneralSecurityException {
        // The same password and key always give the same hash; a different key gives a different
        // one.
        PBEKeySpec spec = new PBEKeySpec(password, publicKey.getEncoded(), ITERATIONS, HASH_SIZE_IN_BITS);
        return new PasswordHash(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }
}
