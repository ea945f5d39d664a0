/*
 * Runs a console's secure RMI channel end to end. It installs the channel and checks the
 * certificate chain in the key store it created under the console home. It then makes a mutual-TLS
 * round trip through the registry, and checks the error for a port already in use and an unset
 * builder field.
 */
package com.soltatra.kernel.ext.security.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltatra.kernel.ext.security.Jvm;
import com.soltatra.kernel.ext.security.channel.exception.RMIBindException;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.rmi.CloseableRegistry;
import com.soltatra.kernel.rmi.RemoteUtils;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.RMISocketFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A console installs the secure RMI channel with the certificates that it creates itself.
 */
class ConsoleChannelTest {

  /**
   * Console home prepared once for the class; the key store checks read files under it.
   */
  static Path home;

  @BeforeAll
  static void consoleHome() throws Exception {
    // Binding port 0 and closing the socket yields a port that was free a moment ago; another
    // process could still take it before the registry binds.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    System.setProperty("tw.server", "true");
    // The free port goes into server.properties as tw.local.port, with the passphrase the channel
    // key store is built with.
    home = Jvm.twHome("server.properties", "tw.services.passphrase=console secret", "tw.local.port=" + port);
  }

  @Test
  void consoleCreatesItsCertificatesAndServesRmiOverMutualTls() throws Exception {
    CypherModuleAdapter.validateRMISetup();
    // The named groups are set as a JVM-wide property during setup, not per socket.
    assertEquals("secp224r1, secp384r1, secp521r1", System.getProperty("jdk.tls.namedGroups"));
    RMISocketFactory factory = RMISocketFactory.getSocketFactory();
    assertInstanceOf(RMISSLChannelFactory.class, factory);
    // A second setup call must keep the factory already installed rather than fail or replace it.
    CypherModuleAdapter.validateRMISetup();
    assertSame(factory, RMISocketFactory.getSocketFactory());

    assertTrue(Files.exists(home.resolve("data/security/channel.ks")));
    KeyStore ks = ChannelKeyStoreCreator.getInstance().getKeyStore();
    // The server chain is expected in the order leaf, host CA, master, so index 0 is the key the
    // server presents.
    X509Certificate[] server = (X509Certificate[]) ks.getCertificateChain(SpaceKeyPairId.RMI_SERVER_ECDSA.getAlias());
    assertEquals(SpaceKeyPairId.RMI_SERVER_ECDSA.getPrincipal(), server[0].getSubjectX500Principal());
    assertEquals(SpaceKeyPairId.RMI_HOSTCA.getPrincipal(), server[1].getSubjectX500Principal());
    assertEquals(SpaceKeyPairId.MASTER.getPrincipal(), server[2].getSubjectX500Principal());
    // A basic constraints value of 1 means the host CA is a CA that allows one more CA below it;
    // -1 would mean it is not a CA.
    assertEquals(1, server[1].getBasicConstraints());
    // The client key pair sits in the same store, so the console can also dial its own registry.
    assertNotNull(ks.getCertificate(SpaceKeyPairId.RMI_CLIENT_ECDSA.getAlias()));

    CloseableRegistry registry = CloseableRegistry.getInstance();
    // The registry binds itself under "probe", so listing it from a remote stub proves that calls
    // cross the channel.
    registry.bind("probe", registry);
    assertEquals("probe", RemoteUtils.getRemoteRegistry("127.0.0.1", registry.getPort()).list()[0]);
    try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", registry.getPort())) {
      // Asking for the session runs the handshake, so protocol, suite and both certificate sides
      // are settled here.
      SSLSession session = socket.getSession();
      assertEquals(RMISSLChannelFactory.TLSv1_2, session.getProtocol());
      assertEquals(RMISSLChannelFactory.ENABLED_SUITES, session.getCipherSuite());
      assertEquals(server[0], session.getPeerCertificates()[0]);
      // The local certificate is the client's, which shows that the server asked for and received
      // one (mutual TLS).
      assertEquals(SpaceKeyPairId.RMI_CLIENT_ECDSA.getPrincipal(),
          ((X509Certificate) session.getLocalCertificates()[0]).getSubjectX500Principal());
    }

    // Closing the registry frees its port; the held ServerSocket then forces the bind failure on a
    // port of its own.
    registry.close();
    try (ServerSocket taken = new ServerSocket(0)) {
      RMIBindException e = assertThrows(RMIBindException.class, () -> factory.createServerSocket(taken.getLocalPort()));
      // The message points the operator at the property to change.
      assertTrue(e.getMessage().contains("\"tw.local.port\" in the server.properties"));
    }
  }

  @Test
  void builderNamesTheFieldLeftUnset() {
    // A builder with only the client key store password set must name clientKeyStore as missing.
    IllegalStateException e = assertThrows(IllegalStateException.class,
        () -> RMISSLChannelFactory.builder().setClientKeyStorePassword(new char[0]).build());
    assertEquals("clientKeyStore must be set", e.getMessage());
  }
}
