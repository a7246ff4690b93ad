/*
 * Packet with tag 1 that carries a session key encrypted to a public key. On the wire it holds
 * version 3, a key id, the public-key algorithm code, and one encrypted value for codes 1 to 3 or
 * two for code 16. The symmetric algorithm and the plain session key exist only in memory.
 * encryptSessionKey packs the algorithm byte, key and checksum and stores the cipher output in the
 * encrypted values, which writeBody serializes. readBody fills those values, and decryptSessionKey
 * recovers the key from them and checks it.
 */
package GardeZa;

public class PublicKeyEncryptedSessionKeyPacket extends BaseAttribute
{
	/**
	 * Defaults to 3, the only version readBody accepts.
	 */
	private int version;
	private ByteBuffer2 keyId;
	private int publicKeyAlgorithm;
	private ByteBuffer2 encryptedValue1;
	private ByteBuffer2 encryptedValue2;
	/**
	 * Defaults to 3; it travels as the first byte of the encrypted block, not in the packet body.
	 */
	private byte symmetricAlgorithm;
	/**
	 * Plain session key; writeBody does not write it.
	 */
	private ByteBuffer2 sessionKey;

	public PublicKeyEncryptedSessionKeyPacket()
	{
		this.keyId = new ByteBuffer2();
		this.encryptedValue1 = new ByteBuffer2();
		this.encryptedValue2 = new ByteBuffer2();
		this.sessionKey = new ByteBuffer2();
		
		setPacketTag(1);
		this.version = 3;
		this.publicKeyAlgorithm = 1;
		this.symmetricAlgorithm = 3;
	}

	public int getVersion()
	{
		ensureParsed();
		return this.version;
	}

	public byte[] getKeyId()
	{
		ensureParsed();
		return this.keyId.getBytes();
	}

	public void setKeyId(byte[] data, int len)
	{
		// Marks the packet modified only when the bytes differ; the setters for the two encrypted
		// values always mark it.
		if (!this.keyId.equalsBytes(data, len))
		{
			this.keyId.setBytes(data, len);
			markModified();
		}
	}

	public int getPublicKeyAlgorithm()
	{
		ensureParsed();
		return this.publicKeyAlgorithm;
	}

	public void setPublicKeyAlgorithm(int value)
	{
		if (this.publicKeyAlgorithm != value)
		{
			this.publicKeyAlgorithm = value;
			markModified();
		}
	}

	public byte[] getEncryptedValue1()
	{
		ensureParsed();
		return encryptedValue1.getBytes();
	}

	public int getEncryptedValue1Length()
	{
		ensureParsed();
		return encryptedValue1.getLength();
	}

	public void setEncryptedValue1(byte[] data, int len)
	{
		encryptedValue1.setBytes(data, len);
		markModified();
	}

	public byte[] getEncryptedValue2()
	{
		ensureParsed();
		return encryptedValue2.getBytes();
	}

	public int getEncryptedValue2Length()
	{
		ensureParsed();
		return encryptedValue2.getLength();
	}

	public void setEncryptedValue2(byte[] data, int len)
	{
		encryptedValue2.setBytes(data, len);
		markModified();
	}

	/**
	 * This getter and the session key getters skip ensureParsed; readBody sets neither field.
	 */
	public byte getSymmetricAlgorithm()
	{
		return this.symmetricAlgorithm;
	}

	public void setSymmetricAlgorithm(byte value)
	{
		if (this.symmetricAlgorithm != value)
		{
			this.symmetricAlgorithm = value;
			markModified();
		}
	}

	public byte[] getSessionKey()
	{
		return this.sessionKey.getBytes();
	}

	public int getSessionKeyLength()
	{
		return this.sessionKey.getLength();
	}

	public void setSessionKey(byte[] data, int len)
	{
		if (!this.sessionKey.equalsBytes(data, len))
		{
			this.sessionKey.setBytes(data, len);
			markModified();
		}
	}

