/*
 * Stand-in for the TE console's sideband service (the /sideband servlet of the console's web
 * application), which these files do not hold: a console is a server that commands other machines,
 * and it is not rebuilt here. This plain HTTP (and HTTPS) server on loopback does what an agent's
 * AgentCertificateEnroller needs of it: it takes "csr=<url-encoded PEM CSR>", checks the Authorization
 * "Basic " + base64(SHA-256(services passphrase + url-encoded CSR)), signs the CSR with the MASTER key
 * of the console's channel key store, keeping the extensions that the CSR asks for, and answers the
 * PEM chain: the signed certificate, then MASTER. HTTPS uses the anonymous suite that the agent offers.
 *
 *   java com.soltatra.stubs.SidebandServer <console channel.ks> <services passphrase> <http port> [<https port>]
 */
package com.soltatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class SidebandServer {

    static final String ANONYMOUS_CIPHER_SUITE = "TLS_ECDH_anon_WITH_AES_256_CBC_SHA";
    static final String MASTER = "master";

    private final File keyStoreFile;
    private final String passphrase;

    public SidebandServer(File keyStoreFile, String passphrase) {
        this.keyStoreFile = keyStoreFile;
        this.passphrase = passphrase;
        // ahead of the others, as the library registers it; a no-op where it is registered already
        Security.insertProviderAt(new BouncyCastleFipsProvider(), 1);
    }

    public static void main(String[] args) throws Exception {
        SidebandServer sideband = new SidebandServer(new File(args[0]), args[1]);
        sideband.serveHttp(Integer.parseInt(args[2]));
        if (args.length > 3) {
            sideband.serveHttps(Integer.parseInt(args[3]));
        }
        System.out.println("Sideband stand-in serving on loopback");
    }

    /** Serves /sideband over HTTP on the loopback port. */
    public HttpServer serveHttp(int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /** Serves /sideband over HTTPS with the anonymous suite on the loopback port. */
    public HttpsServer serveHttps(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setCipherSuites(new String[] {ANONYMOUS_CIPHER_SUITE});
                params.setSSLParameters(parameters);
            }
        });
        return serve(server);
    }

    private <T extends HttpServer> T serve(T server) {
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/sideband")) {
                answer(exchange, 404, "Not found");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String urlEncodedCsr = body.startsWith("csr=") ? body.substring(4) : "";
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((passphrase + urlEncodedCsr).getBytes(StandardCharsets.UTF_8));
            if (!("Basic " + Base64.getEncoder().encodeToString(hash)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 403, "The agent is not authorized to register: the services passphrase does not match.");
                return;
            }
            String pem = URLDecoder.decode(urlEncodedCsr, StandardCharsets.UTF_8);
            try (PEMParser parser = new PEMParser(new StringReader(pem))) {
                answer(exchange, 200, sign((PKCS10CertificationRequest) parser.readObject()));
            }
        } catch (Exception e) {
            answer(exchange, 500, "The certificate could not be signed: " + e);
        }
    }

    private String sign(PKCS10CertificationRequest csr) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("BCFKS", "BCFIPS");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, passphrase.toCharArray());
        }
        X509Certificate master = (X509Certificate) keyStore.getCertificate(MASTER);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(master, new BigInteger(127, new SecureRandom()),
            master.getNotBefore(), master.getNotAfter(), csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey());
        for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
            for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                builder.addExtension(extensions.getExtension(oid));
            }
        }
        PrivateKey masterKey = (PrivateKey) keyStore.getKey(MASTER, passphrase.toCharArray());
        X509Certificate signed = new JcaX509CertificateConverter().setProvider("BCFIPS").getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BCFIPS").build(masterKey)));
        StringWriter chain = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(chain)) {
            writer.writeObject(signed);
            writer.writeObject(master);
        }
        return chain.toString();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
