/*
 * Puts the web server's RSA key and certificate chain into the key store held by the parent
 * creator, but only when the TOMCAT alias is not yet present. A throwaway self-signed certificate
 * supplies the subject and public key for a CSR. The CSR asks for end-entity key usage, a critical
 * server-auth extended key usage and a challenge password. It is signed by the inherited signCsr,
 * and the resulting chain is stored with the private key under the TOMCAT alias.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.CertificateEnroller;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.password.PublicKeyPbkdf2WithHmacSha256PasswordHasher;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class TomcatCertificatesCreator extends AbstractRmiCertificatesCreator {
    
    /**
     * The challenge password is handed to the hasher as a char array, so it must not be null.
     */
    public TomcatCertificatesCreator(int keySize, CertificateEnroller enroller, KeyStoreCreator creator,
            String challengePassword)
            throws IOException, GeneralSecurityException {
        super(keySize, enroller, creator, new PublicKeyPbkdf2WithHmacSha256PasswordHasher(challengePassword.toCharArray()));
    }

    @Override
    public synchronized boolean createCertsInKeyStore() throws GeneralSecurityException, IOException {
        boolean retval = false;
        if (!keyStoreContainsCerts()) {
            try {
                createWebCert();
            } catch(Exception ex) {
                throw new GeneralSecurityException("Error creating web certificate", ex);
            }
            retval = true;
        }
        return retval;
    }
    
    @Override
    public synchronized boolean keyStoreContainsCerts() throws GeneralSecurityException, IOException {
        // Only the TOMCAT alias, "tomcat", is checked, so an entry under that alias counts as
        // complete.
        return keyStore.containsAlias(SpaceKeyPairId.TOMCAT.getAlias());
    }
    
    private void createWebCert() throws Exception {
        CertificateUtils.logCertificateCreation(SpaceKeyPairId.TOMCAT.getPrincipal());
        KeyPair kp = createRsaKey();
        // The self-signed certificate is never stored; it only carries the subject and public key
        // into the CSR builder.
        X509Certificate cert = CertificateUtils.createSelfSignedCertificate(kp, SpaceKeyPairId.TOMCAT.getPrincipal());
        PKCS10CertificationRequest csr = createWebCertCsr(cert, kp.getPrivate());
        // The chain returned by the inherited signer is what gets stored beside the private key.
        Certificate[] chain = signCsr(csr);
        CertificateUtils.addToKeyStore(SpaceKeyPairId.TOMCAT.getAlias(), kp, chain, keyStore, keyStorePassword);
    }
    
    private PKCS10CertificationRequest createWebCertCsr(X509Certificate cert, PrivateKey privateKey) throws IOException, OperatorCreationException, GeneralSecurityException {
        PKCS10CertificationRequestBuilder reqBuilder = new JcaPKCS10CertificationRequestBuilder(cert.getSubjectX500Principal(), cert.getPublicKey());
        
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        CertificateUtils.addEndEntityKeyUsage(extGen);
        // Marking the extended key usage critical limits the issued certificate to TLS server
        // authentication.
        extGen.addExtension(Extension.extendedKeyUsage, true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        // The extensions travel inside the PKCS#9 extension-request attribute, the standard way a
        // CSR asks the signer to include them.
        reqBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                extGen.generate());
        
        // The inherited helper derives the challenge value from the configured hasher and this
        // public key.
        addChallengePasswordToCsr(reqBuilder, cert.getPublicKey());
        
        // Signing the request with the matching private key proves possession of the key pair.
        return reqBuilder.build(CertificateUtils.createContentSigner(privateKey));
    }
}
