package LanneTro;

/**
 * Sponge based digest with a variable output length.
 */
class SpongeOutput extends KeccakDigest {
  protected int securityBits = 256;

  public SpongeOutput() {
    // The default output is 512 bits, and the 136-byte rate equals 1088 bits.
    this.hashSize = 512;
    this.blockSize = 136;
  } // end SpongeOutput()

  /**
   * Sets the number of output bits.
   */
  public void setOutputBits(int value) throws CryptoException2 {
    this.hashSize = value;
  } // end setOutputBits()

  /**
   * Called to terminate the input stream and return the hash.
   */
  @Override
  protected byte[] finishDigest() {
    // First, pad the buffer to a multiple of the block size
    byte[] b = padMessage(this.buffer, this.bufferLength);

    // outputBits is treated as a multiple of 8; any remainder bits are dropped.
    this.hashValue = new byte[this.hashSize / 8];
    int i = 0;

    // Each pass squeezes at most blockSize bytes (136) from the state, so 64 output bytes fit in
    // one pass.
    while (i < this.hashSize / 8) {
      // Absorb the entire input
      this.absorbBlocks(b, this.blockSize);

      // Copy the state lanes within the rate to the output
      for (int y = 0; y < 5; y++) {
        for (int x = 0; x < 5; x++) {
          // Only lanes inside the rate are output; 136 / 8 gives the first 17 lanes.
          if (x + 5 * y < this.blockSize / 8) {
            long v = this.state[x][y];
            // Each lane is written low byte first.
            for (int n = 0; n < 8 && i < this.hashSize / 8; n++) {
              this.hashValue[i] = (byte) v;
              i++;
              v >>= 8;
            } // end for()
          } // end if()
        } // end for()
      } // end for()

      // Later passes absorb an all-zero block, which permutes the state again before the next
      // squeeze.
      b = new byte[this.blockSize];
    } // end while()

    return this.hashValue;
  } // end finish()

  /**
   * Pad the given message to a multiple of blockSize bytes.
   *
   * @param m message to pad
   * @param mLen message length
   *
   * @return the padded message
   */
  private byte[] padMessage(byte[] m, int mLen) {
    // Padding always adds at least one byte; for example, a 136-byte message grows to 272 bytes.
    byte[] b = new byte[mLen + this.blockSize - mLen % this.blockSize];
    System.arraycopy(m, 0, b, 0, mLen);
    b[mLen] = (byte) 0x1F;
    // The 0x80 is XORed into the last byte of the first block, so it combines with 0x1F when mLen
    // is 135.
    b[this.blockSize - 1] ^= (byte) 0x80;

    return b;
  } // end padMessage()
} // end SpongeOutput
