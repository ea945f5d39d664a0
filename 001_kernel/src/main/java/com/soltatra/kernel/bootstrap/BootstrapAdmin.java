package com.soltatra.kernel.bootstrap;

import com.soltatra.kernel.util.ConstUtil;
import com.soltatra.kernel.util.Launchable;
import com.soltatra.kernel.util.PropertyExpander;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * All admin of startable programs goes through here.
 */
public abstract class BootstrapAdmin {

  /**
   * The name of the file in which the station configuration is stored.
   */
  private final static String STATION_CONFIG_FILENAME = "${tw.home}/data/config/agent.properties";

  /**
   * The name of the file in which the server configuration is stored.
   */
  private final static String SERVER_CONFIG_FILENAME = "${tw.home}/data/config/server.properties";

  /**
   * true if we are running on the server, false if not.
   */
  public final static boolean SERVER;
  static {
    // Reading tw.server as a string with a null default tells "not set" apart from "set to false";
    // only an explicit value is parsed as a boolean.
    final String tmpvalstr = ConstUtil.getString("tw.server", null); 
    boolean tmpval = false;
    if (tmpvalstr != null) {
      tmpval = ConstUtil.getBoolean("tw.server");
    } else {
      // Without an explicit setting, a server install is recognised by its lib/server directory.
      File libServer = new File(BootstrapAdmin.expand("${tw.home}/lib/server"));
      if (libServer.exists()) {
        tmpval = true;
      } else {
        tmpval = false;
      }
    }
    // SERVER is fixed once, when the class is initialised, so changing tw.server or lib/server
    // afterwards has no effect.
    SERVER = tmpval;
  }
  
  /**
   * The singleton instance of this type.
   */
  private static BootstrapAdmin sm_instance;

  /**
   * Protected constructor.
   */
  protected BootstrapAdmin() {
    // The class lock makes the check and the assignment atomic, so two subclasses constructed at
    // once cannot both register; the second one gets an Error.
    synchronized (BootstrapAdmin.class) {
      if (null != sm_instance) {
        throw new Error("There can only be one instance of the BootstrapAdmin!");
      }

      sm_instance = this;
    }
  }

  /**
   * Gets a singleton instance of this type.
   * @returns the singleton instance of this type.
   */
  public static synchronized BootstrapAdmin getInstance() {
    // Returns null until some subclass has been constructed.
    return sm_instance;
  }

  /**
   * The current config.
   */
  private static Properties m_config;

  /**
   * Short cut to shut down the JVM after printing an Exception.
   * @param   e    The Throwable that caused this shutdown.
   */
  public void shutdownJVM(Throwable e) {
    System.out.println("A JVM shutdown was requested due to an Exception!");
    e.printStackTrace();
    shutdownJVM();
  }

  /**
   * Shut down the JVM.
   */
  public abstract void shutdownJVM();

  /**
   * Get TripwireV2 configuration information.
   * @returns    A Properties object that contains all of the
   *             configuration information.
   */
  public static synchronized Properties getConfig() {
    // Loaded on first use and cached for the life of the VM, so later edits to the file are not
    // seen. SERVER picks server.properties over agent.properties.
    if (null == m_config) {
      m_config = loadProperties(SERVER ? SERVER_CONFIG_FILENAME : STATION_CONFIG_FILENAME, System.getProperties());
    }
    return m_config;
  }

  /**
   * Loads properties object from a file.
   * @param    filename  The name of the file to load the properties from.
   * @returns  A Properties object loaded from filename.
   */
  private static Properties loadProperties(final String filename, final Properties defs) {
    // System properties act as defaults: keys in the file override them, and missing keys fall
    // back to them.
    final Properties retval = new Properties(defs);
    InputStream is = null;
    try {
      is = new FileInputStream(BootstrapAdmin.expand(filename));
      // A missing or unreadable file leaves only the system-property defaults. A load that fails
      // partway keeps the entries read before the failure.
      retval.load(is);
    } catch (Exception e) {
      // do nothing, return whatever could be loaded.
    } finally {
      if (null != is) {
        try {
          is.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
    return retval;
  }

  /**
   * Expand system properties in a string.  The syntax for accessing a property in your string is ${property-name}.
   * @param   str    The string to have properties expanded in it.
   * @returns  The string with all instances of the system property tokens replaced with their respective values.
   */
  public static String expand(final String str) {
    return PropertyExpander.expandString(str);
  }

  /**
   * Starts up the given Launchable, storing it in the local vm's management systems, and calling doStartup on it.
   * @param   launchable   The launchable object to start.
   * @exception If the launchable's doStartup() method throws an exception, it will be rethrown here.
   */
  public abstract void startLaunchable(final Launchable launchable) throws Exception;

  /**
   * Gets all of the Launchables in the system.
   * @returns  An array of the Launchables in the system.
   */
  public abstract Launchable[] getLaunchables();

}
