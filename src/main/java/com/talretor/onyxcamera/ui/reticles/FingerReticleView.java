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
 * Kept by name through code shrinking.
 */
@Keep
public class FingerReticleView extends BaseReticleView {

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
    private Paint mAlphaPaint= new Paint();
    /**
     * 3 for the upper third layout, so the reticle and shading use the top third only; otherwise
     * 1.
     */
    private float mHeightWeight = 1f;

    public FingerReticleView(Activity activity, OnyxFragment onyxFragment, OnyxConfiguration.LayoutPreference layoutPreference) {
        super(activity, layoutPreference);
        this.mOnyxFragment = onyxFragment;
        init();
    }

    /**
     * Initialize the Reticle View
     */
    private void init(){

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
        mScaledFingerLength = FINGER_LENGTH_BASELINE * getResources().getDisplayMetrics().density;

        if(getLayoutPreference() == OnyxConfiguration.LayoutPreference.UPPER_THIRD){
            // Must be set before the first draw, because both the center and the shaded box divide
            // by it.
            mHeightWeight = 3f;
        }
    }

    /**
     * Make a path which fills in everything that is NOT the Finger, using the finger segment as a guideline.
     * This requires using the active region.
     */
    private Path makeAlphaPath(float x, Canvas canvas){

        // Box reaches 5 px past the left, top and right edges so no stroke or anti-aliasing edge
        // shows there.
        float pad = 5f;
        // Bottom is the canvas height divided by the weight, so in upper third mode the lower two
        // thirds stay unshaded.
        RectF boundingBox = new RectF(-pad, -pad, canvas.getWidth() + pad, (float)canvas.getHeight() / mHeightWeight);


        //Make a finger, then turn it into a region
        Path fingerSegment = makeFingerSegment(x, canvas);

        // The outer box and the finger outline are joined into one contour, so the fill leaves the
        // finger uncovered.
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

        // The flip mirrors the path in place and returns that same object.
        return getOrientation() == Orientation.RIGHT ? flipPathHorizontal(alphaPath, canvas) : alphaPath;
    }

    /**
     * Mirrors about the vertical center line: x becomes width minus x.
     */
    private Path flipPathHorizontal(Path p, Canvas canvas){
        Matrix m = new Matrix();
        m.postScale(-1, 1);
        m.postTranslate(canvas.getWidth(), 0f);
        p.transform(m);
        return p;
    }

    private Path makeFingerSegment(float x, Canvas canvas){

        float top = getActiveRegion().top;
        float bottom = getActiveRegion().bottom;
        float width = mScaledFingerLength;

        Path finger = new Path();

        // Starts at x = -5, just past the left edge, so the open end of the finger leaves the
        // screen.
        finger.moveTo(-5, top);
        finger.lineTo(x, top);
        // Control points sit one finger length right of x, so the tip bulges out by about three
        // quarters of that.
        finger.cubicTo(x + width, top, x + width, bottom, x, bottom);
        finger.lineTo(-5, bottom);

        return finger;
    }

    /**
     * Make the finger, using the ellipse as a guideline. This requires using the active region.
     */
    private Path makeFingerPath(float x, Canvas canvas){

        //Build the finger outline from the left edge to the fingertip and back
        Path finger = makeFingerSegment(x, canvas);

        //Handle right orientation
        if(getOrientation() == Orientation.RIGHT){
            finger = flipPathHorizontal(finger, canvas);
        }

        // Closing joins the two left ends, so the stroke's open side sits off screen.
        finger.close();

        return finger;
    }

    @Override
    public void onDrawReticle(Canvas canvas) {

        // With weight 3 the center is at height over 6, the middle of the top third.
        mCanvasCenter.set(Math.round(canvas.getWidth() / 2f), Math.round(canvas.getHeight() / (2f * mHeightWeight)));

        mArcSize.x = Math.round(mScaledMajor * mOnyxFragment.getReticleScale());
        mArcSize.y = Math.round(mScaledMinor * mOnyxFragment.getReticleScale());
        mArcHalfSize.x = Math.round((mScaledMajor/2f) * mOnyxFragment.getReticleScale());
        mArcHalfSize.y = Math.round((mScaledMinor/2f) * mOnyxFragment.getReticleScale());

        //Populate active region
        RectF ellipse = getActiveRegion();
        // The region comes from half sizes rounded separately, so it can differ by a pixel from
        // the full arc size.
        ellipse.set(mCanvasCenter.x - mArcHalfSize.x, mCanvasCenter.y - mArcHalfSize.y, mCanvasCenter.x + mArcHalfSize.x, mCanvasCenter.y + mArcHalfSize.y);
        setActiveRegion(ellipse);

        //Get paths
        rebuildPaths(canvas);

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
        switch (state){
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
}
