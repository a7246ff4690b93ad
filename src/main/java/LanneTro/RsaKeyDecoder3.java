/*
 * Reads an RSA public key from DER bytes. It skips an algorithm identifier and unwraps a bit
 * string when present, then reads the modulus and the public exponent and calls loadKeys with the
 * password. Read failures become DriverException 280 with the password message.
 */
package LanneTro;

import java.math.BigInteger;

class RsaKeyDecoder3 extends RsaKeyData
{
  public RsaKeyDecoder3(byte[] b, String keyPassword) {
    OutputBuffer seq = new OutputBuffer(b);
    byte[] mod = null;

    try {
      seq.trimToContent();
      mod = seq.readBytes();
    }
    catch (Exception ue) {
      throw new DriverException(280, "Error decoding key: password was incorrect.");
    }

    if ((seq.getTagByte() & 0x10) ==
        0x10) { // constructed element: skip the algorithm identifier
      OutputBuffer x = new OutputBuffer(mod);
      x.readOidString();
      x.readNull();
      mod = seq.readBytes();
    }

    if ( (seq.getTagByte() & 3) ==
        3) {
      byte b1 = mod[0];
      // skip the leading byte of the bit string
      seq = new OutputBuffer(StringUtil5.subArray(mod, 1, mod.length - 1));
      seq.trimToContent();
      mod = seq.readBytes();

    }

    // Unlike the reads around it, this format check is outside any try, so its own message reaches
    // the caller.
    if ( (seq.getTagByte() & 2) !=
        2) {
      throw new DriverException(280, "Unknown ASN.1 format for RSA key.");
    }

    try {
      this.modulus = new BigInteger(1, mod);
      this.publicExponent = new BigInteger(1, seq.readBytes());
    }
    catch (Exception e) {
      throw new DriverException(280,
                                "Error decoding key: password was incorrect.");
    }

    this.loadKeys(keyPassword);
  }
}
