package LanneTro;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEde 
{


   /** Encrypts the specified clear text with the specified key and vector using the DES_EDE algorithm.
     * @param clearBytes    The text to be encrypted.
     * @param keyBytes   The key for encrypting the text.
     * @param ivBytes    The vector for encrypting the text.
     * @returns The encrypted text.
     */
	public static byte[] encrypt(byte[] clearBytes, byte[] keyBytes,byte[] ivBytes) throws Exception 
{
// wrap key data in Key/IV specs to pass to cipher
SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");
// PKCS5 padding rounds the output up to the next multiple of 8 bytes, so a 16-byte input gives 24
// bytes. CBC needs an 8-byte IV.
Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
cipher.init( Cipher.ENCRYPT_MODE, key,new IvParameterSpec(ivBytes) );

return cipher.doFinal(clearBytes);
}

}
