package com.soltatra.cypher;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Has a certificate signing request signed by a certificate authority.
 */
public interface CertificateEnroller {

    /**
     * @return the signed certificate's chain, end entity first.
     */
    X509Certificate[] sign(PKCS10CertificationRequest csr) throws GeneralSecurityException;
}
