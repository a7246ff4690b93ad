package LanneTro;

/**
 * Key parameters fixed to a 128-bit key, 64-bit block, 64-bit IV and 64-bit MAC.
 */
public class AbstractEcKey extends KeyParamsBase {

   private int macBits = 0;

   /**
    * Stays 0 unless setTagBits is called.
    */
   private int tagBits = 0;

   /**
    *  Constructor for the AbstractEcKey object
    */
   public AbstractEcKey() {

      super ();

      legalKeySizes = new KeySizeRange2[] { new KeySizeRange2 (128, 128, 0) };

      legalBlockSizes = new KeySizeRange2[] { new KeySizeRange2 (64, 64, 0) };

      macBits = 64;

      blockBits = 64;
      ivBits = 64;

      keyBits = 128;

      // Mode and padding are stored as raw integers whose meaning is set by the engines that
      // receive them.
      mode = 1;
      padding = 1;
   }

   /**
    *  Sets a random key of the configured key size.
    *
    * @exception  CipherException  If the key cannot be set
    */
   @Override
   public void generateKey() throws CipherException {

      // A key length in bits divided by 8 gives bytes, so 128 bits becomes 16 random bytes.
      setKey(CryptoUtils3.randomBytes(keyBits / 8));
   }

   /**
    *  Sets a random IV of the configured IV size.
    *
    * @exception  CipherException  If the IV cannot be set
    */
   @Override
   public void generateIv() throws CipherException {

      setIv(CryptoUtils3.randomBytes(ivBits / 8));
   }

   /**
    *  Sets the macBits attribute of the AbstractEcKey object
    *
    * @param  value  The new macBits value
    */
   public void setMacBits(int value) {

      macBits = value;
   }

   /**
    *  Sets the tagBits attribute of the AbstractEcKey object
    *
    * @param  value  The new tagBits value
    */
   public void setTagBits(int value) {

      tagBits = value;
   }

   @Override
   public BlockTransform4 createEncryptor(byte[] value, byte[] authenticationData) throws CipherException {

      // Encryption and decryption use different engine classes that share the same parameters.
      return new CbcCipher(value, authenticationData, mode, padding, macBits, tagBits);
   }

   @Override
   public BlockTransform4 createDecryptor(byte[] value, byte[] authenticationData) throws CipherException {

      return new MacEngine(value, authenticationData, mode, padding, macBits, tagBits);
   }
}
