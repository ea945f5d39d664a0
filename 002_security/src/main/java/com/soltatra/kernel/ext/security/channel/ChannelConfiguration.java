/*
 * Reads channel settings from one Properties object, which load fetches from BootstrapAdmin and
 * caches. Every getter goes through getValue.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;
import com.soltatra.kernel.ext.security.crypto.MisconfiguredError;

import java.util.Properties;

/**
 * The settings of the secure channel, read from the configuration of this install.
 */
public class ChannelConfiguration {

    public static final String SERVICES_PASSPHRASE_PROPERTY = "tw.services.passphrase";
    public static final String KEY_SIZE_PROPERTY = "tw.channel.keysize";
    public static final int DEFAULT_RSA_KEY_SIZE = 2048;

    private static Properties sm_config;

    /**
     * Must run before any getter, because the getters read sm_config directly. Later calls keep
     * the first Properties.
     */
    public static synchronized void load() {
        if (sm_config == null) {
            sm_config = BootstrapAdmin.getConfig();
        }
    }

    public static synchronized String getValue(String name, String defaultValue) {
        return sm_config.getProperty(name, defaultValue);
    }

    public static int getValueAsInt(String name, int defaultValue) {
        String value = getValue(name, null);
        // Whitespace is trimmed before parsing, so " 4096 " gives 4096. A missing property gives
        // the default, and a non-numeric value throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * @return the services passphrase, the secret that the console and its agents share.
     */
    public static String getServicesPassphrase() {
        String passphrase = getValue(SERVICES_PASSPHRASE_PROPERTY, null);
        if (passphrase == null) {
            // No default exists: a missing passphrase is a configuration error, raised as
            // MisconfiguredError.
            throw new MisconfiguredError("The services passphrase is not configured: set " + SERVICES_PASSPHRASE_PROPERTY);
        }
        return passphrase;
    }

    public static int getRsaKeySize() {
        return getValueAsInt(KEY_SIZE_PROPERTY, DEFAULT_RSA_KEY_SIZE);
    }
}
