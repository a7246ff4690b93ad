/*
 * A block transform that ciphers each input block with IdeaCipher3 using a 52-entry key schedule,
 * built forward for modes 3 and 4 and as the derived decryption schedule otherwise.
 */
package GardeZa;

class Rc2Stream extends ModeEngine
{
  private short[]expandedKey = new short[52];

  Rc2Stream(byte[]key, byte[]iv, int start, int mode)
  {
    super(iv, 8, 8, start, mode);

    if (this.mode == 3 || this.mode == 4)
      IdeaCipher3.expandKey(key, expandedKey);
    else
      IdeaCipher3.deriveDecryptKey(key, expandedKey);

    finalised = true;
    closed = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    IdeaCipher3.cipherBlock(inputBuffer, expandedKey);
  }
}
