/*
 * Computes a combined hash: every update feeds the same bytes first to an Md5Digest4 and then to
 * the "SHA1" instance from HashAlgorithm.getInstance, and the result joins both values in one
 * buffer. reset replaces both digests with fresh ones, and the constructor calls it so that update
 * has digests to use.
 */
package LanneTro;

public class CombinedDigest2 extends HashAlgorithm {
   private HashAlgorithm firstDigest;
   private HashAlgorithm secondDigest;

   public CombinedDigest2() {
      this.position = 288;

      try {
         this.reset();
      } catch (Exception e) {
      }

   }

   @Override
   protected void update(byte[] data, int offset, int length) throws ProcessingException {
      if (data == null) {
         throw new NullParameterException("data");
      } else {
         this.firstDigest.processInto(data, offset, length, data, offset);
         this.secondDigest.processInto(data, offset, length, data, offset);
      }
   }

   // The result is the first digest's value followed by the second's.
   @Override
   protected byte[] computeDigest() throws ProcessingException {
      byte[] empty = new byte[0];
      this.firstDigest.process(empty, 0, empty.length);
      this.secondDigest.process(empty, 0, empty.length);
      byte[] first = CryptoUtils.getParamBytes(this.firstDigest);
      byte[] second = CryptoUtils.getParamBytes(this.secondDigest);
      // The buffer holds position / 8 = 288 / 8 = 36 bytes; the two values are copied back to back
      // from index 0, so their lengths must sum to at most 36.
      this.digest = new byte[this.position / 8];
      System.arraycopy(first, 0, this.digest, 0, first.length);
      System.arraycopy(second, 0, this.digest, first.length, second.length);
      return this.digest;
   }

   @Override
   public void reset() throws ProcessingException {
      this.firstDigest = new Md5Digest4();
      this.secondDigest = HashAlgorithm.getInstance("SHA1");
   }
}
