package GardeZa;

import java.util.Vector;

/**
 * An OpenPGP key ring (transferable key, RFC 4880, 11.1 and 11.2): the primary key, the
 * signatures directly on it, the User Ids with their signatures, the user attributes and the
 * subkeys with their binding signatures. A ring that starts with a signature and has no key is a
 * revocation certificate.
 */
class KeyRing2 {
  private PublicKeyPacket2 primaryKey = null;
  // UserIdEntry: the subkeys.
  private Vector subkeys = new Vector();
  // UserIdSignatures: the User Ids with their signatures.
  private Vector userIds = new Vector();
  // RevocableKey: the signatures after the primary key.
  private Vector signatures = new Vector();
  // ItemCollection: the user attributes with their signatures.
  private Vector userAttributes = new Vector();
  private ByteBuffer2 primaryUserName = new ByteBuffer2();
  // The other User Ids separated with ', '.
  private ByteBuffer2 otherUserNames = new ByteBuffer2();

  /** True when the primary key is a secret key. */
  public boolean isSecretKey() {
    return primaryKey != null && primaryKey.getTag() == 5;
  }

  public boolean isEmpty() {
    return primaryKey == null;
  }

  /** True for a revocation certificate: a revocation signature and no key. */
  public boolean isRevocationOnly() {
    return primaryKey == null && findRevocationIndex() >= 0;
  }

