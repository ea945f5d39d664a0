/*
 * Creates the key pairs and certificates for an RMI channel and stores them in a key store. The
 * host CA gets an RSA key and a throwaway self-signed certificate, which is used only to build a
 * certificate signing request. That request carries CA extensions and a challenge password and is
 * signed remotely through the certificate enroller. The ECDSA client and server certificates are
 * then signed locally with the host CA's private key and chained under it. Because of that,
 * createRmiHostCa must have stored its entry before either ECDSA method runs, since both read the
 * host CA alias.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateEnroller;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.CertificatesCreator;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.password.PasswordHash;
import com.soltatra.cypher.password.PasswordHasher;
import com.soltatra.space.kernel.SpaceKernelConfig;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Implementation of {@link CertificatesCreator} interface
 * that generates RMI certificates.
 * 
 */
abstract class AbstractRmiCertificatesCreator implements CertificatesCreator, BouncyCastleFipsProviderEnabled {

	/**
	 * Passed as the path length to CertificateUtils.addCaExtensions when the host CA request is
	 * built.
	 */
	public static final int RMI_HOST_CA_MAX_PATH_LENGTH = 1;
	/**
	 * Aliases that keyStoreContainsCerts requires; MASTER is checked for but never generated by
	 * this class.
	 */
	public static final SpaceKeyPairId[] EXPECTED_CERTIFICATES =
		{SpaceKeyPairId.MASTER,
		SpaceKeyPairId.RMI_HOSTCA,
		SpaceKeyPairId.RMI_CLIENT_ECDSA,
		SpaceKeyPairId.RMI_SERVER_ECDSA
	};
	
	/**
	 * Signs the host CA request; only signCsr uses it.
	 */
	protected final CertificateEnroller certificateEnroller;
	/**
	 * Key store and password are taken from the KeyStoreCreator once, in the constructor, and
	 * subclasses pass them to the create methods.
	 */
	protected final KeyStore keyStore;
	protected final char[] keyStorePassword;

	/**
	 * Applies only to the RSA host CA key; the EC keys use the provider's default parameters.
	 */
	private final int keySizeInBits;
	private final KeyStoreCreator keyStoreCreator;
	/**
	 * Turns a CSR's public key into the challenge password, so the password differs for every
	 * generated key.
	 */
	private final PasswordHasher<PublicKey> passwordHasher;
        /**
         * Handed to getPrincipal for every subject and issuer name, so all certificates made by
         * one instance share this host name.
         */
        private final String commonName;
        
	/**
	 * Construct a new instance.
	 * 
	 * @param keySizeInBits the size of the generated RSA keys
	 * @param certificateEnroller the channel to other processes for certificate signing
	 * @param keyStoreCreator for storing the generated keys and certificates
	 * @param passwordHasher an implementation of the <code>PasswordHasher</code> to generate the challenge password.
         * @throws IOException
         * @throws GeneralSecurityException
	 */
	AbstractRmiCertificatesCreator(
		int keySizeInBits, 
		CertificateEnroller certificateEnroller, 
		KeyStoreCreator keyStoreCreator,
		PasswordHasher<PublicKey> passwordHasher) 
		throws IOException, GeneralSecurityException {
            // Uses the local fully qualified domain name from the kernel configuration as the
            // common name.
            this(keySizeInBits, certificateEnroller, keyStoreCreator, passwordHasher,
                    SpaceKernelConfig.getInstance().getLocalFqdn());
        }
        
        /**
	 * Construct a new instance.
	 * 
	 * @param keySizeInBits the size of the generated RSA keys
	 * @param certificateEnroller the channel to other processes for certificate signing
	 * @param keyStoreCreator for storing the generated keys and certificates
	 * @param passwordHasher an implementation of the <code>PasswordHasher</code> to generate the challenge password.
         * @param commonName to use for generated certs
         * @throws IOException
         * @throws GeneralSecurityException
	 */
	AbstractRmiCertificatesCreator(
		int keySizeInBits, 
		CertificateEnroller certificateEnroller, 
		KeyStoreCreator keyStoreCreator,
		PasswordHasher<PublicKey> passwordHasher,
                String commonName) 
		throws IOException, GeneralSecurityException {
		this.keySizeInBits = keySizeInBits;
		this.certificateEnroller = certificateEnroller;
		this.keyStoreCreator = keyStoreCreator;
		this.passwordHasher = passwordHasher;
		this.keyStore = keyStoreCreator.getKeyStore();
		this.keyStorePassword = keyStoreCreator.getKeyStorePassword();
                this.commonName = commonName;
	}

