package LanneTro;

/**
 * A capacity of 512 bits plus rateBytes 136 (1088 bits) fills the 1600-bit state; output is 256 bits.
 */
public class Sha3Digest extends SpongeOutput {
  public Sha3Digest() {
    securityBits = 256; // capacity 512 bits, twice the security level
    blockSize = 136;
    hashSize = 256;
  }
}
