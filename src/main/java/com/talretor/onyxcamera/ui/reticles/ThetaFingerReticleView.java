package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.Keep;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.OnyxFragment;

/**
 * Finger reticle whose center can be offset on both axes and which can be rotated by an angle.
 */
@Keep
public class ThetaFingerReticleView extends BaseReticleView {

    /**
     * Baselines are in dp and are scaled by density in init.
     */
    private final float ELLIPSE_MAJOR_BASELINE = 160f;
    private final float ELLIPSE_MINOR_BASELINE = 100f;
    private final float FINGER_LENGTH_BASELINE = 100f;
    private final float STROKE_WIDTH = 5f;

    private OnyxFragment mOnyxFragment;
    private Point mCanvasCenter = new Point();
    private Point mArcSize = new Point();
    private Point mArcHalfSize = new Point();
    private float mScaledMajor = ELLIPSE_MAJOR_BASELINE;
    private float mScaledMinor = ELLIPSE_MINOR_BASELINE;
    private float mScaledFingerLength = FINGER_LENGTH_BASELINE;
    private Path mFingerPath = new Path();
    private Path mAlphaPath = new Path();
    private Paint mFingerPaint = new Paint();
    private Paint mAlphaPaint = new Paint();
    /**
     * Starts at -60 degrees but is applied only after setReticleAngle sets the rotated flag.
     */
    private float mReticleAngle = -1 * 60f;
    private boolean mReticleRotated = false;
    /**
     * Offsets are in canvas pixels from the canvas center.
     */
    private float mCenterXoffset = 0f;
    private float mCenterYoffset = 0f;

    public ThetaFingerReticleView(Activity activity, OnyxFragment onyxFragment, OnyxConfiguration.LayoutPreference layoutPreference) {
        super(activity, layoutPreference);
        this.mOnyxFragment = onyxFragment;
        init();
    }

    /**
     * Initialize the Reticle View
     */
    private void init() {

        //Init finger style
        mFingerPaint.setAntiAlias(true);
        mFingerPaint.setStyle(Paint.Style.STROKE);
        mFingerPaint.setStrokeWidth(STROKE_WIDTH);
        mFingerPaint.setColor(Color.WHITE);

        //Init alpha style
        mAlphaPaint.setAntiAlias(true);
        mAlphaPaint.setStyle(Paint.Style.FILL);
        mAlphaPaint.setColor(Color.BLACK);
        mAlphaPaint.setAlpha(128);

        //Scale baselines by screen density
        mScaledMajor = ELLIPSE_MAJOR_BASELINE * getResources().getDisplayMetrics().density;
        mScaledMinor = ELLIPSE_MINOR_BASELINE * getResources().getDisplayMetrics().density;
        // Goes through the setter, so a later call to setScaledFingerLength overrides this
        // density-scaled default.
        setScaledFingerLength(FINGER_LENGTH_BASELINE * getResources().getDisplayMetrics().density);
    }

    /**
     * Make a path which fills in everything that is NOT the Finger, using the finger segment as a guideline.
     * This requires using the active region.
     */
    private Path makeAlphaPath(float x, Canvas canvas) {

        // Box runs 20 percent past the longer canvas side on every edge, so the shading still
        // covers the screen after the canvas is rotated.
        float length = Math.max(canvas.getWidth(), canvas.getHeight());

        RectF boundingBox = new RectF(-length * 0.2f, -length * 0.2f, length * 1.2f, length * 1.2f);


        //Make a finger, then turn it into a region
        Path fingerSegment = makeFingerSegment(x, canvas);

        Path alphaPath = new Path();

        //Start at top left corner
        alphaPath.moveTo(boundingBox.left, boundingBox.top);

        //Draw from top left corner down to the finger top
        alphaPath.lineTo(boundingBox.left, getActiveRegion().top);

        //Append the finger segment
        alphaPath.addPath(fingerSegment);

        //Draw a line down to left bottom
        alphaPath.lineTo(boundingBox.left, boundingBox.bottom);

        //Draw lines to right bottom and right top
        alphaPath.lineTo(boundingBox.right, boundingBox.bottom);
        alphaPath.lineTo(boundingBox.right, boundingBox.top);

        alphaPath.lineTo(boundingBox.left, boundingBox.top);

        alphaPath.close();

        return getOrientation() == Orientation.RIGHT ? flipPathHorizontal(alphaPath) : alphaPath;
    }

    private Path flipPathHorizontal(Path p) {
        // Mirrors about the reticle center, which the X offset moves off the canvas midline.
        Matrix m = new Matrix();
        m.postScale(-1, 1);
        m.postTranslate(2 * mCanvasCenter.x, 0f);
        p.transform(m);
        return p;
    }

    private Path makeFingerSegment(float x, Canvas canvas) {

        float top = getActiveRegion().top;
        float bottom = getActiveRegion().bottom;
        // Finger base reaches the canvas height plus 50 px left of the origin, so it stays off
        // screen when rotated or offset.
        float offset = 50f;
        // Negative, e.g. height 1920 gives x = -1970.
        float fingerLen = -1 * ((float) canvas.getHeight() + offset);
        float width = getScaledFingerLength();

        Path finger = new Path();

        finger.moveTo(fingerLen, top);
        finger.lineTo(x, top);
        finger.cubicTo(x + width, top, x + width, bottom, x, bottom);
        finger.lineTo(fingerLen, bottom);

        return finger;
    }

