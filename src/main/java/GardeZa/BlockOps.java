package GardeZa;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block primitive for the 16-byte block ciphers. expandKey keeps the key as big-endian
 * words in each schedule and returns the round count (10, 12 or 14); each block is then run
 * through the JDK's AES in ECB mode without padding, in place.
 */
class BlockOps
{
	private static int readInt(byte[] b, int off)
	{
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	/**
	 * Loads the key into both schedules (the encryption one and the decryption one) and returns
	 * the round count: 10 for a 128-bit key, 12 for 192 and 14 for 256.
	 */
	static int expandKey(byte[] key, int[] encKey, int[] decKey)
	{
		int bits = key.length * 8;
		int rounds = 10;
		switch (bits)
		{
			case 192:
				rounds = 12;
				break;
			case 256:
				rounds = 14;
				break;
			default:
				break;
		}
		for (int p = 0; p < bits >>> 5; p++)
		{
			encKey[p] = readInt(key, p * 4);
			decKey[p] = encKey[p];
		}
		return rounds;
	}

	/**
	 * Rebuilds the key from the schedule: rounds - 6 words (4, 6 or 8).
	 */
	private static SecretKeySpec keyOf(int[] schedule, int rounds)
	{
		byte[] key = new byte[(rounds - 6) * 4];
		for (int p = 0; p < key.length / 4; p++)
		{
			key[p * 4] = (byte) (schedule[p] >>> 24);
			key[p * 4 + 1] = (byte) (schedule[p] >>> 16);
			key[p * 4 + 2] = (byte) (schedule[p] >>> 8);
			key[p * 4 + 3] = (byte) schedule[p];
		}
		return new SecretKeySpec(key, "AES");
	}

	private static void run(int opmode, byte[] block, int[] schedule, int rounds)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(opmode, keyOf(schedule, rounds));
			cipher.doFinal(block, 0, 16, block, 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Encrypts the first 16 bytes of block in place.
	 */
	static void transformBlock(byte[] block, int[] schedule, int rounds)
	{
		run(Cipher.ENCRYPT_MODE, block, schedule, rounds);
	}

	/**
	 * Decrypts the first 16 bytes of block in place.
	 */
	static void inverseTransformBlock(byte[] block, int[] schedule, int rounds)
	{
		run(Cipher.DECRYPT_MODE, block, schedule, rounds);
	}

	static void processBlock(byte[] block, int[] schedule, int rounds) { transformBlock(block, schedule, rounds); }
}
