/*
 * Holds the outputs of one capture: up to four bitmaps (raw, processed, enhanced and full frame),
 * WSQ bytes, a fingerprint template and capture metrics. Each of the seven fields has one plain
 * setter and one plain getter, with no checks or conversion.
 */
package com.talretor.onyxcamera.config;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyxcamera.ui.CaptureMetrics;

/**
 * This class is used for wrapping captured images with metadata.
 */
@Keep
public class OnyxResult {

    /**
     * Each field stays null until its setter is called; no getter substitutes a default.
     */
    private Bitmap rawFingerprintImage;
    private Bitmap processedFingerprintImage;
    private Bitmap enhancedFingerprintImage;
    private Bitmap fullFrameImage;
    /**
     * The setter and getter pass the same array reference, so later changes to the array by a
     * caller show in this result.
     */
    private byte[] wsqData;
    private FingerprintTemplate fingerprintTemplate;
    private CaptureMetrics metrics;

    public void setEnhancedFingerprintImage(Bitmap enhancedFingerprintImage) {
        this.enhancedFingerprintImage = enhancedFingerprintImage;
    }

    public void setFingerprintTemplate(FingerprintTemplate fingerprintTemplate) {
        this.fingerprintTemplate = fingerprintTemplate;
    }

    public void setFullFrameImage(Bitmap fullFrameImage) {
        this.fullFrameImage = fullFrameImage;
    }

    public void setMetrics(CaptureMetrics metrics) {
        this.metrics = metrics;
    }

    public void setProcessedFingerprintImage(Bitmap processedFingerprintImage) {
        this.processedFingerprintImage = processedFingerprintImage;
    }

    public void setRawFingerprintImage(Bitmap rawFingerprintImage) {
        this.rawFingerprintImage = rawFingerprintImage;
    }

    public void setWsqData(byte[] wsqData) {
        this.wsqData = wsqData;
    }

    public Bitmap getRawFingerprintImage() {
        return rawFingerprintImage;
    }

    public Bitmap getProcessedFingerprintImage() {
        return processedFingerprintImage;
    }

    public Bitmap getEnhancedFingerprintImage() {
        return enhancedFingerprintImage;
    }

    public Bitmap getFullFrameImage() {
        return fullFrameImage;
    }

    public byte[] getWsqData() {
        return wsqData;
    }

    public FingerprintTemplate getFingerprintTemplate() {
        return fingerprintTemplate;
    }

    public CaptureMetrics getMetrics() {
        return metrics;
    }
}
