/*
 * Runs setup from OnyxConfigurationBuilder.buildOnyxConfiguration on a Robolectric activity and
 * checks the loading spinner, the checks on required arguments, the license-key format, the
 * camera-permission flow and error reporting. The builder's callbacks feed two holders: errors
 * gathers each reported OnyxError, and configured receives the Onyx when setup completes. Tests
 * wait on these holders with Await.until before asserting. Tests that must reach onConfigured
 * first call PastValidation.leave for the key, which, as LicenseCheckTest shows, lets setup reuse
 * a stored result without a request.
 */
package com.talretor.onyxcamera.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.remoteconfig.ConfigPreferences;
import com.talretor.onyxcamera.licensing.PastValidation;
import com.talretor.onyxcamera.testing.Await;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnyxSetupTest {
    private static final String LICENSE_KEY = "1234-5678-9012-3-4";

    private Activity activity;
    /**
     * Thread-safe holders, because the callbacks may fill them on a thread other than the one
     * polling them.
     */
    private final List<OnyxError> errors = new CopyOnWriteArrayList<>();
    private final AtomicReference<Onyx> configured = new AtomicReference<>();

    @Before
    public void setUp() {
        // setup() takes the activity through its create, start and resume steps, so setup can find
        // and add views on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The remote configuration is not due yet, so only its fallback runs.
        new ConfigPreferences().setNextUpdateTime(activity, (int) (System.currentTimeMillis() / 1000) + 3600);
    }

    /**
     * Sets every field that setup requires. Each test then changes the key, the callback or the
     * spinner flag, and the success callback does nothing.
     */
    private OnyxConfigurationBuilder builder(String licenseKey) {
        return new OnyxConfigurationBuilder()
                .setActivity(activity)
                .setLicenseKey(licenseKey)
                .setSuccessCallback(result -> { })
                .setErrorCallback(errors::add)
                .setOnyxCallback(configured::set);
    }

    @Test
    public void startReachesOnConfiguredWhileTheSpinnerShows() {
        PastValidation.leave(activity, LICENSE_KEY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        builder(LICENSE_KEY).setShowLoadingSpinner(true).buildOnyxConfiguration();

        // Right after the build, the outer spinner is visible and rotating, before setup has
        // completed.
        View spinner = activity.findViewById(R.id.base_layout_spinner_outer);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(spinner.getAnimation() instanceof RotateAnimation);
        Await.until("onConfigured", () -> configured.get() != null);
        // Once onConfigured has run, both spinner views are gone and the animation is cleared. The
        // content root holds a single child again.
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.base_layout_spinner_inner).getVisibility());
        assertNull(spinner.getAnimation());
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void missingLicenseKeyOrCallbackThrowsWithItsString() {
        // builder(null) is evaluated before assertThrows runs, so only buildOnyxConfiguration is
        // expected to throw. Its message must equal the license_key_not_set resource.
        RuntimeException noKey = assertThrows(RuntimeException.class, builder(null)::buildOnyxConfiguration);
        assertEquals(activity.getString(R.string.license_key_not_set), noKey.getMessage());

        RuntimeException noCallback = assertThrows(RuntimeException.class,
                builder(LICENSE_KEY).setOnyxCallback(null)::buildOnyxConfiguration);
        assertEquals(activity.getString(R.string.onyxcallback_not_set), noCallback.getMessage());
    }

    @Test
    public void captureBeforeCreateWithoutAnimationCallbackReportsTheError() {
        PastValidation.leave(activity, LICENSE_KEY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        builder(LICENSE_KEY).buildOnyxConfiguration();
        Await.until("onConfigured", () -> configured.get() != null);
        // Clears the capture animation callback on the configured Onyx before capture. The first
        // reported error is then expected to be ONYX_CONFIGURATION_FAILURE.
        configured.get().getOnyxConfig().setCaptureAnimationCallback(null);

        configured.get().capture();

        assertEquals(OnyxConfiguration.ErrorCallback.Error.ONYX_CONFIGURATION_FAILURE, errors.get(0).getError());
    }

    @Test
    public void generatedBuilderKeepsTheFieldDefaults() {
        // A builder given no setters must produce a configuration equal to one from the
        // no-argument constructor, as judged by OnyxConfiguration's equals.
        assertEquals(new OnyxConfiguration(), OnyxConfiguration.builder().build());
    }

    @Test
    public void malformedLicenseKeyReportsLicensingFailure() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // "1234-5678" has two dash groups, where LICENSE_KEY has five. It is reported as
        // LICENSING_FAILURE with license_key_malformed, and setup never reaches onConfigured.
        builder("1234-5678").buildOnyxConfiguration();

        Await.until("an error", () -> !errors.isEmpty());
        assertEquals(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, errors.get(0).getError());
        assertEquals(activity.getString(R.string.license_key_malformed), errors.get(0).getErrorMessage());
        assertNull(configured.get());
    }

    @Test
    public void grantedCameraPermissionLetsSetupGoOn() {
        Fragment permissionsFragment = startAskingForCameraPermission();

        // The permission is granted on the application shadow before the result is delivered, so
        // any later permission check also sees it granted. Afterwards the fragment tagged
        // PermissionsFragment is expected to be gone.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        permissionsFragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Await.until("onConfigured", () -> configured.get() != null);
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionsFragment"));
    }

    @Test
    public void deniedCameraPermissionShowsTheRationaleAndSetupWaits() {
        Fragment permissionsFragment = startAskingForCameraPermission();

        // After a denial, setup shows an alert with the request_camera_permission text and does
        // not go on to onConfigured.
        permissionsFragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        Await.until("the rationale", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(configured.get());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        assertEquals(activity.getString(R.string.request_camera_permission), shadowOf(rationale).getMessage().toString());
    }

    /**
     * Camera permission is not granted here, so setup has to ask for it. Both permission tests
     * then answer by calling the fragment's onRequestPermissionsResult directly.
     */
    private Fragment startAskingForCameraPermission() {
        PastValidation.leave(activity, LICENSE_KEY);
        builder(LICENSE_KEY).buildOnyxConfiguration();
        // Robolectric records a permission request as an activity started for a result, and its
        // intent lists the requested names. Waiting for that activity shows that setup reached the
        // request.
        Await.until("the permission request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).peekNextStartedActivityForResult()
                .intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertNull(configured.get());
        return activity.getFragmentManager().findFragmentByTag("PermissionsFragment");
    }
}
