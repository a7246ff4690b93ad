package GardeZa;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One DES pass over a 64-bit block. The key schedule array keeps the 8 key bytes in its first two
 * words as little-endian 32-bit words; a block in words is held the same way. Each pass runs
 * through the JDK's DES in ECB mode without padding.
 */
class IntKeyCipher
{
	/** Keeps the 8 key bytes at offset in the first two words of the schedule. */
	static void expandKey(byte[] key, int offset, int[] schedule)
	{
		for (int j = 0; j < 2; ++j)
		{
			int n = offset + j * 4;
			schedule[j] = (0xff & key[n]) | (0xff & key[n + 1]) << 8 | (0xff & key[n + 2]) << 16 | (0xff & key[n + 3]) << 24;
		}
	}

	static void encrypt(int[] words, int[] schedule)
	{
		crypt(words, schedule, Cipher.ENCRYPT_MODE);
	}

	static void decrypt(int[] words, int[] schedule)
	{
		crypt(words, schedule, Cipher.DECRYPT_MODE);
	}

	/**
	 * The inverse pass (DES decryption) of the first 8 bytes of block, in place: the decrypting
	 * stream calls it under this name for its block modes (1, 2 and 5).
	 */
	static void encryptBlock(byte[] block, int[] schedule)
	{
		cryptBytes(block, schedule, Cipher.DECRYPT_MODE);
	}

	/**
	 * The forward pass (DES encryption) of the first 8 bytes of block, in place: the decrypting
	 * stream calls it under this name for its feedback modes (3 and 4), whose keystream comes
	 * from the forward pass.
	 */
	static void decryptBlock(byte[] block, int[] schedule)
	{
		cryptBytes(block, schedule, Cipher.ENCRYPT_MODE);
	}

	/**
	 * The one-way pass of the encrypting stream, in every mode: the forward pass, decryptBlock.
	 */
	static void process(byte[] block, int[] schedule) { decryptBlock(block, schedule); }

	private static void crypt(int[] words, int[] schedule, int mode)
	{
		byte[] block = toBytes(words);
		cryptBytes(block, schedule, mode);
		expandKey(block, 0, words);
	}

	private static void cryptBytes(byte[] block, int[] schedule, int mode)
	{
		try
		{
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(mode, new SecretKeySpec(toBytes(schedule), "DES"));
			des.doFinal(block, 0, 8, block, 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static byte[] toBytes(int[] words)
	{
		byte[] b = new byte[8];
		for (int j = 0; j < 2; ++j)
		{
			b[j * 4] = (byte) words[j];
			b[j * 4 + 1] = (byte) (words[j] >>> 8);
			b[j * 4 + 2] = (byte) (words[j] >>> 16);
			b[j * 4 + 3] = (byte) (words[j] >>> 24);
		}
		return b;
	}
}
