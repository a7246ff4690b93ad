/*
 * HMAC over SHA-512; the no-argument constructor passes a null key to the keyed one.
 */
package LanneTro;

public class Sha512Mac extends Hmac {

   public Sha512Mac() throws CryptoException3{
      this(null);
   };

   public Sha512Mac(byte[] key) throws CryptoException3 {
      super("SHA512", key);
   }
}
