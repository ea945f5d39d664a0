package com.soltatra.kernel.util;

/**
 * The ConstUtil class contains static convenience methods for
 * getting various data types from static data.
 */
public class ConstUtil
{
    /**
     * getString is a convenience method that returns a system property
     * value as a string if one is present or a default value.
     */
    public static String getString(String key, String defval)
    {
        return System.getProperty(key, defval);
    }

    /**
     * getInt is a convenience method that returns a system property
     * as an Integer if one is present or a default value.
     */
    public static int getInt(String key, int defval)
    {
        // A missing or non-integer property yields defval. Integer.getInteger also accepts forms
        // such as 0x10.
        return Integer.getInteger(key, defval).intValue();
    }

    /**
     * getLong is a convenience method that returns a system property
     * as a Long if one is present or a default value.
     */
    public static long getLong(String key, long defval)
    {
        return Long.getLong(key, defval).longValue();
    }

    /**
     * getBoolean is a convenience method that returns true if the
     * system property is present and equal to "true" (case-insensitive).
     */
    public static boolean getBoolean(String key)
    {
        // There is no default here. An absent property, or any value other than true, gives false.
        return Boolean.getBoolean(key);
    }

    /**
     * getDouble is a convenience method that returns a system property
     * as a Double if one is present or a default value.
     */
    public static double getDouble(String key, double defval)
    {
        String strval = System.getProperty(key);
        if (strval == null)
            return defval;

        // Unlike getInt, a malformed value is not replaced by defval. parseDouble throws
        // NumberFormatException.
        return Double.parseDouble(strval);
    }
}
