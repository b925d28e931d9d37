/*
 * Shows or hides a two-part spinner over an Activity's content as capture starts and stops. The
 * returned callback passes each capturing flag to runOnUiThread, which posts the view work to the
 * UI thread. There, a single overlay is found or attached and raised. Then the inner spinner is
 * toggled, and the outer one also starts or clears an endless rotation.
 */
package com.talretor.onyxcamera.util;

import android.app.Activity;
import android.support.annotation.Keep;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.ui.OnyxFragment;

@Keep
public class CaptureAnimationCallbackUtil {
    /**
     * Each call builds a new callback bound to the given activity.
     */
    public OnyxFragment.CaptureAnimationCallback createCaptureAnimationCallback(
            final Activity activity) {
        return new OnyxFragment.CaptureAnimationCallback() {
            @Override
            public void onCapturing(boolean capturing) {
                runOnUiThread(activity, capturing);
            }
        };
    }

    private void runOnUiThread(final Activity activity, final boolean capturing) {
        // A null activity makes the update a no-op instead of failing on the lookup below.
        if (activity == null) {
            return;
        }
        // Activity.runOnUiThread runs the Runnable at once when already on the UI thread and
        // otherwise posts it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout contentLayout = (FrameLayout)
                        activity.findViewById(android.R.id.content);
                // The first call attaches a fragment_container to the content frame; later calls
                // find it again by its tag, so lookups below touch that one.
                View container = contentLayout.findViewWithTag(R.layout.fragment_container);
                if (container == null) {
                    container = View.inflate(activity, R.layout.fragment_container, null);
                    container.setTag(R.layout.fragment_container);
                    contentLayout.addView(container);
                }
                // Raising the overlay keeps the spinner drawn above content views added after it.
                container.bringToFront();

                // A missing spinner view is skipped rather than failing.
                View innerSpinner = container.findViewById(R.id.base_layout_spinner_inner);
                if (innerSpinner != null) {
                    if (capturing) {
                        innerSpinner.setVisibility(View.VISIBLE);
                    } else {
                        innerSpinner.setVisibility(View.GONE);
                    }
                }

                View outerSpinner = container.findViewById(R.id.base_layout_spinner_outer);
                if (outerSpinner != null) {
                    if (capturing) {
                        outerSpinner.setVisibility(View.VISIBLE);
                        // A fresh rotation is loaded and started on every true call.
                        Animation animation =
                                AnimationUtils.loadAnimation(activity, R.anim.rotate_infinite);
                        outerSpinner.startAnimation(animation);
                    } else {
                        outerSpinner.setVisibility(View.GONE);
                        // Hiding alone would leave the rotation attached, so it is cleared as
                        // well.
                        outerSpinner.clearAnimation();
                    }
                }
            }
        });
    }
}
