package com.talretor.onyxcamera.ui.transform;

import android.graphics.Matrix;

/**
 * StretchTransform scales the view vertically around its center to match the image's aspect ratio.
 */
public class StretchTransform extends BaseTransform {

    @Override
    public Matrix createMatrix(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        Matrix transformMatrix = new Matrix();

        // Only Y is scaled, about the view center; e.g. image 4:3 in a 1:1 view gives 1.333.
        transformMatrix.setScale(1, (float) imageWidth / imageHeight * (float) viewWidth / viewHeight, (float) viewWidth / 2, (float) viewHeight / 2);

        return transformMatrix;
    }
}
