/*
 * Tests the I5OSSystem static helpers against the local machine: mapping CCSIDs and files to
 * charset names, running commands and reporting their failures, and sending and receiving messages
 * through a plain text file used as the queue. Each test works only inside the JUnit temp
 * directory, so every file it creates is removed when the test ends.
 */
package com.soltatra.kernel.i5os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class I5OSSystemTest {

  @TempDir
  Path dir;

  @Test
  void namesCharsetsOfCcsidsAndFiles() throws Exception {
    assertEquals("UTF-8", I5OSSystem.getCharsetName(1208));
    assertEquals("UTF-16", I5OSSystem.getCharsetName(1200));
    // CCSID 13488 gives the same charset name as 1200.
    assertEquals("UTF-16", I5OSSystem.getCharsetName(13488));
    assertEquals("IBM-037", I5OSSystem.getCharsetName(37));
    assertEquals("IBM-500", I5OSSystem.getCharsetName(500));
    Path file = Files.writeString(dir.resolve("f.txt"), "x");
    // A file's charset comes from its CCSID; a freshly written one-letter file reports UTF-8 here.
    assertEquals("UTF-8", I5OSSystem.getCharsetName(file.toString()));
    // A missing path is an IOException whose message names the path, not a default CCSID.
    IOException e = assertThrows(IOException.class, () -> I5OSSystem.getCcsid(dir.resolve("none").toString()));
    assertTrue(e.getMessage().contains("none"));
  }

  @Test
  void runsClCommandsAndReportsFailures() throws Exception {
    File made = dir.resolve("made").toFile();
    // With true as the second argument the file is not created, so touch did not run; the
    // one-argument call below runs it.
    I5OSSystem.runCL("touch " + made, true);
    assertFalse(made.exists());
    I5OSSystem.runCL("touch " + made);
    assertTrue(made.exists());
    // A blank command fails even with true as the second argument.
    assertThrows(I5OSException.class, () -> I5OSSystem.runCL("  ", true));
    I5OSException e = assertThrows(I5OSException.class, () -> I5OSSystem.runCL("exit 3"));
    // A non-zero exit status surfaces in getSystemDetail; "exit 3" must leave 3 in it.
    assertTrue(e.getSystemDetail().contains("3"));
  }

  @Test
  void sendsAndReceivesMessages() throws Exception {
    I5OSSystem.sendMessage("hello from the test");
    Path queue = Files.writeString(dir.resolve("queue"), "first\nsecond\n");
    // Receiving takes the first line off the file and rewrites the file with the remaining lines,
    // as the next assertion shows.
    assertEquals("first", I5OSSystem.receiveMessage(queue.toString(), "ok", 1));
    assertEquals("second\n", Files.readString(queue));
    assertEquals("second", I5OSSystem.receiveMessage(queue.toString(), "ok", 0));
    // Once both lines are taken the queue is empty and a receive fails, as does one on a missing
    // file.
    assertThrows(I5OSException.class, () -> I5OSSystem.receiveMessage(queue.toString(), "ok", 1));
    assertThrows(I5OSException.class, () -> I5OSSystem.receiveMessage(dir.resolve("none").toString(), "ok", 0));
  }
}
