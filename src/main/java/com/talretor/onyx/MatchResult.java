/*
 * Native-backed pair of an integer index and a float score, set at construction or through the
 * setters, each forwarding to coreJNI on the stored pointer. Both public constructors create a
 * native object that this wrapper owns and frees on delete or finalization.
 */
package com.talretor.onyx;

public class MatchResult {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MatchResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MatchResult obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Repeated calls do nothing because the pointer is zeroed after the first one.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        coreJNI.delete_MatchResult(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setIndex(int value) {
    coreJNI.MatchResult_index_set(swigCPtr, this, value);
  }

  public int getIndex() {
    return coreJNI.MatchResult_index_get(swigCPtr, this);
  }

  public void setScore(float value) {
    coreJNI.MatchResult_score_set(swigCPtr, this, value);
  }

  public float getScore() {
    return coreJNI.MatchResult_score_get(swigCPtr, this);
  }

  public MatchResult() {
    this(coreJNI.new_MatchResult__SWIG_0(), true);
  }

  public MatchResult(int id, float score) {
    this(coreJNI.new_MatchResult__SWIG_1(id, score), true);
  }
}
