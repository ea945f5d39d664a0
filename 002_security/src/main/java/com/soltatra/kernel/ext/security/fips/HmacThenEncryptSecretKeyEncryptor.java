package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.cypher.SecretKeyCreator;
import com.soltatra.cypher.SecretKeyEncryptor;
import com.soltatra.kernel.ext.security.crypto.EncryptionSecretKeyCreator;
import com.soltatra.kernel.ext.security.crypto.HmacSecretKeyCreator;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts/decrypts plaintext using AES in CBC mode, secured by an HMAC-SHA1. The HMAC of the
 * plain text is prepended to it and the result is encrypted with a zero-filled initialization
 * vector.
 */

@Deprecated
public class HmacThenEncryptSecretKeyEncryptor implements SecretKeyEncryptor {

    /**
     * PKCS5 padding always adds bytes up to the next 16-byte multiple. A 20-byte MAC plus 10 bytes
     * of plain text gives 32 bytes; 32 bytes of input give 48.
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String MAC_ALGORITHM = "HmacSHA1";

    /**
     * Both ciphers are initialised once and reused. After each doFinal a cipher returns to its
     * initialised state with the same IV.
     */
    private final Cipher encryptor;
    private final Cipher decryptor;
    private final Mac    hmacSha1;  // Need to compute the HMAC in multiple places

    private final KeyStoreCreator keyStoreCreator;

    /**
     * The keys must exist before the Mac and ciphers are initialised, because both read their keys
     * from the keystore.
     */
    public HmacThenEncryptSecretKeyEncryptor(KeyStoreCreator keyStoreCreator) {
        this.keyStoreCreator = keyStoreCreator;
        ensureEncryptionKeysCreated(keyStoreCreator);
        hmacSha1 = initializeHmacSha1();
        encryptor = initializeCipher(Cipher.ENCRYPT_MODE);
        decryptor = initializeCipher(Cipher.DECRYPT_MODE);
    }

    /**
     * Computes the MAC of the plainText and returns Encrypted(MAC + plainText).
     * @param plainText The plain text that will be encrypted.
     * @return The encrypted MAC + plainText. The resulting byte[] cannot be transformed into a
     * String using the new String(bytes) constructor, as it may not be a valid string in all the
     * available encodings.
     */
    @Override
    public synchronized byte[] encrypt(byte[] plainText) {
        return macThenEncrypt(plainText);
    }

    /**
     * Verifies and decrypts the cipherText and returns the plainText.
     * @param cipherText The cipherText to be validated and decrypted. The cipher text must be of the
     * format: Encrypted(MAC + plainText).
     * @return The decrypted, verified plainText.
     */
    @Override
    public synchronized byte[] decrypt(byte[] cipherText) {
        try {
            byte[] macAuthenticatedPlainText = decryptor.doFinal(cipherText);
            return verifyAndRemoveHmac(macAuthenticatedPlainText);
        } catch (Exception e) {
            // This exception must not explicitly say what went wrong, whether decryption or MAC
            // verification failed, so a generic exception without cause is thrown.
            throw new RuntimeException();
        }
    }

    private Mac initializeHmacSha1() {
        Mac hmacSha1;
        try {
            hmacSha1 = Mac.getInstance(MAC_ALGORITHM);
            hmacSha1.init(getSecretKey(HmacSecretKeyCreator.HMAC_KEY_ALIAS));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        return hmacSha1;
    }

    /**
     * This uses the default provider, whereas AesGcmSecretKeyEncryptor names the FIPS provider
     * explicitly.
     */
    private Cipher initializeCipher(int cipherMode) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // The IV is one zero-filled block of 16 bytes. Encryption and decryption must use the
            // same value.
            byte[] initializationVector = new byte[cipher.getBlockSize()];
            IvParameterSpec iv  = new IvParameterSpec(initializationVector);
            cipher.init(cipherMode, getSecretKey(EncryptionSecretKeyCreator.SECRET_KEY_ALIAS), iv);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        return cipher;
    }

    private Key getSecretKey(String alias) {
        try {
            return KeyStoreUtil.getSecretKey(keyStoreCreator.getKeyStore(),
                keyStoreCreator.getKeyStorePassword(), alias);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The AES alias is the same one AesGcmSecretKeyEncryptor uses, so both encryptors share one
     * AES key per keystore.
     */
    private void ensureEncryptionKeysCreated(KeyStoreCreator keyStoreCreator) {
        SecretKeyCreator encryptionKeyCreator = new EncryptionSecretKeyCreator(keyStoreCreator);
        SecretKeyCreator hmacKeyCreator = new HmacSecretKeyCreator(keyStoreCreator);

        try {
            encryptionKeyCreator.createKeyInKeyStore();
            hmacKeyCreator.createKeyInKeyStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The output is the encryption of MAC followed by plain text. The SHA-1 MAC is 20 bytes, so 10
     * bytes of plain text become 30 bytes before padding.
     */
    private byte[] macThenEncrypt(byte[] plainText) {
        // Create the MAC, prepend it, then encrypt it.
        byte[] hmac = computeHmac(plainText);
        return encrypt(hmac, plainText);
    }

    private byte[] encrypt(byte[] mac, byte[] plainText) {
        try {
            byte[] macAuthenticatedPlainText = addMac(mac, plainText);
            return encryptor.doFinal(macAuthenticatedPlainText);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] addMac(byte[] mac, byte[] plainText) {
        byte[] macAuthenticatedPlainText = new byte[mac.length + plainText.length];
        System.arraycopy(mac, 0, macAuthenticatedPlainText, 0, mac.length);
        System.arraycopy(plainText, 0, macAuthenticatedPlainText, mac.length, plainText.length);
        return macAuthenticatedPlainText;
    }

    private byte[] computeHmac(byte[] plainText) {
        try {
            byte[] mac = new byte[hmacSha1.getMacLength()];
            synchronized (hmacSha1) {  // Seems prudent to synchronize access here
                hmacSha1.update(plainText, 0, plainText.length);
                hmacSha1.doFinal(mac, 0);   // Like other methods, this automatically resets the MAC so we don't need to do it manually
            }
            return mac;
        } catch (ShortBufferException e) {
            // An exceptional condition, but wrap it in a RuntimeException
            throw new RuntimeException(e);
        }
    }

    /**
     * Input shorter than the MAC length gives a negative array size and throws. decrypt reports
     * this as the same bare exception it uses for other failures.
     */
    private byte[] verifyAndRemoveHmac(byte[] macAuthenticatedPlainText) {
        byte[] hmac = new byte[hmacSha1.getMacLength()];
        byte[] plainText = new byte[macAuthenticatedPlainText.length - hmac.length];
        System.arraycopy(macAuthenticatedPlainText, 0, hmac, 0, hmac.length);
        System.arraycopy(macAuthenticatedPlainText, hmac.length, plainText, 0, plainText.length);
        verifyMac(hmac, plainText);
        return plainText;
    }

    private void verifyMac(byte[] expected, byte[] plainText) {
        byte[] actual = computeHmac(plainText);
        // isEqual compares without stopping at the first differing byte. The detailed message is
        // dropped by decrypt, which throws a RuntimeException without message or cause.
        if (!MessageDigest.isEqual(expected, actual)) {
            throw new RuntimeException(
                    String.format("MAC verification failed. Expected %s but got %s",
                            Arrays.toString(expected),
                            Arrays.toString(actual))
            );
        }
    }

}
