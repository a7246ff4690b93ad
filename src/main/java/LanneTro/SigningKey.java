package LanneTro;

import java.math.BigInteger;

/**
 * Secret key packet, tag 5 (RFC 4880, 5.5.3): the public key fields, then the string-to-key
 * usage, the cipher, S2K specifier and IV of a protected key, and the secret key material as
 * multiprecision integers (RSA: d, p, q, u; DSA and ElGamal: x) with its checksum.
 */
class SigningKey extends PublicKeyPacket
{
	// String-to-key usage: 0 unprotected, 254 S2K with SHA-1 check, 255 S2K with 2-byte sum,
	// any other value is the cipher of a key derived from the passphrase by a simple MD5 S2K.
	private int s2kUsage;

	private int encryptionAlgorithm;

	private S2kSpecifier s2k = new S2kSpecifier();

	private TextBuffer3 iv = new TextBuffer3();

	// The secret key material as stored: encrypted when protected, with its checksum.
	private TextBuffer3 secretData = new TextBuffer3();

	// The secret key in the holder type of its algorithm, once set or unlocked.
	private Object keyData;

	public SigningKey()
	{
		super();
		setTag(5);
		this.s2kUsage = 0;
		// New keys are protected with AES-128 unless another cipher is set.
		this.encryptionAlgorithm = 7;
		this.keyData = null;
	}

	public int getEncryptionAlgorithm()
	{
		parse();
		return encryptionAlgorithm;
	}

	/** Sets the cipher used when the key is next protected with a password. */
	public void setEncryptionAlgorithm(int algorithm)
	{
		parse();
		this.encryptionAlgorithm = algorithm;
	}

	/**
	 * Sets the key: the public fields and the algorithm from the holder type (RsaKey3 is RSA 1,
	 * DsaKeyData2 DSA 17, ElGamalKey2 ElGamal 16), and the secret part, unprotected until a
	 * password is set.
	 */
	public void setKeyData(Object key)
	{
		parse();
		if (key instanceof RsaKey3)
		{
			RsaKey3 rsa = (RsaKey3) key;
			modulusN.set(ArrayUtils.stripLeadingZero(rsa.modulus));
			publicExponentE.set(rsa.publicExponent);
			algorithm = 1;
		}
		else if (key instanceof DsaKeyData2)
		{
			DsaKeyData2 dsa = (DsaKeyData2) key;
			publicY.set(dsa.y);
			primeP.set(dsa.p);
			generatorG.set(dsa.g);
			primeQ.set(dsa.q);
			algorithm = 17;
		}
		else if (key instanceof ElGamalKey2)
		{
			ElGamalKey2 elGamal = (ElGamalKey2) key;
			primeP.set(elGamal.p);
			generatorG.set(elGamal.g);
			publicY.set(elGamal.y);
			algorithm = 16;
		}
		else
		{
			throw new PgpException(109, "Unsupport public-key algorithms: " + PgpUtil.publicKeyAlgorithmName(algorithm));
		}
		keyData = key;
		protect(null);
	}

	/**
	 * Unlocks the key with its passphrase; a wrong passphrase fails with an exception.
	 */
	public void setPassphrase(String passphrase)
	{
		keyData = decryptKeyData(passphrase);
	}

	/**
	 * Protects the unlocked key with a new password; an empty password leaves it unprotected.
	 */
	public void setPassword(String password)
	{
		parse();
		if (keyData == null)
			throw new PgpException(122, PgpUtil.errorMessage(122));
		protect(password);
	}

