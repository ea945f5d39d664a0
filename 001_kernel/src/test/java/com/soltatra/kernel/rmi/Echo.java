package com.soltatra.kernel.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** A small remote service for the registry tests. */
public interface Echo extends Remote {

  /**
   * Every method of a Remote interface has to declare RemoteException.
   */
  String echo(String text) throws RemoteException;

  /** An exported Echo that answers with its name. */
  class Impl extends UnicastRemoteObject implements Echo {
    private final String name;

    /**
     * UnicastRemoteObject's constructor exports the object, which can throw RemoteException.
     */
    public Impl(String name) throws RemoteException {
      this.name = name;
    }

    public String echo(String text) {
      return name + ":" + text;
    }
  }
}
