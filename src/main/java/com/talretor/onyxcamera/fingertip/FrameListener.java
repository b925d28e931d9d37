/*
 * Receives each fingertip result delivered by FrameHandler.
 */
package com.talretor.onyxcamera.fingertip;

public interface FrameListener {
    void onTipUpdated(Fingertip tip);
}
