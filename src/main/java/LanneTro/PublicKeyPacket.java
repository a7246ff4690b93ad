package LanneTro;

/**
 * Public key packet, tag 6 (RFC 4880, 5.5.2). Fields load lazily through parse, and setters mark
 * the packet for encoding so the cached fingerprint is rebuilt.
 */
class PublicKeyPacket extends PgpPacket
{
	// Body layout:
	//	   - a one-octet version number (2, 3 or 4).
	//	   - a four-octet number denoting the time that the key was created.
	//	   - for version 2 and 3, a two-octet number denoting the time in days that this key is
	//	     valid.
	//	   - a one-octet number denoting the public-key algorithm of this key.
	//	   - the key material as multiprecision integers:
	//	         - RSA (1, 2, 3): n, e
	//	         - ElGamal (16): p, g, y
	//	         - DSA (17): p, q, g, y

	private int version;

	private long creationTime;

	private TextBuffer3 fingerprint = new TextBuffer3();

	private int expireDays;

	protected byte algorithm;

	protected TextBuffer3 modulusN = new TextBuffer3();			// RSA public n
	protected TextBuffer3 publicExponentE = new TextBuffer3();	// RSA public e

	protected TextBuffer3 primeP = new TextBuffer3();			// DSA/ElGamal p
	protected TextBuffer3 primeQ = new TextBuffer3();			// DSA q
	protected TextBuffer3 generatorG = new TextBuffer3();		// DSA/ElGamal g
	protected TextBuffer3 publicY = new TextBuffer3();			// DSA/ElGamal y

	public PublicKeyPacket()
	{
		super();
		setTag(6);
		// New packets default to version 4, RSA, no expiry and the current time.
		this.version = 4;
		this.creationTime = PgpUtil.now();
		this.algorithm = 1;
		this.expireDays = 0;
	}

	public int getVersion()
	{
		parse();
		return version;
	}

	public void setVersion(int version)
	{
		parse();
		// Setting the same version again leaves the packet as it is.
		if (this.version != version)
		{
			checkVersion(version);
			this.version = version;
			// Versions 2 and 3 use the old packet header format.
			if (version <= 3)
				setNewFormat(false);
			beginWrite();
		}
	}

	public long getCreationTime()
	{
		parse();
		return creationTime;
	}

	public int getExpireDays()
	{
		parse();
		return expireDays;
	}

	public void setExpireDays(int validDays)
	{
		parse();
		if (this.expireDays != validDays)
		{
			this.expireDays = validDays;
			beginWrite();
		}
	}

	public byte getAlgorithm()
	{
		parse();
		return algorithm;
	}

	public void setAlgorithm(byte algorithm)
	{
		parse();
		if (this.algorithm != algorithm)
		{
			this.algorithm = algorithm;
			beginWrite();
		}
	}

	/**
	 * Bit length counts whole bytes after leading zero bytes, taken from n, or from p when there
	 * is no n.
	 */
	public int getBitLength()
	{
		parse();
		if (modulusN.length() > 0 || primeP.length() > 0)
		{
			TextBuffer3 buffer = modulusN.length() > 0 ? modulusN : primeP;
			int start = 0;
			while (start < buffer.length() && buffer.byteAt(start) == 0)
				start++;
			return (buffer.length() - start) * 8;
		}
		return 0;
	}

	public int getPrimeQLength()
	{
		parse();
		return primeQ.length();
	}

