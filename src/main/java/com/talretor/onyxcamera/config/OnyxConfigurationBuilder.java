package com.talretor.onyxcamera.config;

import android.app.Activity;
import android.support.annotation.Keep;

import com.talretor.onyxcamera.ui.reticles.Reticle;
import com.talretor.onyxcamera.util.CaptureAnimationCallbackUtil;

import org.opencv.core.Size;

/**
 * A fluent builder that fills an OnyxConfiguration and starts the Onyx setup with it.
 */
@Keep
public class OnyxConfigurationBuilder {

    /**
     * Use the setActivity method to designate the Activity that will run the Onyx SDK.
     *
     * @param activityForRunningConfiguredOnyx The Activity that will run the configured Onyx.
     * @return an OnyxConfigurationBuilder object.
     */
    public OnyxConfigurationBuilder setActivity(Activity activityForRunningConfiguredOnyx) {
        onyxConfig.setConfigActivity(activityForRunningConfiguredOnyx);
        return this;
    }

    /**
     * Use this method to set a license key for the SDK. This is required to start Onyx
     *
     * @param licenseKey A string containing your Onyx license key
     * @return this OnyxConfigurationBuilder object
     */
    public OnyxConfigurationBuilder setLicenseKey(String licenseKey) {
        onyxConfig.setLicenseKey(licenseKey);
        return this;
    }

    /**
     * Set an OnyxConfiguration.SuccessCallback which will be notified when Onyx has no errors and produces a fingerprint result.
     *
     * @param successCallback The function to be run upon successful capture and calculation of an Onyx result.
     * @return An OnyxConfigurationBuilder object
     */
    public OnyxConfigurationBuilder setSuccessCallback(OnyxConfiguration.SuccessCallback successCallback) {
        onyxConfig.setSuccessCallback(successCallback);
        return this;
    }

    /**
     * The user can optionally set an error callback which will be notified when Onyx encounters errors.
     *
     * @param errorCallback a reference to the OnyxConfiguration.ErrorCallback function to be called when an error occurs.
     * @return an OnyxConfigurationBuilder object.
     */
    public OnyxConfigurationBuilder setErrorCallback(OnyxConfiguration.ErrorCallback errorCallback) {
        onyxConfig.setErrorCallback(errorCallback);
        return this;
    }

    /**
     * Sets the OnyxConfiguration.OnyxCallback.
     *
     * @param onyxCallback A reference to an OnyxConfiguration.OnyxCallback function
     * @return An OnyxConfigurationBuilder object
     */
    public OnyxConfigurationBuilder setOnyxCallback(OnyxConfiguration.OnyxCallback onyxCallback) {
        onyxConfig.setOnyxCallback(onyxCallback);
        return this;
    }

    /**
     * Set whether your callbacks will return the raw fingerprint image.
     *
     * @param shouldReturn Whether or not captured images should be returned as part of the OnyxResult.
     * @return An OnyxConfigurationBuilder object
     */
    public OnyxConfigurationBuilder setReturnRawImage(boolean shouldReturn) {
        onyxConfig.setReturnRawImage(shouldReturn);
        return this;
    }

    /**
     * Set whether your callbacks will return the processed fingerprint image.
     *
     * @param shouldReturn - whether or not your callbacks should return the processed fingerprint image as part of your OnyxResult.
     * @return An OnyxConfigurationBuilder object
     */
    public OnyxConfigurationBuilder setReturnProcessedImage(boolean shouldReturn) {
        onyxConfig.setReturnProcessedImage(shouldReturn);
        return this;
    }

    /**
     * Set whether or not your callbacks will return the enhanced fingerprint image.
     *
     * @param shouldReturn - whether or not your callbacks should return the enhanced fingerprint image as part of your OnyxResult.
     * @return An OnyxConfigurationBuilder object
     */
    public OnyxConfigurationBuilder setReturnEnhancedImage(boolean shouldReturn) {
        onyxConfig.setReturnEnhancedImage(shouldReturn);
        return this;
    }

    /**
     * Set whether or not your callbacks will return the full frame image.
     *
     * @param shouldReturn - whether or not your callbacks should return the full frame image as part of your OnyxResult.
     * @return An OnyxConfigurationBuilder object
     */

