/*
 * Holds the settings for an Onyx capture session: the activities, license key,
 * success/error/configured callbacks, and flags for output images, templates, processing and
 * layout. Lombok generates getters, setters, equals/hashCode, a builder and both constructors, so
 * callers either build it fluently or set fields one by one. @Keep shields the class and its
 * nested types from Android code shrinking.
 */
package com.talretor.onyxcamera.config;

import android.app.Activity;
import android.support.annotation.Keep;

import com.talretor.onyxcamera.ui.OnyxFragment;
import com.talretor.onyxcamera.ui.reticles.Reticle;

import org.opencv.core.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Keep
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OnyxConfiguration {
    // Callbacks for showing what's happening.
    @Keep
    public interface SuccessCallback {
        void onSuccess(OnyxResult result);
    }

    @Keep
    public interface ErrorCallback {
        /**
         * Reports a failure through an OnyxError, while the Error enum below lists the failure
         * categories.
         */
        void onError(OnyxError error);

        @Keep
        enum Error {
            AUTOFOCUS_FAILURE,
            CAMERA_FAILURE,
            LICENSING_FAILURE,
            PERMISSIONS_FAILURE,
            FINGERPRINT_CAPTURE_FAILURE,
            FINGERPRINT_TOO_LOW_QUALITY,
            LIVENESS_FAILURE,
            ONYX_CONFIGURATION_FAILURE
        }
    }

    @Keep
    public interface OnyxCallback {
        /**
         * Hands back the Onyx instance once configuration has finished.
         */
        void onConfigured(Onyx onyx);
    }

    // Activities used by Onyx.
    private Activity configActivity;
    private Activity activityForRunningConfiguredOnyx;

    // Bits that we need to actually run Onyx.
    private Onyx configuredOnyx;
    private String licenseKey;

    // Our callbacks.
    private SuccessCallback successCallback;
    private ErrorCallback errorCallback;
    private OnyxCallback onyxCallback;
    private OnyxFragment.CaptureAnimationCallback captureAnimationCallback;

    // Output image settings.
    private boolean returnRawImage = false;
    private boolean returnProcessedImage = false;
    private boolean returnEnhancedImage = false;
    private boolean returnFullFrameImage = false;
    @Builder.Default
    private float fullFrameScaleFactor = 0.125f;
    private boolean returnWSQ = false;
    private boolean returnFingerprintTemplate = false;

    // ISO template settings.
    private boolean shouldSegment = false;
    private boolean shouldConvertToISOTemplate = false;

    // Image processing settings.
    private int imageRotation = 0;
    private boolean wholeFingerCrop = false;

    // Image size settings.
    @Builder.Default
    private Size cropSize = new Size(512, 300);
    @Builder.Default
    private double cropFactor = .8;

    // Layout settings.
    private boolean showSpinner = false;
    @Builder.Default
    private LayoutPreference layoutPreference = LayoutPreference.UPPER_THIRD;
    private boolean manualCapture = false;
    private boolean useOnyxLive = false;
    @Builder.Default
    private boolean useFlash = true;
    @Builder.Default
    private Reticle.Orientation reticleOrientation = Reticle.Orientation.LEFT;
    private float reticleAngle = 0.0f;
    private boolean overrideReticleOrientation = false;
    @Builder.Default
    private float reticleScale = 1.0f;

    @Keep
    public enum Flip {
        HORIZONTAL,
        VERTICAL,
        BOTH,
        NONE
    }

    @Keep
    public enum LayoutPreference {
        UPPER_THIRD,
        FULL
    }
}
