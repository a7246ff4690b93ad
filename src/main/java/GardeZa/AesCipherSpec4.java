/*
 * Sets up a symmetric cipher with 64-bit block and feedback sizes and a 128-bit default key. It
 * generates random keys and IVs whose lengths come from those fields, and builds encryptors and
 * decryptors from a key, an IV and the inherited mode and padding values.
 */
package GardeZa;

public class AesCipherSpec4 extends SymmetricCipherBase {
	//~ Constructors -----------------------------------------------------------------------------------------------------

  public AesCipherSpec4() {
    super();
    super.legalKeySizes = new KeySpec2[]{new KeySpec2(8,2048,8)};
    super.legalBlockSizes = new KeySpec2[]{new KeySpec2(8,2048,8)};
    super.feedbackSize = 64;
    super.blockSize = 64;
    super.keySize = 128;
    super.mode = 1;
    super.padding = 1;
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

	@Override
	public void generateKey()
			throws CryptoException {
		// The key length in bytes is keySize / 8, so the default of 128 bits draws 16 random
		// bytes.
		this.setKey(BinaryCodec.randomBytes(super.keySize / 8));
	}

	@Override
	public void generateIv()
			throws CryptoException {
		// The IV is one block long, so a blockSize of 64 bits gives 8 bytes.
		this.setIv(BinaryCodec.randomBytes(super.blockSize / 8));
	}

	@Override
	public ByteHolder createEncryptor(final byte[] key, final byte[] iv)
			throws CryptoException {
		return new EncryptionBlock(key, iv, mode, padding);
	}

	@Override
	public ByteHolder createDecryptor(final byte[] key, final byte[] iv)
			throws CryptoException {
		return new KeyedTransform(key, iv, mode,
				padding);
	}

}
