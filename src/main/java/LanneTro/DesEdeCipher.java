/*
 * Encrypts a byte array with the JCE DESede cipher in CBC mode with PKCS5 padding, using the
 * caller's key and IV bytes; any exception propagates to the caller.
 */
package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEdeCipher {

 public static byte[] encryptDesEde(
            byte[] input, byte[] key, byte[] iv)
            throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }
}
