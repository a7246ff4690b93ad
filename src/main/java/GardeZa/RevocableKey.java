package GardeZa;

/**
 * A signature directly on the primary key of a key ring: a key revocation (type 32) or a
 * signature on the key itself (type 31, such as the one designating a revoker), with the key it
 * belongs to and its verification status: 1 not checked, 2 verified, 3 signer not found, 4
 * nothing to verify.
 */
class RevocableKey implements Cloneable {
  private PublicKeyPacket2 keyPacket = null;
  private ItemAttribute signature = new ItemAttribute();
  private int status = 1;

  /** Sets the key the signature belongs to and the signature. */
  public void init(PublicKeyPacket2 key, ItemAttribute sig) {
    keyPacket = key;
    signature = sig;
    status = 1;
  }

  public ItemAttribute getSignature() { return signature; }

  public PublicKeyPacket2 getKeyPacket() { return keyPacket; }

  public int getStatus() { return status; }

  public void setStatus(int value) { status = value; }

  /** True for a key revocation signature (type 32). */
  public boolean isRevocation() { return signature.getSignatureType() == 32; }

  /** The issuer key id of the signature in hex. */
  public String getIssuerKeyId() {
    ByteBuffer2 text = new ByteBuffer2();
    ArmorUtil.appendHex(signature.getIssuerKeyId(), 8, text);
    return text.getText();
  }

  /** The fingerprint of the designated revoker in hex; empty when the signature names none. */
  public String getRevokerFingerprint() {
    ByteBuffer2 text = new ByteBuffer2();
    byte[] fingerprint = signature.getRevokerFingerprint();
    if (fingerprint != null)
      ArmorUtil.appendHex(fingerprint, fingerprint.length, text);
    return text.getText();
  }

  /** The reason code of the revocation; 0 when there is none. */
  public int getReasonCode() { return signature.getReasonCode(); }

  public void writeReason(ByteBuffer2 reason) { signature.writeReasonText(reason); }

  /** True when the signature was made after the time. */
  public boolean isAfter(long time) { return signature.getCreationTime() > time; }

  public long getCreationTime() { return signature.getCreationTime(); }

  public int getKeyAlgorithm() { return signature.getKeyAlgorithm(); }

  public int getHashAlgorithm() { return signature.getHashAlgorithm(); }

  public int getSignatureType() { return signature.getSignatureType(); }

  /**
   * Verifies a signature made by the primary key over itself; a signature by another key (a
   * designated revoker) is left to be checked with that key. A bad signature throws.
   */
  public void verify(PublicKeyPacket2 primaryKey) {
    if (status == 2 || status == 4)
      return;
    if (signature.bodyLength() <= 0) {
      status = 4;
      return;
    }
    ByteBuffer2 keyId = new ByteBuffer2();
    primaryKey.writeKeyId(keyId);
    if (keyId.equalsBytes(signature.getIssuerKeyId(), 8)) {
      if (!signature.verify(primaryKey, primaryKey, keyPacket != null ? keyPacket : primaryKey))
        throw new CodedException2(119, "Key signature is not valid!");
      status = 2;
    }
  }

  /** A copy with its own copies of the key and the signature. */
  @Override
  public Object clone() {
    RevocableKey copy = new RevocableKey();
    if (keyPacket != null) {
      copy.keyPacket = keyPacket.getTag() == 5 ? new SecretKeyPacket() : new PublicKeyPacket2();
      copy.keyPacket.setBody(keyPacket.getBody(), keyPacket.bodyLength());
    }
    copy.signature.setBody(signature.getBody(), signature.bodyLength());
    copy.status = status;
    return copy;
  }

}
