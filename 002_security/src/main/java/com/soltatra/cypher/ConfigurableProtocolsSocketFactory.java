package com.soltatra.cypher;

import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that enables the given protocols on each socket of the factory it wraps.
 */
public class ConfigurableProtocolsSocketFactory extends ConfigurableCipherSuiteSocketFactory {

    private final String[] protocols;

    public ConfigurableProtocolsSocketFactory(SSLSocketFactory factory, String[] protocols) {
        super(factory, factory.getDefaultCipherSuites());
        this.protocols = protocols;
    }

    @Override
    protected Socket configure(Socket socket) {
        ((SSLSocket) socket).setEnabledProtocols(protocols);
        return socket;
    }
}
