/*
 * ValueField whose constructor calls setSubpacketAndValueType with 28, 1 and false, then sets
 * indent to 3.
 */
package LanneTro;

class Sha3DigestFixed extends ValueField {

  public Sha3DigestFixed() {
    setSubpacketAndValueType(28, 1, false);
    indent = 3;
  }
}