    /**
     * Make the finger, using the ellipse as a guideline. This requires using the active region.
     */
    private Path makeFingerPath(float x, Canvas canvas) {

        //Build the finger outline from the far left to the fingertip and back
        Path finger = makeFingerSegment(x, canvas);

        //Handle right orientation
        if (getOrientation() == Orientation.RIGHT) {
            finger = flipPathHorizontal(finger);
        }

        // Closing joins the two far left ends, off screen.
        finger.close();

        return finger;
    }

    @Override
    public void onDrawReticle(Canvas canvas) {

        // Offsets move the center and so the active region; the region is not rotated with the
        // drawing.
        mCanvasCenter.set(Math.round(canvas.getWidth() / 2f + getCenterXoffset()), Math.round(canvas.getHeight() / 2f + getCenterYoffset()));

        mArcSize.x = Math.round(mScaledMajor * mOnyxFragment.getReticleScale());
        mArcSize.y = Math.round(mScaledMinor * mOnyxFragment.getReticleScale());
        mArcHalfSize.x = Math.round((mScaledMajor / 2f) * mOnyxFragment.getReticleScale());
        mArcHalfSize.y = Math.round((mScaledMinor / 2f) * mOnyxFragment.getReticleScale());

        //Populate active region
        RectF ellipse = getActiveRegion();
        ellipse.set(mCanvasCenter.x - mArcHalfSize.x, mCanvasCenter.y - mArcHalfSize.y, mCanvasCenter.x + mArcHalfSize.x, mCanvasCenter.y + mArcHalfSize.y);
        setActiveRegion(ellipse);

        //Get paths
        rebuildPaths(canvas);

        // The rotation persists on the canvas after this method, so callers drawing more on it see
        // the rotated frame.
        if (isReticleRotated()) {
            // Rotates about the reticle center, so the finger pivots around its tip region.
            canvas.rotate(getReticleAngle(), mCanvasCenter.x, mCanvasCenter.y);
        }

        // Shading goes first so the finger stroke is drawn over it.
        canvas.drawPath(mAlphaPath, mAlphaPaint);
        canvas.drawPath(mFingerPath, mFingerPaint);
    }

    /**
     * Rebuild the alpha and finger paths for the current canvas.
     */
    private void rebuildPaths(Canvas canvas){
        mAlphaPath = makeAlphaPath(mCanvasCenter.x, canvas);
        mFingerPath = makeFingerPath(mCanvasCenter.x, canvas);
    }

    @Override
    public void setReticleScale(float scale, Activity activity) {
        // The scale argument is unused; the scale is read again from the fragment on the next
        // draw.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void onAutoCaptureStateChanged(AutoCaptureState state, Activity activity) {
        // Only the finger stroke changes color; the shading stays half transparent black.
        switch (state) {
            case IDLE:
                mFingerPaint.setColor(Color.WHITE);
                break;
            case FOCUSING:
                mFingerPaint.setColor(Color.rgb(238, 154, 0));
                break;
            case FOCUSED:
                mFingerPaint.setColor(Color.GREEN);
                break;
            case AUTOFOCUS_FAILED:
                mFingerPaint.setColor(Color.RED);
                break;

            //Default to white
            default:
                mFingerPaint.setColor(Color.WHITE);
                break;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Once called, rotation stays on; no method here clears the flag.
     */
    public void setReticleAngle(float reticleAngle, Activity activity) {
        this.mReticleAngle = reticleAngle;
        setReticleRotated(true);
        // The field is set on the calling thread, and only the redraw is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    private float getReticleAngle() {
        return mReticleAngle;
    }

    private boolean isReticleRotated() {
        return mReticleRotated;
    }

    private void setReticleRotated(boolean isRotated) {
        mReticleRotated = isRotated;
    }

    /**
     * Get the X offset of the reticle center
     */
    public float getCenterXoffset() {
        return mCenterXoffset;
    }

    /**
     * Set the X offset of the reticle center
     */
    public void setCenterXoffset(float centerXoffset) {
        // Takes effect at the next draw; no redraw is requested here.
        this.mCenterXoffset = centerXoffset;
    }

    /**
     * Get the Y offset of the reticle center
     */
    public float getCenterYoffset() {
        return mCenterYoffset;
    }

    /**
     * Set the Y offset of the reticle center
     */
    public void setCenterYoffset(float centerYoffset) {
        // Takes effect at the next draw; no redraw is requested here.
        this.mCenterYoffset = centerYoffset;
    }

    public float getScaledFingerLength() {
        return mScaledFingerLength;
    }

    public void setScaledFingerLength(float mScaledFingerLength) {
        // In pixels, not dp; it sets how far the fingertip curve reaches past the center.
        this.mScaledFingerLength = mScaledFingerLength;
    }
}
