package LanneTro;

import java.math.BigInteger;

/**
 * Signature packet, tag 2 (RFC 4880, 5.2). Version 3: type, creation time, issuer key id, key
 * and hash algorithms, the first two bytes of the hash and the signature MPIs. Version 4: type,
 * key and hash algorithms, the hashed and unhashed subpacket areas, the first two bytes of the
 * hash and the signature MPIs. New signatures are made as version 4.
 */
class SignaturePacket extends PgpPacket
{
	private int version;

	private int type;

	private byte keyAlgorithm;

	private byte hashAlgorithm;

	// Version 3 keeps the creation time and issuer in the packet; version 4 in subpackets.
	private long creationTime;

	private TextBuffer3 issuerKeyId = new TextBuffer3();

	// The subpacket areas as stored: each subpacket is its length, its type and its data.
	private TextBuffer3 hashedArea = new TextBuffer3();

	private TextBuffer3 unhashedArea = new TextBuffer3();

	private TextBuffer3 hashStart = new TextBuffer3();

	// The signature MPIs as stored: RSA m^d; DSA r and s.
	private TextBuffer3 signatureMpis = new TextBuffer3();

	// The designated revoker (subpacket 12) and its sensitive flag, kept until both are set.
	private TextBuffer3 revokerFingerprint = new TextBuffer3();

	private boolean sensitive;

	public SignaturePacket()
	{
		super();
		setTag(2);
		this.version = 4;
		this.type = 0;
		this.keyAlgorithm = 1;
		this.hashAlgorithm = 8;
		this.creationTime = PgpUtil.now();
		this.sensitive = false;
	}

	public int getVersion()
	{
		parse();
		return version;
	}

	/** The signature type, such as 0 for binary data or 16 to 19 for a User Id certification. */
	public int getType()
	{
		parse();
		return type;
	}

	public void setType(int value)
	{
		parse();
		this.type = value;
		beginWrite();
	}

	/** The signature type, which is part of the hashed data. */
	public void setHashedType(int value) { setType(value); }

