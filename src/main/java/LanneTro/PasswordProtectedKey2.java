/*
 * Decodes an elliptic-curve private key: curve name and public point from one buffer, the unsigned
 * scalar from the other. Any decoding failure is reported as a wrong password.
 */
package LanneTro;

import java.math.BigInteger;

class PasswordProtectedKey2 extends EcKeyBase2 {

  public PasswordProtectedKey2(PacketBuffer3 input, PacketBuffer3 raw, String pwd) {
    try {
      String schemeID = curveNameToOid(input.readString());
      curveParams = lookupCurve(schemeID);
      publicPoint = decodePoint(input.readLengthPrefixedBytes(), schemeID);
      privateValue = new BigInteger(1, raw.readLengthPrefixedBytes());
    } catch (Exception e) {
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }
    initKey(pwd);
  }

}
