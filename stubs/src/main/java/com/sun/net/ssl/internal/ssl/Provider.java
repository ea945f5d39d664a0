/*
 * Stand-in for JDK 8's com.sun.net.ssl.internal.ssl.Provider, which JDK 17 no longer has; only its
 * isFIPS() is called. As JDK 8's FIPS mode was set up, JSSE is in FIPS mode when a security provider
 * entry of the JVM's security properties configures SunJSSE (by this class's name or "SunJSSE") with
 * a crypto provider, as in "security.provider.4=SunJSSE SunPKCS11-NSS".
 */
package com.sun.net.ssl.internal.ssl;

import java.security.Security;

public final class Provider {

    /**
     * This class cannot be instantiated, unlike JDK 8's, whose constructors are public.
     */
    private Provider() {
    }

    public static boolean isFIPS() {
        for (int i = 1; Security.getProperty("security.provider." + i) != null; i++) {
            String[] entry = Security.getProperty("security.provider." + i).trim().split("\\s+");
            if (entry.length > 1 && (entry[0].equals(Provider.class.getName()) || entry[0].equals("SunJSSE"))) {
                return true;
            }
        }
        return false;
    }
}
