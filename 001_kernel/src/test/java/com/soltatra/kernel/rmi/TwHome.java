package com.soltatra.kernel.rmi;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Test helper: free ports, and a server install of its own. */
class TwHome {

  /**
   * The port is free only when checked. It is released on return, so another process could take it
   * first.
   */
  static int freePort() {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (IOException e) {
      // Wrapped as an initializer error because the tests call this from static initializers.
      throw new ExceptionInInitializerError(e);
    }
  }

  /** Makes a tw.home with lib/server and the lines in data/config/configFile, and points tw.home at it. */
  static void create(String configFile, String... lines) {
    try {
      Path home = Files.createTempDirectory("twhome");
      // lib/server marks the install as a server's.
      Files.createDirectories(home.resolve("lib/server"));
      Files.createDirectories(home.resolve("data/config"));
      Files.write(home.resolve("data/config").resolve(configFile), List.of(lines));
      // Set last, after the files it points at exist.
      System.setProperty("tw.home", home.toString());
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