	/**
	 * Returns false at the first missing alias, so a partly filled store counts as having no
	 * certificates and true needs all four aliases.
	 */
	public boolean keyStoreContainsCerts() throws GeneralSecurityException, IOException {
		for (SpaceKeyPairId id : EXPECTED_CERTIFICATES) {
			if (!keyStoreCreator.getKeyStore().containsAlias(id.getAlias())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Generates and signs a new RMI HostCA certificate and puts it
	 * and associated private key the local private key store.
	 */
	protected void createRmiHostCa(KeyStore ks, char[] ksPass) throws Exception {
		// Every step below throws rather than returning a status, so a failure leaves no host CA
		// entry in the store.
		CertificateUtils.logCertificateCreation(SpaceKeyPairId.RMI_HOSTCA.getPrincipal(commonName));
		KeyPair kp = createRsaKey();
		// The self-signed certificate only carries the subject and public key into the CSR; it is
		// not the certificate that gets stored.
		X509Certificate cert = CertificateUtils.createSelfSignedCertificate(kp, SpaceKeyPairId.RMI_HOSTCA.getPrincipal(commonName));
		PKCS10CertificationRequest csr = createRmiHostCaCsr(cert, kp.getPrivate());
		// The chain from the enroller, not the self-signed certificate, becomes the chain stored
		// under the host CA alias.
		Certificate[] chain = signCsr(csr);
		CertificateUtils.addToKeyStore(SpaceKeyPairId.RMI_HOSTCA.getAlias(), kp, chain, ks, ksPass);
	}
	
	/**
	 * Overridable hook; by default it hands the request to the enroller and returns whatever chain
	 * it gives back.
	 */
	protected X509Certificate[] signCsr(PKCS10CertificationRequest csr) throws Exception {
		return certificateEnroller.sign(csr);
	}
	
	protected void createRmiServerEcdsa(KeyStore ks, char[] ksPass) throws GeneralSecurityException, OperatorCreationException, IOException {
		CertificateUtils.logCertificateCreation(SpaceKeyPairId.RMI_SERVER_ECDSA.getPrincipal(commonName));
		// A new EC key is made on each call, so calling this again replaces the server key stored
		// under the alias.
		KeyPair kp = createEcdsaKey();
		Certificate[] cert = createRmiServerCertificate(kp, ks, ksPass, SpaceKeyPairId.RMI_SERVER_ECDSA);
		CertificateUtils.addToKeyStore(SpaceKeyPairId.RMI_SERVER_ECDSA.getAlias(), kp, cert, ks, ksPass);
	}
	
	protected void createRmiClientEcdsa(KeyStore ks, char[] ksPass) throws GeneralSecurityException, OperatorCreationException, IOException {
		CertificateUtils.logCertificateCreation(SpaceKeyPairId.RMI_CLIENT_ECDSA.getPrincipal(commonName));
		// Same flow as the server method; only the certificate builder differs, marking the
		// certificate for client authentication.
		KeyPair kp = createEcdsaKey();
		Certificate[] cert = createRmiClientCertificate(kp, ks, ksPass, SpaceKeyPairId.RMI_CLIENT_ECDSA);
		CertificateUtils.addToKeyStore(SpaceKeyPairId.RMI_CLIENT_ECDSA.getAlias(), kp, cert, ks, ksPass);
	}
	
	private Certificate[] createRmiServerCertificate(KeyPair kp, KeyStore ks, char[] ksPass, SpaceKeyPairId subjectKeyPairId) 
		throws OperatorCreationException, IOException, GeneralSecurityException {
		// Validity is bounded by the host CA certificate, so the end-entity certificate cannot
		// outlive its issuer.
		Date notBefore = CertificateUtils.notBeforeWithin(ks, SpaceKeyPairId.RMI_HOSTCA.getAlias());
		Date notAfter = CertificateUtils.notAfterWithin(ks, SpaceKeyPairId.RMI_HOSTCA.getAlias());
		// The serial is derived from the public key, so it changes with every new key pair.
		BigInteger serialNumber = CertificateUtils.serialNumberFromPublicKey(kp.getPublic());
		// The issuer is the host CA principal and the subject is the given id's principal, both
		// built from the same common name.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
			SpaceKeyPairId.RMI_HOSTCA.getPrincipal(commonName),
			serialNumber,
			notBefore,
			notAfter,
			subjectKeyPairId.getPrincipal(commonName),
			kp.getPublic());
		
		CertificateUtils.addEndEntityKeyUsage(b);
		// The critical extended key usage limits this certificate to TLS server authentication.
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		// Signed with the host CA private key read from the key store under its alias, using the
		// key store password.
		Certificate signedCert = CertificateUtils.generateCertificate(b, 
				CertificateUtils.createContentSigner(ks, ksPass, SpaceKeyPairId.RMI_HOSTCA.getAlias()));
		Certificate[] issuerChain = ks.getCertificateChain(SpaceKeyPairId.RMI_HOSTCA.getAlias());
		// The result is the new certificate followed by the host CA chain, the order addToKeyStore
		// receives for the private key entry.
		return CertificateUtils.prependEndEntityCertificateToIssuerChain(signedCert, issuerChain);
	}
	
	private Certificate[] createRmiClientCertificate(KeyPair kp, KeyStore ks, char[] ksPass, SpaceKeyPairId subjectKeyPairId) 
		throws OperatorCreationException, IOException, GeneralSecurityException {
		Date notBefore = CertificateUtils.notBeforeWithin(ks, SpaceKeyPairId.RMI_HOSTCA.getAlias());
		Date notAfter = CertificateUtils.notAfterWithin(ks, SpaceKeyPairId.RMI_HOSTCA.getAlias());
		BigInteger serialNumber = CertificateUtils.serialNumberFromPublicKey(kp.getPublic());
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
			SpaceKeyPairId.RMI_HOSTCA.getPrincipal(commonName),
			serialNumber,
			notBefore,
			notAfter,
			subjectKeyPairId.getPrincipal(commonName),
			kp.getPublic());
		
		CertificateUtils.addEndEntityKeyUsage(b);
		// Differs from the server builder only here: the critical extended key usage is client
		// authentication.
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
		Certificate signedCert = CertificateUtils.generateCertificate(b, 
				CertificateUtils.createContentSigner(ks, ksPass, SpaceKeyPairId.RMI_HOSTCA.getAlias()));
		Certificate[] issuerChain = ks.getCertificateChain(SpaceKeyPairId.RMI_HOSTCA.getAlias());
		return CertificateUtils.prependEndEntityCertificateToIssuerChain(signedCert, issuerChain);
	}


	protected KeyPair createRsaKey() throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", BOUNCY_CASTLE_FIPS_PROVIDER);
		// The key size sets the RSA modulus length; for example, 2048 gives a 2048-bit modulus.
		kpg.initialize(keySizeInBits);
		return kpg.generateKeyPair();
	}

