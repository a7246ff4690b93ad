/*
 * Reads an RSA public key from BER-encoded bytes. It unwraps the outer element, skips an OID and
 * NULL when the tag has bit 0x10 set, and, when the tag's low bits are 3, drops a leading byte and
 * reparses. It then reads the modulus and the public exponent as unsigned integers and calls
 * buildKeys with the password.
 */
package GardeZa;

import java.math.BigInteger;

/**
 * Parses an RSA Key.
 */
class RsaKeyParser extends RsaKeyHolder {

  public RsaKeyParser(byte[] keyBytes, String password) {
    BerCodec bc = new BerCodec(keyBytes);
    byte[] tmp = null;

    try {
      // Any decoding failure here is reported as error 280.
      bc.trimToLength();
      tmp = bc.readContents();
    } catch (Exception ex) {
      throw new ApiException(280, "Error decoding key: password was incorrect.");
    }

    if ((bc.getTag() & 0x10) == 0x10) {
      BerCodec tmpCt = new BerCodec(tmp);
      tmpCt.readOid();
      tmpCt.readNull();
      tmp = bc.readContents();
    }

    if ((bc.getTag() & 3) == 3) {
      // the leading byte is skipped
      byte leadingByte = tmp[0];
      bc = new BerCodec(ByteUtils.copyOfRange(tmp, 1, tmp.length - 1));
      bc.trimToLength();
      tmp = bc.readContents();
    }

    if ((bc.getTag() & 2) != 2) {
      throw new ApiException(280, "Unknown ASN.1 format for RSA key.");
    }

    try {
      // Signum 1 reads the bytes as unsigned, so a high first byte cannot make the value negative.
      this.modulus = new BigInteger(1, tmp);
      tmp = bc.readContents();
      this.publicExponent = new BigInteger(1, tmp);
  
    } catch (Exception ex) {
      throw new ApiException(280, "Error decoding key: password was incorrect.");
    }

    buildKeys(password);
  }
}
