package com.talretor.example;

import android.app.Activity;
import android.os.Bundle;

import com.talretor.onyxcamera.config.OnyxConfigurationBuilder;

import java.util.concurrent.CountDownLatch;

/**
 * A host app's part: it configures and starts Onyx, and once Onyx is configured shows the capture
 * screen and captures. Each callback prints what it receives.
 */
public class ExampleActivity extends Activity {
    /** Counts down when a result or an error has arrived. */
    public static final CountDownLatch FINISHED = new CountDownLatch(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new OnyxConfigurationBuilder()
                .setActivity(this)
                .setLicenseKey("1234-5678-9012-3-4")
                .setReturnRawImage(true)
                .setReturnWSQ(true)
                .setReturnFingerprintTemplate(true)
                .setUseOnyxLive(true)
                .setSuccessCallback(result -> {
                    System.out.println("Onyx result: NFIQ " + result.getMetrics().getNfiqMetrics().getNfiqScore()
                            + ", liveness " + result.getMetrics().getLivenessConfidence()
                            + ", WSQ " + result.getWsqData().length + " bytes");
                    FINISHED.countDown();
                })
                .setErrorCallback(error -> {
                    System.out.println("Onyx error: " + error.getError() + ": " + error.getErrorMessage());
                    FINISHED.countDown();
                })
                .setOnyxCallback(onyx -> {
                    System.out.println("Onyx configured: showing the capture screen and capturing");
                    runOnUiThread(() -> {
                        onyx.create(this);
                        onyx.capture();
                    });
                })
                .buildOnyxConfiguration();
    }
}
