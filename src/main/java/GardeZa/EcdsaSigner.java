package GardeZa;

/**
 * ECDSA signing and verification of input data with an EC key (EccParameters) on the curves
 * P-256, P-384 and P-521 (curves 0, 1 and 2). The input is hashed with the hash of
 * CodecUtil2.hashAlgorithmName (2 SHA256, 3 SHA384, 4 SHA512) unless it is marked as already
 * hashed. The signature is r and s side by side at the length of the curve, as JWS takes it. The
 * signing itself is the engine's ECDSA (CurveRegistry, set up as DefaultCryptoProvider does).
 */
class EcdsaSigner
{
	private int curve = 0;
	private int hashAlgorithm = 2;
	private boolean hashedInput = false;
	private EccParameters signingKey = null;
	private EccParameters verifyingKey = null;
	private byte[] inputData = new byte[0];
	private byte[] signature = new byte[0];

	/** The arguments are the owner and the lock the components take; neither is used here. */
	public EcdsaSigner(Object owner, Object lock)
	{
	}

	public void setCurve(int value) { this.curve = value; }

	public void setHashAlgorithm(int value) { this.hashAlgorithm = value; }

	/** True when the input is already the digest of the data to sign or verify. */
	public void setHashedInput(boolean value) { this.hashedInput = value; }

	public void setSigningKey(EccParameters key) { this.signingKey = key; }

	public void setVerifyingKey(EccParameters key) { this.verifyingKey = key; }

	public void setInputData(byte[] value) { this.inputData = value == null ? new byte[0] : value; }

	public void setSignature(byte[] value) { this.signature = value == null ? new byte[0] : value; }

	public byte[] getSignature() { return signature.clone(); }

	/** Signs the input data with the private part of the signing key. */
	public void sign()
	{
		if (signingKey == null || signingKey.lacksPrivateKey())
			throw new CodedException2(110, "Missing or invalid private key.");
		try
		{
			signature = engineFor(signingKey).signDigest(digest());
		}
		catch (CryptoException3 e)
		{
			throw new CodedException2(206, "Error signing: " + e.getMessage());
		}
	}

	/** True when the signature is a valid signature of the input data by the verifying key. */
	public boolean verify()
	{
		if (verifyingKey == null || verifyingKey.isEmptyParameters())
			throw new CodedException2(110, "Missing or invalid public key.");
		try
		{
			return engineFor(verifyingKey).verifyDigest(digest(), signature);
		}
		catch (CryptoException3 e)
		{
			throw new CodedException2(206, "Error verifying: " + e.getMessage());
		}
	}

	private CurveRegistry engineFor(EccParameters key) throws CryptoException3
	{
		EccKeyParams params = new EccKeyParams();
		key.copyTo(params);
		params.curveId = curve;
		CurveRegistry ecdsa = new CurveRegistry();
		ecdsa.setLegacyMode(false);
		ecdsa.importKey(params);
		return ecdsa;
	}

	private String hashName()
	{
		if (hashAlgorithm < 2 || hashAlgorithm > 4)
			throw new CodedException2(206, "Unsupported hash algorithm.");
		return CodecUtil2.hashAlgorithmName(hashAlgorithm);
	}

	private byte[] digest() throws CryptoException3
	{
		return hashedInput ? inputData : CryptoUtils3.createMac(hashName()).compute(inputData);
	}
}
