/*
 * Derives a device identifier by concatenating the ANDROID_ID setting with several Build fields
 * and hashing the string with SHA-1 into 40 uppercase hex characters. The id stays the same as
 * long as those values do not change.
 */
package com.talretor.onyxcamera.licensing.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceId {
    /**
     * Set on each getDeviceId call and read by computeDeviceId, so it must be assigned first;
     * concurrent callers share this one field.
     */
    static Context appContext;

    public static String getDeviceId(Context ctx) {
        appContext = ctx;
        return computeDeviceId();
    }

    private static String computeDeviceId() {

        // Java string concatenation turns any null value here into the text "null", so a missing
        // field still changes the hash.
        String input =
                Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                        + Build.BOARD         // Motherboard
                        + Build.BRAND         // Branding
                        + Build.CPU_ABI       // Primary CPU ABI
                        + Build.CPU_ABI2      // Secondary CPU ABI, maybe
                        + Build.DEVICE        // Device name
                        + Build.HARDWARE      // This element provides the information what type of hardware the device has
                        + Build.MANUFACTURER  // Equipment Manufacture
                        + Build.MODEL         // model
                        + Build.SERIAL;       // device serial number

        return sha1Hex(input);
    }

    public static String sha1Hex(String input) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");   
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] digest = null;
        try {
            digest = messageDigest.digest(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder hash = new StringBuilder();
        // "%02X" writes each byte as two uppercase hex digits, so byte -1 becomes "FF" and 10
        // becomes "0A"; the 20-byte digest gives 40 characters.
        for (byte hashByte : digest) {
            hash.append(String.format("%02X", hashByte));
        }
        return hash.toString();
    }
}
