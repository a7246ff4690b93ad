package LanneTro;

import java.util.Vector;

//! An OpenPGP key ring
class PgpKeyRing extends CertificateBase
{
	//! The primary key packet.
	private PublicKeyPacket primaryKey;

	//! The subkey records.
	private Vector userIds = new Vector();

	//! The User Ids with their certifications.
	private Vector userIdCertifications = new Vector();

	//! The signatures placed directly after the primary key.
	private Vector signatures = new Vector();

	//! The user attributes.
	private Vector userAttributes = new Vector();

	private boolean modified;

	//! The primary user name.
	private TextBuffer3 primaryUserNames = new TextBuffer3();

	//! The other user names separated with ', '.
	private TextBuffer3 otherUserNames = new TextBuffer3();

//Public methods:
	//! Constructs empty key ring.
	public PgpKeyRing()
	{
		primaryKey = null;
		modified = false;
	}

	//! Returns true if the primary key is secret key.
	public boolean isSecretKey()
	{
		// The tag is what separates a secret primary key from a public one. The casts to
		// SigningKey elsewhere rely on this check.
		return primaryKey != null && primaryKey.getTag() == 5;
	}

	//! Returns true if the keyring is empty.
	public boolean isEmpty()
	{
		return primaryKey == null;
	}

	//! Returns true if the keyring has revocation signature and no keys.
	public boolean isRevocationOnly()
	{
		// This holds for a ring parsed from data that starts with a signature packet, which has no
		// primary key.
		return primaryKey == null && findRevocationIndex() >= 0;
	}

