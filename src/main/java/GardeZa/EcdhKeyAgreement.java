package GardeZa;

import java.math.BigInteger;

class EcdhKeyAgreement extends KeyExchange
{
	private EccKeyParams	privateKey = null;
	private EccKeyParams	clientPublicKey =  null;


	// encoded public point of the own key
	@Override
	public byte[] encodePublicPoint()
	{
		// Uncompressed encoding of the own key's X and Y, held in its publicX and publicY
		// fields.
		return CurveParams.encodePoint(privateKey.publicX, privateKey.publicY, CurveRegistry.curveFor(privateKey.curveId), false, false); 
	}


	// encoded public point
	@Override
	public byte[] getPublicPoint()
	{
		return encodePublicPoint();
	}


	// no private value
	@Override
	public void setPrivateValue(BigInteger d)
	{
	}


	// no public value
	@Override
	public void setPublicValue(BigInteger d)
	{		
	}


	@Override
	public void clearState()
	{
	}


	@Override
	public void initialize(int keySize) throws CryptoException3  
	{
		// The keySize argument is ignored; the curve comes from the peer key.
		generatePrivateKey();
	}


	@Override
	public byte[] computeSharedSecret() throws CryptoException3 
	{
		// create the shared key from the private key and the peer's public point
		if (privateKey == null)
		{
			throw new CryptoException3("Private key is missing. Should not happen.");
		}

		// Both keys must carry the same internal curve id.
		if (privateKey.curveId != clientPublicKey.curveId)
		{
			throw new CryptoException3("Not on the same curve. Should not happen.");
		}

		return CurveRegistry.computeSharedSecret(privateKey.privateValue, clientPublicKey, false);
	}


	@Override
	public byte[] getSharedSecret() throws CryptoException3
	{
		return computeSharedSecret();
	}


	// generate a key pair on the peer's curve
	public void generatePrivateKey() throws CryptoException3
	{
		//Prepare KeyPairGenerator Parameters
	  	CurveRegistry keyPairGenerator = (CurveRegistry)CryptoUtils3.createKeyPairGenerator("ecdh");

		keyPairGenerator.setCompressed(false);
		// Needs setCurveId or setTlsCurve first; clientPublicKey is null until one of them runs.
		keyPairGenerator.setCurveId(clientPublicKey.curveId);

		// generate the private key
		privateKey = keyPairGenerator.exportKey(true);
	}




	public void setPrivateKey(EccKeyParams privateKey)
	{
		this.privateKey = privateKey;
	}


	// decode an encoded public point
	@Override
	public void decodePublicPoint(byte[] point)
	{
		// trim the first (compression flag) byte
		int len = (point.length - 1) / 2;

		byte[] qx = new byte[len];
		byte[] qy = new byte[len];

		CurveRegistry.decodePoint(point, qx, qy);
		setPublicPoint(qx, qy);
  }


	// embedded public point
	public void setPublicPoint(byte[] qx, byte[] qy)
	{
		// Needs clientPublicKey to exist, so a curve must be set before the point.
		clientPublicKey.publicX = qx;
		clientPublicKey.publicY = qy;
		pointLength = (qx == null) ? 0 : qx.length;  	
	}


	// Curve ID for ECCCurve
	public void setCurveId(int curveId)
	{
		if (this.clientPublicKey == null)
		{
			this.clientPublicKey = new EccKeyParams();
		}

		this.clientPublicKey.curveId = curveId;
  }


  public void setTlsCurve(int curveId, boolean isPrivate)
  {
		// Unknown ids throw BerException; both TLS ids 65281 and 65282 map to 80.
		setCurveId(mapTlsCurveId(curveId));

    if (isPrivate)
      this.tlsCurveId = curveId;
  }

  
	// TLS curve id of the peer's curve
	public int getKeySize()
	{

		return mapCurveId(this.clientPublicKey.curveId);

  }


	// internal curve id to TLS curve id
	public static int mapCurveId(int curve)
	{
		// Inverse of mapTlsCurveId, except internal 80 always gives 65281.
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

			default:
				throw new BerException("Unknown ECC curve id.");
		}
	}

	// TLS curve id to internal curve id
	public static int mapTlsCurveId(int curve)
	{
		switch (curve)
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

			default:
				throw new BerException("Unknown TLS ECC curve id.");
		}
	}

}
