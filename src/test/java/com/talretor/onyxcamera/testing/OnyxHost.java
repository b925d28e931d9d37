/*
 * Sets up the host side of capture tests. The constructor builds an activity, stores a past
 * validation, grants the camera permission, pushes the remote config update an hour out, registers
 * a back camera and points the picture source at a finger image. Tests call builder for a
 * configuration wired to the recording lists, then start to run setup until onConfigured delivers
 * an Onyx, then create to show the capture fragment. cameraShows can swap the picture at any
 * point. reticleColor reads a reticle's paint by reflection.
 */
package com.talretor.onyxcamera.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.talretor.onyxcamera.config.Onyx;
import com.talretor.onyxcamera.config.OnyxConfigurationBuilder;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.config.remoteconfig.ConfigPreferences;
import com.talretor.onyxcamera.licensing.PastValidation;
import com.talretor.onyxcamera.stubs.CameraDeviceShadow;
import com.talretor.onyxcamera.stubs.PictureSource;
import com.talretor.onyxcamera.stubs.DisplayHost;
import com.talretor.onyxcamera.ui.OnyxFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host app's part in capture tests: an activity, a license state as a past validation leaves
 * it, the camera permission, a back camera whose pictures show a finger, and callbacks that record.
 */
public class OnyxHost {
    public static final String LICENSE_KEY = "1234-5678-9012-3-4";

    public final Activity activity;
    public final List<OnyxError> errors = new CopyOnWriteArrayList<>();
    public final List<OnyxResult> results = new CopyOnWriteArrayList<>();
    /**
     * Set by the onyx callback; start polls it.
     */
    private final AtomicReference<Onyx> configured = new AtomicReference<>();

    public OnyxHost() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PastValidation.leave(activity, LICENSE_KEY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the update not due, setup's remote config step makes no load.
        new ConfigPreferences().setNextUpdateTime(activity, (int) (System.currentTimeMillis() / 1000) + 3600);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 faces back, with the sensor turned 90 degrees.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // OpenCV must be loaded before cameraShows builds and writes a Mat.
        OpenCVLoader.initDebug();
        cameraShows(FingerImages.finger(800, 600, 400, true));
    }

    /** What the camera device sees from now on. */
    public void cameraShows(Mat image) throws IOException {
        File picture = File.createTempFile("finger", ".png");
        picture.deleteOnExit();
        // The file is written as PNG because of its extension, and it is removed only when the JVM
        // exits.
        Imgcodecs.imwrite(picture.getPath(), image);
        // This property is JVM-wide and nothing here clears it. A later image replaces it, and it
        // outlives the test.
        System.setProperty(PictureSource.IMAGE_FILE_PROPERTY, picture.getPath());
    }

    public OnyxConfigurationBuilder builder() {
        return new OnyxConfigurationBuilder()
                .setActivity(activity)
                .setLicenseKey(LICENSE_KEY)
                .setSuccessCallback(results::add)
                .setErrorCallback(errors::add)
                .setOnyxCallback(configured::set);
    }

    /** Runs setup to onConfigured. */
    public Onyx start(OnyxConfigurationBuilder builder) {
        builder.buildOnyxConfiguration();
        Await.until("onConfigured", () -> configured.get() != null);
        return configured.get();
    }

    /** Shows the capture screen, as the host does on onConfigured, and lets the display show it. */
    public OnyxFragment create(Onyx onyx) {
        onyx.create(activity);
        // Waits for the fragment with tag onyxFragment, which appears only after queued work runs,
        // before the display step.
        Await.until("the capture fragment", () -> activity.getFragmentManager().findFragmentByTag("onyxFragment") != null);
        DisplayHost.show(activity);
        return (OnyxFragment) activity.getFragmentManager().findFragmentByTag("onyxFragment");
    }

    public static int reticleColor(Object reticle) {
        // Walks from the reticle's class up through its superclasses, trying mFingerPaint before
        // mPaint at each level, so the most derived class's field wins.
        for (Class<?> type = reticle.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : new String[]{"mFingerPaint", "mPaint"}) {
                try {
                    java.lang.reflect.Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    // A field of either name that holds null or something other than a Paint
                    // throws an exception that this catch does not handle.
                    return ((android.graphics.Paint) field.get(reticle)).getColor();
                } catch (ReflectiveOperationException ignored) {
                    // not this one
                }
            }
        }
        throw new IllegalArgumentException("no paint in " + reticle);
    }
}
