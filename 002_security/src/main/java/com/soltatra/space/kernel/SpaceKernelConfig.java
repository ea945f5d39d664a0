package com.soltatra.space.kernel;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The configuration of this host in the space.
 */
public class SpaceKernelConfig {

    private static final SpaceKernelConfig INSTANCE = new SpaceKernelConfig();

    public static SpaceKernelConfig getInstance() {
        return INSTANCE;
    }

    /**
     * @return this host's fully qualified name.
     */
    public String getLocalFqdn() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
