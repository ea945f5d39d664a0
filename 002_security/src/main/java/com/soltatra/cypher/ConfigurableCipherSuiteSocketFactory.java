/*
 * Wraps another SSLSocketFactory and passes every socket it creates, whichever createSocket
 * overload is called, through configure before returning it. Here configure sets the enabled
 * cipher suites. Subclasses override configure to change a different setting while reusing the
 * delegation.
 */
package com.soltatra.cypher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that enables the given cipher suites on each socket of the factory it wraps.
 */
public class ConfigurableCipherSuiteSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;
    private final String[] cipherSuites;

    public ConfigurableCipherSuiteSocketFactory(SSLSocketFactory factory, String[] cipherSuites) {
        this.factory = factory;
        this.cipherSuites = cipherSuites;
    }

    /**
     * Sets what this factory configures on a socket of the wrapped factory.
     */
    protected Socket configure(Socket socket) {
        ((SSLSocket) socket).setEnabledCipherSuites(cipherSuites);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the configured suites rather than the wrapped factory's defaults, so callers see
        // what each created socket will enable.
        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Supported suites come from the wrapped factory, since its implementation decides what
        // can be negotiated.
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return configure(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose makes closing the TLS socket
        // close s too.
        return configure(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(factory.createSocket(address, port, localAddress, localPort));
    }
}
