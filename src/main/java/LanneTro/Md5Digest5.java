/*
 * A keyed MD5 hash; the no-argument constructor passes a null key to the parent.
 */
package LanneTro;

public class Md5Digest5 extends Hmac
{
   public Md5Digest5() throws CryptoException3
   {
      this(null);
   }
   public Md5Digest5( byte[] key) throws CryptoException3
   {
      super("MD5", key);
   }
}
