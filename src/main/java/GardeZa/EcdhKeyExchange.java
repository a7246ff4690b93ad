/*
 * Performs elliptic-curve key agreement on top of DhKeyAgreement. A curve must be chosen first
 * with setCurve or setTlsCurveId, because that call creates the peer key holder that
 * generatePrivateKey, setPeerKey and getPublicKey all read. generatePrivateKey then makes an own
 * key pair on that curve, and setPeerKey decodes the peer's point into the holder. getPublicKey
 * combines the own private value with the peer point. Static switches translate between internal
 * and TLS curve ids.
 */
package GardeZa;

import java.math.BigInteger;

/**
 * Elliptic curve Diffie-Hellman key agreement.
 **/
class EcdhKeyExchange extends DhKeyAgreement
{
	/**
	 * Own key pair, either generated on the peer's curve or supplied through setPrivateKey.
	 */
	private EccKeyParams privateKey = null;
	/**
	 * Peer key holder; it carries the chosen curve id even before any peer point is set.
	 */
	private EccKeyParams publicKey3 = null;


	/**
	 * Encodes the own public point uncompressed, from the coordinates of the own key.
	 */
	@Override
	public byte[] getExchangeBytes()
		{ return CurveParams.encodePoint(privateKey.publicX, privateKey.publicY, CurveRegistry.curveFor(privateKey.curveId), false, false); }


	/**
	 * The same uncompressed point is returned, with no extra padding.
	 */
	@Override
	public byte[] getPaddedExchangeBytes()
		{ return getExchangeBytes(); }


	/**
	 * Ignored, because this agreement works with curve points rather than integer values.
	 */
	@Override
	public void setExchangeValue(BigInteger value)
		{}


	@Override
	public void setPeerValue(BigInteger value)
		{}


	@Override
	public void computePublicKey() {}


	/**
	 * The size argument is ignored, since the curve is fixed earlier by setCurve.
	 */
	@Override
	public void generatePrivateKey(int size) throws CryptoException3
		{ generatePrivateKey(); }


	@Override
	public byte[] getPublicKey() throws CryptoException3
	{
		if (privateKey == null)
		{
			throw new CryptoException3("Private key is missing. Should not happen.");
		}
		else if (privateKey.curveId != publicKey3.curveId)
		{
			throw new CryptoException3("Not on the same curve. Should not happen.");
		}

		// The result is the secret derived from the own private value and the peer point, not an
		// encoded own key.
		return CurveRegistry.computeSharedSecret(privateKey.privateValue, publicKey3, false);
	}


	@Override
	public byte[] getPublicKeyEncoded() throws CryptoException3
		{ return getPublicKey(); }


	public void generatePrivateKey() throws CryptoException3
	{
		// The generator is set to produce uncompressed points on the peer's curve, so both keys
		// lie on the same curve.
		CurveRegistry p = (CurveRegistry) CryptoUtils3.createKeyPairGenerator("ecdh");
		p.setCompressed(false);
		p.setCurveId(publicKey3.curveId);
		privateKey = p.exportKey(true);
	}


	public void setPrivateKey(EccKeyParams privateKey)
		{ this.privateKey = privateKey; }


	@Override
	public void setPeerKey(byte[] peerKey)
	{
		// The input is read as one leading byte followed by equal-length X and Y, so a 65-byte
		// point gives 32-byte coordinates.
		int getLength = (peerKey.length - 1) / 2;

		byte[] x = new byte[getLength];
		byte[] y = new byte[getLength];

		CurveRegistry.decodePoint(peerKey, x, y);
		setPublicCoordinates(x, y);
	}


	public void setPublicCoordinates(byte[] x, byte[] y)
	{
		publicKey3.publicX = x;
		publicKey3.publicY = y;
		// keyBits takes the byte length of X, or 0 when X is null.
		keyBits = x == null ? 0 : x.length;
	}


	public void setCurve(int rounds)
	{
		if (publicKey3 == null)
		{
			publicKey3 = new EccKeyParams();
		}

		publicKey3.curveId = rounds;
	}


	public void setTlsCurveId(int tlsCurveId, boolean setPreferred)
	{
		setCurve(EcdhKeyExchange.fromTlsCurveId(tlsCurveId));

		if (setPreferred)
		{
			// requestedSize keeps the TLS id, not the internal one.
			requestedSize = tlsCurveId;
		}
	}


	/**
	 * Returns the TLS curve id of the peer key's curve.
	 * @return The TLS curve id. If unknown, throws exception.
	 **/
	public int getTlsCurveId () { return EcdhKeyExchange.toTlsCurveId(publicKey3.curveId); }


	/**
	 * Converts an internal curve id into a TLS curve id.
	 * @param curveId Internal curve id.
	 * @return TLS curve id.
	 **/
	public static int toTlsCurveId (int curveId)
	{
		switch (curveId)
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

			default:
				// Any internal id not listed here has no TLS equivalent.
				throw new ProtocolException("Unknown ECC curve id.");
		}
	}


	/**
	 * Converts a TLS curve id into an internal curve id.
	 * @param tlsCurveId TLS curve id.
	 * @return Internal curve id.
	 **/
	public static int fromTlsCurveId (int tlsCurveId)
	{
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
			// Both 65281 and 65282 map to 80, so converting 65282 back yields 65281.
			case 65282:
				return 80;

			default:
				throw new ProtocolException("Unknown TLS ECC curve id.");
		}
	}
}
