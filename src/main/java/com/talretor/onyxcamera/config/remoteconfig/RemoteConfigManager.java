/*
 * Decides at construction whether to fetch a remote config record from DynamoDB, then either
 * starts the fetcher or runs the fallback at once. When the fetcher reports success through
 * onConfigReady, a mapper is built and a worker thread loads the record. That thread clears every
 * stored key, writes device-model, "all" and license-key overrides into ConfigPreferences, then
 * calls the fallback. On each path shown, the fallback's useDefaults marks the end of loading.
 * Each value written by storeValue also resets the next update time, the license sync time and the
 * license usage limit.
 */
package com.talretor.onyxcamera.config.remoteconfig;

import android.content.Context;
import android.os.Build;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.models.nosql.RemoteConfigDO;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.talretor.onyxcamera.aws.ConfigFetcher;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxSetupController;
import com.talretor.onyxcamera.licensing.LicenseChecker;
import com.talretor.onyxcamera.util.ConnectivityUtil;

import java.util.Map;

import timber.log.Timber;

public class RemoteConfigManager implements RemoteConfigListener {
    private ConfigFetcher fetcher;
    private Context context;
    private DynamoDBMapper mapper;
    private ConfigPreferences store = new ConfigPreferences();
    private ConfigFallback fallback;

    private OnyxConfiguration configuration;
    private OnyxSetupController.OnyxErrorListener errorListener;

    /**
     * Gets the signal that loading has ended, whether or not remote values were stored.
     */
    public interface ConfigFallback {
        void useDefaults();
    }

    /**
     * Each constant holds the preference key its value is stored under and the attribute name
     * matched, ignoring case, in remote override maps. clearAllValues and applyEntry address the
     * constants by ordinal index.
     */
    public enum ConfigKey {
        LENS_FOCUS_DISTANCE("lensFocusDistance"),
        RETICLE_SCALE_MULTIPLIER("reticleScaleMultiplier"),
        BRIGHTNESS("brightness"),
        USE_AUTOFOCUS("useAutofocus"),
        CAM2_BLACKLIST("cam2Blacklist"),
        LICENSING_URL("licensingUrl"),
        LIVENESS_URL("livenessUrl"),
        REMOTE_CONFIG_UPDATE_INTERVAL_TIME_IN_SECONDS("nextUpdateTimeInSeconds"),
        LICENSE_SYNC_INTERVAL_TIME_IN_SECONDS("licenseSyncIntervalTimeInSeconds"),
        LICENSE_MAX_USAGE_COUNT_BEFORE_SYNC("licenseMaxUsageCountBeforeSync");


        private String key;

        private ConfigKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public RemoteConfigManager(Context context, OnyxConfiguration configuration, OnyxSetupController.OnyxErrorListener listener, ConfigFallback fallback) {
        this.context = context;
        this.configuration = configuration;
        this.errorListener = listener;
        this.fallback = fallback;

        // A fetch happens only with a network connection and once the stored next-update time has
        // passed. Otherwise earlier stored values are kept and the fallback runs before the
        // constructor returns.
        if(ConnectivityUtil.isConnected(context) && store.isUpdateDue(context)) {
            fetcher = new ConfigFetcher();
            // The fetcher later reports back through onConfigReady on this manager.
            fetcher.initialize(configuration.getConfigActivity(), this);
        } else {
            applyFallback();
        }
    }

    @Override
    public void onConfigReady(boolean success) {
        // On failure no load is tried, and the fallback runs with whatever values were stored
        // before.
        if(success) {
            createMapper();
            fetchRemoteConfig();
        } else {
            Timber.e("RemoteConfig not initialized.  Proceeding for now...");
            applyFallback();
        }
    }

    private void createMapper() {
        // Credentials and AWS configuration both come from the AWSMobileClient singleton.
        AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance().getCredentialsProvider());
        mapper = DynamoDBMapper.builder()
                .dynamoDBClient(dynamoDBClient)
                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                .build();
    }

