package GardeZa;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish on one 8-byte block, in place. expandKey keeps the key itself in the state arrays: its
 * length in bytes in the first entry of the P array and its bytes, as big-endian words, at the
 * start of the first S-box. Each block then runs through the JDK's Blowfish in ECB mode without
 * padding.
 */
class TableCipher
{
	static void expandKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3)
	{
		p[0] = key.length;
		for (int i = 0; i < key.length; i++)
			s0[i >>> 2] |= (key[i] & 0xff) << (24 - 8 * (i & 3));
	}

	/**
	 * The inverse pass (Blowfish decryption): the decrypting streams call it under this name for
	 * their block modes (1, 2 and 5).
	 */
	static void encryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3)
	{
		crypt(Cipher.DECRYPT_MODE, block, p, s0);
	}

	/**
	 * The forward pass (Blowfish encryption): the decrypting streams call it under this name for
	 * their feedback modes (3 and 4), whose keystream comes from the forward pass.
	 */
	static void decryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3)
	{
		crypt(Cipher.ENCRYPT_MODE, block, p, s0);
	}

	private static void crypt(int opmode, byte[] block, int[] p, int[] s0)
	{
		byte[] key = new byte[p[0]];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (s0[i >>> 2] >>> (24 - 8 * (i & 3)));
		try
		{
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(opmode, new SecretKeySpec(key, "Blowfish"));
			cipher.doFinal(block, 0, 8, block, 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
