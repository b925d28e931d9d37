package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.View;

import com.talretor.onyxcamera.config.OnyxConfiguration;

/**
 * The View that every reticle extends: it keeps the layout preference, orientation and active
 * region, and draws through onDrawReticle.
 */
@Keep
public abstract class BaseReticleView extends View implements Reticle {

    private OnyxConfiguration.LayoutPreference layoutPreference;
    private Orientation orientation = Orientation.LEFT;
    /**
     * Subclasses fill this object in place on each draw and pass it back to setActiveRegion.
     */
    private RectF activeRegion = new RectF();
    private OnDrawCallback onDrawCallback;

    public BaseReticleView(Activity activity, OnyxConfiguration.LayoutPreference layoutPreference) {
        super(activity);
        this.layoutPreference = layoutPreference;
    }

    public OnyxConfiguration.LayoutPreference getLayoutPreference() {
        return layoutPreference;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        onDrawReticle(canvas);
        if (onDrawCallback != null) {
            onDrawCallback.onDraw();
        }
    }

    @Override
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    @Override
    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    public void setActiveRegion(RectF rectF) {
        this.activeRegion = rectF;
    }

    @Override
    public RectF getActiveRegion() {
        return activeRegion;
    }

    @Override
    public void setOnDrawCallback(OnDrawCallback onDrawCallback) {
        this.onDrawCallback = onDrawCallback;
    }
}
