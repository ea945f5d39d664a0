package com.soltatra.cypher;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Implemented by classes that use the Bouncy Castle FIPS provider ("BCFIPS"). The provider is
 * registered with {@link Security} ahead of the others, so that its algorithms and "BCFKS" stores can
 * be had by name, and so that JSSE's key agreement uses it for the curves that the JDK lacks (P-224).
 */
public interface BouncyCastleFipsProviderEnabled {

    Provider BOUNCY_CASTLE_FIPS_PROVIDER = registered(new BouncyCastleFipsProvider());

    private static Provider registered(Provider provider) {
        Security.insertProviderAt(provider, 1);
        return Security.getProvider(provider.getName());
    }
}
