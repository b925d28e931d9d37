/*
 * Runs ExampleActivity under Robolectric after preparing everything its onCreate reaches, and
 * prints the outcome instead of asserting. The steps run in a fixed order. First it writes the
 * tables file whose URLs point at the two loopback servers. Then it writes the finger picture,
 * registers a back camera, grants the camera permission and binds LicenseService. All of this
 * comes before buildActivity, because onCreate starts the configuration at once. Finally it pumps
 * the main looper until ExampleActivity.FINISHED counts down or 30 seconds pass.
 */
package com.talretor.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.talretor.onyxcamera.licensing.LicenseService;
import com.talretor.onyxcamera.stubs.DisplayHost;
import com.talretor.onyxcamera.stubs.LicenseServer;
import com.talretor.onyxcamera.stubs.LivenessServer;
import com.talretor.onyxcamera.stubs.PictureSource;
import com.talretor.onyxcamera.testing.FingerImages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * Runs ExampleActivity under Robolectric, with the stand-ins of stubs/ started and pointed at: the
 * DynamoDB table file (its licensingUrl and livenessUrl lead to the two loopback servers) and the
 * camera's picture. It is no test: it prints what the host receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Try-with-resources closes both servers when the run ends, also when it throws; their
        // URLs are read inside the block while they are still listening.
        try (LicenseServer license = new LicenseServer(); LivenessServer liveness = new LivenessServer()) {
            File tables = File.createTempFile("tables", ".json");
            tables.deleteOnExit();
            // The JSON maps one table name to a list holding one row: under buildModels and its
            // "all" key the row carries both loopback URLs, and its licenseKeys map is empty.
            Files.write(tables.toPath(), ("{\"onyxcamerarelease-mobilehub-1699835068-RemoteConfig\": [{\"userId\": \"remoteConfig\","
                    + " \"buildModels\": {\"all\": {\"licensingUrl\": \"" + license.validationUrl() + "\","
                    + " \"livenessUrl\": \"" + liveness.predictUrl() + "\"}}, \"licenseKeys\": {}}]}").getBytes(StandardCharsets.UTF_8));
            // DynamoDBMapper reads its tables from the file named by this property, so it must be
            // set before the activity is built.
            System.setProperty(DynamoDBMapper.TABLES_FILE_PROPERTY, tables.getPath());

            // OpenCV must be loaded before FingerImages builds a Mat and imwrite encodes it; the
            // returned flag is not checked here.
            OpenCVLoader.initDebug();
            File picture = File.createTempFile("finger", ".png");
            picture.deleteOnExit();
            Imgcodecs.imwrite(picture.getPath(), FingerImages.finger(800, 600, 400, true));
            // PictureSource takes the camera's picture from the file named by this property.
            System.setProperty(PictureSource.IMAGE_FILE_PROPERTY, picture.getPath());
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            // Registers camera id 0 as a back camera with sensor orientation 90, so code using
            // android.hardware.Camera finds exactly this one.
            ShadowCamera.addCameraInfo(0, back);

            // The device's part: the user grants the camera, and the system binds LicenseService.
            Application application = RuntimeEnvironment.getApplication();
            // Granted up front so setup does not stop to request the camera permission, which it
            // does when the permission is missing (see OnyxSetupTest).
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
            // A bindService for LicenseService's component then receives the binder that a
            // Robolectric-created instance returns from onBind.
            shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, LicenseService.class),
                    Robolectric.setupService(LicenseService.class).onBind(new Intent()));

            // setup() takes the activity through create, start and resume; onCreate is where
            // buildOnyxConfiguration is called.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            // Each turn waits up to 20 ms for a result or an error; a timeout ends the loop
            // without failing, and the counts are still printed.
            while (!ExampleActivity.FINISHED.await(20, TimeUnit.MILLISECONDS) && System.nanoTime() < deadline) {
                // Runs the tasks queued on the main looper, such as the runOnUiThread block that
                // calls create and capture.
                shadowOf(Looper.getMainLooper()).idle();
                // Once the fragment tagged onyxFragment is attached, DisplayHost.show is called on
                // every later turn.
                if (controller.get().getFragmentManager().findFragmentByTag("onyxFragment") != null) {
                    DisplayHost.show(controller.get());
                }
            }
            System.out.println("License server requests: " + license.queries().size()
                    + "; liveness scores sent: " + liveness.scores());
        }
    }
}
