/*
 * A public-key packet (tag 6) holding a version, a creation time, validity days (versions 2 and 3
 * only), an algorithm id and the algorithm's integers. Getters call ensureParsed before reading a
 * field, and setters that change a value call markModified. readBody and writeBody follow the body
 * layout described below in the same field order. The key ID and fingerprint are derived from the
 * body, and the fingerprint is cached until the packet is modified.
 */
package GardeZa;

class PublicKeyPacket2 extends BaseAttribute 
{
	// Body layout:
	//	   - a one-octet version number (2, 3 or 4).
	//	   - a four-octet number denoting the time that the key was
	//	     created.
	//	   - for version 2 and 3, a two-octet number denoting the time in
	//	     days that this key is valid.
	//	   - a one-octet number denoting the public-key algorithm of this key.
	//	   - the key material as multiprecision integers:
	//	         - RSA (1, 2, 3): n, e
	//	         - ElGamal (16): p, g, y
	//	         - DSA (17): p, q, g, y

	private int version;						

	/**
	 * Set to the current time at construction and replaced by readTime when a body is parsed.
	 */
	private long creationTime;	

	/**
	 * Cached digest. writeFingerprint recomputes it when it is empty or the packet is marked
	 * modified.
	 */
	private ByteBuffer2 fingerprint = new ByteBuffer2();
	
	/**
	 * Read and written only for versions 2 and 3. For version 4 it is stored but never serialized.
	 */
	private int expireDays;

	/**
	 * Chooses which integers are read, written and exported: 1, 2 and 3 use n and e; 16 uses p, g
	 * and y; 17 uses p, q, g and y.
	 */
	protected byte algorithm;

	protected ByteBuffer2 modulusN					= new ByteBuffer2();			// RSA public n
	protected ByteBuffer2 publicExponentE					= new ByteBuffer2();	// RSA public e

	protected ByteBuffer2 primeP						= new ByteBuffer2();					// DSA/ElGamal p
	protected ByteBuffer2 primeQ 											= new ByteBuffer2(); 			// DSA q
	protected ByteBuffer2 generatorG 										= new ByteBuffer2(); 			// DSA/ElGamal g
	protected ByteBuffer2 publicY 										= new ByteBuffer2();					// DSA/ElGamal y

	/**
	 * Defaults: version 4, algorithm 1, no validity days, creation time now, packet tag 6.
	 */
	public PublicKeyPacket2() 
	{
		super();
		setPacketTag(0x06);
		this.version = 0x04;
		this.creationTime = ArmorUtil.currentTime();
		this.algorithm = 1;
		this.expireDays = 0;
	}

	public int getVersion() 
	{
		ensureParsed();
		return version;
	}

	/**
	 * The version is validated only when it changes. Versions 3 and below force the old packet
	 * format, but raising the version to 4 does not call setNewFormat.
	 */
	public void setVersion(int version) 
	{
		if (this.version != version) 
		{
			checkVersion(version);
			this.version = version;
			if (this.version <= 3)
				setNewFormat(false);
			markModified();
		}
	}

	public long getCreationTime() 
	{
		ensureParsed();
		return creationTime;
	}

	public int getExpireDays() 
	{
		ensureParsed();
		return expireDays;
	}

	/**
	 * No range check is made here. The value only reaches the output for versions 2 and 3.
	 */
	public void setExpireDays(int validDays) 
	{
		if (this.expireDays != validDays) 
		{
			this.expireDays = validDays;
			markModified();
		}
	}

	public byte getAlgorithm() 
	{
		ensureParsed();
		return algorithm;
	}

	public void setAlgorithm(byte algorithm) 
	{
		if (this.algorithm != algorithm) 
		{
			this.algorithm = algorithm;
			markModified();
		}
	}

	/**
	 * Uses n if it has bytes, otherwise p. Leading zero bytes are skipped and whole bytes are
	 * counted, so a 129-byte buffer with one leading zero gives 128 * 8 = 1024. The result is
	 * always a multiple of 8.
	 */
	public int getBitLength() 
	{
		ensureParsed();
		if (this.modulusN.length() > 0 || this.primeP.length() > 0) 
		{
			ByteBuffer2 buffer = this.modulusN.length() > 0 ? this.modulusN : this.primeP;
			int startIndex = 0;
			while (buffer.array()[startIndex] == 0)
				startIndex++;
			return (buffer.length() - startIndex) * 8;
		}
		return 0;
	}

	public byte[] getModulusN() 
	{
		ensureParsed();
		// toString and writeFingerprint pair this array with getModulusNLength when they read it.
		// The same applies to the other array getters.
		return modulusN.array();
	}

