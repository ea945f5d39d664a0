package com.soltatra.kernel.ext.security.channel.legacy.bc;

/**
 * marker interface that all parameter classes implement.
 */
public interface CipherParameters
{
}
