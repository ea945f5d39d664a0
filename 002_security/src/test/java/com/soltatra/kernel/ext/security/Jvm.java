package com.soltatra.kernel.ext.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a tw.home of its own, and other JVMs on this class path.
 */
public class Jvm {

  /** Makes a tw.home with the given lines in data/config/<file> and points tw.home at it. */
  public static Path twHome(String configFile, String... lines) throws IOException {
    // No lib/server is made here, so tests set tw.server themselves where the role matters.
    Path home = Files.createTempDirectory("twhome");
    Files.createDirectories(home.resolve("data/config"));
    Files.write(home.resolve("data/config").resolve(configFile), List.of(lines));
    System.setProperty("tw.home", home.toString());
    return home;
  }

  /** The README's example, a single source file. */
  public static final String EXAMPLE = new File("../example/SecureChannelExample.java").getAbsolutePath();

  /**
   * Starts a main class (or source file) with its arguments in another JVM, with this JVM's class path,
   * security settings and the given -D settings.
   */
  public static Process start(List<String> settings, String... mainAndArgs) throws IOException {
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    // Passes on this JVM's security properties and policy so the child runs under the same
    // settings.
    for (String name : new String[] {"java.security.properties", "java.security.policy"}) {
      command.add("-D" + name + "=" + System.getProperty(name));
    }
    settings.forEach(s -> command.add("-D" + s));
    // java runs a single .java source file directly, so EXAMPLE can stand where a main class would
    // go.
    command.addAll(List.of(mainAndArgs));
    // Standard error is merged in, so output() returns everything the child printed.
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /** Waits for the JVM to end and returns what it printed; fails on a non-zero exit. */
  public static String output(Process process) throws Exception {
    // Read to the end before waiting: this blocks until the child closes its output, and a full
    // pipe cannot stall the child.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Sixty seconds at most. On a timeout or a non-zero exit the child is killed and its output
    // goes into the failure.
    if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
      process.destroyForcibly();
      throw new AssertionError("JVM failed:\n" + out);
    }
    return out;
  }
}
