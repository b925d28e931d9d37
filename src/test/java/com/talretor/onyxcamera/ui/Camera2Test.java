/*
 * Tests the Camera2 capture path under Robolectric. backCamera builds shadow characteristics, and
 * most tests register them as camera "0" with the CameraManager shadow. Those tests then use
 * OnyxHost to start a configuration, create the fragment, and poll with Await until results,
 * errors or a built preview request appear. Remote settings written through ConfigPreferences
 * before the fragment or request builder is made steer which fragment, focus mode and exposure are
 * chosen. Private members of CameraPreview2 are reached by reflection. The static
 * Camera2Device.focusFails flag is shared by all tests, so it is reset in a finally block.
 */
package com.talretor.onyxcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.talretor.onyxcamera.config.Onyx;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.remoteconfig.ConfigPreferences;
import com.talretor.onyxcamera.testing.Await;
import com.talretor.onyxcamera.stubs.Camera2Device;
import com.talretor.onyxcamera.testing.OnyxHost;
import com.talretor.onyxcamera.ui.capture.DefaultCaptureRequestBuilder;
import com.talretor.onyxcamera.ui.metering.Camera2MeteringProvider;
import com.talretor.onyxcamera.ui.metering.FocusAreaByRatio;
import com.talretor.onyxcamera.ui.util.CameraSizeUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The Camera2 path, with Robolectric's camera2 shadows and the Camera2 device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2Test {
    /**
     * Replaced before every test, and once more inside previewRequestsCarryTheConfiguredFlashMode
     * so its second fragment starts from a new activity.
     */
    private OnyxHost host;
    /**
     * Taken from the host's activity; cameras are added to and removed from its shadow.
     */
    private CameraManager cameraManager;

    @Before
    public void setUp() throws Exception {
        host = new OnyxHost();
        cameraManager = (CameraManager) host.activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Describes a back-facing camera at the given hardware level. The remaining values feed the
     * request builder: the 10f minimum focus distance is the focus distance expected once no
     * remote value is set, and the -12..12 compensation range is what the brightness percentage is
     * mapped onto.
     */
    private static CameraCharacteristics backCamera(int hardwareLevel) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // JPEG sizes go in under the HAL's blob format (0x21); sizes without a format are for surfaces.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(800, 600))
                .addOutputSize(0x21, new Size(640, 480))
                .addOutputSize(new Size(320, 240))
                .addOutputSize(new Size(640, 480))
                .build());
        // Sensor coordinate space of 4000x3000 for metering and cropping.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 4);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        return characteristics;
    }

    /**
     * The factory gives OnyxCamera2Fragment only for a FULL back camera with the blacklist not set
     * to true. Setting the blacklist to "true", or lowering the hardware level to LIMITED, makes
     * it fall back to FingerCaptureFragment.
     */
    @Test
    public void factoryPicksCamera2ForAFullBackCameraUnlessBlacklisted() {
        OnyxFragmentFactory factory = new OnyxFragmentFactory();
        shadowOf(cameraManager).addCamera("0", backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        assertTrue(factory.getOnyxFragment(host.activity) instanceof OnyxCamera2Fragment);

        new ConfigPreferences().putValue(host.activity, "cam2Blacklist", "true");
        assertTrue(factory.getOnyxFragment(host.activity) instanceof FingerCaptureFragment);

        // The blacklist value is overwritten first, so the LIMITED check below no longer sees
        // "true" and depends on the hardware level alone.
        new ConfigPreferences().putValue(host.activity, "cam2Blacklist", "");
        // The same id "0" is reused, so the old camera is removed before the LIMITED one is added.
        shadowOf(cameraManager).removeCamera("0");
        shadowOf(cameraManager).addCamera("0", backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED));
        assertTrue(factory.getOnyxFragment(host.activity) instanceof FingerCaptureFragment);
    }

    /**
     * Manual capture on Camera2 with a raw image and a template requested. capture is called only
     * after the preview's repeating request exists.
     */
    @Test
    public void manualCaptureThroughCamera2DeliversAResult() {
        shadowOf(cameraManager).addCamera("0", backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        Onyx onyx = host.start(host.builder().setUseManualCapture(true).setReturnRawImage(true).setReturnFingerprintTemplate(true));
        OnyxFragment fragment = host.create(onyx);
        assertTrue(fragment instanceof OnyxCamera2Fragment);
        previewRequest(fragment, request -> true);

        onyx.capture();

        // Waiting for either list lets a failure end the wait at once; the next assertion then
        // prints the errors.
        Await.until("a result", () -> !host.results.isEmpty() || !host.errors.isEmpty());
        assertTrue(host.errors.toString(), host.errors.isEmpty());
        assertEquals(512, host.results.get(0).getRawFingerprintImage().getWidth());
        assertNotNull(host.results.get(0).getFingerprintTemplate());
    }

    /**
     * Turns on autofocus through remote config and makes the device's focus lock fail. The preview
     * request is awaited until its AF trigger is IDLE, then a manual capture must end in
     * AUTOFOCUS_FAILURE.
     */
    @Test
    public void autofocusPreviewRepeatsNoTriggerAndAnUnfocusedLockReportsAutofocusFailure() {
        shadowOf(cameraManager).addCamera("0", backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        // With autofocus on, the preview's own results only report passive focus.
        new ConfigPreferences().putValue(host.activity, "useAutofocus", "true");
        // Static, so it would leak into later tests without the finally below.
        Camera2Device.focusFails = true;
        try {
            Onyx onyx = host.start(host.builder().setUseManualCapture(true));
            // The session starts by cancelling the trigger; the preview rebuilt after it carries none.
            previewRequest(host.create(onyx), request -> Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
                    .equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER)));

            onyx.capture();

            Await.until("an error", () -> !host.errors.isEmpty());
            assertEquals(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, host.errors.get(0).getError());
        } finally {
            Camera2Device.focusFails = false;
        }
    }

    /**
     * Camera permission is denied after start and before create, so the fragment opens the camera
     * without it. closeCamera must then return within two seconds.
     */
    @Test
    public void closingAfterAnOpenWithoutPermissionDoesNotBlock() throws Exception {
        shadowOf(cameraManager).addCamera("0", backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        Onyx onyx = host.start(host.builder().setUseManualCapture(true));
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        OnyxFragment fragment = host.create(onyx);

        // Run on its own thread so that a blocking close shows up as a live thread rather than a
        // hung test.
        Thread close = new Thread(fragment.getCameraLayoutController()::closeCamera);
        // A daemon thread cannot keep the JVM running if closeCamera never returns.
        close.setDaemon(true);
        close.start();
        close.join(2000);
        assertFalse(close.isAlive());
    }

    /**
     * Without manual capture, the result comes from the preview's YUV frames. The finger's tip
     * must lie within 4 of the centre.
     */
    @Test
    public void autoCaptureThroughCamera2FindsTheFingerInYuvFrames() {
        shadowOf(cameraManager).addCamera("0", backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        Onyx onyx = host.start(host.builder().setLayoutPreference(OnyxConfiguration.LayoutPreference.FULL));
        host.create(onyx);

        Await.until("a result", () -> !host.results.isEmpty() || !host.errors.isEmpty());
        assertTrue(host.errors.toString(), host.errors.isEmpty());
        assertEquals(0, host.results.get(0).getMetrics().getDistanceToCenter(), 4);
    }

    /**
     * getClosestSize picks by area. For a target of 400000, medium (307200) is 92800 away, small
     * (76800) is 323200 away and large (1920000) is 1520000 away. The rotation cases (90,0)->90,
     * (90,90)->0 and (270,90)->180 all match the sensor orientation minus the display rotation in
     * degrees.
     */
    @Test
    public void cameraSizesAreChosenByAreaRatioAndBounds() throws Exception {
        Size small = new Size(320, 240), medium = new Size(640, 480), wide = new Size(1280, 720), large = new Size(1600, 1200);
        assertEquals(medium, CameraSizeUtil.getClosestSize(Arrays.asList(small, large, medium), 400_000));
        assertTrue(new CameraSizeUtil.SizeAreaComparator().compare(wide, medium) > 0);
        assertEquals(90, CameraSizeUtil.computeRotation(90, Surface.ROTATION_0));
        assertEquals(0, CameraSizeUtil.computeRotation(90, Surface.ROTATION_90));
        assertEquals(180, CameraSizeUtil.computeRotation(270, Surface.ROTATION_90));

        // Private and static, so it is invoked with a null receiver. The int arguments are the
        // view size, then the bounds, then the 4:3 ratio as a Size.
        Method choose = CameraPreview2.class.getDeclaredMethod("chooseOptimalSize", Size[].class, int.class, int.class, int.class, int.class, Size.class);
        choose.setAccessible(true);
        // The order matters: when no size fits, the first entry (large) is returned. In the first
        // case, large's height of 1200 exceeds the 1080 bound.
        Size[] choices = {large, wide, medium, small};
        // The smallest 4:3 size that covers the view, within the bounds.
        assertEquals(medium, choose.invoke(null, choices, 400, 300, 1920, 1080, new Size(4, 3)));
        // None covers it: the largest that fits.
        assertEquals(medium, choose.invoke(null, choices, 1000, 900, 1000, 900, new Size(4, 3)));
        // No size of the ratio fits: the first choice.
        assertEquals(large, choose.invoke(null, choices, 100, 100, 200, 200, new Size(4, 3)));
    }

    @Test
    public void requestBuilderAppliesRemoteFocusBrightnessAndAutofocus() {
        shadowOf(cameraManager).addCamera("0", backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        Activity activity = host.activity;
        ConfigPreferences remote = new ConfigPreferences();
        remote.putValue(activity, "lensFocusDistance", "2.5");
        remote.putValue(activity, "brightness", "75");
        remote.putValue(activity, "useAutofocus", "TRUE");

        CaptureRequest.Builder request = build(activity);
        assertEquals(2.5f, request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0);
        // 75% of the way from -12 to 12.
        assertEquals(6, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(5, request.get(CaptureRequest.CONTROL_AE_REGIONS).length);
        assertEquals(5, request.get(CaptureRequest.CONTROL_AF_REGIONS).length);

        // Once the three settings are overwritten, the builder falls back to the characteristic
        // minimum focus distance of 10, sets no exposure compensation and turns AF off.
        remote.putValue(activity, "lensFocusDistance", "");
        remote.putValue(activity, "brightness", "");
        remote.putValue(activity, "useAutofocus", "");
        request = build(activity);
        assertEquals(10f, request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0);
        assertNull(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    }

    /**
     * A manual configuration without flash gives FLASH_MODE_OFF in the preview request; with flash
     * it gives FLASH_MODE_TORCH.
     */
    @Test
    public void previewRequestsCarryTheConfiguredFlashMode() throws Exception {
        shadowOf(cameraManager).addCamera("0", backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, previewFlashMode(false));
        // A new host gives the second fragment its own activity and result lists.
        host = new OnyxHost();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, previewFlashMode(true));
    }

    /**
     * Builds a manual-capture fragment with the given flash setting and reads FLASH_MODE from its
     * first preview request.
     */
    private int previewFlashMode(boolean useFlash) {
        OnyxFragment fragment = host.create(host.start(host.builder().setUseManualCapture(true).setUseFlash(useFlash)));
        return previewRequest(fragment, request -> true).get(CaptureRequest.FLASH_MODE);
    }

    /** Waits until the preview's repeating request is built and meets the condition. */
    private static CaptureRequest previewRequest(OnyxFragment fragment, Predicate<CaptureRequest> condition) {
        // Declared as Object because the field is read by reflection on CameraPreview2.
        Object preview = fragment.getCameraLayoutController();
        AtomicReference<CaptureRequest> request = new AtomicReference<>();
        Await.until("the preview request", () -> {
            try {
                // The field is looked up and read on every poll because the preview may rebuild
                // the request. The condition lets a caller wait for a particular rebuild.
                Field previewRequest = CameraPreview2.class.getDeclaredField("previewRequest");
                previewRequest.setAccessible(true);
                request.set((CaptureRequest) previewRequest.get(preview));
            } catch (ReflectiveOperationException e) {
                // A reflection failure fails the test at once instead of leaving Await to poll
                // until it times out.
                throw new AssertionError(e);
            }
            return request.get() != null && condition.test(request.get());
        });
        return request.get();
    }

    /**
     * For a 4032x3024 frame at ratio 0.04, the centre area is 160x120 around (2016, 1512), and
     * area 2 is a 162x120 area in the top-right corner. FocusAreaByRatio(0.2) gives 0.2 of the
     * legacy camera's 2000-wide -1000..1000 space, which is 400, centred on 0.
     */
    @Test
    public void meteringCentreIsCentredAndCornersAreRatioSized() {
        List<MeteringRectangle> areas = new Camera2MeteringProvider(0.04, 4032, 3024).getAreas();
        assertEquals(new Rect(1936, 1452, 2096, 1572), areas.get(0).getRect());
        assertEquals(new Rect(3870, 0, 4032, 120), areas.get(2).getRect());
        assertEquals(new Rect(-200, -200, 200, 200), new FocusAreaByRatio(0.2).getAreas().get(0).rect);
    }

    /**
     * Opens camera "0" through the manager with callbacks on the main looper. It then builds a
     * TEMPLATE_PREVIEW request with the activity's remote settings, flash mode 0 and both metering
     * rectangle sets.
     */
    private CaptureRequest.Builder build(Activity activity) {
        AtomicReference<CameraDevice> device = new AtomicReference<>();
        try {
            cameraManager.openCamera("0", new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) { device.set(camera); }
                @Override public void onDisconnected(CameraDevice camera) { }
                @Override public void onError(CameraDevice camera, int error) { }
            }, new Handler(Looper.getMainLooper()));
            // Only onOpened stores the device; the disconnect and error callbacks leave it null.
            Await.until("the camera", () -> device.get() != null);
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics("0");
            DefaultCaptureRequestBuilder settings = DefaultCaptureRequestBuilder.newBuilder()
                    .setActivity(activity).setCharacteristics(characteristics).setFlashMode(0).build();
            settings.setCaptureRequestBuilder(device.get().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
            settings.setAeMeteringRects(new Camera2MeteringProvider(0.04, 3999, 2999).getAreas());
            settings.setAfMeteringRects(new Camera2MeteringProvider(0.05, 3999, 2999).getAreas());
            return settings.buildRequest();
        } catch (Exception e) {
            // Any failure while opening or building becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
