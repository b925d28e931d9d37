/*
 * Exposes the native fingerprint library to Java as static methods; each method other than
 * initOnyx forwards its arguments to one coreJNI entry point and wraps what comes back. OpenCV
 * Mats cross as the long from getNativeObjAddr, so native code works on the caller's own matrices.
 * Wrapper objects cross as the pointer from getCPtr together with the object itself. Returned
 * pointers become MatVector, NfiqMetrics, MatchResult, Finger or FingerprintTemplate objects.
 * initOnyx must succeed first, since every other method calls a native method.
 */
package com.talretor.onyx;

import org.opencv.core.Mat;
import org.opencv.core.Size;

public class core {

  /**
   * The matToWsq overloads differ only in how many trailing arguments they pass, and each calls
   * its own __SWIG_n entry point, so the values used for an omitted ppi, bitRate or scale factor
   * are chosen on the native side. A null image throws NullPointerException here, before any
   * native code runs.
   */
  public static byte[] matToWsq(Mat image, String ppi, int bitRate, float wsqBitRateScaleFactor) {
    return coreJNI.matToWsq__SWIG_0(image.getNativeObjAddr(), ppi, bitRate, wsqBitRateScaleFactor);
  }

  public static byte[] matToWsq(Mat image, String ppi, int bitRate) {
    return coreJNI.matToWsq__SWIG_1(image.getNativeObjAddr(), ppi, bitRate);
  }

  public static byte[] matToWsq(Mat image, String ppi) {
    return coreJNI.matToWsq__SWIG_2(image.getNativeObjAddr(), ppi);
  }

  public static byte[] matToWsq(Mat image) {
    return coreJNI.matToWsq__SWIG_3(image.getNativeObjAddr());
  }

  /**
   * This call passes no pointer and returns a Java Mat built by native code. arr goes through as
   * the same Java array, so anything the native side writes into it is visible to the caller
   * afterwards.
   */
  public static Mat wsqToMat(byte[] buf, int[] arr) {
    return coreJNI.wsqToMat(buf, arr);
  }

  public static MatVector pyramidImage(Mat image, double[] scaleFactors) {
    // The pointer is wrapped with true as the second constructor argument. The NfiqMetrics,
    // MatchResult and Finger results get the same flag.
    return new MatVector(coreJNI.pyramidImage(image.getNativeObjAddr(), scaleFactors), true);
  }

  public static NfiqMetrics computeNfiq(Mat image, int dpi, int maxEntropyBlocks) {
    return new NfiqMetrics(coreJNI.computeNfiq__SWIG_0(image.getNativeObjAddr(), dpi, maxEntropyBlocks), true);
  }

  public static NfiqMetrics computeNfiq(Mat image, int dpi) {
    return new NfiqMetrics(coreJNI.computeNfiq__SWIG_1(image.getNativeObjAddr(), dpi), true);
  }

  public static NfiqMetrics computeNfiq(Mat image) {
    return new NfiqMetrics(coreJNI.computeNfiq__SWIG_2(image.getNativeObjAddr()), true);
  }

