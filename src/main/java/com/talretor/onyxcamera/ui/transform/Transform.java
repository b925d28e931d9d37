package com.talretor.onyxcamera.ui.transform;

import android.graphics.Matrix;

/**
 * Implementations return a new Matrix on each call.
 */
public interface Transform {

    /**
     * Create a Matrix that maps an image of the given dimensions onto a view of the given dimensions.
     */
    public Matrix createMatrix(int viewWidth, int viewHeight, int imageWidth, int imageHeight);
}
