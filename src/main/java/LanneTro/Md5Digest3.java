package LanneTro;

/** MD5 implementation
*/
public class Md5Digest3 extends Digest {

 private int[] state;
 private int[] count;
 private byte[] buffer;

  public Md5Digest3() {
    state = new int[4];
    count = new int[2];
    buffer = new byte[64];
    // The size is given in bits: 128 bits is 16 bytes, which matches the four state words.
    hashSize = 128;
    try {
    	// Any exception from reset() is swallowed here, so construction never throws.
    	reset();
    } catch (Exception e2) {
    }
  }



  /** Clone this object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    Md5Digest3 copy = new Md5Digest3();

    // Copies element by element so the clone never shares arrays with this object.
    for (int i = 0; i < this.state.length;i++ ) copy.state[i] = this.state[i];
    for (int i = 0; i < this.count.length;i++ ) copy.count[i] = this.count[i];
    for (int i = 0; i < this.buffer.length;i++ ) copy.buffer[i] = this.buffer[i];
    return copy;
  }

  /** resets digest value to a default state
   */
  @Override
  public void reset() {
    count[0] = count[1] = 0;

    // Load magic initialization constants.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    for( int i = 0; i < buffer.length;i++) buffer[i] = 0;
  }

  /** MD5 block update operation.
      Continues an MD5 message-digest operation, processing another
      message block, and updating the context.
      The input consists of the message as an array of bytes. The
      parameters inputOffset and inputLen reference a block of bytes
      to be consumed.
   */
  @Override
  protected void updateDigest(byte[] input, int inputOffset, int inputLen) {
    int i, index, partLen;

    // count[0] is the low word of the message length in bits. Shifting right by 3 gives bytes, and
    // masking with 0x3F gives the offset into the 64-byte buffer. For example, after 100 bytes:
    // 800 bits, then 100, then 100 mod 64 = 36.
    index = ((count[0] >>> 3) & 0x3F);

    // Update bit count
    if ( ((count[0] += (inputLen << 3)) & 0xffffffffL) < (inputLen << 3) )
      count[1]++;
    // Bits of inputLen above bit 29 are lost by the shift left by 3, so they go into the high
    // word.
    count[1] += (inputLen >>> 29);

    partLen = 64 - index;

    // Transform as many times as possible.
    if (inputLen >= partLen) {
      System.arraycopy(input, inputOffset, buffer, index, partLen);
      transform(buffer);
      for ( i = partLen; i+63 < inputLen; i += 64) {
        byte[] block = new byte[64];
        System.arraycopy(input, i+inputOffset, block, 0,  block.length);
        transform(block);
      }
      index = 0;
    } else i = 0;
    // Input buffer
    System.arraycopy(input, i+inputOffset, buffer, index, inputLen - i);
  }

  /** MD5 finalization method.
      Ends the MD5 message-digest operation, storing and returning
      the digest value.
      Returns an array of byte with length 16
   */
  @Override
  protected byte[] finishDigest() {
    // The length must be taken before padding, because updateDigest() advances count.
    byte[] bits = toBytes(count);
    int index, padLen;

    // Pad out to 56 mod 64.
    index = ((count[0] >>> 3) & 0x3f);
    // Pads so the length becomes 56 mod 64, leaving 8 bytes for the bit length. At offset 60 it
    // pads 120 - 60 = 60 bytes, giving 120 = 56 mod 64. At offset 56 it pads a full 64 bytes.
    padLen = (index < 56) ? (56 - index) : (120 - index);
    byte[] padding = new byte[padLen];
    // The first padding byte is 0x80: a single 1 bit followed by zeros.
    padding[0]= -128;
    for ( int k = 1; k < padLen; k++) padding[k] = 0;

    updateDigest(padding, 0, padding.length);

    updateDigest(bits, 0, bits.length);

    // The digest is the four state words written low byte first, 16 bytes in all.
    hashValue = toBytes(state);

    return hashValue;
  }

