package GardeZa;

/**
 * Produces pseudo random bytes from the values of the underlying generator
 * and feeds entropy into it.
 */
public class BlockEncoder extends PseudoRandomGenerator {
  /**
   * The last generated four bytes, of which some may still be unused.
   */
  private byte[] buffer = new byte[4];

  /**
   * The position of the next unused byte in the buffer.
   */
  private int bufferPos = 0;

  public BlockEncoder() {
  }

  /**
   * @param input the seed of the generator.
   */
  public BlockEncoder(int[] input) {
    super(input);
  }

  /**
   * Fills the array with pseudo random bytes, first using the bytes left over
   * from the previous call, then four bytes from each generated value.
   *
   * @param data the array to fill.
   */
  public void processBytes(final byte[] data) {
    if (data == null || data.length == 0) {
      return;
    }

    // The second stage relies on offset and pos staying equal. Both count the bytes written to
    // data so far.
    int offset = 0;
    int pos = 0;

    byte[] rng = this.buffer;

    // first stage: leftover bytes.
    if (bufferPos > 0) {
      // Only the 4 - bufferPos bytes of the previous value that have not been used yet are taken.
      int left = data.length - pos;
      int room = 4 - bufferPos;
      int len = (left < room) ? left : room;

      System.arraycopy(this.buffer, bufferPos, data, offset, len);
      // bufferPos can reach 4 here. The modulo at the end resets it to 0.
      this.bufferPos += len;
      offset += len;
      pos += len;
    }

    // second stage: new values.
    int left = data.length - pos;
    while (left > 0) {
      // writeIntBE overwrites the shared buffer, so the leftover bytes must already be consumed
      // before this loop runs.
      this.writeIntBE(this.nextValue(), rng, 0);
      int len = (left > 4) ? 4 : left;
      System.arraycopy(rng, 0, data, offset, len);
      offset += len;
      pos += len;
      this.bufferPos += len;
      left = data.length - pos;
    }

    // last stage
    this.buffer = rng;
    // For example, bufferPos 0 with 6 bytes requested gives 4 + 2 = 6, so 2 is kept and the next
    // call resumes at the third byte of the last value.
    this.bufferPos %= 4;
  }

  /**
   * Feeds the data into the generator as big endian integers.
   *
   * @param data the input entropy.
   */
  public void absorb(final byte[] data) {
    if (data == null || data.length == 0) {
      return;
    }

    // copy padded to a multiple of four bytes
    byte[] mine = new byte[((data.length + 3)/4) * 4];
    System.arraycopy(data, 0, mine, 0, data.length);

    int[] input = new int[(data.length + 3) / 4];
    for (int i = 0; i < input.length; i++) {
      input[i] |= this.readIntBE(mine, i*4);
    }
    this.addEntropy(input);
  }

  /**
   * Writes an integer to the byte array with the big endian format.
   *
   * @param value the integer to be writen out.
   * @param rn the byte array received the integer.
   * @param offset the offset of the byte array.
   */
  private static void writeIntBE(int value, byte[] rn, int offset) {
    rn[offset]     = (byte)(value >>> 24);
    rn[offset + 1] = (byte)(value >>> 16);
    rn[offset + 2] = (byte)(value >>> 8);
    rn[offset + 3] = (byte)value;
  }

  /**
   * Reads an integer from the byte array with the big endian format.
   *
   * @param rn the byte array contains the integer.
   * @param offset the offset of the byte array.
   *
   * @return  the integer read from the byte array.
   */
  private static int readIntBE(byte[] rn, int offset) {
    // Bytes are masked with 0xFF, so a byte with its high bit set does not sign-extend over the
    // higher bytes of the result.
    return ((rn[offset] & 0xFF) << 24) | ((rn[offset + 1] & 0xFF) << 16) |
           ((rn[offset + 2] & 0xFF) << 8) | (rn[offset + 3] & 0xFF);
  }
}
