/*
 * Hosts a camera layout controller and a reticle view inside a portrait-only fragment.
 * onCreateView first resolves the reticle scale, from saved state if there is any. It then pushes
 * scale and visibility to the reticle and configures the controller's preview state from the
 * configuration and callbacks. Last, it builds a view tree with the camera either in weighted rows
 * or full screen and the reticle on top, and onResume then starts the preview through the
 * controller. The controller, layout and reticle view must be supplied and the configuration set
 * before onCreateView and onResume run, since both use them without null checks. Because the
 * instance is retained, fields and views survive activity recreation and are re-parented on each
 * view creation.
 */
package com.talretor.onyxcamera.ui;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.remoteconfig.ConfigValues;
import com.talretor.onyxcamera.fingertip.FrameListener;
import com.talretor.onyxcamera.ui.reticles.BaseReticleView;

@Keep
public abstract class OnyxFragment extends Fragment {
    /**
     * Weight sum of the upper-third layout: the camera view gets weight LAYOUT_ROWS - 1 and a
     * blank filler view the remaining 1.
     */
    public static final float LAYOUT_ROWS = 3f;
    public static final float DEFAULT_RETICLE_SCALE = 1f;
    private static final String TAG = OnyxFragment.class.getSimpleName();
    private static final String RETICLE_SCALE_STATE = "reticle_scale_state";
    private OnyxConfiguration onyxConfig = null;
    private FrameListener detectedCallback = null;
    private int reticleVisibility = View.VISIBLE;
    /**
     * Milliseconds handed to the preview as its timeout, both in setupOnyxPreview and in
     * setStabilityThreshold.
     */
    private long stabilityThreshold = 1000;
    private boolean startAutoCapture = false;
    private boolean autoCaptureTimeoutNotify = false;
    /**
     * Static, so it is shared by every instance and holds the tag of whichever fragment last set
     * up its preview.
     */
    private static String thisOnyxFragmentTagName;
    private OnyxConfiguration.LayoutPreference layoutPreference = OnyxConfiguration.LayoutPreference.UPPER_THIRD;
    private FrameLayout onyxLayout;
    private Bundle savedState = null;
    /**
     * Zero means not set: a nonzero value at onCreate marks the scale as set externally, and
     * setReticleScaleToUse replaces it in onCreateView.
     */
    private float reticleScale;
    private OnyxPreview onyxPreview;
    private OnyxFragment onyxFragment;
    private CameraLayoutController cameraLayoutController;
    private BaseReticleView reticleView;
    private boolean reticleScaleWasSetExternally = false;
    /**
     * Replaced in onCreate by the remote configuration value, so a value set before onCreate is
     * lost.
     */
    private float reticleScaleMultiplier = 1.0f;

    private static boolean mAfterOnSaveInstanceState;

    /**
     * Called by subclasses to supply the controller and the layout; the controller must also be a
     * FrameLayout, because it is cast to one when the view tree is built.
     */
    protected void createOnyxFragment(CameraLayoutController cameraLayoutController, FrameLayout onyxLayout) {
        this.onyxLayout = onyxLayout;
        this.cameraLayoutController = cameraLayoutController;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, onCreate runs once across activity recreation, so the
        // external-scale flag and the multiplier are computed only once while all fields keep
        // their values.
        setRetainInstance(true);
        if (reticleScaleWasSetOnOnyxFragment()) {
            reticleScaleWasSetExternally = true;
        }
        reticleScaleMultiplier = ConfigValues.getReticleScaleMultiplier(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Forces portrait on the hosting activity each time the view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getReticleView() != null) {
            getReticleView().invalidate();
        }
        // A state captured in onDestroyView on the retained instance takes precedence over the
        // Bundle written by onSaveInstanceState.
        if (savedInstanceState != null && savedState == null) {
            savedState = savedInstanceState.getBundle(TAG);
        }
        setReticleScaleToUse();
        // The saved state is consumed here, so the next view creation recomputes the scale unless
        // onDestroyView stores it again.
        savedState = null;

        setupOnyxPreview();

        return createCameraFragmentLayout();
    }

    private void setupOnyxPreview() {

        if (cameraLayoutController != null) {
            // An absent or empty tag falls back to a fixed name.
            if (getTag() == null || getTag().isEmpty()) {
                thisOnyxFragmentTagName = "OnyxFragmentTagInOnyxFragmentClass";
            } else {
                thisOnyxFragmentTagName = getTag();
            }
            // The scale must already be resolved by setReticleScaleToUse, which is why
            // onCreateView calls it before this method.
            getReticleView().setReticleScale(reticleScale, getActivity());
            getReticleView().setVisibility(getReticleVisibility());
            onyxPreview = cameraLayoutController.getOnyxPreviewState();
            setCameraLayoutController(cameraLayoutController);

            // The configuration must be non-null here, since its error callback is read on the
            // next line.
            onyxPreview.setConfiguration(getOnyxConfig());
            onyxPreview.setErrorCallback(onyxConfig.getErrorCallback());
            onyxPreview.setTimeout(getStabilityThreshold());
            onyxPreview.setPreviewSettings(getDetectedCallback());
        }
    }