  /**
   * The JVM maps the short name to the platform file name, for example libonyx-java-jni.so on
   * Linux, and searches java.library.path. On failure the method only prints the stack trace and
   * returns false, and any later native call then throws UnsatisfiedLinkError.
   */
  public static boolean initOnyx() {
    try {
      System.loadLibrary("onyx-java-jni");
      return true;
    } catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Both Mats go over by native address, so native code can write enhancedFingerprint in place.
   * The double returned comes straight from native code.
   */
  public static double preprocessFingerprint(Mat image, Mat enhancedFingerprint, double gaborLambda, double gaussianKernelSigma) throws Exception {
    return coreJNI.preprocessFingerprint__SWIG_0(image.getNativeObjAddr(), enhancedFingerprint.getNativeObjAddr(), gaborLambda, gaussianKernelSigma);
  }

  public static double preprocessFingerprint(Mat image, Mat enhancedFingerprint, double gaborLambda) throws Exception {
    return coreJNI.preprocessFingerprint__SWIG_1(image.getNativeObjAddr(), enhancedFingerprint.getNativeObjAddr(), gaborLambda);
  }

  public static double preprocessFingerprint(Mat image, Mat enhancedFingerprint) throws Exception {
    return coreJNI.preprocessFingerprint__SWIG_2(image.getNativeObjAddr(), enhancedFingerprint.getNativeObjAddr());
  }

  public static void enhanceFingerprint(Mat image, Mat mask, Mat enhancedFingerprint) throws Exception {
    coreJNI.enhanceFingerprint(image.getNativeObjAddr(), mask.getNativeObjAddr(), enhancedFingerprint.getNativeObjAddr());
  }

  public static FingerprintTemplate generateFingerprintTemplate(Mat enhancedFingerprint, Mat mask) throws Exception {
    // A zero pointer becomes null, so callers must check for it. A non-zero pointer is wrapped
    // with false as the second argument, unlike the results wrapped with true.
    long cPtr = coreJNI.generateFingerprintTemplate__SWIG_0(enhancedFingerprint.getNativeObjAddr(), mask.getNativeObjAddr());
    return (cPtr == 0) ? null : new FingerprintTemplate(cPtr, false);
  }

  public static FingerprintTemplate generateFingerprintTemplate(Mat enhancedFingerprint) throws Exception {
    long cPtr = coreJNI.generateFingerprintTemplate__SWIG_1(enhancedFingerprint.getNativeObjAddr());
    return (cPtr == 0) ? null : new FingerprintTemplate(cPtr, false);
  }

  public static FingerprintTemplate generateIsoFingerprintTemplate(Mat imageOrEnhancedFingerprint, Mat mask) {
    long cPtr = coreJNI.generateIsoFingerprintTemplate__SWIG_0(imageOrEnhancedFingerprint.getNativeObjAddr(), mask.getNativeObjAddr());
    return (cPtr == 0) ? null : new FingerprintTemplate(cPtr, false);
  }

  public static FingerprintTemplate generateIsoFingerprintTemplate(Mat imageOrEnhancedFingerprint) {
    long cPtr = coreJNI.generateIsoFingerprintTemplate__SWIG_1(imageOrEnhancedFingerprint.getNativeObjAddr());
    return (cPtr == 0) ? null : new FingerprintTemplate(cPtr, false);
  }

  public static float verify(FingerprintTemplate temp1, FingerprintTemplate temp2) throws Exception {
    // Each template is passed twice, as its raw pointer and as the Java object, which keeps the
    // object reachable for the whole native call.
    return coreJNI.verify(FingerprintTemplate.getCPtr(temp1), temp1, FingerprintTemplate.getCPtr(temp2), temp2);
  }

  public static float pyramidVerify(FingerprintTemplate temp1, Mat image, double[] scaleFactors) {
    return coreJNI.pyramidVerify__SWIG_0(FingerprintTemplate.getCPtr(temp1), temp1, image.getNativeObjAddr(), scaleFactors);
  }

  public static float pyramidVerify(FingerprintTemplate temp1, Mat image) {
    return coreJNI.pyramidVerify__SWIG_1(FingerprintTemplate.getCPtr(temp1), temp1, image.getNativeObjAddr());
  }

  public static MatchResult identify(FingerprintTemplateVector db, FingerprintTemplate probe) {
    return new MatchResult(coreJNI.identify(FingerprintTemplateVector.getCPtr(db), db, FingerprintTemplate.getCPtr(probe), probe), true);
  }

  public static MatchResult pyramidIdentify(FingerprintTemplateVector db, Mat image, double[] scaleFactors) {
    return new MatchResult(coreJNI.pyramidIdentify__SWIG_0(FingerprintTemplateVector.getCPtr(db), db, image.getNativeObjAddr(), scaleFactors), true);
  }

  public static MatchResult pyramidIdentify(FingerprintTemplateVector db, Mat image) {
    return new MatchResult(coreJNI.pyramidIdentify__SWIG_1(FingerprintTemplateVector.getCPtr(db), db, image.getNativeObjAddr()), true);
  }

  public static Finger findFinger(Mat image) throws Exception {
    return new Finger(coreJNI.findFinger(image.getNativeObjAddr()), true);
  }

  public static double focusMeasure(Mat image, Finger finger) throws Exception {
    return coreJNI.focusMeasure(image.getNativeObjAddr(), Finger.getCPtr(finger), finger);
  }

  public static void segmentFinger(Mat image, Mat mask, Mat candidateImage, Size size) {
    coreJNI.segmentFinger__SWIG_0(image.getNativeObjAddr(), mask.getNativeObjAddr(), candidateImage.getNativeObjAddr(), size);
  }

  public static void segmentFinger(Mat image, Mat mask, Mat candidateImage) {
    coreJNI.segmentFinger__SWIG_1(image.getNativeObjAddr(), mask.getNativeObjAddr(), candidateImage.getNativeObjAddr());
  }

  public static byte[] yuvCamera2ToYuvOcv(byte[] data, Size size, int yRowStride, int uvRowStride, int uvPixelStride, int numImageChannels) {
    return coreJNI.yuvCamera2ToYuvOcv(data, size, yRowStride, uvRowStride, uvPixelStride, numImageChannels);
  }

  /**
   * There is no return value, so any result can only come back through the two Mats.
   */
  public static void checkLiveness(Mat inputImage, String modelPath, Mat outputImage) {
    coreJNI.checkLiveness(inputImage.getNativeObjAddr(), modelPath, outputImage.getNativeObjAddr());
  }

}
