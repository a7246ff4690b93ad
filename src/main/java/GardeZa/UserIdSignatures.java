package GardeZa;

import java.util.Vector;

/**
 * A User Id of a key ring with its signatures: the self-signature, which holds the key flags,
 * expiration and preferred algorithms, and the certifications by other keys with their trust
 * (verification status: 0 not checked, 1 bad, 2 verified, 3 signer not found) and signer names.
 */
class UserIdSignatures implements Cloneable {
  private UserIdPacket userId = new UserIdPacket();
  private ItemAttribute selfSignature = new ItemAttribute();
  private Vector certifications = new Vector();
  private ByteBuffer2 trustLevels = new ByteBuffer2();
  private StringList signerNames = new StringList();
  // 1 not checked; verify() sets 2 when verified and 4 when there is no signature to verify.
  private int validity = 1;

  public UserIdSignatures() {
    selfSignature.reset();
  }

  /** Keeps a copy of the User Id packet; the self-signature has to be checked again. */
  public void setUserId(UserIdPacket value) {
    userId.setBody(value.getBody(), value.bodyLength());
    validity = 1;
  }

  public UserIdPacket getUserId() { return userId; }

  public String getUserIdText() { return userId.getText(); }

  public boolean hasSelfSignature() { return selfSignature.bodyLength() > 0; }

  /** The key expiration of the self-signature in seconds; 0 without one. */
  public int getKeyExpiration() { return hasSelfSignature() ? selfSignature.getKeyExpiration() : 0; }

  /** Appends the preferred symmetric algorithms, the defaults without a self-signature. */
  public void writePreferredSymmetric(ByteBuffer2 out) {
    if (hasSelfSignature())
      selfSignature.writeSubpacket(11, out);
    else
      out.append(ArmorUtil.getPreferredSymmetricAlgorithms());
  }

  public void writePreferredHash(ByteBuffer2 out) {
    if (hasSelfSignature())
      selfSignature.writeSubpacket(21, out);
    else
      out.append(ArmorUtil.getPreferredHashAlgorithms());
  }

  public void writePreferredCompression(ByteBuffer2 out) {
    if (hasSelfSignature())
      selfSignature.writeSubpacket(22, out);
    else
      out.append(ArmorUtil.getPreferredCompressionAlgorithms());
  }

  /** The key flags of the self-signature; 0 without one. */
  public int getKeyFlags() { return hasSelfSignature() ? selfSignature.getKeyFlags() : 0; }

  public boolean hasKeyFlags() { return hasSelfSignature() && selfSignature.hasKeyFlags(); }

  /** The time of the self-signature, or the current time without one. */
  public long getTimestamp() { return hasSelfSignature() ? selfSignature.getCreationTime() : ArmorUtil.currentTime(); }

  /** The public-key algorithm of the self-signature, 1 without one. */
  public int getKeyAlgorithm() { return hasSelfSignature() ? selfSignature.getKeyAlgorithm() : 1; }

  /** The hash algorithm of the self-signature, 2 without one. */
  public int getHashAlgorithm() { return hasSelfSignature() ? selfSignature.getHashAlgorithm() : 2; }

  /**
   * Sets the self-signature unless the current one is newer, in which case the signature is
   * appended to the certifications with the validity as its trust.
   */
  public void setSelfSignature(ItemAttribute signature, int newValidity) {
    if (!hasSelfSignature() || !isNewerThan(signature)) {
      validity = newValidity;
      selfSignature.setBody(signature.getBody(), signature.bodyLength());
    } else
      appendCertification(signature, newValidity);
  }

  /** Appends a copy of a certification with its trust and an empty signer name. */
  public void appendCertification(ItemAttribute signature, int trust) {
    ItemAttribute copy = new ItemAttribute();
    copy.setBody(signature.getBody(), signature.bodyLength());
    certifications.add(copy);
    trustLevels.append((byte) trust);
    signerNames.add("");
  }

