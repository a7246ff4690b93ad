package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEncryption {
   /*
    * Encrypt data with 3DES in CBC mode with PKCS5 padding
    * @param unencryptedByteArray The data to encrypt
    * @param keyData The key data
    * @param iv The IV data
    *
    * @return Encrypted data
    */
    public static byte[] encrypt3Des(byte[] unencryptedByteArray, byte[] keyData, byte[] iv) throws Exception {
       
        // DESede with CBC and PKCS5 padding; the IV must be 8 bytes and the key the length DESede
        // accepts, or init throws.
        SecretKeySpec key = new SecretKeySpec(keyData, "DESede");
        String transformin = "DESede/CBC/PKCS5Padding";
        Cipher cipher = Cipher.getInstance(transformin);
        
        cipher.init(Cipher.ENCRYPT_MODE, key,  new IvParameterSpec(iv));
        // The output is padded to a multiple of 8 bytes, for example 10 bytes in give 16 out.
        byte[] encryptedData = cipher.doFinal(unencryptedByteArray);

        return encryptedData;
    }
    
}
