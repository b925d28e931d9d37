/*
 * Declares the native entry points of the library as static methods with no Java body. A call goes
 * straight into the loaded native code and throws UnsatisfiedLinkError if the library was not
 * loaded first. The first block backs the free functions that core wraps. The rest is grouped by
 * wrapper type into constructors, accessors and a delete_. Native objects travel as long pointers.
 * Most pointers to wrapper types are followed by the wrapper itself, the parameter ending in an
 * underscore, while Mat addresses travel alone.
 */
package com.talretor.onyx;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

public class coreJNI {
  /**
   * In this block the __SWIG_n suffixes number the overloads of one native function, from the
   * longest parameter list at 0 down to the shortest. core chooses one by how many arguments its
   * own caller supplied.
   */
  public final static native byte[] matToWsq__SWIG_0(long jarg1, String jarg2, int jarg3, float jarg4);

  public final static native byte[] matToWsq__SWIG_1(long jarg1, String jarg2, int jarg3);

  public final static native byte[] matToWsq__SWIG_2(long jarg1, String jarg2);

  public final static native byte[] matToWsq__SWIG_3(long jarg1);

  /**
   * wsqToMat is the only entry in this block that returns a Java Mat object rather than a pointer
   * or primitive.
   */
  public final static native Mat wsqToMat(byte[] jarg1, int[] jarg2);

  public final static native long pyramidImage(long jarg1, double[] jarg2);

  public final static native long computeNfiq__SWIG_0(long jarg1, int jarg2, int jarg3);

  public final static native long computeNfiq__SWIG_1(long jarg1, int jarg2);

  public final static native long computeNfiq__SWIG_2(long jarg1);

  /**
   * Entries declaring throws Exception let native code raise a checked Java exception. Each core
   * method that calls one declares the same throws clause and passes the exception on.
   */
  public final static native double preprocessFingerprint__SWIG_0(long jarg1, long jarg2, double jarg3, double jarg4) throws Exception;

  public final static native double preprocessFingerprint__SWIG_1(long jarg1, long jarg2, double jarg3) throws Exception;

  public final static native double preprocessFingerprint__SWIG_2(long jarg1, long jarg2) throws Exception;

  public final static native void enhanceFingerprint(long jarg1, long jarg2, long jarg3) throws Exception;

  public final static native long generateFingerprintTemplate__SWIG_0(long jarg1, long jarg2) throws Exception;

  public final static native long generateFingerprintTemplate__SWIG_1(long jarg1) throws Exception;

  public final static native long generateIsoFingerprintTemplate__SWIG_0(long jarg1, long jarg2);

  public final static native long generateIsoFingerprintTemplate__SWIG_1(long jarg1);

  public final static native float verify(long jarg1, FingerprintTemplate jarg1_, long jarg2, FingerprintTemplate jarg2_) throws Exception;

  public final static native float pyramidVerify__SWIG_0(long jarg1, FingerprintTemplate jarg1_, long jarg2, double[] jarg3);

  public final static native float pyramidVerify__SWIG_1(long jarg1, FingerprintTemplate jarg1_, long jarg2);

  public final static native long identify(long jarg1, FingerprintTemplateVector jarg1_, long jarg2, FingerprintTemplate jarg2_);

  public final static native long pyramidIdentify__SWIG_0(long jarg1, FingerprintTemplateVector jarg1_, long jarg2, double[] jarg3);

  public final static native long pyramidIdentify__SWIG_1(long jarg1, FingerprintTemplateVector jarg1_, long jarg2);

  public final static native long findFinger(long jarg1) throws Exception;

  public final static native double focusMeasure(long jarg1, long jarg2, Finger jarg2_) throws Exception;

  /**
   * Size, and further down Point and Rect, cross as OpenCV Java objects rather than as native
   * addresses.
   */
  public final static native void segmentFinger__SWIG_0(long jarg1, long jarg2, long jarg3, Size jarg4);

  public final static native void segmentFinger__SWIG_1(long jarg1, long jarg2, long jarg3);

  public final static native byte[] yuvCamera2ToYuvOcv(byte[] jarg1, Size jarg2, int jarg3, int jarg4, int jarg5, int jarg6);

