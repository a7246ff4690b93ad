/*
 * Holds an EdDSA key pair made from raw public-key bytes, a private seed, or both. initKey sets
 * key type 4 and a parameter spec from the algorithm id. It then builds the keys with the named
 * provider's "EdDSA" KeyFactory, or, when no provider name is given, wraps the bytes in
 * ComparisonExpr and SshPublicKey. getKeySize reads the public key first, then the seed length,
 * and otherwise returns 0.
 */
package LanneTro;

import java.security.KeyFactory;

class EdDsaKey4 extends AsymmetricKey
{
	protected EdDsaParameterSpec parameters = null;

	public EdDsaKey4()
	{
	}


	public EdDsaKey4(int algorithmId, byte[] publicKey, byte[] seedData, String curveNameOID, String providerName)
	{
		initKey(algorithmId, publicKey, seedData, curveNameOID, providerName);
	}


	public int getKeySize()
	{
		if (publicKey != null)
		{
			return ((ComparisonExpr)publicKey).getKeySize();
		}
		if (privateKey != null)
		{
			return ((SshPublicKey)privateKey).getSeedLength();
		}
		return 0;
	}


	public void initKey(int algorithmId, byte[] publicKey, byte[] seed, String curveNameOID, String factoryName)
	{
		// Either one of seed or public key may be null, but not both.
		if ( null == seed && null  == publicKey)
		{
			throw new SshException("EdDsa key data contained no public or private values.");
		}
		super.keyType = 4;
		this.parameters = new EdDsaParameterSpec(algorithmId);
		try
		{
			if (!ByteUtil.isEmpty(factoryName))
			{
				KeyFactory factory = super.getKeyFactory("EdDSA", factoryName);

				if (publicKey != null)
				{
					this.publicKey = factory.generatePublic(new KeyMaterialSpec(publicKey, this.parameters));
				}
				if (seed != null)
				{
					this.privateKey = factory.generatePrivate(new EdDsaPrivateKeySpec(seed, this.parameters));
				}
			}
			else
			{
				if (publicKey != null)
				{
					this.publicKey = new ComparisonExpr(publicKey, this.parameters);
				}
				if (seed != null)
				{
					this.privateKey = new SshPublicKey(seed, publicKey, curveNameOID, this.parameters);
				}
			}
		}catch(Exception ex)
		 {
			// Any failure while building either key is reported as SshException 280 with a fixed
			// message.
			throw new SshException(280, "Could not validate EdDSA key data."); 
		 }		 

	}



}
