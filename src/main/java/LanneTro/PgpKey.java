/*
 * A PGP key made of an optional public key ring and an optional secret key ring. It is loaded
 * either from keyring files or from bytes through a KeyRingLoader, which finds a key by user id;
 * the rings of the found key are then taken over by reference. Read-only queries pick a ring
 * through selectKey and write into TextBuffer3 instances; the String getters wrap them. Changing
 * operations first call refreshKeys, then get a passphrase from writePassphrase (a callback, or
 * the user id text), apply the change to the secret ring, and mirror it to the public ring, or
 * create the public ring as a copy of the secret one. Notifications and debug messages go to an
 * optional KeyRingMonitor.
 */
package LanneTro;

import java.util.Vector;

public class PgpKey extends CertificateBase
{
   /**
    * Either ring may be null; the key counts as empty only when both are.
    */
   private PgpKeyRing publicKey;
   private PgpKeyRing secretKey;
   /**
    * Created fresh by initKeyRing on every load. Lookups through findKeyInRing throw error 508
    * while it is null.
    */
   private KeyRingLoader keyRing;
   /**
    * Besides holding the user id, this text is the passphrase writePassphrase uses when no
    * callback is set.
    */
   private TextBuffer3 userId = new TextBuffer3();
   private KeyRingMonitor monitor;
   private AbstractCallback passphraseCallback;
   /**
    * The id last used for a ring lookup, returned by getLookupUserId.
    */
   private TextBuffer3 userIdBuffer = new TextBuffer3();
   /**
    * Reused by describe and cleared at the start of each call.
    */
   private TextBuffer3 outputBuffer = new TextBuffer3();

   public PgpKey()
   {
      publicKey = null;
      secretKey = null;
      keyRing = null;
      monitor = null;
      passphraseCallback = null;
   }

   public PgpKey(String keyDir)
   {
      this(keyDir, "*");
   }

   public PgpKey(byte[] keyBytes)
   {
      this(keyBytes, "*");
   }

   /**
    * Uses the default file names pubring.gpg and secring.gpg inside keyDir.
    */
   public PgpKey(String keyDir, String userId)
   {
      loadKeys(keyDir, "pubring.gpg", "secring.gpg", userId);
   }

   public PgpKey(String keyDir, String pubFile, String secFile, String userId)
   {
      loadKeys(keyDir, pubFile, secFile, userId);
   }

   public PgpKey(byte[] keyBytes, String userId)
   {
      loadKeysFromBytes(keyBytes, keyBytes.length, userId);
   }

   /**
    * The order matters: record the lookup id, create a new loader, then load both files and
    * search. An id that is not found throws error 114 and leaves the current rings untouched.
    */
   public void loadKeys(String keyDir, String pubFile, String secFile, String userId)
   {
      userIdBuffer.setText(userId);
      initKeyRing();
      loadKeyRings(keyDir, pubFile, secFile);

      PgpKey found = findKeyInRing(userId);
      if (found == null)
         throw new PgpException(114, PgpUtil.getErrorMessage(114));

      copyKeysFrom(found);
   }

   /**
    * Same sequence as loadKeys, but the loader reads the first length bytes of keyBytes instead of
    * files.
    */
   public void loadKeysFromBytes(byte[] keyBytes, int length, String userId)
   {
      userIdBuffer.setText(userId);
      initKeyRing();
      loadKeyRingBytes(keyBytes, length);

      PgpKey found = findKeyInRing(userId);
      if (found == null)
         throw new PgpException(114, PgpUtil.getErrorMessage(114));

      copyKeysFrom(found);
   }

   public String getLookupUserId()
   {
      return userIdBuffer.getText();
   }

   public String getPublicKeyArmor()
   {
      TextBuffer3 buf = new TextBuffer3();
      writePublicKeyArmor(buf);
      return buf.getText();
   }

   public void writePublicKeyArmor(TextBuffer3 buf)
   {
      // An empty key writes nothing, so the String getter returns the text of an empty buffer.
      if (isEmpty())
         return;
      selectKey(true).writeCreationTime(buf);
   }

