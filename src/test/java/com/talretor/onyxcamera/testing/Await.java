/*
 * Polls a condition for up to 20 seconds. Between checks it runs every task queued on
 * Robolectric's main looper and sleeps 5 ms so background threads can post their results. A final
 * idle runs even when the condition already holds. If the condition is still false at the end, the
 * wait fails with the given description.
 */
package com.talretor.onyxcamera.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, while background threads do their part.
 */
public final class Await {

    public static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
