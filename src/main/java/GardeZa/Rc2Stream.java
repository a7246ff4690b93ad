package GardeZa;

class Rc2Stream extends CipherStream2
{
  private short[]expandedKey = new short[52];

  /**
   * Modes 3 and 4 use the forward key schedule; any other mode uses the inverse schedule. The
   * block size is 8 bytes.
   */
  Rc2Stream(byte[]key, byte[]iv, int start, int mode)
  {
    super(iv, 8, 8, start, mode);

    if (this.mode == 3 || this.mode == 4)
      CipherCore.expandKey(key, expandedKey);
    else
      CipherCore.expandInverseKey(key, expandedKey);

    hasKey = true;
    hasIv = true;
  }

  @Override
  protected void transformBlock() throws Exception
  {
    CipherCore.cryptBlock(block, expandedKey);
  }
}