	public byte getKeyAlgorithm()
	{
		parse();
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(byte algorithm)
	{
		parse();
		this.keyAlgorithm = algorithm;
		beginWrite();
	}

	public byte getHashAlgorithm()
	{
		parse();
		return hashAlgorithm;
	}

	public void setHashAlgorithm(byte algorithm)
	{
		parse();
		this.hashAlgorithm = algorithm;
		beginWrite();
	}

	/** The creation time in milliseconds: of the packet for v3, of subpacket 2 for v4. */
	public long getCreationTime()
	{
		parse();
		if (version == 4)
		{
			byte[] value = findSubpacket(2);
			if (value != null && value.length >= 4)
				return (PgpUtil.readInt(value, 0, 4) & 0xFFFFFFFFL) * 1000;
		}
		return creationTime;
	}

	/** The 8 bytes of the issuer key id: of the packet for v3, of subpacket 16 for v4. */
	public byte[] getIssuerKeyId()
	{
		parse();
		if (version == 4)
		{
			byte[] value = findSubpacket(16);
			if (value != null)
				return value;
			return new byte[8];
		}
		return issuerKeyId.getBytes();
	}

	/** True when the signature holds key flags (subpacket 27). */
	public boolean hasKeyFlags()
	{
		parse();
		byte[] value = findSubpacket(27);
		return value != null && value.length > 0;
	}

	/**
	 * True when the signer states in the hashed area what only a self-signature states about its
	 * own key (RFC 4880, 5.2.3.3): key expiration, preferred algorithms, key server preferences,
	 * primary User Id, key flags or features. Certifications by other keys hold none of these.
	 */
	public boolean isSelfSigned()
	{
		parse();
		int[] selfOnly = { 9, 11, 21, 22, 23, 25, 27, 30 };
		for (int i = 0; i < selfOnly.length; i++)
			if (findSubpacket(hashedArea, selfOnly[i]) != null)
				return true;
		return false;
	}

	/** The first byte of the key flags of subpacket 27; 0 when there are none. */
	public int getKeyFlags()
	{
		parse();
		byte[] value = findSubpacket(27);
		return value != null && value.length > 0 ? value[0] & 0xFF : 0;
	}

	/** The key expiration of subpacket 9, in seconds after the key creation; 0 when none. */
	public int getKeyExpiration()
	{
		parse();
		byte[] value = findSubpacket(9);
		return value != null && value.length >= 4 ? PgpUtil.readInt(value, 0, 4) : 0;
	}

	/** Appends the preferred symmetric algorithms (subpacket 11), when the signature has them. */
	public void writePreferredSymmetric(TextBuffer3 out)
	{
		writeSubpacket(11, out);
	}

	/** Appends the preferred hash algorithms (subpacket 21), when the signature has them. */
	public void writePreferredHash(TextBuffer3 out)
	{
		writeSubpacket(21, out);
	}

	/** Appends the preferred compression algorithms (subpacket 22), when the signature has them. */
	public void writePreferredCompression(TextBuffer3 out)
	{
		writeSubpacket(22, out);
	}

	private void writeSubpacket(int subpacketType, TextBuffer3 out)
	{
		parse();
		byte[] value = findSubpacket(subpacketType);
		if (value != null)
			out.append(value, value.length);
	}

	/** The key flags of subpacket 27 (1 certify, 2 sign, 4 and 8 encrypt). */
	public void setKeyFlags(int flags)
	{
		parse();
		putSubpacket(27, new byte[] { (byte) flags });
	}

	/**
	 * The key expiration of subpacket 9: the validity in seconds after the key creation, as the
	 * callers pass it (a validity in days already turned into seconds); 0 means none.
	 */
	public void setExpiryDays(int seconds)
	{
		parse();
		if (seconds > 0)
			putSubpacket(9, toBytes(seconds, 4));
		else
			removeSubpacket(hashedArea, 9);
		beginWrite();
	}

	/** The reason code of the revocation (subpacket 29), before its text. */
	public void setReasonCode(int code)
	{
		parse();
		byte[] old = findSubpacket(29);
		TextBuffer3 value = new TextBuffer3();
		value.append((byte) code);
		if (old != null && old.length > 1)
			value.append(ByteUtils.slice(old, 1, old.length - 1));
		putSubpacket(29, value.getBytes());
	}

	/** The text of the revocation reason (subpacket 29), after its code. */
	public void setReasonText(String text)
	{
		parse();
		byte[] old = findSubpacket(29);
		TextBuffer3 value = new TextBuffer3();
		value.append(old != null && old.length > 0 ? old[0] : (byte) 0);
		PgpUtil.writeString(value, text);
		putSubpacket(29, value.getBytes());
	}

	/** The reason code of the revocation (subpacket 29); 0 when there is none. */
	public int getReasonCode()
	{
		parse();
		byte[] value = findSubpacket(29);
		return value != null && value.length > 0 ? value[0] & 0xFF : 0;
	}

	/** Appends the text of the revocation reason (subpacket 29), when there is one. */
	public void writeReasonText(TextBuffer3 out)
	{
		parse();
		byte[] value = findSubpacket(29);
		if (value != null && value.length > 1)
			out.append(ByteUtils.slice(value, 1, value.length - 1));
	}

	/** The fingerprint of the designated revoker (subpacket 12); null when there is none. */
	public byte[] getRevokerFingerprint()
	{
		parse();
		byte[] value = findSubpacket(12);
		if (value == null || value.length < 2)
			return null;
		return ByteUtils.slice(value, 2, value.length - 2);
	}

	/** Designates the key with this fingerprint as revoker (subpacket 12). */
	public void setRevokerFingerprint(byte[] fingerprint, int length)
	{
		parse();
		revokerFingerprint.set(fingerprint, length);
		putRevoker();
	}

	/** Marks the revoker designation sensitive: class 0x80 with 0x40 set. */
	public void setSensitive(boolean value)
	{
		parse();
		sensitive = value;
		if (revokerFingerprint.length() > 0)
			putRevoker();
	}

	/** Whether the signature can be revoked later (subpacket 7). */
	public void setRevocable(boolean value)
	{
		parse();
		putSubpacket(7, new byte[] { (byte) (value ? 1 : 0) });
	}

	private void putRevoker()
	{
		// Class, the revoker's public-key algorithm (not known from a fingerprint: 0), fingerprint.
		TextBuffer3 value = new TextBuffer3();
		value.append((byte) (0x80 | (sensitive ? 0x40 : 0)));
		value.append((byte) 0);
		value.append(revokerFingerprint.getBytes(), revokerFingerprint.length());
		putSubpacket(12, value.getBytes());
	}

	// Signing

	/** Signs data that the hasher has taken in (signature types 0 and 1). */
	public void sign(SigningKey signer, String password, Digest hasher)
	{
		Object key = signer.decryptKeyData(password);
		prepare(signer);
		finishSignature(key, hasher);
	}

	/**
	 * Signs a User Id or a key with the signer, which is also the primary key the signature
	 * belongs to.
	 */
	public void sign(SigningKey signer, String password, PgpPacket target)
	{
		sign(signer, signer, password, target);
	}

	/**
	 * Signs the target of the primary key: a User Id or user attribute (types 16 to 19) after the
	 * primary key, a subkey (types 24, 25 and 40) after the primary key, or the key alone (types
	 * 31 and 32).
	 */
	public void sign(SigningKey signer, PublicKeyPacket primaryKey, String password, PgpPacket target)
	{
		Object key = signer.decryptKeyData(password);
		prepare(signer);
		Digest digest = createDigest();
		hashSigned(digest, primaryKey, target);
		finishSignature(key, digest);
	}

	/** Sets version 4, the creation time and the issuer key id of the signer. */
	private void prepare(SigningKey signer)
	{
		parse();
		version = 4;
		creationTime = PgpUtil.now();
		putSubpacket(2, toBytes(creationTime / 1000, 4));
		TextBuffer3 keyId = new TextBuffer3();
		signer.writeKeyId(keyId);
		removeSubpacket(hashedArea, 16);
		removeSubpacket(unhashedArea, 16);
		appendSubpacket(unhashedArea, 16, keyId.getBytes());
		keyAlgorithm = signer.getAlgorithm();
	}

	private void finishSignature(Object key, Digest digest)
	{
		byte[] hash = finishHash(digest);
		hashStart.set(ByteUtils.slice(hash, 0, 2));
		signatureMpis.clear();
		try
		{
			if (key instanceof RsaKey3)
			{
				byte[] value = ArrayUtils.signDataDefault(key, hash, hashName());
				writeMpiBytes(signatureMpis, value, value.length);
			}
			else if (key instanceof DsaKeyData2)
			{
				DsaKeyData2 dsa = (DsaKeyData2) key;
				BigInteger p = new BigInteger(1, dsa.p);
				BigInteger q = new BigInteger(1, dsa.q);
				BigInteger g = new BigInteger(1, dsa.g);
				BigInteger x = new BigInteger(1, dsa.x);
				BigInteger h = dsaHash(hash, q);
				BigInteger r;
				BigInteger s;
				do
				{
					BigInteger k = new BigInteger(1, CryptoUtils3.randomBytes((q.bitLength() + 7) / 8));
					if (k.signum() == 0 || k.compareTo(q) >= 0)
						continue;
					r = g.modPow(k, p).mod(q);
					s = k.modInverse(q).multiply(h.add(x.multiply(r))).mod(q);
					if (r.signum() != 0 && s.signum() != 0)
						break;
				}
				while (true);
				byte[] rb = ArrayUtils.toUnsignedBytes(r);
				byte[] sb = ArrayUtils.toUnsignedBytes(s);
				writeMpiBytes(signatureMpis, rb, rb.length);
				writeMpiBytes(signatureMpis, sb, sb.length);
			}
			else
			{
				throw new PgpException(109, "Unsupport public-key algorithms: " + PgpUtil.publicKeyAlgorithmName(keyAlgorithm));
			}
		}
		catch (CryptoException2 e)
		{
			throw new PgpException(e, 508, "Cannot sign the data.");
		}
		beginWrite();
	}

	// Verifying

	/** Verifies a signature of data that the hasher has taken in. */
	public boolean verify(PublicKeyPacket signer, Digest hasher)
	{
		parse();
		return checkSignature(signer, hasher);
	}

	/** Verifies a signature over the signer's own key and the target (User Id or subkey). */
	public boolean verify(PublicKeyPacket signer, PgpPacket target)
	{
		return verify(signer, signer, target);
	}

	/** Verifies a signature by the signer over the primary key and the target. */
	public boolean verify(PublicKeyPacket signer, PublicKeyPacket primaryKey, PgpPacket target)
	{
		parse();
		Digest digest = createDigest();
		hashSigned(digest, primaryKey, target);
		return checkSignature(signer, digest);
	}

	private boolean checkSignature(PublicKeyPacket signer, Digest digest)
	{
		byte[] hash = finishHash(digest);
		// The first two bytes of the hash are stored in the clear.
		if (hashStart.length() != 2 || !hashStart.equalsBytes(hash, 2))
			return false;
		Object key = signer.getKeyData();
		int[] pos = new int[] { 0 };
		byte[] mpis = signatureMpis.getBytes();
		if (key instanceof RsaKey3)
		{
			byte[] value = readMpi(mpis, pos);
			// The signature takes the full length of the modulus.
			byte[] modulus = ArrayUtils.stripLeadingZero(((RsaKey3) key).modulus);
			if (value.length < modulus.length)
			{
				byte[] padded = new byte[modulus.length];
				System.arraycopy(value, 0, padded, padded.length - value.length, value.length);
				value = padded;
			}
			return ArrayUtils.verifyDataDefault(key, value, hash, hashName());
		}
		if (key instanceof DsaKeyData2)
		{
			DsaKeyData2 dsa = (DsaKeyData2) key;
			BigInteger p = new BigInteger(1, dsa.p);
			BigInteger q = new BigInteger(1, dsa.q);
			BigInteger g = new BigInteger(1, dsa.g);
			BigInteger y = new BigInteger(1, dsa.y);
			BigInteger r = new BigInteger(1, readMpi(mpis, pos));
			BigInteger s = new BigInteger(1, readMpi(mpis, pos));
			if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0)
				return false;
			BigInteger w = s.modInverse(q);
			BigInteger u1 = dsaHash(hash, q).multiply(w).mod(q);
			BigInteger u2 = r.multiply(w).mod(q);
			BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
			return v.equals(r);
		}
		throw new PgpException(109, "Unsupport public-key algorithms: " + PgpUtil.publicKeyAlgorithmName(signer.getAlgorithm()));
	}