	/**
	 * Decrypts the secret key material with the password, checks its checksum and returns the
	 * whole key in the holder type of its algorithm.
	 */
	public Object decryptKeyData(String password)
	{
		parse();
		TextBuffer3 plain = new TextBuffer3();
		try
		{
			if (s2kUsage == 0)
			{
				plain.set(secretData.getBytes(), secretData.length());
			}
			else
			{
				if (PgpUtil.isEmpty(password))
					throw new PgpException(122, PgpUtil.errorMessage(122));
				SymmetricAlgorithm cipher = createCipher();
				byte[] key = deriveKey(password);
				if (getVersion() == 4)
					plain.set(cfb(cipher, key, iv.getBytes(), secretData.getBytes(), false));
				else
					transformV3(cipher, key, secretData, plain, false);
			}
		}
		catch (PgpException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PgpException(e, 123, "Cannot decrypt secret key.");
		}

		// The checksum: SHA-1 of the material for usage 254, else the sum of its bytes.
		int checkLength = s2kUsage == 254 ? 20 : 2;
		int length = plain.length() - checkLength;
		if (length < 0 || !checksumMatches(plain.getBytes(), length, checkLength))
			throw new PgpException(123, "The passphrase is wrong: the secret key checksum does not match.");

		return readSecretKey(plain.getBytes(), length);
	}

	/** The cipher of the key protection, in ECB mode: cfb builds CFB from single blocks. */
	private SymmetricAlgorithm createCipher() throws CryptoException2
	{
		SymmetricAlgorithm cipher = PgpUtil.createAlgorithm(encryptionAlgorithm);
		PgpUtil.setMode(cipher, 2);
		PgpUtil.setPadding(cipher, 1);
		return cipher;
	}