	public int getModulusNLength() 
	{
		ensureParsed();
		return modulusN.length();
	}

	/**
	 * markModified invalidates the cached fingerprint, so the next writeFingerprint hashes the new
	 * value. The other integer setters behave the same way.
	 */
	public void setModulusN(byte[] modulusN, int length) 
	{
		this.modulusN.assign(modulusN, length);
		markModified();
	}

	public byte[] getPublicExponentE() 
	{
		ensureParsed();
		return publicExponentE.array();
	}

	public int getPublicExponentELength() 
	{
		ensureParsed();
		return publicExponentE.length();
	}

	public void setPublicExponentE(byte[] publicExponentE, int length) 
	{
		this.publicExponentE.assign(publicExponentE, length);
		markModified();
	}

	public byte[] getPrimeP() 
	{
		ensureParsed();
		return primeP.array();
	}

	public int getPrimePLength() 
	{
		ensureParsed();
		return primeP.length();
	}

	public void setPrimeP(byte[] primeP, int length) 
	{
		this.primeP.assign(primeP, length);
		markModified();
	}

	public byte[] getPrimeQ() 
	{
		ensureParsed();
		return primeQ.array();
	}

	public int getPrimeQLength() 
	{
		ensureParsed();
		return primeQ.length();
	}

	public void setPrimeQ(byte[] primeQ, int length)
	{
		this.primeQ.assign(primeQ, length);
		markModified();
	}

	public byte[] getGeneratorG() 
	{
		ensureParsed();
		return generatorG.array();
	}

	public int getGeneratorGLength() 
	{
		ensureParsed();
		return generatorG.length();
	}

	public void setGeneratorG(byte[] generatorG, int length) 
	{
		this.generatorG.assign(generatorG, length);
		markModified();
	}

	public byte[] getPublicY() 
	{
		ensureParsed();
		return publicY.array();
	}

	public int getPublicYLength() 
	{
		ensureParsed();
		return publicY.length();
	}

	public void setPublicY(byte[] publicY, int length) 
	{
		this.publicY.assign(publicY, length);
		markModified();
	}

	public int getBodyLength() 
	{
		return bodyLength();
	}

	/**
	 * The version is checked first, so an unsupported version throws error 108 before the
	 * algorithm is looked at. Algorithms 1 to 3 give an object with n and e, 16 gives p, g and y,
	 * and 17 gives p, q, g and y. Any other algorithm throws error 109.
	 */
	public Object toPublicKey() {
		checkVersion(getVersion());
		switch (getAlgorithm()) 
		{
		case 1:
		case 2:
		case 3:
			EncryptedKeyParts EncryptedKeyPartsK = new EncryptedKeyParts();
			EncryptedKeyPartsK.modulus = getModulusN();
			EncryptedKeyPartsK.publicExponent = getPublicExponentE();
			return EncryptedKeyPartsK;
		case 16:
			KeyParameters PgpKeyK = new KeyParameters();
			PgpKeyK.modulus = getPrimeP();
			PgpKeyK.generator = getGeneratorG();
			PgpKeyK.publicValue = getPublicY();
			return PgpKeyK;
		case 17:
			DsaParams DsaParamsK = new DsaParams();
			DsaParamsK.y = getPublicY();
			DsaParamsK.p = getPrimeP();
			DsaParamsK.g = getGeneratorG();
			DsaParamsK.q = getPrimeQ();
			return DsaParamsK;
		default:
			ByteBuffer2 buffer = new ByteBuffer2();
			buffer.assign("Unsupport public-key algorithms: ");
			buffer.append(ArmorUtil.algorithmName(getAlgorithm()));
			throw new CodedException2(109, buffer.asString());
		}
	}

