package GardeZa;

public class ChaCha20
{
  /**
   * The four fixed words that fill state slots 0 to 3.
   */
  private static final int[] CONSTANTS = {
    0x61707865,
    0x3320646e,
    0x79622d32,
    0x6b206574
  };

  private int[] state = new int[16];
  private int[] workingState = new int[16];
  private byte[] keystreamBlock = new byte[64];
  private int blockOffset = 0;
  /**
   * Never advanced in the shown code; only reset() writes it.
   */
  private long byteCount = 0;

  public ChaCha20()
  {
    this.reset();
  }

  /** Clears the cipher state and the keystream buffer.
    */
  public void reset()
  {
    for (int i=0; i<state.length; i++)
      workingState[i] = state[i] = 0;
    for (int i=0; i<keystreamBlock.length; i++)
      keystreamBlock[i] = 0;
    this.blockOffset = 0;
    this.byteCount = 0;
  }

  /** Initializes the key and nonce for encryption or decryption of
    * a packet of data.
    */
  public void init(byte[] key, byte[] nonce, long startCounter)
  {
    // The keystream position is cleared here, so a new key starts at a fresh block.
    this.blockOffset = 0;
    setupState(state, key, nonce, startCounter);
  }

  /** Process X bytes of plain text or cipher text in 'data'
    * producing X bytes of cipher text or plain text respectively.
    */
  public void processBytes(byte[] data)
    throws ConfigException
  {
    xorKeystream(data, state, workingState, keystreamBlock,
      blockOffset);
    // The position is kept modulo 64, so the next call carries on inside the same keystream block.
    this.blockOffset += data.length;
    this.blockOffset %= 64;
  }

  /** Process X bytes of plain text or cipher text in 'data'
    * producing X bytes of cipher text or plain text respectively.
    */
  public void processBytesAlt(byte[] data)
    throws ConfigException
  {
    // Same behavior as processBytes.
    xorKeystream(data, state, workingState, keystreamBlock,
      blockOffset);
    this.blockOffset += data.length;
    this.blockOffset %= 64;
  }

  /**
   * The core stream cipher function for ChaCha20.
   *
   * @param roundCount the number of rounds to run.
   * @param sIn reference to the state array.
   * @param s reference to the working copy of the state.
   * @param out reference to the output keystream.
   */
  private static void chachaRounds(int roundCount,
      int[] sIn, int[] s, byte[] out)
  {
    System.arraycopy(sIn, 0, s, 0, 16);

    int count = roundCount;
    // Each pass runs one column round and one diagonal round, so 20 rounds take 10 passes.
    while (count > 0)
    {
      s[ 0] += s[ 4]; s[12] = rotateLeft(s[12] ^ s[ 0], 16);
      s[ 8] += s[12]; s[ 4] = rotateLeft(s[ 4] ^ s[ 8], 12);
      s[ 0] += s[ 4]; s[12] = rotateLeft(s[12] ^ s[ 0],  8);
      s[ 8] += s[12]; s[ 4] = rotateLeft(s[ 4] ^ s[ 8],  7);
      s[ 1] += s[ 5]; s[13] = rotateLeft(s[13] ^ s[ 1], 16);
      s[ 9] += s[13]; s[ 5] = rotateLeft(s[ 5] ^ s[ 9], 12);
      s[ 1] += s[ 5]; s[13] = rotateLeft(s[13] ^ s[ 1],  8);
      s[ 9] += s[13]; s[ 5] = rotateLeft(s[ 5] ^ s[ 9],  7);
      s[ 2] += s[ 6]; s[14] = rotateLeft(s[14] ^ s[ 2], 16);
      s[10] += s[14]; s[ 6] = rotateLeft(s[ 6] ^ s[10], 12);
      s[ 2] += s[ 6]; s[14] = rotateLeft(s[14] ^ s[ 2],  8);
      s[10] += s[14]; s[ 6] = rotateLeft(s[ 6] ^ s[10],  7);
      s[ 3] += s[ 7]; s[15] = rotateLeft(s[15] ^ s[ 3], 16);
      s[11] += s[15]; s[ 7] = rotateLeft(s[ 7] ^ s[11], 12);
      s[ 3] += s[ 7]; s[15] = rotateLeft(s[15] ^ s[ 3],  8);
      s[11] += s[15]; s[ 7] = rotateLeft(s[ 7] ^ s[11],  7);

      s[ 0] += s[ 5]; s[15] = rotateLeft(s[15] ^ s[ 0], 16);
      s[10] += s[15]; s[ 5] = rotateLeft(s[ 5] ^ s[10], 12);
      s[ 0] += s[ 5]; s[15] = rotateLeft(s[15] ^ s[ 0],  8);
      s[10] += s[15]; s[ 5] = rotateLeft(s[ 5] ^ s[10],  7);
      s[ 1] += s[ 6]; s[12] = rotateLeft(s[12] ^ s[ 1], 16);
      s[11] += s[12]; s[ 6] = rotateLeft(s[ 6] ^ s[11], 12);
      s[ 1] += s[ 6]; s[12] = rotateLeft(s[12] ^ s[ 1],  8);
      s[11] += s[12]; s[ 6] = rotateLeft(s[ 6] ^ s[11],  7);
      s[ 2] += s[ 7]; s[13] = rotateLeft(s[13] ^ s[ 2], 16);
      s[ 8] += s[13]; s[ 7] = rotateLeft(s[ 7] ^ s[ 8], 12);
      s[ 2] += s[ 7]; s[13] = rotateLeft(s[13] ^ s[ 2],  8);
      s[ 8] += s[13]; s[ 7] = rotateLeft(s[ 7] ^ s[ 8],  7);
      s[ 3] += s[ 4]; s[14] = rotateLeft(s[14] ^ s[ 3], 16);
      s[ 9] += s[14]; s[ 4] = rotateLeft(s[ 4] ^ s[ 9], 12);
      s[ 3] += s[ 4]; s[14] = rotateLeft(s[14] ^ s[ 3],  8);
      s[ 9] += s[14]; s[ 4] = rotateLeft(s[ 4] ^ s[ 9],  7);

      count -= 2;
    }
    // Adding the input state back into the working state gives the keystream block.
    for (int i = 0; i < 16; i++)
      writeIntLE(s[i] + sIn[i], out, i * 4);
  }

