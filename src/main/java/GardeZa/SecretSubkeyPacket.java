package GardeZa;

/**
 * Secret subkey packet, tag 7: a secret key packet of a subkey.
 */
class SecretSubkeyPacket extends SecretKeyPacket {
  public SecretSubkeyPacket() {
    setPacketTag(7);
  }
}
