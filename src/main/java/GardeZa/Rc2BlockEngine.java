package GardeZa;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 on 8-byte blocks for Rc2Cipher; each block runs through the JDK's RC2 in ECB mode without
 * padding, with the effective key bits equal to the key length. The decrypting engine decrypts
 * except in modes 3 and 4, whose keystream is made by encrypting.
 */
class Rc2BlockEngine extends ModeEngine
{
	private Cipher cipher;

	Rc2BlockEngine(byte[] key, byte[] iv, int mode, int padding, boolean decrypting) throws CryptoException3
	{
		super(iv, 8, 8, mode, padding);
		try
		{
			int opmode = decrypting && mode != 3 && mode != 4 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
			cipher = Cipher.getInstance("RC2/ECB/NoPadding");
			cipher.init(opmode, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8));
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException3(e.getMessage());
		}
		finalised = true;
		closed = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		cipher.doFinal(inputBuffer, 0, 8, inputBuffer, 0);
	}
}
