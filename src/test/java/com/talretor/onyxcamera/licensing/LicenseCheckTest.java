/*
 * Runs setup's license step and the license sync against LicenseServer, a local HTTP server
 * created per test that records each query it receives and, judging by the results asserted here,
 * refuses the license. setUp points licensingUrl at it, puts the next remote-config update an hour
 * away, grants the camera permission and registers LicenseService's binder for binding. Tests then
 * start setup, the scheduled job, NetworkJobScheduler or NetworkChangeReceiver, and wait with
 * Await.until on the errors, the configured Onyx or the server's query count.
 */
package com.talretor.onyxcamera.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.Onyx;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxConfigurationBuilder;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.remoteconfig.ConfigPreferences;
import com.talretor.onyxcamera.licensing.scheduling.NetworkSchedulerService;
import com.talretor.onyxcamera.stubs.LicenseServer;
import com.talretor.onyxcamera.testing.Await;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Setup's license step and the scheduled license sync, against the license server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
    private static final String LICENSE_KEY = "1234-5678-9012-3-4";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LicenseServer server;
    private Activity activity;
    private final LicenseChecker checker = new LicenseChecker();
    private final List<OnyxError> errors = new CopyOnWriteArrayList<>();
    private final AtomicReference<Onyx> configured = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = new LicenseServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigPreferences remoteConfig = new ConfigPreferences();
        // The validator reads its URL from the licensingUrl value, the same way
        // LicenseRulesTest.validate sets it.
        remoteConfig.putValue(activity, "licensingUrl", server.validationUrl());
        remoteConfig.setNextUpdateTime(activity, now() + 3600);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The host part of binding: Robolectric hands the fragment the real service's binder.
        LicenseService licenseService = Robolectric.setupService(LicenseService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, LicenseService.class), licenseService.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.close();
        // Only firstStartChecksTheLicensingUrlThatTheRemoteTableNames sets this property, but it
        // is cleared after every test.
        System.clearProperty(DynamoDBMapper.TABLES_FILE_PROPERTY);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private void startSetup() {
        new OnyxConfigurationBuilder()
                .setActivity(activity)
                .setLicenseKey(LICENSE_KEY)
                .setSuccessCallback(result -> { })
                .setErrorCallback(errors::add)
                .setOnyxCallback(configured::set)
                .buildOnyxConfiguration();
    }

    @Test
    public void refusedLicenseReachesTheHostAsLicensingFailure() {
        // No past validation is stored, so setup asks the server, which refuses the key. The
        // result is one query carrying the key and a udid, the key stored, the last status invalid
        // and no onConfigured.
        startSetup();

        Await.until("an error", () -> !errors.isEmpty());
        assertEquals(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, errors.get(0).getError());
        assertEquals(activity.getString(R.string.license_is_not_valid), errors.get(0).getErrorMessage());
        assertEquals(1, server.queries().size());
        assertTrue(server.queries().get(0).startsWith("key=" + LICENSE_KEY + "&udid="));
        assertEquals(LICENSE_KEY, checker.getLicenseKey(activity));
        assertFalse(checker.isLastStatusValid(activity));
        assertNull(configured.get());
    }

    @Test
    public void firstStartChecksTheLicensingUrlThatTheRemoteTableNames() throws Exception {
        ConfigPreferences remoteConfig = new ConfigPreferences();
        // The stored URL is empty and the remote update is due now, so the only usable URL is the
        // one in the table. A single query reaching the server shows that the check waited for the
        // slow table load.
        remoteConfig.putValue(activity, "licensingUrl", "");
        remoteConfig.setNextUpdateTime(activity, 0);
        // Many unrelated items before the remoteConfig item make the load slow.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 100000; i++) {
            items.append("{\"userId\": \"device-").append(i).append("\", \"buildModels\": {}},");
        }
        items.append("{\"userId\": \"remoteConfig\", \"buildModels\": {\"all\": {\"licensingUrl\": \"")
                .append(server.validationUrl()).append("\"}}, \"licenseKeys\": {}}");
        File tables = folder.newFile("tables.json");
        Files.write(tables.toPath(), ("{\"onyxcamerarelease-mobilehub-1699835068-RemoteConfig\": [" + items + "]}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(DynamoDBMapper.TABLES_FILE_PROPERTY, tables.getPath());

        startSetup();

        Await.until("an error", () -> !errors.isEmpty());
        assertEquals(activity.getString(R.string.license_is_not_valid), errors.get(0).getErrorMessage());
        assertEquals(1, server.queries().size());
    }

    @Test
    public void offlineLicenseCheckReportsNoInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setup reports internet_not_available_for_licensing and sends no
        // query.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        startSetup();

        Await.until("an error", () -> !errors.isEmpty());
        assertEquals(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, errors.get(0).getError());
        assertEquals(activity.getString(R.string.internet_not_available_for_licensing), errors.get(0).getErrorMessage());
        assertTrue(server.queries().isEmpty());
    }

    @Test
    public void storedStillValidResultIsReusedWithoutARequest() {
        // A stored past validation lets setup reach onConfigured with no query and no error.
        PastValidation.leave(activity, LICENSE_KEY);

        startSetup();

        Await.until("onConfigured", () -> configured.get() != null);
        assertTrue(server.queries().isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void scheduledSyncValidatesOnlyCountedUses() {
        PastValidation.leave(activity, LICENSE_KEY);
        startSetup();
        Await.until("onConfigured", () -> configured.get() != null);
        JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Setup leaves a periodic job with id 0 that runs NetworkSchedulerService.
        JobInfo job = jobScheduler.getPendingJob(0);
        assertEquals(NetworkSchedulerService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        // The job runs the sync: a counted use is sent to the server, which refuses it.
        checker.setUsageCount(activity, "2");
        int nextSync = checker.getNextSyncTime(activity);
        NetworkSchedulerService service = Robolectric.setupService(NetworkSchedulerService.class);
        assertTrue(service.onStartJob(null));
        assertTrue(shadowOf(service).getIsJobFinished());
        Await.until("the sync request", () -> server.queries().size() == 1);
        assertTrue(server.queries().get(0).contains("&use_count=2&"));

        AtomicBoolean finished = new AtomicBoolean();
        // A refused sync leaves the count at "2" and does not move the next sync time.
        new NetworkJobScheduler(activity, null, params -> finished.set(true)).startSync();
        Await.until("the refused sync", finished::get);
        assertEquals("2", checker.getUsageCount(activity));
        assertEquals(nextSync, checker.getNextSyncTime(activity));

        // Without a counted use the sync reports valid at once, and moves the next sync time.
        checker.setUsageCount(activity, "0");
        checker.setNextSyncTime(activity, 0);
        finished.set(false);
        // With no counted use, finished is already true when startSync returns, so no wait is
        // needed. The next sync time moves to within 2 seconds of now, and the server still has
        // only 2 queries, so no request was made.
        new NetworkJobScheduler(activity, null, params -> finished.set(true)).startSync();
        assertTrue(finished.get());
        assertEquals(now(), checker.getNextSyncTime(activity), 2.0);
        assertEquals(2, server.queries().size());
    }

    @Test
    public void networkChangeRunsASyncOnlyWhenOnline() {
        PastValidation.leave(activity, LICENSE_KEY);
        // One counted use, so a sync has something to send.
        checker.setUsageCount(activity, "1");
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();

        // A connectivity broadcast while online starts a sync. The server refuses it, the last
        // status turns invalid and one query is recorded.
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Await.until("the refused sync", () -> !checker.isLastStatusValid(activity));
        assertEquals(1, server.queries().size());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The condition is already true, so this returns at once. The query count staying at 1
        // shows that the offline broadcast sent no request.
        Await.until("nothing", () -> true);
        assertEquals(1, server.queries().size());
    }
}
