package LanneTro;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pseudo-random functions of SSL 3.0 and TLS that expand a secret and a seed (with the label
 * in front) into key material of the requested size.
 */
class Hkdf
{
    /**
     * The TLS 1.0 and 1.1 function, used when no hash is chosen.
     */
    static byte[] deriveKey(byte[] secret, byte[] seed, int size) throws ProcessingException
    {
        return deriveMd5Sha1(secret, seed, size);
    }

    /**
     * SSL 3.0: block i is MD5(secret + SHA-1(i letters + secret + seed)) with the letters "A",
     * "BB", "CCC" and so on.
     */
    static byte[] deriveSsl3(byte[] secret, byte[] seed, int size) throws ProcessingException
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] result = new byte[size];
            for (int pos = 0, i = 1; pos < size; i++)
            {
                for (int n = 0; n < i; n++)
                    sha1.update((byte) ('A' + i - 1));
                sha1.update(secret);
                sha1.update(seed);
                md5.update(secret);
                byte[] block = md5.digest(sha1.digest());
                int count = Math.min(block.length, size - pos);
                System.arraycopy(block, 0, result, pos, count);
                pos += count;
            }
            return result;
        }
        catch (Exception e)
        {
            throw new ProcessingException(e.getMessage());
        }
    }

    /**
     * TLS 1.2 with SHA-256.
     */
    static byte[] deriveSha256(byte[] secret, byte[] seed, int size) throws ProcessingException
    {
        return expand("HmacSHA256", secret, seed, size);
    }

    /**
     * TLS 1.2 with SHA-384.
     */
    static byte[] deriveSha384(byte[] secret, byte[] seed, int size) throws ProcessingException
    {
        return expand("HmacSHA384", secret, seed, size);
    }

    /**
     * TLS 1.0 and 1.1: the first half of the secret through HMAC-MD5 XOR the second half through
     * HMAC-SHA1; for an odd length the halves share the middle byte.
     */
    static byte[] deriveMd5Sha1(byte[] secret, byte[] seed, int size) throws ProcessingException
    {
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);
        byte[] result = expand("HmacMD5", s1, seed, size);
        byte[] other = expand("HmacSHA1", s2, seed, size);
        for (int i = 0; i < size; i++)
            result[i] ^= other[i];
        return result;
    }

    /**
     * P_hash: A(0) is the seed, A(i) = HMAC(secret, A(i-1)), and the output is HMAC(secret, A(i)
     * + seed) for i = 1, 2, ... cut to the size.
     */
    private static byte[] expand(String algorithm, byte[] secret, byte[] seed, int size) throws ProcessingException
    {
        try
        {
            Mac mac = Mac.getInstance(algorithm);
            // An empty secret is allowed by TLS but not by SecretKeySpec, which gets one zero byte
            // instead; HMAC pads the key with zeros, so the result is the same.
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
            byte[] result = new byte[size];
            byte[] a = seed;
            for (int pos = 0; pos < size;)
            {
                a = mac.doFinal(a);
                mac.update(a);
                byte[] block = mac.doFinal(seed);
                int count = Math.min(block.length, size - pos);
                System.arraycopy(block, 0, result, pos, count);
                pos += count;
            }
            return result;
        }
        catch (Exception e)
        {
            throw new ProcessingException(e.getMessage());
        }
    }
}
