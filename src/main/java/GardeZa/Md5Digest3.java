package GardeZa;

public class Md5Digest3 extends HashAlgorithm {

  public Md5Digest3() {
    digestLength = 128;
    reset();
  }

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
      if (bufferOffset == buffer.length)
        processBlock();
    }
  }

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
      digest[dp++] = (byte) (state[i] & 0xff);
      digest[dp++] = (byte) (state[i] >>> 8);
      digest[dp++] = (byte) (state[i] >>> 16);
      digest[dp++] = (byte) (state[i] >>> 24);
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

    // The update is performed using 64 total steps, in four rounds of 16,
    // each with its own function: selection, selection by d, parity and
    // the last one, c ^ (b | ~d).

    int bp = 0;

    for (int i = 0; i < 16; i++)
      words[i] = buffer[bp++] << 0 & 0xff | buffer[bp++] << 8 & 0xff00 | buffer[bp++] << 16 & 0xff0000 | buffer[bp++] << 24 & 0xff000000;

    final int S11 = 7;
    final int S12 = 12;
    final int S13 = 17;
    final int S14 = 22;
    final int S21 = 5;
    final int S22 = 9;
    final int S23 = 14;
    final int S24 = 20;
    final int S31 = 4;
    final int S32 = 11;
    final int S33 = 16;
    final int S34 = 23;
    final int S41 = 6;
    final int S42 = 10;
    final int S43 = 15;
    final int S44 = 21;

    // Generate the next state of the hash value calculation.


    a += ((b & c) | (~b & d)) + words[0] + 0xd76aa478;
    a = (a << S11 | a >>> (32 - S11)) + b;
    d += ((a & b) | (~a & c)) + words[1] + 0xe8c7b756;
    d = (d << S12 | d >>> (32 - S12)) + a;
    c += ((d & a) | (~d & b)) + words[2] + 0x242070db;
    c = (c << S13 | c >>> (32 - S13)) + d;
    b += ((c & d) | (~c & a)) + words[3] + 0xc1bdceee;
    b = (b << S14 | b >>> (32 - S14)) + c;
    a += ((b & c) | (~b & d)) + words[4] + 0xf57c0faf;
    a = (a << S11 | a >>> (32 - S11)) + b;
    d += ((a & b) | (~a & c)) + words[5] + 0x4787c62a;
    d = (d << S12 | d >>> (32 - S12)) + a;
    c += ((d & a) | (~d & b)) + words[6] + 0xa8304613;
    c = (c << S13 | c >>> (32 - S13)) + d;
    b += ((c & d) | (~c & a)) + words[7] + 0xfd469501;
    b = (b << S14 | b >>> (32 - S14)) + c;
    a += ((b & c) | (~b & d)) + words[8] + 0x698098d8;
    a = (a << S11 | a >>> (32 - S11)) + b;
    d += ((a & b) | (~a & c)) + words[9] + 0x8b44f7af;
    d = (d << S12 | d >>> (32 - S12)) + a;
    c += ((d & a) | (~d & b)) + words[10] + 0xffff5bb1;
    c = (c << S13 | c >>> (32 - S13)) + d;
    b += ((c & d) | (~c & a)) + words[11] + 0x895cd7be;
    b = (b << S14 | b >>> (32 - S14)) + c;
    a += ((b & c) | (~b & d)) + words[12] + 0x6b901122;
    a = (a << S11 | a >>> (32 - S11)) + b;
    d += ((a & b) | (~a & c)) + words[13] + 0xfd987193;
    d = (d << S12 | d >>> (32 - S12)) + a;
    c += ((d & a) | (~d & b)) + words[14] + 0xa679438e;
    c = (c << S13 | c >>> (32 - S13)) + d;
    b += ((c & d) | (~c & a)) + words[15] + 0x49b40821;
    b = (b << S14 | b >>> (32 - S14)) + c;
    a += ((b & d) | (c & ~d)) + words[1] + 0xf61e2562;
    a = (a << S21 | a >>> (32 - S21)) + b;
    d += ((a & c) | (b & ~c)) + words[6] + 0xc040b340;
    d = (d << S22 | d >>> (32 - S22)) + a;
    c += ((d & b) | (a & ~b)) + words[11] + 0x265e5a51;
    c = (c << S23 | c >>> (32 - S23)) + d;
    b += ((c & a) | (d & ~a)) + words[0] + 0xe9b6c7aa;
    b = (b << S24 | b >>> (32 - S24)) + c;
    a += ((b & d) | (c & ~d)) + words[5] + 0xd62f105d;
    a = (a << S21 | a >>> (32 - S21)) + b;
    d += ((a & c) | (b & ~c)) + words[10] + 0x02441453;
    d = (d << S22 | d >>> (32 - S22)) + a;
    c += ((d & b) | (a & ~b)) + words[15] + 0xd8a1e681;
    c = (c << S23 | c >>> (32 - S23)) + d;
    b += ((c & a) | (d & ~a)) + words[4] + 0xe7d3fbc8;
    b = (b << S24 | b >>> (32 - S24)) + c;
    a += ((b & d) | (c & ~d)) + words[9] + 0x21e1cde6;
    a = (a << S21 | a >>> (32 - S21)) + b;
    d += ((a & c) | (b & ~c)) + words[14] + 0xc33707d6;
    d = (d << S22 | d >>> (32 - S22)) + a;
    c += ((d & b) | (a & ~b)) + words[3] + 0xf4d50d87;
    c = (c << S23 | c >>> (32 - S23)) + d;
    b += ((c & a) | (d & ~a)) + words[8] + 0x455a14ed;
    b = (b << S24 | b >>> (32 - S24)) + c;
    a += ((b & d) | (c & ~d)) + words[13] + 0xa9e3e905;
    a = (a << S21 | a >>> (32 - S21)) + b;
    d += ((a & c) | (b & ~c)) + words[2] + 0xfcefa3f8;
    d = (d << S22 | d >>> (32 - S22)) + a;
    c += ((d & b) | (a & ~b)) + words[7] + 0x676f02d9;
    c = (c << S23 | c >>> (32 - S23)) + d;
    b += ((c & a) | (d & ~a)) + words[12] + 0x8d2a4c8a;
    b = (b << S24 | b >>> (32 - S24)) + c;
    a += (b ^ c ^ d) + words[5] + 0xfffa3942;
    a = (a << S31 | a >>> (32 - S31)) + b;
    d += (a ^ b ^ c) + words[8] + 0x8771f681;
    d = (d << S32 | d >>> (32 - S32)) + a;
    c += (d ^ a ^ b) + words[11] + 0x6d9d6122;
    c = (c << S33 | c >>> (32 - S33)) + d;
    b += (c ^ d ^ a) + words[14] + 0xfde5380c;
    b = (b << S34 | b >>> (32 - S34)) + c;
    a += (b ^ c ^ d) + words[1] + 0xa4beea44;
    a = (a << S31 | a >>> (32 - S31)) + b;
    d += (a ^ b ^ c) + words[4] + 0x4bdecfa9;
    d = (d << S32 | d >>> (32 - S32)) + a;
    c += (d ^ a ^ b) + words[7] + 0xf6bb4b60;
    c = (c << S33 | c >>> (32 - S33)) + d;
    b += (c ^ d ^ a) + words[10] + 0xbebfbc70;
    b = (b << S34 | b >>> (32 - S34)) + c;
    a += (b ^ c ^ d) + words[13] + 0x289b7ec6;
    a = (a << S31 | a >>> (32 - S31)) + b;
    d += (a ^ b ^ c) + words[0] + 0xeaa127fa;
    d = (d << S32 | d >>> (32 - S32)) + a;
    c += (d ^ a ^ b) + words[3] + 0xd4ef3085;
    c = (c << S33 | c >>> (32 - S33)) + d;
    b += (c ^ d ^ a) + words[6] + 0x04881d05;
    b = (b << S34 | b >>> (32 - S34)) + c;
    a += (b ^ c ^ d) + words[9] + 0xd9d4d039;
    a = (a << S31 | a >>> (32 - S31)) + b;
    d += (a ^ b ^ c) + words[12] + 0xe6db99e5;
    d = (d << S32 | d >>> (32 - S32)) + a;
    c += (d ^ a ^ b) + words[15] + 0x1fa27cf8;
    c = (c << S33 | c >>> (32 - S33)) + d;
    b += (c ^ d ^ a) + words[2] + 0xc4ac5665;
    b = (b << S34 | b >>> (32 - S34)) + c;
    a += (c ^ (b | ~d)) + words[0] + 0xf4292244;
    a = (a << S41 | a >>> (32 - S41)) + b;
    d += (b ^ (a | ~c)) + words[7] + 0x432aff97;
    d = (d << S42 | d >>> (32 - S42)) + a;
    c += (a ^ (d | ~b)) + words[14] + 0xab9423a7;
    c = (c << S43 | c >>> (32 - S43)) + d;
    b += (d ^ (c | ~a)) + words[5] + 0xfc93a039;
    b = (b << S44 | b >>> (32 - S44)) + c;
    a += (c ^ (b | ~d)) + words[12] + 0x655b59c3;
    a = (a << S41 | a >>> (32 - S41)) + b;
    d += (b ^ (a | ~c)) + words[3] + 0x8f0ccc92;
    d = (d << S42 | d >>> (32 - S42)) + a;
    c += (a ^ (d | ~b)) + words[10] + 0xffeff47d;
    c = (c << S43 | c >>> (32 - S43)) + d;
    b += (d ^ (c | ~a)) + words[1] + 0x85845dd1;
    b = (b << S44 | b >>> (32 - S44)) + c;
    a += (c ^ (b | ~d)) + words[8] + 0x6fa87e4f;
    a = (a << S41 | a >>> (32 - S41)) + b;
    d += (b ^ (a | ~c)) + words[15] + 0xfe2ce6e0;
    d = (d << S42 | d >>> (32 - S42)) + a;
    c += (a ^ (d | ~b)) + words[6] + 0xa3014314;
    c = (c << S43 | c >>> (32 - S43)) + d;
    b += (d ^ (c | ~a)) + words[13] + 0x4e0811a1;
    b = (b << S44 | b >>> (32 - S44)) + c;
    a += (c ^ (b | ~d)) + words[4] + 0xf7537e82;
    a = (a << S41 | a >>> (32 - S41)) + b;
    d += (b ^ (a | ~c)) + words[11] + 0xbd3af235;
    d = (d << S42 | d >>> (32 - S42)) + a;
    c += (a ^ (d | ~b)) + words[2] + 0x2ad7d2bb;
    c = (c << S43 | c >>> (32 - S43)) + d;
    b += (d ^ (c | ~a)) + words[9] + 0xeb86d391;
    b = (b << S44 | b >>> (32 - S44)) + c;

    // Add the result into the state

    state[0] = state[0] + a;
    state[1] = state[1] + b;
    state[2] = state[2] + c;
    state[3] = state[3] + d;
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
