/*
 * Holds raw EdDSA public key bytes with their parameters and encodes them in the SSH public-key
 * wire form.
 */
package GardeZa;

class SshEd25519PublicKey extends EdKey {

  private byte[] keyData;
  private EdDSAParameterSpec2 parameters;

  public SshEd25519PublicKey(byte[] encoding, EdDSAParameterSpec2 parameters) {
    this.parameters = parameters;
    this.keyData = encoding;
  }

  /**
   * A null key gives length 0.
   */
  public int keyLength() {
    return this.keyData == null ? 0 : this.keyData.length;
  }

  /**
   * Writes the key type name, ssh-ed25519 when the curve value is 3 and ssh-ed448 otherwise, then
   * the key bytes with a length prefix.
   */
  public byte[] getEncoded() {
    PacketBuffer buf = new PacketBuffer();
    buf.writeString(parameters.getCurve() == 3 ? "ssh-ed25519" : "ssh-ed448");
    buf.writeLengthPrefixed(this.keyData);
    return buf.toArray();
  }

  @Override
  public EdDSAParameterSpec2 getParameters() {
    return this.parameters;
  }

  @Override
  public byte[] getKeyData() {
    return keyData;
  }
}
