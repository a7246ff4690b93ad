package GardeZa;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 on 64-bit blocks. The key table keeps the key bytes, one per entry; each block runs through
 * the JDK's RC2 in ECB mode without padding, with the effective key bits equal to the key length.
 */
class IntKeyCipherCore
{
	/** Keeps the key bytes, one per entry of the returned table. */
	static int[] expandKey(byte[] key)
	{
		int[] table = new int[key.length];
		for (int i = 0; i < key.length; i++)
			table[i] = key[i] & 0xff;
		return table;
	}

	/** Encrypts the first 8 bytes of block in place. */
	static void encryptBlock(byte[] block, int[] keyTable)
	{
		crypt(block, keyTable, Cipher.ENCRYPT_MODE);
	}

	/** Decrypts the first 8 bytes of block in place. */
	static void decryptBlock(byte[] block, int[] keyTable)
	{
		crypt(block, keyTable, Cipher.DECRYPT_MODE);
	}

	private static void crypt(byte[] block, int[] keyTable, int mode)
	{
		byte[] key = new byte[keyTable.length];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) keyTable[i];
		try
		{
			Cipher rc2 = Cipher.getInstance("RC2/ECB/NoPadding");
			rc2.init(mode, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8));
			rc2.doFinal(block, 0, 8, block, 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
