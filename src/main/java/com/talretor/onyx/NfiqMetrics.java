/*
 * Native-backed holder of an integer NFIQ score and a float MLP score, read and written through
 * coreJNI calls on the stored pointer. The public constructor creates a native object that this
 * wrapper owns.
 */
package com.talretor.onyx;

/**
 * NfiqMetrics contains the NFIQ score for a fingerprint
 * as well as the MLP score
 */
public class NfiqMetrics {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  /**
   * Passing false for cMemoryOwn leaves the native object unfreed by this wrapper; delete then
   * only clears the pointer.
   */
  protected NfiqMetrics(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NfiqMetrics obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        coreJNI.delete_NfiqMetrics(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setNfiqScore(int value) {
    coreJNI.NfiqMetrics_nfiqScore_set(swigCPtr, this, value);
  }

  public int getNfiqScore() {
    return coreJNI.NfiqMetrics_nfiqScore_get(swigCPtr, this);
  }

  public void setMlpScore(float value) {
    coreJNI.NfiqMetrics_mlpScore_set(swigCPtr, this, value);
  }

  public float getMlpScore() {
    return coreJNI.NfiqMetrics_mlpScore_get(swigCPtr, this);
  }

  public NfiqMetrics() {
    this(coreJNI.new_NfiqMetrics(), true);
  }
}
