package LanneTro;

import java.math.BigInteger;

/**
 * ECDSA key of SSH key data: the public blob holds the curve name and then the encoded point, read
 * after the "ecdsa-sha2-" name; a PuTTY private blob holds the private value.
 */
class SshEcdsaKey extends EcKeyData2 {

  public SshEcdsaKey(PacketBuffer reader, String password) {
    String oid;
    try {
      oid = oidForCurveName(reader.readString());
    } catch (Exception ex) {
      // Any read failure is reported as a wrong password.
      throw new DriverException(280, "Error decoding key: password was incorrect.");
    }
    curveParams = getCurveSpec(oid);
    try {
      publicPoint = decodePoint(reader.readLengthPrefixedBytes(), oid);
    } catch (Exception ex) {
      throw new DriverException(280, "Error decoding key: password was incorrect.");
    }
    loadKey(password);
  }

  public SshEcdsaKey(PacketBuffer publicReader, PacketBuffer privateReader, String password) {
    try {
      String oid = oidForCurveName(publicReader.readString());
      curveParams = getCurveSpec(oid);
      publicPoint = decodePoint(publicReader.readLengthPrefixedBytes(), oid);
      // Signum 1 reads the bytes as an unsigned value.
      privateValue = new BigInteger(1, privateReader.readLengthPrefixedBytes());
    } catch (Exception ex) {
      // Any read failure is reported as a wrong password.
      throw new DriverException(280, "Error decoding key: password was incorrect.");
    }
    loadKey(password);
  }
}
