/*
 * Checks that the secure channel will not start over a different RMI socket factory that the JVM
 * already holds. It installs a factory whose sockets are all null, then expects checkInstalled to
 * fail.
 */
package com.soltatra.kernel.ext.security.channel;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltatra.kernel.ext.security.channel.exception.ChannelFactoryAlreadyInstalledException;

import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.junit.jupiter.api.Test;

class ChannelAlreadyInstalledTest {

  @Test
  void anotherInstalledSocketFactoryIsRefused() throws Exception {
    // The RMI socket factory can be set only once per JVM, so this test needs a JVM where nothing
    // has installed one yet.
    RMISocketFactory.setSocketFactory(new RMISocketFactory() {
      public Socket createSocket(String host, int port) {
        return null;
      }

      public ServerSocket createServerSocket(int port) {
        return null;
      }
    });
    RMISSLChannelFactoryInitializationException e =
        assertThrows(RMISSLChannelFactoryInitializationException.class, RMISSLChannelFactory::checkInstalled);
    // The reason is carried as the cause, not as the thrown type.
    assertInstanceOf(ChannelFactoryAlreadyInstalledException.class, e.getCause());
  }
}
