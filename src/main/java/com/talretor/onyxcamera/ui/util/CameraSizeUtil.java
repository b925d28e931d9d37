package com.talretor.onyxcamera.ui.util;

import android.util.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Size and rotation helpers for the Camera2 path.
 */
public class CameraSizeUtil {

    /**
     * Orders sizes by their area.
     */
    public static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * The size whose pixel count is closest to targetPixels; on a tie, the larger one.
     */
    public static Size getClosestSize(List<Size> sizes, final int targetPixels) {
        return Collections.min(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                int byDistance = Long.compare(distance(lhs), distance(rhs));
                return byDistance != 0 ? byDistance : new SizeAreaComparator().compare(rhs, lhs);
            }

            private long distance(Size size) {
                return Math.abs((long) size.getWidth() * size.getHeight() - targetPixels);
            }
        });
    }

    /**
     * The clockwise rotation, in degrees, that turns the sensor image upright on a display at the
     * given Surface.ROTATION_* value.
     */
    public static int computeRotation(int sensorOrientation, int displayRotation) {
        return (sensorOrientation - displayRotation * 90 + 360) % 360;
    }
}