	/**
	 * The challenge password is the Base64 text of the public key's hash, stored as the PKCS#9
	 * challengePassword attribute. A signer holding the same hasher secret can recompute it from
	 * the CSR's public key.
	 */
	protected void addChallengePasswordToCsr(PKCS10CertificationRequestBuilder reqBuilder, PublicKey publicKey) throws GeneralSecurityException {
		PasswordHash hash = passwordHasher.hash(publicKey);
		DERPrintableString encodedChallengePassword = new DERPrintableString(hash.getHashAsBase64());
		reqBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, encodedChallengePassword);
	}
	
	private KeyPair createEcdsaKey() throws NoSuchAlgorithmException, NoSuchProviderException {
		// No initialize call is made, so the curve is the provider's default.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BOUNCY_CASTLE_FIPS_PROVIDER);
		return kpg.generateKeyPair();
	}
	
	private PKCS10CertificationRequest createRmiHostCaCsr(X509Certificate cert, PrivateKey privateKey) 
		throws IOException, OperatorCreationException, GeneralSecurityException {
		// Subject and public key come from the self-signed certificate, so they match the key pair
		// made in createRmiHostCa.
		PKCS10CertificationRequestBuilder reqBuilder = new JcaPKCS10CertificationRequestBuilder(
			cert.getSubjectX500Principal(), cert.getPublicKey());
		ExtensionsGenerator extGen = new ExtensionsGenerator();
		CertificateUtils.addCaExtensions(extGen, RMI_HOST_CA_MAX_PATH_LENGTH);
		// The extension request attribute asks the signer to include the CA extensions in the
		// issued certificate.
		reqBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
		addChallengePasswordToCsr(reqBuilder, cert.getPublicKey());
		// The request is signed with the host CA's own private key, which proves possession of the
		// key being certified.
		return reqBuilder.build(CertificateUtils.createContentSigner(privateKey));
	}

}