  public final static native void checkLiveness(long jarg1, String jarg2, long jarg3);

  /**
   * Each new_ function returns the address of a native object for a wrapper to hold. The delete_
   * function of the same type takes only that address and releases it.
   */
  public final static native long new_MatchResult__SWIG_0();

  public final static native long new_MatchResult__SWIG_1(int jarg1, float jarg2);

  /**
   * Field accessors come in _get and _set pairs. Both take the object pointer and its wrapper, and
   * the setter adds the new value as its last argument.
   */
  public final static native int MatchResult_index_get(long jarg1, MatchResult jarg1_);

  public final static native void MatchResult_index_set(long jarg1, MatchResult jarg1_, int jarg2);

  public final static native float MatchResult_score_get(long jarg1, MatchResult jarg1_);

  public final static native void MatchResult_score_set(long jarg1, MatchResult jarg1_, float jarg2);

  public final static native void delete_MatchResult(long jarg1);

  public final static native long new_NfiqMetrics();

  public final static native int NfiqMetrics_nfiqScore_get(long jarg1, NfiqMetrics jarg1_);

  public final static native void NfiqMetrics_nfiqScore_set(long jarg1, NfiqMetrics jarg1_, int jarg2);

  public final static native float NfiqMetrics_mlpScore_get(long jarg1, NfiqMetrics jarg1_);

  public final static native void NfiqMetrics_mlpScore_set(long jarg1, NfiqMetrics jarg1_, float jarg2);

  public final static native void delete_NfiqMetrics(long jarg1);

  public final static native long new_FingerprintTemplateVector__SWIG_0();

  public final static native long new_FingerprintTemplateVector__SWIG_1(long jarg1);

  public final static native long new_FingerprintTemplateVector__SWIG_2(long jarg1, FingerprintTemplateVector jarg1_);

  /**
   * capacity and reserve use long, while size, get, set and removeRange use int, so indices
   * reachable from Java stop at Integer.MAX_VALUE.
   */
  public final static native long FingerprintTemplateVector_capacity(long jarg1, FingerprintTemplateVector jarg1_);

  public final static native void FingerprintTemplateVector_reserve(long jarg1, FingerprintTemplateVector jarg1_, long jarg2);

  public final static native boolean FingerprintTemplateVector_isEmpty(long jarg1, FingerprintTemplateVector jarg1_);

  public final static native void FingerprintTemplateVector_clear(long jarg1, FingerprintTemplateVector jarg1_);

  public final static native void FingerprintTemplateVector_push_back(long jarg1, FingerprintTemplateVector jarg1_, long jarg2, FingerprintTemplate jarg2_);

  public final static native int FingerprintTemplateVector_size(long jarg1, FingerprintTemplateVector jarg1_);

  public final static native long FingerprintTemplateVector_get(long jarg1, FingerprintTemplateVector jarg1_, int jarg2);

  /**
   * The two set methods return different kinds of value: a pointer here, and a Java Mat for
   * MatVector_set.
   */
  public final static native long FingerprintTemplateVector_set(long jarg1, FingerprintTemplateVector jarg1_, int jarg2, long jarg3, FingerprintTemplate jarg3_);

  public final static native void FingerprintTemplateVector_removeRange(long jarg1, FingerprintTemplateVector jarg1_, int jarg2, int jarg3);

  public final static native void delete_FingerprintTemplateVector(long jarg1);

  public final static native long new_MatVector__SWIG_0();

  public final static native long new_MatVector__SWIG_1(long jarg1);

  public final static native long new_MatVector__SWIG_2(long jarg1, MatVector jarg1_);

  public final static native long MatVector_capacity(long jarg1, MatVector jarg1_);

  public final static native void MatVector_reserve(long jarg1, MatVector jarg1_, long jarg2);

  public final static native boolean MatVector_isEmpty(long jarg1, MatVector jarg1_);

  public final static native void MatVector_clear(long jarg1, MatVector jarg1_);

  /**
   * The pushed element is a bare long with no wrapper, like every Mat address in this class.
   */
  public final static native void MatVector_push_back(long jarg1, MatVector jarg1_, long jarg2);

