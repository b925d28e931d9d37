/*
 * Runs the still picture through processing to an OnyxResult or an error, on the legacy camera
 * with manual capture. capture() starts the configuration, creates the fragment, runs a hook,
 * calls capture, completes autofocus successfully and waits for the first result or error. Tests
 * vary the requested outputs, the picture the camera shows, and the liveness and licensing URLs,
 * pointing them at local HTTP servers. awaitBackgroundWork drains AsyncTask's pool so that errors
 * delivered late by background work are in before the assertions.
 */
package com.talretor.onyxcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;
import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.Onyx;
import com.talretor.onyxcamera.config.OnyxConfiguration.ErrorCallback.Error;
import com.talretor.onyxcamera.config.OnyxConfigurationBuilder;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.config.remoteconfig.ConfigPreferences;
import com.talretor.onyxcamera.licensing.LicenseChecker;
import com.talretor.onyxcamera.stubs.CameraDeviceShadow;
import com.talretor.onyxcamera.stubs.PictureSource;
import com.talretor.onyxcamera.stubs.LicenseServer;
import com.talretor.onyxcamera.stubs.LivenessServer;
import com.talretor.onyxcamera.testing.Await;
import com.talretor.onyxcamera.testing.FingerImages;
import com.talretor.onyxcamera.testing.OnyxHost;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