	/**
	 * The runtime type of the key chooses the algorithm id (1, 17 or 16). The id is set after the
	 * integers, and each setter marks the packet modified.
	 */
	public void setKeyMaterial(Object key) 
	{
		if (key instanceof EncryptedKeyParts) 
		{
			EncryptedKeyParts rSAKey = (EncryptedKeyParts) key;
			// Leading zero bytes are removed from the modulus one at a time, and the shortened
			// array is stored back into the passed key. For example, {0x00, 0xC3, ...} becomes
			// {0xC3, ...}.
			while (rSAKey.modulus[0] == 0) 
			{
				byte[] buf = new byte[rSAKey.modulus.length - 1];
				ArrayUtil.copy(rSAKey.modulus, 1, buf, 0, buf.length);
				rSAKey.modulus = buf;
			}
			setModulusN(rSAKey.modulus, rSAKey.modulus.length);
			setPublicExponentE(rSAKey.publicExponent, rSAKey.publicExponent.length);
			setAlgorithm((byte) 1);
		} 
		else if (key instanceof DsaParams) 
		{
			DsaParams dsaKey = (DsaParams) key;
			setPublicY(dsaKey.y, dsaKey.y.length);
			setPrimeP(dsaKey.p, dsaKey.p.length);
			setGeneratorG(dsaKey.g, dsaKey.g.length);
			setPrimeQ(dsaKey.q, dsaKey.q.length);
			setAlgorithm((byte) 17);
		} else if (key instanceof KeyParameters) 
		{
			KeyParameters elgKey = (KeyParameters) key;
			setPrimeP(elgKey.modulus, elgKey.modulus.length);
			setGeneratorG(elgKey.generator, elgKey.generator.length);
			setPublicY(elgKey.publicValue, elgKey.publicValue.length);
			setAlgorithm((byte) 16);
		}
		else
		{
			ByteBuffer2 buffer = new ByteBuffer2();
			buffer.assign("Unsupport public-key algorithms: ");
			buffer.append(ArmorUtil.algorithmName(getAlgorithm()));
			throw new CodedException2(109, buffer.asString());
		}
	}

	/**
	 * For version 4 the key ID is the last 8 bytes of the fingerprint. For versions 2 and 3 it is
	 * the last 8 bytes of the modulus.
	 */
	public void writeKeyId(ByteBuffer2 keyIdBuf) 
	{
		checkVersion(getVersion());
		ByteBuffer2 fingerprintBuf = new ByteBuffer2();
		if (getVersion() == 4) 
		{
			writeFingerprint(fingerprintBuf);
			// Removing all but 8 bytes from the front keeps the tail. For example, a 20-byte
			// fingerprint loses its first 12 bytes.
			fingerprintBuf.removeFirst(fingerprintBuf.length() - 8);
			keyIdBuf.append(fingerprintBuf.array(), 8);
		} else 
		{
			ensureParsed();
			keyIdBuf.append(modulusN.bytesFrom(modulusN.length() - 8), 8);
		}
	}

	public void writeFingerprint(ByteBuffer2 fingerprintBuf) throws CodedException2
	{
		checkVersion(getVersion());
		// While the packet stays marked modified, each call hashes again instead of using the
		// cache.
		if (fingerprint.length() <= 0 || isModified()) 
		{
			ByteBuffer2 bodyBuf = new ByteBuffer2();
			// For version 4 the hashed data is the byte 0x99 and a two-byte body length, followed
			// by the body. For versions 2 and 3 only the raw bytes of n and e are hashed.
			if (getVersion() == 4) {
				bodyBuf.append((byte) 0x99);
				writeNumber(bodyBuf, getBodyLength(), 2);
			}

			try 
			{
				// The digest id passed to createDigest is 2 for version 4 and 1 for versions 2 and
				// 3.
				HashAlgorithm digest = ArmorUtil.createDigest(getVersion() == 4 ? 2 : 1);
				if (getVersion() == 4) 
				{
					bodyBuf.append(getBody(), getBodyLength());
				} else if (getVersion() == 2 || getVersion() == 3) 
				{
					bodyBuf.append(getModulusN(), getModulusNLength());
					bodyBuf.append(getPublicExponentE(), getPublicExponentELength());
				}
				ArmorUtil.updateDigest(digest, bodyBuf.array(), bodyBuf.length());
				ArmorUtil.finishDigest(digest, fingerprint);
			} catch (CryptoException e) {
				throw new CodedException2(e);
			}
		}
		fingerprintBuf.assign(fingerprint.array(), fingerprint.length());
	}

	/**
	 * Any version other than 2, 3 or 4 throws error 108, with the rejected number included in the
	 * message.
	 */
	private void checkVersion(int version) 
	{
		if (version != 2 && version != 3 && version != 4) 
		{
			ByteBuffer2 buffer = new ByteBuffer2();
			buffer.assign("Do not support version ");
			buffer.append(version);
			buffer.append(" public key or public-subkey packet");
			throw new CodedException2(108, buffer.asString());
		}
	}

