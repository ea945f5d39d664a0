package com.soltatra.kernel.ext.security.channel;

/**
 * What a key pair of the channel is for.
 */
public enum KeyPairPurpose {
    CA,
    CLIENT,
    SERVER
}
