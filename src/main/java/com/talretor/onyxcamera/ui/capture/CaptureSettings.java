/*
 * Sets out how camera2 request settings are filled: the request builder, the latest capture result
 * and the AE and AF metering rectangles are supplied, then buildRequest applies them.
 */
package com.talretor.onyxcamera.ui.capture;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import java.util.List;

public interface CaptureSettings {
  CaptureRequest.Builder buildRequest();
  void setCaptureRequestBuilder(CaptureRequest.Builder captureRequestBuilder);
  void setCaptureResult(CaptureResult captureResult);
  void setAeMeteringRects(List list);
  void setAfMeteringRects(List list);
}
