package com.soltatra.kernel.ext.security.channel.legacy.bc;

/**
 * The base interface for all public/private key generators.
 */
public interface AsymmetricCipherKeyPairGenerator
{
    /**
     * Initialise the generator
     * @param parameters the parameters for the generator initialisation.
     */
    public void init(
            KeyGenerationParameters parameters);

    /**
     * which will generate the key pair.
     * 
     * @return an AsymmetricCipherKeyPair containing the generated keys.
     */
    public AsymmetricCipherKeyPair generateKeyPair();
}
