/*
 * Runs this JVM as a server because the temp tw.home contains lib/server, with its registry port
 * read from server.properties. The first test checks the role, the port and the loaded config. The
 * second follows one CloseableRegistry through local registration, a service bound only in the
 * registry, a rebind behind an existing proxy, unbinding and shutdown. The second test's steps
 * depend on each other: the proxy from one step is reused after the rebind, and the final list
 * assumes Echo was unregistered.
 */
package com.soltatra.kernel.rmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.junit.jupiter.api.Test;

/**
 * A server found by its lib/server directory, its port read from server.properties.
 */
class ServerRegistryTest {

  /**
   * Chosen once at class load and shared by both tests and the config file.
   */
  static int port = TwHome.freePort();

  static {
    // No tw.server property is set, so only the lib/server directory in this home can make the
    // role server.
    TwHome.create("server.properties", "tw.local.port=" + port);
  }

  /** A second service type, bound in the registry but not registered with the ServerRegistry. */
  public interface Other extends Echo {
  }

  /**
   * Inherits Echo.Impl, so echo answers "name:text" and the output shows which instance replied.
   */
  static class OtherImpl extends Echo.Impl implements Other {
    OtherImpl(String name) throws RemoteException {
      super(name);
    }
  }

  @Test
  void serverRoleAndPortComeFromTheInstallAndItsConfigFile() {
    assertTrue(BootstrapAdmin.SERVER);
    assertEquals(String.valueOf(port), BootstrapAdmin.getConfig().getProperty("tw.local.port"));
    // The config also carries system properties such as java.version, and getConfig returns the
    // same object on each call.
    assertEquals(System.getProperty("java.version"), BootstrapAdmin.getConfig().getProperty("java.version"));
    assertSame(BootstrapAdmin.getConfig(), BootstrapAdmin.getConfig());
    assertEquals(port, RemoteUtils.getLocalServicePort());
  }

  @Test
  void registersServicesAndReconnectsItsProxyToAReboundService() throws Exception {
    CloseableRegistry registry = CloseableRegistry.getInstance();
    assertSame(registry, RemoteUtils.getServerRegistry());
    assertEquals(port, registry.getPort());

    Echo local = new Echo.Impl("local");
    ServerRegistry.getInstance().register(Echo.class, local);
    // A locally registered service comes back as the same object, and it is also bound in the
    // local registry under the interface name, so a lookup there yields a working stub.
    assertSame(local, ServerRegistry.getInstance().getService(Echo.class));
    Echo remote = (Echo) RemoteUtils.getLocalRegistry().lookup(Echo.class.getName());
    assertEquals("local:hi", remote.echo("hi"));

    OtherImpl first = new OtherImpl("first");
    // Bound straight into the registry as a stub, bypassing register, so getService must find it
    // remotely.
    registry.bind(Other.class.getName(), UnicastRemoteObject.toStub(first));
    Other proxy = (Other) ServerRegistry.getInstance().getService(Other.class);
    assertNotSame(first, proxy);
    assertEquals("first:a", proxy.echo("a"));
    // A second getService returns the same proxy object.
    assertSame(proxy, ServerRegistry.getInstance().getService(Other.class));

    UnicastRemoteObject.unexportObject(first, true);
    OtherImpl second = new OtherImpl("second");
    registry.rebind(Other.class.getName(), UnicastRemoteObject.toStub(second));
    // The first object is unexported and a second one is rebound under the same name, yet the old
    // proxy still answers, now with "second". So the proxy does not keep the dead stub.
    assertEquals("second:b", proxy.echo("b"));
    UnicastRemoteObject.unexportObject(second, true);

    ServerRegistry.getInstance().unregister(Echo.class);
    // unregister removed the Echo binding, leaving only Other in the registry.
    assertArrayEquals(new String[] {Other.class.getName()}, registry.list());
    registry.unbind(Other.class.getName());
    assertThrows(NotBoundException.class, () -> registry.lookup(Other.class.getName()));

    registry.shutdown();
    registry.close();
    // After shutdown and close, a fresh client lookup on the same port fails.
    assertThrows(RemoteException.class, () -> RemoteUtils.getRemoteRegistry("127.0.0.1", port).list());
  }
}
