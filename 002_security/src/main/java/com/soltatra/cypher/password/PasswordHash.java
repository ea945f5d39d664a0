/*
 * Holds a copy of the hash bytes, unaffected by later changes to the caller's array, and exposes
 * them only as Base64.
 */
package com.soltatra.cypher.password;

import java.util.Base64;

/**
 * The hash of a password.
 */
public class PasswordHash {

    private final byte[] hash;

    public PasswordHash(byte[] hash) {
        this.hash = hash.clone();
    }

    public String getHashAsBase64() {
        return Base64.getEncoder().encodeToString(hash);
    }
}
