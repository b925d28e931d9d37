/*
 * Shows a camera2 preview for the back camera in a TextureView hosted by this FrameLayout, and
 * drives focus, metering and JPEG stills on that camera. startPreview starts a background handler
 * thread, rebuilds request settings from the flash choice and, once the texture exists, sizes the
 * JPEG and preview streams and opens the device. onOpened then builds a session with the texture,
 * a YUV reader and a JPEG reader as outputs, and starts a repeating preview request. YUV frames
 * are repacked and pushed to the preview state's detector when one is set. A manual capture walks
 * captureState, under cameraStateLock, from focus lock through an optional AE precapture to a
 * focus listener, then takes a JPEG still that a FingerprintCaptureTask receives. closeCamera
 * shares a one-permit semaphore with openCameraDevice and the device callbacks, so a close waits
 * while an open is pending.
 */
package com.talretor.onyxcamera.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TimingLogger;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.talretor.onyx.core;
import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.capture.AutoCaptureContext;
import com.talretor.onyxcamera.capture.FocusResultListener;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.remoteconfig.ConfigValues;
import com.talretor.onyxcamera.ui.capture.CaptureSettings;
import com.talretor.onyxcamera.ui.capture.DefaultCaptureRequestBuilder;
import com.talretor.onyxcamera.ui.metering.Camera2MeteringProvider;
import com.talretor.onyxcamera.ui.reticles.BaseReticleView;
import com.talretor.onyxcamera.ui.reticles.Reticle;
import com.talretor.onyxcamera.ui.util.Camera2Helper;
import com.talretor.onyxcamera.ui.util.CameraSizeUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Size;

import timber.log.Timber;

/**
 * This class is responsible for all direct communication with the Camera API. It creates the camera preview image
 * buffers, and provides access to the camera as well as accurate information about its characteristics for a given
 * device.
 */
@SuppressLint("ViewConstructor")
@TargetApi(23)
public class CameraPreview2 extends FrameLayout implements CameraLayoutController {
    private final static String TAG = CameraPreview2.class.getSimpleName();

    /**
     * Holds the texture view, reticle, layout preference, configuration, detector, listener list
     * and error callback used here; startPreview also registers it as the texture's
     * SurfaceTextureListener when the texture is not yet available.
     */
    private PreviewState previewState;

    /**
     * A YUV_420_888 reader with 5 buffers at previewSize, created anew by each
     * createPreviewSession and closed by closeCamera.
     */
    private ImageReader previewImageReader;
    /**
     * A JPEG reader with 2 buffers, created in configureImageReaders and added as a session output
     * so captureStillPicture can target it.
     */
    private ImageReader stillImageReader;

    private Activity activity;

    /**
     * Read once in the constructor for the back camera id; it stays null when
     * getCameraCharacteristics throws.
     */
    protected CameraCharacteristics cameraCharacteristics;

    /**
     * Created by startBackgroundThread and quit and joined by stopPreview; the device callbacks,
     * both image listeners and the preview captureCallback run on its handler.
     */
    private HandlerThread backgroundThread;
    /**
     * Published and cleared under cameraStateLock so openCameraDevice reads a consistent value
     * alongside cameraId.
     */
    private Handler backgroundHandler;

    /**
     * The shared TEMPLATE_PREVIEW builder targeting the texture and the YUV reader. lockFocus,
     * unlockFocus and runPrecaptureSequence set one-shot triggers on it and reset them to IDLE,
     * and updatePreview rebuilds previewRequest from it.
     */
    private CaptureRequest.Builder previewRequestBuilder;

    /**
     * Built by createRequestSettings from the activity, characteristics and flashMode;
     * applySettings hands it each builder along with the metering lists, and every STATE_PREVIEW
     * result is fed back into it.
     */
    CaptureSettings requestSettings;

    /**
     * Degrees from SENSOR_ORIENTATION, stored only by isSensorRotated; getDisplayOrientation reads
     * it, so it is 0 until configureImageReaders has run.
     */
    private int sensorOrientation;

    /**
     * The latest repeating preview request; unlockFocus and resumePreview restart repetition with
     * it.
     */
    private CaptureRequest previewRequest;
    /**
     * Chosen by configureImageReaders; createPreviewSession sizes the texture buffer and the YUV
     * reader to it, and startPreview passes it to configurePreview when the texture already
     * exists.
     */
    private android.util.Size previewSize;
    /**
     * Assigned in onConfigured and closed and cleared by closeCamera.
     */
    private CameraCaptureSession captureSession;

