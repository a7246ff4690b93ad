/*
 * Holds an EdDSA seed, the public key bytes, an algorithm name and curve parameters, and builds an
 * SSH-style key blob from them. getEncoded writes the type string, which is ssh-ed25519 when the
 * curve code is 3 and ssh-ed448 otherwise. It then passes the public key, and then the seed joined
 * with the public key, to writeLengthPrefixed.
 */
package GardeZa;

class EdPublicKey2 extends EdDsaPrivateKey2 
{
	private byte[] seed;
	private byte[] publicKey;
	private String algorithmName;
	private EdDSAParameterSpec2 keyParams;
	

	public EdPublicKey2(byte[] seed, byte[] publicKey, String algorithmName, EdDSAParameterSpec2 keyParams)
	{
		this.keyParams = keyParams;
		this.seed = seed;
		this.publicKey = publicKey;
		this.algorithmName = algorithmName;
	}
	
	public int size()
	{
		return seed == null ? 0 : seed.length;
	}
	
	public byte[] getEncoded()
	{
		Context3 buffer = new Context3();
		buffer.writeString(this.keyParams.getCurve() == 3 ? "ssh-ed25519" : "ssh-ed448"); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.writeLengthPrefixed(publicKey);
		// The seed comes first and the public key after it; a 32-byte seed and a 32-byte key give
		// a 64-byte array.
		byte[] all = new byte[seed.length + publicKey.length];
		System.arraycopy(seed, 0, all, 0, seed.length);
		System.arraycopy(publicKey, 0, all, seed.length, publicKey.length);
		buffer.writeLengthPrefixed(all);
		return buffer.toArray();
	}
	
	
	

	
	@Override
	public byte[] getRawKey()
	{
		return seed;
	}

	
	@Override
	public EdDSAParameterSpec2 getCurve()
	{
		return keyParams;
	}

	
	public String getAlgorithm2() 
	{
		return algorithmName;
	}

}
