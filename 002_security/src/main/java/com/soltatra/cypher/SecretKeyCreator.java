package com.soltatra.cypher;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Creates a secret key in a key store.
 */
public interface SecretKeyCreator {

    void createKeyInKeyStore() throws GeneralSecurityException, IOException;
}
