package GardeZa;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pseudo-random functions of SSL 3.0 and TLS: they expand a secret and a seed (for TLS the
 * label followed by the seed) to the number of bytes asked for.
 */
class PrfFunctions
{
	/**
	 * SSL 3.0: blocks of MD5(secret + SHA1(salt + secret + seed)), where the salt of block i is
	 * the letter 'A' + i repeated i + 1 times.
	 */
	public static byte[] ssl3Prf(byte[] secret, byte[] seed, int length) throws GeneralSecurityException
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] result = new byte[length];
		int pos = 0;
		for (int i = 0; pos < length; i++)
		{
			byte[] salt = new byte[i + 1];
			for (int j = 0; j < salt.length; j++)
				salt[j] = (byte) ('A' + i);
			sha1.update(salt);
			sha1.update(secret);
			sha1.update(seed);
			md5.update(secret);
			md5.update(sha1.digest());
			byte[] block = md5.digest();
			int count = Math.min(block.length, length - pos);
			System.arraycopy(block, 0, result, pos, count);
			pos += count;
		}
		return result;
	}

	public static byte[] ssl3(byte[] secret, byte[] seed, int length) throws GeneralSecurityException { return ssl3Prf(secret, seed, length); }

	/** TLS 1.2 with SHA-256: P_SHA256(secret, seed). */
	public static byte[] prfSha256(byte[] secret, byte[] seed, int length) throws GeneralSecurityException
	{
		return expand("HmacSHA256", secret, seed, length);
	}

	public static byte[] sha256(byte[] secret, byte[] seed, int length) throws GeneralSecurityException { return prfSha256(secret, seed, length); }

	/** TLS 1.2 with SHA-384: P_SHA384(secret, seed). */
	public static byte[] prfSha384(byte[] secret, byte[] seed, int length) throws GeneralSecurityException
	{
		return expand("HmacSHA384", secret, seed, length);
	}

	public static byte[] sha384(byte[] secret, byte[] seed, int length) throws GeneralSecurityException { return prfSha384(secret, seed, length); }

	/**
	 * TLS 1.0 and 1.1: P_MD5 over the first half of the secret XOR P_SHA1 over the second half;
	 * with an odd length the middle byte belongs to both halves.
	 */
	public static byte[] prfMd5Sha1(byte[] secret, byte[] seed, int length) throws GeneralSecurityException
	{
		int half = (secret.length + 1) / 2;
		byte[] first = new byte[half];
		byte[] second = new byte[half];
		System.arraycopy(secret, 0, first, 0, half);
		System.arraycopy(secret, secret.length - half, second, 0, half);
		byte[] result = expand("HmacMD5", first, seed, length);
		byte[] sha = expand("HmacSHA1", second, seed, length);
		for (int i = 0; i < length; i++)
			result[i] = (byte) (result[i] ^ sha[i]);
		return result;
	}

	public static byte[] md5Sha1(byte[] secret, byte[] seed, int length) throws GeneralSecurityException { return prfMd5Sha1(secret, seed, length); }

	/** P_hash: HMAC(secret, A(i) + seed) for A(0) = seed, A(i) = HMAC(secret, A(i-1)). */
	private static byte[] expand(String algorithm, byte[] secret, byte[] seed, int length) throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance(algorithm);
		// An empty secret is a valid HMAC key, but SecretKeySpec refuses it; HMAC pads a key to
		// the block size with zeros, so one zero byte gives the same key.
		mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
		byte[] result = new byte[length];
		byte[] a = seed;
		int pos = 0;
		while (pos < length)
		{
			a = mac.doFinal(a);
			mac.update(a);
			mac.update(seed);
			byte[] block = mac.doFinal();
			int count = Math.min(block.length, length - pos);
			System.arraycopy(block, 0, result, pos, count);
			pos += count;
		}
		return result;
	}
}
