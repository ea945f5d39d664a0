/*
 * Declares an RMI remote interface with one call that returns an untyped object.
 */
package com.soltatra.kernel.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ProxyProvider extends Remote {

  /**
   * Callers must cast the result themselves.
   */
  public Object getProxy() throws RemoteException;

}
