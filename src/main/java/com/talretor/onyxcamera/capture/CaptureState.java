/*
 * One step of auto-capture, run per fingertip frame; it may switch the context's state.
 */
package com.talretor.onyxcamera.capture;

import android.app.Activity;

import com.talretor.onyxcamera.fingertip.Fingertip;

public interface CaptureState {
    void onFrame(AutoCaptureContext autoCaptureContext, Fingertip fingertip, Activity activity);
}
