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
  protected KeyBlock[] validTagLengths = null;

  public void setNonce(byte[] data) {
    // Copied so later changes to the caller's array do not alter the stored nonce;
    // setAdditionalData keeps the caller's array as given.
    this.nonce = (byte[])data.clone();
  }

  /**
   * Sets the additional data to authenticate with each message.
   * @param additionalData
   */
  public void setAdditionalData(byte[] additionalData) throws CipherException {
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
  public void setTagLength(int tagLength) throws CipherException {
    // validTagLengths must be set by a subclass first, or this check throws NullPointerException.
    if (!isValidTagLength(tagLength)) {
      throw new CipherException("Tag length is not valid.");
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
    this.iv = (byte[])data.clone();
  }

  /**
   * Creates a new encryption cipher.
   * @return Transform for encrypting data.
   */
  public abstract BinaryPayload newCipher(byte[] secretKey, byte[] iv, byte[] nonce) throws CipherException;

  /**
   * Creates a new decryption cipher.
   * @return Transform for decrypting data.
   */
  public abstract BinaryPayload newCipherWithAad(byte[] secretKey, byte[] iv, byte[] nonce, byte[] aad) throws CipherException;

  /**
   * Gets the transform used to encrypt the message.
   * @return The transform that encrypts the message data.
   */
  @Override
  public BlockTransform2 createEncryptor() throws CipherException {
    // Only the encryptor creates a key on demand; createDecryptor uses key as it is.
    if (this.key == null) initKey();
    return buildEncryptor(key, iv, nonce);
  }

  /**
   * Gets the transform used to decrypt the message.
   * @return The transform that decrypts the message data.
   */
  @Override
  public BlockTransform2 createDecryptor() throws CipherException {
    return buildDecryptor(key, iv, nonce);
  }

  @Override
  public BlockTransform2 newEncryptor(byte[] k, byte[] iv) throws CipherException {
    return newCipher(k, iv, nonce);
  }

  @Override
  public BlockTransform2 newDecryptor(byte[] k, byte[] iv) throws CipherException {
    return newCipherWithAad(k, iv, nonce, additionalData);
  }

  public BinaryPayload buildEncryptor(byte[] secretKey, byte[] iv, byte[] nounce) throws CipherException {
    return this.newCipher(secretKey, iv, nounce);
  }

  public BinaryPayload buildDecryptor(byte[] secretKey, byte[] iv, byte[] nounce) throws CipherException {
    return this.newCipherWithAad(secretKey, iv, nounce, additionalData);
  }

  public static AeadAlgorithm createDefault() throws CipherException {
    return createByName("AES-GCM");
  }

  public static AeadAlgorithm createByName(String name) throws CipherException {
    return createById(AeadAlgorithm.algorithmIdOf(name));
  }

  public static AeadAlgorithm createById(int id) throws CipherException {
    if (0 == id) {
      return new AesGcm();
    }
    else if (1 == id) {
      return new AesCipher();
    }
    else {
      throw new CipherException("Cryptographic algorithmId " + id + " is not supported.");
    }
  }

  /**
   * Each KeyBlock is a stepped range, e.g. min 12, max 16, step 2 accepts 12, 14 and 16; a step of
   * zero or less never ends the loop.
   */
  private boolean isValidTagLength(int length) {
    for (int i = 0; i < validTagLengths.length; i++) {
      KeyBlock bs = validTagLengths[i];
      for (int x = bs.getMin(); x <= bs.getMax(); x += bs.getStep()) {
        if (x == length) {
          return true;
        }
      }
    }

    return false;
  }

  public static int algorithmIdOf(String name) throws CipherException {
    // Case is ignored, so "aes-gcm" maps to 0 and "ChaCha20-Poly1305" to 1.
    String n = name.toUpperCase();
    if ("AES-GCM".equals(n)) {
      return 0;
    }
    else if ("CHACHA20-POLY1305".equals(n)) {
      return 1;
    } else {
      throw new CipherException("Cryptographic algorithm " + n + " is not supported.");
    }
  }
}
