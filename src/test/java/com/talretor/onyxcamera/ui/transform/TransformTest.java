package com.talretor.onyxcamera.ui.transform;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The preview transforms on known sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class TransformTest {

    private static float[] map(Matrix matrix, float... points) {
        matrix.mapPoints(points);
        return points;
    }

    @Test
    public void rotationTurnsScalesAndLiftsByAThird() {
        // A 640x480 frame turned a quarter fills a 300x900 view, lifted by 300.
        Matrix matrix = new RotationTransform(90).createMatrix(300, 900, 640, 480);

        assertArrayEquals(new float[]{300, -300, 0, 600}, map(matrix, 0, 0, 640, 480), 1e-3f);
    }

    @Test
    public void rotatedFillKeepsTheCenterAndFillsTheView() {
        Matrix matrix = new RotatedFillTransform(90).createMatrix(300, 400, 640, 480);

        // Turned about its center, then scaled by 300/640 and 400/480.
        assertArrayEquals(new float[]{150, 200, 262.5f, 200, 150, 466.667f}, map(matrix, 320, 240, 320, 0, 640, 240), 1e-3f);
    }

    @Test
    public void fitCenterStretchesTheNarrowSideAboutTheCenter() {
        // Ratios 1.5 and 1.125: x is stretched by 4/3 and shifted back by 180.
        Matrix matrix = new FitCenterTransform().createMatrix(1080, 1440, 720, 1280);

        assertArrayEquals(new float[]{-180, 0, 540, 720, 1260, 1440}, map(matrix, 0, 0, 540, 720, 1080, 1440), 1e-3f);
    }

    @Test
    public void stretchScalesHeightAboutTheCenter() {
        Matrix matrix = new StretchTransform().createMatrix(300, 300, 640, 480);

        assertArrayEquals(new float[]{150, -50, 0, 150}, map(matrix, 150, 0, 0, 150), 1e-3f);
    }
}
