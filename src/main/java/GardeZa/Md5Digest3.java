package GardeZa;

/**
 * Streaming hash over 64-byte blocks, using three rounds of 16 steps and giving a 16-byte digest
 * with each word stored low byte first.
 */
public class Md5Digest3 extends HashAlgorithm {

  public Md5Digest3() {
    // The length is in bits; finish returns 128 / 8 = 16 bytes.
    digestLength = 128;
    reset();
  }

  /**
   * Must run before an instance is reused, because finish zeroes state. Old bytes left in buffer
   * need no clearing, since bufferOffset starts again at 0.
   */
  @Override
  public void reset() {
    bufferOffset = 0;
    byteCount = 0;

    // Initial values previously established by consensus.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
  }

  /**
   * Update this hash with a byte array.
   *
   * @param in   Holds in data.
   * @param inOffset The offset in <code>in</code> of the input data (starts
   *                 and zero).
   * @param ml        The number of bytes of input data.
   */
  @Override
  protected void update(
      byte[] in,
      int inOffset,
      int ml) {
    // Each pass copies at most the free space in the block, so input of any length is split across
    // blocks. An ml of 0 or less does nothing.
    while (ml > 0) {

      // Calculate how much data to place in the buffer

      int tocopy = Math.min(ml, buffer.length - bufferOffset);

      // Transfer the data to the buffer

      System.arraycopy(in, inOffset, buffer, bufferOffset, tocopy);

      // Update the amount of remaining data.

      ml -= tocopy;

      // Update our offset in the input data array.

      inOffset += tocopy;

      // Add the number of bytes updated to our byte count.

      byteCount += tocopy;

      // Adjust our buffer offset.  When the offset equals the buffer size, a
      // full block is ready in the buffer.

      bufferOffset += tocopy;
      // processBlock sets bufferOffset back to 0, so the buffer never holds a full unprocessed
      // block between calls.
      if (bufferOffset == buffer.length)
        processBlock();
    }
  }

  /**
   * bufferOffset is below 64 on entry, so the 0x80 byte always fits.
   */
  @Override
  protected byte[] finish() {
    // Start off by appending a 1 bit.  Since we maintain buffer as
    // an array of bytes, bufferOffset always points to a byte
    // boundary.

    buffer[bufferOffset++] = (byte) 0x80;

    // Now, the second part of the padding.  We append zeros until
    // we are at byte position 56; the last eight bytes of the block
    // hold the bit length.  If there is no room left for the length,
    // the current block is padded out and processed first.


    if (bufferOffset > 56) {
      // Example: with 60 bytes buffered, the offset is 61 after 0x80. This block is zero-filled
      // and hashed, and the length goes into a fresh block. With 55 bytes buffered, the offset
      // reaches exactly 56 and one block is enough.
      while (bufferOffset < buffer.length)
        buffer[bufferOffset++] = 0x00;

      processBlock();
    }

    while (bufferOffset < 56)
      buffer[bufferOffset++] = 0x00;

    // Append the original bit count:  This is stored low byte
    // first.  We ensure that we are operating with unsigned values
    // by "hand".

    byteCount *= 8;
    // This loop runs twice and fills bytes 56..63, low byte first. Bit counts of 2^64 or more
    // wrap. Example: 3 input bytes give 24 bits, stored as 0x18 followed by seven zero bytes.
    while (bufferOffset < 64) {
      buffer[bufferOffset++] = (byte) (byteCount & 0xff);
      buffer[bufferOffset++] = (byte) (byteCount >>> 8);
      buffer[bufferOffset++] = (byte) (byteCount >>> 16);
      buffer[bufferOffset++] = (byte) (byteCount >>> 24);
      byteCount >>>= 32;
    }

    // Do the final processing of the update input buffer.

    processBlock();

    // The digest is 128 bits, i.e. 16 bytes.
    digest = new byte[128 / 8];


    int dp = 0;

    // Now, produce and return the digest

    for (int i = 0; i < 4; i++) {
      // Example: a state word of 0x67452301 is emitted as 01 23 45 67.
      digest[dp++] = (byte) (state[i] & 0xff);
      digest[dp++] = (byte) (state[i] >>> 8);
      digest[dp++] = (byte) (state[i] >>> 16);
      digest[dp++] = (byte) (state[i] >>> 24);
      // State is cleared here, so reset must be called before hashing again.
      state[i] = 0;
    }

    return digest;
  }