	/**
	 * The key material in the holder type of its algorithm: RsaKey3 for RSA, ElGamalKey2 for
	 * ElGamal, DsaKeyData2 for DSA; other algorithms fail with code 109.
	 */
	public Object getKeyData()
	{
		checkVersion(getVersion());
		switch (getAlgorithm())
		{
		case 1:
		case 2:
		case 3:
			RsaKey3 rsa = new RsaKey3();
			rsa.modulus = modulusN.getBytes();
			rsa.publicExponent = publicExponentE.getBytes();
			return rsa;
		case 16:
			ElGamalKey2 elGamal = new ElGamalKey2();
			elGamal.p = primeP.getBytes();
			elGamal.g = generatorG.getBytes();
			elGamal.y = publicY.getBytes();
			return elGamal;
		case 17:
			DsaKeyData2 dsa = new DsaKeyData2();
			dsa.y = publicY.getBytes();
			dsa.p = primeP.getBytes();
			dsa.g = generatorG.getBytes();
			dsa.q = primeQ.getBytes();
			return dsa;
		default:
			throw new PgpException(109, "Unsupport public-key algorithms: " + PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
		}
	}

	/**
	 * Key id is 8 bytes: the last 8 of the fingerprint for v4, the low 8 bytes of n for v2 and v3.
	 */
	public void writeKeyId(TextBuffer3 keyId)
	{
		checkVersion(getVersion());
		if (getVersion() == 4)
		{
			TextBuffer3 fp = new TextBuffer3();
			writeFingerprint(fp);
			keyId.append(fp.bytesFrom(fp.length() - 8), 8);
		}
		else
		{
			parse();
			keyId.append(modulusN.bytesFrom(modulusN.length() - 8), 8);
		}
	}

	/**
	 * The fingerprint: SHA-1 over 0x99, the two-byte body length and the body for v4; MD5 over
	 * the bytes of n and e for v2 and v3. It is cached; a change of the fields clears it.
	 */
	public void writeFingerprint(TextBuffer3 out)
	{
		checkVersion(getVersion());
		if (fingerprint.length() <= 0)
		{
			TextBuffer3 hashed = new TextBuffer3();
			if (getVersion() == 4)
			{
				// Only the public part is hashed, also for a secret key packet.
				TextBuffer3 body = new TextBuffer3();
				writePublicKey(body);
				hashed.append((byte) 0x99);
				writeUnsigned(hashed, body.length(), 2);
				hashed.append(body.getBytes(), body.length());
			}
			else
			{
				parse();
				hashed.append(modulusN.getBytes(), modulusN.length());
				hashed.append(publicExponentE.getBytes(), publicExponentE.length());
			}
			try
			{
				Digest digest = PgpUtil.createDigest(getVersion() == 4 ? 2 : 1);
				PgpUtil.updateDigestFinal(digest, hashed.getBytes(), hashed.length());
				fingerprint.clear();
				PgpUtil.appendDigest(digest, fingerprint);
			}
			catch (CryptoException2 e)
			{
				throw new PgpException(e, 108, "Cannot compute the key fingerprint.");
			}
		}
		out.append(fingerprint.getBytes(), fingerprint.length());
	}

	@Override
	protected void beginWrite()
	{
		fingerprint.clear();
		super.beginWrite();
	}

	protected void checkVersion(int version)
	{
		if (version != 2 && version != 3 && version != 4)
			throw new PgpException(108, "Do not support version " + version + " public key or public-subkey packet");
	}

	@Override
	protected void encodeBody(TextBuffer3 buffer) throws PgpException
	{
		writePublicKey(buffer);
	}

	/**
	 * Writes the public part of the body; field order mirrors parseBody exactly.
	 */
	protected final void writePublicKey(TextBuffer3 buffer) throws PgpException
	{
		checkVersion(version);
		writeUnsigned(buffer, version, 1);
		writeTime(buffer, creationTime);
		// Only versions 2 and 3 carry the two-byte validity period.
		if (version == 2 || version == 3)
			writeUnsigned(buffer, expireDays, 2);
		writeUnsigned(buffer, algorithm, 1);

		switch (algorithm)
		{
		case 1:
		case 2:
		case 3:
			writeMpiBytes(buffer, modulusN.getBytes(), modulusN.length());
			writeMpiBytes(buffer, publicExponentE.getBytes(), publicExponentE.length());
			break;
		case 16:
			writeMpiBytes(buffer, primeP.getBytes(), primeP.length());
			writeMpiBytes(buffer, generatorG.getBytes(), generatorG.length());
			writeMpiBytes(buffer, publicY.getBytes(), publicY.length());
			break;
		case 17:
			writeMpiBytes(buffer, primeP.getBytes(), primeP.length());
			writeMpiBytes(buffer, primeQ.getBytes(), primeQ.length());
			writeMpiBytes(buffer, generatorG.getBytes(), generatorG.length());
			writeMpiBytes(buffer, publicY.getBytes(), publicY.length());
			break;
		default:
			throw new PgpException(109, "Unsupport public-key algorithms: " + PgpUtil.publicKeyAlgorithmName(algorithm));
		}
	}

	/**
	 * Fails on an unsupported version; an unknown algorithm leaves every key field as it was.
	 */
	@Override
	protected void parseBody() throws PgpException
	{
		version = readUnsigned(1);
		checkVersion(version);
		creationTime = readTime();
		if (version == 2 || version == 3)
			expireDays = readUnsigned(2);
		algorithm = (byte) readUnsigned(1);
		fingerprint.clear();

		switch (algorithm)
		{
		case 1:
		case 2:
		case 3:
			// Buffers are cleared first, because readMpi adds to what a buffer holds.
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
}
