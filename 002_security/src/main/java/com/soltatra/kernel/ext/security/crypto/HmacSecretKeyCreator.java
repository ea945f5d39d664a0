package com.soltatra.kernel.ext.security.crypto;

import com.soltatra.cypher.KeyStoreCreator;

/**
 * Creates a single HMAC SHA-1 key for use in HMAC'ing plaintext
 */
public class HmacSecretKeyCreator extends BaseSecretKeyCreator {

    public static final String HMAC_KEY_ALGORITHM = "HmacSHA1";

    /**
     * HmacThenEncryptSecretKeyEncryptor reads its HMAC key back under this alias.
     */
    public static final String HMAC_KEY_ALIAS = "hmacKey";

    public HmacSecretKeyCreator(KeyStoreCreator keyStoreCreator) {
        super(keyStoreCreator, HMAC_KEY_ALIAS, HMAC_KEY_ALGORITHM);
    }
}