  /** True when this self-signature is newer than the other's. */
  public boolean isNewerThan(UserIdSignatures other) { return isNewerThan(other.selfSignature); }

  public boolean isNewerThan(ItemAttribute other) {
    if (!hasSelfSignature())
      return false;
    if (other.bodyLength() <= 0)
      return true;
    return selfSignature.getCreationTime() > other.getCreationTime();
  }

  public void collectSignatures(Vector out) {
    if (hasSelfSignature())
      out.add(selfSignature);
    for (int i = 0; i < certifications.size(); i++)
      out.add((BaseAttribute) certifications.get(i));
  }

  /**
   * Signs the User Id again with the key and the expiration; an empty self-signature gets the
   * defaults first (type 19, all key flags, the first preferred hash).
   */
  public void addCertification(SecretKeyPacket signer, String password, int expiration) {
    if (!hasSelfSignature()) {
      selfSignature.setSignatureType(19);
      selfSignature.setKeyFlags(15);
      selfSignature.setHashAlgorithm(ArmorUtil.getPreferredHashAlgorithms()[0]);
      validity = 2;
    }
    selfSignature.setKeyExpiration(expiration);
    selfSignature.sign(signer, password, userId);
  }

  public int getCertificationCount() { return certifications.size(); }

  public ItemAttribute getCertification(int index) {
    if (index < 0 || index >= certifications.size())
      throw new CodedException2(508, "Invalid index, should not happen!");
    return (ItemAttribute) certifications.get(index);
  }

  public int getTrust(int index) {
    if (index < 0 || index >= trustLevels.length())
      throw new CodedException2(508, "Invalid index, should not happen!");
    return trustLevels.byteAt(index);
  }

  public void setTrust(int index, int trust) {
    if (index < 0 || index >= trustLevels.length())
      throw new CodedException2(508, "Invalid index, should not happen!");
    trustLevels.setByteAt(index, (byte) trust);
  }

  /** The issuer key id of the certification in hex. */
  public String getIssuerKeyId(int index) {
    ByteBuffer2 text = new ByteBuffer2();
    ArmorUtil.appendHex(getCertification(index).getIssuerKeyId(), 8, text);
    return text.getText();
  }

  public String getSignerName(int index) {
    if (index < 0 || index >= signerNames.size())
      throw new CodedException2(508, "Invalid index, should not happen!");
    return signerNames.get(index);
  }

  public void setSignerName(int index, String name) {
    if (index < 0 || index >= signerNames.size())
      throw new CodedException2(508, "Invalid index, should not happen!");
    signerNames.set(index, name);
  }

  public long getTimestamp(int index) { return getCertification(index).getCreationTime(); }

  public int getSignatureType(int index) { return getCertification(index).getSignatureType(); }

  public int getKeyAlgorithm(int index) { return getCertification(index).getKeyAlgorithm(); }

  public int getHashAlgorithm(int index) { return getCertification(index).getHashAlgorithm(); }

  /** Verifies the self-signature with the primary key once; a bad one throws. */
  public void verify(PublicKeyPacket2 primaryKey) {
    if (validity == 2 || validity == 4)
      return;
    if (!hasSelfSignature()) {
      validity = 4;
      return;
    }
    if (!selfSignature.verify(primaryKey, userId))
      throw new CodedException2(119, "UserId signature is not valid!");
    validity = 2;
  }

  @Override
  public Object clone() {
    UserIdSignatures copy = new UserIdSignatures();
    copy.setUserId(userId);
    copy.setSelfSignature(selfSignature, validity);
    for (int i = 0; i < certifications.size(); i++) {
      ItemAttribute source = (ItemAttribute) certifications.get(i);
      ItemAttribute signature = new ItemAttribute();
      signature.setBody(source.getBody(), source.bodyLength());
      copy.certifications.add(signature);
    }
    copy.trustLevels.setBytes(trustLevels.getBytes(), trustLevels.length());
    for (int i = 0; i < signerNames.size(); i++)
      copy.signerNames.add(signerNames.get(i));
    return copy;
  }

}
