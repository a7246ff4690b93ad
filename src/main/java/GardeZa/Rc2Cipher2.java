package GardeZa;

import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Rc2Cipher2  
{
  /**
   * Encrypt a block with RC2 in CBC mode.
   * @param data An input data.
   * @param key Encoding key.
   * @param iv Initialization vector.
   * @param keyBits Effective key bits.
   * @return Encoded data.
   */
  public static byte[] rc2Encrypt(
    byte[] data,
    byte[] key,
    byte[] iv,
    int keyBits)
    throws Exception
  {
	// keyBits sets the RC2 effective key bits, independent of the key length, and iv must hold 8
	// bytes. PKCS5 padding always adds 1 to 8 bytes, so 16 bytes in give 24 out.
	SecretKeySpec keySpec = new SecretKeySpec(key, "RC2");
    javax.crypto.Cipher cipher
      = javax.crypto.Cipher.getInstance("RC2/CBC/PKCS5Padding");
    cipher.init(
      javax.crypto.Cipher.ENCRYPT_MODE,
      keySpec,
      new RC2ParameterSpec(keyBits, iv));
    
    return cipher.doFinal(data);
  }
}
