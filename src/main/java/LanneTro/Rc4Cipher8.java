package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4加密
 *
 */
public class Rc4Cipher8 {

	/**
	 * 进行rc4加密
	 * 
	 * @param data 待加密数据
	 * @param keyBuf 密钥
	 * @return 密文
	 */
	public static byte[] encrypt(byte[] data, byte[] keyBuf) throws Exception {
		// RC4 is a stream cipher, so the output is as long as the input. Each call starts a fresh
		// cipher from the key.
		SecretKeySpec k = new SecretKeySpec(keyBuf, "RC4");
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.ENCRYPT_MODE, k);
		byte[] cipherBuf = cipher.doFinal(data);
		return cipherBuf;
	}

	/**
	 * 进行rc4解密
	 * 
	 * @param data 待解密数据
	 * @param keyBuf 密钥
	 * @return 原文
	 */
	public static byte[] decrypt(byte[] data, byte[] keyBuf) throws Exception {
		SecretKeySpec k = new SecretKeySpec(keyBuf, "RC4");
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.DECRYPT_MODE, k);
		byte[] clearBytes = cipher.doFinal(data);
		return clearBytes;
	}
}
