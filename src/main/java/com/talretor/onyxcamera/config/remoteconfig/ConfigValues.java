/*
 * Reads typed config values stored by RemoteConfigManager under ConfigKey names, and gives a
 * default when a key is absent or was cleared to an empty string. Each getter makes its own
 * ConfigPreferences and reads the preference twice, once for the emptiness check and once for the
 * value. Parsing is not guarded, so a stored string that is not a number throws
 * NumberFormatException to the caller.
 */
package com.talretor.onyxcamera.config.remoteconfig;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for reading typed values from the config prefs.
 */
public class ConfigValues {
    public static float getLensFocusDistance(Context context) {
        ConfigPreferences prefs = new ConfigPreferences();
        // Returns 0.0f when unset; otherwise it parses the stored string, so "1.5" gives 1.5f.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.LENS_FOCUS_DISTANCE.getKey())) ? Float.valueOf(prefs.getValue(context, RemoteConfigManager.ConfigKey.LENS_FOCUS_DISTANCE.getKey())) : 0.0f;
    }

    public static float getReticleScaleMultiplier(Context context) {
        ConfigPreferences prefs = new ConfigPreferences();
        // Defaults to 1.0f, so an unset multiplier leaves any product it scales unchanged.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.RETICLE_SCALE_MULTIPLIER.getKey())) ? Float.valueOf(prefs.getValue(context, RemoteConfigManager.ConfigKey.RETICLE_SCALE_MULTIPLIER.getKey())) : 1.0f;
    }

    public static int getBrightness(Context context) {
        ConfigPreferences prefs = new ConfigPreferences();
        // Unset returns the sentinel -1 rather than 0.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.BRIGHTNESS.getKey())) ? Integer.valueOf(prefs.getValue(context, RemoteConfigManager.ConfigKey.BRIGHTNESS.getKey())) : -1;
    }

    public static boolean isUseAutofocus(Context context) {
        ConfigPreferences prefs = new ConfigPreferences();
        // True only for a stored "true" in any letter case, such as "TRUE". An empty or missing
        // value, or any other string such as "yes" or "1", gives false.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.USE_AUTOFOCUS.getKey())) && prefs.getValue(context, RemoteConfigManager.ConfigKey.USE_AUTOFOCUS.getKey()).equalsIgnoreCase("true");
    }

    public static boolean isCam2Blacklist(Context context) {
        ConfigPreferences prefs = new ConfigPreferences();
        // Same rule as isUseAutofocus: only a case-insensitive "true" enables it.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.CAM2_BLACKLIST.getKey())) && prefs.getValue(context, RemoteConfigManager.ConfigKey.CAM2_BLACKLIST.getKey()).equalsIgnoreCase("true");
    }

    public static String getLicensingUrl(Context context) {
        ConfigPreferences prefs = new ConfigPreferences();
        // Empty or missing values become null rather than an empty string, so callers must test
        // for null.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.LICENSING_URL.getKey())) ? prefs.getValue(context, RemoteConfigManager.ConfigKey.LICENSING_URL.getKey()) : null;
    }

    public static String getLivenessUrl(Context context) {
        ConfigPreferences prefs = new ConfigPreferences();
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.LIVENESS_URL.getKey())) ? prefs.getValue(context, RemoteConfigManager.ConfigKey.LIVENESS_URL.getKey()) : null;
    }

    public static Integer getRemoteConfigUpdateIntervalSeconds(Context context) {
        Integer nextUpdateTimeInSeconds = 0;
        ConfigPreferences prefs = new ConfigPreferences();
        // storeValue adds this result to the current time. With no interval stored it returns 0,
        // so the next update falls due as soon as the clock passes the current second.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.REMOTE_CONFIG_UPDATE_INTERVAL_TIME_IN_SECONDS.getKey())) ? Integer.valueOf(prefs.getValue(context, RemoteConfigManager.ConfigKey.REMOTE_CONFIG_UPDATE_INTERVAL_TIME_IN_SECONDS.getKey())) : nextUpdateTimeInSeconds;
    }

    public static Integer getLicenseSyncIntervalSeconds(Context context) {
        Integer timeInSeconds = 0;
        ConfigPreferences prefs = new ConfigPreferences();
        // Unset gives 0, which storeValue adds to the current time to schedule the next license
        // sync.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.LICENSE_SYNC_INTERVAL_TIME_IN_SECONDS.getKey())) ? Integer.valueOf(prefs.getValue(context, RemoteConfigManager.ConfigKey.LICENSE_SYNC_INTERVAL_TIME_IN_SECONDS.getKey())) : timeInSeconds;
    }

    public static String getLicenseMaxUsageCountBeforeSync(Context context) {
        ConfigPreferences prefs = new ConfigPreferences();
        // Returned as the raw stored string, not parsed; null when unset.
        return StringUtils.isNotEmpty(prefs.getValue(context, RemoteConfigManager.ConfigKey.LICENSE_MAX_USAGE_COUNT_BEFORE_SYNC.getKey())) ? prefs.getValue(context, RemoteConfigManager.ConfigKey.LICENSE_MAX_USAGE_COUNT_BEFORE_SYNC.getKey()) : null;
    }
}
