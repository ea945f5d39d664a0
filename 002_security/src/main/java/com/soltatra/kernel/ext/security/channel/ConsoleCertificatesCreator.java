/*
 * Builds the console's certificates in its key store. When any are missing, createCertsInKeyStore
 * first adds a self-signed RSA MASTER entry, if none exists. It then creates the RMI host CA and
 * the RMI client and server ECDSA entries through the superclass. The enroller handed to the
 * superclass signs requests with the MASTER certificate and key, which it reads back from the same
 * KeyStoreCreator. So MASTER must be in that store before any sign call, which is why createMaster
 * comes first.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.CertificateEnroller;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.password.PublicKeyPbkdf2WithHmacSha256PasswordHasher;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Creates the console's certificates: MASTER, the self-signed root, and the RMI host CA that MASTER
 * signs, which in turn signs the RMI client and server certificates.
 */
public class ConsoleCertificatesCreator extends AbstractRmiCertificatesCreator {

    /**
     * The passphrase is turned into a PBKDF2 hasher for the superclass; a null passphrase fails
     * here on toCharArray.
     */
    public ConsoleCertificatesCreator(int keySize, KeyStoreCreator keyStoreCreator, String servicesPassphrase)
            throws IOException, GeneralSecurityException {
        super(keySize, new MasterCertificateEnroller(keyStoreCreator), keyStoreCreator,
            new PublicKeyPbkdf2WithHmacSha256PasswordHasher(servicesPassphrase.toCharArray()));
    }

    @Override
    public boolean createCertsInKeyStore() throws GeneralSecurityException, IOException {
        // Returning false tells the caller there is nothing new to save.
        if (keyStoreContainsCerts()) {
            return false;
        }
        try {
            // An existing MASTER is kept. A rerun after a partial failure then reuses the same
            // root instead of replacing the key that earlier certificates were signed with.
            if (!keyStore.containsAlias(SpaceKeyPairId.MASTER.getAlias())) {
                createMaster();
            }
            // The host CA comes before the client and server entries, which the class comment says
            // it signs.
            createRmiHostCa(keyStore, keyStorePassword);
            createRmiClientEcdsa(keyStore, keyStorePassword);
            createRmiServerEcdsa(keyStore, keyStorePassword);
        } catch (Exception e) {
            // Any failure is wrapped as a KeyStoreException. Entries already added before the
            // failure stay in the in-memory store.
            throw new KeyStoreException("Error creating console certificates.", e);
        }
        return true;
    }

    private void createMaster() throws Exception {
        CertificateUtils.logCertificateCreation(SpaceKeyPairId.MASTER.getPrincipal());
        KeyPair kp = createRsaKey();
        // Subject and issuer are both the MASTER principal; the chain stored below has this one
        // certificate.
        X509Certificate cert = CertificateUtils.createSelfSignedCertificate(kp, SpaceKeyPairId.MASTER.getPrincipal());
        CertificateUtils.addToKeyStore(SpaceKeyPairId.MASTER.getAlias(), kp, new Certificate[] {cert}, keyStore, keyStorePassword);
    }

    /**
     * Signs certificate signing requests with the console's MASTER key, with the extensions that they ask for.
     */
    static class MasterCertificateEnroller implements CertificateEnroller {

        /**
         * The store is fetched on every sign call rather than cached, so a MASTER added after
         * construction is seen.
         */
        private final KeyStoreCreator keyStoreCreator;

        MasterCertificateEnroller(KeyStoreCreator keyStoreCreator) {
            this.keyStoreCreator = keyStoreCreator;
        }

        @Override
        public X509Certificate[] sign(PKCS10CertificationRequest csr) throws GeneralSecurityException {
            try {
                KeyStore ks = keyStoreCreator.getKeyStore();
                String master = SpaceKeyPairId.MASTER.getAlias();
                X509Certificate masterCert = (X509Certificate) ks.getCertificate(master);
                JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(csr);
                // The issuer comes from the MASTER certificate, and the serial number is derived
                // from the requested public key. The validity is kept within MASTER's own, while
                // the subject and key are taken from the request.
                JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(masterCert,
                    CertificateUtils.serialNumberFromPublicKey(request.getPublicKey()),
                    CertificateUtils.notBeforeWithin(ks, master), CertificateUtils.notAfterWithin(ks, master),
                    csr.getSubject(), request.getPublicKey());
                // Each extension asked for in a PKCS#9 extensionRequest attribute is copied as is.
                // A request without that attribute gets no extensions here.
                for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                    Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
                    for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                        b.addExtension(extensions.getExtension(oid));
                    }
                }
                X509Certificate cert = CertificateUtils.generateCertificate(b,
                    CertificateUtils.createContentSigner(ks, keyStoreCreator.getKeyStorePassword(), master));
                // A two-element chain, the new certificate then MASTER, end entity first as
                // CertificateEnroller requires.
                return new X509Certificate[] {cert, masterCert};
            } catch (GeneralSecurityException e) {
                // Security exceptions pass through unchanged; anything else is wrapped with the
                // request's subject in the message.
                throw e;
            } catch (Exception e) {
                throw new GeneralSecurityException("Unable to sign " + csr.getSubject(), e);
            }
        }
    }
}
