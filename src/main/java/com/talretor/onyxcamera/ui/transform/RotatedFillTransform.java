/*
 * Builds a matrix that rotates an image about its center by a fixed angle and then stretches it so
 * that its longer side spans the view width and its shorter side spans the view height.
 */
package com.talretor.onyxcamera.ui.transform;

import android.graphics.Matrix;

/**
 * RotatedFillTransform will rotate an image and scale it to fill a view.
 */
public class RotatedFillTransform extends BaseTransform {

    private int rotation;

    public RotatedFillTransform(int rotation){
        this.rotation = rotation;
    }

    @Override
    public Matrix createMatrix(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {

        Matrix transformMatrix = new Matrix();

        float scaledHeight = Math.min(imageWidth, imageHeight);
        float scaledWidth = Math.max(imageWidth, imageHeight);

        transformMatrix.postRotate(rotation, (float)imageWidth / 2, (float)imageHeight / 2);
        // For example, a 1920 by 1080 image in a 960 by 540 view scales by 0.5 on both axes.
        transformMatrix.postScale(viewWidth / scaledWidth, viewHeight / scaledHeight);

        return transformMatrix;
    }
}
