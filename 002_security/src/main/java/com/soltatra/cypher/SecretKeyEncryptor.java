package com.soltatra.cypher;

/**
 * Encrypts and decrypts with a secret key.
 */
public interface SecretKeyEncryptor {

    byte[] encrypt(byte[] plainText);

    byte[] decrypt(byte[] cipherText);
}
