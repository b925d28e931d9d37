/*
 * Java handle for a native finger object, built empty, from an OpenCV contour and image, or from
 * another finger. Every query passes the stored native pointer to coreJNI. Contour, mask, circle
 * and tip come back as OpenCV types, and getFillProperties returns a FillProperties that owns its
 * native object.
 */
package com.talretor.onyx;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * The Finger class that provides methods for accessing fingerprint image data and
 * helper functions to calculate fingerprint data from contours.
 */
public class Finger {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected Finger(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Finger obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is dropped before the native free and the pointer is zeroed after it, so repeated
   * calls and the later finalizer do nothing.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        coreJNI.delete_Finger(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Finger() {
    this(coreJNI.new_Finger__SWIG_0(), true);
  }

  public Finger(MatOfPoint finger_silhouette, Mat img) {
    // Only the native addresses of the two OpenCV matrices cross into native code, so both
    // arguments must be non-null Java objects, or getNativeObjAddr throws NullPointerException.
    this(coreJNI.new_Finger__SWIG_1(finger_silhouette.getNativeObjAddr(), img.getNativeObjAddr()), true);
  }

  public Finger(Finger rhs) {
    this(coreJNI.new_Finger__SWIG_2(Finger.getCPtr(rhs), rhs), true);
  }

  public boolean isValid() {
    return coreJNI.Finger_isValid(swigCPtr, this);
  }

  public MatOfPoint getFingerContour() {
    return MatOfPoint.fromNativeAddr(coreJNI.Finger_getFingerContour(swigCPtr, this));
  }

  public Mat getFingerMask(Size size) {
    return coreJNI.Finger_getFingerMask(swigCPtr, this, size);
  }

  public Mat getCircle() {
    return new Mat(coreJNI.Finger_getCircle(swigCPtr, this));
  }

  public Point tip() {
    return coreJNI.Finger_tip(swigCPtr, this);
  }

  public FillProperties getFillProperties(Rect region) throws Exception {
    return new FillProperties(coreJNI.Finger_getFillProperties(swigCPtr, this, region), true);
  }

}
