/*
 * Receives whether a requested autofocus pass succeeded or failed.
 */
package com.talretor.onyxcamera.capture;

public interface FocusResultListener {
    void onFocusResult(boolean success);
}
