/*
 * Builds X.509 certificates with Bouncy Castle's builders, and does the digesting, signing and
 * conversion through the FIPS provider inherited from BouncyCastleFipsProviderEnabled.
 * createSelfSignedCertificate shows the usual path: a serial from serialNumberFromPublicKey, the
 * extensions added to the builder, then generateCertificate with a signer from
 * createContentSigner. Chains are assembled end entity first and put into a key store by
 * addToKeyStore. pemEncode and pemDecodeX509CertificateArray move certificates to and from PEM
 * text. All members are static.
 */
package com.soltatra.cypher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Helpers to create, sign, store and encode certificates with the Bouncy Castle FIPS provider.
 */
public class CertificateUtils implements BouncyCastleFipsProviderEnabled {

    /**
     * 20 × 365 = 7300 days; leap days are not counted, so the end date falls four or five days
     * short of twenty calendar years.
     */
    private static final long SELF_SIGNED_VALIDITY_DAYS = 20 * 365;

    /**
     * Shared by both addEndEntityKeyUsage overloads, so certificates and extension sets get the
     * same three bits.
     */
    private static final KeyUsage END_ENTITY_KEY_USAGE =
        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement);

    public static void logCertificateCreation(X500Principal principal) {
        System.out.println("Creating certificate " + principal.getName());
    }

    /**
     * A self-signed certificate of a certificate authority, valid from yesterday for twenty years.
     */
    public static X509Certificate createSelfSignedCertificate(KeyPair keyPair, X500Principal principal)
            throws GeneralSecurityException, OperatorCreationException, IOException {
        // One clock reading dates both bounds. Not-before lies a day back, so a peer whose clock
        // lags by up to a day already sees the certificate as valid.
        long now = System.currentTimeMillis();
        // Issuer and subject are the same principal, and the private key of the same pair signs
        // it, which makes the certificate self-signed.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(principal, serialNumberFromPublicKey(keyPair.getPublic()),
            new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(SELF_SIGNED_VALIDITY_DAYS)),
            principal, keyPair.getPublic());
        // cA is true with no path length limit, so this CA may head chains of any depth.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        return generateCertificate(b, createContentSigner(keyPair.getPrivate()));
    }

    /**
     * The key usages that the default cipher suites need: digitalSignature, keyEncipherment and keyAgreement.
     */
    public static void addEndEntityKeyUsage(X509v3CertificateBuilder builder) throws IOException {
        builder.addExtension(Extension.keyUsage, true, END_ENTITY_KEY_USAGE);
    }

    public static void addEndEntityKeyUsage(ExtensionsGenerator extensions) throws IOException {
        extensions.addExtension(Extension.keyUsage, true, END_ENTITY_KEY_USAGE);
    }

    /**
     * maxPathLength becomes the path length constraint: 0 lets the CA sign only end-entity
     * certificates, and 1 allows one further CA level below it.
     */
    public static void addCaExtensions(ExtensionsGenerator extensions, int maxPathLength) throws IOException {
        extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(maxPathLength));
        extensions.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    }

    /**
     * A positive serial number of 128 bits, derived from the key.
     */
    public static BigInteger serialNumberFromPublicKey(PublicKey publicKey) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, of which only the first 16 are kept. Signum 1 reads them as
        // unsigned, so a leading byte of 0x80 is not read as a negative number. The same public
        // key always yields the same serial.
        byte[] digest = MessageDigest.getInstance("SHA-256", BOUNCY_CASTLE_FIPS_PROVIDER).digest(publicKey.getEncoded());
        return new BigInteger(1, Arrays.copyOf(digest, 16));
    }

    public static Date notBeforeWithin(KeyStore keyStore, String issuerAlias) throws GeneralSecurityException {
        return ((X509Certificate) keyStore.getCertificate(issuerAlias)).getNotBefore();
    }

    public static Date notAfterWithin(KeyStore keyStore, String issuerAlias) throws GeneralSecurityException {
        return ((X509Certificate) keyStore.getCertificate(issuerAlias)).getNotAfter();
    }

    /**
     * A signer with the key's algorithm: SHA256withRSA or SHA256withECDSA.
     */
    public static ContentSigner createContentSigner(PrivateKey privateKey) throws OperatorCreationException {
        // Any other algorithm name is appended unchanged, so "RSA" gives SHA256withRSA and "DSA"
        // gives SHA256withDSA.
        String algorithm = privateKey.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256with" + privateKey.getAlgorithm();
        return new JcaContentSignerBuilder(algorithm).setProvider(BOUNCY_CASTLE_FIPS_PROVIDER).build(privateKey);
    }

    public static ContentSigner createContentSigner(KeyStore keyStore, char[] password, String alias)
            throws GeneralSecurityException, OperatorCreationException {
        // password is the entry's key password; the signature algorithm then follows from the key,
        // as in the overload above.
        return createContentSigner((PrivateKey) keyStore.getKey(alias, password));
    }

    public static X509Certificate generateCertificate(X509v3CertificateBuilder builder, ContentSigner signer) throws GeneralSecurityException {
        // build signs the certificate body into a Bouncy Castle holder, which the converter turns
        // into a JCA X509Certificate.
        return new JcaX509CertificateConverter().setProvider(BOUNCY_CASTLE_FIPS_PROVIDER).getCertificate(builder.build(signer));
    }

    public static Certificate[] prependEndEntityCertificateToIssuerChain(Certificate endEntity, Certificate[] issuerChain) {
        // Example: issuer chain [intermediate, root] gives [endEntity, intermediate, root]; an
        // empty issuer chain gives a one-element array.
        Certificate[] chain = new Certificate[issuerChain.length + 1];
        chain[0] = endEntity;
        System.arraycopy(issuerChain, 0, chain, 1, issuerChain.length);
        return chain;
    }

    public static void addToKeyStore(String alias, KeyPair keyPair, Certificate[] chain, KeyStore keyStore, char[] password)
            throws GeneralSecurityException {
        // The chain should start with the certificate for this key pair, as
        // prependEndEntityCertificateToIssuerChain builds it. An entry already at alias is
        // replaced.
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), password, chain);
    }

    /**
     * @return the PEM text of a certificate, certificate signing request or key.
     */
    public static byte[] pemEncode(Object object) throws IOException {
        StringWriter text = new StringWriter();
        // Closing the writer flushes its buffer into text, which must happen before text is read.
        try (JcaPEMWriter pem = new JcaPEMWriter(text)) {
            pem.writeObject(object);
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @return every certificate in the PEM text, in order; none gives an empty array.
     */
    public static X509Certificate[] pemDecodeX509CertificateArray(byte[] pem) throws IOException, GeneralSecurityException {
        List<X509Certificate> certificates = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(BOUNCY_CASTLE_FIPS_PROVIDER);
        try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(pem), StandardCharsets.US_ASCII))) {
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                // Other PEM objects, such as keys or signing requests, are skipped.
                if (o instanceof X509CertificateHolder) {
                    certificates.add(converter.getCertificate((X509CertificateHolder) o));
                }
            }
        }
        return certificates.toArray(new X509Certificate[0]);
    }
}
