/*
 * Keeps remote-config values as strings in a private SharedPreferences file. It also decides when
 * the next remote fetch is due by comparing the current Unix time in seconds with a stored
 * next-update time.
 */
package com.talretor.onyxcamera.config.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to manage setting and getting of config prefs.
 */
public class ConfigPreferences {
    /**
     * True only once the current time is strictly past the stored time. With nothing stored the
     * time reads as 0, so an update is due on first run.
     */
    public boolean isUpdateDue(Context context) {
        int currentTimeInSeconds = (int) (System.currentTimeMillis() / 1000);
        return currentTimeInSeconds > getNextUpdateTime(context);
    }

    public void setNextUpdateTime(Context context, int timeInSeconds) {
        putValue(context, "pref_remote_config_next_update_time", String.valueOf(timeInSeconds));
    }

    public int getNextUpdateTime(Context context) {
        // A missing key reads back as the empty string and maps to 0; otherwise the stored text is
        // parsed as an int.
        return StringUtils.isNotEmpty(getValue(context, "pref_remote_config_next_update_time")) ? Integer.valueOf(getValue(context, "pref_remote_config_next_update_time")) : 0;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("shared_prefs_remote_config", Context.MODE_PRIVATE);
    }

    public void putValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    public String getValue(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }
}
