package GardeZa;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesCbc {

	/**
	 * DESede in CBC mode with PKCS5 padding; the IV must be 8 bytes, and the output grows to the
	 * next multiple of 8.
	 */
	public static byte[] encrypt(byte[] data, byte[] key, byte[] keyIv) throws Exception {
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");

		Cipher desCipher;

		// Create the cipher
		desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

		// Initialize the cipher for encryption
		desCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(keyIv));

		// Encrypt the data
		return desCipher.doFinal(data);
	}
}
