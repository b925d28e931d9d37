/*
 * Serializable Java handle for a native fingerprint template that carries template bytes, a
 * quality value, a finger location, an NFIQ score and a custom id. Accessors pass the stored
 * pointer to coreJNI. Java serialization skips the transient pointer and streams those five values
 * instead, then builds a new native template from them on read. FingerLocation maps native integer
 * location codes to constants.
 */
package com.talretor.onyx;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The java wrapper for the FingerprintTemplate class. Holds all the fingerprint template data
 * as necessary. Provides serialization of the template data.
 */
public class FingerprintTemplate implements Serializable {
  /**
   * Changing this value makes streams written with the old value fail to deserialize with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 2L;

  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected FingerprintTemplate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FingerprintTemplate obj) {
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
        coreJNI.delete_FingerprintTemplate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The field order here is the wire format and must match readObject exactly: length, template
   * bytes, quality, location code, NFIQ score, then the custom id as a String object. A 500-byte
   * template writes a 4-byte length, the 500 bytes, three 4-byte ints, then the object.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(this.getData().length);
    out.write(this.getData());
    out.writeInt(this.getQuality());
    out.writeInt(this.getFingerLocation().swigValue());
    out.writeInt(this.getNfiqScore());
    out.writeObject(this.getCustomId());
  }

  /**
   * Deserialization runs no constructor of this class, so swigCPtr starts at 0. It must be set
   * before the NFIQ and custom-id setters below, which go through it.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int buffSize = in.readInt();
    byte[] data = new byte[buffSize];
    in.readFully(data, 0, buffSize);
    // Arguments evaluate left to right, so the two readInt calls read quality and then location in
    // the order writeObject wrote them. swigToEnum throws IllegalArgumentException for a location
    // code that matches no constant.
    swigCPtr = coreJNI.new_FingerprintTemplate__SWIG_1(data, in.readInt(), FingerprintTemplate.FingerLocation.swigToEnum(in.readInt()).swigValue());
    swigCMemOwn = true;

    int nfiqScore = in.readInt();
    coreJNI.FingerprintTemplate_setNfiqScore(swigCPtr, this, nfiqScore);

    String customId = ((String)in.readObject());
    coreJNI.FingerprintTemplate_setCustomId(swigCPtr, this, customId);
  }

  public FingerprintTemplate() {
    this(coreJNI.new_FingerprintTemplate__SWIG_0(), true);
  }

  public FingerprintTemplate(byte[] data, int quality, FingerprintTemplate.FingerLocation location) {
    this(coreJNI.new_FingerprintTemplate__SWIG_1(data, quality, location.swigValue()), true);
  }

  public FingerprintTemplate(byte[] data, int quality) {
    this(coreJNI.new_FingerprintTemplate__SWIG_2(data, quality), true);
  }

  public FingerprintTemplate(FingerprintTemplate other) {
    this(coreJNI.new_FingerprintTemplate__SWIG_3(FingerprintTemplate.getCPtr(other), other), true);
  }

  public byte[] getData() {
    return coreJNI.FingerprintTemplate_getData(swigCPtr, this);
  }

  public FingerprintTemplate.FingerLocation getFingerLocation() {
    return FingerprintTemplate.FingerLocation.swigToEnum(coreJNI.FingerprintTemplate_getFingerLocation(swigCPtr, this));
  }

  public void setFingerLocation(FingerprintTemplate.FingerLocation location) {
    coreJNI.FingerprintTemplate_setFingerLocation(swigCPtr, this, location.swigValue());
  }

  public int getQuality() {
    return coreJNI.FingerprintTemplate_getQuality(swigCPtr, this);
  }

  public boolean isEmpty() {
    return coreJNI.FingerprintTemplate_isEmpty(swigCPtr, this);
  }

  public int getNfiqScore() {
    return coreJNI.FingerprintTemplate_getNfiqScore(swigCPtr, this);
  }

  public void setNfiqScore(int nfiqScore) {
    coreJNI.FingerprintTemplate_setNfiqScore(swigCPtr, this, nfiqScore);
  }

  public String getCustomId() {
    return coreJNI.FingerprintTemplate_getCustomId(swigCPtr, this);
  }

  public void setCustomId(String customId) {
    coreJNI.FingerprintTemplate_setCustomId(swigCPtr, this, customId);
  }

  /**
   * Constant class for native finger location codes; each constant keeps its name and integer
   * code, exposed by toString and swigValue.
   */
  public final static class FingerLocation {
    /**
     * Only this first constant takes its code from native code. Each later one takes the next
     * integer from swigNext, so reordering or inserting constants changes their codes.
     */
    public final static FingerprintTemplate.FingerLocation LEFT_THUMB = new FingerprintTemplate.FingerLocation("LEFT_THUMB", coreJNI.FingerprintTemplate_LEFT_THUMB_get());
    public final static FingerprintTemplate.FingerLocation LEFT_INDEX = new FingerprintTemplate.FingerLocation("LEFT_INDEX");
    public final static FingerprintTemplate.FingerLocation LEFT_MIDDLE = new FingerprintTemplate.FingerLocation("LEFT_MIDDLE");
    public final static FingerprintTemplate.FingerLocation LEFT_RING = new FingerprintTemplate.FingerLocation("LEFT_RING");
    public final static FingerprintTemplate.FingerLocation LEFT_LITTLE = new FingerprintTemplate.FingerLocation("LEFT_LITTLE");
    public final static FingerprintTemplate.FingerLocation RIGHT_THUMB = new FingerprintTemplate.FingerLocation("RIGHT_THUMB");
    public final static FingerprintTemplate.FingerLocation RIGHT_INDEX = new FingerprintTemplate.FingerLocation("RIGHT_INDEX");
    public final static FingerprintTemplate.FingerLocation RIGHT_MIDDLE = new FingerprintTemplate.FingerLocation("RIGHT_MIDDLE");
    public final static FingerprintTemplate.FingerLocation RIGHT_RING = new FingerprintTemplate.FingerLocation("RIGHT_RING");
    public final static FingerprintTemplate.FingerLocation RIGHT_LITTLE = new FingerprintTemplate.FingerLocation("RIGHT_LITTLE");
    public final static FingerprintTemplate.FingerLocation UNKNOWN = new FingerprintTemplate.FingerLocation("UNKNOWN");

