package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The <b>Rc2Cipher</b> class encrypts data with the RC2 cipher in CBC mode.
 */
public class Rc2Cipher5 {

  /**
     * Static method to encrypt with the RC2 cipher, with the given key
     * and initialization vector (iv)
     *
     * @param in Plaintext bytes to be encrypted
     * @param keyData a raw RC2 cipher key
     * @param iv initialization vector bytes used in CBC processing
     * @param effectiveBits the effective key size in bits
     * @return the cipher bytes
     * @throws Exception any cipher Exception
   */
  public static byte[] encrypt(
      byte[] in, byte[] keyData, byte[] iv, int effectiveBits)
      throws Exception {

        // The key length comes from the array as passed, while effectiveBits separately caps the
        // strength the cipher uses.
        SecretKeySpec skey = new SecretKeySpec(keyData, "RC2");

        // PKCS5 padding always adds 1 to 8 bytes, so the output is the input length rounded up to
        // the next multiple of 8.
        Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skey,new RC2ParameterSpec(effectiveBits,iv));
        byte[] enc_data = cipher.doFinal(in);

        return enc_data;
       }
}
