/*
 * Feeds RemoteConfigManager a table file named by DynamoDBMapper's tables-file system property,
 * then checks what ends up in ConfigPreferences, ConfigValues and the license preferences, and
 * that the fallback runs. setUp writes TABLES into a temporary file and sets the property, and
 * tearDown clears it so later tests read no stale table. fallbacks counts the fallback calls, and
 * tests either wait on it or check it at once when the fallback is expected to run during
 * construction.
 */
package com.talretor.onyxcamera.config.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.licensing.LicenseChecker;
import com.talretor.onyxcamera.testing.Await;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {
    /**
     * One remoteConfig item. The test expects the "all" and "robolectric" buildModels entries to
     * apply, so brightness is 70 rather than the SM-G900 value of 10. It also expects the
     * "1234-5678" licenseKeys entry to apply for the configured key, while the "9999" entry's
     * useAutofocus does not, so that value stays false.
     */
    private static final String TABLES = "{\"onyxcamerarelease-mobilehub-1699835068-RemoteConfig\": [{"
            + "\"userId\": \"remoteConfig\","
            + "\"buildModels\": {"
            + "  \"all\": {\"reticleScaleMultiplier\": \"1.5\", \"NextUpdateTimeInSeconds\": \"600\", \"unknownKey\": \"x\"},"
            + "  \"robolectric\": {\"brightness\": \"70\"},"
            + "  \"SM-G900\": {\"brightness\": \"10\"}},"
            + "\"licenseKeys\": {"
            + "  \"1234-5678\": {\"licensingUrl\": \"http://127.0.0.1:9/validate?\", \"licenseMaxUsageCountBeforeSync\": \"3\","
            + "                \"licenseSyncIntervalTimeInSeconds\": \"3600\"},"
            + "  \"9999\": {\"useAutofocus\": \"true\"}}}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private OnyxConfiguration configuration;
    private final ConfigPreferences store = new ConfigPreferences();
    private final AtomicInteger fallbacks = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        context = activity.getApplicationContext();
        configuration = new OnyxConfiguration();
        configuration.setConfigActivity(activity);
        configuration.setLicenseKey("1234-5678-9012-3-4");
        File tables = folder.newFile("tables.json");
        Files.write(tables.toPath(), TABLES.getBytes(StandardCharsets.UTF_8));
        System.setProperty(DynamoDBMapper.TABLES_FILE_PROPERTY, tables.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty(DynamoDBMapper.TABLES_FILE_PROPERTY);
    }

    private void startManager() {
        // The constructor starts the work by itself. The last argument counts each time the
        // fallback runs.
        new RemoteConfigManager(context, configuration, null, fallbacks::incrementAndGet);
    }

    @Test
    public void tableOverridesComeBackFromConfigValues() {
        // Stored as true before the load, yet expected to read false afterwards, so this earlier
        // value does not survive a loaded table.
        store.putValue(context, "cam2Blacklist", "true");
        int now = (int) (System.currentTimeMillis() / 1000);

        startManager();

        Await.until("the fallback", () -> fallbacks.get() == 1);
        assertEquals(1.5f, ConfigValues.getReticleScaleMultiplier(context), 0);
        assertEquals(70, ConfigValues.getBrightness(context));
        assertEquals("http://127.0.0.1:9/validate?", ConfigValues.getLicensingUrl(context));
        assertEquals("3", ConfigValues.getLicenseMaxUsageCountBeforeSync(context));
        assertFalse(ConfigValues.isUseAutofocus(context));
        assertFalse(ConfigValues.isCam2Blacklist(context));
        // NextUpdateTimeInSeconds of 600 gives a next update time of now + 600.
        // licenseSyncIntervalTimeInSeconds of 3600 gives a next sync time of now + 3600. The delta
        // of 2 allows for seconds that pass while the test runs.
        assertEquals(now + 600, store.getNextUpdateTime(context), 2.0);
        assertEquals(now + 3600, new LicenseChecker().getNextSyncTime(context), 2.0);
        // licenseMaxUsageCountBeforeSync is also copied into the license preference file under
        // this key.
        assertEquals("3", context.getSharedPreferences("shared_prefs_license", Context.MODE_PRIVATE)
                .getString("pref_license_max_usage_count_before_sync_required", null));
    }

    @Test
    public void failedLoadStillRunsTheFallback() throws Exception {
        // Overwrites the table file with text that is not JSON. The load fails, but the fallback
        // is still expected to run once.
        Files.write(new File(System.getProperty(DynamoDBMapper.TABLES_FILE_PROPERTY)).toPath(),
                "not a table".getBytes(StandardCharsets.UTF_8));

        startManager();

        Await.until("the fallback", () -> fallbacks.get() == 1);
    }

    @Test
    public void notDueOrOfflineRunsOnlyTheFallback() {
        store.putValue(context, "reticleScaleMultiplier", "2.0");
        // The next update is an hour away, so no load is due. The fallback count is checked with
        // no wait, which means it ran during construction.
        store.setNextUpdateTime(context, (int) (System.currentTimeMillis() / 1000) + 3600);

        startManager();
        assertEquals(1, fallbacks.get());

        // The update is now due, but there is no active network, so the fallback again runs during
        // construction. The stored reticle value is kept and the update stays due.
        store.setNextUpdateTime(context, 0);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        startManager();
        assertEquals(2, fallbacks.get());

        assertEquals(2.0f, ConfigValues.getReticleScaleMultiplier(context), 0);
        assertTrue(store.isUpdateDue(context));
    }
}
