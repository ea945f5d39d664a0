package com.soltatra.kernel.ext.security.channel.exception;

import java.security.GeneralSecurityException;

/**
 * An error occurred trying to create or load this credentail accessor
 *
 */
public class CredentialAccessorException extends GeneralSecurityException {

    /**
     * Neither constructor sets a cause. Attach one with initCause if needed.
     */
    public CredentialAccessorException() {
        super();
    }
    
    public CredentialAccessorException(String msg) {
        super(msg);        
    }    
}
