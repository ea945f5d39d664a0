package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.CertificateEnroller;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.password.PublicKeyPbkdf2WithHmacSha256PasswordHasher;
import com.soltatra.space.kernel.SpaceKernelConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

/**
 * Implementation of {@link CertificatesCreator} interface
 * that generates RMI certificates.
 * 
 */
public class AgentCertificatesCreator extends AbstractRmiCertificatesCreator {

    /**
     * Construct a new instance.
     * 
     * @param keySizeInBits the size of the generated RSA keys
     * @param certificateEnroller the channel to other processes for certificate signing
     * @param keyStoreCreator for storing the generated keys and certificates
     * @param challengePassword used in the generated Certificate Signing Requests
     * @throws IOException 
     * @throws GeneralSecurityException 
     */
	public AgentCertificatesCreator(
			int keySizeInBits, 
			CertificateEnroller certificateEnroller, 
			KeyStoreCreator keyStoreCreator,
			String challengePassword) throws IOException, GeneralSecurityException {
		this(keySizeInBits, certificateEnroller, keyStoreCreator, challengePassword,
                        SpaceKernelConfig.getInstance().getLocalFqdn());
	}
	
	public AgentCertificatesCreator(
			int keySizeInBits, 
			CertificateEnroller certificateEnroller, 
			KeyStoreCreator keyStoreCreator,
			String challengePassword,
                        String commonName) throws IOException, GeneralSecurityException {
		// challengePassword must not be null, since toCharArray is called on it.
		super(keySizeInBits, certificateEnroller, keyStoreCreator, 
				new PublicKeyPbkdf2WithHmacSha256PasswordHasher(challengePassword.toCharArray()), commonName);
	}

	@Override
	public boolean createCertsInKeyStore() throws GeneralSecurityException,
			IOException {
		// Returns false when all expected aliases already exist. Returns true only after every
		// entry has been created.
		boolean createdCerts = false;
		if (!keyStoreContainsCerts()) {
			try {
				// The host CA comes first because the master import and both ECDSA certificates
				// read its entry.
				createRmiHostCa(keyStore, keyStorePassword);
				importMasterCa();
				createRmiClientEcdsa(keyStore, keyStorePassword);
				createRmiServerEcdsa(keyStore, keyStorePassword);
				createdCerts = true;
			} catch (Exception e) {
				throw new KeyStoreException("Error creating agent certificates.", e);
			}
		}
		return createdCerts;
	}

	private void importMasterCa() throws KeyStoreException {
		// getCertificateChain returns null when the alias is missing. The last chain element
		// becomes the trusted MASTER entry.
		Certificate[] rmiHostCaChain = keyStore.getCertificateChain(SpaceKeyPairId.RMI_HOSTCA.getAlias());
		Certificate masterCa = rmiHostCaChain[rmiHostCaChain.length-1];
		keyStore.setCertificateEntry(SpaceKeyPairId.MASTER.getAlias(), masterCa);
	}

}