    public OnyxConfigurationBuilder setReturnFullFrameImage(boolean shouldReturn) {
        onyxConfig.setReturnFullFrameImage(shouldReturn);
        return this;
    }

    /**
     * Sets the scale factor of the full frame image.
     *
     * @param fullFrameScaleFactor A float used to scale the full frame image
     * @return An OnyxConfigurationBuilder object
     */
    public OnyxConfigurationBuilder setFullFrameScaleFactor(float fullFrameScaleFactor) {
        onyxConfig.setFullFrameScaleFactor(fullFrameScaleFactor);
        return this;
    }
    /**
     * Set whether or not your callbacks will return WSQ data.
     *
     * @param shouldReturn Whether or not your callbacks should return the WSQ data as part of your OnyxResult.
     * @return An OnyxConfiguration Builder
     */
    public OnyxConfigurationBuilder setReturnWSQ(boolean shouldReturn) {
        onyxConfig.setReturnWSQ(shouldReturn);
        return this;
    }

    /**
     * Set whether or not your callbacks will return a fingerprint template.
     *
     * @param shouldReturn Whether or not your callbacks should return the fingerprint template as part of your OnyxResult.
     * @return An OnyxConfiguration Builder
     */
    public OnyxConfigurationBuilder setReturnFingerprintTemplate(boolean shouldReturn) {
        onyxConfig.setReturnFingerprintTemplate(shouldReturn);
        return this;
    }

    /**
     * Set whether or not you would like Onyx to segment your fingerprint.
     *
     * @param shouldSegment Whether or not Onyx should segment your fingerprint.
     * @return An OnyxConfiguration Builder
     */
    public OnyxConfigurationBuilder setShouldSegment(boolean shouldSegment) {
        onyxConfig.setShouldSegment(shouldSegment);
        return this;
    }

    /**
     * Set a flag to determine whether or not the template generated by Onyx is converted to ISO format.
     * @param shouldConvertToISO Whether or not the fingerprint template generated by your Onyx
     *                           will be converted to ISO format.
     * @return An OnyxConfiguration Builder
     */
    public OnyxConfigurationBuilder setShouldConvertToISOTemplate(boolean shouldConvertToISO) {
        onyxConfig.setShouldConvertToISOTemplate(shouldConvertToISO);
        return this;
    }

    /** Set the rotation applied to the raw fingerprint image.
     * @param rotationAngle Angle used to rotate the raw fingerprint image.
     * @return An OnyxConfiguration Builder with the rotation angle
     */
    public OnyxConfigurationBuilder setImageRotation(int rotationAngle){
        onyxConfig.setImageRotation(rotationAngle);
        return this;
    }


    /**
     * Set a flag to determine whether the cropping process uses the whole finger.
     *
     * @param wholeFingerCrop Whether to use the whole finger for cropping or not.
     * @return An OnyxConfiguration Builder with the crop setting
     */
    public OnyxConfigurationBuilder setWholeFingerCrop(boolean wholeFingerCrop) {
        onyxConfig.setWholeFingerCrop(wholeFingerCrop);
        return this;
    }

    /**
     * Set the size of the cropped image produced by Onyx.
     *
     * @param width The width of the cropped image in pixels
     * @param height The height of the cropped image in pixels
     * @return An OnyxConfiguration Builder with the crop image dimensions
     */
    public OnyxConfigurationBuilder setCropSize(double width, double height) {
        // Both values go straight into an OpenCV Size; zero or negative dimensions are not
        // rejected here.
        onyxConfig.setCropSize(new Size(width, height));
        return this;
    }

    /**
     * Sets the cropping factor.
     *
     * @param cropFactor The factor applied when cropping
     * @return An OnyxConfiguration Builder with the cropping factor
     */
    public OnyxConfigurationBuilder setCropFactor(double cropFactor) {
        onyxConfig.setCropFactor(cropFactor);
        return this;
    }

    /**
     * Set the flag indicating whether to show a loading spinner.
     *
     * @param shouldShowLoadingSpinner A boolean indicating whether to show a loading spinner
     * @return A OnyxConfiguration builder
     */
    public OnyxConfigurationBuilder setShowLoadingSpinner(boolean shouldShowLoadingSpinner) {
        // The builder name differs from the configuration setter it calls, setShowSpinner.
        onyxConfig.setShowSpinner(shouldShowLoadingSpinner);
        return this;
    }

