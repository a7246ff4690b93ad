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

}
