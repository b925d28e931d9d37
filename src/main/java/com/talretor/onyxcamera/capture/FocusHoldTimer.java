/*
 * Measures how long the fingertip has stayed inside the reticle's active region, so the capture
 * states can require a steady hold before focusing or capturing.
 */
package com.talretor.onyxcamera.capture;

import android.graphics.RectF;

import com.talretor.onyxcamera.fingertip.Fingertip;

import org.opencv.core.Point;

public class FocusHoldTimer {
    /**
     * Zero means not yet started; once set, frames inside the region keep it, so the hold counts
     * from the last frame spent outside.
     */
    private long focusStartNanos = 0;
    private long holdTimeMillis = 1000;

    // Restarts the timer on every frame where the fingertip is outside the active region.
    public synchronized void updateFocusTimer(Fingertip tip, RectF activeRegion) {
        if (isInRegion(tip, activeRegion)) {
            if (this.focusStartNanos == 0) {
                this.focusStartNanos = System.nanoTime();
            }
        } else {
            this.focusStartNanos = System.nanoTime();
        }
    }

    private boolean isInRegion(Fingertip tip, RectF region) {
        Point pos = tip.getPosition();
        return pos.x >= region.left && pos.x <= region.right && pos.y >= region.top && pos.y <= region.bottom;
    }

    public synchronized void setHoldTimeMillis(long millis) {
        this.holdTimeMillis = millis;
    }

    public synchronized boolean isHoldSatisfied() {
        return elapsedMillis() >= this.holdTimeMillis;
    }

    /**
     * Integer division truncates: 999.9 ms elapsed yields 999, which fails the default 1000 ms
     * hold.
     */
    private long elapsedMillis() {
        return (System.nanoTime() - this.focusStartNanos) / 1000000;
    }
}
