/*
 * Asks a remote licensing endpoint whether a license key is valid for this device and reports the
 * answer to a LicenseListener. validate sends a request with use count 0, while validateIfNeeded
 * reads the stored usage count from LicenseChecker and, when it is zero or empty, skips the
 * request and reports success with a null message. The URL is the remote-config licensing URL, or
 * a built-in default, followed by a LicenseKeyValidator query that includes the hashed device id.
 * A new thread checks connectivity and starts a ValidationTask, which stores the last status in
 * LicenseChecker and calls the listener.
 */
package com.talretor.onyxcamera.licensing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.remoteconfig.ConfigValues;
import com.talretor.onyxcamera.licensing.util.DeviceId;
import com.talretor.onyxcamera.licensing.util.LicenseKeyValidator;
import com.talretor.onyxcamera.licensing.util.LicenseStatus;
import com.talretor.onyxcamera.util.ConnectivityUtil;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseValidator {
    private LicenseListener callback;
    private Context context;

    public interface LicenseListener {
        void onLicenseResult(boolean result, String message);
    }

    public LicenseValidator(LicenseListener callback) {
        this.callback = callback;
    }

    public void validate(Context ctx, String licenseKey) {
        // Held in a field because the worker thread and ValidationTask read it later; another call
        // on the same instance replaces it.
        this.context = ctx;
        executeRequest(buildUrl(ctx, licenseKey, 0));
    }

    public void validateIfNeeded(Context ctx, String licenseKey) {
        this.context = ctx;

        LicenseChecker prefs = new LicenseChecker();
        String usageCount = prefs.getUsageCount(ctx);
        // A stored "3" sends use_count=3, while an empty value gives 0 and no request; a
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        int iUsageCount = StringUtils.isNotEmpty(usageCount) ? Integer.valueOf(usageCount) : 0;
        if (iUsageCount > 0) {
            executeRequest(buildUrl(ctx, licenseKey, iUsageCount));
        } else {
            callback.onLicenseResult(true, null);
        }
    }

    @NonNull
    private String buildUrl(Context ctx, String licenseKey, int usageCount) {
        String url = ConfigValues.getLicensingUrl(ctx);
        // The default is used only for null; an empty string from the config is kept and the query
        // is appended to it.
        if (null == url) {
            url = "https://licensing.example/api/v1/validate?";
        }
        url += LicenseKeyValidator.buildQuery(licenseKey, DeviceId.getDeviceId(ctx), usageCount, "false");
        return url;
    }

    private void executeRequest(String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When offline, the listener gets false with the no-internet string, which
                // LicenseStatusFragment shows in place of its own message.
                if (ConnectivityUtil.isOnline(context)) {
                    try {
                        // Any exception thrown while starting the task is reported as an invalid
                        // result carrying the exception's message.
                        new ValidationTask().execute(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onLicenseResult(false, e.getMessage());
                    }
                } else {
                    callback.onLicenseResult(false, context.getString(R.string.internet_not_available_for_licensing));
                }
            }
        }).start();
    }

    @SuppressLint("StaticFieldLeak")
    public class ValidationTask extends AsyncTask<String, Integer, Boolean> {
        final String dataKey = "data";
        final String statusKey = "license_status";
        private String errorMessage = null;

        /**
         * Returns true only for a successful HTTP response whose data.license_status equals VALID
         * ignoring case; for example, "valid" stores "true", which
         * LicenseChecker.isLastStatusValid reads, and "expired" stores "false". The stored status
         * changes only when a status string is read, so a failed request or a malformed body
         * leaves the previous one.
         */
        protected Boolean checkLicense(String... params) {
            // Expected response: {"data": {"license_status": ...}}
            String url = params[0];
            boolean isValid = false;

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String json = response.body().source().readUtf8();
                    if (json != null) {
                        String status = new JSONObject(json).getJSONObject(dataKey).getString(statusKey);
                        if (status != null) {

                            LicenseChecker prefs = new LicenseChecker();
                            if (LicenseStatus.VALID.toString().equalsIgnoreCase(status)) {
                                isValid = true;
                                prefs.setLastStatus(context, "true");
                            } else {
                                prefs.setLastStatus(context, "false");
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // errorMessage stays null on success and on a non-2xx response, so only these two
                // failures pass a message to the listener.
                errorMessage = "IOException while doing JSONAsyncTask";
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "JSONException while doing JSONAsyncTask";
            }

            return isValid;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return checkLicense(params);
        }

        /**
         * Called from onPostExecute, so the listener runs on the main thread with the result and
         * any errorMessage.
         */
        protected void deliverResult(Boolean result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onLicenseResult(result, errorMessage);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }
    }
}
