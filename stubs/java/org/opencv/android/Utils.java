/*
 * Stand-in for OpenCV's Android Utils (org.opencv.android.Utils), whose native half only exists in
 * the Android build of OpenCV: matToBitmap copies the Mat's pixels in Java.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * Copies a gray, RGB or RGBA 8-bit Mat into an ARGB_8888 Bitmap of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        Mat rgba = new Mat();
        switch (mat.channels()) {
            case 1:
                Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
                break;
            case 3:
                Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
                break;
            default:
                mat.copyTo(rgba);
        }
        rgba.convertTo(rgba, CvType.CV_8UC4);
        byte[] bytes = new byte[(int) rgba.total() * 4];
        rgba.get(0, 0, bytes);
        int[] pixels = new int[(int) rgba.total()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[4 * i + 3] & 0xff) << 24 | (bytes[4 * i] & 0xff) << 16
                    | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        rgba.release();
    }
}
