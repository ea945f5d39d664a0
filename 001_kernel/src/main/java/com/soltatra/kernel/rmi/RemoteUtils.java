package com.soltatra.kernel.rmi;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;
import com.soltatra.kernel.log.LogUtil;
import com.soltatra.kernel.util.ConstUtil;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

/**
 * Utilities for dealing with RMI.
 */
public class RemoteUtils {

  /**
   * Default service port, taken from tw.services.port or 9898 if that is not set.
   */
  public final static int DEFAULT_PORT = ConstUtil.getInt("tw.services.port", 9898);

  /**
   * Host specified by user to use as the interface address for RPC connections.
   */
  public final static String USER_SPECIFIED_RMI_HOST = ConstUtil.getString("tw.rpc.interfaceAddr", null);

  /**
   * The local server port.
   */
  private static int sm_localPort;

  /**
   * The server port.
   */
  private static int sm_serverPort;



  /**
   * Gets the local registry which another local object may use to register on.
   * @returns The local registry.
   * @exception Throws an exception whenever a remote exception occurs when
   *            creating or getting the actual Registry.
   */
  public static Registry getLocalRegistry() throws RemoteException {
    // Without tw.rpc.interfaceAddr, the registry is looked up on the local host.
    if (USER_SPECIFIED_RMI_HOST == null) {
      return LocateRegistry.getRegistry(RemoteUtils.getLocalServicePort());
    }
    return LocateRegistry.getRegistry(USER_SPECIFIED_RMI_HOST, RemoteUtils.getLocalServicePort());
  }

  /**
   * Gets the server registry.
   * @returns  The value of BootstrapAdmin.SERVER determines if in process or remote registry will be used.
   */
  public static Registry getServerRegistry() throws RemoteException {
    Registry registry;
    // A server VM hosts the registry itself, created on first use on tw.local.port. A station
    // connects to tw.server.host on tw.server.port.
    if (BootstrapAdmin.SERVER) {
      // This is local to the current VM
      registry = CloseableRegistry.getInstance();
    } else {
      registry = LocateRegistry.getRegistry(RemoteUtils.getServerHostname(), RemoteUtils.getServerServicePort());
    }
    return registry;
  }


  /**
   * Gets the Registry for a remote machine based on the machine name and service port.
   * @param   remoteHost   Name of the remote machine.
   * @param   remotePort   Service port on remote machine.
   * @returns A Registry.
   * @exception Throws an exception whenever a remote exception occurs when
   *            creating or getting the actual Registry.
   */
  public static Registry getRemoteRegistry(final String remoteHost, final int remotePort) throws RemoteException {
    return LocateRegistry.getRegistry(remoteHost, remotePort);
  }

  /**
   * Returns the Local server port.
   * @returns  Port to be used w/ local RegistryImpl object.
   */
  public synchronized static int getLocalServicePort() {
    // Zero means the port has not been read yet. The value is cached after the first call, so
    // configuration changes afterwards are not seen.
    if (0 == sm_localPort) {
      // Order is tw.local.port from the config file, then from system properties, then
      // DEFAULT_PORT. A non-numeric value also falls back.
      sm_localPort = getInt("tw.local.port", DEFAULT_PORT);
    }
    return sm_localPort;
  }

  /**
   * Returns the Server port.
   * @returns  Port to be used w/ serverside RegistryImpl object.
   */
  public synchronized static int getServerServicePort() {
    if (0 == sm_serverPort) {
      sm_serverPort = getInt("tw.server.port", DEFAULT_PORT);
    }
    return sm_serverPort;
  }

  /**
   * Gets the name of the host the current server lives on.
   * @returns  The value of tw.server.host or the name "localhost" if none exist.
   */
  public static String getServerHostname() {
    // Returns "localhost" when tw.server.host is set neither in the config file nor as a system
    // property.
    return getString("tw.server.host", "localhost");
  }

  private static String getString(final String name, final String def) {
    return getProperties().getProperty(name, def);
  }

  private static int getInt(final String name, final int def) {
    int retval = def;

    try {
      // A missing key yields null, and parseInt then throws NumberFormatException. That is logged
      // only at debug level and the default is kept. For example, "abc" gives 9898 when
      // tw.services.port is unset.
      retval = Integer.parseInt(getProperties().getProperty(name));
    } catch (Exception e) {
      LogUtil.debug(e);
    }

    return retval;
  }

  /**
   * Gets the default system configuration.
   * @returns Properties.
   */
  private static Properties getProperties() {
    // Every lookup goes through BootstrapAdmin.getConfig, so SERVER decides which file is read.
    return BootstrapAdmin.getConfig();
  }

}