	/**
	 * CFB with a full block of feedback (RFC 4880, 13.9 without the OpenPGP resync): each block of
	 * output is the data XOR the encrypted previous ciphertext block, the IV first.
	 */
	private static byte[] cfb(SymmetricAlgorithm cipher, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception
	{
		int blockSize = iv.length;
		byte[] result = new byte[data.length];
		byte[] register = iv.clone();
		BlockTransform2 block = cipher.buildEncryptor(key, new byte[blockSize]);
		for (int pos = 0; pos < data.length; pos += blockSize)
		{
			byte[] mask = block.doFinal(register, 0, blockSize);
			int n = Math.min(blockSize, data.length - pos);
			for (int i = 0; i < n; i++)
				result[pos + i] = (byte) (data[pos + i] ^ mask[i]);
			register = ByteUtils.slice(encrypt ? result : data, pos, n);
			if (n < blockSize)
				break;
		}
		return result;
	}

	private byte[] deriveKey(String password) throws CryptoException2
	{
		TextBuffer3 key = new TextBuffer3();
		s2k.deriveKey(key, password, PgpUtil.getKeySize((byte) encryptionAlgorithm));
		return key.getBytes();
	}

	/**
	 * Version 2 and 3 keys: the two bytes of each MPI's bit count and the checksum stay in the
	 * clear, only the MPI data is encrypted, and the CFB state is resynchronized at each MPI: its
	 * IV is the last block of the IV and ciphertext so far.
	 */
	private void transformV3(SymmetricAlgorithm cipher, byte[] key, TextBuffer3 source, TextBuffer3 target, boolean encrypt) throws Exception
	{
		byte[] data = source.getBytes();
		int blockSize = iv.length();
		TextBuffer3 stream = new TextBuffer3();
		stream.set(iv.getBytes(), iv.length());
		int pos = 0;
		// The last two bytes are the checksum.
		while (pos < data.length - 2)
		{
			int count = (PgpUtil.readInt(data, pos, 2) + 7) / 8;
			target.append(ByteUtils.slice(data, pos, 2));
			pos += 2;
			byte[] blockIv = stream.bytesFrom(stream.length() - blockSize);
			byte[] part = ByteUtils.slice(data, pos, count);
			byte[] result = cfb(cipher, key, blockIv, part, encrypt);
			target.append(result);
			stream.append(encrypt ? result : part);
			pos += count;
		}
		target.append(ByteUtils.slice(data, pos, data.length - pos));
	}

	private static boolean checksumMatches(byte[] data, int length, int checkLength)
	{
		byte[] expected = checksum(data, length, checkLength == 20);
		for (int i = 0; i < checkLength; i++)
		{
			if (expected[i] != data[length + i])
				return false;
		}
		return true;
	}

	private static byte[] checksum(byte[] data, int length, boolean sha1)
	{
		if (sha1)
		{
			try
			{
				Digest digest = PgpUtil.createDigest(2);
				PgpUtil.updateDigestFinal(digest, data, length);
				return digest.getOutput();
			}
			catch (CryptoException2 e)
			{
				throw new PgpException(e, 123, "Cannot compute the secret key checksum.");
			}
		}
		int sum = 0;
		for (int i = 0; i < length; i++)
			sum += data[i] & 0xFF;
		return new byte[] { (byte) (sum >> 8), (byte) sum };
	}

	/**
	 * Reads the secret MPIs and joins them to the public fields in the holder of the algorithm.
	 * OpenPGP's u is p^-1 mod q; RsaKey3's coefficient is q^-1 mod p, so p and q trade places.
	 */
	private Object readSecretKey(byte[] data, int length)
	{
		int[] pos = new int[] { 0 };
		switch (algorithm)
		{
		case 1:
		case 2:
		case 3:
			RsaKey3 rsa = new RsaKey3();
			rsa.modulus = modulusN.getBytes();
			rsa.publicExponent = publicExponentE.getBytes();
			rsa.privateExponent = readMpi(data, length, pos);
			rsa.primeQ = readMpi(data, length, pos);
			rsa.primeP = readMpi(data, length, pos);
			rsa.coefficient = readMpi(data, length, pos);
			BigInteger d = new BigInteger(1, rsa.privateExponent);
			rsa.exponentP = ArrayUtils.toUnsignedBytes(d.mod(new BigInteger(1, rsa.primeP).subtract(BigInteger.ONE)));
			rsa.exponentQ = ArrayUtils.toUnsignedBytes(d.mod(new BigInteger(1, rsa.primeQ).subtract(BigInteger.ONE)));
			return rsa;
		case 16:
			ElGamalKey2 elGamal = new ElGamalKey2();
			elGamal.p = primeP.getBytes();
			elGamal.g = generatorG.getBytes();
			elGamal.y = publicY.getBytes();
			elGamal.x = readMpi(data, length, pos);
			return elGamal;
		case 17:
			DsaKeyData2 dsa = new DsaKeyData2();
			dsa.p = primeP.getBytes();
			dsa.q = primeQ.getBytes();
			dsa.g = generatorG.getBytes();
			dsa.y = publicY.getBytes();
			dsa.x = readMpi(data, length, pos);
			return dsa;
		default:
			throw new PgpException(109, "Unsupport public-key algorithms: " + PgpUtil.publicKeyAlgorithmName(algorithm));
		}
	}

	private static byte[] readMpi(byte[] data, int length, int[] pos)
	{
		if (pos[0] + 2 > length)
			throw new PgpException(105, PgpUtil.errorMessage(105));
		int count = (PgpUtil.readInt(data, pos[0], 2) + 7) / 8;
		pos[0] += 2;
		if (pos[0] + count > length)
			throw new PgpException(105, PgpUtil.errorMessage(105));
		byte[] value = ByteUtils.slice(data, pos[0], count);
		pos[0] += count;
		return value;
	}

	/** Writes the secret MPIs of the key in OpenPGP order. */
	private void writeSecretKey(TextBuffer3 buffer)
	{
		if (keyData instanceof RsaKey3)
		{
			RsaKey3 rsa = (RsaKey3) keyData;
			BigInteger p = new BigInteger(1, rsa.primeP);
			BigInteger q = new BigInteger(1, rsa.primeQ);
			// OpenPGP keeps p < q and u = p^-1 mod q.
			if (p.compareTo(q) > 0)
			{
				BigInteger t = p;
				p = q;
				q = t;
			}
			byte[] u = ArrayUtils.toUnsignedBytes(p.modInverse(q));
			byte[] d = ArrayUtils.stripLeadingZero(rsa.privateExponent);
			byte[] pb = ArrayUtils.toUnsignedBytes(p);
			byte[] qb = ArrayUtils.toUnsignedBytes(q);
			writeMpiBytes(buffer, d, d.length);
			writeMpiBytes(buffer, pb, pb.length);
			writeMpiBytes(buffer, qb, qb.length);
			writeMpiBytes(buffer, u, u.length);
		}
		else if (keyData instanceof DsaKeyData2)
		{
			byte[] x = ArrayUtils.stripLeadingZero(((DsaKeyData2) keyData).x);
			writeMpiBytes(buffer, x, x.length);
		}
		else if (keyData instanceof ElGamalKey2)
		{
			byte[] x = ArrayUtils.stripLeadingZero(((ElGamalKey2) keyData).x);
			writeMpiBytes(buffer, x, x.length);
		}
		else
		{
			throw new PgpException(109, "Unsupport public-key algorithms: " + PgpUtil.publicKeyAlgorithmName(algorithm));
		}
	}

	/**
	 * Stores the secret key material: in the clear with a 2-byte sum for an empty password, else
	 * encrypted with a key derived by a new S2K specifier: usage 254 with a SHA-1 check for v4,
	 * usage 255 with a 2-byte sum in the clear for v2 and v3.
	 */
	private void protect(String password)
	{
		TextBuffer3 plain = new TextBuffer3();
		writeSecretKey(plain);
		boolean v4 = getVersion() == 4;
		try
		{
			if (PgpUtil.isEmpty(password))
			{
				s2kUsage = 0;
				iv.clear();
				plain.append(checksum(plain.getBytes(), plain.length(), false));
				secretData.set(plain.getBytes(), plain.length());
			}
			else
			{
				s2kUsage = v4 ? 254 : 255;
				s2k = new S2kSpecifier();
				SymmetricAlgorithm cipher = createCipher();
				iv.clear();
				PgpUtil.appendRandom(iv, PgpUtil.getBlockSize(cipher) / 8);
				byte[] key = deriveKey(password);
				plain.append(checksum(plain.getBytes(), plain.length(), v4));
				secretData.clear();
				if (v4)
					secretData.set(cfb(cipher, key, iv.getBytes(), plain.getBytes(), true));
				else
					transformV3(cipher, key, plain, secretData, true);
			}
		}
		catch (PgpException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PgpException(e, 123, "Cannot encrypt secret key.");
		}
		beginWrite();
	}

	@Override
	protected void encodeBody(TextBuffer3 buffer) throws PgpException
	{
		writePublicKey(buffer);
		writeUnsigned(buffer, s2kUsage, 1);
		if (s2kUsage == 254 || s2kUsage == 255)
		{
			writeUnsigned(buffer, encryptionAlgorithm, 1);
			encodeNested(buffer, s2k);
		}
		if (s2kUsage != 0)
			buffer.append(iv.getBytes(), iv.length());
		buffer.append(secretData.getBytes(), secretData.length());
	}

	@Override
	protected void parseBody() throws PgpException
	{
		super.parseBody();
		keyData = null;
		s2kUsage = readUnsigned(1);
		iv.clear();
		secretData.clear();
		if (s2kUsage == 254 || s2kUsage == 255)
		{
			encryptionAlgorithm = readUnsigned(1);
			s2k = new S2kSpecifier();
			decodeNested(s2k);
		}
		else if (s2kUsage != 0)
		{
			// The usage byte is the cipher; the key is the MD5 hash of the passphrase (simple S2K).
			encryptionAlgorithm = s2kUsage;
			s2k = new S2kSpecifier();
			s2k.decode(new byte[] { 0, 1 }, 0);
		}
		if (s2kUsage != 0)
		{
			try
			{
				copyBytes(iv, PgpUtil.getBlockSize(PgpUtil.createAlgorithm(encryptionAlgorithm)) / 8);
			}
			catch (CryptoException2 e)
			{
				throw new PgpException(e, 109, "Unsupported symmetric algorithm: " + encryptionAlgorithm);
			}
		}
		copyBytes(secretData, -1);
	}
}
