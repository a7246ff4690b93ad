package GardeZa;

import java.util.Vector;

/**
 * A subkey of a key ring: its key packet (tag 14, or 7 in a secret ring), its binding signature
 * and the other signatures on it (such as its revocation, type 40), with the binding's
 * verification state: 1 not checked, 2 verified, 4 nothing to verify.
 */
class UserIdEntry implements Cloneable {
  private PublicKeyPacket2 keyPacket = null;
  private ItemAttribute binding = new ItemAttribute();
  private Vector signatures = new Vector();
  private int state = 1;

  public UserIdEntry() {
    binding.reset();
  }

  /** Keeps a copy of the key packet: a secret subkey stays secret, any other is public. */
  public void setKeyPacket(PublicKeyPacket2 key) {
    keyPacket = key.getTag() == 7 ? new SecretSubkeyPacket() : new DerSequenceType();
    keyPacket.setBody(key.getBody(), key.bodyLength());
  }

  public PublicKeyPacket2 getKeyPacket() { return keyPacket; }

  public void setBinding(ItemAttribute signature) {
    binding.setBody(signature.getBody(), signature.bodyLength());
  }

  public void addSignature(ItemAttribute signature) { signatures.add(signature); }

  /** True when the binding signature holds key flags. */
  public boolean hasKeyUsage() { return binding.hasKeyFlags(); }

  /** The key flags of the binding signature. */
  public int getKeyUsage() { return binding.getKeyFlags(); }

  /** The key expiration of the binding signature, in seconds after the key creation. */
  public int getExpiration() { return binding.getKeyExpiration(); }

  public long getCreationTime() { return keyPacket.getCreationTime(); }

  public int getAlgorithm() { return keyPacket.getAlgorithm(); }

  public int getBitLength() { return keyPacket.getBitLength(); }

  /** The key id of the subkey in hex. */
  public String getKeyIdText() {
    ByteBuffer2 keyId = new ByteBuffer2();
    ByteBuffer2 text = new ByteBuffer2();
    keyPacket.writeKeyId(keyId);
    ArmorUtil.appendHex(keyId.getBytes(), keyId.length(), text);
    return text.getText();
  }

  /** The fingerprint of the subkey in hex. */
  public String getFingerprintText() {
    ByteBuffer2 fingerprint = new ByteBuffer2();
    ByteBuffer2 text = new ByteBuffer2();
    keyPacket.writeFingerprint(fingerprint);
    ArmorUtil.appendHex(fingerprint.getBytes(), fingerprint.length(), text);
    return text.getText();
  }

  /** True when a signature on the subkey revokes it (type 40). */
  public boolean isRevoked() {
    for (int i = 0; i < signatures.size(); i++) {
      if (((ItemAttribute) signatures.get(i)).getSignatureType() == 40)
        return true;
    }
    return false;
  }

  /** Sets the expiration and signs the binding again with the primary key. */
  public void sign(SecretKeyPacket signer, String password, int expiration) {
    binding.setKeyExpiration(expiration);
    binding.sign(signer, password, keyPacket);
  }

  public void collectPackets(Vector packets) {
    if (binding.bodyLength() > 0)
      packets.add(binding);
    for (int i = 0; i < signatures.size(); i++)
      packets.add((BaseAttribute) signatures.get(i));
  }

  /**
   * Checks the binding and the other signatures the primary key made on the subkey; a bad one
   * throws. States 2 and 4 are final.
   */
  public void verifyBinding(PublicKeyPacket2 primaryKey) {
    if (state == 2 || state == 4)
      return;
    if (binding.bodyLength() <= 0) {
      state = 4;
      return;
    }
    ByteBuffer2 primaryKeyId = new ByteBuffer2();
    primaryKey.writeKeyId(primaryKeyId);
    if (!binding.verify(primaryKey, primaryKey, keyPacket))
      throw new CodedException2(119, "Subkey signature is not valid!");
    for (int i = 0; i < signatures.size(); i++) {
      ItemAttribute signature = (ItemAttribute) signatures.get(i);
      if (primaryKeyId.equalsBytes(signature.getIssuerKeyId(), 8) && !signature.verify(primaryKey, primaryKey, keyPacket))
        throw new CodedException2(119, "Subkey signature is not valid!");
    }
    state = 2;
  }

  /** Hands this subkey's other signatures to the target, in place of its own. */
  public void copySignaturesTo(UserIdEntry target) {
    target.signatures.clear();
    for (int i = 0; i < signatures.size(); i++)
      target.signatures.add(signatures.get(i));
  }

  @Override
  public Object clone() {
    UserIdEntry copy = new UserIdEntry();
    copyTo(copy, false);
    return copy;
  }

  /** Copies the subkey to the target; with publicOnly a secret subkey becomes a public one. */
  public void copyTo(UserIdEntry target, boolean publicOnly) {
    target.state = state;
    if (keyPacket != null) {
      if (publicOnly && keyPacket.getTag() == 7) {
        target.keyPacket = new DerSequenceType();
        target.keyPacket.setBody(keyPacket.getBody(), keyPacket.getBodyLength());
      } else
        target.setKeyPacket(keyPacket);
    }
    target.setBinding(binding);
    for (int i = 0; i < signatures.size(); i++) {
      ItemAttribute source = (ItemAttribute) signatures.get(i);
      ItemAttribute signature = new ItemAttribute();
      signature.setBody(source.getBody(), source.bodyLength());
      target.signatures.add(signature);
    }
  }

}
