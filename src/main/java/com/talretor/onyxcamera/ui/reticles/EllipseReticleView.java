/*
 * Draws an oval outline with a small dot at its center, sized from density-scaled baselines times
 * the fragment's current reticle scale. Each draw recomputes the center and bounds and stores the
 * bounds as the base view's active region. Auto-capture state changes set the stroke color, and
 * both state and scale changes post a redraw to the UI thread.
 */
package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.Keep;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.OnyxFragment;

@Keep
public class EllipseReticleView extends BaseReticleView {

    private OnyxFragment mOnyxFragment;
    /**
     * Baselines are in density-independent units; at density 2.0 they become 320 by 200 pixels
     * before the reticle scale is applied.
     */
    private float ELLIPSE_MAJOR_BASELINE = 160f;
    private float ELLIPSE_MINOR_BASELINE = 100f;
    private Paint mPaint = new Paint();
    private Point mCanvasCenter = new Point();
    private Point mEllipseSize = new Point();
    private Point mEllipseHalfSize = new Point();
    private float mScaledMajor = 1f;
    private float mScaledMinor = 1f;
    public EllipseReticleView(Activity activity, OnyxFragment onyxFragment, OnyxConfiguration.LayoutPreference layoutPreference) {
        super(activity, layoutPreference);
        this.mOnyxFragment = onyxFragment;
        init(layoutPreference);
    }

    /**
     * Initialize
     */
    private void init(OnyxConfiguration.LayoutPreference layoutPreference){
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        mPaint.setColor(Color.WHITE);
        // Density is read once, so both scaled axes stay fixed after construction.
        mScaledMajor = ELLIPSE_MAJOR_BASELINE*getResources().getDisplayMetrics().density;
        mScaledMinor = ELLIPSE_MINOR_BASELINE*getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDrawReticle(Canvas canvas) {

        // For the upper third layout, place the center in the middle of the upper third
        float y_factor = getLayoutPreference() == OnyxConfiguration.LayoutPreference.UPPER_THIRD ? 6f : 2f;

        // A y_factor of 6 puts the center in the middle of the top third: a 1800-pixel-tall canvas
        // gives y = 300, against 900 for the default factor of 2.
        mCanvasCenter.set(Math.round(canvas.getWidth()/2f), Math.round(canvas.getHeight()/y_factor));

        mEllipseSize.x = Math.round(mScaledMajor * mOnyxFragment.getReticleScale());
        mEllipseSize.y = Math.round(mScaledMinor * mOnyxFragment.getReticleScale());

        // The oval's width is twice this half size. With a scaled major of 320 and a scale of 1.5,
        // the half size is 240, so the oval spans 480 pixels.
        mEllipseHalfSize.x = Math.round((mScaledMajor/2f) * mOnyxFragment.getReticleScale());
        mEllipseHalfSize.y = Math.round((mScaledMinor/2f) * mOnyxFragment.getReticleScale());

        RectF ellipse = getActiveRegion();
        // The bounds are rewritten on every draw, so the active region follows the latest canvas
        // size and scale.
        ellipse.set(mCanvasCenter.x - mEllipseHalfSize.x, mCanvasCenter.y - mEllipseHalfSize.y, mCanvasCenter.x + mEllipseHalfSize.x, mCanvasCenter.y + mEllipseHalfSize.y);
        setActiveRegion(ellipse);

        canvas.drawOval(getActiveRegion(), mPaint);
        canvas.drawCircle(mCanvasCenter.x, mCanvasCenter.y, 5, mPaint);
    }

    @Override
    public void setReticleScale(float scale, Activity activity) {
        // The scale argument is not stored, because onDrawReticle reads it from the fragment, so
        // this only schedules a redraw.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void onAutoCaptureStateChanged(AutoCaptureState state, Activity activity) {
        switch (state){
            case IDLE:
                mPaint.setColor(Color.WHITE);
                break;
            case FOCUSING:
                mPaint.setColor(Color.rgb(238, 154, 0));
                break;
            case FOCUSED:
                mPaint.setColor(Color.GREEN);
                break;
            case AUTOFOCUS_FAILED:
                mPaint.setColor(Color.RED);
                break;

            //Default to white
            default:
                mPaint.setColor(Color.WHITE);
                break;
        }
        // The paint changes on the caller's thread, while invalidate is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
}
