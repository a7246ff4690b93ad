package GardeZa;

abstract class BinaryValue4 extends HashAlgorithm
{
  protected byte[] vData = new byte[0];


  /**
   * Sets the data to a copy of the given bytes
   */
  public void setData(byte[] aData)
      throws CryptoException
  {
    // A copy is stored, so later changes to the caller's array do not affect vData; a null
    // argument throws.
    vData = aData.clone();
  }

  public void setKey(byte[] aData) throws CryptoException { setData(aData); }

  public byte[] computeMac(byte[] data) throws CryptoException { return digest(data); }

  /** A copy of the key, so the caller cannot change the stored one. */
  public byte[] getKey()
  {
    return vData.clone();
  }

}
