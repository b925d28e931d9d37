/*
 * Tests the capture screen on the legacy camera path. Each test starts a configuration through
 * OnyxHost and creates the fragment. It then either inspects the views the fragment laid out, or
 * steps the focus flow: it waits until CameraDeviceShadow.latest() has requested autofocus and
 * invokes its callback with success or failure. Results and errors collect in the host's lists and
 * are awaited with Await. find searches a view tree for the first view of a given type.
 */
package com.talretor.onyxcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.Onyx;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.remoteconfig.ConfigPreferences;
import com.talretor.onyxcamera.stubs.CameraDeviceShadow;
import com.talretor.onyxcamera.testing.Await;
import com.talretor.onyxcamera.testing.OnyxHost;
import com.talretor.onyxcamera.ui.reticles.FingerReticleView;
import com.talretor.onyxcamera.ui.reticles.ThetaFingerReticleView;
import com.talretor.onyxcamera.ui.transform.FitCenterTransform;
import com.talretor.onyxcamera.ui.transform.StretchTransform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The capture screen, auto capture and manual capture on the legacy camera, with the camera
 * device and display stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * The reticle colour expected while focus is pending.
     */
    private static final int FOCUSING = Color.rgb(238, 154, 0);

    private OnyxHost host;

    @Before
    public void setUp() throws Exception {
        host = new OnyxHost();
    }

    @Test
    public void captureScreenShowsTheConfiguredFragmentReticleAndLayout() {
        // The remote multiplier of 1.5 times the configured scale of 1.2 gives the 1.8 checked
        // below.
        new ConfigPreferences().putValue(host.activity, "reticleScaleMultiplier", "1.5");
        Onyx onyx = host.start(host.builder().setLayoutPreference(OnyxConfiguration.LayoutPreference.FULL)
                .setReticleScale(1.2f).setUseManualCapture(true));

        OnyxFragment fragment = host.create(onyx);

        assertTrue(fragment instanceof FingerCaptureFragment);
        assertTrue(fragment.getReticleView() instanceof FingerReticleView);
        assertEquals(View.VISIBLE, fragment.getReticleView().getVisibility());
        assertEquals(1.8f, fragment.getReticleScale(), 1e-5);
        // The camera device was made to preview.
        assertTrue(CameraDeviceShadow.latest().isPreviewing());
        // Portrait: the 320x240 preview is fitted to the view turned a quarter.
        TextureView preview = find(fragment.getView(), TextureView.class);
        assertEquals(new FitCenterTransform().createMatrix(preview.getWidth(), preview.getHeight(), 240, 320),
                preview.getTransform(new Matrix()));
        // The FULL layout has no weighted LinearLayout rows.
        assertNull(find(fragment.getView(), LinearLayout.class));
    }

    @Test
    public void upperThirdWithAnAngleGetsTheAngledReticle() {
        // No layout preference is given; the assertion below shows UPPER_THIRD is used. A non-zero
        // reticle angle selects ThetaFingerReticleView.
        Onyx onyx = host.start(host.builder().setReticleAngle(30f).setUseManualCapture(true));

        OnyxFragment fragment = host.create(onyx);

        assertTrue(fragment.getReticleView() instanceof ThetaFingerReticleView);
        assertEquals(OnyxConfiguration.LayoutPreference.UPPER_THIRD, fragment.getLayoutPreference());
        LinearLayout rows = find(fragment.getView(), LinearLayout.class);
        // The rows' weight sum equals the fragment's LAYOUT_ROWS constant.
        assertEquals(OnyxFragment.LAYOUT_ROWS, rows.getWeightSum(), 0);
        TextureView preview = find(fragment.getView(), TextureView.class);
        // Weights 2 and 1 over match_parent heights leave the preview the upper third.
        assertEquals(fragment.getView().getHeight() / 3, preview.getHeight(), 1);
        // The upper third is wider than high, so the preview size is not swapped.
        assertEquals(new StretchTransform().createMatrix(preview.getWidth(), preview.getHeight(), 320, 240),
                preview.getTransform(new Matrix()));
    }

    @Test
    public void autoCaptureFocusesAndDeliversAResult() {
        // Auto capture: focusing starts without capture() being called.
        Onyx onyx = host.start(host.builder().setLayoutPreference(OnyxConfiguration.LayoutPreference.FULL)
                .setReturnRawImage(true).setShowLoadingSpinner(true));
        OnyxFragment fragment = host.create(onyx);

        awaitFocusRequest();
        // Read after the focus request and before the callback, so focus is still pending.
        assertEquals(FOCUSING, OnyxHost.reticleColor(fragment.getReticleView()));
        CameraDeviceShadow.latest().invokeAutoFocusCallback(true, CameraDeviceShadow.latest().camera());

        Await.until("a result", () -> !host.results.isEmpty() || !host.errors.isEmpty());
        assertTrue(host.errors.isEmpty());
        assertNotNull(host.results.get(0).getRawFingerprintImage());
        // After a result, the fragment tagged "onyxFragment" is removed and the loading spinner is
        // hidden.
        assertNull(host.activity.getFragmentManager().findFragmentByTag("onyxFragment"));
        assertEquals(View.GONE, host.activity.findViewById(R.id.base_layout_spinner_outer).getVisibility());
    }

    @Test
    public void failedAutofocusReportsAutofocusFailure() {
        Onyx onyx = host.start(host.builder().setLayoutPreference(OnyxConfiguration.LayoutPreference.FULL));
        OnyxFragment fragment = host.create(onyx);

        awaitFocusRequest();
        CameraDeviceShadow.latest().invokeAutoFocusCallback(false, CameraDeviceShadow.latest().camera());

        // Checked before the next frames run: with the finger still held, focusing starts over.
        assertEquals(Color.RED, OnyxHost.reticleColor(fragment.getReticleView()));
        assertAutofocusFailure();
    }

    /**
     * capture() starts focusing; a successful focus callback leads to the picture and a processed
     * image.
     */
    @Test
    public void manualCaptureFocusesAndTakesThePicture() {
        Onyx onyx = host.start(host.builder().setUseManualCapture(true).setReturnProcessedImage(true));
        host.create(onyx);

        onyx.capture();

        awaitFocusRequest();
        CameraDeviceShadow.latest().invokeAutoFocusCallback(true, CameraDeviceShadow.latest().camera());
        Await.until("a result", () -> !host.results.isEmpty() || !host.errors.isEmpty());
        assertTrue(host.errors.isEmpty());
        assertNotNull(host.results.get(0).getProcessedFingerprintImage());
    }

    /**
     * capture() before create reports ONYX_CONFIGURATION_FAILURE with the call_onyx_create_first
     * message. After create, a failed focus reports AUTOFOCUS_FAILURE.
     */
    @Test
    public void manualCaptureBeforeCreateOrWithoutFocusReportsErrors() {
        Onyx onyx = host.start(host.builder().setUseManualCapture(true));

        onyx.capture();
        assertEquals(OnyxConfiguration.ErrorCallback.Error.ONYX_CONFIGURATION_FAILURE, host.errors.get(0).getError());
        assertEquals(host.activity.getString(R.string.call_onyx_create_first), host.errors.get(0).getErrorMessage());

        // Cleared so that assertAutofocusFailure reads the new error at index 0.
        host.errors.clear();
        host.create(onyx);
        onyx.capture();
        awaitFocusRequest();
        CameraDeviceShadow.latest().invokeAutoFocusCallback(false, CameraDeviceShadow.latest().camera());
        assertAutofocusFailure();
    }

    @Test
    public void settingsGivenBeforeTheViewIsCreatedAreKeptForIt() {
        // Built by hand without creating its view.
        OnyxFragment fragment = new FingerCaptureFragment();
        CameraPreview preview = new CameraPreview(host.activity, new FingerReticleView(host.activity, fragment,
                OnyxConfiguration.LayoutPreference.FULL), OnyxConfiguration.LayoutPreference.FULL);
        // As onCreate leaves the fragment: a camera layout, and no view yet.
        fragment.createOnyxFragment(preview, preview);

        // Both calls run while the fragment has no view; reaching the assertion shows they did not
        // throw, and the threshold is still returned.
        fragment.setStabilityThreshold(250);
        fragment.addFingerDetectedCallback(tip -> { });

        assertEquals(250, fragment.getStabilityThreshold());
    }

    private void awaitFocusRequest() {
        // latest() may still be null before the fragment opens the camera, so it is checked first.
        Await.until("the focus request", () -> CameraDeviceShadow.latest() != null && CameraDeviceShadow.latest().hasRequestedAutoFocus());
    }

    /**
     * Waits for the first error. It must be AUTOFOCUS_FAILURE with the hardware-failed message,
     * and no result may have arrived.
     */
    private void assertAutofocusFailure() {
        Await.until("an error", () -> !host.errors.isEmpty());
        OnyxError error = host.errors.get(0);
        assertEquals(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, error.getError());
        assertEquals(host.activity.getString(R.string.focusing_state_hardware_failed), error.getErrorMessage());
        assertTrue(host.results.isEmpty());
    }

    /**
     * Depth-first search in child order that checks each view before its children. Returns the
     * view itself when it matches and null when nothing in the tree does.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
