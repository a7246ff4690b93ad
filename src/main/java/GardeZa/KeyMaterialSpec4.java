package GardeZa;

import java.security.spec.KeySpec;

/**
 * Key specification that holds an encoded key byte array together with its EdDSA parameter set.
 */
class KeyMaterialSpec4 implements KeySpec
{
	private EdDSAParameterSpec2 parameters;
	private byte[] keyBytes;
	
	public KeyMaterialSpec4(byte[] encoding, EdDSAParameterSpec2 parameters)
	{
		this.parameters = parameters;
		this.keyBytes = encoding;
	}
}
