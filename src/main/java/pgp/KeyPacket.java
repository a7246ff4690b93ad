/*
 * Holds one key made of a primary key packet, signature entries placed directly on it, user ids,
 * user attributes and subkeys, each list kept in the order its packets were read. parseKeys turns
 * a decoded packet stream into such objects with a small state machine. collectPackets writes them
 * back in the same order for encodeKey and encodeKeys. Most signing, certifying, revoking,
 * encrypting and decrypting methods call checkNotRevoked first, then pick a usable primary or
 * subkey packet through findKeyForUse. Display text for user ids is cached in two buffers that
 * updatePrimaryUserIds builds lazily.
 */
package pgp;

import java.util.Vector;

/**
 * Instances are filled by parseKeys, generateKey or copyTo. The getters return the lists
 * themselves, so a caller that changes them changes this key.
 */
class KeyPacket extends JweAlgorithm {
  /**
   * Null for a key built from a block that begins with a signature (parse state 6). It holds a
   * SecretKeyPacket when parsed from tag 5 or generated.
   */
  private PublicKeyPacket2 primaryKey;
  /**
   * SubkeyEntry items. findSubkeyIndex numbers them from 1 so that 0 can stand for the primary
   * key.
   */
  private Vector subkeys;
  private Vector userIds;
  /**
   * RevocableKey entries for signatures on the primary key, both revoker designations and
   * revocations. findRevocationIndex uses only the first revocation among them.
   */
  private Vector signatures;
  /**
   * ItemCollection entries, each collecting the signatures that follow it in the packet stream.
   */
  private Vector userAttributes;
  private boolean pending;
  /**
   * Cached text of the preferred user id. While it is non-empty, updatePrimaryUserIds skips
   * rebuilding both buffers unless forced.
   */
  private Buffer primaryUserIdBuffer = new Buffer();
  /**
   * Comma-separated text of every user id except the preferred one, rebuilt together with
   * primaryUserIdBuffer.
   */
  private Buffer otherUserIdBuffer = new Buffer();

  /**
   * Starts with empty lists and no primary key. parseKeys and generateKey set primaryKey directly
   * afterwards.
   */
  public KeyPacket() {
    this.subkeys = new Vector();
    this.userIds = new Vector();
    this.signatures = new Vector();
    this.userAttributes = new Vector();

    this.primaryKey = null;

    this.pending = false;
  }

  /**
   * Tag 5 is the tag for which parseKeys builds a SecretKeyPacket, so a true result lets callers
   * cast primaryKey to SecretKeyPacket.
   */
  public boolean isSecretKey() {
    return this.primaryKey != null && this.primaryKey.getTag() == 5;
  }

  public boolean isPublicOnly() {
    return this.primaryKey == null;
  }

  /**
   * True only for a key with no primary packet and at least one revocation entry, which is the
   * shape parseKeys produces for a block that enters state 6.
   */
  public boolean isRevoked() {
    return this.primaryKey == null && this.findRevocationIndex() >= 0;
  }

