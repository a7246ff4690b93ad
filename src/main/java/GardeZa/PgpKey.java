/*
 * Wraps a public key ring and a secret key ring, loaded from ring files or raw bytes through a
 * KeyRing search. It exposes their fields as text, armored or binary output, and runs operations
 * such as signing, certifying, revoking and changing the expiration. Loading follows one order:
 * set keyIdBuffer, createKeyring, add files or bytes, findKeyRing, then copy the found key's two
 * rings in; code 114 is thrown when nothing matches. Most read accessors go through selectKey and
 * return empty text or zero when both rings are null. Mutating operations call syncKeys, get the
 * passphrase from writeProtectedSecret and change the secret ring, then the public ring, which is
 * created as a copy of the secret ring when missing.
 */
package GardeZa;

import java.util.Vector;

public class PgpKey extends MimeBodyBase
{
    /**
     * Null when no public ring was found; getOrCreatePublicKey fills it lazily by copying the
     * secret ring.
     */
    private KeyRing2 publicKey;
    /**
     * Null when only public material was loaded; every operation that needs a passphrase checks it
     * and throws 114 when it is absent.
     */
    private KeyRing2 secretKey;
    /**
     * Search ring built by createKeyring; it stays null after the no-argument constructor, and
     * while null findKeyRing and the add methods throw 508.
     */
    private KeyRing keyring;
    /**
     * Used by writeProtectedSecret as the default passphrase, and as the initial value offered to
     * the passphrase callback; create sets it to emailProp.
     */
    private ByteBuffer2 userId = new ByteBuffer2();
    /**
     * Optional listener. When set, setPassphrase forwards to its onStart instead of searching and
     * reportStatus calls onEnd; the report methods require it.
     */
    private AbstractRecordHandler monitor;
    private ScriptCommandBase passphraseCallback;
    /**
     * Holds the id last requested through a load or setPassphrase ("*" for the byte loaders);
     * getKeyId returns it.
     */
    private ByteBuffer2 keyIdBuffer = new ByteBuffer2();
    /**
     * Reused by dump and cleared at the start of each call; the returned string is taken from it.
     */
    private ByteBuffer2 dumpBuffer = new ByteBuffer2();

    /**
     * Leaves both rings and the search keyring null, so isEmpty is true and the guarded accessors
     * return empty text or zero until a load method runs.
     */
    public PgpKey()
    {
        publicKey = null;
        secretKey = null;
        keyring = null;
        monitor = null;
        passphraseCallback = null;
    }

    /**
     * Searches for the id "*" in the default ring files under ringPath.
     */
    public PgpKey(String ringPath)
    {
        this(ringPath, "*");
    }

    /**
     * Searches for the id "*" among the rings in keyData.
     */
    public PgpKey(byte keyData[])
    {
        this(keyData, "*");
    }

    /**
     * Uses pubring.gpg and secring.gpg as the ring file names inside ringPath.
     */
    public PgpKey(String ringPath, String keyId)
    {
        loadKeyRings(ringPath, "pubring.gpg", "secring.gpg", keyId);
    }

    public PgpKey(String ringPath, String publicRing, String secretRing, String keyId)
    {
        loadKeyRings(ringPath, publicRing, secretRing, keyId);
    }

    /**
     * keyData must be non-null, because its length is read here; the whole array is passed to the
     * loader.
     */
    public PgpKey(byte keyData[], String keyId)
    {
        loadKeyRingBytes(keyData, keyData.length, keyId);
    }

    /**
     * Replaces any earlier search keyring. The matched rings are shared by reference with the
     * PgpKey returned by findKeyRing, so later changes through either object reach the same
     * KeyRing2 instances.
     */
    public void loadKeyRings(String ringPath, String publicRing, String secretRing, String keyId)
    {
        // Set before loading, so getKeyId reports the requested id even when the search then
        // throws 114.
        keyIdBuffer.setText(keyId);
        createKeyring();
        addToKeyring(ringPath, publicRing, secretRing);
        PgpKey pgpkey = findKeyRing(keyId);
        if(pgpkey == null)
            throw new CodedException2(114, ArmorUtil.errorMessage(114));
        else
        {
            copyKeysFrom(pgpkey);
            return;
        }
    }

    /**
     * Same sequence as loadKeyRings, but feeds the first length bytes of keyData to the new
     * keyring instead of ring files.
     */
    public void loadKeyRingBytes(byte keyData[], int length, String keyId)
    {
        keyIdBuffer.setText(keyId);
        createKeyring();
        addBytesToKeyring(keyData, length);
        PgpKey pgpkey = findKeyRing(keyId);
        if(pgpkey == null)
            throw new CodedException2(114, ArmorUtil.errorMessage(114));
        else
        {
            copyKeysFrom(pgpkey);
            return;
        }
    }

    /**
     * Returns the stored requested id, such as "*", not an id read from the rings;
     * writeCreationTime writes the key's own formatted id.
     */
    public String getKeyId()
    {
        return keyIdBuffer.getText();
    }