  /** MD5 basic transformation method.
      Transforms state based on buffer block.
   */
  private void transform(byte block[]) {
    // Four rounds of 16 steps over the 16 little-endian words of the block. Each step adds,
    // rotates and mixes one word.
    int a = state[0], b = state[1], c = state[2], d = state[3];
    int[] x = toInts(block);

    /* Round 1 */
    a = b + (((a = a + ((b & c) | (~b & d)) + x[ 0] - 680876936) << 7) | (a >>> 25)); // 1
    d = a + (((d = d + ((a & b) | (~a & c)) + x[ 1] - 389564586) << 12) | (d >>> 20)); // 2
    c = d + (((c = c + ((d & a) | (~d & b)) + x[ 2] + 606105819) << 17) | (c >>> 15)); // 3
    b = c + (((b = b + ((c & d) | (~c & a)) + x[ 3] - 1044525330) << 22) | (b >>> 10)); // 4
    a = b + (((a = a + ((b & c) | (~b & d)) + x[ 4] - 176418897) << 7) | (a >>> 25)); // 5
    d = a + (((d = d + ((a & b) | (~a & c)) + x[ 5] + 1200080426) << 12) | (d >>> 20)); // 6
    c = d + (((c = c + ((d & a) | (~d & b)) + x[ 6] - 1473231341) << 17) | (c >>> 15)); // 7
    b = c + (((b = b + ((c & d) | (~c & a)) + x[ 7] - 45705983) << 22) | (b >>> 10)); // 8
    a = b + (((a = a + ((b & c) | (~b & d)) + x[ 8] + 1770035416) << 7) | (a >>> 25)); // 9
    d = a + (((d = d + ((a & b) | (~a & c)) + x[ 9] - 1958414417) << 12) | (d >>> 20)); // 10
    c = d + (((c = c + ((d & a) | (~d & b)) + x[10] - 42063) << 17) | (c >>> 15)); // 11
    b = c + (((b = b + ((c & d) | (~c & a)) + x[11] - 1990404162) << 22) | (b >>> 10)); // 12
    a = b + (((a = a + ((b & c) | (~b & d)) + x[12] + 1804603682) << 7) | (a >>> 25)); // 13
    d = a + (((d = d + ((a & b) | (~a & c)) + x[13] - 40341101) << 12) | (d >>> 20)); // 14
    c = d + (((c = c + ((d & a) | (~d & b)) + x[14] - 1502002290) << 17) | (c >>> 15)); // 15
    b = c + (((b = b + ((c & d) | (~c & a)) + x[15] + 1236535329) << 22) | (b >>> 10)); // 16

    /* Round 2 */
    a = b + (((a = a + ((b & d) | (c & ~d)) + x[ 1] - 165796510) << 5) | (a >>> 27)); // 17
    d = a + (((d = d + ((a & c) | (b & ~c)) + x[ 6] - 1069501632) << 9) | (d >>> 23)); // 18
    c = d + (((c = c + ((d & b) | (a & ~b)) + x[11] + 643717713) << 14) | (c >>> 18)); // 19
    b = c + (((b = b + ((c & a) | (d & ~a)) + x[ 0] - 373897302) << 20) | (b >>> 12)); // 20
    a = b + (((a = a + ((b & d) | (c & ~d)) + x[ 5] - 701558691) << 5) | (a >>> 27)); // 21
    d = a + (((d = d + ((a & c) | (b & ~c)) + x[10] + 38016083) << 9) | (d >>> 23)); // 22
    c = d + (((c = c + ((d & b) | (a & ~b)) + x[15] - 660478335) << 14) | (c >>> 18)); // 23
    b = c + (((b = b + ((c & a) | (d & ~a)) + x[ 4] - 405537848) << 20) | (b >>> 12)); // 24
    a = b + (((a = a + ((b & d) | (c & ~d)) + x[ 9] + 568446438) << 5) | (a >>> 27)); // 25
    d = a + (((d = d + ((a & c) | (b & ~c)) + x[14] - 1019803690) << 9) | (d >>> 23)); // 26
    c = d + (((c = c + ((d & b) | (a & ~b)) + x[ 3] - 187363961) << 14) | (c >>> 18)); // 27
    b = c + (((b = b + ((c & a) | (d & ~a)) + x[ 8] + 1163531501) << 20) | (b >>> 12)); // 28
    a = b + (((a = a + ((b & d) | (c & ~d)) + x[13] - 1444681467) << 5) | (a >>> 27)); // 29
    d = a + (((d = d + ((a & c) | (b & ~c)) + x[ 2] - 51403784) << 9) | (d >>> 23)); // 30
    c = d + (((c = c + ((d & b) | (a & ~b)) + x[ 7] + 1735328473) << 14) | (c >>> 18)); // 31
    b = c + (((b = b + ((c & a) | (d & ~a)) + x[12] - 1926607734) << 20) | (b >>> 12)); // 32

    /* Round 3 */
    a = b + (((a = a + ((b ^ c) ^ d) + x[ 5] - 378558) << 4) | (a >>> 28)); // 33
    d = a + (((d = d + ((a ^ b) ^ c) + x[ 8] - 2022574463) << 11) | (d >>> 21)); // 34
    c = d + (((c = c + ((d ^ a) ^ b) + x[11] + 1839030562) << 16) | (c >>> 16)); // 35
    b = c + (((b = b + ((c ^ d) ^ a) + x[14] - 35309556) << 23) | (b >>> 9)); // 36
    a = b + (((a = a + ((b ^ c) ^ d) + x[ 1] - 1530992060) << 4) | (a >>> 28)); // 37
    d = a + (((d = d + ((a ^ b) ^ c) + x[ 4] + 1272893353) << 11) | (d >>> 21)); // 38
    c = d + (((c = c + ((d ^ a) ^ b) + x[ 7] - 155497632) << 16) | (c >>> 16)); // 39
    b = c + (((b = b + ((c ^ d) ^ a) + x[10] - 1094730640) << 23) | (b >>> 9)); // 40
    a = b + (((a = a + ((b ^ c) ^ d) + x[13] + 681279174) << 4) | (a >>> 28)); // 41
    d = a + (((d = d + ((a ^ b) ^ c) + x[ 0] - 358537222) << 11) | (d >>> 21)); // 42
    c = d + (((c = c + ((d ^ a) ^ b) + x[ 3] - 722521979) << 16) | (c >>> 16)); // 43
    b = c + (((b = b + ((c ^ d) ^ a) + x[ 6] + 76029189) << 23) | (b >>> 9)); // 44
    a = b + (((a = a + ((b ^ c) ^ d) + x[ 9] - 640364487) << 4) | (a >>> 28)); // 45
    d = a + (((d = d + ((a ^ b) ^ c) + x[12] - 421815835) << 11) | (d >>> 21)); // 46
    c = d + (((c = c + ((d ^ a) ^ b) + x[15] + 530742520) << 16) | (c >>> 16)); // 47
    b = c + (((b = b + ((c ^ d) ^ a) + x[ 2] - 995338651) << 23) | (b >>> 9)); // 48

    /* Round 4 */
    a = b + (((a = a + (c ^ (b | ~d)) + x[ 0] - 198630844) << 6) | (a >>> 26)); // 49
    d = a + (((d = d + (b ^ (a | ~c)) + x[ 7] + 1126891415) << 10) | (d >>> 22)); // 50
    c = d + (((c = c + (a ^ (d | ~b)) + x[14] - 1416354905) << 15) | (c >>> 17)); // 51
    b = c + (((b = b + (d ^ (c | ~a)) + x[ 5] - 57434055) << 21) | (b >>> 11)); // 52
    a = b + (((a = a + (c ^ (b | ~d)) + x[12] + 1700485571) << 6) | (a >>> 26)); // 53
    d = a + (((d = d + (b ^ (a | ~c)) + x[ 3] - 1894986606) << 10) | (d >>> 22)); // 54
    c = d + (((c = c + (a ^ (d | ~b)) + x[10] - 1051523) << 15) | (c >>> 17)); // 55
    b = c + (((b = b + (d ^ (c | ~a)) + x[ 1] - 2054922799) << 21) | (b >>> 11)); // 56
    a = b + (((a = a + (c ^ (b | ~d)) + x[ 8] + 1873313359) << 6) | (a >>> 26)); // 57
    d = a + (((d = d + (b ^ (a | ~c)) + x[15] - 30611744) << 10) | (d >>> 22)); // 58
    c = d + (((c = c + (a ^ (d | ~b)) + x[ 6] - 1560198380) << 15) | (c >>> 17)); // 59
    b = c + (((b = b + (d ^ (c | ~a)) + x[13] + 1309151649) << 21) | (b >>> 11)); // 60
    a = b + (((a = a + (c ^ (b | ~d)) + x[ 4] - 145523070) << 6) | (a >>> 26)); // 61
    d = a + (((d = d + (b ^ (a | ~c)) + x[11] - 1120210379) << 10) | (d >>> 22)); // 62
    c = d + (((c = c + (a ^ (d | ~b)) + x[ 2] + 718787259) << 15) | (c >>> 17)); // 63
    b = c + (((b = b + (d ^ (c | ~a)) + x[ 9] - 343485551) << 21) | (b >>> 11)); // 64

    // Adds this block's result to the running state, wrapping modulo 2^32.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
  }

