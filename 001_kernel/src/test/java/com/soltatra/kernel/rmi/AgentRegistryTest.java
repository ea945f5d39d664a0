/*
 * Runs this JVM as an agent: a temp tw.home holds agent.properties with the server host and port,
 * and tw.server=false is set. The test then creates an RMI registry on that port and expects
 * ServerRegistry to hand back a working proxy to the Echo bound there.
 */
package com.soltatra.kernel.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.junit.jupiter.api.Test;

/**
 * An agent (tw.server=false wins over lib/server) reaches the server registry named in agent.properties.
 */
class AgentRegistryTest {

  static int serverPort = TwHome.freePort();

  static {
    // The static block runs before the test method, so tw.home and tw.server are in place before
    // BootstrapAdmin or RemoteUtils are first used.
    TwHome.create("agent.properties", "tw.server.host=127.0.0.1", "tw.server.port=" + serverPort);
    System.setProperty("tw.server", "false");
  }

  @Test
  void agentUsesTheServerRegistryFromItsConfigFile() throws Exception {
    assertFalse(BootstrapAdmin.SERVER);
    assertEquals(serverPort, RemoteUtils.getServerServicePort());
    assertEquals("127.0.0.1", RemoteUtils.getServerHostname());

    // A registry created in this JVM on the configured port stands in for the server.
    Registry server = LocateRegistry.createRegistry(serverPort);
    Echo impl = new Echo.Impl("server");
    server.rebind(Echo.class.getName(), impl);

    Echo proxy = (Echo) ServerRegistry.getInstance().getService(Echo.class);
    // getService returns a remote proxy, not the object bound in the registry.
    assertNotSame(impl, proxy);
    assertEquals("server:x", proxy.echo("x"));
  }
}
