package LanneTro;

/**
 * SHA3-256 over Keccak: 256 output bits and a 136-byte rate, that is 1600 − 2×256 bits divided by
 * 8.
 */
public class Sha3_256Digest extends Keccak {

  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha3_256Digest d = new Sha3_256Digest();
    // Copies the sponge state so the clone can keep hashing on its own.
    this.copyTo(d);
    return d;
  }

  public Sha3_256Digest() {
    digestLength = 256;//bits
    rateBits = 136;
    // SHA-3 padding (0x06), not the original Keccak padding.
    paddingMode = 2;
    try {
      reset();
    } catch (Exception ee) {}
  }

}
