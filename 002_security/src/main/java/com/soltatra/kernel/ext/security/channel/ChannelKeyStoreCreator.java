/*
 * Keeps one process-wide BCFKS key store. getInstance opens it from the configured file, or starts
 * it empty if the file is absent, and save writes it back to the same file. The services
 * passphrase is the store password for both loading and storing.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.kernel.util.PropertyExpander;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The channel key store: a BCFKS store at tw.channel.keystore, protected by the services passphrase.
 */
public class ChannelKeyStoreCreator implements KeyStoreCreator, BouncyCastleFipsProviderEnabled {

    public static final String KEY_STORE_PROPERTY = "tw.channel.keystore";
    public static final String DEFAULT_KEY_STORE = "${tw.home}/data/security/channel.ks";

    private static ChannelKeyStoreCreator sm_instance;

    private final File file;
    private final char[] password;
    private final KeyStore keyStore;

    private ChannelKeyStoreCreator(File file, char[] password) throws GeneralSecurityException, IOException {
        this.file = file;
        this.password = password;
        keyStore = KeyStore.getInstance("BCFKS", BOUNCY_CASTLE_FIPS_PROVIDER);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password);
            }
        } else {
            // load(null, null) initializes an empty store; the file is first created by save.
            keyStore.load(null, null);
        }
    }

    public static synchronized ChannelKeyStoreCreator getInstance() throws GeneralSecurityException, IOException {
        if (sm_instance == null) {
            ChannelConfiguration.load();
            File file = new File(PropertyExpander.expandString(ChannelConfiguration.getValue(KEY_STORE_PROPERTY, DEFAULT_KEY_STORE)));
            // When the passphrase is unset, this fails with MisconfiguredError before any file is
            // opened. The instance stays null, so a later call tries again.
            sm_instance = new ChannelKeyStoreCreator(file, ChannelConfiguration.getServicesPassphrase().toCharArray());
        }
        return sm_instance;
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public char[] getKeyStorePassword() {
        // Returns the same array the store was opened with, not a copy.
        return password;
    }

    @Override
    public synchronized void save() throws GeneralSecurityException, IOException {
        // getAbsoluteFile comes first because a bare name such as channel.ks has no parent in its
        // relative form, and getParentFile would return null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }
}
