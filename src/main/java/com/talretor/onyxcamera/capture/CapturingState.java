/*
 * A capture-state step that, on its first frame, asks the context's view to take a picture and
 * hands the context over to a new CapturedState.
 */
package com.talretor.onyxcamera.capture;

import android.app.Activity;
import android.util.Log;

import com.talretor.onyxcamera.fingertip.Fingertip;

public class CapturingState implements CaptureState {
    private boolean captureStarted = false;

    @Override
    public synchronized void onFrame(AutoCaptureContext context, Fingertip tip, Activity activity) {
        Log.d(getClass().getSimpleName(), "Capturing STATE");
        // Guards against a second takePicture if onFrame runs again on this instance.
        if (!this.captureStarted) {
            this.captureStarted = true;
            context.getView().takePicture();
            // Later frames then go to the CapturedState instead of this one.
            context.setState(new CapturedState());
        }
    }
}