   public String getSecretKeyArmor()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeSecretKeyArmor(buf);
      return buf.getText();
   }

   public void writeSecretKeyArmor(TextBuffer3 buf)
   {
      if (isEmpty())
         return;
      selectKey(true).writeExpirationTime(buf);
   }

   public String getFingerprint()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeFingerprint(buf);
      return buf.getText();
   }

   public void writeFingerprint(TextBuffer3 buf)
   {
      if (isEmpty())
         return;
      selectKey(true).writeFingerprint(buf);
   }

   public String getKeyId()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeKeyId(buf);
      return buf.getText();
   }

   public void writeKeyId(TextBuffer3 buf)
   {
      if (isEmpty())
         return;
      // Key details go into a separate buffer, so formatKeyId reformats only this text and not
      // what buf already holds, such as the "[KeyId: " prefix written by describe.
      TextBuffer3 buf2 = new TextBuffer3();
      selectKey(true).writeKeyDetails(buf2);
      PgpUtil.formatKeyId(buf2);
      buf.append(buf2.getText(), buf2.getLength());
   }

   public String getUserId()
   {
      return userId.getText();
   }

   public void setUserId(String id)
   {
      userId.setText(id);
   }

   public String getSubkeyList()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeSubkeyList(buf);
      return buf.getText();
   }

   public void writeSubkeyList(TextBuffer3 buf)
   {
      if (isEmpty())
         return;
      selectKey(true).writeOtherUserNames(buf);
   }

   public String getAlgorithmName()
   {
      if (isEmpty())
         return "";
      return selectKey(true).getAlgorithmName();
   }

   public int getKeyLength()
   {
      if (isEmpty())
         return 0;
      return selectKey(true).getKeyAlgorithm();
   }

   public int getKeyFlags()
   {
      if (isEmpty())
         return 0;
      return selectKey(true).getKeySize();
   }

   public boolean hasSecretKey()
   {
      return secretKey != null;
   }

   public boolean hasPublicKey()
   {
      return publicKey != null;
   }

   /**
    * Only the public ring is asked, so a key with only a secret ring is never reported as
    * revocation-only.
    */
   public boolean isRevocationKey()
   {
      return publicKey != null && publicKey.isRevocationOnly();
   }

   public String getKeyIdHexString()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeKeyIdHex(buf);
      return buf.getText();
   }

   public void writeKeyIdHex(TextBuffer3 buf)
   {
      if (isEmpty())
         return;
      PgpUtil.formatNumber(getKeyIdLong(), buf);
   }

   public int getKeyIdLong()
   {
      if (isEmpty())
         return 0;
      return selectKey(true).getKeyFlags();
   }

   public int getPrimaryKeyFlags()
   {
      if (isEmpty())
         return 0;
      return selectKey(false).getSubkeyFlags();
   }

   public String getSignatureData()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeSignatureData(buf);
      return buf.getText();
   }

   public void writeSignatureData(TextBuffer3 buf)
   {
      if (isEmpty())
         return;
      selectKey(true).writeUserNames(buf);
   }

   /**
    * A monitor, when set, takes over the selection entirely. Otherwise the key searches its own
    * loader and throws 114 on a miss. With neither a monitor nor a loader, the call does nothing.
    */
   public void loadKeyByUserId(String id)
   {
      if (monitor != null)
      {
         monitor.selectKey(id);
      }
      else if (keyRing != null)
      {
         userIdBuffer.setText(id);
         PgpKey found = findKeyInRing(id);
         if (found == null)
            throw new PgpException(114, PgpUtil.getErrorMessage(114));
         copyKeysFrom(found);
      }
   }

   public String getKeyPacketsArmor()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeKeyPackets(buf);
      return buf.getText();
   }

   public void writeKeyPackets(TextBuffer3 buf)
   {
      if (!hasPublicKey() && !hasSecretKey())
         return;

      TextBuffer3 buf2 = new TextBuffer3();
      // ensurePublicKey derives a public ring from the secret ring when needed, so a secret-only
      // key still produces public packets. Armor kind 1 is used here and kind 2 for secret
      // packets.
      PgpKeyRing.encodeKeyRing(ensurePublicKey(), buf2);

      ArmorCodec.encode(buf, buf2.getBytes(), buf2.getLength(), 1);
   }

   public String getSecretKeyPackets()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeSecretKeyPackets(buf);
      return buf.getText();
   }

   public void writeSecretKeyPackets(TextBuffer3 buf)
   {
      if (!hasSecretKey())
         return;

      TextBuffer3 buf2 = new TextBuffer3();
      PgpKeyRing.encodeKeyRing(getSecretKey(), buf2);

      ArmorCodec.encode(buf, buf2.getBytes(), buf2.getLength(), 2);
   }

   public byte[] getKeyBytes()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeKeyBytes(buf);
      return buf.getBytes();
   }

   /**
    * Writes the public ring before the secret ring. Nothing is written when neither exists.
    */
   public void writeKeyBytes(TextBuffer3 buf)
   {
      Vector keys = new Vector();
      if (hasPublicKey())
         keys.add(ensurePublicKey());
      if (hasSecretKey())
         keys.add(getSecretKey());
      if (keys.size() <= 0)
         return;
      PgpKeyRing.encodeKeyRings(keys, buf);
   }

   public void loadKeyBytes(byte[] keyBytes)
   {
      loadKeyBytesRange(keyBytes, 0, keyBytes.length);
   }

   /**
    * A null array or a length of zero or less returns quietly and keeps the current rings.
    * Otherwise the range is copied before loading, and the lookup always uses "*".
    */
   public void loadKeyBytesRange(byte[] keyBytes, int offset, int length)
   {
      if (keyBytes == null || length <= 0)
         return;

      userIdBuffer.setText("*");
      initKeyRing();
      loadKeyRingBytes(ByteUtils.copyRange(keyBytes, offset, length), length);

      PgpKey found = findKeyInRing("*");
      if (found == null)
         throw new PgpException(114, PgpUtil.getErrorMessage(114));

      copyKeysFrom(found);
   }

   public void writeKeyUsageData(TextBuffer3 buf)
   {
      selectKey(true).writeFirstUserId(buf);
   }

   public void writePrimaryUserData(TextBuffer3 buf)
   {
      selectKey(true).writeSecondUserId(buf);
   }

   public void writeUserIdData(TextBuffer3 buf)
   {
      selectKey(true).writeThirdUserId(buf);
   }

   public boolean isKeyValid()
   {
      return selectKey(false).isRevoked();
   }

   public String getRawKeyArmor()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeRawKey(buf);
      return buf.getText();
   }

   public void writeRawKey(TextBuffer3 buf)
   {
      if (isEmpty())
         return;
      selectKey(false).writeRevokerNames(buf);
   }

   public int getRawKeyCount()
   {
      if (isEmpty())
         return 0;
      return selectKey(false).getRevocationClass();
   }

   public String getRawKeyBlock()
   {
      TextBuffer3 buf = new TextBuffer3();
      writeRawKeyBlock(buf);
      return buf.getText();
   }

   public void writeRawKeyBlock(TextBuffer3 buf)
   {
      if (isEmpty())
         return;
      selectKey(false).writeRevocationReason(buf);
   }

   public boolean isEmpty()
   {
      // Used as the guard in most getters, so selectKey's 508 error is reached only through the
      // methods that skip this check.
      return secretKey == null && publicKey == null;
   }

   public void addSignature(byte type, OnePassSignaturePacket signature)
   {
      // refreshKeys runs before the secret ring is checked or used. The same pattern is followed
      // by every signing and editing method below.
      refreshKeys();

      if (!hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the current key.");

      getSecretKey().writeSecretKey(type, signature);
   }

   public void addSubkeySignature(Digest digest, byte type, SignaturePacket signature)
   {
      refreshKeys();
      // A null digest returns before the secret-key check, so that case never throws 114.
      if (digest == null)
         return;

      if (!hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the current key.");

      TextBuffer3 buf = new TextBuffer3();
      writePassphrase(buf);

      getSecretKey().signWithKey(digest, type, buf.getText(), signature);
   }

   public boolean verifySignature(SignaturePacket signature, String keyName, Digest digest)
   {
      refreshKeys();
      // Returns false for missing input before checking the rings. Either ring is enough, because
      // the public ring can be derived from the secret one.
      if (signature == null || digest == null)
         return false;

      if (!hasPublicKey() && !hasSecretKey())
         throw new PgpException(114,
               "The public key is not available in the current key.");

      return ensurePublicKey().verifySignature(signature, keyName, digest);
   }

   PgpKey findRingKey(String id)
   {
      if (keyRing == null)
         return null;
      return findKeyInRing(id);
   }

   void signDocument(EncryptedSessionKeyPacket packet)
   {
      refreshKeys();
      if (packet == null)
         return;

      if (!hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the current key.");

      TextBuffer3 buf = new TextBuffer3();
      writePassphrase(buf);

      // The passphrase from writePassphrase is handed to the secret ring together with the packet.
      getSecretKey().unlockSecretKey(packet, buf.getText());
   }

   void verifyDocument(EncryptedSessionKeyPacket packet)
   {
      refreshKeys();
      if (packet == null)
         return;

      if (!hasPublicKey() && !hasSecretKey())
         throw new PgpException(114,
               "The public key is not available in the current key.");

      ensurePublicKey().exportSecretKey(packet);
   }

   void certifyUserId(String id, PgpKey issuer, byte type)
   {
      refreshKeys();

      // The passphrase and signing ring both come from the issuer, while the certification is
      // added to this key's rings.
      if (!issuer.hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the issuer key.");

      TextBuffer3 buf = new TextBuffer3();
      issuer.writePassphrase(buf);

      if (hasPublicKey())
         ensurePublicKey().certifyUserIds(issuer.getSecretKey(), buf.getText(), type, id);
      if (hasSecretKey())
      {
         getSecretKey().certifyUserIds(issuer.getSecretKey(), buf.getText(), type, id);
         // When only a secret ring existed, the public ring is created after certifying, so the
         // copy already contains the new certification.
         if (!hasPublicKey())
         {
            setPublicKey(new PgpKeyRing());
            getSecretKey().copyTo(ensurePublicKey());
         }
      }
   }

   void notifyUserIds()
   {
      refreshKeys();

      // A monitor is required here, unlike most methods, which treat it as optional.
      if (monitor == null)
         throw new PgpException(508, "No UserIdSetMonitor, should not happen!");

      TextBuffer3 buf = new TextBuffer3();
      TextBuffer3 buf2 = new TextBuffer3();
      TextBuffer3 buf3 = new TextBuffer3();

      Vector vector = selectKey(true).getUserIds();
      for (int i = 0; i < vector.size(); i++)
      {
         UserIdRecord userIdRecord = (UserIdRecord)vector.get(i);
         long time = userIdRecord.getKeyIdValue();

         // The three buffers are shared across iterations and cleared each time, so one record's
         // text never leaks into the next.
         buf.clear();
         buf2.clear();
         buf3.clear();

         PgpUtil.formatNumber(userIdRecord.getBitStrength(), buf3);
         PgpUtil.formatTime(time, "dd-MMM-yyyy HH:mm:ss", buf);
         PgpUtil.formatExpiration(userIdRecord.getPublicKeyBits(), time, buf2);

         monitor.onSubkeyFound(userIdRecord.getFingerprint(), userIdRecord.getKeyId(), PgpUtil
               .algorithmName(userIdRecord.getKeyAlgorithm()), userIdRecord.getKeyFlags(), userIdRecord
               .getBitStrength(), buf3.getText(), buf.getText(), buf2.getText(),
               userIdRecord.hasEncryptionSubkey());
      }
   }

   /**
    * Reports the signatures on the selected ring and on each user id to the monitor, verifying
    * them when possible. A signer is looked up first through the monitor and then through the
    * loader. An unresolved signer gets status 3 and its key id as text; a resolved one is
    * verified, giving 2 on success or 1 on failure. Results are stored in the records, so a later
    * call skips signatures whose status is already 2 or 4.
    */
   void notifyAllKeys()
   {
      refreshKeys();

      if (monitor == null)
         throw new PgpException(508, "No UserIdSetMonitor, should not happen!");

      TextBuffer3 buf = new TextBuffer3();
      TextBuffer3 buf2 = new TextBuffer3();
      TextBuffer3 buf3 = new TextBuffer3();

      PgpKeyRing ring = selectKey(false);

      Vector vector = ring.getSignatures();
      for (int i = 0; i < vector.size(); i++)
      {
         buf2.clear();
         buf3.clear();

         SubkeyRecord subkey = (SubkeyRecord)vector.get(i);

         PgpKey key = monitor.findKey(subkey.getKeyIdString());
         if (key == null && keyRing != null)
            key = findKeyInRing(subkey.getKeyIdString());

         if (key == null)
         {
            buf3.setText(subkey.getKeyIdString());
            // With no signer found, buf2 stays empty and buf3 carries only the key id, so the
            // monitor receives an empty signer name.
            subkey.setStatus(3);
         }
         else
         {
            key.writeSignatureData(buf2);
            key.writeFingerprint(buf3);

            if (subkey.getStatus() != 2
                  && subkey.getStatus() != 4)
            {
               SignaturePacket signature = subkey.getSignature();
               PublicKeyPacket packet = subkey.getPublicKeyPacket();

               if (ensurePublicKey().verifyCertification(key.ensurePublicKey(), signature, packet))
                  subkey.setStatus(2);
               else
                  subkey.setStatus(1);
            }
         }

         buf.clear();
         PgpUtil.formatTime(subkey.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", buf);
         TextBuffer3 ownBuf = new TextBuffer3();
         writeSignatureData(ownBuf);

         monitor.onSignatureFound(ownBuf.getText(), buf3.getText(), buf2.getText(), PgpUtil
               .algorithmName(subkey.getKeyAlgorithm()), PgpUtil
               .flagsText(subkey.getKeyFlags()), buf.getText(), subkey.getKeySize(), subkey
               .getStatus());
      }

      Vector vector1 = ring.getUserIdCertifications();
      for (int i = 0; i < vector1.size(); i++)
      {
         SqlErrors userIdEntry = (SqlErrors)vector1.get(i);
         String s = userIdEntry.getUserIdString();

         // The primary signature is reported with this key's own id and name, status 2 and the
         // fixed value 19, without being verified.
         if (userIdEntry.hasPrimarySignature())
         {
            buf3.clear();
            writeKeyId(buf3);
            buf2.clear();
            writeSignatureData(buf2);

            buf.clear();
            PgpUtil.formatTime(userIdEntry.getTimestamp(), "dd-MMM-yyyy HH:mm:ss", buf);

            monitor.onSignatureFound(s, buf3.getText(), buf2.getText(), PgpUtil
                  .algorithmName(userIdEntry.getSignatureType()), PgpUtil
                  .flagsText(userIdEntry.getDigestAlgorithm()), buf.getText(), 19,
                  2);
         }

         for (int i1 = 0; i1 < userIdEntry.getSignatureCount(); i1++)
         {
            // Only entries still at trust 0 are resolved and verified. Earlier results and signer
            // names are reused, but every entry is still reported below.
            if (userIdEntry.getTrustAt(i1) == 0)
            {
               PgpKey key2 = monitor.findKey(userIdEntry.describeSignatureAt(i1));
               if (key2 == null && keyRing != null)
                  key2 = findKeyInRing(userIdEntry.describeSignatureAt(i1));
               if (key2 == null)
                  userIdEntry.setTrustAt(i1, 3);
               else
               {
                  SignaturePacket signature = userIdEntry.getSignatureAt(i1);
                  TypedValue3 packet = userIdEntry.getUserId();

                  if (ensurePublicKey().verifyCertification(key2.ensurePublicKey(), signature,
                        packet))
                     userIdEntry.setTrustAt(i1, 2);
                  else
                     userIdEntry.setTrustAt(i1, 1);

                  buf2.clear();
                  key2.writeSignatureData(buf2);
                  userIdEntry.setSignerNameAt(i1, buf2.getText());
               }
            }

            buf.clear();
            PgpUtil.formatTime(userIdEntry.getTimestampAt(i1), "dd-MMM-yyyy HH:mm:ss", buf);

            monitor.onSignatureFound(s, userIdEntry.describeSignatureAt(i1), userIdEntry
                  .getSignerNameAt(i1), PgpUtil.algorithmName(userIdEntry.getSignatureTypeAt(i1)),
                  PgpUtil.flagsText(userIdEntry.getDigestAlgorithmAt(i1)), buf.getText(),
                  userIdEntry.getVersionAt(i1), userIdEntry.getTrustAt(i1));
         }
      }
   }

   void setExpirationTime(int seconds)
   {
      TextBuffer3 buf = new TextBuffer3();

      refreshKeys();
      // The status message is logged before the secret-key check, so it appears even when the call
      // then throws 114.
      buf.setText("Changing expiration time to \"");
      buf.append(seconds);
      buf.append(" sec\"");
      reportStatus(buf.getText());

      if (!hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the current key.");

      TextBuffer3 buf2 = new TextBuffer3();
      writePassphrase(buf2);

      // The secret ring is changed first, then the same change is applied to the public ring. If
      // there is no public ring, a copy of the updated secret ring is created instead.
      getSecretKey().addCertification(getSecretKey(), buf2.getText(), seconds);
      if (hasPublicKey())
         ensurePublicKey().addCertification(getSecretKey(), buf2.getText(), seconds);
      else
      {
         setPublicKey(new PgpKeyRing());
         getSecretKey().copyTo(ensurePublicKey());
      }

      reportStatus("The expiration time is changed");
   }

   void addUserId(String id, byte type)
   {
      refreshKeys();

      if (!hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the current key.");

      // The id is validated only after the secret-key check, so a key without a secret ring throws
      // 114 before an invalid name could give 121.
      if (!PgpUtil.isValidName(id))
         throw new PgpException(121, PgpUtil
               .getErrorMessage(121));

      TextBuffer3 buf = new TextBuffer3();
      writePassphrase(buf);

      getSecretKey().addSubkey(getSecretKey(), buf.getText(), type, id);
      if (hasPublicKey())
         ensurePublicKey().addSubkey(getSecretKey(), buf.getText(), type, id);
      else
      {
         setPublicKey(new PgpKeyRing());
         getSecretKey().copyTo(ensurePublicKey());
      }
   }

   void addRevoker(PgpKey revoker, boolean sensitive, byte type)
   {
      TextBuffer3 buf = new TextBuffer3();

      refreshKeys();
      revoker.refreshKeys();

      // The revoker's fingerprint is built first because it is used both to detect a duplicate
      // revoker and as the revoker value being added.
      revoker.writeFingerprint(buf);
      if (!hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the current key.");

      if (getSecretKey().hasRevoker(buf.getText()))
         throw new PgpException(114,
               "This key has already been designated as a revoker");

      TextBuffer3 buf2 = new TextBuffer3();
      writePassphrase(buf2);

      getSecretKey().addRevoker(getSecretKey(), buf2.getText(), type, buf.getText(), sensitive);
      if (hasPublicKey())
         ensurePublicKey().addRevoker(getSecretKey(), buf2.getText(), type, buf.getText(), sensitive);
      else
      {
         setPublicKey(new PgpKeyRing());
         getSecretKey().copyTo(ensurePublicKey());
      }
   }

   /**
    * These forwarders pass their arguments through unchanged to the methods named in their bodies.
    */
   void appendUserId(String id, byte type) { addUserId(id, type); }

   void setValidity(int seconds) { setExpirationTime(seconds); }

   void updatePassphrase(String passphrase) { changePassphrase(passphrase); }

   void revoke(PgpKey issuer, String id, byte type, int level, String text) { addCertification(issuer, id, type, level, text); }

   void addDesignatedRevoker(PgpKey revoker, boolean sensitive, byte type) { addRevoker(revoker, sensitive, type); }

   void addRevocationKey(PgpKey key)
   {
      // The argument must be a revocation-only key with a public ring. Its public ring is imported
      // into whichever of this key's rings exist.
      if (!key.isRevocationKey() || !key.hasPublicKey())
         throw new PgpException(508, "Not revocation cert key, should not happen!");

      if (hasPublicKey())
         publicKey.importRevocation(key.ensurePublicKey());
      if (hasSecretKey())
         secretKey.importRevocation(key.ensurePublicKey());
   }

   /**
    * Signs with the issuer's secret ring and passphrase, and applies the result to both of this
    * key's rings. A public ring is created from the secret ring when only that one exists.
    */
   void addCertification(PgpKey issuer, String id, byte type, int level, String text)
   {
      refreshKeys();
      issuer.refreshKeys();

      if (!issuer.hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the current key.");

      TextBuffer3 buf = new TextBuffer3();
      issuer.writePassphrase(buf);

      if (hasPublicKey())
         ensurePublicKey()
               .addRevocation(issuer.getSecretKey(), buf.getText(), id, type, level, text);

      if (hasSecretKey())
      {
         getSecretKey().addRevocation(issuer.getSecretKey(), buf.getText(), id, type, level, text);
         if (!hasPublicKey())
         {
            setPublicKey(new PgpKeyRing());
            getSecretKey().copyTo(ensurePublicKey());
         }
      }
   }

   void writeRevocationCert(String id, TextBuffer3 buf)
   {
      // The id must be present as a user attribute in either ring; the certificate is then written
      // from the public ring, derived if necessary.
      if (!containsUserAttribute(id))
         throw new PgpException(508, "Cannot generate revocation cert, should not happen!");

      ensurePublicKey().writeRevocationCert(id, buf);
   }

   void changePassphrase(String passphrase) throws PgpException
   {
      refreshKeys();
      reportStatus("Changing passphrase");

      if (!hasSecretKey())
         throw new PgpException(114,
               "The secret key is not available in the current key.");

      TextBuffer3 buf = new TextBuffer3();
      // The current passphrase comes from writePassphrase, and setCredentials then receives both
      // the old and the new value.
      writePassphrase(buf);

      getSecretKey().setCredentials(buf.getText(), passphrase);
      reportStatus("The passphrase is changed");
   }

   /**
    * Needs a secret ring, which every caller shown here checks for first. With a callback,
    * values[0] is prefilled with the user id and the callback may replace it; the resulting value
    * is set on the secret ring and copied into buf. Without a callback, the user id text itself is
    * the passphrase.
    */
   void writePassphrase(TextBuffer3 buf) throws PgpException
   {
      refreshKeys();

      if (passphraseCallback != null)
      {
         buf.setText(getUserId());
         String[] values = { buf.getText() };

         TextBuffer3 buf2 = new TextBuffer3();
         TextBuffer3 buf3 = new TextBuffer3();

         writeSignatureData(buf2);
         writeKeyId(buf3);
         passphraseCallback.execute(buf2.getText(), buf3.getText(), values);

         getSecretKey().setPassphrase(values[0]);
         buf.setText(values[0]);
      }
      else
      {
         getSecretKey().setPassphrase(getUserId());
         buf.setText(getUserId());
      }
   }

   boolean checkPassphrase(String passphrase) throws PgpException
   {
      refreshKeys();
      if (getSecretKey() == null)
         return false;

      // Any exception from setPassphrase counts as a rejected passphrase. On success the value
      // stays set on the ring.
      try
      {
         getSecretKey().setPassphrase(passphrase);
         return true;
      }
      catch (Exception ex)
      {
         return false;
      }
   }

   /**
    * Derives the public ring from the secret ring the first time it is needed and keeps it. It
    * returns null only when both rings are absent.
    */
   PgpKeyRing ensurePublicKey()
   {
      if (publicKey == null && hasSecretKey())
      {
         publicKey = new PgpKeyRing();
         getSecretKey().copyTo(publicKey);
      }
      return publicKey;
   }

   void setPublicKey(PgpKeyRing publicKey)
   {
      this.publicKey = publicKey;
   }

   PgpKeyRing getSecretKey()
   {
      return secretKey;
   }

   void setSecretKey(PgpKeyRing secretKey)
   {
      this.secretKey = secretKey;
   }

   void setMonitor(KeyRingMonitor monitor)
   {
      this.monitor = monitor;
   }

   void setPassphraseCallback(AbstractCallback callback)
   {
      this.passphraseCallback = callback;
   }

   boolean containsUserId(String id)
   {
      if (secretKey != null && secretKey.hasUserId(id))
         return true;
      if (publicKey != null && publicKey.hasUserId(id))
         return true;
      return false;
   }

   boolean containsUserAttribute(String id)
   {
      if (secretKey != null && secretKey.hasUser(id))
         return true;
      if (publicKey != null && publicKey.hasUser(id))
         return true;
      return false;
   }

   void linkKeys(int mode)
   {
      // Does nothing unless both rings exist. Mode 1 copies the lists from the secret ring into
      // the public ring, mode 2 copies the other way, and any other mode is ignored.
      if (!hasPublicKey() || !hasSecretKey())
         return;

      if (mode == 1)
         publicKey.copyListsFrom(secretKey);
      else if (mode == 2)
         secretKey.copyListsFrom(publicKey);
   }

   private PgpKeyRing selectKey(boolean preferSecret) throws PgpException
   {
      // The public ring wins unless preferSecret is true. For example, with only a secret ring and
      // preferSecret false, the third branch still returns the secret ring.
      if (preferSecret && secretKey != null)
         return secretKey;
      else if (publicKey != null)
         return publicKey;
      else if (secretKey != null)
         return secretKey;
      else
         throw new PgpException(508, "No PGPKey, should not happen!");
   }

   private void copyKeysFrom(PgpKey other)
   {
      // References are copied, so this key and the found key share the same ring objects.
      setSecretKey(other.secretKey);
      setPublicKey(other.publicKey);
   }

   private void refreshKeys()
   {
      if (publicKey != null)
         publicKey.applyPrimaryKey();
      if (secretKey != null)
         secretKey.applyPrimaryKey();
   }

   private void reportStatus(String message)
   {
      if (monitor != null)
         monitor.logDebug(message);
   }

   void initKeyRing()
   {
      // The monitor is passed to the loader only here, so a monitor set after loading does not
      // reach the current loader.
      keyRing = new KeyRingLoader();
      keyRing.setMonitor(monitor);
   }

   void loadKeyRings(String keyDir, String pubFile, String secFile)
   {
      if (keyRing == null)
         throw new PgpException(508, "keyring is null, should not happen!");

      keyRing.checkKeyFiles(keyDir, pubFile, secFile);
      keyRing.loadRings(keyDir, pubFile, secFile);
   }

   void loadKeyRingBytes(byte[] keyBytes, int length)
   {
      if (keyRing == null)
         throw new PgpException(508, "keyring is null, should not happen!");

      keyRing.loadBytes(keyBytes, length);
   }

   PgpKey findKeyInRing(String id)
   {
      if (keyRing == null)
         throw new PgpException(508, "keyring is null, should not happen!");

      return keyRing.findKey(id);
   }

   public String describe(boolean detailed, boolean showPublic, boolean showSecret)
   {
      // The output starts with a [KeyId: ...] line, followed by optional secret and public
      // sections. A requested ring that is absent writes a "No ... Key" line instead.
      outputBuffer.clear();

      outputBuffer.append("[KeyId: ");
      writeKeyId(outputBuffer);
      outputBuffer.append("]\r\n");

      if (showSecret)
      {
         if (secretKey != null)
         {
            outputBuffer.append(">Secret Key:\r\n");
            Vector keys = new Vector();
            PgpKeyRing.collectPackets(secretKey, false, keys);
            PgpPacket.writePackets(outputBuffer, keys, detailed);
         }
         else
            outputBuffer.append(">No Secret Key\r\n");
      }

      if (showPublic)
      {
         if (publicKey != null && showPublic)
         {
            outputBuffer.append(">Public Key:\r\n");
            Vector keys = new Vector();
            PgpKeyRing.collectPackets(publicKey, false, keys);
            PgpPacket.writePackets(outputBuffer, keys, detailed);
         }
         else
            outputBuffer.append(">No Public Key\r\n");
      }
      return outputBuffer.getText();
   }

   @Override
   public String toString()
   {
      return describe(true, true, true);
   }

   public static PgpKey generate(String name, String userId, int size, byte algorithm,
         byte subAlgorithm, byte hashAlgorithm, int expiration, int flags, int subkeyFlags,
         boolean withSubkey) throws CryptoException2
   {
      PgpKey key = new PgpKey();
      // The secret ring is generated first and then copied into the empty public ring. The user id
      // set here also becomes the default passphrase in writePassphrase.
      key.publicKey = new PgpKeyRing();

      key.secretKey = PgpKeyRing.createKey(name, userId, size, algorithm, subAlgorithm,
            hashAlgorithm, expiration, flags, subkeyFlags, withSubkey);
      key.userId.setText(userId);
      key.secretKey.copyTo(key.publicKey);

      return key;
   }
}
