package com.soltatra.kernel.util;

/**
 * The Dbg class contains debugging aids and flags.
 */
public class Dbg
{
    /**
     * True when the "unittests.test" system property is set.
     */
    public static final boolean TESTING =
        System.getProperty("unittests.test") != null;
}
