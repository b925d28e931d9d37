/*
 * A capture-state step that counts its frames and, once the focus timer reports its hold satisfied
 * and the fingertip's focus measure is at least the threshold, marks the reticle focused, stops
 * auto-capture and moves to CapturingState. If that hasn't happened by the fifth call, it marks
 * autofocus failed, reports an error message and returns to IdleState.
 */
package com.talretor.onyxcamera.capture;

import android.app.Activity;
import android.util.Log;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.fingertip.Fingertip;
import com.talretor.onyxcamera.ui.reticles.Reticle;

public class FocusedState implements CaptureState {
    private int focusAttempts = 0;
    private final int maxFocusAttempts = 5;
    private final double minFocusScore = 0.15d;

    @Override
    public synchronized void onFrame(AutoCaptureContext context, Fingertip tip, Activity activity) {
        // The count goes up before the checks, so the fifth frame can still succeed before failure
        // is declared.
        this.focusAttempts++;
        boolean holdTimeSatisfied = context.getFocusTimer().isHoldSatisfied();
        Log.i(getClass().getSimpleName(), "Focused STATE " + holdTimeSatisfied + " " + tip.getFocusMeasure() + " " + this.focusAttempts);
        if (holdTimeSatisfied && tip.getFocusMeasure() >= this.minFocusScore) {
            context.getView().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.FOCUSED, activity);
            context.getView().stopAutoCapture();
            context.setState(new CapturingState());
        } else if (this.focusAttempts >= this.maxFocusAttempts) {
            context.getView().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.AUTOFOCUS_FAILED, activity);
            context.reportAutofocusError(activity.getResources().getString(R.string.focused_state_focus_too_low));
            context.setState(new IdleState());
        }
    }
}
