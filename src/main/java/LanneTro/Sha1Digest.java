/*
 * Computes SHA-1 digests. update buffers input into 64-byte blocks and compresses each full block
 * into five state words, keeping a 64-bit bit count across two ints. computeHash pads the final
 * block with that length, then writes the state out big-endian as 20 bytes. reset restores the
 * initial state for reuse.
 */
package LanneTro;

public class Sha1Digest extends Digest3
{
  /**
   * The four SHA-1 round constants, one for each 20-round stage.
   */
  private static final int[] ROUND_CONSTANTS =
  { 1518500249, 1859775393, -1894007588, -899497514 };
  private static final int DIGEST_WORDS = 20;
  private int[] hashState;
  private int bufferOffset;
  private byte[] buffer;
  private int countHigh;
  private int countLow;
  private boolean finished;
  private int[] wordSchedule;

  public static Digest3 create() {
    return new Sha1Digest();
  }

  public static Digest3 newDigest() { return create(); }

  public Sha1Digest() {
    this.hashState = new int[20];
    this.bufferOffset = 0;
    this.buffer = new byte[64];
    this.countHigh = 0;
    this.countLow = 0;

    this.finished = false;

    this.wordSchedule = new int[80];
    this.hashSize = 160;
    try {
      reset();
    } catch (Exception ignored) {
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Every field is copied into a new instance, so the copy and the original can be updated
    // independently.
    Sha1Digest copy = new Sha1Digest();
    for (int i = 0; i < 20; i++)
      copy.hashState[i] = this.hashState[i];
    copy.bufferOffset = this.bufferOffset;
    for (int i = 0; i < this.buffer.length; i++)
      copy.buffer[i] = this.buffer[i];
    copy.countHigh = this.countHigh;
    copy.countLow = this.countLow;

    copy.finished = this.finished;
    for (int i = 0; i < this.wordSchedule.length; i++) {
      copy.wordSchedule[i] = this.wordSchedule[i];
    }
    return copy;
  }

  @Override
  public void reset() throws QueryException {
    this.countLow = 0;
    this.countHigh = 0;
    this.bufferOffset = 0;

    // The five standard SHA-1 initial words; only the first five slots of hashState are used.
    this.hashState[0] = 1732584193;
    this.hashState[1] = -271733879;
    this.hashState[2] = -1732584194;
    this.hashState[3] = 271733878;
    this.hashState[4] = -1009589776;

    this.finished = false;
  }

  @Override
  protected byte[] computeHash() {
    // Padding happens once. The finished flag lets a second call return the same digest from the
    // unchanged state.
    if (!this.finished) {
      padAndProcess();

      for (int i = 0; i < 64; i++)
        this.buffer[i] = 0;
      this.countLow = 0;
      this.countHigh = 0;

      this.finished = true;
    }
    this.hashValue = new byte[20];
    for (int i = 0; i < 20; i++) {
      // Byte i comes from word i/4, shifted so the high byte comes first; for i = 5 that is word 1
      // shifted right by 16.
      this.hashValue[i] = (byte)(this.hashState[(i >>> 2)] >>> 8 * (3 - (i & 0x3)));
    }
    return this.hashValue;
  }

  @Override
  protected void update(byte[] inputBuffer, int inputOffset, int bytes)
  {
    if (inputBuffer == null) {
      throw new NullParameterException2("data");
    }

    while (bytes > 0)
    {
      int workBytes = Math.min(bytes, 64 - this.bufferOffset);
      ArrayUtil.copy(inputBuffer, inputOffset, this.buffer, this.bufferOffset, workBytes);

      inputOffset += workBytes;
      bytes -= workBytes;
      this.bufferOffset += workBytes;

      // bit count is kept as a 64-bit value split over two ints
      int newCountLow = this.countLow + workBytes * 8;
      // A carry is detected when the low word crosses from negative back to non-negative; for
      // example, -256 plus 512 bits gives 256 and increments countHigh. If countHigh wraps to
      // zero, the loop stops.
      if ((this.countLow < 0) && (newCountLow >= 0))
      {
        this.countHigh += 1;
        if (this.countHigh == 0)
          break;
      }
      this.countLow = newCountLow;
      // A full block is compressed at once, and processBlock resets bufferOffset to 0.
      if (this.bufferOffset == 64)
      {
        processBlock();
      }
    }
  }

  private void processBlock() {
    int i;
    int outer;
    // The block is read as sixteen big-endian words, then expanded to 80 words by XOR of earlier
    // words rotated left by one.
    for (outer = 0; outer < 16; outer++) {
      this.wordSchedule[outer] = (this.buffer[(outer * 4)] << 24 & 0xFF000000);
      this.wordSchedule[outer] |= this.buffer[(outer * 4 + 1)] << 16 & 0xFF0000;
      this.wordSchedule[outer] |= this.buffer[(outer * 4 + 2)] << 8 & 0xFF00;
      this.wordSchedule[outer] |= this.buffer[(outer * 4 + 3)] & 0xFF;
    }

    for (outer = 16; outer < 80; outer++) {
      i = this.wordSchedule[(outer - 3)] ^ this.wordSchedule[(outer - 8)] ^ this.wordSchedule[(outer - 14)] ^ this.wordSchedule[(outer - 16)];
      this.wordSchedule[outer] = (i << 1 | i >>> 31);
    }

    // outer, i, above, higher and high hold the five working words. Each round shifts them down
    // one place, with i rotated left by 30.
    outer = this.hashState[0];
    i = this.hashState[1];
    int above = this.hashState[2];
    int higher = this.hashState[3];
    int high = this.hashState[4];

    for (int c = 0; c < 20; c++) {
      // Rounds 0 to 19 use the choose function: bits of above where i is set, and bits of higher
      // elsewhere.
      int weight = (outer << 5 | outer >>> 27) + (i & above | (i ^ 0xFFFFFFFF) & higher) + high + this.wordSchedule[c] + ROUND_CONSTANTS[0];

      high = higher;
      higher = above;
      above = i << 30 | i >>> 2;
      i = outer;
      outer = weight;
    }

    for (int c = 20; c < 40; c++) {
      int weight = (outer << 5 | outer >>> 27) + (i ^ above ^ higher) + high + this.wordSchedule[c] + ROUND_CONSTANTS[1];

      high = higher;
      higher = above;
      above = i << 30 | i >>> 2;
      i = outer;
      outer = weight;
    }

    for (int c = 40; c < 60; c++) {
      // Rounds 40 to 59 take the bitwise majority of i, above and higher, while rounds 20 to 39
      // and 60 to 79 use their XOR.
      int weight = (outer << 5 | outer >>> 27) + (i & above | i & higher | above & higher) + high + this.wordSchedule[c] + ROUND_CONSTANTS[2];

      high = higher;
      higher = above;
      above = i << 30 | i >>> 2;
      i = outer;
      outer = weight;
    }

    for (int c = 60; c < 80; c++) {
      int weight = (outer << 5 | outer >>> 27) + (i ^ above ^ higher) + high + this.wordSchedule[c] + ROUND_CONSTANTS[3];

      high = higher;
      higher = above;
      above = i << 30 | i >>> 2;
      i = outer;
      outer = weight;
    }

    this.hashState[0] += outer;
    this.hashState[1] += i;
    this.hashState[2] += above;
    this.hashState[3] += higher;
    this.hashState[4] += high;

    this.bufferOffset = 0;
  }

  private void padAndProcess() {
    // The 0x80 marker and the 8-byte length need 9 bytes, so with more than 55 bytes buffered they
    // do not fit and an extra block is processed. For example, with 60 bytes buffered: the marker
    // goes at 60, zeros fill to 63, the block is processed, then zeros fill up to 56.
    if (this.bufferOffset > 55) {
      this.buffer[(this.bufferOffset++)] = -128;
      while (this.bufferOffset < 64) {
        this.buffer[(this.bufferOffset++)] = 0;
      }

      processBlock();

      while (this.bufferOffset < 56) {
        this.buffer[(this.bufferOffset++)] = 0;
      }
    }
    else {
      this.buffer[(this.bufferOffset++)] = -128;
      while (this.bufferOffset < 56) {
        this.buffer[(this.bufferOffset++)] = 0;
      }
    }

    // The bit count goes into bytes 56 to 63 big-endian, high word first.
    this.buffer[56] = (byte)(this.countHigh >>> 24);
    this.buffer[57] = (byte)(this.countHigh >>> 16);
    this.buffer[58] = (byte)(this.countHigh >>> 8);
    this.buffer[59] = (byte)this.countHigh;
    this.buffer[60] = (byte)(this.countLow >>> 24);
    this.buffer[61] = (byte)(this.countLow >>> 16);
    this.buffer[62] = (byte)(this.countLow >>> 8);
    this.buffer[63] = (byte)this.countLow;
    processBlock();
  }
}
