package com.soltatra.cypher;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Creates the keys and certificates that a key store is expected to hold.
 */
public interface CertificatesCreator {

    /**
     * @return true if certificates were created, and the key store needs saving.
     */
    boolean createCertsInKeyStore() throws GeneralSecurityException, IOException;

    boolean keyStoreContainsCerts() throws GeneralSecurityException, IOException;
}
