/*
 * Performs an elliptic-curve Diffie-Hellman exchange on top of KeyExchange2. setCurve or
 * setCurveId must come first, because it creates the peer bundle. That bundle's length field holds
 * the internal curve number, which generateKeyPair, setPublicPoint, getCurveId and
 * computeSharedSecret depend on. The peer point arrives through setPeerPublicKey and our pair
 * comes from generateKeyPair or setPrivateKey. computeSharedSecret then derives the secret from
 * both. Two static tables translate between curve numbers and TLS named-curve ids.
 */
package LanneTro;

import java.math.BigInteger;

class EcdhKeyExchange2
		extends KeyExchange2
{
	private KeyBundle2 privateKey = null;

	private KeyBundle2 publicKey = null;

	@Override
	public byte[] getPublicKeyBytes()
	{
		return Executor2.encodePoint(false, this.privateKey.keyB, this.privateKey.keyC);
	}

	@Override
	public byte[] getEncodedKeyExchange()
	{
		return getPublicKeyBytes();
	}

	/**
	 * These three methods do nothing in this class; setCurve supplies the parameters instead.
	 */
	@Override
	public void setPrime(BigInteger value) {}

	@Override
	public void setGenerator(BigInteger value) {}

	@Override
	public void reset() {}

	@Override
	public void generateKeys(int keySize)
			throws CryptoException3
	{
		// keySize is ignored, and the key follows the curve set earlier.
		generateKeyPair();
	}

	@Override
	public byte[] computeSharedSecret()
			throws CryptoException3
	{
		if (this.privateKey == null)
		{
			throw new CryptoException3("Private key is missing. Should not happen.");
		}
		// Both bundles store the curve number in length, so a mismatch means the keys belong to
		// different curves.
		if (this.privateKey.length != this.publicKey.length)
		{
			throw new CryptoException3("Not on the same curve. Should not happen.");
		}
		return Executor2.ecdhDerive(this.privateKey.keyA, this.publicKey, false);
	}

	@Override
	public byte[] computePremaster()
			throws CryptoException3
	{
		return computeSharedSecret();
	}

	public void generateKeyPair()
			throws CryptoException3
	{
		Executor2 ecKey = (Executor2) DigestFactory.createAsymmetric("ecdh");

		ecKey.setUseCng(false);
		ecKey.setKeyType(this.publicKey.length);
		this.privateKey = ecKey.exportKeyPair(true);
	}

	public void setPrivateKey(KeyBundle2 key)
	{
		this.privateKey = key;
	}

	@Override
	public void setPeerPublicKey(byte[] encoded)
	{
		// The arithmetic assumes one leading byte plus two equal-length coordinates: a 65-byte
		// input gives (65 - 1) / 2 = 32 bytes each for x and y.
		int i = (encoded.length - 1) / 2;

		byte[] x = new byte[i];
		byte[] y = new byte[i];

		Executor2.decodePoint(encoded, x, y);

		setPublicPoint(x, y);
	}

	public void setPublicPoint(byte[] x, byte[] y)
	{
		this.publicKey.keyB = x;
		this.publicKey.keyC = y;

		// publicKeyLength is the inherited field that records the coordinate size, or 0 when x is
		// null.
		this.publicKeyLength = (x == null ? 0 : x.length);
	}

	public void setCurve(int curve)
	{
		if (this.publicKey == null)
		{
			this.publicKey = new KeyBundle2();
		}
		this.publicKey.length = curve;
	}

	public void setCurveId(int tlsCurveId, boolean remember)
	{
		setCurve(toInternalCurveId(tlsCurveId));
		if (remember)
		{
			// curveId keeps the TLS id exactly as given. After setCurveId(65282, true) it holds
			// 65282, while getCurveId reports 65281.
			this.curveId = tlsCurveId;
		}
	}

	public int getCurveId()
	{
		return toTlsCurveId(this.publicKey.length);
	}

	// Maps an internal curve number to its TLS named-curve id.
	public static int toTlsCurveId(int curve)
	{
		// Internal 0-2 map to 23-25, 7-14 map to 15-22 and 19-32 map to 1-14; any other value
		// throws.
		switch (curve)
		{
			case 0:
				return 23;
			case 1:
				return 24;
			case 2:
				return 25;

			case 7:
				return 15;
			case 8:
				return 16;
			case 9:
				return 17;
			case 10:
				return 18;
			case 11:
				return 19;
			case 12:
				return 20;
			case 13:
				return 21;
			case 14:
				return 22;

			case 19:
				return 1;
			case 20:
				return 2;
			case 21:
				return 3;
			case 22:
				return 4;
			case 23:
				return 5;
			case 24:
				return 6;
			case 25:
				return 7;
			case 26:
				return 8;
			case 27:
				return 9;
			case 28:
				return 10;
			case 29:
				return 11;
			case 30:
				return 12;
			case 31:
				return 13;
			case 32:
				return 14;

			case 80:
				return 65281;
		}
		throw new DriverException("Unknown ECC curve id.");
	}

	// Maps a TLS named-curve id to the internal curve number.
	public static int toInternalCurveId(int tlsCurveId)
	{
		// Inverse of toTlsCurveId, except that 65281 and 65282 both map to 80, and 80 maps back
		// only to 65281.
		switch (tlsCurveId)
		{
			case 1:
				return 19;
			case 2:
				return 20;
			case 3:
				return 21;
			case 4:
				return 22;
			case 5:
				return 23;
			case 6:
				return 24;
			case 7:
				return 25;
			case 8:
				return 26;
			case 9:
				return 27;
			case 10:
				return 28;
			case 11:
				return 29;
			case 12:
				return 30;
			case 13:
				return 31;
			case 14:
				return 32;

			case 15:
				return 7;
			case 16:
				return 8;
			case 17:
				return 9;
			case 18:
				return 10;
			case 19:
				return 11;
			case 20:
				return 12;
			case 21:
				return 13;
			case 22:
				return 14;

			case 23:
				return 0;
			case 24:
				return 1;
			case 25:
				return 2;

			case 65281:
				return 80;
			case 65282:
				return 80;
		}
		throw new DriverException("Unknown TLS ECC curve id.");
	}
}
