package com.soltatra.kernel.bootstrap;

import java.io.Serializable;

/**
 * Instances of this interface are runned by the bootstrapper.
 */
public interface Bootstrapable extends Serializable {

  /**
   * Run the implenting class.  This method will throw an exception when an error occurs.
   */
  public void run() throws Exception;

}
