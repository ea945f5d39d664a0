package com.soltatra.kernel.ext.rmi;

import com.soltatra.kernel.rmi.RemoteUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * RMI host helpers.
 */
public class RmiUtils {

    /**
     * @return the server host, an IPv6 literal in brackets.
     */
    public static String getTwServerHostSuitableForUrl() {
        String host = RemoteUtils.getServerHostname();
        return host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
    }

    /**
     * When this process binds its server sockets to one address (tw.rpc.interfaceAddr), a host that
     * names this machine (a loopback address or its own name) is reached at that address instead.
     */
    public static String overrideIncorrectRmiHost(InetAddress boundAddress, String host) {
        if (boundAddress == null) {
            return host;
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (InetAddress.getByName(host).isLoopbackAddress()
                    || host.equalsIgnoreCase(local.getHostName())
                    || host.equalsIgnoreCase(local.getCanonicalHostName())) {
                return boundAddress.getHostAddress();
            }
        } catch (UnknownHostException e) {
            // not a name of this machine
        }
        return host;
    }
}
