package LanneTro;

class Sha3DigestFixed extends AbstractParamSet {

  public Sha3DigestFixed() {
    // The 28 given to configure matches 28-byte (224-bit) output.
    configure(28, 1, false);
    variant = 3;
  }
}