    /**
     * Each get...Text method builds a fresh buffer, calls the matching write method and returns
     * the buffer text, so an empty key yields whatever an untouched buffer returns.
     */
    public String getPublicKeyText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writePublicKey(outbuf);
        return outbuf.getText();
    }

    /**
     * Has the selected ring, secret ring first, write its creation time into outbuf; nothing is
     * written when both rings are null.
     */
    public void writePublicKey(ByteBuffer2 outbuf)
    {
        if(isEmpty())
            return;
        else
        {
            selectKey(true).writeCreationTime(outbuf);
            return;
        }
    }

    public String getSecretKeyText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeSecretKey(outbuf);
        return outbuf.getText();
    }

    /**
     * Has the selected ring, secret ring first, write its expiration time into outbuf; nothing is
     * written for an empty key.
     */
    public void writeSecretKey(ByteBuffer2 outbuf)
    {
        if(isEmpty())
            return;
        else
        {
            selectKey(true).writeExpirationTime(outbuf);
            return;
        }
    }

    public String getFingerprintText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeFingerprint(outbuf);
        return outbuf.getText();
    }

    /**
     * The fingerprint comes from the secret ring when present, otherwise from the public ring.
     */
    public void writeFingerprint(ByteBuffer2 outbuf)
    {
        if(isEmpty())
            return;
        else
        {
            selectKey(true).writeFingerprint(outbuf);
            return;
        }
    }

    public String getCreationText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeCreationTime(outbuf);
        return outbuf.getText();
    }

    /**
     * Reads into a temporary buffer, passes it through ArmorUtil.formatKeyId, and then appends the result, so
     * text already in outbuf is kept.
     */
    public void writeCreationTime(ByteBuffer2 outbuf)
    {
        if(isEmpty())
        {
            return;
        } else
        {
            ByteBuffer2 tmpbuf = new ByteBuffer2();
            // The secret ring's id is used when both rings are loaded.
            selectKey(true).writeKeyId(tmpbuf);
            ArmorUtil.formatKeyId(tmpbuf);
            outbuf.append(tmpbuf.getText(), tmpbuf.length());
            return;
        }
    }

    public String getUserId()
    {
        return userId.getText();
    }

    /**
     * With no passphrase callback set, this value becomes the passphrase used by
     * writeProtectedSecret.
     */
    public void setUserId(String strId)
    {
        userId.setText(strId);
    }

    public String getExpirationText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeExpiration(outbuf);
        return outbuf.getText();
    }

    /**
     * Writes the other user names reported by the selected ring, secret ring first.
     */
    public void writeExpiration(ByteBuffer2 outbuf)
    {
        if(isEmpty())
            return;
        else
        {
            selectKey(true).writeOtherUserNames(outbuf);
            return;
        }
    }

    /**
     * Returns "" rather than letting selectKey throw 508 when no ring is loaded.
     */
    public String getAlgorithmName()
    {
        if(isEmpty())
            return "";
        else
            return selectKey(true).getAlgorithmName();
    }

    /**
     * Bit length of the selected ring, or 0 for an empty key.
     */
    public int getKeyLength()
    {
        if(isEmpty())
            return 0;
        else
            return selectKey(true).getBitLength();
    }

    public int getKeySize()
    {
        if(isEmpty())
            return 0;
        else
            return selectKey(true).getKeySize();
    }

    /**
     * Returns the same value as getKeySize.
     */
    public int getKeyFlags() { return getKeySize(); }

    public boolean hasSecretKey()
    {
        return secretKey != null;
    }

    public boolean hasPublicKey()
    {
        return publicKey != null;
    }

    /**
     * True only when a public ring exists and reports revocation-only; a lone secret ring never
     * counts as revoked here.
     */
    public boolean isRevoked()
    {
        return publicKey != null && publicKey.isRevocationOnly();
    }

    public String getDumpText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeDump(outbuf);
        return outbuf.getText();
    }

    /**
     * Formats the number from getKeyValidity, which is the selected ring's key flags, as text.
     */
    public void writeDump(ByteBuffer2 outbuf)
    {
        if(isEmpty())
            return;
        else
        {
            PgpUtil.formatNumber(getKeyValidity(), outbuf);
            return;
        }
    }

    public int getKeyValidity()
    {
        if(isEmpty())
            return 0;
        else
            return selectKey(true).getKeyFlags();
    }

    /**
     * Passes false to selectKey, so the public ring is consulted first, and returns its hash
     * algorithm value.
     */
    public int getSubkeyCount()
    {
        if(isEmpty())
            return 0;
        else
            return selectKey(false).getHashAlgorithm();
    }

    public String getOwnerText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeOwner(outbuf);
        return outbuf.getText();
    }

    /**
     * The owner text is the selected ring's user name; reportKeyStatuses and writeProtectedSecret
     * pass it on to the monitor and the callback.
     */
    public void writeOwner(ByteBuffer2 outbuf)
    {
        if(isEmpty())
            return;
        else
        {
            selectKey(true).writeUserName(outbuf);
            return;
        }
    }

    /**
     * With a monitor set, this only forwards keyId to onStart and leaves the rings alone. Without
     * a monitor, it searches the existing keyring again and switches this object to the found
     * rings. With neither a monitor nor a keyring, it does nothing.
     */
    public void setPassphrase(String keyId)
    {
        if(monitor != null)
            monitor.onStart(keyId);
        else
        if(keyring != null)
        {
            keyIdBuffer.setText(keyId);
            PgpKey pgpkey = findKeyRing(keyId);
            // keyIdBuffer is already updated when this throws, while the rings keep their previous
            // values.
            if(pgpkey == null)
                throw new CodedException2(114, ArmorUtil.errorMessage(114));
            copyKeysFrom(pgpkey);
        } 
    }

    public String getTrustText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeTrust(outbuf);
        return outbuf.getText();
    }

    /**
     * Encodes the public ring, derived from the secret ring if missing, and armors it with type
     * value 1; a key with neither ring writes nothing.
     */
    public void writeTrust(ByteBuffer2 outbuf)
    {
        if(!hasPublicKey() && !hasSecretKey())
            return;
        ByteBuffer2 tmpbuf = new ByteBuffer2();
        KeyRing2.encodeKeyRing(getOrCreatePublicKey(), tmpbuf);
        ArmorDecoder.armorEncode(outbuf, tmpbuf.getBytes(), tmpbuf.length(), 1);
    }

    public String getOwnerTrustText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeOwnerTrust(outbuf);
        return outbuf.getText();
    }

    /**
     * Only a key holding a secret ring writes anything; the encoded secret ring is armored with
     * type value 2.
     */
    public void writeOwnerTrust(ByteBuffer2 outbuf)
    {
        if(!hasSecretKey())
            return;
        ByteBuffer2 tmpbuf = new ByteBuffer2();
        KeyRing2.encodeKeyRing(getSecretKeyRing(), tmpbuf);
        ArmorDecoder.armorEncode(outbuf, tmpbuf.getBytes(), tmpbuf.length(), 2);
    }

    public byte[] getEncodedKeyBytes()
    {
        ByteBuffer2 binbuf = new ByteBuffer2();
        writeEncodedKeys(binbuf);
        return binbuf.getBytes();
    }

    /**
     * Encodes the public ring ahead of the secret ring into one binary stream; with neither ring,
     * binbuf is left untouched.
     */
    public void writeEncodedKeys(ByteBuffer2 binbuf)
    {
        Vector ringarr = new Vector();
        if(hasPublicKey())
            ringarr.add(getOrCreatePublicKey());
        if(hasSecretKey())
            ringarr.add(getSecretKeyRing());
        if(ringarr.size() <= 0)
        {
            return;
        } else
        {
            KeyRing2.encodeKeyRings(ringarr, binbuf);
            return;
        }
    }

    /**
     * keyBytes must not be null, because its length is read before loadKeyRange's null check.
     */
    public void loadKeyBytes(byte keyBytes[])
    {
        loadKeyRange(keyBytes, 0, keyBytes.length);
    }

    /**
     * Returns without change for null data or a non-positive length. Otherwise it loads a copy of
     * the range and takes the match for "*". For example, offset 4 and length 10 copy bytes 4 to
     * 13.
     */
    public void loadKeyRange(byte keyBytes[], int offset, int length)
    {
        if(keyBytes == null || length <= 0)
            return;
        keyIdBuffer.setText("*");
        createKeyring();
        // The copy gives a zero-based array of exactly length bytes, because addBytesToKeyring
        // takes no offset.
        addBytesToKeyring(ByteUtil2.copyRange(keyBytes, offset, length), length);
        PgpKey pgpkey = findKeyRing("*");
        if(pgpkey == null)
            throw new CodedException2(114, ArmorUtil.errorMessage(114));
        else
        {
            copyKeysFrom(pgpkey);
            return;
        }
    }

    /**
     * Unlike most writers, this one and the two after it skip the isEmpty check, so with no rings
     * selectKey throws 508.
     */
    public void writeSubkeyInfo(ByteBuffer2 outbuf)
    {
        selectKey(true).writePreferredSymmetric(outbuf);
    }

    public void writeSubkeyTrust(ByteBuffer2 outbuf)
    {
        selectKey(true).writePreferredHash(outbuf);
    }

    public void writeSubkeyFlags(ByteBuffer2 outbuf)
    {
        selectKey(true).writePreferredCompression(outbuf);
    }

    /**
     * Returns the revoked flag of the public ring if present, else of the secret ring; there is no
     * isEmpty guard, so an empty key throws 508.
     */
    public boolean isExpired()
    {
        return selectKey(false).isRevoked();
    }

    public String getRevocationText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writeRevocation(outbuf);
        return outbuf.getText();
    }

    /**
     * Writes the revokers of the public ring, or of the secret ring when there is no public ring.
     */
    public void writeRevocation(ByteBuffer2 outbuf)
    {
        if(isEmpty())
            return;
        else
        {
            selectKey(false).writeRevokers(outbuf);
            return;
        }
    }

    /**
     * Returns the revocation reason value of the public-first ring, or 0 for an empty key.
     */
    public int getSignatureCount()
    {
        if(isEmpty())
            return 0;
        else
            return selectKey(false).getRevocationReason();
    }

    public String getPreferencesText()
    {
        ByteBuffer2 outbuf = new ByteBuffer2();
        writePreferences(outbuf);
        return outbuf.getText();
    }

    /**
     * Writes the revocation reason text of the public-first ring.
     */
    public void writePreferences(ByteBuffer2 outbuf)
    {
        if(isEmpty())
        {
            return;
        } else
        {
            selectKey(false).writeRevocationReason(outbuf);
            return;
        }
    }

    public boolean isEmpty()
    {
        return secretKey == null && publicKey == null;
    }

    /**
     * Refreshes the self-signature checks, then has the secret ring prepare the one-pass packet;
     * no passphrase is requested at this step.
     */
    public void signUserIds(byte sigType, OnePassSignaturePacket sigPacket)
    {
        syncKeys();
        if(!hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the current key.");
        else
        {
            getSecretKeyRing().prepareOnePass(sigType, sigPacket);
            return;
        }
    }

    /**
     * A null hashAlg returns silently after syncKeys. Otherwise the passphrase from
     * writeProtectedSecret unlocks the secret ring before it signs.
     */
    public void signKey(HashAlgorithm hashAlg, byte sigType, ItemAttribute onePassSignature)
    {
        syncKeys();
        if(hashAlg == null)
            return;
        if(!hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the current key.");
        ByteBuffer2 promptBuffer = new ByteBuffer2();
        // writeProtectedSecret also sets the passphrase on the secret ring, and its text is passed
        // again to signData.
        writeProtectedSecret(promptBuffer);
        getSecretKeyRing().signData(hashAlg, sigType, promptBuffer.getText(), onePassSignature);
    }

    /**
     * Returns false for a null packet or hash and throws 114 when both rings are missing.
     * Otherwise it verifies against the public ring, derived from the secret ring if needed.
     */
    public boolean verifySignature(ItemAttribute byPacket, String userId, HashAlgorithm hashAlg)
    {
        syncKeys();
        if(byPacket == null || hashAlg == null)
            return false;
        if(!hasPublicKey() && !hasSecretKey())
            throw new CodedException2(114, "The public key is not available in the current key.");
        else
            return getOrCreatePublicKey().verifySignature(byPacket, userId, hashAlg);
    }

    /**
     * Lets callers search without the 508 that findKeyRing throws when no keyring was created.
     */
    PgpKey findKeyRingOrNull(String keyId)
    {
        if(keyring == null)
            return null;
        else
            return findKeyRing(keyId);
    }

    /**
     * Unlocks the secret ring, then has it decrypt the session key in sigPacket; a null packet
     * returns after syncKeys.
     */
    void addSignature(PublicKeyEncryptedSessionKeyPacket sigPacket)
    {
        syncKeys();
        if(sigPacket == null)
            return;
        if(!hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the current key.");
        ByteBuffer2 promptBuffer = new ByteBuffer2();
        writeProtectedSecret(promptBuffer);
        getSecretKeyRing().decryptSessionKey(sigPacket, promptBuffer.getText());
    }

    /**
     * Uses only the public ring, derived from the secret ring if needed, so no passphrase is
     * requested.
     */
    void addPublicSignature(PublicKeyEncryptedSessionKeyPacket sigPacket)
    {
        syncKeys();
        if(sigPacket == null)
            return;
        if(!hasPublicKey() && !hasSecretKey())
            throw new CodedException2(114, "The public key is not available in the current key.");
        getOrCreatePublicKey().encryptSessionKey(sigPacket);
    }

    /**
     * The signer is userIdByte, whose passphrase comes from its own callback or user id. Each ring
     * this key holds receives the certification. A secret-only key then gets a public ring copied
     * from the updated secret ring.
     */
    void certifyUserId(String userId, PgpKey userIdByte, byte revocationReason)
    {
        syncKeys();
        if(!userIdByte.hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the issuer key.");
        ByteBuffer2 promptBuffer = new ByteBuffer2();
        userIdByte.writeProtectedSecret(promptBuffer);
        if(hasPublicKey())
            getOrCreatePublicKey().certifyUserIds(userIdByte.getSecretKeyRing(), promptBuffer.getText(), revocationReason, userId);
        if(hasSecretKey())
        {
            getSecretKeyRing().certifyUserIds(userIdByte.getSecretKeyRing(), promptBuffer.getText(), revocationReason, userId);
            // The copy is made after certifying, so the new public ring already contains the
            // certification.
            if(!hasPublicKey())
            {
                setPublicKey(new KeyRing2());
                getSecretKeyRing().copyTo(getOrCreatePublicKey());
            }
        }
    }

    /**
     * Requires a monitor, or throws 508. It calls onRecord once per entry that the selected ring's
     * getSubkeys returns, secret ring first.
     */
    void reportUserIds()
    {
        syncKeys();
        if(monitor == null)
        {
            throw new CodedException2(508, "No UserIdSetMonitor, should not happen!");
        } else
        {
            ByteBuffer2 nameBuf = new ByteBuffer2();
            ByteBuffer2 expBuf = new ByteBuffer2();
            ByteBuffer2 creatBuf = new ByteBuffer2();
            Vector uidlist = selectKey(true).getSubkeys();
            for(int i = 0; i < uidlist.size(); i++)
            {
                UserIdEntry uid = (UserIdEntry)uidlist.get(i);
                long creationPos = uid.getCreationTime();
                // The three buffers are reused across iterations and cleared, so text from one
                // entry does not carry into the next.
                nameBuf.clear();
                expBuf.clear();
                creatBuf.clear();
                // creatBuf gets the key usage number as text and nameBuf the formatted creation
                // date; onRecord receives them in that order.
                PgpUtil.formatNumber(uid.getKeyUsage(), creatBuf);
                ArmorUtil.appendDate(creationPos, "dd-MMM-yyyy HH:mm:ss", nameBuf);
                // formatExpiration receives the creation time as well as the expiration value.
                PgpUtil.formatExpiration(uid.getExpiration(), creationPos, expBuf);
                monitor.onRecord(uid.getKeyIdText(), uid.getFingerprintText(), ArmorUtil.algorithmName(uid.getAlgorithm()), uid.getBitLength(), uid.getKeyUsage(), creatBuf.getText(), nameBuf.getText(), expBuf.getText(), uid.isRevoked());
            }

        }
    }

    /**
     * Walks the public-first ring twice: first over its key signatures, then over each user id's
     * self-signature and certifications. It calls onColumns once per row. Issuers are looked up
     * through monitor.openEntry, then in the search keyring. An unknown issuer gets status 3, a
     * signature that verifies gets 2 and one that fails gets 1.
     */
    void reportKeyStatuses()
    {
        syncKeys();
        if(monitor == null)
        {
            throw new CodedException2(508, "No UserIdSetMonitor, should not happen!");
        } else
        {
            ByteBuffer2 nameBuf = new ByteBuffer2();
            ByteBuffer2 idBuf = new ByteBuffer2();
            ByteBuffer2 expBuf = new ByteBuffer2();
            // This local shadows the keyring field; this.keyring below refers to the search ring.
            KeyRing2 keyring = selectKey(false);
            Vector revsarr = keyring.getSignatures();
            for(int i = 0; i < revsarr.size(); i++)
            {
                idBuf.clear();
                nameBuf.clear();
                RevocableKey revkey = (RevocableKey)revsarr.get(i);
                String keyId = revkey.getIssuerKeyId();
                PgpKey pgpkey = monitor.openEntry(keyId);
                if(pgpkey == null && this.keyring != null)
                    pgpkey = findKeyRing(keyId);
                if(pgpkey == null)
                {
                    // With no issuer found, the key id fills the fingerprint column and the owner
                    // column stays empty.
                    nameBuf.setText(keyId);
                    revkey.setStatus(3);
                } else
                {
                    pgpkey.writeOwner(idBuf);
                    pgpkey.writeFingerprint(nameBuf);
                    // Signatures already at status 2 or 4 are not verified again.
                    if(revkey.getStatus() != 2 && revkey.getStatus() != 4)
                    {
                        ItemAttribute signature = revkey.getSignature();
                        PublicKeyPacket2 signedData = revkey.getKeyPacket();
                        if(getOrCreatePublicKey().verifyCertification(pgpkey.getOrCreatePublicKey(), signature, signedData))
                            revkey.setStatus(2);
                        else
                            revkey.setStatus(1);
                    }
                }
                expBuf.clear();
                ArmorUtil.appendDate(revkey.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", expBuf);
                ByteBuffer2 ownBuf = new ByteBuffer2();
                // The owner of this key is the first column of every key-signature row.
                writeOwner(ownBuf);
                monitor.onColumns(ownBuf.getText(), nameBuf.getText(), idBuf.getText(), ArmorUtil.algorithmName(revkey.getKeyAlgorithm()), ArmorUtil.hashAlgorithmName(revkey.getHashAlgorithm()), expBuf.getText(), revkey.getSignatureType(), revkey.getStatus());
            }

            Vector subsarr = keyring.getUserIds();
            for(int i = 0; i < subsarr.size(); i++)
            {
                UserIdSignatures sub = (UserIdSignatures)subsarr.get(i);
                String userid = sub.getUserIdText();
                // Each self-signed user id gets a row with this key's own id and owner and the
                // fixed values 19 and 2, passed without verification.
                if(sub.hasSelfSignature())
                {
                    nameBuf.clear();
                    writeCreationTime(nameBuf);
                    idBuf.clear();
                    writeOwner(idBuf);
                    expBuf.clear();
                    ArmorUtil.appendDate(sub.getTimestamp(), "dd-MMM-yyyy HH:mm:ss", expBuf);
                    monitor.onColumns(userid, nameBuf.getText(), idBuf.getText(), ArmorUtil.algorithmName(sub.getKeyAlgorithm()), ArmorUtil.hashAlgorithmName(sub.getHashAlgorithm()), expBuf.getText(), 19, 2);
                }
                for(int j = 0; j < sub.getCertificationCount(); j++)
                {
                    // Only certifications with trust 0 are looked up and verified; the others keep
                    // their stored trust and signer name.
                    if(sub.getTrust(j) == 0)
                    {
                        PgpKey pgpkey = monitor.openEntry(sub.getIssuerKeyId(j));
                        if(pgpkey == null && this.keyring != null)
                            pgpkey = findKeyRing(sub.getIssuerKeyId(j));
                        if(pgpkey == null)
                            sub.setTrust(j, 3);
                        else
                        {
                            ItemAttribute signature = sub.getCertification(j);
                            UserIdPacket userIdField = sub.getUserId();
                            if(getOrCreatePublicKey().verifyCertification(pgpkey.getOrCreatePublicKey(), signature, userIdField))
                                sub.setTrust(j, 2);
                            else
                                sub.setTrust(j, 1);
                            idBuf.clear();
                            pgpkey.writeOwner(idBuf);
                            // The signer name is stored on the entry, so rows printed later reuse
                            // it.
                            sub.setSignerName(j, idBuf.getText());
                        }
                    }
                    expBuf.clear();
                    ArmorUtil.appendDate(sub.getTimestamp(j), "dd-MMM-yyyy HH:mm:ss", expBuf);
                    monitor.onColumns(userid, sub.getIssuerKeyId(j), sub.getSignerName(j), ArmorUtil.algorithmName(sub.getKeyAlgorithm(j)), ArmorUtil.hashAlgorithmName(sub.getHashAlgorithm(j)), expBuf.getText(), sub.getSignatureType(j), sub.getTrust(j));
                }

            }

        }
    }

    /**
     * The request is reported through the monitor before the secret ring is checked, so a key
     * without one still sends that message before throwing 114. For example, seconds 86400
     * produces the text: Changing expiration time to "86400 sec".
     */
    void changeExpiration(int seconds)
    {
        ByteBuffer2 promptBuffer = new ByteBuffer2();
        syncKeys();
        promptBuffer.setText("Changing expiration time to \"");
        promptBuffer.append(seconds);
        promptBuffer.append(" sec\"");
        reportStatus(promptBuffer.getText());
        if(!hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the current key.");
        ByteBuffer2 passphraseBuffer = new ByteBuffer2();
        writeProtectedSecret(passphraseBuffer);
        // The secret ring is passed as its own signer for the change.
        getSecretKeyRing().setExpiration(getSecretKeyRing(), passphraseBuffer.getText(), seconds);
        if(hasPublicKey())
        {
            getOrCreatePublicKey().setExpiration(getSecretKeyRing(), passphraseBuffer.getText(), seconds);
        } else
        {
            // The copy is taken after the change, so the new public ring carries the updated
            // expiration.
            setPublicKey(new KeyRing2());
            getSecretKeyRing().copyTo(getOrCreatePublicKey());
        }
        reportStatus("The expiration time is changed");
    }

    /**
     * The mode must pass ArmorUtil.isValidUserId or this throws 121. The check runs before the secret ring is
     * unlocked.
     */
    void changePassphraseWithMode(String mode, byte recomputeTrustKey)
    {
        syncKeys();
        if(!hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the current key.");
        if(!ArmorUtil.isValidUserId(mode))
            throw new CodedException2(121, ArmorUtil.errorMessage(121));
        ByteBuffer2 promptBuffer = new ByteBuffer2();
        writeProtectedSecret(promptBuffer);
        // mode is handed to addUserId on the secret ring, with that same ring as signer, and then
        // mirrored to the public ring or copied into a new one.
        getSecretKeyRing().addUserId(getSecretKeyRing(), promptBuffer.getText(), recomputeTrustKey, mode);
        if(hasPublicKey())
        {
            getOrCreatePublicKey().addUserId(getSecretKeyRing(), promptBuffer.getText(), recomputeTrustKey, mode);
        } else
        {
            setPublicKey(new KeyRing2());
            getSecretKeyRing().copyTo(getOrCreatePublicKey());
        }
    }

    /**
     * The imported key's fingerprint is computed before the secret-ring check; it is used both for
     * the duplicate test and as the revoker passed to addRevoker.
     */
    void addRevoker(PgpKey importedKey, boolean newSignatureMethod, byte keyidSigning)
    {
        ByteBuffer2 promptBuffer = new ByteBuffer2();
        syncKeys();
        importedKey.syncKeys();
        importedKey.writeFingerprint(promptBuffer);
        if(!hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the current key.");
        // A duplicate is rejected with 114 before any passphrase is requested.
        if(getSecretKeyRing().hasRevoker(promptBuffer.getText()))
            throw new CodedException2(114, "This key has already been designated as a revoker");
        ByteBuffer2 passphraseBuffer = new ByteBuffer2();
        writeProtectedSecret(passphraseBuffer);
        getSecretKeyRing().addRevoker(getSecretKeyRing(), passphraseBuffer.getText(), keyidSigning, promptBuffer.getText(), newSignatureMethod);
        if(hasPublicKey())
        {
            getOrCreatePublicKey().addRevoker(getSecretKeyRing(), passphraseBuffer.getText(), keyidSigning, promptBuffer.getText(), newSignatureMethod);
        } else
        {
            setPublicKey(new KeyRing2());
            getSecretKeyRing().copyTo(getOrCreatePublicKey());
        }
    }

    /**
     * keyryc must hold a revoked public ring, or 508 is thrown. Its revocation is imported into
     * each ring this key holds.
     */
    void removeRevocation(PgpKey keyryc)
    {
        if(!keyryc.isRevoked() || !keyryc.hasPublicKey())
            throw new CodedException2(508, "Not revocation cert key, should not happen!");
        if(hasPublicKey())
            publicKey.importRevocation(keyryc.getOrCreatePublicKey());
        if(hasSecretKey())
            secretKey.importRevocation(keyryc.getOrCreatePublicKey());
    }

    /**
     * The revocation is signed by revocationExp's secret ring, which is unlocked through that
     * key's own passphrase source. revocationPassphrase, keyType, reasonCode and owner pass
     * unchanged to revoke.
     */
    void addRevocationCert(PgpKey revocationExp, String revocationPassphrase, byte keyType, int reasonCode, String owner)
    {
        syncKeys();
        revocationExp.syncKeys();
        if(!revocationExp.hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the current key.");
        ByteBuffer2 promptBuffer = new ByteBuffer2();
        revocationExp.writeProtectedSecret(promptBuffer);
        if(hasPublicKey())
            getOrCreatePublicKey().revoke(revocationExp.getSecretKeyRing(), promptBuffer.getText(), revocationPassphrase, keyType, reasonCode, owner);
        if(hasSecretKey())
        {
            getSecretKeyRing().revoke(revocationExp.getSecretKeyRing(), promptBuffer.getText(), revocationPassphrase, keyType, reasonCode, owner);
            if(!hasPublicKey())
            {
                setPublicKey(new KeyRing2());
                getSecretKeyRing().copyTo(getOrCreatePublicKey());
            }
        }
    }

    /**
     * revocationId must be found by hasKeyIdSigning in either ring, else 508 is thrown. The
     * certificate is written from the public ring, derived from the secret ring when needed.
     */
    void generateRevocationCert(String revocationId, ByteBuffer2 outbuf)
    {
        if(!hasKeyIdSigning(revocationId))
            throw new CodedException2(508, "Cannot generate revocation cert, should not happen!");
        getOrCreatePublicKey().writeRevocationCertificate(revocationId, outbuf);
    }

    /**
     * Unlocks the ring with the current passphrase source and hands that passphrase and
     * promptfield to the secret ring's changePassphrase. Status messages are sent before and
     * after.
     */
    void changePassphrase(String promptfield)
        throws CodedException2
    {
        syncKeys();
        reportStatus("Changing passphrase");
        if(!hasSecretKey())
            throw new CodedException2(114, "The secret key is not available in the current key.");
        ByteBuffer2 promptBuffer = new ByteBuffer2();
        writeProtectedSecret(promptBuffer);
        getSecretKeyRing().changePassphrase(promptBuffer.getText(), promptfield);
        reportStatus("The passphrase is changed");
    }

    // Unlocks the secret key, asking the callback (if any) for the passphrase
    void writeProtectedSecret(ByteBuffer2 outbuf)
        throws CodedException2
    {
        syncKeys();
        if(passphraseCallback != null)
        {
            // outbuf first holds the user id. That value is offered to the callback as element 0
            // of a one-element array, and whatever the callback leaves there is used.
            outbuf.setText(getUserId());
            String passwordArray[] = {
                outbuf.getText()
            };
            ByteBuffer2 ownerBuf = new ByteBuffer2();
            ByteBuffer2 fingerprintBuf = new ByteBuffer2();
            writeOwner(ownerBuf);
            writeCreationTime(fingerprintBuf);
            passphraseCallback.execute(ownerBuf.getText(), fingerprintBuf.getText(), passwordArray);
            // setPassphrase runs before outbuf is overwritten, so if it throws, outbuf still holds
            // the user id.
            getSecretKeyRing().setPassphrase(passwordArray[0]);
            outbuf.setText(passwordArray[0]);
        } else
        {
            // Without a callback, the stored user id is the passphrase.
            getSecretKeyRing().setPassphrase(getUserId());
            outbuf.setText(getUserId());
        }
    }

    /**
     * Returns false when there is no secret ring or when setPassphrase throws any exception. On
     * success, promptfield stays set as the ring's passphrase.
     */
    boolean checkPassphrase(String promptfield)
        throws CodedException2
    {
        syncKeys();
        if(getSecretKeyRing() == null)
            return false;
        try
        {
            getSecretKeyRing().setPassphrase(promptfield);
            return true;
        }
        catch(Exception exc)
        {
            return false;
        }
    }

    /**
     * On first use, builds and caches a public ring copied from the secret ring; returns null when
     * neither ring exists.
     */
    KeyRing2 getOrCreatePublicKey()
    {
        if(publicKey == null && hasSecretKey())
        {
            publicKey = new KeyRing2();
            getSecretKeyRing().copyTo(publicKey);
        }
        return publicKey;
    }

    void setPublicKey(KeyRing2 ringdata)
    {
        publicKey = ringdata;
    }

    KeyRing2 getSecretKeyRing()
    {
        return secretKey;
    }

    void setSecretKey(KeyRing2 ringdata)
    {
        secretKey = ringdata;
    }

    void setMonitor(AbstractRecordHandler newMonitor)
    {
        monitor = newMonitor;
    }

    void setPassphraseCallback(ScriptCommandBase callback)
    {
        passphraseCallback = callback;
    }

    /**
     * Tests lookupkey with hasUserId, secret ring first, then public ring.
     */
    boolean hasKeyId(String lookupkey)
    {
        if(secretKey != null && secretKey.hasUserId(lookupkey))
            return true;
        return publicKey != null && publicKey.hasUserId(lookupkey);
    }

    /**
     * Tests lookupkey with hasKey on either ring; hasSigningKeyId returns the same result.
     */
    boolean hasKeyIdSigning(String lookupkey)
    {
        if(secretKey != null && secretKey.hasKey(lookupkey))
            return true;
        return publicKey != null && publicKey.hasKey(lookupkey);
    }

    boolean hasSigningKeyId(String lookupkey) { return hasKeyIdSigning(lookupkey); }

    /**
     * Acts only when both rings exist: source 1 copies signatures from public to secret, 2 copies
     * from secret to public, and any other value does nothing.
     */
    void linkKeys(int revocationSource)
    {
        if(hasPublicKey() && hasSecretKey())
            if(revocationSource == 1)
                publicKey.copySignaturesTo(secretKey);
            else
            if(revocationSource == 2)
                secretKey.copySignaturesTo(publicKey);
    }

    /**
     * True prefers the secret ring and false prefers the public ring; either falls back to the
     * other. When both are null it throws 508, which is why most callers test isEmpty first.
     */
    private KeyRing2 selectKey(boolean setAsBodyIfMime)
        throws CodedException2
    {
        if(setAsBodyIfMime && secretKey != null)
            return secretKey;
        if(publicKey != null)
            return publicKey;
        if(secretKey != null)
            return secretKey;
        else
            throw new CodedException2(508, "No PGPKey, should not happen!");
    }

    /**
     * Assigns references, so this object and source share the same ring instances.
     */
    private void copyKeysFrom(PgpKey source)
    {
        setSecretKey(source.secretKey);
        setPublicKey(source.publicKey);
    }

    /**
     * Run at the start of operations, so each present ring re-checks its self-signatures before
     * being used.
     */
    private void syncKeys()
    {
        if(publicKey != null)
            publicKey.verifySelfSignatures();
        if(secretKey != null)
            secretKey.verifySelfSignatures();
    }

    /**
     * Does nothing without a monitor.
     */
    private void reportStatus(String descr)
    {
        if(monitor != null)
            monitor.onEnd(descr);
    }

    /**
     * Replaces any previous keyring and gives it the monitor set at this moment.
     */
    void createKeyring()
    {
        keyring = new KeyRing();
        keyring.setListener(monitor);
    }

    void addToKeyring(String ringPath, String publicRing, String secretRing)
    {
        if(keyring == null)
        {
            throw new CodedException2(508, "keyring is null, should not happen!");
        } else
        {
            // The files are checked before being loaded into the keyring.
            keyring.checkKeyringFiles(ringPath, publicRing, secretRing);
            keyring.loadKeyFiles(ringPath, publicRing, secretRing);
            return;
        }
    }

    void addBytesToKeyring(byte keyData[], int length)
    {
        if(keyring == null)
        {
            throw new CodedException2(508, "keyring is null, should not happen!");
        } else
        {
            keyring.loadKeyData(keyData, length);
            return;
        }
    }

    PgpKey findKeyRing(String keyId)
    {
        if(keyring == null)
            throw new CodedException2(508, "keyring is null, should not happen!");
        else
            return keyring.findKey(keyId);
    }

    /**
     * Starts with the formatted key id, then packet listings for the secret and public rings as
     * requested. A requested but missing ring adds a "No ..." line, and an unrequested one adds
     * nothing. showHex is passed to writePackets.
     */
    public String dump(boolean showHex, boolean showPublic, boolean showSecret)
    {
        dumpBuffer.clear();
        dumpBuffer.append("[KeyId: ");
        writeCreationTime(dumpBuffer);
        dumpBuffer.append("]\r\n");
        if(showSecret)
            if(secretKey != null)
            {
                dumpBuffer.append(">Secret Key:\r\n");
                Vector comment = new Vector();
                KeyRing2.collectPackets(secretKey, false, comment);
                BaseAttribute.writePackets(dumpBuffer, comment, showHex);
            } else
            {
                dumpBuffer.append(">No Secret Key\r\n");
            }
        if(showPublic)
            if(publicKey != null && showPublic)
            {
                dumpBuffer.append(">Public Key:\r\n");
                Vector comment = new Vector();
                KeyRing2.collectPackets(publicKey, false, comment);
                BaseAttribute.writePackets(dumpBuffer, comment, showHex);
            } else
            {
                dumpBuffer.append(">No Public Key\r\n");
            }
        return dumpBuffer.getText();
    }

    /**
     * Dumps both rings with the hex option on.
     */
    @Override
    public String toString()
    {
        return dump(true, true, true);
    }

    /**
     * Generates a secret ring from the given parameters and copies it into a fresh public ring, so
     * the object starts with both rings.
     */
    public static PgpKey create(String userId, String emailProp, int mimetype, byte encodingString, byte passphraseProp, byte attachmentCounter, int signaturePacket, int keyLength, int keySize, boolean organizationProp)
        throws CryptoException
    {
        PgpKey pubkey = new PgpKey();
        pubkey.publicKey = new KeyRing2();
        pubkey.secretKey = KeyRing2.generateKey(userId, emailProp, mimetype, encodingString, passphraseProp, attachmentCounter, signaturePacket, keyLength, keySize, organizationProp);
        // With no callback set, emailProp then serves as the default passphrase in
        // writeProtectedSecret.
        pubkey.userId.setText(emailProp);
        pubkey.secretKey.copyTo(pubkey.publicKey);
        return pubkey;
    }
}
