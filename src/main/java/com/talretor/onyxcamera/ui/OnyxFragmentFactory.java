/*
 * Picks the camera fragment for the device: a Camera2 fragment when Camera2 reports full support,
 * otherwise FingerCaptureFragment. Loading the class first loads OpenCV and initializes the native
 * core.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.talretor.onyx.core;
import com.talretor.onyxcamera.ui.util.Camera2Helper;

import org.opencv.android.OpenCVLoader;

@Keep
public class OnyxFragmentFactory {
    private static final String TAG = OnyxFragmentFactory.class.getSimpleName();

    static {
        // Runs once when the class loads; core.initOnyx runs only if OpenCV loaded, and a failure
        // is only logged, so getOnyxFragment still returns a fragment.
        boolean loaded = OpenCVLoader.initDebug();

        if (!loaded) {
            Log.d(TAG, "Unable to load OpenCV!");
        } else {
            Log.i(TAG, "OpenCV loaded successfully");
            core.initOnyx();
        }
    }

    public OnyxFragment getOnyxFragment(final Activity activity) {
        return getCorrectCameraFragment(activity);
    }

    private OnyxFragment getCorrectCameraFragment(final Context context) {
        if (Camera2Helper.isCamera2FullSupported(context)) {
            return new OnyxCamera2Fragment();
        } else {
            return new FingerCaptureFragment();
        }
    }

}
