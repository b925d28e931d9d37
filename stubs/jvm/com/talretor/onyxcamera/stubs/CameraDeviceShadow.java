/*
 * Stand-in for the camera device on the legacy android.hardware.Camera path. Robolectric's
 * ShadowCamera is the host, but it delivers no preview frames and no picture for the four-argument
 * takePicture. This shadow (registered in robolectric.properties) makes both from the image file
 * that the system property "camera.image.file" names (PictureSource): while the preview runs, NV21 frames of the
 * preview size reach the preview callback from a device thread, and a picture is a JPEG of the
 * picture size, handed to the callbacks on the main looper. Without the setting it delivers nothing,
 * as ShadowCamera does. Autofocus stays with ShadowCamera (invokeAutoFocusCallback).
 */
package com.talretor.onyxcamera.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraDeviceShadow extends ShadowCamera {
    private static final Set<CameraDeviceShadow> STREAMING = ConcurrentHashMap.newKeySet();
    private static volatile CameraDeviceShadow latest;

    @RealObject
    private Camera camera;
    private volatile Camera.PreviewCallback frameCallback;
    private volatile boolean streaming;

    /** The camera whose preview started last. */
    public static CameraDeviceShadow latest() {
        return latest;
    }

    /** Between tests: every device stops, and no camera is left installed. */
    @Resetter
    public static void reset() {
        for (CameraDeviceShadow device : STREAMING) {
            device.streaming = false;
        }
        STREAMING.clear();
        latest = null;
        ShadowCamera.clearCameraInfo();
    }

    public Camera camera() {
        return camera;
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        frameCallback = callback;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        latest = this;
        Mat image = PictureSource.read();
        if (image != null && !streaming) {
            streaming = true;
            STREAMING.add(this);
            Camera.Size size = getParameters().getPreviewSize();
            byte[] frame = nv21(image, size.width, size.height);
            Thread device = new Thread(() -> {
                while (streaming) {
                    Camera.PreviewCallback callback = frameCallback;
                    if (callback != null) {
                        callback.onPreviewFrame(frame.clone(), camera);
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "CameraDeviceFrames");
            device.setDaemon(true);
            device.start();
        }
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        streaming = false;
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        streaming = false;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Mat image = PictureSource.read();
        Camera.Size size = getParameters().getPictureSize();
        byte[] picture = image == null ? new byte[0] : PictureSource.jpeg(image, size.width, size.height);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, camera);
            }
        });
    }

    private static byte[] nv21(Mat image, int width, int height) {
        byte[] i420 = PictureSource.i420(image, width, height);
        byte[] frame = new byte[i420.length];
        System.arraycopy(i420, 0, frame, 0, width * height);
        byte[] vu = PictureSource.interleavedVu(i420, width, height);
        System.arraycopy(vu, 0, frame, width * height, vu.length);
        return frame;
    }
}
