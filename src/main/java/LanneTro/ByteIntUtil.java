package LanneTro;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES over a block held as two little-endian 32-bit words. The key schedule holds the
 * 8 key bytes in its first two words; the JDK's DES cipher derives the round keys from them.
 */
class ByteIntUtil
{
	/** Puts the 8 key bytes at offset into the schedule. */
	public static void toKeySchedule(byte[] key, int offset, int[] schedule)
	{
		schedule[0] = (int) ByteUtils.getLong(key, offset, 4);
		schedule[1] = (int) ByteUtils.getLong(key, offset + 4, 4);
	}

	public static void desEncrypt(int[] block, int[] schedule)
	{
		crypt(block, schedule, Cipher.ENCRYPT_MODE);
	}

	public static void desDecrypt(int[] block, int[] schedule)
	{
		crypt(block, schedule, Cipher.DECRYPT_MODE);
	}

	private static void crypt(int[] block, int[] schedule, int mode)
	{
		byte[] key = new byte[8];
		ByteUtils.putLong(schedule[0], key, 0, 4);
		ByteUtils.putLong(schedule[1], key, 4, 4);
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++)
			data[i] = (byte) (block[i / 4] >>> (8 * (i % 4)));
		try
		{
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(mode, new SecretKeySpec(key, "DES"));
			data = des.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		for (int w = 0; w < 2; w++)
			block[w] = (data[w * 4] & 0xFF) | ((data[w * 4 + 1] & 0xFF) << 8) | ((data[w * 4 + 2] & 0xFF) << 16) | ((data[w * 4 + 3] & 0xFF) << 24);
	}
}
