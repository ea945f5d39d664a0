package com.soltatra.kernel.ext.security.channel.legacy.bc;

/**
 * interface for message digests that also allow some variants.
 */
@Deprecated
public interface ExtendedDigest
    extends Digest
{
    /**
     * return the size of the internal buffer used to store data.
     * 
     * @return the size of the internal buffer used to store data.
     */
    public int getByteLength();
}