    /**
     * The constructor builds the preview state and texture view, then reads the camera
     * characteristics before createRequestSettings, because the settings builder is given
     * cameraCharacteristics.
     */
    public CameraPreview2(Activity activity, BaseReticleView reticle, OnyxConfiguration.LayoutPreference layoutPreference) {
        super(activity);

        this.activity = activity;

        //Create empty PreviewState that will hold our camera state
        previewState = new PreviewState(this, this.activity);

        previewState.setReticle(reticle);
        previewState.setTextureView(new TextureView(activity));
        previewState.setLayoutPreference(layoutPreference);

        // The auto-capture context from the preview state is added to its listener list, so it
        // receives whatever that list dispatches.
        AutoCaptureContext autoCaptureContext = previewState.getFocusController();
        previewState.getListenerList().addListener(autoCaptureContext);

        //We're a FrameLayout so we can add this from here
        addView(previewState.getTextureView());

        // Sets cameraId and cameraCharacteristics; both must exist before createRequestSettings
        // and before any later configureImageReaders call.
        setupCameraCharacteristics();

        createRequestSettings();
    }

    // Copies plane 0, then plane 2, then plane 1 into one buffer.
    private byte[] imageToBytes(Image image){

        // Each plane's ByteBuffer is read from its current position to its limit, so the copied
        // sizes include any row or pixel padding the planes carry.
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        // The byte counts of planes 0, 1 and 2. remaining() is read before any get() because each
        // get() moves the buffer position.
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // Example: planes 0, 1 and 2 holding 100, 49 and 49 bytes give 198 bytes, with plane 0 at
        // 0..99, plane 2 at 100..148 and plane 1 at 149..197.
        byte[] all = new byte[ySize + uSize + vSize];
        yBuffer.get(all, 0, ySize);
        vBuffer.get(all, ySize, vSize);
        uBuffer.get(all, ySize + vSize, uSize);
        return all;
    }

    /**
     * Device lifecycle callbacks, run on the handler given to openCamera; each takes
     * cameraStateLock before changing captureState or cameraDevice.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // onOpened returns the permit taken by openCameraDevice, stores the device and builds
            // the session while still holding cameraStateLock, so closeCamera, which needs that
            // lock, cannot close the device until createPreviewSession returns.
            synchronized (cameraStateLock) {
                captureState = STATE_PICTURE_PREVIEW;
                cameraOpenCloseLock.release();
                CameraPreview2.this.cameraDevice = cameraDevice;
                createPreviewSession();
            }
        }

        // Disconnect and error also release the permit while the open is pending (onOpened has
        // not stored this device and released it), so a later openCameraDevice does not wait out
        // its 5 s timeout.
        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            synchronized (cameraStateLock) {
                captureState = STATE_CLOSED;

                if (CameraPreview2.this.cameraDevice != cameraDevice) {
                    cameraOpenCloseLock.release();
                }
                cameraDevice.close();
                CameraPreview2.this.cameraDevice = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            Log.e(TAG, "Received camera device error: " + error);

            synchronized (cameraStateLock) {
                captureState = STATE_CLOSED;

                if (CameraPreview2.this.cameraDevice != cameraDevice) {
                    cameraOpenCloseLock.release();
                }
                cameraDevice.close();
                CameraPreview2.this.cameraDevice = null;
            }

            // This path reports through the errorCallback given to startPreview, whereas
            // reportError goes through previewState's callback.
            if (errorCallback != null) {
                OnyxError onyxError = new OnyxError(
                        OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                        activity.getResources().getString(R.string.failed_to_open_camera),
                        new Exception ("CameraDevice.StateCallback error code: " + error));
                errorCallback.onError(onyxError);
            }
        }
    };

    /**
     * An image is converted only while a detector is set; without one it is acquired and closed at
     * once, so the reader's buffers are freed.
     */
    private final ImageReader.OnImageAvailableListener previewImageListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {

            if (previewState.getDetector() != null) {
                try {
                    // The reader was created with maxImages 5; acquiring while that many images
                    // are still open throws IllegalStateException, which is caught below.
                    Image image = reader.acquireNextImage();

                    if (image != null) {
                        // TimingLogger only writes its splits when TAG is loggable at VERBOSE
                        // level.
                        TimingLogger logger = new TimingLogger(TAG, "YUV conversion");

                        byte[] bytesFromImage = imageToBytes(image);

                        logger.addSplit("camera2ImageToByteArray");

                        // Only the strides of planes 0 and 1 are passed; the byte layout is the
                        // one imageToBytes builds. All three planes are repacked.
                        byte[] data = core.yuvCamera2ToYuvOcv(bytesFromImage, new Size(image.getWidth(), image
                                .getHeight()), image.getPlanes()[0].getRowStride(), image.getPlanes()[1].getRowStride(),
                                image.getPlanes()[1].getPixelStride(), 3);

                        logger.addSplit("yuvCamera2ToYuvOcv");
                        logger.dumpToLog();

                        // The image is closed after pushFrame returns, which hands its buffer back
                        // to the reader's pool of 5.
                        previewState.getDetector().pushFrame(data);
                        image.close();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException accessing latest image: Close the images.");
                }
            } else {
                Image image = reader.acquireNextImage();
                if (image != null) {
                    image.close();
                }
            }
        }
    };

