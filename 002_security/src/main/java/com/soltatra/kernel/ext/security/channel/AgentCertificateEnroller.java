/*
 * Gets a CSR signed by POSTing it to a "/sideband" URL on the server host and reading back a PEM
 * certificate chain. The request body is a single form field named csr holding the URL-encoded
 * PEM. The Authorization header carries the Base64 SHA-256 digest of the services passphrase
 * joined with that encoded CSR. A system property turns on HTTPS. Over HTTPS the socket factory
 * allows a single anonymous cipher suite and, optionally, a configured protocol list.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.AbstractCertificateEnroller;
import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.ConfigurableCipherSuiteSocketFactory;
import com.soltatra.cypher.ConfigurableProtocolsSocketFactory;
import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.ext.security.channel.exception.ConnectExceptionWithUrlInfo;
import com.soltatra.kernel.ext.security.channel.exception.SidebandServletException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/**
 * A certificate enroller that signs the agent's public key
 * by making a sideband connection back to the TE server.
 */
public class AgentCertificateEnroller extends AbstractCertificateEnroller implements BouncyCastleFipsProviderEnabled {

	/**
	 * Splits on commas and strips the spaces next to them; for example, "TLSv1.2 , TLSv1.3" gives
	 * "TLSv1.2" and "TLSv1.3". Spaces at either end of the whole string are kept.
	 */
	private static final String SPLIT_ON_COMMA_SURROUNDED_BY_WHITE_SPACE = "\\s*,\\s*";
	
	/**
	 * Null when the property is unset, and then no protocol restriction is applied.
	 */
	static final String SIDEBAND_SERVLET_PROTOCOLS =
		System.getProperty("tw.tomcat.protocols", null);

	static final String SIDEBAND_SERVLET_HTTPS_CONTEXT =
		System.getProperty("tw.tomcat.context", "TLS");
	
	/**
	 * Chosen by getSidebandUrlPort according to the HTTPS switch; each port can be overridden with
	 * its system property.
	 */
	static final Integer SIDEBAND_SERVLET_HTTPS_PORT =
		Integer.getInteger("webserver.https.port", 443);

	static final Integer SIDEBAND_SERVLET_HTTP_PORT =
		Integer.getInteger("webserver.http.port", 8080);
	
	/**
	 * Used when the server answers successfully but the PEM body decodes to no certificates.
	 */
	private static final String NO_CERTIFICATE_CHAIN_MESSAGE =
		"While requesting that this agent's certificate be signed, TE Console reported no error, "
			+ "but did not return a signed certificate. The TE Console may require configuration or "
			+ "the specified host and port may be incorrect.";

	static final String ANONYMOUS_CIPHER_SUITE = "TLS_ECDH_anon_WITH_AES_256_CBC_SHA";
	
	/**
	 * Every configuration step in this class sets properties on this one connection; none of them
	 * opens a new one.
	 */
	private final HttpURLConnection sidebandConnection;
	private final String servicesPassphrase;

	/**
	 * Package-private so a prepared connection can be supplied directly instead of one built from
	 * getSidebandUrl.
	 */
	AgentCertificateEnroller(HttpURLConnection sidebandConnection, String servicesPassphrase) {
		this.sidebandConnection = sidebandConnection;
		this.servicesPassphrase = servicesPassphrase;
	}
	
	public AgentCertificateEnroller(String servicesPassphrase) throws IOException {
		// Only opens the connection object; no network traffic happens until sign calls connect.
		this((HttpURLConnection)getSidebandUrl().openConnection(), servicesPassphrase);
	}

	@Override
	public X509Certificate[] sign(PKCS10CertificationRequest csr)
			throws GeneralSecurityException {
		try {
			final HttpURLConnection sidebandConnection = createSigningRequestConnection(csr);
			sidebandConnection.connect();
	
	        InputStream sidebandStream = null;
	        ByteArrayOutputStream signedCertStream = null;
			try {
		        sidebandStream = new BufferedInputStream(sidebandConnection.getInputStream());
		        signedCertStream = new ByteArrayOutputStream();
		        int aByte;
		        // The whole response is buffered byte by byte before decoding, so the server must
		        // close the stream to end the loop.
		        while ((aByte = sidebandStream.read()) != -1) {
		            signedCertStream.write(aByte);
		        } 
		        X509Certificate[] signedCerts = CertificateUtils.pemDecodeX509CertificateArray(signedCertStream.toByteArray());
		        // An empty decoded array is treated as an error, so a successful return always
		        // holds at least one certificate.
		        if (signedCerts.length < 1) {
		        	throw new CertificateParsingException(NO_CERTIFICATE_CHAIN_MESSAGE);
		        }
		        return signedCerts;
			}
			catch (Exception e) {
				// Wraps every inner failure, including the empty-chain case, together with the
				// connection, so the servlet's response context travels with the error.
				throw new SidebandServletException(sidebandConnection, e);
			}
			finally {
				if (sidebandStream != null) {
					sidebandStream.close();
				}
				if (signedCertStream != null) {
					signedCertStream.close();
				}
			}
		} catch (Exception e) {
			// Every exception, inner or outer, reaches the caller as a GeneralSecurityException,
			// as the enroller contract declares.
			throw new GeneralSecurityException("An error occurred while registering the agent.", e);
		}
	}