	/** The leftmost bits of the hash, as many as q has (FIPS 186-3). */
	private static BigInteger dsaHash(byte[] hash, BigInteger q)
	{
		BigInteger h = new BigInteger(1, hash);
		int extra = hash.length * 8 - q.bitLength();
		return extra > 0 ? h.shiftRight(extra) : h;
	}

	// Hashing

	private Digest createDigest()
	{
		try
		{
			return PgpUtil.createDigest(hashAlgorithm);
		}
		catch (CryptoException2 e)
		{
			throw new PgpException(e, 109, "Unsupported hash algorithm: " + PgpUtil.hashAlgorithmName(hashAlgorithm));
		}
	}

	private String hashName()
	{
		switch (hashAlgorithm)
		{
		case 1: return "MD5";
		case 2: return "SHA1";
		case 3: return "RIPEMD160";
		case 8: return "SHA256";
		case 9: return "SHA384";
		case 10: return "SHA512";
		case 11: return "SHA224";
		default: throw new PgpException(109, "Unsupported hash algorithm: " + PgpUtil.hashAlgorithmName(hashAlgorithm));
		}
	}

	/**
	 * Hashes what a key signature covers: the primary key and then the target, or for types 31
	 * and 32 only the key signed.
	 */
	private void hashSigned(Digest digest, PublicKeyPacket primaryKey, PgpPacket target)
	{
		if (type == 31 || type == 32)
		{
			hashKey(digest, target instanceof PublicKeyPacket ? (PublicKeyPacket) target : primaryKey);
			return;
		}
		hashKey(digest, primaryKey);
		if (target instanceof PublicKeyPacket)
		{
			hashKey(digest, (PublicKeyPacket) target);
		}
		else if (target != null)
		{
			// A User Id (0xB4) or user attribute (0xD1) with a four-byte length; v3 hashes the
			// bytes alone.
			byte[] body = target.getBytes();
			int length = target.getLength();
			TextBuffer3 data = new TextBuffer3();
			if (version == 4)
			{
				data.append((byte) (target.getTag() == 17 ? 0xD1 : 0xB4));
				writeUnsigned(data, length, 4);
			}
			data.append(body, length);
			update(digest, data);
		}
	}

