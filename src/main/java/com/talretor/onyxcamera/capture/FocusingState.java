/*
 * Requests hardware autofocus on the first frame it sees and waits for the asynchronous result.
 * Success moves to FocusedState; failure marks the reticle, reports a hardware autofocus error and
 * falls back to IdleState.
 */
package com.talretor.onyxcamera.capture;

import android.app.Activity;
import android.util.Log;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.fingertip.Fingertip;
import com.talretor.onyxcamera.ui.reticles.Reticle;

public class FocusingState implements CaptureState {
    private Activity activity;
    private boolean focusRequested = false;

    @Override
    public synchronized void onFrame(final AutoCaptureContext context, Fingertip tip, Activity activity) {
        Log.i(getClass().getSimpleName(), "Focusing STATE");
        // Kept in a field so the focus callback, which may run after this method returns, can
        // reach resources and update the reticle.
        this.activity = activity;
        // The focusRequested flag ensures setFocus is called once per instance; frames that arrive
        // while focus is pending are ignored.
        if (!this.focusRequested) {
            this.focusRequested = true;
            context.getView().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.FOCUSING, this.activity);
            context.getView().setFocus(new FocusResultListener() {
                @Override
                public void onFocusResult(boolean success) {
                    if (success) {
                        context.setState(new FocusedState());
                        return;
                    }
                    context.getView().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.AUTOFOCUS_FAILED, FocusingState.this.activity);
                    context.reportAutofocusError(FocusingState.this.activity.getResources().getString(R.string.focusing_state_hardware_failed));
                    context.setState(new IdleState());
                }
            });
        }
    }
}
