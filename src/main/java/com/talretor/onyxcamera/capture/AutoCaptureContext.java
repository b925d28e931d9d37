/*
 * Drives auto-capture as a state machine fed by fingertip frames. Each frame from onTipUpdated
 * first updates the shared focus hold timer against the reticle's active region, then is passed to
 * the current CaptureState, which may replace itself through setState. It starts in IdleState, and
 * every public method synchronizes on this context, so state changes and frame handling never
 * interleave.
 */
package com.talretor.onyxcamera.capture;

import android.app.Activity;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.fingertip.Fingertip;
import com.talretor.onyxcamera.fingertip.FrameListener;
import com.talretor.onyxcamera.ui.CameraLayoutController;

public class AutoCaptureContext implements FrameListener {
    private Activity activity;
    private CaptureState state = new IdleState();
    private FocusHoldTimer focusTimer = new FocusHoldTimer();
    private CameraLayoutController view;

    public AutoCaptureContext(CameraLayoutController view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    public synchronized void setHoldTime(long holdTime) {
        this.focusTimer.setHoldTimeMillis(holdTime);
    }

    public synchronized void setState(CaptureState state) {
        this.state = state;
    }

    public synchronized void processFrame(Fingertip tip) {
        // The timer runs before the state so that IdleState and FocusedState judge the hold using
        // this frame's position.
        this.focusTimer.updateFocusTimer(tip, this.view.getReticle().getActiveRegion());
        this.state.onFrame(this, tip, this.activity);
    }

    public synchronized CameraLayoutController getView() {
        return this.view;
    }

    public synchronized void reportAutofocusError(String message) {
        getView().reportError(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, message, null);
    }

    public synchronized FocusHoldTimer getFocusTimer() {
        return this.focusTimer;
    }

    @Override
    public synchronized void onTipUpdated(Fingertip tip) {
        processFrame(tip);
    }
}
