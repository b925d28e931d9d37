/*
 * Drives AutoCaptureContext one fingertip frame at a time against RecordingView, which stands in
 * for the camera layout, and checks the reticle states, focus requests, releases, pictures and
 * errors that come back. Each test calls onTipUpdated, sometimes answers a stored focus listener
 * by hand, and then reads RecordingView's counters and the state list kept by its
 * RecordingReticle. JUnit builds a new test instance per test, so the view, its counters and the
 * context all start empty. setUp sets the hold time to zero, so a second frame at the same point
 * already counts as held.
 */
package com.talretor.onyxcamera.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.fingertip.Fingertip;
import com.talretor.onyxcamera.ui.CameraLayoutController;
import com.talretor.onyxcamera.ui.PreviewState;
import com.talretor.onyxcamera.ui.reticles.Reticle;
import com.talretor.onyxcamera.ui.reticles.Reticle.AutoCaptureState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The auto-capture states, driven frame by frame against a camera view that records.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCaptureContextTest {
    /**
     * Both tips sit at the same point and differ only in the second argument, 0.9 against 0.05.
     * The tests treat SHARP as a frame that passes the focus check and BLURRED as one that fails
     * it.
     */
    private static final Fingertip SHARP = new Fingertip(new Point(50, 50), 0.9);
    private static final Fingertip BLURRED = new Fingertip(new Point(50, 50), 0.05);

    private Activity activity;
    private final RecordingView view = new RecordingView();
    private AutoCaptureContext context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).get();
        context = new AutoCaptureContext(view, activity);
        // With a hold time of zero the hold is met on the second frame at the same point.
        // unmetHoldKeepsIdle raises it again to show the other case.
        context.setHoldTime(0);
    }

    @Test
    public void heldSharpFingerIsFocusedAndCaptured() {
        // The first frame only starts the hold, so no focus is asked for yet. The second frame
        // meets the zero hold and calls setFocus, which stores the listener.
        context.onTipUpdated(SHARP);
        assertNull(view.focusListener);
        context.onTipUpdated(SHARP);
        assertNotNull(view.focusListener);

        // Answering the stored listener with true plays the camera's focus result. After that the
        // next frame calls stopAutoCapture once, and the frame after it takes one picture.
        view.focusListener.onFocusResult(true);
        context.onTipUpdated(SHARP);
        assertEquals(1, view.releases);
        context.onTipUpdated(SHARP);
        assertEquals(1, view.pictures);
        context.onTipUpdated(SHARP);

        // The reticle sees FOCUSING when focus is requested, FOCUSED after the successful result,
        // and IDLE once the picture is taken. The fifth frame is the one that brings IDLE.
        assertEquals(Arrays.asList(AutoCaptureState.FOCUSING, AutoCaptureState.FOCUSED, AutoCaptureState.IDLE), view.reticle.states);
        assertTrue(view.errors.isEmpty());
    }

    @Test
    public void unmetHoldKeepsIdle() {
        // A hold time of 60_000 is not reached within the test, and the frame at (500, 500) moves
        // the tip away between the two SHARP frames. So no focus is requested and the reticle
        // never changes state.
        context.setHoldTime(60_000);
        context.onTipUpdated(SHARP);
        context.onTipUpdated(new Fingertip(new Point(500, 500), 0.9));
        context.onTipUpdated(SHARP);

        assertNull(view.focusListener);
        assertTrue(view.reticle.states.isEmpty());
    }

    @Test
    public void flashOnSkipsFocusing() {
        // isFlashOn now returns true. Two held frames then go straight to FOCUSED and one release,
        // and setFocus is never called.
        view.flashOn = true;

        context.onTipUpdated(SHARP);
        context.onTipUpdated(SHARP);

        assertNull(view.focusListener);
        assertEquals(Arrays.asList(AutoCaptureState.FOCUSED), view.reticle.states);
        assertEquals(1, view.releases);
    }

    @Test
    public void fifthLowFocusFrameReportsFocusTooLow() {
        // With the flash on, setFocus is skipped. The held SHARP frame is followed by blurred
        // frames, and the first four of them report nothing.
        view.flashOn = true;
        context.onTipUpdated(SHARP);
        for (int frame = 1; frame <= 4; frame++) {
            context.onTipUpdated(BLURRED);
        }
        assertTrue(view.errors.isEmpty());

        // The fifth blurred frame reports the error. AUTOFOCUS_FAILED is the only state the
        // reticle recorded, so these frames never entered FOCUSED.
        context.onTipUpdated(BLURRED);

        assertEquals(Arrays.asList(AutoCaptureState.AUTOFOCUS_FAILED), view.reticle.states);
        assertEquals(1, view.errors.size());
        assertEquals(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, view.errors.get(0).getError());
        // The expected message is read from the focused_state_focus_too_low resource through the
        // activity, so the check follows the resource text.
        assertEquals(activity.getString(R.string.focused_state_focus_too_low), view.errors.get(0).getErrorMessage());
        // Back to idle: the next held frame starts over.
        context.onTipUpdated(SHARP);
        context.onTipUpdated(SHARP);
        // The state list is now [AUTOFOCUS_FAILED, FOCUSED], so index 1 holds the state reached by
        // the two new held frames.
        assertEquals(AutoCaptureState.FOCUSED, view.reticle.states.get(1));
    }

    /**
     * Records each state change in order, and every other method does nothing. The fixed active
     * region (0, 0, 100, 100) contains the point (50, 50) but not (500, 500).
     */
    private static class RecordingReticle implements Reticle {
        final List<AutoCaptureState> states = new ArrayList<>();

        @Override public void onDrawReticle(Canvas canvas) { }
        @Override public void onAutoCaptureStateChanged(AutoCaptureState state, Activity activity) { states.add(state); }
        @Override public void setReticleScale(float scale, Activity activity) { }
        @Override public void setOrientation(Orientation orientation) { }
        @Override public Orientation getOrientation() { return Orientation.LEFT; }
        @Override public void setActiveRegion(RectF rectF) { }
        @Override public RectF getActiveRegion() { return new RectF(0, 0, 100, 100); }
        @Override public void setOnDrawCallback(OnDrawCallback onDrawCallback) { }
    }

    /**
     * isPreviewRunning always returns true, and isFlashOn returns the test's flag. setFocus keeps
     * the listener so the test can finish focusing itself. stopAutoCapture and takePicture only
     * count their calls, as releases and pictures, and reportError wraps its arguments in an
     * OnyxError.
     */
    private static class RecordingView implements CameraLayoutController {
        final RecordingReticle reticle = new RecordingReticle();
        final List<OnyxError> errors = new ArrayList<>();
        FocusResultListener focusListener;
        boolean flashOn;
        int releases;
        int pictures;

        @Override public void reportError(OnyxConfiguration.ErrorCallback.Error error, String message, Exception e) {
            errors.add(new OnyxError(error, message, e));
        }
        @Override public Reticle getReticle() { return reticle; }
        @Override public boolean isPreviewRunning() { return true; }
        @Override public boolean isFlashOn() { return flashOn; }
        @Override public void setFocus(FocusResultListener focusResultListener) { focusListener = focusResultListener; }
        @Override public void stopAutoCapture() { releases++; }
        @Override public void takePicture() { pictures++; }
        @Override public void closeCamera() { }
        @Override public void configurePreview(SurfaceTexture surface, int width, int height, int displayOrientation) { }
        @Override public void startPreview(boolean startAutoCapture, OnyxConfiguration.ErrorCallback errorCallback) { }
        @Override public void stopPreview() { }
        @Override public void startAutoCapture() { }
        @Override public void manualCapture() { }
        @Override public int getDisplayOrientation() { return 0; }
        @Override public PreviewState getOnyxPreviewState() { return null; }
        @Override public void applyFocusMode() { }
        @Override public void applyFocusAreas() { }
        @Override public void applyMeteringAreas() { }
    }
}
