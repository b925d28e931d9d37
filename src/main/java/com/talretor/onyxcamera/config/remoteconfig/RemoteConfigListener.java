package com.talretor.onyxcamera.config.remoteconfig;

/**
 * Callback for when remote config is complete.
 */
public interface RemoteConfigListener {
    /**
     * Called with false when the fetcher could not initialise, in which case defaults are applied
     * instead.
     */
    void onConfigReady(boolean success);
}