  // Process the update input buffer.
  private void processBlock() {
    // Define four local variables that make up the state
    // of the hash value calculation.

    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];

    // The update is performed using 48 total steps.
    // The first 16 use the selection function.
    // The next 16 use the majority function.
    // The final 16 use the parity function.

    int bp = 0;

    // Builds little-endian words. The masks strip sign extension: byte 0x80 is -128, (-128 << 8)
    // is 0xFFFF8000, and & 0xff00 keeps only 0x8000.
    for (int i = 0; i < 16; i++)
      words[i] = buffer[bp++] << 0 & 0xff | buffer[bp++] << 8 & 0xff00 | buffer[bp++] << 16 & 0xff0000 | buffer[bp++] << 24 & 0xff000000;

    // Rotation amounts for each round. Each step uses the amount that matches its register
    // position (a, d, c, b).
    final int S11 = 3;
    final int S12 = 7;
    final int S13 = 11;
    final int S14 = 19;
    final int S21 = 3;
    final int S22 = 5;
    final int S23 = 9;
    final int S24 = 13;
    final int S31 = 3;
    final int S32 = 9;
    final int S33 = 11;
    final int S34 = 15;

    // Generate the next state of the hash value calculation.


    a += ((b & c) | (~b & d)) + words[0];
    // Left rotation. >>> is required so the vacated high bits fill with zeros, not copies of the
    // sign bit.
    a = a << S11 | a >>> (32 - S11);
    d += ((a & b) | (~a & c)) + words[1];
    d = d << S12 | d >>> (32 - S12);
    c += ((d & a) | (~d & b)) + words[2];
    c = c << S13 | c >>> (32 - S13);
    b += ((c & d) | (~c & a)) + words[3];
    b = b << S14 | b >>> (32 - S14);
    a += ((b & c) | (~b & d)) + words[4];
    a = a << S11 | a >>> (32 - S11);
    d += ((a & b) | (~a & c)) + words[5];
    d = d << S12 | d >>> (32 - S12);
    c += ((d & a) | (~d & b)) + words[6];
    c = c << S13 | c >>> (32 - S13);
    b += ((c & d) | (~c & a)) + words[7];
    b = b << S14 | b >>> (32 - S14);
    a += ((b & c) | (~b & d)) + words[8];
    a = a << S11 | a >>> (32 - S11);
    d += ((a & b) | (~a & c)) + words[9];
    d = d << S12 | d >>> (32 - S12);
    c += ((d & a) | (~d & b)) + words[10];
    c = c << S13 | c >>> (32 - S13);
    b += ((c & d) | (~c & a)) + words[11];
    b = b << S14 | b >>> (32 - S14);
    a += ((b & c) | (~b & d)) + words[12];
    a = a << S11 | a >>> (32 - S11);
    d += ((a & b) | (~a & c)) + words[13];
    d = d << S12 | d >>> (32 - S12);
    c += ((d & a) | (~d & b)) + words[14];
    c = c << S13 | c >>> (32 - S13);
    b += ((c & d) | (~c & a)) + words[15];
    b = b << S14 | b >>> (32 - S14);
    // The second round uses the majority function plus 0x5a827999 and reads the words in column
    // order 0, 4, 8, 12, 1, ...
    a += ((b & c) | (b & d) | (c & d)) + words[0] + 0x5a827999;
    a = a << S21 | a >>> (32 - S21);
    d += ((a & b) | (a & c) | (b & c)) + words[4] + 0x5a827999;
    d = d << S22 | d >>> (32 - S22);
    c += ((d & a) | (d & b) | (a & b)) + words[8] + 0x5a827999;
    c = c << S23 | c >>> (32 - S23);
    b += ((c & d) | (c & a) | (d & a)) + words[12] + 0x5a827999;
    b = b << S24 | b >>> (32 - S24);
    a += ((b & c) | (b & d) | (c & d)) + words[1] + 0x5a827999;
    a = a << S21 | a >>> (32 - S21);
    d += ((a & b) | (a & c) | (b & c)) + words[5] + 0x5a827999;
    d = d << S22 | d >>> (32 - S22);
    c += ((d & a) | (d & b) | (a & b)) + words[9] + 0x5a827999;
    c = c << S23 | c >>> (32 - S23);
    b += ((c & d) | (c & a) | (d & a)) + words[13] + 0x5a827999;
    b = b << S24 | b >>> (32 - S24);
    a += ((b & c) | (b & d) | (c & d)) + words[2] + 0x5a827999;
    a = a << S21 | a >>> (32 - S21);
    d += ((a & b) | (a & c) | (b & c)) + words[6] + 0x5a827999;
    d = d << S22 | d >>> (32 - S22);
    c += ((d & a) | (d & b) | (a & b)) + words[10] + 0x5a827999;
    c = c << S23 | c >>> (32 - S23);
    b += ((c & d) | (c & a) | (d & a)) + words[14] + 0x5a827999;
    b = b << S24 | b >>> (32 - S24);
    a += ((b & c) | (b & d) | (c & d)) + words[3] + 0x5a827999;
    a = a << S21 | a >>> (32 - S21);
    d += ((a & b) | (a & c) | (b & c)) + words[7] + 0x5a827999;
    d = d << S22 | d >>> (32 - S22);
    c += ((d & a) | (d & b) | (a & b)) + words[11] + 0x5a827999;
    c = c << S23 | c >>> (32 - S23);
    b += ((c & d) | (c & a) | (d & a)) + words[15] + 0x5a827999;
    b = b << S24 | b >>> (32 - S24);
    // The third round uses the parity function plus 0x6ed9eba1 and reads the words in order 0, 8,
    // 4, 12, 2, 10, ...
    a += ((b ^ c ^ d)) + words[0] + 0x6ed9eba1;
    a = a << S31 | a >>> (32 - S31);
    d += ((a ^ b ^ c)) + words[8] + 0x6ed9eba1;
    d = d << S32 | d >>> (32 - S32);
    c += ((d ^ a ^ b)) + words[4] + 0x6ed9eba1;
    c = c << S33 | c >>> (32 - S33);
    b += ((c ^ d ^ a)) + words[12] + 0x6ed9eba1;
    b = b << S34 | b >>> (32 - S34);
    a += ((b ^ c ^ d)) + words[2] + 0x6ed9eba1;
    a = a << S31 | a >>> (32 - S31);
    d += ((a ^ b ^ c)) + words[10] + 0x6ed9eba1;
    d = d << S32 | d >>> (32 - S32);
    c += ((d ^ a ^ b)) + words[6] + 0x6ed9eba1;
    c = c << S33 | c >>> (32 - S33);
    b += ((c ^ d ^ a)) + words[14] + 0x6ed9eba1;
    b = b << S34 | b >>> (32 - S34);
    a += ((b ^ c ^ d)) + words[1] + 0x6ed9eba1;
    a = a << S31 | a >>> (32 - S31);
    d += ((a ^ b ^ c)) + words[9] + 0x6ed9eba1;
    d = d << S32 | d >>> (32 - S32);
    c += ((d ^ a ^ b)) + words[5] + 0x6ed9eba1;
    c = c << S33 | c >>> (32 - S33);
    b += ((c ^ d ^ a)) + words[13] + 0x6ed9eba1;
    b = b << S34 | b >>> (32 - S34);
    a += ((b ^ c ^ d)) + words[3] + 0x6ed9eba1;
    a = a << S31 | a >>> (32 - S31);
    d += ((a ^ b ^ c)) + words[11] + 0x6ed9eba1;
    d = d << S32 | d >>> (32 - S32);
    c += ((d ^ a ^ b)) + words[7] + 0x6ed9eba1;
    c = c << S33 | c >>> (32 - S33);
    b += ((c ^ d ^ a)) + words[15] + 0x6ed9eba1;
    b = b << S34 | b >>> (32 - S34);

    // Add the result into the state

    state[0] = state[0] + a;
    // All these additions wrap modulo 2^32 through int overflow.
    state[1] = state[1] + b;
    state[2] = state[2] + c;
    state[3] = state[3] + d;
    // Marks the block as consumed; update and finish rely on this to refill from offset 0.
    bufferOffset = 0;
  }

  // Holds the state of the digest.  Each time 64 bytes of data
  // are transferred to the engine, the values in this array are
  // modified.
  private int[] state = new int[4];

  // Data update buffer.  When 64 bytes are collected, the hash
  // engine is updated.
  private byte[] buffer = new byte[64];

  // Local work area.
  private int[] words = new int[16];

  // Offset into data update buffer.
  private int bufferOffset = 0;

  // Counts the number of bytes processed.
  private long byteCount = 0;

}
