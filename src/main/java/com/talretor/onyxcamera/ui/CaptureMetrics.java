/*
 * Holds the metrics for one capture; Lombok generates accessors, equals, hashCode, toString and
 * both constructors, and the no-argument constructor keeps these field defaults.
 */
package com.talretor.onyxcamera.ui;

import android.support.annotation.Keep;

import com.talretor.onyx.FillProperties;
import com.talretor.onyx.NfiqMetrics;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Keep
public class CaptureMetrics {
    private NfiqMetrics nfiqMetrics = new NfiqMetrics();
    private double focusQuality = 0.0;
    private FillProperties fillProperties = new FillProperties();
    private double distanceToCenter = 0.0;
    private double livenessConfidence = 0.0;
}
