/*
 * Encrypts a byte array with RC2 in CBC mode with PKCS5 padding, using the given key, IV and
 * effective key size in bits.
 */
package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Rc2Cipher3
{

  public static byte[] encryptRc2(byte[] input, byte[] keyBytes, byte[] iv, int keyBits) throws Exception
  {
    SecretKeySpec key = new SecretKeySpec(keyBytes, "RC2");

    Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new RC2ParameterSpec(keyBits, iv));

    return cipher.doFinal(input);
  }
}
