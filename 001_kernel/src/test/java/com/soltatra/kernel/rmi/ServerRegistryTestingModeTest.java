/*
 * With unittests.test set, ServerRegistry serves only services registered in this JVM. Once one is
 * unregistered, getService fails instead of looking it up over RMI.
 */
package com.soltatra.kernel.rmi;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.rmi.RemoteException;

import org.junit.jupiter.api.Test;

/**
 * Under unittests.test the ServerRegistry keeps to its own map and never touches RMI.
 */
class ServerRegistryTestingModeTest {

  static {
    System.setProperty("unittests.test", "true");
    // A server port is configured, yet the test expects no remote lookup through it.
    System.setProperty("tw.server.port", "1");
  }

  @Test
  void servesOnlyWhatWasRegisteredLocally() throws Exception {
    Echo service = new Echo.Impl("local");
    ServerRegistry.getInstance().register(Echo.class, service);
    assertSame(service, ServerRegistry.getInstance().getService(Echo.class));
    ServerRegistry.getInstance().unregister(Echo.class);
    // After unregistering, the lookup fails with RemoteException rather than falling back to any
    // registry.
    assertThrows(RemoteException.class, () -> ServerRegistry.getInstance().getService(Echo.class));
  }
}