    private HttpURLConnection createSigningRequestConnection(PKCS10CertificationRequest csr) throws IOException, GeneralSecurityException {
        HttpURLConnection sidebandConnection = configureSidebandConnection();
        // The URL-encoded form is both the POST value and the input to the auth hash, so the
        // server must hash the same encoded text.
        String urlEncodedCsr = URLEncoder.encode(new String(CertificateUtils.pemEncode(csr)), "UTF-8");
        String authHash = createAuthHash(urlEncodedCsr);
        // The value is the Base64 digest itself, not the username:password pair of standard Basic
        // authentication.
        sidebandConnection.setRequestProperty("Authorization", "Basic " + authHash);
        sidebandConnection.setRequestMethod("POST");
        sidebandConnection.setDoOutput(true);
        try {
        	OutputStream os = sidebandConnection.getOutputStream();
        	// The body is written as csr=<encoded PEM>, that is, form encoding with one field.
        	os.write(URLEncoder.encode("csr", "UTF-8").getBytes());
        	os.write("=".getBytes());
        	os.write(urlEncodedCsr.getBytes());
        }
        catch (IOException e) {
        	// Write failures are rethrown with the URL and the operation name so the failing
        	// endpoint shows in the error.
        	throw new ConnectExceptionWithUrlInfo(sidebandConnection.getURL(), "certificate signing", e);
        }

        return sidebandConnection;
    }

    private HttpURLConnection configureSidebandConnection() throws IOException {
    	try {
	        // The socket factory is replaced only for https URLs; plain http connections are
	        // returned unchanged.
	        if (this.sidebandConnection.getURL().getProtocol().equals("https")) {
	    		HttpsURLConnection secureSidebandConnection = (HttpsURLConnection) sidebandConnection;
	        	secureSidebandConnection.setSSLSocketFactory(configureSidebandSocketFactory());
	        }
    	}
    	catch (GeneralSecurityException e) {
    		throw new IOException(e);
    	}
        return this.sidebandConnection;
    }
    
    private SSLSocketFactory 
    configureSidebandSocketFactory() throws GeneralSecurityException {    
    	SSLContext ctx = SSLContext.getInstance(SIDEBAND_SERVLET_HTTPS_CONTEXT);
        // Null managers make SSLContext use the installed default key and trust managers and the
        // default random source.
        ctx.init(null, null, null);
        SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
        // Restricts the handshake to the single anonymous ECDH suite, so no server certificate is
        // exchanged.
        sslSocketFactory = new ConfigurableCipherSuiteSocketFactory(sslSocketFactory, getCipherSuites());
        if (SIDEBAND_SERVLET_PROTOCOLS != null) {
        	sslSocketFactory = new ConfigurableProtocolsSocketFactory(sslSocketFactory, getProtocols());
        }
        return sslSocketFactory;
    }

    private String[] getCipherSuites() {
        // Set anonymous cipher suite
        return new String[] {ANONYMOUS_CIPHER_SUITE};
    }
    
    private String[] getProtocols() {
    	return SIDEBAND_SERVLET_PROTOCOLS.split(SPLIT_ON_COMMA_SURROUNDED_BY_WHITE_SPACE);
    }
    
    /**
     * Creates an authentication hash of the csr by concatenating the
     * csr with the shared secret, 'the services passphrase' and taking 
     * its SHA-256 and then applying Base64. 
     * @param urlEncodedCsr string representation of the CSR
     * @return a Base64 encoded string of the password hash
     */
	private String createAuthHash(String urlEncodedCsr) throws IOException, GeneralSecurityException {
		// The passphrase comes first, followed by the encoded CSR; the digest covers this exact
		// order.
		String authString = servicesPassphrase + urlEncodedCsr;
		MessageDigest md = MessageDigest.getInstance("SHA-256", BOUNCY_CASTLE_FIPS_PROVIDER);
		byte[] hash = md.digest(authString.getBytes());
		return Base64.toBase64String(hash);
    }
	
	static URL getSidebandUrl() throws MalformedURLException {
		return new URL(getSidebandUrlScheme()
			+ RmiUtils.getTwServerHostSuitableForUrl() + ":" + getSidebandUrlPort() + "/sideband");
	}

	private static Integer getSidebandUrlPort() {
		return shouldUseHttpsForSidebandCertificateSigning()
			? SIDEBAND_SERVLET_HTTPS_PORT
			: SIDEBAND_SERVLET_HTTP_PORT;
	}

	private static String getSidebandUrlScheme() {
		return shouldUseHttpsForSidebandCertificateSigning() ? "https://" : "http://";
	}

	/**
	 * Whether the sideband certificate signing uses HTTPS; off unless the system property is set.
	 */
	private static boolean shouldUseHttpsForSidebandCertificateSigning() {
		// Boolean.valueOf ignores case, so "TRUE" enables HTTPS and any value other than "true"
		// leaves it off.
		return Boolean.valueOf(System.getProperty("tw.te.crypto.useHttpsForSidebandCertificateSigning", "false"));
	}
}
