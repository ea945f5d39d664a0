package com.soltatra.cypher;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Implemented by classes that use the Bouncy Castle FIPS provider ("BCFIPS"). The provider is
 * registered with {@link Security}, so that its algorithms and "BCFKS" stores can be had by name.
 */
public interface BouncyCastleFipsProviderEnabled {

    Provider BOUNCY_CASTLE_FIPS_PROVIDER = registered(new BouncyCastleFipsProvider());

    private static Provider registered(Provider provider) {
        Security.addProvider(provider);
        return Security.getProvider(provider.getName());
    }
}
