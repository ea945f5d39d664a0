/*
 * Drives an agent's certificate enrollment into each failure and checks that the message reaches
 * the caller. Automatic signing is switched off, and a loopback sideband stub runs for the class.
 * Each failure is surfaced as the cause of the GeneralSecurityException from sign(). The stub
 * serves only /sideband and checks a passphrase-derived Authorization header. Each case therefore
 * picks a wrong path, a wrong passphrase or a closed port.
 */
package com.soltatra.kernel.ext.security.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltatra.cypher.CertificateUtils;
import com.soltatra.kernel.ext.security.Jvm;
import com.soltatra.kernel.ext.security.channel.exception.ConnectExceptionWithUrlInfo;
import com.soltatra.kernel.ext.security.channel.exception.SidebandServletException;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.stubs.SidebandServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An agent whose enrollment fails, each failure told inside the GeneralSecurityException from sign().
 */
class EnrollmentErrorsTest {

  static HttpServer sideband;

  @BeforeAll
  static void agentAndSideband() throws Exception {
    // With automatic signing off, channel setup is expected to fail through the disabled-signing
    // enroller.
    System.setProperty("tw.te.crypto.useAutomaticCertificateSigning", "false");
    Jvm.twHome("agent.properties", "tw.services.passphrase=right", "tw.server.host=127.0.0.1");
    // Port 0 lets the system pick a free port; the server answers only on loopback.
    sideband = new SidebandServer(new File("no-console.ks"), "right").serveHttp(0);
    // sidebandFailuresAreTold expects the enroller built from a passphrase alone to reach this
    // stub, so the stub's port is published here.
    System.setProperty("webserver.http.port", "" + sideband.getAddress().getPort());
  }

  @AfterAll
  static void stop() {
    sideband.stop(0);
  }

  /**
   * Builds a real EC certificate request with the FIPS provider and returns only the cause of the
   * signing failure.
   */
  static Throwable signingFailure(AgentCertificateEnroller enroller) throws Exception {
    KeyPair kp = KeyPairGenerator.getInstance("EC", CertificateUtils.BOUNCY_CASTLE_FIPS_PROVIDER).generateKeyPair();
    PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=agent"), kp.getPublic())
        .build(CertificateUtils.createContentSigner(kp.getPrivate()));
    return assertThrows(GeneralSecurityException.class, () -> enroller.sign(csr)).getCause();
  }

  static AgentCertificateEnroller enrollerAt(String url) throws Exception {
    // The passphrase matches the stub's, so with this enroller only the URL decides the outcome.
    return new AgentCertificateEnroller((HttpURLConnection) new URL(url).openConnection(), "right");
  }

  @Test
  void disabledAutomaticSigningStopsTheChannel() {
    RMISSLChannelFactoryInitializationException e =
        assertThrows(RMISSLChannelFactoryInitializationException.class, CypherModuleAdapter::validateRMISetup);
    // The disabled-signing message may sit several wrappers deep, so the walk goes to the
    // innermost cause.
    Throwable cause = e;
    while (cause.getCause() != null) {
      cause = cause.getCause();
    }
    assertEquals(SidebandSignalingDisabledCertificateEnroller.SIDEBAND_SIGNALING_DISABLED_ERROR, cause.getMessage());
  }

  @Test
  void sidebandFailuresAreTold() throws Exception {
    int port = sideband.getAddress().getPort();
    // The stub returns 404 for any path but /sideband; the enroller replaces the body with its
    // default 404 text.
    Throwable notFound = signingFailure(enrollerAt("http://127.0.0.1:" + port + "/console/sideband"));
    assertInstanceOf(SidebandServletException.class, notFound);
    assertEquals(SidebandServletException.DEFAULT_404_ERROR_MESSAGE, notFound.getMessage());

    // A wrong passphrase changes the SHA-256 header, so the stub answers 403 with its "not
    // authorized" text.
    Throwable refused = signingFailure(new AgentCertificateEnroller("wrong"));
    assertInstanceOf(SidebandServletException.class, refused);
    assertTrue(refused.getMessage().startsWith("The agent is not authorized"), refused.getMessage());

    int closed;
    // The port is closed once read, so the connection is refused and the message must name host
    // and port.
    try (ServerSocket s = new ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    Throwable unreachable = signingFailure(enrollerAt("http://127.0.0.1:" + closed + "/sideband"));
    assertInstanceOf(ConnectExceptionWithUrlInfo.class, unreachable);
    assertTrue(unreachable.getMessage().endsWith("to 127.0.0.1 on port " + closed), unreachable.getMessage());
  }
}