    /**
     * Configure whether capture is triggered manually instead of starting auto capture.
     *
     * @param shouldUseManualCapture Whether Onyx should use manual capture.
     * @return A OnyxConfiguration builder
     */
    public OnyxConfigurationBuilder setUseManualCapture(boolean shouldUseManualCapture) {
        // When false, OnyxFragmentBuilder starts one-shot auto capture on the UI thread.
        onyxConfig.setManualCapture(shouldUseManualCapture);
        return this;
    }



    /**
     * Set the useOnyxLive flag.
     *
     * @param shouldUseOnyxLive A boolean indicating whether to use Onyx Live.
     * @return A OnyxConfiguration builder
     */
    public OnyxConfigurationBuilder setUseOnyxLive(boolean shouldUseOnyxLive) {
        onyxConfig.setUseOnyxLive(shouldUseOnyxLive);
        return this;
    }

    /**
     * Set the flash option for the camera
     * @param shouldUseFlash A boolean to determine whether or not to use the flash
     * @return A OnyxConfiguration builder
     */
    public OnyxConfigurationBuilder setUseFlash(boolean shouldUseFlash) {
        onyxConfig.setUseFlash(shouldUseFlash);
        return this;
    }

    /**
     * Configure the orientation of the finger reticle to draw on-screen.
     * @param orientation The orientation of the reticle.
     * @return A OnyxConfiguration builder
     */
    public OnyxConfigurationBuilder setReticleOrientation(Reticle.Orientation orientation) {
        onyxConfig.setReticleOrientation(orientation);
        return this;
    }


    /**
     * Configure the angle of the reticle. Upon calling this method, the user-provided angle
     * (theta) will be applied to the reticle instead of the reticle orientation.
     *
     * @param theta A float containing the desired angle of the reticle on screen.
     * @return A OnyxConfiguration builder
     */

    public OnyxConfigurationBuilder setReticleAngle(float theta) {
        // Setting an angle also sets the override flag, so OnyxFragmentBuilder builds a
        // ThetaFingerReticleView and ignores any reticle orientation, whichever setter ran first.
        onyxConfig.setReticleAngle(theta);
        // Nothing clears this flag, so once an angle is set, a later setReticleOrientation call
        // has no visible effect.
        onyxConfig.setOverrideReticleOrientation(true);
        return this;
    }

    /**
     * The scale is stored as given and later passed to the fragment by
     * OnyxFragmentBuilder.prepareOnyxFragment; no range is checked here.
     */
    public OnyxConfigurationBuilder setReticleScale(float scale){
        onyxConfig.setReticleScale(scale);
        return this;
    }

    /**
     * Configure the layout preference.
     * @param layoutPreference The layout preference to use.
     * @return A OnyxConfiguration builder
     */
    public OnyxConfigurationBuilder setLayoutPreference(OnyxConfiguration.LayoutPreference layoutPreference) {
        onyxConfig.setLayoutPreference(layoutPreference);
        return this;
    }

    @Keep
    private OnyxConfiguration onyxConfig;

    /**
     * Every builder owns a fresh configuration; setters only mutate it, so a builder reused after
     * buildOnyxConfiguration keeps the earlier values.
     */
    public OnyxConfigurationBuilder() {
        onyxConfig = new OnyxConfiguration();
    }

    /**
     * Attaches the capture animation callback and starts the Onyx setup with this configuration.
     */
    public void buildOnyxConfiguration() {
        // The animation callback is created from the configured Activity, so setActivity must be
        // called before this method or a null Activity is passed in.
        CaptureAnimationCallbackUtil captureAnimationCallbackUtil = new CaptureAnimationCallbackUtil();
        onyxConfig.setCaptureAnimationCallback(
                captureAnimationCallbackUtil.createCaptureAnimationCallback(onyxConfig.getConfigActivity()));
        // Each call creates a new Onyx and runs its setup on the same configuration object.
        Onyx onyx = new Onyx();
        onyx.doSetup(onyxConfig);
    }
}