	/** Hashes a key: 0x99, the two-byte length and the body of its public part. */
	private static void hashKey(Digest digest, PublicKeyPacket key)
	{
		key.getVersion();
		TextBuffer3 body = new TextBuffer3();
		key.writePublicKey(body);
		TextBuffer3 data = new TextBuffer3();
		data.append((byte) 0x99);
		writeUnsigned(data, body.length(), 2);
		data.append(body.getBytes(), body.length());
		update(digest, data);
	}

	private static void update(Digest digest, TextBuffer3 data)
	{
		try
		{
			PgpUtil.updateDigest(digest, data.getBytes(), data.length());
		}
		catch (CryptoException2 e)
		{
			throw new PgpException(e, 508, "Cannot hash the data.");
		}
	}

	/**
	 * Ends the hash with the signature's own data: for v4 the bytes from the version to the end
	 * of the hashed subpackets, then 0x04, 0xFF and their length in four bytes; for v3 the type
	 * and the creation time.
	 */
	private byte[] finishHash(Digest digest)
	{
		TextBuffer3 data = new TextBuffer3();
		if (version == 4)
		{
			writeUnsigned(data, 4, 1);
			writeUnsigned(data, type, 1);
			writeUnsigned(data, keyAlgorithm, 1);
			writeUnsigned(data, hashAlgorithm, 1);
			writeUnsigned(data, hashedArea.length(), 2);
			data.append(hashedArea.getBytes(), hashedArea.length());
			int length = data.length();
			data.append((byte) 0x04);
			data.append((byte) 0xFF);
			writeUnsigned(data, length, 4);
		}
		else
		{
			writeUnsigned(data, type, 1);
			writeTime(data, creationTime);
		}
		try
		{
			PgpUtil.updateDigestFinal(digest, data.getBytes(), data.length());
		}
		catch (CryptoException2 e)
		{
			throw new PgpException(e, 508, "Cannot hash the data.");
		}
		return digest.getOutput();
	}

