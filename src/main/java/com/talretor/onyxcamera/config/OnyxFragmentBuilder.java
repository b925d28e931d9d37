/*
 * Turns an OnyxConfiguration into an OnyxFragment that is ready to capture. The constructor takes
 * the fragment from OnyxFragmentFactory for the configured activity and installs a reticle view on
 * it: a ThetaFingerReticleView at a fixed angle when the configuration overrides the orientation,
 * otherwise a FingerReticleView set to the configured orientation. prepareOnyxFragment must then
 * be called to show the reticle, apply its scale and the configuration, and start auto capture
 * unless manual capture is configured.
 */
package com.talretor.onyxcamera.config;

import android.app.Activity;
import android.view.View;

import com.talretor.onyxcamera.ui.OnyxFragment;
import com.talretor.onyxcamera.ui.OnyxFragmentFactory;
import com.talretor.onyxcamera.ui.reticles.FingerReticleView;
import com.talretor.onyxcamera.ui.reticles.Reticle;
import com.talretor.onyxcamera.ui.reticles.ThetaFingerReticleView;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
class OnyxFragmentBuilder {

    @Getter
    private Activity activityForRunningConfiguredOnyx;
    @Getter
    private OnyxConfiguration onyxConfig;
    @Getter
    private OnyxFragment onyxFragment;
    @Getter
    private boolean implicitAutoCapture = true;
    /**
     * Posted to the UI thread by prepareOnyxFragment; it dereferences onyxFragment, so the
     * constructor must have set that field before it runs.
     */
    @Getter
    private Runnable oneShotAutoCaptureRunnable = new Runnable() {

        @Override
        public void run() {
            onyxFragment.startOneShotAutoCapture();
        }
    };

    OnyxFragmentBuilder(OnyxConfiguration onyxConfig) {
        this.activityForRunningConfiguredOnyx = onyxConfig.getActivityForRunningConfiguredOnyx();
        this.onyxConfig = onyxConfig;
        OnyxFragmentFactory onyxFragmentFactory = new OnyxFragmentFactory();
        this.onyxFragment = onyxFragmentFactory.getOnyxFragment(activityForRunningConfiguredOnyx);
        // OnyxConfigurationBuilder.setReticleAngle sets this flag together with the angle, so an
        // explicit angle wins over the orientation.
        if (onyxConfig.isOverrideReticleOrientation()) {
            applyReticleAngle(onyxConfig.getReticleAngle());
        } else {
            applyReticleOrientation(onyxConfig.getReticleOrientation());
        }
        onyxFragment.setLayoutPreference(onyxConfig.getLayoutPreference());
    }

    private void applyReticleOrientation(Reticle.Orientation reticleOrientation) {
        FingerReticleView reticleView = createFingerReticleView(reticleOrientation);
        onyxFragment.setReticleView(reticleView);
    }

    private void applyReticleAngle(float reticleAngle) {
        ThetaFingerReticleView reticleView = new ThetaFingerReticleView(activityForRunningConfiguredOnyx, onyxFragment,
                onyxConfig.getLayoutPreference());
        reticleView.setReticleAngle(reticleAngle, activityForRunningConfiguredOnyx);
        onyxFragment.setReticleView(reticleView);
        onyxFragment.setLayoutPreference(onyxConfig.getLayoutPreference());
    }

    private FingerReticleView createFingerReticleView(Reticle.Orientation reticleOrientation) {
        FingerReticleView reticleView = new FingerReticleView(activityForRunningConfiguredOnyx, onyxFragment,
                onyxConfig.getLayoutPreference());
        reticleView.setOrientation(reticleOrientation);
        return reticleView;
    }

    public OnyxFragment prepareOnyxFragment() {
        onyxFragment.setReticleVisibility(View.VISIBLE);
        onyxFragment.setReticleScale(onyxConfig.getReticleScale());
        onyxFragment.setOnyxConfig(onyxConfig);

        // Auto capture is started once, on the UI thread; with manual capture configured nothing
        // is started here.
        if(!onyxConfig.isManualCapture()){
            activityForRunningConfiguredOnyx.runOnUiThread(oneShotAutoCaptureRunnable);
        }
        return onyxFragment;
    }
}
