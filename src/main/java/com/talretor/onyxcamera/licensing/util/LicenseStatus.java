/*
 * LicenseValidator compares the server's status text case-insensitively with VALID.
 */
package com.talretor.onyxcamera.licensing.util;

public enum LicenseStatus {
    DEFAULT,
    VALID,
    INVALID,
    EXPIRED,
}
