/*
 * Passes each Fingertip posted by FingertipTracker to every registered listener, on the thread
 * whose Looper the handler was created on.
 */
package com.talretor.onyxcamera.fingertip;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class FrameHandler extends Handler {

    private ArrayList<FrameListener> listeners = new ArrayList<>();


    public FrameHandler() {
        super();
    }


    public void addListener(FrameListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }


    @Override
    public void handleMessage(Message msg) {
        if(!listeners.isEmpty()) {
            for (FrameListener listener : listeners) {
                // Every listener gets the same Fingertip instance.
                listener.onTipUpdated((Fingertip) msg.obj);
            }
        }
    }

}
