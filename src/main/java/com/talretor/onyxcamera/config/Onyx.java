/*
 * Drives one capture session. doSetup validates the configuration, optionally starts a spinner
 * through the capture animation callback and hands itself to OnyxSetupController as both setup and
 * error listener. When setup succeeds the app's OnyxCallback receives this instance; create then
 * attaches an OnyxFragment over the given activity's content, and capture starts a one-shot manual
 * or auto capture in it. A success result goes to the success callback before the fragment is
 * removed, and errors go to the error callback, so the order is doSetup, create, capture.
 */
package com.talretor.onyxcamera.config;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.annotation.Keep;
import android.widget.RelativeLayout;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.ui.OnyxFragment;

import timber.log.Timber;

@Keep
public class Onyx implements OnyxSetupController.SetupListener, OnyxSetupController.OnyxErrorListener {

    private static final String ONYX_FRAGMENT_TAG = "onyxFragment";

    private OnyxConfiguration onyxConfig;
    private boolean onyxFragmentCreated;
    private OnyxFragment onyxFragment;

    protected Onyx() {
    }

    void doSetup(OnyxConfiguration onyxConfig) {
        this.onyxConfig = onyxConfig;

        // Throws before any spinner or setup starts, so a missing license key or callback fails at
        // once, with its message read from the configuration activity's string resources.
        validateOnyxConfig(onyxConfig);

        // Started after validation, before setup; onOnyxIsSetup or onOnyxError switch it off.
        if (onyxConfig.isShowSpinner()) {
            showSpinner();
        }

        OnyxSetupController setupController = new OnyxSetupController(onyxConfig, this, this);

        setupController.startSetup();
    }

    /**
     * Scans every planted Timber tree and returns false if any is a DebugTree; an empty forest
     * gives true.
     */
    private boolean timberDebugTreeNotPlanted() {
        boolean result = true;

        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof Timber.DebugTree) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks run in this order and the first null found throws, so only one missing item is
     * reported per call.
     */
    private void validateOnyxConfig(OnyxConfiguration onyxConfig) {
        if (onyxConfig.getLicenseKey() == null) {
            throw new RuntimeException(onyxConfig.getConfigActivity().getString(R.string.license_key_not_set));
        }

        if (onyxConfig.getSuccessCallback() == null) {
            throw new RuntimeException(onyxConfig.getConfigActivity().getString(R.string.successcallback_not_set));
        }

        if (onyxConfig.getErrorCallback() == null) {
            throw new RuntimeException(onyxConfig.getConfigActivity().getString(R.string.errorcallback_not_set));
        }

        if (onyxConfig.getOnyxCallback() == null) {
            throw new RuntimeException(onyxConfig.getConfigActivity().getString(R.string.onyxcallback_not_set));
        }
    }

    private void showSpinner() {
        // onOnyxError and onOnyxSuccess call stopSpinner whatever isShowSpinner says; without a
        // capture animation callback both are no-ops.
        if (onyxConfig.getCaptureAnimationCallback() != null) {
            onyxConfig.getCaptureAnimationCallback().onCapturing(true);
        }
    }

    private void stopSpinner() {
        if (onyxConfig.getCaptureAnimationCallback() != null) {
            onyxConfig.getCaptureAnimationCallback().onCapturing(false);
        }
    }

    public void create(Activity activity) {
        // The activity and this instance are kept in the shared configuration before the fragment
        // is built, and every later fragment step reads the activity back from there.
        onyxConfig.setActivityForRunningConfiguredOnyx(activity);
        onyxConfig.setConfiguredOnyx(this);

        createOnyxFragment();
        addOnyxFragmentToLayout();
    }

    private void createOnyxFragment() {
        OnyxFragmentBuilder onyxFragmentBuilder = new OnyxFragmentBuilder(onyxConfig);
        onyxFragment = onyxFragmentBuilder.prepareOnyxFragment();
    }

    private void addOnyxFragmentToLayout() {
        // The view and fragment work is posted to the UI thread, so create may be called from any
        // thread, and the fragment may not yet be attached when create returns.
        onyxConfig.getActivityForRunningConfiguredOnyx().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                // Inflates a container that holds fragment_container and lays it over the
                // activity's existing content, filling it in both directions.
                onyxConfig.getActivityForRunningConfiguredOnyx().addContentView(onyxConfig.getActivityForRunningConfiguredOnyx()
                        .getLayoutInflater().inflate(R.layout.fragment_container, null), relativeLayoutParams);

                FragmentTransaction transaction = onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, onyxFragment, ONYX_FRAGMENT_TAG);
                transaction.commit();
                // Pending transactions run at once, so the fragment is attached before
                // onyxFragmentCreated turns true and capture may proceed.
                onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().executePendingTransactions();
                onyxFragmentCreated = true;
            }
        });
    }

    private void removeOnyxFragmentAndClearStack() {
        FragmentManager fm = onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager();
        // The count is read once before popping, so the loop pops exactly the entries that
        // existed; each popBackStackImmediate finishes before the next.
        int fmStackCount = fm.getBackStackEntryCount();

        if (fmStackCount > 0) {
            for (int i = 0; i < fmStackCount; i++) {
                fm.popBackStackImmediate();
            }
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(onyxFragment);
        transaction.commit();
        onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().executePendingTransactions();
    }

    public void capture() {
        // Capture needs both the built fragment and the finished UI-thread attachment; a call
        // before that reports a configuration failure instead of throwing.
        if (onyxFragment != null && onyxFragmentCreated) {
            if (onyxConfig.isManualCapture()) {
                onyxFragment.startOneShotManualCapture();
            } else {
                onyxFragment.startOneShotAutoCapture();
            }
        } else {
            onOnyxError(OnyxConfiguration.ErrorCallback.Error.ONYX_CONFIGURATION_FAILURE, onyxConfig.getConfigActivity().getString(R.string.call_onyx_create_first), null);
        }
    }


    @Override
    public void onOnyxIsSetup(boolean isSetup) {
        // The spinner is stopped only when it was started; when isSetup is false nothing else
        // happens here.
        if (onyxConfig.isShowSpinner()) {
            stopSpinner();
        }

        if (isSetup) {
            onyxConfig.getOnyxCallback().onConfigured(this);
        }
    }

    @Override
    public void onOnyxError(OnyxConfiguration.ErrorCallback.Error error, String errorMessage, Exception exception) {
        stopSpinner();

        // The error kind, message and possibly null exception reach the app wrapped in one
        // OnyxError.
        onyxConfig.getErrorCallback().onError(new OnyxError(error, errorMessage, exception));
    }

    public void onOnyxSuccess(OnyxResult onyxResult) {
        stopSpinner();

        onyxConfig.getSuccessCallback().onSuccess(onyxResult);
        // The app receives the result before the fragment is removed and the back stack cleared.
        removeOnyxFragmentAndClearStack();
    }

    public OnyxConfiguration getOnyxConfig() {
        return onyxConfig;
    }
}
