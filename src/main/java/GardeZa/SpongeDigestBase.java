package GardeZa;

/**
 * The Keccak-f[1600] sponge under {@link SpongeDigest}: input is gathered in blocks of
 * rateBytes and each full block is absorbed into the state; the subclass pads the last
 * block and squeezes the output in generateOutput.
 */
abstract class SpongeDigestBase extends HashAlgorithm {

  private static final long[] ROUND_CONSTANTS = {
    0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
    0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
    0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
    0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
    0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
    0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
  };

  // rotation of lane state[x][y]
  private static final int[][] ROTATIONS = {
    {0, 36, 3, 41, 18}, {1, 44, 10, 45, 2}, {62, 6, 43, 15, 61}, {28, 55, 25, 21, 56}, {27, 20, 39, 8, 14}
  };

  // state[x][y] holds lane x + 5 * y
  protected long[][] state = new long[5][5];
  protected int rateBytes = 136;
  protected int digestBits = 512;
  protected byte[] inputBuffer = new byte[200];
  protected int inputCount = 0;

  /** Clears the state and the buffered input; the digest size is kept. */
  public void reset() {
    state = new long[5][5];
    inputCount = 0;
  }

  protected void update(byte[] input, int offset, int length) {
    for (int i = 0; i < length; i++) {
      inputBuffer[inputCount++] = input[offset + i];
      if (inputCount == rateBytes) {
        absorb(inputBuffer, rateBytes);
        inputCount = 0;
      }
    }
  }

  public int getDigestLength() {
    return digestBits / 8;
  }

  protected byte[] finish() {
    return generateOutput();
  }

  protected abstract byte[] generateOutput();

  /** XORs the first len bytes of block into the lanes, low byte first, and permutes. */
  protected void absorb(byte[] block, int len) {
    for (int i = 0; i < len; i++) {
      int lane = i / 8;
      state[lane % 5][lane / 5] ^= (block[i] & 0xFFL) << (8 * (i % 8));
    }
    permute();
  }

  private void permute() {
    long[] c = new long[5];
    long[][] b = new long[5][5];
    for (int round = 0; round < 24; round++) {
      for (int x = 0; x < 5; x++) {
        c[x] = state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4];
      }
      for (int x = 0; x < 5; x++) {
        long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
        for (int y = 0; y < 5; y++) {
          state[x][y] ^= d;
        }
      }
      for (int x = 0; x < 5; x++) {
        for (int y = 0; y < 5; y++) {
          b[y][(2 * x + 3 * y) % 5] = Long.rotateLeft(state[x][y], ROTATIONS[x][y]);
        }
      }
      for (int x = 0; x < 5; x++) {
        for (int y = 0; y < 5; y++) {
          state[x][y] = b[x][y] ^ (~b[(x + 1) % 5][y] & b[(x + 2) % 5][y]);
        }
      }
      state[0][0] ^= ROUND_CONSTANTS[round];
    }
  }
}
