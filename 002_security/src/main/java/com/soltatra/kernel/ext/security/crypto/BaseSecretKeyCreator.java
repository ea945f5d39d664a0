package com.soltatra.kernel.ext.security.crypto;

import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.cypher.SecretKeyCreator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

/**
 * Creates a symmetric key if one has not already been created. A IvParameterSpec will not be
 * generated. If the key alias is already present in the keystore, this will perform a no-op and
 * the existing key will not be overwritten.
 */
public class BaseSecretKeyCreator implements SecretKeyCreator {

    /**
     * The size is in bytes, not bits: 32 bytes times 8 gives a 256-bit key.
     */
    public static final int KEY_SIZE_256_BIT = 32;

    private final KeyStoreCreator keyStoreCreator;
    private final String keyAlias;

    private final String keyAlgorithm;
    private final SecureRandom secureRandom;

    public BaseSecretKeyCreator(KeyStoreCreator keyStoreCreator, String keyAlias,
        String keyAlgorithm) {
        this.keyStoreCreator = keyStoreCreator;
        this.keyAlias = keyAlias;
        this.keyAlgorithm = keyAlgorithm;
        this.secureRandom = new SecureRandom();
    }

    /**
     * A key is only created and saved when the alias is absent. An alias that already holds any
     * kind of entry is left untouched, so repeated calls are harmless.
     */
    @Override
    public void createKeyInKeyStore()
        throws GeneralSecurityException, IOException {
        if (!keyStoreContainsKey()) {
            KeyStore keyStore = keyStoreCreator.getKeyStore();
            byte[] randomKey = createRandomKey();
            SecretKeySpec secretKeySpec = new SecretKeySpec(randomKey, keyAlgorithm);
            char[] keyStorePassword = keyStoreCreator.getKeyStorePassword();
            KeyStoreUtil.setSecretKey(keyStore, keyStorePassword, keyAlias, secretKeySpec);
            // The keystore is written only on this path, never when the alias already exists.
            keyStoreCreator.save();
        }
    }

    public boolean keyStoreContainsKey()
        throws GeneralSecurityException, IOException {
        return keyStoreCreator.getKeyStore().containsAlias(keyAlias);
    }

    /**
     * The key is raw random bytes. The algorithm name passed in only labels the SecretKeySpec, so
     * every subclass gets a 32-byte key.
     */
    private byte[] createRandomKey() {
        byte[] rawSecretKey = new byte[KEY_SIZE_256_BIT];
        secureRandom.nextBytes(rawSecretKey);
        return rawSecretKey;
    }
}