/**
 * The still picture through FingerprintCaptureTask to an OnyxResult or an error, on the legacy
 * camera with manual capture.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintProcessingTest {
    private OnyxHost host;

    @Before
    public void setUp() throws Exception {
        host = new OnyxHost();
    }

    /**
     * beforeCapture runs after create and before capture; tests use it to preset the license usage
     * count.
     */
    private void capture(OnyxConfigurationBuilder builder, Runnable beforeCapture) {
        Onyx onyx = host.start(builder.setUseManualCapture(true));
        host.create(onyx);
        beforeCapture.run();
        onyx.capture();
        Await.until("the focus request", () -> CameraDeviceShadow.latest().hasRequestedAutoFocus());
        CameraDeviceShadow.latest().invokeAutoFocusCallback(true, CameraDeviceShadow.latest().camera());
        Await.until("a result or an error", () -> !host.results.isEmpty() || !host.errors.isEmpty());
    }

    /**
     * Expects no result, with the first error carrying the given kind and the string of the given
     * resource id.
     */
    private void assertError(Error error, int message) {
        assertTrue(host.results.isEmpty());
        assertEquals(error, host.errors.get(0).getError());
        assertEquals(host.activity.getString(message), host.errors.get(0).getErrorMessage());
    }

    /**
     * Asks for every output. Each crop is 512x300, and the full frame is the 800x600 picture at
     * one eighth, 100x75.
     */
    @Test
    public void fingerPictureGivesEveryRequestedOutputAndItsMetrics() {
        capture(host.builder().setReturnRawImage(true).setReturnProcessedImage(true).setReturnEnhancedImage(true)
                .setReturnFullFrameImage(true).setReturnWSQ(true).setReturnFingerprintTemplate(true), () -> { });

        assertTrue(host.errors.isEmpty());
        OnyxResult result = host.results.get(0);
        for (android.graphics.Bitmap crop : new android.graphics.Bitmap[]{result.getRawFingerprintImage(),
                result.getProcessedFingerprintImage(), result.getEnhancedFingerprintImage()}) {
            assertEquals(512, crop.getWidth());
            assertEquals(300, crop.getHeight());
        }
        assertEquals(100, result.getFullFrameImage().getWidth());
        assertEquals(75, result.getFullFrameImage().getHeight());
        // Decodes the WSQ bytes back into an image to check their size.
        Mat wsq = core.wsqToMat(result.getWsqData(), new int[3]);
        assertEquals(512, wsq.cols());
        assertEquals(300, wsq.rows());

        CaptureMetrics metrics = result.getMetrics();
        int nfiq = metrics.getNfiqMetrics().getNfiqScore();
        // The NFIQ score lies in 1..5 and matches the score stored in the template.
        assertTrue(nfiq >= 1 && nfiq <= 5);
        FingerprintTemplate template = result.getFingerprintTemplate();
        assertFalse(template.isEmpty());
        assertEquals(nfiq, template.getNfiqScore());
        assertTrue(metrics.getFocusQuality() > 0);
        assertTrue(metrics.getFillProperties().getOverlapRatio() > 0.2);
        // The finger's tip is at the center of the picture.
        assertEquals(0, metrics.getDistanceToCenter(), 4);
        // One successful capture raises the usage count to 1.
        assertEquals("1", new LicenseChecker().getUsageCount(host.activity));
        assertNull(host.activity.getFragmentManager().findFragmentByTag("onyxFragment"));
    }

    @Test
    public void rotatedSegmentedWholeFingerGivesAnIsoTemplate() {
        // With a whole-finger crop and a rotation of 90, the 400x200 finger comes back as 200x400,
        // within 8.
        capture(host.builder().setReturnRawImage(true).setReturnFingerprintTemplate(true).setShouldSegment(true)
                .setShouldConvertToISOTemplate(true).setWholeFingerCrop(true).setImageRotation(90), () -> { });

        assertTrue(host.errors.isEmpty());
        OnyxResult result = host.results.get(0);
        // The whole finger (400x200 of the 800x600 picture), turned a quarter.
        assertEquals(200, result.getRawFingerprintImage().getWidth(), 8);
        assertEquals(400, result.getRawFingerprintImage().getHeight(), 8);
        // An ISO finger minutiae record begins with the ASCII format identifier "FMR".
        assertEquals("FMR", new String(result.getFingerprintTemplate().getData(), 0, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void livenessScoreLandsInTheMetrics() throws Exception {
        // The server is closed by try-with-resources even if an assertion fails.
        try (LivenessServer liveness = new LivenessServer()) {
            new ConfigPreferences().putValue(host.activity, "livenessUrl", liveness.predictUrl());

            capture(host.builder().setUseOnyxLive(true), () -> { });

            assertTrue(host.errors.isEmpty());
            // Exactly one liveness request was answered, and its score is the confidence in the
            // metrics.
            assertEquals(1, liveness.scores().size());
            assertEquals(liveness.scores().get(0), host.results.get(0).getMetrics().getLivenessConfidence(), 1e-9);
        }
    }

    @Test
    public void unreachableLivenessServerReportsLivenessFailure() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a loopback port with nothing listening, so
        // the liveness request is refused.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        new ConfigPreferences().putValue(host.activity, "livenessUrl", "http://127.0.0.1:" + port + "/predict");

        capture(host.builder().setUseOnyxLive(true), () -> { });
        awaitBackgroundWork();

        assertError(Error.LIVENESS_FAILURE, R.string.liveness_detection_failed);
        // A failed liveness check leaves the usage count at 0.
        assertEquals("0", new LicenseChecker().getUsageCount(host.activity));
    }

    @Test
    public void livenessAnsweringAfterARefusedLicenseGivesNoResult() throws Exception {
        // The license server refuses validation. The liveness server below answers only after a
        // second.
        try (LicenseServer license = new LicenseServer()) {
            HttpServer late = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            late.createContext("/", exchange -> {
                // The request body is read before the reply is sent.
                exchange.getRequestBody().readAllBytes();
                // The capture task ends meanwhile and queues the license request behind this one.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // A valid liveness answer that arrives too late must not produce a result.
                byte[] body = "{\"liveness\": 0.9}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            late.start();
            new ConfigPreferences().putValue(host.activity, "licensingUrl", license.validationUrl());
            new ConfigPreferences().putValue(host.activity, "livenessUrl", "http://127.0.0.1:" + late.getAddress().getPort() + "/predict");

            // A count of 1 makes the license check query the server after capture.
            capture(host.builder().setUseOnyxLive(true), () -> new LicenseChecker().setUsageCount(host.activity, "1"));
            awaitBackgroundWork();

            assertError(Error.LICENSING_FAILURE, R.string.license_needs_synchronization);
            // Only the licensing error arrives: the late liveness answer adds neither a result nor
            // a second error, and the server was queried once.
            assertEquals(1, host.errors.size());
            assertEquals(1, license.queries().size());
            late.stop(0);
        }
    }

    /** Lets each AsyncTask finish and hand its result to the main looper. */
    private static void awaitBackgroundWork() {
        // Waits until no task is running and none is queued, since a queued task is not counted as
        // active.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Await.until("the background tasks", () -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    @Test
    public void smoothFingerIsTooLowQuality() throws Exception {
        // The camera shows a generated finger picture instead of the default one, and processing
        // rejects it as too low quality.
        host.cameraShows(FingerImages.finger(800, 600, 400, false));

        capture(host.builder().setReturnRawImage(true), () -> { });

        assertError(Error.FINGERPRINT_TOO_LOW_QUALITY, R.string.image_is_too_low_quality);
    }

    @Test
    public void noPictureIsCaptureFailure() {
        // With the property cleared there is no picture to take, so capture ends in
        // FINGERPRINT_CAPTURE_FAILURE.
        System.clearProperty(PictureSource.IMAGE_FILE_PROPERTY);

        capture(host.builder(), () -> { });

        assertTrue(host.results.isEmpty());
        assertEquals(Error.FINGERPRINT_CAPTURE_FAILURE, host.errors.get(0).getError());
    }

    /**
     * One use counted since the last validation reaches the limit. The license server refuses,
     * which gives LICENSING_FAILURE after one query.
     */
    @Test
    public void countedUseNeedsSynchronizationTheServerRefuses() throws Exception {
        try (LicenseServer license = new LicenseServer()) {
            new ConfigPreferences().putValue(host.activity, "licensingUrl", license.validationUrl());

            // A use counted since the last validation reaches the limit of one.
            capture(host.builder(), () -> new LicenseChecker().setUsageCount(host.activity, "1"));

            assertError(Error.LICENSING_FAILURE, R.string.license_needs_synchronization);
            assertEquals(1, license.queries().size());
        }
    }
}
