package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.annotation.Keep;

/**
 * Kept by name through code shrinking.
 */
@Keep
public interface Reticle {

    /**
     * Callers pass the canvas of the view being drawn.
     */
    void onDrawReticle(Canvas canvas);

    /**
     * Called when the auto capture state changes
     */
    void onAutoCaptureStateChanged(AutoCaptureState state, Activity activity);

    /**
     * Called every time the reticle scale changes
     */
    void setReticleScale(float scale, Activity activity);

    /**
     * This sets the orientation of the Reticle
     */
    void setOrientation(Orientation orientation);

    /**
     * Get the orientation of the reticle
     */
    Orientation getOrientation();

    /**
     * Sets the bounding box around the Reticle
     */
    void setActiveRegion(RectF rectF);

    /**
     * Get the bounding box around the reticle
     */
    RectF getActiveRegion();

    /**
     * Set a callback for when a reticle is drawn
     */
    void setOnDrawCallback(OnDrawCallback onDrawCallback);

    /**
     * Lets a listener run code after each reticle draw.
     */
    public interface OnDrawCallback {
        void onDraw();
    }

    /**
     * Each state maps to a stroke color in the reticle views; unknown states draw white.
     */
    enum AutoCaptureState{
        IDLE,
        FOCUSING,
        FOCUSED,
        AUTOFOCUS_FAILED
    }

    @Keep
    enum  Orientation{
        LEFT,
        RIGHT
    }
}
