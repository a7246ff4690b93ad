/*
 * HMAC over SHA512; the no-argument constructor passes a null key.
 */
package LanneTro;

public class HmacSha512 extends Hmac {
   public HmacSha512() throws CryptoException3 {
      this(null);
   }

   public HmacSha512(byte[] key) throws CryptoException3 {
      super("SHA512", key);
   }
}