  public void writeCreationDate(Buffer out) {
    KeyringUtils.formatDate(this.primaryKey.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", out);
  }

  /**
   * Version 4 keys take the expiration from the first user id entry, version 3 keys from the
   * valid-days count stored in the key packet. Both are offset from the creation time inside
   * formatExpirationDate.
   */
  public void writeExpirationDate(Buffer out) {
    if(this.primaryKey.getVersion() == 0x04) {
      KeyringUtils.formatExpirationDate(((UserIdEntry)this.userIds.get(0)).getExpiration(), this.primaryKey.getCreationTime(), out);
    }
    else if(this.primaryKey.getVersion() == 0x03) {
      KeyringUtils.formatExpirationDate(KeyringUtils.daysToExpiration(this.primaryKey.getValidDays()), this.primaryKey.getCreationTime(), out);
    }
    else
      throw new CryptoException4(508, "Unknown version, should not happen!");
  }

  /**
   * A key for which isRevoked holds has no primary packet to fingerprint, so the revocation issuer
   * id is written instead. Otherwise the fingerprint bytes are hex-encoded into out.
   */
  public void writePublicKeyId(Buffer out) {
    Buffer tmp_buf = new Buffer();

    if(this.isRevoked())
      this.writeRevocationInfo(out);
    else {
      this.primaryKey.writeFingerprint(tmp_buf);

      KeyringUtils.toHex(tmp_buf.getBytes(), tmp_buf.length(), out);
    }
  }

  /**
   * Writes the issuer key id of the first revocation when isRevoked holds, otherwise the hex form
   * of the primary key id. findSubkeyIndex compares ids against this text.
   */
  public void writeRevocationInfo(Buffer out) {
    Buffer tmp_buf = new Buffer();

    if(this.isRevoked())
      out.setText(((RevocableKey)this.signatures.get(this.findRevocationIndex())).getIssuerKeyId());
    else {
      this.primaryKey.writeKeyId(tmp_buf);

      KeyringUtils.toHex(tmp_buf.getBytes(), tmp_buf.length(), out);
    }
  }

  /**
   * Builds the cached buffers on first use, then appends the cached text to out without clearing
   * out first.
   */
  public void writeOtherUserIds(Buffer out) {
    this.updatePrimaryUserIds(false);
    out.appendText(this.otherUserIdBuffer.getText(), this.otherUserIdBuffer.length());
  }

  /**
   * Versions up to 3 always map to the name for -1, whatever algorithm the packet stores.
   */
  public String getAlgorithmName() {
    if(this.primaryKey.getVersion() <= 0x03)
      return KeyringUtils.getAlgorithmName(-1);

    return KeyringUtils.getAlgorithmName(this.primaryKey.getAlgorithm());
  }

  public int getKeyLength() {
    return this.primaryKey.getKeyLength();
  }

  /**
   * Example: a key packet reporting 256 bytes gives 2048.
   */
  public int getKeySize() {
    return this.primaryKey.getKeyByteLength()*8;
  }

  /**
   * ORs the first user id's flags with the flags of every subkey. A primary flagged 0x03 plus one
   * subkey flagged 0x0C yields 0x0F. An empty user id list makes get throw.
   */
  public int getKeyFlags() {
    int key_flags = ((UserIdEntry)this.userIds.get(0)).getKeyFlags();

    for(int i = 0; i < this.subkeys.size(); i++)
      key_flags |= ((SubkeyEntry)this.subkeys.get(i)).getKeyFlags();

    return key_flags;
  }

  public int getUserIdFlags() {
    return ((UserIdEntry)this.userIds.get(0)).getUserIdFlags();
  }

  /**
   * Writes the preferred user id chosen by updatePrimaryUserIds, which need not be the first
   * stored entry.
   */
  public void writePrimaryUserIds(Buffer out) {
    this.updatePrimaryUserIds(false);
    out.appendText(this.primaryUserIdBuffer.getText(), this.primaryUserIdBuffer.length());
  }

  /**
   * Unlike writePrimaryUserIds, this always uses the first stored user id.
   */
  public void writePrimaryUserId(Buffer out) {
    ((UserIdEntry)this.userIds.get(0)).writeUserId(out);
  }

  public void writeUserIdCertifications(Buffer out) {
    ((UserIdEntry)this.userIds.get(0)).writeCertifications(out);
  }

  public void writeUserIdRevocations(Buffer out) {
    ((UserIdEntry)this.userIds.get(0)).writeRevocations(out);
  }

  /**
   * Lists the revoker id of every non-revocation entry in list order, each passed through
   * formatKeyId and separated by ", ". A separator also goes before the first id when out already
   * holds text.
   */
  public void writeRevokerList(Buffer out) {
    Buffer tmp_buf = new Buffer();
    RevocableKey pkt;

    for(int i = 0; i < this.signatures.size(); i++) {
      pkt = (RevocableKey)this.signatures.get(i);

      if(pkt.isRevocation())
        continue;

      if(out.length() > 0)
        out.append(", ");

      tmp_buf.setText(pkt.getRevokerId());

      KeyringUtils.formatKeyId(tmp_buf);

      out.append(tmp_buf.getText());
    }
  }

  public boolean hasRevocation() {
    return this.findRevocationIndex() >= 0;
  }

  /**
   * Returns 0 when there is no revocation; otherwise the code stored in the first revocation
   * entry, which checkNotRevoked compares against 1 and 3.
   */
  public int getRevocationType() {
    if(!this.hasRevocation())
      return 0;

    return ((RevocableKey)this.signatures.get(this.findRevocationIndex())).getRevocationCode();
  }

  /**
   * out is cleared first, so it stays empty when the key has no revocation.
   */
  public void writeRevocationReason(Buffer out) {
    out.clear();

    if(!this.hasRevocation())
      return;

    ((RevocableKey)this.signatures.get(this.findRevocationIndex())).writeRevocationReason(out);
  }

  /**
   * Returns the live list rather than a copy. syncSignaturesTo relies on this to clear and refill
   * another key's signature list.
   */
  public Vector getSubkeys() {
    return this.subkeys;
  }

  public Vector getUserIds() {
    return this.userIds;
  }

  public Vector getSignatures() {
    return this.signatures;
  }

  /**
   * key is expected to be freshly constructed, since entries are appended to its lists. The
   * primary is rebuilt as a PublicKeyPacket2 parsed from this key's data up to getPublicLength.
   * Subkeys go through SubkeyEntry.copyTo with true, the other entries through clone. Any
   * exception in the loops is wrapped in CryptoException4, leaving key partly filled.
   */
  public void copyTo(KeyPacket key) {
    key.primaryKey = new PublicKeyPacket2();
    key.primaryKey.parse(this.primaryKey.getData(), this.primaryKey.getPublicLength());

    try {
      for(int i = 0; i < this.subkeys.size(); i++) {
        SubkeyEntry sub_key = (SubkeyEntry)this.subkeys.get(i);
        SubkeyEntry new_sub = new SubkeyEntry();

        sub_key.copyTo(new_sub, true);

        key.subkeys.add(new_sub);
      }

      for(int i = 0; i < this.userIds.size(); i++)
        key.userIds.add(((UserIdEntry)this.userIds.get(i)).clone());

      for(int i = 0; i < this.signatures.size(); i++)
        key.signatures.add(((RevocableKey)this.signatures.get(i)).clone());

      for(int i = 0; i < this.userAttributes.size(); i++)
        key.userAttributes.add(((ItemCollection)this.userAttributes.get(i)).clone());
    }
    catch(Exception e) {
      throw new CryptoException4(e);
    }
  }

  public boolean containsUserId(String user_id) {
    return this.findUserIdIndex(user_id) > -1;
  }

  /**
   * Matches the argument against the fingerprints and key ids of the primary key and of each
   * subkey through findSubkeyIndex.
   */
  public boolean containsSubkey(String email) {
    return this.findSubkeyIndex(email) > -1;
  }

  /**
   * Stores the passphrase on the secret primary packet; throws 508 when this key is not secret.
   */
  public void setPassphrase(String passphrase) {
    if(!this.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    ((SecretKeyPacket)this.primaryKey).setCurrentPassphrase(passphrase);
  }

  /**
   * Sets the current passphrase, then the replacement, on the secret primary packet.
   */
  public void setSecretKeyCredentials(String passphrase, String new_passphrase) {
    SecretKeyPacket skpkt;

    if(!this.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    skpkt = (SecretKeyPacket)this.primaryKey;

    skpkt.setCurrentPassphrase(passphrase);
    skpkt.setNewPassphrase(new_passphrase);
  }

  /**
   * Appends a new user id whose text is key_id, self-signed with pub_key's secret primary. It
   * reuses the first user id's key flags and expiration, and passes user_id to
   * addUserIdCertificate as its signing string. The cache is then forced to rebuild because the
   * user id list changed.
   */
  public void certifyUserId(KeyPacket pub_key, String user_id, byte sig_type, String key_id) {
    UserIdEntry user_id_pkt;

    if(pub_key == null || !pub_key.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    user_id_pkt = (UserIdEntry)this.userIds.get(0);

    this.addUserIdCertificate(key_id, (SecretKeyPacket)pub_key.primaryKey, user_id, user_id_pkt.getKeyFlags(), sig_type, user_id_pkt.getExpiration());

    this.updatePrimaryUserIds(true);
  }

  /**
   * Every user id and every subkey of this key receives a trust signature. It is made with the
   * first signing-capable key of pub_key, which must be secret and not revoked.
   */
  public void addTrustSignatures(KeyPacket pub_key, String key_id, int trust_level) {
    SecretKeyPacket sec_key_pkt;

    if(pub_key == null || !pub_key.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    pub_key.checkNotRevoked(0L);

    sec_key_pkt = (SecretKeyPacket)pub_key.findKeyForUse("*", false, true);
    if(sec_key_pkt == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    for(int i = 0; i < this.userIds.size(); i++)
      ((UserIdEntry)this.userIds.get(i)).addTrustSignature(sec_key_pkt, key_id, trust_level);

    for(int i = 0; i < this.subkeys.size(); i++)
      ((SubkeyEntry)this.subkeys.get(i)).addTrustSignature(sec_key_pkt, key_id, trust_level);
  }

  /**
   * Fills only the one-pass header and creates no signature. The hash algorithm comes from
   * sig_type, the key algorithm and key id from the first signing-capable key, and nesting is set
   * to 0.
   */
  public void exportDirectSignature(byte sig_type, OnePassSignaturePacket sig_pkt) {
    SecretKeyPacket sec_key_pkt;
    Buffer tmp_buf;

    if(!this.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    this.checkNotRevoked(0L);

    sec_key_pkt = (SecretKeyPacket)this.findKeyForUse("*", false, true);

    if(sec_key_pkt == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    tmp_buf = new Buffer();

    sig_pkt.setHashAlgorithm(sig_type);
    sig_pkt.setKeyAlgorithm((int)sec_key_pkt.getAlgorithm());
    sig_pkt.setNested(0);

    sec_key_pkt.writeKeyId(tmp_buf);
    sig_pkt.setKeyId(tmp_buf.getBytes(), tmp_buf.length());
  }

  /**
   * Signs with the first signing-capable key of this secret key after the revocation check.
   * Signature type and class 0 are set before sign is called.
   */
  public void addDirectSignature(HashAlgorithm hash_alg, byte sig_type, String key_id, SignaturePacket key_sig_pkt) {
    SecretKeyPacket sec_key_pkt;

    if(!this.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    this.checkNotRevoked(0L);

    sec_key_pkt = (SecretKeyPacket)this.findKeyForUse("*", false, true);

    if(sec_key_pkt == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    key_sig_pkt.setSignatureType(0);
    key_sig_pkt.setSignatureClass(0);
    key_sig_pkt.setHashAlgorithm(sig_type);
    key_sig_pkt.setKeyAlgorithm(sec_key_pkt.getAlgorithm());

    key_sig_pkt.sign(sec_key_pkt, key_id, hash_alg);
  }

  /**
   * Passes the signature time to checkNotRevoked, so a key revoked with type 1 or 3 can still
   * verify signatures dated before the revocation. When key_id selects no signing-capable key,
   * error 128 is thrown instead of returning false.
   */
  public boolean verifySignature(SignaturePacket sig_pkt, String key_id, HashAlgorithm hash_alg) {
    PublicKeyPacket2 pub_key_pkt;

    this.checkNotRevoked(sig_pkt.getSignatureTime());

    pub_key_pkt = this.findKeyForUse(key_id, false, true);

    if(pub_key_pkt == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    return sig_pkt.verify(pub_key_pkt, hash_alg);
  }

  /**
   * Picks the first encryption-capable key and records its key id and algorithm in the session-key
   * packet. It then encrypts with that key's public key; a cipher failure becomes error 123.
   */
  public void exportSecretKey(PublicKeyEncryptedSessionKeyPacket key) {
    Buffer tmp;
    PublicKeyPacket2 pub_key;

    this.checkNotRevoked(0L);

    pub_key = this.findKeyForUse("*", true, false);

    if(pub_key == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    tmp = new Buffer();
    pub_key.writeKeyId(tmp);

    key.setKeyId(tmp.getBytes(), tmp.length());

    key.setAlgorithm((int)pub_key.getAlgorithm());

    try {
      key.encrypt(pub_key.getPublicKey());
    }
    catch(CipherException3 e) {
      throw new CryptoException4(e, 123, "Cannot encrypt secret key.");
    }
  }

  /**
   * The key id is the hex of the first 8 bytes of the packet's key id. findKeyForUse matches it
   * against user ids, then against key ids and fingerprints. The matching key must be
   * encryption-capable; its private key is unlocked with passphrase before decryption, and a
   * cipher failure becomes error 130.
   */
  public void decryptSecretKey(PublicKeyEncryptedSessionKeyPacket pub_key, String passphrase) {
    Buffer key_id;
    SecretKeyPacket sec_key_pkt;

    if(!this.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    key_id = new Buffer();

    KeyringUtils.toHex(pub_key.getKeyId(), 8, key_id);

    this.checkNotRevoked(0L);

    sec_key_pkt = (SecretKeyPacket)this.findKeyForUse(key_id.getText(), true, false);

    if(sec_key_pkt == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    try {
      pub_key.decrypt(sec_key_pkt.unlockPrivateKey(passphrase));
    }
    catch(CipherException3 e) {
      throw new CryptoException4(e, 130, "Cannot decrypt secret key.");
    }
  }

  /**
   * With user_id "*" every user id is certified, over the range 0 to size. Otherwise only the
   * single match from findUserIdIndex is certified, and no match throws 508. Example: a match at
   * index 2 gives the range 2 to 3.
   */
  public void certifyUserIds(KeyPacket pub_key, String key_ids, byte sig_type, String user_id) {
    SecretKeyPacket sec_key_pkt;
    int start_index;
    int end_index;
    Buffer input_buf;

    if(pub_key == null || !pub_key.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    pub_key.checkNotRevoked(0L);

    start_index = 0;
    end_index = 0;
    input_buf = new Buffer();
    input_buf.setText(user_id);

    if(!input_buf.equalsText("*")) {
      start_index = this.findUserIdIndex(user_id);
      if(start_index > -1)
        end_index = start_index + 1;
      else
        throw new CryptoException4(508, "No user id, should not happen!");
    }
    else
      end_index = this.userIds.size();

    pub_key.checkNotRevoked(0L);

    sec_key_pkt = (SecretKeyPacket)pub_key.findKeyForUse("*", false, true);
    if(sec_key_pkt == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    // Each certification is signed over this key's primary packet and the user id packet by
    // pub_key's first signing-capable key, then stored with state 2.
    for(int i = start_index; i < end_index; i++) {
      UserIdEntry user_id_pkt = (UserIdEntry)this.userIds.get(i);

      SignaturePacket certification = new SignaturePacket();

      certification.setSignatureType(16);
      certification.setSignatureClass(16);
      certification.setHashAlgorithm(sig_type);
      certification.setKeyAlgorithm(sec_key_pkt.getAlgorithm());
      certification.certifyUserId(sec_key_pkt, this.primaryKey, key_ids, user_id_pkt.getUserIdPacket());

      user_id_pkt.addCertification(certification, 2);
    }
  }

  /**
   * Returns false, rather than throwing, in each of these cases: a null signature, a pub_key
   * revoked at the signature time, an issuer id that differs from pub_key's primary key id, or any
   * failure during verification.
   */
  public boolean verifyCertification(KeyPacket pub_key, SignaturePacket sig_pkt, BaseAttribute key_sig_pkt) {
    if(sig_pkt == null)
      return false;

    try {
      pub_key.checkNotRevoked(sig_pkt.getSignatureTime());
    }
    catch(Exception e) {
      return false;
    }

    Buffer tmpBuf =  new Buffer();

    pub_key.primaryKey.writeKeyId(tmpBuf);

    // Compares only as many issuer bytes as the primary key id occupies.
    if(!tmpBuf.equalsBytes(sig_pkt.getIssuerKeyId(), tmpBuf.length()))
      return false;

    try {
      return sig_pkt.verifyCertification(pub_key.primaryKey, this.primaryKey, key_sig_pkt);
    }
    catch(Exception e) {
      return false;
    }
  }

  /**
   * Revalidates direct signatures, user id signatures and subkey signatures against the current
   * primary packet.
   */
  public void refreshSignatures() {
    int i;

    for(i = 0; i < this.signatures.size(); i++)
      ((RevocableKey)this.signatures.get(i)).validate(this.primaryKey);

    for(i = 0; i < this.userIds.size(); i++)
      ((UserIdEntry)this.userIds.get(i)).validate(this.primaryKey);

    for(i = 0; i < this.subkeys.size(); i++)
      ((SubkeyEntry)this.subkeys.get(i)).validate(this.primaryKey);
  }

  /**
   * Two checks gate the revocation: revoker names a key of pub_key, or pub_key's fingerprint is
   * already a designated revoker of this key. The revocation is signed by pub_key's first
   * signing-capable key. findSubkeyIndex on this key picks the target: 0 revokes the whole key
   * with type 0x20, stored as a direct entry with state 2; i + 1 revokes subkey i with type 0x28.
   */
  public void revokeKey(KeyPacket pub_key, String key_ids, String revoker, byte sig_type, int revocation_type, String revocation_reason) {
    SecretKeyPacket sec_key_pkt;
    int tmpi;

    // A key that already holds a revocation entry cannot be revoked again (error 139).
    if(this.findRevocationIndex() >= 0)
      throw new CryptoException4(139, "The key is revoked already.");

    pub_key.checkNotRevoked(0L);

    if(pub_key == null || !pub_key.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    if(!pub_key.containsSubkey(revoker)) {
      Buffer tmpKeyId = new Buffer();

      pub_key.writePublicKeyId(tmpKeyId);

      if(!this.hasRevoker(tmpKeyId.getText()))
        throw new CryptoException4(140, "The secret key is not revoker of target key.");
    }

    sec_key_pkt = (SecretKeyPacket)pub_key.findKeyForUse("*", false, true);
    if(sec_key_pkt == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    SignaturePacket revocation_cert = new SignaturePacket();

    // revoker is looked up in this key, not in pub_key, so it must identify this key or one of its
    // subkeys.
    tmpi = this.findSubkeyIndex(revoker);
    if(tmpi < 0)
      throw new CryptoException4(508, "Key not found, should not happen!");

    // Only a match on a subkey (1 or more) revokes a subkey. A match on the primary revokes the
    // whole key.
    boolean subkey_revoked = tmpi >= 1;

    revocation_cert.setSignatureType(subkey_revoked ? 0x28 : 0x20);
    revocation_cert.setSignatureClass(subkey_revoked ? 0x28 : 0x20);
    revocation_cert.setHashAlgorithm(sig_type);
    revocation_cert.setKeyAlgorithm(sec_key_pkt.getAlgorithm());
    revocation_cert.setRevocationCode(revocation_type);
    revocation_cert.setRevocationReason(revocation_reason);
    // The signed key is the subkey packet for a subkey revocation, otherwise the primary packet.
    revocation_cert.certifyKey(sec_key_pkt, this.primaryKey, key_ids, subkey_revoked ? ((SubkeyEntry)this.subkeys.get(tmpi - 1)).getKeyPacket() : this.primaryKey);

    if(!subkey_revoked) {
      RevocableKey new_rev = new RevocableKey();

      new_rev.setSignature(pub_key.primaryKey, revocation_cert);
      new_rev.setState(2);

      this.signatures.add(new_rev);
    }
    else
      ((SubkeyEntry)this.subkeys.get(tmpi - 1)).addRevocation(revocation_cert);
  }

  /**
   * Fails with 508 unless key_id names this key or one of its subkeys and that target is already
   * revoked. Example: a key_id matching subkey 0 gives tmpi 1 and exports the whole key. A key_id
   * matching the primary exports only the revocation signature when its issuer is one of this
   * key's own keys.
   */
  public void exportRevocationCert(String key_id, Buffer out) {
    RevocableKey rev_pkt;
    SubkeyEntry sub_key;

    int tmpi = this.findSubkeyIndex(key_id);
    boolean subkey_revoked = tmpi >= 1;

    // tmpi - 1 turns the findSubkeyIndex result back into a list index.
    sub_key = subkey_revoked ? (SubkeyEntry)this.subkeys.get(tmpi - 1) : null;

    if(tmpi < 0 || (!subkey_revoked && !this.hasRevocation()) || (subkey_revoked && !sub_key.isRevoked()))
      throw new CryptoException4(508, "Cannot generate revocation cert, should not happen!");

    // A subkey revocation, or a revocation issued by another key, needs the whole key exported
    boolean export_whole_key = subkey_revoked || !this.containsSubkey(((RevocableKey)(this.signatures.get(this.findRevocationIndex()))).getIssuerKeyId());

    if(export_whole_key)
      KeyPacket.encodeKey(this, out);
    else {
      rev_pkt = (RevocableKey)this.signatures.get(this.findRevocationIndex());

      Vector tmp = new Vector();

      tmp.add(rev_pkt.getSignature());

      PacketCodec.encode(tmp, out);
    }
  }

  /**
   * Adds a revoker designation of signature type 31. revoker is a hex fingerprint converted to
   * bytes; the signature is marked non-revocable, takes its sensitive flag from
   * can_sign_bye_revoker, and is signed over this primary by pub_key's first signing-capable key.
   * An empty revoker or one already present throws 508.
   */
  public void addRevocationKey(KeyPacket pub_key, String key_ids, byte sig_type, String revoker, boolean can_sign_bye_revoker) {
    SecretKeyPacket sec_key_pkt;
    Buffer revoker_key_id;
    RevocableKey rev_pkt;

    if(pub_key == null || !pub_key.isSecretKey())
      throw new CryptoException4(508, "No secret key, should not happen!");

    if(KeyringUtils.isEmpty(revoker))
      throw new CryptoException4(508, "Revoker is empty, should not happen!");

    else if(this.hasRevoker(revoker))
      throw new CryptoException4(508, "Revoker already exist, should not happen!");

    pub_key.checkNotRevoked(0L);

    sec_key_pkt = (SecretKeyPacket)pub_key.findKeyForUse("*", false, true);
    if(sec_key_pkt == null)
      throw new CryptoException4(128, KeyringUtils.getErrorMessage(128));

    SignaturePacket pkt = new SignaturePacket();

    revoker_key_id = new Buffer();

    KeyringUtils.fromHex(revoker, revoker_key_id);

    pkt.setSignatureType(31);
    pkt.setSignatureClass(31);
    pkt.setHashAlgorithm(sig_type);
    pkt.setKeyAlgorithm(sec_key_pkt.getAlgorithm());
    pkt.setRevokerFingerprint(revoker_key_id.getBytes(), revoker_key_id.length());
    pkt.setSensitive(can_sign_bye_revoker);
    pkt.setRevocable(false);
    pkt.signKey(sec_key_pkt, key_ids, this.primaryKey);

    rev_pkt = new RevocableKey();

    rev_pkt.setSignature(this.primaryKey, pkt);
    rev_pkt.setState(2);

    this.signatures.add(rev_pkt);
  }

  /**
   * Suffix match on each entry's revoker id, so a short id such as the last 16 hex digits of a
   * fingerprint matches the full fingerprint. All entries are scanned, revocations included.
   */
  public boolean hasRevoker(String revoker) {
    Buffer tmp_id;
    RevocableKey pkt;

    if(KeyringUtils.isEmpty(revoker))
      return false;

    tmp_id = new Buffer();

    for(int i = 0; i < this.signatures.size(); i++) {
      pkt = (RevocableKey)this.signatures.get(i);

      tmp_id.setText(pkt.getRevokerId());

      if(tmp_id.endsWithText(revoker))
        return true;
    }

    return false;
  }

  /**
   * Copies the first revocation of key onto this key, or throws 508 if key has none. For a secret
   * key the new entry is bound to a PublicKeyPacket2 rebuilt from the public portion of the
   * primary data, not to the secret packet.
   */
  public void importRevocation(KeyPacket key) {
    RevocableKey sec_rev_pkt;
    RevocableKey pub_rev_pkt;

    int tmpi = key.findRevocationIndex();

    if(tmpi < 0)
      throw new CryptoException4(508, "Not revocation cert key, should not happen!");

    sec_rev_pkt = (RevocableKey)key.signatures.get(tmpi);
    pub_rev_pkt = new RevocableKey();

    if(this.isSecretKey()) {
      PublicKeyPacket2 pub_key_pkt;

      pub_key_pkt = new PublicKeyPacket2();
      pub_key_pkt.parse(this.primaryKey.getData(), this.primaryKey.getPublicLength());

      pub_rev_pkt.setSignature(pub_key_pkt, sec_rev_pkt.getSignature());
    }
    else
      pub_rev_pkt.setSignature(this.primaryKey, sec_rev_pkt.getSignature());

    pub_rev_pkt.validate(this.primaryKey);
    // The entry is added only after it is validated.
    this.signatures.add(pub_rev_pkt);
  }

  /**
   * Makes pub_key's signature list hold the same RevocableKey objects as this key, not clones.
   * Subkeys are then paired by position, so pub_key needs at least as many subkeys as this key, or
   * Vector.get throws.
   */
  public void syncSignaturesTo(KeyPacket pub_key) {
    Vector tmp_signatures;
    Vector tmp_signatures1;

    tmp_signatures = pub_key.getSignatures();
    tmp_signatures1 = this.signatures;

    tmp_signatures.clear();

    for(int i = 0; i < tmp_signatures1.size(); i++)
      tmp_signatures.add((RevocableKey)tmp_signatures1.get(i));

    Vector tmp_subkeys = pub_key.getSubkeys();
    Vector tmp_subkeys1 = this.subkeys;

    for(int i = 0; i < tmp_subkeys1.size(); i++) {
      ((SubkeyEntry)this.subkeys.get(i)).syncSignaturesTo((SubkeyEntry)tmp_subkeys.get(i));
    }
  }

  /**
   * Index of the first revocation entry, or -1; every revocation-related method relies on this
   * single entry.
   */
  private int findRevocationIndex() {
    for(int i = 0; i < this.signatures.size(); i++)
      if(((RevocableKey)this.signatures.get(i)).isRevocation())
        return i;

    return -1;
  }

  /**
   * key_flags must include 0x02, the bit isUsableKeyFlags treats as signing, or 508 is thrown.
   * key_id becomes the new user id text. The type 19 self-signature carries the flags, hash
   * algorithm, expiration and key algorithm, is signed over that user id packet and stored with
   * state 2 before the entry is appended.
   */
  private void addUserIdCertificate(String key_id, SecretKeyPacket sec_key_pkt, String key_ids, int key_flags, byte sig_type, int expiration_date) {
    UserIdEntry new_user_id_pkt;
    StringField str_user_id_pkt;
    SignaturePacket certification;

    if((key_flags & 2) == 0)
      throw new CryptoException4(508, "The key cannot be used to signature, should not happen!");

    this.checkNotRevoked(0L);

    str_user_id_pkt = new StringField();
    str_user_id_pkt.setUserId(key_id);

    new_user_id_pkt = new UserIdEntry();
    new_user_id_pkt.setUserIdPacket(str_user_id_pkt);

    certification = new SignaturePacket();

    certification.setSignatureType(19);
    certification.setSignatureClass(19);
    certification.setKeyFlags(key_flags);
    certification.setHashAlgorithm(sig_type);
    certification.setKeyExpiration(expiration_date);
    certification.setKeyAlgorithm(sec_key_pkt.getAlgorithm());

    certification.signUserId(sec_key_pkt, key_ids, str_user_id_pkt);

    new_user_id_pkt.addSelfSignature(certification, 2);

    this.userIds.add(new_user_id_pkt);
  }

  // Without key flags the decision falls back to the public key algorithm
  private boolean isUsableKeyFlags(int alg, int key_flags, boolean is_encrypting, boolean is_signing) {
    // key_flags of -1 (no flags present) or 0 falls through to the algorithm check. Example: flags
    // 0x03 with is_encrypting fails because neither 0x04 nor 0x08 is set. Flags 0x0C with
    // is_signing fails for lack of 0x02. Flags 0x02 with both requests false passes.
    if(key_flags > 0) {
      if(is_encrypting && (key_flags & 0x04) == 0 && (key_flags & 0x08) == 0)
        return false;

      if(is_signing && (key_flags & 0x02) == 0)
        return false;
    }
    else {
      // Here algorithms 0x11 and 3 are refused for encryption and 0x10 and 0x02 for signing; every
      // other algorithm passes.
      if(is_encrypting && (alg == 0x11 || alg == 3))
        return false;

      if(is_signing && (alg == 0x10 || alg == 0x02))
        return false;
    }

    return true;
  }

  /**
   * Returns a key packet able to do the requested operations, or null. An empty or "*" id takes
   * the primary if its first user id's flags allow it, else the first non-revoked usable subkey.
   * Any other id selects exactly one key, with no fallback: a matching user id means the primary,
   * otherwise findSubkeyIndex decides. Primary revocation is not checked here, which is why
   * callers run checkNotRevoked first.
   */
  private PublicKeyPacket2 findKeyForUse(String key_id, boolean is_encrypting, boolean is_signing) {
    Buffer key_id_buf;
    SubkeyEntry sub_key_pkt;
    int tmpi;
    UserIdEntry user_id_pkt;
    int key_flags;

    key_id_buf = new Buffer();
    key_id_buf.setText(key_id);

    if(key_id_buf.length() > 0 && !key_id_buf.equalsText("*")) {
      // A user id match always selects the primary key, since user ids belong to it.
      tmpi = this.containsUserId(key_id) ? 0 : -1;

      if(tmpi <= -1)
        tmpi = this.findSubkeyIndex(key_id);

      if(tmpi == 0) {
        user_id_pkt = (UserIdEntry)this.userIds.get(0);

        // -1 marks missing flags so that isUsableKeyFlags decides by algorithm instead.
        key_flags = ((user_id_pkt.hasKeyFlags() ? user_id_pkt.getKeyFlags() : -1));

        return (this.isUsableKeyFlags(this.primaryKey.getAlgorithm(), key_flags, is_encrypting, is_signing) ? this.primaryKey : null);
      }
      else if(tmpi > 0) {
        sub_key_pkt = (SubkeyEntry)this.subkeys.get(tmpi - 1);

        // A revoked subkey is never returned, even when it is named explicitly.
        if(sub_key_pkt.isRevoked())
          return null;

        key_flags = ((sub_key_pkt.hasKeyFlags() ? sub_key_pkt.getKeyFlags() : -1));

        return (this.isUsableKeyFlags(sub_key_pkt.getAlgorithm(), key_flags, is_encrypting, is_signing) ? sub_key_pkt.getKeyPacket() : null);
      }
    }
    else {
      user_id_pkt = (UserIdEntry)this.userIds.get(0);
      key_flags = ((user_id_pkt.hasKeyFlags() ? user_id_pkt.getKeyFlags() : -1));

      if(this.isUsableKeyFlags(this.primaryKey.getAlgorithm(), key_flags, is_encrypting, is_signing))
        return this.primaryKey;

      for(int i = 0; i < this.subkeys.size(); i++) {
        sub_key_pkt = (SubkeyEntry)this.subkeys.get(i);

        if(sub_key_pkt.isRevoked())
          continue;

        key_flags = ((sub_key_pkt.hasKeyFlags() ? sub_key_pkt.getKeyFlags() : -1));

        if(this.isUsableKeyFlags(sub_key_pkt.getAlgorithm(), key_flags, is_encrypting, is_signing))
          return sub_key_pkt.getKeyPacket();
      }
    }

    return null;
  }

  /**
   * Throws 139 when the key has a revocation that applies. withDate 0 makes any revocation apply.
   * Example: a type 1 revocation with a date that isBeforeRevocation accepts passes, while the
   * same date with type 2 throws.
   */
  private void checkNotRevoked(long withDate) {
    int revocation_type;

    if(!this.hasRevocation())
      return;

    revocation_type = this.getRevocationType();

    // Only revocation types 1 and 3 are checked against the given date; any other revocation always applies
    boolean revoked = withDate == 0 || (revocation_type != 1 && revocation_type != 3)
        || !((RevocableKey)this.signatures.get(this.findRevocationIndex())).isBeforeRevocation(withDate);

    if(revoked)
      throw new CryptoException4(139, "The key is revoked.");
  }

  /**
   * Builds a type 24 binding signature over the new subkey packet, signed by the primary secret
   * key with the given flags and expiration. The subkey is appended only after its binding
   * signature is attached.
   */
  private void addSubkeyBinding(SubkeyEntry new_sub_key_pkt, SecretKeyPacket sec_key_pkt, String key_ids, int key_flags, byte sig_type, int expiration_date) {
    SignaturePacket key_binding;

    key_binding = new SignaturePacket();

    key_binding.setSignatureType(24);
    key_binding.setSignatureClass(24);
    key_binding.setKeyFlags(key_flags);
    key_binding.setHashAlgorithm(sig_type);
    key_binding.setKeyExpiration(expiration_date);

    key_binding.setKeyAlgorithm(sec_key_pkt.getAlgorithm());

    key_binding.signKey(sec_key_pkt, key_ids, new_sub_key_pkt.getKeyPacket());

    new_sub_key_pkt.addBindingSignature(key_binding);

    this.subkeys.add(new_sub_key_pkt);
  }

  /**
   * Rebuilds both cached buffers unless the primary buffer already holds text and force is false.
   * With no user ids both stay empty, so every call scans again. With several, the preferred one
   * comes from pairwise isPreferredOver checks, where ties keep the earlier entry; every other
   * entry is then listed after it in stored order.
   */
  private void updatePrimaryUserIds(boolean force) {
    UserIdEntry user_id_pkt;
    int i;

    if(!force && this.primaryUserIdBuffer.length() > 0)
      return;

    this.primaryUserIdBuffer.clear();
    this.otherUserIdBuffer.clear();

    if(this.userIds.size() <= 0)
      return;

    user_id_pkt = null;

    if(this.userIds.size() == 1) {
      user_id_pkt = (UserIdEntry)this.userIds.get(0);
      this.primaryUserIdBuffer.setText(user_id_pkt.getUserId());
    }
    else {
      UserIdEntry default_pkt;

      for(i = 0; i < this.userIds.size(); i++) {
        default_pkt = (UserIdEntry)this.userIds.get(i);

        boolean default_becomes = (user_id_pkt == null || default_pkt.isPreferredOver(user_id_pkt));

        if(default_becomes)
          user_id_pkt = default_pkt;
      }

      if(user_id_pkt == null)
        return;

      this.primaryUserIdBuffer.setText(user_id_pkt.getUserId());

      for(i = 0; i < this.userIds.size(); i++) {
        default_pkt = (UserIdEntry)this.userIds.get(i);

        if(default_pkt == user_id_pkt)
          continue;

        if(this.otherUserIdBuffer.length() > 0)
          this.otherUserIdBuffer.append(", ");

        this.otherUserIdBuffer.append(default_pkt.getUserId());
      }
    }
  }

  private int findUserIdIndex(String user_id) {
    Buffer other_id;
    Buffer tmp_uid;
    int i;

    if(KeyringUtils.isEmpty(user_id))
      return -1;

    other_id = new Buffer();
    other_id.appendChar('<');
    other_id.append(user_id);
    other_id.appendChar('>');

    tmp_uid = new Buffer();
    tmp_uid.setText(user_id);

    boolean has_email = tmp_uid.indexOf("@") > 0;

    for(i = 0; i < this.userIds.size(); i++) {
      tmp_uid.setText(((UserIdEntry)this.userIds.get(i)).getUserId());
      if(tmp_uid.equalsIgnoreCase(user_id))
        return i;

      if(has_email && tmp_uid.indexOf(other_id.getText()) > 0)
        return i;
    }

    return -1;
  }

  // Returns 0 for the primary key, i + 1 for subkey i, -1 if nothing matches
  private int findSubkeyIndex(String key_id) {
    Buffer tmp_fingerprint;
    Buffer tmp_key_id;
    SubkeyEntry sub_key_pkt;

    if(KeyringUtils.isEmpty(key_id))
      return -1;

    tmp_fingerprint = new Buffer();
    tmp_key_id = new Buffer();

    // The primary is compared through writePublicKeyId and writeRevocationInfo, so for a key with
    // no primary packet both produce the revocation issuer id.
    this.writePublicKeyId(tmp_fingerprint);
    this.writeRevocationInfo(tmp_key_id);

    if(tmp_fingerprint.matchesIgnoreCase(key_id) || tmp_key_id.matchesIgnoreCase(key_id))
      return 0;

    for(int i = 0; i < this.subkeys.size(); i++) {
      sub_key_pkt = (SubkeyEntry)this.subkeys.get(i);

      tmp_fingerprint.setText(sub_key_pkt.getFingerprint());
      tmp_key_id.setText(sub_key_pkt.getKeyId());

      if(tmp_fingerprint.matchesIgnoreCase(key_id) || tmp_key_id.matchesIgnoreCase(key_id))
        return i + 1;
    }

    return -1;
  }

  /**
   * Signature types other than 0x18, 0x19, 0x20 and 0x28 are ignored without error. Types 0x18 and
   * 0x19 attach to the most recently added subkey as bindings, the others as revocations. This
   * relies on parseKeys adding each subkey before its signatures.
   */
  private void addSubkeySignature(SignaturePacket pkt) throws CryptoException4 {
    SubkeyEntry sub_key_pkt;

    if((pkt.getSignatureType() != 0x18 && pkt.getSignatureType() != 0x19 && pkt.getSignatureType() != 0x28 && pkt.getSignatureType() != 0x20))
      return;
    else if(this.primaryKey == null)
      throw new CryptoException4(119, "Missing Primary key packet.");
    else if(this.subkeys.size() <= 0)
      throw new CryptoException4(119, "Missing User Id packet.");

    sub_key_pkt = (SubkeyEntry)this.subkeys.get(this.subkeys.size() - 1);

    if(pkt.getSignatureType() == 0x18 || pkt.getSignatureType() == 0x19)
      sub_key_pkt.addBindingSignature(pkt);
    else
      sub_key_pkt.addRevocation(pkt);
  }

  /**
   * Only types 0x10 to 0x13 are kept; others are dropped. The signature attaches to the last user
   * id read: as a self-signature when its first 8 issuer bytes equal the primary key id, otherwise
   * as a certification, both with state 0.
   */
  private void addUserIdSignature(SignaturePacket pkt) throws CryptoException4 {
    UserIdEntry user_id_pkt;

    if((pkt.getSignatureType() < 0x10 || pkt.getSignatureType() > 0x13))
      return;
    else if(this.primaryKey == null)
      throw new CryptoException4(119, "Missing Primary key packet.");
    else if(this.userIds.size() <= 0)
      throw new CryptoException4(119, "Missing User Id packet.");

    user_id_pkt = (UserIdEntry)this.userIds.get(this.userIds.size() - 1);

    Buffer tmp = new Buffer();

    this.primaryKey.writeKeyId(tmp);

    if(tmp.equalsBytes(pkt.getIssuerKeyId(), 8))
      user_id_pkt.addSelfSignature(pkt, 0);
    else
      user_id_pkt.addCertification(pkt, 0);
  }

  /**
   * Decodes a packet stream into KeyPacket objects appended to keyrings. Each state either
   * consumes the packet or switches state and steps i back, so the same packet is read again in
   * the new state. Example: tags [5, 13, 2, 7, 2] go 0→1 on 5, then 1→2 (reread) and 2→3 on 13, a
   * user id signature, 3→4→5 (rereads) on 7, then a subkey signature. Without ignore_errors any
   * error throws; with it, the failing key is reported to errors and dropped.
   */
  public static void parseKeys(byte input_key[], int key_len, Vector keyrings, boolean ignore_errors, Connection4 errors) throws CryptoException4 {
    Vector packets;
    KeyPacket new_key = null;
    BaseAttribute packet;
    UserIdEntry user_id_pkt;
    SubkeyEntry sub_key_pkt;
    RevocableKey rev_pkt;
    Buffer error_msg;
    int state;

    // Null or empty input returns without touching keyrings or errors.
    if(input_key == null || key_len <= 0)
      return;

    packets = new Vector();

    PacketCodec.decode(packets, input_key, key_len);

    if(packets.size() <= 0)
      return;

    // States: 0 primary key, 1 and 6 direct key signatures, 2 and 3 user ids, 4 user attributes, 5 subkeys
    state = 0;
    error_msg = new Buffer();

    for(int i = 0; i < packets.size(); i++) {
      packet = (BaseAttribute)packets.get(i);

      // Tag 0x0c packets are skipped in every state.
      if(packet.getTag() == 0x0c)
        continue;

      try {
        switch(state) {
          case 0:
            // Reaching state 0 again means the previous key is complete, so it is stored before a
            // new one begins; the last key is stored after the loop.
            if(new_key != null)
              keyrings.add(new_key);

            new_key = new KeyPacket();

            if(packet.getTag() != 6 && packet.getTag() != 5) {
              // A block starting with a signature gets no primary packet. State 6 stores its
              // signatures and then jumps to state 5, which lets it pass the final state check.
              if(packet.getTag() == 2) {
                state = 6;
                i--;
              }
              else {
                error_msg.setText("Invalid key data. Unexpected packet type.");

                // With ignore_errors, break leaves error_msg set so the recovery block below skips
                // the rest of this key.
                if(ignore_errors)
                  break;

                throw new CryptoException4(117, error_msg.getText());
              }
            }
            else {
              new_key.primaryKey = packet.getTag() == 6 ? new PublicKeyPacket2() : new SecretKeyPacket();
              new_key.primaryKey.parse(packet.getData(), packet.getDataLength());

              state = 1;
            }
            break;

          case 6:
          case 1:
            if(packet.getTag() == 2) {
              rev_pkt = new RevocableKey();

              rev_pkt.setSignature(new_key.primaryKey, (SignaturePacket)packet);

              new_key.signatures.add(rev_pkt);

              if(state == 6)
                state = 5;
            }
            else {
              // The first non-signature packet ends the direct signatures, and a user id must
              // follow.
              state = 2;
              i--;
            }
            break;

          case 2:
          case 3:
            if(packet.getTag() == 0xd) {
              user_id_pkt = new UserIdEntry();

              user_id_pkt.setUserIdPacket((StringField)packet);
              new_key.userIds.add(user_id_pkt);

              // State 3 means at least one user id was read, so signatures are accepted and any
              // other packet moves on instead of failing.
              state = 3;
            }
            else if(state != 2 && packet.getTag() == 2)
              new_key.addUserIdSignature((SignaturePacket)packet);
            else if(state == 2) {
              error_msg.setText("Invalid key data. Expected User Id packet.");

              if(ignore_errors)
                break;

              throw new CryptoException4(117, error_msg.getText());
            }
            else {
              state = 4;
              i--;
            }
            break;

          case 4:
            // Tag 0x11 packets are user attributes, and a following signature attaches to the last
            // one. A user id sends parsing back to state 3, so user ids and attributes may
            // interleave.
            if(packet.getTag() == 0x11) {
              ItemCollection user_attribute_pkt;

              user_attribute_pkt = new ItemCollection();

              user_attribute_pkt.setAttribute((CodedSequence)packet);
              new_key.userAttributes.add(user_attribute_pkt);
            }
            else if(packet.getTag() == 2)
              ((ItemCollection)new_key.userAttributes.get(new_key.userAttributes.size() - 1)).addSignature((SignaturePacket)packet);
            else if(packet.getTag() == 0xd) {
              state = 3;
              i--;
            }
            else {
              state = 5;
              i--;
            }
            break;

          case 5:
            // Tags 0x0e and 7 are subkey packets. Any other packet closes this key and is reread
            // in state 0 as the start of the next one.
            if(packet.getTag() == 0x0e || packet.getTag() == 7) {
              sub_key_pkt = new SubkeyEntry();

              sub_key_pkt.setKeyPacket((PublicKeyPacket2)packet);
              new_key.subkeys.add(sub_key_pkt);
            }
            else if(packet.getTag() == 2)
              new_key.addSubkeySignature((SignaturePacket)packet);
            else {
              state = 0;
              i--;
            }
            break;
        }
      }
      catch(CryptoException4 e) {
        // Without ignore_errors the exception propagates; otherwise its message marks this key as
        // failed.
        if(!ignore_errors)
          throw e;

        error_msg.append(e.getMessage());
      }

      if(ignore_errors) {
        // Example: an error at index 3 with the next key packet at index 7 stops the scan at 7 and
        // steps back to 6, so the loop's i++ reads index 7 in state 0. If no key packet follows, i
        // equals size, nothing is reported here, and the check after the loop reports the key
        // instead.
        if(error_msg.length() > 0) {
          // Skip ahead to the next primary key packet
          for(i++; i < packets.size(); i++) {
            BaseAttribute tmp_pkt = (BaseAttribute)packets.get(i);

            if(tmp_pkt.getTag() == 6 || tmp_pkt.getTag() == 5) {
              i--;
              break;
            }
          }

          if(i != packets.size()) {
            reportLoadError(new_key, error_msg.getText(), errors);

            if(new_key != null)
              new_key = null;
          }

          state = 0;
          error_msg.clear();
        }
      }
    }

    // A key is kept only when parsing reached state 2 or beyond. A stream holding only a primary
    // key and direct signatures ends in state 1 and is rejected.
    if(new_key == null || state < 2) {
      if(!ignore_errors)
        throw new CryptoException4(117, "Invalid key data.");

      reportLoadError(new_key, "Invalid key data.", errors);
    }
    else
      keyrings.add(new_key);
  }

  /**
   * Encodes one key in the packet order collectPackets produces, with strict structure checks.
   */
  public static void encodeKey(KeyPacket key, Buffer out) throws CryptoException4 {
    Vector packets = new Vector();

    KeyPacket.collectPackets(key, true, packets);

    PacketCodec.encode(packets, out);
  }

  /**
   * All keys are gathered into one packet list and encoded in a single call. Null or empty input
   * writes nothing.
   */
  public static void encodeKeys(Vector keyrings, Buffer out) throws CryptoException4 {
    Vector packets;

    if(keyrings == null || keyrings.size() <= 0)
      return;

    packets = new Vector();

    for(int i = 0; i < keyrings.size(); i++)
      KeyPacket.collectPackets((KeyPacket)keyrings.get(i), true, packets);

    PacketCodec.encode(packets, out);
  }

  /**
   * Emits packets in the order parseKeys expects: primary, direct signatures, then each user id,
   * each user attribute and each subkey followed by its own signatures. is_strict requires a
   * primary and at least one user id. The user id check runs after the primary and direct
   * signatures were already added to packets.
   */
  public static void collectPackets(KeyPacket key_pkt, boolean is_strict, Vector packets) throws CryptoException4 {
    UserIdEntry user_id_pkt;
    ItemCollection user_attribute_packet;
    SubkeyEntry sub_key_pkt;

    if(is_strict && key_pkt.primaryKey == null)
      throw new CryptoException4(118, "Invalid key structure. Key must has primary key packet.");

    packets.add(key_pkt.primaryKey);

    for(int i = 0; i < key_pkt.signatures.size(); i++)
      packets.add(((RevocableKey)key_pkt.signatures.get(i)).getSignature());

    if(is_strict && key_pkt.userIds.size() <= 0)
      throw new CryptoException4(118, "Invalid key structure. Key must has one user id packet at least.");

    for(int i = 0; i < key_pkt.userIds.size(); i++) {
      user_id_pkt = (UserIdEntry)key_pkt.userIds.get(i);

      packets.add(user_id_pkt.getUserIdPacket());
      user_id_pkt.collectSignatures(packets);
    }

    for(int i = 0; i < key_pkt.userAttributes.size(); i++) {
      user_attribute_packet = (ItemCollection)key_pkt.userAttributes.get(i);

      packets.add(user_attribute_packet.getAttribute());
      user_attribute_packet.collectSignatures(packets);
    }

    for(int i = 0; i < key_pkt.subkeys.size(); i++) {
      sub_key_pkt = (SubkeyEntry)key_pkt.subkeys.get(i);

      packets.add(sub_key_pkt.getKeyPacket());
      sub_key_pkt.collectSignatures(packets);
    }
  }

  /**
   * Builds a new secret key. A key pair of key_alg and key_size becomes the primary, protected by
   * cipher_alg and the passphrase key_ids, as version 3 or 4; version 3 also stores the expiration
   * as valid days. key_id becomes the user id text.
   */
  public static KeyPacket generateKey(String key_id, String key_ids, int key_type, byte sig_type, byte cipher_alg, byte key_alg, int key_size, int elgamal_key_size, int expiration_date, boolean is_v3) throws CipherException3 {
    KeyPacket key_pkt = new KeyPacket();
    Object key;

    key_pkt.primaryKey = new SecretKeyPacket();

    key = KeyringUtils.generateKeyPair((int)key_alg, key_size);

    ((SecretKeyPacket)key_pkt.primaryKey).setKeyMaterial(key);
    ((SecretKeyPacket)key_pkt.primaryKey).setCipherAlgorithm(cipher_alg);
    ((SecretKeyPacket)key_pkt.primaryKey).setVersion(is_v3 ? 3 : 4);

    if(is_v3)
      ((SecretKeyPacket)key_pkt.primaryKey).setValidDays(KeyringUtils.expirationToDays(expiration_date));

    ((SecretKeyPacket)key_pkt.primaryKey).setNewPassphrase(key_ids);

    // A DSA key that should encrypt gets its encryption flags moved to an Elgamal subkey
    if(key_alg != 0x11 || ((key_type & 0x04) == 0 && (key_type & 0x08) == 0))
      key_pkt.addUserIdCertificate(key_id, (SecretKeyPacket)key_pkt.primaryKey, key_ids, key_type, sig_type, expiration_date);
    else {
      // Example: key_type 0x0F gives the primary's user id flags 0x03 and the subkey binding 0x0C.
      key_pkt.addUserIdCertificate(key_id, (SecretKeyPacket)key_pkt.primaryKey, key_ids, key_type & ~0xc, sig_type, expiration_date);

      SubkeyEntry new_sub_key_pkt = new SubkeyEntry();
      FeedHttpListener elgamal_pkt = new FeedHttpListener();

      // The subkey gets its own key pair of elgamal_key_size with algorithm 0x10 and the same
      // passphrase, and the primary binds it with the encryption bits only.
      elgamal_pkt.setKeyMaterial(KeyringUtils.generateKeyPair(0x10, elgamal_key_size));
      elgamal_pkt.setAlgorithm((byte)0x10);
      elgamal_pkt.setNewPassphrase(key_ids);

      new_sub_key_pkt.setKeyPacket(elgamal_pkt);

      key_pkt.addSubkeyBinding(new_sub_key_pkt, (SecretKeyPacket)key_pkt.primaryKey, key_ids, key_type & 0xc, sig_type, expiration_date);
    }

    return key_pkt;
  }

  /**
   * Adds one message to errors. A key id is appended only when the key has a primary packet and
   * writeRevocationInfo succeeds; a failure there is ignored so the report is still added.
   */
  private static void reportLoadError(KeyPacket key, String reason, Connection4 errors) {
    Buffer key_id = new Buffer();
    Buffer error_msg = new Buffer();

    if(key != null && !key.isPublicOnly()) {
      try {
        key.writeRevocationInfo(key_id);
      }
      catch(Exception exp) {
      }
    }

    error_msg.setText("Failed to load key. ");
    error_msg.append(reason);

    if(key_id.length() > 0) {
      error_msg.append(" Key Id: ");
      error_msg.appendText(key_id.getText(), key_id.length());
    }

    errors.addMessage(error_msg.getText(), error_msg.length());
  }
}
