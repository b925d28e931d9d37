/*
 * Waits until the preview is running and the fingertip hold is satisfied, then starts focusing;
 * with the flash on it skips hardware autofocus and goes straight to FocusedState.
 */
package com.talretor.onyxcamera.capture;

import android.app.Activity;

import com.talretor.onyxcamera.fingertip.Fingertip;

public class IdleState implements CaptureState {
    @Override
    public synchronized void onFrame(AutoCaptureContext context, Fingertip tip, Activity activity) {
        boolean cameraStarted = context.getView().isPreviewRunning();
        boolean holdTimeSatisfied = context.getFocusTimer().isHoldSatisfied();
        boolean isFlashOn = context.getView().isFlashOn();
        if (holdTimeSatisfied && cameraStarted) {
            if (isFlashOn) {
                context.setState(new FocusedState());
            } else {
                context.setState(new FocusingState());
            }
        }
    }
}