	//! Gets the creation time of primary key.
	/*!
		\param date On exit, receives the creation time in format 'dd-MMM-yyyy HH:mm:ss'.
	*/
	public void writeCreationTime(TextBuffer3 date)
	{
		PgpUtil.formatDate(primaryKey.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", date);
	}

	//! Gets the expiration time of primary key.
	/*!
		\param date On exit, receives the expiration time.
	*/
	public void writeExpirationTime(TextBuffer3 date)
	{
		// For version 4 the expiry comes from the first User Id certification, so the ring needs
		// at least one. Version 3 keys store it in the key packet itself.
		if (primaryKey.getVersion() == 4)
			PgpUtil.formatExpiration(
				((SqlErrors)userIdCertifications.get(0)).getVersion(),
				primaryKey.getCreationTime(), date);
		else if (primaryKey.getVersion() == 3)
			PgpUtil.formatExpiration(PgpUtil.toExpiryTime(primaryKey.getExpireDays()), primaryKey.getCreationTime(), date);
		else
			throw new PgpException(508, "Unknown version, should not happen!");
	}

	//! Gets the fingerprint of primary key.
	/*!
		\param fingerprint On exit, receives the fingerprint in hex.
	*/
	public void writeFingerprint(TextBuffer3 fingerprint)
	{
		TextBuffer3 bytes = new TextBuffer3();
		// A revocation-only ring has no primary key, so its key information from the revocation is
		// written in place of the fingerprint.
		if (isRevocationOnly())
			writeKeyDetails(fingerprint);
		else
		{
			primaryKey.writeFingerprint(bytes);
			PgpUtil.toHex(bytes.getBytes(), bytes.length(), fingerprint);
		}
	}

	//! Gets the key Id of primary key.
	/*!
		\param keyId On exit, receives the key Id in hex.
			For a revocation only key ring it receives the key information of the revocation.
	*/
	public void writeKeyDetails(TextBuffer3 keyId)
	{
		TextBuffer3 bytes = new TextBuffer3();
		// With no primary key, the key information stored in the first revocation record stands in
		// for the key Id.
		if (isRevocationOnly())
			keyId.set(((SubkeyRecord)signatures.get(
				findRevocationIndex())).getKeyInfo());
		else
		{
			primaryKey.writeKeyId(bytes);
			PgpUtil.toHex(bytes.getBytes(), bytes.length(), keyId);
		}
	}

	//! Gets the other user names separated with ', '.
	public void writeOtherUserNames(TextBuffer3 text)
	{
		rebuildUserNames(false);
		text.append(otherUserNames.text(), otherUserNames.length());
	}

	//! Returns the algorithm name.
	public String getAlgorithmName()
	{
		// Version 3 and older keys report the name for algorithm -1, whatever their stored
		// algorithm is.
		if (primaryKey.getVersion() <= 3)
			return PgpUtil.algorithmName(-1);
		return PgpUtil.algorithmName(primaryKey.getAlgorithm());
	}

	//! Returns the key length.
	public int getKeyAlgorithm()
	{
		return primaryKey.getBitLength();
	}

	//! Returns the key size in bits.
	public int getKeySize()
	{
		return primaryKey.getPrimeQLength() * 8;
	}

	//! Returns the key flags.
	public int getKeyFlags()
	{
		// The flags of the first User Id are merged with those of every subkey. The ring needs at
		// least one User Id for this.
		int flags = ((SqlErrors)userIdCertifications.get(0)).getSigClass();
		for (int i = 0; i < userIds.size(); i++)
			flags |= ((UserIdRecord)userIds.get(i)).getBitStrength();
		return flags;
	}

	//! Returns the hash algorithm of the first User Id.
	public int getSubkeyFlags()
	{
		return ((SqlErrors)userIdCertifications.get(0)).getHashAlgorithm();
	}

	//! Gets the primary user name.
	public void writeUserNames(TextBuffer3 names)
	{
		rebuildUserNames(false);
		names.append(primaryUserNames.text(), primaryUserNames.length());
	}

	//! Writes the creation data of the first User Id.
	public void writeFirstUserId(TextBuffer3 name)
	{
		((SqlErrors)userIdCertifications.get(0)).writeCreationData(name);
	}

	//! Writes the expiry data of the first User Id.
	public void writeSecondUserId(TextBuffer3 name)
	{
		((SqlErrors)userIdCertifications.get(0)).writeExpiryData(name);
	}

	//! Writes the flags data of the first User Id.
	public void writeThirdUserId(TextBuffer3 name)
	{
		((SqlErrors)userIdCertifications.get(0)).writeFlagsData(name);
	}

	//! Gets the revoker fingerprints for primary key separated with ', '.
	public void writeRevokerNames(TextBuffer3 names)
	{
		TextBuffer3 fp = new TextBuffer3();
		for (int i = 0; i < signatures.size(); i++)
		{
			SubkeyRecord rec = (SubkeyRecord)signatures.get(i);
			// Revocation records are skipped here, so only designated-revoker entries are listed.
			if (!rec.isRevocation())
			{
				// Entries are joined with ", " only when names is already non-empty, so text
				// already in names is extended rather than replaced.
				if (names.length() > 0)
					names.append(", ");
				fp.set(rec.getRevokerFingerprint());
				PgpUtil.formatKeyId(fp);
				names.append(fp.text());
			}
		}
	}

	//! Returns true if the key ring has revocation signature.
	public boolean isRevoked()
	{
		return findRevocationIndex() >= 0;
	}

	//! Returns 0 if the key is not revoked or the revocation class.
	public int getRevocationClass()
	{
		if (!isRevoked())
			return 0;
		return ((SubkeyRecord)signatures.get(
			findRevocationIndex())).getRevocationClass();
	}

	//! Writes the revocation reason string.
	public void writeRevocationReason(TextBuffer3 reason)
	{
		reason.clear();
		if (!isRevoked())
			return;
		((SubkeyRecord)signatures.get(
			findRevocationIndex())).writeReason(reason);
	}

	//! Gets the internal vector of subkey records.
	public Vector getUserIds()
	{
		return userIds;
	}

	//! Gets the internal vector of User Ids.
	public Vector getUserIdCertifications()
	{
		return userIdCertifications;
	}

	//! Gets the internal vector of key ring signatures.
	public Vector getSignatures()
	{
		return signatures;
	}

	//! Creates copy of the key to target object.
	public void copyTo(PgpKeyRing target)
	{
		target.primaryKey = new PublicKeyPacket();
		// The public part of the primary key is copied into a new packet, so the target does not
		// share the key object and a copy of a secret ring holds no secret key material. A ring
		// with no primary key fails here.
		TextBuffer3 publicPart = new TextBuffer3();
		primaryKey.getVersion();
		primaryKey.writePublicKey(publicPart);
		target.primaryKey.append(publicPart.getBytes(), publicPart.length());

		try
		{
			for (int i = 0; i < userIds.size(); i++)
			{
				UserIdRecord source = (UserIdRecord)userIds.get(i);
				UserIdRecord clone = new UserIdRecord();
				source.copyTo(clone, true);
				target.userIds.add(clone);
			}

			for (int i = 0; i < userIdCertifications.size(); i++)
				target.userIdCertifications.add(((SqlErrors)userIdCertifications.get(i)).clone());
			for (int i = 0; i < signatures.size(); i++)
				target.signatures.add(((SubkeyRecord)signatures.get(i)).clone());
			for (int i = 0; i < userAttributes.size(); i++)
				target.userAttributes.add(((KeyPacketSet)userAttributes.get(i)).clone());
		}
		catch (Exception e)
		{
			throw new PgpException(e);
		}
	}

	//! Returns true if the keyring has a User Id matching the argument.
	/*!
		\param userId The User Id or e-mail to search.
	*/
	public boolean hasUserId(String userId)
	{
		return findUserIdIndex(userId) > -1;
	}

	//! Returns true if the keyring has specified key.
	public boolean hasUser(String keyId)
	{
		return findKeyIndex(keyId) > -1;
	}

	//! Sets the passphrase of the secret key.
	/*!
		\param passphrase The passphrase.
	*/
	public void setPassphrase(String passphrase)
	{
		if (!isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");
		((SigningKey)primaryKey).setPassphrase(passphrase);
	}

	//! Sets the passphrase and the password of the secret key.
	public void setCredentials(String passphrase, String password)
	{
		if (!isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");
		SigningKey key = (SigningKey)primaryKey;
		key.setPassphrase(passphrase);
		key.setPassword(password);
	}

	//! Adds a User Id self-signed with the primary key of the signer.
	/*!
		Use this method only if the signer is secret key.
	*/
	public void addSubkey(
		PgpKeyRing signer,
		String signerId,
		byte hashAlgorithm,
		String comment)
	{
		if (signer == null || !signer.isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");

		SqlErrors userId = (SqlErrors)userIdCertifications.get(0);
		// The comment is passed as the User Id text and signerId as the signature comment,
		// matching the parameter order of addSelfSignature.
		addSelfSignature(comment, (SigningKey)signer.primaryKey,
			signerId, userId.getSigClass(), hashAlgorithm, userId.getVersion());
		// The cached names are rebuilt because a new User Id was added.
		rebuildUserNames(true);
	}

	//! Adds certification to User Ids and subkeys.
	/*!
		\param certifier The keyring, containing the key used for certification.
	*/
	public void addCertification(PgpKeyRing certifier, String signerId, int type)
	{
		if (certifier == null || !certifier.isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");

		certifier.checkNotRevoked(0L);
		SigningKey signer = (SigningKey)certifier.findUsableKey("*", false, true);
		if (signer == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		for (int i = 0; i < userIdCertifications.size(); i++)
			((SqlErrors)userIdCertifications.get(i)).addCertification(signer, signerId, type);

		for (int i = 0; i < userIds.size(); i++)
			((UserIdRecord)userIds.get(i)).sign(signer, signerId, type);
	}

	//! Writes hash algorithm and secret key Id to One-Pass signature packet.
	public void writeSecretKey(
		byte hashAlgorithm, OnePassSignaturePacket sop)
	{
		if (!isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");

		checkNotRevoked(0L);
		SigningKey signer = (SigningKey)findUsableKey("*", false, true);
		if (signer == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		TextBuffer3 keyId = new TextBuffer3();
		sop.setHashAlgorithm(hashAlgorithm);
		sop.setPublicKeyAlgorithm((int)signer.getAlgorithm());
		sop.setSignatureType(0);
		signer.writeKeyId(keyId);
		sop.setKeyId(keyId.getBytes(), keyId.length());
	}

	//! Signs the hashed data with the secret key.
	/*!
		\param hashAlgorithm The hash algorithm.
	*/
	public void signWithKey(
		Digest hasher, byte hashAlgorithm, String signerId, SignaturePacket sig)
	{
		if (!isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");

		checkNotRevoked(0L);
		SigningKey signer = (SigningKey)findUsableKey("*", false, true);
		if (signer == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		sig.setType(0);
		sig.setHashedType(0);
		sig.setHashAlgorithm(hashAlgorithm);
		sig.setKeyAlgorithm(signer.getAlgorithm());
		sig.sign(signer, signerId, hasher);
	}

	//! Verifies signature.
	/*!
		\param sig The signature packet.
		\return true if signature is verified, false otherwise.
		\b Throws PgpException if no suitable key is found or the key is revoked.
	*/
	public boolean verifySignature(SignaturePacket sig, String signatureOverId, Digest hasher)
	{
		checkNotRevoked(sig.getCreationTime());
		PublicKeyPacket signer = findUsableKey(signatureOverId, false, true);
		if (signer == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		return sig.verify(signer, hasher);
	}

	//! Writes the key Id and algorithm of the encryption key and encrypts with its key data.
	public void exportSecretKey(EncryptedSessionKeyPacket keyData)
	{
		checkNotRevoked(0L);
		PublicKeyPacket signer = findUsableKey("*", true, false);
		if (signer == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		TextBuffer3 keyId = new TextBuffer3();
		signer.writeKeyId(keyId);
		keyData.setKeyId(keyId.getBytes(), keyId.length());
		keyData.setAlgorithm((int)signer.getAlgorithm());
		try
		{
			keyData.encrypt(signer.getKeyData());
		}
		catch (CryptoException2 e)
		{
			throw new PgpException(e, 123, "Cannot encrypt secret key.");
		}
	}

	//! Decrypts the packet with the secret key selected by the packet's key Id.
	public void unlockSecretKey(EncryptedSessionKeyPacket keyData, String password)
	{
		if (!isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");

		TextBuffer3 keyId = new TextBuffer3();
		// Only the first 8 bytes of the packet's key Id are turned into hex for the key lookup.
		PgpUtil.toHex(keyData.getKeyId(), 8, keyId);
		checkNotRevoked(0L);
		// The key is chosen by the packet's key Id, and it must be usable for encryption.
		SigningKey signer = (SigningKey)findUsableKey(keyId.text(), true, false);
		if (signer == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		try
		{
			keyData.decrypt(signer.decryptKeyData(password));
		}
		catch (CryptoException2 e)
		{
			throw new PgpException(e, 130, "Cannot decrypt secret key.");
		}
	}

	//! Certifies the User Id (or all User Ids for "*") with the signer's key.
	public void certifyUserIds(
		PgpKeyRing signer,
		String password,
		byte hashAlgorithm,
		String userId)
	{
		if (signer == null || !signer.isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");

		signer.checkNotRevoked(0L);
		TextBuffer3 id = new TextBuffer3();
		id.set(userId);
		int first;
		int end;
		if (!id.equalsText("*"))
		{
			// If the User Id is not found, the call fails instead of certifying nothing.
			first = findUserIdIndex(userId);
			if (first <= -1)
				throw new PgpException(508, "No user id, should not happen!");
			end = first + 1;
		}
		else
		{
			first = 0;
			end = userIdCertifications.size();
		}

		signer.checkNotRevoked(0L);
		SigningKey key = (SigningKey)signer.findUsableKey("*", false, true);
		if (key == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		for (; first < end; first++)
		{
			SqlErrors certified = (SqlErrors)userIdCertifications.get(first);
			SignaturePacket sig = new SignaturePacket();
			sig.setType(16);
			sig.setHashedType(16);
			sig.setHashAlgorithm(hashAlgorithm);
			sig.setKeyAlgorithm(key.getAlgorithm());
			sig.sign(key, primaryKey, password, certified.getUserId());
			// Each certification is appended, so the existing signatures of the User Id are kept.
			certified.appendSignature(sig, 2);
		}
	}

	//! Adds revocation signature for the primary key or a subkey.
	/*!
		\param revoker The revoking key ring. It must be secret key.
		\param keyId The revoked key Id.
		\param reasonCode The revocation reason code.
		\param description The text description of the revocation reason.
	*/
	public void addRevocation(
		PgpKeyRing revoker,
		String revokerId,
		String keyId,
		byte hashAlgorithm,
		int reasonCode,
		String description)
	{
		if (isRevoked())
			throw new PgpException(139, "The key is revoked already.");
		// This call is made before the null check, so a null revoker fails here and not with the
		// 508 error below.
		revoker.checkNotRevoked(0L);
		if (revoker == null || !revoker.isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");

		// A revoker that does not hold the target key must be listed as a designated revoker of
		// this ring, matched by its fingerprint.
		if (!revoker.hasUser(keyId))
		{
			TextBuffer3 fp = new TextBuffer3();
			revoker.writeFingerprint(fp);
			if (!hasRevoker(fp.text()))
				throw new PgpException(140, "The secret key is not revoker of target key.");
		}

		SigningKey signer = (SigningKey)revoker.findUsableKey("*", false, true);
		if (signer == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		SignaturePacket sig = new SignaturePacket();
		int index = findKeyIndex(keyId);
		if (index < 0)
			throw new PgpException(508, "Key not found, should not happen!");
		// Index 0 is the primary key and gives a primary key revocation (type 32). Index -1
		// means not found and fails above. Index 1 and up is a subkey (type 40) at userIds
		// position index - 1.
		boolean isSubkeyRevocation = index >= 1;
		sig.setType(isSubkeyRevocation? 40: 32);
		sig.setHashedType(isSubkeyRevocation? 40: 32);
		sig.setHashAlgorithm(hashAlgorithm);
		sig.setKeyAlgorithm(signer.getAlgorithm());
		sig.setReasonCode(reasonCode);
		sig.setReasonText(description);

		PublicKeyPacket target = null;
		if (isSubkeyRevocation)
			target = ((UserIdRecord)userIds.get(index - 1)).getKeyPacket();
		else
			target = primaryKey;

		sig.sign(signer, primaryKey, revokerId, target);

		if (isSubkeyRevocation)
			((UserIdRecord)userIds.get(index - 1)).addSubkey(sig);
		else
		{
			SubkeyRecord rec = new SubkeyRecord();
			rec.init(revoker.primaryKey, sig);
			rec.setState(2);
			// The record is appended, so findRevocationIndex finds the first revocation, and
			// writeRevocationCert reads the last record.
			signatures.add(rec);
		}
	}

	//! Creates key revocation certificate.
	/*!
		\param keyId The key Id.
		\param destination On exit, receives revocation data.
	*/
	public void writeRevocationCert(String keyId, TextBuffer3 destination)
	{
		int index = findKeyIndex(keyId);
		boolean isSubkeyRevocation = index >= 1;
		UserIdRecord user = null;
		if (isSubkeyRevocation)
			user = (UserIdRecord)userIds.get(index - 1);
		// Revocation data can be written only for a key that exists and is already revoked.
		if (index < 0 || (!isSubkeyRevocation && !isRevoked()) ||
			(isSubkeyRevocation && !user.hasEncryptionSubkey()))
			throw new PgpException(508, "Cannot generate revocation cert, should not happen!");

		boolean isSelfRevocation = true;
		if (!isSubkeyRevocation)
			isSelfRevocation = !hasUser(((SubkeyRecord)signatures.get(
				findRevocationIndex())).getKeyInfo());
		if (isSelfRevocation)
			encodeKeyRing(this, destination);
		else
		{
			//! Revoked by a designated revoker: only the revocation signature is written.
			SubkeyRecord rec = (SubkeyRecord)signatures.get(
				findRevocationIndex());
			Vector packets = new Vector();
			packets.add(rec.getSignature());
			RecordIo.writeRecords(packets, destination);
		}
	}

	//! Sets designated revoker for primary key.
	/*!
		\param signer The secret key ring containing a key used for signing.
		\param revokerFingerprint The designated revoker fingerprint.
		\param makeSensitive Sets the sensitive flag of the revoker signature.
	*/
	public void addRevoker(
		PgpKeyRing signer,
		String signerId,
		byte hashAlgorithm,
		String revokerFingerprint,
		boolean makeSensitive)
	{
		if (signer == null || !signer.isSecretKey())
			throw new PgpException(508, "No secret key, should not happen!");
		if (PgpUtil.isEmpty(revokerFingerprint))
			throw new PgpException(508, "Revoker is empty, should not happen!");
		// Each fingerprint is accepted once. A duplicate is refused.
		if (hasRevoker(revokerFingerprint))
			throw new PgpException(508, "Revoker already exist, should not happen!");

		signer.checkNotRevoked(0L);
		SigningKey usingKey = (SigningKey)signer.findUsableKey("*", false, true);
		if (usingKey == null)
			throw new PgpException(128, PgpUtil.errorMessage(128));

		SignaturePacket sig = new SignaturePacket();
		TextBuffer3 buffer = new TextBuffer3();
		PgpUtil.fromHex(revokerFingerprint, buffer);

		sig.setType(31);
		sig.setHashedType(31);
		sig.setHashAlgorithm(hashAlgorithm);
		sig.setKeyAlgorithm(usingKey.getAlgorithm());
		sig.setRevokerFingerprint(buffer.getBytes(), buffer.length());
		sig.setSensitive(makeSensitive);
		// The revoker signature is marked as not revocable.
		sig.setRevocable(false);
		sig.sign(usingKey, signerId, primaryKey);
		SubkeyRecord rec = new SubkeyRecord();
		rec.init(primaryKey, sig);
		rec.setState(2);
		signatures.add(rec);
	}

	//! Checks if the key ring contains revoker with the selected fingerprint
	public boolean hasRevoker(String revokerFingerprint)
	{
		if (PgpUtil.isEmpty(revokerFingerprint))
			return false;
		TextBuffer3 fingerprint = new TextBuffer3();
		for (int i = 0; i < signatures.size(); i++)
		{
			fingerprint.set(((SubkeyRecord)signatures.get(i)).getRevokerFingerprint());
			if (fingerprint.sameAs(revokerFingerprint))
				return true;
		}
		return false;
	}

	//! Imports the revocation in this key ring.
	/*!
		\param revocation The key ring holding the revocation.
	*/
	public void importRevocation(PgpKeyRing revocation)
	{
		int revIndex = revocation.findRevocationIndex();
		if (revIndex < 0)
			throw new PgpException(508, "Not revocation cert key, should not happen!");

		SubkeyRecord rev = (SubkeyRecord)revocation.signatures.get(revIndex);
		SubkeyRecord rec = new SubkeyRecord();
		if (isSecretKey())
		{
			PublicKeyPacket source = new PublicKeyPacket();
			source.append(primaryKey.getBytes(), primaryKey.getLength());
			rec.init(source, rev.getSignature());
		}
		else
			rec.init(primaryKey, rev.getSignature());

		// The record is added only after it is verified.
		rec.verify(primaryKey);
		signatures.add(rec);
	}

	//! Copies signatures and subkey data of this key ring to the given key ring.
	public void copyListsFrom(PgpKeyRing source)
	{
		Vector targetList = source.getSignatures();
		Vector ownList = this.signatures;
		// The signatures vector of the argument is cleared and refilled with this ring's record
		// objects. The records are shared, not cloned.
		targetList.clear();
		for (int i = 0; i < ownList.size(); i++)
			targetList.add((SubkeyRecord)ownList.get(i));

		targetList = source.getUserIds();
		ownList = this.userIds;
		// The two subkey lists are matched by position, so the argument needs at least as many
		// subkeys as this ring.
		for (int i = 0; i < ownList.size(); i++)
			((UserIdRecord)userIds.get(i)).copyUserIds((UserIdRecord)targetList.get(i));
	}

//Auxiliary functions:
	//! Finds index of the key revocation. Returns -1 if not found.
	private int findRevocationIndex()
	{
		for (int i = 0; i < signatures.size(); i++)
		{
			SubkeyRecord rec = (SubkeyRecord)signatures.get(i);
			if (rec.isRevocation())
				return i;
		}
		return -1;
	}

	//! Adds self-signed User Id to the key ring.
	private void addSelfSignature(
		String userId,
		SigningKey signer,
		String comment,
		int keyFlags,
		byte hashAlgorithm,
		int expiryDays)
	{
		// Flag 2 marks signing use. A self-signature requires that flag.
		if ((keyFlags & 2) == 0)
			throw new PgpException(508, "The key cannot be used to signature, should not happen!");

		checkNotRevoked(0L);
		TypedValue3 name = new TypedValue3();
		name.setValue(userId);
		SqlErrors id = new SqlErrors();
		id.setUserId(name);
		SignaturePacket sig = new SignaturePacket();
		sig.setType(19);
		sig.setHashedType(19);
		sig.setKeyFlags(keyFlags);
		sig.setHashAlgorithm(hashAlgorithm);
		sig.setExpiryDays(expiryDays);
		sig.setKeyAlgorithm(signer.getAlgorithm());
		sig.sign(signer, comment, name);
		id.setSignature(sig, 2);
		userIdCertifications.add(id);
	}

	//! Returns true if the key algorithm and flags allow the required usage.
	private boolean isKeyUsable(
		int alg,
		int flags,
		boolean requireEncryption,
		boolean requireSigning)
	{
		//! Without key flags the usage is decided by the algorithm.
		if (flags > 0)
		{
			// Either flag 4 or flag 8 is enough for encryption.
			if (requireEncryption && (flags & 4) == 0
				&& (flags & 8) == 0)
				return false;
			if (requireSigning && (flags & 2) == 0)
				return false;
		}
		else
		{
			if (requireEncryption && (alg == 17 || alg == 3))
				return false;
			if (requireSigning && (alg == 16 || alg == 2))
				return false;
		}

		return true;
	}

	//! Finds key by fingerprint, key ID, or user ID.
	private PublicKeyPacket findUsableKey(
		String keyFp,
		boolean requireEncrypt,
		boolean requireSign)
	{
		TextBuffer3 fp = new TextBuffer3();
		fp.set(keyFp);
		UserIdRecord user = null;

		if (fp.length() > 0 && !fp.equalsText("*"))
		{
			// A User Id match always means the primary key, at index 0.
			int keyIndex = hasUserId(keyFp)? 0: -1;
			if (keyIndex <= -1)
				keyIndex = findKeyIndex(keyFp);
			if (keyIndex == 0)
			{
				SqlErrors userId = (SqlErrors)userIdCertifications.get(0);
				int flags = userId.hasKeyFlags()? userId.getSigClass(): -1;
				if (isKeyUsable(primaryKey.getAlgorithm(), flags, requireEncrypt, requireSign))
					return primaryKey;
			}
			else if (keyIndex > 0)
			{
				user = (UserIdRecord)userIds.get(keyIndex - 1);
				// Revoked subkeys are never returned.
				if (!user.hasEncryptionSubkey())
				{
					int flags = user.isValid()? user.getBitStrength(): -1;
					if (isKeyUsable(user.getKeyAlgorithm(), flags, requireEncrypt, requireSign))
						return user.getKeyPacket();
				}
			}
		}
		else
		{
			SqlErrors userId = (SqlErrors)userIdCertifications.get(0);
			int flags = userId.hasKeyFlags()? userId.getSigClass(): -1;
			if (isKeyUsable(primaryKey.getAlgorithm(), flags, requireEncrypt, requireSign))
				return primaryKey;

			//! No valid key as primary key, try to locate subkey.
			for (int i = 0; i < userIds.size(); i++)
			{
				user = (UserIdRecord)userIds.get(i);
				if (user.hasEncryptionSubkey())
					continue;
				flags = user.isValid()? user.getBitStrength(): -1;
				if (isKeyUsable(user.getKeyAlgorithm(), flags, requireEncrypt, requireSign))
					return user.getKeyPacket();
			}
		}

		return null;
	}

	//! Throws PgpException if the key is revoked for the given time.
	private void checkNotRevoked(long callTime)
	{
		if (!isRevoked())
			return;
		int revClass = getRevocationClass();
		boolean allowForOld = false;
		// Only revocation classes 1 and 3 keep allowing signatures created before the revocation.
		// A callTime of 0 means any revocation blocks.
		if (callTime != 0 && (revClass == 1 || revClass == 3))
		{
			SubkeyRecord rec = (SubkeyRecord)signatures.get(
				findRevocationIndex());
			allowForOld = rec.isAfter(callTime);
		}
		if (!allowForOld)
			throw new PgpException(139, "The key is revoked.");
	}

	//! Adds the subkey with its binding signature to the key ring.
	private void addUserIdSignature(
		UserIdRecord user,
		SigningKey signer,
		String comment,
		int keyFlags,
		byte hashAlgorithm,
		int days)
	{
		SignaturePacket sig = new SignaturePacket();
		sig.setType(24);
		sig.setHashedType(24);
		sig.setKeyFlags(keyFlags);
		sig.setHashAlgorithm(hashAlgorithm);
		sig.setExpiryDays(days);
		sig.setKeyAlgorithm(signer.getAlgorithm());
		sig.sign(signer, comment, user.getKeyPacket());
		user.setPublicKey(sig);
		this.userIds.add(user);
	}

	//! Updates the cached primary and other user names.
	private void rebuildUserNames(boolean forceRebuild)
	{
		// The names are cached. Without force, a non-empty primary name is reused even after the
		// User Ids change.
		if (!forceRebuild && primaryUserNames.length() > 0)
			return;

		primaryUserNames.clear();
		otherUserNames.clear();
		if (userIdCertifications.size() <= 0)
			return;

		SqlErrors leader = null;
		if (userIdCertifications.size() == 1)
		{
			leader = (SqlErrors)userIdCertifications.get(0);
			primaryUserNames.set(leader.getUserIdString());
		}
		else
		{
			// The scan starts at index 0, so the first User Id is the initial leader.
			for (int i = 0; i < userIdCertifications.size(); i++)
			{
				SqlErrors nextId = (SqlErrors)userIdCertifications.get(i);
				if (leader == null || nextId.isNewerThan(leader))
					leader = nextId;
			}

			if (leader == null)
				return;
			primaryUserNames.set(leader.getUserIdString());

			for (int i = 0; i < userIdCertifications.size(); i++)
			{
				SqlErrors otherId = (SqlErrors)userIdCertifications.get(i);
				if (otherId == leader)
					continue;
				if (otherUserNames.length() > 0)
					otherUserNames.append(", ");
				otherUserNames.append(otherId.getUserIdString());
			}
		}
	}

	//! Finds User Id in key ring and returns its index.
	/*!
		An argument containing '@' also matches a User Id containing it in angle brackets.
		Returns -1 if the User Id is not found.
	*/
	private int findUserIdIndex(String userId)
	{
		if (PgpUtil.isEmpty(userId))
			return -1;
		TextBuffer3 email = new TextBuffer3();
		// An argument such as a@b also matches a User Id containing "<a@b>".
		email.append('<');
		email.append(userId);
		email.append('>');
		TextBuffer3 candidate = new TextBuffer3();
		candidate.set(userId);
		// indexOf must be above 0, so an argument that starts with '@' is not treated as an
		// e-mail.
		boolean isEmail = candidate.indexOf("@") > 0;
		for (int i = 0; i < userIdCertifications.size(); i++)
		{
			candidate.set(((SqlErrors)userIdCertifications.get(i)).getUserIdString());
			if (candidate.matchesName(userId))
				return i;
			// Only a match after the first character counts, which fits a name placed before the
			// angle brackets.
			if (isEmail && candidate.indexOf(email.text()) > 0)
				return i;
		}
		return -1;
	}

	//! Finds key by key Id or fingerprint and returns its index.
	/*!
		Returns the index if found. The primary key is index 0.
		\param keyDetails Either key ID or key fingerprint.
	*/
	private int findKeyIndex(String keyDetails)
	{
		if (PgpUtil.isEmpty(keyDetails))
			return -1;
		TextBuffer3 fingerprint = new TextBuffer3();
		// On a revocation-only ring both texts hold the revocation's key information, so index 0
		// can match that key.
		writeFingerprint(fingerprint);
		TextBuffer3 keyId = new TextBuffer3();
		writeKeyDetails(keyId);
		if (fingerprint.matchesId(keyDetails) || keyId.matchesId(keyDetails))
			return 0;
		for (int i = 0; i < userIds.size(); i++)
		{
			UserIdRecord record = (UserIdRecord)userIds.get(i);
			fingerprint.set(record.getFingerprint());
			keyId.set(record.getKeyId());
			if (fingerprint.matchesId(keyDetails) || keyId.matchesId(keyDetails))
				return i + 1;
		}

		return -1;
	}

	//! Adds subkey signature packet to the last subkey.
	private void addUserPacket(SignaturePacket source)
		throws PgpException
	{
		// Only types 24, 25, 40 and 32 are used here, and they attach to the last subkey. Any
		// other type is silently ignored.
		if (source.getType() != 24 &&
			source.getType() != 25 &&
			source.getType() != 40 &&
			source.getType() != 32)
			return;
		if (primaryKey == null)
			throw new PgpException(119, "Missing Primary key packet.");
		if (userIds.size() <= 0)
			throw new PgpException(119, "Missing User Id packet.");
		UserIdRecord record = (UserIdRecord)userIds.get(userIds.size() - 1);
		if (source.getType() == 24 ||
			source.getType() == 25)
			record.setPublicKey(source);
		else
			record.addSubkey(source);
	}

	//! Adds certification packet to the last User Id.
	private void addSubkeyPacket(SignaturePacket source)
		throws PgpException
	{
		// Only certification types 16 to 19 are used. Any other type is ignored.
		if (source.getType() < 16 ||
			source.getType() > 19)
			return;
		if (primaryKey == null)
			throw new PgpException(119, "Missing Primary key packet.");
		if (userIdCertifications.size() <= 0)
			throw new PgpException(119, "Missing User Id packet.");
		SqlErrors record = (SqlErrors)userIdCertifications.get(userIdCertifications.size() - 1);
		//! Signatures issued by the primary key are self-signatures.
		TextBuffer3 keyId = new TextBuffer3();
		primaryKey.writeKeyId(keyId);
		// A signature whose 8-byte issuer Id matches the primary key replaces the self-signature.
		// All others are appended.
		if (keyId.equalsBytes(source.getIssuerKeyId(), 8))
			record.setSignature(source, 0);
		else
			record.appendSignature(source, 0);
	}


//Static functions:
	//! Loads key rings from byte data. Throws PgpException if fails.
	/*!
		\param keys On exit, receives list of key rings from data.
		\param data The key rings in OpenPGP format.
		\param lenient If set, broken keys are reported to \b errors and skipped.
		\param errors Receives the load failures in lenient mode.
	*/
	public static void parseKeyRing(
		byte[] data,
		int dataLength,
		Vector keys,
		boolean lenient,
		StringList2 errors)
		throws PgpException
	{
		if (data == null || dataLength <= 0)
			return;
		Vector packets = new Vector();
		RecordIo.parseRecords(packets, data, dataLength);
		if (packets.size() <= 0)
			return;
		// Parser states: 0 expects a primary key, 1 takes signatures after it, 2 requires a first
		// User Id, 3 takes User Id certifications, 4 takes user attributes, 5 takes subkeys and
		// their signatures, and 6 takes a ring that starts with a signature.
		int state = 0;
		PgpKeyRing keyRing = null;
		TextBuffer3 error = new TextBuffer3();
		for (int i = 0; i < packets.size(); i++)
		{
			PgpPacket packet = (PgpPacket)packets.get(i);
			// Tag 12 packets are ignored in every state, so they never change the parse state.
			if (packet.getTag() == 12)
				continue;
			try
			{
				switch (state)
				{
				case 0: //! Create key ring on primary key.
					if (keyRing != null)
						keys.add(keyRing);
					keyRing = new PgpKeyRing();
					if (packet.getTag() != 6 &&
						packet.getTag() != 5)
					{
						if (packet.getTag() == 2)
						{
							//! Key starts with signature.
							state = 6;
							// Stepping the index back makes the next iteration see the same
							// signature packet again under state 6, so it is stored rather than
							// dropped.
							--i;
							break;
						}
						error.set("Invalid key data. Unexpected packet type.");
						if (lenient)
							break;
						throw new PgpException(117, error.text());
					}
					// Tag 6 gives a public primary key and tag 5 a SigningKey. isSecretKey depends
					// on this through getTag() == 5.
					keyRing.primaryKey = packet.getTag() == 6? new PublicKeyPacket(): new SigningKey();
					keyRing.primaryKey.append(packet.getBytes(), packet.getLength());
					state = 1;
					break;
				case 1: //! Signatures following the primary key.
				case 6:
					if (packet.getTag() == 2)
					{
						SubkeyRecord subkey = new SubkeyRecord();
						subkey.init(keyRing.primaryKey, (SignaturePacket)packet);
						keyRing.signatures.add(subkey);
						// A ring that began with a signature has no primary key or User Id, so it
						// skips straight to the subkey state. This is how a revocation-only ring
						// is loaded.
						if (state == 6)
							state = 5;
						break;
					}

					state = 2;
					// The packet that ended the signature run is handled again under state 2,
					// which then expects a User Id.
					--i;
					break;
				case 2: //! User Ids follow.
				case 3:
					if (packet.getTag() == 13)
					{
						SqlErrors userId = new SqlErrors();
						userId.setUserId((TypedValue3)packet);
						keyRing.userIdCertifications.add(userId);
						state = 3;
						break;
					}
					// In state 2 no User Id has been seen yet, so a signature there has no User Id
					// to attach to.
					if (state != 2 && packet.getTag() == 2)
					{
						keyRing.addSubkeyPacket((SignaturePacket)packet);
						break;
					}
					if (state == 2)
					{
						error.set("Invalid key data. Expected User Id packet.");
						if (lenient)
							break;
						throw new PgpException(117, error.text());
					}
					// Any other packet ends the User Id section and is handled again as a possible
					// attribute.
					state = 4;
					--i;
					break;
				case 4: //! Attributes follow.
					if (packet.getTag() == 17)
					{
						KeyPacketSet attribute = new KeyPacketSet();
						attribute.mergePacket((FixedIdentifier)packet);
						keyRing.userAttributes.add(attribute);
						break;
					}
					// This takes the last attribute, so a signature in state 4 must follow at
					// least one attribute packet, or the get fails on an empty vector.
					if (packet.getTag() == 2)
					{
						KeyPacketSet attribute =
							(KeyPacketSet)keyRing.userAttributes.get(
								keyRing.userAttributes.size() - 1);
						attribute.addSignature((SignaturePacket)packet);
						break;
					}
					// A User Id after the attributes goes back to state 3, so User Ids and
					// attributes may interleave.
					if (packet.getTag() == 13)
					{
						state = 3;
						--i;
						break;
					}
					state = 5;
					--i;
					break;
				case 5: //! Subkeys follow.
					if (packet.getTag() == 14 ||
						packet.getTag() == 7)
					{
						UserIdRecord id = new UserIdRecord();
						id.setKeyPacket((PublicKeyPacket)packet);
						keyRing.userIds.add(id);
						break;
					}
					if (packet.getTag() == 2)
					{
						keyRing.addUserPacket((SignaturePacket)packet);
						break;
					}
					//! Back to the main loop with the same packet and start new key ring.
					state = 0;
					--i;
					break;
				default:
					break;
				}
			}
			catch (PgpException e)
			{
				if (!lenient)
					throw e;
				error.append(e.getMessage());
			}
			//! Skip erroneous data in lenient mode.
			if (lenient && error.length() > 0)
			{
				//! Skip until the next primary key.
				for (++i; i < packets.size(); ++i)
				{
					packet = (PgpPacket)packets.get(i);
					if (packet.getTag() == 6 ||
						packet.getTag() == 5)
					{
						--i;
						break;
					}
				}
				// A failure is reported here only when another primary key follows. If the data
				// runs out, the failure is reported by the final check below, since state is reset
				// to 0.
				if (i != packets.size())
				{
					reportLoadFailure(keyRing, error.text(), errors);
					if (keyRing != null)
						keyRing = null;
				}
				// Clearing the error is what lets the loop go on. Otherwise every later packet
				// would trigger the skip again.
				state = 0;
				error.clear();
			}
		}

		// A ring is kept only when it reached at least state 2, meaning its signature section
		// ended. A ring cut off right after its primary key is rejected.
		if (keyRing != null && state >= 2)
			keys.add(keyRing);
		else
		{
			if (!lenient)
				throw new PgpException(117, "Invalid key data.");
			reportLoadFailure(keyRing, "Invalid key data.", errors);
		}
	}

	//! Encodes key ring as byte data. Throws PgpException if fails.
	/*!
		\pre The ring must have primary key packet otherwise an exception is thrown.
	*/
	public static void encodeKeyRing(PgpKeyRing ring, TextBuffer3 destination)
		throws PgpException
	{
		Vector packets = new Vector();
		collectPackets(ring, true, packets);
		RecordIo.writeRecords(packets, destination);
	}

	//! Encodes key rings as byte data.
	public static void encodeKeyRings(Vector keys, TextBuffer3 destination)
		throws PgpException
	{
		if (keys == null || keys.size() <= 0)
			return;
		Vector packets = new Vector();
		for (int i = 0; i < keys.size(); i++)
			collectPackets((PgpKeyRing)keys.get(i), true, packets);
		RecordIo.writeRecords(packets, destination);
	}

	//! Collects all packets of the key ring.
	/*!
		\param source The key ring.
		\param fFullKey If set any absence of primary key or User Id packet is reported as error.
		\post The referenced packets are same as packets in the key ring.
	*/
	public static void collectPackets(
		PgpKeyRing source, boolean fFullKey, Vector output)
		throws PgpException
	{
		//! Write primary key and its signatures.
		if (fFullKey && source.primaryKey == null)
			throw new PgpException(118,
				"Invalid key structure. Key must has primary key packet.");
		// When fFullKey is false, a null primary key is still added to the output.
		output.add(source.primaryKey);
		for (int i = 0; i < source.signatures.size(); i++)
			output.add(((SubkeyRecord)source.signatures.get(i)).getSignature());
		//! Write User Ids, attributes, and subkeys in order.
		if (fFullKey && source.userIdCertifications.size() <= 0)
			throw new PgpException(118,
				"Invalid key structure. Key must has one user id packet at least.");
		for (int i = 0; i < source.userIdCertifications.size(); i++)
		{
			SqlErrors userId = (SqlErrors)source.userIdCertifications.get(i);
			output.add(userId.getUserId());
			userId.collectSignatures(output);
		}

		for (int i = 0; i < source.userAttributes.size(); i++)
		{
			KeyPacketSet attribute =
				(KeyPacketSet)source.userAttributes.get(i);
			output.add(attribute.getPacket());
			attribute.collectKeys(output);
		}

		for (int i = 0; i < source.userIds.size(); i++)
		{
			UserIdRecord userId = (UserIdRecord)source.userIds.get(i);
			output.add(userId.getKeyPacket());
			userId.collectPackets(output);
		}
	}

	//! Generates self-certified key.
	/*!
		\param userId The user ID with which the key will be self-certified.
		\param password The password of the key.
		\param keyFlags Flags, defining the key usages.
		\param hashAlgorithm The hash algorithm used for the self signature.
		\param keyStrength The strength of the primary key.
		\param keySubstrength The strength of the encryption subkey.
		\param expiryDays The expiration in days.
		\pre For algorithm 17 with encryption flags a separate encryption subkey is generated.
	*/
	public static PgpKeyRing createKey(
		String userId,
		String password,
		int keyFlags,
		byte hashAlgorithm,
		byte encryptionMethod,
		byte keyAlgorithm,
		int keyStrength,
		int keySubstrength,
		int expiryDays,
		boolean useVersion3)
		throws CryptoException3
	{
		PgpKeyRing keyRing = new PgpKeyRing();
		keyRing.primaryKey = new SigningKey();
		Object keyData = PgpUtil.generateKeyData((int)keyAlgorithm, keyStrength);
		((SigningKey)keyRing.primaryKey).setKeyData(keyData);
		((SigningKey)keyRing.primaryKey).setEncryptionAlgorithm((int)encryptionMethod);
		((SigningKey)keyRing.primaryKey).setVersion(useVersion3? 3: 4);
		if (useVersion3)
			((SigningKey)keyRing.primaryKey).setExpireDays(
				PgpUtil.toExpireDays(expiryDays));
		((SigningKey)keyRing.primaryKey).setPassword(password);

		// For algorithm 17 the primary key keeps only the non-encryption flags (mask 0xc removed).
		// An algorithm 16 subkey gets the encryption flags 4 and 8.
		if (keyAlgorithm == 17 &&
			((keyFlags & 4) != 0 ||
			(keyFlags & 8) != 0))
		{
			keyRing.addSelfSignature(userId, (SigningKey)keyRing.primaryKey,
				password, keyFlags & ~0xc,
				hashAlgorithm, expiryDays);
			FixedTypeValue subKey = new FixedTypeValue();
			UserIdRecord user = new UserIdRecord();
			subKey.setKeyData(PgpUtil.generateKeyData(
				16, keySubstrength));
			subKey.setAlgorithm((byte)16);
			subKey.setPassword(password);
			user.setKeyPacket(subKey);
			keyRing.addUserIdSignature(user, (SigningKey)keyRing.primaryKey,
				password, keyFlags & 0xc,
				hashAlgorithm, expiryDays);
		}
		else
		{
			keyRing.addSelfSignature(userId, (SigningKey)keyRing.primaryKey,
				password, keyFlags, hashAlgorithm, expiryDays);
		}
		return keyRing;
	}

	private static void reportLoadFailure(
		PgpKeyRing key, String text, StringList2 errors)
	{
		TextBuffer3 message = new TextBuffer3(),
			keyId = new TextBuffer3();

		// Key details are written only on a best-effort basis. Any failure leaves the Id out of
		// the message.
		if (key != null && !key.isEmpty())
		{
			try
			{
				key.writeKeyDetails(keyId);
			}
			catch (Exception e)
			{}
		}

		message.set("Failed to load key. ");
		message.append(text);
		if (keyId.length() > 0)
		{
			message.append(" Key Id: ");
			message.append(keyId.text(), keyId.length());
		}
		errors.addTruncated(message.text(), message.length());
	}

	//! Verifies certification signature made by the signer's primary key.
	/*!
		\param signer The key ring with the signing primary key.
		\param sig The signature packet.
		\param target The signed packet.
	*/
	public boolean verifyCertification(PgpKeyRing signer, SignaturePacket sig, PgpPacket target)
	{
		if (sig == null)
			return false;

		try
		{
			// A revoked signer makes the result false instead of throwing.
			signer.checkNotRevoked(sig.getCreationTime());
		}
		catch (Exception e)
		{
			return false;
		}

		//! Compare the signing key Id.
		TextBuffer3 keyId = new TextBuffer3();
		signer.primaryKey.writeKeyId(keyId);
		// Only as many issuer bytes as the key Id length are compared.
		if (!keyId.equalsBytes(sig.getIssuerKeyId(), keyId.length()))
			return false;

		try
		{
			return sig.verify(signer.primaryKey,
				this.primaryKey, target);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	//! Applies the primary key to all signatures, User Ids and subkeys.
	public void applyPrimaryKey()
	{
		for (int i = 0; i < signatures.size(); i++)
			((SubkeyRecord)signatures.get(i)).verify(primaryKey);
		for (int i = 0; i < userIdCertifications.size(); i++)
			((SqlErrors)userIdCertifications.get(i)).verify(primaryKey);
		for (int i = 0; i < userIds.size(); i++)
			((UserIdRecord)userIds.get(i)).verifyBinding(primaryKey);
	}
}
