package com.soltatra.kernel.ext.security.fips;

import com.sun.net.ssl.internal.ssl.Provider;

/**
 * Settings of the FIPS crypto configuration.
 */
public class TeFipsConstants {

    /**
     * Whether an agent has its certificates signed by the console automatically, over the sideband service.
     */
    public static final boolean USE_AUTOMATIC_CERTIFICATE_SIGNING =
        Boolean.parseBoolean(System.getProperty("tw.te.crypto.useAutomaticCertificateSigning", "true"));

    /**
     * @return whether JSSE runs in FIPS mode.
     */
    public static boolean isFipsJsseEnabled() {
        return Provider.isFIPS();
    }
}
