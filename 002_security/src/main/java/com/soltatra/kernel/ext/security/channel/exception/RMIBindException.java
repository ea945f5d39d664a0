package com.soltatra.kernel.ext.security.channel.exception;

import com.soltatra.kernel.bootstrap.BootstrapAdmin;

import java.net.BindException;

/**
 * When a {@code BindException} occurs from an RMI bind, indicate that the port specified in the properties can be changed by updating {@code tw.local.port}.
 *
 */
public class RMIBindException extends BindException {
    private static final String SERVER_PROPERTIES = "server.properties";
    private static final String AGENT_PROPERTIES = "agent.properties";

    public RMIBindException(int port, BindException exception){
        // Names server.properties or agent.properties depending on BootstrapAdmin.SERVER at
        // construction time.
        super(String.format("Cannot bind RMI Port to %d because it is already in use.  " +
                "The port setting can be changed by modifying \"tw.local.port\" in the %s config file.",
                port, BootstrapAdmin.SERVER ? SERVER_PROPERTIES : AGENT_PROPERTIES));
        // BindException has no cause constructor, so the original exception is attached
        // afterwards.
        this.initCause(exception);
    }
}