	// Subpackets

	/** The data of the first subpacket of the type, hashed area first; null when there is none. */
	private byte[] findSubpacket(int subpacketType)
	{
		byte[] value = findSubpacket(hashedArea, subpacketType);
		return value != null ? value : findSubpacket(unhashedArea, subpacketType);
	}

	private static byte[] findSubpacket(TextBuffer3 area, int subpacketType)
	{
		byte[] data = area.getBytes();
		int pos = 0;
		while (pos < data.length)
		{
			int[] header = subpacketHeader(data, pos);
			int start = pos + header[0];
			int length = header[1];
			if (length < 1 || start + length > data.length)
				return null;
			if ((data[start] & 0x7F) == subpacketType)
				return ByteUtils.slice(data, start + 1, length - 1);
			pos = start + length;
		}
		return null;
	}

	/** The size of the length bytes of a subpacket and its length (type and data). */
	private static int[] subpacketHeader(byte[] data, int pos)
	{
		int first = data[pos] & 0xFF;
		if (first < 192)
			return new int[] { 1, first };
		if (first < 255)
			return new int[] { 2, pos + 1 < data.length ? ((first - 192) << 8) + (data[pos + 1] & 0xFF) + 192 : -1 };
		return new int[] { 5, pos + 4 < data.length ? PgpUtil.readInt(data, pos + 1, 4) : -1 };
	}

