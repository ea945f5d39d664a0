/*
 * Replaces each ${name} in a string with the system property of that name, and ${/} with the
 * platform file separator. expand(String) does the scanning and throws GeneralSecurityException
 * when a named property is unset. expandString and both expandSystemProperty methods wrap it and
 * return the input unchanged on that failure. expand(Properties) applies it to every value and
 * builds a new Properties object. Inserted values are not scanned again, so a value that itself
 * contains ${...} stays literal.
 */
package com.soltatra.kernel.util;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The PropertyExpander class expands references in strings of the
 * form ${key} for the expander key "key".
 */
public class PropertyExpander 
{
    public static String START_TOKEN = "${";
    public static char END_TOKEN = '}';

    PropertyExpander()
    {
    }
    
    /**
     * expand() expands a property value before it is used
     */
    public static Properties expand(Properties props) 
        throws GeneralSecurityException 
    {
        Properties newProps = new Properties();

        // propertyNames also yields keys found only in the defaults of props, so those values end
        // up as plain entries of the result.
        Enumeration propNamesEnum = props.propertyNames();
        while (propNamesEnum.hasMoreElements()) 
        {
            String propName = (String)propNamesEnum.nextElement();
            // One unset reference aborts the whole copy with the exception, and no partial result
            // is returned.
            String value = expand(props.getProperty(propName));
            newProps.setProperty(propName, value);
        }

        return newProps;
    }

    public static String expandSystemProperty(String propname, String defval)
    {
        return expandString(System.getProperty(propname, defval));
    }

    public static String expandSystemProperty(String propname)
    {
        // An unset property gives null here rather than an expanded default.
        String sysprop = System.getProperty(propname);
        if ( sysprop == null )
            return null;

        return expandString(sysprop);
    }

    /**
     * expandString() expands a string and does not throw an
     * exception. If there is an exception, we just return
     * the original string.
     */
    public static String expandString(String s)
    {
        try
        {
            return expand(s);
        }
        catch (GeneralSecurityException ex)
        {
            return s;
        }
    }

    /**
     * expand() expands a property value before it is used
     */
    public static String expand(String s) throws GeneralSecurityException
    {
        if ( s == null )
            return null;

        // Without any "${" the same string is returned with no copying.
        int cur = s.indexOf(START_TOKEN, 0);

        if (cur == -1) {
            return s;
        }

        StringBuffer stringbuffer = new StringBuffer(s.length());
        int end = s.length();
        int beg = 0;
        while (cur < end) {
            if(cur > beg) {
                stringbuffer.append(s.substring(beg, cur));
                beg = cur;
            }
            int i;
            // The empty-bodied loop leaves i at the closing brace, or at end when there is none.
            for(i = cur + START_TOKEN.length(); i < end && s.charAt(i) != END_TOKEN; i++);
            // An unterminated reference such as "a${x" is kept literally from "${" onward.
            if(i == end) {
                stringbuffer.append(s.substring(cur, i));
                break;
            }
            String propToExpand = s.substring(cur + START_TOKEN.length(), i);
            if(propToExpand.equals("/")) {
                stringbuffer.append(File.separatorChar);
            }
            else {
                String expandValue = System.getProperty(propToExpand);
                if (expandValue == null) {
                    throw new GeneralSecurityException("unable to expand property " + propToExpand);
                }
                stringbuffer.append(expandValue);
            }
            // Example: "a${x}b" with x=1 appends "a" and then "1", sets beg to 5 just past the
            // brace, finds no further "${", and appends "b", giving "a1b".
            beg = i + 1;
            cur = s.indexOf(START_TOKEN, beg);
            if (cur != -1) 
                continue;
            if(beg < end) {
                stringbuffer.append(s.substring(beg, end));
            }
            break;
        }

        return stringbuffer.toString();
    }
}
