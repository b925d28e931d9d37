/*
 * Wraps a native object that holds two doubles, a height ratio and an overlap ratio. Each value is
 * read and written through coreJNI calls on the stored pointer, and the native object is freed on
 * delete or finalization only when this wrapper owns it.
 */
package com.talretor.onyx;

public class FillProperties {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected FillProperties(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FillProperties obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * The ownership flag is cleared before the native free and the pointer is zeroed afterwards, so
   * a second call does nothing, including the finalizer running after an explicit delete.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        coreJNI.delete_FillProperties(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setHeightRatio(double value) {
    coreJNI.FillProperties_heightRatio_set(swigCPtr, this, value);
  }

  public double getHeightRatio() {
    return coreJNI.FillProperties_heightRatio_get(swigCPtr, this);
  }

  public void setOverlapRatio(double value) {
    coreJNI.FillProperties_overlapRatio_set(swigCPtr, this, value);
  }

  public double getOverlapRatio() {
    return coreJNI.FillProperties_overlapRatio_get(swigCPtr, this);
  }

  public FillProperties() {
    this(coreJNI.new_FillProperties(), true);
  }
}
