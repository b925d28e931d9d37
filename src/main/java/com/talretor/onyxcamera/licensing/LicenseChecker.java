package com.talretor.onyxcamera.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.talretor.onyxcamera.config.remoteconfig.ConfigValues;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps license state as strings in the private "shared_prefs_license" preferences.
 */
public class LicenseChecker {

    // Whether the next sync time has passed
    public boolean isSyncDue(Context ctx) {
        // Epoch seconds truncated to int.
        int current = (int) (System.currentTimeMillis() / 1000L);
        int next = getNextSyncTime(ctx);
        // With no stored time, next is 0, so a sync is due.
        return current > next;
    }

    public void setNextSyncTime(Context ctx, int epochSeconds) {
        putPref(ctx, "pref_license_next_sync_time", String.valueOf(epochSeconds));
    }

    public int getNextSyncTime(Context ctx) {
        String strValue = getPref(ctx, "pref_license_next_sync_time");
        // An empty value means never set and reads as 0.
        return StringUtils.isNotEmpty(strValue) ? Integer.valueOf(getPref(ctx, "pref_license_next_sync_time")) : 0;
    }


    // Whether the usage count has reached the limit before a sync is required
    public boolean isSyncRequired(Context ctx) {
        // Missing values are seeded as limit 1 and count 0, so with defaults a single counted use
        // makes a sync required.
        if (StringUtils.isEmpty(getPref(ctx, "pref_license_max_usage_count_before_sync_required"))) {
            setMaxUsageCount(ctx, "1");
        }

        if (StringUtils.isEmpty(getUsageCount(ctx))) {
            setUsageCount(ctx, "0");
        }

        int current = Integer.valueOf(getUsageCount(ctx));
        int max = Integer.valueOf(getPref(ctx, "pref_license_max_usage_count_before_sync_required"));
        // E.g. count 1 and limit 1 gives true; count 0 gives false.
        return current >= max;
    }

    // Whether the stored state asks for a validation: no valid last status, a sync due, or the
    // usage limit reached
    public boolean needsLicenseCheck(Context ctx) {
        return !isLastStatusValid(ctx) || isSyncDue(ctx) || isSyncRequired(ctx);
    }

    // A license is active only while its stored state needs no check
    public boolean isLicenseActive(Context ctx) {
        return !needsLicenseCheck(ctx);
    }

    // No trial is stored, so none is ever active
    public boolean isTrialActive(Context ctx) {
        return false;
    }

    // No developer state is stored, so no build counts as one
    public boolean isDeveloperBuild(Context ctx) {
        return false;
    }

    public void setMaxUsageCount(Context ctx, String count) {
        putPref(ctx, "pref_license_max_usage_count_before_sync_required", count);
    }

    public void incrementUsageCount(Context ctx) {
        String strValue = getUsageCount(ctx);
        // E.g. "4" becomes "5", but an empty count becomes 0, not 1, so that call records no use.
        int nextUsageCount = StringUtils.isNotEmpty(strValue) ? Integer.valueOf(strValue) + 1 : 0;
        setUsageCount(ctx, String.valueOf(nextUsageCount));
    }

    public void setUsageCount(Context ctx, String count) {
        putPref(ctx, "pref_license_current_usage_count", count);
    }

    public String getUsageCount(Context ctx) {
        return getPref(ctx, "pref_license_current_usage_count");
    }

    public void resetAfterSync(Context context) {
        // Reset the count until it requires the next sync
        setUsageCount(context, "0");

        // Reset the next sync time in seconds
        int currentTimeSeconds = (int) (System.currentTimeMillis() / 1000L);
        int licenseSyncIntervalSeconds = ConfigValues.getLicenseSyncIntervalSeconds(context);
        // E.g. now 1000 and interval 3600 stores 4600.
        setNextSyncTime(context, currentTimeSeconds + licenseSyncIntervalSeconds);
    }


    // License Key
    //  --------------------------------

    public void setLicenseKey(Context ctx, String val) {
        putPref(ctx, "onyx_license_key_pref", val);
    }

    public String getLicenseKey(Context ctx) {
        return getPref(ctx, "onyx_license_key_pref");
    }


    // Boilerplate
    //  --------------------------------

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("shared_prefs_license", Context.MODE_PRIVATE);
    }

    private void putPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        // apply() writes to disk in the background; reads in this process see the new value at
        // once.
        editor.apply();
    }

    private String getPref(Context context, String key) {
        // Missing keys read as the empty string, never null.
        return getPrefs(context).getString(key, "");
    }

    void setLastStatus(Context context, String status) {
        putPref(context, "last_license_status_result", status);
    }

    private String getLastStatus(Context context) {
        return getPref(context, "last_license_status_result");
    }

    public boolean isLastStatusValid(Context ctx) {
        String status = getLastStatus(ctx);
        // Only a stored "true", in any case, counts as valid; an unset status is invalid.
        if (status.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }
}
