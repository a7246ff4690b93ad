/*
 * Encrypts and decrypts whole byte arrays with the JCA RC4 cipher, building a fresh key spec and
 * Cipher on every call. RC4 is a stream cipher, so both directions XOR the same keystream and the
 * output is as long as the input.
 */
package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Function will encrypt and decrypt using RC4
 * 
 */
public class Rc4Cipher4
{
	public static byte[] encrypt(byte[] src, byte[] key) throws Exception
	{
		SecretKeySpec sks = new SecretKeySpec(key, "RC4");
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		return cipher.doFinal(src);
	}

	public static byte[] decrypt(byte[] src, byte[] key) throws Exception
	{
		SecretKeySpec sks = new SecretKeySpec(key, "RC4");
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.DECRYPT_MODE, sks);
		return cipher.doFinal(src);
	}
}
