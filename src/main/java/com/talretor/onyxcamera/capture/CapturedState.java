/*
 * Final capture step: on the next frame after capturing, it resets the reticle to idle and returns
 * the context to IdleState so another capture cycle can begin.
 */
package com.talretor.onyxcamera.capture;

import android.app.Activity;
import android.util.Log;

import com.talretor.onyxcamera.fingertip.Fingertip;
import com.talretor.onyxcamera.ui.reticles.Reticle;

public class CapturedState implements CaptureState {
    @Override
    public void onFrame(AutoCaptureContext context, Fingertip tip, Activity activity) {
        Log.d(getClass().getSimpleName(), "Captured STATE");
        context.getView().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureState.IDLE, activity);
        context.setState(new IdleState());
    }
}
