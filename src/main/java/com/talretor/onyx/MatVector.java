/*
 * Presents a native vector of OpenCV matrices as a java.util List of Mat, with size, get, set,
 * clear and removeRange forwarded through coreJNI on the stored pointer. Matrices cross the
 * boundary as native addresses: push_back and set pass getNativeObjAddr, and get wraps the
 * returned address in a new Mat.
 */
package com.talretor.onyx;

import java.util.AbstractList;
import java.util.Collection;

import org.opencv.core.Mat;

public class MatVector extends AbstractList<Mat> {

  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MatVector(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;

    this.swigCPtr = cPtr;
  }

  protected static long getCPtr(MatVector obj) {
    return obj == null ? 0L : obj.swigCPtr;
  }

  protected void finalize() {
    this.delete();
  }

  /**
   * Zeroing the pointer after the optional free stops a repeated delete, or a finalizer running
   * after one, from freeing twice.
   */
  public synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        coreJNI.delete_MatVector(this.swigCPtr);
      }

      this.swigCPtr = 0L;
    }
  }

  /**
   * Reserves room for the whole collection, then appends each Mat in iteration order.
   */
  MatVector(Collection<Mat> values) {
    this();
    this.reserve(values.size());
    for (Mat value : values) {
      this.push_back(value);
    }

  }

  public MatVector() {
    this(coreJNI.new_MatVector__SWIG_0(), true);
  }

  public MatVector(long n) {
    this(coreJNI.new_MatVector__SWIG_1(n), true);
  }

  public MatVector(MatVector other) {
    this(coreJNI.new_MatVector__SWIG_2(getCPtr(other), other), true);
  }

  public long capacity() {
    return coreJNI.MatVector_capacity(this.swigCPtr, this);
  }

  public void reserve(long n) {
    coreJNI.MatVector_reserve(this.swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return coreJNI.MatVector_isEmpty(this.swigCPtr, this);
  }

  public void clear() {
    coreJNI.MatVector_clear(this.swigCPtr, this);
  }


  public void push_back(Mat x) {
    // A null Mat throws NullPointerException here before anything reaches native code, because its
    // address is read first.
    coreJNI.MatVector_push_back(this.swigCPtr, this, x.getNativeObjAddr());
  }


  public Mat get(int i) {
    return new Mat(coreJNI.MatVector_get(this.swigCPtr, this, i));
  }


  @Override
  public Mat set(int i, Mat val) {
    return coreJNI.MatVector_set(this.swigCPtr, this, i, val.getNativeObjAddr());
  }

  public int size() {
    return coreJNI.MatVector_size(this.swigCPtr, this);
  }

  public void removeRange(int arg0, int arg1) {
    coreJNI.MatVector_removeRange(this.swigCPtr, this, arg0, arg1);
  }
}
