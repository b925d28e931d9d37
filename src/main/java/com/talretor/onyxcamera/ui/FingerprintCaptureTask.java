package com.talretor.onyxcamera.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TimingLogger;

import com.talretor.onyx.FillProperties;
import com.talretor.onyx.Finger;
import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyx.NfiqMetrics;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.licensing.LicenseChecker;
import com.talretor.onyxcamera.licensing.LicenseValidator;
import com.talretor.onyxcamera.liveness.LivenessDetector;
import com.talretor.onyxcamera.ui.util.Util;
import com.talretor.onyxcamera.util.CaptureAnimationCallbackUtil;

import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import timber.log.Timber;

/**
 * Processes a captured hand image using AsyncTask in order to maintain UI responsiveness.
 */
@SuppressWarnings({"SuspiciousNameCombination", "MagicNumber"})
public class FingerprintCaptureTask extends AsyncTask<byte[], Void, Void>
        implements LivenessDetector.LivenessListener, LicenseValidator.LicenseListener {
    private FingerprintTemplate fingerprintTemplate = null;
    private Bitmap rawImage = null;
    private Bitmap processedImage = null;
    private Bitmap enhancedImage = null;
    private Bitmap fullFrameImage = null;
    private byte[] wsqData = null;
    private OnyxResult result;
    private CaptureMetrics metrics = new CaptureMetrics();
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private boolean tooLowQuality = false;
    private Exception exception = null;
    private OnyxConfiguration configuration = null;
    private OnyxFragment.CaptureAnimationCallback captureAnimationCallback;
    private OnyxConfiguration.ErrorCallback errorCallback;

    private volatile boolean livenessDone = false;
    private volatile boolean licenseDone = false;

    private TimingLogger timingLogger;

    FingerprintCaptureTask(Context context) {
        this.context = context;
    }

    void configure(OnyxConfiguration configuration) {
        this.configuration = configuration;

        if (!this.configuration.isUseOnyxLive()) {
            livenessDone = true;
        }

        captureAnimationCallback = new CaptureAnimationCallbackUtil().
                createCaptureAnimationCallback(this.configuration.getActivityForRunningConfiguredOnyx());
        captureAnimationCallback.onCapturing(true);
    }

    void setErrorCallback(OnyxConfiguration.ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    protected Void doInBackground(byte[]... jpegImage) {
        //TODO: Could probably use a logging util here, so the name wouldn't have to be written repeatedly.
        this.timingLogger = new TimingLogger("FingerprintCaptureTask", "doInBackground");
        /*
          NOTE:  Some things CANNOT be done in here.  Like Toast and Dialog use.  Even oops in here just crashes quietly.
         */

        try {
            // TODO: We are not validating a license here. We will need to decide the best way to do this.
            timingLogger.addSplit("licensing");
            Mat originalFrameMat = decodeJpeg(jpegImage[0]);
            timingLogger.addSplit("jpegByteArrayToMat");

            // Scale the full frame by the configured factor before keeping it.
            if (configuration.isReturnFullFrameImage()) {
                float fullframeScale = configuration.getFullFrameScaleFactor();
                Mat resizedMat = new Mat();
                Imgproc.resize(originalFrameMat,resizedMat,new Size(),fullframeScale,fullframeScale,Imgproc.INTER_AREA);
                Mat colorCorrectedMat = new Mat();
                Imgproc.cvtColor(resizedMat,colorCorrectedMat,Imgproc.COLOR_BGR2RGB);
                storeFullFrame(colorCorrectedMat);
                resizedMat.release();
                colorCorrectedMat.release();
            }

            Size imgsize = new Size(320, 240); // aspect is 4:3

            // pick portrait dimensions when the frame is taller than wide
            if (originalFrameMat.size().width < originalFrameMat.size().height) {
                imgsize = new Size(240, 320);
            }
            Mat downsampledMat = new Mat();
            Imgproc.resize(originalFrameMat, downsampledMat, imgsize);

            double motionBlurWeight = 0.0;
            FillProperties props = new FillProperties();
            try {
                Finger CVF_finger = core.findFinger(downsampledMat);

                // crop rectangle scaled to the downsampled frame
                Point imageCenter = new Point(downsampledMat.cols()/2.0, downsampledMat.rows()/2.0);
                double scale = imgsize.width / originalFrameMat.size().width;
                double new_width = configuration.getCropFactor() * configuration.getCropSize().width * scale;
                double new_height = configuration.getCropFactor() * configuration.getCropSize().height
                        * (imgsize.height / originalFrameMat.size().height);
                Size new_size = new Size(new_width, new_height);
                Rect r = new Rect((int) (imageCenter.x - new_size.width / 2.0),
                        (int) (imageCenter.y - new_size.height / 2.0),
                        (int) new_size.width,
                        (int) new_size.height);


                //get motionBlurWeight
                Point distFromTip = new Point(imageCenter.x - CVF_finger.tip().x, imageCenter.y - CVF_finger.tip().y);
                motionBlurWeight = Math.sqrt(distFromTip.dot(distFromTip));


                try {
                    props = CVF_finger.getFillProperties(r);
                } catch (Exception e) {
                    Log.e("FingerprintCaptureTask", "Failed to get FillProperties", e);
                    props = new FillProperties();
                }
                Timber.d("props.heightRatio = " + props.getHeightRatio());
                Timber.d("props.overlapRatio = " + props.getOverlapRatio());
            } catch (Exception e) {
                exception = e;
            }
                
            Mat rotatedFrameMat;
            timingLogger.addSplit("fastRotate");

            rotatedFrameMat = cropImage(originalFrameMat); //Resize and or corp image as needed
            timingLogger.addSplit("resizeAndCrop");

            sendLivenessPair(rotatedFrameMat, originalFrameMat);
            timingLogger.addSplit("imageLiveness");

            rotateImage(rotatedFrameMat);
            timingLogger.addSplit("rotateImage");

            mirrorImage(rotatedFrameMat);
            timingLogger.addSplit("createMirrorImage");


            Mat segmented = new Mat();
            // MAYBE SHOULD BE ALLOCATED BASED ON whether sensor works with inverted image
            Mat segmentedMask = new Mat();
            if (configuration.isShouldSegment()) {
                core.segmentFinger(rotatedFrameMat, segmentedMask, segmented); //TODO: Replace this with optional call, in case the device doesn't have a depth sensor
                // maybe it can be offloaded to a Handler to update mat in the CameraView?
            } else {
                segmented = rotatedFrameMat;
            }

            Mat grayFrame = new Mat();
            Imgproc.cvtColor(segmented, grayFrame, Imgproc.COLOR_RGB2GRAY);
            timingLogger.addSplit("rgb2gray");

            invertImage(grayFrame);
            timingLogger.addSplit("invertImage");

            // color could become problematic with look
            Mat processedColor = new Mat();
            double segScale = core.preprocessFingerprint(grayFrame, processedColor);

            // set non-finger pixels to black
            Mat procBlackBG_mat;
            if (configuration.isShouldSegment()) {
                procBlackBG_mat = Mat.zeros(processedColor.size(), processedColor.type());
                // fill img with black BG based on segmentation mask
                processedColor.copyTo(procBlackBG_mat, segmentedMask);
            } else {
                procBlackBG_mat = processedColor; // no need to copy, just re-assign reference
            }

            // output of this is sent to the NIST quality code
            NfiqMetrics nfiqMetrics = core.computeNfiq(procBlackBG_mat);
            timingLogger.addSplit("computeNfiq");
            this.metrics = new CaptureMetrics(nfiqMetrics, segScale, props, motionBlurWeight, metrics.getLivenessConfidence());
            validateQuality(rotatedFrameMat, procBlackBG_mat, nfiqMetrics);
            timingLogger.dumpToLog();
            Timber.d("NFIQ score is: " + nfiqMetrics.getNfiqScore());
            originalFrameMat.release();
            downsampledMat.release();
            rotatedFrameMat.release();
            grayFrame.release();
            segmented.release();
            segmentedMask.release();
            processedColor.release();
            procBlackBG_mat.release();
            System.gc();
        } catch (Exception exception) {
            this.exception = exception;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void ignored) {
        deliverResult(ignored);
    }

    /**
     * Provide the left half (cropped fingerprint), and the right half (full frame).
     * Instead of providing  seperate values to that (which we'd have to unpack on the other side), we will stitch them in here.
     * @param processedFingerprint The cropped fingerprint image.
     * @param fullFrame The full frame from the camera.
     */
    private void sendLivenessPair(Mat processedFingerprint, Mat fullFrame){
        if(configuration.isUseOnyxLive()){
            Mat top = new Mat();
            Imgproc.resize(processedFingerprint, top, new Size(224, 224), 0, 0, Imgproc.INTER_AREA);
            Imgproc.cvtColor(top, top, Imgproc.COLOR_BGR2RGB);

            Mat bottom = new Mat();
            Imgproc.resize(fullFrame, bottom, new Size(224, 224), 0, 0, Imgproc.INTER_AREA);
            Imgproc.cvtColor(bottom, bottom, Imgproc.COLOR_BGR2RGB);

            Mat combinedMat = new Mat();
            Core.hconcat(Arrays.asList(top, bottom), combinedMat);

            Bitmap combinedBitmap = Bitmap.createBitmap((int) combinedMat.size().width,
                    (int) combinedMat.size().height, Bitmap.Config.ARGB_8888);

            Utils.matToBitmap(combinedMat, combinedBitmap);
            top.release();
            bottom.release();
            combinedMat.release();

            runLivenessDetection(combinedBitmap);
        }
    }


    /**
     * Checks that the NFIQ score reaches the target quality level and then generates the outputs.
     * If not, throws an error, aka "TOO_LOW_QUALITY".
     */
    private void validateQuality(Mat colorFullFinger, Mat processedFinger, NfiqMetrics metrics) throws Exception {
        if (metrics.getNfiqScore() > 5) {
            tooLowQuality = true;
            throw new Exception(context.getString(R.string.image_is_too_low_quality));
        }
        generateOutputs(colorFullFinger, processedFinger, metrics);
    }

    private void storeFullFrame(Mat originalFrame){
        fullFrameImage = Bitmap.createBitmap((int) originalFrame.size().width, (int) originalFrame.size().height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(originalFrame, fullFrameImage);
    }

    /**
     * Generate whatever outputs are enabled in the configuration.
     * @param colorFullFinger The cropped color finger image.
     * @param processedFinger The preprocessed finger image.
     * @param metrics NFIQ metrics whose score is stored in the template.
     */
    private void generateOutputs(Mat colorFullFinger, Mat processedFinger, NfiqMetrics metrics) throws Exception {
        if (configuration.isReturnRawImage()) {
            rawImage = Bitmap.createBitmap((int) colorFullFinger.size().width, (int) colorFullFinger.size().height, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(colorFullFinger, rawImage);
            timingLogger.addSplit("toRawBitmap");
        }

        if (configuration.isReturnProcessedImage()) {
            processedImage = Bitmap.createBitmap((int) processedFinger.size().width, (int) processedFinger.size().height, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(processedFinger, processedImage);
            timingLogger.addSplit("toPreprocessedBitmap");
        }

        if(configuration.isReturnWSQ()){
            wsqData = core.matToWsq(processedFinger);
            timingLogger.addSplit("toWsq");
        }

        Mat enhanced = new Mat();
        Mat mask = new Mat();
        if (configuration.isReturnEnhancedImage()) {
            core.enhanceFingerprint(processedFinger, mask, enhanced);
            enhancedImage = Bitmap.createBitmap((int) enhanced.size().width, (int) enhanced.size().height, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(enhanced, enhancedImage);
            timingLogger.addSplit("toEnhancedBitmap");
        }

        if (configuration.isReturnFingerprintTemplate()) {
            //TODO: Refactor so that the same methods don't get called twice.
            if (configuration.isReturnEnhancedImage()) {
                if (configuration.isShouldConvertToISOTemplate()) {
                    fingerprintTemplate = core.generateIsoFingerprintTemplate(enhanced, mask);
                } else {
                    fingerprintTemplate = core.generateFingerprintTemplate(enhanced, mask);
                }
            } else if (configuration.isShouldConvertToISOTemplate()) {
                fingerprintTemplate = core.generateIsoFingerprintTemplate(processedFinger);
            } else {
                fingerprintTemplate = core.generateFingerprintTemplate(processedFinger);
            }

            fingerprintTemplate.setNfiqScore(metrics.getNfiqScore());

            timingLogger.addSplit("toFingerprintTemplate");
        }
        enhanced.release();
        mask.release();
    }

    /**
     * Converts a JPEG byte array to an OpenCV Mat.
     * @param jpegByteArray input byte[] to convert.
     * @return An opencv Mat.
     */
    private Mat decodeJpeg(byte[] jpegByteArray) {
        return Util.jpegByteArrayToMat(jpegByteArray);
    }

    /**
     * Crops the image, keeping the parameters specified in the configuration.
     * @param rotatedFrameMat The OpenCV Mat to be cropped.
     * @return The cropped image.
     */
    private Mat cropImage(Mat rotatedFrameMat) {
        if (configuration.isWholeFingerCrop()){
            return Util.wholeFingerCrop(rotatedFrameMat);
        }
        //TODO: Prevent copy paste single method.  Can definitely live in a single one
        else{
            return Util.resizeAndCrop(rotatedFrameMat, configuration.getCropSize(), configuration.getCropFactor());
        }
    }

    /**
     * Rotates the image to maintain or flip orientation based on the configurations setting.
     * @param segmentedFrame The frame to be rotated.
     */
    //TODO: See if an AsyncTask can work here.
    private void rotateImage(Mat segmentedFrame) {
        if (configuration.getImageRotation() != 0) {
            Util.fastRotate(segmentedFrame, configuration.getImageRotation()).copyTo(segmentedFrame);
        }
    }

    private void invertImage(Mat grayFrame) {
        Core.bitwise_not(grayFrame, grayFrame);
    }

    private void mirrorImage(Mat rotatedFrameMat) {
        // flip code 0 flips around the x-axis
        Core.flip(rotatedFrameMat, rotatedFrameMat, 0);
    }

    /**
     * Once the result is available, deliver results back to the client.
     *
     * @param dummyVoid just a placeholder
     */
    protected void deliverResult(Void dummyVoid) {
        if (exception != null) {
            String message = exception.getMessage();
            if (tooLowQuality) {
                OnyxError error = new OnyxError(
                        OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_TOO_LOW_QUALITY,
                        message,
                        exception);
                errorCallback.onError(error);
            } else {
                OnyxError error = new OnyxError(
                        OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE,
                        message,
                        exception);
                errorCallback.onError(error);
            }
        } else {
            result = new OnyxResult();

            if (configuration.getCaptureAnimationCallback() != null){
                configuration.getCaptureAnimationCallback().onCapturing(false);
            }

            if (configuration.isReturnRawImage()) {
                result.setRawFingerprintImage(rawImage);
            }

            if (configuration.isReturnProcessedImage()) {
                result.setProcessedFingerprintImage(processedImage);
            }

            if (configuration.isReturnFullFrameImage()){
                result.setFullFrameImage(fullFrameImage);
            }

            if (configuration.isReturnEnhancedImage()) {
                result.setEnhancedFingerprintImage(enhancedImage);
            }

            if(configuration.isReturnWSQ()){
                result.setWsqData(wsqData);
            }

            if (configuration.isReturnFingerprintTemplate()) {
                result.setFingerprintTemplate(fingerprintTemplate);
            }

            verifyLicense();
        }
    }

    /**
     * Starts the liveness detection with the provided bitmap.  Once the result is provided, the onResult function will evaluate the output and move on accordingly.
     * @param bitmap Image to be evaluated.
     */
    private void runLivenessDetection(Bitmap bitmap) {
        new LivenessDetector(this).check(context, bitmap);
    }

    /**
     * Checks the license state and either requests a license validation or delivers the result.
     */
    private void verifyLicense(){
        if (!isLicensed()) {
            requestLicenseValidation();
        } else {
            licenseDone = true;
            deliverIfReady();
        }
    }

    private boolean isLicensed() {
        LicenseChecker licenseChecker = new LicenseChecker();
        return
                licenseChecker.isLicenseActive(context)
                        || licenseChecker.isTrialActive(context)
                        || licenseChecker.isDeveloperBuild(context);
    }

    private void requestLicenseValidation() {
        LicenseValidator.LicenseListener listener = this;
        new LicenseValidator(listener).validate(context, configuration.getLicenseKey());
    }

    @Override
    public void onLicenseResult(boolean licensedValidated, String message) {
        if (!licensedValidated) {
            OnyxError error = new OnyxError(
                    OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE,
                    context.getString(R.string.license_needs_synchronization),
                    exception);
            errorCallback.onError(error);
        } else {
            licenseDone = true;
            deliverIfReady();
        }
    }

    @Override
    public void onResult(double score){
        if (score != -1.0){
            livenessDone = true;
            String str = String.format("%.1f", 100 * score);
            Log.i("FingerprintCaptureTask", "Live finger with " + str + "% confidence.");
            metrics.setLivenessConfidence(score);
            deliverIfReady();
        } else {
            OnyxError error = new OnyxError(
                    OnyxConfiguration.ErrorCallback.Error.LIVENESS_FAILURE,
                    context.getString(R.string.liveness_detection_failed),
                    exception);
            errorCallback.onError(error);
        }
    }

    /**
     * Should be called once the image is ready AND liveness test is complete AND all other licensing checks are complete.
     */
    private void deliverIfReady(){
        if (livenessDone && licenseDone) {
            releaseLicense();
            deliverSuccess();
        }
    }

    /**
     * Deliver the successful result back to the application.
     */
    private void deliverSuccess(){
        if (result != null && configuration.getConfiguredOnyx() != null) {
            result.setMetrics(metrics);
            configuration.getConfiguredOnyx().onOnyxSuccess(result);
        }
        captureAnimationCallback.onCapturing(false);
    }

    private void releaseLicense(){
        LicenseChecker licenseChecker = new LicenseChecker();
        licenseChecker.incrementUsageCount(context);
    }

}
