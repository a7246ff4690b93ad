package LanneTro;

/**
 * Exception of the block cipher specs (key size, block size, IV and key
 * checks); a ProcessingException, the exception type of the providers
 * that create these specs.
 */
public class CryptoException5 extends ProcessingException {
   public CryptoException5(String message) {
      super(message);
   }
}
