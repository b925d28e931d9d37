package com.talretor.onyxcamera.ui;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.fingertip.FrameListener;

/**
 * Onyx requires a "preview" component which handles all of the UI. This interface allows the application to provide a
 * "preview" component so that the internals can directly call methods rather than having to be passed a component with
 * listeners and appropriate callbacks.
 */
public interface OnyxPreview {

    /**
     * Supplies the OnyxConfiguration the preview works from. Unlike the error callback, frame
     * listener and timeout set below, this is the only way the configuration reaches an
     * implementation through this interface.
     */
    void setConfiguration(OnyxConfiguration configuration);

    /**
     * This method takes a {@link OnyxConfiguration.ErrorCallback}
     * @param errorCallback the callback
     */
    void setErrorCallback(OnyxConfiguration.ErrorCallback errorCallback);

    /**
     * This method takes a {@link FrameListener} to allow
     * changing the settings used by the preview as well as allowing frame processing prior to preview
     * @param settings FrameListener for individual frames
     */
    void setPreviewSettings(FrameListener settings);

    /**
     * How long to wait for a capture.
     * @param millis time in ms to wait until timeout
     */
    void setTimeout(long millis);
}
