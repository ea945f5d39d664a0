package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

/**
 * Hashes a password, salted from a value of type T.
 */
public interface PasswordHasher<T> {

    PasswordHash hash(T salt) throws GeneralSecurityException;
}
