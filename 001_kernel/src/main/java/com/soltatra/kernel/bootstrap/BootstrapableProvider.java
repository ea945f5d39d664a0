package com.soltatra.kernel.bootstrap;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An interface to be implemented by provides of Bootstrapable objects.
 */
public interface BootstrapableProvider extends Remote {

  /**
   * Get an array of all of the Bootstrapable objects this server offers.
   * @param    name The name of the program doing the calling
   * @returns  If nothing to be returned an empty array should be returned.
   */
  public Bootstrapable[] getBootstrapables(final String name) throws RemoteException;

}
