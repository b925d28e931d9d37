package com.talretor.onyxcamera.licensing;

import android.content.Context;

/**
 * Leaves the license state that a successful validation of the key leaves: the key stored, the
 * last status valid, no counted use, and the next sync an hour away.
 */
public final class PastValidation {

    public static void leave(Context context, String licenseKey) {
        LicenseChecker checker = new LicenseChecker();
        checker.setLicenseKey(context, licenseKey);
        checker.setLastStatus(context, "true");
        checker.setUsageCount(context, "0");
        checker.setNextSyncTime(context, (int) (System.currentTimeMillis() / 1000) + 3600);
    }
}
