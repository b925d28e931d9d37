/*
 * Shows the live picture from the back-facing legacy android.hardware.Camera in a full-size
 * TextureView and drives finger capture with it. The constructor picks the camera id. startPreview
 * then opens the camera, sets flash, picture size and a matching NV21 preview size, and attaches
 * the preview to the texture. Each preview frame goes to the detector held by PreviewState. A
 * manual capture focuses, takes a JPEG, hands it to FingerprintCaptureTask and restarts the
 * preview. PreviewState holds the shared configuration, callbacks, reticle and running flag, and
 * closeCamera releases the camera and nulls it so later calls that check for null skip their work.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.capture.AutoCaptureContext;
import com.talretor.onyxcamera.capture.FocusResultListener;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.ui.metering.FocusArea;
import com.talretor.onyxcamera.ui.metering.FocusAreaByRatio;
import com.talretor.onyxcamera.ui.reticles.BaseReticleView;
import com.talretor.onyxcamera.ui.reticles.Reticle;
import com.talretor.onyxcamera.ui.util.Util;

import java.io.IOException;
import java.util.List;

class CameraPreview extends FrameLayout implements CameraLayoutController {

    private static final String TAG = CameraPreview.class.getSimpleName();

    /**
     * Set by applyPictureSize and read by applyPreviewSize to get the preview aspect ratio, so the
     * picture size must be applied first.
     */
    private Camera.Size pictureSize;

    private PreviewState previewState;

    private Camera camera;

    private Activity activity;

    /**
     * Stays 0 if no back-facing camera is found.
     */
    private int mCameraId;

    /**
     * Tells the configured capture animation callback, if any, that capturing has begun.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (previewState.getConfiguration().getCaptureAnimationCallback() != null) {
                previewState.getConfiguration().getCaptureAnimationCallback().onCapturing(true);
            }
        }
    };

    /**
     * Receives the JPEG bytes, since takePicture passes only this callback for the JPEG stage.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            FingerprintCaptureTask fingerprintCaptureTask = new FingerprintCaptureTask(getContext());
            fingerprintCaptureTask.configure(previewState.getConfiguration());
            fingerprintCaptureTask.setErrorCallback(previewState.getErrorCallback());
            // The picture data is handed to the task together with the current configuration and
            // error callback.
            fingerprintCaptureTask.execute(data);
            // The camera stops its preview after a picture is taken, so it is restarted here to
            // keep frames flowing.
            restartPreview();
        }

        // Reapplies the focus mode before restarting, then lets previewState reconfigure the
        // running camera.
        private void restartPreview() {
            if (camera != null) {
                applyFocusMode();
                camera.startPreview();
                previewState.configureCamera();
            }
        }
    };

    /**
     * Frames arrive in NV21, the format set in applyPreviewSize, and are dropped when no detector
     * is set.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (previewState.getDetector() != null) {
                previewState.getDetector().pushFrame(bytes);
            }
        }
    };

    CameraPreview(Activity activity, BaseReticleView reticle, OnyxConfiguration.LayoutPreference layoutPreference) {
        super(activity);
        this.activity = activity;
        previewState = new PreviewState(this, activity);
        previewState.setReticle(reticle);
        previewState.setTextureView(new TextureView(activity));
        previewState.setLayoutPreference(layoutPreference);
        AutoCaptureContext autoCaptureContext = previewState.getFocusController();
        /* The AutoCaptureContext instance receives the tracker's fingertip updates. */
        previewState.getListenerList().addListener(autoCaptureContext);
        previewState.getTextureView().setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(previewState.getTextureView());
        // The camera id is chosen here, so it is fixed before startPreview opens the camera.
        setCameraIdFromFacing();
    }

    @Override
    public synchronized void reportError(OnyxConfiguration.ErrorCallback.Error errorCode, String errorMessage, Exception e) {
        if (previewState.getErrorCallback() != null) {
            previewState.getErrorCallback().onError(new OnyxError(errorCode, errorMessage, e));
        }
    }

    /**
     * Every camera is scanned without stopping, so with several back-facing cameras the highest
     * index wins. With cameras 0 and 2 both back-facing, mCameraId ends as 2.
     */
    private void setCameraIdFromFacing() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                setCameraId(String.valueOf(i));
            }
        }
    }

    @Override
    public PreviewState getOnyxPreviewState() {
        return previewState;
    }

    /**
     * The id is parsed from a decimal string, and a non-numeric value throws
     * NumberFormatException.
     */
    public void setCameraId(String cameraId) {
        this.mCameraId = Integer.valueOf(cameraId);
    }

    @Override
    public Reticle getReticle() {
        return previewState.getReticle();
    }

    @Override
    public void startPreview(boolean withAutoCapture, OnyxConfiguration.ErrorCallback errorCallback) {
        try {
            camera = Camera.open(mCameraId);
            // Flash is set before setCamera, so torch mode is requested as the camera is set up.
            setFlashMode(previewState.getConfiguration().isUseFlash() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            setCamera(camera);
            if (withAutoCapture) {
                startAutoCapture();
            }
        } catch (Exception e) {
            if (errorCallback != null) {
                errorCallback.onError(new OnyxError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_open_camera), e));
            }
        }
    }

    /**
     * Picture size goes before preview size because the preview ratio comes from pictureSize.
     */
    private void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            this.camera.setErrorCallback(previewState.getCameraErrorCallback());
            this.camera.setPreviewCallback(previewCallback);
            applyPictureSize();
            applyPreviewSize();
            // If the surface already exists, the preview is attached at once. Otherwise
            // previewState is registered to be told when the surface becomes available.
            if (previewState.getTextureView().isAvailable()) {
                configurePreview(previewState.getTextureView().getSurfaceTexture(), 0, 0, getDisplayOrientation());
            } else {
                previewState.getTextureView().setSurfaceTextureListener(previewState);
            }
        }
    }

    @Override
    public void applyFocusMode() {
        try {
            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setFocusMode(chooseFocusMode(cameraParameters.getSupportedFocusModes()));
            camera.setParameters(adjustForDevice(cameraParameters));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_set_camera_mode_parameters), e);
        }
    }

    private void applyPreviewSize() {
        Camera.Parameters params;
        try {
            params = camera.getParameters();
            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
            // For a 2592x1944 picture, expectedRatio is 2592 / 1944 = 1.333, which Util uses to
            // pick a preview size.
            double expectedRatio = ((double) pictureSize.width) / pictureSize.height;
            Camera.Size optimalPreviewSize = Util.getOptimalPreviewSize(activity, previewSizes, expectedRatio);
            params.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            params.setPreviewFormat(ImageFormat.NV21);
            // The chosen preview size is stored in previewState so frame dimensions are known to
            // whoever reads them there.
            previewState.setPreviewWidth(optimalPreviewSize.width);
            previewState.setPreviewHeight(optimalPreviewSize.height);
            camera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, "Failed to set preview settings", e);
        }
    }

    private void applyPictureSize() {
        try {
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
            // The target pixel count for picking a size. A 2592x1944 size, for example, holds
            // about 5.04 million pixels.
            int targetResolutionInPixels = 5000000;
            pictureSize = Util.getOptimalPictureSize(pictureSizes, targetResolutionInPixels);
            params.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_set_picture_size), e);
        }
    }

    /**
     * For two device models matched by Build.MODEL, exposure compensation is set just above the
     * minimum. With a minimum of -12 the values become -11 and -2. If a model matched both checks,
     * the second value would stand.
     */
    private Camera.Parameters adjustForDevice(Camera.Parameters parameters) {
        if (Build.MODEL.contains("Nautiz X1")) {
            parameters.setExposureCompensation(parameters.getMinExposureCompensation() + 1);
        }
        if (Build.MODEL.contains("PA700")) {
            parameters.setExposureCompensation(parameters.getMinExposureCompensation() + 10);
        }
        return parameters;
    }

    /**
     * Macro is preferred, then auto; for example [auto, continuous-picture] yields auto. If
     * neither is offered, the current mode is kept.
     */
    private String chooseFocusMode(List<String> modes) {
        if (modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            return Camera.Parameters.FOCUS_MODE_MACRO;
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return camera.getParameters().getFocusMode();
    }

    @Override
    public int getDisplayOrientation() {
        // Combines the screen rotation with the chosen camera's id through Util.
        return Util.getDisplayOrientation(Util.getDisplayRotation(activity), mCameraId);
    }


    @Override
    public void configurePreview(SurfaceTexture surfaceTexture, int width, int height, int newDisplayOrientation) {
        if (camera != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
                // The same rotation goes to the JPEG rotation parameter and to the on-screen
                // display orientation.
                setCameraRotation(camera, newDisplayOrientation);
            } catch (IOException ioe) {
                Log.e(TAG, "IOException caused by setPreviewDisplay()", ioe);
                reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_start_camera_preview), ioe);
            }
        }
    }

    private static void setCameraRotation(final Camera camera, int rotation) {
        Camera.Parameters params = camera.getParameters();
        params.setRotation(rotation);
        camera.setParameters(params);
        camera.setDisplayOrientation(rotation);
    }

    @Override
    public void applyFocusAreas() {
        FocusArea<Camera.Area> manualFocusArea = new FocusAreaByRatio(0.05);
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(manualFocusArea.getAreas());
                // On models matching this name the areas are cleared again, leaving focus areas to
                // the camera driver.
                if (Build.MODEL.contains("SM-G900")) {
                    params.setFocusAreas(null);
                }
            }
            camera.setParameters(params);
        }
    }

    @Override
    public void applyMeteringAreas() {
        // Uses a ratio of 0.06, against 0.05 for focus areas.
        FocusArea<Camera.Area> manualFocusArea = new FocusAreaByRatio(0.06);
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(manualFocusArea.getAreas());
            }
            camera.setParameters(params);
        }
    }

    @Override
    public synchronized void startAutoCapture() {
        previewState.setRunning(true);
    }

    @Override
    public void stopPreview() {
    }

    @Override
    public synchronized void stopAutoCapture() {
        previewState.setRunning(false);
    }

    @Override
    public boolean isFlashOn() {
        return false;
    }

    @Override
    public synchronized boolean isPreviewRunning() {
        return previewState.getRunning();
    }

    @Override
    public void manualCapture() {
        getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.FOCUSING, activity);
        setFocus(new FocusResultListener() {
            @Override
            public void onFocusResult(boolean focused) {
                if (focused) {
                    getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.FOCUSED, activity);
                    takePicture();
                } else {
                    getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.AUTOFOCUS_FAILED, activity);
                    reportError(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, activity.getResources().getString(R.string.focusing_state_hardware_failed), null);
                }
                // The Handler uses the looper of the thread that delivers the focus result.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.IDLE, activity);
                    }
                }, 1000);
            }
        });
    }

    @Override
    public synchronized void setFocus(final FocusResultListener listener) {
        Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
                listener.onFocusResult(success);
            }
        };

        if (camera != null) {
            camera.cancelAutoFocus();
            camera.autoFocus(autoFocusCallback);
        } else {
            autoFocusCallback.onAutoFocus(false, null);
        }
    }

    @Override
    public synchronized void takePicture() {
        if (camera != null) {
            // Raw and postview callbacks are null, so only the shutter and JPEG callbacks run.
            camera.takePicture(shutterCallback, null, null, pictureCallback);
        }
    }

    /**
     * Falls back to chooseFlashMode when the requested mode is not supported. So a request for off
     * on a camera that supports only torch still ends in torch. If the camera lists no flash
     * modes, the parameters are written back unchanged.
     */
    public void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFlashModes() != null && camera.getParameters().getSupportedFlashModes().contains(mode)) {
                parameters.setFlashMode(mode);
            } else {
                if (parameters.getSupportedFlashModes() != null) {
                    parameters.setFlashMode(chooseFlashMode(parameters.getSupportedFlashModes()));
                }
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * Torch is preferred, then on; otherwise the current flash mode is kept.
     */
    private String chooseFlashMode(List<String> modes) {
        if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return Camera.Parameters.FLASH_MODE_TORCH;
        } else if (modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            return Camera.Parameters.FLASH_MODE_ON;
        }
        return camera.getParameters().getFlashMode();
    }

    @Override
    public void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            // Nulling the field makes the null checks in other methods skip work until
            // startPreview opens the camera again.
            camera = null;
        }
    }
}
