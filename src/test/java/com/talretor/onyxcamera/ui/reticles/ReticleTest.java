/*
 * Each reticle is drawn onto a 300 by 600 bitmap canvas, and the active region it then reports is
 * compared with a rectangle built from an expected center and density-scaled half-sizes. The
 * helper around turns a center and half-sizes into that rectangle. The angled reticle is also
 * checked through its private finger path, read by reflection after drawing, to compare its right
 * and left orientations.
 */
package com.talretor.onyxcamera.ui.reticles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import com.talretor.onyxcamera.config.OnyxConfiguration.LayoutPreference;
import com.talretor.onyxcamera.ui.FingerCaptureFragment;
import com.talretor.onyxcamera.ui.OnyxFragment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Where each reticle puts its active region when drawn, for its layout and scale.
 */
@RunWith(RobolectricTestRunner.class)
public class ReticleTest {
    private Activity activity;
    private final OnyxFragment fragment = new FingerCaptureFragment();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).get();
        // Every case starts at scale 1; the one test that changes it expects the half-sizes to
        // grow by the same factor.
        fragment.setReticleScale(1f);
    }

    private static RectF drawn(BaseReticleView reticle) {
        reticle.draw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)));
        // The region is read only after draw, because the expected centers come from this 300 by
        // 600 canvas.
        return reticle.getActiveRegion();
    }

    private static RectF around(float x, float y, float halfWidth, float halfHeight) {
        return new RectF(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
    }

    @Test
    public void fingerAndEllipseReticlesCenterOnTheUpperThirdOrTheView() {
        float density = activity.getResources().getDisplayMetrics().density;
        // The upper third of a 600-pixel-high view spans 0 to 200, so its center is y 100; the
        // full layout centers at 600 / 2 = 300, and x is 300 / 2 = 150 in both.
        assertEquals(around(150, 100, 80 * density, 50 * density),
                drawn(new FingerReticleView(activity, fragment, LayoutPreference.UPPER_THIRD)));
        assertEquals(around(150, 300, 80 * density, 50 * density),
                drawn(new FingerReticleView(activity, fragment, LayoutPreference.FULL)));
        assertEquals(around(150, 100, 80 * density, 50 * density),
                drawn(new EllipseReticleView(activity, fragment, LayoutPreference.UPPER_THIRD)));

        fragment.setReticleScale(1.5f);
        // At scale 1.5 the half-sizes become 80 × 1.5 = 120 and 50 × 1.5 = 75, times density.
        assertEquals(around(150, 300, 120 * density, 75 * density),
                drawn(new EllipseReticleView(activity, fragment, LayoutPreference.FULL)));
    }

    @Test
    public void angledReticleCentersOnTheViewPlusItsOffsetsAndCallsBackAfterDrawing() {
        ThetaFingerReticleView reticle = new ThetaFingerReticleView(activity, fragment, LayoutPreference.UPPER_THIRD);
        reticle.setReticleAngle(30f, activity);
        reticle.setCenterXoffset(20f);
        reticle.setCenterYoffset(-40f);
        AtomicInteger draws = new AtomicInteger();
        reticle.setOnDrawCallback(draws::incrementAndGet);

        float density = activity.getResources().getDisplayMetrics().density;
        // The expected center is 150 + 20 = 170 by 300 − 40 = 260: the view's middle plus the
        // offsets, not the upper third the layout names. The 30 degree angle is expected to leave
        // the region's size unchanged, and the callback to run once for the one draw.
        assertEquals(around(170, 260, 80 * density, 50 * density), drawn(reticle));
        assertEquals(1, draws.get());
    }

    @Test
    public void rightAngledFingerMirrorsTheLeftOneAboutTheOffsetCenter() throws ReflectiveOperationException {
        RectF left = angledFingerBounds(Reticle.Orientation.LEFT);
        RectF right = angledFingerBounds(Reticle.Orientation.RIGHT);

        // The center is 150 + 20: the right finger's tip reaches as far left of it as the left
        // finger's tip reaches right of it.
        assertEquals(170 - (left.right - 170), right.left, 1);
    }

    private RectF angledFingerBounds(Reticle.Orientation orientation) throws ReflectiveOperationException {
        ThetaFingerReticleView reticle = new ThetaFingerReticleView(activity, fragment, LayoutPreference.UPPER_THIRD);
        reticle.setOrientation(orientation);
        reticle.setCenterXoffset(20f);
        drawn(reticle);
        // The path is private, so it is read by reflection; the exact bounds of the finger shape
        // drawn for this orientation give its tip's reach.
        Field fingerPath = ThetaFingerReticleView.class.getDeclaredField("mFingerPath");
        fingerPath.setAccessible(true);
        RectF bounds = new RectF();
        ((Path) fingerPath.get(reticle)).computeBounds(bounds, true);
        return bounds;
    }
}
