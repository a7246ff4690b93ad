package GardeZa;

/**
 * Cipher stream fixed at a 448-bit key size.
 */
public class Digest448
  extends CipherStream4
{
  public Digest448(Object paramObject1, Object paramObject2)
  {
    super(paramObject1, paramObject2, 1);
    setKeySize(448);
  }
}
