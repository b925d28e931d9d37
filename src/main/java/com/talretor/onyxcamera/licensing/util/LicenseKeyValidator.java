/*
 * Builds the licensing query string in a fixed parameter order and checks the hyphenated key
 * format.
 */
package com.talretor.onyxcamera.licensing.util;

public class  LicenseKeyValidator {
    public static final String[] PARAM_NAMES = {
            "key",
            "udid",
            "use_count",
            "onyx_init"
    };

    /**
     * buildQuery("1234", "AB", 3, "false") returns "key=1234&udid=AB&use_count=3&onyx_init=false",
     * with values appended as given.
     */
    public static String buildQuery(String licenseKey, String udid, int useCount, String onyxInit) {
        String url = "";
        url += PARAM_NAMES[0] + "=" + licenseKey + "&";
        url += PARAM_NAMES[1] + "=" + udid + "&";
        url += PARAM_NAMES[2] + "=" + useCount + "&";
        url += PARAM_NAMES[3] + "=" + onyxInit;
        return url;
    }

    // Hyphenated format (14 digits)
    public static boolean isValidKey(String str) {
        // matches needs the whole string to fit, so "1234-5678-9012-3-4" passes.
        return str.matches("\\d{4}-\\d{4}-\\d{4}-\\d-\\d");
    }
}
