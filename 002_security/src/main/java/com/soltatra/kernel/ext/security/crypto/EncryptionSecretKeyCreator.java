package com.soltatra.kernel.ext.security.crypto;

import com.soltatra.cypher.KeyStoreCreator;

/**
 * Create a single AES secret key for use in encrypting/decrypting plaintext.
 */
public class EncryptionSecretKeyCreator extends BaseSecretKeyCreator {

    public static final String SECRET_KEY_ALGORITHM = "AES";

    /**
     * The encryptors read the key back under this alias. A renamed alias makes them create and use
     * a new key.
     */
    public static final String SECRET_KEY_ALIAS = "secretKey";

    public EncryptionSecretKeyCreator(KeyStoreCreator keyStoreCreator) {
        super(keyStoreCreator, SECRET_KEY_ALIAS, SECRET_KEY_ALGORITHM);
    }
}
