/*
 * Runs the SDK's setup steps (loading configuration, getting camera permission and checking the
 * license) and tells the SetupListener once all of them have succeeded. startSetup runs a
 * SetupTask whose background step starts the config load and the permission check. Each step
 * finishes through a callback (useDefaults, onPermissionsReady, onLicenseResult) that sets a flag
 * and calls notifyIfReady. The license check starts only after the configuration has loaded, and
 * only for a well-formed key. Failures go to the error listener instead, and helper fragments
 * added to the activity carry the task as their callback and are removed when their step ends.
 */
package com.talretor.onyxcamera.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigManager;
import com.talretor.onyxcamera.licensing.LicenseChecker;
import com.talretor.onyxcamera.licensing.LicenseStatusFragment;
import com.talretor.onyxcamera.licensing.util.LicenseKeyValidator;
import com.talretor.onyxcamera.licensing.scheduling.NetworkJobFragment;
import com.talretor.onyxcamera.ui.util.PermissionChecker;

import timber.log.Timber;

/**
 * The OnyxSetupController handles all of our setup-related operations:
 * - Licensing, license checking
 * - Permissions, permission checking
 * - Configurations, config loading
 * <p>
 * Triggering the startSetup method begins an asynchronous task which carries out these operations.
 * Once all of them have completed, the task notifies the setupListener.
 */
public class OnyxSetupController {

    /**
     * Written by the step callbacks and read by notifyIfReady; volatile, so a write made on one
     * thread is seen by a read on another.
     */
    private volatile boolean configLoaded = false;
    private volatile boolean permissionsGranted = false;
    /**
     * Static, so once any task records a license result it stays set for every controller in the
     * process, while the two flags above start false for each new controller.
     */
    private static volatile boolean licenseChecked = false;
    /**
     * Static and replaced by each new controller, so every task reports to the listener of the
     * controller built last.
     */
    private static OnyxErrorListener errorListener;
    private Activity activity;
    private Fragment licenseFragment;
    private Fragment networkFragment;
    private Fragment permissionsFragment;
    private SetupListener setupListener;
    private OnyxConfiguration onyxConfig;

    OnyxSetupController(OnyxConfiguration onyxConfig, SetupListener setupListener, OnyxErrorListener errorListener) {
        this.activity = onyxConfig.getConfigActivity();
        this.onyxConfig = onyxConfig;
        this.setupListener = setupListener;
        OnyxSetupController.errorListener = errorListener;
    }

    /**
     * get() waits only until doInBackground returns, which covers starting the steps; config,
     * permission and license results arrive later through callbacks. Any exception thrown while
     * waiting, interruption included, is reported as LICENSING_FAILURE.
     */
    void startSetup() {
        SetupTask setupTask = new SetupTask();
        try {
            setupTask.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
            errorListener.onOnyxError(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, e.getMessage(), e);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SetupTask extends AsyncTask implements Parcelable, RemoteConfigManager.ConfigFallback,
            PermissionsFragment.PermissionsCallback, LicenseStatusFragment.LicenseStatusListener,
            NetworkJobFragment.NetworkCallback {

        public SetupTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runSetupSteps(params);
        }

        /**
         * A step whose flag is already set is skipped, so running again repeats only the steps
         * that have not finished.
         */
        protected Void runSetupSteps(Object... params) {
            if (!configLoaded) {
                loadConfig();
            }
            if (!permissionsGranted) {
                checkPermissions();
            }
            // A malformed key is reported at once and the license check is skipped, so
            // licenseValid stays false and onOnyxIsSetup is never called. A well-formed key is
            // checked once the configuration has loaded (useDefaults).
            if (!LicenseKeyValidator.isValidKey(onyxConfig.getLicenseKey())) {
                errorListener.onOnyxError(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE,
                        activity.getString(R.string.license_key_malformed), null);
            }
            // The network fragment is added only from Lollipop up, and onNetworkAvailable removes
            // it again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                addNetworkConnectivityFragment();
            }
            return null;
        }
        private void addNetworkConnectivityFragment(){
            networkFragment = NetworkJobFragment.newInstance(this);
            activity.getFragmentManager().beginTransaction()
                    .add(networkFragment, "NetworkConnectivityFragment")
                    .commitAllowingStateLoss();
        }
        @Override
        public void onNetworkAvailable(){
            activity.getFragmentManager().beginTransaction().remove(networkFragment).commitAllowingStateLoss();
        }

        /**
         * Set only by onLicenseResult, so notifyIfReady cannot fire before this task has its own
         * license result, even when the static licenseChecked is already true.
         */
        private boolean licenseValid;
        private void loadConfig() {
            // The manager is given this task as its fallback; completion is reported through
            // useDefaults.
            new RemoteConfigManager(onyxConfig.getConfigActivity().getApplicationContext(), onyxConfig, errorListener, this);
        }

        @Override
        public void useDefaults() {
            // On the first call licenseValid is still false, because only checkLicense below leads
            // to onLicenseResult; the ready notice therefore comes from onLicenseResult.
            configLoaded = true;
            notifyIfReady();
            // The license check reads the licensing URL that the load has just stored.
            if (LicenseKeyValidator.isValidKey(onyxConfig.getLicenseKey())) {
                checkLicense();
            }
        }

        private void checkPermissions() {
            // Below Marshmallow the step completes at once; otherwise a PermissionsFragment asks
            // for the permission and calls onPermissionsReady later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || new PermissionChecker().hasCameraPermission(activity)) {
                onPermissionsReady();
            } else {
                permissionsFragment = PermissionsFragment.newInstance(this);
                activity.getFragmentManager().beginTransaction()
                        .add(permissionsFragment, "PermissionsFragment")
                        .commit();
            }
        }

