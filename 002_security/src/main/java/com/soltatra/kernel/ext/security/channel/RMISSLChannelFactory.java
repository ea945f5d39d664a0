/*
 * Puts TLS, with client certificates required, under the process-wide RMI socket factory.
 * checkInstalled installs it once: it loads ChannelConfiguration, makes sure the certificates
 * exist in the channel key store (saving it when they were just created), then copies certificates
 * into a trust store and key pairs into separate client and server key stores. When
 * BootstrapAdmin.SERVER is set, extra aliases, cipher suites and, outside FIPS mode, SSLv2Hello
 * are added. The stores and settings pass through the Builder into one instance registered with
 * RMISocketFactory.setSocketFactory. That instance builds its client and server SSLContext on
 * first use and reuses them for later sockets.
 */
package com.soltatra.kernel.ext.security.channel;

import com.sun.net.ssl.internal.ssl.Provider;
import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateEnroller;
import com.soltatra.cypher.CertificatesCreator;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.bootstrap.BootstrapAdmin;
import com.soltatra.kernel.ext.security.channel.exception.ChannelFactoryAlreadyInstalledException;
import com.soltatra.kernel.ext.security.channel.exception.ConnectExceptionWithUrlInfo;
import com.soltatra.kernel.ext.security.channel.exception.RMIBindException;
import com.soltatra.kernel.ext.security.fips.TeFipsConstants;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class RMISSLChannelFactory extends RMISocketFactory implements Serializable, BouncyCastleFipsProviderEnabled {

    private static final long serialVersionUID = 1L;

    public static final String INTERFACE_ADDR_PROPERTY = "tw.rpc.interfaceAddr";
    public static final String RMI_CLIENT_PROTOCOLS_PROPERTY = "tw.rmi.clientProtocols";
    public static final String RMI_SERVER_PROTOCOLS_PROPERTY = "tw.rmi.serverProtocols";
    public static final String RMI_CIPHERS_PROPERTY = "tw.rmi.ciphers";
    public static final String RMI_SESSION_CACHE_TIMEOUT_PROPERTY = "tw.rpc.ssl.session.cache.timeout";

    /**
     * Interface named by tw.rpc.interfaceAddr, resolved once when the class loads; null when the
     * property is unset or cannot be resolved. The client side passes it to RmiUtils, and server
     * sockets bind to it.
     */
    private static final InetAddress boundAddress;

    /**
     * Seconds. Integer.getInteger also falls back to this when the property is present but not a
     * valid integer.
     */
    public static final int DEFAULT_SESSION_CACHE_TIMEOUT_SECONDS = 20;

    public static final String TLSv1 = "TLSv1";
    public static final String TLSv1_2 = "TLSv1.2";
    public static final String SSLv2Hello = "SSLv2Hello";

    /**
     * Clients always get this suite alone by default; getEnabledCipherSuites adds the two legacy
     * suites only when BootstrapAdmin.SERVER is set.
     */
    public static final String ENABLED_SUITES = "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA";
    public static final String LEGACY_FIPS_ENABLED_SUITES = "TLS_RSA_WITH_AES_128_CBC_SHA";
    public static final String LEGACY_ENABLED_SUITES = "TLS_DHE_DSS_WITH_AES_128_CBC_SHA";

    private final KeyStore clientKeyStore;
    private final char[] clientKeyStorePassword;
    private final KeyStore serverKeyStore;
    private final char[] serverKeyStorePassword;
    private final KeyStore trustStore;
    private final String tlsProtocol;
    private final String[] clientSocketEnabledProtocols;
    private final String[] serverSocketEnabledProtocols;
    private final String[] socketEnabledCipherSuites;
    private final int socketBacklog;
    private final int socketTimeout;
    private final int sessionCacheTimeout;
    /**
     * Both contexts stay null until the synchronized getters first build them.
     */
    private transient SSLContext serverSslContext;
    private transient SSLContext clientSslContext;


    static {
        InetAddress ifaceAddr = null;
        String ifAddrStr = System.getProperty(INTERFACE_ADDR_PROPERTY);
        if (ifAddrStr != null) {
            try {
                ifaceAddr = InetAddress.getByName(ifAddrStr);
            } catch (IOException ioe) {
                // A bad address is only reported: the class still loads and boundAddress stays
                // null.
                System.err.println("Could not bind to specific interface for server socket: " + ifAddrStr);
                ioe.printStackTrace();
            }
        }
        boundAddress = ifaceAddr;
    }

    /**
     * Only Builder.build calls this, after checking that every value is set; arrays, including the
     * passwords, are stored as given.
     */
    private RMISSLChannelFactory(KeyStore clientKeyStore,
                                 char[] clientKeyStorePassword,
                                 KeyStore serverKeyStore,
                                 char[] serverKeyStorePassword,
                                 KeyStore trustStore,
                                 String tlsProtocol,
                                 String[] clientSocketEnabledProtocols,
                                 String[] serverSocketEnabledProtocols,
                                 String[] socketEnabledCipherSuites,
                                 int socketBacklog,
                                 int socketTimeout,
                                 int sessionCacheTimeout) {
        this.clientKeyStore = clientKeyStore;
        this.clientKeyStorePassword = clientKeyStorePassword;
        this.serverKeyStore = serverKeyStore;
        this.serverKeyStorePassword = serverKeyStorePassword;
        this.trustStore = trustStore;
        this.tlsProtocol = tlsProtocol;
        this.clientSocketEnabledProtocols = clientSocketEnabledProtocols;
        this.serverSocketEnabledProtocols = serverSocketEnabledProtocols;
        this.socketEnabledCipherSuites = socketEnabledCipherSuites;
        this.socketBacklog = socketBacklog;
        this.socketTimeout = socketTimeout;
        this.sessionCacheTimeout = sessionCacheTimeout;
    }

    /**
     * Client and server contexts differ only in the key store they present; both use the shared
     * trustStore, so each side accepts only peers whose certificates chain to the copied trust
     * aliases.
     */
    private SSLContext createSSLContext(KeyStore keyStore, char[] keyStorePassword) throws IOException {

        try {
            SSLContext context = SSLContext.getInstance(tlsProtocol);

            // create default KeyManager
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The password must also unlock each private key entry, which is why
            // createEndEntityKeyStore copies pairs under the same password as the store.
            kmf.init(keyStore, keyStorePassword);

            // create default TrustManager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            // A null SecureRandom lets JSSE choose its default randomness source.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            // limit how long session information is cached for reuse
            context.getClientSessionContext().setSessionTimeout(sessionCacheTimeout);
            context.getServerSessionContext().setSessionTimeout(sessionCacheTimeout);

            return context;
        } catch (Exception e) {
            e.printStackTrace();
            // The failure reaches callers as an IOException carrying only the text of the original
            // exception.
            throw new IOException(e.toString());
        }
    }

    /**
     * Synchronized so concurrent first calls build a single context; if building fails, the field
     * stays null and the next call tries again.
     */
    private synchronized SSLContext getClientSSLContext() throws IOException {
        if (clientSslContext == null) {
            clientSslContext = createSSLContext(clientKeyStore, clientKeyStorePassword);
        }
        return clientSslContext;
    }

    private synchronized SSLContext getServerSSLContext() throws IOException {
        if (serverSslContext == null) {
            serverSslContext = createSSLContext(serverKeyStore, serverKeyStorePassword);
        }
        return serverSslContext;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // The host may be replaced, depending on boundAddress, before connecting.
        host = RmiUtils.overrideIncorrectRmiHost(boundAddress, host);
        SSLSocket sslSocket = null;
        try {
            SSLContext context = getClientSSLContext();
            SocketFactory ssf = context.getSocketFactory();
            sslSocket = (SSLSocket) ssf.createSocket(host, port);

            // The default from tw.channel.timeout is 0, which lets reads block without limit.
            sslSocket.setSoTimeout(socketTimeout);

            // Setting suites and protocols after the TCP connect is still in time, because the TLS
            // handshake only starts on the first I/O. An unsupported name throws
            // IllegalArgumentException here.
            sslSocket.setEnabledCipherSuites(socketEnabledCipherSuites);
            sslSocket.setEnabledProtocols(clientSocketEnabledProtocols);
        } catch (ConnectException e) {
            throw new ConnectExceptionWithUrlInfo(host, port, "RMI Initialization", e);
        }

        return sslSocket;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocket serverSocket = null;
        try {
            SSLContext context = getServerSSLContext();
            ServerSocketFactory ssf = context.getServerSocketFactory();
            // With boundAddress null, the socket accepts on all local addresses; socketBacklog
            // defaults to 50.
            serverSocket = (SSLServerSocket) ssf.createServerSocket(port, socketBacklog, boundAddress);
            // On a server socket this bounds how long accept waits; 0 waits indefinitely.
            serverSocket.setSoTimeout(socketTimeout);

            serverSocket.setEnabledCipherSuites(socketEnabledCipherSuites);
            serverSocket.setEnabledProtocols(serverSocketEnabledProtocols);
            // A client that presents no certificate trusted by trustStore fails the handshake, so
            // both ends need the client and server key stores built below.
            serverSocket.setNeedClientAuth(true);
        } catch (BindException e) {
            // A port already in use surfaces as RMIBindException naming the port.
            throw new RMIBindException(port, e);
        }

        return serverSocket;
    }

    /**
     * The check runs again under the class lock. A second caller that passed checkInstalled at the
     * same moment therefore gets ChannelFactoryAlreadyInstalledException instead of a second
     * install.
     */
    private synchronized static void install() throws IOException, GeneralSecurityException {
        if (RMISocketFactory.getSocketFactory() != null) {
            throw new ChannelFactoryAlreadyInstalledException();
        }
        installRmiSocketFactory();
    }

    private static void installRmiSocketFactory() throws IOException, GeneralSecurityException {
        // This must run first: the passphrase, key size and channel settings read below all come
        // from the loaded configuration.
        ChannelConfiguration.load();
        log("Installing secure RMI Socket Factory");
        final String jsseMode = Provider.isFIPS() ? "FIPS" : "non-FIPS";
        log("JSSE is in " + jsseMode + " mode");

        // Certificates must exist before the three stores are derived, since each copies entries
        // by alias from this store.
        KeyStoreCreator keyStoreCreator = initializeChannelKeyStore();

        KeyStore trustStore = createTrustStore(keyStoreCreator);
        KeyStore clientKeyStore = createClientKeyStore(keyStoreCreator);
        KeyStore serverKeyStore = createServerKeyStore(keyStoreCreator);

        // Selects the SSLContext algorithm only; the protocols each socket may negotiate come from
        // the separate lists below.
        String tlsProtocol = ChannelConfiguration.getValue("tw.channel.context", TLSv1_2);
        int socketBacklog = ChannelConfiguration.getValueAsInt("tw.channel.backlog", 50);
        int socketTimeout = ChannelConfiguration.getValueAsInt("tw.channel.timeout", 0);
        // Read from a system property, not from ChannelConfiguration like the values above.
        int sessionCacheTimeout = Integer.getInteger(RMI_SESSION_CACHE_TIMEOUT_PROPERTY, DEFAULT_SESSION_CACHE_TIMEOUT_SECONDS);

        String[] serverSocketProtocols = getServerEnabledProtocols();
        String[] clientSocketProtocols = getClientEnabledProtocols();
        String[] cipherSuites = getEnabledCipherSuites();

        Builder b = RMISSLChannelFactory.builder()
                .setTlsProtocol(tlsProtocol)
                .setClientKeyStore(clientKeyStore)
                .setClientKeyStorePassword(keyStoreCreator.getKeyStorePassword())
                .setServerKeyStore(serverKeyStore)
                .setServerKeyStorePassword(keyStoreCreator.getKeyStorePassword())
                .setTrustStore(trustStore)
                .setSocketBacklog(socketBacklog)
                .setSocketTimeout(socketTimeout)
                .setClientSocketEnabledProtocols(clientSocketProtocols)
                .setServerSocketEnabledProtocols(serverSocketProtocols)
                .setSocketEnabledCipherSuites(cipherSuites)
                .setSessionCacheTimeout(sessionCacheTimeout);
        // Registration is process-wide; the JDK rejects a second setSocketFactory call.
        RMISocketFactory.setSocketFactory(b.build());
    }

    /**
     * The store is written back only when createCertsInKeyStore reports a change, so an already
     * complete store is left untouched.
     */
    private static KeyStoreCreator initializeChannelKeyStore() throws IOException, GeneralSecurityException {
        String servicesPassphrase = ChannelConfiguration.getServicesPassphrase();
        KeyStoreCreator keyStoreCreator = ChannelKeyStoreCreator.getInstance();

        CertificatesCreator certificatesCreator = getCertificatesCreator(ChannelConfiguration.getRsaKeySize(), servicesPassphrase, keyStoreCreator);
        boolean shouldSaveKeyStore = certificatesCreator.createCertsInKeyStore();
        if (shouldSaveKeyStore) {
            keyStoreCreator.save();
        }
        return keyStoreCreator;
    }

    private static KeyStore createTrustStore(KeyStoreCreator keyStoreCreator) throws GeneralSecurityException, IOException {
        // Holds certificates only, with no private keys. A non-server run trusts the single MASTER
        // alias; a server run trusts three.
        KeyStore trustStore = KeyStoreUtil.createEmptyKeyStore("BCFKS", BOUNCY_CASTLE_FIPS_PROVIDER.getName());
        List<String> trustAliases = new ArrayList<>();
        trustAliases.add(SpaceKeyPairId.MASTER.getAlias());
        if (BootstrapAdmin.SERVER) {
            trustAliases.add(SpaceKeyPairId.TRIPWIRE_SITE_MASTER.getAlias());
            trustAliases.add(SpaceKeyPairId.LEGACY_FIPS_MASTER.getAlias());
        }
        KeyStoreUtil.copyCerts(keyStoreCreator.getKeyStore(), trustStore, trustAliases.toArray(new String[trustAliases.size()]));
        return trustStore;
    }

    /**
     * The server side presents the ECDSA RMI server pair, plus two more pairs when
     * BootstrapAdmin.SERVER is set.
     */
    private static KeyStore createServerKeyStore(KeyStoreCreator keyStoreCreator) throws GeneralSecurityException, IOException {
        List<String> serverAliases = new ArrayList<>();
        serverAliases.add(SpaceKeyPairId.RMI_SERVER_ECDSA.getAlias());
        if (BootstrapAdmin.SERVER) {
            serverAliases.add(SpaceKeyPairId.SPACECHANNEL.getAlias());
            serverAliases.add(SpaceKeyPairId.LEGACY_FIPS_RMI_SERVER.getAlias());
        }
        return createEndEntityKeyStore(keyStoreCreator, serverAliases.toArray(new String[serverAliases.size()]));
    }

    /**
     * Mirrors createServerKeyStore with the client aliases. SPACECHANNEL appears in both stores on
     * a server.
     */
    private static KeyStore createClientKeyStore(KeyStoreCreator keyStoreCreator) throws GeneralSecurityException, IOException {
        List<String> clientAliases = new ArrayList<>();
        clientAliases.add(SpaceKeyPairId.RMI_CLIENT_ECDSA.getAlias());
        if (BootstrapAdmin.SERVER) {
            clientAliases.add(SpaceKeyPairId.SPACECHANNEL.getAlias());
            clientAliases.add(SpaceKeyPairId.LEGACY_FIPS_RMI_CLIENT.getAlias());
        }
        return createEndEntityKeyStore(keyStoreCreator, clientAliases.toArray(new String[clientAliases.size()]));
    }

    private static String[] getEnabledCipherSuites() {
        String defaultEnabledSuites = ENABLED_SUITES;
        if (BootstrapAdmin.SERVER) {
            defaultEnabledSuites = ENABLED_SUITES + ", " + LEGACY_ENABLED_SUITES + ", " + LEGACY_FIPS_ENABLED_SUITES;
        }
        // The property replaces the whole default list rather than adding to it. Whitespace around
        // commas is dropped, so "A , B" yields ["A", "B"].
        return System.getProperty(RMI_CIPHERS_PROPERTY, defaultEnabledSuites).split("\\s*,\\s*");
    }

    private static String[] getClientEnabledProtocols() {
        // Defaults to TLSv1.2 only, whatever the mode.
        return System.getProperty(RMI_CLIENT_PROTOCOLS_PROPERTY, TLSv1_2).split("\\s*,\\s*");
    }

    private static String[] getServerEnabledProtocols() {
        String defaultEnabledProtocols = TLSv1_2;
        // A non-FIPS server defaults to ["TLSv1.2", "SSLv2Hello"]; in FIPS mode, or on a
        // non-server, the default is ["TLSv1.2"].
        if (!Provider.isFIPS() && BootstrapAdmin.SERVER) {
            defaultEnabledProtocols += ", " + SSLv2Hello;
        }
        return System.getProperty(RMI_SERVER_PROTOCOLS_PROPERTY, defaultEnabledProtocols).split("\\s*,\\s*");
    }

    private static void log(String message) {
        System.out.println(RMISSLChannelFactory.class.getSimpleName() + ": " + message);
    }

    /**
     * A server builds its certificates with ConsoleCertificatesCreator; any other run uses
     * AgentCertificatesCreator, which gets an enroller to have its requests signed.
     */
    private static CertificatesCreator getCertificatesCreator(int keySize, String servicesPassphrase, KeyStoreCreator keyStoreCreator) throws IOException, GeneralSecurityException {
        if (BootstrapAdmin.SERVER) {
            return new ConsoleCertificatesCreator(keySize, keyStoreCreator, servicesPassphrase);
        } else {
            return new AgentCertificatesCreator(keySize, getAgentCertificateEnroller(servicesPassphrase), keyStoreCreator, servicesPassphrase);
        }
    }

    private static CertificateEnroller getAgentCertificateEnroller(String servicesPassphrase) throws IOException {
        // When automatic signing is off, the returned enroller throws on every sign call.
        if (TeFipsConstants.USE_AUTOMATIC_CERTIFICATE_SIGNING) {
            return new AgentCertificateEnroller(servicesPassphrase);
        } else {
            return new SidebandSignalingDisabledCertificateEnroller();
        }
    }

    /**
     * Returns at once when an instance of this class is already registered. Any other factory
     * already present makes install throw. Every failure, checked or not, becomes
     * RMISSLChannelFactoryInitializationException.
     */
    public static void checkInstalled() {
        try {
            RMISocketFactory existing = RMISocketFactory.getSocketFactory();
            if (existing instanceof RMISSLChannelFactory) {
                return;
            }
            install();
        } catch (Exception e) {
            System.err.println("ERROR: Unable to init secure channel.");
            throw new RMISSLChannelFactoryInitializationException(e);
        }
    }

    /**
     * Derived from the Class object, so all instances share one hash code. This agrees with
     * equals, which treats any two instances of exactly this class as equal.
     */
    private static int sm_nHashCode = RMISSLChannelFactory.class.hashCode();

    @Override
    public boolean equals(Object other) {
        // Compares classes only, never stores or settings; a subclass instance is never equal to
        // an instance of this class.
        return this == other || !(other == null || getClass() != other.getClass());
    }

    @Override
    public final int hashCode() {
        return sm_nHashCode;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static KeyStore createEndEntityKeyStore(KeyStoreCreator keyStoreCreator, String... aliases) throws GeneralSecurityException, IOException {
        KeyStore endEntityKeyStore = KeyStoreUtil.createEmptyKeyStore("BCFKS", BOUNCY_CASTLE_FIPS_PROVIDER.getName());
        // Each pair is read and written with the channel store's password, so the created store
        // and its keys open with that same password.
        KeyStoreUtil.copyPairs(keyStoreCreator.getKeyStore(), keyStoreCreator.getKeyStorePassword(), endEntityKeyStore, keyStoreCreator.getKeyStorePassword(), aliases);
        return endEntityKeyStore;
    }

    /**
     * Setters may be called in any order. build refuses to run until every field holds a value.
     */
    public static class Builder {
        private KeyStore clientKeyStore;
        private char[] clientKeyStorePassword;
        private KeyStore serverKeyStore;
        private char[] serverKeyStorePassword;
        private KeyStore trustStore;
        private String tlsProtocol;
        private String[] clientSocketEnabledProtocols;
        private String[] serverSocketEnabledProtocols;
        private String[] socketEnabledCipherSuites;
        /**
         * Boxed so that an unset number stays null and is caught by ensureEverythingHasBeenSet,
         * which a primitive 0 would pass.
         */
        private Integer socketBacklog;
        private Integer socketTimeout;
        private Integer sessionCacheTimeout;

        public Builder setTlsProtocol(String tlsProtocol) {
            this.tlsProtocol = tlsProtocol;
            return this;
        }

        public Builder setClientKeyStore(KeyStore keyStore) {
            clientKeyStore = keyStore;
            return this;
        }

        public Builder setClientKeyStorePassword(char[] clientKeyStorePassword) {
            this.clientKeyStorePassword = clientKeyStorePassword;
            return this;
        }

        public Builder setServerKeyStore(KeyStore serverKeyStore) {
            this.serverKeyStore = serverKeyStore;
            return this;
        }

        public Builder setServerKeyStorePassword(char[] serverKeyStorePassword) {
            this.serverKeyStorePassword = serverKeyStorePassword;
            return this;
        }

        public Builder setTrustStore(KeyStore trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        public Builder setSocketBacklog(int socketBacklog) {
            this.socketBacklog = socketBacklog;
            return this;
        }

        public Builder setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder setClientSocketEnabledProtocols(String... clientSocketEnabledProtocols) {
            this.clientSocketEnabledProtocols = clientSocketEnabledProtocols;
            return this;
        }

        public Builder setServerSocketEnabledProtocols(String... serverSocketEnabledProtocols) {
            this.serverSocketEnabledProtocols = serverSocketEnabledProtocols;
            return this;
        }

        public Builder setSocketEnabledCipherSuites(String... socketEnabledCipherSuites) {
            this.socketEnabledCipherSuites = socketEnabledCipherSuites;
            return this;
        }

        public Builder setSessionCacheTimeout(int sessionCacheTimeout) {
            this.sessionCacheTimeout = sessionCacheTimeout;
            return this;
        }

        public RMISSLChannelFactory build() {
            ensureEverythingHasBeenSet();
            return new RMISSLChannelFactory(clientKeyStore,
                    clientKeyStorePassword,
                    serverKeyStore,
                    serverKeyStorePassword,
                    trustStore,
                    tlsProtocol,
                    clientSocketEnabledProtocols,
                    serverSocketEnabledProtocols,
                    socketEnabledCipherSuites,
                    socketBacklog,
                    socketTimeout,
                    sessionCacheTimeout);
        }

        /**
         * Reflectively checks each field declared on the Builder and throws for the first null
         * one, e.g. "trustStore must be set". Empty arrays pass.
         */
        private void ensureEverythingHasBeenSet() {
            for (Field field : getClass().getDeclaredFields()) {
                try {
                    if (field.get(this) == null) {
                        throw new IllegalStateException(field.getName() + " must be set");
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
