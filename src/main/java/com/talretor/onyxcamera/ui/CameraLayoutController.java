/*
 * Declares the camera operations a fragment drives through its layout: preview start and stop,
 * auto and manual capture, focus and metering setup, error reporting and state queries.
 * OnyxFragment casts the controller it holds to FrameLayout.
 */
package com.talretor.onyxcamera.ui;

import android.graphics.SurfaceTexture;

import com.talretor.onyxcamera.capture.FocusResultListener;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.reticles.Reticle;

public interface CameraLayoutController {
    void closeCamera();

    void configurePreview(SurfaceTexture surface, int width, int height, int displayOrientation);

    void reportError(OnyxConfiguration.ErrorCallback.Error error, String message, Exception e);

    /**
     * OnyxFragment calls this from onResume with its stored auto-capture flag and the
     * configuration's error callback.
     */
    void startPreview(boolean startAutoCapture, OnyxConfiguration.ErrorCallback errorCallback);

    void stopPreview();

    boolean isPreviewRunning();

    void stopAutoCapture();

    void startAutoCapture();

    void manualCapture();

    void takePicture();

    int getDisplayOrientation();

    PreviewState getOnyxPreviewState();

    Reticle getReticle();

    void applyFocusMode();

    void applyFocusAreas();

    void applyMeteringAreas();

    boolean isFlashOn();

    void setFocus(final FocusResultListener focusResultListener);
}
