/*
 * Unchecked wrapper that checkInstalled throws when the secure RMI socket factory cannot be
 * installed.
 */
package com.soltatra.kernel.ext.security.channel;

public class RMISSLChannelFactoryInitializationException extends RuntimeException {

    public RMISSLChannelFactoryInitializationException(Exception exception) {
        super(exception);
    }
}