	private static void removeSubpacket(TextBuffer3 area, int subpacketType)
	{
		byte[] data = area.getBytes();
		TextBuffer3 kept = new TextBuffer3();
		int pos = 0;
		while (pos < data.length)
		{
			int[] header = subpacketHeader(data, pos);
			int end = pos + header[0] + header[1];
			if (header[1] < 1 || end > data.length)
			{
				kept.append(ByteUtils.slice(data, pos, data.length - pos));
				break;
			}
			if ((data[pos + header[0]] & 0x7F) != subpacketType)
				kept.append(ByteUtils.slice(data, pos, end - pos));
			pos = end;
		}
		area.set(kept.getBytes(), kept.length());
	}

	private static void appendSubpacket(TextBuffer3 area, int subpacketType, byte[] value)
	{
		writeLength(area, value.length + 1, false);
		area.append((byte) subpacketType);
		area.append(value, value.length);
	}

	/** Puts the subpacket in the hashed area in place of one of the same type. */
	private void putSubpacket(int subpacketType, byte[] value)
	{
		removeSubpacket(hashedArea, subpacketType);
		appendSubpacket(hashedArea, subpacketType, value);
		beginWrite();
	}

	private static byte[] toBytes(long value, int length)
	{
		byte[] result = new byte[length];
		for (int i = length - 1; i >= 0; i--, value >>= 8)
			result[i] = (byte) value;
		return result;
	}

	private static byte[] readMpi(byte[] data, int[] pos)
	{
		if (pos[0] + 2 > data.length)
			throw new PgpException(105, PgpUtil.errorMessage(105));
		int count = (PgpUtil.readInt(data, pos[0], 2) + 7) / 8;
		pos[0] += 2;
		if (pos[0] + count > data.length)
			throw new PgpException(105, PgpUtil.errorMessage(105));
		byte[] value = ByteUtils.slice(data, pos[0], count);
		pos[0] += count;
		return value;
	}

	// Body

	@Override
	protected void encodeBody(TextBuffer3 buffer) throws PgpException
	{
		writeUnsigned(buffer, version, 1);
		if (version == 4)
		{
			writeUnsigned(buffer, type, 1);
			writeUnsigned(buffer, keyAlgorithm, 1);
			writeUnsigned(buffer, hashAlgorithm, 1);
			writeUnsigned(buffer, hashedArea.length(), 2);
			buffer.append(hashedArea.getBytes(), hashedArea.length());
			writeUnsigned(buffer, unhashedArea.length(), 2);
			buffer.append(unhashedArea.getBytes(), unhashedArea.length());
		}
		else
		{
			// The hashed material of v3 is 5 bytes: type and creation time.
			writeUnsigned(buffer, 5, 1);
			writeUnsigned(buffer, type, 1);
			writeTime(buffer, creationTime);
			buffer.append(issuerKeyId.getBytes(), issuerKeyId.length());
			writeUnsigned(buffer, keyAlgorithm, 1);
			writeUnsigned(buffer, hashAlgorithm, 1);
		}
		buffer.append(hashStart.getBytes(), hashStart.length());
		buffer.append(signatureMpis.getBytes(), signatureMpis.length());
	}

	@Override
	protected void parseBody() throws PgpException
	{
		version = readUnsigned(1);
		hashedArea.clear();
		unhashedArea.clear();
		issuerKeyId.clear();
		hashStart.clear();
		signatureMpis.clear();
		if (version == 4)
		{
			type = readUnsigned(1);
			keyAlgorithm = (byte) readUnsigned(1);
			hashAlgorithm = (byte) readUnsigned(1);
			copyBytes(hashedArea, readUnsigned(2));
			copyBytes(unhashedArea, readUnsigned(2));
		}
		else if (version == 2 || version == 3)
		{
			if (readUnsigned(1) != 5)
				throw new PgpException(105, PgpUtil.errorMessage(105));
			type = readUnsigned(1);
			creationTime = readTime();
			copyKeyId(issuerKeyId);
			keyAlgorithm = (byte) readUnsigned(1);
			hashAlgorithm = (byte) readUnsigned(1);
		}
		else
		{
			throw new PgpException(108, "Do not support version " + version + " signature packet");
		}
		copyBytes(hashStart, 2);
		copyBytes(signatureMpis, -1);
	}
}
