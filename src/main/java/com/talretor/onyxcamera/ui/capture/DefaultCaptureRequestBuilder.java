/*
 * Fills a camera2 CaptureRequest.Builder with white balance, exposure, flash, focus, exposure
 * compensation, edge and metering-region settings. The values come from camera characteristics and
 * remote config. Instances come from the Lombok builder, through newBuilder() and set-prefixed
 * methods. The request builder must be supplied through setCaptureRequestBuilder before
 * buildRequest runs. buildRequest changes that same builder and returns it, so the caller still
 * builds the final request from it.
 */
package com.talretor.onyxcamera.ui.capture;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Range;
import android.util.Rational;

import com.talretor.onyxcamera.config.remoteconfig.ConfigValues;

import java.util.List;

import lombok.Builder;

@RequiresApi(21)
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class DefaultCaptureRequestBuilder implements CaptureSettings {

  public Activity activity;
  public CameraCharacteristics characteristics;
  public List<MeteringRectangle> afMeteringRectList;
  public List<MeteringRectangle> aeMeteringRectList;
  /**
   * Written unchanged into FLASH_MODE on every build.
   */
  public int flashMode;
  /**
   * Never reset, so repeated buildRequest calls apply their settings again to the same builder.
   */
  private CaptureRequest.Builder captureRequestBuilder;
  private CaptureResult captureResult;
  private double compensationStep;
  private Integer minCompensationRange;
  private Integer maxCompensationRange;
  private double targetCompensationSteps;
  private RggbChannelVector mAutoColorCorrectionGains;

  @Override
  public void setCaptureRequestBuilder(CaptureRequest.Builder captureRequestBuilder) {
    this.captureRequestBuilder = captureRequestBuilder;
  }

  @Override
  public CaptureRequest.Builder buildRequest() {
    // Auto white balance, auto exposure and the flash mode are set first, whatever the device
    // supports.
    captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
    // Order matters: the compensation range must be loaded before applyExposureCompensation reads
    // its lower and upper bounds.
    applyAutoFocus();
    applyFocusDistance(captureRequestBuilder);
    loadCompensationRange();
    applyExposureCompensation();
    // High-quality edge mode is set only when the device lists it; otherwise EDGE_MODE keeps
    // whatever the builder already held.
    int edgeAvailableModes[] = characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
    if (edgeAvailableModes != null) {
      for (int i = 0; i < edgeAvailableModes.length; i++) {
        if (edgeAvailableModes[i] == CameraMetadata.EDGE_MODE_HIGH_QUALITY) {
          captureRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
        }
      }
    }
    // When the device allows at least four AWB regions, the AE rectangles are used as both the AE
    // and the AWB regions.
    Integer maxAwbRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
    if (maxAwbRegions >= 4) {
      // The request keys take arrays, so the list is copied element by element.
      MeteringRectangle[] aawbMeteringOutputList = new MeteringRectangle[aeMeteringRectList.size()];
      for (int i = 0; i < aeMeteringRectList.size(); i++) {
        aawbMeteringOutputList[i] = aeMeteringRectList.get(i);
      }
      captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, aawbMeteringOutputList);
      captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, aawbMeteringOutputList);
    }
    return captureRequestBuilder;
  }

  @Override
  public void setAeMeteringRects(List aeMeteringRects) {
    this.aeMeteringRectList = aeMeteringRects;
  }

  @Override
  public void setAfMeteringRects(List afMeteringRects) {
    this.afMeteringRectList = afMeteringRects;
  }

  /**
   * Uses continuous-picture autofocus when remote config enables it or the device model string
   * matches, and adds AF regions only if the device supports at least one. Otherwise autofocus is
   * off, so camera2 uses the LENS_FOCUS_DISTANCE set next.
   */
  private void applyAutoFocus() {
    if (ConfigValues.isUseAutofocus(activity) || Build.MODEL.contains("Pixel 2")) {
      captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      Integer maxAfRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
      if (maxAfRegions > 0) {
        MeteringRectangle afMeteringOutputList[] = new MeteringRectangle[afMeteringRectList.size()];
        for (int i = 0; i < afMeteringRectList.size(); i++) {
          afMeteringOutputList[i] = afMeteringRectList.get(i);
        }
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afMeteringOutputList);
      }
    } else {
      captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
    }
  }

  /**
   * A configured distance of 0 falls back to the lens's minimum focus distance, which is its
   * closest focus.
   */
  private void applyFocusDistance(CaptureRequest.Builder captureBuilder) {
    float focusDistanceFromRemoteConfig = ConfigValues.getLensFocusDistance(activity);
    if (focusDistanceFromRemoteConfig == 0) {
      focusDistanceFromRemoteConfig =
          characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    }
    captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistanceFromRemoteConfig);
  }

  /**
   * A missing step or range leaves the earlier field values as they were.
   */
  private void loadCompensationRange() {
    Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    if (step != null) {
      compensationStep = step.doubleValue();
    }
    Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    if (range != null) {
      minCompensationRange = range.getLower();
      maxCompensationRange = range.getUpper();
    }
  }

  @Override
  public void setCaptureResult(CaptureResult captureResult) {
    this.captureResult = captureResult;
  }

  /**
   * A brightness of -1 sets no compensation. Any other value is a percentage mapped linearly onto
   * the range: with a range of -12..12 and a value of 75, -12 + 24 * 0.75 = 6, and the cast
   * truncates toward zero.
   */
  private void applyExposureCompensation() {
    int brightnessPercent = 0;
    if (ConfigValues.getBrightness(activity) != -1) {
      brightnessPercent = (int) (minCompensationRange + (maxCompensationRange - minCompensationRange) * (ConfigValues.getBrightness(activity) / 100f));
      captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, brightnessPercent);
      logBrightnessPercent(brightnessPercent);
    }
  }

  /**
   * The message goes through log, which discards it.
   */
  private void logBrightnessPercent(int brightnessPercent) {
    String TAG = "brightnessPercent";
    log(TAG + " = " + String.valueOf(brightnessPercent));
  }

  private void log(String s) {
    // Logging is disabled
  }
}
