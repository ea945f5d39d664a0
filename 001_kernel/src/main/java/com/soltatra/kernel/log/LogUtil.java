package com.soltatra.kernel.log;

import com.soltatra.kernel.util.ConstUtil;

/**
 * A class to simply logging until the logging classes are available.
 */
public class LogUtil {
  /**
   * Read once, when the class is initialised; changing tw.log.debug afterwards has no effect. All
   * output, including stack traces, goes to standard out.
   */
  private static final boolean DEBUG = ConstUtil.getBoolean("tw.log.debug");

  /**
   * Log an information level message.
   * @param   msg   The message to log.
   */
  public static void info(final String msg) {
    // Info messages always print, whatever DEBUG says.
    System.out.println(msg);
  }

  /**
   * Log an information level message.
   * @param   e     The throwable to log.
   */
  public static void info(final Throwable e) {
    // A null throwable throws NullPointerException here.
    e.printStackTrace(System.out);
  }

  /**
   * Log an information level message.
   * @param   msg   The message to log.
   * @param   e     The throwable to log.
   */
  public static void info(final String msg, final Throwable e) {
    System.out.println(msg);
    e.printStackTrace(System.out);
  }

  /**
   * Log a debug level message.
   * @param   msg   The message to log.
   */
  public static void debug(final String msg) {
    if (!DEBUG) {
      return;
    }
    System.out.println(msg);
  }

  /**
   * Log a debug level message.
   * @param   e     The throwable to log.
   */
  public static void debug(final Throwable e) {
    if (!DEBUG) {
      return;
    }
    e.printStackTrace(System.out);
  }

  /**
   * Log a debug level message.
   * @param   msg   The message to log.
   * @param   e     The throwable to log.
   */
  public static void debug(final String msg, final Throwable e) {
    if (!DEBUG) {
      return;
    }
    System.out.println(msg);
    e.printStackTrace(System.out);
  }

}
