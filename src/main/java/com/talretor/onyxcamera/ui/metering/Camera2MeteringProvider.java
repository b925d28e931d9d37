/*
 * Builds Camera2 metering regions over a rectangle the size of the preview. One centered region
 * gets weight 1000 and four corner regions get 250 each. Every region spans sizeRatio of the
 * preview's width and height.
 */
package com.talretor.onyxcamera.ui.metering;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

import java.util.ArrayList;
import java.util.List;

public class Camera2MeteringProvider implements FocusArea<MeteringRectangle> {
  private double sizeRatio;
  private Rect bounds;

  public Camera2MeteringProvider(double sizeRatio, int previewWidth, int previewHeight) {
    this.sizeRatio = sizeRatio;
    bounds = new Rect(0, 0, previewWidth, previewHeight);
  }

  @TargetApi(21)
  @Override
  public List<MeteringRectangle> getAreas() {
    List<MeteringRectangle> meteringRectangleList = new ArrayList<>();
    // For 1920x1080 at ratio 0.25: left 960-240=720, right 960+240=1200.
    int left = bounds.centerX() - (int) (bounds.width() * sizeRatio) / 2;
    // For the same 1920x1080 example at 0.25, the vertical extent is 540-135=405 to 540+135=675.
    int top = bounds.centerY() - (int) (bounds.height() * sizeRatio) / 2;
    int right = bounds.centerX() + (int) (bounds.width() * sizeRatio) / 2;
    int bottom = bounds.centerY() + (int) (bounds.height() * sizeRatio) / 2;
    Rect finalRect = new Rect(left, top, right, bottom);
    // 1000 is the top of MeteringRectangle's weight range, so the center counts four times as much
    // as any corner.
    meteringRectangleList.add(new MeteringRectangle(finalRect, 1000));

    // Corner regions are measured from the edges; for 1920x1080 at 0.25, the top-left one spans 0
    // to 480 by 0 to 270.
    Rect topLeft = new Rect(0, 0, (int) (bounds.width() * sizeRatio), (int) (bounds.height() * sizeRatio));
    meteringRectangleList.add(new MeteringRectangle(topLeft, 250));

    // The left edge is cast after the subtraction, so 1920-480 gives 1440.
    Rect topRight = new Rect((int) (bounds.width() - bounds.width() * sizeRatio), 0, bounds.width(), (int) (bounds.height() * sizeRatio));
    meteringRectangleList.add(new MeteringRectangle(topRight, 250));

    Rect bottomLeft = new Rect(0, (int) (bounds.height() - bounds.height() * sizeRatio), (int) (bounds.width() * sizeRatio), bounds.height());
    meteringRectangleList.add(new MeteringRectangle(bottomLeft, 250));

    Rect bottomRight = new Rect((int) (bounds.width() - bounds.width() * sizeRatio),
        (int) (bounds.height() - bounds.height() * sizeRatio),
        bounds.width(),
        bounds.height());
    meteringRectangleList.add(new MeteringRectangle(bottomRight, 250));

    return meteringRectangleList;
  }
}
