/*
 * Computes an Adler-32 style checksum incrementally: update folds bytes into two running sums kept
 * below 65521, getValue packs sumB into the high 16 bits and sumA into the low bits, and the byte
 * accessors return that value.
 */
package LanneTro;

public class Adler32Checksum implements Checksum
{
  int MODULUS = 65521;
  int sumA = 1;
  int sumB = 0;
  public void update(byte[] data, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
    {
      sumA = (sumA + ((int) data[i] & 0xff)) % MODULUS;
      sumB = (sumB + sumA) % MODULUS;
    }
  }

  public long getValue()
  {
    return ((long) sumB << 16) + sumA;
  }

  public byte[] getValueBytes()
  {
    long value = getValue();
    byte[] bytes = new byte[4];
    // The value is written most significant byte first, so sumB=2 and sumA=3 give 0x00020003 and
    // the bytes 00 02 00 03.
    for (int i = 0; i < 4; i++)
      bytes[i] = (byte) ((value >> (24 - i * 8)) & 0xFFL);
    return bytes;
  }

  public byte[] digest() { return getValueBytes(); }

  public byte[] getBytes() { return getValueBytes(); }

}
