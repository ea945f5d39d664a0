package com.soltatra.kernel.ext.security.fips;

import com.soltatra.kernel.util.PropertyExpander;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.ext.security.channel.ChannelKeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.RMISSLChannelFactory;

import java.io.File;

/**
 * Adapting cyphermod so IBMJSSE, FIPS dependent implementation is held in one place, while making
 * client code impl agnostic.
 */
public abstract class CypherModuleAdapter {
    /**
     * This is created lazily once and then shared. It is read and written only under the class
     * lock in getCryptoModule.
     */
    private static CryptoModule INSTANCE;

    CypherModuleAdapter() {
        validateProviders();
    }

    /**
     * Synchronized so that concurrent first calls build only one module. If creation throws,
     * INSTANCE stays null and the next call tries again.
     */
    public static synchronized CryptoModule getCryptoModule() {
        if (INSTANCE == null) {
            char[] keyStorePassword = getServicesPassphrase().toCharArray();
            File keyStoreFile = new File(getChannelKsPath());
            INSTANCE = createCryptoModule(keyStorePassword, keyStoreFile);
        }
        return INSTANCE;
    }

    /**
     * This method is used to create a CryptoModule instance backed by the channel keystore. It will
     * return <code>null</code> if either <code>storePassword</code> or <code>keyStoreFile</code>
     * are <code>null</code>.
     *
     * @param storePassword  The password used to protect the keystore integrity.
     * @param keyStoreFile   The file that contains the keystore.
     * @return              A CryptoModule instance or null.
     */
    public static CryptoModule createCryptoModule(char[] storePassword, File keyStoreFile) {
        if (keyStoreFile == null || storePassword == null) {
            return null;
        }

        try {
            // The keystore comes from ChannelKeyStoreCreator.getInstance(). Any failure is
            // rethrown unchecked, with the original as its cause.
            return CryptoModuleImpl.getInstance(ChannelKeyStoreCreator.getInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String getServicesPassphrase() {
        // The configuration is loaded before each value is read, both here and in
        // getChannelKsPath.
        ChannelConfiguration.load();
        return ChannelConfiguration.getServicesPassphrase();
    }

    private static String getChannelKsPath() {
        ChannelConfiguration.load();
        String channelKsPath = ChannelConfiguration.getValue(ChannelKeyStoreCreator.KEY_STORE_PROPERTY,
                                                             ChannelKeyStoreCreator.DEFAULT_KEY_STORE);
        // The path read from configuration, or its default, passes through PropertyExpander before
        // it is used as a file name.
        return PropertyExpander.expandString(channelKsPath);
    }

    /**
     * Intentionally does nothing.
     */
    public static void validateProviders() {

    }

    /**
     * @return true if the FIPS JSSE configuration is enabled.
     */
    public static boolean isFipsModeEnabled() {
        return TeFipsConstants.isFipsJsseEnabled();
    }

    /**
     * Random string generation is not supported here; always returns null.
     */
    public static String generateRandomString(int bytes) {
        return null;
    }

    /**
     * The TLS curve property is set first, so the RMI SSL channel check runs with the curve list
     * already in place.
     */
    public static void validateRMISetup() {
        // Configure the elliptic curves offered for TLS
        EllipticCurveSupport.setSupportedCurveStrengths();
        // check that the handshake requirements are supported
        RMISSLChannelFactory.checkInstalled();
    }
}
