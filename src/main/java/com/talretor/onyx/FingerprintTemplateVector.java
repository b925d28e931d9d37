/*
 * Presents a native vector of fingerprint templates as a java.util List. AbstractList builds
 * iteration, contains and the other read operations on the native size and get. Capacity, reserve,
 * push_back, isEmpty and clear go straight to coreJNI. Elements handed out by get are borrowed
 * views whose native storage stays with the vector.
 */
package com.talretor.onyx;

import java.util.AbstractList;
import java.util.Collection;

public class FingerprintTemplateVector extends AbstractList<FingerprintTemplate> {

  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected FingerprintTemplateVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FingerprintTemplateVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "unused"})
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        coreJNI.delete_FingerprintTemplateVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Reserves room for the whole collection first, then appends each element in iteration order
   * with push_back.
   */
  FingerprintTemplateVector(Collection<FingerprintTemplate> values) {
    this();
    reserve(values.size());
    for (java.util.Iterator<FingerprintTemplate> it = values.iterator(); it.hasNext(); ) {
      push_back((FingerprintTemplate) it.next());
    }
  }

  public FingerprintTemplateVector() {
    this(coreJNI.new_FingerprintTemplateVector__SWIG_0(), true);
  }

  public FingerprintTemplateVector(long n) {
    this(coreJNI.new_FingerprintTemplateVector__SWIG_1(n), true);
  }

  public FingerprintTemplateVector(FingerprintTemplateVector other) {
    this(coreJNI.new_FingerprintTemplateVector__SWIG_2(FingerprintTemplateVector.getCPtr(other), other), true);
  }

  public long capacity() {
    return coreJNI.FingerprintTemplateVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    coreJNI.FingerprintTemplateVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return coreJNI.FingerprintTemplateVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    coreJNI.FingerprintTemplateVector_clear(swigCPtr, this);
  }

  public void push_back(FingerprintTemplate x) {
    coreJNI.FingerprintTemplateVector_push_back(swigCPtr, this, FingerprintTemplate.getCPtr(x), x);
  }

  @SuppressWarnings({"cast", "all"})
  public FingerprintTemplate get(int i) {
    // The wrapper is created without ownership, so deleting or finalizing it only clears its
    // pointer and never frees the element inside the vector.
    return new FingerprintTemplate(coreJNI.FingerprintTemplateVector_get(swigCPtr, this, i), false);
  }

  @SuppressWarnings({"cast", "all"})
  public FingerprintTemplate set(int i, FingerprintTemplate val) {
    // Unlike get, the returned wrapper owns its native object and frees it on delete or
    // finalization.
    return new FingerprintTemplate(coreJNI.FingerprintTemplateVector_set(swigCPtr, this, i, FingerprintTemplate.getCPtr(val), val), true);
  }

  public int size() {
    return coreJNI.FingerprintTemplateVector_size(swigCPtr, this);
  }

  /**
   * Public override of AbstractList's removeRange, which AbstractList also calls from
   * subList(...).clear().
   */
  public void removeRange(int arg0, int arg1) {
    coreJNI.FingerprintTemplateVector_removeRange(swigCPtr, this, arg0, arg1);
  }

}
