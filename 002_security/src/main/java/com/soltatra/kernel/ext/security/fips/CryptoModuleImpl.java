package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.SecretKeyEncryptor;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The CryptoModuleImpl is an implementation of CryptoModule that delegates
 * to a SecretKeyEncryptor to perform individual crypto operations
 */
class CryptoModuleImpl
    implements CryptoModule {

    private final SecretKeyEncryptor secretKeyEncryptor;

    /**
     * When creating an instance of the crypto module, set up and reuse
     * all objects needed to provide cryptography requirements
     *
     * @param secretKeyEncryptor the encryptor all operations are delegated to
     */
    public CryptoModuleImpl(SecretKeyEncryptor secretKeyEncryptor) {
        this.secretKeyEncryptor = secretKeyEncryptor;
    }

    /**
     * Each call builds a new encryptor and may create the AES key. CypherModuleAdapter keeps a
     * single result.
     */
    public static CryptoModuleImpl getInstance(KeyStoreCreator keyStoreCreator) {
        return new CryptoModuleImpl(new AesGcmSecretKeyEncryptor(keyStoreCreator));
    }

    /**
     *
     * @see com.soltatra.kernel.ext.security.fips.CryptoModule#encrypt(byte[])
     */
    @Override
    public byte[] encrypt(byte[] plainText) {
        // This adds no locking of its own; the wrapped encryptor handles concurrent calls.
        return secretKeyEncryptor.encrypt(plainText);
    }

    /**
     *
     * @see com.soltatra.kernel.ext.security.fips.CryptoModule#decrypt(byte[])
     */
    @Override
    public byte[] decrypt(byte[] cipherText) {
        return secretKeyEncryptor.decrypt(cipherText);
    }

    /**
     * Only trusted-certificate entries are collected and key entries are skipped. A store with
     * none gives an empty array.
     */
    @SuppressWarnings ("unused")
    private String[] trustedCertAliases(KeyStore ks)
        throws KeyStoreException {
        List<String> trustedCertAliases = new ArrayList<String>();
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (ks.isCertificateEntry(alias))
                trustedCertAliases.add(alias);
        }
        return trustedCertAliases.toArray(new String[trustedCertAliases.size()]);
    }
}
