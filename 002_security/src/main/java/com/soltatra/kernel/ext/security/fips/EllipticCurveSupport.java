package com.soltatra.kernel.ext.security.fips;

import java.security.Security;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Function to get available elliptic curves as a comma separated string. Checks to see if the curve is sec* if so
 * then it checks to see the bit strength; if it is greater than the cutoff then the curve is added to the comma
 * separated string. Otherwise it is ignored. secp224r1 is always placed first. This is used to set the system property
 * jdk.tls.namedGroups, which sets the elliptic curve support for the JVM
 */
public class EllipticCurveSupport {

    protected static int DEFAULT_CURVE_STRENGTH_CUTOFF = 256;

    public static void setSupportedCurveStrengths() {
        // An existing jdk.tls.namedGroups setting always wins. The computed list is used only when
        // the property is unset.
        if (System.getProperty("jdk.tls.namedGroups") == null) {
            System.setProperty("jdk.tls.namedGroups",getListOfSupportedCurves());
        }
    }

    protected static String getListOfSupportedCurves() {
        StringBuilder curveNames = new StringBuilder();
        // This throws NullPointerException when the SunEC provider or this property is absent.
        String ecSupportedCurves = Security.getProvider("SunEC").getProperty("AlgorithmParameters.EC SupportedCurves");
        String[] curves = ecSupportedCurves.split("\\|");
        for(String rawCurve: curves) {
            String curveName = getCurveName(rawCurve);
            // Names such as secp384r1 and sect409k1 both pass this prefix test.
            if(curveName.startsWith("sec")) {
                int curveStrength = getCurveStrength(curveName);
                // The comparison is strict: secp256r1 (256) is dropped, while secp384r1 and
                // secp521r1 are kept.
                if(curveStrength > DEFAULT_CURVE_STRENGTH_CUTOFF) {
                    curveNames.append(", ").append(curveName);
                }
            }
        }
        // The result looks like "secp224r1, secp384r1, secp521r1". With no curve above the cutoff
        // it is just "secp224r1".
        curveNames = addRequiredKeysThatAreDisabledByDefault(curveNames);
        return curveNames.toString();
    }

    private static StringBuilder addRequiredKeysThatAreDisabledByDefault(StringBuilder curveNames) {
        // Always offer secp224r1, ahead of the other curves
        return curveNames.insert(0, "secp224r1");
    }

    protected static int getCurveStrength(String curveName) {
        // This takes the first run of digits, for example 384 from secp384r1. A name without
        // digits gives 0.
        Pattern bitStrengthPattern = Pattern.compile("([0-9]+)");
        String bitStrength = "unknown";
        int curveStrength = 0;
        try {
            Matcher matcher = bitStrengthPattern.matcher(curveName);
            if (matcher.find()) {
                bitStrength = matcher.group(1);
            }
        } catch(Exception ex){
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
        if(!bitStrength.equals("unknown")) {
            curveStrength = Integer.parseInt(bitStrength);
        }
        return curveStrength;
    }

    protected static String getCurveName(String rawCurveName) {
        // This drops the first and last character and keeps the text before the first comma, so
        // "[secp384r1,NIST P-384]" gives "secp384r1".
        String[] parts = rawCurveName.substring(1,rawCurveName.length()-1).split(",");
        return parts[0];
    }


}
