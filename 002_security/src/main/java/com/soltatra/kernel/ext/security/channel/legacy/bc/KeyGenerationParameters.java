package com.soltatra.kernel.ext.security.channel.legacy.bc;

import java.security.SecureRandom;

/**
 * The parameters of a key pair generation: the source of randomness and the key strength in bits.
 */
public class KeyGenerationParameters
{
    private final SecureRandom random;
    private final int strength;

    public KeyGenerationParameters(SecureRandom random, int strength)
    {
        this.random = random;
        this.strength = strength;
    }

    public SecureRandom getRandom()
    {
        return random;
    }

    public int getStrength()
    {
        return strength;
    }
}