    private void setReticleScaleToUse() {
        // Example: a scale of 0.8 set before onCreate with a multiplier of 1.25 yields 1.0;
        // onDestroyView saves 1.0 and the next view creation restores 1.0 without multiplying
        // again. A nonzero scale set only after onCreate matches no branch and is used without the
        // multiplier.
        if (savedState != null) {
            this.reticleScale = savedState.getFloat(RETICLE_SCALE_STATE);
        } else if (reticleScaleWasSetExternally) {
            this.reticleScale = reticleScale * reticleScaleMultiplier;
        } else if (reticleScaleWasNotSetOnOnyxFragment()) {
            this.reticleScale = DEFAULT_RETICLE_SCALE * reticleScaleMultiplier;
        }
    }

    private boolean reticleScaleWasSetOnOnyxFragment() {
        return this.reticleScale != 0;
    }

    private boolean reticleScaleWasNotSetOnOnyxFragment() {
        return this.reticleScale == 0;
    }

    private RelativeLayout createCameraFragmentLayout() {
        // Create parameters for Fragment layout.
        RelativeLayout.LayoutParams fragmentLayoutParams;
        fragmentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Create fragment layout.
        RelativeLayout cameraFragmentLayout;
        cameraFragmentLayout = new RelativeLayout(getActivity());
        cameraFragmentLayout.setLayoutParams(fragmentLayoutParams);

        // Either branch re-parents the same controller view, since a View may have only one parent
        // and addView on an attached view throws.
        if (getLayoutPreference() == OnyxConfiguration.LayoutPreference.UPPER_THIRD) {
            LinearLayout linearLayout = createUpperThirdLayout();

            if (linearLayout.getParent() != null) {
                cameraFragmentLayout.removeView(linearLayout);
            }
            cameraFragmentLayout.addView(linearLayout);
        } else {
            // Full-screen case: the controller view fills the whole fragment layout.
            FrameLayout frameLayout = (FrameLayout) getCameraLayoutController();
            if (frameLayout.getParent() != null) {
                ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
            }
            cameraFragmentLayout.addView(frameLayout, fragmentLayoutParams);
        }

        //ALWAYS REMOVE AND RE-ADD the reticle view.
        if (getReticleView().getParent() != null) {
            ((ViewGroup) getReticleView().getParent()).removeView(getReticleView());
        }

        // Added last so it draws above the camera view; it is detached first because the retained
        // reticle may still sit in the previous view tree.
        cameraFragmentLayout.addView(getReticleView(), fragmentLayoutParams);

        return cameraFragmentLayout;
    }

    private LinearLayout createUpperThirdLayout() {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setWeightSum(LAYOUT_ROWS);

        FrameLayout frameLayout = (FrameLayout) getCameraLayoutController();

        // Both children use MATCH_PARENT height, so LinearLayout shares the negative leftover
        // space by weight: with an 1800 px parent the total is 3600, the leftover is -1800, the
        // camera gets 1800 - 1200 = 600 and the blank view 1800 - 600 = 1200, leaving the camera
        // in the upper third.
        LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, (LAYOUT_ROWS - 1f));

