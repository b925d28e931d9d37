/*
 * Part of the camera device stand-ins (CameraDeviceShadow, Camera2Device): what the camera sees,
 * read from the image file that the system property "camera.image.file" names.
 */
package com.talretor.onyxcamera.stubs;

import java.lang.ref.Reference;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class PictureSource {
    public static final String IMAGE_FILE_PROPERTY = "camera.image.file";

    /** The scene as a BGR image, or null without the setting or a readable file. */
    static Mat read() {
        String file = System.getProperty(IMAGE_FILE_PROPERTY);
        if (file == null || !OpenCVLoader.initDebug()) {
            return null;
        }
        Mat image = Imgcodecs.imread(file, Imgcodecs.IMREAD_COLOR);
        return image.empty() ? null : image;
    }

    /** The scene in I420 at the given size: Y, then U, then V. */
    static byte[] i420(Mat image, int width, int height) {
        Mat resized = resized(image, width, height);
        Mat i420 = new Mat();
        Imgproc.cvtColor(resized, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] planar = new byte[width * height * 3 / 2];
        i420.get(0, 0, planar);
        // A Mat's finalizer frees its native image, which a native call still running on it
        // would then read: each Mat stays reachable until after its last native use.
        resized.release();
        i420.release();
        Reference.reachabilityFence(image);
        return planar;
    }

    /** Interleaved V and U at half resolution, as in NV21's second half. */
    static byte[] interleavedVu(byte[] i420, int width, int height) {
        int luma = width * height, chroma = luma / 4;
        byte[] vu = new byte[2 * chroma];
        for (int i = 0; i < chroma; i++) {
            vu[2 * i] = i420[luma + chroma + i];
            vu[2 * i + 1] = i420[luma + i];
        }
        return vu;
    }

    static byte[] jpeg(Mat image, int width, int height) {
        Mat resized = resized(image, width, height);
        MatOfByte encoded = new MatOfByte();
        Imgcodecs.imencode(".jpg", resized, encoded);
        byte[] jpeg = encoded.toArray();
        resized.release();
        encoded.release();
        Reference.reachabilityFence(image);
        return jpeg;
    }

    private static Mat resized(Mat image, int width, int height) {
        Mat resized = new Mat();
        Imgproc.resize(image, resized, new Size(width, height), 0, 0, Imgproc.INTER_AREA);
        return resized;
    }
}
