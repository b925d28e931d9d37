package com.talretor.onyxcamera.ui.transform;

import android.graphics.Matrix;

/**
 * RotationTransform will shift an image, rotate it by [rotation] degrees, scale it to the view
 * and move it up by a third of the view height.
 */
public class RotationTransform extends BaseTransform {

    private int rotation;

    public RotationTransform(int rotation){
        this.rotation = rotation;
    }

    /**
     * Create a Matrix that should display a rotated preview properly
     * In Dimensions -> Image Rotation -> Image Scale -> View Shift
     */
    @Override
    public Matrix createMatrix(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {

        Matrix transformMatrix = new Matrix();

        //Shift to fit view and stay within visible region before rotation.
        if(rotation == 90 || rotation == -270){
            // Only these four angles get a pre-shift; any other angle is rotated about the origin
            // without one.
            transformMatrix.postTranslate(0, -imageHeight);
        }else if(rotation == 270 || rotation == -90){
            transformMatrix.postTranslate(-imageWidth, 0);
        }
        transformMatrix.postRotate(rotation);
        // Width and height are swapped because the image is turned a quarter by then.
        transformMatrix.postScale((float)viewWidth / imageHeight, (float)viewHeight / imageWidth);
        // Applied last, in view pixels, so it lifts the result by a third of the view height
        // regardless of image size.
        transformMatrix.postTranslate(0, (float) -viewHeight / 3);

        return transformMatrix;
    }
}
