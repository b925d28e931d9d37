/*
 * Checked exception with no message or cause, so callers can tell it apart only by its type.
 */
package com.talretor.onyxcamera.ui;

public class OnyxException extends Exception {

    public OnyxException() {
        super();
    }
}
