/*
 * Builds a single-finger capture screen. On creation it keeps any reticle already set, or else
 * makes a finger reticle. It wraps that reticle in a camera preview, hands the preview to the
 * shared fragment setup, and closes the camera whenever the fragment pauses.
 */
package com.talretor.onyxcamera.ui;

import android.os.Bundle;
import android.util.Log;

import com.talretor.onyxcamera.ui.reticles.FingerReticleView;

/**
 * Single finger fragment.
 */
public class FingerCaptureFragment extends OnyxFragment {
    
    private static final String TAG = FingerCaptureFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // A reticle that is already set is kept, so a finger reticle is built only when none
        // exists.
        if (getReticleView() == null) {
            setReticleView(new FingerReticleView(getActivity(), this, getLayoutPreference()));
        }

        CameraPreview cameraPreview = new CameraPreview(
                getActivity(),
                getReticleView(),
                getLayoutPreference());

        // The same preview object fills both arguments of the shared setup.
        createOnyxFragment(cameraPreview, cameraPreview);
    }

    @Override
    public void onPause() {
        super.onPause();

        getCameraLayoutController().closeCamera();
    }
}
