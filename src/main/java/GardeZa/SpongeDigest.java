package GardeZa;

/**
 * A sponge digest built on {@link SpongeDigestBase}.
 */

class  SpongeDigest extends  SpongeDigestBase {

  //Default hash size in bits
  protected int defaultBits = 256;

  /**
   * Creates a new Sponge object
   */
  public SpongeDigest() {
    // The constructor sets a 512-bit output and a 136-byte rate, whatever defaultBits says.
    digestBits = 8 * 64;
    rateBytes = 136;
  }

  /**
   * Set the number of bits to use for the digest size.
   *
   * @param bits an <code>int</code> containing the number of bits.
   */

  public void setDigestBits(int bits) throws ConfigException{
    digestBits = bits;
  }

  public void setBitLength(int bits) { digestBits = bits; }


  /**
   * Generates the digest output.
   * @return the generated digest.
   */
  @Override
  protected byte[] generateOutput() {
    byte[] output = padInput(inputBuffer, inputCount);
    digest = new byte[digestBits/8];
    int b=0; // number of output bytes written
    // Output longer than one block of rate bytes is produced by absorbing zero blocks and
    // squeezing again.
    while(b < digestBits/8) {
      absorb(output, rateBytes);
      for(int x=0;x<5;x++) {
        for(int y=0;y<5;y++) {
          // Only the first rateBytes/8 lanes of the state are read out, low byte first.
          if(y+5*x < rateBytes/8) {
            long n = state[y][x];
            for(int v=0;v<8 && b < digestBits/8;v++) {
              digest[b++] = (byte)n;
              n >>= 8;
            }
          }
        }
      }
      output = new byte[rateBytes];
    }
    return digest;
  }

  private byte[] padInput(byte[] input, int inputLength) {
    byte[] paddedInput;
    // Rounds up to the next multiple of the rate; full blocks get one extra block, e.g. 136 input
    // bytes pad to 272.
    paddedInput = new byte[inputLength + rateBytes - (inputLength % rateBytes)];


    System.arraycopy(input,0,paddedInput,0, inputLength);
    // The 0x1F byte goes right after the input and 0x80 is set in the last byte of the first
    // block.
    paddedInput[inputLength] = 0x1F;
    paddedInput[rateBytes-1] ^= 0x80;
    return paddedInput;
  }

}
