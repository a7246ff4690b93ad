/*
 * Computes a SHA-1 digest incrementally. update copies input into a 64-byte buffer, compresses
 * each full block into five state words, and keeps the bit count in two ints. finish pads the last
 * block, appends the bit count big-endian, compresses it, and writes the state out as 20 bytes.
 * The finished flag stops later finish calls from padding again, and reset restores the starting
 * state and clears the flag.
 */
package GardeZa;

/**
 * Streaming digest builder.
 */
public class Sha1Digest3 extends HashAlgorithm
 {
  /**
   * One additive constant for each group of 20 rounds in processBlock.
   */
  private static final int[] ROUND_CONSTANTS = { 1518500249, 1859775393,
      -1894007588, -899497514 };
  /**
   * Sizes both the state array, of which only the first five words are used, and the digest in
   * bytes.
   */
  private static final int HASH_WORDS = 20;
  private int[] state = new int[HASH_WORDS];
  private int bufferOffset = 0;
  private byte[] buffer = new byte[64];
  /**
   * The message length in bits, kept as a high and a low 32-bit word.
   */
  private int lengthHigh = 0;
  private int lengthLow = 0;
  private boolean finished = false;
  /**
   * Expanded message words, rewritten for each block.
   */
  private int[] schedule = new int[80];

  /**
   * Constructor for the Sha1Digest3 object
   */
  public Sha1Digest3()
   {
    digestLength = 160;

     try
      {
       reset();
      }
     catch (Exception ignored) 
      {
      }
   }

  /**
   * Clones the instance
   *
   * @return the cloned copy
   * @throws CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException
   {

    // Copying element by element gives the copy its own arrays, so updating either digest leaves
    // the other unchanged.
    Sha1Digest3 copy = new Sha1Digest3();
    for (int i = 0; i < HASH_WORDS; ++i)
     {
     copy.state[i] = state[i];
     }

    copy.bufferOffset = bufferOffset;

    int i;

    for (i = 0; i < buffer.length; ++i)
     {
     copy.buffer[i] = buffer[i];
     }

    copy.lengthHigh = lengthHigh;
    copy.lengthLow = lengthLow;
    copy.finished = finished;
    for (i = 0; i < schedule.length; ++i)
     {
     copy.schedule[i] = schedule[i];
     }

    return copy;
   }

  /**
   * Resets the state to the state when first created.
   *
   * @throws ValidationException
   */
  @Override
  public void reset() throws CryptoException
   {
    lengthLow = 0;
    lengthHigh = 0;
    bufferOffset = 0;
    state[0] = 1732584193;
    state[1] = -271733879;
    state[2] = -1732584194;
    state[3] = 271733878;
    state[4] = -1009589776;
    finished = false;
   }

  /**
   * Pads and compresses the remaining input if not done yet, and returns the
   * digest.
   *
   * @return the finished hash
   */
  @Override
  protected byte[] finish()
   {
    // The flag stops a second finish from padding again; that call returns the same bytes because
    // the state is unchanged.
    if (!finished)
     {
      padAndFinish();

       for (int i = 0; i < 64; ++i)
        {
        buffer[i] = 0;
        }

      lengthLow = 0;
      lengthHigh = 0;
      finished = true;
     }

    digest = new byte[HASH_WORDS];

     for (int i = 0; i < HASH_WORDS; ++i)
      {
      // Each word is written most significant byte first: i = 5 takes state[1] shifted right by 16
      // bits, which is its second-highest byte.
      digest[i] = (byte) (state[i >>> 2] >>> 8
          * (3 - (i & 3)));
      }

    return digest;
   }

  /**
   * 
   * Updates the instance with data starting at the offset location and
   * continuing for count bytes, compressing each full 64-byte block as the
   * data comes in.
   *
   * @param data data bytes
   * @param offset byte location to start reading from
   * @param length how many bytes to process
   */
  @Override
  protected void update(byte[] data, int offset, int length)
   {
    if (data == null)
     {
      throw new NullParameterException("data");
     }

    while (length > 0)
     {
      // Takes only what fits in the buffer: with bufferOffset 60 and length 10, it copies 4 bytes,
      // compresses the block, then copies 6 on the next pass.
      int chunk = Math.min(length, 64 - bufferOffset);

      ThreadUtil.copy(data, offset, buffer, bufferOffset, chunk);
      offset += chunk;
      length -= chunk;
      bufferOffset += chunk;
      int newLengthLow = lengthLow + chunk * 8;

      // A negative low word that turns non-negative after the addition means the sum carried, so
      // the high word is incremented.
      if ((lengthLow < 0) && (newLengthLow >= 0))
       {
        ++lengthHigh;

         if (lengthHigh == 0)
          {
           break;
          }
       }

      lengthLow = newLengthLow;

       if (bufferOffset == 64)
        {
         processBlock();
        }
     }
   }

  private void processBlock()
   {
     for (int i = 0; i < 16; ++i)
      {
      // Bytes are combined big-endian; the masks drop the sign bits that Java's signed byte brings
      // in on widening.
      schedule[i] = (buffer[(i * 4)] << 24 & 0xFF000000);
      schedule[i] |= (buffer[(i * 4 + 1)] << 16 & 0xFF0000);
      schedule[i] |= (buffer[(i * 4 + 2)] << 8 & 0xFF00);
      schedule[i] |= (buffer[(i * 4 + 3)] & 0xFF);
      }

    for (int i = 16; i < 80; ++i)
     {
      int word = schedule[(i - 3)] ^ schedule[(i - 8)]
          ^ schedule[(i - 14)] ^ schedule[(i - 16)];

      schedule[i] = (word << 1 | word >>> 31);
     }

    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];
    int e = state[4];

    for (int i = 0; i < 20; ++i)
     {
      int temp = (a << 5 | a >>> 27)
          + (b & c | ~b & d)
          + e + schedule[i] + ROUND_CONSTANTS[0];

      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
     }

    for (int i = 20; i < 40; ++i)
     {
      int temp = (a << 5 | a >>> 27) + (b ^ c ^ d)
          + e + schedule[i] + ROUND_CONSTANTS[1];

      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
     }

    for (int i = 40; i < 60; ++i)
     {
      int temp = (a << 5 | a >>> 27)
          + (b & c | b & d | c & d)
          + e + schedule[i] + ROUND_CONSTANTS[2];

      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
     }

    for (int i = 60; i < 80; ++i)
     {
      int temp = (a << 5 | a >>> 27) + (b ^ c ^ d)
          + e + schedule[i] + ROUND_CONSTANTS[3];

      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
     }

    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
    state[4] += e;
    // Marks the buffer empty so that update and padAndFinish start the next block at index 0.
    bufferOffset = 0;
   }

  private void padAndFinish()
   {
    // The last block needs room for the 0x80 marker and the 8-byte length, so more than 55
    // buffered bytes forces an extra block: at 60, bytes 60 to 63 are padded and compressed, then
    // bytes 0 to 55 are zeroed.
    if (bufferOffset > 55)
     {
      buffer[(bufferOffset++)] = -128;

       while (bufferOffset < 64)
        {
        buffer[(bufferOffset++)] = 0;
        }

      processBlock();

       while (bufferOffset < 56)
        {
        buffer[(bufferOffset++)] = 0;
        }
     }
    else
     {
      buffer[(bufferOffset++)] = -128;

       while (bufferOffset < 56)
        {
        buffer[(bufferOffset++)] = 0;
        }
     }

    // The 64-bit bit count goes in big-endian at bytes 56 to 63.
    buffer[56] = (byte) (lengthHigh >>> 24);
    buffer[57] = (byte) (lengthHigh >>> 16);
    buffer[58] = (byte) (lengthHigh >>> 8);
    buffer[59] = (byte) lengthHigh;
    buffer[60] = (byte) (lengthLow >>> 24);
    buffer[61] = (byte) (lengthLow >>> 16);
    buffer[62] = (byte) (lengthLow >>> 8);
    buffer[63] = (byte) lengthLow;
    processBlock();
   }
 }
