/*
 * Runs the console end to end. It starts the README example as a console in a child JVM and waits
 * for its ready line. It then serves the sideband stub over HTTP and HTTPS from the key store that
 * the console wrote, and makes this JVM an agent through its own tw.home. One test enrolls agents
 * in child JVMs, once and then again reusing the saved certificates. The other two enroll in this
 * JVM, checking the RMI chain and then a web server certificate. The console process, sideband
 * servers and system properties set here are shared by all tests; @AfterAll stops the processes
 * and servers.
 */
package com.soltatra.kernel.ext.security.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltatra.cypher.CertificateUtils;
import com.soltatra.kernel.ext.security.Jvm;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.stubs.SidebandServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.RMISocketFactory;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A console JVM (the README's example) and the sideband stand-in over its key store; agents enroll
 * through it, in JVMs of their own and in this one.
 */
class AgentEnrollmentTest {

  /**
   * The same passphrase goes to the console, to the sideband stub that opens the console's key
   * store, and to every agent.
   */
  static final String PASSPHRASE = "shared secret";
  static Process console;
  static List<HttpServer> sideband = new ArrayList<>();
  static Path consoleHome;
  static int registryPort;

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @BeforeAll
  static void consoleAndSideband() throws Exception {
    // HTTPS to the sideband uses an anonymous suite, which the JDK disables
    Security.setProperty("jdk.tls.disabledAlgorithms", Security.getProperty("jdk.tls.disabledAlgorithms").replace("anon, ", ""));
    registryPort = freePort();
    consoleHome = Files.createTempDirectory("console");
    // The child JVM runs the example source file with the argument "console", as a server on the
    // chosen registry port.
    console = Jvm.start(List.of("tw.server=true", "tw.home=" + consoleHome, "tw.services.passphrase=" + PASSPHRASE,
        "tw.local.port=" + registryPort, "java.rmi.server.hostname=127.0.0.1"), Jvm.EXAMPLE, "console");
    BufferedReader out = new BufferedReader(new InputStreamReader(console.getInputStream()));
    // Echoes console output until the ready line, so the key store exists before the sideband stub
    // reads it.
    for (String line = out.readLine(); !line.startsWith("Console ready"); line = out.readLine()) {
      System.out.println("console: " + line);
    }

    // The stub reads channel.ks, which the console created under its own home.
    SidebandServer stub = new SidebandServer(consoleHome.resolve("data/security/channel.ks").toFile(), PASSPHRASE);
    sideband.add(stub.serveHttp(freePort()));
    sideband.add(stub.serveHttps(freePort()));
    // Index 0 is the HTTP server and 1 the HTTPS one, in the order they were added.
    System.setProperty("webserver.http.port", "" + sideband.get(0).getAddress().getPort());
    System.setProperty("webserver.https.port", "" + sideband.get(1).getAddress().getPort());
    // Done after the console start because it sets tw.home in this JVM only, making this JVM an
    // agent with a fresh home.
    Jvm.twHome("agent.properties", "tw.services.passphrase=" + PASSPHRASE, "tw.server.host=127.0.0.1",
        "tw.server.port=" + registryPort);
  }

  @AfterAll
  static void stop() {
    console.destroy();
    sideband.forEach(s -> s.stop(0));
  }

  @Test
  void agentEnrollsOnceAndCallsTheConsoleOverTheSecureChannel() throws Exception {
    // The agent home is created once and shared by both runs; index 5 is the webserver.http.port
    // entry replaced below.
    List<String> agent = List.of("tw.server=false", "tw.home=" + Files.createTempDirectory("agent"),
        "tw.services.passphrase=" + PASSPHRASE, "tw.server.host=127.0.0.1", "tw.server.port=" + registryPort,
        "webserver.http.port=" + System.getProperty("webserver.http.port"));
    String first = Jvm.output(Jvm.start(agent, Jvm.EXAMPLE));
    // The first run enrolls, so certificate creation is logged and the call to the console
    // succeeds.
    assertTrue(first.contains("Creating certificate OU=TE RMI Host CA RSA"), first);
    assertTrue(first.contains("Hello agent, from the console"), first);
    assertTrue(first.contains("Site key round trip: site secret"), first);

    List<String> again = new ArrayList<>(agent);
    // The second run points at a free port with nothing listening. Since the same home already
    // holds the saved certificates, it logs no creation and still reaches the console.
    again.set(5, "webserver.http.port=" + freePort());
    String second = Jvm.output(Jvm.start(again, Jvm.EXAMPLE));
    assertFalse(second.contains("Creating certificate"), second);
    assertTrue(second.contains("Hello agent, from the console"), second);
  }

  @Test
  void agentEnrollsOverHttpsAndKeepsTheConsoleChain() throws Exception {
    // HTTPS signing is switched on before validateRMISetup, which then installs
    // RMISSLChannelFactory as the RMI socket factory.
    System.setProperty("tw.te.crypto.useHttpsForSidebandCertificateSigning", "true");
    CypherModuleAdapter.validateRMISetup();
    assertTrue(RMISocketFactory.getSocketFactory() instanceof RMISSLChannelFactory);

    KeyStore ks = ChannelKeyStoreCreator.getInstance().getKeyStore();
    // The host CA chain is host CA then MASTER. The host CA verifies under MASTER's key and has a
    // path length constraint of 1.
    X509Certificate[] hostCa = (X509Certificate[]) ks.getCertificateChain(SpaceKeyPairId.RMI_HOSTCA.getAlias());
    assertEquals(SpaceKeyPairId.RMI_HOSTCA.getPrincipal(), hostCa[0].getSubjectX500Principal());
    assertEquals(SpaceKeyPairId.MASTER.getPrincipal(), hostCa[1].getSubjectX500Principal());
    hostCa[0].verify(hostCa[1].getPublicKey());
    assertEquals(1, hostCa[0].getBasicConstraints());
    // The agent holds MASTER only as a trusted certificate entry, equal to the chain's root, not
    // as a key entry.
    assertTrue(ks.isCertificateEntry(SpaceKeyPairId.MASTER.getAlias()));
    assertEquals(hostCa[1], ks.getCertificate(SpaceKeyPairId.MASTER.getAlias()));
    X509Certificate client = (X509Certificate) ks.getCertificate(SpaceKeyPairId.RMI_CLIENT_ECDSA.getAlias());
    client.verify(hostCa[0].getPublicKey());
    assertTrue(ks.isKeyEntry(SpaceKeyPairId.RMI_SERVER_ECDSA.getAlias()));
    // The enrolled store is saved under this JVM's tw.home.
    assertTrue(Files.exists(Path.of(System.getProperty("tw.home"), "data/security/channel.ks")));
  }

  @Test
  void webServerCertificateIsSignedThroughTheSideband() throws Exception {
    // Signing goes back to plain HTTP for the web server certificate.
    System.setProperty("tw.te.crypto.useHttpsForSidebandCertificateSigning", "false");
    ChannelKeyStoreCreator store = ChannelKeyStoreCreator.getInstance();
    TomcatCertificatesCreator tomcat =
        new TomcatCertificatesCreator(2048, new AgentCertificateEnroller(PASSPHRASE), store, PASSPHRASE);
    assertTrue(tomcat.createCertsInKeyStore());
    X509Certificate[] chain = (X509Certificate[]) store.getKeyStore().getCertificateChain(SpaceKeyPairId.TOMCAT.getAlias());
    assertEquals(SpaceKeyPairId.TOMCAT.getPrincipal(), chain[0].getSubjectX500Principal());
    // The web server certificate is issued by MASTER directly, not by the RMI host CA.
    assertEquals(SpaceKeyPairId.MASTER.getPrincipal(), chain[0].getIssuerX500Principal());
    assertEquals("RSA", chain[0].getPublicKey().getAlgorithm());
    // 1.3.6.1.5.5.7.3.1 is the TLS server authentication key usage.
    assertEquals(List.of("1.3.6.1.5.5.7.3.1"), chain[0].getExtendedKeyUsage());
    // A second call finds the entry and returns false.
    assertFalse(tomcat.createCertsInKeyStore());
  }
}
