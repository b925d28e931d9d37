/*
 * Checked exception for licensing failures, with an optional message; @Keep stops code shrinking
 * from removing it.
 */
package com.talretor.onyxcamera.licensing;

import android.support.annotation.Keep;

@Keep
public class LicenseException extends Exception {

    private static final long serialVersionUID = 6058999124763859317L;

    public LicenseException() {
    }

    @Keep
    public LicenseException(String message) {
        super(message);
    }
}