  /** Appends the creation time of the primary key as 'dd-MMM-yyyy HH:mm:ss'. */
  public void writeCreationTime(ByteBuffer2 out) {
    ArmorUtil.appendDate(primaryKey.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", out);
  }

  /**
   * Appends the expiration time of the primary key: for version 4 the one of the first User Id's
   * self-signature, for version 3 the one in the key packet.
   */
  public void writeExpirationTime(ByteBuffer2 out) {
    if (primaryKey.getVersion() == 4)
      PgpUtil.formatExpiration(((UserIdSignatures) userIds.get(0)).getKeyExpiration(), primaryKey.getCreationTime(), out);
    else if (primaryKey.getVersion() == 3)
      PgpUtil.formatExpiration(ArmorUtil.validityPeriod(primaryKey.getExpireDays()), primaryKey.getCreationTime(), out);
    else
      throw new CodedException2(508, "Unknown version, should not happen!");
  }

  /** Appends the fingerprint of the primary key in hex; for a revocation certificate its key id. */
  public void writeFingerprint(ByteBuffer2 out) {
    if (isRevocationOnly())
      writeKeyId(out);
    else {
      ByteBuffer2 bytes = new ByteBuffer2();
      primaryKey.writeFingerprint(bytes);
      ArmorUtil.appendHex(bytes.getBytes(), bytes.length(), out);
    }
  }

  /** Appends the key id of the primary key in hex; for a revocation certificate its issuer. */
  public void writeKeyId(ByteBuffer2 out) {
    if (isRevocationOnly())
      out.setText(((RevocableKey) signatures.get(findRevocationIndex())).getIssuerKeyId());
    else {
      ByteBuffer2 bytes = new ByteBuffer2();
      primaryKey.writeKeyId(bytes);
      ArmorUtil.appendHex(bytes.getBytes(), bytes.length(), out);
    }
  }

  public void writeOtherUserNames(ByteBuffer2 out) {
    updateUserNames(false);
    out.append(otherUserNames);
  }

  /** The algorithm name; version 3 and older keys report the name for algorithm -1. */
  public String getAlgorithmName() {
    if (primaryKey.getVersion() <= 3)
      return ArmorUtil.algorithmName(-1);
    return ArmorUtil.algorithmName(primaryKey.getAlgorithm());
  }

  public int getBitLength() {
    return primaryKey.getBitLength();
  }

  /** The size of q in bits (DSA). */
  public int getKeySize() {
    return primaryKey.getPrimeQLength() * 8;
  }

  /** The key flags of the first User Id together with those of every subkey. */
  public int getKeyFlags() {
    int flags = ((UserIdSignatures) userIds.get(0)).getKeyFlags();
    for (int i = 0; i < subkeys.size(); i++)
      flags |= ((UserIdEntry) subkeys.get(i)).getKeyUsage();
    return flags;
  }

  /** The hash algorithm of the first User Id's self-signature. */
  public int getHashAlgorithm() {
    return ((UserIdSignatures) userIds.get(0)).getHashAlgorithm();
  }

  public void writeUserName(ByteBuffer2 out) {
    updateUserNames(false);
    out.append(primaryUserName);
  }

  public void writePreferredSymmetric(ByteBuffer2 out) {
    ((UserIdSignatures) userIds.get(0)).writePreferredSymmetric(out);
  }

  public void writePreferredHash(ByteBuffer2 out) {
    ((UserIdSignatures) userIds.get(0)).writePreferredHash(out);
  }

  public void writePreferredCompression(ByteBuffer2 out) {
    ((UserIdSignatures) userIds.get(0)).writePreferredCompression(out);
  }

  /** Appends the fingerprints of the designated revokers, separated with ', '. */
  public void writeRevokers(ByteBuffer2 out) {
    ByteBuffer2 fingerprint = new ByteBuffer2();
    for (int i = 0; i < signatures.size(); i++) {
      RevocableKey signature = (RevocableKey) signatures.get(i);
      if (!signature.isRevocation()) {
        if (out.length() > 0)
          out.append(", ");
        fingerprint.setText(signature.getRevokerFingerprint());
        ArmorUtil.formatKeyId(fingerprint);
        out.append(fingerprint.getText());
      }
    }
  }

  public boolean isRevoked() {
    return findRevocationIndex() >= 0;
  }

  /** The reason code of the revocation; 0 when the key is not revoked. */
  public int getRevocationReason() {
    if (!isRevoked())
      return 0;
    return ((RevocableKey) signatures.get(findRevocationIndex())).getReasonCode();
  }

  /** Sets the buffer to the text of the revocation reason. */
  public void writeRevocationReason(ByteBuffer2 out) {
    out.clear();
    if (isRevoked())
      ((RevocableKey) signatures.get(findRevocationIndex())).writeReason(out);
  }

  public Vector getSubkeys() { return subkeys; }

  public Vector getUserIds() { return userIds; }

  public Vector getSignatures() { return signatures; }

  /** Copies the key ring to the target as a public key ring, with its own packets. */
  public void copyTo(KeyRing2 target) {
    target.primaryKey = new PublicKeyPacket2();
    target.primaryKey.setBody(primaryKey.getBody(), primaryKey.getBodyLength());
    for (int i = 0; i < subkeys.size(); i++) {
      UserIdEntry subkey = new UserIdEntry();
      ((UserIdEntry) subkeys.get(i)).copyTo(subkey, true);
      target.subkeys.add(subkey);
    }
    for (int i = 0; i < userIds.size(); i++)
      target.userIds.add(((UserIdSignatures) userIds.get(i)).clone());
    for (int i = 0; i < signatures.size(); i++)
      target.signatures.add(((RevocableKey) signatures.get(i)).clone());
    try {
      for (int i = 0; i < userAttributes.size(); i++)
        target.userAttributes.add(((ItemCollection) userAttributes.get(i)).clone());
    } catch (CloneNotSupportedException e) {
      throw new CodedException2(e);
    }
  }

  /** True when a User Id matches the text, or holds it as e-mail address in angle brackets. */
  public boolean hasUserId(String userId) {
    return findUserIdIndex(userId) > -1;
  }

  /** True when the primary key or a subkey has the key id or fingerprint. */
  public boolean hasKey(String keyId) {
    return findKeyIndex(keyId) > -1;
  }

  /** Unlocks the secret key with its passphrase. */
  public void setPassphrase(String passphrase) {
    if (!isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    ((SecretKeyPacket) primaryKey).setPassphrase(passphrase);
  }

  /** Unlocks the secret key with the passphrase and protects it with the new password. */
  public void changePassphrase(String passphrase, String password) {
    if (!isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    SecretKeyPacket key = (SecretKeyPacket) primaryKey;
    key.setPassphrase(passphrase);
    key.setPassword(password);
  }

  /** Adds a User Id self-signed with the primary key of the signer, a secret key ring. */
  public void addUserId(KeyRing2 signer, String password, byte hashAlgorithm, String userId) {
    if (signer == null || !signer.isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    UserIdSignatures first = (UserIdSignatures) userIds.get(0);
    addSelfSignedUserId(userId, (SecretKeyPacket) signer.primaryKey, password, first.getKeyFlags(), hashAlgorithm, first.getKeyExpiration());
    updateUserNames(true);
  }

  /** Signs the User Ids and subkeys again with the certifier's key and a new expiration. */
  public void setExpiration(KeyRing2 certifier, String password, int expiration) {
    if (certifier == null || !certifier.isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    certifier.checkNotRevoked(0L);
    SecretKeyPacket signer = (SecretKeyPacket) certifier.findUsableKey("*", false, true);
    if (signer == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    for (int i = 0; i < userIds.size(); i++)
      ((UserIdSignatures) userIds.get(i)).addCertification(signer, password, expiration);
    for (int i = 0; i < subkeys.size(); i++)
      ((UserIdEntry) subkeys.get(i)).sign(signer, password, expiration);
  }

  /** Writes the hash algorithm and the signing key's algorithm and key id to the One-Pass packet. */
  public void prepareOnePass(byte hashAlgorithm, OnePassSignaturePacket onePass) {
    if (!isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    checkNotRevoked(0L);
    PublicKeyPacket2 signer = findUsableKey("*", false, true);
    if (signer == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    ByteBuffer2 keyId = new ByteBuffer2();
    onePass.setHashAlgorithm(hashAlgorithm);
    onePass.setPublicKeyAlgorithm(signer.getAlgorithm());
    onePass.setSignatureType(0);
    signer.writeKeyId(keyId);
    onePass.setKeyId(keyId.getBytes(), keyId.length());
  }

  /** Signs the data the digest has taken in (a binary document signature) with the secret key. */
  public void signData(HashAlgorithm digest, byte hashAlgorithm, String password, ItemAttribute signature) {
    if (!isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    checkNotRevoked(0L);
    SecretKeyPacket signer = (SecretKeyPacket) findUsableKey("*", false, true);
    if (signer == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    signature.setSignatureType(0);
    signature.setHashAlgorithm(hashAlgorithm);
    signature.setKeyAlgorithm(signer.getAlgorithm());
    signature.sign(signer, password, digest);
  }

  /** Verifies a signature of data the digest has taken in, with the key that keyId selects. */
  public boolean verifySignature(ItemAttribute signature, String keyId, HashAlgorithm digest) {
    checkNotRevoked(signature.getCreationTime());
    PublicKeyPacket2 signer = findUsableKey(keyId, false, true);
    if (signer == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    return signature.verify(signer, digest);
  }

  /** Encrypts the session key of the packet to the encryption key and writes its key id. */
  public void encryptSessionKey(PublicKeyEncryptedSessionKeyPacket packet) {
    checkNotRevoked(0L);
    PublicKeyPacket2 key = findUsableKey("*", true, false);
    if (key == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    ByteBuffer2 keyId = new ByteBuffer2();
    key.writeKeyId(keyId);
    packet.setKeyId(keyId.getBytes(), keyId.length());
    packet.setPublicKeyAlgorithm(key.getAlgorithm());
    try {
      packet.encryptSessionKey(key.toPublicKey());
    } catch (CryptoException3 e) {
      throw new CodedException2(e, 123, "Cannot encrypt secret key.");
    }
  }

  /** Decrypts the session key of the packet with the secret key its key id selects. */
  public void decryptSessionKey(PublicKeyEncryptedSessionKeyPacket packet, String password) {
    if (!isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    ByteBuffer2 keyId = new ByteBuffer2();
    ArmorUtil.appendHex(packet.getKeyId(), 8, keyId);
    checkNotRevoked(0L);
    SecretKeyPacket key = (SecretKeyPacket) findUsableKey(keyId.getText(), true, false);
    if (key == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    try {
      packet.decryptSessionKey(key.decryptKeyData(password));
    } catch (CryptoException3 e) {
      throw new CodedException2(e, 130, "Cannot decrypt secret key.");
    }
  }

  /** Certifies the User Id (or every User Id for "*") with the signer's key. */
  public void certifyUserIds(KeyRing2 signer, String password, byte hashAlgorithm, String userId) {
    if (signer == null || !signer.isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    signer.checkNotRevoked(0L);
    int first;
    int end;
    if (!"*".equals(userId)) {
      first = findUserIdIndex(userId);
      if (first <= -1)
        throw new CodedException2(508, "No user id, should not happen!");
      end = first + 1;
    } else {
      first = 0;
      end = userIds.size();
    }
    SecretKeyPacket key = (SecretKeyPacket) signer.findUsableKey("*", false, true);
    if (key == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    for (; first < end; first++) {
      UserIdSignatures certified = (UserIdSignatures) userIds.get(first);
      ItemAttribute signature = new ItemAttribute();
      signature.setSignatureType(16);
      signature.setHashAlgorithm(hashAlgorithm);
      signature.setKeyAlgorithm(key.getAlgorithm());
      signature.sign(key, primaryKey, password, certified.getUserId());
      certified.appendCertification(signature, 2);
    }
  }

  /**
   * Revokes the primary key or the subkey keyId selects. The revoker must hold the key or be a
   * designated revoker of this ring.
   */
  public void revoke(KeyRing2 revoker, String password, String keyId, byte hashAlgorithm, int reasonCode, String reason) {
    if (isRevoked())
      throw new CodedException2(139, "The key is revoked already.");
    if (revoker == null || !revoker.isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    revoker.checkNotRevoked(0L);
    if (!revoker.hasKey(keyId)) {
      ByteBuffer2 fingerprint = new ByteBuffer2();
      revoker.writeFingerprint(fingerprint);
      if (!hasRevoker(fingerprint.getText()))
        throw new CodedException2(140, "The secret key is not revoker of target key.");
    }
    SecretKeyPacket signer = (SecretKeyPacket) revoker.findUsableKey("*", false, true);
    if (signer == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    // Index 0 is the primary key (type 32), -1 not found fails; a subkey (type 40) is at index - 1
    // of the subkeys.
    int index = findKeyIndex(keyId);
    if (index < 0)
      throw new CodedException2(508, "Key not found, should not happen!");
    boolean subkey = index >= 1;
    ItemAttribute signature = new ItemAttribute();
    signature.setSignatureType(subkey ? 40 : 32);
    signature.setHashAlgorithm(hashAlgorithm);
    signature.setKeyAlgorithm(signer.getAlgorithm());
    signature.setReasonCode(reasonCode);
    signature.setReasonText(reason);
    PublicKeyPacket2 target = subkey ? ((UserIdEntry) subkeys.get(index - 1)).getKeyPacket() : primaryKey;
    signature.sign(signer, primaryKey, password, target);
    if (subkey)
      ((UserIdEntry) subkeys.get(index - 1)).addSignature(signature);
    else {
      RevocableKey revocation = new RevocableKey();
      revocation.init(revoker.primaryKey, signature);
      revocation.setStatus(2);
      signatures.add(revocation);
    }
  }

  /**
   * Writes the revocation certificate of the revoked key keyId selects: the revocation signature
   * alone when the key revoked itself, else (a subkey, or a designated revoker) the whole ring.
   */
  public void writeRevocationCertificate(String keyId, ByteBuffer2 out) {
    int index = findKeyIndex(keyId);
    boolean subkey = index >= 1;
    if (index < 0 || (!subkey && !isRevoked()) || (subkey && !((UserIdEntry) subkeys.get(index - 1)).isRevoked()))
      throw new CodedException2(508, "Cannot generate revocation cert, should not happen!");
    RevocableKey last = subkey ? null : (RevocableKey) signatures.get(findRevocationIndex());
    if (subkey || !hasKey(last.getIssuerKeyId()))
      encodeKeyRing(this, out);
    else {
      Vector packets = new Vector();
      packets.add(last.getSignature());
      encodePackets(packets, out);
    }
  }

  /** Designates the key with the fingerprint as revoker of the primary key. */
  public void addRevoker(KeyRing2 signer, String password, byte hashAlgorithm, String fingerprint, boolean sensitive) {
    if (signer == null || !signer.isSecretKey())
      throw new CodedException2(508, "No secret key, should not happen!");
    if (ArmorUtil.isEmpty(fingerprint))
      throw new CodedException2(508, "Revoker is empty, should not happen!");
    if (hasRevoker(fingerprint))
      throw new CodedException2(508, "Revoker already exist, should not happen!");
    signer.checkNotRevoked(0L);
    SecretKeyPacket key = (SecretKeyPacket) signer.findUsableKey("*", false, true);
    if (key == null)
      throw new CodedException2(128, ArmorUtil.errorMessage(128));
    byte[] revokerFingerprint = new byte[fingerprint.length() / 2];
    for (int i = 0; i < revokerFingerprint.length; i++)
      revokerFingerprint[i] = (byte) Integer.parseInt(fingerprint.substring(2 * i, 2 * i + 2), 16);
    ItemAttribute signature = new ItemAttribute();
    signature.setSignatureType(31);
    signature.setHashAlgorithm(hashAlgorithm);
    signature.setKeyAlgorithm(key.getAlgorithm());
    signature.setRevokerFingerprint(revokerFingerprint, revokerFingerprint.length);
    signature.setSensitive(sensitive);
    signature.setRevocable(false);
    signature.sign(key, password, primaryKey);
    RevocableKey designation = new RevocableKey();
    designation.init(primaryKey, signature);
    designation.setStatus(2);
    signatures.add(designation);
  }

  /** True when the key with the fingerprint is a designated revoker of this ring. */
  public boolean hasRevoker(String fingerprint) {
    if (ArmorUtil.isEmpty(fingerprint))
      return false;
    for (int i = 0; i < signatures.size(); i++) {
      if (((RevocableKey) signatures.get(i)).getRevokerFingerprint().equalsIgnoreCase(fingerprint))
        return true;
    }
    return false;
  }

  /** Imports the revocation of the revocation certificate and verifies it with the primary key. */
  public void importRevocation(KeyRing2 certificate) {
    int index = certificate.findRevocationIndex();
    if (index < 0)
      throw new CodedException2(508, "Not revocation cert key, should not happen!");
    RevocableKey revocation = (RevocableKey) certificate.signatures.get(index);
    RevocableKey imported = new RevocableKey();
    PublicKeyPacket2 key = primaryKey;
    if (isSecretKey()) {
      key = new PublicKeyPacket2();
      key.setBody(primaryKey.getBody(), primaryKey.getBodyLength());
    }
    imported.init(key, revocation.getSignature());
    imported.verify(primaryKey);
    signatures.add(imported);
  }

  /** Hands this ring's key signatures and subkey signatures to the target ring. */
  public void copySignaturesTo(KeyRing2 target) {
    target.signatures.clear();
    for (int i = 0; i < signatures.size(); i++)
      target.signatures.add(signatures.get(i));
    for (int i = 0; i < subkeys.size(); i++)
      ((UserIdEntry) subkeys.get(i)).copySignaturesTo((UserIdEntry) target.subkeys.get(i));
  }

  /** Verifies the key signatures, User Id self-signatures and subkey bindings with the primary key. */
  public void verifySelfSignatures() {
    for (int i = 0; i < signatures.size(); i++)
      ((RevocableKey) signatures.get(i)).verify(primaryKey);
    for (int i = 0; i < userIds.size(); i++)
      ((UserIdSignatures) userIds.get(i)).verify(primaryKey);
    for (int i = 0; i < subkeys.size(); i++)
      ((UserIdEntry) subkeys.get(i)).verifyBinding(primaryKey);
  }

  /** Verifies a certification that the signer's primary key made on this ring's target packet. */
  public boolean verifyCertification(KeyRing2 signer, ItemAttribute signature, BaseAttribute target) {
    if (signature == null)
      return false;
    try {
      signer.checkNotRevoked(signature.getCreationTime());
    } catch (Exception e) {
      return false;
    }
    ByteBuffer2 keyId = new ByteBuffer2();
    signer.primaryKey.writeKeyId(keyId);
    if (!keyId.equalsBytes(signature.getIssuerKeyId(), keyId.length()))
      return false;
    try {
      return signature.verify(signer.primaryKey, primaryKey, target);
    } catch (Exception e) {
      return false;
    }
  }

  // Helpers

  private int findRevocationIndex() {
    for (int i = 0; i < signatures.size(); i++) {
      if (((RevocableKey) signatures.get(i)).isRevocation())
        return i;
    }
    return -1;
  }

  /** Adds the User Id self-signed by the signer (type 19); the key flags must allow signing. */
  private void addSelfSignedUserId(String userId, SecretKeyPacket signer, String password, int keyFlags, byte hashAlgorithm, int expiration) {
    if ((keyFlags & 2) == 0)
      throw new CodedException2(508, "The key cannot be used to signature, should not happen!");
    checkNotRevoked(0L);
    UserIdPacket name = new UserIdPacket();
    name.setText(userId);
    UserIdSignatures entry = new UserIdSignatures();
    entry.setUserId(name);
    ItemAttribute signature = new ItemAttribute();
    signature.setSignatureType(19);
    signature.setKeyFlags(keyFlags);
    signature.setHashAlgorithm(hashAlgorithm);
    signature.setKeyExpiration(expiration);
    signature.setKeyAlgorithm(signer.getAlgorithm());
    signature.sign(signer, password, name);
    entry.setSelfSignature(signature, 2);
    userIds.add(entry);
  }

  /** Adds the subkey with its binding signature (type 24) by the signer. */
  private void addSubkey(UserIdEntry subkey, SecretKeyPacket signer, String password, int keyFlags, byte hashAlgorithm, int expiration) {
    ItemAttribute signature = new ItemAttribute();
    signature.setSignatureType(24);
    signature.setKeyFlags(keyFlags);
    signature.setHashAlgorithm(hashAlgorithm);
    signature.setKeyExpiration(expiration);
    signature.setKeyAlgorithm(signer.getAlgorithm());
    signature.sign(signer, password, subkey.getKeyPacket());
    subkey.setBinding(signature);
    subkeys.add(subkey);
  }

  /** True when the algorithm, or the key flags when there are any, allow the use. */
  private static boolean isUsable(int algorithm, int flags, boolean encrypt, boolean sign) {
    if (flags > 0) {
      if (encrypt && (flags & 4) == 0 && (flags & 8) == 0)
        return false;
      if (sign && (flags & 2) == 0)
        return false;
    } else {
      if (encrypt && (algorithm == 17 || algorithm == 3))
        return false;
      if (sign && (algorithm == 16 || algorithm == 2))
        return false;
    }
    return true;
  }

  /**
   * The key for the use: the one the fingerprint, key id or User Id selects, or for "*" the
   * primary key or else the first subkey that allows it. Revoked subkeys are never used.
   */
  private PublicKeyPacket2 findUsableKey(String keyId, boolean encrypt, boolean sign) {
    UserIdSignatures first = (UserIdSignatures) userIds.get(0);
    if (!ArmorUtil.isEmpty(keyId) && !"*".equals(keyId)) {
      int index = hasUserId(keyId) ? 0 : findKeyIndex(keyId);
      if (index == 0) {
        if (isUsable(primaryKey.getAlgorithm(), first.hasKeyFlags() ? first.getKeyFlags() : -1, encrypt, sign))
          return primaryKey;
      } else if (index > 0) {
        UserIdEntry subkey = (UserIdEntry) subkeys.get(index - 1);
        if (!subkey.isRevoked() && isUsable(subkey.getAlgorithm(), subkey.hasKeyUsage() ? subkey.getKeyUsage() : -1, encrypt, sign))
          return subkey.getKeyPacket();
      }
      return null;
    }
    if (isUsable(primaryKey.getAlgorithm(), first.hasKeyFlags() ? first.getKeyFlags() : -1, encrypt, sign))
      return primaryKey;
    for (int i = 0; i < subkeys.size(); i++) {
      UserIdEntry subkey = (UserIdEntry) subkeys.get(i);
      if (!subkey.isRevoked() && isUsable(subkey.getAlgorithm(), subkey.hasKeyUsage() ? subkey.getKeyUsage() : -1, encrypt, sign))
        return subkey.getKeyPacket();
    }
    return null;
  }

  /**
   * Throws when the key is revoked; revocation reasons 1 and 3 (superseded, retired) still allow
   * a signature made before the revocation. A time of 0 means any revocation blocks.
   */
  private void checkNotRevoked(long time) {
    if (!isRevoked())
      return;
    int reason = getRevocationReason();
    if (time != 0 && (reason == 1 || reason == 3) && ((RevocableKey) signatures.get(findRevocationIndex())).isAfter(time))
      return;
    throw new CodedException2(139, "The key is revoked.");
  }

  /**
   * The primary User Id is the one with the newest self-signature, searched from the first one;
   * the others are joined with ', '. The names are kept until force.
   */
  private void updateUserNames(boolean force) {
    if (!force && primaryUserName.length() > 0)
      return;
    primaryUserName.clear();
    otherUserNames.clear();
    if (userIds.size() <= 0)
      return;
    UserIdSignatures primary = null;
    if (userIds.size() == 1)
      primary = (UserIdSignatures) userIds.get(0);
    else {
      for (int i = 0; i < userIds.size(); i++) {
        UserIdSignatures next = (UserIdSignatures) userIds.get(i);
        if (primary == null || next.isNewerThan(primary))
          primary = next;
      }
      for (int i = 0; i < userIds.size(); i++) {
        UserIdSignatures other = (UserIdSignatures) userIds.get(i);
        if (other == primary)
          continue;
        if (otherUserNames.length() > 0)
          otherUserNames.append(", ");
        otherUserNames.append(other.getUserIdText());
      }
    }
    primaryUserName.setText(primary.getUserIdText());
  }

  /** The index of the User Id that matches the text or holds it as '<e-mail>'; -1 when none. */
  private int findUserIdIndex(String userId) {
    if (ArmorUtil.isEmpty(userId))
      return -1;
    String email = "<" + userId + ">";
    boolean isEmail = userId.indexOf('@') > 0;
    for (int i = 0; i < userIds.size(); i++) {
      String text = ((UserIdSignatures) userIds.get(i)).getUserIdText();
      if (text.equalsIgnoreCase(userId))
        return i;
      if (isEmail && text.indexOf(email) > 0)
        return i;
    }
    return -1;
  }

  /** The index of the key with the key id or fingerprint: 0 the primary key, 1 and up the subkeys. */
  private int findKeyIndex(String keyId) {
    if (ArmorUtil.isEmpty(keyId))
      return -1;
    ByteBuffer2 fingerprint = new ByteBuffer2();
    ByteBuffer2 id = new ByteBuffer2();
    writeFingerprint(fingerprint);
    writeKeyId(id);
    if (fingerprint.getText().equalsIgnoreCase(keyId) || id.getText().equalsIgnoreCase(keyId))
      return 0;
    for (int i = 0; i < subkeys.size(); i++) {
      UserIdEntry subkey = (UserIdEntry) subkeys.get(i);
      if (subkey.getFingerprintText().equalsIgnoreCase(keyId) || subkey.getKeyIdText().equalsIgnoreCase(keyId))
        return i + 1;
    }
    return -1;
  }

  /** Adds a subkey binding (24, 25) or revocation (40, 32) signature to the last subkey. */
  private void addSubkeySignature(ItemAttribute signature) {
    int type = signature.getSignatureType();
    if (type != 24 && type != 25 && type != 40 && type != 32)
      return;
    if (primaryKey == null)
      throw new CodedException2(119, "Missing Primary key packet.");
    if (subkeys.size() <= 0)
      throw new CodedException2(119, "Missing User Id packet.");
    UserIdEntry subkey = (UserIdEntry) subkeys.get(subkeys.size() - 1);
    if (type == 24 || type == 25)
      subkey.setBinding(signature);
    else
      subkey.addSignature(signature);
  }

  /** Adds a certification (16 to 19) to the last User Id: the primary key's is its self-signature. */
  private void addUserIdSignature(ItemAttribute signature) {
    int type = signature.getSignatureType();
    if (type < 16 || type > 19)
      return;
    if (primaryKey == null)
      throw new CodedException2(119, "Missing Primary key packet.");
    if (userIds.size() <= 0)
      throw new CodedException2(119, "Missing User Id packet.");
    UserIdSignatures userId = (UserIdSignatures) userIds.get(userIds.size() - 1);
    ByteBuffer2 keyId = new ByteBuffer2();
    primaryKey.writeKeyId(keyId);
    if (keyId.equalsBytes(signature.getIssuerKeyId(), 8))
      userId.setSelfSignature(signature, 0);
    else
      userId.appendCertification(signature, 0);
  }

  // Reading and writing

  /**
   * Reads the key rings of OpenPGP data. With lenient set, a broken key ring is reported to
   * errors and skipped, else it throws.
   */
  public static void readKeyRings(byte[] data, int length, Vector rings, boolean lenient, StringList errors) {
    if (data == null || length <= 0)
      return;
    Vector packets = new Vector();
    decodePackets(packets, data, length);
    if (packets.size() <= 0)
      return;
    // States: 0 expects a primary key, 1 takes signatures after it, 2 requires a first User Id,
    // 3 takes User Id signatures, 4 takes user attributes, 5 takes subkeys and their signatures,
    // and 6 takes a ring that starts with a signature.
    int state = 0;
    KeyRing2 ring = null;
    String error = "";
    for (int i = 0; i < packets.size(); i++) {
      BaseAttribute packet = (BaseAttribute) packets.get(i);
      // Trust packets (tag 12) are skipped.
      if (packet.getTag() == 12)
        continue;
      try {
        switch (state) {
          case 0:
            if (ring != null)
              rings.add(ring);
            ring = new KeyRing2();
            if (packet.getTag() != 6 && packet.getTag() != 5) {
              if (packet.getTag() == 2) {
                // The signature is read again in state 6.
                state = 6;
                --i;
                break;
              }
              error = "Invalid key data. Unexpected packet type.";
              if (lenient)
                break;
              throw new CodedException2(117, error);
            }
            ring.primaryKey = (PublicKeyPacket2) packet;
            state = 1;
            break;
          case 1:
          case 6:
            if (packet.getTag() == 2) {
              RevocableKey signature = new RevocableKey();
              signature.init(ring.primaryKey, (ItemAttribute) packet);
              ring.signatures.add(signature);
              // A revocation certificate has no key and no User Id.
              if (state == 6)
                state = 5;
              break;
            }
            state = 2;
            --i;
            break;
          case 2:
          case 3:
            if (packet.getTag() == 13) {
              UserIdSignatures userId = new UserIdSignatures();
              userId.setUserId((UserIdPacket) packet);
              ring.userIds.add(userId);
              state = 3;
              break;
            }
            if (state != 2 && packet.getTag() == 2) {
              ring.addUserIdSignature((ItemAttribute) packet);
              break;
            }
            if (state == 2) {
              error = "Invalid key data. Expected User Id packet.";
              if (lenient)
                break;
              throw new CodedException2(117, error);
            }
            state = 4;
            --i;
            break;
          case 4:
            if (packet.getTag() == 17) {
              ItemCollection attribute = new ItemCollection();
              attribute.copyAttributes((CodedSequence) packet);
              ring.userAttributes.add(attribute);
              break;
            }
            if (packet.getTag() == 2) {
              ((ItemCollection) ring.userAttributes.get(ring.userAttributes.size() - 1)).addItem((ItemAttribute) packet);
              break;
            }
            if (packet.getTag() == 13) {
              state = 3;
              --i;
              break;
            }
            state = 5;
            --i;
            break;
          case 5:
            if (packet.getTag() == 14 || packet.getTag() == 7) {
              UserIdEntry subkey = new UserIdEntry();
              subkey.setKeyPacket((PublicKeyPacket2) packet);
              ring.subkeys.add(subkey);
              break;
            }
            if (packet.getTag() == 2) {
              ring.addSubkeySignature((ItemAttribute) packet);
              break;
            }
            // The next key ring starts with this packet.
            state = 0;
            --i;
            break;
          default:
            break;
        }
      } catch (CodedException2 e) {
        if (!lenient)
          throw e;
        error += e.getMessage();
      }
      // In lenient mode a broken ring is skipped up to the next primary key.
      if (lenient && error.length() > 0) {
        for (++i; i < packets.size(); ++i) {
          packet = (BaseAttribute) packets.get(i);
          if (packet.getTag() == 6 || packet.getTag() == 5) {
            --i;
            break;
          }
        }
        if (i != packets.size()) {
          reportLoadError(ring, error, errors);
          ring = null;
        }
        state = 0;
        error = "";
      }
    }
    // A ring is kept once its signatures after the primary key are read.
    if (ring != null && state >= 2)
      rings.add(ring);
    else {
      if (!lenient)
        throw new CodedException2(117, "Invalid key data.");
      reportLoadError(ring, "Invalid key data.", errors);
    }
  }

  private static void reportLoadError(KeyRing2 ring, String text, StringList errors) {
    ByteBuffer2 keyId = new ByteBuffer2();
    if (ring != null && !ring.isEmpty()) {
      try {
        ring.writeKeyId(keyId);
      } catch (Exception e) {
        // The message goes without the key id.
      }
    }
    String message = "Failed to load key. " + text;
    if (keyId.length() > 0)
      message += " Key Id: " + keyId.getText();
    errors.add(message);
  }

  /** Reads the packets of the data: a header byte with the tag, the length and the body. */
  private static void decodePackets(Vector packets, byte[] data, int count) {
    int index = 0;
    ByteBuffer2 body = new ByteBuffer2();
    byte[] lengthBytes = new byte[5];
    while (index < count) {
      byte header = data[index++];
      if ((header & 0x80) == 0)
        throw new CodedException2(105, ArmorUtil.errorMessage(105));
      boolean newFormat = (header & 0x40) != 0;
      BaseAttribute packet = createPacket(newFormat ? header & 0x3F : (header >> 2) & 0x0F);
      packet.setNewFormat(newFormat);
      body.clear();
      do {
        lengthBytes[0] = newFormat ? data[index++] : header;
        int n = BaseAttribute.decodeLength(lengthBytes, newFormat, true);
        for (int i = 0; i < n; i++)
          lengthBytes[i + 1] = data[index++];
        int length = BaseAttribute.decodeLength(lengthBytes, newFormat, false);
        // An old-format packet of indeterminate length runs to the end of the data.
        if (length < 0)
          length = count - index;
        if (index + length > count)
          throw new CodedException2(105, ArmorUtil.errorMessage(105));
        body.append(java.util.Arrays.copyOfRange(data, index, index + length));
        index += length;
      } while (newFormat && BaseAttribute.isPartialLength(lengthBytes[0]));
      packet.setBody(body.getBytes(), body.length());
      packets.add(packet);
    }
  }

  /** The packet of a key ring tag; other tags are kept as plain packets. */
  private static BaseAttribute createPacket(int tag) {
    switch (tag) {
      case 2: return new ItemAttribute();
      case 5: return new SecretKeyPacket();
      case 6: return new PublicKeyPacket2();
      case 7: return new SecretSubkeyPacket();
      case 13: return new UserIdPacket();
      case 14: return new DerSequenceType();
      case 17: return new CodedSequence();
      default:
        BaseAttribute packet = new BaseAttribute();
        packet.setPacketTag(tag);
        return packet;
    }
  }

  /** Writes the packets: a header byte with the tag, the length and the body. */
  private static void encodePackets(Vector packets, ByteBuffer2 out) {
    for (int i = 0; i < packets.size(); i++) {
      BaseAttribute packet = (BaseAttribute) packets.get(i);
      byte[] body = packet.getBody();
      int length = packet.bodyLength();
      if (packet.isNewFormat()) {
        out.append((byte) (0xC0 | (packet.getTag() & 0x3F)));
        BaseAttribute.writeLength(out, length, false);
      } else {
        int lengthType = length > 0xFFFF ? 2 : length > 0xFF ? 1 : 0;
        out.append((byte) (0x80 | ((packet.getTag() & 0x0F) << 2) | lengthType));
        ArmorUtil.appendInt(out, length, lengthType == 2 ? 4 : lengthType + 1);
      }
      out.append(body, length);
    }
  }

  /** Encodes the key ring; it must have its primary key and a User Id. */
  public static void encodeKeyRing(KeyRing2 ring, ByteBuffer2 out) {
    Vector packets = new Vector();
    collectPackets(ring, true, packets);
    encodePackets(packets, out);
  }

  public static void encodeKeyRings(Vector rings, ByteBuffer2 out) {
    if (rings == null || rings.size() <= 0)
      return;
    Vector packets = new Vector();
    for (int i = 0; i < rings.size(); i++)
      collectPackets((KeyRing2) rings.get(i), true, packets);
    encodePackets(packets, out);
  }

  /**
   * Adds the packets of the key ring in their order: the primary key and its signatures, the User
   * Ids, the user attributes and the subkeys, each with its signatures. With full set a missing
   * primary key or User Id throws.
   */
  public static void collectPackets(KeyRing2 ring, boolean full, Vector out) {
    if (full && ring.primaryKey == null)
      throw new CodedException2(118, "Invalid key structure. Key must has primary key packet.");
    if (ring.primaryKey != null)
      out.add(ring.primaryKey);
    for (int i = 0; i < ring.signatures.size(); i++)
      out.add(((RevocableKey) ring.signatures.get(i)).getSignature());
    if (full && ring.userIds.size() <= 0)
      throw new CodedException2(118, "Invalid key structure. Key must has one user id packet at least.");
    for (int i = 0; i < ring.userIds.size(); i++) {
      UserIdSignatures userId = (UserIdSignatures) ring.userIds.get(i);
      out.add(userId.getUserId());
      userId.collectSignatures(out);
    }
    for (int i = 0; i < ring.userAttributes.size(); i++) {
      ItemCollection attribute = (ItemCollection) ring.userAttributes.get(i);
      out.add(attribute.getAttributes());
      attribute.collectItems(out);
    }
    for (int i = 0; i < ring.subkeys.size(); i++) {
      UserIdEntry subkey = (UserIdEntry) ring.subkeys.get(i);
      out.add(subkey.getKeyPacket());
      subkey.collectPackets(out);
    }
  }

  /**
   * Generates a secret key ring with a self-signed User Id. A DSA key (17) with encryption flags
   * gets an ElGamal subkey (16) for them.
   */
  public static KeyRing2 generateKey(String userId, String password, int keyFlags, byte hashAlgorithm, byte cipher, byte algorithm, int bits, int subkeyBits, int expiration, boolean version3) throws CryptoException {
    KeyRing2 ring = new KeyRing2();
    SecretKeyPacket key = new SecretKeyPacket();
    ring.primaryKey = key;
    key.setKeyData(generateKeyData(algorithm, bits));
    key.setEncryptionAlgorithm(cipher);
    key.setVersion(version3 ? 3 : 4);
    if (version3)
      key.setExpireDays(expiration / 86400);
    key.setPassword(password);
    if (algorithm == 17 && (keyFlags & 0xC) != 0) {
      ring.addSelfSignedUserId(userId, key, password, keyFlags & ~0xC, hashAlgorithm, expiration);
      SecretSubkeyPacket subkeyPacket = new SecretSubkeyPacket();
      subkeyPacket.setKeyData(generateKeyData(16, subkeyBits));
      subkeyPacket.setPassword(password);
      UserIdEntry subkey = new UserIdEntry();
      subkey.setKeyPacket(subkeyPacket);
      ring.addSubkey(subkey, key, password, keyFlags & 0xC, hashAlgorithm, expiration);
    } else
      ring.addSelfSignedUserId(userId, key, password, keyFlags, hashAlgorithm, expiration);
    return ring;
  }

  /** A new key of the algorithm (RSA 1 to 3, ElGamal 16, DSA 17) with its private parts. */
  private static Object generateKeyData(int algorithm, int bits) throws CryptoException {
    String name;
    switch (algorithm) {
      case 1:
      case 2:
      case 3: name = "RSA"; break;
      case 16: name = "ElGamal"; break;
      case 17: name = "DSA"; break;
      default: throw new CodedException2(109, "Unsupport public-key algorithms: " + ArmorUtil.algorithmName(algorithm));
    }
    try {
      AsymmetricAlgorithm generator = BinaryCodec.getAsymmetricCipher(name);
      BinaryCodec.setKeyBits(generator, bits);
      return BinaryCodec.processAsymmetric(generator, true);
    } catch (CryptoException e) {
      throw e;
    } catch (CryptoException3 e) {
      throw new CryptoException(e.getMessage());
    }
  }

  // The names the key and key ring classes call

  public void writePublicKeyId(ByteBuffer2 out) { writeFingerprint(out); }
  public static void encodeKeys(Vector rings, ByteBuffer2 out) { encodeKeyRings(rings, out); }
}
