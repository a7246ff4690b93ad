package LanneTro;

/**
 * SHA-512 digest; with a key it is used as an HMAC.
 */
public class Sha512Mac extends DigestBase2 {

   public Sha512Mac() throws CipherException{
      // A null key gives a plain digest.
      this(null);
   };

   public Sha512Mac(byte[] key) throws CipherException {
      super("SHA512", key);
   }
}