    private void fetchRemoteConfig() {
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread because the DynamoDB load is a blocking network call. A
                // failed load counts as no record found.
                RemoteConfigDO remoteConfig = null;
                try {
                    // Loads the item whose hash key is the fixed value "remoteConfig".
                    remoteConfig = mapper.load(RemoteConfigDO.class, "remoteConfig");
                } catch (RuntimeException e) {
                    Timber.e(e, "RemoteConfig not loaded.  Proceeding for now...");
                }

                if(remoteConfig != null) {
                    // Clearing first means a key missing from every matching override ends up
                    // empty instead of keeping an older value.
                    clearAllValues();

                    Map<String, Map<String, String>> override = remoteConfig.getBuildModels();
                    applyModelOverrides(override);

                    Map<String, Map<String, String>> licenseOverride = remoteConfig.getLicenseKeys();
                    // Applied after the model overrides, so a matching license key's value
                    // replaces a model value for the same config key.
                    applyLicenseOverrides(licenseOverride);
                }

                // The fallback runs whether or not the record was found, after the values are
                // stored, so it reports the end of the load (setup then checks the license).
                applyFallback();

                onRemoteConfigDone();
            }
        };
        // Starts a new thread on each call, so the fallback runs on that worker thread, not on the
        // caller's thread.
        new Thread(thread).start();
    }

    private void applyFallback() {
        fallback.useDefaults();
    }

    // Clears all stored config values
    private void clearAllValues() {
        for(int i = 0; i < ConfigKey.values().length; i++) {
            storeValue(null, i);
        }
    }

    private void applyModelOverrides(Map<String, Map<String, String>> configs) {
        for(Map.Entry<String, Map<String, String>> entry : configs.entrySet()) {
            // Substring match: an entry key "Pixel" matches a model string "Pixel 3".
            if(Build.MODEL.contains(entry.getKey())) {
                applyEntry(entry);
            }

            // An entry whose key contains "all" applies to every device. An entry that also
            // matches the model is applied twice with the same values.
            if(entry.getKey().contains("all")) {
                applyEntry(entry);
            }
        }
    }

    private void applyLicenseOverrides(Map<String, Map<String, String>> configs) {
        for(Map.Entry<String, Map<String, String>> entry : configs.entrySet()) {
            // Substring test against the configured license key, so an entry key that is a
            // fragment of the license key also matches.
            if(configuration.getLicenseKey().contains(entry.getKey())) {
                applyEntry(entry);
            }
        }
    }

    /**
     * For each attribute, stores its value under every constant whose key matches ignoring case.
     * Attributes with no matching constant are dropped.
     */
    private void applyEntry(Map.Entry<String, Map<String, String>> entry) {
        for(Map.Entry<String, String> kv : entry.getValue().entrySet()) {
            for(int j = 0; j < ConfigKey.values().length; j++) {
                if(ConfigKey.values()[j].getKey().equalsIgnoreCase(kv.getKey())) {
                    storeValue(kv, j);
                }
            }
        }
    }

    /**
     * A null kv writes the empty string; clearAllValues relies on this. After every write, the
     * timing and usage values are recomputed from ConfigValues, so the last write in a load
     * decides them.
     */
    private void storeValue(Map.Entry<String, String> kv, int j) {
        if(kv == null) {
            store.putValue(context, ConfigKey.values()[j].getKey(), "");
        } else {
            store.putValue(context, ConfigKey.values()[j].getKey(), kv.getValue());
        }

        // With now = 1000 s and an interval of 3600 s, the next update time stored is 4600.
        int currentTimeInSeconds = (int) (System.currentTimeMillis() / 1000);
        int nextUpdateInSeconds = ConfigValues.getRemoteConfigUpdateIntervalSeconds(context);
        store.setNextUpdateTime(context, currentTimeInSeconds + nextUpdateInSeconds);

        LicenseChecker licenseChecker = new LicenseChecker();
        int licenseSyncIntervalTimeInSeconds = ConfigValues.getLicenseSyncIntervalSeconds(context);
        licenseChecker.setNextSyncTime(context, currentTimeInSeconds+licenseSyncIntervalTimeInSeconds);

        String licenseMaxUsageCountBeforeSync = ConfigValues.getLicenseMaxUsageCountBeforeSync(context);
        licenseChecker.setMaxUsageCount(context, licenseMaxUsageCountBeforeSync);
    }

    private void onRemoteConfigDone() {
    }
}
