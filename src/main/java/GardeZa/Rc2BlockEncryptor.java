package GardeZa;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 encrypting transform on 8-byte blocks for Rc2Cipher, the counterpart of Rc2BlockEngine,
 * which decrypts: each block runs through the JDK's RC2 in ECB mode without padding, with the
 * effective key bits equal to the key length.
 */
class Rc2BlockEncryptor extends CipherStreamBase
{
	private Cipher cipher;

	Rc2BlockEncryptor(byte[] key, byte[] iv, int mode, int padding) throws CryptoException3
	{
		super(iv, 8, 8, mode, padding);
		try
		{
			cipher = Cipher.getInstance("RC2/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8));
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException3(e.getMessage());
		}
		finished = true;
		closed = true;
	}

	@Override
	protected void nextBlock() throws Exception
	{
		cipher.doFinal(block, 0, 8, block, 0);
	}
}
