/*
 * Builds its camera layout with CameraPreview2 and a finger reticle, making the reticle only if
 * none was set.
 */
package com.talretor.onyxcamera.ui;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.util.Log;

import com.talretor.onyxcamera.ui.reticles.FingerReticleView;

@SuppressWarnings("deprecation")
@TargetApi(23)
public class OnyxCamera2Fragment extends OnyxFragment {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getReticleView() == null) {
            setReticleView(new FingerReticleView(getActivity(), this,getLayoutPreference()));
        }
        CameraPreview2 cameraLayout = new CameraPreview2(getActivity(), getReticleView(),getLayoutPreference());
        // The same object is passed as both arguments.
        createOnyxFragment(cameraLayout, cameraLayout);
    }

    @Override
    public void onPause() {
        Log.d("OnyxCamera2Fragment", "onPause");
        super.onPause();
        // The camera is closed first, then the preview is stopped.
        this.getCameraLayoutController().closeCamera();
        this.getCameraLayoutController().stopPreview();
    }
}