  /** Converts an array of ints to an array of bytes.
      Input: Array of ints.
      Returns: Four times the number of input ints converted into bytes.
   */
  private byte[] toBytes(int[] i_array) {

    int i_pos = 0, o_pos = 0;
    // Writes each int low byte first (little-endian), four bytes per int.
    byte[] x = new byte[4*i_array.length];
    while (o_pos < x.length){
      x[o_pos++] = (byte)i_array[i_pos];
      x[o_pos++] = (byte)(i_array[i_pos] >>> 8);
      x[o_pos++] = (byte)(i_array[i_pos] >>> 16);
      x[o_pos++] = (byte)(i_array[i_pos] >>> 24);
      i_pos++;
    }

    return x;
  }

  /** Converts an array of bytes to an array of ints.
      Input: Array of bytes.
      Returns: A fourth the number of input bytes converted into ints.
   */
  private int[] toInts(byte[] x) {

    int i_pos = 0, o_pos = 0;
    // Reads four bytes per int, low byte first. Any 1 to 3 trailing bytes are ignored.
    int[] i_array = new int[x.length/4];

    while (o_pos < i_array.length) {
      i_array[o_pos] = (0x000000FF & (int)x[i_pos++]);
      i_array[o_pos] |= (0x0000FF00 & ((int)x[i_pos++]<< 8));
      i_array[o_pos] |= (0x00FF0000 & ((int)x[i_pos++]<<16));
      i_array[o_pos] |= (0xFF000000 & ((int)x[i_pos++]<<24));
      o_pos++;
    }
    return i_array;
  }

}
