/*
 * Runs RC4 through the JCE provider over a whole buffer in one call. A new Cipher is made for each
 * call, so no keystream carries over between calls, and for RC4 decryption produces the same
 * output as encryption.
 */
package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher6
{
    public static byte[] encrypt(byte[] buffer, byte[] key) throws Exception
    {
        SecretKeySpec sks = new SecretKeySpec(key, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        return cipher.doFinal(buffer);
    }

    public static byte[] decrypt(byte[] buffer, byte[] key) throws Exception
    {
        SecretKeySpec sks = new SecretKeySpec(key, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        return cipher.doFinal(buffer);
    }
}
