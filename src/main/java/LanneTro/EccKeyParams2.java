/*
 * Holds elliptic-curve key material as byte buffers: the X and Y coordinates and a secret, plus a
 * curve type limited to 0..2. It moves them to and from CryptoParams, mapping X to salt, Y to iv,
 * secret to tag and curve type to iterations. Setters copy the requested slice into a buffer, or
 * clear it for null input or a non-positive length. cofactor and seed are only created, cleared
 * and cloned here.
 */
package LanneTro;

public class EccKeyParams2 extends CertificateBase
{
  private TextBuffer3 coordX;
  private TextBuffer3 coordY;
  private TextBuffer3 secret;
  private TextBuffer3 cofactor;
  private TextBuffer3 seed;
  private int curveType;

  public EccKeyParams2()
  {
    this.coordX = new TextBuffer3();
    this.coordY = new TextBuffer3();
    this.secret = new TextBuffer3();
    this.cofactor = new TextBuffer3();
    this.seed = new TextBuffer3();
  }

  public byte[] getCoordX()
  {
    return toBytes(this.coordX);
  }

  public void setCoordX(byte[] inBuf)
  {
    setField(this.coordX, inBuf, 0, (inBuf == null) ? 0 : inBuf.length);
  }

  public void setCoordX(byte[] inBuf, int start, int maxlen)
  {
    setField(this.coordX, inBuf, start, maxlen);
  }

  public byte[] getCoordY()
  {
    return toBytes(this.coordY);
  }

  public void setCoordY(byte[] inBuf)
  {
    setField(this.coordY, inBuf, 0, (inBuf == null) ? 0 : inBuf.length);
  }

  public void setCoordY(byte[] inBuf, int start, int maxlen)
  {
    setField(this.coordY, inBuf, start, maxlen);
  }

  public byte[] getSecret()
  {
    return toBytes(this.secret);
  }

  public void setSecret(byte[] inBuf)
  {
    setField(this.secret, inBuf, 0, (inBuf == null) ? 0 : inBuf.length);
  }

  public void setSecret(byte[] inBuf, int start, int maxlen)
  {
    setField(this.secret, inBuf, start, maxlen);
  }

  public int getCurveType()
  {
    return this.curveType;
  }

  // Values outside 0..2 are ignored
  public void setCurveType(int value)
  {
    if ((value < 0) || (value > 2)) return;
    this.curveType = value;
  }

  public void copyFrom(CryptoParams src)
  {
    setCoordY(src.iv);
    setSecret(src.tag);
    setCoordX(src.salt);
    setCurveType(src.iterations);
  }

  public void copyTo(CryptoParams dst)
  {
    // Only non-empty fields are written, so an empty field leaves the matching CryptoParams value
    // unchanged; the curve type is always written.
    if (this.coordX.size() > 0)
      dst.salt = getCoordX();
    if (this.coordY.size() > 0)
      dst.iv = getCoordY();
    if (this.secret.size() > 0)
      dst.tag = getSecret();
    dst.iterations = this.curveType;
  }

  public void clear()
  {
    this.coordX.clear();
    this.coordY.clear();
    this.secret.clear();
    this.cofactor.clear();
    this.seed.clear();
    this.curveType = 0;
  }

  public boolean isEmpty()
  {
    return (this.coordY.size() <= 0) && (this.secret.size() <= 0) && (this.coordX.size() <= 0);
  }

  /**
   * Amounts to X being empty, since isEmpty already implies that; any key with X set counts as
   * incomplete.
   */
  public boolean isComplete()
  {
    return (isEmpty()) || (this.coordX.size() <= 0);
  }

  /**
   * Copies Y, the secret and the curve type; this object's X, cofactor and seed stay as they were.
   */
  public void copyFrom(EccKeyParams2 src)
  {
    this.coordY.setData(src.coordY.getData(), src.coordY.size());
    this.secret.setData(src.secret.getData(), src.secret.size());

    setCurveType(src.curveType);
  }

  private byte[] toBytes(TextBuffer3 buf)
  {
    return buf.getData();
  }

  private void setField(TextBuffer3 buf, byte[] inBuf, int start, int maxlen)
  {
    if ((inBuf == null) || (maxlen <= 0))
    {
      buf.clear();
		}
    else
    {
      // A slice running past the array end throws PgpException 105 instead of copying a short
      // range, e.g. start 30 with maxlen 4 on a 32-byte array.
      if (start + maxlen > inBuf.length)
        throw new PgpException(105, "ECC key parameters incorrect.");
      buf.setData(ByteUtils.copyRange(inBuf, start, maxlen));
		}
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    EccKeyParams2 copy = (EccKeyParams2) super.clone();
    copy.coordX = copyOf(this.coordX);
    copy.coordY = copyOf(this.coordY);
    copy.secret = copyOf(this.secret);
    copy.cofactor = copyOf(this.cofactor);
    copy.seed = copyOf(this.seed);
    return copy;
  }

  /**
   * Buffers are rebuilt through getText and setText, so a clone and its original do not share
   * buffer objects.
   */
  private static TextBuffer3 copyOf(TextBuffer3 buf)
  {
    TextBuffer3 copy = new TextBuffer3();
    copy.setText(buf.getText());
    return copy;
  }
}