	@Override
	protected void writeBody(ByteBuffer2 bodyBuf) throws CodedException2 
	{
		// The field order here must match readBody exactly, or parsing a written body would
		// misread every later field.
		checkVersion(version);
		writeNumber(bodyBuf, version, 1);

		writeTime(bodyBuf, creationTime);

		if (version == 2 || version == 3)
			writeNumber(bodyBuf, expireDays, 2);

		writeNumber(bodyBuf, algorithm,1);		

		switch (algorithm) 
		{
		case 1:
		case 2:
		case 3:
			writeMpi(bodyBuf, modulusN.array(), modulusN.length());
			writeMpi(bodyBuf, publicExponentE.array(), publicExponentE.length());
			break;
		case 16:
			writeMpi(bodyBuf, primeP.array(), primeP.length());
			writeMpi(bodyBuf, generatorG.array(), generatorG.length());
			writeMpi(bodyBuf, publicY.array(), publicY.length());
			break;
		case 17:
			writeMpi(bodyBuf, primeP.array(), primeP.length());
			writeMpi(bodyBuf, primeQ.array(), primeQ.length());
			writeMpi(bodyBuf, generatorG.array(), generatorG.length());
			writeMpi(bodyBuf, publicY.array(), publicY.length());
			break;
		// An unsupported algorithm throws error 109 after the header fields have already been
		// written into bodyBuf.
		default:
			ByteBuffer2 buffer = new ByteBuffer2();
			buffer.append("Unsupport public-key algorithms: ");
			buffer.append(ArmorUtil.algorithmName(this.algorithm));
			throw new CodedException2(109, buffer.asString());
		}
	}

	@Override
	protected void readBody() throws CodedException2 
	{
		// Version, time, the optional validity days and the algorithm id are read in the same
		// order that writeBody writes them.
		version = readNumber(1);
		checkVersion(version);

		creationTime = readTime();

		if (version == 2 || version == 3)
			expireDays = readNumber(2);

		algorithm = (byte) readNumber(1);

		// Each case clears its integers before reading, so no old values remain. An unknown
		// algorithm matches no case and leaves all integers as they were.
		switch (algorithm) 
		{
		case 1:
		case 2:
		case 3:
			modulusN.clear();
			publicExponentE.clear();
			readMpi(modulusN);
			readMpi(publicExponentE);
			break;
		case 16:
			primeP.clear();
			generatorG.clear();
			publicY.clear();
			readMpi(primeP);
			readMpi(generatorG);
			readMpi(publicY);
			break;
		case 17:
			primeP.clear();
			primeQ.clear();
			generatorG.clear();
			publicY.clear();
			readMpi(primeP);
			readMpi(primeQ);
			readMpi(generatorG);
			readMpi(publicY);
			break;
		}
	}

	@Override
	public String toString() 
	{
		// The return value of super.toString is discarded. This method appends to description and
		// returns its text.
		super.toString();

		description.append("\r\n\tKeyId: ");
		ByteBuffer2 fingureBuf = new ByteBuffer2();
		// Building the description computes the key ID and fingerprint, which may run the digest.
		writeKeyId(fingureBuf);
		ArmorUtil.appendHex(fingureBuf.array(), fingureBuf.length(), description);

		description.append("\r\n\tFingerPrint: ");
		fingureBuf.clear();
		writeFingerprint(fingureBuf);
		ArmorUtil.appendHex(fingureBuf.array(), fingureBuf.length(), description);

		description.append("\r\n\tVersion: ");
		description.append(getVersion());

		description.append("\r\n\tCreated Time: ");
		ArmorUtil.appendDate(getCreationTime(), "dd-MMM-yyyy HH:mm:ss", description);

		if (getVersion() == 2 || getVersion() == 3) 
		{
			description.append("\r\n\tExpire Days: ");
			description.append(getExpireDays());
		}
		description.append("\r\n\tAlgorithm: ");
		description.append(ArmorUtil.algorithmName(getAlgorithm()));

		switch (getAlgorithm()) 
		{
		case 1:
		case 2:
		case 3:
			description.append("\r\n\tn: ");
			ArmorUtil.appendHex(getModulusN(), getModulusNLength(), description);
			description.append("\r\n\te: ");
			ArmorUtil.appendHex(getPublicExponentE(), getPublicExponentELength(), description);
			break;
		case 16:
			description.append("\r\n\tp: ");
			ArmorUtil.appendHex(getPrimeP(), getPrimePLength(), description);
			description.append("\r\n\tg: ");
			ArmorUtil.appendHex(getGeneratorG(), getGeneratorGLength(), description);
			description.append("\r\n\ty: ");
			ArmorUtil.appendHex(getPublicY(), getPublicYLength(), description);
			break;
		case 17:
			description.append("\r\n\tp: ");
			ArmorUtil.appendHex(getPrimeP(), getPrimePLength(), description);
			description.append("\r\n\tq: ");
			ArmorUtil.appendHex(getPrimeQ(), getPrimeQLength(), description);
			description.append("\r\n\tg: ");
			ArmorUtil.appendHex(getGeneratorG(), getGeneratorGLength(), description);
			description.append("\r\n\ty: ");
			ArmorUtil.appendHex(getPublicY(), getPublicYLength(), description);
			break;
		default:
			description.append("\r\n\tUnsupported public-key algorithm!!!");
		}

		return description.asString();
	}
}
