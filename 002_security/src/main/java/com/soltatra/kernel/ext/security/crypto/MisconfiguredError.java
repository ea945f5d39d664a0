package com.soltatra.kernel.ext.security.crypto;

/**
 * MisconfiguredError represents an error in how the service is configured.
 */
public class MisconfiguredError extends RuntimeException {

    /**
     * Constructs a new exception with the given error message.
     */
    public MisconfiguredError(final String string) {
        super(string);
    }

    /**
     * Constructs a new exception with a fixed error message and the specified cause.
     */
    public MisconfiguredError(final Exception e) {
        // The message is fixed, so details of the failure are reachable only through getCause. As
        // an unchecked exception it needs no throws clause.
        super("The system encountered a runtime configuration error.", e);
    }

    /**
     * Constructs a new exception wrapping another with a custom error message.
     */
    public MisconfiguredError(final String msg, final Exception e) {
        super(msg, e);
    }

}
