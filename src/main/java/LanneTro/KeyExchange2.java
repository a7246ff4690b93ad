package LanneTro;

import java.math.BigInteger;

/**
 * TLS key exchange: elliptic-curve (EcdhKeyExchange2) or finite-field Diffie-Hellman over one of
 * the DiffieHellman groups. curveId holds the TLS named group the exchange was created for.
 */
abstract class KeyExchange2
{
	protected int publicKeyLength = 0;

	protected int curveId = 0;

	public abstract byte[] getPublicKeyBytes();

	public byte[] getPublicKey() { return getPublicKeyBytes(); }

	public abstract byte[] getEncodedKeyExchange();

	public abstract void setPrime(BigInteger value);

	public abstract void setGenerator(BigInteger value);

	public abstract void reset();

	public abstract void generateKeys(int keySize)
			throws CryptoException3;

	// Generates a key pair of the size the exchange was set up with.
	public abstract void generateKeyPair()
			throws CryptoException3;

	public abstract byte[] computeSharedSecret()
			throws CryptoException3;

	public abstract byte[] computePremaster()
			throws CryptoException3;

	public abstract void setPeerPublicKey(byte[] encoded);

	public void setPrime(byte[] value)
	{
		setPrime(new BigInteger(+1, value));
	}

	public void setGenerator(byte[] value)
	{
		setGenerator(new BigInteger(+1, value));
	}

	public int getGroupId()
	{
		return this.curveId;
	}

	// The value sent in a TLS 1.3 key_share entry.
	public byte[] getKeyShare()
	{
		return getEncodedKeyExchange();
	}

	// The TLS 1.2 pre-master secret.
	public byte[] getSharedSecret()
			throws CryptoException3
	{
		return computePremaster();
	}

	// The shared secret that enters the TLS 1.3 key schedule.
	public byte[] getTls13Secret()
			throws CryptoException3
	{
		return computeSharedSecret();
	}

	public static KeyExchange2 createEcdh()
	{
		return new EcdhKeyExchange2();
	}

	public static KeyExchange2 createServerDh()
	{
		return new FiniteField(DiffieHellman.createResponder());
	}

	public static KeyExchange2 createClientDh()
	{
		return new FiniteField(DiffieHellman.createInitiator());
	}

	// The finite-field group members below are those of a Diffie-Hellman exchange
	// (createServerDh/createClientDh); an ECDH exchange has no group.
	protected DiffieHellman group = null;

	public void initDh(boolean useTestVector, int groupId, boolean isFFDHE)
	{
		this.curveId = groupId;
		this.group.initGroup(useTestVector, groupId, isFFDHE);
	}

	public byte[] getPrime()
	{
		return this.group.getPrime();
	}

	public byte[] getGenerator()
	{
		return this.group.getGenerator();
	}

	static class FiniteField
			extends KeyExchange2
	{
		FiniteField(DiffieHellman dh)
		{
			this.group = dh;
		}

		@Override
		public byte[] getPublicKeyBytes()
		{
			return this.group.getPublicKey();
		}

		@Override
		public byte[] getEncodedKeyExchange()
		{
			return this.group.getPaddedPublicKey();
		}

		@Override
		public void setPrime(BigInteger value)
		{
			setPrime(BigIntegerUtils.stripLeadingZero(value.toByteArray()));
		}

		@Override
		public void setPrime(byte[] value)
		{
			this.group.setPrime(value);
		}

		@Override
		public void setGenerator(BigInteger value)
		{
			this.group.setGenerator(value.toByteArray());
		}

		@Override
		public void reset()
		{
			this.group.regeneratePrivateKey();
		}

		@Override
		public void generateKeys(int keySize)
		{
			this.group.generatePrivateKey(keySize);
		}

		@Override
		public void generateKeyPair()
		{
			this.group.regeneratePrivateKey();
		}

		@Override
		public byte[] computeSharedSecret()
		{
			this.group.computeSharedSecret();
			return this.group.getSharedSecret();
		}

		@Override
		public byte[] computePremaster()
		{
			return this.group.getSharedSecret();
		}

		@Override
		public void setPeerPublicKey(byte[] encoded)
		{
			this.publicKeyLength = encoded.length;
			this.group.setPeerPublicKeyBytes(encoded);
		}

		@Override
		public byte[] getTls13Secret()
		{
			return this.group.getPaddedSharedSecret();
		}
	}
}