        @Override
        public void onPermissionsReady() {
            permissionsGranted = true;
            // Null when the permission was already held, so there is no fragment to remove then.
            if (permissionsFragment != null) {
                activity.getFragmentManager().beginTransaction()
                        .remove(permissionsFragment)
                        .commit();
            }
            notifyIfReady();
        }

        private void checkLicense() {
            LicenseChecker licenseChecker = new LicenseChecker();
            // A stored key equal to the configured one is reused unless a new check is needed
            if (!licenseChecker.needsLicenseCheck(activity) &&
                    onyxConfig.getLicenseKey().equalsIgnoreCase(licenseChecker.getLicenseKey(activity))) {
                // The reuse path reports success directly with an empty path and adds no fragment.
                onLicenseResult(true, "");
            } else {
                licenseFragment = LicenseStatusFragment.newInstance(this);
                // The configured key is stored before the fragment is added, so a later run's
                // reuse check compares against this key.
                licenseChecker.setLicenseKey(activity, onyxConfig.getLicenseKey());
                activity.getFragmentManager().beginTransaction()
                        .add(licenseFragment, "LicenseStatusFragment")
                        .commitAllowingStateLoss();
            }
        }

        @Override
        public void onLicenseResult(boolean valid, String path){
            // path becomes the error message when the license is invalid; it is not used for a
            // valid result.
            licenseValid = valid;
            licenseChecked = true;
            if(!valid)
                errorListener.onOnyxError(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, path, null);

            // licenseFragment stays null on the reuse path, so only a fragment that was added gets
            // removed.
            if (licenseFragment != null && activity != null) {
                activity.getFragmentManager().beginTransaction()
                        .remove(licenseFragment).commitAllowingStateLoss();

            }
            notifyIfReady();
        }

        private synchronized void notifyIfReady() {
            // Whichever step finishes last sends the notice. Example: permission granted, then
            // config loaded, then license valid; only onLicenseResult's call sees all four flags
            // true.
            if (licenseValid && licenseChecked && configLoaded && permissionsGranted) {
                setupListener.onOnyxIsSetup(true);
            }
        }

        /*
         * Parcelable methods follow under this line. The task is handed to fragments as their callback.
         */

        public final Parcelable.Creator<SetupTask> CREATOR = new Parcelable.Creator<SetupTask>() {

            // writeToParcel and the parcel constructor carry a single int, parcelValue, in the
            // same order, so a task rebuilt from a parcel holds none of the setup state of the
            // task that was written.
            @Override
            public SetupTask createFromParcel(Parcel source) {
                return new SetupTask(source);
            }

            @Override
            public SetupTask[] newArray(int size) {
                return new SetupTask[size];
            }
        };
        private int parcelValue;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(parcelValue);
        }

        private SetupTask(Parcel in) {
            parcelValue = in.readInt();
        }
    }

    /**
     * notifyIfReady, the only caller here, always passes true.
     */
    interface SetupListener {
        void onOnyxIsSetup(boolean ready);
    }

    /**
     * exception is null for a malformed key and for an invalid license result.
     */
    public interface OnyxErrorListener {
        void onOnyxError(OnyxConfiguration.ErrorCallback.Error error, String errorMessage, Exception exception);
    }
}