    public final int swigValue() {
      return this.swigValue;
    }

    public String toString() {
      return this.swigName;
    }

    /**
     * Tries the array slot equal to the code first, which hits when codes start at 0 in array
     * order; otherwise it scans every constant. For example, if LEFT_THUMB were 5, code 7 would
     * miss slot 7 (RIGHT_MIDDLE, 12), and the scan would return LEFT_MIDDLE.
     */
    public static FingerprintTemplate.FingerLocation swigToEnum(int swigValue) {
      if(swigValue < FingerprintTemplate.FingerLocation.swigValues.length && swigValue >= 0 && FingerprintTemplate.FingerLocation.swigValues[swigValue].swigValue == swigValue) {
        return FingerprintTemplate.FingerLocation.swigValues[swigValue];
      } else {
        for(int i = 0; i < FingerprintTemplate.FingerLocation.swigValues.length; ++i) {
          if(FingerprintTemplate.FingerLocation.swigValues[i].swigValue == swigValue) {
            return FingerprintTemplate.FingerLocation.swigValues[i];
          }
        }
        throw new IllegalArgumentException("No enum " + FingerprintTemplate.FingerLocation.class + " with value " + swigValue);
      }
    }

    private FingerLocation(String swigName) {
      this.swigName = swigName;
      // The post-increment hands out the current counter and then advances it, so consecutive
      // constants get consecutive codes.
      this.swigValue = FingerprintTemplate.FingerLocation.swigNext++;
    }

    private FingerLocation(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      FingerprintTemplate.FingerLocation.swigNext = swigValue + 1;
    }

    private FingerLocation(String swigName, FingerprintTemplate.FingerLocation swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      FingerprintTemplate.FingerLocation.swigNext = this.swigValue + 1;
    }

    private static FingerprintTemplate.FingerLocation[] swigValues = new FingerprintTemplate.FingerLocation[]{LEFT_THUMB, LEFT_INDEX, LEFT_MIDDLE, LEFT_RING, LEFT_LITTLE, RIGHT_THUMB, RIGHT_INDEX, RIGHT_MIDDLE, RIGHT_RING, RIGHT_LITTLE, UNKNOWN};
    /**
     * Static initializers run in textual order, so every constant above is built before this
     * assignment. Resetting the counter to 0 here changes none of their codes.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;

  }
}
