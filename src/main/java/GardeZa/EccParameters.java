/*
 * Holds elliptic-curve key material as byte buffers plus a point format number, and moves it to
 * and from an EccKeyParams. The setters copy a given byte range into the matching buffer and clear
 * it on null or zero-length input; the getters return buffer contents as arrays. copyFrom and
 * copyTo map publicX to curveB, publicY to curvePrime, privateValue to curveA and curveId to the
 * point format. clone gives the copy its own buffers.
 */
package GardeZa;

public class EccParameters extends MimeBodyBase {
  private ByteBuffer2 curveA = new ByteBuffer2();

  private ByteBuffer2 curveB = new ByteBuffer2();

  private ByteBuffer2 curvePrime = new ByteBuffer2();

  private ByteBuffer2 basePointX = new ByteBuffer2();

  private ByteBuffer2 basePointY = new ByteBuffer2();

  /**
   * Stays within 0..2, because setPointFormat ignores other values.
   */
  private int pointFormat;

  public byte[] getCurveA() {
    return toBytes(curveA);
  }

  public void setCurveA(byte[] bytes) {
    assignParameter(curveA, bytes, 0, bytes == null ? 0 : bytes.length);
  }

  public void setCurveA(byte[] bytes, int offset, int length) {
    assignParameter(curveA, bytes, offset, length);
  }

  public byte[] getCurveB() {
    return toBytes(curveB);
  }

  public void setCurveB(byte[] bytes) {
    assignParameter(curveB, bytes, 0, bytes == null ? 0 : bytes.length);
  }

  public void setCurveB(byte[] bytes, int offset, int length) {
    assignParameter(curveB, bytes, offset, length);
  }

  public byte[] getCurvePrime() {
    return toBytes(curvePrime);
  }

  public void setCurvePrime(byte[] bytes) {
    assignParameter(curvePrime, bytes, 0, bytes == null ? 0 : bytes.length);
  }

  public void setCurvePrime(byte[] bytes, int offset, int length) {
    assignParameter(curvePrime, bytes, offset, length);
  }

  public int getPointFormat() {
    return pointFormat;
  }

  public void setPointFormat(int format) {
    // Out-of-range values are dropped silently and the old format is kept. For example,
    // setPointFormat(3) after setPointFormat(1) leaves 1.
    if (format < 0 || format > 2) {
      return;
    }
    this.pointFormat = format;
  }

  public void copyFrom(EccKeyParams param) {
    setCurveB(param.publicX);
    setCurvePrime(param.publicY);
    setCurveA(param.privateValue);
    setPointFormat(param.curveId);
  }

  public void copyTo(EccKeyParams param) {
    // Only non-empty buffers overwrite the target's fields, while curveId is written every time.
    if (curveA.length() > 0) {
      param.privateValue = getCurveA();
    }

    if (curveB.length() > 0) {
      param.publicX = getCurveB();
    }

    if (curvePrime.length() > 0) {
      param.publicY = getCurvePrime();
    }
    param.curveId = pointFormat;
  }

  public void clearParameters() {
    curveA.clear();
    curveB.clear();
    curvePrime.clear();
    basePointX.clear();
    basePointY.clear();
    this.pointFormat = 0;
  }

  public boolean isEmptyParameters() {
    // True when curveA, curveB and curvePrime are all empty. basePointX and basePointY are not
    // checked.
    return (curveB.length() <= 0 && curvePrime.length() <= 0 && curveA.length() <= 0);
  }

  public boolean isCompatible() {
    // A non-empty curveA already makes the parameters non-empty, so this returns false exactly
    // when curveA holds bytes and true otherwise.
    return (!isEmptyParameters() && curveA.length() > 0) ? false : true;
  }

  /**
   * Gives the same result as isCompatible: true when curveA is empty.
   */
  public boolean lacksPrivateKey() { return isCompatible(); }

  public void copyParametersFrom(EccParameters ecc) {
    // Copies only curveB, curvePrime and the point format; curveA keeps its current bytes.
    curveB.setRange(ecc.curveB.toByteArray(), ecc.curveB.length());
    curvePrime.setRange(ecc.curvePrime.toByteArray(), ecc.curvePrime.length());
    setPointFormat(ecc.pointFormat);
  }

  private byte[] toBytes(ByteBuffer2 buffer) {
    return buffer.toByteArray();
  }

  private void assignParameter(ByteBuffer2 buffer, byte[] bytes, int index,
                               int count) {
    // Null input, or a count of zero or less, clears the buffer. Otherwise the range must fit:
    // index 4 with count 7 on a 10-byte array gives 11 > 10 and throws CodedException2 with code
    // 105.
    if (bytes != null && count > 0) {
      if ((index + count) > bytes.length) {
        throw new CodedException2(105,
        "ECC key parameters incorrect.");
      }
      buffer.set(ByteUtil2.copy(bytes, index, count));
    } else {
      buffer.clear();
    }
  }

  @Override
  public Object clone()
                       throws CloneNotSupportedException {
    EccParameters copy = (EccParameters) super.clone();
    // Each buffer is replaced by a fresh copy, so changes to the clone's buffers do not reach this
    // object.
    copy.curveA = copyBuffer(curveA);
    copy.curveB = copyBuffer(curveB);
    copy.curvePrime = copyBuffer(curvePrime);
    copy.basePointX = copyBuffer(basePointX);
    copy.basePointY = copyBuffer(basePointY);
    return copy;
  }

  private static ByteBuffer2 copyBuffer(ByteBuffer2 buffer) {
    ByteBuffer2 copy = new ByteBuffer2();
    copy.setRange(buffer.toByteArray(), buffer.length());
    return copy;
  }
}
