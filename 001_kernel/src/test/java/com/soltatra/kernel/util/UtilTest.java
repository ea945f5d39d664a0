/*
 * Tests small kernel utilities: typed system property reads in ConstUtil, LogUtil writing info and
 * debug lines to System.out, and WeakList's add, remove, enumerate and isEmpty. The WeakList test
 * also checks that an entry collected by the garbage collector no longer appears.
 */
package com.soltatra.kernel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltatra.kernel.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilTest {

  static {
    // Set in the static block so debug logging is on before any test first touches LogUtil.
    System.setProperty("tw.log.debug", "true");
  }

  @Test
  void constUtilReadsTypedSystemProperties() {
    System.setProperty("cu.int", "42");
    // The value 9000000000 is beyond int range, so only getLong can read it.
    System.setProperty("cu.long", "9000000000");
    // Upper-case TRUE still reads as true, and a missing property reads as false.
    System.setProperty("cu.bool", "TRUE");
    System.setProperty("cu.double", "2.5");
    assertEquals(42, ConstUtil.getInt("cu.int", 1));
    assertEquals(7, ConstUtil.getInt("cu.none", 7));
    assertEquals(9000000000L, ConstUtil.getLong("cu.long", 1));
    assertTrue(ConstUtil.getBoolean("cu.bool"));
    assertFalse(ConstUtil.getBoolean("cu.none"));
    assertEquals(2.5, ConstUtil.getDouble("cu.double", 1.0));
    assertEquals(1.5, ConstUtil.getDouble("cu.none", 1.5));
    assertEquals("dflt", ConstUtil.getString("cu.none", "dflt"));
  }

  @Test
  void logUtilPrintsDebugLinesWhenTwLogDebugIsTrue() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, so a failing log call cannot
    // leave it redirected.
    System.setOut(new PrintStream(buffer, true));
    try {
      LogUtil.info("an info line");
      LogUtil.debug("a debug line");
    } finally {
      System.setOut(out);
    }
    assertTrue(buffer.toString().contains("an info line"));
    assertTrue(buffer.toString().contains("a debug line"));
  }

  @Test
  void weakListAddsRemovesAndDropsCollectedEntries() throws Exception {
    WeakList list = new WeakList();
    assertTrue(list.isEmpty());
    // new String gives objects that only these locals hold, unlike interned literals. The
    // remove("a") call below passes a different but equal object, so removal matches by equals.
    String a = new String("a");
    String b = new String("b");
    Object collectable = new Object();
    WeakReference<Object> probe = new WeakReference<>(collectable);
    list.add(a);
    list.add(collectable);
    list.add(b);
    collectable = null;
    // System.gc is only a request, so it retries up to 50 times with 20 ms pauses, about one
    // second, until the probe is cleared.
    for (int i = 0; i < 50 && probe.get() != null; i++) {
      System.gc();
      Thread.sleep(20);
    }

    List<Object> seen = new ArrayList<>();
    list.enumerate(seen::add);
    // The collected entry is skipped, and the others keep their insertion order.
    assertEquals(List.of("a", "b"), seen);

    list.remove("a");
    seen.clear();
    list.enumerate(seen::add);
    assertEquals(List.of("b"), seen);
    list.remove(b);
    assertTrue(list.isEmpty());
  }
}
