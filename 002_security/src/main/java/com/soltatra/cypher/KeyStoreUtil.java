package com.soltatra.cypher;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.SecretKey;

/**
 * Key store helpers.
 */
public class KeyStoreUtil {

    public static KeyStore createEmptyKeyStore(String type, String provider) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(type, provider);
        keyStore.load(null, null);
        return keyStore;
    }

    /**
     * Copies the certificates at the aliases as trusted certificates; the certificate of a key entry
     * is copied too. Aliases that the source lacks are skipped.
     */
    public static void copyCerts(KeyStore from, KeyStore to, String... aliases) throws GeneralSecurityException {
        for (String alias : aliases) {
            if (from.containsAlias(alias)) {
                to.setCertificateEntry(alias, from.getCertificate(alias));
            }
        }
    }

    /**
     * Copies the key entries at the aliases with their chains. Aliases that the source lacks are skipped.
     */
    public static void copyPairs(KeyStore from, char[] fromPassword, KeyStore to, char[] toPassword, String... aliases)
            throws GeneralSecurityException {
        for (String alias : aliases) {
            if (from.isKeyEntry(alias)) {
                to.setKeyEntry(alias, from.getKey(alias, fromPassword), toPassword, from.getCertificateChain(alias));
            }
        }
    }

    public static SecretKey getSecretKey(KeyStore keyStore, char[] password, String alias) throws GeneralSecurityException {
        return (SecretKey) keyStore.getKey(alias, password);
    }

    public static void setSecretKey(KeyStore keyStore, char[] password, String alias, Key key) throws GeneralSecurityException {
        keyStore.setKeyEntry(alias, key, password, null);
    }
}
