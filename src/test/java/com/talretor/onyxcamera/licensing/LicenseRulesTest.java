/*
 * Checks LicenseChecker's rules on its stored state (usage count against a limit, next sync time,
 * last status) and the results LicenseValidator reports when the server refuses, answers with an
 * error status, answers with non-JSON, or there is no network. setUp stores a past validation for
 * a key, giving a known start: no sync required and the license active. validate writes the
 * licensingUrl, runs the validator, waits for its callback and returns the result as "valid
 * message".
 */
package com.talretor.onyxcamera.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.remoteconfig.ConfigPreferences;
import com.talretor.onyxcamera.stubs.LicenseServer;
import com.talretor.onyxcamera.testing.Await;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LicenseChecker's rules and LicenseValidator's failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {
    private Context context;
    private final LicenseChecker checker = new LicenseChecker();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PastValidation.leave(context, "1234-5678-9012-3-4");
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    @Test
    public void usageLimitRequiresASync() {
        // One counted use already reaches the limit when none is set. A sync becomes required, a
        // check is needed, and the license is no longer active.
        assertFalse(checker.isSyncRequired(context));
        assertTrue(checker.isLicenseActive(context));

        // Unset, the limit is one counted use.
        checker.incrementUsageCount(context);
        assertEquals("1", checker.getUsageCount(context));
        assertTrue(checker.isSyncRequired(context));
        assertTrue(checker.needsLicenseCheck(context));
        assertFalse(checker.isLicenseActive(context));

        // With a limit of "3", the count goes 1 → 2, which is still under the limit, and then 2 →
        // 3, which requires a sync. A sync is required once the count reaches the limit.
        checker.setMaxUsageCount(context, "3");
        checker.incrementUsageCount(context);
        assertFalse(checker.isSyncRequired(context));
        checker.incrementUsageCount(context);
        assertTrue(checker.isSyncRequired(context));

        // An empty count is seeded as no use, not counted as one.
        checker.setUsageCount(context, "");
        checker.incrementUsageCount(context);
        assertEquals("0", checker.getUsageCount(context));
    }

    @Test
    public void passedSyncTimeOrInvalidStatusNeedsACheck() {
        // A sync time one second in the past is due and needs a check, while one 60 seconds ahead
        // needs none.
        checker.setNextSyncTime(context, now() - 1);
        assertTrue(checker.isSyncDue(context));
        assertTrue(checker.needsLicenseCheck(context));

        checker.setNextSyncTime(context, now() + 60);
        assertFalse(checker.needsLicenseCheck(context));

        // "TRUE" counts as valid, so the status text is compared without regard to case. "false"
        // makes a check needed and the license inactive, and neither trial nor developer build
        // holds it active.
        checker.setLastStatus(context, "TRUE");
        assertTrue(checker.isLastStatusValid(context));
        checker.setLastStatus(context, "false");
        assertFalse(checker.isLastStatusValid(context));
        assertTrue(checker.needsLicenseCheck(context));
        assertFalse(checker.isLicenseActive(context));
        assertFalse(checker.isTrialActive(context) || checker.isDeveloperBuild(context));
    }

    @Test
    public void resetAfterSyncClearsTheCountAndMovesTheSyncTime() {
        // With an interval of "600", a reset clears the count from "4" to "0" and sets the next
        // sync to now + 600.
        new ConfigPreferences().putValue(context, "licenseSyncIntervalTimeInSeconds", "600");
        checker.setUsageCount(context, "4");

        checker.resetAfterSync(context);

        assertEquals("0", checker.getUsageCount(context));
        assertEquals(now() + 600, checker.getNextSyncTime(context), 2.0);
    }

    @Test
    public void validatorFailuresReportInvalid() throws Exception {
        // A refusal gives false with a null message and stores the last status as invalid.
        try (LicenseServer refusing = new LicenseServer()) {
            assertEquals("false null", validate(refusing.validationUrl()));
            assertFalse(checker.isLastStatusValid(context));
        }

        // The status is set to true first, so the following cases can show that they leave it
        // untouched.
        checker.setLastStatus(context, "true");
        // A 500 answer gives false with a null message even though its body says VALID, and the
        // stored status stays true.
        HttpServer failing = answering(500, "{\"data\":{\"license_status\":\"VALID\"}}");
        assertEquals("false null", validate(urlOf(failing)));
        assertTrue(checker.isLastStatusValid(context));
        failing.stop(0);

        // A 200 answer whose body is not JSON gives false with the JSONException message, and the
        // stored status still stays true.
        HttpServer garbled = answering(200, "<html>");
        assertEquals("false JSONException while doing JSONAsyncTask", validate(urlOf(garbled)));
        assertTrue(checker.isLastStatusValid(context));
        garbled.stop(0);

        // With no active network, the validator reports the internet_not_available_for_licensing
        // text for the loopback URL.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("false " + context.getString(R.string.internet_not_available_for_licensing),
                validate("http://127.0.0.1:9/unreachable?"));
    }

    /** The validator's result and message, as "valid message". */
    private String validate(String licensingUrl) {
        new ConfigPreferences().putValue(context, "licensingUrl", licensingUrl);
        AtomicReference<String> result = new AtomicReference<>();
        new LicenseValidator((valid, message) -> result.set(valid + " " + message))
                .validate(context, checker.getLicenseKey(context));
        Await.until("the validation result", () -> result.get() != null);
        return result.get();
    }

    /**
     * Binds to loopback on port 0, so the system picks a free port. Every path answers with the
     * given status and the body's exact byte length.
     */
    private static HttpServer answering(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String urlOf(HttpServer server) {
        // The URL ends in "?", as the licensing URLs in these tests do, and the port is read back
        // from the bound server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/validate?";
    }
}
