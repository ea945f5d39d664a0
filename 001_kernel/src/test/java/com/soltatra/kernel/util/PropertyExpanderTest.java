/*
 * Tests PropertyExpander's ${name} substitution from system properties, including the ${/}
 * file-separator token and nested references. It also covers the split between expand, which
 * throws GeneralSecurityException on an unknown name, and expandString, which leaves the text
 * unchanged.
 */
package com.soltatra.kernel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertyExpanderTest {

  @Test
  void expandsSystemPropertiesAndTheFileSeparator() throws Exception {
    System.setProperty("pe.home", "/opt/te");
    System.setProperty("pe.ref", "${pe.home}${/}bin");
    // ${/} becomes File.separator, and the text after the last reference is kept as is.
    assertEquals("/opt/te" + File.separator + "data!", PropertyExpander.expand("${pe.home}${/}data!"));
    assertEquals("x/opt/te", BootstrapAdmin.expand("x${pe.home}"));
    // The value of pe.ref is itself expanded, so the nested ${pe.home} and ${/} are resolved too.
    assertEquals("/opt/te" + File.separator + "bin", PropertyExpander.expandSystemProperty("pe.ref"));
    // The default is expanded like a value; with no default an unset property gives null.
    assertEquals("/opt/te", PropertyExpander.expandSystemProperty("pe.unset", "${pe.home}"));
    assertNull(PropertyExpander.expandSystemProperty("pe.unset"));
    // An unclosed ${ is left in the text rather than failing.
    assertEquals("open ${pe.home", PropertyExpander.expand("open ${pe.home"));

    Properties props = new Properties();
    props.setProperty("dir", "${pe.home}/lib");
    // expand(Properties) returns properties whose values are expanded.
    assertEquals("/opt/te/lib", PropertyExpander.expand(props).getProperty("dir"));
  }

  @Test
  void anUnknownNameFailsExpandAndLeavesExpandStringAlone() {
    // One unknown name makes expand throw, while expandString returns the input untouched;
    // expand(Properties) throws in the same case.
    assertThrows(GeneralSecurityException.class, () -> PropertyExpander.expand("a ${pe.nothing} b"));
    assertEquals("a ${pe.nothing} b", PropertyExpander.expandString("a ${pe.nothing} b"));
    Properties props = new Properties();
    props.setProperty("bad", "${pe.nothing}");
    assertThrows(GeneralSecurityException.class, () -> PropertyExpander.expand(props));
  }
}