	public void decryptSessionKey(Object asymKey) throws CryptoException3
	{
		ByteBuffer2 esk = new ByteBuffer2();
		// Code 16 uses the ElGamal cipher over both encrypted values; codes 1 to 3 use the RSA
		// engine over the first value only.
		if (getPublicKeyAlgorithm() == 16)
		{
			if (ArmorUtil.isFipsMode())
			{
				// In FIPS mode, code 16 is refused before the key type is checked.
				throw new CodedException2(109,
						"ElGamal is not a FIPS compliant algorithm.");
			}
			if (!(asymKey instanceof KeyParameters))
			{
				throw new CodedException2(508,
						"Mismatch key and algorithm, should not happen!");
			}

			AbstractCipherCodec cipher = (AbstractCipherCodec) BinaryCodec
					.getAsymmetricCipher("ElGamal");
			cipher.setKey((KeyParameters) asymKey);
			esk.setBytes(cipher.combineBlocks(new byte[][]
			{ getEncryptedValue1(), getEncryptedValue2() }));
		}
		else if ((getPublicKeyAlgorithm() == 1)
				|| (getPublicKeyAlgorithm() == 2)
				|| (getPublicKeyAlgorithm() == 3))
		{
			if (!(asymKey instanceof EncryptedKeyParts))
			{
				throw new CodedException2(508,
						"Mismatch key and algorithm, should not happen!");
			}

			RsaEngine cipher = (RsaEngine) BinaryCodec
					.getAsymmetricCipher("RSA");
			cipher.setKey((EncryptedKeyParts) asymKey);
			esk.setBytes(cipher.encrypt(getEncryptedValue1()));
		}
		else
		{
			throw new CodedException2(508,
					"Unsupported asymmetric algorithm, should not happen!");
		}

		if (esk.getLength() < 3)
		{
			throw new CodedException2(508,
					"Invalid session key data, should not happen!");
		}

		// Assigned directly, so this does not mark the packet modified.
		this.symmetricAlgorithm = esk.getBytes()[0];

		ByteBuffer2 sumBuf = new ByteBuffer2();
		// This local shadows the field; below, the field is reached only through this.sessionKey.
		ByteBuffer2 sessionKey = new ByteBuffer2();
		ByteBuffer2 sumBig = new ByteBuffer2();

		// For a recovered block of length L, byte 0 is the algorithm, bytes 1 to L-3 are the key
		// and the last two are the checksum. A 19-byte block gives a 16-byte key, and the 3-byte
		// minimum allows an empty key.
		sumBuf.setBytes(esk.getBytesFrom(esk.getLength() - 2), 2);
		sessionKey.setBytes(esk.getBytesFrom(1), esk.getLength() - 3);

		ArmorUtil.computeChecksum(sessionKey.getBytes(), sessionKey.getLength(), sumBig);

		// A checksum mismatch raises error 130 and leaves the field unchanged.
		if (!sumBig.equalsBytes(sumBuf.getBytes(), sumBuf.getLength()))
		{
			throw new CodedException2(130, "Invalid public key session key.");
		}

		// Appends to the field rather than replacing its contents.
		this.sessionKey.append(sessionKey);
	}

	public void encryptSessionKey(Object asymKey)
			throws CryptoException3
	{
		ByteBuffer2 esk = new ByteBuffer2();
		// Builds the block as the algorithm byte, then the key bytes, then the checksum that
		// computeChecksum appends: the same layout decryptSessionKey splits.
		esk.append(getSymmetricAlgorithm());
		esk.append(this.sessionKey.getBytes(), this.sessionKey.getLength());

		ArmorUtil.computeChecksum(this.sessionKey.getBytes(), this.sessionKey.getLength(),
				esk);

		if (getPublicKeyAlgorithm() == 16)
		{
			if (ArmorUtil.isFipsMode())
			{
				throw new CodedException2(109,
						"ElGamal is not a FIPS compliant algorithm.");
			}
			if (!(asymKey instanceof KeyParameters))
			{
				throw new CodedException2(508,
						"Mismatch key and algorithm, should not happen!");
			}

			AbstractCipherCodec cipher = (AbstractCipherCodec) BinaryCodec
					.getAsymmetricCipher("ElGamal");
			cipher.setKey((KeyParameters) asymKey);
			// splitBlocks must return at least two arrays; the first two become the encrypted
			// values.
			byte[][] blocks = cipher.splitBlocks(esk.getBytes());
			setEncryptedValue1(blocks[0], blocks[0].length);
			setEncryptedValue2(blocks[1], blocks[1].length);
		}
		else if ((getPublicKeyAlgorithm() == 1)
				|| (getPublicKeyAlgorithm() == 2)
				|| (getPublicKeyAlgorithm() == 3))
		{
			if (!(asymKey instanceof EncryptedKeyParts))
			{
				throw new CodedException2(508,
						"Mismatch key and algorithm, should not happen!");
			}

			RsaEngine cipher = (RsaEngine) BinaryCodec
					.getAsymmetricCipher("RSA");
			cipher.setKey((EncryptedKeyParts) asymKey);
			ByteBuffer2 gamma = new ByteBuffer2();
			gamma.setBytes(cipher.decrypt(esk.getBytes()));
			setEncryptedValue1(gamma.getBytes(), gamma.getLength());
			// Clears any second value left from an earlier code 16 encryption.
			setEncryptedValue2(emptyBytes, 0);
		}
		else
		{
			throw new CodedException2(508,
					"Unsupported asymmetric algorithm, should not happen!");
		}
	}

