/*
 * Produces one legacy Camera focus area: a rectangle sizeRatio the size of defaultArea, centered
 * on it, with weight 500.
 */
package com.talretor.onyxcamera.ui.metering;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class FocusAreaByRatio implements FocusArea<Camera.Area> {
  private double sizeRatio;

  public FocusAreaByRatio(double sizeRatio) {
    this.sizeRatio = sizeRatio;
  }

  @Override
  public List<Camera.Area> getAreas() {
    List<Camera.Area> list = new ArrayList<>();
    // With ratio 0.2 this yields left -200 and right 200; the cast happens before the integer
    // halving.
    Rect rect = new Rect(defaultArea.centerX() - (int) (defaultArea.width() * sizeRatio) / 2,
        defaultArea.centerY() - (int) (defaultArea.height() * sizeRatio) / 2,
        defaultArea.centerX() + (int) (defaultArea.width() * sizeRatio) / 2,
        defaultArea.centerY() + (int) (defaultArea.height() * sizeRatio) / 2);
    // Camera.Area weights run from 1 to 1000, so 500 sits mid-range.
    list.add(new Camera.Area(rect, 500));
    return list;
  }
}
