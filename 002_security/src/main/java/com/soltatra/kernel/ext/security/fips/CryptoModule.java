package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.SecretKeyEncryptor;

/**
 * Classes implementing CryptoModule are responsible for performing cryptographic operations
 * for the Tripwire Enterprise server
 */
public interface CryptoModule extends SecretKeyEncryptor {

}
