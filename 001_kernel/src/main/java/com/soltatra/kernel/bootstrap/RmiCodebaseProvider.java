package com.soltatra.kernel.bootstrap;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An interface to be implemented by providers of RPC codebase.
 */
public interface RmiCodebaseProvider extends Remote {

  /**
   * Get an array of all of the urls this server offers.
   * @returns  If nothing to be returned an empty array should be returned.
   */
  public URL[] getRmiCodebaseUrls() throws RemoteException;

}
