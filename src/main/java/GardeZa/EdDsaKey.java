package GardeZa;

import java.security.KeyFactory;

/**
 * Holds EdDSA public and private key information.
 * At least one of the private and public keys must be present.
 */
class EdDsaKey extends BaseFunction
{
/**
 * The curve parameters of the key.
 */
protected EdDSAParameterSpec curveParams = null;

/**
 * Creates the instance.
 */
public EdDsaKey()
{
}

public EdDsaKey(int publicAccessBits, byte[] publicData, byte[] privateData, String digest, String provider)
{
	initialize(publicAccessBits, publicData, privateData, digest, provider);
}

@Override
public int getVariant()
{
  if (this.publicKey != null)
  {
  	return ((EdPublicKey3)this.publicKey).getKeyLength();
  }
  else if (this.privateKey != null)
  {
  	return ((KeyWithDigest)this.privateKey).getKeyLength();
  }
  
  return 0;
}

public void initialize(int publicAccessBits, byte[] publicData, byte[] privateData, String digest, String provider)
{
  // At least one key part must be given.
  if (privateData == null && publicData == null)
  {
    throw new ProtocolException("EdDsa key data contained no public or private values.");
  }

  // Key type 4 marks an EdDSA key, in keySize and in keyType.
  this.keySize = 4;
  this.keyType = 4;

	this.curveParams = new EdDSAParameterSpec(publicAccessBits);

	try
  {
		// Do we have a provider?
		if (!StringUtil4.isEmpty(provider))
		{
      // With a named provider its key factory is used; otherwise the local key classes are built
      // directly.
      KeyFactory kf = createKeyFactory("EdDSA", provider);
	
	    if (publicData != null)
	    {
	      this.publicKey = kf.generatePublic(new KeyMaterialSpec3(publicData, this.curveParams));
	    }
	    if (privateData != null)
	    {
	      this.privateKey = kf.generatePrivate(new KeyMaterialSpec(privateData, this.curveParams));
	    }
		}
		else
		{
	    if (publicData != null)
	    {
	      this.publicKey = new EdPublicKey3(publicData, this.curveParams);
	    }
	    if (privateData != null)
	    {
	      this.privateKey = new KeyWithDigest(privateData, publicData, digest, this.curveParams);
	    }
		}
	}
	catch (Exception ce)
	{
    // Every failure is turned into the same ProtocolException, and its cause is not kept.
    throw new ProtocolException(
			280, "Could not validate EdDSA key data.");
	}
}
}
