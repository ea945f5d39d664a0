package com.soltatra.cypher;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Gives access to a key store, its password, and saves it.
 */
public interface KeyStoreCreator {

    KeyStore getKeyStore() throws GeneralSecurityException, IOException;

    char[] getKeyStorePassword() throws GeneralSecurityException, IOException;

    void save() throws GeneralSecurityException, IOException;
}