        View blankView = new View(getActivity());
        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);

        if (frameLayout.getParent() != null) {
            ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
        }

        linearLayout.addView(frameLayout, frameLayoutParams);
        linearLayout.addView(blankView, viewLayoutParams);

        return linearLayout;
    }

    /**
     * Stored for the next view creation and forwarded to the live preview, once there is one.
     */
    public void setStabilityThreshold(long millis) {
        stabilityThreshold = millis;
        if (onyxPreview != null) {
            onyxPreview.setTimeout(millis);
        }
    }

    /**
     * The flag stays true, so each later onResume restarts the preview with auto-capture on.
     */
    public void startOneShotAutoCapture() {
        setStartAutoCapture(true);
        if (getCameraLayoutController() != null && isStartAutoCapture()) {
            getCameraLayoutController().startAutoCapture();
        }
    }

    public void startOneShotManualCapture() {
        if (getCameraLayoutController() != null) {
            getCameraLayoutController().manualCapture();
        }
    }

    /**
     * Stored for the next preview setup and pushed to the live preview if one already exists.
     */
    public void addFingerDetectedCallback(FrameListener detectedCallback) {
        setDetectedCallback(detectedCallback);
        if (onyxPreview != null) {
            onyxPreview.setPreviewSettings(getDetectedCallback());
        }
    }

    /**
     * Read only when the view is created, so a change applies from the next onCreateView.
     */
    public void setLayoutPreference(OnyxConfiguration.LayoutPreference layoutPreference) {
        this.layoutPreference = layoutPreference;
    }

    /**
     * Changes the current view and the stored reticleVisibility used in setupOnyxPreview.
     */
    public void setReticleVisibility(int reticleVisibility) {
        this.reticleVisibility = reticleVisibility;
        if (getReticleView() != null) {
            getReticleView().setVisibility(reticleVisibility);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under TAG, where onCreateView reads it back.
        mAfterOnSaveInstanceState = true;
        outState.putBundle(TAG, saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the already multiplied scale for the next onCreateView of this retained instance,
        // which prefers it over the Bundle.
        this.savedState = saveState();
    }

    private Bundle saveState() {
        Bundle state = new Bundle();
        state.putFloat(RETICLE_SCALE_STATE, this.reticleScale);
        return state;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        resumeCamera();
    }

    private void resumeCamera() {
        // Both the controller and the configuration must be set before onResume; the auto-capture
        // flag set by startOneShotAutoCapture is passed on here.
        getCameraLayoutController().startPreview(isStartAutoCapture(), onyxConfig.getErrorCallback());
    }

    public OnyxConfiguration getOnyxConfig() {
        return onyxConfig;
    }

    public void setOnyxConfig(OnyxConfiguration config) {
        this.onyxConfig = config;
    }

    public FrameListener getDetectedCallback() {
        return detectedCallback;
    }

    public void setDetectedCallback(FrameListener detectedCallback) {
        this.detectedCallback = detectedCallback;
    }

    public float getReticleScale() {
        return reticleScale;
    }

    public void setReticleScale(float reticleScale) {
        // Only a value set before onCreate counts as external and gets the multiplier applied; see
        // setReticleScaleToUse.
        this.reticleScale = reticleScale;
    }

    public int getReticleVisibility() {
        return reticleVisibility;
    }

    public long getStabilityThreshold() {
        return stabilityThreshold;
    }

    public boolean isStartAutoCapture() {
        return startAutoCapture;
    }

    public void setStartAutoCapture(boolean startAutoCapture) {
        this.startAutoCapture = startAutoCapture;
    }

    public boolean isAutoCaptureTimeoutNotify() {
        return autoCaptureTimeoutNotify;
    }

    public void setAutoCaptureTimeoutNotify(boolean autoCaptureTimeoutNotify) {
        this.autoCaptureTimeoutNotify = autoCaptureTimeoutNotify;
    }

    public OnyxConfiguration.LayoutPreference getLayoutPreference() {
        return layoutPreference;
    }

    public BaseReticleView getReticleView() {
        return reticleView;
    }

    public void setReticleView(BaseReticleView reticleView) {
        this.reticleView = reticleView;
    }

    public OnyxPreview getOnyxPreview() {
        return onyxPreview;
    }

    public void setOnyxPreview(OnyxPreview onyxPreview) {
        this.onyxPreview = onyxPreview;
    }

    public void setCameraLayoutController(CameraLayoutController cameraLayoutController) {
        this.cameraLayoutController = cameraLayoutController;
    }

    public CameraLayoutController getCameraLayoutController() {
        return cameraLayoutController;
    }

    public FrameLayout getOnyxLayout() {
        return onyxLayout;
    }

    public void setOnyxLayout(FrameLayout onyxLayout) {
        this.onyxLayout = onyxLayout;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    public OnyxFragment getOnyxFragment() {
        return onyxFragment;
    }

    public void setOnyxFragment(OnyxFragment onyxFragment) {
        this.onyxFragment = onyxFragment;
    }

    public boolean isReticleScaleWasSetExternally() {
        return reticleScaleWasSetExternally;
    }

    public void setReticleScaleWasSetExternally(boolean reticleScaleWasSetExternally) {
        this.reticleScaleWasSetExternally = reticleScaleWasSetExternally;
    }

    public float getReticleScaleMultiplier() {
        return reticleScaleMultiplier;
    }

    public void setReticleScaleMultiplier(float reticleScaleMultiplier) {
        // Takes effect only when called after onCreate, which overwrites it, and only on a view
        // creation that has no saved scale.
        this.reticleScaleMultiplier = reticleScaleMultiplier;
    }

    @Keep
    public interface CaptureAnimationCallback {
        void onCapturing(boolean isCapturing);
    }
}
