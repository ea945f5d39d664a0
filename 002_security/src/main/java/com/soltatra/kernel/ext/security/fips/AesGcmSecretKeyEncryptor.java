/*
 * Encrypts and decrypts byte arrays with AES-GCM through the provider named by the implemented
 * interface, using the key under the encryption alias. The constructor ensures that key exists
 * before any call. Each encryption draws a fresh random IV and returns IV followed by cipher text,
 * and decryption splits that layout apart with the same IV length.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.cypher.SecretKeyCreator;
import com.soltatra.cypher.SecretKeyEncryptor;
import com.soltatra.kernel.ext.security.crypto.EncryptionSecretKeyCreator;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts/decrypts plaintext using AES in GCM mode through the Bouncy Castle FIPS provider.
 * A random initialization vector is generated per encryption and prepended to the cipher text.
 */
public class AesGcmSecretKeyEncryptor
    implements SecretKeyEncryptor, BouncyCastleFipsProviderEnabled {

    /**
     * NoPadding adds no block padding; a new Cipher is built from this on every call.
     */
    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";

    private final KeyStoreCreator keyStoreCreator;

    /**
     * Used only for IV generation; encrypt is synchronized, so calls to it are serialized.
     */
    private final SecureRandom secureRandom;

    public AesGcmSecretKeyEncryptor(KeyStoreCreator keyStoreCreator) {
        this.keyStoreCreator = keyStoreCreator;
        secureRandom = new SecureRandom();
        // Runs after keyStoreCreator is set; a key creation failure makes the constructor throw.
        ensureEncryptionKeysCreated(keyStoreCreator);
    }

    @Override
    public synchronized byte[] encrypt(byte[] plainText) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER);
            // The IV length is the cipher's block size, 16 bytes for AES, and decrypt reads back
            // the same length.
            byte[] initializationVector = new byte[cipher.getBlockSize()];
            secureRandom.nextBytes(initializationVector);
            IvParameterSpec iv = new IvParameterSpec(initializationVector);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(EncryptionSecretKeyCreator.SECRET_KEY_ALIAS), iv);
            byte[] cipherText = cipher.doFinal(plainText);
            // Layout is IV then cipher text, so with a 16-byte IV the cipher text starts at offset
            // 16.
            return prependInitializationVectorToCipherText(initializationVector, cipherText);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized byte[] decrypt(byte[] initializationVectorPlusCipherText) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER);
            int initializationVectorLength = cipher.getBlockSize();
            byte[] initializationVector =
                getInitializationVector(initializationVectorPlusCipherText,
                    initializationVectorLength);
            IvParameterSpec iv = new IvParameterSpec(initializationVector);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(EncryptionSecretKeyCreator.SECRET_KEY_ALIAS), iv);
            byte[] cipherText =
                getRawCipherText(initializationVectorPlusCipherText, initializationVectorLength);
            // doFinal checks the GCM authentication tag and throws if the bytes or IV were
            // altered, surfacing as a RuntimeException.
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks the key up in the keystore, unlocked with the keystore password, on every encrypt and
     * decrypt.
     */
    private Key getSecretKey(String alias) {
        try {
            return KeyStoreUtil.getSecretKey(keyStoreCreator.getKeyStore(),
                keyStoreCreator.getKeyStorePassword(), alias);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the AES key only when its alias is absent, so an existing key is kept.
     */
    private void ensureEncryptionKeysCreated(KeyStoreCreator keyStoreCreator) {
        SecretKeyCreator encryptionKeyCreator = new EncryptionSecretKeyCreator(keyStoreCreator);

        try {
            encryptionKeyCreator.createKeyInKeyStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] prependInitializationVectorToCipherText(byte[] initializationVector,
        byte[] cipherText) {
        // A 16-byte IV and 26-byte cipher text give 42 bytes.
        byte[] initializationVectorPlusCipherText = new byte[initializationVector.length + cipherText.length];

        System.arraycopy(initializationVector, 0, initializationVectorPlusCipherText, 0,
            initializationVector.length);
        System.arraycopy(cipherText, 0, initializationVectorPlusCipherText, initializationVector.length,
            cipherText.length);

        return initializationVectorPlusCipherText;
    }

    private byte[] getInitializationVector(byte[] initializationVectorPlusCipherText,
        int initializationVectorLength) {
        // Input shorter than the IV length makes arraycopy throw, which decrypt wraps.
        byte[] initializationVector = new byte[initializationVectorLength];
        System.arraycopy(initializationVectorPlusCipherText, 0, initializationVector, 0,
            initializationVector.length);
        return initializationVector;
    }

    private byte[] getRawCipherText(byte[] initializationVectorPlusCipherText,
        int initializationVectorLength) {
        // For 42 input bytes and a 16-byte IV, 26 bytes are copied from offset 16.
        byte[] cipherText =
            new byte[initializationVectorPlusCipherText.length - initializationVectorLength];
        System.arraycopy(initializationVectorPlusCipherText, initializationVectorLength, cipherText,
            0, cipherText.length);
        return cipherText;
    }
}
