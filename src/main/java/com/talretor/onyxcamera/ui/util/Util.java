package com.talretor.onyxcamera.ui.util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;

import com.talretor.onyx.Finger;
import com.talretor.onyx.core;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Camera size, orientation and image helpers shared by the previews and the capture task.
 */
public class Util {
    private static final double ASPECT_TOLERANCE = 0.05;

    public static Rect rectFToCvRect(RectF rectF) {
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.width()), Math.round(rectF.height()));
    }

    /**
     * Among sizes within 0.05 of the target aspect ratio, the one whose height is closest to the
     * display's shorter side; without any such size, the ratio is ignored.
     */
    public static Camera.Size getOptimalPreviewSize(Activity activity, List<Camera.Size> sizes, double targetRatio) {
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        int targetHeight = Math.min(displaySize.x, displaySize.y);

        Camera.Size optimalSize = closestHeight(sizes, targetRatio, targetHeight);
        return optimalSize != null ? optimalSize : closestHeight(sizes, -1, targetHeight);
    }

    private static Camera.Size closestHeight(List<Camera.Size> sizes, double targetRatio, int targetHeight) {
        Camera.Size optimalSize = null;
        for (Camera.Size size : sizes) {
            if (targetRatio > 0 && Math.abs((double) size.width / size.height - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (optimalSize == null || Math.abs(size.height - targetHeight) < Math.abs(optimalSize.height - targetHeight)) {
                optimalSize = size;
            }
        }
        return optimalSize;
    }

    /**
     * The size whose pixel count is closest to targetPixels.
     */
    public static Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, int targetPixels) {
        Camera.Size optimalSize = null;
        for (Camera.Size size : sizes) {
            if (optimalSize == null || Math.abs((long) size.width * size.height - targetPixels)
                    < Math.abs((long) optimalSize.width * optimalSize.height - targetPixels)) {
                optimalSize = size;
            }
        }
        return optimalSize;
    }

    /**
     * The display rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The clockwise rotation the preview of the given camera needs on a display turned by
     * displayRotation degrees; a front camera's preview is also mirrored.
     */
    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + displayRotation) % 360) % 360;
        }
        return (info.orientation - displayRotation + 360) % 360;
    }

    /**
     * Decodes a JPEG into a BGR Mat.
     */
    public static Mat jpegByteArrayToMat(byte[] jpegByteArray) {
        return Imgcodecs.imdecode(new MatOfByte(jpegByteArray), Imgcodecs.IMREAD_COLOR);
    }

    /**
     * Crops to the bounding box of the finger that the core finds; without one, the whole image is
     * kept.
     */
    public static Mat wholeFingerCrop(Mat image) {
        try {
            Finger finger = core.findFinger(image);
            if (finger.isValid()) {
                Rect box = Imgproc.boundingRect(finger.getFingerContour());
                return new Mat(image, box).clone();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image.clone();
    }

    /**
     * Crops the centered region of cropSize times cropFactor, clamped to the image, and resizes it
     * to cropSize.
     */
    public static Mat resizeAndCrop(Mat image, Size cropSize, double cropFactor) {
        int width = (int) Math.min(image.cols(), Math.round(cropSize.width * cropFactor));
        int height = (int) Math.min(image.rows(), Math.round(cropSize.height * cropFactor));
        Rect region = new Rect((image.cols() - width) / 2, (image.rows() - height) / 2, width, height);
        Mat cropped = new Mat();
        Imgproc.resize(new Mat(image, region), cropped, cropSize, 0, 0, Imgproc.INTER_AREA);
        return cropped;
    }

    /**
     * Rotates clockwise by a multiple of 90 degrees without interpolation; other angles give an
     * unrotated copy.
     */
    public static Mat fastRotate(Mat image, int angle) {
        Mat rotated = new Mat();
        switch ((angle % 360 + 360) % 360) {
            case 90:
                Core.rotate(image, rotated, Core.ROTATE_90_CLOCKWISE);
                break;
            case 180:
                Core.rotate(image, rotated, Core.ROTATE_180);
                break;
            case 270:
                Core.rotate(image, rotated, Core.ROTATE_90_COUNTERCLOCKWISE);
                break;
            default:
                image.copyTo(rotated);
        }
        return rotated;
    }
}
