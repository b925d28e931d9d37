package com.talretor.onyxcamera.testing;

import java.util.Random;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Synthetic test images: ridge patterns, and a bright finger on a dark background.
 */
public final class FingerImages {

    /** Gray ridges circling (centerX, centerY), with Gaussian noise from the seed. */
    public static Mat whorl(int width, int height, double centerX, double centerY, double period, long seed) {
        Random noise = new Random(seed);
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double phase = Math.hypot(x - centerX, y - centerY) / period;
                pixels[y * width + x] = clamp(128 + 90 * Math.sin(2 * Math.PI * phase) + 15 * noise.nextGaussian());
            }
        }
        return gray(width, height, pixels);
    }

    /** Gray straight ridges at the given angle, with Gaussian noise from the seed. */
    public static Mat lines(int width, int height, double angleDegrees, double period, long seed) {
        Random noise = new Random(seed);
        double angle = Math.toRadians(angleDegrees);
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double phase = (x * Math.cos(angle) + y * Math.sin(angle)) / period;
                pixels[y * width + x] = clamp(128 + 90 * Math.sin(2 * Math.PI * phase) + 15 * noise.nextGaussian());
            }
        }
        return gray(width, height, pixels);
    }

    /**
     * A BGR image of a bright finger entering from the left edge, its round tip at tipX, across
     * the middle third of the height; ridged or smooth.
     */
    public static Mat finger(int width, int height, int tipX, boolean ridges) {
        double halfWidth = height / 6.0, centerY = height / 2.0;
        byte[] pixels = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dy = Math.abs(y - centerY);
                double tipCenter = tipX - halfWidth;
                boolean inside = dy <= halfWidth && (x <= tipCenter || Math.hypot(x - tipCenter, dy) <= halfWidth);
                double value = 20;
                if (inside) {
                    value = ridges ? 170 + 60 * Math.sin(2 * Math.PI * Math.hypot(x - tipCenter, y - centerY) / (width / 60.0)) : 200;
                }
                for (int channel = 0; channel < 3; channel++) {
                    pixels[(y * width + x) * 3 + channel] = clamp(value);
                }
            }
        }
        Mat image = new Mat(height, width, CvType.CV_8UC3);
        image.put(0, 0, pixels);
        return image;
    }

    private static Mat gray(int width, int height, byte[] pixels) {
        Mat image = new Mat(height, width, CvType.CV_8UC1);
        image.put(0, 0, pixels);
        return image;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
