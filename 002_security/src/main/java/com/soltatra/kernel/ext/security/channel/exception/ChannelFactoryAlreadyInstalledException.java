/*
 * Signals that a channel factory is already installed; every message begins with the default text.
 */
package com.soltatra.kernel.ext.security.channel.exception;

import java.security.GeneralSecurityException;

/**
 * A channel factory has already been installed
 */
public class ChannelFactoryAlreadyInstalledException extends GeneralSecurityException {
    
    static final String defaultMsg = "A channel factory has already been installed.";

    public ChannelFactoryAlreadyInstalledException() {
        super(defaultMsg);
    }
    
    public ChannelFactoryAlreadyInstalledException(String msg) {
        // The extra text follows a single space, for example "A channel factory has already been
        // installed. foo".
        super(defaultMsg + ' ' + msg);
    }
    
}
