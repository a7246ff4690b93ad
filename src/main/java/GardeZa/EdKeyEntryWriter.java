/*
 * Builds an EdDSA key from a length-prefixed public key read off a packet buffer, and writes a
 * key's type name and public bytes back.
 */
package GardeZa;

class EdKeyEntryWriter extends EdDsaKey {
  public EdKeyEntryWriter(PacketBuffer2 buffer, String name) {
    this(buffer, 3, name);
  }

  public EdKeyEntryWriter(PacketBuffer2 buffer, int curveId, String name) {
    super(curveId, buffer.readLengthPrefixed(), null, "", name);
  }

  public static void writeKey(EccKeyParams keyParams, PacketBuffer2 buffer) {
    if (keyParams != null && buffer != null) {
      // Curve id 3 writes ssh-ed25519; any other id writes ssh-ed448.
      buffer.writeString(keyParams.curveId == 3 ? "ssh-ed25519" : "ssh-ed448");
      buffer.writeLengthPrefixed(keyParams.edPublic);
    }
  }
}
