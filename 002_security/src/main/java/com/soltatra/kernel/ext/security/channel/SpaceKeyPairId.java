/*
 * Defines the identity of each key pair: organizational unit, whether the host name becomes the
 * CN, purpose and key algorithm. Key store aliases, distinguished names and X500Principals are
 * built from those fields. The no-argument DN and principal methods fill the CN from the local
 * FQDN in SpaceKernelConfig. A few deprecated constants override the alias or DN format.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.space.kernel.SpaceKernelConfig;

import java.util.Locale;

import javax.security.auth.x500.X500Principal;

public enum SpaceKeyPairId {
    MASTER("Root TE CA", false, KeyPairPurpose.CA, "RSA"),
    RMI_HOSTCA("TE RMI Host CA RSA", true, KeyPairPurpose.CA, "RSA"),
    RMI_CLIENT_ECDSA("TE RMI Client ECDSA", true, KeyPairPurpose.CLIENT, "ECDSA"),
    RMI_SERVER_ECDSA("TE RMI Server ECDSA", true, KeyPairPurpose.SERVER, "ECDSA"),
    TOMCAT("TE HTTPD Server", true, KeyPairPurpose.SERVER, "RSA"),

    
    /**
     * The DN is a fixed CN that ignores both the given name and the OU, and the alias is fixed
     * rather than taken from the constant name.
     */
    @Deprecated TRIPWIRE_SITE_MASTER("Tripwire Site Master", false, KeyPairPurpose.CA, "DSA") {
        @Override
        public String getDN(String commonName) {
            return "CN=Tripwire Site Master";
        }

        @Override
        public String getAlias() {
            return "tripmaster";
        }
    },
    /**
     * The DN holds only the given name as CN, with no OU.
     */
    @Deprecated SPACECHANNEL("Legacy TE RMI Client/Server", true, KeyPairPurpose.CLIENT, "DSA") {
        @Override
        public String getDN(String commonName) {
            return "CN=" + commonName;
        }
    },
    
    @Deprecated LEGACY_FIPS_MASTER("Master TE CA", false, KeyPairPurpose.CA, "RSA"),
    @Deprecated LEGACY_FIPS_RMI_HOSTCA("TE RMI Host CA", true, KeyPairPurpose.CA, "RSA"),

    
    
    
    
    @Deprecated LEGACY_FIPS_RMI_CLIENT("TE RMI Client", true, KeyPairPurpose.CLIENT, "RSA"),
    @Deprecated LEGACY_FIPS_RMI_SERVER("TE RMI Server", true, KeyPairPurpose.SERVER, "RSA"),

    
    /**
     * These share their OU strings with the LEGACY_FIPS_ constants but use fixed aliases, so their
     * entries sit under different key store names.
     */
    @Deprecated LEGACY_AGENT_FIPS_MASTER("Master TE CA", false, KeyPairPurpose.CA, "RSA") {
        @Override
        public String getAlias() {
            return "master";
        }
    },
    @Deprecated LEGACY_AGENT_FIPS_RMI_CLIENT("TE RMI Client", false, KeyPairPurpose.CLIENT, "RSA") {
        @Override
        public String getAlias() {
            return "rmi_client";
        }
    },
    @Deprecated LEGACY_AGENT_FIPS_RMI_SERVER("TE RMI Server", false, KeyPairPurpose.SERVER, "RSA") {
        @Override
        public String getAlias() {
            return "rmi_server";
        }
    },
    @Deprecated LEGACY_AGENT_FIPS_RMI_HOSTCA("TE RMI Host CA", false, KeyPairPurpose.CA, "RSA") {
        @Override
        public String getAlias() {
            return "rmi_hostca";
        }
    };

    private final String ou;
    /**
     * When true, getDN appends the common name as CN; when false, the DN is the OU alone.
     */
    private final boolean hostnameCn;
    private final KeyPairPurpose purpose;
    private final String keyAlgorithm;
    
    SpaceKeyPairId(String ou, boolean hostnameCn, KeyPairPurpose purpose, String keyAlgorithm) {
        this.ou = ou;
        this.hostnameCn = hostnameCn;
        this.purpose = purpose;
        this.keyAlgorithm = keyAlgorithm;
    }

    /**
     * The default alias is the lowercased constant name, for example RMI_CLIENT_ECDSA gives
     * "rmi_client_ecdsa".
     */
    public String getAlias() {
        return toString();
    }

    public String getDN() {
        return getDN(SpaceKernelConfig.getInstance().getLocalFqdn());
    }
    
    /**
     * Example: RMI_SERVER_ECDSA with "myhost" gives "OU=TE RMI Server ECDSA, CN=myhost", while
     * MASTER ignores the argument and gives "OU=Root TE CA".
     */
    public String getDN(String commonName) {
        StringBuilder retval = new StringBuilder("OU=").append(getOu());
        if (hostnameCn) {
            retval.append(", CN=").append(commonName);
        }
        return retval.toString();
    }
    
    public KeyPairPurpose getPurpose() {
        return purpose;
    }
 
    @Override
    public String toString() {
        // A fixed English locale keeps the lowercasing, and so every alias, the same whatever the
        // default locale.
        return super.toString().toLowerCase(Locale.ENGLISH);
    }
    
    public String getOu() {
        return ou;
    }
    
    public X500Principal getPrincipal() {
        return getPrincipal(SpaceKernelConfig.getInstance().getLocalFqdn());
    }
    
    /**
     * The X500Principal constructor parses the DN string and rejects one that is not well formed
     * with an IllegalArgumentException.
     */
    public X500Principal getPrincipal(String commonName) {
        return new X500Principal(getDN(commonName));
    }
    
    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }
    
    public String getDisplayName() {
        // Example: TOMCAT gives "TE HTTPD Server (RSA)".
        return String.format("%s (%s)", ou, keyAlgorithm);
    }
}
