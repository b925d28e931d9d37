package com.talretor.onyxcamera.ui.transform;

import android.graphics.Matrix;

/**
 * FitCenterTransform squishes the image vertically or horizontally to preserve the full frame
 * at the cost of distortion, and shifts it to stay centered in the view.
 */
public class FitCenterTransform extends BaseTransform {

    @Override
    public Matrix createMatrix(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {

        // Zero image width or height gives an infinite ratio; no guard exists.
        final float widthRatio = (float) viewWidth / imageWidth;
        final float heightRatio = (float) viewHeight / imageHeight;
        // Always at least 1, e.g. ratios 2 and 1.5 give 1.333.
        final float scale = Math.max(widthRatio, heightRatio) / Math.min(widthRatio, heightRatio);

        // With scale above 1 the shift is negative, e.g. 1080 times -0.333 times 0.5 gives about
        // -180.
        float shift = Math.min(viewWidth, viewHeight);
        shift *= (1-scale);
        shift *= 0.5F;

        float scaleX = 1;
        float scaleY = 1;

        // A square view takes the else branch and scales X.
        if(viewWidth > viewHeight){
            scaleY = scale;
        }else{
            scaleX = scale;
        }

        Matrix transformMatrix = new Matrix();
        transformMatrix.setScale(scaleX, scaleY);
        if(viewWidth > viewHeight){
            transformMatrix.postTranslate(0, shift);
        }else{
            transformMatrix.postTranslate(shift, 0);
        }

        return transformMatrix;
    }
}
