package GardeZa;

import java.security.interfaces.ECPublicKey;

/**
 * Writes an EC public key as an SSH ecdsa key blob: the key type "ecdsa-sha2-" followed by the
 * curve name, the curve name again, then the length-prefixed uncompressed point.
 */
class EcKeyWriter {

  /** Writes nothing if either argument is null. */
  public static void writePublicKey(ECPublicKey key, PacketBuffer2 buffer) {
    if (key != null && buffer != null) {
      int curveId = EcKeyMaterial.curveToId(key.getParams());
      String name = EcKeyMaterial.oidToCurveName(EcKeyMaterial.curveIdToOid(curveId));
      buffer.writeString("ecdsa-sha2-" + name);
      buffer.writeString(name);
      buffer.writeLengthPrefixed(EcKeyMaterial.encodeUncompressedPoint(
          EcKeyMaterial.toUnsignedBytes(key.getW().getAffineX()),
          EcKeyMaterial.toUnsignedBytes(key.getW().getAffineY()), curveId));
    }
  }
}