	@Override
	protected void writeBody(ByteBuffer2 dest)
	throws CodedException2
	{
		writeNumber(dest, this.version, 1);
		writeBytes(dest, this.keyId.getBytes(), this.keyId.getLength());
		writeNumber(dest, this.publicKeyAlgorithm, 1);

		// An empty first value is error 113 for every algorithm code.
		if (this.encryptedValue1.getLength() <= 0)
		{
			throw new CodedException2(113,ArmorUtil.getErrorMessage(113));
		}
		if ((this.publicKeyAlgorithm == 1) || (this.publicKeyAlgorithm == 2)
				|| (this.publicKeyAlgorithm == 3))
		{
			writeMpi(dest, this.encryptedValue1.getBytes(), this.encryptedValue1.getLength());
		}
		else if (this.publicKeyAlgorithm == 16)
		{
			writeMpi(dest, this.encryptedValue1.getBytes(), this.encryptedValue1.getLength());
			writeMpi(dest, this.encryptedValue2.getBytes(), this.encryptedValue2.getLength());
		}
		else
		{
			// Any other code fails with error 109, and the message names the algorithm.
			ByteBuffer2 sb = new ByteBuffer2();
			sb.setString("Unsupport public-key algorithms: ");
			sb.append(ArmorUtil.getPublicKeyAlgorithmName(this.publicKeyAlgorithm));

			throw new CodedException2(109, sb.getString());
		}
	}

	@Override
	protected void readBody()
	throws CodedException2
	{
		this.version = readNumber(1);
		if ((this.version != 3))
			throw new CodedException2(108,
					"Unsupport version of Public-Key Encrypted Session Key Packet.");
		this.keyId.clear();
		readKeyId(this.keyId);

		this.publicKeyAlgorithm = readNumber(1);

		this.encryptedValue1.clear();
		this.encryptedValue2.clear();

		// An unrecognized code leaves both values empty without an error here; writeBody would
		// then fail with error 113.
		if ((this.publicKeyAlgorithm == 1) || (this.publicKeyAlgorithm == 2)
				|| (this.publicKeyAlgorithm == 3))
		{
			readMpi(this.encryptedValue1);
		}
		else if (this.publicKeyAlgorithm == 16)
		{
			readMpi(this.encryptedValue1);
			readMpi(this.encryptedValue2);
		}
	}

	@Override
	public String toString()
	{
		super.toString();

		text.append("\r\n\tVersion: ");
		text.append(getVersion());

		text.append("\r\n\tKeyId: ");
		// Always dumps 8 bytes of the key id, whatever its stored length.
		ArmorUtil.appendHex(getKeyId(), 8, text);

		text.append("\r\n\tPublic-key algorithm: ");
		text.append(ArmorUtil.getPublicKeyAlgorithmName(getPublicKeyAlgorithm()));

		text.append("\r\n\tSymmetric algorithm: ");
		text.append(ArmorUtil.getSymmetricAlgorithmName(getSymmetricAlgorithm()));

		if ((getPublicKeyAlgorithm() == 1)
				|| (getPublicKeyAlgorithm() == 2)
				|| (getPublicKeyAlgorithm() == 3))
		{
			text.append("\r\n\tField1: ");
			ArmorUtil.appendHex(getEncryptedValue1(), getEncryptedValue1Length(), text);
		}
		else if (getPublicKeyAlgorithm() == 16)
		{
			text.append("\r\n\tField1: ");
			ArmorUtil.appendHex(getEncryptedValue1(), getEncryptedValue1Length(), text);

			text.append("\r\n\tField2: ");
			ArmorUtil.appendHex(getEncryptedValue2(), getEncryptedValue2Length(), text);
		}
		else
		{
			text.append("\r\nUnsupported public-key algorithm!!!");
		}

		return text.getString();
	}
}
