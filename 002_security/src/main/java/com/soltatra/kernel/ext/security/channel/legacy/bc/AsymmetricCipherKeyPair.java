/*
 * Pairs a public and a private CipherParameters value, fixed at construction. Neither is checked,
 * so whatever is passed, null included, is returned by the getters.
 */
package com.soltatra.kernel.ext.security.channel.legacy.bc;

/**
 * A public and private key pair.
 */
public class AsymmetricCipherKeyPair
{
    private final CipherParameters publicParam;
    private final CipherParameters privateParam;

    public AsymmetricCipherKeyPair(CipherParameters publicParam, CipherParameters privateParam)
    {
        this.publicParam = publicParam;
        this.privateParam = privateParam;
    }

    public CipherParameters getPublic()
    {
        return publicParam;
    }

    public CipherParameters getPrivate()
    {
        return privateParam;
    }
}