    /**
     * This is called when a still capture image is ready (used for camera2)
     */
    private final ImageReader.OnImageAvailableListener stillImageListener
            = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on backgroundHandler for each JPEG the still reader receives.
            Log.e(TAG, "still capture image available");
            // A new FingerprintCaptureTask is built per still and configured from the preview
            // state's configuration and error callback.
            FingerprintCaptureTask liveCapture = new FingerprintCaptureTask(getContext());
            liveCapture.configure(previewState.getConfiguration());
            liveCapture.setErrorCallback(previewState.getErrorCallback());
            // acquireLatestImage returns the newest queued image; a JPEG image has one plane whose
            // buffer holds the encoded bytes, which are copied out before the image is closed and
            // passed to the task as a one-element array.
            Image img = reader.acquireLatestImage();
            ByteBuffer b = img.getPlanes()[0].getBuffer();
            byte[] data = new byte[b.remaining()];
            b.get(data);
            img.close();
            liveCapture.execute(new byte[][]{data});
        }

    };

    /**
     * States of the auto focus  for a capture request.
     */
    private int captureState = 0;

    /**
     * Steps of the focus and precapture sequence read by handleResult. captureState starts at 0,
     * which is STATE_PREVIEW; onOpened sets STATE_PICTURE_PREVIEW and closing sets STATE_CLOSED,
     * and handleResult does nothing in those states or in STATE_PICTURE_TAKEN.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_FOR_FOCUS= 1;
    private static final int STATE_WAITING_FOR_PRECAPTURE = 2;
    private static final int STATE_WAITING_FOR_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    private static final int STATE_PICTURE_PREVIEW = 5;
    private static final int STATE_CLOSED = 6;

    /**
     * Holds an AE mode, not a flash mode: setFlashMode maps "off" to CONTROL_AE_MODE_OFF and any
     * other string, "torch" included, to CONTROL_AE_MODE_ON_AUTO_FLASH.
     */
    private int flashMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;

    /**
     * Set from Camera2Helper.findBackCameraId in the constructor; openCameraDevice copies it under
     * cameraStateLock.
     */
    private String cameraId;
    /**
     * Non-null from onOpened until a disconnect, an error or closeCamera; onConfigured checks it
     * under cameraStateLock to see whether the camera was closed meanwhile.
     */
    private CameraDevice cameraDevice;

    protected void setNeedsColorCorrectionGains(boolean needsColorCorrectionGains) {
        this.needsColorCorrectionGains = needsColorCorrectionGains;
    }

    /**
     * One permit. openCameraDevice holds it until a device callback releases it, so closeCamera
     * cannot close the camera while an open is pending.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Monitor taken around changes to captureState, cameraDevice, backgroundHandler, the session
     * and the readers in the device and capture callbacks, createPreviewSession and closeCamera.
     */
    private final Object cameraStateLock = new Object();

    private boolean needsColorCorrectionGains = false;

    /**
     * Set by startPreview and read only by the device onError path.
     */
    private OnyxConfiguration.ErrorCallback errorCallback;

    /**
     * Shared by the repeating preview request and the one-shot focus, cancel and precapture
     * captures. Partial and complete results both go through handleResult, so one frame can move
     * the state twice.
     */
    private CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                private void handleResult(CaptureResult result) {
                    synchronized (cameraStateLock) {
                        switch (captureState) {
                            // In plain preview every result is handed to requestSettings and the
                            // repeating request is rebuilt and resubmitted, so settings that
                            // depend on results reach later frames.
                            case STATE_PREVIEW: {
                                requestSettings.setCaptureResult(result);
                                updatePreview();
                                break;
                            }
                            case STATE_WAITING_FOR_FOCUS: {
                                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                                // With no AF state reported, or until AF has locked (or stays
                                // inactive, as it does when off), this waits for a later result. A
                                // lock without focus reports the failure.
                                if (afState == null ||
                                        (afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED &&
                                        afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED &&
                                        afState != CaptureResult.CONTROL_AF_STATE_INACTIVE)) {
                                    break;
                                }
                                if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                                    // The listener is called once and cleared; setFocus installs
                                    // the next one.
                                    captureState = STATE_PICTURE_TAKEN;
                                    if (focusCallback != null) {
                                        focusCallback.onFocusResult(false);
                                        focusCallback = null;
                                    }
                                    break;
                                }

                                // Once focus has settled, a missing or converged AE state ends the
                                // sequence with success; any other AE state starts precapture.
                                // Example: AF FOCUSED_LOCKED with AE SEARCHING calls
                                // runPrecaptureSequence, which sets STATE_WAITING_FOR_PRECAPTURE.
                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                if (aeState == null ||
                                        aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                    captureState = STATE_PICTURE_TAKEN;
                                    if (focusCallback != null) {
                                        focusCallback.onFocusResult(true);
                                        focusCallback = null;
                                    }
                                } else {
                                    runPrecaptureSequence();
                                }
                                break;
                            }
                            case STATE_WAITING_FOR_PRECAPTURE: {
                                // Skip CONTROL_AE_STATE is not ready
                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                if (aeState == null ||
                                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                                        aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                                        aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                    // Any of these AE states means the precapture trigger has been
                                    // seen, so later results are checked for AE leaving
                                    // PRECAPTURE.
                                    captureState = STATE_WAITING_FOR_NON_PRECAPTURE;

                                }
                                break;
                            }
                            case STATE_WAITING_FOR_NON_PRECAPTURE: {
                                // Skip CONTROL_AE_STATE if not ready
                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                // Succeeds as soon as AE reports no state or any state other than
                                // PRECAPTURE. Example: PRECAPTURE keeps waiting; CONVERGED sets
                                // STATE_PICTURE_TAKEN and calls the listener with true.
                                if (aeState == null ||
                                        aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                                    captureState = STATE_PICTURE_TAKEN;
                                    if (focusCallback != null) {
                                        focusCallback.onFocusResult(true);
                                        focusCallback = null;
                                    }
                                }
                                break;

                            }
                            default:
                        }
                    }
                }

                @Override
                public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                                @NonNull CaptureRequest request,
                                                @NonNull CaptureResult partialResult) {
                    handleResult(partialResult);
                }

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    handleResult(result);
                }
            };

    /**
     * applySettings passes meteringAreas as the AE rectangles and focusAreas as the AF rectangles.
     */
    private List<MeteringRectangle> focusAreas = new ArrayList<>(), meteringAreas = new ArrayList<>();
    /**
     * Set by setFocus and cleared by handleResult after it is called once with the focus outcome.
     */
    private FocusResultListener focusCallback = null;

    /**
     * Keeps the choices within maxWidth by maxHeight whose aspect matches aspectRatio, then
     * returns the minimum under SizeAreaComparator among those covering width by height, else the
     * maximum among those that do not. Example: aspect 4000x3000, request 1280x960, limits
     * 1920x1080; 1920x1080 fails the aspect test, 2560x1920 exceeds the limits, 640x480 is too
     * small, and 1280x960 is returned.
     */
    private static android.util.Size chooseOptimalSize(android.util.Size[] choices, int width, int height,
                                                       int maxWidth, int maxHeight,
                                                       android.util.Size aspectRatio) {
        List<android.util.Size> bigEnough = new ArrayList<>();
        List<android.util.Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for(int i = 0; i < choices.length; ++i) {
            android.util.Size option = choices[i];
            // The aspect test uses integer division: for 1440x1080 against 4000x3000, 1440 * 3000
            // / 4000 is 1080, so it matches exactly.
            if(option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * h / w) {
                if(option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        // When no choice passes the aspect and limit tests, choices[0] is returned whatever its
        // size or aspect.
        if(bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CameraSizeUtil.SizeAreaComparator());
        } else if(notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CameraSizeUtil.SizeAreaComparator());
        } else {
            Log.e(TAG, "Couldn\'t find any suitable preview size");
            return choices[0];
        }
    }

    /**
     * Needs backgroundHandler, since the JPEG listener is registered on it, and must run before
     * openCameraDevice, because createPreviewSession reads stillImageReader and previewSize.
     */
    private void configureImageReaders(int width, int height) {
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        assert map != null;

        // The JPEG size is whatever CameraSizeUtil.getClosestSize picks from the JPEG outputs for
        // 5000000; that size then supplies the aspect ratio the preview size must match.
        android.util.Size largest = CameraSizeUtil.getClosestSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), 5000000);
        stillImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
        stillImageReader.setOnImageAvailableListener(stillImageListener, backgroundHandler);

        int chosenWidth = width, chosenHeight = height;
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        int displayWidth = displaySize.x;
        int displayHeight = displaySize.y;

        // When sensor and display axes differ, the requested size and display size are swapped
        // into sensor orientation. Example: a portrait display of 1080x2340 with sensor
        // orientation 90 becomes 2340x1080.
        if(isSensorRotated()) {
            chosenWidth = height;
            chosenHeight = width;
            displayWidth = displaySize.y;
            displayHeight = displaySize.x;
        }

        // The limits are capped at 1920 by 1080; the 2340x1080 example gives a maximum of 1920 by
        // 1080.
        int maxPreviewWidth = displayWidth > 1920 ? 1920 : displayWidth;
        int maxPreviewHeight = displayHeight > 1080 ? 1080 : displayHeight;

        previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), chosenWidth, chosenHeight, maxPreviewWidth, maxPreviewHeight, largest);

        // previewState receives the chosen size as the camera reports it, in sensor orientation.
        previewState.setPreviewWidth(previewSize.getWidth());
        previewState.setPreviewHeight(previewSize.getHeight());
    }

    /**
     * Returns true when the display rotation is 0 or 180 with sensor orientation 90 or 270, or the
     * rotation is 90 or 270 with sensor orientation 0 or 180. It also stores sensorOrientation,
     * which getDisplayOrientation depends on.
     */
    private boolean isSensorRotated() {
        int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        boolean isSwapped = false;
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    isSwapped = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    isSwapped = true;
                }
                break;
            default:
                Log.e(TAG, "Display imageRotation is invalid: " + displayRotation);
        }

        return isSwapped;
    }

    /**
     * flashMode is read here; setFlashMode builds the settings again with its new value.
     */
    private void createRequestSettings() {
        requestSettings = DefaultCaptureRequestBuilder.newBuilder()
                .setActivity(activity)
                .setCharacteristics(cameraCharacteristics)
                .setFlashMode(flashMode).build();
    }

    /**
     * On CameraAccessException cameraCharacteristics stays null and the failure goes to
     * reportError, which only reaches a callback already set on previewState.
     */
    private void setupCameraCharacteristics() {

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        setCameraId(Camera2Helper.findBackCameraId(activity));

        try {
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, "CameraAccessException accessing CameraCharacteristics, ", e);

        }
    }

    /**
     * Delivers the error through previewState's callback and does nothing when that callback is
     * null.
     */
    @Override
    synchronized public void reportError(OnyxConfiguration.ErrorCallback.Error error, String message, Exception cause) {
        if (previewState.getErrorCallback() != null) {
            OnyxError onyxError = new OnyxError(error, message, cause);
            previewState.getErrorCallback().onError(onyxError);
        }
    }

    @Override
    public PreviewState getOnyxPreviewState() {
        return previewState;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public Reticle getReticle() {
        return previewState.getReticle();
    }

    /**
     * The background thread must exist before configurePreview registers listeners and opens the
     * camera on its handler. When the texture is not yet available, previewState is registered as
     * its listener instead of configuring now.
     */
    @Override
    public void startPreview(boolean startWithAutoCapture, OnyxConfiguration.ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        startBackgroundThread();
        // isUseFlash true passes "torch", which setFlashMode treats as auto flash; false passes
        // "off".
        setFlashMode(previewState.getConfiguration().isUseFlash() ? "torch" : "off");
        previewState.getTextureView().setLayoutParams(
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        if (startWithAutoCapture) {
            startAutoCapture();
        }

        if (previewState.getTextureView().isAvailable()) {
            configurePreview(previewState.getTextureView().getSurfaceTexture(),
                    previewSize.getWidth(),
                    previewSize.getHeight(),
                    getDisplayOrientation()
            );
        } else {
            previewState.getTextureView().setSurfaceTextureListener(previewState);
        }
    }

    @Override
    public void configurePreview(SurfaceTexture surfaceTexture, int width, int height, int rotation) {
        configureImageReaders(width, height);
        openCameraDevice();
    }

    /**
     * Only a case-insensitive "off" turns AE off; requestSettings is rebuilt and the new mode
     * reaches the camera at the next applySettings.
     */
    public void setFlashMode(String newFlashMode) {
        if (newFlashMode.equalsIgnoreCase("off")) {
            flashMode = CaptureRequest.CONTROL_AE_MODE_OFF;
        } else {
            flashMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        }
        createRequestSettings();
    }

    /**
     * The AF trigger is set on the shared preview builder for this one capture, then set back to
     * IDLE so later builds do not repeat it. The state is set before capture so the first result
     * is read as WAITING_FOR_FOCUS.
     */
    private void lockFocus() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureState = STATE_WAITING_FOR_FOCUS;
            // Without a session the state still becomes STATE_WAITING_FOR_FOCUS, and later
            // repeating results then go through the focus checks.
            if (captureSession != null) {
                captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            }
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                    activity.getResources().getString(R.string.camera_access_exception_locking_focus), e);
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private void unlockFocus() {
        try {
            // Reset the auto-focus trigger
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            // CANCEL is sent once to release the AF lock and the trigger returns to IDLE; the
            // state becomes STATE_PREVIEW and repetition resumes with previewRequest, so results
            // feed updatePreview again.
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            // After this, the camera will go back to the normal state of preview.
            captureState = STATE_PREVIEW;
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                    activity.getResources().getString(R.string.camera_access_exception_unlocking_focus), e);

        }
    }

    /**
     * The precapture trigger is also set back to IDLE on the shared builder after its capture. The
     * state is set before capture so its first result is matched.
     */
    private void runPrecaptureSequence() {
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            captureState = STATE_WAITING_FOR_PRECAPTURE;
            // Reached from handleResult while cameraStateLock is held; results of this capture
            // come back through the same captureCallback.
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                    activity.getResources().getString(R.string.camera_access_exception_precapture), e);
        }
    }


    /**
     * Stops the repeating preview, captures one TEMPLATE_VIDEO_SNAPSHOT request to the JPEG reader
     * with the stored settings, and on completion unlocks or relocks focus and restarts the
     * repeating preview.
     */
    private void captureStillPicture() {
        // The animation callback is told capture is starting before any camera call, so it fires
        // even when the request then fails.
        startCaptureAnimation();
        try {
            CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
            // Only the JPEG surface is a target, so this frame reaches neither the texture nor the
            // detector.
            captureRequestBuilder.addTarget(stillImageReader.getSurface());
            // Use the same AE and AF modes as the preview.
            //Apply saved CaptureSettings
            captureRequestBuilder = applySettings(captureRequestBuilder);

            // applySettings above pointed requestSettings at this builder; JPEG_ORIENTATION takes
            // the rotation from getDisplayOrientation.
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, getDisplayOrientation());

            CameraCaptureSession.CaptureCallback stillCaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    synchronized (cameraStateLock) {
                        // resumePreview then sets STATE_PREVIEW, overriding whatever state
                        // unlockOrLockFocus set.
                        unlockOrLockFocus();
                        resumePreview();
                    }
                }
                // Sets STATE_PREVIEW, lets previewState configure the camera, then restarts
                // repetition with the stored previewRequest.
                private void resumePreview() {
                    captureState = STATE_PREVIEW;
                    applyFocusMode();
                    previewState.configureCamera();
                    try {
                        captureSession.setRepeatingRequest(previewRequest,
                                captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                                activity.getResources().getString(R.string.camera_access_exception_preview), e);
                    }
                }

            };

            // Repetition is stopped before the single still capture and resumePreview restarts it.
            // The null handler delivers stillCaptureCallback on the calling thread's looper, the
            // background thread when reached from manualCapture's focus listener.
            captureSession.stopRepeating();
            captureSession.capture(captureRequestBuilder.build(), stillCaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                    activity.getResources().getString(R.string.camera_access_exception_capturerequest), e);
        }
    }

    /**
     * With autofocus enabled in ConfigValues the AF lock is cancelled and preview resumes;
     * otherwise a new AF trigger is sent and handleResult waits for focus, calling any
     * focusCallback that is set.
     */
    private void unlockOrLockFocus() {
        if (ConfigValues.isUseAutofocus(activity))
            unlockFocus();
        else
            lockFocus();
    }

    private void startCaptureAnimation() {
        if (previewState.getConfiguration().getCaptureAnimationCallback() != null)
            previewState.getConfiguration().getCaptureAnimationCallback().onCapturing(true);
    }

    @TargetApi(23)
    private void openCameraDevice() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        try {
            // Times out after 5 s with a RuntimeException. Once the device is being opened the
            // permit stays held until stateCallback releases it; without an open it is released
            // here.
            boolean openCloseFlag = cameraOpenCloseLock.tryAcquire(5000L, TimeUnit.MILLISECONDS);
            if (!openCloseFlag ) {
                throw new RuntimeException(activity.getResources().getString(R.string.camera_timeout_locking_camera));
            }

            // Without CAMERA permission the permit is returned and nothing else happens: no error
            // is reported and no session is created.
            if(this.activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager
                    .PERMISSION_GRANTED) {
                String id;
                Handler handler;
                // cameraId and backgroundHandler are read together under the lock because
                // stopPreview may clear the handler concurrently.
                synchronized (cameraStateLock) {
                    id = cameraId;
                    handler = backgroundHandler;
                }
                // Returns at once; stateCallback then runs on that handler and releases the
                // permit.
                manager.openCamera(id, stateCallback, handler);
            } else {
                cameraOpenCloseLock.release();
            }

        } catch (CameraAccessException e){
            e.printStackTrace();
            cameraOpenCloseLock.release();
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,activity.getResources().getString(R.string.camera_access_exception_opening_camera), e);
        } catch (InterruptedException e) {
            // Interruption while waiting for the permit is rethrown unchecked.
            throw new RuntimeException(activity.getResources().getString
                    (R.string.camera_runtime_exception_lock_open_interruption), e);
        }
    }

    @Override
    public void closeCamera(){

        try {
            cameraOpenCloseLock.acquire();
            synchronized (cameraStateLock) {

                // Close the existing CameraDevice.
                captureState = STATE_CLOSED;

                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (stillImageReader != null) {
                    stillImageReader.close();
                    stillImageReader = null;
                }
                if (previewImageReader != null) {
                    previewImageReader.close();
                    previewImageReader = null;
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(activity.getResources().getString(R.string.camera_runtime_excpetion_lock_close_interruption), e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();

        synchronized (cameraStateLock) {
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    @Override
    public void stopPreview(){
        // quitSafely lets messages already due run, then join waits for the thread to end. The
        // camera itself is closed separately by closeCamera.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                synchronized (cameraStateLock) {
                    backgroundHandler = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new {@link CameraCaptureSession} for camera preview.
     */
    private void createPreviewSession() {
        try {
            // Uses the texture's SurfaceTexture, previewSize and stillImageReader; it runs from
            // onOpened with cameraStateLock held.
            SurfaceTexture surfaceTexture = previewState.getTextureView().getSurfaceTexture();
            assert surfaceTexture != null;

            // We configure the size of default buffer to be the size of camera preview we want.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // This is the output Surface we need to start preview.
            Surface surface = new Surface(surfaceTexture);

            synchronized (cameraStateLock) {
                // A new YUV reader with 5 buffers is made for each session; its frames go to
                // previewImageListener on backgroundHandler.
                previewImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),  ImageFormat.YUV_420_888,  5);

                previewImageReader.setOnImageAvailableListener(previewImageListener, backgroundHandler);

                // We set up a CaptureRequest.Builder with the output Surface.
                if(cameraDevice!=null) {
                    previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                    // The repeating request targets the texture and the YUV reader only. The JPEG
                    // reader is added to the session so captureStillPicture can target it later.
                    previewRequestBuilder.addTarget(surface);
                    previewRequestBuilder.addTarget(previewImageReader.getSurface());

                    // Here, we create a CameraCaptureSession for camera preview.
                    cameraDevice.createCaptureSession(Arrays.asList(surface, previewImageReader.getSurface(), stillImageReader.getSurface()),
                            new CameraCaptureSession.StateCallback() {

                                // Passing a null handler with this callback delivers it on the
                                // calling thread's looper, the background thread when reached from
                                // onOpened.
                                @Override
                                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {

                                    // The camera is already closed
                                    synchronized (cameraStateLock) {
                                        if (cameraDevice == null) {
                                            return;
                                        }

                                        // When the session is ready, we start displaying the preview.
                                        captureSession = cameraCaptureSession;
                                        try {
                                            // Settings are applied before the first build, so the
                                            // repeating request carries requestSettings from its
                                            // first frame. A failure here is reported, and
                                            // unlockOrLockFocus still runs.
                                            previewRequestBuilder = applySettings(previewRequestBuilder);
                                            // Finally, we start displaying the camera preview.
                                            previewRequest = previewRequestBuilder.build();
                                            captureSession.setRepeatingRequest(previewRequest,
                                                    captureCallback, backgroundHandler);
                                        } catch (CameraAccessException e) {
                                            e.printStackTrace();
                                            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                                                    activity.getResources().getString(R.string.camera_access_exception_camera_capture_session), e);
                                        }
                                        unlockOrLockFocus();
                                    }
                                }

                                @Override
                                public void onConfigureFailed(
                                        @NonNull CameraCaptureSession cameraCaptureSession) {
                                    // Only reported; the device stays open and no retry is made.
                                    reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_configure_camera_capture_session), new OnyxException());
                                }
                            }, null);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                    activity.getResources().getString(R.string.camera_access_exception_creating_camera_preview_session), e);
        }
    }

    /**
     * requestSettings is stateful: it is pointed at the given builder and the current metering
     * lists, and each caller assigns the builder returned by buildRequest back to its own
     * variable.
     */
    private CaptureRequest.Builder applySettings(CaptureRequest.Builder builder) {
        requestSettings.setCaptureRequestBuilder(builder);
        requestSettings.setAeMeteringRects(meteringAreas);
        requestSettings.setAfMeteringRects(focusAreas);
        return requestSettings.buildRequest();
    }

    /**
     * Rebuilds previewRequest from the shared builder and resubmits it as the repeating request;
     * handleResult calls it for every STATE_PREVIEW result. Failures are only logged and never
     * reported.
     */
    public void updatePreview() {
        try {
            previewRequestBuilder = applySettings(previewRequestBuilder);
            previewRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest,
                    captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Timber.i("Exception updating camera preview.");
        }
    }

    /**
     * Uses the active array size minus one, e.g. 4032x3024 gives 4031 and 3023, and stores the
     * provider's areas for 0.05. The new list reaches the camera at the next applySettings, in
     * updatePreview or a still capture.
     */
    @Override
    public void applyFocusAreas() {
        Rect sensor = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        assert sensor != null;

        int w = sensor.width()-1;
        int h = sensor.height()-1;
        Camera2MeteringProvider p = new Camera2MeteringProvider(0.05d, w, h);
        focusAreas = p.getAreas();
    }

    @Override
    public void applyMeteringAreas() {
        Rect sensor = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        assert sensor != null;

        int w = sensor.width()-1;
        int h = sensor.height()-1;
        // Fills meteringAreas with 0.04, where applyFocusAreas uses 0.05 for focusAreas. No capture
        // is started here.
        Camera2MeteringProvider p = new Camera2MeteringProvider(0.04d, w, h);
        meteringAreas = p.getAreas();
    }

    /**
     * startAutoCapture, stopAutoCapture and isPreviewRunning only set or read previewState's
     * running flag, synchronized on this view like setFocus and reportError.
     */
    @Override
    synchronized public void startAutoCapture(){
        previewState.setRunning(true);
    }

    @Override
    synchronized public void stopAutoCapture(){
        previewState.setRunning(false);
    }

    @Override
    synchronized public boolean isPreviewRunning(){
        return previewState.getRunning();
    }
    /**
     * Shows FOCUSING, then runs the focus sequence through setFocus. The listener takes the
     * picture on success or reports AUTOFOCUS_FAILURE, and in both cases resets the reticle to
     * IDLE 1000 ms later.
     */
    @Override
    public void manualCapture() {
        getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.FOCUSING, activity);
        setFocus(new FocusResultListener() {
            @Override
            public void onFocusResult(boolean result) {
                if (result) {
                    getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.FOCUSED, activity);
                    takePicture();
                } else {
                    getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.AUTOFOCUS_FAILED, activity);
                    reportError(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE,activity.getResources().getString(R.string.focusing_state_hardware_failed), null);
                }

                // The listener runs inside handleResult on the background thread, so this Handler
                // binds to that HandlerThread's looper and the IDLE reset runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.IDLE, activity);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Take a picture.
     */
    @Override
    public void takePicture() {
        captureStillPicture();
    }

    /**
     * Combines the stored sensorOrientation with the current display rotation through
     * CameraSizeUtil.computeRotation; startPreview and captureStillPicture use the result.
     */
    @Override
    public int getDisplayOrientation() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return CameraSizeUtil.computeRotation(sensorOrientation, rotation);
    }

    /**
     * Sets the camera focus
     * @param callback This callback will be notified with the result of the autofocus
     */
    @Override
    synchronized public void setFocus(FocusResultListener callback) {
        // Replaces any pending listener, which is then never called.
        focusCallback = callback;
        lockFocus();
    }

    /**
     * True unless setFlashMode turned the flash off.
     */
    @Override
    public boolean isFlashOn() {
        return flashMode != CaptureRequest.CONTROL_AE_MODE_OFF;
    }

    /**
     * resumePreview calls this after each still, before previewState.configureCamera.
     */
    @Override
    public void applyFocusMode() {
        // noop
    }
}
