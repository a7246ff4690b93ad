/*
 * Describes a block cipher with a 64-bit block, a 64-bit IV and a default 128-bit key, with
 * allowed key sizes given by the range (40, 128, 8). Encryptors and decryptors are built from the
 * current key, IV, mode and padding settings.
 */
package GardeZa;

public class CipherSpec extends AbstractFunction {

	  public CipherSpec() {
	    super.checkKeySize = new KeySizeRange[] { new KeySizeRange(40, 128, 8) };
	    super.blockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
	    super.blockSize = 64;
	    super.ivSize = 64;
	    super.keySize = 128;
	    super.cipherMode = 1;
	    super.paddingMode = 1;
	  }

	@Override
	public CipherInstance createEncryptor(byte[] key, byte[] iv) throws ConfigException {
	    return new CipherBlockStream2(key, iv, super.cipherMode, super.paddingMode);
	  }

	  @Override
	  public CipherInstance createDecryptor(byte[] key, byte[] iv) throws ConfigException {
	    return new CipherBlockStream3(key, iv, super.cipherMode, super.paddingMode);
	  }

	  @Override
	  public void generateKey() throws ConfigException {
	    // The bit size divided by 8 gives the byte count, so the default 128 bits yields 16 random
	    // bytes.
	    setKey(CryptoUtils3.randomBytes(super.keySize / 8));
	  }

	  @Override
	  public void generateIv() throws ConfigException {
	    // The 64-bit IV size gives 8 random bytes.
	    setIv(CryptoUtils3.randomBytes(super.ivSize / 8));
	  }

	  @Override
	  public void setKey(byte[] key) throws ConfigException {
	    super.setKey(key);
	  }
}
