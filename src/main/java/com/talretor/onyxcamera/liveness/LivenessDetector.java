/*
 * Sends one bitmap to a remote liveness service and reports a score through LivenessListener.
 * check stores the bitmap, then a new thread reads the URL from ConfigValues, using a fixed
 * endpoint when none is set, and starts a PredictTask. The task PNG-encodes the bitmap, POSTs it,
 * reads the liveness field from the JSON reply and passes either that score or -1 to the listener.
 * The bitmap and the last score are fields of the detector, read by whichever task runs.
 */
package com.talretor.onyxcamera.liveness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talretor.onyxcamera.config.remoteconfig.ConfigValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LivenessDetector {

    private Bitmap bitmap;

    public interface LivenessListener {
        void onResult(double liveness);
    }

    private LivenessListener callback;

    /**
     * The last parsed score; reported only for a request that succeeded.
     */
    double liveness = 0.0;

    public LivenessDetector(LivenessListener callback) {
        this.callback = callback;
    }

    /**
     * Returns at once; the score arrives later through the listener.
     */
    public void check(final Context context, Bitmap bitmap) {
        this.bitmap = bitmap;

        startPrediction(context);
    }

    private void startPrediction(final Context context) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String url = ConfigValues.getLivenessUrl(context);

                if (url == null) {
                    url = "https://liveness.vendor.example/api/dev/predict";
                }

                try {
                    new PredictTask().execute(url);
                } catch (Exception e) {
                    e.printStackTrace();

                    // -1 is reported when starting the task throws, as for network and JSON errors.
                    callback.onResult(-1);
                }
            }
        });

        t.start();
    }

    @SuppressLint("StaticFieldLeak")
    public class PredictTask extends AsyncTask<String, Void, Boolean> {

        final String name = "liveness";

        public final MediaType mediaType = MediaType.get("image/png; charset=utf-8");

        @Override
        protected Boolean doInBackground(String... urls) {
            String url = urls[0];
            OkHttpClient client = new OkHttpClient();
            Response response = null;
            boolean result = false;

            // Encoding runs on the background thread; the quality value 100 is ignored because PNG
            // is lossless.
            byte[] b = encodeBitmap();

            try {
                RequestBody body = RequestBody.create(mediaType, b);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                response = client.newCall(request).execute();

                if (response.isSuccessful()) {
                    // readUtf8 reads the whole response body into one string in memory.
                    String jsonResult = response.body().source().readUtf8();

                    if (jsonResult != null) {
                        JSONObject jsonObject = new JSONObject(jsonResult);

                        liveness = jsonObject.getDouble(name);

                        result = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

                Timber.e("IOException while doing JSONAsyncTask");
            } catch (JSONException e) {
                e.printStackTrace();

                Timber.e("JSONException while doing JSONAsyncTask");
            } finally {
                // Closing in finally releases the connection whether the body parsed or an
                // exception was caught.
                if (response != null) {
                    response.close();
                }
            }

            return result;
        }

        private byte[] encodeBitmap() {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        protected void deliverResult(Boolean result) {
            // The base AsyncTask onPostExecute does nothing, so delivery depends only on the lines
            // that follow.
            super.onPostExecute(result);

            // A failed request (no answer, an error status or no score) delivers -1.
            if (callback != null) {
                // A true result reports the score just parsed, for example 0.87, while false
                // reports -1 and ignores whatever score an earlier request left in the field.
                callback.onResult(result ? liveness : -1);
            }
        }
    }

}