  /**
   * Reads a 32-bit little-endian integer from data, starting at the given offset.
   *
   * @param data the data to read from.
   * @param but the offset to begin reading.
   * @return the 32-bit little-endian integer that was read from data at the offset.
   */
  private static int readIntLE(byte[] data, int but)
  {
    // Masking each shifted byte stops sign extension from spreading into the higher bits.
    return (((int)data[but]) & 0xFF) | ((((int)data[but +  1]) << 8) & 0xFF00) |
      ((((int)data[but + 2]) << 16) & 0xFF0000) | ((((int)data[but + 3]) << 24) & 0xFF000000);
  }
  /**
   * Writes a 32-bit little-endian integer into data, starting at the given offset.
   *
   * @param x the number to be written to data.
   * @param data the array to write the 32-bit little-endian integer x into.
   * @param but the offset to begin writing.
   */
  public static void writeIntLE(int x, byte[] data, int but)
  {
    data[but++] = (byte)x;
    data[but++] = (byte)(x >>> 8);
    data[but++] = (byte)(x >>> 16);
    data[but++] = (byte)(x >>> 24);
  }

  private static int rotateLeft(int v, int n)
  {
    // Java masks shift counts to 5 bits, so -n acts as 32-n; rotateLeft(x, 8) shifts right by 24.
    return (v << n) | (v >>> -n);
  }

  /**
   * This function sets up the internal state of ChaCha from the supplied key, nonce, and counter.
   *
   * @param s the array used to represent the state of ChaCha.
   * @param key the 32-byte key to be used by ChaCha.
   * @param nonce the 12-byte or 8-byte nonce to be used by ChaCha.
   * @param counter the initial block counter.
   */
  public static void setupState(int[] s, byte[] key, byte[] nonce, long counter)
  {
    System.arraycopy(CONSTANTS, 0, s, 0, 4);

    // Needs a key of at least 32 bytes.
    s[ 4] = readIntLE(key,  0);
    s[ 5] = readIntLE(key,  4);
    s[ 6] = readIntLE(key,  8);
    s[ 7] = readIntLE(key, 12);
    s[ 8] = readIntLE(key, 16);
    s[ 9] = readIntLE(key, 20);
    s[10] = readIntLE(key, 24);
    s[11] = readIntLE(key, 28);

    // Nonces of any length other than 12 or 8 leave slots 12 to 15 as they were.
    if (nonce.length == 12)
    {
      // If 96-bit nonce, it's padded with 32-bit counter.
      s[12] = (int)counter;
      s[13] = readIntLE(nonce,  0);
      s[14] = readIntLE(nonce,  4);
      s[15] = readIntLE(nonce,  8);
    }
    else if (nonce.length == 8)
    {
      // If 64-bit nonce, its padded with 64-bit counter.
      s[12] = (int)counter;
      s[13] = (int)(counter >>> 32);
      s[14] = readIntLE(nonce, 0);
      s[15] = readIntLE(nonce, 4);
    }
  }

  /**
   * Encrypt/decrypt the bytes of data using ChaCha from state s. A new keystream
   * block is generated, and the block counter incremented, at each 64-byte boundary.
   *
   * @param data a reference to the data being encrypted/decrypted.
   * @param s a reference to the ChaCha state.
   * @param temp a reference to the working copy of the state.
   * @param keystream a reference to the current keystream block.
   * @param offset the current position within the keystream block.
   */
  static void xorKeystream(byte[] data, int[] s, int[] temp, byte[] keystream, int offset)
    throws ConfigException
  {
    for (int i = 0; i < data.length; i++)
    {
      int x = (i + offset) % 64;
      // A new block is generated at each 64-byte boundary, including the first byte when offset is
      // 0.
      if (x == 0)
      {
        chachaRounds(20, s, temp, keystream);
        // Only slot 12 is incremented; wrapping to zero throws instead of reusing keystream. In
        // 8-byte nonce mode slot 13 is never carried into.
        if (++s[12] == 0)
          throw new ConfigException(
            "The ChaCha counter overflow.");
      }

      data[i] = (byte)(keystream[x] ^ data[i]);
    }
  }
}