  public final static native int MatVector_size(long jarg1, MatVector jarg1_);

  public final static native long MatVector_get(long jarg1, MatVector jarg1_, int jarg2);

  public final static native Mat MatVector_set(long jarg1, MatVector jarg1_, int jarg2, long jarg3);

  public final static native void MatVector_removeRange(long jarg1, MatVector jarg1_, int jarg2, int jarg3);

  public final static native void delete_MatVector(long jarg1);

  /**
   * A template can be built with no arguments, from a byte array plus one or two ints, or from
   * another template given as pointer and wrapper. getData returns the contents as a Java byte
   * array.
   */
  public final static native long new_FingerprintTemplate__SWIG_0();

  public final static native long new_FingerprintTemplate__SWIG_1(byte[] jarg1, int jarg2, int jarg3);

  public final static native long new_FingerprintTemplate__SWIG_2(byte[] jarg1, int jarg2);

  public final static native long new_FingerprintTemplate__SWIG_3(long jarg1, FingerprintTemplate jarg1_);

  public final static native void delete_FingerprintTemplate(long jarg1);

  public final static native boolean FingerprintTemplate_isEmpty(long jarg1, FingerprintTemplate jarg1_);

  public final static native byte[] FingerprintTemplate_getData(long jarg1, FingerprintTemplate jarg1_);

  public final static native void FingerprintTemplate_setNfiqScore(long jarg1, FingerprintTemplate jarg1_, int jarg2);

  public final static native int FingerprintTemplate_getNfiqScore(long jarg1, FingerprintTemplate jarg1_);

  public final static native void FingerprintTemplate_setFingerLocation(long jarg1, FingerprintTemplate jarg1_, int jarg2);

  public final static native int FingerprintTemplate_getFingerLocation(long jarg1, FingerprintTemplate jarg1_);

  public final static native void FingerprintTemplate_setCustomId(long jarg1, FingerprintTemplate jarg1_, String jarg2);

  public final static native String FingerprintTemplate_getCustomId(long jarg1, FingerprintTemplate jarg1_);

  public final static native int FingerprintTemplate_getQuality(long jarg1, FingerprintTemplate jarg1_);

  /**
   * This getter takes no arguments and reads a value from native code, so even this constant is
   * only available after the library is loaded.
   */
  public final static native int FingerprintTemplate_LEFT_THUMB_get();

  public final static native long new_FillProperties();

  public final static native double FillProperties_heightRatio_get(long jarg1, FillProperties jarg1_);

  public final static native void FillProperties_heightRatio_set(long jarg1, FillProperties jarg1_, double jarg2);

  public final static native double FillProperties_overlapRatio_get(long jarg1, FillProperties jarg1_);

  public final static native void FillProperties_overlapRatio_set(long jarg1, FillProperties jarg1_, double jarg2);

  public final static native void delete_FillProperties(long jarg1);

  /**
   * Finger results come back as pointers (getCircle, getFingerContour, getFillProperties), as a
   * Java Mat from getFingerMask given a Size, or as an OpenCV Point from tip. getFillProperties
   * can also throw a checked exception.
   */
  public final static native long Finger_getCircle(long jarg1, Finger jarg1_);

  public final static native boolean Finger_isValid(long jarg1, Finger jarg1_);

  public final static native Mat Finger_getFingerMask(long jarg1, Finger jarg1_, Size jarg2);

  public final static native long Finger_getFingerContour(long jarg1, Finger jarg1_);

  public final static native Point Finger_tip(long jarg1, Finger jarg1_);

  public final static native long Finger_getFillProperties(long jarg1, Finger jarg1_, Rect jarg2) throws Exception;

  public final static native long new_Finger__SWIG_0();

  /**
   * This constructor takes two bare pointers with no wrappers, so its signature does not say which
   * native types they must point to.
   */
  public final static native long new_Finger__SWIG_1(long jarg1, long jarg2);

  public final static native long new_Finger__SWIG_2(long jarg1, Finger jarg1_);

  public final static native void delete_Finger(long jarg1);
}
