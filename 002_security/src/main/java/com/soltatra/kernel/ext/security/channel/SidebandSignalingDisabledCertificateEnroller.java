/*
 * Implements CertificateEnroller by refusing to sign, so certificate enrollment stops with
 * SidebandServletException carrying a fixed message. Both sign overloads throw the same way,
 * whether they receive a parsed request or raw bytes.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.CertificateEnroller;
import com.soltatra.kernel.ext.security.channel.exception.SidebandServletException;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class SidebandSignalingDisabledCertificateEnroller implements CertificateEnroller
{
    /**
     * Package-private, so both overloads and other code in this package share one message text.
     */
    static final String SIDEBAND_SIGNALING_DISABLED_ERROR = "Automatic agent registration using sideband certificate signing has been disabled. " + "Please manually create a key store for this agent or re-enable sideband certificate singing.";

    @Override
    public X509Certificate[] sign( PKCS10CertificationRequest csr ) throws GeneralSecurityException
    {
        throw new SidebandServletException( SIDEBAND_SIGNALING_DISABLED_ERROR );
    }

    public X509Certificate[] sign( byte[] csr ) throws GeneralSecurityException
    {
        throw new SidebandServletException( SIDEBAND_SIGNALING_DISABLED_ERROR );
    }
}
