/*
 * Feeds the same input to an MD5 digest and a SHA-1 digest, then yields both results joined as one
 * value. The two digests must exist before any update, and the constructor's call to init creates
 * them.
 */
package LanneTro;

public class CompositeMac extends Digest2
{
   private Digest2 primary;
   private Digest2 secondary;

   public CompositeMac()
   {
      // 288 bits is 36 bytes: the 16-byte MD5 result followed by the 20-byte SHA-1 result.
      hashSize = 288;

      try
      {
         init();
      }
      catch ( Exception ex ) {}
   }

   @Override
   protected void updateBlock( byte[] input, int offset, int len )
   throws CryptoException3
   {
      if (input == null)
      {
         throw new NullParameterException3("data");
      }
      
      // Both digests get the same range in the same order, so each one covers the whole message.
      primary.transformBlock( input, offset, len, input, offset );
      secondary.transformBlock( input, offset, len, input, offset );
   }

   @Override
   protected byte[] doFinal()
   throws CryptoException3
   {
      byte[] empty = new byte[0], aa, aa2;

      primary.transformFinalBlock( empty, 0, empty.length );
      secondary.transformFinalBlock( empty, 0, empty.length );

      aa = CryptoUtil.getHash( primary );
      aa2 = CryptoUtil.getHash( secondary );

      // the result is both hashes one after the other
      hashValue = new byte[hashSize / 8];
      System.arraycopy( aa, 0, hashValue, 0, aa.length );
      System.arraycopy( aa2, 0, hashValue, aa.length,aa2.length );


      return hashValue;
   }

   @Override
   public void init() 
   throws CryptoException3
   {
      primary = new Md5Digest();
      // init builds fresh digests, so calling it again starts both over.
      secondary = Digest2.createDigest("SHA1");
   }
}
