/*
 * Supplies focus areas; defaultArea spans the legacy camera's -1000..1000 coordinate space.
 */
package com.talretor.onyxcamera.ui.metering;

import android.graphics.Rect;

import java.util.List;

public interface FocusArea<T> {
  Rect defaultArea = new Rect(-1000, -1000, 1000, 1000);

  List<T> getAreas();
}
