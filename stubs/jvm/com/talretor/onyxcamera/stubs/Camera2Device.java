/*
 * Stand-in for the camera device on the Camera2 path. Robolectric's camera2 shadows open the
 * device and configure sessions, but a session's captures and repeating requests produce nothing.
 * These shadows (registered in robolectric.properties) make a session produce what a device would:
 * each capture, and every 50 ms the repeating request, gives its callback a TotalCaptureResult
 * (autofocus locked when the request triggers it, unfocused while focusFails is set, exposure
 * converged) and puts an image into each ImageReader that the request targets: YUV_420_888
 * frames (interleaved chroma, pixel stride 2) or a JPEG, made from the image file that
 * "camera.image.file" names (PictureSource).
 */
package com.talretor.onyxcamera.stubs;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * Sessions and readers sit in static sets that their resetters empty between tests, and resetting
 * also marks every open session closed so its frame thread stops. A reader receives images only
 * after its surface has been fetched and until it is closed. A session starts its frame thread on
 * its first repeating request, and the thread runs the latest stored request until stopRepeating
 * clears it.
 */
public class Camera2Device {
    /** Set by a test, which clears it again: the lens cannot focus. */
    public static volatile boolean focusFails;

    /** Robolectric's device posts the session callback to the handler even when it is null, which
     * the API allows and means the calling thread's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class DeviceShadow extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, SessionShadow.handlerOrCurrent(handler));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class SessionShadow extends ShadowCameraCaptureSessionImpl {
        private static final Set<SessionShadow> OPEN = ConcurrentHashMap.newKeySet();

        @RealObject
        private CameraCaptureSessionImpl session;
        private volatile Runnable repeating;
        private volatile boolean closed;

        @Resetter
        public static void reset() {
            for (SessionShadow open : OPEN) {
                open.closed = true;
            }
            OPEN.clear();
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            deliver(request, callback, handlerOrCurrent(handler));
            // This stub always returns 1, while Android returns a unique capture sequence ID for
            // each call.
            return 1;
        }

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler target = handlerOrCurrent(handler);
            repeating = () -> deliver(request, callback, target);
            if (OPEN.add(this)) {
                Thread device = new Thread(() -> {
                    while (!closed) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                        Runnable next = repeating;
                        if (next != null && !closed) {
                            next.run();
                        }
                    }
                }, "Camera2DeviceFrames");
                device.setDaemon(true);
                device.start();
            }
            // Here too a fixed 1, not a new sequence ID.
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
        }

        @Override
        @Implementation
        protected void close() {
            closed = true;
            OPEN.remove(this);
            super.close();
        }

        static Handler handlerOrCurrent(Handler handler) {
            Looper looper = Looper.myLooper();
            // With no handler on a thread without a looper, this stub falls back to the main
            // looper, where Android's camera2 throws IllegalArgumentException.
            return handler != null ? handler : new Handler(looper != null ? looper : Looper.getMainLooper());
        }

        private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                ReaderShadow.produce(target);
            }
            Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
            int afState = afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                    ? focusFails ? CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    : afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED : CaptureResult.CONTROL_AF_STATE_INACTIVE;
            Integer precapture = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
            int aeState = precapture != null && precapture == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START
                    ? CaptureResult.CONTROL_AE_STATE_PRECAPTURE : CaptureResult.CONTROL_AE_STATE_CONVERGED;
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, afState)
                    .set(CaptureResult.CONTROL_AE_STATE, aeState)
                    .build();
            if (callback != null) {
                // Only onCaptureCompleted is called, with a result holding just the AF and AE
                // states; Android calls onCaptureStarted first.
                handler.post(() -> callback.onCaptureCompleted(session, request, result));
            }
        }
    }

    @Implements(ImageReader.class)
    public static class ReaderShadow extends ShadowImageReader {
        private static final Set<ReaderShadow> OPEN = ConcurrentHashMap.newKeySet();

        @RealObject
        private ImageReader reader;
        private final Deque<Image> images = new ConcurrentLinkedDeque<>();
        private volatile ImageReader.OnImageAvailableListener listener;
        private volatile Handler listenerHandler;

        @Resetter
        public static void reset() {
            OPEN.clear();
        }

        static void produce(Surface target) {
            for (ReaderShadow open : OPEN) {
                if (open.reader.getSurface() == target) {
                    open.produce();
                }
            }
        }

        @Override
        @Implementation
        protected Surface nativeGetSurface() {
            OPEN.add(this);
            return super.nativeGetSurface();
        }

        @Override
        @Implementation
        protected void close() {
            OPEN.remove(this);
            super.close();
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            // A null handler means the main looper here; Android uses the calling thread's looper.
            this.listenerHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        @Implementation
        protected Image acquireNextImage() {
            return images.poll();
        }

        @Implementation
        protected Image acquireLatestImage() {
            Image latest = null;
            for (Image next = images.poll(); next != null; next = images.poll()) {
                latest = next;
            }
            return latest;
        }

        private void produce() {
            Mat scene = PictureSource.read();
            if (scene == null) {
                return;
            }
            int width = reader.getWidth(), height = reader.getHeight();
            Image image;
            if (reader.getImageFormat() == ImageFormat.JPEG) {
                image = new DeviceImage(ImageFormat.JPEG, width, height, new DevicePlane(0, 0, ByteBuffer.wrap(PictureSource.jpeg(scene, width, height))));
            } else {
                byte[] i420 = PictureSource.i420(scene, width, height);
                byte[] vu = PictureSource.interleavedVu(i420, width, height);
                image = new DeviceImage(ImageFormat.YUV_420_888, width, height,
                        new DevicePlane(width, 1, ByteBuffer.wrap(i420, 0, width * height).slice()),
                        new DevicePlane(width, 2, ByteBuffer.wrap(vu, 1, vu.length - 1).slice()),
                        new DevicePlane(width, 2, ByteBuffer.wrap(vu, 0, vu.length - 1).slice()));
            }
            while (images.size() >= reader.getMaxImages()) {
                images.poll();
            }
            images.add(image);
            ImageReader.OnImageAvailableListener current = listener;
            if (current != null) {
                listenerHandler.post(() -> current.onImageAvailable(reader));
            }
        }
    }

    private static class DeviceImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final Plane[] planes;
        private final long timestamp = System.nanoTime();

        DeviceImage(int format, int width, int height, Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * These getters still answer after close in this stub, whereas Android's images throw
         * IllegalStateException once closed.
         */
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { mIsImageValid = false; }
    }

    private static class DevicePlane extends Image.Plane {
        private final int rowStride;
        private final int pixelStride;
        private final ByteBuffer buffer;

        DevicePlane(int rowStride, int pixelStride, ByteBuffer buffer) {
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            this.buffer = buffer;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
