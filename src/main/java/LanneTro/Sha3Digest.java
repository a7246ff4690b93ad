package LanneTro;

/**
 * capacityBits 512 plus rateBytes 136 (1088 bits) fills the 1600-bit state; output is 256 bits.
 */
public class Sha3Digest extends SpongeOutput {
  public Sha3Digest() {
    capacityBits = 512;
    blockSize = 136;
    hashSize = 256;
  }
}
