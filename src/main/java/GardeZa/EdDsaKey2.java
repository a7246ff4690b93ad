/*
 * Wraps EdDSA key material for the curve chosen by spec. loadKey builds the public and private
 * keys either through a named provider's key factory or directly from the raw bytes, and
 * getAlgorithmId reports a size from whichever key exists.
 */
package GardeZa;

import java.security.KeyFactory;

/**
 * An adapter for EdDSA keys.
 */
class EdDsaKey2 extends KeyHolder
{
	protected EdDSAParameterSpec2 curve = null;

	public EdDsaKey2()
	{
	}

	public EdDsaKey2(int spec, byte []publicData, byte []privateData, String alg, String provider)
	{
		loadKey(spec, publicData, privateData, alg, provider);
	}

	@Override
	public int getAlgorithmId()
	{
		// The public key takes precedence over the private one, and with neither key loaded the
		// result is zero.
		if(publicKey != null)
		{
			return ((SshEd25519PublicKey)publicKey).keyLength();
		}
		else if(privateKey != null)
		{
			return ((EdPublicKey2)privateKey).size();
		}
		return 0;
	}

	public void loadKey(int spec, byte []publicData, byte []privateData, String alg, String provider)
	{
		KeyFactory eddsaKeyFactory;

		if(privateData == null && publicData == null)
		{
			throw new ApiException("EdDsa key data contained no public or private values.");
		}

		keySize = 4;

		curve = new EdDSAParameterSpec2(spec);
		try
		{
			// A non-empty provider name routes both keys through that provider's EdDSA factory;
			// otherwise they are built directly from the bytes.
			if(!ByteUtils.isEmpty(provider))
			{
				eddsaKeyFactory = getKeyFactory("EdDSA", provider);
				
				if(publicData != null)
				{
					publicKey = eddsaKeyFactory.generatePublic(new KeyMaterialSpec4(publicData, curve));
				}
				if(privateData != null)
				{
					this.privateKey = eddsaKeyFactory.generatePrivate(new KeyMaterialSpec2(privateData, curve));
				}
			}
			else
			{
				if(publicData != null)
				{
					publicKey = new SshEd25519PublicKey(publicData, curve);
				}
				if(privateData != null)
				{
					this.privateKey = new EdPublicKey2(privateData, publicData, alg, curve);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while building either key surfaces as this single error, so the
			// underlying cause is not passed on.
			throw new ApiException(280, "Could not validate EdDSA key data.");
		}
	}
}
