/*
 * Bundles one error's kind, message and exception; the fields are public, and Lombok's @Data also
 * adds getters, setters, equals, hashCode and toString.
 */
package com.talretor.onyxcamera.config;

import android.support.annotation.Keep;

import lombok.Data;
import lombok.Getter;

@Keep
@Data
public class OnyxError {

    @Getter
    public OnyxConfiguration.ErrorCallback.Error error;
    @Getter
    public String errorMessage;
    @Getter
    public Exception exception;

    public OnyxError(OnyxConfiguration.ErrorCallback.Error error, String errorMessage, Exception exception) {
        this.error = error;
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

}
