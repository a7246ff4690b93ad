/*
 * Encrypts data with Triple DES in CBC mode with PKCS5 padding through javax.crypto, using the key
 * and IV the caller passes.
 */
package GardeZa;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesCipher extends BlowfishFactory {
    /**
     * Padding always adds between 1 and 8 bytes up to a multiple of 8. So 10 bytes of input give
     * 16 bytes of output, and 16 bytes give 24.
     */
    public static byte[] encrypt3Des(byte[] plain, byte[] key, byte[] iv)
            throws Exception {
        // Create Key
        SecretKeySpec sk = new SecretKeySpec(key, "DESede");

        // Create Cipher Instance
        Cipher cip = Cipher.getInstance("DESede/CBC/PKCS5Padding");

        // For this cipher the IV must be 8 bytes, the DES block size; otherwise init throws.
        IvParameterSpec ips = new IvParameterSpec(iv);

        cip.init(Cipher.ENCRYPT_MODE, sk, ips);

        // finalize and return
        return cip.doFinal(plain);
    }
}
