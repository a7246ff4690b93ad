package GardeZa;

/**
 * The DSA signature algorithm as RowSource drives it: key size, key import and export, and signing
 * and verifying of a hash. The key-size accessors report failures unchecked, as CodedException2;
 * the others throw CryptoException.
 */
class DsaEngine
{
	private AsymmetricAlgorithm signer = null;

	/**
	 * The algorithm takes keySize at once; it is the size used when a key is generated.
	 */
	DsaEngine(AsymmetricAlgorithm signer, int keySize)
	{
		this.signer = signer;
		setKeySize(keySize);
	}

	public int getKeySize()
	{
		try
		{
			return BinaryCodec.getKeyBits(signer);
		}
		catch (CryptoException ex)
		{
			throw new CodedException2(ex);
		}
	}

	public void setKeySize(int keySize)
	{
		try
		{
			BinaryCodec.setKeyBits(signer, keySize);
		}
		catch (CryptoException3 ex)
		{
			throw new CodedException2(ex);
		}
	}

	/**
	 * Clears the key, so the next export generates new parameters and a new key pair.
	 */
	public void reset()
	{
		((DsaSignature) signer).reset();
	}

	public void setKey(DsaParams key) throws CryptoException
	{
		try
		{
			((DsaSignature) signer).importKey(key);
		}
		catch (CryptoException3 ex)
		{
			throw toCryptoException(ex);
		}
	}

	/**
	 * The public values are always included.
	 */
	public DsaParams exportKey(boolean includePrivate) throws CryptoException
	{
		return exportKey(includePrivate, true);
	}

	/**
	 * DsaSignature generates parameters and a key pair whenever none are set; it has one
	 * generator, so generateNew selects nothing more here.
	 */
	public DsaParams exportKey(boolean includePrivate, boolean generateNew) throws CryptoException
	{
		try
		{
			return ((DsaSignature) signer).exportKey(includePrivate);
		}
		catch (CryptoException3 ex)
		{
			throw toCryptoException(ex);
		}
	}

	/**
	 * Signs a hash made with hashAlgorithm; signatureFormat 0 gives raw r and s, 1 gives DER.
	 */
	public byte[] sign(byte[] hash, String hashAlgorithm, int signatureFormat) throws CryptoException
	{
		try
		{
			((DsaSignature) signer).setSigFormat(signatureFormat);
			return ((DsaSignature) signer).signHash(hash, hashAlgorithm);
		}
		catch (CryptoException3 ex)
		{
			throw toCryptoException(ex);
		}
	}

	public boolean verify(byte[] hash, String hashAlgorithm, byte[] signature) throws CryptoException
	{
		try
		{
			return ((DsaSignature) signer).verifyHash(hash, hashAlgorithm, signature);
		}
		catch (CryptoException3 ex)
		{
			throw toCryptoException(ex);
		}
	}

	private static CryptoException toCryptoException(CryptoException3 ex)
	{
		if (ex instanceof CryptoException)
			return (CryptoException) ex;
		CryptoException result = new CryptoException(ex.getMessage());
		result.initCause(ex);
		return result;
	}
}
