package com.soltatra.kernel.rmi;

import com.soltatra.kernel.util.Launchable;

import java.io.IOException;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * A closeable implementation of the rmi registry.  It is the responsability of an external object to ensure that close() is called when the registry is no longer needed.
 */
public class CloseableRegistry implements Registry, Launchable {

  /**
   * Creates a registry on the local service port.  See also getInstance().
   * @exception Throws an exception whenever a remote exception occurs when
   *            creating the actual Registry.
   */
  public CloseableRegistry() throws RemoteException {
    // Field initialisers run before this body, so m_port is already read from the configuration.
    // Fails with RemoteException if the port cannot be bound.
    m_registry = LocateRegistry.createRegistry(m_port);
  }

  /**
   * Gets the port on which this registry is listening for rmi requests.
   * @returns The port on which this registry is listening.
   */
  public int getPort() {
    return m_port;
  }

  /**
   * Nothing to do, since the registry is exported as soon as it is constructed.
   */
  public void startup() throws Exception {}
  public void shutdown() throws Exception {
    close();
  }

  private final Registry m_registry;
  private boolean m_closed = false;
  private final int m_port = RemoteUtils.getLocalServicePort();
  private static CloseableRegistry INSTANCE;

  public static synchronized CloseableRegistry getInstance() {
    if (null == INSTANCE) {
      // This is local to the current VM
      try {
        // Creation failures are wrapped as unchecked. INSTANCE stays null, so the next call tries
        // again.
        INSTANCE = new CloseableRegistry();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return INSTANCE;
  }

  public void bind(final String name, final Remote obj) throws AlreadyBoundException, RemoteException {
    m_registry.bind(name, obj);
  }

  public void unbind(final String name) throws RemoteException, NotBoundException, AccessException {
    m_registry.unbind(name);
  }

  public void rebind(final String name, final Remote obj) throws RemoteException, AccessException {
    m_registry.rebind(name, obj);
  }

  public String[] list() throws RemoteException, AccessException {
    return m_registry.list();
  }

  public Remote lookup(final String name) throws AccessException, NotBoundException, RemoteException {
    return m_registry.lookup(name);
  }

  public void close() throws IOException {
    // A second close is a no-op. After close, getInstance still returns this closed instance.
    if (m_closed) {
      return;
    }
    m_closed = true;
    // Passing true unexports even while calls are in progress.
    UnicastRemoteObject.unexportObject(m_registry, true);
  }

}
