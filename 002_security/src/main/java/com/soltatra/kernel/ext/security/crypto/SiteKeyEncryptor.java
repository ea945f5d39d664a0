package com.soltatra.kernel.ext.security.crypto;

import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;

import java.security.AccessController;
import java.security.SecurityPermission;

/**
 * Facade to use the site key and hide the details of how it is stored and retrieved.
 */
public class SiteKeyEncryptor {

    // When set, decode returns an empty array without using the site key.
    static boolean sm_skipDecryption = false;

    /**
     * Use the backend's crypto service to encrypt a given plain text message.
     *
     * @param plaintext Plain text to encode with the site key.
     * @return Cipher text as a byte array that's secured by the site key.
     */
    public static byte[] encode(final byte[] plaintext) {
        assert plaintext != null;
        // This should be the permission name for encoding a value using the site key.
        AccessController.checkPermission(new SecurityPermission("tripwire.sitekey.encode"));
        // Any exception from building or using the module is rethrown as MisconfiguredError, with
        // the original as its cause.
        try {
            return CypherModuleAdapter.getCryptoModule().encrypt(plaintext);
        } catch (Exception e) {
            throw new MisconfiguredError("Unable to encode using site key.", e);
        }
    }

    /**
     * Use the backend's crypto service to decode a given cipher text message.
     *
     * @param ciphertext Cipher text to decode using site key.
     * @return Clear text as a byte array decoded using the site key.
     */
    public static byte[] decode(final byte[] ciphertext) {
        // The flag is tested before the null assertion and the permission check, so while it is
        // set no permission is checked.
        if (sm_skipDecryption) {
            return new byte[0];
        }
        assert ciphertext != null;

        // An empty input is returned as is. It needs no decode permission and never reaches the
        // crypto module.
        if (ciphertext.length == 0) {
            return ciphertext;
        } else {
            // This should be the permission name for decoding a value using the site key.
            AccessController.checkPermission(new SecurityPermission("tripwire.sitekey.decode"));

            try {
                return CypherModuleAdapter.getCryptoModule().decrypt(ciphertext);
            } catch (Exception e) {
                throw new MisconfiguredError("Unable to decode using site key.", e);
            }
        }
    }

    // Decodes without throwing; returns an empty string for null input or on failure.
    public static String safeDecode(byte[] data, String encoding) {
        // A null input gives the same empty string as a decode failure or an unsupported encoding,
        // so callers cannot tell these cases apart.
        if (data == null) {
            return "";
        }

        try {
            return new String(SiteKeyEncryptor.decode(data), encoding);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

}
