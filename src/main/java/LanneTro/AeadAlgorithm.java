package LanneTro;

/**
 * Base class for a cryptographic algorithm.
 */
public abstract class AeadAlgorithm extends AbstractCommand {
  /**
   * Defaults to an empty array, so decryptors built without setAdditionalData get empty AAD.
   */
  protected byte[] additionalData = new byte[0];
  private byte[] nonce = new byte[0];
  private int tagLength;
  protected Entry[] validTagLengths = null;

  public void setNonce(byte[] data) {
    // Copied so later changes to the caller's array do not alter the stored nonce;
    // setAdditionalData keeps the caller's array as given.
    this.nonce = data.clone();
  }

  /**
   * Sets the additional data to authenticate with each message.
   * @param additionalData
   */
  public void setAdditionalData(byte[] additionalData) throws CryptoException3 {
    this.additionalData = additionalData;
  }

  public int getTagLength() {
    return this.tagLength;
  }

  /**
   * Specifies the length, in octets, of the authentication tag.
   *
   * @param tagLength Tag length in octets.
   */
  public void setTagLength(int tagLength) throws CryptoException3 {
    // validTagLengths must be set by a subclass first, or this check throws NullPointerException.
    if (!isValidTagLength(tagLength)) {
      throw new CryptoException3("Tag length is not valid.");
    }
    this.tagLength = tagLength;
  }

  /**
   * Initialization vector.
   *
   * @param data IV.
   */
  @Override
  public void setIv(byte[] data) {
    this.iv = data.clone();
  }

  /**
   * Creates a new encryption cipher.
   * @return Transform for encrypting data.
   */
  public abstract CipherEngine3 newCipher(byte[] secretKey, byte[] iv, byte[] nonce) throws CryptoException3;

  /**
   * Creates a new decryption cipher.
   * @return Transform for decrypting data.
   */
  public abstract CipherEngine3 newCipherWithAad(byte[] secretKey, byte[] iv, byte[] nonce, byte[] aad) throws CryptoException3;

  /**
   * Gets the transform used to encrypt the message.
   * @return The transform that encrypts the message data.
   */
  @Override
  public BlockTransform2 createEncryptor() throws CryptoException3 {
    // Only the encryptor creates a key on demand; createDecryptor uses key as it is.
    if (this.key == null) initKey();
    return buildEncryptor(key, iv, nonce);
  }

  /**
   * Gets the transform used to decrypt the message.
   * @return The transform that decrypts the message data.
   */
  @Override
  public BlockTransform2 createDecryptor() throws CryptoException3 {
    return buildDecryptor(key, iv, nonce);
  }

  @Override
  public BlockTransform2 newEncryptor(byte[] k, byte[] iv) throws CryptoException3 {
    return newCipher(k, iv, nonce);
  }

  @Override
  public BlockTransform2 newDecryptor(byte[] k, byte[] iv) throws CryptoException3 {
    return newCipherWithAad(k, iv, nonce, additionalData);
  }

  public CipherEngine3 buildEncryptor(byte[] secretKey, byte[] iv, byte[] nounce) throws CryptoException3 {
    return this.newCipher(secretKey, iv, nounce);
  }

  public CipherEngine3 buildDecryptor(byte[] secretKey, byte[] iv, byte[] nounce) throws CryptoException3 {
    return this.newCipherWithAad(secretKey, iv, nounce, additionalData);
  }

  public static AeadAlgorithm createDefault() throws CryptoException3 {
    return createByName("AES-GCM");
  }

  public static AeadAlgorithm createByName(String name) throws CryptoException3 {
    return createById(AeadAlgorithm.algorithmIdOf(name));
  }

  public static AeadAlgorithm createById(int id) throws CryptoException3 {
    if (0 == id) {
      return new AesCipher();
    }
    else if (1 == id) {
      return new AesCipher();
    }
    else {
      throw new CryptoException3("Cryptographic algorithmId " + id + " is not supported.");
    }
  }

  /**
   * Each Entry is a stepped range, e.g. min 12, max 16, step 2 accepts 12, 14 and 16; a step of
   * zero or less never ends the loop.
   */
  private boolean isValidTagLength(int length) {
    for (int i = 0; i < validTagLengths.length; i++) {
      Entry bs = validTagLengths[i];
      for (int x = bs.getMin(); x <= bs.getMax(); x += bs.getStep()) {
        if (x == length) {
          return true;
        }
      }
    }

    return false;
  }

  public static int algorithmIdOf(String name) throws CryptoException3 {
    // Case is ignored, so "aes-gcm" maps to 0 and "ChaCha20-Poly1305" to 1.
    String n = name.toUpperCase();
    if ("AES-GCM".equals(n)) {
      return 0;
    }
    else if ("CHACHA20-POLY1305".equals(n)) {
      return 1;
    } else {
      throw new CryptoException3("Cryptographic algorithm " + n + " is not supported.");
    }
  }
}
