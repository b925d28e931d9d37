/*
 * Keeps the camera preview's shared state and reacts to the TextureView's surface lifecycle. When
 * the surface becomes available, it sets up the camera session and puts a display transform on the
 * view. It then builds a separate matrix for a new FingertipTracker, which runs on its own worker
 * thread and passes frames to the listeners held in the FrameHandler. A size change only
 * recomputes the display transform, and destroying the surface stops the tracker. The texture view
 * and preview size must be set before the surface arrives, because these callbacks read them.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.capture.AutoCaptureContext;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.fingertip.FingertipTracker;
import com.talretor.onyxcamera.fingertip.FrameHandler;
import com.talretor.onyxcamera.fingertip.FrameListener;
import com.talretor.onyxcamera.ui.reticles.BaseReticleView;
import com.talretor.onyxcamera.ui.transform.FitCenterTransform;
import com.talretor.onyxcamera.ui.transform.RotatedFillTransform;
import com.talretor.onyxcamera.ui.transform.RotationTransform;
import com.talretor.onyxcamera.ui.transform.StretchTransform;
import com.talretor.onyxcamera.ui.transform.Transform;

public class PreviewState implements TextureView.SurfaceTextureListener, OnyxPreview {
  private static final String TAG = PreviewState.class.getSimpleName();
  private TextureView textureView;
  private FingertipTracker detector;
  private BaseReticleView reticle;
  /**
   * Frame listeners registered through setPreviewSettings collect here. Each new tracker is given
   * this same handler, so listeners carry over when the tracker is replaced.
   */
  private FrameHandler listenerList = new FrameHandler();
  private AutoCaptureContext focusController;
  private int previewWidth;
  private int previewHeight;
  private CameraLayoutController cameraSession;
  /**
   * Volatile, so a value written on one thread is seen when getRunning reads it on another.
   */
  private volatile boolean running = false;
  private OnyxConfiguration configuration = null;
  private OnyxConfiguration.ErrorCallback errorCallback;
  /**
   * UPPER_THIRD selects the stretch display transform and the tracker matrix built on a tripled
   * view height.
   */
  private OnyxConfiguration.LayoutPreference layoutPreference = OnyxConfiguration.LayoutPreference.UPPER_THIRD;
  private Activity activity;
  /**
   * Logs the camera's numeric error code and reports it through the camera session as
   * CAMERA_FAILURE. It reads string resources from the activity set in the constructor.
   */
  private Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {
    @Override
    public void onError(int error, Camera camera) {
      Log.e(TAG, activity.getResources().getString(R.string.camera_error_code) + error);
      cameraSession
          .reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.camera_error_code) + error, null);
    }
  };

  public void setPreviewWidth(int previewWidth) {
    this.previewWidth = previewWidth;
  }

  public void setTextureView(TextureView textureView) {
    this.textureView = textureView;
  }

  public void setLayoutPreference(OnyxConfiguration.LayoutPreference layoutPreference) {
    this.layoutPreference = layoutPreference;
  }

  public void setDetector(FingertipTracker detector) {
    this.detector = detector;
  }

  public void setCameraSession(CameraLayoutController cameraSession) {
    this.cameraSession = cameraSession;
  }

  public void setReticle(BaseReticleView reticle) {
    this.reticle = reticle;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public void setPreviewHeight(int previewHeight) {
    this.previewHeight = previewHeight;
  }

  /**
   * The auto-capture controller is built here from the same session and activity, so setTimeout
   * works before any surface exists.
   */
  PreviewState(CameraLayoutController cameraSession, Activity activity) {
    this.activity = activity;
    setCameraSession(cameraSession);
    focusController = new AutoCaptureContext(cameraSession, activity);
  }

  public FrameHandler getListenerList() {
    return listenerList;
  }

  public FingertipTracker getDetector() {
    return detector;
  }

  public AutoCaptureContext getFocusController() {
    return focusController;
  }

  public BaseReticleView getReticle() {
    return reticle;
  }

  public TextureView getTextureView() {
    return textureView;
  }

  public boolean getRunning() {
    return running;
  }

  public OnyxConfiguration getConfiguration() {
    return configuration;
  }

  public OnyxConfiguration.ErrorCallback getErrorCallback() {
    return errorCallback;
  }

  public OnyxConfiguration.LayoutPreference getLayoutPreference() {
    return layoutPreference;
  }

  public Camera.ErrorCallback getCameraErrorCallback() {
    return cameraErrorCallback;
  }

  public CameraLayoutController getCameraSession() {
    return cameraSession;
  }

  @Override
  public void setPreviewSettings(FrameListener frameListener) {
    // Each call adds another listener rather than replacing the previous one.
    getListenerList().addListener(frameListener);
  }

  @Override
  public void setTimeout(long millis) {
    // The timeout becomes the auto-capture controller's hold time.
    getFocusController().setHoldTime(millis);
  }

  @Override
  public void setConfiguration(OnyxConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public void setErrorCallback(OnyxConfiguration.ErrorCallback errorCallback) {
    this.errorCallback = errorCallback;
  }

  /**
   * The null check covers the first surface, when no tracker has been created yet.
   */
  private void stopDetector() {
    if (getDetector() != null) {
      getDetector().stop();
    }
  }

  /**
   * Any preference other than UPPER_THIRD, null included, falls through to fit-center.
   */
  private Transform createLayout(OnyxConfiguration.LayoutPreference layoutPreference) {
    if (layoutPreference == OnyxConfiguration.LayoutPreference.UPPER_THIRD) {
      return new StretchTransform();
    }
    return new FitCenterTransform();
  }

  private Matrix createPreviewMatrix(OnyxConfiguration.LayoutPreference layoutPreference) {
    if (layoutPreference == OnyxConfiguration.LayoutPreference.UPPER_THIRD) {
      // Builds against three times the view height; for example, a 1080x600 view is treated as
      // 1080x1800. This matrix goes only to the tracker, never to the view.
      RotationTransform upperThirdTransform = new RotationTransform(getCameraSession().getDisplayOrientation());
      return upperThirdTransform.createMatrix(getTextureView().getWidth(),
          getTextureView().getHeight() * 3,
          previewWidth,
          previewHeight);
    }

    // The centered layout rotates the preview and fills the view's actual size.
    RotatedFillTransform centeredTransform = new RotatedFillTransform(getCameraSession().getDisplayOrientation());
    return centeredTransform.createMatrix(getTextureView().getWidth(),
        getTextureView().getHeight(),
        previewWidth,
        previewHeight);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // The session is set up in this order: focus mode, then focus and metering areas, then the
    // preview itself with the display orientation.
    getCameraSession().applyFocusMode();
    configureCamera();
    getCameraSession().configurePreview(surface, width, height, getCameraSession().getDisplayOrientation());

    // The same variable holds two different matrices: first the view's transform from the layout
    // strategy, then the tracker's matrix from createPreviewMatrix.
    Matrix matrix = computeTransform(width, height);
    getTextureView().setTransform(matrix);
    matrix = createPreviewMatrix(getLayoutPreference());
    // Stopping the previous tracker first means a returning surface does not leave a second worker
    // running.
    stopDetector();
    // The tracker takes the preview height before the width.
    setDetector(new FingertipTracker(previewHeight, previewWidth, matrix));
    // The handler is set before the thread starts, so frames from the first run have listeners to
    // reach.
    getDetector().setHandler(getListenerList());
    Thread t = new Thread(getDetector(), "FingerDetectorWorker");
    t.start();
  }

  private Matrix computeTransform(int width, int height) {
    // The surface width and height only choose the branch; the matrix itself is built from the
    // texture view's own size. A square surface takes the swapped branch.
    Transform layoutStrategy = createLayout(getLayoutPreference());

    // Landscape surfaces keep the preview size as is, portrait ones swap it
    return (width > height) ? layoutStrategy.createMatrix(
        getTextureView().getWidth(),
        getTextureView().getHeight(),
        previewWidth,
        previewHeight) : layoutStrategy.createMatrix(
        getTextureView().getWidth(),
        getTextureView().getHeight(),
        previewHeight,
        previewWidth);
  }

  /**
   * Applies focus areas, then metering areas, on the session. It is called when the surface
   * becomes available and is also open to the package.
   */
  void configureCamera() {
    getCameraSession().applyFocusAreas();
    getCameraSession().applyMeteringAreas();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    stopDetector();
    // Returning false tells TextureView not to release the SurfaceTexture itself.
    return false;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    // The tracker keeps the matrix it was built with; only the view's transform follows the new
    // size.
    Matrix matrix = computeTransform(width, height);
    getTextureView().setTransform(matrix);
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }
}
