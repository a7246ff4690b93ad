/*
 * Static RC4 helpers built on the JCA Cipher. Each call creates a fresh cipher from the key, so
 * every message starts at the beginning of the keystream, and decrypt with the same key reverses
 * encrypt.
 */
package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher2 {
    public static byte[] encrypt(byte[] text, byte[] key) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(text);
        return encrypted;
    }

    public static byte[] decrypt(byte[] encrypted, byte[] key) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] original = cipher.doFinal(encrypted);
        return original;
    }
}
